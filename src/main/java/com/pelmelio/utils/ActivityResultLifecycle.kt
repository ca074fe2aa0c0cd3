package com.pelmelio.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** A short lifecycle for one activity result: created for [use], started by the block, then destroyed. */
class ActivityResultLifecycle : LifecycleOwner {
    override val lifecycle = LifecycleRegistry(this)

    /**
     * The lifecycle always ends DESTROYED, even when the block throws or is cancelled. It becomes
     * STARTED only if the block calls start.
     */
    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        lifecycle.currentState = Lifecycle.State.CREATED
        return try {
            block(this) { lifecycle.currentState = Lifecycle.State.STARTED }
        } finally {
            lifecycle.currentState = Lifecycle.State.DESTROYED
        }
    }
}
