/*
 * Wraps the platform Dialog with a caller-chosen theme resource and adds no behavior of its own.
 */
package com.ixtemex.android.app.core.view

import android.app.Dialog
import android.content.Context

class CustomAlertDialog(context: Context, theme: Int) : Dialog(context, theme) {
}
