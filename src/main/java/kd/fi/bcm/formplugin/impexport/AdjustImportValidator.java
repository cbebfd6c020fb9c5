/*
 * Validates one imported adjustment entry at a time and gathers its problems into one error text
 * per entry. start binds the entry and resets the per-entry state (errSet, orgMap, mergeNumber).
 * The head, batch and body checks then add messages to errSet and record organization ids, and end
 * turns any collected messages into a failed result. Across entries the validator keeps the failed
 * results, the failed entry numbers, the collector messages given through addErrorMsg and the
 * cached model-permission flag. Every check reads the entry set by start, so start must come
 * first, and end relies on the mergeNumber and orgMap left by the earlier checks.
 */
package kd.fi.bcm.formplugin.impexport;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.importplugin.AdjustCommonImportPlugin;

/**
 *  调整分录批量导入校验
 */
public class AdjustImportValidator {


    /**
     * Failed results accumulate across every entry validated by this instance; start does not
     * clear them, and getFailBillResults returns this same list.
     */
    List<AdjustCommonImportPlugin.AdjustBillResult> results = new ArrayList<>(12);

    // 过滤重复异常：已存在
    Set<String> errSet = new TreeSet<>();
    // 当前调整分录
    private AdjustCommonImportPlugin.AdjustImpModel adjustModel;

    /**
     * Resolved from the head's bussnesstype field in start. It is null when the name matches no
     * enum constant, which validatorSingleHead reports and which also turns off the single-entity
     * organization check in validatorEntryDataBatch.
     */
    private BusinessTypeEnum bussnesstype;
    // 多数据组织合并
    private boolean isMerge = false;
    // 合并数据组织编码
    private String mergeNumber;
    // 组织ID->编码
    private Map<Long, String> orgMap = new HashMap<>();

    // 模型管理权限
    private Boolean isModelPerm = null;
    // 方案上下文
    private SchemeContext sctx;

    // 校验失败的分录编码，用于移除失败分录
    private List<String> failAdjustNumberList = new ArrayList<>(10);

    // 收集器异常消息<行键，成员ID，异常消息>
    private Table<String, Long, String> collectMsgMap = HashBasedTable.create();

    /**
     * The scheme context supplies the model id and model number used by every permission, member
     * and status lookup.
     */
    public AdjustImportValidator(SchemeContext sctx){
        this.sctx = sctx;
    }

    /**
     * 开始调整校验，调整前初始化上下文
     * @param adjustImpModel
     */
    public void start(AdjustCommonImportPlugin.AdjustImpModel adjustImpModel) {

        // Clearing errSet and orgMap here keeps messages and organizations from the previous entry
        // out of this one.
        this.adjustModel = adjustImpModel;
        this.errSet.clear();
        this.orgMap.clear();
        // A missing bussnesstype defaults to the name "1". isMerge is reassigned only when the
        // name resolves, and whether its process is a relation process decides between merged and
        // single-entity handling.
        this.bussnesstype = BusinessTypeEnum.searchByName(adjustModel.getSingleFields().getOrDefault("bussnesstype", "1").toString());
        // 业务类型
        if(Objects.nonNull(bussnesstype)) {
            // 单体、合并组织
            this.isMerge = OrgRelaProcessMembPool.isRelaProcess(bussnesstype.getProcessNumber());
        }

        // Reset so that end can tell whether this entry's head supplied an organization.
        this.mergeNumber = null;
    }

    /**
     * 分录头单值 + 多值字段校验
     */
    public void validatorSingleHead(){

        // 校验调整分录编码
        Object number = adjustModel.getSingleFields().get("number");
        // The checks run in the order null, length over 100, then BCMNumberRule, so a number gets
        // at most one of these messages. Rows are reported as the start index plus one, e.g. start
        // index 4 is shown as row 5.
        if(Objects.isNull(number)){
            errSet.add(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a\u3002","AdjustImportValidator_1",
                    "fi-bcm-formplugin", new Object[]{adjustModel.getStartIndex() + 1}));
        } else if(number.toString().length() > 100){
            errSet.add(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u7f16\u7801\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u957f\u5ea6\u8d85\u8fc7100\u3002","AdjustImportValidator_2",
                    "fi-bcm-formplugin", new Object[]{adjustModel.getStartIndex() + 1}));
        }else if (!BCMNumberRule.checkNumber(number.toString())){
            // Unlike the other head messages, this one is loaded with no row argument.
            errSet.add(ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u534a\u89d2" +
                    "\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e4b\u95f4\u5fc5\u987b\u6709\u5176\u4ed6\u5b57\u7b26\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002","AdjustPaperTemplatePlugin_6",
                    "fi-bcm-formplugin", new Object[]{}));
        }

        // 名称
        Object name = adjustModel.getSingleFields().get("name");
        // The name is checked for null and for a 255-character limit, independently of the number
        // checks.
        if(Objects.isNull(name)){
            errSet.add(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002","AdjustImportValidator_3","fi-bcm-formplugin",
                    new Object[]{adjustModel.getStartIndex() + 1}));
        } else if(name.toString().length() > 255){
            errSet.add(ResManager.loadKDString("\u7b2c%s\u884c\u5206\u5f55\u540d\u79f0\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u957f\u5ea6\u8d85\u8fc7255\u3002","AdjustImportValidator_4",
                    "fi-bcm-formplugin", new Object[]{adjustModel.getStartIndex() + 1}));
        }

        // 业务类型
        if(Objects.isNull(bussnesstype)){
            errSet.add(ResManager.loadKDString("\u7b2c%s\u884c\u4e1a\u52a1\u7c7b\u578b\u4e0d\u5408\u6cd5\u3002","AdjustImportValidator_5","fi-bcm-formplugin",
                    new Object[]{adjustModel.getStartIndex() + 1}));
        }

        // 分录校验数值类型是否合法
        adjustModel.getAdjustDataImpModels().stream().forEach(e ->{
            // Every detail row is checked for the same seven amount fields; a row that lacks a
            // field passes because checkNumeric defaults it to 0L.
            checkNumeric("cvtbeforedebit", e);
            checkNumeric("cvtbeforecredit", e);
            checkNumeric("cvtbeforesummoney", e);

            checkNumeric("rate_imp", e);
            checkNumeric("debit_imp", e);
            checkNumeric("credit_imp", e);
            checkNumeric("summoney", e);
        });
    }

    /**
     * 校验数值类型
     * @param adjustDataImpModel
     * @return
     */
    private boolean checkNumeric(String fieldKey, AdjustCommonImportPlugin.AdjustDataImpModel adjustDataImpModel){

        // Only String values are parsed; absent keys default to 0L, and any other non-String value
        // is accepted as is. For example "12.50" parses, while "1,000" or "abc" makes BigDecimal
        // throw, which adds one message with the row index plus one, the field key and the raw
        // text, and returns false.
        Object val = adjustDataImpModel.getSingleFields().getOrDefault(fieldKey, 0L);
        if(val instanceof String){
            try {
                new BigDecimal(val.toString());
            } catch (Exception e) {
                errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u7684%3$s\u503c\u4e0d\u80fd\u8f6c\u6362\u6210\u6570\u503c\u3002","AdjustImportValidator_6",
                        "fi-bcm-formplugin", new Object[]{}), adjustDataImpModel.getIndex() + 1, fieldKey, val));
                return false;
            }
        }
        return true;
    }


    /**
     * 校验模型管理权限
     */
    private boolean isModelManage(){

        // Computed on first use and reused for the lifetime of this validator, so the user's model
        // list is queried at most once even across entries. It is true when the scheme's model is
        // in the list from MemberPermHelper.getLimitedModelListByUser, and in that case callers
        // skip the permission checks.
        if(isModelPerm == null){
            isModelPerm = MemberPermHelper.getLimitedModelListByUser().contains(sctx.getModel());
        }
        return isModelPerm.booleanValue();
    }

    /**
     * 校验维度权限
     * @param dimId
     * @param id
     * @return
     */
    public boolean checkDimPerm(Long dimId, Long id){

        // Delegates to the model's PermissionServiceImpl; true means the user may write member id
        // within dimension dimId.
        return PermissionServiceImpl.getInstance(sctx.getModel()).hasWritePerm(dimId, id);
    }

    /**
     * 校验收集器
     * @param rowIndex
     * @param key
     * @param value
     * @return
     */
    private boolean checkCollector(int rowIndex, String key, DynaEntityObject value){

        // Messages are looked up by the member's data entity number and id, so addErrorMsg must be
        // given the entity number as rowKey for a stored message to be found here. A hit adds one
        // message and returns false, which makes both callers stop checking that field.
        String msg = collectMsgMap.get(value.getDataEntityNumber(), value.getId());
        if(msg != null){
            errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u7684%3$s\u503c%4$s","AdjustImportValidator_7",
                    "fi-bcm-formplugin", new Object[]{}), rowIndex + 1, key, value.getNumber(), msg));
            return false;
        }

        return true;
    }

    /**
     * 分录头基础资料字段
     * @param key
     * @param value
     */
    public void validatorBaseDataToHead(String key, DynaEntityObject value) {

        // 填写了编码但不存在
        if(value.getId() == 0 && StringUtils.isNotEmpty(value.getNumber())){
            // An id of 0 with a filled number means the number did not resolve, and the checks for
            // this field end. An id of 0 with an empty number is not reported here and continues
            // to the checks below.
            isNullData(adjustModel.getStartIndex(), key, value.getNumber());
            return;
        }

        // 校验收集
        if(!checkCollector(adjustModel.getStartIndex(), key, value)){
            // A collector message also stops the remaining checks, so permission problems for that
            // field are not reported.
            return;
        }

        /* 校验单值列权限 **/
        // 模型管理员不校验
        if(!isModelManage()){
            // 分类无写权限
            if("templatecatalog".equals(key)){
                // Template catalog write permission is tested against the model id given as a
                // string. A failure returns before the dimension check, so the field gets one
                // message.
                if(!AdjustmentServiceHelper.hasPermClassWriteTCache("bcm_templatecatalog", sctx.getModel() + "", value.getId())){
                    notPermData(adjustModel.getStartIndex(), key, value.getNumber());
                    return;
                }
            }

            // 维度无写权限
            DynamicObject dim = (DynamicObject) value.get("dimension");
            // Only members that carry a dimension are checked. A missing write permission is
            // reported but does not return, so the organization handling below still runs.
            if(dim != null && !checkDimPerm(dim.getLong("id"), value.getId())){
                notPermData(adjustModel.getStartIndex(), key, value.getNumber());
            }
        }

        // 合并报表--合并数据组织校验
        if(value.getDataEntityNumber().equals("bcm_entitymembertree")){
            // Any head organization field sets mergeNumber, even outside merged processes. In
            // merged processes this keeps end from reporting a missing organization, and it
            // supplies the prefix for the body olaporg check, so head validation must come before
            // body validation. Only a resolved id is added to orgMap, which excludes the
            // empty-number case that passed the first test.
            this.mergeNumber = value.getNumber();
            if(isMerge && value.getId() != 0){
                orgMap.put(value.getId(), this.mergeNumber);
            }
        }
    }

    /**
     * 校验不存在
     */
    private void isNullData(int row, String colkey, String number){
        // Rows are shown one-based. The column key and number are inserted as given, so an empty
        // number leaves that slot blank, as in the entity message from end.
        errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u7684%3$s\u503c\u672a\u586b\u5199\u6216\u4e0d\u5b58\u5728\u3002", "AdjustImportValidator_8", "fi-bcm-formplugin", new Object[]{}), row + 1, colkey, number));
    }

    /**
     * 校验无权
     * @param row
     * @param colkey
     */
    private void notPermData(int row, String colkey, String number){
        // A second localized fragment is formatted into the fourth slot of the permission message.
        errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u7684%3$s%4$s\uff0c\u8bf7\u68c0\u67e5\u6743\u9650\u95ee\u9898\u3002", "AdjustImportValidator_9", "fi-bcm-formplugin", new Object[]{}), row + 1, colkey, number, ResManager.loadKDString("\u65e0\u6743\u6216\u53ea\u8bfb", "AdjustImportValidator_10", "fi-bcm-formplugin", new Object[]{})));
    }

    /**
     * 单体过程校验所有分录明细组织编码是否一致
     */
    public void validatorEntryDataBatch(){

        // Runs only for resolved single-entity business types. Every organization member across
        // all detail rows goes into a set; for example, rows with A, A and B give {A, B}, size 2,
        // so one message is added. The row shown is the head's start row, and the column is the
        // last organization column seen, not the row that differs.
        if(Objects.nonNull(this.bussnesstype) && !OrgRelaProcessMembPool.isRelaProcess(this.bussnesstype.getProcessNumber())){
            Set<String> entryOrgNums = new HashSet<>(16);
            String columName = "";
            for(AdjustCommonImportPlugin.AdjustDataImpModel adjustDataImpModel : adjustModel.getAdjustDataImpModels()){
                for(Map.Entry<String, ImpBaseDataModel> entry : adjustDataImpModel.getBasedatas().entrySet()){
                    ImpBaseDataModel value = entry.getValue();
                    if(value.getDataEntityNumber().equals("bcm_entitymembertree")){
                        columName = entry.getKey();
                        entryOrgNums.add(value.getNumber());
                    }
                }
            }

            if(entryOrgNums.size() > 1){
                errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u4e0d\u7b26\u5408\u5355\u4f53\u8fc7\u7a0b\u5206\u5f55\u7684\u6240\u6709\u5206\u5f55\u660e\u7ec6\u7ec4\u7ec7\u7f16\u7801\u9700\u4e3a\u540c\u4e00\u7ec4\u7ec7\u7f16\u7801\u7684\u8981\u6c42\uff0c\u8bf7\u68c0\u67e5\u3002","AdjustImportValidator_16",
                        "fi-bcm-formplugin", new Object[]{}), adjustModel.getStartIndex() + 1, columName));
            }
        }

    }

    /**
     * 分录明细批量导入，基础资料字段
     * @param adjustDataImpModel
     * @param key
     * @param value
     */
    public void validatorBaseDataToBody(AdjustCommonImportPlugin.AdjustDataImpModel adjustDataImpModel, String key, ImpBaseDataModel value){


        // 合并--校验入库组织与合并节点的对应关系
        if(value.getDataEntityNumber().equals("bcm_entitymembertree") && this.isMerge && mergeNumber != null){
            // 从入库组织编码中截取合并节点编码及下划线之后的贡献组织编码
            String olapOrg = (String)adjustDataImpModel.getSingleFields().get("olaporg");
            // A missing olaporg skips the match. Otherwise olaporg must start with mergeNumber
            // plus an underscore and be longer than that prefix, and the remainder is the
            // contributing organization. With mergeNumber M01, olaporg M01_C02 gives C02, while
            // M01_ or X_C02 give null and the unmatched message.
            if(olapOrg != null){
                String prefix = this.mergeNumber + "_";
                String childorg = olapOrg.length() > prefix.length() && olapOrg.startsWith(prefix) ? olapOrg.substring(prefix.length()) : null;
                if(StringUtils.isEmpty(childorg)){
                    errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u5165\u5e93\u7ec4\u7ec7\u7f16\u7801%3$s\u4e0e\u5408\u5e76\u8282\u70b9%4$s\u65e0\u6cd5\u5339\u914d\uff0c\u8bf7\u68c0\u67e5\u3002","AdjustImportValidator_11","fi-bcm-formplugin",new Object[]{}), adjustDataImpModel.getIndex() + 1, key, olapOrg, this.mergeNumber));
                }else if(!StringUtils.equals(childorg, value.getNumber())){
                    // 分录组织与贡献组织编码不一致时不报错，仅判断贡献组织是否有效
                    IDNumberTreeNode childNode = MemberReader.findEntityMemberByNum(sctx.getModelNumber(), childorg);
                    // The lookup is by number within the scheme's model number; a NotFoundTreeNode
                    // result adds the invalid-contributor message.
                    if(childNode == IDNumberTreeNode.NotFoundTreeNode){
                        errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u5165\u5e93\u7ec4\u7ec7\u7f16\u7801%3$s\u7684\u8d21\u732e\u7ec4\u7ec7%4$s\u4e3a\u65e0\u6548\u7ec4\u7ec7\uff0c\u8bf7\u68c0\u67e5\u3002","AdjustImportValidator_12",
                                "fi-bcm-formplugin",new Object[]{}), adjustDataImpModel.getIndex() + 1, key, olapOrg, childorg));
                    }
                }

            }
        }

        // 不存在或编码为空
        if(value.getId() == 0){
            // The olaporg checks above do not return, so every row also gets this existence check.
            // Unlike the head, any id of 0 here is reported, whether or not a number was given,
            // and it stops the remaining checks.
            isNullData(adjustDataImpModel.getIndex(), key, value.getNumber());
            return;
        }

        // 校验收集
        if(!checkCollector(adjustDataImpModel.getIndex(), key, value)){
            return;
        }

        // Members without a dimension skip all remaining checks.
        DynamicObject dim = (DynamicObject) value.get("dimension");
        if(dim != null){

            // 合并，分录组织无需校验权限
            if(this.isMerge && value.getDataEntityNumber().equals("bcm_entitymembertree")){
                // In merged processes the row organization returns before the permission check and
                // before orgMap, so only the head organization feeds the archive check there.
                return;
            }

            // 检查维度数据权限
            if(!checkDimPerm(dim.getLong("id"), value.getId())){
                // A permission failure is reported without returning, so the organization is still
                // recorded and the system-variable test still runs.
                notPermData(adjustDataImpModel.getIndex(), key, value.getNumber());
            }

            // 单体--记录分录组织
            if(!this.isMerge && value.getDataEntityNumber().equals("bcm_entitymembertree")){
                // In single-entity processes each row's organization id is recorded so that end
                // can check its archive status.
                orgMap.put(value.getId(), value.getNumber());
            }

            // 本单位成员不能为系统变量
            if(value.getDataEntityNumber().equals("bcm_mycompanymembertree") && SystemVarsEnum.isDimVarsByNumber(value.getNumber())){
                // A company member whose number SystemVarsEnum treats as a dimension variable is
                // rejected.
                errSet.add(String.format(ResManager.loadKDString("\u7b2c%1$d\u884c%2$s\u5217\u7684%3$s\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u8bf7\u68c0\u67e5\u3002","AdjustImportValidator_15",
                        "fi-bcm-formplugin",new Object[]{}), adjustDataImpModel.getIndex() + 1, key, value.getNumber()));
            }
        }
    }

    /**
     * Call after all head and row checks for the entry. It may add final messages and, when any
     * message exists, records the entry as failed.
     */
    public void end(){

        // 合并过程必须填写组织
        if(this.isMerge && this.mergeNumber == null){
            // An empty number is passed, so the message shows the entity column with a blank
            // value.
            isNullData(adjustModel.getStartIndex(), "entity", "");
        }

        // 批量校验组织流程状态
        if(errSet.isEmpty() && !orgMap.isEmpty()){
            // The status query runs only when no other error was found and at least one
            // organization was recorded. It uses the ids of the head's scenario, year and period
            // base data.
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(sctx.getModel(), orgMap.keySet(),
                                                                        adjustModel.getBasedatas().get("scenario").getId(),
                                                                        adjustModel.getBasedatas().get("year").getId(),adjustModel.getBasedatas().get("period").getId());
            // Archived organizations are mapped back to their numbers, but only their presence
            // matters: one archived organization or several produce the same single message.
            Set<String> isArchiveSet = new HashSet<>(mcStatusMap.size());
            mcStatusMap.forEach((orgid, mc) -> {
                if(mc.getArchive().isArchive()){
                    isArchiveSet.add(orgMap.get(orgid));
                }
            });

            if(isArchiveSet.size() > 0) {
                errSet.add(ResManager.loadKDString("\u7ec4\u7ec7\u6d41\u7a0b\u72b6\u6001\u4e3a\u5df2\u5f52\u6863\u3002", "AdjustImportValidator_13", "fi-bcm-formplugin", new Object[]{}));
            }
        }

        // 汇总异常信息
        if(!errSet.isEmpty()){
            // The header line with the entry number comes first, then each message in TreeSet
            // order, i.e. sorted by text with duplicates removed. Lines are separated by CRLF
            // followed by a space, a tab and a space.
            StringJoiner sj = new StringJoiner("\r\n \t ");
            sj.add(String.format(ResManager.loadKDString("\u5206\u5f55\u6570\u636e\u201c%s\u201d\uff0c\u5b58\u5728\u5f02\u5e38\u3002", "AdjustImportValidator_14", "fi-bcm-formplugin", new Object[]{}), adjustModel.getNumber()));
            errSet.forEach(e -> sj.add(e));
            results.add(addErrorResult(adjustModel, sj.toString()));

            // Recording the number lets removeFailAdjust drop this entry later.
            failAdjustNumberList.add(adjustModel.getNumber());
        }
    }

    /**
     * 添加错误结果集
     * @param adjustImpModel
     * @param msg
     */
    private AdjustCommonImportPlugin.AdjustBillResult addErrorResult(AdjustCommonImportPlugin.AdjustImpModel adjustImpModel, String msg) {

        // Builds a failure record carrying the entry's number, its Dindex, the joined message and
        // its data.
        AdjustCommonImportPlugin.AdjustBillResult result = new AdjustCommonImportPlugin.AdjustBillResult();
        result.setNumber(adjustImpModel.getNumber());
        result.setIndex(adjustImpModel.getDindex());
        result.setMessage(msg);
        result.setSucess(false);
        result.setData(adjustImpModel.getData());
        return result;
    }

    /**
     * 获取错误结果集
     * @return
     */
    public List<AdjustCommonImportPlugin.AdjustBillResult> getFailBillResults() {

        // Returns the accumulated list itself.
        return results;
    }

    public boolean isMerge() {
        return isMerge;
    }


    /**
     * 添加收集器错误消息
     * @param rowKey
     * @param memberId
     * @param msg
     */
    public void addErrorMsg(String rowKey, Long memberId, String msg){
        // A later message for the same rowKey and memberId replaces the earlier one.
        collectMsgMap.put(rowKey, memberId, msg);
    }

    public void removeFailAdjust(Map<String, AdjustCommonImportPlugin.AdjustImpModel> num2AdjustModels){

        // Each failed number is removed from the caller's map; numbers that are not present are
        // ignored.
        failAdjustNumberList.forEach(e -> {
            AdjustCommonImportPlugin.AdjustImpModel model = num2AdjustModels.remove(e);
        });
    }
}
