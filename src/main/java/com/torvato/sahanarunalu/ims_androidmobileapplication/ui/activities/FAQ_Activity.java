package com.torvato.sahanarunalu.ims_androidmobileapplication.ui.activities;

/**
 * Frequently asked questions, opened from both support lists.
 */
public class FAQ_Activity extends BaseActivity {
}
