/* Stand-in for android.arch.lifecycle (not served): only the members that the support library 28.0.0 calls. */
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
