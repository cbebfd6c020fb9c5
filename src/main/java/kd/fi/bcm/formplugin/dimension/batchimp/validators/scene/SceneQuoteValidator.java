/*
 * Checks an imported scene member row against the versioning and quoted-scene rules and returns
 * the first error message, or an empty Optional. For an existing member, versioning cannot be
 * turned on if it is a preset system or imported member, if another scene quotes it, or if it has
 * OLAP scenario data. Once the old quoted scene holds data, the quoted scene and the
 * alonemergeconfig flag cannot change and versioning cannot be turned off. Any versioned row must
 * then name a quoted scene in the current model that does not itself quote another scene.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import com.google.common.collect.Lists;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * <h1>情景版本化及引用情景校验</h1>
 *
 */
public class SceneQuoteValidator extends AbstractDimensionImportValidator {


    /**
     * The checks run in a fixed order and stop at the first failure, so rules about the existing
     * member are reported before the rules about the quoted-scene input.
     */
    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        Boolean isversioned = bill.getData().getBoolean("isversioned");
        String newSceneQuoteNumber = null;
        // The quoted scene arrives as a nested object. When it is absent the number stays null,
        // and the blank check further down reports that for versioned rows.
        if (bill.getData().getJSONObject("scenequote") != null) {
            newSceneQuoteNumber = bill.getData().getJSONObject("scenequote").getString("number");
        }
        //跟系统已有的数据比较
        if (existingDy.isPresent()) {
            int dimMemType = existingDy.get().getInt("issysmember");
            String olapNumber = ImportContextHolder.getImportContext().getImportModel().getString("number");
            Boolean oldIsversioned = existingDy.get().getBoolean("isversioned");
            String oldSceneQuoteNumber = existingDy.get().getString("scenequote.number");
            // A null isversioned in the row counts as not versioned and falls through to the
            // turn-off check below.
            if (isversioned != null && isversioned) {
                if (dimMemType == DimMemTypeEnum.SYSMEM.getIndex() || dimMemType == DimMemTypeEnum.IMPORTMEM.getIndex()) {
                    return Optional.of(ImportMsgUtils.presetSceneCannotVersioned());
                }
                if (oldIsversioned != null && !oldIsversioned) {
                    // Looks for any scene member whose scenequote points at this member. A member
                    // that another scene already quotes cannot become versioned.
                    DynamicObject versionScene = QueryServiceHelper.queryOne("bcm_scenemembertree", "name, number",
                            new QFilter("scenequote", "=", existingDy.get().getLong("id")).toArray());
                    if (versionScene != null) {
                        return Optional.of(String.format(ResManager.loadKDString("该情景成员已被其它情景成员“%s”引用，不能版本化。",
                                        "SceneMemberEdit_4", "fi-bcm-formplugin", new Object[0]),
                                versionScene.getString("number") + " " + versionScene.getString("name")));
                    }
                    //判断是否存在情景数据，是否可以勾选版本化
                    boolean hasScenarioData = OlapServiceHelper.hasOlapData(olapNumber, Lists.newArrayList(existingDy.get().getString("number")), "Scenario");
                    if (hasScenarioData) {
                        return Optional.of(ImportMsgUtils.sceneCannotEditVersionInfo());
                    }
                } else if (oldIsversioned != null && oldIsversioned) {
                    // Both checks use the old quoted scene. For example, old "S1" against new "S2"
                    // counts as a change, and so does a stored alonemergeconfig of true against a
                    // row value that is absent, since absent compares as false.
                    if (!oldSceneQuoteNumber.equals(newSceneQuoteNumber) ||
                            (existingDy.get().getBoolean("alonemergeconfig")
                                    != Boolean.TRUE.equals(bill.getData().getBoolean("alonemergeconfig")))) {
                        boolean hasScenarioData = OlapServiceHelper.hasOlapData(olapNumber, Lists.newArrayList(oldSceneQuoteNumber), "Scenario");
                        if (hasScenarioData) {
                            return Optional.of(ImportMsgUtils.sceneCannotEditVersionInfo());
                        }
                    }

                }
            } else if (oldIsversioned) {
                boolean hasScenarioData = OlapServiceHelper.hasOlapData(olapNumber, Lists.newArrayList(oldSceneQuoteNumber), "Scenario");
                if (hasScenarioData) {
                    return Optional.of(ImportMsgUtils.sceneCannotEditVersionInfo());
                }

            }
        }

        // Applies to new and existing rows alike, so a new versioned member still needs a valid
        // quoted scene.
        if (isversioned != null && isversioned) {
            if (StringUtils.isBlank(newSceneQuoteNumber)) {
                return Optional.of(ImportMsgUtils.quoteSceneMustInput());
            } else {
                DynamicObject sceneQuote = QueryServiceHelper.queryOne("bcm_scenemembertree", "id, scenequote.id",
                        new QFilter("model", "=", getModelId()).and("number", "=", newSceneQuoteNumber).toArray());
                if (sceneQuote == null) {
                    return Optional.of(ImportMsgUtils.quoteSceneNotValid());
                } else if (sceneQuote.getLong("scenequote.id") != 0) {
                    return Optional.of(ImportMsgUtils.sceneCannotQuoted());
                }
            }
        }

        return Optional.empty();
    }

}
