package com.draterio.triptracker10.bg;

import android.content.Context;
import android.os.AsyncTask;

import com.draterio.apputils.ConfigAwareActivity;

/**
 * A background call to the ERP server that reports its progress and its end to the activity
 * attached to it. An activity that goes away detaches, and its successor attaches again.
 */
public abstract class ErpTask<Params, Result> extends AsyncTask<Params, String, Result> {

	protected final Context context;
	private ConfigAwareActivity activity;

	ErpTask(Context context, ConfigAwareActivity activity) {
		this.context = context.getApplicationContext();
		this.activity = activity;
	}

	public void attach(ConfigAwareActivity activity) {
		this.activity = activity;
	}

	public void detach() {
		activity = null;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		if (activity != null) {
			activity.onAsyncTaskProgress(this, progress);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		if (activity != null) {
			activity.onAsyncTaskFinished(this, result);
		}
	}
}
