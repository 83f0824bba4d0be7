/*
 * Runs the app from its launcher and prints each screen's visible content to standard output.
 * TestCar gets two PID values and one trouble code, and TestApi registers an account. The launcher
 * class is resolved from the package manager's launch intent rather than named. The test fills the
 * sign-in form, clicks, waits, follows to Home, then builds the screen Home asked for with a
 * result. print walks each view tree depth first.
 */
package com.brilafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import extras.DeviceListActivity;

/**
 * Starts the app as the README says: the manifest's launcher activity in Robolectric, with the
 * API stand-in running and the adapter stand-in paired, holding a small car. It prints what the
 * first screen shows, then signs a demo user in and prints the screens that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestCar car = new TestCar();
        car.elm.setPid(0x0D, 60);
        car.elm.setPid(0x0C, 0x1A, 0xF8);
        car.elm.setTroubleCodes("P0133");
        String email = TestApi.register("demo1234");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(launcher, launch).setup().get();
        print(login);

        System.out.println("Signing in as " + email + " with password demo1234");
        ((EditText) login.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText("demo1234");
        login.findViewById(R.id.btnLogin).performClick();
        // The wait sits between the click and follow so that the sign-in call is answered before
        // the started screen is looked up.
        TestApi.await();
        Home home = TestCar.follow(login, Home.class).get();
        print(home);
        // peek leaves Home's request queued. Its intent is reused so DeviceListActivity gets the
        // same extras Home sent.
        Activity devices = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(home).peekNextStartedActivityForResult().intent).setup().get();
        print(devices);
        car.close();
    }

    static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        // Starting from android.R.id.content, the parent of the activity's own layout, keeps
        // window decoration out of the printout.
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // An invisible or gone view ends its whole branch, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested before TextView because it is a TextView subclass. A field prints as
        // [hint: text] even when empty.
        if (view instanceof EditText) {
            System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ListView) {
            // ListView is a ViewGroup, so it must be caught here before the ViewGroup branch.
            // Items come from the adapter, so all of them print, on screen or not, with newlines
            // flattened to one line each.
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println("- " + String.valueOf(list.getAdapter().getItem(i)).replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
