/*
 * Validates rows of an Excel sheet and imports them as group dimension mapping records
 * (bcm_isgroupmap with srctype 1) for the scheme and dimension mapping held in a
 * DimMapMemImportContext. checkTemplate checks the flag in cell A1 and the row count.
 * checkMemberData then picks checks by import type: removeRepeat drops rows repeated in the sheet
 * or equal to an existing record, and removeNotExistMember drops rows whose operator, scope,
 * template or members cannot be resolved. Both add failures to the context's fail list and work on
 * the row indexes in its checkPassRows set, and removeNotExistMember also caches member and
 * template ids in the context. importDbAndSpread reads those caches and the surviving rows, uses
 * packDynamicObject to turn each row into a record, and saves them all in one transaction.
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
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.enums.integration.MemberImportFailEnum;
import kd.fi.bcm.formplugin.intergration.imports.DimMapMemImportContext;
import kd.fi.bcm.formplugin.intergration.imports.IDimMapMemberImport;
import kd.fi.bcm.formplugin.intergration.imports.handle.DimMappingMemImportHandle;
import kd.fi.bcm.formplugin.intergration.util.SchemeDimHelper;
import kd.fi.bcm.formplugin.intergration.util.UpdateMapJsonUtil;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * 集团维度映射导入
 */
public class GroupDimMapImport implements IDimMapMemberImport {
    /**
     * Zero-based index of the first data row; rows 0 to 3 are template header rows, with row 0
     * holding the template flag and row 1 the dimension number of each column.
     */
    protected static final int dataStartRowNum = 4;
    protected static final String NULLVAL = "null";

    /**
     * Accepts the sheet only when it has a row at index dataStartRowNum or beyond and both format
     * checks report no error; every other case falls through to the exception, so a sheet whose
     * last row index is 3 or less is rejected without the flag being read.
     */
    @Override
    public void checkTemplate(XSSFSheet sheet) {
        // 数据模板行数
        if (sheet.getLastRowNum() >= dataStartRowNum) {
            // 数据模板格式校验
            if (!checkTmplFlag(sheet) && !checkSheetHead(sheet)) {
                return;
            }
        }
        throw new KDBizException(ResManager.loadKDString("数据模板格式错误，请上传正确格式的数据模板。", "BcmImportStartPlugin_4", "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     * Returns true when the template is wrong and false when it passes. Cell A1 must split on the
     * exact " # " separator with index 1 equal to bcm_isgroupmap: "abc # bcm_isgroupmap" gives
     * false, while an empty cell, text without the separator or another second part gives true.
     */
    @Override
    public boolean checkTmplFlag(XSSFSheet sheet) {
        String firstCellValue = getCellValueByCell(sheet.getRow(0).getCell(0));
        if (StringUtils.isEmpty(firstCellValue) || firstCellValue.split(" # ").length < 2
                || !"bcm_isgroupmap".equals(firstCellValue.split(" # ")[1])) {
            return true;
        }
        return false;
    }

    /**
     * Reports no header error for this template type, so checkTemplate decides on the flag cell
     * and row count alone.
     */
    @Override
    public boolean checkSheetHead(XSSFSheet sheet) {
        return false;
    }

    /**
     * Runs the row checks chosen by the import type; an unrecognised type runs none, and a null
     * type throws NullPointerException from the string switch.
     */
    @Override
    public void checkMemberData(XSSFSheet sheet, DimMapMemImportContext importContext) {
        String importType = importContext.getImportType();
        // 根据导入方式（新增/覆盖）
        switch (importType) {
            case "new":
                // 1.验证Excel中的数据是否有重复（包含和数据库数据的比对），若有重复则不新增导入；
                // 2.校验所有维度是否在目标维度中有对应的成员，否则不新增导入。
                removeRepeat(sheet, importContext, false, false, false);
                removeNotExistMember(sheet, importContext);
                break;
            // Override runs only the duplicate check, so on this path removeNotExistMember fills
            // no member or template lookups in the context.
            case "override":
                // 验证Excel中的数据是否有重复（包含和数据库数据的比对），若有重复则不覆盖导入
                removeRepeat(sheet, importContext, false, true, true);
                break;
            case "overridenew":
                // 1. 验证Excel中的数据是否有重复（包含和数据库数据的比对）
                // 2. 校验所有维度是否在目标维度中有对应的成员，否则不新增导入。
                removeRepeat(sheet, importContext, false, true, false);
                removeNotExistMember(sheet, importContext);
                break;
            default:
                break;
        }
    }

    /**
     * 批次时去除重复数据就是excel和db重复
     */
    @Override
    public void removeRepeat(XSSFSheet sheet, DimMapMemImportContext importContext, boolean isCanRepeatForExcel,
                             boolean isCanRepeatForDB,boolean isOnlyCheck) {
        // Existing group records are loaded first and each is flattened into a map keyed the same
        // way as an Excel row is keyed below, so a row and a record count as duplicates when the
        // two maps are equal.
        DynamicObject dimMappingObj = importContext.getDimMappingObj();
        DynamicObject[] memberMapping = getMemberMapping(importContext.getSchemeObj().getLong("id"), dimMappingObj
                .getLong("id"));
        // 映射规则组下的所有维度成员映射信息
        List<Map<String, String>> memMappingList = new ArrayList<>(memberMapping.length);
        if (memberMapping.length > 0) {
            // 获取所有维度的ID和编码
            MemAndComVO memAndComVO = MappingService.generateMemAndComVO(dimMappingObj.getLong("id"));
            Objects.requireNonNull(memAndComVO);
            // Dimension ids are resolved to numbers so entries can be keyed by the dimension
            // numbers found in header row 1; Collectors.toMap throws IllegalStateException if an
            // id appears twice in either list.
            Map<Long, String> tarDimIDAndNums = memAndComVO.getTargetPro().stream().collect(Collectors.toMap(MemAndComVO.Node::getId,
                    MemAndComVO.Node::getNumber));
            Map<Long, String> srcDimIDAndNums = memAndComVO.getSourcePro().stream().collect(Collectors.toMap(MemAndComVO.Node::getId,
                    MemAndComVO.Node::getNumber));
            // 1.从数据库组装维度数据信息
            Arrays.asList(memberMapping).forEach(m -> {
                Map<String, String> memMapping = new HashMap<>(16);
                // The template key is added only when a template is set, which matches the Excel
                // side, where empty cells are omitted; a row with an empty template cell can
                // therefore equal a record without a template.
                if (m.getDynamicObject("templateid") != null) {
                    memMapping.put("template", m.getString("templateid.number"));
                }
                m.getDynamicObjectCollection("isgrouptargmapentry").forEach(t -> {
                    String tarDimensionNum = tarDimIDAndNums.get(t.getLong("tardimension"));
                    // An entry whose dimension is not among the mapping's target dimensions is
                    // left out of the key instead of failing.
                    if(tarDimensionNum != null) {
                        memMapping.put(tarDimensionNum, t.getString("tarmembnumber"));
                    }
                });
                // The operator is keyed by its display name because the sheet holds names, not the
                // stored index.
                memMapping.put("computeoprt", ComputeOprtEnum.getNameByIndex(m.getString("computeoprt")));
                DynamicObjectCollection srcEntry = m.getDynamicObjectCollection("isgroupsrcmapentry");
                // Scope is read from the first source entry only; packDynamicObject writes the
                // same scope on every source entry, and a record with no source entries gets no
                // scope key.
                if (srcEntry.size() > 0) {
                    memMapping.put("scope", MapScopeEnum.getNameByIndex((srcEntry.get(0)).getString("scope")));
                    srcEntry.forEach(s -> {
                        String srcDimensionNum = srcDimIDAndNums.get(s.getLong("srcdimension"));
                        if(srcDimensionNum != null) {
                            memMapping.put(srcDimensionNum, s.getString("srcmembnumber"));
                        }
                    });
                }
                memMappingList.add(memMapping);
            });
        }

        // 2.遍历excel每行的数据，元素表示第几行，并分别检查同一sheet中的重复数据和与DB的重复数据
        int tarDimCount = dimMappingObj.getDynamicObjectCollection("isdimmaptargentry").size();
        int srcDimCount = dimMappingObj.getDynamicObjectCollection("isdimmapsrcentry").size();
        // Column layout: 1 = template, then the target dimensions, then computeoprt, then scope,
        // then the source dimensions. With 2 target and 3 source dimensions that is template 1,
        // targets 2-3, computeoprt 4, scope 5 and sources 6-8. This expression gives 8.
        int endColumn = 1 + tarDimCount + 2 + srcDimCount;
        int startColumn = 1;
        // Rows repeated within the sheet are reported there and are absent from this list, so only
        // first occurrences are compared with the database.
        List<Integer> rows = removeRepeatForExcel(sheet, importContext, startColumn, endColumn);
        // With no existing records nothing can clash, so every first occurrence passes without the
        // cell format check done in the loop below.
        if (memMappingList.size() == 0) {
            importContext.getCheckPassRows().addAll(rows);
        } else {
            for (Integer row : rows) {
                boolean isContinue = false;
                // 获取excel当前行中的维度数据
                HashMap<String, String> map = new HashMap<>(16);
                // Empty cells are skipped so they are absent from the key, as on the database
                // side.
                for (int j = startColumn; j <= endColumn; j++) {
                    String memNum = getCellValueByCell(sheet.getRow(row).getCell(j));
                    if (StringUtils.isEmpty(memNum)) {
                        continue;
                    }
                    String dimNum = getCellValueByCell(sheet.getRow(1).getCell(j));
                    // Operator and scope cells hold a bare name and are keyed as they are; every
                    // other cell must have the form number|name.
                    if ("computeoprt".equals(dimNum) || "scope".equals(dimNum)) {
                        map.put(dimNum, memNum);
                        continue;
                    }
                    // The split must give exactly two parts: "T01|Template one" keys T01, while
                    // "T01" or "a|b|c" gives 1 or 3 parts and marks a data error; "T01|" also
                    // gives 1 part because split drops trailing empty strings.
                    if (memNum.split("\\|").length == 2) {
                        // Column 1 is the template column and is keyed as template to match the
                        // database map, whatever header row 1 holds there.
                        if(j ==1) {
                            dimNum = "template";
                        }
                        map.put(dimNum, memNum.split("\\|")[0]);
                    } else {
                        importContext.getFailShowMsg().add(new DimMapMemImportContext
                                .ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.dataerror.getCode()));
                        isContinue = true;
                        break;
                    }
                }
                if (isContinue) {
                    continue;
                }
                // 遍历数据库中的数据 数据库数据和excel行数据比对 返回是否包含
                boolean isRepeatForDB = memMappingList.stream().anyMatch(m -> map.equals(m));
                if (isRepeatForDB) {
                    importContext.getFailShowMsg().add(new DimMapMemImportContext
                            .ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.Alreadyexists.getCode()));
                    continue;
                }
                importContext.getCheckPassRows().add(row);
            }
        }
    }

    /**
     * 校验excel里映射规则组的重复
     */
    private List<Integer> removeRepeatForExcel(XSSFSheet sheet, DimMapMemImportContext importContext, int startColumn, int endColumn) {
        // Each non-null data row becomes one string key; the first row with a key is kept and each
        // later row with the same key is reported as a repeat, while null rows are skipped and
        // neither pass nor fail.
        List<DimMapMemImportContext.ImportFialData> failShowMsg = importContext.getFailShowMsg();
        //记录excel各行的值 根据各行进行比较找出重复的行 最后返回没有重复的行
        Map<String, Integer> existExcelData = new HashMap<>(16);
        for (int i = dataStartRowNum; i <= sheet.getLastRowNum(); i++) {
            if (sheet.getRow(i) == null) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            //1.维度数据 2.计算符 3.口径和取数维度值
            for (int j = startColumn; j <= endColumn; j++) {
                String cellValue = getCellValueByCell(sheet.getRow(i).getCell(j));
                if (StringUtils.isEmpty(cellValue)) {
                    // An empty cell is keyed as 4:null, so two rows blank in the same columns
                    // still compare equal.
                    cellValue = "null";
                }
                // Each value is prefixed by its length so neighbouring cells cannot merge: cells
                // "ab","c" give 2:ab1:c and cells "a","bc" give 1:a2:bc, which stay distinct.
                sb.append(cellValue.length()).append(':').append(cellValue);
            }
            String rowData = sb.toString();
            if (existExcelData.containsKey(rowData)) {
                failShowMsg.add(new DimMapMemImportContext.ImportFialData(sheet.getSheetName(), i, MemberImportFailEnum.repeat.getCode()));
            } else {
                existExcelData.put(rowData, i);
            }
        }
        // HashMap values come out in no set order, so the kept row indexes are sorted ascending
        // before being returned.
        List<Integer> rows = new ArrayList<>(existExcelData.values());
        rows.sort(Integer::compareTo);
        return rows;
    }

    /**
     * 校验excel里的维度成员都存在于目标维度和取数维度中
     */
    @Override
    public void removeNotExistMember(XSSFSheet sheet, DimMapMemImportContext importContext) {
        // Works on the rows that passed removeRepeat and removes failing rows through the iterator
        // of that same set, so it must run after removeRepeat; with no rows there is nothing to
        // look up.
        Set<Integer> checkPassRows = importContext.getCheckPassRows();
        if(checkPassRows.size() == 0) {
            return;
        }
        DynamicObject dimMappingObj = importContext.getDimMappingObj();
        int tarDimCount = dimMappingObj.getDynamicObjectCollection("isdimmaptargentry").size();
        int srcDimCount = dimMappingObj.getDynamicObjectCollection("isdimmapsrcentry").size();
        int endColumn = 1 + tarDimCount + 2 + srcDimCount;
        int startColumn = 1;

        //1、 遍历所有需要维度成员，记录维度编码对应的成员编码，便于后期批量查询DB，减少查询次数
        Set<String> tempNumber = new HashSet<>(16);
        Map<String, Set<String>> tarDimMemInfo = new HashMap<>(16);
        Map<String, Set<String>> srcDimMemInfo = new HashMap<>(16);
        for (Integer row : checkPassRows) {
            for (int i = startColumn; i <= endColumn; i++) {
                String memNumName = getCellValueByCell(sheet.getRow(row).getCell(i));
                String dimNum = getCellValueByCell(sheet.getRow(1).getCell(i));
                // Column 1 is the template; only its number part is collected, and a cell read as
                // an empty string adds an empty string to the set.
                if (i == 1) {
                    tempNumber.add(memNumName.split("\\|")[0]);
                } else if (i > 1 && i < 2 + tarDimCount) {
                    Set<String> tarMemNum;
                    if(tarDimMemInfo.get(dimNum) != null) {
                        tarMemNum = tarDimMemInfo.get(dimNum);
                    }else {
                        tarMemNum = new HashSet<>(16);
                        tarDimMemInfo.put(dimNum, tarMemNum);
                    }
                    tarMemNum.add(memNumName.split("\\|")[0]);
                } else if(!"computeoprt".equals(dimNum) && !"scope".equals(dimNum) && i > 3+ tarDimCount) {
                    Set<String> srcMemNum;
                    if(srcDimMemInfo.get(dimNum) != null) {
                        srcMemNum = srcDimMemInfo.get(dimNum);
                    }else {
                        srcMemNum = new HashSet<>(16);
                        srcDimMemInfo.put(dimNum, srcMemNum);
                    }
                    srcMemNum.add(memNumName.split("\\|")[0]);
                }
            }
        }
        MemAndComVO memAndComVO = MappingService.generateMemAndComVO(importContext.getDimMappingObj().getLong("id"));
        List<MemAndComVO.Node> targetPro = memAndComVO.getTargetPro();
        List<MemAndComVO.Node> sourcePro = memAndComVO.getSourcePro();
        // 集合数量不等
        if(tarDimMemInfo.size() != targetPro.size() || srcDimMemInfo.size() != sourcePro.size()) {
            throw new KDBizException(ResManager.loadKDString("读取Excel维度成员信息异常", "GroupDimMapImport_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // 通过维度编码批量查询数据库成员值
        Map<String, Map<String, Pair<Object, String>>> existTarDimMemData = new HashMap<>(16);
        Map<String, Map<String, Pair<Object, String>>> existSrcDimMemData = new HashMap<>(16);
        //2. 组装（维度编码：（成员编码：成员Id））数据
        for(MemAndComVO.Node node : targetPro) {
            String tarDimNumber = node.getNumber();
            if(tarDimMemInfo.containsKey(tarDimNumber)) {
                QFilter qFilter = new QFilter("number", "in", tarDimMemInfo.get(tarDimNumber));
                qFilter.and(DimMappingMemImportHandle.getTarMemFilter(importContext.getSchemeObj()));
                DynamicObjectCollection tarMembers = QueryServiceHelper.query(node.getEntityName(),
                        "id,number,name", qFilter.toArray());
                Map<String, Pair<Object, String>> tarMemInfo = tarMembers.stream().collect(Collectors.toMap((t) -> t.getString("number"),
                            (t) -> new Pair<>(t.get("id"), t.getString("name")), (v1, v2) -> v1));
                existTarDimMemData.put(tarDimNumber, tarMemInfo);
            }
        }
        // The lookups go into the context because packDynamicObject later reads member ids from
        // them instead of querying again.
        importContext.getExistGroupMemberInfo().get("tar").putAll(existTarDimMemData);
        for(MemAndComVO.Node node : sourcePro) {
            String srcDimNumber = node.getNumber();
            if(srcDimMemInfo.containsKey(srcDimNumber)) {
                QFilter qFilter = new QFilter("number", "in", srcDimMemInfo.get(srcDimNumber));
                qFilter.and(DimMappingMemImportHandle.getSrcMemFilter(importContext.getSchemeObj()));
                DynamicObjectCollection srcMembers = QueryServiceHelper.query(node.getEntityName(),
                        "id,number,name", qFilter.toArray());
                Map<String, Pair<Object, String>> srcMemInfo = srcMembers.stream().collect(Collectors.toMap((s) -> s.getString("number"),
                        (s) -> new Pair<>(s.get("id"), s.getString("name")), (v1, v2) -> v1));
                existSrcDimMemData.put(srcDimNumber, srcMemInfo);
            }
        }
        importContext.getExistGroupMemberInfo().get("src").putAll(existSrcDimMemData);

        // 获取数据库中的模板信息
        Map<String, Pair<Object, String>> existTempInfo = new HashMap<>(tempNumber.size());
        if(tempNumber.size() > 0) {
            // Templates are matched by number within the context's model; an unknown number is
            // absent from existTempInfo and fails its row below.
            QFilter qFilter = new QFilter("model", "=", importContext.getModelId());
            qFilter.and("number", "in", tempNumber);
            DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                        "id,number,name", qFilter.toArray());
            templates.forEach(t-> existTempInfo.put(t.getString("number"),
                    new Pair<>(t.get("id"), t.getString("name"))));
        }
        importContext.getExistTempInfo().putAll(existTempInfo);

        //3、遍历excel判断是否包含非法维度成员
        int computeoprtIdx = findColumnByDimNumber(sheet, "computeoprt");
        int scopeIdx = findColumnByDimNumber(sheet, "scope");
        Iterator<Integer> iterator = checkPassRows.iterator();
        while(iterator.hasNext()) {
            Integer row = iterator.next();
            //过滤非法数据
            String computeoprt = getCellValueByCell(sheet.getRow(row).getCell(computeoprtIdx));
            String scope = getCellValueByCell(sheet.getRow(row).getCell(scopeIdx));
            String tempNumAndName = getCellValueByCell(sheet.getRow(row).getCell(1));
            String tempNum = tempNumAndName.split("\\|")[0];
            // A row fails as a data error when its operator or scope is not a known name, or when
            // it names a template that was not found; an empty template cell is allowed and later
            // saves with no template.
            if (!ComputeOprtEnum.getAllName().contains(computeoprt) || !MapScopeEnum.getAllName().contains(scope)
                    || (StringUtils.isNotEmpty(tempNum) && !existTempInfo.containsKey(tempNum))) {
                iterator.remove();
                importContext.getFailShowMsg().add(new DimMapMemImportContext
                        .ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.dataerror.getCode()));
                continue;
            }
            //1.目标维度 不能有空值且须存在对应的成员
            //2.取数维度 口径维度和账户维度不能有空值
            for(int i = startColumn +1; i <= endColumn; i++) {
                String dimNum = getCellValueByCell(sheet.getRow(1).getCell(i));
                String memNum = getCellValueByCell(sheet.getRow(row).getCell(i)).split("\\|")[0];
                if(i > 1 && i < computeoprtIdx) {
                    if(StringUtils.isEmpty(memNum)) {
                        iterator.remove();
                        importContext.getFailShowMsg().add(new DimMapMemImportContext
                                .ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.membernotexist.getCode()));
                        break;
                    }
                    if(!existTarDimMemData.containsKey(dimNum) || !existTarDimMemData.get(dimNum).containsKey(memNum)) {
                        iterator.remove();
                        importContext.getFailShowMsg().add(new DimMapMemImportContext
                                .ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.membernotexist.getCode()));
                        break;
                    }
                }else if(i > scopeIdx) {
                    if(("AccessType".equals(dimNum) || "Account".equals(dimNum)) && StringUtils.isEmpty(memNum)) {
                        iterator.remove();
                        importContext.getFailShowMsg().add(new DimMapMemImportContext
                                .ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.membernotexist.getCode()));
                        break;
                    }
                    if(StringUtils.isNotEmpty(memNum) && (!existSrcDimMemData.containsKey(dimNum) || !existSrcDimMemData.get(dimNum).containsKey(memNum))) {
                        iterator.remove();
                        importContext.getFailShowMsg().add(new DimMapMemImportContext
                                .ImportFialData(sheet.getSheetName(), row, MemberImportFailEnum.membernotexist.getCode()));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Scans header row 1 from column 1 and returns the first index whose text equals the given
     * number, or -1 when none does; getLastCellNum is one past the last cell index, so the final
     * pass reads the position just after the last cell.
     */
    private int findColumnByDimNumber(XSSFSheet sheet, String dimNumber) {
        XSSFRow dimNumRow = sheet.getRow(1);
        int lastCellNum = dimNumRow.getLastCellNum();
        for (int i = 1; i <= lastCellNum; i++) {
            String tar = getCellValueByCell(dimNumRow.getCell(i));
            if (tar.equals(dimNumber)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads the existing group records (srctype 1) of one scheme and dimension mapping with their
     * target and source entries, ordered by dseq ascending; removeRepeat flattens these into
     * comparison keys.
     */
    @Override
    public DynamicObject[] getMemberMapping(Long schemeId, Long dimMappingId) {
        String selectField ="srctype,dseq,computeoprt,templateid,templateid.number,isgrouptargmapentry,isgrouptargmapentry.tardimension,"
                + "isgrouptargmapentry.tarmember,isgrouptargmapentry.tarmembnumber,"
                + "isgroupsrcmapentry,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.srcmembnumber,"
                + "isgroupsrcmapentry.scope,isgroupsrcexprentry.expressions";

        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        qf.and("srctype", "=", "1");
        return BusinessDataServiceHelper.load("bcm_isgroupmap", selectField, new QFilter[]{qf}, "dseq asc");
    }

    /**
     * Builds one unsaved bcm_isgroupmap record from a sheet row. It reads the member lookups
     * cached by removeNotExistMember and the dimension ids cached by importDbAndSpread, so both
     * must have run; a member missing from those maps makes the get(...).p1 chain throw
     * NullPointerException.
     */
    @Override
    public DynamicObject packDynamicObject(XSSFSheet sheet, int rowNum, DimMapMemImportContext importContext) {
        Map<String, Map<String, Pair<Object, String>>> tarDimMember = importContext.getExistGroupMemberInfo().get("tar");
        Map<String, Map<String, Pair<Object, String>>> srcDimMember = importContext.getExistGroupMemberInfo().get("src");
        Map<String, Pair<Object, String>> existTempInfo = importContext.getExistTempInfo();
        Map<String, Object> tarDimNumId = importContext.getDimNumIdMap().get("tar");
        Map<String, Object> srcDimNumId = importContext.getDimNumIdMap().get("src");
        int computeoprtIdx = findColumnByDimNumber(sheet, "computeoprt");
        int scopeIdx = findColumnByDimNumber(sheet, "scope");

        DynamicObject groupmap = BusinessDataServiceHelper.newDynamicObject("bcm_isgroupmap");
        // Each call takes the next sequence number and advances the counter, so rows packed in one
        // batch get consecutive dseq values: with a start of 10, three rows get 10, 11 and 12.
        int startSeq = importContext.getStartSeq();
        groupmap.set("dseq",startSeq);
        importContext.setStartSeq(startSeq + 1);
        groupmap.set("schemeid", importContext.getSchemeObj().getLong("id"));
        groupmap.set("dimmapid", importContext.getDimMappingObj().getLong("id"));
        String computeoprt = getCellValueByCell(sheet.getRow(rowNum).getCell(computeoprtIdx));
        groupmap.set("computeoprt", ComputeOprtEnum.getIndexByName(computeoprt));
        groupmap.set("srctype", "1");
        String tempNum = getCellValueByCell(sheet.getRow(rowNum).getCell(1)).split("\\|")[0];
        Pair<Object, String> tempIdNum = existTempInfo.get(tempNum);
        // p1 of the pair is the template id; a row whose template number has no entry saves with a
        // null template.
        groupmap.set("templateid",tempIdNum==null ? null : tempIdNum.p1);
        groupmap.set("creator", RequestContext.get().getUserId());
        groupmap.set("createtime", new Date());
        groupmap.set("modifier", RequestContext.get().getUserId());
        groupmap.set("modifytime", new Date());

        DynamicObjectCollection grouptargmapentry = groupmap.getDynamicObjectCollection("isgrouptargmapentry");
        // Target entries come from columns 2 up to the operator column; empty cells add no entry.
        for (int i = 2; i < computeoprtIdx; i++) {
            String memNumName = getCellValueByCell(sheet.getRow(rowNum).getCell(i));
            if(StringUtils.isNotEmpty(memNumName)) {
                String dimNum = getCellValueByCell(sheet.getRow(1).getCell(i));
                String memNum = memNumName.split("\\|")[0];
                DynamicObject dy = grouptargmapentry.addNew();
                dy.set("tardimension", tarDimNumId.get(dimNum));
                dy.set("tarmember", tarDimMember.get(dimNum).get(memNum).p1);
                dy.set("tarmembnumber", memNum);
            }
        }
        DynamicObjectCollection groupsrcmapentry = groupmap.getDynamicObjectCollection("isgroupsrcmapentry");
        String scope = getCellValueByCell(sheet.getRow(rowNum).getCell(scopeIdx));
        // The scope name is converted to its stored index once and written on every source entry
        // of the record.
        String scopeNumber = MapScopeEnum.getIndexByName(scope);
        // 取数维度最后一列的index
        int lastCellNum = sheet.getRow(1).getLastCellNum();
        // Source entries come from the columns after the scope column; empty cells add no entry,
        // so optional source dimensions are absent from the record.
        for (int i = scopeIdx +1; i <= lastCellNum; i++) {
            String memNumName = getCellValueByCell(sheet.getRow(rowNum).getCell(i));
            if (StringUtils.isNotEmpty(memNumName)) {
                String dimNum = getCellValueByCell(sheet.getRow(1).getCell(i));
                String memNum = memNumName.split("\\|")[0];
                DynamicObject dy = groupsrcmapentry.addNew();
                dy.set("srcdimension", srcDimNumId.get(dimNum));
                dy.set("srcmember", srcDimMember.get(dimNum).get(memNum).p1);
                dy.set("srcmembnumber", memNum);
                dy.set("scope", scopeNumber);
            }
        }
        return groupmap;
    }

    /**
     * Saves every row left in checkPassRows as a new record; with none left it returns before any
     * database call.
     */
    @Override
    public void importDbAndSpread(XSSFSheet sheet, DimMapMemImportContext importContext) {
        Set<Integer> checkPassRows = importContext.getCheckPassRows();
        if(checkPassRows.size() == 0) {
            return;
        }
        DynamicObject dimMappingObj = importContext.getDimMappingObj();
        DynamicObjectCollection tarEntry = dimMappingObj.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObjectCollection srcEntry = dimMappingObj.getDynamicObjectCollection("isdimmapsrcentry");
        // Dimension number to id maps are built from the mapping's entries and cached for
        // packDynamicObject; Collectors.toMap throws IllegalStateException if two entries share a
        // dimension number.
        Map<String, Object> tarDimNumId = tarEntry.stream().collect(Collectors.toMap((t)
                -> t.getString("tagdimension.number"), (t) -> t.get("tagdimension.id")));
        Map<String, Object> srcDimNumId = srcEntry.stream().collect(Collectors.toMap((t)
                -> t.getString("srcdimension.number"), (t) -> t.get("srcdimension.id")));
        importContext.getDimNumIdMap().get("tar").putAll(tarDimNumId);
        importContext.getDimNumIdMap().get("src").putAll(srcDimNumId);
        // 查看取dseq从哪开始
        int groupDseq = SchemeDimHelper.getDseq(importContext.getSchemeObj().getLong("id"), dimMappingObj
                .getLong("id"), "1");
        importContext.setStartSeq(groupDseq);

        List<DynamicObject> waitSaveData = new ArrayList<>(checkPassRows.size());
        // All records are packed before the transaction opens, so a packing failure saves nothing.
        for(Integer row : checkPassRows) {
            waitSaveData.add(packDynamicObject(sheet, row, importContext));
        }
        // Saving and the JSON refresh run in one transaction; any exception from either marks it
        // for rollback and is rethrown as KDBizException carrying e.toString(), so the message
        // includes the exception class name.
        try (TXHandle tx = TX.required(this.getClass().getName())) {
            try {
                DynamicObject[] result = SaveServiceHelper.save(waitSaveData.toArray(new DynamicObject[0]));
                // 集团映射单数据导入后 刷新DimMap json
                UpdateMapJsonUtil.updateMapJsonForGroup(sheet, Collections.singletonMap("1", new ArrayList<>(checkPassRows)),
                        importContext.getDimMappingObj().getLong("id"), groupDseq, 0, result);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
    }
}
