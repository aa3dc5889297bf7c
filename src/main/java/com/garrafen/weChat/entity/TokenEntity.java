package com.garrafen.weChat.entity;

/**
 * The corp id and secret that an access token is asked with, and the token held until it expires.
 */
public class TokenEntity {
	private String corpid;
	private String corpsecret;
	private String accessToken;
	
	//过期时间（毫秒）
	private long expiresAt;
	
	public TokenEntity(String corpid, String corpsecret) {
		this.corpid = corpid;
		this.corpsecret = corpsecret;
	}
	
	public String getCorpid() {
		return corpid;
	}
	public String getCorpsecret() {
		return corpsecret;
	}

	public String getAccessToken() {
		return accessToken;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getExpiresAt() {
		return expiresAt;
	}
	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}
}
