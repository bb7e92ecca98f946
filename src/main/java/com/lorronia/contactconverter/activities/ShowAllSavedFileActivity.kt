/*
 * Shows the converted files saved in the app's main directory, split across three ViewPager2 pages
 * (text, VCF, PDF) with one SavedAllFilesFragment each. The three lists are handed to their
 * fragments before any file is read, then filled in place by a coroutine. That coroutine reads the
 * directory on the IO dispatcher, buckets the files by extension and sorts each list newest first
 * on the main thread. It then redraws the pages and moves to the tab named in the intent. The
 * toolbar's select, share and delete icons always act on the fragment of the page currently shown,
 * chosen by pager index.
 */
package com.lorronia.contactconverter.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.adapter.SavedAllFileViewPagerAdapter
import com.lorronia.contactconverter.datalayers.model.SavedAllFilesModel
import com.lorronia.contactconverter.fragments.SavedAllFilesFragment
import com.lorronia.contactconverter.interfaces.Complete
import com.lorronia.contactconverter.utils.extensions.createMainDirectory
import com.lorronia.contactconverter.utils.extensions.FILE_TYPE
import com.lorronia.contactconverter.utils.extensions.PDF_FILE
import com.lorronia.contactconverter.utils.extensions.pdfFileExtension
import com.lorronia.contactconverter.utils.extensions.TEXT_FILE
import com.lorronia.contactconverter.utils.extensions.textFileExtension
import com.lorronia.contactconverter.utils.extensions.VCF_FILE
import com.lorronia.contactconverter.utils.extensions.vcfFileExtension
import com.lorronia.contactconverter.utils.extensions.isComeFromSaveFile
import com.lorronia.contactconverter.utils.extensions.showDialogForDiscardFile
import java.io.File
import java.text.DecimalFormat
import java.text.Format
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShowAllSavedFileActivity : BaseActivity(), Complete, View.OnClickListener {
    /**
     * Assigned in setTabTitleAndViewPager; the `!!` uses there rely on the assignment just above
     * them.
     */
    private var savedAllFilesAdapter: SavedAllFileViewPagerAdapter? = null
    /**
     * Tracks the page shown before a swipe, so its selection can be cleared when the user moves to
     * another page.
     */
    private lateinit var lastSelectedFragment: SavedAllFilesFragment
    private lateinit var textFragment: SavedAllFilesFragment
    private lateinit var vcfFragment: SavedAllFilesFragment
    private lateinit var pdfFragment: SavedAllFilesFragment
    /**
     * Defaults to the text page; overwritten from the intent only when the screen was not opened
     * from the save-file flow.
     */
    private var fileType: String = TEXT_FILE
    /**
     * When true, back clears the selection instead of leaving; deselectAllFiles, the delete
     * confirmation and onBackPressed reset it to false.
     */
    var backPressedManageFlag = false
    private var isAllSelectedFiles = false
    private var comeFromHome = false
    private val lstPdfFile: ArrayList<SavedAllFilesModel> = arrayListOf()
    private val lstTextFile: ArrayList<SavedAllFilesModel> = arrayListOf()
    private val lstVcfFile: ArrayList<SavedAllFilesModel> = arrayListOf()
    /**
     * Coroutines launched here start on IO, so any view or list work inside them must switch to
     * Dispatchers.Main first.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    private val vpShowAllFiles: ViewPager2 get() = findViewById(R.id.vpShowAllFiles)
    private val tlFileType: TabLayout get() = findViewById(R.id.tlFileType)
    private val ivSelectfiles: AppCompatImageView get() = findViewById(R.id.ivSelectfiles)
    private val ivShareFiles: AppCompatImageView get() = findViewById(R.id.ivShareFiles)
    private val ivBack: AppCompatImageView get() = findViewById(R.id.ivBack)
    private val ivDelete: AppCompatImageView get() = findViewById(R.id.ivDelete)
    private val tvTitle: AppCompatTextView get() = findViewById(R.id.tvTitle)

    override fun getLayoutId(): Int? {
        return R.layout.activity_show_all_saved_files
    }

    /**
     * Supplies this activity to BaseActivity as its Complete callback; onComplete here does
     * nothing.
     */
    override fun getCallBack(): Complete {
        return this
    }

    override fun onComplete() {

    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        init()
    }

    /**
     * The pager setup must come before the launch, because the coroutine touches the lateinit
     * fragments it creates; getIntentData must run first too, so fileType is set before the tab
     * switch.
     */
    private fun init() {
        setUpToolBar()
        getIntentData()
        setOnClickListener()
        setTabTitleAndViewPager()
        // Load files off the main thread, then switch to the requested tab
        scope.launch {
            getAllSavedFiles()
            withContext(Dispatchers.Main) {
                // The pages may have drawn their lists before the files were added: redraw them.
                listOf(textFragment, vcfFragment, pdfFragment).forEach { it.deselectAllFile() }
                // Indices 0, 1 and 2 match the order the fragments were added to the adapter. Any
                // other value leaves the pager on page 0.
                when (fileType) {
                    TEXT_FILE -> {
                        vpShowAllFiles.currentItem = 0
                    }
                    VCF_FILE -> {
                        vpShowAllFiles.currentItem = 1
                    }
                    PDF_FILE -> {
                        vpShowAllFiles.currentItem = 2
                    }
                }
            }
        }
    }

    private fun getIntentData() {
        comeFromHome = intent.getBooleanExtra(isComeFromSaveFile, false)
        if (!comeFromHome) {
            // If the extra is absent, toString on the null gives "null", which matches no tab, so
            // page 0 stays selected.
            fileType = intent.getStringExtra(FILE_TYPE).toString()
        }
    }

    private fun setOnClickListener() {
        ivSelectfiles.setOnClickListener(this)
        ivShareFiles.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        ivDelete.setOnClickListener(this)
    }

    /**
     * Each fragment keeps a reference to its list, so later additions to lstTextFile, lstVcfFile
     * or lstPdfFile reach the page without calling setData again.
     */
    private fun setTabTitleAndViewPager() {
        savedAllFilesAdapter = SavedAllFileViewPagerAdapter(this)
        textFragment = SavedAllFilesFragment.newInstance()
        textFragment.setData(lstTextFile, this, TEXT_FILE)
        savedAllFilesAdapter!!.add(textFragment)

        vcfFragment = SavedAllFilesFragment.newInstance()
        vcfFragment.setData(lstVcfFile, this, VCF_FILE)
        savedAllFilesAdapter!!.add(vcfFragment)

        pdfFragment = SavedAllFilesFragment.newInstance()
        pdfFragment.setData(lstPdfFile, this, PDF_FILE)
        savedAllFilesAdapter!!.add(pdfFragment)

        vpShowAllFiles.adapter = savedAllFilesAdapter
        // Tab titles follow the same 0–2 page order as the adapter.
        TabLayoutMediator(tlFileType, vpShowAllFiles) { tab, position ->
            when (position) {
                0 -> {
                    tab.text = getString(R.string.text_file)
                }
                1 -> {
                    tab.text = getString(R.string.vcf_file)
                }
                2 -> {
                    tab.text = getString(R.string.pdf_file)
                }

            }
        }.attach()

        // Set before the callback is registered, so the first onPageSelected always has a fragment
        // to deselect.
        lastSelectedFragment = textFragment
        vpShowAllFiles.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Clears the selection on the page being left before lastSelectedFragment moves to
                // the new one.
                lastSelectedFragment.deselectAllFile()
                when (position) {
                    0 -> {
                        lastSelectedFragment = textFragment
                    }
                    1 -> {
                        lastSelectedFragment = vcfFragment
                    }
                    2 -> {
                        lastSelectedFragment = pdfFragment
                    }
                }
            }
        })
    }
    private fun setUpToolBar() {
        ivBack.visibility = View.VISIBLE
        tvTitle.text = getString(R.string.converted_file)
    }

    /**
     * This reads the files on the IO dispatcher. The lists are shared with the pages' adapters, so
     * they are filled and sorted on the main thread. If the directory does not exist, every list
     * stays empty.
     */
    private suspend fun getAllSavedFiles() {
        val mainAppDirectory = File(createMainDirectory())
         if (mainAppDirectory.exists()) {
             // Builds one model per directory entry. The extension is stored without its dot, and
             // the size is pre-formatted as text.
             val lstFiles = mainAppDirectory.listFiles()!!.map {
                 val savedAllFilesModel = SavedAllFilesModel()
                 savedAllFilesModel.filePath = it.absolutePath
                 savedAllFilesModel.fileName = it.name
                 savedAllFilesModel.fileType = it.extension
                 savedAllFilesModel.fileSize = getFileSize(it.length().toFloat())
                 savedAllFilesModel.date = it.lastModified()
                 savedAllFilesModel
             }
             withContext(Dispatchers.Main) {
                 lstFiles.forEach { addFileInList(it) }
                 sortingListByDate()
             }

         }
    }

    /**
     * Files whose extension matches none of the three constants are dropped and appear on no page.
     */
    private fun addFileInList(savedAllFilesModel: SavedAllFilesModel) {
        when (savedAllFilesModel.fileType) {
            pdfFileExtension -> {
                lstPdfFile.add(savedAllFilesModel)
            }
            textFileExtension -> {
                lstTextFile.add(savedAllFilesModel)
            }
            vcfFileExtension -> {
                lstVcfFile.add(savedAllFilesModel)
            }
        }
    }

    /**
     * Uses decimal units (1000, not 1024), and the pattern pads to two integer digits. For
     * 2,500,000 bytes, kb = 2500 is over 1000 and mb = 2.5 is not, giving "02.50" plus the MB
     * string. For 512 bytes, kb = 0.512 gives "00.51" plus the KB string.
     */
    private fun getFileSize(fileSize: Float): String {
        val df: Format = DecimalFormat("00.00")
        val kb = (fileSize / 1000)
        val mb = kb / 1000
        return if (kb > 1000) {
            if (mb > 1000) {
                return df.format(mb / 1000) + getString(R.string.gb)
            } else {
                return df.format(mb) + getString(R.string.mb)
            }
        } else{
            return df.format(kb) + getString(R.string.kb)
        }
    }

    /**
     * Toggles between select-all and deselect-all using the isAllSelectedFiles flag, which
     * manageSelectView can also set.
     */
    private fun manageFileSelection() {
        if (isAllSelectedFiles) {
            deselectAllFiles()
            isAllSelectedFiles = false
        } else {
            selectAllFiles()
            isAllSelectedFiles = true
        }
    }

    /**
     * Swaps the icon back to the unselected image and clears the selection only on the current
     * page; the other pages keep theirs.
     */
    fun deselectAllFiles() {
        ivSelectfiles.setImageResource(R.drawable.ic_white_unselect_all_contacts)
        backPressedManageFlag = false
        when (vpShowAllFiles.currentItem) {
            0 -> {
                textFragment.deselectAllFile()
            }
            1 -> {
                vcfFragment.deselectAllFile()
            }
            2 -> {
                pdfFragment.deselectAllFile()
            }
        }
    }

    private fun deleteFiles() {
        val title = getString(R.string.delete_file)
        val desc = getString(R.string.delete_file_message)
        val negativeText = getString(R.string.cancel)
        val positiveText = getString(R.string.delete)
        // The lambda deletes the selected files on the current page and clears the back flag, so
        // the next back press leaves the screen.
        showDialogForDiscardFile(this, title, desc, negativeText, positiveText) {
            deleteSelectedFiles()
            backPressedManageFlag = false
        }
    }

    /**
     * Dispatches by current page index; an index outside 0–2 does nothing.
     */
    private fun deleteSelectedFiles() {
        when (vpShowAllFiles.currentItem) {
            0 -> {
                textFragment.deleteSelectedFiles()
            }
            1 -> {
                vcfFragment.deleteSelectedFiles()
            }
            2 -> {
                pdfFragment.deleteSelectedFiles()
            }
        }
    }

    /**
     * Does not change isAllSelectedFiles itself; manageFileSelection updates that flag after
     * calling this.
     */
    fun selectAllFiles() {
        ivSelectfiles.setImageResource(R.drawable.ic_white_selectall_contacts)
        when (vpShowAllFiles.currentItem) {
            0 -> {
                textFragment.selectAllFile()
            }
            1 -> {
                vcfFragment.selectAllFile()
            }
            2 -> {
                pdfFragment.selectAllFile()
            }
        }
    }

    /**
     * Hides only the three action icons; the back icon and title stay visible.
     */
    fun invisibleView() {
        ivDelete.visibility = View.GONE
        ivShareFiles.visibility = View.GONE
        ivSelectfiles.visibility = View.GONE
    }

    fun visibleView() {
        ivDelete.visibility = View.VISIBLE
        ivShareFiles.visibility = View.VISIBLE
        ivSelectfiles.visibility = View.VISIBLE
    }

    /**
     * Stores the given state so that the next tap on the select icon toggles away from it, and
     * shows the matching icon.
     */
    fun manageSelectView(isAllSelectedFiles: Boolean) {
        this.isAllSelectedFiles = isAllSelectedFiles
        if (isAllSelectedFiles) {
            ivSelectfiles.setImageResource(R.drawable.ic_white_selectall_contacts)
        } else {
            ivSelectfiles.setImageResource(R.drawable.ic_white_unselect_all_contacts)
        }
    }

    private fun shareFiles() {
        when (vpShowAllFiles.currentItem) {
            0 -> {
                textFragment.shareSelectedFiles()
            }
            1 -> {
                vcfFragment.shareSelectedFiles()
            }
            2 -> {
                pdfFragment.shareSelectedFiles()
            }
        }
    }

    /**
     * There are three outcomes: a pending selection is cleared first; when opened from the
     * save-file flow, the default back behaviour runs; otherwise MainActivity is started with
     * CLEAR_TOP.
     */
    override fun onBackPressed() {
        if (backPressedManageFlag) {
            deselectAllFiles()
            backPressedManageFlag = false
        } else if (comeFromHome){
            super.onBackPressed()
        } else {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        when (v?.id) {
            R.id.ivShareFiles -> {
                shareFiles()
            }
            R.id.ivSelectfiles -> {
                manageFileSelection()
            }
            R.id.ivBack -> {
                onBackPressed()
            }
            R.id.ivDelete -> {
                deleteFiles()
            }
        }

    }

    override fun onDestroy() {
        // Stops a load that is still running, so it does not reach the destroyed screen.
        scope.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Resets BaseActivity's isHomeClick whenever any started activity returns a result,
        // whatever the request or result code.
        isHomeClick = false
    }

    /**
     * Sorts by lastModified milliseconds, largest first, so the newest file comes first on each
     * page. Lists of zero or one item are skipped.
     */
    private fun sortingListByDate() {
        if (lstPdfFile.size > 1){
            lstPdfFile.sortByDescending { it.date }
        }
        if (lstVcfFile.size > 1){
            lstVcfFile.sortByDescending { it.date }
        }
        if (lstTextFile.size > 1){
            lstTextFile.sortByDescending { it.date }
        }
    }
}
