/*
 * Runs initBar(this) once the base class's onCreate has finished.
 */
package com.norsatra.flavor.activity

import android.os.Bundle

class OverrideActivity : com.norsatra.frontier.activity.OverrideActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initBar(this)
    }
}
