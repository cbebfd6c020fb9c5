// Stand-in for the host platform: another app's page, the data type import (bgmd_datatype_import) that the dimension manager's
// system import opens on the DataType dimension.
package kd.bos.bgmd.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Lists that app's data types (bgmd_datatype: number and name, the rows entered on its plain page); btnok imports the picked
 * ones into the DataType dimension the opener names (KEY_MODEL_ID, dimensionId), as the manager's own system imports import
 * theirs: a member row (bcm_userdefinedmember) and a stored tree row under the dimension's root, which is then no leaf, and the
 * cube's member under the root's, and the page closes. A number the dimension holds already is refused, as those imports refuse it.
 */
public class DataTypeImportPlugin extends AbstractFormPlugin {
    private static final String TREE = "bcm_userdefinedmembertree";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        long modelId = Long.parseLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        long dimensionId = Long.parseLong(getView().getFormShowParameter().getCustomParam("dimensionId"));
        List<DynamicObject> types = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) getControl("billlistap")).getSelectedRows()) {
            types.add(BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bgmd_datatype", "number,name"));
        }
        List<String> taken = DimensionServiceHelper.existsNumber(TREE, modelId, dimensionId,
                types.stream().map(t -> t.getString("number")).collect(Collectors.toSet()));
        if (!taken.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("成员“%s”已存在，不可重复引入。", "DimensionImportBasePlugin_26",
                    "fi-bcm-formplugin", new Object[0]), String.join(",", taken)));
        }
        DynamicObject root = BusinessDataServiceHelper.loadSingle(TREE, "number,longnumber,level,isleaf",
                new QFilter("dimension", "=", dimensionId).and("level", "=", 1).toArray());
        int dseq = QueryServiceHelper.query(TREE, "id", new QFilter("parent", "=", root.getPkValue()).toArray()).size();
        List<DynamicObject> members = new ArrayList<>();
        List<DynamicObject> trees = new ArrayList<>();
        List<Tuple<String, Integer, String>> cubeMembers = new ArrayList<>();
        for (DynamicObject type : types) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_userdefinedmember");
            DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
            member.set("id", GlobalIdUtil.genGlobalLongId());
            member.set("model", modelId);
            member.set("dimension", dimensionId);
            member.set("number", type.getString("number"));
            member.set("name", type.getString("name"));
            members.add(member);
            DynamicObject tree = BusinessDataServiceHelper.newDynamicObject(TREE);
            DimensionServiceHelper.initDimensionDyObject(tree);
            tree.set("member", member);
            tree.set("model", modelId);
            tree.set("dimension", dimensionId);
            tree.set("number", type.getString("number"));
            tree.set("name", type.getString("name"));
            tree.set("longnumber", root.getString("longnumber") + '!' + type.getString("number"));
            tree.set("level", root.getInt("level") + 1);
            tree.set("parent", root.getPkValue());
            tree.set("dseq", ++dseq);
            tree.set("isleaf", true);
            tree.set("storagetype", StorageTypeEnum.STORAGE.index);
            tree.set("aggoprt", "1");
            tree.set("datatype", "1");
            tree.set("issysmember", 2);
            tree.set("status", "C");
            trees.add(tree);
            cubeMembers.add(new Tuple<>(type.getString("number"), 1, root.getString("number")));
        }
        if (!trees.isEmpty()) {
            root.set("isleaf", false);
            SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(trees.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(new DynamicObject[] { root });
            OlapServiceHelper.batchCreateDimensionMembers(QueryServiceHelper.queryOne("bcm_model", "number",
                    new QFilter("id", "=", modelId).toArray()).getString("number"), root.getString("number"), cubeMembers);
        }
        getView().close();
    }
}
