/*
 * Builds a "text" message whose content is split into segments of at most 680 characters, with
 * "||||" between segments. The segment count is recorded in messageFlag[1].
 */
package com.garrafen.weChat.entity.impl;

import com.garrafen.weChat.entity.IWeChatEntity;

import java.util.HashMap;
import java.util.Map;

public class WeChatTextEntity extends IWeChatEntity {
	
	/**
	 * Null until setText runs; afterwards it holds the single key "content".
	 */
	private Map<String,String> text;
	
	public WeChatTextEntity() {
		msgtype = "text";
	}
	public Map<String,String> getText() {
		return text;
	}
	public void setText(String text) {
		if(this.text == null){
			this.text = new HashMap<String,String>();
		}
		
		// Null or empty input stores "" and returns early, leaving messageFlag[1] at its earlier
		// value, which is 1 on a fresh entity.
		if(text == null || "".equals(text)){
			this.text.put("content", "");
			return;
		}
		
		// For example, 1500 characters give 1499/680+1 = 3, and markers follow indices 679 and
		// 1359, so each segment holds at most 680 characters.
		this.messageFlag[1] = ((text.length()-1)/680)+1;
		
		//每680个字符插入一个分段标记
		StringBuffer content = new StringBuffer();
		for(int i=0;i<text.length();i++){
			content.append(text.charAt(i));
			// The check on the last index means no marker follows the final character. For
			// example, exactly 680 characters give one segment and no "||||".
			if((i+1)%680 == 0 && i < text.length()-1){
				content.append("||||");
			}
		}
		this.text.put("content", content.toString());
	}
}
