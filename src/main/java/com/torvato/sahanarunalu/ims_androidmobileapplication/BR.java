/*
 * Holds data binding property ids; the only one, _all, is zero.
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication;

public class BR {
    public static final int _all = 0;
}
