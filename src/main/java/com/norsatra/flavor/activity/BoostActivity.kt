/*
 * Runs the shared boost screen's creation, then calls initBar with this activity.
 */
package com.norsatra.flavor.activity

import android.os.Bundle

class BoostActivity : com.norsatra.frontier.activity.BoostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initBar(this)
    }
}
