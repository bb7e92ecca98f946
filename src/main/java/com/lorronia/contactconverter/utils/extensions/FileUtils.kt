/*
 * Builds file paths under the app's storage directory for exported text, VCF, PDF and
 * deleted-contact backup files, and picks unique names within a folder. Other helpers classify
 * paths as image or video, turn files into content or file Uris depending on the API level, and
 * load, downsample, rotate and crop photos. Rotation reads the EXIF angle through
 * getCameraPhotoOrientation and applies it with a Matrix only on Samsung devices, and in
 * rotateImageAndGetNewPath also on Xiaomi devices. Several helpers create directories as a side
 * effect before returning a path. Most failures are caught and printed, and the helper then
 * returns null, 0 or the input path.
 */
package com.lorronia.contactconverter.utils.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface

import com.bumptech.glide.Glide
import com.lorronia.contactconverter.BuildConfig
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.utils.logger.infoLog

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.URLConnection
import java.util.Calendar

/**
 * Edge length in pixels that getImageFromCamera uses two ways: as the size below which a photo is
 * decoded whole, and as the largest crop size.
 */
private const val PROFILE_IMAGE_SIZE = 450

 fun Context.createMainDirectory(): String{
     // The directory is created on every API level, since files are written straight into it.
     val contactDir = File(getStorageDirectory())
     if (!contactDir.exists()) {
         contactDir.mkdirs()
     }
     // Returned as an absolute path string so callers such as createNewFilePath and
     // getDeletedContactBackupFileName can build child paths from it.
     return contactDir.absolutePath
}

/**
 * Only builds the File object, and creates nothing on disk beyond the main directory. Any fileType
 * other than the three constants keeps the text extension.
 */
fun Context.createNewFilePath(fileType: String, fileName: String): File {
    val rootPath = createMainDirectory()
    var extension = textFile
    if (fileType == TEXT_FILE) {
        extension = textFile
    } else if (fileType == VCF_FILE) {
        extension = vcFFile
    } else if (fileType == PDF_FILE) {
        extension = pdfFile
    }
    return File("$rootPath/$fileName$extension")
}

/**
 * Uses the Uri's path as a local file path, so only file-style Uris decode here. The first pass
 * fills outWidth and outHeight without allocating pixels, and the second decodes at the
 * power-of-two sample chosen from those sizes.
 */
fun decodeSampledBitmapFromUri(uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap {
    // First decode with inJustDecodeBounds=true to check dimensions
    val options: BitmapFactory.Options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(File(uri.path).toString(), options)

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false
    return BitmapFactory.decodeFile(File(uri.path).toString(), options)
}

/**
 * Same two-pass decode as decodeSampledBitmapFromUri, reading the image from an app resource id
 * instead of a file path.
 */
fun decodeSampledBitmapFromResource(
    res: Resources,
    resId: Int,
    reqWidth: Int,
    reqHeight: Int
): Bitmap {
    // First decode with inJustDecodeBounds=true to check dimensions
    val options: BitmapFactory.Options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeResource(res, resId, options)

    // Calculate inSampleSize
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

    // Decode bitmap with inSampleSize set
    options.inJustDecodeBounds = false
    return BitmapFactory.decodeResource(res, resId, options)
}

private fun calculateInSampleSize(
    options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int
): Int {
    // Raw height and width of image
    val height = options.outHeight
    val width = options.outWidth
    var inSampleSize = 1
    // An image already within both requested bounds keeps a sample size of 1 and decodes at full
    // size.
    if (height > reqHeight || width > reqWidth) {
        val halfHeight: Int = height / 2
        val halfWidth: Int = width / 2

        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
            inSampleSize *= 2
        }
    }

    return inSampleSize
}

/**
 * Returns the _data column of the first matching row, or null when the provider returns no cursor
 * or no rows. The finally block closes the cursor after the early return and also when the query
 * or getColumnIndexOrThrow throws; the latter throws if the column is absent.
 */
private fun getDataColumn(
    context: Context,
    uri: Uri,
    selection: String?,
    selectionArgs: Array<String>?
): String? {
    val column = "_data"
    val projection = arrayOf(column)
    var cursor: Cursor? = null
    try {
        cursor = context.contentResolver.query(uri, projection, selection, selectionArgs, null)
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(cursor.getColumnIndexOrThrow(column))
        }
    } finally {
        cursor?.close()
    }
    return null
}

fun getDeletedContactBackupFileName(context: Context, fileType: Int): File {
    // csvType maps to the CSV extension, excelType to XLS, and any other value to VCF.
    val extension = when (fileType) {
        csvType -> {
            context.getString(R.string.csv_file)
        }
        excelType -> {
            context.getString(R.string.xls_file)
        }
        else -> {
            context.getString(R.string.vcf_filee)
        }
    }
    // The millisecond timestamp separates backups made at different times. Two calls in the same
    // millisecond resolve to the same file, which the exists check then reuses.
    val timeStamp = Calendar.getInstance().timeInMillis.toString()
    val mainDir = File(context.createMainDirectory())
    // The backup subfolder sits under the main directory, is named by a string resource, and is
    // created on first use.
    val deletedDir = File(mainDir, context.getString(R.string.deleted_contact))
    if (!deletedDir.exists()) {
        deletedDir.mkdirs()
    }
    val backupFile = File(deletedDir, "duplicate_contact__$timeStamp$extension")
    // An existing file is returned as is. A failed createNewFile is swallowed and the File is
    // still returned, so callers cannot assume it exists.
    if (!backupFile.exists()) {
        try {
            backupFile.createNewFile()
        } catch (e: Exception) {
            e.message
        }
    }
    return backupFile
}

/**
 * Reads the captured photo from the Uri's file path. On Samsung devices it decodes at 1/8 size and
 * rotates by the EXIF angle. Elsewhere, photos under 450 pixels on both sides decode whole, and
 * larger ones are sampled by 8 and cropped. Returns null when the Samsung decode fails or when the
 * file is missing in the small-photo path.
 */
fun getImageFromCamera(context: Context, imageCaptureUri: Uri): Bitmap? {
    var theBitmap: Bitmap? = null
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    if (manufacturer.equals(
            "samsung",
            ignoreCase = true
        ) || model.equals("samsung", ignoreCase = true)
    ) {
        val rotateWithSampling =
            getCameraPhotoOrientation(context, imageCaptureUri, imageCaptureUri.path)
        infoLog("Rotate", rotateWithSampling.toString())
        val matrix = Matrix()
        // On the GT-I9500 model an EXIF angle of 0 is still turned 90 degrees; any other angle is
        // applied as read.
        if (model.equals("GT-I9500", ignoreCase = true)) {
            if (rotateWithSampling == 0) matrix.postRotate(90F) else matrix.postRotate(
                rotateWithSampling.toFloat()
            )
        } else {
            matrix.postRotate(rotateWithSampling.toFloat())
        }
        val options = BitmapFactory.Options()
        // A sample size of 8 keeps every eighth pixel in each direction, so a 4000x3000 photo
        // becomes 500x375 before rotation.
        options.inSampleSize = 8
        val bitmapRotate =
            BitmapFactory.decodeFile(imageCaptureUri.path, options)
        // A missing or undecodable file gives no bitmap, and so null.
        if (bitmapRotate != null) theBitmap = Bitmap.createBitmap(
            bitmapRotate,
            0,
            0,
            bitmapRotate.width,
            bitmapRotate.height,
            matrix,
            true
        )
    } else {
        val options = BitmapFactory.Options()
        options.inSampleSize = 8
        // Only the size is read first, so the check below sees the photo's real dimensions.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(imageCaptureUri.path, options)
        options.inJustDecodeBounds = false
        // Example: a 400x300 photo passes and is decoded unsampled, while a 4000x3000 photo fails
        // and is decoded at 500x375 before cropping.
        if (options.outWidth < PROFILE_IMAGE_SIZE && options.outHeight < PROFILE_IMAGE_SIZE) {
            try {
                theBitmap = FileInputStream(File(imageCaptureUri.path)).use {
                    BitmapFactory.decodeStream(it)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }
        } else {
            val bitmap =
                BitmapFactory.decodeFile(imageCaptureUri.path, options)
            // This crops the top-left 450x450, or less on a side the sampled bitmap is shorter.
            theBitmap = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                minOf(PROFILE_IMAGE_SIZE, bitmap.width),
                minOf(PROFILE_IMAGE_SIZE, bitmap.height)
            )
        }
    }
    return theBitmap
}

/**
 * Combines the camera sensor's mounting angle with the device rotation in degrees; a rotation of
 * -1 skips the camera lookup and returns 0. Front cameras subtract the rotation and back cameras
 * add it, and adding 360 keeps the value non-negative before the modulo. Example: front camera,
 * orientation 270, rotation 90 gives (270-90+360)%360=180.
 */
fun getJpegRotation(cameraId: Int, rotation: Int): Int {
    var result = 0
    if (rotation != -1) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        result = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (info.orientation - rotation + 360) % 360
        } else {  // back-facing
            (info.orientation + rotation) % 360
        }
        infoLog(
            "Utils",
            "info.orientation= " + info.orientation + " orientation=" + rotation + " rotation=" + result
        )
    }
    return result
}

/**
 * Looks up the MIME type for the extension that MimeTypeMap parses out of the string; an extension
 * with no registered type gives null.
 */
fun getMimeType(url: String): String? {
    var type: String? = null
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    if (extension != null) {
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
    return type
}

/**
 * On Android N and above, returns a FileProvider content Uri whose authority is the package name
 * plus .provider, and getUriForFile throws if no provider is declared with that authority. Below
 * N, returns a plain file Uri. Returns null when the Pictures subfolder cannot be made, and never
 * creates the file itself.
 */
fun getOutputMediaFileUri(context: Context): Uri? {
    if (outputMediaFile() == null) return null
    var photoURI: Uri?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val mediaFile = outputMediaFile()
        photoURI = if (mediaFile == null) null else FileProvider.getUriForFile(
            context,
            context.applicationContext.packageName + ".provider",
            mediaFile
        )
    } else {
        photoURI = null
        try {
            photoURI = Uri.fromFile(outputMediaFile())

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return photoURI
}

/**
 * Returns only the name, not the full path, and returns the searched name itself when no such file
 * exists. The counter goes before the last dot: if a.vcf and a(1).vcf exist, the result is
 * a(2).vcf. A name without a dot gets the counter appended, as in notes(1).
 */
fun getUniqueFileName(folderName: String, searchedFilename: String): String? {
    var nameCountIndex = 1
    if (searchedFilename.contains(".")) {
        val extension: String = searchedFilename.substring(searchedFilename.lastIndexOf("."))
        val fileName = searchedFilename.substring(0, searchedFilename.lastIndexOf("."))
        var baseFileName = File(folderName, searchedFilename)
        while (baseFileName.exists()) {
            baseFileName = File(folderName, fileName + "(" + nameCountIndex++ + ")" + extension)
        }
        return baseFileName.name
    } else {
        var baseFileName = File(folderName, searchedFilename)
        while (baseFileName.exists()) {
            val fileName = searchedFilename + "(" + nameCountIndex++ + ")"
            baseFileName = File(folderName, fileName)
        }
        return baseFileName.name
    }
}

/**
 * guessContentTypeFromName maps the path's extension to a MIME type. Only types starting with
 * image pass, and an unknown extension gives null and so false.
 */
fun isImageFile(path: String): Boolean {
    val mimeType = URLConnection.guessContentTypeFromName(path)
    return mimeType != null && mimeType.indexOf("image") == 0
}

/**
 * Same check as isImageFile, using the video prefix.
 */
fun isVideoFile(path: String): Boolean {
    val mimeType = URLConnection.guessContentTypeFromName(path)
    return mimeType != null && mimeType.indexOf("video") == 0
}

/**
 * Matches the extensions as substrings anywhere in the lowercased path, not only at its end; an
 * empty path returns false.
 */
fun isImageFromUri(path: String): Boolean {
    return (!TextUtils.isEmpty(path) && (path.toLowerCase().contains(".jpg") || path.toLowerCase()
        .contains(".jpeg") || (path.toLowerCase().contains(".png") || path.contains("gif"))))
}

/**
 * Does nothing unless both views are non-null. The letter text is set before the image request,
 * and Glide first shows a thumbnail at 20 percent of full size. Exceptions thrown while starting
 * the request are printed, not rethrown.
 */
fun loadImageFromPath(imageView: ImageView?, imagePath: String?, letter: String?, txt:TextView?,activity : Activity) {
    if(txt!=null&&imageView!=null){
        txt.text =  letter

        try {
            Glide.with(activity).load(imagePath).thumbnail(0.2f).into(imageView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}

 /**
  * Asks the media scanner to index one path, passing null MIME types so the scanner infers the
  * type. The callback only logs the scanned path and the resulting Uri.
  */
 fun notifyMediaScannerService(
    context: Context,
    path: String
) {

    MediaScannerConnection.scanFile(context, arrayOf(path), null,

        MediaScannerConnection.OnScanCompletedListener() { scannedPath, uri ->

            infoLog("ExternalStorage", "Scanned $scannedPath:")
            infoLog("ExternalStorage", "-> uri=$uri")

        })
}

/**
 * Returns a File named by the current millisecond under Pictures/demo_Profile in public external
 * storage. Returns null if that folder is missing and cannot be made; the file itself is never
 * created.
 */
private fun outputMediaFile(): File? {
    //Creating media file
    val mediaStorageDir = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "demo_Profile"
    )
    if (!mediaStorageDir.exists()) {
        if (!mediaStorageDir.mkdirs()) {
            return null
        }
    }
    return File(
        mediaStorageDir.path + File.separator + System.currentTimeMillis() + ".jpeg"
    )
}

/**
 * These checks identify the provider behind a document Uri by an exact match on its authority
 * string.
 */
private fun isExternalStorageDocument(uri: Uri): Boolean {
    return "com.android.externalstorage.documents" == uri.authority
}

private fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.authority
}

/**
 * File.length() is 0 for an empty file and also for a missing one, so both cases return null
 * before any Uri is built.
 */
private fun getUriFromPath(filePath: String, activity: Context): Uri? {
    val newFile = File(filePath)

    if (newFile.length() == 0L) {
        return null
    }
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
            activity,
            BuildConfig.APPLICATION_ID + ".provider",
            newFile
        )
    } else {
        Uri.fromFile(newFile)
    }
    return uri
}

/**
 * Maps the EXIF orientation tag to 0, 90, 180 or 270 degrees. A missing tag defaults to 1, and
 * that value and any mirrored orientation fall to the else branch and return 0. Read failures,
 * such as a null path or an unreadable file, are printed and also leave 0. Observers of the Uri
 * are notified first, and a failure there is printed while reading continues.
 */
private fun getCameraPhotoOrientation(
    context: Context, imageUri: Uri?,
    imagePath: String?
): Int {
    var rotate = 0
    if (imageUri != null) {
        try {
            context.contentResolver.notifyChange(imageUri, null)
        } catch (e: Exception) {
            try {
                e.printStackTrace()
            } catch (e1: Exception) {
                e1.printStackTrace()
                return rotate
            }
        }
    }
    try {
        val imageFile = File(imagePath)
        val exif =
            ExifInterface(imageFile.absolutePath)
        val orientation: Int = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            1
        )
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
            else -> return rotate
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return rotate
}

/**
 * Builds a FileProvider content Uri on N and above, with the application id plus .provider as
 * authority, and a file Uri below N. Unlike getUriFromPath, it makes no length check.
 */
private fun getUriFromFile(file: File, context: Context): Uri {
    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(
            context,
            BuildConfig.APPLICATION_ID + ".provider",
            file
        )
    } else {
        Uri.fromFile(file)
    }
    return uri
}

private fun isGooglePhotosUri(uri: Uri): Boolean {
    return "com.google.android.apps.photos.content" == uri.authority
}

/**
 * Overwrites the file at the Uri's path with the bitmap as PNG, which is lossless, so the quality
 * of 100 has no effect. Afterwards a scan broadcast registers the file with the media store. Any
 * exception, including one from a null path, returns null.
 */
private fun saveImageToSDCard(bmp: Bitmap, imageUri: Uri, context: Context): File? {
    val mypath: File

    try {
        val imageExt = File(imageUri.path).name
        val displayName = imageUri.path!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val name = displayName[displayName.size - 1]

        // Removing the file name from the path string leaves its directory, and the name is joined
        // back onto it.
        val newFileName = imageUri.path!!.replace(imageExt, "")
        mypath =
            File(newFileName, imageExt)
        if (mypath.exists()) {
            mypath.delete()
        }
        val fos = FileOutputStream(mypath)

        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
        fos.flush()
        fos.close()

        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)

        val contentUri = Uri.fromFile(mypath)

        mediaScanIntent.data = contentUri

        context.sendBroadcast(mediaScanIntent)

    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }

    return mypath
}

 /**
  * Rotates by the EXIF angle on Samsung and Xiaomi devices and returns whatever saveBitmap
  * returns. On other devices, or when the file cannot be decoded, it returns the input's path
  * unchanged. The whole image is decoded without sampling, so memory use grows with the photo's
  * full resolution.
  */
 fun Context.rotateImageAndGetNewPath(filePath: String): String? {
    val manufacturer: String = Build.MANUFACTURER
    val model: String = Build.MODEL
    val uri = filePath.toUri()
    return if (manufacturer.equals(
            "samsung",
            ignoreCase = true
        ) || model.equals("samsung", ignoreCase = true) || manufacturer.equals(
            "Xiaomi",
            ignoreCase = true
        )
    ) {

        val rotateWithSampling: Int =
            getCameraPhotoOrientation(this, uri, uri.path)


        infoLog("Rotate", rotateWithSampling.toString())
        val matrix = Matrix()
        // Same GT-I9500 rule as in getImageFromCamera: an angle of 0 becomes 90.
        if (model.equals("GT-I9500", ignoreCase = true)) {
            if (rotateWithSampling == 0) matrix.postRotate(90F) else matrix.postRotate(
                rotateWithSampling.toFloat()
            )
        } else {
            matrix.postRotate(rotateWithSampling.toFloat())
        }
        val originalBitmap: Bitmap = BitmapFactory.decodeFile(uri.path) ?: return uri.path
        // Passing true for filter smooths the pixels resampled by the rotation matrix.
        val rotatedBitmap: Bitmap = Bitmap.createBitmap(
            originalBitmap,
            0,
            0,
            originalBitmap.width,
            originalBitmap.height,
            matrix,
            true
        )
        saveBitmap(this, rotatedBitmap, false)

    } else {
        uri.path
    }


}
