/*
 * Helpers for short toasts and for building text from a string resource template whose
 * placeholders are filled with coloured, styled arguments.
 */
package com.taltatro.launcher.launcher;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.Toast;

public class ToastUtil {
    public static void showToast(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The string with each arg put in for its ^n, in the given colour and Typeface style.
     */
    public static CharSequence getColoredText(Context context, int stringId, int colorId, int style, String[] args) {
        // Resources.getColor without a theme, so theme-dependent colours are not resolved.
        int color = context.getResources().getColor(colorId);
        SpannableString[] values = new SpannableString[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = new SpannableString(args[i]);
            // Both spans cover the whole argument. E.g. template "^1 freed" with {"4MB"} gives
            // "4MB freed" with only "4MB" coloured.
            values[i].setSpan(new ForegroundColorSpan(color), 0, args[i].length(), 0);
            values[i].setSpan(new StyleSpan(style), 0, args[i].length(), 0);
        }
        // TextUtils.expandTemplate takes at most nine values and throws IllegalArgumentException
        // on more.
        return TextUtils.expandTemplate(context.getText(stringId), values);
    }
}
