package com.mivorio.dev936288.app1073611;

import android.databinding.ViewDataBinding;

/** Fills one item's binding for its position. */
public abstract class ItemBindingUtils {
    public abstract void bind(ViewDataBinding binding, int position);
}
