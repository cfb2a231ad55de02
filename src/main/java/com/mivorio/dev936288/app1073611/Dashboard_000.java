/*
 * A dashboard activity that lists entries from two parallel string arrays of titles and class
 * names, and on a click starts the activity named at that position. Most members are overrides
 * that return fixed layout, analytics and toolbar settings. The click path goes from the adapter's
 * view holder through the two onItemClick overloads to ActivityLauncher. When
 * sharedElementTransitionsEnabled is set, that path first pairs the clicked item's views with
 * transition names chosen from the target activity's theme.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev936288.app1073611.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"PointlessBitwiseExpression", "UnnecessaryUnboxing", "Convert2Diamond", "RedundantCast"})
public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickListener {

    // isRootDashboard() returns true and isDetailActivity() returns false for this class.
    private static final boolean rootDashboard = true;

    private boolean enabledState = true;
    private boolean restoredFlag = true;
    // Static, so every instance shares this one helper; only isParentReachable reads it.
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    // FLAG_ACTIVITY_CLEAR_TOP makes Android clear the activities above an existing instance of
    // this dashboard and deliver the intent to it, instead of stacking a second copy.
    public static Intent createIntent(Context fromContext) {
        Intent intent = new Intent(fromContext, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // Walks the view tree depth first and detaches each background drawable's callback so the
    // drawable no longer points back at its view. Children are visited before removeAllViews,
    // because removing them first would make getChildCount return 0 and skip the recursion.
    private void unbindDrawables(View view) {
        if (view != null) {
            Drawable drawable = view.getBackground();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed twice, as the item binding provider and as the click listener,
        // so the adapter calls back into getItemBindingUtils and onItemClick here.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        // Throws ClassCastException if the binding is not a DashboardItemBinding.
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        Resources res = context.getResources();
        // Reads the same array as getParentClassNamesArray, but through the caller's context
        // instead of this activity's resources.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    private static DashboardItemBindingUtils itemBindingUtils;

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created lazily on the first call and then reused by every instance, because the field is
        // static.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return !rootDashboard;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // isRootDashboard always returns true here, so this always returns false and the theme
        // check is skipped by short-circuit evaluation.
        return !isRootDashboard() && themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    // The position indexes the class-name array; a position at or past its length does nothing, so
    // no activity is started and the navigation state is left as it is.
    public void onItemClick(View view, int itemPosition, long itemId, ViewDataBinding binding) {
        Resources res = getResources();
        String[] itemTitles = res.getStringArray(R.array.activity_000_titles);
        String[] itemClassNames = res.getStringArray(R.array.activity_000_classes);

        if (itemPosition < itemClassNames.length) {
            String className = itemClassNames[itemPosition];
            // Stays empty when transitions are disabled, so the launch runs without shared
            // elements.
            Pair<View, String>[] sharedElements = new Pair[0];

            if (sharedElementTransitionsEnabled) {
                // Resolves the target activity's theme and reads its app bar layout, so the names
                // chosen below match the views that activity will show. For example,
                // collapsing_app_bar_no_image sets both flags, and standard_app_bar_no_image sets
                // only appBarWithoutImage.
                int layout = ThemeUtils.resolveResourceId(ThemeUtils.resolveActivityTheme(this, className), R.attr.app_bar_layout);
                boolean collapsingToolbar = layout == R.layout.collapsing_app_bar_no_image
                        || layout == R.layout.collapsing_app_bar_with_image;
                boolean appBarWithoutImage = layout == R.layout.collapsing_app_bar_no_image
                        || layout == R.layout.standard_app_bar_no_image;

                // Grab the views.
                DashboardItemBinding bindingObject = (DashboardItemBinding) binding;
                ConstraintLayout root = bindingObject.itemRoot;
                if (root != null) {
                    // Appending the item id gives each row's views distinct transition names.
                    ViewCompat.setTransitionName(root, "item_root_" + itemId);
                }
                ImageView image = bindingObject.itemImage;
                if (image != null) {
                    ViewCompat.setTransitionName(image, "item_image_" + itemId);
                }
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                // Build a list of shared elements.
                List<Pair<View, String>> transitions = new ArrayList<>(8);
                if (image != null) {
                    // True only when the image shows a plain ColorDrawable. In that case, or when
                    // the target has no app bar image, the image animates into the target's app
                    // bar instead of its activity image.
                    boolean hasDrawable = image.getDrawable() instanceof ColorDrawable;
                    transitions.add(Pair.create(image, (hasDrawable || appBarWithoutImage ? "app_bar_layout" : "activity_image")));
                }
                TextView title = bindingObject.itemTitle;
                if (title != null) {
                    ViewCompat.setTransitionName(title, "item_title_" + itemId);
                    // The title becomes the target's collapsing toolbar or its standard toolbar,
                    // depending on the resolved layout.
                    transitions.add(Pair.create(title, (collapsingToolbar ? "collapsing_toolbar" : "toolbar")));
                }
                transitions.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                transitions.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                // toolbar is inherited; it is paired with the target's "toolbar" transition name.
                transitions.add(Pair.create(toolbar, "toolbar"));

                sharedElements = transitions.toArray(new Pair[transitions.size()]);
            }

            ActivityLauncher.start(this, className, sharedElements);

            // Both static navigation fields are reset after every launch from this screen.
            NavigationState.active = false;
            NavigationState.counter = 0;
        }
    }

    @Override
    public void onItemClick(View view, BindingViewHolder viewHolder) {
        // The view holder's adapter position and item id feed the position-based overload above.
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
