/*
 * Checks that the package's launch intent leads to MainActivity, and that a screen opened from it
 * shows the settings saved beforehand in the default preferences.
 */
package com.renverio.donttouchmyphone;

import static com.renverio.donttouchmyphone.MainActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opens the app as the launcher does: from its package's launch intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launchIntentOpensMainScreenWithSavedSettings() {
		Context context = RuntimeEnvironment.getApplication();
		// Alarm type 1, start 2 and stop 3 must read as Vibration, After 1 minute and Endless.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(MainActivity.PREF_ALARM_TYPE, 1).putInt(MainActivity.PREF_START_AFTER, 2)
				.putInt(MainActivity.PREF_STOP_AFTER, 3).commit();
		// Resolved from the manifest's launcher entry, so this also checks that MainActivity is
		// the declared launch screen.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertEquals("Activate", text(activity, R.id.txt_enable_disable));
		assertEquals("Vibration", text(activity, R.id.txtAlarmType));
		assertEquals("After 1 minute", text(activity, R.id.txtStart));
		assertEquals("Endless", text(activity, R.id.txtStop));
		// No PIN is stored, so the button reads off.
		assertEquals("PIN off", text(activity, R.id.btn_pin));
	}
}
