// Stand-in for Google sign-in (play-services-auth), which no registry here serves: just the
// members the app calls. No Google service is reached: the sign-in intent is the stand-in's own,
// and the account comes from the result that answers it (extras email, display_name, id).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {

    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient =
        GoogleSignInClient()

    /** The account that a sign-in result carries; fails with ApiException when it has none. */
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("email")
            ?: return Task(null, ApiException("The sign-in result carries no account"))
        return Task(
            GoogleSignInAccount(email, data.getStringExtra("display_name"), data.getStringExtra("id")),
            null
        )
    }
}
