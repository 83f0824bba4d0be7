/*
 * Exercises FaultOption, ReadFaultCode, FunctionMenu and FreezFrame against a fresh TestCar per
 * test. openFaultOption connects through Home and opens FaultOption from it, and readCodes taps
 * the first tile and blocks until the read screen hides its progress bar. Tests set stored codes
 * or a freeze frame on car.elm, act on the screens, then check the lists, the commands the adapter
 * logged and the codes it still holds. turnBluetoothOnThenOpenAgain is package-visible so
 * CarScreensTest can run the same Bluetooth-off path.
 */
package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilafen.activites.FaultOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import extras.BluetoothServiceObject;
import extras.DeviceListActivity;

@RunWith(RobolectricTestRunner.class)
public class FaultCodeTest {

    TestCar car;

    @Before
    public void pairAdapter() throws Exception {
        car = new TestCar();
        car.elm.setPid(0x0D, 40);
    }

    @After
    public void unpair() throws Exception {
        car.close();
    }

    private FaultOption openFaultOption() {
        Home home = car.connectThroughHome().get();
        // btncurrenttrip on Home is the button that opens FaultOption.
        home.findViewById(R.id.btncurrenttrip).performClick();
        return TestCar.follow(home, FaultOption.class).get();
    }

    private ReadFaultCode readCodes(FaultOption faultOption) {
        // Tile 0 starts the read; once the progress bar is gone, either the list or the
        // empty-state text is already in place.
        shadowOf((GridView) faultOption.findViewById(R.id.list)).performItemClick(0);
        ReadFaultCode read = TestCar.follow(faultOption, ReadFaultCode.class).get();
        TestCar.waitFor(() -> read.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return read;
    }

    @Test
    public void readsStoredCodesWithTheirDescriptions() {
        car.elm.setTroubleCodes("P0133", "P0300", "P2A00");
        ListView codes = readCodes(openFaultOption()).findViewById(R.id.listView1);

        // One list item per stored code, in the order the codes were set.
        assertEquals(3, codes.getAdapter().getCount());
        assertEquals("\nFault Code  : P0133\nDescription : O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\n ",
                codes.getAdapter().getItem(0));
        assertTrue(((String) codes.getAdapter().getItem(1)).contains("P0300\nDescription : Random/Multiple Cylinder Misfire Detected"));
        assertTrue(((String) codes.getAdapter().getItem(2)).contains("P2A00\nDescription : O2 Sensor Circuit Range/Performance"));
    }

    @Test
    public void erasesCodesThenReadsNone() {
        car.elm.setTroubleCodes("P0420");
        FaultOption faultOption = openFaultOption();
        // Tile 1 is erase; it asks for confirmation, and the positive button sends the clear.
        shadowOf((GridView) faultOption.findViewById(R.id.list)).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The adapter's stored list empties once the clear has been handled, and that is the only
        // signal waited on.
        TestCar.waitFor(() -> car.elm.getTroubleCodes().isEmpty());

        TextView none = readCodes(faultOption).findViewById(R.id.textView1);
        // With nothing stored, the read shows textView1 with the no-faults text instead of list
        // items.
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No Faults Available to Display.", none.getText().toString());
    }

    @Test
    public void functionMenuErasesCodes() {
        car.elm.setTroubleCodes("P0171");
        car.connectThroughHome();
        FunctionMenu menu = Robolectric.buildActivity(FunctionMenu.class).setup().get();
        // Row 2 of the function menu is the erase entry, so the log must then hold the 04 clear
        // command.
        shadowOf((ListView) menu.findViewById(R.id.list)).performItemClick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCar.waitFor(() -> car.elm.getTroubleCodes().isEmpty());
        assertTrue(car.elm.getReceived().contains("04"));
    }

    @Test
    public void freezeFrameShowsTheFrameAndTheCodeThatCausedIt() {
        // The frame decodes as coolant 0x7B - 40 = 83 °C, RPM 0x1AF9 / 4 = 1726.25, which the
        // screen shows as 1726.0, and speed 0x3C = 60 km/h.
        Map<Integer, int[]> frame = new HashMap<>();
        frame.put(0x05, new int[]{0x7B});
        frame.put(0x0C, new int[]{0x1A, 0xF9});
        frame.put(0x0D, new int[]{0x3C});
        car.elm.setFreezeFrame("P0A80", frame);
        car.connectThroughHome();

        FreezFrame screen = Robolectric.buildActivity(FreezFrame.class).setup().get();
        TextView code = screen.findViewById(R.id.shortbank1);
        TextView rpm = screen.findViewById(R.id.shortbank2);
        TextView coolant = screen.findViewById(R.id.longbank1);
        TextView speed = screen.findViewById(R.id.longbank2);
        TestCar.waitFor(() -> speed.getText().toString().endsWith("km/h"));

        assertEquals("DTC that cause Freez Frame\nP0A80", code.getText().toString());
        assertEquals("Engine Coolant Temperature\n83°C", coolant.getText().toString());
        assertEquals("Engine RPM\n1726.0 rpm", rpm.getText().toString());
        assertEquals("Vehicle Speed Sensor\n60 km/h", speed.getText().toString());
    }

    @Test
    public void faultOptionSendsTheClearOnceWhenAsked() {
        car.elm.setTroubleCodes("P0420");
        // Built without Home, so the screen makes its own connection through pickAdapter.
        ActivityController<FaultOption> screen = Robolectric.buildActivity(FaultOption.class).setup();
        car.pickAdapter(screen);
        shadowOf((GridView) screen.get().findViewById(R.id.list)).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCar.waitFor(() -> car.elm.getTroubleCodes().isEmpty());

        // The car stores a new code; the screen comes back in front, and again after the read screen
        car.elm.setTroubleCodes("P0171");
        // One pause and resume, then a pause held while the read screen opens, then a final
        // resume; none of these may send 04 again.
        screen.pause().resume();
        screen.pause();
        // reads is 1 here because this is the first 03 in the whole log.
        readsAgain(screen.get(), 1);
        screen.resume();
        readsAgain(screen.get(), 2);
        // The new code survives and the log holds a single 04, so coming back to the screen did
        // not repeat the clear.
        assertEquals(Arrays.asList("P0171"), car.elm.getTroubleCodes());
        assertEquals(1, Collections.frequency(car.elm.getReceived(), "04"));
    }

    @Test
    public void functionMenuSendsTheClearOnceNotOnReconnect() throws Exception {
        car.elm.setTroubleCodes("P0171");
        ActivityController<FunctionMenu> menu = Robolectric.buildActivity(FunctionMenu.class).setup();
        car.pickAdapter(menu);
        shadowOf((ListView) menu.get().findViewById(R.id.list)).performItemClick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCar.waitFor(() -> car.elm.getTroubleCodes().isEmpty());

        car.elm.setTroubleCodes("P0300");
        // The link drops and the service reaches state 0; after a pause and resume, the adapter is
        // picked again for a second connection.
        car.dropLink();
        TestCar.waitFor(() -> BluetoothServiceObject.obj.getState() == 0);
        menu.pause().resume();
        car.pickAdapter(menu);
        readsAgain(menu.get(), 1);
        // P0300 is still stored after the reconnect, so reconnecting did not resend the clear.
        assertEquals(Arrays.asList("P0300"), car.elm.getTroubleCodes());
    }

    /** Opens the read screen from the given one and waits until the adapter has answered its read. */
    private void readsAgain(Activity from, int reads) {
        // Clears earlier starts so that follow finds the read screen this tap opens.
        shadowOf(from).clearNextStartedActivities();
        // AdapterView fits both the FaultOption grid and the FunctionMenu list, which share the id
        // list.
        shadowOf((AdapterView<?>) from.findViewById(R.id.list)).performItemClick(0);
        TestCar.follow(from, ReadFaultCode.class);
        // The adapter answers in order, so whatever the screen sent before is done by then
        TestCar.waitFor(() -> Collections.frequency(car.elm.getReceived(), "03") == reads);
    }

    @Test
    public void blankChunksAndABareMarkerLeaveTheFaultScreensAsTheyAre() throws Exception {
        car.elm.setTroubleCodes("P0133");
        FaultOption faultOption = openFaultOption();
        // Each of these threw in the screen's handler; a blank chunk also emptied the read screen's list
        car.send("\r\n");
        car.send("41 01 >");

        // After the first pair of chunks, the read screen is opened and filled with the single
        // stored code.
        ListView codes = readCodes(faultOption).findViewById(R.id.listView1);
        car.send("\r\n");
        car.send(">");
        // The blank chunk and the bare prompt arrive after the list was filled, and the one P0133
        // entry must still be there.
        assertEquals(1, codes.getAdapter().getCount());

        // FunctionMenu receives the same pair of chunks; the test only needs them handled without
        // an exception.
        Robolectric.buildActivity(FunctionMenu.class).setup();
        car.send("\r\n");
        car.send("41 01 >");
    }

    @Test
    public void aReplyThatDoesNotParseEndsTheRead() throws Exception {
        FaultOption faultOption = openFaultOption();
        ReadFaultCode read;
        // Holding the adapter keeps its answer back, so the error text is the reply the screen reads
        synchronized (car.elm) {
            shadowOf((GridView) faultOption.findViewById(R.id.list)).performItemClick(0);
            read = TestCar.follow(faultOption, ReadFaultCode.class).get();
            // The error text arrives with its line ends and prompt; the screen must show it in
            // textView2 without them and hide the progress bar.
            car.send("UNABLE TO CONNECT\r\r>");
        }
        assertEquals(View.GONE, read.findViewById(R.id.progressBar1).getVisibility());
        assertEquals("UNABLE TO CONNECT", ((TextView) read.findViewById(R.id.textView2)).getText().toString());
    }

    @Test
    public void afterTurningBluetoothOnTheFaultScreensStillOfferTheDeviceList() {
        turnBluetoothOnThenOpenAgain(FaultOption.class);
        turnBluetoothOnThenOpenAgain(ReadFaultCode.class);
        turnBluetoothOnThenOpenAgain(FunctionMenu.class);
    }

    /** Bluetooth is off and the screen turns it on; opened later with no link, it offers the device list. */
    static void turnBluetoothOnThenOpenAgain(Class<? extends Activity> type) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off, the new screen opens a dialog whose positive button asks for
        // Bluetooth to be enabled.
        shadowOf(bluetooth).setEnabled(false);
        Activity screen = Robolectric.buildActivity(type).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button queued, so the enable request has been
        // started before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult enable = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(bluetooth).setEnabled(true);
        // Answering RESULT_OK with Bluetooth now on must start DeviceListActivity once: the queue
        // holds that request and nothing after it.
        shadowOf(screen).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // Clearing the shared connection object makes the second screen start with no link.
        BluetoothServiceObject.obj = null;
        Activity again = Robolectric.buildActivity(type).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(again).getNextStartedActivityForResult();
        // A missing request compares as null instead of throwing, so a failed assertion reports
        // the expected class.
        assertEquals(DeviceListActivity.class.getName(), request == null ? null : request.intent.getComponent().getClassName());
    }
}
