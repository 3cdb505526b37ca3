/*
 * Adds nothing to BaseActivity; the recharge screen's R-Offer link opens it.
 */
package com.ri.rechargeportal.presentation.operators.roffer

import com.ri.rechargeportal.presentation.base.BaseActivity

class OperatorROffersActivity : BaseActivity()
