/*
 * Pairs a nullable expired number with a nullable domain string.
 */
package com.pelmelio.mvp.model

data class AuthModel(
    val expired: Long?,
    val domain: String?
)
