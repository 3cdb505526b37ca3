/*
 * Wraps a header view that is already inflated and finds back, title, support and the two icons
 * inside it; it has no inflate of its own.
 */
package com.ri.rechargeportal.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ri.rechargeportal.R

/** View binding of layout_header.xml, the `<include>` of both screens. */
class LayoutHeaderBinding(val root: View) {
    val ivBack: ImageView = root.requireViewById(R.id.ivBack)
    val tvHeaderTitle: TextView = root.requireViewById(R.id.tvHeaderTitle)
    val flSupport: View = root.requireViewById(R.id.flSupport)
    val ivWhatsappIcon: ImageView = root.requireViewById(R.id.ivWhatsappIcon)
    val ivNotificationIcon: ImageView = root.requireViewById(R.id.ivNotificationIcon)
}
