/*
 * Lets the user pick templates and a currency, and sends the choice back to the calling view. When
 * the form opens, it reads model, scenario, org, year, period and template ids from the show
 * parameters. It fills the currency field with the org's currency and loads every
 * bcm_invelimtemplate row of that model and scenario with billstatus C into the entry grid. After
 * binding, it preselects the rows whose id is in the passed template ids, or every row when none
 * were passed. The OK button checks that a row and a currency are chosen, then returns the
 * template ids with the currency id and number before closing.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * <p>
 * 选择模板
 * </p>
 */
public class InvElimSelectPagePlugin extends AbstractBaseFormPlugin {

    @Override
    public void initialize() {
        // Registers the currency field as a LEAF single-member F7, and initSingleMemberF7 then
        // sets up that control from the map.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList("currency"), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("model");
        // String concatenation stores a missing model as the text "null" rather than failing.
        getPageCache().put("KEY_MODEL_ID", "" + modelId);
        Long scenarioId = (Long) formShowParameter.getCustomParam("scenario");
        Long orgId = (Long) formShowParameter.getCustomParam("orgId");
        Long yearId = (Long) formShowParameter.getCustomParam("yearId");
        Long periodId = (Long) formShowParameter.getCustomParam("periodId");
        // The currency field is only prefilled when a currency comes back for this org, year and
        // period; otherwise the user must pick one before OK is accepted.
        DynamicObject cur = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        IDataModel model = getModel();
        if (cur != null) {
            model.setValue("currency", cur.getLong("id"));
        }

        List<Long> templateIds = (List<Long>) formShowParameter.getCustomParam("templateIds");
        // templateIds only gates loading here and does not narrow the query, so all matching
        // templates are listed; the ids are used later in afterBindData to preselect rows.
        if (modelId != null && scenarioId != null && templateIds != null) {
            QFilter filter = QFilter.of("model = ? and scenario = ? and billstatus = ?", new Object[] {modelId, scenarioId, "C"});
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_invelimtemplate", "id, name, billno, invrelatype", filter.toArray());
            if (query.size() > 0) {
                // Rows are created in one batch, so row i of the grid lines up with row i of the
                // query result.
                model.batchCreateNewEntryRow("entryentity", query.size());
                for (int i = 0 ; i < query.size() ; i++) {
                    DynamicObject rowData = query.get(i);
                    model.setValue("id", rowData.getLong("id"), i);
                    model.setValue("name", rowData.getString("name"), i);
                    model.setValue("billno", rowData.getString("billno"), i);
                    model.setValue("invrelatype", rowData.getString("invrelatype"), i);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<Long> templateIds = (List<Long>) formShowParameter.getCustomParam("templateIds");
        if (templateIds != null && !templateIds.isEmpty()) {
            IDataModel model = getModel();
            int rowCount = model.getEntryRowCount("entryentity");
            EntryGrid entity = getControl("entryentity");
            // The array is sized by the passed ids, so with ids [5, 9] and grid ids 3, 5, 9 the
            // loop fills {1, 2}; the index guard stops extra matches from overflowing it.
            int[] indexs = new int[templateIds.size()];
            int index = 0;
            for (int i = 0 ; i < rowCount ; i++) {
                // The grid value is compared with the Long ids through equals, so a row matches
                // only when its id is held as a Long.
                if (templateIds.contains(model.getValue("id", i)) && index < indexs.length) {
                    indexs[index++] = i;
                }
            }
            // 只保留实际匹配到的行
            indexs = Arrays.copyOf(indexs, index);
            if (indexs.length > 0) {
                // The first matched row becomes the focused row.
                entity.selectRows(indexs, indexs[0]);
            }
        } else {
            int rowCount = getModel().getEntryRowCount("entryentity");
            EntryGrid entity = getControl("entryentity");
            // With no template ids passed, every row index 0..rowCount-1 is selected.
            int[] indexs = new int[rowCount];
            for (int i = 0 ; i < rowCount ; i++) {
                indexs[i] = i;
            }
            if (rowCount > 0) {
                entity.selectRows(indexs, indexs[0]);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_ok".equals(itemKey)) {
            EntryGrid entity = getControl("entryentity");
            int[] selectRows = entity.getSelectRows();
            int rowCount = selectRows.length;
            // Returning before close keeps the dialog open so the user can fix the selection.
            if (rowCount <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择模板", "InvElimSelectPagePlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            IDataModel model = getModel();
            Object currency = model.getValue("currency");
            if (currency == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择币别", "InvElimSelectPagePlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            List<Long> tempIds = new ArrayList<>(selectRows.length);
            for (int rowIndex : selectRows) {
                // Ids are collected in the order the grid reports its selected rows.
                tempIds.add((Long) model.getValue("id", rowIndex));

            }
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("tempIds", tempIds);
            returnData.put("currency", ((DynamicObject) currency).getLong("id"));
            returnData.put("currencyNumb", ((DynamicObject) currency).getString("number"));
            getView().returnDataToParent(returnData);
        }
        // This is also reached for any toolbar item other than btn_ok, so every other click closes
        // the dialog without returning data.
        getView().close();
    }
}
