/*
 * Shows a read-only list of bcm_reportentity records for the model and template ids passed in as
 * show parameters. The filter limits rows by model and template and orders them by year and then
 * period, newest first. A custom data provider then regroups each fetched page by template,
 * ordered by template sequence and number. During cell formatting, template version numbers become
 * labels such as V2.0. Organization names are replaced by names that EntityVersioningUtil resolves
 * for the row's scene, year and period, using change records loaded into ThreadCache.
 */
package kd.fi.bcm.formplugin.template;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class TemplateOrganizationRecordInfoPlugin extends AbstractBaseListPlugin {
    private static String ORDERBY_STR = "fyear.number desc,period.number desc";
    private static final String billlistap = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId("bcm_reportentity");
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                TemplateOrganizationRecordInfoPlugin.this.beforeCreateListDataProvider(args);
            }
        });
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packageData);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Only column cells are handled; the source class is checked before casting to ColumnDesc.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            switch (key) {
                case "template.versionnumber":
                    //  添加模板的版本号
                    BigDecimal versionnumber = e.getRowData().getBigDecimal("template.versionnumber");
                    // A version of 2 formats as V2.0 through one-decimal formatting, and a missing
                    // version shows as an empty string.
                    e.setFormatValue(versionnumber == null ? "" : String.format("V%.1f", versionnumber.floatValue()));
                    break;
                case "entity.name":
                    // 添加组织名称
                    FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), e.getRowData().getLong("scene.id"),
                            e.getRowData().getLong("fyear.id"), e.getRowData().getLong("period.id"));
                    // Each cell builds its own parameter from the row's scene, year and period,
                    // but the change records behind the lookup come from the shared thread cache.
                    Map<Long, String> orgNameMap = filterEffectiveOrgByMergeStruct(param);
                    // 如果组织名称改过了,则取改过的组织名称
                    if (orgNameMap.containsKey(e.getRowData().getLong("entity.id"))
                            && StringUtils.isNotEmpty(orgNameMap.get(e.getRowData().getLong("entity.id")))) {
                        e.setFormatValue(orgNameMap.get(e.getRowData().getLong("entity.id")));
                    }
                    break;
                default:;
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Sorting and grouping act only on the rows of this page, which arrive in the
                // filter's year and period order.
                DynamicObjectCollection rows = super.getData(start, limit);
                DynamicObjectCollection pageDatas = new DynamicObjectCollection();
                try {
                    // Rows are sorted by template sequence and then number only to get the
                    // distinct template ids in that order; groupingBy keeps each template's rows
                    // in fetched order, so rows for templates A (sequence 2), B (sequence 1) and A
                    // come out as B, A, A.
                    List<DynamicObject> row = rows.stream().sorted(Comparator.comparingLong((DynamicObject x) -> x.getLong("template.sequence"))
                            .thenComparing((x) -> x.getString("template.number")))
                            .collect(Collectors.toList());
                    List<Long> idList = row.stream().map(dy -> dy.getLong("template.id"))
                            .distinct().collect(Collectors.toList());
                    Map<Long, List<DynamicObject>> pageMap = rows.stream()
                            .collect(Collectors.groupingBy(t -> t.getLong("template.id")));
                    idList.forEach((id) -> pageDatas.addAll(pageMap.get(id)));
                } catch (Exception e) {
                }
                // If the regrouping throws, the exception is dropped and whatever rows were added
                // so far, possibly none, are returned.
                return pageDatas;
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object  modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
        // Rows are limited to the model and to the templates in the templateId show parameter;
        // getOrgChangeRecords rebuilds the same filter for its own query.
        qFilter.and("template.id", "in", this.getView().getFormShowParameter().getCustomParam("templateId"));
        e.getQFilters().add(qFilter);
        e.setOrderBy(ORDERBY_STR);
    }

    private List<DynamicObject> getOrgChangeRecords() {
        // The fixed ThreadCache key lets repeated calls in the same cache scope reuse the first
        // loaded records instead of querying bcm_reportentity again for each formatted cell.
        return ThreadCache.get("filterEffectiveOrgByMergeStruct", () -> {

            Object modelId= this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(modelId));
            qFilter.and("template.id", "in", this.getView().getFormShowParameter().getCustomParam("templateId"));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportentity", "entity.id", qFilter.toArray());
            List<Long> entityIds = doc.stream().map(m -> m.getLong("entity.id")).collect(Collectors.toList());
            // Entity ids of all rows that match the model and template filter feed the
            // change-record lookup, duplicates included.
            return EntityVersioningUtil.getOrgChangeRecords(entityIds);
        });
    }

    /**
     * 按合并结构过滤组织名称
     */
    public Map<Long, String> filterEffectiveOrgByMergeStruct(FilterOrgStructParam param) {
        // The cached change records are narrowed to the structure described by param's model,
        // scene, year and period, giving a map from entity id to name.
        List<DynamicObject> orgChangeRecords = getOrgChangeRecords();
        return EntityVersioningUtil.filterEffectiveOrgByMergeStruct(param, orgChangeRecords);
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "close":
                this.getView().close();
                break;
            case "btn_refresh":
                BillList billList = this.getControl("billlistap");
                // Refresh reloads the list with the filter set in setFilter.
                billList.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // The model field is filled from KEY_MODEL_ID and locked before the list is first
        // refreshed.
        this.getModel().setValue("model", LongUtil.toLong(modelId));
        this.getView().setEnable(false, new String[]{"model"});
        refresh();
    }

    private void refresh() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

}
