package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.convertor.CvtInfluenceConvertor;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.util.DefaultPageDimSettingUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.template.DisEffectWayEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.util.TemplateExportPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.NewMyTemplateUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.datacollect.FormulaCheckModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PrintLogger;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.CalculateInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.LockToolbarItemsMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.RegisterCustomFormulaMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Handles row and column insert and delete requests for the template spread. Operation 0 is the
 * row axis and 1 is the column axis. Operation indexes are 0-based.
 *
 * Form plugin for the multi-view template designer. It dispatches toolbar clicks on the style,
 * member and cross tabs and opens the related modal forms. Subclasses override isFromMyTemplate,
 * getOrgMemId and getOrgRptSpreadManager.
 *
 * Template editing form plugin. It handles formula editing, cell member F7 selection and lookup,
 * and saving changed cell records.
 *
 * 多视图模板设计器
 *
 * Template design page. closedCallBack dispatches each child form's return by its action id.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * Watch logger shared by every instance. It records missing views in beforeClosed and formula
	 * registration errors in afterCreateNewData, and it is passed to the data permission log
	 * written after a successful save.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);


    /**
     * Supplies editor controls for dimension field keys that bindCtrlMapping adds to the entity at
     * runtime. Keys without the bcm_ prefix, or ending in _id, are left to the platform. Page
     * dimension and page property keys get a multi-select editor. Every other key, including
     * viewpoint dimensions and the scenario 4formula companion, gets a single-select editor. Both
     * kinds show the name property and are filtered to the current model by getQFilterByModelID.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        if (!ctrlKey.startsWith("bcm_") || ctrlKey.endsWith("_id")) {
            return;
        }

        if (isMultiF7(ctrlKey)) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(getModel());
            bsEdit.setView(getView());
            bsEdit.setQFilter(getQFilterByModelID());
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        } else {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(getModel());
            bsEdit.setView(getView());
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(getQFilterByModelID());
            // The formula companion only offers scenario members the template already uses. With
            // viewpoint scenario S1 and page scenarios S2 and S3, the id list holds those three
            // ids, and this filter is applied on top of the model filter.
            if (ctrlKey.endsWith("4formula")) {
                // 公式编辑中以查看点和页面的方式来过滤
                List<Object> ids = new ArrayList<>();
                getTemplateModel().getViewPointDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        ids.add(Long.valueOf(m.getMember().getId()));
                    }
                });
                getTemplateModel().getPageDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        m.getMembers().forEach(n -> ids.add(Long.valueOf(n.getId())));
                    }
                });
                QFilter qFilter = new QFilter("id", "in", ids);
                qFilters.add(qFilter);
            }
            bsEdit.setQFilters(qFilters);
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        }
    }

    /**
     * True when the key equals the sugarKey of any page dimension or page property entry. Those
     * are the groups that addF7Items renders as MulBasedataField, so the editor created in
     * onGetControl matches the field type of the panel.
     */
    private boolean isMultiF7(String ctrlKey) {
        return getTemplateModel().getPageDimensionEntries().stream().
                anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey))
                ||
                getTemplateModel().getPagePropEntries().stream().
                        anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey));
    }

    /**
     * Gives this view its own clone of the form's entity type, because bindViewPointDimCtrlMapping
     * and bindPageDimCtrlMapping add properties to it at runtime. The clone's property collection,
     * still without those additions, is serialized to the page cache under mainProp. clearProps
     * later restores that snapshot to drop fields bound for an earlier dimension layout. A clone
     * failure is rethrown as an unchecked exception, so the form does not open.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType copy = null;
        try {
            copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            getPageCache().put(
                    "mainProp",
                    ObjectSerialUtil.toByteSerialized(copy.getProperties()));
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Appends one F7 field per entry to the panel metadata. When locked is true the field is a
     * single-value BasedataField without detail view; buildPageViewPanel uses that for viewpoint
     * entries. Otherwise the field is a multi-value MulBasedataField, used for page dimensions and
     * page properties. The intercompany dimension is skipped when needDisplayIcF7 is false. Every
     * field gets the lock string for new, edit and view status, the dimension name as its label,
     * and sugarKey of the dimension number as its key, which must match the properties bound by
     * bindCtrlMapping.
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries, boolean locked) {
        for (BaseEntry e : entries) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !needDisplayIcF7()) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            if (locked) {
                BasedataField basedata = new BasedataField();
                basedata.setViewDetail(false);
                f7Field.setField((Field) basedata);
            } else {
                MulBasedataField basedata = new MulBasedataField();
                f7Field.setField((Field) basedata);
            }
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setKey(sugarKey(e.getDimension().getNumber()));
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            f7Field.setLabelDirection("h");

            f7Field.setLock("new,edit,view");
            pageviewpanel.getItems().add(f7Field);
            // 为公式编辑增加场景f7
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                EntryFieldAp f7Field4Formula = new EntryFieldAp();
                f7Field4Formula.setName(new LocaleString(e.getDimension().getName()));
                f7Field4Formula.setKey(sugarKey(e.getDimension().getNumber()) + "4formula");
                // The scenario key is cached as scenariof7key, so reportTabSelected can switch
                // visibility between the normal scenario field and its 4formula companion. The
                // companion reuses the same Style object and is always single-value, even when the
                // scenario is a page dimension.
                getPageCache().put("scenariof7key", sugarKey(e.getDimension().getNumber()));
                f7Field4Formula.setFieldTextAlign("center");
                f7Field4Formula.setTextAlign("right");
                f7Field4Formula.setAlignSelf("center");
                f7Field4Formula.setStyle(style);
                f7Field4Formula.setLabelDirection("h");
                BasedataField field4Formula = new BasedataField();
                field4Formula.setViewDetail(false);
                f7Field4Formula.setField((Field) field4Formula);
                pageviewpanel.getItems().add(f7Field4Formula);
            }
        }
    }


    /**
     * Guards needDisplayIcF7, so the intercompany check against the model runs at most once per
     * plugin instance.
     */
    private boolean hasInitIcEnt = false;


    /**
     * Set by communicateMsg after it creates an area from a typed range. openFormPage copies it
     * into the rank setting form and into the page cache flag isFromChangeArea. When that form
     * returns nothing, closedCallBack uses the flag to remove the newly created area again.
     */
    private boolean isFromChangeArea = false;

    // 用于判断切换单元格范围事件, 用于呼起成员设置界面

    @Override
    public boolean communicateMsg() {
        // Entry point used when another form asks this designer to open a settings form. With an
        // extenddatamodel parameter, the extension row and column form opens directly. Otherwise
        // the area parameter is validated and selected by checkCell, a data area is created from
        // the selection, and the rank setting form is requested. The areasetting cache flag is
        // true once a form has been requested and false when checkCell rejected the range. The
        // return value says which of the two happened.
        String area = (String) this.getFormCustomParam("area");
        if (getFormCustomParam("extenddatamodel") != null) {
            // 打开扩展区域行设置界面
            openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
            getPageCache().put("areasetting", "true");
            return true;
        }
        if (!checkCell(area)) {
            return false;
        }
        // Must be set before openFormPage runs, because the callBack4MembSetting branch reads it
        // to pass isFromChangeArea to the child form and into the page cache.
        isFromChangeArea = true;
        // 处理区域设置事件
        handleAreaSettingEvent();
        // 打开行设置界面
        openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
        getPageCache().put("areasetting", "true");
        return true;
    }


    /**
     * Validates a typed range made of a start cell and an end cell joined by a colon. It moves the
     * client selection to that range and stores the matching SpreadSelector in memory and in the
     * page cache. An empty string or a string without a colon fails before parsing. A parse error
     * or an inverted range also fails, because the NumberFormatException thrown below is an
     * IllegalArgumentException and is caught by the same handler. Every failure shows a tip,
     * caches areasetting=false and returns false.
     */
    private boolean checkCell(String area) {
        String msg = "";
        if (kd.bos.util.StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "MultiViewTemplateProcess_59", "fi-bcm-formplugin", new Object[0]);
        } else if (area.indexOf(':') == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]);
        }
        if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            getPageCache().put("areasetting", "false");
            return false;
        }
        try {
            // Index 0 of each result is used as the column and index 1 as the row. For a start at
            // x=1, y=2 and an end at x=3, y=6, the client receives r=2, c=1, rc=6-2+1=5 rows and
            // cc=3-1+1=3 columns.
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);
            int c = rangeSxy[0];
            int r = rangeSxy[1];
            int cc = rangeExy[0] - rangeSxy[0] + 1;
            int rc = rangeExy[1] - rangeSxy[1] + 1;
            // A zero or negative width or height is treated as a malformed range.
            if (cc <= 0 || rc <= 0) {
                throw new NumberFormatException();
            }
            Map<String, Object> params = new HashMap<>();
            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            // 通知前端跳转到对应的单元格
            SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "template_spread", params);

            // The selector constructor takes start row, start column, end row and end column,
            // which is why the indexes appear swapped here. The serialized copy under
            // spread_selector keeps the same range for later requests that read the selection from
            // the cache.
            SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            this.setSelector(selector);
            getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
            return true;
        } catch (IllegalArgumentException iae) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]));
            getPageCache().put("areasetting", "false");
            return false;
        }
    }

    /**
     * Returns the toolbar keys that are disabled while a floating settings form is open;
     * closedCallBack enables the same keys again. A circular-definition template gets nine keys,
     * with btn_circularsetting in place of btn_deletearea. Any other template gets the nine
     * standard keys, plus the three extension keys when isCM is true, making twelve.
     */
    private String[] getVisibleCtrlKeys() {

        if (this.getTemplateModel().getIsCircularDefine()) {
            return new String[]{
                    "btn_dimsetting", "btn_areasetting", "btn_membsetting",
                    "btn_floatsetting", "btn_seqsetting", "btn_circularsetting",
                    "btn_save", "btn_close", "btn_component"};
        }

        List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting",
                "btn_floatsetting", "btn_seqsetting", "btn_deletearea",
                "btn_save", "btn_close", "btn_component");

        if (isCM()) {
            list.add("btn_extendareasetting");
            list.add("btn_extdatasetting");
            list.add("btn_extdatacalsetting");
        }
        return list.toArray(new String[0]);
    }

    /**
     * Opens the floating area settings form of the given type, passing the current selection
     * rectangle and the serialized spread model. Its page id is cached under pageId, which sendMsg
     * uses to push later selection changes into that form. The toolbar stays disabled until the
     * areafloat callback clears pageId and enables it again.
     */
    private void openFloat(String pageType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_template_areasetting");
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL, getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "areafloat");
        formShowParameter.setCloseCallBack(closeCallBack);
        getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        getView().setEnable(false, getVisibleCtrlKeys());
    }

    /**
     * Before closing, asks whether to save when this page holds the edit lock and has unsaved
     * work. Unsaved work means the spread model reports a modification while close_window is not
     * yet set, or a formulaedit or isModified flag is cached. In that case the close is cancelled
     * and save_comfirm decides what happens next. Read-only opens close without asking. Otherwise,
     * when the designer was opened from a list page, every plugin on that list implementing
     * IRefreshList is refreshed and the list view's actions are sent so the list redraws.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (getFormCustomParam("read") != null) {
            return;
        }
        // Without pageCache_oldMutexKey this page never obtained the edit lock (mutexControl
        // caches it only on success or when P001 is off), so no save prompt is offered.
        if (getPageCache().get("pageCache_oldMutexKey") != null && (getSpreadModel().hasModified(false)
                        && !isTrueFlagInCache("close_window")
                        || getPageCache().get("formulaedit") != null
                        || getPageCache().get("isModified") != null)) {
            this.getView().showConfirm(
                    ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        } else {
            String listPageID = (String) getFormCustomParam("listPageID");
            if (kd.bos.util.StringUtils.isNotEmpty(listPageID)) {
                IFormView view = getView();
                if (view == null) {
                    log.info("View is null.");
                    return;
                }
                if (view.getMainView() == null) {
                    log.info("MainView is null.");
                    return;
                }
                IFormView listView = view.getMainView().getView(listPageID);
                if (listView != null) {
                    FormViewPluginProxy pluginProxy = listView
                            .getService(FormViewPluginProxy.class);
                    pluginProxy.getPlugIns().forEach(p -> {
                        if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                            IRefreshList.class.cast(p).refreshList();
                        }
                    });
                    getView().sendFormAction(listView);
                }
            }
        }
    }

    /**
     * Decides whether this page may edit the template, and locks the UI when it may not. When
     * global parameter P001 is off, the holder key is set to the literal P001, which counts as
     * success and bypasses the mutex service. Otherwise the first call, when neither
     * pageCache_locked nor a holder is cached, requests the mutex. Later calls reuse the cached
     * outcome, so a page that was refused stays read-only for its lifetime. A refusal disables the
     * editing buttons, locks the whole spread toolbar and locks every cell of the sheet.
     * afterCreateNewData, reportTabSelected and syncroStyle2Model call it again to reapply the
     * lock after redraws.
     */
    public void mutexControl() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        String locked = getPageCache().get("pageCache_locked");
        String mutexKey = getPageCache().get("pageCache_oldMutexKey");
        boolean success;
        if (locked == null && mutexKey == null) {
            success = requestMutex();
        } else {
            success = mutexKey != null;
        }
        if (!success) {
            lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "template_spread", true);
            lockSheet();
        }
    }

    /**
     * Requests the edit mutex on bcm_templateentity, keyed by the template id. On refusal
     * pageCache_locked is cached, and when lock information is available a tip names the user
     * holding the lock. On success this page's id is cached as the holder; releaseOldMutexLock,
     * beforeClosed and showFormulaPanel test for that value.
     */
    private boolean requestMutex() {
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = getMutexKey();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        // 判断互斥是否占用并提示
        if (!mutex) {
            getPageCache().put("pageCache_locked", "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(
                        ResManager.loadKDString("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]),
                        UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, Integer.valueOf(3000));
            }
        } else {
            getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
        }
        return mutex;
    }

    /**
     * The template id as text, so every page editing the same template competes for one mutex key.
     */
    public String getMutexKey() {
        return getTemplateModel().getId() + "";
    }

    /**
     * Locks every cell of the effective sheet on the client, from row 0, column 0 up to the
     * sheet's maximum row and column counts.
     */
    private void lockSheet() {
        Sheet sheet = getEffectiveSheet();
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").lockCell(0, 0, sheet.getMaxRowCount(),
                sheet.getMaxColumnCount());
    }

    /**
     * Enables or disables all editing buttons together; mutexControl passes false after a refused
     * lock. btn_close is not in the list, so a page without the lock can still be closed.
     */
    private void lockToolbar(boolean success) {
        getView().setEnable(success,
                new String[]{"btn_save", "btn_baseinfo", "btn_rptparam", "btn_weaveexplain", "btn_weaveinfo",
                        "btn_dimsetting", "btn_areasetting", "btn_deletearea", "btn_membsetting", "btn_floatsetting",
                        "btn_circularsetting", "btn_clearcross", "btn_restorecross", "btn_modifycross",
                        "btn_clearformula", "btn_restoreformula", "btn_modifyformula", "btn_yearvar", "btn_stylefill",
                        "bar_formulaview",
                        "btn_restacctformula",
                        "btn_extdatacalsetting",
                        "btn_extendareasetting",
                        "btn_more",
                        "btn_seqsetting"});
    }

    /**
     * Releases the template mutex only when this page cached a holder, so a page that was refused
     * never releases a lock held by someone else. pageRelease calls it when the page is released.
     */
    private void releaseOldMutexLock() {
        String mutexHolder = getPageCache().get("pageCache_oldMutexKey");
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(getMutexKey(), "bcm_templateentity", opDesc);
        }
    }


    @Override
    public void pageRelease(EventObject e) {
        releaseOldMutexLock();
    }

    /**
     * Client proxy used by every SpreadClientInvoker call to reach the template_spread control.
     */
    @Override
    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    /**
     * 是否显示内部往来维度F7
     */
    private boolean needDisplayIcF7 = true;

    /**
     * Lazily asks QueryDimensionServiceHelper.checkIcEnt whether the model has intercompany
     * entities, and keeps the first answer for this instance. When the answer is false,
     * addF7Items, initPageviewPanelValues and bindViewPointDimCtrlMapping all skip the
     * intercompany F7.
     */
    private boolean needDisplayIcF7() {
        if (!hasInitIcEnt) {
            needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(getModelId());
            hasInitIcEnt = true;
        }
        return needDisplayIcF7;
    }


    /**
     * Pushes the current selection rectangle into the floating child form whose page id is cached
     * under pageId, so area, float and sequence settings follow the user's selection. The sequence
     * setting form receives the rectangle only in row 0 of its entryentity, and only when that
     * entry has rows. Other child forms receive it in their header area field. Nothing happens
     * when no child page id is cached or the main view is missing. The child view is then sent its
     * actions so it redraws.
     */
    private void sendMsg() {
        String pageId = getPageCache().get("pageId");
        if (pageId == null) {
            return;
        }
        String area = getSpreadSelector().getRect();
        IFormView mainPageView = getView().getMainView();
        if (mainPageView == null) {
            return;
        }
        IFormView childFormView = mainPageView.getView(pageId);
        IDataModel imodel = childFormView.getModel();
        if (imodel.getDataEntityType().getName().equals("bcm_template_seqsetting")) {
            DynamicObjectCollection entryentity = imodel.getEntryEntity("entryentity");
            if (!entryentity.isEmpty()) {
                imodel.setValue("area", area, 0);
            }
        } else {
            imodel.setValue("area", area);
        }
        getView().sendFormAction(childFormView);
    }

    /**
     * 缺省编制信息
     */
    private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent) {
        // Writes the weave information returned by the weave info form as a two-element array.
        // Element 0 becomes the formula of the selected cell. Element 1 is followed by a label
        // chosen by which WeaveInfoEnum formula the formula starts with: unit, date or currency. A
        // null formula, or one matching none of the three prefixes, leaves the cell value null.
        // The value is pushed to the client and the spread model is cached again.
        if (closedCallBackEvent.getReturnData() != null) {
            String[] returndata = (String[]) closedCallBackEvent.getReturnData();
            Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
            String cellvalue = null;
            String formula = returndata[0];
            cell.setFormula(formula);
            if (formula == null) {
                cellvalue = null;
            } else if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制单位", "MultiViewTemplateProcess_54", "fi-bcm-formplugin",
                        new Object[0]);
            } else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制日期", "MultiViewTemplateProcess_55", "fi-bcm-formplugin",
                        new Object[0]);
            } else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("金额单位", "MultiViewTemplateProcess_56", "fi-bcm-formplugin",
                        new Object[0]);
            }
            cell.setValue(cellvalue);
            invokeSpreadUpdateValueMethod(Lists
                    .newArrayList(new Map[]{packedUpdateCellMap(getSelectorStartRow(), getSelectorStartCol(), cellvalue)}));
            cacheSpreadModel();
        }
    }

    /**
     * 处理取数公式
     */
    private void handleCallBackFormula(String returndata) {
        // Applies a formula returned by the formula picker or a formula guide. It refuses when the
        // selected cell lies in a sequence area. When showFormulaPanel cached sfr and sfc, that
        // cell is targeted instead of the current selection. The server cell is updated first,
        // then the client receives the same formula with isUndo set, and the spread model is
        // cached.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), getSpreadModel())) {
            getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。",
                    "MultiViewTemplateProcess_104", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (getPageCache().get("sfr") != null) {
            int row = Integer.parseInt(getPageCache().get("sfr"));
            int col = Integer.parseInt(getPageCache().get("sfc"));
            cell = getEffectiveSheet().getCell(row, col);
        }
        cell.setFormula(returndata);
        Map<String, Object> formula = new HashMap<String, Object>();
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(),
                "template_spread", Lists.newArrayList(new Map[]{formula}));
        cacheSpreadModel();
    }

    /**
     * 检验实体编码是否存在
     */
    private void checkEntityExists(List<Tuple<String, String, String>> rowColDimList, int row, int col) {
        // Fails with the row and column in the message when a position maps to no row or column
        // dimension. Callers such as setSpreadF7Item and handleCellF7ReturnValues then index the
        // tuple list without further checks.
        if (rowColDimList.isEmpty()) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("找不到对应的维度成员实体编码，r:%1$s c:%2$s", "MultiViewTemplateProcess_57", "fi-bcm-formplugin",
                            new Object[0]), row, col));
        }
    }

    /**
     * 成员单元格打开F7选择值
     */
    @SuppressWarnings("rawtypes")
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent, boolean isOnCross) {
        // Applies members chosen in a member F7 to the cell recorded by getF7SelectRow and
        // getF7SelectCol. A null return only clears the F7 selection cache. The return value is
        // normalised first: a single DynamicObject becomes a one-row collection, and a Map
        // supplies positionType together with the actual result. An empty collection clears the
        // cell's members. Otherwise the i-th selected row is paired with the i-th dimension tuple,
        // so the selection order must follow rowColDimList. With isOnCross the members become a
        // cross combination stored in cross_nums, and the cross view is redrawn at the end.
        if (closedCallBackEvent.getReturnData() == null) {
            removeF7SelectCache();
            return;
        }
        int row = getF7SelectRow();
        int col = getF7SelectCol();
        String position = this.getPageCache().get("f7select");
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(position, isOnCross);
        checkEntityExists(rowColDimList, row, col);
        Object result = closedCallBackEvent.getReturnData();
        int positionType = -1;
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(((DynamicObject) result).get("id")));
            result = rows;
        } else if (result instanceof Map) {
            positionType = ((Integer) ((Map) result).get("positionType")).intValue();
            result = ((Map) result).get("result");
        }
        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimMember> members = new ArrayList<IDimMember>();
            if (coll.isEmpty()) {
                // 所选数据删除
                getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
                invokeJsupdateCellValues(row, col);
                if (isOnCross)
                    getEffectiveSheet().getCell(row, col).setUserObject("not_cross", false);
            } else {
                // When the F7 reports a position type and the number of selected rows differs from
                // the tuple count, the tuples are rebuilt from only the row side or only the
                // column side of the area. After that the two lists line up by index in the loop
                // below.
                if (positionType != -1 && rowColDimList.size() != coll.size()) {
                    // 跨选的维度
                    AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(position);
                    rowColDimList.clear();
                    if (positionType == PositionTypeEnum.ONROW.getValue()) {
                        fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONROW);
                    } else {
                        fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONCOL);
                    }
                }
                for (int i = 0; i < rowColDimList.size(); i++) {
                    Tuple<String, String, String> tuple = rowColDimList.get(i);
                    String entityNumber = tuple.p1;
                    IDimension dimension = new Dimension(tuple.p3, tuple.p2, null);
                    Long memberId = LongUtil.toLong(coll.get(i).getPrimaryKeyValue());
                    IDNumberTreeNode node = null;
                    // The CURRENT system variable is not a stored member, so its tree node is
                    // built from the enum's id, number and name instead of being read from the
                    // member cache.
                    if (LongUtil.toLong(SystemVarsEnum.CURRENT.getId()).equals(memberId)) {
                        node = new IDNumberTreeNode(LongUtil.toLong(SystemVarsEnum.CURRENT.getId()),
                                SystemVarsEnum.CURRENT.getNumber(), "", -1, -1, null, StorageTypeEnum.STORAGE, true, null,
                                -1L, SystemVarsEnum.CURRENT.getName());
                    } else {
                        node = MemberReader.findMemberById(getModelId(), entityNumber, memberId);
                    }
                    IDimMember member = ObjectConvertUtils.toDimMember(node, dimension);
                    /**
                     * 多法人 实体加前缀 F7多选时，转IDimMember后，parentsonnumber的赋值
                     */
                    if (dimension.getNumber().equals(DimTypesEnum.ENTITY.getNumber())
                            && node.getParent() != null) {
                        String num = node.getParent().getNumber() + "_" + node.getNumber();
                        ((DimMember) member).setPar_SonNum(num);
                    }
                    members.add(member);
                }
                // Outside cross mode the members replace the cell's user-object members before the
                // client is updated. In cross mode the client is updated with the members directly
                // and the cell keeps its own member list.
                if (!members.isEmpty()) {
                    if (isOnCross)
                        invokeJsupdateCellValues(row, col, members);
                    else {
                        getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
                        getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                        invokeJsupdateCellValues(row, col);
                    }
                    if (isOnCross) {
                        getEffectiveSheet().getCell(row, col).setUserObject("not_cross", true);
                        getEffectiveSheet().getCell(row, col).setMdDataDomain(true);
                        StringBuilder sb = new StringBuilder();
                        members.forEach(m -> {
                            String memNum = m.getNumber();
                            if (DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
                                if (StringUtils.isNotEmpty(m.getPar_SonNum())) {
                                    memNum = m.getPar_SonNum();
                                }
                            }
                            sb.append(m.getDimension().getNumber()).append(SystemSeparatorChar.COLON_SPLIT).append(memNum).append(SystemSeparatorChar.S_SPLIT);
                        });
                        // Each member was appended as dimension number, COLON_SPLIT, member
                        // number, followed by S_SPLIT. Removing the final character drops the
                        // separator after the last member.
                        sb.deleteCharAt(sb.length() - 1);
                        getEffectiveSheet().getCell(row, col).setUserObject("cross_nums", sb.toString());
                        getEffectiveSheet().getCell(row, col).setUserObject("edit_cross", true);
                    }
                }
            }
        }
        if (isOnCross)
            new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
    }

    /**
     * 缓存返回的模板
     */
    private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
        // Replaces the cached and in-memory template with the one a child form returned. A
        // templateisModified marker on the returned model is moved into the page cache as
        // isModified and removed from the model, so it does not travel with the template
        // afterwards. A null return changes nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        TemplateModel template = (TemplateModel) getReturnData(closedCallBackEvent);
        if (template != null) {
            cacheTemplateModel(template);
            if ((Boolean) template.getOrDefault("templateisModified", false)) {
                getPageCache().put("isModified", "true");
                template.remove("templateisModified");
            }
            this.template = template;
        }
    }

    /**
     * 创建视点页面维面板
     */
    private void buildPageViewPanel() {
        // Builds the dimension panel metadata as a fieldset holding the viewpoint F7s first
        // (single value), then page dimension F7s and page property F7s (multi value). The result
        // replaces the dimpanel control. The entity properties must already exist, which
        // rebuildPageViewPanel ensures by calling bindCtrlMapping first.
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("dimpanel");
        pageviewpanel.setTextAlign(ResManager.loadKDString("视点页面维", "MultiViewTemplateProcess_58", "fi-bcm-formplugin", new Object[0]));
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        pageviewpanel.getItems().add(fieldsetpanelap);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("1px");
        margin.setBottom("1px");
        style.setMargin(margin);
        fieldsetpanelap.setStyle(style);
        pageviewpanel.setStyle(style);
        addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getViewPointDimensionEntries(), true);
        addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPageDimensionEntries(), false);
        addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPagePropEntries(), false);
        getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
    }

    /**
     * 动态添加控件绑定映射
     */
    private void bindCtrlMapping() {
        // Registers entity properties for every viewpoint, page dimension and page property F7, so
        // values can be set on the model. initialize runs it unless ThreadCache holds unbind, and
        // rebuildPageViewPanel runs it again after the dimension layout changes.
        bindViewPointDimCtrlMapping();
        bindPageDimCtrlMapping();

    }

    /**
     * 模板配置的页面视点&&页面维成员ID赋值到页面控件上
     */
    private void initPageviewPanelValues() {
        // Fills the F7 fields from the template: the single member for each viewpoint field, all
        // member ids for each page dimension, and all property value ids for each page property.
        // For a scenario, the 4formula companion gets the viewpoint member or the first page
        // member and is hidden until the formula tab is chosen, while convert2scenarioid and
        // convert2scenarionumber are cached. When no viewpoint or page scenario exists,
        // scenarioInRank stays true and both keys are removed, so reportTabSelected leaves field
        // visibility alone.
        ApplicationTypeEnum appType = ModelUtil.queryApp(getView());
        Recorder<Boolean> scenarioInRank = new Recorder<Boolean>(true);
        getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
                if (!needDisplayIcF7()) return;
            }
            String f7Key = sugarKey(e.getDimension().getNumber());
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                String f7Key4Formula = f7Key + "4formula";
                getModel().setValue(f7Key4Formula, e.getMember().convert2SimpleDynamicObject());
                getPageCache().put("convert2scenarioid", String.valueOf(e.getMember().getId()));
                getPageCache().put("convert2scenarionumber", e.getMember().getNumber());
                getView().setVisible(false, f7Key4Formula);
                scenarioInRank.setRecord(false);
            }
            getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());
            hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
        });
        getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            List<Object> ids = new ArrayList();
            e.getMembers().forEach(m -> ids.add(m.getId()));
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                String f7Key4Formula = f7Key + "4formula";
                // Only the first page scenario member becomes the formula default; with page
                // members S1 and S2 the formula field shows S1 and the cached id and number are
                // those of S1.
                getModel().setValue(f7Key4Formula, ids.get(0));
                getPageCache().put("convert2scenarioid", String.valueOf(ids.get(0)));
                getPageCache().put("convert2scenarionumber", e.getMembers().get(0).getNumber());
                getView().setVisible(false, f7Key4Formula);
                scenarioInRank.setRecord(false);
            }
            getView().updateView(f7Key);
            // An unset multi-select field reads an empty collection, so this returns only when
            // bcm_scenario is not a multi-select field of this page.
            if (getModel().getValue(f7Key) == null && f7Key.equals("bcm_scenario")) return;
            getModel().setValue(f7Key, ids.toArray());
            hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
        });
        getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            List<Object> ids = new ArrayList();
            e.getAllMembProperties().forEach(p -> ids.add(p.getId()));
            getModel().setValue(f7Key, ids.toArray());
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                String f7Key4Formula = f7Key + "4formula";
                getView().setVisible(false, f7Key4Formula);
            }
        });
        if (scenarioInRank.getRecord()) {
            getPageCache().remove("convert2scenarioid");
            getPageCache().remove("convert2scenarionumber");
        }
    }

    /**
     * 隐藏软报表中 审计轨迹，实体，流程
     */
    private void hideRptAppCtrl(String dimNum, String f7Key, ApplicationTypeEnum appType) {
        // Hides the audit trail, entity and process F7s when the current application is RPT; other
        // dimensions and applications are left visible.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) || DimTypesEnum.ENTITY.getNumber().equals(dimNum)
                    || DimTypesEnum.PROCESS.getNumber().equals(dimNum))
                getView().setVisible(false, f7Key);
        }
    }

    /**
     * 视点维度绑定F7控件到主实体
     */
    private void bindViewPointDimCtrlMapping() {
        // Adds a single-value basedata property to the main entity for each viewpoint dimension
        // whose key is not present yet, so repeated calls add nothing twice. A scenario also gets
        // its 4formula companion. The intercompany dimension is skipped when needDisplayIcF7 is
        // false, matching addF7Items.
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            if (!props.containsKey(f7Key)) {
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
                    if (!needDisplayIcF7()) return;
                }
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
            }
        });
    }

    /**
     * 页面维度绑定F7控件到主实体
     */
    private void bindPageDimCtrlMapping() {
        // Adds multi-value properties for page dimensions, bound to the dimension's member entity,
        // and for page properties, bound to bcm_definedpropertyvalue. A scenario key also gets a
        // single-value 4formula companion bound to the member entity. Keys already present are
        // skipped.
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            if (!props.containsKey(f7Key)) {
                DataEntityUtils.addMultiBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
        getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            if (!props.containsKey(f7Key)) {
                DataEntityUtils.addMultiBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key, "bcm_definedpropertyvalue", getModel(), getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
    }


    /**
     * Opens a modal child form and routes its result to closedCallBack under callBackId. Each case
     * adds its own parameters and may return early with a tip, in which case nothing opens. After
     * the switch, the current spread model is serialized into the template data and the whole
     * template is passed, together with any cached f7keys. The child form therefore works on the
     * latest unsaved state rather than the stored record.
     */
    private void openFormPage(String formId, String callBackId) {
        TemplateModel template = getTemplateModel();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());

        switch (callBackId) {
            case "callBack4DimSetting":
                formShowParameter.setCustomParam("hasSplit", hasSplit());
                formShowParameter.setCaption(
                        ResManager.loadKDString("\u7ef4\u5ea6\u8bbe\u7f6e", "MultiViewTemplateProcess_47", "fi-bcm-formplugin", new Object[0]));
                break;
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                // exist is true when no other template id shares this template's group, so the
                // base info form is told whether this is the only template in its group.
                QFilter filter2 =
                        new QFilter("id", "!=", Long.valueOf(templateModel.getId()));
                QFilter filter = new QFilter("group", "=", Long.valueOf(templateModel.getGroup()));
                QFilter[] filters = new QFilter[]{filter2, filter};
                boolean flag = QueryServiceHelper.exists("bcm_templateentity", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCaption(
                        ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f", "MultiViewTemplateProcess_48", "fi-bcm-formplugin", new Object[0]));
                break;


            case "callBack4BaseweaveSetting":
                //用于代表是编制说明
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(
                        ResManager.loadKDString("\u7f16\u5236\u8bf4\u660e", "MultiViewTemplateProcess_49", "fi-bcm-formplugin", new Object[0]));
                break;

            case "callBack4MembSetting":
                // Rank setting needs at least one area, a selection overlapping an area, and a
                // start position on that area. Any miss ends with a tip and no form. The area
                // range is cached as current_area so the callback can find its PositionInfo again.
                if (template.getAreaRangeEntries().isEmpty()) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u8bf7\u5148\u8bbe\u7f6e\u533a\u57df\u3002", "MultiViewTemplateProcess_32",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
                if (e == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("\u9009\u62e9\u4f4d\u7f6e\u672a\u8bbe\u7f6e\u533a\u57df\u4fe1\u606f\u3002",
                                    "MultiViewTemplateProcess_33", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                if (StringUtils.isEmpty(e.getStartPosition())) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u672a\u8bbe\u7f6e\u6570\u636e\u5f00\u59cb\u4f4d\u7f6e\uff0c\u8bf7\u8bbe\u7f6e\u3002", "MultiViewTemplateProcess_34", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                //区域:行列维位置  拆分多维视图
                formShowParameter.setCaption(
                        String.format(ResManager.loadKDString("\u884c\u5217\u7ef4\u4f4d\u7f6e - %s", "MultiViewTemplateProcess_50", "fi-bcm-formplugin", new Object[0]),
                                e.getAreaRange()));
                formShowParameter.setCustomParam("areaRange", e.getAreaRange());
                formShowParameter.setCustomParam("startPosition", e.getStartPosition());
                this.getPageCache().put("current_area", e.getAreaRange());
                if(this.isFromChangeArea){
                    this.getPageCache().put("isFromChangeArea", "true");
                }

                formShowParameter.setCustomParam("isFromChangeArea",this.isFromChangeArea);


                break;
            case "cellF7"://单元格F7元素切割
                // Collects the member entity of each row and column dimension at the selected cell
                // and stops with a tip when there are none. The member list form then receives the
                // cell's current member ids, the area range, the position type (cross, row or
                // column), any lock hints, and the filter dimensions.
                List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(getSelectorStartCol(), getSelectorStartRow()), false);
                List<String> entityList = new ArrayList<>(16);
                rowColDimList.forEach(tuple -> entityList.add(tuple.p1));
                if (entityList.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u65e0\u6548\u7684F7\u9009\u62e9\uff0c\u56e0\u6240\u9009\u5355\u5143\u683cF7\u4e0d\u5728\u6709\u6548\u7684\u6570\u636e\u533a\u57df\u5185\uff0c\u8bf7\u68c0\u67e5\uff01", "MultiViewTemplateProcess_51", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                Map<String, Long> selectCellMembers = this.getSelectCellMembers(entityList, false);
                PositionInfo e1 = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", e1.getAreaRange());
                if (!selectCellMembers.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers));
                }
                formShowParameter.setCustomParam("positionType", this.judgeDimOnSelectCellPositionType(getSelectorStartRow(), getSelectorStartCol()).getValue());
                //行锁定、列锁定
                String lock = this.getLockType(e1);
                if (StringUtils.isNotEmpty(lock)) {
                    formShowParameter.setCustomParam("lock", lock);
                }
                String lockDim = this.getLockDim();
                if (StringUtils.isNotEmpty(lockDim)) {
                    formShowParameter.setCustomParam("lockDim", lockDim);
                }
                //过滤维度
                List<String> filterDimList = this.getFilterDimList();
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(filterDimList));
                break;
            case "modifyCrossCellF7":
                //交叉视图，区域维度选中
                List<Tuple<String, String, String>> rowColDimList2 = findRowColDimList(getSpreadSelector().getStartPosition(), true);
                List<String> entityList2 = new ArrayList<>(16);
                rowColDimList2.forEach(tuple -> entityList2.add(tuple.p1));
                Map<String, Long> selectCellMembers2 = this.getSelectCellMembers(entityList2, true);
                PositionInfo e2 = TemplateUtil.getOverlapPosition(getSelectorStartRow(), getSelectorStartCol(), getSpreadModel());
                formShowParameter.setCustomParam("areaRange", e2.getAreaRange());
                if (!selectCellMembers2.isEmpty()) {
                    formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(selectCellMembers2));
                }
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCROSS.getValue());
                formShowParameter.setCustomParam("checkAllFill", true);
                List<String> filterDimList2 = this.getFilterDimList();
                formShowParameter.setCustomParam("FilterDimensions", ObjectSerialUtil.toByteSerialized(filterDimList2));
                break;

            case "callBackweaveinfo":
                formShowParameter.setCaption(ResManager.loadKDString("\u8bf7\u586b\u5165\u7f16\u5236\u4fe1\u606f", "MultiViewTemplateProcess_52", "fi-bcm-formplugin", new Object[0]));
                formShowParameter.setCustomParam("selectrow", getSelectorStartRow());
                formShowParameter.setCustomParam("selectcol", getSelectorStartCol());
                break;
            case "callBack4FloatSetting":
                // Floating, so the toolbar is disabled now; callBack4FloatSetting enables it
                // again.
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().setEnable(false, this.getVisibleCtrlKeys());
                break;
            case "callBack4paramSetting":
                // Passes report parameters taken from the template and from sheet 0's user
                // objects. The callBack4paramSetting branch of closedCallBack writes the same keys
                // back.
                formShowParameter.setCustomParam("isallowaddic", getTemplateModel().isAllowaddic());
                formShowParameter.setCustomParam("isautocalculate", getTemplateModel().isAutoCalculate());
                formShowParameter.setCustomParam(SheetConstant.ISONLYSHOWBEFCURPERIOD, getSpreadModel().getBook().getSheet(0).getUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD));
                formShowParameter.setCustomParam("alternatefloat", AutoFloatUtil.isAlternateFloat(this.getSpreadModel().getBook().getSheet(0)));
                // 传递业务重分类参数类
                formShowParameter.setCustomParam("accountreclass", getTemplateModel().getAccountreclass());
                formShowParameter.setCustomParam("issavebydim", getTemplateModel().isSaveByDim());
                formShowParameter.setCustomParam("ischeckstatus", getTemplateModel().getIsCheckStatus());
                formShowParameter.setCustomParam("uncheckentity", getTemplateModel().getUnCheckEntity());
                formShowParameter.setCustomParam("isdefaulthasauth", getTemplateModel().getIsDefaultHasAuth());
                formShowParameter.setCustomParam("isWeaveReport", !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel()));
                break;
            case "callBack4ExtendAreaSetting":
                // checkAreaForExt receives the selection start and every existing area.
                // isweavetemplate is true only for a writable template whose usage is FORWEAVE.
                TemplateFloatUtil.checkAreaForExt(null, this.getSpreadSelector().getStartPosition(), this.getSpreadModel().getAreaManager().getPostionInfoSet());
                formShowParameter.setCustomParam("area", getSpreadSelector().getRect());
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                formShowParameter.setCustomParam("isweavetemplate", !getTemplateModel().getIsOnlyRead() && getTemplateModel().getUsage().equals(TemplateUsageEnum.FORWEAVE.getValue()));
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().setEnable(false, this.getVisibleCtrlKeys());
                break;
            case "callBack4ExtendMembSetting": {
                //数据区域存在扩展范围下：打开拓展数据区域维度、行列位置设置窗口
                //数据区域存在范围部分被扩展数据区域占用(部分应该包括了整个)：打开拓展数据区域维度、行列位置设置窗口(带入数据区域已有的配置)
                //数据区域不存在扩展范围：打开拓展数据区域维度、行列位置设置窗口(不带入数据)
                AreaRangeEntry e3 = getOverlapAreaRange(getSpreadSelector().getRect());
                String areaStr = "";
                Long extId = 0L;
                PositionInfo positionInfo = null;
                if (e3 != null) {
                    // An overlapping area must already carry ExtendInfo; a plain data area
                    // overlapping the selection stops with a tip. The extension model id is looked
                    // up by number within this model, and a missing model returns without opening
                    // anything.
                    positionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e3.getAreaRange());
                    ExtendInfo extendInfo = positionInfo == null ? null : positionInfo.getExtendInfo();
                    if (positionInfo != null) {
                        areaStr = positionInfo.getAreaRange();
                        if (extendInfo == null) {
                            this.getView().showTipNotification(
                                    String.format(ResManager.loadKDString("\u5f53\u524d\u62d3\u5c55\u6570\u636e\u533a\u57df\u548c\u6570\u636e\u533a\u57df%s\u91cd\u53e0\uff0c\u8bbe\u7f6e\u62d3\u5c55\u6570\u636e\u533a\u57df\u5931\u8d25\u3002", "MultiViewTemplateProcess_95", "fi-bcm-formplugin", new Object[0]), areaStr));
                            return;
                        }
                        String extModelNumber = extendInfo.getExtModelNumber();
                        QFilter qFilter = new QFilter("number", "=", extModelNumber);
                        qFilter.and("model", "=", getModelId());
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                        if (dynamicObject == null) {
                            return;
                        }
                        extId = dynamicObject.getLong("id");
                    }
                } else {
                    // With no overlapping area, the selection itself becomes the area, and the
                    // model id comes from this form's extenddatamodel parameter, the same one
                    // communicateMsg checks.
                    areaStr = getSpreadSelector().getRect();
                    extId = (Long) getFormCustomParam("extenddatamodel");
                }
                ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
                String message = String.format(
                        ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u6a21\u578b\u7f16\u7801\uff1a%1$s | \u4e1a\u52a1\u5206\u7ec4\u7f16\u7801\uff1a%2$s", "MultiViewTemplateProcess_90", "fi-bcm-formplugin", new Object[0])
                        , extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
                // The caption shows the area plus the extension model number and group number. ps
                // carries the serialized existing PositionInfo, or null for a new area, which
                // tells the child form whether to preload settings.
                formShowParameter.setCaption(String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u533a\u57df\u3010%1$s\u3011-\u884c\u5217\u8bbe\u7f6e | %2$s", "MultiViewTemplateProcess_80", "fi-bcm-formplugin", new Object[0]), areaStr, message));
                formShowParameter.setCustomParam("modelid", getModelId());
                formShowParameter.setCustomParam("extenddatamodel", extId);
                formShowParameter.setCustomParam("area", areaStr);
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                break;
            }
            case "callBack4ExtDataCalSetting": {
                // Only opens for an area overlapping the selection. When that area has ExtendInfo,
                // its model must exist in this model set (otherwise an error is thrown) and must
                // pass isCanSetCal. mustinput receives the template's rank list.
                AreaRangeEntry e4 = getOverlapAreaRange(getSpreadSelector().getRect());
                if (e4 == null) {
                    return;
                }
                PositionInfo positionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e4.getAreaRange());
                ExtendInfo extendInfo = positionInfo == null ? null : positionInfo.getExtendInfo();
                if (positionInfo != null && extendInfo != null) {
                    String extModelNumber = extendInfo.getExtModelNumber();
                    QFilter qFilter = new QFilter("number", "=", extModelNumber);
                    qFilter.and("model", "=", getModelId());
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                    if (dynamicObject == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u6570\u636e\u6a21\u578b%s\u5728\u5f53\u524d\u4f53\u7cfb\u4e0d\u5b58\u5728\u3002", "MultiViewTemplateProcess_88", "fi-bcm-formplugin", new Object[0]), extModelNumber));
                    }
                    isCanSetCal(extendInfo, dynamicObject.getLong("id"));
                    formShowParameter.setCustomParam("extenddatamodel", dynamicObject.getLong("id"));
                }
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                List<String> rank = getTemplateModel().getRank();
                formShowParameter.setCustomParam("mustinput", rank);
                break;
            }
            default:
                break;

        }

        if (this.getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", this.getPageCache().get("f7keys"));
        }
        template.setData(getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Throws unless at least one displayed column of the extension area is a calculable field.
     * Dimension entries go into the map first, and fields are added only when their number is
     * still unused, so a column number shared with a dimension resolves to the dimension and never
     * qualifies. A column qualifies when it maps to an ExtFieldEntry whose mapped value contains
     * numext and whose data type is not ENUMTP. An area without columns also throws.
     */
    private void isCanSetCal(ExtendInfo extendInfo, long extId) {
        String message = String.format(ResManager.loadKDString("\u62d3\u5c55\u6570\u636e\u533a\u57df\u4e2d\uff0c\u6ca1\u6709\u9ed8\u8ba4\u3001\u6570\u503c\u3001\u8d27\u5e01\u6216\u6bd4\u4f8b\u7c7b\u578b\u7684\u5217\u5b57\u6bb5\u6210\u5458\uff0c\u4e0d\u80fd\u8fdb\u884c\u8ba1\u7b97\u8bbe\u7f6e\u3002", "MultiViewTemplateProcess_89", "fi-bcm-formplugin", new Object[0]), extendInfo.getExtModelNumber());
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        Map<String, DynaEntityObject> map = new HashMap<>(16);
        dimFieldEntryList.forEach(dimFieldEntry -> {
            String number = dimFieldEntry.getDimension().getNumber();
            if (!map.containsKey(number)) {
                ((Map) map).put(number, dimFieldEntry);
            }
        });
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        extFieldEntrys.forEach(extFieldEntry -> {
            String number = extFieldEntry.getExtField().getNumber();
            if (!map.containsKey(number)) {
                ((Map) map).put(number, extFieldEntry);
            }
        });
        List<String> cols = extendInfo.getCols(false);
        if (null == cols || cols.isEmpty()) {
            throw new KDBizException(message);
        }
        if (cols.stream().anyMatch((col) -> {
            return map.get(col) instanceof ExtFieldEntry && ((ExtFieldEntry) map.get(col)).getExtField().getMapped().contains("numext")
                    && !((ExtFieldEntry) map.get(col)).getExtField().getDataType().equals(DataTypeEnum.ENUMTP.getOIndex());
        })) {
            return;
        }
        throw new KDBizException(message);
    }

    /**
     * 获取行锁定、列锁定类型
     */
    private String getLockType(PositionInfo e1) {
        // Returns row, col or an empty string. Only the area's start cell can be locked. A
        // horizontal base point whose dynamic range starts in the start cell's column yields col,
        // and a vertical one starting in the start cell's row yields row; the first matching base
        // point wins. Example: start at x=2, y=4 with a horizontal base point beginning at x=2
        // gives col.
        String lock = "";
        if (ExcelUtils.xy2Pos(this.getSelectorStartCol(), this.getSelectorStartRow()).equals(e1.getStartPosition())) {
            int sx = ExcelUtils.pos2X(e1.getStartPosition().split(":")[0]);
            int sy = ExcelUtils.pos2Y(e1.getStartPosition().split(":")[0]);
            for (BasePointInfo b : e1.getBasePoints()) {
                if (b.isDirectHoriz()) {
                    //行维度
                    int x = ExcelUtils.pos2X(b.getDynaRange().split(":")[0]);
                    if (x == sx) {
                        lock = "col";
                        return lock;
                    }
                } else {
                    //列维度
                    int y = ExcelUtils.pos2Y(b.getDynaRange().split(":")[0]);
                    if (y == sy) {
                        lock = "row";
                        return lock;
                    }
                }
            }
        }
        return lock;
    }
	
	/**
	 * Requires at least one area on the template, exactly one area overlapping the selection, and
	 * a start position on that area. Each failure shows its own tip and returns false.
	 * btn_membsetting and btn_extdatacalsetting run it before opening their forms.
	 */
	private boolean checkMembSettingConditional() {
		if(getTemplateModel().getAreaRangeEntries().isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		List<PositionInfo> positions =  getOverlapPositions(getSpreadSelector().getRect());
		if(positions.isEmpty()) {
			getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if(positions.size()>1) {
			getView().showTipNotification(ResManager.loadKDString("选择位置匹配了多个数据区域，请重新选择区域。", "MultiViewTemplateProcess_30", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if(positions.size() ==1 && StringUtils.isEmpty(positions.get(0).getStartPosition())) {
			getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	private boolean isOnRowOrColSetting(int r,int c) {
		PositionInfo p = TemplateUtil.getOverlapPosition(r,c,getSpreadModel());
		if(p!=null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			// 选择的位置,行列是否在区域内
			if( (startXY[0] ==c && startXY[1]<=r && endXY[1]>=r )|| (startXY[1]==r && c>=startXY[0]&& c<=endXY[0])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Client callback for saving, receiving the compressed spread JSON. It only runs on the style
	 * tab; on any other tab it just drops dosave. Validation comes first: sequence areas, new
	 * dimensions, and required extension columns. Then the sheet is normalised, formulas are
	 * checked, and a report copy is built. Inside one transaction the template record is deleted
	 * and rewritten, together with cell records, extension references, beginning-period
	 * dimensions, member info and the permission class. After commit the caches are refreshed,
	 * logs are written, and the view closes when close_window was set.
	 */
	public void actionSave(String spreadJson){
		if(!"tab_style".equals(getCurrentViewTab())) {
			getPageCache().remove("dosave");
			return;
		}
		Pair<Boolean, Pair<String,String>> result = checkSequenceInfo();
		// checkSequenceInfo returns the first sequence area that does not match its data area, and
		// both ranges are shown in the tip. The save stops and nothing is written.
		if(!result.p1){
			getView().showTipNotification(String.format(ResManager.loadKDString("行次区域%1$s与数据区域%2$s不匹配，请重新设置。", "MultiViewTemplateProcess_109", "fi-bcm-formplugin", new Object[0]),result.p2.p1,result.p2.p2));
			return;
		}
		TemplateModel template = getTemplateModel();
		// A by-dimension template with areas, other than a single-extension template, must have
		// all model dimensions configured; otherwise the user is sent to dimension settings and
		// the save stops.
		if (template.isSaveByDim() && !template.getAreaRangeEntries().isEmpty() && !TemplateExtendModelRefUtil.isSingleExtTemplate(getSpreadModel(), template)) {
			if(!TemplateDimSettingUtil.checkDimension(this, template)) {
				getView().showTipNotification(ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_35", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}
		// For writable by-dimension templates, a missing must-input extension column is reported
		// first; only when there is none is the extension model validated. Either message stops
		// the save.
		if (template.isSaveByDim() && !TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(template)) {
			String colFieldMessage = TemplateExtendModelRefUtil.showNotSetMustInputColFieldMessage(true, getSpreadModel(), getModelId());
			if(StringUtils.isEmpty(colFieldMessage)) {
				colFieldMessage = TemplateExtendModelRefUtil.showExtDataModelValidMessage(getSpreadModel(), getModelId(), template);
			}

			if (StringUtils.isNotEmpty(colFieldMessage)) {
				getView().showTipNotification(colFieldMessage);
				return;
			}
		}
		// The template's dataunit text is parsed as an int for the sheet. initUnitInfo defaults it
		// to 0 when the template had none.
		getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(getUserId());
		template.setModifyTime(getCurrentSysTime());
		if (getTemplateModel().isSaveByDim()) {
			TemplateExtDataAreaUtil.adjustExtendColChange(getSpreadModel(), false);
			TemplateExtendModelRefUtil.deleteTopSetting(getSpreadModel(), getTemplateModel());
		}
		// Template names longer than 31 characters are cut for the sheet name, so a 40-character
		// name keeps its first 31. The same shortened name is sent to the client after a
		// successful save.
		String temName = getTemplateModel().getName();
		if (temName.length() > 31) {
			temName = temName.substring(0, 31);
		}
		getEffectiveSheet().setSheetName(temName);
		//检查是否有公式
		List<Map<String, Object>> delFormulas = checkFormulaBeforeSave();

		// beforeSaveTemplate receives the formulas removed by checkFormulaBeforeSave and may
		// return a replacement JSON. An empty result keeps the template's existing spread JSON.
		spreadJson = beforeSaveTemplate(spreadJson, false, delFormulas);

		if (StringUtils.isNotEmpty(spreadJson)) {
			template.setSpreadJson(spreadJson);
		}

		// 保存前校验
		SpreadManager spreadManager = getSpreadModel();
		// 区域信息
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		//区域+配置区域
		HashMap<String, List<String>> messageMap = Maps.newHashMapWithExpectedSize(16);
		// Collects, per area, every base point range that has a visible inner line without a
		// dynamic member scope, and warns about them in one tip. The warning does not stop the
		// save.
		for (PositionInfo positionInfo : postionInfoSet) {
			String areaRange = positionInfo.getAreaRange();
			List<String> messageList = Lists.newArrayListWithExpectedSize(16);
			// 基准点
			for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
				String dynaRange = basePoint.getDynaRange();
				for (BasePointInnerLineInfo basePointInnerLineInfo : basePoint.getBasePointInnerLineInfo()) {
					if (!basePointInnerLineInfo.isIshide() && kd.bos.orm.util.CollectionUtils.isEmpty(basePointInnerLineInfo.getDynaMembScopes())) {
						messageList.add(dynaRange);
						break;
					}
				}
			}
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageList)) {
				messageMap.put(areaRange, messageList);
			}
		}
		StringBuilder sb = new StringBuilder();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageMap)) {
			for (Map.Entry<String, List<String>> entry : messageMap.entrySet()) {
				for (String message : entry.getValue()) {
					sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin", new Object[0])).append(entry.getKey()).append('、').
							append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin", new Object[0])).append(message).append('，');
				}
			}
			getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围", "MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), sb.toString()));
		}
		// With isSupportNewMytemplate on, cells whose formulas or locks changed are collected
		// here. They are later passed to saveTemplateCellRecords, intersected with the ids cached
		// by isChangeOrgTemCell.
		Set<Integer> changeFormulaCellIds = new HashSet<>(10);
		Set<Integer> changeLockCellIds = new HashSet<>(10);
		if (ConfigServiceHelper.getBoolParam(this.getModelId(),"isSupportNewMytemplate")) {
			NewMyTemplateUtil.getAllCellFormulasDy(this.getSpreadModel(), changeFormulaCellIds, changeLockCellIds);
		}
		// The client JSON is decoded by toJsonObject. Account formulas are removed for the report
		// JSON stored as rptSpreadJson, and special cell marks are then cleared from the design
		// model.
		JSONObject object = toJsonObject(spreadJson);
		assert object != null;
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		NewMyTemplateUtil.clearSpecialCellMark(this.getSpreadModel());
		template.setRptSpreadJson(rptjson);

		// The report copy comes from a serialize-and-parse round trip, so
		// FreeStyleTemplateFinalBuilder changes a separate object and the cached design model
		// stays as it is.
		String serial = getSpreadModelSerial();
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);

		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
		builder.doBuildReport(true, true);

		template.setVarJson(getPageCache().get("mapposforeb"));
		template.setVarBase(getTemplateModel().getVarBase());
		// Without an effective date, version 1 or an unset version receives the model begin date
		// and status 1. Any other version only gets a tip asking for version maintenance and is
		// saved without a date. With a date present, the status is copied from the stored record.
		if (template.getEffectiveDate() == null) {
			if (template.getVersionNumber() != null && template.getVersionNumber().compareTo(new BigDecimal(1)) != 0) {
				getView().showTipNotification(ResManager.loadKDString("模板需要维护版本生效日期，请点击版本化按钮进行维护。", "MultiViewTemplateProcess_94", "fi-bcm-formplugin", new Object[0]));
			} else {
				template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(getModelId()));
				template.setStatus("1");
			}
		} else {
			long id = template.getId();
			DynamicObject doj = QueryServiceHelper.queryOne("bcm_templateentity", "status", new QFilter("id", "=", id).toArray());
			if (doj != null) {
				String status = doj.getString("status");
				template.setStatus(status);
			}

		}

		// Another group in the same model using this number with a common template type blocks the
		// save with a tip, and nothing is written.
		QFilter filter = new QFilter("model", "=", template.getModelId());
		filter = filter.and(new QFilter("number", "=", template.getNumber())).and(new QFilter("group", "!=", template.getGroup()));
		filter = filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		String templateentity = "bcm_templateentity";
		if(QueryServiceHelper.exists(templateentity, new QFilter[] { filter })) {
			getView().showTipNotification(String.format(ResManager.loadKDString("同一体系下已经存在编码为%s的模板!", "MultiViewTemplateProcess_36", "fi-bcm-formplugin", new Object[0]), template.getNumber()));
		} else {
			// The scan fills member information from the design model. After it, data holds the
			// design serial, rptData holds the built copy, and the type is DYNA when the design
			// model is dynamic and FIX otherwise.
			ScanSpreadMemberFill2TemplateModel(getSpreadModel(), spreadCopy, template);

			template.setData(getSpreadModelSerial());
			// 描述模板类型
			template.setTemplateType(findTemplateType(spreadCopy).getType());
			template.setRptData(getSpreadModelSerial(spreadCopy));
			TemplateUtil.dealTemplateCatalog(template, true);
			DynamicObject t = template.genDynamicObject();

			Object isNew = this.getFormCustomParam("isNew");
			// The permission class row is read before the transaction. After commit it is passed,
			// together with the template's current class, to the data permission log.
			QFilter permClassFilter = new QFilter("model", "=", template.getModelId());
			permClassFilter = permClassFilter.and(new QFilter("entityname", "=", templateentity));
			permClassFilter.and(new QFilter("entityid", "=", template.getId()));
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id,permclass.number", new QFilter[] { permClassFilter });

			// Read before the rewrite; it decides below whether a default distribution is created
			// for a template saved for the first time.
			boolean exists = QueryServiceHelper.exists(templateentity, getTemplateModel().getId());
			// Any throwable marks the transaction for rollback, writes a failure log only when the
			// form was opened with isNew, and is rethrown. The UI updates after the transaction
			// then do not run.
			try (TXHandle tx = TX.required("bcm_template_save")) {
				try {
					//事务内不渲染界面
					saveTemplateCellRecords(template, changeFormulaCellIds, changeLockCellIds);
					TemplateExtendModelRefUtil.saveExtModelRefTemplate(spreadManager, getTemplateModel());
					long templateid = t.getLong("id");
					// The stored record is deleted and saved again from the template, with data
					// reset to the live design spread so the report copy does not overwrite it.
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
					template.setData(JsonSerializerUtil.toJson(spreadManager));// 覆盖掉之前的rpt
					BusinessDataWriter.save(t.getDataEntityType(), new Object[] { template.genDynamicObject() });
					//保存bop报表模板
					saveBopOfTemplate(templateid);
					String isChangeDefault = getPageCache().get("isChangeDefault");
					// 空值判断
					if (null != isChangeDefault && isChangeDefault.equals(Boolean.TRUE.toString())) {
						String sql = "SELECT MAX(fversionnumber) AS version FROM T_BCM_Template WHERE fgroup=?";
						DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql, new Object[]{template.getGroup()});
						BigDecimal maxVersion = template.getVersionNumber();
						try {
							if (dataSet.hasNext()) {
								maxVersion = dataSet.next().getBigDecimal("version");
							}
						} finally {
							dataSet.close();
						}
						// 最新的是当前版本
						if (maxVersion.compareTo(template.getVersionNumber()) == 0) {
							sql = "update T_BCM_Template SET fhasdefaultauth=? WHERE fgroup=?";
							DB.update(BCMConstant.DBROUTE, sql, new Object[]{template.getIsDefaultHasAuth(), template.getGroup()});
						}
					}
					kd.fi.bcm.business.util.TemplateUtil.saveTemplateMemberInfo(template, spreadCopy);

					PermClassEntityHelper.savePermClass(t);

					// 重置联动映射Tag标识
					LinkageMappingUtil.setLinkTagForTemplateModels(getModelId(), Lists.newArrayList(getTemplateModel()));

					// Only templates not saved by dimension get a default distribution, and only
					// when CM016 is on and the template did not exist before this save; the
					// model's template dispense cache is then cleared.
					if (!template.isSaveByDim()){
						boolean flag = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM016");
						if(flag&&!exists) {
							defautDistribu();
							AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getModelId()));
						}
					}
					TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), new Object[]{template.getId()});
				} catch (Throwable e) {
					tx.markRollback();
					if(null != isNew){
						writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.FAIL.getName());
					}
					throw e;
				}
			}

			// After commit: a tip appears when the default page settings fall outside the
			// template's page dimensions, and cells are marked unchanged. formulaedit and
			// isModified are cleared so beforeClosed stops asking to save.
			if(DefaultPageDimSettingUtil.isChangeforPageSetting(getTemplateModel())) {
				getView().showTipNotification(ResManager.loadKDString("公式取数设置的默认页面维成员不在模板页面维范围内，请重新设置公式取数默认页面维。","MultiViewTemplateProcess_43", "fi-bcm-formplugin", new Object[0]));
			}
			SpreadUtils.updateCellOnUnchangeState(spreadManager.getBook(),false);
			getPageCache().remove("formulaedit");
			getPageCache().remove("isModified");
			cacheTemplateModel();
			cacheSpreadModel();

			writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.SUCCESS.getName());
			String bizAppId = getBizAppId();
			DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(), (DynamicObject) template.getPermClass(), dynamicObject, DataPermLogMultiLangEnum.DistributeObject_TEMPLATE, log, bizAppId);
			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_38", "fi-bcm-formplugin", new Object[0]));
			SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "template_spread", temName);

			// close_window is set by save_comfirm, so a save started from the close prompt closes
			// the page on success.
			if (isTrueFlagInCache("close_window")) {
				getView().close();
			}
		}
	}

	/**
	 * Set by changePageViewDim before createNewData, so afterCreateNewData skips its full page
	 * setup and only the F7 panel is rebuilt.
	 */
	private boolean isMockCreateNewData = false;

	/**
	 * Routes each child form's return by action id. Most branches cache the template or spread
	 * model they change. Branches that break out of the switch end with destory; the
	 * bcm_sync_template branches with a result call it themselves before returning.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "areafloat":
				// 删除选择模板界面的缓存的临时数据
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4DimSetting":
				cacheReturnTemplateSerial(closedCallBackEvent);
				if (closedCallBackEvent.getReturnData() != null) {
					this.changePageViewDim();
				}
				break;
			case "callBack4MembSetting":
				// On a non-null return for an area that still exists, a dimension change
				// (isChange) clears the area's base points and cross cell info and marks it split.
				// The selection is kept for reSelectCell and the member view is redrawn.
				cacheReturnTemplateSerial(closedCallBackEvent);
				String area = this.getPageCache().get("current_area");
				List<PositionInfo> positions = getOverlapPositions(area);
				PositionInfo ps = null;
				if (!positions.isEmpty()) {
					ps = positions.get(0);
				}
				if (closedCallBackEvent.getReturnData() != null && ps != null) {
					boolean isChange = getTemplateModel().containsKey("isChange")
							? (boolean) getTemplateModel().get("isChange")
							: false;
					if (isChange) {// 维度变化则清空之前的相关信息
						ps.getBasePoints().clear();
						// 清除ps中关联的格式
						cleanCrossCellInfo(ps.getAreaRange());
						ps.setSplit(true);
					}
					this.getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(getSpreadSelector()));
					new ViewSwitchers().switchView("tab_memb", this, "template_spread", true);
					this.cacheSpreadModel();
					PrintLogger.outputLogFile(getEffectiveSheet());
				} else {
					// An empty return after communicateMsg created the area removes that area from
					// the spread model and the template, undoing the typed range.
					if (getPageCache().get("isFromChangeArea") != null) {// 模态框返回为空，则需要还原之前的设置
						AreaRangeEntry overlapAreaRange = getOverlapAreaRange(area);
						if (ps != null) {
							this.getSpreadModel().getAreaManager().removeArea(ps);
							this.cacheSpreadModel();
						}
						if (overlapAreaRange != null) {
							getTemplateModel().getAreaRangeEntries().remove(overlapAreaRange);
							this.cacheTemplateModel();
						}
					}
				}
				getPageCache().remove("isFromChangeArea");
				getPageCache().remove("current_area");
				break;
			case "callBack4BaseSetting":
				// The save mode from base info decides the layout. By-dimension shows tab_view.
				// Otherwise defaults are refilled, all areas and their marks are removed, and the
				// JSON is re-synced when the old mode was by-dimension. When the mode changed,
				// viewpoint and page entries are reset and the panel is rebuilt on the properties
				// restored by clearProps.
				boolean oldDim = getTemplateModel().isSaveByDim();
				cacheReturnTemplateSerial(closedCallBackEvent);
				// 是否按视图保存，决定视图维度分组设置的显示与否
				if (getTemplateModel().isSaveByDim()) {
					// 显示视图维度分组设置
					this.getView().setVisible(true, "tab_view");
				} else {
					// 隐藏视图维度分组设置
					this.getView().setVisible(false, "tab_view");
					TemplateDimSettingUtil.setDefaultValue(this, getTemplateModel(), this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, getTemplateModel(), false);
					if (!getTemplateModel().getAreaRangeEntries().isEmpty()) {// 之前设置了维度，清空区域并重绘标记
						SpreadManager spreadModel = this.getSpreadModel();
						TemplateExtDataAreaUtil.adjustExtendColChange(spreadModel, true);
						MarkSpecialCell.cacheOldFloat(getPageCache(), spreadModel);
						this.getTemplateModel().getAreaRangeEntries().clear();
						this.getSpreadModel().getAreaManager().getPostionInfoSet().clear();
						MarkSpecialCell.drawMarkPoint(getPageCache(), this.getView(), this.getSpreadModel(), "template_spread");
					}
					if (getTemplateModel().getSpreadJson() != null && oldDim) {
						doSyncValueAndMember(getTemplateModel().getSpreadJson());
					}
					this.cacheSpreadModel();
					this.cacheTemplateModel(getTemplateModel());
					TemplateModel template = this.getTemplateModel();
					// Inside this branch the new mode is false, so this block runs exactly when
					// the template was saved by dimension before.
					if (getTemplateModel().isSaveByDim() != oldDim) {
						template.getViewPointDimensionEntries().clear();
						template.getPagePropEntries().clear();
						template.getPageDimensionEntries().clear();
						getPageCache().remove("allPoint");
						clearProps();
						TemplateDimSettingUtil.setDefaultValue(this, template, getView(), false);
						TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);
						changePageViewDim();
					}
				}
				break;
			case "cellF7":
				handleCellF7ReturnValues(closedCallBackEvent, false);
				this.cacheSpreadModel();
				break;
			case "modifyCrossCellF7":
				handleCellF7ReturnValues(closedCallBackEvent, true);
				this.cacheSpreadModel();
				break;
			case "callBackweaveinfo":
				handleCallBackWeaveInfo(closedCallBackEvent);
				break;
			case "callBack4BaseweaveSetting":
				cacheReturnTemplateSerial(closedCallBackEvent);
				break;
			case "setFormula":
				if (closedCallBackEvent.getReturnData() != null) {
					this.handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
				}
				break;
			case "selectFormula":// 引用公式
				if (closedCallBackEvent.getReturnData() != null) {
					this.handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
				}
				break;
			case "callBack4FloatSetting":
				// A String return lists ranges without a float member scope and is shown as a tip.
				// In every case pageId is cleared so sendMsg stops pushing selections, and the
				// toolbar is enabled again.
				if (closedCallBackEvent.getReturnData() != null) {
					if (String.class.isAssignableFrom(closedCallBackEvent.getReturnData().getClass())) {
						String meassage = (String) closedCallBackEvent.getReturnData();
						if (StringUtils.isNotEmpty(meassage)) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围","MultiViewTemplateProcess_97",
									"fi-bcm-formplugin", new Object[0]), meassage));
						}
					}
				}
				// 删除选择模板界面的缓存的临时数据
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4SeqSetting":
				// 删除选择模板界面的缓存的临时数据
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4paramSetting":
				// Writes the returned settings onto the template and sheet 0. A change of
				// isdefaulthasauth is remembered as isChangeDefault, which actionSave uses to
				// update the flag across the template group. templateisModified in the map marks
				// the page as modified.
				if (closedCallBackEvent.getReturnData() != null) {
					Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
					getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
					getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
					getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
					this.getSpreadModel().getBook().getSheet(0).putUserObject(SheetConstant.ISONLYSHOWBEFCURPERIOD,
							(Boolean) map.get(SheetConstant.ISONLYSHOWBEFCURPERIOD));
					AutoFloatUtil.setAlternateFloat(this.getSpreadModel().getBook().getSheet(0),
							(Boolean) map.get("alternatefloat"));
					getTemplateModel().setIsCheckStatus((Boolean) map.get("ischeckstatus"));
					getTemplateModel().setUnCheckEntity((String) map.get("uncheckentity"));
					boolean oldDefault = getTemplateModel().getIsDefaultHasAuth();
					if (oldDefault != Boolean.parseBoolean(map.get("isdefaulthasauth").toString())) {
						getPageCache().put("isChangeDefault", Boolean.TRUE.toString());
					}
					boolean templateisModified = false;
					if (map.get("templateisModified") instanceof Boolean) {
						templateisModified = (Boolean) map.get("templateisModified");
					}
					if (templateisModified) {
						getPageCache().put("isModified", "true");
					}
					getTemplateModel().setIsDefaultHasAuth((Boolean) map.get("isdefaulthasauth"));
					this.cacheTemplateModel();
					this.cacheSpreadModel();
				}
				break;
			case "bcm_sync_template":
				Integer returnData = (Integer) closedCallBackEvent.getReturnData();
				if (null == returnData) {
					return;
				}
				// 1 asks the client for its JSON and continues in doSyncFormulasBySample, 2 does
				// the same for doSyncValueAndMember, 3 syncs data areas from the server model, and
				// any other value does nothing.
				switch (returnData) {
					case 1:
						Map<String, String> params = new HashMap<>(16);
						params.put("callback", "invokeAction");
						params.put("invokemethod", "doSyncFormulasBySample");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
						destory();
						return;
					case 2:
						Map<String, String> params1 = new HashMap<>();
						params1.put("callback", "invokeAction");
						params1.put("invokemethod", "doSyncValueAndMember");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params1);
						destory();
						return;
					case 3:
						doSyncByModel();
						destory();
						return;
					default:
						destory();
						return;
				}
			case "callBack4ExtendAreaSetting":// 添加扩展数据区域
				this.getView().setEnable(true, getVisibleCtrlKeys());
				break;
			case "callBack4ExtendMembSetting":// 添加扩展数据区域成员后返回
				// When no ExtendInfo is returned the change is treated as a column change. With
				// ExtendInfo, it is forced to a column change when positions were added for the
				// member view compared with the old spread cached under oldspread.
				if (closedCallBackEvent.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();
					ExtendInfo extendInfo = positionInfo.getExtendInfo();
					boolean isColChange = true;// 默认为列
					if (extendInfo != null) {
						isColChange = extendInfo.isColChange();
					}
					// 记录新老成员维度用于更新标尺
					SpreadManager manager = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					if (extendInfo != null
							&& (TemplateExtDataAreaUtil.isAddPosForMemView(positionInfo, manager) || isColChange)) {
						extendInfo.setColChange(true);
					}
					SpreadManager newspread = getSpreadModel();
					PositionInfo oldInfo = newspread.getAreaManager()
							.searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					// An existing area found by its original range is updated in place. Template
					// area entries matching the old range and start take the new ones. For a
					// column change, the old rulers and marks are cleared, and the sequence info
					// follows when the range moved.
					if (oldInfo != null) {// 修改维度、成员,要先清空旧区域缓存的信息
						// 处理维度虚拟 重设场景，修改其中一个维度区域成员,导致的位置替换问题
						getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
							if (areaRangeEntry.getAreaRange().equals(oldInfo.getAreaRange()) && areaRangeEntry
									.getStartPosition().equals(oldInfo.getStartPosition())) {
								areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
								areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
							}
						});

						if (oldInfo.getExtendInfo() != null && isColChange) {
							oldInfo.getExtendInfo().setColChange(true);
							// 清除旧有区域的标尺
							if (TemplateExtDataAreaUtil.updateOldExtPos(Collections.singleton(oldInfo), manager)) {
								MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
							}
							// 清除旧区域的需要区域数据
							MarkSpecialCell.markExtDataAreaCells(Collections.singleton(oldInfo), false, this.getView(),
									"template_spread", newspread, this.getTemplateModel().getModelId(), true);
							if (!positionInfo.getAreaRange().equals(oldInfo.getAreaRange())) {// 区域变化时更新分录区编号信息
								TemplateSeqUtil.updateSequenceInfoByPs(newspread, oldInfo, positionInfo, this.getView(),
										"template_spread");
							}
						}
						// 覆盖旧有区域
						oldInfo.setAreaRange(positionInfo.getAreaRange());
						oldInfo.setExtendInfos(extendInfo);
					} else {
						// 新缓存扩展区范围与维度信息
						newspread.getAreaManager().addArea(positionInfo, null, null);
						AreaRangeEntry areaRangeEntry = new AreaRangeEntry(this.getTemplateModel());
						areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
						areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
						this.getTemplateModel().getAreaRangeEntries().add(areaRangeEntry);
					}
					MarkSpecialCell.markExtDataAreaCells(Collections.singleton(positionInfo), true, this.getView(), "template_spread",
							newspread, this.getTemplateModel().getModelId(), true);
					// 更新模型和模板
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
				}
				break;
			case "callBack4ExtDataCalSetting":
				if (closedCallBackEvent.getReturnData() != null) {
					// Only the calculation infos are copied onto the stored area found by range;
					// its columns and range stay as they are.
					PositionInfo positionInfo = (PositionInfo) closedCallBackEvent.getReturnData();
					PositionInfo info = this.getSpreadModel().getAreaManager()
							.searchStorePositionInfo(positionInfo.getAreaRange());
					info.getExtendInfo().setCalculateInfos(positionInfo.getExtendInfo().getCalculateInfos());
					this.cacheSpreadModel();
				}
				break;
			case "component_confirm": // 组件保存后提示
				if (closedCallBackEvent.getReturnData() != null
						&& "true".equals(closedCallBackEvent.getReturnData())) {
					this.getView().showSuccessNotification(ResManager.loadKDString("组件保存成功", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			case "importFormulas": // 导入公式后重新加载模板
				if(closedCallBackEvent.getReturnData()!=null) {
					refreshFromulas();
				}
				break;
			case "bcm_celldifference":
				// 同步单元格值
				if (closedCallBackEvent.getReturnData() != null) {
					// The return is a serialized tuple: p1 holds cell maps with r, c and v, and p3
					// the direction. newentry copies client values into the server model and
					// clears their changed state; option pushes server values to the client.
					Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil
							.deSerializedBytes((String) closedCallBackEvent.getReturnData());
					String p3 = result.p3;
					List<Map<String, Object>> maps = result.p1;
					String tips = null;
					if ("newentry".equals(p3)) {
						for (Map<String, Object> map : maps) {
							Cell cell = this.getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()),
									Integer.parseInt(map.get("c").toString()));
							cell.setValue(map.get("v"));
							cell.setChangeVal(false);
						}
						this.cacheSpreadModel();
						tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120",
								"fi-bcm-formplugin", new Object[0]);
					}
					if ("option".equals(p3)) {
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", maps);
						tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin",
								new Object[0]);
					}
					if (StringUtils.isNotEmpty(tips)) {
						this.getView().showTipNotification(tips);
					}
				}
				break;
			default:
				break;
		}
        this.destory();
	}

	/**
	 * 从数据库重新加载模板数据到内存并刷新前端表格
	 */
	protected void refreshFromulas() {
		// Reloads the stored data and spread JSON after a formula import, replaces both cached
		// models and the client sheet, and sends the lock cell display again. Nothing changes when
		// the record is not found.
		TemplateModel templateModel = getTemplateModel();
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_templateentity", "id,data,rptdata,spreadjson,rptspreadjson",
				new QFilter[] { new QFilter("id", "=", templateModel.getId()) });
		if (dynamicObject != null) {
			templateModel.setData(dynamicObject.getString("data"));
			templateModel.setSpreadJson(dynamicObject.getString("spreadjson"));
			this.cacheTemplateModel(templateModel);
			this.cacheSpreadModel(JsonSerializerUtil.toSpreadManager(dynamicObject.getString("data")));
			SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", dynamicObject.getString("spreadjson"));	
			this.sendShowLockCell();
		}
	}

	/**
	 * Resets the view's entity properties to the snapshot that getEntityType stored under
	 * mainProp, removing fields bound for a previous dimension layout. Without a snapshot nothing
	 * changes.
	 */
	private void clearProps() {
		String pc = this.getPageCache().get("mainProp");
		if (StringUtils.isNotEmpty(pc)) {
			DataEntityPropertyCollection curpro = this.getView().getModel().getDataEntityType().getProperties();
			curpro.clear();
			DataEntityPropertyCollection pro = (DataEntityPropertyCollection) ObjectSerialUtil.deSerializedBytes(pc);
			curpro.addAll(pro);
		}
	}

	/**
	 * Recreates the model data with isMockCreateNewData set, so afterCreateNewData returns early.
	 * It then puts noChangeType into ThreadCache and rebuilds the F7 panel for the new dimensions.
	 */
	private void changePageViewDim() {
		isMockCreateNewData = true;
		this.getModel().createNewData();
		// 模板界面重设页分组维度成员，线程缓存该标识
		ThreadCache.put("noChangeType", true);
		this.rebuildPageViewPanel();
	}

    /**
     * 行列调整
     *
     * @param info
     * @return 需要删除的区域
     */
    private List<SequenceInfo> adjustPosition(AskExcuteInfo info) {
        // Shifts every area once for each inserted or deleted index, in order, by -1 for deletes
        // and +1 for inserts; the undo flag is passed through. Areas that lose their sequence info
        // or whose range becomes empty (start past end) have their old SequenceInfo returned for
        // removal. Any index falling inside an area triggers a tip to maintain dimensions.
        // Example: deleting indexes 4 and 5 in an area spanning 3 to 6 applies two -1 adjustments
        // and shows the tip.
        boolean isDelete = info.getMethod() == RowColExcuteEnum.DELETECOL || info.getMethod() == RowColExcuteEnum.DELETEROW;
        List<Integer> list = info.getOperationdata();
        // One-based counter of the current index, compared with the list size to find the last
        // index.
        AtomicInteger count = new AtomicInteger(1);
        AtomicBoolean flag = new AtomicBoolean(false);
        List<SequenceInfo> sequenceInfos = new ArrayList<>(16);
        list.forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), isDelete ? -1 : 1);
            if (info.isUndo()) {
                adjust.setUndo(true);
            }
            //区域调整
            getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
                //起始位置
                PositionInfo pos = getSpreadModel().getAreaManager().findPositionInfo(areaRangeEntry.getStartPosition(), areaRangeEntry.getAreaRange());
                if (pos != null) {
                    Point startPoint = ExcelUtils.pos2Point(pos.getStartPosition());
                    String areaRange = pos.getAreaRange();
                    Point endPoint = ExcelUtils.pos2Point(areaRange.split(":")[1]);
                    SequenceInfo oldSequenceInfo=pos.getSequenceInfo();
                    pos.adjustRange(adjust);
                    RangeModel rangeModel=new RangeModel(pos.getAreaRange());
                    // Start greater than end in either direction means the area vanished, so its
                    // old sequence info is queued for adjustSeqArea.
                    if(null==pos.getSequenceInfo() || rangeModel.getX_start()>rangeModel.getX_end() || rangeModel.getY_start()>rangeModel.getY_end()){
                        sequenceInfos.add(oldSequenceInfo);
                    }
                    areaRangeEntry.setAreaRange(pos.getAreaRange());
                    areaRangeEntry.setStartPosition(pos.getStartPosition());
                    boolean isUndoFirstRC = info.isUndo() && (info.getOperation() == 0 ? startPoint.y == dealdata.intValue() : startPoint.x == dealdata.intValue());
                    //提交之前只需要调整一次即可，多次调整会重复修改数据,undo操作没有共存性，所以undo不需要修正数据维度
                    if (!isUndoFirstRC && !isDelete && (info.getOperation() == 0 ? startPoint.y == dealdata.intValue() : startPoint.x == dealdata.intValue()) && list.size() == count.get()) {
                        correctCellUserObject(pos, info.getOperation(), areaRangeEntry, count.get());
                    }

                    if (info.getOperation() == 0 ? (dealdata >= startPoint.y && dealdata <= endPoint.y) : (dealdata >= startPoint.x && dealdata <= endPoint.x)) {
                        flag.set(Boolean.TRUE);
                    }
                }
            });
            count.incrementAndGet();

        });

        if (flag.get()) {
            getView().showTipNotification(ResManager.loadKDString("数据区域已经变动，需维护维度及成员。", "MultiViewTemplateProcess_75", "fi-bcm-formplugin", new Object[0]));
        }
        return sequenceInfos;
    }

    /**
     * Returns a tip for the first deleted column that may not be deleted, or an empty string. Only
     * columns inside an extension area whose model exists count. The field number is read from
     * ext_col on the cell at the area's start row minus one. A column blocks deletion when it is a
     * must-input field of a writable template, or when any calculation formula of that area refers
     * to it.
     */
    private String checkColField(List<Integer> operationdata) {
        Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
        AtomicReference<String> tips = new AtomicReference<>("");
        if (!postionInfoSet.isEmpty()) {
            Map<String, Long> map = TemplateExtendModelRefUtil.getExtDataModelMap(postionInfoSet, getModelId());
            if (!map.isEmpty()) {
                Set<Long> extIds = new HashSet<>(16);
                postionInfoSet.forEach(ps -> {
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if (extendInfo != null && map.get(extendInfo.getExtModelNumber()) != null) {
                        extIds.add(map.get(extendInfo.getExtModelNumber()));
                    }
                });

                Map<Long, ExtendsModel> extendsModelMap = TemplateExtendModelRefUtil.batchGetExtendsModels(extIds);
                postionInfoSet.stream().anyMatch(ps -> {
                    ExtendInfo extendInfo = ps.getExtendInfo();
                    if (extendInfo != null) {
                        return operationdata.stream().anyMatch(colIndex -> {
                            String[] splitArr = ps.getAreaRange().split(":");
                            int startcol = ExcelUtils.pos2X(splitArr[0]);
                            int startrow = ExcelUtils.pos2Y(splitArr[0]);
                            int endcol = ExcelUtils.pos2X(splitArr[1]);
                            if (startcol <= colIndex && endcol >= colIndex) {
                                Cell cell = getEffectiveSheet().getCell(startrow - 1, colIndex);
                                if (map.get(extendInfo.getExtModelNumber()) != null && cell.getUserObject("ext_col") != null) {
                                    String colNumber = (String) cell.getUserObject("ext_col");
                                    if (!TemplateExtendModelRefUtil.isOnlyReadOrQueryTm(getTemplateModel())) {
                                        List<String> mustInputColField = TemplateExtendModelRefUtil.getMustInputColField(extendsModelMap.get(map.get(extendInfo.getExtModelNumber())));
                                        if (!mustInputColField.isEmpty()) {
                                            if (mustInputColField.contains(colNumber)) {
                                                tips.set(ResManager.loadKDString("删列失败，删除列中存在拓展数据模型中设置的唯一性校验字段或必录字段。", "MultiViewTemplateProcess_107", "fi-bcm-formplugin", new Object[0]));
                                                return true;
                                            }
                                        }
                                    }
                                    /**
                                     * 如果 fx 有引用 删除的列字段那么不行
                                     */
                                    List<CalculateInfo> calculateInfos = extendInfo.getCalculateInfos();
                                    if (!calculateInfos.isEmpty()) {
                                        if (calculateInfos.stream().anyMatch(calculateInfo -> new FormulaCheckModel().isHaveColField(calculateInfo.getFormula(), colNumber))) {
                                            tips.set(ResManager.loadKDString("删列失败，删除列中存在被公式列引用的列字段成员。", "MultiViewTemplateProcess_117", "fi-bcm-formplugin", new Object[0]));
                                            return true;
                                        }
                                    }
                                }
                                return false;
                            } else {
                                return false;
                            }
                        });
                    } else {
                        return false;
                    }
                });
            }

        }
        return tips.get();
    }


    /**
     * Removes the field under a deleted column from the area's ExtendInfo. The entity column
     * instead turns off showing the data source org. Columns outside the area, or without ext_col,
     * are ignored.
     */
    private void deleteExtColField(PositionInfo pos, int colIndex) {
        String[] splitArr = pos.getAreaRange().split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int startrow = ExcelUtils.pos2Y(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        if (startcol <= colIndex && endcol >= colIndex) {
            ExtendInfo extendInfo = pos.getExtendInfo();
            if (extendInfo != null) {
                Cell cell = getEffectiveSheet().getCell(startrow - 1, colIndex);
                if (cell.getUserObject("ext_col") != null) {
                    String colNumber = (String) cell.getUserObject("ext_col");
                    if (DimTypesEnum.ENTITY.getNumber().equals(colNumber)) {
                        extendInfo.setShowDataSourceOrg(false);
                    } else {
                        extendInfo.removeColField(colNumber);
                    }
                    pos.setExtendInfos(extendInfo);
                }
            }
        } else {
            return;
        }
    }

    /**
     * After an insert at the area's first row (operation 0) or first column, moves dimension
     * members from the line at the given offset back to the area's first line. The loop walks from
     * the end of the line to its start. Values of the offset-line cells are blanked.
     */
    public void correctCellUserObject(PositionInfo pos, int operation, AreaRangeEntry areaRangeEntry, int offset) {
        Point endPoint = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[1]);
        Point point = ExcelUtils.pos2Point(pos.getAreaRange().split(":")[0]);
        boolean dealRow = operation == 0;
        List<String> dimNumbers = getDimNumber(areaRangeEntry, dealRow);
        int end = dealRow ? endPoint.x : endPoint.y;
        int start = dealRow ? point.x : point.y;
        for (int i = end; i >= start; i--) {
            Cell cell = dealRow ? getEffectiveSheet().getCell(point.y + offset, i) : getEffectiveSheet().getCell(i, point.x + offset);
            List<DimMember> userObject = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
            if (userObject != null) {
                List<DimMember> dimMembers = new ArrayList<>(10);
                // At the area's corner cell only members of dimensions missing from getDimNumber's
                // list are moved and the others stay. Every other cell moves a clone of all its
                // members and is then cleared.
                if ((dealRow && i == point.x) || (i == point.y && !dealRow)) {
                    //默认前面复制了数据需要保留原有维度关系，不需要修改,修改方向要反过来
                    Iterator<DimMember> iterator = userObject.iterator();
                    while (iterator.hasNext()) {
                        DimMember dimMember = iterator.next();
                        if (!dimNumbers.contains(dimMember.getDimension().getNumber())) {
                            dimMembers.add(dimMember);
                            iterator.remove();
                        }
                    }
                } else {
                    //后面预留出的列维度关系待修改
                    dimMembers = cloneDimMemberList(userObject);
                    cell.clearMembersOfUserObject();
                }
                cell.setValue(null);
                // The target is the cell on the area's first row or column at the same index; its
                // member list is replaced, not merged.
                Cell cell1 = dealRow ? getEffectiveSheet().getCell(point.y, i) : getEffectiveSheet().getCell(i, point.x);
                cell1.setUserObject("KEY_DIM_FLAG", dimMembers);

            }
        }
    }


    /**
     * Turns a value typed in the member view into dimension members and sends the resulting client
     * updates as one merged batch.
     */
    private void handleUpdateValueEvent(Cell cell) {
        mergeInvokeUpdateValueCommands(TemplateUtil.updateCellDimMems(this.getTemplateModel(), this.getSpreadModel(), cell));
    }

    /**
     * Adds three shortcuts on top of the base ones. Each names a public method of this class
     * (syncFormulas, lookBackgroundConfig, showDiff) and binds it to R, C and Z with the same
     * three modifier flags.
     */
    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "syncFormulas", "R", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "lookBackgroundConfig", "C", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "template_spread", "showDiff", "Z", true, true, true);
    }

    /**
     * First step of the cell comparison: asks the client for its spread JSON, which comes back
     * into showDiff(String).
     */
    public void showDiff() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showDiff");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    /**
     * Compares the client JSON with the server model and opens the floating cell difference form
     * with the result and the model, plus the template for by-dimension templates. Its return is
     * applied in the bcm_celldifference branch of closedCallBack.
     */
    public void showDiff(String json) {
        Map<String, Object> customs = new HashMap<>(16);
        customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, this.getSpreadModel(), false)));
        customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
        if (getTemplateModel().isSaveByDim()) {
            customs.put("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        }

        getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference", ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
    }

    /**
     * Sets up a freshly opened designer, and returns right after super when changePageViewDim only
     * recreated the data. The tab control and the F7 panel are built before the style view is
     * drawn. Read-only opens only get a tip here. mutexControl comes after
     * lockToolbarItemsIfOnlyRead, so a refused lock is applied last. Formula registration errors
     * are logged and do not stop the page from opening.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isMockCreateNewData) {
            return;
        }
        if (this.getFormCustomParam("read") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。", "MultiViewTemplateProcess_5", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put("rank", (String) this.getFormCustomParam("rank"));
        contructReportTab();
        rebuildPageViewPanel();//构造视图切割面板 填充数据

        //同时提交，协同上来的，当用户保存完退出后，getTemplateModel获取不到值，所以通过自定义属性来传递值
        Boolean isListEntry = (Boolean) this.getFormCustomParam("List_entry");
        if (isListEntry == null) {
            isListEntry = false;
        }
        if (isListEntry) {
            //存到pagecache
            getPageCache().put(KEY_TEMPLATE_MODEL, (String) this.getFormCustomParam(KEY_TEMPLATE_MODEL));
        }

        //注册公式
        try {
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }
        //新增行列后 公式修复
        this.adjustExtendColChange();
        //切换到表格视图
        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        initUnitInfo();
        intBtnSaveState();
        this.getPageCache().put("mapposforeb", getTemplateModel().getVarJson());
        setButtonVisible();
        if(!getTemplateModel().isSaveByDim()){
            getView().setVisible(false,"tab_view");
        }
        registSpreadShortcutKey();
        setViewSpreadJs();
        lockToolbarItemsIfOnlyRead();
        //设置互斥
        mutexControl();
        //设置样式
        setSheetStyle();
        getPageCache().put("KEY_MODEL_ID", Long.toString(getTemplateModel().getModelId()));
        sendShowLockCell();
    }

    /**
     * Shows lock cell marks on the client only when the licence check lessThanV6 is true;
     * refreshFromulas and the style tab call it again after redraws.
     */
    public void sendShowLockCell() {
        if (BcmLicenceControl.lessThanV6()) {
            SpreadClientInvoker.invokeShowLockCell(this.getClientViewProxy(), "template_spread", true);
        }
    }

    /**
     * New templates only: sets zoom to 0.9 and the default row height of sheet 0 to 14.
     */
    private void setSheetStyle() {
        if (getFormCustomParam("isNew") != null) {
            Map<String, Object> params = new HashMap<>(16);
            params.put("zoom", "0.9");
            SpreadClientInvoker.invokeZoomSetChange(getClientViewProxy(), getSpreadKey(), params);
            Map<String, Object> setting = new HashMap<>(2);
            setting.put(SpreadProperties.SetSheetDefaultsMethod.ROWHEIGHT.k(), "14");
            Map<String, Object> data = new HashMap<>(2);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SI.k(), 0);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SETTING.k(), setting);
            SpreadClientInvoker.invokeSetSheetDefaultsMethod(getClientViewProxy(), "template_spread", data);
        }
    }

    /**
     * Forwards the zoom value to the bcm_multiviewtemplate page through sendMsg(IFormView,
     * CommandParam), not the private sendMsg() used for child forms.
     */
    @Override
    public void zoomChange(BigDecimal zoomChange) {
        CommandParam com=new CommandParam("bcm_multiviewtemplate","bcm_multiviewtemplate","zoomChange",zoomChange);
        sendMsg(this.getView(),com);
    }

	private static final String PAGEID = "pageId";

	protected static final String TAB_VIEW = "tab_view";

	protected static final String MAPPOS = "mapposforeb";

	private static final String convert2scenarioid = "convert2scenarioid";

	private static final String convert2scenarionumber = "convert2scenarionumber";

	private static final String DIM_CACHE_KEY = "diminfo";

	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

	private static final String PAGECACHE_LOCKED="pageCache_locked";

	private static final String sfr="sfr";

	private static final String sfc="sfc";

	private static final String PAGECACHE_ISMODIFIED="isModified";

	private static final String PAGECACHE_DELETE_CELLMEMBER = "deleteCellMember";

	/**
	 * Operation name used for both the success log and the failure log of a save.
	 */
	private static String getOperationSave() {
		return ResManager.loadKDString("新增保存", "MultiViewTemplateProcess_1", "fi-bcm-formplugin", new Object[0]);
	}

	/**
	 * Adapts older templates, then binds the dynamic F7 properties unless ThreadCache holds
	 * unbind. It hides the style fill and year variable buttons and the tabs or buttons blocked by
	 * feature lists. btn_component is hidden when the platform version string sorts below the
	 * literal it is compared with; compareToIgnoreCase compares text character by character, not
	 * numeric parts.
	 */
	@Override
	public void initialize() {
		super.initialize();
		dealOldHistoryTemplate();
		if (Objects.isNull(ThreadCache.get("unbind"))) {
			bindCtrlMapping();
		}
		getView().setVisible(false, "btn_stylefill");
		getView().setVisible(false, "btn_yearvar");

		if(BlackListUtils.hasFeatureInCm("CMTra")){
			getView().setVisible(false, "tab_formula");
		}
		if(BlackListUtils.hasFeatureInCm("CMMerge")){
			getView().setVisible(false, "btn_extdatacalsetting", "btn_extendareasetting");
		}
		String platFormVersion = BcmLicenceControl.getPlatFormVersion();
		if(kd.bos.fs.util.StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("5.0.011.0")<0) {
			getView().setVisible(false, "btn_component");
		}
	}

	/**
	 * 适配老报表
	 */
	private void dealOldHistoryTemplate(){
		// For templates not saved by dimension, reapplies the default dimension split when the
		// layout no longer fits the model. That happens when the model's dimension count minus the
		// template's viewpoint, page and property count is not exactly 2, or when account or
		// change type is among those dimensions. Example: 10 model dimensions and 7 template
		// dimensions give 3, so defaults are reapplied and the template is cached.
		TemplateModel template = getTemplateModel();
		if(!template.isSaveByDim()) {
			// 老模板的维度个数
			int oldDimSize = template.getPageDimensionEntries().size() + template.getPagePropEntries().size() + template.getViewPointDimensionEntries().size();
			Set<String> oldDimNumber = new HashSet<>(16);
			template.getPageDimensionEntries().forEach(dim -> oldDimNumber.add(dim.getDimension().getNumber()));
			template.getViewPointDimensionEntries().forEach(dim -> oldDimNumber.add(dim.getDimension().getNumber()));
			template.getPagePropEntries().forEach(dim -> oldDimNumber.add(dim.getDimension().getNumber()));

			// 当前模型维度的个数
			int dimSize = MemberReader.getDimNumberMapNameById(template.getModelId()).size();
			// 老模板打开后不一致了，则使用最新锁定的维度
			if(dimSize - oldDimSize != 2 || oldDimNumber.contains(DimTypesEnum.ACCOUNT.getNumber()) || oldDimNumber.contains(DimTypesEnum.CHANGETYPE.getNumber())){
				getPageCache().remove("allPoint");
				// 设置默认值
				TemplateDimSettingUtil.setDefaultValue(this, template, getView(), false);
				TemplateDimSettingUtil.fillBack2TemplateModel(this, template,false);
				this.cacheTemplateModel(template);
			}
		}
	}

	/**
	 * 绑定主界面监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		// Wires toolbar clicks, tab_view selection and the spread event handlers registered in
		// initSpreadListener.
		super.registerListener(e);
		addItemClickListeners("toolbarap");

		Tab reporttab = this.getControl(TAB_VIEW);
		reporttab.addTabSelectListener(this::reportTabSelected);

		this.initSpreadListener();
	}

	/**
	 * Handles tab_view switches. When a scenario is configured, the formula tab shows the
	 * single-value 4formula field and hides the normal one, and other tabs do the reverse. If the
	 * cached current tab is style, the style is first read back from the client through
	 * syncroStyle2Model. Otherwise the new view is drawn, and a pending dosave starts the save.
	 * Entering style also rebinds context menu items and, unless saving, clears values and
	 * formulas from data areas on both sides. dosave is then removed and mutexControl runs again.
	 */
	protected void reportTabSelected(TabSelectEvent evt){
		String tabKey=evt.getTabKey();
		// 按所选页签切换场景控件的可见性
		if(getPageCache().get(convert2scenarioid)!=null){
			String scenarioKey=getPageCache().get("scenariof7key");
			if("tab_formula".equals(tabKey)){
				this.getView().setVisible(true,scenarioKey+"4formula");
				this.getView().setVisible(false,scenarioKey);
			}else{
				this.getView().setVisible(false,scenarioKey+"4formula");
				this.getView().setVisible(true,scenarioKey);
			}
		}
		//对齐宽度
		if ("tab_style".equals(getCurrentViewTab())){
			adjustExtendColChange();
			MarkSpecialCell.cacheOldFloat(getPageCache(), this.getSpreadModel());
			Map<String, String> params = new HashMap<>();
			params.put("callback", "invokeAction");
			params.put("invokemethod", "syncroStyle2Model");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
		} else {
			new ViewSwitchers().switchView(tabKey, this, "template_spread", false);
			if(isTrueFlagInCache("dosave")){
				invokeSaveEvent();
			}
		}
		if(isIncludeViewsOnCurrView("tab_memb")){
			StatusBarModel statusBarModel= new StatusBarModel();
			SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "template_spread", statusBarModel);
		}

		if(isIncludeViewsOnCurrView("tab_style")) {
			// 绑定表样
			setViewSpreadJs();
			// Skipped while saving, so the JSON being saved is not changed by clearing data area
			// values in between.
			if(!isTrueFlagInCache("dosave")) {
				// 除掉数据区的值
				Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = TemplateVerification
						.clearValueOfDataArea(this.getTemplateModel(), this.getSpreadModel());
				if (null != pair) {
					if (CollectionUtils.isNotEmpty(pair.p1)) {
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", pair.p1);
					}
					if (CollectionUtils.isNotEmpty(pair.p2)) {
						SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", pair.p2);
					}
					this.cacheSpreadModel();
				}
			}
			sendShowLockCell();
		}

		getPageCache().remove("dosave");
		// 互斥控制，重新渲染按钮状态
		this.mutexControl();
	}

	/**
	 * For by-dimension templates, caches the spread model again only when extension column
	 * alignment actually changed something.
	 */
	private void adjustExtendColChange() {
		SpreadManager spreadModel = this.getSpreadModel();
		if(this.getTemplateModel().isSaveByDim() && TemplateExtDataAreaUtil.adjustExtendColChange(spreadModel, false)){
			this.cacheSpreadModel(spreadModel);
		}
	}

	/**
	 * Client callback carrying the style JSON: stores it on the template, caches the template,
	 * then draws whichever tab is now selected in tab_view.
	 */
	public void syncroStyle2Model(String spreadJson){
		getTemplateModel().setSpreadJson(spreadJson);
		this.cacheTemplateModel();
		// 切换回来后,进行表卡和表样的同步
		Tab reporttab = this.getControl(TAB_VIEW);
		new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", false);
		// 重新渲染按钮状态
		this.mutexControl();
	}

	/**
	 * Clears a cell's dimension members when the cell lies in any data area; the non-style
	 * UPDATE_VALUE handler calls it for empty values.
	 */
	private void beforeCleanCellDimMember(Cell cell){
		PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(), this.getSpreadModel());
		if(position != null){
			cell.clearMembersOfUserObject();
		}
	}

	/**
	 * Registers the spread handlers. Before-handlers can cancel a client change and leave a page
	 * cache flag. The matching UPDATE_MULVALUE or UPDATE_MULFORMULA after-handler then shows a
	 * single tip for the whole batch and clears the flag.
	 */
	protected void initSpreadListener(){

		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Object result = e.getParam();
			Cell cell = (Cell)e.getSource();
			if (isIncludeViewsOnCurrView("tab_style")) {
				// 只在表样里判断 校验不通过 要取消设值
				// 只判断单元格是否有公式+值不为空
				if(!new TemplateEntryFormulaCheck(getTemplateModel(),getSpreadModel()).singleCellValueCheck(cell) && result != null && !cell.hasFormula()) {
					cell.setValue(null);
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
					e.setCancel(true);
					getPageCache().put("update_value_fail", "true");
				}
				// A sequence-area cell gets its current value pushed back to the client, and the
				// edit is cancelled.
				if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), this.getSpreadModel())) {
					Object value = cell.getValue();
					// 取消原值
					cell.setValue(value);
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), value)));
					// 验证不通过进行取消
					e.setCancel(true);
					getPageCache().put("update_value_fail_for_seq", "true");
				}
			} else {
				// 清除维度的时候会走这里
				if(Objects.isNull(result) || kd.bos.util.StringUtils.isEmpty(result.toString())){
					beforeCleanCellDimMember(cell);
				}
			}
		});

		// An ext_col header cell that is no longer under an extension area loses its ext_col. In
		// the member view the value becomes dimension members. In the style view, a formula cell
		// whose value was emptied loses the formula.
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Cell cell=(Cell)e.getSource();

			String colNumber = cell.getEXTUserObject();

			if(kd.bos.util.StringUtils.isNotEmpty(colNumber) && isIncludeViewsOnCurrView("tab_style")){
				PositionInfo position = TemplateUtil.getExtPosByExtHeader(cell.getRow(), cell.getCol(), this.getSpreadModel());
				if(position == null){
					cell.removeUserObject("ext_col");
					return;
				}
			}

			// 修改的值在维度界面回显
			if(isIncludeViewsOnCurrView("tab_memb")) {
				this.handleUpdateValueEvent(cell);
			}
			// 清空单元格公式
			if(isIncludeViewsOnCurrView("tab_style") && cell.hasFormula() && (cell.getValue() == null || kd.bos.util.StringUtils.isEmpty(cell.getValue().toString()))) {
				cell.setFormula(null);
			}
		});
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			if (getPageCache().get("update_value_fail") != null) {
				getView().showTipNotification(ResManager.loadKDString("报表模板中数据区域不可填写数值！", "MultiViewTemplateProcess_4", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_value_fail");
			}
			if (getPageCache().get("update_value_fail_for_seq") != null) {
				getView().showTipNotification(ResManager.loadKDString("行次设置区域的单元格只能在行次设置界面设置值。", "MultiViewTemplateProcess_108", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_value_fail_for_seq");
			}
		});


		// Every selection is pushed to the open child form through sendMsg. A selection cached in
		// spread_selector_view is restored on non-style views, which returns early; on the style
		// view that cache is dropped. Otherwise the selected cell's dimension members are
		// displayed.
		this.registerAfterEvent(EventConstant.ActionName.CELL_SELECT,e-> {
			// 发送维度界面 选中表样的单元格信息
			sendMsg();
			// 有缓存的选区时，非表样视图下恢复该选区
			String select =  getPageCache().get("spread_selector_view");
			if(kd.bos.util.StringUtils.isNotEmpty(select)) {
				if (!isIncludeViewsOnCurrView("tab_style")) {
					this.reSelectCell();
					return;
				} else {
					getPageCache().remove("spread_selector_view");
				}
			}
			// 界面 显示选中位置单元格的维度 值
			showdiplayCellDimMember();
		});

		// Formulas are refused in extension areas, refused in sequence areas (keeping the value
		// there), and refused elsewhere when checkCanAddFormula returns a message. Each refusal
		// clears the client formula, cancels the event and flags a tip. Cells that reach the end
		// of the handler without an early return are marked c_f.
		this.registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {
			Cell cell = (Cell) e.getSource();
			PositionInfo position = TemplateUtil.getOverlapPosition(cell.getRow(), cell.getCol(), this.getSpreadModel());
			if(position!=null && position.getExtendInfo() != null){
				cell.setFormula(null);
				SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
				e.setCancel(true);
				getPageCache().put("update_formula_fail", "true");
				return;
			} else if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), this.getSpreadModel())) {
				Object value = cell.getValue();
				cell.setFormula(null);
				SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
				cell.setValue(value);
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedUpdateCellMap(cell.getRow(), cell.getCol(), value)));
				e.setCancel(true);
				getPageCache().put("update_formula_fail_for_seq", "true");
				return;
			} else {
				// 这里如果是 sum 或者 公式的方式输入公式，cell.getFormula()获取不到数据，需要从  e.getParam() 中去获取
				String value = cell.getFormula();
				if(kd.bos.util.StringUtils.isEmpty(value)){
					value = e.getParam()+"";
				}
				// 如果输入了公式
				if(kd.bos.util.StringUtils.isNotEmpty(value)){
					// 判断这个单元格可否设置公式
					String msg = this.checkCanAddFormula(cell.getRow(), cell.getCol());
					if(kd.bos.util.StringUtils.isNotEmpty(msg)){
						getPageCache().put("set_formula_fail", "true");
						SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(this.packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
						e.setCancel(true);
					}
				}
			}
			cell.getUserObject().put("c_f", true);
		});

		// Shows one tip per batch, checked in the order extension area, dimension combination,
		// sequence area.
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e -> {
			if (getPageCache().get("update_formula_fail") != null) {
				getView().showTipNotification(ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_formula_fail");
			}else if (getPageCache().get("set_formula_fail") != null) {
				getView().showTipNotification(ResManager.loadKDString("单元格维度组合不可填写公式。", "MultiViewTemplateProcess_99", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("set_formula_fail");
			} else if (getPageCache().get("update_formula_fail_for_seq") != null) {
				getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。", "MultiViewTemplateProcess_104", "fi-bcm-formplugin", new Object[0]));
				getPageCache().remove("update_formula_fail_for_seq");
			}
		});


		// Row and column changes are checked before they run and applied afterwards;
		// INSERT_COPIED_CELL only has the after-handler.
		this.registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
		this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
		this.registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
		this.registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
		this.registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
		this.registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
	}



	/**
	 * Restores the selection cached by a settings action. The client selection is set from it, it
	 * becomes spread_selector, the view cache is removed and the in-memory selector is reset. Row
	 * count is end minus start plus one, so rows 3 to 5 give 3. Member and cross views then redraw
	 * the selected cell's members.
	 */
	private void reSelectCell() {
		String select =  getPageCache().get("spread_selector_view");
		if(kd.bos.util.StringUtils.isNotEmpty(select)) {
			SpreadSelector spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(select);
			Map<String, Object> params = new HashMap<>(16);
			params.put(SpreadProperties.FieldInsertMethod.R.k(), spreadSelector.getStartRow());
			params.put(SpreadProperties.FieldInsertMethod.C.k(), spreadSelector.getStartCol());
			params.put(SpreadProperties.FieldInsertMethod.RC.k(), spreadSelector.getEndRow() - spreadSelector.getStartRow() + 1);
			params.put(SpreadProperties.FieldInsertMethod.CC.k(), spreadSelector.getEndCol() - spreadSelector.getStartCol() + 1);
			SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);

			getPageCache().put("spread_selector", select);
			getPageCache().remove("spread_selector_view");
			this.setSelector(null);
			// 需要重新渲染表卡上的维度
			if (isIncludeViewsOnCurrView("tab_memb", "tab_cross")) {
				showdiplayCellDimMember();
			}
		}
	}

	/**
	 * 判断当前视图是否为给定视图之一
	 */
	public boolean isIncludeViewsOnCurrView(String... views) {
		// Reads the Tab control's current tab, unlike getCurrentViewTab, which reads the key
		// cached under tab_current_key.
		Tab reporttab = this.getControl(TAB_VIEW);
		String currView = reporttab.getCurrentTab();
		for(String view : views){
			if(currView.equals(view)){
				return true;
			}
		}
		return false;
	}


	/**
	 * Before-handler for row and column edits; cancelling stops the client change. Column deletes
	 * (operation 1) fail when checkColField objects; otherwise the fields under those columns are
	 * removed from extension areas now. Row deletes (operation 0) fail when an extension area
	 * would keep fewer than two rows, or when a deleted row is an extension header row. Column
	 * inserts fail inside extension columns. Old special marks are cached first so
	 * invokeAddOrRemove can restore them.
	 */
	private void operationCheck(NotifyEvent notifyEvent) {
		// 缓存旧的特殊标志
		MarkSpecialCell.cacheOldFloat(getPageCache(),getSpreadModel());
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		// 删列
		if (info.getOperation() == 1 && info.getMethod() == RowColExcuteEnum.DELETECOL) {
			Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
			if (!postionInfoSet.isEmpty()) {
				List<Integer> operationdata = info.getOperationdata();
				// 校验待删列是否允许删除
				String tips = checkColField(operationdata);
				if(StringUtils.isNotEmpty(tips)) {
					notifyEvent.setCancel(true);
					this.getView().showTipNotification(tips);
					return;
				}
				// 删除各区域中对应列的拓展字段
				postionInfoSet.forEach(ps -> {
					if(ps != null) {
						operationdata.forEach(index -> {
							deleteExtColField(ps, index);
						});
					}
				});
			}
		}
		// 拓展行数小于2时，删除行给提示
		else if(info.getOperation() == 0 && info.getMethod() == RowColExcuteEnum.DELETEROW && isNotAllowDeleteRow(info)) {
			notifyEvent.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("\u5220\u884c\u5931\u8d25\uff0c\u62d3\u5c55\u6570\u636e\u533a\u57df\u81f3\u5c11\u4fdd\u7559\u4e24\u884c\u3002", "MultiViewTemplateProcess_87", "fi-bcm-formplugin", new Object[0]));
		}
		// 选中行包含拓展数据区域列头
		else if(info.getMethod() == RowColExcuteEnum.DELETEROW) {
			if(isDeleteExtColHeaderRow(info.getOperationdata())) {
				notifyEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u5220\u884c\u5931\u8d25\uff0c\u62d3\u5c55\u6570\u636e\u533a\u57df\u5217\u5934\u884c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", "MultiViewTemplateProcess_86", "fi-bcm-formplugin", new Object[0]));
			}
		}
		// 拓展数据区域，暂不允许插列
		else if(info.getMethod() == RowColExcuteEnum.INSERTCOL) {
			if(isInsetExtDataAreaCol(info)) {
				notifyEvent.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("\u63d2\u5217\u5931\u8d25\uff0c\u62d3\u5c55\u6570\u636e\u533a\u57df\u4e0d\u5141\u8bb8\u63d2\u5165\u5217\u3002", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}
	
	/**
	 * True when any index falls within an extension area's columns, boundaries included. With
	 * extension columns 2 to 5, inserting at 4 is refused and inserting at 6 is allowed.
	 */
	private boolean isInsetExtDataAreaCol(AskExcuteInfo info) {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (!postionInfoSet.isEmpty()) {
			for (PositionInfo ps : postionInfoSet) {
				if(ps.getExtendInfo() != null) {
					// 拓展区域的列范围
					RangeModel rangeModel = new RangeModel(ps.getAreaRange());
					// 选中的列，只要有落在拓展数据区域列下标范围内就不允许插列
					if (info.getOperationdata().stream().anyMatch(index -> {
						return index >= rangeModel.getX_start() && index <= rangeModel.getX_end();
					})) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True when some extension area would keep fewer than two rows after the delete.
	 */
	private boolean isNotAllowDeleteRow(AskExcuteInfo info) {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (postionInfoSet.isEmpty()) {
			return false;
		} else {
			return postionInfoSet.stream().anyMatch(positionInfo -> {
				return positionInfo.getExtendInfo() != null && isDoExtAreaRange(positionInfo, info.getOperationdata(), true);
			});
		}
	}

	/**
	 * Row mode counts how many of the area's row serials are being deleted, subtracting one from
	 * each serial before looking it up among the indexes. It returns true when fewer than two rows
	 * would remain: an area of 3 rows with 2 deleted keeps 1.
	 */
	private boolean isDoExtAreaRange(PositionInfo ps, List<Integer> operationdata, boolean isDoRow) {
		if (isDoRow) {
			String[] rows = ExcelUtils.calRowAxisSerial(ps.getAreaRange());
			int count = 0;
			for (String row : rows) {
				if (operationdata.contains(Integer.parseInt(row) - 1)) {
					count ++;
				}
			}
			return rows.length - count < 2 ;
		} else {
			String[] split = ps.getAreaRange().split(":");
			int minCol = ExcelUtils.pos2X(split[0]);
			int maxCol = ExcelUtils.pos2X(split[1]);
			return minCol <= operationdata.get(0) && maxCol >= operationdata.get(operationdata.size() - 1);
		}
	}
	
	/**
	 * After-handler for row and column edits. It first decides whether the client still has to
	 * apply the change, then adjusts areas, floats, extension ranges and sequence areas on the
	 * server. It caches the template, redraws marks, reloads formulas from the client, clamps
	 * offsets, pastes copied cells and sets isModified.
	 */
	private void invokeAddOrRemove(NotifyEvent notifyEvent) {
		AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		//选中记录并恢复之前选择的旧特殊标志
		MarkSpecialCell.dealSpecialCells(getModelId(),this.getView(),getSpreadModel(),"template_spread",false);
		// 是否支持撤销
		boolean isSupportUndo = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportUndo");
		boolean isMatchArea = true;
		// isMatchArea ends true when the indexes match any area (the first match stops the loop).
		// It is forced to false for templates not saved by dimension, or when there are no areas.
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (RowColExcuteEnum.DELETECOL == info.getMethod()
					|| RowColExcuteEnum.INSERTCOL == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchColsInArea(info.getOperationdata(), positionInfo);
			} else if (RowColExcuteEnum.DELETEROW == info.getMethod()
					|| RowColExcuteEnum.INSERTROW == info.getMethod()) {
				isMatchArea = SpreadAreaUtil.matchRowsInArea(info.getOperationdata(), positionInfo);
			}
			if (isMatchArea) {
				break;
			}
		}
		//只有保存维度的模板才能够撤销
		if(!getTemplateModel().isSaveByDim()) {
			isMatchArea = false;
		}
		
		boolean notAnyArea = getSpreadModel().getAreaManager().getPostionInfoSet().isEmpty();
		if(notAnyArea) {
			isMatchArea = false;
		}
		// With isSupportUndo on, a first change that matches no area is marked undo and sent to
		// the client with isUndo true. Otherwise only changes not already marked undo are sent.
		if (isSupportUndo && !info.isUndo() && !isMatchArea) {
			info.setUndo(true);
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			map.put("status", true);
			map.put("data", info.getOperationdata());
			map.put("isUndo", info.isUndo());
			if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
				map.put("copyStyle", false);
			}
			getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread",
					info.getMethod().getMethod(), new Object[] { map });
		} else {
			if(!info.isUndo()) {
				LinkedHashMap<String, Object> map = new LinkedHashMap<>();
				map.put("status", true);
				map.put("data", info.getOperationdata());
				map.put("isUndo", info.isUndo());
				if (EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
					map.put("copyStyle", false);
				}
				getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread",
						info.getMethod().getMethod(), new Object[] { map });
			}
		}
		// 更新区域连号信息
		TemplateSeqUtil.updateSequenceInfo(getSpreadModel());
		//增删行列，需要更新模板KEY映射的行列
		List<SequenceInfo> removeSequenceInfo = adjustPosition(info);
		//更新右浮动列的行列对应关系
		TemplateFloatUtil.setRightFloatModel(getSpreadModel(),getTemplateModel());
		//调整拓展区域
		adjustExtRange(removeSequenceInfo);
		//调整连号区域
		TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);
		//缓存模型
		cacheTemplateModel();
		//标记外部的特殊单元格
		MarkSpecialCell.dealSpecialCells(getModelId(),this.getView(),getSpreadModel(),"template_spread",true);
		updateFrontFormulaToData();
		uodateOffset(notifyEvent);
		copyCellsTo(info);
		//标记模板数据变化更新
		getPageCache().put("isModified", "true");
	}
	
	/**
	 * Drops extension areas that can no longer show anything: their model has no fields, or none
	 * of the area's displayed columns equals a field number. Dropped areas have their marks
	 * cleared and their template area entries removed. Their sequence infos are appended to
	 * removeSequenceInfo for adjustSeqArea.
	 */
	private void adjustExtRange(List<SequenceInfo> removeSequenceInfo) {
		SpreadManager newspread = getSpreadModel();
		Set<PositionInfo> postionInfoSet = newspread.getAreaManager().getPostionInfoSet();
		if(postionInfoSet.isEmpty()) {
			return;
		}
		boolean isExtArea = postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null);
		if(isExtArea) {
			//获取体系下所有拓展模型
			Map<String, Long> allExtendDataModel = TemplateExtendModelRefUtil.getAllExtendDataModel(getModelId());
			Set<PositionInfo> removeList = new HashSet<>(16);
			postionInfoSet.forEach(ps -> {
				ExtendInfo extendInfo = ps.getExtendInfo();
				if(extendInfo != null) {
					String extModelNumber = extendInfo.getExtModelNumber();
					ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(allExtendDataModel.get(extModelNumber));
					List<ExtFieldEntry> extFieldEntry = extendsModel.getExtFieldEntry();
					if(extFieldEntry.isEmpty()) {
						//该拓展模型已无下钻字段，将区域删除
						ps.getExtendInfo().setColChange(true);
						removeList.add(ps);
					}else {
						List<String> cols = extendInfo.getCols(true);
						if(cols == null || cols.isEmpty() || !cols.stream()
								.anyMatch(col -> extFieldEntry.stream()
										.anyMatch(extField -> extField.getExtField().getNumber().equals(col)))) {
							//该拓展模型下钻字段已无匹配的显示字段，将区域删除
							ps.getExtendInfo().setColChange(true);
							removeList.add(ps);
						}
					}
				}
			});
			newspread.getAreaManager().getPostionInfoSet().removeAll(removeList);
			if(!removeList.isEmpty()) {
				cacheSpreadModel(newspread);
				MarkSpecialCell.markExtDataAreaCells(removeList, false, getView(), "template_spread", newspread, getModelId(),true);
			}
			//将区域范围删除
			List<AreaRangeEntry> removetmplist = new ArrayList<>(16);
			getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
				removeList.forEach(postionInfo -> {
					if(postionInfo.getAreaRange().equals(areaRangeEntry.getAreaRange())) {
						removetmplist.add(areaRangeEntry);
					}
					SequenceInfo sequenceInfo = postionInfo.getSequenceInfo();
					if(sequenceInfo != null) {
						removeSequenceInfo.add(sequenceInfo);
					}
				});
			});
			getTemplateModel().getAreaRangeEntries().removeAll(removetmplist);
		}
	}

	// 是否删除拓展列头行
	private boolean isDeleteExtColHeaderRow(List<Integer> operationdata) {
		// An extension area's header row is taken as its start position y minus one; deleting any
		// row at that index is refused.
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		if (!postionInfoSet.isEmpty()) {
			return postionInfoSet.stream().anyMatch(ps -> {
				if (ps.getExtendInfo() != null) {
					Point point = ExcelUtils.pos2Point(ps.getStartPosition());
					return operationdata.contains(point.y - 1);
				} else {
					return false;
				}
			});
		}
		return false;
	}
	
	/**
	 * For INSERT_COPIED_CELL, asks the client to paste the copied range into sheet 0 after the new
	 * rows or columns exist.
	 */
	private void copyCellsTo(AskExcuteInfo info) {
		if(EventConstant.ActionName.INSERT_COPIED_CELL == info.getActionname()) {
			Map<String, Object> data = new HashMap<String, Object>(10);
			List<Map<String, Object>> rangeList = new ArrayList<Map<String, Object>>(10);
			rangeList.add(adjustRange(info));
			data.put(SpreadProperties.CopyCellsToMethod.RANGE.k(), rangeList);
			data.put(SpreadProperties.CopyCellsToMethod.SI.k(), 0);
			data.put(SpreadProperties.CopyCellsToMethod.TYPE.k(), 0);
			SpreadClientInvoker.invokecopyCellsToMethod(getClientViewProxy(), "template_spread", data);
		}
	}
	
	/**
	 * The copied source moves when the insertion is at or before it. Inserting 2 rows at index 3
	 * with fromRow 5 gives fromRow 7; inserting at 6 leaves 5. The area key is removed from the
	 * map sent to the client.
	 */
	private Map<String, Object> adjustRange(AskExcuteInfo info) {
		Map<String, Object> operationDataMap = info.getOperationDataMap();
		operationDataMap.remove("area");
		List<Integer> operationdata = info.getOperationdata();
		int fromRow = (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMROW.k());
		int fromCol = (Integer) operationDataMap.get(SpreadProperties.CopyCellsToMethod.FROMCOL.k());
		if(0 == info.getOperation()) {
			if(operationdata.get(0) <= fromRow) {
				operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMROW.k(), fromRow + operationdata.size());
			}
		}else {
			if(operationdata.get(0) <= fromCol) {
				operationDataMap.put(SpreadProperties.CopyCellsToMethod.FROMCOL.k(), fromCol + operationdata.size());
			}
		}
		return operationDataMap;
	}
	
	/**
	 * After a row or column removal, resets any base point inner line offset that no longer fits:
	 * the row count of the dynamic range for direction 1, its column count otherwise. A range of 2
	 * rows with offset 2 resets to 0.
	 */
	private void uodateOffset(NotifyEvent notifyEvent) {
		if(notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_COL || notifyEvent.getActionName() == EventConstant.ActionName.REMOVE_ROW) {
			for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				for (BasePointInfo basePointInfo : p.getBasePoints()) {
					List<String> rows = (List) SpreadAreaUtil.getRow(basePointInfo.getDynaRange());
					List<String> cols = (List) SpreadAreaUtil.getCol(basePointInfo.getDynaRange());
					for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
						if(basePointInfo.getDirect() == 1) {
							if(rows.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						}else {
							if(cols.size() <= basePointInnerLineInfo.getOffset()) {
								basePointInnerLineInfo.setOffset(0);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Requests every formula of sheet 0 from the client; the answer returns into updateFormula.
	 */
	private void updateFrontFormulaToData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(),
				"template_spread", params);
	}
	
	
	/**
	 * Client callback: decompresses a JSON array of r, c and f entries and writes each formula
	 * into sheet 0 of the server model, then caches it. An empty or non-String payload changes
	 * nothing.
	 */
	public void updateFormula(Object formulaJson) {
		if(formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
			JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = getSpreadModel().getBook().getSheet(0);
			JSONObject json;
			for (int i = 0; i < objArray.size(); i++) {
				json = objArray.getJSONObject(i);
				int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
				int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
				String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
				sheet.getCell(r, c).setFormula(f);
			}
			cacheSpreadModel();
		}
	}


	/**
	 *
	 * 设置 Spread 菜单项是否显示
	 *
	 */
	private void setViewSpreadJs() {
		// First unhides every context menu item, then hides the paste variants, filter, sort and
		// clear contents. For by-dimension templates the hide and unhide row and column commands
		// are hidden too. On the style tab, outside MyTemplateProcessPlugin, insert copied rows
		// and columns are shown. supportGroupRC is called after the menu update.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");

		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide", false));
		List<Map<String, Object>> MenuItems = new ArrayList<>();
		// 隐藏"粘贴数据"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏"粘贴公式"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏"粘贴格式"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏"粘贴公式与格式"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 显示"插入批注"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
		// 隐藏"筛选"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		//隐藏排序
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		//维度保存模式下隐藏
		if(getTemplateModel().isSaveByDim()){
			// 隐藏"隐藏行" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			// 隐藏"取消行隐藏" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			// 隐藏"隐藏列" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			// 隐藏"取消列隐藏" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}

		if("tab_style".equalsIgnoreCase(this.getCurrentViewTab()) && !(getPlugin() instanceof  MyTemplateProcessPlugin)) {
			// 显示"插入已复制的行" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
			// 显示"插入已复制的列" 菜单
			MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
		}
		// 隐藏"清除内容"菜单
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(),this.getSpreadKey(), MenuItems);

		// 放于最后
		supportGroupRC(invoker);
	}

	/**
	 *
	 * <h2>根据只读模式锁定或解锁工具栏的锁定单元格项</h2>
	 *
	 */
	private void lockToolbarItemsIfOnlyRead() {
		// Locks the spread's LockCells toolbar item for read-only templates and unlocks it
		// otherwise; itemClick calls it again before each save.
		List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
		if(getTemplateModel().getIsOnlyRead()) {

			toolbarItems.add(MapInitHelper.ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.LockCells, LockToolbarItemsMethod.ISLOCK.k(), true));
			SpreadClientInvoker.invokeLockToolbarItems(this.getClientViewProxy(), "template_spread", toolbarItems);
		} else {
			// 解锁只读模式
			toolbarItems.add(MapInitHelper.ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.LockCells, LockToolbarItemsMethod.ISLOCK.k(), false));
			SpreadClientInvoker.invokeLockToolbarItems(this.getClientViewProxy(), "template_spread", toolbarItems);
		}
	}

	/**
	 *
	 * 设置按钮显示或者隐藏
	 *
	 */
	private void setButtonVisible() {
		// The CM application hides btn_stylefill.
		ApplicationTypeEnum sign =ModelUtil.queryApp(this.getView());
		if(ApplicationTypeEnum.CM==sign){
			this.getView().setVisible(false, "btn_stylefill");
		}
	}

	/**
	 * Builds tab_view at runtime with style, member and cross pages in that order, plus a zh_CN
	 * busy tip shown while the tab loads.
	 */
	private void contructReportTab() {

		TabAp tabap = new TabAp();
		tabap.setKey("tab_view");
		tabap.setName(new LocaleString("tab_view"));
		tabap.setGrow(0);

		PairList<String, String> tabs = new PairList<>();
		tabs.addPair("tab_style", ResManager.loadKDString("报表表样", "MultiViewTemplateProcess_6", "fi-bcm-formplugin", new Object[0]));
		tabs.addPair("tab_memb", ResManager.loadKDString("维度及成员", "MultiViewTemplateProcess_7", "fi-bcm-formplugin", new Object[0]));
		tabs.addPair("tab_cross", ResManager.loadKDString("成员组合", "MultiViewTemplateProcess_8", "fi-bcm-formplugin", new Object[0]));

		tabs.forEach(p -> {
			TabPageAp page = new TabPageAp();
			page.setKey(p.p1);
			page.setName(new LocaleString(p.p2));
			tabap.getItems().add(page);
		});

		Map<String, Object> features = tabap.createControl();

		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "MultiViewTemplateProcess_10", "fi-bcm-formplugin", new Object[0]));
		features.put("busyTip", busyTips);

		this.getView().updateControlMetadata("tab_view", features);
	}

	/**
	 *
	 * 初始化单位信息
	 *
	 */
	private void initUnitInfo() {
		// Only when the template has no data unit: takes sheet 0's dataunit user object, or 0 when
		// absent, and caches the template.
		if(getTemplateModel().getDataUnit() != null) {
			return;
		}
		Object dataUnit = getSpreadModel().getBook().getSheet(0).getUserObject("dataunit");
		if(dataUnit == null) {
			dataUnit = "0";
		}
		getTemplateModel().setDataUnit(String.valueOf(dataUnit));
		cacheTemplateModel();
	}

	/**
	 *
	 * 注册spread公式
	 *
	 */
	private void registerFormula() {
		// 注册公式
		QFilter qf = QFilter.of("model =?", this.getModelId());
		// Registers every configured formula on the client spread with its name, argument count
		// and description. The v formula instead takes one argument per model dimension and lists
		// them as shortnumber:name pairs, so a model with 12 dimensions registers v with 12
		// arguments. XSUMBYAREA is appended with one argument. Nothing is sent when the list is
		// empty.
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension", "name,shortnumber", new QFilter[] { qf });
		int dimnum = dcs.length;
		List<Map<String, Object>> formulas = new ArrayList<>(16);
		for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
			Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
			Map<String, Object> formula = new HashMap<>();
			formula.put(RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
			formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
			formula.put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
			if (f.getMinArgs() != null) {
				formula.put("minArgs", f.getMinArgs());
			}
			// 公式详细信息
			Map<String, Object> description = new HashMap<>();
			description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
			description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
			if ("v".equalsIgnoreCase(f.getNumber())) {
				formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), dimnum);
				List<Map<String, String>> params = new ArrayList<>(dimnum);
				params.add(MapInitHelper.ofMap(RegisterCustomFormulaMethod.NAME.k(),
						ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin", new Object[0])));
				description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), params);
				// 动态构建公式详细信息
				StringBuilder sb = new StringBuilder();
				for (DynamicObject dimension : dcs) {
					sb.append(dimension.getString("shortnumber")).append(":").append(dimension.getLocaleString("name")).append("  ");
				}
				description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
			}
			formula.put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
			formulas.add(formula);
		}
		addXSum(formulas);
		if (CollectionUtils.isNotEmpty(formulas)) {
			SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "template_spread", formulas);
		}
	}

	private static void addXSum(List<Map<String, Object>> formulas){
		Map<String, Object> formula = new HashMap<>();
		formula.put(RegisterCustomFormulaMethod.FORMULANAME.k(), "XSUMBYAREA");
		formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), 1);
		formula.put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);

		// 公式详细信息
		Map<String, Object> description = new HashMap<>();
		description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), ResManager.loadKDString("参数为up往上找拓展列汇总；参数为down往下找拓展列汇总。", "MultiViewTemplateProcess_121", "fi-bcm-formplugin", new Object[0]));
		formula.put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
		formulas.add(formula);
	}

	private void intBtnSaveState() {}

	/**
	 * Binds the entity properties first, so the panel's fields and initPageviewPanelValues have
	 * model properties to use.
	 */
	private void rebuildPageViewPanel() {
		bindCtrlMapping();
		buildPageViewPanel();
		initPageviewPanelValues();
	}

	/**
	 * Reads the tab key cached under tab_current_key rather than the Tab control.
	 */
	private String getCurrentViewTab() {
		return this.getPageCache().get("tab_current_key");
	}

	/**
	 * Save and formula view are handled on every tab; other items go to the handler of the cached
	 * current tab, and an unknown tab raises an error. Save on a read-only open raises an error.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		String currentViewKey = this.getCurrentViewTab();
		switch (itemKey) {
			case "btn_save":
				if (this.getFormCustomParam("read") != null) {
					throw new KDBizException(
							ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
				}
				boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(getModelId(), "isSupportNewMytemplate");
				boolean isNewMytemplate = supportNewMytemplate && MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate");
				boolean exitOrgTemplateOrReport = MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_orgrpttemplate");
				// When org templates exist, one of three confirms may appear first: editing a
				// report template with old-style org templates, a rank change that clears
				// personalised content, or overwriting personalised cells. In my-template mode, a
				// confirm appears when reports already use it. Each confirm resumes through
				// confirmCallBack; otherwise isSaveEntry is set and the save starts.
				if(exitOrgTemplateOrReport && !isNewMytemplate && !(getPlugin() instanceof  MyTemplateProcessPlugin )) {
					getView().showConfirm(ResManager.loadKDString("该模板已经按照组织生成了我的模板，修改报表模板不会同步到我的模板，是否仍要修改报表模板？", "MultiViewTemplateProcess_70", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
					break;
				} else if(this.template.get("isChange") != null && ((boolean) this.template.get("isChange")) && supportNewMytemplate  &&
						exitOrgTemplateOrReport){
					getView().showConfirm(ResManager.loadKDString("该模板有行列维调整，保存会清除个性化模板内容，是否仍要修改报表模板？", "MultiViewTemplateProcess_79", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
					break;
				} else if (isNewMytemplate && !(getPlugin() instanceof MyTemplateProcessPlugin) && isChangeOrgTemCell()) {
					getView().showConfirm(ResManager.loadKDString("是否覆盖修改内容到个性化模板?", "MultiViewTemplateProcess_78", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("recoverOrgTemplate_comfirm", this));
					break;
				} else if (MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_reportentity") && getPlugin() instanceof MyTemplateProcessPlugin) {
					getView().showConfirm(ResManager.loadKDString("已经按照我的模板生成了报表记录，如要在报表编制获取最新的模板，需状态重置，是否仍要修改我的模板？", "MultiViewTemplateProcess_71", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
					break;
				}
				this.getPageCache().put("isSaveEntry", Boolean.TRUE +"");//标记为保存进入
				lockToolbarItemsIfOnlyRead();
				handleSaveEvent();

				break;
			case "bar_formulaview":
				beforeShowFormulaView();
				break;
			default: {
				switch (currentViewKey) {
					case "tab_style": {
						handleStyleViewItemClickEvent(itemKey);
						return;
					}
					case "tab_memb": {
						handleMemberViewItemClickEvent(itemKey);
						return;
					}
					case "tab_cross": {
						handleCrossViewItemClickEvent(itemKey);
						return;
					}
					default:
						throw new KDBizException(String.format(ResManager.loadKDString("未支持的模板视图%s!",
								"MultiViewTemplateProcess_13", "fi-bcm-formplugin", new Object[0]), currentViewKey));
				}

			}
		}
	}


	// 打开部件设置界面
	private void showComponentView(){

		// Needs a disclosure model (fidm_model) for this model, otherwise a tip. Passes a sheet
		// copy of the selection, the template id, the selection and the page dimensions to the
		// component form.
		checkPerm("btn_component");

		String area = getSpreadSelector().getRect();
		String[] split = area.split(":");
		Long fidmmodelId = getFidmmodel();
		if(Objects.isNull(fidmmodelId)){
			getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。","MultiViewTemplateProcess_100","fi-bcm-formplugin",
					new Object[0]));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_component_info");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("sheet",ObjectSerialUtil.toByteSerialized(generateSheetObj(split)));
		formShowParameter.setCustomParam("templateId",getTemplateModel().getId());
		formShowParameter.setCustomParam("selectedarea",area);
		formShowParameter.setCustomParam("pageDimension",getPageDimension());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		CloseCallBack closeCallBack = new CloseCallBack(this, "component_confirm");
		formShowParameter.setCloseCallBack(closeCallBack);

		getView().showForm(formShowParameter);
	}

	/**
	 * Id of the first fidm_model row of this model, or null when there is none.
	 */
	private Long getFidmmodel() {
		Long fidmmodelId = null;
		QFilter filter = new QFilter("model", "=", getModelId());
		DynamicObjectCollection fidmmodelList = QueryServiceHelper.query("fidm_model","id,number,name",new QFilter[]{filter});
		if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(fidmmodelList)){
			fidmmodelId = fidmmodelList.get(0).getLong("id");
		}
		return fidmmodelId;
	}

	//设置选中单元格，返回sheet对象
	private Object generateSheetObj(String[] area){
		// Copies the selected range into a new sheet anchored at the origin. A source cell at row
		// 5, column 3, with the selection starting at row 2, column 1, lands at row 3, column 2.
		// Cells inside a data area are left empty.
		int[] startXY = ExcelUtils.pos2XY(area[0]);
		int[] endXY = ExcelUtils.pos2XY(area[1]);
		Sheet sheet = new Sheet();
		getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], (c) -> {
			Cell cell = sheet.getCell(c.getRow()-startXY[1], c.getCol()-startXY[0]);
			String position = ExcelUtils.xy2Pos(c.getCol(), c.getRow());
			// 不在数据区域内的单元格才取值
			PositionInfo pos = TemplateUtil.getOverlapPosition(c.getRow(), c.getCol(), getSpreadModel());
			if(pos == null || !ExcelUtils.isWithInScope(pos.getAreaRange(), position)) {
				cell.setValue(c.getValue());
			}
		});
		return sheet;
	}

	// 组织模板是否需设置配置
	private boolean isChangeOrgTemCell(){
		// Finds cells changed relative to org templates and caches their ids under cellIds and
		// locked, which getChangeCellId reads during save.
		Set<Integer> cellIds = new HashSet<>(16);
		Set<Integer> lockcellIds = new HashSet<>(16);
		boolean exitChangeOrgTempCell = NewMyTemplateUtil.isExitChangeOrgTempCell(cellIds,lockcellIds,getSpreadModel(),getModelId(),getTemplateModel().getId());
		getPageCache().put("cellIds", ObjectSerialUtil.toByteSerialized(cellIds));
		getPageCache().put("locked", ObjectSerialUtil.toByteSerialized(lockcellIds));
		return exitChangeOrgTempCell;
	}

	// 公式页签处理
	private void beforeShowFormulaView() {
		// 打开公式视图前先从前端取一次spread数据，回调showFormulaView
		Map<String, String> params = new HashMap<>();
		// First step of the formula view: asks the client for its JSON, which returns into
		// showFormulaView.
		params.put("callback", "invokeAction");
		params.put("invokemethod", "showFormulaView");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * Opens the formula view with the server spread model, the client JSON, the template id and
	 * the model id.
	 */
	public void showFormulaView(String json){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_tempformula_view");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
		formShowParameter.setCustomParam("json", json);
		formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		getView().showForm(formShowParameter);
	}

	/**
	 * Checks the save function permission against bcm_mytemplate for the my-template entity and
	 * bcm_templatelist otherwise. Saving outside the style tab switches to style. Unless a rank
	 * change must be confirmed for new org templates, the click is cancelled and dosave set, so
	 * the save is completed once reportTabSelected sees the flag.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if(itemKey.equals("btn_save")){
			String entityId = getView().getEntityId();
			String perId = "bcm_templatelist";
			if ( "bcm_mytemplatemulview".equals(entityId)){
				perId = "bcm_mytemplate";
			}
			QueryAnalysisPermHelper.checkModelFunctionPerm(getModelId(),getBizAppId(),perId,getFormCustomParam("read") != null);
			if(!"tab_style".equals(getPageCache().get("tab_current_key"))){
				Tab reporttab = getControl("tab_view");
				reporttab.activeTab("tab_style");
				// 如果是其他组织的模板，需要单独判断是否更改指定单元格，如需更改，则翻转到界面变更指定单元格的权限之上，再真正的处理保存操作
				if (template.get("isChange")==null||!(Boolean)template.get("isChange")||!ConfigServiceHelper.getBoolParam(getModelId(),"isSupportNewMytemplate")||!MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(),"bcm_orgrpttemplate")){
					evt.setCancel(true);
					cacheTrueOrFalseFlag("dosave",true);
				}
			}
		}
	}

	// 样式页签事件处理
	private void handleStyleViewItemClickEvent(String itemKey) {
		// Style tab buttons: base info, weave explanation, weave info (only outside data areas),
		// report parameters, component, formula import and export, and default page members.
		switch (itemKey) {
			case "btn_baseinfo":
				openFormPage("bcm_templateentity", "callBack4BaseSetting");
				break;
			case "btn_weaveexplain":
				openFormPage("bcm_templateentity", "callBack4BaseweaveSetting");
				break;
			case "btn_weaveinfo":
				if (!checkDataPositionSettingCondition2()) {
					return;
				}
				openFormPage("bcm_weaveinfoentity", "callBackweaveinfo");
				break;
			case "btn_rptparam":
				openFormPage("bcm_reportparam", "callBack4paramSetting");
				break;
			case "btn_component":
				showComponentView();
				break;
			// 公式导入
			case "btn_formula_import":
				if (getFormCustomParam("read") != null) {
					throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
				}
				importFormulas();
				break;
			// 公式导出
			case "btn_formula_export":
				exportFormulas();
				break;
			// 默认页面维成员设置
			case "btn_setreportdata":
				// Default page member settings need the template to exist in storage, since the
				// form receives its id.
				if (!QueryServiceHelper.exists("bcm_templateentity", getTemplateModel().getId())){
					getView().showTipNotification(
							ResManager.loadKDString("请先保存模板。", "ComponentEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
					return;
				}

				Map<String, Object> params = new HashMap<>(16);
				params.put("model",getModelId());
				params.put("template",getTemplateModel().getId());
				getView().showForm(
						FormShowParameterUtil.getFormShowParameter("bcm_reportdata_seting", ShowType.Modal, ResManager.loadKDString("默认页面维成员设置","TemplateListPlugin_14","fi-bcm-formplugin",new Object[0]), null, null, params));
				break;
			default:
		}
	}

	/**
	 * 导入excel模板公式
	 */
	private void importFormulas() {
		// Only saved templates can import formulas. In my-template mode the org id is passed too.
		// The importFormulas callback reloads the template from storage.
		long id = getTemplateModel().getId();
		if (!QueryServiceHelper.exists("bcm_templateentity", id)) {
			getView().showTipNotification(ResManager.loadKDString("模板请先保存后再进行公式导入。", "MultiViewTemplateProcess_116", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_templateimport");
		showParameter.setCustomParam("modelid", getModelId());
		showParameter.setCustomParam("templateId", id);
		showParameter.setCaption(String.format(ResManager.loadKDString("%s模板公式导入", "MultiViewTemplateProcess_115", "fi-bcm-formplugin", new Object[0]),getMyTemTips()));
		showParameter.setCustomParam("importFormulas", true);
		if(isFromMyTemplate()){
			showParameter.setCustomParam("orgId",getOrgMemId());
		}
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "importFormulas"));
		getView().showForm(showParameter);
	}

	/**
	 * Prefix used in import and export captions and logs, empty unless isFromMyTemplate is true.
	 */
	private String getMyTemTips() {
		return  isFromMyTemplate()  ? ResManager.loadKDString("我的", "MyTemplateProcessPlugin_8", "fi-bcm-formplugin",new Object[0]) : "";
	}

	/**
	 * Returns false here, as getOrgMemId returns 0 and getOrgRptSpreadManager returns null. A
	 * subclass may return org values, which change the export prefix, captions and import
	 * parameters.
	 */
	protected boolean isFromMyTemplate(){
		return false;
	}

	//excel导出公式
	protected SpreadManager getOrgRptSpreadManager(){
		return null;
	};

	//组织ID
	protected long getOrgMemId() {
		return 0;
	}

	// 导出excel公式
	private void exportFormulas() {
		// The export file prefix is the model short number, plus an underscore and the org member
		// number in my-template mode, e.g. M01_E100. Success and failure are both logged, and a
		// failure is rethrown with its cause message.
		TemplateModel templateModel = getTemplateModel();
		templateModel.setData(JsonSerializerUtil.toJson(getSpreadModel()));
		TemplateExportPlugin exportor = new TemplateExportPlugin();
		String modelSNumberById = MemberReader.findModelSNumberById(getModelId());
		String prefis = modelSNumberById;
		// 如果是从我的模板进来的模板需要追加组织编码
		if(isFromMyTemplate()){
			prefis = modelSNumberById + "_" +  MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()),getOrgMemId()).getNumber();
		}
		String tips = String.format(ResManager.loadKDString("%s模板公式导出", "MultiViewTemplateProcess_111", "fi-bcm-formplugin", new Object[0]),getMyTemTips());
		try {
			String url = exportor.exportFormulas(templateModel, String.format(ResManager.loadKDString("%1$s_%2$s模板公式_", "MultiViewTemplateProcess_110", "fi-bcm-formplugin", new Object[0]),prefis,getMyTemTips()),getOrgRptSpreadManager());

			if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
				getClientViewProxy().addAction("download", url);
			}

			writeOperationLog(tips,
					templateModel.getNumber(),
					templateModel.getName(),
					ResManager.loadKDString("成功。", "MultiViewTemplateProcess_112", "fi-bcm-formplugin", new Object[0]));

		} catch (Exception e) {
			writeOperationLog(tips,
					templateModel.getNumber(),
					templateModel.getName(),
					ResManager.loadKDString("失败。", "MultiViewTemplateProcess_113", "fi-bcm-formplugin", new Object[0]));
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s模板公式导出失败，%2$s。", "MultiViewTemplateProcess_114", "fi-bcm-formplugin", new Object[0]),getMyTemTips(),
					ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
		}
	}

	// 成员页签处理
	private void handleMemberViewItemClickEvent(String itemKey) {
		// Member tab buttons. btn_membsetting opens the extension row and column form for
		// extension areas, after checking dimensions, and the rank form otherwise.
		// btn_extdatacalsetting opens only for extension areas and shows a tip otherwise.
		switch (itemKey) {
			case "btn_areasetting":
				confirmSettingArea(false);
				break;
			case "btn_dimsetting":
				openFormPage("bcm_template_dimsetting", "callBack4DimSetting");
				break;
			case "btn_membsetting": {
				if (!checkMembSettingConditional()) {
					return;
				}
				// 所选范围落在拓展数据区域内时打开拓展成员设置，否则打开成员范围设置
				AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
				if (e != null){
					PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e.getAreaRange());
					if (positionInfo !=null && positionInfo.getExtendInfo() != null){
						TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
						openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
						break;
					}
				}
				openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
				break;
			}
			case "btn_floatsetting":
				openFloatSetting();
				break;
			case "btn_seqsetting":
				openSeqSetting();
				break;
			case "btn_deletearea":
				handleDeleteAreaEvent();
				break;
			case "btn_extendareasetting":
				TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
				confirmSettingArea(true);
				break;
			case "btn_extendmembsetting":
				openFormPage("bcm_extarea_newrs", "callBack4ExtendMembSetting");
				break;
			case "btn_extdatacalsetting": {
				if (!checkMembSettingConditional()) {
					return;
				}
				boolean isShowTips = true;
				// 仅拓展数据区域可设置计算
				AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
				if (e != null){
					PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e.getAreaRange());
					if (positionInfo !=null && positionInfo.getExtendInfo() != null){
						isShowTips = false;
						openFormPage("bcm_extarea_calsetting", "callBack4ExtDataCalSetting");
					}
				}
				if (isShowTips){
					getView().showTipNotification(ResManager.loadKDString("请先设置拓展数据区域。", "MultiViewTemplateProcess_81", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			}
			default:
		}
	}

	/**
	 * Refuses a selection overlapping any area and lists those areas; otherwise opens the
	 * extension model picker or the floating area form. The diminfo cache is dropped first.
	 */
	private void confirmSettingArea(boolean isExtArae) {
		String selectorRect = getSelectorRect();
		List<PositionInfo> positionInfoList = getOverlapPositions(selectorRect);
		getPageCache().remove("diminfo");
		if (!positionInfoList.isEmpty()) {
			List<String> areas = positionInfoList.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList());
			getView().showMessage(String.format(ResManager.loadKDString("所选区域已存在数据区域(%s)，请先删除后再新增，或选择其他区域新增。", "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), areas));
		} else {
			if (isExtArae){
				openFormPage("bcm_extdatamodel_select","callBack4ExtendAreaSetting");
			}else{
				openFloat("area");
			}
		}
	}

	// 交叉页签事件处理
	private void handleCrossViewItemClickEvent(String itemKey) {
		// Clear and restore require that the selection holds no floating cells; modify requires
		// that the range has no float. The selection is cached afterwards for reSelectCell.
		SpreadSelector spreadSelector = getSpreadSelector();
		if (isExtDataAreaRanage(spreadSelector.getRangePosition()) && Arrays.asList("btn_clearcross", "btn_restorecross", "btn_modifycross").contains(itemKey)){
			throw new KDBizException(ResManager.loadKDString("所选单元格在拓展数据区域内，不支持修改成员组合。", "MultiViewTemplateProcess_101", "fi-bcm-formplugin", new Object[0]));
		}
		switch (itemKey) {
			case "btn_clearcross":
				checkIsInDynaScopeModify();
				handleDimCrossSetting(true);
				break;
			case "btn_restorecross":
				checkIsInDynaScopeModify();
				handleDimCrossSetting(false);
				break;
			case "btn_modifycross":
				boolean can = TemplateFloatUtil.checkIfCanChangeMember(TemplateFloatUtil.getPositionInfobyCell(getSpreadModel(), spreadSelector.getStartPosition()), spreadSelector.getStartPosition());
				if (!can) {
					getView().showTipNotification(ResManager.loadKDString("当前范围设置了浮动，不允许修改组合。", "MultiViewTemplateProcess_16", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				getPageCache().put("f7select", spreadSelector.getStartPosition());
				handleModifyCrossSetting();
				break;
			default:
		}
		getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(spreadSelector));
	}


    /**
     * 在执行动态范围指定维度编辑，删除时检查是否选中范围内包含动态单元格，
     * 如包含则不可操作
     */
    private void checkIsInDynaScopeModify() {
        // For every area overlapping the selection that has base points, a selected cell inside
        // the area that lies within a base point's dynamic range on its axis aborts with an error;
        // horizontal base points use columns, others rows. Example: a horizontal base point over
        // columns 3 to 6 rejects a selected area cell in column 4. No overlapping area is also an
        // error.
        String[] area = this.getSelectorRect().split(":");
        int[] startXY = ExcelUtils.pos2XY(area[0]);    //区域坐标转换
        int[] endXY = ExcelUtils.pos2XY(area[1]);

        List<PositionInfo> poss = getOverlapPositions(this.getSelectorRect());
        if (poss.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。","MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
        }
        poss.forEach(pos -> {
            if (pos.getBasePoints().isEmpty()) {
                return;
            }
            pos.getBasePoints().forEach(bp -> {	//有基准点
                String[] dynaRange = bp.getDynaRange().split(":");
                int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
                int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);
                this.getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
                    String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                    if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {
                        boolean isInnerRange = false;
                        if (bp.isDirectHoriz()) {
                            if (cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
                                isInnerRange = true;
                            }
                        } else {
                            if (cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
                                isInnerRange = true;
                            }
                        }
                        if (isInnerRange) {
                            throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。","MultiViewTemplateProcess_19", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                });
            });
        });
    }

    /**
     * Asks for confirmation listing every overlapping area; the deletion itself runs in
     * deleteAreaRelaSetting on Yes. A selection outside all areas raises an error.
     */
    private void handleDeleteAreaEvent() {
        List<PositionInfo> positions = this.getOverlapPositions(this.getSelectorRect());
        if (!positions.isEmpty()) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。","MultiViewTemplateProcess_21", "fi-bcm-formplugin", new Object[0]),
                            positions.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList())), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("deletearea_comfirm", this));
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。","MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 删除选中的数据区域
     */
    private void deleteAreaRelaSetting() {
        // Removes every area overlapping the selection from the spread and the template, clears
        // its cell info and collects its sequence info. Extension areas are marked as column
        // changes, and their old rulers are updated in the oldspread cache. Sequence areas are
        // adjusted, the current view redraws with the selection kept, both models are cached and
        // isModified is set.
        TemplateSeqUtil.updateSequenceInfo(getSpreadModel());
        List<PositionInfo> positionInfoList = this.getOverlapPositions(this.getSelectorRect());
        List<String> areaList = new ArrayList<>(16);
        List<SequenceInfo> removeSequenceInfo = new ArrayList<>(16);
        if (!positionInfoList.isEmpty()) {
            //带扩展信息的区域
            Set<PositionInfo> positionInfoSet = new HashSet<>(16);

            positionInfoList.forEach(ps -> {
                if (ps.getExtendInfo() != null) {
                    ps.getExtendInfo().setColChange(true);
                    positionInfoSet.add(ps);
                }

                //统一处理行次信息
                SequenceInfo sequenceInfo = ps.getSequenceInfo();
                if (sequenceInfo != null) {
                    removeSequenceInfo.add(sequenceInfo);
                }


                areaList.add(ps.getAreaRange());
                AreaRangeEntry area = this.getTemplateModel().findAreaByArea(ps.getAreaRange());
                this.getSpreadModel().getAreaManager().removeArea(ps);
                cleanCrossCellInfo(ps.getAreaRange());
                this.getTemplateModel().getAreaRangeEntries().remove(area);
            });

            if (!positionInfoSet.isEmpty()) {
                SpreadManager manager = JsonSerializerUtil.toSpreadManager(getPageCache().get("oldspread"));
                boolean result = TemplateExtDataAreaUtil.updateOldExtPos(positionInfoSet, manager);
                if (result) {//扩展区域的基准单元格已更新，同步到缓存中
                    MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
                }
            }

            //调整被删除区域相关联的行次区域
            TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);


            Tab reporttab = getControl("tab_view");
            this.getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(this.getSpreadSelector()));
            new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", true);
            cacheSpreadModel();
            cacheTemplateModel();
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除区域%s", "MultiViewTemplateProcess_22", "fi-bcm-formplugin", new Object[0]), areaList));
            this.getPageCache().remove("diminfo");
            this.getPageCache().put("isModified","true");//模板修改
        }
    }


    /**
     * 行次设置
     */
    private void openSeqSetting() {
        // Resolves the area for the selection through getMappingFloatPosition and
        // checkAreaSetting, then opens the floating sequence form, reusing a page id cached for
        // that form. pageId is cached for sendMsg, and the toolbar stays disabled until
        // callBack4SeqSetting.
        String select = this.getSpreadSelector().getRect();

        PositionInfo ps0 = this.getMappingFloatPosition(select, false);
        PositionInfo ps = checkAreaSetting(ps0, false);
        //弹出框
        FormShowParameter formShowParameter = new FormShowParameter();
        TemplateModel template=this.getTemplateModel();
        formShowParameter.setFormId("bcm_template_seqsetting");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        template.setData(this.getSpreadModelSerial());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
        formShowParameter.setCustomParam("ps", toByteSerialized(ps));
        formShowParameter.setCustomParam("select", select);
        formShowParameter.setCaption(ResManager.loadKDString("行次设置", "MultiViewTemplateProcess_102", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_template_seqsetting"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4SeqSetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        this.getView().setEnable(Boolean.FALSE, getVisibleCtrlKeys());
    }

    /**
     * 交叉点处理
     */
    private void handleModifyCrossSetting() {
        // Requires the selection start to lie in a data area before opening the cross member list.
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(this.getSpreadSelector().getStartPosition(), true);
        if (rowColDimList.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。","MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]),
                    this.getSpreadSelector().getStartPosition()));
        }

        openFormPage("bcm_template_membsetlist", "modifyCrossCellF7");
    }

    /**
     * 设置或清除选中单元格的维度交叉信息
     */
    private void handleDimCrossSetting(boolean isClear) {
        // For selected cells inside an area, sets not_cross to isClear and drops edit_cross.
        // Clearing also drops the cross numbers and name, the data domain flag and the value;
        // restoring keeps cross_nums. The cross view then redraws and the spread model is cached.
        List<PositionInfo> positions = this.getOverlapPositions(this.getSelectorRect());
        if (positions.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。","MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
        }

        List<RangeModel> rangeModels = positions.stream().map(ps -> new RangeModel(ps.getAreaRange())).collect(Collectors.toList());
        RangeModel rangeModel = new RangeModel(this.getSelectorRect());
        this.getEffectiveSheet().iteratorRangeCells(rangeModel, cell -> {
            if (rangeModels.stream().anyMatch(e -> e.checkIsInArea(cell))) {
                cell.setUserObject("not_cross", isClear);
                cell.removeUserObject("edit_cross");
                if (isClear) {
                    cell.removeUserObject("cross_nums");
                    cell.removeUserObject("cross_name");
                    cell.setMdDataDomain(false);
                    cell.setValue(null);
                }
            }
        });
        new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
        cacheSpreadModel();
    }

    /**
     * 打开浮动设置
     */
    private void openFloatSetting() {
        // Same flow as openSeqSetting for the float form. mycompanyisrc is true when the model has
        // no MYCOMPANY dimension or the template rank includes it.
        String select=this.getSpreadSelector().getRect();

        PositionInfo ps0 = this.getMappingFloatPosition(select,true);
        PositionInfo ps = checkAreaSetting(ps0,true);
        //弹出框
        FormShowParameter formShowParameter = new FormShowParameter();
        TemplateModel template=this.getTemplateModel();
        formShowParameter.setFormId("bcm_template_floatsetting");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        template.setData(this.getSpreadModelSerial());
        formShowParameter.setCustomParam("mycompanyisrc",
                !MemberReader.isExistDimension(MemberReader.findModelNumberById(this.getModelId()), DimTypesEnum.MYCOMPANY.getNumber())
                        || this.getTemplateModel().getRank().contains(DimTypesEnum.MYCOMPANY.getNumber()));
        formShowParameter.setCustomParam("FilterDimensions", getFilterDimList());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
        formShowParameter.setCustomParam("ps", toByteSerialized(ps));
        formShowParameter.setCustomParam("select", select);
        formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_26", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "bcm_template_floatsetting"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        this.getView().setEnable(Boolean.FALSE, getVisibleCtrlKeys());
    }

    /**
     * 过滤维度列表
     */
    private List<String> getFilterDimList() {
        // Numbers of the template's filter dimensions, passed to member forms and used by
        // spreadF7Click to offer adjustment variables.
        List<String> filterDimList = new ArrayList<>(16);
        this.getTemplateModel().getFilterDimensionEntries().forEach(filterDimensionEntry -> {
            filterDimList.add(filterDimensionEntry.getDimension().getNumber());
        });
        return filterDimList;
    }

    /**
     * 报表保存事件
     */
    protected void handleSaveEvent() {
        // Saves straight away on the style tab; otherwise activates the style tab and sets dosave
        // so reportTabSelected finishes the save.
        Object current_text = this.getPageCache().get("tab_current_key");
        if ("tab_style".equals(current_text)) {
            invokeSaveEvent();
        } else {
            Tab reporttab = getControl("tab_view");
            reporttab.activeTab("tab_style");
            cacheTrueOrFalseFlag("dosave", true);
        }
    }

    /**
     * 保存事件
     */
    private void invokeSaveEvent() {
        // Asks the client for its spread JSON; the answer returns into actionSave.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    /**
     * 确认框关闭回调
     *
     * @param e                            确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // save_comfirm sets close_window and clears the modified flags before either saving (which
        // closes on success) or closing at once; with the flags cleared, beforeClosed lets the
        // close through. recoverOrgTemplate_comfirm saves on Yes and No, with Yes also setting
        // recoverOrgTemplate; Cancel does nothing.
        String key = e.getCallBackId();
        switch (key) {
            case "deletearea_comfirm":
                if (MessageBoxResult.Yes == e.getResult()) {
                    deleteAreaRelaSetting();
                }
                break;
            case "save_comfirm":
                cacheTrueOrFalseFlag("close_window", true);
                this.getPageCache().remove("formulaedit");
                this.getPageCache().remove("isModified");
                if (MessageBoxResult.Yes == e.getResult()) {
                    checkPerm("btn_save");
                    handleSaveEvent();
                } else {
                    this.getView().close();
                }
                break;
            case "exitorgtemplate_comfirm":
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
                    handleSaveEvent();
                }
                break;
            case "recoverOrgTemplate_comfirm":
                if (MessageBoxResult.Cancel == e.getResult()) {
                    break;
                }
                if (MessageBoxResult.Yes == e.getResult()) {
                    this.getPageCache().put("recoverOrgTemplate", Boolean.TRUE.toString());
                }
                handleSaveEvent();
                break;
            default:
                break;
        }

    }

    /**
     * 检查行次区域与所属数据区域的行列范围是否一致
     */
    private Pair<Boolean, Pair<String, String>> checkSequenceInfo() {
        // Areas are sorted by start row, and the first whose sequence area does not span the same
        // columns (direction 1) or rows (any other direction) is returned as false with the
        // sequence range and the area range. Otherwise the result is true with null. Example: an
        // area over columns 2 to 6 with a direction 1 sequence area over columns 2 to 5 fails.
        Set<PositionInfo> postionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
        List<PositionInfo> postionInfoList = postionInfoSet.stream()
                .sorted(Comparator.comparing(o -> new RangeModel(o.getAreaRange()).getY_start()))
                .collect(Collectors.toList());

        for (PositionInfo positionInfo : postionInfoList) {
            if (positionInfo.getSequenceInfo() != null) {
                RangeModel areaRange = new RangeModel(positionInfo.getAreaRange());
                RangeModel seqArea = new RangeModel(positionInfo.getSequenceInfo().getSeqArea());
                if (positionInfo.getSequenceInfo().getDirect() == 1) {
                    if (areaRange.getX_start() == seqArea.getX_start() && areaRange.getX_end() == seqArea.getX_end()) {
                        continue;
                    } else
                        return Pair.onePair(false, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
                } else {
                    if (areaRange.getY_start() == seqArea.getY_start() && areaRange.getY_end() == seqArea.getY_end()) {
                        continue;
                    } else
                        return Pair.onePair(false, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
                }
            }
        }
        return Pair.onePair(true, null);
    }

    /**
     * 区域新增后,更新到缓存
     */
    private void handleAreaSettingEvent() {
        // Adds the area, caches the selection for reSelectCell and both models, shows the start
        // position, and sets areasetting to true.
        this.addDataArea();
        this.getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(this.getSpreadSelector()));
        this.cacheSpreadModel();
        this.cacheTemplateModel();
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("数据开始位置[%s]设置成功。","MultiViewTemplateProcess_29", "fi-bcm-formplugin", new Object[0]),
                this.getSpreadSelector().getStartPosition()));
        //标记为区域设置区域变动
        this.getPageCache().put("areasetting","true");
    }

    /**
     * Creates the area from the selection, marked split, adds it to both the template and the
     * spread, and clears values, data domain flags and user objects within the selection.
     */
    private void addDataArea() {
        AreaRangeEntry areaEntry = addArea2TemplateModel();
        this.getTemplateModel().getAreaRangeEntries().add(areaEntry);
        PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
        newps.setSplit(true);
        this.getSpreadModel().getAreaManager().addArea(newps, null, null);

        this.cleanCrossCellInfo(this.getSelectorRect());
    }

    /**
     * 清理指定区域的交叉区域信息
     * @param area 区域
     */
    private void cleanCrossCellInfo(String area) {
        SpreadUtils.cleanCellInfoBySpecifiedArea(this.getEffectiveSheet(), area, cell -> {
            cell.setValue(null);
            cell.setMdDataDomain(false);
            cell.clearAllUserObject();
        });
    }

    /**
     * 获取区域信息
     *
     * @return 模板区域信息
     */
    private AreaRangeEntry addArea2TemplateModel() {
        // The area range is the selection rectangle and the start position is the selection's
        // start cell.
        AreaRangeEntry area = new AreaRangeEntry(getTemplateModel());
        area.setAreaRange(this.getSpreadSelector().getRect());
        area.setStartPosition(this.getSpreadSelector().getStartPosition());
        return area;
    }

    /**
     * 检查选中区域是否与已有数据区域重叠
     *
     * @return true:不重叠
     * false:重叠
     */
    private boolean checkDataPositionSettingCondition2() {
        // Weave info can only go outside data areas; returns false with a tip when the selection
        // overlaps one.
        AreaRangeEntry e = this.getOverlapAreaRange(this.getSpreadSelector().getRect());
        if (e != null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择区域外的单元格后重试。","MultiViewTemplateProcess_31", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Passes only the changed cells that are also in the cached org sets. The recoverOrgTemplate
     * flag set by the confirm is consumed here, so it applies to one save only.
     */
    private void saveTemplateCellRecords(TemplateModel tm, Set<Integer> changeFormulaCellIds, Set<Integer> changeLockCellIds) {
        boolean isRestore = Boolean.parseBoolean(this.getPageCache().get("recoverOrgTemplate"));
        NewMyTemplateUtil.saveTemplateCellRecords(getModelId(), tm, getChangeCellId(false, changeFormulaCellIds), getChangeCellId(true, changeLockCellIds), isRestore);
        if (isRestore) {
            this.getPageCache().remove("recoverOrgTemplate");
        }
    }

    /**
     * Intersection of the given ids with those cached under locked or cellIds; empty when either
     * side is missing. Example: {1, 4, 7} with cached {4, 9} gives {4}.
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
        // Corrects formulas that cannot be saved and returns the removed ones; the corrected model
        // is cached only when something was removed.
        TemplateEntryFormulaCheck formulaCheck = new TemplateEntryFormulaCheck(this.getTemplateModel(), this.getSpreadModel());
        List<Map<String, Object>> delFormulas = formulaCheck.correctFormulaForSave();
        if (!delFormulas.isEmpty()) {
            cacheSpreadModel(formulaCheck.getSm());
        }
        return delFormulas;
    }

    /**
     * Decodes the client's spread JSON: drops the first six characters, Base64-decodes the rest,
     * gunzips it to UTF-8 text and parses it with field order kept, returning an ordered
     * JSONObject. Null input returns null.
     */
    public JSONObject toJsonObject(String spreadJson) {
        JSONObject object;
        if (spreadJson == null) {
            object = null;
        } else {
            spreadJson = spreadJson.substring(6);
            final String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)), java.nio.charset.StandardCharsets.UTF_8);
            LinkedHashMap<String, Object> orderedJsonObject = JSON.parseObject(ssjson, LinkedHashMap.class, Feature.OrderedField);
            object = new JSONObject(true);
            object.putAll(orderedJsonObject);
        }
        return object;
    }

    /**
     * When the template has no distribution and the model's Entity member exists, creates one to
     * that member with scope RangeEnum.VALUE_40 and the apply effect.
     */
    private void defautDistribu() {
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
        // DYNA when DynamicUtils reports the design spread model as dynamic, FIX otherwise.
        TemplateTypeEnum type = TemplateTypeEnum.FIX;

        // 如果是动态模板，直接就是动态类型
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            type = TemplateTypeEnum.DYNA;
        }

        return type;
    }

    /**
     * Scans members of the design model into the template, then deletes this template's
     * integration rows whose org is 0.
     */
    private void ScanSpreadMemberFill2TemplateModel(final SpreadManager spread, SpreadManager spreadCopy, TemplateModel temp) {
        TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
        service.scan();

        QFilter qf1 = new QFilter("template", "=", getTemplateModel().getId());
        QFilter qf2 = new QFilter("org", "=", 0);
        DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[] { qf1, qf2 });
    }

    /**
     * A cell mapping to exactly one dimension opens the single member F7 on that dimension with
     * callback cellF7; entity F7s disable rate classes, and filter dimensions offer adjustment
     * variables. Zero or several dimensions open the member list form instead.
     */
    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(col, row), false);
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
        // Only for a single cell, on the style tab, and when this page holds the edit lock or P001
        // is off. A blocked cell shows checkCanAddFormula's message. An empty formula opens the
        // picker; otherwise control characters are stripped, the formula is parsed and opened in
        // its guide, and a parse error shows as an error tip. The cell is cached in sfr and sfc
        // for handleCallBackFormula.
        if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择单个单元格", "MultiViewTemplateProcess_74", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        boolean success = false;
        String locked = this.getPageCache().get("pageCache_locked");
        String mutexKey = this.getPageCache().get("pageCache_oldMutexKey");
        // success stays false when neither key is cached yet, so no formula editing happens before
        // mutexControl has run.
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
            String msg = checkCanAddFormula(row, col);
            if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);// 提示信息
                cacheSpreadModel();
                return;
            }
            String formula = cell.getFormula();
            if (kd.bos.util.StringUtils.isEmpty(formula)) {
                showFormulaList(formula);
            } else {
                try {
                    formula = formula.replaceAll("\\p{C}", "");// 移除特殊字符
                    Expression e = ExcelFormulaPaserHelper.parse(formula);
                    openFormulaEdit(e, formula);
                } catch (Exception ee) {
                    this.getView().showErrorNotification(ee.getMessage());
                }
            }
            this.getPageCache().put("sfr", String.valueOf(row));
            this.getPageCache().put("sfc", String.valueOf(col));
        }
    }

    /**
     * Opens the formula picker prefilled with the formula; its result returns under selectFormula.
     */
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

    /**
     * A top-level call of a configured formula not listed in IGNORFORMULAS opens that formula's
     * guide page with the lower-cased text and returns under setFormula. Binary expressions, other
     * functions and anything else open the picker.
     */
    private void openFormulaEdit(Expression e, String formula) {
        if (e instanceof BinaryOperationExpr) {
            showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> {
                return selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH));
            });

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

    /**
     * When the member belongs to the setting's dimension, records its id under the dimension
     * number, using the parent-son number for entities when present and the enum id for CURRENT.
     */
    private void fillMember(String modelNumber, IDimMember m, MembSettingBaseDetail mbd, Map<String, Long> dimMemMap) {
        String dimNumber = m.getDimension().getNumber();
        if (mbd.getDimension().getNumber().equals(dimNumber)) {
            String memNumber = m.getNumber();
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber) && kd.bos.util.StringUtils.isNotEmpty(m.getPar_SonNum())) {
                memNumber = m.getPar_SonNum();
            }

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
        // Outside cross mode, ids come from the cell's members matched against the area's row and
        // column dimension settings. Otherwise, or when no area or no members exist, ids come from
        // cross_nums, but only when it holds as many entries as entityList, checked by splitting
        // on # and by SerialSpliter pairs. Two dimensions and a two-pair cross string give a map
        // of two ids.
        Map<String, Long> dimMemMap = new HashMap<>(16);
        List<IDimMember> members = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getMemberFromUserObject();
        String serial = this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getUserObject("cross_nums", "");
        AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(getSelectorRect());
        String modelNumber = MemberReader.findModelNumberById(getModelId());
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

    /**
     * Fill-back from the inline F7: looks up the first mapped dimension in the model and replaces
     * the cell's members with one member built from the returned name and number, or leaves the
     * cell empty when the number is empty.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(arg.getC(), arg.getR()), false);
        checkEntityExists(rowColDimList, arg.getR(), arg.getC());
        DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number", new QFilter[] { new QFilter("membermodel", "=", rowColDimList.get(0).p1),
                this.getQFilterByModelID(), new QFilter("number", "=", rowColDimList.get(0).p2) });
        IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
        this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();// 清空用户对象
        if (!kd.bos.util.StringUtils.isEmpty(member.getNumber())) {
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }
        invokeJsupdateCellValues(arg.getR(), arg.getC());
        cacheSpreadModel();
    }

    /**
     * Lookup works only for cells mapped to exactly one dimension; otherwise an error lists the
     * entities found.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);

        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(ExcelUtils.xy2Pos(args.getC(), args.getR()), false);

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


	/**
	 * The vardim user object of the selected cell, or null.
	 */
	private String getLockDim() {
		Cell cell = this.getSpreadModel().getBook().getSheet(0).getCell(getSelectorStartRow(), getSelectorStartCol());
		if (cell.getUserObject("vardim") != null) {
			return (String) cell.getUserObject("vardim");
		}
		return null;
	}

	/**
	 * True when any area has row dimension entries.
	 */
	private boolean hasSplit() {
		for (AreaRangeEntry entry : getTemplateModel().getAreaRangeEntries()) {
			if (entry.getRowDimEntries() != null && !entry.getRowDimEntries().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For the first area containing the cell: the start cell itself is ONCROSS, other cells in its
	 * column ONROW, and the rest ONCOL. With the start at x=2, y=3, cell x=2, y=7 is ONROW and
	 * cell x=5, y=3 is ONCOL. A cell in no area throws.
	 */
	private PositionTypeEnum judgeDimOnSelectCellPositionType(int r, int c) {// 是否是交叉点单元格
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
			String position = ExcelUtils.xy2Pos(c, r);
			PositionInfo postionInfo = this.getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(),
					e.getAreaRange());
			// 找到对应的点位pagedataentry
			String spreadArea = postionInfo.getAreaRange();
			if (ExcelUtils.isWithInScope(spreadArea, position)) {// 落在维度范围内，判断选择的位置
				// 判断是否是交叉单元格
				int[] xy = ExcelUtils.pos2XY(postionInfo.getStartPosition());
				if (c == xy[0] && r == xy[1]) {
					return PositionTypeEnum.ONCROSS;
				}
				if (c == xy[0]) {
					return PositionTypeEnum.ONROW;
				}
				return PositionTypeEnum.ONCOL;
			}
		}
		throw new KDBizException(ResManager.loadKDString("找不到对应的维度信息!", "MultiViewTemplateProcess_53", "fi-bcm-formplugin", new Object[0]));
	}


	/**
	 * changeMark: for each area in the spread cached under returnpositioninfo, finds the same area
	 * in the current model, updates float cell locks, clears old marks and draws new ones. Cells
	 * around it in the received model lose members and cross numbers; the start cell loses only
	 * start-point members and is redrawn. The received model is cached. changeSeq moves
	 * templateisModified into isModified, updates sequence areas on the client and caches both
	 * models.
	 */
	@Override
	public void dealMsg(CommandParam com) {
		// 回写标记
		if ("changeMark".equals(com.getOperation())) {
			String returnpositioninfo=this.getPageCache().get("returnpositioninfo");
			List<Map<String, Object>> values = new ArrayList<Map<String, Object>>(16);
			SpreadManager sm=(SpreadManager)com.getParam().get(0);
			SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(returnpositioninfo);
			Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
			for (PositionInfo ps : postionInfoSet) {
				PositionInfo current_positioninfo = null;
				PositionInfo last_positioninfo = null;
				// 处理当前区域
				if (ps != null)
					current_positioninfo = ps;

				// 处理变更区域
				SpreadManager lastsm = getSpreadModel();
				Set<PositionInfo> positionInfoSet = lastsm.getAreaManager().getPostionInfoSet();
				for (PositionInfo pif : positionInfoSet) {
					if (pif != null && pif.equals(current_positioninfo)) {
						last_positioninfo = pif;
						break;
					}
				}

				// 锁定单元格处理
				TemplateFloatUtil.setFloatAreaCellLock(this.getView(), "template_spread", current_positioninfo,
						last_positioninfo);
				// 清理变更区域特殊标识
				if (last_positioninfo != null)
					MarkSpecialCell.markSpecialCells(last_positioninfo, false, this.getView(), "template_spread");
				// 添加当前添加区域特殊标记
				if (current_positioninfo != null) {
					MarkSpecialCell.markSpecialCells(current_positioninfo, true, this.getView(), "template_spread");

					// 清理原有维度锁定
					List<Map<String, Object>> lockCells = TemplateFloatUtil.getAbountCells(current_positioninfo);

					Sheet sheet = sm.getBook().getSheet(0);
					String startpoint = current_positioninfo.getStartPosition();
					for (Map<String, Object> m : lockCells) {
						int r = ((int) m.get("r"));
						int c = ((int) m.get("c"));

						String point = ExcelUtils.xy2Pos(c, r);
						if (startpoint.equals(point)) {
							TemplateFloatUtil.removeStartPointMem(sheet.getCell(r, c),
									getAreaByStratpoint(startpoint),
									current_positioninfo.getBasePoints().get(0).isDirectHoriz());
							sheet.getCell(r, c).removeUserObject("cross_nums");

							values.add(SpreadEasyInvoker.packedUpdateCellMap(r, c, sheet.getCell(r, c).displayDimMsg()));
							continue;
						}

						if (sheet.getCell(r, c).getMemberFromUserObject() != null) {
							sheet.getCell(r, c).getMemberFromUserObject().clear();
							sheet.getCell(r, c).removeUserObject("cross_nums");
						}
					}

				}

			}
			cacheSpreadModel(sm);
			if (CollectionUtils.isNotEmpty(values))
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "template_spread", values);

		} else if ("changeSeq".equals(com.getOperation())) {
			SpreadManager lastsm = getSpreadModel();
			SpreadManager sm = (SpreadManager)com.getParam().get(0);
			
			if(sm.getBook().getSheet(0).getUserObject("templateisModified") != null) {
				getPageCache().put("isModified", "true");
				sm.getBook().getSheet(0).putUserObject("templateisModified", null);
			}
			
			TemplateSeqUtil.updateSeqArea(lastsm, sm, new SpreadEasyInvoker(this.getClientViewProxy(),"template_spread"));

			cacheSpreadModel(sm);
			
			cacheTemplateModel();
		}
	}

	/**
	 * First template area whose start position equals the given one; throws when there is none.
	 */
	private AreaRangeEntry getAreaByStratpoint(String sp) {
		for (AreaRangeEntry ar : this.getTemplateModel().getAreaRangeEntries())
			if (ar.getStartPosition().equals(sp))
				return ar;

		throw new KDBizException(ResManager.loadKDString("找不到区域", "MultiViewTemplateProcess_64", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Rewrites the beginning-period rows of the template: deletes the old ones, then for each area
	 * stores every pair of collected change type sort and account. 2 change types and 3 accounts
	 * give 6 rows. Areas lacking either are skipped.
	 */
	private void saveBopOfTemplate(long templateId) {
		// A,clear old bop
		QFilter filter = new QFilter("model", "=", Long.valueOf(getModelId()));
		filter.and("template", "=", Long.valueOf(templateId));
		DeleteServiceHelper.delete("bcm_beginperioddims", new QFilter[]{filter});
		// B,get current BOP
		List<AreaRangeEntry> areaRangeEntries = getTemplateModel().getAreaRangeEntries();
		areaRangeEntries.forEach(e -> {
			Set<String> changeTypes = new HashSet<>();
			Set<Long> accountIds = new HashSet<>();
			List<? extends MembSettingBaseDetail> rowDimEntries = e.getRowDimEntries();
			rowDimEntries.forEach(r -> setAreaRangeValue(changeTypes, accountIds, r));
			List<? extends MembSettingBaseDetail> colDimEntries = e.getColDimEntries();
			colDimEntries.forEach(c -> setAreaRangeValue(changeTypes, accountIds, c));
			
			if (changeTypes.isEmpty() || accountIds.isEmpty()) {
				return;
			}
			// C,save new bop
			List<DynamicObject> beginPeriodDims = new ArrayList<DynamicObject>();
			changeTypes.forEach(changeTyp ->{
				accountIds.forEach(accountId ->{
					DynamicObject beginPeriodDim = BusinessDataServiceHelper.newDynamicObject("bcm_beginperioddims");
					beginPeriodDim.set("model", Long.valueOf(getModelId()));
					beginPeriodDim.set("template", Long.valueOf(templateId));
					beginPeriodDim.set("changetype", changeTyp);
					beginPeriodDim.set("account", accountId);
					beginPeriodDims.add(beginPeriodDim);
				});
			});
			SaveServiceHelper.save(beginPeriodDims.toArray(new DynamicObject[0]));
		});
	}
	
	/**
	 * Account members add their ids. Change type members map only when the model has a change type
	 * dimension: BOP maps to BOP, CPIncrease, CPDecrease and CPTraDif to CPCHANGES, and the FY
	 * counterparts to FYCHANGES; other numbers are ignored.
	 */
	private void setAreaRangeValue(Set<String> changeTypes, Set<Long> accountIds, MembSettingBaseDetail cell){
		String dimNum = cell.getDimension().getNumber();
		
		if (PresetConstant.ACCOUNT_DIM.equals(dimNum)) {
			cell.getMembers().forEach(m -> accountIds.add(m.getId()));
		} else if (PresetConstant.CHANGETYPE_DIM.equals(dimNum)){
			cell.getMembers().forEach(m -> {
				Long modelId = Long.valueOf(getModelId());
				boolean isChangeType = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId));
				if (isChangeType) {					
					if ("BOP".equals(m.getNumber())){
						changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.BOP.getValue());
					}else if ("CPIncrease".equals(m.getNumber()) 
							  || "CPDecrease".equals(m.getNumber())
							  || "CPTraDif".equals(m.getNumber())) {
						changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.CPCHANGES.getValue());
					}else if ("FYIncrease".equals(m.getNumber()) 
							  || "FYDecrease".equals(m.getNumber())
							  || "FYTraDif".equals(m.getNumber())) {
						changeTypes.add(CvtInfluenceConvertor.ChangeTypeSort.FYCHANGES.getValue());
					}
				}
			});
		}
		
	}

	/**
	 * 模板同步
	 */
	public void syncFormulas() {

		// Opens the sync choice form; its integer result is handled in the bcm_sync_template
		// branch of closedCallBack.
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_sync_template");
		param.setCaption(ResManager.loadKDString("模板同步", "MultiViewTemplateProcess_72", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "bcm_sync_template"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}

	/**
	 * 根据后台模型同步模板，同步数据区域。
	 */
	public void doSyncByModel() {
		// Syncs data areas from the server model and caches both models only when something
		// changed; either way a tip reports the outcome.
		SpreadManager sm = getSpreadModel();
		TemplateModel tm = getTemplateModel();
		String tips = ResManager.loadKDString("数据区域前后一致，不需要同步。", "TemplateVerification_4", "fi-bcm-formplugin", new Object[0]);
		if (TemplateVerification.syncAreaRangeByModel(sm, tm)) {
			cacheTemplateModel(tm);
			cacheSpreadModel(sm);
			tips = ResManager.loadKDString("按照后台模型同步模板数据区域成功。", "TemplateVerification_3", "fi-bcm-formplugin", new Object[0]);
		}
		this.getView().showTipNotification(tips);
	}

	/**
	 * 根据对比后的样本数据同步前端公式。
	 *
	 * @param json 样本数据json
	 */
	public void doSyncFormulasBySample(String json) {
		// Writes formulas from the compared client JSON into the server model; an empty result
		// from syncFormulaToSm means no difference. The model is cached in both cases.
		SpreadManager spreadManager = getSpreadModel();
		String tips = ResManager.loadKDString("公式同步成功。", "MultiViewTemplateProcess_65", "fi-bcm-formplugin", new Object[0]);
		if (kd.bos.util.StringUtils.isEmpty(TemplateVerification.syncFormulaToSm(json, spreadManager, getTemplateModel().getName()))) {
			tips = ResManager.loadKDString("前后端公式不存在差异，不需要同步。", "MultiViewTemplateProcess_67", "fi-bcm-formplugin", new Object[0]);
		}
		this.getView().showSuccessNotification(tips);
		cacheSpreadModel(spreadManager);
	}

	/**
	 * 根据对比后的样本数据同步维度成员组合和值。
	 *
	 * @param json 样本数据json
	 */
	public void doSyncValueAndMember(String json) {
		// Writes values and member combinations from the compared JSON into the server model,
		// reports whether anything differed, and caches the model.
		SpreadManager spreadManager = getSpreadModel();
		boolean b = TemplateVerification.syncValueToSm(json, spreadManager, getTemplateModel());
		String tips = b ? ResManager.loadKDString("值和维度成员组合同步成功。", "MultiViewTemplateProcess_73", "fi-bcm-formplugin", new Object[0])
				: ResManager.loadKDString("值和维度成员组合不存在差异，不需要同步。", "MultiViewTemplateProcess_66", "fi-bcm-formplugin", new Object[0]);
		this.getView().showSuccessNotification(tips);
		cacheSpreadModel(spreadManager);
	}

	/**
	 * 模板参数配置
	 */
	public void lookBackgroundConfig() {

		// Opens the back-end parameter list in a new main tab.
		ListShowParameter param = new ListShowParameter();
		param.setBillFormId("bcm_configsetting");
		param.setShowTitle(true);
		param.setCustomParam("isBackParam", "true");
		param.setCaption(ResManager.loadKDString("后台参数设置列表",  "AbstractMultiReportPlugin_4", "fi-bcm-formplugin", new Object[0]));
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(param);
	}

	/**
	 * 页签维度
	 * @return json
	 */
	public String getPageDimension(){
		// Builds a JSON array with the dimension id, number, member entity and data entity of each
		// page dimension; no page dimensions give an empty array.
		List<PageDimensionEntry> list = getTemplateModel().getPageDimensionEntries();
		List<Map<String,String>> pageDimensions = new ArrayList<>();
		if(kd.bos.orm.util.CollectionUtils.isEmpty(list)){
			return JacksonUtils.toJson(pageDimensions);
		}
		list.forEach(e->{
			Map<String,String> map = new HashMap<>();
			map.put("dim_id",String.valueOf(e.getDimension().getId()));
			map.put("dim_number",(String) e.getDimension().get("number"));
			map.put("memberentitynumber",e.getDimension().getMemberEntityNumber());
			map.put("dataentitynumber",e.getDimension().getDataEntityNumber());
			pageDimensions.add(map);
		});
		return JacksonUtils.toJson(pageDimensions);
	}
}
