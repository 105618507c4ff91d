package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void aNewTerminalStartsAtSetupsLoginAndSignupForm() {
        App app = new App();
        app.launch();
        assertTrue(app.current() instanceof SetupActivity);
        assertEquals(View.VISIBLE, app.current().findViewById(R.id.signup_form).getVisibility());
        assertTrue(app.screen(), app.screen().contains("Log in to your Terminal account"));
    }
}
