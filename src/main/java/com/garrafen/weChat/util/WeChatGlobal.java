package com.garrafen.weChat.util;

import com.garrafen.weChat.entity.TokenEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings from weChat.properties on the class path; a JVM system property of the same name wins.
 */
public class WeChatGlobal {

	private static final Properties properties = new Properties();
	static {
		try (InputStream in = WeChatGlobal.class.getResourceAsStream("/weChat.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	//共用的token，各次调用间复用
	private static final TokenEntity tokenEntity = new TokenEntity(getProperty("corpid"), getProperty("corpsecret"));

	public static String getProperty(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}

	public static TokenEntity getTokenEntity() {
		return tokenEntity;
	}
}
