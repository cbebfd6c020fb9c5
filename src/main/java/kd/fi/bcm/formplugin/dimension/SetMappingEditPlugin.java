/*
 * Backs the edit form for a mapping that pairs source basedata types ("config") with dimensions of
 * one model, row by row in an entry grid. Field lookups are narrowed in beforeF7Select, and
 * clicking "member" opens a single-member picker whose result closedCallBack writes back into the
 * selected row. On Save, beforeDoOperation enforces one mapping per model, checks each row through
 * checkMappings and rejects repeated config/dimension pairs. It also records in the page cache
 * whether the mapping is new, which afterDoOperation reads to choose its log text. propertyChanged
 * clears row values that depend on a changed model or dimension.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.MapUtils;

public class SetMappingEditPlugin extends AbstractBaseListPlugin
{
    private static final String MEMBER = "member";
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Routes lookups on the dimension and config fields through beforeF7Select, and sends clicks
     * on the member field to click.
     */
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        BasedataEdit dimension = (BasedataEdit) getControl("dimension");
        BasedataEdit config = (BasedataEdit) getControl("config");
        dimension.addBeforeF7SelectListener(this::beforeF7Select);
        config.addBeforeF7SelectListener(this::beforeF7Select);
        addClickListeners(new String[]{"member"});
    }

    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // The report type follows the current business application's enum index and is then
        // disabled, so a new mapping cannot be given a different type.
        getModel().setValue("reporttype", ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getOIndex());
        getView().setEnable(Boolean.valueOf(false), new String[]{"reporttype"});
    }

    public void click(EventObject evt)
    {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only "member" is handled; the key is passed on because it becomes the picker's action
        // id, which closedCallBack uses as the field to write.
        switch (key) {
            case "member":
                showSingleF7(key);
                break;
        }
    }

    /**
     * Works on the first selected grid row, so at least one row must be selected when the member
     * field is clicked.
     */
    private void showSingleF7(String key)
    {
        long modelId = getModelId();
        EntryGrid grid = (EntryGrid) getControl("entryentity");
        DynamicObject obj = getModel().getEntryRowEntity("entryentity", grid.getSelectRows()[0]);
        long dimensionId = obj.getLong("dimension.id");
        String dimNumber = obj.getString("dimension.number");
        // A zero id means no model or dimension has been chosen yet, so the picker is not opened.
        if ((modelId == 0L) || (dimensionId == 0L)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "SetMappingEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Intercompany and currency rows take no specific member; their values come through the
        // mapping source alone.
        if (DimEntityNumEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber)) {
            getView().showTipNotification(ResManager.loadKDString("往来组织不支持指定维度成员。", "SetMappingEditPlugin_15", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (DimEntityNumEnum.CURRENCY.getNumber().equalsIgnoreCase(dimNumber)) {
            getView().showTipNotification(ResManager.loadKDString("币别不支持指定维度成员。", "SetMappingEditPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), Long.valueOf(modelId), Long.valueOf(dimensionId), key, null, true, SingleF7TypeEnum.CUSTOM);
        f7.setFormId("bcm_singlemember_float");
        Map<String, Object> customData = f7.getCustomData();
        // An empty or null custom-data map is replaced with a fresh one so the options below can
        // be put into it.
        if (MapUtils.isEmpty(customData)) {
            customData = Maps.newHashMap();
        }
        // The consolidation-scheme option is offered only when the row's dimension is the entity
        // dimension.
        if (!DimEntityNumEnum.ENTITY.getNumber().equalsIgnoreCase(dimNumber)) {
            customData.put("isShowCslScheme", "false");
        }
        // Shared members are excluded and the whole member tree is offered.
        customData.put("isContainShare", Boolean.valueOf(false));
        customData.put("isAll", Boolean.valueOf(true));
        f7.setCustomData(customData);

        f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
        // Naming this class as the callback target is what makes closedCallBack receive the picked
        // member.
        f7.setCallBackClassName(getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();
    }

    /**
     * The action id is the field key given to the picker ("member"), so the chosen member's number
     * is written into that field on the first selected row. A null return, as when the picker is
     * closed without a choice, leaves the row unchanged.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        DynamicObject result = (DynamicObject)closedCallBackEvent.getReturnData();
        if (result != null) {
            EntryGrid eg = (EntryGrid)getControl("entryentity");
            getModel().setValue(actionId, result.get("number"), eg.getSelectRows()[0]);
        }
    }

    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        // The consolidation-scheme column is shown after every data bind; propertyChanged controls
        // whether it can be edited.
        getView().setVisible(Boolean.valueOf(true), new String[] { "cslscheme" });
    }

    public void beforeF7Select(BeforeF7SelectEvent event)
    {
        String key = ((BasedataEdit)event.getSource()).getKey();
        // Model lookup starts from ModelUtil's filters and further limits ids to models with the
        // given permission item; an empty id list adds no id filter, leaving only the base
        // filters.
        if ("model".equals(key)) {
            List<QFilter> qf = ModelUtil.getModelFilter(getView());
            String appNum = isCM() ? ApplicationTypeEnum.CM.getAppnum() : ApplicationTypeEnum.RPT.getAppnum();
            List<Long> modelIds = ModelUtil.getParPermItemModels(getView().getEntityId(), appNum, "3E7+2X6S09FC");
            if (modelIds.size() > 0) {
                qf.add(new QFilter("id", "in", modelIds));
            }
            event.setCustomQFilters(qf);
        }
        else if ("dimension".equals(key)) {
            // Dimensions belong to a model, so the lookup is cancelled with a tip until a model is
            // picked.
            if (Objects.isNull(getModel().getValue("model"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin", new Object[0]), Integer.valueOf(1000));
                event.setCancel(true);
                return;
            }

            // These dimensions are excluded from the lookup, so they cannot be chosen as mapping
            // targets.
            List<String> filterDimNum = Lists.newArrayList(new String[] { DimEntityNumEnum.YEAR
                    .getNumber(), DimEntityNumEnum.PERIOD
                    .getNumber(), DimEntityNumEnum.PROCESS
                    .getNumber(), DimEntityNumEnum.SCENARIO
                    .getNumber(), DimEntityNumEnum.AUDITTRIAL
                    .getNumber(), DimEntityNumEnum.CHANGETYPE
                    .getNumber(), DimEntityNumEnum.MULTIGAAP
                    .getNumber(), DimEntityNumEnum.DATASORT
                    .getNumber(), DimEntityNumEnum.DATETYPE
                    .getNumber(), DimEntityNumEnum.MYCOMPANY
                    .getNumber(), DimEntityNumEnum.METRIC
                    .getNumber() });

            QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
            qf.and("number", "not in", filterDimNum);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The model and exclusion filter is added to any filters already on the control, and
            // the list is sorted by dseq.
            List<QFilter> qFilterList = ((BasedataEdit)getControl("dimension")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.add(qf);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq"));
        }
        else if ("config".equals(key)) {
            // Config choices are limited to those whose source equals the header's source value.
            event.addCustomQFilter(new QFilter("source", "=", getModel().getValue("source")));
        }
    }

    // Validates that the mapping source fits the dimension and that organization views agree with other mappings
    private void checkMappings(BeforeDoOperationEventArgs args, String configNumber, String dimNumber, long cslscheme)
    {
        // The first four checks each return after their first failure. An organization source
        // needs a nonzero organization view id.
        if (("bos_org".equals(configNumber)) && (cslscheme == 0L)) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("组织映射源必须配置组织视图。", "SetMappingEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Organization source and entity dimension must pair both ways. For example, config
        // bos_org on the Account dimension fails here, and so does bd_accountview on the Entity
        // dimension, because Entity requires bos_org.
        if ((("bos_org".equals(configNumber)) && (!DimEntityNumEnum.ENTITY.getNumber().equals(dimNumber))) || ((DimEntityNumEnum.ENTITY
                .getNumber().equals(dimNumber)) && (!"bos_org".equals(configNumber)))) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("组织映射源只能配置组织维度。", "SetMappingEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Account source and account dimension are tied the same two-way way.
        if ((("bd_accountview".equals(configNumber)) && (!DimEntityNumEnum.ACCOUNT.getNumber().equals(dimNumber))) || ((DimEntityNumEnum.ACCOUNT
                .getNumber().equals(dimNumber)) && (!"bd_accountview".equals(configNumber)))) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("科目映射源只能配置科目维度。", "SetMappingEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Currency source and currency dimension are tied the same two-way way.
        if ((("bd_currency".equals(configNumber)) && (!DimEntityNumEnum.CURRENCY.getNumber().equals(dimNumber))) || ((DimEntityNumEnum.CURRENCY
                .getNumber().equals(dimNumber)) && (!"bd_currency".equals(configNumber)))) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("币别映射源只能配置币别维度。", "SetMappingEditPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // An intercompany dimension accepts only sources listed in
        // DimensionImportHelper.IC_SOURCE.
        if ((!DimensionImportHelper.IC_SOURCE.contains(configNumber)) && (dimNumber.equals(DimEntityNumEnum.INTERCOMPANY.getNumber()))) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("往来组织的映射源只能是商务伙伴，客户，供应商。", "SetMappingEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        // Loads every other mapping in the same model, excluding this one by id. Any of their
        // bos_org entries with a different organization view cancels the save, so all organization
        // mappings in a model share one view.
        if ("bos_org".equals(configNumber)) {
            DynamicObject model = (DynamicObject)getModel().getValue("model");
            long mappingId = ((Long)getModel().getValue("id")).longValue();
            QFilter filter = new QFilter("model", "=", Long.valueOf(model.getLong("id")));
            filter.and(new QFilter("id", "!=", Long.valueOf(mappingId)));
            DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_bdmapping", "id,entryentity.config,cslscheme", new QFilter[] { filter });
            if (Objects.isNull(dyns)) {
                return;
            }
            for (DynamicObject dyn : dyns) {
                DynamicObjectCollection doc = (DynamicObjectCollection)dyn.get("entryentity");
                for (DynamicObject d : doc) {
                    if ("bos_org".equals(d.get("config.number"))
                            && cslscheme != ((Long)d.get("cslscheme.id")).longValue()) {
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("其他映射关系方案已经配置了不同的组织视图。", "SetMappingEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Save validation runs in order: one mapping per model for new records, then per-row
     * source/dimension checks, then uniqueness of config/dimension pairs.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        super.beforeDoOperation(args);
        if ((args.getSource() instanceof Save)) {
            DynamicObject model = (DynamicObject)getModel().getValue("model");
            long mappingId = ((Long)getModel().getValue("id")).longValue();
            // Newness is judged by whether this id is already stored. It is cached now because,
            // once the save has run, the record always exists and afterDoOperation could no longer
            // tell.
            boolean isNew = !QueryServiceHelper.exists("bcm_bdmapping", Long.valueOf(mappingId));
            getPageCache().put("isNewMapping", String.valueOf(isNew));
            // A model may hold only one mapping. A new record is rejected when another mapping
            // already uses the same model.
            if ((isNew) && (model != null)) {
                QFilter filter = new QFilter("model", "=", Long.valueOf(model.getLong("id")));
                filter.and(new QFilter("id", "!=", Long.valueOf(mappingId)));
                if (QueryServiceHelper.exists("bcm_bdmapping", new QFilter[] { filter })) {
                    getView().showTipNotification(ResManager.loadKDString("该体系已存在映射关系。", "SetMappingEditPlugin_18", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

            DynamicObjectCollection records = getModel().getEntryEntity("entryentity");
            Set<String> uniqSet = new HashSet<>(10);
            // Rows missing either config or dimension are skipped entirely, so they take part in
            // neither checkMappings nor the duplicate check.
            for (DynamicObject dy : records) {
                String configNumber = dy.getString("config.number");
                String dimNumber = dy.getString("dimension.number");
                if ((!StringUtils.isEmpty(configNumber)) && (!StringUtils.isEmpty(dimNumber)))
                {
                    checkMappings(args, configNumber, dimNumber, dy
                            .getLong("cslscheme.id"));
                    // Pairs are keyed like "bos_org-->Entity"; a second row with the same key
                    // makes add return false and cancels the save.
                    String key = configNumber + "-->" + dimNumber;
                    if (!uniqSet.add(key)) {
                        args.setCancel(true);
                        getView().showTipNotification(ResManager.loadKDString("映射组合存在重复，请保持唯一。", "SetMappingEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Runs only after a Save whose validation succeeded.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args)
    {
        super.afterDoOperation(args);
        if ((args.getSource() instanceof Save)) {
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if (isSuccess) {
                // After the first successful save, report type, model, number and source are
                // locked.
                getView().setEnable(Boolean.valueOf(false), new String[] { "reporttype", "model", "number", "source" });
                // Any cached value other than "false", including a missing one, is logged as an
                // add; only "false" is logged as a modify.
                if (!"false".equals(getPageCache().get("isNewMapping"))) {
                    writeLog(ResManager.loadKDString("新增", "SetMappingEditPlugin_2", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("新增映射关系成功。", "SetMappingEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
                } else {
                    writeLog(ResManager.loadKDString("修改", "SetMappingEditPlugin_19", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("修改映射关系成功。", "SetMappingEditPlugin_20", "fi-bcm-formplugin", new Object[0]));
                }
                // Clears the shared dimension-basedata mapping cache so later reads pick up the
                // saved mapping.
                GlobalCacheServiceHelper.invalidateCacheByKey("dim-basedata-mapping");
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e)
    {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The chosen member belongs to the old dimension, so it is cleared on every dimension
        // change, including a change to empty.
        if ("dimension".equals(name)) {
            getModel().setValue("member", null);
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }
            String number = newValue.getString("number");
            // Only the Entity dimension uses an organization view. Other dimensions have the view
            // cleared and are not re-enabled here.
            if ("Entity".equals(number)) {
                getView().setEnable(Boolean.valueOf(true), new String[] { "cslscheme" });
            } else {
                getModel().setValue("cslscheme", null);
            }
        }
        else if ("model".equals(name)) {
            // Config, dimension, member and view all depend on the model, so changing the model
            // blanks them on every grid row by index.
            EntryGrid grid = (EntryGrid)getView().getControl("entryentity");
            DynamicObjectCollection records = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < records.size(); i++) {
                grid.getModel().setValue("config", null, i);
                grid.getModel().setValue("dimension", null, i);
                grid.getModel().setValue("member", null, i);
                grid.getModel().setValue("cslscheme", null, i);
            }
        }
    }
}
