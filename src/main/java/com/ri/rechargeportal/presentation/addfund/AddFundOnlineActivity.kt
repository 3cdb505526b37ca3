/*
 * Adds nothing to BaseActivity; a short wallet during recharge opens it.
 */
package com.ri.rechargeportal.presentation.addfund

import com.ri.rechargeportal.presentation.base.BaseActivity

class AddFundOnlineActivity : BaseActivity()
