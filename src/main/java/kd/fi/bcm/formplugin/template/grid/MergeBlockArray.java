/*
 * ArrayList of ColumnMergeBlock with a fixed serialVersionUID.
 */
package kd.fi.bcm.formplugin.template.grid;

import java.util.ArrayList;

public class MergeBlockArray extends ArrayList<ColumnMergeBlock> {
    private static final long serialVersionUID = 1L;

}
