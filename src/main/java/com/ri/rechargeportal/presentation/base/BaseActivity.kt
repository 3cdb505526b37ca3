/*
 * Gives every screen one content view, the base layout, plus shared helpers for loading, dialogs,
 * field errors, the keyboard, navigation and support. Subclasses must call super.onCreate before
 * using getBaseBinding or handleLoading, because that is where the base layout is inflated and
 * set.
 */
package com.ri.rechargeportal.presentation.base

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import com.google.android.material.textfield.TextInputLayout
import com.ri.rechargeportal.R
import com.ri.rechargeportal.databinding.ActivityBaseBinding
import com.ri.rechargeportal.utils.PreferenceHelper
import org.koin.android.ext.android.inject
import java.io.File

/** The screens' base: the base layout (header and content go into detailContainer) and helpers. */
open class BaseActivity : AppCompatActivity() {
    /**
     * Set only in onCreate; any helper that touches it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var baseBinding: ActivityBaseBinding
    /**
     * Resolved lazily from Koin on first use, so it is the app-wide single instance.
     */
    private val preferences: PreferenceHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        baseBinding = ActivityBaseBinding.inflate(layoutInflater)
        setContentView(baseBinding.root)
    }

    fun getBaseBinding() = baseBinding

    fun getPreferenceHelper() = preferences

    fun handleLoading(loading: Boolean) {
        baseBinding.progressLoading.isVisible = loading
    }

    /**
     * Null or empty messages show nothing, so callers can pass a state's error without checking
     * it.
     */
    fun showErrorDialog(message: String?) {
        if (!message.isNullOrEmpty()) {
            showAlertDialog(getString(R.string.error), message, getString(R.string.ok), "")
        }
    }

    /** An empty [btnNegative] shows no negative button. */
    fun showAlertDialog(
        title: String,
        message: String,
        btnPositive: String,
        btnNegative: String,
        positiveAction: () -> Unit = {}
    ) {
        val builder = AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setPositiveButton(btnPositive) { _, _ -> positiveAction() }
        // The negative button has no listener; tapping it only dismisses the dialog.
        if (btnNegative.isNotEmpty()) builder.setNegativeButton(btnNegative, null)
        builder.show()
    }

    fun showToastMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /** A null [resId] clears the error. */
    fun TextInputLayout.setTextInputError(@StringRes resId: Int?) {
        error = resId?.let { getString(it) }
        // Disabling the error also removes the space the layout keeps for the error text.
        isErrorEnabled = resId != null
    }

    /**
     * The member extension above compiles to the same JVM signature (the layout, then the id), so
     * this function needs a different JVM name.
     */
    @JvmName("setLayoutTextInputError")
    fun setTextInputError(layout: TextInputLayout, @StringRes resId: Int?) =
        layout.setTextInputError(resId)

    /**
     * Clears the layout's error on any text change, including a programmatic setText.
     */
    fun EditText.clearErrorOnTextChange(layout: TextInputLayout) =
        doAfterTextChanged { layout.setTextInputError(null) }

    /** The file behind the file uri that uCrop hands back. */
    fun uriToFile(context: Context, uri: Uri): File? = uri.path?.let { File(it) }

    fun hideKeyboard() {
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /**
     * Only the class of destinationActivity is used: a new instance of it is started with the
     * slide-in and slide-out animations.
     */
    fun handleRedirection(destinationActivity: Activity) {
        val options = ActivityOptionsCompat.makeCustomAnimation(this, R.anim.slide_in, R.anim.slide_out)
        startActivity(Intent(this, destinationActivity::class.java), options.toBundle())
    }

    fun handleFinishAnimationWithBack(activity: Activity) {
        handleRedirection(activity)
        // Finishes after starting the next screen, so back does not return here.
        finish()
    }

    fun openSupportDialog() {
        showAlertDialog(
            getString(R.string.support_title), getString(R.string.support_contact), getString(R.string.ok), ""
        )
    }

    fun onClickWhatsApp() {
        // Builds the chat link from the support_whatsapp string.
        val chat = Uri.parse("https://wa.me/" + getString(R.string.support_whatsapp))
        try {
            startActivity(Intent(Intent.ACTION_VIEW, chat))
        } catch (e: ActivityNotFoundException) {
            showToastMessage(getString(R.string.whatsapp_not_installed))
        }
    }
}
