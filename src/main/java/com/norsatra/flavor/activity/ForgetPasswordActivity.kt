/*
 * Customises the frontier forgot-password screen: it hides the subtitle for a logged-in user,
 * makes cancel act like back, and redirects the reset-with-code step to the flavor class. That
 * step opens for a result, and a RESULT_OK reply also closes this screen.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.norsatra.frontier.R
import com.norsatra.frontier.util.AccountManager
import com.norsatra.frontier.view.CustomTextView

class ForgetPasswordActivity : com.norsatra.frontier.activity.ForgetPasswordActivity() {


    companion object {
        /**
         * Links the reset-with-code launch to its result.
         */
        private var REQ_CODE = 101
    }
    override fun initView() {
        super.initView()

        if (AccountManager.instance.isLogin){
            findViewById<CustomTextView>(R.id.subtitle).visibility = View.INVISIBLE
        }
        //cancel button
        findViewById<View>(tw.rendalia.orbis.R.id.btn_cancel).setOnClickListener {
            onBackPressed()
        }
    }


    override fun startActivity(intent: Intent?, options: Bundle?) {
        changeTargetActivity(intent)
        // Read after changeTargetActivity, so a frontier target already carries the flavor name
        // and takes the result path; options are not passed on that path.
        val targetActivity = intent?.component?.className
        if (targetActivity == ResetPasswordWithCodeActivity::class.java.name){
            super.startActivityForResult(intent, REQ_CODE)
        }else{
            super.startActivity(intent, options)
        }
    }

    private fun changeTargetActivity(intent: Intent?) {
        val targetClassName = intent?.component?.className
        if (targetClassName == com.norsatra.frontier.activity.ResetPasswordWithCodeActivity::class.java.name){
            intent?.setClass(this, ResetPasswordWithCodeActivity::class.java)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_CODE && resultCode == Activity.RESULT_OK){
            finish()
        }
    }

}
