/*
 * Checks the control organization (ctrlorg) of an imported organization row against both stored
 * members and the rows waiting in the same import. A row fails if its parent is already named as
 * control organization by some member; share-type rows pass after that check. For other rows, an
 * independent legal entity may not name a control organization. A non-independent one may not
 * itself be used as a control organization, and may name one only if it has children. A named
 * control organization must exist, in the batch or in storage, and must be independent. Its id is
 * attached at once, or later through CtrlOrgImportSuccessSubscriber if it exists only in the
 * batch.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.event.CtrlOrgImportSuccessSubscriber;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections4.CollectionUtils;

public class CtrlOrgValidators extends AbstractDimensionImportValidator {


    @Override
    public int getWeight() {
        return 0;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // get() is called unchecked, so the row's parent must already have been resolved by an
        // earlier step.
        DynamicObject _parent = RowDataExtUtil.getParent(bill).get();
        Long parentId = _parent.getLong("id");
        String parentNumber = ImportHelper.getNumber(_parent);
        // A parent that serves as another member's control organization cannot take new children.
        if (checkMemberIsAssignedCtrlByOther(parentId, parentNumber))
            return Optional.of(ImportMsgUtils.noPermitAddChildOnCtrlOrg());
        Optional<String> failMsg = Optional.empty();
        if (!ImportHelper.isShareType(bill.getData())) {
            String orgNumber = ImportHelper.getImportBillProp(bill, "number").toString();
            String ctrlOrg = ImportHelper.getImportBillProp(bill, "ctrlorg.number").toString();
            Object isIndependentLegalObj = ImportHelper.getImportBillProp(bill, "isindependentorg");

            // An empty cell counts as false; a non-empty value is cast straight to boolean.
            boolean isIndependentLegal = StringUtils.isEmpty(isIndependentLegalObj.toString()) ? false : (boolean) isIndependentLegalObj;
            if (isIndependentLegal) {//是独立法人，不允许填写控制组织
                if (StringUtils.isNotEmpty(ctrlOrg))
                    failMsg = Optional.of(ImportMsgUtils.notPermitCtrlOrgOnDependentOrg());
            } else {//非独立法人
                // A non-independent org that another member or row already uses as its control
                // organization is refused.
                if (checkMemberIsAssignedCtrlByOther(RowDataExtUtil.getId(bill), orgNumber)) {//已被其他成员指定为控制组织
                    return Optional.of(ImportMsgUtils.notAllowDisableCtrlOrg());
                }
                if (checkOrgHasChildren(bill)) {
                    //控制组织是否存在、是否为独立法人都在此处校验
                    if (StringUtils.isNotEmpty(ctrlOrg)) {
                        boolean existCtrlOrg = false, ctrlOrgIsIndependentLegal = false;
                        // Rows in the same batch are searched first, so a control organization
                        // imported alongside this row is recognised before it is saved.
                        Optional<ImportBillData> ctrlBillData = ImportContextHolder.getAllWaitingImportData().stream().filter(x -> ctrlOrg.equals(ImportHelper.getImportBillProp(x, "number").toString())).findFirst();
                        if (!ctrlBillData.isPresent()) {
                            Optional<DynamicObject> ctrlOrgDy = PersistProxy.instance.getNonShareMember(ctrlOrg, false);
                            if (ctrlOrgDy.isPresent()) {
                                existCtrlOrg = true;
                                ctrlOrgIsIndependentLegal = ctrlOrgDy.get().getBoolean("isindependentorg");
                            }
                        } else {
                            existCtrlOrg = true;
                            ctrlOrgIsIndependentLegal = ImportHelper.getImportBillBooleanProp(ctrlBillData.get(), "isindependentorg");
                        }
                        if (!existCtrlOrg) {
                            failMsg = Optional.of(ImportMsgUtils.notExistForCtrlOrg());
                        } else if (!ctrlOrgIsIndependentLegal) {
                            failMsg = Optional.of(ImportMsgUtils.notIndependLegalForCtrlOrg());
                        } else {
                            // Storage is looked up again because an org found only in the batch
                            // has no stored id yet. In that case a listener is registered to fill
                            // the id once that org is imported.
                            Optional<DynamicObject> ctrlOrgDy = PersistProxy.instance.getNonShareMember(ctrlOrg, false);
                            if (ctrlOrgDy.isPresent()) {
                                RowDataExtUtil.addCtrlOrgId(bill, ctrlOrgDy.get());
                            } else {
                                CtrlOrgImportSuccessSubscriber.addDependCtrlOrgListener(RowDataExtUtil.getId(bill), ctrlOrg, bill);
                            }
                        }
                    }
                } else {
                    //叶子成员不允许填写控制组织
                    if (!StringUtils.isEmpty(ctrlOrg))
                        failMsg = Optional.of(ImportMsgUtils.notPermitOnNonDependenLegalButIsLeaf());
                }
            }
        }
        return failMsg;
    }

    /**
     * Counts as having children if stored child members exist, or if ImportContextHolder reports
     * that a waiting row depends on this number.
     */
    private boolean checkOrgHasChildren(ImportBillData bill) {
        long curMemberId = RowDataExtUtil.getId(bill);
        List<DynamicObject> child = PersistProxy.instance.listChildMembers(curMemberId);
        if (CollectionUtils.isNotEmpty(child)) {
            return true;
        }
        return ImportContextHolder.checkNumberIsDepended(ImportHelper.getImportBillProp(bill, "number").toString());
    }

    /**
     * True when any stored member's ctrlorg id equals memberId, or any waiting row's ctrlorg
     * refers to this member. A map value is compared by number, and any other non-null value is
     * compared as a string against the id; for example, memberId 42 matches a waiting row whose
     * ctrlorg is "42".
     */
    private boolean checkMemberIsAssignedCtrlByOther(long memberId, String memberNumber) {
        return PersistProxy.instance.listAllMembers(false).stream().filter(x -> {
            return Objects.equals(memberId, ImportHelper.getBaseDataIdCompatible(x, "ctrlorg"));

        }).findFirst().isPresent() || ImportContextHolder.getAllWaitingImportData().stream().filter(x -> {
            Object ctrlOrgValue = x.getData().get("ctrlorg");
            if (ctrlOrgValue instanceof Map) {
                return memberNumber.equals(ImportHelper.getImportBillProp(x, "ctrlorg.number").toString());
            } else
                return Objects.nonNull(ctrlOrgValue) && String.valueOf(memberId).equals(ctrlOrgValue.toString());

        }).findFirst().isPresent();
    }
}
