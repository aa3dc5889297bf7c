/*
 * Sends a one-off text message and an unused news message in the same way as the demo class, but
 * with a different recipient. main calls only sendTextMess. The proxy result map is read for
 * "result" and "reason" and then printed.
 */
package com.garrafen.weChat.test;

import com.garrafen.weChat.entity.TokenEntity;
import com.garrafen.weChat.entity.impl.WeChatNewsContent;
import com.garrafen.weChat.entity.impl.WeChatNewsEntity;
import com.garrafen.weChat.entity.impl.WeChatTextEntity;
import com.garrafen.weChat.proxy.WeChatProxy;
import com.garrafen.weChat.util.WeChatGlobal;

import java.util.Map;

public class Test1 {

	public static void main(String[] args) {
		Test1.sendTextMess();
	}

	public static void sendTextMess(){
		WeChatTextEntity mess = new WeChatTextEntity();
		String agentid = WeChatGlobal.getProperty("agentid");
		mess.setAgentid(agentid);
		mess.setSafe("0");
		mess.setText("这是一条消息");
		mess.setUser("demo-user-02");
		// Sent without a token argument; on failure the printed reason is whatever the proxy put
		// under "reason".
		Map<String,String> map = WeChatProxy.sendMessage(mess);
		
		if(map.get("result").equals("success")){
			System.out.println("发送结果：成功！！");
		}else{
			System.out.println("发送结果：失败！ ------>原因为："+map.get("reason"));
		}
	}
	
	public static void sendMess(){
		WeChatNewsEntity mess = new WeChatNewsEntity();
		// This agent id key differs from the "agentid" key used for the text message.
		String agentid = WeChatGlobal.getProperty("Agentid_CBGL");
		mess.setAgentid(agentid);
		mess.setSafe("0");
		WeChatNewsContent content = new WeChatNewsContent();
		content.setDescription("提醒内容");
		content.setPicurl("/test/img/bgsh.jpg");
		content.setTitle("提醒");
		content.setUrl("/test/test.jsp?a=0000&c=0000000000");
		// verify set to true makes setNews turn the relative link into an OAuth authorize URL,
		// with DOMAIN plus this path URL-encoded as the redirect.
		content.setVerify(true);
		mess.setNews(content);
		mess.setUser("demo-user-02");
		
		// The token is fetched separately here and handed to the two-argument sendMessage
		// overload.
		TokenEntity tokenEntity = WeChatGlobal.getTokenEntity();
		Map<String,String> map = WeChatProxy.sendMessage(mess,tokenEntity);
		
		if(map.get("result").equals("success")){
			System.out.println("发送结果：成功！！");
		}else{
			System.out.println("发送结果：失败！ ------>原因为："+map.get("reason"));
		}
	}
}
