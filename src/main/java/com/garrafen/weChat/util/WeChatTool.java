/*
 * Resolves a code to a user id by getting an access token, filling the token and code into the
 * getuserinfo URL, sending a GET and reading UserId from the JSON reply.
 */
package com.garrafen.weChat.util;

import com.garrafen.weChat.entity.TokenEntity;
import com.garrafen.weChat.proxy.WeChatProxy;

import net.sf.json.JSONObject;

/**
 * 企业号请求数据
 */

public class WeChatTool {


    public static String getUserIdByCode(String code) {

        TokenEntity tokenEntity = WeChatGlobal.getTokenEntity();
        String token = WeChatProxy.getToken(tokenEntity);

        //请求数据
        String url = WeChatGlobal.getProperty("QYAPI")+"/cgi-bin/user/getuserinfo?access_token=ACCESS_TOKEN&code=CODE";
        url = url.replaceAll("ACCESS_TOKEN", token).replaceAll("CODE", code);

        JSONObject jsonResult = WeChatProxy.getHttpRequest(url, "GET", "");
        // A reply without a UserId key makes getString throw rather than return null.
        return jsonResult.getString("UserId");
    }


}
