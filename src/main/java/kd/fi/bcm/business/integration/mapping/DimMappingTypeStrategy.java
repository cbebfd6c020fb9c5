package kd.fi.bcm.business.integration.mapping;

import kd.bos.form.events.ClosedCallBackEvent;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * The per-mapping-type behaviour of the dimension mapping form (DimMappTypeEnum): which side's entry a type shows,
 * the rows' default texts filled from their stored default members, what a save must hold for the type, and the
 * saved mapping handed back to the opener; the default members picked for a row are kept on it.
 */
public class DimMappingTypeStrategy {
    private static final String TARGET_ENTRY = "isdimmaptargentry";
    private static final String SOURCE_ENTRY = "isdimmapsrcentry";

    private final String mappingType;

    public DimMappingTypeStrategy(String mappingType) {
        this.mappingType = mappingType == null ? DimMappTypeEnum.SIMPLE.getCode() : mappingType;
    }

    /** A target default mapping has target rows only, a source default one source rows only; the others both. */
    public void dimTypeChanged(IFormView view, IDataModel model) {
        view.setVisible(!DimMappTypeEnum.SRC_DEFAULT.getCode().equals(mappingType), TARGET_ENTRY);
        view.setVisible(!DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappingType), SOURCE_ENTRY);
    }

    /** Each row's default text shows the numbers of its stored default members, in their order. */
    public void fillData(IDataModel model, DynamicObject dynamicObject) {
        fillDefaultText(model, dynamicObject, TARGET_ENTRY, "isdimmaptargdefval", "targetmemnum", "tagdimdefvalue");
        fillDefaultText(model, dynamicObject, SOURCE_ENTRY, "isdimmapsrcdefval", "soucememnum", "srcdimdefvalue");
    }

    private static void fillDefaultText(IDataModel model, DynamicObject mapping, String entry, String defaults, String numberField,
            String textField) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = mapping.getDynamicObjectCollection(entry);
        for (int row = 0; row < rows.size(); row++) {
            java.util.List<String> numbers = new java.util.ArrayList<>();
            for (DynamicObject def : rows.get(row).getDynamicObjectCollection(defaults)) {
                numbers.add(def.getString(numberField));
            }
            if (!numbers.isEmpty()) {
                model.setValue(textField, String.join(",", numbers), row);
            }
        }
    }

    /** The saved mapping's id goes back to the page that opened the form. */
    public void closePage(IFormView view, IDataModel model) {
        view.returnDataToParent(model.getDataEntity().getPkValue());
    }

    /**
     * The default members picked on the member picker (SrcDimCommonModel: id, number, name) go to the focused row of
     * the side whose dimension the picker was opened for (dimDyn): a target row keeps each one's id, number and name
     * (isdimmaptargdefval), a source row its number and name (isdimmapsrcdefval); the row's default text shows the numbers.
     */
    public void closeCallBack(IFormView view, IDataModel model, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() instanceof String) {
            // the common-assist page (a source dimension of a common assist type) hands back the default value typed
            int row = ((kd.bos.form.control.EntryGrid) view.getControl("isdimmapsrcentry")).getEntryState().getFocusRow();
            String value = (String) closedCallBackEvent.getReturnData();
            kd.bos.dataentity.entity.DynamicObjectCollection defaults = model.getEntryEntity("isdimmapsrcentry").get(row).getDynamicObjectCollection("isdimmapsrcdefval");
            defaults.clear();
            defaults.addNew().set("soucememnum", value);
            model.setValue("srcmemnum", value, row);
            model.setValue("srcdimdefvalue", value, row);
            return;
        }
        if (!(closedCallBackEvent.getReturnData() instanceof java.util.List)) {
            return;
        }
        DynamicObject dim = view.getFormShowParameter().getCustomParam("dimDyn");
        int targetRow = ((kd.bos.form.control.EntryGrid) view.getControl("isdimmaptargentry")).getEntryState().getFocusRow();
        DynamicObject targetDim = targetRow < 0 ? null : (DynamicObject) model.getValue("tagdimension", targetRow);
        boolean isTarget = dim != null && targetDim != null && dim.getLong("id") == targetDim.getLong("id");
        String entry = isTarget ? "isdimmaptargentry" : "isdimmapsrcentry";
        int row = isTarget ? targetRow : ((kd.bos.form.control.EntryGrid) view.getControl(entry)).getEntryState().getFocusRow();
        kd.bos.dataentity.entity.DynamicObjectCollection defaults = model.getEntryEntity(entry).get(row)
                .getDynamicObjectCollection(isTarget ? "isdimmaptargdefval" : "isdimmapsrcdefval");
        defaults.clear();
        java.util.List<String> numbers = new java.util.ArrayList<>();
        for (Object picked : (java.util.List<?>) closedCallBackEvent.getReturnData()) {
            kd.fi.bcm.business.integration.model.SrcDimCommonModel member = (kd.fi.bcm.business.integration.model.SrcDimCommonModel) picked;
            DynamicObject def = defaults.addNew();
            if (isTarget) {
                def.set("tagmemb", member.getId());
                def.set("targetmemnum", member.getNumber());
                def.set("tagmemname", member.getName());
            } else {
                def.set("soucememnum", member.getNumber());
                def.set("soucememname", member.getName());
            }
            def.set("seq", numbers.size() + 1);
            numbers.add(member.getNumber());
        }
        model.setValue(isTarget ? "tagdimdefvalue" : "srcdimdefvalue", String.join(",", numbers), row);
    }

    /**
     * Every row names its dimension; a single mapping maps one target dimension from one source dimension; a
     * combination mapping needs a target and a source dimension; a target (source) default mapping has no source
     * (target) rows and a default member on each of its rows. The first failed rule is shown and the save stopped.
     */
    public boolean validateSave(IFormView view, IDataModel model) {
        String error = null;
        int targets = model.getEntryRowCount(TARGET_ENTRY);
        int sources = model.getEntryRowCount(SOURCE_ENTRY);
        if (hasRowWithout(model, TARGET_ENTRY, "tagdimension")) {
            error = ResManager.loadKDString("请选择目标维度。", "DimMappingTypeStrategy_0", "fi-bcm-business");
        } else if (hasRowWithout(model, SOURCE_ENTRY, "srcdimension")) {
            error = ResManager.loadKDString("请选择源维度。", "DimMappingTypeStrategy_1", "fi-bcm-business");
        } else if (DimMappTypeEnum.SINGLE.getCode().equals(mappingType) && (targets != 1 || sources != 1)) {
            error = ResManager.loadKDString("单一映射须有且只有一个目标维度和一个源维度。", "DimMappingTypeStrategy_2", "fi-bcm-business");
        } else if (DimMappTypeEnum.COMBO.getCode().equals(mappingType) && (targets == 0 || sources == 0)) {
            error = ResManager.loadKDString("组合映射须有目标维度和源维度。", "DimMappingTypeStrategy_3", "fi-bcm-business");
        } else if (DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(mappingType)
                && (sources > 0 || targets == 0 || hasRowWithout(model, TARGET_ENTRY, "isdimmaptargdefval"))) {
            error = ResManager.loadKDString("目标默认映射只有目标维度，且每个目标维度须有缺省值。", "DimMappingTypeStrategy_4", "fi-bcm-business");
        } else if (DimMappTypeEnum.SRC_DEFAULT.getCode().equals(mappingType)
                && (targets > 0 || sources == 0 || hasRowWithout(model, SOURCE_ENTRY, "isdimmapsrcdefval"))) {
            error = ResManager.loadKDString("来源默认映射只有源维度，且每个源维度须有缺省值。", "DimMappingTypeStrategy_5", "fi-bcm-business");
        }
        if (error != null) {
            view.showErrorNotification(error);
            return false;
        }
        return true;
    }

    /** Whether a row of the entry has no value (an empty collection for a sub-entry) in the field. */
    private static boolean hasRowWithout(IDataModel model, String entry, String field) {
        for (DynamicObject row : model.getEntryEntity(entry)) {
            Object value = row.get(field);
            if (value == null || value instanceof java.util.Collection && ((java.util.Collection<?>) value).isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
