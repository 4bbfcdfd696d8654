/*
 * Runs a background alarm that watches the accelerometer and, once the device moves, vibrates,
 * plays the default ringtone, or both. onStartCommand reads the alarm type and stop setting from
 * the intent and registers the sensor listener. The listener compares each reading with the
 * previous one and calls startAlarm on movement. startAlarm unregisters the listener so it
 * triggers once, starts the outputs, and may schedule StopServiceTask, which shuts everything down
 * after the chosen interval and broadcasts that the service stopped. onDestroy releases the
 * listener, timer, vibration and ringtone.
 */
package com.renverio.donttouchmyphone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;

    /**
     * Last accelerometer reading, used as the baseline for the next change; it is meaningful only
     * once mInitialized is true.
     */
    private float mLastX;
    private float mLastY;
    private float mLastZ;

    private boolean mInitialized;
    private Timer mTimer  = null;
    /**
     * Minimum per-axis change, in the sensor's m/s² units, that counts as movement; smaller X or Y
     * changes are set to zero.
     */
    private final float NOISE = 2.0f;
    /**
     * Stop value meaning no automatic stop; values 0 to 2 index stopIntervals instead.
     */
    private final int ENDLESS_STOP =  3;
    /**
     * Auto-stop delays in milliseconds: 10, 30 and 60 seconds.
     */
    final int[] stopIntervals = {10 * 1000, 30 * 1000, 60 * 1000};

    private Vibrator vibe;
    private Ringtone ringtone;
    private boolean isVibrate;
    private boolean isRingtone;
    /**
     * Lets StopServiceTask skip its immediate first run, so the stop happens one interval later.
     */
    private boolean isFirst;
    private int stop;
    private int alarmType;

    public AlarmService() {
    }

    @Override
    public void onCreate() {
        this.isVibrate = true;
        this.isRingtone = true;
        this.isFirst = true;
        this.mInitialized = false;
        this.vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers no intent, so the defaults below apply.
        if (intent == null) intent = new Intent();
        // With no extra, stop defaults to ENDLESS_STOP, so the alarm runs until the service is
        // destroyed.
        this.stop = intent.getIntExtra("STOP", ENDLESS_STOP);
        // Any type other than 0 or 1, including the default 2, turns both vibration and ringtone on.
        this.alarmType = intent.getIntExtra("ALARMTYPE", 2);
        switch (this.alarmType) {
            case 1:
                // Vibrate only
                this.isVibrate = true;
                this.isRingtone = false;
                break;
            case 0:
                // Ringtone only
                this.isVibrate = false;
                this.isRingtone = true;
                break;
            default:
                this.isVibrate = true;
                this.isRingtone = true;
                break;
        }

        /** Setting the accelerometer sensor */
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The listener stays registered until movement triggers startAlarm or the service is
        // destroyed.
        mSensorManager.registerListener(listener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);


        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent, which is handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
    @Override
    public void onDestroy() {
        // Stops the sensor listener and every output the alarm may have started: timer, vibration
        // and ringtone.
        if (this.mSensorManager != null) this.mSensorManager.unregisterListener(listener);
        if (this.mTimer != null) this.mTimer.cancel();
        this.vibe.cancel();
        if (this.ringtone != null && ringtone.isPlaying())
            this.ringtone.stop();
        stopSelf();
    }

    /* sensor listener */

    SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float deltaX = 0;
            float deltaY = 0;
            float deltaZ = 0;

            // The first reading only sets the baseline, since there is no earlier value to compare
            // it with.
            if (!AlarmService.this.mInitialized) {

                AlarmService.this.mLastX = x;
                AlarmService.this.mLastY = y;
                AlarmService.this.mLastZ = z;
                AlarmService.this.mInitialized = true;
            }
            else {
                deltaX = Math.abs(AlarmService.this.mLastX - x);
                deltaY = Math.abs(AlarmService.this.mLastY - y);
                deltaZ = Math.abs(AlarmService.this.mLastZ - z);

                // Example: a change of 1.5 on X is zeroed while 2.5 on Y is kept, so deltaY >
                // deltaX and the alarm starts.
                if (deltaX < NOISE) deltaX = 0.0f;
                if (deltaY < NOISE) deltaY = 0.0f;

                AlarmService.this.mLastX = x;
                AlarmService.this.mLastY = y;
                AlarmService.this.mLastZ = z;

                // Only unequal X and Y changes trigger the alarm; if both are zeroed or equal,
                // nothing happens.
                if (deltaX > deltaY) {
                    // Horizontal shift
                    startAlarm();
                } else if (deltaY > deltaX) {
                    // Vertical shift
                    startAlarm();
                }
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };


    private void startAlarm()
    {
        // Unregister the event
        mSensorManager.unregisterListener(listener);

        // Cancel the timer, so that a new one starts again from its first run
        if (this.mTimer != null) this.mTimer.cancel();
        this.isFirst = true;

        // Starts at once, vibrates 400 ms and pauses 500 ms; repeat index 0 loops the pattern
        // until cancel is called.
        long[] pattern = {0, 400, 500};

        if (this.isVibrate) this.vibe.vibrate(pattern, 0);

        /* Play ringtone */
        if (this.isRingtone && this.ringtone != null && !this.ringtone.isPlaying()) this.ringtone.play();

        if (this.stop < ENDLESS_STOP)
        {
            // Set a timer
            this.mTimer = new Timer();
            // For example, stop = 1 selects 30000 ms.
            int interval = stopIntervals[this.stop];

            // The first run comes at once and the second after one interval, so with stop = 1 the
            // alarm ends 30 seconds after it started.
            mTimer.scheduleAtFixedRate(new StopServiceTask(), 0, interval);
        }
    }

    class StopServiceTask extends TimerTask {
        @Override
        public void run() {
            // The immediate first run only arms the task for the next one.
            if (AlarmService.this.isFirst) {
                AlarmService.this.isFirst = false;
            }
            else
            {

                AlarmService.this.isFirst = true;

                // Cancelling the timer ends the fixed-rate schedule, so no further runs follow.
                AlarmService.this.mTimer.cancel();
                AlarmService.this.vibe.cancel();
                if (ringtone != null && ringtone.isPlaying()) ringtone.stop();

                // An ACTION_MAIN broadcast with SERVICE_STATUS false tells receivers the alarm has
                // stopped.
                Intent i = new Intent(Intent.ACTION_MAIN).putExtra("SERVICE_STATUS", false);
                AlarmService.this.sendBroadcast(i);

                AlarmService.this.stopSelf();
            }
        }
    }

}
