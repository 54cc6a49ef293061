/*
 * Base screen that fixes the creation order for every subclass: pick an entry slide by class,
 * inflate the subclass layout, recolor the status bar, then call the subclass's initialize. Views
 * exist by the time initialize runs. Back navigation ends in finish(), and a helper starts other
 * screens with an optional task reset.
 */
package com.ixtemex.android.app.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ixtemex.android.app.R
import com.ixtemex.android.app.features.login.LoginActivity
import com.ixtemex.android.app.features.login.LoginRequiredActivity
import com.ixtemex.android.app.utils.Utility

abstract class AiBuilderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Matched by simple class name, so LoginRequiredActivity and LoginActivity get the
        // bottom-to-top helper and every other subclass gets the right-to-left one.
        if (this::class.simpleName != LoginRequiredActivity::class.simpleName &&
            this::class.simpleName != LoginActivity::class.simpleName
        ) {
            Utility.slideActivityRightToLeft(this)
        } else {
            Utility.slideActivityBottomToTop(this)
        }

        setContentView(setLayoutView())



        setStatusBarColor()

        initialize(savedInstanceState)
    }

    /**
     * With doFinish, NEW_TASK plus CLEAR_TASK removes every activity in the current task, so the
     * target becomes the root without this screen calling finish().
     */
    fun startActivity(clazz: Class<out Activity>, doFinish: Boolean) {
       val intent = Intent(this, clazz)

        if(doFinish) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        startActivity(intent)
    }

    protected abstract fun setLayoutView(): Int

    protected abstract fun initialize(savedInstanceState: Bundle?)

    override fun onBackPressed() {

        try {
            onBackPressedDispatcher.onBackPressed()

            if (this::class.simpleName != LoginRequiredActivity::class.simpleName &&
                this::class.simpleName != LoginActivity::class.simpleName
            ) {
                Utility.slideActivityLeftToRight(this)
            } else {
                Utility.slideActivityLeftToRight(this)
            }
        }catch (error: NullPointerException) {

        } finally {
            // Runs whether or not the dispatcher or the transition threw, so a back press always
            // closes this screen.
            finish()
        }
    }

    private fun setStatusBarColor() {
        val window: Window = this.window
        // The status bar color below is only drawn when the window is not translucent and draws
        // system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
    }
}
