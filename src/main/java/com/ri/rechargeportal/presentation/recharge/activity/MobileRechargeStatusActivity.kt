/*
 * Adds nothing to BaseActivity; a pending recharge opens it with a rechargeId.
 */
package com.ri.rechargeportal.presentation.recharge.activity

import com.ri.rechargeportal.presentation.base.BaseActivity

class MobileRechargeStatusActivity : BaseActivity()
