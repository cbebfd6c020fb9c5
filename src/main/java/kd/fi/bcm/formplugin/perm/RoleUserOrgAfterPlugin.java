/*
 * Locks the start and end date cells of model rows that the current operator may not manage, each
 * time a user row is clicked in the user list. initialize registers the row-click listener, and
 * entryRowClick checks every row of the visible model grid against the operator's manageable model
 * ids from MemberPermHelper.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;

/**
 * 角色用户管理--体系界面之后的权限进入的监听插件
 */
public class RoleUserOrgAfterPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final String USER_LIST = "userlist";
    private static final String ORG = "orglist_visiable";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid eg = this.getControl(USER_LIST);
        eg.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid userList = this.getControl(USER_LIST);
        int[] selectRows = userList.getSelectRows();
        // Only a single selected user drives the model grid; with zero or several selected rows
        // the date cells keep their current state.
        if (selectRows.length != 1) {
            return;
        }

        EntryGrid eg = this.getControl(ORG);
        if (Objects.isNull(eg)){
            return;
        }
        EntryData entryData = eg.getEntryData();
        if (Objects.isNull(entryData) ){
            return;
        }
        // 无该体系权限 日期不允许修改
        Set<Long> models = MemberPermHelper.getLimitedModelListByUser();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        for (int i = 0; i < dataEntitys.length; i++) {
            long modelId = dataEntitys[i].getLong("org_id_temp_visiable");
            boolean enable = true;
            // Each row is judged by its own model id. A row whose id is not in the set has both
            // date cells at index i disabled, and every other row is enabled again, which undoes
            // locks left by an earlier click.
            if (!models.contains(modelId)){
                enable = false;
            }
            this.getView().setEnable(enable, i, "starttime_visiable");
            this.getView().setEnable(enable, i, "endtime_visiable");
        }
    }

}
