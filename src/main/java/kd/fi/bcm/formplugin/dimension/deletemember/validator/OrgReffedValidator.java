/*
 * Prevents deleting organizations that act as the controlling organization of another organization
 * in the same model and scheme. It reads the ctrlorg of every entity outside the deletion set,
 * keeps the non-zero values, and intersects them with the deletion set.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 应先检查所删除的单位是否存在被其他单位所控制，若有则提示控制单位选择组织不能删除。
 */
public class OrgReffedValidator extends AbstractDeleteMemberValidator {
    public OrgReffedValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if ("Entity".equals(ctx.getDimensionNum())) {
            // model 、 id ，控制单位、组织方案
            QFilter[] filters ={
                    new QFilter("model","=",ctx.getModelId()),
                    new QFilter("id","not in", ctx.getAllMemberIds()),
                    new QFilter("cslscheme", "=", ctx.getSchemeId())
            };
            Set<Long> ctrOrgs = new HashSet<>();
            // Rows in the deletion set are excluded by the id filter, so control links among
            // members deleted together do not block the delete.
            DataSet ds = QueryServiceHelper.queryDataSet("checkOrgReffedByCtlOrg", "bcm_entitymembertree", "ctrlorg", filters, null);
            try {

                for (Row d : ds) {
                    Long ctrlorg = d.getLong("ctrlorg");
                    // A zero ctrlorg is skipped and never counts as a reference.
                    if (0L != ctrlorg){
                        ctrOrgs.add(ctrlorg);
                    }
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            // For example, if another entity has ctrlorg 101 and the deletion set is {101, 102},
            // 101 remains and the delete fails.
            ctrOrgs.retainAll(ctx.getAllMemberIds());
            if (!ctrOrgs.isEmpty()) {
                return Optional.of(ResManager.loadKDString("成员或者下级成员被控股组织引用，删除失败","DimensionDisplayList_68", SYSTEM_TYPE));
            }
        }
        return Optional.empty();
    }

}
