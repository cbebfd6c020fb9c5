package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultimap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListColumn;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.report.CheckResultEnum;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.report.util.SXSSFUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.template.util.SaveTemplateUtil;
import kd.fi.bcm.formplugin.template.util.StatusReportExportService;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

// Report list plugin: builds the list of reports for the selected templates, organisations and
// currency, then writes the rows back and refreshes the check-box counts.
/**
 * Builds and restores the left trees of the report list for the entity, template and cycle table
 * tabs, keeping each tab's tree and selection in the page cache.
 *
 * List plugin for the report list. It runs merge by template, status report export, batch formula
 * data collection and the smart-merge commit, back, convert and calculate actions. It uses the
 * model, scenario, year, period and currency chosen on the page, plus the selected organization.
 *
 * 报表列表插件
 *
 * description: 报表列表界面插件
 *
 * desc: 已编制报表查询
 *
 * @description: 多维报表列表插件
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList,MainPage {
	
	//环出树	
	private static final String TREEVIEW_CYCLETABLES = "treeview_cycletables";

	//环出表页签控件
	private static final String TABPAGEAP_CYCLETABLES = "tabpageap_cycletables";

	//环出树的缓存标识
	private static final String CACHE_TREECYCLETABLES = "cache_treecycletables";

	//当前视图是否为环出视图
	private static final String IS_CYCLETABLES_VIEW_KEY = "is_cycletables_view_key";
	
	// 以下为通用（与环出无关的）使用到的key
	/**
	 * 页签缓存标识
	 */
	private static final String TABINFO_KEY = "tabinfo_key";

	/**
	 * 树缓存标识
	 */
	private static final String CACHE_KEY = "cache_key";

	/**
	 * 树控件标识
	 */
	private static final String TREE_KEY = "tree_key";

	/**
	 * 列表缓存标识
	 */
	private static final String ROWCACHE_KEY = "rowcache_key";

	/**
	 * hasFocus缓存标识
	 */
	private static final String FOCUS_KEY = "focus_key";
	
	public static final String SCREENLIST = "screenlist";
	
	// 与环出无关
	private static final String ENTITYSEARCHAP = "entitysearchap";

	// 与环出无关
	private static final String TEMPLATESEARCHAP = "templatesearchap";

	//环出使用的搜索框
	private static final String CYCLETABLESSEARCH = "cycletablessearch";
	
	// 以下为传统节点视图的树、页签、缓存
	private static final String treeview_entity = "treeview_entity";

	//报表点树控件标识
	private static final String treeview_template = "treeview_template";

	/** 组织树的缓存标识 */
	private static final String cache_treeorg = "cache_treeentity";

	/** 模板树的缓存标识 */
	private static final String cache_treetemplate = "cache_treetemplate";

	/** 整体页签 */
	private static final String tabap = "tabap";

	/** 组织页签 */
	private static final String tabpageap_entity = "tabpageap_entity";

	/** 报表页签 */
	private static final String tabpageap_template = "tabpageap_template";
	
	
	private static final String tabpageap_usertask = "tabpageap_usertask";
	
	/**所有下属组织*/
	private static final String allsubordinate = "alllevel";

	/**直接下属组织*/
	private static final String directLevel = "directlevel";
	
	/**报表列表*/
	private static final String billlistap = "billlistap";

	private static final String selectorgs = "selectorgs";

	private static final String btn_complate = "baritemap_ok";

	/** 未汇总 */
	private static final String btn_cancel = "baritemap_cancel";

	/** 已提交 */
	private static final String btn_commit = "baritemap_submit";

	/** 被打回 */
	private static final String btn_sendback = "baritemap_return";
	
	private static final String btn_viewdes = "baritemap_viewdes";
	
	private static final String btn_refresh = "baritemap_refresh";
	
	private static final String btn_checkup = "baritemap_checkup";
	
	private static final String btn_result = "baritemap_report";

	/** 壹宝云 */
	private static final String btn_ybcarried = "btn_ybcarried";

	private static final String btn_copy = "baritemap_copy";

	/**启动机器人按钮*/
	private static final String btn_start_rpa = "btn_start_rpa";

	/**机器人日志查看按钮*/
	private static final String btn_rpa_log = "btn_rpa_log";
	
	private static final String BTN_DATACOLLECT ="btn_datacollect";

	private static final String BTN_REPORT_CALCULATE = "btn_report_calculate";
	
	private static final String BTN_STAGECOMMIT = "btn_stagecommit";
	
	private static final String BTN_STAGEBACK = "btn_stageback";

	// 以下为维度字段key
	private static final String model = "model";
	
	private static final String scenario = "scenario";
	
	private static final String year = "year";
	
	private static final String period = "period";
	
	private static final String currency = "currency";
	
	private static final String version = "version";


    /**
     * Property name shared by the query filter and the list record's organization reference.
     */
    private static final String entity = "entity";


    /**
     * These dimension fields share one change branch and are reset together when the model
     * changes.
     */
    private static final Set<String> dimKeys = Sets.newHashSet(new String[]{"scenario", "year", "period", "currency",
            "entity"});

	// 以下为维度F7的控件key
	private static final String modelf7id = "modelf7id";
	
	private static final String scenariof7id = "scenariof7id";
	
	private static final String yearf7id = "yearf7id";
	
	private static final String periodf7id = "periodf7id";
	
	private static final String currencyf7id = "currencyf7id";
	
	private static final String modelCacheKey = "KEY_MODEL_ID";
	
	private static final String PREFIX_ENT = "Prefix_Ent_";
	
	private static final String PREFIX_TEMPLATE = "Prefix_Template_";
	
	// 页面缓存组织树过滤类型
	private static final String  showorgtype_cache = "showorgtype";

	// 页面缓存模板树过滤类型
	private static final String  showtmptype_cache = "showtmptype";


	// 缓存树的环出结构过滤类型
	private static final String SHOWCTTYPE_CACHE = "showcttype";


	// 页面缓存组织与环出维度的所有状态
	private static final String  SHOW_CTSTATUS = "ctstatus";

	// 页面缓存组织与报表的所有状态
	private static final String  SHOW_TEMPLATESTATUS = "templatestatus";

	private static final String NAME = "name";

	private static final String NUMBER = "number";

	private static final String ID = "id";

	private static final String PKS_CAHE = "PKS";

	
	// 注释列标题
	private String description;

	private String permEntity;

	
	private static final String box_unweave = "box_unweave";
	
	private static final String box_weaving = "box_weaving";
	
	private static final String box_complete = "box_complete";
	
	private static final String box_commit = "box_commit";
	
	private static final String box_back = "box_back";
	
	private static final String prefix_lab = "lab_";
	
	private static final String queryreport = "queryreport";
		
	
	//快速定位的key
	protected static final String ROWLLIST = "llist";

	protected static final String LFOCUS = "lfocus";

	protected static final String ROWRLIST = "rlist";

	protected static final String RFOCUS = "rfocus";
	
	protected static final String ROWCLIST = "clist";

	protected static final String CFOCUS = "cfocus";
	
	private static final String treeview_id_cache = "treeEntity";

	protected static final String TABINFO_ORG = "orgTabInfo";

	protected static final String TABINFO_TEMP = "tempTabInfo";

	protected static final String TABINFO_CYCLETABLES = "ctTabInfo";

	protected static final String CYCLETABLES_SELECTEDNODEID = "ctselectedNodeId";

	protected static final String CACHE_ORG_CT_REPORTLIST = "org_ct_reportList";

	protected static final String CACHE_ORG_CT_TEMPLATE_RESULT = "org_ct_template_result";

	protected static final String CACHE_CT_ORG_RPTSTATUSMAP = "ct_org_rptstatusmap";

	protected static final String CACHE_ORG_CTNUMBER_FAILLIST = "org_ctnumber_faillist";

	protected static final String CACHE_SELECT_ORG = "org_select_list";

	public static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";

	private static final String BTN_STATUSREPORT = "btn_statusreport";

	private IDataEntityProperty entitypro;

	private IDataEntityProperty currencypro;

	private IDataEntityProperty templatepro;

	private IDataEntityProperty template_grouppro;


    /**
     * Each key is "templateId_entityNumber", matching reportIdMap below. Each value list holds the
     * org at index 0, the report id at index 1 (which may be null), the number at index 2 and the
     * name at index 3. A list of size 5 marks a cycle-table entry.
     */
    private static Map<String, ArrayList<Object>> logMessageMap = null;

    /**
     * The subject is 套表 in cycle-table view with status shown, and 报表 otherwise. Unknown keys fall
     * back to the generic "%s操作成功。", for example "报表操作成功。".
     */
    protected String getSuccessPrompt(String key) {
        String operate = isCycleTablesView() && isShowCTStatus() ? ResManager.loadKDString("套表","ReportListPlugin_98", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("报表","ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
        String message = ResManager.loadKDString("%s操作成功。","ReportListPlugin_145", "fi-bcm-formplugin", new Object[0]);
        switch (key) {
            case "baritemap_submit":
                message = ResManager.loadKDString("%s上报成功。","ReportListPlugin_149", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_cancel":
                message = ResManager.loadKDString("%s取消编制完成成功。","ReportListPlugin_148", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_ok":
                message = ResManager.loadKDString("%s编制完成成功。","ReportListPlugin_147", "fi-bcm-formplugin", new Object[0]);
                break;
            case "baritemap_return":
                message = ResManager.loadKDString("%s打回成功。","ReportListPlugin_146", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        return String.format(message, operate);
    }

    /**
     * Finishes a batch report action. The successful ids are persisted first, then errors are
     * collected into operationResult, one prompt is shown, the list and tree are refreshed, and an
     * operation log line is written for each entry in logMessageMap. Each item key maps to one
     * action: ok is 编制完成, cancel is 取消编制完成, submit is 上报, return is 打回.
     */
    private void actionComplete(List<Object> successIds, List<String> WrongStatusTemplateName, List<String> CheckErrorTemplateName, OperationResult operationResult, ReportStatusEnum reportStatus, String itemkey, Set<String> wrongStatusCycleTableName, Set<String> failCtList, Map<String, String> data) {
        List<String> tipMsg = new ArrayList<>(10);
        if (!successIds.isEmpty()) {
            // The status update, the description save and the task status sync run in one
            // transaction. Any failure rolls all three back and is rethrown carrying only its
            // message, so no prompt, refresh or log step below runs.
            try (TXHandle tx = TX.required()) {
                try {
                    tipMsg = ReportServiceHelper.updateReportStatus(reportStatus, successIds.toArray());
                    if ((itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) && data != null) {
                        ReportServiceHelper.updateDescription(successIds.toArray(), data);
                        ReportServiceHelper.saveDescriptionData(getModelId(), successIds.toArray(), data, itemkey);
                    }
                    //同步任务状态
                    DynamicObject[] successRec = new DynamicObject[successIds.size()];
                    // These stub entities carry only the id, which is all the task status sync is
                    // given.
                    for (int i = 0; i < successIds.size(); i++) {
                        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
                        report.set("id", successIds.get(i));
                        successRec[i] = report;
                    }
                    MyTaskStatusHelper.synchronizeTaskStatus(successRec, false);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        if (itemkey.equals("baritemap_submit") || itemkey.equals("baritemap_return")) { // 上报 打回
            long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
            // The last argument is true for 上报 and false for 打回. Any returned message is added to
            // the operation result as an error.
            String errorMsgByUsertask = TaskReportHelper.commitByUserTask(orgId, isTabUserTask(), getPageCache(), "baritemap_submit".equals(itemkey));
            if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
                dealOperationResult(operationResult, errorMsgByUsertask);
            }
        }
        int error = 0;
        // 状态不符的报表
        for (String ss : WrongStatusTemplateName) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString(" %s:只可对状态为编制中、已打回的报表执行编制完成操作。", "ReportListPlugin_51","fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        for (String ss : CheckErrorTemplateName) { // 校验检查错误
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(String.format(ResManager.loadKDString(" %s:校验检查不通过，不能执行编制完成操作。", "ReportListPlugin_52","fi-bcm-formplugin", new Object[0]), ss));
            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
            operationResult.addErrorInfo(operateErrorInfo);
        }
        // The error count starts as selected rows that did not succeed. For example, 5 selected
        // with 3 successes gives 2.
        error = getSelectedPks().length - successIds.size();

        for (Object obj : successIds) {
            operationResult.addSuccessPkId(obj);
        }
        String message = null;
        switch (itemkey) {
            case "baritemap_ok":
                // The name slot is filled with "", so each message starts with ": ". The loop
                // below prefixes the cycle-table name, giving for example "CT01: 只能上报编制完成状态的套表。".
                message = String.format(ResManager.loadKDString("%s: 只能对状态为未编制、编制中和已打回的套表执行编制完成操作。", "ReportListPlugin_91", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_cancel":
                message = String.format(ResManager.loadKDString("%s: 只能对状态为编制完成的套表执行取消编制完成的操作。", "ReportListPlugin_92", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_submit":
                message = String.format(ResManager.loadKDString("%s: 只能上报编制完成状态的套表。", "ReportListPlugin_93", "fi-bcm-formplugin", new Object[0]), "");
                break;
            case "baritemap_return":
                message = String.format(ResManager.loadKDString("%s: 只能打回已上报状态的套表。", "ReportListPlugin_94", "fi-bcm-formplugin", new Object[0]), "");
                break;
        }
        if (isCycleTablesView() && isShowCTStatus()) { // 套表执行失败
            error += failCtList.size();
            failCtList.forEach(failNumber -> {
                // 未包含在 wrongStatusCycleTableName 中时，报套表级别错误
                if (wrongStatusCycleTableName == null || wrongStatusCycleTableName.isEmpty() || !wrongStatusCycleTableName.contains(failNumber)) {
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setMessage(String.format(ResManager.loadKDString("套表 %s : 执行失败", "ReportListPlugin_97","fi-bcm-formplugin", new Object[0]), failNumber));
                    operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                    operationResult.addErrorInfo(operateErrorInfo);
                }
            });
            for (String ss : wrongStatusCycleTableName) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(ss + message);
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error++;
            }
        }
        if (failCtList.isEmpty() && isCycleTablesView() && isShowCTStatus()) {
            // Selected items that neither succeeded nor reported an error are added as numbered
            // success entries. This lets the skip check below treat the run as fully successful.
            int count = operationResult.getBillCount() - operationResult.getSuccessPkIds().size() - operationResult.getAllErrorInfo().size();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    operationResult.addSuccessPkId(i);
                }
            }
        }
        // When this global flag is on and nothing failed, a short success notification replaces
        // the result dialog.
        boolean skip = ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt");
        if ("baritemap_ok".equals(itemkey)) { // 编制完成
            if (isCycleTablesView() && isShowCTStatus()) {
                // For 编制完成 in cycle-table view, the error count is rebuilt from the error infos.
                // Infos whose error code equals the UNWEAVE status are not counted.
                error = 0;
                for (OperateErrorInfo errorInfo : operationResult.getAllErrorInfo()) {
                    if (errorInfo.getErrorCode() == null || !ReportStatusEnum.UNWEAVE.status().equals(errorInfo.getErrorCode())) {
                        error++;
                    }
                }
            }
            // Any counted error always forces the result dialog, even with the skip flag on.
            if(!skip || error > 0){
                ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error, 5);
            }else{
                getView().showSuccessNotification(getSuccessPrompt(itemkey));
            }
        }else  if (!skip ||operationResult.getBillCount()>operationResult.getSuccessPkIds().size()) {
            ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
        }else
        if (skip && operationResult.getBillCount()<=operationResult.getSuccessPkIds().size()){
            getView().showSuccessNotification(getSuccessPrompt(itemkey));
        }

        if ("baritemap_submit".equals(itemkey) || "baritemap_return".equals(itemkey)) { // 上报 打回
            String currentTab = getPageCache().get("tabSelected");
            // The tree is refreshed only on the cycle-tables tab or for a user-task commit. The
            // other cases redraw only the list.
            if ((currentTab != null && "tabpageap_cycletables".equals(currentTab)) || (isTabUserTask() && TaskReportHelper.isCommitByUserTask()))
                refreshTree(getModelId());
        }
        refreshBillList(getF7id(null));

        // Tips returned by the status update are shown only for 上报, one per line.
        if ("baritemap_submit".equals(itemkey) && !tipMsg.isEmpty()) {// 上报
            StringBuilder allTipMsg = new StringBuilder();
            for (String msg : tipMsg) {
                allTipMsg.append(msg).append('\n');
            }
            getView().showTipNotification(allTipMsg.toString());
        }


        boolean flag = isCycleTablesView() && isShowCTStatus();
        // 根据成功id 反查 模板id和实体number
        HashMap<String, String> reportIdMap = new HashMap<>(16);
        // In cycle-table view, successIds are report entity ids. Otherwise they are matched
        // against report.id on the list entity.
        QFilter filter = new QFilter(flag ? "id" : "report.id", "in", successIds);
        DynamicObjectCollection collection = QueryServiceHelper.query(flag ? "bcm_reportentity" : "bcm_reportlistentity", flag ? "template.id,id,entity.number" : "template.id, report.id,entity.number", new QFilter[]{filter});
        for (DynamicObject col : collection) {
            reportIdMap.put(String.join("_", col.getString("template.id"), col.getString("entity.number")), flag ? col.getString("id") : col.getString("report.id"));
        }
        List<Object> selectIds = new ArrayList<>();
        if (logMessageMap != null) {
            Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ArrayList<Object>> entry = it.next();
                selectIds.add(entry.getKey());
            }
            // Year and period must already be selected on the model whenever logMessageMap is set.
            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            for (Object selectId : selectIds) {
                Object org = logMessageMap.get(selectId.toString()).get(0);
                Object number = logMessageMap.get(selectId.toString()).get(2);
                Object name = logMessageMap.get(selectId.toString()).get(3);
                // When no report id was stored, it is resolved from this batch's successful ids
                // through the "templateId_entityNumber" key.
                Object reportId = logMessageMap.get(selectId.toString()).get(1) == null ? reportIdMap.get(selectId.toString()) : logMessageMap.get(selectId.toString()).get(1);
                // Cycle-table entries get no per-report log line here.
                boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;

                if (!isCt) {
                    if ("baritemap_cancel".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功", "ReportListPlugin_53","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败", "ReportListPlugin_54","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                    if ("baritemap_ok".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成成功", "ReportListPlugin_55","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成失败", "ReportListPlugin_56","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                    if ("baritemap_submit".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报成功", "ReportListPlugin_139","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报失败", "ReportListPlugin_140","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                    if ("baritemap_return".equals(itemkey)) {
                        if (!successIds.isEmpty() && reportId != null && successIds.toString().contains(reportId.toString())) {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回成功", "ReportListPlugin_45","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        } else {
                            writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回失败", "ReportListPlugin_46","fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
                        }
                    }
                }
            }
        }
        // The map is kept in cycle-table view and reset only otherwise.
        if(!flag){
            logMessageMap = null;
        }
    }

    /**
     * 查看检查通知书
     */
    private void actionResult() {
        IFormView mainPageView = this.getView().getMainView();
        if(mainPageView!=null) {
            // The page id is derived from the main view's page id, so each main page has at most
            // one check-report tab. An open tab is refreshed and activated instead of opening a
            // second one.
            String pageId = "checkReport" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            if (childView != null) {
                updateChkReportF7(childView);
                childView.updateView();
                childView.activate();
                this.getView().sendFormAction(childView);
            } else {
                openNewTabView(pageId);
            }
        }else{
            // Without a main view, the page id is derived from this view's page id.
            String pageId = "checkReport" + this.getView().getPageId();
            openNewTabView(pageId);
        }
        // 记录日志
        writeOperationLog(ResManager.loadKDString("查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * 打开一个新标签页
     */
    private void openNewTabView(String pageId) {
        // Opens bcm_chkspeechlist as a new main tab, seeded with the current model, scheme,
        // scenario, year, period and currency ids.
        Object model = this.getModel().getValue("model");
        Object cslscheme = this.getModel().getValue("cslscheme");
        Object scenario = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        Object currency = this.getModel().getValue("currency");
        Map<String, Object> values = new HashMap<>();
        values.put("page", "reportlist");
        values.put("model", model == null ? null : ((DynamicObject) model).getString("id"));
        values.put("KEY_MODEL_ID", model == null ? null : ((DynamicObject) model).getString("id"));
        // Missing values are passed as null, except the consolidation scheme, which defaults to
        // 0L.
        values.put("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        values.put("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        values.put("year", year == null ? null : ((DynamicObject) year).getString("id"));
        values.put("period", period == null ? null : ((DynamicObject) period).getString("id"));
        values.put("currency", currency == null ? null : ((DynamicObject) currency).getString("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(values);
        showParameter.setPageId(pageId);
        // The parent view's page id is preferred, so the new tab attaches to the enclosing page
        // rather than to this list.
        if(this.getView().getParentView()!=null){
            showParameter.setParentPageId(this.getView().getParentView().getPageId());
        }else{
            showParameter.setParentPageId(this.getView().getPageId());
        }
        showParameter.setFormId("bcm_chkspeechlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * 检查通知书更新F7默认值
     */
    private void updateChkReportF7(IFormView childView) {
        Object model = this.getModel().getValue("model");
        Object cslscheme = this.getModel().getValue("cslscheme");
        Object scenario = this.getModel().getValue("scenario");
        Object year = this.getModel().getValue("year");
        Object period = this.getModel().getValue("period");
        this.getModel().getValue("currency");
        IDataModel childViewModel = childView.getModel();
        // The values are set between beginInit and endInit, so they are loaded as initial data
        // rather than as user edits.
        childViewModel.beginInit();
        childViewModel.setValue("model", model == null ? null : ((DynamicObject) model).getString("id"));
        childViewModel.setValue("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        childViewModel.setValue("scenario", scenario == null ? null : ((DynamicObject) scenario).getString("id"));
        childViewModel.setValue("year", year == null ? null : ((DynamicObject) year).getString("id"));
        childViewModel.setValue("period", period == null ? null : ((DynamicObject) period).getString("id"));
        childViewModel.endInit();
    }

	/**
	 * For each (org, cycle table) pair, p1 holds the checked report ids that passed and p2 those
	 * that failed. Each pair goes to one of five buckets, depending on that outcome and on whether
	 * a cycle-table report record already exists. An empty or null result returns at once, so
	 * neither the refresh nor the clearing of logMessageMap happens.
	 */
	private void actionCompleteForCtrpt(ReportStatusEnum reportStatus, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult, Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, List<Object> successIds, Set<Long> orgSet, String itemkey) {
		if (orgCtCheckTemplateResult == null || orgCtCheckTemplateResult.isEmpty()) {
			return;
		}
		// 处理周期表有效数据
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bcm_reportentity", "id,template.id", new QFilter("id", "in", successIds).toArray());
		List<DynamicObject> notSaveCtFail = new ArrayList<>(16);
		List<DynamicObject> notSaveCt = new ArrayList<>(16);
		List<Long> saveCtFail = new ArrayList<>(16);
		List<Long> saveCtFailAll = new ArrayList<>(16);
		List<Long> saveCt = new ArrayList<>(16);
		Map<Pair<Object, Object>, List<DynamicObject>> orgCtReportList = new HashMap<>(16);
		List<String> failCtNumberList = new ArrayList<>(16);
		orgCtCheckTemplateResult.entrySet().forEach(entry -> {
			Pair<Object, Object> pair = entry.getKey();
			List<Long> failList = entry.getValue().p2;
			List<Long> successList = entry.getValue().p1;
			// Pairs with no checked reports are left untouched and produce no log line.
			if (failList.isEmpty() && successList.isEmpty()) {
				return;
			}
			DynamicObject dynamicObject = orgCtReportMap.get(pair);
			// An id of 0 means no cycle-table report record has been saved yet, so one is created
			// instead of updated.
			boolean isNotExitCtreport = dynamicObject.getLong("cycletablerpt.id") == 0;
			// Only pairs where every report passed get an orgCtReportList entry, so the record
			// writes below see report entities for those pairs alone.
			if (failList.isEmpty()) {
				if (!orgCtReportList.containsKey(pair)) {
					orgCtReportList.put(pair, new ArrayList<>(16));
				}
				successList.forEach((id) -> {
					orgCtReportList.get(pair).add(objectMap.get(id));
				});
				if (isNotExitCtreport) {
					notSaveCt.add(dynamicObject);
				} else {
					saveCt.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			} else if (successList.isEmpty()) {
				failCtNumberList.add(dynamicObject.getString("cycletable.number"));
				if (isNotExitCtreport) {
					notSaveCtFail.add(dynamicObject);
				} else {
					saveCtFailAll.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			} else {

				failCtNumberList.add(dynamicObject.getString("cycletable.number"));
				if (isNotExitCtreport) {
					notSaveCtFail.add(dynamicObject);
				} else {
					saveCtFail.add(dynamicObject.getLong("cycletablerpt.id"));
				}
			}

		});
		// New records are saved as WEAVING when anything failed, and as COMPLETE only when
		// everything passed.
		if(!saveCtFailAll.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFailAll.toArray(), CheckResultEnum.FAIL.index, orgCtReportList);
		}
		if (!notSaveCtFail.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCtFail, ReportStatusEnum.WEAVING, orgCtReportList);
		}
		if (!notSaveCt.isEmpty()) {
			ReportRecordUtil.batchSaveNewCtReportRecords(notSaveCt, ReportStatusEnum.COMPLETE, orgCtReportList);
		}
		if (!saveCtFail.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCtFail.toArray(), CheckResultEnum.OTHER.index, orgCtReportList);
		}
		if (!saveCt.isEmpty()) {
			ReportRecordUtil.updateCtReportStatus(reportStatus, saveCt.toArray(), CheckResultEnum.SUCCESS.index, orgCtReportList);
		}
		if (logMessageMap != null) {
			List selectIds = new ArrayList<>(16);
			String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
			String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");
			for (Iterator<Map.Entry<String, ArrayList<Object>>> it = logMessageMap.entrySet().iterator(); it.hasNext();) {
				selectIds.add(it.next().getKey());
			}
			for (Object selectId : selectIds) {
				// Only entries with exactly five values are logged here. Index 0 is the org, 2 the
				// number and 3 the name. A number is logged as failed if any of its pairs had a
				// failure.
				boolean isCt = logMessageMap.get(selectId.toString()).size() == 5;
				if (isCt) {
					Object org = logMessageMap.get(selectId.toString()).get(0);
					Object number = logMessageMap.get(selectId.toString()).get(2);
					Object name = logMessageMap.get(selectId.toString()).get(3);
					if ("baritemap_cancel".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成成功", "ReportListPlugin_53", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,取消编制完成失败", "ReportListPlugin_54", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
					if ("baritemap_ok".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成成功", "ReportListPlugin_55", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,编制完成失败", "ReportListPlugin_56", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
					if ("baritemap_submit".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报成功", "ReportListPlugin_139", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,上报失败", "ReportListPlugin_140", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
					if ("baritemap_return".equals(itemkey)) {
						if (!failCtNumberList.contains(number)) {
							writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回成功", "ReportListPlugin_45", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						} else {
							writeLog(ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]),
									String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,打回失败", "ReportListPlugin_46", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, org, number, name));
						}
					}
				}
			}
		}
		// The map is static, so it is cleared here to keep a later action from logging these
		// entries again.
		logMessageMap = null;
		// Only existing records updated as SUCCESS trigger the org process commit; newly created
		// COMPLETE records do not.
		if ("baritemap_submit".equals(itemkey) && !saveCt.isEmpty()) {
			// 周期表上报完成后自动提交组织流程
			autoCommitOrgProcess(orgSet);
		}
		refreshList();
	}

	/**
	 * Returns the copyfrom entity id when it is non-zero, otherwise the template's own entity id.
	 */
	public Long entityStoredOrShared(DynamicObject template) {
		if (template.getLong("entity.copyfrom") != 0) {
			// 共享维度
			return template.getLong("entity.copyfrom");
		} else {
			return template.getLong("entity.id");
		}
	}


    //没有主体结构树，组织list
    private boolean withoutOrgTree = false;

    private void searchMember(String text, boolean isentity) {
        List<String> list = new ArrayList<>(10);
        TreeView treeView;
        TreeModel<? extends AbstractTreeNode<Object>> treeModel;
        if (isentity) {
            treeView = this.getControl("treeview_entity");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");

        } else if (isCycleTablesView()) {
            treeView = this.getControl("treeview_cycletables");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
        } else {
            treeView = this.getControl("treeview_template");
            treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treetemplate");
        }
        if (treeModel == null) {
            this.getView().showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        ITreeNode root = treeModel.getRoot();
        List<? extends AbstractTreeNode<Object>> lists = treeModel
                .seekAllChildrenIf(root.getId(),
                        p -> (p.getName()).toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH)));
        for (AbstractTreeNode<Object> node : lists)
            list.add(node.getId());
        if (!list.isEmpty()) {
            if (isentity) {
                // Each tree keeps its own match list and focus index. The index restarts at 0, the
                // first match, which is the one focused below.
                this.getPageCache().put("llist", SerializationUtils.toJsonString(list));
                this.getPageCache().put("lfocus", "0");
            } else if (isCycleTablesView()) {
                this.getPageCache().put("clist", SerializationUtils.toJsonString(list));
                this.getPageCache().put("cfocus", "0");
            } else {
                this.getPageCache().put("rlist", SerializationUtils.toJsonString(list));
                this.getPageCache().put("rfocus", "0");
            }
            String focusnode = list.get(0);
            ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
            String parentId = (parent == null) ? null : parent.getId();
            treeView.focusNode(new TreeNode(parentId, focusnode, ""));
            treeView.treeNodeClick(parentId, focusnode);
            String temp;
            // Walk up from the first match's parent, expanding each ancestor until a node with no
            // parent is reached.
            while (parentId != null) {
                temp = parentId;
                treeView.expand(temp);
                if ((treeModel.searchByNodeId(temp).getParent()) == null)
                    return;
                parentId = treeModel.searchByNodeId(temp).getParent().getId();
            }
            return;
        }
        this.getPageCache().remove("llist");
        this.getView().showTipNotification(
                ResManager.loadKDString("暂无相关数据。", "ReportListPlugin_82", "fi-bcm-formplugin", new Object[0]));
    }

    //广度优先遍历节点
    public static Queue<ITreeNode<Object>> getQueue(ITreeNode<Object> root) {
        // Breadth-first order puts the root first, then each level in turn. For root A with
        // children B and C, and D under B, the result is A, B, C, D. getChildren must not return
        // null.
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        Queue<ITreeNode<Object>> result = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            result.add(node);
            List<ITreeNode<Object>> children = node.getChildren();
            if (!children.isEmpty())
                for (ITreeNode<Object> child : children)
                    queue.add(child);
        }
        return result;
    }

    private Map<Long, Set<Long>> delNoOrgMember(Map<Long, Set<Long>> distributeMap, Set<Long> orgRangeBaseMember) {
        Map<Long, Set<Long>> distributeMapTemp = new HashMap<>();
        distributeMap.forEach((p, v) -> {
            if (v != null && !v.isEmpty()) {
                // retainAll changes the caller's sets in place. Entries whose set is null or empty
                // are dropped. A set emptied here is still kept: {7:{1,2}, 8:{3}, 9:{}} with range
                // {2} gives {7:{2}, 8:{}}.
                v.retainAll(orgRangeBaseMember);
                distributeMapTemp.put(p, v);
            }
        });
        return distributeMapTemp;
    }

    private Set<Long> getOrgRangeBaseMember(Set<Long> allOrgIds) {
        Set<Long> realOrgIdSet = getOrgRangeBaseMemberIn(allOrgIds);
        if (realOrgIdSet == null) {
            return new HashSet<>(16);
        }
        return realOrgIdSet;
    }

    private Set<Long> getOrgRangeBaseMemberIn(Set<Long> allOrgIds) {
        // The result is kept in the thread cache under one fixed key. Within the same thread,
        // allOrgIds only shapes the result on the first call, and later calls get that first set
        // back.
        return ThreadCache.get("getOrgRangeBaseMember", () -> {
            Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(getOrgRange());
            Set<Long> realOrgIdSet = new HashSet<>(16);
            for (Long orgId : selectOrgIdSet) {
                if (allOrgIds.contains(orgId))
                    realOrgIdSet.add(orgId);
            }
            if (realOrgIdSet.isEmpty()) {
                // An empty intersection becomes null inside the cache. getOrgRangeBaseMember turns
                // it back into a fresh empty set, so callers never see null.
                return null;
            }
            return realOrgIdSet;
        });
    }

    //获取组织范围
    private Set<Long> getOrgRange() {
        // Without an org tree, the range is only the selected entity, or empty when nothing is
        // selected.
        if (withoutOrgTree) {
            DynamicObject selectedEntity = getSelectedEntity();
            if (selectedEntity == null) {
                return new HashSet<>(16);
            }
            return Sets.newHashSet(selectedEntity.getLong("id"));
        }
        Set<Long> orgRange = new HashSet<>();
        String scope_cache = (String) getValue("combofield");
        ReportListPlugin.TabInfo orgTabInfo = getTabInfo("orgTabInfo");
        long selectOrgId = orgTabInfo.id;
        // "me" means the selected org alone. "alllevel" means the node and everything below it.
        // "allleaf" means only the leaves below it. Any other value means only the direct
        // children, without the node itself.
        if (StringUtil.equals("me", scope_cache)) {
            orgRange.add(selectOrgId);
            return orgRange;
        }
        TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
        OrgTreeNode root = (OrgTreeNode) tm.getRoot();
        ITreeNode<Object> treeNode = root.getTreeNode(selectOrgId + "", 99);
        if ("alllevel".equals(scope_cache)) {
            if (!(treeNode == null)) {
                getAllChildren(treeNode, orgRange);
            }
        } else if ("allleaf".equals(scope_cache)) {
            if (!(treeNode == null)) {
                getAllLeafChildren(treeNode, orgRange);
            }
        } else {
            if (treeNode == null) {
                return orgRange;
            }
            List<ITreeNode<Object>> children = treeNode.getChildren();
            children.forEach(e -> orgRange.add(ConvertUtil.convertStrToLong(e.getId())));
        }
        return orgRange;
    }

    //获取下级全部
    public void getAllChildren(ITreeNode<Object> root, Set<Long> set) {
        // Each visited node and its direct children are added. The set absorbs the ids added
        // twice.
        root.iterate(999, v -> {
            set.add(ConvertUtil.convertStrToLong(v.getId()));
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    set.add(ConvertUtil.convertStrToLong(child.getId()));
                }
            }
        });
    }

    // 下级仅末级
    public void getAllLeafChildren(ITreeNode<Object> root, Set<Long> set) {
        // Non-leaf nodes are never added. A leaf may be added once as a visited node and once as a
        // child, which the set absorbs.
        root.iterate(999, v -> {
            if (v.isLeaf()) {
                set.add(ConvertUtil.convertStrToLong(v.getId()));
            }
            if (!v.isLeaf()) {
                List<ITreeNode<Object>> children = v.getChildren();
                Iterator<ITreeNode<Object>> iterator = children.iterator();
                while (iterator.hasNext()) {
                    ITreeNode<Object> child = iterator.next();
                    if (child.isLeaf()) {
                        set.add(ConvertUtil.convertStrToLong(child.getId()));
                    }
                }
            }
        });
    }

    public TabInfo getTabInfo(String tabKey) {
        String tabCache = getPageCache().get(tabKey);
        if (StringUtils.isNotEmpty(tabCache))
            return SerializationUtils.fromJsonString(tabCache, TabInfo.class);
        // Never returns null. When nothing is cached, a new TabInfo is built for the current view.
        return new TabInfo(isCycleTablesView());
    }

    private void treeNodeClickCache(String selectedNodeId, String treeviewId) {
        if ("treeview_template".equals(treeviewId) || "treeview_cycletables".equals(treeviewId)) {
            Map<String, String> tabMap = getTabMap("treeview_template".equals(treeviewId) ? "tabpageap_template" : "tabpageap_cycletables");
            TreeModel<AbstractTreeNode<Object>> tempTreeModel = TreeModel.toTreeModel(this.getPageCache(), tabMap.get("cache_key"));
            AbstractTreeNode<Object> tempNode = tempTreeModel.searchByNodeId(selectedNodeId);
            if (tempNode == null) {
                return;
            }
            boolean isSelectRoot = ((TemplateTreeNode) tempNode).isIstemplate();
            if (isSelectRoot && isShowCTStatus()) {
                //选中模板状态要将管理查询-模板/周期表默认设置为模板状态
                this.getModel().setValue("combofield_ct", "templatestatus");
            }
            // The "root" id is stored as 0. Any other id must parse as a long. Here the flag is
            // the negation of isIstemplate, while the org branch stores whether the node has no
            // parent.
            this.getPageCache().put("treeview_template".equals(treeviewId) ? "tempTabInfo" : "ctTabInfo",
                    SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), tempNode.getName(), !isSelectRoot)));
        } else {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
            AbstractTreeNode<Object> treeNode = orgTreeModel.searchByNodeId(selectedNodeId);
            if (treeNode == null) {
                return;
            }
            OrgTreeNode orgNode = ((OrgTreeNode) treeNode);
            if (orgNode != null) {
                boolean isSelectRoot = orgNode.getParent() == null;
                this.getPageCache().put("orgTabInfo", SerializationUtils.toJsonString(new TabInfo("root".equals(selectedNodeId) ? 0L : Long.parseLong(selectedNodeId), orgNode.getName(), isSelectRoot)));
            }
        }
    }
    
    /**
     * 未选择的tab更新tree缓存
     */
    private void refreshNoSelectedTabTreeCache(String currentTab) {
        //选择组织时构建模板TREE，其他构建主体结构树
        AbstractTreeNode<Object> root = StringUtils.equals(currentTab, "tabpageap_entity") ? buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                : buildTreeCache("tabpageap_entity");
        if (root != null) {
            cacheTabInfo(root, StringUtils.equals(currentTab, "tabpageap_entity") ?
                    (isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template")
                    : "tabpageap_entity");
        }
    }

    private boolean hasSelectOrg() {
        // An id of 0 is what a click on "root" stores, so it counts as no org selected. The entity
        // tree must also be cached.
        return getTabInfo("orgTabInfo") != null && getTabInfo("orgTabInfo").id != 0L && getPageCache().get("cache_treeentity") != null;
    }

    /**
     * 填充报表状态OrgTreeNode
     * @param root
     */
    private void fillReportStatus(OrgTreeNode root){
        if (isShowReportStatus()){
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null){
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"), f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id")
                        , f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                // The initial fill passes an empty org id set.
                params.setOrgIds(new HashSet<>());
                kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
            }
        }
    }

    /**
     * 填充报表状态OrgTreeNode
     * @param orgId
     */
    private void fillReportStatus(Set<Long> orgId){
        // Nothing is filled when the org id set is empty or the status display is off.
        if (isShowReportStatus() && org.apache.commons.collections.CollectionUtils.isNotEmpty(orgId)){
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (f7IdMap != null){
                String currentTab = getPageCache().get("tabSelected");
                RightVersionTemplateParams params = new RightVersionTemplateParams(f7IdMap.get("modelf7id"), f7IdMap.get("scenariof7id"), f7IdMap.get("yearf7id")
                        , f7IdMap.get("periodf7id"), f7IdMap.get("currencyf7id"), true);
                TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
                if (tm == null || tm.getRoot() == null){
                    return;
                }
                OrgTreeNode root = (OrgTreeNode) tm.getRoot();
                params.setOrgIds(orgId);
                Set<String> ids = kd.fi.bcm.business.util.TemplateUtil.fillReportStatus(params, root);
                // The root is re-cached after statuses are filled, so later reads of
                // cache_treeentity see them.
                cacheRoot("tabpageap_entity", root);
                //更新选项卡树状态
                if ("tabpageap_entity".equals(currentTab)){
                    Map<String, String> tabMap = getTabMap(currentTab);
                    if (tabMap == null || tabMap.isEmpty()){
                        return;
                    }
                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(ids)){
                        TreeView treeView = this.getControl(tabMap.get("tree_key"));
                        TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
                        List<TreeNode> nodes = new ArrayList<>(16);
                        // Only nodes whose ids came back from the status fill are sent to the
                        // view.
                        findTreeNodeByIds(nodes, ids, treemodel.buildEntryTree(treeView));
                        treeView.updateNodes(nodes);
                        expandAllSelected(treemodel, treeView);
                    }
                 } else { // 当选择了主体结构树再选择报表模板时候需要重新组装树结构
                    refreshTabInfo(currentTab);
                }
            }
        }
    }

    /**
     * Recursive pre-order walk. A node is collected before its children.
     */
    private void findTreeNodeByIds(List<TreeNode> nodes, Set<String> ids, TreeNode treeNode){
        if (ids.contains(treeNode.getId())){
            nodes.add(treeNode);
        }
        if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()){
            treeNode.getChildren().forEach(e -> findTreeNodeByIds(nodes, ids, e));
        }
    }

    private boolean isShowReportStatus(){
        // Status display is off in report query mode and is otherwise controlled by the model's
        // CM050 parameter.
        return !isFromReportQuery() && ConfigServiceHelper.getBoolParam(getModelId(), "CM050");
    }

    private AbstractTreeNode<Object> buildTreeCache(String currentTab) {
        String showType = this.getPageCache().get(isCycleTablesView() ? "showcttype" : "showtmptype");
        if (StringUtils.equals("tabpageap_template", currentTab)
                || StringUtils.equals("tabpageap_cycletables", currentTab)
                || StringUtils.equals("tabpageap_usertask", currentTab)) {
            DynamicObjectCollection rootNodecollection = getTreeListORM(currentTab, getModelId());
            // No catalog rows means a tip and a null root. Callers such as
            // refreshNoSelectedTabTreeCache skip caching on null.
            if (rootNodecollection == null || rootNodecollection.isEmpty()) {
                showNullTreeTip(currentTab);
                return null;
            }
            // For the user task tab this bare "全部" node is what gets cached and returned.
            AbstractTreeNode<Object> root = new TemplateTreeNode("root",
                    ResManager.loadKDString("全部", "ReportListPlugin_83", "fi-bcm-formplugin", new Object[0]));
            //报表模板树
            if (StringUtils.equals("tabpageap_template", currentTab)
                    || StringUtils.equals("tabpageap_cycletables", currentTab)) {
                QFilter qFilter = TemplatePermCrossUtil.getCommonTemplateQfilter(true, getModelId(), true);
                GuidePageUtils.filterCatalogTree(this.getView(), qFilter);
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                boolean isCycleTables = StringUtils.equals("tabpageap_cycletables", currentTab);
                boolean flag = false;
                //报表模板树过滤有权限的模板
                if (f7IdMap != null && !isCycleTables) {
                    // flag records that rTempIds came from a permission filter, and it is passed
                    // on to filterNoPermTemplates.
                    flag = true;
                    TemplatePermCrossUtil.getTemplateQFilterForReportList(qFilter, rTempIds, f7IdMap);
                }
                //周期表按所选组织范围取模板
                Set<Long> orgrange = new HashSet<>(10);
                Map<Long, Set<Long>> disMaps = new HashMap<>(16);
                if (hasSelectOrg() && isCycleTables) {
                    TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
                    OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
                    Set<Long> orgIds = getSelectedOrgIds(orgroot);
                    // The selected org ids are narrowed to the base members inside the chosen
                    // scope.
                    orgrange = getOrgRangeBaseMember(orgIds);
                    Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                    disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                    disMaps = delNoOrgMember(disMaps, orgrange);
                    // Candidate templates are those distributed to the range plus those that
                    // already have a report for an org in the range.
                    Set<Long> tempIds = new HashSet<>(disMaps.keySet());
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity", "id,template.id", new QFilter[]{
                                    new QFilter("entity", "in", orgrange), getFilter(getF7id(null)), getReportTypeFilter()
                            }
                            , null);
                    if (reportColls != null) {
                        Set<Long> exitReportTmpIds = reportColls.stream().map(r -> r.getLong("template.id")).collect(Collectors.toSet());
                        tempIds.addAll(exitReportTmpIds);
                    }
                    // For cycle tables the permission ids from the template path are discarded and
                    // rebuilt from the versioned template mapping.
                    rTempIds = new HashSet<>(16);
                    if (f7IdMap != null) {
                        Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                        // The currency lookup covers both the selected ids and their base members.
                        Set<Long> orgrange_final = new HashSet<>(orgIds);
                        orgrange_final.addAll(orgrange);
                        // The returned value is not used here. The call only fills the thread
                        // cache under "org_curr".
                        ThreadCache.get("org_curr", () -> {
                            return (DimensionUtil.getCurrencyDynasByModelId(getModelId(), orgrange_final, f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id")));
                        });
                        rTempIds = new HashSet<>(source2Right.values());
                        handleTemplates(rTempIds);
                        flag = true;
                    }
                }

                // On the template tab the report-query argument is always true. Only cycle tables
                // pass the real mode.
                TemplatePermCrossUtil.filterNoPermTemplates(qFilter, rTempIds, getModelId(), isCycleTables, isCycleTables ? isFromReportQuery() : true, flag);
                if (withoutOrgTree) {
                    root = TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, showType);
                } else if (isCycleTables) {
                    Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
                    Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
                    QFilter currencyfilter = booleanQFilterPair.p2;
                    boolean isEcCurrency = booleanQFilterPair.p1;
                    root = TreeBuilder.getCycleTablesTree(rootNodecollection, (TemplateTreeNode) root, () -> new QFilter[] { qFilter }, showType
                            , null, getModelId(), orgrange, getFilter(getF7id(null))
                            , rTempIds, isEcCurrency, org_curr, currencyfilter, isFromReportQuery());
                } else {
                    root = TreeBuilder.getTemplateTreeNew(rootNodecollection, (TemplateTreeNode) root, () -> new QFilter[] { qFilter }, showType, null);
                    // An empty template tree still gets cached, but the user is told there is
                    // nothing to show.
                    if (root != null && root.getChildren().isEmpty()) {
                        showNullTreeTip(currentTab);
                    }
                }
                root = (TemplateTreeNode) TreeBuilder.setOpen(root);
            }
            cacheRoot(currentTab, root);
            return root;
        } else {
            showType = this.getPageCache().get("showorgtype");
            OrgTreeNode root = initOrgTree(getModelId(), showType, isCsl(), true);
            if (root == null) {
                showNullTreeTip(currentTab);
                return null;
            }
            fillReportStatus(root);
            //初始主体结构树默认展开下级第一个节点
            if (DimTypesEnum.ENTITY.getNumber().equals(root.getNumber())
                    && root.getChildren() != null && !root.getChildren().isEmpty()) {
                TreeBuilder.setOpen(root.getChildren().get(0));
            } else {
                TreeBuilder.setOpen(root);
            }
            cacheRoot(currentTab, root);
            return root;
        }
    }

	/*
	 * 批量操作，跳转文件界面
	 */
	public void showMultiBatchExportView(String key) {
		try{
			DynamicObject cslSchemeDy = (DynamicObject) getModel().getValue("cslscheme");
			DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
			DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");

			// Scenario is the only required dimension. The others are sent as 0 when empty.
			if(sceneDy == null){
				throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
			}

			FormShowParameter fm = new FormShowParameter();
			fm.setParentFormId(getView().getFormShowParameter().getFormId());

			if("btn_batchprint".equals(key)){
				fm.setFormId("bcm_reportlistmultiprint");
			}else{
				fm.setFormId("bcm_reportlistmultiexport");
			}
			// 模型id
			fm.setCustomParam("KEY_MODEL_ID", getModelId());
			// 方案：为空传0
			fm.setCustomParam("cslscheme", (cslSchemeDy==null?0L:cslSchemeDy.getLong("id")));
			// 下面维度为空传0
			fm.setCustomParam("scenario", (sceneDy==null?0L:sceneDy.getLong("id")));
			fm.setCustomParam("year", (yearDy==null?0L:yearDy.getLong("id")));
			fm.setCustomParam("period", (periodDy==null?0L:periodDy.getLong("id")));
			fm.setCustomParam("currency", (cyDy==null?0L:cyDy.getLong("id")));

			/*
			 *	如果模板选了,不看树上选的,直接传模板;
			 * 	如果模板没选,就传树上选的;
			 * 	最后如果都没选,传0
			 */
			DynamicObject orgDy = getSelectedEntity();
			DynamicObject[] temps = getSelectTemplates(false);
			// With no template rows returned, the template tree node decides: its id, or 0 when
			// nothing is chosen in the tree.
			if(temps == null){
				String tempId = this.getPageCache().get("templateselectedNodeId");
				// "root" is the tree's root node, not a template id. Long.valueOf would throw on
				// it, and the outer catch would only log that, so the user is warned here instead.
				if(tempId != null && tempId.equals("root")){
					getView().showTipNotification(ResManager.loadKDString("当前不可选择root根节点。","ReportListPlugin_84", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				fm.setCustomParam("selecttemplate", StringUtils.isEmpty(tempId) ? new Long[]{0L} : new Long[]{Long.valueOf(tempId)});
			}else{
				Object[] pks = (Object[])ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("PKS"));

				List<DynamicObject> sortTemps = new ArrayList<>(temps.length);
				// Templates are keyed by id. If two share an id, the first one is kept, so toMap
				// never throws on duplicates.
				Map<Long, DynamicObject> dyMaps = Arrays.stream(temps)
						.collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (o1,o2) -> o1));
				// The loop rebuilds the selection in the order of the cached PKS, not the order
				// getSelectTemplates returned, so the templates reach the export form in the same
				// order as the list.
				for (int i = 0; i < pks.length; i++) {
					sortTemps.add(dyMaps.get(pks[i]));
				}

				List<Long> ids = DynamicObjectCollectionUtil.getLongFieldList(sortTemps,"template.id");
				// 这里可能会 传 0 ？因为排除后为空
				fm.setCustomParam("selecttemplate", (ids == null || ids.isEmpty()) ? new Long[] { 0L }
						: ids.toArray());
			}

			// 报表列表导出报表，根据选中会计主体的组织范围过滤报表
			//单选组织有明细，弹框要求选择具体主体
			if (orgDy != null && orgDy.getString("number").equals("Entity")) {
				throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21", "fi-bcm-formplugin", new Object[0]));
			}

			// Org precedence: the entity ids of the selected templates, then the org tree node,
			// then the org tab's id. The tab's id is used only when the tab still shows the
			// default name "组织"; otherwise 0 is passed.
			Long[] ids = DynamicObjectCollectionUtil.getFieldPKArray(temps, "entity.id");
			long orgId = getTabInfo("orgTabInfo").id;
			String orgName = getTabInfo("orgTabInfo").name;

			fm.setCustomParam("org",
					ids == null || ids.length == 0 ? (orgDy == null ? ("组织".equals(orgName) ? new Long[] { 0L } : new Long[] { orgId }) : new Long[] { orgDy.getLong("id") }) : ids);
			fm.setStatus(OperationStatus.EDIT);
			fm.setCustomParam("KEY_MODEL_NUMBER", getModelNum());
			fm.setParentPageId(getView().getPageId());
			fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(fm);
		} catch (KDBizException e) {
			throw e;
		} catch (Exception e) {
			log.error(e);
		}
	}
	

	/*
	 * 初始化文件序时簿的常用维度
	 */
	private void refreshCommonDim(){
		initCslschemeValue(String.valueOf(getModelId()),false);
		if(getModel().getValue("cslscheme") == null ){
			getView().showTipNotification(ResManager.loadKDString("请先选择组织视图。", "GuideBasePlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}



	/**
	 * 勾稽检查，并按检查结果逐条写日志
	 */
	private void actionCheckUp(){
		// The map is keyed "orgId|templateId"-style as "p1|p2", and each value holds [orgName,
		// number, name]. Every key ends up with exactly one log line.
		Map<Pair<Long, Long>, CheckResultenum> result = null ;

		Map<String, List<String> > map = getChklogMessageMap();

		// Year and period are read before the check so that the failure path below can still name
		// them in its log.
		String yearNum = ((DynamicObject)getModel().getValue("year")).getString("number");
		String periodNum = ((DynamicObject)getModel().getValue("period")).getString("number");

		try {
			result = checkUpChk(true, false);
		} catch (Exception e) {
			//检查异常时，全部记为勾稽检查失败
			map.forEach((k,v)-> {
				String orgName = v.get(0);
				String number = v.get(1);
				String name = v.get(2);
				writeSuccessLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
						String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败"
								, "ReportListPlugin_159", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));
			});

			throw new KDBizException(e.getMessage());
		}

		if (result != null) {
			getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin", new Object[0]));
			//有计算结果
			try {
				result.forEach((k, v) -> {
					if(v.getIndex() == CheckResultenum.FAIL.getIndex() || v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
						List<String> msgList = map.get(k.p1 + "|" + k.p2);
						if(msgList != null) {
							String orgName = msgList.get(0);
							String number = msgList.get(1);
							String name = msgList.get(2);

							if(v.getIndex() == CheckResultenum.FAIL.getIndex()) {
								writeFailLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
										String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败"
												, "ReportListPlugin_159", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));

							}
							if(v.getIndex() == CheckResultenum.SUCCESS.getIndex() || v.getIndex() == CheckResultenum.NOFORMULA.getIndex()) {
								writeSuccessLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
										String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查成功"
												, "ReportListPlugin_160", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));
							}
							// Logged entries are removed so that the trailing loop only reports
							// keys that received no usable result. That loop iterates result, not
							// map, so the removal is allowed here.
							map.remove(k.p1 + "|" + k.p2);
						}
					}
				});
			}catch (Exception e){

			}
		}

		//剩余的写日志
		map.forEach((k,v)-> {
			String orgName = v.get(0);
			String number = v.get(1);
			String name = v.get(2);
			writeSuccessLog(ResManager.loadKDString("勾稽检查" , "ReportListPlugin_26", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败"
							, "ReportListPlugin_159", "fi-bcm-formplugin", new Object[0]),yearNum,periodNum,orgName,number,name));
		});

		refreshBillList(getF7id(null));
	}


	/**
	 * Success and fail both go through writeLog, so the outcome shows only in the message text.
	 */
	@Override
	public void writeSuccessLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}

	@Override
	public void writeFailLog(String opName, String objNumber) {
		writeLog(opName, objNumber);
	}



	//校验至少选中一条数据，才能显示后面对话框
	private boolean checkSelected() {
		// Shows a tip and returns false when no list row is selected, so callers can stop early.
		BillList list = getControl("billlistap");
		
		if(list.getSelectedRows().isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
			return false ;
		}
		return true;
	}
	
	private Object[] getSelectedPks() {
		BillList list = getControl("billlistap");
		return list.getSelectedRows().getPrimaryKeyValues();
		
	}

	/**
	 * Without the org tree, the entity field is used. Otherwise the cached tree node id is loaded
	 * once per thread under the key "org"+id. Null means no node is chosen.
	 */
	private DynamicObject getSelectedEntity(){
		if(withoutOrgTree){
			DynamicObject org = (DynamicObject) getModel().getValue("entity");
			return org ;
		}else{
			String orgId = this.getPageCache().get("entityselectedNodeId");
			if(kd.bos.util.StringUtils.isEmpty(orgId)) {
				return null ;
			}
			return ThreadCache.get("org"+orgId, ()->BusinessDataServiceHelper.loadSingleFromCache(kd.bos.util.StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) :0L,"bcm_entitymembertree"));
		}
	}

	private void actionCopyHis() {
		DynamicObject model = (DynamicObject) getModel().getValue("model");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		// The first fiscal year has no prior year to copy from, so it is rejected before the
		// selection is checked.
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
					"ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (!checkSelected()) return;
		Map<String,Object> value = new HashMap<>();
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCaption(ResManager.loadKDString("操作确认", "ReportListPlugin_33", "fi-bcm-formplugin", new Object[0]));
		param.setFormId("bcm_confirm_copyhis");
		param.setCustomParams(value);
		// The confirmation's answer is handled in the close callback under "bcm_confirm_copyhis".
		param.setCloseCallBack(new CloseCallBack(this,"bcm_confirm_copyhis"));
		getView().showForm(param);
	}


	/*
	 * 调整期初数
	 */
	private void actionYbCarried(){

		if (!checkSelected()) return;

		DynamicObject model = (DynamicObject) getModel().getValue("model");
		QFilter modelqfilter = new QFilter("model", "=", model.getLong("id"));
		//当前期间所在财年
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		if (ModelUtil.isFirstYear(model.getLong("id"), year.getLong("id"))) {
			getView().showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
					"ReportListPlugin_34", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// The previous fiscal year is the member of this model with the highest dseq below the
		// current year whose number starts with "FY".
		DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree","dseq",new QFilter[] {new QFilter("id", "=", year.getLong("id"))});

		QFilter seqqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));

		QFilter numberqf = new QFilter("number", "like", "FY%");

		DynamicObjectCollection lastyearobj = QueryServiceHelper.query("bcm_fymembertree","id",new QFilter[] {seqqfilter,modelqfilter,numberqf},"dseq desc",1);
		//当前组织
		String orgid = getPageCache().get("entityselectedNodeId");
		//当前情景
		DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
		//当前期间
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		//当前币别
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		//展示打开
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_carryconfirm");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		//自定义参数, 模型, 情景, 财年, 期间, 币别, 组织
		formShowParameter.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
		formShowParameter.setCustomParam("bcm_scenemembertree", scenario.getLong("id"));
		formShowParameter.setCustomParam("bcm_fymembertree", year.getLong("id"));
		formShowParameter.setCustomParam("bcm_periodmembertree", period.getLong("id"));
		formShowParameter.setCustomParam("bcm_currencymembertree", currency.getLong("id"));
		formShowParameter.setCustomParam("orgid", orgid);
		// The first-year check above is what is relied on for this query to return a row.
		formShowParameter.setCustomParam("lastyearid",lastyearobj.get(0).getLong("id"));
		formShowParameter.setCustomParam("carryids",getSelectedPks());
		HashMap<String, ArrayList<Object>> logMap = getlogMessageMap();
		formShowParameter.setCustomParam("logMap",logMap);
		getView().showForm(formShowParameter);
	}

	// 状态重置,更新模板
	private void actionDelete(){
		if (!checkSelected()) return;

		// 启用数据锁时，已上报的报表不允许状态重置
		boolean isDataLockOpen = OlapServiceHelper.checkMeasure(getModelNum()
				, FacTabFieldDefEnum.FIELD_LOCK.getField());
		
		// Committed reports block a reset only when the model has the data-lock measure. Without
		// it, any selected report may be reset.
		if(isDataLockOpen) {
			BillList list = this.getControl("billlistap");
	        QFilter filter = new QFilter("id", "in", list.getSelectedRows().getPrimaryKeyValues());
	        filter.and("reportstatus","=", ReportStatusEnum.COMMIT.status());
	        if(QueryServiceHelper.exists("bcm_reportlistentity",filter.toArray())) {
	        	getView().showTipNotification(ResManager.loadKDString("已上报的报表不允许执行状态重置。", "ReportListPlugin_164", "fi-bcm-formplugin", new Object[0]));
	        	return ;
	        }
		}

		// The reset itself runs in the confirm callback keyed "btn_delete".
		getView().showConfirm(
				ResManager.loadKDString("确定对已选报表状态重置（按模板设置更新报表）？\r\n有维度报表：编制中的"
						+ "报表会被重置为未编制状态；编制完成和已上报的报表将会更新表样设置，但不会更新报表状态；会保留所有重置报表的数据。\r\n无维度报表："
						+ "编制中的报表会被重置为未编制状态，不会保留表样数据；编制完成和已上报的报表不允许状态重置。", "ReportListPlugin_35", "fi-bcm-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel,new ConfirmCallBackListener("btn_delete"));
	
	}


    //这里是递归获取下级的所有模版
    private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean includeAllSubordinate,
                                          boolean includeDirectLevel, Set<Long> templateIdSet) {
        if (templateTreeNode == null) {
            return;
        }
        if (templateTreeNode.isIstemplate()) {
            templateIdSet.add(Long.valueOf(templateTreeNode.getId()));
        } else {
            if (withoutOrgTree) {
                DynamicObjectCollection tempColls;

                List<ITreeNode<Object>> childNodeList = new ArrayList<>(16);
                getAllChildNode(templateTreeNode, childNodeList);
                QFilter qFilter = new QFilter("model", "=", getModelId());
                QFilter usageFilter = new QFilter("usage", "=", '1');
                // Query reports do not restrict templates by usage, so the usage condition is
                // dropped.
                if("queryreport".equals(getFormCustomParam("used"))){//查询报表查询时，业务属性不做限制
                    usageFilter = null;
                }
                if (usageFilter != null) {
                    qFilter.and(usageFilter);
                }
                QFilter typeFilter = new QFilter("templatetype", "in",
                        Lists.newArrayList(TemplateTypeEnum.FIX.getType()+"", TemplateTypeEnum.DYNA.getType()+""));
                qFilter.and(typeFilter);
                qFilter.and( new QFilter("status", "=", '1'));
                qFilter.and(new QFilter("templatecatalog","in", DataTypeConvertUtil.convert(childNodeList.stream().map(n ->n.getId()).collect(Collectors.toList()))));
                GuidePageUtils.filterCatalogTree(getView(),qFilter);
                // Keeps only templates the current user is permitted to see in this model.
                kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(qFilter, getModelId(),Long.valueOf(RequestContext.get().getUserId()));//添加基于用户权限的过滤
                tempColls = TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[]{qFilter}, null);
                templateIdSet.addAll(tempColls.stream().map(t ->t.getLong("id")).collect(Collectors.toList()));
                return;
            }
            List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
            for (ITreeNode<Object> node : treeNodeList) {
                if (((TemplateTreeNode) node).isIstemplate()) {
                    templateIdSet.add(Long.valueOf(node.getId()));
                } else {
                    // With neither flag, only templates directly under this node are kept.
                    // includeDirectLevel adds the templates of each child catalog, and
                    // includeAllSubordinate also recurses into deeper catalogs.
                    if (includeAllSubordinate || includeDirectLevel) {
                        List<ITreeNode<Object>> childNodeList = node.getChildren();
                        for (ITreeNode<Object> childNode : childNodeList) {
                            if (((TemplateTreeNode) childNode).isIstemplate()) {
                                templateIdSet.add(Long.valueOf(childNode.getId()));
                            } else {
                                if (includeAllSubordinate) {
                                    getTemplateIdsByTreeNode((TemplateTreeNode) childNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects leaves plus every inner node. An inner node is added once per child, so it can
     * appear more than once. The list only feeds an "in" filter, where repeats do not change the
     * result.
     */
    private void getAllChildNode(ITreeNode<Object> node, List<ITreeNode<Object>> childNodeList){
        if (node.getChildren() == null || node.getChildren().isEmpty()){
            childNodeList.add(node);
        }else{
            for (ITreeNode<Object> childNode: node.getChildren()) {
                getAllChildNode(childNode, childNodeList);
                childNodeList.add(node);
            }
        }
    }


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("entity.name".equals(key)) {
                // The deserialized org display map is cached per thread, so each row does not
                // deserialize the page cache again.
                Map<String, String> treeCacheMap = ThreadCache.get("RLPKDTM", ()->(Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("treeCacheMap")));
                String orgNumber = e.getRowData().getString("entity.number");
                String formatValue = treeCacheMap.get(orgNumber);
                // Falls back to the plain org name when the map has no display text for this org
                // number.
                if(org.apache.commons.lang3.StringUtils.isEmpty(formatValue)){
                   formatValue= e.getRowData().getString("entity.name");
                }
                e.setFormatValue(formatValue);
            }else if ("datacollectstatus".equals(key) || "datacollecttime".equals(key)){
                // Built once per thread and shared by every row and both collect columns.
                Table<String, String, DynamicObject> status = ThreadCache.get("STATUS", ()-> this.getDataCollectStatus());
                // No scenario, year or period, or no collect records, leaves the cell's default
                // value.
                if (status == null || status.size()  == 0){
                    return;
                }
                String orgNumber = e.getRowData().getString("entity.number");
                String templateNum = e.getRowData().getString("template.number");
                // Stays empty when the status code is not one of 1 to 5.
                Object value = "";
                if (status.contains(orgNumber,templateNum)){
                    DynamicObject dy = status.get(orgNumber,templateNum);
                    if ("datacollectstatus".equals(key)){
                        switch (dy.getInt("collectstatus")){
                            case 1:
                                value =  DataCollectRecordEnum.TOEXCUTE.getValue();
                                break;
                            case 2:
                                value = DataCollectRecordEnum.EXCUTING.getValue();
                                break;
                            case 3:
                                value = DataCollectRecordEnum.EXECUTED.getValue();
                                break;
                            case 4:
                                value = DataCollectRecordEnum.BREAK.getValue();
                                break;
                            case 5:
                                value = DataCollectRecordEnum.READY.getValue();
                                break;
                            default:
                        }
                    }else{
                        // 待执行状态不显示采集时间
                        if (DataCollectRecordEnum.TOEXCUTE.index - 48 != dy.getInt("collectstatus")) {
                            // Converted with the server's default time zone before formatting.
                            LocalDateTime localDateTime = LocalDateTime.ofInstant(dy.getDate("modifydate").toInstant(), ZoneId.systemDefault());
                            value = dateTimeFormatter.format(localDateTime);
                        }
                    }
                    e.setFormatValue(value);
                }
            }
        }
    }

    private void treeNodeClick(String selectedNodeId) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(selectedNodeId)) {
            // A "1" = 0 filter matches no row, so an empty node id shows an empty list.
            doRefreshBillList(new QFilter("1", "=", 0));
            return;
        }
        String treeviewId = getPageCache().get("treeEntity");
        // Without member permission on the clicked org, the list is emptied and the click is not
        // recorded.
        if ("treeview_entity".equals(treeviewId) && !isOrgMemberHavePerm(selectedNodeId)) {
            doRefreshBillList(new QFilter("1", "=", 0));
            getView().showTipNotification(ResManager
                    .loadKDString("您没有当前操作对应的成员权限，请重新选择。", "ReportListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ("treeview_entity".equals(treeviewId)) {
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            List<String> selectnodes = new ArrayList<>();
            if (getPageCache().get("selectorgs") != null) {
                selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
            }
            // Removing before adding keeps each id once and moves the latest click to the end of
            // the list.
            selectnodes.remove(selectedNodeId);
            selectnodes.add(selectedNodeId);
            getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
            // The selection is recorded even when the entity tree is not cached, but nothing is
            // refreshed in that case.
            if (orgTreeModel == null) {
                return;
            }
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(selectedNodeId);
            // An unknown node or the root node resets all status counts to zero; processing
            // continues after that.
            if (orgNode == null || orgNode.getParent() == null) {
                setAllLabelZero();
            }
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedNodeId);
            String identification = getView().getEntityId();
            setBtnVisableBySelectOrg(orgNode, identification);
            getPageCache().put("entityselectedNodeId", selectedNodeId);

        } else if ("treeview_template".equals(treeviewId)) {
            getPageCache().put("templateselectedNodeId", selectedNodeId);
        } else {
            getPageCache().put("ctselectedNodeId", selectedNodeId);
        }
        treeNodeClickCache(selectedNodeId, treeviewId);
        refreshTreeAndBillList(getF7id(null));
    }

    /**
     * 选择组织时按钮动态设置可见/不可见
     *
     * @param orgNode
     * @param identification
     */

    private void setBtnVisableBySelectOrg(OrgTreeNode orgNode, String identification) {
        if ("bcm_report_list".equals(identification) && orgNode != null) {
            // 是否是末级节点
            if (orgNode.getChildSize() <= 0) {
                getView().setVisible(false, new String[]{"btn_report_merge"});
                getView().setEnable(false, new String[]{"onekeymerge"});
                getView().setEnable(true, new String[]{"btn_rpadataimport"});

            } else {
                getView().setVisible(true, new String[]{"btn_report_merge"});
                getView().setEnable(true, new String[]{"onekeymerge"});
                getView().setEnable(true, new String[]{"btn_rpadataimport"});
            }
        }
    }

    /**
     * Only the template tree reads its own selection. Any other treeEntity value, including none,
     * returns the entity selection. This may be null when nothing has been clicked.
     */
    public String getSelectTreeNodeId() {

        String treeviewId = getPageCache().get("treeEntity");
        String selectTreeNodeId = "";
        if ("treeview_template".equals(treeviewId)) {
            selectTreeNodeId = getPageCache().get("templateselectedNodeId");

        } else {
            selectTreeNodeId = getPageCache().get("entityselectedNodeId");
        }
        return selectTreeNodeId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        List<String> otherDim = null;
        // With no org tree, entity is chosen as a field, so it becomes one of the required
        // dimensions.
        if (withoutOrgTree) {
            otherDim = Lists.newArrayList(new String[]{"model","scenario", "year", "period", "currency", "entity"});
        } else {
            otherDim = Lists.newArrayList(new String[]{"model","scenario", "year", "period", "currency"});
        }
        String propertyName = e.getProperty().getName();
        // The parameter is the stack depth to log. A value that is not a number throws
        // NumberFormatException and ends the handler.
        String param = ConfigServiceHelper.getStringParamNoModel("num_threadtraceptint");
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(param)) {
            int level = Integer.parseInt(param);
            log.info("propertyChanged_threadTrace:\npropertyName:" + propertyName + ",\nnewdata:"
                    + e.getChangeSet()[0].getNewValue() + ",\nolddata:" + e.getChangeSet()[0].getOldValue() + "\n"
                    + ThrowableHelper.generateThreadStackTraceMessageInfo(level));
        }
        /**
         * 体系变更
         */
        if ("model".equals(propertyName)) {
            // Caches are cleared before the new value is read, so they are cleared even when the
            // model is set to empty.
            clearValuePageCacheWhenModelChange();

            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // The new model id goes into the thread cache before dealCurrencyF7 and the later
                // steps run in this same call.
                ThreadCache.put("getModelId", newValue.getLong("id"));

                // Without a default currency the handler stops here. The trees have not been
                // cleared yet and the list is not refreshed.
                if (!dealCurrencyF7()) {
                    getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。", "ReportListPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                initCslschemeValue(newValue.getString("id"), false);

                TreeView tree = getControl("treeview_entity");
                tree.deleteAllNodes();
                tree = isCycleTablesView() ? getControl("treeview_cycletables") : getControl("treeview_template");
                tree.deleteAllNodes();
                // After a model change the entity tab is always the selected tab.
                getPageCache().put("tabSelected", "tabpageap_entity");
                String currentTab = "tabpageap_entity";
                refreshNoSelectedTabTreeCache(currentTab);
                if (checkDimOfUserSelected(false)) {
                    Tab tab = getControl("tabap");
                    tab.selectTab("tabpageap_entity");
                    tab.activeTab("tabpageap_entity");
                    dimensionMap = getF7id(null);

                    if (getPageCache().get("searchValue") != null && !"".equals(getPageCache().get("searchValue"))) {
                        searchMember(getPageCache().get("searchValue").toLowerCase(Locale.ENGLISH).trim(), true);
                        getPageCache().remove("noData");
                    }

                }
            } else {
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // A member that belongs to a different model than the current one is cleared again.
            // The reset runs inside beginInit/endInit so it is not handled as a new change.
            // propertyChangedDimUse above has already run for it.
            if (this.getModel().getValue("model") != null && newValue != null
                    && newValue.getDataEntityType().getProperties().containsKey("model")
                    && newValue.getDynamicObject("model").getLong("id") != getModelId()) {
                this.getModel().beginInit();
                this.getModel().setValue(propertyName, null);
                this.getModel().endInit();
                return;
            }
            setCslValueOfByScenarioKey(propertyName);

            if (!isSureReturn) {
                return;
            }

            if (newValue == null) {
                dimensionMap = null;
            } else {
                // The changed dimension is passed on its own as newValue, so it is taken out of
                // the list of the other dimensions.
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }

            // For an entity change, the map built from the other dimensions is replaced by the
            // current F7 values.
            if ("entity".equals(propertyName)) {
                dimensionMap = getF7id(null);
            }
            refreshTree(null);
            /** 年和期间变化，需要刷新已有维度字段 **/
            if (("year".equals(propertyName) || "period".equals(propertyName)) && this.getModel().getValue("model") != null
                    && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
                String currentTab = getPageCache().get("tabSelected");
                refreshCommonDim();
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
            }
            // Control falls through to the dimension check below. A full map refreshes the list a
            // second time with dimensionMap; a null one empties it.
            refreshBillList(getF7id(null));
            setAllCheckbox(true);
            setCheckbox("box_all", true);
        } else if ("screenlist".equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            if (null == newValue) {
                return;
            }
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            if (!isSureReturn) {
                return;
            }
            treeNodeClick(getSelectTreeNodeId());
            return;

        } else if (!"box_unweave".equals(propertyName) && !"box_weaving".equals(propertyName) && !"box_complete".equals(propertyName) && !"box_commit".equals(propertyName) && !"box_back".equals(propertyName)) {
            if ("box_all".equals(propertyName)) {
                boolean value = (boolean) getModel().getValue("box_all");
                // Inside beginInit/endInit, setting the five boxes does not re-enter this handler
                // for each box.
                this.getModel().beginInit();
                setAllCheckbox(value);
                this.getModel().endInit();

                dimensionMap = getCurrentFilterParam(otherDim);
            } else if ("cslscheme".equals(propertyName)) {
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                saveUserChangedCslscheme(newValue);

                // Without an org tree, entity is an ordinary field tied to the scheme, so a scheme
                // change clears it.
                if (withoutOrgTree) {
                    this.getModel().setValue("entity", null);
                }
                // A cleared scheme leaves dimensionMap null, which empties the list below.
                if (newValue != null) {
                    refreshTree(null);
                    refreshBillList(getF7id(null));
                    return;
                }

            }
        } else {
            // box_all is ticked only when all five status boxes are ticked.
            boolean value = ((boolean) getModel().getValue("box_unweave")) && ((boolean) getModel().getValue("box_weaving"))
                    && ((boolean) getModel().getValue("box_complete")) && ((boolean) getModel().getValue("box_commit"))
                    && ((boolean) getModel().getValue("box_back"));
            this.getModel().beginInit();
            setCheckbox("box_all", value);
            this.getModel().endInit();

            dimensionMap = getCurrentFilterParam(otherDim);
        }


        // 没有维度值时,不允许查询
        if (dimensionMap == null || dimensionMap.size() == 0) {
            if ("combofield_ct".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                getPageCache().put("showcttype", newValue);
                refreshBillList(getF7id(null));
                return;
            }
            if ("combofield".equals(propertyName)) {
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = (String) changeSet[0].getNewValue();
                String oldValue = (String) changeSet[0].getOldValue();
                // The previous scope is stored before the confirmation is shown.
                getPageCache().put("oldValue", oldValue);
                if ("alllevel".equals(newValue)) {
                    checkmodel();
                    getView().showConfirm(
                            ResManager.loadKDString("启用包含所有下级的选项可能会等待较长时间，确定启用？",
                                    "ReportListPlugin_7", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("allsubordinate_comfirm", this));
                } else if ("directlevel".equals(newValue)) {
                    checkmodel();
                    getView().showConfirm(
                            ResManager.loadKDString("启用包含直接下级的选项可能会等待较长时间，确定启用？",
                                    "ReportListPlugin_8", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("directLevel_comfirm", this));

                } else if ("allleaf".equals(newValue)) {
                    checkmodel();
                    getView().showConfirm(
                            ResManager.loadKDString("启用包含所有末级的选项可能会等待较长时间，确定启用？",
                                    "ReportListPlugin_85", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("allleaf_comfirm", this));

                } else if ("me".equals(newValue)) {
                    // The "me" scope refreshes at once without asking.
                    refreshTreeAndBillList(getF7id(null));
                }
            }else if ("showorgtype".equals(propertyName)) {
                String showType = (String) getModel().getValue("showorgtype");
                getPageCache().put("showorgtype", showType);
                refreshTree(null);
            }else if("showtmptype".equals(propertyName) || "showcttype".equals(propertyName)){
                String showType = (String) e.getChangeSet()[0].getNewValue();
                getPageCache().put(propertyName, showType);
                refreshTree(null);
            }
            else {
                // This is the fallback for a dimension, scheme or status change that left a
                // required value empty. It applies a filter that matches no row, zeroes the status
                // counts and still refreshes the user task tab.
                BillList billList = (BillList) getView().getControl("billlistap");
                billList.setFilter(new QFilter("1", "=", 0));
                billList.refresh();
                setAllLabelZero();
                String orgScope = (String) this.getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), getTabInfo("orgTabInfo").name,getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null),isShowCTStatus(),orgScope);
            }
            return;
        }

        refreshBillList(dimensionMap);
    }

    /**
     * This only reacts to scenario. The scheme is cleared when it is not among the schemes built
     * for this model and scenario. The reset is not wrapped in beginInit, so it arrives here again
     * as a cslscheme change.
     */
    protected void setCslValueOfByScenarioKey(String key) {
        if (!"scenario".equals(key))
            return;
        Object cslDy = this.getModel().getValue("cslscheme");
        Object scene = this.getModel().getValue(key);
        if (!(cslDy instanceof DynamicObject) || !(scene instanceof DynamicObject))
            return;

        long sceId = ((DynamicObject) scene).getLong("id");
        long modelId = getModelId();
        List<Long> cslIds = DimensionServiceHelper.buildCslschemeFilter(modelId, sceId);
        if (!cslIds.contains(((DynamicObject) cslDy).getLong("id"))) {
            this.getModel().setValue("cslscheme", null);
        }

    }

    private void clearValuePageCacheWhenModelChange() {
        getPageCache().remove("permMap");
        getPageCache().remove("distributemap");
        getPageCache().remove("selectorgs");
        getPageCache().remove("cache_treetemplate");
        getPageCache().remove("cache_treeentity");
        getPageCache().remove("tempTabInfo");
        getPageCache().remove("orgTabInfo");
        getPageCache().remove("cache_treecycletables");
        getPageCache().remove("ctTabInfo");
        getPageCache().remove("showorgtype");
        getPageCache().remove("entityselectedNodeId");

        // The defaults are written as initialization; updateView runs after endInit so the
        // controls show them.
        this.getModel().beginInit();
        this.getModel().setValue("combofield", "me");
        this.getModel().setValue("showorgtype", Integer.valueOf(4));
        Label orgLabel = (Label) getView().getControl("orglabel");
        orgLabel.setText("");
        this.getModel().endInit();
        getView().updateView("combofield");
        getView().updateView("showorgtype");
        getView().updateView("flexpanelap24");

        clearScreenlist();

        // A new list is passed so the static set itself is never handed out.
        propertyChangedModelUse(new ArrayList<>(dimKeys));
    }

    private void clearScreenlist() {
        this.getModel().beginInit();
        this.getModel().setValue("screenlist", null);
        this.getModel().endInit();
        getView().updateView("screenlist");
    }

    /**
     * Only the entity, template and cycle tables tabs change anything. The entity tab enables
     * onekeymerge; the other two disable it.
     */
    private void refreshTabInfo(String currentTab) {
        if ("tabpageap_entity".equals(currentTab)) {
            Label orgLabel = (Label) getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112",  "fi-bcm-formplugin", new Object[0]);
                orgLabel.setText((isCycleTablesView()?ctMessage:tempMessage)+ getTabInfo(isCycleTablesView()? "ctTabInfo" : "tempTabInfo").name);
            }
            getPageCache().put("treeEntity", "treeview_entity");
            getView().setEnable(true, new String[]{"onekeymerge"});
        } else if("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab)){
            Label orgLabel = (Label)getView().getControl(isCycleTablesView() ? "orglabel_ctview" : "orglabel");
            if (orgLabel != null) {
                orgLabel.setText(String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113",
                        "fi-bcm-formplugin", new Object[0]), getTabInfo("orgTabInfo").name));
            }
            getPageCache().put("treeEntity",isCycleTablesView() ? "treeview_cycletables" : "treeview_template");
            getView().setEnable(false,new String[] { "onekeymerge" });
        }
    }

    private void setAllCheckbox(boolean value) {
        // Checkbox keys are "box_" plus the status number. setCheckbox skips keys the form has no
        // property for.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCheckbox("box_" + reportStatusEnum.number(), value);
        }

    }

    private void setCheckbox(String key, boolean value) {
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty != null) {
            getModel().setValue(key, Boolean.valueOf(value));
            getView().updateView(key);
        }
    }

    private void setAllLabelZero() {
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            setCount("lab_" + reportStatusEnum.number(), 0);
        }
        setCount("lab_all", 0);
    }

    /**
     * All or nothing: one empty field makes the whole result null. For "period" the map gets
     * periodf7id and bcm_periodmembertree; "year" maps to bcm_fymembertree instead, and "model"
     * adds only modelf7id.
     */
    protected HashMap<String, Long> getCurrentFilterParam(List<String> filters) {
        HashMap<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }

            map.put(key + "f7id", dynamicObject.getLong("id"));
            if ("year".equals(key)) {
                map.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if (!"model".equals(key)) {
                map.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            } else if ("version".equals(key)) {
                map.put("bcm_eb_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }
        return map;
    }

    /**
     * Like the id variant, this returns null as soon as one field is empty. Values are keyed by
     * the plain field name.
     */
    protected HashMap<String, String> getCurrentFilterParam(List<String> filters, String filtField) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }
            map.put(key, dynamicObject.getString(filtField));
        }
        return map;
    }

    /**
     * Ids are keyed by the plain field name; one empty field makes the result null.
     */
    private Map<String, Long> getCurrentFilterParamId(List<String> filters) {
        Map<String, Long> map = new HashMap<>(16);
        for (String key : filters) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) {
                return null;
            }
            map.put(key, dynamicObject.getLong("id"));
        }
        return map;
    }

	private boolean isCTRoot = false;

	private void refreshBillList(HashMap<String, Long> f7IdMap) {
		// With no F7 selection, an empty list is shown through a filter that never matches, and
		// the stored rows are left in place.
		if (f7IdMap == null || f7IdMap.isEmpty()) {
			//显示空列表
			doRefreshBillList(new QFilter("1", "=", 0));
		} else {
			// Rows for this group are cleared before the list is rebuilt, so the refresh filtered
			// by groupid shows only the rows inserted in this pass.
			doDeleteReportList();
			if (isShowCTStatus() && isCycleTablesView()) {
				doPrepareReportListByCt(f7IdMap);
			} else {
				doPrepareReportList(f7IdMap);
			}
			doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
			setBtnEnableByPerm(true);
		}
	}

	private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
		setCheckBoxNum(null);
		//默认选中套表页签的节点ID
		if (getPageCache().get("ctselectedNodeId") == null) {
			getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
		}
		String selectCtNode = getPageCache().get("ctselectedNodeId");
		// On the user task tab, or when the cycle table root is chosen, the tree root id is used
		// instead of the cached selection.
		selectCtNode = (isTabUserTask() || isCTRoot) ? getTemplateTreeRootId() : selectCtNode;
		Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode);
		TaskReportHelper.filterTemplateByUserTask(getPageCache(), cycleTablesIds, isTabUserTask(), null);
		if (cycleTablesIds == null || cycleTablesIds.isEmpty()) return;
		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
		if (tm == null) {
			getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
		Set<Long> orgIds = getSelectedOrgIds(orgroot);
		Set<Long> orgrange = getOrgRangeBaseMember(orgIds);


		// 组织对应币别及币别过滤条件
		Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
		Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
		QFilter currencyfilter = booleanQFilterPair.p2;
		boolean isEcCurrency = booleanQFilterPair.p1;

		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
		QFilter qFilter = null;

		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null) return;
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
		// At the root node, reports are not restricted by cycle table.
		if ("root".equals(templateTreeNode.getNumber())) {
			qFilter = new QFilter("1", "=", 1);
		} else {
			qFilter = new QFilter("cycletable", "in", cycleTablesIds);
		}

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
				"id,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(),
				new QFilter[]{currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap)});
		List<DynamicObject> objectList = new ArrayList<>(16);
		if (!dynamicObjectCollection.isEmpty()) {
			// Reports whose cycle table number is empty are left out.
			objectList = dynamicObjectCollection.stream().filter(e -> kd.bos.util.StringUtils.isNotEmpty(e.getString("cycletable.number"))).collect(Collectors.toList());
		}
		// In EC currency mode, only reports in the org's own currency are kept. Orgs with no
		// currency entry drop all their reports.
		if (isEcCurrency && !objectList.isEmpty() && org_curr != null && !org_curr.isEmpty()) {
			objectList = objectList.stream().filter(dynamicObject -> org_curr.get(dynamicObject.getLong("entity")) != null &&
					dynamicObject.getLong("currency") == org_curr.get(dynamicObject.getLong("entity")).p1).collect(Collectors.toList());
		}

		List<DynamicObject> reportList = new ArrayList<>(10);
		// On the user task tab, the org distribution comes from the task helper rather than the
		// model's cycle table setup.
		Map<Long, Set<Long>> cycleTablesToOrg = isTabUserTask() ?
				TaskReportHelper.getCycleTablesDisByOrg(cycleTablesIds, orgrange) : CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgrange);

		// 结合套表分配的模板处理已生成的套表报表
		dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);

		//  处理任务空间打开
		if (isTabUserTask()) {
			//只取符合条件的套表数据
			List<Long> cycleIdByUserTask = TaskReportHelper.getTemplateByUserTask(getPageCache());
			// On the user task tab, only cycle tables named by the user task stay in the list.
			objectList.removeIf(e -> !cycleIdByUserTask.contains(e.getLong("cycletable")));
		}
		getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
		updateReportList(reportList, true);
	}

	/**
	 * @param cycleTablesToOrg 组织上分配的套表
	 * @param objectList       当前权限、套表下已生成的套表报表
	 * @param cycleTablesIds   选中的套表
	 * @param orgPermFilter    组织范围
	 * @param orgId2CyDys      组织对应币别
	 * @param isEcCurrency     是否本币
	 */
	private void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList, Set<Long> cycleTablesIds, Set<Long> orgPermFilter,
	                                   Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency, QFilter currencyfilter) {
		HashMap<String, Long> f7IdMap = new HashMap<>(16);
		f7IdMap = getF7id(null);
		if (f7IdMap == null) return;

		// 获取套表分配的模板
		Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
		if (cycleTablesDetail == null) return;
		Set<Long> selectTemplateIdSet = new HashSet<>(16);
		cycleTablesDetail.values().forEach(templates -> selectTemplateIdSet.addAll(templates));
		Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);
		//模板与组织上的分配
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(
				getModelId(), selectTemplateIdSet, orgPermFilter);
		distributeMap = delNoOrgMember(distributeMap, orgPermFilter);
		//按版本取对应的模板
		Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), rTempIds);
		List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
		// From here on, template ids are the version-resolved ones for the selected model, year
		// and period, not the ids assigned to the cycle tables.
		rTempIds = new HashSet<>(source2Right.values());
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
		// rTempIds ends up holding only templates where handleTemplateViewPageDim returned false
		// and usage is not FORQUERY. Only reports on those templates are queried below.
		for (TemplateModel templateModel : templateModelList) {
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
				continue;
			}
			rTempIds.remove(templateModel.getId());
		}

		QFilter templateFilter = new QFilter("template", "in", rTempIds);
		QFilter orgPermFilterEntry = new QFilter("entity", "in", orgPermFilter);
		DynamicObjectCollection reportColls =
				QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
						"id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
						new QFilter[]{templateFilter, currencyfilter, orgPermFilterEntry, getFilter(f7IdMap), getReportTypeFilter()}, null);
		List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
		List<Long> idList = new ArrayList<>(16);
		if (!reportColls.isEmpty()) {
			if (isEcCurrency) {
				dynamicObjectList = reportColls.stream().filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null &&
						orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency")).collect(Collectors.toList());
			} else {
				dynamicObjectList = reportColls.stream().collect(Collectors.toList());
			}
			if (!dynamicObjectList.isEmpty()) {
				// Copied to a separate local because distributeMap is reassigned and the lambda
				// needs an effectively final variable.
				Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
				dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
					// Keep a report only if its template is distributed to its org.
					long orgId = dynamicObject.getLong("entity");
					long templateId = dynamicObject.getLong("template");
					if (finalDistributeMap1.get(templateId) != null && finalDistributeMap1.get(templateId).contains(orgId))
						return true;
					return false;
				}).collect(Collectors.toList());
				Map<Pair<Long/*orgId*/, Long/*cycleTablesId*/>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
				if (!dynamicObjectList.isEmpty()) {
					dynamicObjectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long templateId = dyo.getLong("template");
						if (orgPermFilter.contains(orgId) && cycleTablesToOrg.get(orgId) != null) {
							for (Long cycleTablesId : cycleTablesIds) {
								Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
								if (orgDisCt.contains(cycleTablesId)) {
									Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
									Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
									// Only the first template report found for an (org, cycle
									// table) pair is kept, so the order of the query result
									// decides which one counts.
									if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
										orgCtDyoMap.put(pair, dyo);
									}
								}
							}
						}
					});
				}
				List<DynamicObject> dyoList = new ArrayList<>(16);
				if (!objectList.isEmpty()) {
					objectList.forEach(dyo -> {
						long orgId = dyo.getLong("entity");
						long ctId = dyo.getLong("cycletable");
						Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
						// Keep a generated report whose (org, cycle table) pair has a template
						// report, and take the pair out of the map. The pairs left over have no
						// cycle table report yet. A generated report with no pair is deleted only
						// while it is WEAVING.
						if (orgCtDyoMap.containsKey(pair)) {
							dyoList.add(dyo);
							orgCtDyoMap.remove(pair);
						} else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
							idList.add(dyo.getLong("id"));
						}
					});
				}
				// Create cycle table report records for the pairs still unmatched. Re-query them
				// with the same fields the existing reports carry so both kinds can be listed
				// together.
				if (!orgCtDyoMap.isEmpty()) {
					List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
					DynamicObjectCollection dynamicObjectCollection =
							QueryServiceHelper.query("bcm_cycletablereport",
									"id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency" + getAddNewSelect(),
									new QFilter[]{new QFilter("id", "in", records)});
					if (!dynamicObjectCollection.isEmpty()) {
						dynamicObjectCollection.forEach(dyo -> dyoList.add(dyo));
					}
				}
				// The list is replaced by the kept cycle table reports plus the new ones. A report
				// with no matching template report is dropped from the list even when it is not
				// deleted, unless its status is WEAVING.
				objectList.clear();
				objectList.addAll(dyoList);
			}
		} else if (!objectList.isEmpty()) {
			// No template report matched the filters, so every generated cycle table report found
			// is deleted, whatever its status.
			objectList.forEach(dyo -> idList.add(dyo.getLong("id")));
			objectList.clear();
		}
		if (!idList.isEmpty()) {
			DeleteServiceHelper.delete("bcm_cycletablereport", new QFilter[]{new QFilter("id", "in", idList)});
		}
	}

	/**
	 * 按组织和套表生成报表列表记录
	 * @param reportColls      已生成的套表报表
	 * @param reportList       目标报表列表实体
	 * @param selectCtNodes    套表Id集合
	 * @param cycleTablesToOrg 组织上分配的套表
	 */
	private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls, List<DynamicObject> reportList,
	                               Set<Long> selectCtNodes, Set<Long> orgrange, Map<Long, Set<Long>> cycleTablesToOrg,
	                               Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {
		F7idMap = getF7id(F7idMap);
		if (F7idMap == null)
			return;
		if (selectCtNodes == null || selectCtNodes.isEmpty())
			return;

		Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16);
		if (reportColls != null && !reportColls.isEmpty()) {
			reportColls.forEach(ctReport -> {
				long entityId = ctReport.getLong("entity");
				if (!dyoMap.containsKey(entityId)) {
					dyoMap.put(entityId, new HashMap<>(10));
				}
				Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
				dynamicObjectMap.put(ctReport.getLong("cycletable"), ctReport);
			});
		}

		HashMap<String, Long> finalF7idMap = F7idMap;
		// Emit one row for each org in range and each selected cycle table distributed to that
		// org. A matching generated report is consumed from dyoMap. Otherwise the row is created
		// without one.
		orgrange.stream().forEach(orgId -> {
			selectCtNodes.stream().forEach(nodeId -> {
				if (cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
					DynamicObject dynamicObject = null;
					if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
						// Removing the emptied inner map keeps the leftover pass below from
						// running for this org.
						dynamicObject = dyoMap.get(orgId).remove(nodeId);
						if(dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
							dyoMap.remove(orgId);
						}
					}
					// A null report gives a row with UNWEAVE status and no cycle table report
					// link.
					addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
				}
			});
			//该组织下剩余的套表报表也加入列表
			if (dyoMap != null && dyoMap.containsKey(orgId) && dyoMap.get(orgId) != null) {
				Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
				objectMap.entrySet().forEach(entry -> addReportToList(entry.getValue(), finalF7idMap, orgId, entry.getKey(), reportList, isEcCurrency, orgId2CyDys));
			}
		});

	}

	/**
	 * @param dyo            套表报表数据
	 * @param finalF7idMap   体系、场景、年、期间等
	 */
	private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id, List<DynamicObject> reportList,
	                             boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
		DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		if (dyo != null) {
			//从其他的报表对象中获取部分属性值,其他的属性值再从读取的基础数据中设置
			reportListObject.set("modifier", dyo.getLong("modifier"));
			reportListObject.set("modifytime", dyo.getDate("modifytime"));
			reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
			reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
			reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
			reportListObject.set("commitor", dyo.getLong("commitor"));
			reportListObject.set("committime", dyo.getDate("committime"));
			reportListObject.set("committimes", dyo.get("committimes"));
			reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
			reportListObject.set("completetime", dyo.getDate("completetime"));
			reportListObject.set("completer", dyo.get("completer"));
			reportListObject.set("cycletablerpt", dyo.getLong("id"));
		}

		reportListObject.set("groupid", gainGroupId());
		reportListObject.set("model", finalF7idMap.get("modelf7id"));
		reportListObject.set("scene", finalF7idMap.get("scenariof7id"));
		reportListObject.set("fyear", finalF7idMap.get("yearf7id"));
		reportListObject.set("period", finalF7idMap.get("periodf7id"));
		// In EC currency mode the org's own currency is used when known. Otherwise the currency
		// chosen in the F7 is used.
		Long currId = (isEcCurrency && orgId2CyDys.get(orgId) != null) ? orgId2CyDys.get(orgId).p1 : finalF7idMap.get("currencyf7id");
		reportListObject.set("currency", currId);
		reportListObject.set("entity", orgId);
		reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));
		reportListObject.set("creator", getUserId());
		reportListObject.set("createtime", new Date());
		reportListObject.set("cycletable", id);
		// Rows built here belong to a cycle table, so no single report is linked.
		reportListObject.set("report", null);
		reportList.add(reportListObject);
	}

	/**
	 * 删除当前分组的报表列表数据
	 */
	private void doDeleteReportList() {
		SqlParameter[] params = new SqlParameter[1];
		params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
		DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);
	}

	/**
	 * Returns null when the node id is empty or the tree is not cached. The tree read depends on
	 * whether the cycle table view is active.
	 */
	private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
		Set<Long> templateIdSet = new HashSet<>();
		if (selectedNodeId == null || selectedNodeId.isEmpty()) {
			return null;
		}
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
		if (treeModel == null) {
			return null;
		}
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
		return templateIdSet;
	}

	/**
	 * Returns null for the literal id "root", a blank id, an id that is not an existing
	 * bcm_cycletable, a missing tree, or a node not in the tree.
	 */
	private Set<Long> getCycleTablesIds(String selectedNodeId) {
		Set<Long> templateIdSet = new HashSet<>();
		if ("root".equals(selectedNodeId)) {
			return null;
		}
		if (selectedNodeId == null || selectedNodeId.isEmpty() || !QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectedNodeId))) {
			return null;
		}
		TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treecycletables");
		if (treeModel == null) {
			return null;
		}
		TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
		if (templateTreeNode == null) {
			if (isCycleTablesView()) {
				Label orgLabel = getView().getControl("templatelabel");
				String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
				orgLabel.setText(ctMessage + getTabInfo("ctTabInfo").name);
				// The cached selection falls back to the tree root, so the next refresh starts
				// from there.
				getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
			}
			return null;
		}

		// At the root, the direct children that are not template nodes are collected. Deeper
		// levels are not walked. Any other node yields just its own id.
		if ("root".equals(templateTreeNode.getNumber())) {
			templateTreeNode.getChildren().forEach(childNode -> {
				if (!((TemplateTreeNode) childNode).isIstemplate()) {
					//收集根节点下的非模板节点
					templateIdSet.add(LongUtil.toLong(childNode.getId()));
				}
			});
		} else {
			templateIdSet.add(LongUtil.toLong(templateTreeNode.getId()));
		}
		return templateIdSet;
	}

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter qFilter = new QFilter("groupid", "=", gainGroupId());
        qFilter.and(new QFilter("reportstatus", "in", getCheckboxStatus()));

        // Keeps only rows linked to a cycle table, and only when the cycle-table view is active
        // and status is shown.
        if(isCycleTablesView() && isShowCTStatus()){
            qFilter.and("cycletable","!=",0);
        }

        if(getModel().getValue("scenario") == null || getModel().getValue("year") == null
            || getModel().getValue("period") == null || getModel().getValue("currency") == null){
            // Adds an always-false condition, so the list stays empty until scenario, year, period
            // and currency are all chosen. Entity is not checked here.
            e.getQFilters().add(new QFilter("1", "=", 0));
        }
        e.getQFilters().add(qFilter);
        e.setOrderBy(getListEntryOrderBy());

    }

    private String getListEntryOrderBy() {
        return TemplateUtil.getListEntryOrderBy(false);
    }

    /**
	 * 切换tab页签事件
	 * 
	 * @param event
	 */
    @Override
    public void tabSelected(TabSelectEvent event) {
        // Captured before the new tab key is written to the page cache below.
        boolean fromTabUsertask = isTabUserTask();
        checkmodel(false);
        String currentTab = event.getTabKey();
        getPageCache().put("tabSelected", currentTab);
        refreshTabInfo(currentTab);
        if (!fromTabUsertask)
            refreshTree(null);
        else {
            HashMap<String, Long> f7IdMap = getF7id(null);
            if (isCycleTablesView()) {
            	// isCTRoot is true only while the cycle-table tree cache and report list are
            	// prepared, and is reset right after.
            	isCTRoot = true;
            	buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template");
            	doPrepareReportListByCt(f7IdMap);
            	isCTRoot = false;
            }

            refreshTree(null);
            refreshTreeAndBillList(f7IdMap);
        }
    }

    /**
     * 根据报表状态和打开来源控制列表列的显示
     * @param args
     */
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);
		List<IListColumn> columns = args.getListColumns();
		boolean isqueryreport = isFromReportQuery();
		for (IListColumn listColumn : columns) {
			// Every column is first made visible. The usage column is the only exception, shown
			// only for report query. The hiding rules below then run on this reset state.
			if (listColumn.toString().equals("template.usage")){
                if (!isqueryreport) listColumn.setVisible(0);
                else listColumn.setVisible(1);
			} else {
				listColumn.setVisible(1);
			}
		}
		String values = getPageCache().get("reportstatus");
		if(values != null){
			// The status values are a cached string, so contains() is a substring check. Modifier
			// columns are hidden only when none of the unweave, weaving or complete statuses is
			// selected.
			if (!values.contains(ReportStatusEnum.UNWEAVE.status())&& !values.contains(ReportStatusEnum.WEAVING.status())&& !values.contains(ReportStatusEnum.COMPLETE.status())) {
				cloumnsVisible(columns, "modifier", "modifytime");
			}
			if (!values.contains(ReportStatusEnum.COMMIT.status())) {
				cloumnsVisible(columns, "commitor", "committime", "firstcommittime");
			}
			if (!values.contains(ReportStatusEnum.BACK.status())) {
				cloumnsVisible(columns, "sendbacktimes", "sendbacker", "sendbacktime");
			}
			if (!values.contains(ReportStatusEnum.COMMIT.status())&& !values.contains(ReportStatusEnum.BACK.status())) {
				cloumnsVisible(columns, "committimes");
			}
		}

		if (isFromReportQuery()){
            //从个人报表进来,隐藏工作流,驳回和提交 及所有人
            cloumnsVisible(columns, "process", "report.sendbacker.name", "report.sendbacktime", "report.commitor.name",
                    "report.committime");
        }
        if (this.isCsl()){
            cloumnsVisible(columns, "process");
        }
        if(this.isCWPReport()) {
            cloumnsVisible(columns, "process", "reportstatus", "modifier.name", "modifytime", "sendbacktimes",
                    "sendbacker.name", "sendbacktime", "commitor.name", "committime", "firstcommittime",
                    "committimes", "template.usage", "checkresult", "modifier.name", "modifytime");

        }
        if(isShowCTStatus() && isCycleTablesView()){
            // The cycle-table status view hides template columns. Every other view hides
            // cycle-table columns.
            cloumnsVisible(columns,"template.name","template.number","template.usage","template.templatecatalog.name","template.versionnumber","checkresult");
        }else{
            cloumnsVisible(columns,"cycletable.number","cycletable.name","cycletable.belongtask");
        }
        // The description column appears only when model parameter CM037 is true.
        if (!ConfigServiceHelper.getBoolParam(getModelId(), "CM037")) {
            cloumnsVisible(columns,"description");
        }
        // chkresult is always hidden, whatever the view.
        cloumnsVisible(columns,"chkresult");

        args.setListColumns(columns);
			}

    private  void cloumnsVisible(List<IListColumn> columns, String... column) {
        for(IListColumn listColumn  :columns){
            for (String col :column){
                // Matching is by substring, not equality. A key such as "modifier" also hides
                // "modifier.name", and "process" hides any column whose key contains it. The inner
                // break stops after the first match, and the column stays hidden.
                if ( listColumn.toString().contains(col)) {
                    listColumn.setVisible(0);
                    break;
		}
	}
		}
		}

	private boolean isCycleTablesView() {
		// A missing key, or any value other than "true", means the template view.
		return  this.getPageCache().get("is_cycletables_view_key") != null && Boolean.parseBoolean(this.getPageCache().get("is_cycletables_view_key"));
	}

	private boolean isShowCTStatus() {
		// A missing showcttype counts as showing status. Only the exact value "templatestatus"
		// turns it off.
		return  !"templatestatus".equals(this.getPageCache().get("showcttype"));
	}

	private void initF7FromExternalPage() {
		FormShowParameter params = this.getView().getFormShowParameter();
        Map<String, Object> customParams = params.getCustomParams();
		this.getModel().beginInit();
		// 设置体系
		Long modelId = OpenReportListHelper.getIdFromParams("model", customParams);
		this.setSingleF7Value("model", modelId);
		SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, getApplicationType());

		// 设置方案
		if (!this.isRPT()) {
			// Only non-RPT applications have a consolidation scheme.
			this.setSingleF7Value("cslscheme", OpenReportListHelper.getIdFromParams("cslscheme", customParams));
		}

		// 设置场景
		this.setSingleF7Value("scenario", OpenReportListHelper.getIdFromParams("scenario", customParams));

		// 设置年度
		this.setSingleF7Value("year", OpenReportListHelper.getIdFromParams("year", customParams));

		// 设置期间
		this.setSingleF7Value("period", OpenReportListHelper.getIdFromParams("period", customParams));

		// 设置币种
		this.setSingleF7Value("currency", OpenReportListHelper.getIdFromParams("currency", customParams));
        
        this.getModel().endInit();
	}

	private void setSingleF7Value(String key, Long memberId) {
		String entityName = "";
		String dimNum = "";
		// Read before the switch. Every case except "model" depends on the model id already being
		// in the page cache, so the model must be set first.
		String modelStr = getPageCache().get("model");
		switch(key) {
		case "model":
			this.getModel().setValue("model", memberId);
	        // memberId must be non-null here, because longValue() is called on it.
	        this.getPageCache().put("model", Long.toString(memberId.longValue()));
	        this.getPageCache().put("KEY_MODEL_ID", Long.toString(memberId.longValue()));
			return;
		case "cslscheme":
			// The scheme is set only if it belongs to the cached model and is not in the
			// no-permission set. Otherwise the field is left unchanged and nothing is reported.
			if (modelStr != null && QueryServiceHelper.exists("bcm_cslscheme",
                    QFilter.of("model = ? and id = ?", Long.parseLong(modelStr), memberId).toArray())) {
                Set<Long> noPermCslSchemeIds = CslSchemeServiceHelper.getNoPermCslSchemeIds(Long.parseLong(modelStr));
                if (!noPermCslSchemeIds.contains(memberId)) {
                    this.getModel().setValue("cslscheme", memberId);
        	        this.getPageCache().put("cslscheme", Long.toString(memberId.longValue()));
                }
            }
			return;
		case "scenario":
			entityName = "bcm_scenemembertree";
			dimNum = DimTypesEnum.SCENARIO.getNumber();
			break;
		case "year":
			entityName = "bcm_fymembertree";
			dimNum = DimTypesEnum.YEAR.getNumber();
			break;
		case "period":
			entityName = "bcm_periodmembertree";
			dimNum = DimTypesEnum.PERIOD.getNumber();
			break;
		case "currency":
			entityName = "bcm_currencymembertree";
			dimNum = DimTypesEnum.CURRENCY.getNumber();
			break;
		// An unknown key leaves entityName empty, so nothing is set below.
		default:
			break;
		}
		if (!StringUtils.isEmpty(entityName) && modelStr != null) {
			long modelId = Long.parseLong(modelStr);
			long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
			// The value is set only when the member exists in this model's tree and the user has
			// permission on it.
			if (MemberReader.findMemberById(modelId, entityName, memberId) != IDNumberTreeNode.NotFoundTreeNode && 
                    !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(dimensionId, entityName, Collections.singleton(memberId))) {
				getModel().setValue(key, memberId);
				getPageCache().put(key, Long.toString(memberId.longValue()));
			}
		}
	}

	/**
	 * 新建数据后处理
	 * 
	 * @param e
	 */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String isFromTaskManage = TaskOpenMenuHelper.getJumpFrom(getView().getFormShowParameter().getFormId());
        getPageCache().put("isFromTaskManage",isFromTaskManage);
		// Without the org tree, the entity tab and its panels are hidden, and the template or
		// cycle-table tab is selected instead.
		if (withoutOrgTree) {
			this.getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
			Tab tab = this.getControl("tabap");
			tab.selectTab(isCycleTablesView() ? "ctTabInfo"  : "tabpageap_template");
		} else {
			this.getView().setVisible(false, "entity");
		}
        // Only one of the template and cycle-table tabs is ever visible, matching the current
        // view.
        this.getView().setVisible(false,isCycleTablesView() ? "tabpageap_template":"tabpageap_cycletables");

        String showType = (String)this.getModel().getValue("showtmptype");
        getPageCache().put("showtmptype", showType);

        boolean isOpenReportList = false;
        String modelId = "";

        // An external open requires both lefttreetype and model. The model parameter must be a
        // Long.
        if (getFormCustomParam("lefttreetype") != null && getFormCustomParam("model") != null) {
            modelId = Long.toString((Long) getFormCustomParam("model"));
            isOpenReportList = true;
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(),"model");
        }


        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            // Without a model, initialization stops after this tip. No tree or list is built.
            getPageCache().put("KEY_MODEL_ID", null);
            this.getView()
                .showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u4f53\u7cfb\u53ef\u4ee5\u4f7f\u7528\u3002", "ReportListPlugin_4",
                    "fi-bcm-formplugin", new Object[0]));
        } else {

            if(isFromReportQuery()){
                //从个人报表进来,隐藏工具栏按钮
                getView().setVisible(false, "baritemap_ok", "baritemap_cancel", "baritemap_submit",
                        "baritemap_return", "btn_delete","btn_convert", "initperiodlist", "btn_report_merge",
                        "btn_datacollect", "btn_report_calculate", "btn_stageback", "btn_stagecommit");

            }

            setAllCheckbox(true);// 初始化打开就全选checkbox
            setCheckbox("box_all", true);
            getPageCache().put("excludeRate", "true");

            if (isOpenReportList) {
                initF7FromExternalPage();
            } else {
                this.refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
                this.initCslschemeValue(modelId, false);
            }
            
            // Without a default currency, the tree, list and button setup below are all skipped.
            if (!dealCurrencyF7()) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u4f53\u7cfb\u6ca1\u6709\u9ed8\u8ba4\u5e01, \u8bf7\u5347\u7ea7\u4f53\u7cfb\u3002", "ReportListPlugin_5",
                    "fi-bcm-formplugin", new Object[0]));
                return;
            }
            
            // Read again from the cache because setSingleF7Value("model") writes KEY_MODEL_ID when
            // the list is opened from outside.
            modelId = this.getPageCache().get("KEY_MODEL_ID");
            if (isRPT()) {
                this.getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa", "btn_rpa_log","btn_rpadataimport");
            }
            if (isCsl()){
                this.getView().setVisible(false, "onekeymerge");
                getView().setVisible(false, "btn_batchexport");
            }
            if (isFromReportQuery()){
                this.getView().setVisible(false, "btn_saveversion","btn_rpadataimport", "btn_copyhis","btn_report_merge");//初始化隐藏多版本
            }
            getView().setVisible(isCycleTablesView(),"template_view");
            getView().setVisible(!isCycleTablesView(),"cycletable_view");
            String showOrgType = this.getModel().getValue("showorgtype").toString();
        
            getPageCache().put("showorgtype", showOrgType);
            if (!StringUtils.isEmpty(modelId)) {
                String currentTab = getPageCache().get("tabSelected");
                refreshTree(Long.valueOf(modelId));
                // When no tab is cached yet, the entity tab is the default. Without the org tree,
                // the default is the cycle-table or template tab, depending on the view.
                refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? (this.withoutOrgTree ? isCycleTablesView()
                            ? "tabpageap_cycletables" : "tabpageap_template" : "tabpageap_entity") : currentTab);
                if (isOpenReportList && getFormCustomParam("lefttreetype") != null) {
                    String tab = (String) getFormCustomParam("lefttreetype");
                    // The requested left tab is applied only on first open, and never for the
                    // entity tab, which is already the default.
                    if (StringUtil.isEmptyString(currentTab) && !"tabpageap_entity".equals(tab)) {
                        Tab tabAp = this.getControl("tabap");
                        tabAp.activeTab(tab);
                        tabAp.selectTab(tab);
                    }
                }

                //模板目录选中节点展示
                loadTemplateSelectNode();
                refreshBillList(getF7id(null));
            }

            // A failure to find the selected org node is logged and does not stop the remaining
            // setup.
            try {
                TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
                final OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(getSelectTreeNodeId());
                if (orgNode != null)
                    setBtnVisableBySelectOrg(orgNode, getView().getEntityId());
            } catch (Exception exp) {
                log.error(exp);
            }


            checkGradeOrgScheme();
            this.getView().setEnable(false,"btn_rpadataimport");

            TaskReportHelper.showUsertaskTabpage(this.getView(),isCycleTablesView(), "tabpageap_usertask");
            // The task-manage flag cached earlier is used once and then removed.
            if (getPageCache().get("isFromTaskManage") != null){
                Tab tabAp = this.getControl("tabap");
                tabAp.activeTab("tabpageap_usertask");
                getPageCache().remove("isFromTaskManage");
            }
            // RPT体系更改按钮名称
            if (isRPT()) {
                Map<String, Object> map = new HashMap<String, Object>(2);
                map.put("text", new LocaleString(ResManager.loadKDString("\u6d41\u7a0b\u5904\u7406", "ReportListPlugin_168", "fi-bcm-formplugin", new Object[0])));
                this.getView().updateControlMetadata("btn_merge", map);
            }

        }
	}

    private void loadTemplateSelectNode() {
		String currentTab = getPageCache().get("tabSelected");
        // Applies only on the entity tab when a template node id was passed in.
        if (ReportLeftTreeTabEnum.ENTITY.getKey().equals(currentTab) && getFormCustomParam("templateselectedNodeId")!=null) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("\u6a21\u677f\uff1a", "ReportListPlugin_9",
                        "fi-bcm-formplugin", new Object[0]);
                treeNodeClickCache(OpenReportListHelper.getTemplateselectedNodeId(this.getView()),"treeview_template");
                TabInfo tabInfo = this.getTabInfo("tempTabInfo");
                //模板分类节点名称不展示
                if (!tabInfo.getName().equals(ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b",  "ReportListPlugin_0", "fi-bcm-formplugin",
                        new Object[0]))) {
                    orgLabel.setText(tempMessage + tabInfo.name);
                    this.getView().updateView("templatelabel");
                }
            }
        }
	}

    /**
     * 检查当前体系下是否存在默认币种
     * 
     * @return
     */
    private boolean dealCurrencyF7() {
        boolean dealStatus = true;
        // The default currency is the currency-dimension member numbered "DC" in the current
        // model.
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?",getModelId(),DimTypesEnum.CURRENCY.getNumber(), "DC");
        DynamicObject  cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[] { qf });
        if (cur == null) {
            dealStatus = false;
        }
        return dealStatus;
    }

    protected boolean isFromReportQuery() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "queryreport".equals(used);
    }

    private boolean isCWPReport() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "cwpreport".equals(used);
    }

    /**
     * 当前期间是否是叶子期间
     * 
     * @return
     */
    protected boolean isLeafPeriod() {
        // A period that is not set is treated as a non-leaf period.
        DynamicObject period = (DynamicObject) this.getValue("period");
        if (period == null) {
            return false;
        }
        return period.getBoolean("isleaf");
    }


    private void refreshTree(Long modelid) {
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
            if (modelDynamicObject != null)
                modelid = modelDynamicObject.getLong("id");
        }

        String currentTab = getPageCache().get("tabSelected");
        // Only the first call reads the tab from the control and records its tree key. Later calls
        // reuse the cached tab and tree key.
        if (currentTab == null) {
            Tab tab = (Tab) this.getControl("tabap");
            currentTab = tab.getCurrentTab();
            getPageCache().put("tabSelected", currentTab);
            getPageCache().put("treeEntity", getTabMap(currentTab).get("tree_key"));
        }
        if (modelid != null) {
            buildLeftTree(modelid, currentTab);
        } else {
            // With no model selected, the tree named by the cached tree key is cleared.
            TreeView tree = (TreeView) this.getControl(getPageCache().get("treeEntity"));
            tree.deleteAllNodes();
        }

    }

    private void buildLeftTree(Long modelid, String currentTab) {
        String formId = getView().getFormShowParameter().getFormId();
        AbstractTreeNode<Object> root = buildTreeCache(currentTab);
        if (root != null) {
            // Org real names are serialized into the page cache only for the entity tab of these
            // three list forms.
            if ("tabpageap_entity".equals(currentTab)
                    && formId != null && ("bcm_report_list".equals(formId) || "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
                Map<String, String> treeCacheMap = (Map) ThreadCache.get("orgrealnames", HashMap::new);
                getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
            }
            initTree(root, currentTab);
        } else if ("tabpageap_usertask".equals(currentTab)) {
            String orgScope = (String) getModel().getValue("combofield");
            TaskReportHelper.refreshUserTaskByImmediate(this,"tabpageap_usertask",getModelId(),getTabInfo("orgTabInfo").name,getTabInfo("orgTabInfo").id,isCycleTablesView(),getF7id(null),isShowCTStatus(), orgScope);
        }
    }

	/**
	 * 日志对象
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);

	/**
	 * 时间期间和组织模板的笛卡尔积, 得出在该时间期间对应的模板或组织下应有的报表
	 */
	private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period, Set<Long> orgrange,
			Map<String, DynamicObject> selectTmplNumMap, HashMultimap<Long, String> selectOrg2TmplMap) {
		// 添加在当前时间期间应有但未添加的报表
		List<List<Object>> cartesList = Lists.cartesianProduct(
				Arrays.asList(period, isSelectEntityTab() ? new ArrayList<>(orgrange) : new ArrayList<>(selectTmplNumMap.keySet())));
		// 克隆，避免对重复引用的 DynamicObject 进行二次操作
		CloneUtils clone = new CloneUtils(true, true);
		List<DynamicObject> notExistRecords = null;
		// 缓存每个模板的委派分发组织, 减少循环查询
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(this.getModelId(),
				new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()),
						dynamicObject -> dynamicObject.getLong("template.id"))),
				orgrange);
		// 模型信息，用于计算期间起止日期
		DynamicObject modelDo = EntityVersioningUtil.getModelFilter(this.getModelId());
		// 获取年份下模板
		Map<Long, List<DynamicObject>> templateGroups = kd.fi.bcm.business.util.TemplateUtil
				.getAllInPeriodTmpl(selectTmplNumMap.values().stream().map(t -> t.getLong("template.id")).collect(Collectors.toSet()));
		// The year must be selected; its number is used to compute the date range of every period.
		String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
		Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(this.getModelId());
		// Each item pairs a period ID with an org ID on the entity tab, or with a template number
		// otherwise. For example, 2 periods × 3 orgs gives 6 keys to check for missing reports.
		for (List<Object> item : cartesList) {
			// 期间+模板/组织 作为一个记录唯一标识
			String key = joiner(Arrays.asList(getPeriodNumber((Long) item.get(0)), item.get(1)));
			// 当期已经存在的记录
			Map<Object, DynamicObject> templateNumber2DynaMap = templateNumber2DynaMap(period2Templates.get(key));
			if (isSelectEntityTab()) {
				// 按模板
				notExistRecords = selectTmplNumMap.values().stream()
						.filter(tmplRecord -> !templateNumber2DynaMap.keySet().contains(tmplRecord.getString("template.number")))
						.collect(Collectors.toList());
				// 通过拷贝省略 日期、实体的相关赋值
				notExistRecords.forEach(notExistRecord -> {
					Set<Long> dispenseOrgIds = distributeMap.get(notExistRecord.getLong("template.id"));
					// A template with no distribution entry applies to every org. Otherwise the
					// org must be in its distribution set, and the org must also have this
					// template number among its selected templates.
					if ((dispenseOrgIds == null || dispenseOrgIds.contains(item.get(1)))
							&& selectOrg2TmplMap.get((Long) item.get(1)).contains(notExistRecord.getString("template.number"))) {
						// 克隆，避免对重复引用的 DynamicObject 进行二次操作
						DynamicObject copy = (DynamicObject) clone.clone(notExistRecord);
						// 重置ID
						copy.set("report.id", null);
						copy.set("period.id", item.get(0));
						copy.set("entity.id", item.get(1));
						// The multimap may hold several records under one period|org key, one per
						// template that was missing there.
						period2Templates.put(key, copy);
						// When several period templates cover this period's start range, the last
						// match wins, because each one overwrites template.id. If none match, the
						// copy keeps the selected template's ID.
						for (DynamicObject periodTmpl : templateGroups.get(notExistRecord.getLong("template.id"))) {
							// The period and its first and last dates depend only on item.get(0),
							// not on periodTmpl.
							DynamicObject periodDo = id2Periods.get(item.get(0));
							Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
							Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
							if (TemplateStartPeriodUtil.isRangeForStartPeriod(getModelId(), firstDate, lastDate, periodTmpl, periodDo, null)) {
								copy.set("template.id", periodTmpl.getLong("id"));
							}
						}
					}
				});
			} else {
				// 按组织
				List<Long> notExistOrgRecords = orgrange.stream().filter(orgId -> !templateNumber2DynaMap.keySet().contains(orgId))
						.collect(Collectors.toList());
				Set<Long> dispenseOrgIds = null;
				for (Long org : notExistOrgRecords) {
					// In this branch item.get(1) is a template number, which is why it is used as
					// the key into selectTmplNumMap.
					DynamicObject template = selectTmplNumMap.get(item.get(1));
					dispenseOrgIds = distributeMap.get(template.getLong("template.id"));
					if ((dispenseOrgIds == null || dispenseOrgIds.contains(org))
							&& selectOrg2TmplMap.get(org).contains(template.getString("template.number"))) {
						// 克隆，避免对重复引用的 DynamicObject 进行二次操作
						DynamicObject copy = (DynamicObject) clone.clone(template);
						// 重置ID
						copy.set("report.id", null);
						copy.set("period.id", item.get(0));
						copy.set("entity.id", org);
						period2Templates.put(key, copy);
					}
				}
			}
		}
	}

	/**
	 * 将 DynamicObject 数据的分录按键值对去重，包装成 Map
	 *
	 * @param templates 待去重的 DynamicObject
	 * @return 去重后的 Map，键为 entity.id 或者 template.number，值则为 DynamicObject 子项
	 */
	private Map<Object, DynamicObject> templateNumber2DynaMap(Iterable<DynamicObject> templates) {
		Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
		templates.forEach(dynaObj -> {
			// The key type follows the tab: a String template number on the entity tab, a Long
			// entity ID otherwise. The filters in aligningTemplate compare against keys of these
			// same types.
			templateNumMap.put(isSelectEntityTab() ? dynaObj.getString("template.number") : dynaObj.getLong("entity.id"), dynaObj);
		});
		return templateNumMap;
	}

	/**
	 * 打包报表主数据的关键字段当作依据键值对
	 * 
	 * @param dyna 主数据
	 * @return 关键字段当作依据
	 */
	private String packPeriodAndOrgKey(DynamicObject dyna) {
		// This must build the same period|org-or-template key as aligningTemplate, so that
		// existing and generated records land under one key.
		return joiner(Arrays.asList(getPeriodNumber(dyna.getLong("period.id")),
				isSelectEntityTab() ? dyna.getLong("entity.id") : dyna.getString("template.number")));
	}

	private String getModelNum() {
		return ((DynamicObject) getModel().getValue("model")).getString("number");
	}

	private String getPeriodNumber(Long periodId) {
		// 从缓存读取期间成员
		return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
	}

	private String joiner(List<?> keys) {
		// With period number "P1" and org ID 1001 the key is "P1|1001". Null elements would throw
		// here, so every part must be set.
		return Joiner.on('|').join(keys);
	}

	/**
	 * 返回表单数据selelct 字段
	 *
	 * @return select 字段
	 */
	private String getRptSelector() {
		// aligningTemplate and the key builders read template.id, template.number, period.id and
		// entity.id, so these fields must stay in the select list.
		return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
	}

	/**
	 * 是否选择EC列
	 *
	 * @return 是否选择了EC币种
	 */
	private boolean isSelectEC() {
		DynamicObject currencyDyna = (DynamicObject) getModel().getValue("currency");
		if (currencyDyna != null) {
			// With no currency selected this returns false.
			return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
		}
		return false;
	}
	
	/**
	 * 获取上年同期回调
	 */
	private void callbackCopyHis(ClosedCallBackEvent evt) {
		Object rt = evt.getReturnData();
		if (rt instanceof Integer) {
			int type = (int) rt;
			// Only return values 1 and 2 start the copy. Any other value, or a non-Integer,
			// including a dialog closed without a choice, does nothing.
			if (type == 1 || type == 2) {
				executeCopyHis(type);
			}
		}
	}

	/**
	 * 获取上年同期实体执行方法
	 */
	private void executeCopyHis(int type) {
		DynamicObject obj = getSelectedEntity();
		if (obj == null) {
			return;
		}
		Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
		Pair<Long, String> modelPair = getPair("model");
		Pair<Long, String> scenePair = getPair("scenario");
		Pair<Long, String> yearPair = getPair("year");
		Pair<Long, String> periodPair = getPair("period");
		Pair<Long, String> currencyPair = getPair(currency);
		Map<String, Long> orgNumToIdMap = new HashMap<>(16);// 将组织转为组织ID,号做key,ID做value
		// 查询模型下 isexchangerate 为 1 的组织
		QFBuilder qf = new QFBuilder();
		// getPair throws when model, scenario, year, period or currency is empty, so the whole
		// operation stops before any query runs.
		qf.add("model", "=", getPair("model").p1);
		qf.add("isexchangerate", "=", "1");
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", qf.toArray());
		// 版本实体过滤
		EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
		
		dcs.forEach(row -> orgNumToIdMap.put(row.getString("number"), row.getLong("id")));
		// Type 1 adds only the selected entity. Type 2 adds the selected entity and everything
		// under it, matched by longnumber prefix.
		if (type == 1) {
			// 是选择了叶子
			orgNumToIdMap.put(entityPair.p2, entityPair.p1);
		} else {
			// 获取选择的组织信息
			DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(), "bcm_entitymembertree");
			// 获取选择的下属组织信息
			DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number",
					new QFilter[] { new QFilter("longnumber", "like", org.getString("longnumber") + "%"), new QFilter("model", "=", getPair("model").p1) });
			// 版本实体过滤
			EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
			
			result.forEach(row -> {
				orgNumToIdMap.put(row.getString("number"), row.getLong("id"));
				// Each descendant is also stored under a "parent_child" key. Because "P_C" ends
				// with "C", the endsWith check below drops both forms once C has a finished
				// report.
				orgNumToIdMap.put(row.getString("parent.number") + "_" + row.getString("number"), row.getLong("id"));
			});
		}
		OperationResult operationResult = new OperationResult();
		Set<Long> templateids = new HashSet<>(10);
		qf.clear();
		qf.add("id", "in", getSelectedPks());
		operationResult.setBillCount(getSelectedPks().length);
		QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray()).forEach(row -> templateids.add(row.getLong("template")));
		qf.clear();
		qf.add("template.id", "in", templateids);
		qf.and("entity.number", "in", orgNumToIdMap.keySet());
		qf.add("model", "=", modelPair.p1);// 模型
		qf.and("fyear", "=", yearPair.p1);// 年
		qf.and("scene", "=", scenePair.p1);// 场景
		qf.and("period", "=", periodPair.p1);// 期间
		// EC and DC are not real currency members, so the query is not narrowed by currency for
		// them. Any other currency filters by its bcm_currency ID.
		if(!"EC".equals(currencyPair.p2) && !"DC".equals(currencyPair.p2)) {
			// 非EC,DC生效，传入bcm_currency的ID
			qf.and(currency, "=", currencyPair.p1);
		}
		//过滤报表状态为“已编制”和“已上报”
		qf.and("reportstatus", "in", new String[] {ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
		DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity", "id, template,template.name,template.id,entity.number, reportstatus", qf.toArray());
		DynamicObjectCollection error = new DynamicObjectCollection();
		// The query already keeps only completed and committed reports, so every returned row is
		// reported as an error and excluded from the carry below.
		col.forEach(row -> {
			if (row.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status())
					|| row.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
				OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
				operateErrorInfo.setMessage(String.format(
						ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。", "ReportListPlugin_141", "fi-bcm-formplugin", new Object[0]), row.getString("template.name")));
				operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
				operationResult.addErrorInfo(operateErrorInfo);
				error.add(row);
			}
		});
		
		// 获取启用的变动方式
		qf.clear();
		Set<String> changetypes = new HashSet<>();
		qf.add("model", "=", modelPair.p1);// 模型
		qf.add("ismerge", "=", false);
		qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
		QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray()).forEach(row -> {
			changetypes.add(row.getString("number"));
		});
		// With no enabled non-merge change type nothing is carried, but the result message is
		// still shown.
		if (!changetypes.isEmpty()) {
			//同样组织+模板，在多个报表里面的情况，根据同样组织+模板取所有需同期数的组织
			Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
			// For each template this collects the entity numbers whose report is already finished;
			// those orgs are skipped for that template only.
			col.forEach(row -> {
				Set<String> confirmedOrgs = confirmedOrgsMap.get(row.getLong("template"));
				if(confirmedOrgs == null) {
					confirmedOrgs = new HashSet<>();
					confirmedOrgsMap.put(row.getLong("template"), confirmedOrgs);
				}
				confirmedOrgs.add(row.getString("entity.number"));
			});
			templateids.forEach(templateid -> {
	            Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
	            Map<String, Long> orgs = new HashMap<>(16);
	            orgNumToIdMap.forEach((entityNum, entityId) -> {
	                if (confirmedOrgs == null || !confirmedOrgs.stream().anyMatch(confirmedOrg -> entityNum.endsWith(confirmedOrg))) {
	                    orgs.put(entityNum, entityId);
	                }
	            });
	            
	            // A template whose orgs are all finished gets no carry call.
	            if(orgs.size() > 0) {
	            	carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair,
	                        periodPair, currencyPair, changetypes, orgs);
	            }
	        });
		}
		ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", this.getView(), null, error.size(), 5);

		HashMap<String, ArrayList<Object>> map = null;
		// Failures while writing the operation log are only logged, so they never undo or hide a
		// carry that already ran.
		try {
			map = getlogMessageMap();
			String yearNum = yearPair.p2;
			String periodNum = periodPair.p2;
			// 遍历每一行的数据
			for (Map.Entry<String, ArrayList<Object>> entry : map.entrySet()) {
				ArrayList<Object> value = entry.getValue();
				// Each log row holds the org name at index 0, a number at index 2 and a name at
				// index 3.
				String orgName = (String) value.get(0);
				String number = (String) value.get(2);
				String name = (String) value.get(3);
				writeLog(ResManager.loadKDString("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin", new Object[0]),
						String.format(
								ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,获取上年同期数成功",
										"ReportListPlugin_71", "fi-bcm-formplugin", new Object[0]),
								yearNum, periodNum, orgName, number, name));
			}

		} catch (Exception e) {
			logger.error(e);
		}

	}

    /**
     * 按模板查询上年同期，只处理在指定的模板下，安照变动方式来取上年同期的场景
     * 
     * @param templateid 模板ID
     * @param modelPair 模型
     * @param entityPair 合并（调整）主体
     * @param scenePair 场景
     * @param yearPair 年
     * @param periodPair 期间
     * @param currencyPair 币种
     * @param changetypes 变动方式
     * @param orgs 组织
     */
    private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair, Pair<Long, String> scenePair,
            Pair<Long, String> yearPair, Pair<Long, String> periodPair, Pair<Long, String> currencyPair, Set<String> changetypes,
            Map<String, Long> orgs) {
        Set<String> accounts = new HashSet<>(16);
        Set<String> cts = new HashSet<>(16);
        TemplateModel templateModel = kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid);
        // 查找模板中包含的动态表单科目和变动方式区域
        List<Map<String, Set<String>>> scope = SpreadMemUtil
                .analysisMemberFromSheet(SpreadMemUtil.querySpreadManager(templateid), kd.fi.bcm.business.util.TemplateUtil.getTempModel(templateid),
                        new String[] { DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber() });
        scope.forEach(scopeItem -> {
            // A sheet area counts only if at least one of its change types is enabled; all of its
            // accounts and change types are then gathered.
            if (scopeItem.get(PresetConstant.CHANGETYPE_DIM) != null
                    && scopeItem.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(changetype -> changetypes.contains(changetype))) {
                accounts.addAll(scopeItem.get(PresetConstant.ACCOUNT_DIM));
                cts.addAll(scopeItem.get(PresetConstant.CHANGETYPE_DIM));
            }
        });
        //过滤掉没启用的变动方式,如果模板没有包括可查询的变动，表示模板在这次查询范围中无须查询
        cts.removeIf(ct -> changetypes.stream().noneMatch(ct::equals));
        
        if(!cts.isEmpty()) {
            // 如果是外币，按币种明细组织，分批次查询上年同期数据
            Pair<Long, String> processedCurrencyPair = null;
            // For a translated currency, orgs are grouped by the currency resolved for each one,
            // and one carry runs per currency group.
            if (CurrencyTool.isTransCurrency(currencyPair.p2)) {
                String process = null;
                for (ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
                    if (DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
                        process = viewPointDimensionEntry.getMember().getNumber();
                        break;
                    }
                }
                // When the template's view point has no process dimension, "EIRpt" is used.
                if (process == null) {
                    process = "EIRpt";
                }
                
                Map<String, Set<String>> currencyEntityGroup = new HashMap<>();
                String finalProcess = process;
                //先取TOP组织数据
                // 找看有没有设置币种
                Pair<String, String> defaultCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), entityPair.p1, process, currencyPair.p2, 0L, 0L);
                // 不区分场景， 暂不区分版本
                orgs.forEach((orgNum, orgId) -> {
                    Pair<String, String> transCurrencyPair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, finalProcess, currencyPair.p2, 0L, 0L);
                    //如果组织找不到币种，则使用TOP组织的币种
                    if(transCurrencyPair.p2 == null) {
                        transCurrencyPair = new Pair<>(transCurrencyPair.p1, defaultCurrencyPair.p2);
                    }
                    currencyEntityGroup.putIfAbsent(transCurrencyPair.p2, new HashSet<>());
                    currencyEntityGroup.get(transCurrencyPair.p2).add(orgNum);
                });
                currencyEntityGroup.forEach((currencyKey, entities) -> {
                    // The currency is passed by number only, with a null ID.
                    CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, Pair.onePair(null, currencyKey), entities, accounts, cts));
                });
            } else {
               processedCurrencyPair = currencyPair;
               CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, processedCurrencyPair, orgs.keySet(), accounts, cts));
            }
        }   
    }

	/**
	 * 根据不同字段获取公用属性
	 * 
	 * @param field 字段
	 */
	private Pair<Long, String> getPair(String field) {
		DynamicObject obj = (DynamicObject) getModel().getValue(field);
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。", "ReportListPlugin_72", "fi-bcm-formplugin", new Object[0]));
		} else {
			return Pair.onePair(obj.getLong("id"), obj.getString("number"));
		}
	}

	/**
	 * 查询非财务采集表
	 * 
	 * @param template 主数据实体DynamicObject
	 * @return 非财务采集表ID
	 */
	private Long getNoFinanaialPK(DynamicObject template) {
		// Year, period and currency must all be selected; a null here throws.
		DynamicObject dobyear = this.getModel().getDataEntity().getDynamicObject("year");
		DynamicObject dobperiod = this.getModel().getDataEntity().getDynamicObject("period");
		DynamicObject dobcurrency = this.getModel().getDataEntity().getDynamicObject(currency);
		Long entityid = template.getLong("entity.id");
		Long modelid = template.getLong("model.id");
		Long templateid = template.getLong("template.id");
		QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
		QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
		QFilter qf3 = new QFilter(currency, "=", dobcurrency.getLong("id"));
		QFilter qf4 = new QFilter("entity", "=", entityid);
		QFilter qf5 = new QFilter("model", "=", modelid);
		QFilter qf6 = new QFilter("template", "=", templateid);
		DynamicObjectCollection dyob = QueryServiceHelper.query("bcm_nofinancialentity", "id", new QFilter[] { qf1, qf2, qf3, qf4, qf5, qf6 });
		// When no record exists this returns 0L; if several match, the first row's ID is used.
		if (dyob == null || dyob.isEmpty()) {
			return 0L;
		} else {
			return dyob.get(0).getLong("id");
		}
	}

	/**
	 * 拼装维度信息JSON字符串
	 * 
	 * @param template 主数据实体DynamicObject
	 * @return JSONString
	 */
	private String getDimensionPK(DynamicObject template) {
		// This local list shadows the field of the same name and leaves out entity, which comes
		// from the record instead.
		List<String> dimKeys = Lists.newArrayList("scenario", "year", period, currency);
		JSONObject dimInfoMap = new JSONObject();
		for (String key : dimKeys) {
			DynamicObject dimObj = this.getModel().getDataEntity().getDynamicObject(key);
			dimInfoMap.put(key, dimObj.getLong("id"));
		}
		dimInfoMap.put("entity", template.getLong("entity.id"));
		// The model ID is written as a string, while the other dimensions are written as longs.
		dimInfoMap.put("model", template.getString("model.id"));
		return dimInfoMap.toJSONString();
	}

    /**
     * DateTimeFormatter is immutable, so one static instance can serve all threads.
     */
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    private Table<String, String, DynamicObject> getDataCollectStatus(){
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        // Returns an empty table unless scenario, year and period are all chosen.
        if (getModel().getValue("scenario") == null || getModel().getValue("year") == null || getModel().getValue("period") == null){
            return statusTable;
        }
        Set<Long> orgRange = getOrgRange();
        // Collect records are matched against base members, so the selected org range is converted
        // first.
        Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgRange);

        long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
        long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("org", "in", selectOrgIdSet);
        qFilter.and("scenario", "=", scenarioid);
        qFilter.and("fy", "=", yearid);
        qFilter.and("period", "=", periodid);

        DynamicObjectCollection status = QueryServiceHelper.query("bcm_datacollect", "org.number, template.number, collectstatus, modifydate", qFilter.toArray());
        for (DynamicObject dy : status) {
            String org = dy.getString("org.number");
            String template = dy.getString("template.number");
            // Rows lacking either number cannot form a table key and are skipped.
            if (StringUtils.isEmpty(org) || StringUtils.isEmpty(template)) {
                continue;
            }
            // Keyed by org number and template number. A later record for the same pair replaces
            // the earlier one.
            statusTable.put(org, template, dy);
        }
        return statusTable;
    }


	/**
	 * 需要校验组织数据期间状态的操作按钮
	 */
	private static List<String> orgUseList_ItemKeys = Lists.newArrayList(
			"baritemap_ok",
			"baritemap_cancel",
			"baritemap_submit",
			"baritemap_return",
			"btn_delete",
			"baritemap_checkup"
	);

	private void templatesStatusClickEvent(final String srcItemKey, final Map<String, String> data) {
		List<String> itemKeys = Lists.newArrayList(
				"baritemap_ok",
				"baritemap_cancel",
				"baritemap_submit",
				"baritemap_return"
		);
		Map<String, String> itemkey2name = new HashMap<>(4);
		itemkey2name.put("baritemap_ok", ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]));
		itemkey2name.put("baritemap_cancel", ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]));
		itemkey2name.put("baritemap_submit", ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]));
		itemkey2name.put("baritemap_return", ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]));
		// Keys other than these four leave before any query or view change.
		if (!itemKeys.contains(srcItemKey)) {
			return;
		}

		// The check runs only for "complete", so for the other three keys every lookup into
		// results gives null.
		Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>();
		DynamicObject[] templates = getSelectTemplates(true);
		if ("baritemap_ok".equals(srcItemKey)) {
			List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
			Map<String, String> map = this.getCurrentFilterParam(otherDim, "number");
			// With no dimension members chosen, the tip is shown but the loop below still runs,
			// with empty check results.
			if (map == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
			} else {
				boolean fromCompiling = !this.isCsl() && !this.isFromReportQuery();
				long cslschemeId = ((DynamicObject) this.getModel().getValue("cslscheme")).getLong("id");
				results = ReportServiceHelper.checkUpChkForCt(map, templates, false, fromCompiling, getModelId(),
						getModelNum(), this.isCsl(), this.isCWPReport(), this.isFromReportQuery(), this.isCycleTablesView(), this.isShowCTStatus(), getSelectedPks(), cslschemeId);
			}
		}

		((ClientViewProxy) this.getView().getService(IClientViewProxy.class)).removeAction("showForm");
		if (null != templates) {
			OperationResult operationResult = new OperationResult();
			// This is the default count. It is replaced below when cycle-table status is shown.
			operationResult.setBillCount(templates.length);
			List<Object> successIds = new ArrayList<>();
			List<DynamicObject> NotSaveTemplate = new ArrayList<>();
			List<String> WrongStatusTemplateName = new ArrayList<>();
			List<String> CheckErrorTemplateName = new ArrayList<>();
			ReportStatusEnum reportStatus = null;
			String opName = "";
			List<Long> templateIdList = new ArrayList<>(16);
			List<Long> baseEntityIdSet = new ArrayList<>(16);
			Map<Long, Long> entityMap = new HashMap<>(16);
			//收集所选报表的组织编码
			List<String> orgNums = new ArrayList<>(16);
			for (DynamicObject template : templates) {
				long templateId = template.getLong("template.id");
				templateIdList.add(templateId);
				long entityId = template.getLong("entity.id");
				// Report rows are stored against the base member of the entity in
				// bcm_entitymembertree, so every later lookup and report filter uses this base id,
				// not the selected entity id.
				Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
				entityMap.put(entityId, baseMemberId);
				baseEntityIdSet.add(baseMemberId);
				orgNums.add(template.getString("entity.number"));
			}
			DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
			// This local shadows the class constant period.
			DynamicObject period = (DynamicObject) getModel().getValue("period");
			DynamicObject cyobj = (DynamicObject) getModel().getValue("currency");
			long modelId = this.getModelId();
			long sceneId = sceneObj.getLong("id");
			long yearId = yearObj.getLong("id");
			long periodId = period.getLong("id");
			Map<String, String> orgNum2Names = EntityVersioningUtil.getOrgNameByFYAndPeriod(getModelNum(),
					orgNums, yearObj.getString("number"), period.getString("number"), sceneObj.getLong("id"));
			QFilter modelid = new QFilter("model", "=", modelId);
			QFilter scenceid = new QFilter("scene", "=", sceneId);
			QFilter fyid = new QFilter("fyear", "=", yearId);
			QFilter periodid = new QFilter("period", "=", periodId);
			QFilter templateId = new QFilter("template", "in", templateIdList);
			QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
			DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
					"id,reportstatus,model,fyear,period,scene,currency,entity,template",
					new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid, this
							.getReportTypeFilter()});
			HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
			for (DynamicObject report : reports) {
				// Rows are keyed as model_fyear_period_currency_entity_template, using ids, for
				// example "1_2_3_4_5_6". Scene is left out because the query already fixes it to
				// one scene.
				String reportKey = String.format("%s_%s_%s_%s_%s_%s",
						report.getString("model"),
						report.getString("fyear"),
						report.getString("period"),
						report.getString("currency"),
						report.getString("entity"),
						report.getString("template")
				);
				objectObjectHashMap.put(reportKey, report);
			}
			Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelId, baseEntityIdSet);
			Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = new HashMap<>(16);
			Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = new HashMap<>(16);
			Map<Long, String> temNameMap = new HashMap<>(16);
			// Several templates can share one org, so the base ids are de-duplicated here.
			Map<Pair<Long, Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()), temNameMap);
			// 填充表组织报表状态map
			getCtReportRecord(orgCtReportMap, ctOrgRptStatusMap, entityMap, orgId2CyDys);
			boolean isDoCt = isCycleTablesView() && isShowCTStatus();
			//操作数量：取消编制完成、打回只计周期表报告，其余操作再加上所选报表的个数
			if (isDoCt) {
				// Example: with 3 templates and 2 cycle-table reports, complete and submit count
				// 5, while cancel and return count 2.
				operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey) && !"baritemap_return".equals(srcItemKey)
						? templates.length + orgCtReportMap.size()
						: orgCtReportMap.size());
			}
			//存储失败的周期表名称
			Set<String> failCtList = new HashSet<>(16);
			//存储组织的各种报表主键
			Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
			Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = new HashMap<>(16);
			//存储报表状态不对的状态表名
			Set<String> wrongStatusCycleTableName = new HashSet<>(16);
			Set<Long> orgSet = new HashSet<>(16);
			List<Object> successIdsForCt = new ArrayList<>(16);

			//存储所有组织的周期表
			Map<Long, String> allCtNameMap = new HashMap<>(16);

			initBatchOperationData(templates, sceneObj, yearObj, period);
			boolean quoteScene = MergeControlHelper.isQuoteScene(modelId, sceneId);
			for (DynamicObject template : templates) {
				Long orgId = entityMap.get(template.get("entity.id"));
				Boolean isVersion;
				// The versioning check is cached per thread under the model number followed by the
				// org id. Several templates of the same org then query it only once.
				if (quoteScene && !(isVersion = ThreadCache.get(getModelNum() + orgId, () -> MergeControlHelper.isVersionedOrg(modelId, sceneId, yearId, periodId, orgId)))) {
					dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s: 版本化情景下，未执行版本化组织 %2s 不可 %3s。",
							"ReportListPlugin_161", "fi-bcm-formplugin", new Object[0]),
							template.getString("template.name"),
							orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
							itemkey2name.get(srcItemKey)));
					continue;
				}
				// When model parameter CM012 is on, the listed operations are refused for orgs
				// whose data period is not among the open ones.
				if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012") && orgUseList_ItemKeys.contains(srcItemKey)
						&& !this.getBillListOrgPeriodStatus().contains(template.getString("entity.number"))) {
					dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s:  %2s 组织数据期间已关闭或未开启，不可 %3s操作。",
							"ReportListPlugin_165", "fi-bcm-formplugin", new Object[0]),
							template.getString("template.name"),
							orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
							itemkey2name.get(srcItemKey)));
					continue;
				}
				orgSet.add(orgId);
				Pair<Object, Object> pair = Pair.onePair(orgId, template.get("template.id"));
				Long ctId = null;
				// 取组织与模板对应的周期表
				if (ctOrgRptStatusMap != null && ctOrgRptStatusMap.containsKey(pair)) {
					ctId = ctOrgRptStatusMap.get(pair);
				}
				Pair<Object, Object> pair1 = Pair.onePair(orgId, ctId);
				String ctReportStatus = null;
				String cycleTableName = null;
				if (ctId != null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)) {
					DynamicObject dynamicObject = orgCtReportMap.get(pair1);
					// A cycle-table record is either a bcm_cycletablereport, with status in
					// cycletabstatus and an object cycletable, or another type, with reportstatus
					// and cycletable.name.
					if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())) {
						ctReportStatus = dynamicObject.getString("cycletabstatus");
						cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
					} else {
						ctReportStatus = dynamicObject.getString("reportstatus");
						cycleTableName = dynamicObject.getString("cycletable.name");
					}
					allCtNameMap.put(ctId, cycleTableName);
				}


				Long reportid = template.getLong("report.id");
				String status = template.getString("reportstatus");
				Long id = template.getLong("template.id");
				//没有报表主键时，从查询到的报表记录中找到符合的报表
				if (reportid.longValue() == 0 ) {
					//EC、DC 取组织的币种
					String currencyNumber = template.getString("currency.number");
					long currencyId;
					if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
						currencyId = orgId2CyDys.get(orgId).p1;
					} else {
						currencyId= template.getLong("currency.id");
					}

					// This key must match the one built from query rows above, field for field and
					// in the same order. EC and DC are placeholders, so they are swapped for the
					// org's own currency id, and the org is the base member id because that is
					// what the reports were queried with.
					String templateKey =String.format("%s_%s_%s_%s_%s_%s",
							template.getString("model.id"),
							template.getString("fyear.id"),
							template.getString("period.id"),
							currencyId,
							Long.toString(orgId),
							template.getString("template.id")
					);
					DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
					if (reportRecord != null) {
						reportid = reportRecord.getLong("id");
						status = reportRecord.getString("reportstatus");
					}
				}
				CheckResultenum result = results.get(Pair.onePair(template.getLong("entity.id"), template.getLong("template.id")));
				String templatename = template.getString("template.name");
				AtomicBoolean flag = new AtomicBoolean(false);
				String message = null;
				boolean isContinue = false;
				switch (srcItemKey) {
					case "baritemap_ok":
						// Outside the cycle-table view every template may proceed. Inside it, a
						// template proceeds only while its cycle-table report is neither complete
						// nor committed.
						isContinue = !isDoCt;
						if (isDoCt) {
							isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						}
						verifyCompleteStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, message, result, CheckErrorTemplateName, flag, NotSaveTemplate, WrongStatusTemplateName);
						reportStatus = ReportStatusEnum.COMPLETE;
						opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin", new Object[0]);
						break;
					case "baritemap_cancel":
						//isDoCt 为 true 时只看周期表报告是否编制完成；否则周期表报告需既未编制完成也未上报
						if (isDoCt) {
							// In the cycle-table view, cancel only applies once the cycle-table
							// report is complete.
							isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
						} else {
							isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						}
						verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, message);
						reportStatus = ReportStatusEnum.WEAVING;
						// Outside the cycle-table view, a template whose report did not succeed
						// but has a cycle table is flagged so it lands in the failure bucket. In
						// the cycle-table view it is never flagged.
						flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
						opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin", new Object[0]);
						break;
					case "baritemap_submit":
						isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
						verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, message);
						reportStatus = ReportStatusEnum.COMMIT;
						opName = ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin", new Object[0]);
						// Submit flags a template only if its report is in neither success list
						// and it has a cycle table, even in the cycle-table view.
						flag.set(!successIds.contains(reportid) && !successIdsForCt.contains(reportid) && ctId != null);
						break;
					case "baritemap_return":
						if (isDoCt) {
							// In the cycle-table view, return only applies to a committed
							// cycle-table report.
							isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						} else {
							isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
						}
						verifyBackStatus(operationResult, template, status, templatename, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, wrongStatusCycleTableName, message, failCtList);
						reportStatus = ReportStatusEnum.BACK;
						opName = ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin", new Object[0]);
						flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
						break;
					default:
						break;
				}
				//获取组织表主键对应报表主键
				if (!orgCtCheckTemplateResult.containsKey(pair1)) {
					orgCtCheckTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
				}
				if (!orgCtTemplateResult.containsKey(pair1)) {
					orgCtTemplateResult.put(pair1, Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
				}

				// A report id of 0 means no saved report was found. Only saved reports that passed
				// the status gate are bucketed. p1 holds successes and p2 holds failures, the
				// latter when flag marks a template that failed but belongs to a cycle table.
				if (reportid != 0 && isContinue) {
					if (flag.get()) {
						orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
						failCtList.add(cycleTableName);
						orgCtTemplateResult.get(pair1).p2.add(id);
					} else {
						orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
						orgCtTemplateResult.get(pair1).p1.add(id);
						if (!successIds.contains(reportid) || !successIdsForCt.contains(reportid)) {
							successIdsForCt.add(reportid);
						}
					}
				}
				// For "complete" on an unsaved report, the check result decides the bucket. FAIL
				// records id 0 as a failure, and anything else, including no result, counts the
				// template as a success.
				if (reportid == 0 && srcItemKey.equals("baritemap_ok")) {
					if (result == CheckResultenum.FAIL) {
						orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
						orgCtTemplateResult.get(pair1).p2.add(id);
					} else {
						orgCtTemplateResult.get(pair1).p1.add(id);
					}
				}
			}

			// Every template goes through the same branch, so opName is the same for the whole
			// batch. It is cached for the confirm callback.
			getPageCache().put("opName", opName);
			if ("baritemap_ok".equals(srcItemKey) || "baritemap_submit".equals(srcItemKey)) {
				mergeOperationResult(pairMap, orgCtCheckTemplateResult, operationResult, temNameMap, allCtNameMap, NotSaveTemplate, orgCtTemplateResult, wrongStatusCycleTableName, failCtList);
			}
			//上报、打回时按用户任务校验
			if ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey)) {
				buildUserTaskParams(true);
				String errorMsgByUsertask = TaskReportHelper.checkCommitByUserTask(this.isTabUserTask(),
						this.isCycleTablesView(), this.isShowCTStatus(), this.getPageCache(),
						orgCtCheckTemplateResult, orgCtReportMap, "baritemap_submit".equals(srcItemKey));
				if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
					dealOperationResult(operationResult, errorMsgByUsertask);
					//清空成功集合
					if (!isCycleTablesView()) {
						successIds.clear();
					} else {
						orgCtCheckTemplateResult.clear();
					}
				}
			}
			// If some templates have no saved report, the whole state is put in the page cache.
			// The operation then resumes in completereport, either at once when the global
			// isPskipRPTPrompt is set, or from the "confirm_allcompletereport" dialog. Cycle-table
			// state is cached only when every cycle-table map is non-empty and the cycle-table
			// view applies.
			if (!NotSaveTemplate.isEmpty()) {
				this.getPageCache().put("saveReportIds", SerializationUtils.toJsonString(successIds));
				this.getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
				this.getPageCache().put("WrongStatusTemplateName", SerializationUtils.toJsonString(WrongStatusTemplateName));
				this.getPageCache().put("CheckErrorTemplateName", SerializationUtils.toJsonString(CheckErrorTemplateName));
				this.getPageCache().put("wrongStatusCycleTableName", SerializationUtils.toJsonString(wrongStatusCycleTableName));
				if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty() && !ctOrgRptStatusMap.isEmpty() && isDoCt) {
					this.getPageCache().put("ct_org_rptstatusmap", SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
					this.getPageCache().put("org_ct_reportList", SerializationUtils.serializeToBase64(orgCtReportMap));
					this.getPageCache().put("org_ct_template_result", SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
					this.getPageCache().put("org_ctnumber_faillist", SerializationUtils.toJsonString(failCtList));
					this.getPageCache().put("org_select_list", SerializationUtils.toJsonString(orgSet));
					this.getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
					this.getPageCache().put("operationResult", ObjectSerialUtil.toByteSerialized(operationResult));
					this.getPageCache().put("pairMap", ObjectSerialUtil.toByteSerialized(pairMap));
					this.getPageCache().put("orgCtTemplateResult", ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
					this.getPageCache().put("temNameMap", ObjectSerialUtil.toByteSerialized(temNameMap));
					this.getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
				}
				if (ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt")) {
					this.completereport();
				} else {
					this.getView().showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？", "ReportListPlugin_47", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_allcompletereport"));
				}
			} else {
				this.actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, reportStatus, srcItemKey, wrongStatusCycleTableName, failCtList, data);
				if (isDoCt) {
					// 处理周期表报告
					if (orgCtCheckTemplateResult.isEmpty() || orgCtReportMap.isEmpty()) {
						// The static logMessageMap is reset whenever no cycle-table reports are
						// processed.
						logMessageMap = null;
					} else {
						if (!successIdsForCt.isEmpty()) {
							// Cycle-table successes are merged in first so actionCompleteForCtrpt
							// sees every updated report.
							successIds.addAll(successIdsForCt);
						}
						this.actionCompleteForCtrpt(reportStatus, orgCtCheckTemplateResult, orgCtReportMap, successIds, orgSet, srcItemKey);
					}
				} else {
					logMessageMap = null;
				}
				// Status is refreshed only for submit and return, and only when at least one
				// report changed.
				if (!successIds.isEmpty() && ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))) {
					fillReportStatus(baseEntityIdSet.stream().collect(Collectors.toSet()));
				}
			}
		}
	}

	private void getDeleteDistributionReportList(HashMap<String, Long> F7idMap, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> org_curr,
			boolean isEcCurrency, Map<Long, Long> groupId2FirVerTmpId, Set<Long> selecttemplateidList, Set<Long> selectentityidSet, DynamicObjectCollection reportColls, List<DynamicObject> reportList) {
		String currentTab = getPageCache().get("tabSelected");
		for (DynamicObject reportObject : reportColls) {
			long entityId = reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject));

			// On the entity tab, reports are matched by entity id; on any other tab, by template.
			if ("tabpageap_entity".equals(currentTab) ? !selectentityidSet.contains(entityId)
					: !selecttemplateidList.contains(reportObject.get(getDTProperty("bcm_reportentity", "template", reportObject)))) {
				continue;
			}

			// localcurrency special
			if (isEcCurrency) {
				DynamicObject curDyo = org_curr.get(entityId);
				if (curDyo == null || curDyo.getLong("id") != reportObject.getLong(getDTProperty("bcm_reportentity", "currency", reportObject))) {
					continue;
				}
			}

			DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
			reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());
			reportListObject.set("template", reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));
			// F7idMap is fetched again for each report. If it is null, the model, scenario, year,
			// period and currency fields stay unset.
			F7idMap = getF7id(F7idMap);
			if (F7idMap != null) {
				reportListObject.set("model", F7idMap.get("modelf7id"));
				reportListObject.set("scene", F7idMap.get("scenariof7id"));
				reportListObject.set("fyear", F7idMap.get("yearf7id"));
				reportListObject.set("period", F7idMap.get("periodf7id"));
				reportListObject.set("currency", F7idMap.get("currencyf7id"));
			}
			reportListObject.set("report", reportObject.getLong(this.getDTProperty("bcm_reportentity", "id", reportObject)));
			reportListObject.set("entity", entityId);
			reportListObject.set("reportstatus", reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));
			reportListObject.set("modifier", reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
			reportListObject.set("modifytime", reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));
			// The lookup by template group may give null when the group has no entry in
			// groupId2FirVerTmpId.
			buildChkStatus(F7idMap, statusMap, org_curr, isEcCurrency, groupId2FirVerTmpId.get(reportObject.getLong("template.group")), reportListObject);
			reportList.add(reportListObject);
		}
	}

	private void doRefreshBillList(QFilter filter) {
		// refresh前清空选中行
		BillList billList = (BillList) (this.getView().getControl("billlistap"));
		billList.clearSelection();
		// Clearing the selection in the control and the cached PKS together keeps the cache from
		// pointing at rows that are no longer selected.
		getPageCache().put("PKS", null);
		List<String> checkBoxStatus = getCheckboxStatus();
		// and() adds to the caller's filter object itself, so the status restriction also stays on
		// the caller's filter.
		filter.and(new QFilter("reportstatus", "in", checkBoxStatus));
		billList.setFilter(filter);
		billList.setOrderBy(getListEntryOrderBy());
		billList.refresh();
		// Copy is disabled because the refresh has just cleared the selection.
		this.getView().setEnable(Boolean.FALSE, new String[] { "baritemap_copy" });
		TaskReportHelper.refreshUserTaskTree(isTabUserTask(), this.getPageCache());
	}

	protected boolean isSelectEntityTab() {
		return "tabpageap_entity".equals(getPageCache().get("tabSelected"));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e){
		// The report list rows are deleted before the base class handles closing.
		this.doDeleteReportList();
		super.beforeClosed(e);
	}

	@Override
	@SDKMark(description="")
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		Object[] PKS = new Object[coll.size()];
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			PKS[i] = row.getPrimaryKeyValue();
		}
		// The selected primary keys are cached before any check can return early, so the cached
		// PKS always match this click, even when the action is then blocked.
		getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(PKS));
		// Exit and refresh are the only actions that skip the model check.
		if (!"baritemap_exit".equals(itemKey) && !"baritemap_refresh".equals(itemKey)) {
			this.checkmodel();
		}
		// Keys in orgUseList_ItemKeys check the data period of every selected row's organization.
		// Other keys check only the one selected entity, and only for the keys listed in
		// checkPeriodOpen. Both checks apply only when model parameter CM012 is on.
		if (orgUseList_ItemKeys.contains(itemKey)) {
			if (this.checkBillListOrgPeriodStatus()) {
				return;
			}
		} else if (this.checkPeriodOpen(itemKey)) {
			return;
		}
		switch (itemKey) {
		case "btn_datacollect": // 数据归集
			this.dataCollect(PKS);
			break;
		case "btn_start_rpa":
			startRpa();
			break;
		case "btn_rpa_log":
			rpaLog();
			break;
		case "baritemap_viewdes":
			break;
		case "baritemap_refresh":
			itemclick_refresh();
			break;
		case "btn_delete":
			actionDelete();
			break;
		case "btn_convert":
		case "btn_report_calculate":
		case "btn_stagecommit":
		case "btn_stageback":
			actionReportByMerge(itemKey);
			break;
		case "btn_ybcarried":
			actionYbCarried();
			break;
		case "btn_copyhis":
			actionCopyHis();
			break;
		case "baritemap_report":
			actionResult();
			break;
		case "baritemap_checkup":
			DynamicObject[] selectTemplate = getSelectTemplates(this.checkSelected());
			if (selectTemplate == null || selectTemplate.length == 0) {
				return;
			}
			this.actionCheckUp();
			break;
		case "commitall":
			DynamicObject[] arr = getSelectTemplates(true);
			if (ArrayUtils.isEmpty(arr)) {
				return;
			}
			// commitall only caches the selected templates as JSON; nothing else is run here.
			getPageCache().put("selectTemplates", SerializationUtils.toJsonString(Arrays.asList(arr)));
			break;
		case "btn_batchprint":
		case "btn_batchexport":
			showMultiBatchExportView(itemKey);
			break;
		case "btn_olapdataimport":
			this.openOlapDataImportDataPage();
			break;
		case "baritemap1":
			openMultiPeriodReport();
			break;
		case "btn_rpadataimport": {
			// Clears the distribution map, the tree caches and llist before the import page opens.
			getPageCache().remove("distributemap");
			String currentTab = getPageCache().get("tabSelected");
			this.refreshCommonDim();
			// With no tab recorded yet, the entity tab is used.
			this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
			this.refreshTree(null);
			this.getPageCache().remove("llist");
			openRpaDataImport();
			break;
		}
		case "btn_openexcel":
			DynamicObject[] selectTemplates = getSelectTemplates(this.checkSelected());
			if (selectTemplates == null || selectTemplates.length == 0) {
				return;
			}
			this.getView().showTipNotification(ResManager.loadKDString("请确保已安装WPS或Office和最新版本的EPM客户端，如无法打开请联系系统管理员。", "ReportListPlugin_90",
					"fi-bcm-formplugin", new Object[0]));
			List<Long> selectTemplateIds = Arrays.stream(selectTemplates)
					.map(dynamicObject -> dynamicObject.getLong("template.id")).collect(Collectors.toList());
			JSONObject reportObject = getEPMReportObject(selectTemplateIds);
			String epmUrl = EPMUtils.getEPMUrl(this.getApplicationType().index, this.getModelId(), reportObject);
			this.getView().download(epmUrl);
			break;
		case "btn_elicit_data":
			this.getView().invokeOperation("exportlist");
			break;
		case "cycletable_view":
		case "template_view":
			if ("cycletable_view".equals(itemKey)) {
				getView().setVisible(false, new String[] {"baritemap_checkup","btn_delete","btn_convert","btn_copyhis",
						"importandexport","onekeymerge","btn_batchprint","btn_batchexport","baritemap1",
						"btn_openexcel","initperiodlist","btn_datacollect","screenlist"});
				getView().setVisible(true, new String[] {"template_view"});
				getView().setVisible(false, new String[] {"cycletable_view"});
				PermClassCache.removePermissionCache(getPageCache(),"bcm_templatecatalog");
				clearScreenlist();
			}else {
				PermClassCache.removePermissionCache(getPageCache(),"bcm_cycletable");
				getView().setVisible(false, new String[] {"template_view"});
				getView().setVisible(true, new String[] {"cycletable_view"});
				getView().setVisible(true, new String[] {"baritemap_checkup","btn_delete","btn_convert","btn_copyhis",
						"importandexport","onekeymerge","btn_batchprint","btn_batchexport","baritemap1",
						"btn_openexcel","initperiodlist","btn_datacollect","screenlist"});
			}
			// Runs after the view switch has re-shown the edit buttons, so report-query pages end
			// up view-only in both views.
			if(isFromReportQuery()) {
				//前期报表查询只有查看的权限
				getView().setVisible(false, new String[] {"btn_rpadataimport","btn_copyhis",
						"btn_report_merge","baritemap_ok","baritemap_cancel","baritemap_submit",
						"baritemap_return","btn_delete","btn_convert","initperiodlist","btn_datacollect"});
			}
			// 切换循环表视图标记
			getPageCache().put("is_cycletables_view_key", Boolean.toString(!isCycleTablesView()));
			PermClassCache.removePermissionCache(getPageCache(),"bcm_templateentity");
			boolean flag = isCycleTablesView();
			String currentTab = getPageCache().get("tabSelected");
			if(flag) {
				getView().setVisible(true, new String[] {"tabpageap_cycletables"});
				getView().setVisible(false, new String[] {"tabpageap_template"});
			}else {
				getView().setVisible(true, new String[] {"tabpageap_template"});
				getView().setVisible(false, new String[] {"tabpageap_cycletables"});
			}
			boolean isNoEntityTab = !"tabpageap_entity".equals(currentTab);
			if(isNoEntityTab && !isTabUserTask()) {
				// isnotips is set only while the tab is switched in code. It is removed after the
				// list refresh, and only on the same non-entity-tab path.
				getPageCache().put("isnotips", "true");
				Tab tab = getControl("tabap");
				tab.selectTab(flag ? "tabpageap_cycletables":"tabpageap_template");
				tab.activeTab(flag ? "tabpageap_cycletables":"tabpageap_template");
			}
			AbstractTreeNode<Object> treeNode = this.buildTreeCache(flag ? "tabpageap_cycletables":"tabpageap_template");
			if(treeNode != null) {
				this.cacheTabInfo(treeNode,flag ? "tabpageap_cycletables":"tabpageap_template");
			}
			if ("tabpageap_entity".equals(currentTab)) {
				this.refreshTabInfo(currentTab);
			}
			this.refreshTree(this.getModelId());
			this.refreshBillList(this.getF7id(null));
			if(isNoEntityTab) {
				getPageCache().remove("isnotips");
			}
			break;
		case "initperiodlist":
			openPeriodList();
			break;
		case "btn_report_merge":
			// The merge-control permission is checked only under the CM application type.
			if (this.isCM()) {
				this.doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF");
			}
			showMergeParma();
			break;
		case "btn_floating_area_defaults":
			this.showFloatingAreaDefaultsView();
			break;
		case "btn_statusreport":
			this.showStatusReport();
			break;
		case "btn_saveversion":
			FormShowParameter formShowParameter = new FormShowParameter();
			// 判断所选的表样是否有编制记录
			DynamicObject[] seltemp = this.getSelectTemplates(true);
			if (seltemp == null) {
				return;
			}
			// allMatch is true for an empty array, so an empty selection also reaches the "no
			// compile record" exception.
			Boolean hasRecord = Arrays.stream(seltemp)
					.allMatch(t -> ReportStatusEnum.UNWEAVE.status().equals(t.getString("reportstatus")));
			if (hasRecord) {
				throw new KDBizException(
						ResManager.loadKDString("所选报表无编制记录，无法保存为版本", "CslReportProcessPlugin_300",
								"fi-bcm-formplugin", new Object[] {}));
			}
			// A single template gets the template-data caption; several templates get the
			// compile-record caption.
			if (seltemp == null || seltemp.length != 1) {
				formShowParameter.setCaption(ResManager.loadKDString("编制记录保存版本", "CslReportProcessPlugin_299",
						"fi-bcm-formplugin", new Object[] {}));
			} else {
				formShowParameter.setCaption(ResManager.loadKDString("表样数据保存版本", "CslReportProcessPlugin_297",
						"fi-bcm-formplugin", new Object[] {}));
			}
			formShowParameter.setFormId("bcm_reportversion_multi");
			ReportListContextProvider provider = new ReportListContextProvider(this, false);
			ReportListContext context = provider.getReportListContext(this);
			formShowParameter.setCustomParam("reportlistcontext", toByteSerialized(context));
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_reportversion_multi"));
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
			break;
		case "baritemap_submit":
			if (this.actionCommitOrSendback(coll, PKS, "commit_callback"))
				break;
		case "baritemap_return":
			if (this.actionCommitOrSendback(coll, PKS, "sendback_callback"))
				break;
		// Also reached when actionCommitOrSendback returns false in the baritemap_return case,
		// because that case has no unconditional break.
		default:
			this.dealLogMessage();
			this.templatesStatusClickEvent(itemKey,null);
			break;
		}
	}

	private boolean checkPeriodOpen(String itemKey) {
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")) {
			List<String> itemKeys = Lists.newArrayList("baritemap_ok", 
					"baritemap_cancel", 
					"baritemap_submit", 
					"baritemap_return",
					"baritemap_checkup", 
					"btn_delete", 
					"btn_convert", 
					"btn_ybcarried", 
					"btn_copyhis", 
					"onekeymerge", 
					"baritemap_copy",
					"btn_report_merge",
					"btn_report_calculate",
					"btn_stagecommit",
					"btn_stageback");
			if (itemKeys.contains(itemKey)) {
				DynamicObject orgObject = getSelectedEntity();
				// With no selected entity the action is blocked without any message.
				if (orgObject == null) {
					return true;
				}
				String orgNumber = orgObject.getString("number");
				long yearid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
				long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
				long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
				if (!checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus")) {
					this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16",
							"fi-bcm-formplugin", new Object[0]));
					return true;
				}
			}
		}
		return false;
	}

	private boolean checkBillListOrgPeriodStatus() {
		if (!ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")) {
			return false;
		}
		Set<String> openOrgs = getBillListOrgPeriodStatus();
		// The action is blocked only when none of the selected organizations has an open data
		// period. One open organization is enough to go on.
		if (openOrgs.size() < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ReportListPlugin_16",
					"fi-bcm-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private Set<String> getBillListOrgPeriodStatus() {
		// The result is kept in ThreadCache under a fixed key, so later calls that share that
		// cache reuse the first set even if the selection has changed.
		return ThreadCache.get("getBillListOrgPeriodStatus", () -> {
			DynamicObjectCollection rptLists = this.getBilllistSelectRows();
			Set<String> orgNums = rptLists.stream().map((r) -> r.getString("entity.number"))
					.collect(Collectors.toSet());
			long yearid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
			long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
			long scenarioid = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
			return PeriodSettingHelper.batchSelectPeriodStatusOpen(getModelId(), orgNums, scenarioid,
					yearid, periodid, "datastatus");
		});
	}

	private DynamicObjectCollection getBilllistSelectRows() {
		BillList billList = (BillList) this.getView().getControl("billlistap");
		ListSelectedRowCollection coll = billList.getSelectedRows();
		List<Object> pks = new ArrayList<>(coll.size());
		for (int i = 0; i < coll.size(); i++) {
			ListSelectedRow row = coll.get(i);
			pks.add(row.getPrimaryKeyValue());
		}
		return ReportServiceHelper.getListDataMap(pks);
	}
	
	/**
	 * An entity set through setPermEntity overrides the id passed in; while it is null, the
	 * caller's id is used.
	 */
	@Override
	public String getPermEntity(String entityId) {
		if (this.permEntity == null) {
			return entityId;
		}
		return this.permEntity;
	}
	
	@Override
	public void checkPerm(String opkey) {
		if ("btn_batchexport".equals(opkey)) {
			// The first check runs against the view's own entity. If it fails, report list and
			// report search grant the permission for each other. If the second check also fails,
			// its exception propagates. For other entities the same check simply runs again.
			try {
				this.setPermEntity(this.getView().getEntityId());
				super.checkPerm(opkey);
			} catch (KDBizException e) {
				if ("bcm_report_list".equals(this.getView().getEntityId())) {
					this.setPermEntity("bcm_report_search");
				} else if ("bcm_report_search".equals(this.getView().getEntityId())) {
					this.setPermEntity("bcm_report_list");
				}
				super.checkPerm(opkey);
			} finally {
				// Always restores the view's entity, so the swapped entity never outlives this
				// call.
				this.setPermEntity(this.getView().getEntityId());
			}
		} else
			super.checkPerm(opkey);
	}
	
	public String getPermEntity() {
		return this.permEntity;
	}
	
	public void setPermEntity(String permEntity) {
		this.permEntity = permEntity;
	}
	
	public void itemclick_refresh() {
		this.getPageCache().remove("distributemap");
		String currentTab = getPageCache().get("tabSelected");
		// The refresh flag is set only when a tab other than the entity tab is recorded.
		if(StringUtils.isNotEmpty(currentTab) && !"tabpageap_entity".equals(currentTab)) {
			ThreadCache.put("itemclick_refresh", true);
		}
		this.refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? "tabpageap_entity" : currentTab);
		this.refreshTree(null);
		this.getPageCache().remove("llist");
		this.refreshBillList(this.getF7id(null));
    }


	private void showMergeParma() {
		// The parameter form opens only when checkSelected returns true; otherwise nothing is
		// shown.
		if (this.checkSelected()) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_choosemergepparam");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, "mergeByTemplate"));
			getView().showForm(showParameter);
		}
	}

	private static final String ctl_cslscheme = "cslscheme";

	private Map<String, Integer> permMap = null;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "allsubordinate_comfirm":
            case "directLevel_comfirm":
            case "allleaf_comfirm": {
                // 确认情况下要更新树，取消情况下不刷新并把下拉框数据设置成最初的数据
                if (MessageBoxResult.Cancel == evt.getResult()) {
                    String oldValue = getPageCache().get("oldValue");
                    getModel().beginInit();
                    getModel().setValue("combofield", oldValue);
                    getModel().endInit();
                    getView().updateView("combofield");
                    break;
                }
                // 确认更新树及refreshList
                refreshTreeAndBillList(getF7id(null));
            }
            break;
            case "btn_delete":
                switch (evt.getResult()) {
                    case Yes:
                        OperationResult operationResult = ReportRecordHelper.delReportRecord(getSelectedPks(), getView());
                        // The check status is reset after the delete, and only when the model
                        // parameter enables it.
                        if (ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isDeleteChkReportWithReset")) {
                            resetChkCheckStatus();
                        }
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null);
                        this.refreshList();
                        break;
                }
                break;
            case "confirm_allcompletereport":
                confirmComplete(evt);
                break;
            case "confirm_continuebizrule":
                if (MessageBoxResult.Yes == evt.getResult()) {
                    ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(getPageCache().getBigObject("covertctx"));
                    ReportMergeTaskHelper.createTask(this,  ctx,"3");
                    // The cached context is removed only after a task is created. On any other
                    // answer it stays in the cache.
                    getPageCache().removeBigObject("covertctx");
                }
                break;
            default:
                break;
        }
    }

    private void confirmComplete(MessageBoxClosedEvent evt) {
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        completereport();
    }

    @SuppressWarnings("unchecked")
    private void completereport() {
        // A missing cache entry falls back to "[]", so these collections are empty rather than
        // null.
        List<Object> arsuccessIds = (List<Object>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("saveReportIds")).orElse("[]"), List.class);
        List<Object> arsuccessIdsForCt = (List<Object>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("saveReportIdsforct")).orElse("[]"), List.class);
        //未生成报表的模板信息
        List<DynamicObject> NotSaveTemplate = StringUtils.isEmpty(getPageCache().get("notSaveTemplate")) ? new ArrayList<>(16) : (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(getPageCache().get("notSaveTemplate"));
        //状态不正确的模板
        List<String> WrongStatusTemplateName = (List<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("WrongStatusTemplateName")).orElse("[]"), List.class);
        //校验失败的模版
        List<String> CheckErrorTemplateName = (List<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("CheckErrorTemplateName")).orElse("[]"), List.class);
        //状态不正确的循环表名字
        Set<String> wrongStatusCycleTableName = (Set<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("wrongStatusCycleTableName")).orElse("[]"), Set.class);
        //失败的循环表编码
        Set<String> failCtList = (Set<String>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("org_ctnumber_faillist")).orElse("[]"), Set.class);
        //选中的组织列表
        Set<Long> orgSet = (Set<Long>) SerializationUtils.fromJsonString(Optional.ofNullable(getPageCache().get("org_select_list")).orElse("[]"), Set.class);
        //选中的组织模板下的循环表
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult = null;
        //存储组织template ，循环表template 是否有对应关系
        Map<Pair<Object, Object>, Long> ctOrgRptStatusMap = null;
        //所有组织，循环表列表
        Map<Pair<Object, Object>, DynamicObject> orgCtReportMap = null;
        //组织选中的普通模板信息
        Map<Long, String> temNameMap = null;
        //循环表与普通模板对应关系
        Map<Pair<Long, Long>, Set<Long>> pairMap = null;
        Map<Long, String> allCtNameMap = null;
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult = null;

        // The seven cycle-table maps are restored only when all three of these keys are present.
        // Otherwise all of them stay null and the cycle-table branch below is skipped.
        if (getPageCache().get("org_ct_template_result") != null && getPageCache().get("ct_org_rptstatusmap") != null && getPageCache().get("org_ct_reportList") != null) {
            orgCtCheckTemplateResult = (Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("org_ct_template_result"));
            ctOrgRptStatusMap = (Map<Pair<Object, Object>, Long>) SerializationUtils.deSerializeFromBase64(getPageCache().get("ct_org_rptstatusmap"));
            orgCtReportMap = (Map<Pair<Object, Object>, DynamicObject>) SerializationUtils.deSerializeFromBase64(getPageCache().get("org_ct_reportList"));
            temNameMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("temNameMap"));
            pairMap = (Map<Pair<Long, Long>, Set<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("pairMap"));
            allCtNameMap = (Map<Long, String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("allCtNameMap"));
            orgCtTemplateResult = (Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("orgCtTemplateResult"));
        }
        // These entries are cleared before the work starts, so a second confirmation cannot reuse
        // them. The cycle-table entries are cleared only by removeCtCache, and only when that
        // branch runs.
        getPageCache().put("saveReportIds", null);
        getPageCache().put("notSaveTemplate", null);
        getPageCache().put("WrongStatusTemplateName", null);
        getPageCache().put("wrongStatusCycleTableName", null);
        List<Object> successIds = new ArrayList<>();
        OperationResult operationResult = new OperationResult();
        // A result cached by the earlier step is reused. Otherwise a fresh result counts the
        // selected templates, or 0 when none are selected.
        if (getPageCache().get("operationResult") != null) {
            operationResult = (OperationResult) ObjectSerialUtil.deSerializedBytes(getPageCache().get("operationResult"));
        } else {
            //获取选中的模板
            DynamicObject[] selectTemplates = getSelectTemplates(true);
            operationResult.setBillCount(ArrayUtils.isEmpty(selectTemplates) ? 0 : selectTemplates.length);
        }
        //创建未生成的报表
        try (TXHandle tx = TX.required()) {
            try {
                // A KDBizException from one template is caught inside the loop and recorded as an
                // error, and the loop goes on. Any other throwable marks the whole transaction for
                // rollback, so none of the new reports are kept, and it is rethrown as a
                // KDBizException carrying only the message.
                for (DynamicObject notsave : NotSaveTemplate) {
                    List<Long> templateIds = new ArrayList<>();
                    templateIds.add(Long.valueOf(notsave.get("template.id").toString()));
                    String entity = notsave.get("entity.copyfrom").toString();
                    // The organisation is taken from entity.copyfrom unless it is "0". In that
                    // case the entity's own id is used.
                    Long orgId = Long.valueOf(StringUtils.equalsIgnoreCase(entity, "0") ? notsave.get("entity.id").toString() : entity);
                    //获取年和期间
                    Long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
                    Long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
                    try {
                        List<Long> savereports = ReportRecordUtil.batchSaveNewReportRecords(templateIds, ((DynamicObject) this.getModel().getValue("model")).get("id"), DimensionUtil.getOrgCurrency((DynamicObject) this.getModel().getValue("currency"), orgId, yearId, periodId), orgId, ((DynamicObject) this.getModel().getValue("scenario")).get("id"), yearId, periodId, ReportStatusEnum.WEAVING, this.isCsl());
                        // Each call passes exactly one template id, so only the first returned id
                        // is taken.
                        successIds.add(savereports.get(0));
                        // The new report id is appended to the first list of the (organisation,
                        // cycle-table id) entry. This lets the cycle-table completion below see
                        // reports created here. It runs only when all three maps were restored and
                        // the template maps to a cycle table.
                        if (orgCtCheckTemplateResult != null && ctOrgRptStatusMap != null && orgCtTemplateResult != null) {
                            Pair<Object, Object> pair = Pair.onePair(orgId, notsave.get("template.id"));
                            Long id = ctOrgRptStatusMap.get(pair);
                            if (id != null) {
                                Pair<Long, Long> onePair = Pair.onePair(orgId, id);
                                if (orgCtCheckTemplateResult.get(onePair) != null && orgCtCheckTemplateResult.get(onePair).p1 != null) {
                                    ((List) orgCtCheckTemplateResult.get(onePair).p1).add(savereports.get(0));
                                }
                            }
                        }
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:报表未编制，已自动生成报表并执行对应操作。", "ReportListPlugin_11", "fi-bcm-formplugin", new Object[0]), notsave.get("template.name")));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                        operationResult.addErrorInfo(operateErrorInfo);
                    } catch (KDBizException e) {
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s:个性化模板状态异常，请检查并保存模板。", "ReportListPlugin_135", "fi-bcm-formplugin", new Object[0]), notsave.get("template.name")));
                        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                        operateErrorInfo.setErrorCode(ReportStatusEnum.UNWEAVE.status());
                        operationResult.addErrorInfo(operateErrorInfo);
                    }
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // Ids of reports created just now come first, followed by the ids saved before the
        // confirmation.
        successIds.addAll(arsuccessIds);
        actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult, ReportStatusEnum.COMPLETE, "baritemap_ok", wrongStatusCycleTableName, failCtList, null);
        if (isShowCTStatus() && isCycleTablesView() && orgCtReportMap != null && orgCtCheckTemplateResult != null) {
            // Cycle-table ids are appended only after the normal completion call, for the
            // cycle-table completion.
            if (!arsuccessIdsForCt.isEmpty()) {
                successIds.addAll(arsuccessIdsForCt);
            }
            actionCompleteForCtrpt(ReportStatusEnum.COMPLETE, orgCtCheckTemplateResult, orgCtReportMap, successIds, orgSet, "baritemap_ok");
            removeCtCache();
        } else {
            // The shared static log map is dropped whenever the cycle-table branch is not taken.
            logMessageMap = null;
        }
    }

    private void refreshTreeAndBillList(HashMap<String, Long> dimensionMap) {
        String currentTab = getPageCache().get("tabSelected");
        if (StringUtils.isNotEmpty(currentTab) && (currentTab.equals("tabpageap_entity") || currentTab.equals("tabpageap_usertask")) && getF7id(null) != null) {
            buildTreeCache(isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template");
        }
        refreshBillList(dimensionMap);
    }

    private void removeCtCache() {
        getPageCache().put("ct_org_rptstatusmap", null);
        getPageCache().put("org_ct_reportList", null);
        getPageCache().put("org_ct_template_result", null);
        getPageCache().put("org_ctnumber_faillist", null);
        getPageCache().put("org_select_list", null);
        getPageCache().put("saveReportIdsforct", null);
        getPageCache().put("operationResult", null);
        getPageCache().put("pairMap", null);
        getPageCache().put("orgCtTemplateResult", null);
        getPageCache().put("temNameMap", null);
        getPageCache().put("allCtNameMap", null);
    }

    private void resetChkCheckStatus() {
        List<String> dimId = Lists.newArrayList("model", "scenario", "year", "period", "currency");
        Map<String, Long> mapId = getCurrentFilterParamId(dimId);
        // Without the current filter ids nothing is reset, and only a warning is logged.
        if (mapId == null) {
            log.warn("getCurrentFilterParamId return null!");
            return;
        }
        ICalContext ctx = new CalContext(getModelNum(), mapId.get("model"), mapId.get("year"), mapId.get("period"), mapId.get("scenario"));
        ctx.setProperty("currencyId", mapId.get("currency"));
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        Map<Object, DynamicObject> doc = BusinessDataServiceHelper.loadFromCache("bcm_reportlistentity", "template.number,entity.number,reportstatus", filter.toArray());
        //不能含有已完成和已提交的报表
        Map<String, List<String>> org2TempNums = doc.values().stream().filter(filterByReportStatus()).collect(Collectors.groupingBy(dy -> dy.getString("entity.number"), Collectors.mapping(dy -> dy.getString("template.number"), Collectors.toList())));
        ctx.setProperty("org2TempNums", org2TempNums);
        //币种、年度、期间的编码
        List<String> dimNum = Lists.newArrayList("currency", "year", "period");
        Map<String, String> mapNum = getCurrentFilterParam(dimNum, "number");
        ctx.setProperty("currency", mapNum.get("currency"));
        ctx.setProperty("year", mapNum.get("year"));
        ctx.setProperty("period", mapNum.get("period"));
        // A failed reset is rolled back and logged but not rethrown, so the caller still shows the
        // delete result and refreshes.
        try (TXHandle tx = TX.required()) {
            try {
                ChkCheckStatusHelper.resetCheckStatus(ctx);
            } catch (Throwable e) {
                tx.setRollback(true);
                log.error("resetCheckStatus error!", e);
            }
        }
    }

    private Predicate<DynamicObject> filterByReportStatus() {
        // True when the status is neither COMPLETE nor COMMIT. A null status also passes.
        return dy -> !ReportStatusEnum.COMPLETE.status().equals(dy.getString("reportstatus")) && !ReportStatusEnum.COMMIT.status().equals(dy.getString("reportstatus"));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    /**
     * Keys are "<dim>f7id" for the member id and a member-tree key for the dimension id. Year uses
     * bcm_fymembertree and version uses bcm_eb_versionmembertree. Example: dataChangeDim "period"
     * gives periodf7id and bcm_periodmembertree.
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
        HashMap<String, Long> dimensionMap = new HashMap<>(16);
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        if ("year".equals(dataChangeDim)) {
            dimensionMap.put("bcm_fymembertree", newValue.getLong("dimension.id"));
        } else if ("version".equals(dataChangeDim)) {
            dimensionMap.put("bcm_eb_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        } else {
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", newValue.getLong("dimension.id"));
        }
        for (String key : otherDim) {
            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
            if (dynamicObject == null) {
                // An empty entity is skipped. Any other empty dimension makes the whole result
                // null.
                if (entity.equals(key)) {
                    continue;
                }
                return null;
            }
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            if ("year".equals(key)) {
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
                continue;
            } else {
                // Model contributes only its f7id, with no member-tree entry.
                if (!"model".equals(key)) {
                    dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
                    continue;
                }
                if ("version".equals(key)) {
                    dimensionMap.put("bcm_eb" + key + "membertree", dynamicObject.getLong("dimension.id"));
                    continue;
                }
            }
        }
        return dimensionMap;
    }

    /**
     * 获取F7的id及维度id
     */
    protected HashMap<String, Long> getF7id(HashMap<String, Long> f7IdMap) {
        // A map that is passed in is returned unchanged. Only null triggers a read from the model.
        if (f7IdMap != null) return f7IdMap;
        DynamicObject modelDynamicObject = (DynamicObject) getModel().getValue("model");
        DynamicObject scenarioDynamicObject = (DynamicObject) getModel().getValue("scenario");
        DynamicObject fyearDynamicObject = (DynamicObject) getModel().getValue("year");
        DynamicObject periodDynamicObject = (DynamicObject) getModel().getValue("period");
        DynamicObject currencyDynamicObject = (DynamicObject) getModel().getValue("currency");
        // All five of model, scenario, year, period and currency must be filled. Otherwise null is
        // returned and callers get no filter.
        if (modelDynamicObject == null || scenarioDynamicObject == null || fyearDynamicObject == null || periodDynamicObject == null || currencyDynamicObject == null) {
            return null;
        }
        // Nine entries: five f7ids plus four member-tree ids. Model has no tree entry.
        HashMap<String, Long> map = new HashMap<>(9);
        map.put("modelf7id", modelDynamicObject.getLong("id"));
        map.put("scenariof7id", scenarioDynamicObject.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDynamicObject.getLong("dimension.id"));
        map.put("yearf7id", fyearDynamicObject.getLong("id"));
        map.put("bcm_fymembertree", fyearDynamicObject.getLong("dimension.id"));
        map.put("periodf7id", periodDynamicObject.getLong("id"));
        map.put("bcm_periodmembertree", periodDynamicObject.getLong("dimension.id"));
        map.put("currencyf7id", currencyDynamicObject.getLong("id"));
        map.put("bcm_currencymembertree", currencyDynamicObject.getLong("dimension.id"));
        return map;
    }

    /**
     * 根据值构造filter
     */
    private QFilter getFilter(HashMap<String, Long> F7idMap) {
        // Only model, scenario, year and period are filtered, and currency is not. A null map
        // gives a null filter.
        if (F7idMap != null) {
            QFilter qFiltermodelid = new QFilter("model", "=", F7idMap.get("modelf7id"));
            QFilter qFilterscenarioid = new QFilter("scene", "=", F7idMap.get("scenariof7id"));
            QFilter qFilterfyearid = new QFilter("fyear", "=", F7idMap.get("yearf7id"));
            QFilter qFilterperiodid = new QFilter("period", "=", F7idMap.get("periodf7id"));
            return qFiltermodelid.and(qFilterscenarioid).and(qFilterfyearid).and(qFilterperiodid);
        }
        return null;
    }

    /**
     * 获取当前组织成员是否有权限
     * true：有权限
     * false:无权限
     */
    private boolean isOrgMemberHavePerm(String memId) {
        // Root users always have permission.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return true;
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }
        // A member missing from the permission map, or no map at all, counts as permitted. Only an
        // explicit NOPERM value denies.
        return permNum == null || PermEnum.NOPERM.getValue() != permNum.intValue();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> getCachePermMap() {
        // The parsed map is kept for the life of this plugin instance. A missing cache entry
        // returns null and is retried on the next call.
        if (this.permMap != null) {
            return this.permMap;
        }
        String permMap = getPageCache().get("permMap");
        if (permMap == null)
            return null;
        this.permMap = (Map<String, Integer>) SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }

    /***
     * 获取组织成员的权限值
     */
    protected Integer getOrgMemberPerm(String memId) {
        // Root users get READWRITE without a map lookup.
        if (Boolean.parseBoolean(getPageCache().get("isroot"))) {
            return PermEnum.READWRITE.getValue();
        }
        Map<String, Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if (permMap != null) {
            permNum = permMap.get(memId);
        }
        if (permNum != null) {
            return permNum;
        }
        // Unlike isOrgMemberHavePerm, a member missing from the map, or no map, yields NOPERM
        // here.
        return PermEnum.NOPERM.getValue();
    }

    private void setBtnEnableByPerm(boolean enabled) {
        if (Boolean.FALSE.equals(enabled)) {
            // The same button list is used for both states, including baritemap_return.
            getView().setEnable(false, new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit"
            , "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect"});
        } else {
            getView().setEnable(true, new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_return", "baritemap_submit"
            , "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect"});
        }
    }

    private void setBtnEnable(boolean enabled) {
        // Unlike setBtnEnableByPerm, this list leaves out baritemap_return, so the return button
        // keeps its state.
        getView().setEnable(enabled, new String[]{"baritemap_ok", "baritemap_cancel", "baritemap_submit"
        , "baritemap_checkup", "btn_delete", "btn_convert", "btn_ybcarried", "btn_copyhis", "onekeymerge", "btn_report_merge", "btn_datacollect"});
    }

	boolean initTempTree_BeforeOrgTree = false;

    /**
     * 处理是否是模板可见范围内的维度处理
     *
     * @param dimensionPairList
     * @param templateModel
     * @param isNewModel
     */
    private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList,TemplateModel templateModel, boolean isNewModel) {
        DynamicObject sel_org = getSelectedEntity();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        //判断选中组织是否在模板可见范围内
        if (sel_org != null) {
            // An org selected outside the template's entity view range ends the check at once with
            // true. With no org selected, only the dimension F7 values are checked.
            boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree", templateModel, sel_org.getLong("id"));
            if (!isInnerRange) {
                return true;
            }
        }
        for (int i = 0; i < dimensionPairList.size(); i++) {
            // 非按维度保存时排除情景
            if (templateModel.isSaveByDim() ||!DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2) ) {
                String f7Key = dimensionPairList.get(i).p1;
                DynamicObject dy = (DynamicObject) getModel().getValue(f7Key);
                // Empty F7 fields are not checked and count as in range.
                if (dy != null) {
                    boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                            Long.valueOf(dy.getLong("id")));

                    //币别
                    if (f7Key.equals("currency")) {
                        // When the template tree is built before the org tree, the currency is not
                        // checked at all. Continue also skips the year/period fallback and the
                        // final range test for this pair.
                        if (initTempTree_BeforeOrgTree) {
                            continue;
                        }
                        if (!"DC".equals(dy.getString("number")) && !"EC".equals(dy.getString("number"))) {//非本币币别需要过滤到
                            isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    Long.valueOf(dy.getLong("id")));
                        } else if (ThreadCache.get("org_curr") != null) {
                            Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get("org_curr");
                            if(sel_org != null) {
                                DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
                                Long curId = null;
                                if (cyDy != null) {
                                    curId = cyDy.getLong("id");
                                } else {
                                    IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), sel_org.getLong("id"));
                                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                        IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNum, DimTypesEnum.CURRENCY.getNumber(), node.getCurrency());
                                        if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                            curId = currencyNode.getId();
                                        }
                                    }
                                }
                                if (curId != null) {//结合组织本位币判断是否在范围内
                                    // This only widens the result; an in-range result is never
                                    // cleared here.
                                    isInnerRange = isInnerRange || TemplateRangeService.isInnerRangeNotAnalyCY(dimensionPairList.get(i).p2,
                                            templateModel, dy.getLong("id"), curId );
                                }
                            }
                        }
                    }
                    // 新版模板下，年/期间不在范围内时，按当前年/上年（当前期间/上期）判断
                    if (isNewModel && f7Key.equals("year")) {
                        // A year outside the range is still accepted when the template range holds
                        // the CurrentYear or LastYear member, looked up by number within the
                        // template's model.
                        if (!isInnerRange) {
                            boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", Long.valueOf(templateModel.getModelId())))
                                    || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "LastYear", Long.valueOf(templateModel.getModelId())));
                            isInnerRange = isCurrentOrLastYear;
                        }
                    } else if (isNewModel && f7Key.equals("period")) {
                        // The same fallback applies to periods, using the CurrentPeriod or
                        // LastPeriod member.
                        if (!isInnerRange) {
                            boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", Long.valueOf(templateModel.getModelId())))
                                    || TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", Long.valueOf(templateModel.getModelId())));
                            isInnerRange = isCurrentOrLastPeriod;
                        }
                    }
                    // One out-of-range dimension is enough; true means the page values do not fit
                    // the template range.
                    if (!isInnerRange) return true;
                }
            }
        }
        // All non-empty dimensions are in range.
        return false;
    }

    /**
     * 处理组织在模板/过滤维设置范围内的处理
     *
     * @param orgId
     * @param templateModel
     *
     */
    private boolean handleTemplateFilterDim(long orgId, TemplateModel templateModel) {
        // Without an entity filter dimension every org passes.
        if (!templateModel.getFilterDimensionEntries().isEmpty() && (templateModel.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber())))) {
            TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
            //处理组织在维设置范围内的处理
            TemplateRangeService.handleFilterDimRange(status,  "bcm_entitymembertree", templateModel, orgId, null);

            //判断是否在组织属性范围内
            TemplateRangeService.handleFilterPropRange(status,  "bcm_entitymembertree", templateModel, orgId, null);
            return status.isInner();

        } else {
            return true;
        }
    }

    /**
     * 取组织成员叶子状态
     * @param ids
     * @return
     */
    private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids) {
        //取entity的数据是否叶子
        Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
        long copyFromId = 0;
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        for (Long id : ids) {
            IDNumberTreeNode node =
                    MemberReader.findMemberById(((DynamicObject) getModel().getValue("model")).getLong("id"),"bcm_entitymembertree",id);
            leafInfo.put(id, node.isLeaf());

            // A shared node also records the leaf state of the member it was copied from, so
            // lookups by the source id work even when that id is not in ids. A copyfrom id of 0
            // means there is no source.
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                if (copyFromId != 0) {
                    leafInfo.put(copyFromId, MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
                }
            }
        }
        return leafInfo;
    }

    /**
     * 根据number获取
     * @param entity
     * @param number
     * @param modelId
     * @return
     */
    private Object getIdByNumber(String entity, String number, Long modelId) {

        // The id is cached for the current thread under "id:" + entity + "|" + number, so repeated
        // lookups skip the load.
        return ThreadCache.get("id:" + entity + "|" + number, ()->{
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                    new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)});
            return at.getLong("id");
        });
    }

    /**
     * 为状态按钮设定数量
     * @param reportList
     */
    private void setCheckBoxNum(List<DynamicObject> reportList) {
        // Counts are set on the full list before removeNotInCheckboxs drops unticked statuses, so
        // each label shows the total for its status, not only the rows left visible.
        setReportStatusCheckboxCount(reportList);
        removeNotInCheckboxs(reportList);
        cacheCheckBox();
    }

    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
        // In the user task tab the template-to-org map comes from the task's reports instead of
        // the template distribution.
        if (isTabUserTask()) {
            return TaskReportHelper.getTemplate2OrgMap(selectTemplateIdSet, orgRangeBsaeMembers);
        }
        // modelId may be any object whose text parses as a long id.
        return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense( Long.valueOf(modelId.toString()),selectTemplateIdSet, orgRangeBsaeMembers);
    }

    private void cacheCheckBox() {
        List<String> boxstatus = new ArrayList<>();
        for (ReportStatusEnum rse : ReportStatusEnum.values()) {
            String key = "box_" + rse.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            if (iDataEntityProperty == null) {
                continue;
            }
            if ((boolean) getModel().getValue(key)) {
                boxstatus.add(rse.status());
            }
        }
        // This stores the status values as declared, not upper-cased, and does not consider
        // box_all.
        getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
    }

    private void removeNotInCheckboxs(List<DynamicObject> reportList) {
        List<String> statusCheckbox = getCheckboxStatus();
        if (reportList != null) {
            // Both sides are upper-cased with Locale.ENGLISH, so the match ignores case and does
            // not depend on the server locale. The list is filtered in place; null is left alone.
            reportList.removeIf(obj -> !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH)));
        }
    }

    private List<String> getCheckboxStatus() {
        List<String> statusCheckbox = new ArrayList<>();
        // box_all selects every status, whatever the single boxes hold.
        if ((boolean) getModel().getValue("box_all")) {
            for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
            return statusCheckbox;
        }
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            String key = "box_" + reportStatusEnum.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            // Statuses that have no box_ field on this form are skipped rather than read.
            if (iDataEntityProperty == null) {
                continue;
            }
            if ((boolean) getModel().getValue(key)) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
        }
        return statusCheckbox;
    }

    private void setReportStatusCheckboxCount(List<DynamicObject> reportList) {
        Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<>(16);
        // Every status starts at 0, so labels of absent statuses show (0) and the increment below
        // always finds a value.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            statusCountMap.put(reportStatusEnum, 0);
        }
        if (reportList != null) {
            for (DynamicObject dynamicObject : reportList) {
                ReportStatusEnum key = ReportStatusEnum.getStatusEnumBy(dynamicObject.getString("reportstatus"));
                statusCountMap.put(key, statusCountMap.get(key) + 1);
            }
            setCount("lab_all", reportList.size());
        } else {
            setCount("lab_all", 0);
        }
        setStatusCountLabel(statusCountMap);
    }

    private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap) {
        for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet()) {
            setCount("lab_" + entry.getKey().number(), entry.getValue());
        }
    }

    private void setCount(String labelName, int count) {
        Label lab = (Label) getControl(labelName);
        if (lab != null) {
            // Counts use full-width brackets, so 12 is shown as （12）. A label missing from the
            // form is skipped.
            lab.setText("（" + count + "）");
        }
    }



    private Boolean doByCurrency(DynamicObjectCollection reportColls, Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner, Map<Long, DynamicObject> org_curr, Long defCpId) {
        // An entity with no currency entry counts as out of range and leaves toDel_rpts untouched.
        if (!org_curr.containsKey(entityId)) {
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree", "id", org_curr.get(entityId)));

        // These maps must already be in the thread cache for this request. Every report id mapped
        // to the entity in rptId2OrgIds must also have an entry in rptId2CYIds, since its value is
        // unboxed to a long.
        Map<Long, Long> rptId2CYIds = (Map<Long, Long>) ThreadCache.get("rptId2CYIds");
        Map<Long, Long> rptId2OrgIds = (Map<Long, Long>) ThreadCache.get("rptId2OrgIds");
        Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");

        //该组织下币别与组织币别不一致的报表加入待删除集合toDel_rpts
        for (Map.Entry<Long, Long> entry : rptId2OrgIds.entrySet()) {
            // Reports of this entity whose currency differs from the entity's own currency are
            // queued in toDel_rpts, whatever range result is returned below.
            if (entry.getValue().equals(entityId)) {
                long reportCurrencyId = rptId2CYIds.get(entry.getKey());
                if (definiteCurrencyId != reportCurrencyId) {
                    toDel_rpts.add(entry.getKey());
                }
            }
        }


        //判断是否需要跳过币别过滤
        String currencyNum = org_curr.get(entityId).getString(getDTProperty("bcm_currencymembertree", "number", org_curr.get(entityId)));
        // The range result is memoized per currency number in iscurrencyinner, so entities sharing
        // a currency are checked only once per map the caller passes in.
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);
        if (isCurrencyInTemplateInnerRange == null) {
            //判断当前币别是否在模板依据维是否可见
            //获取组织默认币与模板的交集
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel, definiteCurrencyId, defCpId);
            iscurrencyinner.put(currencyNum,isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }

    private void getReportList(HashMap<String, Long> F7idMap, Long entityId, Long templateid, DynamicObject reportObject, List<DynamicObject> reportList, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Map<Long, Long> existSource2Right, Long firVerTmpId) {
        F7idMap = getF7id(F7idMap);
        // No row is added when the F7 ids cannot be resolved or no org currency map is given.
        if (F7idMap == null) {
            return;
        }
        if(orgmap == null || orgmap.isEmpty()){
            return;
        }

        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        reportListObject.set(getDTProperty("bcm_reportlistentity", "groupid", reportListObject), gainGroupId());

        reportListObject.set(getDTProperty("bcm_reportlistentity", "model", reportListObject), F7idMap.get("modelf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "scene", reportListObject), F7idMap.get("scenariof7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "fyear", reportListObject), F7idMap.get("yearf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "period", reportListObject), F7idMap.get("periodf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "currency", reportListObject), F7idMap.get("currencyf7id"));
        reportListObject.set(getDTProperty("bcm_reportlistentity", "description", reportListObject), getDescription());
        Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");

        if (reportObject != null) {
            reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "entity", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), reportObject.getString(getDTProperty("bcm_reportentity", "reportstatus", reportObject)));

            reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
            reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
            reportListObject.set(getDTProperty("bcm_reportlistentity", "modifier", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "modifier", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity", "modifytime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "modifytime", reportObject)));

            //分批退回人
            reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacker", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacker", reportObject)));
            //分批退回时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktime", reportObject)));
            //退回次数
            reportListObject.set(getDTProperty("bcm_reportlistentity", "sendbacktimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "sendbacktimes", reportObject)));
            //报送人
            reportListObject.set(getDTProperty("bcm_reportlistentity", "commitor", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "commitor", reportObject)));
            //报送时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "committime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committime", reportObject)));
            //报送次数
            reportListObject.set(getDTProperty("bcm_reportlistentity", "committimes", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "committimes", reportObject)));
            //初次报送时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "firstcommittime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "firstcommittime", reportObject)));
            //完整性时间
            reportListObject.set(getDTProperty("bcm_reportlistentity", "completetime", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completetime", reportObject)));
            //完整性人
            reportListObject.set(getDTProperty("bcm_reportlistentity", "completer", reportListObject), reportObject.get(getDTProperty("bcm_reportentity", "completer", reportObject)));
            reportListObject.set(getDTProperty("bcm_reportlistentity","template", reportListObject), reportObject.getLong(getDTProperty("bcm_reportentity", "template", reportObject)));

            // An existing report is copied as is, and its id is queued in toDel_rpts, which must
            // already be in the thread cache.
            toDel_rpts.add(reportObject.getLong(getDTProperty("bcm_reportentity", "id", reportObject)));
        }
        // With no report yet, a placeholder row in UNWEAVE status is built for the entity. Its
        // template is mapped through existSource2Right when it has an entry, otherwise templateid
        // is kept.
        if (reportObject == null) {
            reportListObject.set(getDTProperty("bcm_reportlistentity", "report", reportListObject), null);
            reportListObject.set(getDTProperty("bcm_reportlistentity", "entity", reportListObject), entityId);
            reportListObject.set(getDTProperty("bcm_reportlistentity", "reportstatus", reportListObject), ReportStatusEnum.UNWEAVE.status());

            reportListObject.set(getDTProperty("bcm_reportlistentity", "creator", reportListObject), getUserId());
            reportListObject.set(getDTProperty("bcm_reportlistentity", "createtime", reportListObject), new Date());
            reportListObject.set(getDTProperty("bcm_reportlistentity","template", reportListObject),   existSource2Right.get(templateid) != null? existSource2Right.get(templateid):templateid);

        }
        // The check status is filled for both kinds of row before the row is appended.
        buildChkStatus(F7idMap, statusMap, orgmap, isEcCurrency, firVerTmpId, reportListObject);
        reportList.add(reportListObject);
    }

    private void buildChkStatus(HashMap<String, Long> F7idMap, Map<String, Pair<Integer, Integer>> statusMap, Map<Long, DynamicObject> orgmap, boolean isEcCurrency, Long firVerTmpId, DynamicObject reportListObject) {
        // 回填核对状态
        if (F7idMap != null) {
            long curid = F7idMap.get("currencyf7id");
            long entityId = reportListObject.getLong(getDTProperty("bcm_reportlistentity", "entity", reportListObject));
            // With EC currency, the currency id is replaced by the entity's own currency from
            // orgmap.
            if (isEcCurrency && orgmap.get(entityId) != null) {
                curid = orgmap.get(entityId).getLong("id");
            }
            // isEC also holds when the chosen currency equals the entity's own currency.
            boolean isEC = isEcCurrency || (orgmap.get(entityId) != null &&
                    curid == orgmap.get(entityId).getLong("id"));
            // When no consolidation scheme is selected, "0" is passed.
            String cslSchemeId = getModel().getValue("cslscheme") == null ? "0" : ((DynamicObject) getModel().getValue("cslscheme")).getString("id");
            Pair<Integer, Integer> status = ChkCheckStatusHelper.getStatus(cslSchemeId, reportListObject.getString("entity"), firVerTmpId, String.valueOf(curid), statusMap, isEC);

            // p1 goes to checkresult and p2 goes to chkresult.
            reportListObject.set("checkresult", status.p1);
            reportListObject.set("chkresult", status.p2);
        }
    }

	private IDataEntityProperty rptPKDtProp;

	/**
	 * Returns null when no template is selected or the organisation tree is missing. A null
	 * template set means the templates come from the current tab, and a null orgrange means the
	 * organisations come from the tree.
	 */
	private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
			Set<Long> orgrange) {

		Object modelId = f7IdMap.get("modelf7id");

		Set<Long> selectEntityIdSet = new HashSet<Long>(16);

		boolean templateByCycle = true;
		// The flag stays true only when the caller supplied the templates, and it decides whether
		// the user-task filter applies.
		if (selectTemplateIdSet == null) {
			templateByCycle = false;
			String cycleTableNumberId = isTabUserTask() ? getTemplateTreeRootId() : null;
			selectTemplateIdSet = getSelectTemplateIdSet(cycleTableNumberId);
		}

		if (selectTemplateIdSet == null || selectTemplateIdSet.isEmpty()) {
			return null;
		}

		Set<Long> templateByUserTask = null;
		if (isTabUserTask() && isCycleTablesView() && !isShowCTStatus()) {
			List<Long> tplIds = TaskReportHelper.getTemplateByUserTask(getPageCache());

			templateByUserTask = getSelectTemplateIdSetByList(tplIds);
		}
		TaskReportHelper.filterTemplateByUserTask(getPageCache(), selectTemplateIdSet,
				isTabUserTask() && !templateByCycle, templateByUserTask);

		List<DynamicObject> reportList = new ArrayList<DynamicObject>();

		TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");

		if (tm == null) {
			getView().showTipNotification(
					ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
			return null;
		}
		
		ReportListContextProvider provider = new ReportListContextProvider(this, true);
		if(provider.isNeedTip())
			getView().showTipNotification(ResManager.loadKDString("无效的筛选方案（未设置任何有效的过滤条件），不会过滤任何数据。", "ReportListPlugin_155", "fi-bcm-formplugin"));

		Set<Long> orgIds = new HashSet(10);
		if (orgrange == null) {
			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();

			orgIds = getSelectedOrgIds(orgroot);

			if(provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty())
				orgIds.retainAll(provider.getSelectOrgIdByFilter());
			
			ThreadCache.remove("getOrgRangeBaseMember");
			orgrange = getOrgRangeBaseMember(orgIds);
		}else{
			orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
			// orgIds and orgrange now name the same set, so the scheme filter below also narrows
			// orgrange.
			orgIds = orgrange;
			
			if(provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty())
				orgIds.retainAll(provider.getSelectOrgIdByFilter());
		}

		DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
		long defCpId = currencyF7model.getLong("id");
		boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
				|| CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		QFilter currencyfilter = null;
		// For EC or DC with exactly one organisation, reports are filtered by that organisation's
		// default DC currency. Otherwise the "1 = 1" filter leaves currency unrestricted.
		if (!isEcCurrency) {
			currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
		} else {
			boolean flag = true;
			if (orgrange != null && orgrange.size() == 1) {
				DynamicObject currencyDynById = OrgCurrencyServiceHelper.getOrgDefaultCurrency(LongUtil.toLong(modelId),
						orgrange.iterator().next(), "DC");
				if (currencyDynById != null) {
					currencyfilter = new QFilter("currency", "=", currencyDynById.getLong("id"));
					flag = false;
				}
			}

			if (flag) {
				currencyfilter = new QFilter("1", "=", 1);
			}

		}

		if(provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()) {
			selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
		}
		
		if (getValue("screenlist") == null) {
			clearScreenlist();
		}

		QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
		
		Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(selectTemplateIdSet);
		QFilter templateFilter = new QFilter("template.number", "in", templateNumber2Id.keySet());

		DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
				"bcm_reportentity",
				"id,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description"
						+ getAddNewSelect(),
				new QFilter[] { templateFilter, currencyfilter, orgPermFilter, getFilter(f7IdMap), getReportTypeFilter() },
				null);

		Set<Long> existReportIds = kd.fi.bcm.business.util.TemplateUtil.getExistReportIds(reportColls, templateNumber2Id);
		
		Set<Long> allReportAndTemps = new HashSet<>(selectTemplateIdSet.size() + existReportIds.size());
		allReportAndTemps.addAll(existReportIds);
		allReportAndTemps.addAll(selectTemplateIdSet);
		Map<Long, Long> allSource2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), allReportAndTemps);
		Map<Long, Long> existSource2Right = new HashMap<>(16);
		Map<Long, Long> source2Right = new HashMap<>(16);
		// An id that is both an existing report template and a selected template goes only into
		// existSource2Right. Selected ids are replaced by the version that is right for the chosen
		// model, year and period.
		for(Map.Entry<Long, Long> entry:allSource2Right.entrySet()) {
			if(existReportIds.contains(entry.getKey()))
				existSource2Right.put(entry.getKey(), entry.getValue());
			else if(selectTemplateIdSet.contains(entry.getKey()))
				source2Right.put(entry.getKey(), entry.getValue());
		}
		// The caller's template set is cleared and refilled here, then cleared again further down.
		// A set passed in by the caller ends up empty.
		selectTemplateIdSet.clear();
		selectTemplateIdSet.addAll(existReportIds);
		selectTemplateIdSet.addAll(source2Right.values());
		
		Collection<DynamicObject> templates = BusinessDataServiceHelper
				.loadFromCache("bcm_templateentity", "id, number, versionnumber, group",
						new QFBuilder("id", "in", selectTemplateIdSet).toArray())
				.values();

		kd.fi.bcm.business.util.TemplateUtil.filterVersionTemplateTree(templates);

		selectTemplateIdSet.clear();

		selectTemplateIdSet = templates.stream()
			.map(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t))).collect(Collectors.toSet());

		// Collectors.toMap throws on a duplicate group, so after version filtering each group must
		// keep only one template. The first-version map below has the same rule: at most one
		// version-1 template per group.
		Map<Long, Long> group2Id = templates.stream().collect(
				Collectors.toMap(t -> (t.getLong(getDTProperty("bcm_templateentity", "group", t))),
						t -> t.getLong(getDTProperty("bcm_templateentity", "id", t))));

		kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(selectTemplateIdSet, getModelId(),
				Long.valueOf(RequestContext.get().getUserId()));
		
		Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(modelId, new HashSet<Long>(selectTemplateIdSet),
				orgrange);
		
		distributeMap = delNoOrgMember(distributeMap, orgrange);

		boolean isFromReportWeave = !(isFromReportQuery());

		List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
		
		Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId((Long) modelId, orgrange,
				f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"));
		boolean isNewModel = QueryDimensionServiceHelper.checkInfoInModel("number",
				"number", "CurrentYear", "bcm_fymembertree",
				String.valueOf(getModelId()));
		Map<Long, Long> orgId2CurId = new HashMap<>();
		org_curr.forEach((k, v) -> orgId2CurId.put(k, v.getLong(getDTProperty("bcm_currencymembertree", "id", v))));
		// 0 stands for no consolidation scheme selected.
		long cslschemeId = getModel().getValue("cslscheme") == null ? 0
				: ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
		
		Map<String, Pair<Integer, Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(f7IdMap.get("modelf7id"), orgrange,
				f7IdMap.get("yearf7id"), f7IdMap.get("scenariof7id"), f7IdMap.get("periodf7id"), orgId2CurId,cslschemeId);

		QueryServiceHelper.query("bcm_templateentity", "id,number,group",
				new QFilter[] { new QFilter("group", "in", group2Id.keySet()),
						new QFilter("versionnumber", "=", BigDecimal.ONE) });

		// 分组 -> 第一个版本的模板id
		Map<Long, Long> groupId2FirVerTmpId = QueryServiceHelper.query("bcm_templateentity", "id,number,group",
				new QFilter[] { new QFilter("group", "in", group2Id.keySet()),
						new QFilter("versionnumber", "=", BigDecimal.ONE) }).stream().collect( Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));

		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(selectTemplateIdSet,
				getModelId(), false);

		Table<Long, String, DynamicObject> tempId2entityId2rptDys = HashBasedTable.create();
		Table<Long, String, DynamicObject> groupId2entityId2rptDys = HashBasedTable.create();
		Map<Long, Long> rptId2CYIds = new HashMap<>(16);
		Map<Long, Long> rptId2OrgIds = new HashMap<>(16);
		Set<Long> toDel_rpts = new HashSet<>(16);
		for (DynamicObject r : reportColls) {
			// The column key is entity id and currency id joined by "@", e.g. entity 1001 with
			// currency 7 gives "1001@7". The group table lets a report saved under another version
			// of the template in the same group still be found.
			tempId2entityId2rptDys.put(r.getLong(getTemplatepro(r)),
					r.getLong(getEntitypro(r)) + "@" + r.getString(getCurrencypro(r)), r);
			
			groupId2entityId2rptDys.put(r.getLong(getTemplate_grouppro(r)),
					r.getLong(getEntitypro(r)) + "@" + r.getString(getCurrencypro(r)), r);
			
			rptId2CYIds.put(r.getLong(getDTProperty("bcm_reportentity","id",r)), r.getLong(getCurrencypro(r)));
			rptId2OrgIds.put(r.getLong(getDTProperty("bcm_reportentity","id",r)), r.getLong(getEntitypro(r)));
		}
		// The empty delete set is published to the thread cache before the loop so later calls in
		// this thread can add report ids to it. Those ids are then dropped from reportColls before
		// the deleted-distribution pass.
		ThreadCache.put("rptId2CYIds", rptId2CYIds);
		ThreadCache.put("rptId2OrgIds", rptId2OrgIds);
		ThreadCache.put("toDel_rpts", toDel_rpts);
		for (TemplateModel templateModel : templateModelList) {
			long templateId = templateModel.getId();
			// Templates with no existing report are skipped when isNeedShowTemplate returns true;
			// the same test is applied again below when no report row matches.
			if(!existReportIds.contains(templateId)) {
				if(kd.fi.bcm.business.util.TemplateUtil.isNeedShowTemplate(templateModel, isFromReportWeave, group2Id))
					continue;
			}

			long group = templateModel.getGroup();
			
			boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, isNewModel);
			if (flag) {
				continue;
			}

			Set<Long> entityIdSet = distributeMap.get(templateId);
			if (entityIdSet != null && !entityIdSet.isEmpty()) {
				Map<String, Boolean> iscurrencyinner = new HashMap<>(16);
				for (Long entityId : entityIdSet) {
					if (!orgrange.contains(entityId)) {
						continue;
					}
					if (!handleTemplateFilterDim(entityId, templateModel)) {
						continue;
					}
					boolean istrue = true;
					if (isEcCurrency) {
						istrue = doByCurrency(reportColls, entityId, templateModel, iscurrencyinner, org_curr, defCpId);
					}
					// An organisation with no currency row in org_curr produces no list row.
					if (istrue && org_curr.get(entityId) != null) {
						long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree","id",org_curr.get(entityId)));
						// With EC or DC the key uses the organisation's own currency; otherwise it
						// uses the chosen currency.
						String orgCYId =  isEcCurrency ? entityId + "@" + definiteCurrencyId : entityId + "@" + defCpId;
						DynamicObject rptDy = tempId2entityId2rptDys.get(templateId,orgCYId);
						DynamicObject reportObject = rptDy != null ? rptDy : groupId2entityId2rptDys.get(group,orgCYId);
	
						if (reportObject == null) {
							if(kd.fi.bcm.business.util.TemplateUtil.isNeedShowTemplate(templateModel, isFromReportWeave, group2Id))
								continue;
						} 
						getReportList(f7IdMap, entityId, templateId, reportObject, reportList, statusMap, org_curr,
								isEcCurrency, existSource2Right,groupId2FirVerTmpId.get(group));
					}
				}
			}

		}
		
		Iterator<DynamicObject> iterator = reportColls.iterator();
		while(iterator.hasNext()) {
			DynamicObject r = iterator.next();
			// The id property is resolved from the first row and kept on the instance for later
			// calls.
			if(rptPKDtProp==null) {
				rptPKDtProp = getDTProperty("bcm_reportentity","id",r);
			}
			if(toDel_rpts.contains(r.getLong(rptPKDtProp))) {
					iterator.remove();
			}
		}
		
		if(orgrange!=null) {
			selectEntityIdSet.addAll(orgrange);
		}
		getDeleteDistributionReportList(f7IdMap, statusMap, org_curr, isEcCurrency,groupId2FirVerTmpId, selectTemplateIdSet,
				selectEntityIdSet, reportColls, reportList);

		return reportList;
	}

	private void doPrepareReportList(HashMap<String, Long> f7IdMap) {

		// Counts are reset first so they stay cleared when the result is null or empty.
		setCheckBoxNum(null);
		List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		updateReportList(reportList, true);
	}

	private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
		// Base-member organisation ids are turned back into the original organisation ids before
		// the rows are written.
		change2OriginalEntity(reportList);
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
		List<DynamicObject> dynamicObjects = new ArrayList<>(16);
		if (!reportList.isEmpty()) {
			int maxObjects = 10 * 10000;
			int fetchSize = maxObjects;
			// Rows are saved in batches of at most 100,000. For 250,000 rows the batches are
			// 0-100,000, 100,000-200,000 and 200,000-250,000. For exactly 200,000 rows the third
			// pass gets a fetch size of 0, so nothing is saved and the next pass hits the break.
			for (int pos = 0; pos <= reportList.size(); pos += fetchSize) {
				if (fetchSize <= 0) {
					break;
				}
				fetchSize = maxObjects;
				if (fetchSize > (reportList.size() - pos)) {
					fetchSize = reportList.size() - pos;
				}
				if (fetchSize > 0) {
					DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
							reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[] {}));
					// Saved objects are collected only when status is not set, so with isSetStatus
					// true an empty list is returned.
					if (!isSetStatus) {
						dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
					}
				}
			}
		}

		if (isSetStatus) {
			setAllReportStatus4Import(reportList);
			setCheckBoxNum(reportList);
		}

		return dynamicObjects;

	}


	private String getAddNewSelect() {
		return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
	}

	public Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {

		Set<Long> orgIds = getSelectedOri_Org(orgroot);

		orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);

		return orgIds;
	}

	protected Set<Long> getSelectedOri_Org(OrgTreeNode orgroot) {

		Set<Long> orgIds = new HashSet<Long>();

		Set<Long> orgIdsWithoutShareNode = new HashSet<Long>();

		getPermOrg(orgroot, orgIds, orgIdsWithoutShareNode);

		// For CM or RPT, organisations whose permission value is 3 are removed. Map keys must
		// parse as Long, and a null map leaves the set unfiltered.
		if (isCM() || isRPT()) {
	        Map<String, Integer> permMap = this.getCachePermMap();
	        if (permMap != null) {
	            Set<Long> permOrgs = (Set)permMap.entrySet().stream().filter((x) -> {
	                return x.getValue() != 3;
	            }).map((x) -> {
	                return Long.valueOf(x.getKey());
	            }).collect(Collectors.toSet());
	            orgIds.retainAll(permOrgs);
	        }
		}

		return orgIds;
	}

	private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
		List<Pair<String, String>> dimensionPairList = Lists.newArrayList(Pair.onePair("scenario", "bcm_scenemembertree"),
				Pair.onePair("year", "bcm_fymembertree"), Pair.onePair("period", "bcm_periodmembertree"));

		// Without the organisation tree only scenario, year and period are checked. The currency
		// dimension is added only for currencies other than EC and DC.
		if (withoutOrgTree) {
			return dimensionPairList;
		}

		if (!isEcCurrency) {
			dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
		}

		return dimensionPairList;

	}

	protected Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
		TabInfo tempTabInfo = getTabInfo(isCycleTablesView()? "ctTabInfo" : "tempTabInfo") ;
		// A cycle-table id, when given, takes precedence over the id of the current tab.
		Set<Long> selectTemplateIdSet = getTemplateIds(cycleTablesId == null ? (tempTabInfo.id + "") : cycleTablesId,
				true, false);

		return filterTemplateByPermClass(selectTemplateIdSet);
	}

	protected  Set<Long> filterTemplateByPermClass(Set<Long> selectTemplateIdSet) { 
		boolean modelManager = MemberPermHelper.isModelManager(getModelId());
		// Model managers keep every template; other users lose the ids listed under "1". When
		// filtering happens a new set is returned, otherwise the same instance.
		if (!modelManager) {
			ArrayListMultimap<String, Long> map = PermClassEntityHelper
					.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
			List<Long> noPermIds = map.get("1");
			if (!CollectionUtils.isEmpty(noPermIds) && selectTemplateIdSet != null) {
				selectTemplateIdSet = selectTemplateIdSet.stream().filter(id -> !noPermIds.contains(id))
						.collect(Collectors.toSet());
			}
		}
		return selectTemplateIdSet;
	}

	protected Set<Long> getSelectTemplateIdSetByList(List<Long> cycleTablesIds) {
		Set<Long> selectTemplateIdSet = new HashSet<Long>(16);
		for (Long cycleTablesId : cycleTablesIds) {
			Set<Long> allTemplateIds = getTemplateIds(String.valueOf(cycleTablesId), true, false);
			selectTemplateIdSet.addAll(allTemplateIds);
		}
		return filterTemplateByPermClass(selectTemplateIdSet);
	}
	
	private void change2OriginalEntity(List<DynamicObject> reportList) {
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		Set<Long> originalOrgIds = getOrgRange(); // 获取投放组织id
		Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds); // key:投放组织id，value:底层组织id
		// The map is inverted. If two original organisations share one base member, the last one
		// read wins.
		Map<Long, Long> base2OrginalMap = new HashMap<>();
		mapIds.entrySet().forEach(e -> {
			base2OrginalMap.put(e.getValue(), e.getKey());
		});

		for (DynamicObject r : reportList) {
			// Depending on the row type, the organisation is stored under "entity" or "entity.id",
			// either as an object or as a bare id.
			String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity" : "entity.id";
			boolean isDynaObject = r.get(field) instanceof DynamicObject;
			Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
			// 底层组织替换回原始投放组织
			if (base2OrginalMap.containsKey(tmpId)) {
				if (isDynaObject) {
					r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
				} else {
					r.set(field, base2OrginalMap.get(tmpId));
				}
			}
		}

	}

	private final MergeControlService mergeService = MergeControlService.getInstance();

    private void doReportCalculate(String defaultCur,Map<String, String> numberParams,FixedItem fixedItem){
        // defaultCur, "EC" and "DC" are the only currencies allowed through; any other value stops
        // here with a tip. Sets.newHashSet accepts null, so when defaultCur is null a missing
        // "currency" entry also passes.
        if(!Sets.newHashSet(defaultCur,"EC","DC").contains(numberParams.get("currency"))){
            getView().showTipNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，当期币别为折算币，请切换币别后操作。", "ReportListPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The task is created only after checkCalculate succeeds; on failure its message is shown
        // and nothing runs.
        ResultBox resultBox = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if(resultBox.isSuccess()){
            // This notice stays for 3000 ms and says every base-currency report of the
            // organization is calculated, regardless of which reports are selected.
            getView().showSuccessNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，与是否选中报表无关。", "ReportListPlugin_50", "fi-bcm-formplugin", new Object[0]), 3000);
            MergeCondition mergeCondition = mergeService.defaultMergeCondition();
            RealTimeJobHelper.createTask(this,mergeCondition,fixedItem,"1");
        }else{
            getView().showTipNotification(resultBox.getMessageText());
        }
    }

    /**
     * idParams needs the keys model, scenario, year, period and entity; a missing key sends null
     * for that member.
     */
    private void showActionCovertForm(Map<String,Long> idParams){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", idParams.get("model"));
        formShowParameter.setCustomParam("bcm_scenemembertree", idParams.get("scenario"));
        formShowParameter.setCustomParam("bcm_fymembertree", idParams.get("year"));
        formShowParameter.setCustomParam("bcm_periodmembertree", idParams.get("period"));
        formShowParameter.setCustomParam("bcm_entitymembertree", idParams.get("entity"));
        //添加预览提示
        String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32",
                "fi-bcm-formplugin", new Object[0]);
        // The tip says conversion covers all reports of the selected organization, whether or not
        // reports are selected.
        formShowParameter.setCustomParam("tip", tip);
        formShowParameter.setCustomParam("isShowOrgScope", true);
        // Closing the dialog comes back under "convert_confirm".
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        getView().showForm(formShowParameter);
    }

    private void rpaLog(){
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rpaschemetasklist");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
        parameter.setCaption(ResManager.loadKDString("执行日志", "ReportListPlugin_136",
                "fi-bcm-formplugin", new Object[0]));
        parameter.setParentPageId(this.getView().getPageId());
        // Passes the model chosen in the page's model F7, so the log list opens for that model.
        parameter.setCustomParam("model", UserSelectUtil.getF7SelectId(this.getView(), "model"));
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        getView().showForm(parameter);
    }

    private void startRpa(){
        // The local period shadows the class constant. Ids stay 0 when the matching field is
        // empty, so the dialog receives 0 rather than null.
        Long year = 0l,period = 0l,sceneod = 0l;
        DynamicObject yearDo = (DynamicObject)this.getModel().getValue("year");
        DynamicObject periodDo = (DynamicObject)this.getModel().getValue("period");
        DynamicObject sceneDo = (DynamicObject)this.getModel().getValue("scenario");
        if (yearDo != null) {
            year = yearDo.getLong("id");
        }

        if (periodDo != null) {
            period = periodDo.getLong("id");
        }

        if (sceneDo != null) {
            sceneod = sceneDo.getLong("id");
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("actionType", "reportPage");
        formShowParameter.setCustomParam("pageYear", year);
        formShowParameter.setCustomParam("pagePeriod", period);
        formShowParameter.setCustomParam("pageSceneod", sceneod);
        CloseCallBack closeCallBack = new CloseCallBack(this, "rpaexecuteparam");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    private void showFloatingAreaDefaultsView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_report_float_defaults");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // A root page id is set only when this view has a parent.
        if (getView().getParentView() != null) {
            param.setRootPageId(this.getView().getParentView().getPageId());
        }
        // The model id is read as the string cached under KEY_MODEL_ID, not from getModelId().
        param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
        param.setCaption(ResManager.loadKDString("浮动区域显示默认设置", "ReportListPlugin_110",
                "fi-bcm-formplugin", new Object[0]));
        // The "refresh" key lets the close handler reload the list after defaults change.
        CloseCallBack closeCallBack = new CloseCallBack(this, "refresh");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }


    /**
     * Returns false only when CM037 is on, exactly one row is selected, the cycle-tables view is
     * active and isShowCTStatus() is true; every other path returns true.
     */
    private boolean actionCommitOrSendback(ListSelectedRowCollection coll, Object[] pks, final String actionId) {
        dealLogMessage();
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM037") && coll.size() == 1) {
            if (isCycleTablesView()) {
                if (isShowCTStatus()) {
                    return false;
                }
                actionCommitOrCallback(actionId, pks);
                return true;
            }
            actionCommitOrCallback(actionId, pks);
            return true;
        } else {
            // Without CM037 or with zero or several rows, "commit_callback" is handled as a
            // submit, and any other actionId is handled as a return.
            if("commit_callback".equals(actionId)) {
                templatesStatusClickEvent("baritemap_submit",null);
                return true;
            }
            templatesStatusClickEvent("baritemap_return",null);
            return true;
        }
    }

    /**
     * A failure here is logged and swallowed, so logMessageMap keeps whatever it held before.
     */
    private void dealLogMessage() {
        try {
            logMessageMap = getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private JSONObject getEPMReportObject(List<Long> selectTemplateIds) {
        // The entity comes from the cached tree selection, not from a model field.
        Long orgId = LongUtil.toLong(getPageCache().get("entityselectedNodeId"));
        DynamicObject scenarioDy = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");
        DynamicObject currencyDy = (DynamicObject)this.getModel().getValue("currency");
        JSONObject reportObject = new JSONObject();
        reportObject.put("ReportIds", selectTemplateIds);
        reportObject.put("EntityId", orgId);
        // Year, period, currency and scenario must already be selected, because their ids are read
        // without null checks.
        reportObject.put("YearId", yearDy.getLong("id"));
        reportObject.put("PeriodId", periodDy.getLong("id"));
        reportObject.put("CurrencyId", currencyDy.getLong("id"));
        reportObject.put("ScenarioId", scenarioDy.getLong("id"));
        // ReportFormType is 0 when opened from report query and 1 otherwise.
        reportObject.put("ReportFormType", isFromReportQuery() ? 0 : 1);
        return reportObject;
    }

    private void openPeriodList() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_initperiodlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void openRpaDataImport() {
        DynamicObject sceneDy = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");
        DynamicObject cyDy = (DynamicObject)this.getModel().getValue("currency");
        DynamicObject cslschemeDy = (DynamicObject)this.getModel().getValue("cslscheme");
        DynamicObject modelDy = (DynamicObject)this.getModel().getValue("model");
        // Checks run in a fixed order and each one throws KDBizException, so the import form opens
        // only if all pass: scenario, then a concrete organization, then period status, then write
        // permission, then flow status.
        if (sceneDy == null) {
            throw new KDBizException(ResManager.loadKDString("请选择情景", "ReportListPlugin_20",
                    "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject orgDy = this.getSelectedEntity();
            // A member numbered "Entity" is rejected the same way as no selection.
            if (orgDy != null && !orgDy.getString("number").equals("Entity")) {
                handlePeriodManager(modelDy, orgDy, sceneDy, yearDy, periodDy);
                checkOrgMemberPerm(modelDy.getLong("id"), orgDy.getLong("id"));
                checkMergeECFlowstatusOfOrg(modelDy.getLong("id"), orgDy, sceneDy, yearDy, periodDy, cyDy);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_rpadataimport");
                showParameter.setCustomParam("modelId", modelDy.getLong("id"));
                showParameter.setCustomParam("modelNum", modelDy.getString("number"));
                showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
                showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));
                showParameter.setCustomParam("yearId", yearDy.getLong("id"));
                showParameter.setCustomParam("yearNum", yearDy.getString("number"));
                showParameter.setCustomParam("periodId", periodDy.getLong("id"));
                showParameter.setCustomParam("periodNum", periodDy.getString("number"));
                showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
                showParameter.setCustomParam("currencyNum", cyDy.getString("number"));
                showParameter.setCustomParam("entityId", orgDy.getLong("id"));
                showParameter.setCustomParam("entityNum", orgDy.getString("number"));
                showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
                showParameter.setCustomParam("cslschemeNum", cslschemeDy.getString("number"));
                showParameter.setCustomParam("all4Import", getPageCache().get("all4Import"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                CloseCallBack closeCallBack = new CloseCallBack();
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
            } else {
                throw new KDBizException(ResManager.loadKDString("请选择具体组织", "ReportListPlugin_21",
                        "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void checkMergeECFlowstatusOfOrg(long modelId, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, DynamicObject cyDy) {
        // Scenario, year, period and currency must all be set; if any is null, the "required"
        // error is thrown instead.
        if (sceneDy != null && yearDy != null && periodDy != null && cyDy != null) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // Only the ids (p1) of the pairs are passed on; the numbers are not used here.
            Set<Long> orgSet = IntegrationUtil.getMergeECFlowstatusOfOrgs(modelId, scene.p1, yearPair.p1, periodPair.p1, new Long[]{entityPair.p1});
            // Any org id returned means the default-currency flow of this organization blocks the
            // import.
            if (!orgSet.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("当前组织报表的智能合并默认币流程已提升、已提交或已归档，不能执行导入。", "ReportListPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("情景,财年,期间,币别为必选", "ReportListPlugin_87",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void checkOrgMemberPerm(Long modelId, Long orgId) {
        // The member write check runs only for models missing from this set; models in the set
        // skip it.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (!modelIds.contains(modelId)) {
            long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, DimEntityNumEnum.ENTITY.getNumber());
            // A set with one element, because isAllWritePerm takes a collection of member ids.
            Set<Long> orgIds = new HashSet<>(2);
            orgIds.add(orgId);
            if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(orgDimId, "bcm_entitymembertree", orgIds)) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行导入。", "ReportListPlugin_137", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void handlePeriodManager(DynamicObject modelDy, DynamicObject orgDy, DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy) {
        // With CM012 off, no period status check is made and the import may proceed.
        boolean periodManage = ConfigServiceHelper.getBoolParam(Long.valueOf(modelDy.getLong("id")), "CM012");
        if (periodManage) {
            Pair<Long, String> entityPair = Pair.onePair(orgDy.getLong("id"), orgDy.getString("number"));
            Pair<Long, String> scene = Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number"));
            Pair<Long, String> periodPair = Pair.onePair(periodDy.getLong("id"), periodDy.getString("number"));
            Pair<Long, String> yearPair = Pair.onePair(yearDy.getLong("id"), yearDy.getString("number"));
            // This passes the entity number (p2), while the other members are passed by id.
            boolean dataStatus = PeriodSettingHelper.checkPeriodStatus(modelDy.getLong("id"), entityPair.p2, scene.p1, yearPair.p1, periodPair.p1, "datastatus");
            if (!dataStatus) {
                throw new KDBizException(ResManager.loadKDString("当前组织数据期间未开启或已关闭，无法进行操作。", "CslReportProcessPlugin_21", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public Set<Long> unionPermEntityIds() {
        // No cached entity node gives an empty set; otherwise the cached value must parse as a
        // long, or Long.valueOf throws NumberFormatException.
        String entityId = this.getPageCache().get("entityselectedNodeId");
        if (kd.bos.util.StringUtils.isEmpty(entityId)) {
            return Collections.emptySet();
        } else {
            Set<Long> entityIds = new HashSet<>(1);
            entityIds.add(Long.valueOf(entityId));
            return entityIds;
        }
    }

    private void openMultiPeriodReport() {
        if (checkSelected()) {
            ListShowParameter para;
            BasedataEditSingleMemberF7 periodF7 = (BasedataEditSingleMemberF7)this.getControl("period");
            List<QFilter> qFilters = null;
            // The scenario is taken from the period F7's model first and falls back to the page's
            // own scenario.
            DynamicObject scenarioDy = (DynamicObject)periodF7.getModel().getValue("scenario");
            scenarioDy = scenarioDy == null ? (DynamicObject)this.getValue("scenario") : scenarioDy;
            long modelId = this.getModelId();
            // A null filter means the scenario has no applicable periods, which leads to the tip
            // in the else branch.
            QFilter filter = DimensionServiceHelper.getFilter(modelId, scenarioDy.getLong("id"));
            if (filter != null) {
                qFilters = new ArrayList<>(10);
                qFilters.add(filter);
                Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
                // Limits the period list to members the user can read or write, on top of the
                // scenario filter.
                QFilter hasPerm = PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(periodDimId, "bcm_periodmembertree", "id");
                qFilters.add(hasPerm);

                IDataEntityType complexType = ((BasedataProp)periodF7.getProperty()).getComplexType();
                para = ShowFormHelper.createShowListForm(complexType.getName(), true);
                DynamicObject period = (DynamicObject)this.getModel().getValue("period");
                // Preselects the period currently chosen on the page.
                para.setSelectedRow(period.get("id"));
                if (qFilters != null && !qFilters.isEmpty()) {
                    para.setListFilterParameter(new ListFilterParameter(qFilters, null));
                }

                para.setHasRight(true);
                para.getOpenStyle().setShowType(ShowType.Modal);
                // The "openMultiPeriodReport" key tells the close callback which dialog returned.
                para.setCloseCallBack(new CloseCallBack(this, "openMultiPeriodReport"));
                getView().showForm(para);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请设置情景适用期间。", "ReportListPlugin_17",
                        "fi-bcm-formplugin", new Object[0]));
            }

        }
    }

    private void openOlapDataImportDataPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dataimport");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 按模板合并
     */
    private void execMergeByTemplate(boolean isContainNotMergeMember) {
        DynamicObject[] templates = getSelectTemplates(true);
        // With no selected templates, nothing is created and no tip is shown.
        if (templates == null || templates.length == 0) {
            return;
        }
        // The locals here shadow the key constants, so the constants must be qualified with the
        // class name.
        DynamicObject model = (DynamicObject) getModel().getValue(ReportListPlugin.model);
        DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue(ReportListPlugin.year);
        DynamicObject period = (DynamicObject) getModel().getValue(ReportListPlugin.period);
        DynamicObject org = getSelectedEntity();
        //创建任务
        ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(model, scene, year, period, org);
        executeContext.setReports(templates);
        executeContext.setContainNotMergeMember(isContainNotMergeMember);
        ReportMergeTaskHelper.createTask(this, executeContext, "1");
    }

    /**
     * 状态报告
     */
    private void showStatusReport() {
        // When template status is shown in the cycle tables view, the user must tick report rows,
        // so the action is refused before any selection is read.
        if (isShowCTStatus() && isCycleTablesView()) {
            getView().showTipNotification(ResManager.loadKDString("套表视图下，只有勾选报表记录才能操作，请切换套表内模板状态后再重试。", "ReportListPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject[] objects = getSelectTemplates(true);
        // A null selection ends the action silently. An empty array goes on to the parameter
        // check.
        if (Objects.nonNull(objects)) {
            List<String> dims = Lists.newArrayList("model", "scenario", "year", "period");
            Map<String, Long> currentFilterParamId = this.getCurrentFilterParamId(dims);
            // All four dimensions must resolve to an id. A size below four means at least one is
            // missing from the page.
            if (Objects.isNull(currentFilterParamId) || dims.size() != currentFilterParamId.size()) {
                getView().showTipNotification(ResManager.loadKDString("页面中的体系情景财年期间参数不全，请补全参数后重试。", "ReportListPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            this.getView().showLoading(ResManager.getLocaleString("状态报告正在导出中，请稍后...", "ReportListPlugin_150", "fi-bcm-formplugin"));
            String opName = ResManager.loadKDString("状态报告", "ReportListPlugin_19", "fi-bcm-formplugin", new Object[0]);
            // The loading mask is hidden in finally, so it clears on success and on failure. On
            // failure the same text is logged and then thrown as a business exception, so the user
            // sees it.
            try {
                String url = new StatusReportExportService().exportStatusReport(objects, currentFilterParamId);
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(url)) {
                    this.getClientViewProxy().addAction("download", url);
                }
                this.writeSuccessLog(opName, ResManager.loadKDString("导出成功", "ReportListPlugin_18", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                this.writeFailLog(opName, String.format(ResManager.loadKDString("导出失败：%s", "ReportListPlugin_42", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
                throw new KDBizException(String.format(ResManager.loadKDString("导出失败：%s", "ReportListPlugin_42", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20)));
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    /**
     * 取数
     */
    private void dataCollect(Object[] PKS) {
        // An empty selection gets a tip rather than an empty query.
        if (PKS.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        boolean byOrder = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        //是否全部重算
        boolean reCal = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());

        // This is passed to the batch call and stays empty in this method.
        Multimap<Long, Long> realSelectRow = HashMultimap.create();
        //根据报表列表id获取组织ID
        QFilter filter = new QFilter("id", "in", PKS);
        String selectFields = "id,template,template.number,entity,entity.number";
        DynamicObjectCollection report = QueryServiceHelper.query("bcm_reportlistentity", selectFields, new QFilter[]{filter});
        if (report.isEmpty()) {
            return;
        }
        // Keys are organization base member ids and values are template ids. Duplicate
        // organization and template pairs collapse into one entry.
        Multimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();
        Set<Long> orgs = report.stream().map(r -> r.getLong("entity")).collect(Collectors.toSet());
        //获取组织本元
        Map<Long, Long> entityBaseMemberIds = TreeStructureServiceHelper.getEntityBaseMemberIds(orgs);
        List<String> opearInfos = new ArrayList<>(10);
        String yearNum = ((DynamicObject) this.getModel().getValue(ReportListPlugin.year)).getString("number");
        String periodNum = ((DynamicObject) this.getModel().getValue(ReportListPlugin.period)).getString("number");
        for (DynamicObject dynamicObject : report) {
            // Rows are grouped by the base member of each organization, not by the raw entity id.
            dataCollectRowsByOrg.put(entityBaseMemberIds.get(dynamicObject.getLong("entity")), dynamicObject.getLong("template"));
            String msg = String.format(ResManager.loadKDString("%1$s %2$s 组织: %3$s 模板: %4$s , 报表列表公式取数", "ReportListPlugin_153",
                    "fi-bcm-formplugin",  new Object[0]), yearNum, periodNum, dynamicObject.getString("entity.number"), dynamicObject.getString("template.number"));

            opearInfos.add(msg);
        }

        // 包含的节点不是叶子节点，检查模板是否是按照维度保存的
        List<Long> notLeafOrgs = dataCollectRowsByOrg.keySet().stream().filter(orgId -> !MemberReader.findEntityMemberById(getModelNum(), orgId).isLeaf()).collect(Collectors.toList());
        // This list grows across all non-leaf organizations. A template id found saved by
        // dimension is removed from every later non-leaf organization that has it.
        List<Long> templateIdWithDim = new ArrayList<>();
        if (!notLeafOrgs.isEmpty()) {
            boolean allIsNone = true;
            for (Long notLeafOrg : notLeafOrgs) {
                Collection<Long> templateIds = dataCollectRowsByOrg.get(notLeafOrg);
                TemplateModel templateModel = null;
                for (Long templateId : templateIds) {
                    templateModel = ModelDataProvider.getTemplateModel(templateId);
                    if (templateModel.isSaveByDim()) {
                        templateIdWithDim.add(templateId);
                    }
                }
                Collection<Long> templates = dataCollectRowsByOrg.get(notLeafOrg);
                // A Guava multimap get returns a live view. This removal drops the pairs from
                // dataCollectRowsByOrg itself, and a key with no values left disappears. Example:
                // non-leaf A has T1 (saved by dimension) and T2. Only A→T2 is sent.
                templates.removeAll(templateIdWithDim);
                if (allIsNone && !templates.isEmpty()) {
                    allIsNone = false;
                }
            }

            // True only when every non-leaf organization lost all its templates. The whole batch
            // then stops, including any leaf organization rows.
            if (allIsNone) {
                getView().showTipNotification(ResManager.loadKDString("批量取数，合并节点不能执行有维度报表。", "ReportListPlugin_133", "fi-bcm-formplugin", new Object[0]));
                return;
            }

        }

        // Each batch gets a fresh global id.
        ApiResponseModel apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(dataCollectRowsByOrg, (DynamicObject) this.getModel().getValue(ReportListPlugin.model), (DynamicObject) this.getModel().getValue("scenario"), (DynamicObject) this.getModel().getValue(ReportListPlugin.year), (DynamicObject) this.getModel().getValue(ReportListPlugin.period), reCal, byOrder, realSelectRow, GlobalIdUtil.genGlobalLongId());
        if (!apiResponseModel.isSuccess()) {
            // On failure the back data is either an exception, whose message is shown, or any
            // other object, shown by its text.
            if (apiResponseModel.getBackData() instanceof Exception) {
                getView().showTipNotification(((Exception) apiResponseModel.getBackData()).getMessage());
            } else {
                getView().showTipNotification(apiResponseModel.getBackData().toString());
            }
        } else {
            // A success that carries back data shows it as a tip instead of the generic success
            // message.
            if (apiResponseModel.getBackData() != null){
                getView().showTipNotification(String.format(ResManager.loadKDString("取数执行中 %s", "ReportListPlugin_142", "fi-bcm-formplugin", new Object[0]), apiResponseModel.getBackData().toString()));
            }else {
                getView().showSuccessNotification(ResManager.loadKDString("取数执行中，报表状态为未编制、编制中或已打回的报表参与执行，可以通过执行日志查看详情。", "ReportListPlugin_132", "fi-bcm-formplugin", new Object[0]));
            }
            // The operation log is written only on success, with one entry per selected report
            // row.
            if (!opearInfos.isEmpty()){
                OperationLogUtil.batchWriteOperationLog(this.getView(), ResManager.loadKDString("报表列表公式取数", "ReportListPlugin_152",
                        "fi-bcm-formplugin", new Object[0]),  opearInfos, this.getModelId());
            }

        }
    }

    /**
     * 智能合并流程参数检查
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, String itemKey) {
        DynamicObject selectorg = getSelectedEntity();
        // Level 1 is the root, and the root cannot run the smart merge flow.
        if (selectorg == null || 1 == selectorg.getInt("level")) {
            getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject modelDyo = (DynamicObject) getModel().getValue("model");
        DynamicObject scenarioDyo = (DynamicObject) getModel().getValue("scenario");
        DynamicObject yearDyo = (DynamicObject) getModel().getValue(ReportListPlugin.year);
        DynamicObject periodDyo = (DynamicObject) getModel().getValue(ReportListPlugin.period);
        DynamicObject currencyDyo = (DynamicObject) getModel().getValue("currency");
        // Convert does not need a currency, so curc stays empty for it. Every other action needs
        // all five values.
        boolean isConvert = "btn_convert".equals(itemKey);
        String curc = "";
        if (isConvert) {
            if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else {
            if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null || currencyDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币别不能为空。", "ReportListPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                curc = currencyDyo.getString("number");
            }
        }

        long modelId = modelDyo.getLong("id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        long scenarioId = scenarioDyo.getLong("id");
        long yearId = yearDyo.getLong("id");
        long periodId = periodDyo.getLong("id");
        long orgId = selectorg.getLong("id");

        // In a quote scene the organization must be versioned for this scenario, year and period.
        // The switch only picks the action name for the tip. Unknown keys leave it empty.
        if (MergeControlHelper.isQuoteScene(modelId,scenarioId) && !MergeControlHelper.isVersionedOrg(modelId,scenarioId, yearId, periodId,orgId)){
            String opName = "";
            switch (itemKey) {
                case "btn_convert":
                    opName = OpItemEnum.EXEC_CONVERT.getName();
                    break;
                case "btn_report_calculate":
                    opName = OpItemEnum.EXEC_CALCULATE.getName();
                    break;
                case "btn_stagecommit":
                    opName = StageOpTypeEnum.COMMIT.getText();
                    break;
                case "btn_stageback":
                    opName = StageOpTypeEnum.BACK.getText();
                    break;
                default:
                    break;
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("版本化情景下，组织未执行版本化，不允许执行%s。","ReportListPlugin_73","fi-bcm-formplugin",new Object[0]),opName));
            return;
        }

        // Write permission is checked on the selected organization alone.
        if (!PermissionServiceImpl.getInstance(modelId).isAllWritePerm(dimensionId, "bcm_entitymembertree", Sets.newHashSet(orgId))) {
            getView().showTipNotification(ResManager.loadKDString("您没有该组织的读写权限！", "ReportListPlugin_13", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The maps are filled only after every check passes. The caller treats empty maps as a
        // failed check.
        idParams.put("entity", orgId);
        idParams.put("model", modelId);
        idParams.put("scenario", scenarioId);
        idParams.put(ReportListPlugin.year, yearId);
        idParams.put(ReportListPlugin.period, periodId);

        numberParams.put("entity", selectorg.getString("number"));
        numberParams.put("model", modelDyo.getString("number"));
        numberParams.put("scenario", scenarioDyo.getString("number"));
        numberParams.put(ReportListPlugin.year, yearDyo.getString("number"));
        numberParams.put(ReportListPlugin.period, periodDyo.getString("number"));
        numberParams.put("currency", curc);


    }

    /**
     * 智能合并-各种操作
     */
    private void actionReportByMerge(String itemKey) {
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        //合并操作-参数准备、检查
        beforeCheck(idParams, numberParams, itemKey);
        // An empty map means beforeCheck already showed a tip and refused.
        if (idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }
        FixedItem fixedItem = FixedItem.newOne(
                SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
                SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        // The fixed item carries the same single organization as entity, as org, and as a
        // one-element org list.
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
        //执行参数，各种合并操作
        StageOpTypeEnum opEnum = null;
        String tips = "";
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String defaultCur = treeNode.getCurrency();
        // Convert and calculate leave opEnum null, so the stage block below runs only for commit
        // and back.
        switch (itemKey) {
            case "btn_convert":
                showActionCovertForm(idParams);
                break;
            case "btn_report_calculate":
                doReportCalculate(defaultCur, numberParams, fixedItem);
                break;
            case "btn_stagecommit":
                opEnum = StageOpTypeEnum.COMMIT;
                tips = ResManager.loadKDString("报表编制列表执行报表提交。", "ReportListPlugin_48", "fi-bcm-formplugin", new Object[0]);
                break;
            case "btn_stageback":
                tips = ResManager.loadKDString("报表编制列表执行报表打回。", "ReportListPlugin_49", "fi-bcm-formplugin", new Object[0]);
                opEnum = StageOpTypeEnum.BACK;
                break;
            default:
                break;
        }
        String opTypeText = "";
        // The message prefix is scenario|year|period|entity and is reused for both the
        // notification and the log.
        StringBuilder msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity")));
        if (opEnum != null) {
            String parentC = "";
            IDNumberTreeNode parent = treeNode.getParent();
            // The root has no parent, so parentC stays empty there.
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            opTypeText = opEnum.getText();
            Map<String, Object> resultMap = new HashMap<>(10);
            resultMap.put("stepid", null);
            resultMap.put("opinion", tips);
            resultMap.put("includeson", "1");
            resultMap.put("stageoptype", opEnum.getCode());
            // The currency decides the mode. The organization's own currency, EC or DC runs as EC.
            // The parent's currency runs as PC. Anything else is refused. Example: organization
            // CNY, parent USD. USD gives PC, CNY gives EC, EUR is refused.
            if (Sets.newHashSet(defaultCur, "EC", "DC").contains(numberParams.get("currency"))) {
                resultMap.put("isEc", "EC");
            } else if (parentC != null && parentC.equals(numberParams.get("currency"))) {
                resultMap.put("isEc", "PC");
            } else {
                getView().showTipNotification(ResManager.loadKDString("非本位币别或上级公司币别，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }
            resultMap.put("forcecommit", false);
            // The stage operation runs through the method proxy under the operation item of
            // opEnum, and its outcome comes back as a result box.
            ResultBox result = MethodOpProxy.createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
                    .executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            if (result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]), opEnum.getText()));
                getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                // Details are appended after the dialog is shown, so only the log text carries
                // them twice.
                msg.append(result.getMessageText());
            }
            // The log is written on both success and failure.
            writeLog(opTypeText, msg.toString());
        }
    }

    /**
     * Defaults to false, so captions leave out the period unless it is set.
     */
    private boolean isOpenMultiPeriodReport = false;

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();

        // Filter values are read once here and shared by the convert and merge cases.
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");

        switch (actionId) {
            case "convert_confirm":
                if (data == null) {
                    return;
                }
                ReportConvertParam convertParam = (ReportConvertParam) data;
                List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();

                DynamicObject selectorg = this.getSelectedEntity();
                if (selectorg == null) {
                    return;
                }

                Long yearId = yearDy.getLong("id"), periodId = periodDy.getLong("id");
                Pair<Long, String> entity = Pair.onePair(selectorg.getLong("id"), selectorg.getString("number"));

                // Narrows the configured conversion paths to those that apply to the selected
                // organization in the current year and period.
                List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);

                ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(Pair.onePair(modelDy.getLong("id"), modelDy.getString("number")),
                        Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number")),
                        Pair.onePair(yearId, yearDy.getString("number")),
                        Pair.onePair(periodId, periodDy.getString("number")), entity);
                covertCtx.setNowPaths(nowPaths);
                covertCtx.setCvtScope(convertParam.getCvtScope());
                if (ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope()) && ConvertUtil.checkFromReportAndNoExchange(covertCtx)) {
                    this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币别到折算币别的汇率，确认继续执行折算(业务规则)？", "ReportConvertPlugin_4", "fi-bcm-formplugin",
                            new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("confirm_continuebizrule", this));
                    // Task creation is deferred here: the context is serialized into the page
                    // cache under "covertctx", and the dialog answer comes back through the
                    // "confirm_continuebizrule" callback.
                    this.getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
                    return;
                }
                ReportMergeTaskHelper.createTask(this, covertCtx, "2");
                return;
            case "quit_process":
                if (data == null) {
                    break;
                }
                Map<Long, Map<String, Object>> refleshRecords = (Map<Long, Map<String, Object>>) data;
                Set<Long> ids = new HashSet<>(refleshRecords.size());
                refleshRecords.keySet().forEach(e -> ids.add(e));
                if (!ids.isEmpty()) {
                    try {
                        Long recordId = ids.iterator().next();
                        // Only the first id of the set is checked. When it is 0 the whole list is
                        // reloaded and the returned values are not written.
                        if (recordId == 0) {
                            this.refreshList();
                            break;
                        }
                        Map<Object, DynamicObject> reportlists = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_reportlistentity");
                        // Each loaded record gets the field values that the returned map holds for
                        // its id, keyed by property name, before all of them are saved in one
                        // call.
                        reportlists.entrySet().forEach(e -> refleshRecords.get(e.getKey()).entrySet().forEach(r -> e.getValue().set(r.getKey(), r.getValue())));
                        // This new object is used only for its entity type, which the save call
                        // needs; it is not itself saved.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
                        BusinessDataWriter.save(dynamicObject.getDataEntityType(),reportlists.values().toArray());
                        doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
                    } catch (Exception e) {
                        this.refreshList();
                    }
                }
                break;
            case "bcm_confirm_copyhis":
                break;
            case "copy_data":
                if (data != null) {
                    this.getView().showSuccessNotification(data.toString(), 3000);
                }
                return;
            case "openMultiPeriodReport":
                if (data != null) {
                    ListSelectedRowCollection rows = (ListSelectedRowCollection) data;
                    // Maps each returned row to a period id of bcm_periodmembertree.
                    List<Long> periods = Lists.transform(rows, (row) -> (Long) (row).getPrimaryKeyValue());
                    openMultiPeriodReport(periods);
                }
                return;
            case "commit_callback":
                if (data != null) {
                    templatesStatusClickEvent("baritemap_submit", (Map<String, String>) data);
                }
                return;
            case "sendback_callback":
                if (data != null) {
                    templatesStatusClickEvent("baritemap_return", (Map<String, String>) data);
                }
                return;
            case "mergeTaskCloseBack":
                if (data != null) {
                    String yearNum = yearDy.getString("number");
                    String periodNum = periodDy.getString("number");
                    // The task result is JSON with a "data" object holding orgName,
                    // isContainNotMergeMember, successTmp, success and, on failure, number (the
                    // templates not merged).
                    String taskInfoJson = ((Map<String, String>) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                    String orgName = taskInfo.getJSONObject("data").getString("orgName");
                    /* isContainNotMergeMember 判断报表中是否包含不参与合并的数据 */
                    boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");
                    JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
                    // Template numbers are joined with spaces and fill %4$s of the log format.
                    String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));
                    if (taskInfo.getJSONObject("data").getBoolean("success")) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106", "fi-bcm-formplugin", new Object[0]));
                        String strFormat = isContainNotMergeMember
                                ? ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。", "ReportListPlugin_167", "fi-bcm-formplugin", new Object[0])
                                : ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。", "ReportListPlugin_128", "fi-bcm-formplugin", new Object[0]);
                        writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]),
                                String.format(strFormat, yearNum, periodNum, orgName, successTmpNumberJoin));
                    } else {
                        JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
                        StringBuilder allErrorMsg = new StringBuilder();
                        // One line per unmerged template, as "number:message", separated by CRLF.
                        numberArray.forEach(s -> allErrorMsg.append(s).append(":").append(ResManager
                                .loadKDString("编制状态为“编制完成”或“已上报”，不可合并", "ReportListPlugin_109", "fi-bcm-formplugin",
                                        new Object[0])).append("\r\n"));
                        String msg = ResManager.loadKDString("按报表合并汇总, 存在未汇总的模板详情", "ReportListPlugin_108", "fi-bcm-formplugin",
                                new Object[0]);
                        this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);

                        String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));
                        String strFormat = isContainNotMergeMember
                                ? ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。", "ReportListPlugin_166", "fi-bcm-formplugin", new Object[0])
                                : ResManager.loadKDString("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。", "ReportListPlugin_129", "fi-bcm-formplugin", new Object[0]);
                        writeLog(ResManager.loadKDString("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", new Object[0]),
                                String.format(strFormat, yearNum, periodNum, orgName, errorTmpNumberJoin));
                    }
                }
                return;
            case "calculateTaskCloseBack":
            case "convertTaskCloseBack":
                if (data != null) {
                    // Calculation and conversion share this branch; only the operation name in the
                    // messages differs.
                    String opName = actionId.equals("convertTaskCloseBack") ? ResManager.loadKDString("折算",
                            "ReportListPlugin_65", "fi-bcm-formplugin", new Object[0])
                            : ResManager.loadKDString("计算", "ReportListPlugin_66", "fi-bcm-formplugin", new Object[0]);
                    String taskInfoJson = ((Map<String, String>) data).get("taskinfo");
                    JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);

                    Map<String, String> param = getCurrentFilterParam(Lists.newArrayList("scenario", "year", "period"), "number");
                    String orgNum = "";
                    DynamicObject selectedEntity = this.getSelectedEntity();
                    if (selectedEntity != null) {
                        orgNum = selectedEntity.getString("number");
                    }
                    // Prefix of the tip text, e.g. scenario SC, year FY, period P1, organization
                    // E01 give "SC|FY|P1|E01： ". The organization part is empty when no entity is
                    // selected.
                    StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", param.get("scenario"),
                            param.get("year"), param.get("period"), orgNum));
                    if (taskInfo.getJSONObject("data").getBoolean("success")) {
                        tips.append(String.format(ResManager.loadKDString("报表%s成功。", "ReportListPlugin_67", "fi-bcm-formplugin",
                                new Object[0]), opName));
                        this.getView().showSuccessNotification(tips.toString());
                        writeLog(String.format(ResManager.loadKDString("报表%s", "ReportListPlugin_68", "fi-bcm-formplugin",
                                new Object[0]), opName), tips.toString());
                    } else {
                        String msg = taskInfo.getJSONObject("data").getString("msg");
                        this.getView().showMessage(String.format(ResManager.loadKDString("报表%s存在问题", "ReportListPlugin_64", "fi-bcm-formplugin",
                                new Object[0]), opName), msg, MessageTypes.Default);
                        tips.append(String.format(ResManager.loadKDString("报表%s失败。",
                                "ReportListPlugin_69", "fi-bcm-formplugin", new Object[0]), opName));
                        writeLog(String.format(ResManager.loadKDString("报表%s", "ReportListPlugin_68", "fi-bcm-formplugin",
                                new Object[0]), opName), tips.toString());
                    }
                }
                return;
            case "rpaexecuteparam":
                // Only the exact string "Start_RPA_OK" shows the notification; any other return
                // value is ignored.
                if (data != null && "Start_RPA_OK".equals(data)) {
                    this.getView().showSuccessNotification(
                            ResManager
                                    .loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin", new Object[0]));
                }
                return;
            case "mergeByTemplate":
                if (data != null) {
                    execMergeByTemplate((Boolean) data);
                }
                return;
            default:
                return;
        }
        // Only "quit_process" and "bcm_confirm_copyhis" leave the switch with break and reach this
        // call; every other case returns first, so adding a case that breaks also runs
        // callbackCopyHis.
        callbackCopyHis(evt);
    }

    /**
     * 打开多期间报表
     * periods : bcm_periodmembertree 表 id
     */
    private void openMultiPeriodReport(List<Long> periods) {
        // The flag is set before the empty check, so it becomes true even when no period was
        // chosen.
        isOpenMultiPeriodReport = true;
        if (periods == null || periods.isEmpty()) {
            return;
        }
        // 获取 periods 名称
        DynamicObjectCollection periodsObj = QueryServiceHelper.query("bcm_periodmembertree", "name", new QFilter[]{new QFilter("id", "in", periods)}, "number");
        String periodsTemp = "";
        if (periodsObj != null && !periods.isEmpty()) {
            // Period names come from the collection's toString with brackets and the "PlainObject"
            // marker stripped. The text is only used in the log message.
            periodsTemp = periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)", "");
        }

        DynamicObject[] templates = getSelectTemplates(true);
        // modelf7id/yearf7id/periodf7id/scenariof7id/currencyf7id
        Map<String, Long> filter = this.getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id"))
                .collect(Collectors.toList());
        // Table of (period id, template id) to a value. A report is opened only when its cell here
        // is non-null.
        Table<Long, Long, Long> result = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(), filter.get("yearf7id"),
                periods, tmpIds, false);
        DynamicObject periodDyna = (DynamicObject) this.getModel().getValue("period");
        // remove returns whether the current period was among the chosen ones. After this line
        // periods holds only the other periods, the ones queried from bcm_reportentity; the
        // selected rows stand for the current period.
        boolean includeCurrentPeriod = periods.remove(Long.valueOf(periodDyna.getLong("id")));
        boolean tmpTab = this.isSelectEntityTab();
        // TreeMultimap keeps each key's values in a sorted set, so two records that compare equal
        // under this comparator count as one. On the template tab, two reports with the same
        // template number under one key keep only the first one put.
        Comparator<DynamicObject> cp = tmpTab ? ((d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")))
                : ((d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id")));
        // Keys use natural string order, so periods open in key order and firstEntry below is the
        // lowest key.
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);

        /**
         * ============================== 构造选择的模板
         */
        // 视图选择的模板
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (templates != null) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                if (includeCurrentPeriod) {
                    period2Templates.put(packPeriodAndOrgKey(t), t);
                }
            }
        }
        if (!periods.isEmpty()) {
            // 获取组织id
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            // 个别共享组织到基础组织映射
            Map<Long, Long> base2ShareOrgMap = getEntityBaseMemberIds(selectOrgIds);
            // 共享组织到模板映射
            for (DynamicObject t : templates) {
                // Keyed by base organization, so templates of several shared organizations over
                // one base organization are grouped together.
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }
            // 收集模板id
            for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(templateIds);

            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());
            boolean isEC;
            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"), orgrange, filter.get("yearf7id"), filter.get("periodf7id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", periods);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());
                isEC = this.isSelectEC();
                String selector = this.getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add(entity, "=", org);
                    // With EC selected, each organization uses its own currency from org_curr;
                    // otherwise every organization uses the currency chosen in the filter.
                    qftemp.and("currency", "=", isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    DynamicObjectCollection reportColls = QueryServiceHelper
                            .query(ReportListPlugin.class.getName(), "bcm_reportentity", selector, qftemp.toArray(), null);
                    for (DynamicObject rpt : reportColls) {
                        period2Templates.put(packPeriodAndOrgKey(rpt), trans2ReportListRecord(rpt));
                    }
                }
            }
            // 根据当前期间对齐选中的模板
            aligningTemplate(period2Templates, periods, orgrange, templateNumMap, selectOrg2TmplMap);
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        // One multi-tab report page is opened per period key, holding only that key's reports that
        // passed the rule check.
        period2Templates.asMap().values().forEach(e -> {

            List<DynamicObject> fe = new ArrayList<>(e.size());
            for (DynamicObject report : e) {
                if (result.get(report.getLong("period.id"), report.getLong("template.id")) != null) {
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[0]));
        });
        Collection<DynamicObject> value = period2Templates.asMap().firstEntry().getValue();
        String log = "";
        if (value != null && !value.isEmpty()) {
            for (DynamicObject item : value) {
                log = item.getString("entity.number") + " " +
                        item.getString("entity.name") + " " +
                        item.getString("template.number") + " " +
                        item.getString("template.name") + OpItemEnum.OPEN_MUTI_PERIOD.getName() +
                        periodsTemp + OpItemEnum.REPORT.getName() + ResultStatusEnum.SUCCESS.getName();
                // One log entry is written per report of the first group, and each entry lists all
                // chosen period names.
                writeLog(OpItemEnum.OPEN_MUTI_PERIOD.getName() + OpItemEnum.REPORT.getName(), log);
            }
        }
    }

    /**
     * 将报表数据转换为 DynamicObject --> bcm_reportlistentity
     *
     * @param eachReport 报表数据 bcm_reportentity
     * @return DynamicObject
     */
    private DynamicObject trans2ReportListRecord(DynamicObject eachReport) {
        // Builds a list record in memory with only the referenced ids and numbers filled in;
        // nothing is loaded or saved here.
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        this.trans2ObjectByGivenAndSet(reportListObject, "model", PairList.newWithParam("id", eachReport.getLong("model.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "scene", PairList.newWithParam("id", eachReport.getLong("scene.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "fyear", PairList.newWithParam("id", eachReport.getLong("fyear.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "period", PairList.newWithParam("id", eachReport.getLong("period.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "currency", PairList.newWithParam("id", eachReport.getLong("currency.id")));
        this.trans2ObjectByGivenAndSet(reportListObject, "report", PairList.newWithParam("id", eachReport.getLong("id")));
        // The entity and template references also carry their numbers, which the sorting
        // comparators and the log text read.
        this.trans2ObjectByGivenAndSet(reportListObject, entity,
                PairList.newWithParam("id", eachReport.get("entity.id")).addPair("number", eachReport.get("entity.number")));
        this.trans2ObjectByGivenAndSet(reportListObject, "template", PairList.newWithParam("id", eachReport.get("template.id"))
                .addPair("number", eachReport.get("template.number")).addPair("isfintemplate", eachReport.get("template.isfintemplate")));
        return reportListObject;
    }

    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName, PairList<String, Object> values) {
        // tarPropName must name a base data property of the target entity. The reference object is
        // created from that property's base entity and holds only the given fields.
        String entity = ((BasedataProp) target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }

    /**
     * Returns null after showing a tip when the model, scenario, year, period or currency filter
     * is not chosen. Callers must handle null.
     */
    private Map<Pair<Long, Long>, CheckResultenum> checkUpChk(boolean clickCheck, boolean fromCompiling)
    {
        List<String> otherDim = Lists.newArrayList(model, "scenario", "year", "period", "currency");
        Map<String, String> map = getCurrentFilterParam(otherDim, "number");
        if (map == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。","ReportListPlugin_57", "fi-bcm-formplugin", new Object[0]));
            return null;
        }

        // This expects a consolidation scheme to be selected.
        long cslschemeId = ((DynamicObject)getModel().getValue("cslscheme")).getLong("id");

        return ReportServiceHelper.checkUpChkForCt(map, null, clickCheck, fromCompiling, getModelId(),getModelNum(),isCsl(),isCWPReport(),isFromReportQuery(),isCycleTablesView(),isShowCTStatus(),getSelectedPks(), cslschemeId);
    }

    private void openNoFinanaialPage(DynamicObject template, String menuPageID, IFormView parentView) {
        BaseShowParameter base = new BaseShowParameter();
        base.setPageId(menuPageID);
        base.setFormId("bcm_nofinancialentity");
        base.setParentPageId(parentView.getPageId());
        Long NoFinanaialPK = this.getNoFinanaialPK(template);
        // A PK of 0 opens a new non-financial record. Any other PK opens that record in edit mode
        // and also passes its report id.
        if (0L != NoFinanaialPK) {
            base.setPkId(NoFinanaialPK);
            base.setStatus(OperationStatus.EDIT);
            base.setCustomParam("reportid", template.getLong("report.id"));
        }
        base.setParentFormId(parentView.getEntityId());
        base.setCustomParam("listid", template.getLong("id"));
        base.setCustomParam("template_id", template.getLong("template.id"));
        base.setCustomParam("listPageID", this.getView().getPageId());
        base.setCustomParam("dimensionPk", this.getDimensionPK(template));
        base.setCaption(String.format(ResManager.loadKDString("编制非财务信息-%s","ReportListPlugin_58","fi-bcm-formplugin",new Object[0]),template.getString("template.name")));
        base.getOpenStyle().setShowType(ShowType.NewTabPage);
        base.getOpenStyle().setTargetKey("_submaintab_");
        parentView.showForm(base);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 处理报表编制入口
     */
    private void openMultTabReportProcessPage(DynamicObject[] templates) {
        // A null selection opens nothing.
        if(templates == null){
            return;
        }
        List<DynamicObject> notFinList = new ArrayList<>();
        List<DynamicObject> finList = new ArrayList<>();
        for (DynamicObject template : templates) {
            boolean isfintemplate = template.getBoolean("template.isfintemplate");
            boolean isoldtemplate = template.getBoolean("template.isoldtemplate");
            // One old template anywhere in the selection aborts the whole batch. Templates already
            // sorted into the lists are not opened either.
            if(isoldtemplate){
                SaveTemplateUtil.showOldTemplateTips(getModelId(), getView());
                return;
            }
            if (isfintemplate) {
                finList.add(template);
            } else {
                notFinList.add(template);
            }
        }
        // Non-financial templates are opened before financial ones. Each group returned by
        // groupTemplate becomes one report tab.
        handleOpenNotFinTemplate(notFinList);
        LinkedHashMap<Long, List<DynamicObject>> linkedHashMap = TemplateUtil.groupTemplate(finList, isSelectEntityTab());
        // A null grouping result means no financial template is opened.
        if (linkedHashMap != null) {
            linkedHashMap.forEach((k, v) -> handleOpenFinTemplate(v));
        }
    }

    /**
     * 处理打开报表编制
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> templates){
        AbstractReportPostman postman = null;
        Long templateId = null;
        for(DynamicObject template : templates){
            if(templateId == null){
                templateId = template.getLong("template.id");
            }
            // The postman type is fixed by the first template in the group, and every later
            // template is added to that same postman.
            if(postman == null){
                postman = ReportPostmanFactory.getReportPostman(isSelectEntityTab(), template);
            }
            // The pair key depends on the sort order: the template id when sorted by entity,
            // otherwise the entity id. The report id is always the value.
            if(postman.isSortByEntity()){
                postman.addPair(template.get("template.id"), template.get("report.id"));
            }else{
                postman.addPair(template.get("entity.id"), template.get("report.id"));
            }
            postman.addReportListId(template.getLong("id"));
        }
        String openPageId = "bcm_cslreportprocess";
        // When model parameter CM055 is on, the consolidation, query and compile branches open a
        // different form. The 表式调整 branch ignores this choice.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "CM055")) {
            openPageId = "bcm_unrefreshreport";
        }
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        if(postman!=null){
            // This id names the report tab. It also serves as the default mutex isolation key, and
            // the lock calls are keyed on it.
            String menuPageID = getMenuPageId(postman);
            String mutexisolation = menuPageID;
            // Both lock checks must pass before anything opens. If either fails, the user is told
            // to retry and nothing is locked or shown.
            if(!BcmDLockUtil.tryOpenReport(menuPageID) || !BcmDLockUtil.tryOpenReportWhenSave(menuPageID)){
                getView().showTipNotification(ResManager.loadKDString("前一报表操作未完成，请稍后重试。",
                        "ReportListPlugin_134", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The open lock is taken before the code looks for an existing tab, so it is held on
            // both the reuse path and the new-form path.
            BcmDLockUtil.lockOpenReport(menuPageID);
            // If the tab already exists it is activated, and every plugin implementing
            // IIncreaseReportTab receives the postman. No new form is shown.
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
                // The lambda needs an effectively final copy of postman.
                AbstractReportPostman pm = postman;
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())){
                        ((IIncreaseReportTab)e).increaseReportTab(pm);
                    }
                });
                this.getView().sendFormAction(childFormView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                String selectedNodeId = this.getPageCache().get("entityselectedNodeId");
                formShowParameter.setCustomParam("ruleentity", selectedNodeId);
                // The page opens query-only when the period is not a leaf or the list was reached
                // from report query.
                formShowParameter.setCustomParam("isonlyquery", String.valueOf(!isLeafPeriod() || isFromReportQuery()));
                formShowParameter.setCustomParam("isselectentitytab", Boolean.valueOf(isSelectEntityTab()));
                formShowParameter.setPageId(menuPageID);
                if(isCWPReport()) {
                    String moduleName = ResManager.loadKDString("表式调整", "ReportListPlugin_60", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    // 表式调整入口打开表式调整界面
                    formShowParameter.setFormId("bcm_cwpportproces");
                    mutexisolation = "bcm_cwpportproces";
                } else if (isCsl()) {
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("合并录入", "ReportListPlugin_61", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                    formShowParameter.setCustomParam("processtype", "cste");
                    mutexisolation = "bcm_cslreportprocess";
                } else if(isFromReportQuery()){
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("报表查询", "ReportListPlugin_62", "fi-bcm-formplugin", new Object[0]);
                    String caption = getOpenFormDynamicObject(postman).getString("name");
                    formShowParameter.setCustomParam("processtype", "query");
                    formShowParameter.setCaption(surgeCaption(moduleName, caption, postman));
                }else {
                    formShowParameter.setFormId(openPageId);
                    String moduleName = ResManager.loadKDString("报表编制", "ReportListPlugin_63", "fi-bcm-formplugin", new Object[0]);
                    DynamicObject entity = getOpenFormDynamicObject(postman);
                    DynamicObject model = (DynamicObject)this.getModel().getValue("model");
                    String number = model.getString("number");
                    formShowParameter.setCustomParam("model_number", number);
                    formShowParameter.setCaption(surgeCaption(moduleName, entity.getString("name"), postman));
                    if(postman.isSortByEntity()){
                        formShowParameter.setCustomParam("orgpermvalue", this.getOrgMemberPerm(entity.getString("id")).toString());
                    }else{
                        // When not sorted by entity, the org permission is taken from the key of
                        // the first pair, which is an entity id.
                        formShowParameter.setCustomParam("orgpermvalue", this.getOrgMemberPerm(postman.getPairs().get(0).p1.toString()).toString());
                    }
                    formShowParameter.setCustomParam("processtype", "rpt");
                    formShowParameter.setCustomParam("menutype", "report");
                    mutexisolation = "bcm_reportlist";
                }
                formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(getModelId()));
                formShowParameter.setCustomParam("mutexisolation", mutexisolation);
                // The postman travels to the opened page as a byte-serialized custom parameter.
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                if(isCM() && getModel().getValue("cslscheme") != null) {
                    formShowParameter.setCustomParam("cslscheme",
                            ((DynamicObject)getModel().getValue("cslscheme")).getString("id"));
                }
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                formShowParameter.setCustomParam("groupId", this.getPageCache().get("groupId"));
                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "quit_process"));
                // The form opens under the parent view only when both the parent and main views
                // exist. Otherwise this view shows it itself.
                if (parentView != null && mainPageView != null) {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                } else {
                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }

    /**
     * With the multi-period flag set, the period name is added. Module "A", period "P" and caption
     * "C" give "A-P : C", otherwise "A : C".
     */
    protected String surgeCaption(String moduleName, String caption,AbstractReportPostman postman) {
        if(isOpenMultiPeriodReport) {
            String modelNum = getModelNum();
            return String.format("%s-%s : %s", moduleName, MemberReader.findPeriodMemberById(modelNum, (Long)postman.getPeriodPK()).getName(), caption);
        }
        else
            return moduleName + " : " + caption;
    }

    /**
     * Version filtering runs only when year, period and scenario are all chosen. The same queried
     * entity object is returned in either case.
     */
    protected DynamicObject getOpenFormDynamicObject(AbstractReportPostman pm){
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", ConvertUtil.convertObjToLong(pm.getSortViewPK()))});
        DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        DynamicObject scene = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        if(year != null && period != null && scene != null) {
            EntityVersioningUtil.filterVersionOrgTree(dys, this.getModelId(), year.getLong("id"), period.getLong("id"), scene.getLong("id")
            );
            return entity;
        }
        return entity;
    }

    private void handleOpenNotFinTemplate(List<DynamicObject> templates){
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        for (DynamicObject template : templates) {
            // The tab id is the template id, parent page id and entity id run together with no
            // separator.
            String menuPageID = template.get("template.id") + parentView.getPageId() + template.getLong("entity.id");

            // An open tab for the same template and entity is reused instead of opening a second
            // one.
            if (mainPageView.getView(menuPageID) == null) {
                // 报表编制分页签不存在的时候进入--非财务公司
                this.openNoFinanaialPage(template, menuPageID, parentView);
            } else {// 分页签存在直接显示
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            }
        }
    }

    /**
     * The id is prefix + entity or template PK + list page id + scenario-year-period-currency
     * numbers. The same report under a different period therefore opens its own tab, and so does
     * the same report opened from the entity tab versus the template tab.
     */
    protected String getMenuPageId(AbstractReportPostman pm){
        return this.getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null))
                + this.getView().getPageId() + isolationByPageFilterInfo(pm);
    }

    private String isolationByPageFilterInfo(AbstractReportPostman pm) {
        String modelNum = ((DynamicObject)this.getModel().getValue(model)).getString("number");
        List<String> otherDim = Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long)pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long)pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long)pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long)pm.getCurrencyPK()).getNumber());
        // The member numbers are joined with '-', so scenario S1, year FY1, period M01 and
        // currency CNY give "S1-FY1-M01-CNY".
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        // The prefix keeps tab ids from the entity tab and the template tab apart.
        return isSelectEntityTab() ? "Prefix_Ent_" : "Prefix_Template_";
    }

	private static final String ORG_CURR = "org_curr";

	private Table<String, String, IDataEntityProperty>  form2key2DTProps = HashBasedTable.create();
	
	/**
	 * Mutates the caller's set: templates for which handleTemplateViewPageDim returns true are
	 * removed from rTempIds.
	 */
	private void handleTemplates(Set<Long> rTempIds) {
		List<Pair<String, String>> dimensionPairList = this.getDimensionPairList(false);
		List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds,getModelId(), false);
		for (TemplateModel templateModel : templateModelList) {
			boolean flag = this.handleTemplateViewPageDim(dimensionPairList, templateModel, true);
			if (flag) {
				rTempIds.remove(templateModel.getId());
			}
		}
	}

	// 树为空时清空树并提示用户
	private void showNullTreeTip(String currentTab) {
		// The user task tab returns before any tree is cleared.
		if("tabpageap_usertask".equals(currentTab)) return;// 任务报表页，不提示
		Map<String, String> tabMap = getTabMap(currentTab);
		String treeId = this.getPageCache().get("treeEntity");
		treeId = StringUtil.isEmptyString(treeId) ? "treeview_entity" : treeId;
		TreeView tree = getControl(treeId);
		// getTabMap never returns null, so only the matching tree id decides whether nodes are
		// deleted.
		if (tabMap != null && treeId.equals(tabMap.get("tree_key"))) {
			tree.deleteAllNodes();
		}
		// The tip is shown at most once per thread, and never when the page cache holds
		// "isnotips".
		if(getPageCache().get("isnotips") == null && ThreadCache.get("istiped") == null){
			if ("treeview_entity".equals(currentTab)) {
				getView()
						.showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有任何套表的权限，请到报表模板页面完成相关设置。",
										"ReportListPlugin_144", "fi-bcm-formplugin", new Object[0])
								: ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12",
										"fi-bcm-formplugin", new Object[0]));
			} else {
				getView()
						.showTipNotification(isCycleTablesView() ? ResManager.loadKDString("当前体系未设置套表，或当前组织没有任何套表的权限，请到报表模板页面完成相关设置。",
										"ReportListPlugin_144", "fi-bcm-formplugin", new Object[0])
								: ResManager.loadKDString("当前用户无可编制的报表。", "ReportListPlugin_143",
										"fi-bcm-formplugin", new Object[0]));
			}
			ThreadCache.put("istiped", 1);
		}

	}

	private void cacheRoot(String currentTab, AbstractTreeNode<Object> root) {
		if (root == null) {
			return;
		}
		/** 缓存新根节点 */
		this.cacheTabInfo(root, currentTab);
		/** 缓存树节点 */
		root.SetIsOpened(true);
		TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
		// For an unknown tab the cache key is null.
		treemodel.ache2page(this.getPageCache(), this.getTabMap((currentTab)).get("cache_key"));
	}

	/**
	 * Returns whether EC or DC is selected, plus the currency filter; "1 = 1" matches every row.
	 * org_curr is filled in place.
	 */
	private Pair<Boolean, QFilter> dealEcOrDc(Set<Long> orgrange, Map<Long, Pair<Long, String>> org_curr) {
		HashMap<String, Long> map = this.getF7id(null);
		boolean isEcCurrency = false;
		QFilter currencyfilter = new QFilter("1", "=", 1);
		// With no F7 ids or no currency selected, org_curr is left untouched and the filter stays
		// match-all.
		if (map != null) {
			IDataModel dataModel = this.getModel();

			DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
			if (currencyDyn != null) {
				DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
				isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number"))
						|| CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
				// Any other currency maps every org in orgrange to that one currency and narrows
				// the filter to it; EC and DC instead look up each org's own currency, so orgs
				// with none get no entry.
				if (!isEcCurrency) {
					currencyfilter.clearNests();
					currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
					orgrange.forEach(id -> {
						Pair pair = org_curr.put(id, Pair.onePair(currencyF7model.getLong("id"), currencyF7model.getString("number")));
					});
				} else {
					Map<Long, DynamicObject> currencyDynasByModelId = DimensionUtil.getCurrencyDynasByModelId(map.get("modelf7id"), orgrange,
							map.get("yearf7id"), map.get("periodf7id"));
					currencyDynasByModelId.entrySet().forEach(entry -> {
						DynamicObject dynamicObject = entry.getValue();
						org_curr.put(entry.getKey(), Pair.onePair(dynamicObject.getLong("id"), dynamicObject.getString("number")));
					});
				}
			}
		}
		return Pair.onePair(isEcCurrency, currencyfilter);
	}

	private void cacheTabInfo(AbstractTreeNode<Object> root, String cacheTab) {
		TreeNode treeNode = findCacheNode(root, cacheTab, null);
		String cacheTabinfo = this.getTabMap(cacheTab).get("tabinfo_key");
		TabInfo tabInfo = this.getTabInfo(cacheTab);
		// A node whose id is "root" caches nothing; any other node id must parse as a long.
		if (!treeNode.getId().equals("root")) {
			tabInfo.id = Long.parseLong(treeNode.getId());
			tabInfo.name = treeNode.getText();
			try {
				this.getPageCache().put(cacheTabinfo, SerializationUtils.toJsonString(tabInfo));
			} catch (KDException e) {
				log.error(e);
			}
			// On template and cycle-table tabs the label shows the cached tab info of whichever
			// view is active, not necessarily cacheTab; on the entity tab the "itemclick_refresh"
			// flag is read and removed, so the refresh runs once per flag.
			if (!"tabpageap_entity".equals(cacheTab)) {
				Label orgLabel = getView().getControl("templatelabel");
				if (orgLabel != null) {
					String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin",
							new Object[0]);
					String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin",
							new Object[0]);
					orgLabel.setText(
							(isCycleTablesView() ? ctMessage : tempMessage) + this.getTabInfo(isCycleTablesView() ? "ctTabInfo" : "tempTabInfo").name);
				}
			} else if (ThreadCache.get("itemclick_refresh") != null) {
				this.refreshTabInfo(this.getPageCache().get("tabSelected"));
				ThreadCache.remove("itemclick_refresh");
			}
		}
	}

	/**
	 * An unknown tab name yields a map whose five values are all null; a null tab name throws in
	 * the switch.
	 */
	private Map<String, String> getTabMap(String tabpageap) {
		Map<String, String> map = new HashMap<String, String>(10);
		String tree = null, tabInfo = null, cache = null, rowcache = null, focus = null;
		switch (tabpageap) {
		case "tabpageap_template":
			tabInfo = "tempTabInfo";
			tree = "treeview_template";
			cache = "cache_treetemplate";
			rowcache = "rlist";
			focus = "rfocus";
			break;
		case "tabpageap_entity":
			tabInfo = "orgTabInfo";
			tree = "treeview_entity";
			cache = "cache_treeentity";
			rowcache = "llist";
			focus = "lfocus";
			break;
		case "tabpageap_cycletables":
			tabInfo = "ctTabInfo";
			tree = "treeview_cycletables";
			cache = "cache_treecycletables";
			rowcache = "clist";
			focus = "cfocus";
			break;
		case "tabpageap_usertask":
			tabInfo = "tabpageap_usertask_tabinfo";
			tree = "tabpageap_usertask_tree";
			cache = "tabpageap_usertask_cache";
			rowcache = "tabpageap_usertask_rowcache";
			focus = "tabpageap_usertask_focus";
			break;
		default:
			break;
		}
		map.put("tree_key", tree);
		map.put("tabinfo_key", tabInfo);
		map.put("cache_key", cache);
		map.put("focus_key", focus);
		map.put("rowcache_key", rowcache);
		return map;
	}

	/**
	 * With no organisation selected the check passes as true.
	 */
	private boolean checkMCStatus() {
		// 模型
		String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
		// 场景
		String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
		// 年
		String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
		// 期间
		String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
		// 组织
		DynamicObject orgDy = this.getSelectedEntity();
		boolean result = true;
		if (orgDy != null) {
			String orgId = orgDy.getString("id");
			// 获取模型状态
			McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
			result = mcStatus.getFlow().isSubmit();
		}
		return result;
	}

	private void setAllReportStatus4Import(List<DynamicObject> reportList) {
		// The key is cleared first so a stale map never survives this call.
		this.getPageCache().put("all4Import", null);
		Map<Long, String> all4Import = new HashMap<Long, String>(16);
		for (DynamicObject report : reportList) {
			if (ReportStatusEnum.UNWEAVE.status().equals(report.getString("reportstatus"))
					|| ReportStatusEnum.WEAVING.status().equals(report.getString("reportstatus"))
					|| ReportStatusEnum.BACK.status().equals(report.getString("reportstatus"))) {
				// Keyed by template id, so a later report with the same template overwrites the
				// earlier status; only unweaved, weaving and returned reports are kept.
				all4Import.put(report.getLong("template"), report.getString("reportstatus"));
			}
		}
		this.getPageCache().put("all4Import", JSON.toJSONString(all4Import));
	}
	
	/**
	 * Returns false at the first missing value in order model, scenario, year, period, then
	 * organisation when needOrg is set.
	 */
	private boolean checkDimOfUserSelected(boolean needOrg) {
		// model
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelid)) {
			return false;
		}
		IDataModel dataModel = this.getModel();
		// 场景
		DynamicObject scenceDyn = (DynamicObject) dataModel.getValue("scenario");
		if (scenceDyn == null) {
			return false;
		}
		// 年
		DynamicObject yearDyn = (DynamicObject) dataModel.getValue("year");
		if (yearDyn == null) {
			return false;
		}
		// 期间
		DynamicObject periodDyn = (DynamicObject) dataModel.getValue("period");
		if (periodDyn == null) {
			return false;
		}
		// 编制组织
		if (needOrg && getSelectedEntity() == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public void beforeExportFile(BeforeExportFileEvent e) {
		LocalDate now = LocalDate.now();
		// Month and day are not zero-padded: 5 March gives the suffix "35".
		String fileName = String.format(ResManager.loadKDString("引出列表_报表编制_%1$s%2$s", "ReportListPlugin_117", "fi-bcm-formplugin", new Object[0]),
				now.getMonthValue(), now.getDayOfMonth());
		e.setFileName(fileName);
	}
	
	@Override
	public void afterExportFile(ExportFileEvent e) {
		File file = e.getFile();
		if (file == null) {
			return;
		}
		Workbook wb = null;
		FileOutputStream out = null;
		// The exported file is read, given header rows, and written back over itself.
		try (FileInputStream fis = new FileInputStream(file)) {
			wb = new XSSFWorkbook(fis);
			XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(0);
			PairList<String, String> exportPageInfo = this.getExportPageInfo();
			// 插入行
			SXSSFUtil.insertRows(sheet, 0, 2, 0, exportPageInfo.size());
			// 拼装值
			for (int i = 0; i < exportPageInfo.size(); i++) {
				String value = exportPageInfo.getPair(i).p1 + ":" + exportPageInfo.getPair(i).p2;
				sheet.getRow(0).getCell(i).setCellValue(value);
			}
			out = new FileOutputStream(file);
			wb.write(out);
			out.flush();
		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		} finally {
			// The workbook and stream are closed and the export log is written even when the
			// export failed.
			SXSSFUtil.close(wb, out);
			writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin", new Object[0]),
					ResManager.loadKDString("引出列表_报表编制", "ReportListPlugin_86", "fi-bcm-formplugin", new Object[0]));
		}
	}
	
	// 提供单页头部信息
	private PairList<String, String> getExportPageInfo() {
		// The organisation comes from the node id cached under "entityselectedNodeId", not from
		// the model.
		Long orgId = LongUtil.toLong(this.getPageCache().get("entityselectedNodeId"));
		IDNumberTreeNode entityMember = MemberReader.findEntityMemberById(getModelNum(), orgId);
		// The insertion order of the pairs fixes the column order of the header.
		PairList<String, String> pageInfo = new PairList<>();
		pageInfo.add(Pair.onePair(ResManager.loadKDString("体系", "ReportListPlugin_111", "fi-bcm-formplugin", new Object[0]),
				((DynamicObject) this.getModel().getValue("model")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.ENTITY.getName(), entityMember.getName()));
		pageInfo.add(Pair.onePair(DimTypesEnum.SCENARIO.getName(), ((DynamicObject) this.getModel().getValue("scenario")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.YEAR.getName(), ((DynamicObject) this.getModel().getValue("year")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.PERIOD.getName(), ((DynamicObject) this.getModel().getValue("period")).getString("name")));
		pageInfo.add(Pair.onePair(DimTypesEnum.CURRENCY.getName(), ((DynamicObject) this.getModel().getValue("currency")).getString("name")));
		return pageInfo;
	}
	
	/**
	 * The property is resolved from the first object passed and then reused for every later
	 * object, whatever its type.
	 */
	public IDataEntityProperty getEntitypro(DynamicObject obj) {
		if (entitypro == null) {
			entitypro = (obj).getDataEntityType().getProperties().get("entity");
		}
		return entitypro;
	}

	public IDataEntityProperty getCurrencypro(DynamicObject obj) {
		if (currencypro == null) {
			currencypro = (obj).getDataEntityType().getProperties().get("currency");
		}
		return currencypro;
	}

	public IDataEntityProperty getTemplate_grouppro(DynamicObject obj) {
		if (template_grouppro == null) {
			template_grouppro = (obj).getDataEntityType().getProperties().get("template.group");
		}
		return template_grouppro;
	}

	public IDataEntityProperty getTemplatepro(DynamicObject obj) {
		if (templatepro == null) {
			templatepro = (obj).getDataEntityType().getProperties().get("template");
		}
		return templatepro;
	}

	/**
	 * With obj null the property comes from the metadata of form; otherwise from obj's own entity
	 * type, so form serves only as the cache row.
	 */
	public IDataEntityProperty getDTProperty(String form,String key,DynamicObject obj){
		IDataEntityProperty ori_property;
		if(obj == null) {
			ori_property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		}else{
			ori_property = obj.getDataEntityType().getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
		}
		// The cache key is the property key plus its ordinal, so the same key name at different
		// ordinals is cached separately; the property is resolved once just to build that key, and
		// findFirst().get() throws if the form has no property with that key.
		IDataEntityProperty property = form2key2DTProps.get(form,key + ori_property.getOrdinal());
		if (property == null) {
			if(obj == null) {
				property = MetadataServiceHelper.getDataEntityType(form).getProperties().stream().filter(f -> f.getName().equals(key)).findFirst().get();
			}else{
				property = obj.getDataEntityType().getProperties().get(key);
			}
			form2key2DTProps.put(form,key + property.getOrdinal(),property);
		}
		return property;
	}

	public String getDescription() {
		if (this.description == null) {
			this.description = ResManager.loadKDString("注释", "ReportListPlugin_105", "fi-bcm-formplugin",
					new Object[0]);
		}
		return this.description;
	}
	
	/**
	 * 当前选中的是否为任务报表页签
	 */
	private boolean isTabUserTask() {
		return "tabpageap_usertask".equals(this.getPageCache().get("tabSelected"));
	}
	
	/**
	 * 取得模板树（或套表树）根节点的ID
	 */
	private String getTemplateTreeRootId() {
		TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),
				isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
		// Null when no template or cycle-table tree is cached yet.
		return null != treeModel ? treeModel.getRoot().getId() : null;
	}
	
	
	/**
	 * 设置用户任务过滤参数
	 */
	private void buildUserTaskParams(boolean toTemplateByCycle) {
		// Parameters go only through ThreadCache, so they reach only code running later on this
		// thread, and only on the user task tab.
		if(isTabUserTask()) {
			Map<String,Object> params = new HashMap<String,Object>(4);
			params.put("usertaskinfoId", TaskReportHelper.getUsertaskinfoId(this.getPageCache()));
			params.put("toTemplateByCycle", toTemplateByCycle);
			ThreadCache.put("ReportServiceHelper_userTaskInfo", params);
		}
	}
	
	@Override
	public void dealMsg(CommandParam com) {
		// 按用户任务设置模板，并刷新树和列表
		TaskReportHelper.setTemplateIdByUserTask(getView(), com, e -> refreshTreeAndBillList(this.getF7id(null)));
		// 按用户任务切换套表或模板的状态显示
		TaskReportHelper.updateShowCTTypeByUserTask(getView(), com, isCTStatus->this.setValue("combofield_ct", isCTStatus?"ctstatus":"templatestatus"));
	}

	/**
	 * Stored as JSON in the page cache under the tab's tabinfo key; the fields carry JsonProperty
	 * so they are written without relying on getter names.
	 */
	static class TabInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		@JsonProperty
		private long id;
		@JsonProperty
		private String name;
		@JsonProperty
		// 默认选中根节点
		private boolean isSelcectRoot = true;

		/**
		 * A new instance means the root is selected and is named after the template
		 * classification.
		 */
		TabInfo() {
			this.name = ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
		}

		/**
		 * isCt picks the cycle-table root name instead of the template classification name.
		 */
		TabInfo(boolean isCt) {
			this.name = isCt ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]);
		}

		TabInfo(long id, String name, boolean isSelcectRoot) {
			this.id = id;
			this.name = name;
			this.isSelcectRoot = isSelcectRoot;
		}

		public static long getSerialVersionUID() {
			return serialVersionUID;
		}

		public long getId() {
			return this.id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isSelcectRoot() {
			return this.isSelcectRoot;
		}

		public void setSelcectRoot(boolean isSelcectRoot) {
			this.isSelcectRoot = isSelcectRoot;
		}
	}
	
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		//报表查询放开权限
		asMapF7toType(new ArrayList<String>(dimKeys), SingleF7TypeEnum.LEAF,map);

		if("bcm_report_search".equals(this.getView().getEntityId())){
			// Only the report search page lets its period picker go up to the root.
			asMapF7toType(Collections.singletonList(period), SingleF7TypeEnum.ROOT,map);
		}
		//实体
		asMapF7toType(Collections.singletonList(entity), SingleF7TypeEnum.ROOT,map);
		initSingleMemberF7(map);
		
		if (BlackListUtils.hasFeatureInCm("CMTra")) {
			this.getView().setVisible(false, new String[] { "btn_convert" });
		}

		if (BlackListUtils.hasFeatureInCm("CMlist")) {
			this.getView().setVisible(false, new String[] { "btn_openexcel" });
		}

		if (BlackListUtils.hasFeatureInCm("CMOther")) {
			this.getView().setVisible(false, new String[] { "initperiodlist" });
		}

		if (BlackListUtils.hasFeatureInCm("CMMI")) {
			this.getView().setVisible(false, new String[] { "btn_rpadataimport" });
		}
		
		// In this app mode more toolbar items are hidden; the copy and ybcarried buttons are
		// hidden in both branches.
		if (ConfigServiceHelper.isHwApp()) {
			this.getView().setVisible(false, new String[] { "btn_ybcarried","onekeymerge","baritemap","baritemap_copy","baritemap1","btn_convert"});
		}else{
			this.getView().setVisible(false, new String[] { "baritemap_copy","btn_ybcarried" });
		}

	}

	protected boolean isCsl(){
		return false;
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	
		Tab tab = getControl(tabap);
		tab.addItemClickListener(this);
		tab.addTabSelectListener(this);
		
		TreeView orgTreeView = getControl(ReportListPlugin.treeview_entity);
		orgTreeView.addTreeNodeClickListener(this);
		TreeView modelTreeView = getControl(ReportListPlugin.treeview_template);
		modelTreeView.addTreeNodeClickListener(this);
		TreeView ctTreeView = getControl(TREEVIEW_CYCLETABLES);
		// The cycle-tables tree may be missing from the form, so its listener is only added when
		// the control exists.
		if(null != ctTreeView){
			ctTreeView.addTreeNodeClickListener(this);
		}
		
		addClickListeners("searchbefore", "searchnext", "searchbefore1","searchnext1","searchbefore2","searchnext2");
		addSearchEnterListener(ReportListPlugin.ENTITYSEARCHAP);
		// Only one of the template and cycle-tables search boxes gets a listener, depending on the
		// current view.
		addSearchEnterListener(isCycleTablesView() ? CYCLETABLESSEARCH : ReportListPlugin.TEMPLATESEARCHAP);
		
		BasedataEdit basedataEdit = this.getControl(entity);
		if(basedataEdit != null) {
			basedataEdit.addBeforeF7SelectListener(evt->{
				BasedataEdit source = (BasedataEdit) evt.getSource();
				// Only the entity field's own picker receives the cslschemeisselect flag.
				if(source.getKey().equals(entity)) {
					FormShowParameter showParameter = evt.getFormShowParameter();
					showParameter.setCustomParam("cslschemeisselect", true);
				}
			});
		}
		
		BasedataEdit edit = (BasedataEdit) this.getView().getControl(ctl_cslscheme);
		edit.addBeforeF7SelectListener(evt->{
			ListShowParameter listShowParameter =  (ListShowParameter) evt.getFormShowParameter();
			// The DefaultRateScheme entry is always left out; once a scenario is chosen, the
			// schemes are also limited to those built for that scenario and the current model.
			QFilter qf = new QFilter(NUMBER,"!=", "DefaultRateScheme");
			Object sceneDy = getModel().getValue(scenario);
			if(null != sceneDy){
				qf.and(new QFilter(ID, "in", DimensionServiceHelper.buildCslschemeFilter(getModelId(), ((DynamicObject)sceneDy).getLong("id"))));
			}
			listShowParameter.getListFilterParameter().setFilter(qf);
		});
		
		BasedataEdit screenlist = this.getControl(SCREENLIST);
		screenlist.addBeforeF7SelectListener(this);
		
		BillList billList = getView().getControl(billlistap);
		// Select-all and clear-selection both pass the ids selected after the event to
		// rowClickEvent, the same way a row click does.
		billList.addListRowSelectAllListeners(event->{
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList , ids);
		});
		billList.addClearSelectionListener(event->{
			Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
			rowClickEvent(billList , ids);
		});
		
		FilterContainer filtercontainerap = getControl("filtercontainerap");
		filtercontainerap.addBeforeF7SelectListener(f7evt->{
			// Every picker in the filter container is limited to the current model.
			f7evt.addCustomQFilter(new QFilter(model, "=", getModelId()));
			if("bcm_entitymembertree".equals(f7evt.getRefEntityId())){
				// Entity pickers also leave out exchange-rate members and the entity dimension's
				// base member.
				f7evt.addCustomQFilter(new QFilter("isexchangerate", "=", "0"));
				//不能选择实体基本数据
				f7evt.addCustomQFilter(new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber()));
			}
		});
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals("screenlist")) {
			ListShowParameter parameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listParameter = parameter.getListFilterParameter();
			parameter.setShowApproved(false);
			long modelId = getModelId();
			long userId = this.getUserId();
			// Users with root permission on the model may pick any non-system screen list.
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(userId, String.valueOf(modelId));
			
			QFilter qf = new QFilter(model, "=", modelId).and("issystem", "=", false);
			if(!isAdmin) {//管理员可以任意选选择，普通人员只能选择有权限的
				// Others get their own lists, lists of scope 1, and lists of scope 2 that are not
				// in their no-permission set; the two scope alternatives each repeat the model
				// condition.
				qf.and(new QFilter("creator", "=", LongUtil.toLong(RequestContext.get().getUserId())))
					.or(new QFilter(model, "=", modelId).and("scope", "=", '1'))
					.or(new QFilter(model, "=", modelId).and("scope", "=", '2')
							.and("id", "not in", DataCollectUtil.getNoPermSceenIds(modelId)));
			}
			List<QFilter> qFilters = listParameter.getQFilters();
			qFilters.add(qf);
		}
	}

	@Override
	public void setSingleF7Filter(BasedataEditSingleMemberF7 bdEdit){
		super.setSingleF7Filter(bdEdit);
		if (DimTypesEnum.PERIOD.getNumber().equalsIgnoreCase(bdEdit.getDimNumber())){
			Set<Long> range = getPeriodMemberByRange();
			QFilter qf = new QFilter("id","in",range.toArray());
			bdEdit.setCustomFilter(qf);
			// When the scenario has no periods, the id filter is also added to the F7's own query
			// filters, with an empty id set.
			if(range.isEmpty()){
				bdEdit.getQFilters().add(qf);
			}
		}
	}
	
	private Set<Long> getPeriodMemberByRange(){
		Set<Long> pk = new HashSet<>(12);
		DynamicObject dynamicObject = (DynamicObject)getModel().getValue(scenario);
		// Periods are read from the chosen scenario, so the period picker cannot be filled before
		// a scenario is set.
		if(dynamicObject == null){
			throw new KDBizException(ResManager.loadKDString("请选择情景!","AbstractMultiReportPlugin_149","fi-bcm-formplugin",new Object[0]));
		}
		Long id = dynamicObject.getLong("id");
		DynamicObjectCollection col = (DynamicObjectCollection) BusinessDataServiceHelper
				.loadSingle("bcm_scenemembertree","id,sceneperiod", new QFBuilder("id","=",id).toArray())
				.get("sceneperiod");
		if(col!=null) {
			// Period entries whose fbasedataid is null are skipped, so the result holds only real
			// member ids and may be empty.
			col.forEach(e -> {
				if(e.getDynamicObject("fbasedataid") != null){
					pk.add(e.getDynamicObject("fbasedataid").getLong("id"));
				}
			});
		}
		return pk;
	}
	
	private void addSearchEnterListener(final String searchKey) {
		Search sl = getControl(searchKey);
		String temp = null;
		boolean isOrg = false;
		// Each search box has its own row cache key, and only the organisation box searches the
		// organisation tree; an unknown key leaves the cache key null.
		switch (searchKey) {
		case ENTITYSEARCHAP:
			temp = ROWLLIST;
			isOrg = true;
			break;
		case TEMPLATESEARCHAP:
			temp = ROWRLIST;
			break;
		case CYCLETABLESSEARCH:
			temp = ROWCLIST;
			break;
		default:
			break;
		}
		final String finalTemp = temp;
		final boolean finalIsOrg = isOrg;
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				getPageCache().put("searchValue", event.getText());
				// Blank input clears this box's cached hits and stops, so the previous/next
				// buttons then report no data.
				if (event.getText() == null || "".equals(event.getText())) {
					getPageCache().put(finalTemp, null);
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				// Text is lower-cased with a fixed locale and trimmed before matching, so the
				// match does not depend on the user's language setting.
				searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim(), finalIsOrg);
			}
		});

	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		// Only the six previous/next buttons of the three search boxes are handled here; any other
		// clicked control returns at once.
		if (!"searchbefore".equals(key) && !"searchnext".equals(key)
				&& !"searchbefore1".equals(key) && !"searchnext1".equals(key) 
				&& !"searchbefore2".equals(key) && !"searchnext2".equals(key)) {
			return;
		}
		
		int rowCount = 0;
		
		//查找
		String currentTab = null;
		// The button suffix picks the tab: no suffix is the organisation tree, "1" the template
		// tree, and everything else the cycle-tables tree.
		if ("searchbefore".equals(key) || "searchnext".equals(key)) {
			currentTab = tabpageap_entity;
		} else if ("searchbefore1".equals(key) || "searchnext1".equals(key)){
			currentTab = tabpageap_template;
		}else{
			currentTab = TABPAGEAP_CYCLETABLES;
		}
		
		// If no tab info is cached for that tab, there are no search results to step through.
		Map<String, String> tabMap = getTabMap(currentTab);
		if (tabMap == null || tabMap.isEmpty()) {
			return;
		}
		
		TreeView treeView = this.getControl(tabMap.get(TREE_KEY));
		TreeModel treeModel = TreeModel.toTreeModel(this.getPageCache(), tabMap.get(CACHE_KEY));
		// The row cache holds the JSON list of matching node ids, and the focus cache holds the
		// index of the hit now shown; with no stored index, the first hit counts as current.
		String rowcache = getPageCache().get(tabMap.get(ROWCACHE_KEY));
		String count = getPageCache().get(tabMap.get(FOCUS_KEY));
		if (count != null) {
			rowCount = Integer.parseInt(count);
		}
		if (rowcache == null) {
			getView().showTipNotification(MessageConstant.getNO_DATA());
			return;
		}
		// Search text must have been entered first, because the enter listener stores it and
		// empties the row cache on blank input.
		if (null == getPageCache().get("searchValue") || "".equals(getPageCache().get("searchValue"))) {
			getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "ReportListPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);
		
		if ("searchbefore".equals(key) || "searchbefore1".equals(key) || "searchbefore2".equals(key)) {
			// At index 0 there is no previous hit, so the index is not moved and the cached focus
			// is left alone.
			if (0 == rowCount) {
				getView().showTipNotification(
						ResManager.loadKDString("当前选中的是第一条内容。", "ReportListPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			rowCount = rowCount - 1;
		} else if ("searchnext".equals(key) || "searchnext1".equals(key) || "searchnext2".equals(key)) {
			// The index is only moved when it stays inside the list; with three hits and index 2,
			// "next" stops here.
			if ((rowList.size() - 1) == rowCount) {
				getView().showTipNotification(
						ResManager.loadKDString("当前选中的是最后一条内容。", "ReportListPlugin_3", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			rowCount = rowCount + 1;
		}
		if (ObjectUtils.isEmpty(rowList.get(rowCount))) {
			return;
		}
		String focusnode = String.valueOf(rowList.get(rowCount));
		// The new index is cached only after the bounds checks pass, so a refused step leaves the
		// old focus in place.
		getPageCache().put(tabMap.get(FOCUS_KEY), String.valueOf(rowCount));
		ITreeNode<Object> parent = treeModel.searchByNodeId(focusnode).getParent();
		// A root node has no parent, so parentId is null for it and the expand loop below does
		// nothing.
		String parentId = parent == null ? null : parent.getId();

		treeView.focusNode(new TreeNode(parentId, focusnode, ""));
		treeView.treeNodeClick(parentId, focusnode);
		// 逐级展开选中节点的所有上级
		while (parentId != null) {
			String temp = parentId;
			treeView.expand(temp);
			if (treeModel.searchByNodeId(temp).getParent() != null) {
				parentId = treeModel.searchByNodeId(temp).getParent().getId();
			}else {
				return;
			}
		}
	}

	
	
	
	/**
	 * 创建树节点列表
	 */
	private DynamicObjectCollection getTreeListORM(String currentTab,Long modelid) {
		DynamicObjectCollection doc = null;
		if("tabpageap_template".equals(currentTab) ){
			if(ConfigServiceHelper.getBoolParam(modelid, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && hasSelectOrg()){
				doc=TemplatePermCrossUtil.getCatalogDyos(modelid);
			}else{
				doc=TemplatePermCrossUtil.hasPermCatalogs(modelid,"bcm_templatecatalog",null);
			}
		}else if ("tabpageap_cycletables".equals(currentTab)) {
			QFilter rootFilter=new QFilter("model", "=", modelid).and("number", "=", "root");
			
			// If the model check throws, only the root cycle table row is returned, so the tab
			// shows an empty catalog instead of failing.
			try {
				checkmodel();
			} catch (Exception e) {
				return ReportListUtil.getCollection("bcm_cycletable",new QFilter[]{rootFilter},"sequence");
			}
			TreeModel<?> tm = TreeModel.toTreeModel(this.getPageCache(), "cache_treeentity");
			// A null model means no entity tree is cached for this page, which is read as the user
			// having no entity member permission; the caller then gets null.
			if (tm == null) {
				getView().showTipNotification(
						ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
				return null;
			}
			OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
			Set<Long> orgIds = getSelectedOrgIds(orgroot);
			Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
			// From the task tab every cycle table of the model is listed; otherwise only those
			// distributed to the selected orgs' base members.
			Set<Long> cycleTablesSetDisByOrg =isTabUserTask()?TaskReportHelper.getAllCycleTables(modelid): CycleTablesServiceHelper.getCycleTablesSetDisByOrg(modelid, orgrange);
			// When nothing is distributed, null is returned, so cycle tables that only have
			// existing reports are not added either.
			if (cycleTablesSetDisByOrg == null || cycleTablesSetDisByOrg.isEmpty()) {
				return null;
			}
			// This adds to the set in place, so the id filter below also keeps cycle tables that
			// already hold reports for these orgs.
			getExitCtReport(orgrange, cycleTablesSetDisByOrg);
			QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);
			HashMap<String, Long> f7id = getF7id(null);
			if(f7id!=null) {
				qFilter.and("scenario", "=", f7id.get("scenariof7id"));
			}
			// The root row is OR-ed in after the scenario condition, so it is always returned even
			// when no cycle table matches the scenario.
			doc = TemplatePermCrossUtil.hasPermCatalogsByDB(modelid, "bcm_cycletable",qFilter.or(rootFilter));

		}
		return doc;
	}

	/**
	 * 把组织范围内已有周期表报表的周期表加入集合
	 */
	private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
		HashMap<String, Long> f7id = getF7id(null);
		IDataModel dataModel = this.getModel();
		DynamicObject currencyDyn = (DynamicObject)dataModel.getValue("currency");
		boolean isEcCurrency=false;
		if(null != currencyDyn) {
			DynamicObject currencyF7model = (DynamicObject)this.getModel().getValue("currency");
			currencyF7model.getLong("id");
			isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
		}
		Map<Long, Pair<Long, String>>	orgId2CyDys=new HashMap<>(16);
		// Only for EC or DC currency are each org's own currency ids loaded; for any other
		// currency every matching report counts.
		if(isEcCurrency) {
			orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(this.getModelId(), orgrange.stream().collect(Collectors.toList()));
		}
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[] { getFilter(f7id), new QFilter("entity", "in", orgrange) });
		if(dynamicObjects != null && !dynamicObjects.isEmpty()) {
	        for(DynamicObject dyo : dynamicObjects ) {
	        	long orgId = dyo.getLong("entity");
	        	// Under EC or DC, a report in a currency other than its org's is skipped; orgs
	        	// missing from the map accept any currency.
	        	if(isEcCurrency && !orgId2CyDys.isEmpty() && orgId2CyDys.containsKey(orgId) && dyo.getLong("currency") != orgId2CyDys.get(orgId).p1 ) {
	        		continue;
	        	}
				cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
			}
    	}
	
	}
	
	
	
	/**
	 * 初始化树，构建树节点树，并关联到页面
	 */
	@SuppressWarnings("unchecked")
	private void initTree(AbstractTreeNode<Object> root, String currentTab) {
		String treeId = getPageCache().get("treeEntity");
		TreeView tree;
		try {
			tree = (TreeView) this.getControl(treeId);
		} catch (NullPointerException e) {

			return;
		}

		// The entity tree hides its root; other tabs disable data import, and the entity tab
		// enables it again only when a leaf is focused.
		if ("tabpageap_entity".equals(currentTab)) {
			tree.setRootVisible(false);
		} else {
			getView().setEnable(false, new String[] { "btn_rpadataimport" });
		}
		TreeNode rootTreeNode;
		if (root != null) {
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
			rootTreeNode = treemodel.buildEntryTree(tree);
			
			if(ConfigServiceHelper.getBoolParam(getModelId(), "isBuildOrgTreeNodeIcon")) {
				buildOrgTreeNodeIcon(root, treemodel, rootTreeNode);
			}
			
			// With a childless root the tree is built, but no node is focused and nothing is
			// written to the page cache.
			if(root.getChildren() == null || root.getChildren().isEmpty() ) {
				return;
			}
			TreeNode selectnode = findCacheNode(root, currentTab, treemodel);
			if ("tabpageap_entity".equals(currentTab)) {
				selectnode = TaskReportHelper.getOrgFocusNode(getView(), getModelId(), rootTreeNode, selectnode, "selectorgs");
			}
			tree.focusNode(selectnode);
			if("bcm_report_list".equals(getView().getEntityId()) && selectnode.isLeaf()) {
				getView().setEnable(false, new String[] {"onekeymerge"});
			}
			if ("tabpageap_entity".equals(currentTab)) {
				if(selectnode.isLeaf()) {
					getView().setEnable(true, new String[] { "btn_rpadataimport" });
				}
				// The last field is true only when the focused node's parent id is "0", which
				// findCacheNode uses for the root.
				getPageCache().put("orgTabInfo",
						SerializationUtils.toJsonString(new TabInfo( Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
				getPageCache().put("entityselectedNodeId", selectnode.getId());
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treeentity");
			} else if ("tabpageap_template".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treetemplate");
				getPageCache().put("tempTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			} else if ("tabpageap_cycletables".equals(currentTab)) {
				expandAllSelected(treemodel, tree);
				treemodel.ache2page(getPageCache(), "cache_treecycletables");
				getPageCache().put("ctTabInfo",
						SerializationUtils.toJsonString(new TabInfo(Long.parseLong(selectnode.getId()),
								selectnode.getText(), "0".equals(selectnode.getParentid()))));
			}
		}
	}
	
	
	/**
	 * 组织树添加状态图标
	 */
	private void buildOrgTreeNodeIcon(AbstractTreeNode<Object> root,
			TreeModel<AbstractTreeNode<Object>> treemodel, TreeNode rootTreeNode) {
		if(!(root instanceof OrgTreeNode)) {
			return;
		}
		List<AbstractTreeNode<Object>> detailNodes = treemodel.seekAllChildren(root.getId(),n -> (n.getChildren()==null || n.getChildren().isEmpty()));
		List<AbstractTreeNode<Object>> notDetailNodes = treemodel.seekAllChildren(root.getId(),n -> (n.getChildren()!=null && !n.getChildren().isEmpty()));
		Set<Long> detailIds = detailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());
		Set<Long> notDetailIds = notDetailNodes.stream().map(d -> Long.valueOf(d.getId())).collect(Collectors.toSet());
		
		ReportListContextProvider provider = new ReportListContextProvider(this,false);
		ReportListContext context = provider.getReportListContext(this);
		if(context == null) {
			return;
		}
		Map<Long, McStatus> notDetailIdsStatus = McStatus.batchGetMcStatus(getModelId(), notDetailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));
		Map<Long, McStatus> detailIdsStatus = McStatus.batchGetMcStatus(getModelId(), detailIds, context.getScenarioDy().getLong("id"), context.getYearDy().getLong("id"), context.getPeriodDy().getLong("id"));
		DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
		
		String currencyNum = currencyF7model.getString("number");
		HashSet<Long> orgrange = Sets.newHashSet(notDetailIds);
		orgrange.addAll(detailIds); 
		Map<Long, DynamicObject> org_curr = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(context.modelId,orgrange);
		Map<Long, DynamicObject> org_ParentCurr = OrgCurrencyServiceHelper.getOrgParentCurrencys(context.modelId,orgrange);
		for(AbstractTreeNode<Object> notDetailNode: notDetailNodes) {
			McStatus status = notDetailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null || org_curr.get(Long.valueOf(notDetailNode.getId())) == null) {
				continue;
			}
			String orgCurrencyNum = org_curr.get(Long.valueOf(notDetailNode.getId())).getString("number");
			// If the chosen currency is neither DC nor EC and differs from the org's default
			// currency, the parent-currency flow decides, and only when the chosen currency equals
			// the parent currency; otherwise the icon is cleared.
			if(!"DC".equals(currencyNum) && !"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) {
				DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(notDetailNode.getId()));
				if(pcDy == null) {
					continue;//不能看到币种为上级有效币种的节点，则跳出
				}
				if(!currencyNum.equals(pcDy.getString("number"))){
					rootTreeNode.getTreeNode(notDetailNode.getId()).setIcon(null);
					continue;
				}
				if(status.getPcFlow().isSubmit()) {
					rootTreeNode.getTreeNode(notDetailNode.getId()).setIcon("kdfont kdfont-tongguo3");
				}
			}else {
				if(status.getFlow().isSubmit()) {
					rootTreeNode.getTreeNode(notDetailNode.getId()).setIcon("kdfont kdfont-tongguo3");
				}
			}
		}
		for(AbstractTreeNode<Object> notDetailNode: notDetailNodes) {
			McStatus status = detailIdsStatus.get(Long.valueOf(notDetailNode.getId()));
			if(status == null) {
				continue;
			}
			if (notDetailNode.getParent() != null && StringUtils.isNotEmpty(rootTreeNode.getTreeNode(notDetailNode.getParent().getId()).getIcon())){//判断父节点是否有图标
				rootTreeNode.getTreeNode(notDetailNode.getParent().getId()).setIcon("kdfont kdfont-liebiaozhuangtailan");
			}
			
		}
		
		// A submitted leaf under a parent that already has an icon gets
		// kdfont-liebiaozhuangtailan, otherwise kdfont-tongguo3; the same currency rule as for
		// non-leaf nodes applies.
		for(AbstractTreeNode<Object> detailNode: detailNodes) {
			McStatus status = detailIdsStatus.get(Long.valueOf(detailNode.getId()));
			if(status==null) {
				continue;
			}
			DynamicObject cyDy = org_curr.get(Long.valueOf(detailNode.getId()));
			if(cyDy==null) {//不能看到币种为上级有效币种，则跳出
				continue;
			}
			String orgCurrencyNum = cyDy.getString("number");
			if(!"DC".equals(currencyNum) && !"EC".equals(currencyNum) && !currencyNum.equals(orgCurrencyNum)) {
				DynamicObject pcDy = org_ParentCurr.get(Long.valueOf(detailNode.getId()));
				if(pcDy == null) {
					continue;//不能看到币种为上级有效币种的节点，则跳出
				}
				if(!currencyNum.equals(pcDy.getString("number"))){
					rootTreeNode.getTreeNode(detailNode.getId()).setIcon(null);
					continue;
				}
				if(status.getPcFlow().isSubmit()) {
					if (detailNode.getParent() != null && StringUtils.isNotEmpty(rootTreeNode.getTreeNode(detailNode.getParent().getId()).getIcon())){//判断父节点是否有图标
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-liebiaozhuangtailan");
					} else {
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-tongguo3");
					}
				}
			}else {
				if(status.getFlow().isSubmit()) {
					if (detailNode.getParent() != null && StringUtils.isNotEmpty(rootTreeNode.getTreeNode(detailNode.getParent().getId()).getIcon())){//判断父节点是否有图标
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-liebiaozhuangtailan");
					} else {
						rootTreeNode.getTreeNode(detailNode.getId()).setIcon("kdfont kdfont-tongguo3");
					}
				}
			}
		}
	}
	
	
	/**
	 * 根据页面缓存查找当前树选中项节点
	 */
	@SuppressWarnings("unchecked")
	private TreeNode findCacheNode(AbstractTreeNode<Object> root, String currentTab,
			TreeModel<AbstractTreeNode<Object>> treemodel) {
		String selectnode = null;
		if ("tabpageap_entity".equals(currentTab)) {
			Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
			// An org passed in the open parameters is used only if it exists as an entity member
			// and the user has some permission on it; otherwise the org saved for the user is
			// used.
			if(customParams.get("lefttreetype")!=null && customParams.get("entity")!=null) {
				long orgId = OpenReportListHelper.getIdFromParams("entity", customParams);
				long modelId = getModelId();
				if(MemberReader.findEntityMemberById(Long.valueOf(modelId), Long.valueOf(orgId)) != IDNumberTreeNode.NotFoundTreeNode && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber()), "bcm_entitymembertree", Collections.singleton(orgId))){
					selectnode = Long.toString(orgId);
				}
			}else{
				selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(),isCsl(),false);
			}
			
			// Orgs cached for this page take precedence, and the last one in the list wins; on
			// first use the chosen org is cached as a one-element list.
			if(getPageCache().get("selectorgs") != null) {
				List<String> selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
				selectnode = selects.get(selects.size() - 1);
			}else {
				List<String> selectnodes = new ArrayList<>();
				selectnodes.add(selectnode);
				getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
			}
		} else if ("tabpageap_template".equals(currentTab)) {
			selectnode = OpenReportListHelper.getTemplateselectedNodeId(getView());
		}else if ("tabpageap_cycletables".equals(currentTab)) {
			selectnode = getPageCache().get("ctselectedNodeId");
		}
		if (selectnode != null) {
			// Breadth-first search for the cached id; the root is excluded first, so a matching
			// node always has a parent to take the id from.
			if (!selectnode.equals(root.getId())) {
				Queue<ITreeNode<Object>> queue = new LinkedList<>();
				queue.add(root);
				while (!queue.isEmpty()) {
					ITreeNode<Object> node = queue.poll();
					List<ITreeNode<Object>> children = node.getChildren();
					if (node.getId().equals(selectnode)) {
						boolean isleaf = children == null || children.isEmpty();
						TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
						result.setLeaf(isleaf);
						return result;
					}
					if (children != null && !children.isEmpty()) {
						for (ITreeNode<Object> child : children) {
							queue.add(child);
						}
					}
				}
				// When the cached id is no longer in the tree, the template or cycle table
				// selection is reset to the root so later reads agree with the focus.
				if(!"tabpageap_entity".equals(currentTab)) {
					getPageCache().put(this.isCycleTablesView()?"ctselectedNodeId":"templateselectedNodeId", root.getId());
				}
				return new TreeNode("0", root.getId(), root.getName());
			}
		}
		// With no usable selection, the entity tab focuses the first child because its root is
		// hidden; other tabs focus the root with parent id "0".
		if(root.getChildren() != null && !root.getChildren().isEmpty() && "tabpageap_entity".equals(currentTab)) {
			AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
			return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
		}else {
			return new TreeNode("0", root.getId(), root.getName());
		}
	}

	
	
	/**
	 * 根据当前树找到对应的选中项，并且展开最终选中节点其所有上级节点到树上
	 */
	@SuppressWarnings("unchecked")
	private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
		// Every cached selected org has all its ancestors below the root expanded; the root itself
		// is never expanded.
		if ("treeview_entity".equals(treeView.getKey()) && getPageCache().get("selectorgs")!=null) { 
			List<String> selects = (List<String>)ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
			if(treemodel.getRoot() instanceof OrgTreeNode) {
				OrgTreeNode root=(OrgTreeNode)treemodel.getRoot();
				for(String nodeid:selects) {
					OrgTreeNode node =(OrgTreeNode)treemodel.searchByNodeId(nodeid);
					if (node != null && node.getId() != null && !node.getId().equals(root.getId())) {
						String parentid = node.getParent().getId();
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							node = (OrgTreeNode) node.getParent();
							parentid = node.getParent().getId();
						}
					}
				}
				
			}
		} else if (("treeview_template".equals(treeView.getKey()) && getPageCache().get("templateselectedNodeId") != null)
				|| ("treeview_cycletables".equals(treeView.getKey()) && getPageCache().get("ctselectedNodeId") != null) ) {
			
			// The cache key follows the current view, matching the tree key checked above; nodes
			// that are not TemplateTreeNode are not expanded.
			AbstractTreeNode<Object> treeNode = treemodel
					.searchByNodeId(getPageCache().get(
							this.isCycleTablesView() ? "ctselectedNodeId" : "templateselectedNodeId"));
			if (treeNode instanceof TemplateTreeNode) {
				TemplateTreeNode tmplnode = (TemplateTreeNode) treeNode;
				if (treemodel.getRoot() instanceof TemplateTreeNode) {
					TemplateTreeNode root = (TemplateTreeNode) treemodel.getRoot();
					if (tmplnode != null && tmplnode.getId() != null && !tmplnode.getId().equals(root.getId())) {
						String parentid = tmplnode.getParent().getId(); 
						while (!parentid.equals(root.getId())) {
							treeView.expand(parentid);
							tmplnode = (TemplateTreeNode) tmplnode.getParent();
							parentid = tmplnode.getParent().getId();
						}
					}
				}

			}
		}
	}

	
	@Override
	public void treeNodeClick(TreeNodeEvent event) {
		// Delegates to the overload that takes the node id.
		String selectedNodeId = (String) event.getNodeId();
		treeNodeClick(selectedNodeId);
	}


    /**
     * Fully qualified because the imported TemplateUtil is the formplugin class with the same
     * simple name.
     */
    protected QFilter getReportTypeFilter() {
        return kd.fi.bcm.business.util.TemplateUtil.getReportTypeFilter();
    }

    /**
     * Walks the subtree depth first, adding children before their parent. orgIds gets every node,
     * while orgIdsWithoutShareNode leaves out shared nodes. A null or empty child list marks a
     * leaf.
     */
    private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode) {
        if (orgroot.getChildren() != null && !orgroot.getChildren().isEmpty()) {
            for (ITreeNode treeNode : orgroot.getChildren()) {
                getPermOrg((OrgTreeNode) treeNode, orgIds, orgIdsWithoutShareNode);
            }
        }
        orgIds.add(Long.valueOf(orgroot.getId()));
        if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())){
            orgIdsWithoutShareNode.add(Long.valueOf(orgroot.getId()));
        }
    }


    /**
     * Runs the template, org and executing-record queries once for the whole batch and puts the
     * results in ThreadCache. The per-report checks then read them instead of querying per row.
     * The cache keys must stay exactly as the readers spell them.
     */
    private void initBatchOperationData(DynamicObject[] templates, DynamicObject sceneObj, DynamicObject yearObj, DynamicObject period) {

        Set<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id")).collect(Collectors.toSet());
        QFilter templateFilter = new QFilter("id", "in", tmpIds);
        DynamicObjectCollection tmps = QueryServiceHelper.query("bcm_templateentity",
                "id,ischeckstatus,uncheckentity", new QFilter[] {templateFilter});
        // Ids come from an "in" query, so each appears once and toMap cannot hit a duplicate key.
        Map<Long, DynamicObject> id2Tmps = tmps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        //缓存查询当前选中报表的实际组织及模板查询的模板根据模板、组织、数据源、年、期间查询的dyc
        Set<Long> orgIds = Arrays.asList(templates).stream().map(k -> k.getLong("entity.id")).collect(Collectors.toSet());
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,copyfrom",
                new QFilter[] {new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> orgId2Dys = orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        // A copied org stores data under its source org: copyfrom 0 keeps the org's own id.
        // Example: org 205 with copyfrom 101 maps to 101, and org 101 with copyfrom 0 also maps to
        // 101.
        Set<Long> storageOrgIds =
                orgDys.stream().map(k -> k.getLong("copyfrom") == 0 ? k.getLong("id") : k.getLong("copyfrom"))
                        .collect(Collectors.toSet());

        DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(tmpIds, getModelId(),
                sceneObj.getLong("id"), yearObj.getLong("id"), period.getLong("id"), storageOrgIds);

        // Each org and template pair may appear only once among the executing records, or
        // Collectors.toMap throws IllegalStateException. The key is the org value followed
        // directly by the template id, with nothing between them.
        Map<String, DynamicObject> excuting2Dys = excutingRds.stream()
                .collect(Collectors.toMap(k -> k.getString("org") + k.getString("template.id"), v -> v));
        // Same copy-source rule as storageOrgIds, kept per org so a reader can map an org to its
        // storage org.
        Map<Long, Long> org2_sorgs = orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"),
                v -> v.getLong("copyfrom") == 0 ? v.getLong("id") : v.getLong("copyfrom")));
        ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger", id2Tmps);
        ThreadCache.put("ReportListPlugin.verifyBackStatus", orgId2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", org2_sorgs);
    }

    /**
     * 批量编制
     */
    private void verifyCompleteStatus(OperationResult operationResult, DynamicObject template, String status,
        List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
        String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
        String message, CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag,
        List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName) {
        DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
        long modelId = getModelId();
        Map<String, Object> temp = ReportServiceHelper.getMap(template);
        // isContinue and message are parameters, so reassigning them never reaches the caller. For
        // a cycle table, the report goes on only if the table is neither COMPLETE nor COMMIT.
        if (isDoCt) {
            isContinue = !(ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) || ReportStatusEnum.COMMIT
                .status().equals(ctReportStatus));
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                message =
                    ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message);
            }
        }
        if (isContinue) {
            // A failed check records the template name and skips the status verification entirely.
            if (result == CheckResultenum.FAIL) {
                CheckErrorTemplateName.add(template.getString("template.name"));
                flag.set(true);
            } else {
                message =
                    ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, isContinue, cycleTableName);
                if (message != null) {
                    dealOperationResult(operationResult, message);
                } else if (ReportStatusEnum.WEAVING.status().equals(status) || ReportStatusEnum.BACK.status()
                    .equals(status)) {// 可批量编制的状态
                    successIds.add(reportid);

                } else if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
                    // UNWEAVE reports are collected so that mergeOperationResult does not report
                    // them as non-editable.
                    NotSaveTemplate.add(template);
                } else {
                    WrongStatusTemplateName.add(template.getString("template.name"));
                    // The flag ends false only when a cycle table is processed and the report is
                    // already COMPLETE or COMMIT. Only then is the report kept as a cycle table
                    // success.
                    flag.set(!(ReportStatusEnum.COMPLETE.status().equals(status)
                        || ReportStatusEnum.COMMIT.status().equals(status)) || !isDoCt);
                    if (!flag.get()) {
                        successIdsForCt.add(reportid);
                    }
                }
            }
        }
    }

    /**
     * 批量取消编制校验
     */
    private void verifyCancelStatus(OperationResult operationResult, DynamicObject template, String status,
        List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
        String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
        String message) {
        // In cycle table mode this only records the table name. No message is produced and no
        // report id is added.
        if (isDoCt) {
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
            }
        } else {
            DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
            // The property path is resolved through getDTProperty against bcm_reportlistentity
            // before the value is read.
            long entityId = template.getLong(getDTProperty("bcm_reportlistentity", "entity.id", template));
            long modelId = getModelId();
            DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId,
                template.getString(getDTProperty("bcm_reportlistentity", "currency.number", template)));
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy,
                    yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message);
            } else {
                String warningInfo =
                    ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo);
                } else {
                    successIds.add(reportid);
                }
            }
        }
    }

    /**
     * 批量退回操作校验状态
     */
    private void verifyBackStatus(OperationResult operationResult, DynamicObject template, String status,
        String templatename, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus,
        boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName, String message,
        Set<String> failCtList) {

        DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
        long modelId = getModelId();
        long eneityId = template.getLong("entity.id");
        DynamicObject currencyDy =
            OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, eneityId, template.getString("currency.number"));
        //获取模板对应的实际组织
        Object orgId2Dys = ThreadCache.get("ReportListPlugin.verifyBackStatus");
        DynamicObject dy = null;
        if (orgId2Dys == null) {
            dy = ThreadCache.get(eneityId + "",
                () -> BusinessDataServiceHelper.loadSingle(eneityId, "bcm_entitymembertree"));
        } else {
            dy = ((Map<Long, DynamicObject>)orgId2Dys).get(eneityId);
        }
        //获取模板对应的实际父级组织
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 syncrptcommit value is cached per model for the thread. When true, permission
        // is checked on both the actual parent and the entity. When false, parent 0 is passed, so
        // only the entity is checked.
        boolean boolFiledParam = ThreadCache.get("CM021_P1_" + modelId, () -> ConfigServiceHelper
            .getBoolParam(modelId, ConfigEnum.CM021.getNumber(), "syncrptcommit"));
        if (boolFiledParam) {
            MemberPermHelper.checkEntityMemberPerm(pid, eneityId, modelId, dimensionId);//判断实际父级和实际组织权限
        } else {
            MemberPermHelper.checkEntityMemberPerm(0L, eneityId, modelId, dimensionId);
        }
        if (isDoCt) {
            // A cycle table can be sent back only from COMMIT. A table that fails goes into both
            // sets. mergeOperationResult later removes it from failCtList once it has reported
            // that table itself.
            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                failCtList.add(cycleTableName);
            }
        } else {
            Map<String, Object> temp = ReportServiceHelper.getMap(template);
            if (!isContinue) {
                message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                    periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message);
            } else {
                buildUserTaskParams(true);
                String warningInfo =
                    ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy,
                        periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo);
                } else {
                    successIds.add(reportid);
                }
            }

        }
    }

    /**
     * 报表页面批量上报
     */
    private void verifySubmitStatus(OperationResult operationResult, DynamicObject template, String status,
        List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
        String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,
        String message) {

        DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(getModelId(),
            template.getLong("entity.id"), template.getString("currency.number"));
        Map<String, Object> temp = ReportServiceHelper.getMap(template);

        if (isContinue) {
            // Only COMPLETE reports can be submitted. An already COMMIT report in cycle table mode
            // still gets the message, but counts toward the table's success list.
            if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
                if (ReportStatusEnum.COMMIT.status().equals(status) && isDoCt) {
                    successIdsForCt.add(reportid);
                }
                dealOperationResult(operationResult, String.format(
                    ResManager.loadKDString("%s:只可上报编制完成状态的报表。", "ReportListPlugin_114", "fi-bcm-formplugin", new Object[0]),
                    template.getString("template.name")));
            } else {
                buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNum(),
                    scenarioDy, yearDy, periodDy, currencyDy, getModel().getValue("cslscheme"), isContinue,
                    cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo);
                } else {
                    successIds.add(reportid);
                }
            }
        } else {
            // The cycle table is in the wrong status. It is recorded, and the helper's message is
            // added to the result.
            wrongStatusCycleTableName.add(cycleTableName);
            message = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNum(), scenarioDy,
                yearDy, periodDy, currencyDy, getModel().getValue("cslscheme"), isContinue, cycleTableName);
            dealOperationResult(operationResult, message);
        }
    }

    private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap,
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
        OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap,
        List<DynamicObject> NotSaveTemplate,
        Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult,
        Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
        // Runs only in cycle table view with cycle table status shown. Otherwise the result is
        // left unchanged.
        if (isCycleTablesView() && isShowCTStatus()) {
            // 组装未保存的模板
            Map<Long, List<Long>> notSaveTemplateMap = new HashMap<>(16);
            if (!NotSaveTemplate.isEmpty()) {
                NotSaveTemplate.forEach(dynamicObject -> {
                    long entityId = dynamicObject.getLong("entity.id");
                    if (!notSaveTemplateMap.containsKey(entityId)) {
                        notSaveTemplateMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> list = notSaveTemplateMap.get(entityId);
                    long templateId = dynamicObject.getLong("template.id");
                    list.add(templateId);
                });
            }

            orgCtTemplateResult.entrySet().forEach(entry -> {
                Pair<Object, Object> key = entry.getKey();
                if (pairMap.containsKey(key)) {
                    Long orgId = (Long)key.p1;
                    List<Long> notSaveTemplates = new ArrayList<>(16);
                    if (notSaveTemplateMap.containsKey(orgId)) {
                        notSaveTemplates = notSaveTemplateMap.get(orgId);
                    }
                    Set<Long> templates = pairMap.get(key);
                    Pair<List<Long>, List<Long>> pair = entry.getValue();
                    List<Long> successIds = pair.p1;
                    List<Long> errorIds = pair.p2;

                    List<Long> finalErrorIds = errorIds;
                    StringBuffer errTemplateName = new StringBuffer();
                    List<Long> finalNotSaveTemplates = notSaveTemplates;
                    Pair<List<Long>, List<Long>> finalPair = pair;
                    Pair<List<Long>, List<Long>> pair1 = orgCtCheckTemplateResult.get(key);
                    templates.forEach(id -> {
                        // A template that is neither a success, an error, nor unsaved was filtered
                        // out as not editable for this user. It is named in the error and added to
                        // the check errors.
                        if (!successIds.contains(id) && !finalErrorIds.contains(id)
                            && !finalNotSaveTemplates.contains(id)) {
                            String name = "";
                            if (temNameMap.containsKey(id)) {
                                name = temNameMap.get(id);
                            }
                            errTemplateName.append(name).append(",");
                            if (pair1 != null) {
                                pair1.p2.add(id);
                            }
                        }
                    });
                    // If the pair had no check result, a null value is stored under this key.
                    orgCtCheckTemplateResult.put(key, pair1);
                    if (errTemplateName.length() != 0) {
                        String errCtName = "";
                        if (allCtNameMap.containsKey(key.p2)) {
                            errCtName = allCtNameMap.get(key.p2);
                        }
                        // Tables already listed as having a wrong status get no second message
                        // here. Once this message is added, the table no longer counts in
                        // failCtList.
                        if (!wrongStatusCycleTableName.contains(errCtName)) {
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo
                                .setMessage(String
                                    .format(
                                        ResManager
                                            .loadKDString("%1$s套表下存在你不能编辑的报表[%2$s]，套表操作失败。", "ReportListPlugin_107",
                                                "fi-bcm-formplugin", new Object[0]),
                                        errCtName, errTemplateName));
                            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                            operationResult.addErrorInfo(operateErrorInfo);
                            failCtList.remove(errCtName);
                        }
                    }
                    errorIds = templates.stream().filter(id -> !successIds.contains(id)).collect(Collectors.toList());
                    pair = Pair.onePair(successIds, errorIds);

                }
            });
        }
    }

    /**
     * Returns (base org id, cycle table id) mapped to the templates that belong to that table.
     * Each template must survive the permission, version and view filters and be distributed to
     * that org. Returns an empty map outside cycle table view or when the selected rows yield
     * nothing.
     */
    private Map<Pair<Long, Long>, Set<Long>> preDataForCtView(Set<Long> orgrange, Map<Long, String> temNameMap) {
        Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
        if (isShowCTStatus() && isCycleTablesView()) {
            QFilter filter = new QFilter("id", "in", getSelectedPks());
            BillList billList = getView().getControl("billlistap");
            Map<Long, List<Long>> orgCtMap = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection =
                QueryServiceHelper.query(billList.getEntityType().getName(), "cycletable.id,entity.id", new QFilter[] {
                    filter});
            if (!dynamicObjectCollection.isEmpty()) {
                Set<Long> ctSet = new HashSet<>(16);
                dynamicObjectCollection.forEach(dyo -> {
                    long ctId = dyo.getLong("cycletable.id");
                    ctSet.add(ctId);
                    long entityId = dyo.getLong("entity.id");
                    // Rows are keyed by base member id, so a copied org and its source share one
                    // entry. This matches the org ids used later for the distribution check.
                    entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                    if (!orgCtMap.containsKey(entityId)) {
                        orgCtMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> ctList = orgCtMap.get(entityId);
                    ctList.add(ctId);
                });
                Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(this.getModelId(), isFromReportQuery(), false);
                Map<Long, Set<Long>> disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                // 根据组织集合过滤
                disMaps = delNoOrgMember(disMaps, orgrange);
                Set<Long> tempIds = disMaps.keySet();
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                // Without the F7 ids, rTempIds stays empty, so every org and cycle table pair gets
                // an empty template set.
                if (f7IdMap != null) {
                    Map<Long, Long> source2Right =
                        kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
                            f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), tempIds);
                    List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                    // Versioned template ids for the current model, year and period. Later checks
                    // use these, not the source ids.
                    rTempIds = new HashSet<>(source2Right.values());
                    List<TemplateModel> templateModelList =
                        ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
                    for (TemplateModel templateModel : templateModelList) {
                        // Flagged or FORQUERY templates are dropped. Only the kept templates get a
                        // name in temNameMap, which mergeOperationResult uses in its error text.
                        boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                        if (flag || templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                            rTempIds.remove(templateModel.getId());
                        } else {
                            temNameMap.put(templateModel.getId(), templateModel.getName());
                        }
                    }

                }

                Map<Long, Set<Long>> cycleTablesDetail =
                    CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
                Set<Long> finalRTempIds = rTempIds;
                Map<Long, Set<Long>> finalDisMaps = disMaps;
                orgCtMap.entrySet().forEach(entry -> {
                    Long orgId = entry.getKey();
                    List<Long> value = entry.getValue();
                    cycleTablesDetail.entrySet().forEach(entry1 -> {
                        Long ctId = entry1.getKey();
                        // A pair is created only when this org's selected rows include the cycle
                        // table. The set can still be empty if none of the table's templates are
                        // visible and distributed to the org.
                        if (value.contains(ctId)) {
                            Set<Long> finaTemplates = new HashSet<>(16);
                            Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id))
                                .collect(Collectors.toSet());

                            tempSet.forEach(id -> {
                                // A template stays only if the distribution map lists this org for
                                // it. A template with no distribution entry is skipped.
                                if (finalDisMaps.get(id) != null && finalDisMaps.get(id).contains(orgId)) {
                                    finaTemplates.add(id);
                                }
                            });
                            //base org
                            map.put(Pair.onePair(orgId, ctId), finaTemplates);
                        }
                    });

                });
            }

        }

        return map;
    }

	
	//报表上报：bcm_rptdescription
	private void actionCommitOrCallback(String callBackId, Object[] PKS) {
		FormShowParameter showForm = new FormShowParameter();
		showForm.setFormId("bcm_rptdescription");
		showForm.getOpenStyle().setShowType(ShowType.Modal);
		// 1、设置传参
		Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
		// Only the first selected key is used. The entity, year and period values must parse as
		// longs, or Long.valueOf throws before any form opens.
		Object currency = DimensionUtil.getOrgCurrency((DynamicObject)this.getModel().getValue("currency"),Long.valueOf(data.get("entity")),Long.valueOf(data.get("fyear")),Long.valueOf(data.get("period")));
		data.put("currency", currency.toString());
		// 2、报表状态验证
		boolean isVerifySuccess = checkReportStatus(callBackId, data);
		if (isVerifySuccess) {
			showForm.setCustomParam("data", SerializationUtils.serializeToBase64(data)); // 无法传递对象，需要序列化成string
			showForm.setCloseCallBack(new CloseCallBack(this, callBackId));
			this.getView().showForm(showForm);
		}
	}

	/**
	 * "commit_callback" requires a report that is COMPLETE. Every other callback id is treated as
	 * a call-back and requires COMMIT. On a mismatch it shows a tip and returns false.
	 */
	private boolean checkReportStatus(String callBackId, Map<String, String> data) {
		if ("commit_callback".equals(callBackId)) {
			if (!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。", "ReportListPlugin_39", 
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
		} else {
			if (!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))) {
				this.getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", "ReportListPlugin_43", 
						"fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 上报自动本位币流程提交
	 * @param orgIds
	 */
	private void autoCommitOrgProcess(Set<Long> orgIds) {
		// Runs only when all of these hold: cycle-table view, cycle-table status shown, parameter
		// CM036 on, and not the user-task tab. Otherwise the method does nothing.
		if (isCycleTablesView() && isShowCTStatus() && ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "CM036") && !this.isTabUserTask()) {
			// 获取组织包含的周期表
			Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(this.getModelId(), orgIds);
			Map<Long, Set<Long>> orgCtMapper = new HashMap<>(cycleTablesDisByOrg.size());
			Set<Long> ctSet = new HashSet<>(16);
			//查询所属任务为ONLYREJECT的周期表
			QFilter qFilter = new QFilter("belongtask", "=", CycleTableTaskEnum.ONLYREJECT.getCode());
			qFilter.and("model", "=", this.getModelId());
			HashMap<String, Long> f7ids = this.getF7id(null);
			// The scenario is filtered only when the F7 ids are available. Without them the query
			// covers every scenario of the model.
			if (f7ids != null) {
				qFilter.and("scenario","=", f7ids.get("scenariof7id"));
			}
			List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable",
					new QFilter[] {qFilter}, "number", -1);
			// If the model has no ONLYREJECT cycle tables, no organisation can qualify.
			if(list.isEmpty()) {
				return;
			}
			//组织包含的周期表过滤后赋值
			cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
				if (ctIds == null || ctIds.isEmpty()) {
					return;
				}
				ctIds.forEach(id -> {
					if (list.contains(id)) {
						if (!orgCtMapper.containsKey(orgId)) {
							orgCtMapper.put(orgId, new HashSet<>(16));
						}
						orgCtMapper.get(orgId).add(id);
						ctSet.add(id);
					}
				});
			});
			if (ctSet.isEmpty() || orgCtMapper.isEmpty()) {
				return;
			}
			QFilter statusFilter = new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
			QFilter orgFilter = new QFilter("entity", "in", orgCtMapper.keySet());
			QFilter ctQfilter = new QFilter("cycletable", "in", ctSet);
			//查询数据
			DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport",
					"id,entity.id,cycletable.id", new QFilter[] { this.getFilter(this.getF7id(null)), statusFilter,
							orgFilter, ctQfilter });
			if (objects == null || objects.isEmpty()) {
				return;
			}
			// Every table that already has a COMMIT report is struck from its organisation's set.
			// Whatever remains is still not committed.
			objects.forEach(dyo -> {
				if (orgCtMapper.get(dyo.getLong("entity.id")) != null) {
					orgCtMapper.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
				}
			});
			// An organisation qualifies only when its set is empty. Example: org A has tables
			// {1,2}. With committed rows (A,1) and (A,2) it qualifies. With only (A,1) it is
			// skipped.
			Set<Long> commitOrgs = new HashSet<>(orgIds.size());
			orgCtMapper.forEach((key, value) -> {
				if (value == null || value.isEmpty()) {
					commitOrgs.add(key);
				}
			});
			if (commitOrgs.isEmpty()) {
				return;
			}
			// The ids are read again here. If they are null at this point, the pass stops without
			// committing anything.
			HashMap<String, Long> F7idMap = this.getF7id(null);
			if (F7idMap == null) {
				return;
			}
			Long modelId = F7idMap.get("modelf7id");
			Long scenarioId = F7idMap.get("scenariof7id");
			Long yearId = F7idMap.get("yearf7id");
			Long periodId = F7idMap.get("periodf7id");
			// Member numbers are resolved once, outside the loop, because every organisation
			// shares the same model, scenario, year and period.
			String modelNumber = MemberReader.findModelNumberById(modelId);
			String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
			String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
			String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
			commitOrgs.forEach(orgId -> {
				McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
				String orgNumber = orgNode.getNumber();
				FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
						SimpleItem.newOne(scenarioId, sceneNumber), SimpleItem.newOne(yearId, yearNumber),
						SimpleItem.newOne(periodId, periodNumber));
				List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
				fixedItem.setOrgList(orgList);
				MergeControlService mergeControlService = MergeControlService.getInstance();
				// Organisations whose flow is already submitted are skipped silently.
				if(!mcStatus.getFlow().isSubmit()) {
					// 如果需要合并，执行合并
					if (mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
						MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
						mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
					}
					Map<String, Object> stageConditionMap = new HashMap<String, Object>(16);
					stageConditionMap.put("stepid", null);
					stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportListPlugin_138", "fi-bcm-formplugin"));
					stageConditionMap.put("includeson", "1");
					stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
					stageConditionMap.put("isEc", "EC");
					// Each organisation is committed on its own, and each gets its own success or
					// failure notification.
					ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
					if (!resultBox.isSuccess()) {
						List<MessageInfo> messageList = resultBox.getMessageList();
						List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
						this.getView().showTipNotification(String.format(ResManager.loadKDString(
								"组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程提交失败：[%5$s]", 
								"ReportListPlugin_126", "fi-bcm-formplugin"), orgNode.getName(),
								MemberReader.findFyMemberById(modelNumber, yearId).getName(),
								MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
								MemberReader.findScenaMemberById(modelNumber, scenarioId).getName(),
								String.join(",", errorMsg)));
					} else {
						this.getView().showSuccessNotification(String.format(ResManager.loadKDString(
								"组织[%1$s]在[%2$s]年[%3$s]期[%4$s]情景下的本位币流程已经提交", 
								"ReportListPlugin_99", "fi-bcm-formplugin"), orgNode.getName(),
								MemberReader.findFyMemberById(modelNumber, yearId).getName(),
								MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
								MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
					}
				}
			});
		}
	}

	public void dealOperationResult(OperationResult operationResult, String message) {
		OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
		operateErrorInfo.setMessage(message);
		// The error level is stored as the enum name string.
		operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
		operationResult.addErrorInfo(operateErrorInfo);
	}

	/**
	 * Fills the three caller-supplied maps. When not in cycle-table status view (flag true), the
	 * selected rows only supply template ids. In that case the cycle-table reports are loaded
	 * separately by template, organisation and currency.
	 */
	public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap, Map<Pair<Object, Object>, Long> ctOrgRptStatusMap, Map<Long, Long> entityMap, Map<Long, Pair<Long, String>> orgId2CyDys) {
		QFilter filter = new QFilter("id", "in", this.getSelectedPks());
		BillList billList = (BillList)this.getView().getControl("billlistap");
		boolean flag = !this.isShowCTStatus() || !this.isCycleTablesView();
		String select = "";
		if (flag) {
			select = "template.id";
		} else {
			select = "cycletable,cycletable.id,cycletable.number,cycletable.name,entity.id,template.id,reportstatus,cycletablerpt.id,model.id,scene.id,fyear.id,period.id,currency.id";
		}

		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), select, new QFilter[]{filter});
		List<DynamicObject> objectList = (List)dynamicObjectCollection.stream().collect(Collectors.toList());
		if (flag) {
			Set<Long> templateIds = new HashSet<>(dynamicObjectCollection.size());
			dynamicObjectCollection.forEach((dynamicObject) -> {
				templateIds.add(dynamicObject.getLong("template.id"));
			});


			QFilter templateFilter = new QFilter("report_entry.template.id", "in", templateIds);
			QFilter orgFilter = new QFilter("entity.id", "in", entityMap.values());
			DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
			// EC and DC currencies get no currency filter in the query. Rows are instead kept only
			// when their currency matches the organisation's entry in orgId2CyDys.
			boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
			QFilter currencyfilter;
			if (!isEcCurrency){
				currencyfilter = new QFilter("currency","=",Long.valueOf(currencyF7model.getLong("id")));
			}else {
				// Always-true filter, so the filter array keeps the same shape in both branches.
				currencyfilter = new QFilter("1","=",1);
			}

			DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport", "id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template,currency.id", new QFilter[]{templateFilter,this.getFilter(this.getF7id(null)), orgFilter,currencyfilter});

			objectList.clear();
			// Arrays.asList gives a fixed-size list. It is reassigned below, never added to or
			// removed from.
			objectList = Arrays.asList(objects.clone());
			if (isEcCurrency){
				objectList = objectList.stream().filter(dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1==dyn.getLong("currency.id")).collect(Collectors.toList());
			}

		}

		objectList.forEach((dynamicObject) -> {
			Long ctId = dynamicObject.getLong("cycletable.id");
			// Rows with no cycle table (null or 0) are ignored.
			if (ctId != null && ctId != 0L) {
				Long orgId = dynamicObject.getLong("entity.id");
				if (!flag) {
					// In cycle-table view the row's entity id is translated through entityMap.
					// Elsewhere it is used as it stands.
					orgId = entityMap.get(orgId);
				}

				// Duplicate (organisation, cycle table) pairs keep the last row seen.
				orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
				Set<Long> templateIdSet = this.getSelectTemplateIdSet(ctId.toString());
				// Outside cycle-table view, an empty template selection falls back to the
				// templates in the report's entries.
				if (!this.isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty()) && dynamicObject.getDynamicObjectCollection("report_entry") != null) {
					templateIdSet = new HashSet<>(16);
					for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
						templateIdSet.add(dyo.getLong("template.id"));
					}
				}

				if (!templateIdSet.isEmpty()) {
					for (Long id : templateIdSet) {
						// Maps each (organisation, template) pair to its cycle table. A later row
						// overwrites an earlier one for the same pair.
						ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
					}
				}

			}
		});
	}

	
	/**
	 * 获取选中的行，业务编码、名称
	 */
	public DynamicObject[] getSelectTemplates(boolean isCanNoSelect){
		// The keys come from the last row click (see listRowClick), not from the list's live
		// selection, so actions here act on what was last clicked.
		if(getPageCache().get("PKS") != null){
			// The cached value is the byte-serialized array of primary keys. An empty array counts
			// as no selection.
			Object pks[] = (Object[])ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
			if (pks != null && pks.length != 0){
				QFilter filter = new QFilter("id","in",pks);
				
				BillList billList = (BillList)this.getView().getControl("billlistap");
				DynamicObject[] dynamicObjects = QueryServiceHelper.query(billList.getEntityType().getName(),getSelector(),new QFilter[] {filter},getListEntryOrderBy()).toArray(new DynamicObject[0]);
				List<DynamicObject> objectList = ctTransformReport(dynamicObjects);
				// An empty result means no cycle-table expansion applies, so the rows exactly as
				// selected are returned.
				if(objectList == null || objectList.isEmpty()){
					return dynamicObjects;
				}else{
					List<Long> pkList = new ArrayList<>(objectList.size());
					objectList.forEach(dyo->pkList.add(dyo.getLong("id")));
					// This re-queries with the same selector and ordering so the expanded report
					// rows have the same fields and order as directly selected rows.
					return QueryServiceHelper.query(billList.getEntityType().getName(),getSelector(),new QFilter("id","in", pkList).toArray(),getListEntryOrderBy()).toArray(new DynamicObject[0]);
				}
			}
		}
		// The tip is shown only when the flag is true; with no selection the method returns null
		// in both cases.
		if (isCanNoSelect) {
			getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
		}
		return null;
	}
	
	private List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects){
		List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
		if(dynamicObjects == null || dynamicObjects.length == 0){
			return dynamicObjectList;
		}
		
		// Expansion only happens in the cycle-table view with cycle-table status shown; otherwise
		// the empty list tells the caller to keep the original rows.
		if(isCycleTablesView() && isShowCTStatus()){
			Set<Long> selectTemplateIdSet = new HashSet<>(dynamicObjects.length);
			Set<Long> orgrange = new HashSet<>(dynamicObjects.length);
			// Org ids and template ids are gathered across all selected rows into sets, so
			// duplicates collapse before the reports are built.
			for(DynamicObject dynamicObject:dynamicObjects){
				orgrange.add(dynamicObject.getLong("entity.id"));
				selectTemplateIdSet.addAll(getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")));
			}
			List<DynamicObject> reportList = createReportList(getF7id(null), selectTemplateIdSet, orgrange);
			// No reports for a non-empty selection means the list is out of date, so the user is
			// asked to refresh.
			if(reportList == null || reportList.isEmpty()){
				throw new KDBizException(ResManager.loadKDString("列表数据发生变更，请刷新界面后重试。", "ReportListPlugin_125", "fi-bcm-formplugin", new Object[0]));
			}
			dynamicObjectList = this.updateReportList(reportList,false);
		}else{
			return dynamicObjectList;
		}
		return dynamicObjectList;
	}
	
	private String getSelector(){

		return "id,template.id,template.number,template.name,report.id,report.template.number,model.number,"
								+"model.id,reportstatus,model.reporttype,"
								+ "entity.id,entity.name,entity.number,entity.isleaf,entity.copyfrom,"
								+ "template.isfintemplate,template.isoldtemplate,"
								+ "scene.id,fyear.id,period.id,currency.id,currency.number,checkresult"
								+ ",cycletable,cycletable.id,cycletable.number,cycletable.name,cycletablerpt.id";
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		
		// Description links are handled and cancelled before the data source check, so the
		// description opens even when the OLAP connection fails.
		if("description".equals(args.getFieldName())){
			ShowDescription();
			args.setCancel(true);
			return;
		}
		//检测连接是否成功
		if(!OlapServiceHelper.checkConnection(getModelNum())){
			throw new KDBizException(ResManager.loadKDString("数据源连接失败，请检查体系数据源配置。", "ReportListPlugin_124", "fi-bcm-formplugin", new Object[0]));
		}	
		// A null map means the model, scenario, year or period could not be resolved, so nothing
		// is opened.
		HashMap<String, Long> F7idMap = getF7id(null);
		
		if(F7idMap == null){
			args.setCancel(true);
			return;
		}

			
				openMultTabReportProcessPage(getSelectTemplates(true));
				args.setCancel(true);
			
				BillList billlistap = (BillList) this.getView().getControl("billlistap");
				billlistap.clearSelection();
				HashMap<String, ArrayList<Object>> map = getlogMessageMap();
				Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
				// Year and period are cast straight from the model, so both must be selected here.
				String yearNum = ((DynamicObject) this.getModel().getValue("year"))
						.getString("number");
				String periodNum = ((DynamicObject) this.getModel().getValue("period"))
						.getString("number");
				while(iterator.hasNext()){
					Map.Entry<String, ArrayList<Object>> next = iterator.next();
					ArrayList<Object> value = next.getValue();
					String orgName = (String) value.get(0);
					String number = (String) value.get(1);
					String name = (String) value.get(2);
					// Entries without an org name are skipped, so only rows with a resolved org
					// are logged.
					if(orgName == null){
						continue;
					}
					writeSuccessLog(ResManager.loadKDString("查看", "ReportListPlugin_75", "fi-bcm-formplugin", new Object[0]), 
							String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,查看成功", "ReportListPlugin_76", "fi-bcm-formplugin", new Object[0]), yearNum, periodNum,
									orgName,number,name));
				}

	}

	/**
	 * 查看体系说明
	 */
	private void ShowDescription(){
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_showdescription");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		BillList billList = (BillList)this.getView().getControl("billlistap");
		ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
		// The description is tied to the row under the cursor, which must exist in the entity for
		// reportRecord[0] below.
		formShowParameter.setCustomParam("reportRecordId", currentSelectedRowInfo.getPrimaryKeyValue());
		String entityId = this.getView().getEntityId();
		formShowParameter.setCustomParam("entityId", entityId);

		//货币
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		formShowParameter.setCustomParam("currency", SerializationUtils.serializeToBase64(currency));
		DynamicObject[] reportRecord = BusinessDataServiceHelper.load(new Object[] {currentSelectedRowInfo.getPrimaryKeyValue()}, billList.getEntityType());
		//是否提交
		boolean reportstatus = reportRecord[0].getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
		boolean isSubmit = checkMCStatus();
		formShowParameter.setCustomParam("isCommit", reportstatus || isSubmit);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 获取日志信息
	 * @return
	 */
	private HashMap<String, ArrayList<Object>> getlogMessageMap(){
		//获取当前页面选择的数据行IDS
		ArrayList<Object> selectIdList = new ArrayList<Object>();
		BillList billlistap = (BillList)this.getView().getControl("billlistap");
		ListSelectedRowCollection cos = billlistap.getSelectedRows();
		for (ListSelectedRow listSelectedRow : cos) {
			selectIdList.add(listSelectedRow.getPrimaryKeyValue());
		}	
		DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(),billlistap.getEntityType());
		HashMap<String, ArrayList<Object>> map = new HashMap<String, ArrayList<Object>>();
		for (DynamicObject dynamicObject : load) {
			// List layout: org name, report id, then number and name, plus a "cycletable" marker
			// for cycle-table rows.
			ArrayList<Object> list = new ArrayList<Object>();
			String orgName = dynamicObject.getString("entity.name");
			String orgNum = dynamicObject.getString("entity.number");
			list.add(orgName);
			list.add(dynamicObject.getString("report.id"));
			// In the cycle-table view a zero template id marks a cycle-table row. Any other row is
			// keyed by template, e.g. template 101 and org A01 give "101_A01".
			if(!this.isCycleTablesView() || dynamicObject.getLong("template.id") != 0){
				list.add(dynamicObject.getString("template.number"));
				list.add(dynamicObject.getString("template.name"));
				// Keys repeat for the same template and org, so the HashMap keeps one log entry
				// per pair.
				map.put(dynamicObject.getString("template.id")+"_"+orgNum, list);
			}else{
				list.add(dynamicObject.getString("cycletable.number"));
				list.add(dynamicObject.getString("cycletable.name"));
				list.add("cycletable");
				map.put(dynamicObject.getString("cycletable.id")+"_"+orgNum, list);
				Set<Long> templateIdSet = this.getSelectTemplateIdSet(dynamicObject.getString("cycletable.id"));
				if(templateIdSet == null || templateIdSet.isEmpty()){
					continue;
				}
				// Without the cached cycle-table tree, only the cycle table itself is logged, not
				// its templates.
				TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),"cache_treecycletables");
				if(treeModel != null){
					templateIdSet.forEach(id->{
						ArrayList<Object> objectArrayList = new ArrayList<>(10);
						objectArrayList.add(orgName);
						objectArrayList.add(dynamicObject.getString("report.id"));
						TemplateTreeNode nodeId = (TemplateTreeNode)treeModel.searchByNodeId(Long.toString(id));
						objectArrayList.add(nodeId.getNumber());
						objectArrayList.add(nodeId.getName());
						map.put(nodeId.getId()+"_"+orgNum, objectArrayList);
					});
				}
			}

		}
		return map;
	}
	
	private Map<String,List<String>> getChklogMessageMap(){
        List<Object> selectIdList = new ArrayList<>();
        BillList billlistap = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        //获取当前页面选择的数据行IDS
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }

        String selectFields = "entity.id,entity.name,template.number,template.name,report.id,template.id";
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(),selectFields, new QFilter[]{new QFilter("id","in",selectIdList)});

        // LinkedHashMap keeps query order. Keys are "entityId|templateId", and a repeated pair
        // keeps the last row.
        Map<String,List<String>> map = new LinkedHashMap<>(load.size());

        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<>();
            list.add(dynamicObject.getString("entity.name"));
            list.add(dynamicObject.getString("template.number"));
            list.add(dynamicObject.getString("template.name"));
            list.add(dynamicObject.getString("report.id"));
            map.put(dynamicObject.getString("entity.id")+"|"+dynamicObject.getString("template.id"),list);
        }
        return map;
    }

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		
		openMultTabReportProcessPage(getSelectTemplates(true));
		evt.setCancel(true);	
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		//保存选择的主键
		Object PKS[] = evt.getListSelectedRowCollection().getPrimaryKeyValues();
		this.getPageCache().put("PKS",ObjectSerialUtil.toByteSerialized(PKS));
		BillList billList = (BillList)this.getView().getControl("billlistap");
		Set<Long> ids = ConvertUtil.convertArrayToLong(evt.getListSelectedRowCollection().getPrimaryKeyValues());
		rowClickEvent(billList, ids);
	}

	/**
	 * 行选中后处理
	 * @param billList
	 * @param ids
	 */
	private void rowClickEvent(BillList billList, Set<Long> ids) {
		boolean isContainReadOnlyOrg = false;// 当前选中是否包含只读权限数据
		boolean hasCommit = false;  // 当前选中是否包含表单被提交的数据
		boolean hasPCCommit = false; // 当前选中上级现金流量表被提交的数据
        HashMap<String, Long> F7idMap = getF7id(null);
		if(F7idMap == null){
			return;
		}
		if(!ids.isEmpty()){
			QFilter filter = new QFilter("id","in",ids);
			DynamicObject[] tpls = QueryServiceHelper.query(billList.getEntityType().getName(),"entity.id",new QFilter[] {filter}).toArray(new DynamicObject[0]);
			if(tpls != null && tpls.length > 0){
				for (DynamicObject dy : tpls) {
					// One read-only org is enough to mark the whole selection read-only.
					if (PermEnum.READONLY.getValue() == getOrgMemberPerm(dy.getString("entity.id"))) {
						isContainReadOnlyOrg = true;
						break;
					}
				}
            
				Set<Long> orgIds = new HashSet<>(16);
				for (DynamicObject dy : tpls) {
					orgIds.add(dy.getLong("entity.id"));
				}
				if (F7idMap != null) {
					Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(F7idMap.get("modelf7id"),orgIds,F7idMap.get("scenariof7id"),F7idMap.get("yearf7id"),F7idMap.get("periodf7id"));
                	// 任意一个为boolean true，则hasCommited为true
		    		hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getFlow().isSubmit()) return true;;
						return false;
					}) ;

					hasPCCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
						if(statusEntry.getValue().getPcFlow().isSubmit()) return true;;
						return false;
					}) ;

					DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
					String currencyNum = currencyF7model.getString("number");
					Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(F7idMap.get("modelf7id"),
							orgIds, F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// Only one org's currency is compared. Which org that is follows the set's
					// iteration order, not the selection order.
					String orgCurrencyNum = org_curr.get(orgIds.toArray()[0]).getString("number");

					// 当前货币为DC、EC或组织本位币时，按是否已提交控制按钮
					if ("DC".equals(currencyNum) || "EC".equals(currencyNum) || currencyNum.equals(orgCurrencyNum)) {
						this.getView().setEnable(!hasCommit,
								"baritemap_ok", "baritemap_cancel",
								"baritemap_return", "baritemap_submit",
								"baritemap_checkup", "btn_delete",
								"btn_ybcarried", "btn_copyhis",
								"onekeymerge","btn_report_merge","btn_datacollect");
					}

					// 获取上级的货币
					DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(LongUtil.toLong(orgIds.toArray()[0]), F7idMap.get("yearf7id"), F7idMap.get("periodf7id"));
					// The parent currency check applies only at level 3 or deeper. A parent there
					// without a currency stops the click with an error.
					if (org.getInt("level") >= 3) {
						if (org.get("currency.number") == null) {
							throw new KDBizException("not found org currency");
						}
						String parentCurrencyNum = org.getString("currency.number");
						if (parentCurrencyNum.equals(currencyNum)) {
							// When viewing in the parent's currency, the parent-side submit state
							// governs. btn_datacollect is left as set above.
							this.getView().setEnable(!hasPCCommit,
								"baritemap_ok", "baritemap_cancel",
								"baritemap_return", "baritemap_submit",
								"baritemap_checkup", "btn_delete",
								"btn_ybcarried", "btn_copyhis",
								"onekeymerge","btn_report_merge");
						}
					}
				}
			}
		}
		// After a commit the setEnable calls above stand; otherwise read-only alone decides.
		if(!hasCommit){
			this.setBtnEnable(!isContainReadOnlyOrg);
		}
		//按合并架构过滤选中行的组织，过滤后为空则按钮不可操作
		if(!ids.isEmpty()){
			// Only one selected row is checked against the merge structure.
			Optional<Long> orgId = ids.stream().findFirst();
			if (orgId.isPresent()) {
				QFilter filter = new QFilter("id", "=", orgId.get());
		    	DynamicObject tpl = QueryServiceHelper.queryOne(billList.getEntityType().getName(),"entity.id",new QFilter[] {filter});
		    	// If the row no longer exists, the button state set above is kept.
		    	if(tpl == null){
		    		return;
		    	}
		    	if (!hasCommit && !isContainReadOnlyOrg) {
					DynamicObjectCollection orgTree = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,isleaf,copyfrom,longNumber,bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate, namechangerds.namerds,namechangerds.nameeffdate,namechangerds.nameexpdate", new QFBuilder().add("id", "=", tpl.getLong("entity.id")).toArray());
			       	FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), ((DynamicObject)getModel().getValue("scenario")).getLong("id"), ((DynamicObject)getModel().getValue("year")).getString("number"), ((DynamicObject)getModel().getValue("period")).getLong("id"));
			    	EntityVersioningUtil.filterOrgsByMergeStruct(param, orgTree);
		    		// An org filtered out of the merge structure for this scenario, year and
		    		// period disables the buttons.
		    		this.setBtnEnable(orgTree.isEmpty()?false:true);
				}
			}
		}
	}

	@Override
	public void refreshList(){
		refreshBillList(getF7id(null));
	}

	private void checkmodel(){
		checkmodel(true);
	}

	/**
	 * 校验体系、情景、财年、期间及组织是否已选择
	 */
	private void checkmodel(boolean needOrg){
		// Checks run in order model, scenario, year, period, org, and the first one missing
		// throws.
		String modelid = this.getPageCache().get("KEY_MODEL_ID");
		if(StringUtils.isEmpty(modelid)){
			throw new KDBizException(ResManager.loadKDString("请先选择体系。", "ReportListPlugin_77", "fi-bcm-formplugin", new Object[0]));
		}
		
		IDataModel dataModel = this.getModel();
		
    	Object scenceDyn = dataModel.getValue("scenario");
    	if (scenceDyn == null) {
    		throw new KDBizException(ResManager.loadKDString("请选择情景。", "ReportListPlugin_78", "fi-bcm-formplugin", new Object[0]));
		}
    	Object yearDyn = dataModel.getValue("year");
    	if (yearDyn == null) {
    		throw new KDBizException(ResManager.loadKDString("请选择财年。", "ReportListPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
    	Object periodDyn = dataModel.getValue("period");
    	if (periodDyn == null) {
    		throw new KDBizException(ResManager.loadKDString("请选择期间。", "ReportListPlugin_80", "fi-bcm-formplugin", new Object[0]));
		}
    	if(needOrg){
    		if (getSelectedEntity() == null) {
    			throw new KDBizException(ResManager.loadKDString("请选择组织。", "ReportListPlugin_81", "fi-bcm-formplugin", new Object[0]));
    		}
    	}
	}

}
