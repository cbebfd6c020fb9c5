// Stand-in for the host platform: a click on a menu item of a background task in the task list.
package kd.bos.schedule.form.event;

public class ItemClickEventArgs extends ClickEventArgs {
    private static final long serialVersionUID = 1L;

    private final String itemKey;

    public ItemClickEventArgs(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
