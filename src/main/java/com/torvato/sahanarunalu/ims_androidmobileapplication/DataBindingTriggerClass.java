package com.torvato.sahanarunalu.ims_androidmobileapplication;

/**
 * Empty marker class.
 */

public class DataBindingTriggerClass {

}
