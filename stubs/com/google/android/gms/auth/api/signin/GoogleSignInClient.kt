// Stand-in for Google sign-in's client (see GoogleSignIn.kt): its sign-in intent is the
// stand-in's own action, and signing out completes at once.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task

class GoogleSignInClient {

    val signInIntent: Intent
        get() = Intent(SIGN_IN_ACTION)

    fun signOut(): Task<Void?> = Task(null, null)

    companion object {
        const val SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    }
}
