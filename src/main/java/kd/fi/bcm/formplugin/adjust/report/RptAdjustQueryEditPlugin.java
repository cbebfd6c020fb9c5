/*
 * Drives the edit form of a report adjustment query plan: it builds one text field per model
 * dimension at runtime, keeps each field's chosen members in a DimensionScope keyed by the field
 * key, and shows those members as text. afterCreateNewData lays out the fields, records their keys
 * in the page cache and fills defaults from a data trace request, a saved plan or the caller's
 * parameters. Clicking a field opens a member picker or a base data list, and closedCallBack and
 * propertyChanged write the picks back into the scope. After most changes the scope map is
 * serialized to the page cache under f7MapCacheKey, and initialize re-adds the recorded fields to
 * the entity type so later requests can bind them.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections.CollectionUtils;

public class RptAdjustQueryEditPlugin extends AbstractRptAdjustQueryPlugin {
	/**
	 * Every runtime dimension field key starts with this, because the key is built from a member
	 * model entity name such as bcm_entitymembertree; onGetControl, click, propertyChanged and
	 * closedCallBack use it to tell those fields from static ones.
	 */
	private static final String f7KeyPrefix = "bcm_";
	/**
	 * Dimension numbers whose members may be preset from the f7Cache parameter when a new plan is
	 * opened; they are matched to field keys case-insensitively through sugarF7Key.
	 */
	private static final List<String> defaultF7Number = Collections.unmodifiableList(Arrays.asList("scenario","year","period","Process"));
	/**
	 * Values of the pageopentype custom parameter; only EDIT changes behaviour here, by loading a
	 * saved plan and locking number and applyscope.
	 */
	public static final String OPENTYPE_EDIT = "EDIT";
	public static final String OPENTYPE_ADDNEW = "ADDNEW";
	/**
	 * Key fragment of the internal company field, whose picker dialog opens at a larger fixed
	 * size.
	 */
	private static final String KEY_ICMEMBERTREE_INTERNALCOMPANY = "bcm_icmembertree_internalcompany";	

	/**
	 * Runs on every request, so the runtime fields recorded in f7MapFields are re-added to the
	 * entity type before any value is bound; on the first request that cache entry is still empty
	 * and bindCtrlMapping does nothing. The entity field is set up as a single-member picker of
	 * the NOLEAF type.
	 */
	@Override
	public void initialize() {
		super.initialize();
		bindCtrlMapping();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
		initSingleMemberF7(map);
		// The isCollapse flag makes flexpanelap3 start collapsed only once per page, so later
		// requests keep whatever state the user left it in.
		String isCollapse = getPageCache().get("isCollapse");
		if (null == isCollapse) {
			Container container = getView().getControl("flexpanelap3");
			container.setCollapse(true);
			getPageCache().put("isCollapse", "true");
		}
	}

	/**
	 * Runs once for a new page: builds the dimension fields first, because the default-member
	 * steps below write into the DimensionScope map that addF7Items registers.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The model id is kept in the page cache because click reads it from there when it builds
		// the picker caption.
		if (getView().getFormShowParameter().getCustomParam("model") != null)
			getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("model").toString());
		Map<String, String> f7KeyDim = new HashMap<>(16);
		getPageCache().put("f7Key2Dim", toByteSerialized(f7KeyDim));
		setEnable();
		// 添加维度成员选择控件
		initPageViewPanel();
		// Called again here because initPageViewPanel has just written f7MapFields, so the new
		// fields must be added to the entity type before setValue targets them.
		bindCtrlMapping();
		/** 初始化业务类型下拉框 **/
		ComboEdit ce = (ComboEdit) getControl("bussnesstype");
		AdjustModelUtil.setBusinessType(getModel(), ce, getModelId(), false, true, null,false);
		// The business type options are loaded first and the selection is then cleared, so the
		// combo starts with no value.
		getModel().setValue("bussnesstype", null);
		
		// A data trace request opens the plan in audit status with members taken from the request;
		// any other request takes them from a saved plan or the caller's parameters.
		if(getView().getFormShowParameter().getCustomParam("datatrace") != null) {
			getModel().setValue("status", RptAdjustStatusEnum.AUDIT.status());
			initDefaultMemberFromDataTrace();
		}else {		
			initDefaultMemberFromModel();
		}
		showDiffView(null);
	}

	/**
	 * DataTrace默认成员，先从参数获取数据，在从缓存中获取值
	 */
	private void initDefaultMemberFromDataTrace() {
		// For each dimension the request is read under the dimension number in lower case, plus
		// that name with Scope and Name appended, for example process, processScope, processName.
		Map<String, List<Long>> f7data = new LinkedHashMap<>(16);
		Map<String, DimensionScope> f7keys = getF7ModelCache();
		boolean fromExcel = "excel".equals(getView().getFormShowParameter().getCustomParam("sourceFrom"));
		// The process member id is resolved before the loop, so a data trace request must always
		// carry a process parameter; Excel requests send ids as text, which LongUtil converts.
		String processNum = MemberReader.findProcessMemberById(getCurModelNumber(),fromExcel?LongUtil.toLong(getFormCustomParam("process")):(Long)getFormCustomParam("process")).getNumber();//如果datatrace填过来的是RAdj进程,目的进程应该选RAdj和ERAdj进程
		for (Map.Entry<String, DimensionScope> f7Model : f7keys.entrySet()) {
			String dimNumber = f7Model.getValue().getDimension().getNumber().toLowerCase(Locale.ENGLISH);
			if (getView().getFormShowParameter().getCustomParam(dimNumber) != null) {
				String scope = (String)getView().getFormShowParameter().getCustomParam(dimNumber + "Scope");
				String showName = (String)getView().getFormShowParameter().getCustomParam(dimNumber + "Name");
				long memId = 0l;
				
				if(fromExcel) {
					memId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam(dimNumber));
					// Excel requests carry no display name, so the name is looked up from the
					// member id.
					showName = MemberReader.findMemberById(getModelId(), f7Model.getValue().getDimension().getMembermodel(), memId).getName();
				}else {
					memId  = (Long) getView().getFormShowParameter().getCustomParam(dimNumber);
				}
				
				// A scope equal to VALUE_10 or missing counts as the plain member; any other scope
				// is appended to the display name through the localized pattern, giving the member
				// name followed by the range name.
				boolean isValidScope = StringUtils.isNotEmpty(scope) && !scope.equals(String.valueOf(RangeEnum.VALUE_10.getValue())) ;
				if (isValidScope) {
					showName = String.format(ResManager.loadKDString("%1$s的%2$s", "RptAdjustQueryEditPlugin_0", "fi-bcm-formplugin", new Object[0]), showName,
							RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName());
				}

				f7data.computeIfAbsent(f7Model.getKey(), e -> new ArrayList<>(10)).add(memId);
				// For the process dimension the request member may be widened: a specialAdjt
				// parameter selects ADJ and DADJ, and a RAdj source selects RAdj and ERAdj. Each
				// chosen member is added with VALUE_10 and its name is appended to the display
				// text followed by a semicolon.
				if ("process".equalsIgnoreCase(dimNumber)
						) {
					List<String> processNums = null;
					if(getView().getFormShowParameter().getCustomParam("specialAdjt") != null) {
						processNums = Arrays.asList("ADJ","DADJ");
					}else if("RAdj".equals(processNum)) {
						processNums = Arrays.asList("RAdj","ERAdj");
					}

					IDNumberTreeNode node = null;
					if (processNums != null) {
						for (String num : processNums) {
							node = MemberReader.findProcessMemberByNum(getAdjustQueryService().getCxt().getModelNumber(), num);
							f7Model.getValue().addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
							if(showName == null) {
								showName = "";
							}
							showName=showName.concat(node.getName()).concat(";");
						}
					} else {
						node = MemberReader.findProcessMemberById(getAdjustQueryService().getCxt().getModelNumber(), memId);
						f7Model.getValue().addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
						showName = node.getName();
					}
					
				}else {
					// Other dimensions keep the scope from the request when it is valid, otherwise
					// VALUE_10.
					f7Model.getValue().addDimeMemRange(memId, isValidScope?Integer.parseInt(scope):RangeEnum.VALUE_10.getValue());
				}
				getModel().setValue(f7Model.getKey(), showName);
				getView().updateView(f7Model.getKey());
			}
		}
		// The scope map is cached only after the loop, so every dimension filled above is stored
		// in one write.
		getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
	}
	
	/**
	 * 默认成员
	 */
	private void initDefaultMemberFromModel(){
		// buildDefaultF7Data fills the scopes; this loop only shows the non-empty ones as text.
		buildDefaultF7Data();

		getF7ModelCache().forEach((String f7Key,DimensionScope dimScop)->{
			if (!CollectionUtils.isEmpty(dimScop.getDimensionMembers())) {
			getModel().setValue(f7Key, dimScop.toString());
			// The audit trail and process text fields mirror a multi base data field named by the
			// upper-case dimension number, so that field also gets the member ids to keep both in
			// step.
			if(f7Key.startsWith("bcm_audittrialmembertree")||f7Key.startsWith("bcm_processmembertree")){
				getModel().setValue(dimScop.getDimension().getNumber().toUpperCase(Locale.ENGLISH),
					dimScop.getDimensionMembers().stream().map(e->e.getId()).toArray()
				);}
				getView().updateView(f7Key);
				}});
		/**设置默认成员*/
		setDefaultProcessValue();
		getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
	}
	
	/**
	 * Fills the DimensionScope map either from a saved plan (EDIT) or from the caller's custom
	 * parameters, then enables the business type field.
	 */
	private void buildDefaultF7Data() {
		Map<String, DimensionScope> f7Models = getF7ModelCache();
		
		if (OPENTYPE_EDIT.equals(getView().getFormShowParameter().getCustomParam("pageopentype"))) {
			// 编辑界面
			String selectProperties = getHeadSelector() +
					"commembentry,"
					+ "commembentry.comdimension,"
					+ "commembentry.comdimension.membermodel,"
					+ "commembentry.comdimension.number,"
					+ "commembentry.commembid,"
					+ "commembentry.range,"
					+ "commembentry.pid,"
					+ "commembentry.commonfield";
			DynamicObject plan = BusinessDataServiceHelper.loadSingle(getFormCustomParam("pkId"),
					"bcm_rptadjustqueryplan", selectProperties);
			getPageCache().put("pkId", getFormCustomParam("pkId") + "");
			setHeadData(plan);
			// Each plan entry becomes a member or a preset attribute in the scope of the field
			// whose key contains the entry's dimension number.
			for (DynamicObject dd : plan.getDynamicObjectCollection("commembentry")) {
				DynamicObject dimension = dd.getDynamicObject("comdimension");
				dimension.getString("membermodel");
				String dimNumebr = dimension.getString("number");
				String commonfields = dd.getString("commonfield");
				
				String key = sugarF7Key(dimNumebr, f7Models.keySet());
				DimensionScope dimScope = getF7ModelCache().get(key);
				long pid = dd.getLong("pid");
				Long mid = dd.getLong("commembid");
				int range = dd.getInt("range");
				// A non-empty commonfield holds semicolon-separated attribute names, each added
				// with the entry's range; otherwise the member is used, taking pid when it is
				// non-zero, so pid 0 with commembid 123 adds 123.
				if (StringUtils.isNotEmpty(commonfields)) {
					for (String str : commonfields.split(";")) {
						dimScope.addDimPreAttribute(str, range);
					}
				} else {
					dimScope.addDimeMemRange(pid == 0 ? mid : pid, range);
				}
			}
		} else {
			//获取前端界面自定义参数
			String opentype = (String) getFormCustomParam("opentype");
			String orgCahce = (String) getFormCustomParam("orgRange");
			Map<String, Object> f7KeyMap = null;
			if(StringUtils.isNotEmpty(opentype)||getFormCustomParam("f7Cache")!=null){
				f7KeyMap = SerializationUtils.fromJsonString((String) getFormCustomParam("f7Cache"), Map.class);
			}			
			// orgRange is a serialized set of organization ids; defaults are taken from it only
			// when exactly one organization loads.
			if (StringUtils.isNotEmpty(orgCahce)) {
				Set<Long> orgSet = (Set<Long>)ObjectSerialUtil.deSerializedBytes(orgCahce);
				Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "isleaf,id,number,name,currency.number", new QFilter("id", "in", orgSet).toArray());
				if(orgMap.size() == 1) {
					DynamicObject orgDy = orgMap.values().iterator().next();
					// A leaf organization is added to the Entity scope; a non-leaf one is put into
					// the entity field instead.
					if(orgDy.getBoolean("isleaf")) {
						String key = sugarF7Key("Entity", f7Models.keySet());
						DimensionScope dimensionScope = f7Models.get(key);
						dimensionScope.addDimeMemRange(orgDy.getLong("id"),RangeEnum.VALUE_10.getValue());
					}else {
						getModel().setValue("entity",orgDy);
					}
					// The organization's currency number is matched to a currency member of this
					// model, and when one exists it becomes the Currency default.
					QFilter qf = new QFilter("model","=",getModelId());
					qf.and("number","=",orgDy.getString("currency.number"));
					DynamicObject curr = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree","id,number,name",qf.toArray());
					if (curr != null) {
						String key = sugarF7Key("Currency", f7Models.keySet());
						DimensionScope dimensionScope = f7Models.get(key);
						dimensionScope.addDimeMemRange(curr.getLong("id"),RangeEnum.VALUE_10.getValue());
					}
				}	
			}
			
			// Each entry of f7Cache maps a dimension number to a member id; dimensions with no
			// entry are skipped and the others are added with VALUE_10.
			if (f7KeyMap != null) {
				for (String dimNumebr : defaultF7Number) {
					String key = sugarF7Key(dimNumebr, f7Models.keySet());
					DimensionScope dimensionScope = f7Models.get(key);
					
					if (f7KeyMap.get(dimNumebr) == null)
						continue;
					long membid = LongUtil.toLong(String.valueOf(f7KeyMap.get(dimNumebr)));
					dimensionScope.addDimeMemRange(membid, RangeEnum.VALUE_10.getValue());
				}
			}
			getModel().setValue("journaltype", getFormCustomParam("journaltype"));
		}
		bussnessTypeControl(getModel());
	}

	private void bussnessTypeControl(IDataModel dataModel) {
		getView().setEnable(true, "bussnesstype");
	}

	/**
	 * Adds the process members named by the adjust type of the opentype parameter; without
	 * opentype the process field keeps what buildDefaultF7Data set. Numbers with no process member
	 * in the model are skipped.
	 */
	private void setDefaultProcessValue() {
		String opentype = (String) getFormCustomParam("opentype");
		
		if(StringUtils.isEmpty(opentype)) {
			return; 
		}
		
		AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
		
		String key = sugarF7Key(DimEntityNumEnum.PROCESS.getNumber(),getF7ModelCache().keySet());
		DimensionScope dimensionScope = getF7ModelCache().get(key);
		
		type.getNumbers().stream().forEach(e->{
			IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getAdjustQueryService().getCxt().getModelNumber(), e);
			if(node != IDNumberTreeNode.NotFoundTreeNode) {
				dimensionScope.addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
			}
		});

		getModel().setValue(key, dimensionScope.toString());
		getView().updateView(key);
	}
	
	/**
	 * Replaces the scope of the given field with the ids of the given rows and refreshes its text.
	 */
	private void updateProcessValue(String key,DynamicObjectCollection doc) {
		DimensionScope dimensionScope = getF7ModelCache().get(key);
		dimensionScope.clear();
		doc.stream().forEach(e->dimensionScope.addDimeMemRange(e.getLong("id"), RangeEnum.VALUE_10.getValue()));
		
		getModel().setValue(key, dimensionScope.toString());
		getView().updateView(key);
	}
	
	/**
	 * Head properties read by setHeadData; the trailing comma lets the caller append entry
	 * properties.
	 */
	private String getHeadSelector() {
		return "name,number,applyscope,description,model,status,journaltype,modifier,modifytime,creator,createtime,bussnesstype,entity," ;
	}

	/**
	 * Copies the head of a loaded plan into this form's model field by field.
	 */
	private void setHeadData(DynamicObject dyob) {
		getModel().setValue("name", dyob.getLocaleString("name"));
		getModel().setValue("number", dyob.getString("number"));
		getModel().setValue("applyscope", dyob.getString("applyscope"));
		getModel().setValue("description", dyob.getLocaleString("description"));
		getModel().setValue("model", dyob.getDynamicObject("model"));
		getModel().setValue("status", dyob.get("status"));
		getModel().setValue("journaltype", dyob.get("journaltype"));
		getModel().setValue("creator", dyob.get("creator"));
		getModel().setValue("createtime", dyob.get("createtime"));
		getModel().setValue("bussnesstype", dyob.get("bussnesstype"));
		getModel().setValue("entity", dyob.get("entity"));
	}

	/**
	 * The runtime fields have no designed control, so each key with the prefix gets a TextEdit
	 * bound to this model and view, with this plugin as click listener so click receives its
	 * events.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if (ctrlKey.startsWith(f7KeyPrefix)) {
			TextEdit edit = new TextEdit();
			edit.setKey(ctrlKey);
			edit.setModel(getModel());
			edit.setView(getView());
			edit.setDraggable(true);
			edit.setDroppable(true);
			edit.addClickListener(this);
			e.setControl(edit);
			getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
		}
	}
	
	/**
	 * Replaces the entity type with a clone of the original, and bindCtrlMapping adds the runtime
	 * text fields to that clone.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Audit trail and process fields open their multi base data lists with a filter built here;
	 * every other runtime field opens a modal member picker whose close callback carries the field
	 * key, so closedCallBack knows which scope to update.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (key.endsWith("_audittrail")) {
			MulBasedataEdit ed = (MulBasedataEdit) getControl("audittrail");
			setAuditTrailDefaultFilter(ed);
			ed.click();
		} else if (key.endsWith("_process")) {
			MulBasedataEdit ed = (MulBasedataEdit) getControl("process");
			ed.setQFilter(setProcessDefaultFilter());
			ed.click();
		} else if (key.startsWith(f7KeyPrefix)) {
			FormShowParameter para = null;
			para = new FormShowParameter();
			// Internal company fields use a separate picker form; all others use the adjustment
			// multi-member picker.
			if (!key.contains("bcm_icmembertree")) {
				para.setFormId("bcm_multiplememberf7_adj");
			} else {
				para.setFormId("bcm_mulmemberf7_tem_ic");
			}
			para.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> params = new HashMap<>(16);
			// The picker gets the dimension sequence, the field key as sign, and the current
			// members as JSON under the field key.
			int paramvalue = getF7ModelCache().get(key).getDimension().getSeq();
			params.put("dimension", paramvalue + "");
			params.put("sign", key);
			params.put(key,
					SerializationUtils.toJsonString(getF7ModelCache().get(key).getdimMembers()));
			// When the entity field holds a value, the picker is told to open in the adjust,elim
			// mode.
			if(getModel().getValue("entity")!=null) {
				params.put("opentype", "adjust,elim");
			}
			para.setCustomParams(params);
			if(key.contains(KEY_ICMEMBERTREE_INTERNALCOMPANY)) {
				StyleCss inlineStyleCss = new StyleCss();
				inlineStyleCss.setHeight("730");
				inlineStyleCss.setWidth("1380");
				para.getOpenStyle().setInlineStyleCss(inlineStyleCss);
			}
            IPageCache pageCache = getView().getService(IPageCache.class);
            String modelId = pageCache.get("KEY_MODEL_ID");
			// The caption is the dimension name found by sequence in the cached model, followed by
			// the localized member selection label.
			para.setCaption(String.format("%1$s - %2$s",QueryDimensionServiceHelper.getDimByDseq(paramvalue,modelId).getString("name"),
					ResManager.loadKDString("成员选择","RptAdjustQueryEditPlugin_3","fi-bcm-formplugin",new Object[]{}))
					);
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			para.setCloseCallBack(closeCallBack);
			getView().showForm(para);
		}
	}

	/**
	 * Builds the process list filter: this model, read or write permission, and either number DADJ
	 * or DEJE, or, when the model has exactly one CCTotal member, any leaf below it.
	 */
	private QFilter setProcessDefaultFilter() {
		QFilter modelFilter = new QFilter("model", "=", getModelId());
		
		QFilter spFilter = new QFilter("number","in",new String[]{"DADJ","DEJE"});
		QFilter ccTotalFilter = new QFilter("model","=",getModelId());
		ccTotalFilter.and("number","=","CCTotal");
		DynamicObjectCollection realCol = QueryServiceHelper.query("bcm_processmembertree", "id,number,longnumber", new QFilter[]{ccTotalFilter});
		if(realCol.size() == 1) {
			QFilter adjFilter = new QFilter("model","=",getModelId());
			adjFilter.and("isleaf","=","1");
			// Descendants are found by long number prefix, so a CCTotal long number of CCTotal
			// gives the pattern CCTotal!%.
			adjFilter.and("longnumber","like",realCol.get(0).getString("longnumber")+"!%");
			spFilter.or(adjFilter);
		}
		
		//进程读写权限
		QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(
				MemberReader.getDimensionIdByNum(getModelId(),"Process"),
				"bcm_processmembertree", "id");
		modelFilter.and(readOrWritePermFilter);
		return modelFilter.and(spFilter);
	}

	/**
	 * Keeps the text fields, the scopes and the audit trail and process base data fields in step
	 * in both directions.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if (key.startsWith(f7KeyPrefix)) {
			// Only clearing a runtime field to an empty string is handled here; picks come back
			// through closedCallBack and are not reprocessed.
			if (e.getChangeSet()[0].getNewValue() instanceof String
					&& StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue())) {
				DimensionScope dimScope = getF7ModelCache().get(key);
				dimScope.clear();
				getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
				//联动审计线索、进程
				if(key.startsWith("bcm_audittrialmembertree")||key.startsWith("bcm_processmembertree")) {
					getView().getModel().setValue(key.startsWith("bcm_audittrialmembertree")
							?"audittrail":"process",null);}
				return;
			}
		} else if ("audittrail".equals(key) || "process".equals(key)) {
			// A change to the audittrail or process base data field rebuilds the scope of the
			// matching text field from the selected rows.
			String realkey = sugarF7Key(key,getF7ModelCache().keySet());
			DimensionScope dimScope = getF7ModelCache().get(realkey);
			dimScope.clear();
			DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
			StringBuilder sb = new StringBuilder();
			if (doc != null && doc.size() > 0) {
				for (DynamicObject obj : doc) {
					String name = ((DynamicObject) obj.get("fbasedataid")).getString("name");
					sb.append(name).append(';');
					DynamicObject mem1 = (DynamicObject) obj.get("fbasedataid");
					dimScope.addDimeMemRange(mem1.getLong("id"), RangeEnum.VALUE_10.getValue());
				}
				// The trailing semicolon is dropped, so picks A and B show as A;B.
				sb = new StringBuilder(sb.substring(0, sb.length() - 1));
				getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
			} else {
				getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
			}
			getModel().setValue(realkey, sb.toString());
		} else if ("bussnesstype".equals(key)) {
		}
	}

	/**
	 * Handles picker results: a null result means the dialog closed without a choice and nothing
	 * changes; an empty result clears the field and its scope; otherwise the scope is rebuilt from
	 * the returned rows.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String key = evt.getActionId();
		String actionId = evt.getActionId();
		if (key.startsWith(f7KeyPrefix)) {
			Object returnData = evt.getReturnData();
			if (null == returnData) { return; }
			if (ObjectUtils.isEmpty(returnData)) {
				getModel().setValue(actionId, null);
				getF7ModelCache().get(key).clear();
				getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
			} else {
				DynamicObjectCollection doc = (DynamicObjectCollection) evt.getReturnData();
				if (doc != null) {
					DimensionScope dimScope = getF7ModelCache().get(key);
					dimScope.clear();

					doc.stream().forEach(e->{
						e.getLong(6);
						// Each row holds the member number at index 2, the id at 4 and the range
						// at 5.
						long id = e.getLong(4);
						int scope = e.getInt(5);
						String number = e.getString(2);
						// Picking ADJT in the process dimension adds the ADJ and DADJ members
						// instead, skipping any the model lacks.
						if("Process".equals(dimScope.getDimension().getNumber()) && "ADJT".equalsIgnoreCase(number)) {
							Arrays.asList("ADJ","DADJ").stream()
							.forEach(
									f->{
								IDNumberTreeNode node = MemberReader.findProcessMemberByNum(getAdjustQueryService().getCxt().getModelNumber(), f);
								if(node != IDNumberTreeNode.NotFoundTreeNode) {
									dimScope.addDimeMemRange(node.getId(), RangeEnum.VALUE_10.getValue());
								}
							});
						}else if(id != 0 && Long.valueOf(id).toString().length() < 4){
							dimScope.addDimPreAttribute(number, scope);
						}else {
							dimScope.addDimeMemRange(id, scope);
						}
					});
					
					getModel().setValue(actionId, dimScope.toString());
					getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(getF7ModelCache()));
				}
			}
		}
		
	}

	/**
	 * Limits the audit trail list to leaf members of this model whose datasource is 3 and that the
	 * user may read or write.
	 */
	private void setAuditTrailDefaultFilter(BasedataEdit ed) {
		QFilter filter = null;
		QFilter filter1 = new QFilter("model", "=", getModelId());
		filter1.and("isleaf", "=", "1");
		filter1.and("datasource", "=", "3");
		
		String memberModeName = "bcm_audittrialmembertree"; 
		//审计线索读写权限
		QFilter readOrWritePermFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(
				MemberReader.getDimensionIdByNum(getModelId(),"AuditTrail"),
				memberModeName, "id");
		filter1.and(readOrWritePermFilter);
		filter = filter1;
		ed.setQFilter(filter);
	}

	/**
	 * Puts scenario, year and period at positions 0 to 2 and every other dimension from 3 on in
	 * list order; for example Entity, Year, Scenario, Period, Account becomes Scenario, Year,
	 * Period, Entity, Account. The array is sized to the list, so each of the three is expected
	 * exactly once.
	 */
	private Dimension[] sortDynaCollection(List<Dimension> coll) {
		Dimension[] darrays = new Dimension[coll.size()];
		Iterator<Dimension> iter = coll.iterator();
		int index = 3;
		while (iter.hasNext()) {
			Dimension dd = iter.next();
			switch(dd.getNumber().toLowerCase(Locale.ENGLISH)){
			case "scenario": darrays[0] = dd;
			break;
			case "year":  darrays[1] = dd;
			break;
			case "period":  darrays[2] = dd;
			break;
			default: darrays[index++] = dd;
			break;
			}
		}

		return darrays;
	}

	/**
	 * 绑定控件和字段的关系
	 */
	private void bindCtrlMapping() {
		String f7MapFields = getPageCache().get("f7MapFields");
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		for (String field : fields) {
			if (!props.containsKey(field)) {
				TextEditElement.addTextFieldToMainEntity(getControl("fieldsetpanelap"), mainEntityType, null, field,
						getModel(), getView(), false);
			}
		}
	}

	/**
	 * Builds one centered text field per dimension and registers an empty DimensionScope under
	 * each key, for example bcm_entitymembertree_entity; the key is the member model name, an
	 * underscore and the dimension number in lower case.
	 */
	private void addF7Items(ContainerAp<Container> pageviewpanel) {
		Map<String, DimensionScope> f7keys = new HashMap<>(16);
		for (Dimension e : sortDynaCollection(getAdjustQueryService().getCxt().getDimensions())) {
			EntryFieldAp f7Field = new EntryFieldAp();
			f7Field.setName(new LocaleString(e.getName()));
			if ("bcm_entitymembertree".equals(e.getMembermodel())) {
				f7Field.setName(ResManager.getLocaleString("入库组织","RptAdjustQueryEditPlugin_5","fi-bcm-formplugin"));
			}
			String f7Key = e.getMembermodel() + '_' + e.getNumber().toLowerCase(Locale.ENGLISH);
			f7keys.put(f7Key, new DimensionScope(getModelId()+"",e));
			f7Field.setKey(f7Key);
			f7Field.setLabelDirection("v");
			f7Field.setShowTitle(false);
			Field<?> basedata = null;
			basedata = new TextField();
			// Scenario, Period and Year are mandatory.
			if ("Scenario".equals(e.getNumber()) || "Period".equals(e.getNumber()) || "Year".equals(e.getNumber()))
				basedata.setMustInput(true);
			((TextField) basedata).setEditStyle(1);
			f7Field.setShowTitle(true);
			f7Field.setField(basedata);
			f7Field.setFieldTextAlign("center");
			f7Field.setAlignSelf("center");
			f7Field.setTextAlign("left");
			f7Field.setFontSize(12);
			Style style = new Style();
			Margin margin = new Margin();
			margin.setRight("10px");
			margin.setTop("20px");
			margin.setBottom("10px");
			style.setMargin(margin);
			f7Field.setStyle(style);
			f7Field.setFireUpdEvt(true);
			pageviewpanel.getItems().add(f7Field);
		}
		// The map of new empty scopes replaces the page's scope map.
		setF7DimModels(f7keys);
	}

	/**
	 * Creates the general dimensions fieldset, pushes its control metadata to the view, and
	 * records its runtime field keys joined by semicolons in f7MapFields for bindCtrlMapping.
	 */
	private void initPageViewPanel() {
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0);
		fieldsetpanelap.setName(
				new LocaleString(ResManager.loadKDString("通用维度", "RptAdjustQueryEditPlugin_4", "fi-bcm-formplugin", new Object[0])));
		addF7Items((ContainerAp) fieldsetpanelap);
		getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
		StringBuilder sb = new StringBuilder();
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			if (ap.getKey().startsWith(f7KeyPrefix)) {
				if (sb.length() > 0)
					sb.append(";");
				sb.append(ap.getKey());
			}
		}
		getPageCache().put("f7MapFields", sb.toString());
		getView().updateView("fieldsetpanelap");
	}

	/**
	 * The model field is always locked; in edit mode number and applyscope are locked too.
	 */
	private void setEnable() {
		getView().setEnable(false, "model");
		if(OPENTYPE_EDIT.equals(getView().getFormShowParameter().getCustomParam("pageopentype")))
		 {
			getView().setEnable(false, "number","applyscope");
		 }
	}
	/**
	 * 根据模糊匹配定位具体f7控件
	 */
	private String sugarF7Key(String dimNumber,Collection<String> f7keys){
		return f7keys.stream().filter(
				f7key->f7key.contains(dimNumber.toLowerCase(Locale.ENGLISH))
				).findFirst().orElse(null);
	}
	
}
