/* Stand-in for android.arch.lifecycle (not served): only the members that the support library 28.0.0 calls. */
package android.arch.lifecycle;

public class ViewModelProvider {
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    private final ViewModelStore mStore;
    private final Factory mFactory;

    public ViewModelProvider(ViewModelStore store, Factory factory) {
        mStore = store;
        mFactory = factory;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        // Unlike the real provider, a class with no canonical name is not rejected here; null
        // becomes the map key.
        String key = modelClass.getCanonicalName();
        ViewModel vm = mStore.mMap.get(key);
        if (!modelClass.isInstance(vm)) {
            vm = mFactory.create(modelClass);
            mStore.mMap.put(key, vm);
        }
        return (T) vm;
    }
}
