/*
 * Wraps Android runtime-permission calls for activities, fragments and contexts, and shows a
 * custom dialog explaining why a permission is needed. The checks ask ContextCompat about each
 * permission, and the rationale helpers combine the answers for each permission.
 * hasPermissionDenied asks only about the first ungranted permission, which
 * getRequiredPermissionString finds. The dialog lives in one file-level field, so
 * hideDialogWhenDeniedPermission can reach only the dialog shown most recently.
 */
package com.lorronia.contactconverter.utils.extensions

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.utils.logger.errorLog

fun Context.hasPermission(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(this,permission) == PackageManager.PERMISSION_GRANTED
}

fun Activity.shouldShowRequestPermission(permission:String):Boolean {
    return ActivityCompat.shouldShowRequestPermissionRationale(this,permission)
}

fun Activity.requestPermission(permissions: Array<String>,requestCode:Int) {
    ActivityCompat.requestPermissions(this,permissions,requestCode)
}

fun Fragment.shouldShowRequestPermission(permission:String):Boolean {
    return this.shouldShowRequestPermissionRationale(permission)
}

fun Fragment.requestPermission(permissions: Array<String>,requestCode:Int) {
    this.requestPermissions(permissions,requestCode)
}

/**
 * Scans every entry with no early exit; an empty array yields true.
 */
fun Context.hasPermissions(permissions: Array<String>): Boolean {
    var hasAllPermissions = true
    for (permission in permissions) {
        val permissionState = ContextCompat.checkSelfPermission(this, permission)
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            hasAllPermissions = false
        }
    }
    return hasAllPermissions
}

/**
 * Picks a permission set by API level: 32 (S_V2) and up, then 30–31 (above Q, which is 29), then
 * 29 and below.
 */
fun Context.getStoragePermission():Array<String>{
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2->{
            STORAGE_AND_CONTACT_PERMISSION_13
        }
        Build.VERSION.SDK_INT>Build.VERSION_CODES.Q->{
            STORAGE_AND_CONTACT_PERMISSION_11
        }
        else->{
            STORAGE_AND_CONTACT_PERMISSION
        }
    }
}

/**
 * True only if the rationale should show for every permission; one false answer makes the result
 * false. Below M the check is skipped, so the result stays true, as it does for an empty array.
 */
fun Fragment.shouldShowRequestPermissions(permissions: Array<String>):Boolean {
    var shouldShow = true
    for (permission in permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.shouldShowRequestPermissionRationale(permission)) {
            shouldShow = false
        }
    }
    return shouldShow
}

fun Activity.shouldShowRequestPermissions(permissions: Array<String>):Boolean {
    var shouldShow = true
    for (permission in permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !this.shouldShowRequestPermissionRationale(
                permission
            )
        ) {
            shouldShow = false
        }
    }
    return shouldShow
}

/**
 * Asks only about the first permission not yet granted, so with [A, B] where A is granted and B is
 * not, only B decides the result. If all are granted, the empty string skips the check and the
 * result is false.
 */
fun Activity.hasPermissionDenied(permissions: Array<String>): Boolean {
    var deniedPermission = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        /**Get required permission array string that require*/
        val permissionString = getRequiredPermissionString(permissions)
        /**If required permission string is not empty so check for is show request permission*/
        if (!TextUtils.isEmpty(permissionString)) {
            if (this.shouldShowRequestPermissionRationale(permissionString)) {
                deniedPermission = true
            }
        }
    }
    return deniedPermission
}

/**
 * Shared by the show and hide functions; showing a new dialog overwrites the reference without
 * dismissing an earlier one.
 */
private var requestPermissionDialog: Dialog? = null

fun Activity.showDialogWhenDeniedPermission(
    requestMessage: String,
    purposeMessage: String,
    allowListener: View.OnClickListener,
    skipListener: View.OnClickListener
) {
    /*Initialize and set layout of dialog*/
    requestPermissionDialog = Dialog(this)
    requestPermissionDialog!!.setContentView(R.layout.dialog_external_permisions)
    val layoutParams = android.view.WindowManager.LayoutParams()
    val window = requestPermissionDialog!!.window
    if (null != window) {
            layoutParams.copyFrom(window.attributes)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            // Integer math gives 90% of the width: for example, 1080 - 1080/10 = 972 px. This
            // replaces the MATCH_PARENT width set just above.
            layoutParams.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
            window.attributes = layoutParams
    }
    val cvMain = requestPermissionDialog!!.findViewById<CardView>(R.id.cvMain)
    val tvAllow = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvAllow)
    val tvSkip = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvSkip)
    val tvPermissionTitle = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionTitle)
    val tvPermissionMessage = requestPermissionDialog!!.findViewById<AppCompatTextView>(R.id.tvPermissionMessage)
    tvPermissionTitle!!.text = requestMessage
    tvPermissionMessage!!.text = purposeMessage
    cvMain!!.startAnimation(
        AnimationUtils.loadAnimation(
            this,
            R.anim.slide_out_bottom_coustom
        )
    )
    // With cancelling off, the dialog can close only through the two buttons or
    // hideDialogWhenDeniedPermission.
    requestPermissionDialog!!.setCancelable(false)
    tvAllow!!.setOnClickListener { view: View ->
        requestPermissionDialog!!.dismiss()
        // A dismissed dialog is let go, and with it the activity.
        requestPermissionDialog = null
        // The field is already null here, so a listener that shows a new dialog keeps its own
        // reference.
        allowListener.onClick(view)
    }
    tvSkip!!.setOnClickListener { view: View ->
        cvMain.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.fade_out_transit
            )
        )
        // Dismissal waits 206 ms so the fade-out can play, while skipListener runs at once, before
        // the dialog is gone. It dismisses this dialog, even if another is shown by then.
        val dialog = requestPermissionDialog
        requestPermissionDialog = null
        Handler().postDelayed({ dialog?.dismiss() }, 206)
        skipListener.onClick(view)
    }
    requestPermissionDialog!!.show()
}

/**
 * Safe to call when no dialog exists; it still logs and clears the field. Any exception thrown
 * while dismissing is caught and printed rather than rethrown.
 */
fun hideDialogWhenDeniedPermission() {
    try {
        if (requestPermissionDialog != null) {
            if (requestPermissionDialog!!.isShowing) {
                requestPermissionDialog!!.dismiss()
            }
        }
        errorLog("hideDialogWhenDeniedPermission", "dismiss")
        requestPermissionDialog = null
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Returns the first permission in array order that is not granted, or an empty string when all of
 * them are granted.
 */
private fun Context.getRequiredPermissionString(permissions: Array<String>):String{
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) !=PackageManager.PERMISSION_GRANTED
        ) {
            return permission
        }
    }
    return ""
}
