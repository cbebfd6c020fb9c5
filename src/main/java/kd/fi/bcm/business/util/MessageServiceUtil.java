package kd.fi.bcm.business.util;

import java.util.List;

/**
 * Sends notices to users through the platform's message center. Stand-in: the message center is
 * not part of this project, so a notice is only written to the application log.
 */
public class MessageServiceUtil {

    private static final kd.fi.bcm.common.log.WatchLogger LOG = kd.fi.bcm.common.log.BcmLogFactory.getWatchLogInstance(MessageServiceUtil.class);

    public static void sendMessageByNotice(String title, String content, List<Long> userIds) {
        LOG.info("notice to " + userIds + ": " + title + " - " + content);
    }
}
