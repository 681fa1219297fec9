/*
 * Edits the local name of a sub-project. It prefills a text field from the "local_name" extra.
 * Save returns the edited text with the unchanged "project_id" and "sub_project_id" extras as
 * RESULT_OK, and Cancel returns RESULT_CANCELED. Each resume restarts the field's input and forces
 * the soft keyboard open when the hardware keyboard is hidden. Either button hides the keyboard
 * and finishes.
 */
package com.draterio.triptracker10;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.draterio.apputils.IFSActivity;

public final class SetSubProjectLocalNameActivity extends IFSActivity implements View.OnClickListener {

	private static final String TAG = SetSubProjectLocalNameActivity.class.getSimpleName();
	
	private Button btnSave;
	private Button btnCancel;
	private EditText editLocalName;
	private InputMethodManager imm; 
	
	private String projectId;
	private String subProjectId;
	
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.set_sub_project_local_name_layout);
        
        editLocalName = (EditText) findViewById(R.id.set_sub_project_local_name_text);
        btnSave = (Button) findViewById(R.id.set_sub_project_local_name_save_button);
        btnCancel = (Button) findViewById(R.id.set_sub_project_local_name_cancel_button);
        
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        
        // set the initial value for the edittext
        Intent intent = getIntent();
        // The ids are only passed through, so the caller can tell which sub-project the returned
        // name belongs to.
        editLocalName.setText(intent.getStringExtra("local_name"));
        projectId = intent.getStringExtra("project_id");
        subProjectId = intent.getStringExtra("sub_project_id");
        
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// ugly hack alert!
    	imm.restartInput(editLocalName);
    	
        // open softinput if hard keyboard is unused
        Configuration config = getResources().getConfiguration();
        // The soft keyboard is forced open only when the hardware keyboard is hidden.
        if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
        	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    public void onClick(View clickSrc) {
    	// Hides the keyboard opened in onResume before the screen finishes, whichever button was
    	// pressed.
    	imm.hideSoftInputFromWindow(editLocalName.getWindowToken(), 0);

    	if (clickSrc == btnCancel) {
    		setResult(RESULT_CANCELED);
    	} else if (clickSrc == btnSave) {
    	  Intent result = new Intent();
	      result.putExtra("local_name", editLocalName.getText().toString());
	      result.putExtra("project_id", projectId);
	      result.putExtra("sub_project_id", subProjectId);
	      setResult(RESULT_OK, result);
    	}
		finish();
	}
}
