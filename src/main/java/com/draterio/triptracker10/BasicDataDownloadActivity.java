package com.draterio.triptracker10;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSActivity;
import com.draterio.triptracker10.bg.BasicDataRetrieverAsync;

/**
 * This activity manages the basic data download. It runs the download in a
 * background task and shows a progress dialog until the task has finished.
 * 
 */
public final class BasicDataDownloadActivity extends IFSActivity implements ConfigAwareActivity {
	private final static String TAG = BasicDataDownloadActivity.class.getSimpleName();
	
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog; they must stay distinct.
	 */
	private final static int BASIC_DATA_FETCH_ERROR = 1;
	private final static int PROGRESS = 2;
	
	// instance state
	private boolean basicDataFetched;
	private String basicDataFetchResult;
	private boolean waitingForBasicDataFetch;
	private String progressText = "";
	
	private ProgressDialog progressDialog;
	private BasicDataRetrieverAsync retrieverTask;
	private String packageName = BuildConfig.APPLICATION_ID;
	Context appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_data_download);
		
		// we are not inside the running task on orientation changes, but we need to reattach context
		// to retrieverTask (see onRetainNonConfigurationInstance()) 
		if (savedInstanceState != null) {
			// This is the task handed over by onRetainNonConfigurationInstance, or null when
			// nothing was retained.
			retrieverTask = (BasicDataRetrieverAsync)getLastNonConfigurationInstance();
			if (retrieverTask != null) {
				retrieverTask.attach(this);
			}
			
		}
		// Fetching basic data on a fresh start, and again when the process was killed during the
		// download, so that no task was retained and no result was saved.
		if (retrieverTask == null && (savedInstanceState == null || !savedInstanceState.getBoolean("basicDataFetched"))) {
			waitingForBasicDataFetch = true;
			showDialog(PROGRESS);
			// When the extra is absent, projects are downloaded too.
			boolean downloadProjects = getIntent().getBooleanExtra("download_projects", true);
			retrieverTask = new BasicDataRetrieverAsync(this, this);
			retrieverTask.execute(downloadProjects);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// task is running but we don't have a dialog
		if (retrieverTask != null && progressDialog == null) {
			showDialog(PROGRESS);
		}
	}

	@Override
	protected void onPause() {
		if (progressDialog != null) {
			// removeDialog rather than dismiss, so the next showDialog builds a new dialog from
			// the current progressText.
			removeDialog(PROGRESS);
			progressDialog = null;
		}
		
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("basicDataFetched", basicDataFetched);
		outState.putString("basicDataFetchResult", basicDataFetchResult);
		outState.putBoolean("waitingForBasicDataFetch", waitingForBasicDataFetch);
		outState.putString("progressText", progressText);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		basicDataFetched = savedInstanceState.getBoolean("basicDataFetched");
		basicDataFetchResult = savedInstanceState.getString("basicDataFetchResult");
		waitingForBasicDataFetch = savedInstanceState.getBoolean("waitingForBasicDataFetch");
		progressText = savedInstanceState.getString("progressText");
	}

	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detach before handing the task over so it stops calling back into this instance; the
		// next instance reattaches in onCreate.
		if (retrieverTask != null) {
			retrieverTask.detach();
		}
		return retrieverTask;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case BASIC_DATA_FETCH_ERROR:
			AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
			aBuilder.setMessage(String.format(getString(R.string.login_activity_save_error), basicDataFetchResult))
			.setCancelable(false)
			.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					setResult(RESULT_CANCELED);
					// When the error matches the expired token text, broadcast to the account
					// manager package and launch it before finishing.
					// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach that package even if
					// it is stopped.
					if (basicDataFetchResult.equals(getString(R.string.refresh_token_expired))) {
						Intent intent = new Intent();
						intent.setAction("com.draterio.accountmanager10.CUSTOM_INTENT");
						intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						intent.putExtra("package", packageName);
						Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.draterio.accountmanager10");
						sendBroadcast(intent);
						// The launch intent is null when the account manager app is not installed.
						if (launchIntent != null) {
							launchIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							startActivity(launchIntent);
						}
					}
					finish();
				}
			});
			dialog = aBuilder.create();
			break;

		case PROGRESS:
			ProgressDialog pDialog = new ProgressDialog(this);
			// isEmpty also covers null, which a restored state can give; both fall back to the
			// default text.
			if (!TextUtils.isEmpty(progressText)) {
				pDialog.setMessage(progressText);
			} else {
				pDialog.setMessage(getString(R.string.basic_data_download_activity_progress));				
			}
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
			dialog = pDialog;
			// Keep a reference so progress callbacks can update the message of the live dialog.
			progressDialog = pDialog;
			break;
		}

		return dialog;
	}

	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// A null result means success; any other result is the error message shown in the error
		// dialog. Either way the task is done and its progress dialog goes.
		basicDataFetched = true;
		retrieverTask = null;
		removeDialog(PROGRESS);
		progressDialog = null;
		if (result == null) {
			// success
			basicDataFetchResult = null;
			TripTrackerApplication app = (TripTrackerApplication) getApplication();
			app.setBasicDataLoaded(true);
			setResult(RESULT_OK);
			finish();
			
		} else {
			// failed
			basicDataFetchResult = (String)result;
			showDialog(BASIC_DATA_FETCH_ERROR);
		}
		
	}

	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {
		if (progress != null && progress.length > 0) {
			// Kept in a field so a rebuilt dialog shows the latest step rather than the default
			// text.
			progressText = String.format(getString(R.string.basic_data_download_activity_progress), (String)progress[0]);
			if (progressDialog != null) {
				progressDialog.setMessage(progressText);
			}
		}
		
	}
}
