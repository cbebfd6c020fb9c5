/*
 * Checks the shielddim column of an import row. The existing record on the row decides between
 * override and add. On override, share members are skipped, dynamic and label members may not set
 * the field, and every listed short code other than the current dimension's must be in the model's
 * dimension dictionary. On add, any value is rejected.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import com.google.common.collect.HashBiMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 1. 校验shielddim不可执行动态计算字段
 * 2. 新增时，不可设置不可执行动态计算字段
 * 3. 不可执行动态计算字段为逗号分隔的多个维度简码，简码必须存在
 */
public class ShieldRuleContentValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData billData) {
        // A present existing record means this row overrides a stored member. An absent one means
        // the row adds a new member.
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(billData);

        Map<String, Object> data = billData.getData();
        Object shieldDim = data.get("shielddim");
        if (existingDy.isPresent()) {//覆盖函数
            if (shieldDim != null) {
                // The storage type is taken from the row's cell, not from the existing record.
                String storageType = (String)data.get("storagetype");
                //共享成员跳过校验
                if (StorageTypeEnum.SHARE.index.equals(storageType)) {
                    return Optional.empty();
                }
                //动态计算和标签类型，不可设置不可执行字段值
                if (StorageTypeEnum.DYNAMIC.index.equals(storageType) || StorageTypeEnum.LABEL.index.equals(storageType)) {
                    return Optional.of(ResManager.loadKDString("维度成员的动态计算或标签类型不可设置“不可执行动态计算维度”。", "ShieldRuleContentValidator_3", "fi-bcm-formplugin", new Object[0]));
                }

                Set<String> systemDimShortNumberSet = this.getSystemHasDims();
                Set<String> excelDimShortNumberSet = excelDimsFormatFilter(shieldDim, this.getModelId(), this.getDimensionId());
                // For example, with dictionary {A, B, C}, the value "A,B" passes, but "A,X" fails
                // because X is missing.
                if (!systemDimShortNumberSet.containsAll(excelDimShortNumberSet)) {
                    return Optional.of(ResManager.loadKDString("维度简码不存在。", "ShieldRuleContentValidator_1", "fi-bcm-formplugin", new Object[0]));
                }
            }
        } else {//新增函数
            if (shieldDim != null) {
                // Any non-null value is rejected here, including an empty string.
                return Optional.of(ResManager.loadKDString("不可执行动态计算字段仅支持覆盖修改，不支持新增。", "ShieldRuleContentValidator_2", "fi-bcm-formplugin", new Object[0]));
            }
        }

        return Optional.empty();
    }

    /**
     * 去除当前维度的简码
     */
    public static Set<String> excelDimsFormatFilter(Object shieldDim, Object modelId, long dimId) {
        // The value is split on commas without trimming, so "A, B" yields " B". Repeated codes
        // collapse in the set.
        String[] dimArr = ((String)shieldDim).split(",");
        Set<String> dimSet = new HashSet<>(Arrays.asList(dimArr));

        //去除当前的维度的简码
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> shortNum2Num = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        // Building a HashBiMap requires distinct values, and Guava throws IllegalArgumentException
        // if two short codes map to the same dimension number.
        HashBiMap<String, String> shortNumAndNum = HashBiMap.create(shortNum2Num);
        // The inverse view maps the current dimension's number back to its short code. If no entry
        // matches, this is null and the remove has no effect.
        String thisDimShortNumber = shortNumAndNum.inverse().get(MemberReader.getDimensionNumById(dimId));
        dimSet.remove(thisDimShortNumber);
        return dimSet;
    }

    /**
     * 读取维度字典中的全部维度简码
     */
    private Set<String> getSystemHasDims() {
        String modelNumber = MemberReader.findModelNumberById(this.getModelId());
        Map<String, String> dimShortNumber2Number = MemberReader.getDimensionShortNumber2NumberMap(modelNumber);
        // Returns the map's key view rather than a copy.
        return dimShortNumber2Number.keySet();
    }
}
