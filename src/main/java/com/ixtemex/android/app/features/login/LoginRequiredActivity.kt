/*
 * Tells the user a login is required and offers to open the login screen or back out.
 */
package com.ixtemex.android.app.features.login

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixtemex.android.app.R
import com.ixtemex.android.app.core.AiBuilderActivity

class LoginRequiredActivity : AiBuilderActivity(), View.OnClickListener {
    override fun setLayoutView() = R.layout.fragment_login_required

    private val login_required_text_view by lazy { findViewById<TextView>(R.id.login_required_text_view) }
    private val login_required_sub_text_view by lazy { findViewById<TextView>(R.id.login_required_sub_text_view) }

    override fun initialize(savedInstanceState: Bundle?) {
        // Fills the whole window and ignores touches outside it, so only the two buttons dismiss
        // the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setFinishOnTouchOutside(false)
        login_required_text_view.text = getString(R.string.login_required)
        login_required_sub_text_view.text = getString(R.string.must_login)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.login_ok_button -> {
                // Leaves this screen first, then the no-argument Handler posts to the current
                // thread's looper and opens LoginActivity 500 ms later with doFinish = false.
                onBackPressed()
                Handler().postDelayed(Runnable {
                    startActivity(
                        LoginActivity::class.java,
                        doFinish = false
                    )
                }, 500)

            }
            R.id.login_cancel_button -> {
                onBackPressed()
            }
        }
    }

}
