/*
 * Backs a form where the user picks one leaf member for each page dimension of a report template
 * within an integration scheme, and where those picks are saved. When new data is created,
 * loadData builds one entry row per page dimension and one per dynamic-property dimension. It
 * fills each row with a saved pick or with a default chosen through returnDefaultDim and
 * getDynamicObject. Row-keyed maps built during loading go into the page cache as JSON, and
 * deserial reads them back when the member F7 opens, where beforeF7Select limits the list to the
 * template's range, the user's permissions and the leaf members of that row's dimension. On
 * confirm, every row needs a member that is not of label storage type; the scheme's picks for the
 * template are then replaced in bcm_isspagedimselect, and the member names go back to the parent
 * form.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * @描述 集成方案页面维度成员设置
 */

public class ISSPageMemberSetPlugin extends AbstractBasePlugIn implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {

    /**
     * Used only to log JSON failures while writing or reading the page-cache maps; after such a
     * failure, loading or F7 filtering goes on with the maps held in memory.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ISSPageMemberSetPlugin.class);
    private static final String entryentity = "entryentity";
    /**
     * Page-cache keys. The model id is stored under modelid as a decimal string and read back with
     * LongUtil.toLong by the default and range helpers, so loadData must store it before any of
     * them run.
     */
    private static final String modelCacheKey = "modelid";
    /**
     * Keys under which doPageCache writes the five row-keyed maps below as JSON strings, and
     * deserial reads them back.
     */
    private static final String rowEntityCacheKey = "rowEntity";
    private static final String propertysCacheKey = "propertys";
    private static final String nameToMemCacheKey = "nameToMem";
    private static final String rowToNameCacheKey = "rowToName";
    private static final String rowToIdCacheKey = "rowToId";
    /**
     * Maps a row index (as a string) to a member model, recorded only for page-dimension rows that
     * received a default member; setPageDim scans it to clear change-type rows. Every row-keyed
     * map assumes rows keep the indices loadData gave them, so deleting or reordering rows would
     * misalign them.
     */
    private Map<String, String> rowEntity = new HashMap<>(16);
    /**
     * Maps a dynamic-property key to the member ids chosen by that property's range. The key is
     * the member model, or, for bcm_userdefinedmembertree, the model followed by the dimension
     * number, so that several user-defined dimensions stay apart.
     */
    private Map<String, Set<Long>> propertys = new HashMap<>(16);
    /**
     * Maps a row index to its propertys key and is filled only for dynamic-property rows;
     * beforeF7Select uses it to decide whether a row's F7 list also takes the property members.
     */
    private Map<String, String> nameToMem = new HashMap<>(16);
    /**
     * Maps a row index to the dimension name shown in that row, which becomes the F7 caption.
     */
    private Map<String, String> rowToName = new HashMap<>(16);
    /**
     * Maps a row index to that row's bcm_dimension id; beforeF7Select uses it both for the
     * dimension.id filter and for the permission check in getAllMemberByRange.
     */
    private Map<String, String> rowToId = new HashMap<>(16);

    /**
     * Registers toolbar item clicks, and registers click handling for the cancel and confirm
     * buttons handled in click.
     */
    @Override
    public void initialize() {
        addItemClickListeners("toolbarap");
        addClickListeners("bar_cancel", "bar_confirm");
    }

    /**
     * Attaches this plugin's beforeF7Select to the entry's member field, so each row's member
     * lookup is filtered for that row.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ItemClassEdit fieldEdit = (ItemClassEdit) this.getView().getControl("member");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Stops the single-member F7 with a business error while the model field is empty; loadData
     * fills that field from the modelId parameter.
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        DynamicObject modelF7 = (DynamicObject) getModel().getValue("model");
        if (modelF7 == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "PageDimMemSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * All rows are built when the form's new data is created, before the user can open any F7.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadData();
    }

    /**
     * 通过模板id获取dy
     */
    private DynamicObject getTemplateDy(String templateId) {
        // Loads only the template fields used here: the page-member entries with their dimension
        // and preset member, and the dynamic-property entries with their dimension, property,
        // property member and bound.
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(templateId));
        String selectPropertis = "id, number,pagemembentry, pagemembentry.pagemembid," +
                " pagemembentry.pagedimension,pagepropentry,pagepropentry.pagepropdim," +
                "pagepropentry.property,pagepropentry.membprop,pagepropentry.propbound";
        return BusinessDataServiceHelper.loadSingle("bcm_templateentity"
                , selectPropertis, new QFilter[]{filter});
    }

    /**
     * 获取页面维度合并后成员
     */
    private DynamicObject getPagememDy(long modelId, DynamicObject dimDy) {
        // A non-zero pagemembid means the template presets a member for this dimension; that
        // member is loaded from the entity named by the dimension's membermodel.
        if (dimDy.getLong("pagemembid") != 0L) {
            return BusinessDataServiceHelper.loadSingle(dimDy.get("pagemembid")
                    , dimDy.getString("pagedimension.membermodel"));
        }
        // With no preset member, falls back to the member numbered Entity in the model's
        // bcm_entitymembertree, whatever the dimension.
        QFilter filter = new QFilter("number", "=", "Entity");
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        return BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number"
                , new QFilter[]{filter, filter2});
    }


    /**
     * Fills entry rows for the template's page dimensions, starting at row, and returns the index
     * of the next empty row, the one createNewEntryRow added last. A row is added only for a
     * dimension whose name is not yet in dimNameSet; a repeated dimension overwrites the previous
     * row instead. dimNameSet, idUserLong, map and litem are shared with loadData, which keeps
     * using them for the dynamic-property rows.
     */
    private int setPageDim(long modelId, DynamicObject templateDy, List<ComboItem> litem
            , Map<String, Set<String>> map, Set<String> dimNameSet, Set<Long> idUserLong, int row) {
        // One spreading helper serves every dimension in this pass and is passed on to the
        // default-member helpers.
        DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();
        // Holds the dimension numbers already given a rowToId entry in this pass, so each number
        // is recorded once.
        Set<String> memberDimSet = new HashSet<>(16);
        Map<String, Set<String>> usermap = new HashMap<>(16);
        // 页面维度
        for (DynamicObject dimDy : templateDy.getDynamicObjectCollection("pagemembentry")) {
            DynamicObject pagememDy = getPagememDy(modelId, dimDy);
            String membermodel = dimDy.getString("pagedimension.membermodel");
            // 在上下文中的维度，不处理
            boolean isInContext = "bcm_entitymembertree".equals(membermodel)
                    || "bcm_fymembertree".equals(membermodel) || "bcm_scenemembertree".equals(membermodel)
                    || "bcm_periodmembertree".equals(membermodel);
            // Entity, fy, scene and period dimensions get no row here.
            if (!isInContext) {
                // 根据维度和模型获取成员
                DynamicObject memberName = getNameByMemberModelAndModel(dimDy.getString("pagedimension.number")
                        , membermodel, modelId, dimNameSet, idUserLong);
                // Filled once, from idUserLong, for the first dimension that reaches this point;
                // getNameByMemberModelAndModel may have just added user-defined range ids to
                // idUserLong.
                if (usermap.size() <= 0) {
                    DataCollectUtil.getDimNum(idUserLong, usermap);
                }
                String dimName = "";
                String dimNumber = "";
                String dimension = "";
                if (memberName != null) {
                    dimName = memberName.getString("name");
                    dimNumber = memberName.getString("number");
                    dimension = memberName.getString("id");
                }
                // add returns false when the name is already present, so isExit is true only for
                // the first occurrence of a non-empty dimension name; an empty name, meaning no
                // matching dimension, never gets a row of its own.
                boolean isExit = dimNameSet.add(dimName);
                if (StringUtils.isEmpty(dimName)) {
                    isExit = false;
                }
                // 默认显示维度成员 (a dimension already shown takes its member, and its lock, in row - 1)
                pagememDy = returnDefaultDim(isExit ? row : row - 1, membermodel, disUtil, pagememDy, templateDy.getLong("id"), Long.parseLong(dimension), map);
                if (isExit) {
                    // The row at this index is expected to exist: the form's first row at the
                    // start, and after that the row created at the end of the previous pass.
                    DynamicObject rowDyObj = getModel().getEntryRowEntity(entryentity, row);
                    ComboItem comboItem = new ComboItem(new LocaleString(dimName), membermodel);
                    litem.add(comboItem);
                    rowDyObj.set("pagedimname", dimName);
                    rowToName.put(String.valueOf(row), dimName);
                    // isExit is reused for the dimension number, so only the first occurrence of
                    // each number goes into rowToId.
                    isExit = memberDimSet.add(dimNumber);
                    if (isExit) {
                        rowToId.put(String.valueOf(row), dimension);
                        // 缓存维度成员已存在维度number,用于去重
                        this.getPageCache().put("definednum", dimNumber);
                    }
                    // pagedim holds the member model, which beforeF7Select and the confirm check
                    // use as the entity to query.
                    this.getModel().setValue("pagedim", membermodel, row);
                    if (pagememDy != null) {
                        rowDyObj.set("member", pagememDy);
                        rowDyObj.set("id", pagememDy.getLong("id"));
                        rowEntity.put(String.valueOf(row), membermodel);
                    }
                    // Appending a new row keeps one empty row ahead; loadData deletes the last one
                    // at the end.
                    row = this.getModel().createNewEntryRow(entryentity);
                } else if (pagememDy != null) {
                    // 同一维度已有行，写入上一行
                    DynamicObject rowDyObj = getModel().getEntryRowEntity(entryentity, row - 1);
                    rowDyObj.set("member", pagememDy);
                    rowDyObj.set("id", pagememDy.getLong("id"));
                    this.getModel().setValue("pagedim", membermodel, row - 1);
                } else if ("bcm_changetypemembertree".equals(membermodel)) {
                    // EndingBalance YTD
                    for (Map.Entry<String, String> entry : rowEntity.entrySet()) {
                        // Reached when a repeated change-type dimension got no default, which
                        // happens when both EndingBalance and YTD are in range; every change-type
                        // row recorded in rowEntity then has its member cleared, so the user must
                        // choose.
                        int index = Integer.parseInt(entry.getKey());
                        if (entry.getValue().equals(membermodel)) {
                            this.getModel().setValue("pagedim", membermodel, index);
                            this.getModel().setValue("member", null, index);
                        }
                    }
                }
            }
        }
        // Equals the input row when no row was added.
        return row;
    }


    /**
     * 加载数据
     */
    private void loadData() {
        // Expects the model id as a Long and the template id as a string that getTemplateDy turns
        // into a long.
        long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        String templateId = (String) getView().getFormShowParameter().getCustomParam("templateId");
        // Cached before any helper runs, because the default and range helpers read the model id
        // back from the page cache.
        this.getPageCache().put(modelCacheKey, String.valueOf(modelId));
        getModel().setValue("model", modelId);

        DynamicObject templateDy = getTemplateDy(templateId);
        this.getPageCache().put("templatenumber", templateDy.getString("number"));
        getModel().setValue("template", templateDy);

        List<ComboItem> litem = new ArrayList<>(16);
        Map<String, Set<String>> map = new HashMap<>(16);
        Set<String> dimNameSet = new HashSet<>(16);
        Set<Long> idUserLong = new HashSet<>(16);
        // Rows are filled from index 0, which assumes the entry already holds one row when new
        // data is created.
        int row = 0;
        row = setPageDim(modelId, templateDy, litem, map, dimNameSet, idUserLong, row);
        // 动态属性维度
        Set<String> keys = new HashSet<>(16);
        // Every property entry adds its range members to propertys, and their numbers to map,
        // before any property row is built, so the defaults below see the bounds of all properties
        // on the same dimension.
        for (DynamicObject dimDy : templateDy.getDynamicObjectCollection("pagepropentry")) {
            String membermodel = dimDy.getString("pagepropdim.membermodel");
            String memberDim = dimDy.getString("pagepropdim.number");
            getDProperty(dimDy, map);
            // User-defined keys carry the dimension number; for example, dimension UD1 gives
            // bcm_userdefinedmembertreeUD1. The prefix is stripped again below to get the entity
            // to query.
            keys.add("bcm_userdefinedmembertree".equals(membermodel) ? membermodel + memberDim : membermodel);
        }
        DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();
        // keys is a HashSet, so these rows follow hash order, not template order, and several
        // property entries on one dimension give a single row.
        for (String memModel : keys) {
            String dimNumber = null;
            String realMemModel = memModel.startsWith("bcm_userdefinedmembertree") ? "bcm_userdefinedmembertree" : memModel;
            // With property members, the dimension number comes from the first member's dimension.
            // Without them, dimNumber stays null and getNameByMemberModelAndModel takes the first
            // dimension of that member model whose name is not in dimNameSet.
            if (propertys.get(memModel) != null) {
                Set<Long> ids = propertys.get(memModel);
                dimNumber = BusinessDataServiceHelper.loadSingle(ids.stream().findFirst().get(), realMemModel).getString("dimension.number");
            }
            // 根据维度和模型获取成员
            DynamicObject memberName = getNameByMemberModelAndModel(dimNumber, realMemModel, modelId, dimNameSet, idUserLong);
            // No matching dimension means no row, and row is not advanced.
            if (memberName == null) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(memberName.getString("name")), memModel);
            // Only property rows get a nameToMem entry, which is how beforeF7Select tells them
            // apart from page-dimension rows.
            nameToMem.put(String.valueOf(row), memModel);
            rowToName.put(String.valueOf(row), memberName.getString("name"));
            rowToId.put(String.valueOf(row), memberName.getString("id"));
            litem.add(comboItem);
            DynamicObject rowDyObj = getModel().getEntryRowEntity(entryentity, row);
            DynamicObject dyn = null;
            if (propertys.get(memModel) != null) {
                // The first property member goes to returnDefaultDim as the page member whose
                // range bounds the default.
                Set<Long> ids = propertys.get(memModel);
                dyn = BusinessDataServiceHelper.loadSingle(ids.stream().findFirst().get(), realMemModel);
            }
            DynamicObject pagememDy = returnDefaultDim(row, realMemModel, disUtil, dyn, templateDy.getLong("id"), memberName.getLong("id"), map);
            if (pagememDy != null) {
                rowDyObj.set("member", pagememDy);
                rowDyObj.set("id", pagememDy.getLong("id"));
            }
            rowDyObj.set("pagedimname", memberName.getString("name"));
            rowDyObj.set("pagedim", realMemModel);
            row = this.getModel().createNewEntryRow(entryentity);
        }
        // The pagedim combo lists exactly the dimensions that got a row, in row order.
        ItemClassTypeEdit itemClassTypeEdit = (ItemClassTypeEdit) getControl("pagedim");
        itemClassTypeEdit.setComboItems(litem);

        // 删除末尾空行
        this.getModel().deleteEntryRow(entryentity, row);
        this.getView().setEnable(false, "template");
        // Must run after all rows are built, because beforeF7Select restores the maps only from
        // these cached strings.
        doPageCache();
    }

    /**
     * Writes each map as JSON; an IOException stops the writes that follow it, leaving those keys
     * unset or holding older values.
     */
    private void doPageCache() {
        try {
            this.getPageCache().put(rowEntityCacheKey, JSONUtils.toString(rowEntity));
            this.getPageCache().put(propertysCacheKey, JSONUtils.toString(propertys));
            this.getPageCache().put(nameToMemCacheKey, JSONUtils.toString(nameToMem));
            this.getPageCache().put(rowToNameCacheKey, JSONUtils.toString(rowToName));
            this.getPageCache().put(rowToIdCacheKey, JSONUtils.toString(rowToId));
        } catch (IOException e) {
            log.error("io error", e);
        }
    }

    /**
     * F7成员过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Runs for the member field of any row; the row index selects entries in the row-keyed
        // maps that deserial restores.
        int rowIndex = beforeF7SelectEvent.getRow();
        String key = String.valueOf(rowIndex);
        deserial();
        beforeF7SelectEvent.getFormShowParameter().setCaption(String.format(ResManager.loadKDString("%s成员", "ISSPageMemberSetPlugin_0", "fi-bcm-formplugin", new Object[0]), rowToName.get(key)));
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 缓存当前维度id,点击维度权限使用
        this.getPageCache().put("addBeforeF7SelectListener", rowToId.get(key));
        // pagedim is the row's member model and selects both the range members and the per-entity
        // filters below.
        String entityName = this.getModel().getValue("pagedim", rowIndex).toString();
        qFilterList.add(new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get(modelCacheKey))));
        // The row's dimension id was stored under addBeforeF7SelectListener above, before
        // getAllMemberByRange runs, so the range is cut down to the members the user may read or
        // write in this dimension.
        if (propertys != null && propertys.containsKey(nameToMem.get(key))) {
            // For a property row, the range members are added into the property id set held in
            // propertys, so the filter is the union of property members and template range
            // members; the next deserial replaces that set from the cache.
            Collection<Long> set = propertys.get(nameToMem.get(key));
            if (set != null) {
                set.addAll(getAllMemberByRange(entityName));
            }
            qFilterList.add(new QFilter("id", "in", set));
        } else {
            qFilterList.add(new QFilter("id", "in", getAllMemberByRange(entityName)));
        }
        // Currency rows hide the member numbered PC; audit-trail rows keep only non-share storage
        // types with datasource 1.
        if ("bcm_currencymembertree".equals(entityName)) {
            qFilterList.add(new QFilter("number", "!=", "PC"));
        } else if ("bcm_audittrialmembertree".equals(entityName)) {
            qFilterList.add(QFilter.of("storagetype <> ? and datasource = '1'", StorageTypeEnum.SHARE.index));
        }
        // Only leaf members of this row's dimension within the model are offered.
        qFilterList.add(new QFilter("isleaf", "=", "1"));
        qFilterList.add(new QFilter("dimension.id", "=", Long.valueOf(rowToId.get(key))));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A selection returned from a child form goes into the member field of the row stored in
        // the page cache under selectrow; the isBeforeInit key is cleared in every case.
        if (closedCallBackEvent.getReturnData() != null) {
            this.getModel().setItemValueByID("member", ((DynamicObject) closedCallBackEvent.getReturnData()).getLong("id"), Integer.parseInt(this.getPageCache().get("selectrow")));
        }
        this.getPageCache().put("isBeforeInit", null);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            // The empty-member check runs first, so the loop below can read each row's member
            // without a null check.
            String message = checkNotNuLll();
            if (StringUtils.isNotEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            StringBuilder msg = new StringBuilder();
            DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
            for (DynamicObject e : dcs) {
                // Names are collected during the check but used only when no row fails.
                msg.append(e.getString("member.name")).append(',');
                String entityname = e.getString("pagedim");
                QFilter qf = new QFilter("id", "=", e.getDynamicObject("member").getLong("id"));
                // Looks up the member's storagetype in the entity named by the row's pagedim.
                DynamicObject dot = QueryServiceHelper.queryOne(entityname, "storagetype", new QFilter[]{qf});
                if (dot != null && StorageTypeEnum.LABEL.getOIndex().equals(dot.getString("storagetype"))) {
                    getView().showErrorNotification(ResManager.loadKDString("该维度成员组合中包含“标签”存储类型的成员。", "PageDimMemSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    // Nothing is saved or returned and the form stays open.
                    return;
                }
            }
            // Saved only after the label check passes.
            savePageDimSelect();
            // Drops the trailing comma: members A and B build "A,B," and return "A,B". With no
            // rows, msg stays empty.
            if (msg.length() > 0) {
                msg.deleteCharAt(msg.length() - 1);
            }
            getView().returnDataToParent(msg.toString());
            getView().close();
        } else {
            getView().close();
        }
    }

    /**
     * 根据维度和模型获取成员
     */
    private DynamicObject getNameByMemberModelAndModel(String dimpy, String entityName, long modelId
            , Set<String> memberModelSet, Set<Long> idlong) {
        // Returns a bcm_dimension record (name, number, id) of the model whose membermodel is
        // entityName. When dimpy is given, it is the record whose number equals dimpy; otherwise
        // it is the first whose name is not in memberModelSet; null when none matches. Among
        // several matches, the order is the order load returns them in.
        QFilter filter1 = new QFilter("membermodel", "=", entityName);
        QFilter filter2 = new QFilter("model.id", "=", modelId);
        String name = "";
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_dimension",
                "name,number,id", new QFilter[]{filter1, filter2});
        if (dys != null && dys.length > 0) {
            // For user-defined dimensions, idlong is filled from the range members of every
            // user-defined page dimension of the template; because the caller shares idlong, the
            // size check skips this on later calls.
            if (entityName.equals("bcm_userdefinedmembertree") && idlong.size() <= 0) {
                DynamicObject dyy = BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("templateId"), "bcm_templateentity");
                TemplateModel template = new TemplateModel();
                template.loadDynaObj2Model(dyy);
                for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
                    if (pde.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                        for (Member member : pde.getMembers()) {
                            idlong.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, member.getId(), member.getScope(), String.valueOf(modelId), DetailTypeEnum.OTHERS));
                        }
                    }
                }
            }
            for (DynamicObject dy : dys) {
                if (dimpy != null) {
                    if (dimpy.equals(dy.getString("number"))) {
                        return dy;
                    }
                } else if (!memberModelSet.contains(dy.getString("name"))) {
                    return dy;
                }
            }
        }
        return null;
    }

    /**
     * 必填项不能为空
     */
    private String checkNotNuLll() {
        // An empty or missing entry passes; a single row without a member is enough to return the
        // message.
        DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
        boolean isNull = false;
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                if (dy.getDynamicObject("member") == null) {
                    isNull = true;
                }
            }
        }
        if (isNull) {
            return ResManager.loadKDString("必录项不能为空。", "PageDimMemSetPlugin_3", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * 获取维度默认值
     */
    private DynamicObject returnDefaultDim(int row, String memberModel, DistributionDetailsSpreadLogic disUtil
            , DynamicObject pagememDy, long templateId, long dimensionId, Map<String, Set<String>> map) {
        // Picks a row's default member by member model. Other models, such as period, get null,
        // which leaves the row's member as it is. row is used only by the process and currency
        // cases.
        switch (memberModel) {
            case "bcm_accountmembertree": {
                return defaultAccount(dimensionId);
            }
            case "bcm_audittrialmembertree": {
                return defaultAuditTrail(disUtil, pagememDy, templateId, map);
            }
            case "bcm_changetypemembertree": {
                return defaultChangeType(disUtil, pagememDy, templateId, map);
            }
            case "bcm_userdefinedmembertree": {
                return defaultDefineMember(disUtil, pagememDy, templateId, map);
            }
            case "bcm_icmembertree": {
                return defaultICEntity(disUtil, pagememDy, templateId, map);
            }
            case "bcm_processmembertree": {
                return defaultProcess(disUtil, pagememDy, templateId, row);
            }
            case "bcm_rulemembertree": {
                return defaultRule(disUtil, pagememDy, templateId, map);
            }
            case "bcm_scenemembertree": {
                return defaultScence(disUtil, pagememDy, templateId, map);
            }
            case "bcm_currencymembertree": {
                return defaultCurrency(disUtil, pagememDy, templateId, row);
            }
            case "bcm_datasortmembertree": {
                return defaultDataSort(disUtil, pagememDy, templateId, map);
            }
            case "bcm_mycompanymembertree": {
                return getMyCompanyMember(pagememDy);
            }
            default:
                return null;
        }
    }

    /**
     * Account rows take the first saved pick for the dimension and otherwise stay empty; no
     * range-based default is tried.
     */
    private DynamicObject defaultAccount(long dimensionId) {
        DynamicObjectCollection col = getUserSelect(dimensionId);
        if (col != null && !col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        return null;
    }

    /**
     * A saved pick wins; otherwise the default scenario number for this template is used, subject
     * to the range check in getDynamicObject.
     */
    private DynamicObject defaultScence(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, Map<String, Set<String>> map) {
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (col != null && !col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        // 用户未选择时取默认场景
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_scenemembertree"
                , DimensionServiceHelper.getDefaultScenarioNumber(0L, templateId), map);
    }

    /**
     * Process rows are locked and get EIRpt: the page member itself when its number is EIRpt,
     * otherwise the model's EIRpt member. Saved picks are not read.
     */
    private DynamicObject defaultProcess(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, int row) {
        String pageDimNum = pagememDy.getString("number");
        EntryGrid entry = (EntryGrid) this.getControl(entryentity);
        // Item index 2 of the entry grid is taken as a base-data field and disabled for this row
        // only; reordering the grid's items changes which field gets locked.
        BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
        cur.setEnable("", false, row);
        if ("EIRpt".equals(pageDimNum)) {
            return pagememDy;
        }
        QFilter filter1 = new QFilter("number", "=", "EIRpt");
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(getPageCache().get(modelCacheKey)));
        return BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2});
    }

    /**
     * Follows the same rule as defaultProcess with DC: the row is locked, and the member numbered
     * DC is used.
     */
    private DynamicObject defaultCurrency(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, int row) {
        String pageDimNum = pagememDy.getString("number");
        EntryGrid entry = (EntryGrid) this.getControl(entryentity);
        BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
        cur.setEnable("", false, row);
        if ("DC".equals(pageDimNum)) {
            return pagememDy;
        }
        QFilter filter1 = new QFilter("number", "=", "DC");
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(getPageCache().get(modelCacheKey)));
        return BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2});
    }

    /**
     * Reads the saved pick inline, with the same filter as getUserSelect; otherwise uses
     * EntityInput when it lies within the range.
     */
    private DynamicObject defaultAuditTrail(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, Map<String, Set<String>> map) {
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_audittrialmembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_audittrialmembertree", "EntityInput", map);
    }

    /**
     * Falls back to EndingBalance, but before that default is tried, getDynamicObject chooses
     * between EndingBalance and YTD from the range.
     */
    private DynamicObject defaultChangeType(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, Map<String, Set<String>> map) {
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        // 优先取用户已选成员，否则默认期末余额
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_changetypemembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_changetypemembertree", "EndingBalance", map);
    }

    /**
     * Saved pick, otherwise ICNone when it lies within the range.
     */
    private DynamicObject defaultICEntity(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, Map<String, Set<String>> map) {
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_icmembertree", "ICNone", map);
    }

    private DynamicObject defaultRule(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, Map<String, Set<String>> map) {
        // A null page member is tolerated here: dimension id 0 is used for the saved-pick query,
        // and getDynamicObject then relies on bounds already in map.
        long dimensionId = pagememDy == null ? 0L : pagememDy.getLong("dimension.id");
        DynamicObjectCollection col = getUserSelect(dimensionId);
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_rulemembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        // The default rule member is PRCGAAP when the range allows it.
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_rulemembertree", "PRCGAAP", map);
    }

    /**
     * Saved pick, otherwise Actual when it lies within the range.
     */
    private DynamicObject defaultDataSort(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, Map<String, Set<String>> map) {
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_datasortmembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_datasortmembertree", "Actual", map);
    }

    private DynamicObject defaultDefineMember(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, Map<String, Set<String>> map) {
        DynamicObjectCollection col = getUserSelect(pagememDy.getLong("dimension.id"));
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        QFilter filter1 = new QFilter("level", "=", 1);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(getPageCache().get(modelCacheKey)));
        QFilter filter3 = new QFilter("dimension.id", "=", pagememDy.getLong("dimension.id"));
        String noneNumber = "";
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2, filter3});
        if (dy != null) {
            // The none number is built from the dimension's level-1 member in this model; for
            // example, a level-1 member numbered UD1 gives UD1None. It is returned only if it lies
            // in the bounds gathered in map.
            noneNumber = dy.getString("number") + "None";
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_userdefinedmembertree", noneNumber, map);
    }

    /**
     * Returns the saved picks for one dimension in this model, scheme and template; callers use
     * only the first record.
     */
    private DynamicObjectCollection getUserSelect(long dimensionId) {
        QFBuilder builder = getPageDimSelectFilter(dimensionId);
        return QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
    }

    /**
     * Adds the page member's range bounds to map under memberModel, then returns the member
     * numbered number if map allows it. When the template's range for this model holds exactly one
     * leaf, that leaf is returned instead. Returns null when number is outside the bounds.
     */
    private DynamicObject getDynamicObject(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy
            , long templateId, String memberModel, String number, Map<String, Set<String>> map) {
        Long modelid = LongUtil.toLong(getPageCache().get(modelCacheKey));
        // Bounds come from the page member's bound in the template, expanded by
        // chooseMethodByRange relative to that member in parent mode, and merged with any bounds
        // the dynamic properties already put in map.
        if (pagememDy != null) {
            long pageDimId = pagememDy.getLong("id");
            String pageDimNum = pagememDy.getString("number");
            Set<String> boundSet = disUtil.chooseMethodByRange(memberModel, DataCollectUtil.getMemberBound(pageDimId, templateId, modelid.longValue()), Long.valueOf(pageDimId), pageDimNum, String.valueOf(modelid), "parent");
            putAnyBound(boundSet, memberModel, map);
        }
        // Change type is chosen by which of EndingBalance and YTD are in bounds: both gives null,
        // leaving the choice to the user; only one gives that member; neither falls through to the
        // number check below.
        if ("bcm_changetypemembertree".equals(memberModel)) {
            if (map.get(memberModel).contains("EndingBalance") && map.get(memberModel).contains("YTD")) {
                return null;
            } else if (map.get(memberModel).contains("EndingBalance") && !map.get(memberModel).contains("YTD")) {
                QFilter filter1 = new QFilter("model.id", "=", modelid);
                QFilter filter2 = new QFilter("number", "=", "EndingBalance");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
                return pagememDy;
            } else if (!map.get(memberModel).contains("EndingBalance") && map.get(memberModel).contains("YTD")) {
                QFilter filter1 = new QFilter("model.id", "=", modelid);
                QFilter filter2 = new QFilter("number", "=", "YTD");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
                return pagememDy;
            }
        }
        // map may hold no bounds for this model, and then no default is returned.
        if (map.get(memberModel) != null && map.get(memberModel).contains(number)) {
            QFilter filter1 = new QFilter("model.id", "=", modelid);
            QFilter filter2 = new QFilter("number", "=", number);
            pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
            // Example: if the template's range for this model holds exactly one leaf, that leaf is
            // returned even when it differs from number. With two or more leaves, the member
            // loaded by number is returned, which is null if the model has no member with that
            // number.
            filter1 = new QFilter("id", "in", getAllMemberByRange(memberModel));
            filter2 = new QFilter("isleaf", "=", "1");
            DynamicObject[] dys = BusinessDataServiceHelper.load(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
            if (dys.length == 1) {
                return dys[0];
            }
            return pagememDy;
        }
        return null;
    }

    /**
     * My-company rows use only the saved pick and otherwise stay empty.
     */
    private DynamicObject getMyCompanyMember(DynamicObject pagememDy) {
        QFBuilder builder = getPageDimSelectFilter(pagememDy.getLong("dimension.id"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_isspagedimselect", "memnumber,member", builder.toArray());
        if (!col.isEmpty()) {
            QFilter filter = new QFilter("id", "=", col.get(0).getLong("member"));
            return BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree", "id,number,dimension,name", new QFilter[]{filter});
        }
        return null;
    }

    /**
     * Keys saved picks by model, scheme, template and dimension, all but the dimension taken from
     * the form's custom parameters; schemeId must be passed as a Long.
     */
    private QFBuilder getPageDimSelectFilter(long dimensionId) {
        long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        String templateId = (String) getView().getFormShowParameter().getCustomParam("templateId");
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        builder.add("scheme", "=", schemeId);
        builder.add("template", "=", Long.parseLong(templateId));
        builder.add("dimension", "=", dimensionId);
        return builder;
    }

    /**
     * Merges into an existing non-empty set; otherwise stores boundSet itself, so later merges for
     * this model add into that same set object.
     */
    private void putAnyBound(Set<String> boundSet, String membermodel, Map<String, Set<String>> map) {
        if (map.get(membermodel) != null) {
            if (map.get(membermodel).size() > 0) {
                map.get(membermodel).addAll(boundSet);
            } else {
                map.put(membermodel, boundSet);
            }
        } else {
            map.put(membermodel, boundSet);
        }
    }

    /**
     * Loads the template anew on each call and returns the union of the range member ids of every
     * page-dimension entry whose member entity is memberMdel, or an empty set when none match.
     */
    private Set<Long> getAllMemberByRange(String memberMdel) {
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        String modelid = this.getPageCache().get(modelCacheKey);
        DynamicObject dyy = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity");
        TemplateModel template = new TemplateModel();
        Set<Long> pks = new HashSet<>(16);
        template.loadDynaObj2Model(dyy);
        for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
            if (pde.getDimension().getMemberEntityNumber().equals(memberMdel)) {
                for (Member member : pde.getMembers()) {
                    pks.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(memberMdel, member.getId(), member.getScope(), String.valueOf(modelid), DetailTypeEnum.OTHERS));
                }
            }
        }
        // 按当前维度的读写权限过滤成员
        if (StringUtils.isNotEmpty(this.getPageCache().get("addBeforeF7SelectListener"))) {
            // In this plugin, only beforeF7Select stores a dimension id under this key, so calls
            // made before any F7 opens, such as the defaults computed during loading, skip the
            // permission filter.
            Long dimId = LongUtil.toLong(this.getPageCache().get("addBeforeF7SelectListener").trim());
            pks = PermissionServiceImpl.getInstance(Long.parseLong(modelid)).matchReadOrWritePermMembers(dimId, memberMdel, pks);
        }
        return pks;
    }

    /**
     * 获取遍历動態屬性设置的成员
     */
    private void getDProperty(DynamicObject property, Map<String, Set<String>> map) {
        // Collects the member ids that this property entry's member property and bound select,
        // then records them under the propertys key and their numbers in map; an entry that
        // selects no members adds nothing.
        String modelid = this.getPageCache().get(modelCacheKey);
        int properBound = property.getInt("propbound");
        String membermodel = property.getString("pagepropdim.membermodel");
        String memberDim = property.getString("pagepropdim.number");
        long membpropid = property.getLong("membprop.id");
        // 获取存在动态属性设置
        Set<Long> ids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(
                membermodel, membpropid, property.getString("membprop.number"),
                properBound, modelid, DetailTypeEnum.OTHERS);
        if (ids.size() > 0) {
            String key = "bcm_userdefinedmembertree".equals(membermodel) ?
                    membermodel + memberDim : membermodel;
            propertys.computeIfAbsent(key, s -> new HashSet<>());
            Set<Long> temp = propertys.get(key);
            temp.addAll(ids);
            putMemNumToMap(ids, membermodel, map);
        }
    }

    /**
     * Turns member ids into their numbers within the model and merges those numbers as bounds;
     * when none are found, map is left as it is.
     */
    private void putMemNumToMap(Set<Long> ids, String membermodel, Map<String, Set<String>> map) {
        Set<String> boundSet = new HashSet<>(16);
        QFilter filter1 = new QFilter("id", "in", ids);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(getPageCache().get(modelCacheKey)));
        DynamicObjectCollection dcs = QueryServiceHelper.query(membermodel, "number", new QFilter[]{filter1, filter2});
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                boundSet.add(dy.getString("number"));
            }
            putAnyBound(boundSet, membermodel, map);
        }
    }

    /**
     * 保存页面维度选择数据
     */
    private void savePageDimSelect() {
        // Replaces the saved picks: all bcm_isspagedimselect records for this scheme and template
        // are deleted first, then one record per entry row is saved. With no entry rows, only the
        // delete happens.
        DynamicObjectCollection dcs = getModel().getEntryEntity(entryentity);
        List<DynamicObject> list = new ArrayList<>(10);
        long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        String templateId = (String) getView().getFormShowParameter().getCustomParam("templateId");
        QFilter schemeQF = new QFilter("scheme", "=", schemeId);
        QFilter templateQF = new QFilter("template", "=", LongUtil.toLong(templateId));
        DeleteServiceHelper.delete("bcm_isspagedimselect", new QFilter[]{schemeQF, templateQF});
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("bcm_isspagedimselect");
                // The dimension is read from the member's own record in the row's pagedim entity,
                // not from rowToId.
                saveObj.set("dimension", DataCollectUtil.getDim(dy.getDynamicObject("member").getLong("id"), dy.getString("pagedim")).getDynamicObject("dimension"));
                saveObj.set("member", dy.getDynamicObject("member").getLong("id"));
                saveObj.set("memnumber", dy.getDynamicObject("member").getString("number"));
                saveObj.set("template", templateId);
                saveObj.set("scheme", schemeId);
                saveObj.set("model", modelId);
                list.add(saveObj);
            }
            // Saved in one call, using the type of the first new object for the whole list.
            SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
        }
    }

    /**
     * 反序列化缓存
     */
    private void deserial() {
        // Each map is replaced only when its cached string is non-empty; otherwise the in-memory
        // field is kept.
        try {
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowToIdCacheKey))) {
                rowToId = JSONUtils.cast(this.getPageCache().get(rowToIdCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowToNameCacheKey))) {
                rowToName = JSONUtils.cast(this.getPageCache().get(rowToNameCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(propertysCacheKey))) {
                propertys = JSONUtils.cast(this.getPageCache().get(propertysCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(nameToMemCacheKey))) {
                nameToMem = JSONUtils.cast(this.getPageCache().get(nameToMemCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowEntityCacheKey))) {
                rowEntity = JSONUtils.cast(this.getPageCache().get(rowEntityCacheKey), HashMap.class);
            }
        } catch (IOException e) {
            log.error("io error", e);
        }
    }
}
