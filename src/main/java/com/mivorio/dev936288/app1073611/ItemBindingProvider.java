/*
 * Feeds DashboardAdapter its item binder, and names whose count sizes it.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Context;

public interface ItemBindingProvider {
    ItemBindingUtils getItemBindingUtils();

    String[] getClassNamesArray(Context context);
}
