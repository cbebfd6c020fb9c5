/*
 * Exports the combination member mappings of one dimension mapping to a sheet, one row per mapping
 * group, with columns for the template, each target dimension, the compute relation, the scope and
 * each source dimension. buildSheetHead extends the base header with the compute-relation, scope
 * and source-dimension columns, putting their keys in row 1 and their captions in row 3. writeData
 * loads the groups whose srctype is "1" and collects the member ids each dimension uses. It then
 * loads member names with one query per dimension and writes the rows below the header. It finds
 * each data column's dimension by reading the key in row 1 back, so buildSheetHead must first run
 * on the same instance and sheet; that call also sets tar, src and rowNum.
 */
package kd.fi.bcm.formplugin.intergration.export.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.enums.integration.ComputeOprtEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GroupDimMapExport extends GroupFormulaDimMapExport {
    @Override
    public void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping) {
        super.buildSheetHead(workBook, sheet, dimMapping);
        // The base header put the target-system label at row 2, column 2. With more than one
        // target dimension it is merged across all target columns; for example, 3 target
        // dimensions merge columns 2 to 4.
        if (tar.size() > 1) {
            sheet.addMergedRegion(new CellRangeAddress(2, 2, 2, 2 + tar.size() - 1));
        }
        if (src.size() > 1) {
            // The source-system label starts at column 2 + tar.size() and is merged over the
            // compute-relation and scope columns plus every source column; for example, 2 target
            // and 3 source dimensions merge columns 4 to 8.
            sheet.addMergedRegion(new CellRangeAddress(2, 2, 2 + tar.size(), 2 + tar.size() + 2 + src.size() - 1));
        }
        // After the base header rowNum is 4, so rowNum - 3 is the key row 1 and rowNum - 1 is the
        // caption row 3.
        XSSFRow headRow1 = sheet.getRow(rowNum - 3);
        XSSFRow headRow2 = sheet.getRow(rowNum - 1);
        // dimIndex and dimSign both start at the first column after the target dimensions, so each
        // caption here and its key in row 1 land in the same column.
        setCellValueAndStyle(headRow2.createCell(dimIndex++), ResManager.loadKDString("计算关系", "ISDimMemberAndComSettingPlugin_18", "fi-bcm-formplugin", new Object[0]),headerStyle);
        setCellValueAndStyle(headRow2.createCell(dimIndex++), ResManager.loadKDString("科目范围", "ISDimMemberAndComSettingPlugin_19", "fi-bcm-formplugin", new Object[0]), headerStyle);
        // The computeoprt and scope keys take up key cells like dimension numbers do; writeData
        // never looks them up, but they keep the source keys aligned with their captions.
        headRow1.createCell(dimSign++).setCellValue("computeoprt");
        headRow1.createCell(dimSign++).setCellValue("scope");
        // The source dimension numbers written into row 1 here are what writeData matches against
        // source dimension ids.
        for (int i = 0; i < src.size(); i++) {
            setCellValueAndStyle(headRow2.createCell(dimIndex++), src.get(i).getDynamicObject("srcdimension").getString("name"),headerStyle);
            headRow1.createCell(dimSign++).setCellValue(src.get(i).getDynamicObject("srcdimension").getString("number"));
        }
    }

    @Override
    public String getExportFlat() {
        // Title that the base header writes into row 0, column 0.
        return ResManager.loadKDString("成员组合映射成员明细 # bcm_isgroupmap",
                "ISDimMemberAndComSettingPlugin_15", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet) {
        // 查询出组合映射下的数据
        String selectField = "srctype,dseq,computeoprt,templateid,templateid.number,isgrouptargmapentry,isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmember,isgrouptargmapentry.tarmembnumber,"
                + "isgroupsrcmapentry,isgroupsrcmapentry.seq,isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmember,isgroupsrcmapentry.srcmembnumber,isgroupsrcmapentry.scope,isgroupsrcexprentry.expressions";
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and("srctype", "=", "1");
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        // Sorting on the source entry seq as well sets the order in which range members are joined
        // further down.
        DynamicObject[] groupMapping = BusinessDataServiceHelper.load(getEntityNum(),
                selectField, new QFilter[]{qf}, "dseq asc,isgroupsrcmapentry.seq");
        // With no groups, only the header rows stay on the sheet and memAndComVO is left as it
        // was.
        if (groupMapping.length == 0)
            return;
        // The mapping's dimension nodes give number-to-id maps for target and source;
        // Collectors.toMap throws IllegalStateException if two nodes share a number, and
        // requireNonNull throws if the service returns null.
        memAndComVO = MappingService.generateMemAndComVO(dimMappingId);
        Objects.requireNonNull(memAndComVO);
        // 获取目标维
        Map<String, Long> tarDimIDAndNums = memAndComVO.getTargetPro().stream().collect(Collectors.toMap(MemAndComVO.Node::getNumber, MemAndComVO.Node::getId));
        // 获取源维
        Map<String, Long> srcDimIDAndNums = memAndComVO.getSourcePro().stream().collect(Collectors.toMap(MemAndComVO.Node::getNumber, MemAndComVO.Node::getId));
        // For each dimension id, the distinct member ids used by any group; these limit the member
        // queries below to what is exported.
        Map<Long, Set<Long>> tarDimAndMemberIds = new HashMap<>(16);
        Map<Long, Set<Long>> srcDimAndMemberIds = new HashMap<>(16);
        // 获取方案的源系统&目标系统
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "issrc.number,istarg.number", new QFilter("id", "=", schemeId).toArray());
        String srcNum = scheme.getString("issrc.number");
        String tarNum = scheme.getString("istarg.number");
        // When either side is an EAS account or report product, the member id filter for that side
        // passes the ids as Strings instead of Longs.
        boolean isEasForSrc = IntegrateProductEnum.EASACCProduct.getNumber().equals(srcNum) || IntegrateProductEnum.EASREPProduct.getNumber().equals(srcNum);
        boolean isEasForTar = IntegrateProductEnum.EASACCProduct.getNumber().equals(tarNum) || IntegrateProductEnum.EASREPProduct.getNumber().equals(tarNum);
        // 目标系统&源系统不同维下，存在的不同成员
        for (DynamicObject group : groupMapping) {
            // Entries from every group are merged by dimension, so a member used in several groups
            // is queried only once.
            for (DynamicObject isgrouptargmapentry : group.getDynamicObjectCollection("isgrouptargmapentry")) {
                Long dimId = isgrouptargmapentry.getLong("tardimension");
                Long memberId = isgrouptargmapentry.getLong("tarmember");
                Set<Long> memberIds;
                if (tarDimAndMemberIds.get(dimId) != null) {
                    memberIds = tarDimAndMemberIds.get(dimId);
                } else {
                    memberIds = new HashSet<>(16);
                    tarDimAndMemberIds.put(dimId, memberIds);
                }
                memberIds.add(memberId);
            }
            for (DynamicObject isgroupsrcmapentry : group.getDynamicObjectCollection("isgroupsrcmapentry")) {
                Long dimId = isgroupsrcmapentry.getLong("srcdimension");
                Long memberId = isgroupsrcmapentry.getLong("srcmember");
                Set<Long> memberIds;
                if (srcDimAndMemberIds.get(dimId) != null) {
                    memberIds = srcDimAndMemberIds.get(dimId);
                } else {
                    memberIds = new HashSet<>(16);
                    srcDimAndMemberIds.put(dimId, memberIds);
                }
                memberIds.add(memberId);
            }
        }
        // 目标系统下，不同维的成员编码和成员名称key、value
        Map<Long, Map<String, String>> tarDimAndMemberInfo = new HashMap<>(16);
        // 源系统下，不同维的成员编码和成员名称key、value
        Map<Long, Map<String, String>> srcDimAndMemberInfo = new HashMap<>(16);
        // One member query per target dimension that has used members; a dimension with none gets
        // no map, and its cells later fall back to an empty name.
        memAndComVO.getTargetPro().forEach(tarDim -> {
            Long dimId = tarDim.getId();
            Set<Long> memberIds = tarDimAndMemberIds.get(dimId);
            if (CollectionUtils.isEmpty(memberIds))
                return;
            QFilter qFilter = new QFilter("id", "in", isEasForTar ? memberIds.stream().map(Object::toString).collect(Collectors.toSet()) : memberIds);
            DynamicObject[] tarMembers = BusinessDataServiceHelper.load(tarDim.getEntityName(), "number,name", qFilter.toArray());
            // Maps member number to name; toMap throws if two loaded members share a number.
            Map<String, String> memNumAndName = Stream.of(tarMembers).collect(Collectors.toMap(t -> t.getString("number"), t -> t.getString("name")));
            tarDimAndMemberInfo.put(dimId, memNumAndName);
        });
        // Same lookup as for targets, run against the source dimensions with the source EAS flag.
        memAndComVO.getSourcePro().forEach(srcDim -> {
            Long dimId = srcDim.getId();
            Set<Long> memberIds = srcDimAndMemberIds.get(dimId);
            if (CollectionUtils.isEmpty(memberIds))
                return;
            QFilter qFilter = new QFilter("id", "in", isEasForSrc ? memberIds.stream().map(Object::toString).collect(Collectors.toSet()) : memberIds);
            DynamicObject[] tarMembers = BusinessDataServiceHelper.load(srcDim.getEntityName(), "number,name", qFilter.toArray());
            Map<String, String> memNumAndName = Stream.of(tarMembers).collect(Collectors.toMap(t -> t.getString("number"), t -> t.getString("name")));
            srcDimAndMemberInfo.put(dimId, memNumAndName);
        });
        // 循环数据
        for (DynamicObject group : groupMapping) {
            // Data rows continue from the rowNum the header left, starting at row 4.
            XSSFRow row = sheet.createRow(rowNum++);
            int columnNum = 0;
            // Column 0, under the sequence caption, is left blank.
            row.createCell(columnNum++).setCellValue("");
            // 数据模板
            DynamicObject template = group.getDynamicObject("templateid");
            // The template is shown as number|name, or as an empty cell when the group has none.
            String tempNum = template == null ? "" : template.getString("number") + "|" + template.getString("name");
            row.createCell(columnNum++).setCellValue(tempNum);
            DynamicObjectCollection tarMember = group.getDynamicObjectCollection("isgrouptargmapentry");
            DynamicObjectCollection srcMember = group.getDynamicObjectCollection("isgroupsrcmapentry");
            // 作用范围可能存在有多个作用范围
            List<String> entryScopes = srcMember.stream().filter(s -> !MapScopeEnum.EQUALS.getIndex().equals(s.getString("scope"))).map(s -> s.getString("scope")).collect(Collectors.toList());
            // Target columns are visited in header order. The dimension number in row 1 at the
            // current column maps back to an id, and 0 is used when the number is unknown.
            for (int i = 0; i < tar.size(); i++) {
                String tarDimNumber = sheet.getRow(1).getCell(columnNum).getStringCellValue();
                // 获取目标维ID
                long dimId = tarDimIDAndNums.get(tarDimNumber) == null ? 0L : tarDimIDAndNums.get(tarDimNumber);
                // 当前维上的成员存在可能有多个
                Optional<DynamicObject> tm = tarMember.stream().filter(t -> dimId == t.getLong("tardimension")).findAny();
                // One entry per dimension is written (findAny). Its name comes from the preloaded
                // map or is empty, so member 1001 with no loaded name gives "1001|".
                if (tm.isPresent()) {
                    DynamicObject t = tm.get();
                    Map<String, String> memNumAndName = tarDimAndMemberInfo.get(dimId);
                    String tarmembnumber = t.getString("tarmembnumber");
                    String tarmembname = memNumAndName == null || memNumAndName.get(tarmembnumber) == null ? "" : memNumAndName.get(tarmembnumber);
                    row.createCell(columnNum++).setCellValue(tarmembnumber + "|" + tarmembname);
                } else {
                    // An empty cell still advances columnNum, so the next dimension stays under
                    // its header.
                    columnNum++;
                }
            }
            // 计算关系设置
            String computeoprt = ComputeOprtEnum.getNameByIndex(group.getString("computeoprt"));
            // The compute relation is written as its enum name.
            row.createCell(columnNum++).setCellValue(computeoprt);
            // 科目范围
            String scope = entryScopes.size() == 0 ? MapScopeEnum.EQUALS.getName() : MapScopeEnum.getNameByIndex(entryScopes.get(0));
            // The scope is the first source entry scope that is not EQUALS, or EQUALS when all
            // are; for example, entry scopes EQUALS, RANGE, RANGE give RANGE. This single value
            // covers the whole row.
            row.createCell(columnNum++).setCellValue(scope);
            // Source columns are mapped through their row 1 keys, starting after the
            // compute-relation and scope columns.
            for (int i = 0; i < src.size(); i++) {
                String srcDimNumber = sheet.getRow(1).getCell(columnNum).getStringCellValue();
                long dimId = srcDimIDAndNums.get(srcDimNumber) == null ? 0L : srcDimIDAndNums.get(srcDimNumber);
                Map<String, String> memNumAndName = srcDimAndMemberInfo.get(dimId);
                //如果是科目维度
                if (i == 0 && (MapScopeEnum.RANGE.getName().equals(scope) || MapScopeEnum.INCLUDE.getName().equals(scope))) {
                    // Only the first source column under a RANGE or INCLUDE scope lists every
                    // entry of its dimension: RANGE joins them with "<-->" in entry order (for
                    // example "1001|x<-->1099|y"), and INCLUDE joins them with commas.
                    List<DynamicObject> accountEntry = srcMember.stream().filter(s -> dimId == s.getLong("srcdimension")).collect(Collectors.toList());
                    if (accountEntry.size() > 0) {
                        List<String> memShowName = accountEntry.stream().map(a -> {
                            String srcmembnumber = a.getString("srcmembnumber");
                            String srcmembname = memNumAndName == null || memNumAndName.get(srcmembnumber) == null ? "" : memNumAndName.get(srcmembnumber);
                            return srcmembnumber + "|" + srcmembname;
                        }).collect(Collectors.toList());
                        //如果是范围，以"<-->"有序拼接
                        String accountCellValue = MapScopeEnum.RANGE.getName().equals(scope) ? StringUtils.join(memShowName, "<-->") : StringUtils.join(memShowName, ",");
                        row.createCell(columnNum++).setCellValue(accountCellValue);
                        // continue skips the shared columnNum++ at the end of the loop, because
                        // the cell write has already advanced it.
                        continue;
                    }
                } else {
                    // Other source columns, and the first column when the scope is neither RANGE
                    // nor INCLUDE, show a single entry for the dimension as number|name.
                    Optional<DynamicObject> sm = srcMember.stream().filter(s -> dimId == s.getLong("srcdimension")).findAny();
                    if (sm.isPresent()) {
                        DynamicObject s = sm.get();
                        String srcmembnumber = s.getString("srcmembnumber");
                        String srcmembname = memNumAndName == null || memNumAndName.get(srcmembnumber) == null ? "" : memNumAndName.get(srcmembnumber);
                        row.createCell(columnNum++).setCellValue(srcmembnumber + "|" + srcmembname);
                        continue;
                    }
                }
                // Reached when the dimension has no entry in this group, including a RANGE or
                // INCLUDE first column with no matching entries; the column stays empty.
                columnNum++;
            }
        }
    }
}
