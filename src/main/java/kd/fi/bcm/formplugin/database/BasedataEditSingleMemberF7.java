/*
 * A single-select control that opens a modal member picker, bcm_singlemember by default, and
 * writes the picked memberid back into the owning model. Callers set its fields before click.
 * click lets before-F7 listeners adjust or cancel, then copies the configuration and selected
 * customData flags into custom parameters and attaches a close callback. closedCallBack returns
 * the id to the parent view, or sets it on the current entry row, sets a renamed organisation
 * object, or sets it on a header field. For the standard list picker, addFilter and setQFilters
 * narrow the list according to dimNumber.
 */
package kd.fi.bcm.formplugin.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

public class BasedataEditSingleMemberF7 extends BasedataEdit{
    protected Long modelId;
    protected Long dimId;
    protected String f7Name;
    protected int f7Value;
    protected String entity;
    protected boolean isOnlyReturnId = false;
    protected String callBackClassName;
    protected String formId = "bcm_singlemember";
    protected String f7title;
    protected int scope;
    /**
     * Status the dialog opens in; defaults to edit.
     */
    protected OperationStatus status = OperationStatus.EDIT;
    protected boolean isDisplayAllFyOrPeriodMemb = false;
    protected String dimNumber;
    protected SingleF7TypeEnum type;
    protected Map<String, Object> customData;
    /**
     * Serialized into the customFilter parameter only when non-null.
     */
    private QFilter customFilter;
    /**
     * Sent as isShowSystemVariables on every click, even when it is null.
     */
    private List<String> systemVariables;

    public QFilter getCustomFilter() {
        return customFilter;
    }
    public void setCustomFilter(QFilter customerFilter) {
        this.customFilter = customerFilter;
    }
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
    public boolean getLoadPluginClass() {
        return isDisplayAllFyOrPeriodMemb;
    }

    public void setDisplayAllFyOrPeriodMemb(boolean DisplayAllFyOrPeriodMemb) {
        isDisplayAllFyOrPeriodMemb = DisplayAllFyOrPeriodMemb;
    }


    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    @Override
    public void click() {
        FormShowParameter parameter = new FormShowParameter();
        int row = -1;
        // 是否触发before事件
        if (beforeF7SelectListeners != null && beforeF7SelectListeners.size() > 0) {
            // 触发事件
            final BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, getModel().getValue(key));
            // Listeners run on a still-empty parameter, before any custom param, form id, status
            // or caption is set below. Anything they put under the same keys is therefore
            // overwritten, unlike in the multi-select control.
            evt.setFormShowParameter(parameter);
            // 触发before事件
            for (final BeforeF7SelectListener l : beforeF7SelectListeners) {
                l.beforeF7Select(evt);
            }
            if (evt.isCancel()) {
                return;
            }
        }
        // The same modelId is sent under both modelId and KEY_MODEL_ID.
        parameter.setCustomParam("modelId", modelId);
        parameter.setCustomParam("KEY_MODEL_ID", modelId);
        parameter.setCustomParam("dimId", dimId);
        parameter.setCustomParam("f7Name", f7Name);
        parameter.setCustomParam("scope", scope);
        parameter.setCustomParam("f7Value", f7Value);
        parameter.setCustomParam("entity", entity);
        parameter.setCustomParam("isDisplayAllFyOrPeriodMemb", isDisplayAllFyOrPeriodMemb);
        parameter.setCustomParam("isShowSystemVariables", systemVariables);
        // The whole customData map is sent as one parameter, and the checks below also copy
        // selected keys out as separate top-level parameters.
        parameter.setCustomParam("customData", customData);
        if (customData != null) {
            // disableRateCls is forwarded as true whenever the key holds any non-null value, so a
            // stored false still sends true.
            if (customData.get("disableRateCls") != null) {
                parameter.setCustomParam("disableRateCls", true);
            }
            if(customData.get("newmembas")!=null){
                parameter.setCustomParam("newmembas", customData.get("newmembas"));
            }
            if(customData.get("isShowCslScheme")!=null){
                parameter.setCustomParam("isShowCslScheme", customData.get("isShowCslScheme"));
            }
            if(customData.get("isContainShare")!=null){
                parameter.setCustomParam("isContainShare", customData.get("isContainShare"));
            }
            if(customData.get("isAll")!=null){
                parameter.setCustomParam("isAll", customData.get("isAll"));
            }
            if(customData.get("isOnlyLeaf")!=null){
                parameter.setCustomParam("isOnlyLeaf", customData.get("isOnlyLeaf"));
            }
            if(customData.get("isNotLeaf")!=null){
                parameter.setCustomParam("isNotLeaf", customData.get("isNotLeaf"));
            }
            if(customData.get("isNotLabel")!=null){
                parameter.setCustomParam("isNotLabel", customData.get("isNotLabel"));
            }
            if(customData.get("isNotNone")!=null){
                parameter.setCustomParam("isNotNone", customData.get("isNotNone"));
            }
            // This key is tested with containsKey, so it is forwarded even when mapped to null,
            // whereas the keys above are skipped when null.
            if(customData.containsKey("isNotPermFilterF7")){
                parameter.setCustomParam("isNotPermFilterF7", customData.get("isNotPermFilterF7"));
            }
        }
        if(customFilter != null){
            parameter.setCustomParam("customFilter",customFilter.toSerializedString());
        }
        // filter comes from customData when the map exists; otherwise the parameter is explicitly
        // set to null.
        parameter.setCustomParam("filter", customData != null ? customData.get("filter") : null);
        parameter.setFormId(this.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(this.status);
        if(StringUtils.isNotEmpty(f7title)){
            parameter.setCaption(f7title);
        }
        CloseCallBack closeCallBack = new CloseCallBack();
        // With no callback class, the close event returns to this control by key and so reaches
        // closedCallBack below.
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
        DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
        if(dynamicObject != null) {
            // When only the id is wanted, it goes back to the parent view as a one-row
            // selected-row collection, and no field is set.
            if (isOnlyReturnId) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                ListSelectedRow row = new ListSelectedRow(dynamicObject.get("memberid"));
                rows.add(row);
                getView().returnDataToParent(rows);
            } else {
                IDataEntityProperty property = getProperty();
                // 分录成员
                if (isEntryProperty(property)) {
                    // Entry fields are written to the entry's current row, looked up by the name
                    // of the property's parent entity; without the row index the value would not
                    // land on that row.
                    int row = getModel().getEntryCurrentRowIndex(property.getParent().getName());
                    getModel().setValue(f7Name, dynamicObject.get("memberid"), row);
                } else if (customData != null && customData.get("from") != null &&
                        "DimDesignerControlPlugin".equalsIgnoreCase(customData.get("from").toString())
                        && "entity".equalsIgnoreCase(property.toString())) {
                    //组织：编号设置为 父级编号_当前编号
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("memberid")), "bcm_entitymembertree");
                    DynamicObject parent = org.getDynamicObject("parent");
                    if (parent != null) {
                        // For example, a parent numbered A01 and a member numbered B02 give
                        // A01_B02, and a member with no parent keeps its own number. The whole
                        // loaded object, not the id, is then set on the field.
                        String code = parent.getString("number") + "_" + org.getString("number");
                        org.set("number", code);
                    }
                    getModel().setValue(f7Name, org);
                }
                // 非分录
                else {
                    // Header fields get the memberid directly under the f7Name key.
                    getModel().setValue(f7Name, dynamicObject.get("memberid"));
                }
            }
        }
    }

    public void setSystemVariables(List<String> systemVariables) {
        this.systemVariables = systemVariables;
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
	
    public String getDimNumber() {
		return dimNumber;
	}
	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}
    public SingleF7TypeEnum getType() {
        return type;
    }

    public void setType(SingleF7TypeEnum type) {
        this.type = type;
    }

	/**
	 * 隐藏审核后显示的勾选框
	 */
	@Override
	protected void addFilter(ListShowParameter listShowParameter) {
		// The approved checkbox is hidden only when dimNumber matches the organisation dimension's
		// number, ignoring case; other dimensions keep the base setting.
		super.addFilter(listShowParameter);
		if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNumber)) {
			listShowParameter.setShowApproved(false);
		}
	}

	/**
	 * 组织维度按当前用户有权限的合并方案过滤，期间维度按使用年份过滤
	 */
	@Override
	public void setQFilters(List<QFilter> qFilters) {
		// Extra filters are appended to the caller's list before it is passed to super, so the
		// list passed in is itself modified.
		if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNumber)) {
			Set<Long> allEffectiveCslSchemeIds = CslSchemeServiceHelper
					.getCurrUserHavePermCslSchemeIdNotRateScheme(String.valueOf(getModelId()), true);
			// The organisation list is limited to the cslscheme ids returned for the current model
			// id, which is passed as a string.
			qFilters.add( new QFilter("cslscheme", "in", allEffectiveCslSchemeIds));
		} else if (SysDimensionEnum.Period.getNumber().equalsIgnoreCase(dimNumber)){
			String year = getYear();
			// With no year found, no period filter is added and the period list is left unfiltered
			// by year.
			if (StringUtils.isNotEmpty(year)) {
				// useyear must contain the year number as a substring, so a year numbered Y
				// matches any useyear with Y anywhere in it. The isadjust conditions are chained
				// onto the same QFilter.
				QFilter filter = new QFilter("useyear", "like", "%" + year + "%");
				filter.and(new QFilter("isadjust", "=", "1"));
				filter.or(new QFilter("isadjust", "!=", "1").or(new QFilter("isadjust", "is null", null)));
				qFilters.add(filter);
			}
		}
		super.setQFilters(qFilters);
	}

	private String getYear() {
		DynamicObject yearObj = null;
		// The year field is looked up on this view's model first, then on the parent view's model.
		// The result is that year object's number, or null when neither model has a year field or
		// the value is empty.
		if (getView().getModel().getDataEntityType().getProperties().containsKey("year")) {
			yearObj = (DynamicObject) getView().getModel().getValue("year");
		} else if (getView().getParentView() != null && getView().getParentView().getModel().getDataEntityType().getProperties()
				.containsKey("year")) {
			yearObj = (DynamicObject) getView().getParentView().getModel().getValue("year");
		}
		return Objects.isNull(yearObj) ? null : yearObj.getString("number");
	}
}
