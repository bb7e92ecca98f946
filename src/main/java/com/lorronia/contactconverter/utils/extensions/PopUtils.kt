/*
 * Builds and shows the app's pop-up dialogs as extension or top-level functions, each returning
 * nothing and leaving the dialog to manage itself through its own click handlers. Most of them
 * inflate a custom layout into a plain Dialog, clear the window background so the layout's own
 * shape shows, and narrow the width to a tenth less than SCREEN_WIDTH before finding their views
 * by id and wiring buttons. Standard alert dialogs go through the private
 * showCustomTwoButtonAlertDialog, which both public overloads feed with a fixed colorNegativeRed
 * of false. Callers only supply texts and listeners; no dialog reference is handed back.
 */
package com.lorronia.contactconverter.utils.extensions

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.model.AdsOfThisCategory
import com.lorronia.contactconverter.R

fun Context.showDialogNoConnection() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_internet_connection)
    // Fresh params are filled from the window's current attributes below, so only width, height
    // and background change while gravity, animations and the rest are kept.
    val lp = WindowManager.LayoutParams()

    dialog.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        // Overrides the MATCH_PARENT set just above with integer arithmetic, for example a
        // SCREEN_WIDTH of 1085 gives 1085 - 108 = 977 pixels.
        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        // The copy has to be assigned back, since editing lp alone does not resize the window.
        it.attributes = lp
    }
    // Expects the layout to hold an image view with this id; a missing id would fail on the
    // listener call below.
    val closeTextView = dialog.findViewById<AppCompatImageView>(R.id.ivClose)
    closeTextView.setOnClickListener {
        dialog.dismiss()
    }
    // The dialog stays cancelable by default, so back or a touch outside also closes it besides
    // the close icon.
    dialog.show()
}


fun Context.showCustomTwoButtonAlertDialog(
    title: String,
    message: String,
    posButtonName: String, nagButtonName: String,
    cancelOnTouchOutside: Boolean,
    onPositiveButtonClick: DialogInterface.OnClickListener,
    onNegativeButtonClick: DialogInterface.OnClickListener
) {
    // Always passes false for red colouring; the negative button appears only because a negative
    // listener is given.
    showCustomTwoButtonAlertDialog(
        this, title, message, posButtonName, nagButtonName, false,
        cancelOnTouchOutside, onPositiveButtonClick, onNegativeButtonClick
    )
}


fun Context.showCustomAlertDialogWithItems(
    items: Array<CharSequence>,
    title: String,
    onItemClickListener: DialogInterface.OnClickListener
) {
    // Any failure while building or showing is only printed, so the caller gets no dialog and no
    // error.
    try {
        val alertDialogBuilder = AlertDialog.Builder(
            this, android.R.style.Theme_Material_Light_Dialog_Alert
        )
        alertDialogBuilder.setTitle(title)
        // The listener receives the index of the tapped item, and a plain item list closes the
        // dialog after a tap.
        alertDialogBuilder.setItems(items, onItemClickListener)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


fun Context.showDialogForUpdateApplication(
    newAppVersion: String,
    updateNowClickListener: View.OnClickListener,

    ) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_app_update_available)
    val lp = WindowManager.LayoutParams()

    dialog.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Replaced by the narrowed width a few lines down; the same sizing steps repeat in most
        // dialogs here.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        it.attributes = lp
    }

    val tvAppVersion = dialog.findViewById<TextView>(R.id.tvAppVersion)
    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)


    // The version is appended straight after the resource text, so any space or separator has to
    // come from the string resource.
    tvAppVersion.text = resources.getString(R.string.new_version) + newAppVersion
    // The caller's listener gets the clicked view, not the dialog, and nothing here dismisses it,
    // so the dialog stays open after "update now" unless the listener closes the screen.
    tvUpdateNow.setOnClickListener(updateNowClickListener)

    tvLater.setOnClickListener { dialog.cancel() }
    // Only touches outside are blocked; the back key can still cancel, since setCancelable is left
    // at its default.
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()

}


fun Context.showDialogForCheckUpdate() {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_update_check_temp)
    val lp = WindowManager.LayoutParams()

    dialog.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        it.attributes = lp
    }

    val tvUpdateNow = dialog.findViewById<TextView>(R.id.tvUpdateNow)
    val tvLater = dialog.findViewById<TextView>(R.id.tvLater)


    // Opens the rating flow through rateApp before closing the dialog, so the dialog is gone when
    // the user comes back.
    tvUpdateNow.setOnClickListener {
        rateApp(this)
        dialog.cancel()
    }

    tvLater.setOnClickListener {
        dialog.cancel()


    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()

}


/**
 * Takes the Context as a parameter rather than as a receiver, and every shown text comes from the
 * caller.
 */
fun showDialogForDiscardFile(
    context: Context,
    title: String,
    msg: String,
    cancelBtnTxt: String,
    okBtnTxt: String,
    onClickOkBtn: View.OnClickListener
) {
    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_discard_file)
    val lp = WindowManager.LayoutParams()

    dialog.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        it.attributes = lp
    }
    // With cancel disabled, neither back nor an outside touch closes it; only the two buttons do.
    dialog.setCancelable(false)
    val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
    val tvMessage = dialog.findViewById<TextView>(R.id.tvMessage)
    val tvOk = dialog.findViewById<AppCompatTextView>(R.id.tvOk)
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)

    tvTitle.text = title
    tvMessage.text = msg
    tvOk.text = okBtnTxt
    tvCancel.text = cancelBtnTxt

    // The caller's action runs before dismiss, so an exception thrown by it leaves the dialog on
    // screen.
    tvOk.setOnClickListener {
        onClickOkBtn.onClick(it)
        dialog.dismiss()
    }

    tvCancel.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}


fun Context.showDialogBuyAdFree(
    onClickListener: View.OnClickListener,
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.go_dialog_buy_adfree)
    val lp = WindowManager.LayoutParams()

    dialog.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        // Screen width here comes from the common module
        lp.width = com.common.module.utils.SCREEN_WIDTH - (com.common.module.utils.SCREEN_WIDTH / 10)
        it.attributes = lp
    }
    dialog.setCanceledOnTouchOutside(false)
    val tvCancel = dialog.findViewById<AppCompatTextView>(R.id.tvCancel)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    // The purchase callback runs first and the dialog is dismissed afterwards.
    tvBuy.setOnClickListener {
        onClickListener.onClick(it)
        dialog.dismiss()
    }

    dialog.setCanceledOnTouchOutside(false)
    tvCancel.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}


fun showDialogBuyAdFreePending(
    context: Context,
) {

    val dialog = Dialog(context)
    dialog.setContentView(R.layout.dialog_buy_adfree_pending)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        it.attributes = lp
    }
    // Back and outside touches are ignored, so the single button is the only way out of this
    // dialog.
    dialog.setCancelable(false)
    val tvBuy = dialog.findViewById<AppCompatTextView>(R.id.tvBuy)
    tvBuy.setOnClickListener {
        dialog.dismiss()
    }
    dialog.show()
}


/**
 * Needs an Activity receiver rather than any Context, and accepts a null category.
 */
fun Activity.showNavigateToPlayStoreDialog(
    category: AdsOfThisCategory?,
    playStoreClickListener: View.OnClickListener
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.dialog_navigate_playstore)
    val lp = WindowManager.LayoutParams()
    dialog.window?.let {
        lp.copyFrom(it.attributes)
        it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.width = SCREEN_WIDTH - (SCREEN_WIDTH / 10)
        it.attributes = lp
    }

    val ivAdvAppLogo = dialog.findViewById<AppCompatImageView>(R.id.ivAdvAppLogo)
    val tvAdvAppName = dialog.findViewById<AppCompatTextView>(R.id.tvAdvAppName)
    val tvAdvDescription = dialog.findViewById<TextView>(R.id.tvAdvDescription)
    val tvYes = dialog.findViewById<AppCompatTextView>(R.id.tvYes)
    val tvNo = dialog.findViewById<AppCompatTextView>(R.id.tvNo)
    // With no category the logo and name views keep their layout defaults instead of being loaded.
    if (category != null) {
        loadImageFromPath(
            ivAdvAppLogo,
            category.appLogo,
            category.appName, tvAdvAppName, this
        )
    }
    // With a null category, orEmpty yields "", so the sentence is built with no app name between
    // the two resource strings.
    tvAdvDescription.text = getString(R.string.are_you_sure_you_want_to_open) +
            category?.appName.orEmpty() + resources.getString(R.string.in_playstore)

    tvYes.setOnClickListener {
        // Unlike the buy and discard dialogs, this one dismisses before calling the listener, so
        // the dialog is already closed when the Play Store action starts.
        dialog.dismiss()
        playStoreClickListener.onClick(it)
    }
    tvNo.setOnClickListener {
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}


fun Context.showRateAppDialog(
    rateNowClickListener: View.OnClickListener,
) {
    val dialog = Dialog(this)
    dialog.setContentView(R.layout.go_dialog_rate_app)
    // Only the background is cleared here; no width is set, so the size comes from the layout and
    // the default dialog window.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    val tvRate = dialog.findViewById<TextView>(R.id.tvRate)
    val tvNotNow = dialog.findViewById<TextView>(R.id.tvNotNow)
    tvRate.setOnClickListener {
        dialog.dismiss()
        rateNowClickListener.onClick(it)
    }
    tvNotNow.setOnClickListener {
        dialog.dismiss()
    }
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
}


fun Context.showCustomTwoButtonAlertDialog(
    title: String,
    message: String,
    posButtonName: String,
    cancelOnTouchOutside: Boolean,
    onPositiveButtonClick: DialogInterface.OnClickListener
) {
    // Passes a null negative listener, so no negative button is added and the empty name is never
    // shown.
    showCustomTwoButtonAlertDialog(
        this, title, message, posButtonName, "", false,
        cancelOnTouchOutside, onPositiveButtonClick, null
    )
}

/**
 * Shared builder behind both public overloads; every argument except context may be null.
 */
private fun showCustomTwoButtonAlertDialog(
    context: Context,
    title: String?,
    message: String?,
    positiveButtonName: String?,
    negativeButtonName: String?,
    colorNegativeRed: Boolean,
    cancelOnTouchOutside: Boolean,
    positiveListener: DialogInterface.OnClickListener?,
    negativeListener: DialogInterface.OnClickListener?
) {
    try {
        val alertDialogBuilder = AlertDialog.Builder(
            context, android.R.style.Theme_Material_Light_Dialog_Alert
        )
        alertDialogBuilder.setMessage(message)
        // Covers both null and "" through TextUtils.isEmpty, falling back to the app_name string
        // as the title.
        if (TextUtils.isEmpty(title)) {
            alertDialogBuilder.setTitle(context.resources.getString(R.string.app_name))
        } else {
            alertDialogBuilder.setTitle(title)
        }
        // A button is added only when its listener is given; a name without a listener adds
        // nothing.
        if (positiveListener != null) alertDialogBuilder.setPositiveButton(
            positiveButtonName,
            positiveListener
        )
        if (negativeListener != null) alertDialogBuilder.setNegativeButton(
            negativeButtonName,
            negativeListener
        )
        // Keeps back-key cancelling on in all cases; only outside touches depend on
        // cancelOnTouchOutside below.
        alertDialogBuilder.setCancelable(true)
        val alertDialog = alertDialogBuilder.create()
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (colorNegativeRed) {
            try {
                // The buttons exist only once the dialog is shown, so the colour is applied in the
                // show listener and not right after create.
                alertDialog.setOnShowListener {
                    val negative = alertDialog.getButton(
                        DialogInterface.BUTTON_NEGATIVE
                    )
                    negative.setTextColor(Color.RED)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        if (cancelOnTouchOutside) {
            alertDialog.setCanceledOnTouchOutside(true)
        } else {
            alertDialog.setCanceledOnTouchOutside(false)
        }
        // Like the builder steps above, a failure to show is caught and only printed.
        alertDialog.show()
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
    }
}
