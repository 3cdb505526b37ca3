/*
 * Adds nothing to BaseActivity; only the inherited base layout and helpers.
 */
package com.ri.rechargeportal.presentation.profile.compnaydetails

import com.ri.rechargeportal.presentation.base.BaseActivity

class CompanyDetailsActivity : BaseActivity()
