// Stand-in for me.yokeyword.fragmentation.Fragmentation (Fragmentation library, not served by any registry).
package me.yokeyword.fragmentation;

import android.util.Log;

import me.yokeyword.fragmentation.helper.ExceptionHandler;

/**
 * Global settings, set once through builder()...install().
 */
public class Fragmentation {
    private static Fragmentation sDefault = new Fragmentation(new FragmentationBuilder());

    private final boolean mDebug;
    private final ExceptionHandler mHandler;

    private Fragmentation(FragmentationBuilder builder) {
        mDebug = builder.debug;
        mHandler = builder.handler;
    }

    public static FragmentationBuilder builder() {
        return new FragmentationBuilder();
    }

    static Fragmentation getDefault() {
        return sDefault;
    }

    /**
     * Hands a failed transaction to the installed handler. Without one, debug mode rethrows and
     * release mode logs.
     */
    void handleException(RuntimeException e) {
        if (mHandler != null) {
            mHandler.onException(e);
        } else if (mDebug) {
            throw e;
        } else {
            Log.w("Fragmentation", e);
        }
    }

    public static class FragmentationBuilder {
        private boolean debug;
        private ExceptionHandler handler;

        /** The stand-in draws no debug stack view, so the mode is accepted and not used. */
        public FragmentationBuilder stackViewMode(int mode) {
            return this;
        }

        public FragmentationBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public FragmentationBuilder handleException(ExceptionHandler handler) {
            this.handler = handler;
            return this;
        }

        public Fragmentation install() {
            sDefault = new Fragmentation(this);
            return sDefault;
        }
    }
}
