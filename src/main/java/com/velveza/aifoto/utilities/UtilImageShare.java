/*
 * Opens the system share chooser, either for image files or for a share link to an album. Two
 * overloads run ShareTask. With no online list it shares the given local paths. With an online
 * list it first fetches each photo from the server, saves it under share_tmp on external storage,
 * and shares those files. The third overload runs TaskGetShareTicket, which asks the server for a
 * share URL and sends it as plain text. Each task shows a loading dialog before the background
 * step and dismisses it afterwards, touching the dialog only while the activity is neither
 * finishing nor destroyed.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.velveza.aifoto.R;
import com.velveza.aifoto.beans.ItemFile;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UtilImageShare {

    private UtilImageShare()
    {}
    public static void imageShare(Activity mActivity, ArrayList<String> mList)
    {
        // A null online list makes ShareTask treat every entry of mList as a local file path.
        ShareTask mShareTask = new ShareTask(mActivity,mList,null);
        mShareTask.execute();
    }
    public static void imageShare(Activity mActivity, ArrayList<String> mList,ArrayList<ItemFile>mOnlineShareList)
    {
        // With an online list, mList must hold the photo IDs in the same order as
        // mOnlineShareList, because ShareTask pairs them by index.
        ShareTask mShareTask = new ShareTask(mActivity, mList , mOnlineShareList);
        mShareTask.execute();
    }
    public static void imageShare(Activity mActivity, String mShareAlbumId)
    {
        TaskGetShareTicket mTask = new TaskGetShareTicket(mActivity, mShareAlbumId);
        // Unlike the other overloads, this one runs on the executor that AbstractAsyncTask
        // provides instead of calling execute().
        mTask.executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void buildShareLink(Context context,String link)
    {
        // Sends the link as EXTRA_TEXT of a text/plain ACTION_SEND with an empty subject, wrapped
        // in a chooser titled with the SHARE_TO string.
        Intent share = new Intent();
        share.setType("text/plain");
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        share.putExtra(Intent.EXTRA_TEXT, link);
        context.startActivity(Intent.createChooser(share, context.getString(R.string.SHARE_TO)));
    }

    private static class TaskGetShareTicket extends AbstractAsyncTask<Void, Void, String> {

        ProgressDialog mProgressDialog;
        String mAlbumId;
        Activity mActivity;
        /**
         * doInBackground writes success and mTicket, and onPostExecute reads them after it
         * finishes; success stays false unless the server answer parses and says true.
         */
        boolean success = false;
        String mTicket;

        public TaskGetShareTicket(Activity mActivity, String mAlbumId){
            this.mAlbumId = mAlbumId;
            this.mActivity = mActivity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
            }
            mProgressDialog.setMessage(mActivity.getString(R.string.LOADING));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            // The dialog is built in every case but shown only while the activity is alive, since
            // showing it on a finishing activity would fail.
            if(mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if(mActivity != null && !mActivity.isDestroyed() && !mActivity.isFinishing()) {
                    mProgressDialog.dismiss();
                }
            }

            if (success) {
                buildShareLink(mActivity,mTicket);
            }else{
                // result is null when the request returned nothing or the reply failed to parse,
                // and otherwise it is the raw JSON with success false.
                CGIController.getInstance(mActivity).ErrorHandler(result);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // The URL is the server base plus /photo-gallery/api/share/ticket, a path separator
            // and the album ID, for example base/photo-gallery/api/share/ticket/42.
            String uriAPI = WebServer.getIpUrl() + "/photo-gallery/api/share/ticket" + File.separator + mAlbumId;
            Map<String, Object> map = new HashMap<>();
            // The request carries an empty parameter map; only the URL identifies the album.
            String json = CGIController.getInstance(mActivity).cgi_result(map, uriAPI);
            if (json == null)
               success = false;
            else{
                try {
                    JSONObject result = new JSONObject(json);
                    // getBoolean throws when "success" is missing or not a boolean, which sends
                    // control to the catch block below.
                    success = result.getBoolean("success");
                    if(success){
                        String tmpTicketLan = result.optString("url_LAN");
                        String tmpTicket = result.optString("url");
                        // optString yields "" for a missing key, so "url" wins whenever it is
                        // non-empty and "url_LAN" is the fallback, even if that is empty too.
                        if(!tmpTicket.equals(""))
                            mTicket = tmpTicket;
                        else
                            mTicket = tmpTicketLan;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                    // Clearing json makes onPostExecute pass null to ErrorHandler for a reply that
                    // cannot be parsed.
                    json = null;
                }
            }
            return json;
        }
    }

    private static class ShareTask extends AsyncTask<Void, Void, Void> {

        ArrayList<String> mList =null;
        ArrayList<ItemFile> mOnlineShareList = null;
        Activity mActivity;
        ProgressDialog mProgressDialog;
        AsyncImageFileLoader asyncImageFileLoader;

        public ShareTask(Activity activity, ArrayList<String> List, ArrayList<ItemFile> mOnlineShareList) {
            this.mActivity = activity;
            this.mList = List;
            this.mOnlineShareList = mOnlineShareList;
            asyncImageFileLoader = new AsyncImageFileLoader(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){
                mProgressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.LOADING));
            }

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                if(mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()){
                    mProgressDialog.dismiss();
                }

            }
            // mList is the caller's own list, so the caller sees it emptied once sharing ends.
            mList.clear();

        }
        @Override
        protected Void doInBackground(Void... arg0) {
            //get cache imagefile or download image file
            ArrayList<Map<String,String>> cachePaths = new ArrayList<Map<String,String>>();
            // Builds one single-entry map per online item, keyed by photo ID, in the same order as
            // mOnlineShareList, so that index i lines up with mList.get(i).
            if(mOnlineShareList != null) {
                for(int i = 0 ; i < mOnlineShareList.size() ;i++){
                    ItemFile data = mOnlineShareList.get(i);
                    Map<String,String> cachePath = new HashMap<String,String>();
                    String cached_url =  getCachedFileUrl(data);
                    if(cached_url !=null) {
                        cachePath.put(data.getPhotoID(), cached_url);
                        cachePaths.add(cachePath);
                    }
                }
            }



            String type = "image/*";
            Intent share = new Intent();
            share.setType(type);
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            for(int i = 0 ; i < mList.size();i++ ){
                if(mOnlineShareList != null){
                    // If no online item produced a path, the task returns without opening the
                    // chooser.
                    if(cachePaths == null || cachePaths.size() == 0){
                        return null;
                    }
                    Map<String,String> cachePath = new HashMap<String,String>();
                    cachePath = cachePaths.get(i);
                    // The lookup uses mList.get(i) as the photo ID, so it finds a path only when
                    // that ID matches the key stored for item i.
                    String path = cachePath.get(mList.get(i));
                    File fileIn = new File(path);
                    Uri u = Uri.fromFile(fileIn);
                    if (Build.VERSION.SDK_INT >= 24) {
                        u =  FileProvider.getUriForFile(mActivity, "com.velveza.aifoto.provider",fileIn);
                    }
                    imageUris.add(u);

                }else{
                    File fileIn = new File(mList.get(i));
                    Uri u = Uri.fromFile(fileIn);
                    if (Build.VERSION.SDK_INT >= 24) {
                        u =  FileProvider.getUriForFile(mActivity, "com.velveza.aifoto.provider",fileIn);
                    }
                    imageUris.add(u);
                }

            }
            // EXTRA_STREAM carries the full URI list for ACTION_SEND_MULTIPLE, so every image goes
            // out in a single share.
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            Intent chooserIntent = Intent.createChooser(share, mActivity.getString(R.string.SHARE_TO));
            mActivity.startActivity(chooserIntent);
            return null;
        }



        public String getCachedFileUrl(ItemFile mItemFile){
            // Builds the album/photo part of the image URL, for example 7/123 gives
            // .../photo/image/7/123.
            String ID = mItemFile.getAlbumID() + "/" + mItemFile.getPhotoID();

            String uriAPI = WebServer.getIpUrl() + "/photo-gallery/api/photo/image/" + ID;

            String fileUrl = null;
            if(fileUrl==null) {
                Map<String, String> valueMap = new HashMap<String, String>();
                // Requests the large size and sends the item's mtime with the request.
                valueMap.put("size", "L");
                valueMap.put("mtime",mItemFile.getMTime());

                Map<String, Bitmap> imageMap = null;
                Bitmap b = null;
                try {
                    imageMap = asyncImageFileLoader.getArtworkFromInternet(mActivity, uriAPI,valueMap, true,mItemFile);
                    // The loader's map holds the bitmap under "found"; any exception leaves b null
                    // and leads to the fallback path below.
                    b = (Bitmap) imageMap.get("found");
                }catch (Exception e) { //catch to show exception infomation
                    e.printStackTrace();
                }
                if(b==null) {
                    // no image loaded: fall back to a path named after the file
                    fileUrl = Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aifoto/share_tmp/" + mItemFile.getName();
                    return fileUrl;
                }

                File dir = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aifoto/share_tmp/");
                // A .nomedia file in the folder keeps the media scanner from indexing the
                // temporary share copies.
                File nomediafile = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aifoto/share_tmp/" + ".nomedia");
                dir.mkdirs();
                FileOutputStream out = null;
                try {
                    // Saved copies are named by photo ID, so sharing the same photo again
                    // overwrites its earlier copy.
                    fileUrl = Environment.getExternalStorageDirectory() + "/Android/data/com.velveza.aifoto/share_tmp/" + mItemFile.getPhotoID() + ".jpg";
                    File yourFile = new File(fileUrl);
                    if (!nomediafile.exists()) {
                        nomediafile.createNewFile();
                    }
                    out = new FileOutputStream(yourFile);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return fileUrl;
        }
    }
}
