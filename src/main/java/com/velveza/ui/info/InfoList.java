package com.velveza.ui.info;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.library_velveza_ui.R;
import com.velveza.ui.utilities.UITool;

import java.util.ArrayList;

public class InfoList extends AppCompatActivity
{
	
	private ListView mListView;
	private ArrayList<ObjInfo> mList;
	private String mCurrentVersion = "";
	private String mOnlineVersion = "";
	private String mCopyRight = "";
	private InfoListAdapter mInfoListAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Devices at or below UITool.ROTATE_DEVICE_INCH are locked to portrait, while larger ones
		// keep the default orientation.
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_info_ist);
		
		init();
		setToolBar();
		findViews();
		getCurrentVersion();
		setViews();
	}
	
	private void init()
	{
		mList = new ArrayList<ObjInfo>();
		mInfoListAdapter = new InfoListAdapter(this);
	}
	
	private void findViews()
	{
		mListView = (ListView) findViewById(R.id.info_list);
	}
	
	private void setViews()
	{
		buildInfoList();
		mListView.setAdapter(mInfoListAdapter);
	}
	
	private void setToolBar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.INFO);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override 
            public void onClick(View v)
            {
            	InfoList.this.finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
	}
	
    private void getOnlineVersion()
    {
    	// Runs VersionChecker, whose result is used only to trigger a list rebuild on the UI
    	// thread.
    	new VersionChecker().execute();
    }
    
    /**
     * Does no network work: doInBackground hands back the stored mOnlineVersion, and onPostExecute
     * rebuilds mList and notifies the adapter so the rows redraw.
     */
    public class VersionChecker extends AsyncTask<String, String, String>
    {
    	@Override
		protected String doInBackground(String... params)
		{
    		// Returns the currently known online version
			return mOnlineVersion;
		}
    	
    	@Override
    	protected void onPostExecute(String result)
    	{
			super.onPostExecute(result);
			buildInfoList();
			mInfoListAdapter.notifyDataSetChanged();
    	}
    }
	
	private void getCurrentVersion()
	{
		PackageManager manager = this.getPackageManager();
		try
		{
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			mCurrentVersion = info.versionName;
			int appCode = info.versionCode;
			// Integer division keeps the leading digits of versionCode: with a code of 12345678,
			// this package gets 12 and every other package gets 123.
			if (getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
			{
				mCopyRight =  "© " + appCode / 1000000 + " Example Company. All Rights Reserved.";
			}
			else
			{
				mCopyRight =  "© " + appCode / 100000 + " Example Company. All Rights Reserved.";
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the lookup fails, mCurrentVersion and mCopyRight stay empty strings, so their
			// rows show blank text.
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces five entries in this order: current version, blank spacer, privacy, terms, blank
	 * spacer. The case 1 item is built but never added, so adapter position 1 is the spacer
	 * produced by case 2.
	 */
	private void buildInfoList()
	{
		mList.clear();
		ObjInfo mItem;
		for (int i = 0; i < 6; ++i)
		{
			mItem = new ObjInfo();
			switch (i) {
			case 0:
				mItem.setTitle(getString(R.string.C_VERSION));
				mItem.setSubtitle(mCurrentVersion);
				mList.add(mItem);
				break;
			case 1:
				// Online version entry is prepared but not added to the list
				mItem.setTitle(getString(R.string.O_VERSION));
				// Falls back to the current version when no online version is known.
				mItem.setSubtitle(
						mOnlineVersion.equalsIgnoreCase("") ? 
								mCurrentVersion : mOnlineVersion);
				break;
			case 2:
				mItem.setTitle(null);
				mItem.setSubtitle(null);
				mList.add(mItem);
				break;
			case 3:
				mItem.setTitle(getString(R.string.PRIVACY_STATEMENT));
				mItem.setSubtitle(null);
				mList.add(mItem);
				break;
			case 4:
				mItem.setTitle(getString(R.string.TERM_OF_USE));
				mItem.setSubtitle(null);
				mList.add(mItem);
				break;
			case 5:
				mItem.setTitle(null);
				mItem.setSubtitle(null);
				mList.add(mItem);
				break;
			default:
				break;
			}
		}
	}
	
	private void goGooglePlay()
	{
		// Does nothing when the current and online versions match, ignoring case. Otherwise it
		// opens the store page through the market scheme, and if no app handles that intent, it
		// retries with the web URL.
		if (!mCurrentVersion.equalsIgnoreCase(mOnlineVersion))
		{
			try
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getPackageName())));
			}
			catch (ActivityNotFoundException anfe)
			{
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ getPackageName())));
			}
		}
	}

	/**
	 * Holds the data for one row; a null title marks a spacer row, and a null subtitle hides the
	 * subtitle view.
	 */
	class ObjInfo 
	{
		private String mTitle;
		private String mSubtitle;
		
		public String getTitle()
		{
			return mTitle;
		}
		public void setTitle(String mTitle)
		{
			this.mTitle = mTitle;
		}
		public String getSubtitle()
		{
			return mSubtitle;
		}
		public void setSubtitle(String mSubtitle)
		{
			this.mSubtitle = mSubtitle;
		}
	}
	
	private class InfoListAdapter extends BaseAdapter
	{

		private LayoutInflater inflater;
		
		public InfoListAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount()
		{
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mList == null ? null : mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			if (position == 4)
				return 1;
			if (mList.get(position).getTitle() == null)
				return 2;
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			ItemHolder mHolder;
			// Inflates and caches the child views only for a fresh row; recycled rows reuse the
			// holder stored in the view's tag.
			if (convertView == null)
			{
				mHolder = new ItemHolder();
				// The last row shows the copyright text
				if (position == 4)
				{
					convertView = inflater.inflate(R.layout.list_item_copyright, null);
					mHolder.mTitle = (TextView) convertView.findViewById(R.id.text_copyright);
				}
				else
				{
					convertView = inflater.inflate(R.layout.list_item_infos, null);
					mHolder.mContent = (RelativeLayout) convertView.findViewById(R.id.layout_content);
					mHolder.mTitle = (TextView) convertView.findViewById(R.id.text_title);
					mHolder.mSubtitle = (TextView) convertView.findViewById(R.id.text_subtitle);
					mHolder.mIconNext = (ImageView) convertView.findViewById(R.id.ic_action_next);
				}
				convertView.setTag(mHolder);
			}
			else
				mHolder = (ItemHolder) convertView.getTag();
			
			if (position == 4)
			{
				mHolder.mTitle.setText(mCopyRight);
			}
			else
			{
				if (mList.get(position).getTitle() == null)
				{
					// Spacer rows hide the title and shrink the content area to the
					// list_margin_horizontal dimension in pixels, with a flat info_background
					// colour.
					mHolder.mTitle.setVisibility(View.GONE);
					RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) mHolder.mContent.getLayoutParams();
					mParams.height = getResources().getDimensionPixelSize(R.dimen.list_margin_horizontal);
					mHolder.mContent.setLayoutParams(mParams);
					mHolder.mContent.setBackgroundColor(getResources().getColor(R.color.info_background));
				}
				else
				{	
					// Position 0 gets the fully rounded shape, position 3 the bottom-rounded one,
					// and any other titled row (position 2) the top-rounded one.
					if (position == 0)
						mHolder.mContent.setBackground(getResources().getDrawable(R.drawable.rounded_corners));
					else if(position == 3)
						mHolder.mContent.setBackground(getResources().getDrawable(R.drawable.rounded_corners_info_bottom));
					else
						mHolder.mContent.setBackground(getResources().getDrawable(R.drawable.rounded_corners_info_top));
					mHolder.mTitle.setText(mList.get(position).getTitle());
					mHolder.mTitle.setVisibility(View.VISIBLE);
				}
				// A row without a subtitle shows the next arrow only when it has a title; a row
				// with a subtitle, such as the version row, hides the arrow.
				if (mList.get(position).getSubtitle() == null)
				{
					mHolder.mSubtitle.setVisibility(View.GONE);
					if (mList.get(position).getTitle() == null)
						mHolder.mIconNext.setVisibility(View.GONE);
					else
						mHolder.mIconNext.setVisibility(View.VISIBLE);
				}
				else
				{
					mHolder.mSubtitle.setText(mList.get(position).getSubtitle());
					mHolder.mSubtitle.setVisibility(View.VISIBLE);
					mHolder.mIconNext.setVisibility(View.GONE);
				}
				// The listener is replaced on every bind, and because position is final each
				// closure acts on its own row: 0 opens the about dialog, 1 calls goGooglePlay, and
				// 2 and 3 open InfoWebpage with isPrivacy set to true or false.
				mHolder.mContent.setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						if (position == 0)
							showInfoDialog();
						if (position == 1)
							goGooglePlay();
						if (position == 2)
						{
							Intent intent = new Intent(InfoList.this, InfoWebpage.class);
							intent.putExtra("isPrivacy", true);
							startActivity(intent);
						}
						if (position == 3)
						{
							Intent intent = new Intent(InfoList.this, InfoWebpage.class);
							intent.putExtra("isPrivacy", false);
							startActivity(intent);
						}
					}
				});
			}

			return convertView;
		}

		private class ItemHolder
		{	
			RelativeLayout mContent;
			ImageView mIconNext;
			TextView mTitle, mSubtitle;
		}
		
		/**
		 * Reads the package info again instead of using mCurrentVersion; if the lookup fails, the
		 * version stays null and the code stays 0.
		 */
		private void showInfoDialog()
		{	
			AlertDialog.Builder dialog = new AlertDialog.Builder(InfoList.this);
			dialog.setTitle(R.string.app_name);
			LayoutInflater inflater = LayoutInflater.from(InfoList.this);
			View convertView = (View) inflater.inflate(R.layout.aboutus, null);
			dialog.setView(convertView);
			TextView textVersion = (TextView) convertView.findViewById(R.id.textVersion);
			TextView copy_right = (TextView) convertView.findViewById(R.id.copy_right);
			
			PackageManager manager = getPackageManager();
			String appVersion = null;
			int appCode = 0;
			try
			{
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				appVersion = info.versionName;
				appCode = info.versionCode;
			}
			catch (PackageManager.NameNotFoundException e1)
			{
				e1.printStackTrace();
			}
			String appCodeVersion = String.valueOf(appCode);
			String copyRight;
			// Uses the same per-package divisor as getCurrentVersion, but the text omits the
			// rights sentence.
			if (getPackageName().equalsIgnoreCase("com.velveza.aifoto"))
				 copyRight =  "© " + appCode / 1000000 + " Example Company.";
			else
			 copyRight =  "© " + appCode / 100000 + " Example Company.";

			// Shows the version name followed by the version code from its fifth digit on; for
			// example, version 1.0 with code 12345678 gives "1.0  (5678)".
			textVersion.setText(appVersion + "  (" + appCodeVersion.substring(4) + ")");
			copy_right.setText(copyRight);
			
			// The negative button has no listener, so pressing OK just dismisses the dialog.
			dialog.setNegativeButton(R.string.OK, null);
			dialog.show();
		}
	}
}
