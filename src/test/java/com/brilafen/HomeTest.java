/*
 * Drives Home against a fresh TestCar per test. It covers the device list Home requests on start,
 * the AT setup it sends when connected, its speed polling and over-speed dialog, and how it
 * handles a lost link, Bluetooth being switched on and odd reply chunks. Polling is checked
 * through the adapter's command log, with fixed pauses where a test must show that nothing more
 * arrives.
 */
package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import extras.BluetoothServiceObject;
import extras.DeviceListActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    TestCar car;

    @Before
    public void pairAdapter() throws Exception {
        car = new TestCar();
    }

    @After
    public void unpair() throws Exception {
        car.close();
    }

    @Test
    public void deviceListShowsThePairedAdapterAndConnectsNothingWhenLeft() {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        // Started without a link, Home asks for the device list for a result; that intent is
        // reused to open the list and later to answer Home.
        Intent request = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        // Each entry is the device name, a newline and its address.
        assertEquals("OBDII\n" + TestCar.ADDRESS, paired.getAdapter().getItem(0));

        list.onBackPressed();
        // Leaving with back hands the list's result code and intent to Home, which must connect to
        // nothing: after 200 ms no command has reached the adapter.
        shadowOf(home.get()).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestCar.pause(200);
        assertEquals(1, BluetoothServiceObject.obj.getState());
        assertTrue(car.elm.getReceived().isEmpty());
    }

    @Test
    public void connectsSetsUpTheAdapterAndWarnsAboveMaxSpeed() {
        car.elm.setPid(0x0D, 130);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        car.pickAdapter(controller);
        Home home = controller.get();

        TestCar.waitFor(() -> car.elm.getReceived().contains("atsh7e0"));
        // The first seven commands are the reset and setup sequence, ending with the header
        // atsh7e0, in exactly this order.
        assertEquals(Arrays.asList("ATD", "ATZ", "AT E0", "AT L0", "AT H0", "AT SP 0", "atsh7e0"),
                car.elm.getReceived().subList(0, 7));
        // 130 km/h is over the default limit of 120, so the dialog appears; setting 60 km/h then
        // hides it.
        TestCar.waitFor(() -> home.dialog.isShowing());

        car.elm.setPid(0x0D, 60);
        TestCar.waitFor(() -> !home.dialog.isShowing());

        // The alert is for speeds strictly above the limit
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("maxSpeed", "150").commit();
        car.elm.setPid(0x0D, 150);
        // Four replies at exactly the limit go by without the dialog appearing.
        car.waitForReplies(4);
        assertFalse(home.dialog.isShowing());
        // One km/h above the limit brings the dialog up.
        car.elm.setPid(0x0D, 151);
        TestCar.waitFor(() -> home.dialog.isShowing());
        assertTrue(home.dialog.isShowing());
    }

    @Test
    public void aLostLinkOffersTheDeviceListAgainAndReconnects() throws Exception {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        car.pickAdapter(home);
        TestCar.waitFor(() -> car.elm.getReceived().contains("atsh7e0"));
        car.dropLink();
        // State 0 is what the shared service reports once the dropped link has been noticed.
        TestCar.waitFor(() -> BluetoothServiceObject.obj.getState() == 0);

        // Counting from here means only the setup of the second connection is matched.
        int sent = car.elm.getReceived().size();
        home.pause().resume();
        car.pickAdapter(home);
        // the reconnected adapter gets its setup again
        TestCar.waitFor(() -> car.elm.getReceived().subList(sent, car.elm.getReceived().size()).contains("atsh7e0"));
        // A reply after the second setup shows that polling resumed on the new link.
        car.waitForReplies(1);
    }

    @Test
    public void aLinkLostWhileHomePollsOffersTheDeviceListOnce() throws Exception {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        car.pickAdapter(home);
        // resumed while connected, Home polls the speed and watches the link
        home.pause().resume();
        car.dropLink();
        // A pending start for a result marks Home asking for the device list after the drop.
        TestCar.waitFor(() -> shadowOf(home.get()).peekNextStartedActivityForResult() != null);
        // the poll that met the lost link has ended
        int resumes = resumes();
        // 3.5 seconds with the main looper idled must add no onResume log line after the device
        // list was offered.
        TestCar.pause(3500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(resumes, resumes());
        car.pickAdapter(home);
    }

    @Test
    public void homePollsOnlyWhileResumed() {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        car.pickAdapter(home);
        TestCar.waitFor(() -> car.elm.getReceived().contains("01 0D1"));
        // a resume while connected starts the setup and a speed poll of its own
        home.pause().resume();
        TestCar.pause(500);
        // Half a second resumed, then paused; the following 1.5 seconds let commands already in
        // flight arrive before counting.
        home.pause();
        // commands already sent reach the adapter within a second
        TestCar.pause(1500);
        int sent = car.elm.getReceived().size();
        TestCar.pause(2000);
        // Over the next two seconds the paused Home sends nothing.
        assertEquals(sent, car.elm.getReceived().size());

        home.resume();
        // Resuming restarts the speed poll, seen as a new 01 0D1 after the count.
        TestCar.waitFor(() -> car.elm.getReceived().subList(sent, car.elm.getReceived().size()).contains("01 0D1"));
        home.pause();
    }

    @Test
    public void afterBluetoothIsEnabledALostLinkStillOffersTheDeviceList() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent enable = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Pausing around the result delivery follows Android's order, in which onActivityResult
        // arrives before onResume.
        home.pause();
        shadowOf(home.get()).receiveResult(enable, Activity.RESULT_OK, null);
        home.resume();
        car.pickAdapter(home);
        car.dropLink();
        TestCar.waitFor(() -> BluetoothServiceObject.obj.getState() == 0);

        home.pause().resume();
        car.pickAdapter(home);
    }

    @Test
    public void blankSplitAndJoinedRepliesLeaveTheSpeedCheckWorking() throws Exception {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        car.pickAdapter(home);
        // One reply confirms the connection and polling are up before the handler is fed chunks
        // directly.
        car.waitForReplies(1);
        // Home stops polling, so only these chunks reach its handler once the last reply is in
        home.pause();
        TestCar.pause(1500);
        car.send("\r\n");
        // A reply split across two chunks, 41 0D 3 and then C, reads 0x3C = 60 km/h once joined.
        car.send("41 0D 3");
        car.send("C\r\r>");
        // Two complete replies in one chunk, both 60 km/h.
        car.send("41 0D 3C\r\r>41 0D 3C\r\r>");
        car.send("41 0D 82\r\r>");
        // The last reply, 0x82 = 130 km/h, is over the 120 default, so the dialog showing proves
        // the earlier chunks left the speed check working.
        assertTrue(home.get().dialog.isShowing());
    }

    // How often Home's onResume has run so far
    private static int resumes() {
        // Counts exact message matches among the logs tagged BlueTerm that ShadowLog has kept for
        // this test.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BlueTerm")) {
            if (item.msg.equals("+ ON RESUME +")) {
                count++;
            }
        }
        return count;
    }
}
