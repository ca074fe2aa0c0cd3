// Stand-in for Tencent MMKV (its native library runs on Android only): a key-value store kept
// in a properties file inside the folder given to initialize().
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.util.Properties

enum class MMKVLogLevel { LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone }

class MMKV private constructor(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    fun encode(key: String, value: String?): Boolean = put(key, value)

    fun decodeString(key: String): String? = values.getProperty(key)

    fun decodeBool(key: String, defaultValue: Boolean = false): Boolean =
        values.getProperty(key)?.toBoolean() ?: defaultValue

    @Synchronized
    private fun put(key: String, value: String?): Boolean {
        if (value == null) values.remove(key) else values.setProperty(key, value)
        file.outputStream().use { values.store(it, null) }
        return true
    }

    companion object {
        private var default: MMKV? = null

        /**
         * logLevel is ignored here. MMKV itself uses it to set how much it logs.
         */
        @JvmStatic
        fun initialize(context: Context, rootDir: String, logLevel: MMKVLogLevel): String {
            default = MMKV(File(File(rootDir).apply { mkdirs() }, "mmkv.default"))
            return rootDir
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = default ?: throw IllegalStateException("MMKV is not initialized")
    }
}
