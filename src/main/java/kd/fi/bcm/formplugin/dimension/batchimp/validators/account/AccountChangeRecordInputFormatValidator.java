/*
 * Checks the change-record cell of an account import row, which holds date ranges written as
 * records separated by ";\n" with comma-separated dates inside each record. Every date must match
 * the pattern, and dates across all records are read in order and must never step back in time;
 * the first failure returns its message and stops the scan.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.account;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class AccountChangeRecordInputFormatValidator extends AbstractDimensionImportValidator {
    @Override
    public int getWeight() {
        return 500;
    }
    /**
     * 校验【变更记录】字段：每个日期须为 YYYY-MM-DD 格式，且日期须按先后顺序排列。
     **/
    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        String bizChangeRdsFromExcel = (String) data.get("bizchangerds");
        //存在变更记录时
        if (StringUtils.isNotEmpty(bizChangeRdsFromExcel)) {
            //去掉结尾分号
            String noTailBizChangeRdsFromExcel = bizChangeRdsFromExcel.substring(0, bizChangeRdsFromExcel.length() - 1);
            // The final character is dropped first, so a trailing ";" does not leave an empty
            // record. For example, "2020-01-01,2020-06-30;\n2021-01-01;" gives two records:
            // "2020-01-01,2020-06-30" and "2021-01-01".
            String[] rds = noTailBizChangeRdsFromExcel.split(";\n");
            //校验日期格式
            String pat = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";
            Date initUnitDate = null;
            for (String aRd : rds) {
                for (String aUnit : aRd.split(",")){
                    boolean isMatch = Pattern.matches(pat, aUnit);
                    if (!isMatch) {
                        return Optional.of(ImportMsgUtils.accountChangeRecordInputFormatError());
                    }
                    // The first date seeds the comparison. Each later date is compared with the
                    // one just before it, across record boundaries too.
                    if(initUnitDate == null){
                        initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                    }else{
                        Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                        // Only a strictly earlier date fails, so two equal consecutive dates are
                        // accepted.
                        if(curDate.getTime() < initUnitDate.getTime()){
                            return Optional.of(ImportMsgUtils.accountChangeRecordInputDateError());
                        }
                        initUnitDate = curDate;
                    }
                }
            }
        }
        return Optional.empty();
    }
}
