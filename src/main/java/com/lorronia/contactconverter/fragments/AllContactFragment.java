/*
 * Lists the phone numbers stored under one contacts account, whose name comes from an extra on the
 * hosting activity's intent. onViewCreated reads that name and starts an AsyncTask. The task's
 * background step queries that account's phone rows into lstContact, and its completion step on
 * the main thread sorts the list and binds it to the recycler view along with an empty-state view.
 * The list is written only in the background step and read only after that step finishes. The
 * views found in onCreateView must exist before the adapter is built.
 */
package com.lorronia.contactconverter.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.common.module.view.CustomRecyclerView;
import com.lorronia.contactconverter.R;
import com.lorronia.contactconverter.adapter.ContactAdapter;
import com.lorronia.contactconverter.datalayers.model.ContactDataModel;
import com.lorronia.contactconverter.utils.extensions.ContactsUtil;
import com.lorronia.contactconverter.utils.extensions.StaticDataKt;
import com.lorronia.contactconverter.utils.extensions.StaticUtilsKt;

import java.util.ArrayList;
import java.util.Collections;

public class AllContactFragment extends Fragment {

    /**
     * Set in onCreateView; initContactAdapter uses both, so they must be found before the load
     * completes.
     */
    CustomRecyclerView rvAllContact;
    LinearLayout llEmptyViewMain;
    private ContactAdapter contactAdapter;
    View view;
    /**
     * Holds one entry per phone-number row, not per contact, so a contact with two numbers appears
     * twice.
     */
    private ArrayList<ContactDataModel> lstContact = new ArrayList<>();
    /**
     * Null when the intent carries no such extra; it is passed as the query's only selection
     * argument.
     */
    private String accountName;

    public AllContactFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_all_contact, container, false);
        rvAllContact = view.findViewById(R.id.rvAllContact);
        llEmptyViewMain = view.findViewById(com.common.module.R.id.llEmptyViewMain);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {

            // getActivity() is assumed to be non-null here; any exception in this block, including
            // one from that call, is caught below and no load is started.
            if (getActivity().getIntent() != null) {

                accountName = getActivity().getIntent().getStringExtra(StaticDataKt.ACCOUNT_NAME);
            }
            // Contacts load off the main thread; the list is only built in onPostExecute. A view
            // made again for this fragment loads them afresh.
            lstContact.clear();
            new getContactAsyncTask().execute();
        } catch (Exception e) {

            // The message is read and dropped, so a failure here leaves the list unloaded with
            // nothing logged.
            e.getMessage();
        }

    }

    /**
     * Runs on the AsyncTask's worker thread. It queries the Phone data rows that match
     * getAccountSelection, so for "Phone" it also takes rows with no account, and appends one
     * model per row. The _ID stored as the number id is the data row's id, not the contact's. A
     * null cursor adds nothing.
     */
    private void getContactByAccount() {
        ContentResolver cr = getActivity().getContentResolver();
        String[] columns = {ContactsContract.CommonDataKinds.Phone._ID,//
                ContactsContract.CommonDataKinds.Phone.NUMBER,//
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

        String selection = ContactsUtil.getAccountSelection(accountName);
        String[] selectionArgs = {accountName};
        Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, selection, selectionArgs,
                null);

        String phoneNumber = "";
        String contactName = "";
        String contactId = "";

        if (cursor != null) {
            int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            int displayNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int columnNumberIndex = cursor
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            // On a fresh cursor, moveToNext moves to the first row, so no moveToFirst is needed;
            // an empty result skips the loop entirely.
            while (cursor.moveToNext()) {
                contactName = cursor.getString(displayNameIndex);
                phoneNumber = cursor.getString(columnNumberIndex);
                contactId = cursor.getString(index);

                ContactDataModel dataModel = new ContactDataModel();
                dataModel.setNumberId(contactId);
                dataModel.setContactName(contactName);
                dataModel.setContactNumber(phoneNumber);
                dataModel.setShowDelete(false);
                lstContact.add(dataModel);

            }
            cursor.close();


        }

    }

    /**
     * Must run on the main thread after loading finishes. It sorts lstContact in place with the
     * shared comparator and then passes that list to the adapter. The empty view and its message
     * are set before the adapter is attached.
     */
    private void initContactAdapter() {

        Collections.sort(lstContact, StaticUtilsKt.sortByAscending);
        contactAdapter = new ContactAdapter(getActivity(), lstContact);
        rvAllContact.setEmptyView(llEmptyViewMain);
        rvAllContact.setEmptyData(getString(R.string.contacts_not_found), false);
        rvAllContact.setAdapter(contactAdapter);

    }


    private class getContactAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created along with the task object, so it binds to the activity present at that moment;
         * getActivity() must be non-null then.
         */
        ProgressDialog progressDialog = new ProgressDialog(getActivity());

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss it while the query runs; it is dismissed
            // only in onPostExecute.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getContactByAccount();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A fragment left while loading has no screen to show the list on.
            if (!isAdded()) {
                return;
            }
            progressDialog.dismiss();
            initContactAdapter();
        }
    }


}
