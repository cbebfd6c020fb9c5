/*
 * Builds the localized texts that dimension batch import reports for rejected rows, failed runs
 * and wrongly set-up templates. Every method looks its text up through ResManager.loadKDString,
 * using a resource key together with CUR_APP. It then returns that text as is, fills it with
 * arguments through String.format or concatenation, or pairs it with a code in a new ErrorCode.
 * Nothing is cached or kept between calls, so the methods share no state and can be called in any
 * order. Apart from cannotAddNewChild, which joins two keys, each resource key appears in only one
 * method.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ImportMsgUtils {

    /**
     * Passed as the app argument of every lookup in the class, so all keys below are resolved
     * within this one scope. Changing it moves every message to another resource set at once.
     */
    public static final String CUR_APP = "fi-bcm-formplugin";

    /**
     * Pairs code "99999" with a generic system-failure text. A new ErrorCode is built on every
     * call rather than held in a constant, so the text is looked up again each time it is needed.
     */
    public static final ErrorCode getSysErrCode() {
        return new ErrorCode("99999", ResManager.loadKDString("系统异常", "ImportMsgUtils_0", CUR_APP));
    }

    /**
     * Private so the class is used only through its static methods and is never instantiated.
     */
    private ImportMsgUtils(){
        // do nothing
    }

    /**
     * Returns the looked-up text unchanged. Every String method here that takes no argument has
     * this same shape.
     */
    public static String curDimensionNotSupportShareMem() {
        return ResManager.loadKDString("当前维度暂时不支持共享成员。", "ImportMsgUtils_1", CUR_APP);
    }

    public static String rootNodeNotSupportOverrideImport() {
        return ResManager.loadKDString("根节点不支持覆盖导入！", "ImportMsgUtils_2", CUR_APP);
    }

    public static String orgOnlySupportNewAndOverride() {
        return ResManager.loadKDString("组织仅支持新增、覆盖导入。", "ImportMsgUtils_3", CUR_APP);
    }

    /**
     * Uses its resource key as the error code too, so the code stays ImportMsgUtils_4 in whatever
     * language the message is shown.
     */
    public static ErrorCode dimensionNotExists() {
        return new ErrorCode("ImportMsgUtils_4", ResManager.loadKDString("维度不存在！", "ImportMsgUtils_4", CUR_APP));
    }

    public static String sourceMemberNotExistOrNonShareType() {
        return ResManager.loadKDString("共享成员对应的源成员不存在或存储类型为不可共享类型。", "ImportMsgUtils_5",
                CUR_APP);
    }

    public static String noSpecificAggAlgorithm() {
        return ResManager.loadKDString("请输入聚合算法。", "ImportMsgUtils_6", CUR_APP);
    }

    /**
     * aggAlgorithmId is an Object, so any type is accepted. A null argument is formatted as the
     * word "null".
     */
    public static String wrongAggAlgorithm(Object aggAlgorithmId) {
        // The pattern uses %s, so the value is formatted through its string form. Example: 3
        // becomes "3", giving a message that ends with that value.
        return String.format(ResManager.loadKDString("聚合算法格式错误：%s。", "ImportMsgUtils_7", CUR_APP), aggAlgorithmId);
    }

    public static String notAllowUpdateAggAlgorithm() {
        return ResManager.loadKDString("上级成员的存储类型为共享类型，不允许更改聚合算法。", "ImportMsgUtils_8", CUR_APP);
    }

    public static String notExistParentNumber() {
        return ResManager.loadKDString("上级编码不存在。", "ImportMsgUtils_9", CUR_APP);
    }

    public static String enumTypeError() {
        return ResManager.loadKDString("数据类型为枚举，无枚举项指定。", "ImportMsgUtils_10", CUR_APP);
    }

    public static String dateTypeError() {
        return ResManager.loadKDString("数据类型为日期，不允许指定聚合算法（只能为“忽略”）。", "ImportMsgUtils_11",
                CUR_APP);
    }

    /**
     * The value goes between the quotes of the message through %s. If a translated text loses its
     * %s, the argument is silently dropped. If a translation gains a second placeholder,
     * String.format throws MissingFormatArgumentException, so translations must keep the same
     * placeholders.
     */
    public static String invalidEnumError(String enumValue) {
        return String.format(ResManager.loadKDString("枚举项“%s”在当前体系和维度下不存在。", "ImportMsgUtils_12", CUR_APP), enumValue);
    }

    public static String canotImportOnDynamicCompute() {
        return ResManager.loadKDString("动态计算的下级成员的聚合算法为乘、除时不可进行导入。", "ImportMsgUtils_13", CUR_APP);
    }

    public static String storeTypeShouldBeStoreOnDynamicComputeIsClose() {
        return ResManager.loadKDString("动态计算参数处于关闭状态时，导入的存储类型应默认为存储。", "ImportMsgUtils_14", CUR_APP);
    }

    public static String existNumber() {
        return ResManager.loadKDString("编码已存在。", "ImportMsgUtils_15", CUR_APP);
    }

    public static String notExistOverrideMember() {
        return ResManager.loadKDString("该成员不存在，不支持覆盖。", "ImportMsgUtils_16", CUR_APP);
    }

    /**
     * The code comes from a different prefix than the resource key. Callers that match on the code
     * see AbstractDimensionImport_0, while the text is kept under ImportMsgUtils_17.
     */
    public static ErrorCode notExistModel() {
        return new ErrorCode("AbstractDimensionImport_0",
                ResManager.loadKDString("体系不存在，请按规范填写模板。", "ImportMsgUtils_17", CUR_APP));
    }

    /**
     * Returns the same code, AbstractDimensionImport_19, as noEnumItemValid, so the two can only
     * be told apart by their message.
     */
    public static ErrorCode specificModelFirst() {
        return new ErrorCode("AbstractDimensionImport_19",
                ResManager.loadKDString("请先选择数据要导入的体系。", "ImportMsgUtils_18", CUR_APP));
    }

    /**
     * As with notExistModel, the code and the resource key come from separate sets; here the code
     * is AbstractDimensionImport_71.
     */
    public static ErrorCode specificDimensionFirst() {
        return new ErrorCode("AbstractDimensionImport_71",
                ResManager.loadKDString("请先选择数据要导入的维度。", "ImportMsgUtils_19", CUR_APP));
    }

    public static String inconsistentModelWithReportHead() {
        return ResManager.loadKDString("该体系与导入文件开始记录的不一致，同一个文件只能有一个体系。", "ImportMsgUtils_20", CUR_APP);
    }

    public static String inconsistentDimensionWithReportHead() {
        return ResManager.loadKDString("该维度与导入文件开始记录的不一致，同一个文件只能有一个维度。", "ImportMsgUtils_21",
                CUR_APP);
    }

    public static String onlySupportNumberAsUniqueKey() {
        return ResManager.loadKDString("目前仅支持“编码”做为数据替换规则的唯一值，请重新选择数据替换规则。", "ImportMsgUtils_22", CUR_APP);
    }

    /**
     * Built by concatenation rather than a format pattern: the text of key ImportMsgUtils_23, then
     * parentNum, then the text of ImportMsgUtils_24. For parentNum "A01" the result is the first
     * text, "A01", then the second text, with no spaces added. A null parentNum becomes "null".
     * Because the order is fixed in code, a translation cannot move the number to another place in
     * the sentence.
     */
    public static String cannotAddNewChild(String parentNum) {
        return ResManager.loadKDString("不能", "ImportMsgUtils_23", CUR_APP) + parentNum
                + ResManager.loadKDString("成员下新增成员。", "ImportMsgUtils_24", CUR_APP);
    }

    /**
     * Positional placeholders put the name first and the number in parentheses: name "East" and
     * number "E01" give "East(E01)" inside the quotes. The $ indexes let a translation reorder the
     * two without changing this call.
     */
    public static String isTransactionOrgOrNameDuplicate(String name, String number) {
        return String.format(ResManager.loadKDString("往来组织名称或编码:“%1$s(%2$s)”重复。", "ImportMsgUtils_25", CUR_APP), name,
                number);
    }

    public static String prohibitNumberWithUnderline() {
        return ResManager.loadKDString("编码中不允许带下划线。", "ImportMsgUtils_27", CUR_APP);
    }

    /**
     * number fills %1$s and permisionName fills %2$s, with nothing between them in the source
     * text. So for "M01" the permission name follows the number directly.
     */
    public static String noPermisionTip(String number, String permisionName) {
        return String.format(ResManager.loadKDString("无成员%1$s%2$s。", "ImportMsgUtils_28", CUR_APP), number,
                permisionName);
    }

    public static String unexpectedInsertFail() {
        return ResManager.loadKDString("新增失败，请联系开发处理。", "ImportMsgUtils_29", CUR_APP);
    }

    public static String unexpectedOverrideFail() {
        return ResManager.loadKDString("覆盖失败，请联系开发处理。", "ImportMsgUtils_30", CUR_APP);
    }

    /**
     * The text ends with a colon and takes no argument, so any detail has to be appended to the
     * returned string.
     */
    public static String unexpectedError() {
        return ResManager.loadKDString("未知异常：", "ImportMsgUtils_31", CUR_APP);
    }

    public static String currentNumberNotExists() {
        return ResManager.loadKDString("该行编码不存在。", "ImportMsgUtils_32", CUR_APP);
    }

    /**
     * errMsg is placed inside the quotes of the message; a null errMsg is printed as "null".
     */
    public static String threadExecutionErr(String errMsg) {
        return String.format(ResManager.loadKDString("维度导入线程执行异常：“%s”。", "ImportMsgUtils_33", CUR_APP), errMsg);
    }

    /**
     * Unlike every other method here, the text passed to loadKDString is the caller's errMsg
     * rather than a literal, paired with the fixed key ImportMsgUtils_82. Whatever the lookup
     * returns is handed back without formatting, so a % inside errMsg is kept as it is.
     */
    public static String memberAssignmentPermissionValidatorErr(String errMsg) {
        return ResManager.loadKDString(errMsg, "ImportMsgUtils_82", CUR_APP);
    }

    /**
     * Describes a partial result rather than a rejected row: the member was imported, but its
     * controlling-organization field was not updated.
     */
    public static String dependCtrlOrgFail() {
        return ResManager.loadKDString(
                "该成员导入成功，由于其控股组织导入失败，该控股组织字段未能成功更新，请先解决控股组织导入，再覆盖导入。", "ImportMsgUtils_102",
                CUR_APP);
    }

    /**
     * Code and resource key are both ImportMsgUtils_34, following the same pattern as
     * dimensionNotExists.
     */
    public static ErrorCode cacheResultExpired() {
        return new ErrorCode("ImportMsgUtils_34", ResManager.loadKDString(
                "预览导入数据正在生成或已经过期，请稍后片刻点击刷新或重新导入。", "ImportMsgUtils_34", CUR_APP));
    }

    public static String isNullCslScheme() {
        return ResManager.loadKDString("组织视图编码为空。", "ImportMsgUtils_35", CUR_APP);
    }

    public static String notExistCslScheme() {
        return ResManager.loadKDString("组织视图编码不存在。", "ImportMsgUtils_36", CUR_APP);
    }

    /**
     * This one covers importing into a non-legal view, and the next covers the case where such a
     * view is enabled. notAllowedExportOrg and notAllowedExportEnableOrg carry the same pair of
     * cases under other keys.
     */
    public static String notLegalNotAllowImp(){
        return ResManager.loadKDString("非法定视图不允许导入。", "ImportMsgUtils_114", CUR_APP);
    }

    public static String notAllowImpWhenSchemeEnabled(){
        return ResManager.loadKDString("非法定视图启用时不允许导入。", "ImportMsgUtils_115", CUR_APP);
    }

    public static String duplicateNumOnSameParent() {
        return ResManager.loadKDString("父成员下已经存在相同编码的成员。", "ImportMsgUtils_37", CUR_APP);
    }

    public static String failedPreviewImportMsg() {
        return ResManager.loadKDString("本次数据导入产生了异常，无法生成成员预览，请查看导入结果修复数据再重新导入。", "ImportMsgUtils_38",
                CUR_APP);
    }

    /**
     * The last element of circlePath is reported as the member and fills %1$s. The whole path,
     * joined with "->", fills %2$s. For [A, B, C] the member is C and the path is A->B->C. An
     * empty list makes get(-1) throw IndexOutOfBoundsException and a null list throws
     * NullPointerException, so callers must pass at least one element.
     */
    public static String existMemberReferCircle(List<String> circlePath) {
        // size() - 1 picks the final entry of the path, not the first.
        String keyNumber = circlePath.get(circlePath.size() - 1);
        return String.format(
                ResManager.loadKDString("本次导入数据(成员%1$s - 可能环路径：%2$s)可能会导致成员引用之间形成环。", "ImportMsgUtils_39", CUR_APP),
                keyNumber, String.join("->", circlePath));
    }

    /**
     * Takes a single number for the conflicting member in %s; unlike existMemberReferCircle, it
     * carries no path.
     */
    public static String existReferCircle(String conflictNumber) {
        return String.format(
                ResManager.loadKDString("加入或更新该成员可能导致形成环(冲突成员编码: “%s”)。", "ImportMsgUtils_40", CUR_APP),
                conflictNumber);
    }

    public static String notPermitCtrlOrgOnDependentOrg() {
        return ResManager.loadKDString("独立法人公司不能指定控股组织。", "ImportMsgUtils_41", CUR_APP);
    }

    public static String notPermitOnNonDependenLegalButIsLeaf() {
        return ResManager.loadKDString("当前组织为叶子节点，不能指定控股组织。", "ImportMsgUtils_42", CUR_APP);
    }

    public static String notExistForCtrlOrg() {
        return ResManager.loadKDString("控股组织编码尚不存在。", "ImportMsgUtils_44", CUR_APP);
    }

    public static String notIndependLegalForCtrlOrg() {
        return ResManager.loadKDString("指定的控股组织不是独立法人。", "ImportMsgUtils_45", CUR_APP);
    }

    public static String notConsistOfCurrency() {
        return ResManager.loadKDString("导入默认币和币别变更记录不一致。", "ImportMsgUtils_46", CUR_APP);
    }

    public static String iCOCheck() {
        return ResManager.loadKDString("新增导入仅能是父节点为ICOEntity的外部组织。", "ImportMsgUtils_47", CUR_APP);
    }

    public static String iCOParentCheck() {
        return ResManager.loadKDString("往来组织导入不允许修改父级编码。", "ImportMsgUtils_85", CUR_APP);
    }

    public static String isFastFail() {
        return ResManager.loadKDString("由于其他数据原因，该数据被终止导入。", "ImportMsgUtils_48", CUR_APP);
    }

    public static String notPermitOverrideInnerOrg() {
        return ResManager.loadKDString("当前组织已经是内部往来组织或外部往来组织，不允许被覆盖。", "ImportMsgUtils_49",
                CUR_APP);
    }

    public static String isSysMember() {
        return ResManager.loadKDString("系统预制的信息不允许覆盖导入。", "ImportMsgUtils_50", CUR_APP);
    }

    public static String notAllowAppendChildForSysMember() {
        return ResManager.loadKDString("当前维度不允许对系统预置成员的明细节点增加新成员。", "ImportMsgUtils_51", CUR_APP);
    }

    public static String isNotSystemCurrencyMember() {
        return ResManager.loadKDString("币别在系统基础资料中不存在，不允许导入。", "ImportMsgUtils_52", CUR_APP);
    }

    public static String parentMemberIsNonShareType() {
        return ResManager.loadKDString("父成员的存储类型为不可共享类型。", "ImportMsgUtils_53", CUR_APP);
    }

    public static String noPermitToChangeStoreType() {
        return ResManager
                .loadKDString("该成员已经被共享，禁止修改其存储类型为不可共享类型。", "ImportMsgUtils_54", CUR_APP);
    }

    /**
     * The change-record messages from here on come in parallel sets for accounts, currencies,
     * organization business changes and organization names. Each set pairs a date-format error
     * with a date-order or adjacent-duplicate error.
     */
    public static String accountChangeRecordInputFormatError() {
        return ResManager.loadKDString("科目变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_55",
                CUR_APP);
    }

    public static String accountChangeRecordInputDateError() {
        return ResManager.loadKDString(
                "请检查科目变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。", "ImportMsgUtils_56", CUR_APP);
    }

    public static String currChangeRecordInputDateError() {
        return ResManager.loadKDString(
                "请检查币别变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。", "ImportMsgUtils_103", CUR_APP);
    }

    public static String orgChangeRecordDateInputFormatError() {
        return ResManager.loadKDString("组织业务变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_57",
                CUR_APP);
    }

    public static String orgChangeRecordDateInputError() {
        return ResManager
                .loadKDString("组织业务变更记录，生效与失效日期设置不合理。", "ImportMsgUtils_58", CUR_APP);
    }

    public static String orgChangeRecordTypeInputError() {
        return ResManager.loadKDString("组织业务变更记录，相邻两行变更类型不能相同。", "ImportMsgUtils_59",
                CUR_APP);
    }

    public static String orgChangeRecordNameDateFormatInputError() {
        return ResManager.loadKDString("组织名称变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_61",
                CUR_APP);
    }

    public static String orgChangeRecordNameDateInputError() {
        return ResManager.loadKDString("组织名称变更记录，生效与失效日期设置不合理。", "ImportMsgUtils_62",
                CUR_APP);
    }

    public static String orgChangeRecordNameInputError() {
        return ResManager.loadKDString("组织名称变更记录，相邻两条记录的名称不能相同。", "ImportMsgUtils_63",
                CUR_APP);
    }

    public static String orgChangeRecordNameConsistInputError() {
        return ResManager.loadKDString("组织名称变更记录，最后一条记录的名称需要和组织名称一致。", "ImportMsgUtils_64",
                CUR_APP);
    }

    public static String orgChangeRecordCurrDateFormatInputError() {
        return ResManager.loadKDString("组织币别变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_65",
                CUR_APP);
    }

    public static String orgChangeRecordCurrDiffInputError() {
        return ResManager.loadKDString("组织币别变更记录，相邻两条记录币别不能相同。", "ImportMsgUtils_66",
                CUR_APP);
    }

    public static String noPermitAddChildOnCtrlOrg() {
        return ResManager
                .loadKDString("父成员已被其他成员指定为控股组织，不允许新增下级。", "ImportMsgUtils_68", CUR_APP);
    }

    /**
     * propName fills %1$s and propValue fills %2$s. One message covers three cases at once: a
     * missing property, a missing value, or a value that is the property root.
     */
    public static String noSpecificDefinedPropExists(String propName, String propValue) {
        return String.format(
                ResManager.loadKDString("属性“%1$s”或属性值“%2$s”不存在或属性根节点不能作为属性值。", "ImportMsgUtils_69", CUR_APP),
                propName, propValue);
    }

    public static String importDimensionNumberError() {
        return ResManager.loadKDString("导入的维度与当前选中的不符。", "ImportMsgUtils_70", CUR_APP);
    }

    public static String importInvalidPermClass() {
        return ResManager.loadKDString("当前体系下，该权限类还未创建，不可导入。", "ImportMsgUtils_71", CUR_APP);
    }

    public static String parentNumberNotExist() {
        return ResManager.loadKDString("该属性值在此属性下父级编码不存在。", "ImportMsgUtils_72", CUR_APP);
    }

    public static String dateBigThanModelOpenDate() {
        return ResManager.loadKDString("生效日期必须大于体系的起始日期。", "ImportMsgUtils_73", CUR_APP);
    }

    public static String orgCurrencyChangeRDEmpty() {
        return ResManager.loadKDString("币别编码未填写。", "ImportMsgUtils_74", CUR_APP);
    }

    public static String orgChangeRdFormatError() {
        // Reuses a key from the OrgChangeRecordInputFormatValidator set instead of an
        // ImportMsgUtils key, so its text is maintained under that name.
        return ResManager.loadKDString("格式填写错误，请检查输入格式。", "OrgChangeRecordInputFormatValidator_4", CUR_APP);
    }

    public static String leafNodeAndHasOlapData() {
        return ResManager
                .loadKDString("父成员已存在多维数据并且为明细成员，不允许新增下级。", "ImportMsgUtils_76", CUR_APP);
    }

    public static String prohibitSetLabelWhenHasData() {
        return ResManager.loadKDString("当前成员已存在多维数据，存储类型不可以设置为标签。", "ImportMsgUtils_77",
                CUR_APP);
    }

    public static String prohibitChangeParentWhenHasData() {
        return ResManager.loadKDString("当前成员已存在多维数据，不可变更上级。", "ImportMsgUtils_78", CUR_APP);
    }

    public static String notAllowDisableCtrlOrg() {
        return ResManager.loadKDString(
                "当前组织已被其他组织设置为控股组织，不允许将独立法人公司设置为否。", "ImportMsgUtils_79", CUR_APP);
    }

    /**
     * The pattern is loaded first and formatted afterwards, so lockDesc is inserted as an argument
     * and a % inside it is not read as a placeholder. For lockDesc "X" the result is "X, 请稍候。".
     */
    public static String lockTips(String lockDesc) {
        String fullMsg = ResManager.loadKDString("%s, 请稍候。", "ImportMsgUtils_80", CUR_APP);
        return String.format(fullMsg, lockDesc);
    }

    public static String nameHasExist() {
        return ResManager.loadKDString("名称重复。", "ImportMsgUtils_81", CUR_APP);
    }

    public static String scaleTxtNotValid(){
        return ResManager.loadKDString("币别精度格式不正确,请检查格式再导入。","ImportMsgUtils_106",CUR_APP);
    }

    public static String scaleTxtCurNotSupported(String notSupportCur){
        // notSupportCur fills the quoted %1$s slot and names the currency that could not be
        // matched.
        return String.format(ResManager.loadKDString("币别“%1$s”不支持导入，请先在系统中维护对应币别。","ImportMsgUtils_107",CUR_APP),notSupportCur);
    }

    public static String sceneNotValid() {
        return ResManager.loadKDString("系统中不存在导入的期间编码。", "ImportMsgUtils_108", CUR_APP);
    }

    public static String quoteSceneMustInput() {
        return ResManager.loadKDString("版本化为“是”时情景引用不可为空。", "ImportMsgUtils_109", CUR_APP);
    }

    public static String quoteSceneNotValid() {
        return ResManager.loadKDString("系统中不存在被引用的情景编码。", "ImportMsgUtils_110", CUR_APP);
    }

    public static String sceneCannotQuoted() {
        return ResManager.loadKDString("被引用的情景已经版本化，不能再被引用。", "ImportMsgUtils_111", CUR_APP);
    }

    public static String sceneCannotEditVersionInfo() {
        return ResManager.loadKDString("该情景成员已存在，并且生成了多维数据，不能修改版本化信息。", "ImportMsgUtils_112", CUR_APP);
    }

    public static String presetSceneCannotVersioned(){
        return ResManager.loadKDString("预置的情景不能被版本化。","ImportMsgUtils_113",CUR_APP);
    }

    public static String leafNodeShouldNotDynamic() {
        return ResManager.loadKDString("明细节点的存储类型不可为动态计算。", "ImportMsgUtils_83", CUR_APP);
    }

    public static String namechangerdShouldNotNull() {
        return ResManager.loadKDString("覆盖更新组织变更记录不能为空。", "ImportMsgUtils_84", CUR_APP);
    }

    /**
     * The allowed range [-4,15] exists here only as message text and is not checked in this
     * method. A change to that rule has to be copied into this text by hand.
     */
    public static String scaleValueIllegal() {
        return ResManager.loadKDString("科目精度只允许输入[-4,15]范围内的整数。", "ImportMsgUtils_86", CUR_APP);
    }

    public static String storageTypeIllegal() {
        return ResManager.loadKDString("储存类型为标签的科目不能存入科目精度。", "ImportMsgUtils_87", CUR_APP);
    }

    public static String longnumberFormatIllegal() {
        // The level bounds, at least 2 and at most 3, likewise appear only in the text.
        return ResManager.loadKDString("长编码格式不正确，层级不能小于2或大于3。", "ImportMsgUtils_88", CUR_APP);
    }

    public static String parentOfLongFormatIllegal() {
        return ResManager.loadKDString("长编码包含的父级编码与父级编码列不相同。", "ImportMsgUtils_90", CUR_APP);
    }

    public static String bizStoreTypeFormatIllegal() {
        return ResManager.loadKDString("业务分组存储类型只能是标签。", "ImportMsgUtils_91", CUR_APP);
    }

    public static String bizDatatypeFormatIllegal() {
        return ResManager.loadKDString("业务分组数据类型只能是文本。", "ImportMsgUtils_92", CUR_APP);
    }

    public static String fieldStoreTypeFormatIllegal() {
        return ResManager.loadKDString("字段成员存储类型只能是存储。", "ImportMsgUtils_93", CUR_APP);
    }

    public static String importInvalidEnumItem() {
        return ResManager.loadKDString("当前体系下，该枚举项还未创建，不可导入。", "ImportMsgUtils_94", CUR_APP);
    }

    public static String importInvalidEnumItemValue() {
        return ResManager.loadKDString("当数据类型是枚举时，枚举项不能为空。", "ImportMsgUtils_95", CUR_APP);
    }

    public static String importOverstepMaxLimit() {
        // Its key comes from the NewExtSharingTree set (_0, and _2 in the next method) rather than
        // from ImportMsgUtils.
        return ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。", "NewExtSharingTree_0", CUR_APP);
    }

    public static String importOverstepMaxLimitOfShare() {
        return ResManager.loadKDString("目标业务分组成员的共享成员对应分组该数据类型已达到最大值。",
                "NewExtSharingTree_2", CUR_APP);
    }

    public static String importInvalidDatatype() {
        return ResManager.loadKDString("当前成员已存在数据，数据类型不可以修改。", "ImportMsgUtils_96", CUR_APP);
    }

    public static String longnumberOfNumFormatIllegal() {
        return ResManager.loadKDString("长编码包含的编码与对应编码列不相同。", "ImportMsgUtils_97", CUR_APP);
    }

    public static String longnumberOfParNumFormatIllegal() {
        return ResManager.loadKDString("长编码包含的父级编码与对应父级编码不相同。", "ImportMsgUtils_98", CUR_APP);
    }

    public static String groupTypeIllegal() {
        return ResManager.loadKDString("业务分组的分组类型不能为空。", "ImportMsgUtils_99", CUR_APP);
    }

    public static String groupTypeValueIllegal() {
        return ResManager.loadKDString("业务分组的分组类型只支持常规类和权益类。", "ImportMsgUtils_100", CUR_APP);
    }

    public static String bizChangeTypeNotExist(String bizChangetType) {
        // The quoted type name comes first in the message; a null argument appears as "null".
        return String.format(ResManager.loadKDString("“%s”业务变更类型不存在，请先维护当前体系的业务变更类型。", "ImportMsgUtils_104", CUR_APP), bizChangetType);
    }

    public static String existNumberOfSys() {
        return ResManager.loadKDString("该属性值编码已被系统占用。", "ImportMsgUtils_105", CUR_APP);
    }

    public static String fieldNameIsNull() {
        return ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ImportMsgUtils_116", CUR_APP);
    }

    public static String notAllowedExportEnableOrg() {
        return ResManager.loadKDString("非法定视图已启用不能导入组织。", "ImportMsgUtils_117", CUR_APP);
    }

    public static String notAllowedExportOrg() {
        return ResManager.loadKDString("非法定视图不能导入组织。", "ImportMsgUtils_118", CUR_APP);
    }

    public static String onlyDynamicMemInput(){
        return ResManager.loadKDString("只有动态计算类型的成员可以设置重定向。","ImportMsgUtils_119",CUR_APP);
    }

    public static String notExistOfAssoMem() {
        return ResManager.loadKDString("该成员设置的关联重定向成员不存在。", "ImportMsgUtils_120", CUR_APP);
    }

    public static String notExistEnumOfMem() {
        return ResManager.loadKDString("该成员设置的的枚举数据类型不存在。", "ImportMsgUtils_121", CUR_APP);
    }

    public static String notExistSuitOfAssoMem() {
        return ResManager.loadKDString("未找到符合条件的关联存储成员。", "ImportMsgUtils_122", CUR_APP);
    }

    public static String paramNoOpenOfCM043() {
        return ResManager.loadKDString("前台参数CM043未开启，不能设置关联存储成员。", "ImportMsgUtils_123", CUR_APP);
    }

    /**
     * These length messages state no limit, unlike checkLengthOfEnumValueNum and
     * checkLengthOfEnumValueName, which spell out 50 and 200.
     */
    public static String tooLongOfNumber() {
        return ResManager.loadKDString("编码长度超出限制", "ImportMsgUtils_131", CUR_APP);
    }

    public static String tooLongOfName() {
        return ResManager.loadKDString("名称长度超出限制", "ImportMsgUtils_132", CUR_APP);
    }

    public static String notExistOfDimNum() {
        return ResManager.loadKDString("维度编码在当前体系不存在", "ImportMsgUtils_133", CUR_APP);
    }

    public static String notExistMemByLongnumber() {
        return ResManager.loadKDString("根据长编码在当前维度找不到对应成员", "ImportMsgUtils_134", CUR_APP);
    }

    public static String notExistStoMemBynumber() {
        return ResManager.loadKDString("根据编码在当前维度找不到对应存储成员", "ImportMsgUtils_135", CUR_APP);
    }

    public static String existDefaultValueOfModel() {
        return ResManager.loadKDString("当前用户在当前体系与选择的功能菜单下已存在对应维度的默认值，不支持新增",
                "ImportMsgUtils_136", CUR_APP);
    }

    public static String notExistDefaultValueOfModel() {
        return ResManager.loadKDString(
                "当前用户在当前体系与选择的功能菜单下不存在对应维度的默认值，不支持覆盖", "ImportMsgUtils_137", CUR_APP);
    }

    public static String noEqualOfLongnumberAndNum() {
        return ResManager.loadKDString("长编码中的编码与默认值编码不符", "ImportMsgUtils_138", CUR_APP);
    }

    /**
     * The five messages from here cover the merge flag and the custom data-source column together:
     * an empty flag, the flag on with a data source other than none, the flag off with an empty
     * custom value, the flag on with a custom value, and the column missing from the file.
     */
    public static String notNullOfIsMerge() {
        return ResManager.loadKDString("“是否参与合并”不能为空", "ImportMsgUtils_125", CUR_APP);
    }

    public static String mustWuOfDataFromOpendIsMerge() {
        return ResManager.loadKDString("开启“是否参与合并”后，“数据来源于”必须选择“无”", "ImportMsgUtils_126",
                CUR_APP);
    }

    public static String notNullOfDataFromNum(){
        return ResManager.loadKDString("不参与合并时，“数据来源于（自定义）”不能为空" ,
                "ImportMsgUtils_127", CUR_APP);
    }

    public static String mustWuOfDataFromNumOpendIsMerge() {
        return ResManager.loadKDString("参与合并时，“数据来源于（自定义）”必须为空", "ImportMsgUtils_129", CUR_APP);
    }

    public static String noFindDataFromNum(){
        return ResManager.loadKDString("开启参数后，导入文件中未找到“数据来源于（自定义）”列", "ImportMsgUtils_130",
                CUR_APP);
    }

    public static String notChoiseNonLeafNode(){
        return ResManager.loadKDString("调整抵消分录菜单非组织维度只能选择叶子节点", "ImportMsgUtils_139",
                CUR_APP);
    }

    public static String sceneOfCslNotValid() {
        return ResManager.loadKDString("系统中不存在导入的组织视图编码", "ImportMsgUtils_140", CUR_APP);
    }

    /**
     * Shares code AbstractDimensionImport_19 with specificModelFirst, while its text is kept under
     * ImportMsgUtils_141.
     */
    public static ErrorCode noEnumItemValid() {
        return new ErrorCode("AbstractDimensionImport_19",
                ResManager.loadKDString("枚举项不存在", "ImportMsgUtils_141", CUR_APP));
    }

    /**
     * From here to the end, the messages describe enum items and enum values: empty fields,
     * duplicates, missing parents, mismatched items, length limits and cycles after a parent
     * change.
     */
    public static String noNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值编码不能为空", "ImportMsgUtils_142", CUR_APP);
    }

    public static String noNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值名称不能为空", "ImportMsgUtils_143", CUR_APP);
    }

    public static String noParentNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值父级名称不存在", "ImportMsgUtils_144", CUR_APP);
    }

    public static String noParentNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值父级编码不存在", "ImportMsgUtils_145", CUR_APP);
    }

    public static String noNumberOfEnumItem() {
        return ResManager.loadKDString("当前枚举项编码不能为空", "ImportMsgUtils_146", CUR_APP);
    }

    public static String numberOfEnumValueNumber() {
        return ResManager.loadKDString("编码只能为数字", "ImportMsgUtils_147", CUR_APP);
    }

    public static String noDatatypeOfEnumValue() {
        return ResManager.loadKDString("当前数据类型不能为空", "ImportMsgUtils_148", CUR_APP);
    }

    public static String numberExistsOfEnumValue() {
        return ResManager.loadKDString("当前枚举值编码已存在", "ImportMsgUtils_149", CUR_APP);
    }

    public static String nameExistsOfEnumValue() {
        return ResManager.loadKDString("当前枚举值名称已存在", "ImportMsgUtils_150", CUR_APP);
    }

    public static String noExistsOfEnumValue() {
        return ResManager.loadKDString("当前枚举值不存在", "ImportMsgUtils_151", CUR_APP);
    }

    public static String incorrectNumOfEnumItem() {
        return ResManager.loadKDString("当前枚举项编码与所选枚举项编码不一致", "ImportMsgUtils_152", CUR_APP);
    }

    public static String incorrectDtOfEnumItem() {
        return ResManager.loadKDString("当前枚举项数据类型与所选枚举项数据类型不一致", "ImportMsgUtils_153", CUR_APP);
    }

    public static String checkLengthOfEnumValueNum() {
        // The limits 50 and 200 in this method and the next exist only as text, so a change to
        // either rule has to be copied here.
        return ResManager.loadKDString("当前枚举值编码长度不能超过50", "ImportMsgUtils_154", CUR_APP);
    }

    public static String checkLengthOfEnumValueName() {
        return ResManager.loadKDString("当前枚举值名称长度不能超过200", "ImportMsgUtils_155", CUR_APP);
    }

    public static String existCircleRefer() {
        return ResManager.loadKDString("当前枚举更新父级后将形成闭环", "ImportMsgUtils_156", CUR_APP);
    }

    public static String isNullOfPNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值父级名称不能为空", "ImportMsgUtils_157", CUR_APP);
    }

    public static String existSameNameOfEnumValue() {
        return ResManager.loadKDString("当前枚举值名称重复", "ImportMsgUtils_158", CUR_APP);
    }

    public static String existSameNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值编码重复", "ImportMsgUtils_159", CUR_APP);
    }

    public static String notMateNameAndNumberOfEnumValue() {
        return ResManager.loadKDString("当前枚举值编码不能修改", "ImportMsgUtils_160", CUR_APP);
    }

    public static String notFoundEnumValue() {
        return ResManager.loadKDString("根据编码未找到对应的枚举值", "ImportMsgUtils_161", CUR_APP);
    }

    public static String noCslSchemeOfModel() {
        return ResManager.loadKDString("当前体系没有组织视图，无法设置“适用视图”属性", "ImportMsgUtils_162", CUR_APP);
    }

    public static String notExistCslOfScene() {
        return ResManager.loadKDString("当前成员设置的“适用视图”不存在", "ImportMsgUtils_163", CUR_APP);
    }

    /**
     * Rejects overwriting the name of a preset enum value in an extension dimension.
     */
    public static String unableOverrideSysEnum() {
        return ResManager.loadKDString("拓展维预置枚举值名称不能覆盖", "ImportMsgUtils_164", CUR_APP);
    }
}
