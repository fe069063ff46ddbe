/*
 * Stand-in for the support library's obfuscated AppCompat alert dialog, android.support.v7.app.c,
 * which the served support library does not hold. It is the platform AlertDialog; its builder c.a
 * has the members the app calls, each named as the app calls it.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Lets the dialog be cancelled, so that its cancel listener can run. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** Title. */
        public a a(String title) {
            dialog.setTitle(title);
            return this;
        }

        /** Message. */
        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** Content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            return a(dialog.getContext().getString(android.R.string.ok), listener);
        }

        /** Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            return b(dialog.getContext().getString(android.R.string.cancel), listener);
        }

        /** Positive button with its text. */
        public a a(String text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** Negative button with its text. */
        public a b(String text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** The dialog, ready to show. */
        public c b() {
            return dialog;
        }
    }
}
