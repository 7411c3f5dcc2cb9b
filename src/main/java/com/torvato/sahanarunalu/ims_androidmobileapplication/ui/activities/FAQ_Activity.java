package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

import android.os.Bundle;

import com.torvato.sahanarunalu.ims_androidmobileapplication.R;

/**
 * Frequently asked questions: a static page, opened from both support lists, so it needs no
 * session.
 */
public class FAQ_Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_layout);
    }
}
