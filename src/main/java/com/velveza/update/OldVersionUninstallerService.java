/*
 * Background service that takes a "package_name" extra, looks for the matching package among
 * launcher apps, and if it is installed shows a system-alert dialog offering to uninstall it.
 * checkOldVersion does the search unless the "isOldVersionChecked" flag in the "uninstall"
 * preferences is set, and showConfirmUninstallDialog builds the dialog, whose checkbox writes that
 * flag so later starts skip the search. The yes button sends ACTION_DELETE intents; both buttons,
 * and the case where nothing is found, call onDestroy, which stops the service.
 */
package com.velveza.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velveza.library.login.R;

import java.util.List;

@SuppressLint("InflateParams")
public class OldVersionUninstallerService extends Service {

	public static final String ACTION = "com.velveza.update.OldVersionUninstallerService";
	/**
	 * Static, and overwritten on each start that brings a non-null intent.
	 */
	static  String package_name;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent carries no package name, so the service stops itself instead of searching.
		if(intent!=null){
			package_name = intent.getStringExtra("package_name");
			checkOldVersion(package_name);
		}
		else{
			onDestroy();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Because onDestroy is also called directly from the code paths that finish, stopSelf
			// here is what actually asks the system to stop the service.
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void checkOldVersion(String app_name){
		
		SharedPreferences pref = getSharedPreferences("uninstall", MODE_PRIVATE);
		// Once the user has ticked the checkbox in an earlier dialog, no search or dialog happens.
		if (pref.getBoolean("isOldVersionChecked", false)) {
			onDestroy();
		} else {
			Intent intent_package= new Intent(Intent.ACTION_MAIN, null);
			intent_package.addCategory(Intent.CATEGORY_LAUNCHER);
			// Lists every activity matching MAIN with the LAUNCHER category; one package can
			// appear several times, which is harmless because the flags are only ever set to true.
			List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities( intent_package, 0);
			boolean isFound = false;
			boolean isFound_tab = false;
			for(int i=0;i<pkgAppsList.size();i++)
			{
				ResolveInfo infoItem = pkgAppsList.get(i);
				String pkgname = infoItem.activityInfo.packageName;

				// Either download-center name tracks the base and tab packages separately; each
				// other known name matches only itself, and an unknown name leaves both flags
				// false.
				if (app_name.equalsIgnoreCase("as.arc.downloadcenter")||
					app_name.equalsIgnoreCase("as.arc.downloadcenter.tab")){
					if(pkgname.equalsIgnoreCase("as.arc.downloadcenter"))
						isFound = true;
					else if(pkgname.equalsIgnoreCase("as.arc.downloadcenter.tab"))
						isFound_tab = true;
				}
				else if(app_name.equalsIgnoreCase("aiphoto.init")){
					if(pkgname.equalsIgnoreCase(app_name))
						isFound=true;
				}
				else if(app_name.equalsIgnoreCase("aimusics.main")){
					if(pkgname.equalsIgnoreCase(app_name))
						isFound=true;
				}
				else if(app_name.equalsIgnoreCase("as.arc.aicontrol")){
					if(pkgname.equalsIgnoreCase(app_name))
						isFound=true;
				}
				
			}
			
		
			// With the base and tab packages both installed, the dialog gets the combined marker
			// "AiDownload"; for example, a request for the tab name with only the tab installed
			// leaves isFound false and isFound_tab true, and reaches the dialog for the tab
			// package below.
			if(isFound){
				if(app_name.equalsIgnoreCase("as.arc.downloadcenter")||
				   app_name.equalsIgnoreCase("as.arc.downloadcenter.tab"))
					if(isFound_tab){
						showConfirmUninstallDialog(this,"AiDownload");
					}
					else{	
						showConfirmUninstallDialog(this,app_name);
					}
				else		
					showConfirmUninstallDialog(this,app_name);
			}
			else{
				if(isFound_tab){
					showConfirmUninstallDialog(this,"as.arc.downloadcenter.tab");
				}
			}
			
			
			// With no match the service stops at once; otherwise it stays running until a dialog
			// button calls onDestroy.
			if(!isFound && !isFound_tab){
				onDestroy();
			}
		}
		
	}
	//Uninstall
	public void showConfirmUninstallDialog(final Context context, final String package_name) {
		SharedPreferences pref = getSharedPreferences("uninstall", MODE_PRIVATE);
		final SharedPreferences.Editor editor = pref.edit();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.CONFIRMATION));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "AiDownload" is the combined marker chosen above, and it opens the system
				// uninstall screen for both packages, one after the other.
				if(package_name.equalsIgnoreCase("AiDownload")){
					Intent intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(Uri.parse("package:as.arc.downloadcenter"));
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// service context rather than an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					Intent intent_tab = new Intent(Intent.ACTION_DELETE);
					intent_tab.setData(Uri.parse("package:as.arc.downloadcenter.tab"));
					intent_tab.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent_tab);
				}
				else{
					Intent intent = new Intent(Intent.ACTION_DELETE);
					intent.setData(Uri.parse("package:"+package_name));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				
				onDestroy();
			}
		});

		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDestroy();
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View convertView = inflater.inflate(R.layout.custom_dialog_uninstall_old_version, null);
		builder.setView(convertView);
		
		TextView msg = (TextView) convertView.findViewById(R.id.dialog_message);
		String appName = "";
		// Maps the package, or the combined marker, to the display name shown in the message; an
		// unmatched name leaves it empty.
		if(package_name.equalsIgnoreCase("as.arc.downloadcenter") || 
				package_name.equalsIgnoreCase("as.arc.downloadcenter.tab") || 
				package_name.equalsIgnoreCase("AiDownload"))
			appName = "AiDownload";
		else if(package_name.equalsIgnoreCase("aiphoto.init"))
			appName = "AiFoto";
		else if(package_name.equalsIgnoreCase("aimusics.main"))
			appName = "AiMusic";
		else if(package_name.equalsIgnoreCase("as.arc.aicontrol"))
			appName = "AiMaster";
		
		msg.setText(getString(R.string.INFO_UNINSTALL_OLD_VERSION,appName));
		
		CheckBox mCheckBox = (CheckBox)convertView.findViewById(R.id.dialog_submsg_checkbox);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Every toggle writes the flag and commits it straight away, so unticking resets
				// it to false before any button is pressed.
				if (isChecked) {
					editor.putBoolean("isOldVersionChecked", true);
				} else {
					editor.putBoolean("isOldVersionChecked", false);
				}
				editor.commit();				
				
			}
		});
		
		AlertDialog dialog = builder.create();
		// TYPE_SYSTEM_ALERT lets a service show a window without an activity, which needs the
		// system alert window permission; because the dialog is not cancelable, only its two
		// buttons close it, and both stop the service.
		dialog.getWindow().setType(android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCancelable(false);
		dialog.show();

	}
	
}
