package com.qualenex.connect

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import app.ipc2.ServiceBinder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** SetupActivity as the launcher starts it, with the process's link to the main app made anew. */
fun launchController(): ActivityController<SetupActivity> {
    ReflectionHelpers.setStaticField(ServiceBinder::class.java, "instance", null)
    return Robolectric.buildActivity(SetupActivity::class.java).setup().also { idle() }
}

fun launch(): SetupActivity = launchController().get()

fun <T : View> Activity.view(id: Int): T = findViewById(id)

fun Activity.text(id: Int): String = view<TextView>(id).text.toString()

fun Activity.click(id: Int) {
    view<View>(id).performClick()
    idle()
}

/** The step on screen: 0 welcome, 1 permissions, 2 keep-alive, 3 disclosure, 4 accessibility, 5 done. */
fun SetupActivity.step(): Int = listOf(
    R.id.consent_container, R.id.permissions_battery_list, R.id.keepalive_list,
    R.id.checkbox_disclosure, R.id.gif_image, R.id.summary_card
).indexOfFirst { findViewById<View>(it) != null }

/** Next from the welcome step until [target], ticking what the welcome and disclosure steps ask. */
fun SetupActivity.advanceTo(target: Int): SetupActivity {
    while (step() < target) {
        when (step()) {
            0 -> listOf(R.id.checkbox_terms, R.id.checkbox_recording).forEach { view<CheckBox>(it).isChecked = true }
            3 -> view<CheckBox>(R.id.checkbox_disclosure).isChecked = true
        }
        click(R.id.btn_next)
    }
    return this
}
