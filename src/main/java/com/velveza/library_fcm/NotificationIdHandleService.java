/*
 * A job service that keeps a process-wide list of notification ids and empties it one minute after
 * a job starts. The static insertId and isNotificationPublished methods share ID_LIST with the
 * job, so ids added at any time are seen by the running timer. onStartJob returns false at once
 * when the list is null or empty; otherwise it starts a 60-second timer and reports the job as
 * still running. The timer's onFinish clears the list and calls jobFinished, while onStopJob
 * cancels the timer and asks for no reschedule.
 */
package com.velveza.library_fcm;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.CountDownTimer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Only check notification id for a period of time.
 */
public class NotificationIdHandleService extends JobService {

    private boolean mDebug = false;

    /**
     * Created lazily by insertId and null until the first id arrives, so every reader checks for
     * null first.
     */
    public static ArrayList<String> ID_LIST;

    private CountDownTimer mCountDownTimer;

    private JobParameters mJobParameters;

    /**
     * Appends without checking for duplicates, so the same id can be stored more than once.
     */
    public static void insertId(String id) {
        if (ID_LIST == null) {
            ID_LIST = new ArrayList<>();
        }
        ID_LIST.add(id);
    }

    public static boolean isNotificationPublished(String id) {
        boolean isPublished = false;
        if (ID_LIST == null || ID_LIST.size() == 0) {
            return isPublished;
        } else {
            for (String value : ID_LIST) {
                // Comparison ignores case, so "ABC" matches a stored "abc".
                if (value.equalsIgnoreCase(id)) {
                    isPublished = true;
                    break;
                }
            }
            return isPublished;
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        printLog("onStartJob ...");

        if (ID_LIST == null || ID_LIST.size() == 0) {
            printLog("No ID_LIST, skip job ...");
            return false;
        } else {
            printLog("Count down start ...");

            mJobParameters = params;

            startTimer();

            // Returning true keeps the job alive until the timer's onFinish calls jobFinished.
            return true;
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        printLog("onStopJob ...");

        if (mCountDownTimer != null) {
            printLog("Cancel timer ... after job stopped");
            mCountDownTimer.cancel();
        }

        //false cannot reschedule
        return false;
    }

    private void startTimer() {
        // 60000 ms in total with 1000 ms ticks gives about sixty onTick calls before onFinish
        // clears the list.
        mCountDownTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                printLog("counting ... " + millisUntilFinished / 1000);


                for (int i = 0; i < ID_LIST.size(); i++) {
                    printLog("ID ... " + ID_LIST.get(i));
                }
            }

            public void onFinish() {
                printLog("onFinish count down...");
                ID_LIST.clear();
                jobFinished(mJobParameters, false);
            }
        };

        mCountDownTimer.start();
    }

    private void printLog(String logString) {
        if (mDebug) {
            Log.d("CountDownTimer", logString);
        }
    }
}
