/*
 * Backs the form that edits one dimension mapping of an integration scheme, with a
 * target-dimension entry and a source-dimension entry. Behaviour that depends on the mapping type
 * in mappedtype is handed to a DimMappingTypeStrategy, fetched from DimMappingTypeStrategyFactory
 * on new data, load, type change, dialog close, save validation and a successful save. A
 * MappingContext built once from the scheme field supplies dimension filters, entity names and
 * byFrom flags for both sides. Default-value buttons and the field control open modal selectors
 * whose close callbacks write back into the model. Saving a record that already has generated
 * mapping data first asks for confirmation, then clears that data in a transaction and clicks save
 * again.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.DimMappingTypeStrategy;
import kd.fi.bcm.business.integration.mapping.DimMappingTypeStrategyFactory;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * @description 集成维度映射
 */
public class ISDimMappingAddPlugin extends AbstractBillPlugIn implements IOperationLog {

    /**
     * Action id shared by the multi-select default-value picker and the common assist form;
     * closedCallBack sends both results to the current strategy's closeCallBack.
     */
    private final static String CLOSE_CALL_BACK_MULTIF7 = "CLOSE_CALL_BACK_MULTIF7";
    /**
     * Null until initMappingContext finds a scheme in the model, then reused for the life of the
     * page, so each user calls initMappingContext before reading it.
     */
    private MappingContext context = null;
    /**
     * Key of both the clickable field control and the model property that receives the chosen
     * field's name.
     */
    private final static String FIELD = "field";
    /**
     * Action id for the close callback of the extension field selector opened by openFieldForm.
     */
    private final static String SELECT_FIELD = "selectField";
    /**
     * Page cache key written by afterDeleteRow; while present, hasDataChange reports a change even
     * when the model's data-changed flag is false.
     */
    private final static String delete_flag_cache = "delete_flag_cache";

    //维度映射
    private String getOperationDimensionMapping() {
        return ResManager.loadKDString("维度映射", "ISDimMappingAddPlugin_0", "fi-bcm-formplugin",
                new Object[0]);
    }

    //成功
    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("成功", "ISDimMappingAddPlugin_1", "fi-bcm-formplugin",
                new Object[0]);
    }

    //失败
    private String getOperationStatusFail() {
        return ResManager.loadKDString("失败", "ISDimMappingAddPlugin_2", "fi-bcm-formplugin",
                new Object[0]);
    }


    /**
     * Static so the save text can be built without an instance; afterDoOperation uses it both as
     * the log operation name and inside the log description.
     */
    public static String operationSave() {
        return ResManager.loadKDString("保存", "ISDimMappingAddPlugin_8", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void registerListener(EventObject e) {
        // The two default-value buttons and the field control are plain click targets handled in
        // click; toolbar items get item-click listeners.
        this.addItemClickListeners("toolbarap");
        //缺省值的打开
        this.addClickListeners("tagdimdefvalue", "srcdimdefvalue");

        //选择字段
        this.addClickListeners(FIELD);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Without a scheme custom parameter the new record is left as created, so scheme, sequence
        // and the mapping-type layout are only set when the form is opened with one.
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("scheme");
        if (schemeId == null) {
            return;
        }
        IDataModel model = getModel();
        model.setValue("scheme", schemeId);
        // Sequence is copied as passed by the opener, which may be null.
        model.setValue("sequence", formShowParameter.getCustomParam("sequence"));
        //新增的时候 默认选中1:N 映射
        DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance("1");
        instance.dimTypeChanged(view, model);

    }

    /**
     * True only when the scheme's source product number equals the XExtend product number; reads
     * issrc.number through the scheme reference, so the scheme field must already be set.
     */
    private boolean isXExtendProduct() {
        DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
        if (IntegrateProductEnum.XExtendProduct.getNumber().equals(scheme.getString("issrc.number"))) {
            return true;
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        // The context must exist before its target and source sides are asked for the dropdown
        // filters below.
        initMappingContext();
        //设置目标维度下拉
        ItemClassEdit tagClassEdit = (ItemClassEdit) this.getControl("tagdimension");
        // Restricts the target dimension dropdown to dimensions allowed by the target side,
        // computed from the current model and view.
        tagClassEdit.setQFilter(context.getTarget().getDimQFilter(this.getModel(), this.getView()));

        //设置源端维度下拉
        ItemClassEdit srcClassEdit = (ItemClassEdit) this.getControl("srcdimension");
        srcClassEdit.setQFilter(context.getSource().getDimQFilter(this.getModel(), this.getView()));
    }

    /**
     * 初始化映射上下文
     */
    protected void initMappingContext() {
        // Only the first call that finds a scheme builds the context; a later change of scheme
        // does not rebuild it.
        if (context == null) {
            DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
            if (scheme != null) {
                doInitMappingContext(scheme);
            }
        }
    }

    private void doInitMappingContext(DynamicObject scheme) {
        // Repeats the null check so an existing context is never replaced.
        if (context == null) {
            context = new MappingContext(scheme);
        }
    }

    /**
     * @Description 新增分录时更新维度类型
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Each added row gets its dimension entity type and byFrom flag from the matching side of
        // the context; rows added to any other entry are ignored.
        for (RowDataEntity row : rowDataEntities) {
            if ("isdimmaptargentry".equals(name)) {
                initMappingContext();
                getModel().setValue("tagdimtype", context.getTarget().getDimEntity(), row.getRowIndex());


                //xextend来源的维度
                DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
                // For XExtend schemes setDimFieldValue may hide the target dimension column; the
                // product number is read through the issrc reference.
                if (scheme != null && IntegrateProductEnum.XExtendProduct.getNumber().equals(((DynamicObject) scheme.get("issrc")).getString("number"))) {
                    setDimFieldValue(scheme);
                }

                getModel().setValue("tagbyfrom", context.getTarget().byFrom(), row.getRowIndex());

            } else if ("isdimmapsrcentry".equals(name)) {
                initMappingContext();
                getModel().setValue("srcdimtype", context.getSource().getDimEntity(), row.getRowIndex());
                getModel().setValue("srcbyfrom", context.getSource().byFrom(), row.getRowIndex());

            }
        }
    }

    private void setDimFieldValue(DynamicObject scheme) {
        String mappedType = (String) getModel().getValue("mappedtype");
        // Only mapping type "1" hides the target dimension column; any other or empty type leaves
        // it as it is.
        if (StringUtils.isNotEmpty(mappedType) && "1".equals(mappedType)) {
            this.getView().setVisible(false, "tagdimension");
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel model = getModel();
        // A loaded record re-applies the layout of its saved mapping type, and the strategy fills
        // the entries from the full data entity.
        String dimMapType = (String) model.getValue("mappedtype");
        DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
        IFormView view = getView();
        instance.dimTypeChanged(view, model);
        instance.fillData(model, model.getDataEntity(true));
        // The type is locked for loaded records; a type change would otherwise clear both entries
        // through propertyChanged.
        view.setEnable(false, "mappedtype");
        // Resets the changed flag so the setup above does not count as a user edit when save
        // checks hasDataChange.
        getModel().setDataChanged(false);

        if (isXExtendProduct()) {

        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IFormView view = getView();
        IDataModel model = this.getModel();
        if ("tagdimdefvalue".equals(key)) {
            EntryGrid entry = this.getControl("isdimmaptargentry");
            // Defaults apply to the focused row; its target dimension must be chosen first,
            // otherwise an error notification ends the handler.
            int focusRow = entry.getEntryState().getFocusRow();
            Object value = model.getValue("tagdimension", focusRow);
            if (value == null) {
                view.showErrorNotification(ResManager.loadKDString("请选择目标维度再进行默认值的设定", "ISDimMappingAddPlugin_3",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject tagDim = (DynamicObject) value;
            initMappingContext();
            // Stores the chosen dimension under dimDyn in this form's show parameter before the
            // detail filter is built.
            view.getFormShowParameter().setCustomParam("dimDyn", tagDim);
            QFilter f = context.getTarget().getDimDetailQFilter(model, view);
            String entityName = context.getTarget().getDimEntityName(tagDim.getLong("id"));
            boolean isMulti = true;
            // For XExtend schemes the target default becomes single-select and the filter is
            // narrowed in place by targetFilter4Extend.
            if (isXExtendProduct()) {

                isMulti = false;

                targetFilter4Extend(f, entityName);
            }

            // Member numbers already in the row's default-value subentry are passed to the picker
            // as its selectNumber parameter.
            List<String> selectNumbers = getSelectNumbers(focusRow, "isdimmaptargentry");
            openMultiF7Select(f.toArray(), entityName, isMulti, selectNumbers);
        } else if ("srcdimdefvalue".equals(key)) {
            EntryGrid entry = this.getControl("isdimmapsrcentry");
            int focusRow = entry.getEntryState().getFocusRow();
            DynamicObject scheme = (DynamicObject) model.getValue("scheme");
            // A scheme whose source product number is MIDLIB gets a tip and no source default
            // picker.
            if ("MIDLIB".equals(scheme.getString("issrc.number"))) {
                view.showTipNotification(ResManager.loadKDString("源为中间表的集成方案不可新增源缺省值", "ISDimMappingAddPlugin_7",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }

            Object value = model.getValue("srcdimension", focusRow);
            if (value == null) {
                view.showErrorNotification(ResManager.loadKDString("请选择源维度再进行默认值的设定", "ISDimMappingAddPlugin_4",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObject srcDim = (DynamicObject) value;
            initMappingContext();
            view.getFormShowParameter().setCustomParam("dimDyn", srcDim);
            String entityName = context.getSource().getDimEntityName(srcDim.getLong("id"));
            // Entity names starting with comassist open the common assist form instead of the
            // multi-select picker.
            if (entityName.startsWith("comassist")) {
                setCommonAssist(model, focusRow);
                return;
            }
            view.getFormShowParameter().setCustomParam("entityName", entityName);
            QFilter[] filters = null;
            // Fetch-type members use a filter built by IntegrationUtil from the scheme; every
            // other entity uses the source side's detail filter.
            if ("bcm_fetchtype".equals(entityName)) {
                QFilter filter = IntegrationUtil.getFetchTypeFilter(scheme);
                filters = new QFilter[]{filter};
            } else {
                QFilter f = context.getSource().getDimDetailQFilter(model, view);
                filters = new QFilter[]{f};
            }
            // Source defaults are always multi-select, unlike the XExtend target case.
            boolean isMulti = true;

            List<String> selectNumbers = getSelectNumbers(focusRow, "isdimmapsrcentry");
            openMultiF7Select(filters, entityName, isMulti, selectNumbers);
        } else if (FIELD.equals(key)) {
            openFieldForm();
        }

    }

    private void setCommonAssist(IDataModel model, int focusRow) {

        // The focused row's current source member number is passed to the common assist form; it
        // closes under the multi-select action id, so the strategy processes its result.
        Object srcmemnum = model.getValue("srcmemnum", focusRow);
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "bcm_dimsetcommonassist");
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("srcmemnum", srcmemnum);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
        getView().showForm(formShowParameter);
    }

    /**
     * 选择扩展字段
     **/
    private void openFieldForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_exttargfieldsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        // Requires the scheme to be set; its id goes to the selector as the scheme custom
        // parameter, and the result returns under SELECT_FIELD.
        Long schemeId = ((DynamicObject) this.getModel().getValue("scheme")).getLong("id");
        parameter.setCustomParam("scheme", schemeId);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_FIELD);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * @Description xExtend作为来源目标端的过滤
     */
    private void targetFilter4Extend(QFilter f, String entityName) {
        // Changes the passed filter in place: the process tree is limited to numbers IRpt and
        // EIRpt, the audit-trail tree to the report-entry data source index; other entities are
        // left unchanged.
        if ("bcm_processmembertree".equals(entityName)) {
            f.and("number", "in", new String[]{"IRpt", "EIRpt"});
        } else if ("bcm_audittrialmembertree".equals(entityName)) {
            f.and("datasource", "=", DataSourceEnum.REPORTENTRY.getOIndex());
        }
    }

    /**
     * Filters and preselected numbers are byte-serialized into custom parameters and ismulti is
     * sent as the string "true" or "false"; the picker closes back through
     * CLOSE_CALL_BACK_MULTIF7.
     */
    private void openMultiF7Select(QFilter[] filters, String entityName, boolean isMulti, List<String> selectNumber) {
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "bcm_multiselect_f7");
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("ismulti", String.valueOf(isMulti));
        formShowParameter.setCustomParam("entitynumber", entityName);
        formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
        formShowParameter.setCustomParam("selectNumber", ObjectSerialUtil.toByteSerialized(selectNumber));
        formShowParameter.setCustomParam("parentClassName", "default_class");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("缺省值选择", "ISDimMappingAddPlugin_5",
                "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
        getView().showForm(formShowParameter);
    }

    /**
     * Reads the focused row of the named entry: targetmemnum from isdimmaptargdefval for the
     * target entry, soucememnum from isdimmapsrcdefval for any other name. An empty subentry gives
     * an empty list.
     */
    private List<String> getSelectNumbers(int focusRow, String entity) {
        boolean isTarget = "isdimmaptargentry".equals(entity);
        DynamicObjectCollection col;
        if (isTarget) {
            col = getModel().getEntryEntity(entity).get(focusRow).getDynamicObjectCollection("isdimmaptargdefval");
        } else {
            col = getModel().getEntryEntity(entity).get(focusRow).getDynamicObjectCollection("isdimmapsrcdefval");
        }

        List<String> selectNumber = new ArrayList<>();
        col.forEach(e -> {
            if (isTarget) {
                selectNumber.add(e.getString("targetmemnum"));
            } else {
                selectNumber.add(e.getString("soucememnum"));
            }
        });
        return selectNumber;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        //如果是映射方式变化了，需要根据映射方式更新字段状态
        if ("mappedtype".equals(name)) {
            // Only the first entry of the change set is read.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            //选一个映射的策略
            DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(newValue);
            IDataModel model = this.getModel();
            //映射方式为4时，分录顺序默认为10万
            if ("4".equals(newValue)) {
                // Type "4" forces the sequence to 100000 before the entries are cleared.
                model.setValue("sequence", 100000);
            }
            //删除分录
            model.deleteEntryData("isdimmaptargentry");
            model.deleteEntryData("isdimmapsrcentry");
            instance.dimTypeChanged(this.getView(), model);
        }
        //如果维度改变了，要置空默认值
        if ("tagdimension".equals(name)) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // The default is cleared only when both old and new dimensions are non-null and their
            // numbers differ; picking a dimension for an empty row or clearing it keeps the
            // default.
            if (oldValue != null && newValue != null && !oldValue.getString("number").equals(newValue.getString("number"))) {
                IDataModel model = this.getModel();
                if (model.getValue("tagdimdefvalue") != null)
                    model.setValue("tagdimdefvalue", null);
            }
        }
        //如果维度改变了，要置空默认值
        if ("srcdimension".equals(name)) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // Same rule as the target side, applied to the source default value.
            if (oldValue != null && newValue != null && !oldValue.getString("number").equals(newValue.getString("number"))) {
                IDataModel model = this.getModel();
                if (model.getValue("srcdimdefvalue") != null)
                    model.setValue("srcdimdefvalue", null);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Both default-value pickers and the common assist form return here; the strategy for the
        // current mapping type interprets the returned data.
        if (CLOSE_CALL_BACK_MULTIF7.equals(closedCallBackEvent.getActionId())) {
            IDataModel model = getModel();
            String dimMapType = (String) model.getValue("mappedtype");
            DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
            instance.closeCallBack(getView(), model, closedCallBackEvent);
        } else if (SELECT_FIELD.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            // Returned data is a byte-serialized DynamicObject string; a null return is skipped by
            // the condition above.
            DynamicObject field = (DynamicObject) ObjectSerialUtil.deSerializedBytes((String) closedCallBackEvent.getReturnData());

            if (field != null) {
                // Dimension fields set the first target row's dimension through MemberReader;
                // extension fields also set that row's dimension type to bcm_structofextend, load
                // the extension structure record and copy datatype. Other type codes change
                // nothing.
                if (FieldTypeEnum.DIM_FIELD.getType() == field.getInt("typecode")) {
                    this.getModel().setValue("tagdimension", MemberReader.getDimensionDynById(field.getLong("id")), 0);
                    this.getModel().setValue(FIELD, field.getString("name"), 0);
                } else if (FieldTypeEnum.EXT_FIELD.getType() == field.getInt("typecode")) {
                    this.getModel().setValue("tagdimtype", "bcm_structofextend", 0);
                    this.getModel().setValue("tagdimension", this.getExtDimDynById(field.getLong("id")), 0);
                    this.getModel().setValue(FIELD, field.getString("name"), 0);
                    this.getModel().setValue("datatype", field.getString("datatype"));
                }
            }
        }
    }

    private DynamicObject getExtDimDynById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bcm_structofextend");

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is checked; generated mapping data is found by dimmapid equal to this bill's
        // primary key.
        if (args.getSource() instanceof Save) {
            //校验映射数据是否已生成，已生成且有改动时需确认
            DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_ismapjson", "data", new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
            DynamicObject groupDys = BusinessDataServiceHelper.loadSingle("bcm_isgroupmap", "data", new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});
            DynamicObject singleDys = BusinessDataServiceHelper.loadSingle("bcm_issinglemap", "data", new QFilter[]{new QFilter("dimmapid", "=", ((BillShowParameter) getView().getFormShowParameter()).getPkId())});

            // Stops at the first JSON record with non-blank data; if none has any, data ends up
            // holding the last record's value.
            if (docs != null && docs.length > 0) {
                String data = "";
                for (DynamicObject object : docs) {
                    data = object.getString("data");
                    if (StringUtils.isNotEmpty(data.trim())) {
                        break;
                    }
                }
                // Confirmation is asked only when at least one JSON record exists, some generated
                // data is present (non-blank JSON, a single map or a group map) and something
                // changed; the save is cancelled here and resumes from confirmCallBack.
                if ((StringUtils.isNotEmpty(data.trim()) || singleDys != null || groupDys != null) && this.hasDataChange()) {
                    this.getView().showConfirm(ResManager.loadKDString("原本已经生成映射关系，现在改动，将会清除，是否要改动？", "ISDimMappingAddPlugin_11", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
                    args.setCancel(true);
                    return;
                }
            }

            IDataModel model = getModel();
            String dimMapType = (String) model.getValue("mappedtype");
            DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
            // Strategy validation runs only when no confirmation was raised; a false result
            // cancels the save.
            if (!instance.validateSave(getView(), model)) {
                args.setCancel(true);
            }
        }
    }

    private boolean hasDataChange() {
        // Either model edits since load or any deleted entry row counts as a change; this class
        // never removes the cache flag.
        return this.getModel().getDataChanged() || getPageCache().get(delete_flag_cache) != null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        DynamicObject scheme;
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // When the parent view's entity type string is di_schemeedit the scheme comes from this
        // form, otherwise from the parent form's scheme field; a parent view is needed in both
        // cases.
        if ("di_schemeedit".equals(getView().getParentView().getModel().getDataEntityType().toString())) {
            scheme = (DynamicObject) getView().getModel().getValue("scheme");
        } else {

            scheme = (DynamicObject) getView().getParentView().getModel().getValue("scheme");
        }

        //保存
        if ("save".equalsIgnoreCase(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //操作结果说明
            String modelName = scheme.getString("model.name");
            String schemeNumber = scheme.getString("number");
            String result = "model: " + modelName + ", scheme: " + schemeNumber + "," + operationSave();
            writeLog(operationSave(), result + getOperationStatusSuccess());//成功


            IDataModel model = getModel();
            String dimMapType = (String) model.getValue("mappedtype");
            DimMappingTypeStrategy instance = DimMappingTypeStrategyFactory.getInstance(dimMapType);
            IFormView view = getView();
            instance.closePage(view, model);
            this.getView().close();
        } else if ("save".equalsIgnoreCase(operateKey) && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //操作结果说明
            String modelName = scheme.getString("model.name");
            String schemeNumber = scheme.getString("number");
            String result = "model: " + modelName + ", scheme: " + schemeNumber + "," + operationSave();
            writeLog(operationSave(), result + getOperationStatusFail());//失败
        }
    }

    // 二次确定框
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the change id raised in beforeDoOperation is handled; other ids fall through.
        switch (callBackId) {
            case "change":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    //清除已生成的映射数据
                    long mapid = (long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
                    DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_ismapjson", "data,spreadjson", new QFilter[]{new QFilter("dimmapid", "=", mapid)});
                    // With no JSON record nothing is cleared and save is not clicked again.
                    if (docs != null && docs.length > 0) {
                        for (DynamicObject object : docs) {
                            object.set("data", null);
                            object.set("spreadjson", null);
                        }
                        try (TXHandle tx = TX.required()) {
                            try {
                                DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[]{new QFilter("dimmapid", "=", mapid)});
                                DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[]{new QFilter("dimmapid", "=", mapid)});
                                SaveServiceHelper.save(docs);
                                //执行保存
                                Toolbar toolbar = this.getControl("toolbarap");
                                // The repeated save runs inside the still-open transaction, after
                                // the deletes and the JSON update.
                                toolbar.itemClick("save", "save");
                            } catch (Exception e) {
                                // Any failure rolls back the deletes and the update and is
                                // rethrown as a business exception with the original exception's
                                // text.
                                tx.markRollback();
                                throw new KDBizException(e.toString());
                            }

                        }
                    }
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // No discards the edits by clearing the changed flag and closes the form;
                    // Cancel matches neither branch, so the form stays open with the save
                    // cancelled.
                    this.getModel().setDataChanged(false);
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletions from either entry set the same flag; nothing records which entry or row was
     * deleted.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // 标记分录已删除，保存时视为数据有改动
        this.getPageCache().put(delete_flag_cache, "true");
    }


    // 实现IOperationLog接口
    @Override
    public String getBizEntityNumber() {
        //获取业务实体编码，取平台动态表单标识
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        //获取业务实体应用ID，取平台动态表单应用ID
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Builds the entry with the model id from the show parameter's model custom parameter and this
     * form's entity name, then hands it to the platform log service.
     */
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, (Long) this.getView().getFormShowParameter().getCustomParam("model"), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }


    /**
     * Description is object number, name, operation name and the result text; result serves as the
     * default text loaded under one fixed resource key.
     */
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        this.writeLog(opName, objNumber + " " + objName + "," + opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Same as the four-argument form without object number and name, so the description is the
     * operation name followed by the result text.
     */
    public void writeOperationLog(String opName, String result) {
        this.writeLog(opName, opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
    }
}
