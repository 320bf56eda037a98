/*
 * Emulates the contacts and call-log providers in one in-memory SQLite database: raw_contacts,
 * data and calls tables, plus a contacts view with one contact per non-deleted raw contact, whose
 * id is the raw id, and a view_data view. install registers the same instance under both
 * authorities, so call-log URIs reach it as well. query picks a table or view from the authority
 * and first path segment, insert and table() route writes, and every write that changes rows goes
 * through changed() so observers hear of it. addContact and addCall go through the content
 * resolver, so their notifications match the app's own writes.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts and call log for tests: one provider for the authorities
 * ContactsContract.AUTHORITY and CallLog.AUTHORITY, kept in an SQLite database as the phone's own
 * providers keep them (raw contacts with their data rows; one contact per raw contact) and answering
 * the URIs the app uses: Contacts, Data, Phone, Email, PhoneLookup, RawContacts and Calls. Every
 * change of a row notifies the URI's observers, as the phone does.
 */
public class DevicePhoneBook extends ContentProvider {

    /**
     * contact_id is aliased to raw_contact_id because a contact and its raw contact share one id;
     * display_name is worked out per row by nameOf.
     */
    private static final String DATA_COLUMNS = "d._id AS _id, d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id,"
            + " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5,"
            + " d.data15 AS data15, " + nameOf("d.raw_contact_id") + " AS display_name";

    private SQLiteDatabase db;

    /**
     * Registers the provider in the running app, with the user's leave to read and write it, and
     * returns it. The app has not taken in any contacts yet (FreshApp.noContactsSync).
     */
    public static DevicePhoneBook install() {
        FreshApp.noContactsSync();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        DevicePhoneBook book = Robolectric.setupContentProvider(DevicePhoneBook.class, ContactsContract.AUTHORITY);
        // Same instance as the contacts provider; query, insert and table() tell call-log URIs
        // apart by authority.
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, book);
        return book;
    }

    /** Adds a contact as the phone's contacts app does (a raw contact with its name and numbers); returns its id. */
    public long addContact(String given, String family, String email, String... numbers) {
        ContentValues raw = new ContentValues();
        raw.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        // The id parsed from the returned URI is the raw contact's id, which is also the contact's
        // id.
        long id = ContentUris.parseId(getContext().getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        // GIVEN_NAME and FAMILY_NAME are the data2 and data3 columns; data1 is left empty, so
        // nameOf builds the name, e.g. "Ann" and "Lee" give "Ann Lee".
        name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
        getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        // A null email adds no email row; with no numbers the contact has no phone rows, so
        // has_phone_number is 0.
        if (email != null) {
            ContentValues mail = new ContentValues();
            mail.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            mail.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            mail.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email);
            getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mail);
        }
        return id;
    }

    /** Adds a call to the call log as the phone does after a call. */
    public void addCall(String number, String cachedName, int type, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, cachedName);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, 60);
        // CallLog column names (number, name, type, date, duration) match the calls table, so the
        // values go in as they are.
        getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** The contact's name as the contacts app shows it. */
    public String name(long contactId) {
        // Reads the contacts view, so a deleted or unknown id gives null.
        try (Cursor c = db.rawQuery("SELECT display_name FROM contacts WHERE _id = ?", new String[] {String.valueOf(contactId)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String nameOf(String rawId) {
        // %s is filled in with the name column to read from the contact's structured-name row.
        String name = "(SELECT n.%s FROM data n WHERE n.raw_contact_id = " + rawId + " AND n.mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "')";
        // Falls back in order: data1; then given, middle (data5) and family joined and trimmed,
        // with empty turned into NULL; then the first phone number by _id. Examples: "Ann" "B"
        // "Lee" gives "Ann B Lee", only "Ann" gives "Ann", no name row gives the first number.
        return "COALESCE(" + String.format(name, "data1") + ", NULLIF(TRIM(COALESCE(" + String.format(name, "data2")
                + ", '') || ' ' || COALESCE(" + String.format(name, "data5") + " || ' ', '') || COALESCE("
                + String.format(name, "data3") + ", '')), ''), (SELECT p.data1 FROM data p WHERE p.raw_contact_id = "
                + rawId + " AND p.mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' ORDER BY p._id LIMIT 1))";
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The contacts view shows only rows whose deleted flag is 0, so setting it hides the
        // contact.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                + " new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT)");
        // has_phone_number comes out 1 or 0 from EXISTS; photo_uri is NULL for every contact.
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, " + nameOf("r._id") + " AS display_name, "
                + "EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, NULL AS photo_uri"
                + " FROM raw_contacts r WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW view_data AS SELECT " + DATA_COLUMNS + " FROM data d");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String table;
        if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
            table = "calls";
        } else if (path.get(0).equals("phone_lookup")) {
            // The segment after phone_lookup is the number being looked up, already decoded by
            // getPathSegments.
            return phoneLookup(projection, path.get(1));
        } else if (path.get(0).equals("contacts")) {
            table = "contacts";
        } else if (path.get(0).equals("raw_contacts")) {
            table = "raw_contacts";
        } else {
            // Paths such as data, data/phones and data/emails read view_data; the last two add a
            // MIME type filter.
            table = "view_data";
            String kind = path.size() > 1 ? path.get(1) : "";
            String mimetype = kind.equals("phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    : kind.equals("emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : null;
            if (mimetype != null) {
                // The caller's selection is wrapped in parentheses so an OR inside it cannot
                // escape the MIME type filter: "contact_id = ?" becomes "mimetype = '…' AND
                // (contact_id = ?)".
                selection = "mimetype = '" + mimetype + "'" + (selection == null ? "" : " AND (" + selection + ")");
            }
        }
        Cursor cursor = db.query(table, projection, selection, args, null, null, sortOrder);
        // Lets the app's cursors refresh when changed() notifies this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private Cursor phoneLookup(String[] projection, String number) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT contact_id, data1 FROM data WHERE mimetype = ?",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})) {
            while (c.moveToNext()) {
                // Numbers are matched in Java with PhoneNumberUtils.compare, a loose comparison
                // that plain SQL equality on the stored text cannot give.
                if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), number)) {
                    ids.add(c.getString(0));
                }
            }
        }
        // With no match, IN (-1) keeps the SQL valid and matches nothing, because autoincrement
        // ids are positive.
        String in = ids.isEmpty() ? "-1" : String.join(",", ids);
        // Two matching numbers on one contact still give one row, since the filter is IN over
        // contacts; number is the contact's first phone by _id.
        return db.query("(SELECT c._id AS _id, c.display_name AS display_name, (SELECT p.data1 FROM data p WHERE p.contact_id = c._id"
                + " AND p.mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' ORDER BY p._id LIMIT 1) AS number"
                + " FROM contacts c WHERE c._id IN (" + in + "))", projection, null, null, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
            id = db.insert("calls", null, values);
        } else if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            id = db.insert("raw_contacts", null, values);
        } else {
            ContentValues row = new ContentValues(values);
            // contact_id is copied from raw_contact_id so data rows join to the contacts view; it
            // is NULL if the caller omitted the raw id.
            row.put("contact_id", values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
            id = db.insert("data", null, row);
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only raw_contacts and calls are told apart; every other contacts path writes the data
        // table with the caller's selection alone.
        int count = db.update(table(uri), values, selection, args);
        // No notification when nothing matched.
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = db.delete(table(uri), selection, args);
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    private static String table(Uri uri) {
        if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
            return "calls";
        }
        // data/phones and data/emails map to data here without the MIME type filter that query
        // adds.
        return uri.getPathSegments().get(0).equals("raw_contacts") ? "raw_contacts" : "data";
    }

    /** A change of any contact's data is a change of the contacts, as on the phone. */
    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) {
            // A data or raw contact change also notifies Contacts.CONTENT_URI, so observers of the
            // contact list hear it.
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No URI reports a MIME type.
        return null;
    }
}
