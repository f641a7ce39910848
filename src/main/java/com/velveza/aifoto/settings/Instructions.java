/*
 * Shows six instruction images as full-screen swipeable pages, with a hint overlay that has a
 * title and message over the current page. onCreate sets up the hidden toolbar and the receiver,
 * then opens the pager at the launching intent's "position" extra. Each page change replaces the
 * overlay through setInstruction and broadcasts "filter_instruction" with action 2. This
 * activity's own receiver handles that broadcast by hiding the toolbar, while tapping an image
 * toggles the toolbar. The overlay's button leaves the screen via onBackPressed.
 */
package com.velveza.aifoto.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.ui.hacks.VelvezaViewPager;
import com.velveza.ui.utilities.UITool;
import com.github.amlcurran.showcaseview.ShowcaseView;

import java.util.ArrayList;

@SuppressLint({"DefaultLocale", "InflateParams"})
public class Instructions extends AppCompatActivity implements ViewPager.OnPageChangeListener {

	private Toolbar mToolbar;
	private VelvezaViewPager mViewPager;
	private BroadcastReceiver mReceiver;
	// The overlay now on screen, kept so setInstruction can hide it before showing the next one;
	// null until the first overlay appears.
	private ShowcaseView mShowcaseView;

	// Drawable ids in page order; the adapter takes both the page count and each page's image from
	// this list.
	private ArrayList<Integer> items;

	// Handler for the overlay's button: it hides the overlay and then leaves the activity, so
	// confirming any hint closes the whole screen.
	View.OnClickListener showcaseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mShowcaseView != null) {
				mShowcaseView.hide();
			}
			onBackPressed();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: findViews must run before setToolbar uses mToolbar. The launching
		// intent must carry extras, and "position" should be a page from 0 to 5; getInt yields 0
		// when that key is absent.
		super.onCreate(savedInstanceState);

		// set theme for layout
		this.setTheme(R.style.FullscreenTheme);
		// set fullscreen
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// set device orientation
		if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// set layout
		setContentView(R.layout.activity_instructions);

		// -----------------------------------------------------------------//

		// init data
		init();
		// find views
		findViews();
		// set views value and event
		setViews();
		// set toolbar
		setToolbar();
		// register receiver for toolbar visibility broadcasts
		setReceiver();
		// set view pager and position
		setViewPager(getIntent().getExtras().getInt("position"));

		// -----------------------------------------------------------------//

	}

	@Override
	protected void onPause() {
		super.onPause();
		UtilReconnection.getInstance(this).cancelDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UtilReconnection.getInstance(this).checkConnectionValid(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check skips unregistering when no receiver was registered; the receiver is
		// registered only in onCreate.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	private void init() {
	}

	private void findViews() {
		mToolbar = (Toolbar) findViewById(R.id.instruction_toolbar);
		mViewPager = (VelvezaViewPager) findViewById(R.id.view_pager);
	}

	private void setViews() {
	}

	private void setToolbar() {
		mToolbar.setTitle(R.string.INSTRUCTION);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setBackgroundColor(getResources().getColor(R.color.black_40));

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The toolbar starts hidden and is shown only when a page image is tapped.
		mToolbar.setVisibility(View.GONE);
	}

	private void setReceiver() {
		IntentFilter filter = new IntentFilter("filter_instruction");
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without an "action" extra reads as -1 and is ignored; only action 2,
				// sent by onPageSelected, is handled.
				int action = intent.getIntExtra("action", -1);
				switch (action) {
				case 2:
					// hide the toolbar if it is visible
					if (mToolbar.getVisibility() == View.VISIBLE) {
						Animation animation = AnimationUtils.loadAnimation(
								Instructions.this,
								R.anim.toper_disappear_translate);
						mToolbar.setAnimation(animation);
						mToolbar.setVisibility(View.GONE);
					}
					break;
				}
			}
		};
		registerReceiver(mReceiver, filter);
	}

	private void setViewPager(int position) {
		// The starting page's overlay is shown here directly, because the listener is attached
		// only after setCurrentItem, so onPageSelected never fires for that page.
		setInstruction(position);

		setGalleryList();
		ViewPagerAdapter adapter = new ViewPagerAdapter();
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(position);
		// Added last, so the jump to the starting page neither shows a second overlay nor
		// broadcasts the hide action.
		mViewPager.addOnPageChangeListener(this);

	}


	private void setGalleryList() {
		items = new ArrayList<>();

		items.add(R.drawable.teach_title_menu);
		items.add(R.drawable.teach_server);
		items.add(R.drawable.teach_switch);
		items.add(R.drawable.teach_gallery);
		items.add(R.drawable.teach_camera);
		items.add(R.drawable.teach_task_menu);
	}

	// Builds pages from items on demand; the returned view is itself the page key, which
	// isViewFromObject compares by identity and destroyItem removes.
	private class ViewPagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			int item = items.get(position);

			LayoutInflater inflater = LayoutInflater.from(Instructions.this);
			// Inflated with no parent, then attached to the pager container by the addView below.
			View view = inflater.inflate(R.layout.image_fullscreen, null);
			View fullscreen_image = view.findViewById(R.id.pager_item);

			((ImageView) fullscreen_image).setImageDrawable(getResources()
					.getDrawable(item));

			container.addView(view);

			fullscreen_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap flips the toolbar: if it is visible it slides out and becomes GONE,
					// otherwise it slides in; setAnimation attaches the animation that runs with
					// the change.
					if (mToolbar.getVisibility() == View.VISIBLE) {
						Animation animation = AnimationUtils.loadAnimation(
								Instructions.this,
								R.anim.toper_disappear_translate);
						mToolbar.setAnimation(animation);
						mToolbar.setVisibility(View.GONE);
					} else {
						Animation animation = AnimationUtils.loadAnimation(
								Instructions.this,
								R.anim.toper_appear_translate);
						mToolbar.setAnimation(animation);
						mToolbar.setVisibility(View.VISIBLE);
					}
				}
			});

			return view;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Swiping to a page replaces the hint, then broadcasts action 2 so the toolbar hides if it
		// was showing.
		setInstruction(position);

		Intent intent = new Intent("filter_instruction");
		Bundle b = new Bundle();
		b.putInt("action", 2);
		intent.putExtras(b);
		sendBroadcast(intent);
	}
	private void setInstruction(int position) {
		// Any existing overlay is hidden first, even for page 1, which shows none.
		if (mShowcaseView != null) {
			mShowcaseView.hide();
		}

		String title = "";
		String msg = "";

		String instructions[] = new String[] {
				getString(R.string.SERVER_LOGIN)+ " / "
				+getString(R.string.SERVER_LOGOUT),
				getString(R.string.INSTRUCTIONS_SWIPE_ONLINE_OFFLINE),
				getString(R.string.INSTRUCTIONS_BROWSING_PHOTO),
				getString(R.string.INSTRUCTIONS_CAMERA_UPLOAD_DST),
				getString(R.string.INSTRUCTIONS_EDIT_TASK),
				getString(R.string.CAMERA_INSTANT_UPLOAD),
		};

		// From page 2 onward the title is instructions[position - 1], because page 1 has no hint;
		// for example, position 3 gives the INSTRUCTIONS_BROWSING_PHOTO title with the
		// INSTRUCTIONS_FULLSCREEN message.
		switch (position) {
		case 0:
			title = instructions[0];
			msg = getString(R.string.INSTRUCTIONS_SERVER_MANAGEMENT);
			break;
		case 1:
			// Returning here keeps mShowcaseView pointing at the overlay that was just hidden.
			return;
		case 2:
			title = instructions[1];
			msg = getString(R.string.INSTRUCTIONS_ALBUM_SWITCH);
			break;
		case 3:
			title = instructions[2];
			msg = getString(R.string.INSTRUCTIONS_FULLSCREEN);
			break;
		case 4:
			title = instructions[3];
			msg = getString(R.string.INSTRUCTIONS_CAMERA);
			break;
		case 5:
			title = instructions[4];
			msg = getString(R.string.INSTRUCTIONS_EDIT);
			break;
		case 6:
			title = instructions[5];
			msg = getString(R.string.INSTRUCTIONS_INSTANT_UPLOAD_DETAIL);
			break;
		}

		// The new overlay is stored so the next page change, or its own button, can hide it.
		mShowcaseView = UITool.showCaseView(this, null, title, msg, showcaseClickListener, false, getString(R.string.ok));
	}
}
