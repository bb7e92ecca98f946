/*
 * Lets the user pick device contacts and export the chosen ones to a PDF, plain-text or vCard file
 * under a name they type. init reads the export type from the intent, then a background coroutine
 * loads the contacts, or reuses the cached lstContactDataTemp after the first load. It groups them
 * under letter headers for ContactWithHeaderAdapter and selects all of them. Selection lives in
 * each ContactModel's isSelect flag, with the running total kept in count;
 * longClickContactSelection and the select-all icon change both together. Tapping btnSelectContact
 * opens the conversion panel with a suggested name. Dragging ivContactSwipe to the right edge
 * calls createContactFile, which validates the name, writes the file on a second IO scope, opens
 * ShowAllSavedFileActivity and finishes.
 */
package com.lorronia.contactconverter.activities

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieAnimationView
import com.common.module.view.CustomRecyclerView
import com.lorronia.contactconverter.PhUtilsKt
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.adapter.ContactWithHeaderAdapter
import com.lorronia.contactconverter.datalayers.model.ContactModel
import com.lorronia.contactconverter.datalayers.model.SelectContactModel
import com.lorronia.contactconverter.easytable.TableDrawer
import com.lorronia.contactconverter.easytable.settings.HorizontalAlignment
import com.lorronia.contactconverter.easytable.settings.Settings
import com.lorronia.contactconverter.easytable.settings.VerticalAlignment
import com.lorronia.contactconverter.easytable.structure.Row
import com.lorronia.contactconverter.easytable.structure.Table
import com.lorronia.contactconverter.easytable.structure.cell.CellBaseData
import com.lorronia.contactconverter.easytable.structure.cell.CellText
import com.lorronia.contactconverter.interfaces.Complete
import com.lorronia.contactconverter.interfaces.SelectContactInterface
import com.lorronia.contactconverter.utils.extensions.PDF_FILE
import com.lorronia.contactconverter.utils.extensions.TEXT_FILE
import com.lorronia.contactconverter.utils.extensions.VCF_FILE
import com.lorronia.contactconverter.utils.extensions.FILE_TYPE
import com.lorronia.contactconverter.utils.extensions.isComeFromSaveFile
import com.lorronia.contactconverter.utils.extensions.isFirstTime
import com.lorronia.contactconverter.utils.extensions.lstContactDataTemp
import com.lorronia.contactconverter.utils.extensions.createMainDirectory
import com.lorronia.contactconverter.utils.extensions.createNewFilePath
import com.lorronia.contactconverter.utils.extensions.showDialogForDiscardFile
import com.lorronia.contactconverter.utils.extensions.hideKeyboard
import com.lorronia.contactconverter.utils.extensions.currentTimeInDate
import com.lorronia.contactconverter.utils.extensions.currentTimeInString
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as its own click listener, selection callback and Complete callback. Both coroutine scopes
 * below run on Dispatchers.IO and are cancelled together in onDestroy.
 */
class ContactActivity : BaseActivity(), Complete, View.OnClickListener,
    SelectContactInterface {
    /**
     * Set to true only when loading finds no contacts. manageDeleteView then hides the select icon
     * and shows the plain contacts title instead of a count.
     */
    private var isSelectionGone = false
    /**
     * This class only ever sets it to false: in deselectAllContacts, and when a deselection brings
     * count to zero or below.
     */
    var isMultipleSelect = false
    /**
     * Number of contacts whose isSelect flag is true. Every path that flips a flag adjusts it, and
     * setCountInTitle clamps any negative value back to 0.
     */
    private var count = 0
    /**
     * Latch that makes one drag past the swipe threshold call createContactFile only once.
     * Validation failures reset it so the user can swipe again, and onBackPressed ignores back
     * presses while it is set.
     */
    private var isSwipeAnimationDone: Boolean = false
    private var contactWithHeaderAdapter: ContactWithHeaderAdapter? = null
    /**
     * True while the conversion panel is shown. btnSelectContact sets it, tvTapToModify clears it,
     * and onBackPressed uses it to choose between a plain back and the discard dialog.
     */
    private var isConvertedContactScreen = false
    private var tableDrawer: TableDrawer? = null
    /**
     * Every loaded contact as one flat list, in display-name order. It is the source for selection
     * flags, counts and the text file's column width.
     */
    private val lstContactData: ArrayList<ContactModel> = ArrayList()
    /**
     * Filled only inside createContactFile, from the isSelect flags, just before writing. All
     * three writers and createContactTable read only this list.
     */
    private val lstSelectedContact: ArrayList<ContactModel> = ArrayList()
    /**
     * The same contacts split into letter groups by getContact. The adapter is built with this
     * list.
     */
    private val lstContactWithHeader: ArrayList<SelectContactModel> = ArrayList()
    /**
     * Replaced by the intent extra in getIntentData, and decides which writer and panel styling
     * are used.
     */
    private var fileType: String = PDF_FILE
    override fun getLayoutId(): Int? {
        return R.layout.activity_contact
    }

    /**
     * Screen x of the "swipe to convert" hint. It is refreshed on every touch of the swipe handle.
     */
    private var swipeTextXPosition = 0
    /**
     * Runs the contact loading started in init.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Assigned in createContactFile before the writer coroutine starts, which is the only place it
     * is read.
     */
    private lateinit var filePath: File
    /**
     * Runs the file writing, kept apart from the loading scope.
     */
    private val scopeForCreateFile = CoroutineScope(Dispatchers.IO)

    /**
     * All setup happens in init, after BaseActivity has set the content view from getLayoutId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    /**
     * An empty or duplicate name shows a message and snaps the handle back to x=30. It re-shows
     * the hint after visibleSwipeText's delay and clears the swipe latch so the next drag retries.
     * A valid name hides the form, shows the progress animation and hands off to a background
     * writer.
     */
    private fun createContactFile() {
        if (TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.edtFileName).text.toString().trim())) {
            findViewById<AppCompatTextView>(R.id.tvValidationText).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tvValidationText).text =
                getString(R.string.enter_file_name)
            isSwipeAnimationDone = false
            findViewById<AppCompatImageView>(R.id.ivContactSwipe).animate().x(30f)
                .setDuration(100).start()
            visibleSwipeText()
        } else {
            val isDuplicate =
                isFileNameUsed(findViewById<AppCompatEditText>(R.id.edtFileName).text.toString().trim())
            if (isDuplicate) {
                findViewById<AppCompatTextView>(R.id.tvValidationText).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvValidationText).text =
                    getString(R.string.file_name_already_exist)
                isSwipeAnimationDone = false
                findViewById<AppCompatImageView>(R.id.ivContactSwipe).animate().x(30f)
                    .setDuration(100).start()
                visibleSwipeText()
            } else {
                findViewById<ConstraintLayout>(R.id.clSwipeAnimation)?.visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.edtFileName)?.visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvValidationText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvFileName)?.visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvContactToPdf)?.visibility =
                    View.INVISIBLE
                findViewById<AppCompatTextView>(R.id.tvTapToModify)?.visibility =
                    View.GONE
                findViewById<AppCompatImageView>(R.id.ivArrowLine)?.visibility = View.GONE
                findViewById<View>(R.id.vwLine)?.visibility = View.GONE
                findViewById<LottieAnimationView>(R.id.lavFileCreate)?.visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvFileConverting).visibility = View.VISIBLE
                // The path is built from the chosen type and the trimmed name, so "  team  " and
                // "team" give the same file.
                filePath =
                    createNewFilePath(
                        fileType,
                        findViewById<AppCompatEditText>(R.id.edtFileName)?.text.toString().trim()
                    )
                // lstSelectedContact is gathered here, at write time, from the isSelect flags. Its
                // order therefore follows lstContactData, not the order in which contacts were
                // tapped.
                scopeForCreateFile.launch {
                    for (contactModel in lstContactData) {
                        if (contactModel.isSelect) {
                            lstSelectedContact.add(contactModel)
                        }
                    }
                    // The text and vCard writers signal failure by throwing, so runCatching turns
                    // that into false, while the PDF writer returns its own Boolean. A fileType
                    // that matches none of the three branches leaves isSaved true without writing
                    // anything.
                    var isSaved = true
                    when (fileType) {
                        TEXT_FILE -> {
                            isSaved = runCatching { saveTextContactFile(filePath) }.isSuccess
                        }

                        VCF_FILE -> {
                            isSaved = runCatching { saveVcfContactFile(filePath) }.isSuccess
                        }

                        PDF_FILE -> {
                            isSaved = savePdfContactFile(filePath)
                        }
                    }
                    // Navigation and finish must run on the main thread, and only after the file
                    // writer has returned. A file that could not be written is reported instead.
                    withContext(Dispatchers.Main) {
                        if (!isSaved) {
                            showToast("Something Went Wrong", true)
                            finish()
                            return@withContext
                        }
                        PhUtilsKt.showHappyMomentOnNextActivity(this@ContactActivity)
                        PhUtilsKt.sendAnalyticsEvent("backup")
                        navigateToConvertedFileScreen()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Builds the PDF table with three columns 70, 130 and 200 wide (400 in all). There is a
     * 30-high header row in 16-point bold, then one 25-high row in 12-point bold per selected
     * contact. The number cell holds the contact's comma-joined phone string as is.
     */
    private fun createContactTable(): Table {
        val tableBuilder = Table.TableBuilder()
            .addColumnsOfWidth(70f, 130f, 200f)
            .fontSize(20)
            .font(PDType1Font.HELVETICA_BOLD)

        val headerSettings = Settings()
        headerSettings.font = PDType1Font.HELVETICA_BOLD
        headerSettings.verticalAlignment = VerticalAlignment.MIDDLE
        headerSettings.horizontalAlignment = HorizontalAlignment.JUSTIFY
        headerSettings.fontSize = 16
        val headerData = ArrayList<CellBaseData>()
        val cellDataSrNo = CellText()
        cellDataSrNo.settings = headerSettings
        cellDataSrNo.lineSpacing = 10f
        cellDataSrNo.text = getString(R.string.sr_no)
        headerData.add(cellDataSrNo)

        val cellDataName = CellText()
        cellDataName.settings = headerSettings
        cellDataName.lineSpacing = 10f

        cellDataName.text = getString(R.string.name)
        headerData.add(cellDataName)

        val cellDataNumber = CellText()
        cellDataNumber.settings = headerSettings
        cellDataNumber.lineSpacing = 10f
        cellDataNumber.text = getString(R.string.phone_number)
        headerData.add(cellDataNumber)

        val row = Row(headerData)
        row.settings = headerSettings
        row.height = 30f
        tableBuilder.addRow(row)

        val contactSettings = Settings()
        contactSettings.font = PDType1Font.HELVETICA_BOLD
        contactSettings.verticalAlignment = VerticalAlignment.MIDDLE
        contactSettings.horizontalAlignment = HorizontalAlignment.JUSTIFY
        contactSettings.fontSize = 12
        // Post-increment numbering: the first contact row shows "1", the second "2", and so on.
        var sno = 1
        for (contactModel in lstSelectedContact) {
            val contactData = ArrayList<CellBaseData>()
            val cellDataSr = CellText()
            cellDataSr.settings = contactSettings
            cellDataSr.lineSpacing = 10f
            cellDataSr.text = sno++.toString()
            contactData.add(cellDataSr)

            val cellDataContactName = CellText()
            cellDataContactName.settings = contactSettings
            cellDataContactName.lineSpacing = 10f
            cellDataContactName.text = contactModel.name
            contactData.add(cellDataContactName)

            val cellDataContactNumber = CellText()
            cellDataContactNumber.settings = contactSettings
            cellDataContactNumber.lineSpacing = 10f
            cellDataContactNumber.text = contactModel.phone
            contactData.add(cellDataContactNumber)

            val contactRow = Row(contactData)
            contactRow.settings = contactSettings
            contactRow.height = 25f
            tableBuilder.addRow(contactRow)
        }
        return tableBuilder.build()
    }

    /**
     * Clears every flag and sets count to 0. manageDeleteView then ends with the convert button
     * hidden and the select icon showing the unselected image, and the adapter is told to redraw.
     */
    private fun deselectAllContacts() {
        for (contactModel in lstContactData) {
            contactModel.isSelect = false
        }
        count = 0
        findViewById<AppCompatImageView>(R.id.ivSelect).setImageResource(R.drawable.ic_white_unselect_all_contacts)
        isMultipleSelect = false
        manageDeleteView()
        contactWithHeaderAdapter?.updateContactAdapter()
    }

    /**
     * Any edit to the name hides and empties the validation message left by a failed swipe.
     */
    private fun editTextListener() {
        findViewById<AppCompatEditText>(R.id.edtFileName)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    findViewById<AppCompatTextView>(R.id.tvValidationText).visibility = View.GONE
                    findViewById<AppCompatTextView>(R.id.tvValidationText).text = ""

                }

                override fun afterTextChanged(s: Editable?) {}

            })
    }

    // Initials shown for a contact: first letter of the first word plus first letter of the last non-blank word
    private fun getCharsFromName(value: String): String {
        // Number-like names, starting with a digit or containing "+", get no initials: "+1 555"
        // gives "".
        if (value.isEmpty()) return ""
        if (isNumber(value)) return ""
        if (value.isEmpty()) return ""
        // Splitting on single spaces keeps empty pieces, which the loop skips. For example, "Ann
        // Lee " splits into ["Ann", "", "Lee", ""], the last non-blank piece is "Lee", and the
        // result is "AL"; a single word such as "Ann" gives "A".
        val temp = value.split(" ".toRegex()).toTypedArray()
        var str: String = temp[0][0].toString()
        if (temp.size >= 2) {
            var lastStr = ""
            for (i in temp) {
                if (i.trim { it <= ' ' }.isNotEmpty()) lastStr = i
            }
            if (lastStr.isNotEmpty()) str = str + lastStr[0]
        }
        return str
    }

    /**
     * Runs on the IO thread. While isFirstTime is false it queries all contacts sorted by display
     * name, then sets isFirstTime to true and copies the result into lstContactDataTemp, so later
     * runs copy that cache instead of querying again. Either way it then builds the letter groups.
     */
    @SuppressLint("Range")
    private fun getContact() {
        lstContactData.clear()
        if (!isFirstTime) {
            // Per-contact buffer of normalized numbers, cleared after each contact. Because it
            // de-duplicates after normalizing, "(555) 123-4567" and "555 123 4567" are both stored
            // once as "5551234567".
            val lstNumber = ArrayList<String>()
            val cr = contentResolver
            val cur = cr.query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null,
                ContactsContract.Contacts.DISPLAY_NAME + " ASC"
            )
            if ((cur?.count ?: 0) > 0) {
                var countTemp = 0
                while (cur?.moveToNext() == true) {
                    val id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))
                    val name = cur.getString(
                        cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME
                        )
                    ) ?: ""
                    // Only contacts flagged as having a phone number get a second query on the
                    // Phone table. Others are still added, with an empty phone string.
                    if (cur.getString(
                            cur.getColumnIndex(
                                ContactsContract.Contacts.HAS_PHONE_NUMBER
                            )
                        ).toInt() > 0
                    ) {
                        val pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            arrayOf(id),
                            null
                        )
                        while (pCur!!.moveToNext()) {
                            val phoneNo = pCur.getString(
                                pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                                )
                            )
                            if (!lstNumber.contains(getSingleNumber(phoneNo))) {
                                lstNumber.add(getSingleNumber(phoneNo))
                            }
                        }
                        pCur.close()
                    }
                    // A missing photo leaves bitmap null, and a read or decode error is printed
                    // and also leaves it null.
                    var bitmap: Bitmap? = null
                    try {
                        val inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                            contentResolver, ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, id.toLong()
                            )
                        )
                        if (inputStream != null) {
                            bitmap = BitmapFactory.decodeStream(inputStream)
                            inputStream.close()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Joins the numbers with commas and no spaces: ["111", "222"] becomes
                    // "111,222". saveVcfContactFile splits on the same comma.
                    val phoneNumber: StringBuilder = StringBuilder()
                    for (i in 0 until lstNumber.size) {
                        phoneNumber.append(lstNumber[i])
                        if (i < lstNumber.size - 1) {
                            phoneNumber.append(",")
                        }
                    }
                    val contact = ContactModel(
                        id.toInt(),
                        name,
                        phoneNumber.toString(),
                        false,
                        bitmap,
                        getCharsFromName(name)
                    )
                    lstNumber.clear()
                    countTemp++
                    val total = cur.count
                    // The progress text is posted to the UI thread because this loop runs on IO,
                    // for example "3/120 contact fetched".
                    runOnUiThread {
                        findViewById<AppCompatTextView>(R.id.tvAnimationText)?.text =
                            "Please wait..\n" + countTemp + "/" + total + " contact fetched"
                    }
                    lstContactData.add(contact)
                }
            }
            cur?.close()
            isFirstTime = true
            lstContactDataTemp.clear()
            lstContactDataTemp.addAll(lstContactData)
        } else {
            lstContactData.addAll(lstContactDataTemp)
        }
        // Group contacts under headers keyed by the upper-cased first letter of the name
        if (lstContactData.isNotEmpty()) {
            // Grouping relies on the name-sorted query, so names with the same first letter are
            // adjacent. A group is flushed when the letter changes and after the last index. For
            // example, Adam, Alice, Bob gives "A": [Adam, Alice] and "B": [Bob]. Contacts with
            // empty names are left out of every group.
            var selectContactModel: ArrayList<ContactModel> = ArrayList()
            var mAlpha = ""
            for (i in 0 until lstContactData.size) {
                val contactModel = lstContactData[i]
                if (contactModel.name.isNotEmpty()) {
                    val mSearch: String = getFirstChar(contactModel.name)
                    if (mSearch != mAlpha) {
                        if (selectContactModel.isNotEmpty())
                            lstContactWithHeader.add(SelectContactModel(mAlpha, selectContactModel))
                        selectContactModel = ArrayList()
                        mAlpha = mSearch
                    }
                    selectContactModel.add(contactModel)
                    if (i == lstContactData.size - 1) {
                        lstContactWithHeader.add(SelectContactModel(mAlpha, selectContactModel))
                    }
                }
            }
        }
    }

    /**
     * Keeps the text before the first dot, so "backup.v1.pdf" gives "backup"; a name with no dot
     * is returned whole.
     */
    private fun getFileName(name: String): String {
        val indexOf = name.indexOf('.')
        return if (indexOf != -1) {
            name.substring(0, indexOf)
        } else {
            name.substring(0)
        }
    }

    /**
     * Compares the name, ignoring case, with the base names of all files in the main directory,
     * whatever their type. "Backup" therefore matches "backup.txt". If the directory cannot be
     * listed, listFiles returns null, which counts as no files.
     */
    private fun isFileNameUsed(name: String): Boolean {
        return File(createMainDirectory()).listFiles().orEmpty()
            .any { getFileName(it.name).equals(name, true) }
    }

    /**
     * Callers pass only non-empty names; the result is upper-cased so "a" and "A" share a header.
     */
    private fun getFirstChar(value: String): String {
        val first: Char = value[0]
        return first.uppercaseChar().toString()
    }

    /**
     * The activity expects the FILE_TYPE extra; without it the !! throws during onCreate.
     */
    private fun getIntentData() {
        fileType = intent?.getStringExtra(FILE_TYPE)!!
    }

    /**
     * Returns absolute screen coordinates, comparable with MotionEvent.rawX in swipeAnimation.
     */
    private fun getLocationOnScreen(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

    /**
     * Removes parentheses, hyphens and whitespace, and keeps "+" and digits: "+1 (555) 123-4567"
     * becomes "+15551234567". A null value gives "".
     */
    private fun getSingleNumber(value: String?): String {
        return if (value != null) {
            value.replace("[()\\-\\s]".toRegex(), "")
        } else ""
    }

    /**
     * The range 0..space is inclusive, so it returns space + 1 spaces: getSpace(2) gives three and
     * getSpace(0) gives one. A negative space gives an empty string.
     */
    private fun getSpace(space: Int): String {
        val sb = StringBuilder()
        if (space >= 0) {
            for (i in 0..space) {
                sb.append(" ")
            }
        }
        return sb.toString()
    }

    /**
     * The order matters: fileType must be read before anything uses it, and the adapter must exist
     * before the loaded groups are pushed into it. The list stays hidden while the loading view
     * shows.
     */
    private fun init() {
        getIntentData()
        setUpToolBar()
        setOnClickListener()
        setAdapter()

        findViewById<CustomRecyclerView>(R.id.rvContactWithHeader)?.visibility =
            View.GONE
        try {
            scope.launch {
                getContact()
                // UI work after loading happens back on Main. An empty result shows the empty
                // state and hides all selection controls; in every case the list appears and
                // starts with all contacts selected.
                withContext(Dispatchers.Main) {
                    if (lstContactData.isEmpty()) {
                        findViewById<ConstraintLayout>(R.id.clEmpty)?.visibility = View.VISIBLE
                        count = 0
                        isSelectionGone = true
                        setCountInTitle()
                        findViewById<AppCompatImageView>(R.id.ivSelect)?.visibility = View.GONE
                        findViewById<AppCompatButton>(R.id.btnSelectContact)?.visibility =
                            View.GONE
                        findViewById<AppCompatTextView>(R.id.tvSelectAllContactImage)?.visibility =
                            View.GONE
                        findViewById<AppCompatImageView>(R.id.ivSelectfiles)?.visibility =
                            View.GONE
                    }
                    findViewById<ConstraintLayout>(R.id.clLoading)?.visibility = View.GONE
                    findViewById<CustomRecyclerView>(R.id.rvContactWithHeader)?.visibility =
                        View.VISIBLE
                    updateAdapter()
                    selectAllContacts()
                    manageDeleteView()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Something Went Wrong", true)
        }
        // The swipe handle and name watcher are wired at once, without waiting for contacts to
        // load.
        swipeAnimation()
        editTextListener()
    }

    /**
     * The caller has already ruled out an empty value, since value[0] would throw on one. A "+"
     * anywhere counts, not only at the start.
     */
    private fun isNumber(value: String): Boolean {
        return value[0].isDigit() or value.contains("+")
    }

    /**
     * With count 0 and selection enabled, the button is first made visible and then hidden again
     * by setCountInTitle. ivSelect, set invisible there, is made visible again on the next line,
     * so an empty selection leaves the select icon but no convert button. A negative count only
     * reaches the else branch, where setCountInTitle resets it to 0.
     */
    private fun manageDeleteView() {
        if (count >= 0) {
            if (!isSelectionGone) {
                findViewById<AppCompatButton>(R.id.btnSelectContact).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvSelectAllContactImage)?.visibility = View.VISIBLE
                setCountInTitle()
                findViewById<AppCompatImageView>(R.id.ivSelect).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatImageView>(R.id.ivSelect).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.contacts)
            }
        } else {
            setCountInTitle()
            contactWithHeaderAdapter?.updateContactAdapter()
        }
    }

    /**
     * Tells the saved-files screen that it was reached from a new conversion, and which file type
     * to show.
     */
    private fun navigateToConvertedFileScreen() {
        val intent = Intent(this, ShowAllSavedFileActivity::class.java)
        intent.putExtra(isComeFromSaveFile, false)
        intent.putExtra(FILE_TYPE, fileType)
        navigateToDifferentScreen(intent)
    }

    /**
     * Returns false when the PDF could not be written, e.g. to a folder that does not exist.
     */
    private fun savePdfContactFile(filePath: File): Boolean {
        val document = PDDocument()
        val page = PDPage(PDRectangle.A4)
        document.addPage(page)
        // Taken before drawing so the header total matches the rows createContactTable builds from
        // the same list.
        val totalContact = lstSelectedContact.size
        try {
            val contentStream = PDPageContentStream(document, page)
            contentStream.beginText()
            contentStream.setNonStrokingColor(15, 38, 192)
            contentStream.setFont(PDType1Font.HELVETICA_BOLD, 16f)
            // The two header lines, the total and then the date, start at x=50, at 50 and 80
            // points below the top edge of the A4 page.
            contentStream.newLineAtOffset(50f, page.mediaBox.height - 50)
            contentStream.showText(getString(R.string.total_contact) + " : " + totalContact)
            contentStream.endText()

            contentStream.beginText()
            contentStream.setNonStrokingColor(15, 38, 192)
            contentStream.setFont(PDType1Font.HELVETICA_BOLD, 16f)
            contentStream.newLineAtOffset(50f, page.mediaBox.height - 80)
            // Twelve-hour clock with an AM/PM marker, in the device's default locale.
            val sdf = SimpleDateFormat("dd/MM/yyyy   hh:mm:ss aa")
            val currentDate = sdf.format(Date())
            contentStream.showText(getString(R.string.date) + " : " + currentDate)
            contentStream.endText()

            // The table is built at this point from lstSelectedContact and drawn through the same
            // content stream as the header lines.
            tableDrawer = TableDrawer(
                document,
                page,
                100f,
                page.mediaBox.height - 100,
                contentStream,
                createContactTable(),
                page.mediaBox.height - 50f
            )
            tableDrawer?.draw()
            // Saving and closing are separate: the finally block closes the document on both the
            // success and the failure path.
            document.save(filePath)
            return true
        } catch (e: Exception) {
            e.message
            return false
        } finally {
            document.close()
        }
    }

    /**
     * Writes a blank line, the total, the date and a header row, then one row per selected
     * contact. Names are padded to a common width so the numbers line up. Any I/O error propagates
     * to the runCatching in createContactFile.
     */
    private fun saveTextContactFile(filePath: File) {
        val file = FileWriter(filePath)
        val bufferedWriter = BufferedWriter(file)
        bufferedWriter.newLine()
        bufferedWriter.write("Total Contacts : " + lstSelectedContact.size)
        bufferedWriter.newLine()
        bufferedWriter.write("Date: " + currentTimeInString)
        bufferedWriter.newLine()
        // maxSpace is the longest name of the loaded contacts, and at least the header's "Name".
        val maxSpace = maxOf(4, lstContactData.maxOfOrNull { it.name.length } ?: 0)
        // Worked example: for names "Ann" and "Alice", maxSpace is 5. The header is three spaces,
        // "Name" and two spaces. "Ann" gets three spaces after it and "Alice" gets one, so every
        // number starts at the same column.
        bufferedWriter.write(getSpace(2) + "Name" + getSpace(maxSpace - 4) + "Number")
        bufferedWriter.newLine()

        for (contactModel in lstSelectedContact) {
            val space = maxSpace - contactModel.name.length
            val text = getSpace(2) + contactModel.name + getSpace(space) + contactModel.phone
            bufferedWriter.write(text)
            bufferedWriter.newLine()
        }
        bufferedWriter.close()
        file.close()
    }

    /**
     * The BEGIN, VERSION and END lines come from string resources and are written without added
     * line breaks, so those resources must carry their own.
     */
    private fun saveVcfContactFile(filePath: File) {
        val file = FileWriter(filePath)
        val bufferedWriter = BufferedWriter(file)
        // One vCard per selected contact, with a TEL line for each of its joined numbers. FN and
        // TEL lines end in CRLF, the line break the vCard format uses.
        for (contactModel in lstSelectedContact) {
            bufferedWriter.write(getString(R.string.begin_vcard))
            bufferedWriter.write(getString(R.string.vcard_version))
            bufferedWriter.write("FN:" + contactModel.name + "\r\n")
            // A contact with no numbers has an empty phone string, whose split gives [""], so it
            // still gets one empty TEL line.
            for (number in contactModel.phone.split(",")) {
                bufferedWriter.write("TEL:" + number + "\r\n")
            }
            bufferedWriter.write(getString(R.string.end_vcard))
        }
        bufferedWriter.close()
        file.close()
    }

    /**
     * Marks every loaded contact, sets count to the full size and shows the all-selected icon.
     */
    private fun selectAllContacts() {
        for (contactModel in lstContactData) {
            contactModel.isSelect = true
        }
        findViewById<AppCompatImageView>(R.id.ivSelect).setImageResource(R.drawable.ic_white_selectall_contacts)
        count = lstContactData.size
        setCountInTitle()
        contactWithHeaderAdapter?.updateContactAdapter()
    }

    /**
     * Created before contacts load, with the still-empty header list; updateAdapter later supplies
     * the filled one.
     */
    private fun setAdapter() {
        contactWithHeaderAdapter =
            ContactWithHeaderAdapter(this, lstContactWithHeader, this)
        findViewById<CustomRecyclerView>(R.id.rvContactWithHeader)?.adapter =
            contactWithHeaderAdapter
    }

    /**
     * A count of zero or less is reset to 0 and hides the select icon, the convert button and
     * ivSelectfiles. The select-all text stays visible only if there are contacts to select again.
     */
    private fun setCountInTitle() {
        if (count <= 0) {
            count = 0
            findViewById<AppCompatTextView>(R.id.tvTitle)?.text =
                "$count ${getString(R.string.selected)}"
            findViewById<AppCompatImageView>(R.id.ivSelect)?.visibility = View.INVISIBLE
            findViewById<AppCompatButton>(R.id.btnSelectContact)?.visibility = View.GONE
            if(lstContactData.isEmpty()){
                findViewById<AppCompatTextView>(R.id.tvSelectAllContactImage)?.visibility = View.GONE
            }else{
                findViewById<AppCompatTextView>(R.id.tvSelectAllContactImage)?.visibility = View.VISIBLE
            }
            findViewById<AppCompatImageView>(R.id.ivSelectfiles)?.visibility = View.GONE
        } else {
            findViewById<AppCompatTextView>(R.id.tvTitle)?.text =
                "$count ${getString(R.string.selected)}"
        }
    }

    /**
     * This activity's onClick handles all four views, told apart by id.
     */
    private fun setOnClickListener() {
        findViewById<AppCompatImageView>(R.id.ivSelect).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<AppCompatTextView>(R.id.tvTapToModify)?.setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.btnSelectContact)?.setOnClickListener(this)
    }

    private fun setUpToolBar() {
        findViewById<AppCompatTextView>(R.id.tvTitle)?.text =
            getString(R.string.select_contacts)
    }

    /**
     * Drags the handle along the x axis, following the finger. Threshold worked example: with a
     * 1080 px screen and a 120 px handle, the threshold is 1080 − 80 = 1000. A finger at rawX 600
     * places the handle at 600 − 120 = 480. The handle moves only when that value is above 30, and
     * passing the threshold starts file creation once.
     */
    private fun swipeAnimation() {
        var newX = 0f
        findViewById<AppCompatImageView>(R.id.ivContactSwipe).setOnTouchListener { view, motionEvent ->
            // Read on touch, once the hint has been laid out; in onCreate it would still be 0.
            swipeTextXPosition =
                getLocationOnScreen(findViewById(R.id.tvSwipeToConvert)).x
            val displayMetrics: DisplayMetrics = resources.displayMetrics
            val width =
                findViewById<AppCompatImageView>(R.id.ivContactSwipe)!!.width.toFloat()
            val mScreenWidthPx =
                displayMetrics.widthPixels.toFloat()
            when (motionEvent.action) {
                MotionEvent.ACTION_MOVE -> {
                    newX = motionEvent.rawX
                    if (motionEvent.rawX < mScreenWidthPx - (width / 1.5)) {
                        val finalValue = min(mScreenWidthPx, (motionEvent.rawX - width))
                        if (finalValue > 30f) {
                            // The hint and its animation are hidden once the handle has passed the
                            // hint's left edge by one handle width.
                            if (finalValue > (swipeTextXPosition + width)) {
                                findViewById<AppCompatTextView>(R.id.tvSwipeToConvert)?.visibility =
                                    View.GONE
                                findViewById<LottieAnimationView>(R.id.lavFileSwipe)?.visibility =
                                    View.GONE
                            }
                            findViewById<AppCompatImageView>(R.id.ivContactSwipe).animate()
                                .x(
                                    finalValue
                                )
                                .setDuration(0).start()
                        }
                    } else {
                        if (!isSwipeAnimationDone) {
                            isSwipeAnimationDone = true
                            createContactFile()
                        } else {
                            findViewById<AppCompatTextView>(R.id.tvSwipeToConvert)?.visibility =
                                View.GONE
                            findViewById<LottieAnimationView>(R.id.lavFileSwipe)?.visibility =
                                View.GONE
                        }
                    }

                }

                // newX keeps the last move position, so releasing short of the threshold snaps the
                // handle back and restores the hint after a delay. Releasing past it leaves the
                // handle where it is.
                MotionEvent.ACTION_UP -> {
                    if (newX < mScreenWidthPx - (width / 1.5)) {
                        findViewById<AppCompatImageView>(R.id.ivContactSwipe).animate()
                            .x(30f)
                            .setDuration(100).start()
                        visibleSwipeText()
                    }
                }
            }
            // performClick keeps accessibility click handling working. Returning true consumes
            // every touch event on the handle.
            view.performClick()
            true
        }
    }

    /**
     * Pushes the grouped list built by getContact into the adapter.
     */
    private fun updateAdapter() {
        contactWithHeaderAdapter?.updateAdapter(lstContactWithHeader)
    }

    /**
     * The ticks do nothing; the timer only delays re-showing the hint by 750 ms, after the 100 ms
     * snap-back animation.
     */
    private fun visibleSwipeText() {
        object : CountDownTimer(750, 50) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                findViewById<AppCompatTextView>(R.id.tvSwipeToConvert)?.visibility = View.VISIBLE
                findViewById<LottieAnimationView>(R.id.lavFileSwipe)?.visibility = View.VISIBLE
            }
        }.start()
    }

    /**
     * Toggles one contact and moves count by one. Icon example with 10 contacts: deselecting from
     * 10 gives 9, which is at most 9, so the unselected icon shows. Selecting back up to 10 is
     * above 9, so the all-selected icon returns.
     */
    override fun longClickContactSelection(contactModel: ContactModel) {
        if (contactModel.isSelect) {
            contactModel.isSelect = false
            this.count--
            if (this.count <= 0) {
                isMultipleSelect = false
            }
            if (this.count <= lstContactData.size - 1) {
                findViewById<AppCompatImageView>(R.id.ivSelect).setImageResource(
                    R.drawable.ic_white_unselect_all_contacts
                )
            }
        } else {
            contactModel.isSelect = true
            this.count++
            if (this.count > lstContactData.size - 1) {
                findViewById<AppCompatImageView>(R.id.ivSelect).setImageResource(
                    R.drawable.ic_white_selectall_contacts
                )
            }
        }
        manageDeleteView()
        contactWithHeaderAdapter?.updateContactAdapter()
    }

    override fun getCallBack(): Complete {
        return this
    }

    override fun onComplete() {}

    /**
     * On the list screen back works normally. On the conversion panel back asks before discarding,
     * and once a swipe has started file creation, back presses do nothing.
     */
    override fun onBackPressed() {
        if (!isConvertedContactScreen) {
            super.onBackPressed()
        } else {
            if (!isSwipeAnimationDone) {
                showDialogForDiscardFile(
                    this,
                    getString(R.string.discard_title),
                    getString(R.string.discard_message),
                    getString(R.string.cancel),
                    getString(R.string.discard),
                ) {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ivBack -> {
                onBackPressed()
            }

            R.id.ivSelect -> {
                // Toggle rule: any unselected contact means the icon selects all; with everything
                // selected it deselects all.
                if (this.count < lstContactData.size) {
                    findViewById<AppCompatButton>(R.id.btnSelectContact).visibility = View.VISIBLE
                    selectAllContacts()
                } else {
                    deselectAllContacts()
                }
            }

            R.id.btnSelectContact -> {
                // Default name is "contactBackup_" plus the current date, numbered "(1)", "(2)"...
                // until the swipe's own check finds it unused.
                val defaultName = "contactBackup_${currentTimeInDate}"
                var suggestedName = defaultName
                var index = 1
                while (isFileNameUsed(suggestedName)) {
                    suggestedName = "$defaultName(${index++})"
                }
                // The cursor is placed at the end of the suggested name so typing appends to it.
                findViewById<AppCompatEditText>(R.id.edtFileName)?.setText(suggestedName)
                findViewById<AppCompatEditText>(R.id.edtFileName)?.setSelection(
                    findViewById<AppCompatEditText>(R.id.edtFileName)?.text.toString().trim().length
                )
                findViewById<ConstraintLayout>(R.id.clContact).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.clConvertContact).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.tvSelectAllContactImage).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.ivSelect).visibility = View.GONE
                isConvertedContactScreen = true
                // Only the three known types restyle the panel; any other value keeps the title
                // set just before and the layout's defaults.
                if (fileType == PDF_FILE) {
                    findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.contact_to_pdf)
                    findViewById<AppCompatTextView>(R.id.tvContactToPdf).text = "$count" + " ${getString(
                        R.string.contact_to_pdf
                    )}"
                    findViewById<AppCompatImageView>(R.id.ivContactType).setImageResource(R.drawable.ic_pdf_file)
                    findViewById<AppCompatImageView>(R.id.ivFileType).setImageResource(R.drawable.ic_pdf_file)
                    findViewById<ConstraintLayout>(R.id.cvFileConverting).background =
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.drawable_pdf_home_bg
                        )
                } else if (fileType == TEXT_FILE) {
                    findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.contact_to_text)
                    findViewById<AppCompatTextView>(R.id.tvContactToPdf).text = "$count" + " ${getString(
                        R.string.contact_to_text
                    )}"
                    findViewById<AppCompatImageView>(R.id.ivContactType).setImageResource(R.drawable.ic_text_file)
                    findViewById<AppCompatImageView>(R.id.ivFileType).setImageResource(R.drawable.ic_text_file)
                    findViewById<ConstraintLayout>(R.id.cvFileConverting).background =
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.drawable_text_home_bg
                        )
                } else if (fileType == VCF_FILE) {
                    findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.contact_to_vcf)
                    findViewById<AppCompatTextView>(R.id.tvContactToPdf).text = "$count" + " ${getString(
                        R.string.contact_to_vcf
                    )}"
                    findViewById<AppCompatImageView>(R.id.ivContactType).setImageResource(R.drawable.ic_vcf_file)
                    findViewById<AppCompatImageView>(R.id.ivFileType).setImageResource(R.drawable.ic_vcf_file)
                    findViewById<ConstraintLayout>(R.id.cvFileConverting).background =
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.drawable_saved_all_files_bg
                        )
                }
            }

            // Returns to the list without touching selections, so the same contacts stay chosen,
            // and refreshes the count title.
            R.id.tvTapToModify -> {
                findViewById<ConstraintLayout>(R.id.clContact).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.clConvertContact).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.tvSelectAllContactImage).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.ivSelect).visibility = View.VISIBLE
                isConvertedContactScreen = false
                setCountInTitle()
                hideKeyboard(this, findViewById<AppCompatEditText>(R.id.edtFileName))
            }
        }
    }

    override fun singleClickContactSelection(position: Int) {}

    /**
     * Cancels loading and writing. A cancelled writer does not switch to Main afterwards, so no
     * navigation happens after destroy.
     */
    override fun onDestroy() {
        scope.cancel()
        scopeForCreateFile.cancel()

        super.onDestroy()
    }

}
