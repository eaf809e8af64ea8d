/*
 * Shows a help screen whose call, mail and messaging buttons stay greyed out and blocked until the
 * user's consent to support is known to be granted. onCreate reads a per-user flag from
 * preferences. If that flag is not true, it asks AccountManager for the remote value, and on a
 * true answer it clears the grey filter and caches the value. A blocked click opens a consent
 * dialog instead, and accepting it reports consent through AccountManager and unlocks the buttons.
 * Child screens started for result can return a menu choice, which this activity relays to its own
 * caller.
 */
package com.norsatra.flavor.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.norsatra.frontier.Util
import com.norsatra.frontier.util.AccountManager
import tw.rendalia.orbis.R

class HelpActivity : Activity() {

    /**
     * Views are looked up lazily, so none of them may be touched before setContentView runs in
     * onCreate.
     */
    internal val callBtn: ImageView by lazy {
        findViewById<ImageView>(R.id.call)
    }

    private val instructionBtn: ImageView by lazy {
        findViewById<ImageView>(R.id.instruction)
    }

    internal val mailBtn: ImageView by lazy {
        findViewById<ImageView>(R.id.mail)
    }

    internal val wappBtn: ImageView by lazy {
        findViewById<ImageView>(R.id.wapp)
    }

    /**
     * This is the gate that the call, mail and messaging handlers read at click time. It starts
     * false and becomes true only from the stored flag, the remote lookup or the consent dialog.
     */
    var allowSupport: Boolean = false

    // Greyscale filter for the support buttons while support is not allowed
    private val grayColorFilter: ColorFilter by lazy {
        // Saturation 0 maps every colour to its luminance, so the icons render grey; setting
        // colorFilter back to null restores their colours.
        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        ColorMatrixColorFilter(matrix)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Util.restartAppIfPermissionIsRevoked(this)

        setContentView(R.layout.activity_help)
        initBar(this)

        // The flag lives in PermissionActivity's preferences file under a key suffixed with the
        // user id, so each account keeps its own answer; e.g. user 42 reads
        // "<allowSupportedKey>_42".
        val sp = getSharedPreferences(PermissionActivity.PERMISSION, Context.MODE_PRIVATE)
        val key = "${AccountManager.allowSupportedKey}_${AccountManager.instance.userId}"

        // Only a stored true skips the remote lookup below; a missing key or a stored false falls
        // through to it.
        if (sp.contains(key)) {
            allowSupport = sp.getBoolean(key, false)
        }
        if (!allowSupport) {
            callBtn.colorFilter=grayColorFilter
            mailBtn.colorFilter=grayColorFilter
            wappBtn.colorFilter=grayColorFilter
            // The callback acts only on a true result. False, null or an error leaves the buttons
            // grey, and only a true answer is written to preferences.
            AccountManager.instance.getAllowSupportMeta { supported, error ->
                if (supported == true) {
                    allowSupport = true
                    callBtn.colorFilter=null
                    mailBtn.colorFilter=null
                    wappBtn.colorFilter=null
                    sp.edit().putBoolean(key, supported).apply()
                }
            }
        }
        // Listeners are set without waiting for the async result, because each handler checks
        // allowSupport when clicked.
        setListeners()
    }

     private fun setListeners() {

        callBtn.setOnClickListener {

            if (!allowSupport) {
                requestSupportPermission()
                return@setOnClickListener
            }

            // The device name this activity received is forwarded so the next screen's bar can
            // show it; that screen's result comes back through onActivityResult.
            val i = Intent(this, PhoneActivity::class.java)
            i.putExtra("deviceName", intent.getStringExtra("deviceName"))
            startActivityForResult(i, MainActivity.REQ_CODE)
        }

        instructionBtn.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/Documenti/_MA/OB326xxx_NEXU_MA.pdf"))
            startActivity(i)
        }
        mailBtn.setOnClickListener {

            if (!allowSupport) {
                requestSupportPermission()
                return@setOnClickListener
            }
            // ACTION_SENDTO with a bare mailto: URI limits handling to email apps, and the support
            // address is prefilled as the recipient.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@vendor.example"))

            startActivity(emailIntent)
        }

        wappBtn.setOnClickListener {

            if (!allowSupport) {
                requestSupportPermission()
                return@setOnClickListener
            }
            val i = Intent(this, WappActivity::class.java)
            i.putExtra("deviceName", intent.getStringExtra("deviceName"))
            startActivityForResult(i, MainActivity.REQ_CODE)
        }
    }

    /**
     * Cancel only closes the dialog, so the buttons stay blocked until consent is accepted.
     */
    fun requestSupportPermission() {
        AlertDialog.Builder(this)
            .setMessage("PRESTO IL CONSENSO al trattamento dei miei dati da parte di Azienda Esempio per le finalita\u0300 di Assistenza tecnica, ivi inclusa la ricezione di immagini e foto da parte degli utenti attraverso il canale whatsapp e/o e-mail per l\u2019identificazione del modello di prodotto e/o del codice di errore o malfunzionamento; ivi incluso l\u2019invio da parte di Azienda Esempio di documentazione tecnica o di ricontatto telefonico per le finalita\u0300 legate all\u2019Assistenza tecnica.")
            .setPositiveButton(R.string.ok) { _, _ ->
                AccountManager.instance.setAllowSupportMeta(true) {
                    // This runs in setAllowSupportMeta's completion callback, so the buttons
                    // unlock only after the consent call has returned.
                    allowSupport = true
                    callBtn.colorFilter=null
                    mailBtn.colorFilter=null
                    wappBtn.colorFilter=null
                }
            }
            .setNegativeButton(R.string.dialog_cancel, null)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result carrying MENU_KEY, as produced by initBar's menu entries in a child
        // screen, is relayed. This screen then finishes with the same data, so the menu choice
        // reaches its own caller.
        if (resultCode == RESULT_OK) {
            if (data != null && data.hasExtra(MainActivity.MENU_KEY)) {

                setResult(resultCode, data)
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
