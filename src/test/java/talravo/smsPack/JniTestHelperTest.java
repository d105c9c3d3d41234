/*
 * Drives the game screen through Robolectric: each test launches the screen with a chosen SIM
 * operator, triggers its static entry points, and then checks the log lines, toasts, dialogs and
 * intents they produce. The SDK and engine classes it calls write each call to the Android log, so
 * the log serves as a record of what the game passed to them. Statics on JniTestHelper and
 * TestJavaLua outlive a launch, which is why a second start() in the same test replaces the first
 * screen's static fields.
 */
package talravo.smsPack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.cmgame.billing.api.GameInterface;

import com.belrobex.leuu.tenxun.AppStart;
import com.belrozo.android.MainActivityHolder;
import com.unicom.dcLoader.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JniTestHelperTest {
    /**
     * Sets the SIM operator before launching, because the tests show that the billing object
     * chosen at launch depends on it.
     */
    private JniTestHelper start(String simOperator) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimOperator(simOperator);
        return (JniTestHelper) AppStart.launch();
    }

    /**
     * Runs tasks queued on the main looper, so that work posted there has finished before the next
     * assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the exact message only, so a check like "pay 003" fails if extra text is appended.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(msg));
    }

    @Test
    public void gameScreenOpensAndPicksBillingByCarrier() throws Exception {
        JniTestHelper screen = start("");
        assertSame(screen, JniTestHelper.instance);
        assertSame(screen, MainActivityHolder.ACTIVITY);
        assertTrue(JniTestHelper.dialog.isShowing());
        assertNotNull(JniTestHelper.moble);
        assertNull(JniTestHelper.newWoShop);

        // With operator 46001, the same launch sets newWoShop and clears moble, which is the
        // reverse of the empty-operator case above.
        start("46001");
        assertNotNull(JniTestHelper.newWoShop);
        assertNull(JniTestHelper.moble);
    }

    @Test
    public void chinaMobilePurchaseAnswersLua() throws Exception {
        start("");
        TestJavaLua.setGetBuyFun(7);
        TestJavaLua.setGeFailureFun(8);
        // Only the next doBilling answers paid (result 1) and then the flag resets, so the second
        // purchase below gets result 2.
        GameInterface.payNextPurchase();
        // Item 2 is billed as index "002", and the log line also carries the cpParam value; a paid
        // result calls Lua function 7 with "success".
        TestJavaLua.setSms(2);
        idle();
        assertEquals(2, JniTestHelper.SIM_ID);
        assertTrue(logged("GameInterface", "doBilling 002 1000000020000000"));
        assertTrue(logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString 7 success"));
        assertEquals("购买道具：[体力] 成功！", ShadowToast.getTextOfLatestToast());

        // No payNextPurchase here, so doBilling answers 2 and failure function 8 gets "failure".
        TestJavaLua.setSms(1);
        idle();
        assertTrue(logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString 8 failure"));
        assertEquals("购买道具：[金币礼包] 失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unicomPurchaseAnswersLua() throws Exception {
        start("46001");
        TestJavaLua.setGetBuyFun(7);
        TestJavaLua.setGeFailureFun(8);
        // The paid flag sits on the Utils singleton, and pay() clears it after one use.
        Utils.getInstances().payNextPurchase();
        TestJavaLua.setSms(3);
        idle();
        assertTrue(logged("UnicomUtils", "pay 003"));
        assertTrue(logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString 7 success"));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

        // The same item a second time gets result 2, which reaches failure function 8.
        TestJavaLua.setSms(3);
        idle();
        assertTrue(logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString 8 failure"));
    }

    @Test
    public void exitKillsAndFinishesOnEitherCarrier() throws Exception {
        JniTestHelper screen = start("");
        TestJavaLua.setExit();
        idle();
        assertTrue(logged("GameInterface", "exit"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(screen.isFinishing());

        // Clears the first run's kill record so the second wasKilled check proves the 46001 exit
        // also kills the process.
        ShadowProcess.clearKilledProcesses();
        screen = start("46001");
        TestJavaLua.setExit();
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void analyticsEventsReachTheSdk() throws Exception {
        JniTestHelper screen = start("");
        TestJavaLua.setUmengData("baidu");
        TestJavaLua.setUmengData("shop");
        TestJavaLua.setUmengStartLevel("1");
        TestJavaLua.setUmengFinishLevel("2");
        TestJavaLua.setUmengFailLevel("3");
        TestJavaLua.setUmengData("tel");
        idle();
        // Three setUmengData calls yield exactly one MobclickAgent entry: only "shop" reaches
        // onEvent, and "baidu" logs nothing there.
        assertEquals(1, ShadowLog.getLogsForTag("MobclickAgent").size());
        assertTrue(logged("MobclickAgent", "onEvent shop"));
        assertTrue(logged("UMGameAgent", "startLevel 1"));
        assertTrue(logged("UMGameAgent", "finishLevel 2"));
        assertTrue(logged("UMGameAgent", "failLevel 3"));
        // The "tel" event instead starts a dial intent whose data has the tel scheme.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }

    @Test
    public void startGameCallsThenReleasesLua() throws Exception {
        start("");
        TestJavaLua.setGameStartFun(5);
        // The Lua call and the release are checked without idle(), so both happen before startGame
        // returns; the release follows the call.
        TestJavaLua.startGame();
        assertTrue(logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString 5 success"));
        assertTrue(logged("Cocos2dxLuaJavaBridge", "releaseLuaFunction 5"));
    }

    @Test
    public void closeAndroidLoadingDismissesDialog() throws Exception {
        start("");
        // The dismissal is checked without idle(), so it happens inside the call.
        TestJavaLua.closeAndroidLoading();
        assertFalse(JniTestHelper.dialog.isShowing());
    }

    @Test
    public void activationCodeGoesToLua() throws Exception {
        start("");
        TestJavaLua.setActiveCodeFun(9);
        TestJavaLua.checkActiveCode();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's own view is the text field, so the code typed here is what the positive
        // button sends to Lua function 9.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText("A1B2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(logged("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString 9 A1B2"));
    }

    @Test
    public void switchesFollowTheData() throws Exception {
        start("");
        assertFalse(TestJavaLua.isupDataOpen());
        assertTrue(TestJavaLua.isNativeSoundOpen());
        // These static arrays survive into later tests, so the finally block puts back the values
        // the first two asserts depended on.
        JniTestHelper.g_CoolUserData[1] = 1;
        JniTestHelper.g_TypeData[0] = 3;
        try {
            assertTrue(TestJavaLua.isupDataOpen());
            assertFalse(TestJavaLua.isNativeSoundOpen());
        } finally {
            JniTestHelper.g_CoolUserData[1] = 0;
            JniTestHelper.g_TypeData[0] = 1;
        }
        TestJavaLua.setCoolUserFun1(21);
        TestJavaLua.setCoolUserFun2(22);
        TestJavaLua.setCoolUserFun3(23);
        TestJavaLua.setCoolUserFun4(24);
        // Each setter fills one slot in order, from index 0 to index 3.
        assertEquals("[21, 22, 23, 24]", java.util.Arrays.toString(TestJavaLua.CoolUserFun));
    }

    @Test
    public void moreGamesAndMusicReachChinaMobileSdk() throws Exception {
        start("");
        // The moble object set up for an empty operator forwards these calls, and the music check
        // returns true.
        JniTestHelper.moble.MoreGame();
        assertTrue(JniTestHelper.moble.isMusic());
        assertTrue(logged("GameInterface", "viewMoreGames"));
        assertTrue(logged("GameInterface", "isMusicEnabled"));
    }
}
