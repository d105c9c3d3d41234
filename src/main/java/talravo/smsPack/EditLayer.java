package talravo.smsPack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public class EditLayer {
	private final JniTestHelper activity;

	public EditLayer(JniTestHelper activity) {
		this.activity = activity;
	}

	/**
	 * Asks for the activation code; OK hands the typed text to the Lua function set by
	 * TestJavaLua.setActiveCodeFun.
	 */
	public void setEdit() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText edit = new EditText(activity);
				new AlertDialog.Builder(activity).setTitle("激活码").setView(edit)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								JniTestHelper.callLua(TestJavaLua.ActiveCodeFun,
										edit.getText().toString());
							}
						}).setNegativeButton("取消", null).show();
			}
		});
	}
}
