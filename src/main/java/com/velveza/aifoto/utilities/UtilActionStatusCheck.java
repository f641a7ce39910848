/*
 * Polls the NAS for the state of a delete, copy or move job and shows its progress until the job
 * stops running. checkActionStatus starts one TaskCheckActionStatus per job. The task asks the
 * action_status endpoint with the job token once a second from a background thread, and posts each
 * progress value to a horizontal dialog. When polling ends, the task either refreshes the caller's
 * view, shows a rights dialog, or hands the answer to CGIController's error handler.
 */
package com.velveza.aifoto.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import com.velveza.aifoto.R;
import com.velveza.aifoto.cgis.CGIController;
import com.velveza.library.login.AbstractAsyncTask;
import com.velveza.library.login.WebServer;
import com.velveza.ui.login.AlertMessageController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Follows a delete (0), copy (1) or move (2) job of the NAS by its token until it ends.
 */
public class UtilActionStatusCheck {

    private static volatile UtilActionStatusCheck instance = null;
    /**
     * This array is indexed by type, so a type outside 0..2 throws an exception in onPreExecute
     * when the task builds its own dialog.
     */
    private static final int[] TITLES = {R.string.ACTION_MENU_DELETE, R.string.ACTION_MENU_COPY, R.string.ACTION_MENU_MOVE};

    /**
     * The activity argument is not used here. The singleton keeps no per-job state, because every
     * call to checkActionStatus builds its own task.
     */
    public static UtilActionStatusCheck getInstance(Activity mActivity) {
        if (instance == null) {
            synchronized (UtilActionStatusCheck.class) {
                if (instance == null) {
                    instance = new UtilActionStatusCheck();
                }
            }
        }
        return instance;
    }

    /**
     * A caller that passes its own dialog keeps it: the task only sets its progress, and dismisses
     * it at the end if it is showing.
     */
    public void checkActionStatus(Activity mActivity, ProgressDialog mProgressDialog, SwipeRefreshLayout.OnRefreshListener mOnRefreshListener, String mToken, int type) {
        new TaskCheckActionStatus(mActivity, mProgressDialog, mOnRefreshListener, mToken, type).executeOnExecutor(AbstractAsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class TaskCheckActionStatus extends AbstractAsyncTask<Void, Integer, String> {
        Activity mActivity;
        ProgressDialog mProgressDialog;
        SwipeRefreshLayout.OnRefreshListener mOnRefreshListener;
        String mToken;
        int type;
        boolean success = false;
        int mErrorCode = -1;

        TaskCheckActionStatus(Activity activity, ProgressDialog progressDialog, SwipeRefreshLayout.OnRefreshListener onRefreshListener, String token, int type) {
            mActivity = activity;
            mProgressDialog = progressDialog;
            mOnRefreshListener = onRefreshListener;
            mToken = token;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Nothing is created for an activity that is finishing, and later progress updates are
            // then dropped by the null check in onProgressUpdate.
            if (mProgressDialog == null && !mActivity.isFinishing()) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage(mActivity.getString(TITLES[type]));
                mProgressDialog.setMax(100);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (mProgressDialog != null)
                mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Polling stops on a null answer, on "success" being false, on a status other than
            // "running", or on any exception (bad JSON or an interrupted sleep). For example,
            // {"success":true,"status":"running","progress":40} sets the bar to 40, waits 1 s and
            // asks again, while a status of "finish" returns that answer.
            String mUri = WebServer.getIpUrl() + "/photo-gallery/api/photo/action_status";
            Map<String, Object> param = new HashMap<>();
            param.put("token", mToken);
            while (true) {
                String result = CGIController.getInstance(mActivity).cgi_result(param, mUri);
                if (result == null)
                    return null;
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    // onPostExecute reads this field on the main thread. If a later answer cannot
                    // be parsed, the field keeps the value from the last answer that was parsed.
                    success = jsonResult.optBoolean("success");
                    if (!success) {
                        JSONObject error = jsonResult.optJSONObject("error");
                        if (error != null)
                            mErrorCode = error.optInt("code", -1);
                        return result;
                    }
                    if (!jsonResult.optString("status").equalsIgnoreCase("running"))
                        return result;
                    publishProgress(jsonResult.optInt("progress"));
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            // A success, or error code 1307, counts as a finished job. The caller's listener
            // reloads the list, or, without a listener, a "fullscreen_filter" broadcast with
            // action 4 goes out.
            if (success || mErrorCode == 1307) {
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh();
                } else {
                    Intent intent = new Intent("fullscreen_filter");
                    intent.putExtra("action", 4);
                    mActivity.sendBroadcast(intent);
                }
            } else if (mErrorCode == 1017 && type != 0) {
                new AlertMessageController(mActivity).showSimpleConfirmDialog(mActivity.getString(R.string.INSUFFICIENT_RIGHT_COPYMOVE), "null", "null",
                        mActivity.getString(R.string.ok), "null");
            } else {
                // A null result from a failed request also ends up here.
                CGIController.getInstance(mActivity).ErrorHandler(result);
            }
        }
    }
}
