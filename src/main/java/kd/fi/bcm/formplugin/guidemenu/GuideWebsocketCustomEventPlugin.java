/*
 * Ties the shared websocket event plugin to guide pages: it handles GUIDE messages through the
 * bcmguidewebsocket custom control.
 */
package kd.fi.bcm.formplugin.guidemenu;

import kd.bos.ext.form.control.CustomControl;
import kd.fi.bcm.formplugin.websocket.WebsocketCustomEventPlugin;

public class GuideWebsocketCustomEventPlugin extends WebsocketCustomEventPlugin {
	
	@Override
	protected String getApplyWSMsgType() {
		return "GUIDE";
	}
	
	@Override
	public CustomControl getCustomControl() {
		return this.getControl("bcmguidewebsocket");
	}
}
