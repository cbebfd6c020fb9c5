package kd.fi.bcm.business.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends web socket messages and parks large message parameters. Stand-in for the push channel:
 * this project has no socket server, so nothing is pushed and no channel counts as
 * connected. Parked
 * parameters are kept in memory until they expire.
 */
public class BcmWebSocketManger {

    private static final Map<String, Object[]> PARAMS = new ConcurrentHashMap<>();

    /** The channel key: message type, account, tenant, user and space key joined by "_". */
    public static String buildWSIdentifytype(String applyWSMsgType, String accountId, String tenantId, String userId, String userSpceKey) {
        return String.join("_", String.valueOf(applyWSMsgType), String.valueOf(accountId), String.valueOf(tenantId),
                String.valueOf(userId), userSpceKey == null ? "" : userSpceKey);
    }

    /** Pushes the message to its channel (nothing is pushed: no socket server in this project). */
    public static void sendMsg(BcmWebSocketCommand webSocketOrder) {
        // stand-in: no push channel
    }

    /** Whether a client is connected on the channel (never, without a socket server). */
    public static boolean isWSAlive(String identifyType) {
        return false;
    }

    /** Parks a parameter of the message for the given number of seconds. */
    public static void setParam(Object pkId, String key, String value, int seconds) {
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
