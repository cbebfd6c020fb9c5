/*
 * Drives an audit log query page: the user picks a model, a time range, an optional user and
 * transaction type, and members of each model dimension. The matching audit records are then
 * fetched through AuditLogESHelper and written into a read-only grid. Dimension selectors are
 * built at run time from the model's bcm_dimension rows. Their keys, their dimension and
 * member-tree numbers, and each selection serialized as JSON are shared through the page cache. A
 * selector click opens a modal member picker whose close callback writes display text to the field
 * and JSON to the cache. A query validates the form, expands each cached selection into member
 * numbers, feeds them to a query builder, and getEntityType registers a text property per cached
 * selector key so the model can hold the dynamic field values.
 */
package kd.fi.bcm.formplugin.logmanage;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 审计日志管理
 */
public class BcmAuditLogListPlugin extends AbstractBaseFormPlugin {
    /**
     * Dynamic selector keys are recognised by this prefix because each key begins with the
     * dimension's member-tree entity number, for example "bcm_userdefinedmembertree_...".
     */
    private static final String F7KEYPREFIX = "bcm_";
    private static final String START_DATETIME = "startdatetime";
    private static final String END_DATETIME = "enddatetime";
    private static final String USER = "user";
    private static final String TRANSACTION_TYPE = "transactiontype";
    private static final String MODEL = "model";
    private static final String SEL_MEMBER_AP = "selmemberap";
    private static final String KEY_ICMEMBERTREE_INTERNALCOMPANY = "bcm_icmembertree_internalcompany";
    /**
     * Page cache key for the semicolon-joined list of every dynamic selector key; written by
     * createBatchDimensionComponents and read by validation, querying, property registration and
     * the close callback.
     */
    private static final String F7MAPFIELDSCACHEKEY = "f7MapFields";

    /**
     * Name of the entity whose fields the reset button clears.
     */
    private static final String BCM_AUDIT_LOG = "bcm_audit_log";

    private static final String TOOLBARAP = "toolbarap";
    // 查看日志按钮
    private static final String BARITEMSHOWLOG = "baritemshowlog";
    private static final String BARITEMREFRESH = "baritemrefresh";
    // 重置按钮
    private static final String BARITEMRESET = "baritemreset";
    private static final String BARITEMDOWNLOAD = "baritemdownload";

    private static final String ENTRYENTITY = "entryentity";
    /**
     * Grid columns reserved for user-defined dimensions; they are handed out in dimension order by
     * createBatchDimensionComponents, so the first user-defined dimension takes c1, the next c2,
     * and so on.
     */
    private static final List<String> hide_list = Arrays.asList("c1", "c2", "c3", "c4", "c5", "c6");

    private static final int DEFAULT_PAGE = 1;
    /**
     * Only one page is requested, so at most this many records reach the grid, while the count
     * label shows the total reported by the search.
     */
    private static final int DEFAULT_PAGESIZE = 10000;

    /**
     * The two prefixes below key per-selector cache entries: one maps a selector key to its
     * dimension number, the other to its member-tree entity number, which
     * fetchMemberNumbersByRange needs to expand ranges.
     */
    private static final String CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP = "controlKeyToDimensionNumberMap:";
    private static final String CACHE_PREFIX_F7KEY_TO_Entity_NUMBER_MAP = "controlKeyToEntityNumberMap:";
    private static final String MEMBERMODEL = "membermodel";
    private static final String DATASORT = "datasort";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    /**
     * Shared by all instances; used to record failures raised while loading log data.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmAuditLogListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks are routed to itemClick.
        this.addItemClickListeners(TOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initModel must run before createBatchDimensionComponents, which returns at once while no
        // model is set.
        initModel();
        setDefaultValue();
        // The result grid is read-only; rows are filled only by loadEntityData.
        getView().setEnable(Boolean.FALSE, ENTRYENTITY);
        // The data-sort column starts hidden and is shown again only if the model or a loaded
        // record needs it.
        getView().setVisible(Boolean.FALSE, new String[]{DATASORT});
        hideRow();
        createBatchDimensionComponents();
        baritemshowlogVisiable();
    }

    /**
     * The show-log button stays visible only when the permission check returns a non-zero result
     * for the current user, model, app and form.
     */
    private void baritemshowlogVisiable() {
        int num = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(),
                getView().getEntityId(), "47150e89000000ac");
        getView().setVisible(0 != num, BARITEMSHOWLOG);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilds the dimension panel on every bind, since its controls exist only as runtime
        // metadata.
        createBatchDimensionComponents();
    }

    /**
     * Default start is midnight today in the server's zone; the end is left empty, which
     * loadEntityData reads as the current time.
     */
    private void setDefaultValue() {
        LocalDate now = LocalDate.now();
        ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
        Date startTime = Date.from(zonedDateTime.toInstant());
        getModel().setValue(START_DATETIME, startTime);
    }

    /**
     * Restores the model the user last chose, as saved in the user's selection record for the CM
     * application.
     */
    private void initModel() {
        // 体系从选择页面中获取-缓存
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ApplicationTypeEnum.CM);
        String modelId = user.getModel();
        if (StringUtils.isNotEmpty(modelId)) {
            // The extra id filter narrows the view's model filter to the saved model; if no row
            // passes both, the field is cleared rather than showing a model the filter excludes.
            List<QFilter> modelFilter = ModelUtil.getModelFilter(getView());
            modelFilter.add(new QFilter("id", "=", LongUtil.toLong(modelId)));
            DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", modelFilter.toArray(new QFilter[0]));
            if (Objects.isNull(modelDy)) {
                getModel().setValue(MODEL, null);
            } else {
                getModel().setValue(MODEL, modelDy);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // 校验是否必填
        if (BARITEMSHOWLOG.equals(itemKey) || BARITEMREFRESH.equals(itemKey)) {
            Optional<String> validateMsg = this.validate();
            if (validateMsg.isPresent()) {
                getView().showTipNotification(validateMsg.get());
                return;
            }
        }
        switch (itemKey) {
            case BARITEMSHOWLOG:
            case BARITEMREFRESH:
            	// Search failures become an error notification plus a log entry; the grid was
            	// already cleared at the start of loadEntityData, so it stays empty.
            	try {
	    			loadEntityData();
    			}catch(Exception exception) {
    				this.getView().showErrorNotification(exception.getMessage());
    				logger.error(exception);
    		    	return;
    			}
                break;
            case BARITEMRESET:
                // Reset needs a model because the dimension fields it clears exist only after a
                // model builds the panel.
                if (Objects.isNull(getValue("model"))) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择体系。", "BcmAuditLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                MainEntityType dataEntityType = this.getModel().getDataEntityType();
                Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
                EntityType bcmAuditLogFields = allEntities.get(BCM_AUDIT_LOG);
                Map<String, IDataEntityProperty> fieldsMap = bcmAuditLogFields.getFields();
                // Every field except the model is blanked; for selector fields the cached
                // selection JSON is dropped too, otherwise the next query would still expand the
                // old members.
                fieldsMap.forEach((key, v) -> {
                    if (!MODEL.equals(key)) {
                        getModel().setValue(key,"");
                        if (key.startsWith(F7KEYPREFIX)) {
							getPageCache().remove(key);
                        }
                    }
                });
                // Blanking also emptied the start time, so the default is restored before the view
                // refreshes.
                setDefaultValue();
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    // 点击查询按钮时数据校验
    private Optional<String> validate() {
        IDataModel model = getModel();
        DynamicObject modelValue = (DynamicObject)model.getValue(MODEL);
        if (Objects.isNull(modelValue)) {
            return Optional.of(ResManager.loadKDString("请选择体系。", "BcmAuditLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        Date startTime = (Date) model.getValue(START_DATETIME);
        if (Objects.isNull(startTime)) {
            return Optional
                    .of(ResManager.loadKDString("请指定开始时间。", "BcmAuditLogListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            Date curDate = new Date();
            if (startTime.getTime() > curDate.getTime()) {
                return Optional.of(
                        ResManager.loadKDString("开始时间不能大于当前时间。", "BcmAuditLogListPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }
        }
        Date endTime = (Date) model.getValue(END_DATETIME);
        // An empty end passes here and means "until now" when querying.
        if (Objects.nonNull(endTime) && startTime.getTime() > endTime.getTime()) {
            return Optional
                    .of(ResManager.loadKDString("开始时间不能大于结束时间。", "BcmAuditLogListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }


        // If any selected currency is one of the special currencies, exactly one entity member and
        // at least one process member are required; for example, one special currency with two
        // entities or with no process is rejected.
        Set<String> selectedCurrencies = extractSpecificDimSelectedNumbers("Currency");
        if (!selectedCurrencies.isEmpty()) {
            if (CollectionUtils.containsAny(selectedCurrencies, AuditLogESHelper.getSpecialCurrency())) {
                Set<String> selectedOrgs = extractSpecificDimSelectedNumbers("Entity");
                Set<String> selectedProcess = extractSpecificDimSelectedNumbers("Process");
                if (selectedOrgs.isEmpty() || selectedProcess.isEmpty()) {
                    // 当指定“币别”为默认币或本币或折算币，需要指定一个“组织”维度以及至少一个“过程”维度
                    return Optional.of(ResManager.loadKDString("指定“币别”维度为默认币或本币或折算币的同时需要指定一个“组织”维度以及至少一个“过程”维度。", "BcmAuditLogListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
                if (selectedOrgs.size() > 1) {
                    return Optional.of(ResManager.loadKDString("指定“币别”维度为默认币或本币或折算币时只允许指定一个“组织”维度。", "BcmAuditLogListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }

        // The audit-enabled check comes last, after all checks that use only form values.
        String modeNumber = ((DynamicObject) model.getValue(MODEL)).getString(NUMBER);
        boolean isOpenAudit = OlapEnhancementHelper.isCubeEnableAudit(modeNumber);
        if (!isOpenAudit) {
            return Optional.of(ResManager.loadKDString("未开启审计日志。", "BcmAuditLogListPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
        return Optional.empty();
    }
    /**
     * 提取特定业务维度，比如币别维度、组织维度、过程维度等用户选择的成员编码，如果未选择数据则返回空集合
     */
    private Set<String> extractSpecificDimSelectedNumbers(String specificDimNum) {
        if (StringUtils.isEmpty(specificDimNum)) {
            throw new IllegalArgumentException("param 'specificDimNum' is empty");
        }

        String cachedSelectedDims = getPageCache().get(F7MAPFIELDSCACHEKEY);
        List<String> dimensionCtrlList = StringUtils.isEmpty(cachedSelectedDims)
                ? Collections.emptyList() : Arrays.asList(cachedSelectedDims.split(";"));
        for (String dimComponentKey : dimensionCtrlList) {
            String dimenNumber = getPageCache().get(CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP + dimComponentKey);
            if (specificDimNum.equals(dimenNumber)) {
                String selectedItemStr = getPageCache().get(dimComponentKey);
                return fetchMemberNumbersByRange(dimComponentKey, selectedItemStr);
            }
        }
        return Collections.emptySet();
    }

    // 加载实体数据
    private void loadEntityData() {
        // The old rows go first so that an empty or failed search leaves no stale records on
        // screen.
        clearEntity();
        IDataModel model = getModel();
        DynamicObject modelValue = (DynamicObject)model.getValue(MODEL);
        Date startTime = (Date) model.getValue(START_DATETIME);
        // An empty end time means the search runs up to the moment of the query.
        Date endTime = Objects.isNull(model.getValue(END_DATETIME)) ? new Date() : (Date) model.getValue(END_DATETIME);
        // 获取ES查询条件并查询日志
        String cachedSelectedDims = this.getPageCache().get(F7MAPFIELDSCACHEKEY);
        List<String> dimensionCtrlList = StringUtils.isEmpty(cachedSelectedDims)
                ? Collections.emptyList() : Arrays.asList(cachedSelectedDims.split(";"));

        // Model id and time range are mandatory builder inputs; user, transaction type and
        // dimensions are optional additions.
        AuditLogESHelper.AuditLogQueryParam.Builder builder = new AuditLogESHelper.AuditLogQueryParam.Builder(modelValue.getLong("id"), startTime, endTime);
        if (Objects.nonNull(model.getValue(USER))) {
            builder.setUserId(((DynamicObject) model.getValue(USER)).getLong("id"));
        }
        if (Objects.nonNull(model.getValue(TRANSACTION_TYPE))) {
            builder.setTransactionTag(model.getValue(TRANSACTION_TYPE).toString());
        }

        // Holds a single marker once any dimension has at least one member; a list is used because
        // the lambda below cannot assign a local boolean.
        List dimensionList = Lists.newArrayListWithExpectedSize(1);
        dimensionCtrlList.forEach(dimComponentKey -> {
            String selectedItemStr = getPageCache().get(dimComponentKey);
            Set<String> memberNumbers = fetchMemberNumbersByRange(dimComponentKey, selectedItemStr);
            String dimenNumber = getPageCache().get(CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP + dimComponentKey);
            // 记录是否有任一维度选择了成员
            if (memberNumbers.size() > 0 && dimensionList.size() == 0) {
                dimensionList.add(1);
            }
            // Each known dimension number goes to its own builder setter and any other number is
            // treated as a custom dimension keyed by that number; selectors with no selection
            // still pass an empty set.
            switch (dimenNumber) {
                case "Entity":
                    builder.setEntityDims(memberNumbers);
                    break;
                case "Account":
                    builder.setAccountDims(memberNumbers);
                    break;
                case "Year":
                    builder.setYearDims(memberNumbers);
                    break;
                case "Period":
                    builder.setPeriodDims(memberNumbers);
                    break;
                case "Scenario":
                    builder.setScenarioDims(memberNumbers);
                    break;
                case "Process":
                    builder.setProcessDims(memberNumbers);
                    break;
                case "Currency":
                    builder.setCurrencyDims(memberNumbers);
                    break;
                case "AuditTrail":
                    builder.setAuditTrailDims(memberNumbers);
                    break;
                case "ChangeType":
                    builder.setChangeTypeDims(memberNumbers);
                    break;
                case "InternalCompany":
                    builder.setInternalCompanyDims(memberNumbers);
                    break;
                case "DataSort":
                    builder.setDataSortDims(memberNumbers);
                    break;
                case "MultiGAAP":
                    builder.setMultiGAAPDims(memberNumbers);
                    break;
                case "MyCompany":
                    builder.setMyCompanyDims(memberNumbers);
                    break;
                default: // 自定义维度
                    builder.addCustomDims(dimenNumber, memberNumbers);
                    break;
            }
        });
        boolean flag = false;
        if (dimensionList.size() > 0) {
            flag = true;
        }
        // The last argument tells the search whether any dimension members were chosen.
        Map<String, Object> result = AuditLogESHelper.search(modelValue.getLong("id"), builder.build(),
                DEFAULT_PAGE, DEFAULT_PAGESIZE,flag);
        // The helper returns a map holding the page of records under "pageResult" and an optional
        // notice under "message", which is shown but does not stop loading.
        Page<AuditLogBill> pageBill = (Page) result.get("pageResult");
        List<AuditLogBill> records = pageBill.getRecords();
        String message = (String) result.get("message");
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
        }
        // With no records only the count label is updated, to zero.
        if (records.size() == 0) {
            Label title = getControl("listtips");
            title.setText(String.format(ResManager.loadKDString("共%s条", "BcmAuditLogListPlugin_6", "fi-bcm-formplugin", new Object[0]), 0));
            return;
        }
        Label title = getControl("listtips");
        title.setText(String.format(ResManager.loadKDString("共%s条", "BcmAuditLogListPlugin_6", "fi-bcm-formplugin", new Object[0]), pageBill.getTotal()));
        model.deleteEntryData(ENTRYENTITY);
        model.getDataEntity(true);
        // 进行实体赋值
        if (!pageBill.getRecords().isEmpty()) {
            // All rows are created in one batch inside init mode, then filled by index, so row i
            // takes record i of the page.
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, pageBill.getRecords().size());
            model.endInit();
            DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);
            boolean hasDataSort = false;
            boolean hasMultiGaap = false;
            boolean hasMyCompany = false;
            for (int i = 0; i < entryRows.size(); i++) {
                DynamicObject entity = entryRows.get(i);
                AuditLogBill x = pageBill.getRecords().get(i);
                entity.set("eventid",x.getEventId());
                entity.set("opuser",x.getUserDy());
                entity.set("ipfield",x.getIp());
                entity.set("transaction",x.getTransactionType());
                entity.set("optime",x.getOperateTime());
                entity.set("amount", x.getNewValue());
                entity.set("entity",x.getEntityDy());
                entity.set("account",x.getAccountDy());
                entity.set("scenario",x.getScenarioDy());
                entity.set("year",x.getYearDy());
                entity.set("period",x.getPeriodDy());
                entity.set("process",x.getProcessDy());
                entity.set("currency",x.getCurrencyDy());
                entity.set("audittrail",x.getAuditTrailDy());
                entity.set("changetype",x.getChangeTypeDy());
                entity.set("internalcompany",x.getInternalCompanyDy());
                // An id of 0 is treated as "no member". A column stays hidden only when no row
                // has a value.
                if (x.getDataSortDy() != null && x.getDataSortDy().getLong("id") != 0) {
                    entity.set(DATASORT,x.getDataSortDy());
                    hasDataSort = true;
                }else {
                	this.getView().setVisible(Boolean.FALSE, new String[]{"datasort"});
                }
                if (x.getMultiGAAPDy() != null && x.getMultiGAAPDy().getLong("id") != 0) {
                	entity.set("multigaap",x.getMultiGAAPDy());
                	hasMultiGaap = true;
                }else {
                	this.getView().setVisible(Boolean.FALSE, new String[]{"multigaap"});
                }
                if (x.getMyCompanyDy() != null && x.getMyCompanyDy().getLong("id") != 0) {
                	entity.set("mycompany",x.getMyCompanyDy());
                	hasMyCompany = true;
                }else {
                	this.getView().setVisible(Boolean.FALSE, new String[]{"mycompany"});
                }
                // The c1 to c6 cells are filled only for records with a non-zero member id; their
                // column visibility is decided by createBatchDimensionComponents, not here.
                if (x.getC1Dy() != null && x.getC1Dy().getLong("id") != 0) {
                	entity.set("c1",x.getC1Dy());
                }
                if (x.getC2Dy() != null && x.getC2Dy().getLong("id") != 0) {
                	entity.set("c2",x.getC2Dy());
                }
                if (x.getC3Dy() != null && x.getC3Dy().getLong("id") != 0) {
                	entity.set("c3",x.getC3Dy());
                }
                if (x.getC4Dy() != null && x.getC4Dy().getLong("id") != 0) {
                	entity.set("c4",x.getC4Dy());
                }
                if (x.getC5Dy() != null && x.getC5Dy().getLong("id") != 0) {
                	entity.set("c5",x.getC5Dy());
                }
                if (x.getC6Dy() != null && x.getC6Dy().getLong("id") != 0) {
                	entity.set("c6",x.getC6Dy());
                }
            }
            // Re-showing after the loop undoes any hiding done for earlier rows that lacked a
            // value.
            if (hasDataSort) {
                this.getView().setVisible(Boolean.TRUE, new String[]{DATASORT});
            }
            if (hasMultiGaap) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"multigaap"});
            }
            if (hasMyCompany) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"mycompany"});
            }
            this.getView().updateView(ENTRYENTITY);
        }
    }

    // 按所选成员及范围展开，返回成员编码
    private Set<String> fetchMemberNumbersByRange(String dimComponentKey, String rangeItemsSerialStr) {
        if (StringUtils.isEmpty(rangeItemsSerialStr)) {
            return Collections.emptySet();
        }
        List<Map<String, Object>> memberSelectItems = SerializationUtils.fromJsonStringToList(rangeItemsSerialStr, Map.class);
        long modelId = ((DynamicObject)this.getModel().getValue(MODEL)).getLong("id");
        String dimEntity = getPageCache().get(CACHE_PREFIX_F7KEY_TO_Entity_NUMBER_MAP + dimComponentKey);
        return memberSelectItems.stream()
                .flatMap(item -> {
                    Set<String> numbers = new HashSet<>(8);
                    // Scope is stored as a string in the cached JSON, so it is parsed back to the
                    // int that RangeEnum expects.
                    RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt((String) item.get("scope")));
                    new MembRangeItem(
                            dimEntity,
                            Long.valueOf(item.get(ID).toString()),
                            item.get(NUMBER).toString(),
                            range,
                            false,
                            Long.valueOf(modelId)
                    ).matchItems(e -> numbers.add(e.number));
                    return numbers.stream();
                })
                .collect(Collectors.toSet());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("CheckItemParamSetFormPlugin", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * Does nothing until createBatchDimensionComponents has cached the selector keys; each key
     * becomes a simple text property of the same name.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        String f7MapFields = this.getPageCache().get(F7MAPFIELDSCACHEKEY);
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        for (String key : fields) {
            TextProp fieldprop = new TextProp();
            fieldprop.setName(key);
            fieldprop.setDbIgnore(false);
            newMainType.registerSimpleProperty(fieldprop);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith(F7KEYPREFIX)) {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(getModel());
            edit.setView(getView());
            edit.setDraggable(true);
            edit.setDroppable(true);
            edit.addClickListener(this);
            e.setControl(edit);
        }
        // Stored on every control request so that click() can read the model id from the page
        // cache when titling the picker.
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
    }

    @Override
    public void click(EventObject evt) {
        // Opens the member picker for a dynamic selector: internal-company member trees use their
        // own picker form, every other tree uses the common multi-member picker.
        super.click(evt);
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        if(key.startsWith(F7KEYPREFIX)){
            FormShowParameter formShowParameter = new FormShowParameter();
            if (!key.contains("bcm_icmembertree")) {
                formShowParameter.setFormId("bcm_multiplememberf7__inh");
            }else{
                formShowParameter.setFormId("bcm_mulmemberf7_tem_ic");
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>(16);
            // The dimension sequence is the text after the last underscore of the key; for key
            // "bcm_userdefinedmembertree_ud1_9" it is 9, which is both sent to the picker and used
            // to look up the dimension name for the caption.
            int paramValue = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
            params.put("dimension",paramValue + "");
            // 回调时用于识别来源控件
            params.put("sign",key);
            formShowParameter.setCustomParams(params);
            // 打开内部公司成员选择时，调整弹窗大小
            if (key.contains(KEY_ICMEMBERTREE_INTERNALCOMPANY)) {
                // 设置弹出页面样式
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("730");
                inlineStyleCss.setWidth("1380");
                formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            }
            IPageCache pageCache = getView().getService(IPageCache.class);
            String modelId = pageCache.get("KEY_MODEL_ID");

            formShowParameter.setShowClose(false);
            formShowParameter.setCaption( String.format(ResManager.loadKDString("%s - 成员选择", "BcmAuditLogListPlugin_7", "fi-bcm-formplugin", new Object[0]),QueryDimensionServiceHelper.getDimByDseq(paramValue,modelId).getString(NAME)));
            CloseCallBack closeCallBack = new CloseCallBack(this,key);
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Maps each dimension short number to its full number for one model, caching the unmodifiable
     * map in the common cache under a per-model key so later calls skip the query; if two rows
     * share a short number, the later row wins.
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        // 从缓存里面取，没有则重新查询并加入缓存
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache(
                "dim-number-short-" + modelNum,
                () -> {
                    Map<String, String> cacheMap = new HashMap<>(16);
                    DynamicObjectCollection data = QueryServiceHelper.query("bcm_dimension",
                            "number,shortnumber", new QFilter("model.number", "=", modelNum).toArray());
                    for (DynamicObject datum : data) {
                        cacheMap.put(datum.getString("shortnumber"), datum.getString("number"));
                    }
                    return Collections.unmodifiableMap(cacheMap);
                }
        );
    }
    /**
     * 判断当前体系是否包含变动类型维度
     *
     * @return true 如果包含变动类型维度
     */
    @Override
    public boolean isExistChangeTypeDimension() {
        DynamicObject model = (DynamicObject) getValue("model");
        // Resolves the model number from the selected model's id, then checks whether the
        // change-type dimension number is among the map's values.
        return getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(model.getLong("id"))).containsValue(PresetConstant.CHANGETYPE_DIM);
    }
    /**
     * 判断当前体系是否包含审计线索维度
     *
     * @return true 如果包含审计线索维度
     */
    @Override
    public boolean isExistAuditTrailDimension() {
        DynamicObject model = (DynamicObject) getValue("model");
        // Same lookup as above, checking for the audit-trail dimension number instead.
        return getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(model.getLong("id"))).containsValue(PresetConstant.AUDITTRIAL_DIM);
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);
        String actionId = cbe.getActionId();
        String s = this.getPageCache().get(F7MAPFIELDSCACHEKEY);
        List<String> strList = Arrays.asList(s.split(";"));
        if (strList.contains(actionId)) {
            Object returnData = cbe.getReturnData();
            // An empty return clears both the field text and the cached selection, so the
            // dimension no longer filters queries.
            if (ObjectUtils.isEmpty(returnData)) {
                this.getModel().setValue(actionId,  null);
                getPageCache().remove(actionId);
            } else {
                // Returned rows are read by position: index 2 is the number, 3 the name, 4 the id,
                // 5 the scope and 6 the parent id.
                DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
                int size = collection.size();
                StringBuilder str = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(size);
                for (DynamicObject dyn : collection) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", dyn.get(4).toString());
                    map.put("scope", dyn.get(5).toString());
                    map.put(NUMBER, dyn.get(2).toString());
                    map.put(NAME, dyn.get(3).toString());
                    map.put("pid", dyn.get(6).toString());
                    // Display text is built per member; for example members "A" with range
                    // VALUE_10 and "B" with another range give "A," followed by "B", the localized
                    // connector and that range's name, each ending in a comma.
                    this.buildPageViewShowName(str, dyn.get(3).toString(), dyn.getInt(5));
                    list.add(map);
                }
                // The trailing comma from the last member is cut off; the collection is non-empty
                // on this path, so the text has at least one character.
                this.getModel().setValue(actionId,  str.substring(0, str.length() - 1));
                // The JSON list is what fetchMemberNumbersByRange later parses, so the keys
                // written above must match the ones it reads.
                getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A model change rebuilds the dimension panel and then, for a saved model, passes to
        // hideATAndCT whether it has audit-trail and change-type dimensions.
        String controlName = e.getProperty().getName();
        if (MODEL.equals(controlName)) {
            createBatchDimensionComponents();
            DynamicObject model = (DynamicObject)getValue(MODEL);
            if (model != null && model.getLong(ID) != 0L) {
            	hideATAndCT(getView(), "bcm_audittrialmembertree", isExistAuditTrailDimension());
            	hideATAndCT(getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
            }
        } else if (controlName.startsWith(F7KEYPREFIX)) {
            String selectedItemStr = this.getPageCache().get(controlName);
            String dimTextNewValue = (String) this.getModel().getValue(controlName);
            if (StringUtils.isEmpty(dimTextNewValue) && StringUtils.isNotEmpty(selectedItemStr)) {
            	this.getPageCache().remove(controlName);
            }
        }
    }

    /**
     * Rebuilds the dimension panel for the selected model. It saves the user's model choice,
     * queries the model's dimensions in dseq order, builds one text field per dimension, and
     * replaces the panel's metadata. Then it records the selector keys, labels grid columns for
     * user-defined dimensions, caches the key list, and registers the matching properties.
     */
    private void createBatchDimensionComponents() {
        DynamicObject value = (DynamicObject) this.getModel().getValue("model");
        if(value == null){
            return;
        }
        // Persists the current model as the user's selection so initModel can restore it when the
        // page is next opened.
        this.saveUserSelectWhenOtherChange(new UserSelectModel());
        String modelId = value.getString("id");
        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelId = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        QFilter[] filters = {fmodelId};
        String orderBys = "dseq";
        DynamicObjectCollection dimension = QueryServiceHelper.query("bcm_dimension", selectFields, filters, orderBys);
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(SEL_MEMBER_AP);
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("通用维度", "BcmAuditLogListPlugin_8", "fi-bcm-formplugin", new Object[0])));
        addF7Items((ContainerAp) fieldsetpanelap, dimension);
        // 用新的维度面板替换原控件元数据
        this.getView().updateControlMetadata(SEL_MEMBER_AP, fieldsetpanelap.createControl());
        // 保存页面上全部的成员选择组件控件Key
        StringBuilder sb = new StringBuilder();
        // Only items carrying the selector prefix are recorded, joined by semicolons, which every
        // reader splits again.
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith(F7KEYPREFIX)) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                sb.append(ap.getKey());
            }
        }
        // All six custom columns are hidden first, so a column used by a previous model does not
        // stay visible after switching.
        hideRow();
        int index = 0;
        for (DynamicObject obj : dimension) {
            String membermodel = obj.getString(MEMBERMODEL);
            if (membermodel.equals("bcm_userdefinedmembertree") || membermodel.equals("bcm_datasortmembertree")) {
                String name = obj.getString(NAME);
                String number = obj.getString(NUMBER);
            	// The data-sort dimension is matched by number regardless of case and shows its
            	// own column, so it does not use up one of the c1 to c6 slots.
            	if("datasort".equalsIgnoreCase(number)) {
            		getView().setVisible(Boolean.TRUE, number);
            		continue;
            	}else {
	            	EntryGrid entryGrid = this.getControl(ENTRYENTITY);
	                // The index advances only for non-data-sort user-defined dimensions; with
	                // dimensions in dseq order UD_A, DataSort, UD_B, UD_A takes c1 and UD_B takes
	                // c2.
	                String cnProp = hide_list.get(index);
	                this.getView().setVisible(Boolean.TRUE, cnProp);
	                this.getModel().getProperty(cnProp).getDisplayName().setLocaleValue(name);
	                entryGrid.setColumnProperty(cnProp, "header", new LocaleString(name));
	                index++;
                }
            }
        }
        // The key list is cached only after the panel is built; registDynamicProps reads it on the
        // next line, and so do the query and callback handlers later.
        getPageCache().put(F7MAPFIELDSCACHEKEY, sb.toString());
        this.getView().updateView(SEL_MEMBER_AP);
        // Registers properties on the model's current entity type, so the new selector keys can
        // hold values before getEntityType runs again.
        registDynamicProps(getModel().getDataEntityType());
    }

    /**
     * Only deletes rows when some exist.
     */
    private void clearEntity() {
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        if (entryRowCount > 0) {
            getModel().deleteEntryData(ENTRYENTITY);
        }
    }
    /**
     * Hides every custom dimension column; createBatchDimensionComponents re-shows the ones in
     * use.
     */
    private void hideRow() {
        hide_list.forEach(rol -> {
            this.getView().setVisible(Boolean.FALSE, rol);
        });

    }

    /**
     * Each dimension yields a key of member-tree entity number, lowercase dimension number and
     * dseq joined by underscores, for example "bcm_userdefinedmembertree_ud1_9". The number is
     * lowercased with an English locale so the key does not vary with the server's locale. The key
     * indexes both cache maps, names the field, and carries the dseq that click() parses back.
     */
    private void addF7Items(ContainerAp<Container> pageViewPanel, DynamicObjectCollection dimension) {
        for (DynamicObject e : dimension) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(e.getString(NAME)));
            String f7key = e.getString(MEMBERMODEL) + '_' + e.getString(NUMBER).toLowerCase(Locale.ENGLISH) + '_' + e.getInt("dseq");
            // 建立缓存
            getPageCache().put(CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP + f7key, e.getString(NUMBER));
            getPageCache().put(CACHE_PREFIX_F7KEY_TO_Entity_NUMBER_MAP + f7key, e.getString(MEMBERMODEL));
            f7Field.setKey(f7key);
            f7Field.setLabelDirection("v");
            f7Field.setShowTitle(false);
            TextField basedata = new TextField();
            basedata.setId(f7key);
            basedata.setKey(f7key);
            basedata.setEditStyle(1);
            f7Field.setShowTitle(true);
            f7Field.setField(basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setAlignSelf("center");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("10px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            f7Field.setFireUpdEvt(true);
            pageViewPanel.getItems().add(f7Field);
            // The click listener is what lets clicks on the new field open the member picker.
            this.addClickListeners(f7key);
        }
    }

    /**
     * 记录当前选中的体系
     */
    protected void saveUserSelectWhenOtherChange(UserSelectModel userSelectModel) {

        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) {
            return;
        }
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());


        userSelectModel.setModel(modelId);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setApplication(application);
        userSelectModel.setOnlyModel(true);

        UserSelectServiceHelper.saveUserSelect(userSelectModel);
        UserSelectUtil.savetUserSelect(userSelectModel);
    }
    /**
     * Appends one member's display text ending in a comma; members with range VALUE_10 show only
     * their name, others add the localized connector and the range name.
     */
    private void buildPageViewShowName(StringBuilder str, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            str.append(name).append(',');
        } else {
            str.append(name).append(ResManager.loadKDString("的", "BcmAuditLogListPlugin_9", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }
}
