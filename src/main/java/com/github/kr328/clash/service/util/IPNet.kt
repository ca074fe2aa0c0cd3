/*
 * Holds an IP address string paired with its network prefix length.
 */
package com.github.kr328.clash.service.util

data class IPNet(
    val ip: String,
    val prefix: Int
)
