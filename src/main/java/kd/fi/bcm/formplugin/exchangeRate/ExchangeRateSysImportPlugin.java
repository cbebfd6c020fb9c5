/*
 * Runs a tree-list picker in which the tree chooses a system exchange-rate table, the list shows
 * that table's rates, and OK returns the selected list rows to the parent view. Each list query
 * goes through setFilter, which reads model, year and period from the "context" parameter and
 * limits rows to the ids from getNearestIds. For each source/target pair of leaf currency members
 * of the model, getNearestIds keeps the enabled rate with the latest effect date on or before the
 * period's last day. The root tree node produces an empty list. Ids are cached per thread by
 * model, year, period and table.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description  从系统汇率表中选择汇率并返回给父页面
 */
public class ExchangeRateSysImportPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener, ListRowClickListener {
    private static final String BILLLISTAP = "billlistap";
    private static final String ENABLE = "enable";
    /**
     * Class name used as the algo key for the DataSet query in getNearestIds.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public void initialize() {
        super.initialize();
        BillList originlist = this.getControl(BILLLISTAP);
        // setFilter runs on every list query, so the filter is rebuilt whenever the tree node
        // changes.
        originlist.addSetFilterListener(this::setFilter);
        // Registered only so listRowDoubleClick can cancel the double click, which leaves OK as
        // the one way to return rows.
        originlist.addListRowDoubleClickListener(this);
        this.addClickListeners("btnok", "btncancel");
        // 列表名称显示为“源币-目标币”
        originlist.addCreateListDataProviderListener(args -> args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int offset, int limit) {
                // An empty page is returned as is, with no names to rewrite.
                DynamicObjectCollection rows = super.getData(offset, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // For example, orgcur.name A and cur.name B give the displayed name "A-B".
                    String name = row.getString("orgcur.name") + "-" + row.getString("cur.name");
                    row.set("name", name);
                }
                return rows;
            }
        }));
        originlist.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listCol = args.getListColumns();
                for (IListColumn column : listCol) {
                    // Turns off the hyperlink on the source currency name column only, and leaves
                    // other columns as configured.
                    if ("orgcur.name".equals(column.getListFieldKey())) {
                        column.setHyperlink(Boolean.FALSE);
                    }
                }
            }
        });
        ListView listView = (ListView) this.getView();
        TreeListView treeListView = (TreeListView) listView.getTreeListView();
        // Lets treeNodeClick clear the selection each time a table node is clicked.
        treeListView.addTreeNodeClickListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        BillList originlist = this.getControl(BILLLISTAP);
        // Without this, rows selected under the previous table would stay selected and could be
        // returned by OK.
        originlist.clearSelection();
    }

    private void setFilter(SetFilterEvent setFilterEvent) {
        ListView listView = (ListView) this.getView();
        TreeListView treeListView = (TreeListView) listView.getTreeListView();
        Object curretId = treeListView.getTreeModel().getCurrentNodeId();
        // 顶层结构节点，不允许查询，直接返回0
        if (Objects.equals(curretId, treeListView.getRoot().getId())) {
            // "1" = 0 never matches, so the list is empty and getNearestIds is not called for the
            // root.
            setFilterEvent.addCustomQFilter(new QFilter("1", "=", 0));
            return;
        }

        String constr = (String) this.getView().getFormShowParameter().getCustomParam("context");
        // The parent must pass "context" as a serialized FixedItem, because its model id, year and
        // period are read below without a null check.
        FixedItem item = (FixedItem) ObjectSerialUtil.deSerializedBytes(constr);
        // 获取所选汇率表在期间年度最新时点有效的汇率
        Set<Long> validIds = getNearestIds(item.getModelId(), LongUtil.toLong(curretId), item.getFyNum(), item.getPeriodNum());
        QFilter qFilter = new QFilter("id", "in", validIds);
        setFilterEvent.addCustomQFilter(qFilter);
        // Sorts rows by currency pair with the newest effect date first within each pair.
        setFilterEvent.setOrderBy("orgcur.number,cur.number,effectdate desc");
    }

    /**
     * Builds the set of valid rate ids for one table. It queries the table's rates, keeps one
     * latest date per currency pair, and joins back to get the ids of the rows on that date.
     */
    private Set<Long> getNearestIds(Long modelId,Long tableId,String fyNumber,String periodNumber) {
        // Cache key is modelId+fyNumber+periodNumber+tableId, concatenated as strings, so each
        // table queried in the same thread and period gets its own ids.
        return ThreadCache.get(modelId+fyNumber+periodNumber+"_"+tableId, () -> {
            Set<Long> validIds = new HashSet<>(16);
            // 获取当前期间最后一天
            Date curPeriodDate = PeriodUtils.getPeriodLastDate(modelId, fyNumber, periodNumber);
            // Only enabled rates of the chosen table are read.
            QFilter tableFilters = new QFilter("exctable", "=", tableId).and(new QFilter(ENABLE, "=", "1"));
            // Rates that take effect after the period's last day are excluded.
            tableFilters.and("effectdate", "<=", curPeriodDate);
            Set<String> existCurrencys = getExistCurrency();
            // Both the source and the target currency must be numbers from getExistCurrency.
            tableFilters.and(new QFilter("orgcur.number", "in", existCurrencys));
            tableFilters.and(new QFilter("cur.number", "in", existCurrencys));
            // Drops rows whose source and target currencies are the same.
            DataSet allRateDataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_exrate_tree", "id,orgcur.number,cur.number,effectdate", tableFilters.toArray(),"orgcur.number,cur.number,effectdate desc").filter("orgcur.number != cur.number");
            // Gives the join a second DataSet, because allRateDataSet is also fed to groupBy.
            DataSet originDataSet = allRateDataSet.copy();
            // For example, pair A→B with effect dates Jan 1 and Mar 1, and a period ending Mar 31,
            // keeps Mar 1.
            DataSet groupedDs = allRateDataSet.groupBy(new String[]{"orgcur.number", "cur.number"}).max("effectdate").finish();
            // Joining on pair and date recovers the ids of the rows at the latest date. If two
            // rates share the same pair and latest date, both ids are kept.
            DataSet rs = originDataSet.rightJoin(groupedDs).on("orgcur.number", "orgcur.number").on("cur.number", "cur.number").on("effectdate", "effectdate").select(new String[]{"id"}).finish();
            Iterator<Row> rows = rs.iterator();
            while(rows.hasNext()) {
                Row row = rows.next();
                validIds.add(row.getLong("id"));
            }
            // All four DataSets are closed once their ids are collected.
            rs.close();
            groupedDs.close();
            originDataSet.close();
            allRateDataSet.close();
            return validIds;
        });
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelling the double click stops the default row action.
        evt.setCancel(Boolean.TRUE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        BillList originlist = this.getControl(BILLLISTAP);
        if ("btnok".equals(opkey)) {
            // The selected rows of the bill list are passed back exactly as the list holds them,
            // and then the picker closes.
            this.returnDataToParent(originlist.getSelectedRows());
            this.getView().close();
        }
    }

    /**
     * Returns the numbers of the leaf currency members of the current model, excluding EC and DC.
     * These numbers restrict which currency pairs getNearestIds considers.
     */
    private Set<String> getExistCurrency() {
        Long modelId = getModelId();
        QFilter modelQf = new QFilter("model.id","=",modelId);
        QFilter numberQf = new QFilter("number","not in",new String[]{"EC","DC"});
        modelQf.and("isleaf","=",Boolean.TRUE);
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_currencymembertree", "number", new QFilter[]{modelQf,numberQf});
        return dys.stream().map(s -> s.getString("number")).collect(Collectors.toSet());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ListView listView = (ListView) this.getView();
        TreeListView treeListView = (TreeListView) listView.getTreeListView();
        // The tree root gets a localized label after binding.
        treeListView.getRoot().setText(ResManager.loadKDString("汇率表", "ExchangeRateSysImportPlugin_01", "fi-bcm-formplugin", new Object[0]));
    }
}
