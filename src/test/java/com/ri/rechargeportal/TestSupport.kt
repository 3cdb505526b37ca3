package com.ri.rechargeportal

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.ri.rechargeportal.presentation.recharge.activity.MobileRechargeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PortalServer

/** The profile image URL that the retailer starts with. */
const val SEED_IMAGE = "http://localhost:8765/images/seed.jpg"

/** Starts the stand-in server with a fresh retailer and stores the settings as the login would. */
fun login(vararg settings: Pair<String, String>, profileImage: String = SEED_IMAGE) {
    val app = RuntimeEnvironment.getApplication()
    PortalServer.start(app.getString(R.string.base_url))
    PortalServer.profile = mutableMapOf(
        "name" to "Asha Rao", "email" to "asha@example.com", "mobile" to "", "whatsApp" to "9876500000",
        "birthDate" to "1990-05-09", "profileImage" to profileImage
    )
    PortalServer.wallet = 500.0
    PortalServer.pin = "1234"
    val login = mapOf(
        "AskPIN" to "Yes", "QuickSignUpFlowRef" to "PasswordFlow", "AOC" to "No", "SAFORef" to "Yes",
        "NewsText" to "Recharge any number in seconds", "RechargeTypeKey" to "Prepaid"
    ) + settings
    val editor = app.getSharedPreferences("recharge_portal", 0).edit().clear()
    login.forEach { (key, value) -> editor.putString(key, value) }
    editor.commit()
}

/** The recharge screen's launch as its caller makes it: the operator list, type and balances. */
fun rechargeIntent(vararg extras: Pair<String, String>): Intent {
    val intent = Intent(RuntimeEnvironment.getApplication(), MobileRechargeActivity::class.java)
        .putParcelableArrayListExtra("operatorList", ArrayList(PortalServer.operators))
        .putExtra("typeKey", "Prepaid").putExtra("mainBal", "500").putExtra("utilityBal", "50")
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    return intent
}

fun stored(key: String) = RuntimeEnvironment.getApplication().getSharedPreferences("recharge_portal", 0).getString(key, null)

/** Runs the main looper until [condition] holds: the server answers on another thread. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

/** Header: notifications, WhatsApp, support, then back finishes the screen. */
fun assertHeaderActions(activity: Activity) {
    activity.click(R.id.ivNotificationIcon)
    assertEquals("com.ri.rechargeportal.presentation.notification.NotificationActivity",
        shadowOf(activity).nextStartedActivity.component!!.className)
    activity.click(R.id.ivWhatsappIcon)
    assertEquals("https://wa.me/919000000000", shadowOf(activity).nextStartedActivity.dataString)
    activity.click(R.id.flSupport)
    assertEquals(activity.getString(R.string.support_contact), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    activity.click(R.id.ivBack)
    assertTrue(activity.isFinishing)
}
