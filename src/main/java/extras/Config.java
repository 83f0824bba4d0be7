/*
 * Static helpers for activities. setLang applies the language saved under appLanguage to the
 * context's resources and reloads the action bar title. playBeep sounds a short tone unless
 * soundSetting is true. Both read default shared preferences on every call, so a changed setting
 * takes effect on the next call.
 */
package extras;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Locale;

public class Config {

    /**
     * con must be a ContextWrapper or the resource update throws. If it is not an Activity, the
     * title step's cast fails inside the try and is only logged.
     */
    public static void setLang(Context con) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(con);
        Log.e("Language Detacted", sharedPref.getString("appLanguage", "en"));
        // A missing preference falls back to en; for example, a stored fr makes fr the process
        // default locale as well as the resource locale.
        Locale locale = new Locale(sharedPref.getString("appLanguage", "en"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        ((ContextWrapper) con).getBaseContext().getResources()
                .updateConfiguration(config,
                        ((ContextWrapper) con).getBaseContext().getResources()
                                .getDisplayMetrics());
        try {
            // Looks up the activity's label resource again so the title resolves under the locale
            // just set.
            ActivityInfo info = con.getPackageManager().getActivityInfo(((Activity) con).getComponentName(), PackageManager.GET_META_DATA);
            ActionBar bar = ((Activity) con).getActionBar();
            if (bar != null) {
                bar.setTitle(info.labelRes);
            }
        } catch (Exception e) {
            Log.e(con.getClass().getSimpleName(), "Error while getting activity info. " + e.getMessage(), e);
        }
    }

    public static void playBeep(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        Log.e("BEEp", "Playing");
        // The beep plays when soundSetting is false or unset, so only a stored true silences it.
        if (!(sharedPref.getBoolean("soundSetting", false))) {
            final ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, 200);
            toneG.startTone(ToneGenerator.TONE_CDMA_PIP);
            // Released once the short tone has played, so each beep frees its native player
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                // Posted to the main looper, so release runs after the delay even when playBeep is
                // called from another thread; the 1000 ms leaves the tone time to finish.
                public void run() {
                    toneG.release();
                }
            }, 1000);
        }
    }
}
