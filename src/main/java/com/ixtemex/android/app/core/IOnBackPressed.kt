package com.ixtemex.android.app.core

/**
 * Contract for fragments that take a back press and return a Boolean result to their caller.
 */
interface IOnBackPressed {
    fun onBackPressed(): Boolean
}
