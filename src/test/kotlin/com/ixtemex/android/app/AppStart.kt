package com.ixtemex.android.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.authapi.AuthApiServer
import kotlin.system.exitProcess

/**
 * The start (`mvn -B -q test-compile exec:exec@start`): starts the auth API stand-in and points the
 * app at it, opens the app as a phone does, from the manifest's launcher intent, with Robolectric
 * as the phone, and prints the texts that its first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val activity = launch()
        println("${activity.javaClass.simpleName} shows:")
        visibleTexts(activity.window.decorView).forEach { println("  $it") }
    }

    companion object {
        /** Starts the manifest's launcher activity and lets its first frame and fragments run. */
        fun launch(): Activity {
            val context = RuntimeEnvironment.getApplication()
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(launcher, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }

        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val authApi = AuthApiServer()
            System.setProperty("auth.api.url", authApi.url)
            println("Auth API stand-in: ${authApi.url}")
            val result = JUnitCore.runClasses(AppStart::class.java)
            authApi.stop()
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
