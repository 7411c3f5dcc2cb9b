package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

/**
 * Base of every screen: the messages and questions that the screens show the user.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    public void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The callback is told when the message goes, so a screen can move on only after the user
     * has seen it.
     */
    public void showSnackBar(View view, String message, Snackbar.Callback callback) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).addCallback(callback).show();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A question the user must answer: it can't be cancelled. A null negative text shows only the
     * positive button.
     */
    public void showAlertDialog(String title, String message, String positiveText, String negativeText,
                                DialogInterface.OnClickListener positiveListener,
                                DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    /**
     * Shows a "please wait" dialog that can't be cancelled while a request runs, and closes it
     * with false.
     */
    public void setProgressDialog(boolean show) {
        if (show) {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Loading, Please wait...");
            }
            progressDialog.show();
        } else if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
