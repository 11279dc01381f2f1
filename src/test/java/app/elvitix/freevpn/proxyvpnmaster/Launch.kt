/*
 * A Robolectric test that launches the app through Host and renders the window's decor view into a
 * bitmap saved as target/home.png. It then prints the texts and content descriptions of the
 * visible view tree.
 */
package app.elvitix.freevpn.proxyvpnmaster

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app in its host and writes its home screen to target/home.png: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val root = Host.launch().get().window.decorView
        // Needs the decor view to be laid out already; a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/home.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen: $file")
        show(root)
    }

    private fun show(view: View) {
        // Returning here also skips every child of a view that is not visible.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("  ${view.text}")
        else if (view.contentDescription != null) println("  [${view.contentDescription}]")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
