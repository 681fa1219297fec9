/*
 * Lists locally stored top-level project search results for the current company, and runs a
 * background search whose query comes from the "project_search_string" intent extra. A
 * ProjectSearchResultRetrieverAsync stores its hits and reports back through onAsyncTaskFinished.
 * That callback requeries the list cursor, shows an error dialog, or finishes the screen when
 * there are no hits. Across a configuration change the retriever is detached, handed over through
 * onRetainNonConfigurationInstance and attached to the new instance. Tapping a result opens
 * SubProjectSearchActivity, and an OK result from it is saved as a favourite by
 * ProjectFavoriteSaverAsync.
 */
package com.draterio.triptracker10;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.draterio.apputils.ConfigAwareActivity;
import com.draterio.apputils.IFSListActivity;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker10.bg.ProjectFavoriteSaverAsync;
import com.draterio.triptracker10.bg.ProjectSearchResultRetrieverAsync;
import com.draterio.triptracker10.storage.Company;
import com.draterio.triptracker10.storage.ProjectSearchResult;

public final class ProjectSearchActivity extends IFSListActivity implements ConfigAwareActivity {

	private static final String TAG = ProjectSearchActivity.class.getSimpleName();
	private static final String LIST_WHERE_CURRENT_COMPANY = "is_current = '1' ";
	
	/**
	 * Dialog ids for onCreateDialog/showDialog. SELECT_SUB_PROJECT is a request code in a separate
	 * id space, so its value 1 may repeat RESULT_FETCH_ERROR.
	 */
	private static final int RESULT_FETCH_ERROR = 1;
	private static final int PROGRESS = 2;
	private static final int PA_SAVE_ERROR = 3;
	
	private static final int SELECT_SUB_PROJECT = 1;
	
	private boolean searchInitiatedInternally;
	private boolean waitingForResultFetch;
	/**
	 * Error text shown by the two error dialogs. It is kept in the instance state so a recreated
	 * dialog can format it again.
	 */
	private String asyncResult;
	
	private Cursor resultCursor;
	private Cursor selectCompany;
	
	private ProjectSearchResultRetrieverAsync retriever;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_search_layout);
        
        registerForContextMenu(getListView());
        
        setAndCreateAdapter();
        
        // A restored instance reattaches the running retriever and does not start a second search.
        if (savedInstanceState != null) {
        	retriever = (ProjectSearchResultRetrieverAsync) getLastNonConfigurationInstance();
        	if (retriever != null) {
        		retriever.attach(this);
        	}
        } else {
        	// start a search if possible
        	handleIntent(getIntent());
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putString("resultFetchResult", asyncResult);
    	outState.putBoolean("waitingForResultFetch", waitingForResultFetch);
    	outState.putBoolean("searchInitiatedInternally", searchInitiatedInternally);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	asyncResult = savedInstanceState.getString("resultFetchResult");
    	waitingForResultFetch = savedInstanceState.getBoolean("waitingForResultFetch");
    	searchInitiatedInternally = savedInstanceState.getBoolean("searchInitiatedInternally");
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// The retriever is detached from this instance before the next instance receives it and
    	// calls attach.
    	if (retriever != null) retriever.detach();
    	return retriever;
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    	case SELECT_SUB_PROJECT:
	    	// The sub-project screen returns the chosen "project_id", which is passed to the
	    	// favourite saver.
	    	if (resultCode == RESULT_OK) {
	    		// store the pa
	    		String projectId = data.getStringExtra("project_id");
	    		// The saver reports its end in onAsyncTaskFinished.
	    		ProjectFavoriteSaverAsync saver = new ProjectFavoriteSaverAsync(this, this);
				saver.execute(projectId);
	    	}
	    	break;
	    }
    }
    
    @Override
    public void onListItemClick(ListView parent, View view, int position, long id) {
    	// List positions map directly to rows of resultCursor because it backs the adapter.
    	if (resultCursor.moveToPosition(position)) {
	    	String projectId = resultCursor.getString(resultCursor.getColumnIndex("project_id")); 
	    	String projectDesc = resultCursor.getString(resultCursor.getColumnIndex("name")); 
	    	
	    	Intent intent = new Intent(this, SubProjectSearchActivity.class);
	    	intent.putExtra("project_id", projectId);
	    	intent.putExtra("project_desc", projectDesc);
	    	startActivityForResult(intent, SELECT_SUB_PROJECT);
    	}
    }

    private void handleIntent(Intent intent) {
    	String query = intent.getStringExtra("project_search_string");
    	doSearch(query);
    }
    
    private void doSearch(String queryString) {
    	// A running search is cancelled before a new one starts. The progress dialog is dismissed
    	// only while a fetch is still awaited, since showDialog below opens it again.
    	if (retriever != null) {
    		retriever.cancel(false);
    		if (waitingForResultFetch) dismissDialog(PROGRESS);
    	}

    	waitingForResultFetch = true;
    	asyncResult = null;
    	
    	showDialog(PROGRESS);
    	retriever = new ProjectSearchResultRetrieverAsync(this, this);
    	retriever.execute(queryString);
    }
    
	private void setAndCreateAdapter() {
		String[] columns = new String[] {
				"project_id",
				"name"
		};
		int[] fields = new int[] {
				R.id.project_search_item_name,
				R.id.project_search_item_desc
		};
		
		// Looks up the company rows flagged current and takes column 1 of the first row as the
		// company id.
		selectCompany = DbHelper.query(this, "company", Company.ALL_VIEW_COLUMNS, LIST_WHERE_CURRENT_COMPANY, null , "company_id");
    	String currentCompanyId = "";
    	
    	if (selectCompany != null) {
    		// use the first current company unless one is already chosen
    		if (selectCompany.moveToFirst()) {
				TripCommonDataChooserActivity t = new TripCommonDataChooserActivity();
    			if (t.getCurrentCompany() == null) {
    				currentCompanyId = selectCompany.getString(1);
    			} else {
    				currentCompanyId = t.getCurrentCompany();
    			}
    		}
    		
    		selectCompany.close();
    	}
		
		// Only top-level projects are listed: rows whose sub-project and parent sub-project
		// columns both hold a single space.
		String listWhere = "company = ? and sub_project_id = ' ' and parent_sub_project_id = ' '"; 
		resultCursor = DbHelper.query(this, "project_search_result", ProjectSearchResult.ALL_VIEW_COLUMNS, listWhere, new String[] { currentCompanyId }, "project_id");
		startManagingCursor(resultCursor);
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.project_search_list_item,
				resultCursor, columns, fields);
		setListAdapter(adapter);
		
	}
	
	
	
    /**
     * The error dialogs embed asyncResult when they are built. Their OK buttons call removeDialog,
     * so the next showDialog builds them again with the newest message instead of reusing the
     * cached dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	String message;
    	switch (id) {
    	case RESULT_FETCH_ERROR:
    		AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
    		message = String.format(getString(R.string.project_search_activity_fetch_error), asyncResult);
    		aBuilder.setMessage(message)
    			   .setCancelable(false)
    			   .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					ProjectSearchActivity.this.removeDialog(RESULT_FETCH_ERROR);
    				}});
    		dialog = aBuilder.create();
    		break;
    	case PROGRESS:
    		ProgressDialog pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.project_search_activity_download_progress));
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(true);
    		dialog = pDialog;
    		break;
    	case PA_SAVE_ERROR:
    		aBuilder = new AlertDialog.Builder(this);
    		message = String.format(getString(R.string.project_search_activity_pa_save_error), asyncResult);
    		aBuilder.setMessage(message)
    			   .setCancelable(false)
    			   .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					ProjectSearchActivity.this.removeDialog(PA_SAVE_ERROR);
    				}});
    		dialog = aBuilder.create();
    		break;
    	default:
    	}
    	return dialog;
    }
    
	@Override
	public void onAsyncTaskFinished(Object sender, Object result) {
		// Callbacks from any retriever other than the current one are ignored, such as one
		// already replaced by a newer search.
		if (sender == retriever) {
			retriever = null;
			dismissDialog(PROGRESS);

			ProjectSearchResultRetrieverAsync.SearchResult localResult = (ProjectSearchResultRetrieverAsync.SearchResult) result;
			if (!localResult.isOk) {
				asyncResult = localResult.message;
				showDialog(RESULT_FETCH_ERROR);
			} else {
				// The list's cursor was read before the search stored its hits.
				resultCursor.requery();
				// A successful search with zero hits shows a toast and closes the screen.
				if (localResult.hits == 0) {
	    			Toast.makeText(this, R.string.project_search_activity_no_hits, Toast.LENGTH_LONG).show();
	    			finish();
				}
			}
		} else if (sender instanceof ProjectFavoriteSaverAsync && !isDestroyed()) {
			// A null result means the favourite was saved; any other result is the error message.
			if (result == null) {
	    		Toast.makeText(this, R.string.project_search_activity_selection_added, Toast.LENGTH_SHORT).show();
			} else {
				asyncResult = (String) result;
				showDialog(PA_SAVE_ERROR);
			}
		}
	}
	
	@Override
	public void onAsyncTaskProgress(Object sender, Object[] progress) {
	}
}
