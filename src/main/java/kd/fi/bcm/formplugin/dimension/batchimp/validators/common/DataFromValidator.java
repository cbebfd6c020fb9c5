/*
 * Checks the data-source fields of an imported dimension member row against its merge flag. It
 * returns an error message, or an empty Optional when the row passes. A model parameter picks one
 * of two modes. The custom mode reads datafromnum and checks its format through
 * checkFormatOfDataFromNum. The default mode reads datafrom. In either mode a row with ismerge set
 * must leave the custom value blank, or keep datafrom at "0".
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.lang.StringUtils;

/**
 * @apiNote 校验维度成员 '数据来源' 字段
 */
public class DataFromValidator extends AbstractDimensionImportValidator {
    @Override
    public Optional<String> validate(ImportBillData bill) {
        JSONObject data = bill.getData();
        Object datafrom = data.get("datafrom");
        Object ismerge = data.get("ismerge");
        if (ConfigServiceHelper.getBoolParam(getModelId(), "isCusConfigDataFromOfCT")) {
            // Only the presence of the column is required here, so a datafromnum key whose value
            // is blank passes this check.
            if (!data.keySet().contains("datafromnum")) {
                return Optional.of(ImportMsgUtils.noFindDataFromNum());
            }
            Object datafromnum = data.get("datafromnum");
            if (Objects.isNull(ismerge)) {
                return Optional.of(ImportMsgUtils.notNullOfIsMerge());
            }
            // The casts assume ismerge arrives as a Boolean. When it is true, any non-empty
            // datafromnum is rejected.
            if ((Boolean) ismerge && !Objects.isNull(datafromnum) && StringUtils.isNotEmpty(datafromnum.toString())) {
                return Optional.of(ImportMsgUtils.mustWuOfDataFromNumOpendIsMerge());
            }
            if (!(Boolean) ismerge){
                String datafromStr = String.valueOf(datafromnum);
                if (StringUtils.isNotEmpty(datafromStr)){
                    String msg = checkFormatOfDataFromNum(datafromStr);
                    if (StringUtils.isNotEmpty(msg))
                        return Optional.of(msg);
                }
            }
        } else if (!Objects.isNull(datafrom)) {
            if (Objects.isNull(ismerge)) {
                return Optional.of(ImportMsgUtils.notNullOfIsMerge());
            }
            // Example: ismerge true with datafrom "2" is rejected, while datafrom "0" passes.
            if ((Boolean) ismerge && !"0".equals(datafrom)) {
                return Optional.of(ImportMsgUtils.mustWuOfDataFromOpendIsMerge());
            }
        }
        return Optional.empty();
    }

    /**
     * Returns an empty string when the value is acceptable, otherwise the localized format
     * message. Both rejecting branches use the same message.
     */
    private String checkFormatOfDataFromNum(String datafromnum) {
        String message = "";
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(datafromnum);
        if (!matcher.matches()) {
            message = ResManager.loadKDString("“数据来源于（自定义）”的值只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续", "ImportMsgUtils_128", "fi-bcm-formplugin");
        } else if (datafromnum.contains("..") || datafromnum.startsWith(".") || datafromnum.startsWith("-")) {
            message = ResManager.loadKDString("“数据来源于（自定义）”的值只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续","ImportMsgUtils_128", "fi-bcm-formplugin");
        }
        return message;
    }
}
