/*
 * Form plugin for configuring triangle rates in one model. It stores three things: the priority
 * order of intermediate currencies, a locked intermediate currency per source currency, and a list
 * of source-to-target base pairs. afterCreateNewData fills four entry grids from stored data.
 * Members under the TCF parent go into the from or to list depending on whether their priority is
 * zero, members with a lockcurr go into the lock grid, and saved pairs go into the base grid.
 * btngo and btnback move selected currencies between the from and to lists, and beforeF7Select
 * narrows each picker using the row being edited. On btnok the grids are validated and written
 * back by savePriority, saveLock and saveBase in one transaction, and then the view closes.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class TriangleRatePlugin extends AbstractBaseFormPlugin {

    /**
     * This is the operation name, and the two methods below give the success and failure labels;
     * btnok pairs them in its single operation-log entry.
     */
    private String getOperationTrianglerate() {
        return ResManager.loadKDString("三角汇率-配置", "TriangleRatePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "TriangleRatePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "TriangleRatePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three buttons are routed to click, which branches on the control key.
        this.addClickListeners("btngo", "btnback", "btnok");
        // Each of the four currency pickers sends beforeF7Select to this plugin, so its candidate
        // list can be filtered for the row being edited.
        BasedataEdit basetcurrency = (BasedataEdit) this.getControl("basetcurrency");
        basetcurrency.addBeforeF7SelectListener(this);
        BasedataEdit basescurrency = (BasedataEdit) this.getControl("basescurrency");
        basescurrency.addBeforeF7SelectListener(this);
        BasedataEdit sourcecurrency = (BasedataEdit) this.getControl("sourcecurrency");
        sourcecurrency.addBeforeF7SelectListener(this);
        BasedataEdit targetcurrency = (BasedataEdit) this.getControl("targetcurrency");
        targetcurrency.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btngo":// 右进
                // Despite the variable name, this is the from-list grid; its selected rows are the
                // ones being moved right.
                EntryGrid toEntryGrid = (EntryGrid) this.getView().getControl("fromentryentity");
                // New to-rows are appended after the existing ones, so the k-th moved currency is
                // written at index selectSize + k. For example, with 3 rows already present and 2
                // selected, values go to rows 3 and 4.
                int selectSize = this.getModel().getEntryEntity("toentryentity").size();// 目标分录当前行数
                int[] selectRows = toEntryGrid.getSelectRows();
                int r=0;
                for (int i =0; i < selectRows.length; i++) {
                    DynamicObject toSelectEntryobj = this.getModel().getEntryRowEntity("fromentryentity",selectRows[i]);
                    this.getModel().createNewEntryRow("toentryentity");
                    this.getModel().setValue("tocurrency",toSelectEntryobj.get("fromcurrency"), selectSize+r);
                    r++;
                }
                // Rows are deleted only after every value has been copied, because selectRows
                // holds indices into the from list as it was before any deletion.
                this.getModel().deleteEntryRows("fromentryentity", selectRows);
                break;
            case "btnback":// 左退
                EntryGrid sEntryGrid = (EntryGrid) this.getView().getControl("toentryentity");
                DynamicObjectCollection toSDoc = this.getModel().getEntryEntity("fromentryentity");
                DynamicObjectCollection sDoc = this.getModel().getEntryEntity("toentryentity");
                // This is the same append-then-delete pattern in reverse. Each selected to-row's
                // currency is appended to the from list starting at its old size, and afterwards
                // the selected to-rows are removed.
                int size = toSDoc.size();
                int[] selects = sEntryGrid.getSelectRows();
                for (int i = 0; i < selects.length; i++) {
                    this.getModel().createNewEntryRow("fromentryentity");
                    this.getModel().setValue("fromcurrency",sDoc.get(selects[i]).get("tocurrency"), size+i);
                }
                this.getModel().deleteEntryRows("toentryentity", selects);
                break;
            case "btnok":
                //全部数据校验
                DynamicObjectCollection lockentryentity = this.getModel().getEntryEntity("lockentryentity");
                // A lock row or base row with either side empty blocks the whole save; empty grids
                // pass this check.
                boolean check = lockentryentity.stream().anyMatch(o -> o.get("sourcecurrency") == null || o.get("targetcurrency") == null);
                DynamicObjectCollection baseentryentity = this.getModel().getEntryEntity("baseentryentity");
                boolean checkbase = baseentryentity.stream().anyMatch(o -> o.get("basescurrency") == null || o.get("basetcurrency") == null);
                if (check || checkbase) {
                    this.getView().showMessage(ResManager.loadKDString("有内容未填写完成！", "TriangleRatePlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Repeated base pairs are detected by joining the source and target member
                // numbers, e.g. USD then CNY gives USDCNY. A second row with the same pair stops
                // the save before anything is written.
                Set<String> containentry = new HashSet<>(10);
                for (DynamicObject object : baseentryentity) {
                    String currencyString = object.getString("basescurrency.number") + object.getString("basetcurrency.number");
                    if (!containentry.add(currencyString)) {
                        this.getView().showTipNotification(ResManager.loadKDString("存在相同记录，请修改。", "TriangleRatePlugin_4", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
                // The three saves share one transaction; an exception inside rolls it back, is
                // logged as failed and shown, and the view stays open.
                try (final TXHandle tx = TX.required("bcm_activeSave")) {
                    try {
                        // Priorities are saved first, then locks, then base pairs. Each step
                        // overwrites the stored state for the model rather than merging with it.
                        this.savePriority();
                        this.saveLock(lockentryentity);
                        this.saveBase(baseentryentity);
                        writeOperationLog(getOperationTrianglerate(), getOperationStstusSuccess());
                    } catch (Exception e) {
                        tx.markRollback();
                        writeOperationLog(getOperationTrianglerate(), getOperationStstusFail());
                        this.getView().showErrorNotification(e.getMessage());
                        return;
                    }
                }
                // This is reached only when the transaction block finished without an exception.
                this.getView().close();
                break;
        }
    }

    /**
     * Replaces all stored base pairs of the current model. Existing bcm_trianglebaseinfo records
     * for the model are deleted first, then one record is created per grid row with sort set to
     * the row index. afterCreateNewData loads by sort, so the grid order is restored.
     */
    private void saveBase(DynamicObjectCollection baseentryentity) {
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DeleteServiceHelper.delete("bcm_trianglebaseinfo", filter.toArray());
        List<DynamicObject> saveInfos = new ArrayList<>(10);
        for (int i = 0; i < baseentryentity.size(); i++) {
            DynamicObject row = baseentryentity.get(i);
            DynamicObject triangleBaseInfo = BusinessDataServiceHelper.newDynamicObject("bcm_trianglebaseinfo");
            triangleBaseInfo.set("model", this.getModelId());
            triangleBaseInfo.set("source", ((DynamicObject) row.get("basescurrency")).getLong("id"));
            triangleBaseInfo.set("target", ((DynamicObject) row.get("basetcurrency")).getLong("id"));
            triangleBaseInfo.set("sort", i);
            saveInfos.add(triangleBaseInfo);
        }
        // With an empty grid nothing is saved, but the delete above has already cleared the
        // model's pairs, so emptying the grid removes the configuration.
        if (saveInfos.size() > 0) {
            SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Rewrites the lock setting on every TCF member visible under the permission filter. Each
     * loaded member's lockcurr is cleared and then set again only if a lock row names it as
     * source. Members removed from the lock grid lose their lock, while members outside the filter
     * are not loaded and keep what they had.
     */
    private void saveLock(DynamicObjectCollection lockentryentity) {
        QFilter modelFilter = getDimPermFilter(getModelId(), "bcm_processmembertree");
        QFilter sourceFilter = new QFilter("parent.number", "=", "TCF");
        QFilter currencyFilter = modelFilter.and(sourceFilter);
        DynamicObject[] initCurrencys = BusinessDataServiceHelper.load("bcm_processmembertree", "id,name,priority,lockcurr", new QFilter[]{currencyFilter}, "priority asc");//所有币种
        // The source member object of each lock row is tagged with its target's id, so the loop
        // below can copy the value by matching member ids.
        List<DynamicObject> currenys = lockentryentity.stream().map(row -> {
            DynamicObject sourcecurr = (DynamicObject) row.get("sourcecurrency");
            sourcecurr.set("lockcurr", ((DynamicObject) row.get("targetcurrency")).getLong("id"));
            return sourcecurr;
        }).collect(Collectors.toList());
        for (DynamicObject initCurrency : initCurrencys) {
            initCurrency.set("lockcurr", null);
            for (DynamicObject object : currenys) {
                // The match is by id, and the sourcecurrency picker excludes sources already used
                // in other lock rows, so at most one lock row is expected to match. Both lockcurr
                // and lockcurr_id receive the target id.
                if (initCurrency.getLong("id") == object.getLong("id")) {
                    initCurrency.set("lockcurr", object.get("lockcurr"));
                    initCurrency.set("lockcurr_id", object.get("lockcurr"));
                }
            }
        }
        SaveServiceHelper.update(initCurrencys);
    }

    /**
     * Persists the from and to lists as priorities on the currency members themselves. Every from
     * member gets 0 and each to member gets its 1-based row position, e.g. to rows EUR, HKD, JPY
     * become 1, 2, 3. afterCreateNewData sorts by priority asc and treats 0 as from, so this
     * restores the same split and order on the next open.
     */
    private void savePriority() {
        DynamicObjectCollection fromentryentity = getModel().getEntryEntity("fromentryentity");
        DynamicObjectCollection toentryentity = getModel().getEntryEntity("toentryentity");
        //先将from币种的优先级设为0
        List<DynamicObject> fromCurrencys = new ArrayList<>(10);
        List<DynamicObject> toCurrencys = new ArrayList<>(10);
        for (DynamicObject from : fromentryentity) {
            DynamicObject currency = (DynamicObject) from.get("fromcurrency");
            // The member object referenced by the entry row is modified in place, and that same
            // object is what gets updated.
            currency.set("priority", 0);
            fromCurrencys.add(currency);
        }
        //to币种按循环，设置优先级
        for (int i = 0; i < toentryentity.size(); i++) {
            DynamicObject currency = (DynamicObject) (toentryentity.get(i)).get("tocurrency");
            currency.set("priority", i + 1);
            toCurrencys.add(currency);
        }
        // From members come first in the update array, which holds one element per row of both
        // lists and is sent in a single update call.
        fromCurrencys.addAll(toCurrencys);
        DynamicObject[] currens = new DynamicObject[fromCurrencys.size()];
        fromCurrencys.toArray(currens);
        SaveServiceHelper.update(currens);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass modelid as a Long custom parameter; it is written to the model
        // field before any of the queries below run.
        long modelId = (long) this.getFormCustomParam("modelid");
        this.getModel().setValue("model", modelId);
        String textareafieldmsg = ResManager.loadKDString("说明：从左侧选择到右侧后，在右侧通过上移下移改变其优先级顺序。系统中维护了A->B、B->M、A->C、C->M的汇率值，如果优先级中设定C优先于B，那么，A->M的汇率值按A->C乘以C->M得到。",
                "TriangleRatePlugin_5", "fi-bcm-formplugin", new Object[0]);
        this.getModel().setValue("textareafield", textareafieldmsg);
        String textareafield1msg = ResManager.loadKDString("示例说明：系统中维护了A->B、B->M、A->M的汇率值，锁定A->B，那么，A->M的汇率值仍然按A->B乘以B->M得到，而不按系统中维护的A->M的汇率值处理。",
                "TriangleRatePlugin_6", "fi-bcm-formplugin", new Object[0]);
        this.getModel().setValue("textareafield1", textareafield1msg);
        String textareafield2msg = ResManager.loadKDString("说明：将根据中间币优先级和锁定的配置信息计算以上原币到目标币的汇率值。",
                "TriangleRatePlugin_7", "fi-bcm-formplugin", new Object[0]);
        this.getModel().setValue("textareafield2", textareafield2msg);
        // 查询币种成员
        QFilter modelFilter = getDimPermFilter(modelId, "bcm_processmembertree");
        QFilter sourceFilter = new QFilter("parent.number", "=", "TCF");
        QFilter currencyFilter = modelFilter.and(sourceFilter);
        DynamicObject[] currency = BusinessDataServiceHelper.load("bcm_processmembertree", "id,name,priority,lockcurr", new QFilter[]{currencyFilter}, "priority asc");
        //默认优先级0-from
        Stream.of(currency).filter(c -> c.getInt("priority") == 0).forEach(from -> {
            int index = this.getModel().createNewEntryRow("fromentryentity");
            this.getModel().setValue("fromcurrency", from.getLong("id"), index);
        });
        //优先级不为0的币种加载到to
        Stream.of(currency).filter(c -> c.getInt("priority") != 0).forEach(to -> {
            int index = this.getModel().createNewEntryRow("toentryentity");
            this.getModel().setValue("tocurrency", to.getLong("id"), index);
        });
        //设置锁定,查询已锁定中间币的
        Stream.of(currency).filter(c -> c.get("lockcurr") != null).forEach(lock -> {
            int index = this.getModel().createNewEntryRow("lockentryentity");
            this.getModel().setValue("sourcecurrency", lock.getLong("id"), index);
            this.getModel().setValue("targetcurrency", ((DynamicObject) lock.get("lockcurr")).getLong("id"), index);
        });
        //加载三角汇率基础信息
        QFilter baseFilter = new QFilter("model", "=", getModelId());
        DynamicObject[] baseinfos = BusinessDataServiceHelper.load("bcm_trianglebaseinfo", "source,target", baseFilter.toArray(), "sort");
        // Each saved pair becomes one base row built from the stored source and target ids.
        if (baseinfos != null) {
            for (DynamicObject row : baseinfos) {
                int index = this.getModel().createNewEntryRow("baseentryentity");
                this.getModel().setValue("basescurrency", row.getLong("source_id"), index);
                this.getModel().setValue("basetcurrency", row.getLong("target_id"), index);
            }
        }
        // Only the exact string "1" counts. With btnok disabled, the save path in click cannot be
        // reached.
        if (Objects.equals("1", this.getFormCustomParam("readOnly"))) {//只读模式下禁用确定按钮
            this.getView().setEnable(false, "btnok");
        }
    }

    /**
     * Builds a filter that limits entityNumber records to the given model. When the entity's
     * dimension is found and a permission filter comes back, the filter also limits records to
     * permitted members. If either lookup yields null, the result is the model filter alone. The
     * dimension id is looked up through getModelId() rather than the modelId argument.
     */
    private QFilter getDimPermFilter(long modelId, String entityNumber) {
        QFilter modelFilter = new QFilter("model", "=", modelId);
        Long dimensionId = MemberReader.getDimensionIdByNum(this.getModelId(), DimEntityNumEnum.getNumberByEntieyNum(entityNumber));
        if (dimensionId != null) {
            QFilter permFilter = SingleMemberF7Util.getPermissionFilter(entityNumber, dimensionId,modelId);
            if (permFilter != null) {
                modelFilter = modelFilter.and(permFilter);
            }
        }
        return modelFilter;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Each picker is narrowed for its row. Source pickers list TCF children of the process
        // member tree, and target pickers list leaf members of the currency member tree. Both
        // exclude the currency already chosen on the other side of the same row, so a pair never
        // maps a currency to itself.
        switch (e.getProperty().getName()) {
            case "basescurrency":
                QFilter baseSourceFilter = getDimPermFilter(getModelId(), "bcm_processmembertree");
                List<QFilter> baseSourceCustomFilter = new ArrayList<>(10);
                baseSourceCustomFilter.add(baseSourceFilter);
                baseSourceCustomFilter.add(new QFilter("parent.number", "=", "TCF"));
                List<String> notInCurrency = new ArrayList<>(10);
                int currentIndex = this.getModel().getEntryCurrentRowIndex("baseentryentity");
                DynamicObject targetCurrency = (DynamicObject) this.getModel().getEntryRowEntity("baseentryentity", currentIndex).get("basetcurrency");
                // The not-in filter is added only when the row already has a target, since
                // otherwise there is nothing to exclude.
                if (targetCurrency != null) {
                    notInCurrency.add(targetCurrency.getString("number"));
                    baseSourceCustomFilter.add(new QFilter("number", "not in", notInCurrency));
                }
                e.setCustomQFilters(baseSourceCustomFilter);
                e.getFormShowParameter().setCaption(ResManager.loadKDString("原币", "TriangleRatePlugin_8", "fi-bcm-formplugin", new Object[0]));
                break;
            case "basetcurrency":
                QFilter baseTargetFilter = getDimPermFilter(getModelId(), "bcm_currencymembertree");
                List<QFilter> baseTargetCustomFilter = new ArrayList<>(10);
                baseTargetCustomFilter.add(baseTargetFilter);
                baseTargetCustomFilter.add(new QFilter("isleaf", "=", "1"));
                int rowIndex = this.getModel().getEntryCurrentRowIndex("baseentryentity");
                DynamicObject currency = (DynamicObject) this.getModel().getEntryRowEntity("baseentryentity", rowIndex).get("basescurrency");
                List<String> notInCurrencyList = new ArrayList<>(10);
                // These five member numbers are always excluded from target lists, in addition to
                // the row's own source when one is set.
                notInCurrencyList.add("CNone");
                notInCurrencyList.add("EC");
                notInCurrencyList.add("PC");
                notInCurrencyList.add("DC");
                notInCurrencyList.add("OC");
                if (currency != null) {
                    notInCurrencyList.add(currency.getString("number"));
                }
                baseTargetCustomFilter.add(new QFilter("number", "not in", notInCurrencyList));
                e.setCustomQFilters(baseTargetCustomFilter);
                e.getFormShowParameter().setCaption(ResManager.loadKDString("目标币", "TriangleRatePlugin_9", "fi-bcm-formplugin", new Object[0]));
                break;
            case "sourcecurrency":
                QFilter lockSourceFilter = getDimPermFilter(getModelId(), "bcm_processmembertree");
                List<QFilter> lockSourceCustomFilter = new ArrayList<>(10);
                lockSourceCustomFilter.add(lockSourceFilter);
                lockSourceCustomFilter.add(new QFilter("parent.number", "=", "TCF"));
                DynamicObjectCollection lockEntryEntity = this.getModel().getEntryEntity("lockentryentity");
                // Collects the sources of all lock rows, including the current row's own, so a
                // currency can be chosen as a lock source at most once across the grid. This keeps
                // the id match in saveLock to a single row.
                List<String> lockSourceNotInCurrency = lockEntryEntity.stream().filter(row -> row.get("sourcecurrency") != null).map(o -> ((DynamicObject) o.get("sourcecurrency")).getString("number")).collect(Collectors.toList());
                int lockSRowIndex = this.getModel().getEntryCurrentRowIndex("lockentryentity");
                DynamicObject lockTargetCurrency = (DynamicObject) this.getModel().getEntryRowEntity("lockentryentity", lockSRowIndex).get("targetcurrency");
                if (lockTargetCurrency != null) {
                    lockSourceNotInCurrency.add(lockTargetCurrency.getString("number"));
                }
                lockSourceCustomFilter.add(new QFilter("number", "not in", lockSourceNotInCurrency));
                e.setCustomQFilters(lockSourceCustomFilter);
                e.getFormShowParameter().setCaption(ResManager.loadKDString("原币", "TriangleRatePlugin_8", "fi-bcm-formplugin", new Object[0]));
                break;
            case "targetcurrency":
                // The target side mirrors the base target picker: leaf currency members, the same
                // fixed exclusions, and the current row's source.
                QFilter lockTargetFilter = getDimPermFilter(getModelId(), "bcm_currencymembertree");
                List<QFilter> lockTargetCustomFilter = new ArrayList<>(10);
                lockTargetCustomFilter.add(lockTargetFilter);
                lockTargetCustomFilter.add(new QFilter("isleaf", "=", "1"));
                int lockTRowIndex = this.getModel().getEntryCurrentRowIndex("lockentryentity");
                DynamicObject lockSourceCurrency = (DynamicObject) this.getModel().getEntryRowEntity("lockentryentity", lockTRowIndex).get("sourcecurrency");
                List<String> notInCurrencyForLockTarget = new ArrayList<>(5);
                notInCurrencyForLockTarget.add("CNone");
                notInCurrencyForLockTarget.add("EC");
                notInCurrencyForLockTarget.add("PC");
                notInCurrencyForLockTarget.add("DC");
                notInCurrencyForLockTarget.add("OC");
                if (lockSourceCurrency != null) {
                    notInCurrencyForLockTarget.add(lockSourceCurrency.getString("number"));
                }
                lockTargetCustomFilter.add(new QFilter("number", "not in", notInCurrencyForLockTarget));
                e.setCustomQFilters(lockTargetCustomFilter);
                // The lock target is captioned as the intermediate currency, the one through which
                // the locked source is converted.
                e.getFormShowParameter().setCaption(ResManager.loadKDString("中间币", "TriangleRatePlugin_10", "fi-bcm-formplugin", new Object[0]));
                break;
        }
    }
}
