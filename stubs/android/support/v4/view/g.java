// Stand-in for the support library's menu item helper under its obfuscated name: b(item) expands
// the item's action view (the refresh item's spinner), a(item) collapses it again.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
