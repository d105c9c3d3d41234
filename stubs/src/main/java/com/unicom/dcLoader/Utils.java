// Stand-in for China Unicom's payment SDK (billing is not rebuilt): every payment answers unpaid
// (result 2) unless a test has called payNextPurchase(). Each call is logged.
package com.unicom.dcLoader;

import android.content.Context;
import android.util.Log;

public class Utils {
	static final String TAG = "UnicomUtils";
	private static final Utils instance = new Utils();
	private boolean payNext;

	public interface UnipayPayResultListener {
		void PayResult(String transactionid, int payamount, int waresid, String resultString);
	}

	public static Utils getInstances() {
		return instance;
	}

	/** For tests only: the next payment answers paid (result 1). */
	public void payNextPurchase() {
		payNext = true;
	}

	public void initSDK(Context context, UnipayPayResultListener listener) {
		Log.i(TAG, "initSDK " + context.getClass().getName());
	}

	public void pay(Context context, String payCode, UnipayPayResultListener listener) {
		Log.i(TAG, "pay " + payCode);
		int result = payNext ? 1 : 2;
		payNext = false;
		listener.PayResult(payCode, result, 0, result == 1 ? "success" : "failure");
	}
}
