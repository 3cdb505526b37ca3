/*
 * Registers the app's shared objects in Koin when the process starts: one PreferenceHelper, one
 * ApiService built by Retrofit, and three view models that each receive that ApiService. Screens
 * then get these from Koin, as BaseActivity does with inject(), instead of building their own.
 */
package com.ri.rechargeportal

import android.app.Application
import com.ri.rechargeportal.data.network.ApiService
import com.ri.rechargeportal.presentation.operators.MobileAndDTHOperatorActivityViewModel
import com.ri.rechargeportal.presentation.operators.MobileAndDTHRechargeActivityViewModel
import com.ri.rechargeportal.presentation.profile.personaldetails.PersonalDetailsActivityViewModel
import com.ri.rechargeportal.utils.PreferenceHelper
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

val appModule = module {
    single { PreferenceHelper(androidContext()) }
    // Built once, on first request. Retrofit needs base_url to end with a slash, and it resolves
    // relative paths such as api/profile against it.
    single {
        Retrofit.Builder().baseUrl(androidContext().getString(R.string.base_url)).client(OkHttpClient())
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)
    }
    viewModel { PersonalDetailsActivityViewModel(get()) }
    viewModel { MobileAndDTHRechargeActivityViewModel(get()) }
    viewModel { MobileAndDTHOperatorActivityViewModel(get()) }
}

/** The start of the app: Koin with the preferences, the network and the view models. */
class RechargePortalApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process. Koin refuses a second start while it is still running.
        startKoin {
            androidContext(this@RechargePortalApp)
            modules(appModule)
        }
    }
}
