/*
 * Walks the app from its launcher activity through each activity started in turn, up to five, and
 * writes a PNG of each screen. start drives Robolectric's activity lifecycle and the main looper.
 * save renders the window plus any showing dialog, and draw measures, lays out and paints a view
 * into a white bitmap.
 */
package com.renbevik.tddrivetool

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The app's start, as the README's start command runs it: the launcher activity that the manifest
 * names is started as Android would start it, the main looper runs past the splash delay, and each
 * screen shown is saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws when the manifest declares no launcher activity for the package, so the
        // run fails at once.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        var intent: Intent? = launch.setClassName(app, info.name)
        var step = 1
        // The cap of five stops a chain of activities that keep starting one another from looping
        // forever.
        while (intent != null && step <= 5) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            // Running posted work before the first picture lets the screen settle after setup.
            shadowOf(Looper.getMainLooper()).idle()
            save(activity, "${step++}-${cls.simpleName}")
            // Three seconds of looper time let delayed posts fire. nextStartedActivity then gives
            // the intent started meanwhile, or null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(app).nextStartedActivity
            // When nothing new starts, a second picture of the same activity records it after the
            // delay under the next step number, and the loop ends.
            if (intent == null) save(activity, "${step++}-${cls.simpleName}")
        }
    }

    /** Draws the activity's window and, on top, the dialog it shows, if any. */
    private fun save(activity: Activity, name: String) {
        val root = activity.window.decorView
        // A window that has not been laid out has width 0, so 1080 by 1920 pixels is used instead.
        val bitmap = draw(root, root.width.takeIf { it > 0 } ?: 1080, root.height.takeIf { it > 0 } ?: 1920)
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val view = dialog.window!!.decorView
            // Height 0 lets the dialog take its own measured height at 90% of the screen width.
            val over = draw(view, (bitmap.width * 0.9).toInt(), 0)
            Canvas(bitmap).apply {
                // A black wash at alpha 120 of 255 dims the activity under the centred dialog.
                drawColor(Color.argb(120, 0, 0, 0))
                drawBitmap(over, (bitmap.width - over.width) / 2f, (bitmap.height - over.height) / 2f, null)
            }
        }
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screens/$name.png")
    }

    private fun draw(view: View, width: Int, height: Int): Bitmap {
        val h = if (height > 0) View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        else View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), h)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // maxOf keeps the bitmap at least one pixel tall, since createBitmap rejects a zero size.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, maxOf(1, view.measuredHeight), Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
