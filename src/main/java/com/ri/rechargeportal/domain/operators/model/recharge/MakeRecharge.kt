package com.ri.rechargeportal.domain.operators.model.recharge

/** The recharge request; tPin is null unless the PIN is asked for. */
data class MakeRecharge(
    val mobile: String,
    val amount: String,
    val operator: String,
    val type: String,
    val provider1: String,
    val provider2: String,
    val remarks: String,
    val utility: String,
    val requestFor: String,
    val tPin: String?
)

/** The server's answer: status "Pending" with rechargeId, "PaymentGateway" with amount and
 *  encData, or "Failure" with message. */
data class MakeRechargeResponse(
    val status: String?,
    val message: String?,
    val rechargeId: String?,
    val amount: String?,
    val encData: String?
)
