/*
 * Links imported members to an associated storage member once that associated member finishes
 * importing. During import, addDependCtrlOrgListener records on the current thread which member
 * waits on which associated number, together with its import row. When an ImportFinishEvent for
 * that number arrives, handle either sets assostoremem on the waiting member and all its share
 * members, or posts a FailLogEvent against the waiting row. The associated member is picked from
 * the waiting member's children by number, leaf flag and storage type, and for account and
 * user-defined trees also by a compatible datatype. Followers live in a ThreadLocal, so
 * registration and the finish event must happen on the same thread.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

import org.apache.commons.lang3.StringUtils;

/**
 * 关联成员导入 若被关联成员导入成功则更新本成员的关联存储成员属性
 */
public class AssoImportSuccessSubscriber implements IEventSubscriber {

	protected final static Log LOG = LogFactory.getLog(AssoImportSuccessSubscriber.class);

	private static class MemberFollower { // 成员关注者

		private Long memberId;// 本成员id
		private String assoNumber;// 关注的关联成员number
		/**
		 * Import row of the waiting member, used only to place a failure message on the right row.
		 */
		private ImportBillData billData;

		public MemberFollower(Long memberId, String assoNumber, ImportBillData billData) {
			super();
			this.memberId = memberId;
			this.assoNumber = assoNumber;
			this.billData = billData;
		}

		public Long getMemberId() {
			return memberId;
		}

		public String getAssoNumber() {
			return assoNumber;
		}

		public ImportBillData getBillData() {
			return billData;
		}
	}

	/**
	 * Cleared per matched number, and whole by clearDependListeners when the import ends, so entries
	 * whose associated member never posts a finish event do not outlive the import.
	 */
	private static ThreadLocal<List<MemberFollower>> assoInfos = new ThreadLocal<List<MemberFollower>>() ;
	// 添加本成员及其关联成员的number
	public static void addDependCtrlOrgListener(long curMemberId, String assoNumber, ImportBillData billData) {
		// Lazily creates this thread's follower list; registrations are not merged, so registering
		// the same pair twice processes it twice.
		if (Objects.isNull(assoInfos.get())) {
			assoInfos.set(new ArrayList<>(10));
		}
		assoInfos.get().add(new MemberFollower(curMemberId, assoNumber, billData));
	}
	// 导入结束时清除本线程的关注者
	public static void clearDependListeners() {
		// Drops the whole list for this thread instead of emptying it, so the next registration
		// starts with a new list.
		assoInfos.remove();
	}

	/**
	 * Guava's EventBus calls this on the posting thread for every ImportFinishEvent, so it sees
	 * the follower list of the thread that sent the event.
	 */
	@Subscribe
	public void handle(ImportFinishEvent event) {
		if (Objects.isNull(event)) {
			LOG.error("handle null event");
			return;
		}
		// 获取关注本成员的成员
		if (Objects.nonNull(assoInfos.get()) && !assoInfos.get().isEmpty()) {
			// Every follower waiting on the finished number is handled, so two members that depend
			// on the same associated number are both updated or both get a failure log.
			assoInfos.get().stream()
					.filter(x -> StringUtils.equals(x.getAssoNumber(), event.getMemberNumber()))
					.forEach(x -> {
						if (ImportFinishEvent.ImportStatus.SUCCESS == event.getStatus()) {
							DynamicObject member = PersistProxy.instance.getById(x.getMemberId(), false);
							Long memberId = x.getMemberId();
							String assoMember = event.getMemberNumber();
							// A null result means no child qualifies; then nothing is saved and no
							// failure is logged for this follower.
							DynamicObject dy = filterAssoMember(memberId, assoMember, member);
							if (dy != null) {
								member.set("assostoremem", dy);
								List<DynamicObject> shareMembers = PersistProxy.instance
										.listShareMembers(ImportHelper.getNumber(member));
								// Share members of the same number get the same associated member
								// and are saved in one batch with the member itself, so all copies
								// stay consistent.
								shareMembers.forEach(s -> s.set("assostoremem", dy));
								List<DynamicObject> allMembers = new ArrayList<>(shareMembers.size() + 1);
								allMembers.add(member);
								allMembers.addAll(shareMembers);
								PersistProxy.instance.batchSaveOrUpdate(allMembers);
								LOG.info("handle event success, update depend assostoremem. Event: " + event);
							}
						} else {
							// Any status other than SUCCESS ends the dependency with a failure
							// message on the waiting member's row, and nothing is updated.
							ImportEventHelper.sendLogEvent(new FailLogEvent(x.getBillData(), ImportMsgUtils.dependCtrlOrgFail()));
						}
					});
			// Matched followers are removed after processing, so a second finish event for the
			// same number does nothing; unmatched ones stay until clearDependListeners.
			assoInfos.get().removeIf(x -> StringUtils.equals(x.getAssoNumber(), event.getMemberNumber()));
		}
	}
	// 在本成员的子节点中查找匹配的关联成员
	private DynamicObject filterAssoMember(Long memberId, String assoMember, DynamicObject member) {
		// Candidates come only from the children that PersistProxy lists for the waiting member; a
		// child passes when its number equals the finished number, it is a leaf and its storage
		// type is neither LABEL nor DYNAMIC.
		List<DynamicObject> dynamicObjects = PersistProxy.instance.listChildMembers(memberId);
		List<DynamicObject> assoDys = dynamicObjects.stream()
				.filter(y -> assoMember.equals(y.getString("number")))
				.filter(y -> y.getBoolean("isleaf"))
				.filter(y -> !StorageTypeEnum.LABEL.getOIndex().equals(y.getString("storagetype")))
				.filter(y -> !StorageTypeEnum.DYNAMIC.getOIndex().equals(y.getString("storagetype")))
				.collect(Collectors.toList());
		if (assoDys.size() == 0) {
			return null;
		}

		DynamicObject dynamicObject = null;
		// The entity type of the first candidate decides the rule for all of them; trees other
		// than account and user-defined simply take the first candidate in list order.
		String entityName = assoDys.get(0).getDynamicObjectType().getName();
		// 科目、自定义成员需按数据类型匹配
		if ("bcm_accountmembertree".equals(entityName)
				|| "bcm_userdefinedmembertree".equals(entityName)) {
			dynamicObject = filterDatatypeOfMem(assoDys, member);
		} else if (assoDys.size() > 0){
			dynamicObject = assoDys.get(0);
		}
		return dynamicObject;
	}
	// 过滤datatype一致的子节点
	private DynamicObject filterDatatypeOfMem(List<DynamicObject> assoMems, DynamicObject member) {
		// Returns the first candidate whose datatype fits the member's: "0" and "1" count as
		// matching each other, and other values must be equal. Example: member "6" whose enum item
		// has datatype "1" and candidate "0" gives a match; member "2" and candidate "3" gives
		// none, and the loop moves on.
		String datatype = member.getString("datatype");
		for (DynamicObject assoMem : assoMems) {
			String assoMemDt = assoMem.getString("datatype");
			if ("6".equals(assoMemDt) || "6".equals(datatype)) {
				String enumName = assoMem.getString("enumitem.name");
				Map<Object, DynamicObject> enumDts = queryAllEnumOfDim();
				if ("6".equals(assoMemDt)) {
					// 获取关联成员的枚举项类型
					Optional<DynamicObject> enumitem =
							enumDts.values()
									.stream()
									.filter(y -> enumName.equals(y.getString("name")))
									.findFirst();
					// If no enum item has that name, the candidate keeps "6" and can then match
					// only a member whose datatype also stays "6".
					if (enumitem.isPresent()) {
						assoMemDt = enumitem.get().getString("datatype");
					}
				}
				if ("6".equals(datatype)) {
					// 获取导入成员的枚举项类型
					long enumItemId = member.getLong("enumitem");
					Optional<DynamicObject> enumitem =
							enumDts.values()
									.stream()
									.filter(y -> enumItemId == y.getLong("id"))
									.findFirst();
					if (enumitem.isPresent()) {
						// Overwrites the member's datatype for the rest of the loop, so later
						// candidates compare against the resolved value and the member side is
						// looked up only once.
						datatype = enumitem.get().getString("datatype");
					}
				}
			}
			if (("0".equals(datatype)
					|| "1".equals(datatype))
					&& ("0".equals(assoMemDt)
					|| "1".equals(assoMemDt))) {
				return assoMem;
			} else if (datatype.equals(assoMemDt)) {
				return assoMem;
			}
		}
		return null;
	}
	// 查询当前维度所有枚举的datatype
	private Map<Object, DynamicObject> queryAllEnumOfDim() {
		// Reads the dimension and model from ImportContextHolder and turns their numbers into ids.
		// It then loads every bcm_enumitem of that model and dimension with id, name and datatype,
		// keyed by id.
		String dimNum = ImportContextHolder.getImportContext().getImportDimension().getString("number");
		String modelNum = ImportContextHolder.getImportContext().getImportModel().getString("number");
		Long modelId = MemberReader.findModelIdByNum(modelNum);
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
		QFilter qf = new QFilter("model", "=", modelId);
		qf.and("dimension", "=", dimensionId);
		return BusinessDataServiceHelper.loadFromCache("bcm_enumitem", "id, name, datatype", qf.toArray());
	}
}
