/*
 * Initializes a model's OLAP side and its function permissions. initOLAPBase reads the model and
 * creates cube schemes. It then registers each dimension's non-shared members with their
 * aggregation operator and parent number, syncs short numbers, and adds entity members from the
 * entity member tree. Last, it updates dynamic computing for the cube. initModelFunctionPermission
 * saves a model permission record with one user entry and then grants root function permission to
 * the current user.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

public class ModelInitHelper {

    /**
     * 初始化OLAP cube, dimension 基础信息
     * @param modelId
     */
    public static void initOLAPBase(long modelId){

        // Loads the model by id. Its number serves as the cube name for every later OLAP call in
        // this method.
        QFilter qf = new QFilter("id", "=", modelId);
        DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "number, name, shownumber,issourcemeasure,islockmeasure,datasource.id", qf.toArray());
        String cube = modelDy.getString("number");

        /**
         * 初始化确认dimension 信息
         */
        OlapServiceHelper.createCubeSchemes(modelDy);

        // Each dimension names its own member entity in membermodel, so members are queried per
        // dimension from that entity.
        DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber,membermodel", new QFilter("model.id", "=", modelId).toArray());
        dimensions.stream().forEach(dim->{
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", modelId);
            qfBuilder.add("dimension.id", "=", dim.getLong("id"));
            // Shared members are excluded here; sycnOrgs later adds entity members, shared ones
            // included, in parent_child form.
            qfBuilder.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
            String dimEntityName = dim.getString("membermodel");
            DynamicObjectCollection members = QueryServiceHelper.query(dimEntityName, "number,aggoprt,parent,parent.number", qfBuilder.toArray());
            // Dimensions with no non-shared members make no schema call.
            if(members.size()>0){
                List<Tuple<String,Integer,String>> tupleList = members.stream().map(x-> Tuple.create(
                        x.getString("number"),
                        x.getInt("aggoprt"),
                        x.getLong("parent")==0l ? "" : x.getString("parent.number")
                )).collect(Collectors.toList());
                OlapServiceHelper.batchCreateDimensionSchemes(cube,dim.getString("number"),dim.getString("shortnumber"), tupleList);
            }
        });

        // 需同步短码
        OlapServiceHelper.syncDimensionShortNumber2Cube(cube);

        // 同步单据组织
        sycnOrgs(cube, modelId);

        // 初始化维度计算
        DynamicComputingServiceHelper.updateModel(modelId, cube);


    }

    /**
     * Registers the model's entity tree members under the Entity dimension. Each non-shared member
     * is added by its own number, and every member is also added as parent number joined to its
     * number. For example, non-shared child C under P adds "C" and "P_C", while a shared C adds
     * only "P_C".
     */
    private static void sycnOrgs(String modelCube, long modelId) {
        // 单据组织需要单独处理
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // Rows whose status is A are left out.
        QFilter statusFilter = new QFilter("status", "!=", "A");
        // Rows with a null or zero parent are excluded, so a root number appears only as the
        // prefix of its children's entries.
        QFilter parentFilter = QFilter.isNotNull("parent").and(new QFilter("parent", "!=", 0L));
        QFilter[] filters = {modelFilter, statusFilter, parentFilter};
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_entitymembertree", "number,aggoprt,parent.number,storagetype", filters);
        // A set, so a member reached through duplicate rows is sent once.
        Set<String> parntChildNums = new HashSet<>(10);
        for (DynamicObject dyn : query) {
            String number = dyn.getString("number");
            String pNumber = dyn.getString("parent.number");
            String storagetype = dyn.getString("storagetype");
            if (!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
                parntChildNums.add(number);
            }
            parntChildNums.add(pNumber + "_" + number);
        }

        OlapServiceHelper.batchCreateDimensionMembers(modelCube, "Entity",parntChildNums.toArray(new String[0]));
    }

    /**
     * flag chooses the user recorded on the permission. False uses the current request user and
     * loads its name from bos_user. True uses the user matched by the fixed phone filter.
     */
    public static void initModelFunctionPermission(long modelId, boolean flag){
        // 权限初始化
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        perm.set("model",modelId);
        DynamicObject entry = perm.getDynamicObjectCollection("modelpermentry").addNew();
        if(!flag){
            long currUserId = RequestContext.get().getCurrUserId();
            perm.set("creator", currUserId);
            perm.set("modifier", currUserId);
            QFilter qf = new QFilter("id", "=", currUserId);
            perm.set("username",BusinessDataServiceHelper.loadSingle("bos_user", "name", qf.toArray()).get("name"));
            entry.set("eusers",currUserId);
        }else {
            QFilter qFilter = new QFilter("phone", "=", "17299999999");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_user", "id, name", new QFilter[]{qFilter});
            perm.set("creator", dynamicObject.get("id").toString());
            perm.set("modifier", dynamicObject.get("id").toString());
            perm.set("username", dynamicObject.get("name").toString());
            entry.set("eusers",dynamicObject.get("id").toString());
        }
        perm.set("createtime", TimeServiceHelper.now());
        perm.set("modifytime", TimeServiceHelper.now());
        entry.set("etype", "bos_user");
        SaveServiceHelper.save(new DynamicObject[]{perm});

        // In both branches, root function permission goes to the current request user, even when
        // flag records another user on the permission.
        BcmFunPermissionHelper.addRootPermByUser(String.valueOf(modelId), RequestContext.get().getUserId());
    }

}
