/*
 * Imports single-dimension member mappings from an Excel sheet into bcm_issinglemap records for
 * one scheme and one dimension mapping. checkTemplate validates the flag cell and header row.
 * checkMemberData then screens data rows by import type, adding failures to the context's fail
 * list and passing row indexes to the context's check-pass set. removeNotExistMember queries
 * target and source members and caches them in the context's "tar" and "src" maps.
 * packDynamicObject reads those maps, so screening must run before importDbAndSpread, which builds
 * and saves one record per passing row inside a transaction and refreshes the mapping JSON.
 */
package kd.fi.bcm.formplugin.intergration.imports.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.MemberImportFailEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.intergration.imports.DimMapMemImportContext;
import kd.fi.bcm.formplugin.intergration.imports.IDimMapMemberImport;
import kd.fi.bcm.formplugin.intergration.imports.handle.DimMappingMemImportHandle;
import kd.fi.bcm.formplugin.intergration.util.UpdateMapJsonUtil;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class SingleDimMapImport implements IDimMapMemberImport {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(SingleDimMapImport.class);

    /**
     * Zero-based index of the first data row; rows 0 to 3 hold the template flag and headers, so a
     * sheet whose last row index is below 4 has no data.
     */
    protected final int dataStartRowNum = 4;

    @Override
    public void checkTemplate(XSSFSheet sheet) {
        // Each check helper returns true on an error, so any one of them failing rejects the whole
        // sheet.
        if (sheet.getLastRowNum() < dataStartRowNum || checkTmplFlag(sheet) || checkSheetHead(sheet)) {
            throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "BcmImportStartPlugin_4", "fi-bcm-formplugin", new Object[]{}));
        }
    }

    @Override
    public boolean checkTmplFlag(XSSFSheet sheet) {
        String firstCellValue = getCellValueByCell(sheet.getRow(0).getCell(0));
        // Returns true (invalid) unless the first cell, split on " # ", has at least two parts and
        // the second part is exactly bcm_issinglemap.
        return StringUtils.isEmpty(firstCellValue) || firstCellValue.split(" # ").length < 2 || !"bcm_issinglemap".equals(firstCellValue.split(" # ")[1]);
    }

    @Override
    public boolean checkSheetHead(XSSFSheet sheet) {
        // 检查维度成员sheet的列信息是否正确
        XSSFRow row = sheet.getRow(1);
        // 若目标维度成员编码或者源维度成员编码为空则判定为格式错误
        return StringUtils.isBlank(getCellValueByCell(row.getCell(0))) || StringUtils.isBlank(getCellValueByCell(row.getCell(2)));
    }

    @Override
    public void checkMemberData(XSSFSheet sheet, DimMapMemImportContext importContext) {
        String importType = importContext.getImportType();
        // "new" rejects pairs already in the database and then checks that members exist;
        // "overridenew" tolerates database pairs but still checks members; "override" only reports
        // rows whose pair is absent from the database, and adds no rows to the pass set. Any other
        // type performs no checks.
        switch (importType) {
            case "new":
                removeRepeat(sheet, importContext, false, false, false);
                removeNotExistMember(sheet, importContext);
                break;
            case "override":
                removeRepeat(sheet, importContext, false, true, true);
                break;
            case "overridenew":
                removeRepeat(sheet, importContext, false, true, false);
                removeNotExistMember(sheet, importContext);
                break;
        }
    }

    @Override
    public void removeRepeat(XSSFSheet sheet, DimMapMemImportContext importContext, boolean isCanRepeatForExcel, boolean isCanRepeatForDB, boolean isOnlyCheck) {
        // Existing mappings for this scheme and dimension mapping, used to detect pairs already
        // stored.
        DynamicObject[] memberMapping = getMemberMapping(importContext.getSchemeObj().getLong("id"), importContext.getDimMappingObj().getLong("id"));
        List<DimMapMemImportContext.ImportFialData> failShowMsg = importContext.getFailShowMsg();
        // 获取当前数据库中映射维度对中的维度成员映射的目标编码和源编码
        List<String> tarAndSrcNumForDB = Stream.of(memberMapping).map(m -> m.getString("targmembnumber") + "-" + m.getString("srcmembnumber")).collect(Collectors.toList());
        // Maps each target-source key to the first sheet row where it appeared, so later rows with
        // the same key count as duplicates.
        Map<String, Integer> existExcelData = new HashMap<>(16);
        List<Integer> passRows = new ArrayList<>(16);
        for (int i = 4; i <= sheet.getLastRowNum(); i++) {
            if (sheet.getRow(i) == null) {
                continue;
            }
            String tarMemNum = getCellValueByCell(sheet.getRow(i).getCell(0));
            String srcMemNum = getCellValueByCell(sheet.getRow(i).getCell(2));
            // Key joins the two codes with a hyphen, for example target A and source B give "A-B",
            // matching the database key format.
            String tarAndSrc = tarMemNum + "-" + srcMemNum;
            // For a pair not yet stored, only its first sheet occurrence is passed (or, when only
            // checking, reported as notexists); later occurrences of the same pair are skipped
            // without a failure message.
            if (!tarAndSrcNumForDB.contains(tarAndSrc)) {
                if (!existExcelData.containsKey(tarAndSrc)) {
                    if (isOnlyCheck) {
                        failShowMsg.add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), i, MemberImportFailEnum.notexists.getCode()));
                    } else {
                        passRows.add(i);
                    }
                    existExcelData.put(tarAndSrc, i);
                }
            } else {
                // 导入的数据在单维度映射里已经存有的
                if (existExcelData.containsKey(tarAndSrc) && !isCanRepeatForExcel) {
                    // 在导入数据中已经存在
                    failShowMsg.add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), i, MemberImportFailEnum.repeat.getCode()));
                } else if (!isCanRepeatForDB) {
                    // 在DB中已经存在
                    failShowMsg.add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), i, MemberImportFailEnum.Alreadyexists.getCode()));
                }
                // The first occurrence of a stored pair is recorded so that a second occurrence
                // hits the repeat branch. Example with isCanRepeatForExcel and isCanRepeatForDB
                // both false and "A-B" stored: row 4 is reported Alreadyexists, row 5 is reported
                // repeat.
                if (!existExcelData.containsKey(tarAndSrc)) {
                    existExcelData.put(tarAndSrc, i);
                }
            }
        }
        // Appends to the shared set in the context, which removeNotExistMember and
        // importDbAndSpread then read.
        importContext.getCheckPassRows().addAll(passRows);
    }

    @Override
    public void removeNotExistMember(XSSFSheet sheet, DimMapMemImportContext importContext) {
        Set<Integer> checkPassRows = importContext.getCheckPassRows();
        // Nothing passed screening, so the member queries are skipped.
        if (checkPassRows.size() == 0) {
            return;
        }
        // Sets remove repeated codes before they go into the IN filters.
        Set<String> tarMemNums = new HashSet<>(checkPassRows.size());
        Set<String> srcMemNums = new HashSet<>(checkPassRows.size());
        for (Integer row : checkPassRows) {
            tarMemNums.add(getCellValueByCell(sheet.getRow(row).getCell(0)));
            srcMemNums.add(getCellValueByCell(sheet.getRow(row).getCell(2)));
        }
        // Entity names come from the first target and first source property of the dimension
        // mapping.
        MemAndComVO memAndComVO = MappingService.generateMemAndComVO(importContext.getDimMappingObj().getLong("id"));
        // 校验目标维度成员在系统中存在
        String tarEntityName = memAndComVO.getTargetPro().get(0).getEntityName();
        QFilter tarQFilter = new QFilter("number", "in", tarMemNums);
        tarQFilter.and(DimMappingMemImportHandle.getTarMemFilter(importContext.getSchemeObj()));
        DynamicObjectCollection tarMembers = QueryServiceHelper.query(tarEntityName, "id,number,name", tarQFilter.toArray());
        // Builds number to (id, name); if two members share a number, the merge function keeps the
        // first one.
        Map<String, Pair<Object, String>> tarMemberInfo = (Map) tarMembers.stream().collect(Collectors.toMap(t -> t.getString("number"), t -> new Pair(t.get("id"), t.getString("name")), (v1, v2) -> v1));
        ((Map) importContext.getExistMemberInfo().get("tar")).putAll(tarMemberInfo);
        // 校验源维度成员在系统中存在
        String srcEntityName = memAndComVO.getSourcePro().get(0).getEntityName();
        QFilter srcQFilter = new QFilter("number", "in", srcMemNums);
        srcQFilter.and(DimMappingMemImportHandle.getSrcMemFilter(importContext.getSchemeObj()));
        DynamicObjectCollection srcMembers = QueryServiceHelper.query(srcEntityName, "id,number,name", srcQFilter.toArray());
        Map<String, Pair<Object, String>> srcMemberInfo = (Map) srcMembers.stream().collect(Collectors.toMap(s -> s.getString("number"), s -> new Pair(s.get("id"), s.getString("name")), (v1, v2) -> v1));
        ((Map) importContext.getExistMemberInfo().get("src")).putAll(srcMemberInfo);
        // An explicit iterator is used so rows can be removed from the shared pass set while it is
        // being walked; removed rows are then not saved.
        Iterator<Integer> iterator = checkPassRows.iterator();
        while (iterator.hasNext()) {
            Integer passRow = iterator.next();
            String tarNum = getCellValueByCell(sheet.getRow(passRow).getCell(0));
            String srcNum = getCellValueByCell(sheet.getRow(passRow).getCell(2));
            // 目标成员或源成员在数据库中不存在
            if (tarMemberInfo.get(tarNum) == null || srcMemberInfo.get(srcNum) == null) {
                // A row fails if either its target or its source code was not found by the
                // filtered queries.
                iterator.remove();
                importContext.getFailShowMsg().add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), passRow, MemberImportFailEnum.membernotexist.getCode()));
            }
        }
    }

    @Override
    public DynamicObject[] getMemberMapping(Long schemeId, Long dimMappingId) {
        // Both scheme and dimension mapping must match, so mappings of other dimension pairs are
        // ignored.
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        String selectField = "targmembnumber,targmembname,srcmembnumber,srcmembname";
        // Only the four number and name fields are loaded; removeRepeat only needs the two
        // numbers.
        return BusinessDataServiceHelper.load("bcm_issinglemap", selectField, qf.toArray());
    }

    @Override
    public DynamicObject packDynamicObject(XSSFSheet sheet, int rowNum, DimMapMemImportContext importContext) {
        Map<String, Pair<Object, String>> tarDimMember = (Map) importContext.getExistMemberInfo().get("tar");
        Map<String, Pair<Object, String>> srcDimMember = (Map) importContext.getExistMemberInfo().get("src");
        String tarMemNum = getCellValueByCell(sheet.getRow(rowNum).getCell(0));
        String srcMemNum = getCellValueByCell(sheet.getRow(rowNum).getCell(2));
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
        dynamicObject.set("schemeid", importContext.getSchemeObj().getLong("id"));
        dynamicObject.set("dimmapid", importContext.getDimMappingObj().getLong("id"));
        // Precondition: the row's codes must be in the cached maps from removeNotExistMember,
        // otherwise the lookup returns null and dereferencing it fails.
        dynamicObject.set("targmembid", tarDimMember.get(tarMemNum).p1);
        dynamicObject.set("targmembnumber", tarMemNum);
        dynamicObject.set("targmembname", tarDimMember.get(tarMemNum).p2);
        // Imported mappings always use the equals scope.
        dynamicObject.set("scope", MapScopeEnum.EQUALS.getIndex());
        dynamicObject.set("srcmembnumber", srcMemNum);
        dynamicObject.set("srcmembname", srcDimMember.get(srcMemNum).p2);
        // Creator and modifier are both the current user, and both timestamps are set at packing
        // time.
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifytime", new Date());
        // 源维度字段明细
        DynamicObjectCollection issinglemapentry = dynamicObject.getDynamicObjectCollection("issinglemapentry");
        // Each record gets exactly one entry that carries the source member id.
        DynamicObject entry = issinglemapentry.addNew();
        entry.set("srcmembid", srcDimMember.get(srcMemNum).p1);
        entry.set("srcmemnumber", srcMemNum);
        // The source dimension is taken from the first source entry of the dimension mapping.
        entry.set("srcdim", importContext.getDimMappingObj().getDynamicObjectCollection("isdimmapsrcentry").get(0).getDynamicObject("srcdimension").getPkValue());
        return dynamicObject;
    }

    @Override
    public void importDbAndSpread(XSSFSheet sheet, DimMapMemImportContext importContext) {
        Set<Integer> checkPassRows = importContext.getCheckPassRows();
        if (checkPassRows.size() == 0) {
            return;
        }
        // One record is built per passing row before any save, so a packing failure happens before
        // the transaction opens.
        List<DynamicObject> waitSaveData = new ArrayList<>(checkPassRows.size());
        for (Integer row : checkPassRows) {
            waitSaveData.add(packDynamicObject(sheet, row, importContext));
        }
        // TX.required joins an existing transaction or starts a new one, so the save and the JSON
        // update commit or roll back together.
        try (TXHandle tx = TX.required(this.getClass().getName())) {
            try {
                // The saved result is passed with the built list so the mapping JSON is updated
                // from the records just stored.
                DynamicObject[] result = SaveServiceHelper.save(waitSaveData.toArray(new DynamicObject[0]));
                // 更新维度对里的映射Json信息
                UpdateMapJsonUtil.updateMapJsonForSingle(waitSaveData, importContext.getDimMappingObj().getLong("id"), result);
            } catch (Exception e) {
                // Any failure in the save or the JSON update marks the transaction for rollback,
                // then it is rethrown as a business exception that carries only the message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
