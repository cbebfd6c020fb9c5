// Whole engine (the floating-row expansion engine): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.formplugin.report.floatreport;

import java.io.Serializable;

public class AutoFloatLogicImpl implements Serializable {

    private static final long serialVersionUID = 1L;
    private kd.fi.bcm.business.olap.IRelaMembSupplier periodSupplier;
    private long schemeId;
    private kd.fi.bcm.business.olap.IRelaMembSupplier relaMembSupplier;
    public static boolean isRev;

    public AutoFloatLogicImpl(Object p0) {
    }

    public AutoFloatLogicImpl(Object p0, kd.bos.form.IFormView p1, boolean p2) {
    }

    public AutoFloatLogicImpl() {
    }

    public void setPeriodSupplier(kd.fi.bcm.business.olap.IRelaMembSupplier p0) {
        this.periodSupplier = p0;
    }

    public void setSchemeId(long p0) {
        this.schemeId = p0;
    }

    public void autoFloat(boolean p0, boolean p1, String p2) {
        
    }

    public static void clearNoDataRC(kd.fi.bcm.spread.domain.view.SpreadManager p0, Object p1) {
        
    }

    private static final ThreadLocal<java.util.Map<Long, Integer>> PAGE_SIZE = ThreadLocal.withInitial(java.util.HashMap::new);

    /** Rows of a floating area loaded per page: the size set for this thread, else "bcm.float.pagesize" (1000). */
    public static int getPageSizeSetting(long modelId) {
        Integer size = PAGE_SIZE.get().get(modelId);
        return size != null ? size : Integer.getInteger("bcm.float.pagesize", 1000);
    }

    public static void setThreadPageSizeSetting(long modelId, int size) {
        PAGE_SIZE.get().put(modelId, size);
    }

    public void nextPageFloat(boolean p0, int p1, int p2) {
        
    }

    public Object getNextRangeModel() {
        return null;
    }

    public void setRelaMembSupplier(kd.fi.bcm.business.olap.IRelaMembSupplier p0) {
        this.relaMembSupplier = p0;
    }

    /** A data area and floating part that inserted or removed rows (or columns) hit, with those rows. */
    public static class FMatchBaseInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final kd.fi.bcm.spread.domain.view.builder.PositionInfo position;
        private final kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo basePoint;
        private final java.util.List<Integer> rowOrcols;
        private boolean onlyOneRowCol;

        public FMatchBaseInfo(kd.fi.bcm.spread.domain.view.builder.PositionInfo position,
                kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo basePoint, java.util.List<Integer> rowOrcols) {
            this.position = position;
            this.basePoint = basePoint;
            this.rowOrcols = rowOrcols;
        }

        public kd.fi.bcm.spread.domain.view.builder.PositionInfo getPosition() {
            return position;
        }

        public kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo getBasePoint() {
            return basePoint;
        }

        public java.util.List<Integer> getRowOrcols() {
            return rowOrcols;
        }

        public boolean isOnlyOneRowCol() {
            return onlyOneRowCol;
        }

        public void setOnlyOneRowCol(boolean onlyOneRowCol) {
            this.onlyOneRowCol = onlyOneRowCol;
        }
    }

    /**
     * A floating part after rows (or columns) were inserted or removed: its range, how many were
     * inserted, its direction, its range before and now, and the deleted lines.
     */
    public static class FloatArea implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String range;
        private final int insertSize;
        private final boolean directHoriz;
        private final String originalDynaRange;
        private final String dynaRange;
        private final java.util.List<Integer> deleteData;
        private boolean del_pre = true;

        public FloatArea(String range, int insertSize, boolean directHoriz, String originalDynaRange, String dynaRange,
                java.util.List<Integer> deleteData) {
            this.range = range;
            this.insertSize = insertSize;
            this.directHoriz = directHoriz;
            this.originalDynaRange = originalDynaRange;
            this.dynaRange = dynaRange;
            this.deleteData = deleteData;
        }

        public String getRange() {
            return range;
        }

        public int getInsertSize() {
            return insertSize;
        }

        public boolean isDirectHoriz() {
            return directHoriz;
        }

        public String getOriginalDynaRange() {
            return originalDynaRange;
        }

        public String getDynaRange() {
            return dynaRange;
        }

        public java.util.List<Integer> getDeleteData() {
            return deleteData;
        }

        /** Whether the part floats left to right (columns). */
        public boolean isCol() {
            return directHoriz;
        }

        /** Whether lines were inserted into or deleted from the part. */
        public boolean isHasFloat() {
            return insertSize > 0 || deleteData != null && !deleteData.isEmpty();
        }

        public java.util.List<Integer> getDeledata() {
            return deleteData == null ? new java.util.ArrayList<>() : deleteData;
        }

        /** Lines inserted (filled from the data). */
        public int getRowMapSize() {
            return insertSize;
        }

        public int getFloatSize() {
            return insertSize;
        }

        private int[] bounds(String r) {
            kd.fi.bcm.common.util.RangeModel m = new kd.fi.bcm.common.util.RangeModel(r);
            return directHoriz ? new int[] {m.getX_start(), m.getX_end()} : new int[] {m.getY_start(), m.getY_end()};
        }

        /** First line (row, or column when floating left to right) of the part as set in the template. */
        public int getOriginalStartIndex() {
            return bounds(originalDynaRange)[0];
        }

        /** Last line of the part as set in the template. */
        public int getOriginalendIndex() {
            return bounds(originalDynaRange)[1];
        }

        public int getOriginalStartIndex_report() {
            return getOriginalStartIndex();
        }

        public int getOriginalendIndex_report() {
            return getOriginalendIndex();
        }

        /** Last line of the part now. */
        public int getDynaEndindex() {
            return bounds(dynaRange)[1];
        }

        public String getAreaSimpleInfo() {
            return "FloatArea(" + range + ", original " + originalDynaRange + ", now " + dynaRange + ", inserted "
                + insertSize + ", deleted " + getDeledata() + (directHoriz ? ", columns)" : ", rows)");
        }

        /** Whether lines before the part are deleted too. */
        public boolean isDel_pre() {
            return del_pre;
        }

        public void setDel_pre(boolean delPre) {
            this.del_pre = delPre;
        }
    }
}
