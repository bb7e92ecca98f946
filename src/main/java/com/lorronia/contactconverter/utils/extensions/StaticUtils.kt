package com.lorronia.contactconverter.utils.extensions

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.activities.MainActivity
import com.lorronia.contactconverter.datalayers.model.ContactDataModel

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Orders contacts by name, ignoring case; a missing name sorts as "". */
@JvmField
val sortByAscending: Comparator<ContactDataModel> =
    compareBy(String.CASE_INSENSITIVE_ORDER) { it.contactName ?: "" }

/** Three distinct colours that stay readable as text and under white text. */
private val accountColors = intArrayOf(
    Color.parseColor("#1E88E5"),
    Color.parseColor("#43A047"),
    Color.parseColor("#E53935")
)

/** The app's folder in the shared Documents directory. It is not created here. */
fun getStorageDirectory(): String {
    return File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        "ContactFiles"
    ).absolutePath
}

/** The label for an account name: the name itself, or "Phone" when it is blank. */
fun String.getAccountName(): String {
    return if (isBlank()) "Phone" else this
}

/** The account colour for posCode 0, 1 or 2; the account name does not change it. */
fun getColorCode(accountName: String, context: Context, posCode: Int): Int {
    return getRandomColor(context, posCode)
}

/** One of three colours, chosen by posCode (taken modulo 3). */
fun getRandomColor(context: Context, posCode: Int): Int {
    return accountColors[Math.floorMod(posCode, accountColors.size)]
}

/** The first character of name in upper case, or "" for an empty name. */
fun getNameFirstCharacter(name: String): String {
    if (name.isEmpty()) return ""
    return name.substring(0, name.offsetByCodePoints(0, 1)).uppercase(Locale.getDefault())
}

/** True when the active network offers internet access. */
fun isConnectingToInternet(context: Context): Boolean {
    val manager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Minutes from now until the clock next shows [notificationTime] o'clock: today if that hour has
 * not come yet, else tomorrow.
 */
fun getDelayFromNowTime(): Long {
    return getDelayFromNowTime(Calendar.getInstance())
}

/** As [getDelayFromNowTime], from the given time; a part of a minute counts as a whole one. */
internal fun getDelayFromNowTime(now: Calendar): Long {
    val next = now.clone() as Calendar
    next.set(Calendar.HOUR_OF_DAY, notificationTime)
    next.set(Calendar.MINUTE, 0)
    next.set(Calendar.SECOND, 0)
    next.set(Calendar.MILLISECOND, 0)
    if (!next.after(now)) {
        next.add(Calendar.DAY_OF_MONTH, 1)
    }
    val millis = next.timeInMillis - now.timeInMillis
    return (millis + 59_999L) / 60_000L
}

/** Today's date for file names, e.g. "31_12_2024". */
val currentTimeInDate: String
    get() = SimpleDateFormat("dd_MM_yyyy", Locale.US).format(Date())

/** The current date and time for display, e.g. "31/12/2024 09:05:07 PM". */
val currentTimeInString: String
    get() = SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.getDefault()).format(Date())

/** Hides the soft keyboard from the focused view, or from the window when nothing has focus. */
fun hideKeyboard(activity: Activity) {
    hideKeyboard(activity, activity.currentFocus)
}

/** Hides the soft keyboard shown for view; a null view falls back to the focused view. */
fun hideKeyboard(activity: Activity, view: View?) {
    val manager =
        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    val token = (view ?: activity.currentFocus ?: activity.window?.decorView)?.windowToken ?: return
    manager.hideSoftInputFromWindow(token, 0)
}

/**
 * Opens the file in another app. fileType is the file's extension ("pdf", "vcf" or "txt"); a
 * short Toast tells when no app can open it.
 */
fun openFile(activity: Activity, filePath: String, fileType: String) {
    val mimeType = when (fileType.lowercase(Locale.ROOT)) {
        pdfFileExtension -> "application/pdf"
        vcfFileExtension -> "text/x-vcard"
        textFileExtension -> "text/plain"
        else -> "*/*"
    }
    try {
        val uri = FileProvider.getUriForFile(
            activity,
            activity.packageName + ".provider",
            File(filePath)
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(activity, "No app found to open this file", Toast.LENGTH_SHORT).show()
    }
}

/** The icon for a file extension: pdf, vcf, or the text icon for anything else. */
fun getFileTypeImage(fileType: String): Int {
    return when (fileType.lowercase(Locale.ROOT)) {
        pdfFileExtension -> R.drawable.ic_pdf_file
        vcfFileExtension -> R.drawable.ic_vcf_file
        else -> R.drawable.ic_text_file
    }
}

/** A time in milliseconds for display, e.g. "31 Dec 2024, 09:05 PM". */
fun getDate(date: Long): String {
    return SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(date))
}

/** The Intent a notification tap opens: the app's launch screen. */
fun Context.createPendingIntent(): Intent {
    val intent = packageManager.getLaunchIntentForPackage(packageName)
        ?: Intent(this, MainActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    return intent
}

/**
 * Posts a notification that opens intent when tapped. The channel is created first, named after
 * the app.
 */
fun Context.showNotification(
    channelId: String,
    notificationId: Int,
    title: String,
    message: String,
    intent: Intent
) {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(
            NotificationChannel(
                channelId,
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
    }
    val pendingIntent = PendingIntent.getActivity(
        this,
        notificationId,
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val notification = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(message)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()
    manager.notify(notificationId, notification)
}

/** Stores the screen size in pixels in SCREEN_WIDTH and SCREEN_HEIGHT. */
fun setWindowDimensions(context: Context) {
    val metrics = context.resources.displayMetrics
    SCREEN_WIDTH = metrics.widthPixels
    SCREEN_HEIGHT = metrics.heightPixels
}

/** Opens the app's store page, in the store app if there is one, else in the browser. */
fun rateApp(context: Context) {
    val flags = if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK
    val marketUri = Uri.parse("market://details?id=${context.packageName}")
    val webUri = Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}")
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, marketUri).addFlags(flags))
    } catch (e: ActivityNotFoundException) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, webUri).addFlags(flags))
        } catch (e: ActivityNotFoundException) {
            // Neither a store nor a browser is installed.
        }
    }
}

/**
 * Writes bitmap as PNG to a new timestamped file, in imageDirectory (and tells the media scanner)
 * when isSaveToGallery, else in tempDirectory. Returns the file's path, or null on failure.
 */
fun saveBitmap(context: Context, bitmap: Bitmap, isSaveToGallery: Boolean): String? {
    val directory = File(if (isSaveToGallery) imageDirectory else tempDirectory)
    if (!directory.exists() && !directory.mkdirs()) return null
    val file = File(directory, "IMG_${System.currentTimeMillis()}.png")
    return try {
        val written = FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (!written) {
            file.delete()
            return null
        }
        if (isSaveToGallery) {
            notifyMediaScannerService(context, file.absolutePath)
        }
        file.absolutePath
    } catch (e: IOException) {
        null
    }
}
