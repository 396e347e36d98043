package com.meldavo.message;

import android.content.ContentValues;

/**
 * Anything that can be stored as a row of the inbox table MESSAGES.
 */
public interface Inboxable {

    /**
     * The keys are MESSAGES column names; the values make up one row.
     */
    ContentValues toContentValues();
}
