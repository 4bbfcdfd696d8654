// Stand-in for the ad service's full-screen ad, which is not served here. Like a real load, loadAd
// finishes later on the main looper and tells the listener; show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest adRequest) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
				if (mListener != null) {
					mListener.onAdLoaded();
				}
			}
		});
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
	}
}
