package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.ArrayListMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.adjust.CommonAdjustOrgScopeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.AdjustFormulaRegisterHelper;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustPaperTemplateCheckValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.poi.util.StringUtil;

/**
 * 分录模板编辑器
 **/
public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {

    /**
     * In-memory copy of the template model for the current request. It is filled lazily from the
     * page cache by getRptAdjustTemplateModel, swapped out by batchLoadAfterDimSettingSheet, and
     * has to be written back through cacheAdjustPaperTemplateModel or the next request will not
     * see the change.
     */
    private RptAdjustTemplateModel rptAdjustTemplateModel;
    /**
     * Page-cache key under which setOperationPerm stores "1" or "0"; getOperationPerm reads it and
     * also requires read-write data permission.
     */
    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    //表单成员F7变量名占位
    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    /**
     * Prefix shared by the dynamic F7 field keys and the header signs of dimension columns. Keys
     * come from sugarF7Key as entity number, '_' and dimension number, lowercased; for example
     * "bcm_accountmembertree" and "Account" give "bcm_accountmembertree_account".
     */
    protected static final String f7KeyPrefix = "bcm_";
    protected final static String SPREAD_KEY = "adjustreport";
    /**
     * Page-cache key read by getEffectRows; the stored value is a serialized list of row indexes.
     */
    protected static final String key_effectRow = "effectRow";
    private static final String ENTITY = "entity";
    /**
     * Page-cache key that holds the serialized RptAdjustTemplateModel between requests.
     */
    private static final String KEY_RPTADJUST_PARPER_TEMPLATE_MODEL = "rptadjust_parpertmp_model";
    // 执行顺序
    private static final String KEY_EXECUTE_ORDER = "rptadjust_execute_order";
    //公式选择器可选的公式
    private static final String[] formulaNumbers = {"acct", "acctcf", "acctage", "v", "bn", "getjlentry"};
    //模板适用情景参数
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
    private static final String SCENARIOSET = "scenarioset";
    private static final String CTR_EFFECTIVETEXT = "effectivetext";

    /**
     * Dimensions kept in the common area when a new template is set up, even if they have no
     * default member; initEmptyAdjustTemplateModel puts every other dimension without a default
     * member into a sheet column.
     */
    private static final List<String> commonDimNumList = Collections.unmodifiableList(Arrays.asList(
            DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.PROCESS.getNumber(),
            DimTypesEnum.DATASORT.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber(),
            DimTypesEnum.CURRENCY.getNumber()));

    /**
     * Dimensions skipped by the permission checks: checkCommDimDataPermStyle ignores them when it
     * scores common members, and the save validator receives the same set.
     */
    public static final Set<String> noCheckDimSet = Collections.unmodifiableSet(new HashSet<String>() {
        private static final long serialVersionUID = 1L;
        {
            //年， 期间 ， 情景，实体，不需要判断
            add("Year");
            add("Period");
            add("Scenario");
            add("Entity");
        }
    });
    /**
     * Runs at the start of every request. It registers the spread action service and the
     * after-event listeners, and it re-adds the dynamically created F7 fields to the entity type,
     * because only their keys survive in the page cache. Finally it marks the Entity field as a
     * single-member F7 whose selection may include non-leaf members.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, this.getSpreadDataModelService());

        initSpreadListener();
        bindCtrlMapping();

        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);

    }

    @Override
    public AdjustModel getAdjustModel() {
        return getRptAdjustTemplateModel();
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * Adds this editor's after-event handlers to the base ones. Single-value updates are handled
     * only when the column appears in the index map, that is, when it has a known header key. Bulk
     * value and bulk formula updates go to the base handler doDoAfterSpreadEventHandle instead,
     * and a typed formula is checked by dealFormulaCell without echoing it back to the view.
     */
    @Override
    protected void initSpreadListener() {
        super.initSpreadListener();
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            if (createOrGetIndexMap().containsValue(cell.getCol())) {
                // A failure is reported against the row rather than thrown, so one bad cell does
                // not abort the event. The column in the message is 1-based; a failure in column
                // index 3 is reported as 4.
                try {
                    handleUpdateValueEvent(cell);
                    dealSpecialCellValue(cell);
                    setModifyStatus(true);
                } catch (Throwable ex) {
                    getErrorCatcher().collectMsg(cell.getRow(), String.format(
                            ResManager.loadKDString("单元格%1$d更新失败，请检查:%2$s", "RptAdjustTemplateEditPlugin_1", "fi-bcm-formplugin", new Object[0]),
                            cell.getCol() + 1, AdjustmentServiceHelper.toString_Adj(ex)));

                }
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> doAfterSpreadEventHandle());
        registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> dealFormulaCell((Cell) e.getSource(), false));
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e -> {
            doAfterSpreadEventHandle();
            setModifyStatus(true);
        });
    }


    /**
     * Runs before a multi-cell update such as a paste. If the last update row reaches or passes
     * the sheet's row count, F7 styling is extended first; with 500 rows and a last row of 502,
     * repairSpreadStyle(500, 3) styles rows 500 to 502. After that, each non-formula cell in a
     * known column is written through the sheet handler with its current server-side value.
     */
    @Override
    protected void handleUpdateMulvalueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        super.handleUpdateMulvalueBeforeEvent(values);
        if (values.size() > 0) {
            int maxRowcount = getEffectiveSheet().getMaxRowCount();
            // The last map in the list is taken as the bottom row, so the client is expected to
            // send the cells in ascending row order.
            int endRow = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
            if (endRow >= maxRowcount){
                repairSpreadStyle(maxRowcount, endRow - maxRowcount + 1);
            }
        }

        for (LinkedHashMap<String, Object> map : values) {
            Cell cell = getEffectiveSheet().getCell((Integer) map.get("r") , (Integer) map.get("c"));
            if (createOrGetIndexMap().containsValue(cell.getCol()) && !cell.hasFormula()) {
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue(), true);
            }
        }
    }

    /**
     * Applies the member-F7 cell style to rc rows starting at row r in each column whose header
     * sign has the bcm_ prefix. The merge-node column is left out, and so are columns whose header
     * has no entity sign.
     */
    private void repairSpreadStyle(int r, int rc) {
        for (int i = 0; i < getEffectiveSheet().getMaxColumnCount(); i++) {
            Cell cell = getEffectiveSheet().getCell(0, i);
            if (cell == null || cell.getUserObject("entitysign") == null) {
                continue;
            }
            String sign = (String) cell.getUserObject("entitysign");
            if (StringUtils.isNotEmpty(sign) && sign.startsWith(f7KeyPrefix) && !"bcm_mergenode".equals(sign)) {
                getAdjustSheetHandler().setCellF7Style(r, cell.getCol(), rc, 1,0,0);
            }
        }
    }

    @Override
    protected void handleDealCol2RowBeforeEvent(NotifyEvent e) {
        super.handleDealCol2RowBeforeEvent(e);
    }

    /**
     * When the column-to-row action is not cancelled, it pulls the formulas of the moved cells
     * back from the client and restyles the affected block. The block starts at the first
     * operation row, and its height is the number of operation rows.
     */
    @Override
    protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
        super.handleDealCol2RowAfterEvent(e);
        if (!e.isCancel()) {
            updateFrontFormulaToData();
            repairSpreadStyle((((AskExcuteInfo) e.getSource()).getOperationdata()).get(0), ((AskExcuteInfo) e.getSource()).getOperationdata().size());
        }

    }

    /**
     * Asks the client for every formula on sheet index 0. The client answers through invokeAction
     * with the method name updateFormula, so the formulas reach the server model only in a later
     * request.
     */
    private void updateFrontFormulaToData() {
        Map<String, String> params = new HashMap<>(4);
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
        SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), SPREAD_KEY, params);
    }

    /**
     * Callback for updateFrontFormulaToData. The payload is a compressed string that expands to a
     * JSON array of entries holding row, column and formula. Each formula is written into sheet 0
     * of the server model, and the model is then cached. A payload that is not a string, or that
     * is empty, is ignored.
     */
    public void updateFormula(Object formulaJson) {
        if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
            JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            Sheet sheet = getSpreadModel().getBook().getSheet(0);
            for (int i = 0; i < objArray.size(); i++) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
            }
            cacheSpreadModel();
        }
    }

    /**
     * Checks and normalises a formula cell. In a known column, only debit, credit and
     * calculatecontent may hold a formula. Any BN call found in the parsed expression marks the
     * cell as a balance line and reduces its formula to =BN(). When a formula lands in debit or
     * credit, the opposite amount cell is cleared. needUpdateView is true when the formula came
     * from a dialog rather than from typing in the client, so the client has to be told about it.
     */
    private void dealFormulaCell(Cell cell, boolean needUpdateView) {
        if (!cell.hasFormula()) {
            return;
        }
        String formula = cell.getFormula();
        try {
            final Integer creIndex = createOrGetIndexMap().get("credit");
            final Integer deIndex = createOrGetIndexMap().get("debit");
            final Integer calIndex = createOrGetIndexMap().get("calculatecontent");

            // Columns that are not in the index map pass this check, because the exception is
            // thrown only for known columns other than the three formula columns.
            if (!(calIndex == cell.getCol() || creIndex == cell.getCol() || deIndex == cell.getCol())
                    && createOrGetIndexMap().containsValue(cell.getCol())
            ) {
                throw new KDBizException(ResManager.loadKDString("数据区域只有借贷方允许录入公式。", "RptAdjustTemplateEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
            // Old member bindings and flags are dropped first, so that a cell which used to hold a
            // BN formula loses the balance-line flag unless the new formula contains BN as well.
            cell.clearAllUserObject();

            // The walk serves only to visit the nodes, and each node is returned unchanged. BN is
            // matched without regard to case, so bn() or Bn() also mark the row as a balance line.
            AdjustFormulaParseHelper.walkExpress(ExcelFormulaPaserHelper.parse(formula), p -> {
                if (p instanceof FunctionExpr) {
                    String funcName = ((FunctionExpr) p).getFuncionName();
                    if ("BN".equalsIgnoreCase(funcName)) {
                        cell.setUserObject("isBlanceLine", "1");
                    }
                }
                return p;
            });

            if (cell.getUserObject().containsKey("isBlanceLine")) {
                getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), "=BN()");
            } else if (needUpdateView) {
                getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), formula);
            }
            // 录入公式后清空另一方的值和公式
            if (creIndex == cell.getCol() || deIndex == cell.getCol()) {
                Integer clearCol = cell.getCol() == creIndex ? deIndex : creIndex;
                getAdjustSheetHandler().setCellValue(cell.getRow(), clearCol, null);
                getAdjustSheetHandler().setFormula(cell.getRow(), clearCol, null);
            }
        } catch (Throwable e) {
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("公式%s不合法解析失败已自动清空，请检查。", "RptAdjustTemplateEditPlugin_4", "fi-bcm-formplugin", formula));
        }
    }

    /**
     * Shows or hides the lower panel of splitcontainerap2. When the panel is shown, the embedded
     * template page is opened again inside it.
     */
    private void setReportPanel(boolean isHidden) {
        SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
        bottomTemplate.hidePanel(SplitDirection.down, isHidden);
        if (!isHidden) {
            showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        }
    }

    /**
     * Supplies the control for dynamic F7 fields with the bcm_ prefix. The dimension number is the
     * text after the last underscore, and it is looked up in the cached key map to get the
     * dimension id; an id of 0 aborts with an exception. For the audit-trail field, the custom
     * data lists the leaf members whose datasource is 3 together with all their ancestors. Before
     * the control is returned, the filter is set from getDimQFilter with row -1, so no row-based
     * account validity is applied.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith(f7KeyPrefix)) {
            String dimNum = splitDimNumByF7key(ctrlKey);
            Map<String, Object> f7map = SerializationUtils.fromJsonString(this.getPageCache().get(f7MapCACHEKEY), Map.class);
            long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            if (dimId == 0L)
                throw new KDBizException("not found dimension number ->" + dimNum);

            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, ctrlKey, this, false, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
            if (ctrlKey.equals("bcm_audittrialmembertree_audittrail")) {
                QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
                qf.and("isleaf", "=", "1");
                qf.and("datasource", "=", "3");
                sf7.setCustomFilter(qf);
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree", "id,parent", qf.toArray());
                List<Long> idList = new ArrayList<>(10);
                if (null != data && data.size() > 0) {
                    for (DynamicObject datum : data) {
                        getALLParent(idList, datum);
                    }
                }
                Map<String, Object> customParam = new HashMap<>(16);
                // getALLParent can add the same id more than once, for example a parent shared by
                // two leaves, so the ids pass through a set before they go into the custom data.
                Set<Long> result = new HashSet<>(idList);
                customParam.put("fifterId", new ArrayList<>(result));
                customParam.put("ifFifterDataSource", "true");
                sf7.setCustomData(customParam);
            }
            sf7.setCustomFilter(getDimQFilter(-1, dimNum, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum)));
            sf7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustTemplateEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
            e.setControl(sf7);
        }
    }


    /**
     * Walks up the audit-trail tree from one member and adds each id and each non-zero parent id.
     * Every parent is also added again as the id of the next level, and each level costs one
     * query. The walk stops at a parent of 0, so a chain of three members performs two lookups.
     */
    private void getALLParent(List<Long> idList, DynamicObject data) {
        Long id = data.getLong("id");
        Long parentId = data.getLong("parent");
        idList.add(id);
        if (parentId != 0) {
            idList.add(parentId);
            QFilter qf = new QFilter("id", "=", parentId);
            DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", qf.toArray());
            getALLParent(idList, parentData);
        }

    }

    /**
     * Fills the model and the header fields, registers the custom formulas and opens the embedded
     * template page. A new template then gets its dimension layout, and finally the F7 panel, the
     * sheet and the permission styling are built. isInitPage is true only during this sequence.
     * For an existing template, the modify flag is reset at the end, because the initial writes
     * would otherwise leave it set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        /*
          创建Spread
         */
        isInitPage = true;
        setDefaultValue();
        registerFormula();
        showFromView("bottom_template", "bcm_adjusttemplate_tmp");
        if (isAddNew()) {
            initEmptyAdjustTemplateModel();
        }
        initPage();
        refreshSheetStyle();
        if (!isAddNew()) {
            setModifyStatus(false);
        }
        isInitPage = false;

    }

    /**
     * Hides the paste, insert and rich-text items of the context menu except paste formula, paste
     * values with formatting and paste formula with formatting, which are sent with the hide flag
     * false. It then asks the client to lock the cells that are marked as locked.
     */
    private void hideContextMenuItems() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeLockLockCells(getClientViewProxy(), getSpreadKey());

    }


    private void registerFormula() {
        //注册通用的公式
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), SPREAD_KEY, AdjustFormulaRegisterHelper.getRegisterFormulaList(getModelId()));

    }

    /**
     * For a new template, every header value comes from the show parameters: the status is fixed
     * to "0" (draft), a fresh group id is generated, and the template type is derived from the
     * catalog's long number. A missing catalog, or a catalog of 0, stops the form. For an existing
     * template, the record named by template_id is loaded, and its stored sheet data and execute
     * order are put into the page cache. Both paths then copy the model into the form fields and
     * cache the model.
     */
    protected void setDefaultValue() {
        if (isAddNew()) {
            getRptAdjustTemplateModel().setBussnesstype((String) getFormCustomParam("bussnesstype"));
            // The process number comes from the business type; bussnesstype must therefore name a
            // known BusinessTypeEnum value.
            getRptAdjustTemplateModel().setProcess(BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype()).getProcessNumber());
            getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(JournalTypeEnum.NORMAL.getKey()));
            getRptAdjustTemplateModel().setModelId((Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // 必定是草稿状态
            getRptAdjustTemplateModel().setStatus("0");
            getRptAdjustTemplateModel().setName((String) this.getFormCustomParam("name"));
            getRptAdjustTemplateModel().setNumber((String) this.getFormCustomParam("number"));

            // 链接生单类型
            getRptAdjustTemplateModel().setLinkCreateType((String) getFormCustomParam("linkcreatetype"));
            // 设置平衡方式参数
            getRptAdjustTemplateModel().setBalancetype(Integer.parseInt((String) this.getFormCustomParam("balancetype")));
            // 设置分组id
            getRptAdjustTemplateModel().setGroup(GlobalIdUtil.genGlobalLongId());
            JSONObject permClass = (JSONObject) getFormCustomParam("permclass");
            if (permClass != null)
                getRptAdjustTemplateModel().setPermClass(permClass);

            Long templatecatalog = (Long) this.getFormCustomParam("templatecatalog");
            if ((templatecatalog == null) || (templatecatalog == 0))
                throw new KDBizException(ResManager.loadKDString("模板分类不存在。", "RptAdjustTemplateEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalog, catalog.getDataEntityNumber());
            catalog.setId(templatecatalog);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            getRptAdjustTemplateModel().setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            getRptAdjustTemplateModel().setTemplateCatalog(catalog);
            getRptAdjustTemplateModel().setMultiplecurrency((String) this.getFormCustomParam("multiplecurrency"));
            // A missing foreign-currency parameter is stored as 0.
            Long foreigncurrency = LongUtil.toLong(this.getFormCustomParam("foreigncurrency"));
            getRptAdjustTemplateModel().setCvtBeforeCurrencyId(foreigncurrency == null ? 0 : foreigncurrency);
            Object tmplSceneStr = this.getView().getFormShowParameter().getCustomParam(TMPL_SCENE_CACHE);
            if (Objects.nonNull(tmplSceneStr)) {
                // The scene arrives as a serialized string; once deserialized, its "name" entry is
                // shown in the scenarioset field.
                Map<String, Object> tmplScene = (Map<String, Object>) this.deSerializedBytes(tmplSceneStr.toString());
                if (tmplScene != null) {
                    getRptAdjustTemplateModel().setTmplScene(tmplScene);
                    getModel().setValue(SCENARIOSET, tmplScene.get("name"));
                }
            }
            // 带入已选的有效期间
            getRptAdjustTemplateModel().setEffectiveText((String) this.getView().getFormShowParameter().getCustomParam("effectivetext"));
            Object effectDataObj = this.getView().getFormShowParameter().getCustomParam("effectivedata");
            if (effectDataObj != null && StringUtils.isNotEmpty(effectDataObj.toString())) {
                // Effective data is a map from a key to sets of member ids, and it is only set
                // when the parameter is present and not blank.
                getRptAdjustTemplateModel().setEffectiveData((Map<String, Set<Long>>) ObjectSerialUtil.deSerializedBytes(effectDataObj.toString()));
            }
        } else {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(this.getFormCustomParam("template_id"), "bcm_papertemplate");
            getRptAdjustTemplateModel().loadDynaObj2Model(dy);
            Map<String, Object> tmplScene = getRptAdjustTemplateModel().getTmplScene();
            if (tmplScene != null) {
                getModel().setValue(SCENARIOSET, tmplScene.get("name"));
            }
            // The stored sheet data is placed under the shared spread-model cache key, so the
            // effective sheet built later in this request starts from what was saved.
            getPageCache().put(KEY_SPREAD_MODEL, getRptAdjustTemplateModel().getData());
            if (dy.get("executeorder") != null) {
                // A stored execute order of 10.00, for example, is cached as "10", and actionSave
                // later writes it back as 10.
                getPageCache().put(KEY_EXECUTE_ORDER, dy.getBigDecimal("executeorder").stripTrailingZeros().toString());
            }
            getModel().setValue("adjustcatalog", getRptAdjustTemplateModel().getAdjustCatalogId());
        }
        getModel().setValue("model", getRptAdjustTemplateModel().getModelId());
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getRptAdjustTemplateModel().getModelId()));
        // 业务类型需要回显名称
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(getRptAdjustTemplateModel().getModelId());
        getModel().setValue("bussnesstype", getRptAdjustTemplateModel().getBussnesstype());
        getModel().setValue("businesstypetext", bizTypeShow.get(getRptAdjustTemplateModel().getBussnesstype()));
        getModel().setValue("name", getRptAdjustTemplateModel().getName());
        getModel().setValue("number", getRptAdjustTemplateModel().getNumber());
        getModel().setValue("balancetype", getRptAdjustTemplateModel().getBalancetype());
        getModel().setValue("balancetext", BalanceTypeEnum.getEnumByIndex(getRptAdjustTemplateModel().getBalancetype()).getName());

        getModel().setValue("linkcreatetype", getRptAdjustTemplateModel().getLinkCreateType());
        getModel().setValue("journaltype", getRptAdjustTemplateModel().getJournaltype());
        getModel().setValue("description", getRptAdjustTemplateModel().getDescription());
        getModel().setValue("multiplecurrency", getRptAdjustTemplateModel().getMultiplecurrency());
        getModel().setValue("foreigncurrency", getRptAdjustTemplateModel().getCvtBeforeCurrencyId());
        getModel().setValue("effectivetext", getRptAdjustTemplateModel().getEffectiveText());
        if (getRptAdjustTemplateModel().getPermClass() != null)
            getModel().setValue("permclass", ((JSONObject) getRptAdjustTemplateModel().getPermClass()).get("id"));

        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("通用分录模板-%s", "RptAdjustTemplateEditPlugin_7", "fi-bcm-formplugin", new Object[]{getRptAdjustTemplateModel().getName()})));
        // The model is cached last, so later requests see every value set above.
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());

    }

    /**
     * Sets up the dimension layout of a new template from every dimension in the model's scheme.
     * Account, Entity, and any dimension that has no default member ("0") and is not one of the
     * common dimensions become sheet columns; the rest become common entries. An unknown business
     * type stops with an exception.
     */
    private void initEmptyAdjustTemplateModel() {
        final BusinessTypeEnum bussEnum = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
        if (bussEnum == null) {
            throw new KDBizException(ResManager.loadKDString("业务类型不能为空。", "RptAdjustTemplateEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        RptAdjustTemplateModel temp = getRptAdjustTemplateModel();
        SchemeContext dimSctx = new SchemeContext(temp.getModelId());
        String modelNum = MemberReader.findModelNumberById(temp.getModelId());
        dimSctx.getDimensions().forEach(dim -> {
            Pair<Boolean, String> dimSet = queryUserDefineDimSet(dim.getNumber());
            // 科目、实体放在分录区域，未设置默认成员的维度除通用维度外也放在分录区域
            if ("Account".equals(dim.getNumber())
                    || "Entity".equals(dim.getNumber())
                    || "0".equals(dimSet.p2)
                    && !commonDimNumList.contains(dim.getNumber())) {
                temp.getSpreadDimensionEntries().add(AdjustModelUtil.createSpreadEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject()));
            } else {
                // Year, Scenario and Period get no member. Process takes the process member of the
                // business type. Currency takes DC for the RADJ business type and EC otherwise.
                // Every other dimension takes the default member id returned by the rule lookup.
                Long memId = null;
                switch (dim.getNumber()) {
                    case "Year":
                    case "Scenario":
                    case "Period":
                        break;
                    case "Process":
                        memId = MemberReader.findProcessMemberByNum(modelNum, bussEnum.getProcessNumber()).getId();
                        break;
                    case "Currency":
                        memId = MemberReader.findCurrencyMemberByNum(modelNum, BusinessTypeEnum.RADJ == bussEnum ? "DC" : "EC").getId();
                        break;
                    default:
                        //规则带出来的成员
                        memId = LongUtil.toLong(dimSet.p2);
                        break;
                }
                temp.getCommDimensionEntries().add(AdjustModelUtil.createCommomEntry(temp, dim.getEntity(), dim.getName(), dim.getSeq(), dim.getDynamicObject(), memId));

            }
        });
        cacheAdjustPaperTemplateModel(temp);
    }

    /**
     * 初始化页面
     */
    protected void initPage() {
        this.initCommonF7();
        refreshSpreadData();
    }

    /**
     * 初始化通用F7
     */
    protected void initCommonF7() {
        // 初始化F7视图
        this.initPageViewPanel();

        bindCtrlMapping();

        // 设置默认选择成员(DefaultSelectedDimMember)
        this.initDefaultFirstMemberFromModel();

    }

    /**
     * 初始化single F7的视图框
     */
    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);

        // 添加F7
        this.addF7Items((ContainerAp) fieldsetpanelap, this.getRptAdjustTemplateModel(), false);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());

        //将新加的F7对应的字段放在cache里面
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith(f7KeyPrefix)) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
        getView().updateView("fieldsetpanelap");
    }

    /**
     * Adds one F7 field for each common dimension, skipping the merge node, and skipping the
     * intercompany dimension when the model has no IC entities. The locked parameter applies to
     * one field at a time: it is set when the dimension is in the process's locked list, and
     * cleared as soon as the lock has been written, so the following field is not locked by it.
     * The lowercase dimension number to dimension id map is rebuilt here and replaces the cached
     * one.
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, RptAdjustTemplateModel amodel, boolean locked) {
        // 添加单个F7
        BasedataField basedata = null;
        Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());
        String process = getRptAdjustTemplateModel().getProcess();
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(process);
        for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
            if ("bcm_mergenode".equals(e.getNumber())) {
                continue;
            }
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) &&
                    !QueryDimensionServiceHelper.checkIcEnt(getRptAdjustTemplateModel().getModelId())) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            basedata = new BasedataField();
            //f7不能查看详情
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                locked = true;
            }
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber().toLowerCase()));
            f7Field.setLabelDirection("h");
            f7Field.setField(basedata);
            f7Field.setQuickAddNew(false);
            f7Field.setFieldTextAlign("left");
            f7Field.setAlignSelf("left");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("10px");
            margin.setRight("0px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            if (locked) {
                f7Field.setLock("new,edit,view");
                locked = false;
            }
            // When the rule lookup returns true in its first value, the field's visible attribute
            // is set to an empty string.
            if (queryUserDefineDimSet(e.getDimension().getNumber()).p1) {
                f7Field.setVisible("");
            }
            basedata.setDisplayProp("name,number");
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField(basedata);
            // 构建各个维度的值
            f7KeyValueMap.put(e.getDimension().getNumber().toLowerCase(), e.getDimension().getId());
            pageviewpanel.getItems().add(f7Field);
        }
        getPageCache().put(f7MapCACHEKEY, SerializationUtils.toJsonString(f7KeyValueMap));
    }

    /**
     * A clone of the original entity type is handed to the model, so that the F7 properties added
     * by bindCtrlMapping are attached to this page's copy and not to the shared metadata.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    //把缓存中记录的F7字段补充到主实体上
    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) return;

        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (props.containsKey(field)) continue;
            DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
        }

    }

    /**
     * Puts the stored common members into the F7 fields. Scenario, Year and Period members are
     * dropped, and so are non-leaf members. A shared member outside the entity tree is replaced by
     * its base member. Members are changed only in the in-memory model at this point, and errors
     * collected along the way are shown by afterCollectError at the end.
     */
    private void initDefaultFirstMemberFromModel() {
        for (CommDimensionEntry e : getRptAdjustTemplateModel().getCommDimensionEntries()) {
            //过滤没启用集团内交易的维度
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) &&
                    !QueryDimensionServiceHelper.checkIcEnt(getRptAdjustTemplateModel().getModelId())) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            // 编辑的情况下才带出成员
            if (e.getMember() != null) {
                if(Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),
                        DimTypesEnum.YEAR.getNumber(),
                        DimTypesEnum.PERIOD.getNumber()).contains(e.getDimension().getNumber())){
                    //情景 期间  年重置即可，不默认带入
                    e.setMember(null);
                    continue;
                }
                IDNumberTreeNode tree = MemberReader.findMemberById(this.getRptAdjustTemplateModel().getModelId(),
                        entityNum, e.getMember().getId());
                // 非明细成员不带出
                if (!tree.isLeaf()) {
                    e.setMember(null);
                    continue;
                }
                // 共享成员且不是组织维度时，取其基础成员
                if (tree.isShare() && !"bcm_entitymembertree".equals(entityNum)) {
                    tree = tree.getBaseTreeNode();
                }
                DynamicObject memberDyna = BusinessDataServiceHelper.loadSingle(tree.getId(), entityNum, "id,name,number");
                this.getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
            }

        }
        this.getView().updateView("fieldsetpanelap");
        afterCollectError();
    }


    /**
     * Chooses how the client sheet is built. When spread JSON exists, it is sent as it is, and
     * columns missing from older templates are added. When only data exists, every cell of the
     * server sheet is replayed to the client, the header row is coloured and locked, and dimension
     * columns get F7 styling over at least 500 rows and a width of 150. When neither exists, a
     * fresh header is built. In every case the Entity column is then hidden and text formatting is
     * applied.
     */
    protected void refreshSpreadData() {
        String sjs = getRptAdjustTemplateModel().getSpreadJson();
        String data = getRptAdjustTemplateModel().getData();
        if (StringUtils.isEmpty(sjs)) {
            int maxRow = Math.max(getEffectiveSheet().getMaxRowCount(), 500);
            if (StringUtils.isNotEmpty(data)) {
                getEffectiveSheet().iteratorCells(cell -> {
                    if (cell.hasFormula())
                        getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), cell.getFormula());
                    else
                        getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
                });
                int maxCol = getAdjustSheetHandler().getCurrentMaxCol() + 1;
                getAdjustSheetHandler().setCellColorStyle(0, 1, 0, maxCol, "#b2b2b2", 1);
                getAdjustSheetHandler().setCellLock(0, 1, 0, maxCol);
                createOrGetIndexMap().forEach((key, col) -> {
                    // Only index-map keys that are dimension numbers of the scheme get the F7
                    // style; groupnum, description, debit, credit and calculatecontent do not.
                    if (getCtx().getSctx().getNumberMap().containsKey(key)) {
                        getAdjustSheetHandler().setCellF7Style(1, col, maxRow, 1, 0, 0);
                        getAdjustSheetHandler().setColumnWidth(col, 150);
                    }
                });
            } else {
                buildSpreadHead(maxRow);
            }
        } else {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, sjs);
            repaireHistoryCellModel();
        }
        if (createOrGetIndexMap().containsKey("Entity")) {
            getAdjustSheetHandler().setColumnVisible(new int[]{createOrGetIndexMap().get("Entity")}, false);
        }
        formatCells(getAdjustModel());
        getView().updateView("fieldsetpanelap");
    }

    /**
     * 格式化单元格列
     * 设置文本格式
     * @param adjust
     */
    private void formatCells(AdjustModel adjust) {
        this.indexMap = null;
        final Map<String, Integer> indexMap = createOrGetIndexMap();
        Integer startCol = indexMap.get("description");
        Integer size = adjust.getSpreadDimensionEntries() == null ? 0 : adjust.getSpreadDimensionEntries().size();

        int endCol = startCol + size - 1;
        //最大行数 2000
        int maxrow = 2000;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), SPREAD_KEY);
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, startCol, maxrow, endCol,styleMap);

        if (indexMap.containsKey("calculatecontent")) {
            invoker.setStyle(0, indexMap.get("calculatecontent"), maxrow, 1,styleMap);
        }

    }

    /**
     * Brings older saved layouts up to date. When there is no description column, the group-number
     * and description columns are inserted at indexes 1 and 2 and their header cells are coloured.
     * When there is no calculatecontent column, it is added at col plus the handler's current
     * maximum column, so the offset includes the two columns added just above when that branch
     * ran.
     */
    private void repaireHistoryCellModel() {
        int col = 0;
        if (!createOrGetIndexMap().containsKey("description")) {
            getAdjustSheetHandler().addColumn(++col, "groupnum", ResManager.loadKDString("分组号", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin", new Object[0]), false, null, true);
            getAdjustSheetHandler().addColumn(++col, "description", ResManager.loadKDString("摘要", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin", new Object[0]), false, null, true);
            getAdjustSheetHandler().setCellColorStyle(0, 1, 1, 2, "#b2b2b2", 1);
        }
        if (!createOrGetIndexMap().containsKey("calculatecontent")) {
            col += getAdjustSheetHandler().getCurrentMaxCol();
            getAdjustSheetHandler().addColumn(col, "calculatecontent", ResManager.loadKDString("备注", "RptAdjustTemplateEditPlugin_47", "fi-bcm-formplugin", new Object[0]), false, null, true);
            getAdjustSheetHandler().setCellColorStyle(0, 1, col, 1, "#b2b2b2", 1);
        }
        getAdjustSheetHandler().invokeCommands();
    }

    /**
     * 构建参数模型的样式，动态构造spreadjson
     *
     * @param maxRow
     */
    private void buildSpreadHead(int maxRow) {
        // 样式
        getAdjustSheetHandler().setMaxRow(maxRow);
        getAdjustSheetHandler().addColumnAutoCalColNum("groupnum", ResManager.loadKDString("分组号", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin", new Object[0]), false, null);
        getAdjustSheetHandler().addColumnAutoCalColNum("description", ResManager.loadKDString("摘要", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin", new Object[0]), false, null);
        getRptAdjustTemplateModel().getSpreadDimensionEntries().forEach(spreadDim -> {
            getAdjustSheetHandler().addColumnAutoCalColNum(spreadDim.getNumber(), spreadDim.getName(), false, spreadDim.getDimension());
            if ("Entity".equals(spreadDim.getDimension().getNumber())) {
                getAdjustSheetHandler().setColumnF7Style(getAdjustSheetHandler().getCurrentMaxCol(), 1, 1, 0);
            }
        });
        // 借贷方
        getAdjustSheetHandler().addColumnAutoCalColNum("debit", (isMultipleCurrency() ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("借方", "RptAdjustTemplateEditPlugin_13", "fi-bcm-formplugin")), false, null);
        getAdjustSheetHandler().addColumnAutoCalColNum("credit", (isMultipleCurrency() ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("贷方", "RptAdjustTemplateEditPlugin_14", "fi-bcm-formplugin")), false, null);
        // 备注
        getAdjustSheetHandler().addColumnAutoCalColNum("calculatecontent", ResManager.loadKDString("备注", "RptAdjustTemplateEditPlugin_47", "fi-bcm-formplugin"), false, null);
        // 表头着色并锁定
        int maxCol = getAdjustSheetHandler().getCurrentMaxCol() + 1;
        getAdjustSheetHandler().setCellColorStyle(0, 1, 0, maxCol, "#b2b2b2", 1);
        getAdjustSheetHandler().setCellLock(0, 1, 0, maxCol);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, AdjustModelUtil.getEmptyJson(maxRow, getAdjustSheetHandler().getCurrentMaxCol() + 5));
    }

    /**
     * 是否启用币别折算
     *
     * @return
     */
    private boolean isMultipleCurrency() {
        return "1".equals(getRptAdjustTemplateModel().getMultiplecurrency());
    }

    /**
     * Opens the member picker for a dimension cell. A Process column uses the form's own Process
     * basedata control with a filter for that row. Other dimensions open a single-member F7 under
     * the action id "cellF7", and closedCallBack writes its result into the cell. Columns whose
     * header has no dimension are ignored.
     */
    @Override
    public void spreadF7Click(int row, int col) {
        Cell header = getHeader(col);
        if (null == header || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        final String dimNum = header.getDimensions().get(0).getNumber();
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
        if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
            BasedataEdit bs = getControl(dimNum);
            bs.addBeforeF7SelectListener(this);
            bs.setQFilter(getDimQFilter(row, dimNum, entity));
            bs.click();
        } else {
            final BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), MemberReader.getDimensionIdByNum(this.getModelId(), dimNum), "cellF7", null, true, AdjustDimRedirectHelper.getSingeF7Type(dimNum));
            f7.setCallBackClassName(this.getClass().getName());
            f7.setF7title(ResManager.loadKDString("成员选择_%s", "RptAdjustTemplateEditPlugin_15", "fi-bcm-formplugin", new Object[]{dimNum}));
            f7.setDisplayAllFyOrPeriodMemb(true);
            f7.setCustomFilter(getDimQFilter(row, dimNum, entity));
            // Only the MyCompany dimension is offered the adjustment system variables as choices.
            if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum))
                f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
            f7.click();
        }

    }

    /**
     * Answers the client's type-ahead lookup for a dimension cell. For the Entity column it
     * returns the organisation-scope options of the business type's process, each as [key, key,
     * text]. For other columns it returns up to 10 non-shared members whose number contains the
     * typed text, limited by the row filter and by the user's permission filter, each as [id,
     * number, name].
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Cell header = getHeader(args.getC());
        if (null == header || CollectionUtils.isEmpty(header.getDimensions())) {
            return;
        }
        final String dimNum = header.getDimensions().get(0).getNumber();
        String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
        Map<String, Object> data = new HashMap<>(16);
        List<Object> arrs = new ArrayList<>(10);
        if ("Entity".equals(dimNum)) {
            BusinessTypeEnum bussType = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
            if (bussType != null) {
                CommonAdjustOrgScopeEnum.createOrgScopeEnum(bussType.getProcessNumber()).forEach(enumvalue -> {
                    List<Object> arr = new ArrayList<>();
                    arr.add(enumvalue.getKey());
                    arr.add(enumvalue.getKey());
                    arr.add(enumvalue.getText());
                    arrs.add(arr);
                });
            }
        } else {
            QFBuilder detailFilter = new QFBuilder();
            detailFilter.add(getDimQFilter(args.getR(), dimNum, entity));
            detailFilter.and("storagetype", "not in", StorageTypeEnum.SHARE.index);
            if (StringUtils.isNotEmpty(args.getValue())) {
                detailFilter.and("number", "like", "%" + args.getValue().trim() + "%");
            }
            //过滤条件包含权限过滤
            QFilter filtpermisson = SpreadUtils.getPermissonFilter(entity, dimNum, getModelId());
            detailFilter.add(filtpermisson);

            try (final DataSet ds = QueryServiceHelper.queryDataSet("", entity, "id,number,name", detailFilter.toArray(), null, 10)) {
                ds.forEachRemaining(row -> {
                    List<Object> arr = new ArrayList<>();
                    arr.add(row.getString("id"));
                    arr.add(row.getString("number"));
                    arr.add(row.getString("name"));
                    arrs.add(arr);
                });
            }
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        this.getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[]{data});
    }

    /**
     * Builds the member filter for a dimension in a given row. User-defined dimensions are limited
     * to their own dimension number only when r is 0 or more. AuditTrail keeps datasource 3.
     * Currency is limited to EC outside the RAdj process. Account excludes members that are both
     * leaf and calculated. Finally, the row's account validity list is applied when it is not
     * empty; with r = -1, as in onGetControl, no row rules apply.
     */
    private QFilter getDimQFilter(int r, final String dimNum, final String entityNumber) {
        QFilter detailFilter = new QFilter("model", "=", getModelId());
        if ("bcm_userdefinedmembertree".equals(entityNumber) && r >= 0) {
            detailFilter.and("dimension.number", "=", dimNum);
        }
        if (dimNum.equals("AuditTrail")) {
            detailFilter.and("datasource", "=", "3");
        } else if (dimNum.equals("Currency")) { //对借贷方的币别过滤
            if (!"RAdj".equals(getRptAdjustTemplateModel().getProcess())){
                detailFilter.and("number", "=", "EC");
            }
        } else if ("bcm_accountmembertree".equals(entityNumber)) {
            detailFilter.and(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
        }

        //按行内科目的维度有效性过滤
        List<Long> dimVal = getAccountDimValMapWithRowIndex(r, dimNum);
        if (!dimVal.isEmpty())
            detailFilter.and(new QFilter("id", "in", dimVal));
        return detailFilter;
    }

    /**
     * Handles the returnEntry message. Its first parameter is a map of entries, each a map from
     * column key to value, and these are inserted into the sheet.
     */
    @Override
    public void dealMsg(CommandParam com) {
         if ("returnEntry".equals(com.getOperation())) {
            Object paramObj = com.getParam().get(0);
             Map<String, Map<String, Object>> entryList = (Map<String, Map<String, Object>>) paramObj;
            addEntryToReport(entryList);
        }
    }

    /**
     * 值是单条Map<key,value> , key 对应表格中第一行的列标识
     *
     * @param entryList
     */
    protected void addEntryToReport(Map<String, Map<String, Object>> entryList) {
        Sheet sheet = getEffectiveSheet();
        if (entryList.size() > 0) {
            if (!checkIfSpreadCanBeInput(1))
                return;
            Map<String, Integer> indexmap = createOrGetIndexMap();
            int beginRow = getSelectorStartRow() + 1;
            // 插入空行等待填入数据
            insertSpaceRow(sheet, beginRow, entryList.size());
            for (final Object obj : entryList.values()) {
                Map<String, Object> map = (Map<String, Object>) obj;
                for (final Map.Entry<String, Object> entry : map.entrySet()) {
                    final String key = entry.getKey();
                    if (!indexmap.containsKey(key))
                        continue;
                    Cell cell = sheet.getCell(beginRow, indexmap.get(key));
                    cell.setValue(map.get(key));
                    handleUpdateValueEvent(cell);
                }
                beginRow++;
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustTemplateEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Default organisation scope for a new row: BASE when the business type's process is a related
     * process, SELF otherwise.
     */
    private String gainEntityDefaultValue() {
        BusinessTypeEnum buss = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
        // 录入分录 默认带出 “ 下级组织及本身
        return OrgRelaProcessMembPool.isRelaProcess(buss.getProcessNumber()) ? CommonAdjustOrgScopeEnum.BASE.getKey() : CommonAdjustOrgScopeEnum.SELF.getKey();
    }

    /**
     * 在指定的行上插入rowCount行。
     *
     * @param sheet
     * @param rowNumber
     * @return
     */
    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        setSelectCell(rowNumber + insertCount - 1, getSelectorStartCol(), 1, 1);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), SPREAD_KEY, map);

        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < rowNumber + insertCount; i++)
            nums.add(i);
        setF7Cell(nums);
        // 背景
        SearchHelper.setCellBackColor(this.getClientViewProxy(), SPREAD_KEY, rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(this.getClientViewProxy(), SPREAD_KEY, rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");

        Integer currIndex = indexMap.get("Currency");
        if (currIndex != null && !"RAdj".equals(getRptAdjustTemplateModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), SPREAD_KEY, Collections.singletonList(cel));
        }
        return insertCount;
    }

    private void setSelectCell(int row, int col, int rc, int cc) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), SPREAD_KEY, params);
    }

    /**
     * 查缓存获得
     *
     * @param accId
     * @param dimnumber
     * @return
     */
    @SuppressWarnings("unchecked")
    protected List<Long> getAccountDimValMapWithCache(final Long accId, final String dimnumber) {
        List<Long> result = new ArrayList<>(10);
        final Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
        if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            if (accountDimValMap.get(dimnumber) instanceof List)
                result = (List<Long>) accountDimValMap.get(dimnumber);
            else
                result = new ArrayList<>(accountDimValMap.get(dimnumber));
        }
        return result;
    }

    /**
     * 按行内科目获取该维度的有效成员
     *
     * @param row
     * @param dimnumber
     * @return
     */
    protected List<Long> getAccountDimValMapWithRowIndex(int row, final String dimnumber) {
        if (row > 0 && !"Account".equalsIgnoreCase(dimnumber)) {
            Map<String, Integer> indexMap = createOrGetIndexMap();
            int accountIndex = indexMap.get("Account");
            Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
            if (accountCell.getUserObject().getMemberFromUserObject() != null && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                // 获取account的成员id
                final Object membid = accountCell.getUserObject("membid");
                if (membid == null) {
                    return new ArrayList<>(2);
                }
                final Long accId = Long.valueOf(membid.toString());
                return getAccountDimValMapWithCache(accId, dimnumber);
            }
        }

        return new ArrayList<>(2);
    }

    /**
     * Dispatches closed dialogs by action id. The permission check runs first. Every branch ends
     * in destory, but when the dialog returns no data the method returns before destory is
     * reached. The layout page clears both the cached sheet and the model's sheet data before
     * rebuilding, so the new layout starts from an empty sheet.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        final String actionId = closedCallBackEvent.getActionId();
        checkPerm(actionId);
        super.closedCallBack(closedCallBackEvent);
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            getPageCache().remove(KEY_SPREAD_MODEL);
            getRptAdjustTemplateModel().setData(null);
            getRptAdjustTemplateModel().setSpreadJson(null);
            spread = null;
            initPage();
        } else if ("cellF7".equals(actionId)) {
            final Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
            final Cell header = this.getHeader(cell.getCol());
            if (null == header)
                return;
            handleUpdateDimensionValueEvent(cell, (String) header.getUserObject("entitysign"), result.getLong("id"));
            afterF7ValueChanged(cell);
        } else if ("selectFormula".equals(actionId) || "setFormula".equals(actionId)) {
            int row = getSpreadSelector().getStartRow();
            int col = getSpreadSelector().getStartCol();
            String formula = closedCallBackEvent.getReturnData().toString();
            if (createOrGetIndexMap().containsValue(col)) {
                Cell formulaCell = getEffectiveSheet().getCell(row, col);
                formulaCell.setFormula(formula);
                dealFormulaCell(formulaCell, true);
            } else {
                getAdjustSheetHandler().setFormula(row, col, formula);
            }
        } else if ("dim_setting".equals(actionId)) {
            dealDimSetting(closedCallBackEvent);
            refreshSheetStyle(null);
            refreshSheetStyle();
        } else if (SCENARIOSET.equals(actionId)) {
            String serialStr = closedCallBackEvent.getReturnData().toString();
            Map<String, Object> tmplScene = (Map<String, Object>) this.deSerializedBytes(serialStr);
            this.getModel().setValue(SCENARIOSET, tmplScene.get("name"));
            getRptAdjustTemplateModel().setTmplScene(tmplScene);
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        }else if ("ExpiredDate".equals(actionId)){
            String data = (String) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
            JSONObject obj = JSON.parseObject(data);
            getModel().setValue("effectivetext", obj.get("text"));
            if(StringUtils.isNotEmpty(obj.getString("effective"))){
                Map<String, Set<Long>>  effective =
                        JSON.parseObject(obj.getString("effective"), new TypeReference<Map<String, Set<Long>>>() {});
                if(effective != null && effective.size() != 0){
                    getRptAdjustTemplateModel().setEffectiveData(effective);
                }else{
                    getRptAdjustTemplateModel().setEffectiveData(null);
                }
                cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
            }
        }
        destory();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("save_comfirm".equals(callBackId)) {
            // Yes triggers the normal save through the toolbar item and marks the page to close
            // once actionSave completes. No closes without saving.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                ItemClickEvent itemClickEvent = new ItemClickEvent(getView().getControl("toolbarap"), "btn_save", null);
                itemClick(itemClickEvent);
                // itemClick only asks the client for the spread JSON, so actionSave runs after
                // this marker has been written and closes the page once it has saved.
                getPageCache().put("templateEditSaveClose", "1");
            } else
                getView().close();
        }
        destory();
    }

    /**
     * Closes the page after a save when the confirm path has set the marker. The marker is kept in
     * the page cache because actionSave runs in a later client callback request.
     */
    private void preSaveClose() {
        if (getPageCache().get("templateEditSaveClose") != null) {
            getPageCache().remove("templateEditSaveClose");
            getView().close();
        }
    }

    /**
     * Rewrites the text of every filled cell from row 1 down. reData, when given, supplies the
     * display flags; otherwise they are read from bcm_spreadstyle for the model under keys such as
     * "Accountisshowname". Member cells default to name|number; if only names are enabled the name
     * is shown, if only numbers the number; if both are disabled name|number is kept. Plain cells
     * are sent unchanged. The model field is read directly, so it must already be loaded in this
     * request.
     */
    private void refreshSheetStyle(Map<String, Object> reData) {
        final Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Map<String, Object> spreadStyleMap = new HashMap<>(10);
        String selectFields;
        // modelId
        QFilter modelQFilter = new QFilter("model", "=", rptAdjustTemplateModel.getModelId());
        if(reData != null){
            spreadStyleMap = reData;
        }else{
            selectFields = "id, dimension, dimension.number, dimension.membermodel, dimension.fieldmapped, dimension.name, isshowname, isshownumber, model, pagenumber";
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", selectFields, new QFilter[]{modelQFilter}, null);
            for (final DynamicObject spreadStyle : spreadStyles) {
                spreadStyleMap.put((spreadStyle.getString("dimension.number") + "isshowname"), spreadStyle.getBoolean("isshowname"));
                spreadStyleMap.put((spreadStyle.getString("dimension.number") + "isshownumber"), spreadStyle.getBoolean("isshownumber"));
            }
        }

        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        for (int row = 1; row < sheet.getMaxRowCount(); row++) {
            for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
                final Cell cell = sheet.getCell(row, col);
                if (cell.getValue() == null) {
                    continue;
                }
                final UserObject userObject = cell.getUserObject();
                final List<IDimMember> memberFromUserObject = userObject.getMemberFromUserObject();
                Object showValue = cell.getValue();
                if (memberFromUserObject == null || memberFromUserObject.size() <= 0) {
                    // 不是成员
                    cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showValue));
                    continue;
                }
                final IDimMember iDimMember = memberFromUserObject.get(0);
                final IDimension dimension = iDimMember.getDimension();
                final String number = dimension.getNumber();
                String showString =  iDimMember.getName() + "|" + iDimMember.getNumber();

                Object showname =  spreadStyleMap.get(number + "isshowname");
                boolean isshowname = true;
                if(showname != null){
                    isshowname = (boolean) spreadStyleMap.get(number + "isshowname");
                }
                Object shownumber = spreadStyleMap.get(number + "isshownumber");
                boolean isshownumber = true;
                if(shownumber != null){
                    isshownumber = (boolean) spreadStyleMap.get(number + "isshownumber");
                }

                if(!isshowname || !isshownumber){
                    if(isshowname){
                        showString =  iDimMember.getName();
                    }else if(isshownumber){
                        showString =  iDimMember.getNumber();
                    }
                }
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showString));
            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), cellValues);
    }

    /**
     * Refreshes permissions and locking. Data permission is computed first, because operation
     * permission needs read-write data permission and the catalog or permission-class check. Only
     * a draft template with operation permission is unlocked: the header row stays locked,
     * dimension cells are restyled and their text is rebuilt from the stored member id, and the
     * lower panel is shown. Otherwise the sheet and toolbar are locked and the panel is hidden.
     * The header row is locked and frozen in both cases.
     */
    private void refreshSheetStyle() {
        hideContextMenuItems();
        // 重置索引
        this.indexMap = null;
        refreshAdjustDataPermStyle();
        this.setOperationPerm(PermEnum.READWRITE.getValue() == this.getDataPerm() && getAdjustPermClassStyle());
        AdjustShowStyleController.refreshPaperTemplateEditStyle(this.getView(), this.getOperationPerm(), getRptAdjustTemplateModel());
        if (this.getOperationPerm() && "0".equals(getRptAdjustTemplateModel().getStatus())) {
            // Unlock
            SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(), SPREAD_KEY, Collections.singletonList(getEffectiveSheet().getSheetName()));
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREAD_KEY, false);
            getAdjustSheetHandler().setCellLock(0, 1, 0, createOrGetIndexMap().size() + 1);

            repairSpreadStyle(1, getEffectiveSheet().getMaxRowCount());

            // Entity cells are skipped because they hold an organisation-scope key rather than a
            // member. Columns without a header dimension are skipped too.
            getEffectiveSheet().iteratorRangeCells(1, getEffectiveSheet().getMaxRowCount(), 0, getAdjustSheetHandler().getCurrentMaxCol(), false, cell -> {
                if (CollectionUtils.isEmpty(getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
                    return;
                }
                String dimNumber = getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0).getNumber();
                if(!"Entity".equals(dimNumber)){
                    DimMemberNode dimMemberNode = getInputMemberReader().resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
                    if (dimMemberNode != null) {
                        getAdjustSheetHandler().setCellValueCheckSame(cell.getRow(), cell.getCol(), dimMemberNode.toString());
                    }
                }
            });
            setReportPanel(false);
        } else {
            // lock
            SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), SPREAD_KEY, Collections.singletonList(getEffectiveSheet().getSheetName()));
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREAD_KEY, true);
            setReportPanel(true);
        }
        SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), SPREAD_KEY, true, 0, 0, 1, getEffectiveSheet().getMaxColumnCount());

        getAdjustSheetHandler().setFrozenSheet(1, 0, 0, 0, "red", 0);
        destory();
    }

    /**
     * Decides whether the user may edit through catalog and permission-class rights. Model
     * managers may always edit. A catalog in the "1" list or the "2" list denies editing. With no
     * permission class the answer is yes; otherwise the user's data permission on the class must
     * be "3".
     */
    private boolean getAdjustPermClassStyle() {
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getModelId());
        if (modelManage) {
            return true;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplatecatalog", String.valueOf(getModelId()), String.valueOf(getUserId()));
        List<Long> noPermIds = map.get("1");
        if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }
        List<Long> readOnlyIds = map.get("2");
        if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
            return false;
        }
        if (getRptAdjustTemplateModel().getPermClass() == null) {
            return true;
        }
        String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(), UserTypeEnum.USER.getIndex(), ((JSONObject) getRptAdjustTemplateModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
        return "3".equals(permission);
    }

    /**
     * 检查数据权限
     * <p>
     * 存在无权成员的行，其金额列置为 ********
     */
    private void refreshAdjustDataPermStyle() {
        if (isAddNew()) {
            this.setDataPerm(PermEnum.READWRITE.getValue());
            return;
        }
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getModelId());
        // 模型管理员不受限制
        if (modelManage) {
            this.setDataPerm(PermEnum.READWRITE.getValue());
        } else {
            // 金额列
            final Set<Integer> bigicmalColSet = getBigicmalColSet();
            //通用成员的权限
            int comPerm = checkCommDimDataPermStyle();
            int spreadPerm = PermEnum.READWRITE.getValue();
            List<SpreadDimensionEntry> spreadDims = getRptAdjustTemplateModel().getSpreadDimensionEntries();
            int maxRow = getEffectiveSheet().getMaxRowCount();
            for (int row = 1; row <= maxRow; row++) {
                if (isEmptyRow(row))
                    continue;
                int finalRow = row;
                //存在无权成员时该行按无权处理
                if (!(comPerm != PermEnum.NOPERM.getValue()
                        && spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber())).noneMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.NOPERM)))) {
                    for (int col : bigicmalColSet) {
                        getAdjustSheetHandler().setFormula(row, col, null);
                        // 无权限 显示为 星号*
                        getAdjustSheetHandler().setCellValue(row, col, "********************************************************************************", true);
                    }
                    spreadPerm = PermEnum.NOPERM.getValue();
                    continue;
                }

                // A read-only member lowers the sheet score only while it is still read-write, so
                // a row with no permission found earlier is not overridden by a later read-only
                // row.
                if (spreadPerm == PermEnum.READWRITE.getValue()
                        && spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber())).anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
                    spreadPerm = PermEnum.READONLY.getValue();
                }
            }
            this.setDataPerm(Math.max(comPerm, spreadPerm));

        }
    }

    /**
     * Checks the member stored in the row's cell for that dimension against the target level.
     * Entity always returns true, so callers filter Entity out before using this in noneMatch or
     * anyMatch.
     */
    private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
        return "Entity".equals(dimNum) || targetEnum.getValue() == AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(), LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")), dimNum);
    }


    /**
     * Columns holding amounts are the index-map entries whose keys AdjustmentServiceHelper reports
     * as amount columns.
     */
    private Set<Integer> getBigicmalColSet() {
        return createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
    }

    /**
     * Scores the set common members outside noCheckDimSet and keeps the largest value. A member
     * the user may not see is shown in its F7 field with "***" as name and number, while its id is
     * kept. AtomicInteger serves as a mutable holder inside the lambda.
     */
    private int checkCommDimDataPermStyle() {
        AtomicInteger perm = new AtomicInteger(PermEnum.READWRITE.getValue());
        this.getRptAdjustTemplateModel().getCommDimensionEntries().forEach(com -> {
            if (!noCheckDimSet.contains(com.getDimension().getNumber()) && com.getMember() != null) {
                int dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(this.getModelId(), com.getMember().getId(), com.getDimension().getNumber());
                if (PermEnum.NOPERM.getValue() == dimPerm) {
                    DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
                    memberDyna.set("id", com.getMember().getId());
                    memberDyna.set("number", "***");
                    memberDyna.set("name", "***");
                    this.getModel().setValue(sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber()), memberDyna);
                }
                perm.set(Math.max(perm.get(), dimPerm));
            }
        });

        return perm.get();
    }

    /**
     * Example: "bcm_accountmembertree" and "Account" give "bcm_accountmembertree_account";
     * Locale.ENGLISH keeps the lowercasing independent of the user's locale.
     */
    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        handleUpdateValueEvent(cell, cell.getValue());
    }


    /**
     * Sends a cell edit to the dimension handler or the plain-value handler. The choice follows
     * the header's entity sign: dimension columns carry the bcm_ prefix and are not in
     * NOT_DIMENSION. Member bindings are cleared first in both cases. Cells without a header are
     * ignored.
     */
    protected void handleUpdateValueEvent(Cell cell, Object input) {
        cell.clearMembersOfUserObject();
        final Cell header = this.getHeader(cell.getCol());
        if (null == header) {
            return;
        }
        String entitysign = (String) header.getUserObject("entitysign");
        if (!AdjustModelUtil.NOT_DIMENSION.contains(entitysign) && entitysign.startsWith(f7KeyPrefix)) {
            handleUpdateDimensionValueEvent(cell, entitysign, input);
        } else {
            handleUpdateNoDimensionValueEvent(cell, entitysign, input);
        }
    }

    /**
     * Drops the text from the last underscore onward; "bcm_userdefinedmembertree_x" gives
     * "bcm_userdefinedmembertree".
     */
    private String unpackEntityNumber(final String f7Key) {
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    /**
     * Resolves a typed value into a member for a dimension cell. The header row is ignored. Empty
     * input clears the cell. Entity cells keep the typed scope value and get no member binding.
     * Outside RAdj, any non-empty Currency input is replaced by EC before it is resolved. If
     * resolution fails, the cell is cleared, and the reason has already been collected as a row
     * message.
     */
    protected void handleUpdateDimensionValueEvent(Cell cell, String entitysign, Object input) {
        if (cell.getRow() == 0) return;
        String dimNumber = this.getHeader(cell.getCol()).getDimensions().get(0).getNumber();
        cell.getDimensions().clear();
        cell.getUserObject().clear();
        if (input == null || StringUtils.isEmpty(input.toString())) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
            return;
        }
        if ("bcm_entitymembertree".equals(entitysign)) {
            return;
        }
        // 非 RAdj 流程下币别统一写入 EC
        if ("Currency".equalsIgnoreCase(dimNumber) && !"RAdj".equals(getRptAdjustTemplateModel().getProcess()) && !ObjectUtils.isEmpty(input)) {
            input = "EC";
        }
        DimMemberNode memberNode = resolveMemberMsgByInput(input, entitysign, dimNumber, cell.getRow());
        if (memberNode == null) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
        } else {
            handleDimCellValueStyle(cell, memberNode);
        }
    }

    /**
     * 设置维度成员单元格样式
     *
     * @param cell
     * @param memberNode
     */
    protected void handleDimCellValueStyle(final Cell cell, final DimMemberNode memberNode) {
        IDimension dim = this.getHeader(cell.getCol()).getDimension(0);
        kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
        dimCopy.setName(dim.getName());
        dimCopy.setNumber(dim.getNumber());
        dimCopy.setShortNumber(dim.getUqCode());
        dimCopy.setMemberEntityNumber(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
        final String number = (String) cell.getUserObject("membnumber");
        getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, memberNode.getId(), null);
        if (cell.getUserObject("membid", -1L) == -1L && !StringUtils.isEmpty(number)) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dim.getNumber(), number);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, node.getId(), null);
            }
        }

        getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), memberNode.toString());
    }

    /**
     * Filters the candidates from the typed input step by step: redirection, account validity for
     * the row, no label members, for MyCompany no system variable except the related entity, and
     * write permission unless the user is a model manager. The first candidate left is then
     * checked by column type. Each failure adds a row message; the method returns null, or the
     * member when every check passes.
     */
    private DimMemberNode resolveMemberMsgByInput(Object input, String entitysign, String dimNumber, int row) {
        final Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNumber, input);
        if (dimMemSet == null || dimMemSet.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "RptAdjustTemplateEditPlugin_17", "fi-bcm-formplugin", new Object[0]), dimNumber, input));
            return null;
        }
        List<DimMemberNode> nodes = dimMemSet.stream().map(e -> e.getRedirectMemberNode(getModelId(), dimNumber)).collect(Collectors.toList());
        // The first redirected candidate is kept for the error messages, so the messages name what
        // the user typed even after later filters have removed it.
        DimMemberNode dimmember = nodes.get(0);
        //过滤掉不符合科目有效性的
        nodes = nodes.stream().filter(member -> checkAccountDimVal(row, dimNumber, member.getId())).collect(Collectors.toList());
        if (nodes.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "RptAdjustTemplateEditPlugin_18", "fi-bcm-formplugin", new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            return null;
        }
        //过滤掉标签
        nodes = nodes.stream().filter(member -> checkDimMemberStoragetype(dimNumber, member.getNumber())).collect(Collectors.toList());
        if (nodes.isEmpty()) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。", "RptAdjustTemplateEditPlugin_19", "fi-bcm-formplugin", new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            return null;
        }
        // 往来组织维度不允许使用关联组织以外的系统变量
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && nodes.stream().anyMatch(
                e -> SystemVarsEnum.isDimVarsByNumber(e.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(e.getNumber()))) {
            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合分录要求。", "RptAdjustTemplateEditPlugin_49", "fi-bcm-formplugin", new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            return null;
        }
        boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(this.getRptAdjustTemplateModel().getModelId());
        // 模型管理员不受限制
        if (!modelManage) {
            Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber),
                    MemberReader.getDimensionIdByNum(getRptAdjustTemplateModel().getModelId(), dimNumber), this.getRptAdjustTemplateModel().getModelId());
            //过滤掉没有权限的成员
            nodes.removeIf(member -> {
                // The related-entity system variable is kept for MyCompany even without write
                // permission, because it is not a stored member the user could hold rights on.
                if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && SystemVarsEnum.RELATE_ENTITY.getNumber().equals(member.getNumber())) {
                    return false;
                }
                return !writePermissionIds.contains(member.getId());
            });
            if (nodes.isEmpty()) {
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "RptAdjustTemplateEditPlugin_20", "fi-bcm-formplugin", new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
                return null;
            }
        }

        // 判断币别成员是不是为 DC EC ，且只能是叶子节点
        boolean ischeck = true;

        dimmember = nodes.get(0);
        // Currency must be a leaf. Outside RAdj it has to be EC; in RAdj it must be neither DC nor
        // EC, so a leaf USD member passes in RAdj but fails elsewhere.
        if (entitysign.equals("bcm_currencymembertree")) {

            // A currency cell must be a leaf. Outside the RAdj process the input is forced to EC
            // beforehand and EC is taken; in the RAdj process it must be neither DC nor EC.
            ischeck = dimmember.isLeaf() && (!"RAdj".equals(getRptAdjustTemplateModel().getProcess()) ? dimmember.getNumber().equalsIgnoreCase("EC")
                    : !dimmember.getNumber().equalsIgnoreCase("DC") && !dimmember.getNumber().equalsIgnoreCase("EC"));
            if (!ischeck) {
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合分录要求。", "RptAdjustTemplateEditPlugin_49", "fi-bcm-formplugin", new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
            }
        } else if (entitysign.equals("bcm_accountmembertree")) {
            if (!dimmember.isLeaf()) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。", "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", new Object[]{dimNumber}));
            }
            //无借贷方向、标签类、文本/日期/枚举类、计算类科目不能编制
            if (DrCRDirectEnum.NONE.getOIndex().equals(dimmember.getProperty("drcrdirect"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
            }
            if ("1".equals(dimmember.getStorageType().index)) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s是标签类成员，不可编辑当前借贷方单元格。", "RptAdjustTemplateEditPlugin_22", "fi-bcm-formplugin", new Object[]{dimmember.getNumber()}));
            }
            if (DataTypeEnum.TXT.index.equals(dimmember.getProperty("datatype")) || DataTypeEnum.DATETP.index.equals(dimmember.getProperty("datatype")) || DataTypeEnum.ENUMTP.index.equals(dimmember.getProperty("datatype"))) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin", new Object[0]), dimmember.getNumber(),
                        DataTypeEnum.getDataTypeEnumByIndex(dimmember.getProperty("datatype").toString()).getName()));
            }
            IDNumberTreeNode accNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getAdjustModel().getModelId()),
                    "Account", dimmember.getNumber());
            if ((Boolean) accNode.getProperty("iscaltype")) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。", "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin", new Object[0]), dimmember.getNumber(),
                        ResManager.loadKDString("计算类", "RptAdjustTemplateEditPlugin_46", "fi-bcm-formplugin", new Object[0])));
            }

        } else {
            if (!dimmember.isLeaf()) {
                ischeck = false;
                getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s 维度请选择明细成员。", "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin", new Object[]{dimNumber}));
            }
        }
        return ischeck ? dimmember : null;
    }

    /**
     * Members that are not found pass this check; only a found member stored as a label is
     * rejected.
     */
    private boolean checkDimMemberStoragetype(final String dimNumber, String number) {
        final String modelNum = MemberReader.findModelNumberById(this.getRptAdjustTemplateModel().getModelId());
        IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
        return IDNumberTreeNode.NotFoundTreeNode.equals(tree) || tree.getStorageType() != StorageTypeEnum.LABEL;
    }


    /**
     * An empty validity list means no restriction, so every member passes.
     */
    private boolean checkAccountDimVal(int row, String dimNumber, Long memeberid) {
        final List<Long> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
        return dimValList.isEmpty() || dimValList.contains(memeberid);
    }

    /**
     * Stores non-dimension input. Formula cells are left alone, and a null value clears both value
     * and formula. Debit and credit values are checked by the template helper and converted to
     * BigDecimal; text that is not a number shows a tip and stores null. The group number must be
     * at most six digits, and a leading zero is dropped by parsing, so "007" becomes "7". Other
     * columns keep the input as typed.
     */
    protected void handleUpdateNoDimensionValueEvent(Cell cell, String entitysign, Object input) {
        if (cell == null || cell.hasFormula()) return;
        if (cell.getValue() == null) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
            getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
        } else {
            // 借贷方金额列
            if (entitysign.startsWith("credit") || entitysign.startsWith("debit")) {
                // 公式不设置相关值
                if (cell.hasFormula()) return;
                if (!AdjustPaperTemplateHelper.checkInputValueValid(cell, createOrGetIndexMap(), getEffectiveSheet(), SPREAD_KEY, getAdjustSheetHandler(), getErrorCatcher())) {
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                    return;
                }
                BigDecimal realValue = InvestUtils.convertToBigDecimal(input);
                if (realValue == null)
                    getView().showTipNotification(ResManager.loadKDString("请填入合法的数值。", "RptAdjustTemplateEditPlugin_24", "fi-bcm-formplugin", new Object[0]));
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), realValue);
                getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            } else if ("groupnum".equals(entitysign)) {
                if (input != null && input.toString().matches("^[0-9]{0,6}$")) {
                    String value = input.toString().startsWith("0") ? String.valueOf(Integer.parseInt(cell.getValue().toString())) : cell.getValue().toString();
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), value);
                } else {
                    getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("分组号不符合要求，请按照正确格式；长度不超过6位的数值；如：1,2,3,4,5..。", "RptAdjustTemplateEditPlugin_25", "fi-bcm-formplugin", new Object[0]));
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                }
            } else {
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), input);
            }
        }

    }

    /**
     * Editing rows below the header requires a member on every common dimension except Year,
     * Scenario and Period. The first missing one stops the check and shows a tip naming the
     * dimension.
     */
    protected boolean checkIfSpreadCanBeInput(final int row) {
        for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
            //年情景期间不用判断
            if ("Year".equals(com.getDimension().getNumber())) {
                continue;
            }
            if ("Scenario".equals(com.getDimension().getNumber())) {
                continue;
            }
            if ("Period".equals(com.getDimension().getNumber())) {
                continue;
            }
            // 其余通用维度必须已选择成员
            if (com.getMember() == null && row > 0) {
                if (isCanAddTipNotification(com.getNumber())) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("请先给通用维度 %s 选择成员。", "RptAdjustTemplateEditPlugin_26", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName()));
                }
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否可以被添加到Notification
     *
     * @param key
     * @return
     */
    private boolean isCanAddTipNotification(final String key) {
        if (ThreadCache.exists(key))
            return false;
        ThreadCache.put(key, 1);
        return true;
    }

    /**
     * Fill-back from the type-ahead list: the chosen number is written into the cell and resolved
     * like a typed value.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        int row = arg.getR();
        int col = arg.getC();
        Cell cell = getEffectiveSheet().getCell(row, col);
        cell.setValue(arg.getNumber());
        handleUpdateValueEvent(cell);
        destory();
    }

    /**
     * Opens a form inside the given container, passing the model id under both KEY_MODEL_ID and
     * model; the page id comes from getPageIdAndCache keyed on the embedded template form.
     */
    protected void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_adjusttemplate_tmp", true));
        formShowParameter.setCustomParam("frompage", "bcm_adjustpapertempedit");
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("model", this.getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("notshoworgtab", false);
        formShowParameter.setCustomParam("iscross", true);
        getView().showForm(formShowParameter);
    }

    /**
     * p1 decides whether addF7Items sets the field's visible attribute, and p2 is the dimension's
     * default member id, or "0" when none is set.
     */
    protected Pair<Boolean, String> queryUserDefineDimSet(final String dimNum) {
        return AdjustmentServiceHelper.getUserDefineDimSet(getRptAdjustTemplateModel().getModelId(), dimNum, getRptAdjustTemplateModel().getPermClass());
    }

    /**
     * Returns the text after the last underscore, which is the lowercase dimension number used as
     * the key of the cached F7 map.
     */
    private String splitDimNumByF7key(final String f7key) {
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }

    /**
     * Once data is bound, it tries to take the edit lock for an existing template.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getRptAdjustTemplateModel() == null) return;
        requestMutexLock();
    }

    /**
     * Users with root permission on the model get an empty map, and callers such as beforeClosed
     * treat a missing entry as 1, that is, allowed. Otherwise the rights of the template edit page
     * are used.
     */
    @Override
    public Map<String, Integer> getButtonsPerm(String... buttons) {
        if (MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) return Collections.emptyMap();
        Map<String, Integer> base = getButtonsPermByPage("bcm_adjustpapertempedit", buttons);
        if (base == null) {
            base = Collections.emptyMap();
        }
        return base;
    }


    /**
     * A draft with unsaved changes cancels the close and asks whether to save, but only when the
     * user may save; the modify flag is reset first, so the next close attempt does not ask again.
     * In every other case the edit lock is released and the page closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getRptAdjustTemplateModel() == null) {
            return;
        }
        // 若是启用状态，直接关闭，不进行保存校验
        if ("0".equals(getRptAdjustTemplateModel().getStatus()) && isModifyStatus()) {
            final boolean hasSavePerm = this.getOperationPerm() && this.getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
            if (hasSavePerm) {
                this.setModifyStatus(false);
                getView().showConfirm(ResManager.loadKDString("底稿发生了变化，是否进行保存？", "RptAdjustTemplateEditPlugin_28", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
                e.setCancel(true);
            } else {
                releaseMutexLock();
            }
        } else {
            releaseMutexLock();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        releaseMutexLock();
    }

    /**
     * Requests the edit lock for a saved template. If another user holds it, a three-second tip
     * names that user and says where the lock can be released; the page still opens.
     */
    private void requestMutexLock() {
        if (isAddNew()) return;
        Long id = getRptAdjustTemplateModel().getId();
        if (id != null && id != 0) {
            boolean mutex = MutexServiceHelper.request(id.toString(), "bcm_adjustpapertempedit", OpItemEnum.BTN_EDIT.getName());
            if (!mutex) {
                Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit", OpItemEnum.BTN_EDIT.getName());
                if (lockInfo != null && lockInfo.get("userid") != null && !lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("%1$s已被%2$s锁定，如需修改请到系统管理-网络互斥中解锁。", "RptAdjustTemplateEditPlugin_30", "fi-bcm-formplugin", new Object[0]), getRptAdjustTemplateModel().getNumber(), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid"))), 3000);
                }
            }
        }
    }


    /**
     * Releases the edit lock only when the current user holds it, so a page opened while someone
     * else held the lock does not free that user's lock. An id of 0 (unsaved) is skipped.
     */
    protected void releaseMutexLock() {
        Long id = getRptAdjustTemplateModel().getId();
        if (id != 0) {
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit", OpItemEnum.BTN_EDIT.getName());
            if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                MutexServiceHelper.release(id.toString(), "bcm_adjustpapertempedit", ResManager.loadKDString("修改", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Besides the toolbar and click listeners, the permission-class and template-catalog F7s are
     * filtered to the model passed in KEY_MODEL_ID.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        addClickListeners(SCENARIOSET,CTR_EFFECTIVETEXT);
        //过滤权限分类F7
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        //过滤模板目录F7
        AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) this.getControl("adjustcatalog"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * The scene field opens the modal scene selector with the current scene items, serialized, as
     * the preselection; its result comes back under the scenarioset action id. The
     * effective-period field opens the expiry dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (SCENARIOSET.equals(key)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_templatemutiscenceset");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("model", this.getModelId());
            Map<String, Object> tmplScene = getRptAdjustTemplateModel().getTmplScene();
            if (tmplScene != null) {
                Object items = tmplScene.get("items");
                if (items != null)
                    formShowParameter.setCustomParam("selecteditems", toByteSerialized(items));
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            this.getView().showForm(formShowParameter);
        }else if(CTR_EFFECTIVETEXT.equals(key)){
            openExpiredDateF7(CTR_EFFECTIVETEXT);
        }
    }

    /**
     *  打开有效期间设置
     */
    private  void openExpiredDateF7(String key){
        long modelIdl = getModelId();
        if (0 == modelIdl) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expire_date_f7");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
        formShowParameter.setCustomParam("entryId", key);
        Map<String, Set<Long>> effectiveData =  getRptAdjustTemplateModel().getEffectiveData();
        if(effectiveData != null){
            formShowParameter.setCustomParam("effective", JSON.toJSONString(effectiveData));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            // Sends a getEntry command to the entry page; the entries come back later through
            // dealMsg as returnEntry.
            case "btn_addentry": {
                CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "getEntry");
                sendMsg(getView(), com);
                refreshSheetStyle();
            }
            break;
            case "btn_save": {
                invokeSaveEvent();
                break;
            }

            case "btn_layout": {
                openDimSettingPage();
                break;
            }
            case "btn_enable": {
                actionEnable(true);
                break;
            }
            case "btn_disable": {
                actionEnable(false);
                break;
            }
            // Gives all selected data rows one new group number, one above the largest in the
            // sheet; with groups 1 and 3 present, the selection becomes group 4. The header row
            // and empty rows are left out.
            case "btn_group": {
                //设置分组
                List<Integer> list = getSelectRows();
                //过滤表头和空行
                List<Integer> rowList = list.stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList());
                if (rowList.size() > 0) {
                    int groupMaxNum = getMaxGroupNum();
                    Map<String, Integer> indexmap = createOrGetIndexMap();
                    int groupCol = indexmap.get("groupnum");
                    setGroupCellValue(rowList, groupCol, "" + groupMaxNum);
                    getView().showSuccessNotification(ResManager.loadKDString("分组设置完成。", "RptAdjustTemplateEditPlugin_32", "fi-bcm-formplugin", new Object[0]));
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请选择有效数据区域。", "RptAdjustTemplateEditPlugin_33", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            }
            case "btn_cleargroup": {
                //清除分组
                clearGroupNum(getSelectRows());
                break;
            }
            // Collects every row from 1 to the last row index so that all group numbers are
            // cleared.
            case "btn_clearallgroup": {
                //清除所有分组
                List<Integer> allList = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
                for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
                    allList.add(i);
                }
                clearGroupNum(allList);
                break;
            }
        }
    }

    /**
     * Returns one more than the largest group number in rows 1 and below; a sheet without groups
     * gives 1. Group cells are expected to hold integers.
     */
    private int getMaxGroupNum() {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int groupCol = indexmap.get("groupnum");
        int maxGroupNum = 0;
        Sheet sheet = getEffectiveSheet();
        for (int i = 1; i < sheet.getMaxRowCount(); i++) {
            Cell cell = sheet.getCell(i, groupCol);
            if (cell.getValue() != null) {
                String groupNumStr = cell.getValue().toString();
                if (!StringUtils.isEmpty(groupNumStr)) {
                    int groupNum = Integer.parseInt(groupNumStr);
                    if (groupNum > maxGroupNum) {
                        maxGroupNum = groupNum;
                    }
                }
            }
        }
        return maxGroupNum + 1;
    }

    /**
     * Clears the group number on both the server cells and the client, caches the sheet and
     * reports success. An empty list does nothing.
     */
    private void clearGroupNum(List<Integer> list) {
        if (!CollectionUtils.isEmpty(list)) {
            Map<String, Integer> indexmap = createOrGetIndexMap();
            int groupCol = indexmap.get("groupnum");
            Sheet sheet = getEffectiveSheet();
            List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
            Cell cell;
            for (int i : list) {
                cell = sheet.getCell(i, groupCol);
                cell.setValue(null);
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
            }
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), SPREAD_KEY, cellValues);
            cacheSpreadModel();
            getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。", "RptAdjustTemplateEditPlugin_34", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 启用或禁用模板，存在未保存的修改时需先保存
     */
    private void actionEnable(boolean status) {
        if (isModifyStatus()) {
            getView().showTipNotification(ResManager.loadKDString("底稿发生了变化，需先保存。", "RptAdjustTemplateEditPlugin_35", "fi-bcm-formplugin", new Object[0]), 3000);
            return;
        }
        if (status) {
            if (getRptAdjustTemplateModel().getTmplScene() == null) {
                getView().showTipNotification(ResManager.loadKDString("适用情景为空，启用失败。", "RptAdjustTemplateEditPlugin_53", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            List<Map<String, Object>> items = (List<Map<String, Object>>) getRptAdjustTemplateModel().getTmplScene().get("items");
            if (CollectionUtils.isEmpty(items)) {
                getView().showTipNotification(ResManager.loadKDString("适用情景为空，启用失败。", "RptAdjustTemplateEditPlugin_53", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        final DynamicObject dy = BusinessDataServiceHelper.loadSingle(getRptAdjustTemplateModel().getId(),
                "bcm_papertemplate");
        // 状态未变化时不再保存
        if ((status ? "1" : "0").equals(dy.getString("status"))) {
            String statusName = status ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
            getView().showTipNotification(String.format(ResManager.loadKDString("状态已%1$s，无需再%2$s。", "RptAdjustTemplateEditPlugin_50", "fi-bcm-formplugin", new Object[0]), statusName, statusName));
            return;
        }
        dy.set("status", status ? "1" : "0");
        dy.set("modifytime", TimeServiceHelper.now());
        dy.set("modifier", RequestContext.get().getUserId());
        SaveServiceHelper.save(new DynamicObject[]{dy});
        getView().showSuccessNotification(status ? ResManager.loadKDString("启用成功。", "RptAdjustTemplateEditPlugin_36", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("禁用成功。", "RptAdjustTemplateEditPlugin_37", "fi-bcm-formplugin", new Object[0]));
        getRptAdjustTemplateModel().setStatus(status ? "1" : "0");
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        refreshSheetStyle();
        this.setModifyStatus(false);
        // 清除缓存
        AdjustTemplateHelper.clearDistributeMapFromAllCache(this.getModelId(), getRptAdjustTemplateModel().getScenarioId());
    }

    /**
     * 拉起页面布局界面
     */
    private void openDimSettingPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        param.getOpenStyle().setShowType(ShowType.Modal);
        RptAdjustTemplateModel adjustModel = getRptAdjustTemplateModel();
        param.setCaption(ResManager.loadKDString("页面布局", "RptAdjustTemplateEditPlugin_38", "fi-bcm-formplugin", new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        param.setCustomParam("yearNum", null);
        param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", null);
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        String openType = (String) getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }

    /**
     * 处理页面布局关闭事件
     *
     * @param evt
     */
    private void dealDimSetting(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            getPageCache().put("DIM_SETTING", "dimsetting");
            RptAdjustTemplateModel oldAdjustModel = getRptAdjustTemplateModel();

            Sheet oldSheet = getEffectiveSheet();
            batchLoadAfterDimSettingSheet(oldAdjustModel, oldSheet, (RptAdjustTemplateModel) evt.getReturnData());
            getPageCache().remove("DIM_SETTING");
        }
    }

    /**
     * 重新加载参数回模型中
     * <p>
     * 1. 原模型的通用维度拷贝到新的模型中 2. 原模型的分录数据新增到新的模型中
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void batchLoadAfterDimSettingSheet(final RptAdjustTemplateModel oldAdjustModel, final Sheet oldSheet,
                                               RptAdjustTemplateModel newAdjustModel) {
        Map<String, Long> oldComMap = new HashMap<>(16);
        oldAdjustModel.getCommDimensionEntries().stream()
                .filter(entry -> !"Entity".equals(entry.getDimension().getNumber()))
                .forEach(entry -> oldComMap.put(entry.getDimension().getNumber(),
                        entry.getMember() == null ? 0L : entry.getMember().getId()));
        LinkedHashMap<String, Map<String, Object>> oldEntryList = AdjustModelUtil.transSheetToEntry(oldSheet, true);
        int oldMaxRow = oldSheet.getMaxRowCount();
        List<Integer> effectRows = new ArrayList<>();
        // isEmptyRow still reads the old sheet here, because the new model is installed only
        // further down.
        for (int i = 1; i <= oldMaxRow; i++) {
            if (!isEmptyRow(i)) {
                effectRows.add(i);
            }
        }
        newAdjustModel.setSpreadJson(null);
        newAdjustModel.setData(null);
        clearSpreadModel();
        rptAdjustTemplateModel = newAdjustModel;
        initPage();
        // The larger of the old and new row counts is covered, so no old row is dropped when the
        // new sheet is shorter.
        int maxRow = Math.max(oldSheet.getMaxRowCount(), getEffectiveSheet().getMaxRowCount());
        Object value = null;
        Object formula = null;
        for (int row = 1; row <= maxRow; row++) {
            boolean isEffectiveRow = effectRows.contains(row);
            String rowStr = Integer.toString(row);
            for (final Map.Entry<String, Integer> indexEntry : createOrGetIndexMap().entrySet()) {
                if (isEffectiveRow && oldComMap.containsKey(indexEntry.getKey())) {
                    value = oldComMap.get(indexEntry.getKey());
                } else {
                    value = oldEntryList.getOrDefault(rowStr, Collections.EMPTY_MAP).get(indexEntry.getKey());
                }
                // 处理公式值 先只处理value
                if (value instanceof Map) {
                    formula = ((Map) value).get("formula");
                    value = ((Map) value).get("value");
                    if (formula != null && !StringUtils.isEmpty(formula.toString())) {
                        getAdjustSheetHandler().setFormula(row, indexMap.get(indexEntry.getKey()), formula.toString());
                        continue;
                    } else if (AdjustModelUtil.NOT_DIMENSION.contains(indexEntry.getKey()) || !indexEntry.getKey().startsWith(f7KeyPrefix)) {
                        getAdjustSheetHandler().setCellValue(row, indexEntry.getValue(), value);
                        continue;
                    }
                }
                // 处理值
                handleUpdateValueEvent(getEffectiveSheet().getCell(row, indexMap.get(indexEntry.getKey())), value);
            }
        }
        cacheAdjustPaperTemplateModel(newAdjustModel);
    }

    /**
     * Returns the cached list of affected rows, or an empty list when nothing is cached.
     */
    protected List<Integer> getEffectRows() {
        final String cache = getPageCache().get(key_effectRow);
        if (StringUtils.isEmpty(cache)) {
            return new ArrayList<>(10);
        }
        return (List<Integer>) deSerializedBytes(cache);
    }

    /**
     * 是否改变状态
     *
     * @return
     */
    @Override
    protected boolean isModifyStatus() {
        return "1".equals(getPageCache().get("modifyStatus"));
    }

    /**
     * After recording the flag, it hides every editing button when the page was opened with
     * nopermModify set to "true".
     */
    @Override
    protected void setModifyStatus(boolean isModifyStatus) {
        super.setModifyStatus(isModifyStatus);
        if (Objects.equals(getView().getFormShowParameter().getCustomParam("nopermModify"), "true")) {
            getView().setVisible(false, "btn_addentry", "btn_save", "btn_layout", "btn_enable", "btn_disable");
        }
    }

    /**
     * Records form edits in the model. A common F7 change looks up the matching entry by dimension
     * number, ignoring case, and redirects the chosen member. Not found, non-leaf, and MyCompany
     * system variables other than the related entity are rejected by clearing the field. If
     * redirection picked a different member, the field is set to that id. Number and name are
     * copied, and clearing the scene or the effective period resets them in the model.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        if (changesign.startsWith(f7KeyPrefix)) {
            String number = splitDimNumByF7key(changesign);
            for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
                if (!com.getDimension().getNumber().equalsIgnoreCase(number)) {
                    continue;
                }
                DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
                Member member = null;
                if (temp != null) {
                    final IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(), com.getNumber(), temp);
                    if (node == IDNumberTreeNode.NotFoundTreeNode || !node.isLeaf()) {
                        getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin", new Object[0]));
                        getModel().setValue(changesign, null);
                    } else {
                        if (DimTypesEnum.MYCOMPANY.getNumber().equals(com.getDimension().getNumber()) && SystemVarsEnum.isDimVarsByNumber(node.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                            getView().showTipNotification(ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_54", "fi-bcm-formplugin", new Object[0]));
                            getModel().setValue(changesign, null);
                        } else {
                            member = TemplateDimSettingUtil.convertMemberTree2Member(node, DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
                            member.setDimension(com.getDimension());
                            // Writing the redirected id fires this handler again for the same
                            // field, and that pass stores the final member.
                            if (node.getId() != temp.getLong("id")) {
                                getModel().setValue(e.getProperty().getName(), node.getId());
                            }
                        }

                    }
                }
                // A cleared or rejected selection leaves member null, so the entry shows as unset
                // to checkIfSpreadCanBeInput.
                com.setMember(member);
                break;
            }
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("number".equals(changesign)) {
            getRptAdjustTemplateModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if ("name".equals(changesign)) {
            getRptAdjustTemplateModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        } else if (SCENARIOSET.equals(changesign)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                getRptAdjustTemplateModel().setTmplScene(Collections.emptyMap());
                cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
            }
        }else if(CTR_EFFECTIVETEXT.equals(changesign)){
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                getRptAdjustTemplateModel().setEffectiveText(null);
                getRptAdjustTemplateModel().setEffectiveData(null);
                cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
            }
        }
        setModifyStatus(true);
    }

    /**
     * 获得模型Id
     *
     * @return return the modelId
     */
    @Override
    @SuppressWarnings("unchecked")
    public long getModelId() {
        Long modelId = super.getModelId();
        if (modelId == null || modelId == 0) {
            modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            if (modelId != null && modelId != 0l && getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
                getModel().setValue("model", modelId);
            }
        }
        if (modelId == null) {
            return 0l;
        }
        return modelId;
    }


    public void setOperationPerm(boolean hasPerm) {
        this.getPageCache().put(OPERATION_PERM_CONTROL, hasPerm ? "1" : "0");
    }

    /**
     * Editing needs both read-write data permission and the operation flag "1"; a missing flag
     * counts as no permission.
     */
    public boolean getOperationPerm() {
        return PermEnum.READWRITE.getValue() == this.getDataPerm() && "1".equals(this.getPageCache().get(OPERATION_PERM_CONTROL));
    }

    public void setDataPerm(int dataPerm) {
        this.getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }

    /**
     * A missing cache value counts as read-write, so permissions stay open until
     * refreshAdjustDataPermStyle has run.
     */
    public int getDataPerm() {
        String dataPerm = this.getPageCache().get("DataPermControl");
        return dataPerm == null ? PermEnum.READWRITE.getValue() : Integer.parseInt(dataPerm);
    }

    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
    }

    /**
     * 保存
     */
    protected void invokeSaveEvent() {
        if (checkActionsave()) {
            preGenerateGroupNum();
            Map<String, String> params = new HashMap<>(16);
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSave");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), SPREAD_KEY, params);
        }
    }

    /**
     * Gives every non-empty row that has no group number one shared new number, one above the
     * largest present; with groups 1 and 2 and two blank rows, both get 3. When no row has a group
     * yet, nothing is assigned.
     */
    private void preGenerateGroupNum() {
        getEffectiveSheet();
        int maxRowCount = getEffectiveSheet().getMaxRowCount();
        Map<String, Integer> indexMap = createOrGetIndexMap();
        int groupNumColumn = indexMap.get("groupnum");
        List<Integer> noGroupNums = new ArrayList<>(10);
        int maxGroupNum = 0;
        String tempGroupNumStr;
        for (int rowIndex = 1; rowIndex < maxRowCount; rowIndex++) {
            if (!isEmptyRow(rowIndex)) {
                tempGroupNumStr = getAdjustSheetHandler().getCellValue(rowIndex, groupNumColumn, String.class);
                if (StringUtils.isEmpty(tempGroupNumStr)) {
                    noGroupNums.add(rowIndex);
                } else {
                    maxGroupNum = Math.max(maxGroupNum, Integer.parseInt(tempGroupNumStr));
                }
            }
        }
        if (!noGroupNums.isEmpty() && maxGroupNum > 0) {
            setGroupCellValue(noGroupNums, groupNumColumn, "" + ++maxGroupNum);
        }
        destory();
    }

    private void setGroupCellValue(List<Integer> group, int groupNumIndex, String s) {
        for (int row : group) {
            getAdjustSheetHandler().setCellValue(row, groupNumIndex, s);
        }
    }

    /**
     * 保存前检查
     */
    private boolean checkActionsave() {
        if (!this.getOperationPerm()) {
            this.getView().showTipNotification(ResManager.loadKDString("已启用或者无权限不可操作。", "RptAdjustTemplateEditPlugin_39", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(this.getModel());
        if (showTipMesg.isPresent()) {
            getView().showTipNotification(showTipMesg.get());
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder("id", "!=", getRptAdjustTemplateModel().getId());
        qfBuilder.and("model", "=", getModelId()).and("number", "=", getModel().getValue("number")).add("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if (QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray())) {
            throw new KDBizException(ResManager.loadKDString("编码已存在。", "RptAdjustTemplateEditPlugin_40", "fi-bcm-formplugin", new Object[0]));
        }
        if (!BCMNumberRule.checkNumber(getModel().getValue("number") + "")) {
            getView().showMessage(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    /**
     * Save also runs the template content check and the member permission check, the latter
     * skipping noCheckDimSet.
     */
    @Override
    protected void initSpreadValidators(final AdjustSpreadValidatorExecute e) {
        super.initSpreadValidators(e);
        switch (e.getOperationKey()) {
            case "btn_save":
                e.addValidator(new AdjustPaperTemplateCheckValidator());
                e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(noCheckDimSet));
                break;
            default:

                break;
        }
    }

    /**
     * Loads the model from the page cache on first use in a request. When the cache is empty, a
     * new model is created and cached at once, so later calls in other requests find the same
     * empty model.
     */
    protected RptAdjustTemplateModel getRptAdjustTemplateModel() {
        if (rptAdjustTemplateModel == null) {
            String serial = getPageCache().get(KEY_RPTADJUST_PARPER_TEMPLATE_MODEL);
            if (serial == null) {
                rptAdjustTemplateModel = new RptAdjustTemplateModel();
                cacheAdjustPaperTemplateModel(rptAdjustTemplateModel);
            } else {
                rptAdjustTemplateModel = (RptAdjustTemplateModel) deSerializedBytes(serial);
            }

        }
        return rptAdjustTemplateModel;
    }

    /**
     * Serializes the whole model into the page cache; every change that must outlive the request
     * has to end with this call.
     */
    protected void cacheAdjustPaperTemplateModel(RptAdjustTemplateModel model) {
        getPageCache().put(KEY_RPTADJUST_PARPER_TEMPLATE_MODEL, toByteSerialized(model));
    }

    /**
     * A row counts as empty only when no dimension column has a member and both amount cells are
     * null.
     */
    protected boolean isEmptyRow(final int rowIndex) {
        if (isEmpty4DimensionCol(rowIndex)
                && isEmpty4Value(rowIndex)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false as soon as any dimension column in the row holds a member binding; a typed
     * value that never resolved does not count.
     */
    protected boolean isEmpty4DimensionCol(final int rowIndex) {
        // 获取表中的维度列
        List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
        final Sheet effectiveSheet = getEffectiveSheet();
        for (int col : hasEntityCol) {
            Cell cell = effectiveSheet.getCell(rowIndex, col);
            if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when both the debit and the credit cell are null.
     */
    protected boolean isEmpty4Value(final int rowIndex) {
        Boolean isCheck = true;
        Sheet effectiveSheet = getEffectiveSheet();
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int indexDebit = indexmap.get("debit");
        int indexCredit = indexmap.get("credit");
        Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
        Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);

        if (isCheck && debit.getValue() != null || credit.getValue() != null) {
            isCheck = false;
        } else {
            isCheck = true;
        }
        return isCheck;
    }

    /**
     * Client callback carrying the spread JSON. Header fields are copied from the form, every
     * dimension entry gets a fresh id, and an unset common member becomes an empty Member. The
     * record is rebuilt from the model with the server-side sheet data. Inside one transaction, a
     * new template gets an id and creator, and an existing one is deleted and saved again under
     * the same id; scenes, the permission class and the cache clearing follow. Any failure rolls
     * back and is thrown again as a business exception.
     */
    public void actionSave(String spreadJson) {
        getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(getValue("journaltype").toString()));
        getRptAdjustTemplateModel().setName(getValue("name").toString());
        getRptAdjustTemplateModel().setNumber(getValue("number").toString());
        getRptAdjustTemplateModel().setBalancetype(Integer.parseInt(getValue("balancetype").toString()));
        getRptAdjustTemplateModel().setLinkCreateType(getValue("linkcreatetype").toString());
        getRptAdjustTemplateModel().setAdjustCatalogId(getValue("adjustcatalog") == null ? 0L : ((DynamicObject) getValue("adjustcatalog")).getLong("id"));
        if (getValue("description") != null)
            getRptAdjustTemplateModel().setDescription(getValue("description").toString());

        final RptAdjustTemplateModel rptAdjustTemplateModel = getRptAdjustTemplateModel();

        /*
         * 保存时新建的组要加入ID
         */
        rptAdjustTemplateModel.getCommDimensionEntries().forEach(entry -> {
            entry.setId(GlobalIdUtil.genGlobalLongId());
            if(entry.getMember() == null)
                entry.setMember(new Member());
        });
        rptAdjustTemplateModel.getSpreadDimensionEntries().forEach(entry -> {
            entry.setId(GlobalIdUtil.genGlobalLongId());
        });
        long groupId = getRptAdjustTemplateModel().getGroup();
        final DynamicObject dy = rptAdjustTemplateModel.genDynamicObject();
        PaperTemplateHelper.buildTemplateEffectDate(rptAdjustTemplateModel.getEffectiveData(),dy);
        dy.set("adjustcatalog", getValue("adjustcatalog"));
        // The execute order taken from the show parameter, defaulting to 99999, is replaced inside
        // the transaction by the cached value, or by 99999 when none is cached.
        dy.set("executeorder", this.getFormCustomParam("executeorder", 99999));
        dy.set("spreadjson", spreadJson);
        dy.set("data", getSpreadModelSerial());
        DynamicObject permclass = (DynamicObject) this.getModel().getValue("permclass");
        dy.set("permclass", permclass);
        // Every control field except the execute order is copied from the form into the record
        // under its own number.
        Arrays.stream(AdjustTemplateControlEnum.values()).filter(item -> item != AdjustTemplateControlEnum.EXECUTEORDER).forEach(item -> dy.set(item.getNumber(), this.getModel().getValue(item.getNumber())));

        try (TXHandle tx = TX.required()) {
            try {
                long id = getRptAdjustTemplateModel().getId();
                final boolean exists = QueryServiceHelper.exists("bcm_papertemplate", id);
                if (!exists) {
                    id = GlobalIdUtil.genGlobalLongId();
                    getRptAdjustTemplateModel().setId(id);
                    getRptAdjustTemplateModel().setCreatorId(RequestContext.getOrCreate().getCurrUserId());
                    getRptAdjustTemplateModel().setCreateTime(TimeServiceHelper.now());
                    dy.set("id", id);
                    dy.set("creator", getRptAdjustTemplateModel().getCreatorId());
                    dy.set("createtime", getRptAdjustTemplateModel().getCreateTime());

                } else {
                    DeleteServiceHelper.delete(dy.getDataEntityType().getName(),
                            new QFilter[]{new QFilter("id", "=", id)});
                }
                // 更新执行顺序
                dy.set("executeorder", getTmplExecuteOrder());
                dy.set("modifytime", TimeServiceHelper.now());
                dy.set("modifier", RequestContext.getOrCreate().getCurrUserId());
                SaveServiceHelper.save(new DynamicObject[]{dy});
                
                // The scene items are saved under the template's group id, so several templates in
                // one group share them.
                PaperTemplateHelper.saveTmplScene(getRptAdjustTemplateModel().getModelId(), PaperTemplateTypeEnum.PRTADJUST, groupId, (List) getRptAdjustTemplateModel().getTmplScene().get("items"));

                PermClassEntityHelper.savePermClassAndLog(dy, this.getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_ADJUST_COMMON_TEMPLATE);
                //清除所有情景模板缓存
                AdjustTemplateHelper.clearAllSceneTemplateCache(this.getModelId());
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception ex) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.toString(ex));
            }
        }
        this.setModifyStatus(false);
        cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
        // Closes the page only when the save was started from the close confirmation.
        preSaveClose();
        destory();
    }

    /**
     * A cached "10" gives 10; with nothing cached, new templates and older templates without an
     * order get 99999.
     */
    private BigDecimal getTmplExecuteOrder() {
        final String s = getPageCache().get(KEY_EXECUTE_ORDER);
        if (s != null) {
            return new BigDecimal(s);
        } else {
            return new BigDecimal("99999");
        }
    }


    protected void afterF7ValueChanged(Cell newCell) {
        this.setModifyStatus(true);
        accDimChanged(newCell);
    }

    /**
     * When an Account cell changes, each dimension column that the account restricts is adjusted
     * in the same row: a single allowed leaf member is filled in, and a member outside the allowed
     * set is cleared. The sheet is cached afterwards.
     */
    private void accDimChanged(final Cell newCell) {
        final UserObject userObject = newCell.getUserObject();
        String entitysign = (String) userObject.get("entitysign");
        // 如果是科目，维度联动
        if ("bcm_accountmembertree".equals(entitysign)) {
            final Long accId = (Long) userObject.get("membid");
            final Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(accId, this.getModelId(), this.getPageCache());
            final Sheet sheet = this.getEffectiveSheet();

            final int maxCol = sheet.getMaxColumnCount();
            int row = newCell.getRow();
            for (int col = 0; col < maxCol; col++) {
                Cell headCell = sheet.getCell(0, col);
                String entityId = (String) headCell.getUserObject("entitysign");
                if (entityId == null) {
                    continue;
                }
                List<IDimension> Dimensions = headCell.getDimensions();
                if (Dimensions == null || Dimensions.size() <= 0) {
                    continue;
                }
                IDimension Dimension = headCell.getDimension(0);
                String number = Dimension.getNumber();
                final Collection<Long> dimIds = accountDimValMap.get(number);
                if (dimIds != null) {
                    Cell dimCell = sheet.getCell(row, col);
                    updateCell(Dimension, dimCell, entityId, dimIds);
                }
            }
        }
        cacheSpreadModel();
        this.setModifyStatus(true);
    }

    /**
     * Queries the leaf members among the allowed ids. Exactly one leaf fills the cell. Otherwise
     * the current member stays only if it is allowed; with allowed leaves 11 and 12, a cell
     * holding 11 is kept and one holding 15 is cleared.
     */
    private void updateCell(IDimension dimension, Cell cell, String entityId, Collection<Long> dimId) {
        QFilter idFilter = new QFilter("id", "in", dimId);
        QFilter leafFiler = new QFilter("isleaf", "=", "1");
        DynamicObjectCollection dync = QueryServiceHelper.query(entityId, "id,name,number,isleaf", new QFilter[]{idFilter, leafFiler});
        //维度只有一个成员且是明细
        if (dync.size() == 1) {
            DynamicObject dyn = dync.get(0);
            kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
            dimCopy.setName(dimension.getName());
            dimCopy.setNumber(dimension.getNumber());
            dimCopy.setShortNumber(dimension.getUqCode());
            dimCopy.setMemberEntityNumber(entityId);
            cell.clearMembersOfUserObject();
            cell.getDimensions().clear();
            getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, dyn.getLong("id"), null);

        } else {
            if (cell != null && cell.getUserObject() != null) {
                UserObject userObject = cell.getUserObject();
                Long membid = (Long) userObject.get("membid");
                //原维度成员被科目过滤了，就把原维度成员清空
                if (!dimId.contains(membid)) {
                    cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                    cell.clearMembersOfUserObject();
                    cell.getDimensions().clear();
                }
            }
        }
    }

    /**
     * A template counts as new only in add-new status and when no template_id parameter is
     * present.
     */
    protected boolean isAddNew() {
        return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && this.getFormCustomParam("template_id") == null;
    }


    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * Adds filters before the common F7 pickers open. Audit trail is limited to non-shared leaf
     * members with datasource 3. User-defined fields are limited to the dimension id found in the
     * cached F7 map. The MyCompany picker also offers the adjustment system variables.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
            QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
            qf.and("isleaf", "=", "1");
            qf.and("datasource", "=", "3");
            qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
            if (event.getCustomQFilters() == null) {
                event.setCustomQFilters(new ArrayList<>());
            }
            event.getCustomQFilters().add(qf);
        } else if (key.startsWith("bcm_userdefinedmembertree")) {
            Map<String, Object> f7map = SerializationUtils.fromJsonString(this.getPageCache().get(f7MapCACHEKEY), Map.class);
            Long dimId = Long.parseLong(String.valueOf(f7map.get(splitDimNumByF7key(key))));
            event.getCustomQFilters().add(new QFilter("dimension.id", "=", dimId));
        }
        if ("bcm_mycompanymembertree_mycompany".equals(key)) {
            BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) event.getSource();
            source.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
    }

    @Override
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    /**
     * Opens the formula editor for one selected cell. An empty formula opens the picker. An
     * existing formula is stripped of control characters and parsed, and a parse failure is raised
     * as a business error.
     */
    @Override
    public void showFormulaPanel(int row, int col) {
        if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择单个单元格。", "RptAdjustTemplateEditPlugin_42", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // 公式单独设置
        if (getEffectiveSheet() == null || row < 0 || col < 0) {
            return;
        }
        final Cell cell = getEffectiveSheet().getCell(row, col);
        if (!checkCanAddFormula(row, col))
            return;
        String formula = cell.getFormula();
        if (StringUtils.isEmpty(formula)) {
            showFormulaList(formula);
        } else {
            try {
                formula = formula.replaceAll("\\p{C}", "");
                final Expression e = ExcelFormulaPaserHelper.parse(formula);
                openFormulaEdit(e, formula);
            } catch (Exception ee) {
                throw new KDBizException(ResManager.loadKDString("公式解析错误。", "RptAdjustTemplateEditPlugin_43", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * A cell that already has a formula may be edited unless it holds preparation info (unit, date
     * or currency). A cell without a formula may get one only in debit or credit, or in a column
     * outside the index map.
     */
    private boolean checkCanAddFormula(int row, int col) {
        String formula = getEffectiveSheet().getCell(row, col).getFormula();
        if (formula != null) {
            if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua()) || formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                getView().showTipNotification(ResManager.loadKDString("此单元格已包含编制信息，不可添加公式。", "RptAdjustTemplateEditPlugin_44", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        // 数据区域中只有借贷方单元格可添加公式
        Integer debitIndex = createOrGetIndexMap().get("debit");
        Integer creditIndex = createOrGetIndexMap().get("credit");
        if (debitIndex != col && creditIndex != col && createOrGetIndexMap().containsValue(col)) {
            getView().showTipNotification(ResManager.loadKDString("此单元格，不可添加公式。", "RptAdjustTemplateEditPlugin_45", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Opens the modal formula picker, limited to formulaNumbers with BN included, and prefilled
     * with the current formula. The result comes back as selectFormula.
     */
    public void showFormulaList(String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("filter", StringUtil.join(formulaNumbers, ","));
        parameter.setCustomParam("containsbn", true);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Expressions built from operators, and functions not in FormulaConfig, go to the general
     * picker. A registered function opens its own guide page with the formula lowercased, and its
     * result comes back as setFormula.
     */
    private void openFormulaEdit(final Expression e, final String formula) {
        // 运算式公式打开公式列表
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            final String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
            if (exitformula) {
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, this.getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }
                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);
                getView().showForm(parameter);
            } else {
                //未注册的公式打开公式列表
                showFormulaList(formula);
            }
        } else {
            showFormulaList(formula);
        }
    }


    /**
     * A row or column insert or delete that was not cancelled marks the template as modified.
     */
    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
        super.RemoveOrAddRowCol(e);
        if (!e.isCancel()) {
            setModifyStatus(true);
        }
    }

}
