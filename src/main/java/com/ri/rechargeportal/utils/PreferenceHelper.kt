package com.ri.rechargeportal.utils

import android.content.Context
import com.google.gson.Gson
import com.ri.rechargeportal.domain.operators.model.OperatorDataItemResponse

/**
 * The user's settings in SharedPreferences. The login stores the retailer's settings (AskPIN,
 * QuickSignUpFlowRef, AOC, SAFORef, news text, recharge type key, operator list as JSON) under
 * these keys; the screens store the selected operator and the profile image.
 */
class PreferenceHelper(context: Context) {
    private val preferences = context.getSharedPreferences("recharge_portal", Context.MODE_PRIVATE)

    private fun get(key: String) = preferences.getString(key, "").orEmpty()

    private fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun storeOperatorId(id: String) = put("OperatorId", id)

    fun storeOperatorLogo(logo: String) = put("OperatorLogo", logo)

    fun storeProfileImage(url: String) = put("ProfileImage", url)

    fun getStoredOperatorId() = get("OperatorId")

    fun getStoredOperatorLogo() = get("OperatorLogo")

    fun getStoredNewsText() = get("NewsText")

    fun getStoredAskPIN() = get("AskPIN")

    fun getStoredQuickSignUpFlowRef() = get("QuickSignUpFlowRef")

    fun getStoredAOCValue() = get("AOC")

    fun getStoredSAFORef() = get("SAFORef")

    fun getStoredRechargeTypeKey() = get("RechargeTypeKey")

    fun getOperatorList(): List<OperatorDataItemResponse> =
        Gson().fromJson(get("OperatorList"), Array<OperatorDataItemResponse>::class.java)?.toList()
            ?: emptyList()
}
