/*
 * Lists earlier dimension imports for the current model and opens a comparison form for the row
 * that is clicked. On new data it reads a JSON set of history records from the application cache.
 * It keeps the records whose modelId matches the form's modelId parameter, orders them with the
 * latest time first, and writes one entry row per record. A hyperlink click on a row goes to
 * showDetail, which opens the bcm_dimensioncomp form in a new main tab, passing that row's time
 * and dimension id and this form's entityName.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.plugins.lastimportlist;

import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 导入比较表单
 */
public class ImportCompareList extends AbstractBaseFormPlugin implements HyperLinkClickListener {

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what routes clicks on the entry grid's hyperlinks to hyperLinkClick
        // below.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
        // One cache key holds history for every model; the records are narrowed to the current
        // model by the filter below.
        String historyRecordKey = "dim_import_ret1historyContent";
        String historyListCache = (String) AppCacheServiceHelper.get(historyRecordKey);
        // With nothing cached, the entry is left as created and no rows are added.
        if (historyListCache == null) {
            return;
        }
        // Each record is a string map read with keys modelId, time, userId, dimensionName,
        // fileName and dimensionId.
        Set<Map<String, String>> historyRecords = JacksonUtils.fromJson(historyListCache, Set.class);

        // Times are compared as strings; sorting ascending and then reversing puts the record
        // whose time string sorts last at row 0.
        List<Map<String, String>> historyRecordList = historyRecords.stream()
                .filter(x -> modelId.equals(x.get("modelId")))
                .sorted(Comparator.comparing(x -> x.get("time")))
                .collect(Collectors.toList());
        Collections.reverse(historyRecordList);

        if (historyRecordList.size() > 0) {
            // Existing rows are cleared first, so row i holds exactly record i of the sorted list.
            this.getModel().getEntryEntity(ENTRY_ENTITY).clear();
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, historyRecordList.size());
            for (int i = 0; i < historyRecordList.size(); i++) {
                this.getModel().setValue("user", historyRecordList.get(i).get("userId"), i);
                this.getModel().setValue("time", historyRecordList.get(i).get("time"), i);
                this.getModel().setValue("dimension", historyRecordList.get(i).get("dimensionName"), i);
                this.getModel().setValue("excelname", historyRecordList.get(i).get("fileName"), i);
                this.getModel().setValue("dimensionid", historyRecordList.get(i).get("dimensionId"), i);
            }
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        // The clicked row index selects which history record's details to open.
        int row = e.getRowIndex();
        // 显示详情
        showDetail(row);
    }

    private void showDetail(int row) {
        DynamicObject dybj = this.getModel().getEntryEntity(ENTRY_ENTITY)
                .get(row);
        IFormView parentView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        // entityName comes from this form's own parameters, while time and dimension id come from
        // the clicked row.
        String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entityName");
        parameter.setCustomParam("time", dybj.getString("time"));
        parameter.setCustomParam("entityName", entityName);
        parameter.setCustomParam("dimensionId", dybj.getString("dimensionid"));
        parameter.setFormId("bcm_dimensioncomp");
        // Parent form and page ids tie the opened tab to this view.
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);
    }

}
