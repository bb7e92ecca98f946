/*
 * Static helpers over the Android contacts provider that check whether a number or a data value
 * exists, summarize phone rows per account, and insert new contacts from a vCard or a
 * ContactDataModel. Reads go through ContentResolver queries and close their cursors before
 * returning. Each insert builds one batch of ContentProviderOperations: the first operation
 * creates the raw contact, and the later ones add data rows that back-reference index 0 for its
 * id, so that first operation must stay first. getAccountSelection and getContactAccountData share
 * the "Phone" label for rows with no account, and AllContactFragment relies on that label through
 * getAccountSelection.
 */
package com.lorronia.contactconverter.utils.extensions;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.lorronia.contactconverter.datalayers.model.ContactAccountModel;
import com.lorronia.contactconverter.datalayers.model.ContactDataModel;
import com.lorronia.contactconverter.utils.logger.CustomLogKt;

import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactsUtil {


    /**
     * Compresses the bitmap as JPEG at quality 50 into memory and returns the bytes; the encoding
     * is lossy, and a null bitmap throws.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        return stream.toByteArray();
    }

    /**
     * Checks contact exist or not
     *
     * @param thisActivity - context
     * @param num          - number of contact
     * @return - true if contact is exist else false
     */
    public static boolean contactNumberExists(Activity thisActivity, String num) {
        // A null number returns false without any query.
        if (num != null) {
            // The number is URI-encoded so that characters such as '+' or '#' stay inside one path
            // segment of the PhoneLookup filter URI, which the provider matches as a phone number
            // rather than as exact text.
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(num));
            String[] mPhoneNumberProjection = {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };
            Cursor cur = thisActivity.getContentResolver().query(
                    lookupUri, mPhoneNumberProjection, null, null, null);
            // The finally block closes the cursor on both the early true return and the
            // fall-through to false.
            try {
                if (cur != null && cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        return true;
                    }
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return false;
    }


    /**
     * Builds an insert of one Data row from contentValues and ties it to a raw contact. A
     * nextClientId of -1 means the raw contact is created in the same batch as operation 0, so its
     * id is taken from that operation's result. Any other value is used as the id of an existing
     * raw contact. RAW_CONTACT_ID is set after withValues has copied in contentValues.
     */
    public static ContentProviderOperation.Builder createInsertForContact(long nextClientId, ContentValues contentValues) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                ContactsContract.Data.CONTENT_URI)
                .withValues(contentValues);

        if (nextClientId == -1) {
            builder.withValueBackReference(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        } else {
            builder.withValue(
                    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, nextClientId);
        }

        return builder;
    }

    /**
     * True when any Data row has data1 exactly equal to name. data1 holds a different field for
     * each MIME type, so a match may be a number or an email, not only a name.
     */
    public static boolean findExistContactName(Context context, String name) {

        ContentResolver cr = context.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{"_id"}, "data1 = ?",
                new String[]{name},
                null);

        // On a fresh cursor, moveToNext is true only when at least one row matched, so no separate
        // count is needed.
        boolean isExist = cur != null && cur.moveToNext();
        if (cur != null) {
            cur.close();
        }
        return isExist;
    }

    /**
     * The selection for the rows of accountName, whose value is its one argument. "Phone" also
     * stands for the rows with no account, which getContactAccountData groups under that label.
     */
    public static String getAccountSelection(String accountName) {
        String selection = ContactsContract.RawContacts.ACCOUNT_NAME + "=?";
        return "Phone".equals(accountName)
                ? selection + " OR " + ContactsContract.RawContacts.ACCOUNT_NAME + " IS NULL" : selection;
    }

    /**
     * Summarizes each account that holds phone numbers by its total phone rows and its repeated
     * numbers. A first query over all Phone rows collects the distinct account names in first-seen
     * order, with null names counted as "Phone". Then one query per name, built by
     * getAccountSelection, counts that account's rows. An empty Phone table or a null first cursor
     * gives an empty list.
     */
    public static ArrayList<ContactAccountModel> getContactAccountData(Context context) {
        ArrayList<ContactAccountModel> lstAccountData = new ArrayList<>();
        ArrayList<String> lstAccount = new ArrayList<>();
        // Reused for every account and cleared before each one, so repeats are counted within a
        // single account and never across accounts.
        ArrayList<String> lstDuplicateNumbers = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone._ID,//
                ContactsContract.CommonDataKinds.Phone.NUMBER,//
                ContactsContract.RawContacts.ACCOUNT_NAME,//
                ContactsContract.RawContacts.ACCOUNT_TYPE,};

        Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        if (cur != null) {

            if (cur.moveToFirst()) {
                int iNameIndex;
                iNameIndex = cur.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
                // moveToFirst has already placed the cursor on the first row, so the loop advances
                // at its end and stops once it passes the last row.
                while (!cur.isAfterLast()) {
                    String sName = cur.getString(iNameIndex);
                    // Rows with no account name are grouped under "Phone". The per-account query
                    // below reads them back under that label.
                    sName = sName == null ? "Phone" : sName;
                    boolean bAlreadyExists = false;
                    // Linear scan over the names seen so far; lstAccount holds each name only
                    // once, so at most one entry can match.
                    for (String s : lstAccount) {

                        if (sName.equals(s)) {
                            bAlreadyExists = true;
                        }
                    }
                    if (!bAlreadyExists) {

                        lstAccount.add(sName);
                    }
                    cur.moveToNext();
                }

                for (String accountName : lstAccount) {

                    ContactAccountModel dataModel = new ContactAccountModel();

                    ContentResolver cr = context.getContentResolver();
                    String[] columns = {ContactsContract.CommonDataKinds.Phone._ID,//
                            ContactsContract.CommonDataKinds.Phone.NUMBER};

                    String selection = getAccountSelection(accountName);
                    String[] selectionArgs = {accountName};
                    Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            columns, selection,
                            selectionArgs, null);
                    // Counts rows whose number repeats an earlier number in this account. Because
                    // lstDuplicateNumbers holds each number once, each repeat adds exactly one:
                    // the numbers A, B, A, A give 2.
                    int totalDuplicate = 0;
                    if (cursor != null) {
                        lstDuplicateNumbers.clear();
                        String phoneNumber;
                        int columnNumberIndex = cursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        while (cursor.moveToNext()) {

                            phoneNumber = cursor.getString(columnNumberIndex);

                            // Null numbers are skipped for the duplicate count but are still
                            // included in the total from getCount. The comparison is on exact
                            // text, so "555 1234" and "5551234" count as different numbers.
                            if (phoneNumber != null) {
                                boolean bAlreadyExists = false;
                                for (String s : lstDuplicateNumbers) {
                                    if (s.equals(phoneNumber)) {
                                        bAlreadyExists = true;
                                        totalDuplicate++;
                                    }
                                }
                                if (!bAlreadyExists) {
                                    lstDuplicateNumbers.add(phoneNumber);
                                }
                            }
                        }
                        // For example, rows A, B, A, A and a null give a total of 5 and a
                        // duplicate count of 2; both counts are stored as strings.
                        dataModel.setTotalContactInAccount(String.valueOf(cursor.getCount()));
                        dataModel.setDuplicateContactInAccount(String.valueOf(totalDuplicate));
                        dataModel.setAccountName(accountName);
                        cursor.close();
                    }
                    // Added even when the cursor was null, in which case none of the model's
                    // fields were set.
                    lstAccountData.add(dataModel);

                }
            }

            cur.close();
        }
        return lstAccountData;
    }

    /**
     * Creates one device-local contact from a vCard in a single applyBatch call. It returns the
     * new raw contact id, or -1 when the provider raises a RemoteException or an
     * OperationApplicationException. Operation 0 inserts the raw contact, and the photos,
     * formatted name, phone numbers, emails and addresses follow as Data rows that back-reference
     * index 0. Other exceptions, such as one from parsing the result id, are not caught and reach
     * the caller.
     */
    public static int insertNewContact(VCard vcard, Context context) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        try {

            // A null ACCOUNT_NAME leaves the raw contact without an account, which
            // getContactAccountData reports under "Phone".
            ops.add(ContentProviderOperation.newInsert(
                    ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .build());
        } catch (Exception e) {

            e.getMessage();
        }
        if (vcard.getPhotos() != null) {

            // Each photo becomes its own Photo row holding the vCard's bytes in DATA15; passing -1
            // makes createInsertForContact link it to operation 0.
            for (Photo p : vcard.getPhotos()) {
                ContentValues pic = new ContentValues();
                pic.put(ContactsContract.Data.DATA15, p.getData());
                pic.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                ops.add(createInsertForContact(-1, pic).build());
            }
        }

        // The vCard's formatted name becomes the display name; a card without one gets no name
        // row.
        if (vcard.getFormattedName() != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, vcard.getFormattedName().getValue()).build());
        }

        List<Telephone> number = vcard.getTelephoneNumbers();
        // Every number is stored as TYPE_HOME, whatever type the vCard gives it.
        for (Telephone aNumber : number) {
            // adding numbers
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, aNumber.getText())
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME)
                    .build());
        }

        List<Email> emails = vcard.getEmails();
        if (emails != null) {

            // adding emails
            for (Email internetAddress : emails) {

                // Every email is stored as TYPE_WORK, whatever type the vCard gives it.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, internetAddress.getValue())
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());

            }

        }

        List<Address> addresses = vcard.getAddresses();
        if (addresses != null) {
            for (Address ad : addresses) {

                // Each address becomes one StructuredPostal row of type TYPE_HOME; any part the
                // address lacks is stored as null.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, ad.getStreetAddress())
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, ad.getLocality())
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, ad.getRegion())
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, ad.getCountry())
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, ad.getPostalCode())
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME)
                        .build());
            }
        }


        ContentProviderResult[] cp;
        try {
            cp = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // The first result belongs to the raw contact insert, so the last segment of its URI
            // is the new raw contact id; for example, a result URI ending in 42 returns 42.
            return Integer.parseInt(cp[0].uri.getLastPathSegment());
        } catch (RemoteException e) {
            e.getMessage();
            CustomLogKt.errorLog("RemoteException ", "" + e.getMessage());

        } catch (OperationApplicationException e) {
            e.printStackTrace();
            CustomLogKt.errorLog("OperationApplicationException", "" + e.getMessage());
        }
        // Reached only after one of the two caught exceptions.
        return -1;
    }

    /**
     * Adds a new device-local raw contact holding the item's name and its number as TYPE_MOBILE;
     * it does not change any existing row. Operations 1 and 2 take their raw contact id from
     * operation 0 by back-reference. Nothing is returned, and provider failures are only logged.
     */
    public static void updateContactNumber(Context context, ContactDataModel item) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());


        //------------------------------------------------------ Names

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, item.getContactName()).build());

        //------------------------------------------------------ Mobile Number
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, item.getContactNumber())
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        int id;
        ContentProviderResult[] cp;
        try {
            cp = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            // The new raw contact id is parsed from the first result only so that it can be
            // logged.
            id = Integer.parseInt(cp[0].uri.getLastPathSegment());
            CustomLogKt.errorLog("Id", "" + id);
        } catch (RemoteException e) {
            e.getMessage();
            CustomLogKt.errorLog("RemoteException ", "" + e.getMessage());

        } catch (OperationApplicationException e) {
            e.printStackTrace();
            CustomLogKt.errorLog("OperationApplicationException", "" + e.getMessage());
        }

    }


    /**
     * Returns true only when the number matches some contact through PhoneLookup and some Data row
     * also has data1 equal to strName. The two checks are separate queries, so the name can match
     * a different contact from the one the number matched. A null number returns false without any
     * query.
     */
    public static boolean contactNumberExists(Activity thisActivity, String num, String strName) {
        if (num != null) {
            Uri lookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(num));
            String[] mPhoneNumberProjection = {
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.NUMBER,
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            };
            Cursor cur = thisActivity.getContentResolver().query(
                    lookupUri, mPhoneNumberProjection, null, null, null);
            try {
                if (cur != null && cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        // The matched number is read only for logging and does not affect the
                        // result.
                        String contactNo = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
                        CustomLogKt.errorLog("contactNo", contactNo);
                        return findExistContactName(thisActivity, strName);
                    }
                }
            } finally {
                if (cur != null)
                    cur.close();
            }
        }
        return false;
    }

}
