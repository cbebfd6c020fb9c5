// Stand-in for the host platform: the buttons a message box offers.
package kd.bos.form;

public enum MessageBoxOptions {
    None(-1), OK(0), OKCancel(1), YesNo(3), YesNoCancel(4), Toast(5);

    private final int value;

    MessageBoxOptions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
