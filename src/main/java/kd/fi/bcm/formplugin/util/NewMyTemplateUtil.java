/*
 * Keeps per-organization user-template overrides of cell formulas and cell locks in step with the
 * template's spreadsheet. Saving compares the user's sheet with the template's report sheet. It
 * gives cell ids to cells that need them, writing the same id into the user, report and data
 * sheets. Only the differing formulas and locks become bcm_cellformula and bcm_mytemplate_celllock
 * rows, written in one transaction with the updated template. Each sheet's max cell id is the
 * counter for new ids, so every allocation goes through it. Other helpers number cells the first
 * time, collect and clear the c_f and c_l change flags, query or delete override rows, and drop
 * all overrides when the template itself has changed.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

import org.apache.commons.collections.CollectionUtils;

public class NewMyTemplateUtil {


    /**
     * Keys of the map returned by getCellFormulasAndLocks; the template entry is put with the
     * literal "template", which equals TEMPLATE.
     */
    public static final String MYCELLFORMULAS = "myCellFormulas";

    public static final String MYCELLLOCKS = "myCellLocks";
    public static final String TEMPLATE = "template";

    /**
     * 保存《用户模板单元格公式》《用户模板单元格数据权限》《报表模板设置》
     * @param modelId
     * @param templateId
     * @param orgNumber
     * @param sm
     * @param isImportFormula
     */
    public static void saveMyTemplateDyos(long modelId, long templateId, String orgNumber, SpreadManager sm, boolean isImportFormula) {
        // Only the fields the save path reads and rewrites are loaded: id, the two serialized
        // sheets, and rptspreadjson for lock syncing.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_templateentity", "id,rptdata,data,rptspreadjson");
        saveMyTemplateDyo(modelId, template, orgNumber, sm, isImportFormula);
    }

    /**
     * 开放用户模板模式数据保存
     * 保存《用户模板单元格公式》《用户模板单元格数据权限》《报表模板设置》
     * @param modelId
     * @param template
     * @param orgNumber
     * @param sm
     * @param isImportFormula
     */
    public static void saveMyTemplateDyo(long modelId, DynamicObject template, String orgNumber, SpreadManager sm, boolean isImportFormula) {

        long templateId = template.getLong("id");

        // Building the result also rewrites the template's data and rptdata with newly assigned
        // cell ids, so originTem below carries those changes and must be saved with the rows.
        Map<String, Object> resultMap = getCellFormulasAndLocks(sm, template, orgNumber, modelId, isImportFormula);

        // Scopes the deletes to one model, template and organization, so other organizations'
        // overrides are kept.
        QFilter delFilter = new QFilter("model", QCP.equals, modelId);
        delFilter.and("template",QCP.equals, templateId);
        delFilter.and("orgnumber", QCP.equals, orgNumber);

        DynamicObject originTem = (DynamicObject) resultMap.get(TEMPLATE);
        DynamicObject[] myCellFormulas = (DynamicObject[]) resultMap.get(MYCELLFORMULAS);
        DynamicObject[] myCellLocks = (DynamicObject[]) resultMap.get(MYCELLLOCKS);
        // The template update and the row replacements share one transaction; any failure marks it
        // for rollback and is rethrown as KDBizException, so the template is not updated without
        // its rows.
        try(TXHandle tx = TX.required()){
            try {
                BusinessDataWriter.update(originTem.getDataEntityType(), new Object[]{originTem});
                // Existing formula rows for this model, template and org are always replaced by
                // the new rows. An empty result clears the stored rows.
                BusinessDataWriter.delete("bcm_cellformula", delFilter.toArray());
                if (!ArrayUtils.isEmpty(myCellFormulas)) {
                    BusinessDataWriter.save(myCellFormulas[0].getDataEntityType(), myCellFormulas);
                }
                //导入单元格公式时，不能进行单元格锁定状态的保存
                if(!ArrayUtils.isEmpty(myCellLocks) && !isImportFormula) {
                    // Lock rows are replaced only when there are changed locks and this is not a
                    // formula import; with no changed locks the stored lock rows stay as they
                    // were.
                    BusinessDataWriter.delete("bcm_mytemplate_celllock", delFilter.toArray());
                    BusinessDataWriter.save(myCellLocks[0].getDataEntityType(), myCellLocks);
                }
            }catch (Exception e){
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.printError(e));
            }
            // Only after a normal save is the cached model for this template dropped; a formula
            // import leaves the cache alone.
            if(!isImportFormula) {
                TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, new Object[]{templateId});
            }
        }

    }

    /**
     * 从开放模板数据中获取单元格公式 单元格锁定状态 报表模板设置
     * @param sm
     * @param template
     * @param orgNumber
     * @param modelId
     * @param isImportFormula
     * @return
     */
    public static Map<String, Object> getCellFormulasAndLocks(SpreadManager sm, DynamicObject template, String orgNumber, long modelId, boolean isImportFormula) {

        // Deserializes the template's data and report sheets; they are the baseline the user sheet
        // is compared against and the objects that receive new cell ids.
        SpreadManager originDataSpreadManage = JsonSerializerUtil.toSpreadManager(template.getString("data"));
        SpreadManager originRptSpreadManage = JsonSerializerUtil.toSpreadManager(template.getString("rptdata"));

        // Outside formula import, lock states from rptspreadjson are first applied to both
        // baseline sheets, so the comparison sees the template's current locks.
        if (!isImportFormula ) {
            TemplateModel tm = ModelDataProvider.getTemplateModel(template.getLong("id"));
            String rptspreadjson = template.getString("rptspreadjson");
            syncLockStatusToSm(tm, originDataSpreadManage, rptspreadjson);
            syncLockStatusToSm(tm, originRptSpreadManage, rptspreadjson);
        }

        return getCellFormulasAndLocks(sm, orgNumber, modelId, template, originDataSpreadManage, originRptSpreadManage);

    }

    /**
     * Returns without changes when the template saves by dimension or when AutoFloatUtil reports
     * the first sheet as lock-synced; otherwise lock states from the parsed data table are written
     * onto sm's cells through TemplateUtil.
     */
    private static void syncLockStatusToSm(TemplateModel tm, SpreadManager sm, String spreadjson) {
        if(tm.isSaveByDim() || AutoFloatUtil.isSyncLockStatus(sm.getBook().getSheet(0))) {
            return;
        }
        // 解析后的rptspreadjson数据表在当前线程内缓存复用
        JSONObject dataJsonObj = ThreadCache.get("syncLockStatusToSm_rptspreadjson",()->{
            // Runs only when the thread cache has no entry: rptspreadjson is decompressed, parsed
            // with key order kept, and the data table for the template's name is taken from it.
            JSONObject object =  JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(spreadjson));
            return DataAndJsonTranslator.getDataTable(object, tm.getName());
        });
        TemplateUtil.setTemplateLockedCellStatus(dataJsonObj, sm);
    }



    /**
     * 从开放模板数据中获取单元格公式 单元格锁定状态 报表模板设置
     * @param sm
     * @param orgNumber
     * @param modelId
     * @param template
     * @param originDataSpreadManage
     * @param originRptSpreadManage
     * @return
     */
    public static Map<String, Object> getCellFormulasAndLocks(SpreadManager sm, String orgNumber, long modelId, DynamicObject template, SpreadManager originDataSpreadManage, SpreadManager originRptSpreadManage) {
        //模板的原始表格数据
        Sheet originDataSheet = originDataSpreadManage.getBook().getSheet(0);
        // Sheet 0 of each manager is the only sheet compared and numbered.
        Sheet originRptDataSheet = originRptSpreadManage.getBook().getSheet(0);
        //传进来的表格数据
        Sheet myTemSheet = sm.getBook().getSheet(0);
        // The id counter continues from the user sheet's max cell id; -1 means no ids were ever
        // assigned, so counting starts at 0 and the first new id is 1.
        AtomicInteger cellId = new AtomicInteger();
        if (myTemSheet.getMaxCellId() != -1) {
            cellId.set(myTemSheet.getMaxCellId());
        }
        //用户模板相对原始表格变化的单元格公式和锁定信息
        Pair<Map<Integer, Pair<String, String>> , Map<Integer, Boolean>> cellMaps = collectCellIdForMyTemplate(myTemSheet, cellId,  originRptDataSheet, originDataSheet);

        // All three sheets get the same max id after allocation, so a later allocation in any of
        // them does not reuse an id.
        originRptDataSheet.setMaxCellId(cellId.get());
        originDataSheet.setMaxCellId(cellId.get());
        myTemSheet.setMaxCellId(cellId.get());

        Map<String, Object> resultMap = new HashMap<>(16);

        // The baseline sheets now hold the new cell ids, so they are serialized back into the
        // template; the caller must persist this template for the ids in the new rows to match.
        template.set("data", JsonSerializerUtil.toJson(originDataSpreadManage));
        template.set("rptdata",JsonSerializerUtil.toJson(originRptSpreadManage));
        resultMap.put("template", template);

        // The current user is recorded as modifier on every created row.
        long userId = RequestContext.get().getCurrUserId();

        long templateId = template.getLong("id");

        resultMap.put(MYCELLFORMULAS, createCellFormulaDyo(templateId, orgNumber, modelId, userId, cellMaps.p1));
        resultMap.put(MYCELLLOCKS, createCellLockDyo(templateId, orgNumber, modelId, userId, cellMaps.p2));

        return resultMap;
    }

    /**
     * 收集单元格ID并且拿到当前单元格公式和锁定情况
     * @param myTemSheet
     * @param cellId
     * @param originRptDataSheet
     * @param originDataSheet
     * @return
     */
    private static Pair collectCellIdForMyTemplate(Sheet myTemSheet, AtomicInteger cellId, Sheet originRptDataSheet, Sheet originDataSheet) {
        // Baseline maps built from the report sheet: cell id to ("row|col", formula) and cell id
        // to lock state. Only cells that already carry an id and have a formula or a locked user
        // object are recorded.
        Map<Integer, Pair<String, String>> temCellAndFormula = new HashMap<>(16);
       // 单元格ID及锁定情况
        Map<Integer, Boolean> temCellLock = new HashMap<>(16);


        originRptDataSheet.iteratorCells(cell -> {
            // A cell counts as lock-configured when its locked user object exists; the value
            // stored is cell.isLock(), which may be false.
            boolean lock =  cell.getUserObject("locked") != null;
            boolean hasFormula = cell.hasFormula();
            if (!hasFormula && !lock) {
                return;
            }
            Integer id = cell.getCellId();
            if (id == -1) {
                return;
            }
            if (hasFormula) {
                Pair<String, String> pair;
                pair = new Pair<>(cell.getRow() + "|" + cell.getCol(), cell.getFormula());
                temCellAndFormula.put(id, pair);
            }
            if (lock) {
                temCellLock.put(id, cell.isLock());
            }
        });


        // Result maps hold only cells whose formula or lock differs from the baseline, keyed by
        // cell id.
        Map<Integer, Pair<String, String>> myTemCellAndFormula = new HashMap<>(16);
        //传进来的用户模板的锁和公式
        Map<Integer, Boolean> myTemCellLock = new HashMap<>(16);


        myTemSheet.iteratorCells(cell -> {
            // A missing formula is compared as an empty string, so removing a formula registers as
            // a change.
            String curFormula = cell.getFormula() != null ? cell.getFormula() : "";
            Boolean curLock = cell.isLock();
            Integer orgTemCellId = cell.getCellId();

            // Defaults mean a cell whose id is absent from both baseline maps is compared against
            // no formula and unlocked.
            String tempFormula = "";
            Boolean tempLock = false;
            if (orgTemCellId != -1) {
               if(temCellAndFormula.get(orgTemCellId) != null){
                   tempFormula = temCellAndFormula.get(orgTemCellId).p2;
               }
               if(temCellLock.get(orgTemCellId) != null){
                   tempLock = temCellLock.get(orgTemCellId);
               }

            } else {
                // For a cell without an id, the baseline formula and the baseline lock both come
                // from the template's report sheet at the same row and column.
                Cell rptCell = originRptDataSheet.getCell(cell.getRow(), cell.getCol());
                tempFormula = rptCell.getFormula() != null ? rptCell.getFormula() : "";
                tempLock = rptCell.isLock();
            }
            // Formula comparison ignores case, so "=a1" against "=A1" is not a change.
            boolean isChangeFormula = !curFormula.equalsIgnoreCase(tempFormula);
            boolean isChangeLock = ! curLock.equals(tempLock);

            // A cell without an id gets a new one when it has a formula, is locked, or differs
            // from the baseline, and the same id goes to the report and data cells at its
            // position. Example: with max id 5 and a new formula at row 3, column 2, all three
            // cells get id 6 and the counter stays at 6.
            if (orgTemCellId == -1 && (cell.hasFormula() || cell.isLock() || isChangeFormula || isChangeLock)) {
                cell.setCellId(cellId.incrementAndGet());
                Cell rptCell = originRptDataSheet.getCell(cell.getRow(), cell.getCol());
                rptCell.setCellId(cellId.get());
                originDataSheet.getCell(cell.getRow(), cell.getCol()).setCellId(cellId.get());
                orgTemCellId = cellId.get();
            }

            // Recorded values are the user's own: a removed formula is stored as the cell's null
            // formula, and the lock entry holds the current state. A cell that just gained an id
            // but matches the baseline is not recorded.
            if (orgTemCellId != -1) {
                if (isChangeFormula) {
                    myTemCellAndFormula.put(orgTemCellId, new Pair<>(cell.getRow() + "|" + cell.getCol(), cell.getFormula()));
                }
                if (isChangeLock) {
                    myTemCellLock.put(orgTemCellId, curLock);
                }
            }
        });
        return Pair.onePair(myTemCellAndFormula, myTemCellLock);
    }
    /**
     * 生效用户模板锁定数据
     * @param templateId
     * @param orgNumber
     * @param modelId
     * @param userId
     * @param myTemCellLock
     * @return
     */
    public static DynamicObject[] createCellLockDyo(long templateId, String orgNumber, long modelId, long userId, Map<Integer, Boolean> myTemCellLock) {

        // No changed locks gives an empty array, which saveMyTemplateDyo treats as nothing to
        // replace.
        if(myTemCellLock.isEmpty()){
            return new DynamicObject[0];
        }

        // One row per map entry; the AtomicInteger only serves as a mutable index inside the
        // lambda, and row order follows the map's iteration order.
        DynamicObject[] myCellLockDyos = new DynamicObject[myTemCellLock.size()];

        AtomicInteger index = new AtomicInteger(0);
        myTemCellLock.forEach((k,v) -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject( "bcm_mytemplate_celllock");
            dynamicObject.set("cell", k);
            dynamicObject.set("lockstatus", v);
            dynamicObject.set("orgnumber", orgNumber);
            dynamicObject.set("model", modelId);
            dynamicObject.set("template", templateId);
            dynamicObject.set("modifier", userId);
            myCellLockDyos[index.getAndIncrement()] = dynamicObject;
        });
        return myCellLockDyos;
    }


    /**
     * 保存用户模板单个单元格公式
     * @param templateId
     * @param orgNumber
     * @param modelId
     * @param userId
     * @param temCellAndFormula
     * @return
     */
    public static DynamicObject[] createCellFormulaDyo(long templateId, String orgNumber, long modelId, long userId, Map<Integer, Pair<String, String>> temCellAndFormula) {
        // An empty map yields an empty array, so the caller skips the save but still clears stored
        // formula rows.
        if (temCellAndFormula.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] cellFormulas = new DynamicObject[temCellAndFormula.size()];
        AtomicInteger index = new AtomicInteger(0);
        // coordinate holds the "row|col" text, and formula may be null for a cell whose formula
        // was cleared.
        temCellAndFormula.forEach((k,v) -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_cellformula");
            dynamicObject.set("cell", k);
            dynamicObject.set("orgnumber", orgNumber);
            dynamicObject.set("model", modelId);
            dynamicObject.set("template", templateId);
            dynamicObject.set("modifier", userId);
            dynamicObject.set("formula",temCellAndFormula.get(k).p2);
            dynamicObject.set("coordinate",temCellAndFormula.get(k).p1);
            cellFormulas[index.getAndIncrement()] = dynamicObject;
        });
        return cellFormulas;
    }

    /**
     * 判断是否需要进行cellid重排
     * @param sm
     */
    public static boolean repairCellIdForSm(SpreadManager sm){

        Sheet sheet = sm.getBook().getSheet(0);
        // Returns false without changes when sheet 0 already has a max cell id; otherwise numbers
        // each cell with a formula or locked user object from 1 in iteration order. Example: three
        // such cells get ids 1, 2 and 3 and max becomes 3; with none the max becomes 0, so a
        // second call returns false.
        if(sheet.getMaxCellId() != -1){
            return false;
        }
        AtomicInteger cellId = new AtomicInteger();


        sheet.iteratorCells(cell -> {
            if (cell.hasFormula() || cell.getUserObject("locked") != null ) {
                cell.setCellId(cellId.incrementAndGet());
            }
        });
        sheet.setMaxCellId(cellId.get());

        return true;
    }



    /**
     * 根据单元格在sm中过滤用户模板变化单元格
     * @param cellIds
     * @param locks
     * @param sm
     * @param modelId
     * @param templateId
     */
    public static boolean isExitChangeOrgTempCell(Set<Integer> cellIds, Set<Integer> locks, SpreadManager sm, long modelId, long templateId) {

        // Only organization-level rows are read, those whose orgnumber is not a single space.
        DynamicObjectCollection myTemCellFormulas =  queryOrgTempCell(modelId, templateId,true);
        DynamicObjectCollection myTemCelllocks = queryOrgTempCell(modelId, templateId,false);

        // Lock rows are appended to the formula collection and told apart by their lockstatus
        // property; lock ids go to locks, formula ids to cellIds, both filled for the caller.
        myTemCellFormulas.addAll(myTemCelllocks);
        if(CollectionUtils.isNotEmpty(myTemCellFormulas)){
            myTemCellFormulas.forEach(e -> {
                int cellId = e.getInt("cell");
                if(e.getDataEntityType().getProperties().containsKey("lockstatus")){
                    locks.add(cellId);
                }else{
                    cellIds.add(cellId);
                }
            });
        }

        // Scanning stops at the first cell that has an id, carries the c_f flag and is in cellIds,
        // making the result true; lock ids play no part in the result.
        AtomicBoolean result = new AtomicBoolean(false);
        sm.getBook().getSheet(0).iteratorCellsByPredicateBreak(cell -> {
            if (cell.getCellId() != -1 && cell.getUserObject("c_f", false) && cellIds.contains(cell.getCellId())) {
                result.set(true);
                return true;
            }
            return false;
        });
        return result.get();
    }


    /**
     * 根据模板和模型id查询单元格公式定义表和单元格锁定表
     * @param modelId
     * @param templateId
     * @param isFormula
     * @return
     */
    private static DynamicObjectCollection queryOrgTempCell(long modelId, long templateId, boolean isFormula) {

        // The flag picks both the entity and the selected fields; cell is read in both cases.
        String entityName = isFormula? "bcm_cellformula" : "bcm_mytemplate_celllock";

        String selectFields = isFormula? "formula, cell" : "lockstatus, cell";

       return QueryServiceHelper.query(entityName, selectFields, new QFilter[] {getOrgTempCellQfilter(modelId, templateId, true)});

    }


    /**
     * 获取查询用户模板过滤
     * @param modelId
     * @param templateId
     * @param isOrgTemp
     * @return
     */
    public static QFilter getOrgTempCellQfilter(long modelId, long templateId, boolean isOrgTemp) {
        // Splits rows on orgnumber: isOrgTemp selects rows whose orgnumber is not a single space,
        // otherwise only rows equal to a single space.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("template", QCP.equals, templateId);
        qFilter.and("orgnumber", isOrgTemp? QCP.not_equals : QCP.equals, " ");
        return qFilter;
    }

    /**
     * 删除用户模板定义的报表样式/单元格公式/单元格锁定状态
     * @param modelId
     * @param templateId
     */
    public static void clearAllMytemplateRecords(long modelId, long templateId){
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("template", QCP.equals, templateId);
        // Formula and lock rows are removed only where orgnumber is not a single space, while
        // bcm_orgrpttemplate rows for the template are removed whatever their orgnumber.
        QFilter orgQfilter = new QFilter("orgnumber", QCP.not_equals, " ");
        DeleteServiceHelper.delete("bcm_cellformula", new QFilter[]{qFilter, orgQfilter});
        DeleteServiceHelper.delete("bcm_mytemplate_celllock", new QFilter[]{qFilter,orgQfilter});
        DeleteServiceHelper.delete("bcm_orgrpttemplate", qFilter.toArray());
    }

    /**
     * 删除用户模板定义的报表样式/单元格公式/单元格锁定状态
     * @param modelId
     * @param templateIds
     */
    public static void clearAllMytemplateRecords(long modelId, List<Object> templateIds) {
        // Unlike the single-template overload, no orgnumber filter is applied, so every formula,
        // lock and bcm_orgrpttemplate row of the listed templates is removed.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("template", "in", templateIds);
        DeleteServiceHelper.delete("bcm_cellformula", qFilter.toArray());
        DeleteServiceHelper.delete("bcm_mytemplate_celllock", qFilter.toArray());
        DeleteServiceHelper.delete("bcm_orgrpttemplate", qFilter.toArray());
    }

    /**
     * 从sm获取单元格公式或者锁定状态进行标记
     * @param sm
     * @param changeFormulaCellIds
     * @param changeLockCellIds
     */
    public static void getAllCellFormulasDy(SpreadManager sm,
                                            Set<Integer> changeFormulaCellIds, Set<Integer> changeLockCellIds) {
        Sheet sheet = sm.getBook().getSheet(0);
        //如果是第一次修改，为公式或锁定单元格分配单元格ID并清除变化标记
        AtomicInteger cellId = new AtomicInteger();
        // In the first-time branch change flags are cleared without being reported, and only on
        // cells with a formula or lock; cells flagged but with neither keep their flags.
        if(sheet.getMaxCellId() == -1){
            sheet.iteratorCells(cell -> {
                if (cell.hasFormula() || cell.getUserObject("locked") != null ) {
                    cell.setCellId(cellId.incrementAndGet());
                    if(cell.hasFormula()){
                        cell.getUserObject().remove("c_f");
                    }
                    if(cell.getUserObject("locked") != null) {
                        cell.getUserObject().remove("c_l");
                    }
                }
            });
        //标记锁定或者公式变化单元格
        }else{
            // Later saves continue after the max id: a flagged cell or one with a formula or lock
            // gets an id if it lacks one, flagged ids go to the matching set and the flag is
            // removed. Example: with max 8, a flagged cell without id gets 9 and 9 is added.
            cellId.set(sheet.getMaxCellId());
            sheet.iteratorCells(cell -> {
                Boolean isLockChange = cell.getUserObject("c_l",false);
                Boolean isFormulaChange = cell.getUserObject("c_f",false);
                if (isLockChange || isFormulaChange || cell.hasFormula() || cell.getUserObject("locked") != null ) {
                    Integer templateCellId = cell.getCellId();
                    if(templateCellId == -1){
                        cell.setCellId(cellId.incrementAndGet());
                        templateCellId = cellId.get();
                    }
                    if(isLockChange || cell.getUserObject("locked") != null){
                        if(isLockChange) {
                            changeLockCellIds.add(templateCellId);
                            cell.getUserObject().remove("c_l");
                        }
                    }
                    if(isFormulaChange || cell.hasFormula()){

                        if(isFormulaChange) {
                            changeFormulaCellIds.add(templateCellId);
                            cell.getUserObject().remove("c_f");
                        }
                    }
                }
            });
        }

        // Max cell id is written in both branches; in the first branch with no qualifying cells it
        // becomes 0.
        sheet.setMaxCellId(cellId.get());
    }


    /**
     * 删除模板单元格公式和锁定记录，模板变化时清除用户模板记录
     * @param modelId
     * @param template
     * @param deleteCellIds
     * @param delCellLockIds
     * @param isRestore
     */
    public static void saveTemplateCellRecords(long modelId, TemplateModel template, Set<Integer> deleteCellIds, Set<Integer> delCellLockIds, boolean isRestore) {

        // Rows whose orgnumber is a single space are deleted for this template before anything
        // else.
        QFilter delFilter = getOrgTempCellQfilter(modelId, template.getId(), false);

        BusinessDataWriter.delete("bcm_cellformula", delFilter.toArray());
        BusinessDataWriter.delete("bcm_mytemplate_celllock", delFilter.toArray());

        // On restore, organization-level rows are removed only for the given cell ids; empty sets
        // skip the delete so no empty IN filter is built.
        if(isRestore) {
            QFilter qFilter = getOrgTempCellQfilter(modelId, template.getId(), true);
            if(!deleteCellIds.isEmpty()){
                QFilter idQf = new QFilter("cell", QCP.in, deleteCellIds);
                BusinessDataWriter.delete("bcm_cellformula", new QFilter[]{qFilter, idQf});
            }
            if(!delCellLockIds.isEmpty()){
                QFilter idQf = new QFilter("cell", QCP.in, delCellLockIds);
                BusinessDataWriter.delete("bcm_mytemplate_celllock", new QFilter[]{qFilter, idQf});
            }
        }

        // When the template model is flagged as changed and the model's isSupportNewMytemplate
        // parameter is on, all organization-level overrides are removed and the flag is reset on
        // the model object; a null isChange skips this.
        if (template.get("isChange") != null  && (Boolean) template.get("isChange")&& ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")) {
            clearAllMytemplateRecords(modelId, template.getId());
            template.put("isChange", false);
        }

    }

    /**
     * 前端标记特殊单元格，此次是保存操作，之后需要清除此标记
     * @param sm
     */
    public static void clearSpecialCellMark(SpreadManager sm) {

        // Removes both change flags from every cell of sheet 0, whether or not they were set.
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            cell.removeUserObject("c_l");
            cell.removeUserObject("c_f");
        });
    }
}
