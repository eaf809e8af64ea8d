/*
 * Wires the shared top bar and drop-down menu of an activity's layout: back, device name, a menu
 * toggle and five menu entries. No entry navigates by itself. Each one finishes the activity with
 * RESULT_OK and a MENU_KEY extra, leaving the caller to open the chosen screen. The layout must
 * contain every id looked up here, because the views are used without null checks.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import tw.rendalia.orbis.R

fun initBar(activity: Activity) {
    val root = activity.findViewById<View>(R.id.root)
    val back = activity.findViewById<View>(R.id.back_image_button)
    val name = activity.findViewById<TextView>(R.id.device_name_text_view)
    val menu = activity.findViewById<View>(R.id.menu)
    val menuLayout = activity.findViewById<View>(R.id.menu_block)
    // Listeners go on the parent of each image button, so a tap anywhere in the entry's container
    // triggers it.
    val proView = (activity.findViewById<View>(R.id.pro_view_image_button)).parent as View
    val hold = (activity.findViewById<View>(R.id.hold_image_button)).parent as View
    val vacation = (activity.findViewById<View>(R.id.vacation_image_button)).parent as View
    val setting = (activity.findViewById<View>(R.id.setting_image_button)).parent as View
    val help = (activity.findViewById<View>(R.id.help_image_button)).parent as View

    // Any tap on the root closes an open menu.
    root.setOnClickListener { menuLayout.visibility = View.GONE }

    back.setOnClickListener {
        activity.onBackPressed()
    }

    val intent = activity.intent
    // With no extra the label is set to null and shows empty.
    val deviceName = intent?.getStringExtra("deviceName")
    name.text = deviceName

    menu.setOnClickListener {
        if (menuLayout.visibility == View.VISIBLE) {
            menuLayout.visibility = View.GONE
        } else {
            menuLayout.visibility = View.VISIBLE
        }
    }

    // Unlike hold, setting and help, this entry has no same-screen check and always finishes the
    // activity.
    proView.setOnClickListener {
        val i = Intent()
        i.putExtra(MainActivity.MENU_KEY, MainActivity.MENU_PROGRAM)
        activity.setResult(Activity.RESULT_OK, i)
        activity.finish()
    }

    hold.setOnClickListener {
        // Tapping the entry for the screen already shown does nothing, rather than finishing it
        // and having it reopened.
        if (activity is HoldActivity) {
            return@setOnClickListener
        }
        val i = Intent()
        i.putExtra(MainActivity.MENU_KEY, MainActivity.MENU_HOLD)
        activity.setResult(Activity.RESULT_OK, i)
        activity.finish()

    }

    vacation.setOnClickListener {
        val i = Intent()
        i.putExtra(MainActivity.MENU_KEY, MainActivity.MENU_VACATION)
        activity.setResult(Activity.RESULT_OK, i)
        activity.finish()
    }

    setting.setOnClickListener {
        if (activity is SettingActivity) {
            return@setOnClickListener
        }
        val i = Intent()
        i.putExtra(MainActivity.MENU_KEY, MainActivity.MENU_SETTING)
        activity.setResult(Activity.RESULT_OK, i)
        activity.finish()
    }

    help.setOnClickListener {
        if (activity is HelpActivity) {
            return@setOnClickListener
        }
        val i = Intent()
        i.putExtra(MainActivity.MENU_KEY, MainActivity.MENU_HELP)
        activity.setResult(Activity.RESULT_OK, i)
        activity.finish()
    }

}
