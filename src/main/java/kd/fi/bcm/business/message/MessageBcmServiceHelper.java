package kd.fi.bcm.business.message;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.servicehelper.message.MessageCenterServiceHelper;

/** Sends the application's notices through the host message centre, one channel a method. */
public class MessageBcmServiceHelper {

    private static final String CHANNEL_EMAIL = "email";
    private static final String CHANNEL_SMS = "sms";
    private static final String CHANNEL_CHAT = "chat";
    private static final String CHANNEL_SYSTEM = "system";

    /** A mail to each address given; blank addresses (users without one) are left out. */
    public static void sendEmailMessage(List<String> emailAddresses, String title, String content) {
        List<String> receivers = notBlank(emailAddresses);
        if (!receivers.isEmpty()) {
            MessageCenterServiceHelper.sendMessage(CHANNEL_EMAIL, receivers, title, content, null);
        }
    }

    /** A short message to each phone number given; blank numbers are left out. */
    public static void sendShortMessage(List<String> phoneNumbers, String content) {
        List<String> receivers = notBlank(phoneNumbers);
        if (!receivers.isEmpty()) {
            MessageCenterServiceHelper.sendMessage(CHANNEL_SMS, receivers, null, content, null);
        }
    }

    /** A message to the users' system inbox, with the page it links to (or none). */
    public static void sendSystemMessage(String title, String content, List<Long> userIds, String link) {
        if (userIds != null && !userIds.isEmpty()) {
            MessageCenterServiceHelper.sendMessage(CHANNEL_SYSTEM, userIdTexts(userIds), title, content, link);
        }
    }

    public static void sendSystemMessage(String title, String content, ArrayList<Long> userIds, String link) {
        sendSystemMessage(title, content, (List<Long>) userIds, link);
    }

    /** A chat message to the users. */
    public static void sendYZJMessage(List<Long> userIds, String content) {
        if (userIds != null && !userIds.isEmpty()) {
            MessageCenterServiceHelper.sendMessage(CHANNEL_CHAT, userIdTexts(userIds), null, content, null);
        }
    }

    private static List<String> notBlank(List<String> values) {
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) {
                    result.add(value.trim());
                }
            }
        }
        return result;
    }

    private static List<String> userIdTexts(List<Long> userIds) {
        return userIds.stream().map(String::valueOf).collect(Collectors.toList());
    }
}
