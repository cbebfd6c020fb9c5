package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class MemberPermSpreadLogic {

    public MemberPermSpreadLogic() {
    }

    public Map<Long,Integer> buildMemberPerm(List<DynamicObject> permRows, String entity, Long modelId) {
        // member id -> permission of the given member permission rows, each row spread over the
        // members its range covers (members with the property value for custom-property rows).
        // Wider ranges are applied first, so a narrower row on the same member wins.
        Map<Long, Integer> perms = new java.util.HashMap<>(64);
        if (permRows == null || permRows.isEmpty()) {
            return perms;
        }
        List<DynamicObject> rows = new java.util.ArrayList<>(permRows);
        rows.sort((a, b) -> Integer.compare(b.getInt("range"), a.getInt("range")));
        String model = String.valueOf(modelId);
        for (DynamicObject row : rows) {
            long member = row.getLong("member");
            int range = row.getInt("range");
            int permission = row.getInt("permission");
            java.util.Collection<Long> ids = row.getBoolean("iscustomprop")
                    ? QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, member, range, model, kd.fi.bcm.common.enums.DetailTypeEnum.OTHERS)
                    : QueryMemberDetailsHelper.queryMemberIdsByRange(entity, member, range, model, kd.fi.bcm.common.enums.DetailTypeEnum.OTHERS);
            for (Long id : ids) {
                perms.put(id, permission);
            }
        }
        return perms;
    }

    public DynamicObjectCollection getAllMemberPerms(String membertype, QFilter[] permFilters) {
        // The member permission rows (bcm_memberperm) that pass the filters, for member entity membertype.
        java.util.List<QFilter> filters = new java.util.ArrayList<>();
        if (permFilters != null) {
            java.util.Collections.addAll(filters, permFilters);
        }
        if (membertype != null && !membertype.isEmpty()) {
            filters.add(new QFilter("membertype", "=", membertype));
        }
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_memberperm",
                "id,model,dimension,member,membertype,range,iscustomprop,permission,usertype,users",
                filters.toArray(new QFilter[0]));
    }

    public Object getLimitedModelListByUser(ApplicationTypeEnum application, boolean readOnly, boolean withAdmin) {
        // The ids of the models a user may see: with readOnly (the permission manager forms) every model
        // of the application, otherwise the models the current user administers (all for an
        // administrator). withAdmin (leave out disabled models) keeps only enabled ones.
        java.util.Set<Long> ids;
        if (readOnly) {
            ids = new java.util.HashSet<>();
            QFilter[] filters = application == null ? new QFilter[0] : new QFilter[]{new QFilter("reporttype", "=", application.getOIndex())};
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_model", "id", filters)) {
                ids.add(row.getLong("id"));
            }
        } else {
            ids = new java.util.HashSet<>(MemberPermHelper.getLimitedModelListByUser(application));
        }
        if (withAdmin && !ids.isEmpty()) {
            java.util.Set<Long> enabled = new java.util.HashSet<>();
            for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_model", "id",
                    new QFilter[]{new QFilter("id", "in", new java.util.ArrayList<>(ids)), new QFilter("enable", "=", "1")})) {
                enabled.add(row.getLong("id"));
            }
            ids = enabled;
        }
        return ids;
    }
}
