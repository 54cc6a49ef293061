/*
 * Checks Utility's form helpers on sample inputs: email format, alphanumeric-only text, and
 * whether an EditText has text. An empty string fails both validators, and an underscore counts as
 * non-alphanumeric. A field holding only spaces counts as having no text, so hasText ignores
 * whitespace.
 */
package com.ixtemex.android.app.utils

import android.widget.EditText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilityTest {

    @Test
    fun checksOfTheSignInForms() {
        assertTrue(Utility.isValidEmail("ann.smith@example.co.uk"))
        assertFalse(Utility.isValidEmail("ann@"))
        assertFalse(Utility.isValidEmail(""))

        assertTrue(Utility.isValidAlphaNumeric("Carol1"))
        assertFalse(Utility.isValidAlphaNumeric("carol_1"))
        assertFalse(Utility.isValidAlphaNumeric(""))

        val field = EditText(RuntimeEnvironment.getApplication())
        assertFalse(Utility.hasText(field))
        field.setText("   ")
        assertFalse(Utility.hasText(field))
        field.setText("a")
        assertTrue(Utility.hasText(field))
    }
}
