/*
 * Drives the filter form of the member-permission report: it keeps the selected model, the
 * member-type choices and the pickers in step with each other. When the form opens with a "model"
 * custom parameter, that model is preset, a flag under the "model" key is put in the page cache,
 * and the member-type combo is rebuilt for it. A change to the model field repeats the rebuild and
 * sets the flag again. The pickers are filtered through before-F7 listeners, and verifyQuery
 * blocks any query until both the cache flag and a model value are present.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

/**
 * 维度成员权限表单插件
 */
public class MemberPermFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a caller that passes a model preselects one; otherwise the fields stay empty and
        // verifyQuery will refuse to run until the user picks a model.
        if (this.getView().getFormShowParameter().getCustomParam("model") != null) {
            this.getModel().setValue("model", this.getView().getFormShowParameter().getCustomParam("model"));
            // This cache flag is what verifyQuery checks together with the model value, so it must
            // be set whenever a model is chosen.
            this.getPageCache().put(getModelSign(), "true");
            //设置成员类型精度条件
            setComboItems();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) getControl(getModelSign());
        // The model picker is handled by this class's own beforeF7Select; the null check skips
        // registration when the form has no such control.
        if(basedataEdit != null) basedataEdit.addBeforeF7SelectListener(this);
        //处理用户条件过滤
        BasedataEdit userF7 = (BasedataEdit) this.getControl("users");
        userF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Passes "all" as the externalUserType custom parameter to the user picker.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "all");
        });
        //成员条件过滤
        ItemClassEdit members = (ItemClassEdit) this.getControl("members");
        members.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Restricts the member picker to the selected model's id; with no model chosen, no
            // model filter is added.
            if(this.getModel().getValue(getModelSign()) != null){
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter(getModelSign(), "=", ((DynamicObject) this.getModel().getValue(getModelSign())).getLong("id")));
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // This listener is only registered on the model control, but the key check keeps any other
        // source from being filtered here.
        if (!((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())) {
            return;
        }
        if (StringUtils.isNotEmpty(getModelSign()) &&
                this.getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            //1.先获取当前控件设置的供选范围
            List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(10);
            }
            //2.追加体系权限过滤
            qFilterList.addAll(ModelUtil.getModelFilters(this.getView()));
            //3.设置列表过滤
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * Single source of the model field key, used for the control, the model value and the
     * page-cache entry.
     */
    public String getModelSign() {
        return "model";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (getModelSign().equals(name)) {
            // A cleared model leaves the combo and the cache flag as they were.
            if (this.getModel().getValue(getModelSign()) == null) return;
            //设置成员类型精度条件
            setComboItems();
            this.getPageCache().put(getModelSign(), "true");
        }

    }

    //设置成员类型精度条件
    private void setComboItems() {
        ComboEdit membertype = (ComboEdit)this.getControl("membertype");
        // Copies the combo items defined on the property, dropping two of them when the selected
        // model lacks the matching dimension.
        List<ValueMapItem> items = ((ItemClassTypeProp)membertype.getProperty()).getComboItems();
        if(Objects.nonNull(items)) {
            List<ComboItem> comboItems = Lists.newArrayListWithCapacity(items.size());
            items.forEach(item -> {
                // The audit-trail member tree is offered only if MemberReader reports an
                // audit-trail dimension for the selected model id; the change-type tree below
                // follows the same rule.
                if("bcm_audittrialmembertree".equals(item.getValue())) {
                    boolean flag = MemberReader.isExistAuditTrailDimension(((DynamicObject)this.getModel().getValue(getModelSign())).getLong("id"));
                    if(flag) {
                        comboItems.add(new ComboItem(item.getName(), item.getValue()));
                    }
                }else if("bcm_changetypemembertree".equals(item.getValue())) {
                    boolean flag = MemberReader.isExistChangeTypeDimension(((DynamicObject)this.getModel().getValue(getModelSign())).getLong("id"));
                    if(flag) {
                        comboItems.add(new ComboItem(item.getName(), item.getValue()));
                    }
                }else {
                    // All other member types are kept unchanged.
                    comboItems.add(new ComboItem(item.getName(), item.getValue()));
                }
            });
            // Replaces the combo's visible items; when the property has no items, the combo is
            // left untouched.
            membertype.setComboItems(comboItems);
        }
    }

    /**
     * 验证模型是否维护
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Both conditions are needed: the model value alone is not enough unless the cache flag
        // was also set by creation or a model change.
        if(this.getPageCache().get(getModelSign()) == null || this.getModel().getValue("model") == null){
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "MemberPermFormRpt_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }
}
