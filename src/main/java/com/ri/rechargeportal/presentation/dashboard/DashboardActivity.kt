/*
 * Adds nothing to BaseActivity: only the base layout and its helpers.
 */
package com.ri.rechargeportal.presentation.dashboard

import com.ri.rechargeportal.presentation.base.BaseActivity

class DashboardActivity : BaseActivity()
