package com.brilafen;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FreezFrameTest {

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

    @Test
    public void showsTheFrameAndTheCodeThatCausedIt() {
        Map<Integer, int[]> frame = new HashMap<>();
        frame.put(0x05, new int[]{0x7B});
        frame.put(0x0C, new int[]{0x1A, 0xF9});
        frame.put(0x0D, new int[]{0x3C});
        car.elm.setFreezeFrame("P0133", frame);
        car.connectThroughHome();

        FreezFrame screen = Robolectric.buildActivity(FreezFrame.class).setup().get();
        TextView code = screen.findViewById(R.id.shortbank1);
        TextView rpm = screen.findViewById(R.id.shortbank2);
        TextView coolant = screen.findViewById(R.id.longbank1);
        TextView speed = screen.findViewById(R.id.longbank2);
        TestCar.waitFor(() -> speed.getText().toString().endsWith("km/h"));

        assertEquals("DTC that cause Freez Frame\nP0133", code.getText().toString());
        assertEquals("Engine Coolant Temperature\n83°C", coolant.getText().toString());
        assertEquals("Engine RPM\n1726.0 rpm", rpm.getText().toString());
        assertEquals("Vehicle Speed Sensor\n60 km/h", speed.getText().toString());
    }
}
