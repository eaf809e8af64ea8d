/*
 * Shows one-button AlertDialogs. The error overloads turn a string resource, an exception's
 * localized message or plain text into a message, add the error title, and pass both to the first
 * showAlert, which builds the dialog and shows it at once.
 */
package tw.rendalia.norsatra

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.support.annotation.StringRes
import tw.rendalia.orbis.R

class AlertHelper {

    companion object {

        @JvmStatic
        @JvmOverloads
        fun showAlert(context: Context,
                      title: String,
                      message: String?,
                      onPositiveClickListener: DialogInterface.OnClickListener? = null) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
                .setTitle(title)
                .setPositiveButton(R.string.notification_positive_button_text, onPositiveClickListener)
                .create()
                .show()
        }

        fun showAlert(context: Context,
                      title: String,
                      message: String?,
                      onPositiveClickListener: ((DialogInterface, Int) -> Unit)?) {

            // Wraps the Kotlin lambda in an OnClickListener; if the lambda is null, the wrapper's
            // call does nothing.
            showAlert(context,
                title,
                message,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    onPositiveClickListener?.invoke(dialog!!, which)
                })
        }

        @JvmStatic
        fun showErrorAlert(context: Context, @StringRes message: Int) {
            showErrorAlert(context, context.getString(message))
        }

        @JvmStatic
        fun showErrorAlert(context: Context, error: Exception) {
            // localizedMessage may be null, and it is passed on as a null message.
            showErrorAlert(context, error.localizedMessage)
        }

        @JvmStatic
        fun showErrorAlert(context: Context, message: String?) {
            showAlert(context, context.getString(R.string.alert_dialog_title_error), message)
        }
    }
}
