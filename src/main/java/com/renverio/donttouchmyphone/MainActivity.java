/*
 * Arms and disarms a delayed phone alarm and lets the user pick its timing and kind. Tapping the
 * action image schedules AlarmService through AlarmManager after the chosen start delay, posts an
 * ongoing notification and stores the armed flag. Three picker dialogs choose indices into the
 * start, stop and alarm-type arrays; these are saved as ints and handed to the service as extras.
 * While armed, disarming or leaving goes through PinCodeStopAlarmActivity when a PIN is stored,
 * and its answer comes back through onActivityResult. A broadcast receiver lets a status message
 * reset the screen, and the key handlers hold back volume and power keys.
 */
package com.renverio.donttouchmyphone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rey.material.widget.RadioButton;

import java.util.Calendar;

public class MainActivity extends Activity implements OnClickListener {

	/**
	 * Toggle image; its drawable and mTxtEnableDisable's text are kept in step with started by
	 * onCreate, the click handler and stopAlarmService.
	 */
	private ImageView imgAction;
	/**
	 * Armed flag, stored under PREF_STARTED in the PIN preferences file, read in onCreate and
	 * forced back to false in onDestroy.
	 */
	private boolean started;
	/**
	 * Labels indexed by start, in the same order as startIntervals and the start dialog's four
	 * radio buttons.
	 */
	final CharSequence[] startTimes = { "5 seconds", "30 seconds",
			"1 minute", "5 minutes" };
	/**
	 * Labels indexed by stop; the last entry, index 3, is shown without the "After" prefix.
	 */
	final CharSequence[] stopTimes = { "10 seconds", "30 seconds",
			"1 minutes", "Endless" };
	/**
	 * Labels indexed by alarmType, in the same order as the type dialog's radio buttons (0, 1, 2).
	 */
	final CharSequence[] alarmTypes = { "Melody", "Vibration",
			"Melody And Vibration" };
	private TextView mTxtEnableDisable;
	/**
	 * These are array indices, not durations; they are stored in the default preferences and
	 * default to 0, 0 and 2.
	 */
	private int start, stop, alarmType;
	private TextView txtAlarmType, txtStart, txtStop;
	/**
	 * Seconds for each start index, so start = 2 schedules the alarm 60 seconds after arming.
	 */
	final int[] startIntervals = { 5, 30, 60, 300 };
	/**
	 * Default preferences, which hold only the three option indices.
	 */
	SharedPreferences preferences;
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * The picker most recently opened; each tap on an option row builds a new one and overwrites
	 * this.
	 */
	private Dialog dialog;
	/**
	 * Set only when arming; stopAlarmService hands it to AlarmManager.cancel.
	 */
	private PendingIntent pendingIntent;
	private Button mBtnMoreApps;
	private BroadcastReceiver mReceiver;
	/**
	 * Key of the armed flag, which is kept in prefs rather than in the default preferences.
	 */
	public static final String PREF_STARTED = "jalrif@443&@##";
	public static final String PREF_STOP_AFTER = "STOP";
	public static final String PREF_START_AFTER = "START";
	public static final String PREF_ALARM_TYPE = "ALARMTYPE";
	private Button mBtnPIN;
	/**
	 * PinCodeActivity's private preferences file, holding both the PIN and the armed flag.
	 */
	SharedPreferences prefs;
	/**
	 * Null means no PIN is set; it is reread in onResume because PinCodeActivity may change it.
	 */
	private String mPINCode;
	/**
	 * Request codes for the three PIN flows: set or clear the PIN (130), disarm (131) and quit
	 * (132).
	 */
	public static final int REQUEST_CODE_PIN = 130;
	public static final int REQUEST_CODE_PIN_STOP_ALARM = 131;
	public static final int REQUEST_CODE_PIN_QUIT = 132;

	/**
	 * Binds views, restores the armed flag and option indices, wires the toggle and picker rows,
	 * loads ads and registers the status receiver that onDestroy unregisters.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mBtnMoreApps = (Button) findViewById(R.id.btn_more_apps);
		mBtnPIN = (Button) findViewById(R.id.btn_pin);
		mTxtEnableDisable = (TextView) findViewById(R.id.txt_enable_disable);
		imgAction = (ImageView) findViewById(R.id.imgAction);
		mBtnMoreApps.setOnClickListener(this);
		mBtnPIN.setOnClickListener(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		prefs = getSharedPreferences(PinCodeActivity.PREFS, Context.MODE_PRIVATE);
		mPINCode = prefs.getString(PinCodeActivity.PREF_PIN_CODE, null);
		started = prefs.getBoolean(PREF_STARTED, false);
		// The toggle's look comes from the persisted flag before any listener can change it.
		if (started) {
			imgAction.setImageResource(R.drawable.stop);
			mTxtEnableDisable.setText(R.string.deactivate);
		} else {
			imgAction.setImageResource(R.drawable.start);
			mTxtEnableDisable.setText(R.string.activate);
		}
		start = preferences.getInt(PREF_START_AFTER, 0);
		stop = preferences.getInt(PREF_STOP_AFTER, 0);
		alarmType = preferences.getInt(PREF_ALARM_TYPE, 2);
		// Must run after the three indices are read, since it uses them to index the label arrays.
		setOptions();

		imgAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Arming path: updates the UI, posts the notification, then schedules the service
				// with the current option indices as extras.
				if (!started) {
					started = true;
					imgAction.setImageResource(R.drawable.stop);
					mTxtEnableDisable.setText(R.string.deactivate);
					showNotification();
					Intent intent = new Intent(MainActivity.this,
							AlarmService.class);
					intent.putExtra(PREF_START_AFTER, start);
					intent.putExtra(PREF_STOP_AFTER, stop);
					intent.putExtra(PREF_ALARM_TYPE, alarmType);

					// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so
					// the new extras are the ones delivered; FLAG_ONE_SHOT lets it fire once.
					pendingIntent = PendingIntent.getService(MainActivity.this,
							0, intent, PendingIntent.FLAG_CANCEL_CURRENT
									| PendingIntent.FLAG_ONE_SHOT);
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					// With start = 1 the wake time is now plus startIntervals[1] = 30 seconds;
					// RTC_WAKEUP fires at that wall-clock time even if the device sleeps.
					calendar.add(Calendar.SECOND, startIntervals[start]);
					alarmManager.set(AlarmManager.RTC_WAKEUP,
							calendar.getTimeInMillis(), pendingIntent);
				} else {

					// With a PIN, started is left true here; onActivityResult clears it only if
					// the PIN screen returns RESULT_OK.
					if (mPINCode != null) {
						Intent intent = new Intent(MainActivity.this,
								PinCodeStopAlarmActivity.class);
						startActivityForResult(intent,
								REQUEST_CODE_PIN_STOP_ALARM);
					} else {
						stopAlarmService(true);
						started = false;
					}

				}
				// Runs after both branches, so in the PIN branch it rewrites the unchanged true
				// value.
				prefs.edit().putBoolean(PREF_STARTED, started).commit();
			}
		});

		RelativeLayout alarmTypeLayout = (RelativeLayout) findViewById(R.id.alarmtype);
		alarmTypeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = onCreateAlarmTypeDialog();
				dialog.show();
			}
		});

		RelativeLayout start_time = (RelativeLayout) findViewById(R.id.start_time);
		start_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = onCreateStartTimeDialog();
				dialog.show();
			}
		});

		RelativeLayout stop_time = (RelativeLayout) findViewById(R.id.stop_time);
		stop_time.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog = onCreateStopTimeDialog();
				dialog.show();
			}
		});

		adView = (AdView) this.findViewById(R.id.adView);
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.admob_intersititial));

		AdRequest adRequest = new AdRequest.Builder().build();

		// Load ads into Banner Ads
		adView.loadAd(adRequest);

		// Load ads into Interstitial Ads
		interstitial.loadAd(adRequest);

		// Shows the interstitial as soon as it finishes loading; load failures are ignored.
		interstitial.setAdListener(new AdListener() {
			public void onAdLoaded() {
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}

			public void onAdOpened() {

			}

			public void onAdFailedToLoad(int errorCode) {

			}
		});

		// Any broadcast with ACTION_MAIN reaches this receiver; it takes the SERVICE_STATUS extra
		// (false when absent), stores it and resets the screen without removing the notification.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				started = intent.getBooleanExtra("SERVICE_STATUS", false);
				prefs.edit().putBoolean(PREF_STARTED, started).commit();
				stopAlarmService(false);

			}
		};
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Handles the PIN setup result and the two PIN checks; a cancelled PIN check leaves the alarm
	 * armed or the screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_PIN && resultCode == RESULT_OK
				&& data != null) {
			// After PinCodeActivity returns, the extra says whether a PIN is now in force, and the
			// button's icon and text follow it.
			boolean isPinOn = data.getBooleanExtra(PinCodeActivity.EXTRA_PIN_CODE_ENABLED, false);
			if (isPinOn) {
				Toast.makeText(this, R.string.pin_code_enabled_successfully,
						Toast.LENGTH_SHORT).show();
				mBtnPIN.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_locked, 0, 0, 0);
				mBtnPIN.setText(R.string.pin_on);
			} else {
				Toast.makeText(this, R.string.pin_code_disabled_successfully,
						Toast.LENGTH_SHORT).show();
				mBtnPIN.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_unlocked, 0, 0, 0);
				mBtnPIN.setText(R.string.pin_off);
			}
			mBtnPIN.invalidate();
		}
		if (requestCode == REQUEST_CODE_PIN_STOP_ALARM
				&& resultCode == RESULT_OK) {
			stopAlarmService(true);
			started = false;
			prefs.edit().putBoolean(PREF_STARTED, started).commit();
		}
		if (requestCode == REQUEST_CODE_PIN_QUIT && resultCode == RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Every power key event first broadcasts ACTION_CLOSE_SYSTEM_DIALOGS. When not armed the event
	 * is consumed here and goes no further; when armed it passes on to onKeyDown and
	 * onKeyLongPress.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
			Log.i("", "Dispath event power");
			Intent i = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(i);
			if (started) {
				Log.d("TAG", "you think that you are smart haan ?? :v");
			} else {
				return true;
			}

		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts true, so the power and armed-volume cases report the key as consumed.
		boolean processed = true;
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			// Tracking the power key lets the framework call onKeyLongPress for it.
			event.startTracking();
			processed = true;
		} else {
			// Volume keys are swallowed while the alarm is armed
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE
					|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
					|| event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (started) {
					Log.d("TAG", "you think that you are smart haan ?? :v");
				} else {
					processed = false;
				}
			} else {
				// Other keys, such as back, get the default handling.
				processed = super.onKeyDown(keyCode, event);
			}

		}
		return processed;
	}

	/**
	 * Volume up and down release events are always consumed, armed or not; mute and other keys use
	 * the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			processed = true;
		} else {
			processed = super.onKeyUp(keyCode, event);
		}
		return processed;

	}

	/**
	 * A long press of the power key shows a toast and is reported as handled.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean processed = false;
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			Toast.makeText(this, "You can't power off the phone",
					Toast.LENGTH_LONG).show();
			processed = true;
		} else {
			processed = super.onKeyLongPress(keyCode, event);
		}
		return processed;
	}

	/**
	 * Armed with a PIN, leaving requires the PIN check (REQUEST_CODE_PIN_QUIT); armed without a
	 * PIN, back does nothing; not armed, it asks for confirmation.
	 */
	@Override
	public void onBackPressed() {
		if (started) {
			if (mPINCode != null) {
				Intent intent = new Intent(MainActivity.this,
						PinCodeStopAlarmActivity.class);
				startActivityForResult(intent, REQUEST_CODE_PIN_QUIT);
			}
		} else {
			showDialogExit();
		}
	}

	/**
	 * A title-less dialog with a transparent window background, so only the custom layout shows.
	 */
	private void showDialogExit() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_exit_layout);
		Button btnExit = (Button) dialog.findViewById(R.id.btn_yes);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_no);
		btnExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Cancels the alarm and stops the service but keeps the notification, then clears the stored
	 * armed flag so the next onCreate starts disarmed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAlarmService(false);
		prefs.edit().putBoolean(PREF_STARTED, false).commit();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Refreshes the PIN button from storage, since the PIN may have changed while another activity
	 * was in front.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		mPINCode = prefs.getString(PinCodeActivity.PREF_PIN_CODE, null);
		if (mPINCode == null) {
			mBtnPIN.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_unlocked, 0, 0, 0);
			mBtnPIN.setText(R.string.pin_off);
		} else {
			mBtnPIN.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_locked, 0, 0, 0);
			mBtnPIN.setText(R.string.pin_on);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Looks up the option text views and writes their labels; e.g. stop = 3 gives "Endless" and
	 * stop = 1 gives "After 30 seconds".
	 */
	private void setOptions() {

		txtAlarmType = (TextView) findViewById(R.id.txtAlarmType);
		txtAlarmType.setText(alarmTypes[alarmType]);
		txtStart = (TextView) findViewById(R.id.txtStart);
		txtStart.setText("After " + startTimes[start]);
		txtStop = (TextView) findViewById(R.id.txtStop);
		if (stop == (stopTimes.length - 1)) {
			txtStop.setText(stopTimes[stop]);
		} else {
			txtStop.setText("After " + stopTimes[stop]);
		}
	}

	/**
	 * Posts notification id 0, the same id cancelNotification(0) removes; tapping it opens this
	 * activity.
	 */
	public void showNotification() {
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification mNotification = new NotificationCompat.Builder(this)
				.setContentTitle("Phone Alarm is running")
				.setTicker("Phone Alarm is starting")
				.setWhen(System.currentTimeMillis()).setContentIntent(pIntent)
				.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(false)
				.setSmallIcon(R.drawable.ic_launcher).build();
		// Assigning FLAG_ONGOING_EVENT marks the notification as ongoing, so the user can't swipe
		// it away.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, mNotification);
	}

	public void cancelNotification(int notificationId) {
		if (Context.NOTIFICATION_SERVICE != null) {
			NotificationManager nMgr = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nMgr.cancel(notificationId);
		}
	}

	/**
	 * commit writes synchronously, so the value is on disk before the dialog closes.
	 */
	private void updatePreferenceValue(String key, int value) {
		Editor edit = preferences.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	/**
	 * Resets the toggle UI, cancels the scheduled alarm and stops the service; it leaves started
	 * alone, so callers set and save it themselves.
	 */
	private void stopAlarmService(boolean shouldCancelNotification) {
		imgAction.setImageResource(R.drawable.start);
		mTxtEnableDisable.setText(R.string.activate);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		stopService(new Intent(MainActivity.this, AlarmService.class));
		if (shouldCancelNotification) {
			this.cancelNotification(0);
		}
	}

	/**
	 * Builds the alarm-type picker. Each radio listener unchecks its siblings, which keeps one
	 * choice at a time. The current type is pre-checked after the listeners are attached, and OK
	 * stores the checked index (0 when none is checked).
	 */
	public Dialog onCreateAlarmTypeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_alarm_type_layout);
		dialog.setCancelable(true);
		final RadioButton btnMelody = (RadioButton) dialog
				.findViewById(R.id.btn_radio_melody);
		final RadioButton btnVibration = (RadioButton) dialog
				.findViewById(R.id.btn_radio_vibration);
		final RadioButton btnBoth = (RadioButton) dialog
				.findViewById(R.id.btn_radio_melody_and_vibration);
		Button btnOK = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btnMelody.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btnVibration.setChecked(false);
					btnBoth.setChecked(false);
				}
			}
		});
		btnVibration.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btnMelody.setChecked(false);
					btnBoth.setChecked(false);
				}
			}
		});
		btnBoth.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btnVibration.setChecked(false);
					btnMelody.setChecked(false);
				}
			}
		});
		// Pre-checking runs after the listeners are attached, so the listener of the checked
		// button also clears the others.
		if (alarmType == 0) {
			btnMelody.setChecked(true);
		}
		if (alarmType == 1) {
			btnVibration.setChecked(true);
		}
		if (alarmType == 2) {
			btnBoth.setChecked(true);
		}
		btnOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = 0;
				// Checks run in order and the last checked button wins, so the result follows the
				// array order.
				if (btnMelody.isChecked()) {
					position = 0;
				}
				if (btnVibration.isChecked()) {
					position = 1;
				}
				if (btnBoth.isChecked()) {
					position = 2;
				}
				alarmType = position;
				txtAlarmType.setText(alarmTypes[alarmType]);
				updatePreferenceValue(PREF_ALARM_TYPE, alarmType);
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Same pattern as the alarm-type picker, for the four start delays; OK saves the index that
	 * onClick later maps through startIntervals.
	 */
	public Dialog onCreateStartTimeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_start_layout);
		dialog.setCancelable(true);
		final RadioButton btnFiveSeconds = (RadioButton) dialog
				.findViewById(R.id.btn_radio_5_seconds);
		final RadioButton btn30Seconds = (RadioButton) dialog
				.findViewById(R.id.btn_radio_30_seconds);
		final RadioButton btnOneMinute = (RadioButton) dialog
				.findViewById(R.id.btn_radio_1_minute);
		final RadioButton btnFiveMinutes = (RadioButton) dialog
				.findViewById(R.id.btn_radio_5_minute);
		Button btnOK = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btnFiveSeconds.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn30Seconds.setChecked(false);
					btnOneMinute.setChecked(false);
					btnFiveMinutes.setChecked(false);
				}
			}
		});
		btn30Seconds.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btnFiveSeconds.setChecked(false);
					btnOneMinute.setChecked(false);
					btnFiveMinutes.setChecked(false);
				}
			}
		});
		btnOneMinute.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn30Seconds.setChecked(false);
					btnFiveSeconds.setChecked(false);
					btnFiveMinutes.setChecked(false);
				}
			}
		});
		btnFiveMinutes
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							btn30Seconds.setChecked(false);
							btnFiveSeconds.setChecked(false);
							btnOneMinute.setChecked(false);
						}
					}
				});
		// Only indices 0 to 3 pre-check a button; any other stored value leaves all unchecked.
		if (start == 0) {
			btnFiveSeconds.setChecked(true);
		}
		if (start == 1) {
			btn30Seconds.setChecked(true);
		}
		if (start == 2) {
			btnOneMinute.setChecked(true);
		}
		if (start == 3) {
			btnFiveMinutes.setChecked(true);
		}
		btnOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = 0;
				if (btnFiveSeconds.isChecked()) {
					position = 0;
				}
				if (btn30Seconds.isChecked()) {
					position = 1;
				}
				if (btnOneMinute.isChecked()) {
					position = 2;
				}
				if (btnFiveMinutes.isChecked()) {
					position = 3;
				}
				start = position;
				// Unlike setOptions, the prefix here comes from R.string.after.
				txtStart.setText(getString(R.string.after) + " "
						+ startTimes[start]);
				updatePreferenceValue(PREF_START_AFTER, start);
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Same pattern for the stop duration, where index 3 is the endless choice.
	 */
	public Dialog onCreateStopTimeDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.setContentView(R.layout.dialog_stop_layout);
		dialog.setCancelable(true);
		final RadioButton btnTenSeconds = (RadioButton) dialog
				.findViewById(R.id.btn_radio_10_seconds);
		final RadioButton btn30Seconds = (RadioButton) dialog
				.findViewById(R.id.btn_radio_30_seconds);
		final RadioButton btnOneMinute = (RadioButton) dialog
				.findViewById(R.id.btn_radio_1_minute);
		final RadioButton btnEndless = (RadioButton) dialog
				.findViewById(R.id.btn_radio_endless);
		Button btnOK = (Button) dialog.findViewById(R.id.btn_ok);
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		btnTenSeconds.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn30Seconds.setChecked(false);
					btnOneMinute.setChecked(false);
					btnEndless.setChecked(false);
				}
			}
		});
		btn30Seconds.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btnTenSeconds.setChecked(false);
					btnOneMinute.setChecked(false);
					btnEndless.setChecked(false);
				}
			}
		});
		btnOneMinute.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn30Seconds.setChecked(false);
					btnTenSeconds.setChecked(false);
					btnEndless.setChecked(false);
				}
			}
		});
		btnEndless.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					btn30Seconds.setChecked(false);
					btnTenSeconds.setChecked(false);
					btnOneMinute.setChecked(false);
				}
			}
		});
		if (stop == 0) {
			btnTenSeconds.setChecked(true);
		}
		if (stop == 1) {
			btn30Seconds.setChecked(true);
		}
		if (stop == 2) {
			btnOneMinute.setChecked(true);
		}
		if (stop == 3) {
			btnEndless.setChecked(true);
		}
		btnOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = 0;
				if (btnTenSeconds.isChecked()) {
					position = 0;
				}
				if (btn30Seconds.isChecked()) {
					position = 1;
				}
				if (btnOneMinute.isChecked()) {
					position = 2;
				}
				if (btnEndless.isChecked()) {
					position = 3;
				}
				stop = position;
				// Index 3, the last entry, is shown bare; the others get the "after" prefix,
				// matching setOptions.
				if (stop == (stopTimes.length - 1)) {
					txtStop.setText(stopTimes[stop]);
				} else {
					txtStop.setText(getString(R.string.after) + " "
							+ stopTimes[stop]);
				}
				updatePreferenceValue(PREF_STOP_AFTER, stop);
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Click handler for the more-apps and PIN buttons, which onCreate registers with this
	 * activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Opens a store listing page with ACTION_VIEW; the catch block makes the same call again.
		case R.id.btn_more_apps:
			String urlGooglePlay = "https://play.google.com/store/apps/developer?id=Sample+Apps+Team";
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(urlGooglePlay)));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(urlGooglePlay)));
			}
			break;
		case R.id.btn_pin:
			// The PIN can be changed only while disarmed; when armed the button shakes and shows
			// an error instead.
			if (!started) {
				Intent intent = new Intent(MainActivity.this,
						PinCodeActivity.class);
				startActivityForResult(intent, REQUEST_CODE_PIN);
			} else {
				Animation shake = AnimationUtils
						.loadAnimation(MainActivity.this,R.anim.slide_with_bounce);
				mBtnPIN.setAnimation(shake);
				mBtnPIN.startAnimation(shake);
				mBtnPIN.setError(getString(R.string.error_pin_code_inaccessible));
			}
			break;
		default:
			break;
		}
	}

}
