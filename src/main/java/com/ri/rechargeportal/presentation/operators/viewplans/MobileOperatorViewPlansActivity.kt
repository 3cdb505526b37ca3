/*
 * Adds nothing to BaseActivity; the recharge screen's View Plans link opens it.
 */
package com.ri.rechargeportal.presentation.operators.viewplans

import com.ri.rechargeportal.presentation.base.BaseActivity

class MobileOperatorViewPlansActivity : BaseActivity()
