/*
 * Declares a screen that supplies the title the activity shows.
 */
package ui;

/**
 * A screen whose title the activity shows while the screen is shown.
 */
public interface ScreenTitleProvider {

    String getTitle();
}
