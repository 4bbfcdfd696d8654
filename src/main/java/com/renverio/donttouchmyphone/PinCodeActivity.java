/*
 * Sets or clears the PIN that guards the alarm. When the user confirms an entry and no PIN is
 * stored, the entry is saved and the result reports the PIN as enabled. A matching entry clears
 * the preference file and reports the PIN as disabled. Any other entry shows an error and a shake
 * animation. The caller gets the outcome through setResult with EXTRA_PIN_CODE_ENABLED.
 */
package com.renverio.donttouchmyphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PinCodeActivity extends Activity{
	public static final String TAG = "PinCodeActivity";
	/**
	 * Preference file shared with PinCodeStopAlarmActivity, which reads the PIN from it.
	 */
	public static final String PREFS = "prefs";
	public static final String PREF_PIN_CODE = "xRE@rofpr";
	public static final String EXTRA_PIN_CODE_ENABLED = "xR##12@rofpr";
	
	protected TextView mLblPinCode;
	private EditText mTxtPinCode;

	private SharedPreferences mPrefs;
	private String mPINCode;
	private AdView mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin);
		// Must be set before initViews, because the editor listener reads it.
		this.mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		
		initViews();
		//show soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(this.mTxtPinCode, InputMethodManager.SHOW_FORCED);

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
				// Masking keeps only the action bits and drops any flags the IME adds.
				int result = actionId & EditorInfo.IME_MASK_ACTION;
				switch (result) {
				case EditorInfo.IME_ACTION_DONE:
					/* check empty pass */
					if(TextUtils.isEmpty(mTxtPinCode.getText())){
						mTxtPinCode.setError(getString(R.string.error_pin_code));
					}else{
						mPINCode = mTxtPinCode.getText().toString();
						
						// A null value means no PIN has been set yet.
						String savePinCode = mPrefs.getString(PREF_PIN_CODE, null);
						
						if(savePinCode == null){
							savePINCode();
							
							// Report the PIN code as enabled
							Intent data = new Intent();
							data.putExtra(EXTRA_PIN_CODE_ENABLED, true);

							setResult(Activity.RESULT_OK, data);
							finish();
						} else if(TextUtils.equals(savePinCode, mPINCode)){
							// clear removes every key in the file, not just the PIN; commit writes
							// synchronously before finish.
							mPrefs.edit().clear().commit();
							
							// Report the PIN code as disabled
							Intent data = new Intent();
							data.putExtra(EXTRA_PIN_CODE_ENABLED, false);

							setResult(Activity.RESULT_OK, data);
							finish();
						} else{
							mTxtPinCode.setError(getString(R.string.error_invalid_pin_code));
			                Animation shake = AnimationUtils.loadAnimation(PinCodeActivity.this, R.anim.slide_with_bounce);
			                mTxtPinCode.setAnimation(shake);
			                mTxtPinCode.startAnimation(shake);
						}
					}
					// Returning true consumes the Done action, so the default editor handling does
					// not run.
					return true;

				default:
					return false;
				}
			}
			
			/*
			 * save pin
			 */
			private void savePINCode(){
				 
				// Stores the entry exactly as typed; the match in this class is case-sensitive.
				mPrefs.edit().putString(PREF_PIN_CODE, mPINCode).commit();								 
			}
		});
	}
}
