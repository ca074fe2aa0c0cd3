// Stand-in for the proxy engine's common module: holds the application for the engine stand-in.
package com.github.kr328.clash.common

import android.app.Application

object Global {
    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }

    fun destroy() {}
}
