// Stand-in for the support library's AlertDialog builder under its obfuscated name; it hands on to
// the framework's AlertDialog.Builder. a() with no argument had a lost argument: the dialog's
// title, which these dialogs show none of.
package android.support.v7.app.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** setMessage */
    public a b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** setTitle, its argument lost: no title */
    public a a() {
        builder.setTitle(null);
        return this;
    }

    /** setView */
    public a a(View view) {
        builder.setView(view);
        return this;
    }

    /** the positive button, OK */
    public a a(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    /** the negative button, Cancel */
    public a b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    /** setOnCancelListener */
    public a a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** create */
    public AlertDialog b() {
        return builder.create();
    }
}
