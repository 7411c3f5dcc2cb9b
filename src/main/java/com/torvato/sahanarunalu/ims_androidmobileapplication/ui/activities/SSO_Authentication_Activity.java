package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;

/**
 * Single sign-on: shows the organisation's portal (SSO_PORTAL_URL). When the portal sends the
 * browser on to an address that carries the signed-in user's name as sso_username, the screen
 * returns RESULT_OK with that name for Login_Activity to sign in with.
 */
public class SSO_Authentication_Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sso_authentication_layout);
        WebView wvPortal = findViewById(R.id.wvPortal);
        wvPortal.getSettings().setJavaScriptEnabled(true);
        wvPortal.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String userName = Uri.parse(url).getQueryParameter("sso_username");
                if (userName == null || userName.equals("")) {
                    return false;
                }
                setResult(RESULT_OK, new Intent().putExtra("sso_username", userName));
                finish();
                return true;
            }
        });
        wvPortal.loadUrl(getIntent().getStringExtra("SSO_PORTAL_URL"));
    }
}
