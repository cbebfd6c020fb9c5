/*
 * Drives a dialog for sharing report adjustment entries with the organisation passed in as
 * "selectorgid". On creation it embeds the adjustment list form. Every later step finds that list
 * again by the same page id and reads its selected rows and its scenario, year and period. Each
 * button first validates the selection and runs isAllowCheck, which looks at share settings and,
 * for two of the buttons, flow status. Cover and create-new then check the period, currencies and
 * change type and call the share operation synchronously. Split dispatches an asynchronous share
 * task instead. Successful paths return "success" to the parent and close.
 */
package kd.fi.bcm.formplugin.adjust;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.task.batchOperationTask.AdjustOperTaskSchedulePlan;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.dimensionnew.ChangeTypeMemberEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 调整分录共享选择界面插件
 **/
public class ReportAdjustShareFromPlugin extends AbstractBaseFormPlugin {

	/**
	 * Prefix of the page-cache key for the shared-setting lookup; the selected ids and common
	 * dimensions are appended to it.
	 */
	private static final String CACHE_COMMON_SETTING = "cache_commonSetting";

    private static final String SHARE_FROM = "shareFrom";
    private static final String PERIOD = "period";
    private static final String PERIOD_ID = "periodId";
    private static final String YEAR_ID = "yearId";
    private static final String SCENARIO = "scenario";
    private static final String NUMBER = "number";
    private static final String MEMBER = "member";
    private static final String CSL_SCHEME = "cslscheme";
    private static final String FI_BCM_FORMPLUGIN="fi-bcm-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新建表单
        FormShowParameter parameter = new FormShowParameter();
        // The page id is "shareFrom_" plus the user id, and every helper below rebuilds this exact
        // string to find the embedded list, so the two formats must stay identical.
        parameter.setPageId(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        parameter.setFormId("bcm_rptadjust_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("flexpanelap");
        // Passes this dialog's own custom params through, so the embedded list opens with the same
        // model and organisation context.
        parameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        getView().showForm(parameter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_covernew", "btn_createnew", "btn_splitnew");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Read as a String here, and later parsed with Long.valueOf and Long.parseLong, so it must
        // hold a numeric id.
        String nodeid = (String) this.getFormCustomParam("selectorgid");
        switch (((Control) evt.getSource()).getKey()) {
            case "btn_covernew":
                //覆盖生成
            	if(isSelectRows() && this.isAllowCheck(nodeid,true)) {
                  coverNew();
            	}
                break;
            case "btn_createnew":
                //生成新分录
                if(isSelectRows() && this.isAllowCheck(nodeid,true)) {
                  createNew();
                }
                break;
            case "btn_splitnew":
            	// Unlike the other two buttons, split does not run the period, currency or
            	// change-type checks in createNew. It queues a background task and closes straight
            	// away.
            	if(isSelectRows()&&this.isAllowCheck(nodeid,false)) {
                    Map<String, Long> commonDims = getCommonDims();
                    IFormView parent = getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
                    BillList billList = (BillList) parent.getControl("billlistap");
                    // LongUtil converts each selected primary key to a Long for the task's id
                    // list.
                    List<Long> pkIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(p -> LongUtil.toLong(p)).collect(Collectors.toList());
                    AdjustOperationContext _ctx = new AdjustOperationContext(getModelId(),commonDims.get(SCENARIO), commonDims.get("year"),commonDims.get("period"));
                    // The target organisation travels to the task under the "mergeorg" key, parsed
                    // from the same node id that isAllowCheck validated.
                    AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(_ctx,AdjustOperTypeEnum.SHAREOPERATION,pkIds, MapInitHelper.ofMap("mergeorg",LongUtil.toLong(nodeid)));
                    this.getView().returnDataToParent("success");
                    this.getView().close();
            	}
            	break;
            default:
                break;
        }
    }

    /**
     * 新建表单预判是否可执行可执行，提示信息
     */
    private boolean isSelectRows() {
        // Also acts as the guard that makes the later unchecked reads of scenario, year and period
        // in getCustomData and getCommonDims non-null. Checks run in the order selection,
        // scenario, year, period, and only the first failure is shown.
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        BillList billList = (BillList) parent.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(listSelectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要操作的调整抵销分录", "ReportAdjustShareFromPlugin_0",
					FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        DynamicObject period = (DynamicObject) parent.getModel().getValue(PERIOD);
        DynamicObject year = (DynamicObject) parent.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) parent.getModel().getValue(SCENARIO);
        if (scenario == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择情景", "ReportAdjustShareFromPlugin_1",
					FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        if (year == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择财年", "ReportAdjustShareFromPlugin_2",
    				FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        if (period == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择期间", "ReportAdjustShareFromPlugin_3",
    				FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Returns the raw primary keys in selection order. getAdjustShareOrgIdsMapping later casts
     * each one to Long.
     */
    private List<Object> getSelectRowsIds() {
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        BillList billList = (BillList) parent.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Object[] ids = listSelectedRows.getPrimaryKeyValues();
        return Arrays.asList(ids);
    }

    /**
     * 获取期间相关信息
     */
    private Map<String, Object> getCustomData() {
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        Map<String, Object> customData = Maps.newHashMap();
        DynamicObject period = (DynamicObject) parent.getModel().getValue(PERIOD);
        DynamicObject year = (DynamicObject) parent.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) parent.getModel().getValue(SCENARIO);
        long periodId = period.getLong("id");
        customData.put(PERIOD_ID, periodId);
        customData.put("yearNum", year.getString(NUMBER));
        customData.put("scenarioNum", scenario.getString(NUMBER));
        customData.put("periodNum", period.getString(NUMBER));
        return customData;
    }
    
    /**
     * Produces ids keyed "model", "year", "scenario" and "period". The model comes from the
     * KEY_MODEL_ID custom param, and Long.parseLong throws NumberFormatException if that param is
     * missing or not numeric.
     */
    private Map<String, Long> getCommonDims() {
        IFormView parent = this.getView().getView(String.format("%s_%s", SHARE_FROM, RequestContext.get().getUserId()));
        Map<String, Long> commonDim = Maps.newHashMap();
        DynamicObject period = (DynamicObject) parent.getModel().getValue(PERIOD);
        DynamicObject year = (DynamicObject) parent.getModel().getValue("year");
        DynamicObject scenario = (DynamicObject) parent.getModel().getValue(SCENARIO);
        commonDim.put("model", Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        commonDim.put("year", year.getLong("id"));
        commonDim.put(SCENARIO, scenario.getLong("id"));
        commonDim.put(PERIOD, period.getLong("id"));
        return commonDim;
    }

    /**
     * 覆盖生成
     */
    private void coverNew() {
        this.createNew(true);
    }

    /**
     * 生成新分录
     */
    private void createNew(boolean isCover) {
        Map<String, Object> customData = this.getCustomData();
        Map<String, Long> commonDims = this.getCommonDims();
        long modelId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        customData.put(YEAR_ID, commonDims.get("year"));
        // Overwrites the period id from getCustomData with the same period's id taken from
        // getCommonDims.
        customData.put(PERIOD_ID, commonDims.get(PERIOD));
        customData.put("scenarioId", commonDims.get(SCENARIO));
        // 期间控制
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012")) {
            IDNumberTreeNode tree = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), Long.parseLong(getFormCustomParam("selectorgid").toString()));
            if (!PeriodSettingHelper.checkPeriodStatus(modelId, tree.getNumber(), commonDims.get(SCENARIO), commonDims.get("year"), commonDims.get(PERIOD), "entrystatus")) {
                throw new KDBizException(String.format(ResManager.loadKDString("当前%s组织调整分录期间已关闭或未开启，无法进行操作。", "ReportAdjustShareFromPlugin_11",
						FI_BCM_FORMPLUGIN, new Object[0]), tree.getNumber()));
            }
        }

        // Each selected entry id maps to every organisation it is shared to, including the
        // selected organisation. That mapping feeds both the currency check and the share
        // operation.
        List<Object> ids = this.getSelectRowsIds();
        Multimap<Long, Long> adjustShareOrgIdsMapping = this.getAdjustShareOrgIdsMapping(ids);
        this.checkCopyEntryByExchange(adjustShareOrgIdsMapping, customData, modelId);
        DynamicObject changeType = null;
        // When entry exchange-rate conversion is on for the model, a change type for translation
        // differences must exist. Without one the user gets a tip and nothing is generated.
        if (RptAdjustEntryCopyHelper.isEntryExchangeRate(modelId)) {
            changeType = ChangeTypeMemberEdit.getChangetypeDoc(modelId);
            if (changeType == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该体系不存在用于生成汇率折算差的变动类型，请联系管理员在维度管理-变动类型中处理。", "ReportAdjustShareFromPlugin_4",
						FI_BCM_FORMPLUGIN, new Object[0])));
                return;
            }
        }
        customData.put("changeType", changeType);
        // 创建分录
        if (adjustShareOrgIdsMapping.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("无可共享调整抵消分录。", "ReportAdjustShareFromPlugin_5",
					FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
        	//将当前界面的共享选择id传入复制逻辑中对应被复制的组织
            Map<String,Object> f7Map = new HashMap<>(16);
        	f7Map.put("model", modelId);
            f7Map.put(SCENARIO, commonDims.get(SCENARIO));
            f7Map.put("year", commonDims.get("year"));
            f7Map.put(PERIOD,commonDims.get(PERIOD));
            customData.put("selectorgid",getFormCustomParam("selectorgid"));
            // isCover tells the operation whether to overwrite existing shared entries or create
            // new ones. The dialog closes only after this call returns without throwing.
            AdjustOperationThreadHelper.shareAdjustOperation(f7Map, isCover, adjustShareOrgIdsMapping, customData);
        	this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }

    private void createNew() {
        createNew(false);
    }

    private Multimap<Long, Long> getAdjustShareOrgIdsMapping(List<Object> ids) {
        Multimap<Long, Long> commonSetting = null;
    	IPageCache pageCache = this.getPageCache();
        // The key is the string form of the id list and the dimension map, e.g.
        // "cache_commonSetting[101, 102]{...}". Reordering the same selection or changing the
        // period therefore produces a different cache entry.
        String cacheKey = CACHE_COMMON_SETTING + ids + this.getCommonDims();
        String commonSettingCacheSerial = pageCache.get(cacheKey);
        // The shared-setting lookup is computed once per selection and period and then read from
        // the page cache.
        if (StringUtils.isEmpty(commonSettingCacheSerial)) {
            commonSetting = CslSchemeUtils.getCommonSettingOrgs(ids, this.getCommonDims());
            pageCache.put(cacheKey, ObjectSerialUtil.toByteSerialized(commonSetting));
        } else {
            // Each cache hit yields a freshly deserialized multimap, so the additions below never
            // leak into the cached copy.
            commonSetting = (Multimap) ObjectSerialUtil.deSerializedBytes(commonSettingCacheSerial);
        }
        Multimap<Long, Long> commonSettingTemp = commonSetting;
		// Runs after caching on both paths, so each call appends every selected entry id mapped to
		// the current organisation. The cache only ever holds the settings result.
		ids.forEach(r -> commonSettingTemp.put((Long) r, Long.valueOf((String) this.getFormCustomParam("selectorgid"))));
        return commonSetting;
    }

    /**
     * 校验源组织与目标组织的默认币别，为空时抛出异常
     */
    private void checkCopyEntryByExchange(Multimap<Long, Long> adjustShareOrgIdsMapping,
            Map<String, Object> paramMap, long modelId) {
        // The mapping's keys are the selected entry ids. At least one must load, or indexing
        // element 0 throws.
        AdjustmentServiceHelper.getDefaultCvtRate(modelId);
        Set<Long> allAdjustIds = adjustShareOrgIdsMapping.keySet();
        DynamicObject[] adjustHeader = BusinessDataServiceHelper.load(allAdjustIds.toArray(), MetadataServiceHelper.getDataEntityType("bcm_rptadjust"));
        // The source organisation comes from the first loaded entry only. Its default currency
        // must exist for the chosen year and period.
        Long sourceOrgId = (Long) adjustHeader[0].get("belongorg_id");
        Lists.newArrayList(new String[]{"account", "changetype", "mycompany", "internalcompany", "multigaap",
                "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"});
        DynamicObject sourceCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(sourceOrgId, (Long) paramMap.get(YEAR_ID), (Long) paramMap.get(PERIOD_ID));
        if (sourceCurrency == null) {
            throw new KDBizException(ResManager.loadKDString("源组织默认币别不能为空", "ReportAdjustShareFromPlugin_9",
					FI_BCM_FORMPLUGIN, new Object[0]));
        }
        Collection<Long> targetOrgIds = adjustShareOrgIdsMapping.values();
        // Every target organisation, including the one added for the current node, must have a
        // default currency for the year and period. The first one without a currency stops the
        // share with an exception.
        targetOrgIds.stream().forEach(d -> {
            DynamicObject targetCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(d, (Long) paramMap.get(YEAR_ID), (Long) paramMap.get(PERIOD_ID));
            if (targetCurrency == null) {
                throw new KDBizException(ResManager.loadKDString("目标组织默认币别不能为空", "ReportAdjustShareFromPlugin_10",
						FI_BCM_FORMPLUGIN, new Object[0]));
            }
        });
    }

    /**
     * 校验组织流程状态及共享设置是否允许共享。
     */
    private boolean isAllowCheck(String nodeId, boolean isOldShare) {

        Set<Long> selectedOrgIds = Sets.newHashSet();
        //共享到的新组织id
        Long shareOrgId = Long.valueOf(nodeId);
        selectedOrgIds.add(shareOrgId);

        //共享选择
        List<Object> ids = this.getSelectRowsIds();
        Multimap<Long, Long> adjustShareOrgIdsMapping = this.getAdjustShareOrgIdsMapping(ids);
        adjustShareOrgIdsMapping.forEach((k, v) -> {
            selectedOrgIds.add(v);
        });

        Set<Long> sourceOrgs = Sets.newHashSet();
        //一次性查询所选分录的所属组织
        Map<String, Pair<Long, Long>> adjustBelongsOrgs = getOrCreateAdjust2OrgMappingFromCache();
        adjustBelongsOrgs.forEach((k, v) -> {
            sourceOrgs.add(v.p1);
            selectedOrgIds.add(v.p1);
        });

        //把所有组织的数据都一次性查询出来
        DynamicObjectCollection belongorgs = CslSchemeUtils.getAllEntityContainShareDynCollection(selectedOrgIds);

        Map<Long, String> id2NameMapping = Maps.newHashMap();
        Multimap<Long, Long> member2DynMapping = ArrayListMultimap.create();

        long selectNodeMemberId = 0L;
        // The target organisation's row is skipped so that only its member id is recorded. The
        // remaining rows are indexed by member and by scheme name.
        for (DynamicObject temp : belongorgs) {

			if (StringUtils.equals(temp.getString("id"), nodeId)) {
                selectNodeMemberId = temp.getLong(MEMBER);
                continue;
            }

            member2DynMapping.put(temp.getLong(MEMBER), temp.getLong("id"));
            id2NameMapping.put(temp.getLong(CSL_SCHEME), temp.getString("name"));
        }
        // Collectors.toMap throws IllegalStateException if the query returns two rows with the
        // same id.
        Map<Long, DynamicObject> id2DynMapping = belongorgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        DynamicObject share = id2DynMapping.get(shareOrgId);
        Long shareSchemeId = share.getLong(CSL_SCHEME);
        String tip = id2NameMapping.get(shareSchemeId);

        // Collects the organisations that share the target's member, excluding the target itself
        // since its row was skipped above. The target is added back next, so the flow check covers
        // the member's own node and all its shared copies.
        Collection<Long> selectNodeContainsShareCollection = member2DynMapping.get(selectNodeMemberId);
        if (null == selectNodeContainsShareCollection) {
            selectNodeContainsShareCollection = Sets.newLinkedHashSet();
        }
        // ArrayListMultimap.get returns a live view, so this add also writes the target into
        // member2DynMapping.
        selectNodeContainsShareCollection.add(shareOrgId);
        if(isOldShare) {
            Map<String, Long> commonDims = this.getCommonDims();
            Map<Long, McStatus> batchGetMcStatus = McStatus.batchGetMcStatus(commonDims.get("model"), Lists.newArrayList(selectNodeContainsShareCollection), commonDims.get(SCENARIO), commonDims.get("year"), commonDims.get(PERIOD));
            // An organisation is blocked when either its flow or its convert flow is submitted.
            // Only the first one found is named in the tip.
            Long submittedOrgId = batchGetMcStatus.entrySet().stream().filter(entry -> {
                McStatus status = entry.getValue();

                return status.getFlow().isSubmit()||status.getConvertFlow().isSubmit();
            }).map(Map.Entry::getKey).findFirst().orElse(null);
            if(submittedOrgId != null){

                getView().showTipNotification(String.format(ResManager.loadKDString("%s组织流程状态为已提交或已归档，不允许再生成共享分录。", "ReportAdjustShareFromPlugin_12",
						FI_BCM_FORMPLUGIN, new Object[0]), id2DynMapping.get(submittedOrgId).getString("name")));
                return false;
            }
        }

        // Every source organisation of the selected entries must be allowed to share into the
        // target under the target's model. The first non-empty validation message is shown, and
        // the remaining sources are not checked.
        for (Long sourceId : sourceOrgs) {
            DynamicObject source = id2DynMapping.get(sourceId);
            String msg = CslSchemeUtils.validateAdjustShareSetting(source, share, share.getLong("model"));
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return false;
            }
        }

        return true;
    }

    /**
     * Despite its name, this method neither reads nor writes the page cache. It queries the
     * selected entries on every call and keys the result by entry number, so entries with the same
     * number overwrite each other.
     */
    private  Map<String, Pair<Long, Long>> getOrCreateAdjust2OrgMappingFromCache() {

        Map<String, Pair<Long, Long>> cache = Maps.newHashMap();
        List<Object> ids = this.getSelectRowsIds();

        if (ids != null) {
            final DynamicObjectCollection query = QueryServiceHelper.query("bcm_rptadjust", "id, number, belongorg.id, belongorg.cslscheme",
            new QFilter("id", "in", ids).toArray());

            // Each pair holds the owning organisation id as p1 and that organisation's
            // consolidation scheme id as p2. Only p1 is read by isAllowCheck.
            query.forEach(q -> cache.put(q.getString("number"), Pair.onePair(q.getLong("belongorg.id"), q.getLong("belongorg" +".cslscheme"))));
        }

        return cache;
    }

}
