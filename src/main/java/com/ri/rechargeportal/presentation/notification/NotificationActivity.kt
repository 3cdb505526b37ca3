/*
 * Adds nothing to BaseActivity; it shows only the inherited base layout.
 */
package com.ri.rechargeportal.presentation.notification

import com.ri.rechargeportal.presentation.base.BaseActivity

class NotificationActivity : BaseActivity()
