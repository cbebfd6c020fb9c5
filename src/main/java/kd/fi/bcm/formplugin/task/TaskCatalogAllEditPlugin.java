/*
 * Drives the form for creating or editing a report-preparation task catalog: its scenario, year,
 * period and currency members plus a description. On open, afterCreateNewData sets the model, a
 * default description, picker captions and permission filters. It then fills the fields either
 * from a stored catalog and its task param, or with a next serial number and a default currency.
 * Changing year, period, scenario, currency or describe rebuilds the name by concatenation.
 * Confirm validates, then in one transaction saves catalog and param, logs, refreshes report task
 * statuses and returns the catalog id; the catalog and param fields carry the saved objects
 * between these steps.
 */
package kd.fi.bcm.formplugin.task;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.task.MyTaskServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * 报表编制任务修改维度组合新增/编辑界面
 *
 *
 */
public class TaskCatalogAllEditPlugin  extends AbstractBaseFormPlugin {

    /**
     * Catalog entity set by saveDynamicobject during confirm; click and afterDoOperation read its
     * id afterwards.
     */
    private DynamicObject catalog;


    /**
     * Task param (bcm_taskparam) that stores the catalog's dimension members; set by
     * saveDynamicobject together with catalog.
     */
    private DynamicObject param;


    private static final String YEAR ="year";

        /**
         * Dimension fields whose pickers initialize limits to leaf members and whose permissions
         * propertyChanged caches when the model changes.
         */
        private static final List<String> dimKeys = Lists.newArrayList("scenario", YEAR,"period","currency");
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String DESCRIBE = "describe";
    private static final String PERIOD = "period";
    private static final String CURRENCY = "currency";
    private static final String SCENARIO = "scenario";
    private static final String ISSYS_TASK_EXPLAIN = "issystaskexplain";
    private static final String NUMBER = "number";
    private static final String ADD_NEW = "addnew";
    private static final String CATALOG_ID = "catalogid";
    private static final String TASK_CATALOG ="taskcatalog";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelid = this.getModelId();
        // "addnew" creates a new catalog; any other value edits the catalog whose id comes in the
        // catalogid parameter.
        String actionName = (String) this.getView().getFormShowParameter().getCustomParam("actionname");
        this.getModel().setValue(MODEL, modelid);

        String dscribe = ResManager.loadKDString("报表编制任务", "TaskCatalogAllEditPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
        this.getModel().setValue(DESCRIBE,  dscribe);
        BasedataEdit fy = (BasedataEdit)this.getControl("year");
        BasedataEdit period = (BasedataEdit)this.getControl("period");
        BasedataEdit currency = (BasedataEdit)this.getControl("currency");
        // Each caption is the "name" of the model's dimension for that member tree entity.
        fy.setCaption(new LocaleString(DimensionServiceHelper.getDimensionMessage(modelid, "bcm_fymembertree", "name", "").getString("name")));
        period.setCaption(new LocaleString(DimensionServiceHelper.getDimensionMessage(modelid, "bcm_periodmembertree", "name", "").getString("name")));
        currency.setCaption(new LocaleString(DimensionServiceHelper.getDimensionMessage(modelid, "bcm_currencymembertree", "name", "").getString("name")));

        // One model filter is shared by all four pickers; setF7NoPermIds adds permissions to a
        // copy, so each picker's extra condition stays its own.
        QFilter filter = new QFilter(MODEL, "=", modelid);
        this.setF7NoPermIds("bcm_fymembertree", fy, filter);
        this.setF7NoPermIds("bcm_periodmembertree", period, filter);
        this.setF7NoPermIds("bcm_currencymembertree", currency, filter);

        BasedataEdit scenario = (BasedataEdit)this.getControl("scenario");
        scenario.setCaption(new LocaleString(DimensionServiceHelper.getDimensionMessage(modelid, "bcm_scenemembertree", "name", "").getString("name")));
        this.setF7NoPermIds("bcm_scenemembertree", scenario, filter);
        this.assemModel(actionName);
        //编辑保存前置
        this.getModel().setDataChanged(false);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("cancel", "confirm");
        // The model id arrives as a String and is kept in the page cache for the MODEL branch of
        // propertyChanged; without it no leaf restriction is set up.
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelid != null) {
            this.getPageCache().put("KEY_MODEL_ID", modelid);
            //基本维度单成员只能叶子
            Map<String, SingleF7TypeEnum>  map =new HashMap<>();
            asMapF7toType(dimKeys,SingleF7TypeEnum.LEAF,map);
            this.initSingleMemberF7(map);
        }
    }

   @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Property names not listed here need no action.
        switch (propName) {
            case MODEL:
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                // Re-caches the dimension permissions for the cached model id, which isSureReturn
                // checks in the currency branch.
                SingleMemberF7Util.cacheDimPrem(this.getPageCache(), modelId, dimKeys);
                break;
            case YEAR:
            case PERIOD:
            case SCENARIO:
            case DESCRIBE:
                this.getModel().setValue("name", this.getNameStr());
                break;
            case CURRENCY:
                // Only the first entry of the change set is examined.
                DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
                // A currency rejected against the cached permissions is cleared inside
                // beginInit/endInit, so the reset does not raise propertyChanged again; updateView
                // then refreshes the display.
                boolean isSureReturn = SingleMemberF7Util.isSureReturn(this.getPageCache(), propName, newValue, false);
                if (!isSureReturn) {
                    this.getModel().beginInit();
                    this.getModel().setValue(propName, (Object)null);
                    this.getModel().endInit();
                    this.getView().updateView();
                }

                // Runs whether or not the currency was cleared, so a rejected currency also drops
                // out of the name.
                this.getModel().setValue("name", this.getNameStr());
                break;
        }

    }

    @Override
    public String getBizEntityNumber() {
        return "bcm_taskcatalog";
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            // Empty when all fields are filled; otherwise the message for the first missing field.
            String message = this.validator();
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            String actionName = (String) this.getView().getFormShowParameter().getCustomParam("actionname");
            // The catalog and param writes, config updates, log and status refresh share this
            // transaction; any throwable marks it for rollback.
            TXHandle tx = TX.required("bcm_savaTask");
            Throwable e = null;
            try {
                this.saveDynamicobject(actionName);
                if (ADD_NEW.equals(actionName)) {
                    // Only new catalogs get their system task config here; on edit the explanation
                    // config is handled by editDefaultTaskConfig.
                    TaskUtil.saveSysTaskConfig((Boolean)getModel().getValue(ISSYS_TASK_EXPLAIN), catalog, param);
                }
                //取任务分类ID
                Long taskCatalogId = catalog.getLong("id");
                this.writeSuccessLog(ResManager.loadKDString("保存", "TaskCatalogAllEditPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]), this.catalog.getString(NUMBER));
                QFilter qfCatalog = new QFilter(TASK_CATALOG, "=", taskCatalogId);
                // The task type is compared as the string form of the REPORT value.
                QFilter qfTaskType = new QFilter("tasktype","=",TaskTypeEnum.REPORT.getValue()+"");
                DynamicObjectCollection reportTasks =QueryServiceHelper.query("bcm_taskconfig","id",new QFilter[]{qfCatalog,qfTaskType});
                // Refreshes status records of the report-type task configs belonging to this
                // catalog.
                MyTaskStatusHelper.refreshTaskStatusRecord(reportTasks);
                this.getView().returnDataToParent(this.catalog.getLong("id"));
            }catch (Throwable e1){
                // Keeping the failure lets finally attach an error from tx.close as suppressed
                // instead of replacing it.
                e=e1;
                tx.markRollback();
                throw e1;
            } finally {
               if (tx!=null){
                   if (e!=null){
                       try{
                           tx.close();
                       }catch (Throwable e1){
                           e.addSuppressed(e1);
                       }
                   }else {
                       tx.close();
                   }
               }
            }
            // Reached only when the transaction closed without an exception.
            this.getView().close();
        } else {
            // Any other clicked key, such as cancel, closes without saving.
            this.getView().close();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
        // Returns the catalog id only for a Save operation whose validation succeeded.
        if (e.getSource() instanceof Save && issuccess){
            this.getView().returnDataToParent(this.catalog.getLong("id"));
            this.getView().close();
        }

    }

    private void assemModel(String actionName) {
        if (!ADD_NEW.equals(actionName)) {
            // In edit mode catalogid must be present; it is unboxed straight to long.
            long catalogid = (Long) this.getView().getFormShowParameter().getCustomParam(CATALOG_ID);
            // Loads only the number, name, describe and issystaskexplain fields of the stored
            // catalog.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogid, "bcm_taskcatalog", new StringBuilder().append(NUMBER).append(",").append("name").append(",").append(DESCRIBE).append(",").append(ISSYS_TASK_EXPLAIN).toString());
            QFilter filter = new QFilter("taskcatalog.id", "=", catalogid);
            // The task param is found through its link to the catalog id.
            DynamicObject param = BusinessDataServiceHelper.loadSingle("bcm_taskparam", MyTaskServiceHelper.getTaskParamSelector(), new QFilter[]{filter});
            this.getModel().setValue(NUMBER, dy.getString(NUMBER));
            this.getModel().setValue("name", dy.getString("name"));
            this.getModel().setValue(DESCRIBE, dy.getString(DESCRIBE));
            this.getModel().setValue(ISSYS_TASK_EXPLAIN, dy.get(ISSYS_TASK_EXPLAIN));
            this.getModel().setValue(YEAR, param.getDynamicObject(YEAR));
            this.getModel().setValue(PERIOD, param.getDynamicObject(PERIOD));
            this.getModel().setValue(CURRENCY, param.getDynamicObject(CURRENCY));
            this.getModel().setValue(SCENARIO, param.getDynamicObject(SCENARIO));
        }else {
            // A new catalog gets the next serial number for the model, and its currency defaults
            // to the EC member when this model has one.
            this.getModel().setValue(NUMBER, TaskUtil.getSeriaNextNumber(getModelId()));
            Long id = TaskUtil.getIdByNumAndModel(CurrencyEnum.EC.getNumber(),getModelId(),"bcm_currencymembertree");
            if (Objects.nonNull(id)){
                this.getModel().setValue(CURRENCY,id);
                // The name is rebuilt now so it already contains the default currency.
                this.getModel().setValue("name",this.getNameStr());
            }
        }
    }

    private void saveDynamicobject(String actionName) {
        if (!ADD_NEW.equals(actionName)) {
            // catalogid is read through toString and parsed, so both numeric and string parameters
            // are accepted.
            String catalogid = this.getView().getFormShowParameter().getCustomParam(CATALOG_ID).toString();
            this.catalog = BusinessDataServiceHelper.loadSingle(Long.valueOf(catalogid), "bcm_taskcatalog");
            // The stored explanation flag is captured before assemDynamicObject overwrites it, so
            // editDefaultTaskConfig can detect a toggle.
            boolean flag = this.catalog.getBoolean(ISSYS_TASK_EXPLAIN);
            QFilter filter = new QFilter("taskcatalog.id", "=", Long.valueOf(catalogid));
            this.param = BusinessDataServiceHelper.loadSingle("bcm_taskparam", MyTaskServiceHelper.getTaskParamSelector(), new QFilter[]{filter});
            this.assemDynamicObject(this.catalog, this.param);
            DimensionServiceHelper.assemModifyField(this.catalog);
            Object[] objs = BusinessDataWriter.save(this.catalog.getDataEntityType(), new Object[]{this.catalog});
                BusinessDataWriter.save(this.param.getDataEntityType(), new Object[]{this.param});
                this.editDefaultTaskConfig(flag);

            // The saved catalog id is also kept in the page cache under "catalog".
            this.getPageCache().put("catalog", ((DynamicObject)objs[0]).getString("id"));
        } else {
            this.catalog = BusinessDataServiceHelper.newDynamicObject("bcm_taskcatalog");
            this.param = BusinessDataServiceHelper.newDynamicObject("bcm_taskparam");
            // A global id is assigned before the first save, so the catalog has its id from the
            // start.
            this.catalog.set("id", DBServiceHelper.genGlobalLongId());
            this.assemDynamicObject(this.catalog, this.param);
            DimensionServiceHelper.initObject4BaseInfo(this.catalog);
            Object[] objs = BusinessDataWriter.save(this.catalog.getDataEntityType(), new Object[]{this.catalog});
            // The saved instance replaces catalog, so the param link and later id reads use the
            // persisted object.
            this.catalog = (DynamicObject)objs[0];
            // The param can be linked only after the catalog is saved, which fixes the write order
            // catalog first, param second.
            this.param.set(TASK_CATALOG, this.catalog);
            BusinessDataWriter.save(this.param.getDataEntityType(), new Object[]{this.param});
            this.getPageCache().put("catalog", ((DynamicObject)objs[0]).getString("id"));
        }

    }

    /**
     * Copies form values into both entities; it leaves the id and the param's taskcatalog link
     * untouched.
     */
    private void assemDynamicObject(DynamicObject newCatalog, DynamicObject newParam) {
        newCatalog.set(NUMBER, this.getModel().getValue(NUMBER));
        newCatalog.set("name", this.getModel().getValue("name"));
        newCatalog.set(MODEL, this.getModel().getValue(MODEL));
        newCatalog.set(DESCRIBE, this.getModel().getValue(DESCRIBE));
        newCatalog.set(ISSYS_TASK_EXPLAIN, this.getModel().getValue(ISSYS_TASK_EXPLAIN));
        newCatalog.set("copyfrom",newCatalog);
        newParam.set(YEAR, this.getModel().getValue(YEAR));
        newParam.set(PERIOD, this.getModel().getValue(PERIOD));
        newParam.set(CURRENCY, this.getModel().getValue(CURRENCY));
        newParam.set(SCENARIO, this.getModel().getValue(SCENARIO));
    }

    /**
     * Checks scenario, year, period, currency and describe in that order and returns the message
     * for the first null one.
     */
    private String validator() {
        if (this.getModel().getValue(SCENARIO) == null) {
            return ResManager.loadKDString("\"情景\"不可为空。", "TaskCatalogAllEditPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
        } else if (this.getModel().getValue(YEAR) == null) {
            return ResManager.loadKDString("\"财年\"不可为空。", "TaskCatalogAllEditPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
        } else if (this.getModel().getValue(PERIOD) == null) {
            return ResManager.loadKDString("\"期间\"不可为空。", "TaskCatalogAllEditPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);
        } else if (this.getModel().getValue(CURRENCY) == null) {
            return ResManager.loadKDString("\"币别\"不可为空。", "TaskCatalogAllEditPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
        } else {
            return this.getModel().getValue(DESCRIBE) == null ? ResManager.loadKDString("\"描述\"不可为空。", "TaskCatalogAllEditPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]) : "";
        }
    }

    /**
     * Concatenates without separators, and any empty field contributes an empty string.
     */
    private String getNameStr() {
        String yearName = this.getModel().getValue(YEAR) != null ? ((DynamicObject)this.getModel().getValue(YEAR)).getString("name") : "";
        String periodName = this.getModel().getValue(PERIOD) != null ? ((DynamicObject)this.getModel().getValue(PERIOD)).getString("name") : "";
        String currencyName = this.getModel().getValue(CURRENCY) != null ? ((DynamicObject)this.getModel().getValue(CURRENCY)).getString("name") : "";
        String scenarioName = this.getModel().getValue(SCENARIO) != null ? ((DynamicObject)this.getModel().getValue(SCENARIO)).getString("name") : "";
        // A cleared describe adds an empty string, like a missing member.
        String describeText = this.getModel().getValue(DESCRIBE) != null ? this.getModel().getValue(DESCRIBE).toString() : "";
        // Order is year, period, scenario, currency, describe; for example "Y1", "M1", "S", "C"
        // and "D" give "Y1M1SCD".
        return yearName + periodName + scenarioName + currencyName + describeText;
    }

    /**
     * dyflag is the explanation flag the catalog had before this save.
     */
    private void editDefaultTaskConfig(boolean dyflag) {
        // Level 0 selects the root config of this catalog; the second lookup uses the same catalog
        // filter to find the config numbered rootparam.
        QFilter filter1 = new QFilter("level", "=", 0);
        QFilter filter2 = new QFilter(TASK_CATALOG, "=", this.getView().getFormShowParameter().getCustomParam(CATALOG_ID));
        DynamicObject root = BusinessDataServiceHelper.loadSingle("bcm_taskconfig", new StringBuilder().append("name").append(",").append("modifytime").append(",").append("modifier").toString(), new QFilter[]{filter1, filter2});
        filter1 = new QFilter(NUMBER, "=", "rootparam");
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bcm_taskconfig", new StringBuilder().append("name").append(",").append("modifytime").append(",").append("modifier").toString(), new QFilter[]{filter1, filter2});
        root.set("name", this.getModel().getValue("name"));
        DimensionServiceHelper.assemModifyField(root);
        // The rootparam name is the member names in name order but without the description;
        // validator has ensured all four are set.
        param.set("name", ((DynamicObject)this.getModel().getValue(YEAR)).getString("name") + ((DynamicObject)this.getModel().getValue(PERIOD)).getString("name") + ((DynamicObject)this.getModel().getValue(SCENARIO)).getString("name") + ((DynamicObject)this.getModel().getValue(CURRENCY)).getString("name"));
        DimensionServiceHelper.assemModifyField(param);
        SaveServiceHelper.save(new DynamicObject[]{root, param});
        boolean modelFlag = (boolean)this.getModel().getValue(ISSYS_TASK_EXPLAIN);
        // Acts only when the explanation flag was toggled: switching it on creates the
        // rootdiscribe config under the root, switching it off deletes the existing one.
        if (modelFlag != dyflag) {
            if ((boolean)this.getModel().getValue(ISSYS_TASK_EXPLAIN) == true) {
                // The new rootdiscribe config hangs under the root config id and belongs to this
                // catalog.
                TaskUtil.saveDefaultTaskConf(this.catalog, ResManager.loadKDString("任务说明", "TaskCatalogAllEditPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]), "rootdiscribe", root.getLong("id"), "root.rootdiscribe", 1, 1, this.catalog.getLong("id"), 2, true);
            } else {
                filter1 = new QFilter(NUMBER, "=", "rootdiscribe");
                DynamicObject rootdiscribe = BusinessDataServiceHelper.loadSingle("bcm_taskconfig", "id", new QFilter[]{filter1, filter2});
                BusinessDataWriter.delete(rootdiscribe.getDataEntityType(), new Object[]{rootdiscribe.getLong("id")});
            }
        }

    }

    /**
     * Restricts the F7 of the given member entity to the members readable or writable by the current user.
     */
    private void setF7NoPermIds(String entityType, BasedataEdit basedata, QFilter filter) {
        // The model field holds an entity here, so its id is read from it.
        long modelId = ((DynamicObject)this.getModel().getValue(MODEL)).getLong("id");
        Map<String, DynamicObject> dimMap = MemberReader.getDimDyoByModelId(modelId);
        // Picks the first dimension of the model whose member model equals the given member tree
        // entity.
        Optional<Long> dimIdOpt = dimMap.values().stream().filter((dy) -> {
            return Objects.equals(dy.getString("membermodel"), entityType);
        }).map((dy) -> {
            return dy.getLong("id");
        }).findFirst();
        // When no dimension matches, only the model filter applies.
        if (!dimIdOpt.isPresent()) {
            basedata.setQFilter(filter);
        } else {
            // The permission filter is added to a copy of the caller's QFilter, so the filter shared
            // by the pickers keeps only the model condition.
            filter = filter.copy().and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimIdOpt.get(), entityType, "id"));
            basedata.setQFilter(filter);
        }

    }
}
