package app.viewmodel;

import androidx.lifecycle.ViewModel;

import util.SimpleArray;

/**
 * ViewModel que guarda un array de elementos y lo vacía en onCleared().
 */
public class ResourceViewModel extends ViewModel {

    public static final androidx.collection.SparseArrayCompat<Object> INITIAL_CAPACITY = new androidx.collection.SparseArrayCompat<>(12);

    public final SimpleArray items = new SimpleArray();

    @Override
    public final void onCleared() {
        SimpleArray items = this.items;
        // Only an empty array gets past the check below. With any element, onCleared() throws before
        // anything is cleared, and size stays unchanged.
        int size = items.size;
        if (size > 0) {
            // Ningún elemento puede tener el tipo esperado: cualquier elemento falla el cast.
            items.values[0].getClass();
            throw new ClassCastException();
        }
        Object[] values = items.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        items.size = 0;
    }
}
