// Stand-in for the host platform: the message centre (mail, SMS, chat and system inbox) keeps what is sent in memory.
package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageCenterServiceHelper {
    private static final List<SentMessage> SENT = Collections.synchronizedList(new ArrayList<>());

    /** One message as the centre received it: channel (email, sms, chat, system), receivers, title, content, link. */
    public static class SentMessage {
        public final String channel;
        public final List<String> receivers;
        public final String title;
        public final String content;
        public final String link;

        SentMessage(String channel, List<String> receivers, String title, String content, String link) {
            this.channel = channel;
            this.receivers = receivers;
            this.title = title;
            this.content = content;
            this.link = link;
        }

        @Override
        public String toString() {
            return channel + " to " + receivers + ": " + title + " - " + content + (link == null ? "" : " (" + link + ")");
        }
    }

    public static void sendMessage(String channel, List<String> receivers, String title, String content, String link) {
        SENT.add(new SentMessage(channel, new ArrayList<>(receivers), title, content, link));
    }

    public static List<SentMessage> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
