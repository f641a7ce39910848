/*
 * Builds and shows a long-press action menu for a file item, and gives subclasses helpers for the
 * saved sort order and the checked-item count. showLongPressMenuDialog stores the item and calls
 * buildMenuList. buildMenuList picks actions from four things: the fragment in R.id.main_fragment,
 * whether SearchActivity.currentFragment is set, the account type and the item's privilege. The
 * actions are shown as rows of a RecyclerView inside an AlertDialog. A row click broadcasts
 * "filter_long_press_menu" with the action id and the stored item, then dismisses the dialog, so
 * showLongPressMenuDialog must run before any click to set both fields. The order helpers turn the
 * "mOrder" preference into a direction, an offline column name or an ORDER name, and
 * updateCheckCount broadcasts how many items are checked.
 */
package com.velveza.aifoto.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.aifoto.R;
import com.velveza.aifoto.SearchActivity;
import com.velveza.aifoto.beans.BroadcastType;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.beans.ItemLongPressMenu;
import com.velveza.aifoto.beans.Order;
import com.velveza.library.login.UserPrivilege;
import com.velveza.ui.utilities.UITool;
import com.velveza.ui.widgets.CustomFloatingActionButton;

import java.util.ArrayList;

/**
 * Lint's InflateParams check is silenced because showLongPressMenuDialog inflates the dialog
 * layout with a null parent; no parent exists until the AlertDialog builds its window.
 */
@SuppressLint("InflateParams")
public class FragmentRootParent extends Fragment{
		
	protected Handler mRootHandler;
	/**
	 * Holds the item from the most recent showLongPressMenuDialog call; each menu row click reads
	 * it back to attach it to the broadcast, so it must be set before the adapter is created.
	 */
	private ItemFile mLongPressItem;
	/**
	 * Created in showLongPressMenuDialog and dismissed by the adapter's click listener; it is null
	 * until the first dialog is shown, and each new show replaces the reference.
	 */
	private AlertDialog mLongPressMenuDialog;
	
	/**
	 * Inner, non-static adapter, so its click listener can reach the fragment's getActivity,
	 * getLongPressItem and mLongPressMenuDialog directly. Each row shows one ItemLongPressMenu as
	 * an icon and a label.
	 */
	private class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {
		
		/**
		 * May be null: getItemCount reports 0 and onBindViewHolder skips binding in that case.
		 */
		private ArrayList<ItemLongPressMenu> list;
		
		//for RecyclerView Viewholder
    	public class ViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout mMenuLayout;
            public ImageView mMenuIcon;
            public TextView mMenuName;
            
            /**
             * Looks up the row container, icon and label from item_long_press_menu; the container
             * is what receives clicks.
             */
            public ViewHolder(View view, int viewType) {
                super(view);
                mMenuLayout = (RelativeLayout) view.findViewById(R.id.menu_layout);
                mMenuIcon = (ImageView) view.findViewById(R.id.menu_icon);
                mMenuName = (TextView) view.findViewById(R.id.menu_name);
            }
        }
		
		public MenuAdapter(ArrayList<ItemLongPressMenu> list){
			this.list = list;
		}
		
		/**
		 * Only swaps the reference; once the adapter is attached, a caller that replaces the list
		 * must trigger a refresh itself.
		 */
		public void setList(ArrayList<ItemLongPressMenu> list){
			this.list = list;
		}
		
		public ArrayList<ItemLongPressMenu> getList(){
			return list;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Passing the parent with attachToRoot false gives the row RecyclerView layout params
			// while leaving RecyclerView to attach the view itself.
			View view = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_long_press_menu, viewGroup, false);	
			
			// Declared final so the click listener below can ask this holder for its position at
			// click time.
			final ViewHolder vhMenu = new ViewHolder(view, viewType);
			vhMenu.mMenuLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read when the click happens, not when the holder is created,
					// so a recycled holder resolves to the row it is currently bound to.
					ItemLongPressMenu item = list.get(vhMenu.getLayoutPosition());
					
					// Receivers listening for this action string get the clicked action as an R.id
					// value under "action" and the long-pressed ItemFile under "item"; the dialog
					// itself runs no action.
					Intent data = new Intent("filter_long_press_menu");
	                data.putExtra("action", item.getActionId());
	                data.putExtra("item", getLongPressItem());
	                getActivity().sendBroadcast(data);
	                // Dismissed only after the broadcast is sent, so the item and action are
	                // already on their way when the dialog closes.
	                mLongPressMenuDialog.dismiss();
				}
			});
			return vhMenu;
		}
		

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int position) {
	        // A null list leaves the row unbound; this matches getItemCount returning 0, so no
	        // rows are requested in that case.
	        if(list != null){
		        ItemLongPressMenu item = list.get(position);
		               	
		        viewHolder.mMenuIcon.setImageResource(item.getActionIconId());
		    	viewHolder.mMenuName.setText(item.getActionText());
	        }
	    }

	    @Override
	    public int getItemCount() {
	        return (list == null) ? 0 : list.size();
	    }
	}
	
	/**
	 * Each branch fills three parallel arrays (action ids, icons, label strings) of equal length
	 * and matching order, so index i of each describes one row. For example, FragmentOffline gives
	 * three rows: upload, delete, edit.
	 */
	private ArrayList<ItemLongPressMenu> buildMenuList(ItemFile mItem){
		ArrayList<ItemLongPressMenu> list = new ArrayList<ItemLongPressMenu>();
		int[] mArrayId, mArrayIconId, mArrayName;
		// The checks below test the fragment currently in the main container, not this instance,
		// so the menu depends on which screen the activity is showing.
		Fragment mFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		
		// A null static SearchActivity.currentFragment selects the browse-screen fragment classes.
		// Any other value selects the search-screen classes in the else branch.
		if(SearchActivity.currentFragment == null){
			// These are separate ifs, not else-ifs, so a fragment that matched more than one
			// checked type would get each matching set appended in turn.
			if(mFragment instanceof FragmentOffline){
				mArrayId = new int[]{
					R.id.action_upload, 
					R.id.action_delete, 
					R.id.action_edit};
				mArrayIconId = new int[]{
					R.drawable.ic_menu_upload,
					R.drawable.ic_menu_delete,
					R.drawable.ab_edit};
				mArrayName = new int[]{
					R.string.ACTION_MENU_UPLOAD, 
					R.string.ACTION_MENU_DELETE, 
					R.string.ACTION_MENU_EDIT};
				this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
				
				
			}
			
			if(mFragment instanceof FragmentOfflinePhoto){
				mArrayId = new int[]{
					R.id.action_upload, 
					R.id.action_copy, 
					R.id.action_move, 
					R.id.action_share, 
					R.id.action_delete, 
					R.id.action_rotate};
				mArrayIconId = new int[]{
					R.drawable.ic_menu_upload,
					R.drawable.ic_menu_copy,
					R.drawable.ic_menu_move,
					R.drawable.ic_menu_share,
					R.drawable.ic_menu_delete,
					R.drawable.ic_menu_rotate};
				mArrayName = new int[]{
					R.string.ACTION_MENU_UPLOAD, 
					R.string.ACTION_MENU_COPY, 
					R.string.ACTION_MENU_MOVE, 
					R.string.ACTION_MENU_SHARE, 
					R.string.ACTION_MENU_DELETE, 
					R.string.ACTION_MENU_ROTATE};
				this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
			}
			
			
			
			if(mFragment instanceof FragmentOnline){
				// For user accounts the item's privilege narrows the menu. Any other account gets
				// the full set without the privilege being read.
				if(UserPrivilege.isUserAccount()){
					// Case-insensitive comparison: read-only, no-privilege and upload items get
					// three rows (download, copy, share), and any other privilege string gets
					// five. Both mItem and its privilege must be non-null on this path.
					if( mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY) || 
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE) ||
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.UPLOAD) ){
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_share};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_share};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_SHARE};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
					else{
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_move, 
							R.id.action_share, 
							R.id.action_delete};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_move,
							R.drawable.ic_menu_share,
							R.drawable.ic_menu_delete};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_MOVE, 
							R.string.ACTION_MENU_SHARE, 
							R.string.ACTION_MENU_DELETE};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
				}
				else{
					mArrayId = new int[]{
						R.id.action_download, 
						R.id.action_copy, 
						R.id.action_move, 
						R.id.action_share, 
						R.id.action_delete};
					mArrayIconId = new int[]{
						R.drawable.ic_menu_download,
						R.drawable.ic_menu_copy,
						R.drawable.ic_menu_move,
						R.drawable.ic_menu_share,
						R.drawable.ic_menu_delete};
					mArrayName = new int[]{
						R.string.ACTION_MENU_DOWNLOAD, 
						R.string.ACTION_MENU_COPY, 
						R.string.ACTION_MENU_MOVE, 
						R.string.ACTION_MENU_SHARE, 
						R.string.ACTION_MENU_DELETE};
					this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
				}	
			}
			
			// Photo screens add rotate, tag and set cover to the writable set, giving eight rows
			// instead of five.
			if(mFragment instanceof FragmentOnlinePhoto){
				if(UserPrivilege.isUserAccount()){
					if( mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY) || 
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE) ||
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.UPLOAD) ){
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_share};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_share};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_SHARE};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
					else{
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_move, 
							R.id.action_share, 
							R.id.action_delete, 
							R.id.action_rotate, 
							R.id.action_tag, 
							R.id.action_set_cover};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_move,
							R.drawable.ic_menu_share,
							R.drawable.ic_menu_delete,
							R.drawable.ic_menu_rotate,
							R.drawable.ic_menu_addtag, 
							R.drawable.ic_menu_info };
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_MOVE, 
							R.string.ACTION_MENU_SHARE, 
							R.string.ACTION_MENU_DELETE, 
							R.string.ACTION_MENU_ROTATE, 
							R.string.ACTION_MENU_TAG, 
							R.string.ACTION_MENU_SETCOVER};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
				}
				else{
					mArrayId = new int[]{
						R.id.action_download, 
						R.id.action_copy, 
						R.id.action_move, 
						R.id.action_share, 
						R.id.action_delete, 
						R.id.action_rotate, 
						R.id.action_tag, 
						R.id.action_set_cover};
					mArrayIconId = new int[]{
						R.drawable.ic_menu_download,
						R.drawable.ic_menu_copy,
						R.drawable.ic_menu_move,
						R.drawable.ic_menu_share,
						R.drawable.ic_menu_delete,
						R.drawable.ic_menu_rotate,
						R.drawable.ic_menu_addtag, 
						R.drawable.ic_menu_info};
					mArrayName = new int[]{
						R.string.ACTION_MENU_DOWNLOAD, 
						R.string.ACTION_MENU_COPY, 
						R.string.ACTION_MENU_MOVE, 
						R.string.ACTION_MENU_SHARE, 
						R.string.ACTION_MENU_DELETE, 
						R.string.ACTION_MENU_ROTATE, 
						R.string.ACTION_MENU_TAG, 
						R.string.ACTION_MENU_SETCOVER};
					this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
				}	
			}
			
			// Browse entries are split on a case-insensitive codec of "dir". Directory entries get
			// edit in place of rotate, tag and set cover, and getCodec must be non-null here.
			if(mFragment instanceof FragmentOnlineBrowse){
				if(mItem.getCodec().equalsIgnoreCase("dir")){
					if(UserPrivilege.isUserAccount()){
						if( mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY) || 
							mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE) ||
							mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.UPLOAD) ){
							mArrayId = new int[]{
								R.id.action_download, 
								R.id.action_copy, 
								R.id.action_share};
							mArrayIconId = new int[]{
								R.drawable.ic_menu_download,
								R.drawable.ic_menu_copy,
								R.drawable.ic_menu_share};
							mArrayName = new int[]{
								R.string.ACTION_MENU_DOWNLOAD, 
								R.string.ACTION_MENU_COPY, 
								R.string.ACTION_MENU_SHARE};
							this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
						}
						else{
							mArrayId = new int[]{
								R.id.action_download, 
								R.id.action_copy, 
								R.id.action_move, 
								R.id.action_share, 
								R.id.action_delete, 
								R.id.action_edit};
							mArrayIconId = new int[]{
								R.drawable.ic_menu_download,
								R.drawable.ic_menu_copy,
								R.drawable.ic_menu_move,
								R.drawable.ic_menu_share,
								R.drawable.ic_menu_delete,
								R.drawable.ab_edit};
							mArrayName = new int[]{
								R.string.ACTION_MENU_DOWNLOAD, 
								R.string.ACTION_MENU_COPY, 
								R.string.ACTION_MENU_MOVE, 
								R.string.ACTION_MENU_SHARE, 
								R.string.ACTION_MENU_DELETE, 
								R.string.ACTION_MENU_EDIT};
							this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
						}
					}
					else{
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_move, 
							R.id.action_share, 
							R.id.action_delete,
							R.id.action_edit};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_move,
							R.drawable.ic_menu_share,
							R.drawable.ic_menu_delete,
							R.drawable.ab_edit};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_MOVE, 
							R.string.ACTION_MENU_SHARE, 
							R.string.ACTION_MENU_DELETE, 
							R.string.ACTION_MENU_EDIT};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
				}
				else{
					if(UserPrivilege.isUserAccount()){
						if( mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY) || 
							mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE) ||
							mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.UPLOAD) ){
							mArrayId = new int[]{
								R.id.action_download, 
								R.id.action_copy, 
								R.id.action_share};
							mArrayIconId = new int[]{
								R.drawable.ic_menu_download,
								R.drawable.ic_menu_copy,
								R.drawable.ic_menu_share};
							mArrayName = new int[]{
								R.string.ACTION_MENU_DOWNLOAD, 
								R.string.ACTION_MENU_COPY, 
								R.string.ACTION_MENU_SHARE};
							this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
						}
						else{
							mArrayId = new int[]{
								R.id.action_download, 
								R.id.action_copy, 
								R.id.action_move, 
								R.id.action_share, 
								R.id.action_delete, 
								R.id.action_rotate, 
								R.id.action_tag, 
								R.id.action_set_cover};
							mArrayIconId = new int[]{
								R.drawable.ic_menu_download,
								R.drawable.ic_menu_copy,
								R.drawable.ic_menu_move,
								R.drawable.ic_menu_share,
								R.drawable.ic_menu_delete,
								R.drawable.ic_menu_rotate,
								R.drawable.ic_menu_addtag, 
								R.drawable.ic_menu_info};
							mArrayName = new int[]{
								R.string.ACTION_MENU_DOWNLOAD, 
								R.string.ACTION_MENU_COPY, 
								R.string.ACTION_MENU_MOVE, 
								R.string.ACTION_MENU_SHARE, 
								R.string.ACTION_MENU_DELETE, 
								R.string.ACTION_MENU_ROTATE, 
								R.string.ACTION_MENU_TAG, 
								R.string.ACTION_MENU_SETCOVER};
							this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
						}
					}
					else{
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_move, 
							R.id.action_share, 
							R.id.action_delete, 
							R.id.action_rotate, 
							R.id.action_tag, 
							R.id.action_set_cover};
						// This branch pairs set cover with ic_menu_setcover, while the other
						// set-cover branches in this method use ic_menu_info, so an icon change
						// has to be checked in each branch.
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_move,
							R.drawable.ic_menu_share,
							R.drawable.ic_menu_delete,
							R.drawable.ic_menu_rotate,
							R.drawable.ic_menu_addtag, 
							R.drawable.ic_menu_setcover};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_MOVE, 
							R.string.ACTION_MENU_SHARE, 
							R.string.ACTION_MENU_DELETE, 
							R.string.ACTION_MENU_ROTATE, 
							R.string.ACTION_MENU_TAG, 
							R.string.ACTION_MENU_SETCOVER};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
				}
			}
		}
		else{
			// The search-screen offline sets repeat the browse-screen offline ones: three rows for
			// FragmentOfflineSearch and six for FragmentOfflinePhotoSearch.
			if(mFragment instanceof FragmentOfflineSearch){
				mArrayId = new int[]{
					R.id.action_upload, 
					R.id.action_delete, 
					R.id.action_edit};
				mArrayIconId = new int[]{
					R.drawable.ic_menu_upload,
					R.drawable.ic_menu_delete,
					R.drawable.ab_edit};
				mArrayName = new int[]{
					R.string.ACTION_MENU_UPLOAD, 
					R.string.ACTION_MENU_DELETE, 
					R.string.ACTION_MENU_EDIT};
				this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
			}
			
			if(mFragment instanceof FragmentOfflinePhotoSearch){
				mArrayId = new int[]{
					R.id.action_upload, 
					R.id.action_copy, 
					R.id.action_move, 
					R.id.action_share, 
					R.id.action_delete, 
					R.id.action_rotate};
				mArrayIconId = new int[]{
					R.drawable.ic_menu_upload,
					R.drawable.ic_menu_copy,
					R.drawable.ic_menu_move,
					R.drawable.ic_menu_share,
					R.drawable.ic_menu_delete,
					R.drawable.ic_menu_rotate};
				mArrayName = new int[]{
					R.string.ACTION_MENU_UPLOAD, 
					R.string.ACTION_MENU_COPY, 
					R.string.ACTION_MENU_MOVE, 
					R.string.ACTION_MENU_SHARE, 
					R.string.ACTION_MENU_DELETE, 
					R.string.ACTION_MENU_ROTATE};
				this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
			}
			
			
			
			// Same privilege rule as FragmentOnline: three rows for read-only, no-privilege or
			// upload items under a user account, five otherwise.
			if(mFragment instanceof FragmentOnlineSearch){
				if(UserPrivilege.isUserAccount()){
					if( mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY) || 
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE) ||
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.UPLOAD) ){
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_share};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_share};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_SHARE};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
					else{
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_move, 
							R.id.action_share, 
							R.id.action_delete};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_move,
							R.drawable.ic_menu_share,
							R.drawable.ic_menu_delete};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_MOVE, 
							R.string.ACTION_MENU_SHARE, 
							R.string.ACTION_MENU_DELETE};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
				}
				else{
					mArrayId = new int[]{
						R.id.action_download, 
						R.id.action_copy, 
						R.id.action_move, 
						R.id.action_share, 
						R.id.action_delete};
					mArrayIconId = new int[]{
						R.drawable.ic_menu_download,
						R.drawable.ic_menu_copy,
						R.drawable.ic_menu_move,
						R.drawable.ic_menu_share,
						R.drawable.ic_menu_delete};
					mArrayName = new int[]{
						R.string.ACTION_MENU_DOWNLOAD, 
						R.string.ACTION_MENU_COPY, 
						R.string.ACTION_MENU_MOVE, 
						R.string.ACTION_MENU_SHARE, 
						R.string.ACTION_MENU_DELETE};
					this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
				}	
			}
			
			// Same rule as FragmentOnlinePhoto: three rows for restricted items under a user
			// account, eight otherwise.
			if(mFragment instanceof FragmentOnlinePhotoSearch){
				if(UserPrivilege.isUserAccount()){
					if( mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.READ_ONLY) || 
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.NO_PRIVILEGE) ||
						mItem.getPrivilege().equalsIgnoreCase(UserPrivilege.UPLOAD) ){
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_share};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_share};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_SHARE};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
					else{
						mArrayId = new int[]{
							R.id.action_download, 
							R.id.action_copy, 
							R.id.action_move, 
							R.id.action_share, 
							R.id.action_delete, 
							R.id.action_rotate, 
							R.id.action_tag, 
							R.id.action_set_cover};
						mArrayIconId = new int[]{
							R.drawable.ic_menu_download,
							R.drawable.ic_menu_copy,
							R.drawable.ic_menu_move,
							R.drawable.ic_menu_share,
							R.drawable.ic_menu_delete,
							R.drawable.ic_menu_rotate,
							R.drawable.ic_menu_addtag,
							R.drawable.ic_menu_info};
						mArrayName = new int[]{
							R.string.ACTION_MENU_DOWNLOAD, 
							R.string.ACTION_MENU_COPY, 
							R.string.ACTION_MENU_MOVE, 
							R.string.ACTION_MENU_SHARE, 
							R.string.ACTION_MENU_DELETE, 
							R.string.ACTION_MENU_ROTATE, 
							R.string.ACTION_MENU_TAG, 
							R.string.ACTION_MENU_SETCOVER};
						this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
					}
				}
				else{
					mArrayId = new int[]{
						R.id.action_download, 
						R.id.action_copy, 
						R.id.action_move, 
						R.id.action_share, 
						R.id.action_delete, 
						R.id.action_rotate, 
						R.id.action_tag, 
						R.id.action_set_cover};
					mArrayIconId = new int[]{
						R.drawable.ic_menu_download,
						R.drawable.ic_menu_copy,
						R.drawable.ic_menu_move,
						R.drawable.ic_menu_share,
						R.drawable.ic_menu_delete,
						R.drawable.ic_menu_rotate,
						R.drawable.ic_menu_addtag,
						R.drawable.ic_menu_info};
					mArrayName = new int[]{
						R.string.ACTION_MENU_DOWNLOAD, 
						R.string.ACTION_MENU_COPY, 
						R.string.ACTION_MENU_MOVE, 
						R.string.ACTION_MENU_SHARE, 
						R.string.ACTION_MENU_DELETE, 
						R.string.ACTION_MENU_ROTATE, 
						R.string.ACTION_MENU_TAG, 
						R.string.ACTION_MENU_SETCOVER};
					this.insertMenuList(list, mArrayId, mArrayIconId, mArrayName);
				}	
			}
			
		}
		
		// If no instanceof check matches, the list comes back empty and the dialog shows no rows.
		return list;
	}
	
	/**
	 * Appends to the given list without clearing it, so repeated calls accumulate rows. The loop
	 * runs to mArrayId.length: a shorter icon or name array throws ArrayIndexOutOfBoundsException,
	 * and extra entries are ignored. Labels are resolved through getActivity, so the fragment must
	 * be attached.
	 */
	public void insertMenuList(ArrayList<ItemLongPressMenu> list, int[] mArrayId, int[] mArrayIconId, int[] mArrayName){
		ItemLongPressMenu item;
		for(int i=0;i<mArrayId.length;i++){
			item = new ItemLongPressMenu();
			item.setActionId(mArrayId[i]);
			item.setActionIconId(mArrayIconId[i]);
			item.setActionText(getActivity().getString(mArrayName[i]));
			list.add(item);
		}
	}
	
	private void setLongPressItem(ItemFile item){
		this.mLongPressItem = item;
	}
	
	private ItemFile getLongPressItem(){
		return this.mLongPressItem;
	}
	
	/**
	 * Steps run in this order: store the item, build the RecyclerView inside the dialog layout,
	 * compute and filter the rows, attach the adapter, show the dialog, then size its window from
	 * the final row count.
	 */
	public void showLongPressMenuDialog(Context context, ItemFile item){
		// Set first because the row click listener reads the item back through getLongPressItem
		// when it broadcasts.
		setLongPressItem(item);
		
		// The custom long-press style is applied and the title is cleared, so the dialog is just
		// the list.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialogLongPress);
		builder.setTitle(null);
		
		// Null root: the view has no parent until the builder puts it into the dialog.
		View convertView = (View) LayoutInflater.from(context).inflate(R.layout.dialog_long_press_menu, null);
		builder.setView(convertView);
		
		RecyclerView mRecyclerView = (RecyclerView) convertView.findViewById(R.id.recycler_view);			
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
		
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		mRecyclerView.setFitsSystemWindows(false);
		mRecyclerView.setHasFixedSize(true);
		// A vertical LinearLayoutManager lays rows out one under another, and the height
		// calculation below relies on that.
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		//set the list when load data
		ArrayList<ItemLongPressMenu> list = buildMenuList(item);
		
		//remove rotate menu if the album is not inside external storage
		if(!item.getAlbumPath().startsWith(Environment.getExternalStorageDirectory().toString())){
			// Rotate is removed when the item's album path does not start with the external
			// storage directory path. The loop keeps the last matching index, and -1 means no
			// rotate row, as in an online non-photo menu. Every set built above holds rotate at
			// most once, so one removal is enough.
			int rotateIndex = -1;
			for(int i=0;i<list.size();i++){
				if(list.get(i).getActionId() == R.id.action_rotate)
					rotateIndex = i;
			}
			if(rotateIndex != -1)
				list.remove(rotateIndex);
		}
		
		// The adapter receives the list after any rotate removal, so the row count used for sizing
		// below matches what is displayed.
		mRecyclerView.setAdapter(new MenuAdapter(list));
		
		// The window is sized only after show(), on the window the dialog has just put on screen.
		mLongPressMenuDialog = builder.create();
		mLongPressMenuDialog.show();
		
		// Each row is taken as 60dp converted to pixels, and the same amount is cut from the
		// width.
		int mSize = UITool.convertDpToPixel(60, context);				
		// The transparent background removes the default dialog window fill, so only the inflated
		// layout and its style are drawn.
		mLongPressMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
        // The height is rows × 60dp, plus one extra row on LOLLIPOP and earlier. Example: five
        // rows give 300dp above LOLLIPOP and 360dp on LOLLIPOP or below; the width is screen width
        // minus 60dp in both cases.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        	mLongPressMenuDialog.getWindow().setLayout(UITool.getScreenWidth(context) - mSize, (list.size()+1) * mSize);
        else
        	mLongPressMenuDialog.getWindow().setLayout(UITool.getScreenWidth(context) - mSize, list.size() * mSize);
	}
	
	/**
	 * Maps the saved order to a direction: 23 and 25 give true, 24 and 26 give false. A missing
	 * key reads as 23, and any unlisted value also gives true.
	 */
	protected boolean getDefineAsc(){
		boolean ascending = true;
		// Mode 0 is Context.MODE_PRIVATE. All three order helpers read the same file and key with
		// the same default of 23, so their answers agree for any stored value.
		SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", 0);
	    int definedOrder = settings.getInt("mOrder", 23);
		switch(definedOrder){
			case 23:
				ascending = true;
				break;
			case 25:
				ascending = true;
				break;
			case 24:
				ascending = false;
				break;
			case 26:
				ascending = false;
				break;
			default:
				ascending = true;
				break;
	    }
		return ascending;
	}
	
	/**
	 * Gives only the column: 23 and 24 give _name, 25 and 26 give _mTime, and anything else gives
	 * _name. The direction comes separately from getDefineAsc. The empty initial value is replaced
	 * on every path.
	 */
	protected String getOfflineDefinedOrder(){
		String orderName = "";
		SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", 0);
	    int definedOrder = settings.getInt("mOrder", 23);
		switch(definedOrder){
			case 23:
			case 24:
				orderName = Order.OFFLINE_ORDER._name.name();
				break;
			case 25:
				orderName = Order.OFFLINE_ORDER._mTime.name();
				break;
			case 26:
				orderName = Order.OFFLINE_ORDER._mTime.name();
				break;
			default:
				orderName = Order.OFFLINE_ORDER._name.name();
				break;
		}
		return orderName;
	}
	
	/**
	 * Unlike the offline variant, column and direction are combined into one ORDER name. Example:
	 * a stored 26 gives time_desc, and a missing key gives name_asc.
	 */
	protected String getDefinedOrder(){
		String orderName = "";
		SharedPreferences settings = getActivity().getSharedPreferences("MainActivity", 0);
	    int definedOrder = settings.getInt("mOrder", 23);
		switch(definedOrder){
			case 23:
				orderName = Order.ORDER.name_asc.name();
				break;
			case 24:
				orderName = Order.ORDER.name_desc.name();
				break;
			case 25:
				orderName = Order.ORDER.time_asc.name();
				break;
			case 26:
				orderName = Order.ORDER.time_desc.name();
				break;
			default:
				orderName = Order.ORDER.name_asc.name();
				break;
		}
		return orderName;
	}
	
	/**
	 * Nothing is sent when the fragment has no activity; a null list is reported as a count of 0
	 * instead of being passed to getCheckedCount.
	 */
	protected void updateCheckCount(ArrayList<ItemFile> list){
		if(getActivity() != null){
			int count = list != null ? getCheckedCount(list) : 0;
	        Intent data = new Intent("action_filter");
	        // Receivers of "action_filter" tell this message apart by the update_selection name
	        // under "action", with the number under "count".
	        data.putExtra("action", BroadcastType.ACTION.update_selection.name());
	        data.putExtra("count", count);
	        getActivity().sendBroadcast(data);
		}
	}
	
	/**
	 * Counts items whose checked flag is set; the list must be non-null, and an empty list gives
	 * 0.
	 */
	protected int getCheckedCount(ArrayList<ItemFile> list) {
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getChecked())
				count++;
		}
		return count;
	}

	/**
	 * Subclasses change the floating button's icon through this method; it passes the drawable id
	 * straight to the button.
	 */
	protected void setFabIcon(CustomFloatingActionButton fab, int drawableId){
		fab.setIcon(drawableId);
	}
}
