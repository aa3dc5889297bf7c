/*
 * Answers the token, send, authorize and getuserinfo paths on loopback, keeping each accepted
 * message and counting token requests.
 */
package com.garrafen.weChat.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Stand-in for the enterprise messaging API server, which can't be reached here: gettoken,
 * message/send (text and news), the OAuth authorize step and user/getuserinfo, on loopback.
 * Run with the arguments: port corpid corpsecret. It prints each delivered message and keeps it
 * in messages.
 */
public class QyApiStub {
	public final List<JSONObject> messages = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final AtomicInteger tokenRequests = new AtomicInteger();
	private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String,String> codes = Collections.synchronizedMap(new HashMap<String,String>());
	private final String corpid;
	private final String corpsecret;
	private final HttpServer server;

	public QyApiStub(int port, String corpid, String corpsecret) throws IOException {
		this.corpid = corpid;
		this.corpsecret = corpsecret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		QyApiStub stub = new QyApiStub(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("API stand-in at http://localhost:"+stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			reply = answer(exchange);
		} catch (RuntimeException e) {
			reply = error(40035, "invalid parameter: "+e.getMessage());
		}
		if(reply == null){
			exchange.sendResponseHeaders(302, -1);
		}else{
			byte[] bytes = reply.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		exchange.close();
	}

	/** The reply to the request, or null when a redirect has been set. */
	private JSONObject answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String,String> query = new HashMap<String,String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for(String pair : raw == null ? new String[0] : raw.split("&")){
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		if(path.equals("/cgi-bin/gettoken")){
			tokenRequests.incrementAndGet();
			if(!corpid.equals(query.get("corpid")) || !corpsecret.equals(query.get("corpsecret"))){
				return error(40001, "invalid credential");
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			// Tokens here never expire: each stays in the set while the server runs, whereas the
			// real server refuses a token after its expires_in seconds.
			return error(0, "ok").element("access_token", token).element("expires_in", 7200);
		}
		if(path.equals("/connect/oauth2/authorize")){
			if(!corpid.equals(query.get("appid"))){
				return error(40013, "invalid corpid");
			}
			String redirect = query.get("redirect_uri");
			// The member comes from a userid query parameter here; the real authorize step has no
			// such parameter and takes the member who signs in.
			if(redirect == null || query.get("userid") == null){
				return error(40035, "invalid parameter: redirect_uri and userid are needed");
			}
			String code = UUID.randomUUID().toString().replace("-", "");
			codes.put(code, query.get("userid"));
			String state = URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8");
			exchange.getResponseHeaders().set("Location", redirect+(redirect.contains("?") ? "&" : "?")+"code="+code+"&state="+state);
			return null;
		}
		if(!tokens.contains(query.get("access_token"))){
			return error(40014, "invalid access_token");
		}
		if(path.equals("/cgi-bin/user/getuserinfo")){
			// Codes are dropped only on use; real codes also lapse after five minutes.
			String userId = codes.remove(query.get("code"));
			return userId == null ? error(40029, "invalid code") : error(0, "ok").element("UserId", userId);
		}
		if(path.equals("/cgi-bin/message/send")){
			try (Scanner in = new Scanner(exchange.getRequestBody(), "UTF-8")) {
				return send(JSONObject.fromObject(in.useDelimiter("\\A").next()));
			}
		}
		return error(40035, "invalid parameter: no such path "+path);
	}

	private JSONObject send(JSONObject message) throws IOException {
		String touser = message.optString("touser");
		String toparty = message.optString("toparty");
		String totag = message.optString("totag");
		if(message.optString("agentid").isEmpty()){
			return error(40056, "invalid agentid");
		}
		if(touser.isEmpty() && toparty.isEmpty() && totag.isEmpty()){
			return error(40035, "invalid parameter: touser, toparty and totag are all empty");
		}
		if(touser.split("\\|").length > 1000 || toparty.split("\\|").length > 100){
			return error(40035, "invalid parameter: over 1000 users or 100 parties");
		}
		StringBuilder shown = new StringBuilder();
		if("text".equals(message.optString("msgtype"))){
			String content = message.getJSONObject("text").optString("content");
			if(content.isEmpty()){
				return error(44004, "empty content");
			}
			if(content.getBytes("UTF-8").length > 2048){
				return error(45002, "content size out of limit");
			}
			shown.append("\n  ").append(content);
		}else if("news".equals(message.optString("msgtype"))){
			JSONArray articles = message.getJSONObject("news").getJSONArray("articles");
			if(articles.isEmpty() || articles.size() > 8){
				return error(45008, "article count out of limit");
			}
			for(int i=0;i<articles.size();i++){
				JSONObject article = articles.getJSONObject(i);
				if(article.optString("title").isEmpty()){
					return error(44003, "empty news title");
				}
				shown.append("\n  ").append(article.optString("title")).append(" ").append(article.optString("url"))
						.append(" ").append(article.optString("picurl"));
			}
		}else{
			return error(40008, "invalid message type");
		}
		messages.add(message);
		System.out.println("agentid "+message.optString("agentid")+" to users ["+touser+"] parties ["+toparty
				+"] tags ["+totag+"]:"+shown);
		return error(0, "ok");
	}

	private static JSONObject error(int errcode, String errmsg) {
		return new JSONObject().element("errcode", errcode).element("errmsg", errmsg);
	}
}
