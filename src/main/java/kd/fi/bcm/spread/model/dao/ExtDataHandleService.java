// Whole engine (the engine that reads and saves extended data model rows): its members are here so that callers compile; its behaviour is not worked out.
package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

public class ExtDataHandleService implements Serializable {

    private static final long serialVersionUID = 1L;
    private java.util.Map oriPos2DelRows;

    /** Rows of an extended data area loaded per page: system property "bcm.ext.pagesize", 1000 when unset. */
    public static Integer getPageSizeSetting(long modelId) {
        return Integer.getInteger("bcm.ext.pagesize", 1000);
    }

    public java.util.Map getMessage() {
        return null;
    }

    public java.util.List getMergeMessage() {
        return null;
    }

    public void putLockAreas(java.util.Set<String> p0) {
        
    }

    /**
     * The stored rows of each extended data area of the spread, read by the spread's page and view
     * point members and the organisation (at most pageSize rows an area when pageSize is above 0).
     */
    public static java.util.List<kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo> queryExtDataByDataSet(boolean withFloat, kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String modelShowNumber, kd.fi.bcm.business.olap.OrgRelaMembSupplier orgSupplier, boolean onlyFirstPage, int pageSize) {
        java.util.List<DataModelDataSetInfo> result = new java.util.ArrayList<>();
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo pos : spreadManager.getAreaManager().getPostionInfoSet()) {
            kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo ext = pos.getExtendInfo();
            if (ext == null) {
                continue;
            }
            kd.fi.bcm.business.extdata.sql.EdQueryComInfo query = new kd.fi.bcm.business.extdata.sql.EdQueryComInfo(modelShowNumber, ext.getExtGroup(), ext.getExtModelNumber());
            for (Tuple<String, String> t : MDDataHandleService.genTuples(spreadManager.getFilter().getViewPointDomain())) {
                query.addDimFilter(t.k, new String[] {t.v});
            }
            for (Tuple<String, String> t : MDDataHandleService.genTuples(spreadManager.getFilter().getPageDomain())) {
                query.addDimFilter(t.k, new String[] {t.v});
            }
            if (orgSupplier != null) {
                query.addDimFilter(kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber(), new String[] {orgSupplier.getMainOrgNumber()});
            }
            java.util.List<String> cols = ext.getCols(withFloat);
            query.setExtselects(cols.toArray(new String[0]));
            Long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByShowNum(modelShowNumber);
            java.util.Map<String, String> fields = new kd.fi.bcm.business.extdata.ExtFieldMappedService(modelId, ext.getExtGroup())
                .getColsFieldMapped(cols.toArray(new String[0]));
            java.util.List<kd.fi.bcm.business.extdata.sql.EDRow> rows = new java.util.ArrayList<>();
            try (kd.bos.algo.DataSet ds = kd.fi.bcm.business.extdata.ExtDataServiceHelper.queryDataset(query)) {
                for (kd.bos.algo.Row row : ds) {
                    if (pageSize > 0 && rows.size() >= pageSize) {
                        break;
                    }
                    java.util.Map<String, Object> values = new java.util.HashMap<>();
                    fields.forEach((col, field) -> values.put(col, row.get(field)));
                    rows.add(new kd.fi.bcm.business.extdata.sql.EDRow(row.get("id"), values));
                }
            }
            DataModelDataSetInfo info = new DataModelDataSetInfo();
            info.positionInfo = pos;
            info.edResultSet = new kd.fi.bcm.business.extdata.sql.EDResultSet(rows);
            result.add(info);
        }
        return result;
    }

    public static java.util.List<kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo> queryExtDataByDataSet(boolean p0, kd.fi.bcm.spread.domain.view.SpreadManager p1, String p2, kd.fi.bcm.business.olap.OrgRelaMembSupplier p3, boolean p4, Object mergeMode, int p5, boolean p6) {
        return queryExtDataByDataSet(p0, p1, p2, p3, p4, p5);
    }

    /** How many rows of the area, from its first, hold a value in some cell (the last such row counts). */
    public static int getHasDataRowMaxCount(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        kd.fi.bcm.common.util.RangeModel area = new kd.fi.bcm.common.util.RangeModel(position.getAreaRange());
        int[] last = {-1};
        spreadManager.getBook().getSheet(0).iteratorRangeCells(area, cell -> {
            if (!cell.isNullValue()) {
                last[0] = Math.max(last[0], cell.getRow());
            }
        });
        return last[0] < 0 ? 0 : last[0] - area.getY_start() + 1;
    }

    public static boolean checkMergeOrgSave(kd.fi.bcm.business.olap.OrgRelaMembSupplier p0, kd.fi.bcm.spread.domain.view.builder.PositionInfo p1) {
        return false;
    }

    public static void correctFilter(kd.fi.bcm.business.olap.OrgRelaMembSupplier p0, kd.fi.bcm.business.extdata.sql.EDSaveComInfo p1) {
        
    }

    public void setOriPos2DelRows(java.util.Map p0) {
        this.oriPos2DelRows = p0;
    }

    /** Area to rows of what {@link #queryExtDataByDataSet} read. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.business.extdata.sql.EDResultSet> transDataSetInfo2PResult(Object dataSetInfos) {
        java.util.Map<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.business.extdata.sql.EDResultSet> result = new java.util.LinkedHashMap<>();
        for (DataModelDataSetInfo info : (java.util.List<DataModelDataSetInfo>) dataSetInfos) {
            result.put(info.positionInfo, info.edResultSet);
        }
        return result;
    }

    public static java.util.Map<String,String> transDataSetInfo2DataModelNumCacheId(Object p0) {
        return null;
    }

    public static java.util.Map<String,Integer> transDataSetInfo2OriginRange2Cursors(Object p0) {
        return null;
    }

    public void clearExtData(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, kd.fi.bcm.business.olap.IRelaMembSupplier p2) {
        
    }

    public void saveExtData(kd.fi.bcm.spread.domain.view.SpreadManager p0, String p1, kd.fi.bcm.business.olap.IRelaMembSupplier p2, java.util.Map<String,String> p3) {
        
    }

    public static void saveExtDatasForExcelClient(String p0, kd.fi.bcm.business.olap.IRelaMembSupplier p1, kd.fi.bcm.spread.domain.view.builder.PositionInfo p2, kd.fi.bcm.business.extdata.sql.EDSaveComInfo p3, java.util.List<String> p4, java.util.List<String> p5, java.util.List<Long> p6) {
        
    }

    /** Area to stored rows of each extended data area of the spread (all rows). */
    public static java.util.Map<kd.fi.bcm.spread.domain.view.builder.PositionInfo, kd.fi.bcm.business.extdata.sql.EDResultSet> queryExtData(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String modelShowNumber, kd.fi.bcm.business.olap.IRelaMembSupplier orgSupplier) {
        kd.fi.bcm.business.olap.OrgRelaMembSupplier org = orgSupplier instanceof kd.fi.bcm.business.olap.OrgRelaMembSupplier
            ? (kd.fi.bcm.business.olap.OrgRelaMembSupplier) orgSupplier : null;
        return transDataSetInfo2PResult(queryExtDataByDataSet(true, spreadManager, modelShowNumber, org, false, -1));
    }

    /** The rows of an extended data model read for one data area. */
    public static class DataModelDataSetInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        public kd.fi.bcm.spread.domain.view.builder.PositionInfo positionInfo;
        public kd.fi.bcm.business.extdata.sql.EDResultSet edResultSet;
    }
}
