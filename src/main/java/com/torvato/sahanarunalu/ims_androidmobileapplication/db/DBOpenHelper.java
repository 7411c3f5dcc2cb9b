/*
 * Builds and maintains the app's local SQLite database of 26 tables: it holds the table and column
 * names as public constants and the CREATE statement for each table. Android's SQLiteOpenHelper
 * opens the file lazily and calls onCreate when the file has no schema yet, or onUpgrade when the
 * stored version is lower than DATABASE_VERSION. onCreate creates every table and inserts one
 * guest row into Login. onUpgrade hands off to clearHistory, which posts a toast, calls
 * logoutUser, drops every table and calls onCreate again, so every upgrade throws away all stored
 * rows. All tables except CustomTableDetails and CustomTableRowDetails declare their user column
 * as a foreign key to Login.id.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;

public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * Kept only so clearHistory can show its Toast and build a SessionManager during an upgrade;
     * the helper holds this reference for as long as the helper lives.
     */
    private Context context;
    /**
     * With a non-null name the helper stores the file in the app's database directory. Changing
     * this string makes the helper open a different, empty file, where onCreate runs, and the old
     * file is left as it is.
     */
    private static final String DATABASE_NAME = "IncidentManagerDB.db";
    /**
     * The helper stores this number in the file's user_version. Raising it, for example from 24 to
     * 25, makes the next open call onUpgrade(db, 24, 25), which wipes and rebuilds everything.
     * Lowering it below the stored value reaches SQLiteOpenHelper's default onDowngrade, which
     * throws.
     */
    private static final int DATABASE_VERSION = 24;
    /**
     * The constructor does not touch the file; the database is created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call. A null cursor factory means the default
     * cursors are used.
     */
    public DBOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    //Table Login
    public static final String LOGIN_TABLE_NAME = "Login";
    /**
     * Login columns. In the CREATE statement isofflineuser comes before token, so index-based
     * cursor reads see id 0, staffid 1, org 2, uname 3, passw 4, image 5, clientimage 6, position
     * 7, salutation 8, isofflineuser 9, token 10. Every column except id is TEXT, including
     * isofflineuser, which onCreate fills with the string "true".
     */
    public static final String LOGIN_ID = "id";
    public static final String LOGIN_STAFF_ID = "staffid";
    public static final String LOGIN_ORG = "org";
    public static final String LOGIN_UNAME = "uname";
    public static final String LOGIN_PASSW = "passw";
    public static final String LOGIN_IMAGE = "image";
    public static final String LOGIN_CLIENT_IMAGE = "clientimage";
    public static final String LOGIN_POSITION = "position";
    public static final String LOGIN_SALUTATION = "salutation";
    public static final String LOGIN_TOKEN = "token";
    public static final String LOGIN_ISOFFLINEUSER = "isofflineuser";
    //Create Table
    private static final String LOGIN_TABLECREATE = "CREATE TABLE " + LOGIN_TABLE_NAME + " (" +
            LOGIN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            LOGIN_STAFF_ID + " TEXT, " +
            LOGIN_ORG + " TEXT, " +
            LOGIN_UNAME + " TEXT, " +
            LOGIN_PASSW + " TEXT, " +
            LOGIN_IMAGE + " TEXT, " +
            LOGIN_CLIENT_IMAGE + " TEXT, " +
            LOGIN_POSITION + " TEXT, " +
            LOGIN_SALUTATION + " TEXT, " +
            LOGIN_ISOFFLINEUSER + " TEXT, " +
            LOGIN_TOKEN + " TEXT)";


    //Table Registers
    public static final String R_TABLE_NAME = "Registers";
    /**
     * Registers columns: uid and incidentid are INTEGER, type and json are TEXT, and uid is
     * declared as referencing Login.id. SQLite checks FOREIGN KEY clauses only when foreign key
     * support is on for the connection, and this class does not switch it on.
     */
    public static final String R_ID = "id";
    public static final String R_USER_ID = "uid";
    public static final String R_IID = "incidentid";
    public static final String R_TYPE = "type";
    public static final String R_JSON = "json";

    //Create Table
    private static final String R_TABLECREATE = "CREATE TABLE " + R_TABLE_NAME + " (" +
            R_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            R_USER_ID + " INTEGER, " +
            R_IID + " INTEGER, " +
            R_TYPE + " TEXT, " +
            R_JSON + " TEXT, " +
            "FOREIGN KEY (" + R_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";

    //Table Incidents
    public static final String I_TABLE_NAME = "Incidents";
    /**
     * Incidents columns: the three id columns are INTEGER, while menu and standardpermissions are
     * TEXT. uid is declared against Login.id.
     */
    public static final String I_ID = "id";
    public static final String I_USER_ID = "uid";
    public static final String I_INCIDENT_ID = "incidentid";
    public static final String I_INCIDENTITEM_ID = "incidentitemid";
    public static final String I_INCIDENTTYPE_ID = "incidenttypeid";
    public static final String I_MENU = "menu";
    public static final String I_STANDARD_PERMISSION = "standardpermissions";
    //Create Table
    private static final String I_TABLECREATE = "CREATE TABLE " + I_TABLE_NAME + " (" +
            I_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            I_USER_ID + " INTEGER, " +
            I_INCIDENT_ID + " INTEGER, " +
            I_INCIDENTITEM_ID + " INTEGER, " +
            I_INCIDENTTYPE_ID + " INTEGER, " +
            I_MENU + " TEXT, " +
            I_STANDARD_PERMISSION + " TEXT, " +
            "FOREIGN KEY (" + I_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";

    //Table Incident Types
    public static final String IT_TABLE_NAME = "IncidentTypes";
    /**
     * IncidentTypes columns: incidenttypeid and workflowid are INTEGER, and the name, description
     * and workflow name are TEXT.
     */
    public static final String IT_ID = "id";
    public static final String IT_USER_ID = "uid";
    public static final String IT_INCIDENT_TYPE_ID = "incidenttypeid";
    public static final String IT_INCIDENT_TYPE_NAME = "incidenttypename";
    public static final String IT_DESCRIPTION = "description";
    public static final String IT_WORKFLOW_ID = "workflowid";
    public static final String IT_WORKFLOW_NAME = "workflowname";
    //create table
    private static final String IT_TABLECREATE = "CREATE TABLE " + IT_TABLE_NAME + " (" +
            IT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            IT_USER_ID + " INTEGER, " +
            IT_INCIDENT_TYPE_ID + " INTEGER, " +
            IT_INCIDENT_TYPE_NAME + " TEXT, " +
            IT_DESCRIPTION + " TEXT, " +
            IT_WORKFLOW_ID + " INTEGER, " +
            IT_WORKFLOW_NAME + " TEXT, " +
            "FOREIGN KEY (" + IT_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";

    //Table Incident Details
    public static final String ID_TABLE_NAME = "IncidentDetails";
    /**
     * IncidentDetails names its user column "userid", not "uid". Actions and Documents do the
     * same, so queries should use ID_USER_ID rather than a literal. SQLite column names ignore
     * case, so "workflowElementId" also matches "workflowelementid" in SQL.
     */
    public static final String ID_ID = "id";
    public static final String ID_USER_ID = "userid";
    public static final String ID_INCIDENT_ID = "incidentid";
    public static final String ID_INCIDENTITEM_ID = "incidentitemid";
    public static final String ID_MENUOBJECTNAME = "name";
    public static final String ID_JSON = "json";
    public static final String ID_TYPE = "type";
    public static final String ID_WORKEID = "workflowElementId";
    //create table
    private static final String ID_TABLECREATE = "CREATE TABLE " + ID_TABLE_NAME + " (" +
            ID_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            ID_USER_ID + " INTEGER, " +
            ID_INCIDENT_ID + " INTEGER, " +
            ID_INCIDENTITEM_ID + " INTEGER, " +
            ID_MENUOBJECTNAME + " TEXT, " +
            ID_JSON + " TEXT, " +
            ID_TYPE + " TEXT, " +
            ID_WORKEID + " INTEGER, " +
            "FOREIGN KEY (" + ID_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";

    //Table Incident Save
    public static final String IS_TABLE_NAME = "IncidentSave";
    /**
     * IncidentSave is the widest table, with 20 columns. Declared types here differ from
     * same-named columns elsewhere: workflowelementid is TEXT here but INTEGER in other tables.
     * SQLite treats declared types only as affinity, so any kind of value can be stored in any of
     * these columns. sync and isnew are TEXT flags.
     */
    public static final String IS_ID = "id";
    public static final String IS_INCIDENTITEM_ID = "incidentitemid";
    public static final String IS_ACTIONITEM_ID = "actionitemid";
    public static final String IS_DOCUMENTITEM_ID = "documentitemid";
    public static final String IS_CUSTOMTABLEITEM_ID = "customtableitemid";
    public static final String IS_CUSTOMTABLEROW_ID = "customtablerowid";
    public static final String IS_CUSTOMTABLENAME = "customtablename";
    public static final String IS_USER_ID = "uid";
    public static final String IS_IID = "iid";
    public static final String IS_DATA_ID = "dataid";
    public static final String IS_TYPE = "type";
    public static final String IS_WORKFLOWELEMENT_ID = "workflowelementid";
    public static final String IS_MENUOBJECTNAME = "name";
    public static final String IS_OBJECTNAME = "objectname";
    public static final String IS_SUB_RESUB = "submitresubmit";
    public static final String IS_JSON = "json";
    public static final String IS_URL = "url";
    public static final String IS_SYNC = "sync";
    public static final String IS_ISNEW= "isnew";
    public static final String IS_ENTITYDATA_ID = "entitydataid";
    //create table
    private static final String IS_TABLECREATE = "CREATE TABLE " + IS_TABLE_NAME + " (" +
            IS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            IS_INCIDENTITEM_ID + " INTEGER, " +
            IS_ACTIONITEM_ID + " INTEGER, " +
            IS_DOCUMENTITEM_ID + " INTEGER, " +
            IS_CUSTOMTABLEITEM_ID + " INTEGER, " +
            IS_CUSTOMTABLEROW_ID + " INTEGER, " +
            IS_CUSTOMTABLENAME + " INTEGER, " +
            IS_USER_ID + " INTEGER, " +
            IS_IID + " INTEGER, " +
            IS_DATA_ID + " INTEGER, " +
            IS_TYPE + " TEXT, " +
            IS_WORKFLOWELEMENT_ID + " TEXT, " +
            IS_MENUOBJECTNAME + " INTEGER, " +
            IS_OBJECTNAME + " TEXT, " +
            IS_SUB_RESUB + " TEXT, " +
            IS_JSON + " TEXT, " +
            IS_URL + " TEXT, " +
            IS_SYNC + " TEXT, " +
            IS_ISNEW + " TEXT, " +
            IS_ENTITYDATA_ID + " TEXT, " +
            "FOREIGN KEY (" + IS_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";

    //Table Save Log
    public static final String LOG_TABLE_NAME = "SaveLog";
    /**
     * SaveLog columns: iid is INTEGER, and error, errormsg, json, url and objectname are all TEXT.
     * uid is declared against Login.id.
     */
    public static final String LOG_ID = "id";
    public static final String LOG_USER_ID = "uid";
    public static final String LOG_IID = "iid";
    public static final String LOG_ERROR = "error";
    public static final String LOG_MSG = "errormsg";
    public static final String LOG_JSON = "json";
    public static final String LOG_URL = "url";
    public static final String LOG_OBJECTNAME = "objectname";
    //create tables
    private static final String LOG_TABLECREATE = "CREATE TABLE " + LOG_TABLE_NAME + " (" +
            LOG_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            LOG_USER_ID + " INTEGER, " +
            LOG_IID + " INTEGER, " +
            LOG_ERROR + " TEXT, " +
            LOG_MSG + " TEXT, " +
            LOG_JSON + " TEXT, " +
            LOG_URL + " TEXT, " +
            LOG_OBJECTNAME + " TEXT, " +
            "FOREIGN KEY (" + LOG_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Workflows
    public static final String WF_TABLE_NAME = "Workflows";
    /**
     * Workflows columns: sequence is INTEGER, so ORDER BY sequence sorts numerically. isenable is
     * INTEGER while signoff, isvisible and issubmit are TEXT, so these flags must be written and
     * compared according to their own column type.
     */
    public static final String WF_ID = "id";
    public static final String WF_USER_ID = "uid";
    public static final String WF_NAME = "name";
    public static final String WF_DES = "description";
    public static final String WF_OBJECTID = "objectid";
    public static final String WF_WFID = "workflowId";
    public static final String WF_WFEID = "workflowelementId";
    public static final String WF_WFTN = "workflowelementTypeName";
    public static final String WF_ITI = "incidenttypeid";
    public static final String WF_SEQ = "sequence";
    public static final String WF_SIGNOFF = "signoff";
    public static final String WF_ISVISIBLE = "isvisible";
    public static final String WF_ISENABLE = "isenable";
    public static final String WF_ISSUBMIT = "issubmit";
    public static final String WF_JSON = "json";
    //create tables
    private static final String WF_TABLECREATE = "CREATE TABLE " + WF_TABLE_NAME + " (" +
            WF_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            WF_USER_ID + " INTEGER, " +
            WF_NAME + " TEXT, " +
            WF_DES + " TEXT, " +
            WF_OBJECTID + " INTEGER, " +
            WF_WFID + " INTEGER, " +
            WF_WFEID + " INTEGER, " +
            WF_WFTN + " TEXT, " +
            WF_ITI + " INTEGER, " +
            WF_SEQ + " INTEGER, " +
            WF_SIGNOFF + " TEXT, " +
            WF_ISVISIBLE + " TEXT, " +
            WF_ISENABLE + " INTEGER, " +
            WF_ISSUBMIT + " TEXT, " +
            WF_JSON + " TEXT, " +
            "FOREIGN KEY (" + WF_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table OrgStructure
    public static final String OD_TABLE_NAME = "OrgStructure";
    /**
     * OrgStructure stores parentid and orgid as TEXT, so SQL comparisons and sorting on them are
     * textual: ORDER BY orgid puts '10' before '9'.
     */
    public static final String OD_ID = "id";
    public static final String OD_USER_ID = "uid";
    public static final String OD_PARENT_ID = "parentid";
    public static final String OD_ORG_ID = "orgid";
    public static final String OD_NAME = "name";
    //create tables
    private static final String OD_TABLECREATE = "CREATE TABLE " + OD_TABLE_NAME + " (" +
            OD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            OD_USER_ID + " INTEGER, " +
            OD_PARENT_ID + " TEXT, " +
            OD_ORG_ID + " TEXT, " +
            OD_NAME + " TEXT, " +
            "FOREIGN KEY (" + OD_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";

    //Table RiskAnalysis
    public static final String RA_TABLE_NAME = "RiskAnalysis";
    /**
     * RiskAnalysis holds only a user column and one TEXT json column per row.
     */
    public static final String RA_ID = "id";
    public static final String RA_USER_ID = "uid";
    public static final String RA_JSON = "json";
    //create tables
    private static final String RA_TABLECREATE = "CREATE TABLE " + RA_TABLE_NAME + " (" +
            RA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            RA_USER_ID + " INTEGER, " +
            RA_JSON + " TEXT, " +
            "FOREIGN KEY (" + RA_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table DecisionObject
    public static final String DO_TABLE_NAME = "DecisionObject";
    /**
     * DecisionObject columns: every id column is INTEGER, and uid is declared against Login.id.
     */
    public static final String DO_ID = "id";
    public static final String DO_USER_ID = "uid";
    public static final String DO_LISTIID = "listitemid";
    public static final String DO_OBJECTDEFID = "objectdefinitionid";
    public static final String DO_OBJECTID = "objectid";
    public static final String DO_WORKFLOWELEMENTID = "workflowelementid";
    //create tables
    private static final String DO_TABLECREATE = "CREATE TABLE " + DO_TABLE_NAME + " (" +
            DO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DO_USER_ID + " INTEGER, " +
            DO_LISTIID + " INTEGER, " +
            DO_OBJECTDEFID + " INTEGER, " +
            DO_OBJECTID + " INTEGER, " +
            DO_WORKFLOWELEMENTID + " INTEGER, " +
            "FOREIGN KEY (" + DO_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Actions
    public static final String A_TABLE_NAME = "Actions";
    /**
     * Actions columns are created in the same order as these constants. Its user column is
     * "userid", while ActionRegister uses "uid" for the same role.
     */
    public static final String A_ID = "id";
    public static final String A_USER_ID = "userid";
    public static final String A_INCIDENT_ID = "incidentid";
    public static final String A_ACTION_ID = "actionid";
    public static final String A_INCIDENT_ITEM_ID = "incidentitemid";
    public static final String A_WORKFLOWELEMENT_ID = "workflowelementid";
    public static final String A_ACTION_ITEM_ID = "actionitemid";
    public static final String A_JSON = "json";
    //create tables
    private static final String A_TABLECREATE = "CREATE TABLE " + A_TABLE_NAME + " (" +
            A_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            A_USER_ID + " INTEGER, " +
            A_INCIDENT_ID + " INTEGER, " +
            A_ACTION_ID + " INTEGER, " +
            A_INCIDENT_ITEM_ID + " INTEGER, " +
            A_WORKFLOWELEMENT_ID + " INTEGER, " +
            A_ACTION_ITEM_ID + " INTEGER, " +
            A_JSON + " TEXT, " +
            "FOREIGN KEY (" + A_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Action Register
    public static final String AR_TABLE_NAME = "ActionRegister";
    /**
     * ActionRegister's CREATE order differs from the order of these constants: id 0, uid 1,
     * incidentitemid 2, workflowelementid 3, actionitemid 4, incidentid 5, actionid 6, json 7.
     * Cursor reads by index must follow this order, while ContentValues and getColumnIndex work by
     * name.
     */
    public static final String AR_ID = "id";
    public static final String AR_USER_ID = "uid";
    public static final String AR_INCIDENT_ID = "incidentid";
    public static final String AR_ACTION_ID = "actionid";
    public static final String AR_INCIDENT_ITEM_ID = "incidentitemid";
    public static final String AR_WORKFLOWELEMENT_ID = "workflowelementid";
    public static final String AR_ACTION_ITEM_ID = "actionitemid";
    public static final String AR_JSON = "json";
    //create tables
    private static final String AR_TABLECREATE = "CREATE TABLE " + AR_TABLE_NAME + " (" +
            AR_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            AR_USER_ID + " INTEGER, " +
            AR_INCIDENT_ITEM_ID + " INTEGER, " +
            AR_WORKFLOWELEMENT_ID + " INTEGER, " +
            AR_ACTION_ITEM_ID + " INTEGER, " +
            AR_INCIDENT_ID + " INTEGER, " +
            AR_ACTION_ID + " INTEGER, " +
            AR_JSON + " TEXT, " +
            "FOREIGN KEY (" + AR_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Documents
    public static final String D_TABLE_NAME = "Documents";

    /**
     * Documents' CREATE order puts documentid before incidentitemid: id 0, userid 1, incidentid 2,
     * documentid 3, incidentitemid 4, documentitemid 5, workflowelementid 6, json 7, documentimage
     * 8. documentimage is declared INTEGER.
     */
    public static final String D_ID = "id";
    public static final String D_USER_ID = "userid";
    public static final String D_INCIDENT_ID = "incidentid";
    public static final String D_INCIDENT_ITEM_ID = "incidentitemid";
    public static final String D_DOCUMENT_ID = "documentid";
    public static final String D_DOCUMENT_ITEM_ID = "documentitemid";
    public static final String D_WORKFLOWELEMENT_ID = "workflowelementid";
    public static final String D_JSON = "json";
    public static final String D_IMAGE = "documentimage";
    //create tables
    private static final String D_TABLECREATE = "CREATE TABLE " + D_TABLE_NAME + " (" +
            D_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            D_USER_ID + " INTEGER, " +
            D_INCIDENT_ID + " INTEGER, " +
            D_DOCUMENT_ID + " INTEGER, " +
            D_INCIDENT_ITEM_ID + " INTEGER, " +
            D_DOCUMENT_ITEM_ID + " INTEGER, " +
            D_WORKFLOWELEMENT_ID + " INTEGER, " +
            D_JSON + " TEXT, " +
            D_IMAGE + " INTEGER, " +
            "FOREIGN KEY (" + D_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";

    //Table Document Register
    public static final String DR_TABLE_NAME = "DocumentRegister";
    /**
     * DocumentRegister's CREATE order: id 0, uid 1, incidentitemid 2, documentitemid 3,
     * workflowelementid 4, incidentid 5, documentid 6, json 7. This differs from both the constant
     * order and the column order of Documents.
     */
    public static final String DR_ID = "id";
    public static final String DR_USER_ID = "uid";
    public static final String DR_INCIDENT_ID = "incidentid";
    public static final String DR_DOCUMENT_ID = "documentid";
    public static final String DR_INCIDENT_ITEM_ID = "incidentitemid";
    public static final String DR_DOCUMENT_ITEM_ID = "documentitemid";
    public static final String DR_WORKFLOWELEMENT_ID = "workflowelementid";
    public static final String DR_JSON = "json";
    //create tables
    private static final String DR_TABLECREATE = "CREATE TABLE " + DR_TABLE_NAME + " (" +
            DR_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            DR_USER_ID + " INTEGER, " +
            DR_INCIDENT_ITEM_ID + " INTEGER, " +
            DR_DOCUMENT_ITEM_ID + " INTEGER, " +
            DR_WORKFLOWELEMENT_ID + " INTEGER, " +
            DR_INCIDENT_ID + " INTEGER, " +
            DR_DOCUMENT_ID + " INTEGER, " +
            DR_JSON + " TEXT, " +
            "FOREIGN KEY (" + DR_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Custom Table
    public static final String CT_TABLE_NAME = "CustomTable";
    /**
     * CustomTable columns: customtablename and formcontrol are TEXT. CustomTableDetails and
     * CustomTableRowDetails use the same two column names.
     */
    public static final String CT_ID = "id";
    public static final String CT_USER_ID = "uid";
    public static final String CT_NAME = "customtablename";
    public static final String CT_FORMCONTROL = "formcontrol";
    //create tables
    private static final String CT_TABLECREATE = "CREATE TABLE " + CT_TABLE_NAME + " (" +
            CT_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CT_USER_ID + " INTEGER, " +
            CT_NAME + " TEXT, " +
            CT_FORMCONTROL + " TEXT, " +
            "FOREIGN KEY (" + CT_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Custom Table Details
    public static final String CTD_TABLE_NAME = "CustomTableDetails";
    /**
     * CustomTableDetails has no FOREIGN KEY clause: uid is a plain INTEGER here. The drop order in
     * clearHistory therefore does not matter for this table.
     */
    public static final String CTD_ID = "id";
    public static final String CTD_USER_ID = "uid";
    public static final String CTD_INCIDENT_ID = "incidentid";
    public static final String CTD_INCIDENT_ITEM_ID = "incidentitemid";
    public static final String CTD_MENUOBJECTNAME = "name";
    public static final String CTD_WFE_ID = "workflowelementid";
    public static final String CTD_NAME = "customtablename";
    public static final String CTD_FORMCONTROL = "formcontrol";
    //create tables
    private static final String CTD_TABLECREATE = "CREATE TABLE " + CTD_TABLE_NAME + " (" +
            CTD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CTD_USER_ID + " INTEGER, " +
            CTD_INCIDENT_ID + " INTEGER, " +
            CTD_INCIDENT_ITEM_ID + " INTEGER, " +
            CTD_MENUOBJECTNAME + " TEXT, " +
            CTD_WFE_ID + " INTEGER, " +
            CTD_NAME + " TEXT, " +
            CTD_FORMCONTROL + " TEXT);";


    //Table Custom Table Row Details
    public static final String CTRD_TABLE_NAME = "CustomTableRowDetails";
    /**
     * CustomTableRowDetails has the same columns as CustomTableDetails plus ctrowid. It also has
     * no FOREIGN KEY clause.
     */
    public static final String CTRD_ID = "id";
    public static final String CTRD_USER_ID = "uid";
    public static final String CTRD_ROW_ID = "ctrowid";
    public static final String CTRD_INCIDENT_ID = "incidentid";
    public static final String CTRD_INCIDENT_ITEM_ID = "incidentitemid";
    public static final String CTRD_MENUOBJECTNAME = "name";
    public static final String CTRD_WFE_ID = "workflowelementid";
    public static final String CTRD_NAME = "customtablename";
    public static final String CTRD_FORMCONTROL = "formcontrol";
    //create tables
    private static final String CTRD_TABLECREATE = "CREATE TABLE " + CTRD_TABLE_NAME + " (" +
            CTRD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            CTRD_USER_ID + " INTEGER, " +
            CTRD_ROW_ID + " INTEGER, " +
            CTRD_INCIDENT_ID + " INTEGER, " +
            CTRD_INCIDENT_ITEM_ID + " INTEGER, " +
            CTRD_MENUOBJECTNAME + " TEXT, " +
            CTRD_WFE_ID + " INTEGER, " +
            CTRD_NAME + " TEXT, " +
            CTRD_FORMCONTROL + " TEXT);";

    //Table User Permissions
    public static final String UP_TABLE_NAME = "UserPermissions";
    /**
     * UserPermissions columns: permissionid, workflowid and workflowelementid are INTEGER, and the
     * remaining descriptive fields are TEXT. StandardPermissions repeats these ten columns.
     */
    public static final String UP_ID = "id";
    public static final String UP_USER_ID = "uid";
    public static final String UP_P_ID = "permissionid";
    public static final String UP_CODE = "code";
    public static final String UP_NAME = "name";
    public static final String UP_DESCRIPTION = "description";
    public static final String UP_WORKFLOW_ELEMENT_NAME = "workflowelementname";
    public static final String UP_OBJECTNAME = "objectname";
    public static final String UP_WORKFLOW_ID = "workflowid";
    public static final String UP_WORKFLOW_ELEMENT_ID = "workflowelementid";
    //create tables
    private static final String UP_TABLECREATE = "CREATE TABLE " + UP_TABLE_NAME + " (" +
            UP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            UP_USER_ID + " INTEGER, " +
            UP_P_ID + " INTEGER, " +
            UP_CODE + " TEXT, " +
            UP_NAME + " TEXT, " +
            UP_DESCRIPTION + " TEXT, " +
            UP_WORKFLOW_ELEMENT_NAME + " TEXT, " +
            UP_OBJECTNAME + " TEXT, " +
            UP_WORKFLOW_ID + " INTEGER, " +
            UP_WORKFLOW_ELEMENT_ID + " INTEGER, " +
            "FOREIGN KEY (" + UP_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";



    //Table Locations
    public static final String L_TABLE_NAME = "Locations";
    /**
     * Locations stores longitude and latitude as TEXT, so comparing them in SQL compares strings:
     * '10.5' < '9.1' is true. locationid is INTEGER.
     */
    public static final String L_ID = "id";
    public static final String L_USER_ID = "uid";
    public static final String L_NAME = "name";
    public static final String L_LOC_ID = "locationid";
    public static final String L_LONGITUDE = "longitude";
    public static final String L_LATITUDE = "latitude";
    //create tables
    private static final String L_TABLECREATE = "CREATE TABLE " + L_TABLE_NAME + " (" +
            L_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            L_USER_ID + " INTEGER, " +
            L_NAME + " TEXT, " +
            L_LOC_ID + " INTEGER, " +
            L_LONGITUDE + " TEXT, " +
            L_LATITUDE + " TEXT, " +
            "FOREIGN KEY (" + L_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Categories
    public static final String C_TABLE_NAME = "Categories";
    /**
     * Categories stores incidenttypeid as TEXT, while Incidents, IncidentTypes and Workflows store
     * it as INTEGER. When an INTEGER column is compared with a TEXT column, SQLite applies numeric
     * affinity to the text side, so '7' and 7 match.
     */
    public static final String C_ID = "id";
    public static final String C_USER_ID = "uid";
    public static final String C_NAME = "name";
    public static final String C_CAT_ID = "categoryid";
    public static final String C_INCIDENT_TYPE_ID = "incidenttypeid";
    //create tables
    private static final String C_TABLECREATE = "CREATE TABLE " + C_TABLE_NAME + " (" +
            C_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            C_USER_ID + " INTEGER, " +
            C_NAME + " TEXT, " +
            C_CAT_ID + " INTEGER, " +
            C_INCIDENT_TYPE_ID + " TEXT, " +
            "FOREIGN KEY (" + C_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Pre Populated Fields
    public static final String PPF_TABLE_NAME = "PrePopulatedFields";
    /**
     * PrePopulatedFields stores both parent ids and the field details as TEXT. uid is declared
     * against Login.id.
     */
    public static final String PPF_ID = "id";
    public static final String PPF_USER_ID = "uid";
    public static final String PPF_FIELD_NAME = "fieldname";
    public static final String PPF_PARENT_OBJECT_DEFINITION_ID = "parentobjectdefinitionid";
    public static final String PPF_PARENT_LIST_ITEM_ID = "parentlistitemid";
    public static final String PPF_FIELD_DETAILS = "fielddetails";
    //create tables
    private static final String PPF_TABLECREATE = "CREATE TABLE " + PPF_TABLE_NAME + " (" +
            PPF_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            PPF_USER_ID + " INTEGER, " +
            PPF_FIELD_NAME + " TEXT, " +
            PPF_PARENT_OBJECT_DEFINITION_ID + " TEXT, " +
            PPF_PARENT_LIST_ITEM_ID + " TEXT, " +
            PPF_FIELD_DETAILS + " TEXT, " +
            "FOREIGN KEY (" + PPF_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";



    //Table StaffList
    public static final String SL_TABLE_NAME = "StaffList";
    /**
     * StaffList stores staffid as TEXT, the same type as Login.staffid, so the two compare as
     * strings.
     */
    public static final String SL_ID = "id";
    public static final String SL_USER_ID = "uid";
    public static final String SL_STAFF_NAME = "staffname";
    public static final String SL_STAFF_ID = "staffid";
    //create tables
    private static final String SL_TABLECREATE = "CREATE TABLE " + SL_TABLE_NAME + " (" +
            SL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            SL_USER_ID + " INTEGER, " +
            SL_STAFF_NAME + " TEXT, " +
            SL_STAFF_ID + " TEXT, " +
            "FOREIGN KEY (" + SL_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";



    //Table ListItems
    public static final String LI_TABLE_NAME = "ListItems";
    /**
     * ListItems stores itemid, parentitemid and isselected as TEXT, so lookups must pass string
     * arguments to match exactly.
     */
    public static final String LI_ID = "id";
    public static final String LI_USER_ID = "uid";
    public static final String LI_ITEM_NAME = "itemname";
    public static final String LI_ITEM_ID = "itemid";
    public static final String LI_IS_SELECTED = "isselected";
    public static final String LI_PARENT_ITEM_ID = "parentitemid";
    public static final String LI_ITEM_TYPE_NAME = "itemtypename";
    //create tables
    private static final String LI_TABLECREATE = "CREATE TABLE " + LI_TABLE_NAME + " (" +
            LI_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            LI_USER_ID + " INTEGER, " +
            LI_ITEM_NAME + " TEXT, " +
            LI_ITEM_ID + " TEXT, " +
            LI_IS_SELECTED + " TEXT, " +
            LI_PARENT_ITEM_ID + " TEXT, " +
            LI_ITEM_TYPE_NAME + " TEXT, " +
            "FOREIGN KEY (" + LI_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";



    //Table Standard Permissions
    public static final String SP_TABLE_NAME = "StandardPermissions";
    /**
     * StandardPermissions uses the same ten columns as UserPermissions plus one TEXT column,
     * standardrolepermission.
     */
    public static final String SP_ID = "id";
    public static final String SP_USER_ID = "uid";
    public static final String SP_P_ID = "permissionid";
    public static final String SP_CODE = "code";
    public static final String SP_NAME = "name";
    public static final String SP_DESCRIPTION = "description";
    public static final String SP_WORKFLOW_ELEMENT_NAME = "workflowelementname";
    public static final String SP_OBJECTNAME = "objectname";
    public static final String SP_WORKFLOW_ID = "workflowid";
    public static final String SP_WORKFLOW_ELEMENT_ID = "workflowelementid";
    public static final String SP_STANDARD_PERMISSION = "standardrolepermission";
    //create tables
    private static final String SP_TABLECREATE = "CREATE TABLE " + SP_TABLE_NAME + " (" +
            SP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            SP_USER_ID + " INTEGER, " +
            SP_P_ID + " INTEGER, " +
            SP_CODE + " TEXT, " +
            SP_NAME + " TEXT, " +
            SP_DESCRIPTION + " TEXT, " +
            SP_WORKFLOW_ELEMENT_NAME + " TEXT, " +
            SP_OBJECTNAME + " TEXT, " +
            SP_WORKFLOW_ID + " INTEGER, " +
            SP_WORKFLOW_ELEMENT_ID + " INTEGER, " +
            SP_STANDARD_PERMISSION + " TEXT, " +
            "FOREIGN KEY (" + SP_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    //Table Offline Data
    public static final String FD_TABLE_NAME = "OfflineData";
    /**
     * OfflineData stores updateperiod, lastupdatedate and nextupdatedate as TEXT. Any date
     * comparison in SQL is therefore a string comparison, and it orders correctly only if the
     * stored format sorts lexically.
     */
    public static final String FD_ID = "id";
    public static final String FD_USER_ID = "uid";
    public static final String FD_UPDATE_PERIOD = "updateperiod";
    public static final String FD_LAST_UPDATE_DATE = "lastupdatedate";
    public static final String FD_NEXT_UPDATE_DATE = "nextupdatedate";
    public static final String FD_SERVICEURL = "serviceurl";
    //create tables
    private static final String FD_TABLECREATE = "CREATE TABLE " + FD_TABLE_NAME + " (" +
            FD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            FD_USER_ID + " INTEGER, " +
            FD_UPDATE_PERIOD + " TEXT, " +
            FD_LAST_UPDATE_DATE + " TEXT, " +
            FD_NEXT_UPDATE_DATE + " TEXT, " +
            FD_SERVICEURL + " TEXT, " +
            "FOREIGN KEY (" + FD_USER_ID + ") REFERENCES " + LOGIN_TABLE_NAME + "(" + LOGIN_ID + "));";


    /**
     * The helper calls this when the file has no schema, and clearHistory calls it again after
     * dropping everything. The helper wraps onCreate and onUpgrade in one transaction, so if any
     * statement throws, none of the tables or the guest row are kept. SQLite does not require a
     * referenced table to exist when a FOREIGN KEY is declared.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Login is created first, so the tables created after it reference a table that already
        // exists.
        db.execSQL(LOGIN_TABLECREATE);
        db.execSQL(R_TABLECREATE);
        db.execSQL(I_TABLECREATE);
        db.execSQL(IT_TABLECREATE);
        db.execSQL(ID_TABLECREATE);
        db.execSQL(IS_TABLECREATE);
        db.execSQL(LOG_TABLECREATE);
        db.execSQL(WF_TABLECREATE);
        db.execSQL(OD_TABLECREATE);
        db.execSQL(RA_TABLECREATE);
        db.execSQL(DO_TABLECREATE);
        db.execSQL(A_TABLECREATE);
        db.execSQL(AR_TABLECREATE);
        db.execSQL(D_TABLECREATE);
        db.execSQL(DR_TABLECREATE);
        db.execSQL(CT_TABLECREATE);
        db.execSQL(CTD_TABLECREATE);
        db.execSQL(CTRD_TABLECREATE);
        db.execSQL(UP_TABLECREATE);
        db.execSQL(L_TABLECREATE);
        db.execSQL(C_TABLECREATE);
        db.execSQL(PPF_TABLECREATE);
        db.execSQL(SL_TABLECREATE);
        db.execSQL(LI_TABLECREATE);
        db.execSQL(SP_TABLECREATE);
        db.execSQL(FD_TABLECREATE);

        //Default guest login row
        ContentValues values = new ContentValues();
        // Seed row written once per schema build. Only uname, position and salutation get real
        // text, "guest".
        values.put(LOGIN_STAFF_ID, "");
        values.put(LOGIN_ORG, "");
        values.put(LOGIN_UNAME, "guest");
        values.put(LOGIN_PASSW, "");
        values.put(LOGIN_IMAGE, "");
        values.put(LOGIN_CLIENT_IMAGE, "");
        values.put(LOGIN_POSITION, "guest");
        values.put(LOGIN_SALUTATION, "guest");
        values.put(LOGIN_TOKEN, "");
        // The flag is stored as the string "true", so readers must compare text, not a boolean or
        // a number.
        values.put(LOGIN_ISOFFLINEUSER, "true");
        // This is the first row of a freshly created AUTOINCREMENT table, so it gets id 1.
        // Dropping the table also removes its sqlite_sequence entry, so a rebuild gives the guest
        // id 1 again. insert reports failure by returning -1 rather than throwing.
        db.insert(LOGIN_TABLE_NAME, null, values);
    }

    /**
     * oldVersion and newVersion are not read, so 23 to 24 and 10 to 24 have the same effect: a
     * full wipe and rebuild. The helper records newVersion in the file only after this method
     * returns without an exception.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // clearHistory runs inside the helper's upgrade transaction, so its drops and the rebuild
        // through onCreate commit together or not at all.
        clearHistory(db);
    }

    //Logs the user out, drops every table and recreates the schema
    private void clearHistory(SQLiteDatabase db) {
        // This runs inside onUpgrade, on whichever thread first opens the database after a
        // version change, so the message is shown from the main thread, which has a Looper. The
        // user is logged out even though only the schema changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            // Runs later on the main thread, after the upgrade code has already returned or
            // thrown. The message is shown even if the upgrade transaction is rolled back.
            @Override
            public void run() {
                // Uses the Context given to the constructor. LENGTH_LONG keeps the message up for
                // the longer standard duration.
                Toast.makeText(context, "Your session has expired, please login again.", Toast.LENGTH_LONG).show();
            }
        });
        // The SessionManager is built from the same Context. logoutUser runs before any table is
        // dropped and outside the database transaction, so if a later statement throws, the
        // session is already ended while the old tables remain.
        SessionManager sm = new SessionManager(context);
        sm.logoutUser();
        // Tables are dropped in roughly reverse creation order, with Login last. When foreign key
        // checks are on, dropping a parent first runs an implicit delete that fails while child
        // rows still reference it.
        db.execSQL("DROP TABLE IF EXISTS " + FD_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SP_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LI_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + SL_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PPF_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + C_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + L_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + UP_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CTRD_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CTD_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + CT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DR_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + D_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + AR_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + A_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DO_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + RA_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + OD_TABLE_NAME);
        // onCreate never creates WorkflowElements. IF EXISTS makes this line do nothing when the
        // table is absent and removes it from files that still contain it.
        db.execSQL("DROP TABLE IF EXISTS WorkflowElements");
        db.execSQL("DROP TABLE IF EXISTS " + WF_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LOG_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + IS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ID_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + IT_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + I_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + R_TABLE_NAME);
        // Login is dropped only after every table that declares a foreign key to it is gone.
        db.execSQL("DROP TABLE IF EXISTS " + LOGIN_TABLE_NAME);
        // Rebuilds all 26 tables and the guest row inside the same transaction, leaving the schema
        // exactly as a fresh install would have it.
        onCreate(db);
    }
}
