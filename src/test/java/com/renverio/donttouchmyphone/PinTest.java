/*
 * Follows the PIN flows between MainActivity, PinCodeActivity and PinCodeStopAlarmActivity, doing
 * the system's part by hand. follow() opens the screen the main screen asked for, and
 * returnResult() hands that screen's result back. The PIN and the started flag live in the
 * PinCodeActivity.PREFS file, which tests seed directly. Once set, the PIN must be entered again
 * to clear it, to disarm or to leave while armed. Disarming accepts it in any letter case, and
 * empty or wrong entries keep the screen open.
 */
package com.renverio.donttouchmyphone;

import static com.renverio.donttouchmyphone.MainActivityTest.assertDisarmed;
import static com.renverio.donttouchmyphone.MainActivityTest.longPressPower;
import static com.renverio.donttouchmyphone.MainActivityTest.open;
import static com.renverio.donttouchmyphone.MainActivityTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
			.getSharedPreferences(PinCodeActivity.PREFS, Context.MODE_PRIVATE);

	/** Opens the screen that the main screen asked for, as the system would. */
	private static <T extends Activity> T follow(MainActivity main, Class<T> screen, int requestCode) {
		// Takes the next activity started for a result and checks its class and request code
		// before building the screen from that same intent, so its extras pass through.
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** Types a PIN and presses Done; returns the field. */
	private static EditText enter(Activity screen, String pin) {
		EditText field = screen.findViewById(R.id.txt_pin_code);
		field.setText(pin);
		// The entry is submitted by the keyboard's Done action, not by a button.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		return field;
	}

	/**
	 * Delivers the finished screen's result code and data to the main screen's onActivityResult,
	 * as the system would once it closes.
	 */
	private static void returnResult(MainActivity main, Activity screen) {
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	private static int pinIcon(MainActivity main) {
		// Index 0 of getCompoundDrawables is the left drawable, which is the lock icon.
		return shadowOf(((Button) main.findViewById(R.id.btn_pin)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void pinIsSetAndThenClearedWithTheSamePin() {
		MainActivity main = open();
		main.findViewById(R.id.btn_pin).performClick();
		PinCodeActivity screen = follow(main, PinCodeActivity.class, MainActivity.REQUEST_CODE_PIN);
		// With no PIN stored, the entry becomes the PIN and the screen finishes straight away.
		enter(screen, "2468");
		assertTrue(screen.isFinishing());
		assertEquals("2468", prefs.getString(PinCodeActivity.PREF_PIN_CODE, null));
		returnResult(main, screen);
		assertEquals("PIN code enabled successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_locked, pinIcon(main));
		assertEquals("PIN on", MainActivityTest.text(main, R.id.btn_pin));

		main.findViewById(R.id.btn_pin).performClick();
		screen = follow(main, PinCodeActivity.class, MainActivity.REQUEST_CODE_PIN);
		// With a PIN stored, entering the same one removes it from the preferences.
		enter(screen, "2468");
		assertNull(prefs.getString(PinCodeActivity.PREF_PIN_CODE, null));
		returnResult(main, screen);
		assertEquals("PIN code disabled successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_unlocked, pinIcon(main));
		assertEquals("PIN off", MainActivityTest.text(main, R.id.btn_pin));
	}

	@Test
	public void emptyOrDifferentPinKeepsThePinScreenOpen() {
		prefs.edit().putString(PinCodeActivity.PREF_PIN_CODE, "2468").commit();
		// Built without an intent, so it relies on the stored PIN alone.
		PinCodeActivity screen = Robolectric.buildActivity(PinCodeActivity.class).setup().get();

		assertEquals("Please enter a PIN code", enter(screen, "").getError().toString());
		assertEquals("Invalid PIN code", enter(screen, "1357").getError().toString());
		assertFalse(screen.isFinishing());
		assertEquals("2468", prefs.getString(PinCodeActivity.PREF_PIN_CODE, null));
	}

	@Test
	public void pinCannotBeChangedWhileArmed() {
		MainActivity main = open();
		main.findViewById(R.id.imgAction).performClick();
		Button pin = main.findViewById(R.id.btn_pin);
		// While armed, the PIN button opens nothing; it animates and shows an error instead.
		pin.performClick();

		assertNull(shadowOf(main).getNextStartedActivity());
		assertNotNull(pin.getAnimation());
		assertEquals("Deactivate the alarm to change the PIN code", pin.getError().toString());
	}

	@Test
	public void armedAlarmIsDisarmedOnlyWithTheStoredPinInAnyCase() {
		prefs.edit().putString(PinCodeActivity.PREF_PIN_CODE, "abc1").commit();
		MainActivity main = open();
		main.findViewById(R.id.imgAction).performClick();
		// The first click arms, and with a PIN set the second asks for it rather than disarming.
		main.findViewById(R.id.imgAction).performClick();
		PinCodeStopAlarmActivity screen = follow(main, PinCodeStopAlarmActivity.class,
				MainActivity.REQUEST_CODE_PIN_STOP_ALARM);

		assertEquals("Please enter a PIN code", enter(screen, "").getError().toString());
		assertEquals("Invalid PIN code", enter(screen, "abc2").getError().toString());
		assertFalse(screen.isFinishing());
		// Wrong entries leave the one scheduled alarm in place.
		assertEquals(1, MainActivityTest.alarms().getScheduledAlarms().size());

		// The stored "abc1" matches in upper case, so the comparison ignores letter case.
		enter(screen, "ABC1");
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		returnResult(main, screen);
		assertDisarmed(main);
	}

	@Test
	public void backWhileArmedWithPinAsksForItAndThenCloses() {
		prefs.edit().putString(PinCodeActivity.PREF_PIN_CODE, "abc1").commit();
		MainActivity main = open();
		main.findViewById(R.id.imgAction).performClick();
		// With a PIN, back while armed asks for it under REQUEST_CODE_PIN_QUIT; the right PIN then
		// finishes the main screen.
		main.onBackPressed();
		PinCodeStopAlarmActivity screen = follow(main, PinCodeStopAlarmActivity.class,
				MainActivity.REQUEST_CODE_PIN_QUIT);

		enter(screen, "abc1");
		returnResult(main, screen);

		assertTrue(main.isFinishing());
	}

	@Test
	public void stopScreenSwallowsVolumeKeysOnlyWhileArmedAndPowerCannotBeHeld() {
		Activity screen = Robolectric.buildActivity(PinCodeStopAlarmActivity.class).setup().get();
		assertFalse(press(screen, KeyEvent.KEYCODE_VOLUME_UP));

		prefs.edit().putBoolean(MainActivity.PREF_STARTED, true).commit();
		// A new instance is built after the flag is set, and that one swallows volume keys and
		// refuses the power long-press.
		screen = Robolectric.buildActivity(PinCodeStopAlarmActivity.class).setup().get();
		assertTrue(press(screen, KeyEvent.KEYCODE_VOLUME_UP));
		longPressPower(screen);
		assertEquals("You can't power off the phone", ShadowToast.getTextOfLatestToast());
	}
}
