/*
 * Holds the string keys that dispatch-parameter forms and task operators use to read fields from
 * an execution-parameter record, grouped by kind of dispatch, plus pairs of permission entity and
 * item keys passed to permission checks. Every member is a public static final String and the
 * class has no behaviour, so changing a value changes the field that every reader looks up, and
 * the form must use the same key.
 */
package kd.fi.bcm.task;

/**
 * description: 布置参数界面标识常量定义
 *
 */
public class DispatchParamKeyConstant {

    //布置、模板
    public static final String dispatchtype = "dispatchtype";
    /**
     * Keys shared by dispatches and templates; the merge operator reads the organisation from
     * mergeentity and the formula-collection operator reads its range from entity, while the
     * constant named scene holds the key scenario.
     */
    public static final String model = "model";
    public static final String year = "year";
    public static final String period = "period";
    public static final String scene = "scenario";
    public static final String entity = "entity";
    public static final String mergeentity = "mergeentity";
    public static final String process  = "process" ;
    public static final String name  = "name" ;//布置名称
    public static final String remark  = "remark" ;//备注
    
    //上级布置参数
    public static final String resulttype = "resulttype";
    /**
     * The schedule helper's sendMessage reads these same literal keys straight from the plan:
     * sendtype as a comma-separated list of message types and receiver as a collection of user
     * rows.
     */
    public static final String sendtype = "sendtype";
    public static final String receiver = "receiver";
    
    //导出布置参数
    public static final String collectstatus = "collectstatus";
    public static final String mergeflowstatus = "mergeflowstatus";
    public static final String comfortablecurrency = "comfortablecurrency";//便利货币
    public static final String caltype = "caltype";
    public static final String calrange = "calrange";//计算范围

    //合并布置参数
    public static final String staticStock = "staticstock";
    public static final String dynamicStock = "dynamicstock";
    public static final String createAutoAdjust = "createautoadjustap";
    public static final String orgScope = "orgscope";
    public static final String createAdjust = "createadjust";
    public static final String createElim = "createelim";

    //共同底稿和投资函证单选框
    public static final String commonPaperSelected = "iscommonpaperselected";
    public static final String investTempSelected = "isinvesttempselected";
    public static final String invSheetPaperSelected = "isinvsheetpaperselected";
    public static final String commonPapers = "commonpapers";
    public static final String investedTemplates = "investedtemplates";

    //复制参数
    public static final String srcScenario = "srcscenario";
    public static final String yearoffset = "yearoffset";
    public static final String periodoffset = "periodoffset";
    public static final String effectiverange = "effectiverange"; //客制化启用范围
    public static final String mergeset = "mergeset"; //客制化合并集
    public static final String mergeNode = "mergenode";
    public static final String mergeStruct = "mergestruct";//是否拷贝各合并集的合并结构
    public static final String copyAllStruct = "copyallstruct";//是否复制所有的合并结构
    public static final String investRef = "investref";//同时复制被投资单位
    public static final String dynamicType = "dynamictype";//动静态拆分方式
    //投资核算复制
    public static final String mergeparam = "mergeparam";
    /**
     * template names a multi-select collection whose rows carry fbasedataid_id; the
     * formula-collection operator gathers its template ids from that column.
     */
    public static final String template = "template";
    public static final String isscheme = "isscheme";
    /**
     * mergeradiogroup, pcradiogroup, ecradiogroup, chkradiogroup and rightoffsetgroup are read
     * with getInt when the merge operator builds its MergeCondition, so the form must store them
     * as integer radio values.
     */
    public static final String mergeradiogroup = "mergeradiogroup";//合并范围
    public static final String ecradiogroup = "ecradiogroup";//汇兑范围
    public static final String pcradiogroup = "pcradiogroup";//抵消范围
    public static final String chkradiogroup = "chkradiogroup";//一致性检查范围
    public static final String rightoffsetgroup = "rightoffsetgroup";//权益抵消方式
    public static final String shareadjustgroup = "shareadjustgroup";//股权合并方式
    /**
     * executeorder and reexecute are read with getBoolean by the formula-collection operator and
     * passed unchanged into the batch execution call.
     */
    public static final String executeorder = "executeorder";

    //公式取数
    public static final String reexecute = "reexecute";

    //数据推送布置参数
    public static final String datapushscheme = "datapushscheme";
    public static final String optype = "optype";

    public static final String laststatus = "laststatus";

    public static final String notexportparamflex = "notexportparamflex";
    public static final String exportparamflex = "exportparamflex";
    public static final String laststatusflex = "laststatusflex";
    public static final String mergeparamflex = "mergeparamflex";
    public static final String mergeflowstatusflex = "mergeflowstatusflex";
    public static final String copyinvestflex = "copyinvestflex";
    public static final String shareholdcalflex = "shareholdcalflex";

    //参数id存放
    public static final String dispatchparamid = "dispatchparamid";

    //检查权限功能点信息
    public static final String PERMISSION_ENTITY_PERIOD = "bcm_periodsetting";
    /**
     * Each permission check takes an entity key and an item key together; every PERMISSION_ITEM
     * value is an opaque identifier that must stay paired with the entity key beside it, as the
     * merge operator does with the merge-control pair.
     */
    public static final String PERMISSION_ITEM_OPEN_PERIOD = "13X5X/B5GMEL";
    public static final String PERMISSION_ITEM_CLOSE_PERIOD = "13X5Z+VF3JD+";
    public static final String PERMISSION_ENTITY_DATA_INTEGRATION = "bcm_isschemecollectlist2";
    public static final String PERMISSION_ITEM_EXECUTE_INTEGRATION = "1T8/1A25NK8=";
    public static final String PERMISSION_ENTITY_MERGE_CONTROL = "bcm_mergecontrol";
    public static final String PERMISSION_ITEM_MERGE_CONTROL = "13X5UC=DY6XF";
    public static final String PERMISSION_ENTITY_RULE_COMPUTE = "bcm_form_list";
    public static final String PERMISSION_ITEM_RULE_COMPUTE = "4730fc9f000025ae";

    //导出报表
    public static final String subPageConfig = "subpageconfig";
}
