/*
 * Robolectric tests of the personal details screen against the in-memory PortalServer, which
 * `login` seeds before each screen is built. Each test opens the screen through `open`, acts on
 * views or dialogs, and then checks the views, the dialogs, the stored preferences or the server's
 * profile map. The server answers on its own thread, so any step that waits for an answer goes
 * through `waitFor`, which keeps running the main looper until its condition holds.
 */
package com.ri.rechargeportal

import android.Manifest
import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.ri.rechargeportal.presentation.profile.compnaydetails.CompanyDetailsActivity
import com.ri.rechargeportal.presentation.profile.personaldetails.PersonalDetailsActivity
import com.yalantis.ucrop.UCrop
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PortalServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PersonalDetailsActivityTest {
    /**
     * Stops the global Koin context so that the next test's application can start it again.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * An empty profileImage leaves the retailer without a stored image, so the validation test can
     * also hit the missing-image check.
     */
    private fun open(profileImage: String = SEED_IMAGE): PersonalDetailsActivity {
        login(profileImage = profileImage)
        val activity = Robolectric.buildActivity(PersonalDetailsActivity::class.java).setup().get()
        // The name field fills only once the profile answer has arrived and been rendered, so
        // reading views any earlier would race the server thread.
        waitFor { activity.text(R.id.etPersonalName).isNotEmpty() }
        return activity
    }

    /**
     * setText fires the field's TextWatchers, so this also drives the clear-on-typing behaviour.
     */
    private fun PersonalDetailsActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

    /**
     * Gives null when the layout shows no error.
     */
    private fun PersonalDetailsActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()

    @Test
    fun `shows the server's profile with a filled email read-only and an empty mobile editable`() {
        val activity = open()
        assertEquals("Profile", activity.text(R.id.tvHeaderTitle))
        assertEquals("Asha Rao", activity.text(R.id.etPersonalName))
        assertEquals("asha@example.com", activity.text(R.id.etEmail))
        assertEquals("9876500000", activity.text(R.id.etWhatsAppNo))
        assertEquals("1990-05-09", activity.text(R.id.etBirthDate))
        // TYPE_NULL keeps the keyboard from editing the email because the server sent a non-empty
        // email; the seed's mobile is "", so the phone field stays focusable.
        assertEquals(InputType.TYPE_NULL, activity.findViewById<EditText>(R.id.etEmail).inputType)
        assertTrue(activity.findViewById<EditText>(R.id.etPhone).isFocusable)
        // The screen copies the server's image URL into the recharge_portal preferences under
        // ProfileImage.
        assertEquals(SEED_IMAGE, stored("ProfileImage"))
    }

    @Test
    fun `a filled email asks to contact support, an empty mobile does not`() {
        val activity = open()
        activity.click(R.id.etPhone)
        // No dialog has been shown in this test yet, so a null here means clicking the empty
        // mobile field opened nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.click(R.id.etEmail)
        assertEquals("Plz contact support team for the change", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun `the picked birth date is written as yyyy-MM-dd and no future date can be picked`() {
        val activity = open()
        activity.click(R.id.etBirthDate)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())
        // DatePicker months start at zero, so (1985, 0, 7) is 7 January 1985, which the screen
        // should write as 1985-01-07.
        picker.updateDate(1985, 0, 7)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("1985-01-07", activity.text(R.id.etBirthDate))
    }

    @Test
    fun `the photo goes from camera through crop to the view model and is submitted`() {
        val activity = open()
        // The permission is granted up front so the click starts the camera at once; the denial
        // test below leaves it ungranted.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.click(R.id.cvCameraBtn)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("com.ri.rechargeportal.provider", camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        // The camera result comes with no data, so the screen must go on from the output URI it
        // passed in; the next started activity is the crop.
        shadowOf(activity).receiveResult(camera, RESULT_OK, null)
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        val cropped = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // Started activities never run under Robolectric, so the test writes the "cropped" file
        // itself at the path UCrop was told to use.
        File(cropped.path!!).writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(crop, RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))

        // The seed mobile is empty and the server requires ten digits, so the submission needs
        // one.
        activity.type(R.id.etPhone, "9876543210")
        activity.click(R.id.btnNext)
        // The server keeps the uploaded part under /images/N.jpg and rewrites profileImage to
        // point at it.
        waitFor { PortalServer.profile["profileImage"] != SEED_IMAGE }
        // Downloading the image back shows that the bytes uploaded are exactly the cropped file's
        // bytes.
        assertEquals(listOf<Byte>(1, 2, 3), URL(PortalServer.profile["profileImage"]).readBytes().toList())
    }

    @Test
    fun `a denied camera permission gives its toast and the settings dialog`() {
        val activity = open()
        activity.click(R.id.cvCameraBtn)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0])
        // Robolectric shows no system permission dialog, so the denial is delivered by calling the
        // callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast())
        assertEquals("Permission required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun `bad details show their errors, are cleared on typing and are not sent`() {
        // The seed has no image, so all four client checks fail together.
        val activity = open(profileImage = "")
        activity.type(R.id.etPersonalName, "")
        activity.type(R.id.etEmail, "asha@")
        activity.type(R.id.etPhone, "98765")
        activity.click(R.id.btnNext)
        // All errors are set on one click, not only the first one.
        assertEquals("Please enter a valid email", activity.error(R.id.textInputLayoutEmail))
        assertEquals("Please enter your name", activity.error(R.id.textInputLayoutPersonalName))
        assertEquals("Please enter a valid mobile number", activity.error(R.id.textInputLayoutPhone))
        assertEquals("Please select a profile image", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.etPhone, "9876543210")
        assertNull(activity.error(R.id.textInputLayoutPhone))
        // The server still holds the seed name, so nothing was submitted.
        assertEquals("Asha Rao", PortalServer.profile["name"])
    }

    @Test
    fun `valid details are saved on the server and open company details`() {
        val activity = open()
        activity.type(R.id.etPersonalName, "Asha R")
        activity.type(R.id.etPhone, "9876543210")
        activity.click(R.id.btnNext)
        // The first wait covers the server update and the second covers the activity start that
        // follows the answer.
        waitFor { PortalServer.profile["name"] == "Asha R" }
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(CompanyDetailsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals("9876543210", PortalServer.profile["mobile"])
    }

    @Test
    fun `a server error is shown in the error dialog`() {
        val activity = open()
        activity.type(R.id.etPhone, "9876543210")
        // "12" gets past the screen's own checks but not the server's ten-digit rule; the server
        // answers with status Failure and this message.
        activity.type(R.id.etWhatsAppNo, "12")
        activity.click(R.id.btnNext)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Invalid WhatsApp number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    /**
     * Shared checks of the header icons and back button, from TestSupport.
     */
    @Test
    fun `header actions`() = assertHeaderActions(open())
}
