/*
 * Wraps an inflated dashboard_item row and exposes its root, image and title views as fields,
 * looked up once at construction. It declares no binding variables, so the data-binding hooks
 * below do nothing.
 */
package com.mivorio.dev936288.app1073611.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev936288.app1073611.R;

/** The binding of layout dashboard_item, written by hand in place of the generated one. */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(ConstraintLayout root) {
        // No binding component and zero observed local fields, which is why onFieldChange never
        // has anything to handle.
        super(null, root, 0);
        itemRoot = root;
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardItemBinding((ConstraintLayout) inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns false for every variable id, telling callers the layout has none.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
