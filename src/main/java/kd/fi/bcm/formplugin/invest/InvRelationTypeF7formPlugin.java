/*
 * Backs a picker of ownership-relation types, split into a static-ratio tab and a dynamic-ratio
 * tab. The active category is kept in the page cache under "categorized". afterCreateNewData sets
 * it from the invrelatypebase custom parameter or defaults it to the static code, and tab clicks
 * overwrite it. Each search or pager click rebuilds the list filter from that cache value, the
 * enabled status, and either the passed pks or the model.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.CollectionUtil;

/**
 * 合并所有权类型F7
 *
 */
public class InvRelationTypeF7formPlugin extends AbstractListPlugin implements ListboxClickListener, PagerClickListener {


    @Override
    public void registerListener(EventObject e) {
        Listbox listbox = this.getView().getControl("listboxap");
        listbox.addListboxClickListener(this);

        BillList billList = this.getView().getControl("billlistap");
        billList.addPagerClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        JSONObject invrelatypebase = (JSONObject) this.getView().getFormShowParameter().getCustomParam("invrelatypebase");
        Listbox listbox = this.getView().getControl("listboxap");
        List<ListboxItem> listboxItems = new ArrayList<>();
        // listboxClick switches on these two item ids, so renaming either one here needs the same
        // change there.
        ListboxItem node = new ListboxItem();
        node.setId("relation_tab");
        node.setContent(ResManager.loadKDString("静态股比", "InvRelationTypeF7formPlugin_1", "fi-bcm-formplugin", new Object[0]));
        listboxItems.add(node);
        node = new ListboxItem();
        node.setId("change_type_tab");
        node.setContent(ResManager.loadKDString("动态股比", "InvRelationTypeF7formPlugin_2", "fi-bcm-formplugin", new Object[0]));
        listboxItems.add(node);
        listbox.addItems(listboxItems);
        if (Objects.nonNull(invrelatypebase)) {//有的话根据类型显示
            String categorized = invrelatypebase.getString("categorized");
            // Any category other than the change_type code opens the static tab. The cache then
            // keeps the relation code.
            if (categorized.equals(InvRelationTypeConstant.CatalogEnum.change_type.getCode())){
                listbox.activeItem("change_type_tab");
            }else {
                listbox.activeItem("relation_tab");
                categorized = InvRelationTypeConstant.CatalogEnum.relation.getCode();
            }
            getPageCache().put("categorized", categorized);
        } else {
        // Without the parameter the static tab opens, the same as the fallback for an unrecognised
        // category above.
        listbox.activeItem("relation_tab");
        getPageCache().put("categorized",InvRelationTypeConstant.CatalogEnum.relation.getCode());
        }
    }



    /**
     * 展示静态股比类型
     */
    private void loadAllDatas() {
        // Writes the category before resetting to page one, so the next filter built by setFilter
        // uses the static code.
        getPageCache().put("categorized",InvRelationTypeConstant.CatalogEnum.relation.getCode());
        BillList billList = this.getView().getControl("billlistap");
        billList.setPageIndex(1);
    }

    /**
     * 展示动态股比类型
     */
    private void loadUserFavoriteDatas() {
        // Does the same as loadAllDatas but stores the dynamic-ratio code.
        getPageCache().put("categorized",InvRelationTypeConstant.CatalogEnum.change_type.getCode());
        BillList billList = this.getView().getControl("billlistap");
        billList.setPageIndex(1);
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        String itemId = event.getItemId();
        switch (itemId) {
            case "relation_tab":
                loadAllDatas();
                break;
            case "change_type_tab":
                loadUserFavoriteDatas();
                break;
            // Unknown item ids change neither the cache nor the page.
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs filterContainerSearchClickArgs) {
        List<QFilter> fastQFilters = filterContainerSearchClickArgs.getFastQFilters();
        // Adds the fixed conditions to the search's own fast filters, so both the user's criteria
        // and the category restriction apply.
        setFilter(fastQFilters);
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        // A page change starts from an empty list, so only the fixed conditions from setFilter
        // apply.
        List<QFilter> qFilters = new ArrayList<>(16);
        setFilter(qFilters);
    }

    /**
     * 过滤掉不是启用和本模型所代表的数据
     */
    private void setFilter(List<QFilter> qFilters) {
        ListShowParameter param = (ListShowParameter) (this.getView().getFormShowParameter());
        List<Long> pks = (List<Long>) param.getCustomParam("pks");
        qFilters.add(new QFilter("categorized", "=", getPageCache().get("categorized")));
        qFilters.add(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
        // A non-empty pks list limits rows to those ids in place of the model condition; an empty
        // or absent pks falls back to the model passed in the custom parameters.
        if (CollectionUtil.isEmpty(pks)) {
            qFilters.add(new QFilter("model.id", "=", param.getCustomParam("model")));
        } else {
            qFilters.add(new QFilter("id", "in", pks));
        }
        // Replaces the list's filter set with the list just built.
        param.getListFilterParameter().setQFilters(qFilters);
    }
}
