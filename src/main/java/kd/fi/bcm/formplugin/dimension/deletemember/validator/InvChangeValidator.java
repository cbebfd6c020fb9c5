/*
 * Checks whether equity investment records reference the members being deleted. On a hit it
 * records which entity did so under the page-cache key "delete_refer" and returns
 * MemberDelete.SHOW_FORM. The public validateHandle does the work and returns true on a hit. Only
 * system dimensions are checked, and within them only the entity and intercompany dimensions; all
 * others return false.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

public class InvChangeValidator extends AbstractDeleteMemberValidator {

    public InvChangeValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // validateHandle records the referencing entity under "delete_refer" whenever it finds one.
        if (validateHandle()){
            return Optional.of(MemberDelete.SHOW_FORM);
        }
        return Optional.empty();
    }

    public boolean validateHandle() {
        long modelIdLong = ctx.getModelId();
        QFilter qModel = new QFilter("model", "=", modelIdLong);
        /*
         * 按维度判断被引用情况，并记录引用的目标实体
         */
        if (SysDimensionEnum.getEnumByNumber(ctx.getDimensionNum()) != null) {
            //组织维度：判断是否被投资变动或权益关系设置引用
            if (DimTypesEnum.ENTITY.getNumber().equals(ctx.getDimensionNum())) {
                QFilter qFilter = new QFilter("investeecompany", "in", ctx.getAllMemberIds());

                // Investment change entries are searched first, by investee company. A hit returns
                // before the shareholder relation check runs.
                boolean exists = QueryServiceHelper.exists(
                        "bcm_invchangeentry", new QFilter[] { qModel, qFilter });
                if (exists) {
                    ctx.getPageCache().put("delete_refer", "bcm_invchangeentry");
                    return true;
                }
                // Each member id is looked up as an entity member. Only those with STORAGE storage
                // type are mapped by number to the InternalCompany member of the same number,
                // whose id is kept. Example: a storage entity numbered X contributes the id of
                // InternalCompany member X.
                String modelNumber = MemberReader.findModelNumberById(modelIdLong);
                Set<Long> icIds = ctx.getAllMemberIds().stream()
                        .map(id -> MemberReader.findEntityMemberById(modelIdLong, id))
                        .filter(orgMember -> orgMember.getStorageType() == StorageTypeEnum.STORAGE)
                        .map(IDNumberTreeNode::getNumber)
                        .map(number -> MemberReader.findMemberByNumber(modelNumber, "InternalCompany", number))
                        .map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                // With no mapped ids, the relation query matches on investee company alone.
                if (!icIds.isEmpty()) {
                    QFilter shareQf = new QFilter("shareholder", "in", icIds);
                    qFilter.or(shareQf);
                }
                if (QueryServiceHelper.exists("bcm_invsharerela",
                        new QFilter[] { qModel, qFilter })) {
                    ctx.getPageCache().put("delete_refer", "bcm_invsharerela");
                    return true;
                }

            }
            //内部往来维度：判断是否被权益关系设置或投资变动引用
            else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(ctx.getDimensionNum())) {
                QFilter qFilter = new QFilter("shareholder", "in", ctx.getAllMemberIds());

                // Intercompany members are matched as shareholder in both share relations and
                // investment change entries, and either hit records bcm_invsharerela as the
                // referrer.
                if (QueryServiceHelper.exists("bcm_invsharerela",
                        new QFilter[] { qModel, qFilter })
                        || QueryServiceHelper.exists("bcm_invchangeentry",
                        new QFilter[] { qModel, qFilter })) {
                    ctx.getPageCache().put("delete_refer", "bcm_invsharerela");
                    return true;
                }
            }

        }
        return false;
    }

}
