package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

/**
 * List plugin for dimension management. It opens the system-import and delete-confirmation dialogs
 * for the selected dimension and its members, and uses the consolidation scheme tree to choose the
 * organisation view.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin
        implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin
{
    //子界面关闭刷新树的关键字
    protected static String dimenMemRefreshKey = "memresearch";

    //维度ID
    protected static String dimensionCacheKey = "select";

    //成员表单标识的缓存键
    protected static String memberformCacheKey = "memberformCache";

    //没有单位的维度名称、编码
    private static final String[] numberWithoutOrg = new String[]{"Account","Currency"};
    //含单位的维度编码
    private static final String[] number = new String[]{"Entity","Account","Currency","Scenario"};

    private void systemImport()
    {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number,membermodel,issysdimension,dseq";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        
        QFilter fdimennum;
        // Report applications check only against Account and Currency. Other applications also
        // allow Entity and Scenario. This affects only the names listed in the tip below.
        if(ApplicationTypeEnum.RPT.toString().equals(ModelUtil.queryApp(getView()).toString())){
        	fdimennum = new QFilter("number", "in", numberWithoutOrg);
        }else{
        	fdimennum = new QFilter("number", "in", number);
        }
        DynamicObjectCollection dcsCheck;
        QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter[] numfilters = { fmodel, fdimennum };
        // Sorted by dseq so the allowed dimension names appear in the tip in dimension order.
        dcsCheck = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimension", selectFields, numfilters,"dseq");
        // Nothing happens unless exactly one dimension matches the cached id.
        if (dcs != null && dcs.size() == 1) {
            String dimensionName = ((DynamicObject)dcs.get(0)).getString("name");
            String dimensionNumber = ((DynamicObject)dcs.get(0)).getString("number");
            Boolean issysdimension = ((DynamicObject)dcs.get(0)).getBoolean("issysdimension");
            StringBuffer checkNames = new StringBuffer();
            //系统导入时要满足的维度  会计维度、多币种，财务组织以及公司间导入
            if(issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber) && !PresetConstant.DATATYPE_DIM.equals(dimensionNumber) && !PresetConstant.ENTITY_DIM.equals(dimensionNumber) && !PresetConstant.CURRENCY_DIM.equals(dimensionNumber) && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !PresetConstant.SCENE_DIM.equals(dimensionNumber)){
            		for (DynamicObject dim : dcsCheck){
            			if (checkNames.length() > 0) {
            				checkNames.append('、');
            			}
            			checkNames.append(dim.getString("name"));
            		}
        			// checkNames joins the allowed dimension names with '、'.
        			getView().showTipNotification(String.format(ResManager.loadKDString("只有“%s”、外部组织以及自定义维度可以通过系统导入创建成员。", "DimensionDisplayList_184", "fi-bcm-formplugin", new Object[0]),checkNames));
        			return;
            }else if(PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber) && !checkICOEntity()){
            	getView().showTipNotification(ResManager.loadKDString("仅外部组织支持系统引入。", "DimensionDisplayList_183", "fi-bcm-formplugin", new Object[0]));
    			return;
            }
            
            String membermodel = ((DynamicObject)dcs.get(0)).getString("membermodel");
            
            FormShowParameter showParameter = new FormShowParameter();
            if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_account");
            } else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)) {
                showParameter.setFormId("bcm_import_org");
                String focusNodeId;
                String schemeId;
                // Consolidation apps take the scheme from the tree. Report apps use the model's
                // default scheme. Otherwise no schemeid is passed.
                if (isCM()) {
                    focusNodeId = ((TreeView) getControl("cslschemetree"))
                            .getTreeState().getFocusNodeId();
                    // Falls back to the last clicked scheme node when the tree has no focus.
                    if (Objects.isNull(focusNodeId)) {
                        focusNodeId = getPageCache().get("csltreenodeclick");
                    }
                    if (Objects.isNull(focusNodeId)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // Tree node ids must be numeric, or parseLong throws.
                    QFilter qf = new QFilter("id", "=", Long.parseLong(focusNodeId));   
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme",  "nodetype, islegalorgview", qf.toArray());                    
                    // Nodetype 0 is a scheme category, not a view, so it cannot receive imported
                    // organisations.
                    if(scheme.getInt("nodetype") == 0){
                        getView().showTipNotification(ResManager.loadKDString("组织视图分类不能导入组织。", "DimensionDisplayList_58", "fi-bcm-formplugin", new Object[0]));            	
                    	return;
                    }
                    if(!scheme.getBoolean("islegalorgview")){
                        getView().showTipNotification(ResManager.loadKDString("非法定视图不能导入组织", "DimensionDisplayList_209", "fi-bcm-formplugin", new Object[0]));            	
                    	return;
                    }
                    
                    showParameter.setCustomParam("schemeid", focusNodeId);
                }else if (isRPT()){
                	schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
                	showParameter.setCustomParam("schemeid", schemeId);
                }
            } else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)){
            	// Currency uses the F7 picker instead of an import form. The listener is
            	// registered before click() so beforeF7Select runs for this selection, and the
            	// method returns without showing a form.
            	BasedataEdit edit = (BasedataEdit)getView().getControl("bdcurrency");
            	edit.addBeforeF7SelectListener(this);
            	edit.click();
            	return;
            } else if (PresetConstant.SCENE_DIM.equals(dimensionNumber)){
            	showParameter.setFormId("bcm_import_scenario");
            }
            
            // Any non-system dimension overrides the form id chosen above.
            if(!issysdimension){
        		showParameter.setFormId("bcm_import_userdefinedmem");
            }
           
            deleteSearchCache();
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("membermodel", membermodel);
            showParameter.setCustomParam("dimensionId", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelID);
            showParameter.setCaption(String.format(ResManager.loadKDString("系统导入-%s", "DimensionDisplayList_59", "fi-bcm-formplugin", new Object[0]), dimensionName));
            // These overrides must stay after the generic caption so their form id and caption
            // win.
            if("DataType".equals(dimensionNumber)){
            	showParameter.setFormId("bgmd_datatype_import");
            	showParameter.setCaption(ResManager.loadKDString("系统导入-数据类型", "DimensionDisplayList_60", "fi-bcm-formplugin", new Object[0]));
            }
            if(PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)){
            	showParameter.setFormId("bcm_import_ico_entity");
            	showParameter.setCaption(ResManager.loadKDString("系统导入-外部往来组织", "DimensionDisplayList_187", "fi-bcm-formplugin", new Object[0]));
            }
            // The close key makes the callback refresh the member tree after the import.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(showParameter);
        }
    }

    protected void deleteMember() {
        String dimensionId = getPageCache().get(dimensionCacheKey);
        List<Long> selectMembers = getSelectMembers();
        // Requires at least one selected row and a cached dimension id.
        if (selectMembers.size() == 0 || StringUtils.isEmpty(dimensionId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        // The OLAP check runs unless the model parameter isSkipOlapCheck is set.
        boolean olapCheck = !ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSkipOlapCheck");
        /**
         * 查询维度配置参数
         */
        DynamicObject dimObj = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionId));
        String entityName = dimObj.getString("membermodel");
        String dimNum = dimObj.getString("number");
        
        //上下文
        DelMembContext ctx = new DelMembContext(modelId, entityName, LongUtil.toLong(dimensionId), dimNum);
        ctx.setSelectMemberIds(selectMembers);
        ctx.setSchemeId(ConvertUtil.convertStrToLong(((TreeView) getControl("cslschemetree"))
                .getTreeState().getFocusNodeId()));
        ctx.setOlapCheck(olapCheck);
        //基本检查
        String errMsg = MemberDelete.checkBasic4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {
            getView().showTipNotification(errMsg);
            return;
        }

        // The expanded id set drives the query below and is cached as allMembers once all checks
        // pass.
        Set<String> list = getALLNodeIds(modelId, dimNum, entityName, selectMembers);

        String selectField = "id,number,longnumber,storagetype,name";
        // isinnerorg and parent.storagetype exist only on the entity member tree. The loop reads
        // them only under the same entityName test, so other member forms never touch these
        // fields.
        if ("bcm_entitymembertree".equals(entityName)) {
            selectField += ",isinnerorg,parent.storagetype";
        }
        
        List<Long> memberIds = LongUtil.toLongList(list);
        DynamicObjectCollection dys = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), selectField,
                new QFilter[]{new QFilter("id", "in", memberIds)});
        // Shared members are kept out of the number lists but still appear in the tip rows and
        // idNameMap.
        List<String> notShareMembers = new ArrayList<>(dys.size());
        List<String> internalCompanyMembers = new ArrayList<>(128);
        
        List<DynamicObject> tipShowDys = new ArrayList<>(dys.size());

        List<String> parentChildMembers = new ArrayList<>(dys.size());
        Map<Long,String> idNameMap = new HashMap<>(dys.size());
        for (DynamicObject dy : dys) {
            String number = dy.getString("number");
            String storageType = dy.getString("storagetype");
            tipShowDys.add(dy);
            // Derived numbers are collected only for entity members whose parent is not a shared
            // member.
            if ("bcm_entitymembertree".equals(entityName) && !StorageTypeEnum.isShare(dy.getString("parent.storagetype"))) {
                parentChildMembers.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            }
            if (!StorageTypeEnum.isShare(storageType)) {
                notShareMembers.add(number);
            }
            idNameMap.put(dy.getLong("id"),dy.getString("name"));
            if (!StorageTypeEnum.isShare(storageType) && "bcm_entitymembertree".equals(entityName)
                    && dy.getBoolean("isinnerorg")) {
                internalCompanyMembers.add(number);
            }
        }
        
        // Old quote results are cleared before the quote check, which receives this page cache
        // through the context.
        clearQuotePageCache();
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        ctx.setAllMemberIds(memberIds);
        ctx.setPageCache(getPageCache());
        ctx.setIdNameMap(idNameMap);
        ctx.setInternalCompanyMembers(internalCompanyMembers);
        ctx.setMemberNums(notShareMembers);
        ctx.setOrgMembRelNums(parentChildMembers);
        //引用检查，引用中返回不为空
        errMsg = MemberDelete.checkQuote4DeleteMember(ctx);
        if (StringUtils.isNotEmpty(errMsg)) {

            // The check sets the display mode: a detail form, a message box, or a plain tip.
            if(MemberDelete.SHOW_FORM.equals(ctx.getResultShowType())) {
            	//提示表单，含有查看详细信息连接
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("bcm_dimensionoperation");
                
                String deleteRefer = getPageCache().get("delete_refer");
                // delete_refer is forwarded only when the page cache holds a value for it.
                if(StringUtils.isNotEmpty(deleteRefer)) {
                	parameter.setCustomParam("delete_refer", deleteRefer);
                }

                parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", "fi-bcm-formplugin",
                        new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
                getView().showForm(parameter);
            }else if(MemberDelete.SHOW_MESSAGE.equals(ctx.getResultShowType())){
            	//以消息框展示引用信息
            	getView().showMessage( ResManager.loadKDString("该维度成员或其共享成员已被引用，不允许删除。", "DimensionDisplayList_206", "fi-bcm-formplugin",
                        new Object[0]),errMsg, MessageTypes.Default);
            }else {
            	getView().showTipNotification(errMsg);
            }
            return;
        }

        // Cached only after every check passes, so the confirmation callback works on the
        // validated set.
        getPageCache().put("allMembers", SerializationUtils.toJsonString(list));
        DimNodeType nodeType = getCurrentRowNodeType();
        // Shared-entity nodes delete only shared members, with their own callback key. Virtual
        // share nodes are refused even after passing the quote check.
        if (nodeType == DimNodeType.SHARE_E) {
            String title = ResManager.loadKDString("将会对以下成员及其所有下级共享成员执行删除操作，但不会删除对应的基本成员，是否继续删除？",
                    "DimensionDisplayList_196", "fi-bcm-formplugin",
                    new Object[0]);
            openDimDelTip(tipShowDys, title, "delete_close_share");
            return;
        } else if (nodeType == DimNodeType.SHARE_V) {
            getView().showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73", "fi-bcm-formplugin",
                    new Object[0]));
            return;
        }
        String title = ResManager.loadKDString(
                "将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
                "DimensionDisplayList_75", "fi-bcm-formplugin",
                new Object[0]);
        openDimDelTip(tipShowDys, title, "delete_close");
    }

    /**
     * The tip rows are serialized into "msg" for the dialog. actionId becomes the close-callback
     * key, so the callback can tell shared deletion from normal deletion.
     */
    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认", "DimensionDisplayList_193", "fi-bcm-formplugin",
                new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    /**
     * 合并应用下组织维度的组织视图校验，通过后交由回调做进一步校验。
     */
    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        if (isCM()) {
            if ("bcm_entitymembertree".equals(entityNumber)) {
                if (cslSchemeId == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                QFilter qf = new QFilter("id", "=", Long.parseLong(cslSchemeId));
                DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, nodetype", qf.toArray());
                if (cslScheme == null) {
                    getView().showTipNotification(ResManager.loadKDString("该组织视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_76", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                // Only nodetype 1 is an organisation view. Categories and other node types are
                // refused.
                if (cslScheme.getInt("nodetype") != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                if (cslSchemeConsumer != null) {
                    try {
                        cslSchemeConsumer.accept(cslScheme);
                    } catch (KDBizException e) {
                        getView().showTipNotification(e.getMessage());
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
