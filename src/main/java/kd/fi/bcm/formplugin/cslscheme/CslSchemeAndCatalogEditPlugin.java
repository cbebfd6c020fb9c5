/*
 * Edits one record of the bcm_cslscheme entity, which holds both organization view categories
 * (nodetype "0") and organization views (nodetype "1"), in a single form whose fields and defaults
 * switch on that node type. A new record is seeded from the caller's custom params (parent, model,
 * isScheme) in setSchemeDefaultValue; a loaded record gets its scope and permission-class controls
 * set in afterLoadData, and afterBindData then adjusts visibility. Field edits are checked or
 * propagated in propertyChanged, which also records in the page cache how the permission class
 * changed. A save is vetted in beforeDoOperation; after it succeeds, afterDoOperation writes the
 * operation and permission-class logs, saves the permission class in a transaction and then
 * refreshes, opens or returns to the parent view.
 */
package kd.fi.bcm.formplugin.cslscheme;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.StatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.CslSchemeScopeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;
import kd.fi.bcm.formplugin.BCMBaseFunction;

import org.apache.commons.lang3.StringUtils;

/**
 * State is carried between events only through the data model and the page cache keys permclassOp,
 * oldValue and isClose.
 */
public class CslSchemeAndCatalogEditPlugin extends AbstractBaseBasicPlugIn implements BCMBaseFunction {
	
	/**
	 * The two values stored in the nodetype field; Catelog's "0" is also the filter for category
	 * lookups in the parent picker and in the default category combo.
	 */
	private enum NodeType {
        Catelog("0"),
        Scheme("1");

        private String value;
        
        private NodeType(String value) {
            this.value = value;
        }
    }

	/**
	 * Operation name logged after saving a new category, used when the caller passed isSchemeClass
	 * as true.
	 */
	private String getOperationCreateNewClass() {
		return ResManager.loadKDString("新增组织视图分类", "CslSchemeAndCatalogEditPlugin_6", "fi-bcm-formplugin",new Object[0]);
	}
    
    
    /**
     * On a new record, defaults are filled first and the permission-class field is hidden;
     * propertyChanged shows it again only when scope is changed to the permission-class value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setSchemeDefaultValue();
        this.getView().setVisible(false, "permclass");
    }

    /**
     * Runs after binding, so isScheme reads the nodetype already in the model; for categories the
     * legal-view field is enabled only when its button permission is nonzero.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setControlVisibleAndProperty();
        if (!isScheme()) {//分类新增特殊权限设置
            checkItemAuthForEnable("islegalorgview");//是否法定
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Scope decides whether the permission-class field appears; under the permission-class
        // scope the current assignment is loaded into the model.
        if (!CslSchemeScopeEnum.isPermClassControl(this.getModel().getValue("scope").toString())) {
            this.getView().setVisible(false, "permclass");
        } else
            PermClassEntityHelper.loadPermClass(this.getModel(), this.getModelId(), false);
        // The record numbered root is always forced to the ALL scope and its scope field is
        // locked.
        if ("root".equals(this.getModel().getValue("number"))) {
            this.getView().setEnable(false, "scope");
            this.getModel().setValue("scope", CslSchemeScopeEnum.ALL.getValue());
        }

        Object id = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
        // Under the permission-class scope, a true result from isHasReadPerm for this model and
        // record id switches the form to view mode and disables the OK button, so the record
        // cannot be confirmed from here.
        if (this.getModel().getValue("scope").equals(CslSchemeScopeEnum.PERMCLASS.getValue()))
            if (PermClassEntityHelper.isHasReadPerm("bcm_cslscheme", Long.valueOf(getModelId()), LongUtil.toLong(id))) {
                this.getView().setStatus(OperationStatus.VIEW);
                this.getView().setEnable(false, "btn_ok");
            }
        // Clears the dirty flag so the values set above, such as the forced scope, do not count as
        // unsaved user changes.
        this.getModel().setDataChanged(false);
    }

	/**
	 * 控件显示设置
	 */
    private void setControlVisibleAndProperty() {
        boolean isScheme = isScheme();
        IFormView view = this.getView();

        // Description and the legal-view flag are shown, and the parent is editable, only for
        // organization views; a category keeps its parent fixed.
        view.setVisible(isScheme, "description", "islegalorgview");
        view.setEnable(isScheme, "parent");
        if (isScheme) {
            ParentBasedataEdit parentControl = (ParentBasedataEdit) this.getControl("parent");
            String strName = ResManager.loadKDString("分类", "CslSchemeAndCatalogEditPlugin_0", "fi-bcm-formplugin",new Object[0]);
            LocaleString parentName = new LocaleString(strName);

            parentControl.setCaption(parentName);
        }

        boolean islegalorgview = (Boolean) this.getModel().getValue("islegalorgview");
        // For an organization view already marked legal, the flag is locked, so while editing it
        // can be switched on but not back off.
        if (isScheme && islegalorgview) {
            view.setEnable(false, "islegalorgview");//如果是法定视图，且为编辑组织视图的情况，则置灰，不允许再修改法定视图的值
        }

        /**
         * 分类参数已传入或未传入分类参数时，将分类下拉框隐藏起来。
         */
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The category combo is visible only when the caller passed the parent key with a null
        // value: {parent: null} shows it, {parent: 123} hides it, and no parent key at all hides
        // it too.
        if (customParams.containsKey("parent")) {
            if (customParams.get("parent") != null)
                view.setVisible(false, "catelog");
        } else {
            view.setVisible(false, "catelog");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit permclass = (BasedataEdit) this.getControl("permclass");
        // Permission-class choices are limited by the current model id through
        // PermClassEntityHelper.
        PermClassEntityHelper.setPermClassFilter(permclass, Long.valueOf(getModelId()));

        BasedataEdit parent = (BasedataEdit) this.getControl("parent");
        parent.addBeforeF7SelectListener(evt -> {
            //增加个参数，来区分标准分类列表和编辑页面显示的分类的列表
            evt.getFormShowParameter().setCustomParam("nodetype_list", NodeType.Catelog.value);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setCustomParam("source", "dim_manager_view");
            formShowParameter.setCaption(ResManager.loadKDString("组织视图分类列表", "CslSchemeAndCatalogEditPlugin_11", "fi-bcm-formplugin",new Object[0]));
            /**
             * 过滤条件，当前模型下的，nodetype=0 的
             */
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            // Organization views are never offered as parents, because the filter keeps only
            // nodetype "0" rows of this model, listed by level and then creation time.
            QFilter parentFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
            parentFilter.and(new QFilter("nodetype", "=", NodeType.Catelog.value));
            listFilterParameter.setFilter(parentFilter);
            listFilterParameter.setOrderBy("level, createtime");

        });

    }


    /**
     * 判断界面是否分类或者组织视图节点
     */
    private boolean isScheme() {
        // Any value other than "1", including null or "0", counts as a category.
        String nodeType = (String) this.getModel().getValue("nodetype");
        return NodeType.Scheme.value.equals(nodeType);
    }

    /**
     * 获取组织视图的默认值参数
     */
    private void setSchemeDefaultValue() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A null or absent parent param makes the method pick a category from the model instead of
        // using the caller's parent.
        Object parentId = formShowParameter.getCustomParam("parent");
        Object modelId = formShowParameter.getCustomParam("model");
        Boolean isScheme = (Boolean) formShowParameter.getCustomParam("isScheme");
        IDataModel dataModel = this.getModel();
        boolean isNotNullParent = Objects.nonNull(parentId);
		if (!isNotNullParent) {

            // Categories of the model are loaded from cache as name/id pairs, requested in level
            // order.
            QFilter qcf = new QFilter("model", "=", modelId);
            qcf.and(new QFilter("nodetype", "=", NodeType.Catelog.value));
            Collection<DynamicObject> mcs = BusinessDataServiceHelper.loadFromCache("bcm_cslscheme", "name, level",
                    new QFilter[] { qcf }, "level").values();
            List<ComboItem> items = new ArrayList<>();
            List<String[]> keysAndValues = new ArrayList<>(mcs.size());
            for (DynamicObject catelog : mcs) {
                String[] keysAndValue = new String[2];
                keysAndValue[0] = catelog.getString("name");
                keysAndValue[1] = catelog.getString("id");
                keysAndValues.add(keysAndValue);
            }
			// The pairs are handed to DynamicEnum together with items, and the combo is then built
			// from items, whose first value is used directly as the parent id.
			keysAndValues.forEach(new DynamicEnum(items));
            ComboEdit comboEdit = (ComboEdit) this.getControl("catelog");
            comboEdit = (ComboEdit) this.getControl("catelog");
            comboEdit.setComboItems(items);
            // The first combo entry becomes both the selected category and the parent; the model
            // must hold at least one category, since item 0 is read unconditionally.
            dataModel.setValue("catelog", items.get(0).getValue());
            parentId = items.get(0).getValue();
            comboEdit.setMustInput(true);
        }

        // Level is derived from the parent: a parent at level 2 gives the new record level 3; the
        // parent id must resolve, as parentDyn is read without a null check.
        dataModel.setValue("parent", parentId);
        DynamicObject parentDyn = (DynamicObject) dataModel.getValue("parent");
        dataModel.setValue("level", parentDyn.getInt("level") + 1);
        // The parent field is shown only when the caller supplied the parent; otherwise the
        // category combo stands in for it.
        this.getView().setVisible(isNotNullParent, "parent");


        dataModel.setValue("model", modelId);
        // Only when isScheme is true does the record become an organization view, created as a
        // leaf, not enabled and not effective; otherwise nodetype keeps the entity's default.
        if (isScheme != null && isScheme.booleanValue()) {
            getModel().setValue("nodetype", NodeType.Scheme.value);
            getModel().setValue("isleaf", true);
            getModel().setValue("isenable", false);
            getModel().setValue("effectivestatus", false);
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Everything below runs only after a successful save.
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey()) && (afterDoOperationEventArgs.getOperationResult()).isSuccess()) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Boolean isScheme = (Boolean) formShowParameter.getCustomParam("isScheme");
            Boolean isSchemeClass = (Boolean) formShowParameter.getCustomParam("isSchemeClass");
            // isScheme true logs an add, isSchemeClass true logs the new-category name, anything
            // else, including both null, logs a plain save; isScheme wins if both are set.
            if (isScheme != null && isScheme.booleanValue()) {
                this.writeOpLog(OpItemEnum.ADD.getName(), OpItemEnum.ADD.getName(), ResultStatusEnum.SUCCESS.getName());
            }else if(isSchemeClass!=null && isSchemeClass.booleanValue()){
                this.writeOpLog(getOperationCreateNewClass(), OpItemEnum.ADD.getName(), ResultStatusEnum.SUCCESS.getName());
            } else {
                this.writeOpLog(OpItemEnum.SAVE.getName(), OpItemEnum.SAVE.getName(), ResultStatusEnum.SUCCESS.getName());//分类保存记日志
            }
            // The permission-class log is written before the permission class is saved; an
            // exception from saveMemberPermData stops the parent handling below.
            this.permclassLog();
            // 保存会员权限数据
            saveMemberPermData(afterDoOperationEventArgs);
            // Without a parent view nothing is refreshed or returned.
            IFormView parentView = this.getView().getParentView();
            if (parentView == null) {
                return;
            }
            // When opened from the organization view edit page, the parent only receives a form
            // action and no editor is opened.
            if (this.isParentEditPage(parentView)) {
                this.getView().sendFormAction(parentView);
                return;
            }
            /**
             * 如果界面是组织视图节点，点击保存后，直接打开组织视图编辑页面
             */
            if (isScheme != null && isScheme.booleanValue()) {
                showCslSchemeEditForm(afterDoOperationEventArgs, parentView);
            } else {
                getView().returnDataToParent(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0));
            }
        }

    }

    private void writeOpLog(String opName, String op, String status) {
        // Number, name, then op and status joined directly: number V01, name Asia, op X and status
        // Y give "V01 Asia,XY".
        String log = String.format("%s %s,%s%s", this.getModel().getValue("number"), this.getModel().getValue("name"), op, status);
        OperationLogUtil.writeOperationLog(opName, log, Long.valueOf(getModelId()), "bcm_cslscheme");
    }
    
    private void saveMemberPermData(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        // Only the first successful primary key is used, as this form saves one record.
        Object successPkId = operationResult.getSuccessPkIds().get(0);

        // The permission-class save runs inside TX.required; any exception marks the transaction
        // for rollback and is rethrown as KDBizException carrying the original exception's text.
        try (TXHandle tx = TX.required()) {
            try {
                PermClassEntityHelper.savePermClass("bcm_cslscheme", successPkId, Long.valueOf(getModelId()), this.getModel().getValue("permclass"));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
	}

    private boolean isParentEditPage(IFormView parentView) {
        return StringUtils.equals("bcm_cslschemeedit", parentView.getFormShowParameter().getFormId());
    }

    private void showCslSchemeEditForm(AfterDoOperationEventArgs afterDoOperationEventArgs, IFormView parentView) {
    	// A legal organization view saved from the dimension manager list (bcm_dimensionmanager)
    	// does not open its editor.
    	if(isLegalSchemeAndFromDimensionListPage(parentView)) {
    		 return;
		}
        // The saved id is passed as a string, and the model custom param must be a Long for the
        // cast.
        CslSchemeUtils.showCslSchemeEditForm(parentView, afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0).toString(), (Long) this.getFormCustomParam("model"), true);
    }
    
    private boolean isLegalSchemeAndFromDimensionListPage(IFormView parentView) {
    	return (Boolean)getModel().getValue("islegalorgview") && "bcm_dimensionmanager".equals(parentView.getFormShowParameter().getFormId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("number".equals(propertyName)) {
            numberChanged(e);
        } else if ("catelog".equals(propertyName)) {
            // Clearing the category leaves parent and level unchanged.
            if (e.getChangeSet()[0].getNewValue() == null)
                return;
            IDataModel dataModel = this.getModel();
            // A chosen category becomes the parent and level is recomputed as the parent's level
            // plus one, as in setSchemeDefaultValue.
            dataModel.setValue("parent", e.getChangeSet()[0].getNewValue());
            DynamicObject parentDyn = (DynamicObject) dataModel.getValue("parent");
            dataModel.setValue("level", parentDyn.getInt("level") + 1);
        } else if ("scope".equals(propertyName)) {
            // Leaving the permission-class scope hides the field and empties its value, so no
            // assignment is saved with another scope.
            if (CslSchemeScopeEnum.PERMCLASS.getValue().equals(e.getChangeSet()[0].getNewValue())) {
                this.getView().setVisible(true, "permclass");
                PermClassEntityHelper.loadPermClass(this.getModel(), getModelId(), false);
            } else {
                this.getView().setVisible(false, "permclass");
                this.getModel().setValue("permclass", null);
            }
        } else if ("permclass".equals(propertyName)) {
            // The kind of change is kept in the page cache for permclassLog after save: null to X
            // is add, X to null is delete with X's number kept as oldValue, X to Y is update, and
            // null to null records nothing; a later change overwrites an earlier kind.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (newValue == null && oldValue != null) {
                this.getPageCache().put("permclassOp", "delete");
                this.getPageCache().put("oldValue", oldValue.getString("number"));
            } else if (oldValue == null && newValue != null)
                this.getPageCache().put("permclassOp", "add");
            else {
                if (oldValue == null || newValue == null)
                    return;
                this.getPageCache().put("permclassOp", "update");
            }
        }
    }

    private void numberChanged(PropertyChangedArgs e) {
        String newnumber = (String) e.getChangeSet()[0].getNewValue();
        if (StringUtils.isEmpty(newnumber))
            return;
        // The pattern allows only ASCII letters, digits, dot and hyphen, and the second check adds
        // the rules it lacks: "A-1.2" passes, "a_b" fails the pattern, while "a..b", ".a" and "-a"
        // fail the second check.
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newnumber);
        String message = "";
        if (!matcher.matches())//编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。
            message = ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "CslSchemeAndCatalogEditPlugin_2", "fi-bcm-formplugin",new Object[0]);
        else if (newnumber.contains("..") || newnumber.startsWith(".") || newnumber.startsWith("-"))
            message = ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "CslSchemeAndCatalogEditPlugin_2", "fi-bcm-formplugin",new Object[0]);
        // An invalid number is cleared instead of kept; if clearing raises another change event,
        // the empty value returns at the top.
        if (StringUtils.isNotEmpty(message)) {
            this.getModel().setValue("number", null);
            this.getView().showTipNotification(message);//设置非法字符提示
            return;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		 super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		// Only the change2Close_comfirm callback is handled: Yes stores isClose as true and closes
		// the view, any other answer clears isClose.
		if (callBackId.equals("change2Close_comfirm"))
			if (mbce.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				getPageCache().put("isClose", "true");
				this.getView().close();
			} else {
				getPageCache().put("isClose", null);
			}

	}
    private void permclassLog() {
        String permclassOp = this.getPageCache().get("permclassOp");
        // Nothing is logged unless propertyChanged recorded a permission-class change since the
        // form opened.
        if (Objects.nonNull(permclassOp)) {
            String appId = this.getView().getFormShowParameter().getAppId();
            ArrayList<DynamicObject> permlogs = new ArrayList<>(1);
            // The model id is read from the model reference, so the record's model must be set.
            Long modelid = LongUtil.toLong(((DynamicObject) getModel().getValue("model")).getString("id"));
            DynamicObject permClassDy = (DynamicObject) this.getModel().getValue("permclass");
            // The current permission-class number, or empty when cleared; a delete logs the number
            // cached as oldValue instead.
            String permClassNumber = permClassDy == null ? "" : permClassDy.getString("number");
            String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
            String content = "";
            String cslscheme = String.format(ResManager.loadKDString("组织视图_%1$s","CslSchemeAndCatalogEditPlugin_7","fi-bcm-formplugin",new Object[0]),name);
            String cslschemeClass = String.format(ResManager.loadKDString("组织视图分类_%1$s","CslSchemeAndCatalogEditPlugin_8","fi-bcm-formplugin",new Object[0]),name);
            // The logged subject names an organization view or a category by node type, followed
            // by the record's name in the current locale.
            String distributeObject = isScheme() ? cslscheme : cslschemeClass; 
            if ("add".equals(permclassOp))
                content = DataPermLogMultiLangEnum.PermCLASS_Distribute_AddNew.getOperateName();
            else if ("update".equals(permclassOp))
                content = DataPermLogMultiLangEnum.PermCLASS_Distribute_MODIFY.getOperateName();
            else if ("delete".equals(permclassOp)) {
                content = DataPermLogMultiLangEnum.PermCLASS_Distribute_DELETE.getOperateName();
                permClassNumber = this.getPageCache().get("oldValue");
            }
            DynamicObject logs = DataPermLogHelper.newPermClassDistributeLog(modelid, null, null, null, permClassNumber,
                    distributeObject, content, appId);
            permlogs.add(logs);

            if (permlogs.size() > 0)
                try {
                    DataPermLogHelper.batchInsertDataPermLog(permlogs);
                } catch (KDException e) {
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Every operation reaching this handler is cast to Save, so the form is expected to raise
        // only save operations; its option carries ope_type to the operation.
        OperateOption option = ((Save) source).getOption();
        // The mode comes from the show parameter's status, not from the view's current status.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.EDIT == status) {
			boolean islegalNew = (Boolean) getModel().getValue("islegalorgview");
			Long cslId = (Long) getModel().getValue("id");
			QFilter qf = new QFilter("id", "=", cslId);
			DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "islegalorgview", qf.toArray());
			// While editing, only a switch of the legal flag from false in the database to true in
			// the form is checked; it is refused while this view has temporarily saved members in
			// bcm_entitymembertree for the model.
			if (islegalNew && !dy.getBoolean("islegalorgview")) {
                QFilter qFilter = new QFilter("model", "=", Long.valueOf(this.getModelId()));
				qFilter.and("cslscheme", "=", cslId);
                qFilter.and("status", "=", StatusEnum.TempSave.toString());
                if(QueryServiceHelper.exists("bcm_entitymembertree",qFilter.toArray())){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("该视图下有新增但未提交的组织成员，不能设为法定视图，请通过开启视图的方式提交成员后重新操作。", "CslSchemeAndCatalogEditPlugin_12", "fi-bcm-formplugin",new Object[0]));
                }
			}
            // ope_type is set even when the save was cancelled above.
            option.setVariableValue("ope_type", OperationStatus.EDIT.toString());
        } else {
            String number = (String) this.getValue("number");
            QFilter qf = new QFilter("model", "=", Long.valueOf(this.getModelId()));
            // A new record's number must be unique within the model across both categories and
            // organization views, since the filter has no nodetype condition.
            qf.and("number", "=", number);
            if(QueryServiceHelper.exists("bcm_cslscheme",qf.toArray())){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已存在相同编码的分类或组织视图，请修改后再保存。", "CslSchemeAndCatalogEditPlugin_9", "fi-bcm-formplugin",new Object[0]));
            }
            option.setVariableValue("ope_type", OperationStatus.ADDNEW.toString());
        }
    }

    /**
     * 新增或者编辑的时候，特殊权限检查。
     */
    private void checkItemAuthForEnable(String... buttons) {
        Map<String, Integer> btnPerms = getButtonsPerm(buttons);
        IFormView view =getPlugin().getView();
        // Each key is enabled only when its permission value is nonzero.
        btnPerms.forEach((btnStr, perm) -> view.setEnable(perm != 0, btnStr));
    }
}
