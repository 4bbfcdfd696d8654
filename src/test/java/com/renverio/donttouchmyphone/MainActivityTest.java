/*
 * Exercises MainActivity's settings dialogs, arming and disarming, back handling and key handling
 * through Robolectric. Its static helpers read views, the alarm and notification managers and the
 * started flag, and AlarmServiceTest and PinTest also use them. Settings live in the default
 * shared preferences, while the started flag is read from the PinCodeActivity.PREFS file, so each
 * store is seeded and checked separately. Arming is done by clicking imgAction on an opened
 * screen, and assertDisarmed lists every effect that undoing it must have.
 */
package com.renverio.donttouchmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * Returns the view's current text as a String, so it can be compared with expected labels.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource id the action image was created from, which tells the start
	 * icon from the stop icon.
	 */
	static int imageOf(MainActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.imgAction)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * The shadow lists alarms scheduled through AlarmManager, each with its trigger time, type and
	 * PendingIntent.
	 */
	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The started flag is kept in the PinCodeActivity.PREFS file rather than in the default
	 * preferences; a missing key counts as false.
	 */
	static boolean savedStarted() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PinCodeActivity.PREFS, Context.MODE_PRIVATE)
				.getBoolean(MainActivity.PREF_STARTED, false);
	}

	/**
	 * Disarming must cancel every scheduled alarm, stop AlarmService and remove all notifications.
	 * It must also restore the start icon and the "Activate" label, and clear the saved flag.
	 */
	static void assertDisarmed(MainActivity activity) {
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(AlarmService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		assertEquals(R.drawable.start, imageOf(activity));
		assertEquals("Activate", text(activity, R.id.txt_enable_disable));
		assertFalse(savedStarted());
	}

	/**
	 * Returns whether the activity consumed the key; true means the event was swallowed.
	 */
	static boolean press(Activity activity, int keyCode) {
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Sends a key-down, then a repeat of it 600 ms later with repeat count 1 and the long-press
	 * flag, as holding the key produces.
	 */
	static void longPressPower(Activity activity) {
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1,
				KeyEvent.FLAG_LONG_PRESS));
	}

	static MainActivity open() {
		// setup() takes the screen through create, start and resume until it is visible, so it has
		// read its saved settings.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Dialog openDialog(MainActivity activity, int rowId) {
		activity.findViewById(rowId).performClick();
		// Returns the most recently shown dialog, which the row click is expected to have opened.
		return ShadowDialog.getLatestDialog();
	}

	private static CompoundButton radio(Dialog dialog, int id) {
		return (CompoundButton) dialog.findViewById(id);
	}

	/** Opens a settings row, finds the saved choice checked, checks another and presses OK. */
	private void choose(MainActivity activity, int rowId, int savedId, int chosenId) {
		Dialog dialog = openDialog(activity, rowId);
		assertTrue(radio(dialog, savedId).isChecked());
		radio(dialog, chosenId).setChecked(true);
		// The radio buttons form one group, so checking another must uncheck the saved choice.
		assertFalse(radio(dialog, savedId).isChecked());
		dialog.findViewById(R.id.btn_ok).performClick();
		// OK must both save the choice and dismiss the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void alarmTypeDialogSavesTheCheckedChoiceAndCancelKeepsIt() {
		MainActivity activity = open();
		// Melody-and-vibration is checked by default, and melody saves as 0.
		choose(activity, R.id.alarmtype, R.id.btn_radio_melody_and_vibration, R.id.btn_radio_melody);
		assertEquals("Melody", text(activity, R.id.txtAlarmType));
		assertEquals(0, settings.getInt(MainActivity.PREF_ALARM_TYPE, -1));

		Dialog dialog = openDialog(activity, R.id.alarmtype);
		assertTrue(radio(dialog, R.id.btn_radio_melody).isChecked());
		radio(dialog, R.id.btn_radio_vibration).setChecked(true);
		// Cancel after a change must discard it, leaving both label and saved value on melody.
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertEquals("Melody", text(activity, R.id.txtAlarmType));
		assertEquals(0, settings.getInt(MainActivity.PREF_ALARM_TYPE, -1));
	}

	@Test
	public void startAndStopDialogsSaveChoicesThatANewScreenShows() {
		MainActivity activity = open();
		choose(activity, R.id.start_time, R.id.btn_radio_5_seconds, R.id.btn_radio_5_minute);
		assertEquals("After 5 minutes", text(activity, R.id.txtStart));
		choose(activity, R.id.stop_time, R.id.btn_radio_10_seconds, R.id.btn_radio_endless);
		assertEquals("Endless", text(activity, R.id.txtStop));
		// Endless saves as stop-after 3.
		assertEquals(3, settings.getInt(MainActivity.PREF_STOP_AFTER, -1));
		choose(activity, R.id.stop_time, R.id.btn_radio_endless, R.id.btn_radio_10_seconds);
		assertEquals("After 10 seconds", text(activity, R.id.txtStop));

		// A fresh screen reads the saved values back, so the labels outlive the dialogs that set
		// them.
		MainActivity again = open();
		assertEquals("After 5 minutes", text(again, R.id.txtStart));
		assertEquals("After 10 seconds", text(again, R.id.txtStop));
	}

	@Test
	public void tappingArmsWithTheChosenDelayAndTappingAgainDisarms() {
		// Start-after 2, shown as "After 1 minute", must schedule the alarm 60000 ms after the
		// tap; before and after bracket the click's clock.
		settings.edit().putInt(MainActivity.PREF_START_AFTER, 2).putInt(MainActivity.PREF_STOP_AFTER, 1)
				.putInt(MainActivity.PREF_ALARM_TYPE, 0).commit();
		MainActivity activity = open();
		long before = System.currentTimeMillis();
		activity.findViewById(R.id.imgAction).performClick();
		long after = System.currentTimeMillis();

		assertEquals(R.drawable.stop, imageOf(activity));
		assertEquals("Deactivate", text(activity, R.id.txt_enable_disable));
		assertTrue(savedStarted());
		Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
		// The notification must carry the ongoing flag so the user cannot dismiss it.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
		ShadowPendingIntent operation = shadowOf(alarm.operation);
		// The alarm starts AlarmService directly, carrying all three settings as extras under the
		// keys the service reads.
		assertTrue(operation.isServiceIntent());
		Intent intent = operation.getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra(MainActivity.PREF_START_AFTER, -1));
		assertEquals(1, intent.getIntExtra(MainActivity.PREF_STOP_AFTER, -1));
		assertEquals(0, intent.getIntExtra(MainActivity.PREF_ALARM_TYPE, -1));

		// A second tap with no PIN stored disarms at once.
		activity.findViewById(R.id.imgAction).performClick();

		assertDisarmed(activity);
	}

	@Test
	public void closingTheArmedScreenDisarmsAndANewScreenShowsActivate() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.imgAction).performClick();
		// Taking the armed screen through pause, stop and destroy must cancel the alarm, and a new
		// screen must show "Activate".
		controller.pause().stop().destroy();

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("Activate", text(open(), R.id.txt_enable_disable));
	}

	@Test
	public void backAsksBeforeLeavingWhenNotArmed() {
		MainActivity activity = open();
		// When not armed, back asks first: No keeps the screen and Yes finishes it.
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_no).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backDoesNothingWhileArmedWithoutPin() {
		MainActivity activity = open();
		activity.findViewById(R.id.imgAction).performClick();

		// While armed with no PIN, back shows no dialog, opens no screen and does not finish.
		activity.onBackPressed();

		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void volumeKeysAreSwallowedOnlyWhileArmedAndPowerCannotBeHeld() {
		MainActivity activity = open();
		// Unarmed, volume keys pass through; once armed they are consumed, and holding power shows
		// a toast instead.
		assertFalse(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));

		activity.findViewById(R.id.imgAction).performClick();
		assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_MUTE));
		longPressPower(activity);
		assertEquals("You can't power off the phone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreAppsOpensTheStorePage() {
		MainActivity activity = open();
		// The button must start an ACTION_VIEW intent for the store page.
		activity.findViewById(R.id.btn_more_apps).performClick();

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Apps+Team"),
				intent.getData());
	}
}
