/*
 * Blocks deletion of entity or intercompany members that an equity relation record
 * (bcm_invrelation) in the model references. On a hit it writes "bcm_invrelation" to the
 * page-cache key "delete_refer" and returns MemberDelete.SHOW_FORM; other member trees always
 * pass.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

public class InvQueryValidator extends AbstractDeleteMemberValidator {

    public InvQueryValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if ("bcm_entitymembertree".equals(ctx.getEntityId())
                || "bcm_icmembertree".equals(ctx.getEntityId())){
            long modelIdLong = ctx.getModelId();
            QFilter inQf;
            // Entity members match as investee company. Their storage members also match as
            // shareholder through the InternalCompany member of the same number, the same mapping
            // InvChangeValidator uses.
            if ("bcm_entitymembertree".equals(ctx.getEntityId())){
                inQf = new QFilter("investeecompany", "in", ctx.getAllMemberIds());
                String modelNumber = MemberReader.findModelNumberById(modelIdLong);
                Set<Long> icIds = ctx.getAllMemberIds().stream()
                        .map(id -> MemberReader.findEntityMemberById(modelIdLong, id))
                        .filter(orgMember -> orgMember.getStorageType() == StorageTypeEnum.STORAGE)
                        .map(IDNumberTreeNode::getNumber)
                        .map(number -> MemberReader.findMemberByNumber(modelNumber, "InternalCompany", number))
                        .map(IDNumberTreeNode::getId).collect(Collectors.toSet());
                if (!icIds.isEmpty()) {
                    QFilter shareQf = new QFilter("shareholder", "in", icIds);
                    inQf.or(shareQf);
                }
            } else {
                // Intercompany members match only as shareholder.
                inQf = new QFilter("shareholder", "in", ctx.getAllMemberIds());
            }
            // Only relation rows whose isdelete flag is '0' are counted, so rows with any other
            // flag do not block deletion.
            QFBuilder qfBuilder = new QFBuilder()
                    .add("model", "=", modelIdLong)
                    .and("isdelete", "=", '0')
                    .add(inQf);

            if (QueryServiceHelper.exists("bcm_invrelation", qfBuilder.toArray())){
                ctx.getPageCache().put("delete_refer", "bcm_invrelation");
                return Optional.of(MemberDelete.SHOW_FORM);
            }
        }
        return Optional.empty();
    }

    /**
     * Weight 30 sits between HasOlapDataValidator's 10 and the translation validators' 40.
     */
    @Override
    public int getWeight() {
        return 30;
    }
}
