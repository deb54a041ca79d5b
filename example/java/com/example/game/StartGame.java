package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import talrinex.android.sdk.account.TestSupport;

/**
 * The start: opens the example game under Robolectric against the platform stand-in and prints
 * what the SDK shows (README: mvn test -Dtest=StartGame).
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() {
		System.out.println("platform stand-in at " + TestSupport.server());
		GameActivity game = TestSupport.game();
		print("splash", ShadowDialog.getLatestDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		Dialog login = ShadowDialog.getLatestDialog();
		print("login", login);
		TestSupport.waitFor(() -> "result 2".contentEquals(game.status.getText()), 20000);
		print("login result", login);
		System.out.println("game: " + game.status.getText());
	}

	private static void print(String name, Dialog dialog) {
		StringBuilder sb = new StringBuilder("== " + name + " ==\n");
		if (dialog != null && dialog.isShowing())
			collect(dialog.getWindow().getDecorView(), sb);
		System.out.println(sb);
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof EditText)
			sb.append("[").append(((EditText) v).getText()).append(" | ").append(((EditText) v).getHint()).append("]\n");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		else if (v instanceof ImageView)
			sb.append("(image)\n");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
