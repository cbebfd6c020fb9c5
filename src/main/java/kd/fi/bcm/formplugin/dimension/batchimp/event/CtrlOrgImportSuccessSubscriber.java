/*
 * Sets the ctrlorg property of imported members once the control organization they depend on
 * finishes importing. addDependCtrlOrgListener records on the current thread which member waits on
 * which control organization number. When an ImportFinishEvent with that number arrives, each
 * waiting member and its share members get the control organization record and are saved in one
 * batch; on failure, a FailLogEvent is posted for the waiting row instead. Registration, the event
 * and clearDependListeners must run on the same thread because followers are held in a
 * ThreadLocal.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

import org.apache.commons.lang3.StringUtils;

/**
 * 控制组织导入 若控制组织导入成功则更新控制组织属性
 *
 */
public class CtrlOrgImportSuccessSubscriber implements IEventSubscriber {

	protected final static Log LOG = LogFactory.getLog(CtrlOrgImportSuccessSubscriber.class);

	private static class MemberFollower { // 成员关注者

		private Long memberId;// 本成员id
		private String ctrlOrgNumber;// 关注的控制成员number
		private ImportBillData billData;

		public MemberFollower(Long memberId, String ctrlOrgNumber, ImportBillData billData) {
			super();
			this.memberId = memberId;
			this.ctrlOrgNumber = ctrlOrgNumber;
			this.billData = billData;
		}

		public Long getMemberId() {
			return memberId;
		}

		public String getCtrlOrgNumber() {
			return ctrlOrgNumber;
		}

		public ImportBillData getBillData() {
			return billData;
		}
	}

	// 每个线程保存关注控制组织的成员
	private static ThreadLocal<List<MemberFollower>> ctrlOrgInfos = new ThreadLocal<List<MemberFollower>>() ;
	// 添加本组织及其依赖的组织的number
	public static void addDependCtrlOrgListener(long curMemberId, String ctrlOrgNumber, ImportBillData billData) {
		if (Objects.isNull(ctrlOrgInfos.get())) {
			ctrlOrgInfos.set(new ArrayList<>(10));
		}
		// Duplicates are not merged; each registration is processed on its own when the event
		// arrives.
		ctrlOrgInfos.get().add(new MemberFollower(curMemberId, ctrlOrgNumber, billData));
	}
	// 导入结束时清除本线程的关注者
	public static void clearDependListeners() {
		ctrlOrgInfos.remove();
	}

	@Subscribe
	public void handle(ImportFinishEvent event) {
		if (Objects.isNull(event)) {
			LOG.error("handle null event");
			return;
		}
		// 获取关注本组织的成员
		if (Objects.nonNull(ctrlOrgInfos.get()) && !ctrlOrgInfos.get().isEmpty()) {
			ctrlOrgInfos.get().stream()
					.filter(x -> StringUtils.equals(x.getCtrlOrgNumber(), event.getMemberNumber()))
					.forEach(x -> {
						// Only a SUCCESS event writes ctrlorg, and the control organization is
						// read by number as its non-share record.
						if (ImportFinishEvent.ImportStatus.SUCCESS == event.getStatus()) {
							// 获取【控制组织】的数据库实体记录
							DynamicObject ctrlOrgDy = PersistProxy.instance.getNonShareMember(event.getMemberNumber(),
									true).get();
							// 获取【成员】的数据库实体记录
							DynamicObject orgDy = PersistProxy.instance.getById(x.getMemberId(), false);
							// 将控制组织的数据库实体记录设置到成员属性中
							orgDy.set("ctrlorg", ctrlOrgDy);
							// 查询映射的组织的数据库实体记录
							List<DynamicObject> shareMembers = PersistProxy.instance
									.listShareMembers(ImportHelper.getNumber(orgDy));
							// 循环将控制组织的数据库实体记录设置到映射组织
							shareMembers.forEach(s -> s.set("ctrlorg", ctrlOrgDy));
							// The member goes first, followed by its share members, so all copies
							// of the number are saved together with the same ctrlorg.
							List<DynamicObject> allMembers = new ArrayList<>(shareMembers.size() + 1);
							allMembers.add(orgDy);
							allMembers.addAll(shareMembers);
							// 批量保存
							PersistProxy.instance.batchSaveOrUpdate(allMembers);
							LOG.info("handle event success, update depend ctrol orgnization. Event: " + event.toString());
						} else {
							// Any other status leaves ctrlorg untouched and logs a failure on the
							// waiting member's import row.
							ImportEventHelper.sendLogEvent(new FailLogEvent(x.getBillData(), ImportMsgUtils.dependCtrlOrgFail()));
						}
					});
			// Removing handled followers makes a repeated event for the same number a no-op.
			ctrlOrgInfos.get().removeIf(x -> StringUtils.equals(x.getCtrlOrgNumber(), event.getMemberNumber()));
		}
	}
	
}
