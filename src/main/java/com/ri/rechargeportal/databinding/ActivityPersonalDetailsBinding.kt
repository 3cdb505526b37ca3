/*
 * Gives the personal details screen typed access to its photo, camera button, name, email, phone,
 * WhatsApp and birth date fields and the Next button, all found once when the binding is built.
 */
package com.ri.rechargeportal.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ri.rechargeportal.R

/** View binding of activity_personal_details.xml. */
class ActivityPersonalDetailsBinding(val root: View) {
    val header = LayoutHeaderBinding(root.requireViewById(R.id.header))
    val ivUserProfile: ImageView = root.requireViewById(R.id.ivUserProfile)
    val cvCameraBtn: View = root.requireViewById(R.id.cvCameraBtn)
    /**
     * Name, email and phone each have a TextInputLayout to carry an error. The WhatsApp number and
     * birth date have only their edit texts, matching the view model's field errors.
     */
    val textInputLayoutPersonalName: TextInputLayout = root.requireViewById(R.id.textInputLayoutPersonalName)
    val etPersonalName: TextInputEditText = root.requireViewById(R.id.etPersonalName)
    val textInputLayoutEmail: TextInputLayout = root.requireViewById(R.id.textInputLayoutEmail)
    val etEmail: TextInputEditText = root.requireViewById(R.id.etEmail)
    val textInputLayoutPhone: TextInputLayout = root.requireViewById(R.id.textInputLayoutPhone)
    val etPhone: TextInputEditText = root.requireViewById(R.id.etPhone)
    val etWhatsAppNo: TextInputEditText = root.requireViewById(R.id.etWhatsAppNo)
    val etBirthDate: TextInputEditText = root.requireViewById(R.id.etBirthDate)
    val btnNext: MaterialButton = root.requireViewById(R.id.btnNext)

    companion object {
        // Passing no parent leaves the root unattached; the caller adds it to a container.
        fun inflate(inflater: LayoutInflater) =
            ActivityPersonalDetailsBinding(inflater.inflate(R.layout.activity_personal_details, null, false))
    }
}
