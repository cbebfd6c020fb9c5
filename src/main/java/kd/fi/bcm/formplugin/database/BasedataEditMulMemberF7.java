/*
 * A multi-select control that replaces the standard picker with a modal member-selection form,
 * which is eb_mulbasedatatree unless setFormId changes it. It puts the chosen member's memberid
 * back into the model. Callers configure it through setters before the user clicks, and click
 * forwards model, dimension, field name, scope, entity and plugin class as custom parameters.
 * Registered before-F7 listeners then may adjust or cancel the show parameter, and a close
 * callback is attached. closedCallBack consumes the result, either returning the id to the parent
 * view or writing it to the field named by f7Name.
 */
package kd.fi.bcm.formplugin.database;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class BasedataEditMulMemberF7 extends MulBasedataEdit{
    private Long modelId;
    private Long dimId;
    private String f7Name;
    private int f7Value;
    private String entity;
    /**
     * When true, closedCallBack hands the selected id to the parent view as a one-row selected-row
     * collection instead of setting a field value.
     */
    private boolean isOnlyReturnId = false;
    /**
     * When set, the close event is routed to this class with f7Name as the action id, so
     * closedCallBack below is not reached through this control's key.
     */
    private String callBackClassName;
    private String formId = "eb_mulbasedatatree";
    private String f7title;
    private int scope;
    /**
     * Status the dialog opens in; defaults to add-new here, while the single-member control
     * defaults to edit.
     */
    private OperationStatus status = OperationStatus.ADDNEW;
	private String loadPluginClass = null;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getF7Name() {
        return f7Name;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public void setF7Name(String f7Name) {
        this.f7Name = f7Name;
    }

    public int getF7Value() {
        return f7Value;
    }

    public void setF7Value(int f7Value) {
        this.f7Value = f7Value;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setOnlyReturnId(boolean isOnlyReturnId) {
        this.isOnlyReturnId = isOnlyReturnId;
    }

    public String getCallBackClassName() {
        return callBackClassName;
    }

    public void setCallBackClassName(String callBackClassName) {
        this.callBackClassName = callBackClassName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getF7title() {
        return f7title;
    }

    public void setF7title(String f7title) {
        this.f7title = f7title;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public String getLoadPluginClass() {
        return loadPluginClass;
    }

    public void setLoadPluginClass(String loadPluginClass) {
        this.loadPluginClass = loadPluginClass;
    }

    @Override
    public void setQFilter(QFilter qFilter) {
        super.setQFilter(qFilter);
        // The extra dimension filter uses dimId as it stands when setQFilter runs, so setDimId has
        // to be called first for the filter to use the intended dimension.
        qFilters.add(new QFilter("dimension","=",dimId));
    }

    @Override
    public void click() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("dimId", dimId);
        parameter.setCustomParam("f7Name", f7Name);
        parameter.setCustomParam("scope", scope);
        parameter.setCustomParam("f7Value", f7Value);
        parameter.setCustomParam("entity", entity);
		parameter.setCustomParam("loadPluginClass", loadPluginClass);
        parameter.setFormId(this.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(this.status);
        if(StringUtils.isNotEmpty(f7title)){
            parameter.setCaption(f7title);
        }
        // isMul and addNewShare are sent on every click, regardless of how the control was
        // configured.
        parameter.setCustomParam("isMul", true);
		parameter.setCustomParam("addNewShare", "true");
		// Listeners run after all custom params, form id, status and caption are set, so they see
		// the full parameter and can change it. They receive row -1 and the field's current value,
		// and a cancel returns before the dialog opens.
		int row = -1;
		if (beforeF7SelectListeners != null && beforeF7SelectListeners.size() > 0) {
			final BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, getModel().getValue(key));
			evt.setFormShowParameter(parameter);
			/**
			 * 触发before事件
			 */
			for (final BeforeF7SelectListener l : beforeF7SelectListeners) {
				l.beforeF7Select(evt);
			}
			if (evt.isCancel()) {
				return;
			}
		}
        CloseCallBack closeCallBack = new CloseCallBack();
        // With no callback class, the close event comes back to this control by key and therefore
        // reaches closedCallBack.
        if (callBackClassName == null) {
            closeCallBack.setControlKey(this.getKey());
        } else {
            closeCallBack.setClassName(callBackClassName);
            closeCallBack.setActionId(f7Name);
        }
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }
    public void closedCallBack(ClosedCallBackEvent e) {
        // The return data is cast to a single DynamicObject, and a null result leaves the view and
        // model unchanged.
        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
        if(dynamicObject != null) {
            if (isOnlyReturnId) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                ListSelectedRow row = new ListSelectedRow(dynamicObject.get("memberid"));
                rows.add(row);
                getView().returnDataToParent(rows);
            } else {
                // The memberid is written to the field named by f7Name, not to this control's own
                // key, so the two must match for the selection to show here.
                getModel().setValue(f7Name, dynamicObject.get("memberid"));
            }
        }
    }

    /**
     * 获取权限范围
     */
    public int getScope() {
        return scope;
    }

    /**
     * 设置权限范围
     *
     * @param scope
     */
    public void setScope(int scope) {
        this.scope = scope;
    }
}
