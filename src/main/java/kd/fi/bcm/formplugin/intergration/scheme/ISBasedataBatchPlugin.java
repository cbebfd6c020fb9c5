/*
 * Runs the list page for a scheme's base-data mapping records, which is opened with the scheme id
 * in the custom parameter scheme. When the scheme's integration source is NGACC or MIDLIB, the
 * page keeps a newbatch button that opens the batch page modally, passing it the scheme id and
 * source code. When that page closes, the list refreshes and reports success if data came back.
 * Row double-clicks and hyperlinks do nothing, and after a delete the page writes an operation log
 * listing the deleted numbers and the outcome.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 基础资料表单维度映射，列表插件
 */
public class ISBasedataBatchPlugin extends AbstractBaseListPlugin {

    /**
     * 操作，删除
     *
     * @return 删除
     */
    public static String OperationDel() {
        return ResManager.loadKDString("删除", "ISBasedataBatchPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * 操作状态，成功
     *
     * @return 成功
     */
    public static String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "ISBasedataBatchPlugin_1", "fi-bcm-formplugin");
    }

    /**
     * 操作状态，失败
     *
     * @return 失败
     */
    public static String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "ISBasedataBatchPlugin_2", "fi-bcm-formplugin");
    }

    /**
     * Operate key of the delete operation whose result afterDoOperation logs.
     */
    private static final String DEL = "delete";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("newbatch");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object schemeid = this.getView().getFormShowParameter().getCustomParam("scheme");

        // Without a scheme parameter, the newbatch button stays visible.
        if (null != schemeid) {
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "middlelib,issrc",
                    new QFilter[]{new QFilter("id", "=", schemeid)});
            String key = scheme.getDynamicObject("issrc").getString("number");
            // Hides newbatch for any other source, since the batch page builds rows only for these
            // two.
            if (!key.equals("MIDLIB") && !key.equals("NGACC")) {
                this.getView().setVisible(false, "newbatch");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("newbatch".equals(itemKey)) {
            Object customParam = this.getView().getFormShowParameter().getCustomParam("scheme");
            // 选择页
            FormShowParameter formShowParameter = new FormShowParameter();
            // 选择页表单id
            formShowParameter.setFormId("bcm_isbaseentlist_batch");
            // 自定义参数,方案id,后续用于基础资料表单映射的条件
            formShowParameter.setCustomParam("schemeId", customParam);
            // 方案的集成来源编码
            formShowParameter.setCustomParam("entryName", getEntryName(customParam));
            // 设置选择页展现形式
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置选择页关闭回调
            CloseCallBack closeCallBack = new CloseCallBack(this,
                    "bcm_isbaseentlist_batch");
            formShowParameter.setCloseCallBack(closeCallBack);
            // The modal opens with action id bcm_isbaseentlist_batch, which closedCallBack
            // matches.
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 获取方案的集成来源编码
     *
     * @param customParam 方案id
     * @return 集成来源编码
     */
    private String getEntryName(Object customParam) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "middlelib,issrc"
                , new QFilter[]{new QFilter("id", "=", customParam)});

        // Returns null when no scheme matches the id; the batch page then offers no rows.
        return scheme == null ? null : scheme.getDynamicObject("issrc").getString("number");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 回调返回数据
        if (actionId.equals("bcm_isbaseentlist_batch")) {
            // Refreshes the list whenever the batch page closes, so saved rows show up. The
            // success message appears only for non-null return data, which the batch page sets to
            // true after saving.
            this.getView().updateView();
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "AdjustTemplateSettingPlugin_4", "fi-bcm-formplugin"));
            }
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 屏蔽行双击的默认处理
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 屏蔽超链接点击的默认处理
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Only the delete operation is logged.
        if (operateKey.equals(DEL)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            Object schemeId = this.getView().getFormShowParameter().getCustomParam("scheme");
            // 根据id查找到关联的模型信息
            if (Objects.nonNull(schemeId)) {
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "model.number,model.name,number",
                        new QFilter[]{new QFilter("id", "=", schemeId)});
                String modelName = scheme.getString("model.name");
                String schemeNumber = scheme.getString("number");
                StringBuilder number = new StringBuilder();
                // Builds the number list from successful primary keys only, looking up each bill
                // number by the key's string form. Failed rows are left out, and each entry ends
                // with a comma and a space.
                if (operationResult.getBillCount() > 0) {
                    for (Object successPkId : operationResult.getSuccessPkIds()) {
                        number.append(operationResult.getBillNos().get(successPkId.toString()));
                        number.append(", ");
                    }
                }
                StringBuilder result = new StringBuilder();
                result.append("model: ").append(modelName).append(", scheme: ").append(schemeNumber).append(", number: ")
                        .append(number).append(OperationDel());
                // The status follows isSuccess for the operation as a whole.
                if (operationResult.isSuccess()) {
                    writeLog(OperationDel(), result.append(getOperationStatusSuccess()).toString());
                } else {
                    writeLog(OperationDel(), result.append(getOperationStatusFail()).toString());
                }
            }
        }
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Log entries are tagged with bcm_isbaseentlist rather than this page's own entity number.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // 初始化AppLog信息
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, 0L, "bcm_isbaseentlist");
        // 保存操作日志信息
        logService.addLog(logInfo);
    }

}
