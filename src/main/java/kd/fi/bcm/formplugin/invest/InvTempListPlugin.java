/*
 * Backs a template picker built around the billlistap list. On creation it filters the list to
 * templates that match the model, relation type number and category and whose numbers are assigned
 * to orgId in bcm_invelimtplassign. When a scenario is given, the list is further limited to the
 * templates that apply to it. After the list binds, rows whose primary keys appear in the value
 * parameter are preselected. OK returns the selected rows to the parent and closes the picker.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 数据列表中游标选择功能
 */
public class InvTempListPlugin extends AbstractBaseFormPlugin {
    private static final Log logger = LogFactory.getLog(InvTempListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
        BillList billlist = this.getControl("billlistap");
        // The list's after-bind event is routed to afterBindData, so preselection is applied
        // whenever the list binds data.
        billlist.addAfterBindDataListener(this::afterBindData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        BillList billlist = this.getControl("billlistap");
        Long model = (Long) this.getFormCustomParam("model");
        FilterParameter fp = new FilterParameter();

        // orgId goes through LongUtil.toLong, while model and scenario are cast directly and so
        // must already be Long or null.
        Long orgId = LongUtil.toLong(this.getFormCustomParam("orgId"));
        Long scenarioId = (Long) this.getFormCustomParam("scenario");
        Set<String> tplNumbers = InvTemplateDistributionService.queryTemplateByEntityId(model, orgId, "bcm_invelimtplassign");

        QFilter filter = new QFilter("invrelatypebase.number", QCP.equals,
                this.getFormCustomParam("invrelatypeNumber"));
        filter.and(new QFilter("invrelatypebase.categorized", QCP.equals,
                this.getFormCustomParam("categorized")));
        // Without a scenario, no scenario restriction is added.
        if (scenarioId != null) {
            filter.and(new QFilter("id", QCP.in, CheckUtil.getApplySceneTmpls(model, scenarioId, "bcm_invelimtemplate")));
        }
        // Only templates whose billno is among the numbers assigned to the org remain.
        filter.and("billno", QCP.in, tplNumbers);

        List<QFilter> qlist = new ArrayList<>();
        qlist.add(filter);
        fp.setQFilters(qlist);
        // The model condition is added as a second filter next to the combined one.
        fp.getQFilters().add(new QFilter("model", QCP.equals, model));
        billlist.setFilterParameter(fp);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if (this.getFormCustomParam("value") != null) {
            List value = (List) this.getFormCustomParam("value");
            List<Integer> list = new ArrayList<>();
            BillList billlistap = this.getControl("billlistap");
            int[] ints = null;
            // The control's own row collection is kept as the fallback if reading the list cache
            // fails; a failure is only logged.
            ListSelectedRowCollection currentListAllRowCollection = billlistap.getCurrentListAllRowCollection();
            try {
                // Reads the declared listCache field and calls that cache's
                // getCurrentListAllRowCollection method through reflection to obtain the rows the
                // list holds.
                Field listCache = billlistap.getClass().getDeclaredField("listCache");
                ReflectionUtils.makeAccessible(listCache);
                ListCache cache = (ListCache) listCache.get(billlistap);
                Method method = cache.getClass().getDeclaredMethod("getCurrentListAllRowCollection");
                ReflectionUtils.makeAccessible(method);
                currentListAllRowCollection = (ListSelectedRowCollection) method.invoke(cache);
            } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exception) {
                logger.error(exception);
            }

            // Each entry of value is cast to a JSONObject and its id read as a Long. Every list
            // row whose primary key equals that id adds its row key; for example, ids 7 and 9
            // found at row keys 0 and 3 select rows 0 and 3.
            for (Object jsonObject : value) {
                Long id = ((JSONObject) jsonObject).getLong("id");
                for (ListSelectedRow row : currentListAllRowCollection) {
                    Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
                    if (id.equals(primaryKeyValue)) {
                        list.add(row.getRowKey());
                    }
                }
            }

            // Row keys are copied into an int array in the order of the value entries.
            ints = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                int rowKey = list.get(i);
                ints[i] = rowKey;
            }
            if (ints != null) {
                billlistap.selectRows(ints);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equalsIgnoreCase("btn_ok", key)) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            // The parent receives the list's selected-rows collection as it is.
            this.getView().returnDataToParent(selectedRows);
            this.getView().close();
        }
    }

}
