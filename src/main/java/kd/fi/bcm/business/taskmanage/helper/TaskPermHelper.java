package kd.fi.bcm.business.taskmanage.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/** Permission filters for task records and user tasks. */
public class TaskPermHelper {

    /**
     * A filter on user tasks ("member") that leaves out the members of the task template's
     * distribution dimension the current user has no permission on.
     */
    public static QFilter getDisMemberPerm(Long taskTemplateId) {
        DynamicObject tpl = taskTemplateId == null ? null : QueryServiceHelper.queryOne("bcm_tasktemplate",
                "id,model,disdimensionentity", new QFilter[]{new QFilter("id", "=", taskTemplateId)});
        if (tpl == null || tpl.getString("disdimensionentity") == null || tpl.getString("disdimensionentity").isEmpty()) {
            return new QFilter("member", "not in", java.util.Collections.emptySet());
        }
        return getDisMemberPerm(tpl.getLong("model"), tpl.getString("disdimensionentity"));
    }

    /** A filter on user tasks ("member") without the members of the member tree the user may not see. */
    public static QFilter getDisMemberPerm(Long modelId, String memberTreeEntity) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("membermodel", "=", memberTreeEntity)});
        if (dim == null) {
            return new QFilter("member", "not in", java.util.Collections.emptySet());
        }
        Set<Long> noPerm = MemberPermHelper.getNoPermissionIds(memberTreeEntity, dim.getLong("id"), modelId);
        return new QFilter("member", "not in", noPerm);
    }

    /** The records of the entity (e.g. bcm_taskrecord) the current user reaches with one of the permissions. */
    public static Set<Long> getPerm(long modelId, String entity, DataTypeEnum[] dataTypeEnums) {
        return PermClassCache.getPermClassIds(modelId, entity, dataTypeEnums);
    }
}
