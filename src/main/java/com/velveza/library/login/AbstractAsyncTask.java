/*
 * Minimal AsyncTask replacement. executeOnExecutor runs onPreExecute on the calling thread, then
 * submits a FutureTask. That FutureTask runs doInBackground at background priority and, when done,
 * posts finish to the main looper. finish calls onCancelled or onPostExecute depending on the
 * cancel flag. publishProgress posts updates to the main looper. Tasks go either to a shared fixed
 * pool or to a serial executor that feeds that pool one task at a time.
 */
package com.velveza.library.login;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AsyncTask of the app: doInBackground on an executor, the other callbacks on the main thread.
 * Unlike android.os.AsyncTask its pool takes an unbounded queue, as dozens of thumbnail tasks start at once.
 */
public abstract class AbstractAsyncTask<Params, Progress, Result> {

	public enum Status { PENDING, RUNNING, FINISHED }

	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AbstractAsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * Core and maximum size are both CPU_COUNT*2+1, for example 9 threads on 4 cores. Tasks beyond
	 * that wait in the queue instead of being rejected.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT * 2 + 1, CPU_COUNT * 2 + 1,
			30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);

	private static final Executor FIFO_EXECUTOR = new SerialExecutor();

	private final FutureTask<Result> mFuture;
	private volatile Status mStatus = Status.PENDING;
	private final AtomicBoolean mCancelled = new AtomicBoolean();

	/** A serial queue: one task at a time, in the order they were given, on the pool. */
	private static class SerialExecutor implements Executor {
		final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
		Runnable mActive;

		public synchronized void execute(final Runnable r) {
			// The wrapper calls scheduleNext in finally, so a task that throws still lets the next
			// one start.
			mTasks.offer(new Runnable() {
				public void run() {
					try {
						r.run();
					} finally {
						scheduleNext();
					}
				}
			});
			// A new chain starts only when nothing is running. Otherwise the running task's
			// finally picks this one up.
			if (mActive == null) {
				scheduleNext();
			}
		}

		protected synchronized void scheduleNext() {
			if ((mActive = mTasks.poll()) != null) {
				THREAD_POOL_EXECUTOR.execute(mActive);
			}
		}
	}

	public static Executor getFIFO_Executor() {
		return FIFO_EXECUTOR;
	}

	public AbstractAsyncTask() {
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			public Result call() {
				// The priority is set inside the task because the pool thread can be reused by
				// other work.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				return doInBackground(mParams);
			}
		}) {
			@Override
			protected void done() {
				Result result = null;
				try {
					result = get();
				} catch (InterruptedException | CancellationException e) {
					// cancelled: onCancelled gets a null result
				} catch (ExecutionException e) {
					// A doInBackground exception is rethrown on the worker thread, and no
					// main-thread callback follows.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
				final Result r = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						finish(r);
					}
				});
			}
		};
	}

	private Params[] mParams;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled(Result result) {
		onCancelled();
	}

	protected void onCancelled() {
	}

	public final Status getStatus() {
		return mStatus;
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		// The flag is set before the future is cancelled, so finish will call onCancelled even if
		// doInBackground had already returned.
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final AbstractAsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	public final AbstractAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		// A task runs only once: a second execute throws, even after it has finished.
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task is " + mStatus);
		}
		mStatus = Status.RUNNING;
		// Params are stored after onPreExecute and before the future is submitted, so
		// doInBackground always sees them.
		onPreExecute();
		mParams = params;
		exec.execute(mFuture);
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		// Progress is dropped once the task is cancelled, but updates already posted still run.
		if (!isCancelled()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	private void finish(Result result) {
		if (isCancelled()) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}
		// The status becomes FINISHED only after the callback returns.
		mStatus = Status.FINISHED;
	}
}
