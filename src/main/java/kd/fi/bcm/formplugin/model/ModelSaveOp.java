package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelInitHelper;

/**
 * bcm_model 保存操作：新体系保存后预置维度、维度根成员与默认成员，初始化体系管理员权限和多维库（cube）。
 */
public class ModelSaveOp extends AbstractOperationServicePlugIn {

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /** The preset dimensions of a new model, in their display order; MyCompany only when the model supports it. */
    private static final SysDimensionEnum[] PRESET_DIMS = {SysDimensionEnum.Entity, SysDimensionEnum.Account,
            SysDimensionEnum.Period, SysDimensionEnum.Year, SysDimensionEnum.Scenario, SysDimensionEnum.Currency,
            SysDimensionEnum.Process, SysDimensionEnum.AuditTrail, SysDimensionEnum.InternalCompany,
            SysDimensionEnum.MyCompany, SysDimensionEnum.ChangeType, SysDimensionEnum.DataSort,
            SysDimensionEnum.MultiGAAP, SysDimensionEnum.DataType};

    /**
     * A model that has no dimension yet is new: its preset dimensions, their members, its administrator and
     * its cube are created. Saving a model again changes none of them.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject model : e.getDataEntities()) {
            long modelId = model.getLong("id");
            if (QueryServiceHelper.exists("bcm_dimension", new QFilter("model", "=", modelId).toArray())) {
                continue;
            }
            int dseq = 0;
            for (SysDimensionEnum dim : PRESET_DIMS) {
                if (SysDimensionEnum.MyCompany == dim && !model.getBoolean("isspptmycompany")) {
                    continue;
                }
                createPresetDimension(modelId, dim, ++dseq);
            }
            kd.fi.bcm.business.bizrule.BizRuleCatalogServiceHelper.initPresetCatalogs(modelId);
            createTemplateCatalogRoot(modelId);
            createInvTemplateCatalogRoot(modelId);
            createRelationTypes(modelId);
            createOrgViewCatalogRoot(modelId, model.getString("reporttype"));
            ModelInitHelper.initModelFunctionPermission(modelId, false);
            ModelInitHelper.initOLAPBase(modelId);
            kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil.presetSPConfig(model);
        }
    }

    /**
     * The root of the model's template catalogs (bcm_templatecatalog, parent 0, catalog type TEMPLATECATALOG): the template,
     * paper template and check lists show their catalogs under it, and a catalog form opened on it keeps its
     * number "root" and the name the form gives it.
     */
    private void createTemplateCatalogRoot(long modelId) {
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_templatecatalog");
        root.set("model", modelId);
        root.set("number", kd.fi.bcm.common.enums.TemplateCatalogEnum.ROOT.getNumber());
        root.set("longnumber", kd.fi.bcm.common.enums.TemplateCatalogEnum.ROOT.getLongnumber());
        root.set("name", ResManager.loadKDString("模板分类", "TemplateCatalogEditPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        root.set("level", 1);
        root.set("catalogtype", String.valueOf(kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.TEMPLATECATALOG.getType()));
        SaveServiceHelper.save(new DynamicObject[]{root});
        // The merge working paper catalog under the root (catalog type WPCATALOG, number MERGE_WP): the working paper
        // template list files its new templates in it and lists them from it; it comes before the catalogs users add.
        kd.fi.bcm.common.enums.TemplateCatalogEnum mergeWp = kd.fi.bcm.common.enums.TemplateCatalogEnum.MERGE_WP;
        DynamicObject workPapers = BusinessDataServiceHelper.newDynamicObject("bcm_templatecatalog");
        workPapers.set("model", modelId);
        workPapers.set("parent", root.getLong("id"));
        workPapers.set("number", mergeWp.getNumber());
        workPapers.set("longnumber", kd.fi.bcm.common.enums.TemplateCatalogEnum.ROOT.getLongnumber() + "." + mergeWp.getLongnumber());
        workPapers.set("name", mergeWp.getName());
        workPapers.set("catalogtype", kd.fi.bcm.common.enums.TemplateCatalogTypeEnum.WPCATALOG.getType());
        workPapers.set("level", 2);
        workPapers.set("sequence", 0);
        SaveServiceHelper.save(new DynamicObject[]{workPapers});
    }

    /**
     * The model's five built-in investment relation types (bcm_invrelatype, InvRelaTypeEnum: direct, indirect, multi-level,
     * same-level, minority), in use: the relation search settings switch them by number and the invested-company templates
     * pick them.
     */
    private void createRelationTypes(long modelId) {
        List<DynamicObject> types = new ArrayList<>();
        for (kd.fi.bcm.common.enums.invest.InvRelaTypeEnum typeEnum : kd.fi.bcm.common.enums.invest.InvRelaTypeEnum.values()) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bcm_invrelatype");
            type.set("model", modelId);
            type.set("number", typeEnum.getType());
            type.set("name", typeEnum.getDesc());
            type.set("categorized", kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant.CatalogEnum.relation.getCode());
            type.set("status", kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant.StatusEnum.ENABLE.getCode());
            type.set("seqfield", types.size() + 1);
            types.add(type);
        }
        SaveServiceHelper.save(types.toArray(new DynamicObject[0]));
    }

    /**
     * The root of the model's invested-company template catalogs (bcm_invtemplatecatalog, parent 0), as the template list
     * makes it for a model without one, with the root's long number: the assignment page lists the templates under the
     * long number of their catalog.
     */
    private void createInvTemplateCatalogRoot(long modelId) {
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject("bcm_invtemplatecatalog");
        root.set("model", modelId);
        root.set("number", kd.fi.bcm.common.enums.TemplateCatalogEnum.ROOT.getNumber());
        root.set("longnumber", kd.fi.bcm.common.enums.TemplateCatalogEnum.ROOT.getLongnumber());
        root.set("name", ResManager.loadKDString("模板分类", "InvLimListPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
        root.set("parent", 0L);
        root.set("level", 1);
        SaveServiceHelper.save(new DynamicObject[]{root});
    }

    /**
     * The root catalog of the model's org views and, under it, the preset exchange-rate org view; a report app model's
     * also the default org view DefaultScheme before it, enabled, node type 1, as the report app reads its organisations
     * by it (the dimension manager's member delete and import, the template member picker, the check page).
     */
    private void createOrgViewCatalogRoot(long modelId, String reportType) {
        DynamicObject root = kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper.saveOrgViewRoot(modelId);
        if (kd.fi.bcm.common.enums.ApplicationTypeEnum.RPT.getOIndex().equals(reportType)) {
            saveOrgView(modelId, root, "DefaultScheme", kd.fi.bcm.common.enums.CslSchemeEnum.Default.getName(), true);
        }
        // The preset exchange-rate org view under the root, enabled: the dimension manager focuses the first
        // enabled view, names it by its name, and the rate lists find it by its number DefaultRateScheme.
        saveOrgView(modelId, root, "DefaultRateScheme", kd.fi.bcm.common.enums.CslSchemeEnum.DefaultRate.getName(), false);
    }

    /** An enabled org view of node type 1 directly under the root catalog. */
    private void saveOrgView(long modelId, DynamicObject root, String number, String name, boolean legalOrgView) {
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("bcm_cslscheme");
        scheme.set("model", modelId);
        scheme.set("parent", root.getLong("id"));
        scheme.set("number", number);
        scheme.set("longnumber", "root." + number);
        scheme.set("name", name);
        scheme.set("nodetype", "1");
        scheme.set("level", 2);
        scheme.set("isenable", true);
        scheme.set("islegalorgview", legalOrgView);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /** The dimension row, its root member and the preset members under the root. */
    private void createPresetDimension(long modelId, SysDimensionEnum dimEnum, int dseq) {
        String number = dimEnum.getNumber();
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(dimension);
        dimension.set("number", number);
        dimension.set("shortnumber", dimEnum.getShortnumber());
        dimension.set("name", DimTypesEnum.getDimTypesEnumByNumber(number).getName());
        dimension.set("storagetype", StorageTypeEnum.UNSHARE.index);
        dimension.set("isuseddataperm", "1");
        dimension.set("issysdimension", "1");
        dimension.set("dseq", dseq);
        dimension.set("model", modelId);
        dimension.set("membermodel", dimEnum.getMemberTreemodel());
        dimension.set("membertable", dimEnum.getMemberTreetable());
        dimension.set("memberform", dimEnum.getMemberTreefrom());
        dimension.set("createtime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{dimension});
        long dimensionId = dimension.getLong("id");

        List<DynamicObject> memberList = new ArrayList<>();
        List<DynamicObject> memberTreeList = new ArrayList<>();
        createMember(memberList, memberTreeList, dimEnum, modelId, dimensionId, 0L, number, dimension.getString("name"), 1);
        long rootId = memberTreeList.get(0).getLong("id");
        // 规则维默认准则、我方组织"不区分"成员，与升级时预置的一致
        if (SysDimensionEnum.MultiGAAP == dimEnum) {
            createMember(memberList, memberTreeList, dimEnum, modelId, dimensionId, rootId, PresetConstant.RULE_MEMS.get(1), PresetConstant.RULE_MEMS.get(1), 1);
        } else if (SysDimensionEnum.Entity == dimEnum) {
            // the root of the exchange-rate plans (Entity!RateEntity), an exchange-rate member: the rate maintenance adds
            // its plans under it, and the organisation lists and pickers leave it out with them
            createMember(memberList, memberTreeList, dimEnum, modelId, dimensionId, rootId, "RateEntity",
                    ResManager.loadKDString("汇率组织", "ModelSaveOp_0", FI_BCM_FORMPLUGIN, new Object[0]), 1);
            memberTreeList.get(1).set("isexchangerate", true);
        } else if (SysDimensionEnum.MyCompany == dimEnum) {
            createMember(memberList, memberTreeList, dimEnum, modelId, dimensionId, rootId, "MCNone",
                    ResManager.loadKDString("不区分我方组织", "ModelDistributeListPlugin_33", FI_BCM_FORMPLUGIN, new Object[0]), 1);
        }
        // 预置维度结构（如期间、财年、情景）挂在根成员下，与编辑体系时生成期间成员的方式相同
        AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(number);
        if (treemodel != null) {
            treemodel.getFields().forEach(memberTreeList.get(0)::set); // the root's own fields, as the Period root's month and day 0
        }
        SaveServiceHelper.save(memberList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(memberTreeList.toArray(new DynamicObject[0]));

        if (treemodel != null) {
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
            DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingle(dimensionId, "bcm_dimension");
            treemodel.setModel(model);
            treemodel.setDimension(dimensionDy);
            treemodel.setLongnumber(number);
            treemodel.setNumber(number);
            if (treemodel instanceof IInitSpecialTree) {
                ((IInitSpecialTree) treemodel).initSpecialTrees();
            }
            if (treemodel.getChildren() != null) {
                int childSeq = memberTreeList.size() - 1;
                for (AbstractDimensionMemTree child : treemodel.getChildren()) {
                    child.setModel(model);
                    child.setDimension(dimensionDy);
                    child.setDseq(++childSeq);
                    child.setParent(rootId);
                    child.setLongnumber(number + "!" + child.getNumber());
                    child.actionSaveTreeMemAndOlap(true, false);
                }
            }
        }
    }

    /** A member and its tree row; parentId 0 makes the dimension's root. */
    private void createMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, SysDimensionEnum dimEnum,
                              long modelId, long dimensionId, long parentId, String number, String name, int dseq) {
        String treeEntity = dimEnum.getMemberTreemodel();
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(treeEntity.substring(0, treeEntity.length() - "tree".length()));
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        memberList.add(member);

        DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(treeEntity);
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("member", member);
        memberTree.set("number", number);
        memberTree.set("longnumber", parentId == 0L ? number : dimEnum.getNumber() + "!" + number);
        memberTree.set("name", name);
        memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
        memberTree.set("aggoprt", parentId == 0L ? "" : AggOprtEnum.ADD.sign);
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimensionId);
        memberTree.set("issysmember", 1);
        // the DataType root takes no member under it (DataTypeAction refuses one): it is the dimension's leaf
        memberTree.set("isleaf", parentId != 0L || SysDimensionEnum.DataType == dimEnum);
        memberTree.set("level", parentId == 0L ? 1 : 2);
        memberTree.set("parent", parentId);
        memberTree.set("dseq", dseq);
        memberTree.set("status", "C");
        memberTree.set("enable", 1);
        memberTreeList.add(memberTree);
    }
}
