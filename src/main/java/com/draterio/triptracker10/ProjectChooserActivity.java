/*
 * Lets the user pick a project, meaning a project and sub-project pair, plus one of that project's
 * activities for the current trip, and returns the choice to the caller as result extras. onCreate
 * loads the trip from the "trip_id" extra. On a fresh start it takes the initial ids from the
 * intent extras, and otherwise falls back to the values onPause stored in preferences. It fills
 * the project spinner from a cursor, then fills the activity spinner from the selected project's
 * ids. Choosing another project rebuilds the activity list, OK validates and returns the choice,
 * and editing is only possible while the trip is in progress.
 */
package com.draterio.triptracker10;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.triptracker10.storage.Company;
import com.draterio.triptracker10.storage.Configuration;
import com.draterio.triptracker10.storage.Project;
import com.draterio.triptracker10.storage.ProjectActivity;
import com.draterio.triptracker10.storage.Trip;

public class ProjectChooserActivity extends IFSActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Intent extra keys, used both for the initial selection passed in and for the result handed
	 * back, so a caller can feed a previous result straight back in.
	 */
	static final String EXTRA_PROJECT = "project";
	static final String EXTRA_SUB_PROJECT = "subproject";
	static final String EXTRA_SHORT_NAME = "shortname";
	
	/**
	 * Filters the activity table by the two ids of the selected project row, in the order project
	 * then sub-project.
	 */
	private static final String PA_WHERE = "project_id = ? and sub_project_id = ?";
	/**
	 * Preference keys under which onPause remembers the last selection, read back by onCreate when
	 * no project id is supplied.
	 */
	private static final String LATEST_PROJECT = "project_chooser_latest_project";
	private static final String LATEST_SUB_PROJECT = "project_chooser_latest_sub_project";
	private static final String LATEST_PROJECT_ACTIVITY = "project_chooser_latest_project_activity";
	
	private Button btnOk;
	private TextView lblPurpose, lblCompanyPrompt, lblCompany;
	private Spinner cmbProject, cmbProjectActivity;
	
	/**
	 * Hold the initial selection until both adapters are built, and the current spinner selection
	 * after getCurrentProjectInfo runs.
	 */
	private String projectID;
	private String subProjectID;
	private String projectActivityShortName;
	
	private Trip trip;
	private Configuration config;

	/**
	 * Both cursors are managed by the activity; projectActivities is swapped out each time the
	 * project selection changes.
	 */
	private Cursor projects;
	private Cursor projectActivities;
	
	private boolean isReadOnly; // read only unless the trip is in progress
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_chooser_layout);
        
        btnOk = (Button) findViewById(R.id.project_chooser_ok_button);
        lblPurpose = (TextView) findViewById(R.id.trip_header_purpose_text);
        lblCompanyPrompt = (TextView) findViewById(R.id.project_chooser_company_prompt);
        lblCompany = (TextView) findViewById(R.id.project_chooser_company);
        cmbProject = (Spinner) findViewById(R.id.project_chooser_project);
        cmbProjectActivity = (Spinner) findViewById(R.id.project_chooser_project_activity);
        
        trip = getCurrentTrip();
        config = Configuration.get(this);
        
        // Read-only mode hides the OK button, registers no listeners and disables both spinners,
        // so only the initial lists are ever shown.
        isReadOnly = trip.getTripState() != TripState.IN_PROGRESS; // we're read only unless the trip is in progress
        
        TripTrackerApplication application = (TripTrackerApplication) getApplication();
        boolean isTrying = application.isTrying();
        
        if (isTrying) {
        	setTitle(R.string.manifest_tryme_project_chooser_label);
        }
        
        lblPurpose.setText(trip.getPurpose());
        
        // With a forced default company, the company prompt and name are hidden and no company
        // lookup is done.
        int companyVisibility = config.forceDefaultCompany() ? View.GONE : View.VISIBLE;
        lblCompanyPrompt.setVisibility(companyVisibility);
        lblCompany.setVisibility(companyVisibility);
        
        // show the company label if company enabled
        if (companyVisibility == View.VISIBLE) {
	        Company currentCompany = Company.getByCompanyId(this, trip.getCompany());
	        lblCompany.setText(currentCompany.getName());
        }

        // On recreation the fields start out null, so the selection written by onPause is read
        // from preferences instead.
        if (savedInstanceState == null) {
        	Intent input = getIntent();
        	projectID = input.getStringExtra(EXTRA_PROJECT);
    		subProjectID = input.getStringExtra(EXTRA_SUB_PROJECT);
    		projectActivityShortName = input.getStringExtra(EXTRA_SHORT_NAME);
        }
        
        // if the supplied information was empty, try using any saved values
        if (TextUtils.isEmpty(projectID)) {
        	projectID = PropertyUtils.get(this, LATEST_PROJECT, null);
        	subProjectID = PropertyUtils.get(this, LATEST_SUB_PROJECT, null);
        	projectActivityShortName = PropertyUtils.get(this, LATEST_PROJECT_ACTIVITY, null);
        }
        
        // initialize and add adapter for project list
        createAndSetProjectAdapter();
        
        // initialize and add adapter for project activity list
        int projPos = projects.getCount() > 0 ? cmbProject.getSelectedItemPosition() : Spinner.INVALID_POSITION; // do not use 0 as projpos unless we have one valid
        createAndSetProjectActivityAdapter(projPos);
        
        // Without this listener the activity list is never rebuilt, which is intended in read-only
        // mode.
        if (!isReadOnly) {
        	cmbProject.setOnItemSelectedListener(this);
        	btnOk.setOnClickListener(this);
        } else {
        	btnOk.setVisibility(View.INVISIBLE);
        }
        
        // An empty list keeps its spinner disabled.
        cmbProject.setEnabled(cmbProject.isEnabled() && !isReadOnly);
        cmbProjectActivity.setEnabled(cmbProjectActivity.isEnabled() && !isReadOnly);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Reads the spinner selection into the fields without validating or showing toasts. Any of
		// the stored values may be null when nothing is selected.
		getCurrentProjectInfo(false);
		
	    PropertyUtils.set(this, LATEST_PROJECT, projectID);
	    PropertyUtils.set(this, LATEST_SUB_PROJECT, subProjectID);
	    PropertyUtils.set(this, LATEST_PROJECT_ACTIVITY, projectActivityShortName);
	    
	    super.onPause();
	}

	/**
	 * Returns null when the intent carries no positive "trip_id".
	 */
	private Trip getCurrentTrip() {
		Trip currentTrip = null;
	    long rowId = getIntent().getLongExtra("trip_id", 0);
		if (rowId > 0) {
			currentTrip = Trip.getByRowId(this, rowId);
		}
		return currentTrip;
	}

	/**
	 * Clears the three selection fields, then refills them from the cursor rows at the two
	 * spinners' selected positions. A missing row leaves its fields null. With validate set, it
	 * shows a toast and returns false if any field is null, or if project handling is 1 and the
	 * project row has is_dummy = 1. For example, a dummy row chosen under handling 1 fails even
	 * though all ids are set. Without validate it always returns true.
	 */
	private boolean getCurrentProjectInfo(boolean validate) {
		boolean result = false;
		projectID = null;
		subProjectID = null;
		projectActivityShortName = null;
		// Stays true when no project row is selected, but in that case the null check fails first.
		boolean isDummyProject = true;
		
		if (projects.moveToPosition(cmbProject.getSelectedItemPosition())) {
			projectID = projects.getString(projects.getColumnIndex("project_id"));
			subProjectID = projects.getString(projects.getColumnIndex("sub_project_id"));
			isDummyProject = (projects.getInt(projects.getColumnIndex("is_dummy")) == 1);
		}

		// there are no project activities when no project could be selected
		if (projectActivities != null && projectActivities.moveToPosition(cmbProjectActivity.getSelectedItemPosition())) {
			projectActivityShortName = projectActivities.getString(projectActivities.getColumnIndex("short_name"));
		}
		
		if (validate) {
			if (projectID == null || subProjectID == null || projectActivityShortName == null) {
				Toast.makeText(this, R.string.trip_common_data_chooser_activity_no_project, Toast.LENGTH_LONG).show();
			} else if (config.getProjectHandling() == 1 && isDummyProject) {
				Toast.makeText(this, R.string.trip_common_data_chooser_activity_no_project, Toast.LENGTH_LONG).show();
			} else {
				result = true;
			}
		} else {
			result = true;
		}
		
		return result;
	}

	/**
	 * Queries every project and scans the rows for the one whose project_id and sub_project_id
	 * both equal the initial ids. If it is the third row, initPos becomes 2 and the spinner
	 * selects it. Otherwise the spinner keeps its default selection.
	 */
	private void createAndSetProjectAdapter() {
		projects = Project.getAllProjects(this);
        startManagingCursor(projects);
        
        // assume the first input is what the user wants, if one was initially supplied
        int initPos = Spinner.INVALID_POSITION;
        
        // see if we have a valid default project to use
		if (projectID != null && subProjectID != null && projects.moveToFirst()) {
			int colProjId = projects.getColumnIndex("project_id");
			int colSubProjId = projects.getColumnIndex("sub_project_id");
			String projId, subProjId;
			
			while (true) {
				projId = projects.getString(colProjId);
				subProjId = projects.getString(colSubProjId);
				
				if (projectID.equals(projId) && subProjectID.equals(subProjId)) {
					initPos = projects.getPosition();
					// The cursor is rewound to the first row whichever way the loop ends, so the
					// adapter starts from the first row.
					projects.moveToFirst();
					break;
				}
				
				if (!projects.moveToNext()) {
					// we reached the last, set the cursor pos back to first again
					projects.moveToFirst();
					break;
				}
			}
		}
		
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
        		android.R.layout.simple_spinner_item, projects,
        		new String[] { "local_name" }, new int[] { android.R.id.text1 });
        adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
        cmbProject.setAdapter(adapter);
        
        if (initPos >= 0) {
        	cmbProject.setSelection(initPos);
        }
        
        // The spinner is disabled when there are no projects, because then there is nothing to
        // choose.
        cmbProject.setEnabled(projects.getCount() > 0 && !isReadOnly);
	}

	/**
	 * Moves the project cursor to projPos, queries that project's activities ordered by short_name
	 * and binds their descriptions to the activity spinner. An activity row is preselected only
	 * when all three initial values match it. Because each row carries the queried project's ids,
	 * this only happens while the selected project is the initial one. An invalid projPos disables
	 * the spinner and keeps the previous activity cursor.
	 */
	private void createAndSetProjectActivityAdapter(int projPos) {
		if (projects.moveToPosition(projPos)) {
			String project = projects.getString(projects.getColumnIndex("project_id"));
			String subProject = projects.getString(projects.getColumnIndex("sub_project_id"));
			
			String[] whereArgs = new String[] { project, subProject };
			// The list of the project chosen before is closed and replaced.
			if (projectActivities != null) {
				// The old cursor stops being managed before it is closed, so the activity no
				// longer tries to handle it in its lifecycle calls.
				stopManagingCursor(projectActivities);
				projectActivities.close();
			}
			projectActivities = DbHelper.query(this, "activity", ProjectActivity.ALL_VIEW_COLUMNS, PA_WHERE, whereArgs, "short_name");
	        startManagingCursor(projectActivities);
	        
	        // assume the first input is what the user wants, if one was initially supplied
	        int initPos = Spinner.INVALID_POSITION;
	        
	        // see if we have a valid default project to use
			if (projectID != null && subProjectID != null && projectActivityShortName != null && projectActivities.moveToFirst()) {
				int colProjId = projectActivities.getColumnIndex("project_id");
				int colSubProjId = projectActivities.getColumnIndex("sub_project_id");
				int colShortName = projectActivities.getColumnIndex("short_name");
				String projId, subProjId, shortName;
				
				while (true) {
					projId = projectActivities.getString(colProjId);
					subProjId = projectActivities.getString(colSubProjId);
					shortName = projectActivities.getString(colShortName);
					
					if (projectID.equals(projId) && subProjectID.equals(subProjId) && projectActivityShortName.equals(shortName)) {
						initPos = projectActivities.getPosition();
						projectActivities.moveToFirst();
						break;
					}
					
					if (!projectActivities.moveToNext()) {
						// we reached the last, set the cursor pos back to first again
						projectActivities.moveToFirst();
						break;
					}
				}
			}
			
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
	        		android.R.layout.simple_spinner_item, projectActivities,
	        		new String[] { "description" }, new int[] { android.R.id.text1 });
	        adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
	        cmbProjectActivity.setAdapter(adapter);
	        
	        if (initPos >= 0) {
	        	cmbProjectActivity.setSelection(initPos);
	        }
	        
	        // As with projects, a project without activities leaves the spinner disabled, which
	        // getCurrentProjectInfo then reports as no selection.
	        cmbProjectActivity.setEnabled(projectActivities.getCount() > 0 && !isReadOnly);
		} else {
			cmbProjectActivity.setEnabled(false);
		}
	}

	@Override
	public void onClick(View clickSrc) {
		if (clickSrc == btnOk) {
			// A failed validation has already shown a toast, so the screen just stays open.
			if (getCurrentProjectInfo(true)) {
		        Intent result = new Intent();
		        result.putExtra(EXTRA_PROJECT, projectID);
		        result.putExtra(EXTRA_SUB_PROJECT, subProjectID);
		        result.putExtra(EXTRA_SHORT_NAME, projectActivityShortName);
		        setResult(RESULT_OK, result);
		        finish();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedItem,
			int position, long id) {
		// Only project changes rebuild the activity list. Each rebuild replaces the cursor
		// managed by the activity.
		if (parent == cmbProject) {
			createAndSetProjectActivityAdapter(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
