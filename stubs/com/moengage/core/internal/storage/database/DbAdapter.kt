// Stand-in for the MoEngage SDK (not served by any registry): the core's storage, here a plain SQLite database
// per instance (no encryption); modules create their own tables in it.
package com.moengage.core.internal.storage.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.moengage.core.internal.model.SdkInstance

class DbAdapter(context: Context, databaseName: String) {

    private val helper = object : SQLiteOpenHelper(context, databaseName, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {}
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun execSql(sql: String) = helper.writableDatabase.execSQL(sql)

    fun insert(tableName: String, values: ContentValues): Long = helper.writableDatabase.insertOrThrow(tableName, null, values)

    fun query(tableName: String, selection: String?, selectionArgs: Array<String>?): Cursor =
        helper.readableDatabase.query(tableName, null, selection, selectionArgs, null, null, null)

    fun delete(tableName: String, whereClause: String?, whereArgs: Array<String>?): Int =
        helper.writableDatabase.delete(tableName, whereClause, whereArgs)
}

object StorageProvider {

    private val adapters = mutableMapOf<SdkInstance, DbAdapter>()

    /** One database per instance. */
    @Synchronized
    fun getDbAdapter(context: Context, sdkInstance: SdkInstance): DbAdapter = adapters.getOrPut(sdkInstance) {
        DbAdapter(context.applicationContext, "moengage_${sdkInstance.initConfig.appId}")
    }
}
