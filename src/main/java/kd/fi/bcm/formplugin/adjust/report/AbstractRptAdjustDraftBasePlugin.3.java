package kd.fi.bcm.formplugin.adjust.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustSceneVersionValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener,IAfterEventHandle {
	
	/**
	 * Status values that afterCreateNewData displays as the audit status.
	 */
	protected static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h","i");
	
	
	
	/**
	 * Resolves a cell input to one member of dimNum. Every check removes failing members from the
	 * same set. On the first check that leaves nothing, it records a message for the row and
	 * returns null.
	 */
	private DimMemberNode resolveMemberMsgByInput(int row, String dimNum, String entitySign, Object input) {
		Set<DimMemberNode> dimMemSet = getInputMemberReader().resolveDimMemInputValue(dimNum, input);
        // Members are redirected only outside the init page and only for dimensions the helper
        // supports.
        if (!isInitPage && AdjustDimRedirectHelper.isSupportRedirct(dimNum)) {
            dimMemSet = dimMemSet.stream().map(e -> e.getRedirectMemberNode(
                    getModelId(), dimNum )).collect(Collectors.toSet());   
        }
        if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
            // Company variables are replaced with the row's value. Anything still a system
            // variable afterwards is dropped.
            dimMemSet =dimMemSet.stream().map(e -> getMyCompanyVarValue(e, row))
                    .filter(e -> !SystemVarsEnum.isDimVarsByNumber(e.getNumber())).collect(Collectors.toSet());
        }

		if (dimMemSet.isEmpty()) {
			// A Long input that matches nothing returns null without any message.
			if (!(input instanceof Long)) {
				getErrorCatcher().collectMsg(row, String.format(
						ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。",
								"AbstractRptAdjustDraftBasePlugin_5", "fi-bcm-formplugin", new Object[0]),
						dimNum, input));
			}
			return null;
		}
		// Taken before the checks empty the set, so the error messages below can still name the
		// member the user entered.
		DimMemberNode tempNode = dimMemSet.iterator().next();

		if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getStorageType() != StorageTypeEnum.LABEL)) {
			getErrorCatcher().collectMsg(row, String.format(
					ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为标签类成员。",
							"AbstractRptAdjustDraftBasePlugin_7", "fi-bcm-formplugin", new Object[0]),
					dimNum, tempNode.getNumber()));
			return null;
		}
		// Entity is exempt from the leaf rule because DADJ and DEJE below require non-leaf
		// entities.
		if ((!"Entity".equals(dimNum)) && !validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
			getErrorCatcher().collectMsg(row, String.format(
					ResManager.loadKDString("%s 维度请选择明细成员。",
							"AbstractRptAdjustDraftBasePlugin_13", "fi-bcm-formplugin", new Object[0]),
					dimNum));
			return null;
		}
       // Under a rela process, an entitySign of bcm_entitymembertree skips the permission filter
       // entirely. Otherwise members without permission are removed. If none are left, control
       // falls to the no-permission message at the end.
       if (("bcm_entitymembertree".equals(entitySign) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess()))
                   || validateInputValue(dimMemSet, dimMemberNode -> checkDimMemPerm(dimNum, dimMemberNode.getId()))) {
			if ("Account".equals(dimNum)) {
				if (!validateInputValue(dimMemSet, dimMemberNode -> !ConfigServiceHelper.resolverConfigParam(dimMemberNode.getProperty("iscaltype")))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%s为计算类成员，不可录入。",
							"AbstractRptAdjustDraftBasePlugin_4", "fi-bcm-formplugin", new Object[0]), tempNode.getNumber()));
					return null;
				}
		        // Account members with the TXT, DATETP or ENUMTP data type cannot take data.
		        if(!validateInputValue(dimMemSet, dimMemberNode -> !DataTypeEnum.TXT.index.equals(dimMemberNode.getProperty("datatype"))
		                && !DataTypeEnum.DATETP.index.equals(dimMemberNode.getProperty("datatype")) && !DataTypeEnum.ENUMTP.index.equals(dimMemberNode.getProperty("datatype")))){
		            getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可生成数据。",
		                    "AbstractRptAdjustDraftBasePlugin_15", "fi-bcm-formplugin", new Object[0]),
		                    tempNode.getNumber(),DataTypeEnum.getDataTypeEnumByIndex((String)tempNode.getProperty("datatype")).getName()));
		            return null;					
				}
		        if(!validateInputValue(dimMemSet, dimMemberNode -> !DrCRDirectEnum.NONE.getOIndex().equals(dimMemberNode.getProperty("drcrdirect")))){
                    getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
                    return null;
                }
			} else if ("Entity".equals(dimNum)) {
				if(!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getProperty(DimTypesEnum.CURRENCY.getNumber()) != null && 
						dimMemberNode.getProperty("cvtcurrency") != null)){
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织成员的EC或PC无法解析。",
							   "AbstractRptAdjustDraftBasePlugin_10", "fi-bcm-formplugin", new Object[0]));
					 return null;
				}
		       if(OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())){
                   String plongnumber = ((DynamicObject)getModel().getValue("entity")).getString("longnumber");
                   // The '!' suffix keeps only descendants of the form's entity, so the entity
                   // itself is rejected.
                   if(!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getProperty("longnumber").toString().startsWith(plongnumber + '!'))){
                       getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为合并节点下的节点。",
                               "AbstractRptAdjustDraftBasePlugin_11", "fi-bcm-formplugin", new Object[0]));
                       return null;
                   }
               } else {
		        	// DADJ and DEJE accept only non-leaf entities.
		        	if("DADJ".equals(getAdjustModel().getProcess()) || "DEJE".equals(getAdjustModel().getProcess())){
	                    if(!validateInputValue(dimMemSet, dim -> !dim.isLeaf())){
	                        getErrorCatcher().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点",
	                        		"AbstractRptAdjustDraftBasePlugin_12", "fi-bcm-formplugin", new Object[0]));
	                        return null;
	                    }
	                }
		            // The lock is checked for the adjustment's model, scenario, year and period.
		            if( !validateInputValue(dimMemSet, dimMemberNode -> !(MergeControlHelper.isQuoteLocked(getAdjustModel().getModelId(),
	                        getAdjustModel().getScenarioId(), getAdjustModel().getYearId(), getAdjustModel().getPeriodId(), dimMemberNode.getId())))) {
	                    getErrorCatcher().collectMsg(row, AdjustSceneVersionValidator.packErrorMsg(tempNode == null ? input : tempNode.getNumber(),
	                            getCtx().getFyNum(), getCtx().getPeriodNum()));
	                    return null;
	                }
		        }
			} else if ("AuditTrail".equals(dimNum)) {
				// Only audit trails whose datasource property equals "3" are kept.
				if (!validateInputValue(dimMemSet, dimMemberNode -> "3".equals(dimMemberNode.getProperty("datasource").toString()))) {
					getErrorCatcher().collectMsg(row, ResManager.loadKDString("只能录入数据来源为分录调整的审计线索。",
							"AbstractRptAdjustDraftBasePlugin_101", "fi-bcm-formplugin",new Object[0])
							);
					 return null;
				}
				if (!validateInputValue(dimMemSet, dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString(
							"%1$s 下的维度成员 %2$s 不符合科目有效性设置。", "AbstractRptAdjustDraftBasePlugin_6",
							"fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
					return null;
				}
        } else { //有可能为货币或其他维度
        	if("Currency".equals(dimNum)) {
        		// PC and EC are compared case-sensitively, but DC is compared ignoring case.
        		if (!validateInputValue(dimMemSet, dimMemberNode ->dimMemberNode.isLeaf()
	                    && !dimMemberNode.getNumber().equals("PC")
	                    && !dimMemberNode.getNumber().equals("EC")
	                    && !dimMemberNode.getNumber().equalsIgnoreCase("DC"))) {
            		getErrorCatcher().collectMsg(row, ResManager.loadKDString("当前币别不能为EC DC PC",
						"AbstractRptAdjustDraftBasePlugin_100", "fi-bcm-formplugin",new Object[0])
						);
            		return null;
            	}
        	} else {
				if (!validateInputValue(dimMemSet,
						dimMemberNode -> checkAccountDimVal(row, dimNum, dimMemberNode.getNumber()))) {
					getErrorCatcher()
							.collectMsg(row,
									String.format(
											ResManager.loadKDString("%1$s 下的维度成员 %2$s 不符合科目有效性设置。",
													"AbstractRptAdjustDraftBasePlugin_6", "fi-bcm-formplugin",
													new Object[0]),
											dimNum, tempNode.getNumber()));
					return null;
				}
        	}
        }
		// The hook sees the filtered set and may remove more members, which is why the set is
		// checked for emptiness again.
		dealValidateDimMemberNode(dimNum, dimMemSet);
		return dimMemSet.isEmpty() ? null : dimMemSet.iterator().next();
       }
        getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。",
                "AbstractRptAdjustDraftBasePlugin_8", "fi-bcm-formplugin", new Object[0]), dimNum, tempNode.getNumber()));
        return null;
	}

	/**
	 * Extension point; it does nothing by default.
	 */
	@SDKMark
	protected void dealValidateDimMemberNode(String dimNum, Set<DimMemberNode> dimMemSet) { }

    /**
     * For Entity under a rela process, read permission is enough. Every other case needs write
     * permission.
     */
    private Boolean checkDimMemPerm(String dimNum, Long id) {
        if ("Entity".equalsIgnoreCase(dimNum) && OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
            return PermissionServiceImpl.getInstance(getModelId())
                    .hasWriteOrReadPerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
        }
        return PermissionServiceImpl.getInstance(getModelId())
                .hasWritePerm(MemberReader.getDimensionIdByNum(getModelId(), dimNum), id);
    }

	// Removes the members failing the check; true if any member is left
	private boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
		// This changes the caller's set in place, so each later check only sees the members that
		// passed earlier checks.
		dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
		return dimMemSet.size() > 0;

	}

	@Override
	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		super.handleDealCol2RowAfterEvent(e);
		if (e.isCancel()) {
			return;
		}
		// Skipped when the event was cancelled. Otherwise money is recalculated and the sheet is
		// marked modified before the handler is released.
		calMoney();
		setModifyStatus(true);
		destory();
	}
	
	@Override
	public String getSpreadKey() {
		return "adjustreport";
	}

	@Override
	protected void addChangeDataSign(Integer... row) {
		super.addChangeDataSign(row);
		for (int r : row) {
			// entrysource is filled only when it is empty, so an existing source is never
			// overwritten: 4 on a link page, 3 otherwise.
			if (getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.class) == null) {
				getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"),
						Integer.toString(isLinkPage() ? 4 : 3));
			}
		}
		calMoney();
		setModifyStatus(true);
	}
	
	@Override
	public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }
	
	@Override
	 public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            setModifyStatus(true);
        }
    }

	@Override
	public void showFormulaPanel(int row, int col) {
	}
	
	@Override
	protected void handleUpdateValueEvent(Cell cell) {
		handleUpdateCellvalue(cell.getRow(), cell.getCol(), cell.getValue());
	}
	
	/**
	 * An empty set means the account sets no restriction, so any member passes.
	 */
	protected boolean checkAccountDimVal(int row, String dimNumber, String memeberNum) {
		Set<String> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
		return dimValList.isEmpty() || dimValList.contains(memeberNum);
	}
	
	/**
	 * Converts the stored member ids for dimnumber into member numbers. A missing map or a missing
	 * entry for the dimension gives an empty set, which means no restriction.
	 */
	protected Set<String> getAccountDimValMapWithCache(Long accId, String dimnumber) {
		Set<String> result = new HashSet<>(10);
		Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId,
				this.getModelId());
		if(accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
			accountDimValMap.get(dimnumber).forEach(p -> {
				IDNumberTreeNode memNode = MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimnumber), p);
				result.add(memNode.getNumber());
			});
		}
		return result;
	}
	
	protected Set<String> getAccountDimValMapWithRowIndex(int row, String dimnumber) {
		// Row 0 and the Account dimension itself are never restricted.
		if(row == 0 || "Account".equalsIgnoreCase(dimnumber)) {
			return new HashSet<>(2);
		}
		
		Map<String, Integer> indexMap = createOrGetIndexMap();
		int accountIndex = indexMap.get("Account");
		
		Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
		
		// If the account cell has no member or no membid, the result is an empty set, so nothing
		// is restricted.
		if (accountCell.getUserObject().getMemberFromUserObject() != null
				&& !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
			Object membid = accountCell.getUserObject("membid");
			if (membid != null) {
				return getAccountDimValMapWithCache(Long.valueOf(membid.toString()), dimnumber);
			}
		}
		return new HashSet<>(2);
	}
	
	@Override
	public void spreadF7Click(int row, int col) {
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
	}

	protected void spreadF7LookUpDataFilter(QFilter qFilter, LookUpDataArgs arg) {
	}

	/**
	 * Writes the chosen number into the cell through the normal update path, then releases the
	 * handler.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		handleUpdateCellvalue(arg.getR(), arg.getC(), arg.getNumber());
		destory();
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		// These are cleared before the base class sets up the new data, so later access does not
		// reuse values from earlier data.
		adjust = null;
		spread = null;
		super.afterCreateNewData(e);
		cacheSpreadModel();
		// The page cache takes precedence over the form parameter. The value is written back even
		// when it is null.
		String maxgroup = this.getPageCache().get("maxgroup");
        if (maxgroup == null && this.getFormCustomParam("maxgroup") != null) {
            maxgroup = this.getFormCustomParam("maxgroup").toString();
        }
        this.getPageCache().put("maxgroup", maxgroup);
        if (getAdjustModel() != null) {
            // Every status in interseq is displayed with the AUDIT text. Other statuses are looked
            // up in the enum.
            if (interseq.contains(getAdjustModel().getStatus())) {
                setDisplayContent(RptAdjustStatusEnum.AUDIT.text());
            } else {
                setDisplayContent(RptAdjustStatusEnum.getStatusEnumBy(getAdjustModel().getStatus()).text());
            }
        }
	}
	
}
