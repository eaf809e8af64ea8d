/*
 * Wraps an Ayla SDK device and exposes its state and cloud operations to the rest of the app. The
 * read-only properties pass straight through to the AylaDevice. The cloud calls take this app's
 * SuccessListener and ErrorListener, or, in the internal overloads, plain lambdas that are wrapped
 * in those interfaces and forwarded. Apart from getProperty, results come back only through the
 * listeners, and a null listener drops that outcome. Share operations use the session manager
 * found by AccountManager.sessionName and fail through errorListener when there is none.
 */
package com.norsatra.frontier.moudle

import android.util.Log

import com.android.volley.Response
import com.aylanetworks.aylasdk.AylaDatapoint
import com.aylanetworks.aylasdk.AylaDevice
import com.aylanetworks.aylasdk.AylaNetworks
import com.aylanetworks.aylasdk.AylaProperty
import com.aylanetworks.aylasdk.AylaSessionManager
import com.aylanetworks.aylasdk.AylaShare
import com.aylanetworks.aylasdk.error.ErrorListener as AylaErrorListener
import com.norsatra.frontier.util.AccountManager
import com.norsatra.frontier.util.ErrorListener
import com.norsatra.frontier.util.SuccessListener

class NorsaTraDevice(val aylaDevice: AylaDevice) {
    // online status
    val isOffline: Boolean
        get() = aylaDevice.connectionStatus == AylaDevice.ConnectionStatus.Offline

    // device dsn
    val dsn: String
        get() = aylaDevice.dsn

    // oem model
    val oemModel: String
        get() = aylaDevice.oemModel

    // device properties
    val properties: List<AylaProperty<Any>>
        get() = aylaDevice.properties

    // device detail
    val deviceDetail: DeviceDetail = DeviceDetail()
        get() {
            // Each read fetches get_device_info through getProperty and parses its string value
            // into the same DeviceDetail object. Callers therefore share one instance, and it is
            // updated in place on every access.
            field.setDeviceDetailByResponseString(this.getProperty("get_device_info")!!.value as String)
            return field
        }

    /**
     * fetch property from cloud
     *
     * @param propertyName
     * @return
     */
    fun getProperty(propertyName: String): AylaProperty<Any>? {
        // Both listeners given to the fetch are empty, so its outcome and errors never reach the
        // caller; the return value is whatever aylaDevice.getProperty holds at this moment.
        aylaDevice.fetchPropertiesCloud(arrayOf(propertyName), { }, { })
        return aylaDevice.getProperty(propertyName)
    }

    /**
     * Lambda overload: wraps the two lambdas in listener objects and delegates to the public
     * setProperty, so both call styles share one implementation.
     */
    internal fun setProperty(propertyName: String, propertyValue: Any, successListener: (AylaDatapoint<Any>?) -> Unit, errorListener: (Exception) -> Unit) {
        setProperty(propertyName, propertyValue, object : SuccessListener<AylaDatapoint<Any>> {
            override fun onSuccess(obj: AylaDatapoint<Any>?) {
                successListener.invoke(obj)
            }

        }, object : ErrorListener {
            override fun onError(error: Exception) {
                errorListener.invoke(error)
            }
        })
    }

    fun setProperty(propertyName: String, propertyValue: Any, successListener: SuccessListener<AylaDatapoint<Any>>, errorListener: ErrorListener?) {
        Log.d(TAG, "setProperty($propertyName): $propertyValue")
        // Looks the name up among the properties the device already holds, not in the cloud; an
        // unknown name fails at once through errorListener, with no network call.
        val property = aylaDevice.getProperty(propertyName)
        if (property == null) {
            errorListener?.onError(Exception("Cannot find property: $propertyName"))
            return
        }

        // Writes the value as a new cloud datapoint; on success the created datapoint is handed to
        // successListener, and with a null errorListener any failure is dropped.
        property.createDatapointCloud(propertyValue, null, { successListener.onSuccess(it) }, { errorListener?.onError(it) })
    }

    /**
     * set device product name (device nickname)
     *
     * @param productName
     * @param successListener
     * @param errorListener
     */
    fun setProductName(productName: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // Success carries no data and is reported as onSuccess(null).
        aylaDevice.updateProductName(productName, { successListener?.onSuccess(null) }, { errorListener?.onError(it) })
    }

    /**
     * fetch devics properties from cloud
     *
     * @param propertyNames
     * @param successListener
     * @param errorListener
     */
    internal fun fetchProperties(propertyNames: List<String>, successListener: () -> Unit, errorListener: (Exception) -> Unit) {
        // Same adapting pattern as the lambda setProperty: the lambdas become listener objects for
        // the public overload.
        fetchProperties(propertyNames, object : SuccessListener<Void> {
            override fun onSuccess(obj: Void?) {
                successListener.invoke()
            }

        }, object : ErrorListener {
            override fun onError(error: Exception) {
                errorListener.invoke(error)
            }
        })

    }

    /**
     * fetch devices properties from cloud
     *
     * @param propertyNames
     * @param successListener
     * @param errorListener
     */
    fun fetchProperties(propertyNames: List<String>, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // All names go out in one cloud request; success carries no values, so callers read them
        // afterwards from the device's properties.
        aylaDevice.fetchPropertiesCloud(propertyNames.toTypedArray(), { successListener?.onSuccess(null) }, { errorListener?.onError(it) })
    }

    /**
     * Removes the device from the account in the cloud.
     */
    fun unregister(successListener: SuccessListener<Void?>?, errorListener: ErrorListener?) {
        // Completion is reported as onSuccess(null), and the SDK error is passed to errorListener
        // unchanged.
        aylaDevice.unregister({ successListener?.onSuccess(null) }, { errorListener?.onError(it) })
    }

    // is owner
    fun amOwner(): Boolean {
        return aylaDevice.amOwner()
    }

    fun shareWith(account: String, operation: String, emailTemplateId: String?, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        // The share is built before the session check, so it is thrown away if no session exists;
        // emailTemplateId reaches only createShare.
        val share = aylaDevice.shareWithEmail(account, operation, null, "", "")
        val manager = sessionManager ?: run {
            errorListener?.onError(java.lang.Exception("Session manager is null"))
            return
        }

        manager.createShare(share, emailTemplateId, { successListener?.onSuccess(null) }, { errorListener?.onError(it) })
    }

    /**
     * delete device share
     *
     * @param shareId
     * @param successListener
     * @param errorListener
     */
    fun deleteShare(shareId: String, successListener: SuccessListener<Void>?, errorListener: ErrorListener?) {
        val manager = sessionManager ?: run {
            errorListener?.onError(java.lang.Exception("Session manager is null"))
            return
        }

        manager.deleteShare(shareId, { successListener?.onSuccess(null) }, { errorListener?.onError(it) })
    }

    /**
     * get my share list by device
     *
     * @param successListener
     * @param errorListener
     */
    fun getShareList(successListener: SuccessListener<List<AylaShare>>?, errorListener: ErrorListener?) {
        val session = sessionManager
        if (session == null) {
            errorListener?.onError(java.lang.Exception("Session manager is null"))
            return
        }

        session.fetchOwnedShares(object : Response.Listener<Array<AylaShare>> {
            override fun onResponse(shareList: Array<AylaShare>) {
                // Keeps only the owned shares whose resourceId equals this device's dsn. For
                // example, with shares for devices A and B and dsn A, only A's share is returned;
                // if none match, the list is empty.
                successListener?.onSuccess(shareList.filter { it.resourceId == dsn }.toList())
            }
        }, AylaErrorListener { errorListener?.onError(it) })
    }

    companion object {
        val TAG = "NorsaTraDevice"
    }

    /**
     * Looked up on every access rather than cached, so a session that starts or ends later is seen
     * by the next call.
     */
    private val sessionManager: AylaSessionManager? get() = AylaNetworks.sharedInstance().getSessionManager( AccountManager.sessionName )

}
