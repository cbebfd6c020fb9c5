package kd.fi.bcm.business.message;

import java.util.ArrayList;
import java.util.List;

public class MessageBcmServiceHelper {

    public static void sendEmailMessage(List<String> arg0, String arg1, String arg2) {
        // Not done: the host message centre (mail, SMS, chat, system inbox) is not part of the stand-in.
    }

    public static void sendShortMessage(List<String> arg0, String arg1) {
        // Not done: the host message centre (mail, SMS, chat, system inbox) is not part of the stand-in.
    }

    public static void sendSystemMessage(String arg0, String arg1, List<Long> arg2, String arg3) {
        // Not done: the host message centre (mail, SMS, chat, system inbox) is not part of the stand-in.
    }

    public static void sendSystemMessage(String arg0, String arg1, ArrayList<Long> arg2, String arg3) {
        // Not done: the host message centre (mail, SMS, chat, system inbox) is not part of the stand-in.
    }

    public static void sendYZJMessage(List<Long> arg0, String arg1) {
        // Not done: the host message centre (mail, SMS, chat, system inbox) is not part of the stand-in.
    }
}
