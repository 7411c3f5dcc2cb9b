package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

/**
 * Single sign-on through the organisation's portal, started by Login_Activity for its result.
 */
public class SSO_Authentication_Activity extends BaseActivity {
}
