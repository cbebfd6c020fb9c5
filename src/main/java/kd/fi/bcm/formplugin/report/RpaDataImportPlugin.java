/*
 * Backs a form where a user uploads an Excel workbook, picks an import scheme, reviews one grid
 * row per matched template or float area, and starts a realtime background job that imports the
 * data. Opening the form fills the scheme combo with the Excel-sourced schemes assigned to the
 * form's entity and still valid for its year and period. An upload stores the file, records it as
 * an attachment and caches its path under the page-cache key "urls". refreshEntryEntity then
 * rebuilds the grid from the workbook's sheet names and the selected scheme's sheet mappings.
 * Importing validates the grid, saves the row settings per user and scheme so "last scheme" can
 * restore them, dispatches the job and reports its result when the progress form closes. The
 * page-cache keys "urls", "filename" and "lastScheme" are the state shared between these event
 * handlers.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * RPA数据导入插件
 */
public class RpaDataImportPlugin extends SpreadBasePlugin implements UploadListener
{
	/**
	 * Key of the entry grid holding one row per template, or per float area of a template;
	 * rebuild, restore, save and float-config checks all read or write this grid.
	 */
	private static final String CTL_IMPORTINFO = "importinfo";
	protected static final String NUMBER = "number";
	protected static final String MODEL = "model";
	/**
	 * Field key of the scheme combo, whose item values are scheme ids as strings; a change to it
	 * reaches propertyChanged, which normally rebuilds the grid.
	 */
	protected static final String SCHEME_NAME_COMBOITEM = "schemename";

	/**
	 * Registers click handling for four buttons and upload handling on the attachment panel so
	 * afterUpload and afterRemove are called; click acts on only two of those button keys.
	 */
	@Override
	public void initialize()
	{
		// 添加按钮监听
		addClickListeners("btn_supload", "btn_lastscheme", "btn_import", "btn_resetfile");
		// 添加上传控件监听
		AttachmentPanel ap = (AttachmentPanel) this.getView().getControl("attachment");
		ap.addUploadListener(this);
	}

	/**
	 * The grid refresh runs first and clears the rows when no file path or no scheme is set;
	 * loading the schemes afterwards may preselect one, and that selection rebuilds the rows
	 * through propertyChanged.
	 */
	@Override
	public void afterCreateNewData(EventObject e)
	{
		// 刷新模板信息
		refreshEntryEntity();
		// 刷新方案信息
		loadSchemeComboItem((Long) this.getFormCustomParam("modelId"));
	}

	/**
	 * 加载方案字段的下拉框数据
	 *
	 * @param modelId 模型ID
	 */
	private void loadSchemeComboItem(Long modelId)
	{
		// 获取方案来源
		DynamicObject excelSource = QueryServiceHelper.queryOne("bcm_isproduct", "id",
				new QFilter[] { new QFilter("number", QCP.equals, "EXCEL") });
		// The entity's number decides which scheme assignments apply to this form, so the entity
		// is loaded before any assignment is examined.
		Long entityId = (Long) this.getFormCustomParam("entityId");
		DynamicObject org = BusinessDataServiceHelper.loadSingle(entityId, "bcm_entitymembertree", "number");
		// Without the Excel source record no scheme can qualify, so the combo items are left
		// untouched.
		if (excelSource == null)
		{
			return;
		}
		long id = excelSource.getLong("id");
		// Candidates are the schemes of this model whose source is the Excel product and whose
		// status is "1".
		DynamicObjectCollection schemeList = QueryServiceHelper.query("bcm_isscheme",
				"id,number,name,versionnumber",
				new QFilter[] { new QFilter("model", QCP.equals, modelId), new QFilter("issrc", QCP.equals, id),
						new QFilter("status", QCP.equals, "1") });
		List<Long> schemeIds = schemeList.stream().map(scheme -> scheme.getLong("id")).collect(Collectors.toList());
		// Ordering by scheme and then applytype descending processes each scheme's rows with
		// values such as "1" before rows with "0", so a matching "0" row is applied after the rows
		// that add the scheme.
		DynamicObjectCollection entityAssign = QueryServiceHelper.query("bcm_isschemeassignentity",
				"entity.id,entity.number,range,scheme,property,propertyvalue.id,propertyvalue.number,applytype",
				new QFilter[] { new QFilter("model", QCP.equals, modelId),
						new QFilter("scheme", QCP.in, schemeIds) }, "scheme,applytype desc");
		// Lookup from scheme id to its row, used to fill the result map when an assignment adds a
		// scheme.
		Map<Long, DynamicObject> schemeMap = schemeList.stream()
				.collect(Collectors.toMap(scheme -> scheme.getLong("id"), scheme -> scheme));
		Map<Long, DynamicObject> schemeResultMap = new HashMap<>(16);
		// Each assignment expands its member range into entity numbers; it affects the result only
		// when that range contains the form's entity number.
		for (DynamicObject dynObj : entityAssign)
		{
			Set<String> entityNums = new HashSet<>(10);
			boolean isCustom = false;
			Long mId;
			String mnumber;
			// A row with no entity is a property-based assignment, so the property value member is
			// passed instead and flagged as custom for MembRangeItem.
			if (dynObj.get("entity.number") == null)
			{
				isCustom = true;
				mId = dynObj.getLong("propertyvalue.id");
				mnumber = dynObj.getString("propertyvalue.number");
			}
			else
			{
				mId = dynObj.getLong("entity.id");
				mnumber = dynObj.getString("entity.number");
			}
			// The range code is parsed as an int, so a non-numeric value throws
			// NumberFormatException; matchItems feeds every member in range to the callback.
			new MembRangeItem("bcm_entitymembertree", mId, mnumber, Integer.parseInt(dynObj.getString("range")), isCustom,
					modelId).matchItems(item -> entityNums.add(item.number));
			String applytype = dynObj.getString("applytype");
			if (entityNums.contains(org.getString("number")))
			{
				Long schemeId = dynObj.getLong("scheme");
				// applytype "0" removes the scheme and any other value adds it. Example: scheme 7
				// has a "1" row and a "0" row, both covering the entity; the sort applies the "1"
				// row first, then the "0" row removes 7, so it is not offered.
				if ("0".equals(applytype))
				{
					schemeResultMap.remove(schemeId);
				}
				else
				{
					schemeResultMap.put(schemeId, schemeMap.get(schemeId));
				}
			}
		}

		// 获取最终的有效方案ID
		Set<Long> schemeIdSet = new HashSet<>(schemeResultMap.size());
		// The copy of the ids goes to filterSchemeByDate with the form's period and year; the
		// combo loop below offers only ids still contained in the set after that call.
		schemeIdSet.addAll(schemeResultMap.keySet());
		IntegrationUtil.filterSchemeByDate(modelId,
				(String) this.getFormCustomParam("periodNum"), (String) this.getFormCustomParam("yearNum"),
				schemeIdSet);
		// 将有效的方案设置到下拉框中
		List<ComboItem> comboItems = new ArrayList<>(schemeResultMap.size());
		for (Map.Entry<Long, DynamicObject> entry : schemeResultMap.entrySet())
		{
			if (schemeIdSet.contains(entry.getKey()))
			{
				ComboItem comboItem = new ComboItem();
				DynamicObject dynObj = entry.getValue();
				// Caption is number, name and version joined by dashes, for example
				// "S01-Sales-V2"; the item value is the id in text form.
				comboItem
						.setCaption(new LocaleString(dynObj.get("number") + "-" + dynObj.get("name") + "-V" + dynObj.get("versionnumber")));
				comboItem.setValue(dynObj.get("id").toString());
				comboItems.add(comboItem);
			}
		}
		ComboEdit comboEdit = this.getControl(SCHEME_NAME_COMBOITEM);
		comboEdit.setComboItems(comboItems);
		// The size check counts the entity-matched schemes left after the date filter. When exactly
		// one remains, it is preselected, and that selection fires propertyChanged, which rebuilds
		// the entry rows.
		if (schemeIdSet.size() == 1)
		{
			// The size check above means this loop sets the value exactly once.
			Iterator<Long> it = schemeIdSet.iterator();
			while (it.hasNext())
			{
				this.getModel().setValue(SCHEME_NAME_COMBOITEM, it.next());
			}
		}
	}

	/**
	 * 刷新模板数据
	 */
	private void refreshEntryEntity()
	{
		// The grid is emptied on every path, so it only holds rows when both a cached file path
		// and a selected scheme exist.
		IDataModel model = this.getModel();
		String url = getPageCache().get("urls");
		if (StringUtils.isEmpty(url))
		{
			model.deleteEntryData(CTL_IMPORTINFO);
			return;
		}
		String scheme = (String) this.getModel().getValue(SCHEME_NAME_COMBOITEM);
		if (StringUtils.isEmpty(scheme))
		{
			model.deleteEntryData(CTL_IMPORTINFO);
			return;
		}
		model.deleteEntryData(CTL_IMPORTINFO);

		// The combo value is text, so it is converted to a Long id before the sheet-mapping
		// lookup.
		Long schemeId = LongUtil.toLong(scheme);
		DynamicObject[] templates = getTemplateIdsBySheet(url, schemeId);
		if (templates == null || templates.length == 0)
		{
			return;
		}
		// Two passes over the templates: the first counts rows so batchCreateNewEntryRow can
		// create them at once, and the second fills them by a running index; both passes must
		// yield the same count or values land on the wrong rows.
		String rptData = null;
		SpreadManager spread = null;
		int index = 0;
		Map<String, List<String>> areaMap = null;
		for (DynamicObject template : templates)
		{
			rptData = template.getString("rptdata");
			spread = JsonSerializerUtil.toSpreadManager(rptData);
			areaMap = CellMappingHandle.getFloatArea(spread);
			// A template without float areas takes one row and a template with N float areas takes
			// N rows. Example: template A without float areas and template B with two give 3 rows:
			// A, B area 1, B area 2.
			List<String> areaRangeList = areaMap.get("float");
			if (areaRangeList == null || areaRangeList.isEmpty())
			{
				index++;
			}
			else
			{
				for (int i = 0; i < areaRangeList.size(); i++)
				{
					index++;
				}
			}
		}
		this.getModel().batchCreateNewEntryRow(CTL_IMPORTINFO, index);
		int count = 0;
		for (DynamicObject template : templates)
		{
			rptData = template.getString("rptdata");
			spread = JsonSerializerUtil.toSpreadManager(rptData);
			areaMap = CellMappingHandle.getFloatArea(spread);
			List<String> areaRangeList = areaMap.get("float");
			if (areaRangeList == null || areaRangeList.isEmpty())
			{
				// Rows for templates without float areas get no floatareanum; getFloatConfig
				// treats only rows whose floatareanum reads as nonzero as float rows.
				model.setValue("templatename", template.get("name"), count);
				model.setValue("templatenum", template.get("number"), count);
				model.setValue("templateid", template.getLong("id"), count);
				count++;
			}
			else
			{
				for (int i = 0; i < areaRangeList.size(); i++)
				{
					model.setValue("templatename", template.get("name"), count);
					model.setValue("templatenum", template.get("number"), count);
					model.setValue("templateid", template.getLong("id"), count);
					// The visible caption numbers areas from 1, and floatareanum stores the same
					// number for matching and saving.
					model.setValue("floatarea", String.format(ResManager.loadKDString("第%s浮动区域",
							"RpaDataImportPlugin_1", "fi-bcm-formplugin", new Object[0]), i + 1), count);
					model.setValue("floatareanum", i + 1, count);
					count++;
				}
			}
		}
		// After a rebuild the restore flag is set to false, so a later scheme change rebuilds
		// normally unless getLastScheme sets it again.
		getPageCache().put("lastScheme", Boolean.FALSE.toString());
	}

	/**
	 * 获取单元格sheet匹配的模板信息
	 *
	 * @param url      文件路径
	 * @param schemeId 导入方案id
	 * @return 模板数据
	 */
	private DynamicObject[] getTemplateIdsBySheet(String url, Long schemeId)
	{
		// The workbook is opened only to read sheet names; the format is chosen by the path
		// suffix, and a path ending in neither suffix leaves the name list empty.
		FileService service = FileServiceFactory.getAttachmentFileService();
		try (InputStream inputStream = service.getInputStream(url))
		{
			// 读取文件中所有的Sheet名
			ArrayList<String> sheetNames = new ArrayList<>();
			if (url.endsWith("xls"))
			{
				HSSFWorkbook wb = new HSSFWorkbook(inputStream);
				for (int i = 0; i < wb.getNumberOfSheets(); i++)
				{
					sheetNames.add(wb.getSheetAt(i).getSheetName());
				}
			}
			else if (url.endsWith("xlsx"))
			{
				XSSFWorkbook wb = new XSSFWorkbook(inputStream);
				for (int i = 0; i < wb.getNumberOfSheets(); i++)
				{
					sheetNames.add(wb.getSheetAt(i).getSheetName());
				}
			}
			// Only mappings of this scheme whose sheet name occurs in the file and whose mapping
			// status, effect status and isfloat flag are all "1" are returned.
			QFBuilder qfSheet = new QFBuilder("scheme", QCP.equals, schemeId);
			qfSheet.add("sheetname", QCP.in, sheetNames);
			qfSheet.add("mappingstatus", QCP.equals, "1");
			qfSheet.add("effectstatus", QCP.equals, "1");
			qfSheet.add("isfloat", QCP.equals, "1");
			DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping",
					"sheetname,template.id,template.name,template.number,template.rptdata", qfSheet.toArray());
			// One template object per mapping row, in query order; no de-duplication is done, so a
			// template mapped from two sheets appears twice.
			DynamicObject[] tempaltes = new DynamicObject[dyns.size()];
			int index = 0;
			for (DynamicObject dyn : dyns)
			{
				// New bcm_templateentity objects serve only to carry id, number, name and report
				// data to the callers; they are never saved here.
				DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
				template.set("id", dyn.get("template.id"));
				template.set("number", dyn.get("template.number"));
				template.set("name", dyn.get("template.name"));
				template.set("rptdata", dyn.get("template.rptdata"));
				tempaltes[index] = template;
				index++;
			}
			return tempaltes;
		}
		catch (Exception e)
		{
			// Every failure, including stream errors, is logged and rethrown as KDBizException:
			// the POI size-limit case and the wrong-container case get their own messages, and all
			// others get a generic bad-file message.
			log.error(e);
			if (e instanceof RecordFormatException)
			{
				throw new KDBizException(String.format(ResManager.loadKDString("读取文件超过org.apache.poi的100,000,000个数组限制,请更换上传的文件后重试。",
						"ISSchemeSheetMappingListPlugin_31", "fi-bcm-formplugin", new Object[0])));
			}
			if (e instanceof OfficeXmlFileException)
			{
				throw new KDBizException(ResManager.loadKDString("文件格式异常，非原始.xlsx或者.xls，请更换上传的文件后重试。",
						"ISSchemeSheetMappingListPlugin_33", "fi-bcm-formplugin", new Object[0]));
			}
			throw new KDBizException(ResManager.loadKDString("文件格式异常，请更换上传的文件后重试。",
					"ISSchemeSheetMappingListPlugin_34", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 上传附件
	 */
	@Override
	public void afterUpload(UploadEvent evt)
	{
		// The user's earlier uploads under this bill type are removed first, so the new file
		// replaces them.
		removeUploadFile();
		List<Object> urls = new ArrayList<>(10);
		Collections.addAll(urls, evt.getUrls());
		// Only the first uploaded file is used for the path, name and attachment record.
		LinkedHashMap<String, Object> url1map = (LinkedHashMap<String, Object>) evt.getUrls()[0];
		String url = url1map.get("url").toString();
		String filename = url1map.get("name").toString();
		// The current time in milliseconds serves as the record key linking the stored temp file
		// with its attachment row.
		Long pkId = System.currentTimeMillis();
		String fbilltype = "bcm_isscheme_excell";
		String urlstr = AttachmentServiceHelper.saveTempToFileService(url, "bcm", fbilltype, pkId, filename);
		saveAttachment(url1map, pkId.toString(), urlstr);

		// Paths that do not end with an Excel suffix are resolved through the file-service
		// extension, since getTemplateIdsBySheet picks the workbook type from the suffix.
		if (!urlstr.endsWith(".xls") && !urlstr.endsWith(".xlsx"))
		{
			urlstr = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(urlstr);
		}
		// "urls" is the key that refresh, import and last-scheme restore all check, so it is
		// cached before the grid is rebuilt.
		getPageCache().put("urls", urlstr);
		getPageCache().put("filename", filename);
		refreshEntryEntity();
	}

	/**
	 * 保存附件
	 *
	 * @param url1map 附件信息Map
	 * @param pkId    主键ID
	 * @param urlstr  url
	 */
	private void saveAttachment(LinkedHashMap<String, Object> url1map, String pkId, String urlstr)
	{
		// Attachment row under the same bill type and creator that removeUploadFile later queries;
		// fInterID and fnumber are the two values it passes to the remove call.
		DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
		String fbilltype = "bcm_isscheme_excell";
		dynObj.set("fBillType", fbilltype);
		dynObj.set("fnumber", url1map.get("uid"));
		dynObj.set("fInterID", pkId);
		dynObj.set("fFileId", urlstr);
		dynObj.set("fAttachmentName", url1map.get("name"));
		dynObj.set("fExtName", url1map.get("type"));
		dynObj.set("fAttachmentSize", url1map.get("size"));
		dynObj.set("FBillStatus", "A");

		dynObj.set("fCreateMen_Id", Long.valueOf(getUserId()));
		dynObj.set("fCreateTime", url1map.get("createdate"));
		dynObj.set("fModifyMen_Id", Long.valueOf(getUserId()));
		dynObj.set("fModifyTime", url1map.get("lastModified"));
		dynObj.set("fattachmentpanel", "attachmentpanelap");
		SaveServiceHelper.save(new DynamicObject[] { dynObj });
	}

	/**
	 * Clearing the path makes the refresh drop all rows and makes import and restore show the
	 * upload-first tip.
	 */
	@Override
	public void afterRemove(UploadEvent evt)
	{
		getPageCache().put("urls", null);
		refreshEntryEntity();
	}

	@Override
	public void click(EventObject evt)
	{
		// Button keys are compared case-insensitively; other buttons fall through with no action.
		String eventKey = ((Control) evt.getSource()).getKey();
		if ("btn_import".equalsIgnoreCase(eventKey))
		{
			importData();
		}
		else if ("btn_lastscheme".equalsIgnoreCase(eventKey))
		{
			getLastScheme();
		}
	}

	/**
	 * 一键加载选择的方案配置信息
	 */
	private void getLastScheme()
	{
		// Restores grid settings that savesexcelimport stored for this user and model, keyed by
		// scheme.
		Long modelId = (Long) this.getFormCustomParam("modelId");
		String url = getPageCache().get("urls");
		Long userId = LongUtil.toLong(RequestContext.get().getUserId());
		if (StringUtils.isBlank(url))
		{
			this.getView().showTipNotification(ResManager.loadKDString("请上传数据文件后操作。",
					"RpaDataImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		QFilter qf = new QFilter("modelid", QCP.equals, modelId);
		qf.and("creatorid", QCP.equals, userId);
		Long fschemeid = LongUtil.toLong(this.getModel().getValue(SCHEME_NAME_COMBOITEM));
		// With no scheme chosen, the scheme of this user's most recently created saved config row
		// is taken.
		if (fschemeid == 0)
		{
			DynamicObjectCollection schemeids = QueryServiceHelper.query("bcm_isexcelimport_config",
					"id,schemeid,dataunit", qf.toArray(), "createdate desc");
			if (schemeids == null || schemeids.isEmpty())
			{
				this.getView().showTipNotification(
						ResManager.loadKDString("当前没有可供选择的方案", "RpaDataImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			fschemeid = schemeids.get(0).getLong("schemeid");
			qf.and("schemeid", QCP.equals, fschemeid);
		}
		else
		{
			qf.and("schemeid", QCP.equals, fschemeid);
		}
		// Config rows come back in seqnum order, the order the grid rows had when they were saved.
		DynamicObject[] isexcelimports = BusinessDataServiceHelper.load("bcm_isexcelimport_config",
				"modelid,templateid,floatarea,startline,endline,seqnum,schemeid,dataunit", qf.toArray(), "seqnum");
		if (isexcelimports.length == 0)
		{
			this.getView().showTipNotification(
					ResManager.loadKDString("当前没有可供选择的方案", "RpaDataImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The data unit comes from the first config row; savesexcelimport writes the same unit to
		// every row of a scheme.
		this.getModel().setValue("dataunit", isexcelimports[0].getString("dataunit"));

		// 获取方案分配的数据主体
		DynamicObjectCollection entityAssign = QueryServiceHelper.query("bcm_isschemeassignentity",
				"entity.id,entity.number,range,scheme,property,propertyvalue.id,propertyvalue.number", new QFilter[] {
						new QFilter("model", QCP.equals, modelId), new QFilter("scheme", QCP.equals, fschemeid) });
		// Re-checks the scheme's assignment to the form's entity by member id; unlike
		// loadSchemeComboItem this pass does not read applytype.
		Set<Long> entityIds = new HashSet<>(10);
		for (DynamicObject dynObj : entityAssign)
		{
			boolean isCustom = false;
			Long mId;
			String mnumber;
			if (dynObj.get("entity.number") == null)
			{
				isCustom = true;
				mId = dynObj.getLong("propertyvalue.id");
				mnumber = dynObj.getString("propertyvalue.number");
			}
			else
			{
				mId = dynObj.getLong("entity.id");
				mnumber = dynObj.getString("entity.number");
			}
			new MembRangeItem("bcm_entitymembertree", mId, mnumber, Integer.parseInt(dynObj.getString("range")),
					isCustom, modelId).matchItems(item -> entityIds.add(LongUtil.toLong(item.id)));
		}

		// The custom parameter is looked up directly in a set of Long ids, so a match needs the
		// entity id to be passed as a Long.
		if (!entityIds.contains(getFormCustomParam("entityId")))
		{
			this.getView().showTipNotification(
					ResManager.loadKDString("当前没有可供选择的方案", "RpaDataImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		Map<Long, DynamicObject> lastSchemeMap = Arrays.stream(isexcelimports).collect(Collectors.toMap(isexcell -> isexcell.getLong("id"), isexcell -> isexcell));
		List<DynamicObject> resultlist = new ArrayList<>(10);
		// Templates come from the current file's sheet names, so only saved rows whose template
		// the current file still maps are kept.
		DynamicObject[] templates = getTemplateIdsBySheet(url, fschemeid);
		for (DynamicObject dyo : templates)
		{
			Long templateId = dyo.getLong("id");
			for(Map.Entry<Long, DynamicObject> entry : lastSchemeMap.entrySet())
			{
				DynamicObject excellImportDyo = entry.getValue();
				if (excellImportDyo.get("templateid.id") != null && excellImportDyo.get("templateid.id").equals(templateId))
				{
					resultlist.add(entry.getValue());
				}
			}
		}
		// When the combo is empty, setting the scheme here reaches propertyChanged without the
		// flag and rebuilds the grid from the current file before the saved values are applied.
		if (!resultlist.isEmpty() && LongUtil.toLong(this.getModel().getValue(SCHEME_NAME_COMBOITEM)) == 0)
		{
			this.getModel().setValue(SCHEME_NAME_COMBOITEM, fschemeid.toString());
		}
		// Rows are paired by template id and float area number. Example: a row with template 5 and
		// area 2 takes the saved row with template 5 and float area 2, and its start and end
		// lines.
		DynamicObjectCollection importinfos = this.getModel().getEntryEntity(CTL_IMPORTINFO);
		if (importinfos != null)
		{
			for (DynamicObject importInfo : importinfos)
			{
				// When no saved row matched, a tip is shown and restoring stops; an empty grid
				// skips this loop and shows no tip.
				if(!resultlist.isEmpty())
				{
					for (DynamicObject dyn : resultlist)
					{
						if (importInfo.getLong("templateid") == dyn.getLong("templateid.id")
								&& importInfo.getInt("floatareanum") == dyn.getInt("floatarea"))
						{
							// seq is 1-based while setValue takes a 0-based row index.
							int index = importInfo.getInt("seq") - 1;
							// Line ranges are written only for float-area configs; rows for
							// templates without float areas get just their template fields.
							if (dyn.getInt("floatarea") != 0)
							{
								this.getModel().setValue("floatarea", String.format(ResManager.loadKDString("第%s浮动区域", "RpaDataImportPlugin_1", "fi-bcm-formplugin", new Object[0]), dyn.getInt("floatarea")), index);
								this.getModel().setValue("startline", dyn.get("startline"), index);
								this.getModel().setValue("endline", dyn.get("endline"), index);
								this.getModel().setValue("floatareanum", dyn.getInt("floatarea"), index);
							}
							this.getModel().setValue("templatenum", dyn.get("templateid.number"), index);
							this.getModel().setValue("templateid", dyn.get("templateid.id"), index);
							this.getModel().setValue("templatename", dyn.get("templateid.name"), index);
						}
					}
				}
				else
				{
					this.getView().showTipNotification(
							ResManager.loadKDString("当前没有可供选择的方案", "RpaDataImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
					return;
				}
			}
			// The flag has to be set before the scheme value changes. propertyChanged sees it,
			// skips the rebuild, and so keeps the rows just restored. An unchanged scheme fires no
			// change, so the flag is set only when the value changes.
			if (!fschemeid.toString().equals(this.getModel().getValue(SCHEME_NAME_COMBOITEM)))
			{
				getPageCache().put("lastScheme", Boolean.TRUE.toString());
				this.getModel().setValue(SCHEME_NAME_COMBOITEM, fschemeid.toString());
			}
		}
	}

	/**
	 * 调起导入模板记录的集成任务
	 */
	private void importData()
	{
		// Three guards run first, then buildImportParam validates the float rows and returns null
		// after showing its own tip.
		String url = getPageCache().get("urls");
		if (StringUtils.isBlank(url))
		{
			this.getView().showTipNotification(ResManager.loadKDString("请上传数据文件后操作。",
					"RpaDataImportPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String scheme = (String) this.getModel().getValue(SCHEME_NAME_COMBOITEM);
		if (StringUtils.isBlank(scheme))
		{
			this.getView().showTipNotification(ResManager.loadKDString("请选择导入方案。",
					"RpaDataImportPlugin_3", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		String dataunit = (String) this.getModel().getValue("dataunit");
		if (StringUtils.isBlank(dataunit))
		{
			this.getView().showTipNotification(ResManager.loadKDString("请选择导入金额单位。", "RpaDataImportPlugin_10", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		Map<String, Object> importParam = buildImportParam(url);
		if (importParam == null)
		{
			return;
		}

		// Row settings are saved before dispatch, so a restore works even when the job later
		// fails.
		savesexcelimport();
		// The task receives one context map in a list under the "ctx" key.
		List<Map<String, Object>> ctxs = new ArrayList<>(1);
		ctxs.add(importParam);

		Map<String, Object> param = new HashMap<>(2);
		param.put("ctx", ctxs);

		dispatchImport(param);
		// The operation log is written right after dispatch, without waiting for the job result.
		OperationLogUtil.writeOperationLog(ResManager.loadKDString("导入","RpaDataImportPlugin_13","fi-bcm-formplugin",new Object[0]),
				ResManager.loadKDString("执行导入","RpaDataImportPlugin_14","fi-bcm-formplugin",new Object[0]), this.getModelId(), "bcm_rpadataimport");
	}

	/**
	 * 删除当前用户之前上传的文件
	 */
	private void removeUploadFile()
	{
		// Each matching attachment is removed through the attachment service by its key and
		// number, then a filtered delete clears any bos_attachment rows still left for this user
		// and bill type.
		String fbilltype = "bcm_isscheme_excell";
		DynamicObjectCollection dynObj = QueryServiceHelper.query("bos_attachment", "fnumber,fInterID",
				new QFilter[] { new QFilter("fbilltype", QCP.equals, fbilltype),
						new QFilter("fCreateMen_Id", QCP.equals, Long.valueOf(getUserId())) });
		if (dynObj != null && !dynObj.isEmpty())
		{
			for (DynamicObject obj : dynObj)
			{
				AttachmentServiceHelper.remove(fbilltype, obj.getString("fInterID"), obj.getString("fnumber"));
			}
		}
		QFilter attachFilter = new QFilter("fCreateMen_Id", QCP.equals, Long.valueOf(getUserId())).and("fBillType", QCP.equals, fbilltype);
		DeleteServiceHelper.delete("bos_attachment", new QFilter[] { attachFilter });
	}

	/**
	 * 组织集成需要的参数
	 *
	 * @param url 文件路径
	 */
	private Map<String, Object> buildImportParam(String url)
	{
		// Dimension ids and numbers come from form custom parameters and are paired; a parameter
		// of another type fails the cast with ClassCastException.
		Map<String, Object> param = new HashMap<>(16);
		Long modelId = (Long) this.getFormCustomParam("modelId");
		String modelNum = (String) this.getFormCustomParam("modelNum");
		Long scenarioId = (Long) this.getFormCustomParam("scenarioId");
		String scenarioNum = (String) this.getFormCustomParam("scenarioNum");
		Long yearId = (Long) this.getFormCustomParam("yearId");
		String yearNum = (String) this.getFormCustomParam("yearNum");
		Long periodId = (Long) this.getFormCustomParam("periodId");
		String periodNum = (String) this.getFormCustomParam("periodNum");
		Long currencyId = (Long) this.getFormCustomParam("currencyId");
		String currencyNum = (String) this.getFormCustomParam("currencyNum");
		Long entityId = (Long) this.getFormCustomParam("entityId");
		String entityNum = (String) this.getFormCustomParam("entityNum");
		Map<Long, String> all4Import = JSON.parseObject((String) this.getFormCustomParam("all4Import"), HashMap.class);
		Long fschemeid = LongUtil.toLong(this.getModel().getValue(SCHEME_NAME_COMBOITEM));
		String dataunit = (String) this.getModel().getValue("dataunit");
		Pair<Long, String> model = Pair.onePair(modelId, modelNum);
		Pair<Long, String> org = Pair.onePair(entityId, entityNum);
		Pair<Long, String> scene = Pair.onePair(scenarioId, scenarioNum);
		Pair<Long, String> year = Pair.onePair(yearId, yearNum);
		Pair<Long, String> period = Pair.onePair(periodId, periodNum);
		Pair<Long, String> currency = Pair.onePair(currencyId, currencyNum);
		// Float settings are validated before anything else is put in the map; null means a tip
		// was shown and no job is started.
		Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = getFloatConfig();
		if (floatConfig == null)
		{
			return null;
		}
		param.put("model", model);
		param.put("org", org);
		param.put("scene", scene);
		param.put("year", year);
		param.put("period", period);
		param.put("currency", currency);
		param.put("floatConfig", floatConfig);
		param.put("all4Import", all4Import);
		param.put("scheme", fschemeid);
		param.put("dataunit", dataunit);
		param.put("url", url);
		param.put("userId", LongUtil.toLong(getUserId()));
		return param;
	}

	/**
	 * 派发集成任务
	 *
	 * @param param 集成参数
	 */
	private void dispatchImport(Map<String, Object> param)
	{
		// Realtime job in the CM application with a random id; the task class named below performs
		// the import.
		JobInfo job = new JobInfo();
		job.setAppId(ApplicationTypeEnum.CM.appnum);
		job.setJobType(JobType.REALTIME);
		job.setName(ResManager.loadKDString("任务执行进度", "RpaDataImportPlugin_11", "fi-bcm-formplugin",
				new Object[0]));
		job.setNumber("JobRPARptImport");
		job.setId(UUID.randomUUID().toString());
		job.setTaskClassname("kd.fi.bcm.formplugin.report.excelrptimport.RpaExcelRptImportTask");
		job.setParams(param);
		// Closing the progress form calls closedCallBack with this action id, which routes the
		// result to taskCallBack.
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobForm.dispatch(job, getView(), closeCallBack);
	}

	/**
	 * 获取集成返回的结果
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt)
	{
		// The base plugin handles its own callbacks first; only "taskcloseback" is handled here.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId)
		{
		case "taskcloseback":
			taskCallBack(evt.getReturnData());
			break;
		default:
			break;
		}
	}

	/**
	 * 集成接收参数回调
	 *
	 * @param returnData 集成返回的结果
	 */
	private void taskCallBack(Object returnData)
	{
		// Results are read from the serialized TaskInfo under "taskinfo", and only ended tasks
		// produce a message.
		if (returnData == null)
		{
			return;
		}
		if (returnData instanceof Map)
		{
			Map<String, Object> result = (Map<String, Object>) returnData;
			if (result.containsKey("taskinfo"))
			{
				String taskInfoStr = (String) result.get("taskinfo");
				if (StringUtils.isNotBlank(taskInfoStr))
				{
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					if (taskInfo.isTaskEnd())
					{
						String data = taskInfo.getData();
						JSONObject jsonObject = JSONObject.parseObject(data);
						// errorMsg takes priority over failRpts; when neither key is present
						// nothing is shown.
						if (jsonObject.containsKey("errorMsg"))
						{
							String errorMsg = (String) jsonObject.get("errorMsg");
							this.getView().showErrorNotification(errorMsg);
							return;
						}
						else if (jsonObject.containsKey("failRpts"))
						{
							List<Map<String, Object>> failRpts = (List<Map<String, Object>>) jsonObject.get("failRpts");
							// Success needs every failure entry to be empty, and an empty list
							// counts as success because noneMatch is true on an empty stream.
							if (failRpts.stream().noneMatch(r -> r.size() > 0))
							{
								this.getView()
										.showSuccessNotification(ResManager.loadKDString("导入成功。",
												"RpaDataImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
							}
							else
							{
								this.getView().showTipNotification(ResManager.loadKDString(
										"导入完成，存在导入失败情况，详情请查看日志。【集成取数--采集日志】",
										"RpaDataImportPlugin_6", "fi-bcm-formplugin", new Object[0]));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 保存方案的导入配置信息
	 */
	private void savesexcelimport()
	{
		// Replaces this user's saved config for the model and scheme: the old rows are deleted,
		// then one row per grid row is inserted.
		DynamicObjectCollection importinfos = this.getModel().getEntryEntity(CTL_IMPORTINFO);
		Long modelid = (Long) this.getFormCustomParam("modelId");
		Long fschemeid = LongUtil.toLong(this.getModel().getValue(SCHEME_NAME_COMBOITEM));
		// importData has already checked that the data unit is not blank, so the text form is a
		// real value here.
		String dataunit = String.valueOf(this.getModel().getValue("dataunit"));
		Long userId = LongUtil.toLong(RequestContext.get().getUserId());
		QFilter qf = new QFilter("modelid", QCP.equals, modelid);
		qf.and("schemeid", QCP.equals, fschemeid);
		qf.and("creatorid", QCP.equals, userId);
		// With an empty grid the old rows are still deleted and nothing is inserted.
		DeleteServiceHelper.delete("bcm_isexcelimport_config", qf.toArray());
		List<DynamicObject> list = new ArrayList<>(10);
		if (importinfos != null)
		{
			for (DynamicObject importInfo : importinfos)
			{
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_isexcelimport_config");
				dynamicObject.set("modelid", modelid);
				dynamicObject.set("templateid", importInfo.getLong("templateid"));
				dynamicObject.set("schemeid", fschemeid);
				dynamicObject.set("dataunit", dataunit);
				dynamicObject.set("floatarea", importInfo.get("floatareanum"));
				dynamicObject.set("startline", importInfo.get("startline"));
				dynamicObject.set("endline", importInfo.get("endline"));
				dynamicObject.set("seqnum", importInfo.get("seq"));
				dynamicObject.set("creatorid", userId);
				dynamicObject.set("modifierid", userId);
				dynamicObject.set("modifiydate", getCurrentSysTime());
				dynamicObject.set("createdate", getCurrentSysTime());
				list.add(dynamicObject);
			}
		}

		// The saved floatarea is the grid's area number and seqnum is its 1-based seq, the two
		// values getLastScheme matches and orders by.
		SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
	}

	/**
	 * 获取浮动区域的配置信息
	 *
	 * @return 浮动区域的配置信息
	 */
	private Map<String, Map<Integer, Pair<Integer, Integer>>> getFloatConfig()
	{
		// Builds template number to area number to 0-based start and end line; a first pass
		// decides per template, from area 1 alone, whether lines are entered, and a second pass
		// checks and collects every area.
		Map<String, Map<Integer, Pair<Integer, Integer>>> map = new HashMap<>(10);
		DynamicObjectCollection importinfos = this.getModel().getEntryEntity(CTL_IMPORTINFO);
		Map<Long, Boolean> floatTemplate = new HashMap<>(16);
		if (importinfos != null)
		{
			for (DynamicObject importInfo : importinfos)
			{
				// Only rows whose floatareanum reads as nonzero are float rows; other rows never
				// enter the map.
				if (importInfo.getInt("floatareanum") != 0)
				{
					int floatareanum = importInfo.getInt("floatareanum");
					Long templateId = importInfo.getLong("templateid");
					int startline = importInfo.getInt("startline");
					int endline = importInfo.getInt("endline");
					// Area 1 decides: both lines zero marks the template as not split, both set
					// with start not after end marks it split, and a single line set shows a tip
					// and aborts.
					if (floatareanum == 1)
					{
						if (startline == 0 && endline == 0)
						{
							floatTemplate.put(templateId, false);
						}
						else if (startline != 0 && endline != 0)
						{
							if (startline > endline)
							{
								this.getView().showTipNotification(String.format(
										ResManager.loadKDString("%1$s开始行必须小于或等于结束行。",
												"RpaDataImportPlugin_9", "fi-bcm-formplugin", new Object[0]),
										importInfo.getString("templatename")));
								return null;
							}
							floatTemplate.put(templateId, true);
						}
						else
						{
							this.getView().showTipNotification(String.format(
									ResManager.loadKDString("%1$s浮动区域开始行结束行填写不完整。",
											"RpaDataImportPlugin_8", "fi-bcm-formplugin", new Object[0]),
									importInfo.getString("templatename")));
							return null;
						}
					}
				}
			}
			for (DynamicObject importInfo : importinfos)
			{
				if (importInfo.getInt("floatareanum") != 0)
				{
					String templateNum = importInfo.getString("templatenum");
					Long templateId = importInfo.getLong("templateid");
					int startline = importInfo.getInt("startline");
					int endline = importInfo.getInt("endline");
					int floatareanum = importInfo.getInt("floatareanum");
					// Templates whose area 1 is not in the grid are absent from floatTemplate and
					// are skipped.
					if (floatTemplate.containsKey(templateId))
					{
						if (floatTemplate.get(templateId))
						{
							if (startline != 0 && endline != 0)
							{
								if (startline > endline)
								{
									this.getView().showTipNotification(String.format(
											ResManager.loadKDString("%1$s开始行必须小于或等于结束行。",
													"RpaDataImportPlugin_9", "fi-bcm-formplugin", new Object[0]),
											importInfo.getString("templatename")));
									return null;
								}
								// Users enter 1-based line numbers, while the pair stores 0-based
								// ones.
								Pair<Integer, Integer> floatLine = Pair.onePair(startline - 1, endline - 1);
								if (map.containsKey(templateNum))
								{
									map.get(templateNum).put(floatareanum, floatLine);
								}
								else
								{
									Map<Integer, Pair<Integer, Integer>> importinfoMap = new HashMap<>(10);
									importinfoMap.put(floatareanum, floatLine);
									map.put(templateNum, importinfoMap);
								}
							}
							else
							{
								this.getView().showTipNotification(String.format(
										ResManager.loadKDString("%1$s浮动区域开始行结束行填写不完整。",
												"RpaDataImportPlugin_8", "fi-bcm-formplugin", new Object[0]),
										importInfo.getString("templatename")));
								return null;
							}
						}
						else
						{
							// On a template whose area 1 has no lines, entering lines on another
							// area aborts with a tip asking to fill in the lines.
							if (startline != 0 || endline != 0)
							{
								this.getView().showTipNotification(String.format(
										ResManager.loadKDString("%1$s浮动区域请填写开始行结束行再导入。",
												"RpaDataImportPlugin_12", "fi-bcm-formplugin", new Object[0]),
										importInfo.getString("templatename")));
								return null;
							}
						}
					}
				}
			}
		}
		// Empty when there are no float rows or no template was marked as split.
		return map;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		// The base handler runs first; only the scheme combo is handled here.
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (SCHEME_NAME_COMBOITEM.equals(key))
		{
			String lastScheme = getPageCache().get("lastScheme");
			// A true flag is consumed once, so only the change made by getLastScheme skips the
			// rebuild and the next change rebuilds again.
			if (StringUtils.isNotEmpty(lastScheme) && Boolean.parseBoolean(lastScheme))
			{
				getPageCache().remove("lastScheme");
				return;
			}
			refreshEntryEntity();
		}
	}
}
