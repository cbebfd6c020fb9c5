// Stand-in for the host platform: the answer given to a message box.
package kd.bos.form;

public enum MessageBoxResult {
    None(0), OK(1), Cancel(2), Yes(6), No(7), CUSTOM(8);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MessageBoxResult forValue(int value) {
        for (MessageBoxResult r : values()) {
            if (r.value == value) {
                return r;
            }
        }
        return None;
    }

    public static MessageBoxResult forName(String name) {
        for (MessageBoxResult r : values()) {
            if (r.name().equalsIgnoreCase(name)) {
                return r;
            }
        }
        return None;
    }
}
