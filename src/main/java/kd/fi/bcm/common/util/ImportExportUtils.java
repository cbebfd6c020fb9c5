package kd.fi.bcm.common.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.convertdifference.ConvertDiffRangePlugin;

/** Reads the texts that imports carry, for one model. */
public class ImportExportUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The ranges a member text can carry besides the member itself (10). */
    private static final int[] RANGES = {20, 30, 40, 50, 60, 70, 90, 110};

    private static final String MARK = "\u0001";

    private final long modelId;

    public ImportExportUtils(long modelId) {
        this.modelId = modelId;
    }

    /**
     * Reads a dimension range text as the range page writes it ("dimension name:member text;member
     * text;other dimension name:member text;", each member text being the member's name in the
     * wording of its range) into dimMap: dimension id to member id to {id: range value, name,
     * number}. Dimensions and members that the model does not have are skipped.
     */
    public Map<Long, Map<Long, Map<String, Object>>> cutDimStr(String rangeText, Map<Long, Map<Long, Map<String, Object>>> dimMap) {
        if (rangeText == null || rangeText.trim().isEmpty()) {
            return dimMap;
        }
        DynamicObject dim = null;
        for (String token : rangeText.split(";")) {
            String memberText = token.trim();
            if (memberText.isEmpty()) {
                continue;
            }
            int colon = memberText.indexOf(':');
            if (colon >= 0) {
                dim = findDimension(memberText.substring(0, colon).trim());
                memberText = memberText.substring(colon + 1).trim();
            }
            if (dim == null || memberText.isEmpty()) {
                continue;
            }
            int scope = 10;
            String memberName = memberText;
            for (int range : RANGES) {
                String wording = ConvertDiffRangePlugin.getMemberRangeStr(MARK, range);
                int at = wording.indexOf(MARK);
                if (at < 0) {
                    continue;
                }
                String prefix = wording.substring(0, at);
                String suffix = wording.substring(at + MARK.length());
                if (memberText.length() > prefix.length() + suffix.length() && memberText.startsWith(prefix)
                        && memberText.endsWith(suffix)) {
                    scope = range;
                    memberName = memberText.substring(prefix.length(), memberText.length() - suffix.length());
                    break;
                }
            }
            DynamicObject member = findMember(dim.getString("membermodel"), memberName);
            if (member == null) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(4);
            data.put("id", scope);
            data.put("name", member.getString("name"));
            data.put("number", member.getString("number"));
            dimMap.computeIfAbsent(dim.getLong("id"), k -> new LinkedHashMap<>(16)).put(member.getLong("id"), data);
        }
        return dimMap;
    }

    private DynamicObject findDimension(String name) {
        return QueryServiceHelper.queryOne("bcm_dimension", "id,number,membermodel",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("name", "=", name)});
    }

    /** The member by its name, else by its number. */
    private DynamicObject findMember(String memberEntity, String nameOrNumber) {
        if (memberEntity == null || memberEntity.isEmpty()) {
            return null;
        }
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "id,name,number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("name", "=", nameOrNumber)});
        if (member == null) {
            member = QueryServiceHelper.queryOne(memberEntity, "id,name,number",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", nameOrNumber)});
        }
        return member;
    }
}
