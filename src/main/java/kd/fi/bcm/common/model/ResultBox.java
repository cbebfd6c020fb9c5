package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The result of an action: its messages (errors among them) and a data value. It succeeded when
 * no error was added.
 */
public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MessageInfo> messages = new ArrayList<>();
    private Object data;

    public static ResultBox of() {
        return new ResultBox();
    }

    /** Adds a message that is no error. */
    public void add(String message) {
        messages.add(new MessageInfo(message, false));
    }

    public void addSuccess(String message) {
        add(message);
    }

    public void addError(String message) {
        messages.add(new MessageInfo(message, true));
    }

    public List<MessageInfo> getMessageList() {
        return messages;
    }

    public List<MessageInfo> getErrorList() {
        return messages.stream().filter(MessageInfo::isError).collect(Collectors.toList());
    }

    /** All message texts, one a line. */
    public String getMessageText() {
        return messages.stream().map(MessageInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public boolean isError() {
        return messages.stream().anyMatch(MessageInfo::isError);
    }

    public boolean isSuccess() {
        return !isError();
    }

    public boolean isNotSuccess() {
        return isError();
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
