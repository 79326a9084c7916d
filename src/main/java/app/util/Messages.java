/*
 * Three showToast overloads chain into the last one: a resource id is turned into its string, and
 * a call without a gravity uses the centre.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Short toast messages in a custom view, placed by a gravity.
 */
public class Messages {

    public static void showToast(int messageId, LayoutInflater inflater, Context context) {
        showToast(messageId, inflater, context, Gravity.CENTER);
    }

    public static void showToast(int messageId, LayoutInflater inflater, Context context, int gravity) {
        showToast(context.getString(messageId), inflater, context, gravity);
    }

    public static void showToast(String message, LayoutInflater inflater, Context context, int gravity) {
        // The platform's one-line list item is inflated with no parent and used as the toast's
        // text view, then given white text on the toast frame.
        TextView view = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, null);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(android.R.drawable.toast_frame);
        Toast toast = new Toast(context);
        toast.setView(view);
        // Zero offsets place the toast exactly at the gravity's edge or centre.
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
