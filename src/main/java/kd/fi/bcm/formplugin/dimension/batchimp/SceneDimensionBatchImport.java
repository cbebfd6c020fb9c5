/*
 * Configures batch import of scene members ("bcm_scenemember"). For each row, assemBySpecialExcel
 * rebuilds the scale entries, the scene periods and, when isCM is set, the consolidation schemes,
 * each from the row's comma-separated numbers, and then copies the value and type fields.
 * setSceneQuote compares the row's versioning with the stored record and queues OLAP
 * aggregation-factor drops and creations in two instance lists. afterImport carries out the queued
 * drops, then the creations, once the inherited post-import work has finished.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.ScaleTxtValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.SceneCslschemeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.ScenePeriodDchangetypeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.ScenePeriodValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.SceneQuoteValidator;

public class SceneDimensionBatchImport extends AbstractDimensionBatchImport {

    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {
        // The inherited validators are kept, and the five scene-specific checks are appended after
        // them.
        super.customizeValidators(context, existingValidators);
        existingValidators.add(new ScaleTxtValidator());
        existingValidators.add(new ScenePeriodValidator());
        existingValidators.add(new ScenePeriodDchangetypeValidator());
        existingValidators.add(new SceneQuoteValidator());
        existingValidators.add(new SceneCslschemeValidator());
    }

    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        // The quote is handled last, after datatype and dchangetype have been set, and it alone
        // may queue OLAP factor work.
        setScaleTxt(bill, memberTreeDy);
        setScenePeriod(bill, memberTreeDy);
        if (isCM) {
            setSceneCsl(bill, memberTreeDy);
        }
        // enumitem and value receive the same row value.
        memberTreeDy.set("enumitem", RowDataExtUtil.getValue(bill));
        memberTreeDy.set("value", RowDataExtUtil.getValue(bill));
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
        memberTreeDy.set("datatype", bill.getData().getString("datatype"));
        memberTreeDy.set("dchangetype", bill.getData().getString("dchangetype"));
        setSceneQuote(bill, memberTreeDy);
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {

    }

    @Override
    public String getMemberName() {
        return "bcm_scenemember";
    }

    private void setScaleTxt(ImportBillData bill, DynamicObject memberTreeDy) {
        String scaletext = bill.getData().getString("scaletext");

        // A blank or whitespace-only scaletext leaves the existing scale entries untouched instead
        // of clearing them.
        if (StringUtils.isNotEmpty(StringUtils.trim(scaletext))) {
            DynamicObjectCollection scaleEntry = memberTreeDy.getDynamicObjectCollection("scaleentry");
            List<String> currencyNumber = new ArrayList<>(10);
            // Entries are "number:scale" pairs separated by commas; "C1:2, C2:4" queries the
            // numbers C1 and C2 within the model.
            String[] scaletextArr = scaletext.split(",");
            for (String currencyNumberScale : scaletextArr) {
                currencyNumber.add(currencyNumberScale.split(":")[0].trim());
            }
            DynamicObjectCollection curs = QueryServiceHelper.query("bcm_currencymembertree", "id,number", new QFilter("model", "=", modelId).and("number", "in",
                    currencyNumber).toArray());
            Map<String, Long> curMap = curs.stream().collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn.getLong("id")));
            // The entries are cleared and rebuilt, so the import replaces the scale list instead
            // of merging into it.
            scaleEntry.clear();
            for (String currencyNameScale : scaletextArr) {
                // A number that is not found in the model is dropped without error; the scale text
                // after the colon is stored untrimmed, so " C2: 4" gives number "C2" and scale "
                // 4".
                String[] nameAndScale = currencyNameScale.trim().split(":");
                String number = nameAndScale[0].trim();
                String scale = nameAndScale[1];
                if (curMap.containsKey(number)) {
                    DynamicObject scaleEntryObj = scaleEntry.addNew();
                    scaleEntryObj.set("scale", scale);
                    scaleEntryObj.set("currency_id", curMap.get(number));
                }
            }
        }
    }

    private void setScenePeriod(ImportBillData bill, DynamicObject memberTreeDy) {
        // 场景分段
        JSONObject scenePeriodJson = bill.getData().getJSONObject("sceneperiod");
        // The periods are looked up by the JSON "number" list within the model and sorted by
        // number, and the collection is refilled in that order; numbers that match nothing are
        // dropped.
        DynamicObjectCollection scenePeriods = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter("model", "=", modelId).and("number", "in",
                scenePeriodJson.getString("number").split(",")).toArray(), "number");
        DynamicObjectCollection dyCol = memberTreeDy.getDynamicObjectCollection("sceneperiod");
        dyCol.clear();
        for (DynamicObject period : scenePeriods) {
            DynamicObject dynamicObject = dyCol.addNew();
            dynamicObject.set("fbasedataid_id", period.getLong("id"));
        }
    }

    private void setSceneCsl(ImportBillData bill, DynamicObject memberTreeDy) {
        // 场景合并方案
        JSONObject scenePeriodJson = bill.getData().getJSONObject("scenecslscheme");
        QFilter qf = new QFilter("model", "=", modelId);
        // Only schemes whose nodetype is "1" are linked; the others named in the row are ignored.
        QFilter qfCsl1 = new QFilter("number", "in", scenePeriodJson.getString("number").split(","));
        QFilter qfCsl2 = new QFilter("nodetype", "=", "1");
        DynamicObjectCollection cslDys = QueryServiceHelper.query("bcm_cslscheme", "id,number", new QFilter[] { qf, qfCsl1, qfCsl2 });
        DynamicObjectCollection dyCol = memberTreeDy.getDynamicObjectCollection("scenecslscheme");
        dyCol.clear();
        for (DynamicObject csl : cslDys) {
            DynamicObject dynamicObject = dyCol.addNew();
            dynamicObject.set("fbasedataid_id", csl.getLong("id"));
        }
    }

    /**
     * Holds (old quote number, member number) pairs across all rows, which afterImport reads.
     */
    private List<Pair<String, String>> toDropFactors = new ArrayList<>();

    /**
     * Holds (new quote number, member number) pairs across all rows, which afterImport reads.
     */
    private List<Pair<String, String>> toCreateFactors = new ArrayList<>();

    private void setSceneQuote(ImportBillData bill, DynamicObject memberTreeDy) {
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        Boolean isversioned = bill.getData().getBoolean("isversioned");
        JSONObject scenequote = bill.getData().getJSONObject("scenequote");

        // A drop is queued only for an existing record where both flags are known: switching from
        // versioned to unversioned always drops the old factor, and staying versioned drops it
        // only when the quote number changes.
        if (existingDy.isPresent()) {
            Boolean oldIsversioned = existingDy.get().getBoolean("isversioned");
            if (isversioned != null && oldIsversioned != null) {
                if (!isversioned && oldIsversioned) {
                    // 删除聚合因子
                    toDropFactors.add(Pair.onePair(existingDy.get().getString("scenequote.number"), existingDy.get().getString("number")));
                } else if (isversioned && oldIsversioned) {
                    String newSceneQuoteNumber = scenequote.getString("number");
                    if (!existingDy.get().getString("scenequote.number").equals(newSceneQuoteNumber)) {
                        // 删除聚合因子
                        toDropFactors.add(Pair.onePair(existingDy.get().getString("scenequote.number"), existingDy.get().getString("number")));
                    }
                }
            }
        }

        // For a versioned row the quote member is found by number within the model, and a creation
        // is queued even when the quote is unchanged.
        if (isversioned != null && isversioned) {
            String newSceneQuoteNumber = scenequote.getString("number");
            DynamicObject sceneQuote = QueryServiceHelper.queryOne("bcm_scenemembertree", "id", new QFilter("model", "=", model.getLong("id")).and("number", "=",
                    newSceneQuoteNumber).toArray());
            memberTreeDy.set("isversioned", true);
            memberTreeDy.set("scenequote", sceneQuote.getLong("id"));
            memberTreeDy.set("alonemergeconfig", bill.getData().getBoolean("alonemergeconfig"));
            // 创建聚合因子
            toCreateFactors.add(Pair.onePair(newSceneQuoteNumber, bill.getData().getString("number")));
        }
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // Drops run before creations, so a member that moves from quote Q1 to Q2 has its Q1 factor
        // removed before the Q2 factor is created.
        if (toDropFactors.size() > 0) {
            // 删除聚合因子
            for (Pair<String, String> factor : toDropFactors) {
                OlapServiceHelper.dropAggFactor(model.getString("number"), dimension.getString("number"), factor.p1, 1, factor.p2);
            }
        }
        if (toCreateFactors.size() > 0) {
            // 创建聚合因子
            for (Pair<String, String> factor : toCreateFactors) {
                // Each member is switched to DynamicCalc storage before its aggregation factor is
                // created.
                OlapServiceHelper.alterMemberStorageType(model.getString("number"), dimension.getString("number"), factor.p2, MemberStorageTypes.DynamicCalc);
                OlapServiceHelper.createAggFactor(model.getString("number"), dimension.getString("number"), factor.p1, 1, factor.p2);
            }
        }
    }
}
