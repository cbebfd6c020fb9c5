package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

/**
 * The outcome of an investment business operation: messages, each with a level. notification
 * shows the most severe level's messages on the form (errors, else warnings, else successes).
 */
public class BusinessResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Message levels, mildest first. */
    public enum NotificationEnum {
        SUCCESS, TIP, ERROR
    }

    private final List<NotificationEnum> levels = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    public void add(NotificationEnum level, String message) {
        levels.add(level);
        messages.add(message);
    }

    public NotificationEnum getHighLevel() {
        NotificationEnum high = null;
        for (NotificationEnum l : levels) {
            if (high == null || l.ordinal() > high.ordinal()) {
                high = l;
            }
        }
        return high;
    }

    /**
     * Sets the message shown at the most severe level: when that level is the given one (or there
     * are no messages yet), its messages become just this one.
     */
    public void replace2HighLevelMsg(NotificationEnum level, String message) {
        NotificationEnum high = getHighLevel();
        if (high != null && high != level) {
            return;
        }
        for (int i = levels.size() - 1; i >= 0; i--) {
            if (levels.get(i) == level) {
                levels.remove(i);
                messages.remove(i);
            }
        }
        add(level, message);
    }

    public boolean isSuccess() {
        NotificationEnum high = getHighLevel();
        return high == null || high == NotificationEnum.SUCCESS;
    }

    /** Shows the messages of the most severe level on the form. */
    public void notification(IFormView view) {
        NotificationEnum high = getHighLevel();
        if (high == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i) == high) {
                sb.append(sb.length() == 0 ? "" : "\n").append(messages.get(i));
            }
        }
        switch (high) {
            case ERROR:
                view.showErrorNotification(sb.toString());
                break;
            case TIP:
                view.showTipNotification(sb.toString());
                break;
            default:
                view.showSuccessNotification(sb.toString());
        }
    }
}
