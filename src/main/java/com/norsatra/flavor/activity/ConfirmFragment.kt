/*
 * Shows the agreement form: two links that open the terms and privacy documents, four checkboxes,
 * and confirm and cancel buttons. Each checkbox change recomputes whether confirm is enabled.
 * Pressing confirm returns RESULT_OK to the host activity, with the fourth box's state as the
 * allow-supported extra, and then finishes the activity.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import com.norsatra.frontier.util.AccountManager
import tw.rendalia.orbis.R

class ConfirmFragment : Fragment(), CompoundButton.OnCheckedChangeListener {
    /**
     * These views are assigned in onViewCreated, so they stay null before then, and the safe calls
     * on them do nothing.
     */
    private var confirmBtn: View? = null
    private var checkBox1: CheckBox? = null
    private var checkBox2: CheckBox? = null
    private var checkBox3: CheckBox? = null
    private var checkBox4: CheckBox? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_agreement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<View>(R.id.btn_cancel).setOnClickListener({
            activity?.onBackPressed()
        })

        view.findViewById<View>(R.id.text1).setOnClickListener({
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/Documenti/Contratti/TerminiECondizioni.pdf"));
            startActivity(intent)
        })
        view.findViewById<View>(R.id.text3).setOnClickListener({
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/Documenti/Contratti/InfoPrivacy.pdf"));
            startActivity(intent)
        })
        confirmBtn = view.findViewById(R.id.btn_confirm)

        // Confirm starts disabled because no box is checked yet; onCheckedChanged enables it.
        confirmBtn?.isEnabled = false
        confirmBtn?.setOnClickListener {
            val intent = Intent()
            // The fourth box is optional and only sets this flag: true when it is checked, false
            // otherwise.
            intent.putExtra(AccountManager.allowSupportedKey, checkBox4?.isChecked == true)
            activity?.setResult(Activity.RESULT_OK, intent)

            activity?.finish()
        }

        checkBox1 = view.findViewById(R.id.checkbox1)
        checkBox1?.setOnCheckedChangeListener(this)

        checkBox2 = view.findViewById(R.id.checkbox2)
        checkBox2?.setOnCheckedChangeListener(this)

        checkBox3 = view.findViewById(R.id.checkbox3)
        checkBox3?.setOnCheckedChangeListener(this)

        checkBox4 = view.findViewById(R.id.checkbox4)
        checkBox4?.setOnCheckedChangeListener(this)

        // Tapping a row's group view clicks its checkbox, which toggles the box and fires
        // onCheckedChanged as if the box itself were tapped.
        view.findViewById<View>(R.id.checkboxGroup1).setOnClickListener({ checkBox1?.performClick() })
        view.findViewById<View>(R.id.checkboxGroup2).setOnClickListener({ checkBox2?.performClick() })
        view.findViewById<View>(R.id.checkboxGroup3).setOnClickListener({ checkBox3?.performClick() })
        view.findViewById<View>(R.id.checkboxGroup4).setOnClickListener({ checkBox4?.performClick() })

    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only the first three boxes are required. For example, with boxes 1 and 3 checked,
        // confirm stays disabled whatever the state of box 4.
        confirmBtn?.isEnabled = checkBox1?.isChecked == true
                && checkBox2?.isChecked == true
                && checkBox3?.isChecked == true
    }
}
