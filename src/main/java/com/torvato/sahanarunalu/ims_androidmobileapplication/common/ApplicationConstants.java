/*
 * Holds the SimpleDateFormat patterns, user messages and other string constants shared across the
 * app through this interface. Display and input variants differ on purpose: the input patterns use
 * single-letter M, d and h, so parsing accepts both "3/7/2020" and "03/07/2020".
 */
package com.torvato.sahanarunalu.ims_androidmobileapplication.common;

/**
 * Application's common constants.
 */

public interface ApplicationConstants {

    String EMPTY_STRING = "";
    String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";

    String US_DATE_FORMAT = "MM/dd/yyyy";
    String DEFAULT_DATE_FORMAT = "d/M/yyyy";
    String AU_DATE_FORMAT = "dd/MM/yyyy";

    String US_DATE_INPUT_FORMAT = "M/d/yyyy";
    String AU_DATE_INPUT_FORMAT = "d/M/yyyy";

    /**
     * "aaa" is the AM/PM marker, so "7/3/2020 4:05:09 PM" parses with these.
     */
    String US_DATE_AND_TIME_INPUT_FORMAT = "M/d/yyyy h:mm:ss aaa";
    String AU_DATE_AND_TIME_INPUT_FORMAT = "d/M/yyyy h:mm:ss aaa";

    String DEFAULT_TIME_FORMAT = "hh:mm aaa";
    String US_DATE_AND_TIME_FORMAT = "MM/dd/yyyy hh:mm aaa";
    String AU_DATE_AND_TIME_FORMAT = "dd/MM/yyyy hh:mm aaa";
    /**
     * This pattern is the same as SERVER_DATE_AND_TIME_FORMAT, and both produce two-digit day,
     * month and hour, for example "07/03/2020 04:05 PM".
     */
    String DEFAULT_DATE_AND_TIME_FORMAT = "dd/MM/yyyy hh:mm aa";
    String SERVER_DATE_AND_TIME_FORMAT = "dd/MM/yyyy hh:mm aa";


    /**
     * MMM gives a month abbreviation that depends on the locale, such as "07-Mar-2020".
     */
    String SAVE_DATE = "dd-MMM-yyyy";
    String SAVE_DATE_TIME_FORMAT = "dd-MMM-yyyy h:mm:ss aa";

    String GENERAL_ERROR_MSG = "Error, please contact administrator.";
    String ERROR_MSG_CONNECTION_LOST = "Please check your connectivity and try again";
    String TIMEOUT_ERROR_MSG = "Timeout error, please try again later.";
    String OFFLINE_DATA_DOWNLOAD = "Downloading offline data, Please wait...";
    String INTERNET_OFFLINE_MSG = "No internet connection, you are working offline.";
    String INTERNET_ONLINE_MSG = "Connected to internet, you are working online.";


    String PLEASE_SELECT = "Please select";

    String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

}
