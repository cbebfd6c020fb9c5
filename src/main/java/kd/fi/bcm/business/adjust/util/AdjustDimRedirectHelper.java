package kd.fi.bcm.business.adjust.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;

/**
 * Redirects of adjustment dimension members: in a dimension that supports them, a parent member that is
 * picked stands for its only child, down to a detail member (a parent with several children stays itself,
 * and its callers refuse it as no detail member). The header dimensions and Account take detail members only.
 */
public class AdjustDimRedirectHelper {

    /** The dimensions whose members an adjustment entry takes as picked, without redirect. */
    private static final java.util.Set<String> NO_REDIRECT_DIMS = new java.util.HashSet<>(java.util.Arrays.asList(
            "Entity", "Scenario", "Year", "Period", "Process", "Currency", "AuditTrail", "Account"));

    /** dimOrEntityNumber: the dimension number or the member entity of the dimension; adjustment: the member picked. */
    public static IDNumberTreeNode getParentRedirectChildMember(long modelId, String dimOrEntityNumber, DynamicObject member) {
        String modelNum = kd.fi.bcm.common.cache.MemberReader.findModelNumberById(modelId);
        String entityName = dimOrEntityNumber != null && dimOrEntityNumber.startsWith("bcm_") ? dimOrEntityNumber
                : kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, dimOrEntityNumber);
        if (entityName == null || member == null) {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
        IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberById(modelNum, entityName, member.getLong("id"));
        String dimNumber = dimOrEntityNumber.startsWith("bcm_") ? node.getDimNumber() : dimOrEntityNumber;
        return isSupportRedirct(dimNumber) ? redirect(node) : node;
    }

    /** The member a parent stands for: its only child, followed down while that child is a parent with one child. */
    public static IDNumberTreeNode redirect(IDNumberTreeNode node) {
        IDNumberTreeNode current = node;
        while (current != null && current != IDNumberTreeNode.NotFoundTreeNode && !current.isLeaf()
                && current.getChildren() != null && current.getChildren().size() == 1) {
            current = current.getChildren().get(0);
        }
        return current == null ? IDNumberTreeNode.NotFoundTreeNode : current;
    }

    /** The member F7 of a dimension: any member where a parent is redirected, detail members elsewhere. */
    public static SingleF7TypeEnum getSingeF7Type(String dimNum) {
        return isSupportRedirct(dimNum) ? SingleF7TypeEnum.COMMON : SingleF7TypeEnum.LEAF;
    }

    public static boolean isNoSupportRedirct(String dimNum) {
        return dimNum != null && !isSupportRedirct(dimNum);
    }

    /** propertyName: the field of a dimension, named by the dimension's number. */
    public static boolean isSupportRedirct(String propertyName) {
        return propertyName != null && !propertyName.isEmpty() && !propertyName.startsWith("bcm_") && !NO_REDIRECT_DIMS.contains(propertyName);
    }
}
