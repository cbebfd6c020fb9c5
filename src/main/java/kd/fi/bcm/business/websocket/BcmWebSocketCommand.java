package kd.fi.bcm.business.websocket;

import kd.bos.form.IFormView;

import java.util.List;

public class BcmWebSocketCommand {
    private String wsMsgType;
    private Object wsView;
    private Object consumer;
    private String identifyType;
    private List<Object> commandList;
    private Object pkId;

    public BcmWebSocketCommand(String wsMsgType) {
        // wsMsgType
    }

    public String getWsMsgType() {
        return wsMsgType;
    }

    public Object getWsView() {
        return wsView;
    }

    public Object toByteSerialized() {
        // PENDING formplugin/websocket/WebsocketCustomEventPlugin.java:98
        return null;
    }

    public Object getConsumer() {
        return consumer;
    }

    public void addCommandTag(Object command) {
        // PENDING formplugin/adjust/websocket/AdjustWebSocketCommandProcessor.java:59
    }

    public void setIdentifyType(String identifytype) {
        this.identifyType = identifytype;
    }

    public List<Object> getCommandList() {
        return commandList;
    }

    public Object getPkId() {
        return pkId;
    }

    public static BcmWebSocketCommand deSerializedBytes(String eventArgs) {
        // PENDING formplugin/websocket/WebsocketCustomEventPlugin.java:36
        return null;
    }

    public void setWsView(IFormView view) {
        // PENDING formplugin/websocket/WebsocketCustomEventPlugin.java:51
    }

}
