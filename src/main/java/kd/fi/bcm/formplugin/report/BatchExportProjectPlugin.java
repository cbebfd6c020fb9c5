/*
 * Edits and saves a batch export plan and keeps its linked detail record and default flag in step.
 * A new record takes its model, user and export type from the custom parameters. Before an
 * operation the name is checked for blankness and duplicates, export permission is checked, and
 * the detail record named by planDeatilId gets the plan's name and is linked into the plan field.
 * After a successful save the other plans of the same model, user and export type lose their
 * default flag, the plan id goes back to the parent and the page closes. Each outcome is logged as
 * save, save-as or edit, chosen by the status and isSave parameters.
 */
package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;

/**
 *
 * 用途：批量导出方案
 * ClassName : BatchExportProjectPlugin
 */
public class BatchExportProjectPlugin extends AbstractBaseFormPlugin {

    /**
     * Field keys of the plan form; the name value is also copied into the linked detail record.
     */
    public static final String NAME = "name";
    /**
     * 适用对象
     */
    public static final String APPLICATIONSCOPE = "applicationscope";

    /**
     * When true after a save, the default flag is cleared on the other plans of the same model,
     * user and export type.
     */
    public static final String ISDEFAULTPLAN = "isdefaultplan";

    public static final String DESCRIPTION = "description";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Copies model, userId and exporttype from the custom parameters into the new record.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().setValue("model", customParams.get("model"));
        this.getModel().setValue("user", customParams.get("userId"));
        this.getModel().setValue("exporttype", customParams.get("exporttype"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        IDataModel model = this.getModel();

    }

    /**
     * Runs for every operation of this form, not only save; it cancels when the parameter map is
     * missing, the name check fails or planDeatilId is absent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Map customParams = getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            args.setCancel(true);
            return;
        }
        if (!this.checkData(customParams)) {
            args.setCancel(true);
            return;
        }
        // Skipped when actionSign is "intr"; isPrint is negated into the export flag and
        // exporttype is compared with the string "1".
        if (customParams.get("actionSign") == null || !"intr".equals(customParams.get("actionSign"))) {
            QueryAnalysisPermHelper.checkModelFunctionPermForExport(getModelId(), getBizAppId(), !Boolean.parseBoolean(customParams.get("isPrint").toString()), "1".equals(customParams.get("exporttype")));
        }
        // The parameter key is spelled planDeatilId and must match the opener's key exactly; its
        // value is used as a string id.
        String planDeatilId = customParams.get("planDeatilId") == null ? null : String.valueOf(customParams.get("planDeatilId"));
        // Without a detail id the operation is cancelled and a failure is logged under the same
        // save, save-as or edit label that afterDoOperation would use.
        if (planDeatilId == null) {
            args.setCancel(true);
            if (isAddNew()) {
                if (isSave()) {
                    writeOpLog(OpItemEnum.PLANSAVE.getName(), ResultStatusEnum.FAIL.getName());
                } else {
                    writeOpLog(OpItemEnum.PLANSAVEAS.getName(), ResultStatusEnum.FAIL.getName());
                }
            } else {
                writeOpLog(OpItemEnum.PLANEDIT.getName(), ResultStatusEnum.FAIL.getName());
            }
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "BatchExportProjectPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The detail record takes the plan's current name and is written at once, before the plan
        // itself is saved; a missing detail record is skipped, but the plan field is still set to
        // the id.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planDeatilId, "bcm_batchexportplandetail");
        if (dynamicObject != null) {
            dynamicObject.set(NAME, getModel().getValue(NAME));
            SaveServiceHelper.update(dynamicObject);
        }
        this.getModel().setValue("plan", planDeatilId);

    }

    /**
     * Only the save operation is handled; on success the plan's key is returned to the parent as
     * planId and the page closes, while on failure only a failure log is written and the page
     * stays open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            //保存 操作成功则返回数据
            Boolean result = e.getOperationResult().isSuccess();
            if (result) {
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                Map<String, Object> returnDataMap = new HashMap<>();
                returnDataMap.put("planId", pkValue);
                //用作跟新数据,只有在点击默认方案保存的时候进行操作
                boolean isdefaultplan = (boolean) getModel().getValue(ISDEFAULTPLAN);
                if (isdefaultplan) {
                    Map customParams = this.getView().getFormShowParameter().getCustomParams();
                    //使用同一模型同一用户的同一导出类型的方案进行取消默认设置
                    QFilter filter = new QFilter("model", "=", customParams.get("model"));
                    filter.and("user", "=", ConvertUtil.convertObjToLong(customParams.get("userId")));
                    filter.and("exporttype", "=", getView().getFormShowParameter().getCustomParams().get("exporttype"));
                    // Loads every plan of the same model, user and export type whatever its scope;
                    // all of them, the saved one included, are written back although only the
                    // others change.
                    DynamicObject[] allPlan = BusinessDataServiceHelper.load("bcm_batchexportplan", "id,isdefaultplan,exporttype", new QFilter[]{filter});
                    List<DynamicObject> updatePlans = new ArrayList<>(16);
                    for (DynamicObject obj : allPlan) {
                        // Keys are compared through their string forms; for example saving plan 5
                        // as default clears the flag on plans 3 and 7 and leaves plan 5 as saved.
                        if (!String.valueOf(obj.getPkValue()).equals(String.valueOf(pkValue))) {
                            obj.set("isdefaultplan", false);
                        }
                        updatePlans.add(obj);
                    }
                    if (!updatePlans.isEmpty()) {
                        SaveServiceHelper.update(updatePlans.toArray(new DynamicObject[0]));
                    }
                }
                if (isAddNew()) {
                    if (isSave()) {
                        writeOpLog(OpItemEnum.PLANSAVE.getName(), ResultStatusEnum.SUCCESS.getName());
                    } else {
                        writeOpLog(OpItemEnum.PLANSAVEAS.getName(), ResultStatusEnum.SUCCESS.getName());
                    }
                } else {
                    writeOpLog(OpItemEnum.PLANEDIT.getName(), ResultStatusEnum.SUCCESS.getName());
                }
                this.getView().returnDataToParent(returnDataMap);
                getView().close();
            } else {
                if (isAddNew()) {
                    if (isSave()) {
                        writeOpLog(OpItemEnum.PLANSAVE.getName(), ResultStatusEnum.FAIL.getName());
                    } else {
                        writeOpLog(OpItemEnum.PLANSAVEAS.getName(), ResultStatusEnum.FAIL.getName());
                    }
                } else {
                    writeOpLog(OpItemEnum.PLANEDIT.getName(), ResultStatusEnum.FAIL.getName());
                }
            }
        }

    }

    /**
     * Picks the log page label from the parent form and the add-new and isSave flags; for any
     * other parent form it returns null, which makes writeOpLog skip logging.
     */
    private String getPageOpName() {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        if (isAddNew()) {
            if (isSave()) {
                if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                    return OpItemEnum.BATCHEXPORT_PLANSAVE.getName();
                } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                    return OpItemEnum.BATCHPRINT_PLANSAVE.getName();
                }
            } else {
                if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                    return OpItemEnum.BATCHEXPORT_PLANSAVEAS.getName();
                } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                    return OpItemEnum.BATCHPRINT_PLANSAVEAS.getName();
                }
            }
        } else {
            if ("bcm_reportlistmultiexport".equals(parentFormId)) {
                return OpItemEnum.BATCHEXPORT_PLANEDIT.getName();
            } else if ("bcm_reportlistmultiprint".equals(parentFormId)) {
                return OpItemEnum.BATCHPRINT_PLANEDIT.getName();
            }
        }
        return null;
    }

    /**
     * Builds a text of the plan name, a space, then opName and status run together, and passes it
     * with the page label to the inherited writeLog.
     */
    private void writeOpLog(String opName, String status) {
        String pageOpName = getPageOpName();
        if (StringUtils.isEmpty(pageOpName)) {
            return;
        }
        String name = ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue();
        String logs = String.format("%s %s%s", name, opName, status);
        writeLog(pageOpName, logs);
    }

    /**
     * Fails with a notification when the name is blank; otherwise looks for another plan with the
     * same name, model and export type. A personal plan (scope "1") conflicts with any plan of the
     * same user in that model, while any other scope conflicts only with the model's shared plans
     * (scope "2") of any user.
     */
    private boolean checkData(Map customParams) {
        boolean result = true;
        IDataModel model = this.getModel();
        String value = String.valueOf(model.getValue(NAME));
        if (value == null || "".equals(value.trim())) {
            result = false;
            getView().showErrorNotification(ResManager.loadKDString("名称必须填写。", "BatchExportProjectPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            //保存前校验是否重复
            QFilter filter = new QFilter(NAME, "=", value);
            filter.and("model", "=", customParams.get("model"));
            if ("1".equals(this.getModel().getValue(APPLICATIONSCOPE))) {
                filter.and("user", "=", ConvertUtil.convertObjToLong(customParams.get("userId")));
            } else {
                filter.and(APPLICATIONSCOPE, "=", "2");
            }
            // In edit status the record's own id is excluded, so re-saving an unchanged name is
            // not seen as a duplicate.
            if (OperationStatus.EDIT == status) {
                //编辑态不要和自己进行对比
                filter.and("id", "!=", this.getModel().getDataEntity().getPkValue());
            }
            filter.and("exporttype", "=", getView().getFormShowParameter().getCustomParams().get("exporttype"));
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_batchexportplan", "id", new QFilter[]{filter});
            if (query == null || query.isEmpty()) {
                //通过
            } else {
                result = false;
                getView().showErrorNotification(ResManager.loadKDString("方案名称已经存在。", "BatchExportProjectPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return result;
    }

    /**
     * True only when the isSave parameter's text is "1"; it separates save from save-as for new
     * plans.
     */
    private boolean isSave() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map.get("isSave") != null && "1".equals(map.get("isSave").toString())) {
            return true;
        }
        return false;
    }

    /**
     * True only when the status parameter's text is "ADDNEW"; any other value counts as editing an
     * existing plan.
     */
    private boolean isAddNew() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map.get("status") != null && "ADDNEW".equals(map.get("status").toString())) {
            return true;
        }
        return false;
    }


}
