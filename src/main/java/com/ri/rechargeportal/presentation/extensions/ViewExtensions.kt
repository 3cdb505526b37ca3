/*
 * GONE hides a view without keeping its space; VISIBLE shows it again.
 */
package com.ri.rechargeportal.presentation.extensions

import android.view.View

fun View.hide() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}
