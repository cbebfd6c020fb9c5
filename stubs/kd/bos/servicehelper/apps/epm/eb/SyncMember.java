// Stand-in for another app of the host platform, the budgeting app (epm/eb): the members a dimension import brings into a
// budget model are kept as the budget app's members (eb_syncmember: model, dimension, member entity, number, name and
// parent's number); what the app does with them further is its own.
package kd.bos.servicehelper.apps.epm.eb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SyncMember {

    /** Keeps the imported nodes (and those below them) as the budget model's members; the numbers synced. */
    public List<String> syncImportMember(List<TreeNode> nodes, Map<String, Object> params) {
        List<DynamicObject> members = new ArrayList<>();
        collect(nodes, null, params, members);
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        List<String> numbers = new ArrayList<>(members.size());
        for (DynamicObject member : members) {
            numbers.add(member.getString("number"));
        }
        return numbers;
    }

    @SuppressWarnings("unchecked")
    private static void collect(List<TreeNode> nodes, String parentNumber, Map<String, Object> params, List<DynamicObject> members) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            Map<String, Object> data = node.getData() instanceof Map ? (Map<String, Object>) node.getData() : java.util.Collections.emptyMap();
            String number = data.get("number") == null ? node.getText() : String.valueOf(data.get("number"));
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_syncmember");
            member.set("model", params.get("model"));
            member.set("dimension", params.get("dimension") == null ? null : Long.valueOf(String.valueOf(params.get("dimension"))));
            member.set("membermodel", params.get("memberModel"));
            member.set("number", number);
            member.set("name", data.get("name") == null ? node.getText() : String.valueOf(data.get("name")));
            member.set("parentnumber", parentNumber);
            members.add(member);
            collect(node.getChildren(), number, params, members);
        }
    }
}
