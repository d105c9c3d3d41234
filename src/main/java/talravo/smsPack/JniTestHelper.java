/*
 * Activity that links the Lua game to payment helpers, analytics and the dialer. onCreate stores
 * the instance, a loading dialog and an EditLayer in static fields, then picks one of two payment
 * helpers from the SIM operator and network type. The static methods depend on those fields, so
 * onCreate must have run before any of them is called. setSMS records the item index and asks the
 * chosen helper to pay, and purchase results go back to Lua through callLua on the GL thread.
 * Other requests arrive at mHandler as message codes and run on the main thread.
 */
package talravo.smsPack;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.belrobex.leuu.other.Moble;
import com.belrobex.leuu.other.NewWoShop;
import com.belrozo.android.ApplicationHelper;
import com.belrozo.android.BaseActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.io.IOException;

public class JniTestHelper extends BaseActivity {
	public static JniTestHelper instance;
	public static Dialog dialog;
	public static EditLayer editLayer;
	static Moble moble;
	static NewWoShop newWoShop;

	public static int SIM_ID;
	public static String g_TypeID = "1000";
	public static int[] g_TypeData = { 1 };
	public static int[] g_CoolUserData = { 0, 0, 0, 0 };
	/**
	 * One row per item: 0 name, 4 Unicom pay code, 5 China Mobile billing index, 6 the part of
	 * the China Mobile cp param after g_TypeID.
	 */
	public static String[][] simStrData = {
			{ "金币礼包", "", "", "", "001", "001", "00001" },
			{ "体力", "", "", "", "002", "002", "00002" },
			{ "复活", "", "", "", "003", "003", "00003" } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// instance must be set first, because mHandler, callLua and hasAsset reach the activity
		// only through it.
		instance = this;
		dialog = ProgressDialog.show(this, null, "加载中...");
		editLayer = new EditLayer(this);

		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int netType = telManager.getNetworkType();
		// SIM operator "46001" or a UMTS or HSDPA network selects NewWoShop and anything else
		// selects Moble; exactly one of the two is non-null, and setSMS and code 0 choose by that.
		if (telManager.getSimOperator().equals("46001") || netType == TelephonyManager.NETWORK_TYPE_UMTS
				|| netType == TelephonyManager.NETWORK_TYPE_HSDPA) {
			newWoShop = new NewWoShop(this);
			moble = null;
		} else {
			moble = new Moble(this);
			newWoShop = null;
		}

		if (StartupConfig.isCIServiceEnabled()) {
			ApplicationHelper.startCiService(this, StartupConfig.getCIServiceUrl());
		}
	}

	/**
	 * Bound to the main looper, so setDataMessage may be called from any thread and handleMessage
	 * still runs on the UI thread.
	 */
	public static Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Codes 10 to 13 pass msg.obj as an event or level name to the analytics agents, so
			// setDataMessage(11, "level1") calls UMGameAgent.startLevel("level1"); 14 opens the
			// dialer with an empty number, and unknown codes do nothing.
			switch (msg.what) {
			case 0:
				// With Moble the exit goes through its Exit; otherwise the app exits through
				// ApplicationHelper and the activity is finished.
				if (moble != null) {
					moble.Exit();
				} else {
					ApplicationHelper.exit();
					instance.finish();
				}
				break;
			case 10:
				MobclickAgent.onEvent(instance, (String) msg.obj);
				break;
			case 11:
				UMGameAgent.startLevel((String) msg.obj);
				break;
			case 12:
				UMGameAgent.finishLevel((String) msg.obj);
				break;
			case 13:
				UMGameAgent.failLevel((String) msg.obj);
				break;
			case 14:
				instance.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
				break;
			}
		}
	};

	public static void setSMS(int number) {
		// The item index is kept in SIM_ID before the helper is called; newWoShop is used only
		// when moble is null.
		SIM_ID = number;
		if (moble != null) {
			moble.setSms();
		} else {
			newWoShop.setSms();
		}
	}

	public static void setDataMessage(int what, String data) {
		mHandler.sendMessage(mHandler.obtainMessage(what, data));
	}

	public static void GetBuy() {
		callLua(TestJavaLua.GetBuyFun, "success");
	}

	public static void GeFailure() {
		callLua(TestJavaLua.GeFailureFun, "failure");
	}

	static void callLua(final int luaFunctionId, final String value) {
		// The Lua function is not called directly but posted to the GL thread with runOnGLThread,
		// so it runs later on that thread.
		instance.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, value);
			}
		});
	}

	public static boolean getmiapFile() {
		return hasAsset("miap.xml");
	}

	public static boolean getmiapFileMG() {
		return hasAsset("miapMG.xml");
	}

	private static boolean hasAsset(String fileName) {
		try {
			// Opening the asset is the existence check: the stream is closed at once, and any
			// IOException, a missing file included, gives false.
			instance.getAssets().open(fileName).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
