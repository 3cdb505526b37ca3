/*
 * Turns a number into an operator for the screen. getOperatorByNumber calls the server on the view
 * model's scope and publishes the name, id and logo through operatorByNumberUiState, which the
 * activity observes.
 */
package com.ri.rechargeportal.presentation.operators

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ri.rechargeportal.data.network.ApiService
import com.ri.rechargeportal.domain.operators.model.OperatorDataItemResponse
import kotlinx.coroutines.launch

/** Finds the operator of a mobile number on the server. */
class MobileAndDTHOperatorActivityViewModel(private val apiService: ApiService) : ViewModel() {
    data class OperatorsUiState(val operators: List<OperatorDataItemResponse>? = null)

    data class OperatorByNumberUiState(val name: String? = null, val id: String? = null, val logo: String? = null)

    private val _operatorByNumberUiState = MutableLiveData<OperatorByNumberUiState>()
    val operatorByNumberUiState: LiveData<OperatorByNumberUiState> = _operatorByNumberUiState

    /** No operator for the number's series (or no answer) gives an empty state. */
    fun getOperatorByNumber(number: String) {
        viewModelScope.launch {
            _operatorByNumberUiState.value = try {
                // The operator's type is dropped; only name, id and logo reach the screen.
                apiService.getOperatorByNumber(number).run { OperatorByNumberUiState(name, id, logo) }
            } catch (e: Exception) {
                OperatorByNumberUiState()
            }
        }
    }
}
