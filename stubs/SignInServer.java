// Stand-in for the sign-in service at ConstantNet.LOGIN, not the real one. Accounts: stubs/accounts.txt.
// Three wrong passwords make an account need a verify code, printed here; its picture is a plain PNG.
// Run from the project folder: java [-Dsignin.url= -Dminver= -Dlastver= -Dupgradeurl=] stubs/SignInServer.java
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class SignInServer {

	private static final Map<String, String> passwords = new HashMap<>(), codes = new HashMap<>();
	private static final Map<String, Integer> failures = new HashMap<>();
	private static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		for (String line : Files.readAllLines(Path.of("stubs/accounts.txt"))) {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(line.split(" ")[1].getBytes(UTF_8));
			passwords.put(line.split(" ")[0], String.format("%032x", new BigInteger(1, md5)));
		}
		URI login = URI.create(System.getProperty("signin.url", "http://127.0.0.1:8780/oauth/token"));
		HttpServer server = HttpServer.create(new InetSocketAddress(login.getHost(), login.getPort()), 0);
		server.createContext(login.getPath(), exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				form.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
			}
			byte[] body = answer(form).replace('\'', '"').getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	private static synchronized String answer(Map<String, String> form) throws IOException {
		String grantType = String.valueOf(form.get("grant_type"));
		String account = form.getOrDefault("acc", form.get("username"));
		boolean needsCode = failures.getOrDefault(account, 0) >= 3;
		if (grantType.equals("version_query")) {
			return "{'ack_code':'0','minver':'" + System.getProperty("minver", "1.0") + "','lastver':'"
					+ System.getProperty("lastver", "1.0") + "','upgradeurl':'"
					+ System.getProperty("upgradeurl", "http://localhost/app.apk") + "'}";
		} else if (grantType.equals("checkVerify") || !form.containsKey("verifycode") && needsCode) {
			return needsCode ? "{'ack_code':'2'" + picture(account) + "}" : "{'ack_code':'0'}";
		} else if (needsCode && !form.get("verifycode").equals(codes.get(account))) {
			return "{'ack_code':'1','ack_desc':'验证码错误'" + picture(account) + "}";
		} else if (!String.valueOf(form.get("password")).equals(passwords.get(account))) {
			failures.merge(account, 1, Integer::sum);
			return "{'ack_code':'1','ack_desc':'账号或密码错误'" + (failures.get(account) >= 3 ? picture(account) : "") + "}";
		}
		failures.remove(account);
		return "{'ack_code':'0','access_token':'" + hex() + "','refresh_token':'" + hex()
				+ "','expires_in':7200,'parameter':{'uid':'" + Integer.toUnsignedString(account.hashCode())
				+ "','aeskey':'" + hex() + "','aesiv':'" + hex() + "'}}";
	}

	// A new random code for the account, printed here, and its picture, a plain black PNG.
	private static String picture(String account) throws IOException {
		codes.put(account, String.format("%04d", random.nextInt(10000)));
		System.out.println("verify code for " + account + ": " + codes.get(account));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(80, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		return ",'verify_pic':'" + Base64.getEncoder().encodeToString(png.toByteArray()) + "'";
	}

	private static String hex() {
		return String.format("%032x", new BigInteger(128, random));
	}
}
