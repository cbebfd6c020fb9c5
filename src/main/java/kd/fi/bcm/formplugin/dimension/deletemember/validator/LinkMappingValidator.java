/*
 * Checks whether the model's primary/secondary linkage mapping references any member being
 * deleted. A user-defined dimension is matched by its position among the model's user dimensions
 * to an entryentity.userdefinedN column. Of the system dimensions only Account, ChangeType and
 * InternalCompany are checked, and any other passes. One matching row is enough to fail.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @Description 主附联动设置里面是否有数据
 */
public class LinkMappingValidator extends AbstractDeleteMemberValidator {

    public LinkMappingValidator(DelMembContext delMembContext) {
        super(delMembContext);
    }

    @Override
    Optional<String> validate() {

        QFilter qModel = new QFilter("model", "=", ctx.getModelId());
        QFilter qDimension = null;
        QFilter qUserDimsion = null;
        String dimensionNum = ctx.getDimensionNum();

        if (SysDimensionEnum.getEnumByNumber(dimensionNum) == null) {
            List<String> userDefines = this.getUserDimNums();
            // The column index is one-based: the dimension at position 0 in the list is checked
            // against userdefined1.
            for (int i = 0; i < userDefines.size(); i++) {
                if (userDefines.get(i).equals(dimensionNum)) {
                    qUserDimsion = new QFilter("entryentity." + "userdefined" + (i + 1), "in", ctx.getAllMemberIds());
                    break;
                }
            }
        } else {
            Map<String, String> dimNumber2EntryCol = new HashMap<>(3);
            dimNumber2EntryCol.put("Account", "account");
            dimNumber2EntryCol.put("ChangeType", "changetype");
            dimNumber2EntryCol.put("InternalCompany", "intercompany");
            if (!dimNumber2EntryCol.containsKey(dimensionNum)) {
                return Optional.empty();
            }
            qDimension = new QFilter("entryentity." + dimNumber2EntryCol.get(dimensionNum), "in", ctx.getAllMemberIds());
        }

        // Only reachable for a non-system dimension that is not among the model's user dimensions,
        // which is raised as an error rather than allowed.
        if (qDimension == null && qUserDimsion == null) {
            throw new KDBizException(ResManager.loadKDString("主副联动引用校验失败，未匹配到该维度。","DimensionDisplayList_155", SYSTEM_TYPE ));
        }

        // Exactly one of the two dimension filters is set at this point; the other stays null in
        // the array.
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_linkagemapping", "id", new QFilter[]{qModel, qDimension, qUserDimsion});
        if (dy != null){
            return Optional.of(ResManager.loadKDString("成员或者下级成员被主附联动设置引用，删除失败。", "DimensionDisplayList_64", SYSTEM_TYPE));
        }
        return Optional.empty();
    }
}
