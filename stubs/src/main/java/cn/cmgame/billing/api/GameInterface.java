// Stand-in for China Mobile's game billing SDK (billing is not rebuilt): every purchase answers
// unpaid (result 2) unless a test has called payNextPurchase(); exit confirms. Each call is logged.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GameInterface {
	static final String TAG = "GameInterface";
	private static boolean payNext;

	public interface IPayCallback {
		void onResult(int result, String billingIndex, Object obj);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	/** For tests only: the next purchase answers paid (result 1). */
	public static void payNextPurchase() {
		payNext = true;
	}

	public static void initializeApp(Activity activity) {
		Log.i(TAG, "initializeApp " + activity.getClass().getName());
	}

	public static void viewMoreGames(Context context) {
		Log.i(TAG, "viewMoreGames");
	}

	public static boolean isMusicEnabled() {
		Log.i(TAG, "isMusicEnabled");
		return true;
	}

	public static void doBilling(Context context, boolean useSms, boolean isRepeated,
			String billingIndex, String cpParam, IPayCallback callback) {
		Log.i(TAG, "doBilling " + billingIndex + " " + cpParam);
		int result = payNext ? 1 : 2;
		payNext = false;
		callback.onResult(result, billingIndex, null);
	}

	public static void exit(Context context, GameExitCallback callback) {
		Log.i(TAG, "exit");
		callback.onConfirmExit();
	}
}
