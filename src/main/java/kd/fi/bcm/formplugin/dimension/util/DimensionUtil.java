/*
 * Static helpers for the dimension and member data of a consolidation model. Most methods filter
 * one entity by model id, id, number or parent and reduce the rows to a single value, a flag, a
 * map or an ordered list. getOrderedMembers and getOrderedMemberIds group members by parent id and
 * pass the groups to the recursive getAllChildren, while getpks builds a flat id/parent list and
 * recurses through queryAllChildNodeList. The only shared state is the fixed fieldmappeds array
 * that getMappedSeq reads, so the methods need no particular call order.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;

/**
 * @category 维度通用工具
 */
public class DimensionUtil {

	/**
	 * 自定义维度可用的映射字段
	 */
	private static String[] fieldmappeds = new String[] { "dim1", "dim2", "dim3", "dim4", "dim5", "dim6" };
	
	/**
	 * 通过查询参数，查询单一值
	 * 
	 * @param selectField 选择字段
	 * @param filter 过滤字段
	 * @param filvalue 过滤值
	 * @param form 表单
	 * */
	public static String search(String selectField, String filter, Object filvalue,
            String form) {

		String selectFields = selectField;
		// A single equality filter is built; the method returns the first column of the first row
		// as text, or an empty string when the query finds no rows.
		QFilter fmodelid = new QFilter(filter, "=", filvalue);
		QFilter[] filters = new QFilter[] { fmodelid };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil", form,
				selectFields, filters, null);
		String result = "";
        if (dcs != null && dcs.size() > 0) {
            // Only the first row is read even when several rows match, and String.valueOf turns a
            // null column value into the text "null".
            result = String.valueOf(dcs.get(0).get(0));
        }
        return result;

	}
	

    /**
     * 判断维度是否已被使用
     *
     */
    public static boolean isExistTemplate(long dimId) {
        boolean is = false;
        // The dimension's model id limits the template search to templates of the same model.
        long mid = QueryDimensionServiceHelper.getMsgByDimId(dimId).getLong("model");
        QFilter fmodelid = new QFilter("model", "=", mid);
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{fmodelid});
        List<Long> ids =new ArrayList<>();
        for(DynamicObject dd:dcs) {
        	ids.add(dd.getLong("id"));
        }
    	// Full objects are loaded by the ids from the lighter query, because TemplateModel reads
    	// entries that the id query does not return.
    	DynamicObject[] oo=BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        // One TemplateModel instance is reused for every template and refilled by
        // loadDynaObj2Model on each pass.
        TemplateModel template = new TemplateModel();
        for(DynamicObject tem:oo) {
        	// The dimension counts as used when its id appears in the viewpoint entries, the page
        	// entries, or the row or column entries of any area range.
        	template.loadDynaObj2Model(tem);
        	is = template.getViewPointDimensionEntries().stream().anyMatch(p -> p.getDimension().getId() == dimId) ||
                    template.getPageDimensionEntries().stream().anyMatch(p -> p.getDimension().getId() == dimId) ||
                    template.getAreaRangeEntries().stream().anyMatch(p -> p.getColDimEntries().stream().anyMatch(c -> c.getDimension().getId() == dimId)
                            ||
                            p.getRowDimEntries().stream().anyMatch(r -> r.getDimension().getId() == dimId));
            // The loop stops at the first template that uses the dimension; with no templates in
            // the model the result stays false.
            if (is) {
                break;
            }	
        }
        return is;
    }

    /**
     * 单层级成员树展开至第2层的特殊处理。
     * 适用于：默认展开第1层且第1层为非叶子的场景。
     * @param membermodel 成员模型
     */
	public static boolean isExpand2SecondLevel(String membermodel) {
		// Returns true for four member tree entities. A null membermodel throws
		// NullPointerException, because equals is called on it.
		boolean is = false;
		//以下模型展开2层，其他模型不展开
		if(membermodel.equals("bcm_entitymembertree") ||
				membermodel.equals("bcm_accountmembertree") ||
				membermodel.equals("bcm_changetypemembertree")||
				membermodel.equals("bcm_userdefinedmembertree")) {
			is = true;
		}
		return is;
	}

    /**
     * 多选成员树展开至第2层的特殊处理。
     * 适用于：默认展开第1层且第1层为非叶子的场景。
     * @param membermodel 成员模型
     */
	public static boolean isExpand2SecondLevel4MultiMemberF7(String membermodel) {
		// Uses the same list as isExpand2SecondLevel plus bcm_icmembertree, so the multi-select F7
		// tree also expands the intercompany tree.
		boolean is = false;
		//以下模型展开2层，其他模型不展开
		if(membermodel.equals("bcm_entitymembertree") ||
				membermodel.equals("bcm_accountmembertree") ||
				membermodel.equals("bcm_changetypemembertree")||
				membermodel.equals("bcm_icmembertree")||
				membermodel.equals("bcm_userdefinedmembertree")) {
			is = true;
		}
		return is;
	}

	/**判断模型下的非系统维度是否少于6个
	 * @param modelId  模型id
	 * @return 是否还可新增维度
	 */
    public static boolean isViable(String modelId) {

		// Counts the model's non-system dimensions (issysdimension "0") and allows another one
		// while fewer than six exist, matching the six mapping fields dim1 to dim6; 5 existing
		// gives true, 6 gives false.
		String selectFields = "id";
		QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelId));
		QFilter fmodelid2 = new QFilter("issysdimension", "=", "0");
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimMetaUtil",
				"bcm_dimension", selectFields, filters, null);
		boolean is = false;
        if (dcs.size() < 6) {
            is = true;
        }
        return is;

	}

    /**查询模型下第一个未被占用的维度映射字段
	 * @param modelId
	 * @return
	 */
    public static String getMappedSeq(String modelId) {

		// Collects the fieldmapped values already used by the model's non-system dimensions and
		// returns the first of dim1 to dim6 that is not among them; with dim1, dim2 and dim4 used,
		// the result is dim3.
		String selectFields = "fieldmapped";
		QFilter fmodelid = new QFilter("model.id", "=", LongUtil.toLong(modelId));
		QFilter fmodelid2 = new QFilter("issysdimension", "=", "0");
		QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
		DynamicObject[] dcs = QueryServiceHelper.query("bcm_dimension",
				selectFields, filters).toArray(new DynamicObject[] {});
        // dim1 is returned when the model has no custom dimension, and also when all six fields
        // are in the set, since the loop then finds none.
        String fieldmapped = "dim1";
        Set<String> mapSet = new HashSet<String>();
        if (dcs != null && dcs.length > 0) {
            for (DynamicObject dynamicObject : dcs) {
            	mapSet.add(dynamicObject.getString("fieldmapped"));
			}
            for (String field : fieldmappeds) {
            	if(!mapSet.contains(field)) {
            		fieldmapped = field;
            		break;
            	}
			}
        }
        return fieldmapped;

	}

    /**
     * 原币枚举替换为对应组织的默认币别
     *
     * @param currency 币别枚举
     * @param orgId 组织ID
     * @param yearId 年ID
     * @param periodId 周期ID
     * @return 币别FID
     */
    public static Object getOrgCurrency(DynamicObject currency, Long orgId, Long yearId, Long periodId) {
        // Only the DC and EC enum currencies are replaced; any other currency member returns its
        // own id unchanged.
        if (!CurrencyEnum.DC.number.equals(currency.getString("number"))
            && !CurrencyEnum.EC.number.equals(currency.getString("number"))) {
            return currency.get("id");
        }
        // Looks up the organization's default currency for the given year and period; a null
        // result raises KDBizException naming the organization id.
        DynamicObject dycurrency = OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
        Optional.ofNullable(dycurrency)
            .orElseThrow(() -> new KDBizException(String.format(ResManager.loadKDString("当前组织“%s”没有默认币别。",
                "DimensionUtil_0", "fi-bcm-formplugin", new Object[]{}), orgId)));
        return dycurrency.get("id");
    }

    /**
     * 根据模型id，返回组织id和其币别成员对应的map
     *
     * @param modelid 模型id
     * @param orgrange 范围
     * @param yearId 年
     * @param periodId 周期
     */
    public static Map<Long, DynamicObject> getCurrencyDynasByModelId(long modelid, Set<Long> orgrange, Long yearId,Long periodId) {
    	// Maps each organization in orgrange to the model's currency member whose number equals
    	// that organization's currency number.
    	Map<Long, DynamicObject> orgCurr = new HashMap<>();

        QFilter modelFilter = new QFilter("model", "=", modelid);

        Map<Long, String> orgMap = new HashMap<>();
        DynamicObjectCollection orgCurrencys = OrgCurrencyServiceHelper.getOrgModelAndCurrency(orgrange, yearId, periodId);
        for (DynamicObject orgCurrency : orgCurrencys) {
            // Organization id maps to its currency number; if an id appears in several rows, the
            // later row wins.
            orgMap.put(orgCurrency.getLong("id"), orgCurrency.getString("currency.number"));
        }

        // Returning here skips the currency query when there are no numbers to put in the "in"
        // filter.
        if (orgMap.isEmpty()){
            return orgCurr;
        }
        
        Map<String,DynamicObject> currencyMap = new HashMap<>(16);
        QFilter numberFilter = new QFilter("number", "in", orgMap.values());
      // Currency members are read from cache and limited to this model and to the collected
      // numbers.
      Collection<DynamicObject> dyCurrencyCol = BusinessDataServiceHelper.loadFromCache( "bcm_currencymembertree",
              "id,number", new QFilter[]{modelFilter, numberFilter}).values();
      for (DynamicObject item : dyCurrencyCol) {
          // Keyed by number, so a duplicate number keeps the member read last.
          currencyMap.put(item.getString("number"), item);
      }
        if (currencyMap.isEmpty()){
            return orgCurr;
        }

        Long orgId = 0L;
        for (Map.Entry<Long, String> orgEntry : orgMap.entrySet()) {
            orgId = orgEntry.getKey();
            // Organizations whose currency number has no member in this model are left out of the
            // result.
            if (!orgCurr.containsKey(orgId) && currencyMap.get(orgEntry.getValue()) != null){
                orgCurr.put(orgId, currencyMap.get(orgEntry.getValue()));
            }
        }
    	
    	return orgCurr;
}

	/**
	 * 根据模型和编码查询id，查不到时返回0
	 */
	public static long getIdByNum(String entity, long modelId, String number) {
        // Filters by model and number and returns the id, or 0 when no row is found.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model.id", "=", modelId);
        qfBuilder.add("number", "=", number);
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "id", qfBuilder.toArray());
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("id");
	}

	/**
	 * 获取父级下一个可用的排序号
	 */
	public static int getDSeq(long id, String entity) {
		// Children of the parent are read in ascending dseq order and the last value plus one is
		// returned; children 1, 2 and 5 give 6, and no children give 1.
		QFilter filter = new QFilter("parent", "=", id);
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper
				.query(DimensionUtil.class.getName(), entity, "dseq", filters, "dseq");
		if (dcs != null) {
            if (dcs.size() == 0) {
                return 1;
            } else {
                return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
            }
        }
        return 1;
	}

	/**
	 * 为对象设置模型和维度
	 * 
	 * @param dy 维度
	 * @param number 维度编码
	 * @param modelId 模型id
	 */
	public static void initModelAndDimension(DynamicObject dy, String number, long modelId) {
		// The model and dimension are new objects that carry only an id, and the caller's object
		// is set to reference them.
		DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		DynamicObject dimensionOb = BusinessDataServiceHelper
				.newDynamicObject("bcm_dimension");
		modelOb.set("id", modelId);
		String selectFields = "id";
		QFilter filter1 = new QFilter("number", "=", number);
		QFilter filter2 = new QFilter("model.id", "=", modelId);
		QFilter[] filters = new QFilter[] { filter1, filter2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query(DimensionUtil.class.getName(),
				"bcm_dimension", selectFields, filters, "");
        // The dimension id is set only when exactly one dimension matches; otherwise the dimension
        // object is assigned without an id.
        if (dcs != null && dcs.size() == 1) {
            String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }
        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);
	}
    /**
     * 根据维度编码获取成员实体编码
     * @param dimNum 维度Num
     * @return 结果
     */
	public static String getDimMembEntityNumByDimNum(String dimNum) {
		// Delegates to ChkCheckServiceHelper.
		return ChkCheckServiceHelper.getDimMembEntityNumByDimNum(dimNum);
	}
    /**
     * 判断是否是自定义维度
     *
     * @param dimNum 维度编码
     * @return 结果
     */
	public static boolean isUserDefinedDim(String dimNum) {
        // True only when the dimension's member entity is bcm_userdefinedmembertree.
        if (getDimMembEntityNumByDimNum(dimNum).equals("bcm_userdefinedmembertree")) {
            return true;
        }
        return false;
    }
    
    /**
     * 根据entity获取map
     * @param entity 实体编码
     * @param key key
     * @param value value
     * @param modelid 模型FID
     * @return 成员树Map结果
     */
    public static Map<Object,Object> getDimMap(String entity,String key,String value,long modelid) {
    	// Builds a key-to-value map over every row of the entity in the model; a repeated key
    	// keeps the value of the row read last.
    	QFilter qFilter = new QFilter("model", "=", modelid);
    	Map<Object,Object> map=new HashMap<>();
    	// try-with-resources closes the DataSet whether reading succeeds or fails.
    	try (DataSet col = QueryServiceHelper.queryDataSet("queryDimension", entity,
                key + "," + value, new QFilter[] {qFilter}, null);) {
				while(col.hasNext()) {
					Row row = col.next();
					map.put(row.get(key), row.get(value));
				}
    	}catch(Exception e) {
    		// Any failure is rethrown as KDBizException carrying only the message, so the original
    		// exception is not attached.
    		throw new KDBizException(e.getMessage());
    	}

    	return map;
    }

    /**
     * 根据模型FID获取维度编码忽略大小写映射map
     * @param modelId 模型FID
     * @return 返回一个Map key:number全小写,value:number初始值
     */
    public static Map<String, String> getDimIgnoreCaseMapByModelId(long modelId){
        // Maps each dimension number in lower case to its stored spelling, for case-insensitive
        // lookups.
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        Map<String, DynamicObject> map =  MemberReader.getDimDyoByModelId(modelId);
        // Returns null rather than an empty map when the reader has nothing for the model.
        if(map==null){
            return null;
        }
        for (Map.Entry<String, DynamicObject> entry : map.entrySet()) {
            String number = entry.getValue().getString("number");
            // Locale.ENGLISH keeps lowercasing independent of the server's default locale; two
            // numbers that differ only in case share one key, and the one iterated last wins.
            dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
        }
        return dimIgnoreCaseMap;
    }

    /**
     * 按树结构顺序返回筛选出的成员
     * @param modelId 模型id
     * @param entityNum 成员树编码
     * @param filterIds 筛选出集合成员
     * @return members 树结构
     */
    public static List<DynamicObject> getOrderedMembers(long modelId, String entityNum, Set<Long> filterIds) {
        // Members load sorted by level and then dseq, so each parent's list below keeps dseq order
        // among siblings.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityNum, "id,number,parent.id,isleaf,isadjust,useyear,dseq",
            new QFilter("model.id", "=", modelId).toArray(), "level,dseq");
        Map<Long, List<DynamicObject>> parentMap = new LinkedHashMap<>(16);
        for (DynamicObject member : members) {
            long parentId = member.getLong("parent.id");
            // LinkedHashMap and LinkedList keep the load order while members are grouped by parent
            // id.
            parentMap.computeIfAbsent(parentId, k -> new LinkedList<>());
            parentMap.get(parentId).add(member);
        }
        List<DynamicObject> afterFilter = new LinkedList<>();
        // The walk starts at parent id 0, the key of the top-level members, and adds each matching
        // member before its children, which gives pre-order tree order.
        getAllChildren(parentMap, 0, afterFilter, filterIds);
        return afterFilter;
    }

    /**
     * 按树结构顺序返回筛选出的成员 id集合
     * @param modelId 模型id
     * @param entityNum 成员树编码
     * @param filterIds 筛选出集合成员
     * @return members 树结构
     */
    public static List<Long> getOrderedMemberIds(long modelId, String entityNum, Set<Long> filterIds) {
        // Same loading and grouping as getOrderedMembers; only the result type differs.
        DynamicObject[] members = BusinessDataServiceHelper.load(entityNum,
                "id,number,parent.id,isleaf,isadjust,useyear,dseq",
                new QFilter("model.id", "=", modelId).toArray(), "level,dseq");
        Map<Long, List<DynamicObject>> parentMap = new LinkedHashMap<>(16);
        for (DynamicObject member : members) {
            long parentId = member.getLong("parent.id");
            parentMap.computeIfAbsent(parentId, k -> new LinkedList<>());
            parentMap.get(parentId).add(member);
        }
        List<DynamicObject> afterFilter = new LinkedList<>();
        getAllChildren(parentMap, 0, afterFilter, filterIds);
        // Reduces the ordered members to their ids, keeping the tree order.
        return afterFilter.stream().map(after -> after.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 递归收集父级下处于筛选集合中的成员，全部找到后停止
     *
     * @param parentMap 父级id与子成员的映射
     * @param parent 父级
     * @param result 结果
     * @param filterIds filterIds
     */
    private static void getAllChildren(Map<Long, List<DynamicObject>> parentMap, long parent,
                                          List<DynamicObject> result, Set<Long> filterIds) {
        List<DynamicObject> members = parentMap.get(parent);
        // Returns as soon as the result holds as many members as filterIds, so an empty filter
        // gives an empty list at once; ids absent from the tree make the walk cover the whole
        // tree.
        if( filterIds.size()== result.size() || members == null){
            return;
        }
        for (DynamicObject member : members) {

            // The check happens before descending, so a parent always comes before its own
            // descendants in the result.
            if (filterIds.contains(member.getLong("id"))) {
                result.add(member);
            }
            // Leaf members are not descended into; a non-leaf with no children ends the recursion
            // through the null check above.
            if (!member.getBoolean("isleaf")) {
                getAllChildren(parentMap, member.getLong("id"), result, filterIds);
            }

        }
    }
    
	/**
	 * 是否新增同级和子级
	 * @param algoKey
	 * @param actionName
	 * @param id
	 * @return 
	 */
    public static boolean isAddGeneralFY(String algoKey, String actionName, long id) {
        String selectFields = "parent,number";
        QFilter fdimenId = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[] { fdimenId };
        // The selected fiscal-year member is read first; the member numbered "Year" always allows
        // adding.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree",
                                                               selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            String number = dcs.get(0).getString("number");
            if ("Year".equals(number)) {
                return true;
            }
            selectFields = "number,level";
            // A second query reads the parent's number and level from the parent id of the first
            // row.
            fdimenId = new QFilter("id", "=", LongUtil.toLong(dcs.get(0).get("parent")));
            filters = new QFilter[] { fdimenId };
            dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree", selectFields, filters, "");
            if (dcs != null && dcs.size() == 1) {
                int level = dcs.get(0).getInt("level");
                // At level 1, number still holds the selected member's own number: adding a child
                // is allowed unless that member is AllYear, and baritemaddlevel is allowed only
                // when it is AllYear.
                if (level == 1) {
                    // 新增同级时 不允许新增AllYear的同级 新增子级时则可以新增子级
                    // 父级在二级时 父级如果不是FYxx或AllYear才允许新增
                    if ("baritemaddsub".equals(actionName)) {
                        if (!"AllYear".equals(number)) {
                            return true;
                        }
                    } else if ("baritemaddlevel".equals(actionName)) {
                        if ("AllYear".equals(number)) {
                            return true;
                        }
                    }
                } else if (level == 2) {
                    // At level 2 the parent's number decides for any action: it must neither start
                    // with FY nor equal AllYear.
                    number = dcs.get(0).getString("number");
                    if (!number.startsWith("FY") && !"AllYear".equals(number)) {
                        return true;
                    }
                }
            }
        }
        // Every other case, including a missing member or parent, gives false.
        return false;
    }
    
    /**
     * 根据维度number查询id
     * @return 查不到时返回""
     */
    public static String getParentid(String model, String entityform, String number,
                                     String algoNmae) {
        // Returns the id as text, or an empty string when no row or more than one row matches the
        // number in the model.
        String parentid = "";
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(model));
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoNmae, entityform, selectFields,
                                                               filters, "");
        if (dcs != null && dcs.size() == 1) {
            parentid = dcs.get(0).getString("id");
        }
        return parentid;
    }

    /**
     * 获取当前节点及其后代节点id集合
     * @param nodeId
     * @param algoName
     * @return
     */
    public static  List<String> getpks(String nodeId, String algoName){

        // Reads every bcm_entitymembertree row without a filter, so nodes of all models take part
        // in the walk.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoName, "bcm_entitymembertree", "id,parent", null, null);

        List<Map<String, String>> treeList = new ArrayList<>();
        for (DynamicObject row : dcs) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(row.get(0)));
            map.put("parent", String.valueOf(row.get(1)));
            treeList.add(map);
        }

        List<String> allnodelist = new ArrayList<>();
        // The starting node is listed first, and descendants follow depth-first; for 1→2 and 2→3,
        // starting at "1" gives [1, 2, 3].
        allnodelist.add(nodeId);
        return queryAllChildNodeList(nodeId, treeList, allnodelist);
    }

    /**
     * 查询所有的子节点列表
     */
    public static List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        // Each call scans the whole list for children of nodeid, so the cost grows with list size
        // times the number of descendants.
        for (Map<String, String> m : treeList) {
            if (m.get("parent").equals(nodeid)) {
                allnodelist.add(m.get("id"));
                queryAllChildNodeList(m.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 查询模型的财年起始设置
     * @param className
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection queryFYFirstDay(String className,long modelId) {
        // Returns the model's fiscal-year start fields: startfy, beginyearofmonth and beginperiod.
        String selectFields = "startfy,beginyearofmonth,beginperiod";
        QFilter filter1 = new QFilter("id", "=", modelId);
        QFilter[] filters = new QFilter[] { filter1 };
        return QueryServiceHelper.query(className, "bcm_model",
                                                               selectFields, filters, "");
    }    
    /**
     * 根据模型初始化变动类型的值
     *
     * @param modelId  模型ID
     * @param comboEdit ComboEdit，变动类型字段
     */
    public static void initBizChangeType(Long modelId, ComboEdit comboEdit) {
        // Keeps only change types that pass isContainsNumber's negation and are either default or
        // have a change value other than "0".
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
        // 过滤掉月度累计和禁用
        List<ChangeTypeModel> dcs = invChangetypeModel.values()
                                                      .stream().filter(x -> !TreeEntryEntityUtil.isContainsNumber(
                                                              x.number())
                                                              && (x.GetIsdefault()
                                                              || !"0".equals(x.change())))
                                                      .collect(Collectors.toList());
        // 系统中不存在此编码 只用来判断禁用
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        // An extra unsaved object numbered BD000 is added with a localized name, so the combo
        // offers that entry next to the real change types.
        dy.set("name", ResManager.getLocaleString("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
        dy.set("number", "BD000");
        dcs.add(new ChangeTypeModel(dy));
        // Because the BD000 item was just appended, this check is always true here.
        if (dcs.size() > 0) {
            List<ComboItem> items = new ArrayList<>(dcs.size());
            for (ChangeTypeModel changeType : dcs) {
                String name = changeType.name();
                String number = changeType.number();
                // Each combo item shows the change type name and stores its number as the value.
                items.add(new ComboItem(new LocaleString(name), number));
            }
            comboEdit.setComboItems(items);
        }
    }
    /**
     * 成员树名称按照entity命名规则：维度Number+"member"
     */
    public static String getMemberName(String entityName) {
		String member;
		// Both intercompany entity names map straight to bcm_intercompanymember.
		if ("bcm_icmembertree".equals(entityName)||"bcm_icmember".equals(entityName)) {
			member = "bcm_intercompanymember";
		} else {
			// Drops the last four characters, so bcm_accountmembertree becomes bcm_accountmember;
			// a name shorter than four characters throws StringIndexOutOfBoundsException.
			member = entityName.substring(0, entityName.length() - 4);
		}
		if (!member.endsWith("member")) {
			// Adds the suffix when it is missing, so bcm_accounttree becomes bcm_account and then
			// bcm_accountmember.
			member = member + "member";
		}

		return member;
	}
    /**
     * 校验编码格式，合法时返回空串，否则返回提示信息
     */
    public static String checkNumber(String number) {
        // 正则表达式
        String regEx = "^(?!_)[a-zA-Z0-9_.]+$";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regEx);
        // The pattern allows only letters, digits, dots and underscores, with no leading
        // underscore and at least one character; "_A" and an empty string fail here.
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return ResManager.loadKDString(
                    "编码不可包含半角数字、半角字母、半角小数点和半角下划线以外的字符，不可以半角小数点和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "DefinedPropertyEdit_8", "fi-bcm-formplugin", new Object[] {});
        } else if (number.contains("..") || number.startsWith(".")) {
            return ResManager.loadKDString(
                    "编码不可包含半角数字、半角字母、半角小数点和半角下划线以外的字符，不可以半角小数点和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                    "DefinedPropertyEdit_8", "fi-bcm-formplugin", new Object[] {});
        } else {
            return "";
        }
    }
    
}
