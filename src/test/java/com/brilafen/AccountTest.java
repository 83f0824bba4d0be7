/*
 * Drives the account screens under Robolectric: registration, login, forgot password, viewing and
 * updating the profile, changing the password and logging out. Each test builds an activity with
 * buildActivity().setup(), fills EditTexts by id through fill, and presses the btnLogin button
 * that every one of these screens uses as its submit button. submit then waits on TestApi.await
 * before the assertions read the latest toast, the next started activity or the preferences Login
 * writes. Emails come from TestApi.newEmail, register and signIn, whose results are used as email
 * strings. started consumes one started intent per call, so consecutive calls see consecutive
 * starts.
 */
package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import extras.ApiService;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void registerShowsValidationOnItsFields() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Every field but the name is valid, so the first click must flag the name.
        fill(register, R.id.email, "asha@mail.test", R.id.Password, "secret1", R.id.confPassword, "secret1",
                R.id.country, "Kenya");
        assertEquals("Name is required", click(register, R.id.uname));
        // "asha@" has no domain, so the email field is flagged next.
        fill(register, R.id.uname, "Asha", R.id.email, "asha@");
        assertEquals("Invalid Email ID", click(register, R.id.email));
        // The confirmation now differs from the password, leaving only the match check to fail.
        fill(register, R.id.email, "asha@mail.test", R.id.confPassword, "secret2");
        assertEquals("Password does not match the Confirm password", click(register, R.id.confPassword));
    }

    @Test
    public void newUserRegistersOnceAndGoesToLogin() throws Exception {
        // The same email registers twice: the first attempt succeeds and leads to Login, and the
        // second must be refused.
        String email = TestApi.newEmail();
        Register register = register(email);
        assertEquals("Registeration Successfull,Please Login to Continue.", ShadowToast.getTextOfLatestToast());
        assertEquals(Login.class.getName(), started(register));
        register(email);
        assertEquals("Email already registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithTheRightPasswordOpensHome() throws Exception {
        // The value TestApi.register returns is used as the email of an account with that
        // password.
        Login login = login(TestApi.register("secret1"), "secret1");
        assertEquals(Home.class.getName(), started(login));
        // Shows that Login called finish after starting Home.
        assertTrue(login.isFinishing());
        // Checks the two values written in onResponse.
        assertTrue(prefs().getBoolean(ApiService.IsLogin, false));
        assertTrue(prefs().getString(ApiService.User_ID, "").length() > 0);
    }

    @Test
    public void loginWithAWrongPasswordShowsTheServerError() throws Exception {
        login(TestApi.register("secret1"), "secret2");
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginAsksForTheEmail() {
        // Only the password is filled, so the email check fails first.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        fill(login, R.id.edtPassword, "secret1");
        assertEquals("Email is required", click(login, R.id.edtEmail));
    }

    @Test
    public void signedInUserGoesStraightToHome() {
        // Set before the activity is built, so onCreate takes the early route to Home and never
        // shows the form.
        prefs().edit().putBoolean(ApiService.IsLogin, true).commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals(Home.class.getName(), started(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgotPasswordAnswersForRegisteredEmailsOnly() throws Exception {
        ForgotPass forgot = Robolectric.buildActivity(ForgotPass.class).setup().get();
        fill(forgot, R.id.edtEmail, TestApi.register("secret1"));
        submit(forgot);
        assertEquals("Your Password is sent to your Email ID", ShadowToast.getTextOfLatestToast());
        assertEquals(Login.class.getName(), started(forgot));
        // A fresh email that was never registered.
        fill(forgot, R.id.edtEmail, TestApi.newEmail());
        submit(forgot);
        assertEquals("Email is not registered", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileShowsTheSignedInUser() throws Exception {
        String email = TestApi.signIn("secret1");
        // profile() waits on TestApi.await after setup, before the fields are read.
        UserProfile profile = profile();
        assertEquals("Asha", text(profile, R.id.txtFullName));
        assertEquals(email, text(profile, R.id.txtEmailID));
        assertEquals("Kenya", text(profile, R.id.txtCountry));
    }

    @Test
    public void updatedProfileIsSavedAndShown() throws Exception {
        TestApi.signIn("secret1");
        UserProfile profile = profile();
        profile.findViewById(R.id.nextlayout).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        // The intent the profile screen started is reused, so Update_Profile receives whatever
        // extras it carries.
        Update_Profile update = Robolectric.buildActivity(Update_Profile.class, edit).setup().get();
        fill(update, R.id.uname, "Asha Wanjiru", R.id.country, "Uganda");
        submit(update);
        assertEquals(Home.class.getName(), started(update));
        // A new UserProfile is built to read the saved values back rather than trust the edit
        // screen.
        profile = profile();
        assertEquals("Asha Wanjiru", text(profile, R.id.txtFullName));
        assertEquals("Uganda", text(profile, R.id.txtCountry));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        String email = TestApi.signIn("secret1");
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // On this screen the uname, email and country ids hold the old, new and confirmed
        // passwords.
        fill(change, R.id.uname, "secret9", R.id.email, "secret2", R.id.country, "secret2");
        submit(change);
        assertEquals("Old password is wrong", ShadowToast.getTextOfLatestToast());
        fill(change, R.id.uname, "secret1");
        submit(change);
        assertEquals("Password Updated Successfully, Thank you.", ShadowToast.getTextOfLatestToast());
        // Clearing the preferences drops the IsLogin flag, so the Login screens below show the
        // form instead of going to Home.
        prefs().edit().clear().commit();
        login(email, "secret1");
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertEquals(Home.class.getName(), started(login(email, "secret2")));
    }

    @Test
    public void passwordsStayOutOfTheRequestUrls() throws Exception {
        // The API client asks the proxy selector about each request by its full URL
        List<URI> urls = new ArrayList<>();
        // Kept so that finally restores it, leaving later tests with the normal selector.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                urls.add(uri);
                // A direct connection, so requests behave as they would without the recorder.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            String email = TestApi.newEmail();
            register(email);
            login(email, "secret1");
            ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
            fill(change, R.id.uname, "secret1", R.id.email, "secret2", R.id.country, "secret2");
            submit(change);
            assertEquals("Password Updated Successfully, Thank you.", ShadowToast.getTextOfLatestToast());
        } finally {
            ProxySelector.setDefault(system);
        }
        // Read after the restore, so only requests made inside the try are listed.
        String seen = urls.toString();
        // All three endpoints must have been seen; this proves the recording worked before the
        // absence check below.
        assertTrue(seen, seen.contains("/register.php") && seen.contains("/login.php")
                && seen.contains("/change_password.php"));
        // Every password in this test starts with "secret", so none of them may appear in any URL.
        assertFalse(seen, seen.contains("secret"));
    }

    @Test
    public void logoutAndItsMenuItemClearTheSession() throws Exception {
        TestApi.signIn("secret1");
        UserProfile profile = profile();
        profile.findViewById(R.id.logout).performClick();
        // Logout must empty the preferences completely, not only the IsLogin flag.
        assertTrue(prefs().getAll().isEmpty());
        // Back on Login must not lead to the profile: it ends, and Login starts a task of its own
        assertTrue(profile.isFinishing());
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // Both flags are required, and the mask keeps other flags from affecting the comparison.
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(newTask, login.getFlags() & newTask);
        // The flag is set again, so the menu item's own clearing is checked on its own.
        prefs().edit().putBoolean(ApiService.IsLogin, true).commit();
        shadowOf(profile).clickMenuItem(R.id.action_settings);
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(Login.class.getName(), started(profile));
    }

    private static Register register(String email) throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        fill(register, R.id.uname, "Asha", R.id.email, email, R.id.Password, "secret1", R.id.confPassword, "secret1",
                R.id.country, "Kenya");
        submit(register);
        return register;
    }

    private static Login login(String email, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        fill(login, R.id.edtEmail, email, R.id.edtPassword, password);
        submit(login);
        return login;
    }

    private static UserProfile profile() throws Exception {
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        TestApi.await();
        return profile;
    }

    /**
     * Arguments alternate between id and text; an odd count throws ArrayIndexOutOfBoundsException
     * at the last id, and a wrong type throws ClassCastException.
     */
    private static void fill(Activity activity, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    // Clicks the screen's button and returns the error it set on the given field.
    private static String click(Activity activity, int field) {
        activity.findViewById(R.id.btnLogin).performClick();
        // getError is null when no error is set, and String.valueOf turns that into the text
        // "null".
        return String.valueOf(((EditText) activity.findViewById(field)).getError());
    }

    private static void submit(Activity activity) throws Exception {
        activity.findViewById(R.id.btnLogin).performClick();
        // The click only starts the request; await waits for its reply before the caller asserts.
        TestApi.await();
    }

    private static String started(Activity activity) {
        // Each call consumes one intent; when none is left, getNextStartedActivity gives null and
        // this throws NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // Uses the same name and mode as the app, so the test reads what Login wrote.
        return RuntimeEnvironment.getApplication().getSharedPreferences(ApiService.Pref_Name, ApiService.Pref_Mode);
    }
}
