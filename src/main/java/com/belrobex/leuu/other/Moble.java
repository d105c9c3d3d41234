/*
 * Charges for game items through the GameInterface SDK: setSms posts message 0, and the handler
 * bills the simStrData row picked by the 1-based SIM_ID, reporting the result to JniTestHelper and
 * in a toast. Exit and isMusic defer to the SDK's exit dialog and music setting.
 */
package com.belrobex.leuu.other;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.cmgame.billing.api.GameInterface;

import com.belrozo.android.ApplicationHelper;

import talravo.smsPack.JniTestHelper;

public class Moble {
	public Moble(Activity context) {
		GameInterface.initializeApp(context);
	}

	public void MoreGame() {
		GameInterface.viewMoreGames(JniTestHelper.instance);
	}

	public void setSms() {
		// Billing runs on the handler's thread, the one that built this object, not on the
		// caller's thread.
		mHandler.sendEmptyMessage(0);
	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				GameInterface.IPayCallback payCallback = new GameInterface.IPayCallback() {
					@Override
					public void onResult(int result, String billingIndex,
							Object obj) {
						String tips = "";
						switch (result) {
						// Only result 1 counts as a purchase; 2 is a failure and any other code is
						// shown as cancelled.
						case 1:
							JniTestHelper.GetBuy();
							tips = "购买道具：["
									+ JniTestHelper.simStrData[JniTestHelper.SIM_ID - 1][0]
									+ "] 成功！";
							break;
						case 2:
							JniTestHelper.GeFailure();
							tips = "购买道具：["
									+ JniTestHelper.simStrData[JniTestHelper.SIM_ID - 1][0]
									+ "] 失败！";
							break;
						default:
							JniTestHelper.GeFailure();
							tips = "购买道具：["
									+ JniTestHelper.simStrData[JniTestHelper.SIM_ID - 1][0]
									+ "] 取消！";
							break;
						}
						Toast.makeText(JniTestHelper.instance, tips,
								Toast.LENGTH_SHORT).show();
					}
				};

				// SIM_ID must be at least 1; column 6 goes between g_TypeID and seven zeros, and
				// column 5 is the billing index.
				String cpparam = JniTestHelper.g_TypeID
						+ JniTestHelper.simStrData[JniTestHelper.SIM_ID - 1][6]
						+ "0000000";
				GameInterface.doBilling(JniTestHelper.instance, true, true,
						JniTestHelper.simStrData[JniTestHelper.SIM_ID - 1][5],
						cpparam, payCallback);

				break;
			}
		};
	};

	public void Exit() {
		GameInterface.exit(JniTestHelper.instance, new GameInterface.GameExitCallback() {
			public void onConfirmExit() {
				ApplicationHelper.exit();
				JniTestHelper.instance.finish();
			}

			@Override
			public void onCancelExit() {
			}
		});
	}

	public boolean isMusic() {
		return GameInterface.isMusicEnabled();
	}

}
