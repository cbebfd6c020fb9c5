/*
 * Runs a report form that lists extended data for one chosen model and one chosen extend model,
 * and lets the user filter, select and export the rows. afterCreateNewData fills the header fields
 * from the user's last saved selection. beforeBindData loads the ExtendsModel and serializes it
 * into the page cache under "extendsModel_<id>", which the later steps read back. verifyQuery
 * checks the header and passes that model and the backing entity name through the query's custom
 * parameters. beforeQuery builds one column per model field, and packageData and
 * preProcessExportData rewrite dimension member numbers as "number | name". Shared state lives in
 * page cache keys: "extendsModel_<id>", "extendDataEntity", "dimMapping_<modelId>", "total" and
 * F7KEY2DIM.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.DecimalReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * @Description 拓展数据（报表）
 */
public class ExtendDataRptFormPlugin extends AbstractReportFormPlugin implements SelectRowsEventListener, BeforeF7SelectListener, BCMBaseFunction {

    /**
     * Field keys of the report's header fields. getModel().getValue/setValue use them, and
     * onGetControl uses them as control keys.
     */
    protected static final String scenario = "scenario";

    protected static final String year = "year";

    protected static final String period = "period";

    protected static final String model = "model";

    protected static final String cslscheme = "cslscheme";

    protected static final String entity = "entity";

    protected static final String currency = "currency";

    /**
     * The process field's key is not a dimension number, so initialize maps it to the PROCESS
     * dimension through f7Key2Dim before any member F7 is built for it.
     */
    protected static final String process = "process_new";

    protected static final String audittrail = "audittrail";

    /**
     * Keys registered as LEAF single-member F7s in initialize.
     */
    private static final List<String> DIM_KEYS = Lists.newArrayList(scenario, year, period, currency);

    /**
     * Keys registered as COMMON single-member F7s in initialize.
     */
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList(entity, audittrail, process);
    /**
     * Member F7 controls already built by onGetControl, keyed by page key and matched
     * case-insensitively, so each key gets one control instance per plugin object.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();
    /**
     * Loaded lazily by getDimKeysFromCache from the page cache entry "dimKeyMap2Type". It stays
     * null until the first call.
     */
    private Map<String, SingleF7TypeEnum> map;
    /**
     * Page cache key for the serialized map from form field key to dimension number, read back in
     * onGetControl.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ExtendDataRptFormPlugin.class);


    /**
     * Builds the field-key-to-F7-type map and the process key translation, then hands the map to
     * the initSingleMemberF7 default method of BCMBaseFunction.
     */
    @Override
    public void initialize() {
        super.initialize();
        // A local map that shadows the field of the same name; the field is only filled through
        // getDimKeysFromCache.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();

        asMapF7toType(DIM_KEYS, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        Map<String, String> f7Key2Dim = new HashMap<>(16);
        f7Key2Dim.put(process, DimTypesEnum.PROCESS.getNumber());
        // Stored serialized because the page cache holds strings. onGetControl reads this entry on
        // each control request, not only the first.
        getPageCache().put(F7KEY2DIM, toByteSerialized(f7Key2Dim));
        BCMBaseFunction.super.initSingleMemberF7(map);
    }

    /**
     * Hooks this plugin into the model and extendmodel F7s, the toolbar and the report list's row
     * selection. Either basedata edit may be missing, but the report list is used without a check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) getControl(getModelSign());
        BasedataEdit extendModel = (BasedataEdit) getControl("extendmodel");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if (extendModel != null) {
            extendModel.addBeforeF7SelectListener(this);
        }
        addItemClickListeners("toolbarap");
        ReportList reportList = getControl("reportlistap");
        reportList.addSelectRowsListener(this);
    }

    /**
     * Handles the select-all and cancel-selection toolbar buttons, using the row count that
     * afterQuery stored as "total". Both buttons do nothing before a query has stored a count.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ReportList reportList = getControl("reportlistap");
        String total = getPageCache().get("total");
        if ("btn_all".equals(itemKey)) {
            log.info("ExtendDataRptFormPlugin: total: " + total + " pageRows: " + reportList.getEntryState().getPageRows());
            if (StringUtils.isNotEmpty(total)) {
                int rows = Integer.parseInt(total);
                // Row indexes start at 1. For total "3" this builds {1, 2, 3}, and the second
                // argument passed is 4.
                int[] selects = IntStream.range(1, rows + 1).toArray();
                reportList.selectRows(selects, rows + 1);
            }
        } else if ("btn_cancel".equals(itemKey)) {
            if (StringUtils.isNotEmpty(total)) {
                int rows = Integer.parseInt(total);
                // An empty index array clears the selection; the row count is passed unchanged.
                reportList.selectRows(new int[]{}, rows);
            }
        }

    }

    /**
     * Runs for each row sent to the report grid. Each mapped dimension column holds a member
     * number and is replaced by "number | name". For example, "E01" in src_entity becomes "E01 |
     * <member name>". Empty values and numbers not found in the model's member cache are left as
     * they are.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        DynamicObject rowData = packageDataEvent.getRowData();
        rowData.getDataEntityType().getProperties();

        Map<String, String> mappedToCol = getMappedToCol();
        for (Map.Entry<String, String> entry : mappedToCol.entrySet()) {
            String field = entry.getKey();
            String entityNum = entry.getValue();
            // The model number is looked up again for every mapped column of every row.
            String modelNum = MemberReader.findModelNumberById(getModelId());
            if (StringUtils.isNotEmpty(rowData.getString(field))) {
                IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, rowData.getString(field));
                if (member != IDNumberTreeNode.NotFoundTreeNode) {
                    rowData.set(field, member.getNumber() + " | " + member.getName());
                }
            }
        }

    }

    /**
     * Maps each data column of a dimension field in the current extend model to its dimension
     * number, the inverse of getDimFieldMapped restricted to that model. It reads the ExtendsModel
     * that beforeBindData cached, so it needs that step to have run for the selected extend model.
     */
    private Map<String, String> getMappedToCol() {
        Map<String, String> dimFieldMapped = getDimFieldMapped();
        Map<String, String> mappedToCol = new HashMap<>(8);
        Object extendmodel = this.getModel().getValue("extendmodel");
        if (extendmodel != null) {
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(this.getPageCache().get("extendsModel_" + extendModelId));
            for (DimFieldEntry fieldEntry : extendsModel.getDimFieldEntry()) {
                String mapped = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                mappedToCol.put(mapped, fieldEntry.getDimension().getNumber());
            }
        }
        // The source-entity column added by beforeQuery holds entity members. It is put after the
        // loop, so it wins if a dimension field also maps to "src_entity".
        mappedToCol.put("src_entity", DimTypesEnum.ENTITY.getNumber());
        return mappedToCol;
    }

    /**
     * 预处理传给底层导出excel的reportColumns和data
     */
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        // Drops rows the user did not select, then applies the same "number | name" rewrite as
        // packageData to the rows that remain. Filtering is skipped when there is no data, when
        // nothing is selected, or when the selection size equals the page row count. For example,
        // with pageRows 50 and selRows [2, 5], only rows whose fseq is 2 or 5 are exported.
        ReportList reportList = getControl("reportlistap");
        ArrayList selRows = (ArrayList) reportList.getEntryState().get("selRows");
        int pageRows = reportList.getEntryState().getPageRows();
        if (!data.isEmpty() && !selRows.isEmpty() && pageRows != selRows.size()) {
            Iterator<DynamicObject> iterator = data.iterator();
            while (iterator.hasNext()) {
                DynamicObject dyo = iterator.next();
                // fseq is unboxed to int and boxed again for contains, so it matches only when
                // selRows holds Integer values.
                int fseq = (int) dyo.get("fseq");
                if (!selRows.contains(fseq)) {
                    iterator.remove();
                }
            }
        }

        Map<String, String> mappedToCol = getMappedToCol();
        for (DynamicObject rowData : data) {
            for (Map.Entry<String, String> entry : mappedToCol.entrySet()) {
                String field = entry.getKey();
                String entityNum = entry.getValue();
                String modelNum = MemberReader.findModelNumberById(getModelId());
                if (StringUtils.isNotEmpty(rowData.getString(field))) {
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNum, entityNum, rowData.getString(field));
                    if (member != IDNumberTreeNode.NotFoundTreeNode) {
                        rowData.set(field, member.getNumber() + " | " + member.getName());
                    }
                }
            }
        }
        // Records the export in the operation log through writeLog, after the data has been
        // rewritten.
        writeLog(ResManager.loadKDString("导出", "ExtendDataRptFormPlugin_7", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("导出拓展数据成功", "ExtendDataRptFormPlugin_8", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Fills the header for a new page: model, default extend model, the last saved dimension
     * selections, audit trail and process. Nothing is set when no model id can be resolved.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id comes from the user's saved selection for this form field and may be empty.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), model);
        if (StringUtils.isNotEmpty(modelId)) {

            // All defaults are assigned between beginInit and endInit on the data model.
            getModel().beginInit();
            getModel().setValue(model, modelId);
            DynamicObject defaultExtendModel = getDefaultExtendModel(modelId);
            if (defaultExtendModel != null) {
                getModel().setValue("extendmodel", defaultExtendModel);
            }
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject("issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", application);
            // Saved scenario, year, period and currency are restored only when the saved selection
            // belongs to the same model. The entity is restored only if that id still exists in
            // the model's entity tree.
            if (userSelect != null && modelId.equals(userSelect.getString(model))) {
                getModel().setValue(scenario, userSelect.getLong(scenario));
                getModel().setValue(year, userSelect.getLong(year));
                getModel().setValue(period, userSelect.getLong(period));
                getModel().setValue(currency, userSelect.getLong(currency));
                if (MemberReader.findEntityMemberById(LongUtil.toLong(modelId), userSelect.getLong(entity)) != IDNumberTreeNode.NotFoundTreeNode) {
                    getModel().setValue(entity, userSelect.getLong(entity));
                }
            }
            // Runs after the restore block, so the audit trail default applies whether or not a
            // saved selection matched.
            setDefaultAudittrail(modelId);
            // 默认取上报数据
            getModel().setValue(process, MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), PresetConstant.PROCESS_DIM, "EIRpt").getId());
            getModel().endInit();

        }

    }

    /**
     * Runs before the form binds data. An extend model of the EQUITY group type is cleared and
     * binding goes on without caching anything. For any other type, the model is cached and the
     * filter grid is pointed at the matching data entity.
     */
    @Override
    public void beforeBindData(EventObject e) {
        Object extendmodel = this.getModel().getValue("extendmodel");
        if (extendmodel != null) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = new ExtendsModel(extendModelId);
            if (ExtendDimGroupType.EQUITY.getIndex().equals(extendsModel.getExtendsGroupType())) {
                this.getModel().setValue("extendmodel", null);
                super.beforeBindData(e);
                return;
            }
            // Cache entry read back by getMappedToCol, afterBindData and verifyQuery. Those
            // methods deserialize it rather than rebuilding the ExtendsModel.
            this.getView().getPageCache().put("extendsModel_" + extendModelId, toByteSerialized(extendsModel));
            String extendDataEntity = "bcm_extenddata";
            // Transaction-type extend models read from the business data entity; all other types
            // use the default entity.
            if (ExtendDimGroupType.TRANSACTION.getIndex().equals(extendsModel.getExtendsGroupType())) {
                extendDataEntity = "bcm_extenddata_bus";
            }
            // verifyQuery copies this value into the query's custom parameters.
            this.getView().getPageCache().put("extendDataEntity", extendDataEntity);

            // The grid's entity number is set to a placeholder and then to the real entity, so the
            // final assignment always differs from the one just made.
            filterGrid.setEntityNumber("random");
            filterGrid.setEntityNumber(extendDataEntity);
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = getDimFieldMapped();
            List<String> keys = new ArrayList<>(10);
            // Dimension fields filter on the column mapped to their dimension, and extension
            // fields on their own mapped column. Entries of any other field type add no filter
            // key.
            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());
                    keys.add(dataField);
                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    String dataField = fieldEntry.getExtField().getMapped();
                    keys.add(dataField);
                }
            }
            filterGrid.setFilterFieldKeys(keys);
        }

        super.beforeBindData(e);
    }

    /**
     * Relabels the filter grid's columns with the extend model's field numbers and names. It needs
     * the ExtendsModel that beforeBindData cached for the same extend model id.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object extendmodel = this.getModel().getValue("extendmodel");
        if (extendmodel != null) {
            long extendModelId = ((DynamicObject) extendmodel).getLong("id");
            ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(this.getPageCache().get("extendsModel_" + extendModelId));
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Map<String, String> dimFieldMapped = getDimFieldMapped();

            Map<String, String> markToNumber = new HashMap<>(16);

            for (FieldEntry fieldEntry : fieldEntries) {
                String dataField = "";
                if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = dimFieldMapped.get(fieldEntry.getDimension().getNumber());

                } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    dataField = fieldEntry.getExtField().getMapped();

                }
                // Keyed by data column, for example "F1-Amount" for field number F1 named Amount.
                // Entries of another field type fall under the empty-string key.
                markToNumber.put(dataField, fieldEntry.getNumber() + "-" + fieldEntry.getName());
            }

            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
            for (Map<String, Object> col : filterColumns) {
                // compute returns the old fieldName unchanged. It only serves to visit the name
                // and, as a side effect, set the column caption.
                col.compute("fieldName", (kFN, vFN) -> {
                    String value = markToNumber.get(vFN);
                    if (value != null) {
                        // A column found among the dimension mappings gets the member-code caption
                        // format; every other matched column gets the extension-value format.
                        setColName(col, dimFieldMapped.containsValue(vFN) ? String.format(ResManager.loadKDString("%s 维度成员编码", "ExtendDataRptFormPlugin_1", "fi-bcm-formplugin", new Object[0]), value) : String.format(ResManager.loadKDString("%s 拓展字段值", "ExtendDataRptFormPlugin_2", "fi-bcm-formplugin", new Object[0]), value));
                    }
                    return vFN;
                });
            }

        }
    }

    /**
     * Reacts to header edits. A new extend model resets the filter grid and refreshes the view. A
     * model change saves the user selection and resets the dependent fields. A scenario change may
     * clear an entity that the scenario does not allow.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("extendmodel")) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView();
        } else if (name.equals(getModelSign())) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), getModelSign());
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            // Only the first change in the change set is examined.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (newValue == null) {
                // Clearing the model is undone by writing the previous value back, so the model
                // field never stays empty.
                setValue(getModelSign(), oldValue);
            } else {
                // The extend model and all dimension selections depend on the model. They are
                // replaced or cleared, and the audit trail is then set back to its default member.
                DynamicObject defaultExtendModel = getDefaultExtendModel(modelId);
                getModel().setValue("extendmodel", defaultExtendModel);
                getModel().setValue(scenario, null);
                getModel().setValue(year, null);
                getModel().setValue(period, null);
                getModel().setValue(currency, null);
                getModel().setValue(entity, null);
                getModel().setValue(audittrail, null);
                setDefaultAudittrail(modelId);
            }
        } else if (name.equals(scenario)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            DynamicObject entityDyn = (DynamicObject) this.getModel().getValue(entity);
            if (newValue != null && entityDyn != null) {
                // The entity is kept only if its consolidation scheme is among the schemes that
                // buildCslschemeFilter returns for this model and the new scenario.
                List<Long> cslSchemeIds = DimensionServiceHelper.buildCslschemeFilter(this.getModelId(), ((DynamicObject) newValue).getLong("id"));
                long cslSchemeId = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme.id", new QFilter("id", "=", entityDyn.getLong("id")).toArray()).getLong("cslscheme.id");
                if (!cslSchemeIds.contains(cslSchemeId)) {
                    getModel().setValue(entity, null);
                }
            }

        }
    }

    /**
     * Narrows the lists behind the two header F7s. The model list gets the model permission
     * filters added to the control's own filters. The extend model list cannot open before a model
     * is chosen, and is then limited to that model's non-equity extend models.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())) {
            //模型基础资料，带出模型权限过滤
            if (StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
                // The control may return no filters, so a new list is created before the
                // permission filters are appended.
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("extendmodel")) {
            Object model = this.getModel().getValue(getModelSign());
            if (model == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExtendDataRptFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            } else {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(new QFilter("model", "=", ((DynamicObject) model).getLong("id")), new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())), null));
            }
        }
    }

    /**
     * Builds each single-member F7 the first time its page key is requested and returns the cached
     * control after that. Keys not registered in the dimension key map are left to the base class.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String f7Key = e.getKey();
        String pagekey = e.getKey();
        if (getDimKeysFromCache().containsKey(f7Key)) {
            //构建单选成员F7，模糊搜索时按成员权限过滤并排序
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            if (StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map<String, String>) deSerializedBytes(getPageCache().get(F7KEY2DIM));
                // Translates the form key to a dimension number when one is mapped. For example,
                // "process_new" becomes the PROCESS dimension number, while pagekey keeps the form
                // key for control lookup and caching.
                f7Key = f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) : f7Key;
            }
            Control ctrl = cacheControls.get(pagekey);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(
                        this.getView(), this.getModel(), getModelId(), f7Key, pagekey,
                        ev -> getSingleMemberF7Handle(new ArrayList<>(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");
                f7.setCustomData(getF7CustomData(f7Key));
                // The lambda and the listener below need an effectively final copy of the
                // translated key.
                String finalF7Key = f7Key;
                f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {
                    @Override
                    public void handleData(BasedataFuzzySearchEvent event) {
                        List<Object> queryData = event.getQueryData();
                        // Users with root permission on the model skip the member permission
                        // filtering below.
                        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
                        // This checks the page key from the outer event. Results for the account
                        // key are never permission-filtered here.
                        if (!e.getKey().equals("account") && !isAdmin) {
                            // Keys that do not match a system dimension give null, and their
                            // results are left unfiltered.
                            SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(finalF7Key);
                            if (entityEnum != null) {
                                // Each result row is a list whose first element is the member id.
                                // Ids the user lacks permission for are collected in one call and
                                // then removed.
                                List<Long> ids = queryData.stream().map((data) -> ConvertUtil.convertObjToLong(((List) data).get(0))).collect(Collectors.toList());
                                Set<Long> noPermIds = PermissionServiceImpl.getInstance(getModelId()).matchNoPermMembers(getDimId(entityEnum.getNumber()), entityEnum.getMemberTreemodel(), ids);
                                queryData = queryData.stream().filter((data) -> !noPermIds.contains(ConvertUtil.convertObjToLong(((List) data).get(0)))).collect(Collectors.toList());
                                event.setQueryData(queryData);
                            }
                        }
                        if (queryData != null && !queryData.isEmpty()) {
                            // Sorts the rows in place by their second element, compared as a
                            // string. Pairs that are not both AbstractList instances compare as
                            // equal, and List.sort is stable, so such pairs keep their order.
                            queryData.sort(new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    // 判断数据类型是否为AbstractList类型
                                    if (o1 instanceof AbstractList && o2 instanceof AbstractList) {
                                        AbstractList<String> o1temp = (AbstractList<String>) o1;
                                        AbstractList<String> o2temp = (AbstractList<String>) o2;
                                        return o1temp.get(1).compareTo(o2temp.get(1));
                                    }
                                    return 0;
                                }
                            });
                        }
                    }
                });
                e.setControl(f7);
                cacheControls.put(pagekey, f7);
            }
        }
    }

    /**
     * Key of the model field, used by every method that reads or guards the model selection.
     */
    public String getModelSign() {
        return model;
    }

    /**
     * Gives the BCMBaseFunction default methods access to this plugin instance.
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * Returns an empty map when the page cache has no "dimKeyMap2Type" entry, in which case
     * onGetControl builds no member F7s.
     */
    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {
        if (map == null) {
            String serialDimKeys = getPageCache().get("dimKeyMap2Type");
            map = StringUtils.isNotEmpty(serialDimKeys) ? (Map<String, SingleF7TypeEnum>) deSerializedBytes(serialDimKeys) : new HashMap<>(0);
        }

        return map;

    }

    /**
     * 子类提供，重载可获取前台自定义的过滤条件
     */
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // The base version returns null, which onGetControl passes as is to setCustomData.
        return null;
    }

    private long getDimId(String number) {
        // Resolves a dimension number to its id within the current model. The fuzzy search
        // permission check uses this id.
        return MemberReader.getDimensionIdByNum(getModelId(), number);
    }

    private void setColName(Map<String, Object> col, String name) {
        // Replaces the column caption with the localized value of the given text; the old caption
        // is ignored.
        col.compute("fieldCaption", (kFC, vFC) -> new LocaleString(name).getLocaleValue());
    }

    /**
     * Returns null for an empty model id. Otherwise it loads a single extend model of this model
     * whose group type is not EQUITY, or null when none exists.
     */
    private DynamicObject getDefaultExtendModel(String modelId) {
        DynamicObject defaultExtendModel = null;
        if (StringUtils.isNotEmpty(modelId)) {
            defaultExtendModel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,name", new QFilter("model", "=", Long.parseLong(modelId)).and(new QFilter("extendsgroup.grouptype", "in", getNoEquityExtendGroupType())).toArray());
        }
        return defaultExtendModel;
    }

    /**
     * Leaves the audit trail field unchanged when the model has no member with that number in the
     * AuditTrail dimension.
     */
    private void setDefaultAudittrail(String modelId) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNum, SysDimensionEnum.AuditTrail.getNumber(), "ATTotal");
        if (memberByNumber != IDNumberTreeNode.NotFoundTreeNode) {
            getModel().setValue(audittrail, memberByNumber.getId());
        }

    }

    /**
     * Maps each dimension number of the current model to the data column that stores its member.
     * The bcm_dimension rows are read once per model and page, then served from the page cache
     * entry "dimMapping_<modelId>". A dimension with an empty fieldmapped falls back to the sign
     * of the SysDimensionEnum with the same number.
     */
    private Map<String, String> getDimFieldMapped() {
        Map<String, String> fieldMapped = Maps.newLinkedHashMap();
        long modelId = getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        String mappingStr = getPageCache().get("dimMapping_" + modelId);
        Map<String, String> dimsLoadMap;
        if (StringUtils.isEmpty(mappingStr)) {
            // Collectors.toMap throws IllegalStateException if two rows share a number.
            dimsLoadMap = Arrays.stream(BusinessDataServiceHelper.load("bcm_dimension", "number, fieldmapped", new QFilter[]{filter})).collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("number"), dynamicObject -> dynamicObject.getString("fieldmapped")));
            getPageCache().put("dimMapping_" + modelId, toByteSerialized(dimsLoadMap));
        } else {
            dimsLoadMap = (Map<String, String>) deSerializedBytes(mappingStr);
        }
        dimsLoadMap.forEach((k, v) -> {
            String mapped = v;
            if (StringUtils.isEmpty(v)) {
                mapped = SysDimensionEnum.getEnumByNumber(k).getSign();
            }
            fieldMapped.put(k, mapped);
        });
        return fieldMapped;
    }

    /**
     * Checks the header before a query runs and passes the data needed by beforeQuery through the
     * custom parameters. It throws KDBizException for the first empty basedata field, for an
     * entity no longer in the entity tree, or for two extension fields mapped to the same column.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        String entityId = getView().getEntityId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Every basedata property of the form entity is required, in property order. The message
        // names the first empty one by its display name.
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                String name = property.getName();
                if (getModel().getValue(name) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请选择%s", "ExtendDataRptFormPlugin_3", "fi-bcm-formplugin", new Object[0]), property.getDisplayName()));
                }
            }
        }
        Map<String, Object> customParam = queryParam.getCustomParam();
        // Reads the ExtendsModel cached by beforeBindData for the selected extend model.
        // beforeQuery gets it back under the "extendsModel" key.
        ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(this.getPageCache().get("extendsModel_" + ((DynamicObject) this.getModel().getValue("extendmodel")).getLong("id")));
        customParam.put("extendDataEntity", getView().getPageCache().get("extendDataEntity"));
        customParam.put("extendsModel", extendsModel);
        long entity = ((DynamicObject) this.getModel().getValue(ExtendDataRptFormPlugin.entity)).getLong("id");
        // The selected entity is checked against the model's entity member tree, so an entity
        // deleted since it was chosen stops the query.
        if (IDNumberTreeNode.NotFoundTreeNode == MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", entity)) {
            throw new KDBizException(ResManager.loadKDString("组织已经被删除，请重新选择组织", "ExtendDataRptFormPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        Object extendmodel = this.getModel().getValue("extendmodel");
        if (extendmodel != null) {
            //校验模型字段重复
            ((DynamicObject) extendmodel).getLong("id");
            List<FieldEntry> fieldEntries = extendsModel.getFieldEntry();
            Set<String> fieldMaps = new HashSet<>();

            for (FieldEntry fieldEntry : fieldEntries) {
                if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                    // Set.add returns false for a column already seen. For example, two extension
                    // fields both mapped to column c1 stop the query.
                    if (!fieldMaps.add(fieldEntry.getExtField().getMapped())) {
                        throw new KDBizException(ResManager.loadKDString("拓展模型字段与后台物理表字段映射重复错误", "ExtendDataRptFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * Builds the report columns before the base query runs: the source-entity column first, then
     * one column per field entry of the extend model in entry order. Errors from selecting all
     * rows are only logged, so they never block the query.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        ReportList reportList = (ReportList) getControl("reportlistap");
        try {
            reportList.setSelectedAll(true);
        } catch (Throwable e) {
            log.error(e.getMessage());
        }
        List<AbstractReportColumn> columns = reportList.getColumns();
        // Read from the custom parameters that verifyQuery filled.
        ExtendsModel extendsModel = (ExtendsModel) getQueryParam().getCustomParam().get("extendsModel");
        Map<String, String> dimFieldMapped = getDimFieldMapped();
        // 来源组织-单独处理
        ColumnStyle columnStyle = new ColumnStyle();
        columnStyle.setTextAlign("center");
        ReportColumn entityColumn = new ReportColumn();
        entityColumn.setCaption(new LocaleString(ResManager.loadKDString("来源组织", "ExtendDataRptFormPlugin_4", "fi-bcm-formplugin", new Object[0])));
        entityColumn.setWidth(new LocaleString("100px"));
        entityColumn.setFieldKey("src_entity");
        entityColumn.setFieldType("text");
        entityColumn.setStyle(columnStyle);
        columns.add(entityColumn);

        for (FieldEntry fieldEntry : extendsModel.getFieldEntry()) {
            ReportColumn reportColumn = new ReportColumn();
            // Dimension fields show the dimension name as caption and read the column mapped to
            // that dimension.
            if (FieldTypeEnum.DIM_FIELD.getType() == fieldEntry.getFieldType()) {
                String name = fieldEntry.getDimension().getName();
                reportColumn.setCaption(new LocaleString(name));
                reportColumn.setWidth(new LocaleString("100px"));
                reportColumn.setFieldKey(dimFieldMapped.get(fieldEntry.getDimension().getNumber()));
                reportColumn.setFieldType("text");
            } else if (FieldTypeEnum.EXT_FIELD.getType() == fieldEntry.getFieldType()) {
                ExtField extField = fieldEntry.getExtField();
                // The mapped column name decides the type. Names containing "numext" become
                // decimal columns with 2 decimal places and a summary setting of 1, names
                // containing "dateext" become date columns, and the rest become text columns.
                if (extField.getMapped().contains("numext")) {
                    reportColumn = new DecimalReportColumn();
                    ((DecimalReportColumn) reportColumn).setSummary(1);
                    String name = extField.getName();
                    reportColumn.setCaption(new LocaleString(name));
                    reportColumn.setWidth(new LocaleString("100px"));
                    reportColumn.setFieldKey(extField.getMapped());
                    reportColumn.setFieldType("decimal");
                    reportColumn.setScale(2);
                } else if (extField.getMapped().contains("dateext")) {
                    String name = extField.getName();
                    reportColumn.setCaption(new LocaleString(name));
                    reportColumn.setWidth(new LocaleString("100px"));
                    reportColumn.setFieldKey(extField.getMapped());
                    reportColumn.setFieldType("date");
                } else {
                    String name = extField.getName();
                    reportColumn.setCaption(new LocaleString(name));
                    reportColumn.setWidth(new LocaleString("100px"));
                    reportColumn.setFieldKey(extField.getMapped());
                    reportColumn.setFieldType("text");
                    reportColumn.setStyle(columnStyle);
                }
            }
            // Every column, decimal and date ones included, ends up with the centered style.
            // Entries of any other field type still add a column that has only this style.
            reportColumn.setStyle(columnStyle);
            columns.add(reportColumn);
        }
        super.beforeQuery(queryParam);
    }

    /**
     * Stores the row count found in the thread cache under "amount" as the page's "total" for the
     * selection buttons. It then logs the query even when no count was found.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        Object amount = ThreadCache.get("amount");
        if (amount != null) {
            getPageCache().put("total", amount.toString());
        }

        writeLog(ResManager.loadKDString("查询", "ExtendDataRptFormPlugin_9", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("查询拓展数据成功", "ExtendDataRptFormPlugin_10", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * Index values of every extend group type except EQUITY. The extend model F7 and the default
     * extend model lookup both filter on them.
     */
    private List<String> getNoEquityExtendGroupType() {
        // 股权类型不加入可选范围
        // bcm_extendsmodel.extendsgroup.grouptype
        return Arrays.stream(ExtendDimGroupType.values()).filter(value -> value != ExtendDimGroupType.EQUITY).map(ExtendDimGroupType::getIndex).collect(Collectors.toList());
    }

    /**
     * Adds an operation log entry through the platform log service, tagged with the current model
     * id and this form's entity name.
     */
    private void writeLog(String opName, String opDescription) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, getModelId(), getModel().getDataEntityType().getName());
        logService.addLog(logInfo);
    }


}
