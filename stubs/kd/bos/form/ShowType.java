// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal(0), NonModal(1), MainNewTabPage(2), NewTabPage(3), InContainer(4), Floating(5), NewWindow(6), InCurrentForm(7);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
