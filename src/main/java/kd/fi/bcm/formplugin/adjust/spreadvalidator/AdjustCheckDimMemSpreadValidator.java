/*
 * Checks each row of an adjustment spreadsheet against member rules for the account and other
 * dimensions, and records an error message against the row that breaks one. beforeValidate runs
 * first and fills acctDatatypeMap with one query covering every account member on the sheet, and
 * checkAccountType then reads that map. dealValidate merges the common dimension members with each
 * checked row's own members and passes the map through a chain of checks joined by &&. A check
 * that returns false stops the chain for that row, so each row gets at most one message from the
 * checks that return false.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 单表样式校验
 */
public class AdjustCheckDimMemSpreadValidator extends AbstractSpreadValidator {

	private static final String ACCOUNT = "Account";

	/**
	 * Maps an account member id to its data type index as stored in bcm_accountmembertree. It
	 * holds only ids present on the sheet; an account missing from it is treated as the default
	 * type.
	 */
	private final Map<Long, String> acctDatatypeMap = new HashMap<>(50);

	/**
	 * 数据集合一次性回填
	 */
	@Override
	protected void beforeValidate() {
		QFBuilder qb = new QFBuilder("id","in",getSpreadMemIdSetByDimNumFromCache(ACCOUNT));
		DataSet ds = QueryServiceHelper.queryDataSet("AdjustCheckDimMemSpreadValidator_account",
				"bcm_accountmembertree", "id,datatype", qb.toArray(), null);
		// try-with-resources closes the DataSet once it has been read to the end.
		try (ds) {
			ds.forEachRemaining(row -> acctDatatypeMap.put(row.getLong("id"), row.getString("datatype")));
		}
	}

	@Override
	protected void dealValidate() {
		iterator(row -> {
			if (needCheck(row)) {
				// Copies the common map so that each row's putAll never changes the shared one. A
				// row value replaces a common value held under the same dimension number.
				Map<String, Long> dimMemMap = new HashMap<>(getCommonMemMap());
				dimMemMap.putAll(getRowDimDataFromCache(row));
				// Order matters: because && short-circuits, a row that holds a label member never
				// reaches the account checks. checkOrgMatchMerge always returns true, so
				// checkAccountCalc still runs after an org/merge mismatch.
				boolean boo = checkDimLabel(row, dimMemMap) && checkAccountType(row, dimMemMap.get(ACCOUNT)) &&
						checkAccountDimVal(row, dimMemMap) && checkDimMemIsLeaf(row, dimMemMap) && checkMycompanyVar(row, dimMemMap) &&
						checkOrgMatchMerge(row, dimMemMap.get("bcm_mergenode"), dimMemMap.get("Entity")) &&
						checkAccountCalc(row, dimMemMap.get(ACCOUNT));
			}
		});
	}

	/**
	 * 科目有效性
	 */
	protected boolean checkAccountDimVal(Integer row, Map<String, Long> dimMemMap) {
		// 校验科目配置的维度的成员是否有效
		Long accId = dimMemMap.get(ACCOUNT);
		IDNumberTreeNode accTree = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", accId);
		if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
			// Builds the allowed member numbers for each dimension once per account per thread.
			// The cache key is the validator key plus the account id, for example
			// "AdjustCheckDimMemSpreadValidator-1001", so rows that share an account reuse the
			// map.
			Map<String, Set<String>> accountDimValMap = ThreadCache.get(
					getValidatorKey().concat("-").concat(accId.toString()), () -> {
					Map<String, Set<String>> accResult = new HashMap<>(16);
					Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
					if (acc != null && acc.size() > 0) {
						// Turns each allowed member id into its member number by looking it up in
						// that dimension's member entity, so rows are matched by number.
						acc.forEach((dimNum, ids) -> accResult.put(dimNum, ids.stream().map(
								id -> MemberReader.findMemberById(getModelId(),
										DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), id).getNumber()).collect(Collectors.toSet())));
					}
				return accResult;
			});

			// An empty map means the account has no validity setup, and the row passes.
			if (accountDimValMap.size() > 0) {
				Set<String> noCheckDimSet = new HashSet<>(accountDimValMap.size());
				accountDimValMap.forEach((dimnum, numbers) -> {
					// Only dimensions present in the merged map are tested; a configured dimension
					// the row does not use is ignored.
					if (dimMemMap.containsKey(dimnum)) {
						if (!numbers.contains(MemberReader.findMemberById(getModelId(),
								DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnum), dimMemMap.get(dimnum)).getNumber())) {
							// Collects the names of all failing dimensions, so one message lists
							// every one of them instead of only the first.
							noCheckDimSet.add(getSctx().getDimensionByNumber(dimnum).getName());
						}
					}
				});
				if (noCheckDimSet.size() > 0) {
					addErrorMessage(row, ResManager
							.loadKDString("以下维度%s不满足科目有效性配置，请检查。", "AdjustCheckDimMemSpreadValidator_0", "fi-bcm-formplugin", new Object[] { noCheckDimSet }));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 标签成员验证
	 */
	protected boolean checkDimLabel(Integer row, Map<String, Long> dimMemMap) {
		for (Dimension dim : getSctx().getDimensions()) {
			Long membid = dimMemMap.get(dim.getNumber());
			IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(), dim.getMembermodel(), membid);
			// Label members cannot hold data. The first dimension found with a label member ends
			// the loop with an error.
			if (IDNumberTreeNode.NotFoundTreeNode != dimTree && StorageTypeEnum.LABEL == dimTree.getStorageType()) {
				this.addErrorMessage(row, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName()));
				return false;
			}
		}
		return true;
	}

	protected boolean checkMycompanyVar(Integer row, Map<String, Long> dimMemMap) {
		for (Dimension dim : getSctx().getDimensions()) {
			// Only the MyCompany dimension is examined; the loop does nothing for the other
			// dimensions.
			if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim.getNumber())) {
				Long membid = dimMemMap.get(dim.getNumber());
				IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(), dim.getMembermodel(), membid);
				// 如果是系统变量先翻译
				if (SystemVarsEnum.isDimVarsByNumber(dimTree.getNumber())) {
					// 关联组织变量：按组织编码取对应的往来公司成员
					if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimTree.getNumber())) {
						// When Entity is absent or zero, dimTree stays the unresolved variable
						// node. The row then fails only if that node is itself a label.
						Long orgId = dimMemMap.getOrDefault(DimTypesEnum.ENTITY.getNumber(), 0L);
						if (orgId != null && orgId != 0L) {
							// Resolves the variable to the MyCompany member whose number equals
							// the row's Entity member number.
							dimTree = MemberReader.findMemberByNumber(getModelNum(), DimTypesEnum.MYCOMPANY.getNumber(),
									MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgId).getNumber());
						}
					} else {
						// Any other system variable cannot be resolved here, so it is forced to
						// the not-found node and reported as an error.
						dimTree = IDNumberTreeNode.NotFoundTreeNode;
					}
					// 变量未能解析出成员，则是错误
					if (IDNumberTreeNode.NotFoundTreeNode == dimTree) {
						this.addErrorMessage(row, String.format(AdjustCheckDimMemValidator.varTestMessage(), dim.getName()));
						return false;
					} else {
						// 标签成员也无法录入
						if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
							this.addErrorMessage(row, String.format(AdjustCheckDimMemValidator.labelTextMessage(), dim.getName()));
							return false;
						}
					}

				}
			}
		}
		return true;
	}

	/**
	 * 科目类型校验
	 *
	 * @param row
	 * @param accId
	 * @return
	 */
	protected boolean checkAccountType(Integer row, Long accId) {
		// 校验科目类型（文本，时间，枚举类型科目都不可以）
		IDNumberTreeNode accTree = MemberReader.findMemberById(getModelId(), "bcm_accountmembertree", accId);
		if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
			// Example: an account whose stored type is the text type fails with its type name,
			// while an id absent from acctDatatypeMap falls back to DEFAULT.
			DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex(acctDatatypeMap.getOrDefault(accId, DataTypeEnum.DEFAULT.getOIndex()));
			if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
				this.addErrorMessage(row, ResManager.loadKDString("科目是%s成员，不可进行操作。", "AdjustCheckDimMemSpreadValidator_1", "fi-bcm-formplugin", new Object[] { accountType.getName() }));
				return false;
			}
			//借贷方向必须要有 Dr Cr
			if (DrCRDirectEnum.NONE.getOIndex().equals(accTree.getProperty("drcrdirect"))) {
				// An account with direction NONE has neither debit nor credit, so it is rejected.
				this.addErrorMessage(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * 维度成员有效性
	 */
	protected boolean checkDimMemIsLeaf(Integer row, Map<String, Long> dimMemMap) {
		String processNum = getAdjustModel().getProcess();
		for (Map.Entry<String, Long> enrty : dimMemMap.entrySet()) {
			String dimNum = enrty.getKey();
			// The merge node is skipped here because checkOrgMatchMerge validates it against the
			// Entity member.
			if ("bcm_mergenode".equals(dimNum))
				continue;
			IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), enrty.getValue());
			if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree))
				continue;
			// Only Entity may use a non-leaf member. Conversely, under process DADJ or DEJE an
			// Entity leaf is an error, so those processes require a parent organisation.
			if (!dimTree.isLeaf()) {
				if (!"Entity".equals(dimNum)) {
					this.addErrorMessage(row, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustCheckDimMemSpreadValidator_4", "fi-bcm-formplugin", new Object[0]), dimNum, dimTree.getName()));
					return false;
				}
			} else {
				if ("Entity".equals(dimNum) && ("DADJ".equals(processNum) || "DEJE".equals(processNum))) {
					this.addErrorMessage(row, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AdjustCheckDimMemSpreadValidator_3", "fi-bcm-formplugin", new Object[0]));
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * 组织和合并校验：校验是否匹配
	 *
	 * @param row
	 * @param mergeId
	 * @param orgId
	 * @return
	 */
	private boolean checkOrgMatchMerge(Integer row, Long mergeId, Long orgId) {
		// Applies only to processes listed in OrgRelaProcessMembPool; for any other process the
		// method returns true at once.
		if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
			IDNumberTreeNode orgTree = MemberReader.findEntityMemberById(getModelNum(), orgId);
			IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(), mergeId);
			// Tests whether the org's long number contains the merge node's number wrapped in "!"
			// delimiters. Example: long number "ROOT!M1!E1" with merge number "M1" contains "!M1!"
			// and passes.
			if (!orgTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
				this.addErrorMessage(row, String.format(ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。","AdjustCheckDimMemSpreadValidator_2", "fi-bcm-formplugin", new Object[0]), orgTree.getLongNumber(), mergeTree.getLongNumber()));
			}
		}
		// Returns true even after recording a mismatch, so the chain in dealValidate goes on.
		return true;
	}

	/**
	 * 科目计算校验：非计算类型
	 *
	 * @param row
	 * @param accId
	 * @return
	 */
	protected boolean checkAccountCalc(Integer row, Long accId) {
		IDNumberTreeNode accTree = MemberReader.findMemberById(getModelNum(), "bcm_accountmembertree", accId);
		if (!IDNumberTreeNode.NotFoundTreeNode.equals(accTree)) {
			// The calculation flag is compared as text, so a stored "1" and a stored "true" both
			// mark a calculated account.
			if ("1".equals(accTree.getProperty("iscaltype").toString()) || "true".equals(accTree.getProperty("iscaltype").toString())) {
				this.addErrorMessage(row, AdjustCheckDimMemValidator.calAcctTextMessage());
				return false;
			}
		}
		return true;
	}

	@Override
	protected String getValidatorKey() {
		// This key also prefixes the ThreadCache keys used in checkAccountDimVal.
		return "AdjustCheckDimMemSpreadValidator";
	}
}
