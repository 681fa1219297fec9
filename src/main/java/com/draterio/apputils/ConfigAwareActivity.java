package com.draterio.apputils;

/**
 * An activity that hears from the background tasks attached to it.
 */
public interface ConfigAwareActivity {
	void onAsyncTaskFinished(Object sender, Object result);

	void onAsyncTaskProgress(Object sender, Object[] progress);
}
