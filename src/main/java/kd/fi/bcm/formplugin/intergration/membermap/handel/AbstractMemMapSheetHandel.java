/*
 * Drives a spreadsheet editor for the member and combination mappings of one dimension mapping.
 * When opened, it either restores a saved grid layout together with its serialized model, or lays
 * out a fresh grid and refills it row by row from the stored mapping records. Subclasses draw the
 * header rows and convert between grid rows and records. This class finds each mapped column
 * through the "entitysign" user object on its header cell and marks edited rows on the sequence
 * column. F7 picks, lookups, pastes and edits all pass through shared member write-back helpers,
 * and most grid-changing actions end by caching the SpreadManager on the plugin again. Saving
 * turns changed rows into records, deletes records whose ids are gone from the grid, and stores
 * the records and the grid JSON in one transaction, putting back a snapshot of the grid if
 * anything fails.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * Holds the state that every step of one handler shares: the plugin, its SpreadManager, column
 * lookup maps filled lazily from the header row, and the caches used while rows are rebuilt. The
 * constructor reads the "scheme" value from the view model, so the model must already hold a
 * scheme before a handler is created.
 */
public abstract class AbstractMemMapSheetHandel {
	// 界面插件，从插件获取网控
	protected ISDimMemberAndComSettingPlugin plugin;
	// 表格 spread manager ，从插件获取
	protected SpreadManager sm;
	// 网控key
	protected String spKey;
	//缓存vo，用于判断按表的处理逻辑
	protected MemAndComVO vo;

	//源维度在表格上的列
	protected Map<String, Integer> srcSignColIndex;
	//目标维度在表格上的列
	protected Map<String, Integer> targetSignColIndex;
	//内置维度在表格上的列
	protected Map<String, Integer> otherSignColIndex;
	
	//列位置缓存在表格上，为获取签名显示快速定位列
	protected Map<Integer,String> colSignIndex;
	
    // 标记序号所在的列
    protected int hasseq = -1;
    
    //成员缓存管理，通过成员缓存
    protected MemberMsgCache members;
    
    //源系统id
    protected Object ssid;

    //源科目映射编码
    protected String srcAccountNum;
    
    //待回填名称的单元格
    protected RebuildNameModel waitForUpdate ;
    //源是否为NG
    protected boolean isSrcNg ;
    
    //默认最大行数
    protected int maxrow = 2000;
    /**
     * Set in the constructor as the number of source plus target properties plus 10; for example 3
     * source and 2 target properties give 15 columns for an empty grid.
     */
    protected int maxcol ;
    
	
	/**
	 * buildSpread starts the watch, and the warn calls mark checkpoints inside the build and the
	 * row rebuild.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(AbstractMemMapSheetHandel.class);
	protected static final String STAR = "*";
	/**
	 * Shared with subclasses, which use it as their keyword for ignored mappings.
	 */
	protected static final String IGNORE = "IGNORE";
	/**
	 * Key of the tree control whose focused node text names the saved node in the success log.
	 */
	protected static final String TREEVIEW = "treeviewap";
	/**
	 * Text written into row keys for an empty cell, so null and blank cells produce the same key.
	 */
	protected static final String NULL = "null";

    //方案中配置的基础资料实体编码
	protected Set<String> entityNumber;  
 	/**
 	 * Takes the SpreadManager from the plugin for now; buildSpread later replaces it with the
 	 * restored or newly created model. Both isSrcNg and srcAccountNum come from the scheme on the
 	 * view model.
 	 */
 	public AbstractMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spKey) {
		super();
		this.plugin = plugin;
		this.sm = plugin.getSpreadManager();
		this.spKey = spKey;
		this.vo = plugin.getMemAndComVO();
		DynamicObject scheme = (DynamicObject) this.getView().getModel().getValue("scheme");
		MappingContext context = new MappingContext(scheme);
		this.isSrcNg = context.isSrcNg();
		srcAccountNum = getSrcAccountNum();
		int num = vo.getSourcePro().size() + vo.getTargetPro().size();
		maxcol = num + 10;
	} 
 	
 	
	/**
	 * No-op hook for toolbar clicks; subclasses override it to react to their own item keys.
	 */
	public void itemClick(String itemKey) {
    }
 	
	/**
	 * Runs at the start of every build, so the default height of 2000 rows is restored each time
	 * unless a subclass overrides this.
	 */
	protected void initMaxRow() {
		maxrow = 2000;
	}
 	
 	
	/**
	 * Has three paths. With no saved grid record, it shows an empty grid and only draws the
	 * headers. With a record that has no serialized model, it shows an empty grid and rebuilds the
	 * rows from the mapping records. With both, it pushes the stored JSON to the client and
	 * deserializes the model. Every path then sets the same workbook options and caches the model
	 * on the plugin.
	 */
	public void buildSpread() {
		log.startWatch();
		this.initMaxRow();
        DynamicObject queryDimmapping = this.getJsonObject(false);
        log.warn("AbstractMemMapSheetHandel: queryDimmapping");
		if (queryDimmapping != null) {
            String json = queryDimmapping.getString("spreadjson");
            String data = queryDimmapping.getString("data");
            // A record without serialized model data cannot be restored, so the grid starts empty
            // and the rows are reloaded from the mapping records.
            if(StringUtils.isEmpty(data)){
                SpreadClientInvoker.invokeSetSpreadJsonMethod(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), getEmptyJson(maxrow,maxcol));
                sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射","AbstractMemMapSheetHandel_0",
                        "fi-bcm-formplugin",
                        new Object[0]), null);
                if(isFromJQ()) {
                	this.rebuildJQData();
                }else {
                	this.rebuildData();
                }
            }else{
                // The stored JSON is decoded in stages: dealBase64Str prepares the Base64 text,
                // which is then decoded, gunzipped and read as UTF-8, and the result is parsed
                // with key order kept.
                JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(new String(GZIPUtils.uncompress(Base64.getDecoder().decode(DataAndJsonTranslator.dealBase64Str(json))), java.nio.charset.StandardCharsets.UTF_8));
                JSONObject sheetInfo = DataAndJsonTranslator.getSheetInfo(jsonObject);
                JSONObject dataTable = DataAndJsonTranslator.getDataTable(jsonObject,getSheet().getSheetName());
                //行数小于数据行数时扩展行数并重新压缩
                if(sheetInfo.containsKey("rowCount") && sheetInfo.getInteger("rowCount") < dataTable.size()){
                	sheetInfo.put("rowCount", dataTable.size());
                    byte[] base64Bytes = Base64.getEncoder().encode(GZIPUtils.compress(jsonObject.toJSONString()));
                    String base64Text = new String(base64Bytes);
                    json = "base64" + base64Text;
                }
                SpreadClientInvoker.invokeSetSpreadJsonMethod(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), json);
                // The server-side model comes from the serialized data, not from the client JSON;
                // serial id mismatches are ignored while deserializing.
                sm = JsonSerializerUtil.toSpreadManagerIgnoreSerialIDError(data);
                if(isFromJQ()) {
                	this.buildJQSheet();
                }else {
                	this.buildSheet();
                }
            }
            log.warn("AbstractMemMapSheetHandel: if");
        } else {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), getEmptyJson(maxrow,maxcol));
            sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射","AbstractMemMapSheetHandel_0",
                    "fi-bcm-formplugin",
                    new Object[0]), null);
            if(isFromJQ()) {
            	this.buildJQSheet();
            }else {
            	this.buildSheet();
            }
            log.warn("AbstractMemMapSheetHandel: else");
        }
        
        // Turns off extending the paste range, allows Excel style on copy and paste, and sets the
        // drag fill type to 0.
        SpreadClientInvoker.invokeSetWorkbookOptions(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), false));
        SpreadClientInvoker.invokeSetWorkbookOptions(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(),true));
        SpreadClientInvoker.invokeSetWorkbookOptions(this.plugin.getClientViewProxy(), this.plugin.getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.defaultDragFillType.k(), 0));
        // Caches the model so later events on this view work on the same SpreadManager.
        plugin.cacheSpreadModel(sm);
        log.warn("AbstractMemMapSheetHandel: end");
    }
	
 	
    /**
     * Finds the single grid record for this dimension mapping. C3 mappings look for type "2" and
     * every other kind looks for any type other than "2". When isnew is true and nothing is found,
     * a new unsaved record with the matching type is returned, so the save path always gets a
     * record to write; otherwise the result may be null.
     */
    private DynamicObject getJsonObject(boolean isnew) {
    	QFilter qf =  new QFilter("dimmapid","=",vo.getDimMapId());
    	// C3 类型对应 type 2
    	if(vo.getType() == MemAndComVO.VOEnum.C3) {
    		qf.and(new QFilter("type","=","2"));
    	}else {
    		qf.and(new QFilter("type","<>","2"));
    	}
    	DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_ismapjson","spreadjson,data", new QFilter[] {qf});
    	if(obj == null && isnew) {
    		obj = BusinessDataServiceHelper.newDynamicObject("bcm_ismapjson");
    		obj.set("dimmapid", vo.getDimMapId());
    		if(vo.getType() == MemAndComVO.VOEnum.C3) {
    			obj.set("type", "2");
        	}else {
        		obj.set("type", "1");
        	}
    	}
    	return obj;
    }

    /**
     * Builds minimal workbook JSON with one sheet named "sheet1"; the row and column counts are
     * written as quoted strings, for example rowCount "2000" and columnCount "15".
     */
    protected String getEmptyJson(int maxrow, int maxcol) {
        return "{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow + "\",\"columnCount\":\"" + maxcol + "\"}}}";
    }

    /**
     * Returns a fixed cell style for subclasses to apply: a background colour, a thin border entry
     * under "bl" with line colour "#000000", and horizontal and vertical alignment set to 1.
     */
    protected Map<String, Object> getStyleMap() {
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(),"#b2b2b2");
        Map<String, Object> styleMap0 = new HashMap<>();
        styleMap0.put("bls",new String[]{"thin"});
        styleMap0.put("blc",new String[]{"#000000"});
        styleMap.put("bl", styleMap0);
        styleMap.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(),1);
        styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(),1);
        return styleMap;
    }
	
	
	//构建相关表格
	protected abstract void buildSheet();
	/**
	 * Used in place of buildSheet whenever isFromJQ holds, both when rows are rebuilt and when a
	 * saved grid is restored.
	 */
	protected abstract void buildJQSheet();
 	
 	
 	
	//*************单元格点击按原格式生成树处理

	/**
	 * 处理单元格双击事件，根据网格列中拼装的维度签名，确定按哪个F7生成，默认的不定的按原生生成树
	 * 
	 * @param row
	 * @param col
	 */
	public void spreadF7Click(int row, int col) {
		// The header is the first cell from row 1 down that carries "entitysign" in this column;
		// clicks in a column without one open nothing.
		Cell header = getHeader(col);
		if (header != null) {
			String orientity = header.getUserObject("entitysign").toString();
			// Removes the "!dimension" suffix, or maps the special signs to their entity, so the
			// list form opens on a real entity.
			String entity = getRealEntitySign(orientity);
			ListShowParameter lsp;
			// Template columns open the template F7 limited to the current model and to fixed or
			// dynamic template types.
			if ("bcm_templateentity".equals(entity)) {
				lsp = ShowFormHelper.createShowListForm("bcm_templatef7", false);
				QFilter filter = QFilter.of("model = ?", new Object[] { plugin.getModelId() });
				filter.and("templatetype", "in", new String[] { String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType()) });
				lsp.getListFilterParameter().setFilter(filter);
			} else {
				lsp = ShowFormHelper.createShowListForm(entity, false);
				// Entities starting with "bcm" get a tree-style filter: fetch types use the
				// scheme's fetch type filter, reclass parameters use an always-true filter, and
				// everything else is limited to the model with share storage excluded.
				if (isMyF7(entity)) {// 树形结构
					QFilter filter = null;
					if("bcm_fetchtype".equals(entity)) {
						filter = getFetchTypeFilter();
					}else if("bcm_reclassparam".equals(entity)) {
						filter = new QFilter("1","=",1);
					}else {
						filter =QFilter.of("model = ? and storagetype != ?",
								new Object[] { plugin.getModelId(), StorageTypeEnum.SHARE.index });
					}
					// User-defined member trees also need the dimension number taken from after
					// the "!" in the column sign.
					if ("bcm_userdefinedmembertree".equals(entity)) {
						filter.and(new QFilter("dimension.number", "=", getDimNumberByKey(orientity)));
					}
					// The entity member tree leaves out entities flagged as exchange rate
					// entities.
					if (SysDimensionEnum.Entity.getMemberTreemodel().equals(entity)) {
						filter.and(new QFilter("isexchangerate", "=", "0"));
					}
					lsp.getListFilterParameter().setOrderBy("level,number");
					lsp.getListFilterParameter().setFilter(filter);
				} else {
					// Other base data comes from the source system's dimension detail filter and
					// is ordered by number.
					lsp.getListFilterParameter().setOrderBy("number");
					lsp.getListFilterParameter().setFilter(getSSidFilter());
				}
			}
			lsp.setMultiSelect(true);
			// Multiple selection is allowed; closedCallBack handles the returned rows, writing
			// them from the picked cell downwards.
			CloseCallBack closeCallBack = new CloseCallBack(plugin, "cellf7callback");
			lsp.setCloseCallBack(closeCallBack);
			getView().showForm(lsp);
		}
	}
 	
    /**
     * 处理单元格数据列表的值的问题，同样的，根据网格列签名来处理
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // The sign is cached per column by getSignByCol, so each column's header is scanned only
        // once.
        String sign = getSignByCol(args.getC());
        if(StringUtils.isNotEmpty(sign)){
            if ("tmp".equals(sign)) {
                // For template columns, only the first template id seen in each template group is
                // offered. For example, if ids 1 and 2 share a group and id 3 is in another, the
                // lookup gets ids 1 and 3 when 1 is read before 2.
                final QFilter filter = QFilter.of("model = ?", new Object[] {plugin.getModelId()});
                try(final DataSet queryDataSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.test.BeforeF7SelectPluginTest.setFilter(SetFilterEvent)", "bcm_templateentity", "id, group", filter.toArray(), null)) {
                    final Set<Long> groupExist = Sets.newHashSet();
                    final Set<Long> templateIds = Sets.newHashSet();
                    queryDataSet.forEach(q -> {
                        final Long groupId = q.getLong("group");
                        if (groupExist.add(groupId)) {
                            templateIds.add(q.getLong("id"));
                        }
                    });
                    QFilter qFilter = new QFilter("id", "in", templateIds);
                    SpreadUtils.spreadF7lookUpData(plugin.getClientViewProxy(), spKey, "bcm_templateentity",args, qFilter);
                }
            }else if("floatdim".equals(sign) || "textspread".equals(sign)){
                // Float dimension and text columns look up dimensions of the current model.
                QFilter filter =QFilter.of("model = ?", new Object[] {plugin.getModelId()});
                SpreadUtils.spreadF7lookUpData(plugin.getClientViewProxy(), spKey, "bcm_dimension",args, filter);
            }else if(sign.startsWith("_enum_")){
            	// Enum columns leave the lookup to setEnumValues, which does nothing here.
            	this.setEnumValues(args, sign);
            }else if(isMyF7(sign)) {
            	String entity = getRealEntitySign(sign);
            	String dimnum = getDimNumberByKey(sign);
            	QFilter filter = null;
            	if("bcm_fetchtype".equals(entity)) {
            		filter = getFetchTypeFilter();
				}else if("bcm_reclassparam".equals(entity)) {
					filter = new QFilter("1","=",1);
				}else {
            		// Members are limited to the model and to the dimension number in the column
            		// sign, for example the part after "!" in "entity!dim".
            		filter = QFilter.of("model = ? and dimension.number =?", new Object[] {plugin.getModelId(),dimnum});
            		if (SysDimensionEnum.Entity.getMemberTreemodel().equals(entity)) {
						filter.and(new QFilter("isexchangerate", "=", "0"));
					}
            	}
            	SpreadUtils.spreadF7lookUpData(plugin.getClientViewProxy(), spKey, entity, dimnum,args,plugin.getModelId(),filter,null,null,null);
            }else if(isOtherF7(sign)) {
            	String entity = getRealEntitySign(sign);
            	// Non-"bcm" base data columns listed in the scheme use the source system filter.
            	SpreadUtils.spreadF7lookUpData(plugin.getClientViewProxy(), spKey, entity,args,getSSidFilter());
            }
        }
    }
    
	private QFilter getFetchTypeFilter() {
		// Reads the scheme from the view model each call, so it follows the scheme currently
		// shown.
		DynamicObject scheme = (DynamicObject) plugin.getView().getModel().getValue("scheme");
		return IntegrationUtil.getFetchTypeFilter(scheme);
	}


    /**
     * When the source side is NG, the target side's dimension detail filter is used; otherwise the
     * source side's filter is used. The result is applied to base data that is not a "bcm" entity.
     */
    protected QFilter getSSidFilter() {
        DynamicObject scheme = (DynamicObject) plugin.getView().getModel().getValue("scheme");
        MappingContext context = new MappingContext(scheme);
        QFilter qfilter ;
        if(context.isSrcNg()) {
        	qfilter= context.getTarget().getDimDetailQFilter(plugin.getView().getModel(), plugin.getView());
        }else {
        	qfilter= context.getSource().getDimDetailQFilter(plugin.getView().getModel(), plugin.getView());
        }
        return qfilter;
    }

    /**
     * Hook for enum columns' lookup data; empty here, so enum lookups return nothing unless a
     * subclass fills them.
     */
    protected void setEnumValues(LookUpDataArgs args, String sign) {
    }
 	
    /**
     * Writes a value picked in the in-cell lookup back into the model and the client. Template,
     * float dimension and text columns are written directly. F7 columns are written only if
     * beforeUpdateCheck allows. Enum columns show the picked name but store the picked id.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        Cell cell  = getSheet().getCell(arg.getR(), arg.getC());
        String sign = getSignByCol(arg.getC());
        if ("tmp".equals(sign) ) {
        	DimMember mem = setMembackToCell(cell, arg.getName(), arg.getNumber(), (Long) arg.getId());
        	this.showF7Value(arg.getR(), arg.getC(), mem, invoker);
        }else if("floatdim".equals(sign) || "textspread".equals(sign)){
        	DimMember mem = setMembackToCell(cell, arg.getName(), arg.getNumber(), (Long) arg.getId());
        	this.showF7Value(arg.getR(), arg.getC(),  mem, invoker);
        } 
        if(isF7(sign)) {
        	if(this.beforeUpdateCheck(arg.getR(), arg.getC(), invoker)){
        		DimMember mem = setMembackToCell(cell, arg.getName(), arg.getNumber(), (Long) arg.getId());
        		this.showF7Value(arg.getR(), arg.getC(),  mem, invoker);
    		}
        } else if (isEnum(sign)) {
        	invoker.updataValue(arg.getR(), arg.getC(), arg.getName());
        	// changeEnumValue sees the new id as text before the cell value is replaced, so a
        	// subclass can still compare it with the old value.
        	changeEnumValue(cell, String.valueOf(arg.getId()), invoker);
            cell.setValue(arg.getId());
        	this.setCellChange(cell);
        }
        // Client updates queued above are sent in one call; the model is then cached so the
        // written members persist.
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }
    
    
    /**
     * Hook called when an enum cell changes; empty here.
     */
    protected void changeEnumValue(Cell cell,String newVal, SpreadEasyInvoker invoker) {
	}


	//***********表格基础方法处理******************************
    
    protected Cell getHeader(int col) {
        // Row 0 is skipped, so the header sign must sit in row 1 or below; the first row with
        // "entitysign" in the column wins.
        int maxrow = getSheet().getMaxRowCount();
        for(int i=1;i < maxrow;i++){
            Cell cell = getSheet().getCell(i,col);
            if(cell.getUserObject("entitysign") != null){
                return cell;
            }
        }
        return null;
    }

    protected Sheet getSheet() {
        // Only the first sheet of the book is used.
        return sm.getBook().getSheet(0);
    }

    protected Cell getSeqCell(int row) {
        // Scans the given row from column 1 rightwards for the first cell carrying "entitysign";
        // column 0 is never checked.
        int maxCol = getSheet().getMaxColumnCount();
        for(int i=1;i < maxCol;i++){
            Cell cell = getSheet().getCell(row,i);
            if(cell.getUserObject("entitysign") != null){
                return cell;
            }
        }
        return null;
    }

    /**
     * Memoizes the sign for each column, null included, so a column that had no header when first
     * asked keeps returning null until colSignIndex is reset.
     */
    protected String getSignByCol(int col) {
    	if(colSignIndex ==null) {
    		colSignIndex = new HashMap<Integer,String>();
    	}
    	if(!colSignIndex.containsKey(col)) {
    		Cell head =  getHeader(col);
    		if(head != null) {
    			colSignIndex.put(col, head.getUserObject("entitysign").toString());
    		}else {
    			colSignIndex.put(col, null);
    		}
    	}
		return colSignIndex.get(col);
    }
    
    
    // 从页面缓存获取源开始的列
    protected int getFirstSrcCol() {
    	// Returns -1 when the page cache has no entry; the value is kept as text in the page
    	// cache, so it lasts across requests on the same page.
    	String firstSrc = plugin.getPageCache().get("firstsrc");
    	if(firstSrc ==  null) {
    		return -1;
    	}
    	return Integer.parseInt(firstSrc);
    }
    // 缓存源开始的列
    protected void cacheFirstSrcCol(int col) {
    	plugin.getPageCache().put("firstsrc", col + "");
    }
    
    
    /**
     * 建立签名和列之间的关系，用于快速根据签名定位列位置
     */
    public void initSignColMap() {
		// Reads only row 1. Signs containing "!" are dimension columns: those at or after the
		// cached first source column go to the source map, and all others go to the target map,
		// including every "!" column when no first source column is cached. Signs without "!" go
		// to the other map. Example: first source column 5 puts a "!" sign in column 3 into target
		// and one in column 6 into source. If a sign repeats, the later column wins.
		srcSignColIndex = new HashMap<String, Integer>();
		targetSignColIndex = new HashMap<String, Integer>();
		otherSignColIndex = new HashMap<String, Integer>();
		int maxcol = getSheet().getMaxColumnCount();
		for (int col = 0; col < maxcol; col++) {
			Cell cell = getSheet().getCell(1, col);
			if (cell.getUserObject("entitysign") != null) {
				String sign = cell.getUserObject("entitysign").toString();
				if (sign.contains("!")) {
					int firstSrcCol = getFirstSrcCol();
					if (firstSrcCol != -1 && col >= firstSrcCol) {
						srcSignColIndex.put(sign, col);
					} else {
						targetSignColIndex.put(sign, col);
					}
				} else {
					otherSignColIndex.put(sign, col);
				}
			}
		}
	}
    
	/**
	 * 根据实体编码和维度编码获取列签名
	 * @param entity
	 * @param dimNum
	 * @return
	 */
	private String getEntitySign(String entity, String dimNum) {
		// With a dimension number the sign is "entity!dimNum". Without one, the number registered
		// for the entity in DimEntityNumEnum is used, and the entity is returned unchanged when
		// none is registered.
		if (dimNum != null) {
			entity = buildColEntityKey(entity, dimNum);
		} else {
			String number = DimEntityNumEnum.getNumberByEntieyNum(entity);
			if (StringUtils.isNotEmpty(number)) {
				entity = buildColEntityKey(entity, number);
			}
		}
		return entity;
	}
    /**
     * 获取源列位顺
     * @param entity
     * @param dimNum
     * @return
     */
    protected int getSrcColByEntity(String entity, String dimNum) {
		// The three maps are filled together on first use, so checking only this map is enough; -1
		// means no source column has that sign.
		entity = getEntitySign(entity,dimNum);
		if(srcSignColIndex == null) {
			initSignColMap();
		}
		Integer col = srcSignColIndex.get(entity);	
		return col == null ? -1 : col;
    }
    /**
     * 目标维度列位顺
     * @param entity
     * @return
     */
    protected int getTargetColByEntity(String entity, String dimNum) {
    	entity = getEntitySign(entity,dimNum);
		if(targetSignColIndex == null) {
			initSignColMap();
		}
		Integer col = targetSignColIndex.get(entity);	
		return col == null ? -1 : col;
    }

    /**
     * Checks the map values, that is the column positions, so any target column returns true
     * whatever its sign.
     */
    protected boolean isTargetCol(int col) {
    	if(targetSignColIndex == null) {
			this.initSignColMap();
		}
    	return targetSignColIndex.containsValue(col);
    }
    /**
     * Looks up columns whose sign has no "!"; -1 when absent.
     */
    protected int getOtherColByEntity(String entity, String dimNum) {
    	entity = getEntitySign(entity,dimNum);
		if(otherSignColIndex == null) {
			initSignColMap();
		}
		Integer col = otherSignColIndex.get(entity);	
		return col == null ? -1 : col;
    }
    

    //**********事件监听处理**************************************
    
    
    /***
     * 记录变更
     * @param cell
     */
    protected void setCellChange(Cell cell) {
    	 // Sets three markers: the cell's own change value, "ischange" on the row's sequence cell,
    	 // which collectDynamicObjects uses to pick rows to save, and a sheet-level "change" flag
    	 // that actionSave removes.
    	 cell.setChangeVal(Boolean.TRUE);
    	 int seqIndex = getSeqIndex();
         Cell seqCell = getSheet().getCell(cell.getRow(), seqIndex);
         seqCell.setUserObject("ischange", true);
         getSheet().putUserObject("change",true);
	}
    //*************事件处理器常用方法*****************************

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取表头对象进行分析，
        Cell head =  getHeader(this.plugin.getSpreadSelector().getStartCol());
        // Row and column where the F7 was opened; the picked records are written from this row
        // downwards in the same column.
        int r = this.plugin.getF7SelectRow(),c = this.plugin.getF7SelectCol();
        ListSelectedRowCollection coll = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // Null when the list form is closed without returning a selection, in which case nothing
        // changes.
        if (coll == null) {
        	return;
        }
        List<String> ids = new ArrayList<String>();
        // The key type is taken from the rows of the selection, so ids are converted to longs for
        // the query when the keys are long.
        boolean isLongType = true;
        for (ListSelectedRow li : coll) {
        	isLongType = li.isPkLongType();
        	ids.add(li.getPrimaryKeyValue().toString());
        }

        String entity = head.getUserObject("entitysign").toString();
        entity = getRealEntitySign(entity);
        // The loaded map may be keyed by Long; the lookup below first tries the string id and then
        // its long value.
        Map<Object , DynamicObject> clos = BusinessDataServiceHelper.loadFromCache(entity,"id,name,number", new QFilter[] {new QFilter("id", "in",isLongType?LongUtil.toLongList(ids):ids)});
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        int index = 0;
        List<DynamicObject> objlist = new ArrayList<>(clos.values());
        List<String> errormsg = new ArrayList<String>();
        // A subclass can refuse the whole pick here, for example when several rows were picked but
        // only one is allowed.
        if(isNormalCloBak(r,c,invoker,objlist)) {
	        // If more records were picked than rows remain below the start row, rows are added at
	        // the bottom. Example: 2000 rows, start row 1995, 8 picks: 5 rows remain, so 3 rows
	        // are inserted at row 2000.
	        int leafrow = getSheet().getMaxRowCount() - r ;
	        leafrow = Math.max(leafrow, 0);
			if (clos.size() > leafrow) {
				insertRowFromInxdex(getSheet().getMaxRowCount(), clos.size() - leafrow);
			}
			// Goes through ids in pick order, so the nth picked record lands in row r+n.
			for (Object id : ids) {
				DynamicObject obj = clos.get(id);
				if(obj == null) {
					obj = clos.get(Long.valueOf(id.toString()));
				}
				// Ids that did not load are reported but still take up a row, because index is
				// increased for every id.
				if(obj == null) {
					errormsg.add(String.format(ResManager.loadKDString("%s不合法；","AbstractMemMapSheetHandel_1",
				                "fi-bcm-formplugin",
				                new Object[0]), id));
				} 
				if (this.beforeUpdateCheck(r + index, c, invoker) && obj != null) {
					Cell cell = getSheet().getCell(r + index, c);
					try {
						DimMember mem = setMembackToCell(cell, obj.getString("name"), obj.getString("number"), obj.getLong("id"));
						this.showF7Value(r + index, c,  mem, invoker);
					}catch (NumberFormatException  e) {
						errormsg.add(String.format(ResManager.loadKDString("编码为%1$s的成员内置FID异常：%2$s","AbstractMemMapSheetHandel_11",
				                "fi-bcm-formplugin",
				                new Object[0]), obj.getString("number"),obj.get("id")));  
					}
				}
				index++;
			}
        }
		invoker.startToInvoke();
		plugin.cacheSpreadModel(sm);
		// All problems are shown together in one message after the valid rows have been written.
		if (errormsg.size() > 0) {
			this.getView().showMessage(errormsg.toString());
		}
	}
    /**
     * 非正常返回，如取消或者不支持返回返回多选问题或者其他
     * 这些情况不需要进行任务处理
     * @param row
     * @param col
     * @param invoker 
     * @param clos 
     * @return
     */
    protected boolean isNormalCloBak(int row, int col, SpreadEasyInvoker invoker, List<DynamicObject> clos) {
    	// Default accepts every close; subclasses return false to skip writing.
    	return true;
    }
    
    /**
     * 判断前置条件，用于值更新前的判断
     * @param r
     * @param c
     * @param invoker
     * @return
     */
    protected boolean beforeUpdateCheck(int r, int c,SpreadEasyInvoker invoker) {
    	// Default allows every write; F7 fill-back, F7 pick and paste all call this before putting
    	// a member into a cell.
    	return true;
    }
    
    
    protected void showF7Value(int r, int c, DimMember mem,
			SpreadEasyInvoker invoker) {
    	// Only the display text is sent to the client; the model value set by setMembackToCell
    	// stays the member number.
    	invoker.updataValue(r, c,  getShowName(mem));
	}



    protected String getShowName(DimMember mem) {
		return getShowName(mem.getNumber() , mem.getName());
	}

    protected String getShowName(String number , String name) {
        // Delegates the display format of number and name to MapSheetUtil.
        return MapSheetUtil.getShowName(number, name);
    }


    // ***********保存相关处理*****************************

    
    public void checkAndUpdate() {

	}
    
    
    /**
     * Runs first in actionSave; a KDBizException thrown here stops the save and puts the grid
     * snapshot back.
     */
    protected void checkBeforeSave() {    	  
 	}

 	/**
 	 * Runs after the records are collected, so new rows already have ids by then.
 	 */
 	protected void checkBeforeSave4Group() {
 	}
 	
 	
 	/**
 	 * Must return the same key for rows that hold the same mapping, because checkRepeatData
 	 * compares these keys for equality.
 	 */
 	protected abstract String getRowInfo(List<Cell> rowCells);
 	
 	/**
 	 * Scans data rows from row 2 and skips rows with no value in any signed column. The first row
 	 * with a key is remembered by its 1-based number, and a repeat throws. Example: rows with
 	 * index 3 and 7 giving the same key report rows 4 and 8.
 	 */
 	protected void checkRepeatData() {
		Sheet sheet = getSheet();
		Map<String, Integer> map = new HashMap<>(16);
		for (int row = 2; row < sheet.getMaxRowCount(); row++) {
			List<Cell> rowCells = sheet.getRow(row, Boolean.TRUE);
			if (isAllNone(row)) {
				continue;
			}
			String key = getRowInfo(rowCells);
			if(map.containsKey(key)){
				throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行数据与第%2$s行数据相同，无法保存。","GroupMemMapSheetHandel_16",
		                "fi-bcm-formplugin",
		                new Object[0]), map.get(key), row + 1));
			}else{
				map.put(key, row + 1);
			}
		}
	}

    /***
     * 具体保存方法，收集表格数据保存到实体中
     * @param spreadJson 
     */
	 public void actionSave(String spreadJson) {
		// A JSON snapshot is taken before anything changes the grid, since collecting assigns ids
		// and clears markers, and simpleModel drops members.
		String sheetBeforeSave = JsonSerializerUtil.toJson(this.sm);
		try {
			checkBeforeSave();
			List<DynamicObject> need2Save = collectDynamicObjects();
			checkBeforeSave4Group();
			// Collected after collectDynamicObjects, so rows the user emptied, whose ids were just
			// removed there, fall out of the keep list and their records are deleted.
			List<Object> notDeleteId = collectNotDeleteids();
			simpleModel();// 清理模型，防止有冗余值影响保存效率速度，快速保存
			if (getSheet().getUserObject() != null) {
				getSheet().getUserObject().remove("change");
			}
			// This check runs after the ids are collected and the change flags are cleared. An
			// early return here puts the sheet back as it was before the save, with its row ids,
			// members and change markers, since nothing was saved.
			boolean isOneInDynamicObject = checkOneInDynamicObject(need2Save);
			if (isOneInDynamicObject) {
				restoreSheet(sheetBeforeSave);
				getView().showTipNotification(ResManager.loadKDString("IN表达式的成员必须要一个以上。","AbstractMemMapSheetHandel_13",
		                "fi-bcm-formplugin",
		                new Object[0]));
				return;
			}
			this.saveData(spreadJson,need2Save,notDeleteId);
			writeSaveSuccessLog();
			plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AbstractMemMapSheetHandel_2",
					"fi-bcm-formplugin",
					new Object[0]));
			this.plugin.cacheSpreadModel(this.sm);
		} catch (KDBizException e) {
			restoreSheet(sheetBeforeSave);
			getView().showTipNotification(e.getMessage());
		}
	}
	 /**
	  * 集团映射中，源维度存在IN表达式时，同一源维度必须有一个以上的成员，否则不允许保存
	  * */
     private boolean checkOneInDynamicObject(List<DynamicObject> need2Save) {
    	    Map<Long,Integer> checkMap = new HashMap<Long,Integer>(16);
    	    Long id = null;
            for(DynamicObject d:need2Save) {
            	if(!"bcm_isgroupmap".equals(d.getDataEntityType().getName())) {
            		continue;
            	}
                DynamicObjectCollection isgroupsrcmapentrys = d.getDynamicObjectCollection("isgroupsrcmapentry");
                for(DynamicObject srcmapentry:isgroupsrcmapentrys) {
            		 if(!"4".equals(srcmapentry.getString("scope"))) {
            			 continue;
            		 }
            		 id = srcmapentry.getLong("srcdimension");
            		 checkMap.put(id, checkMap.get(id) == null ? 1 : checkMap.get(id) + 1);
            	}
            }
    	    for (Integer numn : checkMap.values()) {
    			if(numn == 1) {
    				return true;
    			}
    		}
    	    
    	    return false;
    }


	/**
	 * Puts back the sheet saved before collecting, since collecting gives new rows their ids and
	 * clears the change markers, and simpleModel drops the members of those rows.
	 */
	private void restoreSheet(String sheetBeforeSave) {
		this.sm = JsonSerializerUtil.toSpreadManager(sheetBeforeSave);
		this.plugin.cacheSpreadModel(this.sm);
	}

	/**
	 * The log text combines the scheme number with the text of the focused tree node. If the tree,
	 * its state or the focused node is missing, the NullPointerException is caught and a fixed
	 * label is used instead.
	 */
	protected void writeSaveSuccessLog() {
         DynamicObject scheme = (DynamicObject) this.plugin.getView().getModel().getValue("scheme");
         String schemeName = String.format(ResManager.loadKDString("集成方案%s","AbstractMemMapSheetHandel_8",
                 "fi-bcm-formplugin",
                 new Object[0]), scheme.getString("number"));
         TreeView tree = this.plugin.getView().getControl(TREEVIEW);
         String nodeName;
         try {
             nodeName = tree.getTreeState().getFocusNode().get("text").toString();
         } catch (NullPointerException e) {
             nodeName = ResManager.loadKDString("成员映射","AbstractMemMapSheetHandel_3",
                     "fi-bcm-formplugin",
                     new Object[0]);
         }
         String description = String.format(ResManager.loadKDString("%1$s，%2$s保存成功。","AbstractMemMapSheetHandel_12",
                 "fi-bcm-formplugin",
                 new Object[0]), schemeName, nodeName);
         plugin.writeLog(getOperationSave() , description);
     }

    private String getOperationSave() {
         return ResManager.loadKDString("保存成员映射","AbstractMemMapSheetHandel_9",
                 "fi-bcm-formplugin",
                 new Object[0]);
    }

    /**
     * Only columns with a header sign are checked, so a row with text only in unsigned columns
     * counts as empty.
     */
    protected boolean isAllNone(int row) {
        for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
            String sign = getSignByCol(col);
            if (sign != null) {
                Cell cell = getSheet().getCell(row, col);
                String v = (cell.getValue() == null) ? "" : cell.getValue().toString();
                if (StringUtils.isNotEmpty(v)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Turns rows whose sequence cell has "ischange" into records to save. A new row gets a fresh
     * global id, the scheme, the dimension mapping and creator fields, and the id is written back
     * to the sequence cell so the next save updates it. An existing row that is now empty loses
     * its id so its record is deleted. Other existing rows are loaded in one batch and passed to
     * updateDynamicObject.
     */
    public List<DynamicObject> collectDynamicObjects() {
        int seqCol = getSeqIndex();
        List<DynamicObject> need2Save = new ArrayList<>();
        Map<Integer, Object> id = new HashMap<>();

        // The scheme id comes from the stored dimension mapping; if that mapping no longer exists
        // the save stops with a message asking to reopen the page.
        DynamicObject  sc =  BusinessDataServiceHelper.loadSingleFromCache("bcm_isdimmap","scheme.id", new QFilter[] {new QFilter("id","=",vo.getDimMapId())});
        if( sc == null) {
        	throw new KDBizException(ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。","DIMemberMappingPlugin_13",
	                "fi-bcm-formplugin",
	                new Object[0]));
        }
        long scheme = sc.getLong("scheme.id");
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            Cell cell = getSheet().getCell(row, seqCol);
            if (cell.getUserObject("ischange") != null) {
                Object iddd = cell.getUserObject("id");
                boolean isAllNone = isAllNone(row);
                if (iddd == null) {// 不存在
                	// A new row left empty is not saved, and its marker is dropped.
                	if(isAllNone) {
                		cell.removeUserObject("ischange");
                		continue;
                	}
                    DynamicObject object = packDynamicObject(row);
                    // A null from packDynamicObject skips the row; it keeps its "ischange" marker,
                    // so simpleModel leaves its members in place.
                    if(object == null) {
                    	continue;
                    }
                    iddd = GlobalIdUtil.genGlobalLongId();
                    object.set("schemeid", scheme);
                    object.set("dimmapid", vo.getDimMapId());
                    object.set("id", iddd);
                    setCreateTimeAndUser(object);
                    setModifyTimeAndUser(object);
                    need2Save.add(object);
                    cell.setUserObject("id",iddd);
                } else {
                	if(isAllNone) {
                		cell.removeUserObject("id");
                		cell.removeUserObject("ischange");
                		continue;
                	}
                    id.put(row, iddd);
                }
                cell.removeUserObject("ischange");
            }
        }

        if (id.size() > 0) {
            // The entity type is taken from a new blank object of getDynamicObjectType, and all
            // changed existing rows are loaded in one call.
            DynamicObject[] docs = BusinessDataServiceHelper.load(id.values().toArray(),
						BusinessDataServiceHelper.newDynamicObject(getDynamicObjectType()).getDynamicObjectType());
            Map<Object,DynamicObject> col = resultToMap(docs);
            for (Map.Entry<Integer, Object> v : id.entrySet()) {
                DynamicObject object = updateDynamicObject(v.getKey(), col.get(v.getValue()));
                setModifyTimeAndUser(object);
                need2Save.add(object);
            }
        }
        return need2Save;
    }

 


	/**
	 * Maps each loaded record by its "id" value so changed rows can find their record by the id
	 * stored on the grid.
	 */
	private Map<Object, DynamicObject> resultToMap(DynamicObject[] objects) {
    	Map<Object, DynamicObject> map = new HashMap<>(16);
    	for (DynamicObject ob : objects) {
			map.put(ob.get("id"), ob);
		}
    	return map;
	}

    /**
     * Every row with an id counts, changed or not, so unchanged saved rows are never deleted.
     */
    private List<Object> collectNotDeleteids() {
        int seqCol = getSeqIndex();
        List<Object> nodeleteid = new ArrayList<>();
        for (int row = 2; row < getSheet().getMaxRowCount(); row++) {
            Cell cell = getSheet().getCell(row, seqCol);
            Object id = cell.getUserObject("id");
            if (id != null) {
                nodeleteid.add(id);
            }
        }
        return nodeleteid;
    }

    /**
     * Runs the delete and both saves in one transaction. It first deletes records of this
     * dimension mapping that are not in the keep list, narrowed to srctype "1" for C1 and C2 or
     * "2" for C3, with no srctype condition for other kinds. It then saves the records, and
     * finally the grid JSON and serialized model in the grid record.
     */
    private void saveData(String spreadJson, List<DynamicObject> need2Save, List<Object> notDeleteId) {
        try (TXHandle tx = TX.required(this.getClass().getName());) {
            try {
                QFilter notid = new QFilter("id", "not in", notDeleteId);
                QFilter dimmap = new QFilter("dimmapid", "=", vo.getDimMapId());
                if( vo.getType() == MemAndComVO.VOEnum.C1 || vo.getType() ==MemAndComVO.VOEnum.C2) {
                	dimmap.and(new QFilter("srctype","=","1"));
                } else if(vo.getType() ==  MemAndComVO.VOEnum.C3) {
                	dimmap.and(new QFilter("srctype","=","2"));
                }
                DeleteServiceHelper.delete(getDynamicObjectType(), new QFilter[] { notid, dimmap });
                SaveServiceHelper.save(need2Save.toArray(new DynamicObject[0]));
                DynamicObject json = getJsonObject(true);
                json.set("spreadjson", spreadJson);
                json.set("data", plugin.getSpreadModelSeria(sm));
                SaveServiceHelper.save(new DynamicObject[] { json });
            } catch (Throwable e) {
                // Any failure rolls back the delete and saves and is rethrown as KDBizException,
                // which actionSave turns into restoring the grid.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
    
    
    /**
     * 简化模型，删除冗余数据
     */
	protected void simpleModel() {
		int seqCol = getSeqIndex();
		for (int row = 0; row < getSheet().getMaxRowCount(); row++) {
			Cell seqCell = getSheet().getCell(row, seqCol);
			if (seqCell.getUserObject("ischange") == null &&
					seqCell.getUserObject("entitysign") == null) {
				for (int col = seqCol; col < getSheet().getMaxColumnCount(); col++) {
					Cell cell = getSheet().getCell(row, col);
					cell.removeUserObject("KEY_DIM_FLAG");
					cell.setChangeVal(false);
				}
			}
		}
	}
    
    /**
     * Final so every handler resolves the view through the plugin.
     */
    public final IFormView getView(){
        return this.plugin.getView();
    }

    /**
     * Builds a detached member with no parent, whose dimension is made only from the given name
     * and number.
     */
    protected DimMember packMem(String memname, String memnumber, String dimnum, String dimname) {
        IDimension dimension = new Dimension(dimname, dimnum, null);
        return new DimMember(memname, memnumber, null, dimension);
    }

    protected void setCreateTimeAndUser(DynamicObject object) {
        // Creator is the current request user and the time comes from the server's time service.
        object.set("creator", RequestContext.get().getUserId());
        object.set("createtime", TimeServiceHelper.now());
    }

    protected void setModifyTimeAndUser(DynamicObject object) {
        object.set("modifier", RequestContext.get().getUserId());
        object.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * 按字段值查找已有分录，找不到时新增一行
     */
    protected DynamicObject getOldEntry(DynamicObjectCollection col, String key, long id) {
        // Compares the key field as a long. The added entry is already part of the collection, so
        // callers that fill it need not add it again.
        for (DynamicObject object : col) {
            if (object.getLong(key) == id) {
                return object;
            }
        }
        return col.addNew();
    }

    /**
     * Matches are gathered first and removed afterwards, so the collection is not changed while
     * being iterated; every entry with the id is removed.
     */
    protected void deleteAllOldEntry(DynamicObjectCollection col, String key, long id) {
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject object : col) {
            if (object.getLong(key) == id) {
                objects.add(object);
            }
        }
        col.removeAll(objects);
    }

    /**
     * 新行的必填项为空时提示
     */
    protected boolean isContinute(boolean isNew, int row, String name, boolean mustinput) {
        // Throws only for a new row with a required value missing; the row index is shown 1-based,
        // so index 4 reports row 5. In every other case it returns true.
        if (isNew && mustinput) {
            row++;
            throw new KDBizException(String.format(ResManager.loadKDString("请完整填写第%1$s行%2$s。","AbstractMemMapSheetHandel_4",
                    "fi-bcm-formplugin",
                    new Object[0]), row, name));
        }
        return true;
    }

    /**
     * Default for mapping kinds without automatic matching: shows an unsupported-type tip and
     * changes nothing.
     */
    public void autoMatchNG(MemAndComVO memAndComVO, MappingContext mappingContext) {
        getView().showTipNotification(ResManager.loadKDString("不支持的类型","AbstractMemMapSheetHandel_5",
                "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     * Same default tip as autoMatchNG; subclasses that support matching by number override this.
     */
    public void autoMatchNumber(MemAndComVO memAndComVO, MappingContext mappingContext) {
        getView().showTipNotification(ResManager.loadKDString("不支持的类型","AbstractMemMapSheetHandel_5",
                "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     * Same default tip; tmpId is only used by overriding subclasses.
     */
    public void autoMatchTMP(MemAndComVO memAndComVO, MappingContext mappingContext, Object tmpId) {
        getView().showTipNotification(ResManager.loadKDString("不支持的类型","AbstractMemMapSheetHandel_5",
                "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     * Same default tip; subclasses that can fill target members override this.
     */
    public void fillTargetMember(MemAndComVO memAndComVO, MappingContext mappingContext) {
        getView().showTipNotification(ResManager.loadKDString("不支持的类型","AbstractMemMapSheetHandel_5",
                "fi-bcm-formplugin",
                new Object[0]));
    }

    /**
     * 批量粘贴处理，按列签名把值匹配成成员后回填
     */
    public void beforeUpdateMulValue(NotifyEvent mulevt) {
        // Cancels the client's own update so that this method alone decides what each pasted cell
        // holds.
        mulevt.setCancel(true);
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        List<LinkedHashMap<String, Object>> value = data.getValues();
        Table<String, String, Integer> indexTable = HashBasedTable.create();
        Table<Integer, String, Object> msgTable = HashBasedTable.create();
        // Without fuzzy matching, all pasted members are first looked up in one batch per column
        // sign, filling indexTable and msgTable.
        if (!supportFuzzyMatch()) {
            collectMemberMsg(value, indexTable, msgTable);
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
        invoker.setBatch(true);
        for (LinkedHashMap<String, Object> map : value) {
            Cell cell = getSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
            String sign = getSignByCol(cell.getCol());
            // Values are trimmed, and any casing of true or false is written as "True" or "False".
            String valueString = map.get("v") == null ? "" : map.get("v").toString().trim();
            if (valueString.equalsIgnoreCase("True")) {
                valueString = "True";
            }
            if (valueString.equalsIgnoreCase("False")) {
                valueString = "False";
            }
            if (StringUtils.isNotEmpty(sign)) {
                String entity = getRealEntitySign(sign);
                // In fuzzy mode only enum columns are written here; for other non-empty values
                // only beforeUpdateCheck is called, and this method does not set the cell.
                if (supportFuzzyMatch()) {
                    if (isEnum(entity)) {
                        pasteEnum(invoker, cell, entity, valueString);
                    }
                    if (StringUtils.isNotEmpty(valueString)) {
                        beforeUpdateCheck(cell.getRow(), cell.getCol(), invoker);
                    }
                    continue;
                }
                if (isF7(entity)) {
                    // A subclass can fully handle a value here, for example expressions, and stop
                    // the normal member match.
                    if (specialPaste(valueString, cell, indexTable, msgTable, invoker)) {
                        continue;
                    }
                    String dinmun = getDimNumberByKey(sign);
                    // The whole value is tried first, then the part before the first "|". For
                    // example "1001|Cash" falls back to "1001" when the full text is not indexed.
                    Object msgindexObject = indexTable.get(valueString, dinmun);
                    // 按“编码|名称”格式取编码再匹配
                    if (msgindexObject == null && !valueString.equals("|")) {
                        String number = valueString.split("\\|")[0];
                        msgindexObject = indexTable.get(number, dinmun);
                    }
                    if (msgindexObject != null) {
                        // A matched member whose write is refused leaves the cell model alone and
                        // blanks only the shown text.
                        if (beforeUpdateCheck(cell.getRow(), cell.getCol(), invoker)) {
                            int msgindex = (Integer) msgindexObject;
                            String memname = (String) msgTable.get(msgindex, "name");
                            String memnumber = (String) msgTable.get(msgindex, "number");
                            long id = (Long) msgTable.get(msgindex, "id");
                            DimMember mem = setMembackToCell(cell, memname, memnumber, id);
                            showF7Value(cell.getRow(), cell.getCol(), mem, invoker);
                            continue;
                        }
                        invoker.updataValue(cell.getRow(), cell.getCol(), null);
                        continue;
                    }
                    // A value with no matching member clears the cell's members and value and
                    // marks it changed, so a failed paste saves as empty.
                    cell.clearMembersOfUserObject();
                    cell.setValue(null);
                    setCellChange(cell);
                    DimMember mem = packMem("", "", "", "");
                    showF7Value(cell.getRow(), cell.getCol(), mem, invoker);
                    invoker.updataValue(cell.getRow(), cell.getCol(), null);
                    continue;
                }
                if (isEnum(entity)) {
                    pasteEnum(invoker, cell, entity, valueString);
                    continue;
                }
                // Columns that are neither F7 nor enum keep the trimmed text as typed and mark the
                // row changed.
                cell.setValue(valueString);
                setCellChange(cell);
                continue;
            }
            // Cells outside signed columns take the text without a change marker, so they never
            // cause a row to save.
            cell.setValue(valueString);
        }
        invoker.startToInvoke();
        plugin.cacheSpreadModel(sm);
    }

    /**
     * 按列签名批量查询粘贴值对应的成员，编码、名称、编码|名称都作为索引
     */
    private void collectMemberMsg(List<LinkedHashMap<String, Object>> value, Table<String, String, Integer> indexTable,
            Table<Integer, String, Object> msgTable) {
        // Gathers candidate numbers or names per column sign, skipping a bare "|", then queries
        // each sign's entity once with a number-or-name match.
        Multimap<String, String> dim2mem = HashMultimap.create();
        for (LinkedHashMap<String, Object> map : value) {
            String entity = getSignByCol((Integer) map.get("c"));
            Object v = map.get("v");
            if (entity != null && v != null && !v.equals("|")) {
                String valueString = v.toString();
                analysisMembers(dim2mem, valueString, entity);
            }
        }
        // The index runs across all signs, so each member found gets its own row in msgTable.
        int i = 0;
        for (String key : dim2mem.keySet()) {
            String entity = getRealEntitySign(key);
            String dinmun = getDimNumberByKey(key);
            DynamicObjectCollection col = null;
            if ("bcm_templateentity".equals(entity)) {
                // Templates are matched only within the current model.
                col = QueryServiceHelper.query(getRealEntitySign(key), "id,name,number",
                        new QFilter[] { new QFilter("model", "=", plugin.getModelId()),
                                new QFilter("number", "in", dim2mem.get(key)).or(new QFilter("name", "in", dim2mem.get(key))) });
            } else if (isMyF7(entity)) {
                if ("bcm_fetchtype".equals(entity)) {
                    // Fetch types are matched by number or name without a model condition.
                    col = QueryServiceHelper.query(getRealEntitySign(key), "id,name,number",
                            new QFilter[] { new QFilter("number", "in", dim2mem.get(key))
                                    .or(new QFilter("name", "in", dim2mem.get(key))) });
                } else {
                    // Other "bcm" members are limited to the model, the column's dimension number,
                    // and non-share storage.
                    col = QueryServiceHelper.query(getRealEntitySign(key), "id,name,number",
                            new QFilter[] { new QFilter("model", "=", plugin.getModelId()),
                                    new QFilter("dimension.number", "=", dinmun),
                                    new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index),
                                    new QFilter("number", "in", dim2mem.get(key))
                                            .or(new QFilter("name", "in", dim2mem.get(key))) });
                }
            } else if (isOtherF7(entity)) {
                // Scheme base data not starting with "bcm" uses the source system filter.
                col = QueryServiceHelper.query(getRealEntitySign(key), "id,name,number",
                        new QFilter[] { getSSidFilter(),
                                new QFilter("number", "in", dim2mem.get(key)).or(new QFilter("name", "in", dim2mem.get(key))) });
            }
            if (col != null && col.size() > 0) {
                for (DynamicObject obj : col) {
                    // Each member is indexed three ways under its dimension number: by number, by
                    // name and by "number|name". Example: index 0 with number "1001" and name
                    // "Cash" gives keys "1001", "Cash" and "1001|Cash". A later member with the
                    // same key replaces the earlier index.
                    indexTable.put(obj.getString("number"), dinmun, i);
                    indexTable.put(obj.getString("name"), dinmun, i);
                    indexTable.put(obj.getString("number") + '|' + obj.getString("name"), dinmun, i);
                    msgTable.put(i, "name", obj.getString("name"));
                    msgTable.put(i, "number", obj.getString("number"));
                    msgTable.put(i, "id", obj.getLong("id"));
                    i++;
                }
            }
        }
    }

    /**
     * Adds the whole value and the part before the first "|". A value without "|" adds the same
     * string twice, which the set-backed multimap stores once.
     */
    protected void analysisMembers(Multimap<String, String> dim2mem, String valueString, String entity) {
        dim2mem.put(entity, valueString);
        dim2mem.put(entity, valueString.split("\\|")[0]);
    }

    /**
     * Default handles nothing and returns false, so the normal member match runs.
     */
    protected boolean specialPaste(String valueString, Cell cell, Table<String, String, Integer> indexTable,
            Table<Integer, String, Object> msgTable, SpreadEasyInvoker invoker) {
        return false;
    }

    /**
     * Replaces any members on the cell with the given one and stores its number as the cell value;
     * the name is shown only through showF7Value. The row is marked changed.
     */
    protected DimMember setMembackToCell(Cell cell, String memname, String memnumber, long id) {
        cell.clearMembersOfUserObject();
        cell.setValue(memnumber);
        DimMember mem = packMem(memname, memnumber, "", "");
        mem.setId(id);
        cell.addDim2UserObject(mem);
        setCellChange(cell);
        return mem;
    }

    /**
     * Hook for writing a pasted enum value; empty here, so enum pastes do nothing by default.
     */
    protected void pasteEnum(SpreadEasyInvoker invoker, Cell cell, String entity, String value) {
    }

    /**
     * Only edits in columns with a header sign mark the row changed.
     */
    public void afterUpdataValue(EventObject e) {
        Cell cell = (Cell) e.getSource();
        Cell head = getHeader(cell.getCol());
        if (head != null) {
            setCellChange(cell);
        }
    }


    protected int getSeqIndex() {
    	// The sequence column position is stored on the sheet as "seqindex"; without it column 0
    	// is used.
    	Object obj = getSheet().getUserObject("seqindex");
    	if(obj != null) {
    		return Integer.parseInt(obj.toString());
    	}
    	return 0;
    }

    protected boolean ifCellisNull(Cell cell) {
        // Treats both null and empty text as empty.
        return cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString());
    }


    /**
     * Produces the column sign format "entity!dimNum" that getRealEntitySign and getDimNumberByKey
     * split apart again; for example "E" and "D1" give "E!D1".
     */
    protected String buildColEntityKey(String entity, String dimNum) {
        return entity+"!"+ dimNum;
    }

    protected String buildEntityNameByNode(MemAndComVO.Node node) {
        // The column sign of a property node joins its entity name and its number.
        return buildColEntityKey(node.getEntityName(), node.getNumber());
    }

    /**
     * 获取实际的实体类型
     * @param entityName
     * @return
     */
    protected String getRealEntitySign(String entityName) {
        // "textspread" and "floatdim" map to bcm_dimension and "tmp" maps to bcm_templateentity;
        // any other sign yields the text before its first "!", or the whole sign when it has none.
        if("textspread".equals(entityName) || "floatdim".equals(entityName)){
            return "bcm_dimension";
        }else if("tmp".equals(entityName)){
            return "bcm_templateentity";
        }else {
            return entityName.split("!")[0];
        }
    }
    
    /**
     * 获取维度编码
     * @return
     */
    protected String getDimNumberByKey(String entityName) {
    	// "E!D1" gives "D1"; a sign without "!", such as "tmp", is returned whole.
    	if(entityName.contains("!")) {
    		return entityName.split("!")[1];
    	} else {
    		return entityName;
    	}
    }
    
    /**
     * 是否是枚举处理
     * @param sign
     */
    protected boolean isEnum(String sign) {
    	// Column signs of enum columns carry the "_enum_" prefix.
    	return sign.startsWith("_enum_");
	}
    
    /**
     * 判断是否F7类型
     * @param sign
     * @return
     */
    protected boolean isF7(String sign) {
        return isMyF7(sign) || isOtherF7(sign);
    }
   
   protected boolean isMyF7(String sign) {
	   // Any sign beginning with "bcm" counts, whatever follows.
	   return sign.startsWith("bcm");
   }
    
    /***
     * 是否是其他类型
     * @return
     */
    protected boolean isOtherF7(String sign) {
    	// True only for signs not starting with "bcm" whose entity number is among the base
    	// entities configured on the scheme.
    	String entityNum = getRealEntitySign(sign);
    	return !isMyF7(sign)
    			&& getEntityNumber().contains(entityNum);
	}

    /**
     * 插入指定位置行
     * @param row
     * @param num
     */
	public void insertRowFromInxdex(int row, int num) {
		// Queues num inserts at the same index, for example row 2000 and num 3 give [2000, 2000,
		// 2000]. The server model is adjusted first and the client is then updated through the
		// plugin.
		List<Integer> insertdata = new ArrayList<Integer>(num);
		for (int i = 0; i < num; i++) {
			insertdata.add(row);
		}
		AskExcuteInfo excuteinfo = new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
		excuteinfo.setCon(true);
		SpreadDataModel.adjustSheet(excuteinfo, sm);
		plugin.updateRowAndCol(excuteinfo);
    }

	
	
	
	/**
	 * Draws the headers, then loads this dimension mapping's records, narrowed by
	 * getRebuildDataFilter and sorted by getOrders. Each record goes into its own row from row 2,
	 * with its id on the sequence cell. Cells that rebuildData(row, ...) queues on waitForUpdate
	 * are filled in a second pass.
	 */
	private void rebuildData() {
		this.buildSheet();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
		invoker.setBatch(true);
		String selectFiled = this.getSelectFiled();
		if(isFromJQ()) {
			selectFiled =  this.getSelectJqFiled();
		}
		DynamicObject[] doc = BusinessDataServiceHelper.load(getDynamicObjectType(),
				selectFiled,
				new QFilter[] {
						new QFilter("dimmapid", "=", vo.getDimMapId())
								.and(getRebuildDataFilter())},
				this.getOrders());
		
        // Rows are added when the records, written from row 2, do not fit the default grid. Example: 2050
        // records with maxrow 2000 insert 60 rows at row 1999, which leaves 10 spare rows.
        if(doc != null && doc.length + 2 > maxrow) {
        	insertRowFromInxdex(maxrow - 1, doc.length - maxrow + 10);
        }
		int row = 2;
		// The member cache, source system id and pending name list are created anew for each
		// rebuild, so nothing from an earlier load carries over.
		members = new MemberMsgCache(plugin.getModelId());
		ssid = this.getSSid();
		waitForUpdate = new RebuildNameModel();
		log.warn("AbstractMemMapSheetHandel: rebuilddata start");
		if (doc != null && doc.length > 0) {
			for (DynamicObject obj : doc) {
				Cell cell = getSheet().getCell(row, getSeqIndex());
				cell.setUserObject("id", obj.get("id"));
				rebuildData(row, obj,invoker);
				row++;
			}
		}
		log.warn("AbstractMemMapSheetHandel: rebuilddata end");
		List<String> errorMsg = new ArrayList<>();
		// For each queued cell, members of that entity are cached for the source system before the
		// number and name are resolved. If either is missing, the cell is blanked and its row and
		// column are reported.
		if (waitForUpdate.getList().size() > 0) {
			for (Map<String, Object> map : waitForUpdate.getList()) {
				int r = (int) map.get("r");
				int c = (int) map.get("c");
				members.cacheOthersDimMem(map.get("entity").toString(), this.ssid);
				String number = waitForUpdate.getValue(map, members) ;
				String name = waitForUpdate.getName(map, members);
				if (StringUtils.isEmpty(name) || StringUtils.isEmpty(number)) {
					errorMsg.add(String.format(ResManager.loadKDString("第%1$s行，%2$s列", "AbstractMemMapSheetHandel_6",
							"fi-bcm-formplugin", new Object[0]), r, c));
					name = "";
					number = "";
				}
				// Written without a change marker, so loading alone never makes rows count as
				// changed.
				this.setValueUnChange(r, c, number);
				invoker.updataValue(r, c, name);
			}
		}
		if (errorMsg.size() > 0) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("%s数据缺失", "AbstractMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]), 
					errorMsg.toString()));
		}
		invoker.startToInvoke();
	}
	
	/**
	 * Same load as rebuildData, using the JQ header, the JQ field list and rebuildJQData for each
	 * row.
	 */
	private void rebuildJQData() {
		this.buildJQSheet();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spKey);
		invoker.setBatch(true);
			DynamicObject[] doc = BusinessDataServiceHelper.load(getDynamicObjectType(),
					this.getSelectJqFiled(),
					new QFilter[] {
							new QFilter("dimmapid", "=", vo.getDimMapId())
									.and(getRebuildDataFilter())},
					this.getOrders());
			
			// Example: 1999 records with maxrow 2000 give 2001 needed rows, so 9 rows are inserted
			// at row 1999.
			if(doc != null && doc.length + 2 > maxrow) {
        	insertRowFromInxdex(maxrow - 1, doc.length - maxrow + 10);
        }
			int row = 2;
			members = new MemberMsgCache(plugin.getModelId());
			ssid = this.getSSid();
			waitForUpdate = new RebuildNameModel();
			log.warn("AbstractMemMapSheetHandel: rebuilddata start");
			if (doc != null && doc.length > 0) {
				for (DynamicObject obj : doc) {
					Cell cell = getSheet().getCell(row, getSeqIndex());
					cell.setUserObject("id", obj.get("id"));
					rebuildJQData(row, obj,invoker);
					row++;
				}
			}
			log.warn("AbstractMemMapSheetHandel: rebuilddata end");
			List<String> errorMsg = new ArrayList<>();
			if (waitForUpdate.getList().size() > 0) {
				for (Map<String, Object> map : waitForUpdate.getList()) {
					int r = (int) map.get("r");
					int c = (int) map.get("c");
					members.cacheOthersDimMem(map.get("entity").toString(), this.ssid);
					String number = waitForUpdate.getValue(map, members) ;
					String name = waitForUpdate.getName(map, members);
					if (StringUtils.isEmpty(name) || StringUtils.isEmpty(number)) {
						errorMsg.add(String.format(ResManager.loadKDString("第%1$s行，%2$s列", "AbstractMemMapSheetHandel_6",
								"fi-bcm-formplugin", new Object[0]), r, c));
						name = "";
						number = "";
					}
					this.setValueUnChange(r, c, number);
					invoker.updataValue(r, c, name);
				}
			}
			if (errorMsg.size() > 0) {
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("%s数据缺失", "AbstractMemMapSheetHandel_7", "fi-bcm-formplugin", new Object[0]), 
						errorMsg.toString()));
			}
			invoker.startToInvoke();
	}

	/**
	 * Writes one record into the given row; cells whose names must be looked up later go onto
	 * waitForUpdate.
	 */
	protected abstract void rebuildData(int row, DynamicObject obj,SpreadEasyInvoker invoker);
	/**
	 * JQ counterpart of rebuildData, called for each record when the source is JQ or JQONLINE.
	 */
	protected abstract void rebuildJQData(int row, DynamicObject obj,SpreadEasyInvoker invoker);
	
	/**
	 * Entity name used to load, delete and create mapping records.
	 */
	protected abstract String getDynamicObjectType();
	
	/**
	 * Fields loaded for a normal rebuild; the JQ list below is used when the source is JQ.
	 */
	protected abstract String getSelectFiled();
	protected abstract String getSelectJqFiled();

	/**
	 * Builds a new record from a grid row; returning null skips the row.
	 */
	protected abstract DynamicObject packDynamicObject(int row);
	/**
	 * Copies a grid row onto the loaded record and returns the record to save.
	 */
	protected abstract DynamicObject updateDynamicObject(int row, DynamicObject obj);

	protected String getOrders() {
		// Records are loaded in "dseq" order, which sets the row order of the rebuilt grid.
		return "dseq";// 按哪个字段排序
	}
	/**
	 * Extra condition joined to the dimension mapping filter when records are loaded; subclasses
	 * return one to narrow the rows.
	 */
	protected QFilter getRebuildDataFilter() {
		return null;
	}
	
	//功能处理必要的方法
	
	protected void setValueUnChange(int row,int col, Object value){
        // Sets the value and clears the cell's change value without touching "ischange".
        Cell cell = getSheet().getCell(row,col);
        cell.setValue(value);
        cell.setChangeVal(false);
    }
    
	protected Object getSSid() {
		// Returns the id of the scheme's "isscheme" record, or null when the scheme has none.
		DynamicObject scheme = (DynamicObject) this.getView().getModel().getValue("scheme");
        DynamicObject oriSys = scheme.getDynamicObject("isscheme");
        return oriSys == null ?null : oriSys.get("id");
    }
	
	protected final String getSrcAccountNum() {
        // 先获取方案科目映射
        DynamicObject scheme = (DynamicObject) this.getView().getModel().getValue("scheme");
        // Finds a single-type dimension mapping of the scheme whose number starts with "Account"
        // and removes "Account-" from it. For example "Account-01" gives "01"; with no such
        // mapping the result is empty.
        QFilter qFilter = new QFilter("scheme", "=", scheme.getLong("id"));
        qFilter.and("mappedtype", "=", DimMappTypeEnum.SINGLE.getCode());
        qFilter.and("number", "like", "Account%");
        DynamicObject accountMap = QueryServiceHelper.queryOne("bcm_isdimmap", "number", qFilter.toArray());
        return (accountMap == null) ? "" : accountMap.getString("number").replace("Account-", "");
    }
    
	/**
     * 当前模式是否支持模糊匹配，由界面插件决定
     * @return
     */
    protected boolean supportFuzzyMatch() {
    	// The plugin decides; when true, beforeUpdateMulValue skips the member lookup.
    	return plugin.supportFuzzyMatch();
	}
    
    protected boolean isFromNGACC() {
    	return this.isFromSrc("NGACC");
    }
    protected boolean isFormNGACC_C() {
    	return this.isFromSrc("NGACC-C");
    }
    protected boolean isFromMIDLIB() {
    	return this.isFromSrc("MIDLIB");
    }
    protected boolean isFromJQ() {
    	// JQ and JQONLINE both count as JQ sources.
    	return this.isFromSrc("JQ") || this.isFromSrc("JQONLINE");
    }
    private boolean isFromSrc(String number) {
    	return plugin.isFromSrc(number);
	}
    protected boolean isFromEASACC() {
		return this.isFromSrc("EASACC");
	}
    
    
    /**
     * 解析范围表达式，返回 scope 与 items
     * @param value
     * @return
     */

    protected Map<String, Object> analysisScope(final Object value) {
        // Keyword checks use the upper-cased, trimmed text, while items come from the last
        // parenthesized text in the value as given. BETWEEN is checked before LIKE and IN.
        // Example: "between(100,200)" gives RANGE with items "100" and "200". A value with no
        // keyword gives EQUALS with the original value as the only item. Null or empty input
        // returns an empty map.
        final Map<String, Object> result = new HashMap<>();
        if (value == null ||StringUtils.isEmpty((String) value)) {
            return result;
        }

        final String str = ((String) value).toUpperCase(Locale.ENGLISH).trim();
        Pattern pattern = Pattern.compile("(?<=\\()[^\\)]+");
        Matcher matcher = pattern.matcher((String) value);
        String content ="";
        while (matcher.find())
        	 content = matcher.group();
        if (str.contains("BETWEEN(")) {
            result.put("scope", MapScopeEnum.RANGE.getIndex());
            result.put("items", Arrays.asList(content.split(",")));
        } else if (str.contains("LIKE(")) {
        	result.put("scope", MapScopeEnum.LIKE.getIndex());
    		result.put("items",Collections.singletonList(content));
		} else if (str.contains("IN(")) {
        	result.put("scope", MapScopeEnum.INCLUDE.getIndex());
    		result.put("items",Arrays.asList(content.split(",")));
		} else {
            result.put("scope", MapScopeEnum.EQUALS.getIndex());
    		result.put("items", Collections.singletonList(value));
        }
        return result;
    }
    
    protected Set<String> getEntityNumber() {
    	// Loaded once from the scheme's base entity list and then reused for the handler's
    	// lifetime.
    	if(entityNumber == null) {
			DynamicObject scheme = (DynamicObject) this.getView().getModel().getValue("scheme");
			QFilter qFilter = new QFilter("scheme", "=", scheme.getLong("id"));
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_isbaseentlist", "entitynumber",
					qFilter.toArray());
			entityNumber = dynamicObjects.stream().map(d -> d.getString("entitynumber")).collect(Collectors.toSet());
		}
    	return entityNumber;
	}
    
    /*
     * 处理单元格中消息到StringBuilder用于生成唯一key进行对比处理
     */
    protected void addMsgToStringBuilder(Cell cell, StringBuilder sb) {
		// Appends the cell text, or "null" for an empty cell, so row keys built from several cells
		// line up position by position.
		if (this.ifCellisNull(cell)) {
			sb.append(NULL);
		} else {
			sb.append(cell.getValue().toString());
		}
	}
}
