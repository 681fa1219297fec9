/*
 * Lists the sub projects of one project from project_search_result and lets the user set a local
 * name on one of them. onCreate opens the list cursor and keeps it in resultCursor, and
 * onListItemClick reads that cursor by list position. A tap starts the editor with the current
 * name; its answer is written in a transaction before the screen finishes with the project_id. If
 * the write fails, the error is logged and the screen stays open.
 */
package com.draterio.triptracker10;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker10.storage.ProjectSearchResult;

/**
 * Lists the sub projects of the "project_id" extra from project_search_result. Tapping one opens
 * SetSubProjectLocalNameActivity; its RESULT_OK stores the local name on that row and returns
 * RESULT_OK with the project_id.
 */
public final class SubProjectSearchActivity extends IFSListActivity {

	private static final String TAG = SubProjectSearchActivity.class.getSimpleName();

	/**
	 * A single-space sub_project_id marks the project's own top-level row, which the search
	 * download also stores, so only real sub projects are listed.
	 */
	private static final String LIST_WHERE = "project_id = ? and sub_project_id <> ' '";
	private static final String ROW_WHERE = "project_id = ? and sub_project_id = ?";
	private static final String[] LIST_COLUMNS = new String[] {
			"_id", "project_id", "sub_project_id", "name", "local_name"
	};

	/**
	 * Request code checked in onActivityResult, so answers to other requests are ignored.
	 */
	private static final int SET_LOCAL_NAME = 1;

	private String projectId;
	private Cursor resultCursor;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.project_search_layout);

		Intent intent = getIntent();
		projectId = intent.getStringExtra("project_id");
		String projectDesc = intent.getStringExtra("project_desc");
		if (projectDesc != null) {
			setTitle(projectDesc);
		}

		setAndCreateAdapter();
	}

	private void setAndCreateAdapter() {
		// Columns map to views by position: sub_project_id fills project_search_item_name, and
		// name fills project_search_item_desc.
		String[] columns = new String[] {
				"sub_project_id",
				"name"
		};
		int[] fields = new int[] {
				R.id.project_search_item_name,
				R.id.project_search_item_desc
		};

		// A missing project_id extra binds an empty string, so only rows with an empty project_id
		// can match; rows are sorted by sub_project_id.
		resultCursor = DbHelper.query(this, ProjectSearchResult.TABLE_NAME, LIST_COLUMNS, LIST_WHERE,
				new String[] { projectId != null ? projectId : "" }, "sub_project_id");
		// The activity now deactivates, requeries and closes the cursor along with its own
		// lifecycle.
		startManagingCursor(resultCursor);

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.project_search_list_item,
				resultCursor, columns, fields);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		// The adapter is backed by this same cursor, so the list position is the cursor row.
		if (resultCursor.moveToPosition(position)) {
			String subProjectId = resultCursor.getString(resultCursor.getColumnIndex("sub_project_id"));
			String localName = resultCursor.getString(resultCursor.getColumnIndex("local_name"));
			// A null or empty local name falls back to the server name, e.g. local_name null and
			// name "Design" sends "Design" to the editor.
			if (TextUtils.isEmpty(localName)) {
				localName = resultCursor.getString(resultCursor.getColumnIndex("name"));
			}

			Intent intent = new Intent(this, SetSubProjectLocalNameActivity.class);
			intent.putExtra("local_name", localName);
			intent.putExtra("project_id", projectId);
			intent.putExtra("sub_project_id", subProjectId);
			startActivityForResult(intent, SET_LOCAL_NAME);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A different request code, a cancel or a result without data leaves both the table and
		// the screen unchanged.
		if (requestCode == SET_LOCAL_NAME && resultCode == RESULT_OK && data != null) {
			String resultProjectId = data.getStringExtra("project_id");
			String subProjectId = data.getStringExtra("sub_project_id");

			ContentValues values = new ContentValues();
			values.put("local_name", data.getStringExtra("local_name"));

			Transaction tx = DbHelper.createTransaction(this);
			try {
				tx.begin();
				// The row is picked by the two ids the editor sent back, not by this screen's
				// projectId.
				tx.update(ProjectSearchResult.TABLE_NAME, values, ROW_WHERE, new String[] { resultProjectId, subProjectId });
				tx.commit();
			} catch (SQLException e) {
				// isActive is false when begin itself threw, so there is nothing to roll back.
				if (tx.isActive()) {
					tx.rollback();
				}
				Log.e(TAG, "Storing the local name failed", e);
				// Returning before setResult keeps the screen open with the old name.
				return;
			}

			Intent result = new Intent();
			result.putExtra("project_id", resultProjectId);
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
