/*
 * Offers the dimensions and extend fields that an extends model does not use yet, so the user can
 * pick some to add to it. afterCreateNewData rebuilds the model from the serialized custom
 * parameter and gathers the numbers to exclude. It then loads the remaining candidates for the
 * model and fills the read-only grid, with dimension rows before extend-field rows. Confirm
 * returns the selected rows to the parent and closes the dialog, while cancel only closes it.
 */
package kd.fi.bcm.formplugin.dimensionnew.extend;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ExtModelFieldSettingPlugin extends AbstractBaseFormPlugin {

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass the serialized model under "extendsModel" and the model id as a
        // Long under "KEY_MODEL_ID", or these casts fail.
        String serial = (String) this.getFormCustomParam("extendsModel");
        Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
        ExtendsModel extendsModel = (ExtendsModel) deSerializedBytes(serial);


        // These fixed dimensions are always excluded, so they are never offered whatever the model
        // holds.
        Set<String> numberSet = Sets.newHashSet(
                DimTypesEnum.SCENARIO.getNumber(),
                DimTypesEnum.YEAR.getNumber(),
                DimTypesEnum.PERIOD.getNumber(),
                DimTypesEnum.ENTITY.getNumber(),
                DimTypesEnum.CURRENCY.getNumber(),
                DimTypesEnum.PROCESS.getNumber(),
                DimTypesEnum.AUDITTRIAL.getNumber());

        // Field entries with a name and the dimension field type add their dimension numbers to
        // the exclusions, so a dimension already in the model is not offered again.
        Set<String> dimNumbers = extendsModel.getFieldEntry().stream().filter(o -> o.getName() != null && FieldTypeEnum.DIM_FIELD.getType() ==o.getFieldType())
                .map(o -> o.getDimension().getNumber()).collect(Collectors.toSet());

        if(!CollectionUtils.isEmpty(dimNumbers)){
            numberSet.addAll(dimNumbers);
        }

        // The numbers of extend fields already in the model are collected the same way and
        // excluded below, but only when there are any.
        Set<String> extNumbers = extendsModel.getFieldEntry().stream().filter(o -> o.getName() != null && FieldTypeEnum.EXT_FIELD.getType() ==o.getFieldType())
                .map(o -> o.getExtField().getNumber()).collect(Collectors.toSet());
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter dimQf = new QFilter("number","not in",numberSet);
        // Candidate extend fields must be level 3 children of the model's extend group.
        QFilter extQf = new QFilter("level", "=", 3).and(new QFilter("parent", "=", extendsModel.getExtendsGroup()));
        if(!CollectionUtils.isEmpty(extNumbers)){
            extQf.and(new QFilter("number","not in",extNumbers));
        }

        DynamicObject[] dims = null;
        // For an extend group type of "3", no dimension rows are listed, only extend fields.
        if("3".equals(extendsModel.getExtendsGroupType())){
            dims =new DynamicObject[]{};
        }else{
            dims = BusinessDataServiceHelper.load("bcm_dimension", "number,id,name", new QFilter[]{modelQf, dimQf});
        }

        // Unlike the dimensions, extend fields are loaded in dseq order, which sets their row
        // order in the grid.
        DynamicObject[] exts = BusinessDataServiceHelper.load("bcm_structofextend","number,id,name,datatype" ,new QFilter[]{modelQf, extQf},"dseq");


        for (DynamicObject dim : dims) {
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("id", dim.getLong("id"), rowIndex);
            getModel().setValue("number", dim.getString("number"), rowIndex);
            getModel().setValue("name", dim.getString("name"), rowIndex);
            // The type column holds the display name and typecode holds the numeric code, so the
            // parent can tell the two kinds of rows apart.
            getModel().setValue("type", FieldTypeEnum.DIM_FIELD.getName(),rowIndex);
            getModel().setValue("typecode", FieldTypeEnum.DIM_FIELD.getType(),rowIndex);

        }
        for (DynamicObject ext : exts) {
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("id", ext.getLong("id"), rowIndex);
            getModel().setValue("number", ext.getString("number"), rowIndex);
            getModel().setValue("name", ext.getString("name"), rowIndex);
            getModel().setValue("type", FieldTypeEnum.EXT_FIELD.getName(),rowIndex);
            getModel().setValue("typecode", FieldTypeEnum.EXT_FIELD.getType(),rowIndex);
            // Only extend-field rows set datatype, so dimension rows leave it empty.
            getModel().setValue("datatype", ext.getString("datatype"), rowIndex);
        }


        // The grid is disabled so its values cannot be edited; selecting rows is still what
        // confirm relies on.
        getView().setEnable(false ,new String[]{"entryentity"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_confirm":
                EntryGrid entity = this.getControl("entryentity");
                // When no row is selected, a tip is shown and the dialog closes without returning
                // any data.
                if (entity.getSelectRows().length==0) {
                    getView().showTipNotification(ResManager.loadKDString("请选中数据","ExtModelFieldSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    getView().close();
                    return;
                }
                List<DynamicObject> entrySeleteDatas = getEntrySeleteDatas(ENTRYENTITY);
                // The parent receives a List of DynamicObject built from the selected grid rows,
                // not the serialized strings used by the member picker.
                returnDataToParent(entrySeleteDatas);
                getView().close();
                break;
            case "btn_cancel":
                getView().close();
                break;
        }
    }


}
