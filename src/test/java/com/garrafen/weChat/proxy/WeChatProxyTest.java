/*
 * Runs the demo, WeChatProxy and WeChatTool against one QyApiStub server started for the whole
 * class, and reads back what it recorded. The server's address goes in as the QYAPI system
 * property, which WeChatGlobal.getProperty prefers over the file's value and which the proxy reads
 * on every send. Each test first clears the recorded messages, then checks the result map, the
 * messages that arrived and the count of token requests.
 */
package com.garrafen.weChat.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garrafen.weChat.demo.WeChartDemo;
import com.garrafen.weChat.entity.TokenEntity;
import com.garrafen.weChat.entity.impl.WeChatTextEntity;
import com.garrafen.weChat.stub.QyApiStub;
import com.garrafen.weChat.util.WeChatGlobal;
import com.garrafen.weChat.util.WeChatTool;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WeChatProxyTest {
	private static final String corpid = WeChatGlobal.getProperty("corpid");
	private static QyApiStub stub;

	@BeforeClass
	public static void startStub() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports; the server accepts
		// only the configured corp id and secret, so the shared token works.
		stub = new QyApiStub(0, corpid, WeChatGlobal.getProperty("corpsecret"));
		System.setProperty("QYAPI", "http://localhost:"+stub.getPort());
	}

	@Before
	public void forgetMessages() {
		// The server outlives each test, so without this, index 0 and the counts below would see
		// earlier tests' messages; tokenRequests is not reset, hence the baseline read in the
		// token test.
		stub.messages.clear();
	}

	private static WeChatTextEntity text(String user, String content) {
		WeChatTextEntity mess = new WeChatTextEntity();
		mess.setAgentid(WeChatGlobal.getProperty("agentid"));
		mess.setText(content);
		mess.setUser(user);
		return mess;
	}

	@Test
	public void demoSendsTheText() {
		WeChartDemo.sendTextMess();
		assertEquals(1, stub.messages.size());
		JSONObject message = stub.messages.get(0);
		assertEquals("demo-user-01", message.getString("touser"));
		assertEquals(WeChatGlobal.getProperty("agentid"), message.getString("agentid"));
		assertEquals("这是一条消息", message.getJSONObject("text").getString("content"));
	}

	@Test
	public void heldTokenIsReusedUntilItExpires() {
		// A fresh TokenEntity has expiresAt 0, so its first send always fetches a token, whatever
		// the shared one holds.
		TokenEntity tokenEntity = new TokenEntity(corpid, WeChatGlobal.getProperty("corpsecret"));
		int before = stub.tokenRequests.get();
		assertEquals("success", WeChatProxy.sendMessage(text("demo-user-01", "一"), tokenEntity).get("result"));
		assertEquals("success", WeChatProxy.sendMessage(text("demo-user-01", "二"), tokenEntity).get("result"));
		assertEquals(before+1, stub.tokenRequests.get());
		// With expiry set to now, getToken's check currentTimeMillis >= expiresAt holds, so the
		// third send must fetch again.
		tokenEntity.setExpiresAt(System.currentTimeMillis());
		assertEquals("success", WeChatProxy.sendMessage(text("demo-user-01", "三"), tokenEntity).get("result"));
		assertEquals(before+2, stub.tokenRequests.get());
	}

	@Test
	public void refusalsEndInTheMapWithTheServersReason() {
		// The wrong secret makes getToken throw with the server's errmsg; sendMessage catches it
		// and keeps it as the reason.
		Map<String,String> map = WeChatProxy.sendMessage(text("demo-user-01", "一"), new TokenEntity(corpid, "wrong"));
		assertEquals("fail", map.get("result"));
		assertEquals("invalid credential", map.get("reason"));
		// Here the token is fine but the send reply carries errcode 44004, whose errmsg becomes
		// the reason.
		map = WeChatProxy.sendMessage(text("demo-user-01", ""));
		assertEquals("fail", map.get("result"));
		assertEquals("empty content", map.get("reason"));
	}

	@Test
	public void manyUsersAndLongTextGoInBatches() {
		List<String> users = new ArrayList<String>();
		StringBuilder content = new StringBuilder();
		for(int i=0;i<1500;i++){
			users.add("user"+i);
			// Characters from 0x4E00 to 0x4E00+1499 each take three bytes in UTF-8.
			content.append((char) (0x4E00+i));
		}
		WeChatTextEntity mess = text("user0", content.toString());
		mess.setUser(users);
		mess.setParty("7");
		assertEquals("success", WeChatProxy.sendMessage(mess).get("result"));
		assertEquals(6, stub.messages.size());
		Map<String,StringBuilder> received = new HashMap<String,StringBuilder>();
		int withParty = 0;
		for(JSONObject message : stub.messages){
			String segment = message.getJSONObject("text").getString("content");
			// Users within one request are split on a single bar; segments are appended in the
			// order received, so matching the whole text also checks their order.
			for(String user : message.getString("touser").split("\\|")){
				received.computeIfAbsent(user, u -> new StringBuilder()).append(segment);
			}
			withParty += message.getString("toparty").equals("7") ? 1 : 0;
		}
		assertEquals(1500, received.size());
		for(StringBuilder got : received.values()){
			assertEquals(content.toString(), got.toString());
		}
		assertEquals(3, withParty);
	}

	@Test
	public void demoSendsTheNewsWithItsLinks() throws Exception {
		WeChartDemo.sendMess();
		JSONObject article = stub.messages.get(0).getJSONObject("news").getJSONArray("articles").getJSONObject(0);
		String domain = WeChatGlobal.getProperty("DOMAIN");
		assertEquals("提醒", article.getString("title"));
		assertEquals(domain+"/test/img/bgsh.jpg", article.getString("picurl"));
		String redirect = URLEncoder.encode(domain+"/test/test.jsp?a=0000&c=0000000000", "UTF-8");
		// The link must be wrapped in the authorize step with the encoded page as redirect_uri, so
		// the article's url is checked by containment.
		assertTrue(article.getString("url").contains("/connect/oauth2/authorize?appid="+corpid+"&redirect_uri="+redirect+"&"));
	}

	@Test
	public void codeGivesTheMemberOnce() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(WeChatGlobal.getProperty("QYAPI")+"/connect/oauth2/authorize?appid="
				+corpid+"&redirect_uri=http%3A%2F%2Flocalhost%2Fpage&state=s&userid=demo-user-02").openConnection();
		// Redirects stay unfollowed so the Location header, which carries the code, can be read.
		conn.setInstanceFollowRedirects(false);
		String code = conn.getHeaderField("Location").replaceAll(".*code=([^&]*).*", "$1");
		assertEquals("demo-user-02", WeChatTool.getUserIdByCode(code));
		// The server drops a code once used, so the second lookup gets no UserId and the test
		// expects a JSONException.
		try {
			WeChatTool.getUserIdByCode(code);
			fail("a used code gave a member");
		} catch (JSONException expected) {
		}
	}
}
