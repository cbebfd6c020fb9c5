/*
 * Extends the common function-permission form plugin with handling for the function tree, the
 * toolbar save and the org row list. Clicking the add-node button checks the ticked tree nodes and
 * puts a merge-control flag in the page cache when any of them qualifies. On save, that flag
 * decides whether extra entity permission items are granted on the cached model. The save step
 * runs only when reflection finds no taskCallBack method on the platform direct-assign plugin
 * class. Selecting an org row enables or disables the editing buttons based on root permission for
 * that row's model.
 */
package kd.fi.bcm.formplugin.perm;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.BcmFuncPermServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

public class FunPermPlugin extends CommonFunPermPlugin {

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            // Only the add-node button is handled. The scan stops at the first checked node that
            // is a merge-control node, or that has a merge-control parent whose id also holds one
            // of the two listed markers.
            if ("btn_addnode".equals(((Button) evt.getSource()).getKey())) {
                TreeView treeView = this.getControl("tree_allfunctionperm");
                List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
                for (Map<String, Object> map : checkedNodes) {
                    if (map.get("id").toString().contains("bcm_mergecontrol")) {
                        // The flag is stored as a string, and only its presence is tested later in
                        // itemClick.
                        getPageCache().put("isMergeControl", "true");
                        return;
                    } else if (map.get("parentid").toString().contains("bcm_mergecontrol") &&
                            (map.get("parentid").toString().contains("/=NAJMRI3LY0") ||
                                    map.get("parentid").toString().contains("/=NALZ=PRF4B"))) {
                        getPageCache().put("isMergeControl", "true");
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Without a cached model id there is no model to grant on, so every toolbar item is
        // ignored here.
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (modelId == null) {
            return;
        }
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        String key = evt.getItemKey();

        try {
            // 平台插件不含 taskCallBack 时，在此记录功能权限日志并补充合并控制相关授权
            Class<?> userDirectAssignPermClass=Class.forName("kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin");
            // getDeclaredMethods lists only methods declared on that class itself, so an inherited
            // taskCallBack would not count.
            Set<String> methods = Arrays.stream(userDirectAssignPermClass.getDeclaredMethods()).map(Method::getName).collect(Collectors.toSet());
            if ("baritem_save".equals(key) && !methods.contains("taskCallBack")) {
                BcmFuncPermServiceHelper bcmFuncPermServiceHelper = new BcmFuncPermServiceHelper(this.getView());
                bcmFuncPermServiceHelper.writeFunPermLog();
                // The map keys are entity numbers and the values are permission item ids. They are
                // granted on the model to the user chosen on the form.
                if (getPageCache().get("isMergeControl") != null) {
                    Map<String, List<String>> entityPermItemMap = new HashMap<>();
                    entityPermItemMap.put("bcm_report_list", Arrays.asList("4730fc9f000026ae", "47337d0afc53c11c"));
                    entityPermItemMap.put("bcm_convertschemelist", Collections.singletonList("47337d0afc53c11c"));
                    BcmFunPermissionHelper.addPermByModel(modelId, entityPermItemMap, user.getString("id"));
                }
            }

        }catch (Exception e){
           // A missing platform plugin class is rethrown so it is not hidden; any other failure is
           // logged with its cause and rethrown.
           if(Objects.nonNull(e) && Objects.equals(e.getClass(), ClassNotFoundException.class)){
              log.error("平台直接授权插件(kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin)未找到："+e.getMessage());
              throw new RuntimeException(e);
           }
           log.error("FunctionPermLogHelper-itemClick-writeFunPermLog() 执行失败", e);
           throw new RuntimeException(e);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        // A negative row index means no row is selected, so the button state is left as it is.
        if (evt.getRow() < 0) {
            return;
        }
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("orglist");
        DynamicObject selectDynamicObject = dyc.get(evt.getRow());
        String modelId = selectDynamicObject.getString("org_id");
        // Root permission is checked for the logged-in user, not the form's user, on the model id
        // held in the row's org_id field.
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), modelId)) {
            getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode", "delete_org");
        } else {
            getView().setEnable(Boolean.TRUE, "btn_addnode", "btn_delnode", "delete_org");
        }
    }



}
