/*
 * Drives the brand grid, the diagnosis-type list, the standard and advanced diagnosis screens and
 * Settings against a fresh TestCar per test, whose adapter answers the speed PID with 40 km/h.
 * Most tests connect through Home first, then build or follow screens with Robolectric. They check
 * what the screens show and what the adapter's received-command log holds, which also includes
 * Home's ongoing speed polls.
 */
package com.brilafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilafen.activites.AdvanceDiagnosis;
import com.brilafen.activites.DiagnosisType;
import com.brilafen.activites.FaultOption;
import com.brilafen.activites.StandardDiagnosis;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import extras.DataBaseHelper;

/** The screens that talk to the car, joined to the adapter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CarScreensTest {

    /**
     * Recreated before each test and closed after it, so no adapter state or command log carries
     * over from one test to the next.
     */
    TestCar car;

    @Before
    public void pairAdapter() throws Exception {
        car = new TestCar();
        // 40 km/h stays under the 120 km/h default limit that the settings test reads, so Home
        // shows no over-speed dialog unless a test raises the speed.
        car.elm.setPid(0x0D, 40);
    }

    @After
    public void unpair() throws Exception {
        car.close();
    }

    /** Picks Ford in the brand grid, which opens the diagnosis types. */
    private DiagnosisType pickFord(ChooseCarBrand brands) {
        // Position 3 is Ford, as the first test confirms through the view the grid adapter builds
        // for that position.
        shadowOf((GridView) brands.findViewById(R.id.grid)).performItemClick(3);
        return TestCar.follow(brands, DiagnosisType.class).get();
    }

    @Test
    public void fordsStandardDiagnosisSendsEachHeaderAndReadsCodesFromTheFordTable() throws Exception {
        car.elm.setTroubleCodes("P0133");
        car.connectThroughHome();
        ChooseCarBrand brands = Robolectric.buildActivity(ChooseCarBrand.class).setup().get();
        GridView grid = brands.findViewById(R.id.grid);
        assertEquals(24, grid.getAdapter().getCount());
        View ford = grid.getAdapter().getView(3, null, grid);
        assertEquals("Ford", ((TextView) ford.findViewById(R.id.text)).getText().toString());
        assertEquals(R.drawable.ford,
                shadowOf(((ImageView) ford.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());

        DiagnosisType type = pickFord(brands);
        // Picking the brand stores the lowercase key ford under CAR_BRAND in OBDPref, the same
        // name as the database view rewritten further down.
        assertEquals("ford", brands.getSharedPreferences("OBDPref", 0).getString("CAR_BRAND", null));
        shadowOf((ListView) type.findViewById(R.id.list)).performItemClick(0);
        StandardDiagnosis standard = TestCar.follow(type, StandardDiagnosis.class).get();
        assertEquals(Arrays.asList("Auto scan", "Engine", "ABS", "Airbag", "Auto transmission", "Live data"),
                ScreensTest.rows(standard));

        int before = car.elm.getReceived().size();
        List<Intent> opened = ScreensTest.tapRows(standard);
        String fault = FaultOption.class.getName();
        // Five rows open FaultOption and the sixth opens LiveData, in row order.
        assertEquals(Arrays.asList(fault, fault, fault, fault, fault, LiveData.class.getName()), ScreensTest.names(opened));
        TestCar.waitFor(() -> {
            List<String> received = car.elm.getReceived();
            // All six 03 reads must have arrived before the list is taken, or the comparison below
            // could see only part of the sequence.
            return Collections.frequency(received.subList(before, received.size()), "03") == 6;
        });
        List<String> sent = car.elm.getReceived();
        sent = sent.subList(before, sent.size());
        // Home keeps polling the speed meanwhile
        sent.removeIf("01 0D1"::equals);
        // Each 03 follows a header command, atsh7e0 or atsh7e1, so the adapter is addressed anew
        // before every read.
        assertEquals(Arrays.asList("atsh7e0", "03", "atsh7e0", "03", "atsh7e1", "03", "atsh7e0", "03",
                "atsh7e1", "03", "atsh7e0", "03"), sent);

        // Every brand view holds the same codes; mark Ford's to see that its table is the one read
        new DataBaseHelper(brands).createDataBase();
        // Flags 0 opens the copied database for reading and writing, which the DROP and CREATE
        // that follow need.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(brands.getDatabasePath("dtc_codes.db").getPath(), null, 0);
        db.execSQL("DROP VIEW ford");
        // With the prefix, the description for P0133 becomes "Ford: O2 Sensor Circuit Slow
        // Response (Bank 1 Sensor 1)", which only a read through the ford view can produce.
        db.execSQL("CREATE VIEW ford AS SELECT code, 'Ford: ' || description AS description FROM dtc_codes");
        db.close();
        // Index 1 is the Engine row's intent, so FaultOption starts with whatever that row put
        // into it.
        FaultOption engine = Robolectric.buildActivity(FaultOption.class, opened.get(1)).setup().get();
        shadowOf((GridView) engine.findViewById(R.id.list)).performItemClick(0);
        ReadFaultCode read = TestCar.follow(engine, ReadFaultCode.class).get();
        // The progress bar going to GONE marks the end of the read, by which time the list is
        // filled.
        TestCar.waitFor(() -> read.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        ListView codes = read.findViewById(R.id.listView1);
        // Each item is a newline, the code line, the description line, a newline and a trailing
        // space.
        assertEquals("\nFault Code  : P0133\nDescription : Ford: O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)\n ",
                codes.getAdapter().getItem(0));
    }

    @Test
    public void advancedDiagnosisListsItsFunctionsAndGreetsOnConnect() {
        DiagnosisType type = pickFord(Robolectric.buildActivity(ChooseCarBrand.class).setup().get());
        shadowOf((ListView) type.findViewById(R.id.list)).performItemClick(1);
        ActivityController<AdvanceDiagnosis> advance = TestCar.follow(type, AdvanceDiagnosis.class);
        assertEquals(Arrays.asList("EPB", "Oil service reset", "Coding"), ScreensTest.rows(advance.get()));

        // Connecting from this screen rather than from Home; the 03 it then sends shows the link
        // is up before the toast is checked.
        car.pickAdapter(advance);
        TestCar.waitFor(() -> car.elm.getReceived().contains("03"));
        assertEquals("Connected to OBDII", ShadowToast.getTextOfLatestToast());

        // Drops any screens already started, such as a device list, so only the rows' own intents
        // are collected; row 2 must open LongCoding.
        shadowOf(advance.get()).clearNextStartedActivities();
        assertEquals(LongCoding.class.getName(), ScreensTest.names(ScreensTest.tapRows(advance.get())).get(2));
    }

    @Test
    public void standardDiagnosisTakesBlankChunksAndABareMarkerAndOffersTheDeviceListAfterBluetoothIsOn() throws Exception {
        car.connectThroughHome();
        // The screen only has to exist while the two chunks below arrive; the test passes if
        // delivering them raises nothing.
        Robolectric.buildActivity(StandardDiagnosis.class).setup();
        // Each of these threw in the screen's handler
        car.send("\r\n");
        car.send("41 01 >");

        FaultCodeTest.turnBluetoothOnThenOpenAgain(StandardDiagnosis.class);
    }

    @Test
    public void settingsSavesWhatTheAppReads() {
        // 130 km/h is above the 120 default, so Home raises its over-speed dialog, which the first
        // wait below depends on.
        car.elm.setPid(0x0D, 130);
        ActivityController<Home> controller = car.connectThroughHome();
        Home home = controller.get();
        TestCar.waitFor(() -> home.dialog.isShowing());
        home.findViewById(R.id.btnroute2).performClick();
        Settings settings = TestCar.follow(home, Settings.class).get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("en", prefs.getString("appLanguage", null));
        assertFalse(prefs.getBoolean("soundSetting", true));
        assertEquals("120", prefs.getString("maxSpeed", null));
        ListView shown = settings.getListView();
        List<String> keys = new ArrayList<>();
        // Collects each row's preference key in display order, which pins both the set of
        // preferences and their order.
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            keys.add(((Preference) shown.getAdapter().getItem(i)).getKey());
        }
        assertEquals(Arrays.asList("appLanguage", "soundSetting", "maxSpeed"), keys);

        shadowOf(shown).performItemClick(0);
        AlertDialog languages = (AlertDialog) ((ListPreference) settings.findPreference("appLanguage")).getDialog();
        // Entry 1 of the language list is the one that later sets the locale to de.
        shadowOf(languages.getListView()).performItemClick(1);
        // The preference closes its dialog through a runnable on the dialog's decor view, which
        // Robolectric does not run here; closing it runs the same onDismiss path
        languages.dismiss();
        // Tapping the checkbox row flips soundSetting from its default false to true.
        shadowOf(shown).performItemClick(1);
        // what Config.playBeep reads: checked means no beep
        assertTrue(prefs.getBoolean("soundSetting", false));
        shadowOf(shown).performItemClick(2);
        EditTextPreference maxSpeed = (EditTextPreference) settings.findPreference("maxSpeed");
        // Typing 150 and confirming with the positive button stores the new limit as a string.
        maxSpeed.getEditText().setText("150");
        ((AlertDialog) maxSpeed.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Home polls the speed while it is in front, so the user goes back to it
        controller.restart().resume();
        // With the limit now 150 and the car still at 130, the dialog goes away, which shows Home
        // reads the saved value.
        TestCar.waitFor(() -> !home.dialog.isShowing());
        // Pausing stops Home's polling before the stored value is checked.
        controller.pause().stop();
        assertEquals("150", prefs.getString("maxSpeed", null));

        home.findViewById(R.id.btnroute2).performClick();
        Settings again = TestCar.follow(home, Settings.class).get();
        // A freshly opened Settings runs under the de locale chosen earlier.
        assertEquals("de", again.getResources().getConfiguration().locale.getLanguage());
    }
}
