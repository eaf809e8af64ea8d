/*
 * Adds a cancel button to the inherited resend-email screen, and tapping it acts the same as the
 * system back press.
 */
package com.norsatra.flavor.activity

import android.view.View
import tw.rendalia.orbis.R

class ResendEmailActivity : com.norsatra.frontier.activity.ResendEmailActivity() {
    override fun initView() {
        super.initView()

        val cancelButton = findViewById<View>(R.id.btn_cancel);
        cancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                this@ResendEmailActivity.onBackPressed();
            }
        })
    }
}
