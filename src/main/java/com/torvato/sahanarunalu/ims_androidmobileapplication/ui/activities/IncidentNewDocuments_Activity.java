/*
 * Shows or creates one document attached to an incident. onCreate reads the launch bundle and, for
 * an existing document, fills the form from the local register. onActivityResult turns a picked
 * file into Base64 text. saveDocument writes the document to the local details and register
 * tables, queues a pending save request with addSaveData, then either starts DataSyncService or
 * closes the screen when offline. While syncing, the screen stays open until
 * performOfflineProgress reports the outcome.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;
import com.torvato.sahanarunalu.ims_androidmobileapplication.common.SessionManager;
import com.torvato.sahanarunalu.ims_androidmobileapplication.db.DataSource;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.DataSyncService;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.IMSBroadcastReceiver;
import com.torvato.sahanarunalu.ims_androidmobileapplication.utils.SyncReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One document of an incident: an existing one (DocumentId) shown from the local document
 * register, read-only without edit permission, or a new one (DocumentId 0) whose name,
 * description and file the user enters. Saving queues it with addSaveData and, when connected,
 * syncs it through DataSyncService.
 */
public class IncidentNewDocuments_Activity extends BaseActivity {

    /**
     * Static handle to the open screen. onCreate sets it; onDestroy clears it only if it still
     * points to this instance, so a newer screen's handle is kept.
     */
    public static IncidentNewDocuments_Activity incidentDocumentDetails_activity;
    /**
     * Request code that onActivityResult checks to recognise the file picker's answer.
     */
    private static final int PICK_FILE_REQUEST = 9802;
    private SessionManager session;
    private DataSource datasource;
    private HashMap<String, String> LoggedUser;
    private Bundle extras;
    private String incidentId;
    private int documentId, documentIndex, SaveDataCount, dataId;
    private HashMap<String, String> urlDetails;
    private CoordinatorLayout coordinatorLayout;
    private EditText etName, etDescription;
    private TextView tvFile;
    /**
     * Both start empty; fileString stays empty unless a file is picked on this screen, so an
     * existing document keeps its register file name with no new content.
     */
    private String fileName = "", fileString = "";
    private ProgressDialog offlineProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incidentnewdocuments_activity_layout);
        session = new SessionManager(getApplicationContext());
        datasource = new DataSource(this);
        LoggedUser = session.getUserDetails();
        extras = getIntent().getBundleExtra("DataSet");
        incidentId = extras.getString("IncidentId", "0");
        documentId = extras.getInt("DocumentId", 0);
        documentIndex = extras.getInt("DocumentIndex", 1);
        // SaveDataCount arrives as a String and is parsed; when absent it is 0, and a non-numeric
        // value throws NumberFormatException.
        SaveDataCount = extras.containsKey("SaveDataCount") ? Integer.valueOf(extras.getString("SaveDataCount")) : 0;
        dataId = extras.getInt("DataId", 0);
        // dataId indexes the MenuItems list; the chosen map supplies WorkflowElementId, name and
        // EntityDataId to saveDocument.
        urlDetails = ((ArrayList<HashMap<String, String>>) extras.getSerializable("MenuItems")).get(dataId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(extras.getString("Title", "Document"));
        setSupportActionBar(toolbar);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        etName = findViewById(R.id.etDocumentName);
        etDescription = findViewById(R.id.etDocumentDescription);
        tvFile = findViewById(R.id.tvDocumentFile);

        // Registers this screen and clears the static handles of the other incident screens.
        incidentDocumentDetails_activity = this;
        IncidentDetails_Activity.incidentDetails_activity = null;
        IncidentActions_Activity.incidentActions_activity = null;
        IncidentDocuments_Activity.incidentDocuments_activity = null;

        // Only an existing document is loaded; a new one starts with empty fields.
        if (documentId != 0) {
            showDocument();
        }
        // A new document is entered with add permission, an existing one changed with edit
        // permission; otherwise the screen only shows it.
        boolean canSave = documentId == 0 ? extras.getBoolean("addPermission") : extras.getBoolean("editPermission");
        etName.setEnabled(canSave);
        etDescription.setEnabled(canSave);
        findViewById(R.id.btnAttachFile).setVisibility(canSave ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnSave).setVisibility(canSave ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnAttachFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                // Any MIME type is accepted, and CATEGORY_OPENABLE limits the choice to content
                // that openInputStream can read.
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(pick, "Attach file"), PICK_FILE_REQUEST);
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDocument();
            }
        });
    }

    /** The document as the documents list cached it. */
    private void showDocument() {
        // The register is looked up by incident, user id and SaveDataCount; the two ids are stored
        // as strings and parsed here.
        JSONArray documents = datasource.getDocumentRegister(Integer.valueOf(incidentId), Integer.valueOf(LoggedUser.get("Uid")), SaveDataCount);
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.optJSONObject(i);
            // Every entry is checked and later matches overwrite earlier ones; with no match the
            // form stays empty and tvFile keeps its layout text.
            if (document.optInt("DocumentId") == documentId) {
                etName.setText(document.optString("Name"));
                // The isNull check stops a JSON null from showing as the text "null", which is
                // what optString returns for it.
                etDescription.setText(document.isNull("Description") ? "" : document.optString("Description"));
                fileName = document.isNull("File") ? "" : document.optString("File");
                String url = document.isNull("Url") ? "" : document.optString("Url");
                // File name wins over Url, and "No file attached" shows only when both are empty;
                // e.g. File "" with Url "x.pdf" shows "x.pdf".
                tvFile.setText(!fileName.equals("") ? fileName : !url.equals("") ? url : "No file attached");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on this screen's request, a successful pick and a non-null Uri.
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read stops returning bytes; the whole file is held
                // in memory.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // NO_WRAP gives one line with no line breaks, suitable for a JSON string; Base64
                // grows the size by 4/3, so a 3000-byte file becomes 4000 characters.
                fileString = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                // The last path segment is the fallback name; the provider's DISPLAY_NAME replaces
                // it when the query returns a row.
                fileName = uri.getLastPathSegment();
                try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        fileName = cursor.getString(0);
                    }
                }
                tvFile.setText(fileName);
            } catch (Exception e) {
                // Any exception from opening, reading or querying ends here.
                showSnackBar(coordinatorLayout, "The file could not be read.");
            }
        }
    }

    private void saveDocument() {
        // A name of only spaces counts as empty.
        if (etName.getText().toString().trim().equals("")) {
            showSnackBar(coordinatorLayout, "Enter the document name.");
            return;
        }
        String uid = LoggedUser.get("Uid");
        // A missing or non-numeric WorkflowElementId throws before anything is written.
        int workflowElementId = Integer.valueOf(urlDetails.get("WorkflowElementId"));
        try {
            JSONObject fields = new JSONObject();
            fields.put("Name", etName.getText().toString().trim());
            fields.put("Description", etDescription.getText().toString().trim());
            fields.put("File", fileName);
            fields.put("FileString", fileString);
            // Request body kept for the server; the incident id goes in as both IncidentId and
            // ObjectDataId.
            JSONObject record = new JSONObject();
            record.put("Token", LoggedUser.get("Token"));
            record.put("ObjectName", "DocumentObject");
            record.put("IncidentId", incidentId);
            record.put("ObjectDataId", incidentId);
            record.put("DocumentId", documentId);
            record.put("Fields", fields);
            // The documents list shows the document from the register when this screen closes.
            JSONObject document = new JSONObject(fields.toString());
            document.put("DocumentId", documentId);
            // With Url set to null, showDocument displays the file name or "No file attached".
            document.put("Url", JSONObject.NULL);
            datasource.addDocumentDetails(incidentId, uid, document.toString(), documentId, 0, SaveDataCount, documentIndex, workflowElementId);
            datasource.addDocumentRegister(Integer.valueOf(incidentId), Integer.valueOf(uid), document.toString(), SaveDataCount, documentId, documentIndex, workflowElementId);
            // Queued with status "pending" and sent to ServiceURL plus /Home/SaveObjectData; the
            // flag before EntityDataId is "true" only when incidentId is "0".
            datasource.addSaveData(uid, String.valueOf(SaveDataCount), "0", String.valueOf(documentIndex), "0", "", incidentId,
                    String.valueOf(dataId), "JSONObject", String.valueOf(workflowElementId), urlDetails.get("name"), "Save",
                    "DocumentObject", record.toString(), session.getUserSettings().get("ServiceURL") + "/Home/SaveObjectData",
                    "pending", incidentId.equals("0") ? "true" : "false", urlDetails.get("EntityDataId"), "0");
        } catch (JSONException e) {
            showSnackBar(coordinatorLayout, "Error, please contact administrator.");
            return;
        }
        // When connected, the screen stays open and waits for performOfflineProgress; when
        // offline, the queued record waits and the screen closes at once.
        if (IMSBroadcastReceiver.isConnected()) {
            Intent sync = new Intent(this, DataSyncService.class);
            sync.putExtra("receiver", new SyncReceiver(new Handler()));
            // From Android 8 a service started in the background must go through
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(sync);
            } else {
                startService(sync);
            }
        } else {
            showToast("Saved offline. It will be sent when the connection returns.");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (incidentDocumentDetails_activity == this) {
            incidentDocumentDetails_activity = null;
        }
        // Dismissing a dialog that is still showing avoids leaking its window when the activity
        // goes away.
        if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
            offlineProgressDialog.dismiss();
        }
    }

    /**
     * Sync state callback: 0 shows a blocking progress dialog, 1 means the document reached the
     * server and the screen closes, and 2 means the sync failed.
     */
    public void performOfflineProgress(int result) {
        switch (result) {
            case 0:
                offlineProgressDialog = new ProgressDialog(this);
                // Cannot be cancelled, so the user cannot leave while the sync runs.
                offlineProgressDialog.setCancelable(false);
                offlineProgressDialog.setMessage("Syncing offline data, Please wait...");
                offlineProgressDialog.show();
                break;
            case 1:
            case 2:
                // Guarded because a result of 1 or 2 may arrive without an earlier 0.
                if (offlineProgressDialog != null && offlineProgressDialog.isShowing()) {
                    offlineProgressDialog.dismiss();
                }
                if (result == 1) {
                    showToast("Document saved.");
                    finish();
                } else {
                    showSnackBar(coordinatorLayout, "Sync failed.");
                }
                break;
            default:
                break;
        }
    }
}
