package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
		BeforeF7SelectListener{
	
	/**
	 * Restores the postman that was put in the page cache under "notFinPostman"; the save keys
	 * (model, year, period, currency, entity, template) all come from it.
	 */
	protected void actionSaveNotFin() {
		ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(getPageCache().get("notFinPostman"));
		saveNotFinReport(pm);
		writeLog(ResManager.loadKDString("保存","AbstractMultiReportPlugin_142",
				"fi-bcm-formplugin",
				new Object[0]), ResManager.loadKDString("非财务信息保存成功","AbstractMultiReportPlugin_150",
						"fi-bcm-formplugin",
						new Object[0]));
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_151", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * A report row can only be saved while it is in WEAVING or BACK status. A missing row means
	 * this is the first save, so a new report entity is created. Every save sets the status back
	 * to WEAVING.
	 */
	private void saveNotFinReport(ReportPostmanByEntity pm) {
		DynamicObject record = queryNonFinReport(pm, false);
		if (record != null && (!ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
				&& !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus")))) {
			getView().showTipNotification(
					ResManager.loadKDString(
							"报表不是编制中或打回状态不允许保存。","AbstractMultiReportPlugin_139",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		boolean isExists= true;
		if(record == null) {
			 isExists = false;
		}
		record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : record;
		record.set("model", pm.getModelPK());
		record.set("fyear", pm.getYearPK());
		record.set("period", pm.getPeriodPK());
		record.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		record.set("entity", pm.getEntityPK(null));
		record.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		record.set("modifier", getUserId());
		record.set("modifytime", getCurrentSysTime());
		Long notFinRecordId = 0L;
		if(!isExists) {
			record.set("creator", getUserId());
			record.set("createtime", getCurrentSysTime());
		}else {
			notFinRecordId = record.getLong("nofin.id");
		}
		// The content row is written first so that its id can be linked through "nofin". An
		// existing report reuses its linked content row, and a new report passes 0, which makes a
		// new content row.
		notFinRecordId = saveNotFinContent(pm,notFinRecordId);
		record.set("nofin",notFinRecordId);
		// The report save and the task status sync share one transaction. Any Throwable rolls both
		// back and is rethrown as a KDBizException that carries only the message.
		try (TXHandle tx = TX.required()) {
			try {
				BusinessDataWriter.save(record.getDataEntityType(), new DynamicObject[] { record });
				MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] { record }, false);
			} catch (Throwable e) {
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
	}

	/**
	 * A notFinRecordId of 0 creates a new content row keyed the same way as the report. Any other
	 * id reloads that row. The text is read from the client view state "notfininfo", the same key
	 * used for the rich-text component.
	 */
	private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
		DynamicObject dot;
		if(notFinRecordId == 0L) {
			dot= BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
			dot.set("model", pm.getModelPK());
			dot.set("year", pm.getYearPK());
			dot.set("period", pm.getPeriodPK());
			dot.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
			dot.set("entity", pm.getEntityPK(null));
			dot.set("template", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		}else {
			dot= BusinessDataServiceHelper.loadSingle(notFinRecordId, "bcm_nofinancialentity");
		}
		IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
		String content = (String) proxy.getViewState("notfininfo");
		dot.set("text", content);
		BusinessDataWriter.save(dot.getDataEntityType(), new DynamicObject[] { dot });
		return dot.getLong("id");
	}
	
	/**
	 * The six filters pick out one report. The currency is normalized through
	 * fixBaseCurrency2MembCurrency so that lookups by base currency match the stored member
	 * currency. The template comes from the first pair, so the postman needs at least one pair.
	 * With isOnlyQueryTextField set, only the lightweight row with id and nofin.text is returned.
	 * Otherwise the full entity is loaded so it can be changed and saved.
	 */
	private DynamicObject queryNonFinReport(ReportPostmanByEntity pm,boolean isOnlyQueryTextField){
		QFilter entFilter = new QFilter("entity.id", "=", pm.getEntityPK(null));
		QFilter currFilter = new QFilter("currency.id", "=",
				fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
		QFilter yearFilter = new QFilter("fyear.id", "=", pm.getYearPK());
		QFilter periodFilter = new QFilter("period.id", "=", pm.getPeriodPK());
		QFilter modelFilter = new QFilter("model.id", "=", pm.getModelPK());
		QFilter templateFilter = new QFilter("template.id", "=", pm.getTemplatePK((Pair) pm.getPairs().get(0)));
		DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,nofin.text", new QFilter[] {
				entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter });
		if(!isOnlyQueryTextField && report != null) {
			report = BusinessDataServiceHelper.loadSingle(report.get("id"), "bcm_reportentity");
		}
		return report;
	}

	public List<ComponentInfo> getNotFinInfoByPostman(ReportPostmanByEntity pm){	
		List<ComponentInfo> components = new ArrayList<ComponentInfo>();
		DynamicObject report = queryNonFinReport(pm, true);
		ComponentInfo component = new ComponentInfo("notfininfo", ResManager.loadKDString("非财务信息",  "AbstractMultiReportPlugin_152", 
				"fi-bcm-formplugin", new Object[] {}), MultiTabReportProcess4TaskPlugin.ComponentType.RICHTXT,
				report == null?"":report.getString("nofin.text"));
		components.add(component);
		return components;
	}

	/**
	 * Range filters from every page, filter and page-property member whose entity matches ctrlKey
	 * are ORed together. dimensionId ends up as the last matching dimension. If nothing matches,
	 * the method returns null and no permission filter is applied.
	 */
	private QFilter getAllMemberByRange(String ctrlKey) {
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		List<FilterDimensionEntry> fes = getTemplateModel().getFilterDimensionEntries();
		QFilter filter = null;
		long dimensionId = 0L;
		Set<Long> periodIds = new HashSet<>(4);
		for (PageDimensionEntry pey : pe) {
			List<Member> lm = pey.getMembers();
			for (Member member : lm) {
				String entity = member.getDataEntityNumber();
				String entity1 = entity;
				// User-defined member trees are keyed per dimension. For example, entity
				// "bcm_userdefinedmembertree" with dimension number "UD1" gives the key
				// "bcm_userdefinedmembertree_ud1".
				if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
					entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
				}
				if (ctrlKey.equals(entity1)) {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					if (dim != null) {
						dimensionId = dim.getId();
						if (filter == null) {
							filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(),
									member.getNumber(), member.getScope(), false, getModelId()).buildFilterByScope();
						} else {
							filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), false, getModelId())
											.buildFilterByScope());
						}
					} else {
						// A member without a dimension makes the user save the template first.
						throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148",
								"fi-bcm-formplugin", new Object[] {}));
					}
				}
			}
			
		}
		for (FilterDimensionEntry fe : fes) {
			List<FilterDimMember> members = fe.getMembers();
			for (FilterDimMember member : members) {
				if(!member.isCustom()) {
					String entity = member.getDataEntityNumber();
					String entity1 = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
					}
					if (ctrlKey.equals(entity1)) {
						kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
						if (dim != null) {
							dimensionId = dim.getId();
							if (filter == null) {
								filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
										member.getId(), member.getNumber(), member.getScope(), false, getModelId())
												.buildFilterByScope();
							} else {
								filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
										member.getId(), member.getNumber(), member.getScope(), false, getModelId())
												.buildFilterByScope());
							}
						} else {
							throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148",
									"fi-bcm-formplugin", new Object[] {}));
						}
					}
				}else {
					kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
					String entity = dim.getMemberEntityNumber();
					String entity1 = entity;
					if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
						entity1 = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
					}
					if (ctrlKey.equals(entity1)) {
						dimensionId = dim.getId();
						MembProperty membPro = member.getMembProperty();
						if (filter == null) {
							filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									member.getId(), member.getNumber(), member.getScope(), true, getModelId())
											.buildFilterByScope();
						} else {
							filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()),
									membPro.getId(), membPro.getNumber(), membPro.getScope(), true, getModelId())
											.buildFilterByScope());
						}
					}
				}
			}
		}
		List<PageDimPropEntry> prop = getTemplateModel().getPagePropEntries();
		for (PageDimPropEntry pey : prop) {
			kd.fi.bcm.business.template.model.Dimension lm = pey.getDimension();
			String entity = lm.getMemberEntityNumber();
			String entity1 = entity;
			if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
				entity1 = (entity + "_" + lm.getNumber()).toLowerCase(Locale.ENGLISH);
			}
			if (ctrlKey.equals(entity1)) {
				dimensionId = lm.getId();
				List<MembProperty> cp = pey.getAllMembProperties();
				for (MembProperty mpy : cp) {
					if (filter == null) {
						filter = new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(lm.getNumber()), mpy.getId(),
								mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope();
					} else {
						filter.or(new MembRangeItem(DimEntityNumEnum.getEntieyNumByNumber(lm.getNumber()), mpy.getId(),
								mpy.getNumber(), mpy.getScope(), true, getModelId()).buildFilterByScope());
					}
				}
			}
		}
		if(dimensionId == 0) return filter;
		String dimNumber = MemberReader.getDimensionNumById(dimensionId);
		QFilter permFilter = PermissionServiceImpl.getInstance(getModelId()).getReadOrWritePermFilter(dimensionId,
				DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id");
		// The permission filter is ANDed onto the range filter, or stands alone when there is no
		// range filter.
		filter = filter != null ? filter.and(permFilter) : permFilter;
		// 期间维：只保留情景中的期间
		if (ctrlKey.equals("bcm_periodmembertree")) {
			Set<Long> pk = getPeriodMemberIds();
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmembertree", "id", new QFilter[] { filter });
			Set<Long> pks = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
			pks.retainAll(pk);

			if (!periodIds.isEmpty() && periodIds.size() > pks.size()) {
				Map<Object, DynamicObject> periodMembers = BusinessDataServiceHelper
						.loadFromCache(periodIds.toArray(), "bcm_periodmembertree");

				Set<Long> allParent = new HashSet<>();
				for (Long id : pks) {
					allParent = getAllParent(periodMembers, id, allParent);
				}
				pks.addAll(allParent);
			}
			// The result replaces the whole filter with an id list. An empty pks therefore matches
			// no period.
			filter = new QFilter("id", "in", pks);
		}
		return filter;
	}

	/**
	 * Adds id and then walks parent.id upward. The walk stops at parent 0 or at a member missing
	 * from the map. The same set is filled and returned along the way.
	 */
	private Set<Long> getAllParent(Map<Object, DynamicObject> periodMembers, Long id, Set<Long> allParent) {
		DynamicObject period = periodMembers.get(id);
		if (period != null) {
			allParent.add(period.getLong("id"));
			if (period.getLong("parent.id") != 0L) {
				Set<Long> all = getAllParent(periodMembers, period.getLong("parent.id"), allParent);
				allParent.addAll(all);
			} 
		}
		return allParent;
	}

	protected Set<Long> getPeriodMemberIds() {
		Set<Long> pk = new HashSet<>();
		DynamicObjectCollection col = null;
		// Any exception here, including the "select a scenario" one, falls back to the scenario id
		// from the current report parameters.
		try {
			Object obj = this.getModel().getValue("bcm_scenemembertree");
			if (obj == null) {
				throw new KDBizException(ResManager.loadKDString("请选择情景!", "AbstractMultiReportPlugin_149",
						"fi-bcm-formplugin", new Object[] {}));
			}
			col = (DynamicObjectCollection) ((DynamicObject) obj).get("sceneperiod");
		} catch (Exception e) {
			Long id = LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
			col = (DynamicObjectCollection) BusinessDataServiceHelper.loadSingle("bcm_scenemembertree",
					"id,sceneperiod", new QFBuilder("id", "=", id).toArray()).get("sceneperiod");
		}
		col.forEach(e -> pk.add(e.getDynamicObject("fbasedataid").getLong("id")));
		QFilter qFilter = new QFilter("id", "in", pk);
		DynamicObjectCollection coll = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear",
				qFilter.toArray());
		String year = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
		if (StringUtils.isNotEmpty(year)) {
			// Adjustment periods are kept only when their useyear contains the current year
			// number.
			coll.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(year));
		}
		// If the year filter removes every period, pk keeps the unfiltered scenario periods.
		if (!coll.isEmpty()) {
			pk.clear();
			coll.forEach(e -> pk.add(e.getLong("id")));
		}
		return pk;
	}

	private String getDimName(String ctrlKey) {
		String simp = null;
		if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
			// 如果是自定义成员控件，去掉无用前缀，后缀为维度的number
			simp = ctrlKey.substring(26);
			ctrlKey = "bcm_userdefinedmembertree";
		}
		// 页面维
		List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();
		for (PageDimensionEntry pey : pe) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				} else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}
		// 页面属性
		List<PageDimPropEntry> pageprop = getTemplateModel().getPagePropEntries();
		for (PageDimPropEntry pey : pageprop) {
			if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
				if (simp == null) {
					return pey.getDimension().getName();
				} else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
					return pey.getDimension().getName();
				}
			}
		}
		// Only page dimensions and page properties are searched. A control key that matches
		// neither returns null.
		return null;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		super.hyperLinkClick(evt);
	}

}
