/*
 * Extends the single-member F7 picker with rules for which member may be returned. When new data
 * is created, it hides the datasource field unless the entity is the audit-trail member tree, and
 * it enables cslscheme only for four parent forms. On return, it checks the current tree row
 * against the parent form and member entity, and a KDBizException blocks the return with a
 * message. Otherwise the return is handed to the parent implementation.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

public class SingleMemberf74RatePlugin extends SingleMemberF7Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "entity" custom parameter names the member entity; exitAndReturn reads it again to
        // pick its checks.
        String memberModel = (String) this.getFormCustomParam("entity");
        if(!"bcm_audittrialmembertree".equals(memberModel)) {
            this.getView().setVisible(false, new String[]{"datasource"});
        }
        // Disabled first so that the following check enables it only for the four listed parent
        // forms.
        this.getView().setEnable(false,new String[]{"cslscheme"});

        if("bcm_memberdefaultval".equals(this.getView().getFormShowParameter().getParentFormId())
                || "fidm_disc_variable".equals(this.getView().getFormShowParameter().getParentFormId())
                    || "bcm_dataperm_report".equals(this.getView().getFormShowParameter().getParentFormId())
                ||"bcm_bizrulelogicalcopy".equals(this.getView().getFormShowParameter().getParentFormId())) {
            this.getView().setEnable(true,new String[]{"cslscheme"});
        }
    }

    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
        // The current row of treeentryentity is taken as the member being chosen.
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        // With no current row, the view closes without calling super, so nothing is returned.
        if (selectedRow == null) {
            this.getView().close();
            return;
        }else{
            boolean isLeaf = selectedRow.getBoolean("isleaf");
            String memberModel = (String) this.getFormCustomParam("entity");
            // A fidm_disc_variable parent skips every check below, including the audit-trail
            // check.
            if (!"fidm_disc_variable".equals(this.getView().getFormShowParameter().getParentFormId())){
                // Non-leaf members are allowed or refused according to the parent form.
                if(!isLeaf){
                    // 主数据模型设置，明细节点才能选中
                    if ("bcm_memberdefaultval".equals(this.getView().getFormShowParameter().getParentFormId())) {
                        // 调整单维度选人，只能选明细节点
                        String menu = this.getView().getParentView().getPageCache().get("menu");
                        // For bcm_memberdefaultval, a non-leaf member is refused only when the
                        // parent's cached menu is bcm_adjustoffset_entry and the entity is not the
                        // entity member tree.
                        if ("bcm_adjustoffset_entry".equals(menu) && !"bcm_entitymembertree".equals(memberModel)) {
                            throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
                        }
                    } else if ("bcm_invchangecase".equals(this.getView().getParentView().getFormShowParameter().getFormId())) {
                        // 列号小于维度数时只能选明细节点
                        Map<String, Object> customParam = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customData");
                        Integer dimsize = (Integer) customParam.get("dimsize");
                        Integer col = (Integer) customParam.get("col");
                        // For example, col 1 with dimsize 3 is refused, while col 3, or a missing
                        // value, lets a non-leaf member through.
                        if (col != null && dimsize != null && col < dimsize) {
                            throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
                        }
                    } else if ("bcm_invlimsheetlist".equals(this.getView().getFormShowParameter().getParentFormId())) {
                        // customData may be absent here, so it is checked with nonNull before
                        // copyfrom is read.
                        Map<String, Object> customData = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customData");
                        // 非期间维度，或指定了复制来源时，只能选明细节点
                        if (!"bcm_periodmembertree".equals(memberModel) || (Objects.nonNull(customData) && Objects.nonNull(customData.get("copyfrom")))) {
                            throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
                        }
                    } else if("bcm_dataperm_report".equals(this.getView().getFormShowParameter().getParentFormId())
                                || "bcm_templatemutiscenceset".equals(this.getView().getFormShowParameter().getParentFormId())){
                        // 这些来源允许选择非明细节点
                    }   else {
                        // Any parent form not listed above refuses non-leaf members.
                        throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin", new Object[0]));
                    }
                } else{
                    // For a leaf member, the stored record is loaded by memberid to read its copy
                    // source and its iscaltype flag.
                    DynamicObject source = BusinessDataServiceHelper.loadSingle(memberModel,"copyfrom.id, copyfrom.isleaf,iscaltype",new QFBuilder("id", "=", selectedRow.getLong("memberid")).toArray());
                    // A non-zero copyfrom.id marks a shared member, and it is refused when its
                    // stored member is not a leaf.
                    if (source != null && source.getLong("copyfrom.id") != 0 && !source.getBoolean("copyfrom.isleaf")) {
                        throw new KDBizException(ResManager.loadKDString("该成员是共享成员，其存储型成员为非明细成员，不能选择。", "SingleMemberf74RatePlugin_1", "fi-bcm-formplugin", new Object[0]));
                    } else if ("bcm_accountmembertree".equals(memberModel) && source != null && source.getBoolean("iscaltype")) {
                        throw new KDBizException(ResManager.loadKDString("不能选择计算类科目", "SingleMemberf74RatePlugin_2", "fi-bcm-formplugin", new Object[0]));
                    }
                }

                // 投资抵销模板中，审计线索只能选择数据来源为分录调整的
                if ("bcm_invelimtemplate".equals(this.getView().getParentView().getEntityId()) &&
                    "bcm_audittrialmembertree".equals(memberModel)
                    &&!"3".equals(selectedRow.getString("datasource"))){
                    throw new KDBizException(ResManager.loadKDString("只能选择数据来源是分录调整的审计线索。", "SingleMemberf74RatePlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }

        // Reached only when every check passed; super performs the actual return of the member.
        super.exitAndReturn(iDataModel);
    }
}
