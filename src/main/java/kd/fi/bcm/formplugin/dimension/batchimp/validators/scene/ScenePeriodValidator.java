/*
 * In the consolidation application, checks that every period number in a scene row's sceneperiod
 * field and every scheme number in its scenecslscheme field exist in the model. Each list is
 * queried in one call, and the row passes only when the number of rows returned equals the number
 * of listed entries. In other applications the row always passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 场景导入 校验场景期间及合并方案是否存在
 *
 */
public class ScenePeriodValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if(ApplicationTypeEnum.CM.getAppnum().equals(ImportContextHolder.getImportContext().getAppId())){
            JSONObject scenePeriodJson = bill.getData().getJSONObject("sceneperiod");
            // Numbers are split on commas without trimming, so stray spaces make a number fail to
            // match.
            String[] spNums = scenePeriodJson.getString("number").split(",");
            QFilter qf = new QFilter("model", "=", getModelId());
            QFilter qf1 = new QFilter("number", "in", spNums);
            // Both queries share the model filter qf, so numbers from another model are not
            // counted.
            DynamicObjectCollection scenePeriods = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter[]{qf,qf1});
            // Counting rows catches missing numbers and also repeats: "P1,P1" returns one row for
            // two entries and is refused.
            if(CollectionUtils.isEmpty(scenePeriods) || scenePeriods.size() != spNums.length){
                return Optional.of(ImportMsgUtils.sceneNotValid());
            }

            // Periods are checked first, so a row with both a bad period and a bad scheme reports
            // only the period.
            JSONObject sceneCslJson = bill.getData().getJSONObject("scenecslscheme");
            String[] scNums = sceneCslJson.getString("number").split(",");
            QFilter qf2 = new QFilter("number", "in", scNums);
            DynamicObjectCollection sceneCsls = QueryServiceHelper.query("bcm_cslscheme", "id,number", new QFilter[]{qf, qf2});
            // The same count rule applies to schemes: a missing or repeated scheme number makes
            // the counts differ.
            if(CollectionUtils.isEmpty(sceneCsls) || sceneCsls.size() != scNums.length){
                return Optional.of(ImportMsgUtils.sceneOfCslNotValid());
            }
        }
        return Optional.empty();
    }

}
