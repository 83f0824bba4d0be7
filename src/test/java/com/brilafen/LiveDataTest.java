/*
 * Checks the live-data screens against a fresh TestCar per test, which answers speed 40 km/h, RPM
 * 1726 and intake temperature 50 °C unless a test sets other PID bytes. shown reads what a
 * TextView, GaugeView or LineChartView currently displays as a string, and waitForShown blocks on
 * pairs of a view id and an expected text. Tests open screens one at a time and wait for their
 * values. They then pause or destroy each screen and wait for replies still in flight, so the next
 * screen receives only its own. Several tests send hand-made reply chunks to a paused screen to
 * check how replies are parsed.
 */
package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brilafen.Livedata.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import extras.BluetoothServiceObject;

import io.sule.gaugelibrary.GaugeView;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    TestCar car;

    @Before
    public void pairAdapter() throws Exception {
        car = new TestCar();
        car.elm.setPid(0x0D, 40);
        // RPM is (A*256+B)/4: (0x1A*256+0xF8)/4 = 6904/4 = 1726.
        car.elm.setPid(0x0C, 0x1A, 0xF8);
        // Intake temperature is A minus 40: 0x5A = 90 gives 50 °C.
        car.elm.setPid(0x0F, 0x5A);
    }

    @After
    public void unpair() throws Exception {
        car.close();
    }

    /** What a view shows: a text, a gauge's value, or the last value plotted on a chart. */
    static String shown(View view) {
        // For a chart, this is the Y of the last point on its first line, so the newest plotted
        // value is compared.
        if (view instanceof LineChartView) {
            List<PointValue> values = ((LineChartView) view).getLineChartData().getLines().get(0).getValues();
            return String.valueOf(values.get(values.size() - 1).getY());
        }
        if (view instanceof GaugeView) {
            // The gauge's target value is compared as its String.valueOf text, for example 1726.0.
            return String.valueOf(((GaugeView) view).getTargetValue());
        }
        // Any other view must be a TextView, or the cast throws.
        return ((TextView) view).getText().toString();
    }

    /** Waits until each view shows its text: pairs of a view id and the expected text. */
    static void waitForShown(Activity screen, Object... expected) {
        // Steps by two over id and text pairs; each pair is waited on in turn, so later views are
        // checked only after earlier ones already match.
        for (int i = 0; i < expected.length; i += 2) {
            View view = screen.findViewById((Integer) expected[i]);
            String text = (String) expected[i + 1];
            TestCar.waitFor(() -> shown(view).equals(text));
        }
    }

    @Test
    public void everyTileAndSensorOpensItsScreen() {
        LiveData liveData = Robolectric.buildActivity(LiveData.class).setup().get();
        Class<?>[] screens = {LivedataGauge.class, LiveSpeeddataGauge.class, LiveEngineLoadGauge.class,
                LiveFualPressureGauge.class, LiveIntekTempGauge.class, LiveMAFairFlowGauge.class,
                LiveThrottlepositionGauge.class, LiveEngineCollantTempGauge.class, LiveDTCCount.class,
                LiveFualTrim.class, LiveEGRGuage.class, LiveFualTankLevelInput.class,
                LiveAbsoluteBarometricPressure.class, LiveRunTimeSinceEngineStarts.class,
                LiveDistanceTraveledMalfunctionOn.class, LiveControlmoduleVoltage.class,
                LiveAmbientAirTemperature.class, FreezFrame.class, OxygenSensorList.class};
        GridView tiles = liveData.findViewById(R.id.list);
        // Tile i must start screens[i]; getNextStartedActivity removes each intent, so every tap
        // is checked against its own start.
        for (int i = 0; i < screens.length; i++) {
            shadowOf(tiles).performItemClick(i);
            assertEquals(screens[i].getName(), shadowOf(liveData).getNextStartedActivity().getComponent().getClassName());
        }

        Activity sensors = Robolectric.buildActivity(OxygenSensorList.class).setup().get();
        Class<?>[] sensorScreens = {LiveOxygenSensor1.class, LiveOxygenSensor2.class, LiveOxygenSensor3.class,
                LiveOxygenSensor4.class, LiveOxygenSensor5.class, LiveOxygenSensor6.class, LiveOxygenSensor7.class,
                LiveOxygenSensor8.class};
        // The eight sensor rows map in order to the eight oxygen-sensor screens.
        for (int i = 0; i < sensorScreens.length; i++) {
            shadowOf((ListView) sensors.findViewById(R.id.list)).performItemClick(i);
            assertEquals(sensorScreens[i].getName(), shadowOf(sensors).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void eachScreenShowsTheStandardValueOfItsPid() {
        // 0x66 = 102, and 102*100/255 = 40.0, the percentage used for engine load and also for
        // throttle (0x11), EGR (0x2C) and tank level (0x2F).
        car.elm.setPid(0x04, 0x66);
        // Fuel pressure is A*3: 0x5A = 90 gives 270 kPa.
        car.elm.setPid(0x0A, 0x5A);
        // MAF is (A*256+B)/100: 0x01F4 = 500 gives 5.0 g/s.
        car.elm.setPid(0x10, 0x01, 0xF4);
        car.elm.setPid(0x11, 0x66);
        // Coolant is A minus 40: 0x7B = 123 gives 83 °C.
        car.elm.setPid(0x05, 0x7B);
        // The first byte 0x83 has its top bit set, so the MIL shows ON, and its low seven bits
        // give 3 codes.
        car.elm.setPid(0x01, 0x83, 0x00, 0x00, 0x00);
        // Fuel trims are (A-128)*100/128: 0xA0 gives 25.0, 0x60 gives -25.0, 0x80 gives 0.0 and
        // 0x90 gives 12.5, for PIDs 06 to 09 in that order.
        car.elm.setPid(0x06, 0xA0);
        car.elm.setPid(0x07, 0x60);
        car.elm.setPid(0x08, 0x80);
        car.elm.setPid(0x09, 0x90);
        car.elm.setPid(0x2C, 0x66);
        car.elm.setPid(0x2F, 0x66);
        // Barometric pressure is A kPa: 0x65 = 101.
        car.elm.setPid(0x33, 0x65);
        // Run time is A*256+B seconds: 0x0258 = 600.
        car.elm.setPid(0x1F, 0x02, 0x58);
        // Distance with the MIL on is A*256+B km: 0x002A = 42.
        car.elm.setPid(0x21, 0x00, 0x2A);
        // Module voltage is (A*256+B)/1000: 0x3039 = 12345 gives 12.345 V.
        car.elm.setPid(0x42, 0x30, 0x39);
        // Ambient temperature is A minus 40: 0x41 = 65 gives 25 °C.
        car.elm.setPid(0x46, 0x41);
        // Oxygen sensor n answers on PID 13+n with n*20/200 volts; sensor 8 is missing
        for (int n = 1; n <= 7; n++) {
            // PIDs 0x14 to 0x1A answer; n = 3 gives A = 60 and 60/200 = 0.3 V, while no bytes are
            // set for 0x1B.
            car.elm.setPid(0x13 + n, n * 20, 0xFF);
        }
        Object[][] table = {
                {LivedataGauge.class, R.id.text1, "1726.0\nRPM"},
                {LiveSpeeddataGauge.class, R.id.text1, "40km/h"},
                {LiveEngineLoadGauge.class, R.id.text1, "40.0 %\nEngine load"},
                {LiveFualPressureGauge.class, R.id.text1, "270 kPa\nFuel pressure"},
                {LiveIntekTempGauge.class, R.id.chart, "50.0"},
                {LiveMAFairFlowGauge.class, R.id.text1, "5.0 grams/sec\nMAF air flow rate"},
                {LiveThrottlepositionGauge.class, R.id.text1, "40.0%\nThrottle position"},
                {LiveEngineCollantTempGauge.class, R.id.chart, "83.0"},
                {LiveDTCCount.class, R.id.milStatus, "ON ", R.id.milCodes, "3 codes"},
                {LiveFualTrim.class, R.id.shortbank1, "Short term fuel trim — Bank 1\n25.0%",
                        R.id.longbank1, "Long term fuel trim—Bank 1\n-25.0%",
                        R.id.shortbank2, "Short term fuel trim — Bank 2\n0.0%",
                        R.id.longbank2, "Long term fuel trim—Bank 2\n12.5%"},
                {LiveEGRGuage.class, R.id.text1, "40.0%\nCommanded EGR"},
                {LiveFualTankLevelInput.class, R.id.text1, "40.0%\nFuel Tank Level Input"},
                {LiveAbsoluteBarometricPressure.class, R.id.text1, "101.0 kPa\nAbsolute Barometric Pressure"},
                {LiveRunTimeSinceEngineStarts.class, R.id.milStatus, "600 seconds"},
                {LiveDistanceTraveledMalfunctionOn.class, R.id.milStatus, "42 km"},
                {LiveControlmoduleVoltage.class, R.id.text1, "12.345V\nControl module voltage"},
                {LiveAmbientAirTemperature.class, R.id.chart, "25.0"},
                {LiveCommandEGR.class, R.id.milStatus, "ON ", R.id.milCodes, "3 codes"},
                {LiveOxygenSensor1.class, R.id.text1, "0.1 Volts\nOxygen Sensor 1"},
                {LiveOxygenSensor2.class, R.id.text1, "0.2 Volts\nOxygen Sensor 2"},
                {LiveOxygenSensor3.class, R.id.text1, "0.3 Volts\nOxygen Sensor 3"},
                {LiveOxygenSensor4.class, R.id.text1, "0.4 Volts\nOxygen Sensor 4"},
                {LiveOxygenSensor5.class, R.id.text1, "0.5 Volts\nOxygen Sensor 5"},
                {LiveOxygenSensor6.class, R.id.text1, "0.6 Volts\nOxygen Sensor 6"},
                {LiveOxygenSensor7.class, R.id.text1, "0.7 Volts\nOxygen Sensor 7"},
                {LiveOxygenSensor8.class, R.id.text1, "DATA NOT AVAILABLE"},
        };
        // Connecting through Home first gives every screen in the table a link that is already set
        // up.
        car.connectThroughHome();
        for (Object[] row : table) {
            @SuppressWarnings("unchecked")
            ActivityController<? extends Activity> screen = Robolectric.buildActivity((Class<? extends Activity>) row[0]).setup();
            // After its class, each row holds id and text pairs, passed on unchanged.
            waitForShown(screen.get(), java.util.Arrays.copyOfRange(row, 1, row.length));
            // Only the speed screen raises an over-speed alert: 130 km/h is above the default 120
            // and brings it up, and 40 km/h takes it down again.
            if (row[0] == LiveSpeeddataGauge.class) {
                car.elm.setPid(0x0D, 130);
                TestCar.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
                car.elm.setPid(0x0D, 40);
                TestCar.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
            }
            // Destroying the screen before the next one opens leaves the next screen as the one
            // polling.
            screen.pause().stop().destroy();
            // A reply still on its way goes to the screen that asked for it
            car.waitForReplies(1);
        }
    }

    @Test
    public void spinnersChooseWhatTheGaugesAndChartsShow() {
        // Engine load 0x33 = 51 gives 20.0 %, and fuel pressure 0x4B = 75 gives 225 kPa.
        car.elm.setPid(0x04, 0x33);
        car.elm.setPid(0x0A, 0x4B);
        // 0x6A40 = 27200, and 27200/128 - 210 = 2.5.
        car.elm.setPid(0x5D, 0x6A, 0x40);
        car.connectThroughHome();

        ActivityController<LivedataGauge> rpm = Robolectric.buildActivity(LivedataGauge.class).setup();
        ((Spinner) rpm.get().findViewById(R.id.spinner1)).setSelection(1);
        // Entry 1 of the first spinner puts intake temperature, 50, on the first gauge while the
        // second gauge keeps RPM.
        waitForShown(rpm.get(), R.id.gauge_view, "50.0", R.id.gauge_view1, "1726.0");
        // Pressure is A*3 kPa, Injection Quality (A*256+B)/128-210 degrees
        ((Spinner) rpm.get().findViewById(R.id.spinner1)).setSelection(3);
        ((Spinner) rpm.get().findViewById(R.id.spinner2)).setSelection(2);
        // Entry 3 gives pressure 0x4B*3 = 225, and entry 2 of the second spinner gives 2.5.
        waitForShown(rpm.get(), R.id.gauge_view, "225.0", R.id.gauge_view1, "2.5");
        rpm.pause().stop().destroy();
        car.waitForReplies(1);

        ActivityController<LiveEngineLoadGauge> load = Robolectric.buildActivity(LiveEngineLoadGauge.class).setup();
        // With its spinners untouched, the screen shows its own value, load 20.0, beside RPM.
        waitForShown(load.get(), R.id.gauge_view, "20.0", R.id.gauge_view1, "1726.0");
        // graph2 opens the chart screen; the gauge screen is paused and stopped so only the charts
        // poll.
        load.get().findViewById(R.id.graph2).performClick();
        load.pause().stop();

        ActivityController<Graph_live_data> charts = TestCar.follow(load.get(), Graph_live_data.class);
        Graph_live_data graphs = charts.get();
        ((Spinner) graphs.findViewById(R.id.spinner1)).setSelection(3);
        ((Spinner) graphs.findViewById(R.id.spinner2)).setSelection(2);
        ((Spinner) graphs.findViewById(R.id.spinner3)).setSelection(1);
        // Each chart's last point must match the value chosen for it: 225 kPa, 2.5, 50 °C and 1726
        // RPM.
        waitForShown(graphs, R.id.chart, "225.0", R.id.chart1, "2.5", R.id.chart2, "50.0", R.id.chart3, "1726.0");
        // Its timer stops, so no later test meets this screen
        charts.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> open(Class<?> screen) {
        // The unchecked cast lets callers pass entries of a Class<?> array.
        return Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
    }

    /** Lets the replies still on their way arrive, once the screen that polls has paused. */
    static void quiet() {
        // 300 ms gives the answers to the paused screen's last requests time to arrive; the
        // always-true waitFor returns on its first check.
        TestCar.pause(300);
        TestCar.waitFor(() -> true);
    }

    @Test
    public void theSecondSpinnersRpmAndEachChoiceReachTheirGaugeBesideTheScreensOwnValue() throws Exception {
        // Load and throttle 0x66 give 40 %, pressure 0x5A gives 270 kPa, and 0x6A40 gives 2.5.
        car.elm.setPid(0x04, 0x66);
        car.elm.setPid(0x0A, 0x5A);
        car.elm.setPid(0x11, 0x66);
        car.elm.setPid(0x5D, 0x6A, 0x40);
        car.connectThroughHome();
        // The first entry of the first spinner is the screen's own value, RPM that of the second
        Object[][] screens = {
                {LiveEngineLoadGauge.class, "40.0 %\nEngine load"},
                {LiveFualPressureGauge.class, "270 kPa\nFuel pressure"},
                {LiveThrottlepositionGauge.class, "40.0%\nThrottle position"},
        };
        for (Object[] row : screens) {
            ActivityController<? extends Activity> screen = open((Class<?>) row[0]);
            Spinner first = screen.get().findViewById(R.id.spinner1);
            Spinner second = screen.get().findViewById(R.id.spinner2);
            // Before any choice, text1 shows the screen's own reading and the second gauge shows
            // RPM 1726.
            waitForShown(screen.get(), R.id.text1, row[1], R.id.gauge_view1, "1726.0");
            first.setSelection(1);
            second.setSelection(2);
            // First spinner entry 1 is intake temperature 50; second spinner entry 2 is the 2.5
            // value.
            waitForShown(screen.get(), R.id.gauge_view, "50.0", R.id.gauge_view1, "2.5");
            first.setSelection(3);
            second.setSelection(0);
            // First spinner entry 3 is fuel pressure 270; second spinner entry 0 is RPM again.
            waitForShown(screen.get(), R.id.gauge_view, "270.0", R.id.gauge_view1, "1726.0");
            // An RPM reply leaves the first gauge on the temperature it shows
            first.setSelection(1);
            waitForShown(screen.get(), R.id.gauge_view, "50.0");
            screen.pause();
            // With the screen paused, two replies drain the answers to its last requests before
            // the chunk below is sent.
            car.waitForReplies(2);
            // 0x0FA0 = 4000, and 4000/4 = 1000 RPM, which the second gauge must pick up.
            car.send("41 0C 0F A0 \r\r>");
            waitForShown(screen.get(), R.id.gauge_view1, "1000.0");
            // The class name is the failure message, naming the screen whose first gauge changed.
            assertEquals(((Class<?>) row[0]).getName(), "50.0", shown(screen.get().findViewById(R.id.gauge_view)));
            screen.stop().destroy();
        }
    }

    @Test
    public void screensThatConnectSetTheAdapterUpFirst() throws Exception {
        // Unlike Home's setup, screens that connect on their own also send AT S1, between AT L0
        // and AT H0.
        List<String> setup = Arrays.asList("ATD", "ATZ", "AT E0", "AT L0", "AT S1", "AT H0", "AT SP 0");
        Class<?>[] screens = {LivedataGauge.class, LiveIntekTempGauge.class, LiveEngineLoadGauge.class,
                LiveFualPressureGauge.class, LiveThrottlepositionGauge.class, LiveEngineCollantTempGauge.class,
                LiveAmbientAirTemperature.class};
        for (Class<?> type : screens) {
            ActivityController<? extends Activity> screen = open(type);
            // Counting from before the connect and waiting for one command beyond the seven means
            // the whole setup has arrived before it is compared.
            int start = car.elm.getReceived().size();
            car.pickAdapter(screen);
            TestCar.waitFor(() -> car.elm.getReceived().size() > start + setup.size());
            assertEquals(type.getName(), setup, car.elm.getReceived().subList(start, start + setup.size()));
            screen.pause().stop().destroy();
            // Dropping the link and waiting for state 0 makes the next screen's pickAdapter open a
            // new connection.
            car.dropLink();
            TestCar.waitFor(() -> BluetoothServiceObject.obj.getState() == 0);
        }
    }

    @Test
    public void gaugeScreensEndEachRequestWithOneReturn() {
        car.connectThroughHome();
        for (Class<?> type : new Class<?>[]{LivedataGauge.class, LiveEngineLoadGauge.class,
                LiveFualPressureGauge.class, LiveThrottlepositionGauge.class}) {
            ActivityController<? extends Activity> screen = open(type);
            int start = car.elm.getReceived().size();
            // Ten replies give each screen time to send several requests before the log is
            // checked.
            car.waitForReplies(10);
            // A bare return would make the adapter repeat the last command
            List<String> received = car.elm.getReceived();
            assertFalse(type.getName(), received.subList(start, received.size()).contains(""));
            screen.pause().stop().destroy();
            car.waitForReplies(1);
        }
    }

    @Test
    public void repliesCutAfterTheModeByteOrAtThePromptShowTheirValue() throws Exception {
        // 0x32 - 40 gives 10 °C, so the jump to 50 below can only come from the hand-sent chunk.
        car.elm.setPid(0x0F, 0x32);
        Class<?>[] screens = {LivedataGauge.class, LiveEngineLoadGauge.class, LiveFualPressureGauge.class,
                LiveThrottlepositionGauge.class};
        for (int n = 0; n < screens.length; n++) {
            ActivityController<? extends Activity> screen = open(screens[n]);
            // Only the first screen connects; the later ones run on the link it opened.
            if (n == 0) {
                car.pickAdapter(screen);
            }
            ((Spinner) screen.get().findViewById(R.id.spinner1)).setSelection(1);
            // Entry 1 of the first spinner is temperature, marked by the Tempreture label in
            // text1.
            waitForShown(screen.get(), R.id.text1, "Tempreture");
            screen.pause();
            quiet();
            View gauge = screen.get().findViewById(R.id.gauge_view);
            // The current value is taken so the wait below ends as soon as the chunk has been
            // applied.
            String before = shown(gauge);
            // The rest of an intake temperature reply after its "41 ": 0x5A - 40 degrees
            car.send("0F 5A \r\r>");
            TestCar.waitFor(() -> !shown(gauge).equals(before));
            // 0x5A - 40 = 50, so the chunk without its leading 41 was still read as an intake
            // temperature reply.
            assertEquals(screens[n].getName(), "50.0", shown(gauge));
            screen.stop().destroy();
        }
        // The fuel tank level byte right before the prompt: 0x66 * 100 / 255 %
        ActivityController<LiveFualTankLevelInput> tank = Robolectric.buildActivity(LiveFualTankLevelInput.class).setup();
        // Paused and quieted so the only reply in play is the one sent below, whose byte 66 sits
        // right before the prompt.
        tank.pause();
        quiet();
        car.send("41 2F 66 >");
        waitForShown(tank.get(), R.id.text1, "40.0%\nFuel Tank Level Input");
    }

    @Test
    public void oxygenSensorScreensSkipAReplyWhoseBytesAreNotHex() throws Exception {
        car.connectThroughHome();
        Class<?>[] sensors = {LiveOxygenSensor1.class, LiveOxygenSensor2.class, LiveOxygenSensor3.class,
                LiveOxygenSensor4.class, LiveOxygenSensor5.class, LiveOxygenSensor6.class, LiveOxygenSensor7.class,
                LiveOxygenSensor8.class};
        for (int n = 1; n <= 8; n++) {
            car.elm.setPid(0x13 + n, n * 20, 0xFF);
            ActivityController<? extends Activity> screen = open(sensors[n - 1]);
            // n/10f gives the expected voltage; for n = 4 it prints 0.4, matching 80/200 from the
            // bytes set just above.
            String value = (n / 10f) + " Volts\nOxygen Sensor " + n;
            waitForShown(screen.get(), R.id.text1, value);
            screen.pause();
            quiet();
            // An engine speed reply whose first byte equals the sensor's PID: the prompt's line
            // breaks are the second token after it
            car.send(String.format("41 0C %02X F8 \r\r>", 0x13 + n));
            // The text must stay as it was: the 41 0C reply is not taken as a sensor reading.
            assertEquals(value, shown(screen.get().findViewById(R.id.text1)));
            screen.stop().destroy();
        }
    }

    @Test
    public void milStatusIsReadWhileTheAdapterEchoesCommands() {
        car.elm.setPid(0x01, 0x83, 0x00, 0x00, 0x00);
        // Connected from the screen itself, no AT setup is sent, so the adapter echoes each command
        ActivityController<LiveDTCCount> count = Robolectric.buildActivity(LiveDTCCount.class).setup();
        car.pickAdapter(count);
        // 0x83 decodes to ON and 3 codes even though each reply comes after the echoed command.
        waitForShown(count.get(), R.id.milStatus, "ON ", R.id.milCodes, "3 codes");
        count.pause().stop().destroy();

        ActivityController<LiveCommandEGR> command = Robolectric.buildActivity(LiveCommandEGR.class).setup();
        // LiveCommandEGR runs on the same link and shows the same MIL status.
        waitForShown(command.get(), R.id.milStatus, "ON ", R.id.milCodes, "3 codes");
        command.pause().stop().destroy();
    }

    @Test
    public void aValueIsReadFromTheBytesAfterItsPidAndNoFurther() throws Exception {
        car.elm.setPid(0x10, 0x01, 0xF4);
        // The RPM reply then reads 41 0C 10 10.
        car.elm.setPid(0x0C, 0x10, 0x10);
        car.elm.setPid(0x33, 0x65);
        car.elm.setPid(0x2C, 0x66);
        car.connectThroughHome();

        // The MAF screen also polls RPM, whose bytes here equal the MAF code 10
        ActivityController<LiveMAFairFlowGauge> maf = Robolectric.buildActivity(LiveMAFairFlowGauge.class).setup();
        waitForShown(maf.get(), R.id.text1, "5.0 grams/sec\nMAF air flow rate");
        // Four more replies give the RPM answers carrying those bytes time to reach the MAF screen
        // before it closes.
        car.waitForReplies(4);
        maf.pause().stop().destroy();

        // A reply to another screen's RPM request reaching the speed screen, with 0D as a data byte
        ActivityController<LiveSpeeddataGauge> speed = Robolectric.buildActivity(LiveSpeeddataGauge.class).setup();
        waitForShown(speed.get(), R.id.text1, "40km/h");
        speed.pause();
        // Kept so the check below can show that the chunk created no new alert dialog.
        Object alert = ShadowAlertDialog.getLatestAlertDialog();
        quiet();
        car.send("41 0C 0D 90 \r\r>");
        // The 90 after the data byte 0D is not read as 144 km/h: no over-speed alert came up
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("40km/h", shown(speed.get().findViewById(R.id.text1)));
        speed.stop().destroy();

        // One-byte replies that end right after their byte, with no space before the line end
        ActivityController<LiveAbsoluteBarometricPressure> baro = Robolectric.buildActivity(LiveAbsoluteBarometricPressure.class).setup();
        waitForShown(baro.get(), R.id.text1, "101.0 kPa\nAbsolute Barometric Pressure");
        baro.pause();
        quiet();
        // 0x62 = 98 kPa, with the line end directly after the byte.
        car.send("41 33 62\r\r>");
        waitForShown(baro.get(), R.id.text1, "98.0 kPa\nAbsolute Barometric Pressure");
        baro.stop().destroy();

        ActivityController<LiveEGRGuage> egr = Robolectric.buildActivity(LiveEGRGuage.class).setup();
        waitForShown(egr.get(), R.id.text1, "40.0%\nCommanded EGR");
        egr.pause();
        quiet();
        // 0x33 = 51, and 51*100/255 = 20.0 %.
        car.send("41 2C 33\r\r>");
        waitForShown(egr.get(), R.id.text1, "20.0%\nCommanded EGR");
        egr.stop().destroy();
    }
}
