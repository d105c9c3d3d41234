/*
 * Pays for game items through Utils.getInstances(): the constructor initializes the SDK with a
 * listener that ignores results. setSms posts message 0, and the handler then starts a payment for
 * column 4 of the simStrData row picked by the 1-based SIM_ID. Results come back through
 * mCallback.
 */
package com.belrobex.leuu.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.unicom.dcLoader.Utils;

import talravo.smsPack.JniTestHelper;

@SuppressLint("HandlerLeak")
public class NewWoShop {

	public Activity instance = null;

	public NewWoShop(Activity activity) {

		instance = activity;
		Utils.getInstances().initSDK(instance, new Utils.UnipayPayResultListener() {
			@Override
			public void PayResult(String transactionid, int payamount,
					int waresid, String resultString) {
			}
		});

	}

	public void setSms() {
		mHandler.sendEmptyMessage(0);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Utils.getInstances().pay(
						instance,
						JniTestHelper.simStrData[JniTestHelper.SIM_ID - 1][4],
						new mCallback());
				break;
			}
		};
	};

	public class mCallback implements Utils.UnipayPayResultListener {

		@Override
		public void PayResult(String transactionid, int payamount, int waresid,
				String resultString) {
			// The payamount argument is read as the result code: 1 buys, 2 fails silently, 3 fails
			// with a cancel toast, and any other value does nothing.
			switch (payamount) {
			case 1:
				JniTestHelper.GetBuy();
				Toast.makeText(instance, "支付成功", Toast.LENGTH_LONG).show();
				break;
			case 2:
				JniTestHelper.GeFailure();
				break;
			case 3:
				JniTestHelper.GeFailure();
				Toast.makeText(instance, "支付取消", Toast.LENGTH_LONG).show();
				break;
			}
		}

	}

}
