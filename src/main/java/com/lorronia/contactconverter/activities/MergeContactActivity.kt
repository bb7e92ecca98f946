/*
 * Lists the device's contact accounts and opens ContactListActivity for the account tapped.
 * onCreate loads the list from ContactsUtil and builds the adapter around it. Every onResume
 * reloads the list and passes it to updateList, so the counts are current after returning from the
 * contact list. The CustomRecyclerView is given an empty view and a contacts_not_found message.
 */
package com.lorronia.contactconverter.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.common.module.view.CustomRecyclerView
import com.lorronia.contactconverter.R
import com.lorronia.contactconverter.adapter.ContactAccountAdapter
import com.lorronia.contactconverter.datalayers.model.ContactAccountModel
import com.lorronia.contactconverter.interfaces.Complete
import com.lorronia.contactconverter.utils.extensions.ACCOUNT_NAME
import com.lorronia.contactconverter.utils.extensions.CONTACT_COUNT
import com.lorronia.contactconverter.utils.extensions.ContactsUtil

class MergeContactActivity : BaseActivity(),
    ContactAccountAdapter.ContactAccountClick {

    /**
     * Reassigned on each load, first in setContactAccountData and again in every onResume.
     */
    private var lstContactAccount: ArrayList<ContactAccountModel> = ArrayList()
    private var contactAccountAdapter: ContactAccountAdapter? = null

    override fun getLayoutId():Int? {
        return R.layout.activity_merge_contact
    }

    override fun getCallBack(): Complete? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init(){
        findViewById<AppCompatTextView>(R.id.tvTitle)?.text = getString(R.string.duplicate_contact)
        findViewById<AppCompatImageView>(R.id.ivBack)?.setOnClickListener {
            onBackPressed()
        }
        setContactAccountData()
    }

    /**
     * On first start the accounts are read twice, once here from onCreate and again in the
     * onResume that follows.
     */
    private fun setContactAccountData(){
        lstContactAccount = ContactsUtil.getContactAccountData(this)
        contactAccountAdapter = ContactAccountAdapter(this, lstContactAccount, this)
        // The empty view and empty message are set before the adapter is attached.
        findViewById<CustomRecyclerView>(R.id.rvContactAccount).setHasFixedSize(true)
        findViewById<CustomRecyclerView>(R.id.rvContactAccount)
            .setEmptyView(findViewById(com.common.module.R.id.llEmptyViewMain))
        findViewById<CustomRecyclerView>(R.id.rvContactAccount).setEmptyData(getString(R.string.contacts_not_found),false)
        findViewById<CustomRecyclerView>(R.id.rvContactAccount).adapter = contactAccountAdapter
    }

    /**
     * Passes the tapped account's name and contact total as extras under ACCOUNT_NAME and
     * CONTACT_COUNT.
     */
    override fun onClick(model: ContactAccountModel?) {
        val intent = Intent(this,ContactListActivity::class.java)
        intent.putExtra(ACCOUNT_NAME, model!!.accountName)
        intent.putExtra(CONTACT_COUNT, model.totalContactInAccount)
        startActivity(intent)
    }

    /**
     * The adapter is created in onCreate before any onResume, so the safe call only guards the
     * nullable type.
     */
    override fun onResume() {
        super.onResume()
        lstContactAccount = ContactsUtil.getContactAccountData(this)
        contactAccountAdapter?.updateList(lstContactAccount)
    }
}
