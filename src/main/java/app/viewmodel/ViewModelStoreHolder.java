/*
 * Pairs a lifecycle owner with its ViewModelStore so both travel as one value.
 */
package app.viewmodel;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelStore;

/**
 * Un owner junto con su ViewModelStore.
 */
public final class ViewModelStoreHolder {

    public final LifecycleOwner owner;
    public final ViewModelStore store;

    /**
     * Stores both arguments as given; neither is checked for null.
     */
    public ViewModelStoreHolder(LifecycleOwner owner, ViewModelStore store) {
        this.owner = owner;
        this.store = store;
    }
}
