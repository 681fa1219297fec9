/*
 * Drives the form for adding or editing one mileage entry of a trip day: route text, distance, a
 * mileage expense code with its unit price, an optional project and activity, and an optional
 * photo. onCreate loads the trip, day and mileage from intent row ids and seeds the selection
 * fields from the existing entry, from stored defaults, or from the saved-instance bundle.
 * initializeUI then wires the views, and displayImage shows the photo. Editing the distance or
 * choosing a code recomputes the amount through setAmount. Three image file names (current,
 * backup, original) let a camera shot be undone and let unreferenced files be deleted on save,
 * cancel or back, while OK writes the mileage and its day in one transaction.
 */
package com.draterio.triptracker10;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draterio.apputils.IFSActivity;
import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.SDCardHandler;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker10.storage.Configuration;
import com.draterio.triptracker10.storage.Day;
import com.draterio.triptracker10.storage.ExpenseCode;
import com.draterio.triptracker10.storage.Mileage;
import com.draterio.triptracker10.storage.Project;
import com.draterio.triptracker10.storage.ProjectActivity;
import com.draterio.triptracker10.storage.Trip;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

public final class MileageReportActivity extends IFSActivity
    implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
		
	/**
	 * The first two keys serve both the saved-instance bundle and the persistent defaults read
	 * through PropertyUtils; the remaining keys are used only in the bundle.
	 */
	private static final String LATEST_EXPENSE_RULE = "mileage.latest_expense_rule";
	private static final String LATEST_MILEAGE_CODE = "mileage.latest_mileage_code";    
    private static final String LATEST_PROJ_ID = "mileage.latest_project";
    private static final String LATEST_SUB_PROJ_ID = "mileage.latest_sub_project";
    private static final String LATEST_PROJECT_ACTIVITY = "mileage.latest_project_activity";
    private static final String CURRENT_IMAGE_FILE = "receipt.current_image_file";
    private static final String BACKUP_IMAGE_FILE = "receipt.backup_image_file";
    private static final String ORIGINAL_IMAGE_FILE = "receipt.original_image_file";
    /**
     * Passed to SDCardHandler.createUniqueFileName in startCamera to name each new photo file.
     */
    private static final String FILE_PATH = "TripTracker";
    private static final String FILE_PREFIX = ".mileage/image";
    private static final String FILE_TYPE = "jpg";
    private static final String TAG = MileageReportActivity.class.getSimpleName();
    /**
     * Request code for the camera capture; the project chooser is started with 0, and
     * onActivityResult treats every other request code as the chooser.
     */
    private static final int CAMERA_ACTION = 1;
	
	private Trip trip;
	private Day currentDay;
	private Mileage mileage;
	private Configuration config;
	private Cursor expenseCodes;
	private FixedDecimalFormat currencyFormat;
	private FixedDecimalFormat numberFormat;
	private boolean isReadOnly;
	private boolean isRestart;
	/**
	 * deviceHasCamera holds the result of the probes in onCreate; the other two flags are set when
	 * a probe falls through to the front-camera or any-camera check.
	 */
	private boolean deviceHasCamera, isFrontCamera, isUnknownCamera;
	/**
	 * Unit price of the selected expense code; the amount shown is this price times the distance.
	 */
	private double currentPrice;
	private RelativeLayout projectActivityBox;
    private AutoCompleteTextView txtRouteInfo;
    private EditText txtDistance;
    private Spinner cmbExpenseCode;
    private TextView lblPrice;
    private TextView lblAmount;
    private Button btnOK;
    private Button btnCancel;
    private Button btnDeleteImage;
    private ImageButton btnAddPhoto;
    private ImageButton btnProjectActivity;
	private TextView lblProject;
	private TextView lblProjectActivity;
	/**
	 * Current project, sub-project, activity and expense-code selection; seeded in onCreate,
	 * updated by the chooser result and written into the mileage on save.
	 */
	private String latestProjectId;
	private String latestSubProjectId;
	private String latestProjectActivity;
	private String latestMileageCode;
	private String latestExpenseRule;
    /**
     * current is the file shown now and stored on save; backup holds the previous current while a
     * capture is pending; original is the file the entry had when the screen opened.
     */
    private String currentImageFileName;
    private String backupImageFileName;
    private String originalImageFileName;
    private ImageView imgPhoto;
    private ViewGroup layoutPhotoBox;
            
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mileage_report_layout);
     
        // Picture
        deviceHasCamera = getPackageManager()
          .hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !deviceHasCamera)
        {
          isFrontCamera = true;
          deviceHasCamera = getPackageManager().hasSystemFeature(
                  PackageManager.FEATURE_CAMERA_FRONT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !deviceHasCamera)
        {
          isUnknownCamera = true;
          deviceHasCamera = getPackageManager().hasSystemFeature(
                  PackageManager.FEATURE_CAMERA_ANY);
        }
        
        // trip is dereferenced below without a check, so the intent must carry a valid trip_id.
        trip = getCurrentTrip();
        currentDay = getCurrentDay();
        mileage = getCurrentMileage();
        config = Configuration.get(this);
        
        // On a first start, values come from the edited mileage or, for a new entry, from the
        // stored expense-code defaults and the trip's project. After a restart, everything comes
        // from the bundle, including the image names, so a photo taken before the restart is kept.
        if (savedInstanceState == null)
        {
        	isRestart = false;
        	if (mileage != null)
        	{
	        	latestExpenseRule = mileage.getExpenseRule();
	        	latestMileageCode = mileage.getExpenseCode();
	        	latestProjectId = mileage.getProjectId();
	    		latestSubProjectId = mileage.getSubProjectId();
	    		latestProjectActivity = mileage.getProjectActivity();
	    		// Image file names
	        	currentImageFileName = mileage.getPictureFile();
	        	// Remembering the entry's own file lets cleanup and the delete paths tell it apart
	        	// from newly taken photos.
	        	originalImageFileName = currentImageFileName;
        	}
        	else
        	{
	        	latestExpenseRule = PropertyUtils.get(this, LATEST_EXPENSE_RULE, null);
	        	latestMileageCode = PropertyUtils.get(this, LATEST_MILEAGE_CODE, null);
	    		latestProjectId = trip.getProjectId();
	    		latestSubProjectId = trip.getSubProjectId();
	    		latestProjectActivity = trip.getProjectActivity();
            }
        }
        else
        {
        	isRestart = true;
        	latestExpenseRule = savedInstanceState.getString(LATEST_EXPENSE_RULE);
        	latestMileageCode = savedInstanceState.getString(LATEST_MILEAGE_CODE);
        	latestProjectId = savedInstanceState.getString(LATEST_PROJ_ID);
        	latestSubProjectId = savedInstanceState.getString(LATEST_SUB_PROJ_ID);
        	latestProjectActivity = savedInstanceState.getString(LATEST_PROJECT_ACTIVITY);
        	// Image file names
        	currentImageFileName = savedInstanceState.getString(CURRENT_IMAGE_FILE);
        	backupImageFileName = savedInstanceState.getString(BACKUP_IMAGE_FILE);
        	originalImageFileName = savedInstanceState.getString(ORIGINAL_IMAGE_FILE);
        }
        
        // Any trip state other than IN_PROGRESS makes the whole form read-only.
        isReadOnly = trip.getTripState() != TripState.IN_PROGRESS;
        
        // Amounts use the default locale's currency decimals, for example 2 for euros and 0 for
        // yen; distances always use one decimal.
        int nDecimals = Currency.getInstance(Locale.getDefault()).getDefaultFractionDigits();
		currencyFormat = new FixedDecimalFormat(nDecimals);
		numberFormat = new FixedDecimalFormat(1);
		
        // Must run before displayImage, which uses the views looked up here.
        initializeUI();
		
		displayImage();
    }
    
  
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	// The expense code comes from the live spinner selection, so a code the user changed
    	// survives a restart; a failed lookup stores null for both keys.
    	ExpenseCode expenseCode = ExpenseCode.get(this, cmbExpenseCode.getSelectedItemId());
    	outState.putString(LATEST_EXPENSE_RULE, expenseCode != null ? expenseCode.getExpenseRule() : null);
    	outState.putString(LATEST_MILEAGE_CODE, expenseCode != null ? expenseCode.getExpenseCode() : null);
    	outState.putString(LATEST_PROJ_ID, latestProjectId);
    	outState.putString(LATEST_SUB_PROJ_ID, latestSubProjectId);
    	outState.putString(LATEST_PROJECT_ACTIVITY, latestProjectActivity);
    	outState.putString(CURRENT_IMAGE_FILE, currentImageFileName);
    	outState.putString(BACKUP_IMAGE_FILE, backupImageFileName);
    	outState.putString(ORIGINAL_IMAGE_FILE, originalImageFileName);
    	super.onSaveInstanceState(outState);
    }
    
    private void initializeUI()
    {
    	TripTrackerApplication app = (TripTrackerApplication)getApplication();
    	// In trial mode the screen uses a different title.
    	if (app.isTrying())
    	{
    		setTitle(R.string.manifest_tryme_report_mileage_label);
    	}
    	
		// The header is a nested layout, so the purpose text is looked up inside it.
		TextView headerText = (TextView)findViewById(R.id.mileage_report_header).findViewById(R.id.trip_header_purpose_text);
		headerText.setText(trip.getPurpose());
		
		// Initialize references to UI elements
		projectActivityBox = (RelativeLayout)findViewById(R.id.mileage_report_project_activity_box);
        txtRouteInfo = (AutoCompleteTextView)findViewById(R.id.mileage_report_route_description);
        txtDistance = (EditText)findViewById(R.id.mileage_report_route_length);
        cmbExpenseCode = (Spinner)findViewById(R.id.mileage_report_code);
        btnOK = (Button)findViewById(R.id.mileage_report_ok_button);
        btnCancel = (Button)findViewById(R.id.mileage_report_cancel_button);
        btnProjectActivity = (ImageButton)findViewById(R.id.mileage_report_project_activity_button);
        lblPrice = (TextView)findViewById(R.id.mileage_report_price);
        lblAmount = (TextView)findViewById(R.id.mileage_report_amount);
        lblProject = (TextView)findViewById(R.id.mileage_report_project);
        lblProjectActivity = (TextView)findViewById(R.id.mileage_report_project_activity);
        btnAddPhoto = (ImageButton) findViewById(R.id.add_mileage_picture_button);
        imgPhoto = (ImageView) findViewById(R.id.mileage_picture);
        btnDeleteImage = (Button) findViewById(R.id.delete_picture_button);
        layoutPhotoBox = (ViewGroup) findViewById(R.id.save_mileage_photo_frame); 
        
        // Depends on isReadOnly and config, which onCreate sets before calling initializeUI.
        setProjectActivityBox();
        
        // Initialize form based on object status
        if (mileage != null && !isRestart)
        {
        	// Editing existing object
        	txtRouteInfo.setText(mileage.getDescription());
        	txtDistance.setText(numberFormat.format(mileage.getQuantity()));
        	currentImageFileName = mileage.getPictureFile();
        	originalImageFileName = currentImageFileName;
        }
        
        // The expense-code adapter must come after the latest* fields are set, because it uses
        // them to choose the initial row and price.
        createAndSetRouteAdapter();
        createAndSetExpenseCodeAdapter();

        // Set handlers
        btnCancel.setOnClickListener(this);
        
        // In read-only mode OK gets no click listener, the price comes from whatever
        // createAndSetExpenseCodeAdapter set (0 if no stored code matched), and the amount is
        // computed once because no watcher is attached.
        if (isReadOnly)
        {
        	btnOK.setEnabled(false);
        	btnOK.setText(R.string.general_save);
        	txtRouteInfo.setEnabled(false);
        	txtDistance.setEnabled(false);
        	cmbExpenseCode.setEnabled(false);
        	lblPrice.setText(currencyFormat.format(currentPrice));
        	
        	btnAddPhoto.setEnabled(false);
        	btnDeleteImage.setEnabled(false);
        	
        	setAmount();
        }
        else
        {
        	btnOK.setOnClickListener(this);
        	
        	if (mileage == null)
        	{
        		btnOK.setText(R.string.general_add);
        	}
        	else
        	{
        		btnOK.setText(R.string.general_save);
        	}
        	
        	cmbExpenseCode.setOnItemSelectedListener(this);
        	
        	// Every edit of the distance recomputes the amount shown.
        	txtDistance.addTextChangedListener(new TextWatcher()
            {
				@Override public void afterTextChanged(Editable s) { setAmount(); }
				@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        	
        	// The photo buttons respond only when media handling is enabled and a camera was
        	// found; otherwise the photo box is hidden below.
        	if (config.canHandleMedia() && deviceHasCamera)
			{
        		btnDeleteImage.setOnClickListener(this);
        		btnAddPhoto.setOnClickListener(this);
			}
        }
        
        if (!config.canHandleMedia() || !deviceHasCamera)
        {
        	layoutPhotoBox.setVisibility(View.GONE);
        }
        
        // Tapping the photo opens it even in read-only mode.
        imgPhoto.setOnClickListener(this);
    }

    // handling input events
	@Override
	public void onClick(View v)
	{
	  // The camera starts either at once or, on Android M and later, after
	  // onRequestPermissionsResult reports the grant.
	  if (v == btnAddPhoto)
      {
		checkPermission();
      }
	  
	  else if (v == imgPhoto)
	  {
	    // The first attempt uses a FileProvider content URI with a read grant. If no app handles
	    // it, the intent is retried with a plain file URI and the image/jpeg type, and a toast is
	    // shown only when neither form has a handler.
	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    Uri uri = FileProvider.getUriForFile(this, "com.draterio.triptracker10.provider",
                new File(currentImageFileName));
	    intent.setDataAndType(uri, "image/jpg");
	    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	    if (getPackageManager().queryIntentActivities(intent, 0).size() > 0)
        {
	      startActivity(intent);
        }
        else
        {
          intent.setDataAndType(Uri.fromFile(new File(currentImageFileName)), "image/jpeg");

          if (getPackageManager().queryIntentActivities(intent, 0).size() > 0)
          {
            startActivity(intent);
          }
          else
          {
            Toast.makeText(this, getString(R.string.string_cant_open_image), Toast.LENGTH_LONG).show();
          }
	    }

	  }

      else if (v == btnDeleteImage)
	  {
	    // Redisplaying brings the add-photo button back.
	    deleteCurrentImage();
	    displayImage();
	  }
	  
      else if (v == btnOK)
      {
		// On failure, validateAndSave has already shown a toast, and the screen stays open for
		// correction.
		if (validateAndSave())
		{
  		  cleanup();
		  finish();
        }
	  }
      
      else if (v == btnCancel)
	  {
        // A picture taken since the screen opened is not kept.
        if (currentImageFileName != null) deleteCurrentImage();
        cleanup();
		finish();
	  }
	  
      else if (v == btnProjectActivity)
      {
        // The chooser receives the current selection and the trip id; its answer arrives in
        // onActivityResult with request code 0.
        Intent intent = new Intent(this, ProjectChooserActivity.class);
        intent.putExtra("project", latestProjectId);
        intent.putExtra("subproject", latestSubProjectId);
        intent.putExtra("shortname", latestProjectActivity);
        intent.putExtra("trip_id", trip.getRowId());        
        startActivityForResult(intent, 0);
	  }

	}
	
	/**
	 * Returns null when the extra is absent or not positive, since 0 is the default. The two
	 * lookups below follow the same rule, and a null mileage means a new entry is being added.
	 */
	private Trip getCurrentTrip()
	{
		Trip t = null;   
	    long rowId = getIntent().getLongExtra("trip_id", 0);
	    if (rowId > 0)
	    {
	    	t = Trip.getByRowId(this, rowId);
	    }
		return t;
	}
	
	private Day getCurrentDay()
	{
		Day d = null;
    	long rowId = getIntent().getLongExtra("day_id", 0);
	    if (rowId > 0)
	    {
	    	d = Day.get(this, rowId);
	    }
		return d;
	}
	
	private Mileage getCurrentMileage()
	{
		Mileage m = null;
		long rowId = getIntent().getLongExtra("mileage_id", 0);
		if (rowId > 0)
		{
			m = Mileage.get(this, rowId);
		}
		return m;
	}

	private void setProjectActivityBox()
	{
		// The box appears only when several reports per trip are allowed and project handling is
		// not 3. In read-only mode only the button is hidden, and INVISIBLE keeps its layout
		// space.
		boolean boxVisibility = !config.oneReportPerTrip() && config.getProjectHandling() != 3;  
		if (boxVisibility)
		{
			setProjectActivityText();
			projectActivityBox.setVisibility(View.VISIBLE);
			
			if (!isReadOnly)
			{
				btnProjectActivity.setVisibility(View.VISIBLE);
				btnProjectActivity.setOnClickListener(this);
			}
			else
			{
				btnProjectActivity.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			projectActivityBox.setVisibility(View.GONE);			
		}
	}
	
	private void setProjectActivityText()
	{
		Project project;
		ProjectActivity activity;
		
		// Only the activity is tested. When it is empty, placeholder project and activity objects
		// supply the labels; otherwise both are looked up by their stored keys.
		if (TextUtils.isEmpty(latestProjectActivity))
		{
			project = Project.getDummy(this);
			activity = ProjectActivity.getDummy(this);
		}
		else
		{
			project = Project.get(this, latestProjectId, latestSubProjectId);
			activity = ProjectActivity.getByShortName(this, latestProjectActivity);
		}
		
		lblProject.setText(project.getLocalName());
		lblProjectActivity.setText(activity.getDesc());
	}
	
	private void createAndSetRouteAdapter()
	{
        // Suggests the descriptions of recent mileage entries as the route is typed.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, Mileage.getRecentMileageList(this));
        txtRouteInfo.setAdapter(adapter);		
	}
	
	private void createAndSetExpenseCodeAdapter()
	{
		expenseCodes = ExpenseCode.getMileageCodes(this);
		// The activity manages the cursor's lifecycle; it must stay open because validateAndSave
		// reads the selected row from it.
		startManagingCursor(expenseCodes);
		
		int initPos = 0;
		
		// A linear scan finds the row whose rule and code both match the remembered pair, and that
		// row's position and price become the initial selection. If the third row matches, initPos
		// is 2; with no match, row 0 is selected and currentPrice is left unchanged.
		if (latestExpenseRule != null && latestMileageCode != null)
    	{
      		if (expenseCodes.moveToFirst())
      		{
      			int colExpRule = expenseCodes.getColumnIndex("expense_rule"); 
      			int colMileageCode = expenseCodes.getColumnIndex("expense_code");
      			do
      			{
      				if (latestExpenseRule.equals(expenseCodes.getString(colExpRule)) && latestMileageCode.equals(expenseCodes.getString(colMileageCode)))
      				{
      					// Set latest mileage code if found in the resultset
      					initPos = expenseCodes.getPosition();
        				currentPrice = expenseCodes.getDouble(expenseCodes.getColumnIndex("price"));
      					break;
      				}
      			} while (expenseCodes.moveToNext());
      			
      			// Rewind the cursor to the first position
      			expenseCodes.moveToFirst();
      		}	
    	}
		
        // The spinner shows each row's description column, and getSelectedItemId yields that row's
        // id.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
              android.R.layout.simple_spinner_item, expenseCodes,
              new String[]{"description"},
              new int[]{android.R.id.text1});
        adapter.setDropDownViewResource(R.layout.spinner_item_multi_line_layout);
        cmbExpenseCode.setAdapter(adapter);
      
        if (initPos >= 0)
        {
    		cmbExpenseCode.setSelection(initPos);
        }
	}
    
    @Override
    public void onBackPressed()
    {
    	// Back behaves like Cancel: a newly taken photo is dropped and unreferenced files are
    	// removed.
    	if (currentImageFileName != null) deleteCurrentImage();
    	cleanup();
    	super.onBackPressed();
    }
    
    private void cleanup()
    {
    	// Delete the file if the image has been changed from what originally entered this activity
    	if (originalImageFileName != null && !originalImageFileName.equals(mileage.getPictureFile()))
    	{
    		SDCardHandler.deleteFile(originalImageFileName);
    	}
    }
    
    @SuppressWarnings("deprecation")
	private void displayImage()
    {
    	// Nothing is changed when media handling is off or no camera was found.
    	if (config.canHandleMedia() && deviceHasCamera)
		{
	    	// Picture exists or not
	    	if (currentImageFileName == null || !SDCardHandler.fileExists(currentImageFileName))
			{
	    		// No picture
	    		btnAddPhoto.setVisibility(View.VISIBLE);
	    		btnDeleteImage.setVisibility(View.GONE);
				imgPhoto.setVisibility(View.GONE);
			}
			else
			{
				// Got picture; display
				if (isReadOnly)
				{
					btnDeleteImage.setVisibility(View.GONE);
				}
				else
				{
					btnDeleteImage.setVisibility(View.VISIBLE);
				}

				btnAddPhoto.setVisibility(View.GONE);
				imgPhoto.setVisibility(View.VISIBLE);
				
				// Set sample size based on image size
				long fileSize = SDCardHandler.getFileSize(currentImageFileName);
				// The sample size is chosen from the byte size: above 1,000,000 gives 8, above
				// 100,000 gives 4, above 50,000 gives 2, and anything else gives 1. A 300,000-byte
				// file therefore decodes at a quarter of its width and height, which is one
				// sixteenth of the pixels.
				int sampleSize = 1;
				if (fileSize > 1000000)
				{
					sampleSize = 8;
				}
				else if (fileSize > 100000)
				{
					sampleSize = 4;
				}
				else if (fileSize > 50000)
				{
					sampleSize = 2;
				}
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = sampleSize;
				Bitmap originalBitmap = BitmapFactory.decodeFile(currentImageFileName, options);
				
				// Check if the pic was taken with a rotation
		        ExifInterface ei = null;
                // A read failure is only logged and leaves ei null.
                try
                {
                    ei = new ExifInterface(currentImageFileName);
                } 
                catch (IOException e)
                {
                 	e.printStackTrace();
                }

		        // The camera may store the picture unrotated with an EXIF orientation tag. The
		        // bitmap is turned by the matching angle so the preview appears upright.
		        // A file that can't be read has no EXIF data and decodes to no bitmap; it is left unturned.
		        int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		        int angle = UtilsTripTracker.getAngle(orientation);
		        Bitmap rotatedBitmap = originalBitmap == null ? null : UtilsTripTracker.rotateImage(originalBitmap, angle);
		        
				imgPhoto.setImageBitmap(rotatedBitmap);
			}
		
			// Read-only mode hides both buttons, whichever branch ran above.
			if (isReadOnly)
			{
				btnAddPhoto.setVisibility(View.GONE);
				btnDeleteImage.setVisibility(View.GONE);
			}
		}
    }
    
    private void deleteCurrentImage()
    {
    	// If image name has changed; delete the temporary file
    	if (!currentImageFileName.equals(originalImageFileName))
    	{
    		SDCardHandler.deleteFile(currentImageFileName);
    	}
    	
    	currentImageFileName = null;
    	backupImageFileName = null;
    }
    
    private void startCamera()
    {
    	// Create filename to point to Trip Tracker SD Card folder and set currentImageFileName
    	try
    	{
    		// The previous name is kept as the backup so that a failed or cancelled capture can
    		// restore it.
    		backupImageFileName = currentImageFileName;
    		String internalFileName = SDCardHandler.createUniqueFileName(FILE_PATH, FILE_PREFIX, FILE_TYPE);
    		currentImageFileName = SDCardHandler.createExternalStorageFile(internalFileName);
    	}
    	catch (IOException e)
    	{
    		// If no file can be created, the previous photo stays current and no camera is
    		// started.
    		currentImageFileName = backupImageFileName;
    		Log.e(TAG, "Error getting file name from SDCardHandler", e);
    		Toast.makeText(this, getString(R.string.receipt_report_activity_file_write_error), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// The camera writes into the new file through a FileProvider URI; onActivityResult then
    	// decides whether to keep that file or revert to the backup.
    	Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra( MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
        "com.draterio.triptracker10.provider", new File(currentImageFileName)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, CAMERA_ACTION);

    }

    @SuppressLint("NewApi")
    public boolean isStoragePermissionGranted() {
        // On Android M and later, a missing permission is requested with request code 1, and false
        // is returned so the camera waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission is granted");
                return true;
            } else {

                Log.d(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.d(TAG, "Permission is granted");
            return true;
        }
    }

    private void checkPermission()
    {
        if (isStoragePermissionGranted()) {
            startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // When the permission is denied and the system will no longer show a rationale, as
                // after "don't ask again", a dialog offers the app's settings screen instead.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    startCamera();
                }
                else {

                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.receipt_report_activity_RunPer_head);
                        builder.setPositiveButton("SETTINGS", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", getPackageName(), null));
                                // Settings is started as a new task.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("NOT NOW", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.setMessage(R.string.receipt_report_activity_RunPer_body);
                        AlertDialog alert = builder.create();

                        alert.show();

                    }

                }
                return;
            }

        }
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// A cancelled capture restores the previous name. A successful one deletes the previous
    	// file unless it is the original. For example, with original a.jpg, shot b.jpg, then shot
    	// c.jpg, accepting c.jpg deletes b.jpg but keeps a.jpg until cleanup sees that the saved
    	// entry names c.jpg.
    	if(requestCode==CAMERA_ACTION)
    	{
    		if(resultCode != Activity.RESULT_OK)
    		{
    			// Revert back filename
    			currentImageFileName = backupImageFileName;
    		}
    		else
    		{
    			if (backupImageFileName != null && !backupImageFileName.equals(originalImageFileName))
    			{
    				// Delete temporary image file
    				SDCardHandler.deleteFile(backupImageFileName);
    			}
    			
    			backupImageFileName = null;
    		}
    		
    		displayImage();
    	}
    	else if (resultCode == Activity.RESULT_OK)
        {
		    latestProjectId = data.getStringExtra("project");
		    latestSubProjectId = data.getStringExtra("subproject");
		    latestProjectActivity = data.getStringExtra("shortname");
		    setProjectActivityText();
        }
    }
    
	private boolean validateAndSave()
	{
		boolean success = true;
		String desc = txtRouteInfo.getText().toString();
		// This local format shadows the one-decimal field and parses with US conventions, so
		// "12.5" gives 12.5. Parsing reads a leading number, so "12km" gives 12, and it fails only
		// when the text does not start with one.
		NumberFormat numberFormat = NumberFormat.getInstance(new Locale("en", "US"));
		double dist;
		try
		{
			dist = numberFormat.parse(txtDistance.getText().toString()).doubleValue();
		}
		catch (ParseException e)
		{
			Toast.makeText(this, R.string.mileage_report_activity_invalid_quantity, Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Distances must lie between 0 and Integer.MAX_VALUE.
		if (dist < 0 || dist > Integer.MAX_VALUE)
		{
			Toast.makeText(this, R.string.mileage_report_activity_invalid_quantity, Toast.LENGTH_LONG).show();
			return false;
		}
		
		// Periodic reports with project handling 1 need a project, sub-project and activity that
		// are all set and none of them placeholders.
		if (trip.getTripType() == TripType.PERIODIC_REPORT && config.getProjectHandling() == 1)
		{
			if (TextUtils.isEmpty(latestProjectId) || TextUtils.isEmpty(latestSubProjectId) || TextUtils.isEmpty(latestProjectActivity))
			{
				Toast.makeText(this, R.string.mileage_report_activity_invalid_project, Toast.LENGTH_LONG).show();
				return false;
			}
			else
			{
				Project proj = Project.get(this, latestProjectId, latestSubProjectId);
				ProjectActivity act = ProjectActivity.getByShortName(this, latestProjectActivity);
				if (proj.isDummy() || act.isDummy())
				{
					Toast.makeText(this, R.string.mileage_report_activity_invalid_project, Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		
		// Entries that are not periodic reports, or that use project handling 3, are stored
		// without any project.
		if (trip.getTripType() != TripType.PERIODIC_REPORT || config.getProjectHandling() == 3)
		{
			latestProjectId = null;
			latestSubProjectId = null;
			latestProjectActivity = null;
		}
		
		
		// An empty code list leaves nothing selected, and the save stops here.
		if (cmbExpenseCode.getSelectedItem() == null)
		{
			Toast.makeText(this, "Invalid mileage code.", Toast.LENGTH_LONG).show();
			return false;
		}

		
		String expenseRule = null;
		String expenseCode = null;
		String expenseDesc = null;
		double expenseCost = 0;
		
		// The stored code, cost and description come from the cursor row at the spinner position;
		// if the move fails, nulls and a cost of 0 are stored.
		if (expenseCodes.moveToPosition(cmbExpenseCode.getSelectedItemPosition()))
		{
			expenseRule = expenseCodes.getString(expenseCodes.getColumnIndex("expense_rule"));
			expenseCode = expenseCodes.getString(expenseCodes.getColumnIndex("expense_code"));
			expenseCost = expenseCodes.getDouble(expenseCodes.getColumnIndex("price"));
			expenseDesc = expenseCodes.getString(expenseCodes.getColumnIndex("description"));
		}

		// A new entry is created from the current day, so adding needs the day_id extra; an
		// existing entry is updated in place.
		Mileage m = mileage;
		if (m == null)
		{
			m = currentDay.createMileage();
		}	
		m.setDescription(desc);
		m.setQuantity(dist);
		m.setExpenseRule(expenseRule);
		m.setExpenseCode(expenseCode);
		m.setExpenseCost(expenseCost);
		m.setExpenseDescription(expenseDesc);
		m.setProjectId(latestProjectId);
		m.setSubProjectId(latestSubProjectId);
		m.setProjectActivity(latestProjectActivity);
		m.setPictureFile(currentImageFileName);
		
		// The mileage and its day are saved together. On SQLException the transaction is rolled
		// back if still active, and false is returned.
		Transaction tx = DbHelper.createTransaction(this);
		try
		{
			tx.begin();
			m.save(tx);
			currentDay.save(tx);
			tx.commit();
		}
		catch (SQLException e)
		{
			if (tx.isActive())
			{
				tx.rollback();
			}
			Toast.makeText(this, R.string.general_save_error, Toast.LENGTH_LONG).show();
			success = false;
		}
		
		// The code is stored as the default that onCreate uses for the next new entry.
		if (success)
		{
			// Save default values for mileage code 
			PropertyUtils.set(this, LATEST_EXPENSE_RULE, expenseRule);
			PropertyUtils.set(this, LATEST_MILEAGE_CODE, expenseCode);
		}
		
		return success;
	}
	
	private void setAmount()
	{
    	double dist = 0;
    	String quantityString = txtDistance.getText().toString();
    	// Empty or unparseable text counts as 0, because the parse error is ignored, and negative
    	// values are clamped to 0. With a price of 0.25 and "40" entered, the amount shows 10.00
    	// under a two-decimal currency.
    	if (!TextUtils.isEmpty(quantityString))
    	{
    		try
    		{
    			dist = numberFormat.parse(txtDistance.getText().toString());
    		}
    		catch (ParseException e) {}
    		
    		// Negative values are not allowed.
    		if (dist < 0)
    		{
    			dist = 0;
    		}
    	}

    	// A read-only entry with a stored non-zero gross cost shows that cost instead of price
    	// times distance.
    	if (isReadOnly && mileage.getGrossCost() != 0)
    	{
    		lblAmount.setText(currencyFormat.format(mileage.getGrossCost()));
    	}
    	else
    	{
    		lblAmount.setText(currencyFormat.format(currentPrice * dist));
    	}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> spinner, View view, int pos, long id)
    {
   		if (spinner == cmbExpenseCode)
   		{
   			// The code is looked up by its row id, and a null price counts as 0. This listener is
   			// registered only when editable, so in read-only mode currentPrice stays as
   			// createAndSetExpenseCodeAdapter left it.
   			ExpenseCode expCode = ExpenseCode.get(this, id);
   			currentPrice = expCode.getPrice() == null ? 0 : expCode.getPrice().doubleValue();
   			lblPrice.setText(currencyFormat.format(currentPrice));
   			setAmount();
   		}
    }

	@Override
    public void onNothingSelected(AdapterView<?> arg0) {}

}
