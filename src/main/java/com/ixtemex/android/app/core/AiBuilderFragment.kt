/*
 * Base fragment that inflates the subclass layout without attaching it. Once the host activity
 * exists, it records that host and calls the subclass's initialize. The startActivity overloads
 * build explicit intents, optionally packing a Bundle under the key "bundle" and adding task
 * flags.
 */
package com.ixtemex.android.app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class AiBuilderFragment : Fragment() {

    /**
     * Stays null when the host is not an AiBuilderActivity.
     */
    var mActivity: AiBuilderActivity? = null
    var mContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(setLayoutView(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mContext = activity

        val currentActivity = activity
        if (currentActivity is AiBuilderActivity) {
            mActivity = currentActivity
        }

        initialize(savedInstanceState)
    }

    fun startActivity(clazz: Class<out Activity>, isNewTask: Boolean) {
        val intent = Intent(context, clazz)

        if (isNewTask) {
            // With CLEAR_TOP plus NEW_TASK, an existing instance of the target in the task is
            // brought forward and the activities above it are removed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        startActivity(intent)
    }

    fun startActivity(clazz: Class<out Activity>, extra: Bundle) {
        val intent = Intent(context, clazz)
        // Receivers must read the Bundle from the "bundle" extra, not from the top-level extras.
        intent.putExtra("bundle", extra)

        startActivity(intent)
    }

    fun startActivity(clazz: Class<out Activity>, isNewTask: Boolean, bundle: Bundle) {
        val intent = Intent(context, clazz)
        intent.putExtra("bundle", bundle)

        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        startActivity(intent)
    }

    protected abstract fun setLayoutView(): Int

    protected abstract fun initialize(savedInstanceState: Bundle?)

}
