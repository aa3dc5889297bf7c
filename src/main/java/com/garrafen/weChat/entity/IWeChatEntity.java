/*
 * Holds the recipient and agent fields shared by every WeChat message type and turns each
 * recipient list into a single "|"-joined string. Subclasses set msgtype in their constructors and
 * may write messageFlag. getTouser also writes messageFlag[0], so a caller reading the flags must
 * call getTouser first. The flag array is returned by reference, so the count set by getTouser and
 * the segment count set by a subclass are both visible through getMessageFlag.
 */
package com.garrafen.weChat.entity;

import java.util.ArrayList;
import java.util.List;

public abstract class IWeChatEntity {
	private String agentid;
	/**
	 * The String overloads of the setters append one entry, and the List overloads replace the
	 * stored list with the caller's own list object, so later single adds go into that same list.
	 */
	private List<String> toUser = new ArrayList<String>();
	private List<String> toParty = new ArrayList<String>();
	private List<String> toTag = new ArrayList<String>();
	
	/**
	 * Stays "0" unless setSafe is called; the getter returns the string unchanged.
	 */
	private String safe = "0";
	
	//消息类型
	protected String msgtype;
	
	//[0]: 接收人分组数, [1]: 文本分段数
	protected int[] messageFlag = {1,1};
	
	public IWeChatEntity() {}
	
	public void setUser(String user){
		this.toUser.add(user);
	}
	public void setUser(List<String> toUser){
		this.toUser = toUser;
	}
	public String getTouser() {
		// Also updates messageFlag[0], so call this before reading getMessageFlag. For example,
		// 1500 users give 1499/999+1 = 2, and "||" follows the entries at indices 998, 1997 and so
		// on, except the last. An empty list gives "".
		StringBuffer info = new StringBuffer();
		messageFlag[0] = ((toUser.size()-1)/999)+1;
		for(int i=0;i<toUser.size();i++){
			if(i < toUser.size()-1){
				if((i+1)%999 == 0){
					info.append(toUser.get(i)+"||");
				}else{
					info.append(toUser.get(i)+"|");
				}
			}else{
				info.append(toUser.get(i));
			}
		}
		return info.toString();
	}
	
	public void setParty(String party){
		this.toParty.add(party);
	}
	public void setParty(List<String> toParty){
		this.toParty = toParty;
	}
	/**
	 * Only the first 100 departments are kept, and they are joined with a plain "|" without the
	 * "||" group markers that getTouser adds. For example, 150 parties give a string with 100
	 * entries and 99 separators, and an empty list gives "". messageFlag is not touched.
	 */
	public String getToparty() {
		StringBuffer info = new StringBuffer();
		if(toParty.size()>100){//只取前100个部门
			for(int i=0;i<100;i++){
				if(i == 99){
					info.append(toParty.get(i));
				}else{
					info.append(toParty.get(i)+"|");
				}
			}
		}else{
			for(int i=0;i<toParty.size();i++){
				if(i < toParty.size()-1){
					info.append(toParty.get(i)+"|");
				}else{
					info.append(toParty.get(i));
				}
			}
		}
		return info.toString();
	}
	
	public void setTag(String tag){
		this.toTag.add(tag);
	}
	public void setTag(List<String> toTag){
		this.toTag = toTag;
	}
	/**
	 * Tags have no cap and no grouping: every tag is joined with "|", and an empty list gives "".
	 */
	public String getTotag() {
		StringBuffer info = new StringBuffer();
		for(int i=0;i<toTag.size();i++){
			if(i < toTag.size()-1){
				info.append(toTag.get(i)+"|");
			}else{
				info.append(toTag.get(i));
			}
		}
		return info.toString();
	}
	
	public String getAgentid() {
		return agentid;
	}
	public void setAgentid(String agentid) {
		this.agentid = agentid;
	}

	public String getSafe() {
		return safe;
	}
	public void setSafe(String safe) {
		this.safe = safe;
	}

	/**
	 * Returns the live array rather than a copy, so its values depend on whether getTouser or a
	 * subclass's setter has run.
	 */
	public int[] getMessageFlag() {
		return messageFlag;
	}

	public String getMsgtype() {
		return msgtype;
	}
}
