package kd.fi.bcm.formplugin.report.floatreport;

import java.io.Serializable;

/**
 * Floats the dynamic areas of the report open on a report page: each floating part of the page's
 * report spread gets a row (or column) for each member combination that the cube holds under the
 * page's organisation and period, through {@link AutoFloatWithoutViewHandle} on the page's spread and
 * template; the page shows it when it refreshes.
 */
public class AutoFloatLogicImpl implements Serializable {

    private static final long serialVersionUID = 1L;
    private kd.fi.bcm.business.olap.IRelaMembSupplier periodSupplier;
    private long schemeId;
    private kd.fi.bcm.business.olap.IRelaMembSupplier relaMembSupplier;
    /** Whether the parts float in reverse (new lines inserted before the insert point). */
    public static boolean isRev;
    private final kd.fi.bcm.formplugin.report.AbstractReportBasePlugin reportPlugin;
    private final kd.bos.form.IFormView view;
    private final boolean showTips;
    private kd.fi.bcm.common.util.RangeModel nextRangeModel;

    public AutoFloatLogicImpl(Object reportPlugin) {
        this(reportPlugin, null, false);
    }

    public AutoFloatLogicImpl(Object reportPlugin, kd.bos.form.IFormView view, boolean showTips) {
        this.reportPlugin = (kd.fi.bcm.formplugin.report.AbstractReportBasePlugin) reportPlugin;
        this.view = view;
        this.showTips = showTips;
    }

    public AutoFloatLogicImpl() {
        this(null);
    }

    public void setPeriodSupplier(kd.fi.bcm.business.olap.IRelaMembSupplier periodSupplier) {
        this.periodSupplier = periodSupplier;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    /** Floats every dynamic area of the page's report for the organisation (a consolidation report sorts by the scheme). */
    @SuppressWarnings("unchecked")
    public void autoFloat(boolean isCsl, boolean isBase64Model, String orgNumber) {
        kd.fi.bcm.spread.domain.view.SpreadManager sm = reportPlugin.getSpreadModel();
        AutoFloatWithoutViewHandle handle = new AutoFloatWithoutViewHandle(sm, reportPlugin.getTemplateModel());
        handle.setModelId(reportPlugin.getModelId());
        handle.setOrgSchemeId(schemeId);
        handle.setRelaMembSupplier(relaMembSupplier);
        handle.setPeriodSupplier(periodSupplier);
        AutoFloatWithoutViewHandle.cacheFloatType(sm.isHorizon() == 1);
        handle.autoFloat(isCsl, orgNumber);
    }

    /** Removes the floated lines of each dynamic area that hold members but no value (keeping the area's size as set in the template). */
    public static void clearNoDataRC(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, Object reportPlugin) {
        kd.fi.bcm.business.template.model.TemplateModel template = reportPlugin instanceof kd.fi.bcm.formplugin.report.AbstractReportBasePlugin
            ? ((kd.fi.bcm.formplugin.report.AbstractReportBasePlugin) reportPlugin).getTemplateModel() : null;
        new AutoFloatWithoutViewHandle(spreadManager, template).clearNoDataRC(spreadManager);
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

    /**
     * Floats the rows of the dynamic area at the selected cell (all of them: the float reads every
     * member combination of the area); the area's range is then the range to refresh. A cell outside
     * every dynamic area is told and nothing floats.
     */
    public void nextPageFloat(boolean isBase64Model, int row, int col) {
        kd.fi.bcm.spread.domain.view.builder.PositionInfo position = reportPlugin.getSpreadModel().getInAreaPositionByRow(row, col);
        if (position == null || position.getBasePoints() == null || position.getBasePoints().isEmpty()) {
            nextRangeModel = null;
            if (showTips && view != null) {
                view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("请先选中浮动数据区域的单元格，再点击显示更多数据。",
                    "AutoFloatLogicImpl_0", "fi-bcm-formplugin"));
            }
            return;
        }
        String orgNumber = relaMembSupplier instanceof kd.fi.bcm.business.olap.OrgRelaMembSupplier
            ? ((kd.fi.bcm.business.olap.OrgRelaMembSupplier) relaMembSupplier).getMainOrgNumber() : null;
        autoFloat(schemeId != 0L, isBase64Model, orgNumber);
        nextRangeModel = new kd.fi.bcm.common.util.RangeModel(position.getAreaRange());
    }

    /** The range of the area floated by the last {@link #nextPageFloat}, null when none was. */
    public Object getNextRangeModel() {
        return nextRangeModel;
    }

    public void setRelaMembSupplier(kd.fi.bcm.business.olap.IRelaMembSupplier relaMembSupplier) {
        this.relaMembSupplier = relaMembSupplier;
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
