/*
 * Sends the query to /search and, in one transaction, replaces every project_search_result row
 * with the answer rows. Each row is stored with local_name cleared. Rows whose sub_project_id and
 * parent_sub_project_id are both a single space are counted as hits. Any failure rolls back,
 * keeping the previous results, and sets isOk false with a message.
 */
package com.draterio.triptracker10.bg;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker10.storage.ProjectSearchResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Searches the server's projects for the query and replaces project_search_result with the
 * answer. hits counts the top-level projects of the answer.
 */
public final class ProjectSearchResultRetrieverAsync extends ErpTask<String, ProjectSearchResultRetrieverAsync.SearchResult> {

	/**
	 * A single space stands for "no sub project" in both id columns.
	 */
	private static final String TOP_LEVEL = " ";

	public static final class SearchResult {
		/**
		 * On failure isOk is false, message is set and hits stays 0.
		 */
		public boolean isOk;
		public String message;
		public int hits;
	}

	public ProjectSearchResultRetrieverAsync(Context context, ConfigAwareActivity activity) {
		super(context, activity);
	}

	@Override
	protected SearchResult doInBackground(String... params) {
		SearchResult result = new SearchResult();
		Transaction tx = null;
		try {
			// A null query is encoded as an empty value.
			JSONObject answer = ErpClient.get(context, "/search", "query", params[0]);
			JSONArray rows = answer.getJSONArray("results");
			int hits = 0;

			tx = DbHelper.createTransaction(context);
			tx.begin();
			// The delete is inside the transaction, so a failure on any row brings back the old
			// results.
			tx.delete(ProjectSearchResult.TABLE_NAME, null, null);
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				String subProjectId = row.getString("sub_project_id");
				String parentSubProjectId = row.getString("parent_sub_project_id");
				ContentValues values = new ContentValues();
				values.put("company", row.getString("company"));
				values.put("project_id", row.getString("project_id"));
				values.put("name", row.optString("name", ""));
				values.put("sub_project_id", subProjectId);
				values.put("parent_sub_project_id", parentSubProjectId);
				// A fresh search drops any local names set on earlier results.
				values.putNull("local_name");
				tx.insert(ProjectSearchResult.TABLE_NAME, values);
				// For example, sub " " with parent " " counts as a hit, while sub "10" with parent
				// " " does not.
				if (TOP_LEVEL.equals(subProjectId) && TOP_LEVEL.equals(parentSubProjectId)) {
					hits++;
				}
			}
			tx.commit();

			result.isOk = true;
			result.hits = hits;
		} catch (IOException | JSONException | SQLException e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			result.isOk = false;
			result.message = ErpClient.messageOf(context, e);
		}
		return result;
	}
}
