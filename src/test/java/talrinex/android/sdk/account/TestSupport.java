package talrinex.android.sdk.account;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.game.GameActivity;
import com.z.core.StringUtil;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import talrinex.android.sdk.ClientInfo;
import talrinex.stub.PlatformServer;

/** Shared test support: the stand-in server, waiting on the main looper, a logged-in session. */
public final class TestSupport {

	public static String server() {
		String base = PlatformServer.start();
		System.setProperty("talrinex.base_url", base);
		return base;
	}

	/** Idles the main looper (worker threads answer meanwhile) until cond holds. */
	public static void waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Registers a user through AccountApi and keeps it in the session as LoginController does. */
	public static Account login(ClientInfo s, String name, String pw) {
		final Result[] r = new Result[1];
		new AccountApi(s).registerByUsername(name, StringUtil.encode(pw.getBytes()), new CallBack() {
			public void onParsed(int what, Result result) {
			}

			public void onFailure(int what) {
				r[0] = new Account();
			}

			public void onSuccess(int what, Result result) {
				r[0] = result;
			}
		});
		waitFor(() -> r[0] != null, 10000);
		Account a = (Account) r[0];
		if (!a.isSuccess())
			fail("register failed: " + a.getMsg());
		s.put(1, a.rawToken);
		a.clearToken();
		s.setActive(a);
		s.put(2, a);
		return a;
	}

	public static GameActivity game() {
		server();
		return Robolectric.buildActivity(GameActivity.class).setup().get();
	}
}
