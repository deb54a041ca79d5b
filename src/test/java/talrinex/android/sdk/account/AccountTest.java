/*
 * Checks Account.parser on three answers. Code 1 fills the fields from result. Code 0 only
 * replaces the success flag and msg and keeps the earlier user id and token. An answer with no
 * result leaves the token null.
 */
package talrinex.android.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void parserReadsSuccessAndLeavesFieldsOnFailure() throws Exception {
		Account a = new Account();
		a.parser(new JSONObject("{\"code\":1,\"msg\":\"ok\",\"result\":{\"token\":\"t-1\",\"username\":\"gx7\","
				+ "\"accounttype\":0,\"phone\":\"13800000007\",\"userid\":7,\"lastlogindate\":\"1700000000000\"}}"));
		assertTrue(a.isSuccess());
		assertEquals("ok", a.getMsg());
		assertEquals(7L, a.getUserId());
		// getName gives the phone number here, not the username field.
		assertEquals("13800000007", a.getName());
		assertEquals("t-1", a.rawToken);
		// getToken is the Base64 form of rawToken.
		assertEquals("t-1", new String(Base64.decode(a.getToken(), Base64.DEFAULT)));
		// lastlogindate is in epoch milliseconds; 1700000000000 falls on 14 or 15 November 2023
		// depending on the time zone, so the pattern allows any day from 10 to 19.
		assertTrue(a.getLastLoginTime().matches("2023-11-1\\d \\d\\d:\\d\\d:\\d\\d"));

		a.parser(new JSONObject("{\"code\":0,\"msg\":\"密码错误\",\"result\":{}}"));
		assertFalse(a.isSuccess());
		assertEquals("密码错误", a.getMsg());
		assertEquals(7L, a.getUserId());
		assertEquals("t-1", a.rawToken);

		Account b = new Account();
		b.parser(new JSONObject("{\"code\":2,\"msg\":\"x\"}"));
		assertFalse(b.isSuccess());
		assertNull(b.getToken());
	}
}
