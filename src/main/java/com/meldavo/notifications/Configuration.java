/*
 * Immutable display setting for a Crouton, made with Builder. A Builder whose duration is never
 * set yields 3000 ms, and setDuration returns the builder for chaining.
 */
package com.meldavo.notifications;

/**
 * How long a crouton banner stays on screen, in milliseconds.
 */
public class Configuration {

    public static final int DURATION_SHORT = 3000;

    /**
     * Package-private, so Crouton reads it directly when scheduling the hide.
     */
    final int durationInMilliseconds;

    private Configuration(Builder builder) {
        durationInMilliseconds = builder.durationInMilliseconds;
    }

    public static class Builder {
        private int durationInMilliseconds = DURATION_SHORT;

        public Builder setDuration(int duration) {
            this.durationInMilliseconds = duration;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
