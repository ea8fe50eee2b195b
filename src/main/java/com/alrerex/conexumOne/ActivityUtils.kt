/*
 * Helpers that activities share for building notice dialogs, restyling a shown dialog, reading the
 * stored remote profile, getting a location and hiding the keyboard. The two dialog helpers return
 * an unshown AlertDialog.Builder, and the caller creates and shows it. The caller then passes the
 * dialog to initAlertDialog, because the message view and buttons only exist once the dialog has
 * been shown. getCurrentHardwareInfo takes the current remote address from LocalPrefs and looks it
 * up in AppDatabase. The top-level wrappers at the end forward to the extensions.
 */
package com.alrerex.conexumOne

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.jasco.mytouchsmartrc.R
import com.alrerex.conexumOne.datastore.AppDatabase
import com.alrerex.conexumOne.model.RemoteProfile
import com.alrerex.conexumOne.sync.GpsLocator
import java.util.Locale

/**
 * Each call appends a new map with a single "text" entry. Duplicate names are kept as separate
 * items.
 */
fun MutableList<Map<String, Any>>.addTextItem(name: String) {
    val item = HashMap<String, Any>()
    item["text"] = name
    add(item)
}

/**
 * Pads with leading zeros to an even length, then uppercases using the default locale. For example
 * "abc" becomes "0abc" and then "0ABC". An even-length or empty string is only uppercased. The
 * loop never inserts more than one zero.
 */
fun Context.padToEvenHexUpper(s: String): String {
    var hex = s
    if (hex.length % 2 != 0) {
        val sb = StringBuilder(hex)
        while (sb.length % 2 != 0) sb.insert(0, "0")
        hex = sb.toString()
    }

    return hex.uppercase(Locale.getDefault())
}

/**
 * The dialog cannot be cancelled from outside. Retry only closes it, and Cancel finishes the
 * calling activity. The message and then the error code go on their own lines under the network
 * failure text.
 */
fun Activity.connectionFailDialogBuilder(errorCode: Int, message: String): AlertDialog.Builder {
    // This is a raw string, so each line starts at column 0; any indentation would appear in the
    // message text.
    val text = """${getString(R.string.network_fail_message)}
$message
$errorCode"""
    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.alert_title_notice)
        .setMessage(text)
        .setCancelable(false)
        .setPositiveButton(R.string.Retry, RetryClickListener)
        .setNegativeButton(R.string.Cancel, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // The labelled this refers to the activity, not to the anonymous listener.
                this@connectionFailDialogBuilder.finish()
            }
        })
    return builder
}

/**
 * Its only button uses a listener that does nothing, so pressing OK just dismisses the dialog.
 */
fun Activity.deviceConnectionFailDialogBuilder(): AlertDialog.Builder {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.alert_title_notice)
        .setMessage(R.string.alert_msg_bleConnectFailed)
        .setCancelable(false)
        .setNegativeButton(R.string.OK, OkClickListener)
    return builder
}

fun Activity.getCurrentHardwareInfo(): RemoteProfile {
    var currentHardware: RemoteProfile? = null

    val db = AppDatabase.getDatabase(this)
    // If the database or its DAO is null, the lookup is skipped and the default profile below is
    // returned.
    if (db != null) {
        val hardwareDBDao = db.settingDao
        if (hardwareDBDao != null) {
            val localPrefs = LocalPrefs(this)
            // LocalPrefs returns an empty string when no address is stored, so !! throws only if a
            // null was stored. An unset address is passed to getSetting as "".
            val remoteAddress = localPrefs.currentRemoteAddress!!
            currentHardware = hardwareDBDao.getSetting(remoteAddress)
        }
    }

    // Fall back to a default profile when none is stored for the current remote
    if (currentHardware == null) {
        currentHardware = RemoteProfile()
    }
    return currentHardware
}

/**
 * Any exception thrown while creating GpsLocator or reading from it is printed and gives (0.0,
 * 0.0). Callers cannot tell that result apart from a real reading at that point.
 */
fun Activity.getCurrentLatLng(): DoubleArray {
    try {
        val gps = GpsLocator(this)
        return doubleArrayOf(gps.lat, gps.lng)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return doubleArrayOf(0.0, 0.0)
}

/**
 * Always returns "US", whatever the activity's state.
 */
fun Activity.getCurrentRegion(): String {
    return "US"
}

fun Activity.initAlertDialog(dialog: AlertDialog?) {
    if (dialog == null) {
        return
    }
    // The cast throws if the dialog has no message TextView. Text sizes are set in dip.
    val textView = dialog.findViewById<View>(android.R.id.message) as TextView
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
    val positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
    positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
    val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
    negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
}

fun hideKeyboard(activity: Activity) {
    // If nothing has focus, a new View stands in so there is still a view to take a window token
    // from.
    val view = activity.currentFocus ?: View(activity)
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

// Most callers pass the activity (or context, or list) as the first argument. The JVM names keep
// the activity forms apart from the extensions above.
@JvmName("getCurrentHardwareInfoOf") fun getCurrentHardwareInfo(activity: Activity) = activity.getCurrentHardwareInfo()
@JvmName("initAlertDialogOf") fun initAlertDialog(activity: Activity, dialog: AlertDialog?) = activity.initAlertDialog(dialog)
@JvmName("connectionFailDialogBuilderOf") fun connectionFailDialogBuilder(activity: Activity, errorCode: Int, message: String) = activity.connectionFailDialogBuilder(errorCode, message)
@JvmName("deviceConnectionFailDialogBuilderOf") fun deviceConnectionFailDialogBuilder(activity: Activity) = activity.deviceConnectionFailDialogBuilder()
@JvmName("getCurrentLatLngOf") fun getCurrentLatLng(activity: Activity) = activity.getCurrentLatLng()
