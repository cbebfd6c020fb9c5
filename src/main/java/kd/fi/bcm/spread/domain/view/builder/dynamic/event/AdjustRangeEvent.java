package kd.fi.bcm.spread.domain.view.builder.dynamic.event;

import java.io.Serializable;

/**
 * Rows or columns inserted or deleted on the sheet, for the data areas to move their ranges:
 * at {@code position} (from 0), {@code operation} 0 rows / 1 columns, {@code size} positive for
 * inserted, negative for deleted.
 */
public class AdjustRangeEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int position;
    private final int operation;
    private final int size;
    private boolean check;
    private boolean rev;
    private boolean undo;

    public AdjustRangeEvent(int position, int operation, int size) {
        this.position = position;
        this.operation = operation;
        this.size = size;
    }

    public AdjustRangeEvent(Integer position, int operation, int size) {
        this(position.intValue(), operation, size);
    }

    public int getPosition() {
        return position;
    }

    public int getOperation() {
        return operation;
    }

    public boolean isRow() {
        return operation == 0;
    }

    public int getSize() {
        return size;
    }

    /** Whether the change must be checked against the areas before it is made. */
    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /** Whether the change is applied in reverse. */
    public boolean isRev() {
        return rev;
    }

    public void setRev(boolean rev) {
        this.rev = rev;
    }

    /** Whether the change undoes an earlier one. */
    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    /** The change in rows (or columns) to apply, with rev taken into account. */
    public int getEffectiveSize() {
        return rev ? -size : size;
    }
}
