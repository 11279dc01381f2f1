// Stand-in for the old support library's ContextCompat, which ratingdialog 1.0.8 calls: it hands
// on to androidx's.
package android.support.v4.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int) = androidx.core.content.ContextCompat.getColor(context, id)
}
