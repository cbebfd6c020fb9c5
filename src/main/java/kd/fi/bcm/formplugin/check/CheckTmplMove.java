/*
 * Lets the user pick a target catalog in a tree of reconciliation-template catalogs and move the
 * templates passed in by the caller into it. When the form's data is created, the tree is rebuilt
 * from the bcm_checktmplcatalog rows of the model given in the KEY_MODEL_ID parameter. Each node
 * click stores that node's id in the page cache under "focusnodeid". The confirm button reads the
 * cached id, points each template listed in the "tmplIds" parameter at that catalog, saves them,
 * writes one move log per template, returns the saved count to the parent and closes. A chosen
 * catalog numbered "root", or one that cannot be found, is refused with an error.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 对账模板移动到
 */
public class CheckTmplMove extends AbstractBaseListPlugin {

    /**
     * Key of the tree control that lists the catalogs; the node last clicked in it becomes the
     * move target.
     */
    private static final String ctl_templatecatalog = "templatecatalog";  //当前树形
    /**
     * Compared in click against the control key after lowercasing, so this value must stay
     * lowercase to match.
     */
    private static final String btn_add = "bar_add";  //确定按钮
    private final static String NUMBER = "number";
    private final static String NAME = "name";

    @Override
    public void initialize() {
        super.initialize();
        // Marks the scenario field as a single-member F7 in which only leaf members can be picked.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        map.put("scenario", SingleF7TypeEnum.LEAF);
        super.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_add);
        TreeView treeView = this.getControl(ctl_templatecatalog);
        treeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                // The page cache is the only record of the chosen node, so moveTemplate always
                // targets the last node clicked.
                CheckTmplMove.this.getPageCache().put("focusnodeid", evt.getNodeId().toString());
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        refreshTree();
    }

    /**
     * 刷新树
     */
    private void refreshTree() {
        TreeView tree = this.getControl(ctl_templatecatalog);
        // Clearing first keeps the root that initTree adds from appearing twice when the tree is
        // rebuilt.
        tree.deleteAllNodes(); //移除所有节点
        initTree();
    }

    /**
     * 初始化树
     */
    private void initTree() {
        TreeNode templatecatalog = new TreeNode();

        String algoKey = this.getClass().getName();
        Long modelID = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String entityName = "bcm_checktmplcatalog";
        String selectFields = "id," + NAME + "," + NUMBER + ",parent";
        QFilter fmodelid = new QFilter("model", "=", modelID);
        QFilter[] filters = {fmodelid};
        String orderBys = "id";
        // Stays "" when no row has parent 0; when several do, the loop keeps overwriting it, so
        // the last such row wins.
        String headid = "";

        // Rows come back ordered by id, so treeList holds the catalogs in id order before they are
        // assembled into a tree.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList<>(10);

        for (DynamicObject task : dcs) {
            Map<String, String> memberMap = new HashMap<>(16);
            memberMap.put("id", task.get("id").toString());
            memberMap.put(NUMBER, (String) task.get(NUMBER));
            memberMap.put(NAME, (String) task.get(NAME));
            // Each flat entry carries its own id and its parent id as text, the two keys
            // setEntryNode receives with the list.
            memberMap.put("parentid", task.get("parent").toString());

            treeList.add(memberMap);
            // A parent of 0 marks the top catalog; e.g. a row with id 1001 and parent 0 gives the
            // synthetic root node the id "1001".
            if ("0".equals(task.get("parent").toString())) {//顶节点
                headid = task.get("id").toString();
                templatecatalog.setId(headid);
            }
        }
        templatecatalog.setParentid("");
        templatecatalog.setText(ResManager.loadKDString("对账模板", "CheckTmplMove_0", "fi-bcm-formplugin"));
        // Hangs the catalogs under the synthetic root, starting from headid, before the root is
        // added to the control.
        BCMTreeUtils.setEntryNode(templatecatalog, treeList, headid); //树形组装数据
        BCMTreeUtils.spreadAllNode(templatecatalog); //展开所有节点
        TreeView tree = this.getControl(ctl_templatecatalog);
        tree.addNode(templatecatalog);
        tree.focusNode(templatecatalog);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case btn_add:
                moveTemplate();
                break;
        }
    }

    /**
     * 移动到新的树形节点
     */
    private void moveTemplate() {
        String nodeId = this.getPageCache().get("focusnodeid");

        // Reads the chosen catalog's number and name; the result is null when the cached id
        // matches no catalog row.
        DynamicObject dcs = QueryServiceHelper.queryOne("bcm_checktmplcatalog", "number,name",
                new QFilter("id", "=", LongUtil.toLong(nodeId)).toArray());
        // A missing catalog and the catalog numbered "root" both fall through to the error branch
        // below.
        if (dcs != null && !"root".equals(dcs.getString(NUMBER))) {
            List tmplIds = (List) this.getView().getFormShowParameter().getCustomParam("tmplIds");
            DynamicObject[] billList = BusinessDataServiceHelper.load(tmplIds.toArray(),MetadataServiceHelper.getDataEntityType("bcm_checktmpl"));
            String fromTemplateName = "";
            if (billList.length > 0){
                // The source catalog name is taken from the first template only, and every log
                // line below reuses it.
                fromTemplateName = billList[0].getLocaleString("templatecatalog.name").getLocaleValue();
            }
            // Only changes the loaded objects in memory; nothing is written until the save call
            // that follows.
            Arrays.stream(billList).forEach(dn -> dn.set("templatecatalog", LongUtil.toLong(nodeId)));

            Object[] save = SaveServiceHelper.save(billList);
            // Stays 0 when save returns null or an empty array, so the parent receives 0 and no
            // log is written.
            int length = 0;
            if (save != null && save.length > 0) {
                length = save.length;
                String toTemplateName = dcs.getString(NAME);
                // fromTemplateName is reassigned above, so the lambda needs this effectively final
                // copy.
                String fromTemplateNameCopy = fromTemplateName;
                Arrays.stream(billList).forEach(dn -> {
                    String name = dn.getString(NAME);
                    String number = dn.getString(NUMBER);
                    // The placeholders are filled in order with the template number, template
                    // name, source catalog name, target catalog name and the success status name.
                    String logs = String.format(ResManager.loadKDString("%1$s %2$s 从%3$s移动到%4$s,%5$s", "CheckTmplMove_2", "fi-bcm-formplugin"),number, name, fromTemplateNameCopy,toTemplateName, ResultStatusEnum.SUCCESS.getName());
                    writeLog(OpItemEnum.MOVE.getName(), logs);
                });
            }
            // The parent receives the number of saved templates, not their ids.
            this.getView().returnDataToParent(length);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("不能选择根节点。", "CheckTmplMove_1", "fi-bcm-formplugin"));
        }
    }

}
