package kd.fi.bcm.business.linkquery;

import java.util.Map;

public class LinkQueryUtil {

    /**
     * What the report link (FormulaLinkShowForm) opens for the cell (dimension number -> member number): the
     * first report template that holds the cell (by number), the cell's organisation, scenario, year and period
     * (ids), the model and the cell's members; null when no template holds it. extModelId names the extended
     * data model the cell belongs to, none for a plain cell; it goes along for the page.
     */
    public static Map<String,Object> getLinkParam(long modelId, Map<String,String> dimMemberMap, Long extModelId) {
        Map<Long, String> templates = getMatchTemplates(modelId, dimMemberMap);
        if (templates.isEmpty()) {
            return null;
        }
        String modelNumber = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        Map<String, Object> param = new java.util.HashMap<>(16);
        param.put("tem", templates.keySet().iterator().next());
        param.put("model", modelId);
        param.put("entity", memberId(modelNumber, "Entity", dimMemberMap));
        param.put("scene", memberId(modelNumber, "Scenario", dimMemberMap));
        param.put("fyear", memberId(modelNumber, "Year", dimMemberMap));
        param.put("period", memberId(modelNumber, "Period", dimMemberMap));
        param.put("numtomems", new java.util.HashMap<>(dimMemberMap));
        if (extModelId != null) {
            param.put("extModelId", extModelId);
        }
        return param;
    }

    private static Long memberId(String modelNumber, String dimNumber, Map<String, String> members) {
        kd.fi.bcm.common.cache.IDNumberTreeNode node = members.get(dimNumber) == null ? null
                : kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, dimNumber, members.get(dimNumber));
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
    }

    /**
     * The report templates of the model (not working papers) whose sheet holds the cell (dimension number ->
     * member number): a data area of the sheet (with the members its filter fixes and its header cells name) holds a member of the cell
     * for at least one of the cell's dimensions and no other member for any of them (a dimension the area
     * leaves open is taken from the report page). Template id -> "number|name", by number.
     */
    public static Map<Long,String> getMatchTemplates(long modelId, Map<String,String> dim2Member) {
        Map<Long, String> matches = new java.util.LinkedHashMap<>();
        if (dim2Member == null || dim2Member.isEmpty()) {
            return matches;
        }
        for (kd.bos.dataentity.entity.DynamicObject template : kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,number,name",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("templatetype", "not in", kd.fi.bcm.common.enums.TemplateTypeEnum.getWPTypes())}, "number")) {
            long templateId = template.getLong("id");
            kd.fi.bcm.spread.domain.view.SpreadManager sheet = kd.fi.bcm.business.util.SpreadMemUtil.querySpreadManager(templateId);
            if (sheet != null && sheet.getAreaManager() != null && holdsCell(sheet, dim2Member)) {
                matches.put(templateId, template.getString("number") + "|" + template.getString("name"));
            }
        }
        return matches;
    }

    /** Whether a data area of the sheet holds the cell (see getMatchTemplates). */
    private static boolean holdsCell(kd.fi.bcm.spread.domain.view.SpreadManager sheet, Map<String, String> dim2Member) {
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo area : sheet.getAreaManager().getPostionInfoSet()) {
            Map<String, java.util.Set<String>> members = new java.util.HashMap<>();
            for (String dim : dim2Member.keySet()) {
                String fixed = kd.fi.bcm.business.util.SpreadMemUtil.getMemFromFilter(sheet, dim);
                if (fixed != null) {
                    members.computeIfAbsent(dim, k -> new java.util.HashSet<>()).add(fixed);
                }
            }
            java.util.List<kd.fi.bcm.spread.model.IDimension> dims = new java.util.ArrayList<>(sheet.getAreaManager().getRowDimDoman(area).getDimensions());
            dims.addAll(sheet.getAreaManager().getColDimDomain(area).getDimensions());
            for (kd.fi.bcm.spread.model.IDimension dim : dims) {
                if (dim2Member.containsKey(dim.getNumber())) {
                    for (kd.fi.bcm.spread.model.IDimMember member : dim.getMembers()) {
                        members.computeIfAbsent(dim.getNumber(), k -> new java.util.HashSet<>()).add(member.getNumber());
                    }
                }
            }
            // the members picked on the area's header cells (a template laid out on the sheet editor keeps them there)
            sheet.getBook().getSheet(0).iteratorRangeCells(new kd.fi.bcm.common.util.RangeModel(area.getAreaRange()), cell -> {
                for (kd.fi.bcm.spread.model.IDimMember member : cell.getMemberFromUserObject()) {
                    if (member.getDimension() != null && dim2Member.containsKey(member.getDimension().getNumber())) {
                        members.computeIfAbsent(member.getDimension().getNumber(), k -> new java.util.HashSet<>()).add(member.getNumber());
                    }
                }
            });
            boolean holds = !members.isEmpty();
            for (Map.Entry<String, java.util.Set<String>> dimMembers : members.entrySet()) {
                holds &= dimMembers.getValue().contains(dim2Member.get(dimMembers.getKey()));
            }
            if (holds) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAllLeaf4DataTrace(String modelNum, Map<String,String> memberMap) {
        // Whether every member (dimension number -> member number) of the cell is a leaf of its dimension.
        return allMembers(modelNum, memberMap, node -> node.isLeaf());
    }

    private static boolean allMembers(String modelNumber, Map<String, String> members,
            java.util.function.Predicate<kd.fi.bcm.common.cache.IDNumberTreeNode> test) {
        if (members == null || members.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> member : members.entrySet()) {
            kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNumber, member.getKey(), member.getValue());
            if (node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode || !test.test(node)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isStorage(String modelNum, Map<String,String> memberMap) {
        // Whether every member of the cell holds stored data: a leaf, or a member of storage type "storage".
        return allMembers(modelNum, memberMap, node -> node.isLeaf() || node.getStorageType() == kd.fi.bcm.common.enums.StorageTypeEnum.STORAGE);
    }
}
