// Stand-in for the app's server, which can't be had here: protocols 1064 (QQ login) and 1020 (my
// profile) over HTTP, with the users in memory. Start it in-process with new IvpServer(port), 0 for a
// free port, or from the command line with the port as its argument.
package com.welvidor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IvpServer {
	private final HttpServer http;
	/** uid to the profile that 1020 answers with. */
	private final Map<Integer, JSONObject> users = new HashMap<Integer, JSONObject>();
	private final Map<Integer, String> sessions = new HashMap<Integer, String>();
	private final Map<String, Integer> uidByOpenid = new HashMap<String, Integer>();
	private int nextUid = 10001;

	public IvpServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/protocol/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange);
			}
		});
		http.start();
	}

	public String getUrl() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The stored profile of uid, which a test may change. */
	public synchronized JSONObject user(int uid) {
		return users.get(uid);
	}

	private void reply(HttpExchange exchange) throws IOException {
		String answer;
		try {
			String protocol = exchange.getRequestURI().getPath().substring("/protocol/".length());
			JSONObject request = new JSONObject(read(exchange.getRequestBody()));
			if (protocol.equals("1064"))
				answer = qqLogin(request);
			else if (protocol.equals("1020"))
				answer = myProfile(request, exchange.getRequestHeaders().getFirst("sessionId"));
			else
				answer = error("404", "unknown protocol " + protocol);
		} catch (JSONException e) {
			answer = error("400", "bad request: " + e.getMessage());
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String qqLogin(JSONObject request) throws JSONException {
		String openid = request.optString("openid");
		if (openid.isEmpty() || request.optString("access_token").isEmpty())
			return error("501", "openid and access_token are needed");
		Integer uid = uidByOpenid.get(openid);
		if (uid == null) {
			uid = nextUid++;
			uidByOpenid.put(openid, uid);
			users.put(uid, new JSONObject().put("nickname", request.optString("nickname"))
					.put("avatarUrl", request.optString("figureurl_2")).put("gender", 0).put("level", 0)
					.put("richLevel", 0).put("vip", 0).put("followingNum", 0).put("followedNum", 0)
					.put("virtualCurrency", 0).put("isAuthentication", 0).put("pnotice", "")
					.put("uploadUrl", getUrl() + "/upload/" + uid).put("levelamount", 0)
					.put("nextlevelamount", 1000).put("levelscore", 0).put("nextlevelscore", 1000)
					.put("massInfo", new JSONObject()));
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.put(uid, sessionId);
		JSONObject user = users.get(uid);
		return new JSONObject().put("code", "200").put("uid", uid).put("sessionId", sessionId)
				.put("nickname", user.getString("nickname")).put("avatarUrl", user.getString("avatarUrl")).toString();
	}

	private synchronized String myProfile(JSONObject request, String sessionId) throws JSONException {
		int uid = request.getInt("uid");
		if (!users.containsKey(uid))
			return error("501", "user " + uid + " does not exist");
		if (!sessions.get(uid).equals(sessionId))
			return error("401", "session missing");
		return new JSONObject().put("code", "200").put("data", users.get(uid)).toString();
	}

	private static String error(String code, String message) {
		return "{\"code\":\"" + code + "\",\"message\":" + JSONObject.quote(message) + "}";
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			body.write(buf, 0, n);
		return body.toString("UTF-8");
	}

	public static void main(String[] args) throws IOException {
		IvpServer server = new IvpServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("server stand-in at " + server.getUrl());
	}
}
