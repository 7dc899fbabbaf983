// Stand-in for AndroidX Core, which no registry here serves: only the member this project calls.
package androidx.core.content

import android.content.Context

object ContextCompat {
    /** Answers through the platform's own permission check. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
