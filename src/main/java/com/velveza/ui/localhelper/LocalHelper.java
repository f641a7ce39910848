/*
 * A process-wide helper over the "local_files" preferences, the same store LocalBrowser writes.
 * setDocumentFile records the picked document tree and takes persistable permission on it.
 * getDocumentFile rebuilds a DocumentFile from that record on every call, or falls back to a plain
 * folder under external storage chosen by package name. It also saves and reads the last browsed
 * path under "node".
 */
package com.velveza.ui.localhelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import java.io.File;

public class LocalHelper {

    private static volatile LocalHelper instance=null;
    private Context context;
    private SharedPreferences pref;
    private DocumentFile mDocumentFile;

    public LocalHelper(Context context){
        this.context = context;
        pref = context.getSharedPreferences("local_files", Context.MODE_PRIVATE);
    }

    /**
     * Uses double-checked locking on a volatile field. The context from the first call is kept for
     * the life of the process, and context arguments on later calls are ignored.
     */
    public static LocalHelper getInstance(Context context){
        if (instance == null) {
            synchronized (LocalHelper.class) {
                if (instance == null) {
                    instance = new LocalHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * The tree's own URI is what gets stored, while the permission is taken on the uri argument.
     * commit writes to the store synchronously before the permission call.
     */
    public void setDocumentFile(DocumentFile documentFile, Uri uri){

        SharedPreferences.Editor editor = pref.edit();
        editor.putString("document_file_uri", documentFile.getUri().toString());
        editor.commit();

        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        mDocumentFile = documentFile;

    }

    public DocumentFile getDocumentFile(){

        // An empty stored value means no tree has been picked yet.
        String uri = pref.getString("document_file_uri", "");
        if(uri.equalsIgnoreCase("")){

            String defaultFolderName="";

            // Two package names each map to their own default folder name. For any other package,
            // the name stays as initialised.
            if(context.getPackageName().equalsIgnoreCase("aimusics.main")){

                defaultFolderName = "AiMusic";

            }
            else if(context.getPackageName().equalsIgnoreCase("com.asusotr.aifoto")){

                defaultFolderName = "AiFoto";

            }

            mDocumentFile = DocumentFile.fromFile( new File(Environment.getExternalStorageDirectory()+"/"+defaultFolderName));

        }
        else{
            // The stored URI is parsed again on each call, so a newly saved tree takes effect at
            // once.
            mDocumentFile = DocumentFile.fromTreeUri(context, Uri.parse(pref.getString("document_file_uri", "")));
        }
        return mDocumentFile;

    }

    public void savePreferenceNode(String node){
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("node", node);
        editor.commit();
    }

    public String getPreferenceNode(){
        // Falls back to the external storage root when no path has been saved.
        return pref.getString("node", Environment.getExternalStorageDirectory().toString() );
    }


}
