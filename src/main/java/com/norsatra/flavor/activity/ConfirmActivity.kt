/*
 * Hosts ConfirmFragment in the container of the portrait confirm layout.
 */
package com.norsatra.flavor.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import tw.rendalia.orbis.R

class ConfirmActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_portrait_confirm)

        // This check prevents adding a second fragment when a recreated activity already has one
        // restored into the container.
        if (supportFragmentManager?.findFragmentById(R.id.container) == null) {
            val fragment = ConfirmFragment()
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
        }
    }
}
