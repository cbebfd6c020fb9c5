/*
 * Checks the current user's data permission on every dimension member an adjustment uses. Common
 * dimensions are checked first, then the spread dimensions of each checked row. Users whose
 * limited model list contains the adjustment's model skip the whole check. One constructor picks
 * how strict the check is, and the other lists dimensions to leave out. Row checks run only when
 * no common member failed.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整样式-数据权限校验
 */
public class AdjustCheckDimMemberPermSpreadValidator extends AbstractSpreadValidator {

	/**
	 * When true, a member the user can only read counts as no permission; when false, only members
	 * with no permission at all fail. The set-based constructor leaves this true.
	 */
	private boolean permSign=Boolean.TRUE;
	private ArrayListMultimap<String, Long> permCalssMap = null;
	/**
	 * Dimension numbers that are skipped in both the common and the spread checks.
	 */
	private Set<String> specicalNoCheckDimSet = new HashSet<>(16);
	
	public AdjustCheckDimMemberPermSpreadValidator(boolean permSign) {
		this.permSign = permSign;
	}
	
	/**
	 * 指定特殊的维度不做控制，其它维度都控制
	 * @param noCheckDimSet
	 */
	public AdjustCheckDimMemberPermSpreadValidator(Set<String> noCheckDimSet) {
		if(noCheckDimSet != null) {
			this.specicalNoCheckDimSet.addAll(noCheckDimSet);
		}
	}
	
	/**
	 * 权限校验
	 */
	@Override
	protected void beforeValidate() {
		boolean isModelOwner = MemberPermHelper.getLimitedModelListByUser()
				.contains(getAdjustModel().getModelId());

		// The null test means the permission class map is fetched at most once per instance, and
		// only for users who are not model owners.
		if (!isModelOwner && permCalssMap == null) {
			this.permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust",
					String.valueOf(getModelId()),
					RequestContext.get().getUserId());
		}
	}
	
	@Override
	protected void dealValidate() {
		// Repeats the owner test from beforeValidate; owners get no messages at all.
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
				.contains(getAdjustModel().getModelId());
		if (modelManage)
			return;
		
		//通用维度权限校验
		boolean comPerm = true;
		for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
			String dimNum = com.getDimension().getNumber();
			
			if(com.getMember() == null || specicalNoCheckDimSet.contains(com.getDimension().getNumber()))
				continue;
			
			// For the merge node entry, the model's merge id is checked instead of the entry's
			// member id.
			long memId = (com.getNumber().equals("bcm_mergenode")) ? getAdjustModel().getMergeId() : com.getMember().getId();
			IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), com.getDimension().getMemberEntityNumber(), memId);
			// 权限检查
			if (memberById == IDNumberTreeNode.NotFoundTreeNode)
				continue;
			// MyCompany is exempt. Each failing common dimension adds its own message with row -1,
			// so the messages are not tied to a sheet row.
			if (!DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum) && isNoPerm(memberById.getDimId(), memId)) {
				this.addErrorMessage(-1, String.format(ResManager.loadKDString("通用维%1$s维度成员%2$s%3$s（%4$s）,无法进行操作。","AdjustCheckDimMemberPermSpreadValidator_6", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName(), memberById.getNumber(), memberById.getName(), getPermMsg()));
				comPerm = false;
			}
		}
		
		boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess());
		if(comPerm) {
			List<SpreadDimensionEntry> spreadDims = getAdjustModel().getSpreadDimensionEntries();
			// Shared across rows and cleared after each report, so one row's failing dimensions
			// never show up in the next row's message.
			Set<String> noPermSet = new HashSet<>(spreadDims.size());
			iterator(row -> {
				if (needCheck(row)) {
					long orgId = 0;
					for (SpreadDimensionEntry spr : spreadDims) {
						String dimNum = spr.getDimension().getNumber();
						if(specicalNoCheckDimSet.contains(dimNum)) {
							continue;
						}
						// A member id of 0 means the cell has no member and is skipped.
						Long membid = LongUtil.toLong(getCell(row, dimNum).getUserObject("membid"));
						if(membid == 0) {
							continue;
						}
						if ("Entity".equalsIgnoreCase(dimNum))
							orgId = membid;
						//启用业务关系的流程下不校验组织维权限
						if (hasMerge && "Entity".equalsIgnoreCase(dimNum)) {
							// Processes that use a business relation leave the Entity dimension's
							// permission unchecked.
							continue;
						}
						// 权限检查
						if ("MyCompany".equalsIgnoreCase(dimNum)) {
							continue;
						}
						if (isNoPerm(spr.getDimension().getId(), membid)) {
							// Example: dimension name "Account" with member number "6001" adds the
							// entry "[Account[6001]]".
							noPermSet.add("[" + spr.getDimension().getName() + "["
									+ getCell(row, dimNum).getUserObject().get("membnumber")
									+ "]]");
						}
					}
					if (CollectionUtils.isNotEmpty(noPermSet)) {
						addErrorMessage(row, String.format(ResManager.loadKDString("以下维度%1$s%2$s，不能进行操作。","AdjustCheckDimMemberPermSpreadValidator_3", "fi-bcm-formplugin", new Object[0]), noPermSet, getPermMsg()));
						noPermSet.clear();
					}
				}
			});
		}
	}

	/**
	 * In write mode a member fails when the user lacks write permission. Otherwise it fails only
	 * when the permission service reports no permission.
	 */
	private boolean isNoPerm(long dimId, long membId) {
		if (permSign)
			return !PermissionServiceImpl
					.getInstance(getModelId()).hasWritePerm(dimId, membId);
		else
			return PermissionServiceImpl.getInstance(getModelId())
					.hasNoPerm(dimId, membId);
	}

	@Override
	protected String getValidatorKey() {
		return "CheckDimMemberPerm|spread";
	}
	
	private String getPermMsg() {
		// The wording follows permSign, so the message matches the rule that was applied.
		return permSign ? ResManager.loadKDString("无权或者只读","AdjustCheckDimMemberPermSpreadValidator_5", "fi-bcm-formplugin", new Object[0]):ResManager.loadKDString("无权","AdjustCheckDimMemberPermSpreadValidator_4", "fi-bcm-formplugin", new Object[0]);
	}
}
