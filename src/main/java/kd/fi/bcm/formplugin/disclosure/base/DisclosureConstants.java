/*
 * Gathers constants with no behavior: string keys such as data, error and pageConfig, success and
 * failure codes, chart field names, a request data-type enum and a callback-type enum.
 */
package kd.fi.bcm.formplugin.disclosure.base;

/**
 * @Description 披露报告常量类
 */
public class DisclosureConstants {

    /**
     * KEY_DATA, RETURN_DATA_NAME and ECHARTS_DATA_NAME all hold "data", so a map keyed by these
     * strings cannot tell them apart.
     */
    public static final String KEY_DATATYPE = "dataType";
    public static final String KEY_PAGECONFIG = "pageConfig";
    public static final String KEY_GPT = "gpt";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_I18N = "i18n";
    public static final String KEY_DESIGNMODE = "designMode";
    public static final String KEY_DATA = "data";
    public static final String KEY_ERROR = "error";
    public static final String KEY_SUCCESS = "success";

    /**
     * Keys for the global and local variable and dataset lists, item, bookmark, dimension and
     * module lists.
     */
    public static final String KEY_GBVARLIST = "gbVarList";
    public static final String KEY_LOCALVARLIST = "localVarList";
    public static final String KEY_GBDATASETLIST = "gbDatasetList";
    public static final String KEY_LOCALDATASETLIST = "localDatasetList";
    public static final String KEY_ITEMLIST = "itemList";
    public static final String KEY_BOOKMARKLIST = "bookmarkList";
    public static final String KEY_DIMLIST = "dimList";
    public static final String KEY_MODULELIST = "moduleList";
    public static final String KEY_PRIMARYKEY = "primaryKey";
    public static final String KEY_TIME = "t";
    public static final String KEY_ISRESET = "isReset";

    /**
     * Matches the "fidm" app id carried by FIDM_CATALOG and ComeFromEnum.FIDM.
     */
    public static final String APPID ="fidm";
    public static final String TOC_CONTENTS = "Table of Contents";// 目录章节
    public static final String DATARESULT = "dataResult";
    /**
     * Success and failure differ only in the last digit, "0000" against "0001".
     */
    public static final String SUCCESSCODE = "0000";
    public static final String FAILCODE = "0001";
    /**
     * Unlike the constants above, these six names are not final, so any code can reassign them at
     * runtime.
     */
    public static  String RETURN_DATA_NAME = "data";
    public static  String ECHARTS_SERIES_NAME = "series";
    public static  String ECHARTS_XAXIS_NAME = "xAxis";
    public static  String ECHARTS_NAME_NAME = "name";
    public static  String ECHARTS_TYPE_NAME = "type";
    public static  String ECHARTS_DATA_NAME = "data";

    //请求数据类型
    public enum  PropsDataType{
        /**
         * Inserting a constant anywhere but the end shifts the ordinal of every later one.
         */
        DATA_INIT,//初始化
        DATA_SAVE, //保存数据
        DATA_CLEAR,//清空数据
        DATA_PREVIEW,//保存数据并预览
        DATA_PREVIEW_CHAPTER,//保存数据并预览某个章节

        DATA_GETITEMID_RESULT,//获取指标
        DATA_VAR_REFRESH,//变量定义
        DATA_DS_REFRESH,//数据集
        DATA_DS_F7_RESULT,
        DATA_DS_FILTER_RESULT,
        DATA_DATASET_FORMULA_RESULT, //数据集表达式计算
        DATA_DIM_F7_RESULT,//维度成员选择器
        DATA_MODULE_REFRESH,//选择数据
        DATA_MODULE_ADDITEM_RESULT,//选择指标
        DATA_ADDITEM_RESULT,//选择指标（第一次）
        DATA_INFO,//信息
        DATA_ERROR,//错误信息
        DATA_DOCUMENT_CHANGED,//文档改变
        DATA_MIDDLE,//透传中间层
        DATA_OPENDOC,//打开文档
        DATA_MODULEDATARESET,
        DATA_UPLOAD_IMAGE,//上传图片
        DATA_AI_USER_COMMAND//发送用户命令给AI
    }

    //回调类型
    public enum CallBackType {
        /**
         * Several callback names share a stem with a PropsDataType constant, such as
         * EVENT_UPLOAD_IMAGE and DATA_UPLOAD_IMAGE, but nothing here links the two enums.
         */
        EVENT_SAVE,
        EVENT_GETITEMID, //上传指标ID
        EVENT_VAR_ADD, //变量定义新增
        EVENT_VAR_DELETE, //变量定义删除
        EVENT_VAR_EDIT, //变量定义编辑
        EVENT_DS_ADD, //数据集新增
        EVENT_DS_DELETE, //数据集删除
        EVENT_DS_EDIT, //数据集编辑
        EVENT_DS_F7, //维度成员选择
        EVENT_DS_FILTER, //数据集过滤
        EVENT_DATASET_VIEW, //数据集查看
        EVENT_DATASET_FORMULA, //数据集表达式生成
        EVENT_DIM_F7, //维度成员选择器
        EVENT_MODULE_SAVE, //模版保存
        EVENT_MODULE_ADDITEM, //模版添加指标
        EVENT_MODULE_CHANGENAME, //模版修改名称
        EVENT_MODULE_DELETE, //模版删除
        EVENT_FOCUS_BOOKMARK, //聚焦书签
        EVENT_DOCUMENT_CHANGED, //文档已经修改
        EVENT_MODULEDATARESET, //模板数据重置
        EVENT_UPLOAD_IMAGE, //上传图片
        EVENT_AI_USER_COMMAND,//发送用户命令给AI
        /**
         * Last constant, so adding new ones after it leaves existing ordinals unchanged.
         */
        EVENT_EXIT //退出文档
    }



}
