/*
 * Plain holder of one article's title, description, link, picture link and a flag, read and
 * written only through getters and setters with no checks, so every field stays null, or false for
 * the flag, until set.
 */
package com.garrafen.weChat.entity.impl;

/**
 * One article of a news message; WeChatNewsEntity.setNews turns it into the API's fields.
 */
public class WeChatNewsContent {
	private String title;
	private String description;
	private String url;
	private String picurl;
	
	//链接是否经过OAuth验证
	private boolean verify;
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public String getPicurl() {
		return picurl;
	}
	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public boolean isVerify() {
		return verify;
	}
	public void setVerify(boolean verify) {
		this.verify = verify;
	}
}
