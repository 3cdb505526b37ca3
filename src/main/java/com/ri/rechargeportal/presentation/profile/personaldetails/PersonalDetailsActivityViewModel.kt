/*
 * Keeps the personal details form in two LiveData streams: uiState for the spinner and server
 * errors, and personalDetailsUiState for values, field errors, the picked image and a one-shot
 * route. The profile is fetched at construction and copied into the form. A Next click validates
 * the input and, only if every check passes, sends a multipart update; the answer refills the form
 * and sets the route.
 */
package com.ri.rechargeportal.presentation.profile.personaldetails

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ri.rechargeportal.R
import com.ri.rechargeportal.data.network.ApiService
import com.ri.rechargeportal.domain.profile.model.ProfileResponse
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/** Loads the retailer's profile from the server, validates the edited details and submits them. */
class PersonalDetailsActivityViewModel(private val apiService: ApiService) : ViewModel() {
    data class UiState(val loading: Boolean = false, val error: String? = null)

    /**
     * The route stays set until onPersonalRouted clears it, so an observer that reattaches sees
     * Next again unless the activity has acknowledged it.
     */
    data class PersonalDetailsUiState(
        val route: PersonalDetailsRoute? = null,
        val selectedProfileImagePath: String? = null,
        val profileImageUrl: String? = null,
        val personalName: String? = null,
        val email: String? = null,
        val mobileNumber: String? = null,
        val whatsAppNumber: String? = null,
        val birthDate: String? = null,
        // The errors are string resource ids.
        val personalNameError: Int? = null,
        val emailError: Int? = null,
        val mobileNumberError: Int? = null,
        val profileImageError: Int? = null
    )

    sealed class PersonalDetailsRoute {
        object Next : PersonalDetailsRoute()
    }

    private val _uiState = MutableLiveData(UiState())
    val uiState: LiveData<UiState> = _uiState
    private val _personalDetailsUiState = MutableLiveData(PersonalDetailsUiState())
    val personalDetailsUiState: LiveData<PersonalDetailsUiState> = _personalDetailsUiState

    /**
     * Fetches once per view model, so recreating the activity while the view model survives does
     * not reload the profile.
     */
    init {
        callServer({ apiService.getProfile() }) { showProfile(it) }
    }

    private fun update(change: PersonalDetailsUiState.() -> PersonalDetailsUiState) {
        // The !! holds because the value starts as an empty state and every update writes a
        // non-null copy. Setting value requires the main thread.
        _personalDetailsUiState.value = _personalDetailsUiState.value!!.change()
    }

    /**
     * Overwrites all six profile fields, using nulls where the server sends none; errors, route
     * and the picked image path are left as they are.
     */
    private fun showProfile(profile: ProfileResponse) = update {
        copy(
            profileImageUrl = profile.profileImage, personalName = profile.name, email = profile.email,
            mobileNumber = profile.mobile, whatsAppNumber = profile.whatsApp, birthDate = profile.birthDate
        )
    }

    /** Loading is shown during the call; a failure, or a "Failure" answer, goes to the error dialog. */
    private fun callServer(request: suspend () -> ProfileResponse, onSuccess: (ProfileResponse) -> Unit) {
        _uiState.value = UiState(loading = true)
        viewModelScope.launch {
            val error = try {
                val response = request()
                if (response.status == "Failure") response.message else {
                    // onSuccess runs before loading is cleared, so the form is already updated
                    // when the spinner goes away.
                    onSuccess(response)
                    null
                }
            } catch (e: Exception) {
                e.message ?: e.toString()
            }
            // One assignment both stops loading and reports the error, or null on success.
            _uiState.value = UiState(error = error)
        }
    }

    /** The typed name, WhatsApp number and birth date stay in the state, which refills the fields. */
    fun onPersonalDetailsNextClick(name: String, email: String, phone: String, whatsApp: String, birthDate: String) {
        val current = _personalDetailsUiState.value!!
        val imagePath = current.selectedProfileImagePath
        val nameError = if (name.isEmpty()) R.string.please_enter_name else null
        val emailError = if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) null else R.string.please_enter_valid_email
        // Requires exactly ten digits: 9876543210 passes, while +919876543210 or 98765 43210
        // fails.
        val mobileError = if (phone.matches(Regex("\\d{10}"))) null else R.string.please_enter_valid_mobile
        // An image is needed only when none was picked and the server has no profileImage; either
        // one satisfies the check.
        val imageError =
            if (imagePath == null && current.profileImageUrl.isNullOrEmpty()) R.string.please_select_profile_image else null
        // All four errors are rewritten on each click, so fields fixed since the last try lose
        // their error.
        update {
            copy(
                personalName = name, whatsAppNumber = whatsApp, birthDate = birthDate, personalNameError = nameError,
                emailError = emailError, mobileNumberError = mobileError, profileImageError = imageError
            )
        }
        // Any error stops here, with no server call.
        if (listOfNotNull(nameError, emailError, mobileError, imageError).isNotEmpty()) return
        // All five values go as plain text parts; the WhatsApp number and birth date are sent as
        // typed, without checks.
        val fields = mapOf("name" to name, "email" to email, "mobile" to phone, "whatsApp" to whatsApp, "birthDate" to birthDate)
            .mapValues { it.value.toRequestBody() }
        // No picked file means no image part. Otherwise the file is sent under the part name
        // image, labelled image/jpeg whatever its content.
        val image = imagePath?.let {
            MultipartBody.Part.createFormData("image", File(it).name, File(it).asRequestBody("image/jpeg".toMediaType()))
        }
        callServer({ apiService.updateProfile(fields, image) }) {
            showProfile(it)
            // Dropping the path stops a later submit from resending the same file; the route tells
            // the activity to move on.
            update { copy(selectedProfileImagePath = null, route = PersonalDetailsRoute.Next) }
        }
    }

    /**
     * The activity calls this after acting on Next, so the route fires only once.
     */
    fun onPersonalRouted() = update { copy(route = null) }

    fun onProfileImageErrorUpdate() = update { copy(profileImageError = null) }

    fun onPersonalNameErrorStateChange() = update { copy(personalNameError = null) }

    fun onEmailErrorStateChange() = update { copy(emailError = null) }

    fun onMobileNumberErrorStateChange() = update { copy(mobileNumberError = null) }

    /** The cropped file is kept for the submit; a chosen image settles its error. */
    fun onProfileImageSelected(file: File) = update { copy(selectedProfileImagePath = file.path, profileImageError = null) }
}
