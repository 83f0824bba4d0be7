/*
 * Builds the Login screen through its full lifecycle and checks that the email field's hint reads
 * Email and that the login button exists.
 */
package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherShowsTheLoginForm() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("Email", ((EditText) login.findViewById(R.id.edtEmail)).getHint().toString());
        assertNotNull(login.findViewById(R.id.btnLogin));
    }
}
