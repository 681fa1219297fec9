package com.draterio.triptracker10.bg;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker10.storage.ProjectSearchResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves the sub projects of one project that got a local name in project_search_result as
 * favourites on the server, then stores the favourites the server answers with. The result is
 * null on success, else the error message.
 */
public final class ProjectFavoriteSaverAsync extends ErpTask<String, String> {

	private static final String NAMED_WHERE = "project_id = ? and local_name is not null and local_name <> ''";

	public ProjectFavoriteSaverAsync(Context context, ConfigAwareActivity activity) {
		super(context, activity);
	}

	@Override
	protected String doInBackground(String... params) {
		String projectId = params[0];
		if (projectId == null) {
			return null;
		}

		try {
			List<String[]> named = new ArrayList<String[]>();
			Cursor cursor = DbHelper.query(context, ProjectSearchResult.TABLE_NAME,
					new String[] { "sub_project_id", "local_name" }, NAMED_WHERE, new String[] { projectId });
			try {
				while (cursor.moveToNext()) {
					named.add(new String[] { cursor.getString(0), cursor.getString(1) });
				}
			} finally {
				cursor.close();
			}

			JSONObject favorites = null;
			for (String[] subProject : named) {
				favorites = ErpClient.post(context, "/favorites", "project_id", projectId,
						"sub_project_id", subProject[0], "local_name", subProject[1]);
			}

			if (favorites != null) {
				ErpClient.storeFavorites(context, favorites);
			}
			return null;
		} catch (IOException | JSONException | SQLException e) {
			return ErpClient.messageOf(context, e);
		}
	}
}
