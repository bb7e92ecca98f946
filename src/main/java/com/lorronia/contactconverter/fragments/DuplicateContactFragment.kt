/*
 * Finds phone numbers that appear on more than one contact row of one account, lets the user pick
 * rows to remove, saves the picked rows to a vCard file and then deletes them. makeMultiCheckData
 * and makeUnCheckData query the phone data rows, group them by number with spaces stripped, and
 * pass the groups to DuplicateContactAdapter. The adapter reports selection counts back through
 * duplicateContactSize. The delete card runs deleteContact, which checks permissions and the
 * selected count, asks for confirmation and starts DuplicateContactBackupAsynsTask; only a
 * successful backup goes on to DuplicateContactDeleteAsyncTask. Both tasks read the selection
 * straight from the adapter's duplicateContact list, so the ticks it holds at that moment decide
 * what is saved and removed.
 */
package com.lorronia.contactconverter.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.ContentResolver
import android.content.pm.PackageManager
import android.database.Cursor
import android.os.AsyncTask
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import com.common.module.storage.AppPref
import com.common.module.view.CustomRecyclerView
import com.lorronia.contactconverter.PhUtilsKt
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.activities.ContactListActivity
import com.lorronia.contactconverter.adapter.DuplicateContactAdapter
import com.lorronia.contactconverter.datalayers.model.ContactDataModel
import com.lorronia.contactconverter.datalayers.model.DuplicateContactModel
import com.lorronia.contactconverter.utils.extensions.ACCOUNT_NAME
import com.lorronia.contactconverter.utils.extensions.ContactsUtil
import com.lorronia.contactconverter.utils.extensions.PERMISSION_CONTACT_READ_CODE
import com.lorronia.contactconverter.utils.extensions.getDeletedContactBackupFileName
import com.lorronia.contactconverter.utils.extensions.hasPermissions
import com.lorronia.contactconverter.utils.extensions.requestPermission
import com.lorronia.contactconverter.utils.extensions.showDialogForDiscardFile
import com.lorronia.contactconverter.utils.extensions.isConnectingToInternet
import com.lorronia.contactconverter.utils.extensions.vcfType
import com.lorronia.contactconverter.utils.logger.errorLog

import ezvcard.VCard
import ezvcard.property.Classification
import ezvcard.property.FormattedName
import ezvcard.property.Telephone

import java.io.File
import java.io.FileOutputStream

/**
 * Implements the adapter's DuplicateContactCount callback so the adapter can push the number of
 * ticked rows into this fragment; the host must be a ContactListActivity, because several methods
 * cast activity to it.
 */
class DuplicateContactFragment : Fragment(),
    DuplicateContactAdapter.DuplicateContactCount {

    /**
     * Account whose rows are scanned. onViewCreated reads it from the ACCOUNT_NAME intent extra
     * before any query runs, and both queries pass it to getAccountSelection and bind it as the
     * only selection argument.
     */
    private var accountName: String? = null
    var viewIn: View? = null
    /**
     * Holds only the rows whose number exactly repeats an earlier row's number, not the first
     * occurrences. Each make…Data call refills it, isContactListEmpty answers from it, and an
     * empty list hides the delete card.
     */
    var lstDuplicateContact = ArrayList<ContactDataModel>()
    /**
     * vCard file that backupDuplicateContact appends to; a new file name is fetched on every
     * backup.
     */
    private var generatedBackupFile: File? = null
    var rvDuplicateContact: CustomRecyclerView? = null
    var tvDelete: AppCompatTextView? = null
    var cvDelete: CardView? = null
    private var duplicateContactAdapter: DuplicateContactAdapter? = null
    /**
     * Groups built with the default selection. Besides feeding the adapter, they are the baseline
     * duplicateContactSize compares against when deciding whether to tick the header checkbox.
     */
    var lstSelectedDuplicateContact = ArrayList<DuplicateContactModel>()
    /**
     * The same groups with nothing selected, built once in onViewCreated and reused by
     * setAllContactUnSelected.
     */
    var lstUnSelectedDuplicateContact = ArrayList<DuplicateContactModel>()
    var llEmptyViewMain: LinearLayout? = null
    /**
     * Number of selected rows, set by getContactCount and by the adapter callback; deleteContact
     * will not start while it is zero.
     */
    private var duplicateContactSize: Int = 0
    /**
     * Kept in a field so onPostExecute can either show the success message or cancel it.
     */
    private var toast: Toast? = null

    /**
     * Both are required: reading builds the groups, writing removes rows.
     */
    private val PERMISSION_CONTACT = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS
    )

    /**
     * First stage of deletion. It writes the selected rows to a backup file off the main thread
     * and starts the delete stage only on success, so a failed backup leaves the contacts
     * untouched.
     */
    inner class DuplicateContactBackupAsynsTask() : AsyncTask<Void, Void, Boolean>() {

        // Created with the activity when the task object is constructed, so the task has to be
        // built while the fragment is attached.
        var progressDialogForContactBackup: ProgressDialog? = ProgressDialog(activity)

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialogForContactBackup!!.setMessage(getString(R.string.loading))
            progressDialogForContactBackup!!.show()
            // Not cancelable, so the user cannot dismiss the dialog while the file is being
            // written.
            progressDialogForContactBackup!!.setCancelable(false)
        }

        // backupDuplicateContact rethrows its errors. Catching them here turns any failure into
        // false, which onPostExecute reads as "do not delete".
        override fun doInBackground(vararg params: Void?): Boolean {
            try {
                backupDuplicateContact()
                return true
            } catch (e: Exception) {
                e.message
            }
            return false
        }

        // Dismisses the dialog before chaining; on false the user is returned to the list and
        // nothing is deleted.
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            if (progressDialogForContactBackup != null) {
                progressDialogForContactBackup!!.dismiss()
                if (result) {
                    // A fresh task object is needed, because an AsyncTask instance can be executed
                    // only once.
                    DuplicateContactDeleteAsyncTask().execute()
                }
            }
        }
    }

    /**
     * Second stage: removes the selected phone rows, then closes the screen and reports success.
     */
    inner class DuplicateContactDeleteAsyncTask : AsyncTask<Void, Void, Boolean>() {

        var progressDialogForContactDelete: ProgressDialog? = ProgressDialog(activity)

        override fun onPreExecute() {
            super.onPreExecute()
            progressDialogForContactDelete!!.setMessage(getString(R.string.loading))
            progressDialogForContactDelete!!.show()
            progressDialogForContactDelete!!.setCancelable(false)
        }

        /**
         * Returns true unless deleteDuplicateContact itself throws. Errors inside deleteRawContact
         * are swallowed there, so one row failing does not make the result false.
         */
        override fun doInBackground(vararg params: Void?): Boolean {
            try {
                deleteDuplicateContact()
                return true
            } catch (e: Exception) {
                e.message
            }
            return false
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            if (progressDialogForContactDelete != null) {
                progressDialogForContactDelete!!.dismiss()
                if (result) {
                    // On success the task records an analytics event, signals a happy moment,
                    // leaves the screen with a back press and stores the DELETE_DUPLICATE flag,
                    // all before the message is handled.
                    PhUtilsKt.sendAnalyticsEvent("duplicated")
                    PhUtilsKt.onHappyMoment(requireActivity() as AppCompatActivity)
                    activity!!.onBackPressed()
                    AppPref.getInstance().setValue("DELETE_DUPLICATE", true)
                    toast = Toast.makeText(activity,getString(R.string.contact_delete_success), Toast.LENGTH_SHORT)
                    toast?.setGravity(Gravity.CENTER, 0, 0)
                    // The message is shown when offline, or when online with an active purchase;
                    // online without a purchase the toast is cancelled instead of shown.
                    if (isConnectingToInternet(activity!!)) {
                        if(!( PhUtilsKt.hasActivePurchase())){
                            toast!!.cancel()
                        } else {
                            toast!!.show()
                        }
                    }else{
                        toast!!.show()
                    }
                }
            }
        }
    }

    /**
     * Writes one vCard per selected row, holding the display name, the account name as
     * classification and the number. The stream is opened in append mode for each card, so all
     * cards follow one another in a single file; three selected rows give one file with three
     * vCards in a row.
     */
    private fun backupDuplicateContact() {
        try {
            if (activity != null) {
                generatedBackupFile =
                    getDeletedContactBackupFileName(activity!!, vcfType)
                // Walks the adapter's current groups, so the rows the user ticked or unticked in
                // the list are the ones saved.
                duplicateContactAdapter!!.duplicateContact.forEachIndexed { indexOne, duplicateContactModel ->
                    duplicateContactModel.getItems().forEachIndexed { indexTwo, contactDataModel ->
                        if (contactDataModel.isSelected()) {
                            val vCard = VCard()
                            vCard.formattedName = FormattedName(contactDataModel.getContactName())
                            vCard.classification = Classification(contactDataModel.getAccountName())
                            vCard.addTelephoneNumber(Telephone(contactDataModel.getContactNumber()))
                            // use closes the stream after each card, even when writing throws.
                            FileOutputStream(generatedBackupFile!!.absolutePath, true).use { vCard.write(it) }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.message
            // Passed on, so that no contact is deleted without its backup.
            throw e
        }
    }

    /**
     * Called by the delete button. Without both contact permissions it requests them under
     * PERMISSION_CONTACT_READ_CODE, and onRequestPermissionsResult calls back here once all are
     * granted. With the permissions, a zero count only shows a hint; otherwise a confirmation
     * dialog is shown, and its trailing lambda starts the backup task.
     */
    fun deleteContact() {
        activity?.let {
            if (activity != null && it.hasPermissions(
                    PERMISSION_CONTACT
                )
            ) {
                // duplicateContactSize has to be current here: setAdapter sets it through
                // getContactCount, and every adapter callback updates it.
                if (duplicateContactSize != 0) {
                    showDialogForDiscardFile(
                        activity!!,
                        activity!!.getString(R.string.delete_title),
                        activity!!.getString(R.string.delete_message),
                        activity!!.getString(R.string.cancel),
                        activity!!.getString(R.string.delete)
                    ) {
                        DuplicateContactBackupAsynsTask().execute()
                    }
                } else {
                    Toast.makeText(
                        activity,
                        R.string.select_duplicate_contact,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else {
                requestPermission(
                    PERMISSION_CONTACT,
                    PERMISSION_CONTACT_READ_CODE
                )
            }
        }
    }

    /**
     * Runs on the delete task's background thread. Each selected row is removed by its phone data
     * id. The else branch changes nothing and only logs unselected rows that belong to a group
     * where some row is selected.
     */
    private fun deleteDuplicateContact() {
        duplicateContactAdapter!!.duplicateContact.forEachIndexed { indexOne, duplicateContactModel ->
            duplicateContactModel.getItems().forEachIndexed { indexTwo, contactDataModel ->
                if (contactDataModel.isSelected()) {
                    deleteRawContact(contactDataModel.getNumberId())
                    errorLog("select number id- ", "" + contactDataModel.getNumberId())
                } else {
                    var isContainItem = false
                    // Scans the whole group again for each unselected row to learn whether any
                    // sibling is selected.
                    duplicateContactModel.getItems().forEachIndexed { indexThree, contactDataModel ->
                        if (contactDataModel.isSelected()) {
                            isContainItem = true
                        }
                    }
                    if (isContainItem) {
                        errorLog("un select number id - ", "" + contactDataModel.getNumberId())
                    }
                }
            }
        }
    }

    @SuppressLint("Recycle")
    private fun deleteRawContact(contactId: String) {
        try {
            val cursor: Cursor? = activity?.contentResolver?.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone._ID +
                        "=" + contactId, null, null
            )
            while (cursor != null && cursor.moveToNext()) {
                try {
                    // Only the selected phone row goes: its contact may also hold the kept row.
                    activity?.contentResolver?.delete(
                        ContactsContract.Data.CONTENT_URI, ContactsContract.CommonDataKinds.Phone._ID +
                                "=" + contactId, null
                    )
                } catch (e: Exception) {
                    e.message
                }
            }
            // Closed only after the loop; when the query itself throws, there is no cursor to
            // close.
            cursor?.close()
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Counts the ticked rows across the adapter's groups, stores the total in duplicateContactSize
     * and returns it for the delete label. Groups of 3 and 2 rows with the default selection give
     * 2 + 1 = 3.
     */
    private fun getContactCount(): Int {
        duplicateContactSize = 0
        duplicateContactAdapter!!.duplicateContact.forEachIndexed { indexOne, duplicateContactModel ->
            duplicateContactModel.getItems().forEachIndexed { indexTwo, contactDataModel ->
                if (contactDataModel.isSelected()) {
                    duplicateContactSize++
                }
            }
        }
        return duplicateContactSize
    }

    /**
     * Called by the adapter when the selection changes. The header checkbox is ticked only when
     * the selected count equals that of the default selection, every row of a group but its first;
     * zero or any other count unticks it.
     */
    override fun duplicateContactSize(duplicateContactSize: Int) {
        this.duplicateContactSize = duplicateContactSize
        if (duplicateContactSize == 0) {
            (activity as ContactListActivity).setSelectCheckBox(false)
        } else if (lstSelectedDuplicateContact.sumOf { it.getItems().size - 1 } == duplicateContactSize) {
            (activity as ContactListActivity).setSelectCheckBox(true)
        } else {
            (activity as ContactListActivity).setSelectCheckBox(false)
        }
        // The label always shows the live count: the delete_duplicate string, two spaces, then the
        // number.
        tvDelete!!.text = getString(R.string.delete_duplicate)+"  "+ duplicateContactSize.toString()
    }

    /**
     * True when no number repeats exactly in the account, since lstDuplicateContact holds only the
     * repeated rows.
     */
    fun isContactListEmpty(): Boolean {
        return lstDuplicateContact.isEmpty()
    }

    /**
     * Binds the list, the delete label, the delete card and the shared empty view, and wires the
     * card's click to deleteContact.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.viewIn = inflater.inflate(R.layout.fragment_duplicate_contact, container, false)
        rvDuplicateContact = viewIn?.findViewById(R.id.rvDuplicateContact)
        tvDelete = viewIn?.findViewById(R.id.tvDelete)
        llEmptyViewMain = viewIn?.findViewById(com.common.module.R.id.llEmptyViewMain)
        cvDelete = viewIn?.findViewById(R.id.cvDelete)
        cvDelete?.setOnClickListener { deleteContact() }
        return viewIn!!
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Handles only the request made in deleteContact.
        if (requestCode == PERMISSION_CONTACT_READ_CODE) {
            val permittedList = ArrayList<String>()
            for (i in grantResults.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permittedList.add(permissions[i])
                }
            }
            // Every requested permission must be granted. An empty result array passes this size
            // test because 0 == 0, and the isNotEmpty check then keeps it from restarting the
            // delete.
            if (permittedList.size == grantResults.size) {
                if (grantResults.isNotEmpty()) {
                    // The delete asks for confirmation again, now that it may go ahead.
                    deleteContact()
                }
            } else {
                val msg = getString(R.string.contact_permission_msg)
                val exit = getString(R.string.exit)
                showPermissionRequiredInfoDialog(
                    PERMISSION_CONTACT_READ_CODE,
                    msg,
                    "",
                    exit,
                    PERMISSION_CONTACT
                )
            }
        }
    }


    /**
     * Order matters here. accountName must be read before the queries, and the selected groups are
     * built and shown first. makeUnCheckData then runs a second query and refills
     * lstDuplicateContact.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity?.intent != null) {
            accountName = activity?.intent?.getStringExtra(ACCOUNT_NAME)
        }
        lstSelectedDuplicateContact = makeMultiCheckData()
        setAdapter(lstSelectedDuplicateContact)
        lstUnSelectedDuplicateContact = makeUnCheckData()
    }

    /**
     * Builds the default groups in three passes. First, a row whose number exactly equals a number
     * already seen, spaces included, goes to lstDuplicateContact; any other row joins the distinct
     * list. Second, the repeated rows are reduced to one header per number with spaces stripped.
     * Third, each header collects every row whose stripped number matches, leaving the first match
     * unticked and ticking the rest.
     */
    private fun makeMultiCheckData(): ArrayList<DuplicateContactModel> {
        lstDuplicateContact.clear()
        val allContactModel = ArrayList<ContactDataModel>()
        val distinctHeaderContactModel = ArrayList<ContactDataModel>()
        val duplicateContactModel = ArrayList<ContactDataModel>()
        val lstAllGroup = ArrayList<DuplicateContactModel>()
        val contentResolver: ContentResolver? = activity?.contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )
        // Only rows whose account_name equals the ACCOUNT_NAME intent extra are read; "Phone" also
        // stands for the rows with no account.
        val cursor = contentResolver!!.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            ContactsUtil.getAccountSelection(accountName),
            arrayOf(accountName),
            null
        )
        val columnId =
            cursor!!.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)
        val columnDisplayName =
            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val columnNumber =
            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        // Reads every phone row of the account in the order the provider returns them; that order
        // decides which row of a group is kept.
        while (cursor.moveToNext()) {
            val number = cursor.getString(columnNumber)
            val name = cursor.getString(columnDisplayName)
            val id = cursor.getString(columnId)
            val contactModel = ContactDataModel()
            contactModel.setNumberId(id)
            contactModel.setContactNumber(number)
            contactModel.setContactName(name)
            allContactModel.add(contactModel)
        }
        cursor.close()
        // numbers already seen go to lstDuplicateContact, first occurrences are kept apart
        allContactModel.forEachIndexed { indexFirst, model ->
            var isDuplicate = false
            // duplicateContactModel holds each exact number once, so a row matches at most one
            // entry here.
            duplicateContactModel.forEachIndexed { indexSecond, duplicateModel ->
                if (model.getContactNumber() == duplicateModel.getContactNumber()) {
                    val newModel = ContactDataModel()
                    newModel.setNumberId(allContactModel[indexFirst].getNumberId())
                    newModel.setContactName(allContactModel[indexFirst].getContactName())
                    newModel.setContactNumber(allContactModel[indexFirst].getContactNumber())
                    lstDuplicateContact.add(newModel)
                    isDuplicate = true
                }
            }
            if (!isDuplicate) {
                val contactModel = ContactDataModel()
                contactModel.setNumberId(allContactModel[indexFirst].getNumberId())
                contactModel.setContactName(allContactModel[indexFirst].getContactName())
                contactModel.setContactNumber(allContactModel[indexFirst].getContactNumber())
                duplicateContactModel.add(contactModel)
            }
        }
        // Example: rows id1 "123", id2 "1 23", id3 "123". Pass one puts id1 and id2 in the
        // distinct list and id3 in lstDuplicateContact. Here id3's stripped "123" becomes the only
        // header. Pass three then groups id1, id2 and id3, with id1 unticked, so two rows are
        // selected.
        lstDuplicateContact.forEachIndexed { indexFirst, duplicateModel ->
            val numWithOutSpace = duplicateModel.getContactNumber().replace(" ", "")
            var isNumberExist = false
            distinctHeaderContactModel.forEach { distinctHeaderContact ->
                val numberWithOutSpace = distinctHeaderContact.getContactNumber().replace(" ", "")
                if (numWithOutSpace == numberWithOutSpace) {
                    isNumberExist = true
                }
            }
            // Numbers that differ only by spaces and never repeat exactly, such as "123" and "1
            // 23" on their own, never reach lstDuplicateContact, so they get no header and no
            // group.
            if (!isNumberExist) {
                val newModel = ContactDataModel()
                newModel.setNumberId(lstDuplicateContact[indexFirst].getNumberId())
                newModel.setContactName(lstDuplicateContact[indexFirst].getContactName())
                newModel.setContactNumber(lstDuplicateContact[indexFirst].getContactNumber())
                distinctHeaderContactModel.add(newModel)
            }
        }

        // first entry of each group stays unselected, the rest are marked for deletion
        distinctHeaderContactModel.forEachIndexed { indexFirst, modelOne ->
            val numWithOutSpace = modelOne.getContactNumber().replace(" ", "")
            val childModel = ArrayList<ContactDataModel>()
            childModel.clear()
            // Counts the matches in this group; the match at index 0 in read order is the row that
            // is kept.
            var indexSelect: Int = 0
            allContactModel.forEachIndexed { indexSecond, modelTwo ->
                val numberWithOutSpace = modelTwo.getContactNumber().replace(" ", "")
                // A model is made for every row, but only the matching ones are added.
                val contactDataModel = ContactDataModel()
                if (numWithOutSpace == numberWithOutSpace) {
                    contactDataModel.setNumberId(allContactModel[indexSecond].getNumberId())
                    contactDataModel.setContactName(allContactModel[indexSecond].getContactName())
                    contactDataModel.setContactNumber(allContactModel[indexSecond].getContactNumber())
                    if (indexSelect == 0) {
                        contactDataModel.setSelected(false)
                    } else {
                        contactDataModel.setSelected(true)
                    }
                    childModel.add(contactDataModel)
                    indexSelect++
                }
            }
            // Each group is titled with its header's name, which comes from the first repeated row
            // and not from the unticked kept row.
            lstAllGroup.add(
                DuplicateContactModel(
                    distinctHeaderContactModel[indexFirst].getContactName(),
                    childModel
                )
            )
        }
        // Shows a zero count at once when no number repeats.
        if (lstAllGroup.isEmpty()) {
            tvDelete!!.text = getString(R.string.delete_duplicate)+"  0"
        }
        // With no exact repeat there is nothing to delete, so the delete card is hidden.
        if (lstDuplicateContact.isEmpty()) {
            cvDelete?.visibility = View.GONE
        }
        (activity as ContactListActivity).setSearchVisibility()
        return lstAllGroup
    }

    /**
     * Runs the same query and grouping as makeMultiCheckData, but every row starts unticked. It
     * also refills lstDuplicateContact and leaves the delete card and the search visibility as
     * they are.
     */
    private fun makeUnCheckData(): ArrayList<DuplicateContactModel> {
        lstDuplicateContact.clear()
        val allContactModel = ArrayList<ContactDataModel>()
        val distinctHeaderContactModel = ArrayList<ContactDataModel>()
        val duplicateContactModel = ArrayList<ContactDataModel>()
        val lstAllGroup = ArrayList<DuplicateContactModel>()
        val contentResolver: ContentResolver? = activity?.contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )
        val cursor = contentResolver!!.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            ContactsUtil.getAccountSelection(accountName),
            arrayOf(accountName),
            null
        )
        val columnId =
            cursor!!.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)
        val columnDisplayName =
            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val columnNumber =
            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        while (cursor.moveToNext()) {
            val number = cursor.getString(columnNumber)
            val name = cursor.getString(columnDisplayName)
            val id = cursor.getString(columnId)
            val contactModel = ContactDataModel()
            contactModel.setNumberId(id)
            contactModel.setContactNumber(number)
            contactModel.setContactName(name)
            allContactModel.add(contactModel)
        }
        cursor.close()
        allContactModel.forEachIndexed { indexFirst, model ->
            var isDuplicate = false
            duplicateContactModel.forEachIndexed { indexSecond, duplicateModel ->
                if (model.getContactNumber() == duplicateModel.getContactNumber()) {
                    val newModel = ContactDataModel()
                    newModel.setNumberId(allContactModel[indexFirst].getNumberId())
                    newModel.setContactName(allContactModel[indexFirst].getContactName())
                    newModel.setContactNumber(allContactModel[indexFirst].getContactNumber())
                    lstDuplicateContact.add(newModel)
                    isDuplicate = true
                }
            }
            if (!isDuplicate) {
                val contactModel = ContactDataModel()
                contactModel.setNumberId(allContactModel[indexFirst].getNumberId())
                contactModel.setContactName(allContactModel[indexFirst].getContactName())
                contactModel.setContactNumber(allContactModel[indexFirst].getContactNumber())
                duplicateContactModel.add(contactModel)
            }
        }
        lstDuplicateContact.forEachIndexed { indexFirst, duplicateModel ->
            val numWithOutSpace = duplicateModel.getContactNumber().replace(" ", "")
            var isNumberExist = false
            distinctHeaderContactModel.forEach { distinctHeaderContact ->
                val numberWithOutSpace = distinctHeaderContact.getContactNumber().replace(" ", "")
                if (numWithOutSpace == numberWithOutSpace) {
                    isNumberExist = true
                }
            }
            if (!isNumberExist) {
                val newModel = ContactDataModel()
                newModel.setNumberId(lstDuplicateContact[indexFirst].getNumberId())
                newModel.setContactName(lstDuplicateContact[indexFirst].getContactName())
                newModel.setContactNumber(lstDuplicateContact[indexFirst].getContactNumber())
                distinctHeaderContactModel.add(newModel)
            }
        }

        // No indexSelect here, since no row is pre-ticked.
        distinctHeaderContactModel.forEachIndexed { indexFirst, modelOne ->
            val numWithOutSpace = modelOne.getContactNumber().replace(" ", "")
            val childModel = ArrayList<ContactDataModel>()
            childModel.clear()
            allContactModel.forEachIndexed { indexSecond, modelTwo ->
                val numberWithOutSpace = modelTwo.getContactNumber().replace(" ", "")
                val contactDataModel = ContactDataModel()
                if (numWithOutSpace == numberWithOutSpace) {
                    contactDataModel.setNumberId(allContactModel[indexSecond].getNumberId())
                    contactDataModel.setContactName(allContactModel[indexSecond].getContactName())
                    contactDataModel.setContactNumber(allContactModel[indexSecond].getContactNumber())
                    contactDataModel.setSelected(false)
                    childModel.add(contactDataModel)
                }
            }
            lstAllGroup.add(
                DuplicateContactModel(
                    distinctHeaderContactModel[indexFirst].getContactName(),
                    childModel
                )
            )
        }
        if (lstAllGroup.isEmpty()) {
            tvDelete!!.text = getString(R.string.delete_duplicate) +"  0"
        }
        return lstAllGroup
    }


    /**
     * Replaces the adapter on each call, passing this fragment as its count listener. It sets the
     * label from a fresh getContactCount so that duplicateContactSize matches the list on screen.
     * Any exception is swallowed, leaving the views as far as they had been updated.
     */
    fun setAdapter(lstDuplicateContact: ArrayList<DuplicateContactModel>) {
        try {
            if (activity != null) {
                duplicateContactAdapter = DuplicateContactAdapter(
                    lstDuplicateContact,
                    activity!!,
                    this@DuplicateContactFragment
                )

                rvDuplicateContact!!.setEmptyView(llEmptyViewMain)
                rvDuplicateContact!!.setEmptyData(activity!!.getString(R.string.contacts_not_found), false)
                rvDuplicateContact!!.adapter = duplicateContactAdapter
                tvDelete!!.text =
                    getString(R.string.delete_duplicate) + "  "+  getContactCount().toString()
            }
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * Queries the contacts again and rebuilds the default groups, so changed rows show up and
     * every row but the first of each group is ticked again.
     */
    fun setAllContactSelected() {
        lstSelectedDuplicateContact.clear()
        lstSelectedDuplicateContact = makeMultiCheckData()
        setAdapter(lstSelectedDuplicateContact)
    }

    /**
     * Flags are reset on each call, because these model objects are reused rather than rebuilt
     * from a new query.
     */
    fun setAllContactUnSelected() {
        lstUnSelectedDuplicateContact.forEach { model ->
            model.getItems()?.forEach {
                it.setSelected(false)
            }
        }
        setAdapter(lstUnSelectedDuplicateContact)
    }

    /**
     * An empty filter restores the adapter's full list; any other text goes to the adapter's
     * Filter. setAdapter must have run first, since the adapter is dereferenced with !!.
     */
    fun setFilter(filter: Editable) {
        if (filter.toString() == "") {
            duplicateContactAdapter!!.updateOriginalList()
        } else {
            duplicateContactAdapter!!.filter!!.filter(filter)
        }
    }

    private fun showPermissionRequiredInfoDialog(
        requestCode: Int,
        message: String,
        title: String,
        positiveText: String,
        permissions: Array<String>
    ) {
    }
}
