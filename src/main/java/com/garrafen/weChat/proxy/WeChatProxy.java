package com.garrafen.weChat.proxy;

import com.garrafen.weChat.entity.IWeChatEntity;
import com.garrafen.weChat.entity.TokenEntity;
import com.garrafen.weChat.util.WeChatGlobal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

/**
 * Calls the enterprise messaging API at the QYAPI setting.
 */
public class WeChatProxy {

	public static Map<String,String> sendMessage(IWeChatEntity entity){
		return sendMessage(entity, WeChatGlobal.getTokenEntity());
	}
	
	/**
	 * Sends one request per user group ("||" in touser) and text segment ("||||" in the content),
	 * the parties and tags with the first user group only. "result" is "success" when every request
	 * succeeded; else "fail", with the first failure's reason.
	 */
	public static Map<String,String> sendMessage(IWeChatEntity entity, TokenEntity tokenEntity){
		Map<String,String> map = new HashMap<String,String>();
		try {
			String[] userGroups = entity.getTouser().split("\\|\\|");
			JsonConfig config = new JsonConfig();
			config.setExcludes(new String[]{"messageFlag", "user", "party", "tag"});
			JSONObject body = JSONObject.fromObject(entity, config);
			JSONObject text = body.optJSONObject("text");
			String[] segments = text == null ? new String[]{""} : text.getString("content").split("\\|\\|\\|\\|");
			for(int i=0;i<userGroups.length;i++){
				body.put("touser", userGroups[i]);
				if(i > 0){
					body.put("toparty", "");
					body.put("totag", "");
				}
				for(String segment : segments){
					if(text != null){
						text.put("content", segment);
					}
					String url = WeChatGlobal.getProperty("QYAPI")+"/cgi-bin/message/send?access_token="+getToken(tokenEntity);
					JSONObject reply = getHttpRequest(url, "POST", body.toString());
					if(reply.optInt("errcode", -1) != 0){
						map.putIfAbsent("reason", reply.optString("errmsg"));
					}
				}
			}
		} catch (RuntimeException e) {
			map.putIfAbsent("reason", e.getMessage());
		}
		map.put("result", map.containsKey("reason") ? "fail" : "success");
		return map;
	}
	
	/**
	 * Returns the held token while it has not expired; else asks the server for a new one. Throws
	 * when the server refuses the corp id or secret.
	 */
	public static String getToken(TokenEntity tokenEntity){
		if(System.currentTimeMillis() >= tokenEntity.getExpiresAt()){
			String url = WeChatGlobal.getProperty("QYAPI")+"/cgi-bin/gettoken?corpid="+tokenEntity.getCorpid()
					+"&corpsecret="+tokenEntity.getCorpsecret();
			JSONObject reply = getHttpRequest(url, "GET", "");
			if(reply.optInt("errcode") != 0){
				throw new IllegalStateException(reply.optString("errmsg"));
			}
			tokenEntity.setAccessToken(reply.getString("access_token"));
			tokenEntity.setExpiresAt(System.currentTimeMillis()+reply.getLong("expires_in")*1000);
		}
		return tokenEntity.getAccessToken();
	}
	
	public static JSONObject getHttpRequest(String url, String method, String body){
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if(body != null && body.length() > 0){
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes("UTF-8"));
				}
			}
			try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
				return JSONObject.fromObject(in.useDelimiter("\\A").next());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
