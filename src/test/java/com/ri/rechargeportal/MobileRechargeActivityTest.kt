/*
 * Drives the recharge screen in Robolectric against PortalServer. Each test calls login with
 * chosen retailer settings, launches the screen with operator and number extras as the operator
 * screen would, then checks field texts, errors, stored preferences, dialogs and the next started
 * activity. The private helpers wrap launching, reading errors, popping started intents, tapping
 * the contact icon and recharging. Koin is stopped after every test so the next one can start it
 * again.
 */
package com.ri.rechargeportal

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.os.SystemClock
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.ri.rechargeportal.presentation.recharge.activity.MobileRechargeActivity
import com.ri.rechargeportal.utils.VariantConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
class MobileRechargeActivityTest {
    /**
     * The application starts Koin in onCreate and Koin refuses a second start, so each test must
     * stop it.
     */
    @After
    fun tearDown() = stopKoin()

    /** The launch as the operator screen makes it, with the operator picked. */
    private fun launch(vararg extras: Pair<String, String>) =
        Robolectric.buildActivity(MobileRechargeActivity::class.java, rechargeIntent(*extras)).setup()

    /**
     * The defaults are a valid ten-digit number and an amount of 199; the short-wallet test raises
     * the amount to 999.
     */
    private fun open(number: String = "9876543210", amount: String = "199") = launch(
        "selectedOperatorName" to "Airtel", "selectedOperatorId" to "1", "selectedOperatorImg" to "airtel.png",
        "selectedOperatorNumber" to number, "selectedOperatorAmount" to amount
    ).get()

    /**
     * Returns the error text of the layout with that id, or null when it shows none.
     */
    private fun MobileRechargeActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    /**
     * Each call takes the next started intent from the shadow's queue, or null when nothing was
     * started. Calling it again moves on to the following intent.
     */
    private fun MobileRechargeActivity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun `fills the fields from the launch and shows the PIN only when asked for in the password flow`() {
        login()
        val activity = open()
        assertEquals("Mobile Recharge", activity.text(R.id.tvHeaderTitle))
        assertEquals("Airtel", activity.text(R.id.etOperator))
        assertEquals("9876543210", activity.text(R.id.etPhone))
        assertEquals("199", activity.text(R.id.etAmount))
        assertEquals("Recharge any number in seconds", activity.text(R.id.tvWelcomeText))
        // Taking the operator from the launch extras also stores its id and logo in preferences.
        assertEquals("1" to "airtel.png", stored("OperatorId") to stored("OperatorLogo"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textInputLayoutTPin).visibility)
        // Each loop pass logs in with only one of the two settings, and either setting on its own
        // hides the PIN field.
        for (settings in listOf("AskPIN" to "No", "QuickSignUpFlowRef" to "OtpFlow")) {
            login(settings)
            assertEquals(View.GONE, open().findViewById<View>(R.id.textInputLayoutTPin).visibility)
        }
    }

    @Test
    fun `an operator picked from the popup fills the field and is stored, also after a return`() {
        login()
        val controller = launch("selectedOperatorName" to "Airtel", "selectedOperatorId" to "1", "selectedOperatorImg" to "airtel.png")
        val activity = controller.get()
        activity.click(R.id.etOperator)
        // Item 1, the second operator in the popup, must carry id 2 and its logo.
        shadowOf(activity.application).latestListPopupWindow.performItemClick(1)
        assertEquals("Jio", activity.text(R.id.etOperator))
        assertEquals("2" to "jio.png", stored("OperatorId") to stored("OperatorLogo"))
        // A full stop and restart must not bring back the launch operator's id and logo in
        // preferences.
        controller.pause().stop().restart().resume()
        assertEquals("2" to "jio.png", stored("OperatorId") to stored("OperatorLogo"))
    }

    @Test
    fun `with AOC ten digits ask the server for the number's operator`() {
        // With AOC set to Yes, typing a ten-digit number is what triggers the server lookup.
        login("AOC" to "Yes")
        val activity = launch().get()
        activity.findViewById<EditText>(R.id.etPhone).setText("7000012345")
        // The lookup runs in a coroutine, so the test polls until the operator field changes.
        waitFor { activity.text(R.id.etOperator) == "Jio" }
        assertEquals("2" to "jio.png", stored("OperatorId") to stored("OperatorLogo"))
    }

    @Test
    fun `R-Offer and View Plans validate, then open their screens with the extras`() {
        login()
        // With no number and no operator, the R-Offer link only sets errors and starts nothing.
        val empty = launch().get()
        empty.click(R.id.tvROffer)
        assertEquals("Please enter a valid mobile number", empty.error(R.id.textInputLayoutPhone))
        assertEquals("Please select an operator", empty.error(R.id.textInputLayoutOperator))
        assertNull(empty.started())
        val activity = open()
        activity.click(R.id.tvROffer)
        val offers = activity.started()
        assertEquals("com.ri.rechargeportal.presentation.operators.roffer.OperatorROffersActivity", offers.component!!.className)
        // The R-Offers screen receives the operator name, id and number.
        assertEquals(listOf("Airtel", "1", "9876543210"),
            listOf("selectedOperatorName", "selectedOperatorId", "selectedOperatorNumber").map { offers.getStringExtra(it) })
        // started pops the next intent, so the one read here belongs to the View Plans screen.
        activity.click(R.id.tvViewPlans)
        assertEquals("com.ri.rechargeportal.presentation.operators.viewplans.MobileOperatorViewPlansActivity",
            activity.started().component!!.className)
    }

    @Test
    fun `a plan handed back fills amount and description`() {
        login()
        val controller = launch()
        // newIntent delivers a plan the way the plans screen hands it back, and the description
        // view becomes visible.
        controller.newIntent(Intent().putExtra("selectedAmount", "299").putExtra("selectedDesc", "2 GB a day, 28 days"))
        assertEquals("299", controller.get().text(R.id.etAmount))
        assertEquals("2 GB a day, 28 days", controller.get().text(R.id.tvPlanDesc))
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.tvPlanDesc).visibility)
    }

    /**
     * Answers every query with one row holding a number with +91 and spaces, which the screen must
     * reduce to ten digits.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf("+91 98765 43210")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    private fun MobileRechargeActivity.tapContactIcon() {
        val phone = findViewById<EditText>(R.id.etPhone)
        val time = SystemClock.uptimeMillis()
        // The screen treats a touch-up at the field's right edge as a tap on its contact icon.
        phone.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, phone.right.toFloat(), 1f, 0))
    }

    @Test
    fun `a picked contact's number is cleaned of +91 and spaces, a denial opens the settings dialog`() {
        login()
        // Registered under the contacts authority so that the picked Phone uri resolves to the
        // provider above.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val activity = launch().get()
        activity.tapContactIcon()
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // A denied READ_CONTACTS result must open the Permission required dialog.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // Once the permission is granted, the same tap starts the ACTION_PICK picker instead of
        // asking again.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.tapContactIcon()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, picker.action)
        // Returns contact row 1; the provider's +91 98765 43210 must arrive as 9876543210.
        shadowOf(activity).receiveResult(picker, RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")))
        assertEquals("9876543210", activity.text(R.id.etPhone))
    }

    /** Fills the PIN, taps Make Recharge and confirms; returns when the server has answered. */
    private fun MobileRechargeActivity.recharge(pin: String) {
        findViewById<EditText>(R.id.etTPin).setText(pin)
        click(R.id.btnMakeRecharge)
        // The confirm button lives in the dialog's own view, so it is looked up inside the dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnConfirm).performClick()
        // The hidden progress bar marks the end of the server call.
        waitFor { findViewById<View>(R.id.progressLoading).visibility != View.VISIBLE }
    }

    @Test
    fun `bad input shows the field errors and no confirm dialog`() {
        login()
        val activity = launch().get()
        activity.findViewById<EditText>(R.id.etTPin).setText("12")
        activity.click(R.id.btnMakeRecharge)
        assertEquals("Please enter a valid mobile number", activity.error(R.id.textInputLayoutPhone))
        assertEquals("Please enter an amount", activity.error(R.id.textInputLayoutAmount))
        assertEquals("Please select an operator", activity.error(R.id.textInputLayoutOperator))
        assertEquals("Please enter a valid PIN", activity.error(R.id.textInputLayoutTPin))
        // No dialog at all means validation stopped before the confirm step.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun `a confirmed recharge is debited and pending opens the status screen`() {
        login()
        val activity = open()
        activity.recharge("1234")
        // 301 is the balance left after the 199 recharge.
        assertEquals(301.0, PortalServer.wallet, 0.001)
        val status = activity.started()
        assertEquals("com.ri.rechargeportal.presentation.recharge.activity.MobileRechargeStatusActivity", status.component!!.className)
        assertTrue(status.getStringExtra("rechargeId")!!.isNotEmpty())
        // A pending recharge finishes the recharge screen after opening the status screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a short wallet opens add fund online, a wrong PIN shows the server's message`() {
        login()
        // 999 is more than the wallet holds, so the answer routes to adding funds.
        val activity = open(amount = "999")
        activity.recharge("1234")
        val addFund = activity.started()
        assertEquals("com.ri.rechargeportal.presentation.addfund.AddFundOnlineActivity", addFund.component!!.className)
        // The balances, the gateway flag, the amount asked for and the gateway data all travel as
        // extras.
        assertEquals(listOf("500", "50", "Yes", "999"),
            listOf("mainBal", "utilityBal", "PAYMENT_GATEWAY_FLOW", "PAYMENT_GATEWAY_FLOW_AMOUNT").map { addFund.getStringExtra(it) })
        assertTrue(addFund.getStringExtra("PAYMENT_GATEWAY_FLOW_DATA")!!.isNotEmpty())
        // The same screen stays open, so a second recharge with PIN 9999 shows the server's Wrong
        // PIN failure as a dialog.
        activity.recharge("9999")
        assertEquals("Wrong PIN", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `header actions`() {
        login()
        // Runs assertHeaderActions on a screen launched without extras.
        assertHeaderActions(launch().get())
    }

    /**
     * This build's VariantConfig must keep the dashboard views shown.
     */
    @Test
    fun `this build's variant keeps the dashboard views`() = assertFalse(VariantConfig.shouldHideDashboardViews())
}
