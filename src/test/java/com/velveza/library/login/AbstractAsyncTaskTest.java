/*
 * Tests the callback contract of AbstractAsyncTask: onPreExecute, progress and onPostExecute run
 * on the main thread, doInBackground on a worker, and a cancelled task gets onCancelled instead of
 * onPostExecute. Each callback appends a line naming itself and its thread to events. Robolectric
 * runs main-thread callbacks only when the main looper is idled, so waitFinished polls each task's
 * status and idles the looper between polls. Recorder's latches fix timing: started tells the test
 * that the background step has begun, and release holds it there as long as the test needs. The
 * last test checks that the FIFO executor runs four tasks one at a time in submission order.
 */
package com.velveza.library.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AbstractAsyncTaskTest {

    /**
     * Worker threads and the main thread both append, hence the synchronized list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private static String thread() {
        // Worker threads have no looper, so myLooper is null there and the label is "worker".
        return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
    }

    private static void waitFinished(AbstractAsyncTask<?, ?, ?>... tasks) throws InterruptedException {
        // One five-second deadline covers all tasks together. On timeout the loop just stops, and
        // the assertions that follow fail.
        long end = System.currentTimeMillis() + 5000;
        for (AbstractAsyncTask<?, ?, ?> task : tasks) {
            while (task.getStatus() != AbstractAsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                // Idling on each poll delivers the callbacks the tasks posted to the main thread.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private class Recorder extends AbstractAsyncTask<String, Integer, String> {
        final CountDownLatch started = new CountDownLatch(1);
        /**
         * With a count of 0, await returns at once; with 1, nothing in these tests counts it down,
         * so the background step waits until cancel(true) interrupts it.
         */
        final CountDownLatch release;

        Recorder(int blocks) {
            release = new CountDownLatch(blocks);
        }

        @Override
        protected void onPreExecute() {
            events.add("pre " + thread());
        }

        @Override
        protected String doInBackground(String... params) {
            events.add("background " + params[0] + " " + thread());
            publishProgress(50);
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is set again after await clears it, and the task still
                // returns "result", which a cancelled task must not deliver to onPostExecute.
                Thread.currentThread().interrupt();
            }
            return "result";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            events.add("progress " + values[0] + " " + thread());
        }

        @Override
        protected void onPostExecute(String result) {
            events.add("post " + result + " " + thread());
        }

        @Override
        protected void onCancelled() {
            events.add("cancelled " + thread());
        }
    }

    @Test
    public void callbacksRunInOrderWithTheResultOnTheMainThread() throws Exception {
        Recorder task = new Recorder(0);
        task.execute("a");
        waitFinished(task);
        assertEquals(Arrays.asList("pre main", "background a worker", "progress 50 main", "post result main"), events);
    }

    @Test
    public void aCancelledTaskGetsOnCancelledInsteadOfOnPostExecute() throws Exception {
        Recorder task = new Recorder(1);
        task.execute("a");
        // Waiting for started makes the cancel land while doInBackground is blocked, not before it
        // begins.
        task.started.await();
        task.cancel(true);
        waitFinished(task);
        assertTrue(events.contains("cancelled main"));
        assertFalse(events.contains("post result main"));
    }

    @Test
    public void theFifoExecutorRunsTasksOneAtATimeInOrder() throws Exception {
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger maxRunning = new AtomicInteger();
        AbstractAsyncTask<?, ?, ?>[] tasks = new AbstractAsyncTask<?, ?, ?>[4];
        for (int i = 0; i < tasks.length; i++) {
            final int n = i;
            tasks[i] = new AbstractAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The counter rises on entry and falls on exit, so its peak is how many bodies
                    // overlapped.
                    maxRunning.set(Math.max(maxRunning.get(), running.incrementAndGet()));
                    events.add("task " + n);
                    try {
                        // The 20 ms pause gives tasks time to overlap if the executor ran them in
                        // parallel.
                        Thread.sleep(20);
                    } catch (InterruptedException ignored) {
                    }
                    running.decrementAndGet();
                    return null;
                }
            }.executeOnExecutor(AbstractAsyncTask.getFIFO_Executor());
        }
        waitFinished(tasks);
        assertEquals(Arrays.asList("task 0", "task 1", "task 2", "task 3"), events);
        // A peak of 1 shows the tasks never overlapped, and the event order shows they ran in
        // submission order.
        assertEquals(1, maxRunning.get());
    }
}
