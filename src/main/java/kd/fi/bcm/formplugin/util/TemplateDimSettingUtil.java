/*
 * Builds the dimension layout of a report template and moves it between the page cache and the
 * TemplateModel. getPointEntry sorts each model dimension into the hidden (view), page or
 * row/column (rank) panel and gives it a lowercase sign key. setDefaultValue stores a starting
 * member under each sign. fillBack2TemplateModel checks the cached choices and rebuilds the
 * model's view, page, filter and rank entries from them, then sets an edit flag in the parent
 * view's cache. fillBack2TemplateModelForImport fills a model from default settings through
 * MemberReader without any page, and checkDimension tests whether a template still covers every
 * dimension of its model.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.template.DefaultDimAreaEnum;
import kd.fi.bcm.common.enums.template.DefaultDimSettingEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

public class TemplateDimSettingUtil {
	/**
	 * Page cache key under which getPointEntry stores the JSON list of dimension maps.
	 */
	private static String ALL = "allPoint";
    /**
     * A sign with a fourth "!" segment equal to this value is treated as a linked filter dimension
     * by fillBack2TemplateModel, not as a plain page dimension.
     */
    private static final String FILTER_DIMENSION_SIGN = "fd";
	private static String VIEWPANEL_SIGN = "viewpanel";//页面绑定的面板标志
	private static String PAGEPANEL_SIGN = "pagepanel";
	/**
	 * Key set to "1" in the parent view's page cache after a successful fill-back.
	 */
	private static String ISEDIT = "edit";
	private static String RANKPANEL_SIGN = "rankpanel";
	
	/**
	 * 获取所有维度和成员的缓存
	 * @param page
	 * @return
	 */
	public  static List<Map<String, String>> getPointEntry(AbstractTemplateBasePlugin page, TemplateModel tem,boolean isWorkPaper) {
		// The list is built only when the key is absent. Later calls reuse the cached JSON, so
		// dimensions added to the model afterwards appear only once the "allPoint" key is removed.
		if (page.getPageCache().get(ALL) == null) {
			List<Map<String, String>> allPoint = new ArrayList<Map<String, String>>();
			// Sequence numbers are scanned from 1 to this maximum. A number with no dimension
			// makes getDimByDseq return null, and that gap is skipped.
			int maxSeq = QueryDimensionServiceHelper.getMaxDseq(String.valueOf(tem.getModelId()));// 默认获取所有维度的最大序号
			ApplicationTypeEnum app = ModelUtil.queryApp(page.getView());
			// The page and rank number lists depend on the application and on the workpaper flag,
			// so the same dimension can land in different panels in different apps.
			DefaultDimAreaEnum pageenum = DefaultDimAreaEnum.getDefaultDimAreaEnumByArea("page", app.appnum,isWorkPaper);
			DefaultDimAreaEnum rankenum =DefaultDimAreaEnum.getDefaultDimAreaEnumByArea("rank", app.appnum,isWorkPaper);
			List<String> pagenumbers = Arrays.asList(pageenum.getNumbers());
			List<String> ranknumbers = Arrays.asList(rankenum.getNumbers());
			for (int i = 1; i <= maxSeq; i++) {
				DynamicObject obj = QueryDimensionServiceHelper.getDimByDseq(i, String.valueOf(tem.getModelId()));// 获取对应序号的维度
				if (obj != null) {
					Map<String, String> map = new HashMap<String, String>();
					// The intercompany dimension is dropped from the list when checkIcEnt fails.
					// fillBack2TemplateModel then adds it back as a hidden dimension with the
					// ICNone member.
					if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))) {
						if (!QueryDimensionServiceHelper.checkIcEnt(tem.getModelId())) {
							continue;
						}
					}
					map.put("name", obj.getString("name"));
					map.put("entity", obj.getString("membermodel"));
					// The sequence is kept as a string because the whole list goes through JSON.
					// Readers turn it back into a number with Integer.parseInt.
					map.put("seq", Integer.toString(i));// 存放维度的所在序号
					map.put("number", obj.getString("number"));
					String number = obj.getString("number");
					// The page list is checked before the rank list, so a number in both goes to
					// the page panel. For example, entity "bcm_entitymembertree" with number
					// "Entity" in the page list gives sign
					// "bcm_entitymembertree!entity!pagepanel".
					if (pagenumbers.contains(number)) {
						map.put("sign", buildSign(obj.getString("membermodel"), obj.getString("number"), PAGEPANEL_SIGN)); //存放页面标志
						map.put("panel", PAGEPANEL_SIGN);
						
					} else if (ranknumbers.contains(number)) {
						map.put("sign", buildSign(obj.getString("membermodel"), obj.getString("number"), RANKPANEL_SIGN));
						map.put("panel", RANKPANEL_SIGN);
					} else {
						map.put("sign", buildSign(obj.getString("membermodel"), obj.getString("number"), VIEWPANEL_SIGN)); //存放隐藏维标志
						map.put("panel", VIEWPANEL_SIGN);
					}
					allPoint.add(map);
				}
			}
			page.getPageCache().put(ALL, SerializationUtils.toJsonString(allPoint));
		}
		// The result is always read back from the cached JSON, even on the first call. Each caller
		// therefore gets its own maps, and changes such as the "viewmemb_Id" that
		// fillBack2TemplateModel adds are never written back to "allPoint".
		@SuppressWarnings("unchecked")
		List<Map<String, String>> ap = (List<Map<String, String>>) SerializationUtils
				.fromJsonString(page.getPageCache().get(ALL), List.class);
		return ap;
	}
	
	private static String buildSign(String entity,String number,String sign) {
		// Locale.ENGLISH makes the lowercase key the same whatever the default locale is. Under a
		// Turkish locale, for example, "I" would otherwise become a dotless i and the cache
		// lookups would miss.
		return (entity+"!"+number+"!"+sign).toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * 设置面板默认值
	 */
	@SuppressWarnings("unchecked")
	public static  void setDefaultValue(AbstractTemplateBasePlugin page, TemplateModel tem,IFormView formView,boolean isWorkPaper) {
		// Writes one value per sign. A view dimension gets a plain member id string. A page
		// dimension gets a JSON list with one map holding id, scope, number and name, written
		// through initDefaultValue. Rank dimensions get nothing.
		List<Map<String,String>> list = getPointEntry(page, tem,isWorkPaper);
		long id ;
		for (Map<String,String> map : list) {
			// This is null when the entity has no default setting for this app. The two panels
			// below handle that case differently.
			DefaultDimSettingEnum dimSetting = DefaultDimSettingEnum.getDefaultDimSettingEnumByEntity(map.get("entity"),page.getBizAppId());
			if (VIEWPANEL_SIGN.equals(map.get("panel"))) {
				if (dimSetting != null) {
					String id1 = null;
					String number = dimSetting.getNumber();
					// Workpapers use "EC" as the currency default in place of the setting's own
					// number.
					if (isWorkPaper && dimSetting == DefaultDimSettingEnum.BCM_CURRENCY) {
						number = "EC";
					}
					DynamicObject memberMsgByNumber = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, dimSetting.getEntity());
					// If the member is missing, only the Scenario dimension has a fallback: first
					// the RPT_SCENARIO number, then "Actual". Any other dimension ends with id1
					// null and gets the error notification.
					if (Objects.isNull(memberMsgByNumber)) {
						if (map.get("number").equals("Scenario")) {
							memberMsgByNumber = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), DefaultDimSettingEnum.RPT_SCENARIO.getNumber(), dimSetting.getEntity());
							if (Objects.isNull(memberMsgByNumber)) {
								memberMsgByNumber = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), "Actual", dimSetting.getEntity());
							}
							if (Objects.nonNull(memberMsgByNumber)) {
								id1 = memberMsgByNumber.getString("id");
							}
						}
					} else {
						id1 = memberMsgByNumber.getString("id");
					}
					// The error text shows dimSetting's number, not the "EC" override. The sign is
					// left unset, so fillBack2TemplateModel will later ask the user to pick a
					// member.
					if (StringUtils.isNotEmpty(id1)) {
						page.getPageCache().put(map.get("sign"), id1);
					} else {
						formView.showErrorNotification(
								String.format(ResManager.loadKDString("维度成员“%s”不存在。", "TemplateDimSettingUtil_0", "fi-bcm-formplugin",
										new Object[0]), dimSetting.getNumber()));
					}
				} else {
					// Any exception in this block becomes the "default member does not exist"
					// notification and leaves the sign unset. That includes a missing BPNone
					// member, which fails at getLong, and a dimension id that Long.parseLong
					// cannot read.
					try {
						if (isWorkPaper && map.get("entity").equals("bcm_processmembertree")) {
							DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), "BPNone", "bcm_processmembertree");
							id = member.getLong("id");
						} else {
							long dimid = Long.parseLong(QueryDimensionServiceHelper.getDimIdByNumber(map.get("number"),String.valueOf(tem.getModelId())));
							id = QueryDimensionServiceHelper.getDefautDimMemId(dimid, map.get("entity"));
						}
						// A view value is a bare id string, not a JSON list.
						// fillBack2TemplateModel copies it as-is into "viewmemb_Id".
						page.getPageCache().put(map.get("sign"), String.valueOf(id));  
					} catch (Exception e) {
						formView.showErrorNotification(
								String.format(ResManager.loadKDString("维度成员“%s”的默认成员不存在。", "TemplateDimSettingUtil_2", "fi-bcm-formplugin",
										new Object[0]), map.get("number")));
					}
				}
			} else if (PAGEPANEL_SIGN.equals(map.get("panel"))) {
				if (dimSetting != null) {
					String number = dimSetting.getNumber();
					// The scenario page dimension takes the model's default scenario number
					// instead of the setting's number.
					if ("bcm_scenemembertree".equals(map.get("entity")))
						number = DimensionServiceHelper.getDefaultScenarioNumber(tem.getModelId(), 0L);
					// With save-by-dimension, the configured default member and its range are
					// used. Otherwise the number that DimEntityNumEnum maps the entity to is used,
					// with range VALUE_40.
					if (tem.isSaveByDim()) {
						initDefaultValue(map.get("sign"), map.get("entity"), number, dimSetting.getRange(), page, tem);
					} else {
						initDefaultValue(map.get("sign"), map.get("entity"), DimEntityNumEnum.getNumberByEntieyNum(map.get("entity")),RangeEnum.VALUE_40.getValue(), page, tem);
					}
				}
				// These entity checks run after the dimSetting branch and write to the same sign.
				// When their member is found, they replace any value already stored for that sign.
				if ("bcm_rulemembertree".equals(map.get("entity"))) {
					if (QueryServiceHelper.exists(map.get("entity"), new QFilter[] { new QFilter("model", "=", Long.valueOf(tem.getModelId())), new QFilter("number", "=", "PRCGAAP") }))
						initDefaultValue(map.get("sign"), map.get("entity"), "PRCGAAP", RangeEnum.VALUE_10.getValue(), page, tem);
					else {
						initDefaultValue(map.get("sign"), map.get("entity"), DimTypesEnum.MULTIGAAP.getNumber(), RangeEnum.VALUE_40.getValue(), page, tem);
					}
				}
				
				if ("bcm_processmembertree".equals(map.get("entity")))
					initDefaultValue(map.get("sign"), map.get("entity"), "Process", RangeEnum.VALUE_50.getValue(), page, tem);
				if ("bcm_audittrialmembertree".equals(map.get("entity"))) {
					initDefaultValue(map.get("sign"), map.get("entity"), "AuditTrail", RangeEnum.VALUE_50.getValue(), page, tem);
				}
			}
		}
	}
	
	
	/**
	 * Looks up the member by number. It retries "MRpt" as "Scenario" and "M_YearTotal" as
	 * "Period". When nothing is found, the cache is left as it was. The stored number is the found
	 * member's own number, so it shows the fallback actually used.
	 */
	public static void initDefaultValue(String sign,String entity,String number,int scope,AbstractTemplateBasePlugin page,TemplateModel tem) {
		DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, entity);
		if (obj == null && "MRpt".equals(number)) {
			number = "Scenario";
			obj = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, entity);
		}
		if (obj == null && "M_YearTotal".equals(number)) {
			number = "Period";
			obj = QueryDimensionServiceHelper.getMemberMsgByNumber(tem.getModelId(), number, entity);
		}
		if (obj != null) {
			long id = obj.getLong("id");
			List<Map<String, String>> li = new ArrayList<Map<String, String>>();
			Map<String, String> m = new HashMap<>();
			m.put("id", String.valueOf(id));
			m.put("scope", String.valueOf(scope));
			m.put("number",obj.getString("number"));
			m.put("name", obj.getString("name"));
			li.add(m);
			page.getPageCache().put(sign, SerializationUtils.toJsonString(li));
		}
	}
	
	
	
	@SuppressWarnings("unchecked")
	public static  boolean fillBack2TemplateModel(AbstractTemplateBasePlugin pageview, TemplateModel tem, boolean isWorkPaper) {
		TemplateModel template = tem;
		List<Map<String, String>> view = new ArrayList<>(16);
		List<Map<String, String>> page = new ArrayList<>(16);
		List<Map<String, String>> rank = new ArrayList<>(16);
		List<Map<String, String>> filterDim = new ArrayList<>(16);
		List<Map<String, String>> list = getPointEntry(pageview, tem,isWorkPaper);
		for (Map<String, String> map : list) {
			String sign = map.get("sign");
			String panel = map.get("panel");
			if(VIEWPANEL_SIGN.equals(panel)){
				// Every hidden dimension needs a chosen member. The first one without a member
				// stops the whole fill-back.
				if (pageview.getPageCache().get(sign) == null) {
					pageview.getView().showTipNotification(ResManager.loadKDString("请选择隐藏维成员。", "TemplateDimSettingUtil_3",
							"fi-bcm-formplugin",
							new Object[0]));
					return false;
				}
				String memberId = pageview.getPageCache().get(sign);
				map.put("viewmemb_Id", memberId);
				view.add(map);
			} else if(PAGEPANEL_SIGN.equals(panel)){
				// A sign with four segments ending in "fd" marks a linked filter dimension. Its
				// member list must be present and non-empty.
				String[] split = sign.split("!");
				if (split.length == 4 && FILTER_DIMENSION_SIGN.equals(split[3])) {//判断是否存在过滤维度
					if (pageview.getPageCache().get(sign) != null
							&& !((List<Map<String, String>>) SerializationUtils
									.fromJsonString(pageview.getPageCache().get(sign), List.class))
											.isEmpty()) {//缓存中存在
						filterDim.add(map);
					} else {
						pageview.getView().showTipNotification(ResManager.loadKDString("请选择页面维面板中的联动页面维成员。", "TemplateDimSettingUtil_6",
								"fi-bcm-formplugin",
								new Object[0]));
						return false;
					}
				} else {//普通页面维
					// The entity dimension is the only page dimension that may stay empty. It
					// still goes into the page list, and handlePageEntryFilltoTemplateModel gives
					// it an entry with no members.
					if (!"bcm_entitymembertree".equals(map.get("entity")) && (pageview.getPageCache().get(sign) == null
							|| ((List<Map<String, String>>) SerializationUtils
									.fromJsonString(pageview.getPageCache().get(sign), List.class))
											.isEmpty())) {
						pageview.getView().showTipNotification(ResManager.loadKDString("请选择页面维成员。", "TemplateDimSettingUtil_4",
								"fi-bcm-formplugin",
								new Object[0]));
						return false;
					}
					page.add(map);
				}
			} else if(RANKPANEL_SIGN.equals(panel)){
				rank.add(map);
			}
		}
		
		// The two-dimension minimum for rows and columns applies only when the model has an audit
		// trail dimension.
		if (rank.size()<2 && MemberReader.isExistAuditTrailDimension(template.getModelId())) {
			pageview.getView().showTipNotification(ResManager.loadKDString("行维列维至少保留2个维度。", "TemplateDimSettingUtil_5",
					"fi-bcm-formplugin",
					new Object[0]));
			return false;
		}
		
		//未启用内部往来时，内部往来维以ICNone作为隐藏维成员
		if(!QueryDimensionServiceHelper.checkIcEnt(tem.getModelId())){
			if(QueryDimensionServiceHelper.isExitDimension(tem.getModelId(), DimTypesEnum.INTERCOMPANY.getNumber())){
				Map<String, String> map = new HashMap<String, String>();
				map.put("entity", "bcm_icmembertree");
				map.put("number", DimTypesEnum.INTERCOMPANY.getNumber());
				map.put("seq", QueryDimensionServiceHelper.getMsgByNumber(tem.getModelId(), DimTypesEnum.INTERCOMPANY.getNumber()).getString("dseq"));
				String selectFields = "id";
				QFilter fmodelid = new QFilter("model","=",tem.getModelId());
				QFilter fmodelid2 = new QFilter("number","=","ICNone");
				QFilter[] filters = {fmodelid,fmodelid2};
				DynamicObject member = QueryServiceHelper.queryOne("bcm_icmembertree", selectFields, filters);
				String memberId = String.valueOf(member.get("id"));
				map.put("viewmemb_Id", memberId);
				view.add(map);
			}
		}
		
		// All four panels are filled in this order. The rank step also writes the "rank" list that
		// checkDimension later reads when the template has no area range columns.
		handleViewEntryFilltoTemplateModel2(template, view,pageview);
		handlePageEntryFilltoTemplateModel(template, page,pageview);
		handleRankEntryFilltoCache(template, rank,pageview);
		handFilterDimEntryToTemplateModel(template, filterDim, pageview);
		// The edit flag goes into the parent view's cache, not the current page's cache.
		IPageCache pageCache = pageview.getView().getParentView().getService(IPageCache.class);
		pageCache.put(ISEDIT, "1");
		return true;
	}

	/**
	 * All dimensions of the model are queried once and kept in ThreadCache under a key built from
	 * the model id. Later lookups in the same thread only scan that list, and the method returns
	 * null when no dimension has the number.
	 */
	private static DynamicObject getDimDynamicObjectByNumber(long modelId, String  dimNumber) {
		DynamicObject temp = null;
		DynamicObjectCollection dynamicObjectCollection = ThreadCache.get("getDimDynamicObject_" + modelId, () -> {
            return QueryServiceHelper.query("bcm_dimension", "id,number,name,membermodel,dseq", new QFilter[]{new QFilter("model", "=", modelId)});
        });

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (dynamicObject.getString("number").equals(dimNumber)) {
                temp = dynamicObject;
                break;
            }
        }
		return temp;
	}

	private static void handFilterDimEntryToTemplateModel(TemplateModel model, List<Map<String, String>> filterDim,
			AbstractTemplateBasePlugin pageview) {
		// Existing filter entries are cleared first. If a dimension cannot be found, the method
		// returns early and keeps only the entries added before it.
		model.clearFilterDimensionEntry();
		DynamicObject temp = null;
		Dimension dim = null;
		List<Map<String, String>> membColl = null;
		for (Map<String, String> entry : filterDim) {
			String entityName = entry.get("entity");
			temp = getDimDynamicObjectByNumber(model.getModelId(), entry.get("number"));
			if (temp == null) {
				return;
			}
			dim = convertDynaObj2Dimension(temp);
			dim.setDataEntityNumber(entityName);
			membColl = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(pageview.getPageCache().get(entry.get("sign")), List.class);
			if (!membColl.isEmpty()) {
				FilterDimensionEntry tfDimEntry = new FilterDimensionEntry(model);
				tfDimEntry.setDimension(dim);
				tfDimEntry.setSeq(Integer.parseInt(entry.get("seq")));
				tfDimEntry.getMembers().clear();
				CustomProperty cp = null;
				for (Map<String, String> tempMemb : membColl) {
					FilterDimMember filterDimMember = new FilterDimMember();
					filterDimMember.setDimension(dim);
					filterDimMember.setScope(Integer.parseInt(tempMemb.get("scope")));
					String number = tempMemb.get("number");
					String name = tempMemb.get("name");

					// A non-empty "pid" marks a property member. Its number and name are
					// "property:value" pairs, so each must contain a colon. For example, number
					// "Region:East" gives CustomProperty number "Region" and MembProperty number
					// "East".
					if ((tempMemb.get("pid") != null) && StringUtils.isNotEmpty((String) tempMemb.get("pid"))) {//若是属性成员，则设置其属性的Id Number、Name
						
						filterDimMember.setCustom(true);
						String[] numbers = number.split(":");
						String[] names = name.split(":");
						MembProperty membpro = new MembProperty();
						membpro.setId(Long.parseLong(tempMemb.get("id")));
						// For a property member, the filter member takes the property value's id.
						// Its number and name stay unset; they are held in the MembProperty.
						filterDimMember.setId(Long.parseLong(tempMemb.get("id")));
						membpro.setNumber(numbers[1]);
						membpro.setName(names[1]);
						
						cp = new CustomProperty();
						cp.setId(Long.parseLong(tempMemb.get("pid")));
						cp.setNumber(numbers[0]);
						cp.setName(names[0]);
						membpro.setCustomProperty(cp);
						membpro.setScope(Integer.parseInt(tempMemb.get("scope")));
						filterDimMember.setMembProperty(membpro);
					} else {// 普通成员
						
						filterDimMember.setCustom(false);
						filterDimMember.setNumber(number);
						filterDimMember.setName(name);
						// Plain member ids go through LongUtil.toLong. Property ids above use
						// Long.parseLong.
						filterDimMember.setId(LongUtil.toLong(tempMemb.get("id")));
						filterDimMember.setDataEntityNumber(entityName);
					}
					
					tfDimEntry.getMembers().add(filterDimMember);
					
				}
				
				model.addTemplateFilterDimensionEntry(tfDimEntry);
			}
		}
	}

	/**
	 * The full rank maps are stored under "rank" in both the parent view's cache and this page's
	 * cache. The template keeps only the dimension numbers, in panel order.
	 */
	private static void handleRankEntryFilltoCache(TemplateModel template, List<Map<String, String>> rank,AbstractTemplateBasePlugin pageview) {
		template.clearRank();
		IPageCache pageCache=pageview.getView().getParentView().getService(IPageCache.class);
		pageCache.put("rank", SerializationUtils.toJsonString(rank));
		pageview.getPageCache().put("rank", SerializationUtils.toJsonString(rank));
		List<String> rankList = new ArrayList<String>(16) ;
		rank.forEach(s->rankList.add(s.get("number")));
		template.setRank(rankList);
	}
	
	/**
	 * Rebuilds the hidden dimension entries from maps that carry "viewmemb_Id". The member is
	 * loaded by that id from the dimension's member entity. If any dimension number is not found,
	 * the method stops and keeps the entries built so far.
	 */
	public static  void handleViewEntryFilltoTemplateModel2(TemplateModel model, List<Map<String, String>> entries,AbstractTemplateBasePlugin pageview) {
		model.getViewPointDimensionEntries().clear();
		DynamicObject temp = null;
		for (Map<String, String> entry : entries) {
			ViewPointDimensionEntry viewentry = new ViewPointDimensionEntry(model);
			viewentry.setSeq(Integer.parseInt(entry.get("seq")));
			temp = getDimDynamicObjectByNumber(model.getModelId(), entry.get("number"));
			if (temp == null)
				return;
			Dimension dim = convertDynaObj2Dimension(temp);
			viewentry.setDimension(dim);
			temp = loadMemberObject(dim.getMemberEntityNumber(), entry.get("viewmemb_Id"));
			Member member = convertDynaObj2Member(temp);
			member.setDimension(dim);
			// This replaces the bcm_dimension entity name set by convertDynaObj2Dimension with the
			// loaded member's entity type name.
			dim.setDataEntityNumber(temp.getDataEntityType().getName());
			viewentry.setMember(member);
			model.getViewPointDimensionEntries().add(viewentry);
		}
	}
	/**
	 * 把页面维数据填充至模型中 此方法涉及到槽点成员和成员属性
	 * 
	 * @param model
	 * @param entries
	 */
	public static  void handlePageEntryFilltoTemplateModel(TemplateModel model, List<Map<String, String>> entries,AbstractTemplateBasePlugin pageview) {
		model.getPageDimensionEntries().clear();
		model.getPagePropEntries().clear();
		Dimension dim = null;
		DynamicObject temp = null;
		List<Map<String, String>> membColl = null;
		for (Map<String, String> entry : entries) {
			temp = getDimDynamicObjectByNumber(model.getModelId(), entry.get("number"));
			if (temp == null)
				return;
			dim = convertDynaObj2Dimension(temp);
			// Page dimensions take the member model as their data entity number. View entries take
			// the loaded member's entity type name instead.
			dim.setDataEntityNumber(temp.get("membermodel").toString());
			if (pageview.getPageCache().get(entry.get("sign")) == null) {
				PageDimensionEntry pageentry = new PageDimensionEntry(model);
				pageentry.setDimension(dim);
				pageentry.setSeq(Integer.parseInt(entry.get("seq")));
				pageentry.getMembers().clear();
				model.getPageDimensionEntries().add(pageentry);
				continue;
			}
			membColl = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(pageview.getPageCache().get(entry.get("sign")), List.class);
			if (membColl.size() == 0) {
				PageDimensionEntry pageentry = new PageDimensionEntry(model);
				pageentry.setDimension(dim);
				pageentry.setSeq(Integer.parseInt(entry.get("seq")));
				pageentry.getMembers().clear();
				model.getPageDimensionEntries().add(pageentry);
				continue;
			}
			// 存在属性，取出属性列表
			if ((membColl.get(0).get("pid") != null) && StringUtils.isNotEmpty((String) membColl.get(0).get("pid"))) {
				PageDimPropEntry pageproentry = new PageDimPropEntry(model);
				pageproentry.setDimension(dim);
				pageproentry.setSeq(Integer.parseInt(entry.get("seq")));
				pageproentry.getAllMembProperties().clear();
				pageproentry.getCustomProperties().clear();
				CustomProperty cp = null;

				for (Map<String, String> tempMemb : membColl) {
					// As with filter dimensions, number and name are "property:value" pairs. Index
					// 0 is the custom property and index 1 is the value.
					String[] numbers = tempMemb.get("number").split(":");
					String[] names = tempMemb.get("name").split(":");
					MembProperty membpro = new MembProperty();
					membpro.setId(Long.parseLong(tempMemb.get("id")));
					membpro.setNumber(numbers[1]);
					membpro.setName(names[1]);
					cp = new CustomProperty();
					cp.setId(Long.parseLong(tempMemb.get("pid")));
					cp.setNumber(numbers[0]);
					cp.setName(names[0]);
					membpro.setCustomProperty(cp);
					membpro.setScope(Integer.parseInt(tempMemb.get("scope")));
					pageproentry.getAllMembProperties().add(membpro);
					pageproentry.addCustomProperty(cp);
				}
				model.getPagePropEntries().add(pageproentry);
			} else {
				PageDimensionEntry pageentry = new PageDimensionEntry(model);
				pageentry.setDimension(dim);
				pageentry.setSeq(Integer.parseInt(entry.get("seq")));
				pageentry.getMembers().clear();
				for (Map<String, String> tempMemb : membColl) {
					// Each member is reloaded by id so that its number and name come from the
					// stored record. Only the scope is taken from the cached map.
					Member member = convertDynaObj2Member(loadMemberObject(dim.getMemberEntityNumber(), tempMemb.get("id")));
					member.setDimension(dim);
					member.setScope(Integer.parseInt(tempMemb.get("scope")));
					pageentry.getMembers().add(member);
				}
				model.getPageDimensionEntries().add(pageentry);
			}
		}
	}
	
	/**
	 * 根据序号获取维度信息
	 * @param seq
	 * @param sysdimension
	 * @return
	 */
	private static DynamicObject getDimByDseq(int seq,Map<String,DynamicObject> sysdimension) {
		// Scans the map's values in their iteration order and returns the first with a matching
		// dseq. It returns null when the map is empty or nothing matches.
		if (!sysdimension.isEmpty()) {
			for (DynamicObject dim : sysdimension.values()) {
				if (dim.getInt("dseq") == seq) {
					return dim;
				}
			}
		}
		return null;
	}
	
	/**
	 * 按默认设置为新模型填充页面维和隐藏维（用于模板导入）
	 * @param newTemplateModel
	 * @param app
	 * @param appID
	 */
	public static void fillBack2TemplateModelForImport(TemplateModel newTemplateModel,ApplicationTypeEnum app,String appID){
		long modelId = newTemplateModel.getModelId();
		String modelNumber = MemberReader.findModelNumberById(modelId);
		DefaultDimAreaEnum pageenum = DefaultDimAreaEnum.getDefaultDimAreaEnumByArea("page", app.appnum,false);
		DefaultDimAreaEnum rankenum =DefaultDimAreaEnum.getDefaultDimAreaEnumByArea("rank", app.appnum,false);
		List<String> pagenumbers = Arrays.asList(pageenum.getNumbers());
		List<String> ranknumbers = Arrays.asList(rankenum.getNumbers());
		List<String> viewDimNumber = new ArrayList<>(16);
		newTemplateModel.getPagePropEntries().clear();
		newTemplateModel.getPageDimensionEntries().clear();
		newTemplateModel.getViewPointDimensionEntries().clear();
		
		Map<String, Long>  number2Id = MemberReader.getModelDimIDAndNumberMap(modelId).p2;
		// Hidden candidates are the dimensions that are neither page nor rank dimensions, with the
		// extended dimension excluded.
		number2Id.keySet().forEach(dimNum -> {
			if (!DimEntityNumEnum.EXTENDS.getNumber().equals(dimNum) && !ranknumbers.contains(dimNum) && !pagenumbers.contains(dimNum)) {
				viewDimNumber.add(dimNum);
			}
		});
		
		// Sequence numbers are assigned as entries are appended, so they follow the order in which
		// number2Id iterates.
		number2Id.forEach((number,id) -> {
			if (DimEntityNumEnum.EXTENDS.getNumber().equals(number)) {
				return;
			}
			DynamicObject obj = MemberReader.getDimensionDynById(id); 
			if (obj != null) {
				if(DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString("number"))){
					// The intercompany dimension is skipped entirely when checkIcEnt fails, just
					// as in getPointEntry.
					if(!QueryDimensionServiceHelper.checkIcEnt(modelId)){
						return;
					}
				}
				
				String dimNumber = obj.getString("number");
				String entity = obj.getString("membermodel");
				DefaultDimSettingEnum dimSetting = DefaultDimSettingEnum.getDefaultDimSettingEnumByEntity(entity,appID);
				
				if (pagenumbers.contains(dimNumber)) {
					if (dimSetting != null) {
						addPageDim(newTemplateModel, obj,dimSetting.getNumber(), dimSetting.getRange(),modelNumber);
					} 
					
					// For the rule, process and audit trail entities, each addPageDim call appends
					// its own page entry after any entry added from dimSetting.
					if ("bcm_rulemembertree".equals(entity)) {
						if (QueryServiceHelper.exists(entity,
								new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", "PRCGAAP") })) {
							addPageDim(newTemplateModel, obj,
									"PRCGAAP", RangeEnum.VALUE_10.getValue(),modelNumber);
						} else {
							addPageDim(newTemplateModel, obj,
									DimTypesEnum.MULTIGAAP.getNumber(), RangeEnum.VALUE_40.getValue(),modelNumber);
						}
					}
					if ("bcm_processmembertree".equals(entity))
						addPageDim(newTemplateModel, obj,
								"Process", RangeEnum.VALUE_50.getValue(),modelNumber);
					if ("bcm_audittrialmembertree".equals(entity))
						addPageDim(newTemplateModel, obj,
								"AuditTrail", RangeEnum.VALUE_50.getValue(),modelNumber);
				} else {
					if (viewDimNumber.contains(dimNumber)) {
						if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
							addViewDim(newTemplateModel, obj,
									"ICNone",modelNumber);
						}
						
						if(entity.equals("bcm_userdefinedmembertree")) {
							// For a user-defined dimension with short number "UD1", the hidden
							// member number looked up is "UD1None".
							addViewDim(newTemplateModel, obj,
									obj.getString("shortnumber")+"None",modelNumber);
						}
					}
				}
			}
		});
	}

	/**
	 * The sequence is the current number of hidden entries plus one; with two entries already
	 * present, the next gets 3. When the member number is not in the tree, nothing is appended and
	 * the dimension gets no hidden entry.
	 */
	private static void addViewDim(TemplateModel newTemplateModel, DynamicObject obj, String number,String modelNumber) {
		String dimNumber = obj.getString("number");
		String entity = obj.getString("membermodel");
		Dimension dim = convertDynaObj2Dimension(obj);
		ViewPointDimensionEntry viewentry = new ViewPointDimensionEntry(newTemplateModel);
		viewentry.setSeq(newTemplateModel.getViewPointDimensionEntries().size() + 1);
		viewentry.setDimension(dim);
		IDNumberTreeNode treeNode=MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
		if(treeNode!=IDNumberTreeNode.NotFoundTreeNode) {
			Member member = convertMemberTree2Member(treeNode, entity);
			member.setDimension(dim);
			viewentry.setMember(member);
			newTemplateModel.getViewPointDimensionEntries().add(viewentry);
		}
		
	}

	/**
	 * Same pattern as addViewDim, but the member also carries the given scope. A member that is
	 * not found means no page entry is added.
	 */
	private static void addPageDim(TemplateModel newTemplateModel, DynamicObject obj, String number, int scope,String modelNumber) {
		String dimNumber = obj.getString("number");
		String entity = obj.getString("membermodel");
		Dimension dim = convertDynaObj2Dimension(obj);
		PageDimensionEntry pageentry = new PageDimensionEntry(newTemplateModel);
		pageentry.setDimension(dim);
		pageentry.setSeq(newTemplateModel.getPageDimensionEntries().size() + 1);
		IDNumberTreeNode treeNode=MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
		if(treeNode!=IDNumberTreeNode.NotFoundTreeNode) {
			Member member = convertMemberTree2Member(treeNode, entity);
			member.setDimension(dim);
			member.setScope(scope);
			pageentry.getMembers().add(member);
			newTemplateModel.getPageDimensionEntries().add(pageentry);
		}
	}
	
	
	/**
	 * 根据编码构造维度
	 * 
	 * @param number
	 * @param modelId
	 * @return
	 */
	public static Dimension getDimensionByNumber(String number, long modelId) {
		QFilter filter = new QFilter("number", "=", number);
		filter.and("model", "=", modelId);
		// The dimension is loaded with the same five fields that getDimDynamicObjectByNumber
		// queries.
		DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_dimension",
				"id,number,name,membermodel,dseq", new QFilter[] { filter });
		return convertDynaObj2Dimension(object);
	}

	public static Member getMemberByNumber(String number, String entityNumber, long modelId) {
		QFilter filter = new QFilter("number", "=", number);
		filter.and("model", "=", modelId);
		DynamicObject object = BusinessDataServiceHelper.loadSingle(entityNumber, "id,number,name",
				new QFilter[] { filter });
		return convertDynaObj2Member(object);
	}

	/**
	 * The data entity number set here is the dimension record's own entity type. Callers that need
	 * the member entity overwrite it afterwards. fieldmapped is copied only when the entity type
	 * has that property.
	 */
	public static Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
		Dimension dim = new Dimension();
		dim.setId(dynaObj.getLong("id"));
		dim.setNumber(dynaObj.getString("number"));
		dim.setName(dynaObj.getString("name"));
		dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
		dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
		if (dynaObj.getDataEntityType().getProperties().containsKey("fieldmapped")) {
			dim.setFieldmapped(dynaObj.getString("fieldmapped"));
		}
		return dim;
	}

	public static DynamicObject loadMemberObject(String entityNum, Object pk) {
		// LongUtil.toLong lets callers pass ids read from cached JSON as strings.
		return BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(pk), entityNum);
	}

	public static Member convertDynaObj2Member(DynamicObject dynaObj) {
		Member member = new Member();
		member.setId(dynaObj.getLong("id"));
		member.setNumber(dynaObj.getString("number"));
		member.setName(dynaObj.getString("name"));
		member.setDataEntityNumber(dynaObj.getDataEntityType().getName());
		return member;
	}

	/**
	 * Builds a Member from a tree node. The node supplies id, number and name, and the caller
	 * supplies the entity number.
	 */
	public static Member convertMemberTree2Member(IDNumberTreeNode idNumberTreeNode, String entityNumber) {
		Member member = new Member();
		member.setId(idNumberTreeNode.getId());
		member.setNumber(idNumberTreeNode.getNumber());
		member.setName(idNumberTreeNode.getName());
		member.setDataEntityNumber(entityNumber);
		return member;
	}

	/**
	 * 判断维度是否一致
	 * @param pageview
	 * @param template
	 */
	public static boolean checkDimension(AbstractTemplateBasePlugin pageview, TemplateModel template) {
		boolean is = true;
		List<Long> dimIds = new ArrayList<>();
		//收集隐藏维
		template.getViewPointDimensionEntries().forEach(v->dimIds.add(v.getDimension().getId()));
		//收集页面维
		template.getPageDimensionEntries().forEach(p->dimIds.add(p.getDimension().getId()));
		//收集属性
		template.getPagePropEntries().forEach(p->dimIds.add(p.getDimension().getId()));
		
		// Only the first area range entry is read, and only when it has column dimensions. Its row
		// dimensions are read in the same case.
		if ((template.getAreaRangeEntries().size() != 0) && (template.getAreaRangeEntries().get(0).getColDimEntries().size() != 0)) {
			template.getAreaRangeEntries().get(0).getColDimEntries().forEach(c-> dimIds.add(c.getDimension().getId()));
			template.getAreaRangeEntries().get(0).getRowDimEntries().forEach(c-> dimIds.add(c.getDimension().getId()));
		} else {
			// Without area columns and without a cached rank list there is nothing to compare, so
			// the dimensions are treated as matching.
			if (pageview.getPageCache().get("rank") == null) {
				return true;
			}
	
			@SuppressWarnings("unchecked")
			List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(pageview.getPageCache().get("rank"), List.class);
			// Rank entries hold dimension numbers, so each is turned into an id through
			// getDimIdByNumber and Long.parseLong.
			list.forEach(p-> dimIds.add(Long.parseLong(QueryDimensionServiceHelper.getDimIdByNumber(p.get("number"), String.valueOf(template.getModelId())))));
		}
		
		List<Long> realdimIds = QueryDimensionServiceHelper.getdimensionIds(String.valueOf(template.getModelId()));
		
		// Ids no longer in the model are removed before the counts are compared, so a deleted
		// dimension and a newly added dimension both change the result.
		dimIds.retainAll(realdimIds);
		if (dimIds.size() != realdimIds.size()) {//不相等，即维度发生过变化
			is = false;
		}
		return is;
	}

}
