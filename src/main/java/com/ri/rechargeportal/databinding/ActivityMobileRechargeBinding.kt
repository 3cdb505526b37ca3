/*
 * Holds typed references to every view the recharge screen uses, all found once when the binding
 * is built from the inflated layout. The header's views come through a nested LayoutHeaderBinding.
 */
package com.ri.rechargeportal.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ri.rechargeportal.R

/** View binding of activity_mobile_recharge.xml. */
class ActivityMobileRechargeBinding(val root: View) {
    /**
     * The include's id, header, names the included root, so the header's views are looked up
     * inside that root.
     */
    val header = LayoutHeaderBinding(root.requireViewById(R.id.header))
    val tvWelcomeText: TextView = root.requireViewById(R.id.tvWelcomeText)
    val textInputLayoutPhone: TextInputLayout = root.requireViewById(R.id.textInputLayoutPhone)
    val etPhone: TextInputEditText = root.requireViewById(R.id.etPhone)
    val textInputLayoutOperator: TextInputLayout = root.requireViewById(R.id.textInputLayoutOperator)
    val etOperator: TextInputEditText = root.requireViewById(R.id.etOperator)
    val textInputLayoutAmount: TextInputLayout = root.requireViewById(R.id.textInputLayoutAmount)
    val etAmount: TextInputEditText = root.requireViewById(R.id.etAmount)
    val tvPlanDesc: TextView = root.requireViewById(R.id.tvPlanDesc)
    val tvROffer: TextView = root.requireViewById(R.id.tvROffer)
    val tvViewPlans: TextView = root.requireViewById(R.id.tvViewPlans)
    /**
     * The PIN field is shown or hidden as a whole through this layout, depending on the login's
     * PIN settings.
     */
    val textInputLayoutTPin: TextInputLayout = root.requireViewById(R.id.textInputLayoutTPin)
    val etTPin: TextInputEditText = root.requireViewById(R.id.etTPin)
    val btnMakeRecharge: MaterialButton = root.requireViewById(R.id.btnMakeRecharge)

    companion object {
        // Inflates with no parent, so the root's own layout params apply only once the caller
        // attaches it.
        fun inflate(inflater: LayoutInflater) =
            ActivityMobileRechargeBinding(inflater.inflate(R.layout.activity_mobile_recharge, null, false))
    }
}
