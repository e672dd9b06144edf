/*
 * Stand-in for the device that hosts the app, which is not here: the README's start command. Robolectric
 * loads the app from its manifest (so ConnectApplication starts); this registers the main-app stand-in as
 * the installed main app and its service, launches SetupActivity as the launcher would, prints the step it
 * shows and saves a screenshot of the window as target/setup.png.
 */
package com.qualenex.connect

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.qualenex.ipc.MainAppStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceHost {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        MainAppStandIn().install(app)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val activity = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Step shown: " + texts(activity.findViewById(R.id.step_content)).joinToString(" | "))
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/setup.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/setup.png")
    }

    private fun texts(view: View): List<CharSequence> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
