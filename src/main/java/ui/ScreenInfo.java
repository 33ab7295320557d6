/*
 * Declares a screen that reports its own fragment id.
 */
package ui;

/**
 * A screen that tells which screen it is.
 */
public interface ScreenInfo {

    int getFragmentId();
}
