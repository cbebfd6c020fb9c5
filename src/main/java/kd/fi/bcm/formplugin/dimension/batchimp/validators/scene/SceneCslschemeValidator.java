/*
 * In the consolidation application, checks that every consolidation scheme number listed in a
 * scene row's scenecslscheme field belongs to the model. The numbers are compared against the
 * model's schemes read from the batch import read-only cache. In other applications the row always
 * passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * description: 场景导入 校验方案是否存在
 *
 */
public class SceneCslschemeValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if(ApplicationTypeEnum.CM.getAppnum().equals(ImportContextHolder.getImportContext().getAppId())){
            JSONObject scenePeriodJson = bill.getData().getJSONObject("scenecslscheme");
            // The numbers are split on commas and not trimmed, so "S1, S2" looks for " S2" and
            // fails.
            String[] scNums = scenePeriodJson.getString("number").split(",");

            List<DynamicObject> allCslSchemes = BatchImportReadOnlyCache.getAllCslSchemes(getModelId());
            // A model with no schemes gets its own message before any number is compared.
            if(CollectionUtils.isEmpty(allCslSchemes)) {
                return Optional.of(ImportMsgUtils.noCslSchemeOfModel());
            }
            Set<String> numbers = allCslSchemes.stream().map(x -> x.getString("number")).collect(Collectors.toSet());

            //无法通过方案编码查询到方案
            if(!numbers.containsAll(Arrays.asList(scNums))){
                return Optional.of(ImportMsgUtils.notExistCslOfScene());
            }
        }
        return Optional.empty();
    }

}
