/*
 * Holds the access record and the SQLite helper that creates the access and log_general tables on
 * first open.
 */
package com.example.controlacceso.local.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

data class Access(
    val code: String, val qualification: Int, val show: Int, val burnt: Boolean, val device: String?, val synced: Boolean
)

class AccessDatabase(context: Context) : SQLiteOpenHelper(context, "controlacceso.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // burnt, device and synced have no declared type. Booleans are stored as 1 or 0, and
        // AccessRepository reads the columns back by position in exactly this order.
        db.execSQL("CREATE TABLE access (code TEXT PRIMARY KEY, qualification INTEGER, show INTEGER, burnt, device, synced)")
        db.execSQL("CREATE TABLE log_general (log, is_error, category, habilitation_id, user, id_device, modo_lectura, error)")
    }

    /**
     * The database version stays at 1, so this method is never called.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
