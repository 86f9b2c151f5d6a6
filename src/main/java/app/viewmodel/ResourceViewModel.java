package app.viewmodel;

import androidx.lifecycle.p0_2;

import util.SimpleArray;

/**
 * ViewModel que guarda un array de elementos y lo vacía en b().
 */
public class ResourceViewModel extends p0_2 {

    public static final androidx.customview.widget.a_2 INITIAL_CAPACITY = new androidx.customview.widget.a_2(12);

    public final SimpleArray items = new SimpleArray();

    @Override
    public final void b() {
        SimpleArray items = this.items;
        // Only an empty array gets past the check below. With any element, b() throws before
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
