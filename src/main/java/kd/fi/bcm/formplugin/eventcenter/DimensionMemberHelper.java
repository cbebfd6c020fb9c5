/*
 * Imports base data records into a consolidation model's dimension member trees. Covered cases are
 * organizations, accounts, currencies, intercompany items and user-defined items. saveOrUpdateDim
 * is the entry point: it looks up a non-shared member with the base data's number, creates one
 * through createDim when none exists, or renames it through updateDim when the name differs. Any
 * failure text is written back onto the bcm_basedataimport row. Each creation method runs in its
 * own new transaction: it builds the tree row with createCommonMemberTree, saves it, writes a
 * modify log and, for most types, creates the member in the OLAP store. Model/dimension number
 * pairs that were touched collect in cacheMap, and ThreadCache keeps next sequence numbers and
 * default currencies for the current thread.
 */
package kd.fi.bcm.formplugin.eventcenter;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.imp.AccountImportPlugin;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 维度成员处理帮助类
 */
public class DimensionMemberHelper {

	private static final Log logger = LogFactory.getLog(DimensionMemberHelper.class);
	private Long modelId;
	private String modelNum;
	private String dimNum;
	private Long dimension;
	private Long cslscheme;
	private String number;
	private String name;
	/**
	 * Number of the configured parent member; when non-empty it is the first parent tried for
	 * entity, account and user-defined members.
	 */
	private String member;
	private DynamicObject baseData;
	/**
	 * Member tree entity of the target dimension, read from the dimension's membermodel; it
	 * selects every branch in saveOrUpdateDim, updateDim and createDim.
	 */
	private String entityName;
	/**
	 * Pairs of model number and dimension number whose members were written; created lazily by
	 * setCacheMap unless a caller supplies one.
	 */
	private HashMultimap<String, String> cacheMap;
	/**
	 * Columns loaded for a parent candidate; createCommonMemberTree later reloads the parent by
	 * number, so these are only used to read the parent's number.
	 */
	private static final String PARENT_FIELDS = "id,number,name,longnumber,model,level,isleaf";

	/**
	 * number and name come from the base data row; modelNum, entityName and dimNum are resolved
	 * once here through MemberReader, so the config entry's dimension must be set.
	 */
	public DimensionMemberHelper(Long modelId, BaseDataConfig.ConfigEntry configEntry, DynamicObject baseData) {
		this.modelId = modelId;
		this.dimension = configEntry.getDimension();
		this.baseData = baseData;
		this.cslscheme = configEntry.getCslscheme();
		this.member = configEntry.getMember();
		this.number = baseData.getString("number");
		this.name = baseData.getString("name");
		this.modelNum = MemberReader.findModelNumberById(modelId);
		entityName = MemberReader.getDimensionDynById(this.dimension).getString("membermodel");
		dimNum = MemberReader.getDimensionNumById(this.dimension);
	}

	/**
	 * The supplied multimap is kept by reference, so every pair added by setCacheMap is visible to
	 * the caller after the call.
	 */
	public DimensionMemberHelper(Long modelId, BaseDataConfig.ConfigEntry configEntry, DynamicObject baseData, HashMultimap<String, String> cacheMap) {
		this(modelId, configEntry, baseData);
		this.cacheMap = cacheMap;
	}

	/**
	 * Missing model, dimension or base data returns before the try, so no status is written. The
	 * early returns inside the try still pass through finally, so their messages reach
	 * updateBdImport with status 2.
	 */
	public void saveOrUpdateDim() {
		StringBuilder errorMsg = new StringBuilder();
		if (modelId == null || dimension == null || baseData == null) {
			return;
		}
		try {
			String isInternal = baseData.getString("isintercompany");
			// Base data flagged as intercompany is refused when the target is the intercompany
			// tree.
			if ("bcm_icmembertree".equals(entityName) && "1".equals(isInternal)) {
				errorMsg.append("Base data is internal company.");
				return;
			}
			String fields = "id,number,name,simplename,modifytime";
			// Entity members belong to a consolidation scheme, so a null or zero scheme stops the
			// import; the extra columns include the existing member's scheme id for the check
			// below.
			if ("bcm_entitymembertree".equals(entityName)) {
				if (cslscheme == null || cslscheme == 0) {
					errorMsg.append("Entity scheme is null.");
					return;
				}
				fields += ",isinnerorg,entitypart.isouterorg,cslscheme.id";
			}
			// The filter excludes shared copies and requires status "C", so only the stored member
			// with this number in this dimension counts.
			QFilter qFilter = getQFilter(number);
			DynamicObjectCollection docs = QueryServiceHelper.query(entityName, fields, new QFilter[]{qFilter});
			// Zero matches create a member, one match may rename it, and more than one is reported
			// as an error without changes.
			if (docs == null || docs.size() == 0) {
				createDim(entityName, errorMsg);
			} else if (docs.size() == 1) {
				DynamicObject doc = docs.get(0);
				// cslscheme is unboxed here, so the ids are compared numerically; an entity member
				// found under another scheme is reported instead of renamed.
				if ("bcm_entitymembertree".equals(entityName) && cslscheme != doc.getLong("cslscheme.id")) {
					errorMsg.append("Config scheme not equals entity scheme.");
				} else {
					// A rename happens only when the incoming name is non-empty and differs;
					// otherwise nothing is changed and no status is written.
					if (StringUtils.isNotEmpty(name) && !name.equals(doc.getString("name"))) {
						updateDim(entityName, doc.getLong("id"), errorMsg);
					}
				}
			} else {
				errorMsg.append("Found multi record.");
			}
		} catch (Exception ex) {
			errorMsg.append(ThrowableHelper.toString(ex));
		} finally {
			if (errorMsg.length() > 0) {
				updateBdImport(baseData.getLong("id"), 2, errorMsg.toString());
			}
		}
	}

	/**
	 * HashMultimap ignores a repeated model/dimension pair, so calling this several times for one
	 * dimension stores it once.
	 */
	private void setCacheMap(String dimNum) {
		if (this.cacheMap ==null){
			this.cacheMap = HashMultimap.create();
		}
		this.cacheMap.put(modelNum,dimNum);
	}

	/**
	 * Runs in a new transaction that is marked for rollback on any exception; the error is
	 * appended to the caller's message instead of being thrown.
	 */
	private void updateDim(String entityName, long memberId, StringBuilder errorMsg) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				DynamicObject member = BusinessDataServiceHelper.loadSingle(memberId, entityName);
				String oldName = member.getString("name");
				member.set("name", name);
				member.set("simplename", baseData.getString("simplename"));
				member.set("modifytime", TimeServiceHelper.now());
				// For entity members the save happens inside updateNameRecord, which also stores
				// the name history; other trees are saved directly in the else branch.
				if ("bcm_entitymembertree".equals(entityName)) {
					updateNameRecord(entityName, member, oldName);
					boolean isInnerOrg = member.getBoolean("isinnerorg");
					boolean isOuterOrg = member.getBoolean("isouterorg");
					// Intercompany and my-company members are matched by model and number only,
					// since they mirror the entity member with the same number.
					QFilter filter = new QFilter("model","=",modelId).and(new QFilter("number","=",number));
					// Only members flagged as inner or outer organizations are renamed in the
					// intercompany tree; my-company members are renamed in every case.
					if (isInnerOrg || isOuterOrg) {
						DynamicObject icObj = BusinessDataServiceHelper.loadSingle("bcm_icmembertree","id,name", new QFilter[]{filter});
						if (Objects.nonNull(icObj)) {
							icObj.set("name", name);
							SaveServiceHelper.update(icObj);
							setCacheMap(DimTypesEnum.INTERCOMPANY.getNumber());
						}
					}
					DynamicObject myCompanyObj = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree","id,name", new QFilter[]{filter});
					if (Objects.nonNull(myCompanyObj)) {
						myCompanyObj.set("name", name);
						SaveServiceHelper.update(myCompanyObj);
						setCacheMap(DimTypesEnum.MYCOMPANY.getNumber());
					}
				}else {
					SaveServiceHelper.update(new DynamicObject[]{member});
				}
				// The dimension of the member itself is recorded last, after any intercompany or
				// my-company dimensions.
				setCacheMap(dimNum);
				modifyLog(modelId, dimension, number, oldName, name);
			} catch (Exception e) {
				tx.markRollback();
				errorMsg.append(ThrowableHelper.toString(e));
				logger.error(ThrowableHelper.toString(e));
			}
		}
	}

	/**
	 * The dimension is recorded before dispatch, so it is recorded even when creation fails or the
	 * member model matches none of the five cases, which do nothing.
	 */
	private void createDim(String memberModel, StringBuilder errorMsg) {
		setCacheMap(dimNum);
		switch (memberModel) {
			case "bcm_userdefinedmembertree":
				createUserDefinedDim(errorMsg);
				break;
			case "bcm_icmembertree":
				createICOEntityDim(errorMsg);
				break;
			case "bcm_entitymembertree":
				createEntityDim(errorMsg);
				break;
			case "bcm_accountmembertree":
				createAccountDim(errorMsg);
				break;
			case "bcm_currencymembertree":
				createCurrencyDim(errorMsg);
				break;
		}
	}

	/**
	 * Builds an unsaved tree row under the parent with number parentNum in the given dimension,
	 * while its member row is saved at once by newMember. The parent must exist; a null lookup
	 * throws, and the callers' catch blocks turn this into an error message.
	 */
	private DynamicObject createCommonMemberTree(String entityName, long dimId, String parentNum) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimId));
		filter.and(new QFilter("number", "=", parentNum));
		DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(entityName, "id,level,longnumber,isleaf", filter.toArray());
		long parentId = parent.getLong("id");
		// The member table is the tree entity without its last four characters, e.g.
		// bcm_accountmembertree gives bcm_accountmember; the intercompany tree maps to
		// bcm_intercompanymember.
		String memberTable = entityName.contains("icmembertree") ? "bcm_intercompanymember" : entityName.substring(0, entityName.length() - 4);
		DynamicObject member = newMember(memberTable, dimId);
		DynamicObject memberTree = BusinessDataServiceHelper.newDynamicObject(entityName);
		DimensionServiceHelper.initDimensionDyObjectWithOrg(memberTree);
		memberTree.set("member", member);
		memberTree.set("model", modelId);
		memberTree.set("dimension", dimId);
		memberTree.set("number", number);
		memberTree.set("name", name);
		memberTree.set("isleaf", true);
		// Depth and path follow the parent, e.g. a parent at level 1 with longnumber Account and
		// number 1001 gives level 2 and longnumber Account!1001.
		memberTree.set("level", parent.getInt("level") + 1);
		memberTree.set("storagetype", StorageTypeEnum.STORAGE.index);
		memberTree.set("aggoprt", AggOprtEnum.ADD.sign);
		memberTree.set("issysmember", 2);
		memberTree.set("longnumber", parent.getString("longnumber") + '!' + number);
		memberTree.set("parent", parentId);
		memberTree.set("dseq", getNextSeq(entityName, modelId, parentId));
		// A parent that was a leaf gains a child now, so its isleaf flag is cleared and saved
		// right away.
		if (parent.getBoolean("isleaf")) {
			resetParentIsleaf(entityName, parentId);
		}
		return memberTree;
	}

	/**
	 * Only rows still at execstatus -1 are updated, so the first status written wins. The message
	 * is cut to its first 200 characters, e.g. a 350-character stack trace keeps 200.
	 */
	private void updateBdImport(long id, int status, String errorMsg) {
		QFilter filter = new QFilter("id", "=", id);
		filter.and(new QFilter("execstatus", "=", -1));
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_basedataimport", "id,execstatus,errormsg,modifytime", new QFilter[]{filter});
		if (dynamicObject != null) {
			errorMsg = errorMsg.length() > 200 ? errorMsg.substring(0, 200) : errorMsg;
			dynamicObject.set("execstatus", status);
			dynamicObject.set("errormsg", errorMsg);
			dynamicObject.set("modifytime", TimeServiceHelper.now());
			SaveServiceHelper.update(dynamicObject);
		}
	}

	/**
	 * Order matters: currency members come first so the entity can reference the base currency,
	 * then the entity, intercompany and my-company rows, then share node resync, the log and OLAP
	 * members.
	 */
	private void createEntityDim(StringBuilder errorMsg) {
		long baseOrgId = baseData.getLong("basedataid");
		DynamicObject defaultCur = getOrgDefaultCur(baseOrgId);
		// Writes status 0 at once; saveOrUpdateDim's finally then tries status 2, but the row is
		// no longer at -1, so status 0 stays.
		if (defaultCur == null) {
			errorMsg.append("Not config default currency.");
			updateBdImport(baseData.getLong("id"), 0, errorMsg.toString());
			return;
		}
		// A missing parent throws here, before the transaction opens, and saveOrUpdateDim's catch
		// records it.
		DynamicObject parent = getEntityParent();
		String parentNum = parent.getString("number");
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// 新增币种
				createCurAndProcessMember(defaultCur.getString("basecurrrency.number"), defaultCur.getString("basecurrrency.name"));
				// 新增组织成员树
				DynamicObject memberTree = createCommonMemberTree("bcm_entitymembertree", dimension, parentNum);
				memberTree.set("simplename", baseData.getString("simplename"));
				memberTree.set("cslscheme", cslscheme);
				memberTree.set("shownumber", number);
				memberTree.set("isclearorg", "0");
				memberTree.set("isinnerorg", "1");
				memberTree.set("currency", defaultCur.getLong("basecurrrency.id"));
				Date nowTime = TimeServiceHelper.now();
				long userId = RequestContext.get().getCurrUserId();
				// The new entity starts with one name, one business-change and one currency
				// history entry, each with sequence 1 and effective from today.
				DynamicObjectCollection nameRecords = memberTree.getDynamicObjectCollection("namechangerds");
				DynamicObject nameRecord = new DynamicObject(nameRecords.getDynamicObjectType());
				nameRecord.set("namerds", memberTree.get("name"));
				nameRecord.set("simplenamerds", memberTree.get("simplename"));
				nameRecord.set("nameeffdate", TimeServiceHelper.today());
				nameRecord.set("namemodifier", userId);
				nameRecord.set("namemodifytime", nowTime);
				nameRecord.set("seq", 1);
				nameRecords.add(nameRecord);
				DynamicObjectCollection bizRecords = memberTree.getDynamicObjectCollection("bizchangerds");
				DynamicObject bizRecord = new DynamicObject(bizRecords.getDynamicObjectType());
				bizRecord.set("changetype", OrgBizChangeTypeEnum.initNewlyAdded.getValue());
				bizRecord.set("bizeffdate", TimeServiceHelper.today());
				bizRecord.set("bizmodifier", userId);
				bizRecord.set("bizmodifytime", nowTime);
				bizRecord.set("seq", 1);
				bizRecords.add(bizRecord);
				DynamicObjectCollection currencyRecords = memberTree.getDynamicObjectCollection("currencychangerds");
				DynamicObject currencyRecord = new DynamicObject(currencyRecords.getDynamicObjectType());
				currencyRecord.set("currencyrds", defaultCur.getLong("basecurrrency.id"));
				currencyRecord.set("currencyeffdate", TimeServiceHelper.today());
				currencyRecord.set("currencymodifier", userId);
				currencyRecord.set("currencymodifytime", nowTime);
				currencyRecord.set("seq", 1);
				currencyRecords.add(currencyRecord);
				SaveServiceHelper.save(new DynamicObject[]{memberTree});
				// 新增内部交易组织信息
				boolean icSuccess = createInternalMember();
				// 新增我的公司的成员
				boolean mcSuccess = createMyCompanyMember();
				ShareNodeStructSyncHelper.resyncShareNodeStructure("bcm_entitymembertree", modelId, dimension);
				modifyLog(modelId, dimension, number, null, name);
				// 同步多维库
				OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), number, AggOprtEnum.ADD.getIntSign(), parentNum);
				// A second OLAP entity member is named from parent and child, e.g. parent E01 and
				// number E0101 give E01_E0101.
				OlapServiceHelper.createMember(modelNum, DimTypesEnum.ENTITY.getNumber(), parentNum + "_" + number);
				// OLAP members in the intercompany and my-company dimensions are created only when
				// the matching tree row was created here.
				if (icSuccess) {
					OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number, AggOprtEnum.ADD.getIntSign(), "ICEntity");
					setCacheMap(DimTypesEnum.INTERCOMPANY.getNumber());
				}
				if (mcSuccess) {
					OlapServiceHelper.createMember(modelNum, DimTypesEnum.MYCOMPANY.getNumber(), number, AggOprtEnum.ADD.getIntSign(), "MyCompany");
					setCacheMap(DimTypesEnum.MYCOMPANY.getNumber());
				}
			} catch (Exception e) {
				tx.markRollback();
				errorMsg.append(ThrowableHelper.toString(e));
				logger.error(ThrowableHelper.toString(e));
			}
		}
	}

	/**
	 * The account is loaded from bd_accountview by the base data's source id; when it is missing,
	 * only the message is set and no transaction is opened.
	 */
	private void createAccountDim(StringBuilder errorMsg) {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_accountview");
		DynamicObject account = BusinessDataServiceHelper.loadSingle(baseData.getLong("basedataid"), dataEntityType);
		if (Objects.isNull(account)) {
			errorMsg.append("Base data account is not found.");
			return;
		}
		DynamicObject parent = getAccountParent(account);
		String parentNum = parent.getString("number");
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// 新增科目成员树
				DynamicObject memberTree = createCommonMemberTree("bcm_accountmembertree", dimension, parentNum);
				memberTree.set("simplename", baseData.getString("simplename"));
				memberTree.set("accountuse", "1");
				memberTree.set("datatype", "1");
				memberTree.set("isparticipmerge", "1");
				memberTree.set("isrelateorg", "0");
				memberTree.set("isyearendcarried", "0");
				// A dc value of "1" maps to direction "1", and any other value, including null,
				// maps to "2".
				if ("1".equals(account.getString("dc"))) {
					memberTree.set("drcrdirect", "1");
				} else {
					memberTree.set("drcrdirect", "2");
				}
				String accountType = AccountImportPlugin.getBaseAccountTypeName(account.getString("accounttype.accounttype"));
				String accountIndex = AccountImportPlugin.AccountType.getIndexByName(accountType);
				memberTree.set("accounttype", accountIndex);
				// The exchange value is "1" for ZC, FZ and QY types, "2" for SY and XJLL, and
				// stays "0" otherwise.
				memberTree.set("exchange", "0");
				if (AccountImportPlugin.AccountType.ZC.getIndex().equals(accountIndex) || AccountImportPlugin.AccountType.FZ.getIndex().equals(accountIndex)
						|| AccountImportPlugin.AccountType.QY.getIndex().equals(accountIndex)) {
					memberTree.set("exchange", "1");
				} else {
					if (AccountImportPlugin.AccountType.SY.getIndex().equals(accountIndex) || AccountImportPlugin.AccountType.XJLL.getIndex().equals(accountIndex)) {
						memberTree.set("exchange", "2");
					}
				}
				SaveServiceHelper.save(new DynamicObject[]{memberTree});
				modifyLog(modelId, dimension, number, null, name);
				// 同步多维库
				OlapServiceHelper.createMember(modelNum, DimTypesEnum.ACCOUNT.getNumber(), number, AggOprtEnum.ADD.getIntSign(), parentNum);
			} catch (Exception e) {
				tx.markRollback();
				errorMsg.append(ThrowableHelper.toString(e));
				logger.error(ThrowableHelper.toString(e));
			}
		}
	}

	/**
	 * Skips creation when the intercompany tree already has this number in the model; otherwise it
	 * adds a non-shared member under ICEntity and returns true.
	 */
	private boolean createInternalMember() {
		long icDimId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
		QFilter mFilter = new QFilter("model", "=", modelId);
		QFilter nFilter = new QFilter("number", "=", number);
		if (QueryServiceHelper.exists("bcm_icmembertree", new QFilter[]{mFilter, nFilter})) {
			return false;
		}
		DynamicObject memberTree = createCommonMemberTree("bcm_icmembertree", icDimId, "ICEntity");
		memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
		SaveServiceHelper.save(new DynamicObject[]{memberTree});
		return true;
	}

	/**
	 * Same rule as createInternalMember, for the my-company tree under the MyCompany member.
	 */
	private boolean createMyCompanyMember() {
		long dimId = MemberReader.getDimensionIdByNum(modelId, "MyCompany");
		QFilter mFilter = new QFilter("model", "=", modelId);
		QFilter nFilter = new QFilter("number", "=", number);
		if (QueryServiceHelper.exists("bcm_mycompanymembertree", new QFilter[]{mFilter, nFilter})) {
			return false;
		}
		DynamicObject memberTree = createCommonMemberTree("bcm_mycompanymembertree", dimId, "MyCompany");
		memberTree.set("storagetype", StorageTypeEnum.UNSHARE.index);
		SaveServiceHelper.save(new DynamicObject[]{memberTree});
		return true;
	}

	/**
	 * Both the currency and its process member are created by DimensionServiceHelper inside one
	 * new transaction, followed by the modify log.
	 */
	private void createCurrencyDim(StringBuilder errorMsg) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				createCurAndProcessMember(number, name);
				modifyLog(modelId, dimension, number, null, name);
			} catch (Exception e) {
				tx.markRollback();
				errorMsg.append(ThrowableHelper.toString(e));
				logger.error(ThrowableHelper.toString(e));
			}
		}
	}

	/**
	 * The parameters shadow the fields so that entity imports can pass the organization's base
	 * currency; a process member is created only when a currency member is returned.
	 */
	private void createCurAndProcessMember(String number, String name) {
		DynamicObject currencyMember = DimensionServiceHelper.createCurrencyMember(modelId, modelNum, number, name, getClass().getName());
		if (currencyMember != null) {
			DimensionServiceHelper.createProcessMember(modelId, currencyMember, modelNum, getClass().getName());
		}
	}

	private void createUserDefinedDim(StringBuilder errorMsg) {
		// Without a configured parent, the member goes directly under the dimension's root, whose
		// number equals the dimension number.
		String parentNum = StringUtils.isEmpty(member) ? dimNum : member;
		try (TXHandle tx = TX.requiresNew()) {
			try {
				DynamicObject memberTree = createCommonMemberTree("bcm_userdefinedmembertree", dimension, parentNum);
				memberTree.set("datatype", DataTypeEnum.DEFAULT.index);
				// source is the index DimensionImportHelper derives from the base data's type,
				// converted to a long.
				memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getString("type"))));
				SaveServiceHelper.save(new DynamicObject[]{memberTree});
				OlapServiceHelper.createMember(modelNum, dimNum, number, AggOprtEnum.ADD.getIntSign(), parentNum);
				modifyLog(modelId, dimension, number, null, name);
			} catch (Exception e) {
				tx.markRollback();
				errorMsg.append(ThrowableHelper.toString(e));
				logger.error(ThrowableHelper.toString(e));
			}
		}
	}

	private void createICOEntityDim(StringBuilder errorMsg) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				// Intercompany items from base data always go under the fixed ICOEntity member, in
				// both the tree and the OLAP store.
				DynamicObject memberTree = createCommonMemberTree("bcm_icmembertree", dimension, "ICOEntity");
				memberTree.set("source", LongUtil.toLong(DimensionImportHelper.getIndex(baseData.getString("type"))));
				SaveServiceHelper.save(new DynamicObject[]{memberTree});
				OlapServiceHelper.createMember(modelNum, DimTypesEnum.INTERCOMPANY.getNumber(), number, AggOprtEnum.ADD.getIntSign(), "ICOEntity");
				modifyLog(modelId, dimension, number, null, name);
			} catch (Exception e) {
				tx.markRollback();
				errorMsg.append(ThrowableHelper.toString(e));
				logger.error(ThrowableHelper.toString(e));
			}
		}
	}


	/**
	 * The member row is saved immediately, so it belongs to the transaction the caller has open.
	 */
	private DynamicObject newMember(String memberTable, long dimId) {
		DynamicObject member = BusinessDataServiceHelper.newDynamicObject(memberTable);
		member.set("model", modelId);
		member.set("dimension", dimId);
		member.set("number", number);
		member.set("simplename", baseData.getString("simplename"));
		member.set("name", name);
		DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
		SaveServiceHelper.save(new DynamicObject[]{member});
		return member;
	}

	/**
	 * Keeps a dated name history and assumes at least one entry exists. A change on the same day
	 * as the last entry overwrites it; otherwise the last entry is closed and a new one appended.
	 */
	private void updateNameRecord(String entityName, DynamicObject entity, String oldName) {
		DynamicObjectCollection record = entity.getDynamicObjectCollection("namechangerds");
		DynamicObject lastRecord = record.get(record.size() - 1);
		Date lastEffDate = lastRecord.getDate("nameeffdate");
		Date effDate = TimeServiceHelper.today();
		if (DateTimeUtils.dayEquals(effDate, lastEffDate)) {
			lastRecord.set("namerds", name);
			lastRecord.set("simplenamerds", baseData.getString("simplename"));
			lastRecord.set("namemodifier", RequestContext.get().getCurrUserId());
			lastRecord.set("namemodifytime", TimeServiceHelper.now());
		} else {
			// Example: last entry effective on day 3, today day 10 gives expiry day 9 and a new
			// entry from day 10 with the next sequence number; expiry is never set before the last
			// effective date.
			Date expDate = DateTimeUtils.getDayBefore(effDate);
			if (expDate.before(lastEffDate))
				expDate = lastEffDate;
			lastRecord.set("nameexpdate", expDate);
			DynamicObject newRecord = new DynamicObject(lastRecord.getDynamicObjectType());
			newRecord.set("namerds", name);
			newRecord.set("simplenamerds", baseData.getString("simplename"));
			newRecord.set("nameeffdate", effDate);
			newRecord.set("namemodifier", RequestContext.get().getCurrUserId());
			newRecord.set("namemodifytime", TimeServiceHelper.now());
			newRecord.set("seq", lastRecord.getInt("seq") + 1);
			record.add(newRecord);
		}
		SaveServiceHelper.save(new DynamicObject[]{entity});
		// Runs after the save, passing the updated history and the old name so shared copies can
		// follow.
		syncShareNode(entityName, entity.getLong("id"), record, oldName);
	}

	/**
	 * Shared copies are rows with the same model and number whose copyfrom is the stored member's
	 * id. Only copies still carrying the old name are renamed, so copies with their own name stay
	 * unchanged.
	 */
	private void syncShareNode(String entityName, long copyFrom, DynamicObjectCollection storageRecord, String oldName) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("number", "=", number));
		filter.and(new QFilter("copyfrom", "=", copyFrom));
		Set<Long> shareNodeIds = QueryServiceHelper.query(entityName, "id", new QFilter[]{filter}).stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		List<DynamicObject> nodes = new ArrayList<>(shareNodeIds.size());
		shareNodeIds.forEach(id -> {
			DynamicObject node = BusinessDataReader.loadSingle(id, dataEntityType);
			String shareName = node.getString("name");
			if (shareName.equals(oldName)) {
				node.set("name", name);
				node.set("simplename", baseData.getString("simplename"));
				node.set("modifytime", TimeServiceHelper.now());
				DynamicObjectCollection nameRecords = new DynamicObjectCollection();
				// Each copy gets deep clones of the history entries, so no entry object is held by
				// two parents.
				storageRecord.forEach(s -> nameRecords.add((DynamicObject) OrmUtils.clone(s, true, true)));
				node.set("namechangerds", nameRecords);
				nodes.add(node);
			}
		});
		if (!nodes.isEmpty()) {
			SaveServiceHelper.save(nodes.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Tries three parents in order: the configured member in the same scheme (non-shared), the
	 * organization's parent in its structure, then any member in the scheme directly under Entity;
	 * the last lookup may return null.
	 */
	private DynamicObject getEntityParent() {
		// 配置父级
		DynamicObject parent;
		if (StringUtils.isNotEmpty(member)) {
			QFilter filter = getQFilter();
			filter.and(new QFilter("cslscheme", "=", cslscheme));
			filter.and(new QFilter("number", "=", member));
			filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			parent = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", PARENT_FIELDS, new QFilter[]{filter});
			if (Objects.nonNull(parent))
				return parent;
		}
		// 基础资料的父级
		String parentNumber = getOrgParentNumber();
		if (StringUtils.isNotEmpty(parentNumber)) {
			QFilter pFilter = getQFilter(parentNumber);
			pFilter.and(new QFilter("cslscheme", "=", cslscheme));
			parent = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", PARENT_FIELDS, new QFilter[]{pFilter});
			if (Objects.nonNull(parent))
				return parent;
		}
		// 最后的父级
		QFilter filter = getQFilter();
		filter.and(new QFilter("parent.number", "=", "Entity"));
		filter.and(new QFilter("cslscheme", "=", cslscheme));
		parent = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", PARENT_FIELDS, new QFilter[]{filter});
		return parent;
	}

	/**
	 * Same fallback as getEntityParent without the scheme: configured member, the account's own
	 * parent number, then the Account root itself.
	 */
	private DynamicObject getAccountParent(DynamicObject account) {
		// 配置父级
		DynamicObject parent;
		if (StringUtils.isNotEmpty(member)) {
			QFilter filter = getQFilter();
			filter.and(new QFilter("number", "=", member));
			filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			parent = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", PARENT_FIELDS, new QFilter[]{filter});
			if (Objects.nonNull(parent))
				return parent;
		}
		// 基础资料的父级
		String parentNumber = account.getString("parent.number");
		if (StringUtils.isNotEmpty(parentNumber)) {
			QFilter pFilter = getQFilter(parentNumber);
			parent = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", PARENT_FIELDS, new QFilter[]{pFilter});
			if (Objects.nonNull(parent))
				return parent;
		}
		// 最后的父级
		QFilter filter = getQFilter();
		filter.and(new QFilter("number", "=", "Account"));
		parent = BusinessDataServiceHelper.loadSingle("bcm_accountmembertree", PARENT_FIELDS, new QFilter[]{filter});
		return parent;
	}

	/**
	 * The first call for a parent in a thread reads the highest dseq among its children, or 0 when
	 * there are none. Each call then adds one and stores the result, e.g. a maximum of 5 yields 6,
	 * then 7 for the next member without another query.
	 */
	private int getNextSeq(String entityName, long modelId, long parentId) {
		String key = "getNextSeq|" + modelNum + '|' + parentId;
		int cacheSeq = (int) ThreadCache.get(key, () -> {
			QFilter filter = new QFilter("model", "=", modelId);
			filter.and(new QFilter("parent", "=", parentId));
			DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "dseq", new QFilter[]{filter}, "dseq desc", 1);
			int result = 0;
			if (!dcs.isEmpty())
				result = dcs.get(0).getInt("dseq");
			return result;
		});
		cacheSeq += 1;
		ThreadCache.put(key, cacheSeq);
		return cacheSeq;
	}

	/**
	 * Matches an active, non-shared member with the given number in the current model and
	 * dimension.
	 */
	private QFilter getQFilter(String number) {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimension));
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("number", "=", number));
		filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
		return filter;
	}

	/**
	 * Base filter for parent lookups: current model and dimension, status "C".
	 */
	private QFilter getQFilter() {
		QFilter filter = new QFilter("model", "=", modelId);
		filter.and(new QFilter("dimension", "=", dimension));
		filter.and(new QFilter("status", "=", "C"));
		return filter;
	}

	/**
	 * The parent is loaded only if it is still flagged as a leaf, so an already cleared flag
	 * causes no save.
	 */
	private void resetParentIsleaf(String entityName, long pid) {
		QFilter idFilter = new QFilter("id", "=", pid);
		QFilter filter = new QFilter("isleaf", "=", "1");
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(entityName, "isleaf", new QFilter[]{idFilter, filter});
		if (Objects.nonNull(parent)) {
			parent.set("isleaf", "0");
			SaveServiceHelper.save(new DynamicObject[]{parent});
		}
	}

	/**
	 * 修改日志
	 */
	private void modifyLog(long modelId, long dimension, String number, String beforeName, String name) {
		// beforeName is null for creations and holds the previous name for renames; the entry is
		// tagged as a base data import by the current user and login IP.
		DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(modelId, dimension, null, number, name,
				DimMemberOperateTypeEnum.BASE_DATA_IMPORT.getValue(), DimMemberOperateTypeEnum.BASE_DATA_IMPORT.getName(),
				beforeName, name, RequestContext.get().getCurrUserId(), 1, RequestContext.get().getLoginIP());
		SaveDimMemberHelper.batchInsertDimMemberModifyLog(Collections.singletonList(modifyLog));
	}

	/**
	 * Returns the first non-empty viewparent number found across the organization's structure
	 * entries; when none is found, the last value read is returned, or null if there are no
	 * entries.
	 */
	private String getOrgParentNumber() {
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bos_org");
		DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(baseData.getLong("basedataid"), dataEntityType);
		DynamicObjectCollection docs = (DynamicObjectCollection) parentObj.get("structure");
		String parentNumber = null;
		for (DynamicObject dynamicObject : docs) {
			parentNumber = dynamicObject.getString("viewparent.number");
			if (StringUtils.isNotEmpty(parentNumber))
				return parentNumber;
		}
		return parentNumber;
	}

	/**
	 * Cached per organization for the current thread, so repeated imports for one organization
	 * query the accounting system record once.
	 */
	private DynamicObject getOrgDefaultCur(long baseOrgId) {
		return ThreadCache.get("getOrgDefaultCur|" + baseOrgId, () ->
				BusinessDataServiceHelper.loadSingle("bd_accountingsys_base", "basecurrrency", new QFilter[]{new QFilter("baseacctorg.id", "=", baseOrgId)}));
	}
}
