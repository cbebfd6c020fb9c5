/*
 * Handles the toolbar and filter events of the consolidation user-group list, adding checks on the
 * global parameter P006 to the shared user-group tree behaviour of the parent plugin. When P006 is
 * on, setFilter flags the page cache and itemClick blocks assigning users to groups and groups to
 * users with a tip. Copy-permission opens a modal form and stops there, while clear-cache writes
 * an operation log and then falls through to the parent handler. The remaining overrides supply
 * the model dimension pair, route logging to addLog and build the filter used to delete model
 * administrator records.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class BcmUserGroupTreeListPlugin extends CommonUserGroupTreeListPlugin {

    /**
     * Entity number that the clear-cache operation log is written against.
     */
    private static final String BCM_UESERGROUPUSER_LIST = "bcm_usergroupuser_list"; //用户组列表

    /*
     * 界面监听
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        /*
         * 开启参数P006时，标记需要校验管理员
         */
        if(ConfigServiceHelper.getGlobalBoolParam("P006")){
            // The flag is put only when P006 is on; nothing here removes it when the parameter is
            // off.
            this.getPageCache().put("need_check_admin", "1");
        }

    }

    /**
     * 功能界面操作
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        //给用户组分配用户
        String itemKey = evt.getItemKey();
        /*
         * 开启参数P006时，用户组分配用户、用户分配用户组需到基础服务页面进行
         */
        if (
              (
                         "btn_usrgrpassignuser".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH))
                      || "btn_userassignusrgrp".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH))
              )
           && ConfigServiceHelper.getGlobalBoolParam("P006")
        ) {
            // Shows a tip and returns without calling the parent, so neither assignment button
            // does anything while P006 is on.
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5230\u57fa\u7840\u670d\u52a1\u76f8\u5173\u9875\u9762\u8fdb\u884c\u5206\u914d\u3002", "BcmUserGroupTreeListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        //复制权限
        if ("btn_copyperm".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH))) {
            // Copies the rows selected in the list control "billlistap" and passes them to the
            // copy-permission form, which opens modally.
            BillList billList = (BillList) getView().getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            showForm(rows, "bcm_copyperm", ShowType.Modal);
            // Returns before super.itemClick, so the parent never sees this button.
            return;
            //清除权限缓存
        } else if ("btn_clearcache".equalsIgnoreCase(itemKey.toLowerCase(Locale.ENGLISH))) {
            // 写入操作日志，清除用户组缓存
            OperationLogUtil.writeOperationLog(OpItemEnum.CLEARPERMCACHE.getName(), OpItemEnum.CLEARPERMCACHESUC.getName(), null, BCM_UESERGROUPUSER_LIST);

        }

        // The clear-cache branch does not return, so after its log is written the parent handler
        // still runs for that button and for every other item key.
        super.itemClick(evt);
    }



    @Override
    protected List<String> getDimType() {
        // Dimension number and entity pair for the model scope; getUseModelIds below passes the
        // same two values.
        return Arrays.asList("DIM_BCM_MODEL", "bcm_model");
    }

    /**
     * 写入日志
     *
     * @param modelIdInfo 模型使用的用户
     * @param selectedRows 选择的用户组
     */
    @Override
    protected void saveLog(Map<Long, Set<Long>> modelIdInfo, ListSelectedRowCollection selectedRows) {
        // Note the argument order: addLog takes the selected rows first and the model map second.
        addLog(selectedRows, modelIdInfo);
    }

    /**
     * 获取某个用户已使用的模型IDs
     */
    private Map<Long, Set<Long>> getUseModelIds(Collection<Long> userIds) {
        return getUseModelIds(userIds, "DIM_BCM_MODEL", "bcm_model");
    }

    /**
     * 解除模型系统管理员权限过滤条件
     * @return 删除管理员记录的过滤条件
     */
    @Override
    protected QFilter[] getDeleteAdminRecordFilter(List<Long> userIds) {
        // Matches records that have any model (id above zero) and whose modelpermentry user column
        // holds one of the given user ids.
        QFBuilder qfBuilder = new QFBuilder("model.id", ">", 0L);
        qfBuilder.and(new QFilter("modelpermentry.eusers", "in", userIds));
        return qfBuilder.toArray();
    }

}
