/*
 * Receives DashboardAdapter clicks with the clicked view and its holder.
 */
package com.mivorio.dev936288.app1073611;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, BindingViewHolder viewHolder);
}
