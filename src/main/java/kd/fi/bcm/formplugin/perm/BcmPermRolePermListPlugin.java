/*
 * Drives the role permission assignment list. After binding it hides the name history control, and
 * double clicks do not open rows. The toolbar's export and import buttons are routed to their
 * handlers. Export asks for confirmation first, and a shared callback id links confirmCallBack
 * back to yesExport. yesExport exports every row in the current list, not only the selected ones,
 * and writes a success or failure operation log. Import opens the shared import form with a close
 * callback keyed "importdataback".
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.FormUtils;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class BcmPermRolePermListPlugin extends AbstractBaseListPlugin {


    @Override
    public void afterBindData(EventObject args) {
        super.afterBindData(args);
        // 不展示历史
        this.getView().setVisible(Boolean.FALSE, "tblnamehistory");
    }

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so all its
     * texts resolve from one bundle.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";


    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            // 导出
            case "btn_export":
                String billListAp = "billlistap";
                // Passes the no-data message and a confirmation text counting the whole current
                // list: 12 rows give "this will export 12 bills, export?". The callback id is the
                // one confirmCallBack checks.
                FormUtils.clickCheckBillListSelect(this.getPlugin(), this.getView(), billListAp, ResManager.loadKDString("暂无数据可以引出。", "BcmPermRolePermListPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]), String.format(ResManager.loadKDString("当前操作将引出%s张单据，确定是否引出？", "BcmPermRolePermListPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]), this.getCurrentListAllRowCollection().size()), EXPORT_PAGE_PERM_ROLE_PERM_CONFIRM, this::yesExport);
                break;
            // 导入
            case "btn_import":
                importPermRolePerm();
                break;
            default:
                break;
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent arg) {
        // 不允许双击打开
    }

    /**
     * Callback id shared by the confirmation raised in itemClick and the check in confirmCallBack.
     * If the two differ, a confirmed export does nothing.
     */
    private static final String EXPORT_PAGE_PERM_ROLE_PERM_CONFIRM = "export_page_perm_role_perm_confirm";

    @Override
    public void confirmCallBack(MessageBoxClosedEvent arg) {
        super.confirmCallBack(arg);
        String callBackId = arg.getCallBackId();

        // A closed message box without an id cannot be matched to any action, so the user gets a
        // tip instead of a silent no-op.
        if (Objects.isNull(callBackId)) {
            getView().showTipNotification(ResManager.loadKDString("确认是否执行页面不存在。", "BcmPermRolePermListPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // 导出
        if (EXPORT_PAGE_PERM_ROLE_PERM_CONFIRM.equals(callBackId) && arg.getResult().equals(MessageBoxResult.Yes)) {
            yesExport(this.getCurrentListAllRowCollection());
        }

    }

    private void importPermRolePerm() {
        // 打开导入界面
        CloseCallBack closeCallBack = new CloseCallBack(this, "importdataback");
        ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getApplication(this.getBizAppId());
        String listName = ResManager.loadKDString("角色权限分配记录", "BcmPermRolePermListPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]);
        // Names the target entity and the import plugin class as strings, along with the model id
        // and the application type resolved from the current business app.
        AbsCommonImport.invokeOperation("bcm_perm_roleperm", "kd.fi.bcm.formplugin.perm.BcmPermRolePermImport", closeCallBack, this.getModelId(), typeEnum, getView(), listName);
    }


    private void yesExport(ListSelectedRowCollection rows) {
        List<Object> ids = Lists.newArrayListWithExpectedSize(rows.size());
        for (ListSelectedRow row : rows) {
            ids.add(row.getPrimaryKeyValue());
        }
        // Besides the listed primary keys, the filter requires the role permission's app number to
        // equal CM's, so listed rows from other applications are not exported.
        QFBuilder rPQFB = new QFBuilder("id", "in", ids);
        rPQFB.add("roleperm.bizapp.number", "=", ApplicationTypeEnum.CM.getAppnum());
        // The timestamp makes each export file name distinct, for example "0315023045" for March
        // 15 at 02:30:45 and "0315143045" at 14:30:45; "HH" is the 24-hour clock.
        String time = DateTimeUtils.format(TimeServiceHelper.now(), "MMddHHmmss");
        // Any exception from exportData is caught, logged as a failure and shown with its message.
        // The success log is written only after exportData returns.
        try {
            exportData("bcm_perm_roleperm", rPQFB.toArray(), String.format(ResManager.loadKDString("引出数据_通用角色功能权限模板_%s", "BcmPermRolePermListPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), time), "bcm_perm_roleperm_IMPT_S");
            writeOperationLog(getOperationExport(), ResManager.loadKDString("成功", "BcmPermRolePermListPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
        } catch (Exception e) {
            writeOperationLog(getOperationExport(), ResManager.loadKDString("失败", "BcmPermRolePermListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
            getView().showTipNotification(String.format(ResManager.loadKDString("导出失败：“%s”。", "BcmPermRolePermListPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]), e.getMessage()));
        }
    }

    /**
     * Localized operation name used for both the success and the failure log entries.
     */
    private String getOperationExport() {
        return ResManager.loadKDString("导出", "BcmPermRolePermListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]);
    }

}
