package android.databinding;

/**
 * Written by hand in place of the interface the data binding compiler generates for an app; this
 * app has no binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
