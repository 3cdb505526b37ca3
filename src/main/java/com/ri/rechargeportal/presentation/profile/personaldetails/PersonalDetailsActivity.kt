/*
 * Runs the personal-details step of the profile flow. It shows the view model's state, collects
 * the form when Next is tapped, and moves on to company details. The layout is inflated into the
 * base activity's container. Every state emission redraws the profile image, text fields,
 * read-only locks and field errors. A new photo goes through these steps in order: permission
 * check, capture into a cache file through FileProvider, UCrop square crop, and then the cropped
 * file is handed to the view model. All three result launchers are registered in onCreate.
 * cameraImageUri carries the capture target from openCamera to the camera callback.
 */
package com.ri.rechargeportal.presentation.profile.personaldetails

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.ri.rechargeportal.R
import com.ri.rechargeportal.databinding.ActivityPersonalDetailsBinding
import com.ri.rechargeportal.presentation.base.BaseActivity
import com.ri.rechargeportal.presentation.notification.NotificationActivity
import com.ri.rechargeportal.presentation.profile.compnaydetails.CompanyDetailsActivity
import com.yalantis.ucrop.UCrop
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File
import java.util.Calendar

class PersonalDetailsActivity : BaseActivity() {
    private lateinit var binding: ActivityPersonalDetailsBinding

    private val viewModel: PersonalDetailsActivityViewModel by viewModel()

    /**
     * Assigned only by the register functions in onCreate. Launching one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cameraLauncher: ActivityResultLauncher<Uri>
    private lateinit var permissionLauncher: ActivityResultLauncher<String>
    private lateinit var cropLauncher: ActivityResultLauncher<Intent>

    /**
     * Set by openCamera just before launching TakePicture and read back in the camera callback. It
     * stays null until a capture has been started.
     */
    private var cameraImageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPersonalDetailsBinding.inflate(layoutInflater)
        // The screen's root goes into the base layout's detailContainer rather than using
        // setContentView. The base layout's pull-to-refresh is turned off for this screen.
        getBaseBinding().detailContainer.addView(binding.root)
        getBaseBinding().swipeToRefresh.isEnabled = false

        // registerForActivityResult must run before the activity reaches STARTED, so these calls
        // stay in onCreate ahead of any click handler that launches them.
        registerPermissionLauncher()
        registerCameraLauncher()
        registerCropLauncher()

        initHeader()
        initClickListeners()
        handleTextChangeUI()


        // Loading and error dialogs come from uiState. Form content, field errors and navigation
        // come from personalDetailsUiState.
        viewModel.uiState.observe(this) {
            handleCommonUiState(it)
        }

        viewModel.personalDetailsUiState.observe(this) {
            handlePersonalDetailsUiState(it)
        }
    }

    private fun initHeader() {
        binding.header.tvHeaderTitle.text = getString(R.string.profile)
    }

    private fun initClickListeners() {

        binding.btnNext.setOnClickListener {

            // Values are trimmed before they reach the view model. The outcome returns through
            // personalDetailsUiState as field errors or a Next route, not as a return value.
            val personalName = binding.etPersonalName.text.toString().trim()
            val email = binding.etEmail.text.toString().trim()
            val phone = binding.etPhone.text.toString().trim()
            val whatsAppNumber = binding.etWhatsAppNo.text.toString().trim()
            val birthDate = binding.etBirthDate.text.toString().trim()

            viewModel.onPersonalDetailsNextClick(
                personalName,
                email,
                phone,
                whatsAppNumber,
                birthDate
            )


        }

        binding.header.ivBack.setOnClickListener {
            // The back press is dispatched first, and finish() then closes this activity as well.
            onBackPressedDispatcher.onBackPressed()
            finish()
        }
        binding.header.flSupport.setOnClickListener {
            openSupportDialog()
        }
        binding.header.ivWhatsappIcon.setOnClickListener {
            onClickWhatsApp()
        }
        binding.header.ivNotificationIcon.setOnClickListener {
            handleRedirection(
                destinationActivity = NotificationActivity()
            )
        }

        binding.etBirthDate.setOnClickListener {
            onBirthDateClick()

        }
        binding.cvCameraBtn.setOnClickListener {
            onCameraClick()

        }
        binding.etEmail.setOnClickListener {
            // The tap only shows the dialog when the field already holds text. That is the case
            // where handleProfileDetails has made it read-only. An empty field stays editable and
            // gives no dialog.
            if (binding.etEmail.text.toString().trim().isNotEmpty())
                showAlertDialog(
                    title = "Info",
                    message = "Plz contact support team for the change",
                    btnPositive = "OK",
                    btnNegative = ""
                )
        }
        binding.etPhone.setOnClickListener {
            if (binding.etPhone.text.toString().trim().isNotEmpty())
                showAlertDialog(
                    title = "Info",
                    message = "Plz contact support team for the change",
                    btnPositive = "OK",
                    btnNegative = ""
                )
        }

    }

    fun handleCommonUiState(uiState: PersonalDetailsActivityViewModel.UiState) {
        handleLoading(uiState.loading)
        showErrorDialog(uiState.error)
    }

    /**
     * Order matters: navigation is handled first, then the fields are refilled from state, then
     * errors are applied. Each emission rewrites every text field from state, so values typed but
     * not yet in state are replaced.
     */
    fun handlePersonalDetailsUiState(uiState: PersonalDetailsActivityViewModel.PersonalDetailsUiState) {
        handleRoute(route = uiState.route)
        handleProfileDetails(uiState)
        handleAllFieldErrors(uiState)
    }

    private fun handleProfileDetails(uiState: PersonalDetailsActivityViewModel.PersonalDetailsUiState) {
        val selectedPath = uiState.selectedProfileImagePath
        // Image priority is a freshly selected local path first, then the server URL, then the
        // placeholder drawable.
        when {
            !selectedPath.isNullOrEmpty() -> {
                Glide.with(this)
                    .load(selectedPath)
                    .into(binding.ivUserProfile)
            }

            else -> {
                if (!uiState.profileImageUrl.isNullOrEmpty()) {
                    Glide.with(this)
                        .load(uiState.profileImageUrl)
                        .into(binding.ivUserProfile)
                } else {
                    Glide.with(this)
                        .load(R.drawable.ic_user_dummy_icon)
                        .into(binding.ivUserProfile)
                }
                // The server URL is stored in preferences whenever it is non-null, including an
                // empty string. This only happens when no local image is selected.
                uiState.profileImageUrl?.let {
                    getPreferenceHelper().storeProfileImage(it)
                }
            }
        }

        binding.etPersonalName.setText(uiState.personalName)

        val email = uiState.email
        // A non-empty email locks the field: no input type, no focus, no cursor, and the layout
        // faded to 0.7 alpha. An empty email restores text input and focus so it can be typed.
        if (!email.isNullOrEmpty()) {
            binding.etEmail.setText(email)
            binding.etEmail.apply {
                inputType = InputType.TYPE_NULL
                isFocusable = false
                isFocusableInTouchMode = false
                isCursorVisible = false
            }
            binding.textInputLayoutEmail.apply {
                setBoxStrokeColor(
                    ContextCompat.getColor(
                        context,
                        R.color.shuttle_gray
                    )
                )
                alpha = 0.7f
            }
        } else {
            binding.etEmail.apply {
                inputType = InputType.TYPE_CLASS_TEXT
                isFocusable = true
                isFocusableInTouchMode = true
                isCursorVisible = true
            }
            binding.textInputLayoutEmail.apply {
                setBoxStrokeColor(
                    ContextCompat.getColor(
                        context,
                        R.color.shuttle_gray
                    )
                )
            }
        }

        // Handle phone number read-only
        val phone = uiState.mobileNumber
        // Same locking rule as email. A known mobile number becomes read-only and faded, and an
        // empty one stays editable.
        if (!phone.isNullOrEmpty()) {
            binding.etPhone.setText(phone)
            binding.etPhone.apply {
                inputType = InputType.TYPE_NULL
                isFocusable = false
                isFocusableInTouchMode = false
                isCursorVisible = false
            }
            binding.textInputLayoutPhone.apply {
                setBoxStrokeColor(
                    ContextCompat.getColor(
                        context,
                        R.color.shuttle_gray
                    )
                )
                alpha = 0.7f
            }
        } else {
            binding.etPhone.apply {
                inputType = InputType.TYPE_CLASS_TEXT
                isFocusable = true
                isFocusableInTouchMode = true
                isCursorVisible = true
            }
            binding.textInputLayoutPhone.apply {
                setBoxStrokeColor(
                    ContextCompat.getColor(
                        context,
                        R.color.shuttle_gray
                    )
                )
            }
        }

        binding.etWhatsAppNo.setText(uiState.whatsAppNumber)
        binding.etBirthDate.setText(uiState.birthDate)
    }


    private fun handleRoute(route: PersonalDetailsActivityViewModel.PersonalDetailsRoute?) {
        // Only the Next route acts. After navigating, onPersonalRouted reports that the route has
        // been consumed.
        if (route is PersonalDetailsActivityViewModel.PersonalDetailsRoute.Next) {
            onRouteToNext()
            viewModel.onPersonalRouted()
        }
    }

    private fun handleAllFieldErrors(uiState: PersonalDetailsActivityViewModel.PersonalDetailsUiState) {
        // Each field error comes straight from state, so a null error value is passed through the
        // same call.
        binding.textInputLayoutPersonalName.setTextInputError(uiState.personalNameError)
        binding.textInputLayoutEmail.setTextInputError(uiState.emailError)
        binding.textInputLayoutPhone.setTextInputError(uiState.mobileNumberError)

        // profileImageError is a string resource id. It is shown as a toast on every emission
        // while it stays non-null.
        uiState.profileImageError?.let {
            showToastMessage(getString(it))
        }
    }

    private fun handleTextChangeUI() {
        // Typing in a field clears the error on its own layout, so a stale message disappears
        // before the next submit.
        binding.etPersonalName.clearErrorOnTextChange(binding.textInputLayoutPersonalName)
        binding.etEmail.clearErrorOnTextChange(binding.textInputLayoutEmail)
        binding.etPhone.clearErrorOnTextChange(binding.textInputLayoutPhone)
    }

    private fun onRouteToNext() {
        // Before opening CompanyDetailsActivity, the image error and the three field error states
        // are reset through the view model.
        viewModel.onProfileImageErrorUpdate()
        viewModel.onPersonalNameErrorStateChange()
        viewModel.onEmailErrorStateChange()
        viewModel.onMobileNumberErrorStateChange()
        handleRedirection(destinationActivity = CompanyDetailsActivity())
    }

    private fun onBirthDateClick() {
        // The picker opens on today's date.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val datePicker = DatePickerDialog(
            this,
            { _, y, m, d ->
                // m is 0-based
                val dateString =
                    String.format("%04d-%02d-%02d", y, m + 1, d)
                binding.etBirthDate.setText(dateString)
            },
            year,
            month,
            day
        )
        // Capping maxDate at the current time blocks any future birth date.
        datePicker.datePicker.maxDate = System.currentTimeMillis()
        datePicker.show()
    }

    private fun registerPermissionLauncher() {
        permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                if (granted) {
                    openCamera()
                } else {
                    showToastMessage(getString(R.string.camera_permission_denied))
                    // Only show alert if permanently denied
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.CAMERA
                        )
                    ) {

                        showAlertDialog(
                            title = getString(R.string.Permission_Required),
                            message = getString(R.string.Permission_Required_msg),
                            btnPositive = getString(R.string.go_to_Settings),
                            btnNegative = "No",
                            positiveAction = {
                                openAppSettings()
                            })
                    } else {
                        showToastMessage(getString(R.string.Camera_permission_is_required_for_capture_image))
                    }
                }
            }
    }

    private fun openAppSettings() {
        // Opens this app's system details page. The package: URI selects this package.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun registerCameraLauncher() {
        cameraLauncher =
            registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
                try {
                    // A cancelled capture or a missing target URI ends with a toast and no crop.
                    if (!success || cameraImageUri == null) {
                        showToastMessage(getString(R.string.Failed_to_capture_image))
                        return@registerForActivityResult
                    }
                    openCrop(cameraImageUri)
                } catch (e: Exception) {
                    showErrorDialog(e.message)
                }
            }
    }

    private fun registerCropLauncher() {
        cropLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                try {
                    if (result.resultCode == Activity.RESULT_OK) {
                        // The crop output URI is read from the result intent. A null intent or a
                        // null output ends silently, with no toast.
                        val resultUri = result.data?.let { UCrop.getOutput(it) }
                        resultUri?.let {
                            val file = uriToFile(this, it)
                            // Only an existing file is previewed and passed to
                            // onProfileImageSelected. The view model then holds the chosen image.
                            if (file != null && file.exists()) {
                                Glide.with(this).load(file)
                                    .into(binding.ivUserProfile)
                                viewModel.onProfileImageSelected(file)
                            } else {
                                showToastMessage(getString(R.string.Image_file_does_not_exist))
                            }
                        }
                    } else {
                        // Any non-OK result code, including a back press in the crop screen, is
                        // reported as a cancelled crop.
                        showToastMessage(getString(R.string.Image_crop_cancelled))
                    }
                } catch (e: Exception) {
                    showErrorDialog(e.message)
                }
            }
    }

    private fun openCrop(sourceUri: Uri?) {
        try {
            // A timestamped name in cacheDir gives each crop its own output file.
            val destinationUri =
                Uri.fromFile(File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg"))

            val options = UCrop.Options().apply {
                setToolbarTitle("Crop Image")
                setFreeStyleCropEnabled(true)
            }

            val cropIntent = sourceUri?.let {
                // The crop starts at a 1:1 aspect ratio, and freestyle cropping lets the user
                // resize the frame.
                UCrop.of(sourceUri, destinationUri)
                    .withAspectRatio(1f, 1f)
                    .withOptions(options)
                    .getIntent(this)
            }


            // A null source produces no intent, so nothing is launched.
            cropIntent?.let {
                cropLauncher.launch(it)
            }
        } catch (e: Exception) {
            showErrorDialog(e.message)
        }
    }

    private fun openCamera() {
        try {
            // The capture target is a uniquely named empty file in cacheDir. deleteOnExit marks it
            // for removal when the JVM exits normally.
            val file = File.createTempFile("IMG_", ".jpg", cacheDir)
            file.createNewFile()
            file.deleteOnExit()
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // cacheDir. Otherwise getUriForFile throws IllegalArgumentException, which the catch
            // turns into an error dialog.
            cameraImageUri = FileProvider.getUriForFile(
                this,
                "${packageName}.provider",
                file
            )
            cameraLauncher.launch(cameraImageUri!!)
        } catch (e: Exception) {
            showErrorDialog(e.message)
        }
    }

    private fun onCameraClick() {
        // Without camera permission, the request runs first, and its callback calls openCamera if
        // it is granted. With permission already granted, the camera opens directly.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            permissionLauncher.launch(Manifest.permission.CAMERA)

        } else {
            openCamera()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from the camera, the crop screen and the
        // settings page.
        hideKeyboard()
    }

}
