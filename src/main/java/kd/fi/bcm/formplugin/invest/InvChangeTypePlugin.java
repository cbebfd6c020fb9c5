/*
 * Edits a single investment change-type record. A new record takes its model from the `model`
 * parameter of the list that opened it. Saving an existing record is checked only when `change` or
 * `relatedchangetype` was edited. In that case the stored record is looked up by number, and the
 * save is cancelled if organisation members or share-relation records use that number. Saving a
 * new record is refused when its number is a system-preset code. Choosing a related change type
 * copies the matching `change` value from the model's cached settings, and its F7 list is
 * restricted to four organisation change types. After any operation that cache is cleared, and
 * after a successful one the number field is locked.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 权益业务变动类型----------单据
 */
public class InvChangeTypePlugin extends AbstractBaseFormPlugin {
    public static final String BTN_SAVE = "bar_save";
    public static final String NUMBER = "number";
    public static final String CHANGE = "change";

    public static final String BCM_INVCHANGETYPE = "bcm_invchangetype";
    public static final String NAME = "name";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Reads from the parent view, so a new record gets the model of the list it was opened
        // from.
        Object modelid = getView().getParentView().getFormShowParameter().getCustomParam("model");
        getModel().setValue("model", modelid);
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // Read once before the branches because both the edit-status and the add-status checks
        // need it.
        String number = (String) this.getModel().getValue(NUMBER);
        // 如果已被引用，不允许修改合并范围变动方式
        if (isEditStatus() && BTN_SAVE.equals(evt.getItemKey())) {
            //修改合并范围变动方式时
            Iterable<IDataEntityProperty> bizChangedProperties = getModel().getDataEntity().getDataEntityState().getBizChangedProperties();
            // Collects the names of fields whose business values changed since loading, so the
            // expensive reference queries run only when needed.
            Iterator<IDataEntityProperty> iterator = bizChangedProperties.iterator();
            List<String> changedProperties = new ArrayList<>(4);
            while (iterator.hasNext()) {
                changedProperties.add(iterator.next().getName());
            }

            // 如果变动方式未被修改不需要校验
            if (!changedProperties.contains(CHANGE) && !changedProperties.contains("relatedchangetype")) {
                return;
            }
            QFilter modelFilter = new QFilter("model", "=", getModelId());
            QFilter invtypeFilter = new QFilter(NUMBER, "=", number);
            // Fetches the stored record of this model with the form's current number; if none
            // exists, both reference checks are skipped.
            DynamicObject invchangetype = QueryServiceHelper.queryOne(BCM_INVCHANGETYPE, "id" + ',' + NAME + ',' + CHANGE + ',' + NUMBER, new QFilter[]{modelFilter, invtypeFilter});
            if (invchangetype != null) {
                String oldChange = (String) invchangetype.get(CHANGE);
                String oldName = (String) invchangetype.get(NAME);
                String oldNumber = (String) invchangetype.get(NUMBER);
                //绑定有业务变动类型编码的成员
                if (QueryServiceHelper.exists("bcm_entitymembertree", new QFBuilder("bizchangerds.changetype", "=", oldNumber).and(modelFilter).toArray())) {
                    String msg = ResManager.loadKDString("已被组织维度业务变更类型引用，不允许修改合并范围变动方式。", "InvChangeTypePlugin_0", "fi-bcm-formplugin", new Object[0]);
                    getView().showErrorNotification(msg);
                    //设置为原值
                    getModel().setValue(CHANGE, oldChange);
                    getModel().setValue(NAME, oldName);
                    evt.setCancel(true);
                    return;
                }
                //股权信息中引用了该业务变动类型
                if (QueryServiceHelper.exists("bcm_invsharerela", new QFBuilder("invchangetype.number", "=", oldNumber).and(modelFilter).toArray())) {
                    String msg = ResManager.loadKDString("已被股权信息维护业务变动类型引用，不允许修改合并范围变动方式。", "InvChangeTypePlugin_2", "fi-bcm-formplugin", new Object[0]);
                    getView().showErrorNotification(msg);
                    //设置为原值
                    getModel().setValue(CHANGE, oldChange);
                    getModel().setValue(NAME, oldName);
                    evt.setCancel(true);
                    return;
                }
            }
        } else if (isAddNewStatus() && BTN_SAVE.equals(evt.getItemKey())) {
            // 业务变动类型编码不能和系统预置的编码相同
            if (InvRelationTypeConstant.getCode2InvRelaTypeEnum().containsKey(number)) {
                String msg = ResManager.loadKDString("%1$s已被系统预置占用，不允许新增。", "InvChangeTypePlugin_1", "fi-bcm-formplugin", new Object[0]);
                getView().showErrorNotification(String.format(msg, number));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("relatedchangetype".equals(key)) {

            // Uses the first entry of the change set; when the field is cleared, the number lookup
            // uses the empty string instead of dereferencing null.
            DynamicObject newValueDy = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String newChangeType = newValueDy == null ? "" : newValueDy.getString(NUMBER);
            // Whatever the model's settings hold for the chosen number is written into `change`,
            // which in turn can trigger the reference check on save.
            this.getModel().setValue(CHANGE, InvestServiceHelper.getInvChangetypeSetting(this.getModelId()).get(newChangeType));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 清理权益变动类型缓存数据
        InvestServiceHelper.clearInvChangetypeSettingCache(getModelId());
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 设置编码不可编辑
            getView().setEnable(false, NUMBER);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 同时注册该点击监听
        this.addItemClickListeners("tbmain");
        // 注册f7监听,属性存在则添加该监听方法
        BasedataEdit basedataEdit = this.getControl("relatedchangetype");
        // The related-change-type control may be absent from the layout, so the F7 listener is
        // added only when it exists.
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * f7过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        BasedataEdit f7 = (BasedataEdit) e.getSource();
        if (f7.getKey().equals("relatedchangetype")) {
            // 变动基础数据获取
            Map<String, ChangeTypeModel> changeTypeModelMap = InvestServiceHelper.getInvChangetypeModel(this.getModelId());
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // 过滤条件：同控范围内新增、清算处置、同控范围内处置、合并范围内新增
            listShowParameter.setListFilterParameter(new ListFilterParameter(
                    new QFBuilder("id", "in",
                            changeTypeModelMap.values().stream().filter(p ->
                                            OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue().equals(p.number())
                                                    || OrgBizChangeTypeEnum.liquidationDisposal.getValue().equals(p.number())
                                                    || OrgBizChangeTypeEnum.sameControlDisposal.getValue().equals(p.number())
                                                    || OrgBizChangeTypeEnum.mergerNewlyAdded.getValue().equals(p.number()))
                                    .map(ChangeTypeModel::getId).collect(Collectors.toList())).toList(), null));
        }
    }
}
