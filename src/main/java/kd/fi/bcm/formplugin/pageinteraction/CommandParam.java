/*
 * Carries one message between pages: an operation name, an argument list, sender and receiver form
 * ids, flags that pick how the main page delivers it, and the set of page ids it has already
 * reached. The dispatcher reads the flags and arguments and calls addCompletedReceiver once for
 * each candidate page, so a page is handled at most once for one instance.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 指令参数
 *
 */
public class CommandParam implements Serializable {

	/**
	 * 指令
	 */
	private String operation;
	/**
	 * 参数列表,一般存在表单,ListSelectedRow,Event
	 */
	private List<Object> param;
	/**
	 * 消息发送者,为formID
	 */
	private String sender;
	/**
	 * 消息接收者,为formID,若为空,则为当前窗口全部的页面
	 */
	private String receiver;
	/**
	 * 模块化调用方式
	 */
	private boolean isModule;
	/**
	 * 反射调用方式
	 */
	private boolean reFlect;
	
	/**
	 * 已发送过消息的页面的列表
	 */
	private Set<String> receiverList = new HashSet<String>(3);
	


	/**
	 * 当前窗口是否作为主窗口
	 */
	private boolean asMainPage;

	public CommandParam(String sender, String receiver, String operation, Object... param) {
		this.operation = operation;
		// The varargs array is copied into an ArrayList, so the list can grow or shrink, which a
		// plain Arrays.asList view cannot. Calling with no arguments gives an empty list.
		this.param = new ArrayList<Object>(Arrays.asList(param));
		this.sender = sender;
		this.receiver = receiver;
	}

	public String getOperation() {
		return operation;
	}

	public List<Object> getParam() {
		return param;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getSender() {
		return sender;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public void setParam(List<Object> param) {
		this.param = param;
	}

	public void setModule(boolean module) {
		isModule = module;
	}

	public boolean isModule() {
		return isModule;
	}

	public void setReFlect(boolean reFlect) {
		this.reFlect = reFlect;
	}

	public boolean isReFlect() {
		return reFlect;
	}


	
	public boolean isAsMainPage() {
		return asMainPage;
	}

	public void setAsMainPage(boolean asMainPage) {
		this.asMainPage = asMainPage;
	}

	/**
	 * Returns true only the first time a page id is added. MainPage.disPatchMsg delivers only on
	 * true, so a page already reached by this instance is skipped on later passes.
	 */
	public boolean addCompletedReceiver(String receiver) {
		return this.receiverList.add(receiver);
	}
}
