// Stand-in for the host platform: helper that inserts text into a formula field at its cursor.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

/**
 * The page does not send a cursor here, so the cursor of a formula field is kept in the view's
 * page cache: at the end of the text until an insert moves it behind what was inserted.
 */
public final class FormulaEditHelper {
    private static final String CURSOR = "formulaedit_cursor_";

    private FormulaEditHelper() {
    }

    /** The cursor of the formula field, within its text. */
    public static int getCursorIndex(IFormView view, String key, String textFieldKey) {
        String text = text(view, textFieldKey);
        String cached = view.getPageCache().get(CURSOR + textFieldKey);
        int cursor = cached == null ? text.length() : Integer.parseInt(cached);
        return Math.min(Math.max(cursor, 0), text.length());
    }

    /** Inserts the expression at the field's cursor; the cursor moves behind it. */
    public static void insertExpression(IFormView view, String key, String textFieldKey, String expression) {
        if (expression == null) {
            return;
        }
        String text = text(view, textFieldKey);
        int cursor = getCursorIndex(view, key, textFieldKey);
        view.getModel().setValue(textFieldKey, text.substring(0, cursor) + expression + text.substring(cursor));
        view.getPageCache().put(CURSOR + textFieldKey, String.valueOf(cursor + expression.length()));
    }

    /** The text with the characters inserted at the index (at the end when out of range). */
    public static String insertCharacter(String text, String characters, int index) {
        String base = text == null ? "" : text;
        int at = index < 0 || index > base.length() ? base.length() : index;
        return base.substring(0, at) + characters + base.substring(at);
    }

    private static String text(IFormView view, String textFieldKey) {
        Object value = view.getModel().getValue(textFieldKey);
        return value == null ? "" : value.toString();
    }
}
