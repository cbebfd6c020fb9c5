package kd.fi.bcm.business.script;

public class RunScriptRecordUtil {

    public static Long findMemberIdByNumber(String cubecatalog, String dimNum, String memNum) {
        // The id of the member (number memNum) of the dimension (number dimNum) of the model (number cubecatalog); null when unknown.
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(cubecatalog, dimNum, memNum);
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }
}
