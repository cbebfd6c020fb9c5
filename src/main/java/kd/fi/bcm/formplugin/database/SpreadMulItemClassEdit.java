/*
 * Multi-select item-class field editor, built by copying the property, display and search
 * settings, key and view of an existing ItemClassEdit. Before the desktop list form opens, it
 * checks that the type field holding the basedata entity id is filled; if not, it shows a message
 * and returns null. Otherwise it puts query info into the list form's custom parameters and turns
 * on multi-select. That query info comes from one of two setQueryInfo overloads: a model with a
 * BasePointInnerLineInfo, or a model with a dimension number and a member-scope list. The mobile
 * list gets only the type check and multi-select.
 */
package kd.fi.bcm.formplugin.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;

public class SpreadMulItemClassEdit extends ItemClassEdit {

    /**
     * 模型
     */
    public static final String MODEL_NUMBER = "model_number";
    /**
     * 维度
     */
    public static final String DIMENSION_NUMBER = "dimension_number";
    /**
     * 成员
     */
    public static final String MEMBER_SCOPE = "member_scope";
    /**
     * Custom-parameter key for the flag telling whether any member scope is custom.
     */
    public static final String ISCUSTOM = "isCustom";

    /**
     * Set only through setParent; the constructor copies settings from its argument but does not
     * store it here.
     */
    private ItemClassEdit parent;
    private BasePointInnerLineInfo bpInfo;
    private String model;
    private String dimNumber;
    private List<DynaMembScopeInfo> dynaMembScopes;

    public ItemClassEdit getParent() {
        return parent;
    }

    public void setParent(ItemClassEdit parent) {
        this.parent = parent;
    }

    public void setQueryInfo(String model, BasePointInnerLineInfo bpInfo) {
        this.model = model;
        this.bpInfo = bpInfo;
    }

    public void setQueryInfo(String model, String dimNumber, List<DynaMembScopeInfo> dynaMembScopes) {
        this.model = model;
        this.dimNumber = dimNumber;
        this.dynaMembScopes = dynaMembScopes;
    }

    public SpreadMulItemClassEdit(ItemClassEdit parent) {
        this.prop = parent.getProperty();
        this.displayProp = parent.getDisplayProp();
        this.editSearchProp = parent.getEditSearchProp();

        this.key = parent.getKey();
        this.setView(parent.getView());
    }

    @Override
    protected ListShowParameter createShowListForm(BasedataProp prop) {

        // Without a selected type there is no entity to list, so no form is opened.
        if (StringUtils.isBlank(getBaseEntityId())) {
            getView().showMessage(ResManager.loadKDString("请选择多类别基础资料类型。", "SpreadMulItemClassEdit_0",
                    "fi-bcm-formplugin", new Object[0]));
            return null;
        }

        ListShowParameter showParameter = super.createShowListForm(prop);
        // Builds a map from member id to range id. For example, scopes for member 10 (range 1, not
        // custom) and member 20 (range 3, custom) give {10=1, 20=3} with isCustom true. If a
        // member id repeats, the later scope's range wins.
        if (bpInfo != null) {
            showParameter.setCustomParam(MODEL_NUMBER, model);
            showParameter.setCustomParam(DIMENSION_NUMBER, bpInfo.getDimension().getNumber());
            Map<Long, Integer> scopes = new HashMap<>(16);
            boolean isCustom = false;
            for (DynaMembScopeInfo scope : bpInfo.getDynaMembScopes()) {
                scopes.put(scope.getMember().getId(), scope.getRangeId());
                isCustom |= scope.isCustom();
            }
            showParameter.setCustomParam(MEMBER_SCOPE, scopes);
            showParameter.setCustomParam(ISCUSTOM, isCustom);
        }
        // If both overloads were used, this block runs after the first and overwrites its model,
        // dimension and scope parameters, while ISCUSTOM keeps the first block's value.
        if (dimNumber != null && dynaMembScopes != null) {
            showParameter.setCustomParam(MODEL_NUMBER, model);
            showParameter.setCustomParam(DIMENSION_NUMBER, dimNumber);
            Map<Long, Integer> scopes = new HashMap<>(16);
            for (DynaMembScopeInfo scope : dynaMembScopes) {
                scopes.put(scope.getMember().getId(), scope.getRangeId());
            }
            showParameter.setCustomParam(MEMBER_SCOPE, scopes);
        }
        // Multi-select is enabled whether or not any query info was set.
        showParameter.setMultiSelect(true);
        return showParameter;
    }

    @Override
    protected ListShowParameter createShowMobileListForm(BasedataProp prop) {

        if (StringUtils.isBlank(getBaseEntityId())) {
            getView().showMessage(ResManager.loadKDString("请选择多类别基础资料类型。", "SpreadMulItemClassEdit_0",
                    "fi-bcm-formplugin", new Object[0]));
            return null;
        }

        ListShowParameter showParameter = super.createShowMobileListForm(prop);
        showParameter.setMultiSelect(true);
        return showParameter;
    }

    /**
     * The item-class property names a sibling field holding the chosen type; that field's value is
     * the basedata entity id.
     */
    protected String getBaseEntityId() {
        return (String) getModel().getValue(((ItemClassProp)prop).getTypePropName());
    }

}
