// Stand-in for ActionBar-PullToRefresh's Options: how far to pull (a fraction of the layout's height).
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    float scrollDistance = 0.5f;
    int minimize;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options options = new Options();

        public Builder scrollDistance(float fraction) {
            options.scrollDistance = fraction;
            return this;
        }

        /** Kept for the callers; no header is drawn here, so there is nothing to minimize. */
        public Builder minimize(int delayMs) {
            options.minimize = delayMs;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}
