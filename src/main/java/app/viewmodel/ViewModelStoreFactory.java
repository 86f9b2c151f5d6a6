package app.viewmodel;

import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.t_2;

/**
 * Crea un holder con el owner y su ViewModelStore.
 */
public abstract class ViewModelStoreFactory {

    public static ViewModelStoreHolder create(t_2 owner) {
        // The cast throws ClassCastException unless owner is also a ViewModelStoreOwner.
        return new ViewModelStoreHolder(owner, ((ViewModelStoreOwner) owner).getViewModelStore());
    }
}
