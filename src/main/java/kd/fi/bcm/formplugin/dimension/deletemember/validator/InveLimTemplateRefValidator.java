/*
 * Blocks deleting members of dimensions used in equity elimination templates. It builds a map from
 * dimension number to template entry column and adds the model's user-defined dimensions to it.
 * When the current dimension is in the map, it checks the template table and then the
 * working-paper entry settings for any row of this model whose mapped column holds one of the
 * members. The first hit returns its message.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

public class InveLimTemplateRefValidator extends AbstractDeleteMemberValidator {

    public InveLimTemplateRefValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        Map<String, String> dimKeys = new HashMap<>(16);

        // Fixed system dimensions and their entry column names; DataSort maps to the datasource
        // column.
        dimKeys.put("Account", "account");
        dimKeys.put("ChangeType", "changetype");
        dimKeys.put("DataSort", "datasource");
        dimKeys.put("MultiGAAP", "multigaap");
        dimKeys.put("AuditTrail", "audittrail");

        Map<String, String> userdefineMap2Nums = new HashMap<>();
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");

        // Each user-defined dimension number is translated through the model's number mapping to a
        // dimN key and then to a userdefineN column; for example, if numMapped yields dim2 for a
        // dimension, its column is userdefine2.
        List<String> userDefineds = this.getUserDimNums();
        Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(ctx.getModelId());
        for (int i = 1; i <= userDefineds.size(); i++) {
            String userDefinedNumber = userDefineds.get(i - 1);
            dimKeys.put(userDefinedNumber, userdefineMap2Nums.get(numMapped.get(userDefinedNumber)));
        }

        // 先检查权益抵销模板
        if (dimKeys.containsKey(ctx.getDimensionNum())) {
            QFBuilder range = new QFBuilder();
            range.and("model", "=", ctx.getModelId());
            range.and("invelimtplentry." + dimKeys.get(ctx.getDimensionNum()), "in", ctx.getAllMemberIds());
            // The template table is checked first, and the entry-settings table is queried with
            // the same filter only when no template matches.
            if (QueryServiceHelper.exists("bcm_invelimtemplate", range.toArray())) {
                return Optional.of(ResManager.loadKDString("成员或者下级成员被权益抵销模板引用，删除失败。", "InveLimTemplateRefValidator_2", "fi-bcm-formplugin"));
            }
            // 再检查权益抵销底稿分录设置
            if (QueryServiceHelper.exists("bcm_invsheetttplentrys", range.toArray())) {
                return Optional.of(ResManager.loadKDString("成员或者下级成员被权益抵销底稿分录设置分录行引用，删除失败。", "InveLimTemplateRefValidator_1", "fi-bcm-formplugin"));
            }
        }

        return Optional.empty();
    }

}
