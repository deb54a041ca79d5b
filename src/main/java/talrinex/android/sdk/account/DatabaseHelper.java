/*
 * Holds a database name; its open method returns null and its other helper does nothing.
 */
package talrinex.android.sdk.account;

import android.database.sqlite.SQLiteDatabase;

public final class DatabaseHelper {

	private String dbName;

	private DatabaseHelper(String dbName) {
		this.dbName = dbName;
	}

	private static void noop() {
	}

	private static SQLiteDatabase openDatabase() {
		return null;
	}
}
