/*
 * Validates the biz-change, name-change and currency-change record columns of one organisation
 * import row, returning the first error message found or empty when the row passes. Each column is
 * one text cell holding rows separated by ";\n" and segments separated by "|", and the cell's last
 * character is dropped before splitting. validate runs the three column checks in a fixed order
 * and stops at the first failure. Dates must match a yyyy-mm-dd shape, must not run backwards, and
 * the first one is compared with the model's start date. Change types are also checked as a
 * sequence, including the state of the organisation's parent or children.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Description 组织变更记录: 录入格式校验
 *
 */
public class OrgChangeRecordInputFormatValidator extends AbstractDimensionImportValidator {

	/**
	 * Fixed weight of 500 handed to the import framework; nothing in this class reads it.
	 */
	@Override
    public int getWeight() {
		return 500;
	}

    /**
     * Business, name and currency records are checked in that order, so a row with several faulty
     * columns reports only the first failing one.
     */
    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        // Each value is the raw cell text; an empty or missing cell skips that column's check.
        String bizChangeRdsFromExcel = (String) data.get("bizchangerds");
        String nameChangeRdsFromExcel = (String) data.get("namechangerds");
        String currChangeRdsFromExcel = (String) data.get("currencychangerds");
        Optional<String> ans = bizChangeCheck(data, bizChangeRdsFromExcel);
        if (ans.isPresent()) {
            return ans;
        }
        Optional<String> ans1 = nameChangeCheck(data, nameChangeRdsFromExcel);
        if (ans1.isPresent()) {
            return ans1;
        }
        Optional<String> ans2 = currChangeCheck(data, currChangeRdsFromExcel);
        if (ans2.isPresent()) {
            return ans2;
        }
        // 已存在的记录必须录入名称变更记录
        Optional<DynamicObject> existingRecord = RowDataExtUtil.getExistingRecord(bill);
        // Applies only after all three column checks pass: a row matched to an existing record
        // must carry name change records, even if they would be optional for a new one.
        if (existingRecord.isPresent()) {
            String namechangerds = (String)data.get("namechangerds");
            if (StringUtil.isEmptyString(namechangerds)) {
                return Optional.of(ImportMsgUtils.namechangerdShouldNotNull());
            }
        }

        return Optional.empty();
    }

    /**
     * Expected text is "type|start|end" on every row but the last, and "type|start" on the last.
     * All change types are collected in row order for checkChangeType, which runs after every row
     * passes. A failure from the model start date check is returned only if no later check fails
     * first.
     */
    private Optional<String> bizChangeCheck(Map<String, Object> data, String bizChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        if (StringUtils.isNotEmpty(bizChangeRdsFromExcel)) {
            // Drops the last character, normally the trailing ';'. For example,
            // "A|2020-01-01|2020-06-30;\nB|2020-07-01;" becomes two rows,
            // "A|2020-01-01|2020-06-30" and "B|2020-07-01".
            String noTailBizChangeRdsFromExcel = bizChangeRdsFromExcel.substring(0, bizChangeRdsFromExcel.length() - 1);
            String[] rds = noTailBizChangeRdsFromExcel.split(";\n");
            // Checks only the shape: 4-2-2 digits with optional whitespace around each part. It
            // does not check month or day ranges.
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";
            Date initUnitDate = null;
            List<String> changeTypes = new ArrayList<>(10);
            int rowIndex = 0;
            Date prevLastDate = null;
            String errorType = ResManager.loadKDString("业务变更记录", "OrgChangeRecordInputFormatValidator_1", "fi-bcm-formplugin", new Object[0]);
            for (String aRd: rds) {
                String[] cols = aRd.split("\\|");
                // 行格式: 非末行三段, 末行两段
                int[] num = {3, 2};
                // With num = {3, 2}, a middle row with two segments or a last row with three fails
                // here, with the column label prefixed to the message.
                Optional<String> checkFail = noTailRowCheck(rowIndex, cols, rds, errorType, num);
                if (checkFail.isPresent()) {
                    return checkFail;
                }
                // Incremented after the segment-count check has used it, so rowIndex stays
                // zero-based inside noTailRowCheck.
                rowIndex ++;
                int unitIndex = 0;
                for (String aUnit: cols) {
                    if (unitIndex != 0) {
                        // 0是变更类型
                        boolean isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) {
                            // 日期格式错误
                            return Optional.of(ImportMsgUtils.orgChangeRecordDateInputFormatError());
                        }
                        // The first date of the whole column has nothing before it, so it is only
                        // compared with the model start date. That result is kept in ans and does
                        // not end the loop.
                        if (initUnitDate == null) {
                            // 首个日期
                            initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // 校验不早于模型起用日期
                            ans = dateBigThanModelOpen(initUnitDate, errorType);
                        } else {
                            // 和前一日期比较
                            Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // Segment 1 starts a new row and must be strictly after the previous
                            // row's end date. For example, if row 1 ends on 2020-06-30, then a row
                            // 2 start of 2020-06-30 fails and 2020-07-01 passes.
                            if (prevLastDate != null && unitIndex == 1 && curDate.getTime() <= prevLastDate.getTime()) {
                                return Optional.of(ImportMsgUtils.orgChangeRecordDateInputError());
                            }
                            // Within and across rows, every date must be no earlier than the date
                            // read just before it, so equal start and end dates on one row are
                            // accepted.
                            if (curDate.getTime() < initUnitDate.getTime()) {
                                return Optional.of(ImportMsgUtils.orgChangeRecordDateInputError());
                            }
                            initUnitDate = curDate;
                            // Only segment 2 is recorded as a row's end date. The last row has no
                            // segment 2, so the value left after the loop is never used.
                            if (unitIndex == 2) {
                                // 上一行最后日期, 待用于下一行第一个的比较
                                prevLastDate = curDate;
                            }
                        }
                        unitIndex ++;
                    } else {
                        // 业务变更类型 列值
                        long modelId = ImportContextHolder.getImportContext().getImportModel().getLong("id");
                        // Looks up the cell text in the change types defined for the model in the
                        // current import context; an unknown type ends the check immediately.
                        ChangeTypeModel changeTypeModel = InvestServiceHelper.getInvChangetypeModel(modelId).get(aUnit);
                        if (changeTypeModel == null) {
                            return Optional.of(ImportMsgUtils.bizChangeTypeNotExist(aUnit));
                        }
                        changeTypes.add(aUnit);
                        unitIndex ++;
                    }
                }
            }
            // 变更类型连续性校验
            Optional<DynamicObject> orgId = PersistProxy.instance.getNonShareMember((String) data.get("number"), false);
            // A new organisation has no stored member yet, so null is passed and the parent and
            // children checks in checkChangeType are skipped.
            String isCheckTypeOk = checkChangeType(changeTypes, (orgId.isPresent()) ? orgId.get().getLong("id") : null);
            if (StringUtils.isNotEmpty(isCheckTypeOk)) {
                return Optional.of(isCheckTypeOk);
            }
        }
        // Empty unless the first date fell before the model start date.
        return ans;
    }

    /**
     * Expected text is "name|x|start|end" on every row but the last, and "name|x|start" on the
     * last. Segment 1 is not examined here; only its presence is counted. Adjacent names must
     * differ, and the last name must equal the name on the page.
     */
    private Optional<String> nameChangeCheck(Map<String, Object> data, String nameChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        if (StringUtils.isNotEmpty(nameChangeRdsFromExcel)) {
            // Compared after the last row with the last name read from the records.
            String nameOfPage = ((LocaleString)data.get("name")).getLocaleValue();
            String noTailNameChangeRdsFromExcel = nameChangeRdsFromExcel.substring(0, nameChangeRdsFromExcel.length() - 1);
            String[] rds = noTailNameChangeRdsFromExcel.split(";\n");
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";
            Date initUnitDate = null;
            String lastRdName = null;
            int rowIndex = 0;
            Date prevLastDate = null;
            String errorType = ResManager.loadKDString("名称变更记录", "OrgChangeRecordInputFormatValidator_2", "fi-bcm-formplugin", new Object[0]);
            for (String aRd: rds) {
                String[] cols = aRd.split("\\|");
                // 行格式: 非末行四段, 末行三段
                int[] num = {4, 3};
                Optional<String> checkFail = noTailRowCheck(rowIndex, cols, rds, errorType, num);
                if (checkFail.isPresent()) {
                    return checkFail;
                }
                int unitIndex = 0;
                for (String aUnit: cols) {
                    // Segments 2 and 3 are dates, 0 is the name, and 1 falls through both branches
                    // untouched.
                    if (unitIndex > 1) {
                        // 0是名称, 2和3是日期
                        boolean isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) {
                            // 日期格式错误
                            return Optional.of(ImportMsgUtils.orgChangeRecordNameDateFormatInputError());
                        }
                        if (initUnitDate == null) {
                            // 首个日期
                            initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // 校验不早于模型起用日期
                            ans = dateBigThanModelOpen(initUnitDate, errorType);
                        } else {
                            // Segment 2 is a row's start date. For example, if the previous row
                            // ends on 2021-03-31, a start date of 2021-03-31 fails and 2021-04-01
                            // passes.
                            Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            //本行第3栏日期必须严格大于上一行第4栏日期
                            if (prevLastDate != null && unitIndex == 2 && curDate.getTime() <= prevLastDate.getTime()) {
                                return Optional.of(ImportMsgUtils.orgChangeRecordNameDateInputError());
                            }
                            if (curDate.getTime() < initUnitDate.getTime()) {
                                return Optional.of(ImportMsgUtils.orgChangeRecordNameDateInputError());
                            }
                            initUnitDate = curDate;
                            if (unitIndex == 3) {
                                // 上一行最后日期, 待用于下一行第一个的比较
                                prevLastDate = curDate;
                            }
                        }
                    } else if (unitIndex == 0) {
                        // 名称 列值
                        String currRdName = aUnit;
                        // lastRdName is null on the first row, so the first name never matches it.
                        if (currRdName.equals(lastRdName)) {
                            //名称变更的01：该栏目中，相邻两行的值必须不同
                            return Optional.of(ImportMsgUtils.orgChangeRecordNameInputError());
                        }
                        lastRdName = currRdName;
                    }
                    unitIndex ++;
                }
                // Uses the name from the last row only. For example, records ending in "Beta" on a
                // page named "Alpha" fail, even when an earlier row was "Alpha".
                if (rowIndex == (rds.length - 1) && !nameOfPage.equals(lastRdName)) {
                    // 名称变更的02：该栏目中，最后一行的值，必须和《机构》单据表头“名称”录入框中的值一致
                    return Optional.of(ImportMsgUtils.orgChangeRecordNameConsistInputError());
                }
                rowIndex ++;
            }
        }
        return ans;
    }

    /**
     * Only one currency record may be given. Since the only row is also the last, it must be
     * "currency|date" and its currency must equal the page currency's number.
     */
    private Optional<String> currChangeCheck(Map<String, Object> data, String currChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        // Read before the emptiness test, so the page currency object is dereferenced even when
        // the column is blank.
        String currOfPage = ((DynamicObject)data.get("currency")).getString("number");
        if (StringUtils.isNotEmpty(currChangeRdsFromExcel)) {
            String noTailCurrChangeRdsFromExcel = currChangeRdsFromExcel.substring(0, currChangeRdsFromExcel.length() - 1);
            String[] rds = noTailCurrChangeRdsFromExcel.split(";\n");
            // Counts rows after splitting. For example, "USD|2020-01-01;\nCNY|2021-01-01;" gives
            // two rows and is rejected before any segment is parsed.
            if (rds.length > 1) {
                // 条数错误: 币别变更记录只能录入一条
                return Optional.of(ResManager.loadKDString("币别变更记录只能录入一条。", "OrgChangeRecordInputFormatValidator_0", "fi-bcm-formplugin", new Object[0]));
            }
            String errorType = ResManager.loadKDString("币别变更记录", "OrgChangeRecordInputFormatValidator_3", "fi-bcm-formplugin", new Object[0]);
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";
            Date initUnitDate = null;
            String nowCurr = null;
            int rowIndex = 0;
            for (String aRd: rds) {
                String[] cols = aRd.split("\\|");
                // 行格式: 非末行三段, 末行两段
                int[] num = {3, 2};
                // With a single row, rowIndex 0 is the last index, so the {3, 2} rule always asks
                // for exactly two segments.
                Optional<String> checkFail = noTailRowCheck(rowIndex, cols, rds, errorType, num);
                if (checkFail.isPresent()) {
                    return checkFail;
                }
                int unitIndex = 0;
                for (String aUnit: cols) {
                    if (unitIndex != 0) {
                        // 0是币别
                        boolean isMatch = Pattern.matches(patDate, aUnit);
                        // 日期格式错误
                        if (!isMatch) {
                            return Optional.of(ImportMsgUtils.orgChangeRecordCurrDateFormatInputError());
                        }
                        // The only date in the single allowed row takes this branch and is
                        // compared with the model start date.
                        if (initUnitDate == null) {
                            // 首个日期
                            initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            // 校验不早于模型起用日期
                            ans = dateBigThanModelOpen(initUnitDate, errorType);
                        } else {
                            Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                            //币别变更的01：后一日期不得早于前一日期
                            if (curDate.getTime() < initUnitDate.getTime()) {
                                return Optional.of(ImportMsgUtils.currChangeRecordInputDateError());
                            }
                            initUnitDate = curDate;
                        }
                        unitIndex ++;
                    } else {
                        // 币别
                        if (StringUtils.isEmpty(aUnit)) {
                            return Optional.of(ImportMsgUtils.orgCurrencyChangeRDEmpty());
                        }
                        if (aUnit.equals(nowCurr)) {
                            //币别变更的02：该栏目中，相邻两行的值必须不同
                            return Optional.of(ImportMsgUtils.orgChangeRecordCurrDiffInputError());
                        }
                        nowCurr = aUnit;
                        // nowCurr has just been set from this row, so on the last row it is the
                        // currency being compared with the page value.
                        if (rowIndex == (rds.length - 1) && !currOfPage.equals(nowCurr)) {
                            // 币别变更的03：该栏目中，最后一行的值，必须和《机构》单据表头“币别”录入框中的值一致
                            return Optional.of(ImportMsgUtils.notConsistOfCurrency());
                        }
                        unitIndex ++;
                    }
                }
                rowIndex ++;
            }
        }
        return ans;
    }

    /**
     * 检查变更类型连锁
     * @param changeTypes 按行顺序的业务变更类型
     * @param orgId 如果是新增，OrgId为Null
     * @return 错误提示，校验通过时为空串
     */
    public static String checkChangeType(List<String> changeTypes, Object orgId) {
        // Walks from the last type back to the first, so when several pairs break the rules, the
        // error for the latest record is returned. An empty list returns "".
        for (int i = changeTypes.size() - 1; i >= 0; i--) {
            String changetype = changeTypes.get(i);
            if (i > 0){
                String beforeChangeType = changeTypes.get(i - 1);
                // Pair rules compare each record with the one before it: two new types in a row
                // fail, and so do two disposal types. For example, [initNewlyAdded, newAdd] fails
                // at i = 1 and reports record 2, since the message number is i + 1.
                if ((beforeChangeType.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))
                        && (changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为新增类型。", "OrgChangeRecordInputFormatValidator_5", "fi-bcm-formplugin", new Object[0]), (i + 1));
                } else if ((beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                        || beforeChangeType.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))
                        && (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())
                        || changetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为处置类型。", "OrgChangeRecordInputFormatValidator_6", "fi-bcm-formplugin", new Object[0]), (i + 1));
                } else if (beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        && !changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())) {
                    // After a liquidation disposal, the next record may only be
                    // liquidationNewlyAdded. For example, [initNewlyAdded, liquidationDisposal,
                    // newAdd] reports record 3.
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型只能选择“清算后重新回购新增”。", "OrgChangeRecordInputFormatValidator_7", "fi-bcm-formplugin", new Object[0]), (i + 1));
                }
            } else if (!OrgBizChangeTypeEnum.isNewTypes(changetype)) {
            	// Reached only for the first record, which must satisfy
            	// OrgBizChangeTypeEnum.isNewTypes.
            	return ResManager.loadKDString(ResManager.loadKDString("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“新设子公司”、“并购子公司（非同控）新增”、“并购子公司（同控）新增”、“清算后重新回购新增 ”、“新设合并变更启用”。", "OrgChangeRecordInputFormatValidator_10", "fi-bcm-formplugin", new Object[0]), "EntityVersioningUtil_6", "fi-bcm-business", new Object[0]);
            }
            // The organisation's current state is taken from its last record, and this runs only
            // for that record, after its pair rules pass. A last record of liquidationDisposal or
            // sameControlDisposal looks at the children; any other type looks at the parent.
            if (i == changeTypes.size() - 1) {
                if (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                    if (orgId != null && EntityVersioningUtil.checkChildrenIsLiquidation(orgId)) {
                        return ResManager.loadKDString("该组织的下级组织是处置状态，请先修改下级组织。", "OrgChangeRecordInputFormatValidator_12", "fi-bcm-formplugin", new Object[0]);
                    }
                } else {
                    if (orgId != null && EntityVersioningUtil.checkParentIsLiquidation(orgId)) {
                        return ResManager.loadKDString("该组织的上级组织是处置状态，请先修改上级组织。", "OrgChangeRecordInputFormatValidator_11", "fi-bcm-formplugin", new Object[0]);
                    }
                }
            }
        }
        // An empty string means the sequence passed; bizChangeCheck treats any non-empty result as
        // the error text.
        return "";
    }

    /**
     * 变更记录的行格式校验: 非末行与末行的段数
     * @param rowIndex 行标
     * @param cols 当前行的各段
     * @param rds 行s
     * @param errorType 错误信息提示前缀
     * @param n2 length=2, 非末行段数与末行段数
     * @return 格式错误的提示信息
     */
    private Optional<String> noTailRowCheck(int rowIndex, String[] cols, String[] rds, String errorType, int[] n2){
        // The last row is recognised by rowIndex == rds.length - 1. n2[0] is the segment count for
        // every other row and n2[1] is the count for the last row, so a single-row column is held
        // to n2[1].
        if (rowIndex != rds.length - 1    // 不是末行
                && cols.length != n2[0]
        ) {
            return Optional.of(errorType + ImportMsgUtils.orgChangeRdFormatError());
        } else if (rowIndex == rds.length - 1   // 是末行
                && cols.length != n2[1]
        ) {
            return Optional.of(errorType + ImportMsgUtils.orgChangeRdFormatError());
        }
        return Optional.empty();
    }

    /**
     * 校验日期不早于模型起用日期
     * @param initUnitDate 待校验的日期
     * @param whichRd 待提示的错误信息前缀
     * @return 早于模型起用日期时的提示信息
     */
    private Optional<String> dateBigThanModelOpen(Date initUnitDate, String whichRd){
        // The model comes from the shared import context, so this method depends on that context
        // being set for the current import.
        Long modelId = ImportContextHolder.getImportContext().getImportModel().getLong("id");
        if (modelId != null) {
            // The 2000 ms margin lets a date equal to the model start date pass. For example, with
            // a start date of 2021-01-01, an input of 2021-01-01 passes and 2020-12-31 fails, and
            // the message appends the start date's toString() form.
            Date modelOpenDate = EntityVersioningUtil.getModelBeginDate(modelId);
            //当日期早于模型起用日期时提示
            if (initUnitDate.getTime() + 2000 < modelOpenDate.getTime()) {
                return Optional.of(whichRd +
                        ImportMsgUtils.dateBigThanModelOpenDate() + ": "
                        + modelOpenDate.toString());
            }
        }
        return Optional.empty();
    }
}
