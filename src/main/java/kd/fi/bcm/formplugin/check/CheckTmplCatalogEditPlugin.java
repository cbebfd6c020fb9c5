/*
 * Drives the edit form for a check template catalog. New records take model, parent and process
 * from the caller's custom params. The process picker is narrowed to members of the current model.
 * The number is locked while editing. A successful save writes an add or save operation log,
 * returns the saved ids to the parent view and closes the form.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * 检查模板目录编辑界面插件
 */
@SuppressWarnings("unchecked")
public class CheckTmplCatalogEditPlugin extends AbstractBaseBasicPlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeF7Select would not be called for the process field.
        BasedataEdit process1 = this.getControl("process");
        process1.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The filter is applied only when the form was opened with a model parameter; otherwise
        // the picker stays unfiltered.
        if(this.getFormCustomParam("model")!=null){
            List<QFilter> qFilters = new ArrayList(10);
            long modelId = this.getModelId();
            QFilter model = new QFilter("model.id", "=", modelId);
            QFilter number = new QFilter("number", "=", "EJE");
            // Collects numbers of process members in this model whose number is EJE or whose
            // longnumber contains !EJE!. The array entries are combined with AND, so the result is
            // model AND (like OR equal). The picker is then limited to those numbers within the
            // same model.
            List<String> collect = QueryServiceHelper.query("bcm_processmembertree",
                            "number", new QFilter[]{model, new QFilter("longnumber", "like", "%!EJE!%").or(number)})
                    .stream().map(dn -> dn.getString("number")).collect(Collectors.toList());
            qFilters.add(model);
            qFilters.add(new QFilter("number", "in", collect));
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                    .setQFilters(qFilters);
        }

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Defaults are copied only for new records; edited records keep their loaded values.
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("model", map.get("model"));
            this.getModel().setValue("parent", map.get("parent"));
            this.getModel().setValue("process", map.get("process"));
        } else if (OperationStatus.EDIT.equals(status)) {

        }
        // Resets the changed flag so the values filled from parameters are not treated as unsaved
        // user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Logging, returning ids and closing happen only for a Save whose validation passed.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess) {
            Object number = this.getModel().getValue("number");
            Object name = this.getModel().getValue("name");
            // Add and save are told apart by the type custom parameter, not by the form status.
            if (isAdd()) {
                OperationLogUtil.writeOperationLog(OpItemEnum.ADD.getName(),
                        String.format(ResManager.loadKDString("%1$s %2$s，新增成功",
                                "CheckTmplCatalogEditPlugin_1", "fi-bcm-formplugin", new Object[0]), number, name),
                        this.getModelId(), "bcm_checktmplcatalog");
            } else {
                OperationLogUtil.writeOperationLog(OpItemEnum.SAVE.getName(),
                        String.format(ResManager.loadKDString("%1$s %2$s，保存成功",
                                "CheckTmplCatalogEditPlugin_2", "fi-bcm-formplugin", new Object[0]), number, name),
                        this.getModelId(), "bcm_checktmplcatalog");
            }
            // The saved primary keys go back to the parent view before this form closes.
            getView().returnDataToParent(ids);
            getView().close();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
        }
    }

    private boolean isAdd() {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // True only when the type parameter is exactly "add"; a missing parameter counts as a
        // save.
        if (map.get("type") != null && map.get("type").toString().equals("add")) {
            return true;
        } else {
            return false;
        }
    }
}
