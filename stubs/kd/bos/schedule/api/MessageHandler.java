// Stand-in for the host platform: receives what a running task reports.
package kd.bos.schedule.api;

public interface MessageHandler {
    void sendMessage(MessageInfo message);
}
