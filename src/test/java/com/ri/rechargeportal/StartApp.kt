/*
 * Native graphics mode and a fixed 360x640dp configuration make the views really lay out and draw
 * to pixels. `start` seeds the server with no image, then waits for the profile image view to get
 * a drawable before capturing anything.
 */
package com.ri.rechargeportal

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import com.ri.rechargeportal.presentation.profile.personaldetails.PersonalDetailsActivity
import com.ri.rechargeportal.presentation.recharge.activity.MobileRechargeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (not a test: `mvn test -Dtest=StartApp`): Robolectric hosts the app against the
 * stand-in server, logged in; it opens the profile and the recharge screen and saves their
 * screenshots under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {
    @Test
    fun start() {
        login(profileImage = "")
        val profile = Robolectric.buildActivity(PersonalDetailsActivity::class.java).setup().get()
        waitFor { profile.findViewById<ImageView>(R.id.ivUserProfile).drawable != null }
        screenshot(profile, "profile")
        // The recharge screen is captured straight after setup, with the extras its caller would
        // pass.
        screenshot(Robolectric.buildActivity(MobileRechargeActivity::class.java, rechargeIntent()).setup().get(), "recharge")
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The decor view's size comes from the layout pass that setup() ran at the configured
        // screen size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/$name.png").absoluteFile
        // PNG is lossless, so Android ignores the quality argument of 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the $name screen: $file")
    }
}
