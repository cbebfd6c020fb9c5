/*
 * F7 dialog that picks entries by working-paper template. A tree shows one root with a child for
 * each template passed in the "sheettemplate" parameter. A bill list shows the entries of the
 * focused template. Clicking a node clears the selection and refilters the list, and the list's
 * own filter listener also applies the focused node's filter whenever it loads. OK returns the
 * selected rows to the parent and closes.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 按底稿模板选择分录插件
 */
public class InvSheetEntrySetF7Plugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";
    private static final String SHEET_TREE = "tempsheettree";
    private static final String BILL_LIST = "billlistap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
        TreeView sheetTree = this.getControl(SHEET_TREE);
        BillList billList = this.getControl(BILL_LIST);
        billList.addSetFilterListener(setFilterEvent -> {
            // The focus node is read at filter time, so any list reload follows the tree's current
            // focus.
            String focusNodeId = sheetTree.getTreeState().getFocusNodeId();
            QFilter qFilter = filterBill(focusNodeId);
            setFilterEvent.addCustomQFilter(qFilter);
        });
        sheetTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // Clearing the selection stops rows picked under another template from being
                // returned.
                billList.clearSelection();
                billList.setFilter(filterBill(evt.getNodeId()));
                billList.refresh();
            }
        });


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = getView().getFormShowParameter();
        TreeView sheetTree = this.getControl(SHEET_TREE);
        sheetTree.deleteAllNodes();
        TreeNode treeNode = new TreeNode();
        treeNode.setText(ResManager.loadKDString("底稿模板","InvSheetEntrySetF7Plugin_1",
                "fi-bcm-formplugin", new Object[0]));
        // Each element must be a JSON object with "id", "number" and "name". For number "T01" and
        // name "Main", the node text is "T01 Main".
        JSONArray sheetTemplate = (JSONArray)param.getCustomParam("sheettemplate");
        for (Object obj : sheetTemplate) {
            JSONObject json  = (JSONObject) obj;
            String id = json.getString("id");
            String number = json.getString("number");
            String name = json.getString("name");
            // The child node id is the template id, which filterBill later converts to a long.
            TreeNode child = new TreeNode(treeNode.getId(), id,number+" "+name);
            treeNode.addChild(child);
            sheetTree.expand(child.getId());
        }
        sheetTree.addNode(treeNode);

        // With no templates the root is focused. Otherwise the first template is focused, and its
        // id drives the initial list filter.
        TreeNode focusNode = sheetTemplate.isEmpty()? treeNode:treeNode.getChildren().get(0);
        sheetTree.focusNode(focusNode);
        sheetTree.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        QFilter qFilter = filterBill(focusNode.getId());
        BillList billList = this.getControl(BILL_LIST);
        billList.setFilter(qFilter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            BillList billList= this.getControl(BILL_LIST);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            this.getView().returnDataToParent(selectedRows);
            this.getView().close();
        }
    }

    private QFilter filterBill(Object nodeId){
        // An empty id yields the condition "1 != 1", which no row meets, so the list shows
        // nothing. Any other id is converted to a long and matched against "sheettemplate".
        if("".equals(nodeId)){
            return new QFilter("1", "!=", 1);
        }
        return new QFilter("sheettemplate", "=", LongUtil.toLong(nodeId));
    }
}
