/*
 * Lists saved files of one type and lets the user open, multi-select, delete or share them, with
 * setData needing to run before onCreateView so the adapter and empty view get the right list and
 * type. Selection lives in each model's isSelected flag plus a running count, and every change is
 * pushed both to the adapter and to the host ShowAllSavedFileActivity, which owns the
 * delete/select bar and the back-press flag. Long clicks toggle selection, single clicks open a
 * file, and select-all, deselect, delete and share are driven by the host. Any selection is
 * cleared each time the fragment resumes.
 */
package com.lorronia.contactconverter.fragments

import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.common.module.view.CustomRecyclerView
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.activities.ShowAllSavedFileActivity
import com.lorronia.contactconverter.adapter.SavedAllFilesAdapter
import com.lorronia.contactconverter.datalayers.model.SavedAllFilesModel
import com.lorronia.contactconverter.interfaces.ClickFileSelectionInterface
import com.lorronia.contactconverter.utils.extensions.PDF_FILE
import com.lorronia.contactconverter.utils.extensions.TEXT_FILE
import com.lorronia.contactconverter.utils.extensions.VCF_FILE
import com.lorronia.contactconverter.utils.extensions.openFile
import java.io.File

class SavedAllFilesFragment : Fragment(), ClickFileSelectionInterface {

    /**
     * These extension lookups run findViewById on every access and yield null when the id is
     * absent from the layout.
     */
    private val View.rvSavedAllFiles: CustomRecyclerView? get() = findViewById(R.id.rvSavedAllFiles)
    private val View.llEmptyViewMain: View? get() = findViewById(com.common.module.R.id.llEmptyViewMain)

    companion object {
        fun newInstance(): SavedAllFilesFragment {
            return SavedAllFilesFragment()
        }
    }

    /**
     * Stays null until onCreateView builds it, so the safe calls below do nothing before then.
     */
    private var showSavedAllFilesAdapter: SavedAllFilesAdapter? = null
    var isMultipleSelect: Boolean = false
    /**
     * Number of models with isSelected true, compared against lstFile.size to decide whether
     * everything is selected.
     */
    var count: Int = 0
    var showAllSavedFileActivity: ShowAllSavedFileActivity? = null
    var lstFile: ArrayList<SavedAllFilesModel> = arrayListOf()
    var fileType: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_saved_all_files, container, false)
        init(view)
        return view
    }

    override fun onResume() {
        // Resets the models, the adapter's multi-select mode and the host's bar whenever the
        // screen comes back.
        deselectAllFile()
        super.onResume()
    }

    private fun init(view: View) {
        setAdapter(view)

    }

    private fun setAdapter(view: View) {
        // The host cast throws ClassCastException unless the activity is a
        // ShowAllSavedFileActivity; the adapter gets this same list instance.
        showSavedAllFilesAdapter = SavedAllFilesAdapter(
            activity as ShowAllSavedFileActivity,
            lstFile,
            this,
            isMultipleSelect
        )
        view.rvSavedAllFiles?.adapter = showSavedAllFilesAdapter
        view.rvSavedAllFiles?.setEmptyView(view.llEmptyViewMain)
        // The empty-view icon follows fileType, and any other type gets no empty data set at all.
        if (fileType == TEXT_FILE)
            view.rvSavedAllFiles?.setEmptyData("No Data found .", R.drawable.ic_text, false)
        else if (fileType == PDF_FILE)
            view.rvSavedAllFiles?.setEmptyData("No Data found .", R.drawable.ic_pdf, false)
        else if (fileType == VCF_FILE)
            view.rvSavedAllFiles?.setEmptyData("No Data found .", R.drawable.ic_vcf, false)
    }

    private fun manageDeleteView() {
        if (count > 0) {
            showAllSavedFileActivity?.visibleView()
            // Select-all shows as checked only when every item is selected, e.g. 3 of 3 gives true
            // and 2 of 3 gives false.
            if (count == lstFile.size)
                showAllSavedFileActivity?.manageSelectView(true)
            else
                showAllSavedFileActivity?.manageSelectView(false)
        } else {
            showAllSavedFileActivity?.manageSelectView(false)
            showAllSavedFileActivity?.invisibleView()
            showSavedAllFilesAdapter?.updateMultiSelection(false)
        }
    }

    override fun longClickFileSelection(savedAllFileModel: SavedAllFilesModel) {
        // Toggles one item; unselecting the last selected one drops count to 0, which leaves
        // multi-select and clears the host's back-press flag.
        if (savedAllFileModel.isSelected) {
            count--
            savedAllFileModel.isSelected = false
            if (count <= 0) {
                isMultipleSelect = false
                showAllSavedFileActivity?.backPressedManageFlag = false
                showSavedAllFilesAdapter?.updateMultiSelection(false)
            }
        } else {
            count++
            savedAllFileModel.isSelected = true
            showAllSavedFileActivity?.backPressedManageFlag = true
        }
        manageDeleteView()
        // A full refresh is used so every row redraws its selection state.
        showSavedAllFilesAdapter?.notifyDataSetChanged()
    }

    override fun singleClickFileSelection(pos: Int) {
        showAllSavedFileActivity?.let {
            // pos indexes lstFile directly, so it relies on the adapter showing the list in the
            // same order.
            openFile(it, lstFile[pos].filePath, lstFile[pos].fileType)

        }
    }

    fun selectAllFile() {
        lstFile.forEach { it.isSelected = true }
        showSavedAllFilesAdapter?.notifyDataSetChanged()
        // This does not call manageDeleteView, so the host bar is not updated here.
        count = lstFile.size
    }

    fun deselectAllFile() {
        lstFile.forEach { it.isSelected = false }
        showSavedAllFilesAdapter?.notifyDataSetChanged()
        showSavedAllFilesAdapter?.updateMultiSelection(false)
        count = 0
        isMultipleSelect = false
        showAllSavedFileActivity?.backPressedManageFlag = false
        manageDeleteView()
    }

    fun deleteSelectedFiles() {
        var position: Int = 0
        // For example, with [A*, B*, C], A is removed and the index steps back to 0, so B (now at
        // 0) is checked and removed, and then C at 0 is kept.
        while (lstFile.size > position) {
            if (lstFile[position].isSelected) {
                deleteFile(lstFile[position])
                lstFile.removeAt(position)
                showSavedAllFilesAdapter?.notifyItemRemoved(position)
                // Stay on this index, the next item has shifted into it
                position -= 1
            }
            position++
        }
        // Every selected item is gone by now, so the count resets and manageDeleteView hides the
        // host bar.
        count = 0
        manageDeleteView()
        isMultipleSelect = false
        showSavedAllFilesAdapter?.notifyDataSetChanged()

    }

    fun shareSelectedFiles() {
        val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
        val uriArrayList: ArrayList<Uri> = arrayListOf()
        // Each selected path becomes a content URI under the authority packageName + ".provider";
        // the !! throws if the host was never set.
        lstFile.filter { it.isSelected }.forEach { savedAllFilesModel ->
            val file = File(savedAllFilesModel.filePath)
            uriArrayList.add(
                FileProvider.getUriForFile(
                    showAllSavedFileActivity!!,
                    showAllSavedFileActivity?.packageName + ".provider", file
                )
            )
        }
        // Receivers need this read grant to open the content URIs.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArrayList)
        // A wildcard type fits a mix of text, PDF and VCF files.
        shareIntent.type = "*/*"
        showAllSavedFileActivity?.navigateToDifferentScreen(shareIntent)
    }

    private fun deleteFile(savedAllFilesModel: SavedAllFilesModel) {
        val file = File(savedAllFilesModel.filePath)
        if (file.exists()) {
            file.delete()
            // Scanning the removed path lets the media store refresh its entry for it.
            MediaScannerConnection.scanFile(context, arrayOf(file.toString()), null, null)
        }
    }

    fun setData(
        lstFile: ArrayList<SavedAllFilesModel>,
        showAllSavedFileActivity: ShowAllSavedFileActivity,
        fileType: String
    ) {
        // The list is kept by reference, so selection flags are written onto the caller's model
        // objects.
        this.lstFile = lstFile
        this.showAllSavedFileActivity = showAllSavedFileActivity
        this.fileType = fileType
    }

}
