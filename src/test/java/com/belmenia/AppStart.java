package com.belmenia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher and prints what the screen shows. Not a test; the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        App app = new App();
        app.launch();
        // Prints rather than asserts: the output is the first screen as a user sees it.
        System.out.println(app.screen());
    }
}
