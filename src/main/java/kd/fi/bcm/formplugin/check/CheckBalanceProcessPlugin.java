/*
 * Drives the difference-processing page for one reconciliation record (bcm_checkrecord) at a time.
 * The record's entry rows go into the "entryentity" grid, where the user can add rows and type
 * elimination amounts, and a linked bill list ("linkbilllistap") shows the adjustment data rows
 * tied to the record. The page cache holds the shared state: selectPK (current record id),
 * processNum, parentLongNumber, add_num, userDefines and checkScale. afterCreateNewData runs the
 * setup in order, and every toolbar action (confirm, unconfirm, difference modes, previous/next)
 * changes stored data or the selection and then reruns refreshEntryEntity, validateManualDiffmode
 * and forbiddenEdit. Confirming deletes and re-saves the record in one transaction and can also
 * create an elimination adjustment.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.adjust.LinkAdjustMappingEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form-side controller for the check-record difference page; the bill list's column, cell-format
 * and hyperlink events are routed back into this class in initialize.
 */
public class CheckBalanceProcessPlugin extends AbstractBaseListPlugin {

    /**
     * Used only by getUserDefineScale, to log a checkScale value that cannot be parsed.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckBalanceProcessPlugin.class);

    // 分录标识
    private static final String entryentity = "entryentity";
    /**
     * Row primary key; it is part of allColumns, so refreshEntryEntity copies it from the stored
     * row into the grid row.
     */
    private static final String entryid = "id";
    // 对账编码
    private static final String entrynum = "entrynum";
    // 对账模板
    private static final String entrytmpl = "entrytmpl";
    // 明细组织
    private static final String entryorg = "entryorg";
    // 往来组织
    private static final String entrycompany = "entrycompany";
    // 我方组织
    private static final String entrymycompany = "entrymycompany";
    // 借方科目
    private static final String entrydebitaccout = "entrydebitaccout";
    // 贷方科目
    private static final String entrycreditaccout = "entrycreditaccout";
    // 变动类型
    private static final String entrychangetype = "entrychangetype";
    // 审计线索
    private static final String entryaudittrail = "entryaudittrail";
    // 维度1
    private static final String entry_dim1 = "entrydim1";
    // 维度2
    private static final String entry_dim2 = "entrydim2";
    // 维度3
    private static final String entry_dim3 = "entrydim3";
    // 维度4
    private static final String entry_dim4 = "entrydim4";
    // 维度5
    private static final String entry_dim5 = "entrydim5";
    // 维度6
    private static final String entry_dim6 = "entrydim6";
    // 借方金额
    private static final String entrydebit = "entrydebit";
    // 贷方金额
    private static final String entrycredit = "entrycredit";
    // 借贷
    private static final String entrydc = "dc";
    // 差异处理方式
    private static final String entrydiffmode = "diffmode";
    /**
     * Maps to the record header's "status" field; refreshEntryEntity copies the header value into
     * every row instead of reading a row value.
     */
    private static final String entrystatus = "status";
    // 借方抵销金额
    private static final String entrydebelimval = "entrydebelimval";
    // 贷方抵销金额
    private static final String entrycreelimval = "entrycreelimval";
    /**
     * Template entry id of a row; forbiddenEdit treats a non-zero value as a row that came from
     * the check and locks it.
     */
    private static final String checktmplentry = "checktmplentry";
    // 对账编码
    private static final String NUMBER = "number";

    /**
     * The four amount columns whose editor precision initEntryColScaleField sets from the
     * user-defined scale.
     */
    private static final List<String> SCALE_COLS = Lists.newArrayList(entrydebit, entrycredit, entrydebelimval, entrycreelimval);

    /**
     * Custom-parameter key read by checkOrgPeriodOpen and checkAllInOneStatus, together with
     * KEY_PERIOD_ID, KEY_MODEL_ID and KEY_SCENARIO_ID.
     */
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";

    /**
     * Returns a localized label from the fi-bcm-formplugin resource bundle; the three helpers
     * below work the same way with their own resource keys.
     */
    private static String getOperationView() {
        return ResManager.loadKDString("查看", "CheckBalanceProcessPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getSubmit() {
        return ResManager.loadKDString("确认", "CheckBalanceProcessPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getUnsubmit() {
        return ResManager.loadKDString("反确认", "CheckBalanceProcessPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private static String getSuccess() {
        return ResManager.loadKDString("成功", "CheckBalanceProcessPlugin_3", "fi-bcm-formplugin", new Object[0]);
    }


    /**
     * Column keys shared by three methods: refreshEntryEntity copies each one into a grid row,
     * forbiddenEdit enables or disables each one per row, and afterAddRow copies basedata values
     * across them into a new row. A key added here is picked up by all three, so it must also
     * exist on the grid and be listed in getSelector to be loaded.
     */
    private String[] allColumns = {entryid, entrynum, entrytmpl, entryorg, entrymycompany,
            entrycompany, entrydebitaccout, entrycreditaccout, entrychangetype, entryaudittrail,
            entry_dim1, entry_dim2, entry_dim3, entry_dim4, entry_dim5, entry_dim6, entrydebit,
            entrycredit, entrydc, entrydiffmode, entrystatus, entrydebelimval, entrycreelimval,
            checktmplentry};

    /**
     * The bill list raises its events through its own listeners, so its column, cell-format and
     * hyperlink handlers are attached here by method reference to this plugin's methods.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("linkbilllistap");
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addPackageDataListener(this::packageData);
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    /**
     * Clicks from both toolbars go to itemClick. addListeners sets the F7 filters of the entry
     * grid fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "diffentrytoolbarap");
        addListeners();
    }

    /**
     * Sets a query filter on each basedata F7 field of the entry grid so pickers only offer
     * members of the current model. The detail organization uses getOrgFilters. My-company and
     * counterparty drop the leaf-only rule when the cached process number is "ADJ". If no process
     * number is cached yet, the comparison with null is false and the leaf rule is added.
     */
    private void addListeners() {
        EntryGrid diffentry = this.getControl("entryentity");
        for (FieldEdit fe : diffentry.getFieldEdits()) {
            if (entryorg.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                be.setQFilters(getOrgFilters());
            } else if (entrymycompany.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", QCP.equals, this.getModelId()));
                if(!"ADJ".equalsIgnoreCase(this.getPageCache().get("processNum"))){
                    qfs.add(new QFilter("isleaf", QCP.equals, true));
                }
                be.setQFilters(qfs);
            } else if (entrycompany.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", QCP.equals, this.getModelId()));
                if(!"ADJ".equalsIgnoreCase(this.getPageCache().get("processNum"))){
                    qfs.add(new QFilter("isleaf", QCP.equals, true));
                }
                be.setQFilters(qfs);
            } else if (entryaudittrail.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", QCP.equals, this.getModelId()));
                // Audit trail choices are limited to leaf members whose data source is the
                // entry-adjustment source.
                qfs.add(new QFilter("datasource", QCP.equals, DataSourceEnum.ENTRYADJUSTMENT.getOIndex()).and("isleaf", QCP.equals, true));
                be.setQFilters(qfs);
            } else if ((entrydebitaccout.equals(fe.getFieldKey()) ||
                    entrycreditaccout.equals(fe.getFieldKey()) ||
                    entrychangetype.equals(fe.getFieldKey())) && (fe instanceof BasedataEdit)) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", QCP.equals, this.getModelId()));
                qfs.add(new QFilter("storagetype", QCP.in, StorageTypeEnum.getRealStorageEnumIndexs()));
                qfs.add(new QFilter("isleaf", QCP.equals, true));
                be.setQFilters(qfs);
            }

        }
    }

    /**
     * 获取往来组织过滤条件
     */
    private List<QFilter> getOrgFilters() {
        CheckParam checkParam = (CheckParam) deSerializedBytes((String) this.getFormCustomParam("checkParam"));
        List<QFilter> qfs = new ArrayList<>(10);
        String longNumber = this.getPageCache().get("parentLongNumber") != null ? this.getPageCache().get("parentLongNumber") : (String) getFormCustomParam("parentLongNumber");
        QFilter orgfilter = new QFilter("longnumber", QCP.like, longNumber+"!%")
                .or("longnumber", QCP.equals, longNumber)
                .or("longnumber", QCP.in, EntityServiceHelper.getParentLongNumber(longNumber));
        // The query result is passed to filterOrgsByMergeStruct, which works on this collection in
        // place; the ids are read from it afterwards.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf,longnumber, number", new QFilter[]{orgfilter});
        FilterOrgStructParam orgParam = new FilterOrgStructParam(this.getModelId(),checkParam.getScene().p1,checkParam.getYear().p2,checkParam.getPeriod().p1);
        orgParam.setFrom(FilterOrgStructParam.FROM_CHECKELIM);
        EntityVersioningUtil.filterOrgsByMergeStruct(orgParam, doc);
        Set<Long> ids = doc.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            qfs.add(new QFilter("id", QCP.equals, -1L));
        }else {
            qfs.add(new QFilter("model", QCP.equals, this.getModelId()));
            if(!"ADJ".equalsIgnoreCase(this.getPageCache().get("processNum"))){
                qfs.add(new QFilter("isleaf", QCP.equals, true));
            }
            qfs.add(new QFilter("isexchangerate", QCP.equals, false));
            // Applied together with the id set, this prefix keeps only descendants, so the node
            // itself and its ancestors collected above do not appear in the picker.
            qfs.add(new QFilter("longnumber", QCP.like, longNumber+"!%"));
            qfs.add(new QFilter("id", QCP.in, ids));
        }
        return qfs;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        final List<IListColumn> columns = args.getListColumns();
        final String selectFields = "id,number,name,membermodel,dseq";
        final QFilter fmodelid = new QFilter("model", QCP.equals, this.getModelId());
        final QFilter fliter2 = new QFilter("ISSYSDIMENSION", QCP.equals, false);
        final QFilter[] filters = {fmodelid, fliter2};
        final List<DynamicObject> userDefineDims = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, "dseq asc");
        int userDefineDimNum = 1;
        int width = 100 / (columns.size() - 6 + userDefineDims.size());
        for (final IListColumn listColumn : columns) {
            if (listColumn.toString().startsWith("dim")) {
                if (listColumn.toString().startsWith("dim" + userDefineDimNum) && userDefineDimNum <= userDefineDims.size()) {
                    listColumn.setCaption((new LocaleString(userDefineDims.get(userDefineDimNum - 1).getString("name"))));
                    ++userDefineDimNum;
                    listColumn.setVisible(1);
                } else {
                    listColumn.setVisible(0);
                }
            }
            // The my-company column is hidden when the model has no MYCOMPANY dimension; the same
            // check later hides the entrymycompany column of the entry grid.
            if (listColumn.toString().startsWith("mycompany") && !isExistDimension(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.MYCOMPANY_DIM)) {
                listColumn.setVisible(0);
            }
            // Both spellings of the audit-trail field key are matched, and the column's visibility
            // depends on whether the model has an audit-trail dimension.
            if (listColumn.getListFieldKey().startsWith("audittrial") || listColumn.getListFieldKey().startsWith("audittrail")) {
                if (isExistAuditTrailDimension()) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }

            }
            if (listColumn.getListFieldKey().startsWith("changetype")) {
                if (isExistChangeTypeDimension()) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }
            }

            listColumn.setWidth(new LocaleString(width + "%"));
        }
        args.setListColumns(columns);
        if (!isExistDimension(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.MYCOMPANY_DIM)) {
            this.getView().setVisible(false, new String[]{"entrymycompany"});
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if(ColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
            String key = ((ColumnDesc)e.getSource()).getKey();
            if(StringUtil.equals(key,"debit") || StringUtil.equals(key,"credit")){
                Object value = e.getRowData().get(key);
                if(value instanceof BigDecimal && ((BigDecimal)value).compareTo(BigDecimal.ZERO)!=0){
                    e.setFormatValue(formatValue(getUserDefineScale(),value));
                }
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // KEY_MODEL_ID is copied from the show parameters into the page cache.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));

        initUserDefineDim();
        initF7Filters();
        refreshEntryEntity();
        forbiddenEdit();
        validateManualDiffmode();
        refreshBillList(getPageCache().get("selectPK"));
        initEntryColScaleField();
    }

    /**
     * Shows debit elimination total minus credit elimination total across all grid rows in
     * "labelap". The pattern groups thousands and prints up to 15 decimals with no trailing zeros.
     * For example, debit 100 + 50 and credit 120 shows "30", and a larger credit side gives a
     * negative number such as "-20".
     */
    private void setTotalDiffAmountTip() {
        DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
        BigDecimal debitValue = BigDecimal.ZERO;
        BigDecimal creditValue = BigDecimal.ZERO;
        for (DynamicObject d : recs) {
            debitValue = debitValue.add(d.getBigDecimal(entrydebelimval));
            creditValue = creditValue.add(d.getBigDecimal(entrycreelimval));
        }
        BigDecimal diff = debitValue.subtract(creditValue);
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        Label lblTip = this.getControl("labelap");
        lblTip.setText(decimalFormat.format(diff));
    }

    /**
     * Caches the model's "checkScale" parameter and, when it parses to a valid scale, sets the
     * "sz" and "sc" editor properties of each amount column on the client. An absent or
     * out-of-range value leaves the editors unchanged.
     */
    private void initEntryColScaleField(){
        getPageCache().put("checkScale",ConfigServiceHelper.getStringParam(this.getModelId(),"checkScale"));
        Integer scale = getUserDefineScale();
        if(scale == null) {
            return;
        }
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        for (String col : SCALE_COLS) {
            clientViewProxy.invokeControlMethod(entryentity, "setColEditorProp", new Object[]{col, "sz", false});
            clientViewProxy.invokeControlMethod(entryentity, "setColEditorProp", new Object[]{col, "sc", scale});
        }
    }

    /**
     * Reads the cached checkScale. A trimmed integer from 0 to 10 inclusive is returned, and
     * anything else gives null. For example, " 4 " gives 4, "12" gives null, and "abc" is logged
     * and gives null. A blank value gives null without logging.
     */
    private Integer getUserDefineScale(){
        String scaleStr = getPageCache().get("checkScale");
        if (StringUtils.isNotBlank(scaleStr)) {
            try {
                int scale = Integer.parseInt(kd.bos.util.StringUtils.trim(scaleStr));
                if((scale >= 0) & (scale <= 10)){
                    return scale;
                } else {
                    return null;
                }
            } catch (Exception e) {
                logger.error("获取用户自定义的精度出现异常。", e);
                return null;
            }
        }
        return null;
    }


    /**
     * Rounds HALF_UP to exactly the given number of decimals and returns a string. For example,
     * scale 2 turns BigDecimal 2.005 into "2.01" and 3 into "3.00". Grouping separators follow the
     * default locale's DecimalFormat pattern. A null scale returns the original value, not a
     * string.
     */
    private Object formatValue(Integer scale, Object value){
        if(value == null){
            return value;
        }
        if(scale != null){
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(scale);
            decimalFormat.setMinimumFractionDigits(scale);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            return decimalFormat.format(value);
        }
        return value;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // An empty change set or a cleared value is ignored, so the total is not recomputed when a
        // cell is cleared.
        if (ArrayUtils.isEmpty(e.getChangeSet()) || e.getChangeSet()[0].getNewValue() == null){
            return;
        }
        //1、处理金额精度
        //2、重算总差异
        if(entrydebelimval.equalsIgnoreCase(e.getProperty().getName()) || entrycreelimval.equalsIgnoreCase(e.getProperty().getName())){
            BigDecimal newValue = new BigDecimal(e.getChangeSet()[0].getNewValue().toString());
            if (newValue.compareTo(BigDecimal.ZERO) == 0){
                setTotalDiffAmountTip();
                return;
            }

            // A debit elimination amount is scaled by the row's debit account and a credit amount
            // by its credit account.
            String accountNumber = null;
            DynamicObject dataEntity = e.getChangeSet()[0].getDataEntity();
            if(entrydebelimval.equalsIgnoreCase(e.getProperty().getName())){
                accountNumber = dataEntity.getString("entrydebitaccout.number");
            } else if (entrycreelimval.equalsIgnoreCase(e.getProperty().getName())){
                accountNumber = dataEntity.getString("entrycreditaccout.number");
            }

            if(kd.bos.util.StringUtils.isBlank(accountNumber)){
                setTotalDiffAmountTip();
                return;
            }

            // The full record is loaded on each amount edit to read the model id, scene number and
            // currency number.
            DynamicObject source = BusinessDataServiceHelper.loadSingle(getPKId(), "bcm_checkrecord");
            Long modelId = source.getLong("model.id");
            String sceneNumber = source.getString("scene.number");
            String currencyNumber = source.getString("currency.number");
            Integer scale = CurrencyScaleHandler.getNewCurrencyScale(modelId,sceneNumber,currencyNumber,accountNumber);
            BigDecimal dealValue = CurrencyScaleHandler.handleByScaleEnum(newValue,scale);
            // The rounded value is set on the row object itself and then pushed to the client by
            // updateView. forbiddenEdit is run again after the grid refresh so the per-row locks
            // are applied again.
            DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, e.getChangeSet()[0].getRowIndex());
            rowObj.set(e.getProperty().getName(),dealValue);
            this.getView().updateView(entryentity);
            forbiddenEdit();
            setTotalDiffAmountTip();
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, e.getRowIndexs()[0]);
        if (rowObj.getBigDecimal("entrycredit").compareTo(BigDecimal.ZERO) != 0
                || rowObj.getBigDecimal("entrydebit").compareTo(BigDecimal.ZERO) != 0) {
            throw new KDBizException(ResManager.loadKDString("初始的分录不能删除。", "CheckBalanceProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 打开调整页面
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", getModelId(),getBizAppId());
        CheckHelper.openAdjustPage(this.getModelId(), this.getPKId(), this);
    }

    /**
     * 补充调整数据
     */
    public void setCheckrecordInfo(AdjustModel am) {
        if(am.getSpreadDimensionEntries().size() == 0 || am.getCommDimensionEntries().size() == 0){
            // 填充公共维度
            AdjustModelUtil.fillBack2AdjustModel(this, am);
        }
        List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
        for (CommDimensionEntry entry : commDimensionEntries) {
            if ("Process".equals(entry.getDimension().getNumber())) {
                // The returned member is used without a null check, so the process number must
                // exist in bcm_processmembertree for the model.
                DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(), am.getProcess(),"bcm_processmembertree");
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            }else if("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null){
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(),am.getYearId(),am.getPeriodId());
                DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                        new QFilter("number", QCP.equals, currency.getString("currency.number"))
                                .and("model", QCP.equals, am.getModelId()).toArray());
                Member member = new Member();
                member.setId(currencyDim.getLong("id"));
                member.setName(currencyDim.getString("name"));
                member.setNumber(currencyDim.getString("number"));
                entry.setMember(member);
            }
        }
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");
        am.put("idsMap", this.getPageCache().get("idsMap"));

    }

    /**
     * 根据流程获取打开类型
     */
    protected String getOpenTypeByProcess(String sProcess) {
        String opentype = "";
        if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")
                || sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
            opentype = "rpt";
        } else if (sProcess.equalsIgnoreCase("ADJ")) {
            opentype = "adjust";
        } else {
            opentype = "elim";
        }
        return opentype;
    }

    /**
     * Loads the bcm_rptadjust header by primary key and copies it into a new AdjustModel through
     * loadDynaObj2Model.
     */
    protected AdjustModel getAdjustModel(Object pkId) {
        AdjustModel am = new AdjustModel();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        am.loadDynaObj2Model(dy);
        return am;
    }

    /**
     * Points the bill list at the adjustment data rows created from this record. The record's
     * entry ids are looked up in bcm_linkadjust_mapping (check-record biz type), giving adjustment
     * headers and group numbers. Adjustments whose linkagelinksource is one of those headers are
     * added, and data rows of all these headers whose groupnum is in the mapped set are shown. For
     * example, entries {11,12} map to header 500 with group "G1", and linked header 600 points at
     * 500, so the "G1" rows of 500 and 600 are listed. With no mapping the filter is id = -1.
     */
    private void refreshBillList(String selectPK) {
        Set<Long> entryIds = new HashSet<>(16);
        Set<String> groupNums = new HashSet<>(16);

        Set<Long> checkEntryIds = QueryServiceHelper.query("bcm_checkrecord", "id,entryentity.id", new QFilter[]{new QFilter("id", QCP.equals,  LongUtil.toLong(selectPK))})
                .stream()
                .map(e -> e.getLong("entryentity.id")).collect(Collectors.toSet());

        DynamicObjectCollection mappings = QueryServiceHelper.query("bcm_linkadjust_mapping", "elim.id,elimentry.groupnum", new QFilter[]{
                new QFilter("model", QCP.equals, this.getModelId()),
                new QFilter("biztype", QCP.equals, LinkAdjustMappingEnum.CHECK_RECORD.getBizType()),
                new QFilter("linkid", QCP.in, checkEntryIds)
        });
        if (mappings.size() > 0) {
            Set<Long> adjustIds = mappings.stream().map(d -> d.getLong("elim.id")).collect(Collectors.toSet());
            groupNums = mappings.stream().map(d -> d.getString("elimentry.groupnum")).collect(Collectors.toSet());
            List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter[]{
                    new QFilter("model", QCP.equals, this.getModelId()),
                    new QFilter("linkagelinksource", QCP.in, adjustIds)
            }, null, -1);
            for(Object linkId : linkIds){
                adjustIds.add(Long.valueOf(linkId.toString()));
            }
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_rptadjustdata", "id,groupnum", new QFilter[]{
                    new QFilter("adjust.id", QCP.in, adjustIds)
            });
            // groupNums is reassigned above, so an effectively final copy is needed for the
            // lambda.
            Set<String> finalGroupNums = groupNums;
            entryIds = dynamicObjects.stream().filter(e -> finalGroupNums.contains(e.getString("groupnum")))
                    .map(e -> e.getLong("id"))
                    .collect(Collectors.toSet());
        }

        QFilter qFilter = entryIds.size() > 0 ? new QFilter("id", QCP.in, entryIds) : new QFilter("id", QCP.equals, -1);
        BillList billList = this.getControl("linkbilllistap");
        // The bill list is re-filtered, sorted by dseq, reloaded and redrawn, and its selection is
        // cleared so nothing stays selected from the previous record.
        billList.setFilterParameter(new FilterParameter(qFilter, "dseq asc "));
        billList.refreshData();
        billList.refresh();
        billList.clearSelection();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_submit":
                actionSubmit();
                refreshBillList(getPageCache().get("selectPK"));
                break;
            case "btn_unaudit":
                actionUnAudit();
                break;
            case "btn_lastentry":
                actionLastentry();
                break;
            case "btn_nextentry":
                actionNextentry();
                break;
            case "btn_takebig":
                actionDiffProcess(DiffModeEnum.BIG);
                break;
            case "btn_takesmall":
                actionDiffProcess(DiffModeEnum.SMALL);
                break;
            case "btn_fetchabsbig":
                actionDiffProcess(DiffModeEnum.ABSBIG);
                break;
            case "btn_fetchsabsmall":
                actionDiffProcess(DiffModeEnum.ABSSMALL);
                break;
            case "btn_takezero":
                actionDiffProcess(DiffModeEnum.ZERO);
                break;
            case "btn_takecredit":
                actionDiffProcess(DiffModeEnum.CREDIT);
                break;
            case "btn_takedebit":
                actionDiffProcess(DiffModeEnum.DEBIT);
                break;
            case "btn_direct":
                actionDiffProcess(DiffModeEnum.DIRECT);
                break;
            case "btn_smartnotice":
                CheckHelper.openCheckSmartNoticePage(this.getModelId(), Lists.newArrayList(getPKId()), this.getView(), this);
                break;
            default:
                break;
        }
    }

    /**
     * Validates the grid and confirms the record. The header is reloaded to put the entity and
     * template into the CheckParam. A quote-locked merge node stops with a tip, and a closed
     * period or submitted all-in-one state throws. An unavailable check context shows its message.
     * Rows are then validated one at a time, and the two elimination totals must be equal before
     * doSubmit saves. A missing record throws a business exception.
     */
    private void actionSubmit() {
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        DynamicObject source = QueryServiceHelper.queryOne("bcm_checkrecord", "id, number, status, diffmode, isautoelim,entity.id,entity.number,entity.name,myentity.name,checktmpl.id,checktmpl.number,checktmpl.name,checktmpl.isenable", new QFilter[]{new QFilter("id", QCP.equals, getPKId())});
        if (source != null) {
            Pair<Long,String> entityPair = Pair.onePair(source.getLong("entity.id"), source.getString("entity.number"));
            checkparam.setEntity(entityPair);
            checkparam.setCheckTmpl(Pair.onePair(new Long[]{source.getLong("checktmpl.id")}, null));

            // 校验合并单元是否在启用新情景时勾选组织版本化
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, checkparam.getEntity().p1);
            if(isQuoteLocked){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s",
                        "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), source.getString("entity.number")));
                return;
            }

            // Both calls throw KDBizException to abort, unlike the quote-lock check above, which
            // returns after a tip.
            checkOrgPeriodOpen(getPKId());
            checkAllInOneStatus(source.getString("entity.number"),source.getString("entity.name"));


            ICheckContext ctx = new CheckContext(checkparam);
            if (!ctx.isAvailable()) {
                CheckResult checkResult = ctx.getCheckResult();
                getView().showErrorNotification(checkResult.getMessage());
                return;
            }

            DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
            BigDecimal debitValue = BigDecimal.ZERO;
            BigDecimal creditValue = BigDecimal.ZERO;
            int index = 1;
            int userDefinedCount = ctx.getUserDefineDims().size();
            StringBuilder errorMsg = new StringBuilder();
            // Error messages build up per row, but the check after each row returns as soon as any
            // message exists. Only the first failing row is reported, with all of its problems.
            // For example, row 1 passes and row 2 lacks both organizations and both accounts: two
            // messages for row 2 are shown and later rows are not checked.
            for (DynamicObject d : recs) {
                DynamicObject entryDebitAccount = d.getDynamicObject(entrydebitaccout);
                DynamicObject entryCreditAccount = d.getDynamicObject(entrycreditaccout);
                if (d.get(entryorg) == null || d.get(entrycompany) == null) {
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                            .append(ResManager.loadKDString("行分录明细组织和往来组织不能为空", "CheckBalanceProcessPlugin_7", "fi-bcm-formplugin", new Object[0]));
                }

                if(ctx.isSpptMyCompany() && d.get(entrymycompany) == null){
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                            .append(ResManager.loadKDString("行分录我方组织不能为空", "CheckBalanceProcessPlugin_8", "fi-bcm-formplugin", new Object[0]));
                }

                if(this.isExistChangeTypeDimension() && d.get(entrychangetype) == null){
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                            .append(ResManager.loadKDString("行分录变动类型不能为空", "CheckBalanceProcessPlugin_9", "fi-bcm-formplugin", new Object[0]));
                }

                if(this.isExistAuditTrailDimension() && d.get(entryaudittrail) == null){
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                            .append(ResManager.loadKDString("行分录审计线索不能为空", "CheckBalanceProcessPlugin_10", "fi-bcm-formplugin", new Object[0]));
                }

                // User dimensions are checked by position, entrydim1 up to the context's dimension
                // count, and the loop stops at the first empty one so a row gets at most one such
                // message.
                for(int i = 1; i <= userDefinedCount; i++){
                    if(d.get("entrydim" +i) == null){
                        errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                                .append(ResManager.loadKDString("行分录自定义维度不能为空", "CheckBalanceProcessPlugin_11", "fi-bcm-formplugin", new Object[0]));
                        break;
                    }
                }

                // Exactly one of the debit and credit accounts must be set; both empty or both
                // filled is rejected.
                if (entryDebitAccount == null && entryCreditAccount == null || entryDebitAccount != null && entryCreditAccount != null) {
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                            .append(ResManager.loadKDString("行分录借方科目和贷方科目请填其中一个的值", "CheckBalanceProcessPlugin_12", "fi-bcm-formplugin", new Object[0]));
                }

                BigDecimal debitValueInput = d.getBigDecimal(entrydebelimval);
                BigDecimal creditValueInput = d.getBigDecimal(entrycreelimval);
                if(!checkInputValue(debitValueInput, creditValueInput)){
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin", new Object[0])).append(index)
                            .append(ResManager.loadKDString("行分录借方抵销金额和贷方抵销金额只能填其中一个的值", "CheckBalanceProcessPlugin_13", "fi-bcm-formplugin", new Object[0]));
                }

                if (kd.bos.util.StringUtils.isNotEmpty(errorMsg.toString())) {
                    this.getView().showMessage(errorMsg.toString());
                    return;
                }
                debitValue = debitValue.add(debitValueInput);
                creditValue = creditValue.add(creditValueInput);
                ++index;
            }

            // Totals are compared with compareTo, so 100 and 100.00 count as equal. For example,
            // debit 100 against credit 60 + 40 passes, while debit 100 against credit 90 stops
            // with a message and nothing is saved.
            if(debitValue.compareTo(creditValue) != 0){
                this.getView().showMessage(ResManager.loadKDString("抵销借贷总额不相等，请检查金额", "CheckBalanceProcessPlugin_15", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            doSubmit(ctx);
            refreshEntryEntity();
            forbiddenEdit();
        } else {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 校验抵销金额是否合理
     * 抵销金额只能有一个值，一方为0或者两方都为0
     *
     * @param debitValueInput  借方
     * @param creditValueInput 贷方
     * @return 校验结果
     */
    private boolean checkInputValue(final BigDecimal debitValueInput, final BigDecimal creditValueInput) {
        if(debitValueInput.compareTo(BigDecimal.ZERO) == 0 || creditValueInput.compareTo(BigDecimal.ZERO) == 0){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the enabled state of the confirm/unconfirm, row and difference-mode buttons from the
     * stored record. isautoelim "1" enables them only when a diffmode is stored, "2" disables
     * them, and any other value enables them. While enabled, status 2 allows only unconfirm and
     * any other status allows everything but unconfirm. Read-only permission on the entity, a
     * disabled template, or a template that is not dispensed to the entity or not effective for
     * the year and period then disables every button, showing the tip of the first matching case
     * only.
     */
    private void validateManualDiffmode() {
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        Long currentPKId = getPKId();
        QFilter f_id = new QFilter("id", QCP.equals, currentPKId);
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "status, isautoelim, diffmode,createtype,checktmpl.id,checktmpl.isenable,entity.id,entity.number", new QFilter[]{f_id});
        boolean isEnable = false;
        if ("1".equals(dos.getString("isautoelim"))) {
            isEnable = kd.bos.util.StringUtils.isNotEmpty(dos.getString("diffmode"));
        } else if ("2".equals(dos.getString("isautoelim"))) {
            isEnable = false;
        } else {
            isEnable = true;
        }
        boolean isEffectiveTmpl = true;
        // The template counts as effective only if it is dispensed to this entity in the scene and
        // is also effective in the year and period; with no dispensed template it is not
        // effective.
        Set<Long> dispensedTmpls = CheckUtil.queryDispensedTmpls(getModelId(), checkparam.getScene().p1, Sets.newHashSet(dos.getLong("checktmpl.id")), null, Sets.newHashSet(dos.getString("entity.number")));
        if(dispensedTmpls.size() > 0){
            Set<Long> tmplIdSet = CheckUtil.queryEffectiveTmpls(getModelId(), checkparam.getYear().p1, checkparam.getPeriod().p1, dispensedTmpls);
            isEffectiveTmpl = !tmplIdSet.isEmpty();
        } else{
            isEffectiveTmpl = false;
        }
        this.getView().setEnable(isEnable, new String[]{"btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry", "btn_takebig", "btn_takesmall", "btn_fetchabsbig", "btn_fetchsabsmall", "btn_takezero", "btn_takecredit", "btn_takedebit", "btn_direct"});

        if (isEnable) {
            this.getView().setEnable(dos.getInt("status") != 2, new String[]{"btn_submit", "btn_newentry", "btn_delentry", "btn_takebig", "btn_takesmall", "btn_fetchabsbig", "btn_fetchsabsmall", "btn_takezero", "btn_takecredit", "btn_takedebit", "btn_direct"});
            this.getView().setEnable(dos.getInt("status") == 2, new String[]{"btn_unaudit"});
        }

        //检查实体是否有编辑权限
        PermissionService permissionService = PermissionServiceImpl.getInstance(getModelId());
        Long entityDimensionId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
        if(permissionService.isAllReadPerm(entityDimensionId,"bcm_entitymembertree", Sets.newHashSet(dos.getLong("entity.id")))){
            this.getView().setEnable(false, new String[]{"btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry", "btn_takebig", "btn_takesmall", "btn_fetchsabsmall", "btn_fetchabsbig", "btn_takesmall", "btn_takezero", "btn_takecredit", "btn_takedebit", "btn_direct"});
            this.getView().showTipNotification(ResManager.loadKDString("当前用户对该条数据仅有只读权限。", "CheckBalanceProcessPlugin_27", "fi-bcm-formplugin", new Object[0]));
        } else if(!dos.getBoolean("checktmpl.isenable")) {
            this.getView().setEnable(false, new String[]{"btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry", "btn_takebig", "btn_takesmall", "btn_fetchsabsmall", "btn_fetchabsbig", "btn_takesmall", "btn_takezero", "btn_takecredit", "btn_takedebit", "btn_direct"});
            this.getView().showTipNotification(ResManager.loadKDString("对账模板已被禁用。", "CheckBalanceProcessPlugin_29", "fi-bcm-formplugin", new Object[0]));
        } else if(!isEffectiveTmpl){
            this.getView().setEnable(false, new String[]{"btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry", "btn_takebig", "btn_takesmall", "btn_fetchsabsmall", "btn_fetchabsbig", "btn_takesmall", "btn_takezero", "btn_takecredit", "btn_takedebit", "btn_direct"});
            this.getView().showTipNotification(ResManager.loadKDString("对账模板未分配或不适用有效期间。", "CheckBalanceProcessPlugin_31", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 差异分录判断是否可编辑
     */
    private void forbiddenEdit() {
        Long currentPKId = getPKId();
        QFilter f_id = new QFilter("id", QCP.equals, currentPKId);
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "diffmode, status,createtype", new QFilter[]{f_id});
        int rows = this.getModel().getEntryRowCount(entryentity);
        List<Integer> list = new ArrayList<Integer>(10);
        List<Integer> list_audit = new ArrayList<Integer>(10);
        List<Integer> list_unaudit = new ArrayList<Integer>(10);
        // Status and diffmode are read as strings and parsed to int, so a non-numeric stored value
        // throws NumberFormatException.
        if (!kd.bos.util.StringUtils.isEmpty(dos.getString("diffmode")) && Integer.parseInt((String) dos.get("status")) != 2) {
            for (int i = 0; i < rows; i++) {
                DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, i);
                // Example: diffmode "3", status "1", row 0 with entrydebit 200 and rows 1-2 added
                // with zero amounts. Only row 0 is listed, and it ends with every column disabled
                // except its two elimination amounts.
                if (rowObj.getBigDecimal(entrycredit).compareTo(BigDecimal.ZERO) != 0 || rowObj.getBigDecimal(entrydebit).compareTo(BigDecimal.ZERO) != 0 || rowObj.getLong(checktmplentry) != 0) {
                    list_unaudit.add(i);
                }
            }
            list = list_unaudit;
        } else {
            for (int i = 0; i < rows; i++) {
                list_audit.add(i);
            }
            list = list_audit;
        }

        for (int i = 0; i < list.size(); i++) {
            for (String column : allColumns) {
                if (column.equals(entrydebelimval) || column.equals(entrycreelimval)) {
                    if (!kd.bos.util.StringUtils.isEmpty(dos.getString("diffmode")) && Integer.parseInt((String) dos.get("diffmode")) == 3 && Integer.parseInt((String) dos.get("status")) != 2) {
                        this.getView().setEnable(true, list.get(i), new String[]{column});
                    } else {
                        this.getView().setEnable(false, list.get(i), new String[]{column});
                    }
                } else {
                    this.getView().setEnable(false, list.get(i), new String[]{column});
                }
            }
        }
    }


    /**
     * 上一条
     */
    private void actionLastentry() {
        // Step 0 moves to the previous record. The grid and button states are reloaded even when
        // changePKId stops at the first record, so the current record is simply redrawn.
        changePKId(0);
        refreshEntryEntity();
        validateManualDiffmode();
        forbiddenEdit();
    }

    /**
     * 下一条
     */
    private void actionNextentry() {
        // Step 1 moves to the next record, with the same reload as actionLastentry.
        changePKId(1);
        refreshEntryEntity();
        validateManualDiffmode();
        forbiddenEdit();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int entryRowCount = getModel().getEntryRowCount(entryentity);
        IDataModel model = this.getModel();
        model.setValue(entrynum, this.getPageCache().get("add_num"), entryRowCount-1);
        // A first row added to an empty grid gets only the number; nothing is copied and no
        // template lookup happens.
        if (entryRowCount >= 2) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(entryentity);
            DynamicObject entry = entrys.get(entryRowCount-2);

            Long elimAudittrailId = 0L;
            Long elimAccountId = 0L;
            boolean isDc = false;
            // The template id comes from the stored record, and the template itself comes from the
            // platform cache.
            DynamicObject record = QueryServiceHelper.queryOne("bcm_checkrecord", "id,checktmpl.id", new QFilter[]{new QFilter("id", QCP.equals, getPKId())});
            if(record == null){
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(record.getLong("checktmpl.id"), "bcm_checktmpl");
            DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> diffitem = entries.stream().filter(tmplEntry->tmplEntry.getBoolean("diffitem")).findFirst();
            if(diffitem.isPresent()){
                DynamicObjectCollection elimdetailscope = diffitem.get().getDynamicObjectCollection("elimdetailscope");
                Optional<DynamicObject> elimaudittrail = elimdetailscope.stream().filter(p->"elimaudittrail".equals(p.getString("elimsign"))).findFirst();
                if(elimaudittrail.isPresent()){
                    elimAudittrailId = elimaudittrail.get().getLong("elimmemberid");
                }

                Optional<DynamicObject> elimAccount = elimdetailscope.stream().filter(p->"elimaccounttree".equals(p.getString("elimsign"))).findFirst();
                if(elimAccount.isPresent()){
                    IDNumberTreeNode acct = MemberReader.findMemberById(this.getModelId(),DimEntityNumEnum.getEntieyNumByNumber(PresetConstant.ACCOUNT_DIM), elimAccount.get().getLong("elimmemberid"));
                    // A found node is swapped for its base tree node before its leaf state and
                    // properties are read.
                    if(acct != IDNumberTreeNode.NotFoundTreeNode){
                        acct = acct.getBaseTreeNode();
                    }
                    // A missing offset property is treated as false, which leaves elimAccountId at
                    // 0.
                    boolean isaccountoffset = acct.getProperty("accountpart.isaccountoffset")==null?false:(Boolean) acct.getProperty("accountpart.isaccountoffset");
                    if(acct.isLeaf() && isaccountoffset){
                        elimAccountId = acct.getId();
                        isDc = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(acct.getProperty("drcrdirect"));
                    }
                }
            }

            // With no matching scope, 0 is written to the audit trail and to the debit account,
            // since isDc stays false. Values that are not DynamicObjects, such as amounts, status
            // and diffmode, are not copied from the previous row.
            for (String colname : allColumns) {
                if("entryaudittrail".equals(colname)){
                    model.setValue(colname,elimAudittrailId,entryRowCount-1);
                }else if("entrydebitaccout".equals(colname)){
                    if(!isDc){
                        model.setValue(colname,elimAccountId,entryRowCount-1);
                    }
                }else if("entrycreditaccout".equals(colname)){
                    if(isDc){
                        model.setValue(colname,elimAccountId,entryRowCount-1);
                    }
                }else {
                    Object value = entry.get(colname);
                    if(value instanceof DynamicObject){
                        model.setValue(colname, ((DynamicObject) value).get("id"), entryRowCount - 1);
                    }
                }
                if (colname.equals(entrynum) || colname.equals(entrytmpl) ) {
                    this.getView().setEnable(false, entryRowCount - 1, new String[] { colname });
                }
            }
        }
        setTotalDiffAmountTip();
    }

    /**
     * Recomputes the displayed difference total after a row is removed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        setTotalDiffAmountTip();
    }

    /**
     * 确认
     */
    private void doSubmit(ICheckContext ctx) {
        Long pk = getPKId();
        // The source is read before the delete so its header values are still available to build
        // the replacement record.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, "bcm_checkrecord");
        TXHandle tx = TX.required();
        Throwable e = null;
        try {
            try {
                DynamicObject one = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
                DeleteServiceHelper.delete(one.getDataEntityType(), new Object[]{pk});
                DynamicObjectCollection rows = this.getModel().getEntryEntity(entryentity);
                DynamicObject newObj = CheckRecordHelper.toCheckDynamicObject(source, rows);
                newObj.set("isautoelim","0");
                newObj.set("createtype",CheckCreateTypeEnum.CHECKADJUST_CREATE.value);
                SaveServiceHelper.save(source.getDataEntityType(), new Object[]{newObj});
                writeLog(OpItemEnum.DOSUBMIT.getName(), newObj.getString(NUMBER) + " " + OpItemEnum.DOSUBMIT.getName() + ResultStatusEnum.SUCCESS.getName());

                if(checkIfBuildEliminationEntry()) {

                    //自动创建抵销分录
                    DynamicObject elimDynaObj = CheckRecordHelper.buildElimDynamicObject(ctx, newObj);
                    DynamicObjectCollection elimDataDynaObj = CheckRecordHelper.buildElimDataDynamicObject(newObj, elimDynaObj, EntrySourceEnum.CHECKAUTOCREATE, ctx);
                    CheckRecordHelper.resetAdjustBalance(ctx.getModel().p1, Lists.newArrayList(elimDynaObj), elimDataDynaObj);
                    // When building produces no data rows, neither the adjustment header nor any
                    // mapping is saved, and adjustnumber stays unset.
                    if (elimDataDynaObj.size() > 0) {
                        List<Long> elimDynaPks = new ArrayList<>(10);
                        elimDynaPks.add(Long.valueOf(elimDynaObj.getLong("id")));
                        SaveServiceHelper.save(elimDynaObj.getDynamicObjectType(), new Object[]{elimDynaObj});
                        SaveServiceHelper.save(elimDataDynaObj.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
                        // 记录对账与调整关联关系
                        CheckRecordHelper.saveAdjustMapping(elimDataDynaObj);

                        //处理联动
                        if(source.getInt("checktmpl.islinkage") == 1){
                            LinkageMappingService.newObject(elimDynaObj,EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage();
                            List<Object> linkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", new QFilter("linkagelinksource",QCP.in,elimDynaPks).toArray(),null,-1);
                            for(Object linkId:linkIds){
                                elimDynaPks.add(Long.valueOf(linkId.toString()));
                            }
                        }
                        AdjustCheckServiceHelper.doSysToMdd(ctx.getModel().p1,ctx.getCheckParam().getScene().p1,ctx.getCheckParam().getYear().p1,ctx.getCheckParam().getPeriod().p1,elimDynaPks,true);

                        newObj.set("adjustnumber", elimDynaObj.getString(NUMBER));
                        SaveServiceHelper.update(newObj);
                        writeLog(OpItemEnum.DOSUBMIT.getName(), String.format(ResManager.loadKDString("差异处理-确认,新增调整抵销分录数据：编码[%1$s]-分组号[%2$s]", "CheckBalanceProcessPlugin_30", "fi-bcm-formplugin", new Object[0]), elimDynaObj.getString(NUMBER), newObj.getString(NUMBER)));
                    }

                }

            } catch (Exception e1) {
                // Marking rollback before rethrowing undoes the delete and every save above,
                // because they all run inside this transaction.
                tx.markRollback();
                writeLog(OpItemEnum.DOSUBMIT.getName(), OpItemEnum.DOSUBMIT.getName() + ResultStatusEnum.FAIL.getName());
                throw new KDBizException(ThrowableHelper.toString(e1));
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (tx != null) {
                if (e != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    tx.close();
                }
            }
        }
        // These lines run only after the transaction has closed without error. The button states
        // and row locks are then re-evaluated against the saved status.
        this.getView().showSuccessNotification(ResManager.loadKDString("保存确认成功。", "CheckBalanceProcessPlugin_16", "fi-bcm-formplugin", new Object[0]));
        validateManualDiffmode();
        forbiddenEdit();
    }

    /**
     * 判断是否需要自动生成抵销分录
     */
    private boolean checkIfBuildEliminationEntry() {
        DynamicObjectCollection recs = this.getModel().getEntryEntity(entryentity);
        int entryCount = 0;

        for (DynamicObject entry : recs) {
            BigDecimal debitValueInput = entry.getBigDecimal(entrydebelimval);
            BigDecimal creditValueInput = entry.getBigDecimal(entrycreelimval);
            if (!(debitValueInput.compareTo(BigDecimal.ZERO) == 0 && creditValueInput.compareTo(BigDecimal.ZERO) == 0)){
                entryCount++;
            }
        }

        return entryCount > 0;
    }

    /**
     * 反确认
     */
    private void actionUnAudit() {
        Long pkid = getPKId();
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checkrecord", "id, number, status, isautoelim,diffmode,entity.id,entity.number,entity.name", new QFilter[]{new QFilter("id", QCP.equals, pkid)});
        StringBuilder msg = new StringBuilder();
        if (dyn.getInt("status") == 2 && !"2".equals(dyn.getString("isautoelim"))) {

            checkOrgPeriodOpen(pkid);
            checkAllInOneStatus(dyn.getString("entity.number"),dyn.getString("entity.name"));

            CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));

            // 校验合并单元在新情景下是否开启了组织版本化
            boolean isQuoteLocked = MergeControlHelper.isQuoteLocked(checkparam.getModel().p1, checkparam.getScene().p1, checkparam.getYear().p1, checkparam.getPeriod().p1, dyn.getLong("entity.id"));
            if(isQuoteLocked){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s",
                        "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), dyn.getString("entity.number")));
                return;
            }

            CheckUtil.unAuditBatch(Lists.newArrayList(pkid), ResManager.loadKDString("反确认", "CheckMainPagePlugin_31", "fi-bcm-formplugin", new Object[0]), getModel().getDataEntityType().getName(),checkparam);
            refreshEntryEntity();
        } else if ("2".equals(dyn.getString("isautoelim"))) {
            msg.append(String.format(ResManager.loadKDString("编号为%s的对账记录为汇总报告确认，不允许反确认。", "CheckBalanceProcessPlugin_20", "fi-bcm-formplugin", new Object[0]), dyn.getString("number")));
        } else if (dyn.getInt("status") == 1) {
            msg.append(String.format(ResManager.loadKDString("编号为%s的对账记录状态为未确认，不允许反确认。", "CheckBalanceProcessPlugin_21", "fi-bcm-formplugin", new Object[0]), dyn.getString("number")));
        }

        if (msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
        } else {
            this.getView().setEnable(true, new String[]{"entryentity"});
            this.getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CheckBalanceProcessPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
        validateManualDiffmode();
        forbiddenEdit();
        refreshBillList(getPageCache().get("selectPK"));
    }

    /**
     * Runs only when the model's "CM012" parameter is true. The model, scenario, year and period
     * come from the show parameters and the entity number from the record. The returned pair's
     * first flag guards the data period and the second guards the adjustment-entry period, and a
     * false flag throws a business exception naming the entity.
     */
    private void checkOrgPeriodOpen(Long checkId){

        boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if(periodManage){

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_checkrecord", "entity.number", new QFilter[]{new QFilter("id", QCP.equals, checkId)});

            // The show parameters must carry all four keys; a missing one throws
            // NullPointerException from toString.
            long model = Long.parseLong(customParams.get("KEY_MODEL_ID").toString());
            long scenario = Long.parseLong(customParams.get("KEY_SCENARIO_ID").toString());
            long year = Long.parseLong(customParams.get(KEY_YEAR_ID).toString());
            long period = Long.parseLong(customParams.get(KEY_PERIOD_ID).toString());

            Pair<Boolean, Boolean> periodStatusPair = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(model, entityDy.getString("entity.number"), scenario, year, period);
            if(!periodStatusPair.p1){
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。", "CheckBalanceProcessPlugin_17", "fi-bcm-formplugin", new Object[0]), entityDy.getString("entity.number")));
            }

            if(!periodStatusPair.p2){
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启调整分录期间，操作失败。", "CheckBalanceProcessPlugin_18", "fi-bcm-formplugin", new Object[0]), entityDy.getString("entity.number")));
            }
        }
    }

    /**
     * Moves selectPK within the "rows" show parameter: step 0 goes back one, step 1 goes forward
     * one. For example, with rows [7,8,9] and current 8, index is 1, so step 1 selects 9 and step
     * 0 selects 7. An id not found in the list counts as index 0. At either end a tip is shown and
     * the method returns before refreshing the bill list.
     */
    private void changePKId(int step) {
        Object[] rows = ((JSONArray) this.getFormCustomParam("rows")).toArray();
        String currentpk = this.getPageCache().get("selectPK");
        int flag = 0;
        int index = 0;

        for (Object row : rows) {
            if (currentpk.equals(row.toString())) {
                index = flag;
                break;
            }
            ++flag;
        }

        String selectPk = null;
        if (step == 0) {
            if (index == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("已经到第一条对账记录。", "CheckBalanceProcessPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                selectPk = rows[index - 1].toString();
                this.getPageCache().put("selectPK", selectPk);
            }
        } else if (step == 1) {
            if (index == rows.length - 1) {
                this.getView().showTipNotification(ResManager.loadKDString("已经到最后一条对账记录。", "CheckBalanceProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                selectPk = rows[index + 1].toString();
                this.getPageCache().put("selectPK", selectPk);
            }
        }
        refreshBillList(selectPk);
    }

    /**
     * The first call with nothing cached selects the first id of the "rows" show parameter, so
     * every later read of selectPK from the cache sees a value.
     */
    private Long getPKId() {
        if (this.getPageCache().get("selectPK") == null) {
            Object[] rows = ((JSONArray) this.getFormCustomParam("rows")).toArray();
            this.getPageCache().put("selectPK", rows[0].toString());
        }
        return Long.valueOf(this.getPageCache().get("selectPK"));
    }

    /**
     * Hides every preset dimension field of the grid, then shows and renames the field "entry" +
     * fieldmapped for each user-defined dimension of the model, in dseq order. For example,
     * fieldmapped "dim2" reveals "entrydim2". The id and field key of each dimension are cached as
     * JSON under "userDefines" for initF7Filters.
     */
    private void initUserDefineDim() {
        Long modelId = this.getModelId();
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, name, fieldmapped",
                new QFBuilder()
                        .add("model", QCP.equals, modelId)
                        .add("issysdimension", QCP.equals, false)
                        .toArray(), "dseq");

        for (String field : CheckConstant.PRESET_DIMFIELDS) {
            BasedataEdit dataEdit = this.getControl("entry" + field);
            dataEdit.setVisible((Boolean) null, false);
        }

        List<Map<String, Object>> userDefines = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            Map<String, Object> dimMap = new HashMap<>(16);
            BasedataEdit dataEdit = this.getControl("entry" + dim.getString("fieldmapped"));
            dataEdit.setVisible((Boolean) null, true);

            EntryGrid grid = this.getControl(entryentity);
            grid.setColumnProperty("entry" + dim.getString("fieldmapped"), "header", new LocaleString(dim.getString("name")));

            dimMap.put("id", dim.getLong("id"));
            dimMap.put("dimNum", "entry" + dim.getString("fieldmapped"));
            userDefines.add(dimMap);
        }
        getPageCache().put("userDefines", SerializationUtils.toJsonString(userDefines));
    }


    /**
     * Restricts the template F7 to the current model and each user-dimension F7 to leaf members of
     * its own dimension with a real storage type. It reads "userDefines", so initUserDefineDim
     * must run first. A model id of 0 skips all filters.
     */
    @SuppressWarnings("unchecked")
    private void initF7Filters() {
        long modelid = getModelId();
        if (modelid == 0) {
            return;
        }
        QFilter modelFilter = new QFilter("model", QCP.equals, this.getModelId());
        BasedataEdit baseDataF7Tmpl = this.getControl(entrytmpl);
        baseDataF7Tmpl.setQFilter(modelFilter);
        List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(getPageCache().get("userDefines"), List.class);
        if (list.size() > 0) {
            for (Map<String, Object> map : list) {
                BasedataEdit dimF7 = this.getControl(map.get("dimNum").toString());
                QFilter dimFilter = new QFilter("dimension", QCP.equals, map.get("id"));
                List<QFilter> dimfilterList = new ArrayList<>(2);
                dimfilterList.add(modelFilter);
                dimfilterList.add(dimFilter);
                dimfilterList.add(new QFilter("storagetype", QCP.in, StorageTypeEnum.getRealStorageEnumIndexs()));
                dimfilterList.add(new QFilter("isleaf", QCP.equals, true));
                dimF7.setQFilters(dimfilterList);
            }
        }
    }


    /**
     * Unchecked generic cast of a show-form custom parameter; the caller's target type decides the
     * cast, and a mismatch throws ClassCastException at the call site.
     */
    @Override
    public <T> T getFormCustomParam(String key) {
        return (T) this.getView().getFormShowParameter().getCustomParam(key);
    }

    // 根据当前对账记录重新加载分录实体
    private void refreshEntryEntity() {
        Long currentPk = getPKId();

        DynamicObject rec = BusinessDataServiceHelper.loadSingle(currentPk, "bcm_checkrecord", getSelector());
        //缓存一下流程
        getPageCache().put("processNum", rec.getString("process.number"));
        getPageCache().put("parentLongNumber",rec.getString("entity.longnumber"));
        this.getModel().deleteEntryData(entryentity);
        this.getModel().beginInit();
        int row = 0;
        DynamicObjectCollection doc = rec.getDynamicObjectCollection(entryentity);
        // Rows are sorted by seq so the grid order matches the stored entry sequence.
        doc.sort(Comparator.comparing(e->e.getInt("seq")));
        this.getModel().batchCreateNewEntryRow(entryentity, doc.size());
        for (DynamicObject dynaObj : doc) {
            DynamicObject rowObj = getModel().getEntryRowEntity(entryentity, row++);
            for (String column : allColumns) {
                switch (column) {
                    case entrynum:
                        rowObj.set(column, rec.get(NUMBER));
                        break;

                    case entrytmpl:
                        rowObj.set(column, rec.get("checktmpl"));
                        break;

                    case entrystatus:
                        rowObj.set(column, rec.get(entrystatus));
                        break;

                    case entrydiffmode:
                        rowObj.set(column, rec.get(entrydiffmode));
                        break;

                    default:
                        rowObj.set(column, dynaObj.get(column));
                }
            }
        }
        this.getPageCache().put("add_num", rec.getString(NUMBER));
        this.getPageCache().put("add_tmpl", ObjectSerialUtil.toByteSerialized(rec.get("checktmpl")));
        this.getModel().endInit();
        this.getView().updateView(entryentity);
        setTotalDiffAmountTip();
    }

    /** 查询字段 */
    private String getSelector() {
        List<String> selector = new ArrayList<>(25);
        selector.add(NUMBER);
        selector.add("entity.longnumber");
        selector.add("elimtype");
        selector.add("process");
        selector.add("status");
        selector.add("checktmpl");
        selector.add("diffmode");
        selector.add("entryentity.entryid");
        selector.add("entryentity.entryorg");
        selector.add("entryentity.entrymycompany");
        selector.add("entryentity.entrycompany");
        selector.add("entryentity.entrydebitaccout");
        selector.add("entryentity.entrycreditaccout");
        selector.add("entryentity.entrychangetype");
        selector.add("entryentity.entryaudittrail");
        selector.add("entryentity.entrydim1");
        selector.add("entryentity.entrydim2");
        selector.add("entryentity.entrydim3");
        selector.add("entryentity.entrydim4");
        selector.add("entryentity.entrydim5");
        selector.add("entryentity.entrydim6");
        selector.add("entryentity.entrydebit");
        selector.add("entryentity.entrycredit");
        selector.add("entryentity.dc");
        selector.add("entryentity.entrydebelimval");
        selector.add("entryentity.entrycreelimval");
        selector.add("entryentity.entryprocess");
        selector.add("entryentity.checktmplentry");
        selector.add("entryentity.seq");
        return String.join(",", selector);
    }


    /**
     * 差异处理
     */
    private void actionDiffProcess(DiffModeEnum checkMode) {

        Long rows = getPKId();
        if (rows != null && rows != 0) {
            DynamicObject doc = QueryServiceHelper.queryOne("bcm_checkrecord", "id,checktmpl.id, entity.id, entity.number,entity.name, number, status, diffmode, isautoelim,createtype", new QFilter[]{new QFilter("id", QCP.equals, rows)});
            if (doc == null) {
                throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25", "fi-bcm-formplugin", new Object[0]));
            }
            checkOrgPeriodOpen(rows);
            checkAllInOneStatus(doc.getString("entity.number"),doc.getString("entity.name"));
            // 按合并节点分组的对账记录id
            HashMultimap<Pair<Long, String>, Long> mulMap = HashMultimap.create();
            if (!"1".equals(doc.getString("isautoelim")) || doc.getInt("diffmode") == 3) {
                if (doc.getInt("status") == 1) {
                    mulMap.put(Pair.onePair(doc.getLong("entity.id"),doc.getString("entity.number")), doc.getLong("id"));
                }
            }
            StringBuilder msg = new StringBuilder();
            Map<String, Set<Long>> result = new HashMap<>(16);
            List<String> quoteLocked = new ArrayList<>(16);
            // The lambda cannot reassign local variables, so messages and results go into the
            // StringBuilder and map declared above.
            mulMap.asMap().forEach((entityPair, ids) -> {
                if (ids.isEmpty()) {
                    return;
                }
                // A fresh CheckParam is deserialized for each group so that the entity, template
                // and record ids set here do not carry over between groups.
                CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
                checkParam.setEntity(entityPair);
                checkParam.setCheckTmpl(Pair.onePair(new Long[]{doc.getLong("checktmpl.id")}, null));
                checkParam.put("checkRecordIds", Sets.newHashSet(ids));
                checkParam.put("actionDiffFlag",true);
                checkParam.setIsAutoElim("0");
                CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), checkMode);
                if (checkResult == null) {
                    return;
                }
                if ("fail".equals(checkResult.getErrorCode())) {
                    msg.append(checkResult.getMessage());
                    msg.append("\n");
                } else if (checkResult.getData() instanceof Map){
                    result.putAll((Map<String,Set<Long>>)checkResult.getData());
                }
            });

            for(Map.Entry<String,Set<Long>> entry:result.entrySet()){
                String entity = entry.getKey();
                Set<Long> flag = entry.getValue();
                if(flag.size() > 0 && flag.stream().anyMatch(e->e.intValue() == -4)){
                    quoteLocked.add(entity);
                }
            }

            if(quoteLocked.size() > 0){
                // Example: seven locked names are listed as the first five joined by commas,
                // followed by "......".
                String notification = quoteLocked.size() <= 5 ? Joiner.on(",").join(quoteLocked) : Joiner.on(",").join(quoteLocked.subList(0, 5)) + "......";
                msg.append(String.format(ResManager.loadKDString("操作失败，如下记录的合并节点在新情景下未开启组织版本化：%s",
                        "CheckMainPagePlugin_94", "fi-bcm-formplugin", new Object[0]), notification)).append("\n");
            }

            if(msg.length() > 0){
                if(doc != null && checkMode != null){
                    writeLog(checkMode.getName(), doc.getString(NUMBER) + " " + checkMode.getName() + ResultStatusEnum.FAIL.getName());
                }
                getView().showTipNotification(msg.toString());
            }else{
                if(doc != null && checkMode != null){
                    writeLog(checkMode.getName(), doc.getString(NUMBER) + " " + checkMode.getName() + ResultStatusEnum.SUCCESS.getName());
                }
                getView().showSuccessNotification(ResManager.loadKDString("差异处理完成。", "CheckBalanceProcessPlugin_26", "fi-bcm-formplugin", new Object[0]));
            }

            refreshBillList(doc.getString("id"));
            refreshEntryEntity();
            validateManualDiffmode();
            forbiddenEdit();
        }

    }

    //智能合并不允许操作
    private void checkAllInOneStatus(String orgNUm,String orgName){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
        Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
        Long year = Long.valueOf(customParams.get(KEY_YEAR_ID).toString());
        Long period = Long.valueOf(customParams.get(KEY_PERIOD_ID).toString());
        if(AllInOneUtils.isSubmitted(model,orgNUm,scenario,year,period)){
            throw new KDBizException(String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。","CheckMainPagePlugin_80","fi-bcm-formplugin",new Object[0]),orgNUm, orgName));
        }
    }

}
