package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizstatus.access.DataFlowControlStatusAccess;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.BaseData;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.convert.util.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.InitPeriodServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.model.MemberTreeNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.linkquery.LinkFormulaUtil;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.upgrade.MergeControlDataUpgradeService;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.QuickQueryOpEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.config.IcTypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.intergration.formula.LinkQueryShowForm;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.mergecontrol.MergeUtil;
import kd.fi.bcm.formplugin.report.convert.ConvertUtils;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.FloatSilentMemImpl;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.ReportOPValidator;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.model.FloatReportInternalCompanyInfo;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ExcutorAdjustHelper;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.report.util.ReportForRptUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.util.ReportSpecialVariableUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.datacollect.FormulaChecker;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.DataCollectUtils;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.ReportSourceUtil;
import kd.fi.bcm.spread.util.SpreadMemberUtil;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 多页签报表基类
 *
 * 多维报表基础插件 - 含公用方法和属性
 *
 * Multi-tab report form plugin. It seeds page, viewpoint and filter members into the form model
 * and the spread filter, and picks default process and audit trial members from the entity,
 * currency and view mode.
 *
 * Base plugin for the multi-report page. It handles report status changes, task completion from
 * the task tree, and currency conversion for the open report tabs.
 *
 * description: 多页签的基类
 *
 * 可被继承的多组织报表
 *
 * Base plugin for multi-tab report pages. It handles whole-table clearing, reloading the spread
 * from templates, and saving. Subclasses override the empty hook methods.
 *
 * Report Plugin Class
 *
 * Report page plugin that keeps one tab per report template/sort member and switches between them.
 *
 * Multi-tab report form plugin. It handles child-form callbacks for data collect, conversion, F7
 * back-fill, carry-over, formula view, cell sync, commit and send-back, then saves the spread JSON
 * after calculation.
 *
 * Report form plugin that holds multiple report tabs. It handles the formula collection result
 * tip, saving converted-currency copies of a report, and filling float cells from F7 member
 * selections.
 *
 * 多维报表基类
 *
 * 走到这个里面的肯定是多模板情况
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
    BeforeF7SelectListener {

    private static final String TASKTREE = "tasktree";

    private static final String R = "r";

    private static final String C = "c";

    private static final String V = "v";

    protected static final String DELEXTS = "delExts";

    protected ReportCacheService cacheService;

	@Override
	public void increaseReportTab(AbstractReportPostman postman) {
		// Every pair's sort primary key must be in this map, because the name lookup below
		// dereferences it without a null check.
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		List<String> newTabSelKey = new ArrayList<>(1);
		Cell chkReportFixCell = getCHKReportFixCell();
		// After the loop this holds the template id of the last pair processed.
		Recorder switchTabKey = new Recorder(0L);
		postman.getPairs().forEach(e -> {
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
					names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e),
					getLoadReportModelType());
			if (!postman.isSortByEntity()) {
				if ("bcm_chksettingrpt".equals(this.getView().getFormShowParameter().getFormId())) {
					if (getFormCustomParam("org") != null) {
						DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
						Long.valueOf(getFormCustomParam("org").toString()), "bcm_entitymembertree",
						"id,name,number,isleaf");
						tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(org));
					}
				} else {
					tabInfo.putFilter("bcm_entitymembertree",
					 convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
				}
			}
			dealReportTabInfo(postman, tabInfo);
			switchTabKey.setRecord(tabInfo.getTemplateId());
			// Tabs for other templates get the fixed cell now. The current tab is handled after
			// the loop, since it may not be re-added.
			if (chkReportFixCell != null && !switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
				tabInfo.setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
			}
			boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
			// Only the first tab that is actually newly added is remembered, and it is the one
			// activated below.
			if (hasAdd && newTabSelKey.isEmpty()) {
				newTabSelKey.add(tabInfo.getTabKey());
			}
		});
		if (chkReportFixCell != null && switchTabKey.getRecord().equals(getCurrentReportTabInfo().getTemplateId())) {
			getCurrentReportTabInfo().setSelectCell(chkReportFixCell.getRow(), chkReportFixCell.getCol());
		}
		cacherReportTabManager();
		if (!newTabSelKey.isEmpty() ) {
			contructReportTab();
			
			Tab reporttab = (Tab) this.getControl("reporttab");
			reporttab.activeTab(newTabSelKey.get(0));
			
		}
		// When no new tab was added, or when adjusting, the first pair's existing tab is activated
		// instead. This assumes the postman has at least one pair.
		if (isAdjust() || (!isReportStyleShow() && newTabSelKey.isEmpty())) {
			Tab reporttab = (Tab) this.getControl("reporttab");
			reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
		}
		// The label lets the search stop at the first tab whose key matches.
		findTab: if (null != ThreadCache.get("isFromChkReport")) {
			// Tab keys are "|"-separated, and only their first two segments are compared. The
			// postman's key needs at least two segments; a stored key with fewer never matches.
			String[] selectStrs = postman.getTabKey(postman.getPairs().get(0)).split("\\|");
			// This reads the tab list from the page cache as it was stored by
			// cacherReportTabManager above.
			ReportCacheService cacheService = new ReportCacheService(getView().getService(IPageCache.class));
			Iterator iterator = cacheService.getReportTabInfoManager().getTabs().iterator();
			while (iterator.hasNext()) {
				ReportTabInfo tab = (ReportTabInfo) iterator.next();
				String[] strs = tab.getTabKey().split("\\|");
				if (strs.length >= 2 && selectStrs[0].equals(strs[0]) && selectStrs[1].equals(strs[1])) {
					if (tab.getTabKey().equals(getCurrentReportTabInfo().getTabKey())) {
						Map<String, String> numMaps;
						// A "numtomems" form parameter takes precedence over the thread-cache
						// value.
						if (getFormCustomParam("numtomems") == null) {
							numMaps = (Map) ThreadCache.get("numtomems");
						} else {
							numMaps = (Map) getFormCustomParam("numtomems");
						}
						List<IDimension> pageDims = getSpreadModel().getFilter().getPageDomain().getDimensions();
						// Insertion order is kept, so values are set in the sorted dimension
						// order.
						Map<String, Long> needChangeMap = new LinkedHashMap<>(16);

						// Other dimensions sort first (0), then scenario (1), then period (2).
						// Period must come after scenario so isScenChange is already known when
						// period is visited.
						HashMap<String, Integer> sortMap = new HashMap<>(2);
						sortMap.put(DimTypesEnum.SCENARIO.getNumber(), 1);
						sortMap.put(DimTypesEnum.PERIOD.getNumber(), 2);
						Comparator<IDimension> comparator = Comparator
								.comparingInt(dimension -> sortMap.getOrDefault(dimension.getNumber(), 0));
						pageDims.sort(comparator);

						boolean isScenChange = false;
						for (IDimension dim : pageDims) {
							String dimNumber = dim.getNumber();
							if (numMaps.containsKey(dimNumber)) {
								if (!dim.getMembers().isEmpty()
										&& !dim.getMembers().get(0).getNumber().equals(numMaps.get(dimNumber))) {
									if (DimTypesEnum.SCENARIO.getNumber().equals(dimNumber)) {
										isScenChange = true;
									}
									needChangeMap.put(
											sugarF7Key(
													MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber),
													dimNumber),
											MemberReader
													.findMemberByNumber(getModelNumber(), dimNumber,
															numMaps.get(dimNumber))
													.getId());
								}
								// After a scenario change, period is set again even if its number
								// is unchanged. A repeated key keeps its first position.
								if (DimTypesEnum.PERIOD.getNumber().equals(dimNumber) && isScenChange) {
									needChangeMap.put(
											sugarF7Key(
													MemberReader.getEntityNumberByDim(getModelNumber(), dimNumber),
													dimNumber),
											MemberReader
													.findMemberByNumber(getModelNumber(), dimNumber,
															numMaps.get(dimNumber))
													.getId());
								}
							}
						}

						// Values are written before the view refresh, and the cell position is
						// restored after it.
						needChangeMap.entrySet().forEach(e -> getModel().setValue(e.getKey(), e.getValue()));
						getView().updateView();
						fixCellPosition();
					} else {
						// A matching tab that is not current is only activated; its page members
						// are left as they are.
						Tab tabCtrl = (Tab) this.getControl("reporttab");
						tabCtrl.activeTab(tab.getTabKey());
						 this.getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
					}
					break findTab;
				}
			}
		}
		
		
		// A lone tab is marked selected and cached so later lookups of the selected tab find it.
		if (this.getReportTabInfoManager().getTabCount() == 1) {
			this.getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
			this.cacheCurrentTabModel();
			this.cacherReportTabManager();
		}

		forcePushCache();
	}

	/**
	 * Hook for subclasses; null means no cell is pinned on switching tabs.
	 */
	public Cell getCHKReportFixCell() {
		return null;
	};
	
	public void fixCellPosition() {
	};

	/**
	 * Hook for subclasses to adjust a tab before it is added; empty by default.
	 */
	protected void dealReportTabInfo(AbstractReportPostman postman, ReportTabInfo tabInfo) {

	}

	@Override
	public void activeReportTab(String tab) {
		ReportTabManager reportTabManager = getReportTabInfoManager();
		List<ReportTabInfo> tabsInfo = reportTabManager.getTabs();
		for (ReportTabInfo tabInfo : tabsInfo) {
			// Matches on the display name, not the key, and the first match wins.
			if (tab.equals(tabInfo.getTabName())) {
				Tab reportTab = (Tab) this.getControl("reporttab");
				reportTab.activeTab(tabInfo.getTabKey());
				break;
			}
		}
	}

	protected ReportModelTypeEnum getLoadReportModelType() {
		return ReportModelTypeEnum.REPORT;
	}

	protected void showMessageBeoforeColose(BeforeClosedEvent e) {
		// Closing is held until the user answers. The flag stops beforeClosed from asking a second
		// time.
		e.setCancel(true);
		cacheTrueOrFalseFlag("isClosePageConfirm", true);
		// Read-only or unsaveable reports close without a prompt.
		if (isReadOnlyByOrgVersioning() 
				|| !isCanSave()
				|| isOrgRead()) {
			e.setCancel(false);
			return;
		}

		showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", 
				"AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[0]), "change_confirm");
	}
	
	
	public boolean isOrgRead() {
		boolean isOnlyRead = false;
		String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
		if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue)
				|| isUsageQueryTemplate()) {
			isOnlyRead = true;
		}
		return isOnlyRead;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		if (needAutoSave()) {
			if (!isTrueFlagInCache("isClosePageConfirm") && isHasPerm()) {
				showMessageBeoforeColose(e);
			}			
		} else if ("bcm_unrefreshreport".equals(this.getView().getFormShowParameter().getParentFormId())) {
			return;
		} else {
			String listPageID = (String) this.getFormCustomParam("listPageID");
			String hasRefreshList = this.getPageCache().get("hasRefreshList");
			boolean needRefressList = false;
			// The parent list is refreshed at most once per page, because hasRefreshList is set to
			// true at the end of this branch.
			if (!(StringUtils.isNotEmpty(hasRefreshList) && Boolean.parseBoolean(hasRefreshList))
					&& isTrueFlagInCache("refresh_list")) {
				needRefressList = true;
			}
			this.getView().getFormShowParameter().setParentPageId(listPageID);
			if (needRefressList) {
				// Keyed by list record id, so a later tab with the same id replaces an earlier
				// one.
				Map<Long, Map<String, Object>> refressRecords = new HashMap<>(16);
				this.getReportTabInfoManager().iterator().forEachRemaining(tab -> {
					if (tab.isModifiedReportListRecord()) {
						refressRecords.put((Long) tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
					}
				});
				if (refressRecords.size() > 0) {
					this.getView().returnDataToParent(refressRecords);
				}
			}
			this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
		}
		
	}
	
	/**
	 * 是否需要自动保存：已修改、可保存、非查看、CSTE可编辑、未提交且非已提交/完成
	 */
	protected boolean needAutoSave() {
		boolean isModified = isModified();
		if(isModified && isCanSave()) {
			return !isView()
					&& checkCSTECanEdit()
					&& !checkECSubmitStatus()
					&& !isCommitOrComplete();
		}
		return false;
	}

	
	/**
	 * For CSTE reports, editing is blocked only when the matching non-CSTE report is committed. If
	 * any of the five page dimensions is missing, editing is allowed.
	 */
	private boolean checkCSTECanEdit() {
		if(!isCSTE()) {
			return true;
		}else{
			Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
			if (pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())
					&& pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
				QFilter model = new QFilter("model", "=", this.getModelId());
				QFilter org = new QFilter("entity", "=", pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber()).p1);
				QFilter scenario = new QFilter("scene", "=", pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber()).p1);
				QFilter year = new QFilter("fyear", "=", pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber()).p1);
				QFilter period = new QFilter("period", "=", pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber()).p1);
				QFilter currency = new QFilter("currency", "=", pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber()).p1);
				QFilter temfilter = new QFilter("template", "=", this.getTemplateModel().getId());
				QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
				DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
						new QFilter[] { org,scenario,year,period,currency,model,temfilter,type});
				// A missing report record, or any status other than COMMIT, leaves the report
				// editable.
				if (dot == null || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
					return true;
				}
				return false;
			}
			return true;
		}
		
		
	}
	
	private boolean isCommitOrComplete() {
		return new ReportStyleHandle(this).isCommitOrCompleteForReport();
	}

	protected boolean isModified() {
		// Counts as modified only while the report tab is visible, the modify flag is set and an
		// entity is present.
		return isTrueFlagInCache("ISVISIBLE_RPT_TAB") && isTrueFlagInCache("is_modify") && !noEntity();
	}

	protected void setModified(boolean isModified) {
		cacheTrueOrFalseFlag("is_modify", isModified);
	}

	private void intWeaveInfo() {
		// Cleared first so values from an earlier sheet do not survive when the sheet has no
		// currency cell.
		this.getPageCache().remove("positionOfUnit");
		this.getPageCache().remove("CurrencyUnitInfo");

		Sheet sheet = getEffectiveSheet();
		Map<DimTypesEnum, Object> namemap = getCurrentReportCommonParam("name");
		sheet.iteratorCells(cell -> {
			if (cell != null) {
				String formlua = cell.getFormula();
				if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
					String cellvalue = null;
					if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
						// Keeps the text between the first 5 characters and the last one. For a
						// 12-character formula that is characters 5 to 10.
						String ss = formlua.substring(5, formlua.length() - 1);
						cellvalue = ss + " " + namemap.get(DimTypesEnum.ENTITY);

					} else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
						String ss = formlua.substring(5, formlua.length() - 1);
						cellvalue = ss + " " + namemap.get(DimTypesEnum.YEAR) + namemap.get(DimTypesEnum.PERIOD);
					} else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
						// The currency prefix is 9 characters long, so the text starts at index 9.
						String ss = formlua.substring(9, formlua.length() - 1);
						String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
						if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_145",
								"fi-bcm-formplugin", new Object[0]).equals(curname)) {
							Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
							DynamicObject cur = getCurrencyDynaObjByOrgId(
									Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), 
									Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), 
									Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
							if (cur != null) {
								curname = cur.getString("name");
							} 
						} 
						
						if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146",
								"fi-bcm-formplugin", new Object[0]).equals(curname)) {
							curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147",
									"fi-bcm-formplugin", new Object[0]); 
						}
						cellvalue = ss + " " + curname;
						// Stored as "col:row" of the currency cell. If the sheet has several such
						// cells, the last one visited wins.
						this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						this.getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
					}
					// Only changed cells are marked, so unchanged weave cells are not flagged as
					// edited.
					if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
						cell.setChangeVal(true);
						cell.setValue(cellvalue);
					}
				}
			}
		});
	}
	
	
	private Set<String> getAllMemberNumbers(String ctrlKey){
		DynamicObjectCollection doc = getAllMemberIdsByRange(ctrlKey);
        return doc.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
	}
	
	private DynamicObjectCollection getAllMemberIdsByRange(String ctrlKey) { 
		String entityNumber;
		// Every key starting with the user-defined tree prefix queries that one entity.
		if(ctrlKey.startsWith("bcm_userdefinedmembertree")) {
			entityNumber = "bcm_userdefinedmembertree";
		}else {
			entityNumber = ctrlKey;
		}
		QFilter filter = this.getAllMemberByRange(ctrlKey);
		return QueryServiceHelper.query(entityNumber, "id,number",new QFilter[] {filter});
	}

    private ReportTabManager manager;

    /**
     * 当前选中的tab
     */
    private ReportTabModel currTabModel;

    /**
     * 报表、底稿缓存功能当前tab model，包括spreadmodel和templateModel
     */
    protected void cacheCurrentTabModel() {
        // No-op until a tab model exists, or when there is no current tab or spread yet, for
        // example on the first load.
        if (currTabModel == null) {
            return;
        }
        if (getCurrentReportTabInfo() == null || getSpreadModel() == null) {
            return;
        }
        getCurrentTabModel().setSpreadModel(getSpreadModel());
        getCurrentTabModel().setTemplateModel(getTemplateModel());
        cacheService.cacheReportTabModel(getCurrentTabModel());
    }

    /**
     * 重写报表切页方法，增加切页缓存
     */
    protected void switchTab(String targTabKey) {
        // Drop the filter-dimension numbers cached for this request so the target tab does not
        // reuse the ones computed for the tab being left.
        ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
        //缓存当前页签model
        cacheCurrentTabModel();

        //改变目标页签InfoManager为被选中状态
        getReportTabInfoManager().setSelectReportTabInfo(targTabKey);

        initCurrentTabModel(targTabKey);
        // Clears the template and spread fields after the target model is initialised, so they no
        // longer hold the previous tab's objects.
        resetModel2Null();
        cacherReportTabManager();
    }

    private void resetModel2Null() {
        template = null;
        spread = null;
    }

    private void setFirstReportTab2Selected() {
        //获取传入的templateId，查询对应的tabkey并设置被选中
        Object templateId = null;
        // The appointed template id is read from the form parameters only once per page; on later
        // calls templateId stays null.
        if (!isTrueFlagInCache("hasHandle_taskList_appoint_templateId")) {
            templateId = getFormCustomParam("taskList_appoint_templateId");
            cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);//设置处理标识
        }

        ReportTabInfo tab = getReportTabInfoManager().searchTabByTemplateId(templateId);
        getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
        cacherReportTabManager();

        Tab reporttab = this.getControl("reporttab");
        reporttab.activeTab(tab.getTabKey());
    }

    /**
     * 初始化多页签环境，并选中第一个页签
     * @param postman 报表打开参数
     */
    protected void initReportTabEnv(AbstractReportPostman postman) {
        //重置模板和spread模型
        resetModel2Null();
        // Dimension info is collected before the tabs are built, so the first tab switch can read
        // it from the page cache.
        collectCommonDimensionInfo(postman);

        initReportTabInfoByPostman(postman);
        setFirstReportTab2Selected();

        contructReportTab();
        cacheIsRptTabVisible(true);
    }

    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey("reporttab");
        tabap.setName(new LocaleString("reporttab"));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<String>();
        Iterator<ReportTabInfo> it = getReportTabInfoManager().iterator();
        while (it.hasNext()) {
            ReportTabInfo tab = it.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }
        Map<String,Object> features = tabap.createControl();

        // The busy tip is given only under the zh_CN key.
        Map<String,Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN",ResManager.loadKDString("数据加载中，请稍后...","AbstractMultiReportPlugin_20","fi-bcm-formplugin",new Object[0]));
        features.put("busyTip", busyTips);

        getView().updateControlMetadata("reporttab", features);
        Map<String,Object> closeMap = new HashMap<>(2);
        closeMap.put("closable",true);
        //多页签下控制页签是否可关闭
        keys.forEach((key) -> {
            getView().updateControlMetadata(key,closeMap);
        });
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        String key = e.getEventArgs();
        // With one tab left, only the multi-report process view closes itself; elsewhere closing
        // the last tab does nothing.
        if("closeTab".equals(name)){
            if(getReportTabInfoManager().getTabCount() == 1){
                if("bcm_multireportprocess".equals(getView().getEntityId())){
                    getView().close();
                }
            } else {
                String selectKey = getPageCache().get("tabkey_selected");
                // A tab that is not selected closes at once. The selected tab asks to save first
                // when changes are pending and the user has permission.
                if(!key.equals(selectKey)){
                    //关闭未选中的 tab
                    closeTab(key);
                } else {
                    if(needAutoSave() && isHasPerm()){
                        // The callback id carries the tab key after the comma; the confirm handler
                        // has to split it back out.
                        showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？","AbstractMultiReportPlugin_16","fi-bcm-formplugin",new Object[0]),String.format("beforeChangeMember_confirmSave_closeTab,%s",key));
                    } else {
                        closeTab(key);
                    }
                }
            }
        }
        if("closeTabs".equals(name)){
            // The argument is a JSON array of objects whose "id" is a tab key. Closing every tab
            // closes the whole view instead.
            JSONArray keyArray = JSONArray.parseArray(key);
            if(keyArray.size() == getReportTabInfoManager().getTabCount()){
                getView().close();
            } else {
                for(Object o : keyArray){
                    JSONObject jsonObject = (JSONObject)o;
                    String closeKey = jsonObject.getString("id");
                    closeTab(closeKey);
                }
            }
        }
    }

    protected void closeTab(String key) {
        if (key == null || key.isEmpty()) return;
        ReportTabManager reportTabManager = getReportTabInfoManager();
        // Release the tab from the manager and the cache, and persist the manager, before choosing
        // the next tab so the closed key cannot be picked.
        reportTabManager.releaseByKey(key);
        cacheService.release(key);
        cacheService.cacheReportTabInfoManager(reportTabManager);
        // By default the tab before the closed one takes focus. If a different tab was already
        // current, it stays current.
        String lastTabKey = reportTabManager.getLastTabKey(key);
        if (getCurrentReportTabInfo() != null) {
            String currentTabKey = getCurrentReportTabInfo().getTabKey();
            if (!key.equals(currentTabKey)) {
                lastTabKey = currentTabKey;
            }
        }
        // Reactivate only when the choice differs from the cached selection, keeping the page
        // cache, the manager and the client tab in step.
        if (lastTabKey != null && !lastTabKey.equals(getPageCache().get("tabkey_selected"))) {
            getPageCache().put("tabkey_selected", lastTabKey);
            reportTabManager.setSelectReportTabInfo(lastTabKey);
            cacheService.cacheReportTabInfoManager(reportTabManager);
            Tab tab = this.getControl("reporttab");
            tab.activeTab(lastTabKey);
        }
        // The client tab is removed last, after the server state already points at the new
        // selection.
        getView().executeClientCommand("closeTab", new Object[]{key});
    }

	
	/**
	 * Maps an entity member id to whether that member is a leaf. It is filled lazily from the page
	 * cache key "KEY_entityIsLeafMap" and written back after every new lookup, so results last
	 * across requests of the same page.
	 */
	private Map<Long, Boolean> entityIsLeafMap;

	/**
	 * For each dimension-number to member-number pair, this writes a member object into the form
	 * model. A dimension that is neither a viewpoint nor a filter dimension is also added as a
	 * page dimension. Dimensions with no matching form property are skipped.
	 */
	private void initMemberFromChkReport() {
		//从穿透查询中来的参数集成模式中不清楚，需要根据选择的chkReport来初始化默认维度
		DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
		Map<String, String> numtomems = this.getNumToMems();//maybe yars、org、chkReport

		// Only the presence of "fromlinkquery" matters, not its value.
		boolean fromLinkQuery = this.getView().getFormShowParameter().getCustomParams().get("fromlinkquery") != null;
		for(Map.Entry<String, String> jsonObject : numtomems.entrySet()) {
			String dimNum = jsonObject.getKey();
			String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
			// Under link query, user-defined members are held in a property per dimension. For
			// dimension "ChkReport" the key becomes "bcm_userdefinedmembertree_chkreport".
			// Locale.ENGLISH keeps lower-casing independent of the server locale. The metadata
			// type above was resolved from the name without the suffix.
			if(fromLinkQuery && "bcm_userdefinedmembertree".equals(entityNum)) {
				//穿透查询的chkReport特殊处理
				entityNum = entityNum + "_" + dimNum.toLowerCase(Locale.ENGLISH);
			}
			if(!props.containsKey(entityNum)) {
				continue;
			}
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(this.getModelNumber(), dimNum, numtomems.get(dimNum));
			DynamicObject dimDyna = new DynamicObject(dataEntityType);
			dimDyna.set("id", memberByNumber.getId());
			dimDyna.set("number", memberByNumber.getNumber());
			dimDyna.set("name", memberByNumber.getName());
			this.getModel().getDataEntity().set(entityNum, dimDyna);
			DimensionMsgCache dimCache = new DimensionMsgCache(this.getModelId());
			if(StringUtils.isNotEmpty(dimNum)) {//增加模式动态维度
				IDimension dim = new Dimension(dimCache.getName(dimNum), dimNum, null);
				IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
				dim.addMember(m);
				// Adding the dimension again when the viewpoint or filter already shows it would
				// list it twice, so it is added only when both lookups return null.
				if(this.getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null && this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null){
					this.getSpreadModel().getFilter().changePageDim(dim);
					this.rememberPageViewDimFilter(entityNum, this.convertDyna2Map(dimDyna));
				}
			}
		}
		// Runs once after every dimension is seeded, so the scheme load sees all seeded members.
		loadReportDataSelectScheme(null, false);

	}
	
	
	protected DynamicObject getProcessDefaultMember() {
		return getProcessMemb(isLeafNodeOfEntity());
	}
	
	
	protected DynamicObject getAuditTrialDefaultMember() {
		// Cached under a fixed ThreadCache key, so within one thread the first member found is
		// returned to later calls.
		DynamicObject auditTrialMembers = ThreadCache.get("getAuditTrialDefaultMember", () -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", this.getModelId());
			// With currency on the page and a currency that is neither EC nor DC, the member is
			// "RptDS" when an entity exists and the currency is on its conversion path, else
			// "EntityInput". In every other case it is "ATTotal" in view mode and "EntityInput"
			// otherwise.
			if (this.getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d ->	d.getNumber().equals(PresetConstant.CURRENCY_DIM))) {
				if (this.isPC()) {
					if (!noEntity() && isInCvtPath()) {
						qf.add("number", "=", "RptDS");
					} else {
						qf.add("number", "=", "EntityInput");
					}
				} else {
					qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
				}
			} else {
				qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
			}
			DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(
					"bcm_audittrialmembertree",
					"id,number,name,dimension", qf.toArray());
			// Falls back to "ATNone" when the preferred member is not defined in this model. The
			// result can still be null.
			if (dyna == null) {
				QFBuilder range = new QFBuilder("model", "=", this.getModelId());
				range.and("number", "=", "ATNone");
				dyna = BusinessDataServiceHelper.loadSingleFromCache(
						"bcm_audittrialmembertree",
						"id,number,name,dimension", range.toArray());
			}
			return dyna;
		});
		return auditTrialMembers;
	}

	/**
	 * 当前币种是否既不是EC也不是DC
	 * @return true-既不是EC也不是DC
	 */
	protected boolean isPC() {
		// Also true when no currency is selected, because both checks return false for an empty
		// selection.
		return !this.isEC() && !this.isDC();
	}

	/**
	 * 是否在币种转换路径上
	 * @return true-在转换路径上
	 */
	private boolean isInCvtPath() {
		// Stays empty when the form has no currency field or no value, so the else branch runs.
		String selectCurrency = "";
		DynamicObject currency = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ? this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
		if (currency != null){
			selectCurrency = currency.getString("number");
		}
		if (CurrencyEnum.EC.number.equals(selectCurrency)){
			return false;
		} else {
			// Entity, year and period ids must all be present. A missing one makes toString throw
			// here.
			Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
			Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
			Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
			Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
			String parentCurrency = this.getParentOrgCurrencyNumb(orgId, yearId, periodId);
			DynamicObject orgCurrency = this.getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
			// && binds tighter than ||. With parent currency CNY, the org's own currency USD and
			// CNY selected, the middle term is true. PC, or any currency that containsInCvtPath
			// accepts, is also true.
			boolean isPcCurrency = CurrencyEnum.PC.number.equals(selectCurrency) || parentCurrency.equals(selectCurrency) && !selectCurrency.equals(orgCurrency.getString("number")) || this.containsInCvtPath(selectCurrency, orgId);
			return isPcCurrency;
		}
	}

	public boolean isEC() {
		// Computed once per thread under "isEC".
		return ThreadCache.get("isEC", this.isallocate(CurrencyEnum.EC));
	}

	/**
	 * The loader returns true when the selected currency equals the given enum's number, or equals
	 * the org's own currency for the current entity, year and period. Since isEC and isDC share
	 * the second test, selecting the org's own currency makes both true.
	 */
	private CacheLoader<Boolean> isallocate(CurrencyEnum ec) {
		return () -> {
			String selectCurrency = null;
			//获取EC与DC
			DynamicObject currency = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
					?this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree"):null;
			if(currency!=null){
				selectCurrency = currency.getString("number");
			}
			// No currency selected means false, so isPC then returns true.
			if(StringUtils.isEmpty(selectCurrency)){
				return false;
			}

			Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
			String queryCurrency = null;
			if(ids!=null){
				Object entity = ids.get(DimTypesEnum.ENTITY);

				DynamicObject orgCurrency = null;
				// Year and period are parsed only when an entity id is present. Without one, only
				// the enum number is compared.
				if(entity!=null){
					orgCurrency = this.getCurrencyDynaObjByOrgId(
							Long.parseLong(entity.toString()),
							Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
				}
				if(orgCurrency!=null){
					queryCurrency = orgCurrency.getString("number");
				}
			}
			return ec.number.equals(selectCurrency) || (selectCurrency != null && selectCurrency.equals(queryCurrency));
		};
	}

	private boolean isDC() {
		return ThreadCache.get("isDC", this.isallocate(CurrencyEnum.DC));
	}


	/**
	 * The gates run in order: predicate tested with null, then manual tab setting, then the
	 * dimension must be a page dimension. The member is applied only if the page, page-property
	 * and viewpoint range checks together leave it inner.
	 */
	private void initDimDefaultMember(Predicate<Object> pre, String dimEntityNum, String dimNum, DynamicObject defaultMemb) {
		if (!pre.test(null)) {
			return;
		}
		boolean hasManualSetting = this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);
		// In consolidation mode (isCsl), the default replaces a member the user set on the tab.
		if (hasManualSetting && !this.isCsl()) {
			return;
		}
		boolean isExistAssignDim = this.getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(dimNum));
		if (!isExistAssignDim) {
			return;
		}
		TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
		TemplateRangeService.handlePageDimRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"), null);
		TemplateRangeService.handlePagePropRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"), null);
		TemplateRangeService.handleViewPointRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"), null);
		if (status.isInner()) {
			IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));
			IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);
			dim.addMember(m);
			this.getSpreadModel().getFilter().changePageDim(dim);
			this.getModel().getDataEntity().set(dimEntityNum, defaultMemb);
			// Only process and audit trial defaults are also remembered as page filters. Other
			// dimensions are set in the model only.
			if(dimEntityNum.equals("bcm_processmembertree")){
				this.rememberPageViewDimFilter("bcm_processmembertree", this.convertDyna2Map(defaultMemb));
			}
			if(dimEntityNum.equals("bcm_audittrialmembertree")){
				this.rememberPageViewDimFilter("bcm_audittrialmembertree", this.convertDyna2Map(defaultMemb));
			}
		}
	}
	
	
	/**
	 * The entity is read from the form field if the form has one, else loaded by the id in the
	 * report parameters. No entity counts as a leaf. Answers are memoised per entity id.
	 */
	protected boolean isLeafNodeOfEntity() {
		boolean isExistEntityOnViewOrPageDim = this.getModel().getDataEntityType().getProperties().containsKey("bcm_entitymembertree");
		DynamicObject entity = null;
		Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
		if (isExistEntityOnViewOrPageDim) {
			entity = this.getModel().getDataEntity().getDynamicObject("bcm_entitymembertree");
		} else {
			// 如果找不到返回
			entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", new QFilter[] {new QFilter("id", "=", idparam.get(DimTypesEnum.ENTITY))});
		}
		if (entity == null) {
			return true;
		}
		if (entityIsLeafMap == null) {
			String serial = this.getPageCache().get("KEY_entityIsLeafMap");
			if (StringUtils.isNotEmpty(serial)) {
				entityIsLeafMap = (Map<Long, Boolean>)this.deSerializedBytes(serial);
			}else {
				entityIsLeafMap = new HashMap<Long, Boolean>(16);
			}
		}
		if (entityIsLeafMap.containsKey(entity.getLong("id"))) {
			return entityIsLeafMap.get(entity.getLong("id"));
		}else {
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()), Long.valueOf(entity.getLong("id")));
			entityIsLeafMap.put(entity.getLong("id"), orgNode.isLeaf());
			// The whole map is serialized again on each cache miss.
			this.getPageCache().put("KEY_entityIsLeafMap", this.toByteSerialized(entityIsLeafMap));
			return orgNode.isLeaf();
		}
	}

	
	private DynamicObject getProcessMemb(boolean isLeaf) {
		DynamicObject dyna = ThreadCache.get("getDefaultProcessNumber", () -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", this.getModelId());			
			qf.add("number", "=", getDefaultProcessNumber(isLeaf));	
			return BusinessDataServiceHelper.loadSingleFromCache(
					"bcm_processmembertree", qf.toArray());
		});
		return dyna;
	}

	/**
	 * The model row must exist, because its reporttype is read directly. In "cm" a leaf entity
	 * gives "EIRpt". A non-leaf gives "ERAdj" in view mode or when isCWPPortProcess, else "CSTE".
	 * Every other app gives "EIRpt".
	 */
	protected String getDefaultProcessNumber(boolean isLeaf) {
		Long modelId = this.getModelId();
		QFilter idFilter = new QFilter("id","=",modelId);
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[] {idFilter});
		String reporttype = model.getString("reporttype");
		String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
		switch(appNum) {
		case "cm":
			if (isLeaf) {
				return "EIRpt";
			} else {
				if (isView() || isCWPPortProcess()) {
					return "ERAdj";
				} else {
					return "CSTE";
				}
			}
		default:
			return "EIRpt";
		}
	}

	/**
	 * Steps in order: viewpoint members go to the model only. The first member of each page
	 * dimension goes to the model and the page filter. The filter domain is seeded unless
	 * template-style view. Page properties take the first member that matches them. Empty entries
	 * are skipped.
	 */
	private void initDefaultFirstMemberFromTemplateModel() {
		ORM orm = ORM.create();
		for(ViewPointDimensionEntry e : this.getTemplateModel().getViewPointDimensionEntries()) {
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", e.getMember().getId());
			memberDyna.set("number", e.getMember().getNumber());
			memberDyna.set("name", e.getMember().getName());
			this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
		}
		
		for(PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
			if(e.getMembers() == null || e.getMembers().isEmpty())
			{continue;}
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			Member m = e.getMembers().get(0);
			Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            // getMember returns the member at index 0 and its id as a Long at index 1. The id is
            // taken from index 1, not from the member.
            IDimMember member = (IDimMember) obj[0]; long id = (Long) obj[1];
			memberDyna.set("id", id);
			memberDyna.set("number", member.getNumber());
			memberDyna.set("name", member.getName());
			// In RPT mode, ReportForRptUtil may change the member object before it is stored.
			if(isRPT()) {
				ReportForRptUtil.getDefaultValue(getModelNumber(), e.getDimension().getNumber(),memberDyna);
			}
			this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
			this.getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(e.getDimension(), memberDyna));
		}
		if(!this.isTemplateStyleShow()) {
			this.initDefaultFirstFilterDomain(orm);
		}
		for (PageDimPropEntry prop: this.getTemplateModel().getPagePropEntries()) {
			if(prop.getAllMembProperties() == null || prop.getAllMembProperties().isEmpty())
			{continue;}
			// Members come from the property values, and only the first match is used. The entry
			// is skipped when none match.
			DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperties(), prop.getAllMembProperties(), prop.getDimension());
			if(members == null || members.isEmpty())
			{continue;}
			String entityNum = prop.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			memberDyna.set("id", members.get(0).get("id"));
			memberDyna.set("number", members.get(0).get("number"));
			memberDyna.set("name", members.get(0).get("name"));
			this.getModel().getDataEntity().set(sugarF7Key(entityNum, prop.getDimension().getNumber()), memberDyna);
			this.getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(prop.getDimension(), memberDyna));
		}
	}
	
	/**
	 * 根据时间调整组织名称
	 * 
	 * @param memberDyna
	 */
	public void checkEntityName(DynamicObject memberDyna) {
		try {
			SpreadManager sm = this.getSpreadModel();
			boolean isOrgInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.ENTITY.getNumber());
			boolean isSceneInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.SCENARIO.getNumber());
			boolean isYearInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.YEAR.getNumber());
			boolean isPeriodInPV = sm.getFilter()
					.isInCommonFilter(DimTypesEnum.PERIOD.getNumber());
			boolean isAnalyOrgNames = isOrgInPV && isSceneInPV && isYearInPV
					&& isPeriodInPV;
			// 界面维度不全包含这四个维度时不处理
			if (!isAnalyOrgNames) {
				return;
			}
			String sceneNum = sm.getFilter()
					.getCommonFilterNum(DimTypesEnum.SCENARIO.getNumber());
			Map<String, String> pvMap = this.getMapViewPoint();
			long sceneId = MemberReader
					.findScenaMemberByNum(
							MemberReader.findModelNumberById(this.getModelId()),
							sceneNum)
					.getId();
			long periodId = MemberReader
					.findPeriodMemberByNum(
							MemberReader.findModelNumberById(this.getModelId()),
							pvMap.get(DimTypesEnum.PERIOD.getNumber()))
					.getId();
			// Year is passed as its number from the viewpoint map, period as its member id.
			FilterOrgStructParam param = new FilterOrgStructParam(this
					.getModelId(), sceneId,
					pvMap.get(DimTypesEnum.YEAR.getNumber()), periodId);
			Map<Long, DynamicObject> id2Dys = EntityVersioningUtil
					.getEffectiveOrgNameByPY(
							Lists.newArrayList(new FilterOrgStructParam[] {
									param }),
							Lists.newArrayList(new Long[] {
									memberDyna.getLong("id") }));
			DynamicObject dy = id2Dys.get(memberDyna.getLong("id"));
			if (dy != null) {
				memberDyna.set("name", dy.getString("name"));
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Seeds each filter dimension with its first member. Custom entries resolve their member
	 * through the member property and are skipped when it is null or matches nothing. The model
	 * field is set only if the form has that property. The filter and the RC system values are
	 * updated in both branches.
	 */
	protected void initDefaultFirstFilterDomain(ORM orm) {
		this.getModel().beginInit();
		for(FilterDimensionEntry e : this.getTemplateModel().getFilterDimensionEntries()) {
			if(e.getMembers() == null || e.getMembers().isEmpty())
			{continue;}
			String entityNum = e.getDimension().getMemberEntityNumber();
			DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
			DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
			FilterDimMember m = e.getMembers().get(0);
			if(!m.isCustom())
			{
				// 展示的所有成员中，有效期内的第一个成员
				Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
	            IDimMember member = (IDimMember) obj[0]; long id = (Long) obj[1];
				memberDyna.set("id", id);
				memberDyna.set("number", member.getNumber());
				memberDyna.set("name", member.getName());
				if(isRPT())
				{ReportForRptUtil.getDefaultValue(getModelNumber(), e.getDimension().getNumber(),memberDyna);}
				if(this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey(sugarF7Key(entityNum, e.getDimension().getNumber())))
				{this.getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);}
				IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
				this.getSpreadModel().getFilter().changeFilterDim(newVal, this.getSpreadModel());
				LinkReportUtil.changeRCSysValue(newVal,this.getSpreadModel());
			} else {
				MembProperty prop = m.getMembProperty();
				if(prop == null) {
					continue;
				}
				DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(prop), m.getDimension());
				if (members == null || members.isEmpty()) {
					continue;
				}
				entityNum = m.getDimension().getMemberEntityNumber();
				DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
				memberDyna = new DynamicObject(entiyType, null);
				memberDyna.set("id", members.get(0).get("id"));
				memberDyna.set("number", members.get(0).get("number"));
				memberDyna.set("name", members.get(0).get("name"));
				if(this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey(sugarF7Key(entityNum, e.getDimension().getNumber())))
				{this.getModel().getDataEntity().set(sugarF7Key(entityNum, m.getDimension().getNumber()), memberDyna);}
				
				IDimension member = ReportAdapter.dyMemberToFilterDimHasId(m.getDimension(), memberDyna);
				this.getSpreadModel().getFilter().changeFilterDim(member, this.getSpreadModel());
				LinkReportUtil.changeRCSysValue(member,this.getSpreadModel());
			}
		}
		this.getModel().endInit();
	}

    protected static final String REPORT_TAB = "reporttab";

    // mock增行数据标记
    private boolean isMockCreateNewData = false;

    protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";

    private static final String MATCHBASEINFOWITHROWCOL = "matchbaseinfowithrowcol";

    private Map<String, DataTypeAcctCacheInfo> dimCacheInfo;

    protected static final String CLOSESIGNCACHEKEY = "is_confirmsave_closetab";

    private static final String CLOSECACHEKEY = "confirmsave_tabkey";

    protected static final String tabkey_selected = "tabkey_selected";

    private static final String CMDNAMEKEY = "closeTab";

    private static final String CMDNAMEKEYS = "closeTabs";

    public static final String IS_MODIFY = "is_modify";

    /**
     * When this flag is true, autoCalculate returns without collecting.
     */
    private boolean inAllClean;

    private static final String NOTICE_ALLCLEAN = "notice_allclean";

    protected static final String VARDIM = "vardimension";

    public static final String CHK_MARK_CELL = "chkMarkCell";

    protected static final String callback_change_confirm = "change_confirm";

    protected static final String callback_change_confirm_refresh = "change_confirm_refresh";

    protected static final String callback_chkcheck_confirm = "chkcheck_confirm";

    private static final String MODEL = "model";

    private static final String BCM_EXECUTETASK = "bcm_executetask";

    private static final String CSL = "bcm_cslreportprocess";

    private static final String FILTER = "filter";

    private static final String REPORTTYPE = "reporttype";

    private static final String SHOW_MORE = "show_more";

    private static final String SHOW_LESS = "show_less";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String OPNAME = "opName";

    private static final String BCM_CURRENCYMEMBERTREE = "bcm_currencymembertree";

    private static final String STATUS = "reportstatus";

    private static final String TEMPLATE = "template";

    private static final String ISHIDEFLOATTEXT = "isHideText";

    private static final String ISHIDEFLOATNULLORZERO = "isHideNullOrZero";

    private static final String SUCCUNUMS = "succnums";

    private static final String FAILNUMS = "failnums";

    private static final String TIPNUMS = "tipnums";

    private boolean unnum = false;

    private boolean overlimit = false;

    /**
     * Read once when the plugin instance is created; later changes to the global parameter are not
     * seen by this instance.
     */
    private final boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());


    // Dimension members of the last posted batch, replaced on every multi-value update.
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);


    /**
     * Year, period and scenario come from the form's own fields when the form has them, otherwise
     * from the shared filter. The filter value is cast straight to Long, so a missing filter key
     * throws here before any check runs.
     */
    protected void actionCommitReport(String itemkey, Map<String, String> data) {
        DynamicObject yearDy;
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            //从公共过滤条件取值
            Long yearId = (Long) (getCommondQFilter().get("bcm_fymembertree")).getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        DynamicObject periodDy;
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            //从公共过滤条件取值
            Long periodId = (Long) (getCommondQFilter().get("bcm_periodmembertree")).getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }
        DynamicObject scenarioDy;
        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            //从公共过滤条件取值
            Long scenarioId = (Long) (getCommondQFilter().get("bcm_scenemembertree")).getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        Map<String, Object> temp = this.getMap(idMap, entityNumber, templateId, templateNumber);
        // This is the gate for the commit. A null record means nothing has been saved yet. Any
        // non-empty warning is shown, logged as FAIL and stops the status change, because
        // executeUpdateStatus writes only when this returns true.
        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin");
            } else {
                DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{new QFilter("id", "=", record.getLong("currency.id"))});
                warning = ReportServiceHelper.verifySubmitStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = getPageCache().get("opName");
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };
        this.executeUpdateStatus(p, ReportStatusEnum.COMMIT, itemkey, data);
    }

    /**
     * Builds the context that verifySubmitStatus checks against. The keys are the dotted field
     * paths it reads. "entity.isleaf" comes from a fresh org member lookup, so a missing member
     * makes getBoolean fail on null.
     */
    private Map<String, Object> getMap(Map<DimTypesEnum, Object> idMap, String entityNumber, Long templateId, String templateNumber) {
        Map<String, Object> temp = new HashMap<>(4);
        temp.put("entity.id", idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.number", entityNumber);
        temp.put("template.id", templateId);
        temp.put("template.number", templateNumber);
        temp.put("template.name", getTemplateModel().getName());
        DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.isleaf", dynamicObject.getBoolean("isleaf"));
        return temp;
    }

    /**
     * The rejection path is logged by the predicate itself, so this method logs only the success
     * path.
     */
    private void executeUpdateStatus(Predicate<DynamicObject> p, ReportStatusEnum status, String itemkey, Map<String, String> data) {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        if (p.test(record)) {
            // The status change, the description update and the task sync share one transaction.
            // Any failure rolls all of them back and is rethrown with only its message kept.
            try (TXHandle tx = TX.required()) {
                try {
                    if (record != null) {
                        // 2.进行修改操作
                        ReportServiceHelper.updateReportStatus(status, new Object[]{record.get("id")});
                        // 2.1填写描述框后，上报或驳回时，需要修改描述框内容
                        if ((itemkey.equals("btn_commit") || itemkey.equals("btn_back")) && data != null) {
                            ReportServiceHelper.updateDescription(new Object[]{record.get("id")}, data);
                            ReportServiceHelper.saveDescriptionData(getModelId(), new Object[]{record.get("id")}, data, itemkey);
                        }
                    }
                    // 3.同步任务状态
                    MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);

                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // 4. 修改缓存中当前报表状态
            if (record != null) {
                record.set("reportstatus", status.status());
            }
            getCurrentReportTabInfo().setReportListStatus(status.status());
            cacherReportTabManager();
            execBtnDisplayStrategy(record);
            String opName = getPageCache().get("opName");
            String result = getPageCache().get("chkresult");
            // "REMIND" means a soft check failed but did not block the action. That branch writes
            // a check log instead of the SUCCESS op log and clears the flag so the next action
            // does not repeat the notice.
            if (result != null && result.equals("REMIND")) {
                getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190", "fi-bcm-formplugin"));
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), getCommonMemberMap().get("Year"), getCommonMemberMap().get("Period")), getModelId());
                removeCache("chkresult");
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AbstractMultiReportPlugin_90", "fi-bcm-formplugin"));
                writeReportListOpLog(opName, ResultStatusEnum.SUCCESS.getName());
            }

        }
    }

    protected void refreshCell() {
        new ReportDataRefleshService().reflesh(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), getPeriodRelaMembSupplier());
    }

    /**
     * Unsaved edits are handled first. If the period is locked, only the cells are recalculated
     * and the edits stay in place. If the report can be saved, the user is asked first and the
     * refresh continues from the "change_confirm_refresh" callback. In every other case the reload
     * below drops the edits.
     */
    protected void refresh() {
        if (isModified()) {
            //有没保存的数据，需要提醒用户先保存
            if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {
                refreshCell();
                getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
                return;
            }
            //判断是否可保存,不可保存的直接刷新
            if (!isReadOnlyByOrgVersioning() && isCanSave()) {
                showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin"), "change_confirm_refresh");
                return;
            }
        }

        // The OPEN business rule runs only when the report is not in view mode.
        if (!isView()) {
            execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
        }

        refreshReport();

        changeDataUnitDisplay();

        updateClientSpreadValues();

    }

    /**
     * Every value is read from the view on this thread before the work is handed to the pool,
     * because the background thread cannot use the form. The progress form gets the page id so it
     * can find this page. The modal is shown before the thread starts.
     */
    private void actionDataCollect() {
        Long templateId = getTemplateId();
        Long orgId = getCurrentOrgInfo().p1;
        String modelnumber = getModelNumber();
        Long modelId = getModelId();
        Map<String, String> mapViewPoint = getMapViewPoint();
        boolean hasdim = getTemplateModel().isSaveByDim();
        SpreadManager sm = getSpreadModel();
        String pageId = getView().getPageId();
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_datacollect_progress");
        param.setCustomParam("ppageId", pageId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        //设置回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "datacollect_callback");
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
        this.creatOrgDCContext(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm);
        DataCollectThread dt = new DataCollectThread(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm, pageId);
        ThreadPoolService.runFormularCollectThread(() -> dt.run());
    }

    /**
     * Page members are written after view-point members, so a page member wins for the same
     * dimension. Dimensions still missing fall back to the dropdown values. Year and period are
     * then resolved to specific members against the dropdown's year and period, where the page has
     * them (a template-style page is given none), and an empty Optional makes get() throw
     * NoSuchElementException.
     */
    private Map<String, String> getMapViewPoint() {
        Map<String, String> mapViewPoint = new HashMap(16);
        genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
        genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
        Map<String, Object> numbers = getCurrentReportCommonParam4StringKey("number");
        /** 没有则按照下拉的*/
        if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
            mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
            mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.SCENARIO.getNumber())) {
            mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(), numbers.get(DimTypesEnum.SCENARIO.getNumber()).toString());
        }
        Optional<String> specificFy = PeriodUtils.trans2SpecificFy(
                this.getModelNumber(),
                (String) numbers.get(DimTypesEnum.YEAR.getNumber()),
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));

        Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(
                this.getModelNumber(),
                (String) numbers.get(DimTypesEnum.PERIOD.getNumber()),
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
        mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
        mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());

        return mapViewPoint;
    }

    /**
     * This follows the same steps as getMapViewPoint but has no scenario fallback. It then runs
     * the collection synchronously on this thread.
     */
    private OrgDCContext doDataCollect() {
        Map<String, String> mapViewPoint = new HashMap(16);
        genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
        genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
        Map<String, Object> numbers = getCurrentReportCommonParam4StringKey("number");
        /** 没有则按照下拉的*/
        if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
            mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
            mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
        }
        if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
        }
        Optional<String> specificFy = PeriodUtils.trans2SpecificFy(
                this.getModelNumber(),
                numbers.get(DimTypesEnum.YEAR.getNumber()).toString(),
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));

        Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(
                this.getModelNumber(),
                numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(),
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
        mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
        mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());

        OrgDCContext con = kd.fi.bcm.formplugin.report.util.DataCollectUtil.doCollect(getTemplateId(),
                getCurrentOrgInfo().p1,
                this.getModelNumber(),
                this.getModelId(),
                mapViewPoint,
                getTemplateModel().isSaveByDim(),
                getSpreadModel());

        return con;

    }

    /**
     * A null domain or a null member is skipped. The domain's cached member list is reset after it
     * has been read.
     */
    private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
        if (domain == null) {
            return;
        }
        for (IDimMember m : domain.getAllMembers()) {
            if (m != null) {
                mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
        domain.resetCachedMemberList();
    }

    /**
     * This returns true only when config CM012 is on and the period's data status is not open.
     * Adjust periods are never blocked. A missing year, period or scenario id throws on unboxing.
     */
    protected boolean checkPeriodCanNotSave() {
        // 期间设置为调整时
        if (isAdjust()) {
            return false;
        }
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
        long scenarioid = (Long) idMap.get(DimTypesEnum.SCENARIO);
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus");
        return isEnable && !isOpen;
    }

    /**
     * The period check runs again when the user confirms, because the state may have changed while
     * the dialog was open.
     */
    protected void callBackChangeConfrim(boolean periodCanNotSave)
    {
        //确认保存时进行期间校验
        if (periodCanNotSave){
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        }
        invokeSaveEvent();
    }



    /**
     * 可保存、不可保存根据选排序
     */
    private void differSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum[] from) {
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, QFilter> filterMap = getCommondQFilter();
        DynamicObject dy = null;
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            // The seed filter 1 = 1 is always true, so every common filter can be and-ed onto it
            // the same way. With an empty common filter map, a tab is matched only by template,
            // model and status.
            QFilter filter = new QFilter("1", "=", 1);
            for (Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, QFilter> entry1 = it.next();
                filter.and(entry1.getValue());
            }
            filter.and(TEMPLATE, "=", e.getTemplateId());
            filter.and(MODEL, "=", getModelId());
            if (from != null) {
                // A non-null from must hold at least one status, or from[0] throws. The statuses
                // are or-ed together and then and-ed to the rest; for example, {COMMIT, COMPLETE}
                // gives status = COMMIT or status = COMPLETE. A null from puts no limit on status.
                QFilter qf1 = new QFilter(STATUS, "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf1.or(STATUS, "=", from[i].status());
                    }
                }
                filter.and(qf1);

            }
            // Filters are keyed by tab name, so a later tab with the same name replaces an earlier
            // one. The map is a HashMap, so reportIds and notSaveTabName do not follow tab order.
            qfilters.put(e.getTabName(), filter);
        });
        if (!qfilters.isEmpty()) {
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                QFilter qf = entry.getValue();
                // Only one report id is taken per tab. A tab with no matching bcm_reportentity row
                // is listed as not saved.
                dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    reportIds.add(dy.getLong("id"));
                } else {
                    notSaveTabName.add(entry.getKey());
                }
            }

        }
    }

    /**
     * 校验成功与失败根据选排序
     */
    private void differSuccessOrFail(List<Long> reportIds, List<String> notSaveTabName, List<String> checkFailTabName, ReportStatusEnum[] from) {
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, CheckResultenum> checkresult = new HashMap<>(16);
        Map<String, QFilter> filterMap = getCommondQFilter();
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        QFilter qFilter = new QFilter(MODEL, "=", getModelId());
        DynamicObjectCollection templates = QueryServiceHelper
                .query("bcm_templateentity", "id,number", new QFilter[] {qFilter});
        Map<Long, String> tempmap = new HashMap<>(16);
        for (DynamicObject dot : templates) {
            tempmap.put(dot.getLong("id"), dot.getString("number"));
        }
        DynamicObject dy = null;
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            QFilter filter = new QFilter("1", "=", 1);
            for (Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, QFilter> entry1 = it.next();
                // For a tab that has its own currency filter key, the common currency filter is
                // replaced by the value read from commonFilterMap. Every other common filter is
                // and-ed unchanged.
                if (e.containsFilterKey(BCM_CURRENCYMEMBERTREE)
                        && entry1.getKey().equals(BCM_CURRENCYMEMBERTREE)) {
                    filter.and(new QFilter(getPropertyName(entry1.getKey()), "=",
                            getFilterVal(BCM_CURRENCYMEMBERTREE, commonFilterMap())));
                } else {
                    filter.and(entry1.getValue());
                }
            }
            filter.and(TEMPLATE, "=", e.getTemplateId());
            filter.and(MODEL, "=", getModelId());
            if (from != null) {
                QFilter qf1 = new QFilter(STATUS, "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf1.or(STATUS, "=", from[i].status());
                    }
                }
                filter.and(qf1);

            }
            qfilters.put(e.getTabName(), filter);
            // The context comes from the current report's common parameters and is the same for
            // every tab; only the template number and the filter differ. Entity, year, period,
            // scenario and currency must all be present, or toString throws.
            ICalContext ctx = new CalContext(getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(),
                    map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString(),
                    map.get(DimTypesEnum.SCENARIO).toString(), map.get(DimTypesEnum.CURRENCY).toString());
            ctx.setProperty("temp", tempmap.get(e.getTemplateId()));

            // Only the execute-task and consolidation-process forms pass the tab's page and
            // viewpoint members to the check. In other forms neither the report type nor the
            // filter property is set.
            if (BCM_EXECUTETASK.equals(this.getView().getFormShowParameter().getFormId()) || CSL.equals(this.getView().getFormShowParameter().getFormId())) {
                Map<String, String> memmap = new HashMap<>(16);
                ReportTabModel reportTabModel = cacheService.getReportTabModel(e);
                reportTabModel.setPageCache(getPageCache());
                if (reportTabModel == null || reportTabModel.getSpreadModel() == null || reportTabModel.getSpreadModel().getFilter() == null) {
                    ctx.setProperty(REPORTTYPE, CHKReportType.NORMALREPORT.getSign());
                } else {
                    // Members are keyed by dimension number, and viewpoint members are put after
                    // page members. A dimension present in both keeps its viewpoint member.
                    reportTabModel.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    reportTabModel.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    ctx.setProperty(FILTER, memmap);
                }
            }

            // The check runs for every tab while the filters are built, before any report lookup.
            // Tabs later found unsaved are checked as well.
            CheckResultenum result1 = ChkCheckServiceHelper.check(ctx);
            checkresult.put(e.getTabName(), result1);
        });
        if (!qfilters.isEmpty()) {
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                String tabname = entry.getKey();
                QFilter qf = entry.getValue();
                CheckResultenum result = checkresult.get(tabname);
                dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    // Any result other than FAIL counts as passed, including a missing entry in
                    // checkresult.
                    if (CheckResultenum.FAIL != result) {
                        reportIds.add(dy.getLong("id"));
                    } else {
                        checkFailTabName.add(tabname);
                    }
                } else {
                    notSaveTabName.add(tabname);
                }
            }

        }
    }

    /**
     * 多报表是否做校验
     *
     * @param key 执行的按钮标识
     */
    protected boolean doTaskCheck(String key) {
        return true;
    }

    /**
     * Stored as the string "true" or "false"; a null argument throws.
     */
    protected void cacheIsRptTabVisible(Boolean isVisible) {
        this.getPageCache().put("ISVISIBLE_RPT_TAB", isVisible.toString());
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }


    /**
     * Sets the selected reports back to BACK. Year, period and scenario are read from the form
     * field when the form has one. Otherwise they are loaded by the id held in the common filter,
     * which must be a Long or the cast fails.
     */
    private void actionBackReport(String itemkey, Map<String, String> data) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null, periodDy = null, scenarioDy = null;
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) this.getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }

        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = this.getTemplateModel().getId();
        String templateNumber = this.getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        DynamicObject finalScenarioDy = scenarioDy;
        DynamicObject finalYearDy = yearDy;
        DynamicObject finalPeriodDy = periodDy;
        // Runs for each report record; null means the report has not been saved. On any warning it
        // shows the message, logs a failure under the op name cached in the page, and returns
        // false so the record is not updated.
        Predicate<DynamicObject> p = (record)-> {
            String warning = null;
            if (record == null) {
                warning =
                        ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107","fi-bcm-formplugin",new Object[0]);
            } else {
                DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache(BCM_CURRENCYMEMBERTREE, "id, name, number",
                        new QFilter[]{new QFilter("id", "=",record.getLong("currency.id"))});
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString(STATUS),
                        getModelId(), getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy,
                        currencyDy, true, null);
            }

            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            // Passing the status check is not enough. A cycle table report in COMMIT or COMPLETE
            // state for the same entity, scene, year, period, currency and template still blocks
            // the step back. The warning is built again with that cycle table's name.
            DynamicObject dynamicObject = checkCycleTableStatus(record, Arrays.asList(ReportStatusEnum.COMMIT.status(),ReportStatusEnum.COMPLETE.status()));
            if (dynamicObject!= null){
                DynamicObject currencyDy = BusinessDataServiceHelper.loadSingleFromCache(BCM_CURRENCYMEMBERTREE, "id, name, number",
                        new QFilter[]{new QFilter("id", "=",record.getLong("currency.id"))});
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString(STATUS),
                        getModelId(), getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy,
                        currencyDy, false, dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };
        executeUpdateStatus(p,ReportStatusEnum.BACK, itemkey, data);
    }

    /**
     * Sets the selected reports back to WEAVING. Year, period and scenario are resolved the same
     * way as for the back action.
     */
    private void actionWeavingReport(String itemkey, Map<String, String> data) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null, periodDy = null, scenarioDy = null;
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) this.getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }

        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        // The currency comes from the entity, year and period ids of the current report, not from
        // each record, so every record is checked against the same currency.
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong((idMap.get(DimTypesEnum.YEAR)).toString()),
                Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = this.getTemplateModel().getId();
        String templateNumber = this.getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        DynamicObject finalScenarioDy = scenarioDy;
        DynamicObject finalYearDy = yearDy;
        DynamicObject finalPeriodDy = periodDy;
        DynamicObject finalCurrencyDy = currencyDy;

        Predicate<DynamicObject> p = (record)-> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);

            } else if (!ReportStatusEnum.COMPLETE.status().equals(record.getString(STATUS))) {
                warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString(STATUS), getModelId(),
                        getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy, finalCurrencyDy, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            // Here only a cycle table report in COMPLETE state blocks the step back to weaving.
            DynamicObject dynamicObject = checkCycleTableStatus(record,Collections.singletonList(ReportStatusEnum.COMPLETE.status()));
            if (dynamicObject!= null){
                warning = ReportServiceHelper.verifyCancelStatus(temp, record.getString(STATUS), getModelId(),
                        getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy, finalCurrencyDy, false,
                        dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };
        executeUpdateStatus(p,ReportStatusEnum.WEAVING, itemkey, data);
    }

    /**
     * Finds a cycle table report for the same model and the same report keys whose cycletabstatus
     * is in values. Returns null when the report id no longer exists or nothing matches.
     */
    private DynamicObject checkCycleTableStatus(DynamicObject record, List<String> values) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_reportentity",
                "entity,scene,fyear,period,template,currency",new QFilter("id", "=", record.getLong("id")).toArray());
        if (dynamicObject ==null){
            return null;
        }
        QFilter qFilter = new QFilter("model","=",getModelId());
        qFilter.and("entity","=",dynamicObject.getLong("entity"));
        qFilter.and("scene","=",dynamicObject.getLong("scene"));
        qFilter.and("fyear","=",dynamicObject.getLong("fyear"));
        qFilter.and("period","=",dynamicObject.getLong("period"));
        qFilter.and("currency","=",dynamicObject.getLong("currency"));
        qFilter.and("report_entry.template.id","in",Collections.singletonList(dynamicObject.getLong("template")));
        qFilter.and("cycletabstatus","in",values);
        return QueryServiceHelper.queryOne("bcm_cycletablereport","id,cycletable,cycletable.name",qFilter.toArray());
    }

    /**
     * Sets the selected reports to COMPLETE after the status, check-up and
     * intelligent-consolidation checks all pass.
     */
    protected void actionCompleteReport(String itemkey, Map<String, String> data) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null, periodDy = null, scenarioDy = null;
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) this.getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) this.getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) this.getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        if (properties.containsKey("bcm_scenemembertree")) {
            scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) this.getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");
        }

        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numberMap = this.getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = this.getTemplateModel().getId();
        String templateNumber = this.getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        DynamicObject finalScenarioDy = scenarioDy;
        DynamicObject finalYearDy = yearDy;
        DynamicObject finalPeriodDy = periodDy;
        Predicate<DynamicObject> p = (record)-> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else {
                warning = ReportServiceHelper.verifyCompeteStatus(temp, record.getString(STATUS),
                        getModelId(), getModelNumber(), finalScenarioDy, finalYearDy, finalPeriodDy,
                        true, null);
                // Both later checks overwrite the warning from verifyCompeteStatus. A failed
                // check-up wins, then the intelligent-consolidation status check, and only when
                // neither fires does the status warning stand.
                if (CheckResultenum.FAIL == this.actionCheckUpChk(false)) {
                    warning =
                            ResManager.loadKDString("由于校验检查不通过，不能执行编制完成操作。", "AbstractMultiReportPlugin_111", "fi-bcm-formplugin", new Object[0]);
                } else if (this.checkECSubmitStatus()) {
                    warning = ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不能执行编制完成操作。", "AbstractMultiReportPlugin_112", "fi-bcm-formplugin", new Object[0]);
                }
            }
            if (StringUtils.isNotEmpty(warning)) {
                String opName = this.getPageCache().get(OPNAME);
                writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                this.getView().showTipNotification(warning);
                return false;
            }
            return true;
        };
        executeUpdateStatus(p,ReportStatusEnum.COMPLETE, itemkey, data);
    }


    private Map<String, String> getDataMap() {
        Map<String, String> data = new HashMap<>(8);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        data.put("model", String.valueOf(getModelId()));
        data.put("template", String.valueOf(getTemplateId()));
        data.put("entity", idMap.get(DimTypesEnum.ENTITY).toString());
        data.put("scene", idMap.get(DimTypesEnum.SCENARIO).toString());
        data.put("fyear", idMap.get(DimTypesEnum.YEAR).toString());
        data.put("period", idMap.get(DimTypesEnum.PERIOD).toString());

        // The currency member is loaded from cache, and getOrgCurrency resolves it against the
        // entity, year and period. All of these ids must be present and Long, or the casts and
        // toString calls throw.
        DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                "id, name, number",
                new QFilter[]{new QFilter("id", "=", idMap.get(DimTypesEnum.CURRENCY))});
        Object currency = DimensionUtil.getOrgCurrency(currencyObj, (Long) idMap.get(DimTypesEnum.ENTITY), (Long) idMap.get(DimTypesEnum.YEAR), (Long) idMap.get(DimTypesEnum.PERIOD));
        data.put("currency", currency.toString());
        return data;
    }


    private void writeDataUnitLog() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        // Codes are powers of ten: 3 thousand, 4 ten thousand, 6 million, 7 ten million, 8 hundred
        // million, 10 ten billion. Any other code leaves unitName empty.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
                break;
            case 7:
                unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
                break;
            default:
                break;
        }

        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("name");
        String orgName = (String) idMap.get(DimTypesEnum.ENTITY);

        TemplateModel templateModel = getTemplateModel();

        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String logs = String.format("%s %s %s%s%s%s%s", orgName, templateNumber, templateName, OpItemEnum.CHANGE.getName(), unitName, OpItemEnum.DATAUNIT.getName(), ResultStatusEnum.SUCCESS.getName());
        String bizEntityNumber = getEntityNumber();

        // No log is written when the form is not one of those mapped in getEntityNumber.
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            OperationLogUtil.writeOperationLog(unitName + OpItemEnum.DATAUNIT.getName(), logs, getModelId(), bizEntityNumber);
        }
    }

    public String getEntityNumber() {
        String bizEntityNumber = null;
        String formId = getView().getFormShowParameter().getFormId();
        if ("bcm_workpaper".equals(formId)) {
            bizEntityNumber = "bcm_workpaper";
        } else if ("bcm_cslreportprocess".equals(formId) && "true".equalsIgnoreCase((String) getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
            bizEntityNumber = "bcm_report_search";
        } else if ("bcm_cslreportprocess".equals(formId)) {
            bizEntityNumber = "bcm_report_list";
        }
        // This is null for any other form id.
        return bizEntityNumber;
    }

    protected void complete() {
        String opName = ResManager.loadKDString("编制完成", "AbstractMultiReportPlugin_83",
                "fi-bcm-formplugin", new Object[0]);
        getPageCache().put("opName", opName);
        // opName is put into the page cache before completing. The status bar and spread style are
        // refreshed only after the completion action.
        actionCompleteReport("btn_complete", null);
        setRefreshListFlag();
        setReportStausBar(null);
        controlSpreadStyle(null);
    }

    private void checkMemberPerm() {
        Map<DimTypesEnum, Object> IdMap = getCurrentReportCommonParam("id");
        long modelId = getModelId();
        long orgId = (Long) IdMap.get(DimTypesEnum.ENTITY);
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 flag is cached per thread and model, so repeated checks within one request
        // read the configuration once.
        boolean boolFiledParam = ThreadCache.get("CM021_P1_" + modelId, () -> {
            return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber(), "syncrptcommit");
        });
        if (boolFiledParam) {
            // CM021 syncrptcommit on: check with the parent entity
            MemberPermHelper.checkEntityMemberPerm(pid, dy.getLong("id"), modelId, dimensionId);
        } else {
            // otherwise check without a parent entity
            MemberPermHelper.checkEntityMemberPerm(0, dy.getLong("id"), modelId, dimensionId);
        }
    }

    //以下为处理单位化操作
    public void invokeUnitChangeEvent() {
        List<Object> ranges = new ArrayList<>();
        Map<String, Object> range = new LinkedHashMap<>(2);
        range.put("r", 0);
        range.put("c", 0);
        // The range always starts at row 0, column 0 and spans the whole sheet, so the callback
        // receives the style of every cell of sheet index 0.
        range.put("rc", getEffectiveSheet().getMaxRowCount());
        range.put("cc", getEffectiveSheet().getMaxColumnCount());
        Map<String, Object> params = new HashMap<>(3);
        ranges.add(range);
        params.put("range", ranges);
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
        // This method name is resolved by string when the client calls back, so renaming
        // hadleUnitChangeEvent breaks the round trip.
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), "hadleUnitChangeEvent");
        params.put("si", 0);
        List<Object> ls = new ArrayList<>();
        ls.add(params);
        SpreadClientInvoker.invokeGetRangeStylesMethod(getClientViewProxy(), "report", ls);
    }

    public void hadleUnitChangeEvent(Object obj) {
        if (obj instanceof List) {
            Table<Object, Object, Object> table = HashBasedTable.create();
            // Only the first element is checked for a "style" key. If the list is empty or
            // unstyled, the table stays empty and the styles stored in the spread JSON are used
            // instead.
            if (!((List) obj).isEmpty() && ((List) obj).get(0) != null && ((Map) ((List) obj).get(0)).containsKey("style")) {
                for (Object o : (ArrayList) obj) {
                    Map cell = (Map) o;
                    Object styleObj = cell.get("style");
                    if (styleObj != null) {
                        Object formatter = ((Map) styleObj).get("formatter");
                        if (isNeedUnitChange(formatter)) {
                            table.put(cell.get("r"), cell.get("c"), 0);
                        }
                    }
                }
            }
            Sheet activeSheet = getEffectiveSheet();
            List<Map<String, Object>> cellValues = new ArrayList<>();
            int scale = getCurrencyScale();
            int unit = getReportUnitInfo();
            // The divisor is 10 to the power of the unit code, so unit 4 gives 10000 and unit 8
            // gives 100000000; code 0 leaves values unchanged.
            Variant powSum = new Variant(Math.pow(10, unit));
            JSONObject finalDataTable = getStyleByJson();
            activeSheet.iteratorCells(cell -> {
                // Multidimensional data cells are converted by data type alone, whatever their
                // formatter, and only for DEFAULT and CURRENCY types.
                if (cell.isMdDataDomain()) {
                    DataTypeEnum cellDataType = getCellDataType(cell);
                    if (cellDataType == DataTypeEnum.DEFAULT
                            || cellDataType == DataTypeEnum.CURRENCY) {
                        structureValueMap(cell, powSum, cellValues, scale);
                    }
                } else {
                    if (cell.getValue() != null && (cell.getValue() instanceof Number || new Variant(cell.getValue()).isNumeric())) {
                        // A non-empty table means the client supplied styles. Otherwise each
                        // cell's formatter is looked up in the stored spread JSON by row and
                        // column keys.
                        if (table.size() > 0) {
                            if (table.contains(cell.getRow(), cell.getCol())) {
                                structureValueMap(cell, powSum, cellValues, scale);
                            }
                        } else {
                            Object row = finalDataTable.get(cell.getRow() + "");
                            if (row != null) {
                                JSONObject spreadCell = (JSONObject) ((JSONObject) row).get(cell.getCol() + "");
                                if (spreadCell != null) {
                                    Object styleObj = spreadCell.get("style");
                                    if (styleObj != null) {
                                        Object formatter = ((Map) styleObj).get("formatter");
                                        if (isNeedUnitChange(formatter)) {
                                            structureValueMap(cell, powSum, cellValues, scale);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
            // Rows of areas with extend info are swept separately. Float member cells are skipped,
            // and the rest are converted when isChangeUnitType accepts them.
            Set<PositionInfo> allAreaSet = getSpreadModel().getAreaManager().getPostionInfoSet();
            for (PositionInfo posinfo : allAreaSet) {
                if (posinfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                    int startRowIndex = rangeModel.getY_start();
                    int endRowIndex = rangeModel.getY_end();
                    for (int i = startRowIndex; i <= endRowIndex; i++) {
                        for (Cell cell : activeSheet.getRow(i)) {
                            if (cell.isFloatMember()) {
                                continue;
                            }
                            if (isChangeUnitType(cell)) {
                                structureValueMap(cell, powSum, cellValues, scale);
                            }
                        }
                    }
                }
            }
            // The client is updated and the model cached only when at least one cell was
            // collected.
            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
                cacheSpreadModel();
            }
        }
    }

    private boolean isNeedUnitChange(Object formatter) {
        if (formatter != null) {
            // The formatter must be a String, or this cast throws. A purely numeric formatter
            // string also counts as an amount format.
            String result = (String) formatter;
            // This matches the accounting format: "_(" prefix, "#,##0" body and the dash-for-zero
            // tail.
            return StringUtils.isNumeric(result)
                    || (result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0"))
                    // 人民币
                    || result.startsWith("¥#,##0")
                    // 美元
                    || result.startsWith("$#,##0")
                    // 普通金额
                    || result.startsWith("#,##0");
        }
        return false;
    }

    private JSONObject getStyleByJson() {
        String json = getCurrentTabModel().getSpreadJson();
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        String sheetname = getEffectiveSheet().getSheetName();
        return DataAndJsonTranslator.getDataTable(object, sheetname);
    }


    /**
     * 构造值map
     */
    private void structureValueMap(Cell cell, Variant powSum, List<Map<String, Object>> cellValues, int currencyScale) {
        Variant value = cell.getVariant();
        int unit = getReportUnitInfo();
        if (!value.isNull()) {
            Map<String, Object> e = new HashMap<>(3);
            e.put("r", cell.getRow());
            e.put("c", cell.getCol());
            if (value.isNumeric()) {
                // Numbers and numeric strings are divided. For example,
                // with unit 4 and currency scale 2, 123456.78 becomes 12.345678, kept at scale 6
                // so precision lost to the division is carried in extra decimals.
                Variant newData = new Variant(value).divide(powSum);
                e.put("v", newData.toBigDecimal().setScale(currencyScale + unit, RoundingMode.HALF_UP));
            }
            // A non-numeric, non-null value is still sent, with only "r" and "c" and no "v" key.
            cellValues.add(e);
        }
    }

    /**
     * The thread cache key uses only tempId. A second call in the same thread with the same tempId
     * but another modelId returns the first context.
     */
    protected SchemeContext getSchemeContext(long modelId, long tempId) {
        return ThreadCache.get("getSchemeContext" + tempId,
                () -> new SchemeContext(modelId, Long.valueOf(tempId)));
    }

    protected void afterInitPage() {
    }

    protected void afterInitShortCut() {

    }

    /**
     * Colours intercompany members in the float ranges of a dynamic template. This runs only when
     * the report style is shown and the process dimension is among the page dimensions.
     */
    protected void setICMemeberBackgroundColor() {
        if (isReportStyleShow() &&  getTemplateModel().getTemplateType().equals(TemplateTypeEnum.DYNA.getType())
                && TemplateUtil.isProcessInPageDim(getTemplateModel().getPageDimensionEntries())) {
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
            //判断当前组织是不是合并节点，合并节点才会显示内部公司的着色
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "id,name,number,isleaf,longnumber",
                    new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("id", "=", orgId)});
            // A non-leaf entity is a merge node. Leaf entities get no intercompany colouring.
            Boolean orgFlag = !(Boolean) org.get("isleaf");
            if(!orgFlag){//非合并节点
                return;
            }
            // 柔性着色
            // 判断是否存在配置
            boolean floatColorConfig = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM041");
            if (!floatColorConfig) {
                return;
            }
            //根据组织找到其所有下级组织作为合并范围
            Long scenarioId = Long.valueOf(ids.get(DimTypesEnum.SCENARIO).toString());
            Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
            Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
            // The merge scope is the current org's members for range VALUE_50. The list is passed
            // to the version filter before it is used.
            List<DynamicObject> childrenList = QueryMemberDetailsHelper
                    .queryMemberByRange("bcm_entitymembertree", getCurrentOrgInfo().p1, RangeEnum.VALUE_50.getValue(),
                            String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
            // 判断是否存在差异化组织
            EntityVersioningUtil
                    .filterVersionOrgTree(childrenList, this.getModelId(), yearId, periodId, scenarioId);
            // 查询不可合并组织结果集
            Set<String> notMergeSet = MergeControlHelper
                    .getallNoMergeOrgWithChildrenByNumber(this.getModelId(), this.getModelNumber(), scenarioId, yearId,
                            periodId, org.getString("number"), org.getString("longnumber"));

            // Members whose number appears in the no-merge set are excluded from the merge-scope
            // colour.
            Predicate<DynamicObject> isMergeTest = (dy1) -> {
                if (notMergeSet.contains(dy1.getString("number"))) {
                    return false;
                }
                return true;
            };

            // 着色相关
            String icWithMerColor = "";
            String icWithOutMerColor = "";
            String outIcColor = "";
            if (floatColorConfig) {
                // 读取 配置的颜色类型
                QFilter qFilter = new QFilter("model", "=", this.getModelId());
                qFilter.and("number", "=", "CM041");
                DynamicObject config = BusinessDataServiceHelper
                        .loadSingle("bcm_floatcolorconfig", "dentity, dentity.color, dentity.ictype",
                                qFilter.toArray());
                if (config != null) {
                    DynamicObjectCollection dentity = config.getDynamicObjectCollection("dentity");
                    // Entries with an empty colour are ignored. When several entries share an
                    // ictype, the last one wins, and any ictype other than the two merge types
                    // sets the outside-IC colour.
                    for (DynamicObject dy : dentity) {
                        String color = dy.getString("color");
                        if(StringUtils.isNotEmpty(color)) {
                            if (IcTypeEnum.ICTYPE_WHITMERGER.getIndex() == dy.getInt("ictype")) {
                                icWithMerColor = color;
                            } else if (IcTypeEnum.ICTYPE_WHITOUTMER.getIndex() == dy.getInt("ictype")) {
                                icWithOutMerColor = color;
                            } else {
                                outIcColor = color;
                            }
                        }
                    }
                }
            }
            String finaliWithMerColor = icWithMerColor;
            String finaliWithOutMerColor = icWithOutMerColor;
            String finalOutIcColor = outIcColor;
            // An empty colour disables painting for that category only.
            boolean finaliWithMerColorEmpty = StringUtils.isEmpty(finaliWithMerColor);
            boolean finaliWithOutMerColorEmpty = StringUtils.isEmpty(finaliWithOutMerColor);
            boolean outIcColorEmpty = StringUtils.isEmpty(finalOutIcColor);

            // 柔性行展开点内行
            Set<PositionInfo> positionInfoSet = this.getSpreadModel().getAreaManager().getPostionInfoSet();
            List<FloatReportInternalCompanyInfo> icMembreList = new ArrayList<>();

            // The list is cleared for each position area, so colours are worked out only from that
            // area's own base points.
            for (PositionInfo positionInfo : positionInfoSet) {
                icMembreList.clear();

                List<BasePointInfo> basePointInfoList = positionInfo.getBasePoints();
                for (BasePointInfo basePointInfo : basePointInfoList) {
                    // 获得维度成员到柔性展开基点的关系的List
                    List<BasePointInnerLineInfo> basePointInnerLineInfoList = basePointInfo.getBasePointInnerLineInfo();
                    for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInnerLineInfoList) {
                        // Only floated, visible lines of the intercompany dimension are collected.
                        // Each collected cell records its own intercompany member number, which
                        // may be null.
                        if (basePointInnerLineInfo.isFloated() && !basePointInnerLineInfo.isIshide() && basePointInnerLineInfo
                                .getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                            String dynaRange = basePointInfo.getDynaRange();
                            // dynaRange is split on ':' into a start and an end cell. From how it
                            // is used, pos2XY yields the column at [0] and the row at [1].
                            String[] range = dynaRange.split(":");
                            int[] startXy = ExcelUtils.pos2XY(range[0]);
                            int[] endXy = ExcelUtils.pos2XY(range[1]);
                            int direct = basePointInfo.getDirect();
                            // Direct 2 is a downward expansion. The member line sits at a fixed
                            // column (start column + offset) and every row of the range is read.
                            // Any other direct value is handled as a sideways expansion along a
                            // fixed row.
                            if(direct == 2) {
                                //向下的柔性展开
                                int c = startXy[0] + basePointInnerLineInfo.getOffset();
                                for(int r = startXy[1]; r <= endXy[1]; ++r) {
                                    Cell cell = this.getEffectiveSheet().getCell(r, c);
                                    Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                    icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                }
                            } else {
                                int r = startXy[1] + basePointInnerLineInfo.getOffset();
                                for(int c = startXy[0]; c <= endXy[0]; ++c) {
                                    Cell cell = this.getEffectiveSheet().getCell(r, c);
                                    Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                    icMembreList.add(new FloatReportInternalCompanyInfo(r, c, basePointInnerLineInfo.getOffset(), direct, dynaRange, members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                }
                            }
                        }
                    }
                }

                // 查询柔性展开范围所有内部公司成员是不是内部公司单位
                Set<String> numberList = new HashSet<>();
                icMembreList.forEach(e -> numberList.add(e.getMemberNumber()));
                // numberList is built from every collected cell, including cells whose member
                // number is null.
                QFilter filter = new QFilter("number", "in", numberList.toArray());
                filter.and(new QFilter("model", "=", this.getModelId()));
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_icmembertree", "id,number,parent.number", new QFilter[]{filter});
                Set<String> icEntitySet = new HashSet<>();
                for (DynamicObject value : result.values()) {
                    String parentNumber = value.getString("parent.number");
                    // A member counts as an internal company unit only when its parent number is
                    // "ICEntity".
                    if ("ICEntity".equals(parentNumber)) {
                        icEntitySet.add(value.getString("number"));
                    }
                }
                // The filter removes each mergeable child from icEntitySet as it matches.
                // Afterwards childrenSet holds IC entities inside the merge scope and icEntitySet
                // holds only those outside it, so the two colour branches below never overlap.
                // This stream must run before the colouring loop.
                Set<String> childrenSet = childrenList.stream().filter((c) -> {
                    if(!isMergeTest.test(c)) {
                        return false;
                    }else {
                        if (icEntitySet.remove(c.getString("number"))) {
                            return true;
                        } else {
                            return false;
                        }
                    }}).map((c) -> c.getString("number")).collect(Collectors.toSet());
                String areaRange = positionInfo.getAreaRange();
                String[] range = areaRange.split(":");
                int[] startXy = ExcelUtils.pos2XY(range[0]);
                int[] endXy = ExcelUtils.pos2XY(range[1]);
                List<Map<String, Object>> colors = new ArrayList<>();
                // Each member gets one of four cases: in the merge scope, an IC entity outside the
                // scope, any other non-null member, or no member at all. A return inside this
                // lambda only skips the current cell. An empty configured colour means that case
                // is not painted, while a cell with no member is always reset to white.
                icMembreList.forEach((t) -> {
                    if(t.getDirect() == 2) {
                        //向下的柔性展开
                            int dynaRangeColCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[0] - ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[0] + 1;
                            if (childrenSet.contains(t.getMemberNumber())) {
                                if(finaliWithMerColorEmpty){
                                    return;
                                }
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount, finaliWithMerColor));
                            } else if (icEntitySet.contains(t.getMemberNumber())) {
                                if(finaliWithOutMerColorEmpty){
                                    return;
                                }
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount ,  finaliWithOutMerColor));
                            } else if(t.getMemberNumber() != null) {
                                if(outIcColorEmpty){
                                    return;
                                }
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount ,  finalOutIcColor));
                            } else {
                                colors.add(AdjustModelUtil
                                        .packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1, endXy[0] - startXy[0] + 1 + dynaRangeColCount ,  "#ffffff"));
                            }
                    } else {
                        // This mirrors the downward case along rows. The strip starts at row -
                        // offset, is one column wide, and its height is the area height plus the
                        // expansion range height.
                        int dynaRangeRowCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[1] - ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[1] + 1;
                        if (childrenSet.contains(t.getMemberNumber())) {
                            if(finaliWithMerColorEmpty){
                                return;
                            }
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(), endXy[1] - startXy[1] + 1  + dynaRangeRowCount , 1, finaliWithMerColor));
                        } else if (icEntitySet.contains(t.getMemberNumber())) {
                            if(finaliWithOutMerColorEmpty){
                                return;
                            }
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(), endXy[1] - startXy[1] + 1  + dynaRangeRowCount , 1, finaliWithOutMerColor));
                        } else if(t.getMemberNumber() != null ){
                            if(outIcColorEmpty){
                                return;
                            }
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(), endXy[1] - startXy[1] + 1  + dynaRangeRowCount , 1, finalOutIcColor));
                        } else {
                            colors.add(AdjustModelUtil
                                    .packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(),  endXy[1] - startXy[1] + 1  + dynaRangeRowCount, 1, "#ffffff"));
                        }
                    }
                });
                // The client is called only when at least one cell style was built.
                if (!colors.isEmpty()) {
                    SpreadClientInvoker.invokeSetCellStyleMethod(this.getClientViewProxy(), "report", colors);
                }
            }
        }
    }

    protected void setPageComponentEnable() {

    }

    /**
     * Stores the filter on the currently selected tab and then caches the tab manager, so the
     * value survives later requests.
     */
    protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        tabInfo.putFilter(k, v);
        cacherReportTabManager();
    }

    /**
     * Only the process and audit trail page dimensions are remembered, each by its first member. A
     * member not found in the model is skipped.
     */
    protected void rememberPageViewDimFilter() {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        for (IDimension dimension : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
            if (!entieyNumByNumber.equals("bcm_processmembertree")
                    && !entieyNumByNumber.equals("bcm_audittrialmembertree")) {
                continue;
            }
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", this.getModelId());
            qf.add("number", "=", dimension.getMembers().get(0).getNumber());
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entieyNumByNumber, qf.toArray());
            if (dy == null) {
                continue;
            }
            tabInfo.putFilter(entieyNumByNumber, this.convertDyna2Map(dy));
        }
        cacherReportTabManager();
    }

    /**
     * Sets the dimension fields from two sources: the common filter JSON first, then the selected
     * tab's remembered filters. A key present in both ends with the tab's value. All sets happen
     * between beginInit and endInit.
     */
    private void initMemberFromReportList() {
        getModel().beginInit();
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        ORM orm = ORM.create();
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        DimensionMsgCache dms = new DimensionMsgCache(getModelId());
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                // Keys that are not fields of this form are ignored.
                if (!props.containsKey(entityNum)) {
                    continue;
                }
                JSONObject item = (JSONObject)entry.getValue();
                DynamicObjectType dataEntiyType = (DynamicObjectType)orm.getDataEntityType(entityNum);
                DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
                dimDyna.set("id", item.getLong("id"));
                dimDyna.set("number", item.getString("number"));
                dimDyna.set("name", item.getString("name"));
                // Entity members go through checkEntityName before they are placed on the model.
                if ("bcm_entitymembertree".equals(entityNum)) {
                    checkEntityName(dimDyna);
                }
                getModel().getDataEntity().set(entityNum, dimDyna);
                String number = DimEntityNumEnum.getNumberByEntieyNum(entityNum);
                // The spread filter is updated only when the entity number maps to a dimension
                // number.
                if (StringUtils.isNotEmpty(number)) {
                    IDimension dim = new Dimension(dms.getName(number), number, null);
                    IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
                    m.setId(dimDyna.getLong("id"));
                    dim.addMember(m);
                    // A dimension already in the viewpoint or filter domain is not moved to the
                    // page. A filter-domain dimension changes only when the template range marks
                    // the member as inner.
                    if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                            && getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                        getSpreadModel().getFilter().changePageDim(dim);
                    }
                    if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                        TemplateRangeService.handleFilterDimRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),
                                null);
                        TemplateRangeService.handleFilterPropRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(),
                                null);
                        if (status.isInner()) {
                            getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
                            LinkReportUtil.changeRCSysValue(dim, getSpreadModel());
                        }
                    }
                }
            }
        }
        Iterator<Map.Entry<String, Map<String, Object>>> it =
            getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<String, Object>> entry = it.next();
            if (entry.getValue() == null || !props.containsKey(entry.getKey())) {
                continue;
            }
            DynamicObject dimDyna;
            // User-defined dimensions are all built on the bcm_userdefinedmembertree type.
            if (this.isUserDefineDimension(entry.getKey())) {
                dimDyna = orm.newDynamicObject("bcm_userdefinedmembertree");
            } else {
                DynamicObjectType dataEntiyType = (DynamicObjectType)orm.getDataEntityType(entry.getKey());
                dimDyna = new DynamicObject(dataEntiyType, null);
            }

            dimDyna.set("id", entry.getValue().get("id"));
            dimDyna.set("number", entry.getValue().get("number"));
            dimDyna.set("name", entry.getValue().get("name"));
            if ("bcm_entitymembertree".equals(entry.getKey())) {
                checkEntityName(dimDyna);
            }
            this.getModel().getDataEntity().set(entry.getKey(), dimDyna);
            // The placeholder built from the stored id, number and name is already on the model.
            // The full record is loaded here only to build the spread dimension, and if it is
            // missing the model field stays set while the spread filter is left unchanged.
            dimDyna = BusinessDataServiceHelper
                    .loadSingleFromCache(entry.getValue().get("id"), getEntityNumByF7key(entry.getKey()));
            if (dimDyna == null) {
                continue;
            }
            IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
            IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
            m.setId(dimDyna.getLong("id"));
            dim.addMember(m);
            if (getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                    && getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                getSpreadModel().getFilter().changePageDim(dim);
            }

            if (getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                TemplateRangeService.handleFilterDimRange(status,
                    DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(), null);
                TemplateRangeService.handleFilterPropRange(status,
                    DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId(), null);
                if (status.isInner()) {
                    getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
                    LinkReportUtil.changeRCSysValue(dim, getSpreadModel());
                }
            }
        }
        getModel().endInit();
    }

    /**
     * True when numtomems is present either in the form's custom parameters or in the thread
     * cache.
     */
    protected boolean hasNumtoMems() {
        return getView().getFormShowParameter().getCustomParams().get("numtomems") != null
                || ThreadCache.get("numtomems") != null;
    }

    /**
     * The form parameter takes precedence over the thread cache. The result is null when neither
     * source holds numtomems.
     */
    protected Map<String, String> getNumToMems() {
        Map<String, String> numtomems;
        if (getFormCustomParam("numtomems") == null) {
            numtomems = (Map<String, String>)ThreadCache.get("numtomems");
        } else {
            numtomems = (Map<String, String>)getFormCustomParam("numtomems");
        }
        return numtomems;
    }

    private List<Cell> needToClearCell = new ArrayList<>();

    // 已引用维度和成员
    private Map<String, Set<String>> inScopeMember;

    /**
     * 存放科目对应的数据类型
     */
    protected HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

	/**
	 * @param isH:是否横向生效
	 * @param ps：需要清除的动态域数据区域
	 * @param r,动态域首行
	 * @param c,动态域行首列
	 * @param isClearMd:是否需要清除mddatadomain
	 * @param checkType:是否需要检查科目类型
	 * @param needUpdata:是否需要更新效果
	 * @return 需要更新到客户端的单元格值
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c, boolean isClearMd, boolean checkType, boolean needUpdata) {
		// The data type map is loaded here only when the type check is requested and the field is
		// null.
		if (checkType && dataTypeMap == null) {
			dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		}
		String datarange = ps.getAreaRange();
		List<Map<String, Object>> cellValues = new ArrayList<>();
		// For a horizontal area, rc is the fixed column and the area's rows are walked. For a
		// vertical area, rc is the fixed row and the area's columns are walked.
		int rc = isH ? c : r;
		if (isH) {
			int startrow = ExcelUtils.pos2Y(datarange.split(":")[0]);
			int endrow = ExcelUtils.pos2Y(datarange.split(":")[1]);
			for (int j = startrow; j <= endrow; j++) {
				Cell cell = getEffectiveSheet().getCell(j, rc);
				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
			}
		} else {
			int startcol = ExcelUtils.pos2X(datarange.split(":")[0]);
			int endcol = ExcelUtils.pos2X(datarange.split(":")[1]);
			for (int j = startcol; j <= endcol; j++) {
				Cell cell = getEffectiveSheet().getCell(rc, j);
				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
			}
		}
		return cellValues;
	}

	private void collectNeedToClearCellLogic(PositionInfo ps, boolean isClearMd, boolean checkType, boolean needUpdata,
            List<Map<String, Object>> cellValues, Cell cell) {
		if (cell.isMdDataDomain()) {
			// Cells marked "needseq", and cells that do not allow clearing, keep their dimension
			// data.
			if (isClearMd && cell.getUserObject("needseq") == null && ReportSpecialVariableUtil.isAllowClearCellVaue(cell)) {
				Map<String, String> mem2dim = new HashMap<>(16);
				cell.getMemberFromUserObject().forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
				cell.setChangeVal(true);
				SpreadManager sm = getSpreadModel();
				List<String> newmems = FloatLogicImpl.sortMemByDim(sm, mem2dim, ps);
				newmems = myCompanyRedirect(ps, cell, sm, newmems, false);
				// The deletion is recorded only when every redirected member resolved. Otherwise
				// the cell is removed from the data domain.
				if (!newmems.stream().anyMatch(e -> e == null)) {
					sm.getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, true);
				} else {
					cell.setMdDataDomain(false);
				}
			}
			// With the type check on, text and date cells and numeric values keep their content.
			// Only non-numeric values of other types are cleared.
			if (checkType) {
				DataTypeEnum typeEnum = getCellDataType(cell);
				if (DataTypeEnum.TXT == typeEnum	 || DataTypeEnum.DATETP == typeEnum) {
					return;
				}
				if (cell.getVariant().isNumeric()) {
					return;
				}
			}
			if (needUpdata) {
				// The client gets a null value, and the server cell is reset and marked unchanged.
				cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
				cell.setValue(null);
				cell.setChangeVal(false);
			}
		}
	}

	// 子类可重定向成员，默认原样返回
	protected List<String> myCompanyRedirect(PositionInfo ps, Cell cell, SpreadManager sm, List<String> newmems, boolean isDelRC) {
		return newmems;
	}
	
	
	
	@Override
	protected void autoFloat() {
		ReportFormulaUtil.collectOriginFloatFormula(getSpreadModel());
		AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this);
		impl.setRelaMembSupplier(getOrgRelaMembSupplier());
		impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
		impl.setSchemeId(getSchemeId());
		impl.autoFloat(isCsl(), isBase64Model(), getCurrentOrgInfo().p2);
		// The follow-up step runs only when an "Offset" entry is present in the thread cache.
		if (ThreadCache.get("Offset") != null) {
			afterDealFloatData();
		}
		cacheSpreadModel();
	}

	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
		SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
		adjustPositonInfo(excuteinfo);
	}

	protected void afterDealFloatData() {
	}

	@Override
	protected void checkDimensionMembers() {
	}

	public void insertRank(int start2insert, int num, String range, boolean isCol) {
		insertRank(start2insert, num, range, isCol, false);
	}

	// 插入行列
	public void insertRank(int start2insert, int num, String range, boolean isCol, boolean isrev) {
		List<Integer> insertdata = new ArrayList<>();
		boolean ischeck = true;
		if (StringUtils.isNotEmpty(range)) {
			int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
			int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
			// 反向插入不受新增的影响
			num = isrev ? num : endindex < start2insert ? num : num - (endindex - start2insert);
			if (start2insert == beginindex || start2insert == endindex) {
				List<Integer> tem = new ArrayList<>();
				tem.add(start2insert);
				// At the begin boundary a forward insert shifts down by one, so new lines go after
				// the first line of the range.
				if (!isrev && (start2insert == beginindex)) {
					start2insert = start2insert + 1;
				}
				AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);

				// The base position match is put in the thread cache before the sheet and position
				// info are adjusted.
				ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isCol, excuteinfo));
				ischeck = isrev;
			}
		}
		if (num > 0) {
			int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
			// An insertion point beyond the range end is moved back to the range end.
			int startInsertIndex = endindex < start2insert ? endindex : start2insert;
			for (int i = 0; i < num; i++) {
				insertdata.add(startInsertIndex);
			}
		}

		AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata) : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCheck(ischeck);
		excuteinfo.setCon(true);
		excuteinfo.setRev(isrev);
		if (!isrev && StringUtils.isNotEmpty(range)) {
			adjustInsertIndex(excuteinfo, range);
		}
		// Several entries are sent as one batch, using the first entry's position and the entry
		// count. The per-entry list is then emptied.
		if (excuteinfo.getOperationdata().size() > 1) {
			AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
			batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
			excuteinfo.getOperationdata().clear();
			excuteinfo.setBatchOperateData(batch);
		}
		// The listed entries and the expanded batch entries are collected together, so every
		// inserted index gets its lock information.
		List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss = extendsInsertRowColInfo(excuteinfo.getMethod(), excuteinfo.getOperationdata());
		excuteinfo.getBatchOperationData().forEach(dealdata -> {
			List<Integer> opdata = new ArrayList<>(16);
			for (int i = 0; i < dealdata.getSize(); i++) {
				opdata.add(dealdata.getOprtPosition());
			}
			opIndex2Poss.addAll(extendsInsertRowColInfo(excuteinfo.getMethod(), opdata));
		});

		// The sheet model is adjusted before the position info, and the new cells are locked
		// before the model is cached.
		SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
		adjustPositonInfo(excuteinfo);
		invokeExtendInsertRowCol(isCol, opIndex2Poss);
		cacheSpreadModel();
	}

	private void invokeExtendInsertRowCol(boolean isCol, List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss) {
		List<Map<String, Object>> cells = new ArrayList<>(16);
		for (Tuple<Integer, PositionInfo, Integer> opIndex2Pos : opIndex2Poss) {
			// Entries with no dynamic area are not locked.
			if (opIndex2Pos.p2 == null) {
				continue;
			}
			// Each new row or column is locked only across the span of its dynamic area, both on
			// the server cells and on the client.
			RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(opIndex2Pos.p2, opIndex2Pos.p3, !isCol);
			Map<String, Object> cell = new HashMap<>();
			if (isCol) {
				getEffectiveSheet().iteratorRangeCells(new RangeModel(rangeModel.getX_start(), rangeModel.getX_end(), opIndex2Pos.p1, opIndex2Pos.p1), true,
						c -> c.setUserObject("locked", true));
				cell.put(SpreadProperties.LockCellMethod.R.k(), opIndex2Pos.p1);
				cell.put(SpreadProperties.LockCellMethod.C.k(), rangeModel.getX_start());
				cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
				cell.put(SpreadProperties.LockCellMethod.CC.k(), rangeModel.getColSize());
				cells.add(cell);
			} else {
				getEffectiveSheet().iteratorRangeCells(new RangeModel(opIndex2Pos.p1, opIndex2Pos.p1, rangeModel.getY_start(), rangeModel.getY_end()), true,
						c -> c.setUserObject("locked", true));
				cell.put(SpreadProperties.LockCellMethod.R.k(), rangeModel.getY_start());
				cell.put(SpreadProperties.LockCellMethod.C.k(), opIndex2Pos.p1);
				cell.put(SpreadProperties.LockCellMethod.RC.k(), rangeModel.getRowSize());
				cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
				cells.add(cell);
			}
		}
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", cells);
	}

	/**
	 * 根据元表的单位显示，对金额单位的描述信息和数据进行处理。
	 */
	protected void changeDataUnitDisplay() {
		String unitName = "";
		int dataUnit = getReportUnitInfo();
		// Each case maps an exponent to its unit word. Any other exponent, including 0, leaves the
		// unit name empty.
		switch (dataUnit) {
		case 3:
			unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
			break;
		case 4:
			unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
			break;
		case 6:
			unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
			break;
		case 7:
			unitName = ResManager.loadKDString("千万", "AbstractMultiReportPlugin_237", "fi-bcm-formplugin", new Object[0]);
			break;
		case 8:
			unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
			break;
		case 10:
			unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
			break;
		default:
			break;
		}
		String number = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY).toString();
		number = getConcreteCY(number);
		IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(getModelNumber(), number);
		String curname = memberByNum.getName();
		String dataUnitName = unitName;
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		getEffectiveSheet().iteratorCells(c -> {
			String formula = c.getFormula();
			if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") && formula.contains("template.data")) { // 金额单位
				try {
					FunctionExpr functionExpr = ExcelFormulaPaserHelper.getOuterLastFunction(formula);
					String cyName = curname;
					if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(cyName)) {
						cyName = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
					}
					// The first function argument, with its quotes removed, is followed by the
					// unit word and the currency name. For example, a currency named 人民币 at unit 4
					// gives the text plus 万元.
					String s = functionExpr.getParameters().get(0).toString().replaceAll("\"", "");
					String value = s + dataUnitName + cyName;
					c.setValue(value);
					cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), value));
				} catch (Exception e) {
					// Any parse failure becomes a business exception, and the original cause is
					// not attached.
					throw new KDBizException(ResManager.loadKDString("金额单位解析失败。", "AbstractMultiReportPlugin_840", "fi-bcm-formplugin", new Object[0]));
				}
			} else if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH).startsWith("xgetcolsum")) {
				Object value = c.getValue();
				if (value instanceof BigDecimal) {
					// The unit is a power-of-ten exponent. For example, at unit 4 the value
					// 1234500 becomes 123.45. A power of ten always divides exactly, so divide
					// without a MathContext never throws.
					BigDecimal unit = BigDecimal.TEN.pow(dataUnit);
					BigDecimal cur = BigDecimal.ZERO;
					// A stored "oldx" value takes priority over the displayed value. A
					// non-BigDecimal "oldx" sends zero.
					if (c.getUserObject("oldx") == null) {
						cur = ((BigDecimal) value).divide(unit);
					} else if (c.getUserObject("oldx") instanceof BigDecimal) {
						cur = ((BigDecimal) c.getUserObject("oldx")).divide(unit);
					}
					cellValues.add(packedUpdateCellMap(c.getRow(), c.getCol(), cur));
				}
			}
		});

		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
		Map<String, Object> language = new HashMap<>(16);
		Map<String, Object> parm = new HashMap<>(16);
		language.put(Lang.get().getLangTag().replace("-", "_"),
				String.format(ResManager.loadKDString("%s元表", "AbstractMultiReportPlugin_172", "fi-bcm-formplugin", new Object[0]), unitName));
		parm.put("text", language);
		this.getView().updateControlMetadata("btn_dataunit", parm);
	}

	/**
	 * 查找单位所在的位置，并把位置存入缓存
	 * 
	 * @param direct
	 *            1为在当前列中逐行查找，2为在当前行中逐列查找
	 */
	public void findPositionOfUnit(int direct) {
		Sheet activeSheet = getEffectiveSheet();
		String position = getPageCache().get("positionOfUnit");

		if (position == null) {
			return;
		}
		// The cached position is stored as "col:row".
		int nowRow = Integer.parseInt(position.split(":")[1]);
		int nowCol = Integer.parseInt(position.split(":")[0]);
		Cell cell = activeSheet.getCell(nowRow, nowCol);
		// The search is skipped while the cached cell still holds the currency formula.
		if (cell != null) {
			String formula = cell.getFormula();
			if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
				return;
			}
		}
		if (direct == 1) {
			int maxRow = activeSheet.getMaxRowCount();
			for (int row = 0; row < maxRow; row++) {
				cell = activeSheet.getCell(row, nowCol);
				if (cell != null) {
					String formula = cell.getFormula();
					if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}
			}
		} else if (direct == 2) {
			int maxCol = activeSheet.getMaxColumnCount();
			for (int col = 0; col < maxCol; col++) {
				cell = activeSheet.getCell(nowRow, col);
				if (cell != null) {
					String formula = cell.getFormula();
					if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
						getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
						return;
					}
				}
			}
		}
		// If no currency cell is found, the cached position is cleared.
		getPageCache().put("positionOfUnit", null);
	}

	/**
	 * 用户更新金额数据时，按报表单位乘上相应的倍数。
	 * 
	 * @param e
	 */
	public BigDecimal checkUpdateCellValByUnit(NotifyEvent e) {
		Cell cell = (kd.fi.bcm.spread.domain.Cell) e.getSource();
		int unit = getReportUnitInfo();
		// The entered value is scaled only for default-type cells when a non-zero unit is set.
		BigDecimal val = new Variant(e.getParam()).toBigDecimal();
		if (val != null && unit != 0 && getCellDataType(cell) == DataTypeEnum.DEFAULT) {
			val = val.multiply(BigDecimal.TEN.pow(unit));
			int nowscale = val.scale();
			// Reduces the scale by the unit exponent so the stored value has no extra trailing
			// zeros. For example, 1.23456 at unit 4 becomes 12345.60000 and then 12345.6, and 1.5
			// at unit 4 becomes 15000. The dropped digits are always zero, so setScale without a
			// rounding mode never has to round.
			nowscale = nowscale < unit ? 0 : (nowscale - unit);
			val = val.setScale(nowscale);
		}
		return val;
	}

	/**
	 * 得到当前工作表的单位信息
	 * 
	 * @return 单位信息
	 */
	protected int getReportUnitInfo() {
		Sheet activeSheet = getEffectiveSheet();
		// A sheet with no unit is treated as unit 0, and 0 is stored on it.
		if (activeSheet.getUserObject("dataunit") == null) {
			activeSheet.putUserObject("dataunit", 0);
			return 0;
		} else {
			return (int) activeSheet.getUserObject("dataunit");
		}
	}
	

	/**
	 * 选择了新的单位之后，更新客户端单元格的值。
	 */
	public void updateClientValuesWhenUnitChange() {
		Sheet activeSheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		int unit = getReportUnitInfo();
		dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		int scale = getCurrencyScale();
		activeSheet.iteratorCells(cell -> {
			Variant value = cell.getVariant();
			Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(),cell);
			if (cell.isMdDataDomain() && !value.isNull() ||
				    	(xSumcell) != null) {
				// Cells marked with "p" are not sent to the client.
				if (cell.getUserObject("p") != null) {
					return;
				}
				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				if (value != null && value.isNumeric() && isChangeUnitType(cell) ||
						(xSumcell != null && isChangeUnitType(xSumcell))) {
					Variant right = Variant.getTenPow(unit);
					Variant newData = new Variant(value).divide(right);
					// The currency scale is widened by the unit exponent so no source digits are
					// lost. For example, scale 2 at unit 4 turns 1234567 into 123.456700.
					e.put("v", newData.toBigDecimal().setScale(scale+unit, RoundingMode.HALF_UP));
				} else {
					e.put("v", value.getValue());
				}
				cellValues.add(e);
			}
		});
		// Float-area rows are handled separately, and only for numeric cells that are not float
		// members.
		Variant powSum = new Variant(Math.pow(10, (double) unit));
		for(PositionInfo posinfo:getSpreadModel().getAreaManager().getPostionInfoSet()){
	    	if(posinfo.getExtendInfo() != null){
	    		RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
	    		int startRowIndex = rangeModel.getY_start();
	    		int endRowIndex = rangeModel.getY_end();
	    		for(int i = startRowIndex; i <= endRowIndex; i++){
	    			for(Cell cell:activeSheet.getRow(i)){
	    				Variant value = cell.getVariant();
	    				if(!cell.isFloatMember() && value.isNumeric() && isChangeUnitType(cell)){
	    				    structureValueMap(cell, powSum, cellValues,scale);
	    				}
	    			}
	    		}
	    	}
	    }
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
			// The style status is refreshed and the model cached only when values were sent and
			// the user is not a model manager.
			if (!MemberPermHelper.isModelManager(getModelId())) {
				ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
				reportStyleHandle.statusControl(true);
				cacheSpreadModel();
			}
		}
		// Zero hiding follows the model's CM015 setting, except on work paper templates where it
		// is always off.
		if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), ConfigEnum.CM015.getNumber())) {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
		}else {
			SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
		}
	}

    /**
     * 币种精度
     */
    protected int currencyScale = 2;

    // Kept across calls; its growth from empty to one entry triggers the second tip.
    private List<Object> isShowTip = new ArrayList<>();

    private List<Integer> updateenumindex;
    
    public boolean isUsageQueryTemplate() {
    	return TemplateUsageEnum.FORQUERY.getValue().equals(getTemplateModel().getUsage());
    }
    
    public boolean isOnlyReadTemplate() {
        return getTemplateModel().getIsOnlyRead();
    }

    /**
     * 判断成员是否为非叶子成员或标签成员
     * 
     * @param iDimMember
     * @return
     */
    public boolean isNoneLeafOrLableMember(IDimMember iDimMember) {
        String dimNumber = iDimMember.getDimension().getNumber();
        String number = iDimMember.getNumber();
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(getModelNumber(), dimNumber, number);
        // NotFoundTreeNode is a sentinel, not null, so it is compared by identity. An unknown
        // member counts as neither non-leaf nor label.
        if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
            return !numberTreeNode.isLeaf() || StorageTypeEnum.LABEL == numberTreeNode.getStorageType();
        }
        return false;
    }

    /**
     * 收集视点与页面维度成员
     * 
     * [key-value] where key: 维度编码, value: 成员id与成员编码
     * 
     * @return
     */
    public Map<String, Pair<Long, String>> getPageViewMember() {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<String, Pair<Long, String>> map = new HashMap<>(16);
        getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
            }
        });

        // Page members are added after viewpoint members, so for the same dimension the page
        // member wins.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
            }
        });
        return map;
    }

    protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        reportStyleHandle.setRangeModel(rangeModel);
        Map<String, Map<String, Object>> map = reportStyleHandle.statusControl(false);
        clearNeedToLockCell(map, numbers, rangeModel);
    }

    /**
     * 对浮动单元格数据进行清除
     * 
     * 
     * @param map
     *            需要控制的单元格，key为行列位置
     * @param numbers
     *            为空时不做处理
     * @param rangeModel
     *            区域，判断清除的范围
     */
    private void clearNeedToLockCell(Map<String, Map<String, Object>> map, List<String> numbers, RangeModel rangeModel) {
        // A null numbers list disables clearing entirely.
        if (numbers != null) {
            Consumer<Cell> consumer = new Consumer<Cell>() {

                @Override
                public void accept(Cell cell) {
                    // Only data-domain cells that statusControl returned and whose value changed
                    // are cleared.
                    if (cell.isMdDataDomain()) {
                        // 判断map中是否存在对应单元格
                        String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
                        if (map.containsKey(keyMap) && cell.isChangeVal()) {
                            List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                            List<String> cellNumbers = new ArrayList<>(10);
                            if (memberFromUserObject != null) {
                                for (IDimMember m : memberFromUserObject) {
                                    if (m != null) {
                                        cellNumbers.add(m.getNumber());
                                    }
                                }
                            }

                            // 为公式时，不需要清空数据
                            if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                                return;
                            }
                            // 页面清理
                            mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                        }
                    }
                }
            };
            // Y is the row range and X is the column range.
            if (rangeModel != null)
                getEffectiveSheet().iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(),
                        rangeModel.getX_start(), rangeModel.getX_end(), consumer);
            else
                getEffectiveSheet().iteratorCells(consumer);

        }

    }

    /**
     * 处理单元格值更新事件
     * 
     * @param cell
     */
    private void handleUpdateValueEvent(Cell cell) {
        boolean isOnRowOrColSetting = true;

        // 先查询是否为行或列成员浮动
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),
                cell.getRow(), cell.getCol());

        PositionInfo positionInfo = getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
        // This amounts to: the cell lies in an area with extend info, or float settings give inner
        // line info for it. Any other cell goes to the plain row/column float handling further
        // down.
        if ((positionInfo != null && (positionInfo == null || positionInfo.getExtendInfo() != null))
                || (innerInfo != null && innerInfo.length != 0)) {
            // 先查询单元格是否是区域浮动（匹配多条件清空）
            cell.clearMembersOfUserObject();
            cell.setUserObject("floatmember", false);
            cell.removeUserObject("entity");
            String input = cell.getValue() == null ? "" : cell.getValue().toString();
            boolean isValidate = true;
            boolean isExtArea = false;
            if (isOnRowOrColSetting) {
                String[] membArrs = RegexUtils.resolveInput(input);
                Recorder<String[]> entitys = new Recorder<String[]>(new String[innerInfo.length]);
                Recorder<String[]> dimNums = new Recorder<String[]>(new String[innerInfo.length]);

                for (int i = 0; i < innerInfo.length; i++) {
                    dimNums.getRecord()[i] = innerInfo[i].getDimension().getNumber();
                    entitys.getRecord()[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());
                }
                // In an extended area the dimension list is replaced by one dimension, read from
                // the header row just above the area. For an area starting at row 5, the EXT
                // column number is read from row 4 in the same column.
                if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    int headRow = rangeModel.getY_start() - 1;
                    String dimNum = getEffectiveSheet().getCell(headRow, cell.getCol()).getEXTColNumber();
                    dimNums.setRecord(new String[] { dimNum });
                    entitys.setRecord(new String[] { DimEntityNumEnum.getEntieyNumByNumber(dimNum) });
                }
                // Each part of the parsed input must pair with exactly one entity, so the counts
                // must match. Within a part, the text before "!" is matched as a dimension name
                // and the text after it, up to the first "|", as a member name.
                if (entitys.getRecord().length > 0 && membArrs.length > 0
                        && entitys.getRecord().length == membArrs.length && StringUtils.isNotEmpty(input)
                        && RegexUtils.isMatches(input)) {
                    int i = 0;
                    for (String entity : entitys.getRecord()) {
                        String combine = membArrs[i++];
                        String finalCombine = combine;
                        isValidate = buildDimMemberGroup(() -> new QFilter("name", "=", finalCombine.split("!")[0]).and(getQFilterByModelID()),
                                () -> new QFilter("name", "=", finalCombine.split("!")[1].split("\\|")[0]).and(getQFilterByModelID()),
                                entity, cell);
                        // Stop at the first part that fails, because buildDimMemberGroup has
                        // already cleared every member from the cell.
                        if (!isValidate) {
                            break;
                        }
                    }
                } else if (entitys.getRecord().length >= 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input)) {
                    final String moreDimension = "[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
                    if (entitys.getRecord().length == 1) {
                        // Only the text before the first "|" is looked up, so "A01|Cash" becomes
                        // "A01".
                        String input1 = input.indexOf('|') != -1 ? input.substring(0, input.indexOf('|')) : input;
                        if (innerInfo.length > 0) {
                            isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, inScopeMember, dimNums.getRecord()[0], input1, cell, getModelId(), innerInfo[0], new ArrayList<>());
                        } else {
                            // With no inner line info the cell belongs to an extended area.
                            // Clearing isOnRowOrColSetting skips the cell clearing and caching
                            // steps below.
                            isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, dimNums.getRecord()[0], input1, cell, getModelId(), new ArrayList<>());
                            isExtArea = true;
                            isOnRowOrColSetting = false;
                        }
                    } else if (Pattern.matches(moreDimension, input)) {
                        String[] input2 = input.split(";");
                        if (input2.length == entitys.getRecord().length) {
                            for (int i = 0; i < input2.length; i++) {
                                String nodimen = input2[i].substring(input2[i].indexOf("!") + 1);
                                String temp = nodimen.indexOf('|') != -1 ? nodimen.substring(0, nodimen.indexOf('|'))
                                        : nodimen;
                                int ii = i;
                                // The && stops lookups once one part has failed.
                                isValidate = isValidate && buildDimMemberGroup(
                                        () -> new QFilter("number", "=", dimNums.getRecord()[ii])
                                                .and(getQFilterByModelID()),
                                        () -> new QFilter("name", "=", temp)
                                                .or(new QFilter("number", "=", temp))
                                                .and(getQFilterByModelID()),
                                        entitys.getRecord()[ii], cell);
                            }
                        } else {
                            // A part count that differs from the dimension count is rejected as a
                            // whole.
                            isValidate = false;
                        }
                    } else {
                        isValidate = false;
                    }
                } else {
                    isValidate = false;
                }
            }

            // Rejected input is removed from both the cell model and the page, so no half-resolved
            // value stays visible.
            if (!isValidate) {
                cell.setValue(null);
                // 恢复成员值立即刷新
                mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
            } else {
                PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil
                        .findFloatDisplayPattern(getSpreadModel(), cell.getRow(), cell.getCol());
                // 0 means no display pattern, so each pattern is shifted by one: the first
                // constant becomes 1.
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                PositionInfo ps = getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
                // In an extended area the resolved text is pushed only for columns listed in the
                // area's ext float dimension info.
                if (!isExtArea || getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol()))
                    mergeInvokeUpdateValueCommands(
                            Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg(ordinal))));
                // A value with no resolved member is dropped, except in an extended area.
                if (cell.getMemberFromUserObject() == null && !isExtArea) {
                    cell.setValue(null);
                }
            }
            // Formulas starting with "acct" survive an emptied value; any other formula is removed
            // along with it.
            if (cell.getValue() == null && cell.getFormula() != null && !cell.getFormula().startsWith("acct")) {
                cell.setFormula(null);
            }
            if (isOnRowOrColSetting) {
                // ps is looked up from the member cell, while positionInfo with extend info takes
                // precedence for clearing.
                PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread, cell.getRow(), cell.getCol());
                if (positionInfo != null && positionInfo.getExtendInfo() != null)
                    collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(),
                            cell.getCol());
                else
                    collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(),
                            cell.getCol());
                cacheOrgNum();
                setMsgBack2Cell(cell.getRow(), cell.getCol(), null, false, true);
                // The negated leaf check is passed on, so cells are handled differently when the
                // new member is a non-leaf.
                boolean unleaf = FloatLogicImpl.checkCellIsUnLeaf(cell, result, null);
                if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                    List<Map<String, Object>> delcells = collectNeedToClearCell(
                            FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(), cell.getCol(),
                            false, !unleaf, true);
                    mergeInvokeUpdateValueCommands(delcells);
                } else {
                    List<Map<String, Object>> delcells = collectNeedToClearCell(
                            FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(), cell.getCol(), false,
                            !unleaf, true);
                    mergeInvokeUpdateValueCommands(delcells);
                }
                // Only cells found in a float position are added to the enum update index.
                if (ps != null)
                    updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(),
                            updateenumindex);
            }

        } else {// 行、列浮动
            // The loop runs once.
            do {
                if (positionInfo != null) {
                    BasePointInfo basePointInfo = getSpreadModel().getInAreaBasePosInfo(
                            isDirectHoriz() != null && isDirectHoriz() ? cell.getCol() : cell.getRow());
                    if (basePointInfo != null) {
                        // Message write-back applies only when every floated, non-sequence line is
                        // the MYCOMPANY dimension.
                        boolean isOnlyMCFloat = true;
                        for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                            if (!DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber()) && lineInfo.isFloated() && !lineInfo.isSeq()) {
                                isOnlyMCFloat = false;
                            }
                        }
                        if (isOnlyMCFloat && !cell.isMdDataDomain()) {
                            for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                                if (DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(lineInfo.getNumberfrom())) {
                                    TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(),
                                            cell.getCol(), null, false, false, positionInfo, basePointInfo);
                                    break;
                                }
                            }
                        }
                    }
                }
            } while (false);
            isOnRowOrColSetting = false;
            Variant val = cell.getVariant();
            // An emptied cell is pushed to the page so the old display is cleared.
            if (val.isNull() || val.isEmpty()) {
                mergeInvokeUpdateValueCommands(
                        Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
            }
        }
    }

    /**
     * 按维度与成员过滤条件查找唯一成员，并加入单元格
     * 
     * @param entityNum
     * @param cell
     */
    private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter,
                                        String entityNum, Cell cell) {
        // Exactly one dimension and exactly one member must match. Zero or several matches reject
        // the input. On rejection all members on the cell are cleared, not just this one.
        boolean isValidate = true;
        DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name",
                new QFilter[] { dimFilter.get() });
        if (dimDyna != null && dimDyna.length == 1) {
            DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
                    new QFilter[] { membFilter.get(), new QFilter("dimension.id", "=", dimDyna[0].get("id")) });
            if (membDyna != null && membDyna.length == 1) {
                IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
                IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
                // Members accumulate across calls, one per dimension of a multi-dimension input.
                cell.addDim2UserObject(memb);
            } else {
                isValidate = false;
                cell.clearMembersOfUserObject();
            }
        } else {
            isValidate = false;
            cell.clearMembersOfUserObject();
        }
        return isValidate;
    }

    /**
     * 设置是否为mock数据标记
     * 
     * @param isMock
     */
    protected void setMockCreateNewData(boolean isMock) {
        this.isMockCreateNewData = isMock;
    }

    protected boolean isMockCreateNewData() {
        return this.isMockCreateNewData;
    }

    @Override
    public TemplateModel getTemplateModel() {
        // Loaded once from the current tab model and then kept in the field.
        if (template == null) {
            this.template = getCurrentTabModel().getTemplateModel();
        }
        return template;
    }

    @Override
    public SpreadManager getSpreadModel() {
        if (spread == null) {
            this.spread = getCurrentTabModel().getSpreadModel();
            // The filter is initialized only when the spread is first taken from the tab model.
            this.initSpreadFilter(spread);
        }
        return spread;
    }

    protected ReportTabManager getReportTabInfoManager() {
        if (manager != null) {
            return manager;
        }
        manager = cacheService.getReportTabInfoManager();
        // A new, empty manager is not written to the cache until cacherReportTabManager runs.
        if (manager == null) {
            manager = new ReportTabManager();
        }
        return manager;
    }

    /**
     * 根据提供的postman进行页签组装
     * 
     * @param postman
     */
    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        // Tabs from any earlier postman are dropped first, so only this postman's pairs remain.
        getReportTabInfoManager().releaseAll();
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        int index = 0;
        for (Pair<Object, Object> e : postman.getPairs()) {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
                    names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e),
                    getLoadReportModelType());

            // 不按实体排序时，记录实体过滤
            if (!postman.isSortByEntity())
                tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
            // Report list ids are matched to pairs by position. Pairs beyond the end of the list
            // get no id.
            if (postman.getReportListId().size() > index) {
                tabInfo.setReportListId(postman.getReportListId().get(index));
            }

            // 按来源页面的选择还原页面视图
            if (getFormCustomParam("sourcepageselect") != null) {
                String select = (String) getFormCustomParam("sourcepageselect");
                if (StringUtils.isNotEmpty(select)) {
                    tabInfo.revertPageViewFromString(select);
                }
            }
            index++;
            getReportTabInfoManager().addReportTabInfo(tabInfo);
        }

        // The manager is cached once, after all tabs have been added.
        cacherReportTabManager();
    }

    @Override
    protected IDimMember initEntityMember(IDimension dim) {
        Map<String, Object> entityMap = getReportTabInfoManager().getCurrSelectReportTabInfo()
                .getFilterVal("bcm_entitymembertree");

        // Without an entity filter on the current tab, null is returned.
        if (entityMap != null) {
            return new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"),
                    (String) entityMap.get("name"), dim);
        }
        return null;
    }

    /**
     * 根据postman中的排序主键, 查询对应的数据（id/name/number）
     * 
     * @param postman
     * @return
     */
    private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
        Map<Object, DynamicObject> nameMap = new HashMap<>(16);
        // A set removes repeated keys, so each record is loaded once. With no pairs, nothing is
        // queried and the map is empty.
        Set<Object> ids = new HashSet<>();
        postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));

        if (!ids.isEmpty()) {
            String tmplSelector = "id,name,number";
            String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
            // The entity tree also loads leaf and parent fields; other forms load only id, name
            // and number.
            DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(),
                    "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector : tmplSelector,
                    new QFilter[] { new QFilter("id", "in", ids) });
            for (DynamicObject d : templates) {
                // Keys are the loaded ids, so lookups with querySortPrimaryPK succeed only when
                // both values have the same type.
                nameMap.put(d.get("id"), d);
            }
        }
        return nameMap;
    }

    /**
     * 缓存tab页签数据
     */
    protected void cacherReportTabManager() {
        cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
    }

    protected ReportTabInfo getReportTabInfo(String tabKey) {
        return getReportTabInfoManager().searchTab(tabKey);
    }

    /**
     * 重新生成当前页签模型
     * 
     * @param tabKey
     */
    private void initCurrentTabModel(String tabKey) {
        ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
        this.currTabModel = cacheService.getReportTabModel(tab);
        // The spread model is rebuilt for the newly selected tab.
        this.currTabModel.reInitSpreadModel();
    }

    protected ReportTabModel getCurrentTabModel() {
        if (currTabModel == null) {
            this.currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());
        }
        // The page cache is set again on every call, including when the model is already held.
        this.currTabModel.setPageCache(this.getPageCache());
        return currTabModel;
    }

    protected void resetCurrTabModel() {
        // Clearing the field and releasing the cache entry makes the next getCurrentTabModel load
        // a fresh model for this tab.
        currTabModel = null;
        cacheService.release(getCurrentReportTabInfo().getTabKey());
    }

    public ReportTabInfo getCurrentReportTabInfo() {
        return getReportTabInfoManager().getCurrSelectReportTabInfo();
    }

    /**
     * check multiview model's single cell permission
     */
    private boolean checkChangeFloatF7ByPerm(Cell cell) {
        // In adjust mode no float or data cell is blocked here.
        if (isAdjust()) {
            return false;
        }
        //check row or col right
        if (cell.isFloatMember()) {
            Map<Integer, Boolean> rcPerms;
            if (ThreadCache.get("rcPerms") == null) {
                rcPerms = new HashMap<>(128);
            } else {
                rcPerms = (Map<Integer, Boolean>) ThreadCache.get("rcPerms");
            }

            boolean ishasNoPermOrRead = false;
            // Permission is worked out per row when the spread's horizon value is 2 and per column
            // otherwise. The result is kept in the thread cache under "rcPerms", keyed by that row
            // or column index, so the row or column is scanned only once per thread.
            if (getSpreadModel().isHorizon() == 2) {
                if (rcPerms.get(cell.getRow()) == null) {
                    List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
                    if (row != null) {
                        ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null
                                || rc.getUserObject("r") != null);
                    }
                    rcPerms.put(cell.getRow(), ishasNoPermOrRead);
                    ThreadCache.put("rcPerms",rcPerms);
                } else {
                    ishasNoPermOrRead = rcPerms.get(cell.getRow());
                }
            } else {
                if (rcPerms.get(cell.getCol()) == null) {
                    List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
                    if (col != null) {
                        ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null
                                || rc.getUserObject("r") != null);
                    }
                    rcPerms.put(cell.getCol(), ishasNoPermOrRead);
                    ThreadCache.put("rcPerms",rcPerms);
                } else {
                    ishasNoPermOrRead = rcPerms.get(cell.getCol());
                }
            }

            // When any cell in the row or column carries a "p" or "r" marker, the cell's current
            // server value is pushed back to the client, which reverts the float F7 change, and
            // true blocks it.
            if (ishasNoPermOrRead) {
                //更新F7值-全局无权限
                List<Map<String, Object>> encryptCells = new ArrayList<>();
                Map<String, Object> valMap = new HashMap<>(16);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                encryptCells.add(valMap);
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), encryptCells);
            }
            return ishasNoPermOrRead;
        } else if (cell.isMdDataDomain()) {

            boolean ishasNoPermOrRead = false;
            // A cell with only the "p" marker is masked as "******" on the client. A cell with "r"
            // gets no client update but is still reported as blocked.
            if (cell.getUserObject("p") != null || cell.getUserObject("r") != null) {
                ishasNoPermOrRead = true;
                List<Map<String, Object>> encryptCells = new ArrayList<>();
                Map<String, Object> valMap = new HashMap<>(16);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                if (cell.getUserObject("r") == null) {
                    valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
                    encryptCells.add(valMap);
                    SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), getSpreadKey(), encryptCells);
                }
            }
            return ishasNoPermOrRead;
        }
        return false;
    }

    /**
     * 是否可以控制变动金额与单位切换
     */
    public boolean isChangeUnitType(Cell cell) {
        DataTypeEnum cellDataType = getCellDataType(cell);
        // 没有数据类型默认可控制
        return DataTypeEnum.DEFAULT == cellDataType
                || DataTypeEnum.CURRENCY == cellDataType;
    }

    /**
     * 子类重写
     */
    public void rptAdjustOffsetTemplateUpdateValue(Cell cell) {
    }

    /**
     * 子类重写
     */
    public void rptAdjustOffsetTemplateUpdateNullValue(Cell cell) {
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();
        // The action names debugAcct, lookBackgroundConfig, showDiff and upgradeMergeStatus are
        // the same as public methods of this class. Keep them in step when renaming.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "fetchCellInfo", "F9", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "debugAcct", "F12", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "forceReleaseMutex", "M", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "lookBackgroundConfig", "C", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "showDiff", "Z", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), "report", "upgradeMergeStatus", "U", true, true, true);
    }

    /**
     * 合并状态更新
     */
    public void upgradeMergeStatus() {
        // This runs only when the global parameter updateMergeStatus is on. Any failure becomes an
        // error notification instead of being thrown.
        if (ConfigServiceHelper.getGlobalBoolParam("updateMergeStatus")) {
            try {
                MergeControlDataUpgradeService mergeControlDataUpgradeService = new MergeControlDataUpgradeService();
                Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
                // Only the ids (p1) of the current Scenario, Year and Period are passed on.
                long scenarioId = currentReportCommonParam4Pair.get("Scenario").p1;
                long yearId = currentReportCommonParam4Pair.get("Year").p1;
                long periodId = currentReportCommonParam4Pair.get("Period").p1;
                mergeControlDataUpgradeService.updateMcData(getModelId(), scenarioId, yearId, periodId);
                getView().showSuccessNotification("MergeStatus Update Success");
            } catch (Exception e) {
                log.error("update merge status error");
                log.error(e);
                getView().showErrorNotification("MergeStatus Update error:" + e.getMessage());
            }
        }
    }

    /**
     * 打开单元格差异分析界面
     */
    public void showDiff() {
        Map<String, String> params = new HashMap<>(16);
        // The client is asked for the spread JSON. The params name showDiff as the method to
        // invoke with it.
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showDiff");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    /**
     * 查看单元格差异
     */
    public void showDiff(String json) {
        Map<String, Object> customs = new HashMap<>(16);
        customs.put("celldifference", ObjectSerialUtil.toByteSerialized(TemplateVerification.showManagerAndSpreadJsonDiff(json, getSpreadModel(), true)));
        customs.put("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
        // The template model is added only for templates saved by dimension.
        if (getTemplateModel().isSaveByDim()) {
            customs.put("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
        }
        getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_celldifference", ShowType.Floating, null, new CloseCallBack(this, "bcm_celldifference"), null, customs));
    }

    /**
     * 查看后台配置参数
     */
    public void lookBackgroundConfig() {
        // 查询后台配置参数
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_configsetting");
        param.setShowTitle(true);
        param.setCustomParam("isBackParam", "true");
        param.setCaption(ResManager.loadKDString("后台参数设置列表", "AbstractMultiReportPlugin_4", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // During a mock create no shortcut keys are registered and the linkquery visibility is
        // left as it was.
        if (!isMockCreateNewData()) {
            registSpreadShortcutKey();
            // linkquery is shown only for the RPT and CM applications.
            if (ModelUtil.queryApp(getView()) != ApplicationTypeEnum.RPT &&
                    ApplicationTypeEnum.CM != ModelUtil.queryApp(getView())) {
                getView().setVisible(false, new String[]{"linkquery"});
            } else {
                getView().setVisible(true, new String[]{"linkquery"});
            }
        }
    }

    public void debugAcct() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("bcm_formularegister");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(lsp);
    }

    protected Map<String, Object> getCellInfo() {
        //默认弹出提示框，不取扩展区信息
        return getCellInfo(false, false);
    }

    protected Map<String, Object> getCellInfo(boolean hideNotify, boolean supportExtInfo) {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        PositionInfo posInfo = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
        // Extension-area info takes priority when it is requested and the cell lies in an
        // extension area. Otherwise only multi-dimensional data cells give info.
        if (supportExtInfo && posInfo != null) {
            return SpreadMemberUtil.getExtCellInfo(getSpreadModel(), posInfo, getCurrentReportCommonParam("number"), cell, getModelId(), false);
        } else {
            if (cell != null && cell.isMdDataDomain()) {
                return SpreadMemberUtil.getCellInfo(getSpreadModel(), getCurrentReportCommonParam("number"), cell,
                        getModelId(), false);
            }
        }

        // Any other cell returns null, with a tip unless hideNotify is set.
        if (hideNotify) {
            return null;
        }

        getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                "AbstractMultiReportPlugin_5",
                "fi-bcm-formplugin", new Object[0]));
        return null;
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        // Pending clears and enum updates are applied only after an UPDATE_VALUE action.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            if (needToClearCell != null) {
                FloatLogicImpl.cacheClearDatas(getPageCache(), needToClearCell);
            }
            if (updateenumindex != null) {
                PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
                if (ps != null) {
                    FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
                }
            }
        }
    }

    private void handleCurrencyScale(Cell cell) {
        // Only numeric, non-empty data cells that are not float members are rounded.
        if (!cell.isMdDataDomain()) {
            return;
        }
        Variant val = cell.getVariant();
        if (val.isNull() || val.isEmpty()) {
            return;
        }
        if (!val.isNumeric()) {
            return;
        }
        if (cell.getUserObject("floatmember") != null && (boolean) cell.getUserObject("floatmember")){
            return;
        }
        DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, this.getPageCache(), getSpreadModel(), this.dataTypeMap);
        // Only DEFAULT and CURRENCY cells are rounded, the same rule as isChangeUnitType.
        if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
            return;
        }
        BigDecimal numVal = val.toBigDecimal();
        // The default is the field currencyScale, which starts at 2 and is refreshed only by the
        // extension path. Only the first account found can override it with its own configured
        // scale.
        int scale = this.currencyScale;
        List<String> accountnumber = new ArrayList<>();
        for (IDimMember account : cell.getUserObject().getMemberFromUserObject()) {
            if ("Account".equals(account.getDimension().getNumber())) {
                accountnumber.add(account.getNumber());
            }
        }
        // If the cell holds no Account member, the account number comes from the form's
        // bcm_accountmembertree field, when the form has one.
        if (accountnumber.isEmpty() && getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {//单元格中没有科目成员时，从表单上取科目编码
            String fieldAccountNumber = getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
            accountnumber.add(fieldAccountNumber);
        }
        Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
        if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null) {
            scale = accountList.get(accountnumber.get(0));
        }
        if (null != numVal) {
            numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
            cell.setValue(numVal);
        }
        // 按报表单位换算显示值
        int unit = getReportUnitInfo();
        if (0 != unit && null != numVal) {
            // Only the value sent to the client is scaled by the report unit. The cell keeps the
            // full rounded value. For example, with unit 3, 1234567.89 is shown as 1234.56789.
            // Dividing by a power of ten always gives a finite decimal, so divide without a
            // MathContext cannot throw here.
            numVal = numVal.divide(BigDecimal.TEN.pow(unit));
        }
        // Formula cells are rounded on the server but are not pushed to the client.
        if (!cell.hasFormula()) {
            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
        }
    }

    private boolean handleCurrencyScale4Ext(PositionInfo extPos, Cell updateCell) {
        // The dimension number of the edited column's head is cached per thread by area range and
        // column.
        String number = ThreadCache.get("HeadCol" + extPos.getOriginalAreaRange() + updateCell.getCol(), () -> getSpreadModel().getExtHeadCol2(updateCell.getRow(), updateCell.getCol()));
        boolean isUpdateAcct = DimTypesEnum.ACCOUNT.getNumber().equals(number);
        // Float member cells are left alone unless the Account column was edited. Even then, the
        // loop skips float member cells in the row.
        if (updateCell.getUserObject("floatmember") != null && (boolean) updateCell.getUserObject("floatmember") && !isUpdateAcct){
            return true;
        }
        List<Cell> row = new ArrayList<>(16);
        //如果修改的是科目，无论对哪一列进行数据格式的变更，都需要更新scale
        if (isUpdateAcct) {
            row = getEffectiveSheet().getRow(updateCell.getRow());
        } else {
            row.add(updateCell);
        }
        for (Cell cell : row) {
            if (isUpdateAcct && cell.getCol() == updateCell.getCol()) continue;
            Variant val = cell.getVariant();
            if (cell.getUserObject("floatmember") != null && (boolean) cell.getUserObject("floatmember")) continue;
            if (val.isNull() || val.isEmpty()) {
                continue;
            }
            if (!val.isNumeric() && !isUpdateAcct) {
                continue;
            }

            DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, this.getPageCache(), getSpreadModel(), this.dataTypeMap);
            if (dataType != DataTypeEnum.DEFAULT && dataType != DataTypeEnum.CURRENCY) {
                continue;
            }
            BigDecimal numVal = val.toBigDecimal();
            // The scenario and currency scale is refreshed for each cell. getCurrencyScale caches
            // it in the page cache, so this does not query again.
            currencyScale = getCurrencyScale();
            int scale = this.currencyScale;
            List<String> accountnumber = new ArrayList<>();
            Map<String, Integer> extHeadInfoColNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(extPos);

            if (extHeadInfoColNum2Indexs.containsKey(DimTypesEnum.ACCOUNT.getNumber())) {
                // The column index of the Account head is cached per thread by original area
                // range.
                int acctIndex = ThreadCache.get(extPos.getOriginalAreaRange(), () -> extHeadInfoColNum2Indexs.get(DimTypesEnum.ACCOUNT.getNumber()));
                if (getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject() != null) {
                    for (IDimMember account : getEffectiveSheet().getCell(cell.getRow(), acctIndex).getUserObject().getMemberFromUserObject()) {
                        if ("Account".equals(account.getDimension().getNumber())) {
                            accountnumber.add(account.getNumber());
                        }
                    }
                }
            }
            if (accountnumber.isEmpty() && getModel().getDataEntity().containsProperty("bcm_accountmembertree")) {//单元格中没有科目成员时，从表单上取科目编码
                String fieldAccountNumber = getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
                accountnumber.add(fieldAccountNumber);
            }
            Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
            if (!accountnumber.isEmpty() && accountList.get(accountnumber.get(0)) != null) {
                scale = accountList.get(accountnumber.get(0));
            }
            if (null != numVal) {
                numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
                cell.setValue(numVal);
            }
            // 按报表单位换算显示值
            int unit = getReportUnitInfo();
            if (0 != unit && null != numVal) {
                numVal = numVal.divide(BigDecimal.TEN.pow(unit));
            }

            this.mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
        }
        // This always returns true, including when the float member skip happens.
        return true;
    }

    /**
     * 取币种精度
     */
    protected int getCurrencyScale() {
        Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("number");
        String scenario = param.get(DimTypesEnum.SCENARIO).toString();
        String currency = param.get(DimTypesEnum.CURRENCY).toString();

        // EC is replaced by the currency of the current entity member in this model.
        if (currency.equals("EC")) {
            String entityNumber = getCurrentOrgInfo().p2;
            //实体币
            QFilter numberFilter = new QFilter("number", "=", entityNumber);
            DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id,number,currency", new QFilter[]{new QFilter("model", "=", getModelId()), numberFilter});
            currency = entity.getString("currency.number");
        }

        // DC is resolved only when the filter holds a Process member. Without one, the currency
        // stays "DC" and is looked up under that number.
        if (currency.equals("DC")) {
            //账套币
            String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                Pair<Long, String> currentOrg = getRealOrgInfo();
                Pair<String, String> transCurrency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), currentOrg.p1, bp, currency, 0L, 0L);
                currency = transCurrency.p2;
            }
        }


        // The page cache key is model id, scenario and currency joined by "|", for example
        // "42|S1|CNY".
        String scaleCache = getPageCache().get(String.join("|", "" + getModelId(), scenario, currency));
        if (StringUtils.isNotEmpty(scaleCache)) {
            return Integer.parseInt(scaleCache);
        }
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter scenarioFilter = new QFilter("number", "=", scenario);
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        // With no scale entry for the scenario and currency, 2 is used. That default is cached as
        // well, so a missing entry is not queried again on this page.
        int scale = 2;
        if (dimObj != null && dimObj.get("scale") != null) {
            scale = dimObj.getInt("scale");
        }
        getPageCache().put(String.join("|", "" + getModelId(), scenario, currency), String.valueOf(scale));

        return scale;
    }

    private static String[] entityNums = {"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree",
        "bcm_currencymembertree", "bcm_periodmembertree"};
    
    /**
     * These dimension types are passed to checkDimType before auto calculation.
     */
    private static DimTypesEnum[] CHECKDIMTYPS = new DimTypesEnum[] {DimTypesEnum.CHANGETYPE,DimTypesEnum.INTERCOMPANY, DimTypesEnum.DATASORT, DimTypesEnum.MYCOMPANY, DimTypesEnum.MULTIGAAP};

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Cell check marks are cleared on every click, including a close.
		clearCellMark4Chk(null);
		String itemKey = evt.getItemKey();
		// 执行任务界面点击关闭按钮时直接关闭页面
		if (getView().getEntityId().equals("bcm_executetask") && "btn_close".equals(itemKey)) {
			getView().close();
			return;
		}
		List<String> itemKeys = Lists.newArrayList("btn_commit", "btn_weaving", "btn_complete", "btn_back", "btn_allcomplete", "btn_allweaving", "btn_allcommit", "btn_allback", "btn_convert",
				"btn_datacollect", "btn_checkupchk", "btn_schemecollec", "btn_ybcarried", "btn_copyhis");
		// The period check gates only the listed items; save, calculate and export are not blocked
		// by a closed period.
		if (itemKeys.contains(itemKey)) {
			if (checkPeriodCanNotSave()) {
				getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
				return;
			}

		}
		// Both spans close before the switch runs, so they record only which item was clicked, not
		// how long handling took.
		try (MemSpanTrace span = MemSpanTrace.create("bcm_event_" + itemKey, "itemClick")) {
			try (TraceSpan ts = Tracer.create("bcm_event_" + itemKey, "itemClick")) {
				ts.addTag("itemClick", itemKey);
			}
		}
		String opName = "";
		String tasktype = getPageCache().get("tasktype");
		switch (itemKey) {
		case "btn_save":
			// Only a cached tasktype of "5" uses actionSaveNotFin; any other value, or none, takes
			// syncDataAndSave.
			if ("5".equals(tasktype)) {
				actionSaveNotFin();
			} else {
				syncDataAndSave();
			}
			break;
		case "btn_calculate":
			refresh();
			controlSpreadStyle(null);
			break;
		case "btn_datacollect":
			invokeDataCollectEvent();
			break;
		case "btn_complete":
			if (checkSelectTabIsSave()) {
				// With no report record yet, the flag "afsa_cmp" is left in the page cache and the
				// report is saved; complete() is not called on this path.
				if (getReportRecord(tasktype) == null) {
					getPageCache().put("afsa_cmp", "true");
					syncDataAndSave();
				} else {
					complete();
				}

			}
			break;
		case "btn_allcomplete":
			opName = ResManager.loadKDString("批量编制完成", "AbstractMultiReportPlugin_72", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--编制中、打回
			if (checkSelectTabIsSave()) {
				actionAllCompleteReport(new ReportStatusEnum[] { ReportStatusEnum.WEAVING, ReportStatusEnum.BACK }, ReportStatusEnum.COMPLETE);
				setRefreshListFlag();
			}
			break;
		case "btn_weaving":
			opName = ResManager.loadKDString("取消编制完成", "AbstractMultiReportPlugin_73", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--已完成
			actionWeavingReport("btn_weaving", null);
			setRefreshListFlag();
			setReportStausBar(null);
			// 解锁按钮联动
			SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
			controlSpreadStyle(null);
			break;
		case "btn_allweaving":
			opName = ResManager.loadKDString("批量取消编制完成", "AbstractMultiReportPlugin_74", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--已完成
			actionAllWeaving(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.WEAVING);
			setRefreshListFlag();
			setReportStausBar(null);
			controlSpreadStyle(null);
			break;
		case "btn_commit":
			// When CM037 is on, commit opens the description dialog and returns under
			// "commit_callback" instead of changing status here.
			Boolean isApprovalFlow = ConfigServiceHelper.getBoolParam(getModelId(), "CM037");
			if (isApprovalFlow) {
				actionCommitOrCallback("commit_callback");
			} else {
				opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin", new Object[0]);
				getPageCache().put("opName", opName);
				// status--编制完成
				actionCommitReport("btn_commit", null);
				setRefreshListFlag();
				setReportStausBar(null);
				controlSpreadStyle(null);
			}
			break;
		case "btn_allcommit":
			opName = ResManager.loadKDString("批量上报", "AbstractMultiReportPlugin_76", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--编制完成
			setRefreshListFlag();
			actionSetReportCommit(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.COMMIT);
			setReportStausBar(null);
			controlSpreadStyle(null);
			break;
		case "btn_back":
			Boolean isshowback = ConfigServiceHelper.getBoolParam(getModelId(), "CM037");
			if (isshowback) {
				// The member permission check runs on both branches before anything is sent back.
				checkMemberPerm();
				actionCommitOrCallback("sendback_callback");
			} else {
				checkMemberPerm();
				opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin", new Object[0]);
				getPageCache().put("opName", opName);
				// status--提交
				actionBackReport("btn_back", null);
				setRefreshListFlag();
				setReportStausBar(null);
				// 解锁按钮联动
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
				// 判断锁定该张模板
				controlSpreadStyle(null);
				// 打回后重新启用数据收集按钮
				setRPTEnable(true, "btn_datacollect");
			}
			break;
		case "btn_allback":
			checkMemberPerm();
			opName = ResManager.loadKDString("批量打回", "AbstractMultiReportPlugin_78", "fi-bcm-formplugin", new Object[0]);
			getPageCache().put("opName", opName);
			// status--提交
			actionAllBack(new ReportStatusEnum[] { ReportStatusEnum.COMMIT }, ReportStatusEnum.BACK);
			setRefreshListFlag();
			setReportStausBar(null);
			// 判断锁定该张模板
			controlSpreadStyle(null);
			break;
		case "btn_checkupchk":
			// With unsaved data and permission, the check waits for the "chkcheck_confirm" answer,
			// and the refresh flag is not set here.
			if (needAutoSave() && isHasPerm()) {
				showConfirm(ResManager.loadKDString("报表数据未保存，是否继续执行勾稽？", "AbstractMultiReportPlugin_267", "fi-bcm-formplugin", new Object[0]), "chkcheck_confirm");
				break;
			}
			actionCheckUpChk(true);
			setRefreshListFlag();
			break;
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_alltaskcompleted":
			TreeView tree0 = getControl("tasktree");
			Map<String, Object> focusnode0 = tree0.getTreeState().getFocusNode();
			// Nothing happens with no focused node or when the focused node's parentid is "0".
			if (focusnode0 != null && !"0".equals(focusnode0.get("parentid"))) {
				markTaskComplete(false);
			}
			break;
		case "btn_alltaskuncompleted":
			TreeView tree1 = getControl("tasktree");
			Map<String, Object> focusnode1 = tree1.getTreeState().getFocusNode();
			if (focusnode1 != null && !"0".equals(focusnode1.get("parentid"))) {
				markCancelTaskComplete(false);
			}
			break;
		// 点击维护浮动成员
		case "floatmember":
			floatMemberClickEvent();
			break;
		case "query_export":
		case "export":
			invokeExportEvent();
			break;
		case "export_pdf":
			invokeExportPDFEvent();
			break;
		case "btn_convert":
			if (isModified()) {
				showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[0]), "before_convert_change_confirm");
			} else {
				doConvert();
			}
			break;
		case "allclean":
			actionAllClean();
			break;
		case "btn_unit0":
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit7":
		case "btn_unit8":
			invokeUnitChangeClickEvent(itemKey);
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		// 关联总账
		case "linkgl":
			// 关联明细账
		case "linkdetailaccount":
			// 批量关联现金流量
		case "linkcashflow":
			linkData(itemKey);
			break;
		case "linkquery":
			linkData();
			break;
		// 取消浮动
		case "bar_txtfloat":
		case "bar_nullzerofloat":
		case "bar_floatarea":
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), false);
			break;
		case "bar_allfloat":
			// Only bar_allfloat passes true, then resets "isTop" in both the page cache and the
			// thread cache before refreshing.
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), true);
			getPageCache().put("isTop", "0");
			ThreadCache.put("isTop", "0");
			itemClickFresh();
			break;
		case "btn_showdim":
			// The toggle is also stored as the user's "isShowDim" preference.
			setDimVisible(true);
			saveUserSelect("isShowDim", true);
			break;
		case "btn_hidedim":
			setDimVisible(false);
			saveUserSelect("isShowDim", false);
			break;
		default:
			break;
		}
	}

	public void invokeDataCollectEvent() {
		// The value of model parameter isConInputWithOutDim is passed unchanged to every check
		// below.
		boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim");
		if (isBydimAndNotLeaf()) {
			return;
		}
		// The checks run left to right and stop at the first one that fails; this method then
		// returns without further messages.
		if (!(checkAtIsEntityInput(isConInputWithDim) && checkAtCurrency(isConInputWithDim) && checkAtProcess(isConInputWithDim) && checkAtUserDefine(isConInputWithDim)
				&& checkDimType(CHECKDIMTYPS, isConInputWithDim))) {
			return;
		}
		// 组织默认币报表流程状态为已提交或已归档时不允许公式取数
		if (checkECSubmitStatus()) {
			throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。", "AbstractMultiReportPlugin_201", "fi-bcm-formplugin", new Object[0]));
		}
		// 检查总账会计期间是否关闭
		Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");
		String error = null;
		try {
			// An exception from the ledger closing check stops collection, but a returned error
			// message only shows a tip and collection still continues.
			error = DataCollectUtils.checkGlBookClosing(getModelId(), (String) params.get(DimTypesEnum.ENTITY), (String) params.get(DimTypesEnum.SCENARIO),
					(String) params.get(DimTypesEnum.YEAR), (String) params.get(DimTypesEnum.PERIOD));
		} catch (KDBizException e) {
			getView().showTipNotification(e.getMessage());
			return;
		}
		if (error != null) {
			getView().showTipNotification(error);
		}
		// 判断当前报表在公式取数列表是否在执行中,若在执行中，那么就给出提示
		if (checkIsExcute()) {
			// 点击此处跳转
			List<MessageBoxLink> msgLinkList = new ArrayList<>();
			MessageBoxLink msgLink = new MessageBoxLink();
			msgLink.setText(ResManager.loadKDString("点击此处跳转", "AbstractMultiReportPlugin_208", "fi-bcm-formplugin", new Object[0]));
			msgLink.setValue("clickthis");
			msgLinkList.add(msgLink);
			// "#{0}" marks where the jump link from msgLinkList is placed in the message; the link
			// answers with "clickthis" under "datacollect_redirect".
			String msg = String.format(ResManager.loadKDString("当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。",
					"AbstractMultiReportPlugin_209", "fi-bcm-formplugin", new Object[0]), "#{0}");
			this.getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait, new ConfirmCallBackListener("datacollect_redirect", AbstractMultiReportPlugin.this));
			return;
		}
		// Same call the bar_allfloat toolbar item makes, done before collecting data.
		FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", getClientViewProxy(), true);
		actionDataCollect();
	}

	public void invokeUnitChangeClickEvent(String itemKey) {
		// "btn_unit" is 8 characters long, so the digit after it is the unit size: "btn_unit3"
		// gives 3. Only the btn_unit0/3/4/6/7/8 cases reach here, so the rest always parses.
		int newUnitSize = Integer.parseInt(itemKey.substring(8));
		int oldUnitSize = getReportUnitInfo();
		// Choosing the unit already in use does nothing: no redraw, no log entry.
		if (newUnitSize == oldUnitSize) {
			return;
		}
		// The new unit is stored on the sheet before the display change and the log entry run.
		getEffectiveSheet().putUserObject("dataunit", newUnitSize);
		// 显示单位变化
		this.changeDataUnitDisplay();
		this.writeDataUnitLog();
		// The old unit size is put in the page cache under "oldunitsize" before
		// invokeUnitChangeEvent is raised; keep this order.
		if (!getTemplateModel().isSaveByDim()) {
			Map<String, String> cache = new HashMap<>(2);
			cache.put("oldunitsize", oldUnitSize + "");
			getPageCache().put(cache);
			invokeUnitChangeEvent();
			cacheSpreadModel();
		} else {
			this.updateClientValuesWhenUnitChange();
			cacheSpreadModel();
		}

	}

	public void invokeExportEvent() {
		Map<String, Object> map = new HashMap<>(16);
		// The exported file is named after the template, and the log records its number and name.
		map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
		SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), "report", map);
		Object number = getTemplateModel().getNumber();
		Object name = getTemplateModel().getName();
		writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", new Object[0]),
				String.format(ResManager.loadKDString("%1$s %2$s,导出成功", "AbstractMultiReportPlugin_81", "fi-bcm-formplugin", new Object[0]), number, name));
	}

	/**
	 * 打开浮动成员维护界面
	 */
	private void floatMemberClickEvent() {
		SpreadManager spreadManager = getSpreadModel();
		if (checkHaveFloat(spreadManager)) {
			// 获取打开一级容器的参数组装
			FormShowParameter showParameter = new FormShowParameter();
			// 维护浮动成员时选中的区域
			String selectArea = this.getSelectorRect();
			String spread = toSerialSpreadModel(spreadManager);
			showParameter.setCustomParam("KEY_SPREAD_MODEL", spread);
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			showParameter.setCustomParam("selectarea", selectArea);
			showParameter.setFormId("bcm_floatmember_maintain");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setStatus(OperationStatus.ADDNEW);
			// The maintenance form's result comes back under "dimmemberadd"; model_number is
			// passed on from this form's own parameters.
			CloseCallBack closeCallBack = new CloseCallBack(this, "dimmemberadd");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCustomParam("model_number", getView().getFormShowParameter().getCustomParam("model_number"));
			getView().getFormShowParameter();
			getView().showForm(showParameter);
		} else {
			getView().showMessage(
					ResManager.loadKDString("当前报表不存在可以新增下级的浮动维度，无需维护浮动成员。", "AbstractMultiReportPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
	}

	public void setDimVisible(boolean isVisible) {
		// The show and hide buttons are always set opposite to each other.
		this.getView().setVisible(!isVisible, new String[]{"btn_showdim"});
		this.getView().setVisible(isVisible, new String[]{"btn_hidedim"});
		this.getView().setVisible(isVisible, new String[]{"fieldsetpanelap"});
		this.getView().setVisible(isVisible("isShowMore", false), new String[]{"show_less"});
		this.getView().setVisible(!isVisible("isShowMore", false), new String[]{"show_more"});
		// Hidden dimensions always hide the extra panel; otherwise the saved "isShowMore" choice,
		// false by default, decides.
		if(!isVisible){
			this.getView().setVisible(false, new String[]{"morefieldsetpanel"});
		}else{
			this.getView().setVisible(isVisible("isShowMore", false), new String[]{"morefieldsetpanel"});
		}
	}

	private void saveUserSelect(String key,boolean isVisible) {
		UserSelectModel userSelectModel = new UserSelectModel();
		// The saved config holds only this one key.
		Map<String, Object> configObj = new HashMap<>(2);
		configObj.put(key, isVisible);
		userSelectModel.setConfig(configObj);

		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		userSelectModel.setModel(String.valueOf(getModelId()));
		// Stored per model, application and current user, not per model alone.
		userSelectModel.setOnlyModel(false);
		userSelectModel.setApplication(application);
		userSelectModel.setModifier(RequestContext.get().getUserId());
		UserSelectUtil.savetUserSelect(userSelectModel);
	}

	/**
	 * Returns isShow when no record exists, the config is empty or the key is absent; a stored
	 * value must be a JSON boolean, because it is cast to Boolean.
	 */
	public boolean isVisible(String key, boolean isShow) {
		DynamicObject userSelect = queryUserSelect();
		if (userSelect == null) {
			return isShow;
		}
		String configJsonStr = userSelect.getString("config");
		if (StringUtils.isNotEmpty(configJsonStr)) {
			JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
			Object isShowMore = jsonObject.get(key);
			if (isShowMore != null) {
				return (Boolean) isShowMore;
			}
		}
		return isShow;
	}

	public DynamicObject queryUserSelect() {
		String selectFileds = "config";
		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		return UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), selectFileds, application);
	}

	private void actionCommitOrCallback(String actionId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_rptdescription");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, String> data = getDataMap();
		// The data map travels as a Base64 string in the "data" parameter; the dialog's close
		// returns under the given actionId.
		formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
		getView().showForm(formShowParameter);
	}

    private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

    public static final String SHORTCUT_RELEASE_MUTEX = "shift+m";

    public static final String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";

    private boolean isTip = true;

	protected void handleUpdateValueBeforeEvent(NotifyEvent e) {
		Cell cell = (Cell) e.getSource();
		if (isView() && template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
			// The tip is shown once per plugin instance. The cancel below still applies to every
			// edit.
			if (isTip) { // 提示一次
				getView().showTipNotification(ResManager.loadKDString("报表查询页面录入值或者删除的值不会保存。", "AbstractMultiReportPlugin_7", "fi-bcm-formplugin", new Object[0]));
				isTip = false;
			}
			if (!isCsl()) {
				e.setCancel(true);
			}
		}
		// This runs for every edit, including ones already cancelled above.
		checkAndFixHideMember(cell, true);

		if (cell.isMdDataDomain()) {
			Variant val = new Variant(e.getParam());
			DataTypeEnum celldt = getCellDataType(cell);
			// Text, enum and date cells skip the numeric and size checks.
			if (DataTypeEnum.TXT == celldt || DataTypeEnum.ENUMTP == celldt || DataTypeEnum.DATETP == celldt) {
				return;
			}
			if (!val.isNull() && !val.isNumeric()) {
				cell.setValue(null);
				e.setCancel(true);
				// Formula cells are cleared silently, and no rollback command is sent for them.
				if (!cell.hasFormula()) {
					String message = ResManager.loadKDString("不支持填入非数值内容!", "AbstractMultiSheetPlugin_33", "fi-bcm-formplugin", new Object[0]);
					// The rollback is sent on every rejection. The tip appears only for the first
					// one.
					showMessage(message, e, !unnum);
					unnum = true;
					rptAdjustOffsetTemplateUpdateNullValue(cell);
				}
				return;
			} else {
				// 限制值超长
				if (!isPassValue(e)) {
					e.setCancel(true);
					String message = ResManager.loadKDString("超过限制数值！", "AbstractMultiReportPlugin_9", "fi-bcm-formplugin", new Object[0]);
					showMessage(message, e, !overlimit);
					overlimit = true;
				}
			}
		} else {
			DataTypeEnum datatype = getCellDataType(cell);
			PositionInfo ps = getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
			if (ps != null && ps.getExtendInfo() != null) {
				if (DataTypeEnum.DEFAULT == datatype || DataTypeEnum.CURRENCY == datatype) {
					// Columns holding extension float dimensions accept non-numeric text.
					if (!getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol())) {
						Variant val = new Variant(e.getParam());
						if (!val.isNull() && !val.isNumeric()) {
							cell.setValue(null);
							e.setCancel(true);
							if (!cell.hasFormula()) {
								String message = ResManager.loadKDString("不支持填入非数值内容!", "AbstractMultiSheetPlugin_33", "fi-bcm-formplugin", new Object[0]);
								showMessage(message, e, !unnum);
								unnum = true;
							}
							return;
						}
					}
				}
			}
			// Dates are converted to OA date form only when the cell already holds a value.
			if (datatype == DataTypeEnum.DATETP && cell.getValue() != null) {
				Object param = e.getParam();
				String dateStr = param != null ? param.toString() : "";
				try {
					Date date = DateTimeUtils.parseStrDate(dateStr);
					dateStr = DateTimeUtils.convertToOADate(date);
				} catch (ParseException ex) {
					try {
						Date date = DateTimeUtils.parseStrDate2(dateStr);
						dateStr = DateTimeUtils.convertToOADate(date);
					} catch (ParseException ex2) {
						try {
							Date date = DateTimeUtils.parseStrDate3(dateStr);
							dateStr = DateTimeUtils.convertToOADate(date);
						} catch (ParseException ex3) {
							log.error(ex3);
						}
					}
				} finally {
					// This runs even when all three date formats fail to parse. In that case the
					// raw text, or an empty string for a null param, becomes the check param.
					e.setCheckParam(dateStr);
				}
			}
		}
	}

	protected boolean checkbyRedirectMembers(NotifyEvent e) {
		return false;
	}

	/**
	 * 弹出提示消息
	 */
	private void showMessage(String message, NotifyEvent e, boolean isShowTip) {
		Cell cell = (Cell) e.getSource();
		// 触发表格回退数据
		Map<String, Object> data = packedUpdateCellMap(cell.getRow(), cell.getCol(), null);
		// Writing null back to the cell makes the spread drop the rejected input.
		mergeInvokeUpdateValueCommands(Lists.newArrayList(data));
		if (isShowTip) {
			getView().showTipNotification(message);
		}
	}

	private boolean isPassValue(NotifyEvent e) {
		BigDecimal bd = checkUpdateCellValByUnit(e);
		int xsws = bd.scale();
		// A scale above 14 is cut to 10 places, rounded half up, before the range check. For
		// example, 0.123456789012345 (scale 15) becomes 0.1234567890, while a scale of 14 or less
		// is kept as it is.
		xsws = xsws > 14 ? 10 : xsws;
		bd = bd.setScale(xsws, RoundingMode.HALF_UP);
		// Only the integer range of a long is enforced. Any value above Long.MAX_VALUE or below
		// Long.MIN_VALUE after rounding is rejected.
		if (bd.compareTo(new BigDecimal(Long.MAX_VALUE)) > 0) {
			return false;
		} else
			if (bd.compareTo(new BigDecimal(Long.MIN_VALUE)) < 0) {
				return false;
			}
		return true;
	}

	/**
	 * 行列插入删除前的状态检查
	 */
	private void checkRowColCanDeal(final NotifyEvent e) {
		if (!isView() && !this.isOnlyReadTemplate()) {
			if (ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && checkPeriodCanNotSave()) {//NOSONAR
				getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52",
						"fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			if (reportStyleHandle.isCommitOrCompleteForReport()) {
				getView().showTipNotification(ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_16", "fi-bcm-business", new Object[0]));
				e.setCancel(true);
				return;
			}
			if (checkECSubmitStatus()) {
				getView().showTipNotification(
						ResManager.loadKDString("当前组织的报表流程状态为“已提交”或“已归档”，不可执行此操作。", "AbstractMultiReportPlugin_843", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Without save-by-dimension, no area, float or extension checks run and the spread
			// model is not cached.
			if (!getTemplateModel().isSaveByDim()) { // 不按维度保存时不做校验
				return;
			}
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			if (isInFixAreaRecord(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// Forbidden extension deletes are cancelled before cacheDeleteEXTIDs runs, so row ids
			// are cached only for deletes that go ahead.
			if (checkCanDelExtRC(excuteinfo)) {
				e.setCancel(true);
				return;
			}
			// A click inside an extension area returns here and skips the float-direction and
			// base-point checks below.
			if (isInExtAreaRecord(excuteinfo.getOperationdata())) {
				cacheDeleteEXTIDs(excuteinfo);
				return; // 点击在拓展区域内
			}
			if (!isClickOnFloatArea(excuteinfo.getOperationdata())) {
				getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiSheetPlugin_9", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// The reverse flag must be set before checkFloatAddOrDelRC, because adjustInsertIndex
			// reads isRev to decide whether to shift the insert position.
			excuteinfo.setRev(AutoFloatLogicImpl.isRev);
			if (checkFloatAddOrDelRC(e, excuteinfo)) {
				return;
			}
			// 缓存spread模板
			cacheSpreadModel();
		} else {
			getView().showTipNotification(ResManager.loadKDString("只读状态锁定。", "BizStatusServer_15", "fi-bcm-business", new Object[0]));
			e.setCancel(true);
		}
	}

	/**
	 * 拓展区域的列头行或全部行不允许删除。
	 */
	private boolean checkCanDelExtRC(AskExcuteInfo excuteinfo) {
		// A holder object is needed because the lambda cannot assign a local boolean.
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		List<Integer> selrows = excuteinfo.getOperationdata();
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position -> {
			if (position.getExtendInfo() == null) {
				return;
			}
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			// 区域上一行为拓展维列头行
			if (selrows.contains(rangemodel.getY_start() - 1)) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维列头行。", "AbstractMultiReportPlugin_259", "fi-bcm-formplugin", new Object[0]));
				// This return only leaves the lambda for the current area. The remaining areas are
				// still checked, and each may add its own tip.
				return;
			}
			boolean isAllExtDelete = true;
			for (int i = rangemodel.getY_start(); i <= rangemodel.getY_end(); i++) {
				isAllExtDelete = isAllExtDelete && selrows.contains(i);
				if (!isAllExtDelete) {
					break;
				}
			}
			if (isAllExtDelete) {
				record.ison = true;
				getView().showTipNotification(ResManager.loadKDString("不支持删除拓展维区域所有行。", "AbstractMultiReportPlugin_247", "fi-bcm-formplugin", new Object[0]));
			}
		});
		return record.ison;
	}

	/**
	 * 缓存需要删除的扩展行。
	 */
	private void cacheDeleteEXTIDs(AskExcuteInfo excuteinfo) {
		if (excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW) {
			Sheet sheet = getEffectiveSheet();
			Map<String, List<Long>> oriPos2DelRows = new HashMap<>(16);// 删除的行-原始位置
			String str = getPageCache().get("delExts");
			if (!StringUtils.isEmpty(str)) {
				// Ids cached by earlier deletes are merged in under the same original area range
				// key, not replaced.
				oriPos2DelRows = SerializationUtils.fromJsonString(str, Map.class);
			}
			for (PositionInfo pos : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if (pos.getExtendInfo() != null) {
					List<Integer> deleteRows = new ArrayList<>(16);
					RangeModel rangeModel = new RangeModel(pos.getAreaRange());
					excuteinfo.getOperationdata().forEach(p -> {
						if (rangeModel.getY_start() <= p && rangeModel.getY_end() >= p) {
							deleteRows.add(p);
						}
					});
					excuteinfo.getBatchOperationData().forEach(p -> {
						for (int i = 0; i < p.getSize(); i++) {
							// A batch entry covers getSize() rows starting at getOprtPosition().
							// For example, position 10 with size 3 gives rows 10, 11 and 12.
							int row = p.getOprtPosition() + i;
							if (rangeModel.getY_start() <= row && rangeModel.getY_end() >= row) {
								deleteRows.add(row);
							}
						}
					});
					List<Long> delRowIds = oriPos2DelRows.get(pos.getOriginalAreaRange());
					if (delRowIds == null) {
						delRowIds = new ArrayList<>(16);
					}
					for (Integer deleteRow : deleteRows) {
						List<Cell> cells = sheet.getRow(deleteRow, false);
						for (Cell cell : cells) {
							// Only the first cell in the row with a non-zero extension row id is
							// taken, and a row with none adds nothing.
							if (cell.getEXTROWPKID() != 0L) {
								delRowIds.add(cell.getEXTROWPKID());
								break;
							}
						}
					}
					oriPos2DelRows.put(pos.getOriginalAreaRange(), delRowIds);
				}
			}
			getPageCache().put("delExts", SerializationUtils.toJsonString(oriPos2DelRows));
		}
	}

	/**
	 * 处理点击浮动区域，浮动区域的插入删除行列
	 */
	private boolean checkFloatAddOrDelRC(NotifyEvent e, AskExcuteInfo excuteinfo) {
		// A null result means no float direction is set, so any row or column change is refused.
		if (isDirectHoriz() == null) {
			getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiReportPlugin_15", "fi-bcm-formplugin", new Object[0]));
			e.setCancel(true);
			return true;
		} else {
			boolean direct = isDirectHoriz();
			// 按照浮动模式和坐标位置判断
			if (((direct && excuteinfo.getOperation() == 0))) { // 横向时不允许操作行
				getView().showTipNotification(ResManager.loadKDString("横向罗列区域不能操作行。", "AbstractMultiReportPlugin_10", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
			} else if (!direct && excuteinfo.getOperation() == 1) { // 纵向时不允许操作列
				getView().showTipNotification(ResManager.loadKDString("纵向罗列区域不能操作列。", "AbstractMultiReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
			}
			List<MatchBaseInfo> matchbaseinfos = matchBasePositonWithOperationdata(direct, excuteinfo); // 依据坐标位置及维度模式匹配含动态基准行列
			if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
				matchbaseinfos.forEach(match -> {
					if (match.getBasepoint() != null) {
						// 如果只有一行, 则提示不能操作
						if (match.isOnlyOneRowCol) {
							getView().showTipNotification(String.format(ResManager.loadKDString("范围为%s的区域只有一行或者一列，不允许删除。", "AbstractMultiReportPlugin_12", "fi-bcm-formplugin",
									new Object[0]), match.getBasepoint().getDynaRange()));
							e.setCancel(true);
							getSpreadModel().getAreaManager().getDynaDelVal().clear();
							// This return leaves only the lambda for the current match. The cancel
							// takes effect through the isCancel check after the loop.
							return;
						} else {
							// 按维度权限禁止删除行
							match.getRowOrcols().forEach(rowcol -> {
								if (checkDelRowColByPerm(rowcol)) {
									e.setCancel(true);
									// The thread cache key keeps the permission tip to one per
									// match, however many rows are denied. It is cleared after
									// each match.
									if (ThreadCache.get("tipshow") == null) {
										ThreadCache.put("tipshow", 1);
										getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
									}
									return;
								}
							});
							ThreadCache.remove("tipshow");
							// 删除数据
							deleteOlapData(match);
						}
					}
				});
			}
			// Cancels raised inside the lambdas above are only acted on here.
			if (e.isCancel()) {
				return true;
			}
			if ((RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.INSERTROW == excuteinfo.getMethod())) {
				for (MatchBaseInfo match : matchbaseinfos) {
					if (match.getBasepoint() != null) {
						adjustInsertIndex(excuteinfo, match.getBasepoint().getDynaRange());
					}
				}

			}

			if (RowColExcuteEnum.DELETEROW == excuteinfo.getMethod() || RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) {
				for (MatchBaseInfo match : matchbaseinfos) {
					if (match.getBasepoint() != null) {
						RangeModel rm = new RangeModel(match.getBasepoint().getDynaRange());
						List<Integer> idx = new ArrayList<>();
						if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
							for (int i = rm.getX_start(); i <= rm.getX_end(); i++) {
								idx.add(i);
							}
						} else {
							for (int i = rm.getY_start(); i <= rm.getY_end(); i++) {
								idx.add(i);
							}
						}
						// Selecting every index of a base range is refused, which keeps at least
						// one row or column in the dynamic area.
						if (excuteinfo.getOperationdata().containsAll(idx)) {
							getView().showTipNotification(ResManager.loadKDString("请不要删除全部区域行/列。", "AbstractMultiReportPlugin_14", "fi-bcm-formplugin", new Object[0]));
							e.setCancel(true);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 插入位置为区域起始行列时，后移一格
	 */
	private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		if (excuteinfo.isRev()) {
			return;
		} else {
			if (RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
				return;
			}
			String startPoint = range.split(":")[0];
			int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
			// Only a single insert exactly at the area's first row or column is moved one step
			// into the area. Multi-position inserts are left unchanged.
			if (excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
				excuteinfo.getOperationdata().clear();
				excuteinfo.getOperationdata().add(start + 1);// 移动一格
			}
		}
	}

	/**
	 * 根据动态浮动逻辑，获取动态基准点。
	 *
	 * @param direct         横向判断
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
		// A list rebuilt by a byte serialization round trip is handed on in place of the list held
		// by excuteinfo.
		List<Integer> operationdata = (List<Integer>) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return matchBasePositonWithOperationdata(direct, operationdata, excuteinfo);
	}

    private List<String> dimensionsList = new ArrayList<>();

    private List<String> rowAndCellList = new ArrayList<>();

    public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";

    private AppCacheMutexRequestService appCacheMutexRequestService;

    private boolean isSyncSaveUpdate = false;

    private static final String PERMRCKEYS = "rcPerms";

    private String filterDimensinInfo = null;

    @Override
    public String getCommonFilterDimensionInfo() {
        if(filterDimensinInfo==null){
            filterDimensinInfo = getPageCache().get("FilterDimensinInfo");
        }
        return filterDimensinInfo;
    }

    @Override
    public String getModelNumber() {
        return QueryDimensionServiceHelper.getModelNumber(getTemplateModel().getModelId());
    }

    @Override
    protected long getTemplateId() {
        return getTemplateModel().getId();
    }

    /**
     * Set from getModelId each time the analytics page is opened.
     */
    protected long modelId = 0;

    //跳转到数据选择方案主界面
    private void openAnalyticsPage(String type) {
        modelId = getModelId();
        // The permission check is outside the try block, so its failure is not turned into a tip
        // notification.
        QueryAnalysisPermHelper.checkMenuPerm(modelId, getBizAppId());

        Map<String, List<String>> selectDimMemberInfoMap = new LinkedHashMap<>(16);
        Map<String, String> commonMemberMap = new HashMap<>(16);
        Set<String> rowDims = new HashSet<>(16);
        try {
            //收集选中单元格的维度成员信息
            AnalyticsSolutionHelper.collectCellDimMember(modelId, getCurrentReportCommonParam("number",true), getSpreadModel(),
                    getSpreadSelector(), selectDimMemberInfoMap, commonMemberMap, rowDims);
            DynamicObject solution = AnalyticsSolutionHelper.buildSolution(getModelId(), getUserId(), selectDimMemberInfoMap, commonMemberMap, rowDims, type);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", getModelId());
            long schemeId = getSchemeId();
            showParameter.setCustomParam("schemeId", schemeId);
            // The solution is passed in byte-serialized form, not as the object itself.
            showParameter.setCustomParam("solutionSerial", toByteSerialized(solution));
            showParameter.setCustomParam("type", type);
            // Only org-based types ask the target page to open its first org.
            if ("ORG".equals(type) || "ORG_PERIOD".equals(type) || "ORG_YEAR".equals(type) ||"ORG_YEAR_PERIOD".equals(type))
                showParameter.setCustomParam("openFirstOrg", "open");
            showParameter.setCustomParam("open_from_report", true);
            showParameter.setFormId("bcm_analyticssolutiondata");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        } catch (Exception e) {
            getView().showTipNotification(e.getMessage());
        }


    }

    protected long getSchemeId() {
        long schemeId = 0L;
        // The cslscheme form parameter wins over the schemeId show parameter; the result is 0 when
        // neither is set.
        if (getFormCustomParam("cslscheme") != null) {
            schemeId =  LongUtil.toLong(getFormCustomParam("cslscheme").toString());
        } else if (getView().getFormShowParameter().getCustomParam("schemeId") != null) {
            schemeId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("schemeId").toString());
        }
        return schemeId;
    }

    private Map<String, ArrayList<Object>> getlogMessageMap() {

        Map<String, ArrayList<Object>> result = new HashMap<>(16);

        ArrayList<Object> list = new ArrayList<Object>();
        list.add(getCurrentOrgInfo().p2);

        list.add(getTemplateModel().getNumber());
        list.add(getTemplateModel().getName());

        // Keyed by the runtime class name, so each subclass logs under its own key.
        result.put(this.getClass().getName(),list);


        return result;
    }

    /**
     * Defaults to false; subclasses override it.
     */
    protected boolean noEntity() {
        return false;
    }

    private DynamicObjectCollection getLastYear(long yearId)
    {
        QFilter modelqfilter = new QFilter("model", "=", getModelId());
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[] { new QFilter("id", "=", yearId) });
        // Takes the nearest earlier year by dseq: rows before this year, FY-numbered members of
        // this model only, dseq descending, one row. The collection is empty when no earlier year
        // exists.
        QFilter seqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
        QFilter numberqf=new QFilter("number","like","FY%");
        return QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[] { seqfilter, modelqfilter,numberqf }, "dseq desc", 1);
    }

    //执行公式
    public void execcalculate() {
        // Unsaved edits stop the run first, then a closed period, then a submitted or archived
        // consolidation flow; the rule runs only when all three pass.
        if (this.isModified()) {
            getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请先保存后再执行报表计算。",
                    "AbstractMultiReportPlugin_821", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("期间管理状态未开启或已关闭，不能执行报表计算。",
                    "AbstractMultiReportPlugin_838", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (checkECSubmitStatus()){
            getView().showTipNotification(ResManager.loadKDString("智能合并流程状态已提交或已归档，不能执行报表计算。",
                    "AbstractMultiReportPlugin_839", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        this.execBizRule(ExecBizRuleActionEnum.CALCULATE.getValue(), false);

        // Subclass hook that reloads the view after calculation; it is empty here.
        itemClickFresh();
    }

    protected void itemClickFresh() {

    }

    public void onekeymerge() {
        Map<String, Object> cellInfo = this.getCellInfo();
        // Nothing happens when no cell info can be obtained.
        if (cellInfo == null) return;
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    public void fetchCellInfo() {
        Map<String, Object> cellInfo = this.getCellInfo(false, true);
        if (cellInfo == null) return;
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setCaption(ResManager.loadKDString("维度及字段信息","AbstractMultiReportPlugin_248","fi-bcm-formplugin",new Object[0]));
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        // infoText must be present in the cell info.
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);
    }

    public void linkExtData() {

        // Accepts exactly one cell: the start and end rows match and the start and end columns
        // match.
        if (getSelectorStartRow() == getSpreadSelector().getEndRow()
                && getSpreadSelector().getStartCol() == getSpreadSelector().getEndCol()) {
            Map<String, Object> cellInfo = this.getCellInfo();
            if (cellInfo == null) return;
            Long modelID = this.getModelId();
            Map<String, String> selectCellDimMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            // For adjustment processes, the entity is replaced with the child entity derived from
            // the current org id before the lookup.
            if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(), LinkExtDataUtil.parent2ChildEntity(modelID, orgPair.p1));
            }
            // EC and DC, in any case, are resolved to the org's actual currency through the DC
            // conversion.
            if (selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("EC")
                    || selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("DC")) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                Pair<String, String> currencyPair = TransMemberUtil.transOrgAndCurbyOrgId(MemberReader.findModelNumberById(modelID), orgPair.p1, selectCellDimMap.get(DimTypesEnum.PROCESS.getNumber()), "DC", 0L, 0L);
                selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), currencyPair.p2);
            }

            // Built after the entity and currency substitutions, so the lookup and the list both
            // use the resolved members.
            String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, getModelId());

            //判断单元格是否有拓展数据
            if (LinkExtDataUtil.existExtData(dimStr, modelID)) {
                //打开拓展数据列表
                ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, selectCellDimMap, dimStr);
                getView().showForm(parameter);

            } else {
                getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
        }

    }

    protected void afterSwitchChangeValue(boolean addTabListener) {

    }

    private void cacheOrgNum(){
        // Stored once per thread; later calls keep the first org number even if the org changes.
        if(!ThreadCache.exists("orgnum"))
            ThreadCache.put("orgnum",getRealOrgInfo().p2);
    }

    protected String getReportMsgForLog(){
        Map<DimTypesEnum, Object> commonNumParams = this.getCurrentReportCommonParam("number");
        String yearNum = (String) commonNumParams.get(DimTypesEnum.YEAR );
        String periodNum = (String) commonNumParams.get(DimTypesEnum.PERIOD );
        String orgNum = (String) commonNumParams.get(DimTypesEnum.ENTITY);
        // %1s is a minimum width of one, not a position, so the values appear in the order given:
        // year,period,org,templateNumber templateName.
        return String.format("%1s,%2s,%3s,%4s %5s",yearNum,periodNum,orgNum,getTemplateModel().getNumber(),getTemplateModel().getName());
    }
    
    @Override
    protected void afterRefreshData() {
        super.afterRefreshData();
        // Runs after the parent refresh so that it converts the freshly loaded cell values.
        this.convertDateTypeCell();
    }

    private void convertDateTypeCell() {
        this.getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                Object cellVlue = cell.getValue();
                DataTypeEnum cellDataType = getCellDataType(cell,true);
                if (cellVlue != null && DataTypeEnum.DATETP == cellDataType
                        && !cellVlue.toString().contains("OADate")) {
                    try {
                        Date date = DateTimeUtils.parseStrDate(cellVlue.toString());
                        DataTypeEnum oricelltype = getCellDataType(cell);
                        // Enum-typed cells get a yyyy-MM-dd text; all other date cells get an
                        // OADate value. If parsing fails, the cell keeps its original value.
                        if(DataTypeEnum.ENUMTP == oricelltype){
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            cellVlue = dateFormat.format(date);
                        }else{
                            cellVlue = DateTimeUtils.convertToOADate(date);
                        }
                        cell.setValue(cellVlue);
                    }catch (Exception e){}
                }
            }
        });
    }

    @Override
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier(){
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        // Year, period and scenario must all be present in the common parameters, since each one
        // is converted with toString.
        return new PeriodRelaMembSupplier(getModelNumber(), map.get(DimTypesEnum.YEAR).toString(),
                map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString());
    }

    /**
     * 批量设置编辑的只读状态
     */
    public void setRPTEnable(Boolean value, String... ctlKeys) {
        Map<String, Object> enableMap = new HashMap<>();
        enableMap.put("policy","");
        enableMap.put("enable",value);
        enableMap.put("keys",ctlKeys);
        // Sends one setEnable action that covers all the given keys at once.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("setEnable", enableMap);
    }

    private static class ClickOnFloatRecord {
        private Boolean ison=false;
    }

    /**
     * 悬浮组建匹配单元格的数据源信息
     */


    public static class MatchBaseInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        private BasePointInfo basepoint; //基准点
        private PositionInfo positioninfo;//字段的定位


        private List<Integer> rowOrcols = new ArrayList<>();//同一行或同一列的单元格
        /**
         * Neither constructor sets this flag; it stays false until setOnlyOneRowCol is called.
         */
        private boolean isOnlyOneRowCol = false;
        public MatchBaseInfo(PositionInfo positioninfo,BasePointInfo basepoint,List<Integer> rowOrcols){
            this.positioninfo = positioninfo;
            this.setBasepoint(basepoint);
            this.rowOrcols = rowOrcols;
        }

        /**
         * Builds an instance with no base point; only the field position and the row or column
         * indices are kept.
         */
        public MatchBaseInfo(PositionInfo positioninfo,List<Integer> rowOrcols){
            this.positioninfo = positioninfo;
            this.setBasepoint(null);
            this.rowOrcols = rowOrcols;
        }


        public PositionInfo getPositioninfo() {
            return positioninfo;
        }

        public void setPositioninfo(PositionInfo positioninfo) {
            this.positioninfo = positioninfo;
        }

        public BasePointInfo getBasepoint() {
            return basepoint;
        }

        public final void setBasepoint(BasePointInfo basepoint) {
            this.basepoint = basepoint;
        }

        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }

        public void setRowOrcols(List<Integer> rowOrcols) {
            this.rowOrcols = rowOrcols;
        }

        public boolean isOnlyOneRowCol() {
            return isOnlyOneRowCol;
        }

        public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
            this.isOnlyOneRowCol = isOnlyOneRowCol;
        }
    }

    /**
     * 整表清除回调
     */
    protected void callBackAllClean() {
        String orgNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        String yearName = null;
        String periodName = null;
        String templateNumber = (String) this.getTemplateModel().get("number");
        String templateName = (String) this.getTemplateModel().get("name");
        // The YEAR name may come back as a per-language map rather than a String; the failed cast
        // is caught and the map is resolved through getCommonLocaleName. yearName is still null at
        // that point, so the fallback starts from null.
        try {
            yearName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
        } catch (Throwable ex) {
            Map<String, Object> yearMap = (Map<String, Object> )getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
            yearName = getCommonLocaleName(yearName, yearMap);
        }
        try {
            periodName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
        } catch (Throwable ex) {
            Map<String, Object> periodMap = (Map<String, Object> )getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
            periodName = getCommonLocaleName(periodName, periodMap);
        }

        //清除界面
        getEffectiveSheet().iteratorCells(cell -> {
            if (ReportSpecialVariableUtil.isAllowClearCellVaue(cell)){
                cell.setValue(null);
            }
        });
        // Record deletion, extension-area clearing and the save share one transaction. Any failure
        // rolls all of them back and is rethrown with org, year, period and template in the
        // message; %7$s prints the exception's toString.
        try (TXHandle tx = TX.required()) {
            try {
                // 删除报表记录
                DynamicObject report = queryReportRecord(commonFilterMap(), "id");
                if (report != null) {
                    beforeDelReport(report);
                    String msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
                    writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_121", "fi-bcm-formplugin", new Object[0]),msg);
                }
                // 清除拓展数据区域数据
                ExtDataHandleService service = new ExtDataHandleService();
                service.clearExtData(getSpreadModel(),  MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier());
                // A disabled extension data model only produces a tip; clearing carries on.
                if (!service.getMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作。", "AbstractMultiReportPlugin_823", "fi-bcm-formplugin",new Object[0]),
                            String.join("、", service.getMessage().keySet()), String.join("、", service.getMessage().values()));
                    getView().showTipNotification(logs);
                }
                if (!service.getMergeMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%s拓展数据区域的数据只能在下级单体公司上清除。", "AbstractMultiReportPlugin_824", "fi-bcm-formplugin", new Object[0]),
                            String.join("、", service.getMergeMessage()));
                    getView().showTipNotification(logs);
                    // This return leaves the whole method, not just the try block: the save, rule
                    // execution, reload and success message are all skipped, and the transaction
                    // is not marked for rollback on this path.
                    return;
                }
                // 保存清空后的数据
                VerifyResult vr =
                    MDDataHandleService.save(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier(),(IRelaMembSupplier) getPeriodRelaMembSupplier());
                // Validation problems are shown but do not roll back the save.
                if (vr != null && !vr.isEmpty()) {
                    this.getView().showErrorNotification(vr.toString());
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,清除失败！%7$s","AbstractMultiReportPlugin_122","fi-bcm-formplugin", new Object[0]),orgNumber,orgName,yearName,periodName,templateNumber, templateName,e));
            }
        }

        // Set only while the post-clean steps (converted-data clearing, rule execution, reload)
        // run, and cleared again after the tab info is cached.
        inAllClean = true;
        boolean isRemoveDif = false;
        // Converted data is cleared only in edit mode and only when the PROCESS filter member is
        // IRpt or CS. The same flag is passed to the ALLCLEAN rule run.
        if(!isView()){
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if(StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))){
                isRemoveDif = true;
            }
        }
        if(isRemoveDif){
            saveCvtData2Null();
        }
        execBizRule(ExecBizRuleActionEnum.ALLCLEAN.getValue(), isRemoveDif);
        // The filter and shortcut selection are stored before loadSpread rebuilds the spread, so
        // the order matters.
        rememberPageViewDimFilter();
        Object shortcutSelect = getModel().getValue("shortcut_select");
        if (shortcutSelect != null){
            ThreadCache.put("shortcut_select_callclean", shortcutSelect);
        }
        this.loadSpread();
        this.setRefreshListFlag();

        // 重置报表列表的修改信息
        getCurrentReportTabInfo().setReportListModifier(0L);
        getCurrentReportTabInfo().setReportListModifytime(null);
        getCurrentReportTabInfo().setReportListId(0L);
        this.cacherReportTabManager();
        inAllClean = false;
        getView().showSuccessNotification(
            ResManager.loadKDString("清除成功！", "AbstractMultiReportPlugin_123", "fi-bcm-formplugin", new Object[0]));
        // Shown as an extra notice when the model has the lock measure, since locked combinations
        // keep their data.
        if(OlapServiceHelper.checkMeasure(getModelNumber(), FacTabFieldDefEnum.FIELD_LOCK.getField())){
        	getView().showSuccessNotification(
            	    ResManager.loadKDString("当前体系已开启了报表上报数据锁定功能，已锁定的维度组合数据不会被清除。", "AbstractMultiReportPlugin_034_2024", "fi-bcm-formplugin", new Object[0]));
        }
        writeLog(
            ResManager.loadKDString("整表清除", "AbstractMultiReportPlugin_124", "fi-bcm-formplugin", new Object[0]),
            String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,整表清除成功",
            	"AbstractMultiReportPlugin_125", "fi-bcm-formplugin", new Object[0]), orgNumber,orgName,yearName,periodName, templateNumber, templateName));
    }

    /**
     * 获取国际化语言的名称
     */
    private static String getCommonLocaleName(String name, Map<String, Object> nameMap) {
        // Lookup order: the current language tag as is, then with '-' replaced by '_', for zh_CN,
        // zh_TW and en_US only. Any other language falls straight through to the default
        // language's '_' form. Yields "" when no key matches. Any exception, such as a null map,
        // is logged and the incoming name is returned unchanged.
        try {
            if (Lang.zh_CN.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())){
                name = nameMap.get(Lang.zh_CN.getLangTag()) != null ? nameMap.get(Lang.zh_CN.getLangTag()).toString() : "";
                if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                    name = nameMap.get(Lang.zh_CN.getLangTag().replace("-","_")) != null ? nameMap.get(Lang.zh_CN.getLangTag().replace("-","_")).toString() : "";
                }
            }else if (Lang.zh_TW.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())){
                name = nameMap.get(Lang.zh_TW.getLangTag()) != null ? nameMap.get(Lang.zh_TW.getLangTag()).toString() : "";
                if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                    name = nameMap.get(Lang.zh_TW.getLangTag().replace("-","_")) != null ? nameMap.get(Lang.zh_TW.getLangTag().replace("-","_")).toString() : "";
                }
            }else if (Lang.en_US.getLangTag().equalsIgnoreCase(Lang.get().getLangTag())){
                name = nameMap.get(Lang.en_US.getLangTag()) != null ? nameMap.get(Lang.en_US.getLangTag()).toString() : "";
                if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                    name = nameMap.get(Lang.en_US.getLangTag().replace("-","_")) != null ? nameMap.get(Lang.en_US.getLangTag().replace("-","_")).toString() : "";
                }
            }
            if (org.apache.commons.lang3.StringUtils.isEmpty(name)) {
                name = nameMap.get(Lang.defaultLang().getLangTag().replace("-","_")) != null ? nameMap.get(Lang.defaultLang().getLangTag().replace("-","_")).toString() : "";
            }
        } catch (Exception e) {
            log.error(e);
        }
        return name;
    }

    /**
     * 删除报表记录前的操作
     */
    protected void beforeDelReport(DynamicObject report) {

    }

    /**
     * 合计前需要先执行的汇总规则
     */
    protected void execAggRule2ATTotal() {

    }

    /**
     * 清空已转换的数据
     */
    protected void saveCvtData2Null() {

    }

    /**
     * 给单元格填充提示
     */
    protected boolean setMsgBack2Cell(int r, int c, String entitynumber, boolean noUpdateSeq, boolean isnewMem) {
        // The last two arguments are always null from this entry point.
        return TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), r, c, entitynumber, noUpdateSeq,
            isnewMem, null, null);
    }

    /**
     * 判断当前组织是否有正在执行的获取数
     */
    private boolean checkIsExcute() {
        Long templateId = getTemplateId();
        Long orgId = getCurrentOrgInfo().p1;
        String modelnumber = getModelNumber();
        Long modelId = getModelId();
        Map<String, String> mapViewPoint = getMapViewPoint();
        boolean hasdim = getTemplateModel().isSaveByDim();
        SpreadManager sm = getSpreadModel();
        QFBuilder qfBuilder = new QFBuilder();
        // Existence check keyed on model, scenario, year, period, base org and template. A record
        // that is EXCUTING or READY counts as running.
        OrgDCContext dcContext = creatOrgDCContext(templateId, orgId, modelnumber, modelId, mapViewPoint, hasdim, sm);
        qfBuilder.add("model", "=", dcContext.getModelId());
        qfBuilder.add("scenario", "=", dcContext.getScenarioId());
        qfBuilder.add("fy", "=", dcContext.getFyId());
        qfBuilder.add("period", "=", dcContext.getPeriodId());
        qfBuilder.add("org", "=", dcContext.getBaseOrgId());
        qfBuilder.add("template.id", "=", getTemplateId());
        qfBuilder.add("collectstatus", "in",
                Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        Boolean isExist = QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
        return isExist;
    }

    private OrgDCContext creatOrgDCContext(Long templateId, Long orgId, String modelnumber, Long modelId,
            Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);
        OrgDCContext dcContext =
                new OrgDCContext(SimpleItem.newOne(modelId, modelnumber), SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
                        SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
                        SimpleItem.newOne(org.getId(), org.getNumber()));
        // The collect record is keyed by the base entity member, not the org id taken from the
        // tab.
        dcContext.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId)); // 使用基础组织
        dcContext.setHasDim(hasdim);
        dcContext.setSpreadManager(sm);
        // Only the current template is registered, with the tab's viewpoint as its member map.
        Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
        comMemMaps.put(templateId, mapViewPoint);
        dcContext.setComMemMaps(comMemMaps);
        dcContext.setAllExcuteTempIds(Collections.singletonList(templateId));
        return dcContext;
    }

    private void loadSpread() {
        template = getCurrentTabModel().getTemplateModel();
        List<Cell> cells = new ArrayList<Cell>(16);
        DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(this.template, getCurrentOrgInfo().p1);
        // spread is reset so the layout is always rebuilt from the template's rpt data. The
        // my-template formulas and locks are applied only when isSupportNewMytemplate is on.
        spread = null;
        String json = null;
        if (spread == null) {
            spread = JsonSerializerUtil.toSpreadManager(this.template.getRptData());
                if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSupportNewMytemplate")) {
                    cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(spread, template.getModelId(), template.getId(),
                            getCurrentOrgInfo().p1, true);
                }

        }
        if (StringUtils.isEmpty(json)) {
            json = template.getRptSpreadJson();
                if (ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isSupportNewMytemplate")) {
                    // 根据模板公式更新json中的公式
                    json = TempFormulaUtil.dealSpreadJson(cells, spread.getBook().getSheet(0).getSheetName(), json);
                }
        }
        // 有自定义报表，优先展示自定义报表数据及spreadjson
        if (orgTmp != null) {
            if (StringUtils.isEmpty(orgTmp.getString("data"))) {
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(this.template.getRptData());
                    cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(), template.getId(),
                            getCurrentOrgInfo().p1, true);
                    json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(),
                            this.template.getRptSpreadJson());
                
                spread = sm;
            } else {
                json = orgTmp.getString("spreadjson");
                spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
            }
            // 移除取数公式
            json = TempFormulaUtil.removeAccFormula(spread, json);
        } else {
            // 按维度保存的模板，根据收集的公式更新表格模型和spreadjson
            if (template.isSaveByDim()) {
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(this.template.getRptData());
                    if (ConfigServiceHelper.getBoolParam(Long
                            .valueOf(modelId), "isSupportNewMytemplate")) {
                        cells = SpecialCalLogic.loadMyTemplateFormulasAndLocks(sm, template.getModelId(),
                                template.getId(), getCurrentOrgInfo().p1, true);
                        json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(),
                                this.template.getRptSpreadJson());
                    }
                // For save-by-dimension templates, collected formulas replace both the model and
                // the json. A null table keeps the spread built above.
                Table collectFormulas = TempFormulaUtil.collectFormulas(template, sm, getCurrentOrgInfo().p1);
                if (collectFormulas != null) {
                    // 包含 data 与 spreadjson
                    Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(collectFormulas,
                            sm, this.template.getRptSpreadJson());
                    json = managerAndSpreadJson.get("spreadjson");
                    spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));
                }
            }
        }
        // Filters are initialised and the spread, template and tab model cached before loadReport,
        // which reads the cached state.
        initSpreadFilter(spread);
        // 缓存表格模型
        cacheSpreadModel(spread);
        cacheTemplateModel(template);
        this.getCurrentTabModel().setSpreadJson(json, spread);
        //缓存当前report tab的数据和状态
        this.cacheCurrentTabModel();
        loadReport();
    }

    protected void actionRefresh() {
        refreshReport();
        // Unit conversion is applied only when a non-zero report unit is set; client values are
        // pushed last.
        if (this.getReportUnitInfo() != 0) {
            this.changeDataUnitDisplay();
        }
        updateClientSpreadValues();
    }

    /**
     * @param action 操作名称
     */
    public boolean saveData(final String action) {
        String message = "";
        try (TXHandle tx = TX.required()) {
            try {
                // The sheet model is shrunk before reading it for the save.
                getEffectiveSheet().shrinkSheetModel(false);
                SpreadManager sm = getSpreadModel();
                // When the template restricts the viewpoint range for the entity tree, org
                // relations are resolved within that range instead of the full org tree.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
            	VerifyResult vr = null;
            	if(isInner) {// 使用视点范围内的组织关系
            		OrgRelaMembSupplier viewpointSupplier =getViewpointOrgRelaMembSupplier();
            		vr = MDDataHandleService.save(sm, getModelNumber(), (IRelaMembSupplier) viewpointSupplier, getOrgTranECSupplier(),(IRelaMembSupplier) getPeriodRelaMembSupplier());
            	}else {
            		vr = MDDataHandleService.save(sm, getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier(),(IRelaMembSupplier) getPeriodRelaMembSupplier());
            	}
            	if (vr != null && !vr.isEmpty()) {
            		getView().showTipNotification(vr.toString());
            	}
            	// Extension areas are saved only for extension reports; a non-empty message
            	// replaces the success notification later.
            	if (sm.isExtReport()) {// 保存拓展数据区域
            		message = saveExtArea(message, sm);
            	}
                updateCellValIsNotChangedState();
            } catch (KDBizException e) {
                tx.markRollback();
                getPageCache().remove("syncSpreadJsData2SpreadModel");
                getView().showTipNotification(e.getMessage());
                return false;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
        String yearNumber = (String) numberMap.get(DimTypesEnum.YEAR);
        String periodNumber = (String) numberMap.get(DimTypesEnum.PERIOD);
        writeLog(action, String.format(
            ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s 报表%6$s成功",
            	"AbstractMultiReportPlugin_129", "fi-bcm-formplugin", new Object[0]), yearNumber,periodNumber,orgNumber, getTemplateModel().getNumber(), getTemplateModel().getName(), action));
        if (!StringUtils.isEmpty(message)) {
            getView().showTipNotification(message);
        } else if (this.getPageCache().get("afsa_cmp") == null) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。",
            	"AbstractMultiReportPlugin_131", "fi-bcm-formplugin", new Object[0]), action));
        }
        return true;
    }

    /**
     * 处理年度、期间、情景维度的联动问题
     */
    private Boolean doDealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap,
                                                  FormShowParameter showParameter, String dimCellName, String showDimName) {
        // 取出多维度记录信息的年度维度，正常情况下所有的年度为同一个，冗余越权处理
        boolean result = true;
        String memberNum = "";
        String realMemberNum = "";
        for (Map<String, Object> dimCell : selectDimCell) {
            if (dimCell.get(dimCellName) == null) {
                continue;
            }
            // Only the first row holding this dimension reads the sheet and queries the member.
            // Every later row must carry the same number (case-insensitive) or the method stops
            // with showDimName as the tip and returns false.
            if (StringUtils.isEmpty(memberNum)) {
                Map<String, String> cellDim = new HashMap<>(8);
                // 第一次取值才查询单元格可以提升查询速度
                Sheet sheet = getEffectiveSheet();
                SpreadSelector selector = getSpreadSelector();
                Cell cell = sheet.getCell(selector.getStartRow(), selector.getStartCol());
                cellDim = getCellDimMemberMap(cell, Boolean.TRUE);
                memberNum = (String) dimCell.get(dimCellName);
                QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
                realMemberNum = cellDim.get(dimCellName);
                // The selected row can differ from what the cell at the selection start really
                // resolves to. In that case the cell's member wins, both for the query and for the
                // value written back into the row.
                if (!memberNum.equalsIgnoreCase(realMemberNum)) {
                    qFilter.and("number", "=", realMemberNum);
                    dimCell.put(dimCellName, realMemberNum);
                    //期间调整
                    if (dimCellName.equals("Period") && commonMemberMap.get("Year") != null &&
                            cellDim.get("Year") != null && !commonMemberMap.get("Year").equalsIgnoreCase(cellDim.get("Year"))) {
                        commonMemberMap.put("Year", cellDim.get("Year"));
                        IDNumberTreeNode year = MemberReader.findFyMemberByNum(MemberReader.findModelNumberById(getModelId()), cellDim.get("Year"));
                        showParameter.setCustomParam("Year".toLowerCase(Locale.ENGLISH), year.getId());
                    }
                } else {
                    qFilter.and("number", "=", memberNum);
                }
                DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimCellName), "id,number,parent", new QFilter[]{qFilter});
                // The parent check runs only for Year. Any Year member whose parent is not AllYear
                // fails the whole method.
                if("Year".equals(dimCellName) && !"AllYear".equals(MemberReader.findFyMemberById(Long.valueOf(getModelId()), Long.valueOf(obj.getLong("parent"))).getNumber())){
                    //年度成员的父级须为AllYear
                    getView().showTipNotification(ResManager.loadKDString("请检查系统是否存在该财年。", "AbstractMultiReportPlugin_252", "fi-bcm-formplugin"));
                    result = false;
                    break;
                }else{
                    showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                }
            } else {
                // Later rows are rewritten to realMemberNum, which is the number resolved for the
                // first row, so all rows end up with the same member.
                if (memberNum.equalsIgnoreCase((String) dimCell.get(dimCellName))) {
                    dimCell.put(dimCellName, realMemberNum);
                } else {
                    getView().showTipNotification(showDimName);
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private void dealRowColumnEntity(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap) {
        //行列共享场景下组织维度需要兼容
        if (commonMemberMap.get(DimTypesEnum.ENTITY.getNumber()) == null){
            Sheet sheet = getEffectiveSheet();
            SpreadSelector selector = getSpreadSelector();
            // Both bounds are inclusive (end + 1), so every cell in the selection is visited.
            for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; r++) {
                for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; c++) {
                    Cell cell = sheet.getCell(r, c);
                    Map<String, String> cellDim = getCellDimMemberMap(cell, Boolean.TRUE);
                    changeEntity(cellDim,selectDimCell);
                }
            }
        }
    }

    private void changeEntity(Map<String, String> cellDim,List<Map<String, Object>> selectDimCell) {

        for (Map<String, Object> dimCell : selectDimCell) {
           String entity = cellDim.get(DimTypesEnum.ENTITY.getNumber());
           // The cell's entity may be a compound "parent_entity" number. Only the part after the
           // first underscore is compared; "P01_E02" matches a row whose entity is "E02", and that
           // row is rewritten to "P01_E02". Only the first matching row per cell is changed.
           String[] parent2Entity = entity.split("_");
            if (dimCell.get(DimTypesEnum.ENTITY.getNumber()) != null) {
                if (parent2Entity.length > 1 && parent2Entity[1].equals(dimCell.get(DimTypesEnum.ENTITY.getNumber()).toString())) {
                    dimCell.put(DimTypesEnum.ENTITY.getNumber(), entity);
                    break;
                }
            }
        }
    }

    private void dealRowColumnCurrency(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMa) {
        // Only DC and EC currency placeholders are translated, and only when currency varies by
        // row or column. The result (pair.p2) replaces the placeholder in the row.
        if (commonMemberMa.get(DimTypesEnum.CURRENCY.getNumber()) == null){
            //单据编辑要取折算前币种，并且过程维度可能为行列维度，折算前币种在行列模式下需要根据行列维度的过程去取
            if (commonMemberMa.get(DimTypesEnum.PROCESS.getNumber()) == null){
                for (Map<String, Object> dimCell : selectDimCell) {
                    String curNum = (String) dimCell.get(DimTypesEnum.CURRENCY.getNumber());
                    String bpNum = (String) dimCell.get(DimTypesEnum.PROCESS.getNumber());
                    if (curNum != null && ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum))) {
                        long orgId = getCurrentOrgInfo().p1;
                        long modelId = this.getModelId();
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                        dimCell.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
                    }
                }
            }else{
                // A shared Process applies to every row. In the other branch each row uses its own
                // Process, which may be null.
                String bpNum = commonMemberMa.get(DimTypesEnum.PROCESS.getNumber());
                for (Map<String, Object> dimCell : selectDimCell) {
                    String curNum = (String) dimCell.get(DimTypesEnum.CURRENCY.getNumber());
                    if (curNum != null && ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum))) {
                        long orgId = getCurrentOrgInfo().p1;
                        long modelId = this.getModelId();
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
                        dimCell.put(DimTypesEnum.CURRENCY.getNumber(),pair.p2);
                    }
                }
            }

        }
    }

    protected void actionAllClean() {
        // The permission check throws before any other check runs. The remaining checks either
        // stop with a tip or throw. Clearing is only requested through the "allClean" confirmation
        // once all of them pass.
        checkOrgMemberPerm("notice_allclean");
        DynamicObject record = queryReportRecord(commonFilterMap());
        boolean periodCanNotSave = checkPeriodCanNotSave();
        if (periodCanNotSave) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        }
        // A missing report record passes this check. An existing one must be in weaving or back
        // status.
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。", "AbstractMultiReportPlugin_91", "fi-bcm-formplugin"));
            return;
        }
        Pair<Boolean, Boolean> result = checkAllClean();
        //非拓展模式下控制提示
        if (getTemplateModel().isSaveByDim() && result.p1 && !result.p2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。", "AbstractMultiReportPlugin_92", "fi-bcm-formplugin"));
            return;
        }
        // 当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许整表清除。
        if( checkECSubmitStatus()){
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许整表清除。",
                    "AbstractMultiReportPlugin_93", "fi-bcm-formplugin"));
        }
        // 当前报表在报表编制页面为已上报状态 不可进行整表清除
        if (!checkCSTECanEdit()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。", "AbstractMultiReportPlugin_94", "fi-bcm-formplugin"));
            return;
        }
        //判断是否正在执行取数，给出提示
        if (checkIsExcute()) {
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不可进行整表清除。", "AbstractMultiReportPlugin_837", "fi-bcm-formplugin"));
        }

        //拓展台账是否允许清除数据
        if (isExtReport() && isCanClearExtReport()) {
            return;
        }
        // 只读或查询用途的报表不可进行整表清除
        if (isOnlyReadTemplate()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。", "AbstractMultiReportPlugin_47", "fi-bcm-formplugin"));
            return;
        }
        if (TemplateFloatUtil.isNoAllowAllClean(getSpreadModel(), getPageCache().get("isTop") != null)) {
            throw new KDBizException(ResManager.loadKDString("浮动报表（不含拓展）中设置了TOP后，没有显示所有浮动的数据时，不可进行整表清除。",
                    "AbstractMultiReportPlugin_844", "fi-bcm-formplugin"));
        }
        this.getView().showConfirm(ResManager.loadKDString("确认是否清除数据？", "AbstractMultiReportPlugin_95", "fi-bcm-formplugin"),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("allClean", this));
    }

    /**
     * 拓展台账是否允许清除台账
     */
    protected boolean isCanClearExtReport() {
        // Defaults to false. Together with isExtReport, the extension-ledger branch in
        // actionAllClean applies only where both are overridden.
        return false;
    }


    /**
     * 获取单元格对应的成员，判断是否叶子或标签
     */
    public boolean isLeafOrLabel(String dimNumber, String memNum) {
        IDNumberTreeNode member = MemberReader.findMemberByNumber(this.getModelNumber(), dimNumber, memNum);
        // True when the member has children or is stored as a label. A leaf with ordinary storage
        // returns false.
        return (!member.isLeaf() || StorageTypeEnum.LABEL == member.getStorageType());
    }

    protected boolean isExtReport() {
        return false;
    }


    private void actionYbCarried() {
        // With a null noticeType, a denial throws the collection message.
        checkOrgMemberPerm(null);
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        long sceneId = (long) idMap.get(DimTypesEnum.SCENARIO);
        long yearId = (long) idMap.get(DimTypesEnum.YEAR);
        long periodId = (long) idMap.get(DimTypesEnum.PERIOD);
        long currencyId = (long) idMap.get(DimTypesEnum.CURRENCY);
        long orgId = (long) idMap.get(DimTypesEnum.ENTITY);
        DynamicObjectCollection lastYear = this.getLastYear(yearId);
        // Carrying needs a previous fiscal year; its first row's id is passed as lastyearid.
        if (lastYear == null || lastYear.isEmpty()) {//第一个财年取不出上一年
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "AbstractMultiReportPlugin_96", "fi-bcm-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_carryconfirm");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", sceneId);
        formShowParameter.setCustomParam("bcm_fymembertree", yearId);
        formShowParameter.setCustomParam("bcm_periodmembertree", periodId);
        formShowParameter.setCustomParam("bcm_currencymembertree", currencyId);
        // The org id is passed as a String, while the other member ids are passed as longs.
        formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
        formShowParameter.setCustomParam("lastyearid", lastYear.get(0).getLong("id"));
        formShowParameter.setCustomParam("templateid", getTemplateId());
        Map<String, ArrayList<Object>> logMap = this.getlogMessageMap();
        formShowParameter.setCustomParam("logMap", logMap);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
        this.getView().showForm(formShowParameter);
    }

    //判断当前机构用户是否有权限
    private void checkOrgMemberPerm(String noticeType) {
        Long modelid = getModelId();
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelid)) {
            return;
        }
        // Users whose model appears in the limited list skip this check. Everyone else needs write
        // permission on the report's entity.
        Pair<Long, String> entityPair = this.getCurrentReportCommonParam4Pair().get(SysDimensionEnum.Entity.getNumber());
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid, DimEntityNumEnum.ENTITY.getNumber());
        if (!PermissionServiceImpl.getInstance(modelid).hasWritePerm(orgDimId, entityPair.p1)) {
            // A null noticeType throws the collection message and "notice_allclean" throws the
            // clear message. Any other value denies nothing and returns silently.
            if (noticeType == null) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。", "CslReportProcessPlugin_14", "fi-bcm-formplugin"));
            }
            if ("notice_allclean".equals(noticeType)) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能整表清除。", "CslReportProcessPlugin_22", "fi-bcm-formplugin"));
            }

        }
    }

    private void actionCopyHis() {
        if (checkEntityAndReportStatus()) {
            return;
        }
        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        long yearId = (long) ids.get(DimTypesEnum.YEAR);
        DynamicObjectCollection lastYear = this.getLastYear(yearId);
        if (lastYear == null || lastYear.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。", "AbstractMultiReportPlugin_96", "fi-bcm-formplugin"));
            return;
        }
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // A translated currency is mapped back through the process. The process falls back to
        // "EIRpt" when the sheet has none, and the real org is used rather than the current org.
        if (CurrencyTool.isTransCurrency(currency)) {
            String process = SpreadMemberUtil.getDimNumberBySm(this.getSpreadModel(), DimTypesEnum.PROCESS);
            process = process == null ? "EIRpt" : process;
            currency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), this.getRealOrgInfo().p1, process, currency, 0L, 0L).p2;
        }
        Pair<Long, String> modelPair = Pair.onePair(getModelId(), this.getModelNumber());
        String entity = map.get(DimTypesEnum.ENTITY).toString();
        String scene = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        Set<String> orgs = new HashSet<>();
        orgs.add(entity);
        Set<String> changetypes = new HashSet<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelPair.p1);
        // Only non-merge change types that have a data source are eligible for carrying.
        qf.add("ismerge", "=", false);
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray()).forEach(e -> changetypes.add(e.getString("number")));
        if (!changetypes.isEmpty()) {
            Set<String> accounts = new HashSet<>();
            Set<String> cts = new HashSet<>();
            List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(this.getSpreadModel(), this.getTemplateModel(), new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
            scope.forEach(e -> {
                // A sheet block counts only if it contains at least one eligible change type. All
                // of that block's accounts and change types are then collected, and ineligible
                // change types are removed afterwards.
                if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                    accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                    cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
                }
            });
            cts.removeIf(e -> !changetypes.stream().anyMatch(a -> e.equals(a)));
            // Carrying is skipped when nothing eligible is found. The refresh, the success tip and
            // the log below still run in that case.
            if (!accounts.isEmpty() && !cts.isEmpty()) {
                CarryServiceHelper.carry(new CarryContext(modelPair, entity, scene, year, period, currency, orgs, accounts, cts));
            }
        }
        // The flag is set before the refresh so that actionRefresh can read it from the thread
        // cache.
        ThreadCache.put("needCheckPerm", true);
        actionRefresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("获取历史期间数据成功。", "AbstractMultiReportPlugin_97", "fi-bcm-formplugin"));
        writeReportListOpLog(OpItemEnum.COPYHIS.getName(), ResultStatusEnum.SUCCESS.getName());
    }

    public void openDataTrace() {
        if (noEntity()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
        } else {
            // 检查公共维度成员权限，存在无权成员时提示并终止
            Map<String, String> commonMemberMap = this.getCommonMemberMap();
            // A non-null result names a page or viewpoint member the user cannot access. Data
            // tracing is refused.
            String noPermMember = IntegrationUtil.checkDimMemberPerm(commonMemberMap, this.getModelId());
            if (noPermMember != null) {
                String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]), noPermMember);
                this.getView().showTipNotification(message);
                return;
            }
            // 币种为DC或EC时转换为实际币种成员
            this.dealCurrency(commonMemberMap);
            StringBuilder noPermMembers = new StringBuilder();
            List<Map<String, Object>> selectDimCell = this.getSelectDimCell(noPermMembers);
            if (selectDimCell.isEmpty()) {
                if (noPermMembers.length() > 0) {
                    // getSelectDimCell writes this exact text as a marker when the submit-status
                    // check fails. In that case no dimension list follows, so only the generic
                    // no-permission tip can be shown.
                    if ("checkMGStatus".equals(noPermMembers.toString())) {
                        this.getView().showTipNotification(ResManager.loadKDString("无权联查此数据。", "AbstractMultiReportPlugin_842", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    // Drops the trailing comma that getSelectDimCell appends after every
                    // "dim|member" entry.
                    String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]), noPermMembers.substring(0, noPermMembers.length() - 1));
                    this.getView().showTipNotification(message);
                    return;
                }
                // With no usable cell and no permission problem, the new-link mode still tries
                // formula linking and shows only its error.
                if (supportNewLink) {
                    String errorMsg = this.linkFormula();
                    if (StringUtils.isNotEmpty(errorMsg)) {
                        this.getView().showTipNotification(errorMsg);
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                // The direct-link shortcut applies only to a single-cell selection. Any other
                // selection goes straight to the data trace form.
                if (this.supportNewLink && selectDimCell.size() == 1) {
                    Map<String, String> memberMap = new HashMap<>(commonMemberMap);
                    // Cell members overwrite page and viewpoint members of the same dimension.
                    // "cellValue" is the cell's value rather than a dimension, so it is kept out
                    // of the member map.
                    selectDimCell.get(0).forEach((k, v) -> {
                        if (!"cellValue".equals(k)) {
                            memberMap.put(k, v.toString());
                        }

                    });
                    String modelNum = this.getModelNumber();
                    DataTrace2FromService service = new DataTrace2FromService(this.getModelId(), 0L);
                    // 获取自定义的数据源
                    DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
                    LinkQueryService linkService = new LinkQueryService(this.modelId, this.getView());
                    // A missing "isselectentitytab" parameter means the entity tab is treated as
                    // selected.
                    boolean isEntityTab = this.getFormCustomParam("isselectentitytab") == null ? true : (Boolean) this.getFormCustomParam("isselectentitytab");
                    Map<String, Object> commParam = this.collectCommonParams(memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), memberMap);
                    // Consolidation linking is a model-level switch. With it on, storage members
                    // qualify. With it off, every member must be a leaf.
                    boolean supportConLink = ConfigServiceHelper.getBoolParam(this.getModelId(), "isSupportConLink");
                    if (supportConLink) {
                        if (LinkQueryUtil.isStorage(modelNum, memberMap)) {
                            if (dtf != null) {
                                linkService.link(dtf, memberMap, isEntityTab, commParam);
                                return;
                            }
                            String org = memberMap.get("Entity");
                            IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNum, org);
                            // Formula linking is tried only for a leaf entity. An empty error
                            // means the link opened, so the method stops. Otherwise it falls
                            // through to the data trace form below.
                            if (orgNode.isLeaf()) {
                                String errorMsg = this.linkFormula();
                                if (StringUtils.isEmpty(errorMsg)) {
                                    return;
                                }
                            }
                        }
                    } else if (LinkQueryUtil.isAllLeaf4DataTrace(modelNum, memberMap)) {
                        if (dtf != null) {
                            linkService.link(dtf, memberMap, isEntityTab, commParam);
                            return;
                        }
                        // When the formula link reports an error, the method falls through to the
                        // data trace form instead of showing that error.
                        String errorMsg = this.linkFormula();
                        if (StringUtils.isEmpty(errorMsg)) {
                            return;
                        }
                    }
                }
                // 所选区域中存在无效单元格时提示并终止
                if (this.checkSelectCell()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setCustomParam("model", this.getModelId());
                long schemeId = this.getSchemeId();
                showParameter.setCustomParam("schemeId", schemeId);
                // Year, Period and Scenario are resolved in this order. The first one that returns
                // false has already shown its tip, and the method stops.
                boolean flag = this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year", "bcm_fymembertree", DimTypesEnum.YEAR.getNumber(), ResManager.loadKDString("财年只能选一个，请重新选择。", "AbstractMultiReportPlugin_84", "fi-bcm-formplugin", new Object[0]));
                if (!flag) {
                    return;
                }
                flag = this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period", "bcm_periodmembertree", DimTypesEnum.PERIOD.getNumber(), ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]));
                if (!flag) {
                    return;
                }
                flag = this.dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario", "bcm_scenemembertree", DimTypesEnum.SCENARIO.getNumber(), ResManager.loadKDString("情景只能选一个，请重新选择。", "AbstractMultiReportPlugin_86", "fi-bcm-formplugin", new Object[0]));
                if (!flag) {
                    return;
                }

                String periodNum = AnalyticsSolutionHelper.getPeriodNums(this.getModelId(), this.getCurrentReportCommonParam("number", true),
                        this.getSpreadModel(), this.getSpreadSelector());
                // An empty result gets the single-period tip and stops. A null result leaves the
                // period from the page or viewpoint unchanged.
                if ("".equals(periodNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(periodNum)) {
                    // A resolved period replaces the common Period member and overrides any period
                    // id set by dealYearPeriodScenario.
                    commonMemberMap.put(PresetConstant.PERIOD_DIM, periodNum);
                    IDNumberTreeNode node = BcmThreadCache.findMemberByNum(MemberReader.findModelNumberById(this.getModelId()), PresetConstant.PERIOD_DIM, periodNum);
                    showParameter.setCustomParam("Period".toLowerCase(Locale.ENGLISH), node.getId());
                }
                this.dealRowColumnCurrency(selectDimCell, commonMemberMap);
                this.dealRowColumnEntity(selectDimCell, commonMemberMap);
                Map<String,Long> orgNumberIdMap = new HashMap<>(16);
                // The map holds one entry: the real organisation's number mapped to its id.
                orgNumberIdMap.put(this.getRealOrgInfo().p2, this.getRealOrgInfo().p1);
                showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
                showParameter.setCustomParam("selectDimCell", selectDimCell);
                showParameter.setCustomParam("commonMemberList", commonMemberMap);
                String viewName = this.getView().toString();
                if (viewName.contains("bcm_workpaper")) {
                    showParameter.setCaption(ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", "fi-bcm-formplugin", new Object[0]));
                } else if ("true".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
                    showParameter.setCaption(ResManager.loadKDString("报表查询：数据追溯", "AbstractMultiReportPlugin_88", "fi-bcm-formplugin", new Object[0]));
                } else {
                    showParameter.setCaption(ResManager.loadKDString("报表编制：数据追溯", "AbstractMultiReportPlugin_89", "fi-bcm-formplugin", new Object[0]));
                }
                showParameter.setFormId("bcm_datatrace");
                // This must run after the caption and form id are set. It may replace both with
                // the bcm_linkdata form. It always returns DATATRACE.
                OpItemEnum opItemEnum = this.checkOpenLinkDataTrace(showParameter, selectDimCell, commonMemberMap);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
                String bizEntityNumber = this.getEntityNumber();
                // An operation log is written only when the form has a business entity number.
                if (StringUtils.isNotEmpty(bizEntityNumber)) {
                    // 记录操作日志
                    this.writeOpLog(opItemEnum.getName(), ResultStatusEnum.SUCCESS.getName(), bizEntityNumber);
                }
            }
        }
    }

    /**
     * The form switches only when model parameter CM054 is on and the current thread has set
     * "openNewDataTrace".
     */
    private OpItemEnum checkOpenLinkDataTrace(FormShowParameter showParameter, List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap) {
        OpItemEnum opItemEnum = OpItemEnum.DATATRACE;
        if (ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM054.getNumber())
                && ThreadCache.get("openNewDataTrace") != null) {
            String modelNum = MemberReader.findModelNumberById(this.getModelId());
            String viewName = this.getView().toString();
            if (viewName.contains("bcm_workpaper")) {
                showParameter.setCaption(ResManager.loadKDString("工作底稿：底稿式追溯",
                        "AbstractMultiReportPlugin_272", "fi-bcm-formplugin", new Object[0]));
            } else if ("true".equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
                showParameter.setCaption(ResManager.loadKDString("报表查询：底稿式追溯",
                        "AbstractMultiReportPlugin_273", "fi-bcm-formplugin", new Object[0]));
            } else {
                showParameter.setCaption(ResManager.loadKDString("报表编制：底稿式追溯",
                        "AbstractMultiReportPlugin_274", "fi-bcm-formplugin", new Object[0]));
            }
            showParameter.setFormId("bcm_linkdata");
            // LinkedHashMap keeps the dimension order of the page and viewpoint domains for the
            // target form.
            Map<String, Pair<Long, String>> pageMemberMap = new LinkedHashMap<>(10);
            Set<String> dims = new HashSet<>(MemberReader.getDimensionShortNumber2NumberMap(modelNum).values());
            Map<String, String> dimNumMap = (Map<String, String>) this.getCellInfo(true, false).get("dimNumber2MembNumber");
            this.getSpreadModel().getFilter().getPageDomain().getDimensions().forEach(dim -> {
                // The member numbers come from the current cell info's "dimNumber2MembNumber" map,
                // keyed by dimension number.
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dimNumMap.get(dim.getNumber()));
                pageMemberMap.put(dim.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
                dims.remove(dim.getNumber());
            });
            Map<String, Pair<Long, String>> hideMemberMap = new LinkedHashMap<>(10);
            this.getSpreadModel().getFilter().getViewPointDomain().getDimensions().forEach(dim -> {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim.getNumber(), dimNumMap.get(dim.getNumber()));
                hideMemberMap.put(dim.getNumber(), Pair.onePair(node.getId(), node.getNumber()));
                dims.remove(dim.getNumber());
            });
            showParameter.setCustomParam("pageMemberMap", pageMemberMap);
            showParameter.setCustomParam("hideMemberMap", hideMemberMap);
            showParameter.setCustomParam("orgId", this.getRealOrgInfo().p1);
        }
        return opItemEnum;
    }

    /**
     * Returns true as soon as any cell in the inclusive selection range is empty or outside the
     * multidimensional data area.
     */
    private boolean checkSelectCell() {
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();

        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; ++r) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; ++c) {
                Cell cell = sheet.getCell(r, c);
                if (cell == null || !cell.isMdDataDomain()) {
                    return true;
                }
            }
        }

        return false;
    }

    private Map<String, String> getCommonMemberMap() {
        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
        // Viewpoint members are added after page members. If a dimension appears in both, the
        // HashMap keeps the viewpoint member.
        commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for (IDimMember mem : commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }

        return commonMemberMap;
    }

    private List<Map<String, Object>> getSelectDimCell(StringBuilder noPermMember) {
        Sheet sheet = this.getEffectiveSheet();

        SpreadSelector selector = this.getSpreadSelector();
        List<Map<String, Object>> selectDimCell = new ArrayList<>();
        // ModelAdmin
        boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());
        // Both checks are cached in ThreadCache under keys built from the current user id and
        // model id. They are evaluated at most once per thread for that pair.
        boolean checkMGStatus = (boolean) ThreadCache.get("checkMGStatus_" + RequestContext.get().getCurrUserId() + this.getModelId(),
                () -> BcmFunPermissionHelper.needCheckMGStatus(RequestContext.get().getCurrUserId(), this.getModelId()));
        if (checkMGStatus) {
            boolean isNoPerm = (boolean) ThreadCache.get("checkMGStatus_noperm_" + RequestContext.get().getCurrUserId() + this.getModelId(), () -> {
                return !this.checkECSubmitStatus_allCY();
            });
            if (isNoPerm) {
                // The result is returned empty on purpose. openDataTrace recognises this marker
                // and shows a generic no-permission tip.
                noPermMember.append("checkMGStatus");
                return selectDimCell;
            }

        }
        for (int r = selector.getStartRow(); r < selector.getEndRow() + 1; ++r) {
            for (int c = selector.getStartCol(); c < selector.getEndCol() + 1; ++c) {
                Cell cell = sheet.getCell(r, c);
                // Cells without a KEY_DIM_FLAG member list are ignored silently rather than
                // counted as invalid.
                if (cell != null && cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                    Map<String, Object> map = new HashMap<>(16);
                    List<DimMember> dims = (List) cell.getUserObject("KEY_DIM_FLAG");
                    boolean noPermCellflag = true;
                    for (DimMember mem : dims) {
                        String dimNumber = mem.getDimension().getNumber();
                        String memNumber = mem.getNumber();
                        // Model administrators skip both the member and member-class permission
                        // checks.
                        if (!modelManage && (PermEnum.NOPERM == IntegrationUtil.getMemePerm(this.modelId, dimNumber, memNumber)
                                || PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(this.modelId, dimNumber, memNumber))) {
                            // Every unpermitted member of every cell is collected. A single one
                            // drops the whole cell from the result.
                            noPermMember.append(dimNumber).append("|").append(memNumber).append(",");
                            noPermCellflag = false;
                        }
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }
                    // "cellValue" is a reserved key that sits next to the dimension numbers.
                    // Readers of these maps must exclude it.
                    map.put("cellValue", cell.getValue());
                    if (noPermCellflag) {
                        selectDimCell.add(map);
                    }

                }
            }
        }

        return selectDimCell;
    }

    public void writeOpLog(String opName, String status, String bizEntityNumber) {
        String orgName = (String) this.getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number");
        String yearNum = (String) commonParam.get(DimTypesEnum.YEAR);
        String periodNum = (String) commonParam.get(DimTypesEnum.PERIOD);
        TemplateModel templateModel = this.getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();

        // "%1s" to "%7s" are minimum field widths, not argument indices. The arguments are used in
        // order, for example "2024 M01 OrgA T01 Balance,DataTraceSUCCESS".
        String logs = String.format("%1s %2s %3s %4s %5s,%6s%7s", yearNum, periodNum, orgName, templateNumber, templateName, opName, status);
        OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(), bizEntityNumber);
    }

    private void writeReportListOpLog(String opName, String status) {
        String bizEntityNumber = this.getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            // Only the report list entity is logged here. Other entity numbers are ignored.
            if ("bcm_report_list".equals(bizEntityNumber)) {
                this.writeOpLog(opName, status, bizEntityNumber);
            }

        }
    }

    protected void dealCurrency(Map<String, String> commonMemberMap) {
        String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
        // DC and EC (any case) are replaced by the concrete currency member. That member is
        // derived from the current organisation and the process member.
        if ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum)) {
            long orgId = this.getCurrentOrgInfo().p1;
            long modelId = this.getModelId();
            String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, bpNum, curNum, 0L, 0L);
            commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }
    }

    /**
     * If the dimension is not among the page or viewpoint members, it must come from the selected
     * cells. Otherwise its id is read from the form's F7 field.
     */
    private boolean dealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap, FormShowParameter showParameter, String dimCellName, String entryName, String entryNum, String showDimName) {
        boolean result = true;
        if (commonMemberMap.get(dimCellName) == null) {
            result = doDealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, dimCellName, showDimName);
        } else {
            // The id is read from the F7 value without a null check, so the field must hold a
            // value when the dimension is on the page.
            DynamicObject year = (DynamicObject) this.getModel().getValue(sugarF7Key(entryName, entryNum));
            showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), year.getLong("id"));
        }
        return result;
    }

    protected void addSpecialMeniItems1(SpreadEasyInvoker invoke) {}

    protected void addSpecialMeniItems2(SpreadEasyInvoker invoke) {}

    /**
     * 清除单元格公式,按钮事件
     */
    public void clearCellFormula() {

        String status = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
        boolean isOnlyRead = isOnlyRead();
        // 报表已完成、已提交、期间受控或只读时不执行清除公式
        if ((cs == ReportStatusEnum.COMPLETE ||
                cs == ReportStatusEnum.COMMIT) || checkPeriodCanNotSave()
                || checkECSubmitStatus() || isOnlyRead
                || getTemplateModel().getIsOnlyRead()) {

            return;
        }
        Sheet sheet = getEffectiveSheet();
        SpreadSelector selector = getSpreadSelector();
        List<Map<String, Integer>> selections = selector.getSelections();
        List<Map<String, Object>> commands1 = new ArrayList<>(16);

        // commands1 is filled as a second output. Its entries carry row and column under the
        // SetFormulaMethod R and C keys, and they are read back below.
        List<Map<String, Object>> commands = judgeNeedClearFormula(sheet, selector, selections, commands1);
        if (!commands.isEmpty()) {
            String cKey = "report";
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), cKey, commands);
            String row = SpreadProperties.SetFormulaMethod.R.k();
            String col = SpreadProperties.SetFormulaMethod.C.k();
            if (!commands1.isEmpty()) {
                commands1.forEach(e -> {
                    Cell cell = sheet.getCell((int) e.get(row), (int) e.get(col));
                    handleCurrencyScale(cell);

                });
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(),
                        commands);
            }
            // The model is marked modified and cached after the client update so the cleared
            // formulas survive until the next save.
            setModified(true);
            cacheSpreadModel();
            setReportStausBar(null);

            String opName = ResManager.loadKDString("报表编制-清除公式", "AbstractMultiReportPlugin_271",
                    "fi-bcm-formplugin", new Object[0]);
            writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), getModel().getDataEntityType().getName());
        } 

    }

    /**
     * 单元格历史数据追溯 按钮事件
     */
    public void cellHistoryDataTrace() {
        Sheet sheet = getEffectiveSheet();
        List<Map<String, Object>> selectDimCell = new ArrayList<>(16);
        HashMap<String, Object> initMap = new HashMap<>(16);
        int col = getSelectorStartCol();
        int row = getSelectorStartRow();
        Cell cell = sheet.getCell(row, col);
        // Only a cell with a value, dimension members and a multi-dimensional data domain produces
        // a trace entry. Otherwise selectDimCell stays empty and the tip below is shown.
        if (cell.getValue() != null && (cell.getUserObject("KEY_DIM_FLAG") != null)
                && cell.isMdDataDomain()) {
                try {
                    Map<String, Object> map = new HashMap<>(16);

                    @SuppressWarnings("unchecked")
                    List<DimMember> dims = (List<DimMember>) cell
                            .getUserObject("KEY_DIM_FLAG");
                    for (DimMember mem : dims) {
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }
                    map.put("cellValue", cell.getValue());
                    selectDimCell.add(map);
                } catch (Exception e) {
                    log.error(e);

                }
        }
        Map<String, DimMember> domainMap = getDomainMaps(cell);
        initMap.put("domainMap", domainMap);

        if (selectDimCell.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。",
                    "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<ComboItem> items = getShortcutSelectItems();
        // The shortcut caption is passed only from the bcm_cslreportprocess form.
        if ("bcm_cslreportprocess".equals(getView().getEntityId())) {
            Object shortcutSelectValue = getModel().getValue("shortcut_select");
            for (ComboItem item : items) {
                if (item.getValue().equals(shortcutSelectValue)) {
                    initMap.put("shortcut_select", item.getCaption().getLocaleValue());
                }
            }
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("modelid", this.getModelId());
        showParameter.setCustomParam("initMap", initMap);
        showParameter.setCustomParam("dimensionsList", dimensionsList);
        showParameter.setCustomParam("rowAndCellList", rowAndCellList);
        showParameter.setFormId("bcm_rowhistorydata_log");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The op log is written only when an entity number is available. The form opens either
        // way.
        String bizEntityNumber = getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber)) {
            writeOpLog(OpItemEnum.CELLHISTORYDATATRACE.getName(), ResultStatusEnum.SUCCESS.getName(), bizEntityNumber);
        }

        getView().showForm(showParameter);
    }

    /**
     * 收集所选单元格及视图、页面维度的成员，按成员树模型分组
     */
    public Map<String, DimMember> getDomainMaps(final Cell selectCell) {
        Map<String, DimMember> domainMap = new HashMap<>(16);
        List<IDimension> dimensions = new ArrayList<>(10);
        dimensions.addAll(selectCell.getDimensions());
        dimensions.addAll(getSpreadModel().getFilter().getViewPointDomain().getDimensions());
        dimensions.addAll(getSpreadModel().getFilter().getPageDomain().getDimensions());
        // Cell dimensions are added first, then view point, then page. Because put overwrites, a
        // later dimension with the same tree-model key replaces an earlier one.
        for (IDimension dimension : dimensions) {
            // Dimensions without members are skipped, and only the first member of each dimension
            // is used.
            if (dimension.getMembers() == null || dimension.getMembers().isEmpty())
                continue;
            String number = dimension.getNumber();
            String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);
            // All user-defined dimensions share one tree model, so the key is suffixed with the
            // dimension number to keep them apart. For example, UD1 gives
            // bcm_userdefinedmembertree_ud1. Locale.ENGLISH keeps the lowercasing independent of
            // the server locale.
            if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
                domainMap.put(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH),
                        (DimMember) dimension.getMembers().get(0));
                // The field list is appended to on every call and is not cleared here. It is
                // passed to the trace form as dimensionsList.
                dimensionsList.add(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH));

            } else {
                domainMap.put(memberTreemodelByNumber, (DimMember) dimension.getMembers().get(0));
                dimensionsList.add(memberTreemodelByNumber);
            }
        }
        String modelNumber = getModelNumber();

        Map<String, Map<String, String>> map = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", getModelId());

        // Every member tree of the model is loaded, even when the cell has no members and the
        // method returns below.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {qFilter});
        for (DynamicObject dim : dims) {

            Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim.getString("number"), modelNumber);
            Map<String, String> numMap = new HashMap<>(16);
            for (IDNumberTreeNode node : nodes) {
                numMap.put(node.getNumber(), node.getName());
            }
            map.put(dim.getString("number"), numMap);
        }

        @SuppressWarnings("unchecked")
        List<IDimMember> dimMembers = (List<IDimMember>) selectCell.getUserObject("KEY_DIM_FLAG");
        if (dimMembers == null || dimMembers.isEmpty()) {
            return domainMap;
        }
        // The cell's own KEY_DIM_FLAG members are written last. They therefore override any member
        // that the cell, view-point or page dimensions placed under the same key.
        dimMembers.forEach(e -> {
            String number = e.getDimension().getNumber();
            String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);

            // This sets the name on the member objects held in the cell's user object, so those
            // members keep the resolved name afterwards. The lookup expects the dimension number
            // to exist in this model's bcm_dimension rows.
            e.setName(map.get(number).get(e.getNumber()));
            if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
                domainMap.put(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH), (DimMember) e);
                rowAndCellList.add(memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH));
            } else {
                domainMap.put(memberTreemodelByNumber, (DimMember) e);
                rowAndCellList.add(memberTreemodelByNumber);
            }
        });

        return domainMap;
    }

    protected void afterLoadReport() {}

    protected void afterLoadReport4WorkPaper() {}

    /**
     * 隐藏快捷菜单
     */
    protected void hideContextMenuItem() {
        List<Map<String, Object>> commands = new ArrayList<>(10);
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                true));
        // When the template saves by dimension, the hide and unhide row and column menu items are
        // hidden.
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                getTemplateModel().isSaveByDim()));
        // The history trace menu item is hidden for cubes without audit enabled.
        if (!OlapEnhancementHelper.isCubeEnableAudit(this.getModelNumber())) {
            commands.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
                    SpreadProperties.ContextMenuItemNamesEnum.cellHistoryDataTrace, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
                    true));
        }

        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(),"report", commands);

    }
    
    protected boolean isReportStyleShow() {
        return true;
    }


    /**
     * 刷新报表
     */
    @Override
    protected void refreshReport() {
        if (noEntity()) {
            return;
        }
        // Deleted dynamic-area values are cleared before the report reloads so they are not shown
        // again.
        clearCacheWhenRefreshReport();
        refreshClientRptValue();
        transOrgEcValue();
        super.refreshReport();
        ReportFormulaUtil.copyExcel(getSpreadModel(),getView().getService(IClientViewProxy.class),"report");
        ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
        calculateNewrptinfoFormulas();
        // The modified flag is reset last so the refresh itself is not treated as an unsaved edit.
        setModified(false);
    }

    /**
     * 刷新报表时清除动态区域已删除的值
     */
    private void clearCacheWhenRefreshReport() {
        if(getSpreadModel().getAreaManager()!=null){
            getSpreadModel().getAreaManager().clearDynaDelVals();
        }
    }

    /**
     * 自动取数
     */
    protected void autoCalculate() {
        if (!getTemplateModel().isAutoCalculate()) {
            return;
        }
        long modelId = getModelId();
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        // The id map must hold Long values for year, period, scenario and entity. A missing entry
        // fails on unboxing.
        long yearId = (long) idparam.get(DimTypesEnum.YEAR);
        long periodId = (long) idparam.get(DimTypesEnum.PERIOD);
        long sceneId = (long) idparam.get(DimTypesEnum.SCENARIO);
        long orgId = (long) idparam.get(DimTypesEnum.ENTITY);

        Boolean result = MemberPermHelper.checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(), orgId, modelId,
                dimensionId);
        // Without permission on the entity member, auto calculation stops silently.
        if (!result) {
            return;
        }

        // Work paper templates and adjustments never auto-calculate, and neither does the plugin
        // when inAllClean is set.
        if (inAllClean || isWorkPaperTemplate() || isAdjust()) {
            return;
        }

        // 受到期间控制时
        if (checkPeriodCanNotSave()) {

            getView().showTipNotification(
                    ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 检查总账账簿期间是否已关闭
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");

        String error = null;
        try {
            error = DataCollectUtils.checkGlBookClosing(getModelId(), (String) params.get(DimTypesEnum.ENTITY),
                    (String) params.get(DimTypesEnum.SCENARIO), (String) params.get(DimTypesEnum.YEAR),
                    (String) params.get(DimTypesEnum.PERIOD));
        } catch (KDBizException e) {
            getView().showTipNotification(e.getMessage());
            return;
        }

        if (error != null)
            getView().showTipNotification(error);

        if (MergeControlHelper.isQuoteLocked(modelId, sceneId, yearId, periodId,orgId)) {
            getView().showTipNotification(ResManager.loadKDString("版本化情景下，未执行版本化的组织不可自动取数。", "AbstractMultiReportPlugin_235", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // 未同时开启两项合并节点录入参数时，按维度保存的合并节点报表不自动取数
        if (!(ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isConInput")
                && ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isConInputWithOutDim"))
                && this.getTemplateModel().isSaveByDim() && !this.isLeafNodeOfEntity()) {
            return;
        }
        if (checkECSubmitStatus()) {
            return;
        }

        boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()),
                "isConInputWithOutDim");
        // 各维度校验通过后才自动取数
        if (getTemplateModel().isAutoCalculate() && checkAtIsEntityInput(isConInputWithDim)
                && checkAtCurrency(isConInputWithDim) && checkAtProcess(isConInputWithDim)
                && checkAtUserDefine(isConInputWithDim) && checkDimType(CHECKDIMTYPS, isConInputWithDim)) {
            boolean isSaveByDim = getTemplateModel().isSaveByDim();
            String status = getCurrentReportStatus();
            ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
            if (isCSTE() || isView() || isCWPPortProcess()) {
                return;
            }
            // Completed or committed reports are never collected.
            if (!(ReportStatusEnum.COMPLETE == cs || ReportStatusEnum.COMMIT == cs)) {
					// 开启暂存公式取数的值时需手工执行公式取数
					boolean isCalStaging = ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isCalStaging");
					// With staging enabled, collection is left to a manual run, and only a tip is
					// shown.
					if (isCalStaging) {
						getView().showTipNotification(ResManager.loadKDString(
								"同时开启暂存公式取数的值和打开报表自动取数参数，需手工执行公式取数。",
								"AbstractMultiReportPlugin_831", "fi-bcm-formplugin", new Object[0]),
								Integer.valueOf(5 * 1000));
						return;
					}
					OrgDCContext value = doDataCollect();
					if (value != null) {
                        // 按维度保存时执行刷新业务规则
                        if (isSaveByDim) {
                            // The business rule refresh runs before the values are pushed to the
                            // client.
                            this.execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
                        }
                        showCalculateTips(value.getSuccessacctSum() + "!" + value.getFailacctSum() + "!"
                         + value.getTipLogSum());
                        refreshClientRptValue();
                        // The counts are joined as success!fail!tip, for example "3!1!0". The
                        // client values are pushed and the report saved only when at least one
                        // count is non-zero, so "0!0!0" changes nothing on the sheet.
                        if (org.apache.commons.lang.ObjectUtils.notEqual("0!0!0", value.getSuccessacctSum() + "!"
                                + value.getFailacctSum() + "!" + value.getTipLogSum())) {
                            List<Map<String, Object>> values =
                                    getEffectiveSheet().createClientValuesConfig();
                            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),
                                    "report", values);
                            hadleUnitChangeEvent(values);

                            // 不按维度保存时取数后保存报表
                            if (!isSaveByDim) {
                                invokeSaveSpreadJsonAfterCalculate();
                            }
                        }
                    }
                    // The list refresh flag is set whenever collection ran, even if it returned
                    // null.
                    setRefreshListFlag();

                }

        }
    }

    /**
     * 判断是否为按维度保存的合并节点报表，此时不可执行公式取数
     */
    private boolean isBydimAndNotLeaf() {
        // 开启合并节点录入参数时不限制
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isConInput")
                || ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isConInputWithOutDim")) {
            return false;
        } else if (this.getTemplateModel().isSaveByDim() && !this.isLeafNodeOfEntity()) {
            getView().showTipNotification(ResManager.loadKDString("合并节点的报表不可执行公式取数。", "AbstractMultiReportPlugin_71", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public long getModelId() {
        // The super value wins. Otherwise the page cache is used ("0" counts as unset), then the
        // current template's model, which is stored back to the page cache. Returns 0 when no tab
        // is current yet.
        modelId = super.getModelId();
        if(modelId == 0L){
            if(modelId != 0L){
                return modelId;
            }
            String modelIdStr = getPageCache().get("KEY_MODEL_ID");
            if(StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)){
                modelId = Long.parseLong(modelIdStr);
            }else{
                if(getCurrentReportTabInfo() == null){
                    return modelId;
                }
                getPageCache().put("KEY_MODEL_ID",String.valueOf(getTemplateModel().getModelId()));
                modelId = getTemplateModel().getModelId();
            }
        }
        return modelId;
    }

    protected void clearCommonDimensionInfo(){
        getPageCache().remove("FilterDimensinInfo");
        filterDimensinInfo = null;
    }

    //多页签加载前收集维度成员id，加载模板提前处理方便首次切页直接使用，pageCache保存维度成员信息
    protected void collectCommonDimensionInfo(AbstractReportPostman postman) {
        DynamicObject dyEntity = null;
        // When sorting by entity, the entity comes from the entity PK; otherwise it is the first
        // pair's p1. With no pairs it stays null and is left out of the JSON.
        if(postman.isSortByEntity()){
            dyEntity = queryDynamic("bcm_entitymembertree", postman.getEntityPK(null));
        } else {
            if (postman.getPairs() != null && !postman.getPairs().isEmpty()) {
                dyEntity = queryDynamic("bcm_entitymembertree", ((Pair) postman.getPairs().get(0)).p1);
            }
        }
        DynamicObject dyScenario = queryDynamic("bcm_scenemembertree", postman.getScenarioPK());
        DynamicObject dyYear = queryDynamic("bcm_fymembertree", postman.getYearPK());
        DynamicObject dyCurrency = fixBaseCurrency2MembCurrency(postman.getCurrencyPK(), postman.getModelPK());
        DynamicObject dyPeriod = queryDynamic("bcm_periodmembertree", postman.getPeriodPK());

        JSONObject dimInfoMap = new JSONObject();
        int index = 0;
        // The array order must match entityNums. Index also advances for null members so each
        // member keeps its key; with a null scenario, index goes 1→2 and the year still lands on
        // bcm_fymembertree.
        for (DynamicObject dimObj : new DynamicObject[]{dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod}) {
            if (dimObj == null) {
                index++;
                continue;
            }
            Map<String, Object> dimItem = new HashMap<>(4);
            dimItem.put("name", dimObj.getString("name"));
            dimItem.put("number", dimObj.getString("number"));
            dimItem.put("id", dimObj.getLong("id"));
            dimInfoMap.put(entityNums[index++], dimItem);
        }
        // Only the page cache is written here. A value getCommonFilterDimensionInfo already
        // memoised in the field stays until clearCommonDimensionInfo runs.
        getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
    }

    private DynamicObject queryDynamic(String entityNum, Object pk) {
        return QueryServiceHelper.queryOne(entityNum, "id,name,number", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pk))});
    }

    protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
        return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
    }

    protected void showTipsUpdateTemplate() {
    }

    protected void dealSpreadManagerForWp() {
    };

    protected void loadReport() {
        try {
            // The loading mask is hidden in finally, so it clears even when loading throws.
            getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
            initPageViewPanel();
            clearOutdatedProps();

            bindCtrlMapping();   // 控件绑定
            // initPage runs with the isinitPage thread flag set, and the flag is removed right
            // after it returns.
            ThreadCache.put("isinitPage", true);
            initPage();
            ThreadCache.remove("isinitPage");

            Map<String, Object> spreadStyle = reloadReportSchema();  // 底稿&报表样式转换

            if (isWorkPaperTemplate()) {  // 底稿特殊处理
                dealSpreadManagerForWp();
            }

            if (isReportStyleShow()) {  // 按钮状态
                initBtnState();
                if (!noEntity()) {
                    if(!isView() || isCsl()){
                        // 报表-前置规则
                        execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
                    }
                    intWeaveInfo();
                    autoCalculate();
                    refreshReport();

                    // 处理数据单位
                    if(getReportUnitInfo() != 0){
                        changeDataUnitDisplay();
                    }

                    // 调整模板格式
                    if (spreadStyle == null) {
                        afterLoadReport4WorkPaper();
                        updateClientSpreadValues();
                    }

                    setSaveBtnEnabe();
                    // 调整模板格式
                    callBackControlSpreadStyle(spreadStyle);
                    if (spreadStyle != null) {
                        updateClientSpreadValues(spreadStyle);
                    }
                } else {
                    // Without an entity, no rules, calculation or refresh run, and the sheet is
                    // only locked.
                    SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                }
            }

            afterLoadReport();
            SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", getTemplateModel().getName());

        } catch (KDBizException ex) {
            // The KDBizException is logged and rethrown with its message only. Other exception
            // types pass through unlogged.
            log.info(ex.getMessage());
            throw new KDBizException(ex.getMessage());
        } finally {
            getView().hideLoading();
        }
    }

    protected boolean isBase64Model(){
        String spreadStr = getCurrentTabModel().getSpreadJson();
        // Requires the current tab's spread JSON to be non-null; the model counts as base64 only
        // by this prefix.
        return spreadStr.startsWith("base64");
    }

    protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));
        SpreadClientInvoker.invokeLockLockCells(getClientViewProxy(), "report");
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);//启用复制粘贴

        if(!isWorkPaperTemplate() && !isFromQuery()){
            invoker.addContextMenuItem("clearCellFormula", ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        }

        boolean isLockFormula = this.checkOperationPermission("bcm_report_list", "3CYAFQ517TOG"); // 公式取数锁定

        // Lock and unlock items appear only when the page has no locksheet flag and the user holds
        // the lock permission. The separator depends on the flag alone.
        if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null && isLockFormula) {
            invoker.addContextMenuItem("lockCalculate", ResManager.loadKDString("公式取数锁定","AbstractMultiReportPlugin_245","fi-bcm-formplugin",new Object[0]), new String[]{"viewport"});
        }

        if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null) {
            if(isLockFormula){
                invoker.addContextMenuItem("unLockCalculate", ResManager.loadKDString("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }
            invoker.addContextMenuSeparator();
        }

        // 添加特定的右键
        addSpecialMeniItems1(invoker);

        // 模板按维度保存时才显示以下右键菜单项
        if (getTemplateModel().isSaveByDim()) {
            // 计算权限判定
            if (this.checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae") && !isView()) {
                invoker.addContextMenuItem("execcalculate", ResManager.loadKDString("计算", "AbstractMultiReportPlugin_21", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }

            if (!isWorkPaperTemplate() && !isFromQuery()) {
                invoker.addContextMenuItem("compareverdata", ResManager.loadKDString("对比版本数据", "AbstractMultiReportPlugin_239", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }

            List<Map<String, Object>> lindAndFromMenuItems = new ArrayList(16);
            if (!isNewTab()) {
                SpreadEasyInvoker.addContextSubMenuItem("linkData", ResManager.loadKDString("联查", "AbstractMultiReportPlugin_24", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
                // 底稿式追溯 只增加到报表中
                if (ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM054.getNumber()) && !(getView().toString().contains("bcm_workpaper"))) {
                    SpreadEasyInvoker.addContextSubMenuItem("newLinkData", ResManager.loadKDString("底稿式追溯", "AbstractMultiReportPlugin_229", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
                }
                if (!ApplicationTypeEnum.RPT.getAppnum().equals(getBizAppId())) {
                    SpreadEasyInvoker.addContextSubMenuItem("linkExtData", ResManager.loadKDString("联查拓展数据", "AbstractMultiReportPlugin_223", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
                }
                SpreadEasyInvoker.addContextSubMenuItem("linkDataSource", ResManager.loadKDString("联查明细来源", "AbstractMultiReportPlugin_227", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
            }

            // The trace menu is added only if at least one sub-item qualified, so a new tab gets
            // no empty parent item.
            if (lindAndFromMenuItems.size() > 0) {
                // 联查追溯
                invoker.addContextMenuItemAndSubMenu("linkAndForm", ResManager.loadKDString("联查追溯", "AbstractMultiReportPlugin_228", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, lindAndFromMenuItems);
            }

            List<Map<String, Object>> subMenuItems = new ArrayList(16);
            // The analysis sub-items need the CMAna feature to be absent from the blacklist and an
            // order list on the invoker. Even then the submenu is attached only outside a new tab.
            if (!BlackListUtils.hasFeatureInCm("CMAna") && invoker.getOrderlist() != null) {
                SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentYearByPeriod", ResManager.loadKDString("本组织本年各期数", "AbstractMultiReportPlugin_26", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentPeriodByYear", ResManager.loadKDString("本组织各年本期数", "AbstractMultiReportPlugin_27", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsCurrentOrgByYearPeriod", ResManager.loadKDString("本组织各年各期数", "AbstractMultiReportPlugin_220", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsOrgCurrentYearByPeriod", ResManager.loadKDString("各组织本年各期数", "AbstractMultiReportPlugin_28", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsOrgCurrentPeriodByYear", ResManager.loadKDString("各组织各年本期数", "AbstractMultiReportPlugin_29", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsByOrgYearPeriod", ResManager.loadKDString("各组织各年各期数", "AbstractMultiReportPlugin_221", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                SpreadEasyInvoker.addContextSubMenuItem("analyticsByOrgCurrentYearCurrentPeriod", ResManager.loadKDString("各组织本年本期数", "AbstractMultiReportPlugin_224", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                // 快捷多维分析
                if (!isNewTab()) {
                    invoker.addContextMenuItemAndSubMenu("orgYPItems", ResManager.loadKDString("快捷多维查询分析", "AbstractMultiReportPlugin_225", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"}, subMenuItems);
                }
            }
            invoker.addContextMenuSeparator();
            // 合并相关右键
            if (ConfigServiceHelper.isHwApp() && this.checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF") && !this.isRPT()) {
                invoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "AbstractMultiReportPlugin_22", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }
            invoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            // 单元格历史数据跟踪
            if (!isNewTab() && !isWorkPaperTemplate()) {
                invoker.addContextMenuItem("cellHistoryDataTrace", ResManager.loadKDString("单元格历史数据跟踪", "AbstractMultiReportPlugin_25", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
            }
        }

        // 添加特定的右键
        addSpecialMeniItems2(invoker);

        // 公式右键隐藏
        hideContextMenuItem();
    }


    /**
     * 新增或者删除行列后调整位置信息并刷新样式
     */
    protected void invokeAddOrRemove(NotifyEvent e) {
        AskExcuteInfo excuteinfo = ((AskExcuteInfo) e.getSource());
        // Positions are adjusted first, so the later steps work on the shifted layout.
        adjustPositonInfo(excuteinfo);
        dealShowOnceDimMembSetExtends(excuteinfo);
        updateFrontFormulaToData();
        // 重新生成序号列
        AutoFloatUtil.reGenerateSeqCol(getSpreadModel(), new SpreadEasyInvoker(getClientViewProxy(), "report"));
        // 存在扩展区域时刷新一下模板样式
        Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(excuteinfo.getOperationdata());
        // Style is refreshed once per continuous block: the key is the start row and the value the
        // row count, so an entry (5, 3) covers rows 5 to 8 across all columns.
        if (isInExtAreaRecord(excuteinfo.getOperationdata())) {
            for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
                EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
                extStyleHandle.setRangeModel(new RangeModel(0, getEffectiveSheet().getMaxColumnCount(), entry.getKey(), entry.getKey() + entry.getValue()));
                extStyleHandle.statusControl();
            }
        }
    }

    /**
     * 按单成员隐藏时的扩展信息处理，默认不处理
     */
    public void dealShowOnceDimMembSetExtends(AskExcuteInfo excuteInfo) {
    }

    protected void beforeUpdateValue(NotifyEvent e) {
        Variant data = ((Cell) e.getSource()).getCellData().getData();
        Cell cell = ((Cell) e.getSource());
        if (checkChangeFloatF7ByPerm(cell)) {
            // The event is cancelled before throwing, so it stays cancelled even though the
            // exception aborts the update.
            e.setCancel(true);
            throw new KDBizException(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
        if (e.getParam() != null) {
            Variant paramData = new Variant(e.getParam());

            Variant checkParam = get0UnitValue(paramData, data, cell);
            if (checkParam != null && checkParam.isNumeric()) {
                int dataunit = getReportUnitInfo();
                if (dataunit == 0) {
                    if (paramData.isNumeric()) {
                        e.setCheckParam(paramData.toBigDecimal());
                    } else {
                        e.setCheckParam(paramData);
                    }
                } else {
                    // 值未发生变化，取消输入
                    if (checkParam.equals(paramData)) {
                        e.setCancel(true);
                    } else {
                        e.setCheckParam(checkParam.toBigDecimal());
                    }
                }
            }
        }
        handleUpdateValueBeforeEvent(e);
    }


    // Returns null when the cell has an ext float number, the input is not numeric, or a
    // save-by-dim template has no unit change. Example: with a unit factor of 1000, stored 12000
    // and typed 12 returns 12000 unchanged, and typed 15 returns 15000.
    public Variant get0UnitValue(Variant param, Variant data, Cell cell) {
        //跨列不走逻辑
        if (org.apache.commons.lang3.StringUtils.isEmpty(getExtFloatNumber(cell.getRow(), cell.getCol())) && param != null && param.isNumeric() && (!getTemplateModel().isSaveByDim() || (getTemplateModel().isSaveByDim() && isChangeUnitType(cell)))) {
            int dataunit = getReportUnitInfo();
            if (dataunit == 0) {
                return param;
            } else {
                Variant right = Variant.getTenPow(dataunit);
                Variant newData = data.isNumber() ? new Variant(data).divide(right) : data;
                //除以单位
                if (newData.equals(param)) {
                    return data;
                }
                return new Variant(param).multiply(right);
            }
        }
        return null;
    }

    protected void afterUpdateValue(NotifyEvent e) {

        Cell cell = (Cell) e.getSource();
        DataTypeEnum datatype = getCellDataType(cell);
        if(!isSyncSaveUpdate){
            handleUpdateValueEvent(cell);
            // 针对基础跨列自定义过滤行列出现的风险提示
            int isShowTipSize = isShowTip.size();
            FloatLogicImpl.showTip(this, getSpreadModel(), cell, isShowTip);
            // The second tip shows only when this call added the first entry to the shared list.
            if (isShowTipSize == 0 && isShowTip.size() == 1) {
                FloatLogicImpl.showTip2(this);
            }
        }
        afterUpdateValueByDataType(cell, datatype, false);
        rptAdjustOffsetTemplateUpdateValue(cell);
    }

    protected void afterUpdateValueByDataType(Cell cell, DataTypeEnum datatype, boolean isIgnoreEnum) {
        if (datatype == DataTypeEnum.ENUMTP && !isIgnoreEnum) {
            try {
                // 枚举类型
                BigDecimal v = new BigDecimal(cell.getValue().toString());
                cell.setValue(v);
            } catch (Exception ex) {
                log.error(ex);
            }
        } else if (datatype == DataTypeEnum.DATETP && cell.getValue() != null) {
            // 日期属性处理，依次尝试三种解析方式
            String dateStr = cell.getValue().toString();

            // The finally block always writes dateStr back: the converted date on success, null
            // after a failed parse of a non-formula cell, otherwise the original text.
            try {
                Date date = DateTimeUtils.parseStrDate(dateStr);
                dateStr = DateTimeUtils.convertToOADate(date);
            } catch (ParseException ex) {
                try {
                    Date date = DateTimeUtils.parseStrDate2(dateStr);
                    dateStr = DateTimeUtils.convertToOADate(date);
                } catch (ParseException ex2) {
                    try {
                        Date date = DateTimeUtils.parseStrDate3(dateStr);
                        dateStr = DateTimeUtils.convertToOADate(date);

                    } catch (ParseException ex3) {
                        log.error(ex3);
                        // 不是前台有公式的情况下，统一清空值
                        if (!cell.hasFormula()) {
                            // Clears the client cell as well, so the rejected text does not stay
                            // on screen.
                            List<Map<String, Object>> emptyDateRt = Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
                            mergeInvokeUpdateValueCommands(emptyDateRt);
                            dateStr = null;
                        }
                    }
                }
            } finally {
                cell.setValue(dateStr);
            }
        }

        if (datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY) {
            PositionInfo extPos = getSpreadModel().getInAreaExtPositionByXY(cell.getRow(), cell.getCol());
            boolean isExtPos = (extPos != null) && (extPos.getExtendInfo() != null);
            // Cells in an extend area are always scaled by the ext handler, even with a formula,
            // and skip the normal path.
            if (isExtPos) {
                // 处理小数位
                handleCurrencyScale4Ext(extPos, cell);
                return;
            }
            // Formula cells are not rounded here.
            if (!cell.hasFormula()) {
                // 处理小数位
                handleCurrencyScale(cell);
            }
        }

    }

    protected void beforeUpdateMultiValue(NotifyEvent e) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        // Adjust mode bypasses the read/no-permission check.
        if (!isAdjust() && this.isHasReadOrNoPerm(data)) {
            e.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        // When the redirect check applies, the rest of the handling and the modified flag are
        // skipped.
        if (getTemplateModel().isSaveByDim() && checkbyRedirectMembers(e)) {
            return;
        }

        // 获取数据类型
        dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
        // 获取币种对应小数位
        currencyScale = getCurrencyScale();

        // The first posted cell decides the position info for the whole batch; an empty value list
        // fails here on get(0).
        int firstr = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("r").toString());
        int firstc = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("c").toString());
        PositionInfo ps = getSpreadModel().getInAreaPositionByRow(firstr, firstc);
        inScopeMember = new HashMap<>(16);

        // Member mapping runs for dynamic templates outside a sync, or for fixed templates whose
        // first cell lies in an extend area.
        if (((TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) && getPageCache().get("syncSpreadJsData2SpreadModel") == null) || (TemplateTypeEnum.FIX.getType() == getTemplateModel().getTemplateType() && ps != null && ps.getExtendInfo() != null)) {

            BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), firstr, firstc);
            if (ps != null && ps.getExtendInfo() != null) {
                // Values cleared by the ext paste are pushed to the client before the member
                // mapping is read.
                List<LinkedHashMap<String, Object>> clearvalues = ExtReportModelHandle.pasteExtFloatMember(getModelId(), spread, e);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
                // 获取行列上对应的维度成员
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps, getTemplateModel(), false);
            } else {
                ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                // 获取行列上对应的维度成员
                result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), refBasePointInfo, ps), getTemplateModel());

                // 过滤行列设置维度成员
                inScopeMember = FloatLogicImpl.getInScopeMember(refBasePointInfo, getModelId());

                // With the silent-member setting on, no float members are supplemented; otherwise
                // isNoTipFloatMem chooses between saving directly and the paste flow.
                if (!ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
                    // 补充滚动维度行列成员
                    if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                        FloatLogicImpl.checkAndsaveMember(this, getSelectorRect(), getSpreadModel(), e, getPageCache(), result, inScopeMember);
                    } else {
                        FloatLogicImpl.pasteFloat(this, getSelectorRect(), getSpreadModel(), e, getPageCache(), result, inScopeMember);
                    }
                }
            }
        } else {
            result = FloatLogicImpl.getMemObjMapByCells(FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps, getTemplateModel(), false);
        }

        // The sync marker is read at the branch above before being removed here, so removing it
        // earlier would change which branch a dynamic template takes.
        if(getPageCache().get("syncSpreadJsData2SpreadModel") != null){
            // While this flag is set, afterUpdateValue skips handleUpdateValueEvent and the tips.
            isSyncSaveUpdate = true;
            getPageCache().remove("syncSpreadJsData2SpreadModel");
        }

        Table<Integer, Integer, Object> tables = HashBasedTable.create();
        data.getValues().forEach(c -> {
            if (c.get("v") != null) {
                // Only the last non-null value per cell is kept; a null value removes the cell, so
                // its later lookup yields null.
                tables.put((int) c.get("r"), (int) c.get("c"), c.get("v"));
            } else {
                tables.remove(c.get("r"), c.get("c"));
            }
        });

        // ps is reassigned above, so it cannot be captured by the lambda directly; the Recorder
        // carries it into the scan.
        Recorder<PositionInfo> psRecord = new Recorder<>(ps);
        List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
        // 专属枚举扩展列数据校验
        List<LinkedHashMap<String, Object>> validataCells = CellEventService.validateEnumValues(getModelId(), getSpreadModel(), getPageCache(), data);
        clearvalues.addAll(validataCells);

        FormulaChecker formulaChecker = new FormulaChecker();

        boolean isModified = data.getValues().stream().anyMatch(map -> {
            int row = (int) map.get("r");
            int col = (int) map.get("c");
            Cell c = getEffectiveSheet().getCell(row, col);
            Object updatevalue = tables.get(row, col);

            // 非数据域，但有公式
            if (!c.isMdDataDomain() && c.hasFormula()) {
              return false;
            }

            // 数据域，只有Excel公式支持粘贴，其余公式不支持
            if (c.isMdDataDomain() && c.hasFormula() && formulaChecker.checkIsOnlyExcel(c.getFormula())) {
                return false;
            }

            // 放大单位
            int dataunit = (int) getEffectiveSheet().getUserObject("dataunit");
            Variant updateValue_Var = new Variant(updatevalue);
            Variant value_Var = new Variant(c.getValue());
            Variant pow = Variant.getTenPow(dataunit);

            if (c.isMdDataDomain()) {
                DataTypeEnum datatype = getCellDataType(c);
                if (datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY) {
                    // 都升为BigDecimal处理
                    if (updatevalue instanceof BigDecimal || updateValue_Var.isNumeric()) {
                        Variant result = updateValue_Var.multiply(pow);
                        updatevalue = CurrencyScaleHandler.handleByScaleEnum(result.toBigDecimal(), currencyScale);

                        if (c.getValue() instanceof BigDecimal || value_Var.isNumeric()) {
                            // 自动转化为number类型无法判断前后是否一致，使用BigDecimal判断更加精确，数据会非常逼近
                            return updateValue_Var.compareTo(value_Var) != 0;
                        }
                    }
                } else if (DataTypeEnum.PROPORTION == datatype) {
                    if (updatevalue instanceof BigDecimal || updateValue_Var.isNumeric()) {
                        // 比例类型保留15位小数（四舍五入）后再比较
                        updateValue_Var = new Variant(updateValue_Var.toBigDecimal().setScale(15, RoundingMode.HALF_UP));

                        if (c.getValue() instanceof BigDecimal || value_Var.isNumeric()) {
                            return updateValue_Var.compareTo(value_Var) != 0;
                        }
                    }
                }

            } else if (psRecord.getRecord() != null && psRecord.getRecord().getExtendInfo() != null) {
                DataTypeEnum datatype = getCellDataType(c);
                if (datatype == DataTypeEnum.ENUMTP) {
                    // 扩展列枚举值过滤校验需要在客户端清空
                    String headCol = getSpreadModel().getExtHeadCol2(c.getRow(), c.getCol());
                    ExtendInfo extendInfo = psRecord.getRecord().getExtendInfo();
                    List<Object> enumItems = CellEventService.getExtColEnumItems(modelId, extendInfo.getExtGroup(), headCol, extendInfo.getEnumValueRange(headCol));
                    // A value outside the allowed items is queued for clearing on the client and
                    // dropped from the table.
                    if (!enumItems.contains(updatevalue)) {
                        LinkedHashMap<String, Object> cellMap = new LinkedHashMap<>(4);
                        cellMap.put("r", row);
                        cellMap.put("c", col);
                        cellMap.put("v", null);
                        clearvalues.add(cellMap);
                        // 枚举值为空的不修改态，需要清空缓存在新值
                        tables.remove(row, col);
                    }
                }
            }
            // When both sides are numeric, the entered value is multiplied by the unit factor
            // before comparing; otherwise the raw objects are compared.
            if (updatevalue != null && (updatevalue instanceof BigDecimal || updateValue_Var.isNumeric()) && (c.getValue() instanceof BigDecimal || value_Var.isNumeric())) {
                // 回写到表里，要*单位
                Variant result = updateValue_Var.multiply(pow);
                return result.compareTo(value_Var) != 0;
            } else {
                return !(CheckValueUtil.compareObject(c.getValue(), updatevalue));
            }
        });
        // All client clears from the scan go out in one call.
        if (!clearvalues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
        }
        if (isModified) {
            setModified(true);
        }
    }

    protected void checkAndSendMsgToAnalysisHelper() {
    }

    /**
     * 获取单元格对应的维度成员
     */
    protected Map<String, String> getCellDimMemberMap(Cell cell, boolean isParSon) {
        return SpreadMemberUtil.getCellDimMemberMap(getSpreadModel(), getCurrentReportCommonParam("number"), cell, getModelId(), isParSon);
    }

    /**
     * 输入、复制、粘贴时校验当前行列是否有查看或者无权限单元格，如果有，则不参与输入或者粘贴
     */
    private boolean isHasReadOrNoPerm(SpreadPostDataInfo data) {
        // 需要回写到前台的只读或无权限单元格
        List<Map<String, Object>> encryptCells = new ArrayList<>();
        // The lambda cannot assign a local, so the result is carried in a Recorder; count() runs
        // the check on every pasted cell.
        Recorder<Boolean> isHasReadOrNoPerm = new Recorder<>(false);
        data.getValues().stream().filter(map -> {
            int rowIndex = (int) map.get("r");
            int colIndex = (int) map.get("c");
            Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
            // 浮动成员
            if (cell.isFloatMember()) {
                boolean isRCHasReadOrNoPerm = false;
                // A value of 2 checks the whole row of the float member, anything else the whole
                // column; a "p" or "r" user object on any cell there blocks the input.
                if (getSpreadModel().isHorizon() == 2) {
                    List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
                    if (row != null) {
                        isRCHasReadOrNoPerm = row.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
                    }
                } else {
                    List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
                    if (col != null) {
                        isRCHasReadOrNoPerm = col.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
                    }
                }
                if (isRCHasReadOrNoPerm) {
                    Map<String, Object> valMap = new HashMap<>(8);
                    valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                    valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                    valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                    encryptCells.add(valMap);
                    isHasReadOrNoPerm.setRecord(isRCHasReadOrNoPerm);
                    return isRCHasReadOrNoPerm;
                }
            } else if (cell.isMdDataDomain() && (cell.getUserObject("p") != null || cell.getUserObject("r") != null)) {
                Map<String, Object> valMap = new HashMap<>(8);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                // Formula cells get no value entry; "r" cells get their current value back and "p"
                // cells are masked.
                if (!cell.hasFormula()) {
                    if (cell.getUserObject("r") != null) {
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                    } else {
                        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
                    }
                }
                if (valMap.containsKey("v")) {
                    encryptCells.add(valMap);
                }
                isHasReadOrNoPerm.setRecord(true);
                return true;
            }
            return false;
        }).count();
        if (!encryptCells.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
        }
        return isHasReadOrNoPerm.getRecord();
    }

    /**
     * 校验行列删除权限
     */
    private boolean checkDelRowColByPerm(int rowCol) {
        // Adjust mode never blocks deleting a row or column.
        if (isAdjust()) {
            return false;
        }
        boolean ishasNoPermOrRead = false;
        // Same row/column rule as the input check: any "p" or "r" cell blocks deletion.
        if (getSpreadModel().isHorizon() == 2) {
            List<Cell> row = getEffectiveSheet().getRow(rowCol);
            if (row != null) {
                ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
            }
        } else {
            List<Cell> col = getEffectiveSheet().getCol(rowCol);
            if (col != null) {
                ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
            }
        }
        return ishasNoPermOrRead;
    }

    private boolean iscallStyle = false;

	/**
	 * 执行公式类型为newrptinfo的计算
	 */
	protected void calculateNewrptinfoFormulas() {
		Map<String, String> dim2Num = getMapViewPoint();
		Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
		String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		String cur = dim2Num.get(DimTypesEnum.CURRENCY.getNumber());
		// The currency shorthand is resolved before the context is built, and written back into
		// dim2Num so that each cell's dimension map also carries the concrete currency.
		cur = getConcreteCY(cur);
		dim2Num.put(DimTypesEnum.CURRENCY.getNumber(), cur);
		ICalContext ctx = new CalContext(getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
				numbers.get(DimTypesEnum.PERIOD).toString(), numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
		ctx.setProperty("templateId", getTemplateId());
		ctx.setProperty("orgpnumber",
				MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgId()).getParent().getNumber());

		Map<String, String> errorMsg = new HashMap<>(16);
		Map<String, String> errorformulas =  new HashMap<>(16);
		Map<String, String> cowRolnumbers = new HashMap<>();
		// The same cowRolnumbers map is given to fixGetAttrFormulaHandle and refilled by the
		// filter for every cell, so it must stay one shared instance and not be replaced.
		SpecialCalLogic.fixGetAttrFormulaHandle(ctx, getSpreadModel(), cowRolnumbers);
		List<String> cellAxis = ReportCalculateHelper.calculateSheet(getEffectiveSheet(), ctx,
				(cell) -> this.checkNewrptOrGetAttr(dim2Num, cowRolnumbers, cell),
				(error) -> {
					errorMsg.put(error.getDims(), error.getError());
					errorformulas.put(error.getDims(), error.getFormula());
				});
		if(!cellAxis.isEmpty()) {
			cellAxis.forEach(axis -> {
				Point p = ExcelUtils.pos2Point(axis);
				Cell c = getEffectiveSheet().getCell(p.y, p.x);
				Object v = c.getValue();
				// A failed cell holds the exception as its value; the message and formula are
				// recorded under the cell axis, such as "B3", and the value is cleared.
				if(v instanceof Exception) {
					errorMsg.put(axis, DataCollectUtil.getErrorMsg((Exception)v));
					errorformulas.put(axis, c.getFormula());
					c.setValue(null);
				}
				// Formula prefixes are compared in lower case, so "GET_DIM_ATTR(...)" and
				// "get_dim_attr(...)" are treated the same.
				if(c.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || c.getFormula().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")) {
					c.setChangeVal(true);
				}
			});
		}
	}

	/**
	 * Filter for calculateSheet. It selects newrptinfo cells always, and get_dim_attr or
	 * getjlentry cells unless skipped below. As a side effect it resets cowRolnumbers to the view
	 * point plus the cell's own members, with the cell's members winning.
	 */
	private Boolean checkNewrptOrGetAttr(Map<String, String> dim2num, Map<String, String> cowRolnumbers, Cell cell){
		if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")){
			return Boolean.TRUE;
		}else if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("getjlentry")){
			// A get_dim_attr cell in the data domain whose data type is not text is left out of
			// this calculation.
			if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr") && cell.isMdDataDomain() && getCellDataType(cell) != DataTypeEnum.TXT){
				return Boolean.FALSE;
			}
			cowRolnumbers.clear();
			cowRolnumbers.putAll(dim2num);
			if(cell.isMdDataDomain() && cell.getMemberFromUserObject() != null){
				for(IDimMember mem : cell.getMemberFromUserObject()){
					cowRolnumbers.put(mem.getDimension().getNumber(), mem.getNumber());
				}
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * 将DC, PC，EC 转换为货币类型
	 * @param cur 货币类型的简写
	 * @return 具体的货币编码
	 */
	public String getConcreteCY(String cur){
		// EC is handled first, and in work-paper templates DC too, so the DC branch below only
		// sees DC outside work-paper templates.
		if ("EC".equals(cur)
				|| (isWorkPaperTemplate() && "DC".equals(cur))) {
			cur = MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgInfo().p1).getCurrency();
		}
		if("DC".equals(cur)){
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			// Without a process member in the filter, DC is returned as "DC".
			if (bp != null) {
				cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, bp, cur, 0L, 0L).p2;
			}
		}
		if("PC".equals(cur)){
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");
			cur = obj.getString("parent.currency.number");
		}
		return cur;
	}

	/**
	 * 将报表中成员为DC的单元格转换EC
	 */
	protected void transOrgEcValue() {
		Map<String,String> mapViewPoint = new HashMap<>(16);
		genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
		boolean hasOrgDim = mapViewPoint.containsKey("Entity");// 判断维度
		boolean hasCurrencyDim = mapViewPoint.containsKey("Currency");// 判断维度
		String comBpNum = mapViewPoint.get(DimTypesEnum.PROCESS.getNumber());// 业务流程维不一定在报表中
		// Cells are only rewritten when neither Entity nor Currency appears in the view point or
		// page domain.
		if(!hasOrgDim && !hasCurrencyDim){// 视图上既无实体维也无货币维时，逐个单元格切换成员
			getSpreadModel().getBook().getSheet(0).iteratorCells( c -> {
				if(c.isMdDataDomain()){
					c.getMemberFromUserObject().forEach(m -> {
						// The return below only ends this lambda call, so later members of the
						// same cell are still visited.
						if(m.getDimension().getNumber().equals("Currency") && m.getNumber().equals("DC") ) {
							// 成员为DC的单元格按实体转换币种
							String entityNumber = null;
							long entityId = 0L;
							for(IDimMember member : c.getMemberFromUserObject()) {
								if(DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())) {
									entityNumber = member.getNumber();
									entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
									break;
								}
							}
							if(StringUtils.isEmpty(entityNumber)) {// 不存在实体维度成员，则考虑视图上
								entityNumber = mapViewPoint.get(DimTypesEnum.ENTITY.getNumber());
								entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
							}
							// A process member on the view point takes precedence over the cell's
							// own process member.
							String bpnumber = StringUtils.isNotEmpty(comBpNum) ? comBpNum : c.getMemberFromUserObjectDimNumbers().get(DimTypesEnum.PROCESS.getNumber());
							Pair<String,String> oac = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(),
									entityId, bpnumber, "DC", 0L, 0L);
							((DimMember)m).setOriNumber(m.getNumber());
							m.setNumber(oac.p2);
							return;
						}
					});
				}
			});
		}
	}

	/**
	 * Asks the client spread control named "report" to call back into the server method named by
	 * callBackMethod, routed through the "invokeAction" callback.
	 */
	protected void invokeCallBack(String callBackMethod) {
		Map<String, Object> params = new HashMap<>(2);
		params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), callBackMethod);
		SpreadClientInvoker.invokeCallBack(getClientViewProxy(), "report", params);
	}

	/**
	 * Runs controlSpreadStyle at most once per plugin instance. Later calls are ignored even with
	 * a different style map.
	 */
	private void callBackControlSpreadStyle(Map<String, Object> spreadStyle){
		if (!iscallStyle) {
			controlSpreadStyle(spreadStyle);
			iscallStyle = true;
		}

	}

	protected void lockDataAreaRange(SpreadEasyInvoker invoker) {
		// Locks the whole sheet from the first row and column up to its maximum row and column
		// counts.
		invoker.lockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
	}

	/**
	 * 控制电子表格的样式和功能开启或关闭
	 */
	protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
		// Templates not saved by dimension skip all style control, including the EXT handle and
		// the phase-submit checks.
		if(!getTemplateModel().isSaveByDim()){
			return;
		}

		getPageCache().put("KEY_MODEL_ID", getModelId() + "");
		String appid = getBizAppId();
		// Only the CM and RPT applications go through the lock logic. Other applications get just
		// the EXT style handle.
		if (ApplicationTypeEnum.CM.getAppnum().equals(appid) || ApplicationTypeEnum.RPT.getAppnum().equals(appid)) {
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			if (spreadStyle == null) {
				Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
				if (ids.get(DimTypesEnum.ENTITY) != null) {
					DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(
							Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()),
							Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
							Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
					LockSheetLogic lo = new LockSheetLogic(this, ids, orgCurrency, isLeafNodeOfEntity(), isCSTE(), isCWPPortProcess(), isView());
					SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
					boolean isSetStyle = false;
					if(lo.checkIsOnlyRead() || isSource()) {
						if(isSource()) {
							getEffectiveSheet().getUserObject().put("issource", true);
						}
						reportStyleHandle.statusControl(true);
						lockDataAreaRange(invoker);
						isSetStyle = true;
						getPageCache().put("locksheet", "true");
						
					} else {
						invoker.unlockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
						if (reportStyleHandle.isCommitOrCompleteForReport()) {
							SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report",
									Collections.singletonList(getEffectiveSheet().getSheetName()));
						} else if(getTemplateModel().isSaveByDim()){
							reportStyleHandle.statusControl(false);
							isSetStyle = true;
						}
						getPageCache().remove("locksheet");
					}
					// Reached only on the committed or complete path, where the sheet is locked on
					// the client.
					if(!isSetStyle) {
						reportStyleHandle.statusControl(true);
					}
					
				} else {
					reportStyleHandle.statusControl(false);
				}
			} else {
				reportStyleHandle.statusControl(false);
			}
		}
		EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
		handle.statusControl();
		// Any cell carrying a phase-submit lock hides the clear and copy-history buttons; with
		// none, both are shown again.
		if (ConfigServiceHelper.getBoolParam(modelId, "CM010")) {// 是否启用分阶段多版本提交
			List<Long> psLockeds = new ArrayList<>(16);
			Sheet sheet = getEffectiveSheet();
			sheet.iteratorCells(cell -> {
				Object psLocked = cell.getUserObject().get("phasesubmitlocked");
				if (psLocked != null) {
					Long grpid;
					// The lock group id may arrive as an Integer or a Long; Integers are widened
					// and anything else is cast to Long.
					if (psLocked instanceof Integer) {
						grpid = ((Integer) psLocked).longValue();
					} else {
						grpid = (Long) psLocked;
					}
					psLockeds.add(grpid);
				}
			});
			if (!psLockeds.isEmpty()) {
				getView().setVisible(Boolean.FALSE, new String[] { "allclean" });
				getView().setVisible(Boolean.FALSE, new String[] { "btn_copyhis" });
			} else {
				getView().setVisible(Boolean.TRUE, new String[] { "allclean" });
				getView().setVisible(Boolean.TRUE, new String[] { "btn_copyhis" });
			}
			psLockeds.clear();
		}
	}

	public boolean isReadOnlyByOrgVersioning() {
		// The result is cached per thread under a fixed key, so checkEntityName and the view
		// update only run on the first call. It is false when any of the four tree fields is
		// missing or no entity is selected.
		return ThreadCache.get("isReadOnlyByOrgVersioning", () -> {
			boolean isReadOnlyByOrgVersioning = false;
			DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
			if (properties.containsKey("bcm_entitymembertree") &&
					properties.containsKey("bcm_scenemembertree") &&
					properties.containsKey("bcm_fymembertree") &&
					properties.containsKey("bcm_periodmembertree")) {
				DynamicObject org = (DynamicObject) getModel().getValue("bcm_entitymembertree");
				if (org == null) {
					return isReadOnlyByOrgVersioning;
				}
				DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", new QFBuilder().add("id", "=", org.getLong("id")).toArray());
				DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree");
				DynamicObject year = (DynamicObject) getModel().getValue("bcm_fymembertree");
				DynamicObject period = (DynamicObject) getModel().getValue("bcm_periodmembertree");
				FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), scenario.getLong("id"), year.getString("number"), period.getLong("id"));
				param.setFrom(FilterOrgStructParam.FROM_REPORT_SAME);
				EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
				// The report is read-only when the merge structure for the selected scenario, year
				// and period filters the entity out.
				isReadOnlyByOrgVersioning = orgTree.isEmpty();
				checkEntityName(org);
				getView().updateView("bcm_entitymembertree");
			}
			return isReadOnlyByOrgVersioning;
		});
	}

	protected void initBtnState() {
		execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
	}

	private void execBtnDisplayStrategy(DynamicObject report) {
		setRPTEnable(false, "editdescription");
		// A missing report record is treated as unweaved.
		ReportStatusEnum rptStatus = report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
		if (isOnlyReadTemplate() || isUsageQueryTemplate()) {
			setRPTEnable(false, "attachmentpanelap");
		} else {
			setRPTEnable(true, "btn_complete", "btn_weaving", "btn_commit", "btn_datacollect", "btn_checkupchk", "btn_convert", "attachmentpanelap");
		}
		// Statuses not listed here leave button visibility as it is.
		switch (rptStatus) {
			case BACK:
			case WEAVING:
			case UNWEAVE:
				if (isCsl()) {//合并抵消
					if(getTemplateModel().isSaveByDim()){
						visibleBtn("btn_save", "btn_complete", "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import");
					} else {
						visibleBtn("btn_save", "btn_complete", "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import", "btn_datacollect");
					}
				} else if(isCSTE()) {// CSTE
					visibleBtn("btn_save", "btn_complete", "btn_refresh", "allclean", "btn_allclean", "btn_export", "btn_import");
				} else{
					visibleBtn("btn_save", "btn_complete", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean");
				}
				visibleBtn("btn_ybcarried");
				if (ConfigServiceHelper.getGlobalBoolParam("isSupExtMerge"))
					visibleBtn("btn_mergeext");
				else
					hideBtn("btn_mergeext");
				hideBtn("btn_weaving", "btn_commit", "btn_back");
				break;
			case COMPLETE:
				setRPTEnable(false, "attachmentpanelap");
				visibleBtn("btn_weaving", "btn_commit", "btn_export", "btn_import");
				if (isCsl())//合并抵消
					hideBtn("btn_save", "btn_complete", "btn_back", "btn_refresh", "allclean", "btn_allclean", "btn_datacollect", "btn_ybcarried");
				else
					hideBtn("btn_save", "btn_complete", "btn_back", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean", "btn_ybcarried");
				hideBtn("btn_mergeext");
				break;
			case COMMIT:
				visibleBtn("btn_back", "btn_export", "btn_import");
				if (isCsl())//合并抵消
					hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_refresh", "allclean", "btn_allclean", "btn_datacollect", "btn_ybcarried");
				else
					hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_calculate", "btn_datacollect", "allclean", "btn_allclean", "btn_ybcarried");
				hideBtn("btn_mergeext");
				break;
			default:
				break;
		}
		boolean isLeafNode = isLeafNodeOfEntity();
		getView().setVisible((isCsl() || isLeafNode), "btn_convert");
		if (isLeafNode) {
			hideBtn("btn_mergesum");
		}
		// These run last so that they override the visibility set by the report status above.
		hideLinkQueryBtn();
		hideBtnByVersionOrg();
	}

	/**
	 * 当前组织被引用锁定时，隐藏编辑类按钮
	 */
	private void hideBtnByVersionOrg(){
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		// The ids are cast as Long; a missing id fails when unboxed.
		long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idparam.get(DimTypesEnum.SCENARIO);
		long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		boolean isVersionOrg = MergeControlHelper.isQuoteLocked(getModelId(), sceneId, yearId, periodId, orgId);

		if(isVersionOrg){
			hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit", "btn_calculate", "btn_datacollect","allclean", "btn_allclean", "btn_checkupchk", "btn_ybcarried", "btn_convert", "btn_copyhis", "btn_extdata2olap");
		}
	}

	protected void hideLinkQueryBtn(){
		// supportNewLink is read once when the plugin is created. Exactly one of the two
		// link-query button sets is hidden.
		if(supportNewLink){
			hideBtn("linkgl", "linkdetailaccount", "linkcashflow");
		} else {
			hideBtn("linkquery");
		}
	}

	/**
	 * 隐藏按钮
	 */
	protected void hideBtn(String... ctlKeys) {
		// Hiding btn_save sets the "notSave" page-cache flag and showing it clears the flag, so
		// btn_save visibility should only change through hideBtn and visibleBtn.
		if(Arrays.stream(ctlKeys).anyMatch(c -> c.equals("btn_save"))){
			getPageCache().put("notSave", "0");
		}
		getView().setVisible(false, ctlKeys);
	}

	/**
	 * 显示按钮
	 */
	protected void visibleBtn(String... ctlKeys) {
		if(Arrays.stream(ctlKeys).anyMatch(c -> c.equals("btn_save"))){
			getPageCache().remove("notSave");
		}
		getView().setVisible(true, ctlKeys);
	}

	/**
	 * In this class saving is always allowed.
	 */
	public boolean isCanSave() {
		return true;
	}

    public static final String NOTSAVE = "notSave";

    protected boolean checkRep;
    


	/**
	 * 属性改变事件；
	 * 
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		//流程类型变化
		Object beforeType = getView().getFormShowParameter().getCustomParam("before_processtype");
		Object type = getView().getFormShowParameter().getCustomParam("processtype");
		//添加捷径快速选择
		if("shortcut_select".equals(e.getProperty().getName())) {//捷径快速选择处理
			String newvalue = (String) e.getChangeSet()[0].getNewValue();
			
			resetFormShowParameter(beforeType, type, newvalue);
			
			//需要自动保存
			if(needAutoSave() && !this.checkPeriodCanNotSave()) {
				String oldvalue = (String) e.getChangeSet()[0].getOldValue();
				
				//缓存新旧捷径值，供确认回调使用
				getPageCache().put("shortcutchangevalue", newvalue + ';' + oldvalue);
				
				this.showConfirm(
						 ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "shortcutchgcallback");
			}else {
				
				// 加载方案数据
				loadReportDataSelectScheme(newvalue, true);
				
			}
		}
		else if (!"spreadf7type".equals(e.getProperty().getName())
				&& !this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified() && !this.isWorkPaperTemplate()
				&& !"attachmenttype".equals(e.getProperty().getName())) {
			// 新值为空时恢复旧值
			 if(e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
				 DynamicObject newMember = (DynamicObject) e.getChangeSet()[0].getNewValue();
				 if(newMember==null) {
					newMember = (DynamicObject) e.getChangeSet()[0].getOldValue();
					this.getModel().setValue(e.getProperty().getName(), newMember.get("id"));
				 }
			 }
			
		} 
		else if (this.checkControlKeyPrefix(this.getView(), e.getProperty().getName())
				&& !e.getProperty().getName().endsWith("_id")) {
			// 获取当前值
			DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// 获取字段key英文标识
			String propname = e.getProperty().getName();
			// 判断当前改变值不为空
			if (member != null) {
				// Marks this control as handled in the thread cache, so that a shortcut scheme
				// applied later in the same request skips it and does not overwrite the value the
				// user just picked.
				ThreadCache.put(propname, propname);
				List<IDimension> pageDimensions = this.getSpreadModel().getFilter().getPageDomain().getDimensions();
				// Taken before the model is reinitialised so a later period or year switch can
				// detect that a different template version now applies.
				BigDecimal versionNumber = this.getTemplateModel().getVersionNumber();
				
				if("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname)) {
					//根据流程、审计线索成员重设流程类型
					resetFormShowParameter(beforeType, type,member.getString("number"));
				}
				
				// 场景切换时按场景期间设置期间维度值
				if ("bcm_scenemembertree".equals(propname) && this.checkPeriodInPage()) {
					// Init mode keeps the period assignment from firing its own change handling
					// while the scene change is still being processed.
					this.getModel().beginInit();
					if (!((DynamicObjectCollection) member.get("sceneperiod")).isEmpty()) {
						Long periodid = ((DynamicObjectCollection) member.get("sceneperiod")).get(0)
								.getDynamicObject("fbasedataid").getLong("id");
						// 设置时间维度值
						this.getModel().setValue("bcm_periodmembertree", periodid);
						this.getView().updateView("bcm_periodmembertree");
					}
					this.getModel().endInit();
				}
				// 重新初始化报表模型
				if (this.isReportPropertyChanged(propname) || this.isWorkPaperTemplate()) {
					boolean result = this.reInitModel();
					// A false result rolls the control back to the old value. This includes the
					// case where checkRep is set and the report id did not change.
					if (!result) {
						// 设置为之前数据
						member = (DynamicObject) e.getChangeSet()[0].getOldValue();
						this.getModel().setValue(e.getProperty().getName(), member.get("id"));
					}
				}
				// 财年、期间切换时校验组织是否生效
				if ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname)) {
					// 未生效时提示并恢复旧值
					boolean isEffect = this.checkEffivePeriod();
					if (!isEffect) {
						if (this.isWorkPaperTemplate()) {
							// For work paper templates the new period or year is kept without a
							// tip, and the cache push at the end is skipped.
							return;
						}
						this.getView().showTipNotification(ResManager
								.loadKDString("当前组织在所选财年期间未生效。", "MultiTabWorkPaperPlugin_2", "fi-bcm-formplugin", new Object[0]));
						member = (DynamicObject) e.getChangeSet()[0].getOldValue();
						// Restores the old value directly on the data entity inside init mode with
						// the dirty flag cleared, so the form is not marked changed.
						this.getModel().beginInit();
						this.getModel().setDataChanged(false);
						this.getModel().getDataEntity().set(e.getProperty().getName(), member);
						this.getView().updateView(propname);
						this.getModel().endInit();
						// Returning here also skips forcePushCache and the removal of
						// isIgnoreChangeSaved at the end of this method.
						return;
					}
				}
				//记录所选维成员并同步到表格过滤
				this.rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
				if (!this.isVarDimension(propname)) {
					// Re-read from the model because member may have been replaced by the old
					// value above.
					member = (DynamicObject) this.getValue(e.getProperty().getName());
					this.setDynaFilter2SpreadFilter(member);
				}
				
				//非工作底稿切换期间或财年后版本变化时重新加载报表
				if (!this.isWorkPaperTemplate() && ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname))) {
					BigDecimal newVersionNumber = this.getTemplateModel().getVersionNumber();
					if (!newVersionNumber.equals(versionNumber)) {
						String postmanSerial = (String) this.getFormCustomParam("reportpostman");
						if (StringUtils.isEmpty(postmanSerial)) {
							throw new KDBizException("not found ReportPostman Info!");
						}
						// The postman is updated with the new period or year id and serialized
						// back into the custom parameter, so later reloads start from the new
						// selection.
						AbstractReportPostman postman = (AbstractReportPostman) this.deSerializedBytes(postmanSerial);
						Long mId = (Long) member.get("id");
						if ("bcm_periodmembertree".equals(propname)) {
							postman.setPeriodPK(mId);
						}
						if ("bcm_fymembertree".equals(propname)) {
							postman.setYearPK(mId);
						}
						this.clearCommonDimensionInfo();
						this.collectCommonDimensionInfo(postman);
						this.getCommonFilterDimensionInfo();
						this.checkPeriodAndScene(pageDimensions);
						this.loadReport();
						getView().getFormShowParameter().setCustomParam("reportpostman",
								this.toByteSerialized(postman));
						// The report was fully reloaded for the new version, so the usual refresh
						// steps below are not run.
						this.destory();
						return;
					}
				}
				// 重新初始化捷径方案选择
				if (("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname) || "bcm_currencymembertree".equals(propname) || propname.startsWith("bcm_userdefinedmembertree"))) {
					// 添加匹配方案标识
					ThreadCache.put("matchpcscheme", true);
					this.initShortcutSelectCombo();
					ThreadCache.remove("matchpcscheme");
				}

				if (this.isWorkPaperTemplate() || this.isReportPropertyChanged(propname)) {
					this.reloadReportSchema();
				}
				this.refreshReport();
				if ("bcm_entitymembertree".equals(propname) || "bcm_fymembertree".equals(propname)
						|| "bcm_periodmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)) {
					// 初始化工具栏状态
					this.initBtnState();
				} else if ("bcm_audittrialmembertree".equals(propname) || "bcm_processmembertree".equals(propname)) {
					// 设置保存按钮状态
					this.setSaveBtnEnabe();

				}
				// 更新底部链接状态
				intWeaveInfo();
				changeDataUnitDisplay();
				//更新前端表格数据
				if(!this.noEntity()) {
					if (!this.isWorkPaperTemplate()) {
						this.updateClientSpreadValues();
					}
					this.callBackControlSpreadStyle(null);	
				}
				if(DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
					this.setPageComponentEnable();
				}
				
			} else {//新值为空时恢复旧值
				member = (DynamicObject) e.getChangeSet()[0].getOldValue();
				getModel().getDataEntity().set(e.getProperty().getName(), member);
			}
			//删除该缓存标识
			this.removeCache("isIgnoreChangeSaved");
			
		}
		// Runs on every path that does not return early, so page cache changes made above are
		// kept.
		this.forcePushCache();
		
	}
	
	private void resetFormShowParameter(Object beforeType, Object type, String numOrEntity) {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = this.getCurrentReportCommonParam4Pair();
		//组织
		Pair<Long, String> longStringPair = currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(this.getModelNumber(), longStringPair.p1);

		DynamicObject audObj =null;
		if(getModel().getDataEntityType().getProperties().containsKey("bcm_audittrialmembertree")) {
			// A dimension placed on rows or columns counts as having no page member, so its number
			// becomes "".
			audObj =this.isOnRowOrColDim(DimTypesEnum.AUDITTRIAL.getNumber()) ? null : (DynamicObject) this.getModel().getValue("bcm_audittrialmembertree");
		}
		String audNumber  =audObj==null?"": audObj.getString("number");
		
		DynamicObject processObj =this.isOnRowOrColDim(DimTypesEnum.PROCESS.getNumber()) ? null : (DynamicObject) this.getModel().getValue("bcm_processmembertree");
		String processNumber  =processObj==null?"": processObj.getString("number");
		// Switches to cste for the combined shortcut, or for CSTE process with EntityInput audit
		// trail (either way round) on a non-leaf entity.
		if("CSTE#EntityInput".equals(numOrEntity) || ("CSTE".equalsIgnoreCase(numOrEntity) && "EntityInput".equals(audNumber) && !entity.isLeaf())  || ("EntityInput".equalsIgnoreCase(numOrEntity) && "CSTE".equals(processNumber) && !entity.isLeaf())) {
			// The original process type is saved only once, so repeated switches into cste can
			// still restore the first one.
			if(beforeType==null) this.getView().getFormShowParameter().setCustomParam("before_processtype", type);
			this.getView().getFormShowParameter().setCustomParam("processtype", "cste");
		}else {
			if(beforeType!=null) this.getView().getFormShowParameter().setCustomParam("processtype", beforeType);
		}
		// Persists the changed custom parameters so later requests see them.
		this.getView().cacheFormShowParameter();
	}
	
	// 不允许切换到当前情景或期间下不存在的维成员
	private void checkPeriodAndScene(List<IDimension> dimensions) {
		Set<String> excludedDims = new HashSet<>();
		// Fiscal year is never checked against the member list.
		excludedDims.add("bcm_fymembertree");
		String period = "Period";
		String scenario = "Scenario";
		Map<String, String> maps = new HashMap<>(16);
		for (IDimension dimension : dimensions) {
			// Only the first member of each page dimension is taken as the current Period or
			// Scenario.
			IDimMember dimMember = dimension.getMembers().get(0);
			if ("Period".equals(dimMember.getDimension().getNumber())
					|| "Scenario".equals(dimMember.getDimension().getNumber())) {
				maps.put(dimMember.getDimension().getNumber(), dimMember.getNumber());
			}
		}
		for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
			List<Member> members = e.getMembers();
			if (null != members && !members.isEmpty()) {
				String entityNum = e.getDimension().getMemberEntityNumber();
				if (excludedDims.contains(entityNum)) {
					continue;
				}
				Member m = members.get(0);
				String oldDimMemberNum = maps.get(m.getDimension().getNumber());
				String ctrlKey = sugarF7Key(entityNum, e.getDimension().getNumber());
				Set<String> allMembers = this.getAllMemberNumbers(ctrlKey);
				// Only period and scene controls can fail here. A Period or Scenario with no page
				// member gives a null number, which a set without null entries never contains.
				if (!allMembers.contains(oldDimMemberNum)
						&& (entityNum.equals("bcm_periodmembertree") || entityNum.equals("bcm_scenemembertree"))) {
					throw new KDBizException(ResManager.loadKDString("该版本在当前情景或期间不存在", "AbstractMultiReportPlugin_832", "fi-bcm-formplugin", new Object[0]));
				}
			}
		}
	}

	protected boolean checkEffivePeriod() {
		Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
		long yearid = (Long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (Long) idMap.get(DimTypesEnum.PERIOD);
		long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
		Map<Long, MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(), getSchemeId(),
				sceneId, yearid, periodid, Pair.onePair((Supplier<String>) () -> "currency.number, currency.name, simplename,",
						(Function<DynamicObject, Map>) obj -> {
							Map<String, Object> map = new HashMap<>(16);
							map.put("currency.name", obj.getString("currency.name"));
							map.put("currency.number", obj.getString("currency.number"));
							return map;
						}));
		MemberTreeNode currentOrgNode = orgCache.get(this.getCurrentOrgInfo().p1);
		if (null == currentOrgNode) {
			// The current organisation is not in the organisation tree for the selected scene,
			// year and period.
			return false;
		}
		return true;
	}

	/**
	 * 按捷径方案设置页面维度成员并刷新报表
	 * @param combine 方案编码
	 * @param isRefresh 是否刷新报表
	 * @return 方案编码
	 */
	protected String loadReportDataSelectScheme(String combine, boolean isRefresh) {
		// 页面自定义选择不处理
		if ("custom".equals(combine)) {
			return "custom";
		}
		ReportDataSelectScheme rdss = this.getReportDataSelectScheme(getSchemeContext(getModelId(), getTemplateId()),
				this.getReportDataSelectSchemeType());
		ReportDataSelectScheme.filterByTemplate(this.getTemplateModel(), rdss);
		if (rdss == null) {
			return "custom";
		}
		Map<String, SimpleIDNumberTreeNode> details = null;
		// With an explicit number the scheme is looked up by number. Otherwise the scheme is
		// matched against the real organisation and current filter, and its number is returned
		// instead.
		if (StringUtils.isNotEmpty(combine)) {
			details = rdss.searchTreeNodeSchemeByNumber(combine);
		} else {
			ReportDataScheme scheme = (ReportDataScheme) rdss.searchSchemeByFilter(getRealOrgInfo().p1, this.getSpreadModel().getFilter());
			if (scheme != null) {
				details = scheme.getTreeNodeSchemeDetails();
				combine = scheme.getNumber();
			}
		}
		// 仅在匹配到方案明细时设置维成员
		if (null != details && !details.isEmpty()) {
			DynamicObject dy = this.getModel().getDataEntity();
			details.forEach((k, v) -> {
				// 获取控件标识
				String realKey = ReportDataSelectScheme.getCtrlKey(k);
				//跳过本次属性改变已处理的控件
				if ((ThreadCache.get(realKey) == null || !ThreadCache.get(realKey).toString().equals(realKey)) && dy.getDynamicObjectType().getProperty(realKey)!=null) {
					DynamicObject periodDyo = null;
					if(getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree") && getModel().getValue("bcm_periodmembertree")!=null) {
						periodDyo = (DynamicObject) getModel().getValue("bcm_periodmembertree");
					}
					// 设置pagefilter 关联维度过滤 
					ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(this.getSpreadModel(), v,periodDyo);
					// 更新控件值
					dy.set(realKey, ReportDataScheme.queryDynamicObjectById(v));
					this.getView().updateView(realKey);
					this.rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
				}
			});
			// The schema is reloaded only if a report model could be built for the new members.
			if (this.reInitModel()) {
				this.reloadReportSchema();
			}
			// Page members changed, so the cached member list must be rebuilt.
			this.getSpreadModel().getFilter().getPageDomain().resetCachedMemberList();
			this.initBtnState();
			this.setSaveBtnEnabe();
			if (isRefresh) {
				this.refreshReport();
				this.changeDataUnitDisplay();
				// 更新前端控件数据
				this.updateClientSpreadValues();
				this.callBackControlSpreadStyle(null);
			}
			return combine;
		}
		return combine;
	}

	protected void setSaveBtnEnabe() {
		if (this.isNormal() && !this.noEntity()) {
			boolean existAuditTrailDimension = this.isExistAuditTrailDimension();
			Map<String, Pair<Long, String>> pageViewMemberMap = this.getPageViewMember();
			String auditTrailMemberNumber = pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null
					? pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).p2 : "";
			//审计线索成员为空或不存在审计线索维度时允许保存
			if (StringUtils.isEmpty(auditTrailMemberNumber) || !existAuditTrailDimension) {
				// The early return leaves the read-only checks below unapplied for this case.
				this.setRPTEnable(true, "btn_save");
				return;
			} else {
				EffectCombChecker ecc = new EffectCombChecker(this.getModelId());
				if (!ecc.checkAtCanWrite(auditTrailMemberNumber) && existAuditTrailDimension) {
					this.setRPTEnable(false, "btn_save");
				} else {
					this.setRPTEnable(true, "btn_save");
				}
			}
		}
		// 仅限查看权限的单独处理
		this.setRPTEnable(!this.isOnlyRead(), "btn_save", "btn_complete", "btn_checkupchk", "btn_convert",
				"btn_datacollect");

		// 判断当前模板是否只读
		if (!this.isOnlyRead() && this.getTemplateModel().getIsOnlyRead()) {
			// Template read-only only matters when the permission check has not already disabled
			// the button.
			this.setRPTEnable(!this.getTemplateModel().getIsOnlyRead(), "btn_save");
		}
	}


	private boolean isOnlyRead() {
		boolean isOnlyRead = false;
		String orgPermValue = (String) this.getView().getFormShowParameter().getCustomParam("orgpermvalue");
		// The permission arrives as a string, so it is compared with the string form of the enum
		// value.
		if (String.valueOf(PermEnum.READONLY.getValue()).equals(orgPermValue)) {
			isOnlyRead = true;
		}
		return isOnlyRead;
	}
	
	protected boolean isWorkPaperTemplate() {
		if (this.getTemplateModel().getTemplateType() == null) {
			return false;
		}
		// A template with no type is never treated as a work paper.
		return this.getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
	}
	
	
	protected boolean isFromQuery() {
		String processType= (String) this.getView().getFormShowParameter().getCustomParam("processtype");
		if("query".equals(processType))return true;
		return false;
	}

	private void setDynaFilter2SpreadFilter(DynamicObject member) {
		// 页面维度处理
		IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
		IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
		dim.addMember(m);
		if (this.getSpreadModel().getFilter().getPageDomain().containsDimension(dim)) {
			// 切换场景时同步期间维度
			if(dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber()) && getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree") && getModel().getValue("bcm_periodmembertree")!=null) {
				DynamicObject pmember = (DynamicObject)getModel().getValue("bcm_periodmembertree");
				IDimension pdim = ObjectConvertUtils.toIDimension(pmember.getDynamicObject("dimension"));
				IDimMember pm = ObjectConvertUtils.toDimMember(pmember, pdim);
				pdim.addMember(pm);
				this.getSpreadModel().getFilter().changePageDim(pdim);
			}
			this.getSpreadModel().getFilter().changePageDim(dim);
		}
		// 行列过滤处理
		else if (this.getSpreadModel().getFilter().getFilterDomain().containsDimension(dim)) {
			((DimMember) m).setId(member.getLong("id"));
			if (member.get("parent") != null) {
				((DimMember) m).setPar_SonNum(member.getString("parent.number") + "_" + member.getString("number"));
			}
			this.getSpreadModel().getFilter().changeFilterDim(dim, this.getSpreadModel());
			LinkReportUtil.changeRCSysValue(dim, this.getSpreadModel());
		}
	}

	private boolean reInitModel() {
		DynamicObject report = this.queryReportRecord(this.commonFilterMap(), "id,template.id");
		ReportTabInfo tabInfo = this.getReportTabInfoManager().getCurrSelectReportTabInfo();
		// No report record exists for the current members, so the tab drops its report id. A
		// non-work-paper tab then needs a template that matches, or the switch fails.
		if (report == null) {
			tabInfo.setReportId(null);
			// 新模型是否存在对应的模版
			if (!this.isWorkPaperTemplate()) {
				boolean result = this.setRightTempalteId(tabInfo);
				if (!result) {
					return false;
				}
			}
		} else {
			if (checkRep&&tabInfo.getReportId() != null && report.getString("id").equals(tabInfo.getReportId().toString()))
				return false;
			tabInfo.setReportId(report.getLong("id"));
			tabInfo.setTemplateId(report.getLong("template.id"));
		}
		ReportTabModel tabModel = this.cacheService.getReportModelByForce(tabInfo);
		this.correctModelFilter(tabModel);
		// The new model shares the current filter object, and the row and column filter dimensions
		// are then applied to its spread model.
		tabModel.getSpreadModel().setFilter(this.getSpreadModel().getFilter());
		for (IDimension member : this.getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
			tabModel.getSpreadModel().getFilter().changeFilterDim(member, tabModel.getSpreadModel());
			LinkReportUtil.changeRCSysValue(member, tabModel.getSpreadModel());
		}
		// The current template, spread and tab model are swapped before caching, so the cached
		// state matches the new report.
		this.template = tabModel.getTemplateModel();
		this.spread = tabModel.getSpreadModel();
		this.currTabModel = tabModel;
		this.cacheCurrentTabModel();
		this.cacherReportTabManager();
		return true;
	}

    private boolean isNewDisplayStyle = false;


    /**
     * Aligns the spread filter's viewpoint and page domains with the tab's template model.
     * Dimensions are moved, removed, or added with a default member, and the result is cached.
     */
    private void correctModelFilter(ReportTabModel tabModel) {
        List<String> pDims = new ArrayList<>(16);
        List<String> vDims = new ArrayList<>(16);
        for (PageDimensionEntry pageDimensionEntry : tabModel.getTemplateModel().getPageDimensionEntries()) {
            pDims.add(pageDimensionEntry.getDimension().getNumber());
        }

        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            vDims.add(viewPointDimensionEntry.getDimension().getNumber());
        }

        for (PageDimPropEntry pagePropEntry : tabModel.getTemplateModel().getPagePropEntries()) {
            pDims.add(pagePropEntry.getDimension().getNumber());
        }

        /**
         * 更正下视点,模板模型里没有的移到页面维度,
         * 如果缺少,就全部补充
         */
        List<IDimension> VPDimensions = getSpreadModel().getFilter().getViewPointDomain().getDimensions();


        // Drops viewpoint dimensions the template no longer puts on the viewpoint, and keeps them
        // in tmp so they can move to the page domain instead of being lost.
        Iterator<IDimension> iterator = VPDimensions.iterator();
        List<IDimension> tmp = new ArrayList<>(32);
        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!vDims.contains(next.getNumber())) {
                tmp.add(next);
                iterator.remove();
            }
        }
        // Template viewpoint dimensions missing from the filter are added with the member
        // configured in the template.
        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(viewPointDimensionEntry.getDimension());
            if (!VPDimensions.contains(dim)) {
                IDimMember memer = ObjectConvertUtils.toDimMember(viewPointDimensionEntry.getMember(), dim);
                dim.addMember(memer);
                VPDimensions.add(dim);
            }
        }


        /**
         * 更正下页签维度和属性
         */
        List<IDimension> PDDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
        // Viewpoint dimensions removed above are appended here. The filter below keeps one only if
        // the template lists it as a page dimension or a page property.
        PDDimensions.addAll(tmp);

        iterator = PDDimensions.iterator();

        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!pDims.contains(next.getNumber())) {
                iterator.remove();
            }
        }


        IDimension dim = null;
        IDimMember member = null;
        JSONObject dims = new JSONObject();
        for (PageDimensionEntry v : tabModel.getTemplateModel().getPageDimensionEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An entity dimension with no configured members gets an initial entity
                    // member; any other dimension takes its first configured member.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        member = initEntityMember(dim);
                    } else {
                        Member m = v.getMembers().get(0);
                        Object[] obj = getMember(m, dim);
                        member = (IDimMember) obj[0];
                    }
                }
                // A dimension whose member could not be resolved is still added, without a member.
                if (member != null)
                    dim.addMember(member);
                PDDimensions.add(dim);
            }
        }

        for (PageDimPropEntry v : tabModel.getTemplateModel().getPagePropEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());

                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    // Page property dimensions take the first member that matches the properties.
                    // If none matches, the dimension is added without a member.
                    DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                PDDimensions.add(dim);
            }
        }

        cacheSpreadModel();
    }


    /**
     * 设置正确的模板id
     */
    private boolean setRightTempalteId(ReportTabInfo tabInfo) {
        Map<String, Long> commonFilterMap = commonFilterMap();

        Long yearId = (Long) getFilterVal("bcm_fymembertree", commonFilterMap);
        Long periodId = (Long) getFilterVal("bcm_periodmembertree", commonFilterMap);

        Long sourceId = (Long) tabInfo.getTemplateId();
        Set<Long> sourceIds = new HashSet<>();
        sourceIds.add(sourceId);

        // Resolves the versioned template for the selected fiscal year and period.
        Map<Long, Long> result = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearId, periodId, sourceIds);
        Long rightId = result.get(sourceId);
        // When no version applies, the tab keeps its old template id and false is returned.
        if (rightId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的财年期间不存在适用版本的报表，切换失败，请检查模板版本化信息。", "AbstractMultiReportPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        tabInfo.setTemplateId(rightId);
        return true;

    }

    /**
     * Entity, fiscal year, period, currency and scenario always count. The process dimension
     * counts only in a dynamic report whose entity is not a leaf.
     */
    private boolean isReportPropertyChanged(String propname) {
        // 组织、财年、期间、币种、情景维度
        if ("bcm_entitymembertree".equals(propname) ||
                "bcm_fymembertree".equals(propname) ||
                "bcm_periodmembertree".equals(propname) ||
                "bcm_currencymembertree".equals(propname) ||
                "bcm_scenemembertree".equals(propname)) {
            return true;
        }
        //动态报表中组织不是叶子节点时,过程维的变化也算
        if (DynamicUtils.isDynamicReport(getSpreadModel()) && !isLeafNodeOfEntity() && "bcm_processmembertree".equals(propname)) {
            return true;
        }
        return false;
    }

    /**
     * True when any member of any page dimension entry belongs to the period member tree.
     */
    protected boolean checkPeriodInPage() {
        List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();

        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                if (entity.equals("bcm_periodmembertree"))
                    return true;
            }
        }
        return false;
    }

    protected Map<String, Object> convertDyna2Map(DynamicObject member) {
        Map<String, Object> cacheItem = new HashMap<>(16);
        cacheItem.put("id", member.get("id"));
        cacheItem.put("name", member.getString("name"));
        cacheItem.put("number", member.get("number"));
        // isleaf and parent are copied only when the entity type declares them, so the map may
        // lack those keys.
        if (member.getDataEntityType().getProperties().containsKey("isleaf"))
            cacheItem.put("isleaf", member.get("isleaf"));
        if (member.getDataEntityType().getProperties().containsKey("parent"))
            cacheItem.put("parent", member.get("parent"));
        return cacheItem;
    }


    public void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        changeCellValueDisplayByUnit(cellValues);
        // Skips the client call when there are no values; hide-zero and caching still run.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        // The false branch is sent explicitly so that hiding is turned off again when the
        // parameter is off or the template is a work paper.
        if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
        } else {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
        }
        if (ThreadCache.exists("needCheckPerm")) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            reportStyleHandle.statusControl(true);
            // The flag is consumed here, so the status control runs once for each time the flag is
            // set in this thread.
            ThreadCache.remove("needCheckPerm");
        }
        cacheSpreadModel();
    }

    /**
     * Writes the current values into the given spread JSON instead of sending them to the client.
     * The spread model is not cached here.
     */
    protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
            // Accepts either a wrapper holding "spread" or the spread object itself.
            if (spread == null) {
                spread = spreadStyle;
            }
            Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
            // Every sheet receives the same cell values. Row and cell keys are the string forms of
            // "r" and "c". Missing rows or cells are created, and only "v" is replaced, so
            // existing style entries stay.
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                Map<String, Object> data = (Map<String, Object>) sheet.get("data");
                Map<String, Map<String, Object>> dataTable = (Map<String, Map<String, Object>>) data.get("dataTable");
                for (Map<String, Object> val : cellValues) {
                    Map<String, Object> row = dataTable.get(val.get("r").toString());
                    if (row == null) {
                        row = new HashMap<>(16);
                        dataTable.put(val.get("r").toString(), row);
                    }
                    Map<String, Object> cell = (Map<String, Object>) row.get(val.get("c").toString());
                    if (cell == null) {
                        cell = new HashMap<>(16);
                        row.put(val.get("c").toString(), cell);
                    }
                    cell.put("v", val.get("v"));
                }
            }
        }
    }

    protected Map<String, Object> reloadReportSchema() {

        // The flag is set before the isinitPage check, so it stays set even when nothing is
        // reloaded.
        ThreadCache.put("reloadReportSchema", true);
        Map<String, Object> spreadStyle = null;
        // Returns null while the page is being initialised.
        if (ThreadCache.exists("isinitPage")) return null;

        String spreadStr = getCurrentTabModel().getSpreadJson();
        if (spreadStr.startsWith("base64")) {
            spreadStr = updateWorkPaperSheetName(spreadStr);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
        } else {
            Map<String, Object> sps = (Map<String, Object>) JSON.parseObject(spreadStr, Map.class);
            // Only JSON carrying "styles" is passed as a map and returned, so the caller can write
            // cell values into it. Base64 and other strings are sent as they are, and null is
            // returned.
            if ((sps != null && sps.containsKey("styles"))) {
                spreadStyle = sps;
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
            }
        }
        if (this.isReportStyleShow()) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            invoker.setBatch(true);
            setSpreadCommonStyle(invoker);
            invoker.startToInvoke();
        }
        return spreadStyle;
    }

    /**
     * Hook for subclasses; here the JSON is returned unchanged.
     */
    protected String updateWorkPaperSheetName(String spreadStr) {
        //do nothing
        return spreadStr;
    }

    /**
     * 初始化页面
     */
    private void initPage() {
        // The mock flag is set before createNewData and the defaults are filled afterwards, so the
        // default members land in the new data entity.
        setMockCreateNewData(true);
        this.getModel().createNewData();
        //初始化组织、时间FYear,Period 还有币种.
        initDefaultFirstMemberFromTemplateModel();
        initMemberFromReportList();

        if (hasNumtoMems()) {
            initMemberFromChkReport();
        }

        if (isReportStyleShow() && this.template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
            DynamicObject defaultMember = getProcessDefaultMember();
            if (defaultMember == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("某些必要的过程成员不存在，请尝试在体系管理页面升级体系。", "AbstractMultiReportPlugin_33", "fi-bcm-formplugin", new Object[0]));
                // Returning here also skips setPageComponentEnable, afterInitPage and the shortcut
                // set-up below.
                return;
            }

            DynamicObject auditTrialDefaultMember = null;

            // 3.2 检查并填充过程维
            DynamicObject processDefaultMember = getProcessDefaultMember();
            // 如果存在审计线索维度
            if (MemberReader.isExistAuditTrailDimension(this.getModelId())) {
                //3.2 检查审计线索维度成员
                auditTrialDefaultMember = getAuditTrialDefaultMember();
                if (auditTrialDefaultMember == null) {
                    this.getView().showMessage(
                            ResManager.loadKDString("审计线索默认成员不存在", "AbstractMultiReportPlugin_34", "fi-bcm-formplugin", new Object[0]), MessageTypes.Default,
                            new ConfirmCallBackListener("defaultMember_deleted"));
                    // The page stays partly initialised; the "defaultMember_deleted" callback
                    // handles the user's confirmation.
                    return;
                }
            }

            /// 3.2 尝试 载入 维度组合方案
            SchemeContext schemeContext = getSchemeContext(getModelId(), getTemplateId());
            ReportDataSelectScheme rdss = getReportDataSelectScheme(schemeContext, getReportDataSelectSchemeType());
            ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);

            // A scheme or default members are applied only when the current tab has no cached page
            // filter. CSTE is the exception and always reapplies them.
            if (!getReportTabInfoManager().getCurrSelectReportTabInfo().hasPageFilterCache() || isCSTE()) {
                boolean dafaultFlag = true;
                //CSTE 和 CWP 入口不进行 选择方案
                if (!isCSTE() && !isCWPPortProcess()) {
                    // 4.2 配置方案.直接取配置方案的第一组维度组合
                    if (rdss.getRDataSelectSchemes().containsKey("all0310")) {
                        // Only the first scheme in the "all0310" list is used, and only when that
                        // list is non-empty; otherwise the defaults are filled.
                        if (!((List) rdss.getRDataSelectSchemes().get("all0310")).isEmpty()) {
                            setValueByScheme(rdss);
                            dafaultFlag = false;
                        }
                    }
                }

                // 4.3 未配置方案.直接取默认配置
                if (dafaultFlag) {

                    // 4.3 填充过程和审计线索默认成员
                    initDimDefaultMember(t -> {
                        return this.getModel().getDataEntityType().getProperties().containsKey("bcm_processmembertree");
                    }, "bcm_processmembertree", PresetConstant.PROCESS_DIM, processDefaultMember);
                    // When no audit trail dimension exists, auditTrialDefaultMember is still null
                    // here.
                    initDimDefaultMember(t -> true, "bcm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM, auditTrialDefaultMember);
                }

            }
        }
        // 5.数据载入结束,进行可编辑状态控制
        setPageComponentEnable();

        afterInitPage();
        if (isNewDisplayStyle()) {
            initShortcutSelectCombo();
        }
        afterInitShortCut();
        this.getView().updateView("fieldsetpanelap");
        if (isNewDisplayStyle())
            this.getView().updateView("morefieldsetpanel");
        // The link query button is shown only for the RPT and CM applications.
        getView().setVisible(ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())
                        || ApplicationTypeEnum.CM == ModelUtil.queryApp(getView()),
                "linkquery");
        if (isFromQuery()) {
            hideBtn("btn_analysishelper");
        }
    }

    private void setValueByScheme(ReportDataSelectScheme rdss) {
        ReportDataScheme scheme = (ReportDataScheme) ((List) rdss.getRDataSelectSchemes().get("all0310")).get(0);
        DynamicObject dy = getModel().getDataEntity();

        Map<String, SimpleIDNumberTreeNode> details = scheme.getTreeNodeSchemeDetails();
        details.forEach((k, v) -> {
            String realKey = ReportDataSelectScheme.getCtrlKey(k);

            IDimension dimension = new Dimension(null, k, null);
            dimension = getSpreadModel().getFilter().getPageDomain().getDimension(dimension);
            if (null != dimension) {
                // Currency is never taken from the scheme, and dimensions not on the page domain
                // are skipped.
                if (!dimension.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
                    DynamicObject periodDyo = null;
                    // The period is passed only when the entity has the period field and it holds
                    // a value; otherwise null is passed.
                    if (this.getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree") && this.getModel().getValue("bcm_periodmembertree") != null) {
                        periodDyo = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
                    }
                    ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(getSpreadModel(), v, periodDyo);
                    dy.set(realKey, ReportDataScheme.queryDynamicObjectById(v));
                    this.getView().updateView(realKey);
                    rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
                }
            }

        });
    }

    /**
     * 初始化简单选择
     */
    private void initShortcutSelectCombo() {
        // Runs only for the new display style, and only when not every dimension sits on rows or
        // columns.
        if (isNewDisplayStyle() && !TemplateUtil.isAllDimInRC(getTemplateModel())) {
            ComboEdit combo = this.getView().getControl("shortcut_select");
            List<ComboItem> items = getShortcutSelectItems();

            //视点上有BP和AT维度的模板不展示简单选择维度组合
            boolean isBPorATinViewPoint = getSpreadModel().getFilter().getViewPointDomain().getDimensions().stream()
                    .anyMatch(d -> d.getNumber().equals(PresetConstant.PROCESS_DIM) || d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM));
            // The combo is hidden when there is nothing to pick or when the viewpoint holds the
            // process or audit trail dimension.
            if (items.isEmpty() || isBPorATinViewPoint) {
                this.getView().setVisible(false, "shortcut_select");
                return;
            }
            this.getView().setVisible(true, "shortcut_select");
            combo.setComboItems(items);
            setShortcutSelectItem(items);
        }

    }

    /**
     * 给简单选择赋值
     */
    private void setShortcutSelectItem(List<ComboItem> items) {
        //提取之前的选择;
        String combine = ReportDataSelectScheme.getCurrentSchemeNum();
        if (StringUtils.isEmpty(combine)) {
            try {
                // A missing process or audit trail value throws here and falls back to "custom";
                // setRPTEnable is then skipped.
                String process = this.getModel().getDataEntity().getDynamicObject("bcm_processmembertree").getString("number");

                // CWP 入口按过程和审计线索组合
                if (this.isCWPPortProcess()) {
                    if (MemberReader.isExistAuditTrailDimension(this.getModelId())) {
                        String audittrial = this.getModel().getDataEntity().getDynamicObject("bcm_audittrialmembertree").getString("number");
                        // Example: process "P1" and audit trail "A1" give "P1#A1". Without an
                        // audit trail dimension the value becomes "P1#CWP".
                        combine = process + "#" + audittrial;
                    } else if (this.isCWPPortProcess()) {
                        combine = process + "#CWP";
                    }
                } else {
                    combine = this.loadReportDataSelectScheme(null, false);
                }

                this.setRPTEnable(!this.noEntity(), "shortcut_select");
            } catch (Throwable t) {
                //取值失败时使用自定义组合
                combine = "custom";
            }
        }
        //兼容方案切换,必须保证修改过后的方案在combo item.中
        boolean isContain = false;
        for (ComboItem comboItem : items) {
            if (comboItem.getValue().equals(combine)) {
                isContain = true;
                break;
            }
        }
        // The combo value must always be one of its items, so a null or unknown combination
        // becomes "custom".
        if (combine == null || !isContain) {
            combine = "custom";
        }

        if (isNewDisplayStyle()) {
            MainEntityType mainEntityType = this.getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            if (props.containsKey("shortcut_select")) {
                this.getModel().getDataEntity().set("shortcut_select", combine);
                this.getView().updateView("shortcut_select");
            }
        }
    }

    /**
     * 获取简单选择的组合值
     */
    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        //判断是否有币种
        DynamicObject currency = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ?
                this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        // Without a currency field or value the list stays empty and the caller hides the combo.
        // Otherwise "custom" is always the last item.
        if (currency != null) {
            boolean isCvtCurreny = this.isPC();
            boolean isleaf = isLeafNodeOfEntity();

            ReportDataSelectScheme rdss = getReportDataSelectScheme(getSchemeContext(getModelId(), getTemplateId()), getReportDataSelectSchemeType());
            ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
            list.addAll(rdss.getComboItems(isCvtCurreny, isleaf, isDC()));
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义组合",
                    "AbstractMultiReportPlugin_35", "fi-bcm-formplugin", new Object[0])), "custom"));
        }
        return list;
    }

    /**
     * 浏览态为"2",编辑态为"1"
     */
    protected String getReportDataSelectSchemeType() {
        return isView() ? "2" : "1";
    }

    protected ReportDataSelectScheme getReportDataSelectScheme(SchemeContext schemeContext, String type) {
        // The cache key is a fixed name and holds neither schemeContext nor type, so within one
        // thread a later call with another context or type gets the scheme built by the first
        // call.
        return ThreadCache.get("getReportDataSelectScheme",
                () -> ReportDataSchemeUtil.getReportDataSelectScheme(schemeContext, type));
    }

    /**
     * Static and mutable, so this list is shared by every plugin instance. It is passed as the
     * lock type filter only for table adjustment checks.
     */
    public static List<Integer> lockTypes = new ArrayList<>(16);

    private void bindCtrlMapping(){
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if(StringUtils.isEmpty(f7MapFields)){
            return;
        }
        // f7MapFields is the ';'-joined key list built by the init*PageViewPanel methods, e.g.
        // "a;b".
        String fields[] = f7MapFields.split(";");
        MainEntityType mainEntityType =this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The HW app variant uses its own display sequence map. The same choice is made in
        // initNewStylePageViewPanel, so fields land in the same panels on both paths.
        if (ConfigServiceHelper.isHwApp()) {
            setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequence);
        } else {
            setPageDimensionView(fields, mainEntityType, props,ShortcutSelectStrategy.displaySequenceNoHw);
        }
        // The combo property is added only once, and only in the new style.
        if (!props.containsKey("shortcut_select") && isNewDisplayStyle()) {
            DataEntityUtils.addComboToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, "shortcut_select", null, getModel(), getView());
        }
    }




    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType, DataEntityPropertyCollection props,Map<String, Integer> displaySequenceMap) {
        for(String f : fields) {
            if(!props.containsKey(f)){
                // && binds tighter than ||. A field goes to the main panel in the old style, or
                // when it is in the sequence map, or when it is a variable dimension. Otherwise it
                // goes to "morefieldsetpanel".
                if(displaySequenceMap.containsKey(f)&&isNewDisplayStyle()||!isNewDisplayStyle() || isVarDimension(f)){
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, f, unpackEntityNumber(f), this.getModel(), this.getView());
                } else {
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"), mainEntityType, f, unpackEntityNumber(f), this.getModel(), this.getView());
                }
            }
        }
    }

    private void clearOutdatedProps(){
        doClearOutdatedProps("fieldsetpanelap");
        if(isNewDisplayStyle()){
            doClearOutdatedProps("morefieldsetpanel");
        }
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        // Walks backwards so that removing a property does not shift the indexes still to be
        // visited.
        for(int i = props.size()-1;i>=0;i-- ) {
            IDataEntityProperty p = props.get(i);
            // Runs after the containers are cleared, because doClearOutdatedProps finds controls
            // by looking up these property names; removing the properties first would leave their
            // controls behind.
            if(checkControlKeyPrefix(this.getView(),p.getName())||"shortcut_select".equals(p.getName())) {
                props.remove(p);
            }
        }
    }

    private void doClearOutdatedProps(String containerKey){
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        Container targContainer = (Container) this.getControl(containerKey);
        // Walks backwards over the properties, as clearOutdatedProps does.
        for(int i = props.size()-1;i>=0;i-- ) {
            IDataEntityProperty p = props.get(i);
            if (checkControlKeyPrefix(this.getView(), p.getName())) {
                // Names ending in "_id" are skipped, so only the other names are matched against
                // control keys.
                if(!p.getName().endsWith("_id")){
                    List<Control> items = targContainer.getItems();
                    for(Control item : items){
                        if(p.getName().equals(item.getKey())){
                            // The break is needed: removing from the list and then continuing the
                            // for-each over it would fail with ConcurrentModificationException. At
                            // most one control per property is removed.
                            items.remove(item);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * 当视点页面维使用视点编码作为键值，解包后供拉取成员使用
     */
    private String unpackEntityNumber(String f7Key) {
        // User-defined dimension keys load members from bcm_userdefinedmembertree. Any other key
        // is used as the entity number itself.
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }

    private boolean isNewDisplayStyle(){
        // Re-evaluated on every call and stored in the field. The new style is detected only by
        // the form having a "morefieldsetpanel" control.
        this.isNewDisplayStyle = getControl("morefieldsetpanel")!=null;
        return this.isNewDisplayStyle;
    }

    private void initPageViewPanel() {
        if(isNewDisplayStyle()){
            initNewStylePageViewPanel();
        } else {
            initOldStylePageViewPanel();
        }
    }

    private void initOldStylePageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
        // In the old style every field goes into the single "fieldsetpanelap" panel.
        Consumer<EntryFieldAp> consumer = field -> fieldsetpanelap.getItems().add(field);
        addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
        addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
        addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for(ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(this.getView(),ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        // Drops the trailing ';', so "a;b;" becomes "a;b". When no key matches, an empty string is
        // cached and bindCtrlMapping returns early.
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }

    private void initNewStylePageViewPanel() {
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
        fieldsetpanelap.setOverflow("visible");
        FlexPanelAp morefieldsetpanelap = new FlexPanelAp();
        morefieldsetpanelap.setKey("morefieldsetpanel");
        morefieldsetpanelap.setGrow(0);
        morefieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
        morefieldsetpanelap.setOverflow("visible");
        // Keyed by display sequence, so the default fields are later added in ascending sequence
        // order.
        TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>();
        Consumer<EntryFieldAp> consumer;
        if(ConfigServiceHelper.isHwApp()){
            consumer =getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequence);
        } else {
            consumer =getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequenceNoHw);
        }
        addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
        addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
        addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);
        // Only the new style includes filter dimension entries. The old style leaves them out.
        addF7Items(getTemplateModel().getFilterDimensionEntries(), false, consumer);
        addF72defaultDisplayField(defaultDisplayField);
        initDefaultDisplay(defaultDisplayField,fieldsetpanelap);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        this.getView().updateControlMetadata("morefieldsetpanel", morefieldsetpanelap.createControl());

        // The flag read from the cache is written straight back, so the cache always holds an
        // explicit value after init.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        this.getView().setVisible(isDisplayMore,"morefieldsetpanel");
        cacheTrueOrFalseFlag("has_display_more", isDisplayMore);

        StringBuilder sb = new StringBuilder();
        for(ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(this.getView(),ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        for(ControlAp<?> ap : morefieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(this.getView(),ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }


    protected Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField,Map<String, Integer> displaySequenceMap) {
        Consumer<EntryFieldAp> consumer = field -> {
            if(displaySequenceMap.containsKey(field.getKey())){
                // If two fields share a sequence number, the later one replaces the earlier one,
                // and the earlier field ends up in neither panel.
                defaultDisplayField.put(displaySequenceMap.get(field.getKey()),field);

            } else {
                morefieldsetpanelap.getItems().add(field);
            }
        };
        return consumer;
    }


    private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay,FlexPanelAp fieldsetpanelap) {
        // When isAllDimInRC is true nothing is added here. The default fields, the shortcut combo
        // and both buttons are all skipped.
        if(TemplateUtil.isAllDimInRC(getTemplateModel())){
            return;
        }
        defaultDisplay.entrySet().forEach(e -> fieldsetpanelap.getItems().add(e.getValue()));
        FieldAp comboEntryField = new FieldAp();
        ComboField comboField = new ComboField();
        comboField.setKey("shortcut_select");
        comboField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboField.setMustInput(false);
        comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboEntryField.setKey("shortcut_select");
        comboEntryField.setField(comboField);
        comboEntryField.setFireUpdEvt(true);
        comboEntryField.setLabelDirection("h");
        // This later call overrides the earlier setMustInput(false), so the field ends up
        // required.
        comboField.setMustInput(true);
        initEntryFieldStyle(comboEntryField);
        fieldsetpanelap.getItems().add(comboEntryField);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey("show_more");
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin", new Object[0])));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);
        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey("show_less");
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin", new Object[0])));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        // Only one of the two buttons stays visible. If details are shown, "show_more" is hidden;
        // otherwise "show_less" is hidden.
        this.getView().setVisible(false,isDisplayMore ? "show_more": "show_less");
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        if(noEntity()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Cell cell = this.getEffectiveSheet().getCell(row, col);
	    // A cell carrying "onceuse" triggers loading the next page of extended data instead of an
	    // edit. The spread model is cached again afterwards, so the new rows persist.
	    if(cell.getUserObject("onceuse")!=null){
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
            ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", getView());
            viewHandle.setPlugin(this);
            String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
            ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, getSpreadModel(), getTemplateModel(), viewHandle);
            modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
            modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), getSpreadModel(), row, col, getOrgRelaMembSupplier());
            this.cacheSpreadModel();

            EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
            handle.statusControl();
            this.getView().hideLoading();
            return;
        }
        // Extended-entity cells return without any message.
        if(TemplateUtil.isExtEntity(getSpreadModel(), row,col)){
            return;
        }
        // With needTip true, checkAndTipCellLock shows its own message, so the generic locked
        // message below appears only when it finds no lock.
        if(checkAndTipCellLock(cell, true,false)){
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。", "AbstractMultiReportPlugin_68", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * Returns true when the cell is read-only. The "locksheet" page cache check applies only when
     * needTip is true and tableAdj is false.
     */
    protected boolean checkAndTipCellLock(Cell cell, boolean needTip, boolean tableAdj) {
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        String lockMsg;
        if(tableAdj){
            lockMsg = reportStyleHandle.getLockMsg(cell, false, true, lockTypes);
        } else {
            lockMsg = reportStyleHandle.getLockMsg(cell, false, true, null);
        }
        if(StringUtils.isNotEmpty(lockMsg)){
            if(needTip){
                getView().showTipNotification(String.format(ResManager.loadKDString("所选单元格是只读状态，%s", "AbstractMultiReportPlugin_207", "fi-bcm-formplugin", new Object[0]), lockMsg));
            }
            return true;
        } else {
            if(needTip && !tableAdj && getPageCache().get("locksheet")!=null){
                getView().showTipNotification(ResManager.loadKDString("当前报表为只读状态。", "AbstractMultiReportPlugin_42", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    private boolean checkAtIsEntityInput(boolean unCheck) {
        if(unCheck){
            return true;
        }
        // A missing audit trail member passes. Any other member than "EntityInput" blocks only
        // when the template saves by dimension.
        String auditTrailNum = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        if(auditTrailNum != null && !"EntityInput".equals(auditTrailNum)) {
            if(this.getTemplateModel().isSaveByDim()) {
                this.getView().showTipNotification(ResManager.loadKDString("只有审计线索的成员为数据输入才能执行公式取数，请修改审计线索后重新取数！", "AbstractMultiReportPlugin_196", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean checkAtCurrency(boolean unCheck) {
        if(unCheck){
            return true;
        }
        if(!this.getTemplateModel().isSaveByDim()) {
            return true;
        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numMap = getCurrentReportCommonParam("number");

        Long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        String orgNum = (String) numMap.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        Long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
        String currency = (String) numMap.get(DimTypesEnum.CURRENCY);
        // The currency rule applies only when auto conversion is on for this model, scenario,
        // year, period and organization.
        if(!ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNum, orgId))) {
            return true;
        } else {
            // Loads the organization as a bcm_entitymembertree record by its id.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            // A null currency, "EC" and "DC" always pass. Any other currency must equal the
            // organization member's own currency number.
            if(currency !=null && !"EC".equals(currency) && !"DC".equals(currency)) {
                if(!currency.equals(dy.getString("currency.number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("折算币不能执行公式取数！", "AbstractMultiReportPlugin_198", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
            return true;
        }
    }

    private boolean checkAtProcess(boolean unCheck) {
        if(unCheck){
            return true;
        }
        String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        if(this.getTemplateModel().isSaveByDim()) {
            // A missing process member passes. Otherwise it must be "EIRpt", but only when the
            // template saves by dimension.
            if(process != null  && !"EIRpt".equals(process)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有过程的成员为EIRpt才能执行公式取数！", "AbstractMultiReportPlugin_199", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean checkDimType(DimTypesEnum[] dimTypes,boolean unCheck){
        // The filter completeness check runs before unCheck, so unCheck never skips it.
        if (!checkFilterConditionIsAllFilled()) {
            return false;
        }
        if (unCheck) {
            return true;
        }
        // Stops at the first dimension that fails. That check has already shown its own tip.
        for (DimTypesEnum dimType : dimTypes) {
            if(!checkDim(dimType)){
                return false;
            }
        }
        return true;
    }

    private boolean checkDim(DimTypesEnum dimType){
        String ds = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), dimType.getNumber());
        if(this.getTemplateModel().isSaveByDim() && ds != null) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(this.getModelNumber(), dimType.getNumber(), ds);
            // With model parameter "CM043" on, the MYCOMPANY member "MyCompany" is accepted before
            // the leaf and label test below is applied.
            if(ConfigServiceHelper.getBoolParam(modelId,"CM043")&&DimTypesEnum.MYCOMPANY==dimType&& member != null && "MyCompany".equals(member.getNumber())){
                return true;
            } else if (member != null && (!member.isLeaf()||StorageTypeEnum.LABEL.getOIndex().equals(member.getStorageType().index))){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("视点页面维中%s为非明细成员或标签类成员，不允许公式取数！", "AbstractMultiReportPlugin_215", "fi-bcm-formplugin", new Object[0]), dimType.getName()));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean hascheck;

	public void exportPDF(String json) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		ByteArrayOutputStream out = null;
		try {
			if(ConfigServiceHelper.getBoolParam(this.modelId, "isRemoveFilter")){
				// The first 6 characters are a prefix and are skipped; the rest is Base64 of
				// GZIP-compressed spread JSON. Both branches decode it the same way.
				String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))), java.nio.charset.StandardCharsets.UTF_8);
				out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
			}else{
				String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))), java.nio.charset.StandardCharsets.UTF_8);
                // OrderedField keeps the original key order, so the JSON written back lists sheets
                // and properties in the order they were read.
                JSONObject obj = JSONObject.parseObject(ssjson, Feature.OrderedField);
                JSONObject sheets = (JSONObject) obj.get("sheets");
				for (Map.Entry<String, Object> k : sheets.entrySet()) {
                    JSONObject sheet = (JSONObject) k.getValue();
                    // Each sheet's rowFilter is removed before rendering, and only in this branch.
                    // When isRemoveFilter is true, the JSON is exported unchanged.
                    boolean hasFilter = sheet.containsKey("rowFilter");
                    if (hasFilter) {
                        sheet.remove("rowFilter");
                    }
                }
                out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(obj.toJSONString());
			}

			String pdfURL = cache.saveAsUrl(getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
			this.getView().getService(IClientViewProxy.class).addAction("download", pdfURL);
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException("GcExCel can't suppot.");
		} finally {
			// Closing the stream only logs on failure, so the download action already sent is
			// kept.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e , 20));
			}
		}
	}

	/**
	 * This must match the name of actionSaveSpreadJson, which is the method called back by name.
	 */
	public String getSaveSpreadJsonMethodName() {
		return "actionSaveSpreadJson";
	}

	public void actionSaveSpreadJson(String spreadJson) {
		DynamicObject record = null;
		// The record is looked up once here and passed on, so saveReportRecord does not query it
		// again.
		if (willBeReferenceReportRecord()) {
			record = queryReportRecord(commonFilterMap());
		}
		saveReportRecord(spreadJson, record);
		endSave();
		afterSaveReportData();
		// A close requested while saving is carried out only after the save finishes, and the flag
		// is then cleared.
		if (isTrueFlagInCache("isClosePageConfirm")) {
			getView().close();
			getPageCache().remove("isClosePageConfirm");
		}
	}

		/**
	 * 报表保存时的特殊处理
	 */
	protected boolean checkmodelWhenSave(){
		// The check runs at most once per plugin instance. Later calls return false and never
		// block a save.
		if (hascheck) {
			return false;
		}
		hascheck = true;
		try {
			FloatSilentMemImpl.checkAndSaveMember(this.getModelId(),this.getSpreadModel());
		} catch (KDBizException e ) {
			getView().showErrorNotification(e.getMessage());
			// Returning true means the save is stopped. A failed member check is reported and
			// blocks the save.
			return true;
		}
		// The model is cached again because checkAndSaveMember may have changed members in it.
		cacheSpreadModel();

		// 是否存在序号行
		SeqLogicImpl sl = new SeqLogicImpl(this.getSpreadModel(), this.getModelId(),FloatLogicImpl.isDirectHoriz(getPageCache()),getRealOrgInfo().p2);
		Boolean haveSeq = true;
		l1: for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo bs : ps.getBasePoints()) {
				for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
					if (line.isSeq()) {
						haveSeq = true;
						break l1;
					}
				}
			}
		}

		// 是否有穿越
		boolean isRepeat = checkExistsReappearCross();
		if (StringUtils.isNotEmpty(sl.getDimnumber()) && haveSeq) {
			// Sequence numbers are filled in before the repeat result is looked at, so filling
			// happens even when repeats block the save.
			boolean isFix = sl.fillBackSeq();
			// 重复优先标注早于补号错误
			if(isRepeat){
				return isRepeat;
			}
			if (!isFix) {
				getView().showTipNotification(ResManager.loadKDString("序号不够。", "AbstractMultiReportPlugin_143", "fi-bcm-formplugin", new Object[0]));
				return true;
			}
			return false;
		}
		// Without a sequence dimension, only repeated crossings can block the save.
		return isRepeat;

	}

	protected boolean generateBeginPeriodCarry() {
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
		Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD),
				(String) numparam.get(DimTypesEnum.PERIOD));
		Pair<Long, String> model = Pair.onePair(this.getModelId(),this.getModelNumber());
		Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY),
				(String) numparam.get(DimTypesEnum.ENTITY));
		Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR),
				(String) numparam.get(DimTypesEnum.YEAR));
		Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
				(String) numparam.get(DimTypesEnum.SCENARIO));
		final String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
		Pair<Long, String> currency = null;
		// The currency number must not be null here. EC takes the organisation's currency for the
		// year and period. DC with a process member in the filter is converted through that
		// process. Every other case keeps the current currency member.
		if ("EC".equals(ocurrency)) {
			DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
			currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
		} else if (ocurrency.equals("DC")) {
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			if (bp != null) {
				String cyNumber = TransMemberUtil
						.transOrgAndCurbyOrgId(getModelId(), (long) getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
				DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
				currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
			} else {
				currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
			}
		} else {
			currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);

		}
		//变动类型存在期初，且非初始化期间或为第一期时生成期初结转
		boolean firstPeriod = PeriodUtils.isFirstPeriod(period.p2);
		// The carry is generated when BOP is present and the period is either not an init period
		// or is the first period. In an init period that is not the first, nothing is generated.
		if (isExistBeginPeriodOfChangeType() &&
				(!InitPeriodServiceHelper.isInitPeriod(model.p1, entity.p1, scene.p1, fy.p2, period.p1)
						|| firstPeriod)) {
			return ConvertServiceHelper.generateBeginPeriodCarry(getTemplateModel(), model, entity, fy, period, scene,currency);
		}
		return false;
	}

	private boolean isExistBeginPeriodOfChangeType() {
		boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(
				MemberReader.findModelNumberById(this.getModelId()));
		// This is always false when the model has no change type dimension. The viewpoint is
		// checked first, then the page, then the cells.
		boolean isExist = this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers().stream()
				.anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
		isExist = isExist || this.getSpreadModel().getFilter().getPageDomain().getAllMembers().stream()
				.anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
		Recorder<Boolean> r = new Recorder<>(false);
		if (isExist)
			return isExist;
		// Iteration stops at the first data cell that holds a BOP member. The recorder then holds
		// true.
		this.getEffectiveSheet().iteratorCellsByPredicateBreak(cell -> {
			r.setRecord(cell.isMdDataDomain() && cell.getMemberFromUserObject().stream()
				.anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP")));
				return r.getRecord();
			}
		);
		return r.getRecord();
	}

	protected boolean generateDataOfCurrPeriodOrYDT() {
		Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
		Pair<Long, String> model = Pair.onePair(this.getModelId(),this.getModelNumber());
		Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
		Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
		Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
		Pair<Long, String> entity = Pair.onePair(orgId, (String) numparam.get(DimTypesEnum.ENTITY));
		Pair<Long, String> fy = Pair.onePair(yearId, (String) numparam.get(DimTypesEnum.YEAR));
		Pair<Long, String> period = Pair.onePair(periodId, (String) numparam.get(DimTypesEnum.PERIOD));
		Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
				(String) numparam.get(DimTypesEnum.SCENARIO));
		final String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
		Pair<Long, String> currency = null;
		// Currency is resolved by the same rules as generateBeginPeriodCarry.
		if ("EC".equals(ocurrency)) {
			DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
			currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
		} else if (ocurrency.equals("DC")) {
			String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			if (bp != null) {
				String cyNumber = TransMemberUtil
						.transOrgAndCurbyOrgId(getModelId(), (long) getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
				DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
				currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
			} else {
				currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
			}
		} else {
			currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);

		}
		//动态报表按报表内容生成数据
		if(DynamicUtils.isDynamicReport(getSpreadModel())){
			return ConvertUtils.generateDataOfCurrPeriodOrYDT4Report(template, getSpreadModel(), model, entity, fy, period, scene, currency,true);
		}
			return ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(getTemplateModel(), model, entity, fy, period, scene,currency, true);
	}

	public boolean isTemplateStyleShow() {
		return false;
	}

	private void updateCellValIsNotChangedState(){
		SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(),false);
		cacheSpreadModel();
	}

	protected void syncDataAndSave() {
		// The open report is locked by page id while saving. The saveupdate thread flag is cleared
		// in invokeSaveEvent.
		BcmDLockUtil.lockOpenReportWhenSave(getView().getPageId());
		ThreadCache.put("saveupdate", 1);
		//保存以前先隐藏所有浮动区域
		FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", getClientViewProxy(),true);
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
		invoker.syncSpreadJsData2SpreadModel(getSpreadModel());
		// This marks that the sync is done. It is removed again when the float member check fails.
		getPageCache().put("syncSpreadJsData2SpreadModel", "1");
		String callBackMethod = "invokeSaveEvent";
		// The save goes on asynchronously in invokeSaveEvent, which the client calls back.
		invokeCallBack(callBackMethod);
		this.getView().showLoading(new LocaleString(
				ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_144", "fi-bcm-formplugin", new Object[0])));
	}

	public void invokeSaveEvent() {
		ThreadCache.remove("saveupdate");
		if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) {
			// In dynamic templates, every float row needs a member. Cells without one are cleared
			// on the client before saving.
			boolean isCheckPass = ReportOPValidator.validateFloatMemberInput(this.getSpreadModel());
			if (!isCheckPass) {
				getPageCache().remove("syncSpreadJsData2SpreadModel");
				this.endSave();
				throw new KDBizException(ResManager.loadKDString("请输入浮动成员，否则该数据不会存储。", "FloatLogicImpl_0", "fi-bcm-formplugin", new Object[0]));
			}
			List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(getSpreadModel());
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);

		}
		this.actionSave();
	}

	private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
		return saveReportRecord(spreadJson, record, true);
	}

	protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
		// The result is null when the report keeps no record and nothing is saved.
		if (!willBeReferenceReportRecord()) {
			return null;
		}
		Map<String, Long> filterMap = commonFilterMap();
		record = record == null ? queryReportRecord(filterMap) : record;
		boolean isExists = true;
		if (record == null) {
			isExists = false;
		}
		// An existing record is reloaded in full by id. A new one is built from the template,
		// model and filter.
		record = record == null ? ReportRecordUtil.getReportRecordDyo(getTemplateId(), this.getModelId(), commonFilterMap(), isCsl()) : BusinessDataServiceHelper
				.loadSingle(record.getLong("id"), "bcm_reportentity");
		if (isExists) {
			record.set("creator", record.get("creator"));
			record.set("createtime", record.get("createtime"));

		} else {
			// 只有新增记录时触发
			setRefreshListFlag();
		}
		fillValue2Record(record, filterMap, isExists, spreadJson);

		// 币别为本位币时需要转换为实际币别
		Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
		Object process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
		// EC and DC are stored as the real currency member. Templates not saved by dimension
		// always convert as EC, even for DC.
		if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
			if (!getTemplateModel().isSaveByDim()) {
				currency = CurrencyEnum.EC.getNumber();
			}
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			Object orgId = ids.get(DimTypesEnum.ENTITY);
			Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, (String) process,
					(String) currency, 0L, 0L);
			QFilter numberFilter = new QFilter("number", "=", pair.p2);
			QFilter modelFilter = new QFilter("model.id", "=", this.getModelId());
			DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
					"id, name, number", new QFilter[] { numberFilter, modelFilter });
			record.set("currency", currencyDynaObj.getLong("id"));
		}
		// 报表类型
		record.set("reporttype", MultiRecordImpl.getReportType(getSpreadModel()));

		Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[] { record });

		// Task status is synced only when changeTask is set. The one-argument overload always sets
		// it.
		if (changeTask) {
			MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] { record }, false);
		}
		//更新报表对象中的内容
		setModified(false);
		getCurrentReportTabInfo().setReportListModifier(getUserId());
		getCurrentReportTabInfo().setReportListModifytime(getCurrentSysTime());
		// After saving, the tab shows status WEAVING with the current user and time, so the tab
		// and status bar match the record.
		getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
		getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
		getCurrentReportTabInfo().setReportId(record.getString("id"));
		//更新tabManager缓存
		cacherReportTabManager();
		//更新状态栏
		this.setReportStausBar(null);
		//更新tabModel缓存
		getCurrentTabModel().setSpreadJson(spreadJson,getSpreadModel());
		cacheCurrentTabModel();
		return result;
	}

	private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap,boolean isExists,String spreadJson) {
		filterMap.entrySet().forEach(e -> {
			if("bcm_entitymembertree".equals(e.getKey())){
				// The entity is stored as its base member id. A value from handleEntityFilter, if
				// present, overrides it.
				record.set(getPropertyName(e.getKey()), getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
			}else{
				record.set(getPropertyName(e.getKey()), getFilterVal(e.getKey(), filterMap));
			}
		});
		handleEntityFilter().ifPresent(e -> record.set(getPropertyName("bcm_entitymembertree"), getEntityBaseMemberId(e.getValue())));
		record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		record.set("modifier", getUserId());
		record.set("modifytime", getCurrentSysTime());
		record.set("template",getTemplateId());
		record.set("model", getModelId());
		record.set("spreadjson", spreadJson);

		// The filter is taken off so that the serialized data leaves it out. It is put back right
		// after.
		FilterView filterView = getSpreadModel().getFilter();
		getSpreadModel().setFilter(null);
		record.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
		getSpreadModel().setFilter(filterView);
		// Creator and create time are set only for new records, which keeps the original values on
		// updates.
		if (!isExists) {
			record.set("creator",getUserId());
			record.set("createtime", getCurrentSysTime());
		}
	}


	protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
		return queryReportRecord(filterMap, null);
	}

    /**
     * Default dimension info, parsed lazily from the common filter JSON.
     */
    private JSONObject defaultDimInfo = null;

    /**
     * When true, currency filter values are used as given.
     */
    private boolean isForConvert = false;
	
	
	/**
	 * 显示采集提示
	 * @param rdata
	 */
	private void showCalculateTips(Object rdata){
		//没有取数规则
		if ("0!0!0".equals(String.valueOf(rdata))) {
			// The result string has the form "success!fail!tip". "0!0!0" means no rule needed
			// formula collection, so only a notification is shown and no log link is offered.
			getView().showTipNotification(ResManager.loadKDString("没有需要进行公式取数的取数规则。",
					"AbstractMultiReportPlugin_159", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		List<MessageBoxLink> msgLinkList = new ArrayList<>();
		MessageBoxLink msgLink = new MessageBoxLink();
		msgLink.setText(ResManager.loadKDString("点击此处", "AbstractMultiReportPlugin_160", "fi-bcm-formplugin", new Object[0]));
		msgLink.setValue("clickthis");
		msgLinkList.add(msgLink);
		String msg = setCollectTipMessage(rdata);
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		// Report status controls are switched off before the wait-type confirm opens. Its
		// "datacollectlog" callback is tied to the "clickthis" link value.
		reportStyleHandle.statusControl(false);
		getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait, new ConfirmCallBackListener("datacollectlog", this));
	}
	
	
	private void invokeSaveConvertReportEvent(List<Pair<Long, String>> cvtPaths) {
		// The first path entry is skipped, so cvtPaths must hold at least one entry. For example,
		// three paths give the currency ids of entries 1 and 2.
		List<Long> convertIds = new ArrayList<>(cvtPaths.size() - 1);
		for (int i = 0; i < cvtPaths.size() - 1; i++) {
			convertIds.add(cvtPaths.get(i + 1).p1);
		}
		// The ids are kept in the page cache because, outside EC, the save happens later. It runs
		// in actionSaveConvertReport, called back by the client once it returns the spread JSON.
		getPageCache().put("convertIds", SerializationUtils.toJsonString(convertIds));
		
		if(isEC()){
			actionSaveConvertReport(getCurrentTabModel().getSpreadJson());
		}else{
			Map<String, String> params = new HashMap<String, String>(16);
			params.put("callback", "invokeAction");
			params.put("invokemethod", "actionSaveConvertReport");
			SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
		}
	}
	
	
	/**
	 * Writes one report record per converted currency id, all from the same spread JSON. Every
	 * record is saved in a single batch call at the end.
	 */
	public void actionSaveConvertReport(String spreadJson) {
		String cas = getPageCache().get("convertIds");
		List<Long> convertIds = (List<Long>) SerializationUtils.fromJsonString(cas,List.class);
		List<DynamicObject> objs = new ArrayList<>(10);
		// The flag stays true only while the records are being filled.
		isForConvert = true;
		for (Long l : convertIds) {
			long curid = l;
			Map<String, Long> filterMap = commonFilterMap();
			filterMap.put("bcm_currencymembertree", curid);
			DynamicObject record = queryReportRecord(filterMap);
			boolean isExists = true;
			String oldStatus="";
			if (record == null) {
				isExists = false;
			} else {
				oldStatus = record.getString("reportstatus");
			}
			// An existing record is reloaded in full by id. A missing one is built fresh from the
			// common filter map.
			record = record == null ? ReportRecordUtil.getReportRecordDyo(getTemplateId(),getModelId(), commonFilterMap(),isCsl()) : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_reportentity");

			if (isExists) {
				record.set("creator", record.get("creator"));
				record.set("createtime", record.get("createtime"));
			}
			fillValue2Record(record, filterMap, isExists, spreadJson);
			// The status read before filling is written back after fillValue2Record, so an
			// existing record keeps its status.
			if (isExists) {
				record.set("reportstatus", oldStatus);
			}
			objs.add(record);
		}

		SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
		isForConvert = false;
	}
	
	private String setCollectTipMessage(Object rdata) {
		// At least two "!" parts are required and each must be an integer, or parsing throws. The
		// tip count is optional and defaults to 0.
		String[] split = String.valueOf(rdata).split("!");
		int successSum = Integer.parseInt(split[0]);
		int failSum = Integer.parseInt(split[1]);
		int tipSum = 0;
		if (split.length == 3)
			tipSum = Integer.parseInt(split[2]);
		String reportName = getTemplateModel().getName();
		// Example: "0!2!1" takes this error-only message, "5!0!0" the plain success message, and
		// "3!1!0" the mixed one. "#{0}" marks where the link text goes.
		if (successSum == 0 && (failSum != 0 || tipSum != 0)) {
			return String.format(
					ResManager.loadKDString("%1$s公式取数错误%2$s条，提示信息%3$s条，%4$s查看采集失败日志。",
							"AbstractMultiReportPlugin_161", "fi-bcm-formplugin", new Object[0]),
					reportName, failSum, tipSum, "#{0}");
		}
		if (failSum == 0 && successSum != 0 && tipSum == 0) {
			return String.format(
					ResManager.loadKDString("%s公式取数成功。", "AbstractMultiReportPlugin_164", "fi-bcm-formplugin", new Object[0]),
					reportName);
		}
		return String.format(
				ResManager.loadKDString("%1$s公式取数成功%2$s条、错误%3$s条，提示信息%4$s条，%5$s查看采集失败日志。", "AbstractMultiReportPlugin_165",
						"fi-bcm-formplugin", new Object[0]),
				reportName, successSum, failSum, tipSum, "#{0}");
	}
	
	
	@Override
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
	}

	@Override
	protected Pair<Long, String> getCurrentOrgInfo(){ 
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> numbers = getCurrentReportCommonParam("number");
		// The org comes from the entity dimension of the current report's common parameters, as an
		// id and number pair.
		return Pair.onePair(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), numbers.get(DimTypesEnum.ENTITY).toString());
	}

	public long getCurrentOrgId() {
		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		return Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString());
	}
	
	/**
	 * The permission set holds only the current report's org.
	 */
	@Override
	public Set<Long> unionPermEntityIds() {
		Set<Long> entityIds = new HashSet<>();
		Pair<Long, String> currentOrgInfo = getCurrentOrgInfo();
		entityIds.add(currentOrgInfo.p1);
		return entityIds;
	}

	@Override
	protected Pair<Long, String> getRealOrgInfo() {
		return super.getRealOrgInfo();
	}

	protected void buildBlankPanel(String nodeId) {
        
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		if (event.getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter la = (ListShowParameter) event.getFormShowParameter();
			// Intercompany member lists are ordered by long number.
			if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(la.getBillFormId())) {
				la.getListFilterParameter().setOrderBy("longnumber");
			}
		}
		// Every F7 opened from the report returns through the "cellF7" close callback.
		event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
	}
	
	/**
	 * Writes the selected members into float cells. It returns the numbers of members that were in
	 * the overwritten cells. A null result gives an empty list, but an empty selection gives null.
	 */
	private List<String> dealCellF7CallBack(Object result, boolean byrowkey){
		List<String> numbers = new ArrayList<String>(10);
		 int insertcol = getF7SelectCol();
		int insertrow = getF7SelectRow();
		
		// A cached paste index overrides the insert position once and is then removed. In a
		// horizontal float it replaces the row, otherwise the column.
		String pasteindex = getPageCache().get("pasteindex");
		if(pasteindex!=null){
			if(FloatLogicImpl.isDirectHoriz(getPageCache())){
				insertrow = Integer.parseInt(pasteindex);
			}else{
				insertcol = Integer.parseInt(pasteindex);
			}
			getPageCache().remove("pasteindex");
		}
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), insertrow, insertcol);
		// Pattern, base point and position come from the F7 cell itself, not from the
		// paste-adjusted position.
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
		// No display pattern gives 0. Otherwise the constant's ordinal is shifted by one, so the
		// first pattern gives 1.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		  BasePointInfo baseinfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
		  PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
		List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
		Map<String, Map<String, Map<String, String>>> membMsgResult = null;
		// A single advanced dynamic member arrives as a DynamicObject and is wrapped, so that both
		// sources share one path.
		if(result instanceof DynamicObject){
			//如果从高级动态成员过来，封装为ListSelectedRowCollection方便下边统一处理
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			result = rows;
		}
		if(result==null)
			return numbers;
		List<Long> ids = new ArrayList<Long>();
		((ListSelectedRowCollection) result).forEach(e->{ids.add((Long) e.getPrimaryKeyValue());});
		if(result instanceof ListSelectedRowCollection){
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			 List<IDimMember> members = new ArrayList<>(10);
			if(coll.isEmpty()){
				return null;
			}
			if(innerInfo.length==1){
				BasePointInnerLineInfo info = innerInfo[0];
				//先处理第一个,预留操作栏位
				int startindex=0;
				if(baseinfo.isDirectHoriz()){
					startindex = getF7SelectCol();
				}else{
					startindex = getF7SelectRow();
				}
				// The first member reuses the existing slot, so size - 1 lines are inserted unless
				// reversed. Example: 3 selections insert 2 lines.
				if(coll.size()>1)
					insertRank(startindex, coll.size() - (AutoFloatLogicImpl.isRev ? 0 : 1), baseinfo.getDynaRange(),
							baseinfo.isDirectHoriz(), AutoFloatLogicImpl.isRev);
				
			    String dimNum = info.getDimension().getNumber();
				// The dimension row is cached per thread under the dimension number alone.
				DynamicObject dimendion = ThreadCache.get(dimNum,()->{return QueryServiceHelper.queryOne("bcm_dimension",
			    			"name,number",new QFilter[]{new QFilter("model", "=", getModelId()),new QFilter("number","=",dimNum)});});
				for(int i=0;i<coll.size();i++){
					String idkey = coll.get(i).getPrimaryKeyValue()+"";
					// Entries with id 0 are skipped, but they still take up their offset i.
					if("0".equals(idkey)){
						continue;
					}
					members.clear();
					int row=insertrow;
					int col=insertcol;
					
					// With byrowkey the target comes from the selected row's key. Otherwise it is
					// the insert position plus i along the float direction.
					if(baseinfo.isDirectHoriz()){
						if(byrowkey){
							col = coll.get(i).getRowKey();
						}else{
							col = col+i;
						}
					}else{
						if(byrowkey){
							row = coll.get(i).getRowKey();
						}else{
							row=row+i;
						}
					}
					Cell cell = getEffectiveSheet().getCell(row,col);
					// Numbers of the members being replaced are collected before the cell is
					// cleared.
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					if(memberFromUserObject!=null){
						for(IDimMember m : memberFromUserObject){
						    if(m!=null)
							numbers.add(m.getNumber());
						}
					}
					//清除
					collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, row, col);
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					cell.clearMembersOfUserObject();
					//获取成员
					IDNumberTreeNode node = MemberReader.findMemberById(getModelNumber(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
						if(node!=null && node!=IDNumberTreeNode.NotFoundTreeNode)
					{
						String simpleName="";
						// Simple names are loaded once per call and cached per thread, keyed by
						// dimension. A member without an entry gets an empty simple name.
						if(membMsgResult == null)
							membMsgResult = (Map) ThreadCache.get( "dealCellF7CallBack_msg" + dimNum,() -> { return FloatLogicImpl.collectMemMsg(dimNum, ids, modelId);});
						Map<String, Map<String, String>> mems = membMsgResult.get(dimNum);
						if (mems != null && mems.size() > 0) {
							Map<String, String> membermsg = mems.get(node.getNumber());
							if (membermsg == null)
								simpleName = "";
							else
								simpleName = membermsg.get("simplename");
						}
						IDimMember member = new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
						// Entity members also carry their parent-son number.
						if (DimTypesEnum.ENTITY.getNumber().equals(dimNum) && node.getParent() != null) {
							member.setPar_SonNum(node.getParent_SonNumber());
						}
						members.add(member);
						cell.addDims2UserObject(members);
						collectupdateCellValues(row,col,ordinal,cellValues);
						cacheOrgNum();
						setMsgBack2Cell(row, col, null, false, true);
						 updateenumindex = FloatLogicImpl.addToUpdateEnumindex(
									cell.getRow(), cell.getCol(), getPageCache(),
									updateenumindex);
					}
				}
			}else {
			// With several inner lines, selection i pairs with inner line i. A seq, hidden or
			// floated line at index i therefore needs a selection at i. All matched members go
			// into the single F7 cell.
			for (int i = 0; i < innerInfo.length; i++) {
				BasePointInnerLineInfo lineInfo = innerInfo[i];
				String dimNum = lineInfo.getDimension().getNumber();
				if(lineInfo.isSeq()||lineInfo.isIshide()||lineInfo.isFloated()){
					DynamicObject dimendion = ThreadCache.get(dimNum,()->{return QueryServiceHelper.queryOne("bcm_dimension",
		    			"name,number",new QFilter[]{new QFilter("model", "=", getModelId()),new QFilter("number","=",dimNum)});});
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					IDNumberTreeNode node = MemberReader.findMemberById(getModelNumber(), DimEntityNumEnum.getEntieyNumByNumber(dimNum), (Long) coll.get(i).getPrimaryKeyValue());
					if(node!=null && node!=IDNumberTreeNode.NotFoundTreeNode){
						if(membMsgResult == null)
							membMsgResult = (Map) ThreadCache.get( "dealCellF7CallBack_msg" + dimNum,() -> { return FloatLogicImpl.collectMemMsg(dimNum, ids, getModelId());});
						String simpleName="";
						Map<String, Map<String, String>> mems = membMsgResult.get(dimension.getNumber());
						if(mems!=null && mems.size() > 0 ){
							Map<String, String> membermsg=mems.get(node.getNumber());
							if(membermsg==null)
								simpleName = "";
							else
								simpleName = membermsg.get("simplename");
						}
						IDimMember member = new DimMember(node.getName(), node.getNumber(), simpleName, dimension);
						if(DimTypesEnum.ENTITY.getNumber().equals(dimension.getNumber())&&node.getParent()!=null)
						      member.setPar_SonNum(node.getParent_SonNumber());
						members.add(member);
					}
				}
			}
			if(!members.isEmpty()){
				getEffectiveSheet().getCell(getF7SelectRow(), getF7SelectCol()).clearMembersOfUserObject();
				getEffectiveSheet().getCell(getF7SelectRow(), getF7SelectCol()).addDims2UserObject(members);
				invokeJsupdateCellValues(getF7SelectRow(),getF7SelectCol(),ordinal);
				setMsgBack2Cell(getF7SelectRow(),getF7SelectCol(),null,false,false);
				updateenumindex = FloatLogicImpl.addToUpdateEnumindex(
						getF7SelectRow(), getF7SelectCol(), getPageCache(),
						updateenumindex);
			}
		  }
		}
		// The spread model is cached before the client is sent the collected cell values.
		cacheSpreadModel();
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
		return numbers;
	}
	
	/**
	 * Same as dealCellF7CallBack, but for extended areas. Members only fill downward by row, and
	 * only float dimensions matching the column's dimension number are used.
	 */
	private List<String> dealExtCellF7CallBack(Object result,boolean byrowkey){
		List<String> numbers = new ArrayList<String>(10);
		 int insertcol = getF7SelectCol();
		int insertrow = getF7SelectRow();
		
		String pasteindex = getPageCache().get("pasteindex");
	    PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
	    
	    // A cell outside any area leaves everything unchanged.
	    if(posInfo == null) {
	    	 return numbers;  	
	    }
	    // The paste index only replaces the column, and it is consumed only when the area has
	    // extend info.
	    if(posInfo != null &&  posInfo.getExtendInfo() != null && pasteindex!=null){
			insertcol = Integer.parseInt(pasteindex);
			getPageCache().remove("pasteindex");
		}
		posInfo = this.getSpreadModel().getInAreaPositionByRow(insertrow, insertcol);
		if (posInfo.getExtendInfo() != null) {
		String dimNumber =  this.getExtColNumber(insertrow, insertcol);
		for(FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) { 
			if(!floatdim.getDimension().getNumber().equals(dimNumber)) continue;
			PositionInfo.FloatMemDisplayPattern pattern = floatdim.getFloatMemDisplayPattern();
			int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
					List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
			 	if(result instanceof DynamicObject){
			 		//如果从高级动态成员过来，封装为ListSelectedRowCollection方便下边统一处理
			 		ListSelectedRowCollection rows = new ListSelectedRowCollection();
			 		rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			 		result = rows;
			 	}
				if(result instanceof ListSelectedRowCollection){
				  	ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
				 List<IDimMember> members = new ArrayList<>(10);
					if(coll.isEmpty()){
						// An empty selection returns a new empty list and drops any numbers
						// already collected.
						return Lists.newArrayList();
					} 
						//先处理第一个,预留操作栏位
						int startindex=0;
						startindex = getF7SelectRow();
						// The first member reuses the current row, so only size - 1 rows are
						// inserted, always vertically.
						if(coll.size()>1)
							insertRank(startindex, coll.size() - 1, posInfo.getAreaRange(), false);
					DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension",
				    			"name,number",new QFilter[]{new QFilter("model", "=", getModelId()),new QFilter("number","=",dimNumber)});
					// Member objects for all selected ids are fetched in one lookup and then read
					// by primary key.
					Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll,dimNumber,getSpreadModel(),getModelId());
					for(int i=0;i<coll.size();i++){
						String idkey = coll.get(i).getPrimaryKeyValue()+"";
						if("0".equals(idkey))
							continue;
						members.clear(); 
						int row=insertrow;
						int col=insertcol;
						
							if(byrowkey){
								row = coll.get(i).getRowKey();
							}else{
								row=row+i;
							}
					  Cell cell = getEffectiveSheet().getCell(row,col);
					    List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
						if(memberFromUserObject!=null){
							for(IDimMember m : memberFromUserObject){
							    if(m!=null)
								numbers.add(m.getNumber());
							}
						} 
						IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
						cell.clearMembersOfUserObject();
						DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
						IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
						members.add(member);
						cell.addDims2UserObject(members);
						collectupdateCellValues(row, col, ordinal, cellValues);
						this.cacheOrgNum();
						setMsgBack2Cell(row, col, null, false, true);
						 updateenumindex = FloatLogicImpl.addToUpdateEnumindex(
									cell.getRow(), cell.getCol(), getPageCache(),
									updateenumindex);
					}
					} 
				cacheSpreadModel();
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			}
		}
		return numbers;
	}
	
	/**
	 * Shorthand that fixes the three trailing flags to true, true, false.
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
		return collectNeedToClearCell(isH, ps, r, c, true, true, false);
	}

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {

        // This returns null when no tab is selected or there is no entity, so callers must handle
        // null.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null || noEntity()) {
            return null;
        }
        // During conversion the currency filter is used as given, without mapping EC or DC to the
        // org's member.
        if (!isForConvert) {
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            Object process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // 本币或原币时，把币种过滤值替换为组织对应的币种成员
            if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
                // 如果不是多币种模板  就走成员方式 获取本币
                if (!getTemplateModel().isSaveByDim()) {
                    // For templates not saved by dimension, DC is looked up as EC, so both resolve
                    // to the org's own currency member.
                    currency = CurrencyEnum.EC.getNumber();
                }
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), (Long) orgId, (String) process, (String) currency, 0L, 0L);
                QFilter numberFilter = new QFilter("number", QCP.equals, pair.p2);
                QFilter modelFilter = new QFilter("model.id", QCP.equals, this.getModelId());
                DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter, modelFilter});
                // This overwrites the caller's currency entry with the member resolved for the
                // org. It runs before the cache key below is built, so the key carries the
                // resolved id, not the original EC or DC id.
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        // 相同的查询 则返回相同的 reportEntity 避免多次数据库查询
        return ThreadCache.get("queryReportRecord" + filterMap.toString() + select, () -> {
            // Identical filter maps and select strings within one thread reuse one query result.
            // The key is built from filterMap.toString(), so it depends on the map's entry order.
            QFBuilder qf = new QFBuilder();
            filterMap.entrySet().forEach(e -> {
                // 组织按基础成员查询
                if ("bcm_entitymembertree".equals(e.getKey())) {
                    boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", this.getTemplateModel());
                    if (isInner) {
                        qf.add(this.getPropertyName(e.getKey()), QCP.equals, this.getEntityBaseMemberId(filterMap.get("bcm_entitymembertree")));
                    } else {
                        qf.add(this.getPropertyName(e.getKey()), QCP.equals, this.getEntityBaseMemberId(this.getFilterVal(e.getKey(), filterMap)));
                    }
                } else {
                    qf.add(this.getPropertyName(e.getKey()), QCP.equals, this.getFilterVal(e.getKey(), filterMap));
                }
            });
            // When the current tab carries its own entity, this adds a second equals condition on
            // the entity property. It uses the tab's id mapped to its base member, after the loop
            // has already added the common one.
            handleEntityFilter().ifPresent(e -> qf.add(this.getPropertyName("bcm_entitymembertree"), QCP.equals, this.getEntityBaseMemberId(e.getValue())));
            qf.add("template.number", QCP.equals, this.getCurrentTabModel().getTemplateModel().getNumber());
            qf.add("model", QCP.equals, this.getModelId());
            qf.add(MultiRecordImpl.getReportTypeFilter(getSpreadModel()));
            // An empty select falls back to the default field list.
            return QueryServiceHelper.queryOne("bcm_reportentity", StringUtils.isEmpty(
                                select) ? "id,creator,createtime,reportstatus,template,spreadjson,currency.id" : select,
                    qf.toArray());
        });
    }

    /**
     * 按给定的字段获取公共维度信息，组织取名称时按年度期间取有效名称，取编码时可取父子编码
     */
    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField, boolean isParentSon) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
            // Keys outside the six mapped entity numbers all map to a null key, so they overwrite
            // each other.
            commonParam.put(getDimTypesEnumByPropKey(e.getKey()),
                    getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });
        // The tab's entity overrides the common one only when the entity dimension is on the page
        // or view point.
        if (isCommonFilterInPV("bcm_entitymembertree")
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map =
                    getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
        }
        // The entity id for the name lookup always comes from the common filter map, even when the
        // tab's entity replaced the value above. Year and period prefer the tab's values.
        if (commonParam.containsKey(DimTypesEnum.ENTITY)) {
            Long orgId = filterMap.get("bcm_entitymembertree");
            if ("name".equals(filtField)) {
                Long yearId = getYearOrPeriodBySign("bcm_fymembertree", filterMap);
                Long periodId = getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
                String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, this.getModelId(), yearId, periodId);
                commonParam.put(DimTypesEnum.ENTITY, orgName);
            } else if ("number".equals(filtField) && isParentSon) {
                IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(this.getModelId()),
                        PresetConstant.ENTITY_DIM, orgId);
                // The parent-son number replaces the plain number only when the node exists and
                // has one. Otherwise the number taken above is kept.
                if (node != IDNumberTreeNode.NotFoundTreeNode && StringUtils.isNotEmpty(node.getParent_SonNumber())) {
                    commonParam.put(DimTypesEnum.ENTITY, node.getParent_SonNumber());
                }
            }
        }
        return commonParam;
    }

    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        return getCurrentReportCommonParam(filtField, false);
    }

    /**
     * The tab's own year or period wins; otherwise the value falls back to the common filter map.
     * Either may be null.
     */
    private Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        if (tabInfo == null) {
            return parentCommonFilterMap.get(sign);
        }
        Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
        if (filterVal == null) {
            return parentCommonFilterMap.get(sign);
        }
        return (Long) filterVal.get("id");
    }

    /**
     * 按给定的字段获取公共维度信息，键为维度编码
     */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> {
            return filtField;
        };
        filterMap.entrySet().forEach(e -> {
            // Every key in the common filter map must be one of the six mapped entity numbers,
            // since getNumber() is called on the result.
            commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),
                    getDimNumberFromDynamic(e.getKey(), fieldSupplier));
        });

        // Unlike the id/number variant, this applies the tab's entity without checking that the
        // entity is on the page or view point.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() != null
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map =
                    getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
        }
        return commonParam;
    }

    /**
     * 获取公共维度的id和编码，键为维度编码
     */
    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Pair<Long, String>> commonParam = new HashMap<>(3);
        filterMap.entrySet().forEach(e -> {
            commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),
                    Pair.onePair((Long) getDimNumberFromDynamic(e.getKey(), () -> "id"),
                            (String) getDimNumberFromDynamic(e.getKey(), () -> "number")));
        });
        // This assumes a tab is selected. There is no null check, unlike the string-key variant.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().
                    getFilterVal("bcm_entitymembertree");

            commonParam.put(DimTypesEnum.ENTITY.getNumber(),
                    Pair.onePair((Long) map.get("id"), (String) map.get("number")));
        }
        return commonParam;
    }

    /**
     * 需要传入控件的标识 不一定是实体的标识
     */
    private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        boolean isCommonFilterInPV = isCommonFilterInPV(ctrlKey);
        // The form's own value is used only if the property exists, is set, and the dimension is
        // on the page or view point. Otherwise the member is looked up by the "_id" field, and
        // failing that taken from the default dimension JSON.
        Object val = getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
                && getModel().getDataEntity().get(ctrlKey) != null && isCommonFilterInPV
                ? getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;
        // 取不到值时，按 _id 字段查询成员或取默认值
        if (val == null) {
            if (isCommonFilterInPV && getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                DynamicObject obj = queryDynamic(ctrlKey,
                        getModel().getDataEntity().get(ctrlKey + "_" + "id"));
                if (obj != null) {
                    val = obj.get(s.get());
                } else {
                    val = getDefaultDimInfoProp(ctrlKey, s);
                }
            } else {
                val = getDefaultDimInfoProp(ctrlKey, s);
            }
        }
        return val;
    }


    /**
     * 判断该维度是否在页面维度或视图点上
     */
    protected boolean isCommonFilterInPV(String ctrlKey) {
        // This is true if the dimension is found on the page dimensions or on the view point. It
        // is false when the spread has no filter.
        String dimNum = DimEntityNumEnum.getNumberByEntieyNum(ctrlKey);
        FilterView filter = this.getSpreadModel().getFilter();
        boolean isCommonFilterInPV = false;
        if (filter != null) {
            PageDimDomain pageDomain = filter.getPageDomain();
            ViewPointDimDomain viewPointDomain = filter.getViewPointDomain();
            // 先查页面维度
            if (pageDomain != null) {
                for (IDimension dimension : pageDomain.getDimensions()) {
                    if (dimNum.equals(dimension.getNumber())) {
                        isCommonFilterInPV = true;
                        break;
                    }
                }
            }
            // 页面维度上不存在时再查视图点
            if (!isCommonFilterInPV && viewPointDomain != null) {
                for (IDimension dimension : viewPointDomain.getDimensions()) {
                    if (dimNum.equals(dimension.getNumber())) {
                        isCommonFilterInPV = true;
                        break;
                    }
                }
            }
        }
        return isCommonFilterInPV;
    }

    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            String entityNum = entry.getKey();
            if (entityNum.equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                // When the default entry lacks the requested field, it is read from the member
                // table by the entry's id.
                if (item.get(s.get()) == null) {
                    return QueryServiceHelper.queryOne(ctrlKey, s.get(),
                            new QFilter[]{new QFilter("id", QCP.equals, item.get("id"))}).get(s.get());
                }
                return item.get(s.get());
            }
        }
        return null;
    }

    /**
     * The result is parsed once per plugin instance and then reused. If the info is empty it stays
     * null, and every call retries.
     */
    private JSONObject getDefaultDimJsonObject() {
        if (defaultDimInfo == null) {
            String filterDimensinInfo = this.getCommonFilterDimensionInfo();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return defaultDimInfo;
    }

    /**
     * Other keys give null.
     */
    private DimTypesEnum getDimTypesEnumByPropKey(String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "bcm_entitymembertree":
                type = DimTypesEnum.ENTITY;
                break;
            case "bcm_fymembertree":
                type = DimTypesEnum.YEAR;
                break;
            case "bcm_periodmembertree":
                type = DimTypesEnum.PERIOD;
                break;
            case "bcm_scenemembertree":
                type = DimTypesEnum.SCENARIO;
                break;
            case "bcm_currencymembertree":
                type = DimTypesEnum.CURRENCY;
                break;
            case "bcm_eb_versionmembertree":
                type = DimTypesEnum.VERSION;
                break;
            default:
                break;
        }
        return type;
    }

    /**
     * The result is empty unless the entity is on the page or view point and the current tab has
     * its own entity filter.
     */
    private Optional<QFilter> handleEntityFilter() {
        QFilter entityFilter = null;

        if (this.isCommonFilterInPV("bcm_entitymembertree")
                && getReportTabInfoManager().getCurrSelectReportTabInfo() != null
                && getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map =
                    getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            entityFilter = new QFilter(this.getPropertyName("bcm_entitymembertree"), QCP.equals, map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        // 币种过滤值：本币、原币时换成对应的币种成员id
        if ("bcm_currencymembertree".equals(key)) {
            // 折算时直接取过滤值
            if (isForConvert) {
                // During conversion the currency filter value is passed through unchanged.
                return filterMap.get(key);
            } else {
                Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
                // EC resolves to the currency member of the selected org. The year and period
                // passed here are not used by getCurrencyDynaObjByOrgId.
                if (CurrencyEnum.EC.getNumber().equals(currency)) {
                    Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                    Object orgId = ids.get(DimTypesEnum.ENTITY);
                    DynamicObject currencyDynaObj =
                            this.getCurrencyDynaObjByOrgId((Long) orgId, Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                                    Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    return currencyDynaObj.getLong("id");
                }
                // 如果是原币  则找到对应原币的member
                String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
                // With a process on the filter, DC resolves through the process translation.
                // Without one, it uses the entity member's own currency.
                if (CurrencyEnum.DC.getNumber().equals(currency)) {
                    if (process != null) {
                        //目标原币
                        String cuDim =
                                TransMemberUtil.transOrgAndCurbyOrgId(this.getModelNumber(), getRealOrgInfo().p1, process,
                                        CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
                        //按编码取币种成员id
                        long curId = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), cuDim).getId();
                        return curId;

                    } else {
                        return MemberReader.findCurrencyMemberByNum(this.getModelNumber(),
                                MemberReader.findEntityMemberById(this.getModelNumber(),
                                        getRealOrgInfo().p1).getCurrency()).getId();
                    }
                }
            }
        }
        // Other keys, and currencies other than EC or DC, take the form's "_id" value when the
        // dimension is on the page or view point. Otherwise they use the filter map value.
        return getModel().getDataEntityType().getProperties().containsKey(key) && isCommonFilterInPV(key)
                ? getModel().getDataEntity().get(key + "_id") :
                filterMap.get(key);
    }

    private Map<String, QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, QFilter> filters = new HashMap<String, QFilter>(filterMap.size());
        filterMap.entrySet()
                .forEach(e -> filters.put(e.getKey(), new QFilter(this.getPropertyName(e.getKey()),
                        QCP.equals, this.getFilterVal(e.getKey(), filterMap))));

        return filters;
    }

    /**
     * This maps a member entity number to its property on the report entity. Other keys give null.
     */
    private String getPropertyName(String key) {
        String propName = null;
        switch (key) {
            case "bcm_entitymembertree":
                propName = "entity";
                break;
            case "bcm_fymembertree":
                propName = "fyear";
                break;
            case "bcm_periodmembertree":
                propName = "period";
                break;
            case "bcm_scenemembertree":
                propName = "scene";
                break;
            case "bcm_currencymembertree":
                propName = "currency";
                break;
            case "bcm_eb_versionmembertree":
                propName = "version";
                break;
            default:
                break;
        }
        return propName;
    }

    /**
     * 获取公共过滤器
     */
    public Map<String, Long> commonFilterMap() {
        // The JSON is parsed again on each call rather than taken from defaultDimInfo.
        String filterDimensinInfo = this.getCommonFilterDimensionInfo();
        Map<String, Long> filterMap = new HashMap<>(3);
        String currencyNumber = "";
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject) entry.getValue();
                filterMap.put(entityNum, item.getLong("id"));
                if ("bcm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number");
                }
            }
        }
        // 处理原币情况
        if (CurrencyEnum.DC.getNumber().equals(currencyNumber)) {
            Long orgId = filterMap.get("bcm_entitymembertree");
            // A Recorder holds the value because the lambda cannot assign orgId. The tab's entity
            // id, when present, wins over the common one.
            Recorder<Object> r = new Recorder(null);
            handleEntityFilter().ifPresent(f -> r.setRecord(f.getValue()));
            // orgId can still be null here if the common filter has no entity and the tab gives
            // none.
            orgId = r.getRecord() == null ? orgId : (Long) r.getRecord();
            DynamicObject currencyDynaObj =
                    this.getCurrencyDynaObjByOrgId(orgId, filterMap.get("bcm_fymembertree"),
                            filterMap.get("bcm_periodmembertree"));
            if (currencyDynaObj != null) {
                filterMap.put("bcm_currencymembertree", currencyDynaObj.getLong("id"));
            }
        }
        return filterMap;
    }


    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        // The thread cache key holds only the org id, so yearId and periodId do not affect the
        // result. Within one thread, a second call for the same org returns the first lookup even
        // if the year or period differ.
        return ThreadCache.get("amrp.getCurrencyDynaObjByOrgId" + orgId, () -> {
            IDNumberTreeNode org = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()), Long.valueOf(orgId));
            QFilter modelFilter = new QFilter("model", "=", this.getModelId());
            QFilter numberFilter = new QFilter("number", "=", org.getCurrency());
            return BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                    "id, name, number", new QFilter[]{modelFilter, numberFilter});
        });
    }

    private String parentCurrency;

    private List<String> pathNodes;

    /**
     * Scales the numeric values in cellsUpdate in place by 10^unitSize for display. For example,
     * unitSize 4 gives unit 10000, so 123456 becomes 12.3456. Dividing by a power of ten always
     * terminates, so divide() without a scale cannot throw. A unit size of 0 returns early and
     * leaves the values untouched; a negative one would make pow() throw.
     */
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        Sheet activeSheet = getEffectiveSheet();
        int unitSize = getReportUnitInfo();
        if (unitSize == 0) {
            return;
        }
        BigDecimal unit = BigDecimal.TEN.pow(unitSize);

        // Refreshed here because getCellDataType reads this.dataTypeMap for the checks below.
        dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());

        boolean saveByDim = getTemplateModel().isSaveByDim();
        // In save-by-dim mode an empty object is used, so the style lookup below never finds a
        // formatter and only the first rule can scale.
        JSONObject finalDataTable = saveByDim ? new JSONObject() : getStyleByJson();
        for (Map<String, Object> cellData : cellsUpdate) {
            Object value = cellData.get("v");

            int row = (int) cellData.get("r");
            int col = (int) cellData.get("c");

            Cell cell = activeSheet.getCell(row, col);
            // 查找到公式所拥有的行紧接的有效单元格，在这个单元里查找到对应的单元格
            Cell xSumcell = EDFormulaUtil.getXSumCellUnitCell(getSpreadModel(), cell);
            // && binds tighter than ||. A value is scaled either when it is a numeric, non-empty,
            // non-float cell typed DEFAULT or CURRENCY, or when its x-sum cell takes unit changes.
            if (value != null && !cell.isFloatMember() &&
                    (getCellDataType(cell) == DataTypeEnum.DEFAULT || getCellDataType(cell) == DataTypeEnum.CURRENCY)
                    && new Variant(value.toString()).isNumeric() && org.apache.commons.lang3.StringUtils.isNotEmpty(value.toString())
                    || value != null && xSumcell != null && isChangeUnitType(xSumcell)) {
                // Non-string values that reach this point must be BigDecimal, or the cast throws.
                if (value instanceof String) {
                    cellData.put("v", new BigDecimal(value.toString()).divide(unit));
                } else {
                    cellData.put("v", ((BigDecimal) value).divide(unit));
                }
            }

            // This always divides the original value, so a cell matched by both rules is divided
            // once, not twice.
            if (!saveByDim && value instanceof Number) {
                // Style rows and columns are keyed by their numbers as strings.
                Object rowObj = finalDataTable.get(cell.getRow() + ""); // 从finalDataTable中获取当前处理的单元格对象
                if (rowObj != null) {
                    JSONObject spreadCell = (JSONObject) ((JSONObject) rowObj).get(cell.getCol() + "");
                    if (spreadCell != null) {
                        Object styleObj = spreadCell.get("style");
                        if (styleObj != null) {
                            Object formatter = ((Map<?, ?>) styleObj).get("formatter");
                            if (isNeedUnitChange(formatter)) {
                                cellData.put("v", ((BigDecimal) value).divide(unit));
                            }
                        }
                    }
                }
            }

        }
    }

    protected DataTypeEnum getCellDataType(Cell cell) {
        return getCellDataType(cell, false);
    }

    /**
     * For data-domain cells CURRENCY is folded into DEFAULT. Any type not listed becomes TXT, and
     * as a side effect the cell value is turned into a string. Other cells are delegated without
     * isDetail.
     */
    protected DataTypeEnum getCellDataType(Cell cell, boolean isDetail) {
        DataTypeEnum dataType;

        if (cell.isMdDataDomain()) {
            dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), this.dataTypeMap, isDetail);
            if (DataTypeEnum.DEFAULT == dataType || DataTypeEnum.CURRENCY == dataType) {
                return DataTypeEnum.DEFAULT;
            } else if (DataTypeEnum.PROPORTION == dataType) {
                return DataTypeEnum.PROPORTION;
            } else if (DataTypeEnum.UNCURRENCY == dataType) {
                return DataTypeEnum.UNCURRENCY;
            } else if (DataTypeEnum.ENUMTP == dataType) {
                return DataTypeEnum.ENUMTP;
            } else if (DataTypeEnum.DATETP == dataType) {
                return DataTypeEnum.DATETP;
            }
            if (cell.getValue() != null) {
                // 文本类型的值统一转为字符串
                cell.setValue(cell.getValue() + "");
            }
            return DataTypeEnum.TXT;

        }
        return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), this.dataTypeMap);
    }


    /**
     * @param r       行号
     * @param c       列号
     * @param dimType 显示的维度信息类型
     */
    protected void invokeJsupdateCellValues(int r, int c, int dimType) {
        // Writes the dimension text into the server-side cell and pushes that single cell to the
        // client at once.
        String msg = getEffectiveSheet().getCell(r, c).displayDimMsg(dimType);
        getEffectiveSheet().getCell(r, c).setValue(msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * Same as invokeJsupdateCellValues, but only adds to the caller's list so many cells can be
     * pushed in one call.
     */
    protected void collectupdateCellValues(int r, int c, int dimType, List<Map<String, Object>> cellValues) {
        String msg = getEffectiveSheet().getCell(r, c).displayDimMsg(dimType);
        getEffectiveSheet().getCell(r, c).setValue(msg);
        cellValues.add(packedUpdateCellMap(r, c, msg));
    }

    protected String getConvertInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(createConvertInfoFromEntity());
        return sb.toString();
    }

    /**
     * Builds text such as "ORG1(A->B)": org number, its currency name for the period, then the
     * parent currency name. Orgs below level 3 yield an empty string. Entity, Year and Period must
     * parse as longs.
     */
    private String createConvertInfoFromEntity() {
        Map<String, Object> map = getCurrentReportCommonParam4StringKey("id");
        long orgId = Long.parseLong(map.get("Entity").toString());
        long yearId = Long.parseLong(map.get("Year").toString());
        long periodId = Long.parseLong(map.get("Period").toString());
        StringBuilder sb = new StringBuilder();
        DynamicObject org = getRealOrg();
        // The org id from the report params is replaced by the id of the org that getRealOrgInfo
        // points to.
        orgId = org.getLong("id");
        if (org.getInt("level") < 3) {
            return sb.toString();
        }
        DynamicObject before = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(orgId, getModelId());
        sb.append(org.getString("number")).append('(')
                .append(before.getString("name")).append("->")
                .append(cyNode.getName()).append(')');
        return sb.toString();
    }

    private DynamicObject getRealOrg() {
        QFilter qFilter = new QFilter("id", "=", getRealOrgInfo().p1);
        StringBuilder selectFields = new StringBuilder("id, number, parent.currency.number, model, level");
        return QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(), new QFilter[]{qFilter});
    }

    private String getParentOrgCurrencyNumb(Long orgId, Long yearId, Long periodId) {
        // Cached both in the field and in the page cache. The literal "NULL" marks orgs below
        // level 3, so the empty check does not query them again.
        if (this.parentCurrency == null) {
            this.parentCurrency = getPageCache().get("parentCurrency");
            if (StringUtils.isEmpty(this.parentCurrency)) {
                DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(orgId, yearId, periodId);
                if (org.getInt("level") < 3) {
                    this.parentCurrency = "NULL";
                } else {
                    this.parentCurrency = org.getString("currency.number");
                }
                getPageCache().put("parentCurrency", this.parentCurrency);
            }
        }
        return this.parentCurrency;
    }

    private boolean containsInCvtPath(String currency, Object orgId) {
        // The field is filled once per instance. The page-cache key holds orgId, but a later call
        // with another orgId reuses the list already in the field.
        if (this.pathNodes == null) {
            String serial = getPageCache().get("pathNodes" + orgId);
            if (StringUtils.isEmpty(serial)) {
                Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
                Long modelId = getModelId();
                Long orgid = LongUtil.toLong(orgId.toString());
                Long sceneid = LongUtil.toLong(idparam.get(DimTypesEnum.SCENARIO));
                Long fyid = LongUtil.toLong(idparam.get(DimTypesEnum.YEAR));
                Long periodid = LongUtil.toLong(idparam.get(DimTypesEnum.PERIOD));
                BaseData baseData = new BaseData(modelId, sceneid, fyid, periodid);
                // The path is read for the report's Entity param; orgId only forms the cache key.
                PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(baseData, LongUtil.toLong(idparam.get(DimTypesEnum.ENTITY)));
                this.pathNodes = new ArrayList<>(Lists.transform(cvtPath.toList(), (Pair<Long, String> pair) -> pair.p2));
                // Only the nodes after the first count as being in the path.
                if (!this.pathNodes.isEmpty()) { // 去除第一个节点
                    this.pathNodes.remove(0);
                }
                getPageCache().put("pathNodes" + orgId, toByteSerialized(this.pathNodes));
            } else {
                this.pathNodes = (List<String>) deSerializedBytes(serial);
            }
        }
        return this.pathNodes.contains(currency);
    }


    @Deprecated
    protected void invokeSetDisplayCenterTextMethod(String text) {
        SpreadClientInvoker.invokeSetDisplayCenterText(getClientViewProxy(), "report", text);
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }


    protected void setReportStausBar(NotifyEvent e) {
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(getAreaCellMessage(e));
        statusBarModel.setCellFormulaStatus(getAreaCellFormulaMessage());
        statusBarModel.setCellFormulaLock(getAreaCellFormulaLockStatus());
        if (isReportStyleShow()) {
            String reportStatus = getCurrentReportStatus();
            String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
            statusBarModel.setStatus(statusStr);
            StringBuilder info = new StringBuilder();
            Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            // An empty convert text does not pass this check, so orgs that yield "" are worked out
            // again on every refresh.
            if (StringUtils.isNotEmpty(getPageCache().get("ConvertInfo" + tabKey))) {
                info.append(getPageCache().get("ConvertInfo" + tabKey));
            } else {
                String convertInfo = getConvertInfo();
                getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                info.append(convertInfo);

            }
            statusBarModel.setConvertStatus(info.toString());

            Map<String, String> sourcecombo = getCellDimMemberMap(getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()), true);
            statusBarModel.setSource(OlapSourceEnum.getName(ReportSourceUtil.getSource(MemberReader.findModelNumberById(modelId), sourcecombo)));
        }
        invokeSetDisplayContentMethod(statusBarModel);
    }

    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        // Task type "5" reads its record through the postman serialized in the page cache instead
        // of the common filter.
        if ("5".equals(tasktype)) {
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {
            record = queryReportRecord(commonFilterMap());
        }
        return record;
    }

    public String getCurrentReportStatus() {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        // With no record the status is "A" and the tab's report id is cleared to null.
        String curReportStatus = record == null ? "A" : record.getString("reportstatus");
        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
        return curReportStatus;
    }


    /**
     * 检查并修正单元格中隐藏的成员
     */
    protected void checkAndFixHideMember(Cell cell, boolean addMem) {
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, addMem);
    }

    private String getAreaCellMessage(NotifyEvent e) {
        // -1 means nothing is selected.
        if ((getSpreadSelector().getStartRow() != -1) && (getSpreadSelector().getStartCol() != -1)) {

            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            // Hidden members are fixed only when an event drives the refresh.
            if (e != null) {
                checkAndFixHideMember(cell, false);
            }
            if (!cell.isMdDataDomain()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            StringBuilder str = new StringBuilder();
            final boolean isOrgInRanks = this.isOrgInRanks();

            if (cell.getMemberFromUserObject() != null) {
                for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                    if (dimMember != null) {
                        // Members are joined by a full-width comma; the trailing one is dropped
                        // below.
                        str.append(analysisEPC(dimMember, isOrgInRanks)).append('，');
                    }
                }
                if (str.length() > 0) {
                    sb.append(str, 0, str.length() - 1);
                }
            }

            return sb.toString();
        }
        return "";
    }

    private String getAreaCellFormulaMessage() {
        if ((getSpreadSelector().getStartRow() != -1) && (getSpreadSelector().getStartCol() != -1)) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            // Only a single-cell selection shows formula status; ranges or multiple selections
            // give an empty text.
            if ((endRow - startRow) >= 1 || (endCol - startCol) >= 1 || (getSpreadSelector().getSelections() != null && !getSpreadSelector().getSelections().isEmpty())) {
                return "";
            }
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());

            StringBuilder sb = new StringBuilder();
            if (cell.hasFormula()) {
                sb.append(ResManager.loadKDString("取数公式", "AbstractMultiReportPlugin_828", "fi-bcm-formplugin", new Object[0]));
            }
            return sb.toString();
        }
        return "";
    }

    private boolean getAreaCellFormulaLockStatus() {
        if ((getSpreadSelector().getStartRow() != -1) && (getSpreadSelector().getStartCol() != -1)) {
            int startRow = getSpreadSelector().getStartRow();
            int startCol = getSpreadSelector().getStartCol();
            int endRow = getSpreadSelector().getEndRow();
            int endCol = getSpreadSelector().getEndCol();
            if ((endRow - startRow) >= 1 || (endCol - startCol) >= 1 || (getSpreadSelector().getSelections() != null && !getSpreadSelector().getSelections().isEmpty())) {
                return false;
            }
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());

            // A cell counts as locked whenever the "lockFormula" user object is present, whatever
            // its value.
            return cell.getUserObject("lockFormula") != null;
        }
        return false;
    }

    /**
     * When the org is not in the ranks, PC and EC currency members are renamed to a concrete
     * currency. This changes dimMember and its dimension name in place, so callers see the new
     * values afterwards.
     */
    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        if (dimMember == null) {
            return "";
        }

        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber())) {
            if (!isOrgInRanks) {
                String[] currency = null;
                if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber()) || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                    currency = getECPCByNumber(dimMember.getNumber());
                }
                if (currency != null) {
                    dimMember.setNumber(currency[0]);
                    dimMember.setName(currency[1]);
                    dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
                }
            }
        }
        return getCellMemberName(dimMember);
    }

    private String getCellMemberName(IDimMember dimMember) {
        // Temporary members return before any lookup.
        if (dimMember.isTemp()) {
            return String.format(ResManager.loadKDString("%1$s:(临时)%2$s", "AbstractMultiReportPlugin_833", "fi-bcm-formplugin",
                    new Object[0]), dimMember.getDimension().getName(), dimMember.getName());
        }
        if (dimMember != null && dimMember.getDimension() != null) {

            String dimNum = dimMember.getDimension().getNumber();

            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("dimension.number", "=", dimNum);
            String memberNum = dimMember.getNumber();
            // Entity numbers in parent_child form keep only the second part. "P01_E02" gives
            // "E02", and "A_B_C" gives "B".
            if (dimMember.getNumber() != null && dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);

            DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "dimension.name,number,name", qfBuilder.toArray());
            if (dy != null) {
                if ("bcm_entitymembertree".equals(entity)) {
                    String name = "";
                    // Any failure while resolving the name for the period falls back to the stored
                    // name.
                    try {
                        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("id");
                        // The cast needs Long values in the id params, or it throws and the
                        // fallback is used.
                        long periodId = (long) params.get(DimTypesEnum.PERIOD);
                        long yearId = (long) params.get(DimTypesEnum.YEAR);
                        if (this.isWorkPaperTemplate()) {
                            name = getCorrectOrgName(dimMember, periodId, yearId);
                        } else {
                            name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                        }
                    } catch (Exception e) {
                        name = dy.getString("name");
                    }
                    String number = dimMember.getNumber();
                    // With no stored parent-son number the parent's number is put in front, for
                    // example "P01_E02"; a member without a parent keeps its bare number.
                    if (dimMember.getPar_SonNum() == null) {
                        IDNumberTreeNode on = MemberReader.findEntityMemberByNum(getModelNumber(), number);
                        if (on.getParent() != null) {
                            number = on.getParent().getNumber() + '_' + number;
                        }
                    } else {
                        number = dimMember.getPar_SonNum();
                    }
                    return dy.getString("dimension.name") + "：" + number + " " + name;
                }
                return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
            } else if (dimMember.getDimension() != null) {
                return ResManager.loadKDString("未分配序号", "AbstractMultiReportPlugin_174", "fi-bcm-formplugin", new Object[0]);
            }
        }

        return "";
    }

    /**
     * Returns an empty name here; only used for work paper templates, where subclasses may supply
     * the name.
     */
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        return "";
    }

    private boolean isCacheSpreadModel = false;

    private void linkData(String itemKey) {
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        // Linking is only offered under RPT and CM. Other applications get a tip and nothing else
        // happens.
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            getView().showTipNotification(String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182", "fi-bcm-formplugin"), app.getName()));
            return;
        }
        String express = null;
        if (getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()) != null) {
            express = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).getFormula();
        }
        // A blank formula, or one containing "@", marks a floating-row cell. The expression is
        // rebuilt from the template's float formula with this row's members filled in.
        if (StringUtils.isEmpty(express) || (express != null && express.contains("@"))) {
            express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol(), getModelId(), getTemplateId());
        }

        if (StringUtils.isEmpty(express)) {
            getView().showTipNotification(ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin"));
            return;
        }
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);
        Long orgId = getCurrentOrgInfo().p1;
        StringBuilder result = new StringBuilder();
        DynamicObject yearDy;
        DynamicObject periodDy;
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // Year and period come from the form's own fields when present. Otherwise they come from
        // the common filter, where the value is cast to Long.
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }
        // Every function must be ACCT or ACCTCF and have at least six parameters. A single bad
        // function aborts the whole link with a business exception, so no partial link is opened.
        lstFormula.forEach(item -> {
            if (!(item.getFuncionName().equalsIgnoreCase("acct")) && !(item.getFuncionName().equalsIgnoreCase("acctcf"))) {
                throw new KDBizException(ResManager.loadKDString("此公式暂不支持联查。", "AbstractMultiReportPlugin_185", "fi-bcm-formplugin"));
            }
            if (item.getParameters().size() < 6) {
                throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin"));
            }
            // Quotes are stripped before the length check, so a quoted empty string also counts as
            // blank and takes the current org default.
            if (item.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(0, FormulaAnalyze.setOrgDefaultValue(orgId));
            }
            if (item.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
                item.getParameters().set(1, FormulaAnalyze.setBookTypeDefaultValue());
            }

            // Positions 4 and 5 hold year and period. Either "0" or blank is replaced with the
            // member resolved above.
            if (item.getParameters().get(4).toString().equals("0") || item.getParameters().get(4).toString().replaceAll("\"", "").length()==0) {
                item.getParameters().set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(yearDy));
            }

            if (item.getParameters().get(5).toString().equals("0") || item.getParameters().get(5).toString().replaceAll("\"", "").length()==0) {
                item.getParameters().set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(periodDy));
            }
            // Each rewritten function is appended with a trailing "+". For two functions the text
            // becomes "ACCT(...)+ACCT(...)+".
            result.append(String.format("%s+", item.toString()));
        });
        // This check runs after the loop, so an empty list reaches it with an empty builder and no
        // form opened.
        if (lstFormula.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin"));
        }
        if (lstFormula.size() > 1) {
            // The trailing "+" is dropped, turning "ACCT(a)+ACCT(b)+" into "ACCT(a)+ACCT(b)". The
            // user then chooses from a floating list.
            openForm(itemKey, result.substring(0, result.length() - 1));
            return;
        }
        // Parameter 2 decides the form. When it names more than one account or assist-type number,
        // the assist or subsidiary ledger form is used.
        String formId = getFormId(itemKey, lstFormula.get(0).getParameters().get(2).toString());
        FunctionExpr expr = lstFormula.get(0);
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
        // The parameter list is padded with empty strings up to the defined count, so query params
        // pair by position. For example, 8 defined and 6 given adds two "". When more are given
        // than defined, size is negative and nothing is added.
        int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                lstFormula.get(0).getParameters().add("");
            }
        }
        Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), expr.getParameters());
        if ("linkcashflow".equals(itemKey)) {
            // The cash-flow check is a case-sensitive prefix test on the rendered single function.
            // An ACCT function never starts with "ACCTCF", so only ACCTCF passes.
            if (result.toString().startsWith("ACCTCF")){
                new LinkQueryShowForm(getView(), formId, param).getCashflowReportShowParameter(true);
            }else{
                throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "AbstractMultiReportPlugin_187", "fi-bcm-formplugin"));
            }
        } else {
            if (result.toString().startsWith("ACCTCF")){
                throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "AbstractMultiReportPlugin_188", "fi-bcm-formplugin"));
            }
            if(formId.equals("gl_voucher")){
                new LinkQueryShowForm(getView(), formId, param).showForm();
            }else{
                new LinkQueryShowForm(getView(), formId, param, true, null).showForm();
            }
        }
    }

    private void openForm(String itemKey, String formulas) {
        FormShowParameter params = new FormShowParameter();
        params.setFormId("bcm_rptlinkquerylist");
        params.setCustomParam("itemKey", itemKey);
        params.setCustomParam("formulas", formulas);
        params.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(params);
    }

    /**
     * An unknown item key yields "".
     */
    private String getFormId(String itemKey, String number) {
        switch (itemKey) {
        case "linkgl":
            if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
                return "gl_assisttotal";
            }
            return "gl_rpt_generalledger";
        case "linkdetailaccount":
            if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
                return "gl_rpt_subsidiaryledger";
            }
            return "gl_rpt_subledger";
        case "linkvoucher":
            return "gl_voucher";
        case "linkcashflow":
            return "gl_rpt_cashflow";
        default:
            return "";
        }
    }

    /**
     * Only sheet 0 is scanned. Prefixes are compared against the lower-cased formula, so they must
     * be lower case to match. Setting F to null clears the client formula, and an empty list is
     * still sent to the client.
     */
    private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
        List<Map<String, Object>> formulas = new ArrayList<>();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        if (sheet != null) {
            sheet.iteratorCells(cell -> {
                if (StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream().anyMatch(item -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(item))) {
                    Map<String, Object> formula = new HashMap<>(3);
                    formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                    formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                    formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                    formulas.add(formula);
                }
            });
        }
        SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
    }

    /**
     * 刷新客户端Rptxxx值
     */
    protected void refreshClientRptValue() {
        // Client formulas with an rpt prefix are cleared first. Server-computed values are then
        // written into those cells. When no cell qualifies, no update is sent.
        clearFormula(getClientViewProxy(), getSpreadModel(), "report", RptFormulaUtil.rptformulas);
        List<Map<String, Object>> cellValues = createClientValuesConfig(getEffectiveSheet());
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        changeDataUnitDisplay();
    }

    /**
     * 反写rpt公式
     *
     * @return 返回该表页中城rpt公式的单元格值
     */
    private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // Both cache keys are removed before iterating, so entries left from an earlier refresh
        // are not reused.
        getPageCache().remove("positionOfNewrptUnit");
        getPageCache().remove("CurrencyNewrptUnitInfo");
        sheet.iteratorCells(cell -> {
            if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt"))) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(), (Long) getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId(), (String) getView().getFormShowParameter().getCustomParam("groupId"));
                Object result = fcontext.getResult();
                // When the result is null and the formula refers to modifier.name, the current
                // user's name is shown instead.
                e.put("v", result == null && cell.getFormula().contains("modifier.name") ? RequestContext.get().getUserName() : result);
                cellValues.add(e);
                // The flag is cleared so the value written here is not marked as changed.
                cell.setChangeVal(false);
            }
            // These formulas resend the stored cell value rather than recompute it. Cells whose
            // value is null are skipped.
            if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(
                    "get_dim_attr") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(
                    "getjlentry")) && cell.getValue() != null) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                // A value whose text is "0" is sent as null, which leaves the cell blank.
                e.put("v", cell.getValue().toString().equals("0") ? null : cell.getValue());
                cellValues.add(e);
            }
        });

        return cellValues;
    }

    /**
     * 是否报表编制-EC对应单据状态已提交
     *
     * @return true 是
     */

    public boolean checkECSubmitStatus() {
        // The check applies only when the page view holds a process member. Otherwise the result
        // is false.
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
            JSONObject dims = new JSONObject();
            if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                dims = JSONObject.parseObject(commonFilterDimensionInfo);
            }
            Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
            // Every common-filter entry must be a JSON object with "id" and "number".
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                JSONObject item = (JSONObject) entry.getValue();
                commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
            }

            String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
            long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
            long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
            long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
            long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
            String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);

            // Any dimension that resolves to 0 or an empty number gives false rather than an
            // error.
            if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
                return false;
            }

            // DC and EC are translated to a concrete currency number before comparing with the org
            // currency.
            if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
                // 查看ec所在位置
                Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNum, currencyNum, yearId, periodId);
                // 核算主体名称 核算币种编码
                currencyNum = pair.p2;
            }

            DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
            String orgCurrencyNum = orgCurrency.getString("number");
            // The flow status is used when the currency matches the org's own currency. When the
            // parent org level is 3 or more and the parent currency matches, the pc flow status is
            // used instead. Every other case returns false.
            if (currencyNum.equals(orgCurrencyNum)) {
                McStatus.Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getFlow();
                return flow.isSubmit();

            }
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getCurrentOrgId(), yearId, periodId);
            if (org.getInt("level") >= 3) {
                String parentCurrencyNum = org.getString("currency.number");
                if(parentCurrencyNum.equals(currencyNum)) {
                    McStatus.Status flow = DataFlowControlStatusAccess.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getPcFlow();
                    return flow.isSubmit();
                }


            }
        }
        return false;
    }

    /**
     * Members are resolved as in checkECSubmitStatus. The flow status is read without comparing
     * currencies.
     */
    public boolean checkECSubmitStatus_allCY(){
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        if (pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
            JSONObject dims = new JSONObject();
            if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                dims = JSONObject.parseObject(commonFilterDimensionInfo);
            }
            Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                JSONObject item = (JSONObject) entry.getValue();
                commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
            }
            long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
            long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
            long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
            long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
            String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);

            if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
                return false;
            }

            McStatus.Status flow = McStatus.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId).getFlow();
            return flow.isSubmit();
        }
        return false;
    }

    /**
     * A page-view member takes precedence. Otherwise the dimension number is mapped to its member
     * entity number and looked up in the common filter. The dimension must be in one of the two
     * maps, or get returns null and reading p1 throws.
     */
    private long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap, String dimNum,
                             Map<String, Pair<Long, String>> commonFilterMap) {
        long id = 0;
        if (pageViewMemberMap.containsKey(dimNum)) {
            id = pageViewMemberMap.get(dimNum).p1;
        } else {
            dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
            id = commonFilterMap.get(dimNum).p1;
        }
        return id;

    }

    private String getMmeberNumber(Map<String, Pair<Long, String>> pageViewMemberMap, String dimNum,
                                   Map<String, Pair<Long, String>> commonFilterMap) {
        String number = "";
        if (pageViewMemberMap.containsKey(dimNum)) {
            number = pageViewMemberMap.get(dimNum).p2;
        } else {
            dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
            number = commonFilterMap.get(dimNum).p2;
        }
        return number;
    }


    @Override
    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // This flag makes beforeDestroy persist the current tab model.
        isCacheSpreadModel = true;
        getCurrentTabModel().setSpreadModel(getSpreadModel());
	}

	@Override
	protected void beforeDestroy() {
		// The tab model is cached only if cacheSpreadModel ran since the last destroy. The flag is
		// then reset for the next cycle.
		if(isCacheSpreadModel){
			getCurrentTabModel().cache();
		}
		isCacheSpreadModel = false;
	}

    protected boolean isVarDimension(String dimension) {
        // The page cache value may be null, in which case the result is false. A null dimension
        // throws.
        return dimension.equals(getPageCache().get("vardimension"));
    }

    /**
     * 按期间对比当前年
     */
    public void analyticsCurrentYearByPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.Period.getNumber());
    }

    /**
     * 按年对比当前期间
     */
    public void analyticsCurrentPeriodByYear() {
       openAnalyticsPage(QuickQueryOpEnum.Year.getNumber());
    }

    /**
     * 按期间对比核算主体当前年
     */
    public void analyticsOrgCurrentYearByPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.ORG_PERIOD.getNumber());
    }

    /**
     * 按年对比核算主体当前期间
     */
    public void analyticsOrgCurrentPeriodByYear() {
        openAnalyticsPage(QuickQueryOpEnum.ORG_YEAR.getNumber());
    }

    /**
     * 查看当前核算主体的年和期间
     */
    public void analyticsCurrentOrgByYearPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.YEAR_PERIOD.getNumber());
    }

    /**
     * 以核算主体的年和期间为分析维度
     */
    public void analyticsByOrgYearPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.ORG_YEAR_PERIOD.getNumber());
    }

    /**
    * 按默认的分析维度（ 核算主体），以当前的年、期间为分析范围。
    */
    public void analyticsByOrgCurrentYearCurrentPeriod() {
        openAnalyticsPage(QuickQueryOpEnum.ORG.getNumber());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        boolean byrowkey = false;//F7回填的数据源是否为行主键。
        String opName = "";
        switch (actionId) {
            case "bcm_confirm":
                Object rdata = evt.getReturnData();
                // Empty return data records one data collect for the current template and
                // dimensions in the to-execute state. Otherwise the data is cast to
                // DataCollectModel.
                if (rdata == null || StringUtils.isEmpty(String.valueOf(rdata))) {
                    List<DynamicObject> dataCollectList = new ArrayList<>();
                    Map<String, Object> ids = getCurrentReportCommonParam4StringKey("id");
                    dataCollectList.add(kd.fi.bcm.formplugin.report.util.DataCollectUtil.assemDataCollect(this.getTemplateId(),
                            this.getModelId(), ids, String.valueOf(DataCollectRecordEnum.TOEXCUTE.getIndex())));
                    DataCollectUtil.saveDataCollects(dataCollectList);
                    break;
                } else {
                    DataCollectModel msg = (DataCollectModel)evt.getReturnData();
                    // A result that touches dimensions needs rules rerun and a full reload.
                    // Otherwise only the formula values are patched into the model and pushed to
                    // the client.
                    if (msg.isHasDim()){
                        this.execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(), false);
                        this.refreshReport();
                        this.updateClientSpreadValues();
                    } else {
                        kd.fi.bcm.formplugin.report.util.DataCollectUtil.updataFormulaValue(getSpreadModel(), msg, getClientViewProxy(), getSpreadKey(), getCurrentTabModel().getSpreadJson());
                        this.refreshClientRptValue();
                    }
                    this.showCalculateTips(msg.getMsg());
                    this.invokeSaveSpreadJsonAfterCalculate();
                }
                break;
            case "convert_confirm":
                if (data != null) {
                    Pair<Long, String> model, entity, fy, period, scene;
                    Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id"),
                            numparam = this.getCurrentReportCommonParam("number");
                    model = Pair.onePair(this.getModelId(), this.getModelNumber());
                    entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY), (String) numparam.get(DimTypesEnum.ENTITY));
                    fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR), (String) numparam.get(DimTypesEnum.YEAR));
                    period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD), (String) numparam.get(DimTypesEnum.PERIOD));
                    scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));
                    ReportConvertParam convertParam = (ReportConvertParam) data;
                    List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
                    cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, fy.p1, period.p1);
                    // With exactly two paths that share the same target (p2), the method returns
                    // before caching the paths or starting a task. Like every early return in this
                    // method, it also skips the data-unit display refresh at the end.
                    if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                        return;
                    }
                    // Read back and removed by the "convertTaskCloseBack" branch once the convert
                    // task closes. If the paths are not cached here, that branch fails inside its
                    // try block.
                    getPageCache().put("cvtPaths", ObjectSerialUtil.toByteSerialized(cvtPaths));

                    ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(model, scene, fy, period, entity);
                    covertCtx.setNowPaths(cvtPaths);
                    covertCtx.setCvtScope(convertParam.getCvtScope());
                    if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope())) {
                        if (ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
                            getView().showConfirm(ResManager.loadKDString("没有维护折算前币别到折算币别的汇率，确认继续执行折算(业务规则)？", "ReportConvertPlugin_4", "fi-bcm-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirm_continuebizrule", this));
                            // The context is parked in the page cache for the
                            // "confirm_continuebizrule" answer. The break skips createTask, so no
                            // task starts until the user confirms.
                            getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
                            break;
                        }
                    }
                    ReportMergeTaskHelper.createTask(this, covertCtx, "2");
                }
                break;
            case "convertTaskCloseBack":
                if (data != null) {
                    Map<DimTypesEnum, Object> numparam = this.getCurrentReportCommonParam("number");
                    try {
                        Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
                        List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("cvtPaths"));
                        getPageCache().remove("cvtPaths");
                        // Reload only when the report has no currency, or when its currency
                        // differs from the first path's source (p1) and its currency number is not
                        // "EC".
                        if (idparam.get(DimTypesEnum.CURRENCY) == null ||
                                (idparam.get(DimTypesEnum.CURRENCY) != null && !idparam.get(DimTypesEnum.CURRENCY).equals(cvtPaths.get(0).p1)
                                        && !"EC".equals(numparam.get(DimTypesEnum.CURRENCY)))) {
                            this.refreshReport();
                            this.updateClientSpreadValues();
                        }
                        this.invokeSaveConvertReportEvent(cvtPaths);
                    } catch (Exception e) {
                        log.error(e);
                        getView().showMessage(e.getMessage());
                    }

                    // The returned data must be a Map whose "taskinfo" is a JSON string with
                    // data.success and data.msg.
                    String taskInfoJson = (String) ((Map) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    String msg = taskInfo.getJSONObject("data").getString("msg");
                    //日志打印
                    StringBuilder logTitle = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s", numparam.get(DimTypesEnum.SCENARIO), numparam.get(DimTypesEnum.YEAR),
                            numparam.get(DimTypesEnum.PERIOD), numparam.get(DimTypesEnum.ENTITY)));

                    if (taskInfo.getJSONObject("data").getBoolean("success")) {
                        getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "AbstractMultiReportPlugin_157", "fi-bcm-formplugin",
                                new Object[0]));
                        this.writeLog(ResManager.loadKDString("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin",
                                new Object[0]), String.format(ResManager.loadKDString("%s折算成功。", "AbstractMultiReportPlugin_154", "fi-bcm-formplugin",
                                new Object[0]), logTitle));
                    } else {
                        getView().showMessage(ResManager.loadKDString("折算存在问题", "AbstractMultiReportPlugin_153", "fi-bcm-formplugin",
                                new Object[0]), msg, MessageTypes.Default);
                        this.writeLog(ResManager.loadKDString("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin",
                                new Object[0]), String.format(ResManager.loadKDString("%s折算失败。", "AbstractMultiReportPlugin_156", "fi-bcm-formplugin",
                                new Object[0]), logTitle));
                    }
                }
                break;
            case "pasteFloat":
                getPageCache().remove("processing");
                // No break here on purpose: "pasteFloat" clears the processing flag, sets byrowkey
                // and falls through to the "cellF7" branch, so only pasted float rows are
                // back-filled by row key.
                byrowkey = true;
            case "cellF7":
                f7CallBack(evt, byrowkey);
                break;
            case "dimmemberadd":
                if (getPageCache().get("userdefineddim") != null) {
                    List<String> userdefined = CellDataTypeUtil.getUserDefined(getModelId(), getPageCache());
                    // The map is loaded lazily from the page cache. Without a cached copy nothing
                    // is changed.
                    if (dimCacheInfo == null) {
                        String serial = getPageCache().get("DataTypeAcctCacheKey");
                        if (StringUtils.isEmpty(serial))
                            return;
                        dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);
                    }
                    for (String dim : userdefined) {
                        // A null entry marks each user-defined dimension's cached info as stale.
                        // The map is written back so later requests see it.
                        dimCacheInfo.put(dim, null);
                    }
                    getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
                }
                break;
            case "carry_confirm":
                // Set before refreshReport so the reload applies permission checks.
                ThreadCache.put("needCheckPerm", true);
                refreshReport();
                ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
                reportStyleHandle.statusControl(false);
                updateClientSpreadValues();
                if (evt.getReturnData() != null) {
                    this.getView().showSuccessNotification((String) ObjectSerialUtil.deSerializedBytes(evt.getReturnData().toString()));
                }
                break;
            case "bcm_tempformula_view":
                if (evt.getReturnData() == null)
                    return;
                Table<Integer, Integer, String> formulas = (Table<Integer, Integer, String>) evt.getReturnData();
                // Row and column keys of the table are used directly as sheet cell coordinates.
                // cacheSpreadModel keeps the new formulas.
                formulas.cellSet().forEach(c -> getEffectiveSheet().getCell(c.getRowKey(), c.getColumnKey()).setFormula(c.getValue()));
                cacheSpreadModel();
                break;
            case "datacollect_callback":
                boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
                // The progress is reset even when the branch returns next because no spread model
                // was cached.
                getPageCache().put("datacollect_progress", "0");
                if (StringUtil.isEmptyString(getPageCache().get("sm"))) {
                    return;
                }
                spread = JsonSerializerUtil.toSpreadManager(getPageCache().get("sm"));
                getPageCache().remove("sm");

                if(getTemplateModel().isSaveByDim()) {
                    //需要校验权限-采集保存
                    ThreadCache.put("needCheckPerm", true);
                    // Save rules run only for save-by-dimension templates and only when
                    // calculation staging is off.
                    if(!isCalStaging){
                        execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
                    }
                }

                this.refreshReport();
                updateClientSpreadValues();

                String succnums = getPageCache().get("succnums");
                String failnums = getPageCache().get("failnums");
                String tipnums = getPageCache().get("tipnums");
                // The tip text is "succ!fail!tip"; a missing cache entry appears as the text
                // "null".
                showCalculateTips(succnums + "!" + failnums + "!" + tipnums);

                writeDatacollectOpLog(succnums, failnums);

                this.setRefreshListFlag();

                if(isCalStaging){
                    // "cic" marks staged changes: the report becomes modified and the marker is
                    // dropped so it is applied once.
                    if(getEffectiveSheet().getUserObject().containsKey("cic")){
                        setModified(true);
                        getEffectiveSheet().getUserObject().remove("cic");
                        cacheSpreadModel();
                    }
                    if(getEffectiveSheet().getUserObject().containsKey("cri")){
                        // "cri" carries the staged report id and must hold a Long. The tab info is
                        // updated only if a report record exists, but the marker is always
                        // removed.
                        long reportid = (long) getEffectiveSheet().getUserObject().get("cri");
                        Map<String, Long> filterMap = commonFilterMap();
                        DynamicObject record = queryReportRecord(filterMap, "modifytime");
                        if (record != null) {
                            getCurrentReportTabInfo().setReportListModifier(getUserId());
                            getCurrentReportTabInfo().setReportListModifytime(record.getDate("modifytime"));
                            getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
                            getCurrentReportTabInfo().setReportListInfo("report", reportid);
                            getCurrentReportTabInfo().setReportId(reportid);
                            cacherReportTabManager();
                        }
                        getEffectiveSheet().getUserObject().remove("cri");
                        cacheSpreadModel();
                    }
                }else{
                    // Without staging, the client is asked for its spread JSON so the calculated
                    // report is saved.
                    this.invokeSaveSpreadJsonAfterCalculate();
                }
                break;
            case "bcm_celldifference":
                if (evt.getReturnData() != null) {
                    // The return data is a serialized tuple. p1 holds cell maps with keys "r", "c"
                    // and "v", and p3 selects the sync direction. Any other p3 shows no tip.
                    Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil.deSerializedBytes((String) evt.getReturnData());
                    String p3 = result.p3;
                    List<Map<String, Object>> maps = result.p1;
                    String tips = null;
                    if ("newentry".equals(p3)) {
                        for (Map<String, Object> map : maps) {
                            Cell cell = getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
                            cell.setValue(map.get("v"));
                            // The change flag is cleared because the value now matches the client.
                            cell.setChangeVal(false);
                        }
                        cacheSpreadModel();
                        tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120", "fi-bcm-formplugin",
                                new Object[0]);
                    }
                    if ("option".equals(p3)) {
                        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", maps);
                        tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin",
                                new Object[0]);
                    }
                    if (StringUtils.isNotEmpty(tips)) {
                        getView().showTipNotification(tips);
                    }
                }
                break;
            case "commit_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    this.actionCommitReport("btn_commit", (Map) data);
                    this.setRefreshListFlag();
                    this.setReportStausBar(null);
                    controlSpreadStyle(null);
                }
                break;
            case "sendback_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    this.actionBackReport("btn_back", (Map) data);
                    this.setRefreshListFlag();
                    this.setReportStausBar(null);
                    SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(), "report", Collections.singletonList(this.getEffectiveSheet().getSheetName()));
                    controlSpreadStyle(null);
                    setRPTEnable(true, "btn_datacollect");
                }
                break;
        }
        // Runs after every branch that breaks, so the data-unit display is reapplied. Early
        // returns skip it.
        if (getReportUnitInfo() != 0) {
            changeDataUnitDisplay();
        }
    }

    private void writeDatacollectOpLog(String succnums, String failnums) {
        String entityNumber = getEntityNumber();

        // The datacollect operation log is written only when the page entity is the report list.
        if (StringUtils.isNotEmpty(entityNumber) && "bcm_report_list".equals(entityNumber)) {
            String bizEntityNumber = "bcm_report_list";
            String orgName = (String) this.getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
            Map<DimTypesEnum, Object> commonParam = this.getCurrentReportCommonParam("number");
            String yearNum = (String) commonParam.get(DimTypesEnum.YEAR);
            String periodNum = (String) commonParam.get(DimTypesEnum.PERIOD);

            TemplateModel templateModel = getTemplateModel();
            String templateNumber = templateModel.getNumber();
            String templateName = templateModel.getName();

            // Ten arguments fill the ten placeholders in order: year, period, org, template number
            // and name, operation, then success label and count, then fail label and count.
            String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s ,%6$s%7$s%8$s条,%9$s%10$s条", "AbstractMultiReportPlugin_205", "fi-bcm-formplugin", new Object[0]),
                    yearNum, periodNum, orgName, templateNumber, templateName, OpItemEnum.DATACOLLECT.getName(), ResultStatusEnum.SUCCESS.getName(),
                    succnums, ResultStatusEnum.FAIL.getName(), failnums
            );

            OperationLogUtil.writeOperationLog(OpItemEnum.DATACOLLECT.getName(), logs, this.modelId, bizEntityNumber);
        }
    }

    private void f7CallBack(ClosedCallBackEvent evt, boolean byrowkey) {
        if (evt.getReturnData() == null) {
            // A cancelled F7 clears the pending paste index so a later paste does not reuse it.
            getPageCache().remove("pasteindex");
            return;
        }
        Object result = evt.getReturnData();
        fillF7callBack(byrowkey, result);
    }

    private void fillF7callBack(boolean byrowkey, Object result) {
        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            if (coll.isEmpty()) {
                // An empty selection is treated like a cancel.
                getPageCache().remove("pasteindex");
                return;
            }
        }
        List<String> numbers = dealExtCellF7CallBack(result, byrowkey);
        // Extended-cell numbers come first and normal-cell numbers are appended, so the first list
        // must be mutable.
        numbers.addAll(dealCellF7CallBack(result, byrowkey));
        // Float areas are updated only when enum indexes are pending and the F7 cell lies in a
        // float area.
        if (updateenumindex != null) {
            PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getF7SelectRow(), getF7SelectCol());
            if (ps != null) {
                FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
                controlFloatStyle(numbers, FloatLogicImpl.getRangeForF7Back(getSpreadModel(), getSpreadSelector(), result));
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
            }
        }
    }

    /**
     * The client returns the spread JSON through invokeAction, which calls
     * saveSpreadJsonAfterCalculate.
     */
    public void invokeSaveSpreadJsonAfterCalculate() {
        Map<String, String> params = new HashMap<>(3);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "saveSpreadJsonAfterCalculate");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void saveSpreadJsonAfterCalculate(String json) {

        DynamicObject record = null;
        // An existing report record is looked up only when it will be referenced. Otherwise null
        // is passed and the save works without it.
        if(willBeReferenceReportRecord()){
            record = queryReportRecord(commonFilterMap());
        }

        saveReportRecord(json, record);

        isCacheSpreadModel = true;

        // Both hide settings default to false, so these areas stay visible unless the application
        // model turns them on.
        if (TemplateFloatUtil.isTrue("isHideText", false, this.getApplicationType(), String.valueOf(this.getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_txtfloat", getClientViewProxy(),false);
        }
        if (TemplateFloatUtil.isTrue("isHideNullOrZero", false, this.getApplicationType(), String.valueOf(this.getModelId()))) {
            FloatLogicImpl.hideArea(getSpreadModel(), "bar_nullzerofloat", getClientViewProxy(),false);
        }

    }

    static {
        // Status codes gathered once at class load and shared by every instance through the public
        // static list.
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.OnlyReadTemplate.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.LockInTemplateStyle.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.PermissionControl.getCode());
        lockTypes.add(BizStatusAccessFactory.StatusCodeEnum.InitPeriodControl.getCode());
    }

    /**
     * Builds the lock key from the entity, template id, scenario, year, period and currency
     * numbers joined by commas, for example "ORG1,1001,ACT,FY1,M01,CNY". A missing dimension in
     * the map throws a NullPointerException on toString.
     */
    private String getMutexKey() {
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        String org = map.get(DimTypesEnum.ENTITY).toString();
        String template = String.valueOf(getTemplateId());
        String scenario = map.get(DimTypesEnum.SCENARIO).toString();
        String year = map.get(DimTypesEnum.YEAR).toString();
        String period = map.get(DimTypesEnum.PERIOD).toString();
        String currency = map.get(DimTypesEnum.CURRENCY).toString();
        // "EC" is replaced by the entity's own currency number, so a report opened with EC and one
        // opened with that explicit currency produce the same key.
        if ("EC".equals(currency)) {
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()), year,
                Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
            currency = memberTree.getString("currency.number");
        }
        return String.format("%s,%s,%s,%s,%s,%s", org, template, scenario, year, period, currency);
    }

    protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
        if (appCacheMutexRequestService == null) {
            appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), getMutexCacheKey());
        }
        return appCacheMutexRequestService;
    }

    /**
     * Releases the previously held key before requesting the new one, so switching dimensions does
     * not leave the old combination held by this page.
     */
    protected void mutexControl() {
        if (isView()) {
            return;
        }
        if (!this.isNeedMutexLock()) {
            return;
        }
        releaseOldMutexLock();

        String mutexKey = getMutexKey();
        boolean success = getAppCacheMutexRequestService().requestMutex(mutexKey);
        lockToolbar(success);
        // Recorded even when the request failed, so the next release targets the key of the latest
        // request.
        this.setLocalMutexKey(mutexKey);
    }

    /**
     * Keyed by page id plus template number in the main view's page cache, so each report page and
     * template pair keeps its own last key.
     */
    protected void setLocalMutexKey(String mutexKey) {
        getView().getMainView().getPageCache().put(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY, mutexKey);
    }

    protected String getLocalMutexKey() {
        return getView().getMainView().getPageCache().get(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
    }

    protected boolean isSortByEntity() {
        return false;
    }

    /**
     * All three must hold: global parameter P001 on, a non-empty "mutexisolation" custom param,
     * and a main view to hold the page cache.
     */
    protected boolean isNeedMutexLock() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            return false;
        }
        if (StringUtils.isEmpty(this.getMutexCacheKey())) {
            return false;
        }
        return !ObjectUtils.isEmpty(this.getView().getMainView());
    }

    protected void releaseOldMutexLock() {
        if (!isNeedMutexLock())
            return;

        // On the first call no key has been stored yet, so the stored value passed here can be
        // null.
        getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(), true);
    }

    /**
     * Asks for confirmation only when the app-cache lock map already contains the current key. The
     * answer is handled by the confirm callback with id "forceReleaseMutex".
     */
    public void forceReleaseMutex() {
        if (!isNeedMutexLock())
            return;
        @SuppressWarnings("unchecked")
        Map<String, String> mutexCache = (Map<String, String>) AppCacheServiceHelper.get(this.getMutexCacheKey(), Map.class);
        boolean isOccupied = mutexCache != null && mutexCache.containsKey(this.getMutexKey());
        if (isOccupied) {
            getView().showConfirm(
                ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]), "", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
        }
    }

    protected String getMutexCacheKey() {
        return (String) this.getView().getFormShowParameter().getCustomParam("mutexisolation");
    }

    /**
     * 锁定工具栏按钮，由子类实现
     *
     * @param success 是否成功获取互斥锁
     */
    protected void lockToolbar(boolean success) {

    }

    /**
     * Frees this page's lock when the page is released, so the combination does not stay held
     * after close.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        this.releaseOldMutexLock();
    }

    @Override
    public void initialize() {
        super.initialize();
        this.bindCtrlMapping();
        // Created after super.initialize(), once the page cache is available.
        this.cacheService = new ReportCacheService(this.getPageCache());
    }

    /**
     * CHK_MARK_CELL holds "row@col", for example "5@3". The tag is cleared unless the given cell
     * is that same position, and a null cell always clears it.
     */
    private void clearCellMark4Chk(Cell cell) {
        if (getPageCache().get(CHK_MARK_CELL) != null) {
            String[] split = getPageCache().get(CHK_MARK_CELL).split("@");
            int row = Integer.parseInt(split[0]);
            int col = Integer.parseInt(split[1]);
            if (cell == null || cell.getRow() != row || cell.getCol() != col) {
                List<Map<String, Object>> markRedPoints = Collections.singletonList(TemplateExtDataAreaUtil.packedCellMap4AllPoint(row, col, false));
                SpreadClientInvoker.invokeMethod(getView().getService(IClientViewProxy.class), "setCellTag", "report", markRedPoints);
                getPageCache().remove(CHK_MARK_CELL);
            } else {
                return;
            }
        }
    }

    protected boolean isCsl() {
        return false;
    }

    protected boolean isCSTE() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            return "cste".equals(type.toString());
        }
        else {
            return false;
        }
    }

    /**
     * "cste" is always normal, "rpt" only for a leaf entity, and anything else, including no
     * param, is not.
     */
    protected boolean isNormal() {
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if (type != null) {
            if ("cste".equals(type.toString())) {
                return true;
            }
            else if ("rpt".equals(type.toString())) {
                return isLeafNodeOfEntity();
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * 仅查看模式
     */
    protected boolean isView() {
		// Compared as a string, so only a value whose text is exactly "true" enables view-only
		// mode.
		return  "true".equals(getView().getFormShowParameter().getCustomParam("isonlyquery"));
	}

    /**
     * 是否是数据来源场景
     */
    protected boolean isSource() {
        // Presence alone decides; any non-null value counts.
        return getFormCustomParam("issource") != null;
    }

    protected boolean isNewTab() {
        // Presence alone decides; any non-null value counts.
        return getFormCustomParam("isewtap") != null;
    }

    protected boolean isCWPPortProcess() {
        // Memoised in ThreadCache under a fixed key, so repeated calls in the same thread reuse
        // the first result even if the filter changes. Adjust mode passes a null org.
        boolean cwpComb = ThreadCache.get("isCWPPortProcess", () -> {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            String audittrail = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
            String org = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            return LockSheetLogic.checkCWP(getModelId(), process, audittrail, isAdjust() ? null : org);
        });
        // True either from the CWP check or when the form itself is bcm_cwpportproces.
        return cwpComb || "bcm_cwpportproces".equals(getView().getFormShowParameter().getFormId());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "toolbarap1");
        addClickListeners("taskcomplete", "taskcancelcomplete");
        // Show more/less buttons are wired only in the new display style.
        if (isNewDisplayStyle()) {
            addClickListeners(SHOW_MORE, SHOW_LESS);
        }
        Tab reporttab = this.getControl(REPORT_TAB);

        // Forms without a report tab control skip tab selection handling.
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::reportTabSelected);
        }
        this.initSpreadListener();

    }

    /**
     * Before-handlers can cancel an action. Row and column add/remove pass checkRowColCanDeal
     * first and reach invokeAddOrRemove only if not cancelled.
     */
    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> invokeUpdateFormula(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> beforeUpdateMultiValue(e));
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, e -> beforeUpdateValue(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, e -> checkRowColCanDeal(e));
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, e -> checkRowColCanDeal(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> afterUpdateValue(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> afterUpdateMultiValue(e));
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::invokeCellSelect);
    }

    /**
     * Skips the work when there is no entity or no report tab is selected. The cell is taken from
     * the selection's start row and column.
     */
    protected void invokeCellSelect(NotifyEvent e) {
        if (noEntity()) {
            return;
        }
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
            return;
        }
        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        setReportStausBar(e);
        // The note check runs only for cells without the "needseq" marker.
        if (cell.getUserObject("needseq") == null) {
            chkNote(e);
        }
        checkAndSendMsgToAnalysisHelper();
    }

    /**
     * Locked data-domain cells reject a formula: the client cell's formula is reset to null and
     * the event is cancelled, so the later float-area step and any after-handlers are skipped.
     * setModified(true) at the end still runs in that case.
     */
    protected void invokeUpdateFormula(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        Object locked = cell.getUserObject().get("locked");
        if (cell.isMdDataDomain() && cell.getUserObject().containsKey("locked") && locked != null
            && Boolean.parseBoolean(locked.toString())) {
            getView().showTipNotification(
                ResManager.loadKDString("数据填报区域不可设置公式！", "AbstractMultiReportPlugin_2", "fi-bcm-formplugin", new Object[0]));
            Map<String, Object> formula = new HashMap<>(3);
            formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
            formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
            formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", Lists.newArrayList(formula));
            e.setCancel(true);
        }
        // 浮动区域首行（列）单元格的公式变更时，清除该行（列）整段的公式
        if (!e.isCancel() && e.getParam() == null) {
            SpreadManager spreadModel = getSpreadModel();
            PositionInfo posInfo = spreadModel.getInAreaPositionByRow(cell.getRow(), cell.getCol());
            if (posInfo != null) {
                BasePointInfo baseInfo = posInfo.getBasePoint(cell);
                if (baseInfo != null) {
                    RangeModel rangeModel = new RangeModel(baseInfo.getDynaRange());
                    boolean directHoriz = baseInfo.isDirectHoriz();
                    boolean isFirstIndex = directHoriz ? rangeModel.getX_start() == cell.getCol()
                        : rangeModel.getY_start() == cell.getRow();
                    int index = directHoriz ? cell.getRow() : cell.getCol();
                    if (isFirstIndex) {
                        Map<Integer, String> originFormulaByCellPosition = baseInfo.getOriginFormulaByCellPosition();
                        originFormulaByCellPosition.remove(index);
                        int startIndex = directHoriz ? rangeModel.getX_start() : rangeModel.getY_start();
                        int endIndex = directHoriz ? rangeModel.getX_end() : rangeModel.getY_end();
                        RangeModel loopRange = directHoriz ? new RangeModel(startIndex, endIndex, index, index)
                            : new RangeModel(index, index, startIndex, endIndex);
                        List<Map<String, Object>> features = new ArrayList<>(16);
                        // Each cleared cell is nulled in the server model and also queued for the
                        // client, so both sides stay in step after the single
                        // invokeSetFormulaMethod call.
                        spreadModel.getBook().getSheet(0).iteratorRangeCells(loopRange, c -> {
                            c.setFormula(null);
                            Map<String, Object> cellFormula = new HashMap<>(3);
                            cellFormula.put(SpreadProperties.SetFormulaMethod.R.k(), c.getRow());
                            cellFormula.put(SpreadProperties.SetFormulaMethod.C.k(), c.getCol());
                            cellFormula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                            features.add(cellFormula);
                        });
                        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report", features);
                    }
                }
            }
        }
        setModified(true);
    }

    /**
     * Gathers member numbers from changed cells outside the data domain, ignoring those whose
     * formula is Excel-only.
     */
    protected void afterUpdateMultiValue(NotifyEvent e) {
        List<String> numbers = new ArrayList<>(16);
        getEffectiveSheet().iteratorCells(c -> {
            if (!c.isMdDataDomain() && c.isChangeVal()
                && (!c.hasFormula() || !TempFormulaUtil.checkIsOnlyExcel(c.getFormula()))
                && c.getMemberFromUserObject() != null) {
                for (IDimMember m : c.getMemberFromUserObject()) {
                    if (m != null) {
                        numbers.add(m.getNumber());
                    }
                }
            }
        });
        // Float styling applies only when the template saves by dimension, a float position exists
        // and at least one member was collected.
        if (getTemplateModel().isSaveByDim()
            && getSpreadModel().getAreaManager().getPostionInfoSet().stream().anyMatch(ps -> ps.isFloatPosition())
            && !numbers.isEmpty()) {
            List<LinkedHashMap<String, Object>> linkedHashMaps = ((SpreadPostDataInfo) e.getSource()).getValues();
            List<RangeModel> rs = FloatLogicImpl.getRangeByCommands(getSpreadModel(),
                linkedHashMaps.stream().collect(Collectors.toList()));
            // Ranges are collected into a set first, so a range hit by several commands is styled
            // once.
            for (RangeModel rangeModel : rs.stream().collect(Collectors.toSet())) {
                controlFloatStyle(numbers, rangeModel);
            }
        }
    }


	/**
	 * Assigns each operated row or column to the base point whose dynamic range contains it, and
	 * removes it from operationdata as it goes, so the caller's list is changed and an index goes
	 * only to the first base point in iteration order that holds it. Whatever is left at the end
	 * goes into a last entry with null position and base point, and that entry shares the same
	 * list. The result is kept in ThreadCache so adjustPositonInfo can reuse it in the same
	 * thread.
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct,List<Integer> operationdata,AskExcuteInfo excuteinfo){
		List<MatchBaseInfo> matchbaseinfos = new ArrayList<MatchBaseInfo>();
		// 1. matching operation data with position's basepoint;
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position-> {
			position.getBasePoints().forEach(basepoint->{
				MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position,basepoint,new ArrayList<>());
				RangeModel rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
				Iterator<Integer> dataiterator = operationdata.iterator();
				while (dataiterator.hasNext())
				{
					Integer data1 = dataiterator.next();
					// direct selects the X range, otherwise the Y range. The single-line flag is
					// only set while there is still data left to scan.
					if(direct){
						if(data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end()) {
							matchbaseinfo.getRowOrcols().add(data1);
							dataiterator.remove();
						}
						if(rangemodel1.getX_start() == rangemodel1.getX_end()) matchbaseinfo.setOnlyOneRowCol(true);
					}else{
						if(data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end()) {
							matchbaseinfo.getRowOrcols().add(data1);
							dataiterator.remove();
						}
						if(rangemodel1.getY_start() == rangemodel1.getY_end()) matchbaseinfo.setOnlyOneRowCol(true);
					}

				}
				if(!matchbaseinfo.getRowOrcols().isEmpty()) matchbaseinfos.add(matchbaseinfo);

				// Batch positions are tested against every base point and never removed, so one
				// batch position can match several base points.
				for (AskExcuteInfo.BatchOperateInfo opInfo : excuteinfo.getBatchOperationData()){
					MatchBaseInfo batchOpMatchbaseinfo = new MatchBaseInfo(position,basepoint,new ArrayList<>());
					rangemodel1 = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
					Integer data1 = opInfo.getOprtPosition();
					if(direct){
						if(data1 >= rangemodel1.getX_start() && data1 <= rangemodel1.getX_end())
							batchOpMatchbaseinfo.getRowOrcols().add(data1);
						if(rangemodel1.getX_start() == rangemodel1.getX_end()) batchOpMatchbaseinfo.setOnlyOneRowCol(true);
					}else{
						if(data1 >= rangemodel1.getY_start() && data1 <= rangemodel1.getY_end())
							batchOpMatchbaseinfo.getRowOrcols().add(data1);
						if(rangemodel1.getY_start() == rangemodel1.getY_end()) batchOpMatchbaseinfo.setOnlyOneRowCol(true);
					}
					if(!batchOpMatchbaseinfo.getRowOrcols().isEmpty()) matchbaseinfos.add(batchOpMatchbaseinfo);
				}
			});

			// 2. deal with extended positions.
			if(position.getExtendInfo() != null){
				// Extended positions always test the Y range, whatever the direction, and are
				// added even when nothing matched.
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
				MatchBaseInfo matchBaseInfo = new MatchBaseInfo(position,new ArrayList<>());
				Iterator<Integer> it = operationdata.iterator();
				while (it.hasNext()){
					Integer data = it.next();
					if(data >= rangemodel.getY_start() && data <= rangemodel.getY_end()){
						matchBaseInfo.getRowOrcols().add(data);
						it.remove();
					}
					if(rangemodel.getY_start() == rangemodel.getY_end())matchBaseInfo.setOnlyOneRowCol(true);
				}
				matchbaseinfos.add(matchBaseInfo);
			}
		});
		// 3. deal with the remaining data in no position.
		matchbaseinfos.add(new MatchBaseInfo(null,null,operationdata));
		ThreadCache.put("matchbaseinfowithrowcol",matchbaseinfos);
		return matchbaseinfos;
	}

	/**
	 * Uses the first base point of the first float position only, and returns null when there is
	 * no float position, so callers must not unbox the result directly.
	 */
	private Boolean isDirectHoriz(){
		for (PositionInfo position : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(position.isFloatPosition()){
				return position.getBasePoints().get(0).isDirectHoriz();
			}
		}
		return null;
	}

	/**
	 * @param selrows
	 * @return whether any of the rows or cols lies in a float area
	 */
	private boolean isClickOnFloatArea(List<Integer> selrows){
		// The holder object lets the lambdas set the result. Horizontal base points test the X
		// range and vertical ones test the Y range. A hit only ends the scan of the current base
		// point; the other base points are still checked.
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
			position.getBasePoints().forEach(basepoint->{
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
				//check if it's horiz
				if(basepoint.isDirectHoriz()){
					for (Integer it : selrows) {
						if(it >= rangemodel.getX_start() && it <= rangemodel.getX_end())
						{
							record.ison = true;
							return;
						}
					}
				}else{
					//check if it's vertical
					for (Integer it : selrows) {
						if(it >= rangemodel.getY_start() && it <= rangemodel.getY_end())
						{
							record.ison = true;
							break;
						}
					}
				}
			});

		});
		return record.ison;
	}

	/**
	 * Only extended positions are tested, always against the Y range of the whole area.
	 */
	private boolean isInExtAreaRecord(List<Integer> selrows){
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
			if(position.getExtendInfo() == null) return;
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			for (Integer it : selrows) {
				if(it >= rangemodel.getY_start() && it <= rangemodel.getY_end())
				{
					record.ison = true;
					break;
				}
			}
		});
		return record.ison;
	}

	/**
	 * Fixed areas are the positions that are neither extended nor float.
	 */
	private boolean isInFixAreaRecord(List<Integer> selrows){
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position ->{
			if(position.getExtendInfo() != null || position.isFloatPosition()) return;
			RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
			for (Integer it : selrows) {
				if(it >= rangemodel.getY_start() && it <= rangemodel.getY_end())
				{
					record.ison = true;
					break;
				}
			}
		});
		return record.ison;
	}

	private void returndatatoView(AskExcuteInfo excuteinfo)
	{
		SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(), "report", excuteinfo);
	}

	public void adjustPositonInfo(AskExcuteInfo excuteinfo){
		// The match list is built once per thread and reused; it is removed at the end so the next
		// operation builds a fresh one. Operation 1 is treated as horizontal.
		List<MatchBaseInfo> matchbaseinfos = ThreadCache.get("matchbaseinfowithrowcol", ()-> {
			boolean isdirectHoriz = excuteinfo.getOperation() == 1;
			return this.matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
		});

		//mark positions before adjusting ranges
		matchbaseinfos.forEach(matchbaseinfo->{
			// Marks are applied with false at the old ranges before they move, then applied again
			// with true once the ranges have been adjusted.
			BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
			if(null != currentbasepositinfo) {
				MarkSpecialCell.markSpecialCells(currentbasepositinfo,false,getView(),"report");
			}
		});

		for(PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
			if(posInfo.getExtendInfo() != null) MarkSpecialCell.markSpecialCells(posInfo,false, getView(), "report");
		}

		this.returndatatoView(excuteinfo);
		// Deletes shrink ranges and inserts grow them. Each single index shifts by 1 and each
		// batch entry by its size; for example, deleting a batch of 3 gives a delta of -3.
		final boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL|| excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW ? true: false;
		//model and cache part,adjust actual range
		excuteinfo.getOperationdata().forEach(dealdata ->{
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata,excuteinfo.getOperation(),deleteOrAdd? -1:1);
			adjust.setCheck(excuteinfo.isCheck());
			adjust.setRev(excuteinfo.isRev());
			// Every position receives every event, so a range after the operation point is shifted
			// even when it did not match.
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->pos.adjustRange(adjust));
		});
		excuteinfo.getBatchOperationData().forEach(dealdata ->{
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(),excuteinfo.getOperation(),dealdata.getSize()  * (deleteOrAdd? -1:1));
			adjust.setCheck(excuteinfo.isCheck());
			adjust.setRev(excuteinfo.isRev());
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->pos.adjustRange(adjust));
		});

		//mark position
		matchbaseinfos.forEach(matchbaseinfo->{
			BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
			if(null != currentbasepositinfo) {
				// F7 cells are only set up after inserts.
				if(!deleteOrAdd) setF7CellByBaseInfo(currentbasepositinfo);
				MarkSpecialCell.markSpecialCells(currentbasepositinfo,true,getView(),"report");
			}
		});

		for(PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()){
			if(posInfo.getExtendInfo() != null) MarkSpecialCell.markSpecialCells(posInfo,true, getView(), "report");
		}
		findPositionOfUnit(excuteinfo.getOperation() +1);
		
		//处理对应行列中公式除了动态行列的单元格锁定不可编辑
		ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(),"report",getView());
		viewHandle.lockExtSourceCols(getSpreadModel());
		
		//处理设置公式的行列扩展问题
		List<Tuple<Integer, PositionInfo, Integer>> opIndex2Poss
				= extendsInsertRowColInfo(excuteinfo.getMethod(), excuteinfo.getOperationdata());
		invokeExtendInsertRowCol(RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod()
				|| RowColExcuteEnum.DELETECOL == excuteinfo.getMethod(), opIndex2Poss);

		ThreadCache.remove("matchbaseinfowithrowcol");
	}


	/**
	 * Only non-empty row or column inserts give results; every other case returns an empty list.
	 * Each tuple holds the locked column (or row), its area, and the insert index used as a key.
	 * Keys that lie outside every area are skipped.
	 */
	private List<Tuple<Integer, PositionInfo, Integer>> extendsInsertRowColInfo(RowColExcuteEnum extuteInfo, List<Integer> operatedatas) {
		List<Tuple<Integer, PositionInfo, Integer>> opIndex2Pos = new ArrayList<>(16);
		if (extuteInfo == RowColExcuteEnum.INSERTROW && !operatedatas.isEmpty()) {
			//计算连续的行索引
			Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);

			//获取对应的区域
			Map<Integer, PositionInfo> row2Pos = getSpreadModel().getInAreaPosition(index2Sum.keySet());

			for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
				PositionInfo pos = row2Pos.get(entry.getKey());
				if (pos == null) continue;
				//计算实际的区
				RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos,entry.getKey(), true);
				Set<Integer> lockedCols = new HashSet<>(16);
				for (int i = rangeModel.getY_start(); i <= rangeModel.getY_end(); i++) {
					// A cell counts as locked only when its "locked" user object is true; missing
					// values default to false.
					lockedCols.addAll(getEffectiveSheet().getRow(i).stream().filter(c ->
							c.getUserObject() != null && c.getUserObject("locked", false)
					).map(c -> c.getCol()).collect(Collectors.toSet()));
				}

				for (Integer lockedCol : lockedCols) {
					//区域，插入的索引
					opIndex2Pos.add(Tuple.create(lockedCol, pos, entry.getKey()));
				}
			}
			return opIndex2Pos;
		} else if (extuteInfo == RowColExcuteEnum.INSERTCOL && !operatedatas.isEmpty()) {
			Map<Integer, Integer> index2Sum = ExcutorAdjustHelper.getContinuousRow2Sum(operatedatas);

			Map<Integer, PositionInfo> col2Pos = getSpreadModel().getInAreaPosition(index2Sum.keySet());

			for (Map.Entry<Integer, Integer> entry : index2Sum.entrySet()) {
				PositionInfo pos = col2Pos.get(entry.getKey());
				if (pos == null) continue;
				//计算实际的区
				RangeModel rangeModel = AutoFloatUtil.getFloatRangeModel(pos, entry.getKey(),false);
				Set<Integer> lockedRows = new HashSet<>(16);
				for (int i = rangeModel.getX_start(); i <= rangeModel.getX_end(); i++) {
					lockedRows.addAll(getEffectiveSheet().getCol(i).stream().filter(c ->
							c.getUserObject() != null && c.getUserObject("locked", false)
					).map(c -> c.getRow()).collect(Collectors.toSet()));
				}

				for (Integer lockedRow : lockedRows) {
					//区域，插入的索引
					opIndex2Pos.add(Tuple.create(lockedRow, pos, entry.getKey()));
				}
			}
			return opIndex2Pos;
		} else {
			return Lists.newArrayList();
		}
	}

	/**
	 * Asks the client for all formulas on sheet 0. The reply comes back through invokeAction into
	 * updateFormula.
	 */
	protected void updateFrontFormulaToData(){
		Map<String, String> params = new HashMap<>(4);
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(),"0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(),"all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(),"invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(),"updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "report", params);
	}

	/**
	 * Input that is not a string, or is empty, is ignored. The payload is a compressed JSON array
	 * of row, column and formula entries, all written to sheet 0 before the model is cached once.
	 * fastjson returns 0 for a missing row or column.
	 */
	public void updateFormula(Object formulaJson) {
		if(formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
			JSONArray objArray = JSONObject.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
			Sheet sheet = getSpreadModel().getBook().getSheet(0);
			for(int i = 0; i< objArray.size(); ++i) {
				JSONObject json = objArray.getJSONObject(i);
				int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
				int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
				String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
				sheet.getCell(r, c).setFormula(f);
			}
			this.cacheSpreadModel();
		}
	}

	/**
	 * For each deleted index this collects one member per dimension: from the non-floated inner
	 * lines, from the cross cells except the offset line, from the seq object, and from the fixed
	 * members. A later source overwrites an earlier one for the same dimension, and the map
	 * carries over from one index to the next.
	 */
	private void deleteOlapData(MatchBaseInfo matchbaseinfo)
	{
		PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
		RangeModel posRangeModel = new RangeModel(currentpositinfo.getAreaRange());
		Map<String,String> mem2dim = new HashMap<>(16);
		matchbaseinfo.getRowOrcols().forEach(val->{
			int offset =-1;
			for(BasePointInnerLineInfo lineinfo:currentbasepositinfo.getBasePointInnerLineInfo()){
				if(lineinfo.isFloated()==false){
					// Only the offset of the last non-floated line is kept.
					offset = lineinfo.getOffset();
					mem2dim.put(lineinfo.getDynaMembScopes().get(0).getMember().getDimension().getNumber(), lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
				}
			}
			RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
			int direct = currentbasepositinfo.getDirect();
			Cell seqCell = null;
			// Direct 1 means the base point spans rows, and val is a column.
			if(direct==1){
				seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
				for(int i = basepoint.getY_start();i<=basepoint.getY_end();i++){
					if(i!=basepoint.getY_start()+offset){
						if(this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject()!=null)
							this.getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject().forEach(e->{
								mem2dim.put(e.getDimension().getNumber(), e.getNumber());
							});
					}
				}
			}else{
				seqCell = this.getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
				for(int i = basepoint.getX_start();i<=basepoint.getX_end();i++){
					if(i!=basepoint.getX_start()+offset){
						if(this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject()!=null)
							this.getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject().forEach(e->{
								mem2dim.put(e.getDimension().getNumber(), e.getNumber());
							});
					}
				}
			}
			if(seqCell!=null&&seqCell.getUserObject("seqobject")!=null){
				DimMember seqmem = (DimMember)seqCell.getUserObject("seqobject");
				mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
			}
			// The fixed member map is copied so that filterIllegalData does not alter the base
			// point's own map.
			Map<Integer, List<IDimMember>> memberposition = new HashMap<>(MapUtils.isNotEmpty(currentbasepositinfo.getFixMemberPosition())? currentbasepositinfo.getFixMemberPosition() : new HashMap<>(16));

			TemplateFloatUtil.filterIllegalData(memberposition);

			memberposition.forEach((key,value)->{
				value.forEach(member->{
					mem2dim.put(member.getDimension().getNumber(), member.getNumber());
				});
				PositionInfo ps = this.getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
				// A delete value is only recorded once every row and column dimension has a
				// member, and none of the resulting members is null.
				if (this.getColAndRowNum() == mem2dim.size() ) {
					List<String> newmems = FloatLogicImpl.sortMemByDim(this.getSpreadModel(), mem2dim, ps);
					Cell cell = this.getEffectiveSheet().getCell(direct == 1? posRangeModel.getY_start()+key:val
							,direct == 1?val :posRangeModel.getX_start()+key);
					newmems = myCompanyRedirect(ps, cell, this.getSpreadModel(), newmems, true);
					if (!newmems.stream().anyMatch(e->e == null))
						this.getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null, false);
				}
			});

		});
	}

	/**
	 * Counts the dimensions of the first area range entry only.
	 */
	private int getColAndRowNum() {
		return this.getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size()
				+ this.getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
	}

    /**
     * 切换页签显示
     */
    protected void reportTabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Cached before branching, so the target tab key is still available when the switch is
        // deferred behind the save confirmation.
        this.getPageCache().put("tabkey_selected", tabKey);
        //如果可以自动保存
        if (needAutoSave() && !checkPeriodCanNotSave() && isHasPerm() && !isWorkPaperTemplate()) {
            // On this path the tab is neither switched nor reloaded here. That happens after the
            // "change_confirm" answer.
            this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
        } else {
            // Stores the selected cell on the outgoing tab before switching, so that tab keeps its
            // selection.
            if (this.getSpreadSelector(false) != null && this.getCurrentReportTabInfo() != null) {
                this.getCurrentReportTabInfo().setSelectCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
            }
            switchTab(tabKey);
            this.showTipsUpdateTemplate();
            this.loadReport();
        }
    }

    public boolean isHasPerm(){
         int isHasPerm = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo("cm").getId(), "bcm_report_list", "4715a0df000000ac");
         // Only a result of 1 counts as permitted.
         return isHasPerm == 1;
    }

    @Override
    protected void setFloatF7Cell() {
        // The float direction is cached once, from the first base point found. Later base points
        // do not overwrite it.
        boolean hasCache = false;
        for(PositionInfo positionInfo: getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
                continue;
            }
            for(BasePointInfo basePointInfo: positionInfo.getBasePoints()) {
                //遍历动态区域，设置F7单元格
                this.setF7CellByBaseInfo(basePointInfo);
                if (!hasCache) {
                    FloatLogicImpl.cacheFloatType(getPageCache(), basePointInfo.isDirectHoriz());
                    hasCache = true;
                }
            }
        }
    }

    private void setF7CellByBaseInfo(BasePointInfo basePointInfo) {
        // Offsets already handled in this float area. The first inner line at an offset gets F7
        // type 0 (typing allowed) and later lines at the same offset get type 1 (enum only). For
        // example, offsets 2, 2, 3 give types 0, 1, 0.
        List<Integer> loca = new ArrayList<>();
        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
            // An offset of -1 is skipped without being recorded, so it never affects the type of
            // other lines.
            if (basePointInnerLineInfo.getOffset() == -1) {
                continue;
            }
            //f7 type： 0-输入框输入放 1不可输入只能枚举
            int f7type = loca.contains(basePointInnerLineInfo.getOffset()) ? 1 : 0;
            //如果有参数，全部不支持输入
            if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                f7type = 1;
            }

            // The offset is recorded before the empty-range check. A line whose range comes back
            // empty still turns later lines at the same offset into type 1.
            loca.add(basePointInnerLineInfo.getOffset());
            String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
            if (innerLineRange.isEmpty()) {
                continue;
            }
            // For a range such as "A3:D3", the first part "A3" is passed as the start cell.
            String[] innerLineRangeArr = innerLineRange.split(":");
            TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
        }

    }


    @Override
    protected void enableControl() {
        // The report is locked only when a bp number exists that is not "CSTE", the report is not
        // csl, and the entity is not a leaf.
        boolean exitButNotisCSTE = false;
        String bpnumber = FloatLogicImpl.getBpNumber(getSpreadModel());
        if(bpnumber != null && !"CSTE".equals(bpnumber)) {
            exitButNotisCSTE = true;
        }
        List<Map<String, Object>> cells = new ArrayList<>();
        // A single range from (0, 0) covering the sheet's maximum row and column counts, i.e. the
        // whole sheet.
        Map<String, Object> cell = new HashMap<>(4);
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), getEffectiveSheet().getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());
        cells.add(cell);

        if (!this.isCsl() && exitButNotisCSTE &&  !isLeafNodeOfEntity()) {
            setRPTEnable(false, new String[]{"btn_save"});
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "report", cells);
        } else {
            setRPTEnable(true, new String[]{"btn_save"});
            SpreadClientInvoker.invokeUnLockCellMethod(getClientViewProxy(), "report", cells);
        }

    }


    /**
     * 浮动维度枚举
     */
    @Override
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        // The period check runs before the permission check. Each one stops the click after
        // showing its tip.
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkChangeFloatF7ByPerm(cell)) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Looked up before the extended-float check but used only after it. Extended float columns
        // take precedence over inner-line float settings.
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);

        if (showExtFloatF7(row, col)) {
            return;
        }

        if (innerInfo == null || innerInfo.length == 0) {
            return;
        }
        // With a single float dimension, its member F7 opens directly instead of the
        // multi-dimension selection form.
        if (innerInfo.length == 1) {
            //只有一个，不需要弹出多选界面
            QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
            this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
            QFilter filter = null;
            try {
                filter = TemplateFloatUtil.getFilterByInnerInfo(innerInfo[0], getTemplateModel().getModelId(),dimObj.getLong("id"));
            } catch (Exception e) {
                getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0])
                        , getTemplateModel().getName(), e.getMessage() ));
                return;
            }
            // When the float setting gives no filter, every member of the dimension is offered.
            if(filter==null){
                filter =new QFilter("dimension", "=", dimObj.get("id"));
            }
            ItemClassEdit bsEdit0 = (ItemClassEdit)this.getControl("spreadf7");
            SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
            bsEdit.setQFilter(filter);
            bsEdit.addBeforeF7SelectListener(this);
            bsEdit.click();
        } else {
            // With several float dimensions, a modal form is opened. Its result comes back through
            // the "cellF7" close callback.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_template_membsetlist");
            formShowParameter.setParentPageId(getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            PositionInfo e = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
            formShowParameter.setCustomParam("areaRange", e.getAreaRange());
            formShowParameter.setCustomParam("originalarearange", e.getOriginalAreaRange());
            Map<String, Long> dimMemberMap =  TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), getModelId());
            if (dimMemberMap != null) {
                formShowParameter.setCustomParam("ids", ObjectSerialUtil.toByteSerialized(dimMemberMap));
            }
            //判断行：true；列：false
            boolean isRowDim = e.getBasePoints().get(0).getDirect() != 1;
            if (isRowDim) {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
            } else {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
            }
            formShowParameter.setCustomParam("isRowDim", isRowDim);
            formShowParameter.setCustomParam("isFloat", "true");
            String[] nums = new String[innerInfo.length];
            for (int i = 0; i < nums.length; i++) {
                nums[i] = innerInfo[i].getDimension().getNumber();
            }
            formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums));
            formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
            formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo));
            CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }


    private boolean showExtFloatF7(int row, int col) {
        //先判断是否是浮动维度
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
        // Returns false only when the cell is not in an extended float column of this area. True
        // means the click was handled, including when an error tip was shown.
        if (posInfo == null || posInfo.getExtendInfo() == null) return false;
        String dimNumber = getExtColNumber(row, col);
        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(dimNumber)) {
                QFilter numberFilter = new QFilter("number", "=", dimNumber);
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
                this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
                QFilter filter = null;
                try{
                    filter =  TemplateFloatUtil.getFloatQFilter(getTemplateModel().getModelId(),dimObj.getLong("id"),
                            floatdim.getDynaMembScopes(), dimNumber);
                    // With no dynamic member scopes, a fixed member restricts the filter to that
                    // one member number.
                    if(floatdim.getDynaMembScopes().isEmpty() && floatdim.getMember()!=null){ //如果范围为空，同时有固定成员
                        filter.and(new QFilter("number","=", floatdim.getMember().getNumber()));
                    }
                }catch (Exception e){
                    getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0])
                            , getTemplateModel().getName(), e.getMessage()));
                    return true;
                }
                // A fixed member narrows the list to that member number and also excludes
                // shared-storage members.
                if (filter != null && floatdim.isFixMember()) {
                    filter.and(new QFilter("number", "=",floatdim.getMember().getNumber()));
                    filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                if (filter == null) {
                    filter = new QFilter("dimension", "=", dimObj.get("id"));
                }
                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                bsEdit.setQueryInfo(this.getModelNumber(), dimNumber, floatdim.getDynaMembScopes());
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
                return true;
            }
        }
        return false;
    }

    public String getExtColNumber(int row, int col) {
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
        if (posInfo == null) {
            return "";
        }
        // Uses the top-left cell of the area range.
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        // The header row is the row just above the area's first cell. If the area starts at index
        // 0, that row itself is used, because there is no row above it.
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        String dimNumber = getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();

        return dimNumber;
    }

    /**
     * Returns the column's dimension number only when it is one of the area's float dimensions,
     * otherwise an empty string.
     */
    public String getExtFloatNumber(int row, int col) {
        String dimNum = getExtColNumber(row, col);
        PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(row, col);
        if (posInfo == null) {
            return "";
        }
        if (posInfo.getExtendInfo() != null) {
            List<String> floatDims = posInfo.getExtendInfo().getFloatDimNums();
            if (floatDims.contains(dimNum)) {
                return dimNum;
            }
        }
        return "";
    }

    /**
     * 点击单元格下拉框 加载枚举值
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        // Lookup order: extended float columns first, then inner-line float dimensions, then plain
        // enum values.
        boolean isLookUp = CellEventService.extFloatF7LookUpData(args, this, this.getSpreadModel(), "report", getClientViewProxy());
        if (isLookUp) {
            return;
        }
        //浮动类型维度
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), args.getR(), args.getC());
        if (innerInfo != null && innerInfo.length != 0) {
            // A cell with several float dimensions gets no lookup data here, but it also does not
            // fall through to enum values.
            if (innerInfo.length == 1) {
                CellEventService.setFloatLookUpMembers(args, this, "report", getClientViewProxy(),
                        innerInfo[0].getDimension().getNumber(), innerInfo[0].getDynaMembScopes());
            }
            return;
        }
        Map<String, Object> data = CellEventService.setEnumValues(getModelId(), getSpreadModel(), getPageCache(), args);
        if (MapUtils.isNotEmpty(data)) {
            getClientViewProxy().invokeControlMethod("report", "setLookupData", new Object[]{data});
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。", "AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 设置回单元格
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), arg.getR(), arg.getC());
        //浮动成员的显示方式
        PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), arg.getR(), arg.getC());
        // 0 means no display pattern was found. Otherwise the enum ordinal is shifted by one, so
        // the first pattern constant is sent as 1.
        int ordinal = pattern==null ? 0 : pattern.ordinal()+1;
        if (innerInfo == null || innerInfo.length == 0) {
            Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
            try {
                if (DataTypeEnum.ENUMTP == this.getCellDataType(cell)) {
                    if (cell.setValue(arg.getName())) {
                        this.setModified(true);
                    }
                } else {
                    // A non-numeric name makes the BigDecimal constructor throw
                    // NumberFormatException. That lands in the catch below, where the name is kept
                    // as text.
                    BigDecimal va = new BigDecimal(arg.getName());
                    if (cell.setValue(va)) {
                        this.setModified(true);
                    }
                }
            } catch (Exception e) {
                // On this path setModified is not called. For an extended float column, the chosen
                // item is also passed on as a single selected row through fillF7callBack.
                cell.setValue(arg.getName());
                PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
                if (posInfo != null && posInfo.getExtendInfo() != null) {
                    String dimNumber = getExtColNumber(arg.getR(), arg.getC());
                    for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
                        if (floatdim.getDimension().getNumber().equals(dimNumber)) {
                            ListSelectedRowCollection resulst = new ListSelectedRowCollection();
                            ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
                            selectedRow.setName(arg.getName());
                            selectedRow.setNumber(arg.getNumber());
                            resulst.add(selectedRow);
                            fillF7callBack(false, resulst);
                        }
                    }
                }
            }
            // The cell is flagged as changed on every non-float path, including the failed-parse
            // path.
            cell.setChangeVal(true);
            PositionInfo posInfo = this.getSpreadModel().getInAreaPositionByRow(arg.getR(), arg.getC());
            if (posInfo != null) {
                if (posInfo.getExtendInfo() != null) {
                    String dimNumber = getExtFloatNumber(arg.getR(), arg.getC());
                    if (!StringUtils.isEmpty(dimNumber)) {
                        setSpreadF7ItemBuildUserObject(arg, dimNumber);
                    }
                }
            }
            // The spread model is cached before the new cell value is pushed to the client.
            this.cacheSpreadModel();
            this.invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(arg.getR(), arg.getC(), cell.getValue())));
            return;
        }
        String dimNum = innerInfo[0].getDimension().getNumber();
        // 浮动成员处理
        List<String> numbers = setSpreadF7ItemBuildUserObject(arg, dimNum);
        invokeJsupdateCellValues(arg.getR(), arg.getC(), ordinal);

        PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), arg.getR(), arg.getC());
        // Collects the dependent cells in the float area at the selected row and column that must
        // be cleared after the member changes.
        List<Map<String, Object>> cells = collectNeedToClearCell(
                FloatLogicImpl.isDirectHoriz(this.getPageCache()),
                ps,
                getF7SelectRow(),
                getF7SelectCol(),
                true, true, true);

        if(!cells.isEmpty()){
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", Lists.newArrayList(cells));
        }
        this.setMsgBack2Cell(arg.getR(), arg.getC(), null, false, true);
        // 按浮动方向设置枚举样式
        setEnumStyle(arg, ps);
        RangeModel rangeModel;
        // A horizontal float is identified by column index, a vertical float by row index.
        if(this.isDirectHoriz()){
            rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getC()));
        } else{
            rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getR()));
        }
        controlFloatStyle(numbers, rangeModel);
        // Pushes the accumulated commands first, then caches the updated model.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), commands);
        cacheSpreadModel();
    }

    private List<String> setSpreadF7ItemBuildUserObject(F7ItemFillBackArgs arg, String dimNum) {
        // Member numbers are collected before the cell's members are replaced, so the caller
        // receives the previous members. Null entries are skipped.
        List<String> numbers = new ArrayList<>(16);
        Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        if (memberFromUserObject != null) {
            for(IDimMember m : memberFromUserObject){
                if(m != null){
                    numbers.add(m.getNumber());
                }
            }
        }
        // An empty number means the selection was cleared. The cell loses its members and no
        // dimension is loaded.
        if (StringUtils.isEmpty(arg.getNumber())) {
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
        } else {
            QFilter numberFilter = new QFilter("number", "=", dimNum);
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
            IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
            IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
            // Clearing before adding leaves the cell holding exactly one member.
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
            this.getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }
        return numbers;
    }

    protected void setEnumStyle( F7ItemFillBackArgs arg, PositionInfo ps ) {
        // Horizontal floats pass the column list with no rows, and vertical floats pass the row
        // list with no columns.
        if(FloatLogicImpl.isDirectHoriz(this.getPageCache())){
            EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), null,
                    Collections.singletonList(arg.getC()), ps.getAreaRange());
        }else {
            EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), Collections.singletonList(arg.getR()), null,
                    ps.getAreaRange());
        }
    }



    /**
     * Returns true at once when unCheck is set. Otherwise the check runs only when the template
     * saves by dimension. For each user-defined dimension whose member is fixed in the spread
     * filter, the member is looked up. A non-leaf member, or one with label storage type, shows a
     * tip and returns false. Dimensions with no filter member, or whose member is not found, pass.
     */
    private boolean checkAtUserDefine(boolean unCheck) {
        if (unCheck) {
            return true;
        }
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(this.getModelId());
        if (getTemplateModel().isSaveByDim()) {
            for (String member : userDefines.keySet()) {
                String userDefine = SpreadMemUtil.getMemFromFilter(getSpreadModel(), member);
                if (userDefine != null) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), member, userDefine);
                    if (node != null && (!node.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(node.getStorageType().index))) {
                        this.getView().showTipNotification(ResManager.loadKDString("视点页面维中自定义维度为非明细成员或标签类成员，不允许公式取数！", "AbstractMultiReportPlugin_216", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isAdjust() {
        return false;
    }

    /**
     * 是否在行或者列维度上
     */
    private boolean isOnRowOrColDim(String dimNum) {
        // True when any area range has the dimension on its row or column entries. The number
        // match is exact and case-sensitive.
        return getTemplateModel().getAreaRangeEntries().stream()
                .anyMatch(areaEntry -> areaEntry.getRowDimEntries().stream().anyMatch(rowEntry -> rowEntry.getDimension().getNumber().equals(dimNum)) || areaEntry.getColDimEntries().stream().anyMatch(colEntry -> colEntry.getDimension().getNumber().equals(dimNum)));
    }


    /**
     * 使用原实体类型的克隆作为表单的实体类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Cloning gives the form its own entity type object. The checked clone exception is
        // rethrown unchecked.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

    }

    private Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }


    private void initEntryFieldStyle(FieldAp f7Field) {
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("center");
        f7Field.setLabelWidth(new LocaleString("54px"));
        f7Field.setWidth(new LocaleString("200px"));
        f7Field.setStyle(getDefaultStyle());
    }

    private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
        // 添加维度
        BasedataField basedata = new BasedataField();
        for (BaseEntry e : entries) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setLabelDirection("h");

            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
            initEntryFieldStyle(f7Field);
            // A locked field is locked in new, edit and view states.
            if (locked) {
                f7Field.setLock("new,edit,view");
            }
            f7Field.setWidth(new LocaleString("200px"));
            // The label width is 12px per character of the dimension name, e.g. 4 characters give
            // 48px. This replaces the 54px set by initEntryFieldStyle.
            int labelSize = e.getDimension().getName().length();
            f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField((Field) basedata);
            consumer.accept(f7Field);
        }
    }

    /**
     * Only the first position with a variable dimension is used, and the Set's iteration order
     * decides which one that is. The key size+1 appends after keys 1..n, assuming they are
     * contiguous.
     */
    private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
        // 将第一个变量维度添加为默认显示字段
        Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
        for (PositionInfo positionInfo : infos) {
            if (positionInfo.getVarDimension() != null) {
                defaultDisplayField.put(defaultDisplayField.size() + 1, createVarDim(positionInfo.getVarDimension()));
                break;
            }
        }

    }

    private EntryFieldAp createVarDim(IDimension dimension) {
        String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
        // The page cache holds the member entity of the latest variable dimension built; each call
        // overwrites it.
        this.getPageCache().put("vardimension", memberEntity);
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setQuickAddNew(false);
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dimension.getName()));
        f7Field.setLabelDirection("h");
        f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));
        initEntryFieldStyle(f7Field);
        basedata.setKey(memberEntity);
        basedata.setBaseEntityId(memberEntity);
        f7Field.setField((Field) basedata);
        return f7Field;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Keys ending in "_id" are skipped even when the prefix matches.
        if (checkControlKeyPrefix(this.getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
            //剔除后缀 _id后只能是维度或者成员树
            if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
                // 关联交易对
                BasedataEdit bsEdit = getBosF7(ctrlKey);
                // If the data is modified and the ignore flag is not cached, and autosave is
                // needed, the F7 is cancelled and a save confirm is shown. The flag is then cached
                // so the next open goes through, and that open clears it. If the data is modified
                // but autosave is not needed, the F7 opens without the caption being set.
                bsEdit.addBeforeF7SelectListener(selectEvent -> {
                    if (!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
                        if (needAutoSave()) {
                            this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                            selectEvent.setCancel(true);
                            this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                        }
                    } else {
                        selectEvent.getFormShowParameter().setCaption(this.getDimName(ctrlKey));
                        this.removeCache("isIgnoreChangeSaved");
                    }
                });
                e.setControl(bsEdit);
                return;
            }
            String dimNumber = getDimNumberByCtrlKey(ctrlKey);
            BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
            e.setControl(bsEdit);
        } else if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
            ButtonAp btnMore = new ButtonAp();
            btnMore.setKey(ctrlKey);
            btnMore.setForeColor("#0000ff");
            btnMore.setButtonStyle(1);
            e.setControl(((ControlAp) btnMore).buildRuntimeControl());
        } else if ("shortcut_select".equals(ctrlKey)) {
            ComboEdit combo = new ComboEdit();
            combo.setFieldKey("shortcut_select");
            combo.setKey(ctrlKey);
            combo.setModel(this.getModel());
            combo.setView(this.getView());
            combo.setFieldKey(ctrlKey);
            e.setControl(combo);
        }
    }

    private BasedataEdit getBosF7(String ctrlKey) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(this.getModel());
        bsEdit.setView(this.getView());
        bsEdit.setFieldKey(ctrlKey);
        QFilter qFilter =  new QFilter("model", "=", this.getModelId());
        QFilter  rangeFilter=getAllMemberByRange(ctrlKey);
        qFilter.and(rangeFilter);
        bsEdit.setQFilter(qFilter);
        return bsEdit;
    }

    private String getDimNumberByCtrlKey(String ctrlKey) {
        String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
        // If dimNumber does not match with SysDimensionEnum
        return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
    }

    private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
        // Same save-confirm guard as the intercompany F7: cancel once, cache the flag, and let the
        // next open through.
        if (!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
            if (needAutoSave()) {
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                e.setCancel(true);
                this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
        } else {
            e.getFormShowParameter().setCaption(this.getDimName(ctrlKey));
            this.removeCache("isIgnoreChangeSaved");
        }

        // 给dimId从新赋值
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // 重置基础资料单据的标题
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
        BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        // The dimension is matched by number within the model, ignoring case. If none is found,
        // the F7 keeps its earlier dim id, sequence and entity.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
        }
        // 重置过滤条件
        boolean isVarDimension = this.isVarDimension(ctrlKey);
        // Variable dimensions get a model-only filter, so the range filter and the custom-filter
        // rules below do not apply to them.
        if (isVarDimension) {
            // 自定义一般不带参数过滤
            bdEdit.setQFilter(new QFilter("model", "=", this.getModelId()));
        } else if ("bcm_entitymembertree".equals(ctrlKey)) {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            //判断过滤器是否有组织维度过滤
            boolean isOrgInFilter = false;
            // The check needs an exact match on "Entity" among the filter domain dimensions. A
            // null filter or domain counts as "not in filter".
            if (getSpreadModel().getFilter() != null && getSpreadModel().getFilter().getFilterDomain() != null) {
                for (IDimension dimension : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
                    if ("Entity".equals(dimension.getNumber())) {
                        isOrgInFilter = true;
                    }
                }
            }
            //组织维度没在过滤器上，则取模板分配的组织
            if (!isOrgInFilter) {
                // Without Entity in the filter, choices are limited to the orgs distributed to
                // this template.
                Set<Long> orgIdsByTemplate = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(getTemplateModel().getModelId(), getTemplateId());
                rangeFilter.and("id", "in", orgIdsByTemplate);
            }

            // Exchange-rate members are always excluded. Under CSTE, only members with isleaf '0'
            // remain.
            QFilter dis = rangeFilter.and(new QFilter("isexchangerate", "=", Character.valueOf('0')));
            if (isCSTE()) {
                dis.and(new QFilter("isleaf", "=", Character.valueOf('0')));
            }
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(dis);
        } else {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(rangeFilter);
            if ("bcm_periodmembertree".equals(ctrlKey)) {
                // Currentperiod/LastPeriod过滤掉
                customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
                customFilter.and(new QFilter("number", "<>", "LastPeriod"));
            } else if ("bcm_currencymembertree".equals(ctrlKey)) {
                // 若报表组织层级小于3层，币种维度需过滤掉PC
                DynamicObject org = getRealOrg();
                // Excludes PC only when an org is found and its level is below 3, e.g. level 2. A
                // null org adds no filter.
                if (org != null && org.getInt("level") < 3) {
                    customFilter.and(new QFilter("number", "!=", "PC"));
                }
            }

        }
    }

    /**
     * new member box control
     *
     * @param f7Key     - the control key of the member box
     * @param dimNumber - the dimension number
     */
    private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
        // 新建成员选框控件
        SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;
        // The entity dimension uses the CUSTOM F7 type and all others ROOT. Each select event goes
        // through commonSelect with this control's key.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimNumber, f7Key, selectEvent -> commonSelect(selectEvent, f7Key), false, type);

        QFilter qFilter = new QFilter("model", "=", getModelId());

        // Both filters start as the model-only filter. commonSelect later narrows the custom
        // filter.
        f7.setCustomFilter(qFilter);
        f7.setQFilter(qFilter);
        f7.setEntity(f7Key);

        f7.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent evt) {
                AbstractMultiReportPlugin.this.destory();
            }
        });
        return f7;
    }

    protected void specialFilter(String ctrlKey, ListShowParameter param) {

    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Button, so a click from any other source type throws
        // ClassCastException.
        String itemKey = ((Button) evt.getSource()).getKey();
        switch (itemKey) {
            case "taskcomplete":
                markTaskComplete(true);
                break;
            case "taskcancelcomplete":
                markCancelTaskComplete(true);
                break;
            case "show_more":
                getView().setVisible(true, "morefieldsetpanel", "show_less");
                getView().setVisible(false, "show_more");
                // The cached flag and the saved "isShowMore" choice keep the expanded or collapsed
                // state; show_less reverses both.
                cacheTrueOrFalseFlag("has_display_more", true);
                saveUserSelect("isShowMore",true);
                break;
            case "show_less":
                getView().setVisible(false, "morefieldsetpanel", "show_less");
                getView().setVisible(true, "show_more");
                cacheTrueOrFalseFlag("has_display_more", false);
                saveUserSelect("isShowMore",false);
                break;
            default:
                break;
        }
    }


    // 检测实体和状态
    private boolean checkEntityAndReportStatus() {
        String statusCur = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(statusCur);
        if (cs == ReportStatusEnum.COMPLETE || cs == ReportStatusEnum.COMMIT) {
            getView().showTipNotification(ResManager.loadKDString("编制完成或已上报的报表无法执行此操作。", "AbstractMultiReportPlugin_197",
                "fi-bcm-formplugin", new Object[0]));
            return true;
        } else if (isOnlyReadTemplate() || isUsageQueryTemplate()) {
            getView().showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。", "AbstractMultiReportPlugin_47",
                "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    // 执行
    private void doConvert() {
        // Checks org member permission before the conversion dialog opens.
        checkOrgMemberPerm(null);
        convertCurrency();
    }

    private boolean checkHaveFloat(SpreadManager spreadManager) {
        MultiAreaPositionsManager pm = spreadManager.getAreaManager();
        Set<PositionInfo> posSet = pm.getPostionInfoSet();
        for (PositionInfo info : posSet) {
            List<BasePointInfo> basePointInfos = info.getBasePoints();
            for (BasePointInfo bInfo : basePointInfos) {
                List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();
                for (BasePointInnerLineInfo lineInfo : bininfo) {
                    // True as soon as any inner line is floated and has both an add position and a
                    // member-add setting.
                    if (lineInfo.isFloated() && lineInfo.getAddPositionEnum() != null && lineInfo.getMemberAddOf() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 设置刷新报表列表标识
     */
    public void setRefreshListFlag() {
        this.cacheTrueOrFalseFlag("refresh_list", true);
    }

    /**
     * Opens the conversion dialog modally with the model and the current scenario, year, period
     * and entity. The tip states that every report of the org is converted. The result comes back
     * through "convert_confirm".
     */
    protected void convertCurrency() {
        Map<DimTypesEnum, Object> param = this.getCurrentReportCommonParam("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setParentFormId(this.getView().getEntityId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", param.get(DimTypesEnum.SCENARIO));
        formShowParameter.setCustomParam("bcm_fymembertree", param.get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("bcm_periodmembertree", param.get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("bcm_entitymembertree", param.get(DimTypesEnum.ENTITY));
        String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "AbstractMultiReportPlugin_226",
            "fi-bcm-formplugin", new Object[0]);
        formShowParameter.setCustomParam("tip", tip);
        formShowParameter.setCustomParam("isShowOrgScope", true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Empty hook; subclasses with a task tree override it.
     */
    protected void refreshTaskTree() {}

    private void markCancelTaskComplete(boolean isOnlyOne) {
        if (this.doTaskCheck("itemunmark")) {
            this.actionTaskUnCompleted(isOnlyOne);
        }
    }

    private void markTaskComplete(boolean isOnlyOne) {
        if (this.doTaskCheck("itemmark") && checkSelectTabIsSave()) {
            String taskType = (this.getPageCache().get("tasktype"));
            DynamicObject record = getReportRecord(taskType);
            // A committed report is not set back to complete. The task is marked in either case.
            if (record != null && !ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
                actionCompleteReport("btn_complete", null);
            }
            // The list refresh flag, the status bar and the sheet style are updated before the
            // task step, because that step may remove the node and switch the report.
            setRefreshListFlag();
            setReportStausBar(null);
            controlSpreadStyle(null);
            actionAllTaskCompleted(isOnlyOne);
        }
    }

    private void actionSetReportCommit(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        // Records errors in the result rather than throwing, so the log below always runs.
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllBack(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllWeaving(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllCompleteReport(ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        differSaveOrUnSave(saveReportIds, notSaveTabName, null);
        if (!notSaveTabName.isEmpty()) {
            // Only the unsaved names are cached; the status update waits for the
            // "confirm_allcompletereport" answer.
            this.getPageCache().put("unsaveReportNamesAllCompleteReport", SerializationUtils.toJsonString(notSaveTabName));
            String confirm = ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？", "AbstractMultiReportPlugin_98",
                "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(confirm, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("confirm_allcompletereport"));
        } else {
            OperationResult operationResult = new OperationResult();
            allCompleteUpdateStatus(operationResult, from, to);
            setOperationLog(operationResult);
            // The status bar and the sheet style are refreshed only after the status change.
            setReportStausBar(null);
            controlSpreadStyle(null);
        }
    }

    private void setOperationLog(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : errorInfos) {
            sb.append(info.getMessage());
        }
        String opName = (this.getPageCache().get("opName"));
        // Error messages are joined with no separator. With no errors, "<opName>操作成功。" is logged,
        // using the operation name cached in the page.
        writeLog(opName, sb.length() == 0 ? String.format(
            ResManager.loadKDString("%s操作成功。", "AbstractMultiReportPlugin_99", "fi-bcm-formplugin", new Object[0]),
            opName) : sb.toString());
    }

    private boolean checkSelectTabIsSave() {
        String tasktype1 = (getPageCache().get("tasktype"));
        DynamicObject record = null;
        record = getReportRecord(tasktype1);
        if (null == record) {
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100",
                "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // A stored record with pending edits is treated the same as an unsaved report.
        if (isModified()) {
            // 当前选中的报表未保存，请先进行保存
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100",
                "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 取消全部任务完成
     */
    private void actionTaskUnCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        // Formatted with an empty string, so the message starts with a space and a colon and names
        // no report.
        String showmsg = String.format(ResManager.loadKDString(" %s:只可取消编制完成状态的报表。",
            "AbstractMultiReportPlugin_101", "fi-bcm-formplugin", new Object[0]), "");
        if (!reportIds.isEmpty()) {
            try (TXHandle tx = TX.required()) {
                try {
                    MyTaskStatusHelper.completeOrUndo4Report("itemunmark",
                        reportIds.toArray(new Long[reportIds.size()]), true);
                } catch (Throwable e) {
                    // Rolls back the task status change and rethrows only the message as a
                    // business exception, so the tree and logs below are not updated.
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            deleteAndNotRefreshTree();
            updatetaskButton("btn_alltaskuncompleted");
            initBtnState();
            for (Long l : reportIds) {
                super.writeSuccessLogWithEntityNumber("bcm_taskstatus",
                    ResManager.loadKDString("取消任务完成", "AbstractMultiReportPlugin_102", "fi-bcm-formplugin", new Object[0]),
                    String.valueOf(l));
            }
        }
        // Clears the unsaved tab names so the final message reports only the ids that were
        // processed.
        notSaveTabName.clear();
        ShowOperationMsgUtil.showOperationMsg(reportIds, notSaveTabName, showmsg, this.getView());
    }

    private void differOneSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum reportstatusenum) {
        String tasktype = (this.getPageCache().get("tasktype"));
        DynamicObject record = this.getReportRecord(tasktype);
        if (record == null) {
            notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
        } else {
            // With no status filter, any saved record counts. Otherwise only a record whose report
            // status equals the filter is taken. An unsaved or non-matching record adds the
            // current tab name instead.
            if (reportstatusenum == null) {
                reportIds.add(Long.valueOf(record.getLong("id")));
                return;
            }
            String status = record.getString("reportstatus");
            if (status.equals(reportstatusenum.status())) {
                reportIds.add(Long.valueOf(record.getLong("id")));
            } else {
                notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
            }
        }
    }

    // 全部任务完成
    private void actionAllTaskCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        // If some reports are unsaved, the ids and names are cached for the
        // "confirm_alltaskcompleted" callback and nothing changes until the user confirms.
        if (!notSaveTabName.isEmpty()) {
            this.getPageCache().put("saveReportIdsTaskCompleted", SerializationUtils.toJsonString(reportIds));
            this.getPageCache().put("unsaveReportNamesTaskCompleted", SerializationUtils.toJsonString(notSaveTabName));
            String confirm = ResManager.loadKDString("部分报表未编制，是否确认标记任务完成？\n", "AbstractMultiReportPlugin_103",
                "fi-bcm-formplugin", new Object[0]);
            this.getView().showConfirm(confirm, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("confirm_alltaskcompleted"));
        } else {
            OperationResult operationResult = new OperationResult();
            // Moves reports that are committed, in progress, returned or complete to COMPLETE. The
            // task is marked only if this produces no error or validation info.
            allCompleteUpdateStatus(operationResult,
                new ReportStatusEnum[] {ReportStatusEnum.COMMIT, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE},
                ReportStatusEnum.COMPLETE);
            // 校验信息
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                try (TXHandle tx = TX.required()) {
                    try {
                        MyTaskStatusHelper.completeOrUndo4Report("itemmark",
                            reportIds.toArray(new Long[reportIds.size()]), false);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();
                for (Long l : reportIds) {
                    super.writeSuccessLogWithEntityNumber("bcm_taskstatus",
                        ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin",
                            new Object[0]),
                        String.valueOf(l));
                }
            }
        }
    }

    private void deleteAndNotRefreshTree() {
        Tab statustab = this.getControl("statustab");
        String key = statustab.getCurrentTab();
        // Under the "all statuses" tab the completed node stays visible, so the tree is left
        // untouched.
        if ("status_all".equals(key)) {
            return;
        }
        TreeView tree = this.getControl("tasktree");
        String focusnodeid = tree.getTreeState().getFocusNodeId();
        TreeModel<TaskTreeNode> treenode = TreeModel.toTreeModel(getPageCache());
        TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
        // An org display or label node cannot be removed on its own, so the first report node
        // below it is used instead.
        if (TaskTypeEnum.ORG_DISPLAY == focusnode.getNodetype() || TaskTypeEnum.LABEL == focusnode.getNodetype()) {
            focusnode = treenode.seekChildIf(focusnode.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
        }
        List<String> deleteNodeid = new ArrayList<>();
        TaskTreeNode nextfocusnode = deleteTree(tree, focusnode.getId(), treenode, deleteNodeid);
        // Counts the open report tabs before the tree changes. The count is later taken off the
        // report total shown in the tips.
        Iterator<ReportTabInfo> iter = getReportTabInfoManager().iterator();
        int reportsize = 0;
        while (iter.hasNext()) {
            reportsize++;
            iter.next();
        }
        // Removes the nodes from the view before focusing the next node. The cached model still
        // holds them until the loop below.
        tree.deleteNodes(deleteNodeid);
        if (nextfocusnode == null) {
            buildBlankPanel(null);
        } else {
            TreeNode nextFocusNode = new TreeNode(nextfocusnode.getParent().getId(), nextfocusnode.getId(), nextfocusnode.getName());
            expandTree(tree, nextfocusnode);
            tree.focusNode(nextFocusNode);
            // Simulates a click so the next report loads. With no next node, a blank panel is
            // shown instead.
            tree.treeNodeClick(nextFocusNode.getParentid(), nextFocusNode.getId());
        }
        for (String s : deleteNodeid) {
            TaskTreeNode del = treenode.searchByNodeId(s);
            del.getParent().removeChild(del);
        }
        // Writes the pruned model back to the page cache so later requests see the removal.
        treenode.cache2page(this.getPageCache());
        updatetips(reportsize);
    }

    private void expandTree(TreeView tree, TaskTreeNode nextfocusnode) {
        List<String> expandids = new ArrayList<>();
        // Collects ancestors up to, but not including, the node with id "0". They are expanded
        // from the top down so each parent is open before its child.
        while (nextfocusnode.getParent() != null && !nextfocusnode.getParent().getId().equals("0")) {
            expandids.add(nextfocusnode.getParent().getId());
            nextfocusnode = (TaskTreeNode) nextfocusnode.getParent();
        }
        for (int i = expandids.size() - 1; i >= 0; i--) {
            tree.expand(expandids.get(i));
        }
    }

    private void updatetaskButton(String key) {
        Tab statustab = this.getControl("statustab");
        String tab = statustab.getCurrentTab();
        // Buttons are toggled only under the "all statuses" tab; on other tabs the node has
        // already left the tree.
        if ("status_all".equals(tab)) {
            if ("btn_alltaskcompleted".equals(key)) {
                setRPTEnable(false, "btn_alltaskcompleted");
                setRPTEnable(true, "btn_alltaskuncompleted");
            } else if ("btn_alltaskuncompleted".equals(key)) {
                setRPTEnable(true, "btn_alltaskcompleted");
                setRPTEnable(false, "btn_alltaskuncompleted");
            }
        }
    }

    private void updatetips(int reportsize) {
        String tasknumber = getPageCache().get("tasknumber");
        String reportnumber = getPageCache().get("reportnumber");
        if (StringUtils.isEmpty(tasknumber) || StringUtils.isEmpty(reportnumber))
            return;
        // One task is removed per call. For example, tasknumber "5", reportnumber "12" and 3 open
        // tabs give "(4个任务/9张报表)", and 4 and 9 are cached. If either cached value is missing, the
        // tips stay unchanged.
        int taskn = Integer.parseInt(tasknumber) - 1;
        int reportn = Integer.parseInt(reportnumber) - reportsize;
        StringBuilder sb = new StringBuilder();
        sb.append('(').append(taskn)
            .append(ResManager.loadKDString("个任务/", "AbstractMultiReportPlugin_105", "fi-bcm-formplugin", new Object[0]))
            .append(reportn)
            .append(ResManager.loadKDString("张报表)", "AbstractMultiReportPlugin_106", "fi-bcm-formplugin", new Object[0]));
        getPageCache().put("tasknumber", String.valueOf(taskn));
        getPageCache().put("reportnumber", String.valueOf(reportn));
        Label label = this.getControl("label_tips");
        label.setText(sb.toString());
    }

    /**
     * Walks up the task tree to find what to remove for one finished report node, and returns the
     * node to focus next, or null when nothing is left. An only child is removed and the walk
     * repeats from its parent. If the parent is the root and has exactly 2 children (3 when the
     * catalog shows the explain node), the whole branch goes instead.
     */
    private TaskTreeNode deleteTree(TreeView tree, String focusnodeid, TreeModel<TaskTreeNode> treenode, List<String> deleteNodeid) {
        TaskTreeNode nextFocusNode = null;
        TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
        TaskTreeNode parentnode = (TaskTreeNode) focusnode.getParent();
        List<ITreeNode<ReportPostmanByEntity>> child = parentnode.getChildren();
        // With siblings present, only this node is removed and focus moves to a sibling. In the
        // root case the parent and all its children are removed.
        if (child.size() > 1) {
            int num = parentnode.getCatalog().isIsshowexplain() ? 3 : 2;
            if ((TaskTypeEnum.ROOT != parentnode.getNodetype()) || child.size() != num) {
                int j = child.size();
                for (int i = 0; i < j; i++) {
                    if (focusnodeid.equals(child.get(i).getId())) {
                        if (i < j - 1) {
                            nextFocusNode = (TaskTreeNode) child.get(i + 1);
                            break;
                        }
                        // Reached only when the node is the last child. Since the size is above 1
                        // here, i is at least 1, so the previous sibling exists.
                        nextFocusNode = (TaskTreeNode) child.get(i - 1);
                        break;
                    }
                }
            } else {
                for (ITreeNode<ReportPostmanByEntity> treechild : child) {
                    deleteNodeid.add(treechild.getId());
                }
                deleteNodeid.add(parentnode.getId());
                TaskTreeNode rootpar = (TaskTreeNode) parentnode.getParent();
                List<ITreeNode<ReportPostmanByEntity>> rootparchild = rootpar.getChildren();
                if (rootparchild.size() > 1) {
                    TaskTreeNode realroot = null;
                    // Keeps the last sibling branch of the grandparent that is not the removed
                    // parent, then focuses the first report node below it.
                    for (ITreeNode<ReportPostmanByEntity> rootchild : rootparchild) {
                        if (!parentnode.getId().equals(rootchild.getId())) {
                            realroot = (TaskTreeNode) rootchild;
                        }
                    }
                    if (realroot != null) {
                        nextFocusNode = treenode.seekChildIf(realroot.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
                    }
                } else {
                    nextFocusNode = null;
                }
            }
            deleteNodeid.add(focusnodeid);
        } else {
            deleteNodeid.add(focusnodeid);
            // Recursion stops at the first ancestor that has more than one child.
            nextFocusNode = deleteTree(tree, parentnode.getId(), treenode, deleteNodeid);
        }
        return nextFocusNode;
    }


	/**
	 * Handles every message-box reply for this report page, choosing the branch by callback id;
	 * ids that match no branch are ignored.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Computed once before branching; the branches that save on Yes stop with a tip when the
		// period is closed or not opened.
		boolean periodCanNotSave = this.checkPeriodCanNotSave();
		String callBackId = e.getCallBackId();
		// Both ids share the Yes path; only plain "change_confirm" also sets the notrefresh flag
		// in the page cache.
		if ("change_confirm".equals(callBackId) || "change_confirm_refresh".equals(callBackId)) {
			boolean isClearChangeStatus = false;
			if (MessageBoxResult.Yes == e.getResult()) {
				callBackChangeConfrim(periodCanNotSave);
				if ("change_confirm".equals(callBackId)) {
					this.getPageCache().put("notrefresh", "true");
				}
				isClearChangeStatus = true;
			} else if ("change_confirm_refresh".equals(callBackId)) {
				this.loadReport();
			} else {
				this.afterSwitchChangeValue(true);
			}
			// isClearChangeStatus is true only after a Yes, so the page closes here on the other
			// answers, and only while a close confirmation is pending.
			if (this.isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
				// 清空变动数据状态
				this.updateCellValIsNotChangedState();
				this.getView().close();
			}
		} else if ("beforeChangeMember_confirmSave".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				if (periodCanNotSave) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[] {}));
					return;
				}
				// 手动触发保存事件
				invokeSaveEvent();
			} else {
				this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
			}
			// Reached on both answers, after the save on Yes or the ignore flag on No; an early
			// return for a closed period leaves the flag as it was.
			this.setModified(false); // 清空changed标记
			// 按用户选择回填F7值
			String serStr = this.getPageCache().get("f7closeValue");
			// Cached pair is field key -> (value for Yes, value for No); it is removed after use
			// so a later reply cannot apply it again.
			if (serStr != null && !serStr.isEmpty()) {
				Pair<String, Pair<Long, Long>> old2NewV = (Pair<String, Pair<Long, Long>>) deSerializedBytes(serStr);
				if (MessageBoxResult.Yes == e.getResult()) {
					this.getModel().setValue(old2NewV.p1, old2NewV.p2.p1);
				} else {
					this.getModel().setValue(old2NewV.p1, old2NewV.p2.p2);
				}
				this.getPageCache().remove("f7closeValue");
			}
		}else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {//切换成员关闭tab弹框
			// Id format is "beforeChangeMember_confirmSave_closeTab,<tabKey>"; an id with no comma
			// would throw here.
			String key = callBackId.split(",")[1];
			if (MessageBoxResult.Yes == e.getResult()) {
				if (periodCanNotSave) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[] {}));
					return;
				}
				// On Yes the tab is not closed here; the flag and tab key are cached instead,
				// before the save runs.
				this.getPageCache().put("is_confirmsave_closetab","true");
				this.getPageCache().put("confirmsave_tabkey",key);
				// 手动触发保存事件
				invokeSaveEvent();
			} else {
				this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
				this.setModified(false); // 清空changed标记
				this.closeTab(key);
			}

		} else if ("confirm_allcompletereport".equals(callBackId)) {
			// Names of reports not yet saved: each is created in WEAVING state and gets one
			// error-level notice, then reports in UNWEAVE, WEAVING or BACK are moved to COMPLETE.
			List<String> notSaveTabName = SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesAllCompleteReport"), List.class);
			List<Long> unsavereports = new ArrayList();
			this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
			OperationResult operationResult = new OperationResult();
			for (String notsave : notSaveTabName) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setLevel(ErrorLevel.Error);
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
				operationResult.addErrorInfo(operateErrorInfo);
			}
			this.allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK}, ReportStatusEnum.COMPLETE);
			this.setOperationLog(operationResult);
			this.setReportStausBar(null);
			this.controlSpreadStyle(null);
		}else if("confirm_alltaskcompleted".equals(callBackId)) {
			// Same flow as above, but source states here are WEAVING, BACK and COMPLETE.
			List<String> notSaveTabName = SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesTaskCompleted"), List.class);
			String savereports = this.getPageCache().get("saveReportIdsTaskCompleted");
			List<Long> saveReportIds = null;
			if (savereports != null) {
				saveReportIds = SerializationUtils.fromJsonString(savereports, List.class);
			}
			List<Long> unsavereports = new ArrayList();
			this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
			OperationResult operationResult = new OperationResult();
			for (String notsave : notSaveTabName) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setLevel(ErrorLevel.Error);
				operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
				operationResult.addErrorInfo(operateErrorInfo);
			}
			this.allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
			// Task completion covers both the newly created reports and the previously saved ids.
			if (saveReportIds != null) {
				unsavereports.addAll(saveReportIds);
			}
			// Proceeds only if the status update added no errors beyond the one notice per created
			// report; e.g. 2 names give 2 notices, and a third error stops task completion.
			if (operationResult.getAllErrorOrValidateInfo().size() == notSaveTabName.size()) {
				//设置任务状态实体进行任务完成
				try (TXHandle tx = TX.required()) {
					try {
						MyTaskStatusHelper.completeOrUndo4Report("itemmark",
								unsavereports.toArray(new Long[unsavereports.size()]), false);
					} catch (Throwable throwable) {
						tx.markRollback();
						throw new KDBizException(throwable.getMessage());
					}
				}
				this.deleteAndNotRefreshTree();
				updatetaskButton("btn_alltaskcompleted");
				this.initBtnState();
				// 写入操作日志
				if (CollectionUtils.isNotEmpty(saveReportIds)) {
					for (Long l : saveReportIds) {
						super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", new Object[0]), String.valueOf(l));
					}
				}
			}
		} else if ("dataCollect_comfirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				actionDataCollect();
			}
		} else if ("datacollectlog".equals(callBackId)) {// 查看执行日志
			if (MessageBoxResult.CUSTOM == e.getResult() && "clickthis".equals(e.getCustomVaule())) {
				// 获取主页面
				IFormView mainPageView = this.getView().getMainView();
				// Page id is tied to the main view, so a second click finds the open log tab
				// instead of opening another.
				String pageId = "datacollectlog" + mainPageView.getPageId();
				IFormView childView = mainPageView.getView(pageId);
				if (childView != null) { // 已经打开过，激活并刷新
					childView.activate();
					childView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
					childView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
					childView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
					childView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
					// 刷新页面
					IDataModel imodel = childView.getModel();
					// Recreating the data between beginInit and endInit reloads the list with the
					// updated year, period and scenario params.
					imodel.beginInit();
					imodel.createNewData();
					childView.updateView();
					imodel.endInit();
					this.getView().sendFormAction(childView);
				} else {
					ListShowParameter parameter = new ListShowParameter();
					parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
					parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
					parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
					parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
					parameter.setBillFormId("bcm_datacollectlog");
					parameter.setPageId(pageId);
					// 以主页新页签方式打开
					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					parameter.getOpenStyle().setTargetKey("_submaintab_");
					parameter.setStatus(OperationStatus.EDIT);
					parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
					IFormView appPageView = this.getView().getParentView();
					appPageView.showForm(parameter);
					this.getView().sendFormAction(appPageView);
				}
			}
		} else if ("datacollect_redirect".equals(callBackId)) {// 打开取数页面
			if (MessageBoxResult.CUSTOM == e.getResult() && "clickthis".equals(e.getCustomVaule())) {
				// 获取主页面
				IFormView mainPageView = this.getView().getMainView();
				String pageId = "datacollect_redirect" + mainPageView.getPageId();
				FormShowParameter parameter = new FormShowParameter();
				parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
				parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
				parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
				parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
				parameter.setFormId("bcm_datacollection");
				parameter.setPageId(pageId);
				// 以主页新页签方式打开
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.getOpenStyle().setTargetKey("_submaintab_");
				parameter.setStatus(OperationStatus.EDIT);
				IFormView appPageView = this.getView().getParentView();
				appPageView.showForm(parameter);
				this.getView().sendFormAction(appPageView);
			}
		} else if ("allClean".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				this.callBackAllClean();
			}
		}else if ("before_convert_change_confirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				if (periodCanNotSave) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[] {}));
					return;
				}
				// 手动触发保存事件
				this.cacheTrueOrFalseFlag("before_convert_change_confirm", true);
				invokeSaveEvent();
			} else {
				doConvert();
			}
		}else if ("datacollect_callback".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				OrgDCContext msg=doDataCollect();
				// A null context means the data collection timed out.
				if (msg == null) {
					this.getView().showTipNotification(ResManager.loadKDString("取数超时", "AbstractMultiReportPlugin_119", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				// Dimension-saved templates run refresh rules and reload before values are pushed
				// to the client.
				if (this.getTemplateModel().isSaveByDim()) {
					execBizRule(ExecBizRuleActionEnum.REFRESH.getValue(),false);
					this.refreshReport();
				}
				this.updateClientSpreadValues();
				// Tip text is "success!failure!tipLog", e.g. 5!1!0.
				showCalculateTips(msg.getSuccessacctSum()+ "!"+ msg.getFailacctSum()+ "!"+msg.getTipLogSum());
				setRefreshListFlag();
				this.invokeSaveSpreadJsonAfterCalculate();
			}
		}else if("shortcutchgcallback".equals(callBackId)){
			String values = this.getPageCache().get("shortcutchangevalue");
			// Cached value is ";"-separated; only the first segment is used, and only on No.
			String[] value = values.split(";");
			if (MessageBoxResult.Yes == e.getResult()) {
				invokeSaveEvent();
			} else {
				this.loadReportDataSelectScheme(value[0],true);
				// 清空修改标记
				this.setModified(false);
				this.getPageCache().remove("shortcutchangevalue");
			}
		}else if("defaultMember_deleted".equals(callBackId)) {
			// Closes the page whatever the answer.
			this.getView().close();
		}else if("confirm_continuebizrule".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				// The cached context is removed only on Yes; on No it stays in the cache.
				ExecuteContext ctx=(ExecuteContext) ObjectSerialUtil.deSerializedBytes(this.getPageCache().getBigObject("covertctx"));
				ReportMergeTaskHelper.createTask(this,ctx,"3");
				this.getPageCache().removeBigObject("covertctx");
			}
		}else if("chkcheck_confirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				this.actionCheckUpChk(true);
				setRefreshListFlag();
			}
		}
	}



    /**
     * 保存拓展数据
     */
    private String saveExtArea(String message, SpreadManager sm) {
        // 计算拓展表公式
        EDFormulaUtil.calExtFormula(getModelNumber(), getSpreadModel());
        /**
         * 保存拓展表需要的临时数据
         */
        ExtDataHandleService service = new ExtDataHandleService();
        // Rows deleted since the last save, by original position. They must reach the service
        // before saveExtData. The cache entry is cleared after the refresh so the next save does
        // not replay them.
        String str = getPageCache().get("delExts");
        if (!StringUtils.isEmpty(str)) {
            service.setOriPos2DelRows(SerializationUtils.fromJsonString(str, Map.class));
        }
        Map<String, String> dataModelNum2CacheId = new HashMap<String, String>(16);
        String seriaStr1 = getPageCache().get("datamodel2datasetcacheid");
        if (StringUtils.isNotEmpty(seriaStr1)) {
            Map<String, Map<String, String>> orgtemp2ModelNum2CacheId = SerializationUtils.fromJsonString(seriaStr1, Map.class);
            // The key is the template id followed directly by the main org id, with no separator.
            // For example, template 12 and org 345 give "12345". If there is no entry for that
            // key, the map passed to the saves below is null, not empty.
            dataModelNum2CacheId = orgtemp2ModelNum2CacheId.get(getTemplateModel().getId() + ""
                    + ((OrgRelaMembSupplier) getOrgRelaMembSupplier()).get_mainOrgId());
            if (dataModelNum2CacheId != null) {
                ThreadCache.put("datamodel2datasetcacheid", dataModelNum2CacheId);
            }
        }

        Set<String> lockAreas = new HashSet<>(16);
        Set<String> extModelNums = new HashSet<>(16);
        EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
        // 设置锁定区域
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                // 判断拓展数据模型是否被多个区域重复使用
                if (!extModelNums.add(positionInfo.getExtendInfo().getExtModelNumber())) {
                    getPageCache().put("calExtVFormula", "1");
                }
                if (extStyleHandle.isAreaLock(positionInfo)) {
                    // Locks are recorded by original area range, because the current range moves
                    // as rows are extended.
                    lockAreas.add(positionInfo.getOriginalAreaRange());
                }
            }
        }
        service.putLockAreas(lockAreas);
        // 保存拓展表数据
        service.saveExtData(sm, MemberReader.findModelSNumberById(getModelId()), this.getOrgRelaMembSupplier(),
                dataModelNum2CacheId);
        // 重新计算并保存拓展数据区，然后刷新拓展区域
        calculateAndSaveAllExtData(sm, service, dataModelNum2CacheId);
        ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(),
                "report", getView());
        viewHandle.setPlugin(this);
        ExtReportModelHandle modelHandle = new ExtReportModelHandle(sm, viewHandle);
        modelHandle.refleshExt(getSpreadModel());
        getPageCache().remove("delExts");
        // If any area refers to a disabled extended model, this message replaces the one passed
        // in. Area names and model names are each joined with "、".
        if (!service.getMessage().isEmpty()) {
            message = String.format(ResManager.loadKDString(
                    "%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作，其他区域内容保存成功。", "AbstractMultiReportPlugin_830", "fi-bcm-formplugin",
                    new Object[0]), String.join("、", service.getMessage().keySet()),
                    String.join("、", service.getMessage().values()));
        }
        return message;
    }

    /**
     * 如果拓展区域包含非Excel公式，则在副本上计算一次并保存
     *
     * @param sm                   SpreadManager
     * @param service              ExtDataHandleService
     * @param dataModelNum2CacheId 数据模型编码到数据集缓存id的映射
     */
    private void calculateAndSaveAllExtData(SpreadManager sm, ExtDataHandleService service,
                                            Map<String, String> dataModelNum2CacheId) {
        // 1.校验区域是否包含非Excel公式，如果不是则不处理；如果是，进行标识
        Recorder<Boolean> isVFormula = new Recorder(false);
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                // Cells are read from getEffectiveSheet(), not from sm. After the first non-Excel
                // formula sets the flag, the remaining cells are skipped.
                getEffectiveSheet().iteratorRangeCells(rangeModel, c -> {
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(c.getFormula())
                            && !isVFormula.getRecord()) {
                        if (!TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
                            isVFormula.setRecord(true);
                        }
                    }
                });
            }
        }
        if (isVFormula.getRecord()) {
            // 2.序列化复制一个spreadmodel，避免影响当前报表
            String smJS = JsonSerializerUtil.toJson(sm);
            SpreadManager copysm = JsonSerializerUtil.toSpreadManager(smJS);
            String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
            ExtReportViewHandle viewHandle = new ExtReportViewHandle(getPageCache());
            ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, copysm, getTemplateModel(), viewHandle);
            // Multiplies the page-size setting so that one nextPageExtDataFloat call loads a whole
            // area. For example, a setting of 50 gives 5,000,000 rows. A setting above 21474
            // overflows int.
            modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()).intValue() * 100000);
            // 3.整表查询所有数据，以上下文环境为准 存到copy的sm里面去。
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), copysm, rangeModel.getY_start(),
                            rangeModel.getX_start(), getOrgRelaMembSupplier());
                }
            }
            // 4.对数据模型区数据进行加载标识，标识为需要重新计算的。
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    // Only the first column of each area is flagged. calExtFormula then
                    // recalculates from those flagged cells.
                    RangeModel firstColRange = new RangeModel(rangeModel.getX_start(), rangeModel.getX_start(),
                            rangeModel.getY_start(), rangeModel.getY_end());
                    copysm.getBook().getSheet(0).iteratorRangeCells(firstColRange, c -> {
                        c.setChangeVal(true);
                    });
                }
            }
            // 5.对 copy的sm 进行计算，会把changeVal=true的单元格的公式算出结果
            EDFormulaUtil.calExtFormula(getModelNumber(), copysm);
            // 6.保存拓展数据
            service.saveExtData(copysm, MemberReader.findModelSNumberById(getModelId()),
                    this.getOrgRelaMembSupplier(), dataModelNum2CacheId);
            // Closed only after the second save, which still uses the cached datasets.
            closeDataSetCache();
            // 7.把 copy的sm 计算后的值回写到 sm 的拓展行单元格
            getPageCache().put("calExtVFormula", "1");

            // Maps each extended area's original range to its range in the copy, which can be
            // longer once all rows are loaded. Collectors.toMap throws IllegalStateException if
            // two areas share an original range.
            Map<String, String> posOriRange2Range = copysm.getAreaManager().getPostionInfoSet().stream().filter(f -> f.getExtendInfo() != null).collect(Collectors.toMap(f -> f.getOriginalAreaRange(), v -> v.getAreaRange()));
            Sheet sheet = sm.getBook().getSheet(0);
            Sheet copySheet = copysm.getBook().getSheet(0);
            for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
                if (positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    RangeModel copyRangeModel = new RangeModel(posOriRange2Range.get(positionInfo.getOriginalAreaRange()));
                    int i = rangeModel.getY_start();
                    int j = copyRangeModel.getY_start();
                    // Both loops stop before y_end and x_end. j walks the copy's rows in step with
                    // r, so the nth row of the displayed area takes its values from the nth row of
                    // the copy's area, in the same column. Only cells tagged "extrowSpkid" are
                    // overwritten.
                    for (int r = i; r < rangeModel.getY_end(); r++) {
                        for (int c = rangeModel.getX_start(); c < rangeModel.getX_end(); c++) {
                            Cell cell = sheet.getCell(r, c);
                            if (cell.getUserObject("extrowSpkid") != null)
                                cell.setValue(copySheet.getCell(j, c).getValue());
                        }
                        j++;
                    }
                }
            }
        }
    }

    /**
     * The first value is true when both Process and AuditTrail are in the filter. The second is
     * true only for an allowed combination of form, audit trail and process. bPmemberRight is set
     * only together with aTmemberRight, so the & equals bPmemberRight.
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        boolean dimInPageOrView = false;
        boolean bPmemberRight = false;
        boolean aTmemberRight = false;
        // 当前过滤规则中，是否存在流程、审计跟踪
        String process = dimNumbers.get("Process");
        String auditTrail = dimNumbers.get("AuditTrail");
        DynamicObjectCollection atDoc = ReportContextProvider.getDataSourceAT(this.getModelId());
        // These are audit-trail members whose data source is report entry.
        List<String> inputATNums = atDoc.stream().filter(at -> DataSourceEnum.REPORTENTRY.getOIndex().equals(at.getString("datasource")))
                .map(at -> at.getString("number")).collect(Collectors.toList());
        if (process != null && auditTrail != null) {
            dimInPageOrView = true;// 维度是否存在于当前页面、视图上
            String formID = this.getView().getEntityId();
            boolean isCslReport = "bcm_cslreportprocess".equals(formID);
            boolean isCWPReport = "bcm_cwpportproces".equals(formID);
            if (inputATNums.contains(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "CSTE".equals(process) || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            } else if ("CWP".equals(auditTrail) && isCWPReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "ERAdj".equals(process) || "CSTE".equals(process) ||
                        "CS".equals(process) || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            }

            // This is a separate if, not an else, so it also applies after the first branch when
            // "CWP" is an input audit trail.
            if ("CWP".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("ERAdj".equals(process) || "RAdj".equals(process)) {
                    bPmemberRight = true;
                }
            }
        }
        return Pair.onePair(dimInPageOrView, bPmemberRight & aTmemberRight);
    }

    private void allCompleteUpdateStatus(OperationResult operationResult, ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<String>();
        List<String> checkFailTabName = new ArrayList<String>();
        // This fills the three lists. Only reports in saveReportIds have their status changed.
        differSuccessOrFail(saveReportIds, notSaveTabName, checkFailTabName, from);
        // 事务
        try (TXHandle tx = TX.required()) {
            try {
                // 更新状态
                ReportServiceHelper.updateReportStatus(to, saveReportIds.toArray());
                // 同步我的任务
                MyTaskStatusHelper.synchronizeTaskStatusForPK(saveReportIds.toArray(), false);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        getReportTabInfoManager().iterator().forEachRemaining(tab -> {
            // Tab report ids are compared as Long values parsed from their string form.
            if (tab.getReportId() != null && saveReportIds.contains(Long.valueOf(tab.getReportId().toString()))) {
                tab.setReportListStatus(to.status());
                if (ReportStatusEnum.COMPLETE == to) {
                    // checkresult is set to 2 only when moving to COMPLETE.
                    tab.setReportListInfo("checkresult", 2);
                }
            }
        });
        // Tab states are written to the page cache before the button states are recomputed.
        cacherReportTabManager();
        initBtnState();
        String showmsg = null;
        if (to == ReportStatusEnum.COMPLETE) {
            showmsg = String.format(ResManager.loadKDString(
                    " %s:只能对状态为未编制、编制中和打回的报表执行编制完成的操作。", "AbstractMultiReportPlugin_132",
                    "fi-bcm-formplugin", new Object[0]), "");
        } else if (to == ReportStatusEnum.WEAVING) {
            showmsg = String.format(ResManager.loadKDString(
                    " %s:只能对状态为编制完成的报表执行取消编制完成的操作。", "AbstractMultiReportPlugin_133",
                    "fi-bcm-formplugin", new Object[0]), "");
        } else if (to == ReportStatusEnum.COMMIT) {
            showmsg = String.format(ResManager.loadKDString(" %s:只能上报编制完成状态的报表。",
                    "AbstractMultiReportPlugin_134", "fi-bcm-formplugin", new Object[]{""}));
        } else if (to == ReportStatusEnum.BACK) {
            showmsg = String.format(ResManager.loadKDString(" %s:只能打回已上报状态的报表。",
                    "AbstractMultiReportPlugin_135", "fi-bcm-formplugin", new Object[0]), "");
        }
        String errmsg = null;
        // An error text is built only when at least one tab failed its check.
        if (!checkFailTabName.isEmpty()) {
            errmsg = String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作",
                    "AbstractMultiReportPlugin_136", "fi-bcm-formplugin", new Object[0]), "");
        }
        ShowOperationMsgUtil.showOperationMsg(operationResult, saveReportIds, notSaveTabName, checkFailTabName, errmsg, showmsg,
                this.getView());
    }

    /**
     * Creates report records for tabs that have no saved report and adds the new ids to
     * unsavereports. A name that matches several tabs creates one record per tab.
     */
    private void SaveNewReport(List<String> NotSaveTabName, List<Long> unsavereports, ReportStatusEnum status) {
        // 新建一个报表
        Map<String, Long> filterMap = commonFilterMap();
        for (String ss : NotSaveTabName) {
            getReportTabInfoManager().iterator().forEachRemaining(ee -> {
                if (ss.equals(ee.getTabName())) {
                    Object currency = null;
                    // A tab's own currency filter takes precedence over the common filter.
                    if (ee.containsFilterKey("bcm_currencymembertree")) {
                        currency = ee.getFilterVal("bcm_currencymembertree").get("id");
                    } else {
                        currency = filterMap.get("bcm_currencymembertree");
                    }

                    Object cyNumber = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
                    Object process = this.getCurrentReportCommonParam("number").get(DimTypesEnum.PROCESS);
                    Object orgId;
                    // For EC or DC, the currency is derived from the entity and process of the
                    // current report. It is then looked up by number within this model. Currency
                    // and process come from the current report, not from the tab.
                    if (CurrencyEnum.EC.getNumber().equals(cyNumber) || CurrencyEnum.DC.getNumber().equals(cyNumber)) {
                        cyNumber = CurrencyEnum.EC.getNumber();
                        orgId = filterMap.get("bcm_entitymembertree");
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
                                ((Long) orgId).longValue(), (String) process, (String) cyNumber, 0L, 0L);
                        QFilter numberFilter = new QFilter("number", "=", pair.p2);
                        QFilter modelFilter = new QFilter("model.id", "=", getModelId());
                        DynamicObject cyDy = BusinessDataServiceHelper.loadSingleFromCache(
                                "bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter, modelFilter});
                        currency = cyDy.getLong("id");

                    }
                    List<Long> templates = new ArrayList<>(10);
                    templates.add(Long.valueOf(ee.getTemplateId().toString()));
                    List<Long> saveid = ReportRecordUtil.batchSaveNewReportRecords(templates, getModelId(),
                            currency, filterMap.get("bcm_entitymembertree"),
                            filterMap.get("bcm_scenemembertree"), filterMap.get("bcm_fymembertree"),
                            filterMap.get("bcm_periodmembertree"), status, isCsl());
                    unsavereports.addAll(saveid);
                }
            });
        }
    }

    protected BizRuleExecParam getBizRuleExecParam() {
        return getBizRuleExecParam(null);
    }

    /**
     * 业务规则执行参数，直接从当前的维度条件中取上下文环境的条件
     */
    protected BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(getModelNumber());
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        Object currency = map.get(DimTypesEnum.CURRENCY);
        Object orgId = idMap.get(DimTypesEnum.ENTITY);
        // A null process means the process member in the spread filter is used.
        if (process == null) {
            process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        }
        boolean isADJCanEdit = false;
        String atNum = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        List<String> adjNums = DimensionServiceHelper.getAdjATMember(this.getModelId());
        // This is true only when the audit-trail member in the filter is one of the model's
        // adjustment audit-trail members.
        isADJCanEdit = !StringUtils.isEmpty(atNum) && adjNums.contains(atNum);
        if (StringUtils.isNotEmpty(process)) {
            // Processes outside EIRpt, ERAdj, ERpt, CSTE, IRpt, RAdj and Rpt give null, which
            // means no rule parameter. An empty process skips this block and adds no process pair.
            if (!process.equals("EIRpt") && !process.equals("ERAdj") && !process.equals("ERpt") && !process.equals("CSTE")
                    && !(process.equals("RAdj") && isADJCanEdit) && !process.equals("IRpt") && !process.equals("RAdj")
                    && !process.equals("Rpt")) {
                return null;
            }
            p.getCommonParam()
                    .addCommonParamPair(PresetConstant.PROCESS_DIM,
                            MemberReader.findMemberByNumber(getModelNumber(), PresetConstant.PROCESS_DIM, process).getId(),
                            process);
        }
        // Without a currency in the context, no parameter is built.
        if (currency == null) {
            return null;
        }
        Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (long) orgId, process,
                currency.toString(),
                0l, 0l);
        IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(getModelNumber(), OrgAndCurbyOrgId.p2);
        // The converted currency replaces the original in both maps, so the currency pair below
        // uses the converted number and id.
        map.put(DimTypesEnum.CURRENCY, OrgAndCurbyOrgId.p2);
        idMap.put(DimTypesEnum.CURRENCY, currencyNode.getId());

        p.getCommonParam()
                .addCommonParamPair(PresetConstant.ENTITY_DIM, (Long) orgId, map.get(DimTypesEnum.ENTITY).toString());
        p.getCommonParam()
                .addCommonParamPair(PresetConstant.FY_DIM, (Long) idMap.get(DimTypesEnum.YEAR), map.get(DimTypesEnum.YEAR).toString());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, (Long) idMap.get(DimTypesEnum.PERIOD), map.get(
                DimTypesEnum.PERIOD).toString());
        p.getCommonParam()
                .addCommonParamPair(PresetConstant.SCENE_DIM, (Long) idMap.get(DimTypesEnum.SCENARIO), map.get(DimTypesEnum.SCENARIO).toString());
        p.getCommonParam()
                .addCommonParamPair(PresetConstant.CURRENCY_DIM, (Long) idMap.get(DimTypesEnum.CURRENCY),
                        map.get(DimTypesEnum.CURRENCY).toString());
        return p;
    }

    /**
     * True only when the current report's status equals the COMMIT status.
     */
    protected boolean isCommitNotExcuteRule() {
        return getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status());
    }


    /**
     * 执行规则
     *
     * @param action
     * @return
     */
    protected boolean execBizRule(String action, boolean isRemoveDif){
        // Hook for subclasses. Returning false skips rule execution for every action.
        if (!willExecuteBizRule()) {
            return false;
        }
        if (this.isCommitNotExcuteRule()) {
            return false;
        }
        //构造执行前置参数
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return false;
        }

        // ALLCLEAN runs the save-time rules once, skipping the process and currency branching. It
        // returns before the calExtVFormula flag can be set.
        if (ExecBizRuleActionEnum.ALLCLEAN.getValue().equals(action)) {

            // Limits the audit-trail dimension to these three members, so rules only touch the
            // entered and difference data.
            if (isRemoveDif) {
                List<String> members = new ArrayList<>();
                members.add("EntityInput");
                members.add("EntityInputTraDif");
                members.add("TraDif");
                param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), members.toArray(new String[0]));
            }
            
            return BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(this.getView()));
        }
        boolean bizRuleExcResult = false;
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        boolean isExistProcess = getSpreadModel().getFilter().isDimInCommonFilter(DimTypesEnum.PROCESS.getNumber());
        boolean isExistCurrency = properties.containsKey("bcm_currencymembertree");
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        // An empty number stands for an absent dimension, and the member pair is only read when
        // the dimension exists. With an empty number, the isERPT, isIRPT and isCSTE flags below
        // are all false.
        String processNumber = isExistProcess ? processMemberPair.p2 : "";
        String currencyNumber = isExistCurrency ? currencyMemberPair.p2 : "";
        // Calculate runs both members of one process group: IRpt/RAdj when isPC(), otherwise
        // EIRpt/ERAdj. The notification and log are written whatever the rule result, and a
        // missing dimension is logged as null.
        if (ExecBizRuleActionEnum.CALCULATE.getValue().equals(action)) {
            if (isPC()) {
                bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");

            } else {
                bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("规则已执行完成，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_213", "fi-bcm-formplugin"));
            Pair<Long, String> scenarioPair = param.getCommonParam().getDimMemberPair(PresetConstant.SCENE_DIM);
            Pair<Long, String> yearPair = param.getCommonParam().getDimMemberPair(PresetConstant.FY_DIM);
            Pair<Long, String> periodPair = param.getCommonParam().getDimMemberPair(PresetConstant.PERIOD_DIM);
            Pair<Long, String> entityPair = param.getCommonParam().getDimMemberPair(PresetConstant.ENTITY_DIM);
            Object tempNum = this.getTemplateModel().getNumber();
            Object tempName = this.getTemplateModel().getName();
            writeLog(ResManager.loadKDString("报表计算",
                        "AbstractMultiReportPlugin_268", "fi-bcm-formplugin"),
                    String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s 报表计算成功",
                            "AbstractMultiReportPlugin_269", "fi-bcm-formplugin"),
                    scenarioPair == null ? null : scenarioPair.p2, yearPair == null ? null : yearPair.p2,
                    periodPair == null ? null : periodPair.p2, entityPair == null ? null : entityPair.p2, tempNum, tempName));
            if (bizRuleExcResult) {
                getPageCache().put("calExtVFormula", "1");
            }
            return bizRuleExcResult;
        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // Looks up the entity's currency for this year and period. The cyNode lookup gets the
        // parent's currency, and both are compared by number.
        DynamicObject currencyDynaObj =  getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()),
                Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        IDNumberTreeNode cyNode = OrgCurrencyServiceHelper.getParentCurrencyById(LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)), getModelId());
        boolean isERPT = isExistProcess ?
                (processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")) : false;
        boolean isCurrentCurrency =  isExistCurrency ? currencyNumber.equals(currencyDynaObj.getString("number")) : false;
        boolean isIRPT = isExistProcess ?
                (processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt")) : false;
        boolean isSameCurrent = cyNode.getNumber().equals(currencyDynaObj.getString("number"));
        boolean isCSTE = isExistProcess ? processNumber.equals("CSTE") : false;

        // The first matching branch wins. EIRpt/ERAdj run when the process is an E-group member
        // with the entity's own currency, or when the process or currency dimension is missing. If
        // no branch matches, no rules run and the result stays false.
        if ((isERPT && isCurrentCurrency) || (isERPT && !isExistCurrency) || (isCurrentCurrency && !isExistProcess)
                || (!isExistProcess && !isExistCurrency)) {
            bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "EIRpt", "ERAdj");
        } else if ( (isIRPT && isExistCurrency && !isCurrentCurrency)
                || (isIRPT && !isSameCurrent) || !isExistProcess && !isCurrentCurrency) {
            bizRuleExcResult = executeBizRuleMethod(processNumber, action, param, "IRpt", "RAdj");
        } else if ( isCSTE && isCurrentCurrency ) {
            bizRuleExcResult = isBizRuleExcResult(action, "CSTE", bizRuleExcResult, param);
        }

        // Only refresh also regenerates the begin-period carry, whether or not any rule ran.
        if (ExecBizRuleActionEnum.REFRESH.getValue().equals(action)) {
            generateBeginPeriodCarry();
        }
        // The flag is set only on success and is never cleared here.
        if (bizRuleExcResult) {
            getPageCache().put("calExtVFormula", "1");
        }
        return bizRuleExcResult;
    }

    private boolean executeBizRuleMethod(String processNumber, String action, BizRuleExecParam param, String process1, String process2) {
        boolean bizRuleExcResult;
        bizRuleExcResult = false;
        log.info(String.format("===== Report_" + action + "_Special, %s exec =====", processNumber));
        bizRuleExcResult = isBizRuleExcResult(action, process1, bizRuleExcResult, param);
        //IRpt, RAdj 和 EIRpt, ERAdj 取并集
        bizRuleExcResult = isBizRuleExcResult(action, process2, bizRuleExcResult, param) || bizRuleExcResult;
        return bizRuleExcResult;
    }

    private boolean isBizRuleExcResult(String action, String process2, boolean bizRuleExcResult, BizRuleExecParam param) {
        // The caller's param is ignored and rebuilt for this one process member, so each process
        // runs with its own parameters.
        param = getBizRuleExecParam(process2);
        log.info("Report_" + action + ", " + process2 + " exec start");
        // REFRESH and OPEN both use the open-time rules. CALCULATE runs all rules with no
        // template. Any other action returns the incoming value unchanged.
        switch (ExecBizRuleActionEnum.getEnumByValue(action)) {
            case REFRESH:
            case OPEN:
                bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenOpen(getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                break;
            case SAVE:
                bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                break;
            case CALCULATE:
                bizRuleExcResult = BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(this.getView()), BizRuleExecuteTypeEnum.ALL);
                break;
            default:
                break;
        }
        log.info("Report_" + action + ", " + process2 + " exec end");
        return bizRuleExcResult;
    }

    /**
     * 打开、刷新、取数时，是否执行规则。默认执行
     * @return
     */
    protected boolean willExecuteBizRule(){
        return true;
    }
    
    private boolean checkExistsReappearCross() {
        if (!DynamicUtils.isDynamicReport(getSpreadModel())) {
            return false;
        }
        
        Map<String, Integer> crossDims = new HashMap<>(16);
        StringBuilder sb = new StringBuilder();
        StringBuilder warmMsg = new StringBuilder();
        
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (!p.isFloatPosition()) {
                continue;
            }
            
            for (BasePointInfo basePoint : p.getBasePoints()) {
                SeqLogicImpl sl = new SeqLogicImpl(basePoint);
                // Base points for which SeqLogicImpl reports a dimension number are not checked.
                if (StringUtils.isNotEmpty(sl.getDimnumber())) {
                    continue;
                }
                
                String[] range = basePoint.getDynaRange().split(":");
                int[] startXY = ExcelUtils.pos2XY(range[0]);
                int[] endXY = ExcelUtils.pos2XY(range[1]);
                // Keys are cleared per base point, so duplicates are only found within one base
                // point.
                crossDims.clear();
                List<BasePointInnerLineInfo> baseInfos = basePoint.getBasePointInnerLineInfo();
                
                // When isHorizon() is 2, each row of the range is one float line and its floated
                // cells are read across columns by offset. Otherwise each column is a line and the
                // cells are read down rows. Index 0 of pos2XY is the column and index 1 is the
                // row.
                if (getSpreadModel().isHorizon() == 2) {
                    for (int r = startXY[1]; r <= endXY[1]; r++) {
                        sb.setLength(0);
                        boolean isFloatAllInput = true;
                        for (BasePointInnerLineInfo line : baseInfos) {
                            if (line.isFloated() && !line.isIshide()) {
                                Cell cell = getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());
                                // A MYCOMPANY cell filled from numberfrom and changed is left out
                                // of the key but does not mark the line as incomplete.
                                if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom())
                                        && (cell.getUserObject("numberfrom") != null) && cell.isChangeVal()) {
                                    continue;
                                }
                                // A line with any empty floated cell is not checked for
                                // duplicates.
                                if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                                    isFloatAllInput = false;
                                    continue;
                                }
                                for (IDimMember m : cell.getMemberFromUserObject()) {
                                    sb.append(m.getNumber()).append("|");
                                }
                            }
                        }
                        // The key joins every member number with "|", for example "ORG1|P02|". If
                        // zero-based rows 2 and 4 share it, the message names rows 3 and 5.
                        if (isFloatAllInput && sb.length() > 0) {
                            if (crossDims.containsKey(sb.toString())) {
                                warmMsg.append(String.format(ResManager.loadKDString("第%1$d行与%2$d行浮动项重复;",
                                        "AbstractMultiReportPlugin_137", "fi-bcm-formplugin"),
                                        crossDims.get(sb.toString()), r+1));
                            } else {
                                crossDims.put(sb.toString(), r+1);
                            }
                        }
                    }
                } else {
                    for (int c = startXY[0]; c <= endXY[0]; c++) {
                        sb.setLength(0);
                        boolean isFloatAllInput = true;
                        for (BasePointInnerLineInfo line : baseInfos) {
                            if (line.isFloated() && !line.isIshide()) {
                                Cell cell = getEffectiveSheet().getCell(startXY[1] + line.getOffset(), c);
                                if (DimTypesEnum.MYCOMPANY.getNumber().equals(line.getDimension().getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(line.getNumberfrom())
                                        && (cell.getUserObject("numberfrom") != null) && cell.isChangeVal()) {
                                    continue;
                                }
                                if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty()) {
                                    isFloatAllInput = false;
                                    continue;
                                }
                                for (IDimMember m : cell.getMemberFromUserObject()) {
                                    sb.append(m.getNumber()).append("|");
                                }
                            }
                        }
                        if (isFloatAllInput && sb.length() > 0) {
                            if (crossDims.containsKey(sb.toString())) {
                                warmMsg.append(String.format(ResManager.loadKDString("第%1$s列与%2$s列浮动项重复;",
                                        "AbstractMultiReportPlugin_827", "fi-bcm-formplugin"),
                                        crossDims.get(sb.toString()), c+1));
                            } else {
                                crossDims.put(sb.toString(), c+1);
                            }
                        }
                    }
                }
            }
        }
        if (warmMsg.length() > 0) {
            this.getView().showMessage(ResManager
                    .loadKDString("出现重复浮动项填报，请检查!", "AbstractMultiSheetPlugin_22",
                    "fi-bcm-formplugin"), warmMsg.toString(), MessageTypes.Default);
        }
        // Returns true when any duplicate was found, after the message has been shown.
        return warmMsg.length() > 0;
    }

    /**
     * 是否需要关联报表流程状态
     * @return
     */
    protected boolean willBeReferenceReportRecord(){
        // Hook for subclasses. Returning false skips the report-status check on save.
        return true;
    }

    protected boolean checkPageDimPeriod() {
        Map<DimTypesEnum, Object> commonIds = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> commonNums = this.getCurrentReportCommonParam("number");
        boolean isEnable =  ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");

        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(this.getModelId(), (String) commonNums.get(DimTypesEnum.ENTITY),
                (Long) commonIds.get(DimTypesEnum.SCENARIO),
                (Long) commonIds.get(DimTypesEnum.YEAR),
                (Long) commonIds.get(DimTypesEnum.PERIOD), "datastatus");

        // Blocks the operation only when parameter CM012 is on and the period status check fails.
        return isEnable && !isOpen;
    }

    /**
     * Every early exit from saving calls this to hide the loading mask and release the report
     * lock.
     */
    protected void endSave() {
        this.getView().hideLoading();
        BcmDLockUtil.unLockOpenReportWhenSave(getView().getPageId());
    }

    protected void actionSave() {
        cacheOrgNum();
        // Checks the model before anything else, ends the save silently if it fails.
        if (checkmodelWhenSave()) {
            endSave();
            return;
        }
        // Sets "isClose" when the period blocks the save and removes it otherwise, so the flag
        // always reflects the latest attempt.
        if (checkPageDimPeriod()) {
            endSave();
            this.getView().getPageCache().put("isClose", "true");
            this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        }
        this.getView().getPageCache().remove("isClose");

        // 报表流程状态校验
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            record = queryReportRecord(commonFilterMap());
            // A missing record does not block saving. An existing record must be in WEAVING or
            // BACK status.
            if (record != null && !(ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                    || ReportStatusEnum.BACK.status().equals(record.getString("reportstatus")))) {
                endSave();
                throw new KDBizException(ResManager.loadKDString("报表不是编制中或打回状态不允许保存。", "AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
            }
        }
        if (checkECSubmitStatus()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许保存。", "AbstractMultiReportPlugin_140", "fi-bcm-formplugin"));
        }

        if (!checkCSTECanEdit()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_141", "fi-bcm-formplugin"));
        }
        if (checkIsExcute()) {
            endSave();
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不允许保存。", "AbstractMultiReportPlugin_206", "fi-bcm-formplugin"));
        }

        // Runs before saveData so the computed values are saved with the rest.
        calculateNewrptinfoFormulas();
        boolean sucess = saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin"));
        if (!sucess) {
            endSave();
            return;
        }
        setModified(false);

        // These are separate statements, so rules, current-period/YTD generation and begin-period
        // carry all run even when an earlier one reports changes.
        boolean hasExecRule = this.execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false) ;
        boolean hasGenData = this.generateDataOfCurrPeriodOrYDT() ;
        boolean hasGenBeginPeriodData = this.generateBeginPeriodCarry();
        String selectKey = getPageCache().get("tabkey_selected");
        String currentKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();


        // Refreshes only when the saved tab is still selected (or none is cached), something
        // changed server-side, and the tab is not closing after a save confirmation.
        if ((selectKey == null || selectKey.equals(currentKey)) && (hasExecRule || hasGenData || hasGenBeginPeriodData)
                && !isTrueFlagInCache("is_confirmsave_closetab")) {
            this.refreshReport();
            updateClientSpreadValues();
        }

        // A conversion postponed by the change confirmation runs after saving, and its flag is
        // then cleared.
        if (isTrueFlagInCache("before_convert_change_confirm")) {
            doConvert();
            getPageCache().remove("before_convert_change_confirm");
        }
        cacheSpreadModel();
        afterSaveReportData();
        invokeSaveSpreadJsonEvent();
        
    }

    public void invokeSaveSpreadJsonEvent() {
        //通知前端回传表格JSON
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", this.getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);

        //切换到checkkreport页签
        Tab t = this.getControl("annotatetab");
        // The annotate tab may be absent from the form, so switching to it is skipped when it is
        // not there.
        if (t != null){
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
    }
    
    /**
     * 执行pdf导出事件
     */
    public void invokeExportPDFEvent(){
        // Uses the same client round trip as saving, but the returned JSON goes to exportPDF.
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "exportPDF");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

	
	/**
	 * Restores the postman that was put in the page cache under "notFinPostman"; the save keys
	 * (model, year, period, currency, entity, template) all come from it.
	 */
	protected void actionSaveNotFin() {
		ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(getPageCache().get("notFinPostman"));
		saveNotFinReport(pm);
		writeLog(ResManager.loadKDString("保存","AbstractMultiReportPlugin_142",
				"fi-bcm-formplugin",
				new Object[0]), ResManager.loadKDString("非财务信息保存成功","AbstractMultiReportPlugin_150",
						"fi-bcm-formplugin",
						new Object[0]));
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_151", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * A report row can only be saved while it is in WEAVING or BACK status. A missing row means
	 * this is the first save, so a new report entity is created. Every save sets the status back
	 * to WEAVING.
	 */
	private void saveNotFinReport(ReportPostmanByEntity pm) {
		DynamicObject record = queryNonFinReport(pm, false);
		if (record != null && (!ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
				&& !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus")))) {
			getView().showTipNotification(
					ResManager.loadKDString(
							"报表不是编制中或打回状态不允许保存。","AbstractMultiReportPlugin_139",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		boolean isExists= true;
		if(record == null) {
			 isExists = false;
		}
		record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : record;
		record.set("model", pm.getModelPK());
		record.set("fyear", pm.getYearPK());
		record.set("period", pm.getPeriodPK());
		record.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		record.set("entity", pm.getEntityPK(null));
		record.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		record.set("modifier", getUserId());
		record.set("modifytime", getCurrentSysTime());
		Long notFinRecordId = 0L;
		if(!isExists) {
			record.set("creator", getUserId());
			record.set("createtime", getCurrentSysTime());
		}else {
			notFinRecordId = record.getLong("nofin.id");
		}
		// The content row is written first so that its id can be linked through "nofin". An
		// existing report reuses its linked content row, and a new report passes 0, which makes a
		// new content row.
		notFinRecordId = saveNotFinContent(pm,notFinRecordId);
		record.set("nofin",notFinRecordId);
		// The report save and the task status sync share one transaction. Any Throwable rolls both
		// back and is rethrown as a KDBizException that carries only the message.
		try (TXHandle tx = TX.required()) {
			try {
				BusinessDataWriter.save(record.getDataEntityType(), new DynamicObject[] { record });
				MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] { record }, false);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * A notFinRecordId of 0 creates a new content row keyed the same way as the report. Any other
	 * id reloads that row. The text is read from the client view state "notfininfo", the same key
	 * used for the rich-text component.
	 */
	private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
		DynamicObject dot;
		if(notFinRecordId == 0L) {
			dot= BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
			dot.set("model", pm.getModelPK());
			dot.set("year", pm.getYearPK());
			dot.set("period", pm.getPeriodPK());
			dot.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
			dot.set("entity", pm.getEntityPK(null));
			dot.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		}else {
			dot= BusinessDataServiceHelper.loadSingle(notFinRecordId, "bcm_nofinancialentity");
		}
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		String content = (String) proxy.getViewState("notfininfo");
		dot.set("text", content);
		BusinessDataWriter.save(dot.getDataEntityType(), new DynamicObject[] { dot });
		return dot.getLong("id");
	}
	
	/**
	 * The six filters pick out one report. The currency is normalized through
	 * fixBaseCurrency2MembCurrency so that lookups by base currency match the stored member
	 * currency. The template comes from the first pair, so the postman needs at least one pair.
	 * With isOnlyQueryTextField set, only the lightweight row with id and nofin.text is returned.
	 * Otherwise the full entity is loaded so it can be changed and saved.
	 */
	private DynamicObject queryNonFinReport(ReportPostmanByEntity pm,boolean isOnlyQueryTextField){
		QFilter entFilter = new QFilter("entity.id", "=", pm.getEntityPK(null));
		QFilter currFilter = new QFilter("currency.id", "=",
				fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		QFilter yearFilter = new QFilter("fyear.id", "=", pm.getYearPK());
		QFilter periodFilter = new QFilter("period.id", "=", pm.getPeriodPK());
		QFilter modelFilter = new QFilter("model.id", "=", pm.getModelPK());
		QFilter templateFilter = new QFilter("template.id", "=", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,nofin.text", new QFilter[] {
				entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter });
		if(!isOnlyQueryTextField && report != null) {
			report = BusinessDataServiceHelper.loadSingle(report.get("id"), "bcm_reportentity");
		}
		return report;
	}

	public List<ComponentInfo> getNotFinInfoByPostman(ReportPostmanByEntity pm){	
		List<ComponentInfo> components = new ArrayList<ComponentInfo>();
		DynamicObject report = queryNonFinReport(pm, true);
		ComponentInfo component = new ComponentInfo("notfininfo", ResManager.loadKDString("非财务信息",  "AbstractMultiReportPlugin_152", 
				"fi-bcm-formplugin", new Object[] {}), MultiTabReportProcess4TaskPlugin.ComponentType.RICHTXT,
				report == null?"":report.getString("nofin.text"));
		components.add(component);
		return components;
	}

	/**
	 * Range filters from every page, filter and page-property member whose entity matches ctrlKey
	 * are ORed together. dimensionId ends up as the last matching dimension. If nothing matches,
	 * the method returns null and no permission filter is applied.
	 */
	private QFilter getAllMemberByRange(String ctrlKey) {
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		List<FilterDimensionEntry> fes = getTemplateModel().getFilterDimensionEntries();
		QFilter filter = null;
		long dimensionId = 0L;
		Set<Long> periodIds = new HashSet<>(4);
		for (PageDimensionEntry pey : pe) {
			List<Member> lm = pey.getMembers();
			for (Member member : lm) {
				String entity = member.getDataEntityNumber();
				String entity1 = entity;
				// User-defined member trees are keyed per dimension. For example, entity
				// "bcm_userdefinedmembertree" with dimension number "UD1" gives the key
				// "bcm_userdefinedmembertree_ud1".
				if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
					entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
				}
				if (ctrlKey.equals(entity1)) {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					if (dim != null) {
						dimensionId = dim.getId();
						if (filter == null) {
							filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(),
									member.getNumber(), member.getScope(), false, getModelId()).buildFilterByScope();
						} else {
							filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), false, getModelId())
											.buildFilterByScope());
						}
					} else {
						// A member without a dimension makes the user save the template first.
						throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148",
								"fi-bcm-formplugin", new Object[] {}));
					}
				}
			}
			
		}
		for (FilterDimensionEntry fe : fes) {
			List<FilterDimMember> members = fe.getMembers();
			for (FilterDimMember member : members) {
				if(!member.isCustom()) {
					String entity = member.getDataEntityNumber();
					String entity1 = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
					}
					if (ctrlKey.equals(entity1)) {
						kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
						if (dim != null) {
							dimensionId = dim.getId();
							if (filter == null) {
								filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
										member.getId(), member.getNumber(), member.getScope(), false, getModelId())
												.buildFilterByScope();
							} else {
								filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
										member.getId(), member.getNumber(), member.getScope(), false, getModelId())
												.buildFilterByScope());
							}
						} else {
							throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148",
									"fi-bcm-formplugin", new Object[] {}));
						}
					}
				}else {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					String entity = dim.getMemberEntityNumber();
					String entity1 = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						entity1 = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
					}
					if (ctrlKey.equals(entity1)) {
						dimensionId = dim.getId();
						MembProperty membPro = member.getMembProperty();
						if (filter == null) {
							filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), true, getModelId())
											.buildFilterByScope();
						} else {
							filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									membPro.getId(), membPro.getNumber(), membPro.getScope(), true, getModelId())
											.buildFilterByScope());
						}
					}
				}
			}
		}
		List<PageDimPropEntry> prop = getTemplateModel().getPagePropEntries();
		for (PageDimPropEntry pey : prop) {
			kd.fi.bcm.business.template.model.Dimension lm = pey.getDimension();
			String entity = lm.getMemberEntityNumber();
			String entity1 = entity;
			if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
				entity1 = (entity + "_" + lm.getNumber()).toLowerCase(Locale.ENGLISH);
			}
			if (ctrlKey.equals(entity1)) {
				dimensionId = lm.getId();
				List<MembProperty> cp = pey.getAllMembProperties();
				for (MembProperty mpy : cp) {
					if (filter == null) {
						filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(lm.getNumber()), mpy.getId(),
								mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope();
					} else {
						filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(lm.getNumber()), mpy.getId(),
								mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope());
					}
				}
			}
		}
		if(dimensionId == 0) return filter;
		String dimNumber = MemberReader.getDimensionNumById(dimensionId);
		QFilter permFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(dimensionId,
				DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
		// The permission filter is ANDed onto the range filter, or stands alone when there is no
		// range filter.
		filter = filter != null ? filter.and(permFilter) : permFilter;
		// 期间维：只保留情景中的期间
		if (ctrlKey.equals("bcm_periodmembertree")) {
			Set<Long> pk = getPeriodMemberIds();
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter[] { filter });
			Set<Long> pks = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
			pks.retainAll(pk);

			if (!periodIds.isEmpty() && periodIds.size() > pks.size()) {
				Map<Object, DynamicObject> periodMembers = BusinessDataServiceHelper
						.loadFromCache(periodIds.toArray(), "bcm_periodmembertree");

				Set<Long> allParent = new HashSet<>();
				for (Long id : pks) {
					allParent = getAllParent(periodMembers, id, allParent);
				}
				pks.addAll(allParent);
			}
			// The result replaces the whole filter with an id list. An empty pks therefore matches
			// no period.
			filter = new QFilter("id", "in", pks);
		}
		return filter;
	}

	/**
	 * Adds id and then walks parent.id upward. The walk stops at parent 0 or at a member missing
	 * from the map. The same set is filled and returned along the way.
	 */
	private Set<Long> getAllParent(Map<Object, DynamicObject> periodMembers, Long id, Set<Long> allParent) {
		DynamicObject period = periodMembers.get(id);
		if (period != null) {
			allParent.add(period.getLong("id"));
			if (period.getLong("parent.id") != 0L) {
				Set<Long> all = getAllParent(periodMembers, period.getLong("parent.id"), allParent);
				allParent.addAll(all);
			} 
		}
		return allParent;
	}

	protected Set<Long> getPeriodMemberIds() {
		Set<Long> pk = new HashSet<>();
		DynamicObjectCollection col = null;
		// Any exception here, including the "select a scenario" one, falls back to the scenario id
		// from the current report parameters.
		try {
			Object obj = this.getModel().getValue("bcm_scenemembertree");
			if (obj == null) {
				throw new KDBizException(ResManager.loadKDString("请选择情景!", "AbstractMultiReportPlugin_149",
						"fi-bcm-formplugin", new Object[] {}));
			}
			col = (DynamicObjectCollection) ((DynamicObject) obj).get("sceneperiod");
		} catch (Exception e) {
			Long id = LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
			col = (DynamicObjectCollection) BusinessDataServiceHelper.loadSingle("bcm_scenemembertree",
					"id,sceneperiod", new QFBuilder("id", "=", id).toArray()).get("sceneperiod");
		}
		col.forEach(e -> pk.add(e.getDynamicObject("fbasedataid").getLong("id")));
		QFilter qFilter = new QFilter("id", "in", pk);
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear",
				qFilter.toArray());
		String year = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
		if (StringUtils.isNotEmpty(year)) {
			// Adjustment periods are kept only when their useyear contains the current year
			// number.
			coll.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(year));
		}
		// If the year filter removes every period, pk keeps the unfiltered scenario periods.
		if (!coll.isEmpty()) {
			pk.clear();
			coll.forEach(e -> pk.add(e.getLong("id")));
		}
		return pk;
	}

	private String getDimName(String ctrlKey) {
		String simp = null;
		if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
			// 如果是自定义成员控件，去掉无用前缀，后缀为维度的number
			simp = ctrlKey.substring(26);
			ctrlKey = "bcm_userdefinedmembertree";
		}
		// 页面维
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		for (PageDimensionEntry pey : pe) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				} else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}
		// 页面属性
		List<PageDimPropEntry> pageprop = getTemplateModel().getPagePropEntries();
		for (PageDimPropEntry pey : pageprop) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				} else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}
		// Only page dimensions and page properties are searched. A control key that matches
		// neither returns null.
		return null;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		super.hyperLinkClick(evt);
	}


    /**
     * Runs the linkage check for the current report. It stores the result in the page cache and
     * switches the annotate tab to the check report. With isShowNotification it also updates the
     * report list, notifies the user and writes a log.
     */
    protected CheckResultenum actionCheckUpChk(boolean isShowNotification) {
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        CheckResultenum rs = ReportServiceHelper.getCheckResultEnum(map, idMap, getModelNumber(), getTemplateModel().getNumber(), getSpreadModel());
        // Cached on every call, even when no notification is shown.
        getPageCache().put("chkresult", rs.toString());
        Tab t = (Tab) getControl("annotatetab");
        if (t != null) {
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
        if (isShowNotification) {
            Object yearNum = map.get(DimTypesEnum.YEAR);
            Object periodNum = map.get(DimTypesEnum.PERIOD);
            if (rs == CheckResultenum.SUCCESS) {
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
                this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "AbstractMultiReportPlugin_175", "fi-bcm-formplugin"), 2000);
                writeLog(ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查成功", "AbstractMultiReportPlugin_177", "fi-bcm-formplugin"), yearNum, periodNum));
            } else if (rs == CheckResultenum.FAIL) {
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.FAIL.getIndex());
                this.getView().showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检验报告。", "AbstractMultiReportPlugin_178", "fi-bcm-formplugin"), 2000);
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查不通过", "AbstractMultiReportPlugin_179", "fi-bcm-formplugin"), yearNum, periodNum),
                    getModelId());
            } else if (rs == CheckResultenum.REMIND) {
                // REMIND is recorded with the SUCCESS index on purpose: only weak checks failed,
                // which does not block submission, so the report list must show the report as
                // passed.
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.SUCCESS.getIndex());
                this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190", "fi-bcm-formplugin"), 2000);
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum),
                    getModelId());
            } else if (rs == CheckResultenum.NOFORMULA) {
                getCurrentReportTabInfo().setReportListInfo("checkresult", CheckResultenum.NOFORMULA.getIndex());
                this.getView().showTipNotification(ResManager.loadKDString("未设置勾稽检查公式。", "AbstractMultiReportPlugin_191", "fi-bcm-formplugin"), 2000);
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s 勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin"), yearNum, periodNum),
                    getModelId());
            }
        }
        return rs;

    }

	protected void chkNote(NotifyEvent e) {

	}

	
	protected void afterSaveReportData() {
		// Closes the tab only when a confirm-save flow requested it; the flag is removed so later
		// saves keep the tab open.
		if("true".equals(this.getPageCache().get("is_confirmsave_closetab"))) {
			String key = this.getPageCache().get("confirmsave_tabkey");
			closeTab(key);
			this.getPageCache().remove("is_confirmsave_closetab");
		}
	}

	public void linkData() {
		// Templates not saved by dimension link through the cell formula; the rest open the data
		// trace.
		if (!this.getTemplateModel().isSaveByDim()) {
			String errorMsg = this.linkFormula();
			if (StringUtils.isNotEmpty(errorMsg)) {
				this.getView().showTipNotification(errorMsg);
			}
		} else {
			this.openDataTrace();
		}
	}

	public void newLinkData() {
		// The thread cache flag must be set before linkData so the data trace path sees it in the
		// same thread.
		ThreadCache.put("openNewDataTrace", true);
		linkData();
	}

	/**
	 * 联查明细数据来源：根据当前选中的单个多维数据单元格解析维度组合，打开【bcm_sourcedetail】展示明细来源。
	 */
	public void linkDataSource() {
		Sheet sheet = getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		Map<String, Pair<Long, String>> cellInfo = new HashMap<>(16);

		// Any selection wider or taller than one cell is rejected, e.g. rows 3 to 4 in one column.
		if (selector.getStartRow() != selector.getEndRow()
				|| selector.getStartCol() != selector.getEndCol()) {
			this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅支持单一单元格。",
					"LinkDataTracePlugin_2", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		Cell cell = sheet.getCell(selector.getStartRow(),
				selector.getStartCol());

		if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
			Map<String, String> map = new HashMap<>(16);
			@SuppressWarnings("unchecked")
			List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
			for (DimMember mem : dims) {
				mem.getDimension().getNumber();
				mem.getNumber();
				cellInfo.put(mem.getDimension().getNumber(),
						Pair.onePair(mem.getId(), mem.getNumber()));
			}
			List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain()
					.getAllMembers();
			commonMemberList
					.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
			// Page and viewpoint members are added after the cell's own dimensions, so for the
			// same dimension number they overwrite the cell's member.
			for (IDimMember mem : commonMemberList) {
				cellInfo.put(mem.getDimension().getNumber(),
						Pair.onePair(mem.getId(), mem.getNumber()));
			}
		}
		// Empty when the cell is not in the multidimensional data area or carries no dimension
		// list.
		if (cellInfo.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择有效的多维数据单元格后再试。",
					"LinkDataTracePlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		boolean isDynamic = false;
		// Iterates over a snapshot so each entry of cellInfo can be replaced with the resolved
		// tree node while looping.
		Map<String, Pair<Long, String>> map1 = new HashMap<>(cellInfo);
		for (Map.Entry<String, Pair<Long, String>> entry : map1.entrySet()) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), entry.getKey(),
					entry.getValue().p2);
			Long nodeId = node.getId();
			// An entity whose number equals the real org's number takes the real org id instead of
			// the tree node id, so later lookups use the real org.
			if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
					&& this.getRealOrgInfo().p2.equals(node.getNumber())) {
				nodeId = this.getRealOrgInfo().p1;
			}
			cellInfo.put(entry.getKey(), Pair.onePair(nodeId, node.getNumber()));

			// One dynamically stored member anywhere in the combination is enough to allow the
			// link.
			if (node.getStorageType() == StorageTypeEnum.DYNAMIC) {
				isDynamic = true;
			}
		}

		if (!isDynamic) {
			this.getView().showTipNotification(ResManager.loadKDString("联查明细数据来源仅动态计算的维度组合。",
					"LinkDataTracePlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// DC and EC are converted to a concrete currency member before opening the form. This
		// needs Entity, Process, Currency, Year and Period entries in cellInfo.
		if ("DC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)
				|| "EC".equals(cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2)) {

			String cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
					cellInfo.get(SysDimensionEnum.Entity.getNumber()).p1,
					cellInfo.get(SysDimensionEnum.Process.getNumber()).p2,
					cellInfo.get(SysDimensionEnum.Currency.getNumber()).p2,
					cellInfo.get(SysDimensionEnum.Year.getNumber()).p1,
					cellInfo.get(SysDimensionEnum.Period.getNumber()).p1).p2;
			@SuppressWarnings("unused")
			Pair<Long, String> pair = cellInfo.get(SysDimensionEnum.Currency.getNumber());
			IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(getModelNumber(), cur);
			cellInfo.put(SysDimensionEnum.Currency.getNumber(),
					Pair.onePair(node.getId(), node.getNumber()));
		}

		Map<String, Object> params = new HashMap<>(16);
		params.put("model", getModelId());
		params.put("redata", cell.getValue());
		params.putAll(cellInfo);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_sourcedetail");
		parameter.setCustomParams(params);

		String viewName = getView().toString();
		// The caption depends on the context: workpaper views first, then query-only reports,
		// otherwise report compilation.
		if (viewName.contains("bcm_workpaper")) {
			parameter.setCaption(ResManager.loadKDString("工作底稿：联查明细来源",
					"AbstractMultiReportPlugin_275", "fi-bcm-formplugin", new Object[0]));
		} else if ("true"
				.equalsIgnoreCase((String) this.getView().getFormShowParameter().getCustomParam("isonlyquery"))) {
			parameter.setCaption(ResManager.loadKDString("报表查询：联查明细来源",
					"AbstractMultiReportPlugin_276", "fi-bcm-formplugin", new Object[0]));
		} else {
			parameter.setCaption(ResManager.loadKDString("报表编制：联查明细来源",
					"AbstractMultiReportPlugin_277", "fi-bcm-formplugin", new Object[0]));
		}
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(parameter);
	}

	private String linkFormula() {
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		// Formula linking is offered only in the RPT and CM applications. Other applications get a
		// message naming the app.
		boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
		if (!isValidataApp) {
			return String.format(
					ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182",
							"fi-bcm-formplugin", new Object[0]),
					app.getName());
		}

		Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
		String express = cell.getFormula();

		// An empty formula, or one containing "@", is rebuilt from the float template with the
		// members at the selected cell.
		if (StringUtils.isEmpty(express) || express.contains("@")) {
			express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(),
					getSelectorStartRow(), getSelectorStartCol(), getModelId(), getTemplateId());
		}

		if (StringUtils.isEmpty(express)) {
			return ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183",
					"fi-bcm-formplugin", new Object[0]);
		}
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);

		String orgNum = getCurrentOrgInfo().p2;

		DynamicObject yearDy;
		DynamicObject periodDy;
		DataEntityPropertyCollection properties = this.getModel().getDataEntityType()
				.getProperties();

		// Year comes from the form field when the entity has one. Otherwise it is loaded by the id
		// held in the command filter. Period below follows the same rule.
		if (properties.containsKey("bcm_fymembertree")) {

			yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
		} else {
			Long yearId = (Long) (getCommondQFilter()
					.get("bcm_fymembertree")).getValue();
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId,
					"bcm_fymembertree");
		}

		if (properties.containsKey("bcm_periodmembertree")) {

			periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
		} else {
			Long periodId = (Long) (getCommondQFilter()
					.get("bcm_periodmembertree")).getValue();
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId,
					"bcm_periodmembertree");
		}

		Map<String, Object> cellInfo = getCellInfo(true, false);

		Map<String, Object> commParam;
		// Without cell info, the report's common member map is used instead of the cell's
		// dimension-to-member map.
		if (cellInfo != null) {
			commParam = this.collectCommonParams(orgNum, yearDy.getString("number"),
					periodDy.getString("number"),
					(Map<String, String>) cellInfo.get("dimNumber2MembNumber"));
		} else {
			commParam = this.collectCommonParams(orgNum, yearDy.getString("number"),
					periodDy.getString("number"), getCommonMemberMap());
		}

		if (lstFormula.isEmpty()) {
			return ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186",
					"fi-bcm-formplugin", new Object[0]);
		}
		// The custom parameter must be present; a missing value fails when it is unboxed to
		// boolean.
		boolean isEntityTab = (Boolean) getFormCustomParam("isselectentitytab");
		FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(isEntityTab, express,
				cell.getValue(), orgNum, yearDy.getString("number"), periodDy.getString("number"),
				commParam);
		getView().showForm(parameter);
		// null means success; linkData only shows a tip for a non-empty message.
		return null;
	}

	private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,
			Map<String, String> memberMap) {
		Map<String, Object> commParam = new HashMap<>(16);
		commParam.put("org", org);
		commParam.put("fy", yearNum);
		commParam.put("period", periodNum);

		Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
		ids.forEach((k, v) -> {
			commParam.put(k.getNumber(), v);
		});
		// model and memberMap are put after the dimension ids, so they win over any id stored
		// under the same key.
		commParam.put("model", getModelId());
		commParam.put("memberMap", memberMap);
		return commParam;

	}

}
