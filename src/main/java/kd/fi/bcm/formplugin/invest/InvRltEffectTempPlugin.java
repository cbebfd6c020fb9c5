/*
 * Backs a dialog with two entry grids: equity templates (entity_temp) and equity working-paper
 * templates (entity_tempnew). Each row pairs a template with an applicability code. On creation it
 * fills both applicability combos from ExceptEnum and rebuilds the rows from the selectedTemp and
 * selectedTempNew parameters. Picking a working-paper template copies its sheettemplate into the
 * row's tempsheet cell. On OK both grids are validated, the working-paper grid is reshaped into
 * bcm_invrelation effecttemp rows, and both grids are returned to the parent keyed by entry name
 * before the dialog closes.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.constant.invest.sharerela.InvStaticStockRatioConstant;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class InvRltEffectTempPlugin extends AbstractBaseListPlugin {

    public static final String BCM_INV_RLT_EFFECT_TEMP = "bcm_invrlt_effect_temp";
    public static final String ENTITY_TEMP = "entity_temp";
    public static final String ENTITY_TEMP_NEW = "entity_tempnew";
    public static final String TEMP_SHEET = "tempsheet";
    /**
     * Custom parameter keys carrying the saved selections that showSelectedTemp parses back into
     * entry rows.
     */
    public static final String SELECTED_TEMP = "selectedTemp";
    public static final String SELECTED_TEMP_NEW = "selectedTempNew";

    /**
     * Field keys of the working-paper grid (isexceptnew, tempnew) and of the equity grid
     * (isexcept, temp); entityTempNewDys maps the former onto the latter when it builds the
     * returned rows.
     */
    private static final String IS_EXCEPT_NEW = "isexceptnew";
    private static final String TEMP_NEW = "tempnew";
    private static final String IS_EXCEPT = "isexcept";
    private static final String TEMP = "temp";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(BTN_OK);

        // Read once at registration and captured by both F7 listeners, so each picker filters on
        // the model the dialog was opened with.
        Long modelId = (Long) this.getFormCustomParam("model");

        BasedataEdit entityTemp = this.getControl(TEMP);
        entityTemp.addBeforeF7SelectListener(evt -> {
            // Relation type and category are read each time the picker opens, not at registration.
            String relationType = (String) this.getFormCustomParam("bcm_invrelatype");
            String relationTypeCategorized = (String) this.getFormCustomParam("categorized");

            List<Long> noPerms = new ArrayList<>(16);
            // Model managers skip the permission lookup, so noPerms stays empty and no catalog is
            // added to the exclusion list.
            boolean adminUserBol = MemberPermHelper.isModelManager(modelId);
            if(!adminUserBol) {
                //当前权限实体的权限分类缓存
                String entityName = "bcm_invtemplatecatalog";
                // Permission classes of template catalogs are first cached in the page cache for
                // this model; getPermissionMap then reads the ids marked DataTypeEnum.NO from that
                // cache, so these two calls must run in this order.
                PermClassCache.cacheNewPermission(this.getPageCache(), entityName, String.valueOf(modelId));
                noPerms = PermClassCache.getPermissionMap(this.getPageCache(), entityName, DataTypeEnum.NO);
            }

            // Only templates that belong to this model, have billstatus C, sit outside the denied
            // catalogs and match the relation type number and category can be picked.
            QFilter qFilter = new QFilter("model", QCP.equals, modelId)
                    .and("billstatus", QCP.equals, "C")
                    .and("templatecatalog", QCP.not_in, noPerms)
                    .and("invrelatypebase.number", QCP.equals, relationType)
                    .and("invrelatypebase.categorized", QCP.equals, relationTypeCategorized);
            evt.addCustomQFilter(qFilter);
        });


        BasedataEdit entityTempNew = this.getControl(TEMP_NEW);
        entityTempNew.addBeforeF7SelectListener(evt -> {
            Long year = (Long) this.getFormCustomParam("year");
            Long period = (Long) this.getFormCustomParam("period");
            String relationType = (String) this.getFormCustomParam("bcm_invrelatype");
            String relationTypeCategorized = (String) this.getFormCustomParam("categorized");

            // Sheet templates for the model, year and period are queried on every open. Their ids
            // restrict the selectable working-paper entries, and the full collection is handed to
            // the F7 form as its sheettemplate parameter.
            DynamicObjectCollection sheetTemp = InvSheetTemplateService.querySheetTemp(
                    modelId, year, period, relationType, relationTypeCategorized);
            List<Long> sheetIds = sheetTemp.stream().map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());

            FormShowParameter param = evt.getFormShowParameter();
            param.setCustomParam("sheettemplate", sheetTemp);

            QFilter customQFilter = new QFilter("sheettemplate", QCP.in, sheetIds)
                    .and("relationtype.categorized", QCP.equals, relationTypeCategorized)
                    .and("relationtype.number", QCP.equals, relationType);
            evt.addCustomQFilter(customQFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Combo items are set first; showSelectedTemp then writes applicability codes into rows of
        // both grids.
        this.initIsExceptCombo();
        this.showSelectedTemp();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof Button) {
            Button btn = (Button) source;
            if(BTN_OK.equals(btn.getKey())) {
                DynamicObjectCollection effectTemp = this.getModel().getEntryEntity(ENTITY_TEMP);
                DynamicObjectCollection effectTempNew = this.getModel().getEntryEntity(ENTITY_TEMP_NEW);

                // Both grids are always checked so that all errors are reported together, with the
                // working-paper messages appended after the equity ones.
                List<String> checkTempRs = this.checkTempConfig(effectTemp);
                List<String> checkTempNewRs = this.checkTempNewConfig(effectTempNew);

                checkTempRs.addAll(checkTempNewRs);
                if(!checkTempRs.isEmpty()) {
                    showTip(checkTempRs);
                    return;
                }

                // The working-paper grid is converted only after validation passes; the equity
                // grid is returned as bound in the model.
                DynamicObjectCollection dynamicObjects = this.entityTempNewDys(effectTempNew);

                // The parent receives a map keyed entity_temp and entity_tempnew, whose rows both
                // carry temp and isexcept fields.
                Map<String, Collection<DynamicObject>> data = new HashMap<>(2);
                data.put(ENTITY_TEMP, effectTemp);
                data.put(ENTITY_TEMP_NEW, dynamicObjects);
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //底稿模板改变时，自动带出底稿分录
        if(TEMP_NEW.equals(e.getProperty().getName())) {

            // Only the first entry of the change set is handled, so its row index decides which
            // tempsheet cell is updated.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();

            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            // Clearing the template (new value null) also clears the tempsheet cell.
            Object sheet = newValue == null ? null : newValue.get("sheettemplate");

            this.getModel().setValue(TEMP_SHEET, sheet, rowIndex);
        }
    }

    /**
     * Builds detached rows of the effecttemp entry type, copying tempnew into temp and isexceptnew
     * into isexcept for each source row in order. Empty input yields an empty collection, and
     * tempsheet is not carried over.
     */
    private DynamicObjectCollection entityTempNewDys(DynamicObjectCollection effectTempNew) {
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();

        // A bcm_invrelation object is created only to obtain the row type of its effecttemp entry.
        DynamicObject invRelation = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
        DynamicObjectType effectTempType = invRelation.getDynamicObjectCollection("effecttemp")
                .getDynamicObjectType();

        for (DynamicObject dynamicObject : effectTempNew) {
            DynamicObject newRow = new DynamicObject(effectTempType);

            newRow.set(TEMP, dynamicObject.get(TEMP_NEW));
            newRow.set(IS_EXCEPT, dynamicObject.get(IS_EXCEPT_NEW));

            dynamicObjects.add(newRow);
        }

        return dynamicObjects;
    }

    /**
     * Both grids share one item list: one ComboItem per ExceptEnum constant, with its name as
     * caption and its code as value.
     */
    private void initIsExceptCombo() {
        InvStaticStockRatioConstant.ExceptEnum[] values = InvStaticStockRatioConstant.ExceptEnum.values();
        List<ComboItem> comboItems = new LinkedList<>();
        for (InvStaticStockRatioConstant.ExceptEnum value : values) {
            comboItems.add(new ComboItem(new LocaleString(value.getName()), value.getCode()));
        }

        ComboEdit isExcept_new = this.getControl(IS_EXCEPT_NEW);
        isExcept_new.setComboItems(comboItems);

        ComboEdit isexcept = this.getControl(IS_EXCEPT);
        isexcept.setComboItems(comboItems);
    }

    private void showSelectedTemp() {
        // analysisEachRow turns the parameter into a table of row index, template and
        // applicability code. loadTemp receives the entity to load from, a callback that clears
        // the grid and a callback for each row.
        String tmpConfig = (String) this.getFormCustomParam(SELECTED_TEMP);
        Table<Integer, Long, String> table = InvRelationSearchHelper.analysisEachRow(tmpConfig);

        InvRelationSearchHelper.loadTemp(table, "bcm_invelimtemplatebase",
                () -> this.getModel().deleteEntryData(ENTITY_TEMP),
                (given0, given1, given2) -> {
                    // The row is read back by given0 right after it is appended, so given0 has to
                    // equal the index of that new row.
                    this.getModel().createNewEntryRow(ENTITY_TEMP);

                    DynamicObject rowDy = this.getModel().getEntryRowEntity(ENTITY_TEMP, given0);
                    rowDy.set(TEMP, given1);
                    rowDy.set(IS_EXCEPT, given2);
                });

        // The working-paper grid is restored the same way, loading from bcm_invsheetttplentrys.
        String tmpNewConfig = (String) this.getFormCustomParam(SELECTED_TEMP_NEW);
        Table<Integer, Long, String> tableNew = InvRelationSearchHelper.analysisEachRow(tmpNewConfig);

        InvRelationSearchHelper.loadTemp(tableNew, "bcm_invsheetttplentrys",
                () -> this.getModel().deleteEntryData(ENTITY_TEMP_NEW),
                (given0, given1, given2) -> {
                    this.getModel().createNewEntryRow(ENTITY_TEMP_NEW);

                    DynamicObject rowDy = this.getModel().getEntryRowEntity(ENTITY_TEMP_NEW, given0);
                    rowDy.set(TEMP_NEW, given1);
                    rowDy.set(IS_EXCEPT_NEW, given2);

                    // tempsheet is copied from the loaded entry here; it is the same value
                    // propertyChanged sets when a user picks a template.
                    rowDy.set(TEMP_SHEET, given1.get("sheettemplate"));
                });
    }

    /**
     * Returns one message for each row that has a template but no applicability code, or a code
     * but no template, then one message per duplicate group. Fully empty rows are skipped, and row
     * numbers in messages start at 1.
     */
    private List<String> checkTempConfig(DynamicObjectCollection effectTemp) {
        List<String> rs = new LinkedList<>();

        /** 校验权益模板 */
        Multimap<String, Integer> map = HashMultimap.create();
        for(int i = 0; i < effectTemp.size(); i++) {
            DynamicObject dynamicObject = effectTemp.get(i);

            DynamicObject tempDy = dynamicObject.getDynamicObject(TEMP);
            String isExcept = dynamicObject.getString(IS_EXCEPT);
            if(tempDy == null && isExcept == null) {
                continue;
            }

            if(tempDy == null) {
                rs.add(String.format(ResManager.loadKDString("权益模板第%1$s行模板编码不能为空。", "InvRltEffectTempPlugin_1", "fi-bcm-formplugin"), (i+1)));
            } else {
                if(isExcept == null) {
                    rs.add(String.format(ResManager.loadKDString("权益模板第%1$s行是否适用不能为空。", "InvRltEffectTempPlugin_2", "fi-bcm-formplugin"), (i+1)));
                } else {
                    // The key is the template id concatenated with the code. For example, rows 2
                    // and 5 both holding template 1001 with code 1 share the key 10011 and yield
                    // one duplicate message naming rows 2 and 5.
                    map.put(tempDy.getString("id") + isExcept, i+1);
                }
            }
        }

        // Each key with more than one row produces one message, into which the whole collection of
        // row numbers is formatted.
        List<String> collect = map.keySet().stream().map(map::get).filter(rows -> rows.size() > 1)
                .map(rows -> String.format(ResManager.loadKDString("权益模板第%1$s行配置重复，请检查。",
                        "InvRltEffectTempPlugin_3",
                        "fi-bcm-formplugin"), rows)).collect(Collectors.toList());
        rs.addAll(collect);
        return rs;
    }

    /**
     * Applies the same checks as checkTempConfig to the working-paper grid, reading tempnew and
     * isexceptnew and using its own message keys.
     */
    private List<String> checkTempNewConfig(DynamicObjectCollection effectTemp) {
        List<String> rs = new LinkedList<>();

        /**
         * 校验底稿模板
         *  1.分录与适用性须同时填写或同时为空
         *  2.分录 + 适用性 不能重复
         * */
        Multimap<String, Integer> map = HashMultimap.create();
        for(int i = 0; i < effectTemp.size(); i++) {
            DynamicObject dynamicObject = effectTemp.get(i);

            DynamicObject tempDy = dynamicObject.getDynamicObject(TEMP_NEW);
            String isExcept = dynamicObject.getString(IS_EXCEPT_NEW);
            if(tempDy == null && isExcept == null) {
                continue;
            }

            if(tempDy == null) {
                rs.add(String.format(ResManager.loadKDString("权益底稿模板第%1$s行分录编码不能为空。",
                        "InvRltEffectTempPlugin_4",
                        "fi-bcm-formplugin"), (i+1)));
            } else {
                if(isExcept == null) {
                    rs.add(String.format(ResManager.loadKDString("权益底稿模板第%1$s行是否适用不能为空。",
                            "InvRltEffectTempPlugin_5",
                            "fi-bcm-formplugin"), (i+1)));
                } else {
                    map.put(tempDy.getString("id") + isExcept, i+1);
                }
            }
        }

        List<String> collect = map.keySet().stream().map(map::get).filter(rows -> rows.size() > 1)
                .map(rows -> String.format(ResManager.loadKDString("权益底稿模板第%1$s行配置重复，请检查。",
                        "InvRltEffectTempPlugin_6",
                        "fi-bcm-formplugin"), rows))
                .collect(Collectors.toList());
        rs.addAll(collect);
        return rs;
    }

    /**
     * Expects a non-empty list. A single message is thrown as KDBizException, which ends the click
     * handling; two or more are joined with line breaks and shown in a confirm box with no
     * callback.
     */
    private void showTip(List<String> checkRs) {
        if(checkRs.size() == 1) {
            throw new KDBizException(checkRs.get(0));
        }

        this.getView().showConfirm(
                ResManager.loadKDString("校验不通过。", "InvRltEffectTempPlugin_7", "fi-bcm-formplugin"),
                String.join("\n", checkRs), MessageBoxOptions.None, ConfirmTypes.Default, null);
    }
}
