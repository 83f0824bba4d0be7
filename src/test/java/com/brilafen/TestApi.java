package com.brilafen;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apiserver.ApiServer;
import extras.ApiService;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

// The API stand-in the test classes share: started once, with ApiService.BASE_URL pointed at it
// before ApiService is first loaded (every test takes its email from here before a screen calls the API).
final class TestApi {

    private static final ApiServer SERVER;
    private static int emails;

    static {
        try {
            SERVER = ApiServer.start(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("obd.api.url", SERVER.url());
    }

    static String newEmail() {
        return "user" + ++emails + "@mail.test";
    }

    // Registers a new user named Asha from Kenya on the stand-in and returns the email.
    static String register(String password) throws IOException {
        String email = newEmail();
        api().getregister("Asha", email, password, "Kenya").execute();
        return email;
    }

    // Registers a new user and keeps them signed in as Login does: "OBDPref" holds their id and isLogin.
    static String signIn(String password) throws IOException {
        String email = register(password);
        String id = api().getLogin(email, password, "").execute().body().getData()[0].id;
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiService.Pref_Name, ApiService.Pref_Mode).edit()
                .putString(ApiService.User_ID, id).putBoolean(ApiService.IsLogin, true).commit();
        return email;
    }

    // Retrofit answers on its own thread and posts the callback to the main looper, where it
    // dismisses the screen's progress dialog.
    static void await() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        do {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        } while (ShadowDialog.getLatestDialog().isShowing() && System.currentTimeMillis() < end);
    }

    private static ApiService api() {
        return new Retrofit.Builder().baseUrl(ApiService.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
    }
}
