/*
 * Builds a "news" message whose articles are stored as a map with the one key "articles", pointing
 * to a list of string maps. Each WeChatNewsContent becomes one such map. The picture path gets the
 * DOMAIN property as a prefix, and the link gets the same prefix or, when verify is set, is
 * wrapped in a WeChat OAuth authorize URL. Both setNews overloads append to the same list, so
 * repeated calls add more articles.
 */
package com.garrafen.weChat.entity.impl;

import com.garrafen.weChat.entity.IWeChatEntity;
import com.garrafen.weChat.util.WeChatGlobal;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeChatNewsEntity extends IWeChatEntity {

	/**
	 * Stays null until the first setNews call, so getNews returns null for an entity that has no
	 * articles.
	 */
	private Map<String,List<HashMap<String,String>>> news;
	
	public WeChatNewsEntity() {
		msgtype = "news";
	}

	public Map<String,List<HashMap<String,String>>> getNews(){
		return this.news;
	}
	
	public void setNews(WeChatNewsContent content){
		HashMap<String,String> subContent = new HashMap<String,String>();
		subContent.put("title", content.getTitle());
		subContent.put("description", content.getDescription());
		// This raw value stays only when the url is null or empty; otherwise it is overwritten
		// below.
		subContent.put("url", content.getUrl());
		//图片和链接地址前加上DOMAIN前缀
		if(content.getPicurl() != null && content.getPicurl().length() >0){
			subContent.put("picurl", WeChatGlobal.getProperty("DOMAIN")+content.getPicurl());
		}
		
		if(content.getUrl() != null && content.getUrl().length() > 0){
			if(!content.isVerify()){
				subContent.put("url", WeChatGlobal.getProperty("DOMAIN")+content.getUrl());
			}else{
				// The prefixed link is URL-encoded as UTF-8 so that it survives as one query
				// parameter. For example, "/" becomes "%2F", "?" becomes "%3F" and "&" becomes
				// "%26". If encoding throws, the stack trace is printed and the unencoded link is
				// used.
				String redirectUrl = WeChatGlobal.getProperty("DOMAIN")+content.getUrl();
				try {
					redirectUrl = URLEncoder.encode(redirectUrl,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// corpid fills the appid parameter, and the fixed state "wechatverify" is sent
				// back with the redirect. scope=snsapi_base requests only a silent authorization
				// code.
				String corpid = WeChatGlobal.getProperty("corpid");
				String weChaturl="https://open.weixin.qq.com/connect/oauth2/authorize?appid="+corpid
						+"&redirect_uri="+redirectUrl+"&response_type=code&scope=snsapi_base&state=wechatverify#wechat_redirect";
				subContent.put("url", weChaturl);
			}
		}
		
		// Creates the map on first use; later calls add to the existing "articles" list.
		if(news == null){
			news = new HashMap<String,List<HashMap<String,String>>>();
			List<HashMap<String,String>> contentMap = new ArrayList<HashMap<String,String>>();
			contentMap.add(subContent);
			news.put("articles", contentMap);
		}else{
			List<HashMap<String,String>> contentMap = news.get("articles");
			contentMap.add(subContent);
		}
	}
	
	/**
	 * Applies the same per-article rules as the single-item overload. An empty list still creates
	 * the map with an empty "articles" list, so getNews no longer returns null.
	 */
	public void setNews(List<WeChatNewsContent> newsContent){
		List<HashMap<String,String>> contentMap;
		if(news == null){
			news = new HashMap<String,List<HashMap<String,String>>>();
			contentMap = new ArrayList<HashMap<String,String>>();
			news.put("articles", contentMap);
		}else{
			contentMap = news.get("articles");
		}
		
		for(WeChatNewsContent content : newsContent){
			HashMap<String,String> subContent = new HashMap<String,String>();
			subContent.put("title", content.getTitle());
			subContent.put("description", content.getDescription());
			subContent.put("url", content.getUrl());
			if(content.getPicurl() != null && content.getPicurl().length() >0){
				subContent.put("picurl", WeChatGlobal.getProperty("DOMAIN")+content.getPicurl());
			}
			if(content.getUrl() != null && content.getUrl().length() > 0){
				if(!content.isVerify()){
					subContent.put("url", WeChatGlobal.getProperty("DOMAIN")+content.getUrl());
				}else{
					String redirectUrl = WeChatGlobal.getProperty("DOMAIN")+content.getUrl();
					try {
						redirectUrl = URLEncoder.encode(redirectUrl,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String corpid = WeChatGlobal.getProperty("corpid");
					String weChaturl="https://open.weixin.qq.com/connect/oauth2/authorize?appid="+corpid
							+"&redirect_uri="+redirectUrl+"&response_type=code&scope=snsapi_base&state=wechatverify#wechat_redirect";
					subContent.put("url", weChaturl);
				}
			}
			
			contentMap.add(subContent);
		}
	}
}
