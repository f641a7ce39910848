/*
 * Screen for creating a new album or editing an existing one, driven by the intent extras isNew,
 * isAlbum, album_item, albumId and isFromSetting. onCreate finds the views, then initViewValue
 * seeds the shared AlbumConfig fields and the access spinner in one of three ways: with defaults,
 * with a keep-original mode, or from a background album-info request whose result refills them.
 * The spinner listener and the subfolder toggle keep AlbumConfig in step with the form as it
 * changes. On done, name, description and password are copied into AlbumConfig and UtilAlbumEditor
 * is asked to edit or create; leaving by back or the toolbar arrow clears the form fields.
 */
package com.velveza.aifoto.album_edit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.utilities.CustomSpinner;
import com.velveza.aifoto.utilities.UtilAlbumEditor;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.ui.utilities.UITool;

public class AlbumEditor extends AppCompatActivity{

	private Toolbar mToolbar;
	private TextView mTextName,mTextPrivilege;
	private EditText mEditTextName,mEditTextDescription,mEditTextPassword,mEditTextPasswordConfirm;
	
	
	private CustomSpinner mSpinnerAccess;
	private RelativeLayout mDrawerPassword,mLayoutPrivilege,mLayoutDescription,mLayoutSubApplier;
	private LinearLayout mLayoutAccess;
	private ToggleButton mToggleSubApplier;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screens at or below the rotation size are locked to portrait; larger ones may rotate.
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} 
		setContentView(R.layout.activity_create_new_album);
		
		// Order matters: the subfolder flag is reset before findView may attach its toggle, and
		// views must be found before initViewValue and setToolBar use them.
		init();
		findView();
		initViewValue();
		setToolBar();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismisses the reconnection dialog while the screen is hidden; onResume checks the
		// connection again on every return, not only the first start.
		UtilReconnection.getInstance(this).cancelDialog();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		UtilReconnection.getInstance(this).checkConnectionValid(this);
	}
	
	
	private void init(){
		// Each visit starts with settings applied only to this item; the toggle can turn this on
		// later.
		AlbumConfig.setAdaptChild(false);
	}
	
	
	private void findView(){
		mToolbar = (Toolbar) findViewById(R.id.new_album_toolbar);
		
		mDrawerPassword = (RelativeLayout) findViewById(R.id.drawer_password);
		
		mEditTextName = (EditText) findViewById(R.id.new_album_edittext_ablum_name);		
		mEditTextDescription = (EditText) findViewById(R.id.new_album_edittext_description);
		mEditTextPassword = (EditText) findViewById(R.id.new_album_edittext_password);
		mEditTextPasswordConfirm = (EditText) findViewById(R.id.new_album_edittext_password_confirm);

		
		mSpinnerAccess = (CustomSpinner) findViewById(R.id.new_album_spinner_access);
		
		mTextName = (TextView) findViewById(R.id.text_album_name);
		mTextPrivilege = (TextView) findViewById(R.id.new_album_text_user_privilege);
		
		mLayoutPrivilege = (RelativeLayout) findViewById(R.id.layout_privilege);
		mLayoutAccess = (LinearLayout) findViewById(R.id.layout_access);
		mLayoutDescription = (RelativeLayout) findViewById(R.id.layout_description);
		
		// access can't be edited: hide privilege and access settings
		if(!AlbumConfig.getIsAccessValid()){
			mLayoutPrivilege.setVisibility(View.GONE);
			mLayoutAccess.setVisibility(View.GONE);
			mLayoutDescription.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
		}
		
		mLayoutSubApplier = (RelativeLayout) findViewById(R.id.layout_adapt_subfolder);
		mToggleSubApplier = (ToggleButton) findViewById(R.id.toggle_adapt_subfolder);
		
		// first-layer item that isn't an album: offer applying settings to subfolders
		if(AlbumConfig.isFirstLayer() && !getIntent().getExtras().getBoolean("isAlbum")){
			mLayoutSubApplier.setVisibility(View.VISIBLE);
			// The toggle writes straight into the shared flag, so its state is what the save step
			// sees; when the row stays hidden the flag stays false from init.
			mToggleSubApplier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					AlbumConfig.setAdaptChild(isChecked);
				}
			});
		}

	}
	
	
	private void initViewValue(){
		// Bundle.getBoolean returns false for a missing key, so an intent without isNew opens in
		// edit mode; getExtras must not be null here or in the other lookups.
		if(getIntent().getExtras().getBoolean("isNew")==false){
			// editing an existing album
			mEditTextName.setText(AlbumConfig.CONFIG_ALBUM_NAME);
			mTextName.setText(AlbumConfig.CONFIG_ALBUM_NAME);
			mEditTextPassword.setText("");
			mEditTextPasswordConfirm.setText("");
			
			// no album item given: offer keeping the original settings
			if(getIntent().getExtras().getSerializable("album_item")==null){
				// Keeps the current name and blanks the rest, matching the keep-original choice
				// the spinner gets next.
				AlbumConfig.setName(AlbumConfig.CONFIG_ALBUM_NAME);
				AlbumConfig.setDescription("");
				AlbumConfig.setAccess("");
				AlbumConfig.setPassword("");
				AlbumConfig.setPrivilege("");

				// Index 3 is the fourth entry, so the spinner gets the four-item list that
				// includes keep-original settings.
				setAccessSpinner(3);
				
				// The name can't be edited in this mode; the read-only label shows it instead, and
				// a tap opens it in a dialog so a long name can be read in full.
				mEditTextName.setEnabled(false);
				mEditTextName.setVisibility(View.GONE);
				mTextName.setVisibility(View.VISIBLE);
				mTextName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(AlbumEditor.this)
						.setMessage(mTextName.getText().toString())
						.setPositiveButton(R.string.ok, null).create().show();				
					}
				});
				mEditTextDescription.setHint(getString(R.string.KEEP_ORIGINAL_SETTINGS));
				
				mTextPrivilege.setTextColor(getResources().getColor(R.color.black_20));
				mLayoutPrivilege.setEnabled(false);
			}
			// album item given: load its info
			else{
				
				ItemFile item = (ItemFile) getIntent().getExtras().getSerializable("album_item");
				// Access and privilege are blanked until the task fills them; the request runs on
				// the thread pool and its onPostExecute updates the form.
				AlbumConfig.setAccess("");
				AlbumConfig.setPrivilege("");
				new TaskGetAlbumInfo(
						CGIController.getInstance(this),
						this,
						item.getAlbumID())
				.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
			}

		}else{
			// A new album hides the subfolder row, and access starts as Private to match spinner
			// index 0.
			mLayoutSubApplier.setVisibility(View.GONE);
			
			AlbumConfig.setName("");
			AlbumConfig.setDescription("");
			AlbumConfig.setAccess("Private");
			AlbumConfig.setPassword("");
			AlbumConfig.setPrivilege("");
			setAccessSpinner(0);
		}		
	}
	
	
	private void setToolBar(){
		if(getIntent().getExtras().getBoolean("isNew")==false){
			mToolbar.setTitle(R.string.EDIT_ALBUM);
		}else{
			mToolbar.setTitle(R.string.CREATE_NEW_ALBUM);
		}
		mToolbar.setBackground(getResources().getDrawable(R.drawable.rounded_corners_top_list_one));
		setSupportActionBar(mToolbar);		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    mToolbar.setOnMenuItemClickListener(onMenuItemClick);
	    // The up arrow goes through onBackPressed, so it clears the form the same way the back key
	    // does.
	    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	onBackPressed();
	        }
		});
	}
	
	private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
	    @Override
	    public boolean onMenuItemClick(MenuItem menuItem) {
	        switch (menuItem.getItemId()) {
	            case R.id.action_done:
	            	
	            	// The constant is the receiver, so a null access falls to the else branch; the
	            	// keep-original value "" does too, skipping the password checks.
	            	if("password".equalsIgnoreCase(AlbumConfig.CONFIG_ALBUM_ACCESS)){
	            		// When the two entries differ, only a toast is shown and AlbumConfig is
	            		// left unchanged.
	            		if(mEditTextPassword.getText().toString()
	            				.equalsIgnoreCase(mEditTextPasswordConfirm.getText().toString())){
	            		
	            			AlbumConfig.setName(mEditTextName.getText().toString());
	            			AlbumConfig.setDescription(mEditTextDescription.getText().toString());
	            			AlbumConfig.setPassword(mEditTextPassword.getText().toString());
	            			
	            			// The fields are already stored at this point, but an empty password
	            			// stops the save with a toast; example: access Password with both
	            			// boxes empty passes the match test and ends here.
	            			if(mEditTextPassword.getText().toString().equalsIgnoreCase("")){
	            				Toast.makeText(AlbumEditor.this, 
		    							getString(R.string.ENTER_PASSWORD), 
		    							Toast.LENGTH_SHORT).
		    							show();
	            			}else{
	            				
	    	            		if(getIntent().getExtras().getBoolean("isNew")==false){	    		
	    	            			UtilAlbumEditor.editAlbum(AlbumEditor.this);
	    		            	}else{
	    		    				// getString returns null when the extra is absent, so
	    		    				// createAlbum may receive null.
	    		    				String isFromSetting = getIntent().getExtras().getString("isFromSetting");
	    		    				UtilAlbumEditor.createAlbum(AlbumEditor.this,isFromSetting);
	    		            	}
	            			}
		
	            		}else{
	            			Toast.makeText(AlbumEditor.this, 
	    							getString(R.string.PASSOWORD_MISMATCH), 
	    							Toast.LENGTH_SHORT).
	    							show();
	            		}
	            		
	            	}else{
	            		
	            		// Without password access the confirm box is not checked, and whatever the
	            		// password box holds is still stored.
	            		AlbumConfig.setName(mEditTextName.getText().toString());
            			AlbumConfig.setDescription(mEditTextDescription.getText().toString());
            			AlbumConfig.setPassword(mEditTextPassword.getText().toString());

	            		if(getIntent().getExtras().getBoolean("isNew")==false){	    		
	            			UtilAlbumEditor.editAlbum(AlbumEditor.this);
		            	}else{
		    				String isFromSetting = getIntent().getExtras().getString("isFromSetting");
		    				UtilAlbumEditor.createAlbum(AlbumEditor.this,isFromSetting);
		            	}
	            	}
	            	
	                break;
	        }
	        // Returns true for every item, including ones other than done.
	        return true;
	    }
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_album, menu);
		return true;
	}
	
	
	private void setAccessSpinner(int mAccess){
		
		String[] mAccessArray1 = new String[] { 
				getString(R.string.PRIVATE),
				getString(R.string.PUBLIC), 
				getString(R.string.PASSWORD)};

		String[] mAccessArray2 = new String[] { 
				getString(R.string.PRIVATE),
				getString(R.string.PUBLIC), 
				getString(R.string.PASSWORD), 
				getString(R.string.KEEP_ORIGINAL_SETTINGS)};
		
		
		String[] mUseAccessArray;
		// Only index 3 adds the keep-original entry; any other index uses the three-entry list, so
		// setSelection(3) is only in range with the longer list.
		if(mAccess != 3){
			mUseAccessArray = mAccessArray1;
		}else{
			mUseAccessArray = mAccessArray2;
		}
		
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this,
				R.layout.spinner_textview);
		adapter.setDropDownViewResource(R.layout.spinner_textview_dropdown);
		
		for (int i = 0; i < mUseAccessArray.length; i++) {
			adapter.add(mUseAccessArray[i]);
		}

		mSpinnerAccess.setAdapter(adapter);
		mSpinnerAccess.setSelection(mAccess);
		
		
		// Maps each position back into AlbumConfig: 0 Private, 1 Public, 2 Password, 3 empty for
		// keep original. Position 2 also opens the password fields, and position 3 greys out and
		// disables the privilege row.
		mSpinnerAccess.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				if(position==2){
					mDrawerPassword.setVisibility(View.VISIBLE);
				}else{
					mDrawerPassword.setVisibility(View.GONE);
				}
				
				if(position == 3){
					mTextPrivilege.setTextColor(getResources().getColor(R.color.black_20));
					mLayoutPrivilege.setEnabled(false);
				}else{
					mTextPrivilege.setTextColor(getResources().getColor(R.color.black));
					mLayoutPrivilege.setEnabled(true);
				}

	            switch (position) {
		            case 0:	AlbumConfig.setAccess("Private");	break;
		            case 1:	AlbumConfig.setAccess("Public");	break;
		            case 2:	AlbumConfig.setAccess("Password");	break;
		            case 3:	AlbumConfig.setAccess("");	break;
		            
		            default: AlbumConfig.setAccess("Private"); break;
			    } 
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
	
	
	
	/**
	 * Takes a View to fit the click-handler signature; the album id is forwarded only in edit
	 * mode.
	 */
	public void goUserPrivilege(View v){
		Intent intent = new Intent(AlbumEditor.this, UserPrivilege.class);
		if(getIntent().getExtras().getBoolean("isNew")==false){
			intent.putExtra("albumId", getIntent().getExtras().getString("albumId"));
		}
		startActivity(intent);
	}
	
	
	@Override
	public void onBackPressed() {
		// Clears before finishing so the next editor opening starts from null fields rather than
		// this form's values.
		AlbumConfig.clearConfig();
		super.onBackPressed();
	}
	
	
	/**
	 * Extends an inner class of CGIController, so the constructor must bind it to a controller
	 * instance with the qualified super call.
	 */
	public class TaskGetAlbumInfo extends CGIController.TaskGetAlbumInfo{

		public TaskGetAlbumInfo(CGIController cgiController, Context context,
				String mAlbumId) {
			cgiController.super(context, mAlbumId);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			 
			// Nothing changes on failure, which leaves access and privilege blanked and the name
			// from AlbumConfig shown.
			if(success){
				AlbumConfig.setName(mName);
				AlbumConfig.setDescription(mDescription);
				AlbumConfig.setAccess(mAccess);
				AlbumConfig.setPassword("");
				AlbumConfig.setPrivilege("");
				
				// Example: a result access of "Public" selects index 1; any value other than
				// Private, empty or Public, such as Password, selects index 2 and opens the
				// password fields.
				if(mAccess.equalsIgnoreCase("Private")
						|| mAccess.equalsIgnoreCase("")){
					setAccessSpinner(0);
				}else if(mAccess.equalsIgnoreCase("Public")){
					setAccessSpinner(1);
				}else{
					setAccessSpinner(2);
					mDrawerPassword.setVisibility(View.VISIBLE);
				}
				
				// Text is set after the spinner so the form shows the loaded name and description;
				// the password boxes stay empty, matching the stored password reset above.
				mEditTextName.setText(mName);
				mEditTextDescription.setText(mDescription);
				
			}
		}		
	}
}
