// Stand-in for Google Play services' ApiException (see auth/api/signin/GoogleSignIn.kt).
package com.google.android.gms.common.api

class ApiException(message: String) : Exception(message)
