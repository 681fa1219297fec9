package com.draterio.triptracker10;

import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.draterio.apputils.PropertyUtils;
import com.draterio.erpstub.ErpServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests: the manifest's application with its real database, a second connection for
 * the rows that other parts of the app would make, the ERP server stand-in, and a hand-run
 * executor for the background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected TripTrackerApplication app;
	private SQLiteDatabase db;
	private PausedExecutorService executor;
	private HttpServer server;

	@Before
	public void openApp() {
		app = (TripTrackerApplication) RuntimeEnvironment.getApplication();
		app.isTrying(); // opens the database, so that it exists for the second connection
		db = SQLiteDatabase.openDatabase(app.getDatabasePath("triptracker10.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void closeApp() {
		db.close();
		executor.shutdownNow();
		if (server != null) {
			server.stop(0);
		}
	}

	protected SQLiteDatabase db() {
		return db;
	}

	protected long insert(String sql, Object... args) {
		db.execSQL(sql, args);
		return DatabaseUtils.longForQuery(db, "select last_insert_rowid()", null);
	}

	protected String query(String sql, String... args) {
		return DatabaseUtils.stringForQuery(db, sql, args);
	}

	protected long trip(TripState state, TripType type, int tryMe) {
		return insert("insert into trip_tab (state, type, purpose, company, project_id, sub_project_id, project_activity, try_me)"
				+ " values (?, ?, 'Fair visit', 'C1', null, null, null, ?)", state.getDbValue(), type.getDbValue(), tryMe);
	}

	protected long day(long tripId, int tryMe) {
		return insert("insert into day_tab (trip_id, day_date, try_me) values (?, ?, ?)", tripId, 1700000000000L, tryMe);
	}

	protected void startServer() throws IOException {
		server = ErpServer.start(0, Paths.get("stubs"));
		serverAt("http://127.0.0.1:" + server.getAddress().getPort());
	}

	protected void serverAt(String url) {
		PropertyUtils.set(app, "triptracker10.preferences.server_url", url);
	}

	/** Runs the background tasks started so far, then what they posted to the main thread. */
	protected void runTasks() {
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
