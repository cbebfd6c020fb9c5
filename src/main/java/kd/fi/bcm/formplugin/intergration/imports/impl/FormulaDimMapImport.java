/*
 * Imports formula-type group mapping rows (srctype "2") from an Excel sheet into bcm_isgroupmap
 * for one scheme and dimension mapping. checkTemplate validates the sheet first. checkMemberData
 * then drops rows repeated inside the sheet or already stored, and, for the "new" and
 * "overridenew" types, rows whose template or target members do not exist. importDbAndSpread
 * finally packs the surviving rows and saves them in one transaction. The steps share state
 * through DimMapMemImportContext: the passing rows, the failure list, looked-up template and
 * member ids, dimension ids and the running sequence number.
 */
package kd.fi.bcm.formplugin.intergration.imports.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.fi.bcm.common.enums.integration.MemberImportFailEnum;
import kd.fi.bcm.formplugin.intergration.imports.DimMapMemImportContext;
import kd.fi.bcm.formplugin.intergration.imports.IDimMapMemberImport;
import kd.fi.bcm.formplugin.intergration.imports.handle.DimMappingMemImportHandle;
import kd.fi.bcm.formplugin.intergration.util.SchemeDimHelper;
import kd.fi.bcm.formplugin.intergration.util.UpdateMapJsonUtil;

import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * @description: 导入公式
 */
public class FormulaDimMapImport implements IDimMapMemberImport {

    /**
     * Zero-based index of the first data row; the row scans start here, while the tag is read from
     * row 0 and dimension numbers from row 1.
     */
    protected static final int dataStartRowNum = 4;
    /**
     * Text that takes the place of an empty cell when removeRepeatForExcel builds its duplicate
     * key.
     */
    protected static final String NULLVAL = "null";

    /**
     * Rejects the sheet when it has no row at index 4 or beyond, or when the tag check or header
     * check reports a mismatch; since checkSheetHead here always returns false, only the row count
     * and the tag decide.
     */
    @Override
    public void checkTemplate(XSSFSheet sheet) {
        if (sheet.getLastRowNum() < dataStartRowNum
                || checkTmplFlag(sheet) || checkSheetHead(sheet)) {
            throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "BcmImportStartPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 检查导入模版tag，不匹配时返回 true
     *
     * @param sheet
     */
    @Override
    public boolean checkTmplFlag(XSSFSheet sheet) {
        // The first cell of the first row carries the template tag after a " # " separator, e.g.
        // "abc # bcm_isgroupmapfomula" splits into two parts, and the second part must match
        // exactly.
        String firstCellValue = getCellValueByCell(sheet.getRow(0).getCell(0));
        // Fewer than two parts, such as a cell without the separator, also counts as a mismatch.
        if (StringUtils.isEmpty(firstCellValue)
                || firstCellValue.split(" # ").length < 2
                || !"bcm_isgroupmapfomula".equals(firstCellValue.split(" # ")[1])) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Formula sheets get no header-column check here; this never reports a mismatch.
     */
    @Override
    public boolean checkSheetHead(XSSFSheet sheet) {
        return false;
    }

    /**
     * Chooses the checks from the import type. "new" fails rows already in the database and then
     * checks that templates and members exist. "overridenew" skips stored rows without a failure
     * and then checks existence. "override" skips stored rows but runs no existence check. Any
     * other type runs no check and leaves the passing rows as they are.
     */
    @Override
    public void checkMemberData(XSSFSheet sheet, DimMapMemImportContext importContext) {
        String importType = importContext.getImportType();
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
            default:
                break;
        }
    }

    /**
     * 校验重复
     */
    @Override
    public void removeRepeat(XSSFSheet sheet, DimMapMemImportContext importContext,
                                boolean isCanRepeatForExcel, boolean isCanRepeatForDB, boolean isOnlyCheck) {

        // 获取数据库中公式数据
        DynamicObject dimMappingObj = importContext.getDimMappingObj();
        // Stored formula mappings of this scheme and dimension mapping; each becomes a map with
        // the keys an Excel row produces: "template", target dimension numbers and "expressions".
        DynamicObject[] memberMapping = getMemberMapping(importContext.getSchemeObj().getLong("id"), dimMappingObj.getLong("id"));
        List<Map<String, String>> memMappingList = new ArrayList<>(memberMapping.length);
        if (memberMapping.length > 0) {
            // 目标维度成员数据
            MemAndComVO memAndComVO = MappingService.generateMemAndComVO(dimMappingObj.getLong("id"));
            // Fails with NullPointerException when no component data comes back for the mapping.
            Objects.requireNonNull(memAndComVO);
            // Resolves target dimension ids to numbers, so stored entries are keyed like the Excel
            // header row.
            Map<Long, String> tarDimIDAndNums = memAndComVO.getTargetPro().stream().collect(Collectors.toMap(MemAndComVO.Node::getId, MemAndComVO.Node::getNumber));

            Arrays.asList(memberMapping).forEach(m -> {
                Map<String, String> memMapping = new HashMap<>(16);
                if (m.getDynamicObject("templateid") != null) {
                    memMapping.put("template", m.getString("templateid.number"));
                }
                DynamicObjectCollection grouptargmapentry = m.getDynamicObjectCollection("isgrouptargmapentry");
                grouptargmapentry.forEach(t -> {
                    // Entries whose dimension is not a current target of the mapping are left out
                    // of the map.
                    String tarDimensionNum = tarDimIDAndNums.get(t.getLong("tardimension"));
                    if (tarDimensionNum != null) {
                        memMapping.put(tarDimensionNum, t.getString("tarmembnumber"));
                    }
                });
                DynamicObjectCollection isgroupsrcexprentry = m.getDynamicObjectCollection("isgroupsrcexprentry");
                // Only the first expression entry takes part in the comparison.
                if (isgroupsrcexprentry.size() > 0) {
                    memMapping.put("expressions", isgroupsrcexprentry.get(0).getString("expressions"));
                }
                memMappingList.add(memMapping);
            });
        }
        // With three target dimensions, endColumn is 1 + 3 + 1 = 5. Columns 1 to 5 are read
        // (template, three dimensions, formula), and column 0 is ignored.
        int tarDimCount = dimMappingObj.getDynamicObjectCollection("isdimmaptargentry").size();
        // 模版 目标维度列表 公式
        int endColumn = 1 + tarDimCount + 1;
        int startColumn = 1;

        // Rows that repeat an earlier row of the sheet are failed inside this call; only first
        // occurrences come back, in ascending order.
        List<Integer> rows = removeRepeatForExcel(sheet, importContext, startColumn, endColumn);

        //直接添加数据库中不存在的数据
        if (memMappingList.size() == 0) {
            // With nothing stored there is no database comparison, and the "number|name" format of
            // the cells is not checked on this path.
            importContext.getCheckPassRows().addAll(rows);
        } else {
            // 同模板下同目标维度及公式只能有一条。重复的校验失败
            outer:
            for (Integer row : rows) {
                Map<String, String> map = new HashMap<>(16);
                for (int j = startColumn; j <= endColumn; j++) {
                    // Blank cells add no key, so they match stored mappings that lack that
                    // template or dimension.
                    String memNum = getCellValueByCell(sheet.getRow(row).getCell(j));
                    if (StringUtils.isEmpty(memNum)) {
                        continue;
                    }
                    // 第二行 获取维度编码
                    String dimNum = getCellValueByCell(sheet.getRow(1).getCell(j));
                    // 最后一列是公式
                    if (j == endColumn) {
                        map.put("expressions", memNum);
                    } else {
                        // 目标维度成员必须带编码
                        if (memNum.split("\\|").length == 2) {
                            if (j == startColumn) {
                                // 模版编码
                                dimNum = "template";
                            }
                            map.put(dimNum, memNum.split("\\|")[0]);
                        } else {
                            importContext.getFailShowMsg().add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.dataerror.getCode()));
                            continue outer;
                        }
                    }
                }
                // The key set must match exactly: a stored mapping with no template has no
                // "template" key, so an Excel row with an empty template cell compares equal to
                // it, while a missing target dimension on either side makes the maps differ.
                // A row already in the database fails only where the import type allows no database
                // repeat; an allowed one is kept as stored and not saved a second time.
                boolean isRepeatForDB = memMappingList.stream().anyMatch(m -> map.equals(m));
                if (isRepeatForDB) {
                    if (!isCanRepeatForDB) {
                        importContext.getFailShowMsg().add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.Alreadyexists.getCode()));
                    }
                } else {
                    // Only rows matching no stored mapping join the passing set that the later
                    // checks and the save read.
                    importContext.getCheckPassRows().add(row);
                }
            }
        }
    }

    /**
     * excel内的重复
     *
     * @param sheet
     * @param importContext
     * @param startColumn   参数从excel的哪一列开始取
     * @param endColumn     参数到excel的哪一列
     * @return
     */
    private List<Integer> removeRepeatForExcel(XSSFSheet sheet, DimMapMemImportContext importContext, int startColumn, int endColumn) {
        // Maps each row's joined cell texts to the first row index that produced them.
        List<DimMapMemImportContext.ImportFialData> failShowMsg = importContext.getFailShowMsg();
        Map<String, Integer> existExcelData = new HashMap<>(16);
        for (int i = dataStartRowNum; i <= sheet.getLastRowNum(); i++) {
            // Rows absent from the sheet are skipped and never reach the passing set.
            if (sheet.getRow(i) == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (int j = startColumn; j <= endColumn; j++) {
                String cellValue = getCellValueByCell(sheet.getRow(i).getCell(j));
                if (StringUtils.isEmpty(cellValue)) {
                    // Empty cells are replaced by a marker so that they still occupy a slot in the
                    // joined key. Each cell is prefixed with its length, so rows whose cell texts
                    // split differently produce different keys.
                    cellValue = NULLVAL;
                }
                // E.g. cells "ab" and "c" give "2:ab1:c", whereas "a" and "bc" give "1:a2:bc".
                sb.append(cellValue.length()).append(':').append(cellValue);
            }
            String rowData = sb.toString();
            // A later row with the same key fails as a repeat; the first one stays.
            if (existExcelData.containsKey(rowData)) {
                failShowMsg.add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), i, MemberImportFailEnum.repeat.getCode()));
            } else {
                existExcelData.put(rowData, i);
            }
        }
        // Values are first-occurrence row indexes; sorting restores sheet order, since HashMap
        // iteration order is not defined.
        List<Integer> rows = new ArrayList<>(existExcelData.values());
        rows.sort(Integer::compareTo);
        return rows;
    }


    @Override
    public void removeNotExistMember(XSSFSheet sheet, DimMapMemImportContext importContext) {
        // Works on the passing set left by removeRepeat and removes failing rows from it in place.
        Set<Integer> checkPassRows = importContext.getCheckPassRows();
        if (checkPassRows.size() == 0) {
            return;
        }
        // 目标维度成员必须存在
        DynamicObject dimMappingObj = importContext.getDimMappingObj();

        int tarDimCount = dimMappingObj.getDynamicObjectCollection("isdimmaptargentry").size();
        // 模版 目标维度列表 公式
        int endColumn = 1 + tarDimCount + 1;
        int startColumn = 1;

        Set<String> tempNumber = new HashSet<>(16);
        Map<String, Set<String>> tarDimMemInfo = new HashMap<>(16);

        // 一次性获取所有映射到的模版编码和维度成员
        for (Integer row : checkPassRows) {
            for (int i = startColumn; i <= endColumn; i++) {
                String memNumName = getCellValueByCell(sheet.getRow(row).getCell(i));
                if (StringUtils.isEmpty(memNumName)) {
                    continue;
                }
                String dimNum = getCellValueByCell(sheet.getRow(1).getCell(i));
                // Only the text before "|" is kept; a cell without "|" is taken whole.
                if (i == 1) {
                    tempNumber.add(memNumName.split("\\|")[0]);
                } else if (i > 1 && i <= endColumn - 1) {
                    Set<String> tarMemNum;
                    if (tarDimMemInfo.get(dimNum) != null) {
                        tarMemNum = tarDimMemInfo.get(dimNum);
                    } else {
                        tarMemNum = new HashSet<>(16);
                        tarDimMemInfo.put(dimNum, tarMemNum);
                    }
                    tarMemNum.add(memNumName.split("\\|")[0]);
                }
            }
        }
        // 目标维度集合
        MemAndComVO memAndComVO = MappingService.generateMemAndComVO(importContext.getDimMappingObj().getLong("id"));
        List<MemAndComVO.Node> targetPro = memAndComVO.getTargetPro();
        // Every dimension referenced across the passing rows must be a target dimension of the
        // mapping, otherwise the whole import is rejected, not just the row.
        if (!targetPro.stream().map(MemAndComVO.Node::getNumber).collect(Collectors.toSet())
                .containsAll(tarDimMemInfo.keySet())) {
            // 读取Excel维度成员信息异常
            throw new KDBizException(ResManager.loadKDString("读取Excel维度成员信息异常", "GroupDimMapImport_0",
                    "fi-bcm-formplugin", new Object[]{}));
        }
        // 目标维度成员
        Map<String, Map<String, Pair<Object, String>>> existTarDimMemData = new HashMap<>(16);
        // Queries only the dimensions that passing rows reference, limited to the numbers found
        // plus the scheme-based filter from DimMappingMemImportHandle.
        for (MemAndComVO.Node node : targetPro) {
            String tarDimNumber = node.getNumber();
            // 该维度有成员引用
            if (tarDimMemInfo.containsKey(tarDimNumber)) {
                QFilter qFilter = new QFilter("number", "in", tarDimMemInfo.get(tarDimNumber));
                // 尽量少读取数据，增加过滤条件
                qFilter.and(DimMappingMemImportHandle.getTarMemFilter(importContext.getSchemeObj()));
                DynamicObjectCollection tarMembers = QueryServiceHelper.query(node.getEntityName()
                        , "id,number,name", qFilter.toArray());
                // Collectors.toMap throws IllegalStateException if two fetched members share a
                // number.
                Map<String, Pair<Object, String>> tarMemInfo = tarMembers.stream().
                        collect(Collectors.toMap(t -> t.getString("number"), t -> new Pair<>(t.get("id"), t.getString("name"))));
                existTarDimMemData.put(tarDimNumber, tarMemInfo);
            }
        }
        // Kept in the context for packDynamicObject, which takes member ids from it.
        importContext.getExistGroupMemberInfo().get("tar").putAll(existTarDimMemData);
        // 模版成员
        Map<String, Pair<Object, String>> existTempInfo = new HashMap<>(tempNumber.size());
        if (tempNumber.size() > 0) {
            // Templates are looked up within the context's model only.
            QFilter qFilter = new QFilter("model", "=", importContext.getModelId());
            qFilter.and("number", "in", tempNumber);
            DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number,name", qFilter.toArray());
            templates.forEach(t -> {
                existTempInfo.put(t.getString("number"), new Pair<>(t.get("id"), t.getString("name")));
            });
        }
        // packDynamicObject reads template ids from this map.
        importContext.getExistTempInfo().putAll(existTempInfo);

        // Removing through the iterator drops failing rows from the context's own set, so the save
        // step never sees them.
        Iterator<Integer> iterator = checkPassRows.iterator();
        while (iterator.hasNext()) {
            Integer row = iterator.next();
            // 校验模板是否存在
            String tempNumAndName = getCellValueByCell(sheet.getRow(row).getCell(1));
            // An empty template cell splits to an empty number and is allowed; only a named
            // template that was not found fails the row.
            String tempNum = tempNumAndName.split("\\|")[0];
            if (StringUtils.isNotEmpty(tempNum) && !existTempInfo.containsKey(tempNum)) {
                iterator.remove();
                importContext.getFailShowMsg().add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.dataerror.getCode()));
                continue;
            }
            // Checks the target dimension columns only; the first member not found fails the row
            // and ends the scan.
            for (int i = startColumn + 1; i < endColumn; i++) {
                String memNum = getCellValueByCell(sheet.getRow(row).getCell(i)).split("\\|")[0];
                if (!StringUtils.isEmpty(memNum)) {
                    String dimNum = getCellValueByCell(sheet.getRow(1).getCell(i));
                    // A member counts only if it was returned for the same dimension its column
                    // names.
                    if (!(existTarDimMemData.containsKey(dimNum) && existTarDimMemData.get(dimNum).containsKey(memNum))) {
                        iterator.remove();
                        importContext.getFailShowMsg().add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.membernotexist.getCode()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * 获取公式维度分录
     *
     * @param schemeId
     * @param dimMappingId
     * @return
     */
    @Override
    public DynamicObject[] getMemberMapping(Long schemeId, Long dimMappingId) {
        // Loads template, target entries, source entries and expressions in one call, so
        // removeRepeat can compare without further queries.
        String selectField = "srctype," +
                "dseq," +
                "computeoprt," +
                "templateid," +
                "templateid.number," +
                "isgrouptargmapentry," +
                "isgrouptargmapentry.tardimension," +
                "isgrouptargmapentry.tarmember," +
                "isgrouptargmapentry.tarmembnumber," +
                "isgroupsrcmapentry," +
                "isgroupsrcmapentry.srcdimension," +
                "isgroupsrcmapentry.srcmember," +
                "isgroupsrcmapentry.srcmembnumber," +
                "isgroupsrcmapentry.scope," +
                "isgroupsrcexprentry.expressions";
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        // 公式映射 2
        qf.and("srctype", "=", "2");
        return BusinessDataServiceHelper.load("bcm_isgroupmap", selectField, new QFilter[]{qf}, "dseq asc");
    }

    /**
     * Builds one unsaved bcm_isgroupmap object for a sheet row. It relies on the member, template
     * and dimension-id maps that removeNotExistMember and importDbAndSpread filled earlier in the
     * context.
     */
    @Override
    public DynamicObject packDynamicObject(XSSFSheet sheet, int rowNum, DimMapMemImportContext importContext) {
        // <维度编码,成员编码:Pair<成员id,成员名称>>
        Map<String, Map<String, Pair<Object, String>>> tarDimMember = importContext.getExistGroupMemberInfo().get("tar");
        // <模版编码,Pair<模版id,模版名称>>
        Map<String, Pair<Object, String>> existTempInfo = importContext.getExistTempInfo();

        Map<String, Object> tarDimNumId = importContext.getDimNumIdMap().get("tar");
        DynamicObject groupmap = BusinessDataServiceHelper.newDynamicObject("bcm_isgroupmap");
        // Each packed row takes the next sequence number; e.g. from a start of 10, three rows get
        // 10, 11 and 12, and the context ends at 13.
        int startSeq = importContext.getStartSeq();
        groupmap.set("dseq", startSeq);
        importContext.setStartSeq(startSeq + 1);
        groupmap.set("schemeid", importContext.getSchemeObj().getLong("id"));
        groupmap.set("dimmapid", importContext.getDimMappingObj().getLong("id"));
        // 公式 2
        groupmap.set("srctype", "2");
        String tempNum = getCellValueByCell(sheet.getRow(rowNum).getCell(1)).split("\\|")[0];
        Pair<Object, String> tempIdNum = existTempInfo.get(tempNum);
        // A template that is blank or was not found leaves templateid null.
        groupmap.set("templateid", tempIdNum == null ? null : tempIdNum.p1);
        groupmap.set("creator", RequestContext.get().getUserId());
        groupmap.set("createtime", new Date());
        groupmap.set("modifier", RequestContext.get().getUserId());
        groupmap.set("modifytime", new Date());
        // 目标维度分录信息
        DynamicObjectCollection grouptargmapentry = groupmap.getDynamicObjectCollection("isgrouptargmapentry");
        // getLastCellNum is one past the last cell index, so the formula sits at lastCellNum - 1
        // and dimensions at 2 to lastCellNum - 2. E.g. a six-cell header gives dimensions in
        // columns 2 to 4 and the formula in column 5. This span comes from the header row, not
        // from the mapping's target count.
        int lastCellNum = sheet.getRow(1).getLastCellNum();
        for (int i = 2; i < lastCellNum - 1; i++) {
            String memNumName = getCellValueByCell(sheet.getRow(rowNum).getCell(i));
            if (StringUtils.isNotEmpty(memNumName)) {
                String dimNum = getCellValueByCell(sheet.getRow(1).getCell(i));
                String memNum = memNumName.split("\\|")[0];
                DynamicObject dy = grouptargmapentry.addNew();
                dy.set("tardimension", tarDimNumId.get(dimNum));
                // Member id comes from the lookup that removeNotExistMember filled for this
                // dimension and number.
                dy.set("tarmember", tarDimMember.get(dimNum).get(memNum).p1);
                dy.set("tarmembnumber", memNum);
            }
        }
        // 源维度公式分录
        DynamicObjectCollection isgroupsrcexprentry = groupmap.getDynamicObjectCollection("isgroupsrcexprentry");
        // A single expression entry holds the formula text exactly as written in the sheet.
        DynamicObject expressions = isgroupsrcexprentry.addNew();
        expressions.set("expressions", getCellValueByCell(sheet.getRow(rowNum).getCell(lastCellNum - 1)));
        return groupmap;
    }

    /**
     * Fills the target dimension number-to-id map and takes the starting sequence from
     * SchemeDimHelper. It then packs each passing row, saves the rows and updates the mapping JSON
     * inside one transaction.
     */
    @Override
    public void importDbAndSpread(XSSFSheet sheet, DimMapMemImportContext importContext) {
        Set<Integer> checkPassRows = importContext.getCheckPassRows();
        if (checkPassRows.size() == 0) {
            return;
        }
        DynamicObject dimMappingObj = importContext.getDimMappingObj();

        // 目标维度分录信息
        DynamicObjectCollection tarEntry = dimMappingObj.getDynamicObjectCollection("isdimmaptargentry");
        // Collectors.toMap throws IllegalStateException if two target entries share a dimension
        // number.
        Map<String, Object> tarDimNumId = tarEntry.stream().collect(
                Collectors.toMap(t -> t.getString("tagdimension.number"), t -> t.get("tagdimension.id")));
        Map<String, Map<String, Object>> dimNumIdMap = importContext.getDimNumIdMap();
        dimNumIdMap.get("tar").putAll(tarDimNumId);

        // Starting dseq for formula mappings of this scheme and mapping, handed to
        // packDynamicObject through the context.
        int formulaDseq = SchemeDimHelper.getDseq(importContext.getSchemeObj().getLong("id"),
                dimMappingObj.getLong("id"), "2");
        importContext.setStartSeq(formulaDseq);

        List<DynamicObject> waitSaveData = new ArrayList<>(checkPassRows.size());
        // Rows are packed in the passing set's iteration order, which fixes the order of their
        // dseq values.
        for (Integer row : checkPassRows) {
            waitSaveData.add(packDynamicObject(sheet, row, importContext));
        }
        // * 批量保存数据
        try (TXHandle tx = TX.required(this.getClass().getName())) {
            try {
                // Saves all rows in one batch; the returned objects feed the JSON update.
                DynamicObject[] result = SaveServiceHelper.save(waitSaveData.toArray(new DynamicObject[]{}));
                // The passing rows are keyed by the formula type "2" and passed along with the
                // starting dseq.
                UpdateMapJsonUtil.updateMapJsonForGroup(sheet, Collections.singletonMap("2", new ArrayList<>(checkPassRows)),
                        importContext.getDimMappingObj().getLong("id"),
                        0, formulaDseq, result);
            } catch (Exception e) {
                // A failure in either the save or the JSON update rolls back the whole batch and
                // is rethrown as a KDBizException carrying the exception's text.
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }
}
