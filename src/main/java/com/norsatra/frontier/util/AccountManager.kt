package com.norsatra.frontier.util

import android.content.Context
import android.webkit.WebView

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaDatum
import com.aylanetworks.aylasdk.AylaEmailTemplate
import com.aylanetworks.aylasdk.AylaLoginManager
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.AylaUser
import com.aylanetworks.aylasdk.auth.AylaAuthProvider
import com.aylanetworks.aylasdk.auth.AylaAuthorization
import com.aylanetworks.aylasdk.auth.CachedAuthProvider
import com.aylanetworks.aylasdk.auth.FaceBookOAuthProvider
import com.aylanetworks.aylasdk.auth.GoogleOAuthProvider
import com.aylanetworks.aylasdk.auth.UsernameAuthProvider
import com.aylanetworks.aylasdk.error.AylaError
import com.norsatra.frontier.BuildConfig
import com.norsatra.frontier.R

/**
 * Singleton: the constructor is private and every caller shares the one instance, so userId and
 * metaCache are shared app-wide.
 */
class AccountManager private constructor() {
    companion object{
        /**
         * Every sign-in uses this one session name. isLogin, logout, deleteAccount, getMeta and
         * setMeta look the session up by it, so all of them act on whichever sign-in happened
         * last.
         */
        internal val sessionName = BuildConfig.SESSION_NAME

        @JvmStatic
        val instance: AccountManager by lazy { AccountManager() }

        private const val TAG = "AccountManager"

        val allowSupportedKey= "allow_support"
    }
    /**
     * The ID of the logged-in user
     */

    var userId : String? = null
        /**
         * Holds the e-mail for password login, or the marker "oAuthFacebook" or "oAuthGoogle" for
         * OAuth. loginByCache leaves it unchanged.
         */
        private set

    /**
     * Resolved on first use, so the Ayla SDK shared instance must be set up before any login or
     * sign-up call.
     */
    private val loginManager : AylaLoginManager by lazy { AylaNetworks.sharedInstance().loginManager }
    /**
     * Filled only by a successful getMeta. setMeta does not write here, so a read after setMeta
     * returns the value from the last getMeta until it runs again.
     */
    private val metaCache = mutableMapOf<String, String>()

    /**
     * Log-in the user associated to this application. This allows the app to fetch the user's
     * devices and manage them. The User ID is accessible via the get method.
     *
     * @param context         The hosting [android.content.Context]
     * @param email           The user e-mail
     * @param password        The user password
     * @param successListener Listener to receive a notification when login succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun login(context: Context, email: String, password: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val authProvider: AylaAuthProvider = UsernameAuthProvider(email, password)
        loginManager.signIn(authProvider, sessionName, Response.Listener<AylaAuthorization> { authorization ->
            userId = email
            // Stored before the success callback runs, so a later loginByCache can find this
            // authorization.
            saveAuthorization(context, authorization)
            successListener?.onSuccess()
        }, com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Log-in the user via Facebook
     *
     * @param webView         The WebView component containing the login page
     * @param successListener Listener to receive a notification when login succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun loginByFacebook(webView: WebView, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val provider: AylaAuthProvider = FaceBookOAuthProvider(webView)
        loginManager.signIn(provider, sessionName, Response.Listener<AylaAuthorization> { authorization ->
            userId = "oAuthFacebook"
            saveAuthorization(webView.context, authorization)
            successListener?.onSuccess()
        }, com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Log-in the user via Google
     *
     * @param context         The hosting [android.content.Context]
     * @param googleAuthCode  Google auth code
     * @param successListener Listener to receive a notification when login succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun loginByGoogle(context: Context, googleAuthCode: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val google: AylaAuthProvider = GoogleOAuthProvider(googleAuthCode, null)
        loginManager.signIn(google, sessionName, Response.Listener<AylaAuthorization> { authorization ->
            userId = "oAuthGoogle"
            saveAuthorization(context, authorization)
            successListener?.onSuccess()
        }, com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Log-in with the cached authorization
     *
     * @param context         The hosting [android.content.Context]
     * @param successListener Listener to receive a notification when login succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun loginByCache(context: Context, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val cachedProvider = getCachedProvider(context)
        if (cachedProvider == null) {
            // With nothing cached, no sign-in is attempted and the caller gets this plain
            // Exception.
            errorListener?.onError(Exception("No cache"))
            return
        }
        loginManager.signIn(cachedProvider, sessionName, Response.Listener<AylaAuthorization> { authorization ->
            saveAuthorization(context, authorization)
            successListener?.onSuccess()
        }, com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Shared by signUp and resendConfirmationEmail, so both send the same template and subject.
     */
    private fun getConfirmationEmailTemplate(context: Context): AylaEmailTemplate {
        val template = AylaEmailTemplate()
        val emailTemplateId: String? = context.getString(R.string.mail_template_sign_up)
        val subject = context.getString(R.string.mail_subject_sign_up)
        val bodyHtml = if (emailTemplateId == null) "<tr><td style=\"color: #153643; font-family: Arial, sans-serif; font-size: 24px;\"><h2>Hello [[user_name]]!</h2></td></tr>" +
                "<tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">" +
                "<b>[[property_name]]</b> is now <b>[[property_value]]</b> on your device <b>[[device_product_name]]</b></td>" +
                "</tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">" +
                "[[user_message]]</td></tr>" +
                "<tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">" +
                "<a href=\"http://www.aylanetworks.com/\">Ayla Networks</a></td></tr>" else null
        template.emailTemplateId = emailTemplateId
        template.emailSubject = subject
        template.emailBodyHtml = bodyHtml
        return template
    }

    /**
     * Used only by forgotPassword.
     */
    private fun getPasswordResetEmailTemplate(context: Context): AylaEmailTemplate {
        val template = AylaEmailTemplate()
        var emailTemplateId: String? = context.getString(R.string.mail_template_reset_password)
        val subject = context.getString(R.string.mail_subject_reset_password)
        var bodyHtml: String? = null
        if (emailTemplateId == null) {
            emailTemplateId = "my_password_reset_template"
            bodyHtml = "<tr><td style=\"color: #153643; font-family: Arial, sans-serif; font-size: 24px;\"><h2>Hello [[user_name]]!</h2></td></tr>" +
                    "<tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">" +
                    "<b>[[property_name]]</b> is now <b>[[property_value]]</b> on your device <b>[[device_product_name]]</b></td>" +
                    "</tr><tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">" +
                    "[[user_message]]</td></tr>" +
                    "<tr><td style=\"padding: 20px 0 30px 0; color: #153643; font-family: Arial, sans-serif; font-size: 16px; line-height: 20px;\">" +
                    "<a href=\"http://www.aylanetworks.com/\">Ayla Networks</a></td></tr>"
        }
        template.emailTemplateId = emailTemplateId
        template.emailSubject = subject
        template.emailBodyHtml = bodyHtml
        return template
    }


    /**
     * Signs up a new account, sends confirmation email
     *
     * @param context         The hosting [android.content.Context]
     * @param email           The new user e-mail
     * @param password        The new user password
     * @param firstName       The first name
     * @param lastName        The last name
     * @param country         The country
     * @param successListener Listener to receive a notification when signup succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun signUp(context: Context, email: String, password: String,
               firstName: String, lastName: String, country: String,
               successListener: SuccessListener<AylaUser>?, errorListener: ErrorListener?) {
        val confirmationEmailTemplate = getConfirmationEmailTemplate(context)

        val user: AylaUser = AylaUser().apply {
            setEmail(email)
            setPassword(password)
            setFirstname(firstName)
            setLastname(lastName)
            setCountry(country)
        }
        // Creates the account only; this does not sign in, and userId and the session stay as they
        // were.
        loginManager.signUp(user, confirmationEmailTemplate,
                Response.Listener<AylaUser> { successListener?.onSuccess(it) },
                com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * User will receive confirmation code from email.
     * Send back the confirmation code to activate the account
     *
     * @param code            The confirmation code
     * @param successListener Listener to receive a notification when confirmation succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun confirmCode(code: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // Activates the account but does not sign in; call login afterwards to get a session.
        loginManager.confirmSignUp(code,
                Response.Listener { successListener?.onSuccess() },
                com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Resend confirmation email
     *
     * @param context         The hosting [android.content.Context]
     * @param email           The user e-mail
     * @param successListener Listener to receive a notification when the send succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun resendConfirmationEmail(context: Context, email: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val confirmationEmailTemplate = getConfirmationEmailTemplate(context)
        loginManager.resendConfirmationEmail(email, confirmationEmailTemplate,
                Response.Listener { successListener?.onSuccess() },
                com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Request to reset the password.  Ayla Cloud Service will send user email with reset password link.
     *
     * @param context         The hosting [android.content.Context]
     * @param email           The user e-mail
     * @param successListener Listener to receive a notification when the send succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun forgotPassword(context: Context, email: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val passwordResetEmailTemplate = getPasswordResetEmailTemplate(context)
        loginManager.requestPasswordReset(email, passwordResetEmailTemplate,
                Response.Listener { successListener?.onSuccess() },
                com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Check if user is logged in
     *
     * @return boolean local session for current user is logged in
     */
    val isLogin: Boolean
        get() = AylaNetworks.sharedInstance().getSessionManager(sessionName) != null

    /**
     * Log out current user
     *
     * @param context         The hosting [android.content.Context]
     * @param successListener Listener to receive a notification when logout succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun logout(context: Context, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // Precondition: isLogin is true. With no session the lookup yields null, and the call
        // throws before either listener runs. A sign-out forgets the cached authorization, the
        // user and the meta cache, so no later start signs the old user back in.
        AylaNetworks.sharedInstance().getSessionManager(sessionName).shutDown(
                Response.Listener {
                    CachedAuthProvider.clearCachedAuthorization(context)
                    userId = null
                    metaCache.clear()
                    successListener?.onSuccess()
                },
                com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Reset password
     *
     * @param token           Password reset token
     * @param newPassword     New password
     * @param successListener Listener to receive a notification when reset succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun resetPassword(token: String, newPassword: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // The SDK takes the new password first and the token second, the reverse of this method's
        // parameters.
        loginManager.resetPassword(newPassword, token,
                Response.Listener { successListener?.onSuccess() },
                com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    /**
     * Delete the current user account
     *
     * @param email           The user e-mail
     * @param password        The user password
     * @param successListener Listener to receive a notification when deletion succeeds
     * @param errorListener   Listener to receive a notification when an error occurs
     */
    fun deleteAccount(email: String, password: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val authProvider = UsernameAuthProvider(email, password)
        // Signs in again with the given credentials, replacing any session under sessionName.
        // Deletion then runs through that fresh session. This authorization is not cached.
        loginManager.signIn(authProvider, sessionName, Response.Listener<AylaAuthorization> {
            // Reached only after sign-in succeeds. A sign-in error and a deletion error both go to
            // the same errorListener.
            AylaNetworks.sharedInstance().getSessionManager(sessionName)
                    .deleteAccount(Response.Listener {
                        successListener?.onSuccess()
                    }, object : com.aylanetworks.aylasdk.error.ErrorListener {
                        override fun onErrorResponse(aylaError: AylaError) {
                            errorListener?.onError(aylaError)

                        }
                    })
        }, com.aylanetworks.aylasdk.error.ErrorListener { errorListener?.onError(it) })
    }

    private fun saveAuthorization(context: Context, authorization: AylaAuthorization) {
        // This is the store that getCachedProvider reads back for loginByCache.
        CachedAuthProvider.cacheAuthorization(context, authorization)
    }

    private fun getCachedProvider(context: Context): CachedAuthProvider? {
        return CachedAuthProvider.getCachedProvider(context)
    }

    /**
     * Returns the value from the last successful getMeta for this key. It is null if getMeta never
     * succeeded for the key.
     */
    fun getMetaCache( key : String) : String?{
        return metaCache[key]
    }

    /**
     * Needs an active session; the session lookup must not be null.
     */
    fun getMeta(key: String,  callback : (String?, AylaError?) -> Unit) {
        val sessionManager = AylaNetworks.sharedInstance().getSessionManager(sessionName)
        sessionManager.fetchAylaDatum(key, Response.Listener<AylaDatum> {
            val data = it.value
            // The cache is written before the callback, so code inside the callback can already
            // read getMetaCache.
            metaCache[key] = data
            callback(data, null)
        }, com.aylanetworks.aylasdk.error.ErrorListener { callback(null, it) })
    }

    fun setMeta(key: String, value:String,  callback : (AylaError?) -> Unit) {
        val sessionManager = AylaNetworks.sharedInstance().getSessionManager(sessionName)
        // Tries to create the datum first. Any create error, whatever its cause, triggers an
        // update. Only the update's error is passed back, and the create error is dropped.
        sessionManager.createDatum(key, value, Response.Listener<AylaDatum> { callback(null) },
                com.aylanetworks.aylasdk.error.ErrorListener {
                    // Creating fails when the datum already exists, so update it instead
                    sessionManager.updateDatum(key, value, Response.Listener<AylaDatum> { callback(null) },
                            com.aylanetworks.aylasdk.error.ErrorListener { error -> callback(error) })
                })
    }

    /**
     * Returns the raw cached string ("true", "false" or anything else stored), not a parsed
     * Boolean.
     */
    fun getAllowSupportMetaCache() : String? {
        return metaCache[allowSupportedKey]
    }
    fun getAllowSupportMeta( callback : (Boolean?, AylaError?) -> Unit) {
        // Only the exact strings "true" and "false" map to a Boolean. "True", "1", a null value or
        // a failed fetch all give null. On failure the error is passed as well.
        getMeta(allowSupportedKey) { data, error ->
            callback(
                when(data){
                    "true" -> true
                    "false" -> false
                    else -> null
                },
                error
            )
        }
    }
    fun setAllowSupportMeta(value: Boolean,  callback : (AylaError?) -> Unit) {
        // Writes the same two strings that getAllowSupportMeta parses, so a value set here reads
        // back as a Boolean.
        setMeta(allowSupportedKey, if(value)"true" else "false", callback)
    }
}
