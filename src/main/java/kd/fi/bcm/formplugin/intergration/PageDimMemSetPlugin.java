/*
 * Runs a form with one entry row per template page dimension, page property dimension and filter
 * dimension, each holding one chosen member. On new data, loadData reads the template, builds each
 * row's allowed member ids from member ranges, preselects a saved or default member, and caches
 * the row-ordered dimension numbers plus a number-to-dimension map in the page cache.
 * beforeF7Select and saveData both read those caches by row index, so they depend on loadData
 * having run first. On confirm, rows are validated, saveData deletes and rewrites the
 * bcm_pageselect records and writes an operation log, then member names, template number and
 * optional org number go back to the parent.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PageDimSelectTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 * 公式取数设置-页面维成员设置插件
 */
public class PageDimMemSetPlugin extends AbstractBasePlugIn implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {

    /**
     * Entry rows line up by position with the list cached under CODEMAPPINGCONTROL, so row i
     * belongs to dimension number i of that list.
     */
    private static final String entryentity = "entryentity";
    private static final String PAGEDIM_COL = "pagedim";
    private static final String PAGEDIM_NAME_COL = "pagedim2";
    private static final String MEMBER_COL = "member";

    /**
     * Page cache key for the list of dimension numbers in row order.
     */
    private static final String CODEMAPPINGCONTROL = "codemappingcontrol";
    /**
     * Page cache key for the map from dimension number to its dimension object.
     */
    private static final String CODEMAPPINGMEMBER = "codemappingmember";


    @Override
    public void initialize() {
        // bar_confirm and bar_cancel clicks are handled in click; any other clicked control also
        // just closes the form.
        addItemClickListeners("toolbarap");
        addClickListeners("bar_cancel", "bar_confirm");

    }

    /**
     * Values are stored as serialized bytes so they survive between requests; getDimNums and
     * getDimDyo deserialize the same keys.
     */
    private void cacheObject(String key, Object o) {
        getPageCache().put(key, ObjectSerialUtil.toByteSerialized(o));
    }

    /**
     * Returns an empty list when loadData has not cached anything yet.
     */
    private List<String> getDimNums() {
        if (Objects.nonNull(getPageCache().get(CODEMAPPINGCONTROL))) {
            return (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CODEMAPPINGCONTROL));
        }
        return new ArrayList<>(16);
    }

    private Map<String, DynamicObject> getDimDyo() {
        if (Objects.nonNull(getPageCache().get(CODEMAPPINGMEMBER))) {
            return (Map<String, DynamicObject>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CODEMAPPINGMEMBER));
        }
        return new HashMap<>(16);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The row index works as a list position because loadData appends a dimension number
        // exactly when it fills a row.
        int rowIndex = beforeF7SelectEvent.getRow();

        List<String> dimNums = getDimNums();
        String dimNum = dimNums.get(rowIndex);

        DynamicObject dyo = getDimDyo().get(dimNum);
        // With no dimension object, the id stays 0 and the name empty, so the caption shows only
        // the member suffix and the dimension.id filter below matches id 0.
        Long dimId = 0L;
        String dimName = "";
        if (Objects.nonNull(dyo)) {
            dimId = dyo.getLong("id");
            dimName = dyo.getString("name");
        }

        String caption = String.format(ResManager.loadKDString("%s成员", "PageDimMemSetPlugin_0", "fi-bcm-formplugin", new Object[0]), dimName);
        beforeF7SelectEvent.getFormShowParameter().setCaption(caption);

        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 构造过滤条件
        List<QFilter> qFilterList = new ArrayList<>(10);

        // The row's member-tree entity name, used here only to detect the currency dimension.
        String entityName = getModel().getValue(PAGEDIM_COL, rowIndex).toString();
        qFilterList.add(new QFilter("model", "=", getModelId()));
        TemplateModel templateModel = ModelDataProvider.getTemplateModel(getTemplateId());
        // Restricts the picker to the member range the template itself allows for this dimension.
        qFilterList.add(TemplateUtil.getTemplatePageMemberFilter(dimNum, dimId, templateModel));
        // Label-storage members are hidden here, matching the check made on confirm.
        qFilterList.add(new QFilter("storagetype", "!=", StorageTypeEnum.LABEL.index));
        if ("bcm_currencymembertree".equals(entityName)) {
            // The currency member numbered PC is excluded from the picker.
            qFilterList.add(new QFilter("number", "!=", "PC"));
        }
        List<FilterDimensionEntry> filterDimensionEntries = templateModel.getFilterDimensionEntries();
        //过滤维度的所有维度
        List<String> dims = filterDimensionEntries.stream().map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
        // Page and property dimensions only offer leaf members, while filter dimensions also allow
        // non-leaf members.
        if (!dims.contains(dimNum)) {
            qFilterList.add(new QFilter("isleaf", "=", "1"));
        }
        qFilterList.add(new QFilter("dimension.id", "=", dimId));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() != null) {
            // The returned member id is written into the row whose index is stored under the page
            // cache key selectrow.
            getModel().setItemValueByID(MEMBER_COL, ((DynamicObject) closedCallBackEvent.getReturnData()).getLong("id"),
                    Integer.parseInt(this.getPageCache().get("selectrow")));
        }
        getPageCache().put("isBeforeInit", null);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Hooks this plugin's beforeF7Select onto the member column so every member lookup gets
        // the row-specific filters.
        ItemClassEdit fieldEdit = this.getView().getControl(MEMBER_COL);
        fieldEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {

            // A row without a member blocks confirm before any label check or save runs.
            String message = this.checkNotNuLll();
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            //成员不存在或为标签存储类型时不能被界面使用。
            DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
            StringBuilder msg = new StringBuilder();
            String modelNum = MemberReader.findModelNumberById(getModelId());
            // Builds a comma-separated list of member names while checking each member; a member
            // missing from the cache or stored as a label aborts the confirm before anything is
            // deleted or saved.
            for (DynamicObject e : dcs) {
                msg.append(e.getString("member.name")).append(',');
                String entityname = e.getString(PAGEDIM_COL);
                IDNumberTreeNode treeNode = MemberReader.findMemberById(modelNum, entityname, e.getDynamicObject(MEMBER_COL).getLong("id"));
                if (treeNode == IDNumberTreeNode.NotFoundTreeNode || StorageTypeEnum.LABEL == treeNode.getStorageType()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该维度成员组合中包含“标签”存储类型的成员。", "PageDimMemSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            // Saving happens before the return string is finished, so the parent only receives
            // data after the records are written.
            this.saveData();
            if (msg.length() > 0) {
                // Drops the trailing comma, e.g. "A,B," becomes "A,B".
                msg.deleteCharAt(msg.length() - 1);
            }
            // The result looks like "A,B||T01||O01"; the org part is left out when no org number
            // was passed.
            msg.append("||").append(getPageCache().get("templatenumber"));
            String orgNumber = getOrgNumber();
            if (StringUtils.isNotEmpty(orgNumber)) {
                msg.append("||").append(orgNumber);
            }
            this.getView().returnDataToParent(msg.toString());
            this.getView().close();
        } else {
            this.getView().close();
        }
    }

    private String getOrgNumber() {
        // Only a String custom parameter counts; any other type yields an empty string.
        Object param = getView().getFormShowParameter().getCustomParam("orgnumber");
        if (param instanceof String) {
            return param.toString();
        }
        return "";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();
        // When opened for a specific org, the clear checkbox is hidden, so overwriting every org's
        // settings is only possible at template level.
        getView().setEnable(false, "template");
        if (getOrgId() != 0L) {
            getView().setVisible(false, "clear");
        }

    }

    /**
     * Row handling starts at index 0, fills that row, then takes the index of a newly created row
     * for the next dimension; the final spare row is deleted at the end.
     */
    private void loadData() {

        //模型
        long modelId = getModelId();
        getModel().setValue("model", modelId);
        long templateId = getTemplateId();

        //模板
        TemplateModel template = ModelDataProvider.getTemplateModel(templateId);
        getModel().setValue("template", templateId);
        // 缓存模板编码，保存成功后返回给父页面
        getPageCache().put("templatenumber", template.getNumber());

        // 获取历史保存的页面维 缓存下来 过滤条件的维度成员和取数方案设置的
        Map<String, Long> tempPageSelects = new HashMap<>(16);
        Map<String, Long> orgTempPageSelects = new HashMap<>(16);
        // Page-dimension selections come back split into template-wide (org 0) and org-specific
        // maps.
        getExitPageSelects(tempPageSelects, orgTempPageSelects, PageDimSelectTypeEnum.PAGEDIM.index);

        Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);
        // 组织、场景、年、期间维不参与设置
        Set<String> notSetDims = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber());
        int row = 0;
        List<String> dims = new ArrayList<>(16);
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (PageDimensionEntry pDimEntry : template.getPageDimensionEntries()) {

            String dimNum = pDimEntry.getDimension().getNumber();
            if (notSetDims.contains(dimNum))
                continue;

            DynamicObject dimDyo = dimMap.get(dimNum);
            if (Objects.nonNull(dimDyo)) {
                dims.add(dimNum);
                map.put(dimNum, dimDyo);
                String entityName = dimDyo.getString("membermodel");
                Set<Long> ids = new HashSet<>(16);
                for (Member e : pDimEntry.getMembers()) {

                    // Expands each template member and its scope into concrete member ids; the
                    // false flag marks a member range rather than a property range.
                    new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), false, modelId)
                            .matchItems(c -> ids.add(c.getId()));

                }
                getModel().getEntryRowEntity(entryentity, row);
                commonAction(dimDyo, ids, row, tempPageSelects, orgTempPageSelects);
                // createNewEntryRow returns the index of the new row, which the next dimension
                // fills.
                row = getModel().createNewEntryRow(entryentity);
            }

        }

        // A dimension present both as a page dimension and as a property entry gets two rows and
        // two list entries, so list positions stay aligned with rows.
        for (PageDimPropEntry pPropEntry : template.getPagePropEntries()) {

            String dimNum = pPropEntry.getDimension().getNumber();
            if (notSetDims.contains(dimNum))
                continue;
            DynamicObject dimDyo = dimMap.get(dimNum);
            if (Objects.nonNull(dimDyo)) {
                dims.add(dimNum);
                map.put(dimNum, dimDyo);
                String entityName = dimDyo.getString("membermodel");
                Set<Long> ids = new HashSet<>(16);
                for (MembProperty membProperty : pPropEntry.getAllMembProperties()) {

                    // The true flag makes the range resolve members by property instead of by
                    // member.
                    new MembRangeItem(entityName, membProperty.getId(), membProperty.getNumber(), membProperty.getScope(), true, modelId)
                            .matchItems(c -> ids.add(c.getId()));

                }
                commonAction(dimDyo, ids, row, tempPageSelects, orgTempPageSelects);
                row = getModel().createNewEntryRow(entryentity);
            }


        }

        // 过滤取数维度
        Map<String, Long> tempFilterSelects = new HashMap<>(16);
        Map<String, Long> orgTempFilterSelects = new HashMap<>(16);
        getExitPageSelects(tempFilterSelects, orgTempFilterSelects, PageDimSelectTypeEnum.FILTERDIM.index);
        for (FilterDimensionEntry filterDimensionEntry : template.getFilterDimensionEntries()) {

            String dimNum = filterDimensionEntry.getDimension().getNumber();
            DynamicObject dimDyo = dimMap.get(dimNum);
            if (Objects.nonNull(dimDyo)) {
                dims.add(dimNum);
                map.put(dimNum, dimDyo);
                String entityName = dimDyo.getString("membermodel");
                // A list is used here so the first matched member can serve as the default below.
                List<Long> ids = new ArrayList<>(16);
                for (Member e : filterDimensionEntry.getMembers()) {
                    new MembRangeItem(entityName, e.getId(), e.getNumber(), e.getScope(), false, modelId)
                            .matchItems(c -> ids.add(c.getId()));
                }
                getModel().getEntryRowEntity(entryentity, row);
                getModel().setValue(PAGEDIM_COL, entityName, row);
                getModel().setValue(PAGEDIM_NAME_COL, dimDyo.getString("name"), row);

                Long id = 0L;
                // An org-level saved member takes priority over the template-level one, and a
                // saved member is used only if it is still in range; otherwise id stays 0. For
                // example, an org record pointing outside the range leaves 0 without falling back
                // to the first member.
                if (orgTempFilterSelects.containsKey(dimNum)) {

                    Long memberId = orgTempFilterSelects.get(dimNum);
                    if (ids.contains(memberId))
                        id = memberId;
                } else if (tempFilterSelects.containsKey(dimNum)) {

                    Long memberId = tempFilterSelects.get(dimNum);
                    if (ids.contains(memberId))
                        id = memberId;
                } else {
                    /*
                        如果 数据没有给一个默认的激活的成员id，那么选择列表里面的第一个数据
                     */
                    if (!ids.isEmpty()) {
                        // With no saved selection at all, the first member found in the range is
                        // preselected.
                        id = ids.get(0);
                    }
                }
                getModel().setValue(MEMBER_COL, id, row);
                // 0页面维，1过滤维
                getModel().setValue("type", "1", row);

                row = getModel().createNewEntryRow(entryentity);
            }

        }

        // Cached only after every row is built so the cached positions match the final rows.
        cacheObject(CODEMAPPINGCONTROL, dims);
        cacheObject(CODEMAPPINGMEMBER, map);
        // Removes the spare row left by the last createNewEntryRow; with no dimensions this
        // removes the initial row.
        getModel().deleteEntryRow(entryentity, row);
    }

    /**
     * Fills one page or property row and chooses its preselected member.
     */
    private void commonAction(DynamicObject dimDyo, Set<Long> ids, int row, Map<String, Long> tempPageSelects, Map<String, Long> orgTempPageSelects) {
        Long memberId = null;
        long modelId = getModelId();
        // An org id of 0 means the form edits template-wide settings.
        boolean isFromTemp = getOrgId() == 0;

        String dimName = dimDyo.getString("name");

        String entityName = dimDyo.getString("membermodel");

        String dimNum = dimDyo.getString("number");
        // Data source and process dimensions always get their fixed default member, which is not
        // checked against the range, and the member cell is disabled.
        if (Arrays.asList("bcm_audittrialmembertree", "bcm_processmembertree").contains(entityName)) {
            // 数据来源和流程取默认成员，且不可修改
            memberId = getDefaultMemberId(entityName, dimNum, modelId);

            getView().setEnable(false, row, new String[]{"member"});
        } else {
            // At org level the whole org map is used whenever it has any entry, not per dimension.
            // For example, if org records exist only for dimension A, dimension B gets its default
            // member rather than the template value.
            Map<String, Long> result = (isFromTemp) ? tempPageSelects : (orgTempPageSelects.isEmpty() ? tempPageSelects : orgTempPageSelects);
            if (Objects.nonNull(result.get(dimNum))) {
                memberId = result.get(dimNum);
            } else {
                memberId = getDefaultMemberId(entityName, dimNum, modelId);
            }
            // A member outside the range, including a null default, leaves the cell empty, so
            // confirm requires the user to pick one.
            if (!ids.contains(memberId))
                memberId = null;
        }
        getModel().setValue(PAGEDIM_COL, entityName, row);
        getModel().setValue(PAGEDIM_NAME_COL, dimName, row);
        getModel().setValue(MEMBER_COL, memberId, row);
        getModel().setValue("type", "0", row);


    }

    /**
     * Maps a member-tree entity to a fixed member number and looks up its id; returns null when no
     * number applies, such as for accounts.
     */
    private Long getDefaultMemberId(String entityNum, String dimNum, Long modelId) {
        Long id = null;
        String number = "";
        String modelNum = MemberReader.findModelNumberById(modelId);
        switch (entityNum) {
            case "bcm_changetypemembertree":
                // The change-type default is only used when the model has a change-type dimension.
                if (MemberReader.isExistChangeTypeDimension(modelNum)) {
                    number = "EndingBalance";
                }
                break;
            case "bcm_audittrialmembertree":
                number = "EntityInput";
                break;
            case "bcm_processmembertree":
                number = "EIRpt";
                break;
            case "bcm_icmembertree":
                number = "ICNone";
                break;
            case "bcm_mycompanymembertree":
                number = "MCNone";
                break;
            case "bcm_rulemembertree":
                number = "PRCGAAP";
                break;
            case "bcm_currencymembertree":
                number = "DC";
                break;
            case "bcm_datasortmembertree":
                number = "Actual";
                break;
            case "bcm_userdefinedmembertree":
                // User-defined dimensions default to their short number followed by "None".
                number = this.getDefaultDefineNumber(dimNum, modelId);
                break;
            case "bcm_accountmembertree":
            default:
                break;


        }
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(number)) {
            id = MemberReader.findMemberByNumber(modelNum, dimNum, number).getId();
        }
        return id;

    }

    /**
     * Returns an empty string when the dimension is not found in the model, which makes the caller
     * return null.
     */
    private String getDefaultDefineNumber(String dimNum, long modelId) {
        DynamicObject dy = MemberReader.getDimDyoByModelId(modelId).get(dimNum);
        String noneNumber = "";
        if (Objects.nonNull(dy)) {
            noneNumber = dy.getString("shortnumber") + "None";
        }
        return noneNumber;
    }

    /**
     * Splits stored selections of the given type by org: org id 0 goes to the template map,
     * anything else to the org map; a later record for the same dimension overwrites an earlier
     * one.
     */
    private void getExitPageSelects(Map<String, Long> tempPageSelects, Map<String, Long> orgTempPageSelects, char type) {

        DynamicObjectCollection pageDimSetting = DefaultPageDimSettingUtil.getPageDimSetting(Collections.singleton(getTemplateId()), Collections.singleton(getOrgId()),
                null, type);
        if (CollectionUtils.isNotEmpty(pageDimSetting)) {

            pageDimSetting.forEach(dyo -> {
                if (dyo.getLong("org.id") == 0) {
                    tempPageSelects.put(dyo.getString("dimension.number"), dyo.getLong("member"));
                } else
                    orgTempPageSelects.put(dyo.getString("dimension.number"), dyo.getLong("member"));
            });

        }
    }


    private long getEntityId(String key) {
        // Only a Long parameter is accepted; any other type, or no parameter, gives 0.
        Object modelId = this.getView().getFormShowParameter().getCustomParam(key);
        return modelId instanceof Long ? LongUtil.toLong(modelId) : 0L;
    }

    private long getModelId() {
        return getEntityId("modelId");
    }

    private long getTemplateId() {
        return getEntityId("pkId");
    }


    private long getOrgId() {
        return getEntityId("orgid");
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        // Member selection is refused until the model field has a value.
        DynamicObject modelF7 = (DynamicObject) this.getModel().getValue("model");
        if (modelF7 == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "PageDimMemSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the required-field message when any row lacks a member; an empty string otherwise,
     * including when there are no rows.
     */
    private String checkNotNuLll() {
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        boolean isNull = false;
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                if (dy.getDynamicObject(MEMBER_COL) == null) {
                    isNull = true;
                }
            }
        }
        if (isNull) {
            return ResManager.loadKDString("必录项不能为空。", "PageDimMemSetPlugin_3", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    private void saveData() {
        boolean isNeedClear = (Boolean) getModel().getValue("clear");
        long templateId = getTemplateId();
        QFilter filter = new QFilter("template", "=", templateId);
        long orgId = getOrgId();
        QFilter orgfilter = new QFilter("org", "=", orgId);
        if (isNeedClear) {
            // With clear checked, the org condition becomes always true, so every org's records
            // for this template are deleted, while the new records still carry the current org id.
            orgfilter = new QFilter("1", "=", 1);
        }
        DeleteServiceHelper.delete("bcm_pageselect", new QFilter[]{filter, orgfilter});
        List<DynamicObject> list = new ArrayList<>(16);
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        // With no rows, the old records stay deleted, nothing is saved and no log is written.
        if (CollectionUtils.isEmpty(dcs))
            return;
        Map<String, DynamicObject> map = getDimDyo();
        List<String> dimNums = getDimNums();
        dcs.forEach(dy -> {
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
            // Rows are written only when the cached list and the row count match; if they differ,
            // no row is saved.
            if (dimNums.size() == dcs.size()) {
                String dimNum = dimNums.get(dcs.indexOf(dy));
                Long dimId = 0L;
                if (Objects.nonNull(map.get(dimNum))) {
                    dimId = map.get(dimNum).getLong("id");
                }
                dyObj.set("dimension", dimId);
                // Members are non-null here because confirm already rejected empty rows.
                dyObj.set(MEMBER_COL, dy.getDynamicObject(MEMBER_COL).getLong("id"));
                dyObj.set("template", templateId);
                dyObj.set("org", orgId);
                // Type "0" marks a page-dimension row and "1" a filter-dimension row, as set in
                // loadData and commonAction.
                dyObj.set("type", dy.getString("type"));
                list.add(dyObj);
            }


        });
        if (list.isEmpty())
            return;
        // All records are saved in one call, using the entity type of the first record.
        BusinessDataServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());

        String opName = ResManager.loadKDString("公式取数-页面维成员设置", "PageDimMemSetPlugin_4", "fi-bcm-formplugin", new Object[0]);
        long modelId = getModelId();
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(templateId);
        String templateNum = templateModel == null ? "" : templateModel.getNumber();
        // The org member is looked up only to pick the log text; if it is not found, the
        // template-only description is kept.
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelId, orgId);
        String opDescription = String.format(ResManager.loadKDString("按模板 %s 页面维成员保存成功", "PageDimMemSetPlugin_6", "fi-bcm-formplugin", new Object[0]), templateNum);
        if (isNeedClear) {
            opDescription = String.format(ResManager.loadKDString("按模板 %s 页面维成员保存成功（覆盖组织公式取数设置）", "PageDimMemSetPlugin_7", "fi-bcm-formplugin", new Object[0]), templateNum);
        } else if (entity != IDNumberTreeNode.NotFoundTreeNode) {
            String orgNum = entity.getNumber();
            opDescription = String.format(ResManager.loadKDString("组织 %1s 模板 %2s 页面维成员保存成功", "PageDimMemSetPlugin_8", "fi-bcm-formplugin", new Object[0]), orgNum, templateNum);
        }
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescription, modelId, this.getModel().getDataEntityType().getName());
        OperationLogUtil.writeOperationLog(logInfo);

    }
}
