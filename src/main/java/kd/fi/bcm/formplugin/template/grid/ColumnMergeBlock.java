/*
 * Chains the cells of a column into merge blocks: an equal cell merges into the current block, and
 * a different cell starts the next block.
 */
package kd.fi.bcm.formplugin.template.grid;

public class ColumnMergeBlock {
    private CellInfo self;
    private ColumnMergeBlock next;

    public ColumnMergeBlock(CellInfo cell) {
        this.self = cell;
    }

    public CellInfo getSelf() {
        return this.self;
    }

    public ColumnMergeBlock getNext() {
        return this.next;
    }

    /**
     * Returns true when cell equals self; otherwise it sets next to a new block and returns false.
     */
    public boolean verticalMergeCell(CellInfo cell) {
        boolean result = true;
        if (!self.equals(cell)) {
            next = new ColumnMergeBlock(cell);
            result = false;
        }

        return result;
    }

}
