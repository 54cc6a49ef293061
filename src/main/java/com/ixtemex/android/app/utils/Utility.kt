/*
 * Stateless helpers shared by screens: transition animations, input checks, a long snackbar tinted
 * with the primary color, and hiding the keyboard.
 */
package com.ixtemex.android.app.utils

import android.app.Activity
import android.content.Context
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.ixtemex.android.app.R

object Utility {

    /**
     * Activity transitions: the new screen slides in from the right, the old one out to the left.
     */
    fun slideActivityRightToLeft(activity: Activity) {
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    fun slideActivityLeftToRight(activity: Activity) {
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    fun slideActivityBottomToTop(activity: Activity) {
        // A zero resource means the outgoing activity gets no exit animation.
        activity.overridePendingTransition(R.anim.slide_in_bottom, 0)
    }

    /**
     * False for empty or whitespace-only input, such as "  ".
     */
    fun hasText(editText: EditText): Boolean = !editText.text.isNullOrBlank()

    /**
     * matches() requires the whole string to fit the platform email pattern, not just part of it.
     */
    fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * Letters and digits only, at least one of them: "ab1" passes, while "" and "a b" fail.
     */
    fun isValidAlphaNumeric(text: String): Boolean = text.matches(Regex("[A-Za-z0-9]+"))

    fun showSnackBar(view: View, message: String, context: Context) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(ContextCompat.getColor(context, R.color.colorPrimary))
            .show()
    }

    fun hideKeyboard(activity: Activity) {
        // Falls back to a new View when nothing has focus, so a null currentFocus does not throw.
        val view = activity.currentFocus ?: View(activity)
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
