/*
 * Collects a mobile number, an operator, an amount and an optional transaction PIN, then submits a
 * prepaid recharge through the recharge view model once the user accepts a confirmation dialog.
 * The operator can come from launch extras, from a popup over the passed operator list, or from a
 * lookup by number when a stored flag allows it. Its id and logo are kept in the preference
 * helper, and the recharge request, the dialog image and the follow-up screens read them from
 * there. Two view models feed LiveData observers: one reports loading, errors and the recharge
 * status that routes to a status or add-fund screen, and the other returns the operator found for
 * a number. The phone field's end icon starts a contacts permission check and picker whose result
 * fills in the number.
 */
package com.ri.rechargeportal.presentation.recharge.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.ri.rechargeportal.R
import com.ri.rechargeportal.databinding.ActivityMobileRechargeBinding
import com.ri.rechargeportal.domain.operators.model.OperatorDataItemResponse
import com.ri.rechargeportal.domain.operators.model.recharge.MakeRecharge
import com.ri.rechargeportal.presentation.addfund.AddFundOnlineActivity
import com.ri.rechargeportal.presentation.base.BaseActivity
import com.ri.rechargeportal.presentation.dashboard.DashboardActivity
import com.ri.rechargeportal.presentation.extensions.hide
import com.ri.rechargeportal.presentation.extensions.visible
import com.ri.rechargeportal.presentation.notification.NotificationActivity
import com.ri.rechargeportal.presentation.operators.MobileAndDTHOperatorActivityViewModel
import com.ri.rechargeportal.presentation.operators.MobileAndDTHRechargeActivityViewModel
import com.ri.rechargeportal.presentation.operators.roffer.OperatorROffersActivity
import com.ri.rechargeportal.presentation.operators.viewplans.MobileOperatorViewPlansActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class MobileRechargeActivity : BaseActivity() {
    /**
     * The two request codes are separate so the permission callback and the picker result can each
     * be matched to their own flow.
     */
    companion object {
        private const val CONTACT_PERMISSION_REQUEST_CODE = 1001
        private const val CONTACT_PICKER_REQUEST_CODE = 1002
    }

    /**
     * Inflated at the start of onCreate; every other method reaches views through it, so nothing
     * may touch it before that point.
     */
    private lateinit var binding: ActivityMobileRechargeBinding
    /**
     * Written by the launch extras, the operator popup, the number lookup and onResume; the field
     * text is set from it in setupSelectedOperatorName.
     */
    private var selectedOperatorName: String? = null
    private val viewModel: MobileAndDTHRechargeActivityViewModel by viewModel()
    /**
     * Read from the "operatorList" parcelable extra; when it is empty the operator popup does not
     * open at all.
     */
    private var operatorList: List<OperatorDataItemResponse> = emptyList()
    private val mobileAndDTHOperatorActivityViewModel: MobileAndDTHOperatorActivityViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is added into the base activity's detailContainer rather than set as the
        // content view, so the base header and swipe container wrap it.
        binding = ActivityMobileRechargeBinding.inflate(layoutInflater)
        val baseBinding = getBaseBinding()
        baseBinding.detailContainer.addView(binding.root)

        // Pull-to-refresh is turned off for this screen, although the base layout provides it.
        baseBinding.swipeToRefresh.isEnabled = false
        // From TIRAMISU onward the typed overload is used; older versions fall back to the
        // deprecated untyped call. A missing extra becomes an empty list.
        operatorList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("operatorList", OperatorDataItemResponse::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra("operatorList")
        } ?: arrayListOf()
        selectedOperatorName = intent.getStringExtra("selectedOperatorName")
        val selectedOperatorId = intent.getStringExtra("selectedOperatorId")
        // The id and logo are stored only when the extras exist, so without them the values stored
        // earlier stay in the preferences.
        if (selectedOperatorId != null) {
            getPreferenceHelper().storeOperatorId(selectedOperatorId)
        }
        val selectedOperatorImg = intent.getStringExtra("selectedOperatorImg")
        if (selectedOperatorImg != null) {
            getPreferenceHelper().storeOperatorLogo(selectedOperatorImg)
        }
        binding.tvWelcomeText.text = getPreferenceHelper().getStoredNewsText()
        // Selecting the view lets a marquee-ellipsized TextView scroll its news text.
        binding.tvWelcomeText.isSelected = true
        viewModel.uiState.observe(this, Observer {
            handleUiState(it)
        })
        mobileAndDTHOperatorActivityViewModel.operatorByNumberUiState.observe(this, Observer {
            handleOperatorByNumberUiState(it)
        })
        // This order matters: the phone watcher from initClickListeners is already registered when
        // setupSelectedOperatorName fills the phone field, so a prefilled ten-character number can
        // start an operator lookup.
        initHeader()
        initClickListeners()
        handleTextChangeUI()
        setupSelectedOperatorName()
        // The first back press turns this callback off and dispatches the press again, so the
        // default back handling runs.
        onBackPressedDispatcher.addCallback(this) {
            isEnabled = false
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun initHeader() {
        binding.header.tvHeaderTitle.text = getString(R.string.Mobile_Recharge)
        // The PIN input shows only when AskPIN is not "No" and the sign-up flow is "PasswordFlow".
        // For example, AskPIN "Yes" with any other flow hides it.
        val hidePIN = getPreferenceHelper().getStoredAskPIN() == "No"
        if (hidePIN) {
            binding.textInputLayoutTPin.visibility = View.GONE
            binding.etTPin.visibility = View.GONE
            return
        }
        val isPasswordFlow = getPreferenceHelper().getStoredQuickSignUpFlowRef() == "PasswordFlow"
        if (isPasswordFlow) {
            binding.textInputLayoutTPin.visibility = View.VISIBLE
            binding.etTPin.visibility = View.VISIBLE
        } else {
            binding.textInputLayoutTPin.visibility = View.GONE
            binding.etTPin.visibility = View.GONE
        }
    }

    /**
     * Each emission is passed on in full, so loading, error and status are all handled again on
     * every update.
     */
    private fun handleUiState(state: MobileAndDTHRechargeActivityViewModel.UiState) {
        handleLoading(state.loading)
        showErrorDialog(state.error)
        handleRechargeStatus(state)
    }

    private fun handleOperatorsUiState(state: MobileAndDTHOperatorActivityViewModel.OperatorsUiState) {
        val typeKey = intent.getStringExtra("typeKey")
        if (getPreferenceHelper().getOperatorList().isEmpty()) {
            operatorList =
                state.operators?.filter { it.type.equals(typeKey, true) }
                    ?: emptyList()
        } else {
            operatorList =
                getPreferenceHelper().getOperatorList().filter {
                    it.type.equals(
                        typeKey, true
                    )
                }
        }
    }

    /**
     * Receives every result of the lookup that the phone watcher starts.
     */
    private fun handleOperatorByNumberUiState(state: MobileAndDTHOperatorActivityViewModel.OperatorByNumberUiState) {
        // The name is overwritten even when the lookup returns none. The field text changes only
        // for a non-empty name, and the stored id and logo (and their launch extras) only for
        // non-empty values.
        selectedOperatorName = state.name
        if (!state.id.isNullOrEmpty()) {
            getPreferenceHelper().storeOperatorId(state.id)
            intent.putExtra("selectedOperatorId", state.id)
        }
        if (!state.logo.isNullOrEmpty()) {
            getPreferenceHelper().storeOperatorLogo(state.logo)
            intent.putExtra("selectedOperatorImg", state.logo)
        }
        // This checks the field assigned just above, so an empty lookup name leaves the old text
        // in the operator field even though selectedOperatorName is now empty.
        if (selectedOperatorName.isNullOrEmpty().not()) {
            binding.etOperator.setText(state.name)
            binding.textInputLayoutOperator.error = null
            binding.textInputLayoutOperator.isErrorEnabled = false
        }
    }

    private fun initClickListeners() {
        binding.header.ivBack.setOnClickListener { finish() }
        binding.header.flSupport.setOnClickListener {
            openSupportDialog()
        }
        binding.header.ivWhatsappIcon.setOnClickListener {
            onClickWhatsApp()
        }
        binding.header.ivNotificationIcon.setOnClickListener {
            handleRedirection(NotificationActivity())
        }
        // Tapping the operator field opens the popup instead of typing; the popup returns without
        // showing anything when operatorList is empty.
        binding.etOperator.setOnClickListener { openOperatorList() }
        // The number-lookup watcher is attached only when the stored AOC value is exactly "Yes";
        // otherwise the operator has to be chosen by hand.
        val isAOCVisible = getPreferenceHelper().getStoredAOCValue() == "Yes"
        if (isAOCVisible) {
            binding.etPhone.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        // The lookup fires only when the text is exactly ten characters long.
                        // Typing through to eleven does not fire it again, and pasting twelve
                        // characters never fires it.
                        if (s.length == 10) {
                            hideKeyboard()
                            mobileAndDTHOperatorActivityViewModel.getOperatorByNumber(s.toString())

                        }
                    }
                }
            })
        }
        binding.tvROffer.setOnClickListener {
            val mobile = binding.etPhone.text.toString().trim()
            val operator = binding.etOperator.text.toString().trim()

            // R-Offer only needs at least ten characters and a non-empty operator. Both errors are
            // set or cleared before the check, so every invalid field is marked at once.
            val isMobileValid = mobile.length >= 10
            setTextInputError(
                binding.textInputLayoutPhone,
                if (!isMobileValid) R.string.please_enter_valid_mobile else null
            )

            if (operator.isEmpty()) setTextInputError(
                binding.textInputLayoutOperator,
                R.string.please_select_operator
            )
            else setTextInputError(binding.textInputLayoutOperator, null)

            if (isMobileValid && operator.isNotEmpty()) {
                onROfferClick()
            }
        }
        binding.tvViewPlans.setOnClickListener {
            val mobile = binding.etPhone.text.toString().trim()
            val operator = binding.etOperator.text.toString().trim()

            // These are the same checks as for R-Offer; only the screen that opens differs.
            val isMobileValid = mobile.length >= 10
            setTextInputError(
                binding.textInputLayoutPhone,
                if (!isMobileValid) R.string.please_enter_valid_mobile else null
            )

            if (operator.isEmpty()) setTextInputError(
                binding.textInputLayoutOperator,
                R.string.please_select_operator
            )
            else setTextInputError(binding.textInputLayoutOperator, null)

            if (isMobileValid && operator.isNotEmpty()) {
                onViewPlansClick()
            }
        }
        binding.etPhone.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Index 2 of compoundDrawablesRelative is the end drawable; without one, the touch
                // is passed on to the normal text handling.
                val drawableEnd =
                    binding.etPhone.compoundDrawablesRelative[2] // drawableEnd

                if (drawableEnd != null) {
                    val iconSize = drawableEnd.bounds.width()
                    val iconPadding = binding.etPhone.paddingEnd

                    // The icon's hit zone is measured back from the right edge. For example, width
                    // 600, icon 48 and padding 24 give a start of 528, so touches at x ≥ 528 open
                    // the contact flow.
                    val touchAreaStart =
                        binding.etPhone.width - iconSize - iconPadding

                    if (event.x >= touchAreaStart) {
                        checkContactPermission()
                        // Returning true consumes the touch, so the tap on the icon does not also
                        // move the cursor.
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }
        binding.btnMakeRecharge.setOnClickListener {
            onMakeRechargeClick()
        }
    }

    /**
     * The name comes from selectedOperatorName, while the number and amount come straight from the
     * launch extras; a missing extra sets null text.
     */
    private fun setupSelectedOperatorName() {
        binding.etOperator.setText(selectedOperatorName)
        binding.etPhone.setText(intent.getStringExtra("selectedOperatorNumber"))
        binding.etAmount.setText(intent.getStringExtra("selectedOperatorAmount"))
    }

    private fun openOperatorList() {
        if (operatorList.isEmpty()) return
        val popUp = ListPopupWindow(this)
        // The names keep the order of operatorList, so the clicked position indexes straight back
        // into it.
        val operatorNames = operatorList.map { it.name }
        val adapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1, operatorNames
        )
        popUp.setAnchorView(binding.etOperator)
        popUp.setAdapter(adapter)
        popUp.width = binding.etOperator.width
        popUp.isModal = true
        popUp.setOnItemClickListener { _, _, position, _ ->
            operatorList[position].apply {
                selectedOperatorName = name
                getPreferenceHelper().storeOperatorId(id)
                getPreferenceHelper().storeOperatorLogo(logo)
                // The id and logo are also written into the activity's own intent so the reload in
                // onResume keeps this choice instead of the launch values.
                intent.putExtra("selectedOperatorId", id).putExtra("selectedOperatorImg", logo)
                binding.etOperator.setText(name)
                binding.textInputLayoutOperator.error = null
                binding.textInputLayoutOperator.isErrorEnabled = false
            }
            popUp.dismiss()
        }
        popUp.show()
    }

    private fun onROfferClick() {
        val intent = Intent(this@MobileRechargeActivity, OperatorROffersActivity::class.java)
        intent.putExtra("selectedOperatorName", binding.etOperator.text.toString().trim())
        // The id sent comes from the preferences, not from the typed field, so it reflects the
        // last operator that was stored.
        intent.putExtra("selectedOperatorId", getPreferenceHelper().getStoredOperatorId())
        intent.putExtra("selectedOperatorNumber", binding.etPhone.text.toString().trim())
        val options = ActivityOptionsCompat.makeCustomAnimation(
            this@MobileRechargeActivity, R.anim.slide_in, R.anim.slide_out
        )
        startActivity(intent, options.toBundle())
    }

    private fun onViewPlansClick() {
        val intent = Intent(this@MobileRechargeActivity, MobileOperatorViewPlansActivity::class.java)
        intent.putExtra("selectedOperatorName", binding.etOperator.text.toString().trim())
        intent.putExtra("selectedOperatorId", getPreferenceHelper().getStoredOperatorId())
        intent.putExtra("selectedOperatorNumber", binding.etPhone.text.toString().trim())
        val options = ActivityOptionsCompat.makeCustomAnimation(
            this@MobileRechargeActivity, R.anim.slide_in, R.anim.slide_out
        )
        startActivity(intent, options.toBundle())
    }

    /**
     * Validates every field and marks all errors at once, then opens a confirmation dialog; only
     * the dialog's confirm button sends the request.
     */
    private fun onMakeRechargeClick() {
        val mobile = binding.etPhone.text.toString().trim()
        val amount = binding.etAmount.text.toString().trim()
        val operator = binding.etOperator.text.toString().trim()
        val pin = binding.etTPin.text.toString().trim()

        // The number needs ten or more characters with no upper limit, and the amount only needs
        // to be non-empty. Neither is checked as numeric here.
        val isMobileValid = mobile.length >= 10
        val isAmountValid = amount.isNotEmpty()
        val isAskPIN = getPreferenceHelper().getStoredAskPIN() == "Yes"
        val isPINValid = pin.length == 4

        if (!isMobileValid) {
            setTextInputError(binding.textInputLayoutPhone, R.string.please_enter_valid_mobile)
        } else {
            setTextInputError(binding.textInputLayoutPhone, null)
        }

        if (!isAmountValid) {
            setTextInputError(binding.textInputLayoutAmount, R.string.Please_enter_amount)
        } else {
            setTextInputError(binding.textInputLayoutAmount, null)
        }

        if (operator.isEmpty()) {
            setTextInputError(binding.textInputLayoutOperator, R.string.please_select_operator)
        } else {
            setTextInputError(binding.textInputLayoutOperator, null)
        }

        // An inline PIN error appears only when the field is visible and AskPIN is "Yes". In every
        // other case any old PIN error is cleared.
        if (binding.textInputLayoutTPin.visibility == View.VISIBLE) {
            if (isAskPIN) {
                if (!isPINValid) {
                    setTextInputError(binding.textInputLayoutTPin, R.string.Please_enter_valid_pin)
                } else {
                    setTextInputError(binding.textInputLayoutTPin, null)
                }
            } else {
                setTextInputError(binding.textInputLayoutTPin, null)
            }
        } else {
            setTextInputError(binding.textInputLayoutTPin, null)
        }

        val isTPinRequired = binding.textInputLayoutTPin.visibility == View.VISIBLE

        // When the PIN field is visible, the confirm dialog opens only for a PIN of exactly four
        // characters, the same rule as the inline error above.
        val isTPinValid = when {
            isTPinRequired -> pin.isNotEmpty() && pin.length == 4
            else -> true
        }

        // When a check fails, the method ends here with only the inline errors shown.
        if (isMobileValid && isAmountValid && operator.isNotEmpty() && isTPinValid) {
            val dialogView =
                LayoutInflater.from(this).inflate(R.layout.confirm_recharge_dialog_layout, null)

            // Not cancelable, so the dialog closes only through its cancel or confirm buttons.
            val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()

            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            val ivOperator = dialogView.findViewById<AppCompatImageView>(R.id.ivOperatorImage)
            val tvAmount = dialogView.findViewById<AppCompatTextView>(R.id.tvAmount)
            val tvType = dialogView.findViewById<AppCompatTextView>(R.id.tvType)
            val tvMobile = dialogView.findViewById<AppCompatTextView>(R.id.tvMobileNumber)

            // The logo comes from the preferences; a failed or null load shows the app logo
            // instead.
            Glide.with(this).load(getPreferenceHelper().getStoredOperatorLogo())
                .error(R.drawable.logo).fallback(R.drawable.logo).into(ivOperator)

            // The dialog shows the amount text as typed, while the request below uses the trimmed
            // value.
            tvAmount.text = "Amount : " + "₹" + binding.etAmount.text
            tvType.text = binding.etOperator.text.toString().trim()
            tvMobile.text = binding.etPhone.text.toString()

            dialogView.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
            }

            dialogView.findViewById<MaterialButton>(R.id.btnConfirm).setOnClickListener {
                // The PIN is sent only when all three hold: the field is visible, AskPIN is "Yes"
                // and the flow is "PasswordFlow". Otherwise tPin is null.
                val tPin = if ((binding.textInputLayoutTPin.visibility == View.VISIBLE) && getPreferenceHelper().getStoredAskPIN() == "Yes" && getPreferenceHelper().getStoredQuickSignUpFlowRef() == "PasswordFlow") {
                    pin
                } else {
                    null
                }
                // The operator and recharge type come from the preferences rather than the visible
                // fields; the other provider and utility fields are sent as empty strings.
                val model = MakeRecharge(
                    mobile = mobile,
                    amount = amount,
                    operator = getPreferenceHelper().getStoredOperatorId(),
                    type = getPreferenceHelper().getStoredRechargeTypeKey(),
                    provider1 = "",
                    provider2 = "",
                    remarks = "",
                    utility = "",
                    requestFor = "",
                    tPin = tPin
                )
                // The outcome arrives through viewModel.uiState and handleRechargeStatus, not as a
                // return value.
                viewModel.makeRecharge(model)
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    /**
     * Only two statuses lead anywhere: "Pending" opens the status screen, and "PaymentGateway"
     * opens the add-fund screen when SAFO is "Yes". Any other status leaves the screen as it is.
     */
    private fun handleRechargeStatus(uiState: MobileAndDTHRechargeActivityViewModel.UiState) {
        if (uiState.status == "Pending") {
            val intent = Intent(this, MobileRechargeStatusActivity::class.java)
            intent.putExtra("selectedOperatorImg", getPreferenceHelper().getStoredOperatorLogo())
            intent.putExtra("rechargeId", uiState.rechargeId)
            val options = ActivityOptionsCompat.makeCustomAnimation(
                this, R.anim.slide_in, R.anim.slide_out
            )
            startActivity(intent, options.toBundle())
            // This screen finishes after a pending recharge, so back from the status screen does
            // not return to this form.
            finish()
        } else if (uiState.status == "PaymentGateway" && getPreferenceHelper().getStoredSAFORef() == "Yes") {
            val intent = Intent(this, AddFundOnlineActivity::class.java)
            // The balances are forwarded from this screen's own launch extras, together with the
            // gateway amount and encData from the state.
            intent.putExtra("mainBal", getIntent().getStringExtra("mainBal"))
            intent.putExtra("utilityBal", getIntent().getStringExtra("utilityBal"))
            intent.putExtra("selectedOperatorImg", getPreferenceHelper().getStoredOperatorLogo())
            intent.putExtra("PAYMENT_GATEWAY_FLOW", "Yes")
            intent.putExtra("PAYMENT_GATEWAY_FLOW_AMOUNT", uiState.amount)
            intent.putExtra("PAYMENT_GATEWAY_FLOW_DATA", uiState.encData)
            val options = ActivityOptionsCompat.makeCustomAnimation(
                this, R.anim.slide_in, R.anim.slide_out
            )
            startActivity(intent, options.toBundle())
        }
    }

    private fun openSuccessDialog(message: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.success_dialog_layout, null)
        val dialog =
            AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val tvMessage = dialogView.findViewById<AppCompatTextView>(R.id.tvSuccessMessage)
        tvMessage.text = message

        dialogView.findViewById<MaterialButton>(R.id.btnOk).setOnClickListener {
            dialog.dismiss()
            handleFinishAnimationWithBack(DashboardActivity())
        }

        dialog.show()
    }

    /**
     * A visible plan description belongs to the amount that filled it, so any amount edit hides
     * it.
     */
    private fun handleTextChangeUI() {
        binding.etPhone.clearErrorOnTextChange(binding.textInputLayoutPhone)
        binding.etAmount.clearErrorOnTextChange(binding.textInputLayoutAmount)
        binding.etTPin.clearErrorOnTextChange(binding.textInputLayoutTPin)
        binding.etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (binding.tvPlanDesc.isVisible) {
                    binding.tvPlanDesc.hide()
                }
            }
        })
    }

    private fun checkContactPermission() {
        // When the permission is already granted, the picker opens at once; otherwise the request
        // goes out and onRequestPermissionsResult continues the flow.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.READ_CONTACTS
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_CONTACTS
                )
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.READ_CONTACTS), CONTACT_PERMISSION_REQUEST_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.READ_CONTACTS), CONTACT_PERMISSION_REQUEST_CODE
                )
            }
        } else {
            openContactPicker()
        }
    }

    private fun openContactPicker() {
        // Picking from the phone-number content URI returns a single number row, which
        // onActivityResult reads.
        val intent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
        startActivityForResult(intent, CONTACT_PICKER_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CONTACT_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, for example after a cancelled request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                openContactPicker()

            } else {
                // After a denial, a false rationale flag is taken to mean the user chose not to be
                // asked again, so a dialog points to the app settings; otherwise a toast is shown.
                val permanentlyDenied = !ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.READ_CONTACTS
                )

                if (permanentlyDenied) {
                    showPermissionDeniedDialog()
                } else {
                    showToastMessage(getString(R.string.Permission_Denied))
                }
            }
        }
    }

    private fun showPermissionDeniedDialog() {
        showAlertDialog(
            title = getString(R.string.Permission_Required),
            message = getString(R.string.Contact_permission_is_permanently_denied_Please_allow_permission_from_settings),
            btnPositive = getString(R.string.go_to_Settings),
            btnNegative = getString(R.string.cancel),
            positiveAction = { openAppSettings() })
    }

    private fun openAppSettings() {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // This builds a "package:" URI for this app so the settings screen opens on its details
        // page.
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored, and the phone field keeps its text.
        if (requestCode == CONTACT_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val contactUri = data?.data
            if (contactUri != null) {
                val cursor = contentResolver.query(
                    contactUri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null
                )

                // use closes the cursor even if reading fails, and only the first row is read.
                cursor?.use {
                    if (it.moveToFirst()) {
                        val phoneNumber =
                            it.getString(it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        // Only a leading "+91" is removed, and after that only spaces. For
                        // example, "+91 12345 67890" becomes "1234567890", while hyphens or a
                        // leading 0 stay in the number. Ten digits then start the AOC lookup.
                        val finalNumber = when {
                            phoneNumber.startsWith("+91") -> phoneNumber.substring(3)
                            else -> phoneNumber
                        }
                        val cleanedNumber = finalNumber.replace(" ", "")
                        binding.etPhone.setText(cleanedNumber)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The amount is set first: its watcher hides a visible description, so showing the
        // description afterwards keeps it on screen.
        binding.etAmount.setText(intent.getStringExtra("selectedAmount"))
        binding.tvPlanDesc.text = intent.getStringExtra("selectedDesc")
        binding.tvPlanDesc.visible()
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads the operator list, name, id and logo from the launch extras. The
        // popup and the number lookup write their id and logo into those extras too, so the
        // operator chosen here is the one stored again.
        operatorList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableArrayListExtra("operatorList", OperatorDataItemResponse::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra("operatorList")
        } ?: arrayListOf()
        selectedOperatorName = getIntent().getStringExtra("selectedOperatorName")
        val selectedOperatorId = getIntent().getStringExtra("selectedOperatorId")
        if (selectedOperatorId != null) {
            getPreferenceHelper().storeOperatorId(selectedOperatorId)
        }
        val selectedOperatorImg = getIntent().getStringExtra("selectedOperatorImg")
        if (selectedOperatorImg != null) {
            getPreferenceHelper().storeOperatorLogo(selectedOperatorImg)
        }
        // The keyboard is hidden each time the screen comes back, for example after returning from
        // the picker or the plans screen.
        hideKeyboard()
    }
}
