/*
 * Looks up the three views of the base layout once, so BaseActivity and its subclasses can reach
 * them as typed fields.
 */
package com.ri.rechargeportal.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ri.rechargeportal.R

/** View binding of activity_base.xml, written by hand (no Android Gradle plugin here). */
class ActivityBaseBinding(val root: View) {
    /**
     * requireViewById throws when the binding is built if an id is missing, so a renamed view
     * fails at startup rather than later.
     */
    val swipeToRefresh: SwipeRefreshLayout = root.requireViewById(R.id.swipeToRefresh)
    val detailContainer: ViewGroup = root.requireViewById(R.id.detailContainer)
    val progressLoading: ProgressBar = root.requireViewById(R.id.progressLoading)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityBaseBinding(inflater.inflate(R.layout.activity_base, null, false))
    }
}
