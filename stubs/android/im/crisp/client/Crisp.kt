// Stand-in for the Crisp support chat SDK: configure() keeps the website id; no chat service.
package im.crisp.client

import android.content.Context

object Crisp {
    var websiteId: String? = null
        private set

    @JvmStatic
    fun configure(context: Context, websiteId: String) {
        this.websiteId = websiteId
    }
}
