/*
 * Walks the menu screens in Robolectric. Each test builds a screen, taps rows of its list through
 * the shadow ListView and reads back the intent each tap started, to check which screen comes
 * next. rows and tapRows both index the adapter from zero to its count. names turns each intent
 * into a class name and keeps null where a tap started nothing. The After hook sets the static
 * BluetoothServiceObject.obj to null so that every test starts without a service left over.
 */
package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import extras.BluetoothServiceObject;

/** The menus that lead to the function screens; FunctionMenu only asks for the adapter here. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void dropService() {
        BluetoothServiceObject.obj = null;
    }

    /** The texts of the rows of the screen's list, as its adapter shows them. */
    static List<String> rows(Activity screen) {
        // getView gets a null convertView, so each call builds a fresh row view and reads the text
        // as the adapter binds it, whether or not the ListView has laid that row out.
        ListView list = screen.findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return rows;
    }

    /** Taps each row of the screen's list in turn; the screen each tap started, or null. */
    static List<Intent> tapRows(Activity screen) {
        ListView list = screen.findViewById(R.id.list);
        List<Intent> started = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The tap runs the list's item click listener. The started intent is taken off the
            // queue before the next tap, so position i of the result matches row i, and null means
            // that row started nothing.
            shadowOf(list).performItemClick(i);
            started.add(shadowOf(screen).getNextStartedActivity());
        }
        return started;
    }

    static List<String> names(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            // null is kept rather than dropped so that positions still line up with rows.
            names.add(intent == null ? null : intent.getComponent().getClassName());
        }
        return names;
    }

    private static FunctionMenu openFunctionMenu() {
        FunctionMenu menu = Robolectric.buildActivity(FunctionMenu.class).setup().get();
        // Not connected: it asks for the adapter first
        shadowOf(menu).clearNextStartedActivities();
        return menu;
    }

    @Test
    public void chooseOptionLeadsThroughTheGroupsToFunctionMenuAndItsScreens() {
        ChooseOption option = Robolectric.buildActivity(ChooseOption.class).setup().get();
        option.findViewById(R.id.system).performClick();
        SystemGroup systems = TestCar.follow(option, SystemGroup.class).get();
        List<Intent> groups = tapRows(systems);
        // SystemGroup has six rows, and each leads to GroupFunction. groups.get(0) then supplies
        // the first tap's intent, with its extras, to build the next screen.
        assertEquals(Collections.nCopies(6, GroupFunction.class.getName()), names(groups));

        GroupFunction group = Robolectric.buildActivity(GroupFunction.class, groups.get(0)).setup().get();
        List<Intent> menus = tapRows(group);
        assertEquals(Collections.nCopies(14, FunctionMenu.class.getName()), names(menus));

        FunctionMenu menu = Robolectric.buildActivity(FunctionMenu.class, menus.get(0)).setup().get();
        // This is cleared for the same reason as in openFunctionMenu: otherwise the request for
        // the adapter would be read as the first row's result.
        shadowOf(menu).clearNextStartedActivities();
        // The third row maps to null because tapping it starts no screen here.
        assertEquals(Arrays.asList(ReadFaultCode.class.getName(), FreezFrame.class.getName(), null,
                LiveData.class.getName(), ActiveTest.class.getName(), LongCoding.class.getName(),
                OxygenSensorList.class.getName()), names(tapRows(menu)));
    }

    @Test
    public void activeTestListsItsTestsAndSelectiveOpensTheActuators() {
        FunctionMenu menu = openFunctionMenu();
        // Position 4 is the fifth row, ActiveTest in the order checked above. Position 5, used
        // below, is LongCoding.
        shadowOf((ListView) menu.findViewById(R.id.list)).performItemClick(4);
        ActiveTest active = TestCar.follow(menu, ActiveTest.class).get();
        assertEquals(Arrays.asList("Selective active test", "Sequential active test"), rows(active));

        shadowOf((ListView) active.findViewById(R.id.list)).performItemClick(0);
        List<String> actuators = rows(TestCar.follow(active, SelectiveActiveTest.class).get());
        assertEquals(12, actuators.size());
        assertEquals("Footwell Lights", actuators.get(0));
        assertEquals("Relay for Horn", actuators.get(2));
    }

    @Test
    public void backLeavesTheActiveTestMenu() {
        ActiveTest active = Robolectric.buildActivity(ActiveTest.class).setup().get();
        // A full press is sent, down then up, since the back key is handled on release. The screen
        // must finish without starting another.
        active.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        active.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(active.isFinishing());
        assertNull(shadowOf(active).getNextStartedActivity());
    }

    @Test
    public void longCodingOpensWithItsLayout() {
        FunctionMenu menu = openFunctionMenu();
        shadowOf((ListView) menu.findViewById(R.id.list)).performItemClick(5);
        LongCoding coding = TestCar.follow(menu, LongCoding.class).get();
        // getContentView gives the root passed to setContentView. Its first child is expected to
        // be the title text.
        ViewGroup layout = (ViewGroup) shadowOf(coding).getContentView();
        assertEquals("Long coding", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
