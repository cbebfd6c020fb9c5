package kd.fi.bcm.spread.model.dao;

import java.io.Serializable;

/**
 * Reads and saves the rows of the extended data areas of a report: each area's rows are kept in its
 * extended data model, under the page and view point members and the organisation of the report.
 */
public class ExtDataHandleService implements Serializable {

    private static final long serialVersionUID = 1L;
    /** Area (original range) to the ids of the stored rows deleted on the page since the last save. */
    private java.util.Map oriPos2DelRows;
    /** Area (original range) to the name of the disabled extended data model it refers to. */
    private final java.util.Map<String, String> message = new java.util.LinkedHashMap<>();
    /** Areas of merged extended data groups, not saved or cleared on a merge organisation. */
    private final java.util.List<String> mergeMessage = new java.util.ArrayList<>();
    /** Areas (original range) that are locked and so not saved. */
    private final java.util.Set<String> lockAreas = new java.util.HashSet<>();

    /** Rows of an extended data area loaded per page: system property "bcm.ext.pagesize", 1000 when unset. */
    public static Integer getPageSizeSetting(long modelId) {
        return Integer.getInteger("bcm.ext.pagesize", 1000);
    }

    public java.util.Map<String, String> getMessage() {
        return message;
    }

    public java.util.List<String> getMergeMessage() {
        return mergeMessage;
    }

    public void putLockAreas(java.util.Set<String> lockedOriginalRanges) {
        lockAreas.addAll(lockedOriginalRanges);
    }

    /**
     * The stored rows of each extended data area of the spread, read by the spread's page and view
     * point members and the organisation (at most pageSize rows an area when pageSize is above 0).
     */
    public static java.util.List<kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo> queryExtDataByDataSet(boolean withFloat, kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String modelShowNumber, kd.fi.bcm.business.olap.OrgRelaMembSupplier orgSupplier, boolean onlyFirstPage, int pageSize) {
        java.util.List<DataModelDataSetInfo> result = new java.util.ArrayList<>();
        // The next page of one area: the area chosen, the data sets kept and how far each was read.
        Object selected = kd.bos.cache.ThreadCache.get("selectoriginRange");
        java.util.Map<String, String> cacheIds = (java.util.Map<String, String>) kd.bos.cache.ThreadCache.get("datamodel2datasetcacheid");
        java.util.Map<String, Object> cursors = (java.util.Map<String, Object>) kd.bos.cache.ThreadCache.get("originRange2Cursors");
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo pos : spreadManager.getAreaManager().getPostionInfoSet()) {
            kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo ext = pos.getExtendInfo();
            if (ext == null || selected != null && !selected.equals(pos.getOriginalAreaRange())) {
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
            DataModelDataSetInfo info = new DataModelDataSetInfo();
            if (onlyFirstPage && pageSize > 0) {
                // Loaded a page at a time: the data set is kept until its last page is read.
                String cacheId = cacheIds == null ? null : cacheIds.get(pos.getOriginalAreaRange());
                kd.bos.algo.CachedDataSet cached = cacheId == null ? null : kd.bos.algo.Algo.getCacheDataSet(cacheId);
                int cursor = 0;
                if (cached == null) {
                    try (kd.bos.algo.DataSet ds = kd.fi.bcm.business.extdata.ExtDataServiceHelper.queryDataset(query)) {
                        cached = ds.cache(new kd.bos.algo.CacheHint());
                    }
                } else if (cursors != null && cursors.get(pos.getOriginalAreaRange()) != null) {
                    cursor = Integer.parseInt(cursors.get(pos.getOriginalAreaRange()).toString());
                }
                int end = Math.min(cursor + pageSize, cached.getRowCount());
                for (java.util.Iterator<kd.bos.algo.Row> it = cached.iterator(cursor, end); it.hasNext();) {
                    rows.add(edRow(it.next(), fields));
                }
                info.cursor = end;
                if (end < cached.getRowCount()) {
                    info.cacheId = cached.getCacheId();
                } else {
                    cached.close();
                }
            } else {
                try (kd.bos.algo.DataSet ds = kd.fi.bcm.business.extdata.ExtDataServiceHelper.queryDataset(query)) {
                    for (kd.bos.algo.Row row : ds) {
                        if (pageSize > 0 && rows.size() >= pageSize) {
                            break;
                        }
                        rows.add(edRow(row, fields));
                    }
                }
            }
            info.positionInfo = pos;
            info.edResultSet = new kd.fi.bcm.business.extdata.sql.EDResultSet(rows);
            result.add(info);
        }
        return result;
    }

    private static kd.fi.bcm.business.extdata.sql.EDRow edRow(kd.bos.algo.Row row, java.util.Map<String, String> fields) {
        java.util.Map<String, Object> values = new java.util.HashMap<>();
        fields.forEach((col, field) -> values.put(col, row.get(field)));
        return new kd.fi.bcm.business.extdata.sql.EDRow(row.get("id"), values);
    }

    public static java.util.List<kd.fi.bcm.spread.model.dao.ExtDataHandleService.DataModelDataSetInfo> queryExtDataByDataSet(boolean withFloat, kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String modelShowNumber, kd.fi.bcm.business.olap.OrgRelaMembSupplier orgSupplier, boolean onlyFirstPage, Object mergeMode, int pageSize, boolean keepDataSet) {
        return queryExtDataByDataSet(withFloat, spreadManager, modelShowNumber, orgSupplier, onlyFirstPage, pageSize);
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

    /**
     * Whether the area's rows may be saved for the organisation: an area of a merged extended data
     * group only on an organisation without members below it.
     */
    public static boolean checkMergeOrgSave(kd.fi.bcm.business.olap.OrgRelaMembSupplier orgSupplier, kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        if (orgSupplier == null || position.getExtendInfo() == null
                || !kd.fi.bcm.business.extdata.ExtDataUtil.getExtInMergeGroups(orgSupplier.get_modelId()).contains(position.getExtendInfo().getExtGroup())) {
            return true;
        }
        kd.fi.bcm.common.cache.IDNumberTreeNode org = kd.fi.bcm.common.cache.MemberReader.findMemberById(orgSupplier.get_modelId(),
                "bcm_entitymembertree", orgSupplier.get_mainOrgId());
        return org == null || org.isLeaf();
    }

    /** The rows are kept under the report's own organisation, whatever organisation the page shows. */
    public static void correctFilter(kd.fi.bcm.business.olap.OrgRelaMembSupplier orgSupplier, kd.fi.bcm.business.extdata.sql.EDSaveComInfo saveInfo) {
        if (orgSupplier != null && orgSupplier.getMainOrgNumber() != null) {
            saveInfo.addfixedDimension(kd.fi.bcm.common.enums.DimTypesEnum.ENTITY.getNumber(), orgSupplier.getMainOrgNumber());
        }
    }

    public void setOriPos2DelRows(java.util.Map deletedRowsByOriginalRange) {
        this.oriPos2DelRows = deletedRowsByOriginalRange;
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

    /** Area (original range) to the id of the data set kept for its next pages (areas read to the end have none). */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String,String> transDataSetInfo2DataModelNumCacheId(Object dataSetInfos) {
        java.util.Map<String, String> result = new java.util.HashMap<>();
        for (DataModelDataSetInfo info : (java.util.List<DataModelDataSetInfo>) dataSetInfos) {
            if (info.cacheId != null) {
                result.put(info.positionInfo.getOriginalAreaRange(), info.cacheId);
            }
        }
        return result;
    }

    /** Area (original range) to how many rows of its kept data set were read. */
    @SuppressWarnings("unchecked")
    public static java.util.Map<String,Integer> transDataSetInfo2OriginRange2Cursors(Object dataSetInfos) {
        java.util.Map<String, Integer> result = new java.util.HashMap<>();
        for (DataModelDataSetInfo info : (java.util.List<DataModelDataSetInfo>) dataSetInfos) {
            if (info.cacheId != null) {
                result.put(info.positionInfo.getOriginalAreaRange(), info.cursor);
            }
        }
        return result;
    }

    /**
     * Deletes the stored rows of each extended data area of the report (under its page and view point
     * members and organisation); areas of disabled models and merged areas on a merge organisation are
     * told, not cleared.
     */
    public void clearExtData(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String modelShowNumber, kd.fi.bcm.business.olap.IRelaMembSupplier orgSupplier) {
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo pos : spreadManager.getAreaManager().getPostionInfoSet()) {
            kd.fi.bcm.business.extdata.sql.EDSaveComInfo info = saveInfo(spreadManager, modelShowNumber, orgSupplier, pos);
            if (info != null) {
                kd.fi.bcm.business.extdata.ExtDataServiceHelper.deleteDataByIds(modelShowNumber, info.getExtModelNumber(), storedIds(modelShowNumber, info, orgSupplier, pos));
            }
        }
    }

    /**
     * Saves the rows of each extended data area of the report that is not locked: a row read from the
     * store is updated by its id, a new row added, the rows deleted on the page removed.
     */
    public void saveExtData(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String modelShowNumber, kd.fi.bcm.business.olap.IRelaMembSupplier orgSupplier, java.util.Map<String,String> dataModelNum2CacheId) {
        kd.fi.bcm.spread.domain.view.Sheet sheet = spreadManager.getBook().getSheet(0);
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo pos : spreadManager.getAreaManager().getPostionInfoSet()) {
            if (pos.getExtendInfo() == null || lockAreas.contains(pos.getOriginalAreaRange())) {
                continue;
            }
            kd.fi.bcm.business.extdata.sql.EDSaveComInfo info = saveInfo(spreadManager, modelShowNumber, orgSupplier, pos);
            if (info == null) {
                continue;
            }
            kd.fi.bcm.common.util.RangeModel area = new kd.fi.bcm.common.util.RangeModel(pos.getAreaRange());
            java.util.List<String> dims = pos.getExtendInfo().getFloatDimNums();
            // The columns are named by the header row above the area (the area's first row when it starts at the top).
            int headerRow = area.getY_start() >= 1 ? area.getY_start() - 1 : area.getY_start();
            java.util.List<String> cols = new java.util.ArrayList<>();
            java.util.List<String> dimCols = new java.util.ArrayList<>();
            java.util.Map<String, Integer> colIndex = new java.util.HashMap<>();
            for (kd.fi.bcm.spread.domain.Cell head : sheet.getRow(headerRow)) {
                String col = head.getEXTColNumber();
                if (col.isEmpty() || head.getCol() < area.getX_start() || head.getCol() > area.getX_end()) {
                    continue;
                }
                colIndex.put(col, head.getCol());
                (dims.contains(col) ? dimCols : cols).add(col);
            }
            info.setCols(cols.toArray(new String[0]));
            info.setDims(dimCols.toArray(new String[0]));
            for (int row = area.getY_start(); row <= area.getY_end(); row++) {
                Object[] values = new Object[cols.size()];
                String[] dimValues = new String[dimCols.size()];
                boolean filled = false;
                long pkId = 0L;
                for (int i = 0; i < cols.size(); i++) {
                    kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(row, colIndex.get(cols.get(i)));
                    values[i] = cell.getValue();
                    filled |= !cell.isNullValue();
                    pkId = pkId != 0L ? pkId : cell.getEXTROWPKID();
                }
                for (int i = 0; i < dimCols.size(); i++) {
                    kd.fi.bcm.spread.domain.Cell cell = sheet.getCell(row, colIndex.get(dimCols.get(i)));
                    String member = cell.getMemberFromUserObjectDimNumbers().get(dimCols.get(i));
                    dimValues[i] = member != null ? member : cell.isNullValue() ? null : cell.valueToString();
                    filled |= dimValues[i] != null;
                    pkId = pkId != 0L ? pkId : cell.getEXTROWPKID();
                }
                if (pkId != 0L) {
                    info.putUpdateValues(pkId, values, dimValues);
                } else if (filled) {
                    info.addValue(values, dimValues);
                }
            }
            java.util.List<Long> deleted = new java.util.ArrayList<>();
            Object ids = oriPos2DelRows == null ? null : oriPos2DelRows.get(pos.getOriginalAreaRange());
            if (ids instanceof java.util.Collection) {
                for (Object id : (java.util.Collection<?>) ids) {
                    deleted.add(Long.valueOf(id.toString()));
                }
            }
            save(modelShowNumber, info, deleted);
        }
    }

    /**
     * Saves the rows that the Excel client sends for one area: the deleted ones removed, the others
     * updated or added, under the report's organisation.
     */
    public static void saveExtDatasForExcelClient(String modelShowNumber, kd.fi.bcm.business.olap.IRelaMembSupplier orgSupplier, kd.fi.bcm.spread.domain.view.builder.PositionInfo position, kd.fi.bcm.business.extdata.sql.EDSaveComInfo saveInfo, java.util.List<String> sourceOrgs, java.util.List<String> extCols, java.util.List<Long> deletedRowIds) {
        if (orgSupplier instanceof kd.fi.bcm.business.olap.OrgRelaMembSupplier) {
            kd.fi.bcm.business.olap.OrgRelaMembSupplier org = (kd.fi.bcm.business.olap.OrgRelaMembSupplier) orgSupplier;
            if (!checkMergeOrgSave(org, position)) {
                return;
            }
            correctFilter(org, saveInfo);
        }
        java.util.List<Long> deleted = new java.util.ArrayList<>();
        if (deletedRowIds != null) {
            for (Object id : deletedRowIds) {
                deleted.add(Long.valueOf(id.toString()));
            }
        }
        save(modelShowNumber, saveInfo, deleted);
    }

    private static void save(String modelShowNumber, kd.fi.bcm.business.extdata.sql.EDSaveComInfo info, java.util.List<Long> deletedRowIds) {
        try (kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.required()) {
            try {
                kd.fi.bcm.business.extdata.ExtDataServiceHelper.deleteDataByIds(modelShowNumber, info.getExtModelNumber(), deletedRowIds);
                kd.fi.bcm.business.extdata.ExtDataServiceHelper.saveData(info);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * What the area's rows are kept under (the fixed members of the page and view point and the
     * organisation); null, with the reason told, when the area's model is disabled or the area may not
     * be saved for the organisation.
     */
    private kd.fi.bcm.business.extdata.sql.EDSaveComInfo saveInfo(kd.fi.bcm.spread.domain.view.SpreadManager spreadManager, String modelShowNumber,
            kd.fi.bcm.business.olap.IRelaMembSupplier orgSupplier, kd.fi.bcm.spread.domain.view.builder.PositionInfo pos) {
        kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo ext = pos.getExtendInfo();
        if (ext == null) {
            return null;
        }
        kd.fi.bcm.business.olap.OrgRelaMembSupplier org = orgSupplier instanceof kd.fi.bcm.business.olap.OrgRelaMembSupplier
            ? (kd.fi.bcm.business.olap.OrgRelaMembSupplier) orgSupplier : null;
        Object modelId = org != null ? org.get_modelId() : kd.fi.bcm.common.cache.MemberReader.findModelIdByShowNum(modelShowNumber);
        String disabled = kd.fi.bcm.business.extdata.ExtDataUtil.getAllDisableEXTModel(modelId).get(ext.getExtModelNumber());
        if (disabled != null) {
            message.put(pos.getOriginalAreaRange(), disabled);
            return null;
        }
        if (!checkMergeOrgSave(org, pos)) {
            mergeMessage.add(pos.getOriginalAreaRange());
            return null;
        }
        kd.fi.bcm.business.extdata.sql.EDSaveComInfo info = new kd.fi.bcm.business.extdata.sql.EDSaveComInfo(modelShowNumber, ext.getExtGroup(), ext.getExtModelNumber());
        java.util.List<Tuple<String, String>> tuples = MDDataHandleService.genTuples(spreadManager.getFilter().getPageDomain());
        tuples.addAll(MDDataHandleService.genTuples(spreadManager.getFilter().getViewPointDomain()));
        for (Tuple<String, String> t : tuples) {
            if (kd.fi.bcm.business.extdata.ExtDataUtil.fixDims.contains(t.k)) {
                info.addfixedDimension(t.k, t.v);
            }
        }
        correctFilter(org, info);
        return info;
    }

    /** The ids of the rows stored under what the area is kept under. */
    private static java.util.List<Long> storedIds(String modelShowNumber, kd.fi.bcm.business.extdata.sql.EDSaveComInfo info,
            kd.fi.bcm.business.olap.IRelaMembSupplier orgSupplier, kd.fi.bcm.spread.domain.view.builder.PositionInfo pos) {
        kd.fi.bcm.business.extdata.sql.EdQueryComInfo query = new kd.fi.bcm.business.extdata.sql.EdQueryComInfo(modelShowNumber, info.getExtGroup() == null ? null : info.getExtGroup().toString(), info.getExtModelNumber());
        info.getFixDim().forEach((dim, member) -> query.addDimFilter(dim, new String[] {member}));
        java.util.List<Long> ids = new java.util.ArrayList<>();
        try (kd.bos.algo.DataSet ds = kd.fi.bcm.business.extdata.ExtDataServiceHelper.queryDataset(query)) {
            for (kd.bos.algo.Row row : ds) {
                ids.add(Long.valueOf(row.get("id").toString()));
            }
        }
        return ids;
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
        /** The data set kept for the area's next pages (null when all its rows were read). */
        public String cacheId;
        /** How many rows of the kept data set were read. */
        public int cursor;
    }
}
