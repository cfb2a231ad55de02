package android.databinding;

/**
 * Written by hand in place of the class the data binding compiler generates for an app:
 * ViewDataBinding reads the app's minimum SDK from it. Bindings are made by their own inflate().
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
}
