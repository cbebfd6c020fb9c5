/*
 * Tracks whether a dimension edit page's data has changed since it was opened or last saved, by
 * keeping a serialized snapshot of the data entity in the page cache under one key. afterOpenPage
 * stores that snapshot only when none exists yet, and afterSave always overwrites it.
 * hasValueChanged deserializes the snapshot, passes the current entity through the same
 * serializer, and walks the entity type's properties. Plain properties are compared by string
 * value, four entry collections by chosen fields row by row, and a fixed set of names is skipped.
 * A snapshot must be stored before hasValueChanged is called, or it reports no change.
 */
package kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 基础资料管理--维度页面提示是否保存
 */
public class PropertyChangeTips {
    /**
     * Page-cache key under which all three public methods read or write the serialized snapshot.
     */
    private static final String OLD_MODEL = "beforeChangedModelSnapShot";
    /**
     * Property names hasValueChanged skips entirely, so an edit that touches only these never
     * counts as a change.
     */
    private static final Set<String> NOT_NEED_COMPARE = new HashSet<>(Arrays.asList("parent", "accountpart", "createtime", "modifier", "modifytime", "addtext", "startshare", "parentname", "treeentryentity","entitypart"));
    public static void afterOpenPage(IDataModel dataModel, IFormView formView) {
        OperationStatus pageStatus = formView.getFormShowParameter().getStatus();
        // An add-new page with no model has nothing to snapshot; a null model on any other status
        // also stores nothing, because of the check below.
        if (dataModel==null && OperationStatus.ADDNEW.equals(pageStatus)) {
            //新增页面
            return;
        }
        if(dataModel!=null){
            String beforeChangedModelSnapShot = DynamicObjectSerializeUtil.serialize(new DynamicObject[]{dataModel.getDataEntity(true)},dataModel.getDataEntityType());
            // Keeps the first snapshot if one is already cached, so calling this again does not
            // hide earlier edits; only afterSave replaces it.
            if (StringUtils.isEmpty(formView.getPageCache().get(PropertyChangeTips.OLD_MODEL))){
                formView.getPageCache().put(PropertyChangeTips.OLD_MODEL,beforeChangedModelSnapShot);
            }
        }

    }

    /**
     * Returns true at the first property that differs and false when none differ or no snapshot is
     * cached; dataModel must be non-null once a snapshot exists.
     */
    public static boolean hasValueChanged(IDataModel dataModel, IFormView formView) {
        String oldModelStr = formView.getPageCache().get(OLD_MODEL);
        if(StringUtils.isNotEmpty(oldModelStr)){
            DynamicObject oldModel = (DynamicObject) DynamicObjectSerializeUtil.deserialize(oldModelStr, dataModel.getDataEntityType())[0];
            //获取更改后的模型；否则此时页面视图层这里的数据是没有改变，仍旧是原来的值
            DynamicObject newModelDy = dataModel.getDataEntity(true);
            // The current entity is serialized and deserialized just like the snapshot, so both
            // sides are compared after going through the same conversion.
            String beforeChangedModelSnapShot = DynamicObjectSerializeUtil.serialize(new DynamicObject[]{newModelDy},dataModel.getDataEntityType());
            DynamicObject newModel = (DynamicObject) DynamicObjectSerializeUtil.deserialize(beforeChangedModelSnapShot, dataModel.getDataEntityType())[0];

            for (IDataEntityProperty prop : dataModel.getDataEntityType().getProperties()) {
                if(NOT_NEED_COMPARE.contains(prop.getName())) continue;

                String entryName;
                String[] entryFields;
                // Each of the four entry properties gets its own list of row fields to compare;
                // the default empty entry name marks a plain property.
                switch (prop.getName()) {
                    case "dm_entry":
                        entryName = "dm_entry";
                        entryFields = new String[]{"dm_valstr"};
                        break;
                    case "disentry":
                        entryName = "disentry";
                        entryFields = new String[]{"permission"};
                        break;
                    case "bizchangerds":
                        entryName = "bizchangerds";
                        entryFields = new String[]{"changetype","bizeffdate","bizexpdate"};
                        break;
                    case "namechangerds":
                        entryName = "namechangerds";
                        entryFields = new String[]{"namerds","nameeffdate","nameexpdate"};
                        break;
                    default:
                        entryName = "";
                        entryFields = new String[0];
                        break;
                }
                boolean equalFlag;
                if ("".equals(entryName)){
                    // Any property whose name contains "dpropertyid" always counts as equal,
                    // whatever its value.
                    if (prop.getName().contains("dpropertyid")){
                        equalFlag=true;
                    }else{
                        // Objects.equals treats two null strings as equal and a null against a
                        // value as different.
                        equalFlag = Objects.equals(newModel.getString(prop), oldModel.getString(prop));
                    }
                }else{
                    equalFlag = isPropertyEquals(newModel, oldModel, prop.getName(), entryName, entryFields);
                }
                if (!equalFlag) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *
     * @param newModel 新数据
     * @param oldModel 老数据
     * @param prop 属性名称
     * @param entryName 分录名称
     * @param entryFields 分录属性名称
     * @return 是否相等
     */
    private static boolean isPropertyEquals(DynamicObject newModel, DynamicObject oldModel, String prop, String entryName, String[] entryFields) {
        // The result stays true when entryName differs from prop; the caller always passes the
        // property's own name as the entry name, so the collection compare always runs.
        boolean flag = true;
        if (entryName.equals(prop)) {
            DynamicObjectCollection newCols = newModel.getDynamicObjectCollection(prop);
            DynamicObjectCollection oldCols = oldModel.getDynamicObjectCollection(prop);
            // A collection present on one side only counts as a change, two missing collections as
            // no change, and different row counts as a change.
            if ((newCols == null && oldCols != null) || (newCols != null && oldCols == null)) {
                flag = false;
            } else if (newCols == null && oldCols == null) {
                flag = true;
            } else if (newCols.size() != oldCols.size()) {
                flag = false;
            } else {
                // Rows are matched by index, so swapping the same two rows between old and new,
                // [A,B] against [B,A], is reported as a change.
                for (int i = 0; i < oldCols.size(); i++) {
                    for (String entryField : entryFields) {
                        // For the bcm_accountmembertree extend name, changetype is ignored, so
                        // bizchangerds rows there are compared on their two date fields only.
                        if("bcm_accountmembertree".equalsIgnoreCase(newModel.getDataEntityType().getExtendName()) && "changetype".equals(entryField)){
                            continue;
                        }
                        if (!Objects.equals(newCols.get(i).getString(entryField), oldCols.get(i).getString(entryField))) {
                            flag = false;
                            return flag;
                        }
                    }
                }
            }

        }
        return flag;
    }

    // 保存数据后，更新修改前的数据快照
    public static void afterSave(IDataModel dataModel, IFormView formView) {
        if (dataModel == null) {
            return;
        }
        // Overwrites the snapshot unconditionally, so the next hasValueChanged call compares
        // against the state just saved.
        String beforeChangedModelSnapShot = DynamicObjectSerializeUtil.serialize(new DynamicObject[]{dataModel.getDataEntity()}, dataModel.getDataEntityType());
        formView.getPageCache().put(OLD_MODEL, beforeChangedModelSnapShot);
        // Both flags are reset to null after every save.
        formView.getPageCache().put("continue_save", null);
        formView.getPageCache().put("issave", null);
    }
}
