/*
 * Reports a circular reference when an imported row's parent lies inside the member's own subtree;
 * rows without a resolved parent pass. For an existing member the check runs only when its parent
 * number changes. For a new share-type member it runs against the stored non-share member with the
 * same number. Both cases pass that member's longnumber and all its descendants' longnumbers,
 * gathered breadth-first, to DimensionCircleCheckAlgorithm along with the parent's longnumber. A
 * new non-share member is checked by its number alone, and any conflict number found becomes the
 * error message.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.DimensionCircleCheckAlgorithm;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @Description 成员循环引用校验
 */
public class CircleValidator extends AbstractDimensionImportValidator {

    private static final String SPLIT_CHAR = String.valueOf('!');

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // 获取上级成员
        Optional<DynamicObject> parentOpt = RowDataExtUtil.getParent(bill);

        if (parentOpt.isPresent()) {
            Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
            String parentLongNumber = parentOpt.get().getString("longnumber");
            String number = ((String) bill.getData().get("number")).trim();
            // 修改成员
            if (existingDy.isPresent()) {
                long oldParentId = ImportHelper.getBaseDataIdCompatible(existingDy.get(), "parent");
                DynamicObject oldParentDy = PersistProxy.instance.getById(oldParentId, false);
                // When the old parent cannot be loaded, no check runs for the move.
                if (Objects.nonNull(oldParentDy)) {
                    String oldParentNum = ImportHelper.getNumber(oldParentDy);
                    String newParentNum = ImportHelper.getImportBillProp(bill, "parent.number").toString();
                    // An unchanged parent number means the member is not moving, so no new circle
                    // can appear.
                    if (!oldParentNum.equals(newParentNum)) {
                        String curMemLongNumber = existingDy.get().getString("longnumber");
                        Optional<String> conflictNumber = DimensionCircleCheckAlgorithm.check(curMemLongNumber, this.collectAllDescendantLongNumbers(existingDy.get().getLong("id")), parentLongNumber);
                        if (conflictNumber.isPresent()) {
                            return Optional.of(ImportMsgUtils.existReferCircle(conflictNumber.get()));
                        }
                    }
                }

                // 新增成员
            } else {
                Optional<String> conflictNumber = Optional.empty();
                // 新增的成员不是共享类型
                if (!ImportHelper.isShareType(bill.getData())) {
                    // A new non-share member has no descendants yet, so null is passed for them.
                    conflictNumber = DimensionCircleCheckAlgorithm.check(number, null, parentLongNumber);

                    // 新增的成员是共享类型：需要把本次该成员的相关操作所导致的循环引用排除
                } else {
                    // Assumes the non-share member with this number is already stored; get()
                    // throws when it is not.
                    Optional<DynamicObject> storeMember = PersistProxy.instance.getNonShareMember(number, false);
                    String curMemLongNumber = storeMember.get().getString("longnumber");
                    Collection<String> descendantLongNums = this.collectAllDescendantLongNumbers(storeMember.get().getLong("id"));
                    conflictNumber =
                            DimensionCircleCheckAlgorithm.check(curMemLongNumber, descendantLongNums, parentLongNumber);
                }

                if (conflictNumber.isPresent()) {
                    return Optional.of(ImportMsgUtils.existReferCircle(conflictNumber.get()));
                }
            }

        }

        return Optional.empty();
    }

    /**
     * 获取该成员在DB中的所有子孙节点的longnumber
     */
    private Collection<String> collectAllDescendantLongNumbers(long memberId) {
        Collection<String> result = new ArrayList<>(8);
        Set<DynamicObject> history = new HashSet<>(10);
        Queue<DynamicObject> memberQueue = new ArrayDeque<>(10);

        memberQueue.add(PersistProxy.instance.getById(memberId, false));
        while (!memberQueue.isEmpty()) {
            DynamicObject curMember = memberQueue.poll();
            result.add(curMember.getString("longnumber"));

            List<DynamicObject> childs = PersistProxy.instance.listChildMembers(curMember.getLong("id"));
            if (!childs.isEmpty()) {
                childs.stream()
                        .forEach(x -> {
                            if (history.add(x)) memberQueue.add(x);
                        });
            }
        }

        return result;

    }
}
