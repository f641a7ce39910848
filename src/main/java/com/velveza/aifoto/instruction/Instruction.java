/*
 * Activity that runs an instruction walkthrough in a ViewPager. Intent extras carry three strings,
 * each joined with "_,_" (image resource id, title, content), plus a "position". A position of -1
 * marks a first launch: it starts at page 0, offers skip, and renders the last entry as a finish
 * page. Any other position drops the first and last entries, opens at that index and adds a
 * toolbar with up navigation. onPageSelected keeps mCurrentIndex and the button states in step,
 * and goNext, goBack and goSkip all route through it. goNas and goLocal close with distinct result
 * codes.
 */
package com.velveza.aifoto.instruction;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.Button;
import android.widget.RelativeLayout;

import com.velveza.aifoto.R;
import com.velveza.aifoto.utilities.TouchImageViewNeo;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.ui.hacks.VelvezaViewPager;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.EllipsizingTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class Instruction extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    public static String INSTRUCTION_SHOWED = "instruction_showed";
    public static String ID_LIST_IMAGE = "id_list_image";
    public static String ID_LIST_TITLE = "id_list_title";
    public static String ID_LIST_CONTENT = "id_list_content";
    private RelativeLayout mIntroStartLayout;
    private VelvezaViewPager mViewPager;
    private ViewPagerAdapter mAdapter;
    private PageIndicator mPageIndicator;
    private ArrayList<ItemInstruction> mListInstruction;
    private Button mButtonSkip;
    private Button mButtonNext;
    private Button mButtonBack;
    private String[] mArrayImage;
    private String[] mArrayTitle;
    private String[] mArrayContent;
    private int mCurrentIndex = 0;
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    private SharedPreferences pref;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is requested before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        double deviceInch = UITool.getDeviceInch(this);
        // Devices at or below UITool.ROTATE_DEVICE_INCH are locked to portrait.
        if (deviceInch <= UITool.ROTATE_DEVICE_INCH) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.instruction);

        // findViews must precede initContent, which toggles buttons. initContent must precede
        // setViewPager, whose adapter reads mListInstruction and mCurrentIndex.
        init();
        findViews();
        initContent();
        setViewPager(mCurrentIndex);
        if (!isFirstLaunch()) {
            setToolbar();
        }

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
    }

    /**
     * Requires non-null extras. A missing "position" reads as 0, so it counts as not a first
     * launch.
     */
    private boolean isFirstLaunch() {
        return getIntent().getExtras().getInt("position") == -1;
    }

    private void init() {

        // The shown flag is written on every open, not only the first, and commit writes
        // synchronously.
        pref = getSharedPreferences("pref_instruction", MODE_PRIVATE);
        SharedPreferences.Editor _editor = pref.edit();
        _editor.putBoolean(INSTRUCTION_SHOWED, true);
        _editor.commit();
    }


    private void findViews() {
        mViewPager = (VelvezaViewPager) findViewById(R.id.instruction_navigate_viewpager);
        mPageIndicator = (PageIndicator) findViewById(R.id.indicator);
        mButtonNext = (Button) findViewById(R.id.btn_next);
        mButtonSkip = (Button) findViewById(R.id.btn_skip);
        mIntroStartLayout = (RelativeLayout) findViewById(R.id.layout_instruction);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mButtonBack = (Button) findViewById(R.id.btn_back);

    }

    private void setToolbar() {
        mToolbar.setVisibility(View.VISIBLE);
        mToolbar.setTitle(R.string.INSTRUCTION);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initContent() {

        String _list_image = getIntent().getExtras().getString(ID_LIST_IMAGE);
        String _list_title = getIntent().getExtras().getString(ID_LIST_TITLE);
        String _list_content = getIntent().getExtras().getString(ID_LIST_CONTENT);

        // The title and content strings need at least as many parts as the image string, or
        // arrayToArrayList indexes past their ends.
        mArrayImage = _list_image.split("_,_");
        mArrayTitle = _list_title.split("_,_");
        mArrayContent = _list_content.split("_,_");

        // -1 maps to page 0; any other value is used as the index into the trimmed list.
        mCurrentIndex = getIntent().getExtras().getInt("position") == -1 ? 0 : getIntent().getExtras().getInt("position");

        arrayToArrayList(mArrayImage, mArrayTitle, mArrayContent);
        if (!isFirstLaunch()) {
            mButtonSkip.setVisibility(View.GONE);
            mButtonSkip.setEnabled(false);
            // Back is hidden and disabled when opening on the first page.
            mButtonBack.setVisibility(mCurrentIndex == 0 ? View.INVISIBLE : View.VISIBLE);
            mButtonBack.setEnabled(mCurrentIndex == 0 ? false : true);
        }

    }

    private void arrayToArrayList(String[] ArrayImage, String[] ArrayTitle, String[] ArrayContent) {
        mListInstruction = new ArrayList<>();

        for (int i = 0; i < ArrayImage.length; i++) {
            ItemInstruction mItemInstruction = new ItemInstruction();
            mItemInstruction.setImage(ArrayImage[i]);
            mItemInstruction.setTitle(ArrayTitle[i]);
            mItemInstruction.setContent(ArrayContent[i]);
            mListInstruction.add(mItemInstruction);
        }

        // Needs at least two entries. For example, five entries on a later launch keep original
        // entries 1 to 3 as pages 0 to 2.
        if (!isFirstLaunch()) {
            mListInstruction.remove(0);
            mListInstruction.remove(mListInstruction.size() - 1);
        }
    }

    private void setViewPager(int currentIndex) {
        mAdapter = new ViewPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mPageIndicator.setViewPager(mViewPager);
        // The listener is added after setCurrentItem, so this initial jump does not run
        // onPageSelected.
        mViewPager.setCurrentItem(currentIndex);
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        switch (state) {
            case ViewPager.SCROLL_STATE_SETTLING:

                break;
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {

        // Called by pager swipes and directly by the buttons; setCurrentItem moves the pager for
        // the button path.
        mCurrentIndex = arg0;

        mViewPager.setCurrentItem(mCurrentIndex);
        if (isFirstLaunch()) {
            // On first launch the last page (the finish page) shows back and hides skip and next;
            // every other page shows skip and next and hides back.
            if (mCurrentIndex == mListInstruction.size() - 1) {
                mButtonBack.setVisibility(View.VISIBLE);
                mButtonSkip.setVisibility(View.GONE);
                mButtonNext.setVisibility(View.INVISIBLE);
                mButtonNext.setEnabled(false);
            } else {
                mButtonBack.setVisibility(View.GONE);
                mButtonSkip.setVisibility(View.VISIBLE);
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonNext.setEnabled(true);
            }

        } else {
            mButtonSkip.setVisibility(View.GONE);
            // On later launches back is off on the first page and next is off on the last page.
            if (mCurrentIndex == 0) {
                mButtonBack.setVisibility(View.INVISIBLE);
                mButtonBack.setEnabled(false);
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonNext.setEnabled(true);
            } else if (mCurrentIndex == mListInstruction.size() - 1) {
                mButtonBack.setVisibility(View.VISIBLE);
                mButtonBack.setEnabled(true);
                mButtonNext.setVisibility(View.INVISIBLE);
                mButtonNext.setEnabled(false);
            } else {
                mButtonBack.setVisibility(View.VISIBLE);
                mButtonBack.setEnabled(true);
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonNext.setEnabled(true);
            }

        }

    }

    @Override
    public void onBackPressed() {
        // On first launch, back behaves like skip; otherwise the activity closes normally.
        if (isFirstLaunch())
            goSkip(null);
        else
            super.onBackPressed();
    }

    /**
     * Jumps to the final page, or to the one before it if already there. For example, with 4
     * pages, index 1 goes to 3 and index 3 goes to 2.
     */
    public void goSkip(View v) {
        if (mCurrentIndex == mListInstruction.size() - 1) {
            onPageSelected(mListInstruction.size() - 2);
        } else
            onPageSelected(mListInstruction.size() - 1);

    }

    public void goNext(View v) {
        if (mCurrentIndex != mListInstruction.size() - 1) {
            // Pre-increment stores the new index before onPageSelected assigns it again.
            onPageSelected(++mCurrentIndex);
        }
    }
    public void goBack(View v) {
          onPageSelected(--mCurrentIndex);

    }

    public void goNas(View v) {
        // Closes with an empty intent; the caller tells the two exits apart by result code only.
        setResult(3004, new Intent());
        finish();
    }

    public void goLocal(View v) {
        setResult(3003, new Intent());
        finish();
    }

    private class ViewPagerAdapter extends PagerAdapter {

        public ViewPagerAdapter() {

        }

        @Override
        public int getCount() {
            return mListInstruction.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            // On first launch the last position uses the finish layout, which shows only the
            // title; every other page uses the item layout.
            if (position >= mListInstruction.size() - 1 && isFirstLaunch()) {
                view = LayoutInflater.from(Instruction.this).inflate(R.layout.intro_finish, null);
                EllipsizingTextView mTitle = (EllipsizingTextView) view.findViewById(R.id.text_finish);
                mTitle.setText(mListInstruction.get(position).getTitle());
            } else {
                view = LayoutInflater.from(Instruction.this).inflate(R.layout.item_instruction, null);
                TouchImageViewNeo mImage = (TouchImageViewNeo) view.findViewById(R.id.image_instruction);
                EllipsizingTextView mTitle = (EllipsizingTextView) view.findViewById(R.id.text_title);
                EllipsizingTextView mContent = (EllipsizingTextView) view.findViewById(R.id.text_content);

                //////image
                mImage.setImageResource(Integer.parseInt(mListInstruction.get(position).getImage()));

                //////title
                if(mListInstruction.get(position).getTitle().equalsIgnoreCase(getString(R.string.SERVER_LOGIN)))
                    mTitle.setText(mListInstruction.get(position).getTitle()+"/"+getString(R.string.SERVER_LOGOUT));
                else
                    mTitle.setText(mListInstruction.get(position).getTitle());

                //////content
                mContent.setText(mListInstruction.get(position).getContent());


            }
            // The same view is added and returned, so the identity check in isViewFromObject
            // matches it and destroyItem can remove it.
            container.addView(view);
            return view;
        }
    }

    /**
     * Holder for one page; mImage holds a drawable resource id as text.
     */
    public class ItemInstruction {
        String mImage;
        String mTitle;
        String mContent;

        public String getImage() {
            return mImage;
        }

        public void setImage(String image) {
            this.mImage = image;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String content) {
            this.mContent = content;
        }


    }
}
