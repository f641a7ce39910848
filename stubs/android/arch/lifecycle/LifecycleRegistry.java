/* Stand-in for android.arch.lifecycle (not served): only the members that the support library 28.0.0 calls. */
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends Lifecycle {
    private State mState = State.INITIALIZED;
    final List<Runnable> mListeners = new ArrayList<>();

    public LifecycleRegistry(LifecycleOwner owner) {
    }

    @Override
    public State getCurrentState() {
        return mState;
    }

    public void markState(State state) {
        mState = state;
        for (Runnable r : new ArrayList<>(mListeners)) r.run();
    }

    public void handleLifecycleEvent(Event event) {
        switch (event) {
            case ON_CREATE: case ON_STOP: markState(State.CREATED); break;
            case ON_START: case ON_PAUSE: markState(State.STARTED); break;
            case ON_RESUME: markState(State.RESUMED); break;
            case ON_DESTROY: markState(State.DESTROYED); break;
            // ON_ANY is ignored here, unlike the library's LifecycleRegistry, which throws
            // IllegalArgumentException for it.
            default: break;
        }
    }
}
