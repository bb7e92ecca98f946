/*
 * Lets the user pick a PDF, text or VCF file type or open the saved files list, and checks the
 * permissions from getStoragePermission before starting ContactActivity or
 * ShowAllSavedFileActivity. A click stores the chosen type and whether saved files was picked,
 * then calls the matching navigate method, which either starts the screen or requests the
 * permissions. onRequestPermissionsResult retries that navigate method when every permission was
 * granted, and otherwise shows a dialog that can request again or open the app's system settings
 * page. Returning from settings goes through one of two result launchers, each calling its
 * navigate method again so permissions are rechecked.
 */
package com.lorronia.contactconverter.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout

import com.lorronia.contactconverter.PhUtilsKt
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.interfaces.Complete
import com.lorronia.contactconverter.utils.extensions.FILE_TYPE
import com.lorronia.contactconverter.utils.extensions.PDF_FILE
import com.lorronia.contactconverter.utils.extensions.REQUEST_CODE_FOR_STORAGE_AND_CONTACT_PERMISSION
import com.lorronia.contactconverter.utils.extensions.REQUEST_CODE_FOR_STORAGE_PERMISSION
import com.lorronia.contactconverter.utils.extensions.TEXT_FILE
import com.lorronia.contactconverter.utils.extensions.VCF_FILE
import com.lorronia.contactconverter.utils.extensions.hasPermissionDenied
import com.lorronia.contactconverter.utils.extensions.hasPermissions
import com.lorronia.contactconverter.utils.extensions.hideDialogWhenDeniedPermission
import com.lorronia.contactconverter.utils.extensions.getStoragePermission
import com.lorronia.contactconverter.utils.extensions.isComeFromSaveFile
import com.lorronia.contactconverter.utils.extensions.requestPermission
import com.lorronia.contactconverter.utils.extensions.showDialogWhenDeniedPermission

class ContactBackupActivity : BaseActivity(), View.OnClickListener, Complete {

    /**
     * Set by a card click and sent to ContactActivity as the FILE_TYPE extra, it keeps the last
     * chosen type across permission and settings round trips.
     */
    private var selectedFileType = ""
    /**
     * Decides which result launcher the settings route returns through, so the retry after
     * settings reaches the screen the user asked for.
     */
    private var isSelectedMyFile = false
    override fun getLayoutId(): Int = R.layout.activity_contact_backup

    override fun getCallBack(): Complete = this

    /**
     * Runs on return from the app details settings whatever the result code. It clears isHomeClick
     * and retries navigation, which checks the permissions again and requests them if they are
     * still missing.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            isHomeClick = false
            navigateToCreateContactFile()
        }
    private val resultLauncherForMyFile =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            isHomeClick = false
            navigateToSavedFileScreen()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.contact_backup)

        setOnClickListener()
    }

    /**
     * Requests with REQUEST_CODE_FOR_STORAGE_AND_CONTACT_PERMISSION so onRequestPermissionsResult
     * routes the answer back here; navigateToSavedFileScreen uses
     * REQUEST_CODE_FOR_STORAGE_PERMISSION the same way.
     */
    private fun navigateToCreateContactFile() {
        if (hasPermissions(getStoragePermission())) {
            Intent(this@ContactBackupActivity, ContactActivity::class.java).also {
                it.putExtra(FILE_TYPE, selectedFileType)
                startActivity(it)
            }
        } else {
            requestPermission(
                getStoragePermission(),
                REQUEST_CODE_FOR_STORAGE_AND_CONTACT_PERMISSION
            )
        }
    }

    private fun navigateToSavedFileScreen() {
        if (hasPermissions(getStoragePermission())) {
            Intent(this@ContactBackupActivity, ShowAllSavedFileActivity::class.java).also {
                it.putExtra(isComeFromSaveFile, true)
                startActivity(it)
            }
        } else {
            requestPermission(
                getStoragePermission(),
                REQUEST_CODE_FOR_STORAGE_PERMISSION
            )
        }
    }

    private fun setOnClickListener() {
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener(this)
        findViewById<CardView>(R.id.cvPdf)?.setOnClickListener(this)
        findViewById<CardView>(R.id.cvText)?.setOnClickListener(this)
        findViewById<CardView>(R.id.cvVcf)?.setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clSavedFiles)?.setOnClickListener(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both branches count the granted entries, and navigation resumes only when every entry is
        // granted. With two permissions and one granted, 1 differs from 2 and the dialog shows.
        // With an empty grantResults, 0 equals 0 but isNotEmpty fails, so nothing happens.
        when (requestCode) {
            REQUEST_CODE_FOR_STORAGE_AND_CONTACT_PERMISSION -> {
                val result = arrayListOf<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        result.add(permissions[i])
                    }
                }

                if (result.size == grantResults.size) {
                    if (grantResults.isNotEmpty()) {
                        navigateToCreateContactFile()
                    }
                } else {
                    val title = getString(R.string.contact_storage_permission)
                    val message = getString(R.string.contact_storage_permission_msg)
                    showPermissionRequiredInfoDialog(REQUEST_CODE_FOR_STORAGE_AND_CONTACT_PERMISSION, title, message)
                }

            }
            REQUEST_CODE_FOR_STORAGE_PERMISSION -> {
                val result = arrayListOf<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        result.add(permissions[i])
                    }
                }

                if (result.size == grantResults.size) {
                    if (grantResults.isNotEmpty()) {
                        navigateToSavedFileScreen()
                    }
                } else {
                    val title = getString(R.string.contact_storage_permission)
                    val message = getString(R.string.contact_storage_permission_msg)
                    showPermissionRequiredInfoDialog(REQUEST_CODE_FOR_STORAGE_PERMISSION, title, message)
                }

            }
        }

    }

    /**
     * Each branch sets isSelectedMyFile, and sets selectedFileType where it applies, before
     * navigating, because the intent and any later settings round trip read them. The saved files
     * branch leaves selectedFileType as it was.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.cvPdf -> {
                isSelectedMyFile = false
                selectedFileType = PDF_FILE
                navigateToCreateContactFile()
            }
            R.id.cvText -> {
                isSelectedMyFile = false
                selectedFileType = TEXT_FILE
                navigateToCreateContactFile()
            }
            R.id.cvVcf -> {
                isSelectedMyFile = false
                selectedFileType = VCF_FILE
                navigateToCreateContactFile()
            }
            R.id.clSavedFiles -> {
                isSelectedMyFile = true
                navigateToSavedFileScreen()
            }
            R.id.ivBack -> {
                onBackPressed()
            }
        }
    }

    /**
     * In the first lambda given to showDialogWhenDeniedPermission, a false hasPermissionDenied
     * result opens this app's details page in system settings through the launcher chosen by
     * isSelectedMyFile. Otherwise it requests the permissions again with the same requestCode, so
     * the answer returns to the same branch of onRequestPermissionsResult. The second lambda does
     * nothing.
     */
    private fun showPermissionRequiredInfoDialog(
        requestCode: Int,
        title: String,
        description: String,
    ) {
        hideDialogWhenDeniedPermission()
        showDialogWhenDeniedPermission(
            title,
            description,
            {
                if (!hasPermissionDenied(getStoragePermission())) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // Uri.fromParts with the package scheme and this app's package name points the
                    // settings intent at this app's own details page.
                    val uri = Uri.fromParts("package", this@ContactBackupActivity.packageName, null)
                    intent.data = uri
                    PhUtilsKt.ignoreNextAppStart()
                    if (isSelectedMyFile) {
                        resultLauncherForMyFile.launch(intent)
                    } else {
                        resultLauncher.launch(intent)
                    }

                } else {
                    requestPermission(
                        getStoragePermission(),
                        requestCode
                    )
                }
            }, {
            })
    }

    /**
     * Left empty; getCallBack returns this activity, so the Complete callback does no work here.
     */
    override fun onComplete() {

    }

}
