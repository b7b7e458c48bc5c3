/*
 * Drives the login screen: it fills the account field, asks the server whether a picture
 * verification code is needed, sends the login request, and stores the returned tokens before
 * opening the main screen. Three requests go to ConstantNet.LOGIN, told apart by grant_type:
 * version_query at start-up, checkVerify when the account field loses focus or the code image is
 * tapped, and password on login. Each reply is dispatched on its ack_code, and "2" makes the code
 * row ll_code visible. That visibility then decides whether login checks and sends a verifycode. A
 * version query reply can also raise an upgrade dialog whose confirm and cancel callbacks are
 * handled here.
 */
package com.quavinix.trans.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.anjoyo.net.AsyncHttpClient;
import com.anjoyo.net.AsyncHttpResponseHandler;
import com.anjoyo.net.JsonHttpResponseHandler;
import com.anjoyo.net.RequestParams;
import com.quavinix.trans.main.bean.LoginUserBean;
import com.quavinix.trans.main.bean.PreferenceUtils;
import com.quavinix.trans.main.bean.Utils;
import com.quavinix.trans.main.common.IMSession;
import com.quavinix.trans.main.common.SessionConfig;

public class LoginActivity extends BaseActivity implements View.OnClickListener, MessageDialog.OnConfirmListener,
		MessageDialog.OnCancelListener {

	private EditText et_phonenumber, et_code, et_password;
	private Button btn_login;
	private TextView tv_forgot_pwd, tv_register;
	private RelativeLayout rl_login;
	private LinearLayout ll_bg_login, ll_code;
	private AsyncHttpClient ahc;
	private ImageView iv_code;
	private PreferenceUtils pre;
	private Dialog dialog;
	private ImageView iv_clear_code, iv_clear_pwd, iv_clear_account;
	private String upgradeurl;
	private String version;
	/**
	 * Account for which the code check was last requested; the focus listener compares against it
	 * so the same account is not checked twice in a row.
	 */
	private String phone;

	/**
	 * Requests the code check only when the account field no longer has focus and its trimmed text
	 * is new. For example, leaving the field after changing "138" to "139" triggers one request,
	 * while leaving it again unchanged does not.
	 */
	private View.OnFocusChangeListener PhoneFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (TextUtils.isEmpty(phone) || !phone.equals(et_phonenumber.getText().toString().trim())) {
				if (!et_phonenumber.hasFocus()) {
					phone = et_phonenumber.getText().toString().trim();
					requestCode();
				}
			}
		}
	};

	/**
	 * Shows the clear icon only while the field has text; clearing through the icon fires this
	 * again with length 0 and hides it. The password and code watchers below follow the same rule
	 * for their own fields.
	 */
	private TextWatcher AccountListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				iv_clear_account.setVisibility(View.VISIBLE);
			} else {
				iv_clear_account.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher PasswordListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				iv_clear_pwd.setVisibility(View.VISIBLE);
			} else {
				iv_clear_pwd.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher CodeListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				iv_clear_code.setVisibility(View.VISIBLE);
			} else {
				iv_clear_code.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * @return -1 version1 低于 version2，0 相等，1 version1 高于 version2
	 */
	public static int compare(String version1, String version2) {
		// Null or empty input is rejected before any segment is parsed.
		if (version1 == null || version1.length() == 0 || version2 == null || version2.length() == 0) {
			throw new IllegalArgumentException("Invalid parameter!");
		}

		int index1 = 0;
		int index2 = 0;
		// Walks both strings one dot-separated segment at a time and compares them as numbers, so
		// "1.2.10" against "1.2.9" gives 1 at the third segment, where a text comparison would
		// give -1.
		while (index1 < version1.length() && index2 < version2.length()) {
			int[] number1 = getValue(version1, index1);
			int[] number2 = getValue(version2, index2);

			if (number1[0] < number2[0]) {
				return -1;
			} else if (number1[0] > number2[0]) {
				return 1;
			} else {
				index1 = number1[1] + 1;
				index2 = number2[1] + 1;
			}
		}
		// All shared segments were equal, so the string with segments left over is the higher one.
		// For "1.2" against "1.2.0", index1 ends at 4, past length 3, while index2 is 4, under
		// length 5, so the result is -1.
		if (index1 >= version1.length() && index2 >= version2.length()) {
			return 0;
		}
		if (index1 < version1.length()) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Returns the segment starting at index parsed as an int in slot 0, and in slot 1 the index of
	 * the dot that ends it, or the string length at the end. An empty segment, as in "1..2", or a
	 * non-digit makes parseInt throw NumberFormatException.
	 */
	public static int[] getValue(String version, int index) {
		int[] value_index = new int[2];
		StringBuilder sb = new StringBuilder();
		while (index < version.length() && version.charAt(index) != '.') {
			sb.append(version.charAt(index));
			index++;
		}
		value_index[0] = Integer.parseInt(sb.toString());
		value_index[1] = index;
		return value_index;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_login2);

		// The version query uses its own local client, so it can start before the shared ahc is
		// created.
		updateurl();

		ahc = new AsyncHttpClient(5000);
		pre = new PreferenceUtils(this);

		// Views must be bound before isKickOut, setData and the intent extra below touch them.
		initView();
		isKickOut();
		setData();
		
		
		// A "user" extra is written after setData, so it replaces any prefilled last account.
		Intent intent = getIntent();
		String id = intent.getStringExtra("user");
		if (id!=null) {
			et_phonenumber.setText(id);
		}
	}

	private void isKickOut() {
		if (SysApplication.isKickout) {

			SysApplication.isKickout = false;
		}
	}

	private void setData() {
		// isAutoLogin defaults to true when unset, so the last account is prefilled only after it
		// was stored as false. The cursor is then placed at the end of the text.
		if (!pre.getPrefBoolean("isAutoLogin", true, this)) {
			et_phonenumber.setText(SessionConfig.getLastUserAccount(this));
			et_phonenumber.setSelection(et_phonenumber.getText().toString().trim().length());
		}
	}

	private void initView() {
		et_phonenumber = findViewById(R.id.et_phonenumber);
		et_password = findViewById(R.id.et_password);
		btn_login = findViewById(R.id.btn_login);
		tv_forgot_pwd = findViewById(R.id.tv_forgot_pwd);
		tv_register = findViewById(R.id.tv_register);
		rl_login = findViewById(R.id.rl_login);
		ll_bg_login = findViewById(R.id.ll_bg_login);
		iv_code = findViewById(R.id.iv_code);
		iv_clear_code = findViewById(R.id.iv_clear_code);
		iv_clear_pwd = findViewById(R.id.iv_clear_pwd);
		iv_clear_account = findViewById(R.id.iv_clear_account);

		et_code = findViewById(R.id.et_code);

		ll_code = findViewById(R.id.ll_code);

		rl_login.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		tv_forgot_pwd.setOnClickListener(this);
		iv_code.setOnClickListener(this);
		iv_clear_account.setOnClickListener(this);
		iv_clear_pwd.setOnClickListener(this);
		et_phonenumber.addTextChangedListener(AccountListener);
		et_password.addTextChangedListener(PasswordListener);
		et_code.addTextChangedListener(CodeListener);
		iv_clear_code.setOnClickListener(this);
		et_phonenumber.setOnFocusChangeListener(PhoneFocusListener);

		// An alpha of 220 out of 255 keeps the login panel background slightly translucent.
		ll_bg_login.getBackground().setAlpha(220);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping outside the fields dismisses the soft keyboard.
		case R.id.rl_login:
			hiddenKeyboard(et_phonenumber);
			break;
		case R.id.iv_clear_account:
			et_phonenumber.setText("");
			break;
		case R.id.iv_clear_pwd:
			et_password.setText("");
			break;
		case R.id.iv_clear_code:
			et_code.setText("");
			break;
		case R.id.iv_code:
			requestCode();
			break;
		case R.id.btn_login:
			// checkNull shows its own toast, so nothing is sent while a field is missing.
			if (checkNull()) {
				toLogin();
			}
			break;
		case R.id.tv_forgot_pwd:
			toAct(ForgotPwdAct.class, null);
			break;
		case R.id.tv_register:
			toAct(RegisterAct.class, null);
			break;
		default:
			break;
		}
	}

	private void toLogin() {
		// This dialog is shared with setLoginData, which dismisses it on success.
		dialog = LoadingDialog.createLoadingDialog(this, "登录中...");
		dialog.show();

		RequestParams params = new RequestParams();
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("grant_type", "password");
		params.put("username", et_phonenumber.getText().toString().trim());

		// The typed password is passed through Utils.getPwd, and that result is what gets sent.
		String passw = Utils.getPwd(et_password.getText().toString().trim());

		params.put("password", passw);
		params.put("clienttype", "2");
		// The code is sent only after a server reply has made the code row visible.
		if (ll_code.getVisibility() == View.VISIBLE) {
			params.put("verifycode", et_code.getText().toString().trim());
		}
		Log.i("urls", "login url=" + ConstantNet.LOGIN);
		FileUtils.writeLog2File(new Exception("login"));
		ahc.post(ConstantNet.LOGIN, params, new JsonHttpResponseHandler() {
			public void onSuccess(String content) {
				JSONObject obj = JSONObject.parseObject(content);
				// For ack_code "1" the server's message is shown and the picture is refreshed if
				// one came back. For "2" the picture is shown so the user can enter the code and
				// retry.
				if ("0".equals(obj.getString("ack_code"))) {// 请求成功
					setLoginData(content);
				} else if ("1".equals(obj.getString("ack_code"))) {// 请求失败
					dialog.dismiss();
					Utils.toastShort(LoginActivity.this, obj.getString("ack_desc"));// 提示错误信息
					if (obj.getString("verify_pic") != null) {// 返回验证码时
						setCode(obj.getString("verify_pic"));
					}
				} else if ("2".equals(obj.getString("ack_code"))) {// 需要验证码
					dialog.dismiss();
					setCode(obj.getString("verify_pic"));
				}
			}

			public void onFailure(Throwable error, String content) {
				dialog.dismiss();
				Utils.toastShort(LoginActivity.this, "请求超时");
			}
		});
	}

	/**
	 * Expects a reply with ack_code "0". The whole body is parsed into the application-wide
	 * LoginUserBean, and a non-numeric uid makes Long.parseLong throw before anything is stored.
	 */
	protected void setLoginData(String content) {
		pre.setPrefBoolean("isFirst", false);

		SysApplication.loginUserBean = JSONObject.parseObject(content, LoginUserBean.class);

		IMSession im = new IMSession(LoginActivity.this,
				Long.parseLong(SysApplication.loginUserBean.getParameter().getUid()));

		// Tokens, expiry and the AES key and IV are set on the session first; then the token
		// timestamp is taken, and commit persists everything together.
		im.setAccessToken(SysApplication.loginUserBean.getAccess_token());
		im.setRefreshToken(SysApplication.loginUserBean.getRefresh_token());
		im.setExpiresIn(SysApplication.loginUserBean.getExpires_in());
		im.setAesData(SysApplication.loginUserBean.getParameter().getAeskey(),
				SysApplication.loginUserBean.getParameter().getAesiv());
		im.setTokenTimestamp();
		im.commit();
		FileUtils.writeLog2File(new Exception("login getAccess_token()"));

		SessionConfig.setLastUser(this, Long.parseLong(SysApplication.loginUserBean.getParameter().getUid()),
				et_phonenumber.getText().toString().trim()); // 设置上一次登录用户

		// Marks auto login, so a later setData does not prefill from the last account.
		pre.setPrefBoolean("isAutoLogin", true);
		pre.setPrefString("isAutoUserLogin", et_phonenumber.getText().toString());
		dialog.dismiss();
		// finish removes the login screen, so pressing back from MainActivity does not return
		// here.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	protected void setCode(String pic) {
		ll_code.setVisibility(View.VISIBLE);
		// The picture arrives as Base64 text. If its bytes are not an image, decodeByteArray
		// yields null and the image view is cleared.
		byte[] decode = Base64.decode(pic, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
		iv_code.setImageBitmap(bitmap);
	}

	private boolean checkNull() {
		// Checks account, then password, then the code when its row is shown, and stops at the
		// first empty field so only one toast appears.
		boolean b = true;
		if (TextUtils.isEmpty(et_phonenumber.getText().toString().trim())) {
			Utils.toastShort(this, "请输入账号");
			b = false;
		}
		if (b && TextUtils.isEmpty(et_password.getText().toString().trim())) {
			Utils.toastShort(this, "请输入密码");
			b = false;
		}
		if (ll_code.getVisibility() == View.VISIBLE) {
			if (b && TextUtils.isEmpty(et_code.getText().toString().trim())) {
				Utils.toastShort(this, "请输入验证码");
				b = false;
			}
		}
		return b;
	}

	/**
	 * Asks the server whether this account needs a verification code: "0" hides the code row, "2"
	 * shows the new picture, and anything else shows the server's message. Tapping the image calls
	 * this again for a fresh picture.
	 */
	protected void requestCode() {
		RequestParams rp = new RequestParams();
		rp.put("client_id", "YOUR_CLIENT_ID");
		rp.put("client_secret", "YOUR_CLIENT_SECRET");
		rp.put("grant_type", "checkVerify");
		rp.put("acc", et_phonenumber.getText().toString().trim());

		FileUtils.writeLog2File(new Exception("checkVerify"));
		ahc.post(ConstantNet.LOGIN, rp, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				JSONObject object = JSONObject.parseObject(content);
				if ("0".equals(object.getString("ack_code"))) {// 不需要验证码
					ll_code.setVisibility(View.GONE);
				} else if ("2".equals(object.getString("ack_code"))) {// 需要验证码
					setCode(object.getString("verify_pic"));
				} else {
					Utils.toastShort(LoginActivity.this, object.getString("ack_desc"));
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Utils.toastShort(LoginActivity.this, "请求异常,请稍后重试");
			}
		});
	}

	private void updateurl() {
		AsyncHttpClient ahc = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("client_secret", "YOUR_CLIENT_SECRET");
		params.put("grant_type", "version_query");
		params.put("clienttype", "2");

		Log.i("urls", "检查更新url=" + ConstantNet.UPDATECHECK + "?" + params.toString());

		FileUtils.writeLog2File(new Exception("version_query"));
		// Sent to the login address with grant_type version_query. Failures are ignored, so login
		// stays usable without a reply.
		ahc.post(ConstantNet.LOGIN, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				JSONObject obj = JSONObject.parseObject(content);
				if ("0".equals(obj.getString("ack_code"))) {
					String minver = obj.getString("minver");
					upgradeurl = obj.getString("upgradeurl");
					try {
						version = getVersionName();
						System.out.println("localVersion:" + version);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// When the installed version is lower than minver, the upgrade dialog is shown
					// with this activity as both its confirm and its cancel listener.
					int result = compare(version, minver);

					if (result == -1) {
						new MessageDialog(LoginActivity.this, R.style.dialog_base, "当前版本过旧，请下载最新版本！", LoginActivity.this,
								LoginActivity.this).show();
					}

				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
			}
		});

	}

	private String getVersionName() throws Exception {

		PackageManager packageManager = getPackageManager();

		// Reads versionName for the fixed package name; getPackageInfo throws
		// NameNotFoundException if no package by that name is installed.
		PackageInfo packInfo = packageManager.getPackageInfo("com.quavinix.trans.main", 0);

		return packInfo.versionName;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Opens upgradeurl from the version reply in an app that can view it, then closes this screen.
	 */
	@Override
	public void onConfirm() {
		Uri uri = Uri.parse(upgradeurl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}

	/**
	 * Declining the upgrade closes the login screen.
	 */
	@Override
	public void onCancel() {
		finish();
	}
}
