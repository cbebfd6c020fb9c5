/*
 * Template picker dialog built on the distribution plugin. A "readonly" form parameter decides
 * whether the OK button shows and whether the search area and template tree can be used. On OK,
 * the ids of the checked tree nodes are queried as plain templates or as cycle tables, depending
 * on isCycletable(). The matching rows go back to the parent as id/number maps before the dialog
 * closes. Toggling the iscycletable field reloads the tree.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 任务模板选择界面
 */
public class TaskTemplateActTplF7Plugin extends TaskTplDistributionPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass "readonly", since unboxing a missing parameter into a primitive
        // boolean throws.
        boolean readonly = (boolean) this.getFormCustomParam("readonly");
        // 只读时隐藏确定按钮，并禁用搜索区和模板树
        this.getView().setVisible(!readonly, "btnok");
        this.getView().setEnable(!readonly, "searchap", "temcatalogtree");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String eKey = ((Control) evt.getSource()).getKey();
        switch (eKey) {

            case "btnok":
                // Data is returned before close so the parent receives it in its close callback.
                getView().returnDataToParent(getSelectedTemplate());
                this.getView().close();
                break;
            default:
                break;

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case "iscycletable":
                // Reloads the tree for the current model so its nodes match the new cycle-table
                // choice.
                setTempalteDate2View(getModelId(), false);
                break;
            default:
                break;
        }

    }

    private List<Map<String, Object>> getSelectedTemplate() {
        TreeView treeView = this.getControl("temcatalogtree");
        // Tree node ids are strings and are parsed to Long, so a non-numeric node id throws here.
        List<Long> ids = treeView.getTreeState().getSelectedNodes().stream().map(e -> Long.valueOf((String) e.get("id")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            // With nothing checked, the parent still gets a result, just an empty list.
            return Collections.emptyList();
        }
        DynamicObjectCollection queryResult;
        boolean iscycletable = this.isCycletable();
        if (!iscycletable) {
            queryResult = queryTemplate(new QFilter("id", "in", ids));
        } else {
            queryResult = TaskReportHelper.getCycleTableList(Long.valueOf(this.getModelId()), ids, false);
        }
        List<Map<String, Object>> returnData = new ArrayList<>(queryResult.size());
        for (DynamicObject dynamicObject : queryResult) {
            Map<String, Object> map = new HashMap<>(2);
            map.put("id", dynamicObject.getLong("id"));
            map.put("number", dynamicObject.getString("number"));
            // Every entry carries the same flag, so nodes "101" and "102" in template mode return
            // two maps with iscycletable false.
            map.put("iscycletable", iscycletable);
            returnData.add(map);
        }
        return returnData;
    }

}
