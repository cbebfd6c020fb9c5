package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatWithoutViewHandle;
import kd.fi.bcm.formplugin.report.linkreport.LinkReportUtil;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class ReportMultiExportService implements Serializable{
	
	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ReportMultiExportTask.class);
	protected DynamicObject process;
	protected DynamicObject scene;
	protected DynamicObject cyDy;
	protected DynamicObject scene_view;
	protected Map<String, DynamicObject> cyNumber2Dy = new HashMap<String, DynamicObject>(16);
	protected String floatdispay = "1";
	Map<String, DynamicObject> dimNum2Items = new HashMap<>(16);
	protected FileContext fileContext = new FileContext();
	
	boolean isCsl = true;
	long modelId = 0l;
	
	 DynamicObject cyObj_view = null;
	
	
	String cube = null;
	
    Map<String, IDimMember> membCache = new HashMap<String, IDimMember>(16);
    protected TempReportInfo tempReportInfo;
    
    
    
	/**
	 * For each filter dimension that has members, pushes the first member into the spread filter
	 * and the row/column system values. A custom member is resolved through its property query
	 * instead; it is skipped when it has no property or the query finds nothing.
	 */
	private void initDefaultFirstFilterDomain(TemplateModel tmpModel, SpreadManager sm, DynamicObject orgDy) {
        ORM orm = ORM.create();
        for (FilterDimensionEntry e : tmpModel.getFilterDimensionEntries()) {
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            FilterDimMember srcm = (FilterDimMember) e.getMembers().get(0);
            // 深拷贝成员，避免修改模板中的原对象
            FilterDimMember m =
            (FilterDimMember) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(srcm));
            if (!m.isCustom()) {
            	  // The entity dimension is always replaced with the organisation being exported,
            	  // so one template can be reused for every organisation.
            	  if (entityNum.equals("bcm_entitymembertree")) {
                      IDNumberTreeNode node = MemberReader.findEntityMemberById(cube, orgDy.getLong("id"));
                      m.setId(node.getId());
                      m.setName(node.getName());
                      m.setNumber(node.getNumber());
                  }
                IDimMember member = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
                member.setId(m.getId());
                long id = member.getId();
                memberDyna.set("id", id);
                memberDyna.set("number", member.getNumber());
                memberDyna.set("name", member.getName());
                IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
                sm.getFilter().changeFilterDim(newVal, sm);
                LinkReportUtil.changeRCSysValue(newVal, sm);
            } else {
                MembProperty prop = m.getMembProperty();
                if (prop == null) {
                    continue;
                }
                DynamicObjectCollection members = kd.fi.bcm.formplugin.spread.SpreadUtils
                        .queryMemberByMembProperty(prop.getCustomProperty(),
                                Lists.newArrayList(prop), m.getDimension());
                if ((null == members) || (members.isEmpty())) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();
                DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                memberDyna = new DynamicObject(entiyType, null);
                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name", members.get(0).get("name"));
                sm.getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
                LinkReportUtil.changeRCSysValue(ReportAdapter.DyMemberToFilterDim(m.getDimension(), memberDyna), sm);
            }
        }
    }

	/**
	 * Resolves a template member to a concrete dimension member according to its range scope.
	 * Results are looked up in membCache under "id#scope", for example member 1001 with scope 20
	 * gives the key "1001#20".
	 */
	protected IDimMember getMember(Member m, IDimension dim) {
		int scope = m.getScope();
		long memberid = m.getId();
		IDimMember member = null;
		String key = memberid + "#" + scope;
		if (membCache.containsKey(key)) {
			return membCache.get(key);
		}
		// Scopes 20 and 40 take the first child of the member, ordered by level and dseq. The
		// display name is used in place of the simple name.
		if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
			QFilter qf = new QFilter("parent", "=", memberid);
			DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf });
			if (dot != null) {
				member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("name"), dim);
			}
		} else if (scope == RangeEnum.VALUE_60.getValue() ) {
			QFilter qf = new QFilter("id", "=", memberid);
			DynamicObject dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[] { qf });
			if (dot != null) {
				long parentid = dot.getLong("parent");
				QFilter qf1 = new QFilter("parent", "=", parentid);
				QFilter qf2 = new QFilter("id", "!=", memberid);
				dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] { qf1,qf2});
			}
			if (dot != null) {
				member = new DimMember(dot.getString("name"), dot.getString("number"),dot.getString("simpleName"), dim);
			}
		} else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
			String pLongNum = QueryServiceHelper
					.queryOne(m.getDataEntityNumber(), "longnumber", new QFilter[] { new QFilter("id", "=", m.getId()) })
					.getString("longnumber");
			DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[] {
					new QFilter("longnumber", "like", pLongNum + '!' + "%").or(new QFilter("longnumber", "=", pLongNum)),
					new QFilter("model", "=", modelId), new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue()) });
			List<String> items = new ArrayList<>();
			new MembRangeItem(m.getDataEntityNumber(), m.getId(), m.getNumber(),RangeEnum.getRangeByVal(m.getScope()),false, modelId).matchItems(c->items.add(c.number));
			if (dot != null) {
				member = new DimMember(dot.getString("name"), dot.getString("number"),dot.getString("simpleName"), dim);
			}
		} else {
			member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
		}
		return member;
	}

	/**
	 * Returns only the first row ordered by level and then dseq, or null when nothing matches.
	 */
	private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list =  QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields, filters, "level, dseq",1);
        return list.isEmpty() ? null : list.get(0);
    }

	/**
	 * Builds a map from member model to a name/number/id entry for the scenario, year, period and
	 * currency. The organisation is added last under "bcm_entitymembertree".
	 */
	private JSONObject collectDimensionInfo(DynamicObject orgDy, FYPeriodPair currenctfp, boolean isViewEntity) {
        List<DynamicObject> dims = getCommonFilter(currenctfp, orgDy, isViewEntity);
        JSONObject dimInfoMap = new JSONObject();
        for (DynamicObject dy : dims) {
            Map<String, Object> dimItem = new HashMap<>(16);
            dimItem.put("name", dy.getString("name"));
            dimItem.put("number", dy.getString("number"));
            dimItem.put("id", dy.getLong("id"));
            dimInfoMap.put(dy.getString("dimension.membermodel"), JSONObject.toJSON(dimItem));
        }
        // 组织维度单独加入
        String orgName = orgDy.getString("name");
        String orgNumber = orgDy.getString("number");
        long orgId = orgDy.getLong("id");
        Map<String, Object> dimItem = new HashMap<>(16);
        dimItem.put("name", orgName);
        dimItem.put("number", orgNumber);
        dimItem.put("id", orgId);
        dimInfoMap.put("bcm_entitymembertree", JSONObject.toJSON(dimItem));
        return dimInfoMap;
    }

	/**
	 * 拿到情景、年和期间,币别
	 */
	private List<DynamicObject> getCommonFilter(FYPeriodPair currenctfp, DynamicObject orgDy, boolean isViewEntity) {
		String selectProperties = "id,number,name,dimension,dimension.membermodel,dimension.number";
		initSceneDy();
		DynamicObject currency;
		DynamicObject year = currenctfp.getFy();
		DynamicObject period = currenctfp.getPeriod();
		// EC and DC are not fixed currencies. For a view entity the actual currency number is
		// derived from the organisation's storage-to-id mapping and the process; otherwise the EC
		// or DC member itself is loaded.
		if ((cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC"))) {
			long orgId = tempReportInfo.getOrgInfo().storageIds2sID.get(orgDy.getLong("id"));
			String cyNum = (String) TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId,
					process.getString("number"),
					cyObj_view.getString("number"), 0L, 0L).p2;
			String cyNumber = isViewEntity ? cyNum : cyObj_view.getString("number");
			if (cyNumber2Dy.get(cyNumber) == null) {
				QFilter f = new QFilter("number", "=", cyNumber);
				f.and(new QFilter("model", "=", modelId));
				currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", selectProperties,
						new QFilter[] {f });
				cyNumber2Dy.put(cyNumber, currency);
			}else {
				currency = 	cyNumber2Dy.get(cyNumber);
			}
		} else {
			String cyNumber = cyObj_view.getString("number");
			if (cyNumber2Dy.get(cyNumber) == null) {
				currency = BusinessDataServiceHelper.loadSingle(cyObj_view.getLong("id"), "bcm_currencymembertree",
						selectProperties);
				cyNumber2Dy.put(cyNumber, currency);
			}else {
				currency = 	cyNumber2Dy.get(cyNumber);
			}
		}
		List<DynamicObject> dys = new ArrayList<>(10);
		cyDy = currency;
		dys.add(scene);
		dys.add(year);
		dys.add(period);
		dys.add(currency);
		return dys;
	}

	/**
	 * Returns true for EC or DC, or when the view currency equals the organisation's own currency.
	 * Any exception is logged and treated as false.
	 */
	public boolean isEC(DynamicObject orgdy) {
        try {
        	if (cyObj_view.getString("number").equals("EC") || cyObj_view.getString("number").equals("DC")) {
    			return true;
    		}
    		if (!cyObj_view.getString("number").equals(orgdy.getString("currency.number"))) {
    			return false;
    		}
    		return true;
        }catch(Exception e) {
            log.error(e);
            return false;
        }
		
	}

	/**
	 * The scenario is loaded only when it is not already set. An entry for the scenario dimension
	 * in dimNum2Items then always overrides it.
	 */
	protected void initSceneDy() {
		String selectProperties = "id,number,name,dimension,dimension.membermodel";
		DynamicObject sceneDy = scene_view;
		if (scene==null) {
			scene = BusinessDataServiceHelper.loadSingleFromCache(sceneDy.getLong("id"), "bcm_scenemembertree",
					selectProperties);
		}
		if (dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber()) != null) {
			scene = dimNum2Items.get(DimTypesEnum.SCENARIO.getNumber());
		}
	}
	
    /**
     * 获得公共维度的成员编码和id
     */
    public  Map<String, Pair<String,Long>> getCommonFilterMap(DynamicObject orgDy, FYPeriodPair currenctfp) {
        Map<String,Pair<String,Long>> commonFilterMap = new HashMap<>(16);
        JSONObject dims = collectDimensionInfo(orgDy, currenctfp,true);
        
        for(Map.Entry<String,Object> entry :dims.entrySet()) {
        	JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getString("number"), item.getLong("id")));
        }
        // 模型编码和内部id
        String modelNumber = MemberReader.findModelNumberById(this.modelId);
        commonFilterMap.put("bcm_model", Pair.onePair(modelNumber,this.modelId));
        return commonFilterMap;
    }

	/**
     * 根据报表模板和维度成员编码获取spread报表对象
     */
    public SpreadManager getSpreadModel(TemplateModel temp, DynamicObject orgDy, FYPeriodPair currenctfp) {
        SpreadManager spm =  JsonSerializerUtil.toSpreadManager(temp.getRptData());
        initSpreadFilter(spm, temp, orgDy,currenctfp);
        return spm;
    }

	/**
	 * Runs automatic float expansion for one organisation. fileContext.isFloat is set when any
	 * area has extend info or base points.
	 */
	protected AutoFloatWithoutViewHandle autoFloat(long orgId, String orgNum, SpreadManager sm,
			TemplateModel templateModel,FYPeriodPair currenctfp) {
		ExtReportViewHandle viewHandle = new ExtReportViewHandle();
		String modelShowNumber = MemberReader.findModelSNumberById(this.getModelId());
		AutoFloatUtil.clearOldSeqInfo(sm);

		ExtReportModelHandle modelHandle = new ExtReportModelHandle(this.getModelId(), modelShowNumber, sm,
				templateModel, viewHandle);
		AutoFloatWithoutViewHandle impl = new AutoFloatWithoutViewHandle(sm, templateModel);

		impl.setModelId(this.modelId);
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getExtendInfo() != null) {
				fileContext.isFloat = true;
				break;
			}
		}
		// floatdispay selects how float members are displayed: "0" shows the name, "1" the number,
		// "2" both, and "4" the simple name. Any other value clears the pattern.
		if ("0".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAME);
		} else if ("1".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NUMBER);
		} else if ("2".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER);
		} else if ("4".equals(floatdispay)) {
			impl.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
			modelHandle.setFloatDisplayPattern(PositionInfo.FloatMemDisplayPattern.SIMPLENAME);
		} else {
			impl.setFloatDisplayPattern(null);
			modelHandle.setFloatDisplayPattern(null);
		}
		impl.setRelaMembSupplier(getOrgRelaMembSupplier(orgId, orgNum));
		impl.setPeriodSupplier(new PeriodRelaMembSupplier(cube, 
				  currenctfp.getFy().getString("number"), currenctfp.getPeriod().getString("number"), scene.getString("number")));
		impl.setSceneNumber(this.getScene_view().getString("number"));
		for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() == null || positionInfo.getBasePoints().isEmpty()) {
				continue;
			}
			for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
				fileContext.isFloat = true;
				AutoFloatWithoutViewHandle.cacheFloatType(basePointInfo.isDirectHoriz());
			}
		}
		impl.setOrgSchemeId(((DynamicObject)tempReportInfo.getId2OrgDys().get(orgId)).getLong("cslscheme.id"));
		// When "isextfloatsplit" is on, the external report is loaded directly here. Otherwise the
		// model handle is passed to the float implementation to be used during autoFloat.
		if (ConfigServiceHelper.getBoolParam(modelId, "isextfloatsplit")) {
			modelHandle.autoLoadExtReport(sm, getOrgRelaMembSupplier(orgId, orgNum),null );
		} else {
			impl.setExtModelHandle(modelHandle);
		}
		impl.autoFloat(isCsl, orgNum);
		return impl;
	}

	
	/**
	 * Replaces the "CurrentPeriod" and "LastPeriod" placeholder members in every row and column
	 * Period dimension of the spread, in place. Returns true only when the period is the first
	 * period and a "LastPeriod" member was found, so the caller can treat the prior value as
	 * crossing into the previous year.
	 */
	public Boolean initCellPeriod(final SpreadManager spreadModel, String currentPeriod) {
		// The previous period is cached per thread under a key built from the period number, so
		// repeated exports of the same period in one thread query it only once.
		String lastPeriod =  ThreadCache.get(currentPeriod + "'s lastperiod", () -> {
			Optional<String> opt = PeriodUtils.getLastPeriod(cube, currentPeriod, false);
			if(opt.isPresent()) {
				return opt.get();
			}else {
				return null;
			}
		});
	    // When no previous period exists, "LastPeriod" resolves to the current period itself
	    // rather than staying as a placeholder.
	    if(lastPeriod== null) {
	    	lastPeriod = currentPeriod;
	    }
		Boolean isExistJanLastPeirod = Boolean.FALSE;
		Boolean isFirstPeriod =PeriodUtils.isFirstPeriod(getModelNumber(), currentPeriod);
	    Iterator<Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>>> it = spreadModel.getAreaManager().iterator();
		while(it.hasNext()) {
			Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> e = it.next();
			Tuple<RowDimDomain, ColumnDimDomain> value = e.getValue();
			// The tuple's v side holds the column domain and k the row domain; both are scanned
			// the same way, and either may be null.
			if(value.v!=null) {
				for(IDimension d:value.v.getDimensions()) {
					if(d.getNumber().equals("Period")) {
						for(IDimMember m:d.getMembers()) {
							if(m!=null && m.getNumber().equals("CurrentPeriod")) {
								m.setNumber(currentPeriod);
							}else if(m!=null && m.getNumber().equals("LastPeriod")) {
								if(!isExistJanLastPeirod  && isFirstPeriod) {
									isExistJanLastPeirod =Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
			if(value.k!= null) {
				for(IDimension d:value.k.getDimensions()) {
					if(d.getNumber().equals("Period")) {
						for(IDimMember m:d.getMembers()) {
							if(m!=null && m.getNumber().equals("CurrentPeriod")) {
								m.setNumber(currentPeriod);
							}else if(m!=null && m.getNumber().equals("LastPeriod")) {
								if(!isExistJanLastPeirod && isFirstPeriod) {
									isExistJanLastPeirod =Boolean.TRUE;
								}
								m.setNumber(lastPeriod);
							}
						}
					}
				}
			}
		}
		return isExistJanLastPeirod;
	}


	
}
