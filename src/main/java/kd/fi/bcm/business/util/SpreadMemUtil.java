package kd.fi.bcm.business.util;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

import kd.fi.bcm.spread.domain.view.SpreadManager;

public class SpreadMemUtil {

    /** The sheet of the template (its stored "data"); null when the template or its sheet is missing. */
    public static SpreadManager querySpreadManager(Long templateId) {
        if (templateId == null) {
            return null;
        }
        kd.bos.dataentity.entity.DynamicObject dy = kd.bos.servicehelper.QueryServiceHelper.queryOne(
                "bcm_templateentity", "data", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("id", "=", templateId)});
        String data = dy == null ? null : dy.getString("data");
        return data == null || data.isEmpty() ? null
                : kd.fi.bcm.spread.domain.view.JsonSerializerUtil.toSpreadManager(data);
    }

    public static SpreadManager querySpreadManager(long templateId) {
        return querySpreadManager(Long.valueOf(templateId));
    }

    /**
     * One map per data area of the sheet: dimension number (of those asked for) -> the member
     * numbers its cells hold (a stored template's header cells; its data cells are built only on a
     * page), plus the members the sheet's filter fixes for the dimension.
     */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(SpreadManager spreadManager, TemplateModel templateModel, String[] dimNumbers) {
        List<Map<String, Set<String>>> result = new java.util.ArrayList<>();
        if (spreadManager == null || dimNumbers == null || dimNumbers.length == 0 || spreadManager.getAreaManager() == null
                || spreadManager.getBook() == null) {
            return result;
        }
        java.util.Set<String> dims = new java.util.HashSet<>(java.util.Arrays.asList(dimNumbers));
        Map<String, Set<String>> fixed = new java.util.HashMap<>(dims.size());
        for (String dim : dimNumbers) {
            String mem = getMemFromFilter(spreadManager, dim);
            if (mem != null) {
                fixed.computeIfAbsent(dim, k -> new java.util.LinkedHashSet<>()).add(mem);
            }
        }
        kd.fi.bcm.spread.domain.view.Sheet sheet = spreadManager.getBook().getSheet(0);
        for (PositionInfo pif : spreadManager.getAreaManager().getPostionInfoSet()) {
            if (pif == null || pif.getAreaRange() == null || sheet == null) {
                continue;
            }
            Map<String, Set<String>> block = new java.util.HashMap<>(dims.size());
            fixed.forEach((k, v) -> block.put(k, new java.util.LinkedHashSet<>(v)));
            sheet.iteratorRangeCells(new kd.fi.bcm.common.util.RangeModel(pif.getAreaRange()), cell -> {
                if (cell == null) {
                    return;
                }
                for (kd.fi.bcm.spread.model.IDimMember mem : cell.getMemberFromUserObject()) {
                    if (mem.getDimension() != null && dims.contains(mem.getDimension().getNumber())) {
                        block.computeIfAbsent(mem.getDimension().getNumber(), k -> new java.util.LinkedHashSet<>()).add(mem.getNumber());
                    }
                }
            });
            result.add(block);
        }
        return result;
    }

    /**
     * The number of the member the sheet's filter (viewpoint, then page dimensions) holds for the
     * dimension (number); null when the filter has none.
     */
    public static String getMemFromFilter(SpreadManager spreadModel, String member) {
        if (spreadModel == null || spreadModel.getFilter() == null || member == null) {
            return null;
        }
        if (spreadModel.getFilter().getViewPointDomain() != null) {
            for (kd.fi.bcm.spread.model.IDimMember mem : spreadModel.getFilter().getViewPointDomain().getAllMembers()) {
                if (mem.getDimension() != null && member.equals(mem.getDimension().getNumber())) {
                    return mem.getNumber();
                }
            }
        }
        if (spreadModel.getFilter().getPageDomain() != null) {
            for (kd.fi.bcm.spread.model.IDimMember mem : spreadModel.getFilter().getPageDomain().getAllMembers()) {
                if (mem.getDimension() != null && member.equals(mem.getDimension().getNumber())) {
                    return mem.getNumber();
                }
            }
        }
        return null;
    }

    /**
     * The dimensions (numbers) of the float area's base point lines: p1 = fixed lines, p2 = floated
     * lines. A dimension floated in any line counts as floated only.
     */
    public static Pair<Set<String>, Set<String>> getFixAndFloatDimByPositionInfo(PositionInfo positionInfo) {
        Set<String> fix = new java.util.LinkedHashSet<>();
        Set<String> floated = new java.util.LinkedHashSet<>();
        if (positionInfo != null && positionInfo.getBasePoints() != null) {
            for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bpi : positionInfo.getBasePoints()) {
                if (bpi == null || bpi.getBasePointInnerLineInfo() == null) {
                    continue;
                }
                for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo line : bpi.getBasePointInnerLineInfo()) {
                    if (line == null || line.getDimension() == null) {
                        continue;
                    }
                    (line.isFloated() ? floated : fix).add(line.getDimension().getNumber());
                }
            }
        }
        fix.removeAll(floated);
        return Pair.onePair(fix, floated);
    }

    /** As above, for a sheet and template passed untyped (the sheet may be missing). */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(Object spreadManager, Object templateModel, String[] dimNumbers) {
        return analysisMemberFromSheet(spreadManager instanceof SpreadManager ? (SpreadManager) spreadManager : null,
                templateModel instanceof TemplateModel ? (TemplateModel) templateModel : null, dimNumbers);
    }

}
