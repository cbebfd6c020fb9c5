package kd.fi.bcm.business.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.websocket.WebSocketPushServer;

/**
 * Sends web socket messages through the platform's push server and parks large message parameters. Parked
 * parameters are kept in memory until they expire.
 */
public class BcmWebSocketManger {

    private static final Map<String, Object[]> PARAMS = new ConcurrentHashMap<>();

    /** The channel key: message type, account, tenant, user and space key joined by "_". */
    public static String buildWSIdentifytype(String applyWSMsgType, String accountId, String tenantId, String userId, String userSpceKey) {
        return String.join("_", String.valueOf(applyWSMsgType), String.valueOf(accountId), String.valueOf(tenantId),
                String.valueOf(userId), userSpceKey == null ? "" : userSpceKey);
    }

    /** Pushes the message, as its text, to the pages connected on its channel (its identify type). */
    public static void sendMsg(BcmWebSocketCommand webSocketOrder) {
        WebSocketPushServer.push(webSocketOrder.getIdentifyType(), webSocketOrder.toByteSerialized());
    }

    /** Whether a client is connected on the channel. */
    public static boolean isWSAlive(String identifyType) {
        return WebSocketPushServer.isAlive(identifyType);
    }

    /** Parks a parameter of the message for the given number of seconds. */
    public static void setParam(Object pkId, String key, String value, int seconds) {
        PARAMS.values().removeIf(v -> (Long) v[1] < System.currentTimeMillis());
        PARAMS.put(pkId + "|" + key, new Object[]{value, System.currentTimeMillis() + seconds * 1000L});
    }

    /** The parked parameter; null when absent or expired. */
    public static String getParam(Object pkId, String key) {
        Object[] v = PARAMS.get(pkId + "|" + key);
        if (v == null) {
            return null;
        }
        if ((Long) v[1] < System.currentTimeMillis()) {
            PARAMS.remove(pkId + "|" + key);
            return null;
        }
        return (String) v[0];
    }
}
