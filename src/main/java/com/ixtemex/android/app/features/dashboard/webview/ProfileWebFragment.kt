package com.ixtemex.android.app.features.dashboard.webview

import androidx.fragment.app.activityViewModels

import com.ixtemex.android.app.core.WebViewFragment
import com.ixtemex.android.app.features.login.data.models.LoginData
import com.ixtemex.android.app.features.login.data.repository.TokenRepository
import com.ixtemex.android.app.features.login.viewModel.LoginViewModel

class ProfileWebFragment : WebViewFragment(){

    /**
     * Scoped to the host activity, so it outlives this fragment's view.
     */
    private val viewModel by activityViewModels<LoginViewModel>()

    override fun webViewUrl(): String {
        return "profile/settings"
    }
    override fun title(): String {
        return "Manage Profile"
    }

    override fun onDestroyView() {
        // Logs in again with the stored credentials on teardown. Skipped when detached or when no
        // token is stored (the user has logged out meanwhile).
        activity?.let {
            val tokenRepository = TokenRepository(it)
            val userToken = tokenRepository.getUserToken() ?: return@let
            viewModel.login(LoginData(userToken.email,userToken.password))
        }
        super.onDestroyView()
    }

}
