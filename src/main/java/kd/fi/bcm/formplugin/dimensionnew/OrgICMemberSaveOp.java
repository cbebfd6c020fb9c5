/*
 * Keeps each saved organisation's intercompany twin in step after the save transaction. The twin
 * is looked up by model and number. If it is found, only a wrong parent is corrected. Otherwise a
 * new leaf is built under the parent node and saved, the parent is marked non-leaf, and the member
 * is added to the cube.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionEditHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Save of bcm_entitymembertree: an inner company (isinnerorg) or outer organisation (isouterorg) saved on its page has
 * its intercompany member of the same number under ICEntity or ICOEntity (bcm_icmembertree and the cube), as the
 * organisation import and the base-data sync make it; one under the other parent is moved. The page's save then
 * keeps its name with the organisation's (EntityMemberEdit).
 */
public class OrgICMemberSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject org : e.getDataEntities()) {
            boolean inner = org.getBoolean("isinnerorg");
            // Because && binds tighter than ||, an organisation is skipped when neither flag is
            // set, or whenever it is a shared member.
            if (!inner && !org.getBoolean("isouterorg") || StorageTypeEnum.SHARE.index.equals(org.getString("storagetype"))) {
                continue;
            }
            // The model field may hold a loaded object or a bare id; either way the primary key is
            // taken.
            Object modelId = org.get("model") instanceof DynamicObject ? org.getDynamicObject("model").getPkValue() : org.get("model");
            String number = org.getString("number");
            String parentNumber = inner ? "ICEntity" : "ICOEntity";
            DynamicObject stored = QueryServiceHelper.queryOne("bcm_icmembertree", "id,parent.number",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
            if (stored != null) {
                // An existing twin under the right parent is left untouched; one under the other
                // parent is handed to updateICParent with the organisation's name.
                if (!parentNumber.equals(stored.getString("parent.number"))) {
                    DimensionEditHelper.updateICParent(((Number) modelId).longValue(), stored.getLong("id"), org.get("name"), inner);
                }
                continue;
            }
            DynamicObject parent = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,longnumber,level,dimension,isleaf",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", parentNumber)});
            // If this model has no ICEntity or ICOEntity node, no twin is created.
            if (parent == null) {
                continue;
            }
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_icmembertree");
            member.set("model", modelId);
            member.set("dimension", parent.get("dimension"));
            member.set("parent", parent.getLong("id"));
            member.set("number", number);
            member.set("name", org.get("name"));
            member.set("simplename", org.get("simplename"));
            // Long number and level extend the parent's. For example, a parent with long number
            // P!ICEntity at level 2 gives P!ICEntity!C01 at level 3 for number C01.
            member.set("longnumber", parent.getString("longnumber") + "!" + number);
            member.set("level", parent.getInt("level") + 1);
            member.set("storagetype", StorageTypeEnum.UNSHARE.index);
            member.set("aggoprt", org.get("aggoprt"));
            member.set("isleaf", true);
            SaveServiceHelper.save(new DynamicObject[]{member});
            // The parent now has a child, so a parent still flagged as a leaf is saved again as
            // non-leaf.
            if (parent.getBoolean("isleaf")) {
                parent.set("isleaf", false);
                SaveServiceHelper.save(new DynamicObject[]{parent});
            }
            // The cube is named by model number, so the id is resolved first; the member is then
            // added to the cube under the same parent number.
            String modelNumber = MemberReader.findModelNumberById(((Number) modelId).longValue());
            OlapServiceHelper.createMember(modelNumber, DimTypesEnum.INTERCOMPANY.getNumber(), number, org.getInt("aggoprt"), parentNumber);
        }
    }
}
