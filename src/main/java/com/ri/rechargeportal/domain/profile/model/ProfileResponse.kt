package com.ri.rechargeportal.domain.profile.model

/** The retailer's profile as the server answers it; status "Failure" comes with a message. */
data class ProfileResponse(
    val status: String?,
    val message: String?,
    val name: String?,
    val email: String?,
    val mobile: String?,
    val whatsApp: String?,
    val birthDate: String?,
    val profileImage: String?
)
