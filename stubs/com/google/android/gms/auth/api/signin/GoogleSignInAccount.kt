// Stand-in for Google sign-in's account (see GoogleSignIn.kt).
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount(val email: String?, val displayName: String?, val id: String?)
