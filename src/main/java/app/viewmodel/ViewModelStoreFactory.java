package app.viewmodel;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.LifecycleOwner;

/**
 * Crea un holder con el owner y su ViewModelStore.
 */
public abstract class ViewModelStoreFactory {

    public static ViewModelStoreHolder create(LifecycleOwner owner) {
        // The cast throws ClassCastException unless owner is also a ViewModelStoreOwner.
        return new ViewModelStoreHolder(owner, ((ViewModelStoreOwner) owner).getViewModelStore());
    }
}
