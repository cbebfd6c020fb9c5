/*
 * Shows the check result of each enabled check formula for every process column of one merge
 * context, and hands the clicked cell back to the form that opened it. When the form's data is
 * created, setData reads title, bpType and the serialized mergedim from the custom parameters,
 * shows only the column group for bpType, and fills the grid in setRowsData with one row per
 * formula that has reports. Rows with no result in bpType's own columns are deleted. setRowsData
 * puts mergedim, the currency id and a process-number-to-id map in the page cache, and
 * hyperLinkClick later reads them to build the FormShowParameter it returns before closing.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.compress.utils.Sets;

public class MergeCheckShowByBpPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener {

    private static final String entryentity = "entryentity";

    /**
     * Lowercased process numbers whose results are written into the entry field of the same key.
     * Reports for any other process number are left out of the row's cells.
     */
    private static final Set<String> columns = Sets.newHashSet("eirpt", "eradj", "erpt", "irpt", "radj", "rpt", "adj",
            "arpt", "cadj", "prpt", "eje", "cc", "ccadj", "cctotal");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration hyperLinkClick would never receive clicks on the result cells.
        EntryGrid entryGrid = getControl(entryentity);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // title, bpType and mergedim must all be present in the custom parameters, since setData
        // and setRowsData call toString on each of them.
        setData();
    }

    private void setData() {
        Map<String, Object> param = getView().getFormShowParameter().getCustomParams();
        Label title = getControl("title");
        title.setText(param.get("title").toString());
        setColVisible(param.get("bpType").toString());
        setRowsData(param);
    }

    /**
     * Each of the six groups is shown or hidden on its own, so only the group whose key equals
     * bpType stays visible. For example, "rpt" shows irpt, radj and rpt and hides the other five
     * groups, and an unlisted bpType hides all of them.
     */
    private void setColVisible(String bpType) {
        IFormView view = getView();
        view.setVisible(bpType.equals("erpt"), getCol("erpt"));
        view.setVisible(bpType.equals("rpt"), getCol("rpt"));
        view.setVisible(bpType.equals("arpt"), getCol("arpt"));
        view.setVisible(bpType.equals("prpt"), getCol("prpt"));
        view.setVisible(bpType.equals("eje"), getCol("eje"));
        view.setVisible(bpType.equals("cctotal"), getCol("cctotal"));
    }

    /**
     * Maps a process type to its grid column keys and returns null for any other type. setRowsData
     * passes that null to Objects.requireNonNull, which throws.
     */
    private String[] getCol(String bpType) {
        switch (bpType) {
            case "erpt":
                return new String[]{"eirpt", "eradj", "erpt"};
            case "rpt":
                return new String[]{"irpt", "radj", "rpt"};
            case "arpt":
                return new String[]{"adj", "arpt"};
            case "prpt":
                return new String[]{"cadj", "prpt"};
            case "eje":
                return new String[]{"eje"};
            case "cctotal":
                return new String[]{"cc", "ccadj", "cctotal"};
        }
        return null;
    }

    private void setRowsData(Map<String, Object> param) {

        // Serialized map from dimension name to a pair whose p1 is used as the member id. This
        // method reads the model, scenario, year, period and org entries.
        Map<String, Pair<Long, String>> mergedim = deSerializedBytes(param.get("mergedim").toString());
        Pair<Long, String> model = mergedim.get("model");

        Map<String, Long> pbNumber2Id = new HashMap<>(16);
        // Takes the members under CCTotal and CT in the model's process tree and maps each number
        // to its id. Keys are lowercased so hyperLinkClick can look them up by the clicked column
        // key.
        Set<Object> dimAllSonMembs = DimMemberQueryUtil.findDimAllSonMembs(model.p1, "bcm_processmembertree",
                Arrays.asList("CCTotal", "CT"));
        BusinessDataServiceHelper
                .loadFromCache("bcm_processmembertree", "id, number",
                        new QFBuilder("id", "in", dimAllSonMembs).toArray())
                .values().forEach(bp -> pbNumber2Id.put(bp.getString("number").toLowerCase(Locale.ENGLISH), bp.getLong("id")));

        String bpType = param.get("bpType").toString();
        Pair<Long, String> scenario = mergedim.get("scenario");
        Pair<Long, String> year = mergedim.get("year");
        Pair<Long, String> period = mergedim.get("period");
        Pair<Long, String> org = mergedim.get("org");
        // The org's parent supplies the orgparent filter and, for every bpType except erpt, the
        // currency.
        DynamicObject parent = BusinessDataServiceHelper
                .loadSingle(org.p1, "bcm_entitymembertree", "parent.id, parent.number").getDynamicObject("parent");

        long orgparent = parent.getLong("id");

        DynamicObject currency;
        // erpt results use the org's own currency, and the other types use the parent's currency.
        // If the parent's number is "Entity", the method returns before anything is cached, so the
        // grid stays empty.
        if (bpType.equals("erpt")) {
            currency = OrgCurrencyServiceHelper.getCurrencyDynById(org.p1, year.p2, period.p1);
        } else {
            if (parent.getString("number").equals("Entity"))
                return;
            currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgparent, year.p2, period.p1);
        }

        // These cache entries are written before the report queries, so hyperLinkClick can find
        // them even when a later early return leaves the grid empty.
        getPageCache().put("mergedim", param.get("mergedim").toString());
        getPageCache().put("currencyId", currency.getString("id"));
        getPageCache().put("pbNumber2Id", toByteSerialized(pbNumber2Id));
        Long orgId = org.p1;
        // A non-zero copyfrom.id replaces the org id in the report query, so reports are read for
        // that member instead.
        long copyfromId = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree", "copyfrom.id")
                .getLong("copyfrom.id");
        if (copyfromId != 0) {
            orgId = copyfromId;
        }
        QFBuilder qfChkReport = new QFBuilder("model", "=", model.p1);
        qfChkReport.add("scenario", "=", scenario.p1);
        qfChkReport.add("year", "=", year.p1);
        qfChkReport.add("period", "=", period.p1);
        qfChkReport.add("org", "=", orgId);
        qfChkReport.add("currency", "=", currency.getLong("id"));
        // A report matches when its orgparent equals this parent or is 0.
        qfChkReport.add("orgparent", "=", orgparent).or("orgparent", "=", 0);
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport",
                "chkresulttype, process.number, chkformula.id", qfChkReport.toArray());
        if (chkReports.isEmpty())
            return;

        // Several reports can share one formula id, so this list may hold duplicates. The IN query
        // still returns each setting only once.
        List<Long> chkSettingIds = chkReports.stream().map(report -> report.getLong("chkformula.id"))
                .collect(Collectors.toList());
        DynamicObjectCollection chkSetting = QueryServiceHelper.query("bcm_chkformulasetting",
                "id,number,name,status", new QFBuilder("id", "in", chkSettingIds).toArray());
        Map<Long, DynamicObject> enableSetting = new HashMap<>();

        // Only settings whose status equals the enable index are kept, keyed by id for the row
        // labels below.
        chkSetting.stream()
                .filter(setting -> CHKFormulaStatusEnum.enable.getIndex().equals(setting.getString("status")))
                .forEach(set -> {
                    DynamicObject object = enableSetting.put(set.getLong("id"), set);
                });

        if (enableSetting.size() == 0) {
            return;
        }
        // Drops reports whose formula is not enabled, so their results never reach the grid.
        List<DynamicObject> afterReports = chkReports.stream()
                .filter(chk -> enableSetting.containsKey(chk.getLong("chkformula.id"))).collect(Collectors.toList());

        // 不含当前过程列结果的行将被删除
        Set<String> cols = Sets.newHashSet(Objects.requireNonNull(getCol(bpType)));
        List<Integer> toDelRowIndex = new ArrayList<>();
        // Each formula id gets one row. All rows are created up front, and record walks them in
        // the map's iteration order, so a row's index matches its group.
        Map<Long, List<DynamicObject>> chkId2Reports = afterReports.stream()
                .collect(Collectors.groupingBy(r -> r.getLong("chkformula.id")));
        getModel().batchCreateNewEntryRow(entryentity, chkId2Reports.size());
        int record = 0;
        for (List<DynamicObject> rpts : chkId2Reports.values()) {
            // Starts as true and flips to false once any report in the group has a process in
            // bpType's columns. A row whose flag is still true is queued for deletion.
            Recorder<Boolean> isToDel = new Recorder<>(Boolean.TRUE);
            DynamicObject chk = rpts.get(0);
            DynamicObject toView = getModel().getEntryRowEntity(entryentity, record);
            toView.set("chksettingid", chk.getString("chkformula.id"));
            toView.set("chknumber", enableSetting.get(chk.getLong("chkformula.id")).getString("number"));
            toView.set("chkname", enableSetting.get(chk.getLong("chkformula.id")).getString("name"));

            Map<String, Set<String>> process2ChkResult = new HashMap<>(16);
            rpts.forEach(r -> {
                // A report without a process number is skipped entirely and cannot keep its row.
                if (r.getString("process.number") == null)
                    return;
                String col = r.getString("process.number").toLowerCase(Locale.ENGLISH);
                if (columns.contains(col)) {
                    // Collects the distinct chkresulttype values for each column. If a column sees
                    // "1" twice and "2" once, its set is {"1","2"}.
                    Set<String> chkResultSet = process2ChkResult.get(col);
                    if (chkResultSet == null)
                        chkResultSet = new HashSet<>(16);
                    chkResultSet.add(r.getString("chkresulttype"));
                    process2ChkResult.put(col, chkResultSet);
                }
                if (cols.contains(col)) {
                    isToDel.setRecord(Boolean.FALSE);
                }
            });
            // A cell gets "2" if any result for that column is "2", and "1" otherwise. For
            // example, {"1","2"} gives "2" and {"1"} gives "1". Columns with no reports keep their
            // default value.
            for (Map.Entry<String, Set<String>> entry : process2ChkResult.entrySet()) {
                String colKey = entry.getKey();
                Set<String> resultSet = entry.getValue();
                if (resultSet.isEmpty())
                    toView.set(colKey, "0");
                else {
                    if (resultSet.contains("2"))
                        toView.set(colKey, "2");
                    else
                        toView.set(colKey, "1");
                }
            }
            if (Boolean.TRUE.equals(isToDel.getRecord()))
                toDelRowIndex.add(record);
            record++;
        }
        // Deletion waits until every row is filled, because deleting earlier would shift the row
        // indexes that record relies on. The collected indexes are in ascending order.
        if (!toDelRowIndex.isEmpty()) {
            int[] del = new int[toDelRowIndex.size()];
            for (int i = 0; i < del.length; i++) {
                del[i] = toDelRowIndex.get(i);
            }
            getModel().deleteEntryRows(entryentity, del);
        }
        getView().updateView(entryentity);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked field name is the process column key, used to look up the process id in the
        // cached map. The first selected row supplies the formula id. A key that is not in the map
        // sends a null processId.
        String key = event.getFieldName();
        EntryGrid entryGrid = getControl(entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject selectedRow = getModel().getEntryRowEntity(entryentity, selectRows[0]);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("chksettingid", selectedRow.getLong("chksettingid"));
        showParameter.setCustomParam("mergedim", getPageCache().get("mergedim"));
        showParameter.setCustomParam("currencyId", getPageCache().get("currencyId"));
        Map<String, Long> pbNumber2Id = deSerializedBytes(getPageCache().get("pbNumber2Id"));
        showParameter.setCustomParam("processId", pbNumber2Id.get(key));
        getView().returnDataToParent(toByteSerialized(showParameter));
        getView().close();
    }
}
