package com.pelmelio.utils

import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.gson.Gson
import com.pelmelio.bianyun.R
import java.util.LinkedList

/**
 * One Gson instance is shared app-wide. It is reachable as a field or through getInstance.
 */
class GsonUtils private constructor() {
    val gson = Gson()

    companion object {
        @JvmField
        val instance = GsonUtils()

        fun getInstance() = instance
    }
}

class MainLooper private constructor() {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Posts the block to the main thread after delayMillis. Returns false when the handler refuses
     * the post.
     */
    fun runOnUiThread(block: () -> Unit, delayMillis: Long = 0) = handler.postDelayed(block, delayMillis)

    companion object {
        private val instance = MainLooper()

        fun getInstance() = instance
    }
}

object DateUtils {
    fun currentTimeMillis() = System.currentTimeMillis()
}

/** Shows its dialogs one after another, each once the one before is dismissed. */
class DialogQueueUtils {
    private val queue = LinkedList<Dialog>()

    fun add(dialog: Dialog) = queue.add(dialog)

    /**
     * An empty queue does nothing. Each dialog's own dismiss listener is replaced. A dialog added
     * after the queue has drained waits for the next show call.
     */
    fun show() {
        val dialog = queue.poll() ?: return
        dialog.setOnDismissListener { show() }
        dialog.show()
    }
}

fun String.base64DecodeToString() = String(Base64.decode(this, Base64.DEFAULT))

/** What the node row shows for a node; the app ships no region icons, so every node gets ic_un. */
fun icon(nodeName: String): Any = R.drawable.ic_un
