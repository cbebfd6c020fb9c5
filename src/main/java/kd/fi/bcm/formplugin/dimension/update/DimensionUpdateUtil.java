/*
 * Provides static helpers that add a fixed system member to a model's dimension when it is not
 * there yet. Each helper checks for an existing member first, so a repeated call adds nothing. It
 * then builds and saves the member and creates the same member in the remote OLAP store under its
 * parent.
 */
package kd.fi.bcm.formplugin.dimension.update;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.LongUtil;

public class DimensionUpdateUtil {
    /**
     * 创建外部组织节点
     * @param modelId
     */
    public static void createICOEntityNode(String modelId){
        QFilter filter = new QFilter("model.id", "=", LongUtil.toLong(modelId));
        filter.and(new QFilter("number" , "=" , "ICOEntity"));
        // Returns early when the model's intercompany tree already has ICOEntity, so calling this
        // again adds no duplicate.
        if (QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{filter})){
            return;
        }
        long dimId = MemberReader.getDimensionIdByNum(LongUtil.toLong(modelId), "InternalCompany");
        // The new member is placed under ICTotal of the intercompany dimension, and the long
        // number built below follows the same path.
        long parentId = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId),DimEntityNumEnum.INTERCOMPANY.getNumber(),"ICTotal").getId();
        String name = ResManager.loadKDString("\u5916\u90e8\u7ec4\u7ec7", "DimensionUpdateUtil_0", "fi-bcm-formplugin", new Object[0]);
        String longNumber = "InternalCompany!ICTotal!ICOEntity";
        List<DynamicObject>  memberList = new ArrayList<>(10);
        List<DynamicObject> memberTreeList = new ArrayList<>(10);
        // createICMember fills memberList and memberTreeList, which are then saved in that order.
        DimensionServiceHelper.createICMember(memberList, memberTreeList,
                LongUtil.toLong(modelId),
                dimId,
                parentId,
                "ICOEntity",
                name,
                AggOprtEnum.ADD.sign,
                "",
                4,
                3,
                longNumber);
        SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(memberTreeList.toArray(new DynamicObject[0]));

        //维度成员加载到远程olap
        OlapServiceHelper.createMember(MemberReader.findModelNumberById(modelId), "InternalCompany", "ICOEntity", 1, "ICTotal");

    }

    /**
     * 创建CSTE的维度成员
     * @param modelId
     */
    public static void createCSTEEntity(long modelId){
        IDNumberTreeNode node = MemberReader.findMemberByNumber(
                MemberReader.findModelNumberById(modelId), "Process", BizRuleCatalogEnum.CSTE.getNumber());
        // Any node other than the not-found sentinel means CSTE already exists, so nothing is
        // created.
        if (IDNumberTreeNode.NotFoundTreeNode != node){
            return;
        }
        // Builds a new Process member flagged as a system member, a leaf and a business-rule
        // member.
        DynamicObject processCSTE = ORM.create().newDynamicObject("bcm_processmembertree");
        DimensionServiceHelper.initDimensionDyObject(processCSTE);
        processCSTE.set("number", BizRuleCatalogEnum.CSTE.getNumber());
        processCSTE.set("name", BizRuleCatalogEnum.CSTE.getNumber());
        processCSTE.set("storagetype", 4);
        processCSTE.set("aggoprt", 1);
        processCSTE.set("model", modelId);
        processCSTE.set("issysmember", 1);
        processCSTE.set("datasource", 1);
        processCSTE.set("isleaf", 1);
        processCSTE.set("level", 3);
        processCSTE.set("isbizrule", true);
        processCSTE.set("dimension", MemberReader.getDimensionIdByNum(LongUtil.toLong(Long.valueOf(modelId)).longValue(), "Process"));
        IDNumberTreeNode parentNode = MemberReader.findMemberByNumber(
                MemberReader.findModelNumberById(modelId), "Process", BizRuleCatalogEnum.CT.getNumber());
        // Without a CT parent the member is discarded unsaved, so CSTE is never stored without a
        // parent.
        if (IDNumberTreeNode.NotFoundTreeNode == parentNode){
            return;
        }
        processCSTE.set("parent", parentNode.getId());
        // The long number extends the parent's; a parent long number X!Y becomes X!Y! followed by
        // the CSTE number.
        processCSTE.set("longnumber", parentNode.getLongNumber() + "!" + BizRuleCatalogEnum.CSTE.getNumber());

        processCSTE.set("dseq", 1);
        // The member is written with BusinessDataWriter. The model is then loaded only to obtain
        // its number for the OLAP call, which places CSTE under the CT parent.
        BusinessDataWriter.save(processCSTE.getDynamicObjectType(), new Object[]{processCSTE});
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        OlapServiceHelper.createMember(model.getString("number"),"Process", BizRuleCatalogEnum.CSTE.getNumber(), 1, parentNode.getNumber());
    }
}
