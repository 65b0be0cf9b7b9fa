/*
 * Looks up a phone number in the contacts provider and returns the first match's display name and
 * photo reference, or null when there is no match or the query fails.
 */
package com.raltara.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

public class ContactLookup {

    public static ContactUser lookupContact(Context context, String phoneNumber) {
        Cursor cursor = null;
        try {
            // Uri.encode escapes characters such as '+' and '#' so the number stays one path
            // segment of the filter URI.
            Uri contentUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = context.getContentResolver().query(contentUri, new String[]{ContactsContract
                    .Contacts._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds
                    .Phone.PHOTO_URI}, null, null, null);
            // A null cursor or an empty result both return null, and the finally block still runs.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            // Only the first matching row is read, even when several contacts share the number.
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
            if (!TextUtils.isEmpty(photoUri)) {
                photoUri = "content://com.android.contacts/contacts/" + contactId;
            }

            return new ContactUser(name, photoUri);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Holds the looked-up name and photo reference; only the name has a getter, and toString
     * prints both.
     */
    public static class ContactUser {
        String userName;
        String photoUri;

        public ContactUser(String userName, String photoUri) {
            this.userName = userName;
            this.photoUri = photoUri;
        }

        public String getUserName() {
            return userName;
        }

        @Override
        public String toString() {
            return "ContactUser{" +
                    "mUserName='" + userName + '\'' +
                    ", mPhotoUri='" + photoUri + '\'' +
                    '}';
        }
    }
}
