/*
 * Backs a list of saved servers, inflating one row per Server and wiring its icons to actions. Two
 * flags steer each row: isEditMode shows the delete and add-account icons and hides the wake icon,
 * while noNeedWOL hides the wake icon in every mode. Tapping a row opens an account chooser when
 * the server's host id has more than one stored account, opens ServerInfo for editing, or ends the
 * current session and starts a login through LoginTool toward targetClass, so setTargetClass
 * should be called before rows are tapped. A chosen server is handed to other screens through the
 * static ParamHolder.
 */
package com.velveza.ui.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velveza.library.login.LoginTool;
import com.velveza.library.login.Server;
import com.velveza.library.login.User;
import com.velveza.library.login.WebServer;
import com.velveza.library.login.wol.WakeOnLan;
import com.velveza.library_velveza_ui.R;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;

@SuppressLint("InflateParams")
public class ServerListAdapter extends BaseAdapter {
	Context context;
	/**
	 * Backing list, kept by reference from the constructor, so changes the owner makes to it show
	 * once notifyDataSetChanged rebinds the rows.
	 */
	ArrayList<Server> list;
	private LayoutInflater inflater;
    /**
     * Read when a row is bound and again inside the click listeners, so a change affects clicks at
     * once but icon visibility only after a rebind.
     */
    boolean isEditMode = false;
    /**
     * Set from the third constructor argument, needWOL; when true the wake icon is hidden whatever
     * the edit mode.
     */
    boolean noNeedWOL = false;
    /**
     * Destination activity passed to parallelLogin; it stays null until setTargetClass is called.
     */
    Class targetClass;
    /**
     * One LoginTool per adapter, shared by the listeners of every row.
     */
    LoginTool loginTool;
    ProgressDialog loading;

	public ServerListAdapter(Context cont, ArrayList<Server> l) {
		context = cont;
		list = l;
		inflater = LayoutInflater.from(cont);
        loginTool = new LoginTool(context);
	}

    /**
     * Same as the two-argument constructor, but also sets noNeedWOL from needWOL.
     */
    public ServerListAdapter(Context cont, ArrayList<Server> l, boolean needWOL) {
        context = cont;
        list = l;
        noNeedWOL = needWOL;
        inflater = LayoutInflater.from(cont);
        loginTool = new LoginTool(context);
    }

    public void setTargetClass(Class cls) {
        this.targetClass = cls;
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they do not stay with a server when the list changes.
		return position;
	}

    /**
     * Only sets the flag; the owner must call notifyDataSetChanged for visible rows to show or
     * hide their icons.
     */
    public void setEditMode( boolean value ) {
        this.isEditMode = value;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder holder = null;
		final Server server = list.get(position);

		// A new row is inflated with a null parent, which is why the class suppresses the
		// InflateParams lint warning; its views are looked up once and kept in an ItemHolder tag
		// that recycled rows reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ui_server_item, null);
			holder = new ItemHolder();
			holder.name = ((TextView) convertView
					.findViewById(R.id.item_name));
            holder.description = ((TextView) convertView
                    .findViewById(R.id.item_description));
			holder.content = ((RelativeLayout) convertView
					.findViewById(R.id.content));
			holder.imgDel = ((ImageView) convertView
					.findViewById(R.id.img_del));
			holder.server_icon = (ImageView) convertView.findViewById(R.id.server_icon);
            holder.wol_icon = ((ImageView) convertView.findViewById(R.id.wol_icon));
            holder.add_account_icon = (ImageView) convertView.findViewById(R.id.add_account);
			convertView.setTag(holder);
		} else {

			holder = (ItemHolder) convertView.getTag();
		}

        // Wake icon: hidden when noNeedWOL is set, otherwise shown only outside edit mode.
        if (noNeedWOL) {
            holder.wol_icon.setVisibility(View.GONE);
        } else {
            holder.wol_icon.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        }

		if (isEditMode) {
			holder.imgDel.setVisibility(View.VISIBLE);
		} else {
			holder.imgDel.setVisibility(View.GONE);
		}

		holder.name.setText(server.getServerName());
        holder.description.setText(server.getDescri());
		// The active icon is used when getMacAddr matches User.hostId ignoring case, or when no
		// host id is set; getMacAddr is dereferenced first, so it must not be null.
		if ( server.getMacAddr().equalsIgnoreCase( User.hostId ) || User.hostId == null ) {
			holder.server_icon.setImageResource(R.drawable.favorite_img);
		} else {
			holder.server_icon.setImageResource(R.drawable.favorite_img_disable);
		}

        holder.add_account_icon.setVisibility( isEditMode ? View.VISIBLE : View.GONE );
        // Every bind replaces all listeners, so a recycled row always acts on the server captured
        // for its current position.
        holder.add_account_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the server in both ParamHolder slots before ServerInfo starts.
                ParamHolder.setServer( server );
                ParamHolder.selServer = server;

                // Blanks the credentials on the list's own Server object, so ServerInfo opens
                // empty for a new account and the row keeps those empty values.
                server.setAccount( "" );
                server.setPassword( "" );

                // Both EDITMODE and NEW_ACCOUNT are true, and the login type is passed by its enum
                // name.
                Intent intent = new Intent( context, ServerInfo.class );
                intent.putExtra( DefineLogin.EDITMODE, true );
                intent.putExtra( DefineLogin.NEW_ACCOUNT, true );
                intent.putExtra( DefineLogin.LOGIN_TYPE, server.getLoginType().name() );
                ((Activity) context).startActivity(intent);
            }
        });

        holder.wol_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WakeOnLan.wake_on_lan( context, server );
            }
        });

		holder.imgDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks edit mode again at click time; deletion is only requested by broadcasting
				// ACTION_CONFIRM_DELETE on ACTION_SERVER_LIST, not done here.
				if (isEditMode) {
					ParamHolder.setServer(server);
                    ParamHolder.selServer = server;

					Intent intent = new Intent();
					intent.setAction(DefineLogin.ACTION_SERVER_LIST);
					intent.putExtra("action", DefineLogin.ACTION_CONFIRM_DELETE);
					context.sendBroadcast(intent);
				}
			}
		});

		holder.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Overwrites the stored password with LoginTool.DECODE_PW's result on the Server
                // object before any branch, so every later screen and login call gets that value.
                server.setPassword( loginTool.DECODE_PW( server.getPassword() ) );

				if (isEditMode) {
                    // More than one stored account for this host id goes to AccountChooser; one or
                    // none goes straight to ServerInfo, started for a result with
                    // RESULT_CODE_EDIT_SERVER.
                    if ( loginTool.readAccounts( server.getMacAddr() ).size() > 1 ) {
                        Intent account_chooser_intent = new Intent( context, AccountChooser.class );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_DESCRIPTION, server.getDescri() );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_HOST_ID, server.getMacAddr() );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_EDIT_MODE, true );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_NAME, server.getServerName() );
                        context.startActivity( account_chooser_intent );
                    } else {

                        ParamHolder.setServer(server);
                        ParamHolder.selServer = server;

                        Intent intent = new Intent(context, ServerInfo.class);
                        intent.putExtra(DefineLogin.EDITMODE, true);
                        intent.putExtra( DefineLogin.LOGIN_TYPE, server.getLoginType().name() );
                        ((Activity) context).startActivityForResult(intent, DefineLogin.RESULT_CODE_EDIT_SERVER);
                    }
				} else {
                    // Same account-count test outside edit mode, with SERVER_EDIT_MODE false.
                    if ( loginTool.readAccounts( server.getMacAddr() ).size() > 1 ) {
                        Intent account_chooser_intent = new Intent( context, AccountChooser.class );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_DESCRIPTION, server.getDescri() );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_HOST_ID, server.getMacAddr() );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_EDIT_MODE, false );
                        account_chooser_intent.putExtra( AccountChooser.SERVER_NAME, server.getServerName() );
                        // For two package names the chooser is started for a result with request
                        // code 2010; any other package gets a plain start.
                        if ( context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") ||
                                context.getPackageName().equalsIgnoreCase("com.velveza.aimusics") ) {
                            ((Activity) context).startActivityForResult( account_chooser_intent, 2010 );
                        } else {
                            context.startActivity(account_chooser_intent);
                        }
                    } else {
                        // For one package the previous session is logged out with the cookie
                        // stored under the lowercased WebServer.getIpUrl, then a login runs with
                        // signature "photo-gallery" and "720".
                        if ( context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") ) {

                            // The static cookie map can be null, and then the logout is skipped.
                            if ( LoginTool.mCookieMap != null ) {
                                Cookie mCookie = LoginTool.mCookieMap.get(WebServer.getIpUrl().toLowerCase());
                                loginTool.doLogout(context, mCookie);
                            }

                            ParamHolder.setServer(server);

                            if ( context.getPackageName().equalsIgnoreCase("aiphoto.init") || context.getPackageName().equalsIgnoreCase("com.velveza.aifoto") ) {
                                String signatureName = "photo-gallery";
                                loginTool.parallelLogin(context, server, targetClass, signatureName, "720");
                            }
                        } else {
                            // Other packages log out with User.sid when one exists and clear the
                            // server's passport before logging in again.
                            if ( User.sid != null ) {
                                loginTool.doLogout(context, User.sid);
                            }
                            server.setPassport("");

                            ParamHolder.setServer(server);

                            // The signature name is chosen by package name and stays empty when
                            // none match; the names differ, so at most one assignment applies.
                            String signatureName = "";
                            if ( context.getPackageName().equalsIgnoreCase("aimusics.main") || context.getPackageName().equalsIgnoreCase("com.velveza.aimusics") ) {
                                signatureName = "SoundsGood";
                            }
                            if ( context.getPackageName().equalsIgnoreCase("com.velveza.aidownload") ) {
                                signatureName = "download-center";
                            }
                            if ( context.getPackageName().equalsIgnoreCase("com.velveza.aisecure") ) {
                                signatureName = "nvr";
                            }
                            if ( context.getPackageName().equalsIgnoreCase("as.arc.aivideos") ) {
                                signatureName = "looksgood";
                            }
                            // Unlike the photo branch, this login passes "0" as its last argument.
                            loginTool.parallelLogin(context, server, targetClass, signatureName, "0");
                        }
                    }
				}
			}
		});
		return convertView;

	}

	/**
	 * Row views cached in the row's tag, so getView looks each one up only once per inflated row.
	 */
	private class ItemHolder {
		TextView name, description;
		RelativeLayout content;
		ImageView imgDel, wol_icon, server_icon, add_account_icon;
	}

}
