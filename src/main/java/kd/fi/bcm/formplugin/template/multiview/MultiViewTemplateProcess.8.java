package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * Template editing form plugin. It handles formula editing, cell member F7 selection and lookup,
 * and saving changed cell records.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {
    private void saveTemplateCellRecords(TemplateModel tm, Set<Integer> changeFormulaCellIds, Set<Integer> changeLockCellIds) {
        // The restore flag is missing unless set to "true", and parseBoolean treats null as false.
        // It is removed only after a restore save, so it applies to one save.
        boolean isRestore = Boolean.parseBoolean(this.getPageCache().get("recoverOrgTemplate"));
        NewMyTemplateUtil.saveTemplateCellRecords(getModelId(), tm, getChangeCellId(false, changeFormulaCellIds), getChangeCellId(true, changeLockCellIds), isRestore);
        if (isRestore) {
            this.getPageCache().remove("recoverOrgTemplate");
        }
    }

    /**
     * Returns only the given ids that are also in the cached original set ("locked" for lock
     * changes, "cellIds" for formula changes). Empty input or no cached set gives an empty set,
     * never null.
     */
    private Set<Integer> getChangeCellId(boolean isLock, Set<Integer> cellIds) {
        Set<Integer> changeCellIds = new HashSet<>(16);
        if (CollectionUtils.isEmpty(cellIds)) {
            return changeCellIds;
        }
        String key = isLock ? "locked" : "cellIds";
        if (this.getPageCache().get(key) != null) {
            Set<Integer> orgCellIds = (Set<Integer>) deSerializedBytes(getPageCache().get(key));
            changeCellIds = cellIds.stream().filter(e -> orgCellIds.contains(e)).collect(Collectors.toSet());
        }
        return changeCellIds;
    }

    /**
     * 保存前，对公式进行检查
     */
    private List<Map<String, Object>> checkFormulaBeforeSave() {
        // The spread model is cached again only when formulas were corrected, so the cached model
        // matches what gets saved.
        TemplateEntryFormulaCheck formulaCheck = new TemplateEntryFormulaCheck(this.getTemplateModel(), this.getSpreadModel());
        List<Map<String, Object>> delFormulas = formulaCheck.correctFormulaForSave();
        if (!delFormulas.isEmpty()) {
            cacheSpreadModel(formulaCheck.getSm());
        }
        return delFormulas;
    }

    public JSONObject toJsonObject(String spreadJson) {
        JSONObject object;
        if (spreadJson == null) {
            object = null;
        } else {
            // The first 6 characters are a fixed prefix and are cut off before Base64 decoding.
            // Input shorter than 6 characters throws instead of returning null.
            spreadJson = spreadJson.substring(6);
            final String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)));
            // Key order is kept twice over: OrderedField while parsing and an ordered
            // JSONObject(true) on output. Dropping either one lets key order change.
            LinkedHashMap<String, Object> orderedJsonObject = JSON.parseObject(ssjson, LinkedHashMap.class, Feature.OrderedField);
            object = new JSONObject(true);
            object.putAll(orderedJsonObject);
        }
        return object;
    }

    private void defautDistribu() {
        // Creates a default distribution only when this template has none. It needs the model's
        // "Entity" member tree row, and nothing is saved if that row is missing.
        QFilter qf = new QFilter("model", "=", getModelId()).and("template", "=", template.getId());
        DynamicObject dis = QueryServiceHelper.queryOne("bcm_distributionentity", "id", new QFilter[] { qf });
        if (dis == null) {
            QFilter orgqf = new QFilter("model", "=", getModelId()).and("number", "=", "Entity");
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] { orgqf });
            if (org != null) {
                DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
                dd.set("model", getModelId());
                dd.set("template", template.getId());
                dd.set("entity", org.get("id"));
                dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
                dd.set("effectway", DisEffectWayEnum.APPLY.getIndex());
                dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin", new Object[0]));
                SaveServiceHelper.save(new DynamicObject[] { dd });
            }
        }
    }

    /**
     * 动态模板与固定模板的区别
     */
    private TemplateTypeEnum findTemplateType(final SpreadManager spread) {
        TemplateTypeEnum type = TemplateTypeEnum.FIX;

        // 如果是动态模板，直接就是动态类型
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            type = TemplateTypeEnum.DYNA;
        }

        return type;
    }

    private void ScanSpreadMemberFill2TemplateModel(final SpreadManager spread, SpreadManager spreadCopy, TemplateModel temp) {
        TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
        // Scanning runs first. Afterwards, the integration entity rows for this template with org
        // 0 are deleted.
        service.scan();

        QFilter qf1 = new QFilter("template", "=", getTemplateModel().getId());
        QFilter qf2 = new QFilter("org", "=", 0);
        DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[] { qf1, qf2 });
    }

    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(col, row), false);
        // Exactly one dimension at the cell gets the single-member F7. Zero or several dimensions
        // open the member setting list instead.
        if (rowColDimList.size() == 1) {
            QFilter numberFilter = new QFilter("number", "=", rowColDimList.get(0).p2);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), dimObj.getLong("id"), "cellF7", null, true);
            f7.setCallBackClassName(this.getClass().getName());
            f7.setDisplayAllFyOrPeriodMemb(true);
            Map<String, Object> customData = new HashMap<String, Object>();
            customData.put("f7Click", "true");
            f7.setCustomData(customData);
            if (rowColDimList.get(0).p1.equals("bcm_periodmembertree")) {
            }

            if (rowColDimList.get(0).p1.equals("bcm_entitymembertree")) {
                customData.put("disableRateCls", true);
            }
            // Adjustment system variables are offered only for dimensions in the filter dimension
            // list.
            if (getFilterDimList().contains(rowColDimList.get(0).p2)) {
                f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            }
            f7.click();
        } else {
            openFormPage("bcm_template_membsetlist", "cellF7");
        }
    }

    /**
     * 显示公式编辑框，传入坐标，自行根据坐标获取公式
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        // Formula editing works on one cell only, so multi-cell selections are rejected first.
        if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择单个单元格", "MultiViewTemplateProcess_74", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Either cache entry can get past the first check, but the result depends only on the
        // mutex key. A cached lock without an old mutex key returns silently with no message.
        boolean success = false;
        String locked = this.getPageCache().get("pageCache_locked");
        String mutexKey = this.getPageCache().get("pageCache_oldMutexKey");
        if (locked != null || mutexKey != null) {
            success = mutexKey != null;
        }
        if (!success) {
            return;
        }
        String tab = getCurrentViewTab();
        if (!"tab_style".equals(tab)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页签不支持公式编辑。", "MultiViewTemplateProcess_40", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (this.getEffectiveSheet() != null && row >= 0 && col >= 0) {
            Cell cell = this.getEffectiveSheet().getCell(row, col);
            // The spread model is cached before returning so the rejected state is kept.
            String msg = checkCanAddFormula(row, col);
            if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);// 提示信息
                cacheSpreadModel();
                return;
            }
            String formula = cell.getFormula();
            // An empty cell has nothing to parse, so it goes straight to the formula picker.
            if (kd.bos.util.StringUtils.isEmpty(formula)) {
                showFormulaList(formula);
            } else {
                try {
                    // \p{C} strips control, format and other invisible characters before parsing.
                    // If parsing still fails, the message is shown and the row and column are
                    // cached anyway.
                    formula = formula.replaceAll("\\p{C}", "");// 移除特殊字符
                    Expression e = ExcelFormulaPaserHelper.parse(formula);
                    openFormulaEdit(e, formula);
                } catch (Exception ee) {
                    this.getView().showErrorNotification(ee.getMessage());
                }
            }
            // The callbacks use "sfr" and "sfc" to find the target cell. They are written only
            // when the sheet exists and both coordinates are non-negative.
            this.getPageCache().put("sfr", String.valueOf(row));
            this.getPageCache().put("sfc", String.valueOf(col));
        }
    }

    public void showFormulaList(String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    private void openFormulaEdit(Expression e, String formula) {
        // Binary expressions such as A+B have no single function to guide, so they use the generic
        // picker.
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            // Names are compared in lower case with Locale.ENGLISH so that locale-specific casing
            // cannot break matching.
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> {
                return selectedNodeNumber.equals(((String) f.get("number")).toLowerCase(Locale.ENGLISH));
            });

            // Only registered function formulas outside the ignore list get the guided editor with
            // the "setFormula" callback. Everything else opens the generic picker with the
            // "selectFormula" callback.
            if (exitformula && !FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));// 以小写的方式传递
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            } else {
                showFormulaList(formula);
            }
        } else {
            showFormulaList(formula);
        }
    }

    private void fillMember(String modelNumber, IDimMember m, MembSettingBaseDetail mbd, Map<String, Long> dimMemMap) {
        String dimNumber = m.getDimension().getNumber();
        if (mbd.getDimension().getNumber().equals(dimNumber)) {
            String memNumber = m.getNumber();
            // For the entity dimension, the parent-son number takes precedence when present, so
            // the lookup uses that combined number.
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && kd.bos.util.StringUtils.isNotEmpty(m.getPar_SonNum())) {
                memNumber = m.getPar_SonNum();
            }

            // The CURRENT system variable is not a stored member, so its fixed id is used instead
            // of a lookup.
            if (SystemVarsEnum.CURRENT.getNumber().equals(memNumber)) {
                dimMemMap.put(dimNumber, LongUtil.toLong(SystemVarsEnum.CURRENT.getId()));
            } else {
                dimMemMap.put(dimNumber, MemberReader.findMemberByNumber(modelNumber, dimNumber, memNumber).getId());
            }
        }
    }

    /**
     * 获取选中单元格的所有维度信息
     * 
     * @param entityList 实体维度名称
     * @param isOnCross : 是否在交叉点范围内,
     * @return 维度-成员信息MAP
     */
    private Map<String, Long> getSelectCellMembers(final List<String> entityList, boolean isOnCross) {
        Map<String, Long> dimMemMap = new HashMap<>(16);
        // Members and the cross serial are always read from the selection's start cell, even for a
        // multi-cell selection.
        List<IDimMember> members = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getMemberFromUserObject();
        String serial = (String) this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getUserObject("cross_nums", "");
        AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(getSelectorRect());
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        // Area path: every member of the start cell is matched against each row and column setting
        // by dimension number. A later match for the same dimension overwrites an earlier one.
        if (areaEntry != null && members != null && !isOnCross) {
            for (IDimMember m : members) {
                areaEntry.getRowDimEntries().forEach(r -> {
                    fillMember(modelNumber, m, r, dimMemMap);
                });
                areaEntry.getColDimEntries().forEach(c -> {
                    fillMember(modelNumber, m, c, dimMemMap);
                });
            }
        } else if (kd.bos.util.StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == entityList.size()) {
            SerialSpliter spliter = new SerialSpliter(serial);
            if (spliter.getPairs().size() == entityList.size()) {// 交叉点成员数量与实体数量一致
                for (int i = 0; i < entityList.size(); i++) {
                    String memNumber = spliter.getPairs().getPair(i).p2;
                    long id = 0;
                    if (SystemVarsEnum.CURRENT.getNumber().equals(memNumber)) {
                        id = LongUtil.toLong(SystemVarsEnum.CURRENT.getId());
                    } else {
                        id = MemberReader.findMemberByNumber(modelNumber, spliter.getPairs().getPair(i).p1, memNumber).getId();
                    }
                    dimMemMap.put(spliter.getPairs().getPair(i).p1, id);
                }
            }
        }
        return dimMemMap;
    }

    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(arg.getC(), arg.getR()), false);
        checkEntityExists(rowColDimList, arg.getR(), arg.getC());
        DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number", new QFilter[] { new QFilter("membermodel", "=", rowColDimList.get(0).p1),
                this.getQFilterByModelID(), new QFilter("number", "=", rowColDimList.get(0).p2) });
        IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
        // Existing members are cleared first. A fill-back with an empty number therefore leaves
        // the cell with no member.
        this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();// 清空用户对象
        if (!kd.bos.util.StringUtils.isEmpty(member.getNumber())) {
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }
        // The client is refreshed before the model is cached, and both happen whether or not a
        // member was added.
        invokeJsupdateCellValues(arg.getR(), arg.getC());
        cacheSpreadModel();
    }

    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);

        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(args.getC(), args.getR()), false);

        // A lookup needs exactly one dimension. Otherwise the error lists the member model of
        // every dimension found, which is an empty list for zero.
        if (!rowColDimList.isEmpty() && rowColDimList.size() == 1) {
            SpreadUtils.spreadF7lookUpData(this.getClientViewProxy(), "template_spread", rowColDimList.get(0).p1, rowColDimList.get(0).p2, args, getModelId());
        } else {
            List<String> entityList = new ArrayList<>(16);
            rowColDimList.forEach(tuple -> {
                entityList.add(tuple.p1);
            });
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到维度实体或存在多个维度的情况。%s", "MultiViewTemplateProcess_46", "fi-bcm-formplugin", new Object[0]), entityList.toString()));
        }
    }

}
