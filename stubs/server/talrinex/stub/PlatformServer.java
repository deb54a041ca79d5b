// Stand-in for the SDK's platform server (accounts, payment, games, achievements, push) on 127.0.0.1.
package talrinex.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {

	static final class User {
		long id, last;
		int type;
		String name, phone, pw;
	}

	static final class Bill {
		long user;
		int amount, status;
		boolean credited;
	}

	private static final String[] METHODS = { "快捷支付", "手机卡", "短信", "游戏卡", "先玩后付", "银行卡" };
	private static final SecureRandom RANDOM = new SecureRandom();
	private static HttpServer server;
	private static final List<User> users = new ArrayList<>();
	private static final Map<String, User> tokens = new HashMap<>(), thirds = new HashMap<>();
	private static final Map<String, String> codes = new HashMap<>(), in = new HashMap<>();
	private static final Map<Long, Integer> balances = new HashMap<>();
	private static final Map<Long, JSONArray> achievements = new HashMap<>();
	private static final Map<String, Bill> orders = new HashMap<>();
	private static final List<JSONObject> banner = new ArrayList<>(), games = new ArrayList<>();
	private static final Map<String, TreeMap<Integer, JSONObject>> pushes = new HashMap<>();
	private static final Map<String, Integer> versions = new HashMap<>();
	private static int outcome, payMode = 1, orderSeq;

	public static synchronized String start() {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			server.createContext("/", PlatformServer::handle);
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static synchronized void reset() {
		users.clear();
		tokens.clear();
		thirds.clear();
		codes.clear();
		balances.clear();
		achievements.clear();
		orders.clear();
		banner.clear();
		games.clear();
		pushes.clear();
		versions.clear();
		outcome = 0;
		payMode = 1;
		orderSeq = 0;
	}

	public static synchronized void setBalance(long userId, int amount) {
		balances.put(userId, amount);
	}

	public static synchronized int balanceOf(long userId) {
		return balances.getOrDefault(userId, 0);
	}

	/** Status of the orders charged from now on; 1 = paid. */
	public static synchronized void setChargeOutcome(int status) {
		outcome = status;
	}

	public static synchronized void setOrderStatus(String orderNo, int status) {
		Bill o = orders.get(orderNo);
		o.status = status;
		if (status == 1 && !o.credited) {
			o.credited = true;
			balances.put(o.user, balanceOf(o.user) + o.amount);
		}
	}

	public static synchronized void setPayMode(int mode) {
		payMode = mode;
	}

	public static synchronized void addGame(boolean isBanner, String id, String name, String packageName,
			String downloadUrl, String desc) {
		try {
			(isBanner ? banner : games).add(new JSONObject().put("id", id).put("name", name)
					.put("iconUrl", start() + "/img/icon-" + id + ".png").put("bannerUrl", start() + "/img/banner-" + id + ".png")
					.put("packageName", packageName).put("downloadUrl", downloadUrl).put("desc", desc));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static synchronized void addAchievement(long userId, String name, String desc, int score) {
		try {
			achievements.computeIfAbsent(userId, k -> new JSONArray())
					.put(new JSONObject().put("name", name).put("desc", desc).put("score", score));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static synchronized void addPush(String appId, int id, int linkType, String url, String content,
			String time) {
		try {
			pushes.computeIfAbsent(appId, k -> new TreeMap<>()).put(id, new JSONObject().put("id", id)
					.put("linkType", linkType).put("url", url).put("content", content).put("time", time == null ? "" : time));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static synchronized void setPushVersion(String appId, int version) {
		versions.put(appId, version);
	}

	/** The SMS code last sent to phone, null if none. */
	public static synchronized String codeFor(String phone) {
		return codes.get(phone);
	}

	private static void handle(HttpExchange x) throws IOException {
		if (x.getRequestURI().getPath().startsWith("/img/")) { // every game's icon and banner: the placeholder art
			byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/gx_launcher.png"));
			x.getResponseHeaders().set("Content-Type", "image/png");
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
			return;
		}
		byte[] b = new byte[0];
		int status = 200;
		synchronized (PlatformServer.class) {
			in.clear();
			parse(x.getRequestURI().getRawQuery());
			parse(new String(x.getRequestBody().readAllBytes(), UTF_8));
			try {
				JSONObject o = answer(x.getRequestURI().getPath().substring(1));
				if (o == null)
					status = 204;
				else
					b = o.toString().getBytes(UTF_8);
			} catch (UnsupportedOperationException e) {
				status = 404;
			} catch (Exception e) {
				status = 500;
			}
		}
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	private static void parse(String s) throws IOException {
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				in.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
	}

	private static String in(String k) {
		return in.getOrDefault(k, "");
	}

	private static JSONObject answer(String path) throws JSONException {
		User u = tokens.get(in("token"));
		JSONObject res = new JSONObject();
		switch (path) {
		case "login": {
			String n = in("username"), pw = in("password"), t = in("type");
			for (User a : users)
				if ("10".equals(t) ? (n.equals(a.name) || n.equals(a.phone)) && pw.equals(a.pw)
						: "3".equals(t) && n.equals(String.valueOf(a.id)) && a.pw != null
								&& pw.equals(b64(b64(a.pw) + a.id)))
					return account(a);
			return reply(0, "账号或密码错误", res);
		}
		case "login_third": {
			String k = in("third") + "/" + in("openid");
			User a = thirds.get(k);
			if (a == null)
				thirds.put(k, a = add(2, null, null));
			return account(a);
		}
		case "register": {
			String n = in("username").trim();
			for (User a : users)
				if (n.equals(a.name))
					return reply(0, "用户名已存在", res);
			User a = add(0, n, null);
			if (n.isEmpty())
				a.name = "gx" + a.id;
			return account(a);
		}
		case "register_phone": {
			String ph = in("phone");
			if (!in("smscode").equals(codes.get(ph)))
				return reply(0, "验证码错误", res);
			if (byPhone(ph) != null)
				return reply(0, "该手机号已注册", res);
			codes.remove(ph);
			return account(add(1, null, ph));
		}
		case "send_code": {
			String ph = in("phone");
			if ("3".equals(in("type")) && byPhone(ph) == null)
				return reply(0, "该手机号未绑定账号", res);
			codes.put(ph, String.format("%06d", RANDOM.nextInt(1000000)));
			return reply(1, "", res);
		}
		case "change_password":
			if (u == null)
				return reply(0, "请先登录", res);
			if (!in("old").equals(u.pw))
				return reply(0, "原密码错误", res);
			u.pw = in("new");
			return reply(1, "true", res);
		case "bindphone": {
			String ph = in("phone");
			if (u == null)
				return reply(0, "请先登录", res);
			if (!in("code").equals(codes.get(ph)))
				return reply(0, "验证码错误", res);
			codes.remove(ph);
			u.phone = ph;
			return reply(1, "", res.put("phone", ph));
		}
		case "resetpwd": {
			String ph = in("phone");
			User a = byPhone(ph);
			if (a == null)
				return reply(0, "该手机号未绑定账号", res);
			if (!in("code").equals(codes.get(ph)))
				return reply(0, "验证码错误", res);
			codes.remove(ph);
			a.pw = in("newpwd");
			return reply(1, "", res);
		}
		case "games":
			return reply(1, "", res.put("banner", new JSONArray(banner)).put("games", new JSONArray(games)));
		case "pay/mode":
			return reply(1, "", res.put("paymode", payMode));
		case "pay/configs": {
			JSONArray l = new JSONArray();
			for (int i = 0; i < METHODS.length; i++)
				l.put(new JSONObject().put("id", 65536 << i).put("name", METHODS[i]).put("state", 1)
						.put("type", i == 3 ? "gamecard" : null));
			return reply(1, "", res.put("id", 1).put("list", l));
		}
		case "push": {
			String app = in("appid");
			TreeMap<Integer, JSONObject> m = pushes.getOrDefault(app, new TreeMap<>());
			JSONArray items = new JSONArray(m.tailMap(Integer.parseInt(in("lastid")), false).values());
			if (items.length() == 0)
				return null;
			return reply(1, "", res.put("version", versions.getOrDefault(app, 1)).put("items", items));
		}
		}
		if (!path.equals("achievements") && !path.startsWith("pay/"))
			throw new UnsupportedOperationException(path);
		if (u == null)
			return reply(0, "请先登录", res);
		int bal = balanceOf(u.id);
		switch (path) {
		case "achievements":
			return reply(1, "", achievements.getOrDefault(u.id, new JSONArray()));
		case "pay/balance":
			return reply(1, "", res.put("balance", bal));
		case "pay/buy": {
			boolean ok = bal >= Integer.parseInt(in("price"));
			if (ok)
				balances.put(u.id, bal -= Integer.parseInt(in("price")));
			return reply(ok ? 1 : 0, ok ? "购买成功" : "余额不足", res.put("balance", bal));
		}
		case "pay/charge": {
			Bill o = new Bill();
			o.user = u.id;
			o.amount = (int) Double.parseDouble(in("amount"));
			String no = "GX" + System.currentTimeMillis() + (++orderSeq);
			orders.put(no, o);
			setOrderStatus(no, outcome);
			res.put("orderno", no);
			if (in("method").equals("65536"))
				res.put("payresult", outcome == 1 ? "resultStatus={9000}" : "resultStatus={4000}");
			if (in("method").equals("2097152"))
				res.put("errcode", outcome == 1 ? 0 : -2);
			return reply(1, "", res);
		}
		case "pay/orders": {
			JSONArray l = new JSONArray();
			for (String no : in("orders").split(",")) {
				Bill o = orders.get(no);
				l.put(new JSONObject().put("orderno", no).put("status", o == null || o.user != u.id ? 2 : o.status));
			}
			return reply(1, "", res.put("balance", balanceOf(u.id)).put("list", l));
		}
		}
		throw new UnsupportedOperationException(path);
	}

	private static User add(int type, String name, String phone) {
		User a = new User();
		a.id = users.size() + 1;
		a.type = type;
		a.name = name;
		a.phone = phone;
		a.pw = type == 2 ? null : in("password");
		users.add(a);
		return a;
	}

	private static User byPhone(String phone) {
		for (User a : users)
			if (phone.equals(a.phone))
				return a;
		return null;
	}

	private static JSONObject account(User a) throws JSONException {
		String t = UUID.randomUUID().toString();
		tokens.put(t, a);
		JSONObject r = new JSONObject().put("token", t).put("username", a.name).put("accounttype", a.type)
				.put("phone", a.phone).put("userid", a.id).put("lastlogindate", a.last == 0 ? null : "" + a.last);
		a.last = System.currentTimeMillis();
		return reply(1, "", r);
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(UTF_8));
	}

	private static JSONObject reply(int code, String msg, Object result) throws JSONException {
		return new JSONObject().put("code", code).put("msg", msg).put("result", result);
	}
}
