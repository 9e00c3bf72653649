/*
 * Stores analytics events, user attributes and network-request records in a single SQLite
 * database, opened once per process through getInstance. The insert methods turn model objects
 * into rows, encoding nested values as JSON with Gson. The get methods rebuild objects from
 * cursors by column position, so they depend on the column order set in createTables. Sending code
 * marks or deletes rows by id once they are delivered. Every SQLite error is logged and passed to
 * AnalyticsExceptionHandler instead of being thrown, so callers get empty or zero results when a
 * query fails.
 */
package garteto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.data.NetRequest;
import com.renlenex.analytics.data.NetRequestDebug;
import com.renlenex.analytics.exception.AnalyticsExceptionHandler;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import garteto.utils.AnalyticsUtils;
import garteto.utils.GsonProvider;

/**
 * Database for storing events, attributes and requests
 */
public final class EventDatabase extends BaseSqliteHelper {

  private static final String logTag = EventDatabase.class.getSimpleName();
  /**
   * Age limit for stored events, in milliseconds: 5 days × 24 h × 60 min × 60 s × 1000 =
   * 432,000,000 ms. deleteOldEvents subtracts it from the current time to get the cutoff.
   */
  private static final long BEFORE_ERASE_OLD_EVENTS = 5 * 24 * 60 * 60 * 1000L;
  /**
   * Created lazily by getInstance and never reset, so the Context passed on the first call is kept
   * for the process lifetime.
   */
  private static EventDatabase instance = null;

  /**
   * Read once, right after the database opens. vacuumIfNeeded compares the current page count
   * against three quarters of this value.
   */
  private final Long maxPageCount;
  private final File databaseFile;
  /**
   * May be an in-memory database, in which case data is lost when the process ends. Each accessor
   * checks isDatabaseOpen before use.
   */
  private SQLiteDatabase database;
  private Gson gson;
  private Context context;
  /**
   * Filled in asynchronously by the listener set up in the constructor. getRequests fetches it
   * synchronously if it is still null when requests are read.
   */
  private String advertisingId;

  private EventDatabase(final Context context) {
    // Name and schema version handed to the helper. upgradeDatabase drops every table, so any
    // version change discards all stored rows.
    super(context, "eventBatcher", null, 9);
    this.context = context;
    gson = GsonProvider.getGson();

    // The listener fires later, so advertisingId stays null until the device-id task succeeds.
    AnalyticsUtils.getDeviceId(context).addOnSuccessListener(new OnSuccessListener<String>() {
      @Override public void onSuccess(String advertisingId) {
        setAdvertisingId(advertisingId);
      }

      private void setAdvertisingId(String advertisingId) {
        EventDatabase.this.advertisingId = advertisingId;
      }
    });
    // fall back to an in-memory database when 10 MB or less of storage is available
    boolean inMemoryDatabase = AnalyticsUtils.getAvailableInternalStorage() / (1024 * 1024) <= 10;
    // If opening in the chosen mode throws, the catch retries in memory. The store therefore stays
    // usable, but without persistence.
    try {
      AnalyticsUtils.log(logTag, "Opening db in memory mode:" + inMemoryDatabase);
      database = openDatabase(inMemoryDatabase);
    } catch (Exception e) {
      AnalyticsUtils.log(logTag, e.toString());
      database = openDatabase(true);
    }
    database.enableWriteAheadLogging();
    maxPageCount = DatabaseUtils.longForQuery(database, "PRAGMA max_page_count;", null);
    databaseFile = new File(database.getPath());
    // Because the class is a singleton, this age purge runs once per process, when the instance is
    // first created.
    deleteOldEvents();
  }

  /**
   * @param context the execution context
   * @return the database's singleton instance
   */
  public synchronized static EventDatabase getInstance(Context context) {
    // The synchronized method ensures that concurrent first calls create only one instance.
    if (instance == null) {
      instance = new EventDatabase(context);
    }
    return instance;
  }

  /**
   * The get methods read columns by index, so reordering or inserting columns here would shift
   * every cursor.getX(n) call that reads the table.
   */
  @Override public void createTables(SQLiteDatabase database) {

    final String CREATE_TABLE_EVENTS = "CREATE TABLE events(" + "id INTEGER PRIMARY KEY," +
        "session_id TEXT," +
        "event_id TEXT," +
        "data TEXT," +
        "timestamp INTEGER," +
        "duration INTEGER," +
        "user_id TEXT," +
        "send INTEGER" + ")";

    final String CREATE_TABLE_ATTRIBUTES = "CREATE TABLE attributes(id INTEGER PRIMARY KEY,"
        + "session_id TEXT,"
        + "attribute_name TEXT,"
        + "attribute_type TEXT,"
        + "attribute_value TEXT)";

    final String CREATE_TABLE_REQUEST =
        "CREATE TABLE requests(" + "id INTEGER PRIMARY KEY" + ",version TEXT"
            + ",ray_id TEXT"
            + ",url TEXT"
            + ",country_code TEXT"
            + ",radio_type TEXT"
            + ",operator TEXT"
            + ",dns_time INTEGER"
            + ",response_status INTEGER"
            + ", response_type TEXT"
            + ",response_size INTEGER"
            + ",response_time INTEGER"
            + ", http_version REAL"
            + ",debug INTEGER"
            + ", request TEXT"
            + ", response TEXT"
            + ")";

    database.execSQL(CREATE_TABLE_EVENTS);
    database.execSQL(CREATE_TABLE_ATTRIBUTES);
    database.execSQL(CREATE_TABLE_REQUEST);
  }

  /**
   * Ignores both version numbers and rebuilds the schema from scratch.
   */
  @Override public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL("DROP TABLE IF EXISTS events");
    db.execSQL("DROP TABLE IF EXISTS attributes");
    db.execSQL("DROP TABLE IF EXISTS requests");
    createTables(db);
  }

  /**
   * Inserts a new event to the database
   *
   * @param event the event info
   */
  public void insertEvent(Event event) {
    // send starts at 0. countUnsentEvents and getEvents(includeSent=false) select on it, and
    // markEventsSent flips it to 1.
    ContentValues values = new ContentValues();
    values.put("session_id", event.getSessionId());
    values.put("event_id", event.getEventType());
    values.put("data", gson.toJson(event.getData()));
    values.put("timestamp", event.getTimestamp());
    values.put("duration", event.getDuration());
    // The user id is looked up at insert time, so each row keeps whatever id was current when the
    // event was recorded.
    values.put("user_id", PAanalytics.INSTANCE.getUserId(context));
    values.put("send", 0);
    insert("events", values);
  }

  /**
   * Inserts a new attribute to the database
   *
   * @param attribute the attribute data
   */
  public void insertAttribute(Attribute attribute) {
    ContentValues values = new ContentValues();
    // The attribute key goes into the session_id column. getAttributes later filters on that
    // column.
    values.put("session_id", attribute.getKey());
    values.put("attribute_name", attribute.getName());
    values.put("attribute_type", attribute.getType());
    // The value is stored as JSON text. getAttributes decodes it back as a generic Object.
    values.put("attribute_value", gson.toJson(attribute.getValue()));
    insert("attributes", values);
  }

  /**
   * Inserts a new request to the database
   *
   * @param request the request data
   */
  public void insertRequest(NetRequest request) {
    ContentValues values = new ContentValues();
    values.put("ray_id", request.getRayId());
    values.put("version", request.getVersion());
    values.put("url", request.getUrl());
    Integer responseStatus = request.getResponseStatus();
    // -1 stands in for a null status. getRequests skips the setter when it reads -1, so the field
    // stays unset after a round trip. dns_time, response_size and http_version follow the same
    // scheme.
    values.put("response_status", responseStatus != null ? responseStatus : -1);
    values.put("response_type", request.getResponseType());
    Long responseSize = request.getResponseSize();
    values.put("response_size", responseSize != null ? responseSize : -1);
    values.put("response_time", request.getResponseTime());
    values.put("country_code", request.getCountryCode());
    values.put("radio_type", request.getRadioType());
    Long dnsTime = request.getDnsTime();
    values.put("dns_time", dnsTime != null ? dnsTime : -1);
    values.put("operator", request.getOperator());
    Float httpVersion = request.getHttpVersion();
    // Stored as a double with a -1.0 sentinel. getRequests reads it back with getFloat and
    // compares it against -1.
    values.put("http_version", httpVersion != null ? httpVersion.doubleValue() : -1.0);
    values.put("debug", request.getDebug());
    values.put("request", gson.toJson(request.getRequest()));
    values.put("response", gson.toJson(request.getResponse()));
    insert("requests", values);
  }

  /**
   * Returns the number of unsent events
   */
  public long countUnsentEvents() {
    long count = 0;
    // Returns 0 when the database is closed or read-only, so a 0 does not prove that the table is
    // empty.
    if (!isDatabaseOpen() || database.isReadOnly()) {
      return count;
    }
    try {
      count = DatabaseUtils.queryNumEntries(database, "events", "send=0");
    } catch (SQLiteException e) {
      AnalyticsUtils.log(logTag, e.toString());
      AnalyticsExceptionHandler.handleException(e, true);
    }
    return count;
  }

  /**
   * Returns the number of requests stored in database
   */
  public long countRequests() {
    long count = 0;
    if (!isDatabaseOpen() || database.isReadOnly()) {
      return count;
    }
    try {
      count = DatabaseUtils.queryNumEntries(database, "requests");
    } catch (SQLiteException e) {
      AnalyticsUtils.log(logTag, e.toString());
      AnalyticsExceptionHandler.handleException(e, true);
    }
    return count;
  }

  /**
   * Returns the requested events
   *
   * @param limit the limit of return events
   * @param includeSent  whether to include the sent events or not
   * @param ascending    whether to order the result ascending or descending
   * @param utilEventTime the maximum timestamp of the returned events
   */
  public List<Event> getEvents(final Long limit, final boolean includeSent,
      final boolean ascending, final Long utilEventTime) {

    Cursor cursor = null;
    List<Event> events = new ArrayList<>();

    // Example: includeSent=false, utilEventTime=1000, ascending=true, limit=50 gives "SELECT  *
    // FROM events WHERE send = 0 AND  timestamp <= 1000 ORDER BY id ASC LIMIT 50". With
    // includeSent=true and a null time, no WHERE clause is added at all.
    StringBuilder query = new StringBuilder();
    query.append("SELECT  * FROM events");
    if (!includeSent) {
      query.append(" WHERE send = 0");
      if (utilEventTime != null) {
        query.append(" AND ");
      }
    }
    if (utilEventTime != null) {
      if (includeSent) {
        query.append(" WHERE");
      }
      query.append(" timestamp <= ").append(utilEventTime);
    }

    query.append(" ORDER BY id");
    if (ascending) {
      query.append(" ASC");
    } else {
      query.append(" DESC");
    }
    // A null or negative limit leaves out LIMIT and returns every matching row.
    if (limit != null && limit >= 0) {
      query.append(" LIMIT ").append(limit);
    }

    try {
      cursor = rawQuery(query.toString(), null);
      // rawQuery returns null when the database is closed or the SQL fails. In that case an empty
      // list is returned.
      if (cursor != null && cursor.moveToFirst()) {
        do {
          Event event = new Event();
          // The order field holds the row id. This is the value markEventsSent and deleteRowsUpTo
          // take as their inclusive upper bound.
          event.setOrder(Integer.parseInt(cursor.getString(0)));
          event.setSessionId(cursor.getString(1));
          event.setEventType(cursor.getString(2));

          Type hashMapType = new TypeToken<HashMap<String, Object>>() {
          }.getType();
          HashMap<String, Object> map = gson.fromJson(cursor.getString(3), hashMapType);
          event.setData(map);

          event.setTimestamp(Long.parseLong(cursor.getString(4)));

          event.setDuration(cursor.getLong(5));

          event.setSessionStart(cursor.getLong(6));
          events.add(event);
        } while (cursor.moveToNext());
        cursor.close();
      }
      return events;
    } catch (SQLiteException e) {
      AnalyticsUtils.log(logTag, e.toString());
      AnalyticsExceptionHandler.handleException(e, true);
      return events;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns the stored requests
   *
   * @param limit the limit of return requests
   */
  public List<NetRequest> getRequests(final Long limit) {

    Cursor cursor = null;
    List<NetRequest> requests = new ArrayList<>();

    // Ascending id order returns the oldest stored requests first.
    String query = "SELECT  * FROM requests ORDER BY id ASC";
    if (limit != null && limit >= 0) {
      query += " LIMIT " + limit;
    }

    try {
      cursor = rawQuery(query, null);
      if (cursor != null && cursor.moveToFirst()) {
        do {
          NetRequest request = new NetRequest();

          request.setIndex(cursor.getInt(0));
          request.setVersion(cursor.getString(1));
          request.setRayId(cursor.getString(2));
          request.setUrl(cursor.getString(3));
          request.setCountryCode(cursor.getString(4));
          request.setRadioType(cursor.getString(5));
          request.setOperator(cursor.getString(6));

          long dnsTime = cursor.getLong(7);
          if (dnsTime != -1) {
            request.setDnsTime(dnsTime);
          }

          int responseStatus = cursor.getInt(8);
          if (responseStatus != -1) {
            request.setResponseStatus(responseStatus);
          }

          request.setResponseType(cursor.getString(9));

          long responseSize = cursor.getLong(10);
          if (responseSize != -1) {
            request.setResponseSize(responseSize);
          }

          request.setResponseTime(cursor.getLong(11));

          // Blocks the calling thread until the device-id task finishes. Tasks.await throws
          // IllegalStateException on the main thread, so this method must run on a background
          // thread.
          if (advertisingId == null) {
            Task<String> task = AnalyticsUtils.getDeviceId(context);
            try {
              Tasks.await(task);
            } catch (ExecutionException | InterruptedException e) {
              AnalyticsUtils.log(logTag, e.toString());
            }
            // The result is cached in the field, so later rows skip the wait. If the task failed,
            // the field stays null and the next row tries again.
            advertisingId = task.isSuccessful() ? task.getResult() : null;
          }

          request.setDeviceId(advertisingId);
          float httpVersion = cursor.getFloat(12);
          if (httpVersion != -1) {
            request.setHttpVersion(httpVersion);
          }
          // The package name is not stored in the table. It is attached to each request at read
          // time.
          request.setApp(context.getPackageName());
          // Only a stored 1 counts as true. Any other value, including NULL read as 0, gives
          // false.
          request.setDebug(cursor.getInt(13) == 1);
          request.setRequest(gson.fromJson(cursor.getString(14), NetRequestDebug.class));
          request.setResponse(gson.fromJson(cursor.getString(15), NetRequestDebug.class));
          requests.add(request);
        } while (cursor.moveToNext());
      }
      return requests;
    } catch (SQLiteException e) {
      AnalyticsUtils.log(logTag, e.toString());
      AnalyticsExceptionHandler.handleException(e, true);
      return requests;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Returns the attributes which have `session_id` with this value
   *
   * @param sessionId session id
   */
  public List<Attribute> getAttributes(String sessionId) {
    Cursor cursor = null;
    List<Attribute> attributes = new ArrayList<>();
    String query = "SELECT  * FROM attributes"
        + " WHERE session_id = ?";

    try {
      // String.valueOf turns a null sessionId into the text "null". The query then matches only
      // rows whose session_id holds that literal text.
      cursor = rawQuery(query, new String[] {String.valueOf(sessionId)});
      if (cursor != null && cursor.moveToFirst()) {
        do {
          Attribute attribute = new Attribute();

          attribute.setIndex(Integer.parseInt(cursor.getString(0)));
          attribute.setKey(cursor.getString(1));
          attribute.setName(cursor.getString(2));
          attribute.setType(cursor.getString(3));
          // Decoding into Object makes Gson return generic types, so a stored integer 5 comes back
          // as the Double 5.0.
          Object value = gson.fromJson(cursor.getString(4), Object.class);
          attribute.setValue(value);

          attributes.add(attribute);
        } while (cursor.moveToNext());
        cursor.close();
      }
      return attributes;
    } catch (SQLiteException e) {
      AnalyticsUtils.log(logTag, e.toString());
      AnalyticsExceptionHandler.handleException(e, true);
      return attributes;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Marks all events up to the given id as sent
   *
   * @param idsUntil the max event id to mark as sent
   */
  public void markEventsSent(int idsUntil) {
    // Marks every row with id ≤ idsUntil, including rows already sent.
    String query = "UPDATE events SET send=1 " + " WHERE id <= " + idsUntil;
    execute(query);
  }

  /**
   * Keeps only the newest sent events and deletes the older sent ones.
   *
   * @param maxIds number of the newest sent events to keep
   */
  public void trimSentEvents(int maxIds) {
    // LIMIT -1 OFFSET maxIds skips the newest maxIds sent rows and selects all older ones for
    // deletion. Example: sent ids 1–10 with maxIds=3 keeps 8, 9 and 10 and deletes 1–7. Unsent
    // rows are never touched. This path goes through execute, so no vacuum check follows.
    String query = "DELETE FROM " + "events" + " WHERE id IN ( SELECT id FROM " + "events"
        + " WHERE send = 1 ORDER BY id DESC LIMIT -1 OFFSET " + maxIds + " )";
    execute(query);
  }

  /**
   * Delete entries up to a given id from the database
   *
   * @param tableName the table to delete the entries from
   * @param idDeleteUntil the latest id entry to delete
   */
  public void deleteRowsUpTo(String tableName, int idDeleteUntil) {
    // The bound is inclusive, and tableName is placed into the statement as given.
    deleteWhere(tableName, "id <= " + idDeleteUntil, null);
  }

  /**
   * Deletes the attribute with this id
   *
   * @param id the attribute's id
   */
  public void deleteAttribute(int id) {
    deleteWhere("attributes", "id = ?", new String[] {String.valueOf(id)});
  }

  private void deleteOldEvents() {
    // Example: at a current time of 1,000,000,000 ms, the cutoff is 568,000,000, and events with
    // earlier timestamps are deleted.
    long erasBeforeTimestamp = System.currentTimeMillis() - BEFORE_ERASE_OLD_EVENTS;
    deleteWhere("events", "timestamp < " + erasBeforeTimestamp, null);
  }

  /**
   * Returns null, never throws, when the database is closed or the SQL fails. Every caller checks
   * for null before reading.
   */
  private Cursor rawQuery(String query, String[] args) {
    if (!isDatabaseOpen()) {
      return null;
    }
    Cursor cursor = null;
    try {
      cursor = database.rawQuery(query, args);
    } catch (SQLException e) {
      AnalyticsUtils.log(logTag, e.toString());
      AnalyticsExceptionHandler.handleException(e, true);
    }
    return cursor;
  }

  private void execute(String query) {
    if (!isDatabaseOpen()) {
      return;
    }
    try {
      database.execSQL(query);
    } catch (SQLiteException e) {
      AnalyticsUtils.log(logTag, e.toString());
      AnalyticsExceptionHandler.handleException(e, true);
    }
  }

  /**
   * Each delete made through here, including the age purge, is followed by a vacuum check, even
   * when the delete itself failed.
   */
  private void deleteWhere(String tableName, String where, String[] selectionArgs) {
    if (isDatabaseOpen()) {
      try {
        database.delete(tableName, where, selectionArgs);
      } catch (SQLiteException e) {
        AnalyticsUtils.log(logTag, e.toString());
        AnalyticsExceptionHandler.handleException(e, true);
      }
    }
    vacuumIfNeeded();
  }

  // vacuums once three quarters of the max page count is used and there is room to copy the file
  private void vacuumIfNeeded() {
    // The multiplication comes before the division to keep integer precision. Example:
    // maxPageCount=1001 gives 3003/4 = 750.
    long actualMaxPages = 3L * maxPageCount / 4;
    long currentPageCount =
        DatabaseUtils.longForQuery(database, "PRAGMA page_count;", null);

    // VACUUM rebuilds the database through a temporary copy. It runs only when free internal
    // storage exceeds the current file length.
    if (actualMaxPages <= currentPageCount && AnalyticsUtils.getAvailableInternalStorage()
        > databaseFile.length()) {
      AnalyticsUtils.log(logTag, "EXECUTING VACUUM...");
      execute("VACUUM");
    }
  }

  /**
   * When the database is closed or the insert fails, the row is dropped without notifying the
   * caller.
   */
  private void insert(String tableName, ContentValues values) {
    if (isDatabaseOpen()) {
      try {
        database.insert(tableName, null, values);
      } catch (SQLiteException e) {
        AnalyticsUtils.log(logTag, e.toString());
        AnalyticsExceptionHandler.handleException(e, true);
      }
    }
  }

  /**
   * A null database and a closed database are treated the same, so every helper becomes a no-op in
   * either case.
   */
  private boolean isDatabaseOpen() {
    return database != null && database.isOpen();
  }
}
