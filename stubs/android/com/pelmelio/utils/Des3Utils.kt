// Stand-in for the app's 3DES string decoder. It decodes nothing: "" stays "", and any other
// value gives the control source URL set by the system property pelmelio.control.url ("" if unset).
package com.pelmelio.utils

object Des3Utils {
    fun decrypt(text: String): String = if (text.isEmpty()) "" else System.getProperty("pelmelio.control.url", "")
}
