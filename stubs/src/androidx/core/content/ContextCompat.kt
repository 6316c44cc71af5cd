// Stand-in for AndroidX's androidx.core.content.ContextCompat, which no registry here serves.
package androidx.core.content

import android.content.Context

/** Only the permission check that the app calls. */
object ContextCompat {
    /**
     * Passed straight to Context; AndroidX also answers POST_NOTIFICATIONS below API 33 from
     * whether notifications are enabled.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
