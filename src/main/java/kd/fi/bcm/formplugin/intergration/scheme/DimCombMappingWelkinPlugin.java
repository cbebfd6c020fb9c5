/*
 * Edits combination mappings for an integration scheme: each grid row pairs members of up to ten
 * source dimensions with members of up to ten target dimensions. On new data, the scheme's
 * dimension mappings decide which srcdim/tagdim columns show. The source dimension list, the
 * target dimension list and the target-to-source column map are cached as JSON in the page cache,
 * and the handlers read them back from there. Picker results fill a visible cell and its hidden id
 * and number fields. Saving writes a new bcm_dimcombwelkin header with per-member
 * bcm_srcdimmembentry records and removes older headers; Excel export and import share one
 * template layout.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.upload.UploadOption;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriter;
import kd.bos.web.actions.export.ExportWriterFormat;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 集成方案 --> 组合映射  Welkin
 */
@SuppressWarnings("all")
@Deprecated
public class DimCombMappingWelkinPlugin extends AbstractBaseFormPlugin implements UploadListener{
	/**
	 * Header field keys. srcsys, tagsys and schemenumber are filled from the selected scheme
	 * object and then disabled, so only scheme and model drive what the grid shows.
	 */
	private static final String ctl_model = "model";
	private static final String ctl_srcsys = "srcsys";
	private static final String ctl_tagsys = "tagsys";
	/**
	 * Holds the scheme object itself; its id, number, source and target data system names and
	 * target system id are read from it in many places, so most handlers need a scheme to be set.
	 */
	private static final String ctl_scheme = "scheme";
	private static final String ctl_schemenumber = "schemenumber";
	/* 实体分录 */
	private static final String ctl_entryentity = "entryentity";
	/* 科目关系 */
	private static final String ctl_relation = "relation";
	/* 修改人 */
	private static final String ctl_modifier = "modifier";
	/* 修改时间 */
	private static final String ctl_modifytime = "modifytime";
	/* 加减   0: + ， 1: - */
	private static final String ctl_plusminus = "plusminus";
	/* 分组 */
	private static final String ctl_group = "group";
	/* 是否浮动  1-是， 0-否 */
	private static final String ctl_isfloat = "isfloat";
	/* 浮动项 */
	private static final String ctl_floatitem = "floatitem";
	/* 文本罗列字段 */
	private static final String ctl_textspread = "textspread";
	
	/**
	 * Matched both as a toolbar item key in itemClick and as a click listener key.
	 */
	private static final String btn_save = "btn_save";
	/* 新增分录行 */
	private static final String btn_addgroup = "newentry";
	/**
	 * Operation key that afterDoOperation treats as adding a row inside the current group: it
	 * appends one more row and copies the last row's group number into it.
	 */
	private static final String btn_addgroup_inner = "donothing";
	/* 插入分录行 */
	private static final String btn_insertgroup = "insertentry";
	/* 删除分录行 */
	private static final String btn_deleterow = "deleteentry";
	
	/* 源维度缓存key */
	private static final String CACHE_SRCDIM_COLL = "srcdim_obj_coll";
	/* 目标维度缓存key */
	private static final String CACHE_TAGDIM_COLL = "tagdim_obj_coll";
	/* 目标维度列对应源维度列 缓存key */
	private static final String CACHE_SRCTAG_COLNUMBER = "srctag_colnumber";
	/* 多选弹窗返回参数 key*/
	private static final String CLOSE_CALL_BACK_MULTIF7 = "multif7";
	
	/**
	 * Page-cache key for the current scheme id as a string. It is set on new data and on scheme
	 * change, and read back when saving and when finding older headers to delete.
	 */
	private static final String CACHE_SCHEME_ID = "scheme_id";
	
	/* 源成员字段 */
	private static final String[] PRESET_SRCDIMFIELDS = new String[]{
			"srcdim1", "srcdim2", "srcdim3", "srcdim4", "srcdim5", "srcdim6", "srcdim7", 
			"srcdim8", "srcdim9", "srcdim10"};
	/* 目标成员字段 */
	private static final String[] PRESET_TAGDIMFIELDS = new String[]{
			"tagdim1", "tagdim2", "tagdim3", "tagdim4", "tagdim5", "tagdim6", "tagdim7", 
			"tagdim8", "tagdim9", "tagdim10"};
	/* 源维度列隐藏字段 */
	private static final String[] PRESET_SRCDIM_X_ID = new String[]{
			"srcdimid1", "srcdimid2", "srcdimid3", "srcdimid4", "srcdimid5", "srcdimid6", "srcdimid7", 
			"srcdimid8", "srcdimid9", "srcdimid10"};
	/**
	 * Index i of every PRESET_ array refers to grid column number i+1, so loops pair
	 * PRESET_SRCDIMFIELDS[i] with PRESET_SRCDIM_X_ID[i] and PRESET_SRCDIM_X_NUMBER[i]. The arrays
	 * must stay aligned and of equal length.
	 */
	private static final String[] PRESET_SRCDIM_X_NUMBER = new String[]{
			"srcdimnumber1", "srcdimnumber2", "srcdimnumber3", "srcdimnumber4", "srcdimnumber5", "srcdimnumber6", "srcdimnumber7", 
			"srcdimnumber8", "srcdimnumber9", "srcdimnumber10"};
	/* 目标维度列隐藏字段 */
	private static final String[] PRESET_TAGDIM_X_ID = new String[]{
			"tagdimid1", "tagdimid2", "tagdimid3", "tagdimid4", "tagdimid5", "tagdimid6", "tagdimid7", 
			"tagdimid8", "tagdimid9", "tagdimid10"};
	/**
	 * A target column's hidden id field holds one member id and its number field that member's
	 * number. A generated id with a number ending in DefaultAll marks the pseudo member that
	 * stands for a whole-dimension mapping.
	 */
	private static final String[] PRESET_TAGDIM_X_NUMBER = new String[]{
			"tagdimnumber1", "tagdimnumber2", "tagdimnumber3", "tagdimnumber4", "tagdimnumber5", "tagdimnumber6", "tagdimnumber7", 
			"tagdimnumber8", "tagdimnumber9", "tagdimnumber10"};
	
	/**
	 * Passed to the multi-select form as a custom parameter carrying this class's name.
	 */
	private static final String PARENT_CLASS_NAME = "parentClassName";

	@Override
	public void initialize() {
		super.initialize();
	}
	
	
	/**
	 * Every source and target member column gets a click listener so click() can open the pickers.
	 * The upload listener on imgupload delivers finished uploads to upload().
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		for(String dim : PRESET_SRCDIMFIELDS) {
			this.addClickListeners(dim);
		}
		for(String dim : PRESET_TAGDIMFIELDS) {
			this.addClickListeners(dim);
		}
		this.addClickListeners(btn_save);
		Image imgupload = (Image)this.getControl("imgupload");
		this.addClickListeners("imgupload");
		imgupload.addUploadListener(this);
	}
	
	/**
	 * Acts only on target member columns and runs in two passes, keyed on the page-cache flag
	 * "fuzzy". When the show parameter has a close callback and the flag is not "true", the
	 * default F7 is cancelled and the single-member picker opens instead; the flag is then reset
	 * to "false". Without a callback, the flag is set to "true" and, if it was not already, the
	 * list is limited to members of the dimension derived from the row's select field.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		
		BasedataEdit bs = (BasedataEdit) e.getSource();
		
		// 如果参数存在close回调地址，则代表打开成员选择，逻辑无需进入
		String fuzzy = getPageCache().get("fuzzy");
		String key = bs.getKey();
		List<String> tagdims = Lists.newArrayList(PRESET_TAGDIMFIELDS);
		if(tagdims.contains(key)){
			// A close callback on the show parameter separates the member-selection opening from
			// the fuzzy list search.
			if(e.getFormShowParameter().getCloseCallBack() != null){
				if(!"true".equals(fuzzy)){
					e.setCancel(true);
					showSingleF7(key, SingleF7TypeEnum.COMMON);
				}
				getPageCache().put("fuzzy", "false");
				return;
			}
			
			// Set before the list filter is built, so a second pass during the same search skips
			// the filter work.
			getPageCache().put("fuzzy", "true");
			if(!"true".equals(fuzzy)){
				EntryGrid eg = this.getControl(ctl_entryentity);
				DynamicObject obj = this.getModel().getEntryRowEntity(ctl_entryentity, eg.getSelectRows()[0]);
				
				QFilter filter = null;
				String tagField = null;
				String selectKey = getSelectKey(key);
				tagField = obj.getString(selectKey);
				
				// The select field value is cut between its fourth character and the last
				// "membertree". For example, "bcm_accountmembertree" gives "account", which the
				// default branch below turns into "Account".
				String dimNumber = tagField.substring(4, tagField.lastIndexOf("membertree"));
				
				// Four short names whose dimension number is not the capitalised short name are
				// mapped explicitly, e.g. "fy" to "Year"; any other name only gets its first
				// letter upper-cased.
				switch (dimNumber) {
				case "fy":
					dimNumber = "Year";
					break;
				case "ic":
					dimNumber = "InternalCompany";
					break;
				case "scene":
					dimNumber = "Scenario";
					break;
				case "changetype":
					dimNumber = "ChangeType";
					break;
				default:
					dimNumber = Character.toUpperCase(dimNumber.charAt(0)) + dimNumber.substring(1);
					break;
				}
				
				
				// The dimension is looked up by model and number; its id becomes the list filter
				// below.
				QFilter modelFilter = new QFilter("model", "=", this.getModelId());
				QFilter numberFilter = new QFilter("number", "=", dimNumber);
				DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{modelFilter, numberFilter});
				
				if(filter == null){
					filter = new QFilter("dimension", "=", dimObj.get("id"));
				}
				
				// The cast assumes the F7 opens as a list view. The new ListFilterParameter
				// replaces the list filter so only the derived dimension's members are offered.
				ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
				List<QFilter> qFilters=new ArrayList<QFilter>();
				qFilters.add(filter);
				ListFilterParameter listFilterParameter=new ListFilterParameter(qFilters,(String) null);
				showParameter.setListFilterParameter(listFilterParameter);
			}
		}
	}
	
	/**
	 * Routes cell clicks. imgupload opens the upload dialog. A source column opens the
	 * multi-select picker over model dimension members, and a target column opens it over target
	 * data system members. The clicked key is cached as click_column so closedCallBack knows which
	 * column to fill.
	 */
	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		// 导入
		if(source.getKey().equals("imgupload")){
			dataInport();
			return;
		}else if(Arrays.asList(PRESET_SRCDIMFIELDS).contains(source.getKey())){
			//选择
			// 设置点击的字段，选择成功之后，根据这个字段，返回值
			getPageCache().put("click_column", source.getKey());
			// Column number is the digits after the six-character prefix, so "srcdim3" gives 3 and
			// list index 2.
			int srcColumnIndex = Integer.parseInt(source.getKey().substring(6));
			// The cached list is deserialised from JSON, so its elements are read through Map
			// casts rather than as records.
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
			//业务实体的entitynumber 用来获取业务类型
			String entityNumber = ((Map<?, ?>)srcdimObjectList.get(srcColumnIndex-1)).get("membermodel").toString();
            //业务类型number
            String srcdimbasedataNumber = ((Map<?, ?>)srcdimObjectList.get(srcColumnIndex-1)).get("number").toString();
            // The membermodel entity number, dimension number, name and id all come from the
            // cached source dimension at this column.
            String entityName = ((Map<?, ?>)srcdimObjectList.get(srcColumnIndex-1)).get("name").toString();
            String entityId = ((Map<?, ?>)srcdimObjectList.get(srcColumnIndex-1)).get("id").toString();
            // Only the account member tree allows picking several members; every other source
            // dimension is single-select.
            String isMulti = "false";
            // 科目维度支持多选
            if("bcm_accountmembertree".equals(entityNumber)){
            	isMulti = "true";
            }
            // The member list is restricted to this dimension in the cached model, excluding
            // storage type 3 and the members numbered CurrentYear and LastYear. The filter array
            // is byte-serialised to a string because it travels as a form custom parameter.
            String model=getPageCache().get("KEY_MODEL_ID");
            //所有跨维度映射的F7取模型下可用成员
            QFilter[] filters = new QFilter[]{new QFilter("model", "=", Long.valueOf(model)),new QFilter("dimension","=",Long.valueOf(entityId)),new QFilter("storagetype", "!=", "3"),new QFilter("number", "!=", "CurrentYear"),new QFilter("number", "!=", "LastYear")};
            // 目标系统对应的全局映射成员
            // 如果当前列中存在全部维映射的成员
            Set<Integer> findTagColumnsBySrc = this.findTagColumnsBySrc(srcColumnIndex - 1 + "");
            @SuppressWarnings("unchecked")
			List<DynamicObject> tagdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_TAGDIM_COLL), List.class);
            boolean isExistMembmapping = false;
            // Stops at the first fed target column that already has a record in
            // bcm_dimmembermapping for this model and scheme.
            for (int tagColumn : findTagColumnsBySrc) {
            	Long tagEntityId = LongUtil.toLong(((Map<?, ?>)tagdimObjectList.get(tagColumn - 1)).get("id"));
            	isExistMembmapping = setGlobleMappingMember("tagdim", tagEntityId);
            	if(isExistMembmapping){
            		break;
            	}
			}
            StringBuilder specialMem = new StringBuilder();
            if(isExistMembmapping){
            	// When such a mapping exists, the picker is also offered a pseudo member encoded
            	// as "generatedId#<dimension number>DefaultAll#<dimension name>". The "DefaultAll"
            	// suffix is what propertyChanged later recognises.
            	specialMem.append(GlobalIdUtil.genGlobalLongId()).append('#').append(srcdimbasedataNumber).append("DefaultAll").append('#').append(entityName);
            }
            // The column digits, e.g. "3", tell the picker which column was clicked.
            String columnKey = source.getKey().substring(6);
            openMultiSelectF7(columnKey, entityNumber, srcdimbasedataNumber, entityName, entityId, isExistMembmapping, isMulti, ObjectSerialUtil.toByteSerialized(filters), specialMem.toString());
		}else if(Arrays.asList(PRESET_TAGDIMFIELDS).contains(source.getKey())){
			//目标维度选择F7
			// 设置点击的字段，选择成功之后，根据这个字段，返回值
			getPageCache().put("click_column", source.getKey());
			// Same column-number rule as for source columns: "tagdim2" gives 2 and list index 1.
			int tagColumnIndex = Integer.parseInt(source.getKey().substring(6));
			
			@SuppressWarnings("unchecked")
			List<DynamicObject> tagdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_TAGDIM_COLL), List.class);
			@SuppressWarnings("unchecked")
			List<Map<?, ?>> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
			@SuppressWarnings("unchecked")
			Map<String, String> srctagMap = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCTAG_COLNUMBER), Map.class);
			// Checks whether this target dimension already has a member mapping in the current
			// scheme; if so, a pseudo member is offered below.
			boolean isExistMembmapping = setGlobleMappingMember("tagdim", LongUtil.toLong(((Map<?, ?>)tagdimObjectList.get(tagColumnIndex-1)).get("id")));
			//业务实体的entitynumber 用来获取业务类型 ds_account ds_asstact 有换算
			String entityNumber = ((Map<?, ?>)tagdimObjectList.get(tagColumnIndex-1)).get("entitynumber").toString();
            //业务类型number
            String srcdimbasedataNumber = ((Map<?, ?>)tagdimObjectList.get(tagColumnIndex-1)).get("number").toString();
            //业务类型Name
            String entityName = ((Map<?, ?>)tagdimObjectList.get(tagColumnIndex-1)).get("name").toString();
            //业务类型Id
            String entityId = ((Map<?, ?>)tagdimObjectList.get(tagColumnIndex-1)).get("id").toString();
            // 替换为对应的源表
            if("ds_account".equals(entityNumber)){
            	entityId = ((Map<?, ?>)tagdimObjectList.get(tagColumnIndex-1)).get("tracenumber").toString();
            }else if("ds_asstact".equals(entityNumber)){
            	entityId = ((Map<?, ?>)tagdimObjectList.get(tagColumnIndex-1)).get("number").toString();
            }
            // For ds_account and ds_asstact, the value passed as typeId and used in the filters is
            // replaced: ds_account uses the trace number, and ds_asstact uses the dimension
            // number.
            QFilter[] filters = null;
            // All target member lists are limited to the scheme's target data system; accounts are
            // further limited by account table and assistant items by group number.
            Long srcSysId = getTargetSrcId();
            if("ds_asstact".equals(entityNumber)){
            	filters = new QFilter[]{new QFilter("ssid", "=", srcSysId) ,new QFilter("groupnumber","=", entityId)};
            }else if("ds_account".equals(entityNumber)){
            	filters = new QFilter[]{new QFilter("ssid", "=", srcSysId), new QFilter("accounttable","=",entityId)};
            }else{
            	filters = new QFilter[]{new QFilter("ssid", "=", srcSysId)};
            }
            
            StringBuilder specialMem = new StringBuilder();
            if(isExistMembmapping){
            	// The cached map goes from one-based target column to one-based source column,
            	// both as strings. For example, entry "2"->"1" takes the source name at list index
            	// 0. The pseudo member's name joins the source and target dimension names with a
            	// localized mapping suffix.
            	String srcdimEntityName = (String) srcdimObjectList.get(Integer.parseInt(srctagMap.get("" + tagColumnIndex)) - 1).get("name");
            	specialMem.append(GlobalIdUtil.genGlobalLongId()).append('#').append(srcdimbasedataNumber).append("DefaultAll").append('#').append(srcdimEntityName).append(entityName).append(ResManager.loadKDString("映射", "DimCombMappingWelkinPlugin_39", "fi-bcm-formplugin"));
            }
            // Target pickers always run single-select, whatever the dimension.
            String colField = source.getKey().substring(6);
            openMultiSelectF7(colField, entityNumber, srcdimbasedataNumber, entityName, entityId, isExistMembmapping, "false", ObjectSerialUtil.toByteSerialized(filters), specialMem.toString());
		}else if("imgupload".equals(source.getKey())){
			dataInport();
		}
	}
	
	/**
	 * 获取目标系统id
	 * @return id
	 */
	protected Long getTargetSrcId() {
		// Requires a scheme to be selected; the id is read through the scheme's targetdatasys
		// reference.
		Long srcSysId=((DynamicObject)this.getModel().getValue("scheme")).getLong("targetdatasys.id");
		return srcSysId;
	}
	/**
	 * 打开多选弹窗
	 */
	private void openMultiSelectF7(String fieldKey, String entityNumber, String srcdimbasedataNumber,
			String entityName, String id, boolean isExistMembmapping, String isMulti, String filters, String specialMem) {
		// The result comes back to closedCallBack under the multif7 action id. A grid row must be
		// selected, because that row's relation is passed along.
		Map<String, Object> openParameter=new HashMap<String, Object>();
		openParameter.put("formId", "bcm_multiselect_f7");
		FormShowParameter formShowParameter=FormShowParameter.createFormShowParameter(openParameter);
		EntryGrid eg=this.getControl(ctl_entryentity);
		// Only the first selected row is used; with no selection this index lookup fails.
		int selectIndex = eg.getSelectRows()[0];
		formShowParameter.setStatus(OperationStatus.EDIT);
		Long srcSysId=((DynamicObject)this.getModel().getValue("scheme")).getLong("targetdatasys.id");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(entityName);
		formShowParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("entitynumber", entityNumber);
		formShowParameter.setCustomParam("schemeSrcSysId", srcSysId);
		formShowParameter.setCustomParam("typeId", id);
		formShowParameter.setCustomParam("globle_mapping_member", isExistMembmapping);
		formShowParameter.setCustomParam("entityName", entityName);
		formShowParameter.setCustomParam("ismulti", isMulti);
		formShowParameter.setCustomParam("srcdimbasedataNumber", srcdimbasedataNumber);
		// Passes the relation code of the selected row to the picker.
		formShowParameter.setCustomParam("relation", this.getModel().getValue(ctl_relation, selectIndex));
		formShowParameter.setCustomParam(PARENT_CLASS_NAME, this.getClass().getName());
		formShowParameter.setCustomParam("filters", filters);
		formShowParameter.setCustomParam("specialMem", specialMem);
		// The callback id must match CLOSE_CALL_BACK_MULTIF7, or closedCallBack ignores the
		// result.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_MULTIF7));
		this.getView().showForm(formShowParameter);
	}


	/**
	 * Despite its name, this method only queries. It returns true when bcm_dimmembermapping has at
	 * least one record for the cached model, the current scheme and the given id in the field
	 * named by dim.
	 */
	private boolean setGlobleMappingMember(String dim, Long id) {
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
		QFilter schemeIdFilter = new QFilter("scheme", "=", ((DynamicObject)this.getModel().getValue(ctl_scheme)).getLong("id"));
		QFilter srddimIdFilter = new QFilter(dim, "=", id);
		DynamicObjectCollection membMappingColl = QueryServiceHelper.query("bcm_dimmembermapping", "id, entryentity.id", 
				new QFilter[] {modelFilter, schemeIdFilter, srddimIdFilter});
		if(membMappingColl.size() == 0){
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case btn_save:
			// Validation stops the save on the first invalid row, having already shown a tip.
			DynamicObjectCollection dycoll = this.getModel().getEntryEntity(ctl_entryentity);
			if(!this.dimcombEntrySaveValidator(dycoll)) {
				return;
			}
			// Each save creates a brand-new header with a fresh id instead of updating the old
			// one; older headers for the same model and scheme are deleted afterwards by modify
			// time.
			DynamicObject dimmemberDynObj = BusinessDataServiceHelper.newDynamicObject("bcm_dimcombwelkin");
			long id = GlobalIdUtil.genGlobalLongId();
			dimmemberDynObj.set("id", id);
			dimmemberDynObj.set("model", this.getPageCache().get("KEY_MODEL_ID"));
			dimmemberDynObj.set("scheme", this.getPageCache().get(CACHE_SCHEME_ID));
			
			dimmemberDynObj.set(ctl_modifier, Long.valueOf(RequestContext.get().getUserId()));
			dimmemberDynObj.set(ctl_modifytime, TimeServiceHelper.now());
			
			// This collection is used only for its element type. Entry rows are built here and
			// saved separately below, not added to it.
			DynamicObjectCollection entryObjColl = dimmemberDynObj.getDynamicObjectCollection(ctl_entryentity);
			entryObjColl.clear();
			
			DynamicObjectCollection dcs = this.getModel().getEntryEntity(ctl_entryentity);
			@SuppressWarnings("unchecked")
			List<?> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
			@SuppressWarnings("unchecked")
			List<?> tagdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_TAGDIM_COLL), List.class);
			List<DynamicObject> entryWaitSave = new ArrayList<>();
			List<DynamicObject> mulEntryObjWaitSave = new ArrayList<>();
			if(dcs.size() > 0) {
				// One id per grid row is generated up front, so child records can point at their
				// entry row through dimmembentry before anything is saved.
				long[] entryIds = GlobalIdUtil.genGlobalLongIds(dcs.size());
				for(int rowIndex = 0; rowIndex < dcs.size(); rowIndex++) {
					DynamicObject entryObj = new DynamicObject(entryObjColl.getDynamicObjectType());
					entryObj.set("id", entryIds[rowIndex]);
					entryObj.set("seq", (rowIndex + 1));
					entryObj.set("relation", dcs.get(rowIndex).getString(ctl_relation));
					entryObj.set("plusminus", dcs.get(rowIndex).getString(ctl_plusminus));
					entryObj.set("group", dcs.get(rowIndex).getString(ctl_group));
					entryObj.set(ctl_isfloat, dcs.get(rowIndex).getString(ctl_isfloat));
					entryObj.set(ctl_floatitem, dcs.get(rowIndex).get(ctl_floatitem));
					entryObj.set(ctl_textspread, dcs.get(rowIndex).get(ctl_textspread));
					
					entryObj.set("fid", id);
					
					// Each source column stores only a flag: 1 when both hidden id and number are
					// filled, else 0. fillDataToPage rebuilds only columns flagged 1; the member
					// ids themselves live in bcm_srcdimmembentry.
					for(int i = 0; i < PRESET_SRCDIM_X_ID.length; i++) {
						if(this.getModel().getValue(PRESET_SRCDIM_X_ID[i], rowIndex) != null && !StringUtils.isEmpty(this.getModel().getValue(PRESET_SRCDIM_X_NUMBER[i], rowIndex).toString().trim())) {
							entryObj.set(PRESET_SRCDIMFIELDS[i], 1);
						}else{
							entryObj.set(PRESET_SRCDIMFIELDS[i], 0);
						}
					}
					// Target columns store the member id itself, or 0 when the hidden id or number
					// is blank.
					for(int i = 0; i < PRESET_TAGDIM_X_ID.length; i++) {
						if(!StringUtils.isEmpty(this.getModel().getValue(PRESET_TAGDIM_X_ID[i], rowIndex).toString().trim()) && !StringUtils.isEmpty(this.getModel().getValue(PRESET_TAGDIM_X_NUMBER[i], rowIndex).toString().trim())) {
							entryObj.set(PRESET_TAGDIMFIELDS[i], this.getModel().getValue(PRESET_TAGDIM_X_ID[i], rowIndex));
						}else {
							entryObj.set(PRESET_TAGDIMFIELDS[i], 0);
						}
					}
					
					entryWaitSave.add(entryObj);
					
					// Each visible target column is paired with its source column through the
					// cached target-to-source map. One child record is written per ";"-separated
					// source member id in that source cell.
					for(int colIndex = 0; colIndex < tagdimObjectList.size(); colIndex ++) {
						Object tagdimIdObj = this.getModel().getValue(PRESET_TAGDIM_X_ID[colIndex], rowIndex);
						Object tagdimNumberObj = this.getModel().getValue(PRESET_TAGDIM_X_NUMBER[colIndex], rowIndex);
						// A blank id becomes "0" so the Long.valueOf below can parse it.
						if("".equals(String.valueOf(tagdimIdObj).trim())){
							tagdimIdObj = "0";
						}
						
						@SuppressWarnings("unchecked")
						Map<String, String> srctagMap = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCTAG_COLNUMBER), Map.class);
						// Converts to a zero-based source index: with map entry "2"->"1", colIndex
						// 1 gives srcColIndex 0.
						Integer srcColIndex = Integer.parseInt(srctagMap.get("" + (colIndex + 1))) - 1;
						Object srcdimIdObj = this.getModel().getValue(PRESET_SRCDIM_X_ID[srcColIndex], rowIndex);
						Object srcdimNumberObj = this.getModel().getValue(PRESET_SRCDIM_X_NUMBER[srcColIndex], rowIndex);
						
						
						// 维度关系
						QFilter tagmembIdFilter = new QFilter("entryentity.tagdimmemb", "=", Long.valueOf(String.valueOf(tagdimIdObj).trim()));
						QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
						QFilter schemeIdFilter = new QFilter("scheme", "=", ((DynamicObject)this.getModel().getValue(ctl_scheme)).getLong("id"));
						String srcdimRelation = "";
						// Target columns after the first take their relation from the first
						// bcm_dimmembermapping entry for the same target member, defaulting to "1"
						// when none exists. The first column keeps the row's own relation (see
						// below).
						if(colIndex != 0) {
							DynamicObjectCollection dimmembmappingColl = QueryServiceHelper.query("bcm_dimmembermapping", "entryentity.relation", 
									new QFilter[] {modelFilter, schemeIdFilter, tagmembIdFilter});
							if(dimmembmappingColl.size() == 0) {
								srcdimRelation = "1";
							}else {
								srcdimRelation = dimmembmappingColl.get(0).getString("entryentity.relation");
							}
						}
						
						
						if(srcdimIdObj != null && srcdimNumberObj != null) {
							String srcdimIdStr = srcdimIdObj.toString();
							String srcdimNumberStr = srcdimNumberObj.toString();
							if(!StringUtils.isEmpty(srcdimIdStr.trim())  && !StringUtils.isEmpty(srcdimNumberStr.trim())) {
								// Ids and numbers are split in parallel, so both strings must have
								// the same number of ";" parts. For example, ids "11;12" with
								// numbers "1001;1002" give two child records.
								String[] srcdimIdArray = srcdimIdStr.split(";");
								String[] srcdimNumberArray = srcdimNumberStr.split(";");
								@SuppressWarnings("unchecked")
								Map<String, String> srcDim = (Map<String, String>)srcdimObjectList.get(srcColIndex);
								@SuppressWarnings("unchecked")
								Map<String, String> tagDim = (Map<String, String>)tagdimObjectList.get(colIndex);
								
								for(int k = 0; k < srcdimIdArray.length; k++) {
									// Every record carries the target member of this column plus
									// the source and target dimension numbers, so one source
									// member mapped to two target columns yields two records.
									DynamicObject mulEntryObj = BusinessDataServiceHelper.newDynamicObject("bcm_srcdimmembentry");
									mulEntryObj.set("dimmembentry", entryIds[rowIndex]);
									mulEntryObj.set("srcdimmemb", srcdimIdArray[k]);
									mulEntryObj.set("srcdimmembnumber", srcdimNumberArray[k].trim());
									mulEntryObj.set("tagdimmemb", tagdimIdObj);
									mulEntryObj.set("tagdimmembnumber", tagdimNumberObj);
									mulEntryObj.set("srcdimnumber", srcDim.get("number"));
									mulEntryObj.set("tardimnumber", tagDim.get("number"));
									
									// Only the first target column uses the relation chosen in the
									// grid row.
									if(colIndex == 0) {
										mulEntryObj.set("relation", dcs.get(rowIndex).getString(ctl_relation));
									}else {
										mulEntryObj.set("relation", srcdimRelation);
									}
									
									
									mulEntryObjWaitSave.add(mulEntryObj);
								}
							}
							
						}
						
					}
					
					
				}
				
				// Header, entry rows and child records are saved in three separate calls, in this
				// order.
				SaveServiceHelper.save(dimmemberDynObj.getDynamicObjectType(), new Object[] {dimmemberDynObj});
				SaveServiceHelper.save(entryWaitSave.toArray(new DynamicObject[entryWaitSave.size()]));
				SaveServiceHelper.save(mulEntryObjWaitSave.toArray(new DynamicObject[mulEntryObjWaitSave.size()]));
				
				QFilter schemeIdFilter = new QFilter("scheme", "=", this.getPageCache().get(CACHE_SCHEME_ID));
				QFilter modelFilter = new QFilter("model", "=", this.getPageCache().get("KEY_MODEL_ID"));
				// Headers come back newest first. The header just written has the latest modify
				// time, and every older one for the same model and scheme is removed.
				DynamicObjectCollection entryMemberColl = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimcombwelkin", "id,modifytime", 
						new QFilter[] {modelFilter, schemeIdFilter},"modifytime DESC");
				
				// Entry ids of the headers about to be deleted are read before the delete, so
				// their child records can still be found afterwards.
				DynamicObjectCollection deleteSrcDimmembColl = null;
				if(entryMemberColl != null && entryMemberColl.size() > 0) {
					QFilter modifytimeFilter = new QFilter("modifytime", "<", entryMemberColl.get(0).getDate("modifytime"));
					deleteSrcDimmembColl = QueryServiceHelper.query("bcm_dimcombwelkin", "entryentity.id",
							new QFilter[] {modelFilter, schemeIdFilter, modifytimeFilter});
					DeleteServiceHelper.delete("bcm_dimcombwelkin", new QFilter[]{modelFilter, schemeIdFilter, modifytimeFilter});
				}
				
				// Child records are deleted by the collected entry ids; nothing is removed when no
				// older header existed.
				if(deleteSrcDimmembColl != null) {
					Set<Long> srcdimEntryIds = new HashSet<>();
					for(DynamicObject fid : deleteSrcDimmembColl) {
						srcdimEntryIds.add(fid.getLong("entryentity.id"));
					}
					DeleteServiceHelper.delete("bcm_srcdimmembentry", new QFilter[] {new QFilter("dimmembentry", "in", srcdimEntryIds)});
				}
				
				this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimCombMappingWelkinPlugin_1", "fi-bcm-formplugin"));
				// Clears the changed flag so the saved grid counts as unchanged.
				this.getModel().setDataChanged(false);
			}
			
			break;
		case "btn_exporttemplate":
			exportTemplate();
			break;
		case "btn_exportdata":
			exportData();
			break;
		case "btn_datainport":
			// Triggers the same upload dialog as clicking the image.
			Image imgupload = (Image)this.getControl("imgupload");
			imgupload.click();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Exports what is currently in the grid, not what is stored. Any exception while building or
	 * uploading the file shows only a generic message.
	 */
	private void exportData() {
		IDataModel model = getModel();
		DynamicObjectCollection dyc = model.getEntryEntity(ctl_entryentity);
		if(dyc == null || dyc.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据", "DimCombMappingWelkinPlugin_2", "fi-bcm-formplugin"));
			return;
		}
		try {
			// These calls also refresh the three page-cache entries, so the export and the cache
			// use the same dimension lists.
			DynamicObjectCollection dimmappings = this.getDimmappings();
			List<DynamicObject> list_src = this.getSrcDimList(dimmappings);
			List<DynamicObject> list_tag = this.getTagDimList(dimmappings);
			SXSSFWorkbook wb = this.getTemplate(list_src, list_tag);
			this.writeData(wb, dyc, list_src, list_tag);
			
			String path = writeFile(wb, ResManager.loadKDString("组合映射-导出数据.xlsx", "DimCombMappingWelkinPlugin_3", "fi-bcm-formplugin"));
			if(kd.bos.util.StringUtils.isNotEmpty(path)) {
				getClientViewProxy().addAction("download", path);
			}
		} catch (Exception e) {
			this.getView().showMessage(ResManager.loadKDString("导出数据异常", "DimCombMappingWelkinPlugin_4", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Per row: group, sign and relation; then, for each source and then each target column, a
	 * number cell followed by a name cell; then float flag, float item name and text spread name.
	 * With two source and one target column, dimIndex ends at 9, so the float flag lands in column
	 * 9.
	 */
	private void writeData(SXSSFWorkbook wb, DynamicObjectCollection dyc, List<DynamicObject> list_src,
			List<DynamicObject> list_tag) {
		SXSSFSheet sheet = wb.getSheetAt(0);
		sheet.getRow(0).getCell(0).setCellValue(ResManager.loadKDString("组合映射-导出数据", "DimCombMappingWelkinPlugin_5", "fi-bcm-formplugin"));
		
		// Data rows start at index 3.
		int rowIndex = 3;
		for (DynamicObject dynamicObject : dyc) {
			SXSSFRow row = sheet.createRow(rowIndex);
			row.createCell(0).setCellValue(dynamicObject.getString("group"));
			row.createCell(1).setCellValue(getPlusminus(dynamicObject.getString("plusminus")));
			row.createCell(2).setCellValue(getRelation(dynamicObject.getString("relation")));
			
			int dimIndex = 3;
			if(list_src != null) {
				for(int i = 0; i < list_src.size(); i++) {
					row.createCell(dimIndex).setCellValue(dynamicObject.getString(PRESET_SRCDIM_X_NUMBER[i]));
					dimIndex ++;
					row.createCell(dimIndex).setCellValue(dynamicObject.getString(PRESET_SRCDIMFIELDS[i]));
					dimIndex ++;
				}
			}
			if(list_tag != null) {
				for(int i = 0; i < list_tag.size(); i++) {
					row.createCell(dimIndex).setCellValue(dynamicObject.getString(PRESET_TAGDIM_X_NUMBER[i]));
					dimIndex ++;
					row.createCell(dimIndex).setCellValue(dynamicObject.getString(PRESET_TAGDIMFIELDS[i]));
					dimIndex ++;
				}
			}
			// The float flag is written as the localized yes/no text used in the template's
			// dropdown.
			row.createCell(dimIndex).setCellValue(dynamicObject.getBoolean(ctl_isfloat)? ResManager.loadKDString("是", "DimCombMappingWelkinPlugin_6", "fi-bcm-formplugin") : ResManager.loadKDString("否", "DimCombMappingWelkinPlugin_7", "fi-bcm-formplugin"));
			DynamicObject dy = dynamicObject.getDynamicObject(ctl_floatitem);
			row.createCell(dimIndex + 1).setCellValue(dy != null ? dy.getString("name") : "");
			DynamicObject c = dynamicObject.getDynamicObject(ctl_textspread);
			row.createCell(dimIndex + 2).setCellValue(c != null ? c.getString("name") : "");
			rowIndex ++;
		}
	}

	/**
	 * Codes "1" to "4" become the localized labels for equal, range, similar and contain; any
	 * other code gives an empty string.
	 */
	private String getRelation(String string) {
		switch (string) {
		case "1":
			return ResManager.loadKDString("等于", "DimCombMappingWelkinPlugin_8", "fi-bcm-formplugin");
		case "2":
			return ResManager.loadKDString("区间", "DimCombMappingWelkinPlugin_9", "fi-bcm-formplugin");
		case "3":
			return ResManager.loadKDString("相似", "DimCombMappingWelkinPlugin_10", "fi-bcm-formplugin");
		case "4":
			return ResManager.loadKDString("包含", "DimCombMappingWelkinPlugin_11", "fi-bcm-formplugin");

		default:
			return "";
		}
	}

	/**
	 * "0" gives "+", "1" gives "-", and anything else gives an empty string.
	 */
	private String getPlusminus(String string) {
		switch (string) {
		case "0":
			return "+";
		case "1":
			return "-";
		default:
			return "";
		}
	}
	
	/**
	 * Builds the same header as the data export but with no rows, then offers it for download.
	 */
	private void exportTemplate() {
		try {
			DynamicObjectCollection dimmappings = this.getDimmappings();
			String path = writeFile(this.getTemplate(this.getSrcDimList(dimmappings), this.getTagDimList(dimmappings))
					,ResManager.loadKDString("组合映射-导入模板.xlsx", "DimCombMappingWelkinPlugin_12", "fi-bcm-formplugin"));
			if(kd.bos.util.StringUtils.isNotEmpty(path)) {
				getClientViewProxy().addAction("download", path);
			}
		} catch (Exception e) {
			this.getView().showMessage(ResManager.loadKDString("模板下载异常", "DimCombMappingWelkinPlugin_13", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Builds an ordered header description: field keys, plus display names and dropdown choices.
	 * ExportWriter writes it into a streaming workbook. The column order is the same one writeData
	 * fills.
	 */
	private SXSSFWorkbook getTemplate(List<DynamicObject> list_src, List<DynamicObject> list_tag) {
		Set<String> fieldSet = new LinkedHashSet<>();
		Map<String, Object> filed = new LinkedHashMap<>();
		propertySet(fieldSet, ctl_group, ResManager.loadKDString("分组号", "DimCombMappingWelkinPlugin_14", "fi-bcm-formplugin"), filed);
		propertySet(fieldSet, ctl_plusminus, ResManager.loadKDString("正/负", "DimCombMappingWelkinPlugin_15", "fi-bcm-formplugin"), filed);
		propertySet(fieldSet, ctl_relation, ResManager.loadKDString("科目关系", "DimCombMappingWelkinPlugin_16", "fi-bcm-formplugin"), filed);
		
		for(int i = 0; i < list_src.size(); i++) {
			String name = list_src.get(i).getString("name");
			propertySet(fieldSet, PRESET_SRCDIMFIELDS[i], String.format(ResManager.loadKDString("%s编码", "DimCombMappingWelkinPlugin_17", "fi-bcm-formplugin"), name), filed);
			propertySet(fieldSet, String.format("%s_name", PRESET_SRCDIMFIELDS[i]), String.format(ResManager.loadKDString("%s名称", "DimCombMappingWelkinPlugin_18", "fi-bcm-formplugin"), name), filed);
		}
		for(int i = 0; i < list_tag.size(); i++) {
			String name = list_tag.get(i).getString("name");
			propertySet(fieldSet, PRESET_TAGDIMFIELDS[i], String.format(ResManager.loadKDString("%s编码", "DimCombMappingWelkinPlugin_17", "fi-bcm-formplugin"), name), filed);
			propertySet(fieldSet, String.format("%s_name", PRESET_TAGDIMFIELDS[i]), String.format(ResManager.loadKDString("%s名称", "DimCombMappingWelkinPlugin_18", "fi-bcm-formplugin"), name), filed);
		}
		propertySet(fieldSet, ctl_isfloat, ResManager.loadKDString("是否浮动", "DimCombMappingWelkinPlugin_19", "fi-bcm-formplugin"), filed);
		propertySet(fieldSet, ctl_floatitem, ResManager.loadKDString("浮动项", "DimCombMappingWelkinPlugin_20", "fi-bcm-formplugin"), filed);
		propertySet(fieldSet, ctl_textspread, ResManager.loadKDString("文本罗列", "DimCombMappingWelkinPlugin_21", "fi-bcm-formplugin"), filed);
		
		// The map is converted to JSON and parsed as ExportWriterFormat, so its keys have to match
		// that class's property names.
		Map<String,Object> excelHead = new LinkedHashMap<>();
        excelHead.put("col", "0");
        excelHead.put("displayName", ResManager.loadKDString("组合映射-导入模板", "DimCombMappingWelkinPlugin_22", "fi-bcm-formplugin"));
        excelHead.put("fields", fieldSet);
        excelHead.put("properties",filed);
        
        // SXSSF keeps a window of 50000 rows in memory before flushing to temporary files, which
        // are compressed here.
        SXSSFWorkbook wb = new SXSSFWorkbook(50000);
		wb.setCompressTempFiles(true);
		
		SXSSFSheet sheet = wb.createSheet("sheet1");
		ExportSheetStyle styles = new ExportSheetStyle(wb);
		// The JSON round trip converts the plain maps into the typed format object expected by
		// writeHeader.
		String exportJSon= JSONObject.toJSONString(excelHead);
		ExportWriterFormat format = JSONObject.parseObject(exportJSon, ExportWriterFormat.class);
		ExportWriter.writeHeader(wb, sheet, styles, format);
		
		return wb;
	}

	/**
	 * Registers one column: its key goes into fieldSet, and its display name and optional dropdown
	 * choices go into filed. Sign, relation and float columns get fixed choices. Float item and
	 * text spread get the cached source dimension names.
	 */
	private void propertySet(Set<String> fieldSet, String propKey, String propValue, Map<String, Object> filed) {
		Map<String, Object> propertyNumber = new HashMap<>();
		fieldSet.add(propKey);
		propertyNumber.put("DisplayName", propValue);
		if(propKey.equals(ctl_plusminus)) {
			//加减   0: + ， 1: - 
			propertyNumber.put("InputType", new String[] {"+", "-"});
		}else if(propKey.equals(ctl_relation)) {
			//科目关系
			propertyNumber.put("InputType", new String[] {ResManager.loadKDString("等于", "DimCombMappingWelkinPlugin_8", "fi-bcm-formplugin"), ResManager.loadKDString("区间", "DimCombMappingWelkinPlugin_9", "fi-bcm-formplugin"), ResManager.loadKDString("相似", "DimCombMappingWelkinPlugin_10", "fi-bcm-formplugin"), ResManager.loadKDString("包含", "DimCombMappingWelkinPlugin_11", "fi-bcm-formplugin")});
		}else if(propKey.equals(ctl_isfloat)) {
			propertyNumber.put("InputType", new String[] {ResManager.loadKDString("是", "DimCombMappingWelkinPlugin_6", "fi-bcm-formplugin"), ResManager.loadKDString("否", "DimCombMappingWelkinPlugin_7", "fi-bcm-formplugin")});
		}else if(propKey.equals(ctl_floatitem) || propKey.equals(ctl_textspread)) {
			// These two columns offer the names of the cached source dimensions, matching the
			// number filter initF7Filters puts on their F7s.
			@SuppressWarnings("unchecked")
			List<Map<?, ?>> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
			Object[] array = srcdimObjectList.stream().map(v->v.get("name")).collect(Collectors.toList()).toArray();
			propertyNumber.put("InputType", array);
		}
		filed.put(propKey, propertyNumber);
	}

	/**
	 * Serialises the workbook into memory and stores it in the temp file cache, returning a
	 * download URL.
	 */
	private String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			String path = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
			return path;
		} finally {
			// The finally block closes both streams and disposes the workbook, removing its
			// temporary files, even when writing or caching fails.
			if (outStream != null) {
				outStream.close();
			}
			if (inStream != null) {
				inStream.close();
			}
			wb.dispose();
		}
	}

	/**
	 * 数据导入
	 */
	private void dataInport() {
		// Several .xlsx files may be picked at once; the uploaded URLs arrive in upload().
		UploadOption opt = new UploadOption();
		opt.setMultiple(true);
		opt.setTitle(ResManager.loadKDString("上传数据文件", "DimCombMappingWelkinPlugin_23", "fi-bcm-formplugin"));
		opt.setSuffix(".xlsx");
		getView().showUpload(opt,"imgupload");
	}
	
	/**
	 * 上传完成后逐个导入文件
	 */
	public void upload(UploadEvent evt) {
		// Each entry is a map whose "url" value is imported on its own; null entries are skipped.
		Object[] urls = evt.getUrls();
		for (int i = 0; i < urls.length; i++) {
			if(urls[i] != null)
			{
				String urlStr = (String)((Map)urls[i]).get("url");
				this.importData(urlStr);
			}
		}
	}
	/**
	 * 导入
	 */
	private void importData(String filePath) {
		// Reads the uploaded sheet into a JSON array of rows. That array is handed to
		// DimComImportDataHandle together with the cached dimension lists, model id, target system
		// id and column map. Read errors are logged and end the import without a message to the
		// user.
		IFormView view = this.getView();
		FileService service = FileServiceFactory.getAttachmentFileService();
		
		final JSONArray jsonSheet = new JSONArray();
		try (InputStream in = service.getInputStream(filePath);) {
			ExcelReader reader = new ExcelReader();
			reader.read(in, new SheetHandler() {
				@Override
				public void handleRow(ParsedRow row) {
					// Empty rows are left out, so the array index is not the sheet row number.
					if (row.isEmpty())
						return;
					JSONArray rowData = new JSONArray();
					for (Map.Entry<Integer, String> entry : row.getData().entrySet()) {
						Integer index = entry.getKey();
						// Pads rowData with nulls so the cell index can be set directly. On an
						// empty row, index 3 adds four nulls (positions 0 to 3); a later index 5
						// adds two more. Cells the reader skips stay null.
						for (int i = index.intValue() - rowData.size() + 1; i > 0; i--) {
							rowData.add(null);
						}
						rowData.set(index.intValue(), entry.getValue());
					}
					jsonSheet.add(rowData);
				}

			});
		}catch(KDException kde) {
			log.error(kde);
			return;
		}
		catch (Exception e) {
			log.error("数据模板格式错误，引入失败！");
			log.error(e);
			return;
		}
		// The handler gets the same cached lists the grid uses, so the page cache must already be
		// filled by afterCreateNewData.
		IDataModel dataModel = this.getModel();
		Map<String, Object> custom = new HashMap<>();
		IPageCache pageCache = this.getPageCache();
		custom.put("source", SerializationUtils.fromJsonString(pageCache.get(CACHE_SRCDIM_COLL), List.class));
		custom.put("target", SerializationUtils.fromJsonString(pageCache.get(CACHE_TAGDIM_COLL), List.class));
		custom.put("model", Long.valueOf(pageCache.get("KEY_MODEL_ID")));
		custom.put("srcSysId", getTargetSrcId());
		custom.put("sourceTargetIndex",SerializationUtils.fromJsonString(this.getPageCache().get(DimCombMappingWelkinPlugin.CACHE_SRCTAG_COLNUMBER), Map.class));
		
		// Row mapping, lookups and writing into the grid are left to the handler.
		BCMImportDataHandle dataHandle = new DimComImportDataHandle(view, dataModel, jsonSheet, custom);
		dataHandle.handle();
	}

	/**
	 * Startup order matters. getDimmappings fills the column-map cache, and refreshPageByDim fills
	 * the two dimension-list caches. initF7Filters and fillDataToPage then read those caches, so
	 * they must run after them.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String modelId=(String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// The schemeObj_id show parameter must be present; it is cached as the current scheme id
		// before anything else.
		Long schemeId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("schemeObj_id").toString());
		this.getPageCache().put(CACHE_SCHEME_ID, schemeId.toString());
		// A missing or "0" model id falls back to the model remembered for the user; otherwise the
		// given model is saved as the user's selection.
		if(StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			modelId=UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
		} else {
			//当外层模型更改时，保存选择
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}
		
		// With no usable model the method stops here, leaving the scheme, columns and grid unset.
		if(StringUtils.isEmpty(modelId) || modelId.equals("0")) {
			return;
		}
		this.getModel().setValue(ctl_model, modelId);
		this.getPageCache().put("KEY_MODEL_ID", modelId);
	
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
		QFilter schemeIdFilter = new QFilter("id", "=", schemeId);
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_schemeentity", "id, name, number, sourcedatasys, targetdatasys", 
				new QFilter[] {modelFilter, schemeIdFilter});
		if(dcs != null && dcs.length != 0) {
			this.getModel().setValue(ctl_scheme, dcs[0]);
			this.getModel().setValue(ctl_schemenumber, dcs[0].get("number"));
			this.getModel().setValue(ctl_srcsys, dcs[0].getString("sourcedatasys.name"));
			this.getModel().setValue(ctl_tagsys, dcs[0].getString("targetdatasys.name"));
		}
		
		// Shows only the columns the scheme maps and fills the three page-cache entries.
		this.refreshPageByDim(getDimmappings());
		
		// The grid is emptied before saved rows are loaded.
		this.getModel().deleteEntryData(ctl_entryentity);
		initF7Filters();
		this.fillDataToPage();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeArg) {
		super.beforeDoOperation(beforeArg);
	}

	/**
	 * After row operations the group numbers are set. A new group gets the previous row's group
	 * plus one, or 0 for the first row. An inner add appends a row with the last row's group. An
	 * insert takes the group of the row after the selected one.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if(e.getOperateKey().equals(btn_deleterow)) {
			return;
		}else if(e.getOperateKey().equals(btn_addgroup) || e.getOperateKey().equals(btn_addgroup_inner) || e.getOperateKey().equals(btn_insertgroup)) {
			DynamicObjectCollection entryRow = this.getModel().getEntryEntity(ctl_entryentity);
			int rowCount = entryRow.size();
			// Inner add and insert need an existing group, so an empty grid only shows a tip.
			if(rowCount == 0 && (e.getOperateKey().equals(btn_insertgroup) || e.getOperateKey().equals(btn_addgroup_inner))) {
				this.getView().showTipNotification(ResManager.loadKDString("请新增分组。", "DimCombMappingWelkinPlugin_24", "fi-bcm-formplugin"));
				return;
			}
			int groupIndex = 0;
			
			// With one row, that row's group is read; otherwise the group of the second-to-last
			// row is read.
			if(rowCount == 1) {
				groupIndex = (int)this.getModel().getValue(ctl_group, rowCount - 1);
			}else {
				groupIndex = (int)this.getModel().getValue(ctl_group, rowCount - 2);
			}
			this.setItemClassType();
			
			switch (e.getOperateKey()) {
			// For example, a previous row in group 2 gives the new last row group 3.
			case btn_addgroup:
				if(rowCount == 1) {
					this.getModel().setValue(ctl_group, 0, rowCount - 1);
				}else {
					this.getModel().setValue(ctl_group, ++groupIndex, rowCount - 1);
				}
				break;
			// Appends a row after the last one and copies the last row's group into it.
			case btn_addgroup_inner:
				this.getModel().insertEntryRow(ctl_entryentity, rowCount);
				
				groupIndex = (int)this.getModel().getValue(ctl_group, rowCount - 1);
				this.getModel().setValue(ctl_group, groupIndex, rowCount);
				
				this.setItemClassType();
				break;
			// Needs a selected row. The group of the row just after it is copied onto it, so the
			// inserted row joins the group of the row it was put in front of.
			case btn_insertgroup:
				this.setItemClassType();
				EntryGrid entryentity = (EntryGrid)this.getControl(ctl_entryentity);
				int[] selectRow = entryentity.getSelectRows();
				if(selectRow.length == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择要插入行位置。", "DimCombMappingWelkinPlugin_25", "fi-bcm-formplugin"));
					return;
				}
				
				groupIndex = (int)this.getModel().getValue(ctl_group, selectRow[0] + 1);
				this.getModel().setValue(ctl_group, groupIndex, selectRow[0]);
				break;
			default:
				break;
			}
		}
	}

	private void setItemClassType() {
		
	}
	
	/**
	 * Fills the clicked column of the selected row from the multi-select result. Three values are
	 * written: the visible text, the hidden id list and the hidden number list.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		 // 如果点击取消，这个回调返回值就是null
        String actionId = closedCallBackEvent.getActionId();
        // A cancelled picker returns null, and nothing changes.
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
		EntryGrid eg = this.getControl(ctl_entryentity);
		if(CLOSE_CALL_BACK_MULTIF7.equals(actionId)){
			Map<String, Object> returndata = (Map<String, Object>) closedCallBackEvent.getReturnData();
			String isMulti = (String) returndata.get("ismulti");
			List<SrcDimCommonModel> selectObjs = (List<SrcDimCommonModel>) returndata.get("selectdata");
			
			StringBuilder srcdimNameBuild = new StringBuilder();
			StringBuilder srcdimNumberBuild = new StringBuilder();
			StringBuilder srcdimIdCacheBuilder = new StringBuilder();
			StringBuilder srcdimNumberCacheBuilder = new StringBuilder();
			
			// The selected row's relation decides how several members are shown.
			String relation = this.getModel().getValue("relation", eg.getSelectRows()[0]).toString();
			
			// 科目这种多选的情况
			if(Boolean.parseBoolean(isMulti)){
				// A single member is shown as-is unless the relation is "3", which shows it
				// followed by " * ".
				if(selectObjs.size() == 1 && !"3".equals(relation)){
					srcdimNumberBuild.append(selectObjs.get(0).getNumber());
					srcdimNameBuild.append(selectObjs.get(0).getName());
				}else{
					// Relation "2" shows the first two picks as a range, e.g. "1001 - 1002".
					// Relation "4" lists all picks, each followed by ", ".
					if("2".equals(relation)) {
						srcdimNumberBuild.append(selectObjs.get(0).getNumber()).append(" - ").append(selectObjs.get(1).getNumber());
						srcdimNameBuild.append(selectObjs.get(0).getName()).append(" - ").append(selectObjs.get(1).getName());
					}else if("3".equals(relation)) {
						srcdimNumberBuild.append(selectObjs.get(0).getNumber()).append(" * ");
						srcdimNameBuild.append(selectObjs.get(0).getName()).append(" * ");
					}else if("4".equals(relation)) {
						for(SrcDimCommonModel obj : selectObjs){
							srcdimNumberBuild.append(obj.getNumber()).append(", ");
							srcdimNameBuild.append(obj.getName()).append(", ");
						}
					}
				}
				
			}else{ // 单选的情况，编码只有一个成员
				srcdimNumberBuild.append(selectObjs.get(0).getNumber());
				srcdimNameBuild.append(selectObjs.get(0).getName());
			}

			// Each id and number gets a separator: a space when only one was picked, else ";". Ids
			// 5 and 7 give "5;7" once the trailing ";" is cut below. A single id 5 stays as "5 ".
			for(SrcDimCommonModel selectObj : selectObjs){
				srcdimIdCacheBuilder.append(selectObj.getId()).append((selectObjs.size() == 1) ? ' ' : ';');
				srcdimNumberCacheBuilder.append(selectObj.getNumber()).append((selectObjs.size() == 1) ? ' ' : ';');
			}
			
			String colField = getPageCache().get("click_column");
			String srcdimIdCache = srcdimIdCacheBuilder.toString();
			String srcdimNumberCache = srcdimNumberCacheBuilder.toString();
			
			// Cuts only a trailing ";"; a trailing space from a single pick stays.
			if(!StringUtils.isEmpty(srcdimIdCache)){
				srcdimIdCache = ";".equals(String.valueOf(srcdimIdCache.charAt(srcdimIdCache.length() - 1))) ? srcdimIdCache.substring(0, srcdimIdCache.length() - 1) : srcdimIdCache;
			}
			
			if(!StringUtils.isEmpty(srcdimNumberCache)){
				srcdimNumberCache = ";".equals(String.valueOf(srcdimNumberCache.charAt(srcdimNumberCache.length() - 1))) ? srcdimNumberCache.substring(0, srcdimNumberCache.length() - 1) : srcdimNumberCache;
			}
			
			// Hidden keys are built by inserting "id" or "number" after the six-character prefix:
			// "srcdim3" gives "srcdimid3" and "srcdimnumber3", and "tagdim2" gives "tagdimid2".
			this.getModel().setValue(colField.substring(0, 6) + "id" + colField.substring(6), srcdimIdCache, eg.getSelectRows()[0]);
			this.getModel().setValue(colField.substring(0, 6) + "number" + colField.substring(6), srcdimNumberCache, eg.getSelectRows()[0]);
			this.getModel().setValue(colField, srcdimNameBuild.toString(), eg.getSelectRows()[0]);
		}
	}
	
	/**
	 * Ignored until a model id is cached. A scheme change reloads the grid. A change in a source
	 * column keeps its hidden fields in step and may fill a target column with a pseudo mapping.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if(!validate()) {
			return;
		}
		
		String key = e.getProperty().getName();
		if(StringUtils.isEmpty(key)) {
			return;
		}
		
		if(key.equals(ctl_scheme)) {
			changeScheme();
		}else if(Arrays.asList(PRESET_SRCDIMFIELDS).contains(key)){
			// Only the first changed row is handled.
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			int colIndex = Integer.parseInt(key.substring(6)) - 1;

			if(getModel().getValue(key, rowIndex) == null) {
				return;
			}
			
			// Clearing the source text clears its hidden id and number and the target cell with
			// the same column index.
			if("".equals(getModel().getValue(PRESET_SRCDIMFIELDS[colIndex], rowIndex).toString().trim())) {
				this.getModel().setValue(PRESET_SRCDIM_X_ID[colIndex], "", rowIndex);
				this.getModel().setValue(PRESET_SRCDIM_X_NUMBER[colIndex], "", rowIndex);
				this.getModel().setValue(PRESET_TAGDIMFIELDS[colIndex], null, rowIndex);
				return;
			}else {
				// If the same-index target text is blank, its hidden fields are blanked too.
				if("".equals(getModel().getValue(PRESET_TAGDIMFIELDS[colIndex], rowIndex).toString().trim())) {
					this.getModel().setValue(PRESET_TAGDIM_X_ID[colIndex], "", rowIndex);
					this.getModel().setValue(PRESET_TAGDIM_X_NUMBER[colIndex], "", rowIndex);
				}
			}
			
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
			@SuppressWarnings("unchecked")
			List<DynamicObject> tagdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_TAGDIM_COLL), List.class);

			// Compares the hidden number with the dimension number plus "DefaultAll", the pseudo
			// member made in click().
			String srcdimnumber = ((Map<?, ?>)srcdimObjectList.get(colIndex)).get("number").toString();
			String selectDimnumber = getModel().getValue("srcdimnumber" + (colIndex + 1), rowIndex).toString();
			if((srcdimnumber+"DefaultAll").equals(selectDimnumber)){
				// The pseudo mapping is applied only when this source column feeds exactly one
				// target column.
				Set<Integer> tagColumns = this.findTagColumnsBySrc(colIndex + "");
				if(tagColumns.size() == 1){
					int tagColumn = tagColumns.iterator().next();
					Long tagEntityId = LongUtil.toLong(((Map<?, ?>)tagdimObjectList.get(tagColumn - 1)).get("id"));
					
					if(tagColumns.size() == 1 || setGlobleMappingMember("tagdim", tagEntityId)){
						String srcname = ((Map<?, ?>)srcdimObjectList.get(colIndex)).get("name").toString();
						String tagdimnumber = ((Map<?, ?>)tagdimObjectList.get(tagColumn -1)).get("number").toString();
						String tagdimName = ((Map<?, ?>)tagdimObjectList.get(tagColumn -1)).get("name").toString();
						// The writes happen between beginInit and endInit, and the changed target
						// cell is refreshed explicitly with updateView afterwards.
						this.getModel().beginInit();
						this.getModel().setValue(PRESET_TAGDIMFIELDS[tagColumn - 1], String.format(ResManager.loadKDString("%1$s%2$s映射", "DimCombMappingWelkinPlugin_0", "fi-bcm-formplugin"), srcname, tagdimName), rowIndex);
						// The target pseudo member gets a newly generated id and the number
						// "<target dimension number>DefaultAll". The source number field is reset
						// to the bare dimension number.
						this.getModel().setValue(PRESET_TAGDIM_X_ID[tagColumn - 1], GlobalIdUtil.genGlobalLongId(), rowIndex);
						this.getModel().setValue(PRESET_TAGDIM_X_NUMBER[tagColumn - 1], tagdimnumber+"DefaultAll", rowIndex);
						this.getModel().setValue(PRESET_SRCDIM_X_NUMBER[colIndex], srcdimnumber, rowIndex);
						this.getModel().endInit();
						this.getView().updateView(PRESET_TAGDIMFIELDS[tagColumn - 1], rowIndex);
					}
				}
			}
		}
	}

	/**
	 * Copies the new scheme's number and system names, empties the grid, and reloads rows when
	 * bcm_dimcombmapping holds rows for the model and scheme. The page-cache dimension lists and
	 * visible columns are not rebuilt here.
	 */
	private void changeScheme() {
		DynamicObject obj = (DynamicObject)this.getModel().getValue(ctl_scheme);
		if(obj != null) {
			this.getPageCache().put(CACHE_SCHEME_ID, obj.getString("id"));
			
			this.getModel().setValue(ctl_schemenumber, obj.getString("number"));
			this.getModel().setValue(ctl_srcsys, obj.getString("sourcedatasys.name"));
			this.getModel().setValue(ctl_tagsys, obj.getString("targetdatasys.name"));
			this.getView().setEnable(false, ctl_schemenumber, ctl_srcsys, ctl_tagsys);
			
			this.getModel().deleteEntryData(ctl_entryentity);
			QFilter modelFilter = new QFilter("model", "=", this.getPageCache().get("KEY_MODEL_ID"));
			QFilter schemeIdFilter = new QFilter("scheme", "=", obj.getString("id"));
			// This query only decides whether fillDataToPage runs; the loaded rows themselves come
			// from bcm_dimcombwelkin.
			DynamicObjectCollection dycombMemRows = QueryServiceHelper.query("bcm_dimcombmapping", 
					"id,entryentity.id, entryentity.fid, entryentity.plusminus, entryentity.tagdim1, entryentity.tagdim2, entryentity.tagdim3, entryentity.tagdim4, entryentity.tagdim5,"
					+ "entryentity.tagdim6, entryentity.tagdim7, entryentity.tagdim8, entryentity.tagdim9, entryentity.tagdim10", 
					new QFilter[] {modelFilter, schemeIdFilter});
			
			if(dycombMemRows.size() == 0) {
				this.getModel().deleteEntryData(ctl_entryentity);
			}else {
				fillDataToPage();
			}
		}
		
	}

	/* 填充分录行数据 */ 
	private void fillDataToPage() {
		// Rebuilds the grid from saved bcm_dimcombwelkin rows in entry sequence. Scalar fields are
		// copied directly. For each source column flagged 1, the row's child records are turned
		// back into display text and hidden fields by fillSrcdimEntry.
		DynamicObject obj = (DynamicObject)this.getModel().getValue(ctl_scheme);
		if(obj != null) {
			this.getPageCache().put(CACHE_SCHEME_ID, obj.getString("id"));
			
			this.getModel().setValue(ctl_schemenumber, obj.getString("number"));
			this.getModel().setValue(ctl_srcsys, obj.getString("sourcedatasys.name"));
			this.getModel().setValue(ctl_tagsys, obj.getString("targetdatasys.name"));
			this.getView().setEnable(false, ctl_schemenumber, ctl_srcsys, ctl_tagsys);
			
			this.getModel().deleteEntryData(ctl_entryentity);
			this.getModel().getDataEntity(true);
			@SuppressWarnings("unchecked")
			List<DynamicObject> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
			@SuppressWarnings("unchecked")
			List<DynamicObject> tagdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_TAGDIM_COLL), List.class);
	
			QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
			QFilter schemeIdFilter = new QFilter("scheme", "=", obj.getLong("id"));
			// Covers every header for the model and scheme; after a save only the newest remains,
			// so rows of one header are expected.
			DynamicObjectCollection dycombMemRows = QueryServiceHelper.query(this.getClass().getName(),"bcm_dimcombwelkin", 
					"id, entryentity.fid,entryentity.id, entryentity.plusminus, entryentity.relation,entryentity.group,entryentity.isfloat,entryentity.floatitem,entryentity.textspread,"
					+"entryentity.srcdim1, entryentity.srcdim2, entryentity.srcdim3, entryentity.srcdim4, entryentity.srcdim5,"
					+"entryentity.srcdim6, entryentity.srcdim7, entryentity.srcdim8, entryentity.srcdim9, entryentity.srcdim10,"
					+"entryentity.tagdim1, entryentity.tagdim2, entryentity.tagdim3, entryentity.tagdim4, entryentity.tagdim5,"
					+"entryentity.tagdim6, entryentity.tagdim7, entryentity.tagdim8, entryentity.tagdim9, entryentity.tagdim10", 
					new QFilter[] {modelFilter, schemeIdFilter}, "entryentity.seq ASC");
			this.getModel().deleteEntryData(ctl_entryentity);
			if(dycombMemRows.size() == 0) {
				this.getModel().deleteEntryData(ctl_entryentity);
			}else {
				// Grid row i is inserted at index i, so grid order follows the stored seq.
				for(int rowIndex = 0; rowIndex < dycombMemRows.size(); rowIndex++) {
					this.getModel().insertEntryRow(ctl_entryentity, rowIndex);
					this.getModel().setValue(ctl_plusminus, dycombMemRows.get(rowIndex).getString("entryentity.plusminus"), rowIndex);
					this.getModel().setValue(ctl_relation, dycombMemRows.get(rowIndex).getString("entryentity.relation"), rowIndex);
					this.getModel().setValue(ctl_group, dycombMemRows.get(rowIndex).getString("entryentity.group"), rowIndex);
					this.getModel().setValue(ctl_isfloat, dycombMemRows.get(rowIndex).getString("entryentity.isfloat"), rowIndex);
					this.getModel().setValue(ctl_floatitem, dycombMemRows.get(rowIndex).get("entryentity.floatitem"), rowIndex);
					this.getModel().setValue(ctl_textspread,  dycombMemRows.get(rowIndex).get("entryentity.textspread"), rowIndex);
					
					// The child records of this entry row are loaded once and shared by all its
					// source columns.
					DynamicObjectCollection srcdimmembEntry = QueryServiceHelper.query("bcm_srcdimmembentry", "id,dimmembentry,srcdimmemb,srcdimmembnumber, tagdimmemb,tagdimmembnumber, relation",
							new QFilter[] {new QFilter("dimmembentry", "=", dycombMemRows.get(rowIndex).getLong("entryentity.id"))});
					
					if(srcdimmembEntry.size() > 0) {
						for(int colIndex = 0; colIndex < srcdimObjectList.size(); colIndex++) {
							// The flag written at save time (1 filled, 0 empty) decides which
							// source columns are rebuilt.
							if(dycombMemRows.get(rowIndex).getLong("entryentity." + PRESET_SRCDIMFIELDS[colIndex]) == 1) {
								fillSrcdimEntry(dycombMemRows.get(rowIndex), srcdimmembEntry, colIndex, rowIndex);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reverse of the save. It finds the target columns fed by this source column and looks up each
	 * stored target member. It keeps the child records whose target member matches one of those,
	 * then loads their source members to rebuild the name, id and number strings.
	 */
	private void fillSrcdimEntry(DynamicObject rowData, DynamicObjectCollection srcdimmembEntry, int colIndex,
			int rowIndex) {
		StringBuilder srcdimId = new StringBuilder();
		String srcdimIdStr = "";
		String srcdimNameStr = "";
		String srcdimNumberStr = "";
		String srcRelation = "";
		Set<Long> srcdimmembIdSet = new HashSet<>(16);
		Set<String> tagIds = new HashSet<>(16);
		// 某个维度中对应的目标端的映射维度
		Set<Integer> tagColumns = this.findTagColumnsBySrc(String.valueOf(colIndex));
		// Target lookups use the cached target list; one-based column tagColumn sits at list index
		// tagColumn - 1.
		@SuppressWarnings("unchecked")
		List<DynamicObject> tagdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_TAGDIM_COLL), List.class);
		
		Map<Integer, DynamicObject> tagDynamics = new HashMap<>(16);
		@SuppressWarnings("unchecked")
		List<DynamicObject> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
		// One lookup per target column fed by this source column, each scoped like the target
		// picker in click().
		for (int tagColumn : tagColumns) {
			String tagEntityNumber = ((Map<?, ?>)tagdimObjectList.get(tagColumn - 1)).get("entitynumber").toString();
            //业务类型number
            String tagdimbasedataNumber = ((Map<?, ?>)tagdimObjectList.get(tagColumn - 1)).get("number").toString();
            String tagColumnName = PRESET_TAGDIMFIELDS[tagColumn - 1];
            // The stored target id as a string; 0 means the column was empty when saved.
            String tagId = String.valueOf(rowData.getLong("entryentity." + tagColumnName));
            tagIds.add(tagId);
            QFBuilder qfbuilder = new QFBuilder();
            qfbuilder.add("id", "=", String.valueOf(tagId));
            qfbuilder.add("ssid", "=", String.valueOf(getTargetSrcId()));
            // Accounts are matched by account table and assistant items by group number, as in the
            // picker filters.
            if("ds_account".equals(tagEntityNumber)){
            	String tracenumber = ((Map<?, ?>)tagdimObjectList.get(tagColumn - 1)).get("tracenumber").toString();
            	qfbuilder.add("accounttable", "=", tracenumber);
            }else if("ds_asstact".equals(tagEntityNumber)){
            	String number = ((Map<?, ?>)tagdimObjectList.get(tagColumn - 1)).get("number").toString();
            	qfbuilder.add("groupnumber", "=", number);
            }
            
            // A nonzero id that no member matches is treated as the pseudo mapping saved from
            // propertyChanged.
            DynamicObject tagEntityName = QueryServiceHelper.queryOne(tagEntityNumber, "id,name,number", qfbuilder.toArray());
            
            // Rebuilds the pseudo member in memory with the saved id, "<target number>DefaultAll"
            // and the localized mapping name, so the cell shows it again.
            if((Long.parseLong(tagId) != 0L) && (tagEntityName == null)){
            	tagEntityName = BusinessDataServiceHelper.newDynamicObject(tagEntityNumber);
            	tagEntityName.set("id", tagId);
            	tagEntityName.set("number", tagdimbasedataNumber+"DefaultAll");
            	String srcEntityName = ((Map<?, ?>)srcdimObjectList.get(colIndex)).get("name").toString();
            	String tagEName = ((Map<?, ?>)tagdimObjectList.get(tagColumn - 1)).get("name").toString();
        		tagEntityName.set("name",String.format(ResManager.loadKDString("%1$s%2$s映射", "DimCombMappingWelkinPlugin_0", "fi-bcm-formplugin"), srcEntityName, tagEName) );
            }
            
            tagDynamics.put(tagColumn, tagEntityName);
		}
		
		// The relation of the last matching child record is the one kept.
		for(DynamicObject entryRow : srcdimmembEntry) {
			if(tagIds.contains(entryRow.getString("tagdimmemb"))) {
				srcRelation = entryRow.getString("relation");
			}
		}
		
		// Source ids of matching records are appended in record order with ";" and also collected
		// into a set for the lookup.
		for(DynamicObject row : srcdimmembEntry) {
			String srcMem = row.getString("srcdimmemb");
			if(tagIds.contains(row.getString("tagdimmemb")) && srcdimId.indexOf(srcMem) == -1) {
				srcdimId.append(srcMem).append(';');
				srcdimmembIdSet.add(Long.valueOf(srcMem));
			}
		}
		
		if(!StringUtils.isEmpty(srcdimId.toString())) {
			srcdimIdStr = ";".equals(String.valueOf(srcdimId.toString().charAt(srcdimId.length() - 1))) ? srcdimId.toString().substring(0, srcdimId.toString().length() - 1) : srcdimId.toString();
		}
		
		// Id 0 is removed so it is not looked up.
		srcdimmembIdSet.remove(0L);
		
		// Source members are looked up in the dimension's member entity within the current model.
		String srcEntityNumber = ((Map<?, ?>)srcdimObjectList.get(colIndex)).get("membermodel").toString();
        QFBuilder srcqfBuilder = new QFBuilder();
        srcqfBuilder.add("id", "in", srcdimmembIdSet.toArray());
		srcqfBuilder.add("dimension", "=", ((Map<?, ?>)srcdimObjectList.get(colIndex)).get("id"));
		srcqfBuilder.add("model", "=", this.getModelId());
        DynamicObjectCollection srcEntityNameColl = QueryServiceHelper.query(srcEntityNumber, "id,name,number", srcqfBuilder.toArray());		
		
        StringBuilder srcdimName = new StringBuilder();
        StringBuilder srcdimNumber = new StringBuilder();
		StringBuilder srcdimIdBuilder = new StringBuilder();
		// When no id resolves to a member but ids remain, the cell shows the pseudo member: the
		// dimension name, number "<dimension number>DefaultAll" and the first remaining id.
		if(srcEntityNameColl.size() > 0){
			for(DynamicObject row : srcEntityNameColl){
				srcdimName.append(row.getString("name")).append(';');
				srcdimNumber.append(row.getString("number")).append(';');
				srcdimIdBuilder.append(row.getString("id")).append(';');
			}
		}else if(srcdimmembIdSet.size() > 0){
			// Only a single pseudo entry is written here, whatever the number of unresolved ids.
			srcdimName.append(((Map<?, ?>)srcdimObjectList.get(colIndex)).get("name")).append(';');
			srcdimNumber.append(((Map<?, ?>)srcdimObjectList.get(colIndex)).get("number")).append("DefaultAll").append(';');
			srcdimIdBuilder.append(srcdimmembIdSet.iterator().next()).append(';');
		}

		// Resolved members are listed in query order, not in the order they were picked.
		if(!StringUtils.isEmpty(srcdimName.toString())){
			srcdimNameStr = ";".equals(String.valueOf(srcdimName.toString().charAt(srcdimName.length() - 1))) ? srcdimName.toString().substring(0, srcdimName.toString().length() - 1) : srcdimName.toString();
			srcdimNumberStr = ";".equals(String.valueOf(srcdimNumber.toString().charAt(srcdimNumber.length() - 1))) ? srcdimNumber.toString().substring(0, srcdimNumber.toString().length() - 1) : srcdimNumber.toString();
			srcdimIdStr = ";".equals(String.valueOf(srcdimIdBuilder.toString().charAt(srcdimIdBuilder.length() - 1))) ? srcdimIdBuilder.toString().substring(0, srcdimIdBuilder.toString().length() - 1) : srcdimIdBuilder.toString();
			
			String[] srcdimNameArray = srcdimNameStr.split(";");
			// Display follows the relation as in closedCallBack. "2" needs at least two names and
			// shows "A - B", and "3" shows the first name with " * ".
			if("2".equals(srcRelation)) {
				srcdimNameStr = srcdimNameArray[0] + " - " + srcdimNameArray[1];
			}else if("3".equals(srcRelation)) {
				srcdimNameStr = srcdimNameArray[0] + " * ";
			}else if("4".equals(srcRelation)) {
				// Relation "4" joins names with "," and keeps a trailing comma, so A and B give
				// "A,B,".
				StringBuilder srcdimNameArrayBuild = new StringBuilder();
				for(String name : srcdimNameArray) {
					srcdimNameArrayBuild.append(name).append(',');
				}
				srcdimNameStr = srcdimNameArrayBuild.toString();
			}
		}
		
		// Visible text, ids and numbers of the source column are written even when empty.
		this.getModel().setValue(PRESET_SRCDIMFIELDS[colIndex], srcdimNameStr, rowIndex);
		this.getModel().setValue(PRESET_SRCDIM_X_ID[colIndex], srcdimIdStr, rowIndex);
		this.getModel().setValue(PRESET_SRCDIM_X_NUMBER[colIndex], srcdimNumberStr, rowIndex);
		
		// Target lookups that gave null leave their target cells unchanged.
		if(tagDynamics.size() > 0) {
			for(Map.Entry<Integer, DynamicObject> tagDyanmic : tagDynamics.entrySet()) {
				DynamicObject tagDyn = tagDyanmic.getValue();
				if(tagDyn != null) {
					this.getModel().setValue(PRESET_TAGDIMFIELDS[tagDyanmic.getKey() - 1], tagDyn.getString("name"), rowIndex);
					this.getModel().setValue(PRESET_TAGDIM_X_ID[tagDyanmic.getKey() - 1], tagDyn.get("id"), rowIndex);
					this.getModel().setValue(PRESET_TAGDIM_X_NUMBER[tagDyanmic.getKey() - 1], tagDyn.get("number"), rowIndex);
				}
			}
		}
	}

	/* 初始化方案、浮动项、文本罗列的F7过滤条件 */
	private void initF7Filters() {
		// Needs a cached, nonzero model id; otherwise no F7 gets a filter.
		String modelidStr = getPageCache().get("KEY_MODEL_ID");
		if (modelidStr == null){
			return;
		}
		long modelid = Long.parseLong(modelidStr);
		if ( modelid == 0 ){
			return;
		}
				
		BasedataEdit schemeF7 = (BasedataEdit)this.getControl(ctl_scheme);
		// The scheme F7 offers only schemes of the current model.
		QFilter modelFilter = new QFilter("model", "=", this.getModelId());
		schemeF7.setQFilter(modelFilter);
		
		BasedataEdit floatitem = (BasedataEdit)this.getControl(ctl_floatitem);
		@SuppressWarnings("unchecked")
		List<Map<?, ?>> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
		// Float item and text spread F7s are limited to model records whose number is one of the
		// cached source dimension numbers.
		List<Object> numbers = srcdimObjectList.stream().map(src -> ((Map<?, ?>)src).get("number")).collect(Collectors.toList());
		floatitem.setQFilter(modelFilter.and(new QFilter("number", "in", numbers)));
		
		BasedataEdit textspread = (BasedataEdit)this.getControl(ctl_textspread);
		textspread.setQFilter(modelFilter.and(new QFilter("number", "in", numbers)));
	}
	
	/**
	 * True once a model id is cached; propertyChanged ignores changes until then.
	 */
	private boolean validate() {
		String modulid = getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modulid)) {
			return false;
		}
		return true;
	}
	
	/* 根据方案中映射刷新页面映射字段显示 */
	private void refreshPageByDim(DynamicObjectCollection dimMappings) {
		//隐藏映射字段
		for(int i = 0; i < PRESET_SRCDIMFIELDS.length; i++) {
			// All twenty member columns are hidden first, so columns from a previous layout do not
			// linger.
			getView().setVisible(false, PRESET_SRCDIMFIELDS[i]);
			getView().setVisible(false, PRESET_TAGDIMFIELDS[i]);
		}
		if(dimMappings == null) {
			return;
		}
		
		EntryGrid grid = (EntryGrid) this.getControl(ctl_entryentity);
		
		// Shows srcdim1..n and tagdim1..m for the n source and m target dimensions, in list order,
		// with each header set to the dimension name. The list getters also refresh their
		// page-cache entries.
		int colIndex = 1;
		List<DynamicObject> list_src = this.getSrcDimList(dimMappings);
		
		
		for(DynamicObject e : list_src) {
			getView().setVisible(true, "srcdim" + colIndex);
			grid.setColumnProperty("srcdim" + colIndex ++, "header", new LocaleString(e.get("name").toString()));
		}
		
		colIndex = 1;
		List<DynamicObject> list_tag = this.getTagDimList(dimMappings);
		for(DynamicObject e : list_tag) {
			getView().setVisible(true, "tagdim" + colIndex);
			grid.setColumnProperty("tagdim" + colIndex ++, "header", new LocaleString(e.get("name").toString()));
		}
		
	}
	
	/**
	 * Reads the scheme id again from the show parameter, not from the page cache.
	 */
	private DynamicObjectCollection getDimmappings() {
		Long schemeId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("schemeObj_id").toString());
		
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
		QFilter schemeIdFilter = new QFilter("scheme", "=", schemeId);
		// Only mapping entries taking part in combination (srctocombine not 0) are used, ordered
		// by target column.
		QFilter seqFilter = new QFilter("entryentity.srctocombine", "!=", 0);
		DynamicObjectCollection dimmappings = QueryServiceHelper.query("bcm_dimmapping", 
				"entryentity.seq, entryentity.tagdim,entryentity.srcdim, entryentity.srctocombine, entryentity.tagtocombine", 
				new QFilter[] {modelFilter,schemeIdFilter,seqFilter}, "entryentity.tagtocombine ASC");
		// Maps target column to source column, both as strings. Several targets can share one
		// source; if a target column repeats, the last entry's source wins.
		Map<String, String> srctagColIndex = new HashMap<>();
		for(DynamicObject obj : dimmappings) {
			srctagColIndex.put(obj.getString("entryentity.tagtocombine"), obj.getString("entryentity.srctocombine"));
		}
		this.getPageCache().put(CACHE_SRCTAG_COLNUMBER, SerializationUtils.toJsonString(srctagColIndex));
		
		return dimmappings;
	}
	
	/**
	 * Distinct source dimension ids in query order, each replaced by its bcm_dimension record (id,
	 * name, number, membermodel). An id with no record adds null. List index i is displayed in
	 * column srcdim(i+1).
	 */
	private List<DynamicObject> getSrcDimList(DynamicObjectCollection dimmappings) {
		List<DynamicObject> list_src = new ArrayList<>(10);
		Set<Long> srcIds = new LinkedHashSet<>(16);
		for(DynamicObject e : dimmappings) {
			srcIds.add(e.getLong("entryentity.srcdim"));
		}

		DynamicObjectCollection dyColl = QueryServiceHelper.query("bcm_dimension", 
				"id,name,number,membermodel", 
				new QFilter[] {new QFilter("id", "in", srcIds)});
		// Lookup by id restores the order of srcIds, since the query result order is not used.
		Map<Long, DynamicObject> collect = dyColl.stream().collect(Collectors.toMap(v->v.getLong("id"), v->v));
		for (Long id: srcIds) {
			list_src.add(collect.get(id));
		}
		
		this.getPageCache().put(CACHE_SRCDIM_COLL, SerializationUtils.toJsonString(list_src));
		
		return list_src;
	}
	
	/**
	 * One target dimension per distinct target column number, from the first entry with that
	 * number, looked up in bcm_srcdimbasedata. List index i is displayed in column tagdim(i+1).
	 */
	private List<DynamicObject> getTagDimList(DynamicObjectCollection dimmappings) {
		List<DynamicObject> list_src = new ArrayList<>(10);
		Set<String> tagcombineSet = new HashSet<>(16);
		List<Long> tagIds = new ArrayList<>(10);
		
		// The first entry per target column wins here, while the cached column map keeps the last.
		for(DynamicObject e : dimmappings) {
			if(!tagcombineSet.contains(e.getString("entryentity.tagtocombine"))) {
				tagcombineSet.add(e.getString("entryentity.tagtocombine"));
				tagIds.add(e.getLong("entryentity.tagdim"));
			}
		}
		
		DynamicObjectCollection dyob = QueryServiceHelper.query("bcm_srcdimbasedata", "id,name,number,entitynumber,tracenumber",
				new QFilter[] {new QFilter("id", "in", tagIds)});
		Map<Long, DynamicObject> collect = dyob.stream().collect(Collectors.toMap(v->v.getLong("id"), v->v));
		for (Long id: tagIds) {
			list_src.add(collect.get(id));
		}
		
		this.getPageCache().put(CACHE_TAGDIM_COLL, SerializationUtils.toJsonString(list_src));
		
		return list_src;
	}
	
	/**
	 * 映射保存  验证
	 */
	public boolean dimcombEntrySaveValidator(DynamicObjectCollection combEntryRows) {
		// Checks rows in grid order and stops at the first problem with a tip. Messages use
		// one-based row numbers, so the index is increased just before each message and the method
		// returns straight after.
		if(combEntryRows.size() == 0){
			this.getView().showTipNotification(ResManager.loadKDString("请录入维度映射成员分录。", "DimCombMappingWelkinPlugin_26", "fi-bcm-formplugin"));
			return false;
		}
		
		@SuppressWarnings("unchecked")
		List<DynamicObject> srcdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_SRCDIM_COLL), List.class);
		@SuppressWarnings("unchecked")
		List<DynamicObject> tagdimObjectList = SerializationUtils.fromJsonString(getPageCache().get(CACHE_TAGDIM_COLL), List.class);
		// Target columns fed by the InternalCompany source dimension are exempt from the
		// empty-first-target check.
		Set<Integer> srccol = this.getSrcColInternalCompany(srcdimObjectList);
		Map<String, Integer> rowDataMap = new HashMap<>(16);
		for(int rowIndex=0 ; rowIndex < combEntryRows.size() ; rowIndex++){
			StringBuilder rowData = new StringBuilder();
			
			IDataModel model = this.getModel();
			for(int srccolIndex=0 ; srccolIndex < srcdimObjectList.size() ; srccolIndex++){
				String srcField = model.getValue(PRESET_SRCDIMFIELDS[srccolIndex], rowIndex).toString().trim();
				
				// Every visible source cell must be filled, except for the dimension numbered
				// PresetConstant.MYCOMPANY_DIM.
				if("".equals(srcField) && !(((Map<?, ?>)srcdimObjectList.get(srccolIndex)).get("number").toString().equals(PresetConstant.MYCOMPANY_DIM))){
					String colname=((Map<?, ?>)srcdimObjectList.get(srccolIndex)).get("name").toString();
					rowIndex++;
					this.getView().showTipNotification(String.format(ResManager.loadKDString("请在源维度第%1$s行%2$s列不能为空。", "DimCombMappingWelkinPlugin_27", "fi-bcm-formplugin"), rowIndex, colname));
					return false;
				}
				
				// The row key is all hidden source ids, then target ids, concatenated without
				// separators; equal keys count as duplicate rows.
				rowData.append(model.getValue(PRESET_SRCDIM_X_ID[srccolIndex], rowIndex).toString().trim());
			}
			
			for(int tagcolIndex=0; tagcolIndex < tagdimObjectList.size(); tagcolIndex++){
				String targetField = model.getValue(PRESET_TAGDIMFIELDS[tagcolIndex], rowIndex).toString().trim();
				// Only the first target column is required, and only when it is not fed by
				// InternalCompany.
				if("".equals(targetField) && !srccol.contains(tagcolIndex + 1) && tagcolIndex ==0) {
					String colname=((Map<?, ?>)tagdimObjectList.get(tagcolIndex)).get("name").toString();
					rowIndex++;
					this.getView().showTipNotification(String.format(ResManager.loadKDString("请在目标维度第%1$s行%2$s列不能为空。", "DimCombMappingWelkinPlugin_30", "fi-bcm-formplugin"), rowIndex, colname));	
					return false;
				}
				rowData.append(model.getValue(PRESET_TAGDIM_X_ID[tagcolIndex], rowIndex).toString().trim());
			}
			
			// For example, zero-based rows 1 and 3 with the same key are reported as rows 2 and 4.
			Integer rowIndexTemp = rowDataMap.get(rowData.toString());
			if(rowIndexTemp != null){
				rowIndexTemp++;
				rowIndex++;
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行与第%2$s行重复，请检查。", "DimCombMappingWelkinPlugin_31", "fi-bcm-formplugin"), rowIndexTemp, rowIndex));
				return false;
			}
			rowDataMap.put(rowData.toString(), rowIndex);
			
			
			// A floating row must name a float item.
			boolean isfloat = (boolean)model.getValue(ctl_isfloat, rowIndex);
			if(isfloat){
				Object floatitem = model.getValue(ctl_floatitem, rowIndex);
				if(floatitem == null){
					rowIndex++;
					this.getView().showTipNotification(String.format(ResManager.loadKDString("罗列设置第%s行浮动项不能为空。", "DimCombMappingWelkinPlugin_34", "fi-bcm-formplugin"), rowIndex));		
					return false;
				}
			}
			
			
		} 
		return true;
	}

    /**
     * Receives the source dimension list. It finds the first dimension numbered InternalCompany
     * and returns the target columns it feeds, or an empty set when there is none.
     */
    private Set<Integer> getSrcColInternalCompany(List<DynamicObject> tagdimObjectList) {
        Set<Integer> srccol =new HashSet<>();
        for(int tagcolIndex=0; tagcolIndex < tagdimObjectList.size(); tagcolIndex++){
            String colname=((Map<?, ?>)tagdimObjectList.get(tagcolIndex)).get("number").toString();
            if("InternalCompany".equals(colname)){
                srccol = this.findTagColumnsBySrc(tagcolIndex+"");
                return srccol;
            }
        }
        return srccol;
    }
    /**
     * 源系统找目标系统的直接映射的维度
     */
    private Set<Integer> findTagColumnsBySrc(String srcColumn) {
        // Inverse lookup of the cached map. A zero-based source index "0" matches entries whose
        // source is "1", so the map {"1":"1","2":"1","3":"2"} gives {1, 2}.
        Set<Integer> srccol =new HashSet<>();
        @SuppressWarnings("unchecked")
        Map<String, String> srctagMap = SerializationUtils.fromJsonString(this.getPageCache().get(CACHE_SRCTAG_COLNUMBER), Map.class);
        int srccolIndex = Integer.parseInt(srcColumn);
        for (Map.Entry<String, String> entry : srctagMap.entrySet()) {
            String tag = entry.getKey();
            String src = entry.getValue();
            // Source values in the map are one-based, hence the + 1.
            if(srccolIndex + 1 == Integer.parseInt(src)){
                srccol.add(Integer.valueOf(tag));
            }
        }
        return srccol;
    }

    /**
     * Derives the dimension like beforeF7Select. Names outside the four special short names are
     * resolved through the scheme's mapping for this target column rather than by capitalising. It
     * then opens the single-member picker for that dimension, calling back into this class.
     */
    private void showSingleF7(String key, SingleF7TypeEnum typeEnum){
    	
    	EntryGrid eg = this.getControl(ctl_entryentity);
    	QFilter modelFilter = new QFilter("model", "=", this.getModelId());
    	
    	String tagField = null;
    	String selectKey = getSelectKey(key);
    	DynamicObject obj = this.getModel().getEntryRowEntity(ctl_entryentity, eg.getSelectRows()[0]);
    	tagField = obj.getString(selectKey);
    	
    	// The same cut as in beforeF7Select: from the fifth character up to the last "membertree".
    	String dimNumber = tagField.substring(4, tagField.lastIndexOf("membertree"));
    	switch (dimNumber) {
		case "fy":
			dimNumber = "Year";
			break;
		case "ic":
			dimNumber = "InternalCompany";
			break;
		case "scene":
			dimNumber = "Scenario";
			break;
		case "changetype":
			dimNumber = "ChangeType";
			break;
		default:
			// The key decides the target column, so the number comes from the scheme's mapping for
			// that column.
			dimNumber = getTrueDimNumberByKey(key);
			break;
		}
    	
    	QFilter numberFilter = new QFilter("number", "=", dimNumber);
    	DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{modelFilter, numberFilter});
    	
		// The picker is bound to the clicked key, so its result is written back into that column.
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), this.getModelId(), dimObj.getLong("id"), key, null, false, typeEnum);
		f7.setF7title(ResManager.loadKDString("成员选择", "DimCombMappingWelkinPlugin_36", "fi-bcm-formplugin"));
		f7.setCallBackClassName(this.getClass().getName());
		f7.click();
    }
    
    /**
     * Returns the tagdim number of the scheme's bcm_dimmapping entry for this target column; it
     * needs a scheme selected and a matching entry.
     */
    private String getTrueDimNumberByKey(String key){
    	QFilter schemeqf = new QFilter("scheme", "=", ((DynamicObject)this.getModel().getValue(ctl_scheme)).getString("id"));
    	// The target column is taken from the number after "tagdim". "tagdim3" gives "3".
    	QFilter tagqf = new QFilter("entryentity.tagtocombine", "=", key.substring(6));
    	// Only one entry is read; the number is taken through the tagdim reference.
    	DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimmapping", "entryentity.tagdim.number", new QFilter[] {schemeqf, tagqf});
    	
    	return dim.getString("entryentity.tagdim.number");
    }
    
    /**
     * Inserts "select" before the column number of the key. "tagdim2" becomes "tagdimselect2".
     */
    private String getSelectKey(String key){
    	// The resulting field holds the entity number that beforeF7Select and showSingleF7 cut the
    	// dimension name from.
    	String number = key.substring(6);
    	return key.substring(0, 6) + "select" + number;
    }
}
