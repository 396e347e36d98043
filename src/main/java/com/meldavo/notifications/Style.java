/*
 * Immutable description of a banner's look, built through the nested Builder. The builder starts
 * from defaults, each setter overwrites one value and returns the builder for chaining, and
 * build() copies the current values into a new Style, so later setter calls do not change styles
 * already built.
 */
package com.meldavo.notifications;

import android.graphics.Color;
import android.view.Gravity;

/**
 * Look of a crouton banner: background and text colours, gravity of its content, icon and
 * height in pixels.
 */
public class Style {

    final int backgroundColorValue;
    final int textColorValue;
    final int gravity;
    final int imageResId;
    final int heightInPixels;

    private Style(Builder builder) {
        backgroundColorValue = builder.backgroundColorValue;
        textColorValue = builder.textColorValue;
        gravity = builder.gravity;
        imageResId = builder.imageResId;
        heightInPixels = builder.heightInPixels;
    }

    public static class Builder {
        /**
         * Defaults are a dark grey background, white text and centred content; imageResId stays 0
         * unless set, and a height of WRAP_CONTENT lets the banner size itself to its content
         * instead of taking a fixed pixel height.
         */
        private int backgroundColorValue = Color.DKGRAY;
        private int textColorValue = Color.WHITE;
        private int gravity = Gravity.CENTER;
        private int imageResId;
        private int heightInPixels = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder setBackgroundColorValue(int backgroundColorValue) {
            this.backgroundColorValue = backgroundColorValue;
            return this;
        }

        public Builder setTextColorValue(int textColorValue) {
            this.textColorValue = textColorValue;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setImageResource(int imageResId) {
            this.imageResId = imageResId;
            return this;
        }

        public Builder setHeight(int heightInPixels) {
            this.heightInPixels = heightInPixels;
            return this;
        }

        public Style build() {
            return new Style(this);
        }
    }
}
