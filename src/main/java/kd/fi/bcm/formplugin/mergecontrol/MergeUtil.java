/*
 * Starts either a merge or a report calculation for one set of dimension members, given as a map
 * from dimension number to member number. Both public methods build the same FixedItem through
 * getFixedItem and pass it to MergeControlHelper with null as the second argument. They then
 * report back to the form view: the ResultBox message as a tip on failure, otherwise a fixed
 * success notice.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 合并工具类
 *
 */
public class MergeUtil {

    @SDKMark
    public static void calcAllMergeResult(Long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {

        // On failure the helper's own message text is shown; on success a localized notice is
        // shown with 5000 as its display time.
        ResultBox result = MergeControlHelper.execMerge(getFixedItem(modelId,dimNumber2MembNumber),null);
        if (result.isNotSuccess()) {
            view.showTipNotification(result.getMessageText());
        } else {
            view.showSuccessNotification(ResManager.loadKDString("智能合并执行中，稍后可以通过刷新查看数据或者前往智能合并查看执行结果。",
                    "MergeUtil_3", "fi-bcm-formplugin", new Object[0]), 5000);
        }
    }

    /**
     * 智能平台-调用参数获取方式
     */
    public static void calculateResult(Long modelId, Map<String, String> dimNumber2MembNumber, IFormView view) {

        ResultBox result = MergeControlHelper.execCalculate(getFixedItem(modelId, dimNumber2MembNumber), null);
        if (result.isNotSuccess()) {
            view.showTipNotification(result.getMessageText());
        } else {
            view.showSuccessNotification(ResManager.loadKDString("报表计算执行中，稍后可以通过刷新查看数据。",
                    "MergeUtil_0", "fi-bcm-formplugin", new Object[0]), 5000);
        }
    }

    private static FixedItem getFixedItem(Long modelId, Map<String, String> param) {
        // getOrDefault falls back to the DimTypesEnum.ENTITY key only when the "entity" key is
        // absent, not when it is present but mapped to null.
        String orgNumber = param.getOrDefault("entity",param.get(DimTypesEnum.ENTITY.getNumber()));
        // A prefixed number keeps only the text after its last underscore, so "G_01_C01" becomes
        // "C01"; a number without an underscore is used as is.
        if (orgNumber.contains("_")) {
            orgNumber = orgNumber.substring(orgNumber.lastIndexOf("_") + 1);
        }
        DynamicObject org = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, orgNumber, "bcm_entitymembertree");
        // Scenario, Year and Period are read with these exact, case-sensitive keys, and each
        // member is looked up by number in its own member tree within the model.
        DynamicObject scenario = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Scenario"), "bcm_scenemembertree");
        DynamicObject year = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("Year"), "bcm_fymembertree");
        DynamicObject period = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,  param.get("Period"), "bcm_periodmembertree");
        // The model is described by its id and by the number MemberReader finds for it, and every
        // member contributes its id and number pair.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, MemberReader.findModelNumberById(modelId)),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                SimpleItem.newOne(org.getLong("id"), org.getString("number")));
        // The organisation is also set through setOrg, using the same id and number already passed
        // to newOne.
        fixedItem.setOrg(SimpleItem.newOne(org.getLong("id"), org.getString("number")));
        return fixedItem;
    }
}
