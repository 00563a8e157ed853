/*
 * Builds top-centred toasts whose view is inflated from a library layout and whose text is
 * rendered from HTML. makeText is a static factory that returns a plain Toast, so the CustomToast
 * constructor is not used on that path.
 */
package com.BraleDor.sdk_android.helpers;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.BraleDor.sdk_android.R;

public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    public static Toast makeText(Context context, String message, int duration) {
        Toast customToast = new Toast(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.layout_custom_toast, null);
        TextView textView = layout.findViewById(R.id.toast_message);

        // The two-argument fromHtml with a mode flag needs API 24 (N), so older devices use the
        // one-argument overload.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(message));
        }
        customToast.setView(layout);
        customToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        customToast.setDuration(duration);
        return customToast;
    }
}
