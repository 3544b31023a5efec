/*
 * Wraps one SQLite database file. createDataBase builds the file once from the asset script, and
 * openDataBase then opens it for reading and writing. The record methods pass straight through to
 * the opened handle until close drops it. They and getOpenedDatabase need openDataBase to have
 * run, because database stays null until then and again after close.
 */
package org.renralor.android.pizzaplacc.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the app's SQLite database at context.getDatabasePath(name), creating it first from the
 * schema shipped in the assets (schema.sql, statements ending in ';') when the file does not
 * exist.
 */
public class DBAdapter {
	private static final String SCHEMA_ASSET = "schema.sql";

	private final Context context;
	private final String dbName;
	private SQLiteDatabase database = null;

	public DBAdapter(Context context, String dbName) {
		this.context = context;
		this.dbName = dbName;
	}

	public void createDataBase() throws IOException {
		File file = context.getDatabasePath(dbName);
		// An existing file is kept as it is, so a changed schema asset is never applied to it.
		if (file.exists()) {
			return;
		}
		file.getParentFile().mkdirs();
		String schema = readAsset(SCHEMA_ASSET);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			// Splitting on every ';' means a statement must not contain ';' itself. The blank
			// piece after the last ';' is skipped.
			for (String statement : schema.split(";")) {
				if (statement.trim().length() > 0) {
					db.execSQL(statement);
				}
			}
		} catch (RuntimeException e) {
			db.close();
			// Deleting the half-built file lets the next call start over, instead of returning
			// early because the file exists.
			file.delete();
			throw new IOException("Database schema failed", e);
		}
		db.close();
	}

	public void openDataBase() {
		// OPEN_READWRITE does not create the file, so createDataBase must have run first.
		database = SQLiteDatabase.openDatabase(context.getDatabasePath(dbName).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
	}

	public boolean isOpened() {
		return database != null && database.isOpen();
	}

	public SQLiteDatabase getOpenedDatabase() {
		return database;
	}

	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public Cursor selectRecordsFromDB(String query, String[] args) {
		return database.rawQuery(query, args);
	}

	public long insertRecordsInDB(String table, String nullColumnHack, ContentValues values) {
		return database.insertOrThrow(table, nullColumnHack, values);
	}

	public int updateRecordInDB(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return database.update(table, values, whereClause, whereArgs);
	}

	public int deleteRecordInDB(String table, String whereClause, String[] whereArgs) {
		return database.delete(table, whereClause, whereArgs);
	}

	private String readAsset(String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileTools.copyStream(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
