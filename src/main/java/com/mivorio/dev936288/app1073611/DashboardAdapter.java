/*
 * Creates an item binding per holder, sets its image ratio and hooks its click to the listener.
 * Filling a holder is left to the provider's ItemBindingUtils, and the item count to the length of
 * its class-name array.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev936288.app1073611.databinding.DashboardItemBinding;

/** One dashboard_item per class name; its image keeps the given aspect ratio ("w:h"). */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final ItemBindingProvider provider;
    private final ItemClickListener listener;
    private final String imageRatio;
    private final Context context;

    /**
     * The activity must be both a Context and an ItemBindingProvider; it fills both fields, so
     * they always hold one object.
     */
    public <T extends Context & ItemBindingProvider> DashboardAdapter(T activity, ItemClickListener listener, String imageRatio) {
        this.context = activity;
        this.provider = activity;
        this.listener = listener;
        this.imageRatio = imageRatio;
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DashboardItemBinding binding = DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        ((ConstraintLayout.LayoutParams) binding.itemImage.getLayoutParams()).dimensionRatio = imageRatio;
        final BindingViewHolder holder = new BindingViewHolder(binding);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder is passed rather than a position, so the listener can ask it for its
                // position at click time.
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        provider.getItemBindingUtils().bind(holder.binding, position);
    }

    @Override
    public int getItemCount() {
        // The array is fetched again on every call.
        return provider.getClassNamesArray(context).length;
    }
}
