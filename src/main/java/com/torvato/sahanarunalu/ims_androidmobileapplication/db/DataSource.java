/*
 * Stores and reads a user's offline data in a local SQLite database: login records, workflow
 * definitions, permissions, lookup lists, and the incident, action, document and custom-table
 * entries that are queued for upload. The data methods open the database at their start and close
 * it before they return, so no connection stays open between calls, and a helper that opens and
 * closes must be called before the caller opens. Most writers are upserts: a select on a set of
 * key columns finds the row, which is updated by its id, or else a new row is inserted. Many
 * lookups treat an incident id of "0" specially and also filter by incident item id. The
 * updateIncident…Id methods later write the incident id onto rows that were matched by item id.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.Property;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.PropertyData;
import com.torvato.sahanarunalu.ims_androidmobileapplication.model.entities.SelectListItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each table is reached through literal table and column names with bound "?" arguments. Some
 * tables name the user column userid (IncidentDetails, Actions, Documents) and the rest name it
 * uid, so each query must use the right one. Values go in through ContentValues and come out
 * through Cursor getters; JSON payloads are stored as text and parsed on read.
 */
public class DataSource {

    /**
     * Set by open() and used by every query. After close() the field still holds the closed
     * handle, so each method must call open() before it touches this field.
     */
    private SQLiteDatabase database;
    /**
     * Created once in the constructor and reused for every open/close cycle; closing it closes the
     * database that getWritableDatabase handed out.
     */
    private SQLiteOpenHelper dbhelper;

    /**
     * Only builds the helper; no database is opened or created until the first method calls
     * open().
     */
    public DataSource(Context context) {
        dbhelper = new DBOpenHelper(context);
    }

    /**
     * Fetches the helper's writable database into the shared field. Any exception is logged with
     * an empty tag and message and then dropped, so the field keeps whatever value it had before.
     */
    public void open() {
        try {
            database = dbhelper.getWritableDatabase();
        } catch (Exception e) {
            Log.d("", "");
        }
    }

    /**
     * Closes the helper, and with it the database. This is why a method that calls another
     * DataSource method must make that call before its own open(); otherwise the inner close()
     * would close the handle still in use.
     */
    private void close() {
        try {
            dbhelper.close();
        } catch (Exception e) {
            Log.d("", "");
        }
    }

    /**
     * Finds the stored login for an organisation and user name and copies ten columns into a map
     * keyed by column name. If no row matches, the map comes back empty, so callers can use
     * isEmpty() to tell that there is no offline account. Only the first matching row is read.
     */
    public HashMap<String, String> offlineUserLoging(String org, String uname) {
        open();
        HashMap<String, String> userDetails = new HashMap<String, String>();
        Cursor c = database.rawQuery("SELECT * FROM Login WHERE org = ? AND uname = ?",
                new String[]{org, uname});
        // moveToNext on a fresh cursor moves to the first row and returns false when the result is
        // empty; this idiom stands in for moveToFirst throughout the class.
        if (c.moveToNext()) {
            userDetails.put("id", c.getString(c.getColumnIndex("id")));
            userDetails.put("org", c.getString(c.getColumnIndex("org")));
            userDetails.put("uname", c.getString(c.getColumnIndex("uname")));
            userDetails.put("staffid", c.getString(c.getColumnIndex("staffid")));
            userDetails.put("image", c.getString(c.getColumnIndex("image")));
            userDetails.put("clientimage", c.getString(c.getColumnIndex("clientimage")));
            userDetails.put("position", c.getString(c.getColumnIndex("position")));
            userDetails.put("salutation", c.getString(c.getColumnIndex("salutation")));
            userDetails.put("token", c.getString(c.getColumnIndex("token")));
            userDetails.put("isofflineuser", c.getString(c.getColumnIndex("isofflineuser")));
        }
        c.close();
        close();
        return userDetails;
    }

    /**
     * Inserts or refreshes the Login row for a successful online sign-in and returns its row id.
     * The lookup joins OfflineData, so an existing Login row counts as a match only when its
     * OfflineData row has the same service URL. A login with no OfflineData row, or with a
     * different URL, falls through to the insert branch and gains a second Login row.
     */
    public int onlineUserLoging(String org, String uname, String image, String clientimage, String position,
                                String salutation, String token, String staffid, String serviceurl, String isoffline) {

        open();
        // Selecting Login.id by its qualified name keeps the column label "id", which
        // getColumnIndex("id") below depends on, even though OfflineData also takes part in the
        // join.
        Cursor c = database.rawQuery("SELECT Login.id FROM Login JOIN OfflineData ON Login.id = OfflineData.uid WHERE org = ? AND uname = ? AND serviceurl = ?",
                new String[]{org, uname, serviceurl});
        int id = 0;
        if (c.moveToNext()) {
            id = c.getInt(c.getColumnIndex("id"));
            ContentValues cv = new ContentValues();
            cv.put("staffid", staffid);
            cv.put("image", image);
            cv.put("clientimage", clientimage);
            cv.put("position", position);
            cv.put("salutation", salutation);
            cv.put("isofflineuser", isoffline);
            cv.put("token", token);
            // org, uname and the service URL are not rewritten because they were the match keys;
            // only the profile fields and the token change.
            database.update("Login", cv, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("org", org);
            cv.put("uname", uname);
            cv.put("staffid", staffid);
            cv.put("image", image);
            cv.put("clientimage", clientimage);
            cv.put("position", position);
            cv.put("salutation", salutation);
            cv.put("isofflineuser", isoffline);
            cv.put("token", token);
            // SQLiteDatabase.insert returns the new rowid as a long, or -1 on failure, which this
            // cast passes back to the caller unchanged as -1.
            id = (int) database.insert("Login", null, cv);
        }
        c.close();
        close();
        return id;
    }

    /**
     * Upserts one form's JSON for an incident, keyed by user, incident id, type, workflow element
     * and incident item id. An update replaces only the json column, so the menu name stored on
     * first insert stays as it was.
     */
    public void addIncidentDetails(String IncidentID, String UserID, String Details, String Type, int Wfeid, int iiid, String menuname) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM IncidentDetails WHERE userid = ? AND incidentid = ? AND type = ? AND workflowElementId = ? AND incidentitemid = ?",
                new String[]{UserID, IncidentID, Type, String.valueOf(Wfeid), String.valueOf(iiid)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("json", Details);
            database.update("IncidentDetails", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("userid", UserID);
            newValues.put("incidentid", IncidentID);
            newValues.put("json", Details);
            newValues.put("type", Type);
            newValues.put("workflowElementId", Wfeid);
            newValues.put("incidentitemid", iiid);
            newValues.put("name", menuname);
            database.insert("IncidentDetails", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Upserts one action's JSON, keyed by user, incident, action id, incident item and action
     * item. The workflow element id is written only on insert, because it is not part of the key.
     */
    public void addActionDetails(String IncidentID, String UserID, String Details, int sId, int iiid, int aiid, int wfid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM Actions WHERE userid = ? AND incidentid = ? AND actionid = ? AND incidentitemid = ? AND actionitemid = ?",
                new String[]{UserID, IncidentID, String.valueOf(sId), String.valueOf(iiid), String.valueOf(aiid)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("json", Details);
            database.update("Actions", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("userid", UserID);
            newValues.put("incidentid", IncidentID);
            newValues.put("json", Details);
            newValues.put("actionid", sId);
            newValues.put("incidentitemid", iiid);
            newValues.put("actionitemid", aiid);
            newValues.put("workflowelementid", wfid);
            database.insert("Actions", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Upserts a document entry and reports which path ran: true when an existing row was updated,
     * false when a new row was inserted. When sId is positive the document item id is left out of
     * the match. Example: sId 0, did 3 matches only the row with documentitemid 3, while sId 5
     * matches any row for document 5 under that incident item.
     */
    public boolean addDocumentDetails(String IncidentID, String UserID, String Details, int sId, int imgcount, int iiid, int did, int wfid) {
        open();

        Cursor c = null;
        if (sId > 0) {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND documentid = ? AND incidentitemid = ?",
                    new String[]{UserID, IncidentID, String.valueOf(sId), String.valueOf(iiid)});
        } else {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND documentid = ? AND incidentitemid = ? AND documentitemid = ?",
                    new String[]{UserID, IncidentID, String.valueOf(sId), String.valueOf(iiid), String.valueOf(did)});
        }


        // The early return after the update skips the shared close lines at the end, so this
        // branch closes the cursor and the database itself.
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("json", Details);
            // documentimage holds the image count; rows whose value is above '0' are treated as
            // image rows by updateIncidentImageCount and getIncidentImages.
            newValues.put("documentimage", imgcount);
            database.update("Documents", newValues, "id = ?", new String[]{String.valueOf(id)});
            c.close();
            close();
            return true;
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("userid", UserID);
            newValues.put("incidentid", IncidentID);
            newValues.put("json", Details);
            newValues.put("documentid", sId);
            newValues.put("incidentitemid", iiid);
            newValues.put("documentitemid", did);
            newValues.put("documentimage", imgcount);
            newValues.put("workflowelementid", wfid);
            database.insert("Documents", null, newValues);
        }

        c.close();
        close();
        return false;
    }

    /**
     * Writes the same "Count" value into the JSON of every image row (documentimage > '0') for one
     * user, incident and incident item. Each row is parsed, changed and rewritten separately; a
     * row whose JSON fails to parse has nothing put into its ContentValues.
     */
    public void updateIncidentImageCount(String IncidentID, String UserID, int count, int Iiid) {
        open();

        int newCount = count;

        Cursor c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND documentimage > '0' AND incidentitemid = ?",
                new String[]{UserID, IncidentID, String.valueOf(Iiid)});
        // Walks all rows by count; the moveToNext guard means the loop body runs at most getCount
        // times even if the cursor ends early.
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("id"));
                ContentValues newValues = new ContentValues();
                JSONObject jsonDocument = null;
                try {
                    jsonDocument = new JSONObject(c.getString(c.getColumnIndex("json")));
                    jsonDocument.put("Count", newCount);
                    newValues.put("json", String.valueOf(jsonDocument));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                database.update("Documents", newValues, "id = ?", new String[]{String.valueOf(id)});
            }
        }

        c.close();
        close();
    }

    /**
     * Keeps one risk-analysis JSON per user id: the first row found for uid is overwritten, or
     * else a new row is created.
     */
    public void addRiskAnalysis(int uId, String json) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM RiskAnalysis WHERE uid = ?",
                new String[]{String.valueOf(uId)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("json", json);
            database.update("RiskAnalysis", newValues, "id = ?", new String[]{String.valueOf(id)});

        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("json", json);
            database.insert("RiskAnalysis", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns the stored risk-analysis JSON for the user, or null when there is no row or the text
     * does not parse as a JSON object.
     */
    public JSONObject getRiskAnalysis(int uId) {
        open();

        JSONObject json = null;

        Cursor c = database.rawQuery("SELECT * FROM RiskAnalysis WHERE uid = ?",
                new String[]{String.valueOf(uId)});
        if (c.moveToNext()) {
            try {
                json = new JSONObject(c.getString(c.getColumnIndex("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Upserts one node of the organisation tree, keyed by user and org id. An update moves the
     * node by rewriting parentid and renames it.
     */
    public void addOrgStructure(int sId, String pId, String id, String name) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM OrgStructure WHERE uid = ? AND orgid = ?",
                new String[]{String.valueOf(sId), id});
        if (c.moveToNext()) {
            int Dbid = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("parentid", pId);
            newValues.put("name", name);
            database.update("OrgStructure", newValues, "id = ?", new String[]{String.valueOf(Dbid)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", sId);
            newValues.put("parentid", pId);
            newValues.put("orgid", id);
            newValues.put("name", name);
            database.insert("OrgStructure", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns the direct children of parentId as list items, with text = node name, value = org id
     * and selection off. The result is empty when the parent has no children.
     */
    public List<SelectListItem> getNameByParentId(int uid, String parentId) {
        open();
        List<SelectListItem> myList = new ArrayList<SelectListItem>();
        Cursor c = database.rawQuery("SELECT * FROM OrgStructure WHERE uid = ? AND parentid = ?",
                new String[]{String.valueOf(uid), parentId});
        for (int i = 0; i < c.getCount(); i++) {
            SelectListItem selectListItems = new SelectListItem();
            if (c.moveToNext()) {
                selectListItems.setText(c.getString(c.getColumnIndex("name")));
                selectListItems.setValue(c.getString(c.getColumnIndex("orgid")));
                selectListItems.setSelected(false);
                myList.add(selectListItems);
            }
        }
        c.close();
        close();
        return myList;
    }

    /**
     * Same child query as getNameByParentId, but collects only the org ids as strings, for callers
     * that need to walk the tree further.
     */
    public ArrayList<String> getIdsByParentId(int uid, String parentId) {
        open();
        ArrayList<String> myList = new ArrayList<String>();
        Cursor c = database.rawQuery("SELECT * FROM OrgStructure WHERE uid = ? AND parentid = ?",
                new String[]{String.valueOf(uid), parentId});
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                myList.add(c.getString(c.getColumnIndex("orgid")));
            }
        }
        c.close();
        close();
        return myList;
    }

    /**
     * Returns the stored JSON for one form of an incident, or null if none is found. With
     * IncidentID "0" the incident item id is added to the filter; otherwise the item id is ignored
     * and the first row for that incident, element and type is used.
     */
    public JSONObject getIncidentDetails(String IncidentID, String UserID, String Type, int wfId, int incItemid) {
        open();

        JSONObject jsonIncidentDetails = null;
        Cursor c = null;
        // equals is called on IncidentID, so a null incident id throws here rather than matching
        // anything.
        if (IncidentID.equals("0")) {
            c = database.rawQuery("SELECT * FROM IncidentDetails WHERE userid = ? AND incidentid = ? AND workflowElementId = ? AND incidentitemid = ? AND type = ?",
                    new String[]{UserID, IncidentID, String.valueOf(wfId), String.valueOf(incItemid), Type});
        } else {
            c = database.rawQuery("SELECT * FROM IncidentDetails WHERE userid = ? AND incidentid = ? AND workflowElementId = ? AND type = ?",
                    new String[]{UserID, IncidentID, String.valueOf(wfId), Type});
        }
        if (c.moveToNext()) {
            try {
                jsonIncidentDetails = new JSONObject(c.getString(c.getColumnIndex("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return jsonIncidentDetails;
    }

    /**
     * Writes a new incident item id onto every row of one user and incident across eight tables.
     * The user column is userid in IncidentDetails, Actions and Documents and uid in the other
     * five, which is why the where clauses differ.
     */
    public void updateIncidentItemId(int uid, int iid, int iiid) {
        open();

        ContentValues newChanges = new ContentValues();
        newChanges.put("incidentitemid", iiid);
        database.update("IncidentDetails", newChanges, "userid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});
        database.update("Actions", newChanges, "userid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});
        database.update("ActionRegister", newChanges, "uid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});
        database.update("CustomTableDetails", newChanges, "uid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});
        database.update("CustomTableRowDetails", newChanges, "uid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});
        database.update("DocumentRegister", newChanges, "uid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});
        database.update("Documents", newChanges, "userid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});
        database.update("Incidents", newChanges, "uid = ? AND incidentid = ?", new String[]{String.valueOf(uid), String.valueOf(iid)});

        close();
    }

    /**
     * Returns one action's JSON, or null. With incident id "0" the incident item id is also
     * required; otherwise the action item and action ids under that incident decide the row.
     */
    public JSONObject getActionDetails(String inid, String UserID, int sid, int iiid, int actid) {
        open();
        JSONObject json = null;

        Cursor c = null;
        if (inid.equals("0")) {
            c = database.rawQuery("SELECT * FROM Actions WHERE userid = ? AND incidentid = ? AND incidentitemid = ? AND actionitemid = ? AND actionid = ?",
                    new String[]{UserID, inid, String.valueOf(iiid), String.valueOf(actid), String.valueOf(sid)});
        } else {
            c = database.rawQuery("SELECT * FROM Actions WHERE userid = ? AND incidentid = ? AND actionitemid = ? AND actionid = ?",
                    new String[]{UserID, inid, String.valueOf(actid), String.valueOf(sid)});
        }

        if (c.moveToNext()) {
            try {
                json = new JSONObject(c.getString(c.getColumnIndex("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Collects the parsed JSON of every image row (documentimage > '0') for an incident. With iid
     * "0" the list is limited to one incident item. Rows whose JSON does not parse are left out
     * rather than added as null, so the list can be shorter than the row count.
     */
    public ArrayList<JSONObject> getIncidentImages(String iid, String UserID, int iiid) {
        open();

        ArrayList<JSONObject> documents = new ArrayList<JSONObject>();

        Cursor c = null;
        if (iid.equals("0")) {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND documentimage > '0' AND incidentitemid = ?",
                    new String[]{UserID, iid, String.valueOf(iiid)});
        } else {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND documentimage > '0'",
                    new String[]{UserID, iid});
        }

        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                JSONObject json = null;
                try {
                    json = new JSONObject(c.getString(c.getColumnIndex("json")));
                    documents.add(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        c.close();
        close();
        return documents;
    }

    /**
     * Returns one document's JSON, or null. The match uses document item id and document id, plus
     * the incident item id when the incident id is "0".
     */
    public JSONObject getDocumentDetails(String inid, String UserID, int sid, int iiid, int did) {
        open();

        Cursor c = null;
        JSONObject json = null;

        if (inid.equals("0")) {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND incidentitemid = ? AND documentitemid = ? AND documentid = ?",
                    new String[]{UserID, inid, String.valueOf(iiid), String.valueOf(did), String.valueOf(sid)});
        } else {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND documentitemid = ? AND documentid = ?",
                    new String[]{UserID, inid, String.valueOf(did), String.valueOf(sid)});
        }

        if (c.moveToNext()) {
            try {
                json = new JSONObject(c.getString(c.getColumnIndex("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Returns the documentid column of the first matching Documents row, or 0 when none matches.
     * With iid "0" the incident item id also has to match.
     */
    public int getDocumentId(String iid, String UserID, int iiid, int did) {
        int docId = 0;
        open();

        Cursor c;
        if (iid.equals("0")) {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND incidentitemid = ? AND documentitemid = ?",
                    new String[]{UserID, iid, String.valueOf(iiid), String.valueOf(did)});

        } else {
            c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentid = ? AND documentitemid = ?",
                    new String[]{UserID, iid, String.valueOf(did)});
        }

        if (c.moveToNext()) {
            docId = c.getInt(c.getColumnIndex("documentid"));
        }

        c.close();
        close();
        return docId;
    }

    /**
     * Hides every workflow element of the user whose isenable is 0 by setting isvisible to the
     * text "false". getMenuItems lists only rows whose isvisible is the text 'true', so these
     * elements drop out of the menu until updateDecisionObjects sets them visible again.
     */
    public void reverseDecisionObjects(int uid) {
        open();
        ContentValues newValues = new ContentValues();
        newValues.put("isvisible", "false");
        database.update("Workflows", newValues, "isenable = ? AND uid = ?", new String[]{"0", String.valueOf(uid)});
        close();
    }

    /**
     * Queues one save operation in IncidentSave. A row is matched on nine columns (user, object,
     * name, submit/resubmit, custom table name and row, document, action and incident item ids); a
     * match has its payload, URL, sync state and ids rewritten, and otherwise all nineteen values
     * are inserted. Every argument is a string, and none of them may be null because they are
     * bound as selection arguments.
     */
    public void addSaveData(String uId, String iiid, String aiid, String diid, String ctiid, String ctname, String iid, String did, String type, String wfeid, String name, String srname, String objectname, String objdata, String url, String sync, String isnew, String entityid, String dbctid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM IncidentSave WHERE uid = ? AND objectname = ? AND name = ? AND submitresubmit = ? AND customtablename = ? AND customtablerowid = ? AND documentitemid = ? AND actionitemid = ? AND incidentitemid = ?",
                new String[]{uId, objectname, name, srname, ctname, dbctid, diid, aiid, iiid});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("iid", iid);
            newValues.put("type", type);
            newValues.put("workflowelementid", wfeid);
            newValues.put("customtableitemid", ctiid);
            newValues.put("objectname", objectname);
            newValues.put("dataid", did);
            newValues.put("json", objdata);
            newValues.put("url", url);
            newValues.put("sync", sync);
            newValues.put("isnew", isnew);
            newValues.put("entitydataid", entityid);
            database.update("IncidentSave", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("incidentitemid", iiid);
            newValues.put("actionitemid", aiid);
            newValues.put("documentitemid", diid);
            newValues.put("customtableitemid", ctiid);
            newValues.put("customtablerowid", dbctid);
            newValues.put("customtablename", ctname);
            newValues.put("iid", iid);
            newValues.put("dataid", did);
            newValues.put("type", type);
            newValues.put("workflowelementid", wfeid);
            newValues.put("name", name);
            newValues.put("objectname", objectname);
            newValues.put("submitresubmit", srname);
            newValues.put("json", objdata);
            newValues.put("url", url);
            newValues.put("sync", sync);
            newValues.put("isnew", isnew);
            newValues.put("entitydataid", entityid);
            database.insert("IncidentSave", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Hides disabled workflow elements first, then returns one more than the number of
     * IncidentDetails rows for the user. Example: 4 rows gives 5. reverseDecisionObjects runs
     * before open() because it opens and closes the database itself. Integer.parseInt throws
     * NumberFormatException on a non-numeric user id.
     */
    public int getSaveData(String uId) {
        reverseDecisionObjects(Integer.parseInt(uId));
        int number = 0;
        open();

        Cursor c = database.rawQuery("SELECT * FROM IncidentDetails WHERE userid = ?",
                new String[]{uId});

        number = c.getCount();

        c.close();
        close();
        return number + 1;
    }

    /**
     * Lists the workflow element ids of all queued saves for one user and incident item, as
     * strings in cursor order. Duplicates are kept, one entry per IncidentSave row.
     */
    public ArrayList<String> getSaveData(String sId, String itmid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM IncidentSave WHERE uid = ? AND incidentitemid = ?",
                new String[]{sId, itmid});
        int wfid;
        ArrayList<String> myList = new ArrayList<String>();
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                wfid = c.getInt(c.getColumnIndex("workflowelementid"));
                myList.add(String.valueOf(wfid));
            }
        }

        c.close();
        close();
        return myList;
    }

    /**
     * Sets the dataid of every queued save with the given user, incident item and name.
     * getSaveData() sorts pending rows by incident item and then dataid, so this value decides
     * their upload order within an item.
     */
    public void updateSequenceIncidentSave(String uId, String itmid, String nme, String sn) {
        open();
        ContentValues newValues = new ContentValues();
        newValues.put("dataid", sn);
        database.update("IncidentSave", newValues, "uid = ? AND incidentitemid = ? AND name = ?", new String[]{uId, itmid, nme});
        close();
    }

    /**
     * Returns every IncidentSave row whose sync is 'pending', for all users, ordered by incident
     * item id and then dataid. Each row becomes a map of its twenty columns read as strings, with
     * the column names as keys.
     */
    public ArrayList<HashMap<String, String>> getSaveData() {
        open();

        ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();
        // null selection arguments are passed because this query has no "?" placeholders.
        Cursor c = database.rawQuery("SELECT * FROM IncidentSave WHERE sync = 'pending' ORDER BY incidentitemid, dataid", null);
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", c.getString(c.getColumnIndex("id")));
                map.put("incidentitemid", c.getString(c.getColumnIndex("incidentitemid")));
                map.put("actionitemid", c.getString(c.getColumnIndex("actionitemid")));
                map.put("documentitemid", c.getString(c.getColumnIndex("documentitemid")));
                map.put("customtableitemid", c.getString(c.getColumnIndex("customtableitemid")));
                map.put("customtablerowid", c.getString(c.getColumnIndex("customtablerowid")));
                map.put("customtablename", c.getString(c.getColumnIndex("customtablename")));
                map.put("uid", c.getString(c.getColumnIndex("uid")));
                map.put("iid", c.getString(c.getColumnIndex("iid")));
                map.put("dataid", c.getString(c.getColumnIndex("dataid")));
                map.put("type", c.getString(c.getColumnIndex("type")));
                map.put("workflowelementid", c.getString(c.getColumnIndex("workflowelementid")));
                map.put("name", c.getString(c.getColumnIndex("name")));
                map.put("objectname", c.getString(c.getColumnIndex("objectname")));
                map.put("submitresubmit", c.getString(c.getColumnIndex("submitresubmit")));
                map.put("json", c.getString(c.getColumnIndex("json")));
                map.put("url", c.getString(c.getColumnIndex("url")));
                map.put("sync", c.getString(c.getColumnIndex("sync")));
                map.put("isnew", c.getString(c.getColumnIndex("isnew")));
                map.put("entitydataid", c.getString(c.getColumnIndex("entitydataid")));
                myList.add(map);
            }
        }

        c.close();
        close();
        return myList;
    }

    /**
     * Removes a single queued save by its primary key; an id that matches nothing deletes nothing.
     */
    public void deleteSavedData(String id) {
        open();

        String[] whereValues = new String[1];
        whereValues[0] = id;
        database.delete("IncidentSave", "id = ?", whereValues);

        close();
    }

    /**
     * Deletes everything stored for one workflow element of an incident across eight tables. With
     * iid "0" rows are matched by incident item id, otherwise by incident id; IncidentSave stores
     * the incident id in its iid column, so its branch uses that name. All deletes run inside one
     * open/close.
     */
    public void deleteSavedData(String sId, String iiid, String iid, int wfId) {
        open();

        if (iid.equals("0")) {
            database.delete("Documents", "userid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("Documents", "userid = ? AND incidentid = ? AND workflowelementid = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        if (iid.equals("0")) {
            database.delete("DocumentRegister", "uid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("DocumentRegister", "uid = ? AND incidentid = ? AND workflowelementid = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        if (iid.equals("0")) {
            database.delete("Actions", "userid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("Actions", "userid = ? AND incidentid = ? AND workflowelementid = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        if (iid.equals("0")) {
            database.delete("ActionRegister", "uid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("ActionRegister", "uid = ? AND incidentid = ? AND workflowelementid = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        if (iid.equals("0")) {
            database.delete("IncidentDetails", "userid = ? AND incidentitemid = ? AND workflowElementId = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("IncidentDetails", "userid = ? AND incidentid = ? AND workflowElementId = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        if (iid.equals("0")) {
            database.delete("CustomTableDetails", "uid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("CustomTableDetails", "uid = ? AND incidentid = ? AND workflowelementid = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        if (iid.equals("0")) {
            database.delete("CustomTableRowDetails", "uid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("CustomTableRowDetails", "uid = ? AND incidentid = ? AND workflowelementid = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        if (iid.equals("0")) {
            database.delete("IncidentSave", "uid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{sId, iiid, String.valueOf(wfId)});
        } else {
            database.delete("IncidentSave", "uid = ? AND iid = ? AND workflowelementid = ?", new String[]{sId, iid, String.valueOf(wfId)});
        }

        close();
    }

    /**
     * Writes the incident id onto the Incidents rows of a user that carry the given incident item
     * id.
     */
    public void updateIncidentId_Incident(int uid, String iiid, String iid) {
        open();

        ContentValues newValues = new ContentValues();
        newValues.put("incidentid", iid);
        database.update("Incidents", newValues, "incidentitemid = ? AND uid = ?", new String[]{iiid, String.valueOf(uid)});

        close();
    }

    /**
     * Writes the incident id into the iid column of every queued save for the user's incident
     * item, so later uploads in the queue carry it.
     */
    public void updateIncidentId_Save(int uid, String iiid, String iid) {
        open();

        ContentValues newValues = new ContentValues();
        newValues.put("iid", iid);
        database.update("IncidentSave", newValues, "incidentitemid = ? AND uid = ?", new String[]{iiid, String.valueOf(uid)});

        close();
    }

    /**
     * Sets incidentid from the third argument on IncidentDetails rows whose incidentitemid equals
     * the second argument and whose incidentid is still 0. Rows that already hold a non-zero
     * incident id are left unchanged.
     */
    public void updateIncidentIds_Details(int uid, String iid, String Iid) {
        open();

        ContentValues newValues = new ContentValues();
        newValues.put("incidentid", Iid);
        database.update("IncidentDetails", newValues, "incidentitemid = ? AND userid = ? AND incidentid = 0", new String[]{iid, String.valueOf(uid)});

        close();
    }

    /**
     * Spreads a new action id and incident id over an action item in two phases. First every
     * matching Actions row gets both columns. Then the first matching ActionRegister row gets the
     * same columns, and its JSON gets "IncidentActionId" set to the action id (stored as a
     * string).
     */
    public void updateActionIds_Details(int uid, String aid, String iid, int iiid, int aiid) {
        open();

        ContentValues newChanges = new ContentValues();
        newChanges.put("actionid", aid);
        newChanges.put("incidentid", iid);
        database.update("Actions", newChanges, "userid = ? AND incidentitemid = ? AND actionitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(iiid), String.valueOf(aiid)});

        // The close/open pair between the two phases starts the register step on a fresh handle;
        // both phases use the same uid, incident item and action item keys.
        close();

        open();

        Cursor c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentitemid = ? AND actionitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(iiid), String.valueOf(aiid)});

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("actionid", aid);
            newValues.put("incidentid", iid);

            // If the stored register JSON does not parse, the exception is printed and the update
            // below still writes the two id columns, without a json value.
            try {
                JSONObject json = null;
                json = new JSONObject(c.getString(c.getColumnIndex("json")));
                json.put("IncidentActionId", aid);
                newValues.put("json", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            database.update("ActionRegister", newValues, "id = ?", new String[]{String.valueOf(id)});
        }

        c.close();
        close();
    }

    /**
     * Spreads a new document id and incident id over one document item. The first matching
     * Documents row and then the first matching DocumentRegister row each get both columns
     * updated, and their JSON gets "DocumentId" and "ObjectDataId" (set to the incident id).
     */
    public void updateDocumentIds_Details(int uid, String did, String iid, int iiid, int diid) {
        open();

        Cursor c = null;

        c = database.rawQuery("SELECT * FROM Documents WHERE userid = ? AND incidentitemid = ? AND documentitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(iiid), String.valueOf(diid)});

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("documentid", did);
            newValues.put("incidentid", iid);

            try {
                JSONObject json = null;
                json = new JSONObject(c.getString(c.getColumnIndex("json")));
                json.put("DocumentId", did);
                json.put("ObjectDataId", iid);
                newValues.put("json", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            database.update("Documents", newValues, "id = ?", new String[]{String.valueOf(id)});
        }

        c.close();
        close();

        open();

        Cursor cDocReg = database.rawQuery("SELECT * FROM DocumentRegister WHERE uid = ? AND incidentitemid = ? AND documentitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(iiid), String.valueOf(diid)});

        if (cDocReg.moveToNext()) {
            int id = cDocReg.getInt(cDocReg.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("documentid", did);
            newValues.put("incidentid", iid);

            try {
                JSONObject json = null;
                json = new JSONObject(cDocReg.getString(cDocReg.getColumnIndex("json")));
                json.put("DocumentId", did);
                json.put("ObjectDataId", iid);
                newValues.put("json", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            database.update("DocumentRegister", newValues, "id = ?", new String[]{String.valueOf(id)});
        }

        cDocReg.close();
        close();
    }

    /**
     * Writes the incident id onto both custom-table tables for one user, incident item and
     * workflow element. The header rows and row entries are updated with identical filters.
     */
    public void updateCustomTableIds_Details(int uid, String iid, int iiid, int wfeid) {
        open();

        ContentValues newValues = new ContentValues();
        newValues.put("incidentid", iid);
        database.update("CustomTableDetails", newValues, "uid = ? AND incidentitemid = ? AND workflowelementid = ?",
                new String[]{String.valueOf(uid), String.valueOf(iiid), String.valueOf(wfeid)});

        ContentValues newValues2 = new ContentValues();
        newValues2.put("incidentid", iid);
        database.update("CustomTableRowDetails", newValues2, "uid = ? AND incidentitemid = ? AND workflowelementid = ?", new String[]{String.valueOf(uid), String.valueOf(iiid), String.valueOf(wfeid)});

        close();
    }

    /**
     * Records the outcome of one upload attempt. It clears isnew on the queued row given by id and
     * appends a SaveLog entry with the error fields, payload and URL. Each call inserts a new log
     * row; nothing is merged.
     */
    public void addLogData(String id, String error, String uId, String iId, String objdata, String errormsg, String objectname, String url) {
        open();

        ContentValues newValuesMain = new ContentValues();
        // Putting a Boolean into ContentValues stores it in SQLite as the integer 0 or 1.
        newValuesMain.put("isnew", false);
        database.update("IncidentSave", newValuesMain, "id = ?", new String[]{id});

        ContentValues newValues = new ContentValues();
        newValues.put("error", error);
        newValues.put("uid", uId);
        newValues.put("iid", iId);
        newValues.put("json", objdata);
        newValues.put("errormsg", errormsg);
        newValues.put("objectname", objectname);
        newValues.put("url", url);
        database.insert("SaveLog", null, newValues);
        close();
    }

    /**
     * Returns every SaveLog entry of the user as maps of eight string columns, in cursor order;
     * the list is empty when there are none.
     */
    public ArrayList<HashMap<String, String>> getLogData(String uid) {
        open();

        ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();
        Cursor c = database.rawQuery("SELECT * FROM SaveLog WHERE uid = ?", new String[]{uid});
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("id", c.getString(c.getColumnIndex("id")));
                map.put("uid", c.getString(c.getColumnIndex("uid")));
                map.put("iid", c.getString(c.getColumnIndex("iid")));
                map.put("error", c.getString(c.getColumnIndex("error")));
                map.put("errormsg", c.getString(c.getColumnIndex("errormsg")));
                map.put("json", c.getString(c.getColumnIndex("json")));
                map.put("url", c.getString(c.getColumnIndex("url")));
                map.put("objectname", c.getString(c.getColumnIndex("objectname")));
                myList.add(map);
            }
        }

        c.close();
        close();
        return myList;
    }

    /**
     * Upserts one workflow element definition keyed by user, workflow id, workflow element id and
     * incident type. An update rewrites every column except uid, including the key columns with
     * their same values. isenable is stored as an int, which reverseDecisionObjects compares with
     * "0".
     */
    public void addWorkflowData(int uId, String name, String description, String objectdefinitionid, String workflowid, String workflowelementid, String workflowelementname, String incidenttypeid, String sequence, String signoff, String isvisible, int isenable, String issubmit, String details) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND workflowId = ? AND workflowelementId = ? AND incidenttypeid = ?",
                new String[]{String.valueOf(uId), workflowid, workflowelementid, incidenttypeid});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("name", name);
            newValues.put("description", description);
            newValues.put("objectid", objectdefinitionid);
            newValues.put("workflowId", workflowid);
            newValues.put("workflowelementId", workflowelementid);
            newValues.put("workflowelementTypeName", workflowelementname);
            newValues.put("incidenttypeid", incidenttypeid);
            newValues.put("sequence", sequence);
            newValues.put("signoff", signoff);
            newValues.put("isvisible", isvisible);
            newValues.put("isenable", isenable);
            newValues.put("issubmit", issubmit);
            newValues.put("json", details);
            database.update("Workflows", newValues, "id = ?", new String[]{String.valueOf(id)});

        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("name", name);
            newValues.put("description", description);
            newValues.put("objectid", objectdefinitionid);
            newValues.put("workflowId", workflowid);
            newValues.put("workflowelementId", workflowelementid);
            newValues.put("workflowelementTypeName", workflowelementname);
            newValues.put("incidenttypeid", incidenttypeid);
            newValues.put("sequence", sequence);
            newValues.put("signoff", signoff);
            newValues.put("isvisible", isvisible);
            newValues.put("isenable", isenable);
            newValues.put("issubmit", issubmit);
            newValues.put("json", details);
            database.insert("Workflows", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Upserts a decision-object link. The lookup matches all five columns, and the update writes
     * those same values back, so a matching row is left as it was and only an absent combination
     * adds a row.
     */
    public void addDecisionObjectDetails(int uId, String listitemid, String objectdefinitionid, String objectid, String workflowelementid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM DecisionObject WHERE uid = ? AND listitemid = ? AND objectdefinitionid = ? AND objectid = ? AND workflowelementid = ?",
                new String[]{String.valueOf(uId), listitemid, objectdefinitionid, objectid, workflowelementid});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("listitemid", listitemid);
            newValues.put("objectdefinitionid", objectdefinitionid);
            newValues.put("objectid", objectid);
            newValues.put("workflowelementid", workflowelementid);
            database.update("DecisionObject", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("listitemid", listitemid);
            newValues.put("objectdefinitionid", objectdefinitionid);
            newValues.put("objectid", objectid);
            newValues.put("workflowelementid", workflowelementid);
            database.insert("DecisionObject", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns the object ids linked to one list item of a decision object, one per DecisionObject
     * row; the result is empty when there is no link.
     */
    public ArrayList<String> getObjectIdsDecisionObj(int uid, String listitemId) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM DecisionObject WHERE uid = ? AND listitemid = ?",
                new String[]{String.valueOf(uid), listitemId});
        ArrayList<String> app = new ArrayList<String>();
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                app.add(c.getString(c.getColumnIndex("objectid")));
            }
        }

        c.close();
        close();
        return app;
    }

    /**
     * Sets isvisible to the given value on every Workflows row of the user and incident type whose
     * objectid is in ids. One update runs per id; an empty list runs no update but still opens and
     * closes the database.
     */
    public void updateDecisionObjects(int uid, ArrayList<String> ids, String value, String intid) {
        open();

        ContentValues newValues = new ContentValues();
        newValues.put("isvisible", value);

        for (int i = 0; i < ids.size(); i++) {
            database.update("Workflows", newValues, "uid = ? AND objectid = ? AND incidenttypeid = ?", new String[]{String.valueOf(uid), ids.get(i), intid});
        }
        close();
    }

    /**
     * Builds the menu for an incident type from visible workflow elements. Rows whose type name is
     * "LinkageObject" are skipped. Each other row becomes a map with fixed keys;
     * WorkflowElementDataId and WorkflowElementId both take workflowelementId, and EntityDataId is
     * the constant "0".
     */
    public ArrayList<HashMap<String, String>> getMenuItems(int uid, int intid) {
        open();

        ArrayList<HashMap<String, String>> myList = new ArrayList<HashMap<String, String>>();
        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND isvisible = 'true' AND incidenttypeid = ?",
                new String[]{String.valueOf(uid), String.valueOf(intid)});
        for (int i = 0; i < c.getCount(); i++) {
            // A map is created on every pass but added to the list only for non-linkage rows, so
            // the list can be shorter than the row count.
            HashMap<String, String> map = new HashMap<String, String>();
            if (c.moveToNext()) {
                if (!c.getString(c.getColumnIndex("workflowelementTypeName")).equals("LinkageObject")) {
                    map.put("WorkflowElementDataId", c.getString(c.getColumnIndex("workflowelementId")));
                    map.put("WorkflowElementId", c.getString(c.getColumnIndex("workflowelementId")));
                    map.put("WorkflowElementTypeName", c.getString(c.getColumnIndex("workflowelementTypeName")));
                    map.put("name", c.getString(c.getColumnIndex("name")));
                    map.put("text", c.getString(c.getColumnIndex("description")));
                    map.put("IsSubmitButtonEnable", c.getString(c.getColumnIndex("issubmit")));
                    map.put("EntityDataId", "0");
                    map.put("HasSignOff", c.getString(c.getColumnIndex("signoff")));
                    myList.add(map);
                }
            }
        }

        c.close();
        close();
        return myList;
    }

    /**
     * Returns the stored control JSON of one workflow element of an incident type, or null when
     * the element is absent or its JSON does not parse.
     */
    public JSONObject getWorkflowControlData(int uid, String menuobject, int intid) {
        open();
        JSONObject jsonWorkflowControlDetails = null;

        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND incidenttypeid = ? AND workflowelementId = ?",
                new String[]{String.valueOf(uid), String.valueOf(intid), menuobject});

        if (c.moveToNext()) {
            try {
                jsonWorkflowControlDetails = new JSONObject(c.getString(c.getColumnIndex("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return jsonWorkflowControlDetails;
    }

    /**
     * Collects the JSON of action-register entries into an array. With iid 0 the entries are
     * limited to one incident item; otherwise all entries under the incident id are returned.
     * Entries that fail to parse are skipped.
     */
    public JSONArray getActionRegister(int iid, int uid, int iiid) {
        open();

        JSONArray json = new JSONArray();
        Cursor c = null;

        if (iid == 0) {
            c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentid = ? AND incidentitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(iiid)});
        } else {
            c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid)});
        }

        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                try {
                    json.put(new JSONObject(c.getString(c.getColumnIndex("json"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Returns the JSON of an action-register entry, or an empty object, not null, when nothing
     * matches. With iid 0 the incident item id is also required.
     */
    public JSONObject getActionRegisterItem(int iid, int uid, int iiid, int aiid) {
        open();

        JSONObject json = new JSONObject();
        Cursor c = null;

        if (iid == 0) {
            c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentid = ? AND actionitemid = ? AND incidentitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(aiid), String.valueOf(iiid)});
        } else {
            c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentid = ? AND actionitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(aiid)});
        }

        // The loop parses every matching row into the same variable, so with several matches the
        // last row's JSON is the one returned.
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                try {
                    json = new JSONObject(c.getString(c.getColumnIndex("json")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        c.close();
        close();
        return json;

    }

    /**
     * Upserts an action-register entry. When aid is positive the match uses incident id, action id
     * and action item id and ignores the incident item id; when aid is 0 or less the incident item
     * id is required as well. Only json changes on update.
     */
    public void addActionRegister(int iid, int uid, String json, int iiid, int aid, int aiid, int wfeid) {
        open();

        Cursor c = null;

        if (aid > 0) {
            c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentid = ? AND actionid = ? AND actionitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(aid), String.valueOf(aiid)});
        } else {
            c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentid = ? AND actionid = ? AND actionitemid = ? AND incidentitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(aid), String.valueOf(aiid), String.valueOf(iiid)});
        }

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("json", json);
            database.update("ActionRegister", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uid);
            newValues.put("json", json);
            newValues.put("incidentid", iid);
            newValues.put("actionid", aid);
            newValues.put("incidentitemid", iiid);
            newValues.put("workflowelementid", wfeid);
            newValues.put("actionitemid", aiid);
            database.insert("ActionRegister", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Collects document-register JSON entries into an array. With iid 0 they are limited to one
     * incident item; unparsable rows are skipped.
     */
    public JSONArray getDocumentRegister(int iid, int uid, int iiid) {
        open();

        JSONArray json = new JSONArray();
        Cursor c = null;

        if (iid == 0) {
            c = database.rawQuery("SELECT * FROM DocumentRegister WHERE uid = ? AND incidentid = ? AND incidentitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(iiid)});
        } else {
            c = database.rawQuery("SELECT * FROM DocumentRegister WHERE uid = ? AND incidentid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid)});
        }

        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                try {
                    json.put(new JSONObject(c.getString(c.getColumnIndex("json"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Upserts a document-register entry. When did is positive the match uses document id and
     * incident item and ignores the document item id; otherwise the document item id is required
     * too. Example: did 0, diid 2 updates only item 2. Only json changes on update.
     */
    public void addDocumentRegister(int iid, int uid, String json, int iiid, int did, int diid, int wfeid) {
        open();

        Cursor c = null;

        if (did > 0) {
            c = database.rawQuery("SELECT * FROM DocumentRegister WHERE uid = ? AND incidentid = ? AND documentid = ? AND incidentitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(did), String.valueOf(iiid)});
        } else {
            c = database.rawQuery("SELECT * FROM DocumentRegister WHERE uid = ? AND incidentid = ? AND documentid = ? AND documentitemid = ? AND incidentitemid = ?",
                    new String[]{String.valueOf(uid), String.valueOf(iid), String.valueOf(did), String.valueOf(diid), String.valueOf(iiid)});
        }

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("json", json);
            database.update("DocumentRegister", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uid);
            newValues.put("json", json);
            newValues.put("incidentid", iid);
            newValues.put("documentid", did);
            newValues.put("incidentitemid", iiid);
            newValues.put("documentitemid", diid);
            newValues.put("workflowelementid", wfeid);
            database.insert("DocumentRegister", null, newValues);
        }
        c.close();
        close();
    }

    /**
     * Returns one more than the number of document-register rows for the user's incident item, for
     * use as the next document item number. Example: 2 rows gives 3.
     */
    public int getDocItemNo(int iiid, int uid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM DocumentRegister WHERE uid = ? AND incidentitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(iiid)});

        int count = c.getCount();
        c.close();
        close();
        return count + 1;
    }

    /**
     * Same counting as getDocItemNo over ActionRegister: the number of action entries for the
     * incident item, plus one.
     */
    public int getActItemNo(int iiid, int uid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM ActionRegister WHERE uid = ? AND incidentitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(iiid)});

        int count = c.getCount();
        c.close();
        close();
        return count + 1;
    }

    /**
     * Stores the form definition of a custom table, one row per user and table name, in the
     * formcontrol column.
     */
    public void addCustomTables(int uid, String name, String json) {
        open();
        Cursor c = database.rawQuery("SELECT * FROM CustomTable WHERE uid = ? AND customtablename = ?",
                new String[]{String.valueOf(uid), name});

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("formcontrol", json);
            database.update("CustomTable", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uid);
            newValues.put("customtablename", name);
            newValues.put("formcontrol", json);
            database.insert("CustomTable", null, newValues);
        }
        c.close();
        close();
    }

    /**
     * Returns the parsed form definition of a named custom table, or null when the table is absent
     * or its text does not parse.
     */
    public JSONObject getCustomTables(int uid, String menuobj) {
        open();
        JSONObject json = null;

        Cursor c = database.rawQuery("SELECT * FROM CustomTable WHERE uid = ? AND customtablename = ?",
                new String[]{String.valueOf(uid), menuobj});

        if (c.moveToNext()) {
            try {
                json = new JSONObject(c.getString(c.getColumnIndex("formcontrol")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Upserts the filled-in header form of a custom table for one incident, item, workflow element
     * and table name. An update replaces only formcontrol; the menu name is kept from the insert.
     */
    public void addCustomTableDetails(String uId, String iId, String iiid, String wfeid, String menuname, String ctname, String json) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM CustomTableDetails WHERE uid = ? AND incidentid = ? AND incidentitemid = ? AND workflowelementid = ? AND customtablename = ?",
                new String[]{uId, iId, iiid, wfeid, ctname});

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("formcontrol", json);
            database.update("CustomTableDetails", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("incidentid", iId);
            newValues.put("incidentitemid", iiid);
            newValues.put("name", menuname);
            newValues.put("workflowelementid", wfeid);
            newValues.put("customtablename", ctname);
            newValues.put("formcontrol", json);
            database.insert("CustomTableDetails", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns a custom table's saved header form, or an empty JSONObject when none exists. The
     * incident item id is part of the filter only when the incident id is "0".
     */
    public JSONObject getCustomTableDetails(String uId, String iId, String iiid, String wfeid, String ctname) {
        open();
        JSONObject json = new JSONObject();

        Cursor c;

        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM CustomTableDetails WHERE uid = ? AND incidentid = ? AND incidentitemid = ? AND workflowelementid = ? AND customtablename = ?",
                    new String[]{uId, iId, iiid, wfeid, ctname});
        } else {
            c = database.rawQuery("SELECT * FROM CustomTableDetails WHERE uid = ? AND incidentid = ? AND workflowelementid = ? AND customtablename = ?",
                    new String[]{uId, iId, wfeid, ctname});
        }

        if (c.moveToNext()) {
            try {
                json = new JSONObject(c.getString(c.getColumnIndex("formcontrol")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Upserts one numbered row of a custom table. ctrowid is part of the key, so saving row 2
     * never touches row 1 or row 3.
     */
    public void addCustomTableRowDetails(String uId, String ctId, String iId, String iiid, String wfeid, String menuname, String ctname, String json) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM CustomTableRowDetails WHERE uid = ? AND ctrowid = ? AND incidentid = ? AND incidentitemid = ? AND workflowelementid = ? AND customtablename = ?",
                new String[]{uId, ctId, iId, iiid, wfeid, ctname});

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("formcontrol", json);
            database.update("CustomTableRowDetails", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("ctrowid", ctId);
            newValues.put("incidentid", iId);
            newValues.put("incidentitemid", iiid);
            newValues.put("name", menuname);
            newValues.put("workflowelementid", wfeid);
            newValues.put("customtablename", ctname);
            newValues.put("formcontrol", json);
            database.insert("CustomTableRowDetails", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns one numbered custom-table row as JSON, or an empty object when it is missing; item
     * id filtering follows the incident id "0" rule.
     */
    public JSONObject getCustomTableRowDetails(String uId, String ctId, String iId, String iiid, String wfeid, String ctname) {
        open();
        JSONObject json = new JSONObject();

        Cursor c;

        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM CustomTableRowDetails WHERE uid = ? AND ctrowid = ? AND incidentid = ? AND incidentitemid = ? AND workflowelementid = ? AND customtablename = ?",
                    new String[]{uId, ctId, iId, iiid, wfeid, ctname});
        } else {
            c = database.rawQuery("SELECT * FROM CustomTableRowDetails WHERE uid = ? AND ctrowid = ? AND incidentid = ? AND workflowelementid = ? AND customtablename = ?",
                    new String[]{uId, ctId, iId, wfeid, ctname});
        }

        if (c.moveToNext()) {
            try {
                json = new JSONObject(c.getString(c.getColumnIndex("formcontrol")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Deletes one custom-table row and then renumbers the remaining rows for the same user,
     * incident item and table name to 1..n in ctrowid order. Example: rows 1, 2, 3 with row 2
     * deleted end as rows 1 and 2, where the old row 3 is now 2. The renumbering query does not
     * filter by incident id or workflow element.
     */
    public void deleteCustomTableRowDetails(String uId, String ctId, String iId, String iiid, String wfeid, String ctname) {
        open();

        database.delete("CustomTableRowDetails", "uid = ? AND ctrowid = ? AND incidentid = ? AND incidentitemid = ? AND workflowelementid = ? AND customtablename = ?",
                new String[]{uId, ctId, iId, iiid, wfeid, ctname});

        Cursor c = database.rawQuery("SELECT * FROM CustomTableRowDetails WHERE uid = ? AND incidentitemid = ? AND customtablename = ? ORDER BY ctrowid",
                new String[]{uId, iiid, ctname});
        int count = c.getCount();
        for (int i = 0; i < count; i++) {
            if (c.moveToNext()) {
                try {
                    int id = c.getInt(c.getColumnIndex("id"));
                    ContentValues cv = new ContentValues();
                    // Positions are 1-based, matching the numbering that addCustomTableRowDetails
                    // expects for ctrowid.
                    cv.put("ctrowid", i + 1);
                    database.update("CustomTableRowDetails", cv, "id = ?", new String[]{String.valueOf(id)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        c.close();
        close();
    }

    /**
     * Adds a register entry unless an identical one exists. The lookup includes the json text
     * itself, so a match is rewritten with the same value, and any changed JSON is inserted as a
     * separate row.
     */
    public void addRegisters(String uid, String iid, String type, String json) {
        open();
        Cursor c = database.rawQuery("SELECT * FROM Registers WHERE uid = ? AND incidentid = ? AND type = ? AND json = ?",
                new String[]{uid, iid, type, json});
        if (c.moveToNext()) {

            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues cv = new ContentValues();
            cv.put("json", json);
            database.update("Registers", cv, "id = ?", new String[]{String.valueOf(id)});

        } else {

            ContentValues newValues = new ContentValues();
            newValues.put("uid", uid);
            newValues.put("incidentid", iid);
            newValues.put("type", type);
            newValues.put("json", json);
            database.insert("Registers", null, newValues);
        }
        c.close();
        close();
    }

    /**
     * Returns every register entry of a type for the user as a JSON array, across all incidents;
     * rows that fail to parse are skipped.
     */
    public JSONArray getRegister(String uid, String type) {
        open();
        JSONArray specRegister = new JSONArray();
        Cursor c = database.rawQuery("SELECT * FROM Registers WHERE uid = ? AND type = ?",
                new String[]{uid, type});
        int registerCount = c.getCount();
        for (int i = 0; i < registerCount; i++) {
            if (c.moveToNext()) {
                try {
                    specRegister.put(new JSONObject(c.getString(c.getColumnIndex("json"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        close();
        return specRegister;
    }

    /**
     * Upserts the menu text of an incident in the Incidents table. With incident id "0" the row is
     * found by incident item id; otherwise by incident id alone. Incidents rows are created here
     * on insert, which addIncidentStandardPermissions and addIncidentTypeId rely on, since they
     * only update.
     */
    public void addMenuItemsToRegister(String uId, String iId, String iiid, String menuitems) {
        open();
        Cursor c;
        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentitemid = ? AND incidentid = ?",
                    new String[]{uId, iiid, iId});
        } else {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ?",
                    new String[]{uId, iId});
        }

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues cv = new ContentValues();
            cv.put("menu", menuitems);
            cv.put("incidentid", iId);
            database.update("Incidents", cv, "id = ?", new String[]{String.valueOf(id)});

        } else {
            ContentValues cv = new ContentValues();
            cv.put("uid", uId);
            cv.put("incidentid", iId);
            cv.put("incidentitemid", iiid);
            cv.put("menu", menuitems);
            database.insert("Incidents", null, cv);
        }
        c.close();
        close();
    }

    /**
     * Returns the stored menu text of an incident, or "" when there is no row; a row whose menu
     * column is NULL returns null.
     */
    public String getMenuItemsFromRegister(String uId, String iId, String iiid) {
        open();
        Cursor c;
        String menu = "";

        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ? AND incidentitemid = ?",
                    new String[]{uId, iId, iiid});
        } else {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ?",
                    new String[]{uId, iId});
        }

        if (c.moveToNext()) {
            menu = c.getString(c.getColumnIndex("menu"));
        }
        c.close();
        close();
        return menu;
    }

    /**
     * Removes one incident item from nine tables, including the upload queue and the Incidents
     * row. Every table is filtered by user and incident item id only.
     */
    public void deleteSaveDataRows(String uid, String iiId) {
        open();

        database.delete("IncidentSave", "uid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("IncidentDetails", "userid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("Actions", "userid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("ActionRegister", "uid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("CustomTableDetails", "uid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("CustomTableRowDetails", "uid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("DocumentRegister", "uid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("Documents", "userid = ? AND incidentitemid = ?", new String[]{uid, iiId});
        database.delete("Incidents", "uid = ? AND incidentitemid = ?", new String[]{uid, iiId});

        close();
    }

    /**
     * Stores standard permissions on an existing Incidents row. If no row matches, nothing is
     * written, so the row must have been created first, for example by addMenuItemsToRegister.
     */
    public void addIncidentStandardPermissions(String uId, String iId, String iiid, String srp) {
        open();

        Cursor c;

        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentitemid = ? AND incidentid = ?", new String[]{uId, iiid, iId});
        } else {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ?", new String[]{uId, iId});
        }

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues cv = new ContentValues();
            cv.put("standardpermissions", srp);
            database.update("Incidents", cv, "id = ?", new String[]{String.valueOf(id)});
        }

        c.close();
        close();
    }

    /**
     * Returns the stored standard permissions of an incident, or "" when no Incidents row matches.
     */
    public String getIncidentStandardPermissions(String uId, String iId, String iiid) {
        open();
        Cursor c;
        String perm = "";

        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ? AND incidentitemid = ?", new String[]{uId, iId, iiid});
        } else {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ?", new String[]{uId, iId});
        }

        if (c.moveToNext()) {
            perm = c.getString(c.getColumnIndex("standardpermissions"));
        }

        c.close();
        close();
        return perm;
    }

    /**
     * Upserts an incident type name keyed by user and type id.
     */
    public void addIncidentTypes(int userId, int intid, String name) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM IncidentTypes WHERE uid = ? AND incidenttypeid = ?",
                new String[]{String.valueOf(userId), String.valueOf(intid)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("incidenttypeid", intid);
            newValues.put("incidenttypename", name);
            database.update("IncidentTypes", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", userId);
            newValues.put("incidenttypeid", intid);
            newValues.put("incidenttypename", name);
            database.insert("IncidentTypes", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns the user's incident types as list items, with value = type id and text = type name.
     * The selected flag is not set here.
     */
    public List<SelectListItem> getIncidentTypes(String uid) {
        open();
        List<SelectListItem> myList = new ArrayList<SelectListItem>();

        Cursor c = database.rawQuery("SELECT * FROM IncidentTypes WHERE uid = ?", new String[]{uid});
        int count = c.getCount();
        for (int i = 0; i < count; i++) {
            if (c.moveToNext()) {
                SelectListItem text = new SelectListItem();
                text.setValue(c.getString(c.getColumnIndex("incidenttypeid")));
                text.setText(c.getString(c.getColumnIndex("incidenttypename")));
                myList.add(text);
            }
        }
        c.close();
        close();
        return myList;
    }

    /**
     * Writes an incident type id onto an existing Incidents row; nothing happens when no row
     * matches. With incident id "0" the incident item id selects the row.
     */
    public void addIncidentTypeId(String userId, String iId, String iiid, int intid) {
        open();
        Cursor c;

        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentitemid = ? AND incidentid = ?",
                    new String[]{userId, iiid, iId});
        } else {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ?",
                    new String[]{userId, iId});
        }

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("incidenttypeid", intid);
            database.update("Incidents", newValues, "id = ?", new String[]{String.valueOf(id)});

        }
        c.close();
        close();
    }

    /**
     * Returns the incident type id stored on the incident's Incidents row, or 0 when there is
     * none.
     */
    public int getIncidentTypeId(String userId, String iId, String iiid) {
        open();
        Cursor c;
        int incTypeId = 0;

        if (iId.equals("0")) {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ? AND incidentitemid = ?",
                    new String[]{userId, iId, iiid});
        } else {
            c = database.rawQuery("SELECT * FROM Incidents WHERE uid = ? AND incidentid = ?",
                    new String[]{userId, iId});
        }

        if (c.moveToNext()) {
            incTypeId = c.getInt(c.getColumnIndex("incidenttypeid"));
        }

        c.close();
        close();
        return incTypeId;
    }

    /**
     * Looks up an incident id from the first IncidentDetails row of the user's incident item. It
     * returns "0" when none is found, the same value the other methods treat as "no incident id
     * yet".
     */
    public String getIncidentId(String UserID, String iiid) {
        int iid = 0;

        open();

        Cursor c;

        c = database.rawQuery("SELECT * FROM IncidentDetails WHERE userid = ? AND incidentitemid = ?",
                new String[]{UserID, iiid});

        if (c.moveToNext()) {
            iid = c.getInt(c.getColumnIndex("incidentid"));
        }

        c.close();
        close();
        return String.valueOf(iid);
    }

    /**
     * Clears both permission tables for the user. Each private delete opens and closes the
     * database on its own.
     */
    public void deletePermissions(String userid) {
        deleteUserPermissions(userid);
        deleteStandardPermissions(userid);
    }

    private void deleteUserPermissions(String uid) {
        open();
        database.delete("UserPermissions", "uid = ?", new String[]{uid});
        close();
    }

    private void deleteStandardPermissions(String uid) {
        open();
        database.delete("StandardPermissions", "uid = ?", new String[]{uid});
        close();
    }

    /**
     * Upserts a user permission. The lookup matches all nine columns and the update rewrites those
     * same values, so in effect a row is added only when this exact permission is not yet stored.
     */
    public void addUserPermissions(String uId, String permissionId, String code, String name, String description, String workflowelementname, String objectname, String workflowid, String workflowelementid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM UserPermissions WHERE uid = ? AND permissionid = ? AND code = ? AND name = ? AND description = ? AND workflowelementname = ? AND objectname = ? AND workflowid = ? AND workflowelementid = ?",
                new String[]{uId, permissionId, code, name, description, workflowelementname, objectname, workflowid, workflowelementid});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("permissionid", permissionId);
            newValues.put("code", code);
            newValues.put("name", name);
            newValues.put("description", description);
            newValues.put("workflowelementname", workflowelementname);
            newValues.put("objectname", objectname);
            newValues.put("workflowid", workflowid);
            newValues.put("workflowelementid", workflowelementid);
            database.update("UserPermissions", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("permissionid", permissionId);
            newValues.put("code", code);
            newValues.put("name", name);
            newValues.put("description", description);
            newValues.put("workflowelementname", workflowelementname);
            newValues.put("objectname", objectname);
            newValues.put("workflowid", workflowid);
            newValues.put("workflowelementid", workflowelementid);
            database.insert("UserPermissions", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Same insert-if-absent pattern as addUserPermissions, over ten columns including the standard
     * role permission.
     */
    public void addStandardPermissions(String uId, String permissionId, String code, String name, String description, String workflowelementname, String objectname, String workflowid, String workflowelementid, String srp) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM StandardPermissions WHERE uid = ? AND permissionid = ? AND code = ? AND name = ? AND description = ? AND workflowelementname = ? AND objectname = ? AND workflowid = ? AND workflowelementid = ? AND standardrolepermission = ?",
                new String[]{uId, permissionId, code, name, description, workflowelementname, objectname, workflowid, workflowelementid, srp});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("permissionid", permissionId);
            newValues.put("code", code);
            newValues.put("name", name);
            newValues.put("description", description);
            newValues.put("workflowelementname", workflowelementname);
            newValues.put("objectname", objectname);
            newValues.put("workflowid", workflowid);
            newValues.put("workflowelementid", workflowelementid);
            newValues.put("standardrolepermission", srp);
            database.update("StandardPermissions", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uId);
            newValues.put("permissionid", permissionId);
            newValues.put("code", code);
            newValues.put("name", name);
            newValues.put("description", description);
            newValues.put("workflowelementname", workflowelementname);
            newValues.put("objectname", objectname);
            newValues.put("workflowid", workflowid);
            newValues.put("workflowelementid", workflowelementid);
            newValues.put("standardrolepermission", srp);
            database.insert("StandardPermissions", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns the names of the user's permissions. The objectname argument is compared with the
     * workflowelementid column.
     */
    public ArrayList<String> getUserPermissions(String sId, String objectname) {
        open();

        ArrayList<String> myList = new ArrayList<String>();
        Cursor c = database.rawQuery("SELECT * FROM UserPermissions WHERE uid = ? AND workflowelementid = ?", new String[]{sId, objectname});
        int length = c.getCount();
        for (int i = 0; i < length; i++) {
            if (c.moveToNext()) {
                myList.add(c.getString(c.getColumnIndex("name")));
            }
        }
        c.close();
        close();
        return myList;
    }

    /**
     * Returns the names of standard permissions for a role. The intid argument is compared with
     * the workflowid column and objectname with objectname.
     */
    public ArrayList<String> getStandardPermissions(String sId, String srp, int intid, String objectname) {
        open();

        ArrayList<String> myList = new ArrayList<String>();
        Cursor c = database.rawQuery("SELECT * FROM StandardPermissions WHERE uid = ? AND standardrolepermission = ? AND workflowid = ? AND objectname = ?", new String[]{sId, srp, String.valueOf(intid), objectname});
        int length = c.getCount();
        for (int i = 0; i < length; i++) {
            if (c.moveToNext()) {
                myList.add(c.getString(c.getColumnIndex("name")));
            }
        }
        c.close();
        close();
        return myList;
    }

    /**
     * Returns the workflowId of the first Workflows row for the user's incident type, or 0 when
     * the type has no rows.
     */
    public int getWorkflowId(String uid, int intId) {
        open();
        int workflowId = 0;

        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND incidenttypeid = ?", new String[]{uid, String.valueOf(intId)});
        if (c.moveToNext()) {
            workflowId = c.getInt(c.getColumnIndex("workflowId"));
        }

        c.close();
        close();
        return workflowId;
    }

    /**
     * Returns the workflow element id of the "DocumentObject" element of an incident type, or 0
     * when there is none; only the first such row is used.
     */
    public int getDocWorkflowElementId(int uid, String intId) {
        open();
        int workflowElId = 0;

        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND incidenttypeid = ? AND workflowelementTypeName = 'DocumentObject'",
                new String[]{String.valueOf(uid), intId});
        if (c.moveToNext()) {
            workflowElId = c.getInt(c.getColumnIndex("workflowelementId"));
        }

        c.close();
        close();
        return workflowElId;
    }

    /**
     * Lists the incident type ids whose workflows contain a "DocumentObject" element, one entry
     * per matching row, so a type with several such rows appears more than once.
     */
    public ArrayList<Integer> getDocumentObjectIncidentTypes(int uid) {
        open();
        ArrayList<Integer> incTypes = new ArrayList<Integer>();

        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND workflowelementTypeName = 'DocumentObject'",
                new String[]{String.valueOf(uid)});
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                incTypes.add(c.getInt(c.getColumnIndex("incidenttypeid")));
            }
        }

        c.close();
        close();
        return incTypes;
    }

    /**
     * Upserts a pre-populated field definition keyed by user, field name, parent object definition
     * and parent list item. An update replaces only the field details JSON.
     */
    public void addPrePopulatedFields(int uid, String fname, int pod, int plid, String details) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM PrePopulatedFields WHERE uid = ? AND fieldname = ? AND parentobjectdefinitionid = ? AND parentlistitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(fname), String.valueOf(pod), String.valueOf(plid)});

        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues cv = new ContentValues();
            cv.put("fielddetails", details);
            database.update("PrePopulatedFields", cv, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("uid", uid);
            cv.put("fieldname", fname);
            cv.put("parentobjectdefinitionid", pod);
            cv.put("parentlistitemid", plid);
            cv.put("fielddetails", details);
            database.insert("PrePopulatedFields", null, cv);
        }

        c.close();
        close();
    }

    /**
     * Returns the pre-populated field definitions for a parent object and list item as a JSON
     * array. A parent list item of 0 returns an empty array without running a query. Rows that
     * fail to parse are skipped.
     */
    public JSONArray getPrePopulatedFields(int uid, int pod, int plid) {
        open();
        JSONArray values = new JSONArray();

        if (plid == 0) {
            return values;
        }

        Cursor c = database.rawQuery("SELECT * FROM PrePopulatedFields WHERE uid = ? AND parentobjectdefinitionid = ? AND parentlistitemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(pod), String.valueOf(plid)});

        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                try {
                    values.put(new JSONObject(c.getString(c.getColumnIndex("fielddetails"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        c.close();
        close();
        return values;
    }

    /**
     * Upserts a list item keyed by user and item id. An update rewrites name, selection flag, type
     * name and parent; the boolean is stored as 0 or 1.
     */
    public void addListItems(int uid, String itemName, int itemId, boolean isSel, String parentitemId, String itemTypeName) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM ListItems WHERE uid = ? AND itemid = ?",
                new String[]{String.valueOf(uid), String.valueOf(itemId)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues cv = new ContentValues();
            cv.put("itemname", itemName);
            cv.put("isselected", isSel);
            cv.put("itemtypename", itemTypeName);
            cv.put("parentitemid", parentitemId);
            database.update("ListItems", cv, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues cv = new ContentValues();
            cv.put("uid", uid);
            cv.put("itemname", itemName);
            cv.put("itemid", itemId);
            cv.put("isselected", isSel);
            cv.put("itemtypename", itemTypeName);
            cv.put("parentitemid", parentitemId);
            database.insert("ListItems", null, cv);
        }
        c.close();
        close();
    }

    /**
     * Returns the child list items of one parent and item type as list items with selection off. A
     * parent id of "0" returns an empty list without querying.
     */
    public List<SelectListItem> getListItems(int uid, String parentitemId, String itemTypeName) {
        open();
        List<SelectListItem> listitems = new ArrayList<SelectListItem>();

        if (parentitemId.equals("0")) {
            return listitems;
        }

        Cursor c = database.rawQuery("SELECT * FROM ListItems WHERE uid = ? AND itemtypename = ? AND parentitemid = ?",
                new String[]{String.valueOf(uid), itemTypeName, parentitemId});

        for (int i = 0; i < c.getCount(); i++) {
            SelectListItem sli = new SelectListItem();
            if (c.moveToNext()) {
                sli.setText(c.getString(c.getColumnIndex("itemname")));
                sli.setValue(c.getString(c.getColumnIndex("itemid")));
                sli.setSelected(false);
                listitems.add(sli);
            }
        }

        c.close();
        close();
        return listitems;
    }

    /**
     * Appends a staff entry with no duplicate check, so repeated calls add repeated rows;
     * deleteMetaData clears the list per user.
     */
    public void addStaffList(int uid, String sid, String sn) {
        open();

        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("staffid", sid);
        cv.put("staffname", sn);
        database.insert("StaffList", null, cv);

        close();
    }

    /**
     * Returns one page of the user's staff list, filtered by a name substring when sk is not
     * empty. The record count is set to the full number of matches before paging. The page starts
     * at pageIndex * pageSize; example: pageIndex 2, pageSize 10 reads rows 20..29. A selected
     * staff id that does not appear on the page is looked up and put in front, so a page can have
     * pageSize + 1 entries.
     */
    public Property getStaffList(int uid, String sk, String selStrValue, int pageIndex, int pageSize) {
        open();

        Property property = new Property();
        List<PropertyData> myList = new ArrayList<PropertyData>();
        Cursor cSelected;
        // Arrays.asList gives a single-element list holding selStrValue as one string. It is
        // copied into an ArrayList because the fixed-size list from Arrays.asList would throw on
        // remove below.
        List<String> idsList = new ArrayList<String>(Arrays.asList(selStrValue));

        Cursor c;
        if (sk.equals("")) {
            c = database.rawQuery("SELECT * FROM StaffList WHERE uid = ?", new String[]{String.valueOf(uid)});
            property.setRecordCount(c.getCount());
        } else {
            // The search text is wrapped in % wildcards and bound as a parameter, so it matches
            // anywhere in the staff name.
            c = database.rawQuery("SELECT * FROM StaffList WHERE staffname LIKE ? AND uid = ?", new String[]{"%" + sk + "%", String.valueOf(uid)});
            property.setRecordCount(c.getCount());
        }
        if (c != null) {
            // moveToPosition returns false when the start lies past the last row; the page then
            // has no entries, but the record count is still set.
            if (c.moveToPosition(pageIndex * pageSize)) {
                for (int i = 0; i < pageSize; i++) {
                    PropertyData pd = new PropertyData();
                    pd.setPropertyName(c.getString(c.getColumnIndex("staffname")));
                    pd.setStaffId(c.getString(c.getColumnIndex("staffid")));
                    myList.add(pd);
                    // A selected id found on this page is dropped from idsList, so the lookup
                    // below does not add that entry a second time.
                    if (idsList.contains(pd.getStaffId())) {
                        idsList.remove(pd.getStaffId());
                    }
                    // Advancing at the end of each pass stops the loop on the last row when fewer
                    // than pageSize rows remain.
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
            c.close();
        }
        if (idsList.size() > 0) {
            for (int j = 0; j < idsList.size(); j++) {
                cSelected = database.rawQuery("SELECT * FROM StaffList WHERE staffid = ? AND uid = ?", new String[]{idsList.get(j), String.valueOf(uid)});
                if (cSelected.moveToNext()) {
                    PropertyData pd = new PropertyData();

                    pd.setPropertyName(cSelected.getString(cSelected.getColumnIndex("staffname")));
                    pd.setStaffId(cSelected.getString(cSelected.getColumnIndex("staffid")));
                    // Inserting at index j puts selected entries at the head of the list, ahead of
                    // the page rows, in the order of idsList.
                    myList.add(j, pd);
                }
                cSelected.close();
            }
        }
        close();
        property.setData(myList);

        return property;
    }

    /**
     * Upserts a category keyed by incident type, user and category id; an update changes only the
     * name.
     */
    public void addCategories(int uid, String name, int catid, String tpid) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM Categories WHERE incidenttypeid = ? AND uid = ? AND categoryid = ?",
                new String[]{tpid, String.valueOf(uid), String.valueOf(catid)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("name", name);
            database.update("Categories", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uid);
            newValues.put("name", name);
            newValues.put("categoryid", catid);
            newValues.put("incidenttypeid", tpid);
            database.insert("Categories", null, newValues);
        }
        c.close();
        close();
    }

    /**
     * Returns categories as list items (text = name, value = category id). A type of "0" returns
     * all of the user's categories; any other value filters by that incident type.
     */
    public List<SelectListItem> getCategories(int uid, String tp) {
        open();
        List<SelectListItem> categories = new ArrayList<SelectListItem>();

        Cursor c;

        if (tp.equals("0")) {
            c = database.rawQuery("SELECT * FROM Categories WHERE uid = ?", new String[]{String.valueOf(uid)});
        } else {
            c = database.rawQuery("SELECT * FROM Categories WHERE uid = ? AND incidenttypeid = ?",
                    new String[]{String.valueOf(uid), tp});
        }

        for (int i = 0; i < c.getCount(); i++) {
            SelectListItem sli = new SelectListItem();
            if (c.moveToNext()) {
                sli.setText(c.getString(c.getColumnIndex("name")));
                sli.setValue(c.getString(c.getColumnIndex("categoryid")));
                sli.setSelected(false);
                categories.add(sli);
            }
        }

        c.close();
        close();
        return categories;
    }

    /**
     * Upserts a location keyed by user, name and location id; an update rewrites only longitude
     * and latitude.
     */
    public void addLocations(int uid, String name, int locid, String longitude, String latitude) {
        open();

        Cursor c = database.rawQuery("SELECT * FROM Locations WHERE uid = ? AND name = ? AND locationid = ?",
                new String[]{String.valueOf(uid), name, String.valueOf(locid)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("longitude", longitude);
            newValues.put("latitude", latitude);
            database.update("Locations", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uid);
            newValues.put("name", name);
            newValues.put("locationid", locid);
            newValues.put("latitude", latitude);
            newValues.put("longitude", longitude);
            database.insert("Locations", null, newValues);
        }

        c.close();
        close();
    }

    /**
     * Returns a location's longitude as stored text, or "0.0" when the location is not found.
     */
    public String getLogitude(int uid, int id) {
        open();
        String longi = "0.0";
        Cursor c = database.rawQuery("SELECT * FROM Locations WHERE uid = ? AND locationid = ?",
                new String[]{String.valueOf(uid), String.valueOf(id)});
        if (c.moveToNext()) {
            longi = c.getString(c.getColumnIndex("longitude"));
        }

        c.close();
        close();
        return longi;
    }

    /**
     * Returns a location's latitude as stored text, or "0.0" when the location is not found.
     */
    public String getLatitude(int uid, int id) {
        open();
        String lati = "0.0";
        Cursor c = database.rawQuery("SELECT * FROM Locations WHERE uid = ? AND locationid = ?",
                new String[]{String.valueOf(uid), String.valueOf(id)});
        if (c.moveToNext()) {
            lati = c.getString(c.getColumnIndex("latitude"));
        }

        c.close();
        close();
        return lati;
    }

    /**
     * Finds the workflow element id of the "IncidentObject" element of an incident type, or 0 when
     * there is none. It opens and closes the database itself.
     */
    private int getIncWorkflowElementId(int uid, int intid) {
        open();
        int wfeid = 0;

        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND incidenttypeid = ? AND workflowelementTypeName = 'IncidentObject'",
                new String[]{String.valueOf(uid), String.valueOf(intid)});
        if (c.moveToNext()) {
            wfeid = c.getInt(c.getColumnIndex("workflowelementId"));
        }

        c.close();
        close();
        return wfeid;
    }

    /**
     * Returns the JSON of the incident's main form element. The helper runs before open() because
     * its close() would otherwise shut this method's handle. If the helper returns 0, the lookup
     * searches for element id 0 and normally gives null.
     */
    public JSONObject getIncidentObject(int uid, int intid) {
        int wfeid = getIncWorkflowElementId(uid, intid);
        open();
        JSONObject json = null;

        Cursor c = database.rawQuery("SELECT * FROM Workflows WHERE uid = ? AND incidenttypeid = ? AND workflowelementId = ?",
                new String[]{String.valueOf(uid), String.valueOf(intid), String.valueOf(wfeid)});
        if (c.moveToNext()) {
            try {
                json = new JSONObject(c.getString(c.getColumnIndex("json")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        c.close();
        close();
        return json;
    }

    /**
     * Upserts the user's OfflineData row with the update period, last and next update dates, and
     * service URL. onlineUserLoging joins on this row's service URL to find an existing login.
     */
    public void addOfflineUpdate(int uid, String updatePeriod, String lastUpdate, String nextUpdate, String serviceUrl) {
        open();
        Cursor c = database.rawQuery("SELECT * FROM OfflineData WHERE uid = ?",
                new String[]{String.valueOf(uid)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("updateperiod", updatePeriod);
            newValues.put("lastupdatedate", lastUpdate);
            newValues.put("nextupdatedate", nextUpdate);
            newValues.put("serviceurl", serviceUrl);
            database.update("OfflineData", newValues, "id = ?", new String[]{String.valueOf(id)});
        } else {
            ContentValues newValues = new ContentValues();
            newValues.put("uid", uid);
            newValues.put("updateperiod", updatePeriod);
            newValues.put("lastupdatedate", lastUpdate);
            newValues.put("nextupdatedate", nextUpdate);
            newValues.put("serviceurl", serviceUrl);
            database.insert("OfflineData", null, newValues);
        }
        c.close();
        close();
    }

    /**
     * Stores a new last-update date and works out the next one. When lud is not empty the next
     * date is today plus the stored period in days; example: a period of 7 gives a date one week
     * ahead. An empty lud stores "" as the next date. Only an existing OfflineData row is updated.
     */
    public void setLastUpdate(int uid, String lud) {

        Date nextUpdateDate = null;

        if (!lud.equals("")) {

            // getPeriod is called here, before open(), because it opens and closes the database
            // itself. The Calendar adds the period to the current date and time.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, getPeriod(uid));
            nextUpdateDate = c.getTime();
        }

        open();
        Cursor c = database.rawQuery("SELECT * FROM OfflineData WHERE uid = ?",
                new String[]{String.valueOf(uid)});
        if (c.moveToNext()) {
            int id = c.getInt(c.getColumnIndex("id"));
            ContentValues newValues = new ContentValues();
            newValues.put("lastupdatedate", lud);
            // Date.toString writes the local format such as "Mon Jan 05 10:00:00 UTC 2026";
            // getNextUpdate returns this text as it is.
            newValues.put("nextupdatedate", nextUpdateDate != null ? nextUpdateDate.toString() : "");
            database.update("OfflineData", newValues, "id = ?", new String[]{String.valueOf(id)});
        }
        c.close();
        close();
    }

    /**
     * Returns the update period in days stored for the user, or 0 when there is no row.
     * Integer.valueOf throws NumberFormatException if the stored text is not a number or is null.
     */
    public int getPeriod(int uid) {
        open();
        Cursor c = database.rawQuery("SELECT * FROM OfflineData WHERE uid = ?",
                new String[]{String.valueOf(uid)});
        int period = 0;
        if (c.moveToNext()) {
            period = Integer.valueOf(c.getString(c.getColumnIndex("updateperiod")));
        }
        c.close();
        close();
        return period;
    }

    /**
     * Returns the stored next-update text, or "" when the user has no OfflineData row.
     */
    public String getNextUpdate(int uid) {
        open();
        Cursor c = database.rawQuery("SELECT * FROM OfflineData WHERE uid = ?",
                new String[]{String.valueOf(uid)});
        String nextUpdate = "";
        if (c.moveToNext()) {
            nextUpdate = c.getString(c.getColumnIndex("nextupdatedate"));
        }
        c.close();
        close();
        return nextUpdate;
    }

    /**
     * Returns the stored last-update text, or "" when the user has no OfflineData row.
     */
    public String getLastUpdate(int uid) {
        open();
        Cursor c = database.rawQuery("SELECT * FROM OfflineData WHERE uid = ?",
                new String[]{String.valueOf(uid)});
        String lastUpdate = "";
        if (c.moveToNext()) {
            lastUpdate = c.getString(c.getColumnIndex("lastupdatedate"));
        }
        c.close();
        close();
        return lastUpdate;
    }

    /**
     * Clears the user's downloaded reference data before a refresh. Actions rows are removed only
     * when both actionid and incidentitemid are 0, and IncidentDetails rows only when
     * incidentitemid is 0. Rows tied to saved incident items are therefore kept, as are Login,
     * OfflineData, the upload queue and the registers.
     */
    public void deleteMetaData(String uid) {
        open();

        database.delete("Actions", "actionid = 0 AND incidentitemid = 0 AND userid = ?", new String[]{uid});
        database.delete("StaffList", "uid = ?", new String[]{uid});
        database.delete("ListItems", "uid = ?", new String[]{uid});
        database.delete("Categories", "uid = ?", new String[]{uid});
        database.delete("CustomTable", "uid = ?", new String[]{uid});
        database.delete("DecisionObject", "uid = ?", new String[]{uid});
        database.delete("IncidentDetails", "incidentitemid = 0 AND userid = ?", new String[]{uid});
        database.delete("IncidentTypes", "uid = ?", new String[]{uid});
        database.delete("Locations", "uid = ?", new String[]{uid});
        database.delete("OrgStructure", "uid = ?", new String[]{uid});
        database.delete("RiskAnalysis", "uid = ?", new String[]{uid});
        database.delete("StandardPermissions", "uid = ?", new String[]{uid});
        database.delete("UserPermissions", "uid = ?", new String[]{uid});
        database.delete("Workflows", "uid = ?", new String[]{uid});

        close();
    }

    /**
     * Lists users whose OfflineData update period is above 0, with OfflineData's uid, the token,
     * user name and service URL. The WHERE clause on an OfflineData column drops Login rows that
     * have no OfflineData row, so the LEFT JOIN returns only matched pairs.
     */
    public ArrayList<HashMap<String, String>> getAllUserDetails() {
        open();
        ArrayList<HashMap<String, String>> details = new ArrayList<HashMap<String, String>>();

        Cursor c = database.rawQuery("SELECT * FROM Login LEFT JOIN OfflineData ON Login.id = OfflineData.uid WHERE OfflineData.updateperiod > 0", new String[]{});
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToNext()) {
                HashMap<String, String> user = new HashMap<String, String>();
                // "uid" is read from OfflineData's uid column, which equals Login.id because of
                // the join condition.
                user.put("uid", c.getString(c.getColumnIndex("uid")));
                user.put("token", c.getString(c.getColumnIndex("token")));
                user.put("uname", c.getString(c.getColumnIndex("uname")));
                user.put("serviceurl", c.getString(c.getColumnIndex("serviceurl")));
                details.add(user);
            }
        }

        c.close();
        close();
        return details;
    }
}
