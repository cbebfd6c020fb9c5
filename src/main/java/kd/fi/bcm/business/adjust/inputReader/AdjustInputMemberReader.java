package kd.fi.bcm.business.adjust.inputReader;

import java.util.Set;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;

public class AdjustInputMemberReader {
    private AdjustOperationContext defaultctx;

    public AdjustInputMemberReader() {
    }

    public AdjustInputMemberReader(AdjustOperationContext ctx) {
        this.defaultctx = ctx;
    }

    public AdjustOperationContext getDefaultctx() {
        return defaultctx;
    }

    public ConvertMoneyNode resolveConvertInputMoney(ConvertMoneyNode moneyNode) {
        // TODO behaviour
        return null;
    }

    public Set<DimMemberNode> resolveDimMemInputValue(String dimNumber, Object input) {
        // The members of the dimension the input names (see resolveSingleDimMemInputValue); empty when none.
        Set<DimMemberNode> nodes = new java.util.HashSet<>(2);
        DimMemberNode node = resolveSingleDimMemInputValue(dimNumber, input);
        if (node != null) {
            nodes.add(node);
        }
        return nodes;
    }

    public void resolveInputMoney(ConvertMoneyNode moneyNode) {
        // TODO behaviour
    }

    public DimMemberNode resolveSingleDimMemInputValue(String dimNumber, Object mergeId) {
        // dimNumber: dimension number; mergeId: a member id, a member number, or "number|name" / "number name"
        // text as the sheet shows it. Null when the model has no such member.
        if (dimNumber == null || mergeId == null || defaultctx == null || mergeId.toString().trim().isEmpty()) {
            return null;
        }
        String modelNum = defaultctx.getModelNum();
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode;
        if (mergeId instanceof Number) {
            node = findById(modelNum, dimNumber, ((Number) mergeId).longValue());
        } else {
            String text = mergeId.toString().trim();
            int sep = text.indexOf('|');
            String number = sep >= 0 ? text.substring(0, sep).trim() : text;
            node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNum, dimNumber, number);
            if (isMissing(node) && sep < 0 && text.indexOf(' ') > 0) {
                node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(modelNum, dimNumber, text.substring(0, text.indexOf(' ')));
            }
            if (isMissing(node) && text.matches("-?\\d+")) {
                node = findById(modelNum, dimNumber, Long.parseLong(text));
            }
        }
        if (isMissing(node)) {
            return null;
        }
        DimMemberNode member = new DimMemberNode(node.getId(), node.getName(), node.getNumber());
        member.setLeaf(node.isLeaf());
        member.setStorageType(node.getStorageType());
        return member;
    }

    private static kd.fi.bcm.common.cache.IDNumberTreeNode findById(String modelNum, String dimNum, long id) {
        String entityName = kd.fi.bcm.common.cache.MemberReader.getEntityNumberByDim(modelNum, dimNum);
        return entityName == null ? kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode
                : kd.fi.bcm.common.cache.MemberReader.findMemberById(modelNum, entityName, id);
    }

    private static boolean isMissing(kd.fi.bcm.common.cache.IDNumberTreeNode node) {
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode;
    }
}
