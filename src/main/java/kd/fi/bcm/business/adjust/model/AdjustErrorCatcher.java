package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * Collects the problems found while checking the rows of an adjustment (row index, -1 for the
 * whole bill) and reports them together.
 */
public class AdjustErrorCatcher {

    private final IFormView view;
    private final Map<Integer, List<String>> messages = new TreeMap<>();

    public AdjustErrorCatcher(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /** A message for the row; no message (null) adds nothing. */
    public void collectMsg(int row, Object message) {
        if (message != null) {
            messages.computeIfAbsent(row, r -> new ArrayList<>(2)).add(String.valueOf(message));
        }
    }

    public void collectErrorMsg(int row, String message) {
        collectMsg(row, message);
    }

    public boolean isSuccess() {
        return messages.isEmpty();
    }

    public boolean needThrow() {
        return !messages.isEmpty();
    }

    /** Forgets what was collected, before a new check. */
    public void pull() {
        messages.clear();
    }

    /** The collected problems, one line per row ("row n: ..."; bill-level ones first). */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        messages.forEach((row, list) -> {
            for (String m : list) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                if (row >= 0) {
                    sb.append(row + 1).append(": ");
                }
                sb.append(m);
            }
        });
        return sb.toString();
    }

    /** Throws the collected problems, if any, and forgets them. */
    public void throwError() {
        if (needThrow()) {
            String message = getMessage();
            pull();
            throw new KDBizException(message);
        }
    }
}
