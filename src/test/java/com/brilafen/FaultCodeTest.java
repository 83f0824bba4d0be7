package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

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
        home.findViewById(R.id.btncurrenttrip).performClick();
        return TestCar.follow(home, FaultOption.class).get();
    }

    private ReadFaultCode readCodes(FaultOption faultOption) {
        shadowOf((GridView) faultOption.findViewById(R.id.list)).performItemClick(0);
        ReadFaultCode read = TestCar.follow(faultOption, ReadFaultCode.class).get();
        TestCar.waitFor(() -> read.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        return read;
    }

    @Test
    public void readsStoredCodesWithTheirDescriptions() {
        car.elm.setTroubleCodes("P0133", "P0300", "P2A00");
        ListView codes = readCodes(openFaultOption()).findViewById(R.id.listView1);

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
        shadowOf((GridView) faultOption.findViewById(R.id.list)).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCar.waitFor(() -> car.elm.getTroubleCodes().isEmpty());

        TextView none = readCodes(faultOption).findViewById(R.id.textView1);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals("No Faults Available to Display.", none.getText().toString());
    }

    @Test
    public void functionMenuErasesCodes() {
        car.elm.setTroubleCodes("P0171");
        car.connectThroughHome();
        FunctionMenu menu = Robolectric.buildActivity(FunctionMenu.class).setup().get();
        shadowOf((ListView) menu.findViewById(R.id.list)).performItemClick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCar.waitFor(() -> car.elm.getTroubleCodes().isEmpty());
        assertTrue(car.elm.getReceived().contains("04"));
    }

    @Test
    public void freezeFrameShowsTheFrameAndTheCodeThatCausedIt() {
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
}
