/*
 * ORMLite helper that owns servers.db, which holds one table mapped from ConnectionInfo. The table
 * is made on first open and dropped and made again when DATABASE_VERSION rises. The DAO is created
 * on first request and reused after that.
 */
package org.cyrovio.eclipser.xmmsclient.connect;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The database of saved servers, created through OpenHelperManager.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "servers.db";
	/**
	 * Raising this number runs onUpgrade on installs that already have the database, and that
	 * wipes every saved server.
	 */
	private static final int DATABASE_VERSION = 1;

	private Dao<ConnectionInfo, Integer> connectionInfoDao;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, ConnectionInfo.class);
		} catch (SQLException e) {
			// SQLException is checked and the overridden method cannot declare it, so it is
			// rethrown unchecked and opening the database fails.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saved servers are not carried over: the table is dropped and created anew.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			// The true flag tells ORMLite to ignore errors, for example a table that does not
			// exist.
			TableUtils.dropTable(connectionSource, ConnectionInfo.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		// The same table creation as on first install, so both paths end with the same schema.
		onCreate(database, connectionSource);
	}

	public Dao<ConnectionInfo, Integer> getConnectionInfoDao() throws SQLException {
		// Created once and kept for later calls; getDao can throw SQLException, and that is passed
		// on to the caller.
		if (connectionInfoDao == null) {
			connectionInfoDao = getDao(ConnectionInfo.class);
		}
		return connectionInfoDao;
	}
}
