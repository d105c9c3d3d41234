/*
 * Static entry points that pass game events to JniTestHelper and keep Lua function handles for
 * later callbacks. Most methods turn a call into a numbered message on JniTestHelper.mHandler,
 * using codes 0 and 10 to 14. Setters store integer Lua function ids in static fields. startGame
 * later calls one of these ids through Cocos2dxLuaJavaBridge.
 */
package talravo.smsPack;

import android.app.Dialog;

import com.belrozo.android.BaseActivity;
import com.belrozo.android.MainActivityHolder;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

import java.lang.reflect.Field;

public class TestJavaLua {
	public static void setExit() {
		JniTestHelper.mHandler.sendEmptyMessage(0);
	}
	
	public static void setSms(int number) {
		JniTestHelper.setSMS(number);
	}
	
	// "baidu" is ignored; every other value is forwarded to the handler
	public static void setUmengData(String dt) {
        // "tel" sends message 14 with no payload instead of code 10. A null dt throws
        // NullPointerException here.
        if(dt.equals("tel")){
            JniTestHelper.mHandler.sendEmptyMessage(14);
        }
        else if(!dt.equals("baidu")){
        	JniTestHelper.setDataMessage(10, dt);
        }
	}

	/**
	 * Start, finish and fail level events use data codes 11, 12 and 13 with the level string.
	 */
	public static void setUmengStartLevel(String level) {
		JniTestHelper.setDataMessage(11, level);
		
	}
	public static void setUmengFinishLevel(String level) {
		JniTestHelper.setDataMessage(12, level);
		
	}
	public static void setUmengFailLevel(String level) {
		JniTestHelper.setDataMessage(13, level);
		
	}
	/**
	 * Lua function ids stay 0 until their setter is called.
	 */
	public static int GetBuyFun;
	public static int GeFailureFun;
	public static int GameStartFun;
	public static int ActiveCodeFun;
	/**
	 * Slots 0 to 3 are filled by setCoolUserFun1 to setCoolUserFun4.
	 */
	public static int[] CoolUserFun = new int[4];

	public static void setGetBuyFun(int id) {
		GetBuyFun = id;

	}

	public static void setGeFailureFun(int id) {
		GeFailureFun = id;

	}

	public static void setGameStartFun(int id) {
		GameStartFun = id;

	}

	public static void setActiveCodeFun(int id) {
		ActiveCodeFun = id;

	}
	
	public static void setCoolUserFun1(int id) {
		CoolUserFun[0] = id;
	}
	public static void setCoolUserFun2(int id) {
		CoolUserFun[1] = id;
	}
	public static void setCoolUserFun3(int id) {
		CoolUserFun[2] = id;
	}
	public static void setCoolUserFun4(int id) {
		CoolUserFun[3] = id;
	}
	
	public static boolean isupDataOpen() {
		return JniTestHelper.g_CoolUserData[1] > 0;
	}

	/**
	 * Calls the stored Lua function with "success", then releases that id, so it must be set again
	 * before the next call.
	 */
	public static void startGame() {
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(GameStartFun,
				"success");
		Cocos2dxLuaJavaBridge.releaseLuaFunction(GameStartFun);
	};
	
	public static void closeAndroidLoading()	
	{
		BaseActivity ac = MainActivityHolder.ACTIVITY;
		Field dialogField;
		try {
			// getField finds only public fields, including inherited ones, on the activity's
			// runtime class.
			dialogField = ac.getClass().getField("dialog");
			// The array receiver is ignored when the field is static. For an instance field it
			// raises IllegalArgumentException, which is caught below.
			Dialog dialog = (Dialog) dialogField.get(new Object[0]);
			dialog.dismiss();
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}
	
	public static void checkActiveCode()
	{
		JniTestHelper.editLayer.setEdit();
	};
	
	/**
	 * Native sound counts as open only when both miap file checks are false and g_TypeData[0] is
	 * neither 3 nor 4.
	 */
	public static boolean isNativeSoundOpen() {
		return !JniTestHelper.getmiapFile()
				&& !JniTestHelper.getmiapFileMG()
				&& JniTestHelper.g_TypeData[0] != 3
				&& JniTestHelper.g_TypeData[0] != 4;
	}

}
