package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
        Intent request = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ListView paired = list.findViewById(R.id.paired_devices);
        assertEquals(1, paired.getAdapter().getCount());
        assertEquals("OBDII\n" + TestCar.ADDRESS, paired.getAdapter().getItem(0));

        list.onBackPressed();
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
        assertEquals(Arrays.asList("ATD", "ATZ", "AT E0", "AT L0", "AT H0", "AT SP 0", "atsh7e0"),
                car.elm.getReceived().subList(0, 7));
        TestCar.waitFor(() -> home.dialog.isShowing());

        car.elm.setPid(0x0D, 60);
        TestCar.waitFor(() -> !home.dialog.isShowing());

        // The alert is for speeds strictly above the limit
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("maxSpeed", "150").commit();
        car.elm.setPid(0x0D, 150);
        car.waitForReplies(4);
        assertFalse(home.dialog.isShowing());
        car.elm.setPid(0x0D, 151);
        TestCar.waitFor(() -> home.dialog.isShowing());
        assertTrue(home.dialog.isShowing());
    }

    @Test
    public void aLostLinkOffersTheDeviceListAgainAndReconnects() throws Exception {
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        car.pickAdapter(home);
        car.dropLink();
        TestCar.waitFor(() -> BluetoothServiceObject.obj.getState() == 0);

        home.pause().resume();
        car.pickAdapter(home);
        car.waitForReplies(1);
    }
}
