/*
 * Casts each binding to DashboardItemBinding, so it fits only holders of that layout, and reads
 * the titles array on every bind.
 */
package com.mivorio.dev936288.app1073611;

import android.databinding.ViewDataBinding;

import com.mivorio.dev936288.app1073611.databinding.DashboardItemBinding;

/** A dashboard item shows the title of activity_000_titles at its position. */
public class DashboardItemBindingUtils extends ItemBindingUtils {
    @Override
    public void bind(ViewDataBinding binding, int position) {
        DashboardItemBinding item = (DashboardItemBinding) binding;
        String[] titles = item.getRoot().getResources().getStringArray(R.array.activity_000_titles);
        // A position past the end of the array gets empty text instead of an exception.
        item.itemTitle.setText(position < titles.length ? titles[position] : "");
    }
}
