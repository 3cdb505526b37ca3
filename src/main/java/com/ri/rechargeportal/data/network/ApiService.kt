package com.ri.rechargeportal.data.network

import com.ri.rechargeportal.domain.operators.model.OperatorDataItemResponse
import com.ri.rechargeportal.domain.operators.model.recharge.MakeRecharge
import com.ri.rechargeportal.domain.operators.model.recharge.MakeRechargeResponse
import com.ri.rechargeportal.domain.profile.model.ProfileResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/** The recharge portal's API; its base URL is the string resource base_url. */
interface ApiService {
    @GET("api/profile")
    suspend fun getProfile(): ProfileResponse

    /** The fields name, email, mobile, whatsApp, birthDate and, when one is selected, the image. */
    @Multipart
    @POST("api/profile")
    suspend fun updateProfile(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part image: MultipartBody.Part?
    ): ProfileResponse

    /** Answers 404 when no operator serves the number's series. */
    @GET("api/operator")
    suspend fun getOperatorByNumber(@Query("number") number: String): OperatorDataItemResponse

    @POST("api/recharge")
    suspend fun makeRecharge(@Body request: MakeRecharge): MakeRechargeResponse
}
