/*
 * Writes extension-model data shown in a report back to the extension store, or deletes it, one
 * spread area at a time. mergeExtData gets each area's extension result set through queryExtData,
 * then buildSaveInfo fills an EDSaveComInfo with the page and view-point fixed dimensions and the
 * area's rows. clearExtData builds the same filters with no rows and deletes by them. Both skip
 * areas without extend info, areas whose extension model is disabled for the supplier's model, and
 * areas refused by checkMergeOrgSave. Each save or delete runs in a new transaction, and a failure
 * is rethrown as EDSaveException.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.Tuple;

public class ExtDataMergeUtil {

    /**
     * Runs the data-set query for the report cube, using the keep-entity or drop-entity merge mode
     * from the flag and the page size set for the cube's model, and indexes the returned result
     * sets by their area; if two data sets share a PositionInfo key, the later one wins.
     */
    private static Map<PositionInfo, EDResultSet> queryExtData(SpreadManager sm, String cube, IRelaMembSupplier<String, String> orgSupplier, boolean keepEntity){
        List<ExtDataHandleService.DataModelDataSetInfo> list = ExtDataHandleService.queryExtDataByDataSet(
                false,
                sm,
                cube,
                (OrgRelaMembSupplier) (Object) orgSupplier,
                false,
                keepEntity?ExtMergeEnum.KEEPENTITY:ExtMergeEnum.UNKEEPENTITY,
                ExtDataHandleService.getPageSizeSetting(MemberReader.findModelIdByNum(cube)), false);
        Map<PositionInfo, EDResultSet> pos2EDResult = new HashMap<>(16);
        for (ExtDataHandleService.DataModelDataSetInfo ds : list) {
            pos2EDResult.put(ds.positionInfo, ds.edResultSet);
        }
        return pos2EDResult;
    }

    /**
     * The org supplier must really be an OrgRelaMembSupplier, because it is cast to that type
     * throughout and any other type fails the cast.
     */
    public static void mergeExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier, boolean keepEntity) {
        Map<PositionInfo, EDResultSet> data = queryExtData(sm, showNumber, orgSupplier, keepEntity);
        // each ext model is saved only once
        Set<String> dataModelNumbers = new HashSet<>(16);
        for (Map.Entry<PositionInfo, EDResultSet> res : data.entrySet()) {
            EDResultSet re = res.getValue();
            // Areas with no fetched rows are skipped before their model is recorded, so a later
            // non-empty area of the same model can still be saved.
            if (re.getFetchSize() == 0) {
                continue;
            }

            Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) (Object) orgSupplier).get_modelId());
            PositionInfo posInfo = res.getKey();
            ExtendInfo extendInfo = posInfo.getExtendInfo();
            // The set add runs only after the null and disabled checks pass, and it comes before
            // the org check below, so if the first area of a model is refused, later areas of that
            // model are skipped too.
            if(extendInfo == null || disableExtModels.containsKey(extendInfo.getExtModelNumber()) ||
                    !dataModelNumbers.add(extendInfo.getExtModelNumber())) {
                continue;
            }

            EDSaveComInfo edSaveComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
            // Filters and rows are built before the org check, so this work is done even for an
            // area that is then skipped.
            buildSaveInfo(sm, (OrgRelaMembSupplier) (Object) orgSupplier, edSaveComInfo, posInfo, re, keepEntity);
            boolean canSave = ExtDataHandleService.checkMergeOrgSave((OrgRelaMembSupplier) (Object) orgSupplier, posInfo);
            if (!canSave) {
                continue;
            }
            // The keep-entity flag is stored after buildSaveInfo, which has already used it to
            // decide whether an Entity dimension column is added.
            edSaveComInfo.setKeepEntity(keepEntity);
            // Each area is saved in its own new transaction; on failure the transaction is marked
            // for rollback and the wrapped exception leaves the loop, so the areas after it are
            // not saved.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    ExtDataServiceHelper.saveData(edSaveComInfo);
                } catch (Exception e) {
                    th.markRollback();
                    throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."), new Object[0]);
                }
            }
        }
    }

    /**
     * Fills the save info in a fixed order: first the fixed dimensions from the page and
     * view-point filters, then correctFilter adjusts them for the org supplier, then the column
     * lists, and last the rows, whose value and dimension arrays follow the column lists set here.
     */
    private static void buildSaveInfo(SpreadManager sm, OrgRelaMembSupplier orgSupplier, EDSaveComInfo edSaveComInfo, PositionInfo posInfo, EDResultSet re, boolean keepEntity) {
        Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edSaveComInfo);
        mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edSaveComInfo));

        ExtDataHandleService.correctFilter(orgSupplier,edSaveComInfo);

        // Float dimensions of the area become dimension columns, and every other extend column
        // becomes a value column.
        List<String> mddColDims = posInfo.getExtendInfo().getFloatdims().stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList());
        List<String> extCols = posInfo.getExtendInfo().getCols().stream().filter(c -> !mddColDims.contains(c)).collect(Collectors.toList());

        // Column order follows the header row just above the area's first row, which is read from
        // the left part of the range (for "B5:F9", the cell "B5"); at row index 0 there is no row
        // above, so the first row itself is used.
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        int headerCol = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        List<String> headSeqMddCols = new ArrayList<>(16);
        List<String> headSeqExtCols = new ArrayList<>(16);
        // Cells without an extension column number are ignored, and columns that are in the lists
        // above but absent from the header are left out of the save.
        for (Cell cell : sm.getBook().getSheet(0).getRow(headerCol)) {
            if (cell.getEXTColNumber().isEmpty()) {
                continue;
            }
            if (mddColDims.contains(cell.getEXTColNumber())) {
                headSeqMddCols.add(cell.getEXTColNumber());
            } else if (extCols.contains(cell.getEXTColNumber())) {
                headSeqExtCols.add(cell.getEXTColNumber());
            }
        }
        // When the entity is kept, Entity is always a dimension column, appended last if the
        // header does not show it.
        if(keepEntity && !headSeqMddCols.contains("Entity")) {
            headSeqMddCols.add("Entity");
        }
        edSaveComInfo.setCols(headSeqExtCols.toArray(new String[0]));
        edSaveComInfo.setDims(headSeqMddCols.toArray(new String[0]));
        // For each result row, value columns take the original value and dimension columns take
        // the string value, looked up by the column numbers set above.
        re.iteratorRows(r -> {
            Object[] valueRow = new Object[edSaveComInfo.getCols().length];
            int i = 0;
            for (String c : edSaveComInfo.getCols()) {
                valueRow[i] = r.getOriginalValue(c);
                i++;
            }
            i = 0;
            String[] dimValueRow = new String[edSaveComInfo.getDims().length];
            for (String c : edSaveComInfo.getDims()) {
                dimValueRow[i] = r.getString(c);
                i++;
            }
            edSaveComInfo.addValue(valueRow, dimValueRow);
        });
    }

    /**
     * Splits a filter domain: members of dimensions listed in ExtDataUtil.fixDims go into the save
     * info as fixed dimensions, and all others come back as dimension-number to member-number
     * pairs, where a later member of the same dimension overwrites an earlier one.
     */
    private static Map<String, String> buildSaveFilter(Domain domain, EDSaveComInfo edSaveComInfo) {
        Map<String, String> mddDim = new LinkedHashMap<>(16);
        for (IDimension d : domain.getDimensions()) {
            for (IDimMember m : d.getMembers()) {
                if (ExtDataUtil.fixDims.contains(m.getDimension().getNumber())) {
                    buildFilter(edSaveComInfo, d.getNumber(), m.getNumber());
                } else {
                    mddDim.put(d.getNumber(), m.getNumber());
                }
            }
        }
        return mddDim;
    }

    /**
     * Process and audit-trail dimensions are always saved with the fixed members EIRpt and
     * EntityInput, whatever member the filter holds; other dimensions keep the filter's member.
     */
    private static void buildFilter(EDSaveComInfo edSaveComInfo, String dim, String value){
        if(DimTypesEnum.PROCESS.getNumber().equals(dim)){
            value = "EIRpt";
        }
        if(DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)){
            value = "EntityInput";
        }
        edSaveComInfo.addfixedDimension(dim, value);
    }

    /**
     * Deletes extension data for every area in the spread's area manager, not only areas with
     * fetched rows, and without the once-per-model set used when saving, so a model that spans
     * several areas is deleted once per area.
     */
    public static void clearExtData(SpreadManager sm, String showNumber, IRelaMembSupplier<String, String> orgSupplier) {
        Map<String, String> disableExtModels = ExtDataUtil.getAllDisableEXTModel(((OrgRelaMembSupplier) (Object) orgSupplier).get_modelId());
        List<String> extInMergeGroups = ExtDataUtil.getExtInMergeGroups(((OrgRelaMembSupplier) (Object) orgSupplier).get_modelId());
        Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = sm.getAreaManager().iterator();
        while (it.hasNext()) {
            Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry = it.next();
            PositionInfo posInfo = entry.getKey();

            ExtendInfo extendInfo = posInfo.getExtendInfo();
            if (extendInfo == null || disableExtModels.containsKey(extendInfo.getExtModelNumber())) {
                continue;
            }
            // The supplier's main organisation is looked up in the entity member tree; for a
            // non-leaf organisation, areas whose extension group is among the merge groups are
            // kept rather than cleared.
            IDNumberTreeNode member = MemberReader.findMemberById(((OrgRelaMembSupplier) (Object) orgSupplier).get_modelId(), "bcm_entitymembertree",
                    ((OrgRelaMembSupplier) (Object) orgSupplier).get_mainOrgId());
            if(!member.isLeaf() && extInMergeGroups.contains(extendInfo.getExtGroup())) {
                continue;
            }
            // Only fixed-dimension filters are set, so the delete is scoped by the page and
            // view-point members as adjusted by correctFilter.
            EDSaveComInfo edclearComInfo = new EDSaveComInfo(showNumber, extendInfo.getExtGroup(), extendInfo.getExtModelNumber());
            Map<String, String> mddPVDim = buildSaveFilter(sm.getFilter().getPageDomain(), edclearComInfo);
            mddPVDim.putAll(buildSaveFilter(sm.getFilter().getViewPointDomain(), edclearComInfo));
            ExtDataHandleService.correctFilter((OrgRelaMembSupplier) (Object) orgSupplier,edclearComInfo);
            boolean canSave = ExtDataHandleService.checkMergeOrgSave((OrgRelaMembSupplier) (Object) orgSupplier, posInfo);
            // As in mergeExtData, a refused area is skipped and later areas are still cleared.
            if (!canSave) {
                continue;
            }
            // As when saving, each delete runs in a new transaction, and a failure stops the
            // remaining areas.
            try (TXHandle th = TX.requiresNew()) {
                try {
                    ExtDataServiceHelper.deleteDataBySaveInfo(edclearComInfo);
                } catch (Exception e) {
                    th.markRollback();
                    throw new EDSaveException(e, new ErrorCode("", "Extend Data Error."), new Object[0]);
                }
            }
        }
    }
}
