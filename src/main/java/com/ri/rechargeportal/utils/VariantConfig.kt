package com.ri.rechargeportal.utils

/**
 * One shared instance; the set is built once, on first use of this object.
 */
object VariantConfig {
    // App variant (product flavor) names that hide the dashboard heavy views.
    private val HIDE_DASHBOARD_VIEWS = setOf(
       "examplebrandone"
    )


    /**
     * Returns true when the current build variant should hide dashboard heavy views.
     * The variant name is fixed at compile time.
     */
    fun shouldHideDashboardViews(): Boolean {
        return HIDE_DASHBOARD_VIEWS.contains("examplebrandtwo")
    }
}
