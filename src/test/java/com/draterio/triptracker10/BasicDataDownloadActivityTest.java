/*
 * Drives BasicDataDownloadActivity end to end against local HTTP servers. It checks what lands in
 * the database, the preferences, the broadcasts and the activity result. Each test starts the
 * screen through download, which runs the background task and its main-thread results before
 * returning. Errors are then read and dismissed through clickOkOnError. The tests cover a download
 * with and without favourites, an unreachable server and a server that answers 401.
 */
package com.draterio.triptracker10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import com.draterio.apputils.PropertyUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class BasicDataDownloadActivityTest extends AppTest {
	private ActivityController<BasicDataDownloadActivity> controller;

	/**
	 * A null argument leaves the extra out, so the screen's default applies; the first test shows
	 * that the default also downloads the favourites.
	 */
	private BasicDataDownloadActivity download(Boolean projects) {
		Intent intent = new Intent(app, BasicDataDownloadActivity.class);
		if (projects != null) {
			intent.putExtra("download_projects", projects.booleanValue());
		}
		// setup takes the activity through its start-up; runTasks then runs the background work
		// queued meanwhile and what it posted back.
		controller = Robolectric.buildActivity(BasicDataDownloadActivity.class, intent).setup();
		runTasks();
		return controller.get();
	}

	private String counts() {
		// Joins the five counts into one string, so each table must hold fewer than ten rows for
		// the digits to stay apart. For example, 2 companies, 1 configuration, 4 expense codes and
		// no projects or activities give 21400.
		return query("select (select count(*) from company) || (select count(*) from configuration)"
				+ " || (select count(*) from expense_code) || (select count(*) from project) || (select count(*) from activity)");
	}

	/**
	 * Expects the latest dialog to be a showing AlertDialog. Idling the main looper after the
	 * click lets the button's handler run.
	 */
	private String clickOkOnError() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	@Test
	public void downloadsBasicDataAndFavouritesIntoTheDatabase() throws Exception {
		startServer();
		download(false);
		// download(false) skips the favourites, so the project and activity counts stay at 0.
		assertEquals("21400", counts());

		BasicDataDownloadActivity screen = download(null);
		// The second run, with the default, adds 2 projects and 4 activities while the other three
		// counts do not grow.
		assertEquals("21424", counts());
		assertEquals("true", PropertyUtils.get(app, "triptracker10.basic_data_loaded", null));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failureShowsTheErrorAndCancels() {
		// Nothing listens on port 1, so the connection fails.
		serverAt("http://127.0.0.1:1");
		BasicDataDownloadActivity screen = download(null);
		// Pausing and resuming checks that the progress dialog does not come back once the task
		// has ended.
		controller.pause().resume();
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(clickOkOnError().startsWith("Download failed: "));

		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals("0", query("select count(*) from company"));
		// A plain failure sends no broadcast; only the expired sign-in case below does.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}

	@Test
	public void expiredSignInTellsAndStartsTheAccountManager() throws Exception {
		HttpServer expired = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 401 with a short body, which the screen reports as an expired
		// sign-in.
		expired.createContext("/", exchange -> {
			byte[] body = "token expired".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(401, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		expired.start();
		try {
			serverAt("http://127.0.0.1:" + expired.getAddress().getPort());
			BasicDataDownloadActivity screen = download(null);
			clickOkOnError();
			// With no account manager installed, the broadcast still goes out but no activity is
			// started.
			assertEquals(1, shadowOf(app).getBroadcastIntents().size());
			assertNull(shadowOf(screen).getNextStartedActivity());
			assertTrue(screen.isFinishing());

			ComponentName accountManager = new ComponentName("com.draterio.accountmanager10", "com.draterio.accountmanager10.Main");
			// Registering the activity with a launcher filter lets the second run resolve and
			// start it.
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(accountManager);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(accountManager, launcher);
			screen = download(null);
			assertEquals("Download failed: Your sign-in has expired. Please sign in again.", clickOkOnError());

			// Index 1 because the first run's broadcast stays recorded on the shadow.
			Intent broadcast = shadowOf(app).getBroadcastIntents().get(1);
			assertEquals("com.draterio.accountmanager10.CUSTOM_INTENT", broadcast.getAction());
			assertEquals("com.draterio.triptracker10", broadcast.getStringExtra("package"));
			assertEquals(accountManager, shadowOf(screen).getNextStartedActivity().getComponent());
			assertTrue(screen.isFinishing());
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			expired.stop(0);
		}
	}
}
