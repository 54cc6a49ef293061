// Stand-in for Google Play services' Task (see auth/api/signin/GoogleSignIn.kt): the stand-in's
// calls finish at once, so a Task is always complete, with a result or an exception.
package com.google.android.gms.tasks

import android.app.Activity

class Task<T>(private val result: T?, private val exception: Exception?) {

    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exception != null) {
            throw if (exceptionType.isInstance(exception)) exception else RuntimeException(exception)
        }
        return result
    }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
