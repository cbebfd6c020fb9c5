/*
 * Lets the user attach a calculation formula to each numeric extended-data column of a template
 * area and returns the updated position info to the parent form. On creation, the extend-model id
 * is used to build a map from column number to dimension or extended-field entry, which is cached
 * in the page cache. That map drives the column filter, and the grid is filled with existing
 * formulas. Clicking a row's formula field opens a modal editor whose result is written back to
 * the row and into the page cache under the column number. Confirming gathers the non-empty
 * formulas into the extend info, returns it and closes the view.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

public class ExtendDataAreaCalSettingPlugin extends AbstractTemplateBasePlugin {

    private static final String NUMBER = "number";
    private static final String DATACOL = "datacol";
    private static final String CALLOGICSETTING = "callogicsetting";
    private static final String ENTRYENTITY = "entryentity";
    private static final String OPTIONALCOLS = "optionalcols";
    private static final String ALLCOLS = "allcols";
    private static final String CODEMAPPINGMEMBER = "codemappingmember";


    /**
     * Each call deserializes a fresh copy from the page cache, so changes to the returned map are
     * lost unless written back through updateNumberCache; an empty LinkedHashMap is returned when
     * nothing is cached yet.
     */
    private Map<String, DynaEntityObject> getNumberMap() {
        if (getPageCache().get(CODEMAPPINGMEMBER) != null) {
            return (Map<String, DynaEntityObject>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(CODEMAPPINGMEMBER));
        }
        return new LinkedHashMap<>(16);
    }

    private void updateNumberCache(String type, Object obj) {
        getPageCache().put(type, ObjectSerialUtil.toByteSerialized(obj));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The formula field itself gets a click listener, so clicking it reaches click() and opens
        // the formula editor.
        this.addClickListeners("btn-confirm", CALLOGICSETTING);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        PositionInfo positionInfo = this.getPositionInfo();

        // Because of the short-circuit, getExtendsModel runs only when position info exists; that
        // call also caches the number map that loadData reads, so it must happen before loadData.
        if (positionInfo == null || this.getExtendsModel() == null) {
            return;
        }
        this.loadData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValue = this.getModel().getValue(key);
        // Clearing a formula also drops its page-cache entry, which is keyed by column number, so
        // the cache stays in step with the grid; the row used is the first selected one.
        if (CALLOGICSETTING.equals(key) && (newValue == null || newValue.equals(""))) {
            EntryGrid eg = this.getControl(ENTRYENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);
            this.getPageCache().remove(entryRowEntity.getString(NUMBER));
        }
    }

    private void loadData() {

        PositionInfo positionInfo = this.getPositionInfo();
        if (positionInfo != null) {
            ExtendInfo extendInfo = positionInfo.getExtendInfo();
            if (extendInfo != null) {
                List<String> cols = extendInfo.getCols(false);
                if (cols.isEmpty()) {
                    return;
                }

                // Narrows the columns to numeric extended fields that are not enum-typed; once
                // that list is cached in the page, the cached list is used instead.
                cols = getFilterCol(cols);

                List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();
                Map<String, String> formulaMap = new HashMap<>(16);
                if (calculateInfos != null && !calculateInfos.isEmpty()) {
                    // Keyed by calculated column, so if two infos name the same column the later
                    // formula wins.
                    calculateInfos.forEach(calculateInfo -> formulaMap.put(calculateInfo.getCalcol(), calculateInfo.getFormula())
                    );
                }

                // Rows are created in one batch and then filled by index, so grid order matches
                // the filtered column order.
                this.getView().getModel().batchCreateNewEntryRow(ENTRYENTITY, cols.size());
                Map<String, DynaEntityObject> map = getNumberMap();
                for (int i = 0; i < cols.size(); i++) {
                    String number = cols.get(i);
                    DynaEntityObject dynaEntityObject = map.get(number);
                    // Only extended-field entries are written; a freshly computed filter list
                    // contains only such numbers, so every created row gets filled.
                    if ((Object) dynaEntityObject instanceof ExtFieldEntry) {
                        ExtField extField = ((ExtFieldEntry) (Object) dynaEntityObject).getExtField();
                        String name = extField.getName();
                        this.getModel().setValue(NUMBER, number, i);
                        this.getModel().setValue(DATACOL, name, i);
                        String formula = "";
                        if (!formulaMap.isEmpty() && formulaMap.containsKey(number)) {
                            formula = formulaMap.get(number);
                            // Existing formulas are mirrored into the page cache under the column
                            // number, the same key that closedCallBack and propertyChanged
                            // maintain.
                            this.getPageCache().put(number, formula);
                        }
                        // A column with no saved formula gets an empty string, which saveData
                        // treats as having no calculation.
                        this.getModel().setValue(CALLOGICSETTING, formula, i);
                    }
                }
                this.getView().updateView(ENTRYENTITY);
            }
        }
    }


    /*过滤缓存支持*/
    private List<String> getFilterCol(List<String> cols) {
        //分别保存过滤和全量列编码缓存
        if (cols == null && this.getPageCache().get(ALLCOLS) != null) {
            // With null input and a cached full list, all numeric extended columns are returned,
            // including enum-typed ones; openForm relies on this so formulas can reference them.
            return (List<String>)SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get(ALLCOLS)).orElse("[]"), List.class);
        }

        // Once the filtered list is cached, it is returned whatever columns are passed in.
        if (this.getPageCache().get(OPTIONALCOLS) != null) {
            return (List<String>)SerializationUtils.fromJsonString(Optional.ofNullable(this.getPageCache().get(OPTIONALCOLS)).orElse("[]"), List.class);
        }

        //非空
        if (cols == null) {
            return new ArrayList<>(16);
        }

        //保存过滤列
        List<String> showCol = new ArrayList<>(cols.size());
        List<String> allCols = new ArrayList<>(cols.size());
        Map<String, DynaEntityObject> map = getNumberMap();
        if (cols != null && !cols.isEmpty()) {
            cols.forEach(number -> {
                DynaEntityObject dynaEntityObject = map.get(number);
                if ((Object) dynaEntityObject instanceof ExtFieldEntry) {
                    ExtField extField = ((ExtFieldEntry) (Object) dynaEntityObject).getExtField();
                    if (extField.getMapped().contains("numext")) {
                        allCols.add(number);
                        if (!extField.getDataType().equals(DataTypeEnum.ENUMTP.index)) {
                            showCol.add(number);
                        }
                    }
                }
            });

            // Both lists are stored as JSON so later calls, including openForm's null call, read
            // them instead of recomputing.
            this.getPageCache().put(OPTIONALCOLS, SerializationUtils.toJsonString(showCol));
            this.getPageCache().put(ALLCOLS, SerializationUtils.toJsonString(allCols));
        }
        return showCol;
    }

    private PositionInfo getPositionInfo() {
        if (this.getFormCustomParam("ps") == null) {
            return null;
        }
        // The "ps" parameter holds a serialized PositionInfo; each call deserializes a new object,
        // so saveData edits and returns its own copy.
        return (PositionInfo) deSerializedBytes((String) this.getFormCustomParam("ps"));
    }

    private ExtendsModel getExtendsModel() {
        if (this.getFormCustomParam("extenddatamodel") == null) {
            return null;
        }
        Long extId = (Long)this.getFormCustomParam("extenddatamodel");
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        Map<String, DynaEntityObject> map = getNumberMap();


        // Dimension entries go in before extended fields, and existing keys are never overwritten;
        // a number present in both keeps its dimension entry, and the extended-field filters then
        // skip that column.
        dimFieldEntryList.forEach(dimFieldEntry -> {
            String number = dimFieldEntry.getDimension().getNumber();
            if (!map.containsKey(number)) {
                ((Map) map).put(number, dimFieldEntry);
            }

        });
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        extFieldEntrys.forEach(extFieldEntry -> {
            String number = extFieldEntry.getExtField().getNumber();
            if (!map.containsKey(number)) {
                ((Map) map).put(number, extFieldEntry);
            }
        });

        // Written back explicitly because getNumberMap hands out copies; an empty map is not
        // cached.
        if (!map.isEmpty()) {
            this.updateNumberCache(CODEMAPPINGMEMBER, map);
        }

        return extendsModel;
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case CALLOGICSETTING:
                this.openForm();
                break;
            case "btn-confirm":
                this.saveData();
                break;
            default:
                break;
        }
    }

    private void saveData() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity.isEmpty()) {
            return;
        }

        // Rows whose formula is empty are skipped, and the resulting list replaces the extend
        // info's previous calculate infos as a whole.
        List<CalculateInfo> calculateInfos = new ArrayList<>(entryEntity.size());

        entryEntity.forEach(dyo -> {
            if (!"".equals(dyo.getString(CALLOGICSETTING))) {
                calculateInfos.add(new CalculateInfo(dyo.getString(NUMBER), dyo.getString(CALLOGICSETTING)));
            }
        });
        PositionInfo positionInfo = this.getPositionInfo();
        // The parent receives data only when position and extend info exist; the view closes
        // either way.
        if (positionInfo != null && positionInfo.getExtendInfo() != null) {
            positionInfo.getExtendInfo().setCalculateInfos(calculateInfos);
            this.getView().returnDataToParent(positionInfo);
        }
        this.getView().close();
    }

    private void openForm() {
        EntryGrid eg = this.getControl(ENTRYENTITY);
        // The editor works on the first selected row.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);

        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_extarea_caldetails");
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getPageCache().put("KEY_MODEL_ID", this.getFormCustomParam("KEY_MODEL_ID").toString());

        // A null argument asks for the cached full column list; the current row's column is
        // removed from this copy so its formula cannot list itself.
        List<String> filterCol = this.getFilterCol(null);
        if (filterCol != null) {
            filterCol.remove(entryRowEntity.getString(NUMBER));
            para.setCustomParam("cols", SerializationUtils.serializeToBase64(filterCol));
        }
        para.setCustomParam("extfieldmap", SerializationUtils.serializeToBase64(this.getNumberMap()));
        para.setCustomParam("formula", entryRowEntity.getString(CALLOGICSETTING));
        para.setCustomParam("mustinput", this.getFormCustomParam("mustinput"));
        para.setCustomParam("KEY_MODEL_ID", this.getFormCustomParam("KEY_MODEL_ID"));
        // The action id routes the editor's result back into closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLOGICSETTING);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (CALLOGICSETTING.equals(actionId)) {
            Object returnData = evt.getReturnData();
            // A null return leaves the row unchanged; otherwise the formula is written to the
            // selected row and cached under its column number.
            if (returnData != null) {
                EntryGrid eg = this.getControl(ENTRYENTITY);
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, eg.getSelectRows()[0]);
                this.getModel().setValue(CALLOGICSETTING, returnData.toString(), eg.getSelectRows()[0]);
                this.getPageCache().put(entryRowEntity.getString(NUMBER), returnData.toString());
            }
        }

    }
}
