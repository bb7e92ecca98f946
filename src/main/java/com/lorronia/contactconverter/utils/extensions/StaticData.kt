/*
 * Holds app-wide shared values: mutable globals, numeric type codes, permission sets and string
 * keys and file suffixes. The var fields are plain top-level properties, so any code can overwrite
 * them and readers see whatever was last stored.
 */
package com.lorronia.contactconverter.utils.extensions

import android.Manifest
import com.lorronia.contactconverter.datalayers.model.ContactModel

import java.io.File
import java.util.ArrayList

/**
 * Both stay 0 until some caller assigns them, so code reading them earlier gets zero.
 */
var SCREEN_HEIGHT: Int = 0
var SCREEN_WIDTH: Int = 0
var isAdOpen: Boolean = false
var isFirstTime: Boolean = false

val notificationTime: Int = 9

/**
 * The path is built once at initialization from getStorageDirectory(), so later changes there are
 * not picked up unless the var is reassigned.
 */
var imageDirectory: String = getStorageDirectory() + File.separator + "Photo Blender Images"
var tempDirectory: String = getStorageDirectory() + File.separator + ".temp"

var AD_FILE_NAME = "adDataFile"
var LAUNCHED_FROM_NOTIF = "launchedFromNotif"

/**
 * These codes overlap, since itemType shares the value 1 with vcfType, so a bare value does not
 * tell which set it came from.
 */
const val vcfType: Int = 1
const val csvType: Int = 2
const val excelType: Int = 3
const val itemType: Int = 1
const val headerType: Int = 0



 const val topCorner: Int = 0
 const val bottomCorner: Int = 1
 const val fullCorner: Int = 2
 const val squareCorner: Int = 3

 /**
  * The storage-and-contact sets shrink in steps: the full set, then one without write-storage,
  * then contacts only, which matches CONTACT_PERMISSION.
  */
 var STORAGE_AND_CONTACT_PERMISSION: Array<String> = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS
)
 var STORAGE_AND_CONTACT_PERMISSION_11: Array<String> = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.READ_CONTACTS,
    Manifest.permission.WRITE_CONTACTS
)
 var STORAGE_AND_CONTACT_PERMISSION_13: Array<String> =
    arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    )
 var CONTACT_PERMISSION: Array<String> =
    arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    )

 const val REQUEST_CODE_FOR_STORAGE_PERMISSION = 11
 const val PERMISSION_CONTACT_READ_CODE = 11103
 const val REQUEST_CODE_FOR_STORAGE_AND_CONTACT_PERMISSION = 10
 val FILE_TYPE = "file_type"
val PDF_FILE = "pdf_file"
val TEXT_FILE = "text_file"
val VCF_FILE = "vcf_file"

val isComeFromSaveFile="isComeFromSaveFile"

/**
 * The dotted forms suit appending to a name, while the undotted forms below match text taken after
 * the dot.
 */
val textFile = ".txt"
val vcFFile = ".vcf"
val pdfFile = ".pdf"

val textFileExtension = "txt"
val vcfFileExtension = "vcf"
val pdfFileExtension = "pdf"

var lstContactDataTemp: ArrayList<ContactModel> =
    ArrayList()

@JvmField var ACCOUNT_NAME = "accountName"

var CONTACT_COUNT = "contactCount"

const val DUPLICATE_FILE_NAME = "duplicate_contact_"
