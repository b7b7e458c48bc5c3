/*
 * These Robolectric tests drive LoginActivity against a MockWebServer that listens on the host and
 * port of ConstantNet.LOGIN. The dispatcher parses each posted form and records it in posted under
 * its grant_type. It then replies with the JSON stored in answers, so a test steers the activity
 * by changing answers between clicks. Replies arrive on other threads and are posted to the main
 * looper, so tests wait with idleUntil, which keeps draining that looper. Every start() makes the
 * activity send a version query at once, which is why @Before seeds that answer.
 */
package com.quavinix.trans.main;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.quavinix.trans.main.common.SessionConfig;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Base64 PNG data sent as verify_pic, so the activity has a picture to put in iv_code.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

	// Answers by grant_type; none gives HTTP 500, a transport failure.
	private final Map<String, String> answers = new ConcurrentHashMap<>();
	/**
	 * Keeps the last form each grant_type posted. The TreeMap sorts the keys, so the toString
	 * check of the password form stays stable.
	 */
	private final Map<String, Map<String, String>> posted = new ConcurrentHashMap<>();
	private final MockWebServer server = new MockWebServer();

	@Before
	public void startServer() throws Exception {
		// With minver 1.0, start-up raises no warning dialog; the version test asserts this before
		// it raises minver.
		answers.put("version_query", "{'ack_code':'0','minver':'1.0','upgradeurl':'http://localhost/app.apk'}");
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				Map<String, String> form = new TreeMap<>();
				// Values stay URL-encoded, and only the text up to a second = is kept, so a=b=c
				// records b. A pair without = throws.
				for (String pair : request.getBody().readUtf8().split("&")) {
					form.put(pair.split("=")[0], pair.split("=")[1]);
				}
				// Each form is recorded before the answer is chosen, so requests that get a 500
				// still show up in posted.
				posted.put(form.get("grant_type"), form);
				String body = answers.get(form.get("grant_type"));
				return body == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(body);
			}
		});
		URI login = URI.create(ConstantNet.LOGIN);
		server.start(InetAddress.getByName(login.getHost()), login.getPort());
	}

	@After
	public void stopServer() throws Exception {
		server.shutdown();
	}

	private static LoginActivity start(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// Polls every 20 ms and drains the main looper each time, until done holds or millis have
		// passed. The final re-check means false always signals a timeout, so a condition expected
		// to stay false costs the full wait.
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	private static void assertToast(String text) throws InterruptedException {
		// Only the latest toast counts, so expecting the same text as the toast already showing
		// would pass at once.
		assertTrue(text, idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000));
	}

	private static void click(LoginActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void fill(LoginActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String nextStarted(LoginActivity activity) {
		// Robolectric removes the intent it returns, so each call sees the next start. If no
		// activity was started, this throws NullPointerException.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launcherOpensLoginScreen() {
		// Set to true first, so the final assertion proves that launching resets it.
		SysApplication.isKickout = true;
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quavinix.trans.main");
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity activity = start(launch);
		assertEquals(View.GONE, activity.findViewById(R.id.ll_code).getVisibility());
		assertFalse(SysApplication.isKickout);
	}

	@Test
	public void versionCheckWarnsOnlyWhenOlderAndBothButtonsCloseLogin() throws Exception {
		start(new Intent());
		assertFalse(idleUntil(() -> ShadowDialog.getLatestDialog() != null, 1000));
		assertTrue(posted.containsKey("version_query"));

		// A minver newer than the app's version must raise the warning.
		answers.put("version_query", "{'ack_code':'0','minver':'1.0.1','upgradeurl':'http://localhost/app.apk'}");
		LoginActivity activity = start(new Intent());
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("当前版本过旧，请下载最新版本！", shadowOf(dialog).getMessage());
		// Confirm opens the upgrade URL with ACTION_VIEW and finishes the login screen.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/app.apk", view.getDataString());
		assertTrue(activity.isFinishing());

		activity = start(new Intent());
		// The first dialog stays the latest until another one appears, so this waits for a
		// different instance.
		assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != dialog, 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void compareOrdersVersionsBySegment() {
		// compare returns -1, 0 or 1 and compares dot-separated segments as numbers. An extra
		// segment makes 1.0.1 newer than 1.0, and 1.2.10 beats 1.2.9 because 10 > 9.
		assertEquals(0, LoginActivity.compare("1.0", "1.0"));
		assertEquals(1, LoginActivity.compare("1.0.1", "1.0"));
		assertEquals(-1, LoginActivity.compare("1.0", "1.0.1"));
		assertEquals(1, LoginActivity.compare("1.2.10", "1.2.9"));
		// From index 2 of 1.12.3, getValue is expected to give 12 and then 4, the index of the dot
		// that follows it.
		assertArrayEquals(new int[] { 12, 4 }, LoginActivity.getValue("1.12.3", 2));
		assertThrows(IllegalArgumentException.class, () -> LoginActivity.compare(null, "1.0"));
		assertThrows(IllegalArgumentException.class, () -> LoginActivity.compare("1.0", ""));
	}

	@Test
	public void verifyCodeCheckOnLeavingAccountAndTappingPicture() throws Exception {
		answers.put("checkVerify", "{'ack_code':'2','verify_pic':'" + PNG + "'}");
		LoginActivity activity = start(new Intent());
		EditText account = activity.findViewById(R.id.et_phonenumber);
		View row = activity.findViewById(R.id.ll_code);
		// Moving focus from the account field to the password field sends the check for the typed
		// account, posted as acc.
		account.requestFocus();
		account.setText("alice");
		activity.findViewById(R.id.et_password).requestFocus();
		assertTrue(idleUntil(() -> row.getVisibility() == View.VISIBLE, 5000));
		assertEquals("alice", posted.get("checkVerify").get("acc"));
		assertNotNull(((ImageView) activity.findViewById(R.id.iv_code)).getDrawable());

		answers.put("checkVerify", "{'ack_code':'3','ack_desc':'账号不存在'}");
		click(activity, R.id.iv_code);
		assertToast("账号不存在");
		// With no answer the server returns 500, which gives the generic request error here,
		// whereas the same 500 on login gives the timeout toast.
		answers.remove("checkVerify");
		click(activity, R.id.iv_code);
		assertToast("请求异常,请稍后重试");
		answers.put("checkVerify", "{'ack_code':'0'}");
		click(activity, R.id.iv_code);
		assertTrue(idleUntil(() -> row.getVisibility() == View.GONE, 5000));
	}

	@Test
	public void loginChecksFieldsHandlesEachAnswerThenSavesSession() throws Exception {
		LoginActivity activity = start(new Intent());
		View row = activity.findViewById(R.id.ll_code);
		ImageView picture = activity.findViewById(R.id.iv_code);
		// An empty account and then an empty password are refused before any request is made.
		click(activity, R.id.btn_login);
		assertToast("请输入账号");
		fill(activity, R.id.et_phonenumber, "alice");
		click(activity, R.id.btn_login);
		assertToast("请输入密码");
		fill(activity, R.id.et_password, "secret");
		click(activity, R.id.btn_login);
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("登录中...", shadowOf(loading).getMessage());
		// No password answer is set yet, so the 500 yields the timeout toast and the loading
		// dialog closes.
		assertToast("请求超时");
		assertFalse(loading.isShowing());
		// The password is sent as the 32-digit hex from Utils.getPwd rather than as typed,
		// together with the client fields and clienttype 2.
		assertEquals("{client_id=YOUR_CLIENT_ID, client_secret=YOUR_CLIENT_SECRET, clienttype=2, grant_type=password, "
				+ "password=5eb65d433a752f20d1da4eb86c784c8a, username=alice}", posted.get("password").toString());

		answers.put("password", "{'ack_code':'1','ack_desc':'密码错误'}");
		click(activity, R.id.btn_login);
		assertToast("密码错误");
		assertEquals(View.GONE, row.getVisibility());
		// ack_code 1 carrying verify_pic also reveals the code row.
		answers.put("password", "{'ack_code':'1','ack_desc':'验证码错误','verify_pic':'" + PNG + "'}");
		click(activity, R.id.btn_login);
		assertToast("验证码错误");
		assertEquals(View.VISIBLE, row.getVisibility());
		// Clearing posted proves that, while the row is shown, an empty code is refused without
		// any request.
		posted.clear();
		click(activity, R.id.btn_login);
		assertToast("请输入验证码");
		assertTrue(posted.isEmpty());
		fill(activity, R.id.et_code, "1234");
		// Clearing the picture lets the wait below prove that the ack_code 2 answer loaded a new
		// one.
		picture.setImageDrawable(null);
		answers.put("password", "{'ack_code':'2','verify_pic':'" + PNG + "'}");
		click(activity, R.id.btn_login);
		assertTrue(idleUntil(() -> picture.getDrawable() != null, 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1234", posted.get("password").get("verifycode"));

		answers.put("password", "{'ack_code':'0','access_token':'at','refresh_token':'rt','expires_in':7200,"
				+ "'parameter':{'uid':'42','aeskey':'key','aesiv':'iv'}}");
		click(activity, R.id.btn_login);
		assertTrue(idleUntil(activity::isFinishing, 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(MainActivity.class.getName(), nextStarted(activity));
		// token_timestamp depends on the clock, so it is only checked for being positive and then
		// removed before the exact comparison.
		Map<String, ?> session = new TreeMap<>(activity.getSharedPreferences("im_session_42", 0).getAll());
		assertTrue((Long) session.remove("token_timestamp") > 0);
		assertEquals("{access_token=at, aesiv=iv, aeskey=key, expires_in=7200, refresh_token=rt}", session.toString());
		assertEquals("alice", SessionConfig.getLastUserAccount(activity));
		assertEquals("{isAutoLogin=true, isAutoUserLogin=alice, isFirst=false}",
				new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(activity).getAll()).toString());
	}

	@Test
	public void prefillsLastAccountUnlessUserExtraGiven() {
		SessionConfig.setLastUser(RuntimeEnvironment.getApplication(), 42, "alice");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isAutoLogin", false).commit();
		EditText account = start(new Intent()).findViewById(R.id.et_phonenumber);
		assertEquals("alice", account.getText().toString());
		// The cursor sits after the five letters of alice.
		assertEquals(5, account.getSelectionStart());
		// A user extra overrides the saved account.
		account = start(new Intent().putExtra("user", "bob")).findViewById(R.id.et_phonenumber);
		assertEquals("bob", account.getText().toString());
	}

	@Test
	public void clearIconsShowWhileFieldHoldsTextAndEmptyIt() {
		LoginActivity activity = start(new Intent());
		int[][] pairs = { { R.id.et_phonenumber, R.id.iv_clear_account }, { R.id.et_password, R.id.iv_clear_pwd },
				{ R.id.et_code, R.id.iv_clear_code } };
		for (int[] pair : pairs) {
			EditText field = activity.findViewById(pair[0]);
			View clear = activity.findViewById(pair[1]);
			field.setText("x");
			assertEquals(View.VISIBLE, clear.getVisibility());
			clear.performClick();
			assertEquals("", field.getText().toString());
			assertEquals(View.GONE, clear.getVisibility());
		}
	}

	@Test
	public void linksOpenForgotPasswordAndRegister() {
		LoginActivity activity = start(new Intent());
		// Each nextStarted call consumes one intent, so the second call sees the register screen.
		click(activity, R.id.tv_forgot_pwd);
		assertEquals(ForgotPwdAct.class.getName(), nextStarted(activity));
		click(activity, R.id.tv_register);
		assertEquals(RegisterAct.class.getName(), nextStarted(activity));
	}

	@Test
	public void tappingBackgroundHidesKeyboard() {
		LoginActivity activity = start(new Intent());
		InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
		imm.showSoftInput(activity.findViewById(R.id.et_phonenumber), 0);
		click(activity, R.id.rl_login);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void eachRequestAppendsTimeAndTraceToLog() throws Exception {
		start(new Intent());
		// The file is read right after the second start without idling. Each start's entry must
		// therefore be written while start runs, which gives two entries.
		String log = new String(Files.readAllBytes(start(new Intent()).getFileStreamPath("log.txt").toPath()), UTF_8);
		// Each entry is a timestamp in FileUtils' pattern, a line break, then a trace whose
		// exception message is the grant_type.
		assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\R.*Exception: version_query\\R\\tat .*"));
		assertEquals(3, log.split("Exception: version_query").length);
	}
}
