// Stand-in for Google sign-in's options (see GoogleSignIn.kt): the stand-in always gives the
// account's email, so the options only need to be built.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor() {

    class Builder(options: GoogleSignInOptions) {
        fun requestEmail(): Builder = this

        fun build(): GoogleSignInOptions = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}
