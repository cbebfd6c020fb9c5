package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

	/**
	 * 填充借贷与方向
	 */
	private void fillCurrencyMoneyNodeSummoney(int row, String curNum, Map<Integer, Object> rowData, CurrencyMoneyNode moneyNode) {
		Integer debitIndex = null;
		Integer creditIndex = null;
		Integer summoneyIndex = null;
		Integer rateIndex = null;
		// The pre-conversion columns have no rate column, and the currency number is replaced by
		// the model's pre-conversion currency.
		if ("cvtbefore".equals(curNum)) {
			debitIndex = createOrGetIndexMap().get("cvtbeforedebit");
			creditIndex = createOrGetIndexMap().get("cvtbeforecredit");
			summoneyIndex = createOrGetIndexMap().get("cvtbeforesummoney");
			curNum = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(getModelId()), getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
		} else if (kd.fi.bcm.fel.common.StringUtils.isNotEmpty(curNum)) {
			debitIndex = createOrGetIndexMap().get("debit_" + curNum);
			creditIndex = createOrGetIndexMap().get("credit_" + curNum);
			summoneyIndex = createOrGetIndexMap().get("summoney_" + curNum);
			rateIndex = createOrGetIndexMap().get("rate_" + curNum);
		} else {
			debitIndex = createOrGetIndexMap().get("debit");
			creditIndex = createOrGetIndexMap().get("credit");
			summoneyIndex = createOrGetIndexMap().get("summoney");
			rateIndex = createOrGetIndexMap().get("rate");
			curNum = resloveRowCurrency(row).p2;
		}
		moneyNode.setAccNum(((String) getEffectiveSheet().getCell(row, createOrGetIndexMap().get("Account")).getUserObject("membnumber")));

		DimMemberNode accNode = getInputMemberReader().resolveSingleDimMemInputValue("Account", moneyNode.getAccNum());
		// If the account can't be resolved, or its drcrdirect equals the NONE index, only the
		// account number is set; currency, amounts and rate stay untouched.
		if (accNode != null && !DrCRDirectEnum.NONE.getOIndex().equals(accNode.getProperty("drcrdirect"))) {
			moneyNode.setCurrencyNumber(curNum);
			// Start from the values already in the sheet; edits in rowData are laid over them
			// below.
			moneyNode.setDebit(getAdjustSheetHandler().getCellValue(row, debitIndex, BigDecimal.class));
			moneyNode.setCredit(getAdjustSheetHandler().getCellValue(row, creditIndex, BigDecimal.class));
			// An entry on one side clears the other side. An empty entry clears only its own side.
			if (rowData.containsKey(debitIndex)) {
				Object value = rowData.get(debitIndex);
				if (value != null && StringUtils.isNotEmpty(value.toString())) {
					moneyNode.setIschanged(true);
					moneyNode.setDebit(InvestUtils.convertToBigDecimal(value));
					moneyNode.setCredit(null);
				} else {
					moneyNode.setDebit(null);
				}
			}
			// Credit is applied after debit, so if both columns were edited in the same row data,
			// credit wins and debit ends up null.
			if (rowData.containsKey(creditIndex)) {
				Object value = rowData.get(creditIndex);
				if (value != null && StringUtils.isNotEmpty(value.toString())) {
					moneyNode.setIschanged(true);
					moneyNode.setCredit(InvestUtils.convertToBigDecimal(rowData.get(creditIndex)));
					moneyNode.setDebit(null);
				} else {
					moneyNode.setCredit(null);
				}
			}
			moneyNode.setSummoney(AdjustOperationUtils.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
			if (rowData.containsKey(summoneyIndex)) {
				Object value = rowData.get(summoneyIndex);
				BigDecimal summory = InvestUtils.convertToBigDecimal(value);  // 本币
				// Any non-null entry in the summoney column overrides the amount derived from
				// debit and credit just above and marks the node changed.
				if (value != null || summory != null) {
					moneyNode.setIschanged(true);
					moneyNode.setSummoney(summory);
				}
			}
			if (rateIndex != null) {
				moneyNode.setRate(getAdjustSheetHandler().getCellValue(row, rateIndex, BigDecimal.class));
				if (rowData.containsKey(rateIndex)) {
					moneyNode.setRate(InvestUtils.convertToBigDecimal(rowData.get(rateIndex)));
				}
			}
		}
	}

	private void handleUpdateDimensionValue(String dimNum, int row, Object inputValue) {
		// Single-row form of the batch update.
		handleMutiUpdateDimensionValue(dimNum, MapInitHelper.ofMap(row, inputValue));

	}

	/**
	 * 按行批量更新维度单元格的值，并按维度类型执行后续联动处理
	 *
	 * @param dimNum    维度编码
	 * @param dimMemMap 行号与输入值的映射
	 */
	private void handleMutiUpdateDimensionValue(String dimNum, Map<Integer, Object> dimMemMap) {
		Integer dimIndex = createOrGetIndexMap().get(dimNum);
		// An unknown dimension column or an empty map leaves the sheet unchanged.
		if(dimIndex == null || dimMemMap == null || dimMemMap.isEmpty()){
			return;
		}
		// The header's entitysign picks the follow-up. Other signs only get the cell update and
		// the formula trigger.
		String entitySign = getHeader(dimIndex).getUserObject("entitysign").toString();
		for (Map.Entry<Integer, Object> entry : dimMemMap.entrySet()) {
			int row = entry.getKey();
			// A null or blank input clears the cell instead of resolving a member.
			DimMemberNode dimMemNode = (Objects.isNull(entry.getValue()) || StringUtils.isEmpty(entry.getValue().toString())) ? null : resolveMemberMsgByInput(row, dimNum, entitySign, entry.getValue());
			Cell dimCell = setDimensionCellValue(row, dimIndex, dimMemNode);
			// 更新后数据预处理
			switch (entitySign) {
				case "bcm_entitymembertree":
					doUpEntityCellAfterOperation(dimCell, dimMemNode);
					break;
				case "bcm_mergenode":
					doUpMergeCellAfterOperation(dimCell, dimMemNode);
					break;
				case "bcm_accountmembertree":
					doUpAccountCellAfterOperation(dimCell, dimMemNode);
					break;
				default:
			}
			// 触发公式
			afterF7ValueChanged(dimCell);
		}
	}

	/**
	 * 设置单元格维度信息
	 */
	public Cell setDimensionCellValue(int row, int dimIndex, DimMemberNode dimMemNode) {
		Cell dimCell = null;
		if (dimMemNode == null) {
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, null);
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
		} else {
			dimCell = getAdjustSheetHandler().setCellValueCheckSame(row, dimIndex, dimMemNode.toString());
			// Old user objects and dimensions are removed first so no member data from the
			// previous value remains on the cell.
			dimCell.clearAllUserObject();
			dimCell.clearMembersOfUserObject();
			dimCell.getDimensions().clear();
			dimCell.setUserObject("membid", dimMemNode.getId());
			dimCell.setUserObject("membname", dimMemNode.getName());
			dimCell.setUserObject("membnumber", dimMemNode.getNumber());
			// The cell takes the first dimension of its column header.
			Dimension dim = (Dimension) getHeader(dimIndex).getDimension(0);
			dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
			dimCell.addDim2UserObject(new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, dim));  // 补全维度主体
			dimCell.addDimension(dim);
		}
		return dimCell;
	}

	/**
	 * 修改科目维度时的操作
	 */
	private void doUpAccountCellAfterOperation(Cell accCell, DimMemberNode dimMemNode) {
		if (dimMemNode != null) {
			// 维度主体填充（只填充非组科目）
			Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getNoParentAccountDimValNumberMapWithGlobalCache(dimMemNode.getId(), getModelId());
			accountDimValMap.forEach((otherDimNum, memNums) -> {
				// A single allowed member is filled in directly. This goes through the full
				// update, so that dimension's own follow-up also runs.
				if (memNums.size() == 1) {
					handleUpdateDimensionValue(otherDimNum, accCell.getRow(), memNums.iterator().next());
				} else if (!memNums.isEmpty()) {
					// 存在多条情况：原维度值不在可选范围内则清空
					Integer index = createOrGetIndexMap().get(otherDimNum);
					if (index != null) {
						String memNum = (String) getEffectiveSheet().getCell(accCell.getRow(), index).getUserObject("membnumber");
						if (StringUtils.isNotEmpty(memNum) && !memNums.contains(memNum)) {
							handleUpdateDimensionValue(otherDimNum, accCell.getRow(), null);
						}
					}
				}
			});
		}
	}

	/**
	 * 修改合并节点时的操作：清空时同时清空组织维度，否则记录币别信息并重新设置组织维度
	 */
	private void doUpMergeCellAfterOperation(Cell mergeCell, DimMemberNode dimMemNode) {
		if (dimMemNode == null) {
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), null);
		} else {
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue("Currency", dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				// Stored as "id_number", for example id 12 and number CNY give "12_CNY".
				mergeCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				mergeCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			// 以原值重新设置组织维度，触发其后续处理
			String entityOldValue = getAdjustSheetHandler().getCellValue(mergeCell.getRow(), createOrGetIndexMap().get("Entity"), String.class);
			// This runs the entity follow-up again, which may also rewrite Currency and the merge
			// node.
			handleUpdateDimensionValue("Entity", mergeCell.getRow(), entityOldValue);
		}
	}

	/**
	 * 修改组织维度时的操作：记录币别信息，并联动合并节点与币别维度
	 */
	private void doUpEntityCellAfterOperation(Cell orgCell, DimMemberNode dimMemNode) {
		if (dimMemNode == null) {
			//如果组织维度为空，币别维度也要为空
			handleUpdateDimensionValue("Currency", orgCell.getRow(), null);
		} else {
			DimMemberNode defCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
			if (defCurNode != null) {
				orgCell.setUserObject("ec", defCurNode.getId() + "_" + defCurNode.getNumber());
				orgCell.setUserObject("orgCurrency", defCurNode.getId());
			}
			DimMemberNode cvtCurNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.CURRENCY.getNumber(), dimMemNode.getProperty("cvtcurrency"));
			if (cvtCurNode != null) {
				orgCell.setUserObject("pc", cvtCurNode.getId() + "_" + cvtCurNode.getNumber());
			}
			// 如果使用合并节点并且合并节点为空则同步上级主体
			if (getAdjustModel().isMergeinspread() && getEffectiveSheet().getCell(orgCell.getRow(), createOrGetIndexMap().get("bcm_mergenode")) == null) {
				handleUpdateDimensionValue("bcm_mergenode", orgCell.getRow(), dimMemNode.getProperty("parentnumber"));
			}
			// 填充币别维度
			if (isCurrInSpread()) {
				// 关联流程：同步合并主体的币别
				if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
					DimMemberNode mergeNode = getInputMemberReader().resolveSingleDimMemInputValue(DimTypesEnum.ENTITY.getNumber(), getAdjustModel().getMergeId());
					if (mergeNode != null) {
						handleUpdateDimensionValue("Currency", orgCell.getRow(), mergeNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
					}
				} else {
					handleUpdateDimensionValue("Currency", orgCell.getRow(), dimMemNode.getProperty(DimTypesEnum.CURRENCY.getNumber()));
				}
			}
		}
	}

	private DimMemberNode getMyCompanyVarValue(DimMemberNode dimMemberNode, int row) {
		// Only the RELATE_ENTITY variable is replaced. It becomes the MyCompany member whose
		// number equals the row entity's number, and it keeps the display flags of the input node.
		if (SystemVarsEnum.RELATE_ENTITY.getNumber().equals(dimMemberNode.getNumber())) {
			Cell entityHeader = getHeaderBySign("bcm_entitymembertree");
			Cell cell = getEffectiveSheet().getCell(row, entityHeader.getCol());
			Long orgId = (Long) cell.getUserObject("membid");
			// With no entity chosen on the row (null or 0), the variable node is returned
			// unchanged.
			if (orgId != null && orgId != 0L) {
				IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgId);
				IDNumberTreeNode myCompanyNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), DimTypesEnum.MYCOMPANY.getNumber(), orgNode.getNumber());
				DimMemberNode node = new DimMemberNode(myCompanyNode.getId(), myCompanyNode.getName(), myCompanyNode.getNumber());
				node.setLeaf(myCompanyNode.isLeaf());
				node.setStorageType(myCompanyNode.getStorageType());
				node.setShowName(dimMemberNode.isShowName());
				node.setShowNumber(dimMemberNode.isShowNumber());
				return node;
			}
		}
		return dimMemberNode;
	}
}
