/*
 * Starts TaskService and then asks it to begin downloading. One second later it broadcasts
 * DOWNLOAD_START with the session id it received. The activity finishes right away, and the
 * delayed post still runs afterwards.
 */
package com.velveza.task.initiator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.velveza.task.define.TaskDefine;

public class BlankActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("===============", "BlankActivity");

        // The launching intent must carry extras with "sid"; without extras, getExtras returns
        // null and the next line throws.
        Bundle bundle = getIntent().getExtras();

        final String sid = bundle.getString("sid");

        Intent startServiceIntent = new Intent(getApplicationContext(), TaskService.class);
        startService(startServiceIntent);

        // The delay gives the service time to run onStartCommand and register its download
        // receiver before the broadcast goes out.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
                public void run() {
                    Log.v("===============", "sendBroadcast");
                    Intent intent = new Intent(TaskDefine.DOWNLOAD_HELPER);
                    intent.putExtra(TaskDefine.ACTION, TaskDefine.DOWNLOAD_START);
                    intent.putExtra("sid", sid);
                    sendBroadcast(intent);
            }
        }, 1000);

        finish();
    }
}
