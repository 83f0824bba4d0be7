package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.brilafen.activites.AdvanceDiagnosis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import extras.BluetoothServiceObject;

/** What every screen that holds the link does with it: broken reads, pauses, and Bluetooth going off. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LiveLinkTest {

    /** Each screen, the start of the reply it polls for, and whether its poll timer checks the link. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"LivedataGauge", "41 0C", true}, {"Graph_live_data", "41 0C", true},
                {"FreezFrame", "42 05 00", false}, {"activites.AdvanceDiagnosis", "41 01", false},
                {"Livedata.LiveSpeeddataGauge", "41 0D", true}, {"Livedata.LiveEngineLoadGauge", "41 04", true},
                {"Livedata.LiveFualPressureGauge", "41 0A", true}, {"Livedata.LiveIntekTempGauge", "41 0F", true},
                {"Livedata.LiveMAFairFlowGauge", "41 10", true}, {"Livedata.LiveThrottlepositionGauge", "41 11", true},
                {"Livedata.LiveEngineCollantTempGauge", "41 05", true}, {"Livedata.LiveAmbientAirTemperature", "41 46", true},
                {"Livedata.LiveDTCCount", "41 01", false}, {"Livedata.LiveCommandEGR", "41 01", false},
                {"Livedata.LiveFualTrim", "41 06", false}, {"Livedata.LiveEGRGuage", "41 2C", false},
                {"Livedata.LiveFualTankLevelInput", "41 2F", false},
                {"Livedata.LiveAbsoluteBarometricPressure", "41 33", false},
                {"Livedata.LiveRunTimeSinceEngineStarts", "41 1F", false},
                {"Livedata.LiveDistanceTraveledMalfunctionOn", "41 21", false},
                {"Livedata.LiveControlmoduleVoltage", "41 42", false},
                {"Livedata.LiveOxygenSensor1", "41 14", false}, {"Livedata.LiveOxygenSensor2", "41 15", false},
                {"Livedata.LiveOxygenSensor3", "41 16", false}, {"Livedata.LiveOxygenSensor4", "41 17", false},
                {"Livedata.LiveOxygenSensor5", "41 18", false}, {"Livedata.LiveOxygenSensor6", "41 19", false},
                {"Livedata.LiveOxygenSensor7", "41 1A", false}, {"Livedata.LiveOxygenSensor8", "41 1B", false},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String reply;
    private final boolean timerChecksLink;
    private TestCar car;

    @SuppressWarnings("unchecked")
    public LiveLinkTest(String screen, String reply, boolean timerChecksLink) throws ClassNotFoundException {
        this.screenClass = (Class<? extends Activity>) Class.forName("com.brilafen." + screen);
        this.reply = reply;
        this.timerChecksLink = timerChecksLink;
    }

    @Before
    public void pairAdapter() throws Exception {
        car = new TestCar();
        // The adapter as Home's setup left it: no echo
        car.elm.answer("ATE0");
    }

    @After
    public void unpair() throws Exception {
        car.close();
    }

    @Test
    public void survivesBrokenReadsAndStopsPollingWhenPaused() throws Exception {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass).setup();
        // The link is up before the screen resumes, so both the connect news and the resume see it
        car.pickAdapter(screen, true);
        boolean polls = screenClass != AdvanceDiagnosis.class;
        if (polls) {
            car.waitForReplies(2);
        }
        // A blank read, a lone prompt, and replies cut right after the marker or the first byte
        for (String chunk : new String[]{"\r\n", ">", reply.substring(0, 3) + "0", reply + " 8", reply + " 80 F"}) {
            car.send(chunk);
        }
        if (polls) {
            car.waitForReplies(1);
        }

        screen.pause();
        // A command the screen wrote just before can take up to a second to reach the adapter, so
        // wait until more than that passes without one
        long end = System.currentTimeMillis() + 10000;
        int sent;
        do {
            sent = car.elm.getReceived().size();
            TestCar.pause(1200);
        } while (sent != car.elm.getReceived().size() && System.currentTimeMillis() < end);
        // FreezFrame asks every 1.5 s
        TestCar.pause(1600);
        assertEquals(sent, car.elm.getReceived().size());
    }

    @Test
    public void asksToTurnBluetoothOnAgainWhenItGoesOff() throws Exception {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(false);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(screenClass).setup();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCar.waitFor(() -> !first.isShowing());
        ShadowActivity.IntentForResult enable = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        screen.pause();
        shadowOf(bluetooth).setEnabled(true);
        shadowOf(screen.get()).receiveResult(enable.intent, Activity.RESULT_OK, null);
        screen.resume();
        car.pickAdapter(screen);
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
        // The screen has had the news of the link; back on it while connected, it polls from its resume
        car.waitForReplies(1);
        screen.pause().resume();

        shadowOf(bluetooth).setEnabled(false);
        car.dropLink();
        TestCar.waitFor(() -> BluetoothServiceObject.obj.getState() != 3);
        if (!timerChecksLink) {
            // Without a timer that watches the link, the screen looks again when it comes back
            screen.pause().resume();
        }
        TestCar.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again.isShowing());
        assertEquals("Bluetooth is off. Turn it on?", ((TextView) again.findViewById(android.R.id.message)).getText().toString());
    }
}
