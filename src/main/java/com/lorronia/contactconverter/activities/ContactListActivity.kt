/*
 * Shows one account's contacts in a two-page tabbed pager and drives the toolbar controls above
 * it. onCreate binds the views and calls init, which wires the toolbar, reads the account name
 * from the launching intent, and builds the pager only once the contacts permissions are held;
 * otherwise it waits for the permission result. The page-0 DuplicateContactFragment is kept in a
 * field, and the search box, cancel button and select-all checkbox forward their actions to it.
 * The fragment-facing methods setSearchVisibility and setSelectCheckBox need setUpViewPager to
 * have run, because that is where the fragment field is assigned.
 */
package com.lorronia.contactconverter.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.adapter.DuplicateContactPagerAdapter
import com.lorronia.contactconverter.fragments.DuplicateContactFragment
import com.lorronia.contactconverter.interfaces.Complete
import com.lorronia.contactconverter.utils.extensions.ACCOUNT_NAME
import com.lorronia.contactconverter.utils.extensions.PERMISSION_CONTACT_READ_CODE
import com.lorronia.contactconverter.utils.extensions.getAccountName
import com.lorronia.contactconverter.utils.extensions.hasPermissions
import com.lorronia.contactconverter.utils.extensions.hideKeyboard
import com.lorronia.contactconverter.utils.extensions.requestPermission
import com.lorronia.contactconverter.utils.logger.errorLog

class ContactListActivity : BaseActivity(), Complete {

    private var accountName: String? = null
    var tvToolbarTitle: AppCompatTextView? = null
    var ivSetting: AppCompatImageView? = null
    var tabLayoutMain: TabLayout? = null
    var vpContact: ViewPager? = null
    var ivSearch: AppCompatImageView? = null
    var checkboxSelect: AppCompatCheckBox? = null
    var edtSearchHomeContacts: AppCompatEditText? = null
    var rlToolbarSearch: RelativeLayout? = null
    private var duplicateContactPagerAdapter: DuplicateContactPagerAdapter? = null
    private var duplicateContactFragment: DuplicateContactFragment? = null

    /**
     * Read and write are requested together under one request code, so both must be granted before
     * the pager is built.
     */
    private val PERMISSION_CONTACT = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    private fun getAccountName() {
        if (intent != null) {
            accountName = intent.getStringExtra(ACCOUNT_NAME)
        }
    }

    private fun init() {
        ivSearch?.setOnClickListener {
            rlToolbarSearch?.visibility = View.VISIBLE
        }
        // Cancelling search clears the query, which through the text watcher resets the filter to
        // empty, then marks every contact selected whatever the checkbox shows.
        findViewById<AppCompatImageView>(R.id.ivCancelSearch)?.setOnClickListener {
            hideKeyboard(this@ContactListActivity)
            rlToolbarSearch?.visibility = View.GONE
            edtSearchHomeContacts?.setText("")
            duplicateContactFragment?.setAllContactSelected()
        }
        // ivSetting shows a back arrow (set in setUpToolbar), so tapping it acts as the back key.
        ivSetting?.setOnClickListener {
            onBackPressed()
        }

        getAccountName()
        setUpToolbar()

        // The toolbar is filled before the permission check, so the title appears even while the
        // pager waits for a grant.
        if (hasPermissions(PERMISSION_CONTACT)) {
            setUpViewPager()
        } else {
            requestPermission(PERMISSION_CONTACT,
                PERMISSION_CONTACT_READ_CODE
            )
        }
    }

    private fun setUpToolbar() {
        // Needs the ACCOUNT_NAME extra; if the intent lacks it, accountName stays null and the !!
        // throws.
        tvToolbarTitle!!.text = accountName!!.getAccountName()
        ivSetting!!.visibility = View.VISIBLE
        ivSetting!!.setImageResource(R.drawable.ic_back)
    }

    private fun setUpViewPager() {
        duplicateContactPagerAdapter = DuplicateContactPagerAdapter(supportFragmentManager)
        vpContact!!.adapter = duplicateContactPagerAdapter
        // These two listeners keep tabs and pager in step in both directions: choosing a tab moves
        // the pager, and swiping moves the tab indicator.
        tabLayoutMain!!.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(vpContact))
        vpContact!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayoutMain))

        ivSearch!!.visibility = View.VISIBLE
        checkboxSelect!!.visibility = View.VISIBLE

        vpContact!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            // Page 0 shows search and select-all unless its list is empty; page 1 always hides
            // them and closes any open search bar and keyboard.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        ivSearch!!.visibility = View.VISIBLE
                        checkboxSelect!!.visibility = View.VISIBLE
                        // Clearing the text also clears the fragment's filter through the watcher
                        // added below.
                        edtSearchHomeContacts!!.setText("")

                        if (duplicateContactFragment!!.isContactListEmpty()) {
                            ivSearch!!.visibility = View.INVISIBLE
                            checkboxSelect!!.visibility = View.INVISIBLE
                            rlToolbarSearch!!.visibility = View.GONE

                            hideKeyboard(this@ContactListActivity)
                        }
                    }

                    1 -> {
                        ivSearch!!.visibility = View.INVISIBLE
                        checkboxSelect!!.visibility = View.INVISIBLE
                        rlToolbarSearch!!.visibility = View.GONE

                        hideKeyboard(this@ContactListActivity)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        // The fragment is kept so the search, checkbox and cancel handlers and setSearchVisibility
        // can reach it.
        duplicateContactFragment = duplicateContactPagerAdapter!!.getItem(0) as DuplicateContactFragment
        // The change listener is cleared before the checkbox is set to checked, so this start-up
        // state fires no callback; user actions are handled by the click listener below instead.
        checkboxSelect!!.setOnCheckedChangeListener(null)
        checkboxSelect!!.isChecked = true
        checkboxSelect?.setOnClickListener {
            // By the time onClick runs the checkbox has already toggled, so isChecked gives the
            // new state.
            if (checkboxSelect?.isChecked!!) {
                duplicateContactFragment!!.setAllContactSelected()
            } else {
                duplicateContactFragment!!.setAllContactUnSelected()
            }
        }

        edtSearchHomeContacts!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                errorLog("ContactListActivity", "$s")
                if (duplicateContactFragment != null) {
                    val query =
                        edtSearchHomeContacts!!.text.toString().trim { it <= ' ' }
                    duplicateContactFragment!!.setFilter(SpannableStringBuilder(query))
                }
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

    }


    override fun getLayoutId(): Int? {
        return R.layout.activity_contact_list
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tvToolbarTitle = findViewById(R.id.tvToolbarTitle)
        ivSetting = findViewById(R.id.ivSetting)
        tabLayoutMain = findViewById(R.id.tabLayoutMain)
        vpContact = findViewById(R.id.vpContact)
        ivSearch = findViewById(R.id.ivSearch)
        checkboxSelect = findViewById(R.id.checkboxSelect)
        edtSearchHomeContacts = findViewById(R.id.edtSearchHomeContacts)
        rlToolbarSearch = findViewById(R.id.rlToolbarSearch)

        init()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Resets the shared BaseActivity flag whenever any result returns here.
        BaseActivity.isHomeClick = false

        if (requestCode == PERMISSION_CONTACT_READ_CODE) {
            // Rebuilds the pager when a result comes back under the permission request code,
            // without checking permissions again.
            setUpViewPager()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_CONTACT_READ_CODE -> {
                val acceptedPermissionList = ArrayList<String?>()
                // Collects the names of the permissions that were granted; the count is compared
                // with the result count below.
                for ((i, permission) in grantResults.withIndex()) {
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        acceptedPermissionList.add(permissions[i])
                    }
                }

                // Proceeds only when every result is a grant; an empty result array (a cancelled
                // request) also gives equal sizes of 0 and 0, but the inner check then does
                // nothing.
                if (acceptedPermissionList.size == grantResults.size) {
                    if (grantResults.isNotEmpty()) {
                        setUpViewPager()
                    }
                } else {
                    showPermissionRequiredInfoDialog(
                        requestCode,
                        getString(R.string.contact_permission_msg),
                        "",
                        getString(R.string.exit),
                        PERMISSION_CONTACT
                    )
                }
            }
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

    /**
     * Only hides the controls, never shows them; throws if called before setUpViewPager has set
     * the fragment.
     */
    fun setSearchVisibility() {
        if (duplicateContactFragment?.isContactListEmpty()!!) {
            ivSearch!!.visibility = View.INVISIBLE
            checkboxSelect!!.visibility = View.INVISIBLE
            rlToolbarSearch!!.visibility = View.GONE
            hideKeyboard(this@ContactListActivity)
        }
    }

    /**
     * Setting isChecked from code does not run the click listener, so the fragment's selection is
     * not changed here.
     */
    fun setSelectCheckBox(isChecked: Boolean) {
        checkboxSelect?.isChecked = isChecked
    }

    /**
     * Hands this activity to callers of the Complete callback.
     */
    override fun getCallBack(): Complete {
        return this
    }

    override fun onComplete() {
    }
}
