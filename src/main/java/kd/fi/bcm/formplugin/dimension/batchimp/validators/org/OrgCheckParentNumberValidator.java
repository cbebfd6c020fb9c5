/*
 * Checks the parent number of an organization member row in a batch import and, if the check
 * passes, attaches the resolved parent member to the row. First it refuses to change an existing
 * member whose current parent in the Entity tree is a shared member. It then reads the parent
 * number from the row's JSON parent field and resolves it to a non-shared member. In the
 * consolidation context it also applies the organization view's rules: a non-statutory view needs
 * a model parameter and must not be enabled, the Entity root may hold only one top node per view,
 * and any other parent must be in the row's view.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * description: 组织成员上级编码校验
 *
 */
public class OrgCheckParentNumberValidator extends AbstractDimensionImportValidator {

    /**
     * Fixed weight 1004, returned to the validator framework to place this check among the other
     * import validators.
     */
    @Override
    public int getWeight() {
        return 1004;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> billData = bill.getData();

        DimensionImportContext context = ImportContextHolder.getImportContext();
        String longnumber = (String) billData.get("longnumber");
        if (StringUtils.isNotEmpty(longnumber)) {
            // Looks the row's long number up in the Entity dimension of the import model, found by
            // the model's number.
            IDNumberTreeNode node = MemberReader.findMemberByLongNumber(context.getImportModel().getString("number"), "Entity", longnumber);
            // NotFoundTreeNode is a sentinel compared by reference, so only a real node reaches
            // the shared-parent test.
            if (IDNumberTreeNode.NotFoundTreeNode != node && node.getParent().isShare()) {
                return Optional.of(ResManager.loadKDString("父级为共享的成员不允许修改。", "ImportMsgUtils_124",
                        "fi-bcm-formplugin",new Object[0]));
            }
        }
        // The parent field holds a serialized JSON map, and only its number key is used; the row
        // must carry a parent value because toString is called on it without a null check.
        String parentNum = SilentJSONUtils.cast(billData.get("parent").toString(), LinkedHashMap.class).get("number").toString();
        Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNum, false);
        if (parent.isPresent()) {
            if (context.isCM()) {
                // Expects the row to carry a consolidation scheme: Optional.get throws if none is
                // attached.
                long cslId = RowDataExtUtil.getCslScheme(bill).get().getLong("id");
                QFilter qf = new QFilter("id", "=", cslId);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_cslscheme",
                        "id, islegalorgview, isenable", qf.toArray());
                // The isAllowImpNonStatutoryView switch is read per model id; it only matters for
                // non-statutory views.
                boolean isAllowed = ConfigServiceHelper
                        .getBoolParam(Long.valueOf(context.getImportModel().getLong("id")),
                                "isAllowImpNonStatutoryView");
                // A non-statutory view is refused when the switch is off, and refused when the
                // view is enabled even if the switch is on; statutory views skip both checks.
                if (dynamicObject != null && (!dynamicObject.getBoolean("islegalorgview"))) { // 非法定组织视图
                    if (!isAllowed) {
                        return Optional.of(ImportMsgUtils.notAllowedExportOrg());// 不允许导入非法定视图数据
                    } else if (dynamicObject.getBoolean("isenable")) {
                        return Optional.of(ImportMsgUtils.notAllowedExportEnableOrg());// 存在启用状态组织导入非法定数据
                    }

                }
                // A parent number of Entity means the row becomes a top-level node directly under
                // the dimension root.
                if (parentNum.equals("Entity")) {
                    List<DynamicObject> firstLevelNodes = PersistProxy.instance
                            .listMemberByFilter(x -> {
                                boolean isSameCslScheme = Objects.equals(x.getLong("cslscheme_id"),
                                        RowDataExtUtil.getCslScheme(bill).get().getLong("id"));
                                long parentId = ImportHelper.getBaseDataIdCompatible(x, "parent");
                                boolean isParentEntity = parentId > 0 && "Entity".equals(
                                        PersistProxy.instance.getById(parentId, false).getString("number"));
                                return isSameCslScheme && isParentEntity;
                            });
                    // 组织视图下一级只能有一个根节点，非新增时排除当前成员自身
                    if (ImportOperateType.NEW == ImportContextHolder.getImportType() && firstLevelNodes.size() > 0 || (ImportOperateType.NEW != ImportContextHolder.getImportType() && firstLevelNodes.stream().filter(x -> !ImportHelper.getNumber(x).equals(billData.get("number"))).count() > 0)) {
                        return Optional.of(ResManager.loadKDString("当前组织视图下组织树只能有一个根节点。",
                                "OrgCheckParentNumberValidator_0", "fi-bcm-formplugin",new Object[0]));
                    }
                }
                else {
                    // Any parent other than the root must belong to the same consolidation scheme
                    // as the row.
                    if (ImportHelper.getBaseDataIdCompatible(parent.get(),"cslscheme") != cslId) {
                        // 上级编码不在当前组织视图下
                        return Optional.of(ResManager
                                .loadKDString("上级编码不在当前组织视图下。", 
                                "OrgCheckParentNumberValidator_1",
                                "fi-bcm-formplugin",new Object[0]));
                    }
                }


            }

            // Outside the consolidation context this runs without any view checks, so the resolved
            // parent is stored on the row for later import steps.
            RowDataExtUtil.addParent(bill, parent.get());
            return Optional.empty();
        }
        // Reached only when no non-shared member has the given parent number.
        return Optional.of(ImportMsgUtils.notExistParentNumber());

    }
}
