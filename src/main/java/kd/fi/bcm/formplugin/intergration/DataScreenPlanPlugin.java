/*
 * Lets users of one model edit their saved data collection plans (bcm_datacollectplan) as grid
 * rows. Each row holds a name, organization, template catalog and template selections, execution
 * statuses, a visibility scope and, for scope "2", a permission class. afterCreateNewData fills
 * the grid from the plans the user may see and locks rows the user may not change, while property
 * and entry events keep the permclass cell enabled only on scope "2" rows and mark the page cache
 * as changed. The OK button runs operaPlans, which checks the rows, then deletes, updates and
 * inserts plans and saves permission class links in one transaction before returning true to the
 * parent. The page cache flags "save", "close" and "ischange" decide whether closing asks for
 * confirmation.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.output.MiddleLibOutPut;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Acts as its own F7 listener, so one beforeF7Select narrows the lookups of all four base data
 * fields by the model id read from the form's custom parameters.
 */
public class DataScreenPlanPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {
    /**
     * The logger is obtained for MiddleLibOutPut's class, so entries written here carry that
     * class's name.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MiddleLibOutPut.class);
    /**
     * Serves both as the key of the grid's row count in the bound entry data and as a page cache
     * key.
     */
    private static final String ROWCOUNT = "rowcount";
    /**
     * Serves as the confirm callback id and as the page cache flag set once the user agrees to
     * discard changes, so the second close passes beforeClosed.
     */
    private static final String CLOSE = "close";
    /**
     * Only read as a page cache key; operaPlans writes the literal "save" under it after a
     * successful save.
     */
    private static final String SAVE = "save";
    /**
     * Serves as the grid field key, the clickable control key and the close callback action id of
     * the status form.
     */
    private static final String EXECSTATUS = "execstatus";
    public static final String ENTRYENTITY = "entryentity";

    /**
     * Registers this plugin as the before-F7 listener of the four lookup fields and listens for
     * clicks on the two buttons and the execstatus control.
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit organization = this.getControl("entity");
        BasedataEdit catalog = this.getControl("catalog");
        BasedataEdit template = this.getControl("template");
        BasedataEdit permclass = this.getControl("permclass");
        organization.addBeforeF7SelectListener(this);
        catalog.addBeforeF7SelectListener(this);
        template.addBeforeF7SelectListener(this);
        permclass.addBeforeF7SelectListener(this);
        // Batch fill is off for permclass; the picked class is written by closedCallBack, which
        // takes only the first returned row, into the current grid row.
        permclass.setF7BatchFill(Boolean.FALSE);
        this.addClickListeners("btn_ok", "btn_cancel", EXECSTATUS);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Applies the helper's permission class filter for the current model to the permclass
        // lookup.
        PermClassEntityHelper.setPermClassFilter(this.getControl("permclass"), this.getmodelId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // The row count comes from the grid's bound entry data; confirmCallBack drops this cache
        // entry again when the user agrees to close without saving.
        int rowcount = (Integer)entryGrid.getEntryData().getData().get(ROWCOUNT);
        if(rowcount != 0) {
            this.getView().getPageCache().put("rowcount", ROWCOUNT);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                operaPlans();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            case EXECSTATUS:
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_execstatus");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, EXECSTATUS));
                this.getView().showForm(formShowParameter);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if("scope".equals(propName)) {
            // Only the first change of the set is read, which gives the affected grid row.
            ChangeData data = e.getChangeSet()[0];
            int index = data.getRowIndex();
            // Scope "2" needs a permission class; any other scope clears the row's permclass
            // before disabling it, so no class stays on a row whose scope no longer uses it.
            if("2".equals(data.getNewValue())) {
                this.getView().setEnable(Boolean.TRUE,index, "permclass");
            } else {
                this.getModel().setValue("permclass", null,index);
                this.getView().setEnable(Boolean.FALSE,index, "permclass");
            }
        }
        // Every property change, not only scope, sets ischange, which beforeClosed checks.
        this.getView().getPageCache().put("ischange", "true");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        // Row indexes change once rows are deleted, so the permclass enable state is recomputed
        // for every remaining row from that row's own scope.
        if("deleteentry".equals(operationKey)) {
            this.getView().getPageCache().put("ischange", "true");
            DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
            int index = 0;
            for (DynamicObject one : data) {
                if ("2".equals(one.getString("scope"))) {
                    this.getView().setEnable(Boolean.TRUE, index, "permclass");
                } else {
                    this.getView().setEnable(Boolean.FALSE, index, "permclass");
                }
                index ++;
            }
        } else if("newentry".equals(operationKey)) {
            EntryGrid entry = this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                DynamicObject dy = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);
                if(!"2".equals(dy.getString("scope"))) {
                    this.getView().setEnable(Boolean.FALSE, selectRow, "permclass");
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Asks only when the form was neither saved nor confirmed closed and a property change or
        // row deletion set ischange. The close is cancelled, and confirmCallBack closes again
        // after Yes with the CLOSE flag set, so this check passes the second time.
        if(this.getView().getPageCache().get(SAVE) == null && this.getView().getPageCache().get(CLOSE) == null
                && this.getView().getPageCache().get("ischange") != null) {
            this.getView().showConfirm(ResManager.loadKDString("修改不会保存，确认关闭窗口。", "DataScreenPlanPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo , new ConfirmCallBackListener(CLOSE, this));
            e.setCancel(true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(source instanceof DeleteEntry) {
            long userId = this.getUserId();
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(getmodelId()));
            if(isAdmin) {
                return;
            }
            EntryGrid entry = this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            Set<Long> readOnlyIds = DataCollectUtil.getOnlyReadPermSceenIds(getmodelId());
            for (int selectRow : selectRows) {
                DynamicObject dy = this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow);
                long creator = dy.getLong("creator");
                String scope = dy.getString("scope");
                // Deletion is refused when a selected row is not scope "2" and was created by
                // another user, or is scope "2" and among the plans the user may only read.
                // Creator 0 marks a row not yet saved, which anyone may delete. The first refused
                // row cancels the whole operation, e.g. selecting one's own row together with
                // another user's scope "0" row deletes neither.
                if((!"2".equals(scope) && creator != 0 && userId != creator)
                        || ("2".equals(scope) && readOnlyIds.contains(dy.getLong("id")))) {
                    String planname = dy.getString("planname");
                    String msg = String.format(ResManager.loadKDString("%s 方案, 仅创建者或体系管理员或有写入权限可删除。", "DataScreenPlanPlugin_9", "fi-bcm-formplugin", new Object[0]), planname);
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer to the discard prompt closes; setting CLOSE first keeps beforeClosed
        // from asking again.
        if(CLOSE.equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            this.getView().getPageCache().remove(ROWCOUNT);
            this.getView().getPageCache().put(CLOSE, CLOSE);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        if(returnData != null) {
            if(EXECSTATUS.equals(actionId)) {
                // The status form returns a JSON list of status numbers; getExecStatus turns it
                // into the ";"-joined text kept in the current row, and an empty list leaves the
                // row unchanged.
                List<Integer> execStatus = JSON.parseObject(returnData.toString(), List.class);
                StringBuilder stringBuilder = new StringBuilder();
                if(execStatus.size()>0) {
                    getExecStatus(execStatus, stringBuilder);
                    this.getModel().setValue(EXECSTATUS, stringBuilder.toString(), currentRowIndex);
                }
            } else if("permclass".equals(actionId)) {
                // The permclass lookup returns the selected list rows; only the first one's
                // primary key goes into the current row, and an empty selection keeps the old
                // value.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                if(rows.isEmpty()) {
                    return;
                }
                this.getModel().setItemValueByID("permclass", rows.get(0).getPrimaryKeyValue(), this.getModel().getEntryCurrentRowIndex("entryentity"));
            }

        }
    }

    /**
     * Checks the rows the user may write, then syncs bcm_datacollectplan with them: a row whose id
     * matches a loaded plan updates it, a row with id 0 becomes a new plan, and loaded plans
     * matched by no row are deleted. Any failed check shows a message and returns before anything
     * is written, leaving the form open.
     */
    private void operaPlans() {
        DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
        Long userId = LongUtil.toLong(RequestContext.get().getUserId());
        Long modelId = getmodelId();
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
        // Admins write back every grid row.
        List<DynamicObject> dataLists = datas;
        // For non-admins this loads their own plans and the scope "2" plans they may write. Any
        // loaded plan not matched by a grid row below gets deleted, so the row filter below is
        // scoped by these plans, or other users' plans would be removed.
        DynamicObject[] existPlans = queryExistPlans(isAdmin, userId);
        if(!isAdmin) {
            // Non-admins only write back rows they created, new rows whose creator is still 0,
            // and rows of the writable plans loaded above. Other rows are left out entirely, so
            // they are neither updated nor counted in the in-grid duplicate-name check.
            Set<Long> existIds = Arrays.stream(existPlans).map(e->e.getLong("id")).collect(Collectors.toSet());
            dataLists = datas.stream().filter(e->e.getLong("creator") == userId || e.getLong("creator") == 0
                    || existIds.contains(e.getLong("id"))).collect(Collectors.toList());
        }
        List<Pair<DynamicObject, DynamicObject>> updatePlans = new ArrayList<>(16);
        List<Pair<DynamicObject, DynamicObject>> addPlans = new ArrayList<>(16);
        List<String> nameList = new ArrayList<>(16);
        // With no plan loaded and no row to write there is nothing to sync, so the form closes
        // without returning data to the parent.
        if(existPlans.length == 0 && dataLists.isEmpty()) {
            this.getView().close();
            return;
        }
        // Starts with every loaded plan; each matched row removes its plan, so what is left after
        // the loop is exactly the set to delete.
        Map<Long, DynamicObject> existPlanDys = Arrays.stream(existPlans).collect(Collectors.toMap(e->e.getLong("id"), e->e));
        for (DynamicObject data : dataLists) {
            // Names are compared by their locale value; nameList catches two rows with the same
            // name before any database check.
            String planName = data.getLocaleString("planname").getLocaleValue();
            if(StringUtils.isEmpty(planName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能为空。", "DataScreenPlanPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if(nameList.contains(planName)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s方案名称重复。", "DataScreenPlanPlugin_4", "fi-bcm-formplugin", new Object[0]), planName));
                return;
            }
            nameList.add(planName);
            // A row must carry at least one of organization, catalog, template or execution
            // status.
            if(data.getDynamicObjectCollection("entity").size() == 0
                    && data.getDynamicObjectCollection("catalog").size() == 0
                    && data.getDynamicObjectCollection("template").size() == 0
                    && StringUtils.isEmpty(data.getString("execstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("组织、模板分类、模板和执行状态不能全为空。", "DataScreenPlanPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String scope = data.getString("scope");
            // An empty scope is saved as "0", the same default buildEntry applies when showing
            // plans.
            scope = StringUtils.isEmpty(scope) ? "0" : scope;
            DynamicObject permclass = data.getDynamicObject("permclass");
            if("2".equals(scope) && permclass == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("可见范围为权限类时，权限类不能为空。", "DataScreenPlanPlugin_8", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Selections are stored as JSON arrays of base data ids, e.g. organizations 101 and
            // 102 become a string such as "[101,102]"; buildEntry parses these strings back into
            // the multi-select fields.
            Set<Long> entitySet = data.getDynamicObjectCollection("entity").stream().
                    map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> catalogSet = data.getDynamicObjectCollection("catalog").stream()
                    .map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> templateSet = data.getDynamicObjectCollection("template").stream()
                    .map(e -> e.getLong("fbasedataid.id")).collect(Collectors.toSet());
            String entityIds = JSON.toJSONString(entitySet);
            String catalogIds = JSON.toJSONString(catalogSet);
            String templateIds = JSON.toJSONString(templateSet);

            String execStatusStr = data.getString("execstatus");
            String execStatus = "";
            // The row text holds display values joined by ";" as getExecStatus builds them; split
            // drops the trailing empty part. Each enum value whose display value is in that list
            // contributes value.index - '0', in enum order, and the list is stored as a JSON
            // array, the same expression getExecStatus uses to map back.
            if(StringUtils.isNotEmpty(execStatusStr)) {
                List<String> statusList = Arrays.asList(execStatusStr.split(";"));
                List<Integer> status = new ArrayList<>();
                for (DataCollectRecordEnum value : DataCollectRecordEnum.values()) {
                    if(statusList.contains(value.getValue())) {
                        status.add(value.index - '0');
                    }
                }
                execStatus = JSON.toJSONString(status);
            }

            // A row with an id that matches no loaded plan, such as a plan the user may not write,
            // is skipped: neither updated nor deleted.
            long id = data.getLong("id");
            if(id != 0) {
                DynamicObject plan = existPlanDys.remove(id);
                if(plan != null) {
                    updatePlan(plan, planName, entityIds, templateIds, catalogIds, execStatus, scope);
                    // The permission class is paired only when the updated plan's scope is "2";
                    // otherwise null is paired.
                    Pair<DynamicObject, DynamicObject> one = new Pair<>(plan,
                            "2".equals(plan.getString("scope"))? data.getDynamicObject("permclass") : null);
                    updatePlans.add(one);
                }
            } else {
                // collectPlan records the current user as creator; the permission class link is
                // written separately after save through savePermClass.
                DynamicObject plan = collectPlan(modelId, planName, entityIds, templateIds, catalogIds, execStatus, scope, permclass);
                Pair<DynamicObject, DynamicObject> one = new Pair<>(plan,
                        "2".equals(plan.getString("scope"))? data.getDynamicObject("permclass") : null);
                addPlans.add(one);
            }
        }

        // Reached only when no plan was loaded and every row carries an id matching none of them,
        // so nothing is written and the form stays open.
        if(existPlanDys.isEmpty() && updatePlans.isEmpty() && addPlans.isEmpty()) {
            return;
        }
        // Delete, name checks, updates, inserts and permission class links share one transaction;
        // any exception marks it for rollback, shows its message, logs it and returns with the
        // form open, so a duplicate name found later also undoes the delete.
        try (TXHandle tx = TX.required()){
            try {
                if(!existPlanDys.isEmpty()) {
                    DeleteServiceHelper.delete("bcm_datacollectplan",
                            new QFilter("id", QCP.in, existPlanDys.keySet()).toArray());
                }
                // Names are reloaded after the delete, so they cover stored plans of the current
                // model and of model 0, including other users' plans the grid never showed, while
                // names of the plans just deleted no longer count.
                DynamicObject[] plans = queryExistPlans();
                Map<Object, Long> name2id = new HashMap<>(10);
                for (DynamicObject plan : plans) {
                    // If two stored plans share a name, the id loaded last wins in the map.
                    name2id.put(plan.getLocaleString("planname").getLocaleValue(), plan.getLong("id"));
                }
                // 重复性校验
                if(!updatePlans.isEmpty()) {
                    for (Pair<DynamicObject,DynamicObject> dy : updatePlans) {
                        String planname = dy.p1.getLocaleString("planname").getLocaleValue();
                        if (name2id.containsKey(planname)) {
                            Long id = name2id.get(planname);
                            // An updated plan may keep its own stored name but not take another
                            // stored plan's; e.g. renaming plan 5 to a name stored under plan 7
                            // throws. The map still holds the names stored before this save, so
                            // swapping the names of two plans in one save also throws.
                            if(id != dy.p1.getLong("id")) {
                                throw new KDBizException(String.format(ResManager.loadKDString("方案名称: %s 已存在。", "DataScreenPlanPlugin_6", "fi-bcm-formplugin", new Object[0]), planname));
                            }
                        }
                    }
                    List<DynamicObject> data = updatePlans.stream().map(s -> s.p1).collect(Collectors.toList());
                    SaveServiceHelper.update(data.toArray(new DynamicObject[updatePlans.size()]));
                    // Every updated plan is passed to savePermClass, with null for plans whose
                    // scope is not "2".
                    updatePlans.stream().forEach(s -> PermClassEntityHelper.savePermClass("bcm_datacollectplan", s.p1.getLong("id"),
                            modelId, s.p2));
                }
                if(!addPlans.isEmpty()) {
                    List<String> addNames = addPlans.stream().map(e->e.p1.getLocaleString("planname").getLocaleValue()).collect(Collectors.toList());
                    for (String saveName : addNames) {
                        // A new plan may not reuse any stored name, even one held by a plan being
                        // renamed in this same save, since name2id still holds the stored names.
                        if(name2id.containsKey(saveName)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("方案名称: %s 已存在。", "DataScreenPlanPlugin_6", "fi-bcm-formplugin", new Object[0]), saveName));
                        }
                    }
                    List<DynamicObject> data = addPlans.stream().map(s -> s.p1).collect(Collectors.toList());
                    SaveServiceHelper.save(data.toArray(new DynamicObject[addPlans.size()]));
                    // Only new plans of scope "2" get a link, and savePermClass reads each plan's
                    // id only after save has run.
                    addPlans.stream().filter(s->"2".equals(s.p1.getString("scope"))).forEach(s -> PermClassEntityHelper.savePermClass("bcm_datacollectplan", s.p1.getLong("id"),
                            modelId, s.p2));
                }
            } catch (Exception e) {
                tx.markRollback();
                this.getView().showErrorNotification(e.getMessage());
                log.error(ThrowableHelper.toString(e));
                return;
            }
        }
        // true tells the parent that plans were saved; the save flag lets beforeClosed close
        // without asking.
        this.getView().returnDataToParent(true);
        this.getView().getPageCache().put("save", "save");
        this.getView().close();
    }

    /**
     * Loads plans of the current model and of model 0 with no user filter; operaPlans uses them
     * only for the duplicate-name checks.
     */
    private DynamicObject[] queryExistPlans() {
        List<Long> modelIds = new ArrayList<>(2);
        Long modelId = getmodelId();
        modelIds.add(0L);
        modelIds.add(modelId);
        QFilter qFilter = new QFilter("model", QCP.in, modelIds);
        return BusinessDataServiceHelper.load("bcm_datacollectplan", "mulcatalog,planname, mulentity, multemplate," +
                " execstatus, creator, scope", qFilter.toArray());
    }

    /**
     * Loads the plans the user may change: all plans of the model for admins or when userId is 0,
     * otherwise the user's own plans plus scope "2" plans in neither the no-permission nor the
     * read-only set. Scope "1" plans and read-only scope "2" plans of other users, which
     * buildEntry still shows, are therefore never updated or deleted from here.
     */
    private DynamicObject[] queryExistPlans(boolean isAdmin, Long userId) {
        Long modelId = getmodelId();
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        if(userId != 0 && !isAdmin) {
            qFilter.and("creator",QCP.equals, userId);
            qFilter.or(new QFilter("model", QCP.equals, modelId).and("scope", QCP.equals, "2")
                    .and("id", QCP.not_in, DataCollectUtil.getNoPermSceenIds(modelId))
                    .and("id", QCP.not_in, DataCollectUtil.getOnlyReadPermSceenIds(modelId)));
        }
        return BusinessDataServiceHelper.load("bcm_datacollectplan", "mulcatalog,planname, mulentity, multemplate," +
                " execstatus, creator, scope", qFilter.toArray());
    }

    /**
     * Fills the grid from stored plans once the form's new data has been created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildEntry();
    }

    /**
     * Builds an unsaved plan for the model; the multi-select fields hold the JSON id strings built
     * in operaPlans.
     */
    private DynamicObject collectPlan(Long modelId, String planName, String mulentity, String multemplate, String mulcatalog, String execStatus, String scope, DynamicObject permclass) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectplan");
        dy.set("model", modelId);
        dy.set("planname", new LocaleString(planName));
        dy.set("mulentity", mulentity);
        dy.set("multemplate", multemplate);
        dy.set("mulcatalog", mulcatalog);
        dy.set("execstatus", execStatus);
        dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        dy.set("scope", scope);
        return dy;
    }

    /**
     * Overwrites the editable fields of a loaded plan; model and creator keep their stored values.
     */
    private void updatePlan(DynamicObject dy, String planName, String mulentity, String multemplate, String mulcatalog, String execStatus, String scope) {
        dy.set("planname", new LocaleString(planName));
        dy.set("mulentity", mulentity);
        dy.set("multemplate", multemplate);
        dy.set("mulcatalog", mulcatalog);
        dy.set("execstatus", execStatus);
        dy.set("scope", scope);
    }

    /**
     * Adds one grid row per plan the user may see, restoring each field from the plan's stored
     * strings and keeping the plan id and creator in the row for operaPlans and beforeDoOperation.
     */
    private void buildEntry() {
        IDataModel model = this.getModel();
        Long modelId = getmodelId();
        long userId = this.getUserId();
        boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(getmodelId())); // 体系管理员
        QFilter qf = new QFilter("model", "=",modelId);
        // Non-admins see their own plans, every scope "1" plan of the model, and scope "2" plans
        // except those they have no permission on; read-only scope "2" plans are shown but locked
        // below.
        if(! isAdmin) {
            qf.and("creator", QCP.equals, userId);
            qf.or(new QFilter("model","=", modelId).and("scope", "=", '1'));
            qf.or(new QFilter("model", "=", modelId).and("scope", "=", '2').and("id", QCP.not_in, DataCollectUtil.getNoPermSceenIds(modelId)));
        }

        DynamicObjectCollection plans = QueryServiceHelper.query("bcm_datacollectplan", "id, planname, mulentity, multemplate," +
                " mulcatalog,execstatus,scope, creator", new QFilter[]{qf});
        if(CollectionUtils.isEmpty(plans)) {
            return;
        }
        // Rows are created in one batch, and rows[i] is the grid index that receives plans.get(i).
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, plans.size());
        Set<Long> readOnlyIds = DataCollectUtil.getOnlyReadPermSceenIds(modelId);
        for (int i = 0; i < plans.size(); i++) {
            int rowNum = rows[i];
            DynamicObject plan = plans.get(i);
            model.setValue("planname",  plan.get("planname"), rowNum);
            if(StringUtils.isNotEmpty(plan.getString("mulentity"))) {
                // The stored JSON arrays of ids are set back into the multi-select base data
                // fields as arrays; an empty array leaves the field unset.
                List mulentity = JSON.parseObject(plan.getString("mulentity"), List.class);
                if(mulentity.size() > 0) {
                    model.setValue("entity", mulentity.toArray(), rowNum);
                }
            }

            if(StringUtils.isNotEmpty(plan.getString("multemplate"))) {
                List multemplate = JSON.parseObject(plan.getString("multemplate"), List.class);
                if(multemplate.size() >0) {
                    model.setValue("template", multemplate.toArray(), rowNum);
                }
            }

            if(StringUtils.isNotEmpty(plan.getString("mulcatalog"))) {
                List mulcatalog = JSON.parseObject(plan.getString("mulcatalog"), List.class);
                if (mulcatalog.size() > 0) {
                    model.setValue("catalog", mulcatalog.toArray(), rowNum);
                }
            }

            if(StringUtils.isNotEmpty(plan.getString(EXECSTATUS))) {
                List<Integer> execStatus = JSON.parseObject(plan.getString(EXECSTATUS), List.class);
                StringBuilder stringBuilder = new StringBuilder();
                if(execStatus.size()>0) {
                    getExecStatus(execStatus, stringBuilder);
                    this.getModel().setValue(EXECSTATUS, stringBuilder.toString(), rowNum);
                }
            }

            String scope = plan.getString("scope");
            scope = StringUtils.isEmpty(scope) ? "0" : scope;
            model.setValue("scope", scope, rowNum);
            if(!"2".equals(scope)) {
                this.getView().setEnable(Boolean.FALSE, rowNum, "permclass");
            } else {
                // A scope "2" row gets the class linked in bcm_permclass_entity, or 0 when the
                // plan has no link.
                model.setValue("permclass", getPermclassId(Long.valueOf(plan.getLong("id")), modelId), rowNum);
            }

            long creator = plan.getLong("creator");
            model.setValue("creator", creator, rowNum);
            // id and creator stay in the row so operaPlans can match the row to its plan and the
            // delete check can see the owner.
            model.setValue("id", plan.getLong("id"), rowNum);

            // For non-admins the whole row is disabled when it is not scope "2" and not their own,
            // or scope "2" and read-only, mirroring the rule beforeDoOperation uses to refuse
            // deletion.
            if(!isAdmin && (! "2".equals(scope) && creator != userId
                    || "2".equals(scope) && readOnlyIds.contains(plan.getLong("id")))) {
                this.getView().setEnable(false, rowNum, "planname", "entity", "catalog", "template", EXECSTATUS, "scope", "permclass");
            }
        }
    }

    /**
     * Appends getValue() plus ";" for each enum value whose index - '0' is in the list, in enum
     * order, so the text always ends with ";" when anything matches; numbers that match no enum
     * value are dropped.
     */
    private void getExecStatus(List<Integer> execStatus, StringBuilder stringBuilder) {
        DataCollectRecordEnum[] values = DataCollectRecordEnum.values();
        for (DataCollectRecordEnum value : values) {
            if(execStatus.contains(value.index - '0')) {
                stringBuilder.append(value.getValue()).append(";");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        Long modelId = getmodelId();
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        parameter.setShowApproved(false);
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        // The catalog lookup opens as the plain list F7 form with its own caption.
        if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals("catalog")) {
            formShowParameter.setCaption(ResManager.loadKDString("模板分类", "FormulaParamListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.setFormId("bos_listf7");
        }
        // Without a model id only a model = null filter is added and the method returns.
        if (modelId == null) {
            modelFilterNull(listParameter);
            return;
        }
        // Every lookup is limited to the current model.
        QFilter qFilter = new QFilter("model", "=", modelId);
        List<QFilter> qFilterList = listParameter.getQFilters();
        qFilterList.add(qFilter);

        DynamicObjectCollection havePermOrgSet = TemplateRangeService.getHavePermOrgSet(modelId);
        Set<Long> orgIds = havePermOrgSet.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> catalogs = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id", qFilter.toArray());
        Set<Long> catalogIds = catalogs.values().stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // The entity lookup is limited to the organizations the user has permission on, and the
        // catalog lookup to the model's template catalogs of the template catalog type.
        if (key.equals("entity")) {
            listParameter.getQFilters().add(new QFilter("id", QCP.in, orgIds));
        } else if (key.equals("catalog")) {
            QFilter filter = new QFilter("id", QCP.in, catalogIds);
            qFilterList.add(new QFilter("catalogtype",  "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType()+""));
            qFilterList.add(filter);
        } else if (key.equals("template")) {
            // Templates the user has no permission on are excluded, only common template types are
            // listed, and the list is sorted by sequence.
            Set<Long> perm = getPerm();
            qFilterList.add(new QFilter("id", QCP.not_in, perm));
            qFilterList.add(new QFilter("templatetype", QCP.in, TemplateTypeEnum.getCommonTemplateType()));
            listParameter.setOrderBy("sequence");
        } else if(key.equals("permclass")) {
            // The permclass pick comes back through closedCallBack under action id "permclass".
            parameter.setCloseCallBack(new CloseCallBack(this, "permclass"));
        }
    }

    private Long getmodelId() {
        // Reads the id from the "model" JSON object the form was opened with; every query and
        // permission check here uses this id.
        JSONObject model = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("model");
        return model.getLong("id");
    }

    private void modelFilterNull(ListFilterParameter listParameter) {
        List<QFilter> qFilterList = listParameter.getQFilters();
        // A model = null filter is added in place of the model filter when no model id is present.
        QFilter filter = new QFilter("model", "=", null);
        qFilterList.add(filter);
    }



    /**
     * Collects the template ids that the permission map keys with DataTypeEnum.NO for the current
     * user; model managers get an empty set, so the not_in filter in beforeF7Select then excludes
     * nothing.
     */
    private Set<Long> getPerm() {
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }

    /**
     * Reads, from cache, the bcm_permclass_entity link of a plan in the model and returns its
     * permission class id, or 0 when no link exists.
     */
    private Long getPermclassId(Long entityId, Long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("entityname", QCP.equals, "bcm_datacollectplan");
        qFilter.and("entityid", QCP.equals, entityId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity", "permclass,permclass.number", qFilter.toArray());
        if(Objects.isNull(dy)) {
            return 0L;
        }
        return dy.getLong("permclass.id");
    }
}
