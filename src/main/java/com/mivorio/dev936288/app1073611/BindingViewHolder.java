/*
 * Keeps the data binding for a RecyclerView holder whose item view is that binding's root, so
 * adapters can fill the same binding again later.
 */
package com.mivorio.dev936288.app1073611;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
