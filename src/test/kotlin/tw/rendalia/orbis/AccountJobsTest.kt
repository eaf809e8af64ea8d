/*
 * Each test seeds account state through AylaCloud or AccountManager, drives a flavor screen by
 * typing into fields and clicking, then checks the resulting alert, toast, started intent or
 * shared preferences. Messages the app writes itself are compared with string resources, while the
 * cloud's replies are compared word for word, some of them in Italian. Screens do not hand results
 * back to each other here, so tests pass them by hand with receiveResult.
 */
package tw.rendalia.orbis

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import com.aylanetworks.aylasdk.AylaCloud
import com.norsatra.flavor.activity.AccountOperationActivity
import com.norsatra.flavor.activity.ConfirmActivity
import com.norsatra.flavor.activity.ConfirmationCodeActivity
import com.norsatra.flavor.activity.DeleteAccountActivity
import com.norsatra.flavor.activity.DeviceActivity
import com.norsatra.flavor.activity.ForgetPasswordActivity
import com.norsatra.flavor.activity.LoginActivity
import com.norsatra.flavor.activity.LogoActivity
import com.norsatra.flavor.activity.PermissionActivity
import com.norsatra.flavor.activity.RegistrationInstructionsActivity
import com.norsatra.flavor.activity.ResendEmailActivity
import com.norsatra.flavor.activity.ResetPasswordWithCodeActivity
import com.norsatra.flavor.activity.SignUpActivity
import com.norsatra.frontier.geofence.LocationScannerService
import com.norsatra.frontier.util.AccountManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The account jobs, run through the flavor screens as a user runs them. */
class AccountJobsTest : AppTest() {
    private val email = "ann@example.com"
    private val pw = "Secret123"

    private fun str(id: Int) = app.getString(id)
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    /**
     * A null intent, or one without a component, is never for any class, so assertTrue fails
     * cleanly instead of throwing.
     */
    private fun Intent?.isFor(cls: Class<*>) = this?.component?.className == cls.name

    /**
     * Presses OK on the newest dialog, then idles so the screen change that OK triggers has run
     * before the next check.
     */
    private fun okAlert() {
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    /** Signs in on the login screen; returns the screen it opened (null: none). */
    private fun loginWith(login: Activity, email: String, password: String): Intent? {
        type(login, R.id.edittext_login_account, email); type(login, R.id.edittext_login_password, password)
        click(login, R.id.button_login)
        return started(login)
    }

    /**
     * By default the confirmation repeats the password and the country is filled, so each test
     * changes just the input it is checking.
     */
    private fun signUpWith(a: Activity, email: String, password: String, confirmPassword: String = password, country: String = "IT") {
        type(a, R.id.edittext_signup_account_input, email); type(a, R.id.edittext_signup_password_input, password)
        type(a, R.id.edittext_signup_confirm_password_input, confirmPassword); type(a, R.id.edittext_signup_first_name_input, "Ann")
        type(a, R.id.edittext_signup_last_name_input, "Rossi"); type(a, R.id.edittext_signup_country_input, country)
        click(a, R.id.button_signup)
    }

    /** An account signed up (mail sent) but not yet confirmed. */
    private fun pendingAccount() {
        // Signs up through AccountManager without a screen; AylaCloud.lastToken then returns the
        // confirmation code.
        AccountManager.instance.signUp(app, email, pw, "Ann", "Rossi", "IT", null, null); idle()
    }

    private fun resetWith(a: Activity, code: String, password: String, confirmPassword: String) {
        type(a, R.id.edittext_reset_code_input, code); type(a, R.id.edittext_reset_password_input, password)
        type(a, R.id.edittext_reset_confirm_password_input, confirmPassword); click(a, R.id.button_reset_password)
    }

    /**
     * A successful sign-in from the splash path saves email and password in use_info under "user"
     * and "pps", and starts LocationScannerService as well as the device list.
     */
    @Test
    fun splashThenSignInOpensDeviceList() {
        AylaCloud.createAccount(email, pw)
        val login = open(launch(LogoActivity::class.java))
        assertTrue(login is LoginActivity)
        assertTrue(loginWith(login, email, pw).isFor(DeviceActivity::class.java))
        assertEquals(email, prefs("use_info").getString("user", null))
        assertEquals(pw, prefs("use_info").getString("pps", null))
        assertTrue(shadowOf(app).nextStartedService.isFor(LocationScannerService::class.java))
    }

    /**
     * Each refusal returns no started screen, so the login screen stays. The checks go from bad
     * email to empty password to wrong password, and the last shows the cloud's own text.
     */
    @Test
    fun signInRefusesBadInputAndShowsWrongPassword() {
        AylaCloud.createAccount(email, pw)
        val login = launch(LoginActivity::class.java)
        assertNull(loginWith(login, "ann@example", pw))
        assertEquals(str(R.string.login_account_must_be_valid_email), alertMessage())
        assertNull(loginWith(login, email, ""))
        assertEquals(str(R.string.sign_column_is_empty), alertMessage())
        assertNull(loginWith(login, email, "Wrong1234"))
        assertEquals("Your email or password is incorrect.", alertMessage())
    }

    /**
     * Without a cached authorization the login screen stays open; once signIn has run, a fresh
     * login screen forwards straight to the device list and finishes itself.
     */
    @Test
    fun loginFromCachedAuthorization() {
        val none = launch(LoginActivity::class.java)
        assertNull(started(none)); assertFalse(none.isFinishing)
        signIn(email, pw)
        val cached = launch(LoginActivity::class.java)
        assertTrue(started(cached).isFor(DeviceActivity::class.java)); assertTrue(cached.isFinishing)
    }

    /**
     * Groups 1, 2 and 4 leave the confirm button disabled, and it enables once group 3 is also
     * clicked. The agreement's result, handed back by hand, makes the menu open sign-up with
     * allowSupportedKey true.
     */
    @Test
    fun accountMenuAndAgreementLeadToSignUp() {
        val login = launch(LoginActivity::class.java)
        click(login, R.id.button_login_account)
        val menu = open(login)
        assertTrue(menu is AccountOperationActivity)
        click(menu, R.id.button_account_enter_code)
        assertTrue(started(menu).isFor(ConfirmationCodeActivity::class.java))
        click(menu, R.id.button_account_resend_email)
        assertTrue(started(menu).isFor(ResendEmailActivity::class.java))
        click(menu, R.id.button_account_sign_up)
        val confirm = open(menu)
        assertTrue(confirm is ConfirmActivity)
        val ok = confirm.findViewById<View>(R.id.btn_confirm)
        for (row in listOf(R.id.checkboxGroup1, R.id.checkboxGroup2, R.id.checkboxGroup4)) click(confirm, row)
        assertFalse(ok.isEnabled)
        click(confirm, R.id.checkboxGroup3)
        assertTrue(ok.isEnabled)
        click(confirm, R.id.btn_confirm)
        shadowOf(menu).receiveResult(confirm.intent, shadowOf(confirm).resultCode, shadowOf(confirm).resultIntent)
        val signUp = started(menu)
        assertTrue(signUp.isFor(SignUpActivity::class.java))
        assertTrue(signUp!!.getBooleanExtra(AccountManager.allowSupportedKey, false))
    }

    /**
     * A sign-up with support allowed issues a confirmation token and stores allow_support_<email>
     * as true in PERMISSION. OK on the success alert opens the instructions, whose exit leads to
     * login.
     */
    @Test
    fun signUpMailsCodeAndShowsInstructions() {
        val intent = Intent(app, SignUpActivity::class.java).putExtra(AccountManager.allowSupportedKey, true)
        val signUp = launch(SignUpActivity::class.java, intent)
        signUpWith(signUp, email, pw)
        assertEquals(str(R.string.sign_success), alertMessage())
        assertTrue(AylaCloud.lastToken(email) != null)
        assertTrue(prefs("PERMISSION").getBoolean("allow_support_$email", false))
        okAlert()
        val help = open(signUp)
        assertTrue(help is RegistrationInstructionsActivity)
        assertTrue(str(R.string.account_registration_instructions).contains("Open \"Enter the confirmation code\" from"))
        click(help, R.id.btn_exit)
        assertTrue(started(help).isFor(LoginActivity::class.java))
    }

    /**
     * Empty country, an email without '@' and a mismatched confirmation are refused with no token
     * issued. Only the taken-email case reaches the cloud and shows its reply verbatim.
     */
    @Test
    fun signUpRefusesBadInputAndShowsTakenEmail() {
        val signUp = launch(SignUpActivity::class.java)
        signUpWith(signUp, email, pw, country = "")
        assertEquals(str(R.string.sign_column_is_empty), alertMessage())
        signUpWith(signUp, "ann.example.com", pw)
        assertEquals(str(R.string.sign_account_ver_is_not_email), alertMessage())
        signUpWith(signUp, email, pw, "Secret124")
        assertEquals(str(R.string.sign_password_confirm_ver_is_error), alertMessage())
        assertNull(AylaCloud.lastToken(email))
        AylaCloud.createAccount(email, pw)
        signUpWith(signUp, email, pw)
        assertEquals("email e\u0300 gia\u0300 stato preso", alertMessage())
        assertNull(started(signUp))
    }

    /**
     * The mailed code confirms the account; OK on the success alert opens the login screen, where
     * the same credentials now reach the device list.
     */
    @Test
    fun confirmSignUpCodeThenSignIn() {
        pendingAccount()
        val code = launch(ConfirmationCodeActivity::class.java)
        type(code, R.id.edittext_confirmation_input_code, AylaCloud.lastToken(email)!!)
        click(code, R.id.button_confirmation_send)
        assertEquals(str(R.string.sign_confirm_success), alertMessage())
        okAlert()
        val login = open(code)
        assertTrue(login is LoginActivity)
        assertTrue(loginWith(login, email, pw).isFor(DeviceActivity::class.java))
    }

    /**
     * An unconfirmed account is refused at sign-in with the cloud's message. An empty code is
     * caught by the screen and a wrong one by the cloud, and neither moves on.
     */
    @Test
    fun confirmSignUpCodeRefusesEmptyAndWrongCode() {
        pendingAccount()
        assertNull(loginWith(launch(LoginActivity::class.java), email, pw))
        assertEquals("Confermare il proprio Account prima di proseguire", alertMessage())
        val code = launch(ConfirmationCodeActivity::class.java)
        click(code, R.id.button_confirmation_send)
        assertEquals(str(R.string.please_enter_confirmation_code), alertMessage())
        type(code, R.id.edittext_confirmation_input_code, "WRONG123")
        click(code, R.id.button_confirmation_send)
        assertEquals("Codice di conferma non valido", alertMessage())
        assertNull(started(code))
    }

    /**
     * Counts "mail to <email>" lines under the AylaCloud log tag, since sign-up has already sent
     * one; a resend must add exactly one more.
     */
    @Test
    fun resendConfirmationMail() {
        pendingAccount()
        fun mails() = ShadowLog.getLogsForTag("AylaCloud").count { it.msg.startsWith("mail to $email") }
        val before = mails()
        val resend = launch(ResendEmailActivity::class.java)
        type(resend, R.id.edittext_resend_email_input, email)
        click(resend, R.id.button_resend_email_send)
        assertEquals(str(R.string.account_resend_email_success), alertMessage())
        assertEquals(before + 1, mails())
    }

    /**
     * Walks the whole reset: the mailed code sets a new password and shows a toast, and the reset
     * result handed back finishes the forgot screen. Afterwards the old password fails while the
     * new one works.
     */
    @Test
    fun forgottenPasswordResetWithMailedCode() {
        AylaCloud.createAccount(email, pw)
        val forget = launch(ForgetPasswordActivity::class.java)
        type(forget, R.id.edittext_forget_email_input, email)
        click(forget, R.id.button_forget_send)
        val reset = open(forget)
        assertTrue(reset is ResetPasswordWithCodeActivity)
        resetWith(reset, AylaCloud.lastToken(email)!!, "NewSecret1", "NewSecret1")
        assertEquals(str(R.string.forgot_confirm_success), toast())
        shadowOf(forget).receiveResult(reset.intent, shadowOf(reset).resultCode, null)
        assertTrue(forget.isFinishing)
        val login = open(reset)
        assertTrue(login is LoginActivity)
        assertNull(loginWith(login, email, pw))
        assertEquals("Your email or password is incorrect.", alertMessage())
        assertTrue(loginWith(login, email, "NewSecret1").isFor(DeviceActivity::class.java))
    }

    /**
     * The forgot screen checks the email format first. The reset screen then refuses empty fields,
     * mismatched passwords, and a wrong code with the cloud's text, and never opens another
     * screen.
     */
    @Test
    fun passwordResetRefusesBadInput() {
        AylaCloud.createAccount(email, pw)
        val forget = launch(ForgetPasswordActivity::class.java)
        type(forget, R.id.edittext_forget_email_input, "ann")
        click(forget, R.id.button_forget_send)
        assertEquals(str(R.string.login_account_must_be_valid_email), alertMessage())
        type(forget, R.id.edittext_forget_email_input, email)
        click(forget, R.id.button_forget_send)
        val reset = open(forget)
        val token = AylaCloud.lastToken(email)!!
        resetWith(reset, token, "", "")
        assertEquals(str(R.string.sign_column_is_empty), alertMessage())
        resetWith(reset, token, "NewSecret1", "NewSecret2")
        assertEquals(str(R.string.sign_password_confirm_ver_is_error), alertMessage())
        resetWith(reset, "WRONG123", "NewSecret1", "NewSecret1")
        assertEquals("II codice di conferma è errato, controllare e riprovare", alertMessage())
        assertNull(started(reset))
    }

    /**
     * After deletion and OK the screen finishes, and the cloud no longer knows the email at
     * sign-in.
     */
    @Test
    fun deleteAccount() {
        AylaCloud.createAccount(email, pw)
        val delete = launch(DeleteAccountActivity::class.java)
        type(delete, R.id.edittext_login_account, email); type(delete, R.id.edittext_login_password, pw)
        click(delete, R.id.btn_confirm)
        assertEquals(str(R.string.you_have_delete_your_account), alertMessage())
        okAlert()
        assertTrue(delete.isFinishing)
        assertNull(loginWith(launch(LoginActivity::class.java), email, pw))
        assertEquals("Unknown user.", alertMessage())
    }

    /**
     * A bad email and a wrong password get the app's own messages, not the cloud's text; the first
     * account still signs in at the end, so no refused attempt deleted it.
     */
    @Test
    fun deleteAccountRefusesWrongCredentials() {
        AylaCloud.createAccount(email, pw)
        val delete = launch(DeleteAccountActivity::class.java)
        type(delete, R.id.edittext_login_account, "ann"); click(delete, R.id.btn_confirm)
        assertEquals(str(R.string.login_account_must_be_valid_email), alertMessage())
        type(delete, R.id.edittext_login_account, email); type(delete, R.id.edittext_login_password, "Wrong1234")
        click(delete, R.id.btn_confirm)
        assertEquals(str(R.string.login_input_error), alertMessage())
        // A second, unconfirmed account exists only to provoke a cloud error during deletion.
        AccountManager.instance.signUp(app, "bob@example.com", pw, "Bob", "Rossi", "IT", null, null); idle()
        type(delete, R.id.edittext_login_account, "bob@example.com"); type(delete, R.id.edittext_login_password, pw)
        click(delete, R.id.btn_confirm) // any other error shows its own message
        assertEquals("Confermare il proprio Account prima di proseguire", alertMessage())
        assertTrue(loginWith(launch(LoginActivity::class.java), email, pw).isFor(DeviceActivity::class.java))
    }

    /**
     * Clicking a checkbox's parent row, as a user taps the row, stores the notification choice;
     * with location not yet granted, box 4 is checked. After the grant a fresh screen shows boxes
     * 1 and 3 only, and the two links open the forgot and delete screens.
     */
    @Test
    fun permissionScreenStoresChoicesAndLinks() {
        val screen = launch(PermissionActivity::class.java)
        fun box(a: Activity, id: Int) = a.findViewById<CheckBox>(id)
        (box(screen, R.id.checkbox1).parent as View).performClick()
        // Default false, so the assertion passes only if true was actually written.
        assertTrue(prefs("PERMISSION").getBoolean("PERMISSION_NOTIFICATION", false))
        assertTrue(box(screen, R.id.checkbox4).isChecked)
        (box(screen, R.id.checkbox3).parent as View).performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val again = launch(PermissionActivity::class.java)
        assertTrue(box(again, R.id.checkbox1).isChecked && box(again, R.id.checkbox3).isChecked)
        assertFalse(box(again, R.id.checkbox2).isChecked || box(again, R.id.checkbox4).isChecked)
        click(again, R.id.forgot_password)
        assertTrue(started(again).isFor(ForgetPasswordActivity::class.java))
        click(again, R.id.delete_account)
        assertTrue(started(again).isFor(DeleteAccountActivity::class.java))
    }

    /**
     * With location already granted, refusing notifications writes false, which the default of
     * true in the check proves, and refusing location opens the app's details settings. Box 3
     * follows the permission, still granted after pause and resume.
     */
    @Test
    fun permissionScreenRefusalsFollowTheRealPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Built through a controller, not launch, so the test can pause and resume the same
        // screen.
        val controller = org.robolectric.Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val screen = controller.get()
        (screen.findViewById<View>(R.id.checkbox2).parent as View).performClick()
        assertFalse(prefs("PERMISSION").getBoolean("PERMISSION_NOTIFICATION", true))
        (screen.findViewById<View>(R.id.checkbox4).parent as View).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(screen)?.action)
        controller.pause().resume()
        assertTrue(screen.findViewById<CheckBox>(R.id.checkbox3).isChecked)
    }
}
