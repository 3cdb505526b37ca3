/*
 * Publishes each recharge call's outcome through uiState: first a loading state, then a fresh
 * state holding either an error or the server's status and fields, so nothing from an earlier call
 * survives.
 */
package com.ri.rechargeportal.presentation.operators

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ri.rechargeportal.data.network.ApiService
import com.ri.rechargeportal.domain.operators.model.recharge.MakeRecharge
import kotlinx.coroutines.launch

/** Sends a recharge to the server and puts its answer in the state. */
class MobileAndDTHRechargeActivityViewModel(private val apiService: ApiService) : ViewModel() {
    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val status: String? = null,
        val rechargeId: String? = null,
        val amount: String? = null,
        val encData: String? = null
    )

    private val _uiState = MutableLiveData(UiState())
    val uiState: LiveData<UiState> = _uiState

    /** A failed call, or a "Failure" answer, goes to the error. */
    fun makeRecharge(request: MakeRecharge) {
        // Set before launching so the spinner shows at once; the final state has loading false.
        _uiState.value = UiState(loading = true)
        viewModelScope.launch {
            _uiState.value = try {
                val response = apiService.makeRecharge(request)
                // A Failure answer keeps only its message. Any other status is passed on for the
                // screen to act on, such as Pending with a rechargeId or PaymentGateway with
                // amount and encData.
                if (response.status == "Failure") UiState(error = response.message)
                else UiState(
                    status = response.status, rechargeId = response.rechargeId,
                    amount = response.amount, encData = response.encData
                )
            } catch (e: Exception) {
                UiState(error = e.message ?: e.toString())
            }
        }
    }
}
