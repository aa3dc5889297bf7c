/*
 * Builds a WeChat text message and a news message, sends each through WeChatProxy and prints
 * either success or the reason the proxy returned. main runs only the text path. The news path
 * fetches a TokenEntity from WeChatGlobal first and passes it to sendMessage along with the
 * message.
 */
package com.garrafen.weChat.demo;

import com.garrafen.weChat.entity.TokenEntity;
import com.garrafen.weChat.entity.impl.WeChatNewsContent;
import com.garrafen.weChat.entity.impl.WeChatNewsEntity;
import com.garrafen.weChat.entity.impl.WeChatTextEntity;
import com.garrafen.weChat.proxy.WeChatProxy;
import com.garrafen.weChat.util.WeChatGlobal;

import java.util.Map;

public class WeChartDemo {

	public static void main(String[] args) {
		WeChartDemo.sendTextMess();
	}

	public static void sendTextMess(){
		WeChatTextEntity mess = new WeChatTextEntity();
		String agentid = WeChatGlobal.getProperty("agentid");
		mess.setAgentid(agentid);
		mess.setSafe("0");
		mess.setText("这是一条消息");
		mess.setUser("demo-user-01");
		// The one-argument overload is given no token, unlike sendMess below; the returned map is
		// read for the keys "result" and "reason".
		Map<String,String> map = WeChatProxy.sendMessage(mess);
		
		if(map.get("result").equals("success")){
			System.out.println("发送结果：成功！！");
		}else{
			System.out.println("发送结果：失败！ ------>原因为："+map.get("reason"));
		}
	}
	
	public static void sendMess(){
		WeChatNewsEntity mess = new WeChatNewsEntity();
		// The agent id comes from a different property key than the text path uses, so each
		// message type can go out from its own agent.
		String agentid = WeChatGlobal.getProperty("Agentid_CBGL");
		mess.setAgentid(agentid);
		mess.setSafe("0");
		WeChatNewsContent content = new WeChatNewsContent();
		content.setDescription("提醒内容");
		content.setPicurl("/test/img/bgsh.jpg");
		content.setTitle("提醒");
		content.setUrl("/test/test.jsp?a=0000&c=0000000000");
		// With verify set to true, WeChatNewsEntity.setNews wraps the prefixed url in a WeChat
		// OAuth authorize link instead of using it directly.
		content.setVerify(true);
		mess.setNews(content);
		mess.setUser("demo-user-02");

		TokenEntity tokenEntity = WeChatGlobal.getTokenEntity();
		Map<String,String> map = WeChatProxy.sendMessage(mess,tokenEntity);
		
		if(map.get("result").equals("success")){
			System.out.println("发送结果：成功！！");
		}else{
			System.out.println("发送结果：失败！ ------>原因为："+map.get("reason"));
		}
	}
}
