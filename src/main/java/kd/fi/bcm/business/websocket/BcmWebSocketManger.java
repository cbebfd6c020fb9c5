package kd.fi.bcm.business.websocket;


public class BcmWebSocketManger {

    public static String buildWSIdentifytype(String applyWSMsgType, String accountId, String tenantId, String userId, String userSpceKey) {
        // PENDING formplugin/websocket/WebsocketCustomEventPlugin.java:76; formplugin/adjust/websocket/AdjustWebSocketCommandProcessor.java:76
        return null;
    }

    public static void sendMsg(BcmWebSocketCommand webSocketOrder) {
        // PENDING formplugin/adjust/websocket/AdjustWebSocketCommandProcessor.java:37
    }

    public static boolean isWSAlive(String text) {
        // PENDING formplugin/adjust/report/RptAdjustOffsetPlugin.java:4703
        return false;
    }

    public static void setParam(Object value, String text, String text2, int index) {
        // PENDING formplugin/adjust/websocket/AdjustWebSocketCommandProcessor.java:102
    }

    public static String getParam(Object pkId, String text) {
        // PENDING formplugin/adjust/websocket/AdjustWebSocketCommandProcessor.java:140
        return null;
    }

}
