package kd.fi.bcm.business.script;

public class RunScriptRecordUtil {

    public static Long findMemberIdByNumber(String arg0, String arg1, String arg2) {
        // The id of the member (number arg2) of the dimension (number arg1) of the model (number arg0); null when unknown.
        kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findMemberByNumber(arg0, arg1, arg2);
        return node == null || node == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }
}
