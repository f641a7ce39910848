/*
 * Shows the comments on one photo over a full-screen background image, loads them with a
 * background task, and lets the user add and delete comments. onCreate binds the views, then reads
 * the photo item from the intent and starts TaskGetInfo. The three task subclasses copy their
 * results into this activity's fields and hand the list to CommentAdapter. The adapter shows the
 * delete and mail icons per row according to the signed-in account and the privilege returned with
 * the list. The add and delete dialogs start new tasks that refresh the same adapter.
 */
package com.velveza.aifoto.photo_edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.OnScrollListener;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velveza.aifoto.MainActivity;
import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemComment;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.TypeFaces;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.aifoto.fragments.FragmentOnlinePhoto;
import com.velveza.aifoto.utilities.LocalTool;
import com.velveza.aifoto.utilities.UtilReconnection;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.UserPrivilege;
import com.velveza.ui.login.ParamHolder;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class Comments extends AppCompatActivity {

	private Toolbar mToolbar;
	private RecyclerView mRecyclerView;
	private CustomFloatingActionButton mFab;
	private LinearLayoutManager mLinearLayoutManager;
	private CommentAdapter mCommentAdapter;
		
	private ItemFile mItem;
	private String mAlbumID;
	private String mPhotoID;
	private String mCommentNow;
	private String mSessionUserId;
	/**
	 * Stays 0 until TaskGetInfo finishes, so rows bound before then use the non-manager rules.
	 */
	private int mPrivilege = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The window flags and theme are set before setContentView so the layout is inflated full
        // screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setTheme(R.style.FullscreenTheme);
        // Devices whose size is at or below the UITool threshold are locked to portrait; larger
        // ones may rotate.
        if (UITool.getDeviceInch(this) <= UITool.ROTATE_DEVICE_INCH) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_photo_comments);
        
        // findViews must run before setViews and setToolbar, which use mFab and mToolbar;
        // getCommentIDs goes last because its task fills the RecyclerView that setViews prepares.
        init();
        findViews();
        setViews();
        setToolbar();
        getCommentIDs();
	}

	private void init() {
	}
	
	private void findViews() {
		mToolbar = (Toolbar) findViewById(R.id.comment_toolbar);		
		mRecyclerView = (RecyclerView) findViewById(R.id.comment_recycler_view);
		mFab = (CustomFloatingActionButton) findViewById(R.id.comment_fab);
	}
	
	private void setViews() {
    	SharedPreferences sp = getSharedPreferences("info", Context.MODE_PRIVATE);
		String info_path = sp.getString("info_path", "");	
		// The disk and memory cache entries for this path are removed first, so displayImage reads
		// the current file rather than an older cached copy stored under the same key.
		File imageFile = ImageLoader.getInstance().getDiskCache().get("file://" + info_path);
        if (imageFile.exists()) {
        	imageFile.delete();
        }
		MemoryCacheUtils.removeFromCache("file://" + info_path, ImageLoader.getInstance().getMemoryCache());
		ImageLoader.getInstance().displayImage("file://"+ info_path, (ImageView) findViewById(R.id.comment_background) ,
				UITool.setBitmapOptions(UITool.getScreenWidth(this), UITool.getScreenHeight(this), true, true, R.drawable.ic_loading, R.drawable.ic_loading, R.drawable.ic_loading));
		mFab.setIcon(R.drawable.fab_add);
		mFab.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showNewCommentDialog();
			}
		});
		// The layout manager is attached here, but the adapter is only set once a task returns.
		setRecyclerViewManager();
	}
	
	private void setToolbar() {
		mToolbar.setTitle(getString(R.string.COMMENT));
		mToolbar.setTitleTextColor(getResources().getColor(R.color.white));
		mToolbar.setBackgroundColor(getResources().getColor(R.color.black_40));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mToolbar.setNavigationOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});		
	}
	
	protected void onPause() {
		super.onPause();
		// Any reconnection dialog is cancelled while paused; onResume checks the connection again.
		UtilReconnection.getInstance(this).cancelDialog();
	}
	
	protected void onResume() {
        super.onResume();
 		UtilReconnection.getInstance(Comments.this).checkConnectionValid(Comments.this);
	}
	
	private void getCommentIDs() {
		// The intent that starts this activity must carry a Serializable "item" extra; the album
		// and photo IDs come from it.
		mItem = (ItemFile)getIntent().getExtras().getSerializable("item");
   		if (MainActivity.currentFragment instanceof FragmentOnlinePhoto) {
   			mAlbumID = mItem.getAlbumID();
   		} else {
   			mAlbumID = mItem.getAlbumID();
   		}
   		mPhotoID = mItem.getPhotoID();
   		getCommentList();
	}
	
	private void getCommentList() {
		// Runs on the shared thread pool; the result arrives in TaskGetInfo.onPostExecute.
		new TaskGetInfo(CGIController.getInstance(this),this,mAlbumID,mPhotoID).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void setRecyclerViewManager() {
		mRecyclerView.addOnScrollListener(onListScroll);
		mLinearLayoutManager = new LinearLayoutManager(this);	
		// Fixed size is allowed because rows are added or removed only by swapping the whole list.
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(mLinearLayoutManager);
	}
		
	private void showConfirmDeleteDialog(final ItemComment item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.CONFIRMATION));
        builder.setMessage(getString(R.string.COMMENT_DELETE_MSG));      
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.dismiss();
        	}
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// Uses the IDs of the photo this screen was opened for, not the comment's own
        		// fields.
        		new TaskDeleteComment(CGIController.getInstance(Comments.this),Comments.this, item,mItem.getAlbumID(),mItem.getPhotoID()).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Hides the add button while the list is being dragged or is settling after a fling, and shows
	 * it again once scrolling stops.
	 */
	private OnScrollListener onListScroll = new OnScrollListener() {	
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			super.onScrollStateChanged(recyclerView, newState);
			switch(newState) {
				case RecyclerView.SCROLL_STATE_IDLE:
					mFab.show();
					break;
				case RecyclerView.SCROLL_STATE_DRAGGING:
					mFab.hide();
					break;
				case RecyclerView.SCROLL_STATE_SETTLING:
					mFab.hide();
					break;
			}		
		}

		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);		
		}		
	};
	
	protected class TaskGetInfo extends CGIController.TaskGetInfo {
		public TaskGetInfo(CGIController controller, Context context,
				String mAlbumID, String mPhotoID) {
			// The task types are inner classes of CGIController, so they need the controller
			// instance as their enclosing object.
			controller.super(context, mAlbumID, mPhotoID);
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The superclass runs first so the inherited fields read below are already filled.
			super.onPostExecute(result);
			Comments.this.mCommentNow = this.mCommentNow;
			Comments.this.mPrivilege = this.mPrivilege;
			mSessionUserId = this.mSessionSSID;
			// A new adapter is built on every list load, replacing any earlier one.
			mCommentAdapter = new CommentAdapter(mComments);
			mRecyclerView.setAdapter(mCommentAdapter);
			// For example, three comments give the COMMENT string followed by "(3)".
			mToolbar.setTitle(getString(R.string.COMMENT) + "(" + mComments.size() + ")");
		}		
	}
	
	protected class TaskDeleteComment extends CGIController.TaskDeleteComment {
		public TaskDeleteComment(CGIController controller, Context context,
				ItemComment mItem, String mAlbumID, String mPhotoID) {
			controller.super(context, mItem, mAlbumID, mPhotoID);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Comments.this.mCommentNow = this.mCommentNow;
			// A delete can finish before the first list load has set an adapter; in that case one
			// is created here.
			if (mCommentAdapter == null) {
				mCommentAdapter = new CommentAdapter(mCommentList);
				mRecyclerView.setAdapter(mCommentAdapter);
			}
			else {
				// The list is swapped and the whole adapter refreshed because the task returns the
				// full updated list rather than a single change.
				mCommentAdapter.setList(mCommentList);
				mCommentAdapter.notifyDataSetChanged();
			}
			mToolbar.setTitle(getString(R.string.COMMENT) + "(" + mCommentList.size() + ")");
		}
	}
	
	protected class TaskAddComment extends CGIController.TaskAddComment {
		public TaskAddComment(CGIController controller, Context context,
				ItemComment mItem, String mAlbumID, String mPhotoID) {
			controller.super(context, mItem, mAlbumID, mPhotoID);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Comments.this.mCommentNow = this.mCommentNow;
			// Same handling as after a delete: create the adapter if none exists, otherwise
			// replace its list.
			if (mCommentAdapter == null) {
				mCommentAdapter = new CommentAdapter(mCommentList);
				mRecyclerView.setAdapter(mCommentAdapter);
			}
			else {
				mCommentAdapter.setList(mCommentList);
				mCommentAdapter.notifyDataSetChanged();
			}
			mToolbar.setTitle(getString(R.string.COMMENT) + "(" + mCommentList.size() + ")");
		}
	}
	
	private void showNewCommentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = getLayoutInflater().inflate(getResources().getLayout(R.layout.dialog_new_comment), null);
		builder.setView(view);
		builder.setTitle(null);
		final EditText mMail = (EditText) view.findViewById(R.id.dialog_mail);
		final EditText mComment = (EditText) view.findViewById(R.id.dialog_comment);
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		dialog.dismiss();
        	}
        });
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// The email field is optional; only a non-empty address is checked, and an invalid
        		// one shows a toast and sends nothing.
        		if (!mMail.getText().toString().equalsIgnoreCase("") && !LocalTool.isEmailValid(Comments.this, mMail.getText().toString())) {
        			Toast.makeText(Comments.this, getString(R.string.INVALID_EMAIL), Toast.LENGTH_SHORT).show();
        		} else {					
    				// An empty comment is ignored here as well, on top of the disabled OK button.
    				if (!mComment.getText().toString().equalsIgnoreCase("")) {   				
    					dialog.dismiss();
    					ItemComment item = new ItemComment();
    					item.setEmail(mMail.getText().toString());
    					// The comment is attributed to the account of the selected server, not to
    					// anything typed in the dialog.
    					item.setUsername(ParamHolder.mAiFotoSelServer.getAccount());
    					item.setMessage(mComment.getText().toString());
    					new TaskAddComment(CGIController.getInstance(Comments.this),Comments.this, item,mItem.getAlbumID(),mItem.getPhotoID()).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    				}
        		} 		
        	}
        });
		final AlertDialog dialog = builder.create();
		dialog.show();
		// getButton is only called after show(), because the dialog's buttons do not exist before
		// it is shown; OK starts disabled since the comment field starts empty.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
		mComment.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (mComment.getText().toString().equalsIgnoreCase("")) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
			// afterTextChanged runs after beforeTextChanged on each edit and sees the new text, so
			// its check decides the button state.
			public void afterTextChanged(Editable s) {
				if (mComment.getText().toString().equalsIgnoreCase("")) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}	
			}
		});
	}

	/**
	 * Keeps a reference to the list it is given rather than a copy, so setList plus
	 * notifyDataSetChanged is the way to show a new result.
	 */
	private class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
		public ArrayList<ItemComment> list;
		
		public CommentAdapter(ArrayList<ItemComment> list) {
			this.list = list;
		}
		
		public void setList(ArrayList<ItemComment> list) {
			this.list = list;
		}
		
		public ArrayList<ItemComment> getList() {
			return this.list;
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			public ImageView mDelete;
			public ImageView mMail;
			public TextView mUsername;
			public TextView mUserComment;
			public TextView mCreateTime;
			public CircleImageView mProfileIcon;
	
			public ViewHolder(View view, int viewType) {
				super(view);
				mDelete = (ImageView) view.findViewById(R.id.comment_delete);
				mMail = (ImageView) view.findViewById(R.id.comment_mail);
				mUsername = (TextView) view.findViewById(R.id.text_username);
				mUserComment = (TextView) view.findViewById(R.id.text_user_comment);
				mProfileIcon = (CircleImageView) view.findViewById(R.id.comment_icon_user);
				mCreateTime = (TextView) view.findViewById(R.id.text_time);
			}				
		}

		public int getItemCount() {
			// A null list counts as empty, so no rows are bound before data arrives.
			return (null != list ? list.size() : 0);
		}

		public void onBindViewHolder(ViewHolder viewHolder, int position) {
			if (null != list) {
				ItemComment item = list.get(position);
				viewHolder.mUsername.setText(item.getUsername());
				viewHolder.mUserComment.setText(item.getMessage());
				// Rules: the admin account may delete every comment; a manager may delete all but
				// admin's comments; anyone else may delete only comments carrying their own
				// username. In each case mail appears only when the comment has an email and its
				// delete icon is shown. For example, user "bob" without manager rights sees no
				// icons on a comment by "amy".
				if (!ParamHolder.mAiFotoSelServer.getAccount().equalsIgnoreCase("admin")) {
					if (mPrivilege == Integer.parseInt(UserPrivilege.MANAGER)) {						
						if (item.getUsername().equalsIgnoreCase("admin")) {
							setIconEnable(viewHolder.mDelete, false);
						} else {
							setIconEnable(viewHolder.mDelete, true);
						}
						if (item.getEmail().equalsIgnoreCase("")) {
							setIconEnable(viewHolder.mMail, false);
						} else {
							setIconEnable(viewHolder.mMail, true);
						}					
					} else {
						// Usernames are compared without regard to case, so "Bob" and "bob" count
						// as the same author.
						if (item.getUsername().equalsIgnoreCase(ParamHolder.mAiFotoSelServer.getAccount())) {
							setIconEnable(viewHolder.mDelete, true);
							if (item.getEmail().equalsIgnoreCase("")) {
								setIconEnable(viewHolder.mMail, false);
							} else {
								setIconEnable(viewHolder.mMail, true);
							}
						} else {
							setIconEnable(viewHolder.mDelete, false);
							setIconEnable(viewHolder.mMail, false);
						}
					}
				} else {
					setIconEnable(viewHolder.mDelete, true);
					if (item.getEmail().equalsIgnoreCase("")) {
						setIconEnable(viewHolder.mMail, false);
					} else {
						setIconEnable(viewHolder.mMail, true);
					}
				}
				// The profile icon marks the current account's comments regardless of privilege.
				if (item.getUsername().equalsIgnoreCase(ParamHolder.mAiFotoSelServer.getAccount())) {
					viewHolder.mProfileIcon.setImageResource(R.drawable.ic_comment_current_user);
				} else {
					viewHolder.mProfileIcon.setImageResource(R.drawable.ic_comment_other_user);
				}
				viewHolder.mCreateTime.setText(LocalTool.millisecondsStrToDate(Comments.this, item.getCreateTime(), "s"));
			}
		}
		
		private void setIconEnable(View view, boolean enable) {
			// Hidden icons are also disabled, and both icons are set on every bind, so a recycled
			// row never keeps the state of the comment it showed before.
			view.setVisibility(enable ? View.VISIBLE : View.GONE);
			view.setEnabled(enable);	
		}

		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_comment, viewGroup, false);

			final ViewHolder vhComment = new ViewHolder(view, viewType);
			LocalTool.setTypeFace(Comments.this,vhComment.mUsername, TypeFaces.TYPEFACE.bold.name());
			LocalTool.setTypeFace(Comments.this,vhComment.mUserComment, TypeFaces.TYPEFACE.light.name());
			LocalTool.setTypeFace(Comments.this,vhComment.mCreateTime, TypeFaces.TYPEFACE.thin.name());
			
			vhComment.mDelete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The position is read when the icon is clicked, not when the listener is
					// made, because each holder is reused for different rows; the item comes from
					// whichever list the adapter holds at that moment.
					int mPos = vhComment.getLayoutPosition();
					final ItemComment item = list.get(mPos);
					showConfirmDeleteDialog(item);
				}
				
			});
			
			vhComment.mMail.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					int mPos = vhComment.getLayoutPosition();
					final ItemComment item = list.get(mPos);
					// A mailto URI with ACTION_SENDTO limits the chooser to email apps, with the
					// comment's address as recipient and an empty subject and body.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", item.getEmail(), null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
					emailIntent.putExtra(Intent.EXTRA_TEXT, "");
					Comments.this.startActivity(Intent.createChooser(emailIntent, getString(R.string.EMAIL)));
				}
			});
			
			return vhComment;
		}
	} 
}
