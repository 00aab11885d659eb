package com.torteren.study.android.apps.socialauth.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Telephony;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Stand-in for the phone's contacts, call-log and SMS content providers, which Robolectric lacks.
 * One provider over an in-memory SQLite database answers the app's queries (projection,
 * selection, arguments, sort order) from the rows that a run or a test puts in.
 */
public class DeviceDataProvider extends ContentProvider {
  private static final String AUTHORITIES =
      ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY + ";sms";

  private SQLiteDatabase db;

  /** Creates the provider and routes the three authorities to it. */
  public static DeviceDataProvider install() {
    return Robolectric.buildContentProvider(DeviceDataProvider.class).create(AUTHORITIES).get();
  }

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT)");
    db.execSQL("CREATE TABLE raw_contact_entities (contact_id INTEGER, data_id INTEGER,"
        + " mimetype TEXT, data1 TEXT, account_type TEXT, is_super_primary INTEGER DEFAULT 0)");
    db.execSQL("CREATE TABLE calls (number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
    db.execSQL("CREATE TABLE sms (address TEXT, date INTEGER, date_sent INTEGER, type INTEGER)");
    return true;
  }

  /**
   * Puts in a sample phone's data: five contacts with numbers, and calls and SMS, recent and old.
   * Scored, Mom comes first, then Alex Chen and Sam Rivera; Jordan Lee (old activity only) and
   * Dr. Patel (none) score zero.
   */
  public DeviceDataProvider withSampleData() {
    long now = System.currentTimeMillis();
    long day = 24 * 60 * 60 * 1000L;
    return contact(1, "Mom", "k-mom").contact(2, "Alex Chen", "k-alex")
        .contact(3, "Sam Rivera", "k-sam").contact(4, "Jordan Lee", "k-jordan")
        .contact(5, "Dr. Patel", "k-patel")
        .phone(1, "650-555-0199", false).phone(1, "+1 650-555-0101", true)
        .phone(2, "650-555-0102", false).phone(3, "650-555-0103", false)
        .phone(4, "650-555-0104", false).phone(5, "650-555-0105", false)
        .call("6505550101", now - 2 * day, 300, CallLog.Calls.OUTGOING_TYPE)
        .call("6505550101", now - 10 * day, 120, CallLog.Calls.INCOMING_TYPE)
        .sms("6505550101", now - day, now - day, Telephony.Sms.MESSAGE_TYPE_INBOX)
        .call("650-555-0102", now - 5 * day, 60, CallLog.Calls.INCOMING_TYPE)
        .sms("650-555-0102", now - 3 * day, now - 3 * day, Telephony.Sms.MESSAGE_TYPE_SENT)
        .call("650-555-0103", now - 20 * day, 0, CallLog.Calls.MISSED_TYPE)
        .call("650-555-0103", now - 30 * day, 7, CallLog.Calls.INCOMING_TYPE)
        .call("650-555-0104", now - 400 * day, 600, CallLog.Calls.INCOMING_TYPE)
        .sms("650-555-0104", now - 300 * day, now - 300 * day, Telephony.Sms.MESSAGE_TYPE_SENT);
  }

  /** Adds a contact. */
  public DeviceDataProvider contact(long id, String name, String lookupKey) {
    ContentValues values = new ContentValues();
    values.put(Contacts._ID, id);
    values.put(Contacts.DISPLAY_NAME, name);
    values.put(Contacts.LOOKUP_KEY, lookupKey);
    db.insertOrThrow("contacts", null, values);
    return this;
  }

  /** Adds a phone data row to a contact's raw contact. */
  public DeviceDataProvider phone(long contactId, String number, boolean superPrimary) {
    ContentValues values = new ContentValues();
    values.put(Phone.CONTACT_ID, contactId);
    values.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
    values.put(Phone.NUMBER, number);
    values.put(Phone.IS_SUPER_PRIMARY, superPrimary ? 1 : 0);
    values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
    values.put(ContactsContract.RawContactsEntity.DATA_ID,
        DatabaseUtils.queryNumEntries(db, "raw_contact_entities") + 1);
    db.insertOrThrow("raw_contact_entities", null, values);
    return this;
  }

  /** Adds a call-log entry; the duration is in seconds. */
  public DeviceDataProvider call(String number, long date, long duration, int type) {
    ContentValues values = new ContentValues();
    values.put(CallLog.Calls.NUMBER, number);
    values.put(CallLog.Calls.DATE, date);
    values.put(CallLog.Calls.DURATION, duration);
    values.put(CallLog.Calls.TYPE, type);
    db.insertOrThrow("calls", null, values);
    return this;
  }

  /** Adds an SMS; a received one is dated by date, a sent one by dateSent. */
  public DeviceDataProvider sms(String address, long date, long dateSent, int type) {
    ContentValues values = new ContentValues();
    values.put(Telephony.Sms.ADDRESS, address);
    values.put(Telephony.Sms.DATE, date);
    values.put(Telephony.Sms.DATE_SENT, dateSent);
    values.put(Telephony.Sms.TYPE, type);
    db.insertOrThrow("sms", null, values);
    return this;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    List<String> path = uri.getPathSegments();
    if (!path.isEmpty() && path.get(path.size() - 1).equals(Contacts.Photo.CONTENT_DIRECTORY)) {
      // No contact here has a photo.
      return new MatrixCursor(projection);
    }
    String table = table(uri);
    // One contact: contacts/<id>, contacts/lookup/<key> or contacts/lookup/<key>/<id>.
    if (table.equals("contacts") && path.size() > 1) {
      boolean byLookupKey = path.get(1).equals("lookup");
      selection = DatabaseUtils.concatenateWhere(selection,
          byLookupKey ? Contacts.LOOKUP_KEY + "=?" : Contacts._ID + "=?");
      selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
          new String[] {path.get(byLookupKey ? 2 : 1)});
    }
    return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
  }

  private static String table(Uri uri) {
    if (uri.getAuthority().equals(CallLog.AUTHORITY)) {
      return "calls";
    }
    if (uri.getAuthority().equals("sms")) {
      return "sms";
    }
    // contacts or raw_contact_entities
    return uri.getPathSegments().get(0);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
