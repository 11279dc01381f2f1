// Stand-in for the old support library's DrawableCompat, which ratingdialog 1.0.8 calls: it hands
// on to androidx's.
package android.support.v4.graphics.drawable

import android.graphics.drawable.Drawable

object DrawableCompat {
    @JvmStatic
    fun setTint(drawable: Drawable, tint: Int) = androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, tint)
}
