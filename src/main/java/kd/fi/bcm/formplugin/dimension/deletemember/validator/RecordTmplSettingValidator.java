/*
 * Fails the deletion when any check template refers to a member being removed. validateHandle
 * builds a filter for the current dimension and then picks one of three lookups. DataSort uses an
 * entity query on bcm_checktmpl. Account and AuditTrail use direct SQL on the detail and
 * elimination-detail tables. ChangeType, MultiGAAP and user-defined dimensions use a combined
 * query with the model and dimension filters. Other system dimensions pass.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 对账模板
 */
public class RecordTmplSettingValidator extends AbstractDeleteMemberValidator {

    public RecordTmplSettingValidator(DelMembContext delMembContext) {
        super(delMembContext);
    }

    @Override
    Optional<String> validate() {
        if (validateHandle()) {
            return Optional.of(ResManager.loadKDString("成员或者下级成员被对账模板引用，删除失败。","DimensionDisplayList_65", SYSTEM_TYPE));
        } else {
            return Optional.empty();
        }

    }


    /**
     * 对账模板校验动态维度
     */
    private boolean validateHandle() {

        QFilter qModel = new QFilter("model", "=", ctx.getModelId());
        QFilter qDimension = null;
        QFilter qUserDimsion = null;
        // System dimensions that templates can hold; any other system dimension returns false
        // without a query.
        List<String> list = new ArrayList<>(16);

        list.add("Account");
        list.add("ChangeType");
        list.add("AuditTrail");
        list.add("DataSort");
        list.add("MultiGAAP");

        String dimensionNum = ctx.getDimensionNum();
        // A user-defined dimension is matched on both member id and dimension id, either in the
        // detail scope or in the elimination detail scope, so a match in either counts.
        if (SysDimensionEnum.getEnumByNumber(dimensionNum) == null) {
            List<String> userDefines = this.getUserDimNums();
            for (int i = 0; i < userDefines.size(); i++) {
                if (userDefines.get(i).equals(dimensionNum)) {
                    QFilter uQfilter = new QFilter(String.format("entryentity.%s.memberid", "detailscope"), "in", ctx.getAllMemberIds());
                    uQfilter = uQfilter.and(new QFilter(String.format("entryentity.%s.dimension", "detailscope"), "=", ctx.getDimensionId()));
                    QFilter elimQfilter = new QFilter(String.format("entryentity.%s.elimmemberid", "elimdetailscope"), "in", ctx.getAllMemberIds());
                    elimQfilter = elimQfilter.and(new QFilter(String.format("entryentity.%s.elimdimension", "elimdetailscope"), "=", ctx.getDimensionId()));
                    qUserDimsion = uQfilter.or(elimQfilter);
                    break;
                }
            }
        } else {
            if (!list.contains(dimensionNum)) {
                return false;
            }
            // The entry column is the dimension number in lower case, so ChangeType becomes
            // entryentity.changetype; ChangeType also checks the elimination column
            // elim_changetype.
            qDimension = new QFilter("entryentity." + dimensionNum.toLowerCase(Locale.ENGLISH), "in", ctx.getAllMemberIds());
            if ("ChangeType".equals(dimensionNum)) {
                qDimension = qDimension.or(new QFilter("entryentity.elim_changetype", "in", ctx.getAllMemberIds()));
            }
        }

        // Reached only for a non-system dimension that is not one of the model's user dimensions.
        if (qDimension == null && qUserDimsion == null) {
            throw new KDBizException(ResManager.loadKDString("对账模板的引用校验-未匹配上该维度。", "DimensionDisplayList_154", SYSTEM_TYPE));
        }

        // 检查对账模板是否有引用
        List<String> checkFromEntry = Lists.newArrayList("Account", "AuditTrail", "DataSort");
        // These three dimensions bypass the combined query below; Account and AuditTrail are read
        // straight from the detail tables by fmemberid, without a model filter.
        if (checkFromEntry.contains(dimensionNum)) {
            if ("DataSort".equals(dimensionNum)) {
                QFilter qFilter = new QFilter("model", "=", ctx.getModelId());
                qFilter.and(qDimension);
                return QueryServiceHelper.exists("bcm_checktmpl", new QFilter[]{qFilter});
            } else if ("Account".equals(dimensionNum)) {
                String str = "select fentryid from t_bcm_checktmpl_detail where fmemberid in(%s)";
                // The ids are joined with commas into the IN list, so {5, 7} gives in(5,7); the
                // detail table is checked first, then the elimination detail table.
                String querySql = String.format(str, StringUtils.join(ctx.getAllMemberIds().toArray(), ","));
                // try-with-resources closes each DataSet, and only whether a first row exists is
                // examined.
                try (DataSet result = DB.queryDataSet("checktmpl_detail_account", DBRoute.of("bcm"), querySql)) {
                    if (result.hasNext()) {
                        return true;
                    }
                }
                String elimStr = "select fentryid from t_bcm_checktmpl_eldetail where fmemberid in(%s)";
                String elimQuerySql = String.format(elimStr, StringUtils.join(ctx.getAllMemberIds().toArray(), ","));
                try (DataSet elimResult = DB.queryDataSet("checktmpl_detail_elim_account", DBRoute.of("bcm"), elimQuerySql)) {
                    if (elimResult.hasNext()) {
                        return true;
                    }
                }
            } else if ("AuditTrail".equals(dimensionNum)) {
                // Same two-table check as for Account, built once from a shared id list.
                String params = StringUtils.join(ctx.getAllMemberIds().toArray(), ",");
                String str = "select fentryid from t_bcm_checktmpl_detail where fmemberid in(" + params + ")";
                try (DataSet result = DB.queryDataSet("checktmpl_detail_audit", DBRoute.of("bcm"), str)) {
                    if (result.hasNext()) {
                        return true;
                    }
                }
                String elimStr = "select fentryid from t_bcm_checktmpl_eldetail where fmemberid in(" + params + ")";
                try (DataSet elimResult = DB.queryDataSet("checktmpl_detail_elim_audit", DBRoute.of("bcm"), elimStr)) {
                    if (elimResult.hasNext()) {
                        return true;
                    }
                }
            }
          // 对账模板
        } else {
            // ChangeType, MultiGAAP and user dimensions land here, with one of the two dimension
            // filters null.
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_checktmpl", "entryentity.id", new QFilter[]{qModel, qDimension, qUserDimsion});
            return dy != null;
        }
        // Reached when Account or AuditTrail found no row in either table.
        return false;

    }
}
