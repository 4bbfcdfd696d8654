/*
 * Drives AlarmService under Robolectric with a simulated accelerometer, vibrator and media player.
 * It checks that movement sets off the alarm in the chosen form, and that destroying the service
 * silences it. setUpDevice registers the sensor, the default ringtone's media info and a ring
 * volume. It also records each MediaPlayer the service creates, so ringing() can ask whether any
 * of them is playing. Most tests start the service with stop-after and alarm-type extras, send a
 * resting reading and then a moved one.
 */
package com.renverio.donttouchmyphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	private Context context;
	private Sensor accelerometer;
	private ShadowSensorManager sensors;
	private ShadowVibrator vibrator;
	/**
	 * Filled by the create listener set in setUpDevice; ringing() scans it because the service's
	 * own player is not reachable from the test.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	/** The host's device: an accelerometer, and a default ringtone that plays at a ring volume. */
	@Before
	public void setUpDevice() {
		context = RuntimeEnvironment.getApplication();
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		// Gives the default ringtone URI a duration in milliseconds and no preparation delay in
		// Robolectric's media shadow, so a player given that URI can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private ServiceController<AlarmService> start(Intent intent) {
		// Creates the service and delivers one start command with flags 0 and start id 1, as a
		// first start from the system would.
		return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Uses the same keys MainActivity saves settings under. Stop 3 is Endless, and alarm types 0,
	 * 1 and 2 are melody, vibration and both, as the tests here and in MainActivityTest and
	 * StartTest show.
	 */
	private ServiceController<AlarmService> start(int stop, int alarmType) {
		return start(new Intent(context, AlarmService.class)
				.putExtra(MainActivity.PREF_STOP_AFTER, stop)
				.putExtra(MainActivity.PREF_ALARM_TYPE, alarmType));
	}

	/**
	 * Delivers one accelerometer reading to every registered listener; the first reading never
	 * sounds the alarm, so tests send a resting one before the moved one.
	 */
	private void move(float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
	}

	private boolean ringing() {
		for (MediaPlayer player : players) {
			if (player.isPlaying()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void movementSetsOffAlarmOnceUntilServiceIsDestroyed() {
		ServiceController<AlarmService> controller = start(3, 2);
		move(0, 0, 9.8f);
		assertFalse(vibrator.isVibrating());

		move(0, 4, 9.8f);

		assertTrue(vibrator.isVibrating());
		// The pattern is no delay, 400 ms on and 500 ms off; repeat index 0 loops it from the
		// start until cancelled.
		assertArrayEquals(new long[] { 0, 400, 500 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		assertTrue(ringing());
		// Once fired, the service has unregistered its listener, so further movement cannot set it
		// off again.
		assertFalse(sensors.hasListener(controller.get().listener));

		controller.destroy();
		assertFalse(vibrator.isVibrating());
		assertFalse(ringing());
	}

	@Test
	public void alarmTypeChoosesRingtoneOrVibration() {
		ServiceController<AlarmService> melody = start(3, 0);
		move(0, 0, 9.8f);
		move(4, 0, 9.8f);
		assertTrue(ringing());
		assertFalse(vibrator.isVibrating());
		// Destroyed before the second start so its player is stopped and no longer counts in
		// ringing(), although players still holds it.
		melody.destroy();

		start(3, 1);
		move(0, 0, 9.8f);
		move(4, 0, 9.8f);
		assertTrue(vibrator.isVibrating());
		assertFalse(ringing());
	}

	@Test
	public void stickyRestartWithNoIntentArmsAndStoppingBeforeMovementReleasesSensor() {
		// Calls onStartCommand with a null intent, as happens when a sticky service is restarted;
		// the service must still register for the sensor.
		ServiceController<AlarmService> controller = Robolectric.buildService(AlarmService.class).create();
		AlarmService service = controller.get();
		service.onStartCommand(null, 0, 1);
		assertTrue(sensors.hasListener(service.listener));

		// Destroying before any movement must unregister the listener.
		controller.destroy();
		assertFalse(sensors.hasListener(service.listener));
	}

	@Test
	public void changeOnZAloneOrUnderTheNoiseDoesNothing() {
		AlarmService service = start(3, 2).get();
		move(0, 0, 9.8f);
		// A z change from 9.8 to 0 alone, then x and y changes of 1.5 and 1.9, must not fire; a
		// change of 4 on x or y does in the other tests.
		move(0, 0, 0);
		move(1.5f, 1.9f, 0);

		assertFalse(vibrator.isVibrating());
		assertFalse(ringing());
		assertTrue(sensors.hasListener(service.listener));
	}

	@Test
	public void armedAlarmStopsAfterItsIntervalAndMainScreenShowsActivate() throws Exception {
		// Stop-after 0 is the "After 10 seconds" choice, which gives the 9 to 12 second window
		// asserted below.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(MainActivity.PREF_STOP_AFTER, 0).commit();
		MainActivity activity = MainActivityTest.open();
		activity.findViewById(R.id.imgAction).performClick();
		// Starts the service with the exact intent the scheduled alarm would deliver, so its
		// extras come from MainActivity.
		start(shadowOf(MainActivityTest.alarms().getNextScheduledAlarm().operation).getSavedIntent());
		move(0, 0, 9.8f);
		move(4, 0, 9.8f);
		assertTrue(ringing());
		long fired = System.nanoTime();
		TextView state = activity.findViewById(R.id.txt_enable_disable);

		// Polls in real time for up to 15 s, idling the main looper every 50 ms so work posted to
		// the activity runs; the cap ends the loop if the label never changes.
		while (!state.getText().toString().equals("Activate")
				&& System.nanoTime() - fired < 15_000_000_000L) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		long seconds = (System.nanoTime() - fired) / 1_000_000_000L;
		// Seconds are truncated, so 9 to 11 pass; the screen must also have cleared the saved
		// started flag, and the alarm must be silent.
		assertTrue("stopped after " + seconds + " s", seconds >= 9 && seconds < 12);
		assertEquals("Activate", state.getText().toString());
		assertFalse(MainActivityTest.savedStarted());
		assertFalse(vibrator.isVibrating());
		assertFalse(ringing());
	}
}
