// Stand-in for me.yokeyword.fragmentation.helper.ExceptionHandler (Fragmentation library, not served by any registry).
package me.yokeyword.fragmentation.helper;

/**
 * Receives the exceptions that fragment transactions of the stand-in raise, e.g. a commit after
 * onSaveInstanceState.
 */
public interface ExceptionHandler {
    void onException(Exception e);
}
