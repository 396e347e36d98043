/*
 * Builds the banner view on show, adds it at the top of the activity's content frame and schedules
 * its removal after the configured duration. show and cancel share the view field. show does
 * nothing while a view exists. cancel drops the pending hide, detaches the view and clears the
 * field, so a cancelled crouton can be shown again. Setters return this for chaining and must run
 * before show, because createView reads them only then.
 */
package com.meldavo.notifications;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An in-app banner laid over the top of an activity's content for a while: an icon and a text
 * on a coloured strip. A click listener and a tag can be set on the banner view.
 */
public class Crouton {

    private final Activity activity;
    private final CharSequence text;
    private final Style style;
    /**
     * 3000 ms unless setConfiguration replaces it.
     */
    private Configuration configuration = new Configuration.Builder().build();
    private View.OnClickListener onClickListener;
    private Object tag;
    private View view;
    /**
     * Bound to the main looper, so the timed hide runs on the UI thread, where views can be
     * removed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    private Crouton(Activity activity, CharSequence text, Style style) {
        this.activity = activity;
        this.text = text;
        this.style = style;
    }

    public static Crouton makeText(Activity activity, CharSequence text, Style style) {
        return new Crouton(activity, text, style);
    }

    public Crouton setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        return this;
    }

    public Crouton setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }

    public Crouton setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public void show() {
        // A second show while a view exists would add a duplicate and reschedule the hide, so it
        // is ignored.
        if (view != null) {
            return;
        }
        view = createView();
        // The android.R.id.content frame, so top gravity places the banner across the top of the
        // activity's content at the style's height.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                style.heightInPixels, Gravity.TOP));
        // The hide is timed from this call.
        handler.postDelayed(hideRunnable, configuration.durationInMilliseconds);
    }

    public void cancel() {
        // Removing the callback first stops a pending hide from running after a manual cancel.
        handler.removeCallbacks(hideRunnable);
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }

    private View createView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(style.gravity);
        layout.setBackgroundColor(style.backgroundColorValue);
        // 8 dp converted to pixels and truncated, for example 16 px at density 2 or 12 px at 1.5.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics());
        layout.setPadding(padding, 0, padding, 0);
        // A zero resource id means no icon, so the text starts at the left padding.
        if (style.imageResId != 0) {
            ImageView image = new ImageView(activity);
            image.setImageResource(style.imageResId);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = padding;
            layout.addView(image, params);
        }
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(style.textColorValue);
        textView.setGravity(style.gravity);
        layout.addView(textView);
        // The tag sits on the banner's root view, so a click listener can read it from the view it
        // receives.
        layout.setTag(tag);
        if (onClickListener != null) {
            layout.setOnClickListener(onClickListener);
        }
        return layout;
    }
}
