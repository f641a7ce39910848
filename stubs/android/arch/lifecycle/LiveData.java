/* Stand-in for android.arch.lifecycle (not served): only the members that the support library 28.0.0 calls. */
package android.arch.lifecycle;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class LiveData<T> {
    private final Map<Observer<? super T>, LifecycleOwner> mObservers = new LinkedHashMap<>();
    private final Map<Observer<? super T>, Runnable> mWatchers = new LinkedHashMap<>();
    private T mData;
    private boolean mHasData;
    private int mActive;

    public void observe(final LifecycleOwner owner, final Observer<? super T> observer) {
        // The same observer with a different owner is silently ignored here, while the library's
        // LiveData throws IllegalArgumentException.
        if (mObservers.containsKey(observer)) return;
        mObservers.put(observer, owner);
        Runnable watcher = new Runnable() {
            boolean active;
            public void run() {
                Lifecycle.State state = owner.getLifecycle().getCurrentState();
                if (state == Lifecycle.State.DESTROYED) { removeObserver(observer); return; }
                boolean now = state.isAtLeast(Lifecycle.State.STARTED);
                if (now == active) return;
                active = now;
                changeActive(now ? 1 : -1);
                if (now && mHasData) observer.onChanged(mData);
            }
        };
        mWatchers.put(observer, watcher);
        if (owner.getLifecycle() instanceof LifecycleRegistry) ((LifecycleRegistry) owner.getLifecycle()).mListeners.add(watcher);
        watcher.run();
    }

    private void changeActive(int delta) {
        boolean was = mActive > 0;
        mActive += delta;
        if (!was && mActive > 0) onActive();
        else if (was && mActive == 0) onInactive();
    }

    public void removeObserver(Observer<? super T> observer) {
        LifecycleOwner owner = mObservers.remove(observer);
        Runnable watcher = mWatchers.remove(observer);
        if (owner == null) return;
        if (owner.getLifecycle() instanceof LifecycleRegistry) ((LifecycleRegistry) owner.getLifecycle()).mListeners.remove(watcher);
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) changeActive(-1);
    }

    public boolean hasActiveObservers() {
        return mActive > 0;
    }

    public boolean hasObservers() {
        return !mObservers.isEmpty();
    }

    public T getValue() {
        return mData;
    }

    /**
     * This stub has no main-thread check, unlike the library, which throws IllegalStateException
     * when setValue is called on a background thread.
     */
    protected void setValue(T value) {
        mData = value;
        mHasData = true;
        for (Map.Entry<Observer<? super T>, LifecycleOwner> e : new LinkedHashMap<>(mObservers).entrySet()) {
            if (e.getValue().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) e.getKey().onChanged(value);
        }
    }

    protected void postValue(final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                setValue(value);
            }
        });
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
