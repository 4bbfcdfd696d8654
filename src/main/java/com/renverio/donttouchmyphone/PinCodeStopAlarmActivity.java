/*
 * Asks for the PIN before the alarm may be stopped, and returns RESULT_OK only when the entry
 * matches the stored PIN, ignoring case. A wrong or empty entry shows an error and a shake. While
 * the screen is open it intercepts the power and volume keys. On power events it broadcasts a
 * request to close system dialogs, it consumes volume presses depending on the stored started
 * flag, and it shows a toast on a long power press. The started flag is read once in onCreate from
 * the same preference file as the PIN.
 */
package com.renverio.donttouchmyphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PinCodeStopAlarmActivity extends Activity{
	public static final String TAG = "PinCodeActivity";
	protected TextView mLblPinCode;
	protected AdView mAdView;
	private EditText mTxtPinCode;

	private SharedPreferences mPrefs;
	private String mPINCode;

	/**
	 * Copied from preferences at creation, so later changes to the stored flag are not seen.
	 */
	private boolean mStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_stop_alarm);
		initViews();

		//show soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.mTxtPinCode, InputMethodManager.SHOW_FORCED);

		// Set after initViews, but read only when the Done action fires, which is after onCreate
		// has finished.
		this.mPrefs = getSharedPreferences(PinCodeActivity.PREFS, MODE_PRIVATE);

		this.mStarted = this.mPrefs.getBoolean(MainActivity.PREF_STARTED, false);

		//Load ad
		mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	private void initViews(){
		mTxtPinCode = (EditText) findViewById(R.id.txt_pin_code);
		mLblPinCode = (TextView) findViewById(R.id.lbl_pin_code);

		mTxtPinCode.requestFocus();
		mTxtPinCode.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				switch (result) {
					case EditorInfo.IME_ACTION_DONE:
						/* check empty pass */
						if(TextUtils.isEmpty(mTxtPinCode.getText())){
							mTxtPinCode.setError(getString(R.string.error_pin_code));
							// Enable shaking animation
							Animation shake = AnimationUtils.loadAnimation(PinCodeStopAlarmActivity.this, R.anim.slide_with_bounce);
							mTxtPinCode.setAnimation(shake);
							mTxtPinCode.startAnimation(shake);
						}else{
							mPINCode = mTxtPinCode.getText().toString();

							// Re-reads the file on each attempt, so a PIN saved after onCreate is
							// seen.
							SharedPreferences pref_other = getSharedPreferences(PinCodeActivity.PREFS, MODE_PRIVATE);
							String savedPinCode = pref_other.getString(PinCodeActivity.PREF_PIN_CODE, null);

							// Case-insensitive match. With no stored PIN, savedPinCode is null and
							// equalsIgnoreCase returns false, so no entry succeeds.
							if(mPINCode.equalsIgnoreCase(savedPinCode)){
								Intent data = new Intent();
								// Carries no extras; the caller only gets the result code.
								setResult(Activity.RESULT_OK, data);
								finish();
							} else{
								mTxtPinCode.setError(getString(R.string.error_invalid_pin_code));
								//Enable shaking animation
								Animation shake = AnimationUtils.loadAnimation(PinCodeStopAlarmActivity.this, R.anim.slide_with_bounce);
								mTxtPinCode.setAnimation(shake);
								mTxtPinCode.startAnimation(shake);
							}
						}
						return true;

					default:
						return false;
				}
			}
		});
	}

	/*
             * powerkey button block
             */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
			Log.i("", "Dispath event power");
			// Asks the system to close open system dialogs such as the power menu.
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			this.sendBroadcast(closeDialog);
			// When not started, the power event is consumed here; when started, it falls through
			// to the default dispatch.
			if (!this.mStarted) {
				return true;
			}
			Log.d("TAG", "you think that you are smart haan ?? :v");
		}
		return super.dispatchKeyEvent(event);
	}

	/*
	 * Disable hardware key
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_POWER) {
			// startTracking is needed for onKeyLongPress to be called for this key.
			event.startTracking();
			result = true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE || event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// Volume keys are consumed only while started; otherwise returning false leaves them
			// to the system.
			if (this.mStarted) {
				result = true;
				Log.d("TAG", "you think that you are smart haan ?? :v");
			} else {
				result = false;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Volume key-up events are always consumed, whatever the started flag says.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/*
	 * Disable long press power button
	 * @see android.app.Activity#onKeyLongPress(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		boolean result = false;

		// This runs only if a long press is reported, which needs the tracking started in
		// onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_POWER) {
			Toast.makeText(this, "You can't power off the phone",
						Toast.LENGTH_LONG).show();
			result = true;
		} else {
			result = super.onKeyLongPress(keyCode, event);
		}
		return result;
	}
}
