/*
 * Assigns members of a sequence dimension to the cells of a float area in a spreadsheet report.
 * The constructor finds the first base-point line flagged as sequence and reads its dimension and
 * member. It then loads that member's children, ordered by dseq, as the candidate sequence
 * numbers, optionally prefixed with an org number. fillBackSeq scans sheet 0 for cells marked
 * "needseq" and picks the first unused number per float key through getCurSeq. It writes that
 * member into the cell, into the row or column dimension, and onto a "seqobject" anchor cell. When
 * org prefixing is on, createMember and saveMember persist the prefixed members that are missing,
 * both in the member tables and in the OLAP cube.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * 序号型数据填充逻辑处理
 */
public class SeqLogicImpl {
	/**
	 * 生成成员的dseq起始值
	 */
	private static final int seqfirstindex = 1000000;
	/**
	 * ThreadCache key from which getFirstSeqMem(long) reads the org number.
	 */
	public static final String ORGCACHESIGN = "orgnum";
	protected SpreadManager spread;
	protected String dimnumber;
	/**
	 * Candidate sequence member numbers in dseq order, handed out in this order by getCurSeq. The
	 * list stays empty when no sequence line or no children are found, and fillBackSeq then
	 * returns false.
	 */
	protected List<String> seqnumbers = new ArrayList<String>(10);
	protected boolean isH; // 是否横向浮动
	/**
	 * modelId and parentNum are set only when an orgNum is passed to the constructor, and
	 * createMember relies on both.
	 */
	private long modelId;
	private String parentNum;
	/**
	 * Maps each org-prefixed number to its prefixed name. It is filled only when prefixing
	 * applies, and createMember uses it to name the new members.
	 */
	private Map<String, String> seqnumberToNames = new LinkedHashMap<>();
	private boolean isOrgWithSeq = false;

	public List<String> getSeqnumbers() {
		return seqnumbers;
	}

	public String getDimnumber() {
		return dimnumber;
	}

	public SeqLogicImpl(SpreadManager spread, long modelId, boolean isH) {
		this(spread, modelId, isH, null);
	}
	public SeqLogicImpl(SpreadManager spread, long modelId, boolean isH, String orgNum) {
		this.isH = isH;
		isOrgWithSeq = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_JOINORG_TOSEQ.getNumber());
		this.spread = spread;
		String membernumber = null;
		// The labelled break stops at the first sequence line over all position infos and base
		// points, so only one sequence dimension and parent member is used.
		L1: for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo bs : ps.getBasePoints()) {
				for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
					// 查找序号
					if (line.isSeq()) {
						dimnumber = line.getDimension().getNumber();
						// The member of the line's first dynamic scope is the parent whose
						// children become the sequence numbers.
						membernumber = line.getDynaMembScopes().get(0).getMember().getNumber();
						break L1;
					}
				}
			}
		}
		if(orgNum!=null){
			this.modelId = modelId;
			if(StringUtils.isNotEmpty(membernumber)){
				this.parentNum = membernumber;
			}
		}
		if (StringUtils.isNotEmpty(membernumber)) {
			// 根据父即成员，取出所有子成员
			QFBuilder qb = new QFBuilder();
			qb.add(new QFilter("model", "=", modelId));
			qb.and(new QFilter("dimension.number", "=", dimnumber));
			qb.and(new QFilter("parent.number", "=", membernumber));
			// Excludes members that carry ORGSEQMEMBER, which is what saveMember stamps on
			// generated org+sequence members, so only the template's own children are listed.
			qb.and(new QFilter("issysmember", "!=", DimMemTypeEnum.ORGSEQMEMBER.getIndex()));
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdefinedmembertree",
					"number,name,dseq", qb.toArray(), "dseq");
			if (doc != null && !doc.isEmpty()) {
				seqnumbers = new ArrayList<String>(doc.size());
				for (DynamicObject obj : doc) {
					// With orgNum "A01" and a child numbered "S1" and named "Seq 1", the stored
					// number is "A01_S1" and the name is "A01_Seq 1".
					if (isOrgWithSeq && orgNum != null) {
						String number = orgNum + "_" +obj.getString("number");
						String name = orgNum + "_" + obj.getString("name");

						seqnumbers.add(number);
						seqnumberToNames.put(number, name);
					}else {
						seqnumbers.add(obj.getString("number"));
					}
				}
			}
		}
	}

	/**
	 * Sets only dimnumber and leaves spread null and seqnumbers empty, so fillBackSeq on such an
	 * instance returns false at once.
	 */
	public SeqLogicImpl(BasePointInfo bs) {
		for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
			// 查找序号
			if (line.isSeq()) {
				dimnumber = line.getDimension().getNumber();
				break;
			}
		}
	}

	/**
	 * 回填序号维度，智能回填
	 */
	public boolean fillBackSeq() {
		// Keyed by row index, or by column index when floating horizontally, so all cells of one
		// float line share a single member and each line consumes one sequence number.
		Map<Integer, DimMember> dimmap = new HashMap<>(16);
		if (!seqnumbers.isEmpty()) {
			// Each base point recollects its used sequences from the spread before any number is
			// chosen, so getCurSeq sees the current state.
			spread.getAreaManager().getPostionInfoSet().forEach(p -> {
				p.getBasePoints().forEach(b -> {
					b.reCollectUsedSeq(spread);
				});
			});
			Sheet sheet = spread.getBook().getSheet(0);
			// 寻找需要回填的序号单元格
			for (int row = 0; row < sheet.getMaxRowCount(); row++) {
				for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
					Cell cell = sheet.getCell(row, col);
					if (cell.getUserObject("needseq") != null) {
						BasePointInfo bs = TemplateFloatUtil.getBasePointInfoByMdCell(this.spread, cell.getRow(), cell.getCol(), this.isH);
						String key = getFloatKey(bs, cell);
						int memindex = isH ? cell.getCol() : cell.getRow();

						// 查找可用序号
						DimMember mem;
						if (dimmap.get(memindex) != null) {
							mem = dimmap.get(memindex);
						} else {
							String curMemberNumber = getCurSeq(bs, key);

							// When no unused number remains, the method stops and returns false;
							// cells processed earlier keep their new member and have already lost
							// their "needseq" mark.
							if (curMemberNumber == null) {
								return false;
							}
							mem = new DimMember(null, curMemberNumber, null, new Dimension(null, dimnumber, null));
							dimmap.put(memindex, mem);
							// 加入tuple
							fillbackTuple(cell, mem);
							fillBackseqObj(bs,mem,cell);
							// Records the number as used under this float key, so the next line
							// with the same key gets a different one.
							bs.setUsedSeq(key, mem.getNumber());
						}
						// 在浮点内容单元格中插入此成员
						List<IDimMember> mems = cell.getMemberFromUserObject();
						// Replaces the first member of the sequence dimension at the same index,
						// keeping the member order; if the cell has no such member, the list is
						// left unchanged.
						for (int i = 0; i < mems.size(); i++) {
							IDimMember m = mems.get(i);
							if (dimnumber.equals(m.getDimension().getNumber())) {
								int midex = mems.indexOf(m);
								mems.remove(m);
								mems.add(midex, mem);
								break;
							}
						}
						// Clearing the marker keeps the cell from being filled again on a later
						// pass.
						cell.removeUserObject("needseq");
					}
				}
			}
			//单据内组织+序号时，需要为模板所有序号物化生成
			if (isOrgWithSeq && !seqnumberToNames.isEmpty()) {
				// Members are only created here when the org prefix is applied. Then seqnumbers
				// hold orgNum_number codes that may not exist yet as members.
				createMember();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds the member to the sequence dimension of the cell's row domain, or its column domain
	 * when floating horizontally. If that domain lacks the dimension, the dimension is created
	 * from the member's own dimension, which fillBackSeq builds with only a number.
	 */
	private void fillbackTuple(Cell cell, DimMember mem) {
		String point = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
		PositionInfo pInfo = TemplateFloatUtil.getPositionInfobyCell(spread, point);
		Tuple<RowDimDomain, ColumnDimDomain> randc = spread.getAreaManager().getRowAndColDomainByPosition(pInfo);
		List<IDimension> dimlist;
		if (!isH) {
			dimlist = randc.k.getDimensions();
		} else {
			dimlist = randc.v.getDimensions();
		}
		boolean iscon = false;
		for (IDimension dim : dimlist) {
			if (dim.getNumber().equals(mem.getDimension().getNumber())) {
				dim.addMember(mem);
				iscon = true;
				break;
			}
		}
		if (!iscon) {
			Dimension dim = new Dimension(mem.getDimension().getName(), mem.getDimension().getNumber(),
					mem.getDimension().getUqCode());
			dim.addMember(mem);
			dimlist.add(dim);
		}
	}

	/**
	 * 获取基点可用序号
	 */
	private String getCurSeq(BasePointInfo bs, String key) {
		Map<String, List<String>> usedMap = bs.getUsedSeq();
		List<String> usedset = usedMap.get(key);
		if (usedset != null) {
			/*
			 	如果已用序号是从第一个起按seqnumbers顺序使用的，下一个序号直接按已用数量取得，
			 	无需逐个查找未使用的序号。
			 */
			int usedSetSize = usedset.size();
			// Fast path for numbers used in order. With seqnumbers [S1,S2,S3] and used [S1,S2],
			// index 2 gives S3, which is unused and the prefix matches, so S3 is returned without
			// a scan. With used [S2] the prefix check fails and the loop below returns S1.
			if(usedSetSize < seqnumbers.size() && !usedset.contains(seqnumbers.get(usedSetSize))) {
				boolean allMatch = true;
				for(int i = 0; i < usedset.size(); i ++) {
					if(!usedset.get(i).equals(seqnumbers.get(i))) {
						allMatch = false;
						break;
					}
				}
				if(allMatch) {
					return seqnumbers.get(usedSetSize);
				}
			}
			
			// 循环所有序号，找到第一个未被使用的序号
			for (String s : seqnumbers) {
				if (!usedset.contains(s)) {
					// 找到可用序号，退出
					return s;
				}
			}
		} else {
			// A key with no used list yet gets the first number, or null if there are none.
			if (!seqnumbers.isEmpty()) {
				return seqnumbers.get(0);
			}
		}

		// Null means every number is already used for this key, and fillBackSeq then fails.
		return null;
	}

	/**
	 * 回填序号对象
	 */
	private void fillBackseqObj(BasePointInfo bs,DimMember mem,Cell cell) {
		//序号对象所在位置，已处理动态范围内的object偏移
		int x = 0;
		int y = 0;
		// Anchor cell inside the dynamic range. For range "B3:F10", horizontal floating uses row 3
		// with the cell's column; vertical floating uses the cell's row with column B.
		String range = bs.getDynaRange();
		if (isH){
			y = ExcelUtils.pos2Y(range.split(":")[0]);
			x =cell.getCol();
		}else {
			y = cell.getRow();
			x = ExcelUtils.pos2X(range.split(":")[0]);
		}
		spread.getBook().getSheet(0).getCell(y,x).setUserObject("seqobject",mem);
	}

	/**
	 * 得到维度的最小序号
	 * modelId 模型id
	 *
	 */
	public static DimMember getFirstSeqMem(long modelId) {
		// The supplier yields null when no org number is cached, and the lookup then applies no
		// prefix.
		String orgnum = (String)ThreadCache.get(ORGCACHESIGN,()->null);
		return getFirstSeqMem(modelId, orgnum);
	}

	public static DimMember getFirstSeqMem(long modelId, String orgNum) {
		// The cache key includes the model id and, when given, orgNum, so each org keeps its own
		// result within one thread.
		String cacheKey = "dimmember_" + modelId + (orgNum == null ? "" : "_" + orgNum);
		// Repeated calls in one thread with the same model and org return the cached member
		// without querying.
		DimMember member=(DimMember)ThreadCache.get(cacheKey);
		if(member!=null){
			return member;
		}
		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("model", "=", modelId));
		qb.add(new QFilter("isseq", "=", "1"));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdefinedmembertree",
				"id,dimension.number,number", qb.toArray());
		if (doc != null && !doc.isEmpty()) {
			// More than one member flagged isseq is an error, and none at all gives "not found",
			// so a model must have exactly one sequence parent.
			if (doc.size() != 1) {
				throw new KDBizException(ResManager.loadKDString("作为序号的成员不唯一。", "SeqLogicImpl_0",
						"fi-bcm-formplugin", new Object[0]));
			} else {
				// 查询模型下，seqdim最小序号成员
				qb = new QFBuilder();
				qb.add(new QFilter("model", "=", modelId));
				qb.and(new QFilter("parent", "=", doc.get(0).get("id")));
				// The smallest sequence member is the parent's child whose dseq is 1; a missing
				// child raises "not found".
				qb.and(new QFilter("dseq", "=", 1));
				DynamicObject first = QueryServiceHelper.queryOne("bcm_userdefinedmembertree",
						"id,dimension.number,dimension.name,number,name", qb.toArray());
				if (first != null) {
					String dimnum = first.getString("dimension.number");
					String memnum = first.getString("number");
					String dimname = first.getString("dimension.name");
					String memname = first.getString("name");

					// Applies the same prefix rule as the constructor. The id stays that of the
					// unprefixed template member.
					if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_JOINORG_TOSEQ.getNumber()) && orgNum != null) {
						memnum = orgNum + "_" + memnum;
						memname = orgNum + "_" + memname;
					}

					Dimension dim = new Dimension(dimname, dimnum, null);
					member = new DimMember(memname, memnum, null, dim);
					member.setId(first.getLong("id"));
					ThreadCache.put(cacheKey,member);
					return member;

				} else {
					throw new KDBizException(ResManager.loadKDString("找不到序号成员。", "SeqLogicImpl_1",
							"fi-bcm-formplugin", new Object[0]));
				}
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("找不到序号成员。", "SeqLogicImpl_1",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 得到作为序号的父成员
	 * modelId 模型id
	 *
	 */
	public static DimMember getParentSeqMem(long modelId) {
		// Runs the same uniqueness check as getFirstSeqMem but without caching, and returns the
		// flagged parent itself instead of its first child.
		QFBuilder qb = new QFBuilder();
		qb.add(new QFilter("model", "=", modelId));
		qb.add(new QFilter("isseq", "=", "1"));
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdefinedmembertree",
				"id,dimension.number,dimension.name,number,name", qb.toArray());
		if (doc != null && !doc.isEmpty()) {
			if (doc.size() != 1) {
				throw new KDBizException(ResManager.loadKDString("作为序号的成员不唯一。", "SeqLogicImpl_0",
						"fi-bcm-formplugin", new Object[0]));
			} else {
					DynamicObject first = doc.get(0);
					String dimnum = first.getString("dimension.number");
					String memnum = first.getString("number");
					String dimname = first.getString("dimension.name");
					String memname = first.getString("name");

					Dimension dim = new Dimension(dimname, dimnum, null);
					DimMember member = new DimMember(memname, memnum, null, dim);
					member.setId(first.getLong("id"));
					return member;
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("找不到序号成员。", "SeqLogicImpl_1",
					"fi-bcm-formplugin", new Object[0]));
		}
	}

	public static void cleanseq(SpreadManager sp, Cell cell, boolean isH) {
		TemplateFloatUtil.getBasePointInfoByMdCell(sp, cell.getRow(), cell.getCol(), isH);
	}

	/**
	 * 获取浮动key
	 */
	public static String getFloatKey(BasePointInfo bs, Cell cell) {
		// The key is built by BasePointInfo from the base point and the members stored on the
		// cell.
		return BasePointInfo.getFloatKey(bs,cell.getMemberFromUserObject());
	}


	/**
	 * Collects every used sequence from all base points, drops the numbers that already exist
	 * under the parent, and saves the rest. It needs modelId and parentNum, which are set only
	 * when the constructor received an orgNum.
	 */
	private void createMember() {
		long modelid = this.modelId;
		String modelNumber = MemberReader.findModelNumberById(modelid);
		long parentid = MemberReader.findMemberByNumber(modelNumber,dimnumber,parentNum).getId();
		//收集所有sheet所有基值已用序号
		Set<String> seqNums = new HashSet<>();
		for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
			for (BasePointInfo bs : positionInfo.getBasePoints()) {
				Map<String, List<String>> usedMap = bs.getUsedSeq();
				if (usedMap.size() >0){
					usedMap.values().forEach(seqNums::addAll);
				}
			}
		}
		if (!seqNums.isEmpty()){
			//查询组织+序号层级下，已有成员
			QFBuilder qb = new QFBuilder();
			qb.add(new QFilter("model", "=", modelid));
			qb.and(new QFilter("parent", "=", parentid));
			qb.and(new QFilter("number", "in", seqNums));
			// Transaction named per model and dimension; any throwable marks rollback and is
			// rethrown unchanged.
			try (TXHandle tx = TX.required("checkseqnum" + modelid + dimnumber)) {
				try {
					DynamicObjectCollection doc = QueryServiceHelper.query("bcm_userdefinedmembertree",
							"number", qb.toArray());
					if (doc != null && !doc.isEmpty()) {
						doc.forEach(o -> seqNums.remove(o.getString("number")));
					}
					Map<String,String> member = new HashMap<>();
					seqNums.forEach(n-> member.put(n, seqnumberToNames.get(n)));
					saveMember(modelid,member,parentid);
				} catch (Throwable e) {
					tx.markRollback();
					throw e;
				}
			}
		}
	}
	/**
	 * Builds a member row and a tree row for each entry under the parent, then saves both together
	 * with the parent and creates the members in the OLAP cube within its own transaction.
	 */
	private void saveMember(Long modelId,  Map<String,String> member, Long parentid) {
		DynamicObject dimDyo = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name",
				new QFilter[]{new QFilter("model", "=", modelId),
						new QFilter("number", "=", dimnumber)});
		String membertable = "bcm_userdefinedmember";
		String modelNumber = MemberReader.findModelNumberById(modelId);
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid,"bcm_userdefinedmembertree");
		// The parent gains children, so it is flagged as non-leaf and saved with them.
		if (parent.getBoolean("isleaf")){
			parent.set("isleaf",0);
		}
		// New dseq values follow the largest existing child and start no lower than seqfirstindex.
		// With a maximum of 5, seq becomes 1000000 and the first new member gets 1000001, after
		// the template's children.
		int seq =QueryDimensionServiceHelper.getMaxDSeq(parentid, "bcm_userdefinedmembertree");
		if (seq <seqfirstindex){
			seq = seqfirstindex;
		}
		DynamicObject[] nones = new DynamicObject[member.size()];
		DynamicObject[] noneTrees = new DynamicObject[member.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : member.entrySet()) {
			String number = entry.getKey();
			String name = entry.getValue();
			// 生成组织+序号成员
			DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
			DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
			none.set("number", number);
			none.set("name", name);
			none.set("model", parent.get("model"));
			none.set("dimension", parent.get("dimension"));
			nones[i] = none;

			DynamicObject noneTree = BusinessDataServiceHelper
					.newDynamicObject("bcm_userdefinedmembertree");
			DimensionServiceHelper.initDimensionDyObject(noneTree);
			noneTree.set("model", parent.get("model"));
			noneTree.set("dimension", parent.get("dimension"));
			noneTree.set("level", String.valueOf((int) parent.get("level") + 1));
			noneTree.set("member", none);
			noneTree.set("parent", parentid);
			noneTree.set("storagetype", StorageTypeEnum.UNSHARE.getOIndex());
			noneTree.set("datatype", "0");
			noneTree.set("aggoprt", "1");
			noneTree.set("isleaf", true);
			// The long number is the parent's long number joined to the new number with "!".
			noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
			noneTree.set("number", number);
			noneTree.set("name", name);
			// This marker keeps generated members out of the constructor's child query.
			noneTree.set("issysmember", DimMemTypeEnum.ORGSEQMEMBER.getIndex());
			noneTree.set("dseq", ++seq);

			noneTrees[i] = noneTree;
			i++;
		}
		// A new independent transaction; any exception rolls it back and is rethrown as a
		// KDBizException carrying its message.
		try (TXHandle th = TX.requiresNew()) {
			try {
				int size = member.size();
				List<String> numbers = new ArrayList<>(size);
				for (Map.Entry<String, String> entry : member.entrySet()) {
					numbers.add(entry.getKey());
				}
				QFilter[] qFilters = { new QFilter("model", "=", modelId),
						new QFilter("dimension", "=", dimDyo.getLong("id")),
						new QFilter("number", "in", numbers) };
				// Rechecks inside the transaction whether any of these numbers already exists in
				// the dimension, for example one created after createMember's query, and if so
				// aborts with a retry message.
				boolean exits = QueryServiceHelper.exists("bcm_userdefinedmembertree", qFilters);
				if (exits) {
					throw new KDBizException(ResManager.loadKDString("存在重复编码，请重试！", "PasteFloatplugin_2",
							"fi-bcm-formplugin", new Object[0]));
				}
				// Saves the member rows first, then the tree rows that reference them, then the
				// updated parent.
				BusinessDataWriter.save(
						BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(),
						nones);
				BusinessDataWriter.save(BusinessDataServiceHelper
						.newDynamicObject("bcm_userdefinedmembertree").getDynamicObjectType(), noneTrees);
				BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] {parent});

				// 在多维库中创建新成员
				List<kd.fi.bcm.common.Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
				for (DynamicObject treeMember : noneTrees) {
					list.add(kd.fi.bcm.common.Tuple.create(treeMember.getString("number"),
							treeMember.getInt("aggoprt"),
							DimensionServiceHelper.getMemberNumber(
									DimEntityNumEnum.getEntieyNumByNumber(dimDyo.getString("number")),
									treeMember.get("parent"))));
				}
				OlapServiceHelper.batchCreateDimensionMembers(modelNumber, dimDyo.getString("number"), list);
			}catch (Exception e) {
				th.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}

	}
}
