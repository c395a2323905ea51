/*
 * Stand-in for the app's server (the ".aspx" pages under /server/ that the dialer calls) and for
 * the points library's ad service (under /rg/). The real server cannot be had, so this small
 * in-memory version does the real work on accounts kept in this process: sign-up, log-in,
 * passwords, balances, daily sign-in and share credits, friend lists, VoIP numbers and notices.
 * It uses only the JDK (com.sun.net.httpserver) and keeps nothing on disk.
 *
 * The app sends every parameter in the query string (an HTTP POST with an empty body, or a GET),
 * and parameter names are case-sensitive as the app writes them (register1.aspx takes "Phone").
 * Text replies are text/plain UTF-8 with every non-ASCII character written as %uXXXX, because the
 * app reads them back with encode.decodeUnicode; messages never hold a literal '%' or '&'.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class StandInServer {

	/** The port the app's settings name: http://localhost:8912/ */
	public static final int PORT = 8912;

	/** Dial prefix answered by callwifi.aspx. */
	static final String WIFI_PREFIX = "99";
	/** Balance a new account starts with, in yuan. */
	static final BigDecimal START_BALANCE = new BigDecimal("5.00");
	/** Credit for the daily sign-in (granttype 1), in yuan. */
	static final BigDecimal SIGN_IN_CREDIT = new BigDecimal("0.50");
	/** Credit for the daily share (granttype 2), in yuan. */
	static final BigDecimal SHARE_CREDIT = new BigDecimal("1.00");

	private static final Pattern PHONE = Pattern.compile("\\+?[0-9]{3,20}");
	private static final String XML_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private static StandInServer running;

	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();

	/** Accounts by id, in sign-up order. Guarded by {@code this}. */
	private final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Account ids by phone. Guarded by {@code this}. */
	private final Map<String, String> idsByPhone = new HashMap<>();
	/** Ad points held per uid. Guarded by {@code this}. */
	private final Map<String, Long> points = new HashMap<>();
	private int nextId = 1000;
	private volatile boolean stopped;

	private static final class Notice {
		final String text;
		boolean fetched;

		Notice(String text) {
			this.text = text;
		}
	}

	private static final class Account {
		final String id;
		final String phone;
		final String voip;
		String password;
		BigDecimal balance = START_BALANCE;
		LocalDate lastSignIn;
		LocalDate lastShare;
		final List<Notice> notices = new ArrayList<>();

		Account(String id, String phone, String password) {
			this.id = id;
			this.phone = phone;
			this.voip = "8" + id;
			this.password = password;
		}
	}

	private StandInServer(HttpServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/** Returns the process-wide server on {@link #PORT}, starting it when there is none. */
	public static synchronized StandInServer running() {
		if (running == null || running.stopped) {
			running = start(PORT);
		}
		return running;
	}

	/** Starts a new server on the given port (0 picks a free one). */
	public static StandInServer start(int port) {
		AtomicInteger count = new AtomicInteger();
		ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-http-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(port), 0);
		} catch (IOException e) {
			executor.shutdownNow();
			throw new UncheckedIOException("cannot listen on port " + port, e);
		}
		StandInServer standIn = new StandInServer(http, executor);
		http.createContext("/", standIn::handle);
		http.setExecutor(executor);
		http.start();
		return standIn;
	}

	/** Stops this server; {@link #running()} starts a fresh one afterwards if this was it. */
	public void stop() {
		synchronized (StandInServer.class) {
			if (stopped) {
				return;
			}
			stopped = true;
			if (running == this) {
				running = null;
			}
		}
		server.stop(0);
		executor.shutdownNow();
	}

	/** The port this server listens on. */
	public int port() {
		return server.getAddress().getPort();
	}

	/** Credits ad points to a uid of the ad service: the only way points ever appear. */
	public synchronized void creditPoints(String uid, long amount) {
		points.merge(uid, amount, Long::sum);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : PORT;
		StandInServer s = start(port);
		System.out.println("StandInServer listening on http://localhost:" + s.port() + "/");
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
			Reply r = route(ex.getRequestURI().getPath(), q);
			if (r == null) {
				reply(ex, 404, "text/plain; charset=utf-8", "Not Found");
			} else {
				reply(ex, 200, r.type, r.body);
			}
		} catch (RuntimeException e) {
			try {
				reply(ex, 500, "text/plain; charset=utf-8", "Internal Server Error");
			} catch (IOException | RuntimeException ignored) {
				// the reply may already have been started
			}
		} finally {
			ex.close();
		}
	}

	private static final class Reply {
		final String type;
		final String body;

		Reply(String type, String body) {
			this.type = type;
			this.body = body;
		}
	}

	private static Reply text(String s) {
		return new Reply("text/plain; charset=utf-8", escapeUnicode(s));
	}

	private static Reply html(String title, String bodyHtml) {
		return new Reply("text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
				+ "</title></head>\n<body>\n" + bodyHtml + "</body></html>\n");
	}

	private static Reply xml(String inner) {
		return new Reply("text/xml; charset=utf-8", XML_HEAD + "<response>" + inner + "</response>");
	}

	private Reply route(String path, Map<String, String> q) {
		switch (path) {
		case "/server/register1.aspx":
			return text(register(q.get("Phone")));
		case "/server/login.aspx":
			return text(login(q.get("phone"), q.get("pwd")));
		case "/server/getnumber.aspx":
			return text(getNumber(q.get("phone")));
		case "/server/editpass.aspx":
			return text(editPass(q.get("id"), q.get("password")));
		case "/server/getbalance.aspx":
			return text(getBalance(q.get("id")));
		case "/server/grant.aspx":
			return text(grant(q.get("id"), q.get("granttype"), q.get("min"), q.get("money")));
		case "/server/shareinfo.aspx":
			return text(shareInfo(q.get("id")));
		case "/server/callwifi.aspx":
			return text(callWifi(q.get("id")));
		case "/server/callvoip.aspx":
			return text(callVoip(q.get("called")));
		case "/server/bookget.aspx":
			return text(bookGet(q.get("id")));
		case "/server/notify.aspx":
			return text(notify(q.get("id")));
		case "/server/search.aspx":
			return searchPage(q.get("id"), q.get("key"));
		case "/server/balance.aspx":
			return balancePage(q.get("id"));
		case "/server/help.aspx":
			return helpPage(q.get("id"));
		case "/server/appcenter.aspx":
			return appCenterPage(q.get("id"));
		case "/server/notice.aspx":
			return noticePage(q.get("id"));
		case "/rg/config":
			return xml("<code>0</code>");
		case "/rg/query":
			return xml("<code>0</code><points>" + queryPoints(q.get("uid")) + "</points>");
		case "/rg/consume":
			return xml("<code>0</code><points>" + consumePoints(q.get("uid")) + "</points>");
		case "/rg/show":
			return html("积分墙", "<h3>积分墙</h3>\n<p>暂时没有可参加的活动。</p>\n");
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- /server/ text endpoints

	synchronized String register(String phoneParam) {
		String phone = trim(phoneParam);
		if (phone.isEmpty() || !PHONE.matcher(phone).matches() || idsByPhone.containsKey(phone)) {
			return "-1";
		}
		String id = Integer.toString(nextId++);
		String password = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
		Account a = new Account(id, phone, password);
		accounts.put(id, a);
		idsByPhone.put(phone, id);
		a.notices.add(new Notice("欢迎使用网络电话!您的账号" + phone + "已开通,网络电话号码为" + a.voip
				+ ",系统已赠送" + money(START_BALANCE) + "元话费,祝您通话愉快。"));
		return id + "&恭喜您注册成功!您的登录手机号为" + phone + ",密码为" + password
				+ ",网络电话号码为" + a.voip + ",请牢记您的密码。";
	}

	synchronized String login(String phone, String pwd) {
		Account a = byPhone(phone);
		if (a == null) {
			return "-1";
		}
		return a.password.equals(pwd == null ? "" : pwd) ? a.id : "-2";
	}

	synchronized String getNumber(String phone) {
		return byPhone(phone) != null ? "0" : "-1";
	}

	synchronized String editPass(String id, String password) {
		Account a = byId(id);
		if (a == null || password == null || password.isEmpty()) {
			return "-1";
		}
		a.password = password;
		return "0";
	}

	synchronized String getBalance(String id) {
		Account a = byId(id);
		return a == null ? "-1" : "余额:" + money(a.balance) + "元";
	}

	synchronized String grant(String id, String type, String min, String money) {
		Account a = byId(id);
		if (a == null) {
			return "-1";
		}
		LocalDate today = LocalDate.now();
		switch (trim(type)) {
		case "1":
			if (today.equals(a.lastSignIn)) {
				return "-1";
			}
			a.lastSignIn = today;
			a.balance = a.balance.add(SIGN_IN_CREDIT);
			return "签到成功,获得" + money(SIGN_IN_CREDIT) + "元话费,当前余额" + money(a.balance) + "元。";
		case "2":
			if (today.equals(a.lastShare)) {
				return "ok&-1";
			}
			a.lastShare = today;
			a.balance = a.balance.add(SHARE_CREDIT);
			return "ok&分享成功,获得" + money(SHARE_CREDIT) + "元话费,当前余额" + money(a.balance) + "元。";
		case "3":
			return credit(a, min, "积分兑换成功");
		case "4":
			return credit(a, money, "广告积分兑换成功");
		default:
			return "-1";
		}
	}

	private String credit(Account a, String amountParam, String what) {
		BigDecimal amount;
		try {
			amount = new BigDecimal(trim(amountParam));
		} catch (NumberFormatException e) {
			amount = null;
		}
		if (amount == null || amount.signum() <= 0 || amount.compareTo(new BigDecimal("1000000")) > 0) {
			return "兑换数额无效,未充值。当前余额" + money(a.balance) + "元。";
		}
		a.balance = a.balance.add(amount);
		return what + ",获得" + money(amount) + "元话费,当前余额" + money(a.balance) + "元。";
	}

	synchronized String shareInfo(String id) {
		Account a = byId(id);
		if (a == null) {
			return "-1";
		}
		return "我正在用网络电话打电话,通话清晰又省钱!快来下载注册,注册时填写邀请人手机号" + a.phone
				+ ",双方都能获得免费话费。";
	}

	synchronized String callWifi(String id) {
		return byId(id) == null ? "-1" : WIFI_PREFIX;
	}

	synchronized String callVoip(String called) {
		Account a = byPhone(called);
		return a == null ? "-1" : a.voip;
	}

	synchronized String bookGet(String id) {
		Account me = byId(id);
		if (me == null) {
			// "" and not "-1": the app splits any non-empty reply into name@number@voip entries
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Account a : accounts.values()) {
			if (a == me) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(a.phone).append('@').append(a.phone).append('@').append(a.voip);
		}
		return sb.toString();
	}

	synchronized String notify(String id) {
		Account a = byId(id);
		if (a == null) {
			return "-1";
		}
		for (Notice n : a.notices) {
			if (!n.fetched) {
				n.fetched = true;
				return "http://localhost:" + port() + "/server/notice.aspx";
			}
		}
		return "-1";
	}

	// ---------------------------------------------------------------- /server/ HTML pages

	synchronized Reply searchPage(String id, String key) {
		Account a = byId(id);
		StringBuilder b = new StringBuilder("<h3>号码查询</h3>\n");
		b.append("<form method=\"get\" action=\"search.aspx\">")
				.append("<input type=\"hidden\" name=\"id\" value=\"").append(esc(trim(id))).append("\">")
				.append("<input type=\"text\" name=\"key\" value=\"").append(esc(trim(key)))
				.append("\" placeholder=\"输入手机号\"> <input type=\"submit\" value=\"查询\"></form>\n");
		if (a == null) {
			b.append("<p>未找到该账户,请先注册或登录。</p>\n");
		} else {
			b.append("<p>账号:").append(esc(a.id)).append("<br>手机号:").append(esc(a.phone))
					.append("<br>网络电话号码:").append(esc(a.voip)).append("<br>余额:")
					.append(money(a.balance)).append("元</p>\n");
			String k = trim(key);
			if (!k.isEmpty()) {
				b.append("<p>查询结果:</p>\n<ul>\n");
				int found = 0;
				for (Account o : accounts.values()) {
					if (o.phone.contains(k)) {
						b.append("<li>").append(esc(o.phone)).append(" 网络电话号码 ").append(esc(o.voip))
								.append("</li>\n");
						found++;
					}
				}
				if (found == 0) {
					b.append("<li>没有找到已注册的号码。</li>\n");
				}
				b.append("</ul>\n");
			}
		}
		return html("号码查询", b.toString());
	}

	synchronized Reply balancePage(String id) {
		Account a = byId(id);
		if (a == null) {
			return html("账户余额", "<h3>账户余额</h3>\n<p>未找到该账户,请先注册或登录。</p>\n");
		}
		return html("账户余额", "<h3>账户余额</h3>\n<p>手机号:" + esc(a.phone) + "</p>\n<p>余额:"
				+ money(a.balance) + "元</p>\n");
	}

	synchronized Reply helpPage(String id) {
		return html("帮助说明", "<h3>帮助说明</h3>\n"
				+ "<p>1. 用手机号注册后,系统会给出登录密码,请牢记。</p>\n"
				+ "<p>2. 在WiFi下拨打好友的网络电话免费,拨打其他号码按余额扣费。</p>\n"
				+ "<p>3. 每天签到和分享都可以获得免费话费。</p>\n"
				+ "<p>4. 在设置中可以修改密码、查询余额。</p>\n");
	}

	synchronized Reply appCenterPage(String id) {
		return html("应用中心", "<h3>应用中心</h3>\n<p>暂时没有推荐的应用。</p>\n");
	}

	synchronized Reply noticePage(String id) {
		Account a = byId(id);
		String text;
		if (a == null) {
			text = "未找到该账户,请先注册或登录。";
		} else if (a.notices.isEmpty()) {
			text = "暂无通知。";
		} else {
			text = a.notices.get(a.notices.size() - 1).text;
		}
		return html("系统通知", "<h3>系统通知</h3>\n<p>" + esc(text) + "</p>\n");
	}

	// ---------------------------------------------------------------- /rg/ ad service

	synchronized long queryPoints(String uid) {
		return points.getOrDefault(trim(uid), 0L);
	}

	synchronized long consumePoints(String uid) {
		Long taken = points.remove(trim(uid));
		return taken == null ? 0L : taken;
	}

	// ---------------------------------------------------------------- helpers

	private Account byId(String id) {
		return accounts.get(trim(id));
	}

	private Account byPhone(String phone) {
		String id = idsByPhone.get(trim(phone));
		return id == null ? null : accounts.get(id);
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}

	private static String money(BigDecimal v) {
		return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** Writes every non-ASCII character as %uXXXX, the form encode.decodeUnicode reads. */
	static String escapeUnicode(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x80) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.ROOT, "%%u%04X", (int) c));
			}
		}
		return sb.toString();
	}

	private static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Parses a raw query string; the first value of a name wins. */
	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			m.putIfAbsent(name, value);
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		if (bytes.length == 0) {
			// -1: no body (0 would mean a chunked body)
			ex.sendResponseHeaders(status, -1);
			return;
		}
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
