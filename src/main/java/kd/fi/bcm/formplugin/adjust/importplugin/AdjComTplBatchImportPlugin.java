/*
 * Turns batch import rows into adjustment paper templates and checks each row first.
 * validateBillData checks one row and returns the first error message it finds, or an empty
 * Optional when the row passes. getDbOld finds an existing template by model, number and
 * adjustment template type. buildInsertDynamicObject and buildUpdateDynamicObject both fill the
 * template through initTmplData, which writes the common-dimension entries, the in-grid dimension
 * entries, the effective periods and a serialized SpreadManager. The scenario rows go to a
 * separate bcm_tmplscenario entity and are linked by the template's group id. initTmplData
 * resolves catalog, currency and members without null checks, so it depends on the lookups that
 * validateBillData has already confirmed.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateStatusEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.importhelper.AbsCommonImport;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 通用分录导入插件
 *
 */
public class AdjComTplBatchImportPlugin extends AbsCommonImport {

	/**
	 * Field keys offered as import key fields; getDefaultKeyFields joins them into "model,number",
	 * the same pair that getDbOld uses to find an existing record.
	 */
	public final static String DEFAULT_SELECTED_FIELD_MODEL = "model";
	public final static String DEFAULT_SELECTED_FIELD_NUMBER = "number";
	/**
	 * 通用维忽略成员,在行列维中填写
	 */
	private final static Set<String> IGNORE_DIM = Sets.newHashSet("Entity", "Scenario", "Year", "Period");
	/**
	 * 我方组织忽略成员，在通用维中填写
	 */
	private final static Set<String> MY_COMPANY_IGNORE_MEMBER = Sets.newHashSet(SystemVarsEnum.PR_NONE.getNumber(), SystemVarsEnum.CURRENT.getNumber(), SystemVarsEnum.MC_INV_UNIT.getNumber(), SystemVarsEnum.MC_SUB_UNIT.getNumber());

	/**
	 * Offers exactly two selectable key fields, model and template number, each with a localized
	 * label.
	 */
	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		return Lists.newArrayList(
				new ComboItem(ResManager.getLocaleString("体系", "AdjComTplBatchImportPlugin_2", "fi-bcm-formplugin"), DEFAULT_SELECTED_FIELD_MODEL),
				new ComboItem(ResManager.getLocaleString("模板编码", "AdjComTplBatchImportPlugin_1", "fi-bcm-formplugin"), DEFAULT_SELECTED_FIELD_NUMBER));
	}

	/**
	 * Produces "model,number". If this changes, getDbOld must change with it, because that method
	 * identifies a record by these two fields plus the adjustment template type.
	 */
	@Override
	public String getDefaultKeyFields() {
		return DEFAULT_SELECTED_FIELD_MODEL + "," + DEFAULT_SELECTED_FIELD_NUMBER;
	}

	/**
	 * Returns the single UI key "keyfields" as the list of locked controls, so the default key
	 * field choice stays fixed.
	 */
	public List<String> getDefaultLockUIs() {
		return Lists.newArrayList("keyfields");
	}

	/**
	 * Runs its checks in a fixed order and returns at the first failure. Later checks reuse values
	 * resolved earlier, such as modelNumber, modelId and catalogDyn, so reordering them can cause
	 * lookups with unresolved values.
	 */
	@Override
	protected Optional<String> validateBillData(ImportBillData bill) {
		// 体系--关键字段
		String modelShowNumber = ImportHelper.getImportBillProp(bill, "model.shownumber").toString();
		// Starts as null. A lookup that throws and a lookup that returns empty both produce the
		// same "model not found" message.
		String modelNumber = null;
		try {
			modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		} catch (Exception e) {
			return Optional.of(String.format(ResManager.loadKDString("系统中不存在导入编码为【%s】的体系。", "AdjComTplBatchImportPlugin_3", "fi-bcm-formplugin"), modelShowNumber));
		}
		if (StringUtils.isEmpty(modelNumber)) {
			return Optional.of(String.format(ResManager.loadKDString("系统中不存在导入编码为【%s】的体系。", "AdjComTplBatchImportPlugin_3", "fi-bcm-formplugin"), modelShowNumber));
		}
		// Every later check is scoped to this model id, including duplicates, catalogs,
		// permissions, dimensions and effective years.
		Long modelId = MemberReader.findModelIdByNum(modelNumber);

		// 模板编码--关键字段
		String number = ImportHelper.getImportBillProp(bill, "number").toString();

		// BCMNumberRule enforces the allowed character set and the rules for leading characters
		// and dots described in the message.
		if (!BCMNumberRule.checkNumber(number)) {
			String msg = ResManager
					.loadKDString(
							"模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
							"AdjustPaperTemplatePlugin_6", "fi-bcm-formplugin");
			return Optional.of(msg);
		}
		// Lengths are counted in Java chars. A 51-character number fails, and a null value passes
		// because checkMaxLength treats null as within the limit.
		if (!checkMaxLength(number, 50)) {
			return Optional
					.of(ResManager.loadKDString("“模板编码”输入长度超出限定范围[0,50]。", "AdjComTplBatchImportPlugin_16", "fi-bcm-formplugin"));
		}
		// Only the zh_CN name is length-checked; other locales of the name map are not measured
		// here.
		if (!checkMaxLength(ImportHelper.getImportBillProp(bill, "name.zh_CN").toString(),
				255)) {
			return Optional
					.of(ResManager.loadKDString("“模板名称”输入长度超出限定范围[0,255]。", "AdjComTplBatchImportPlugin_17", "fi-bcm-formplugin"));
		}
		if (!checkMaxLength(ImportHelper.getImportBillProp(bill, "desc").toString(),
				2000)) {
			return Optional.of(ResManager.loadKDString("“说明”输入长度超出限定范围[0,2000]。", "AdjComTplBatchImportPlugin_21", "fi-bcm-formplugin"));
		}

		// Two-stage check: the name must first map to a BusinessTypeEnum, and then checkBisType
		// must confirm that this model offers that type.
		String bussnesstype = ImportHelper.getImportBillProp(bill, "bussnesstype").toString();
		BusinessTypeEnum bisTypeEnum = BusinessTypeEnum.searchByName(bussnesstype);
		if (bisTypeEnum == null) {
			return Optional.of(String.format(ResManager.loadKDString("系统中找不到业务类型编码为“%s”的数据。", "AdjComTplBatchImportPlugin_26", "fi-bcm-formplugin"), bussnesstype));
		}

		if (!checkBisType(modelId, bussnesstype)) {
			return Optional.of(String.format(ResManager.loadKDString("当前体系不支持名称为“%s”的业务类型。", "AdjComTplBatchImportPlugin_18", "fi-bcm-formplugin"), bisTypeEnum.getText()));
		}

		// Only the NEW import type rejects an existing model and number pair for adjustment
		// templates; other import types go on to getDbOld and update the existing record.
		ImportOperateType importType = ImportHelper.getImportType(ctx);
		if (ImportOperateType.NEW == importType) {
			// 新增校验编码不能重复
			boolean exists = QueryServiceHelper.exists("bcm_papertemplate", new QFilter[] { new QFilter("model", "=", modelId),
					new QFilter("number", "=", number),
					new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype())});
			if (exists) {
				return Optional
						.of(String.format(ResManager.loadKDString("体系[%1$s]中已存在编码为[%2$s]的通用分录模板。", "AdjComTplBatchImportPlugin_8", "fi-bcm-formplugin"), modelShowNumber,
								number));
			}
		}

		// 执行顺序
		String executeorder = ImportHelper.getImportBillProp(bill, "executeorder").toString();
		// Execute order is optional. When it is filled, it must be a number in the range (0,
		// 99999]. "0" fails because ZERO.compareTo(0) is 0, "100000" fails the upper bound,
		// "99999" passes, and "1.5" also passes because it is creatable and within range.
		if (!StringUtils.isBlank(executeorder)) {
			if (!NumberUtils.isCreatable(executeorder) || new BigDecimal(99999).compareTo(new BigDecimal(executeorder)) < 0
					|| BigDecimal.ZERO.compareTo(new BigDecimal(executeorder)) >= 0) {
				return Optional.of(ResManager.loadKDString("模板的执行顺序只能填写1-99999。", "AdjComTplBatchImportPlugin_9", "fi-bcm-formplugin"));
			}
		}

		// 模板分类
		String catalogNum = ImportHelper.getImportBillProp(bill, "templatecatalog.number").toString();
		// The lookup is memoized per thread by getCatalogDyn. A null result means no catalog with
		// this number exists in the model.
		DynamicObject catalogDyn = getCatalogDyn(modelId, catalogNum);
		if (catalogDyn == null) {
			return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为【%s】的模板分类。", "AdjComTplBatchImportPlugin_4", "fi-bcm-formplugin"), catalogNum));
		}
		// 分录分类
		if (TemplateCatalogEnum.PRTADJUST == PaperTemplateService.getCatalogEnumByLongnumber(catalogDyn.getString("longnumber"))) {
			String adjustCatalogNum = ImportHelper.getImportBillProp(bill, "adjustcatalog.number").toString();
			// The adjustment catalog is optional: a blank number skips the lookup, and
			// initTmplData then leaves the field unset.
			if (StringUtils.isNotEmpty(adjustCatalogNum)) {
				DynamicObject adjcatalogDyn = AdjustCatalogUtil.getAdjustCatalogDyn(modelId, adjustCatalogNum);
				if (adjcatalogDyn == null) {
					return Optional.of(String
							.format(ResManager.loadKDString("分录分类编码无权或不存在。", "CheckTmplBatchImportPlugin_63", "fi-bcm-formplugin"), catalogNum));
				}
			}
			// 模板分类 分录模板
			if (!PermissionServiceImpl.getInstance(modelId).isAdmin()) {
				ArrayListMultimap<String, Long> catalogPerm = PermClassEntityHelper
						.getPermissionMapBatch("bcm_papertemplatecatalog", String.valueOf(modelId), String.valueOf(RequestContext.get().getCurrUserId()), Lists.newArrayList(catalogDyn.getLong("id")));
				if (!CollectionUtils.isEmpty(catalogPerm.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue())) || !CollectionUtils.isEmpty(catalogPerm.get(PermClassEntityHelper.PermClassEnum.READONLY.getValue()))) {
					return Optional
							.of(String.format(ResManager.loadKDString("编码为【%s】的模板分类没有读写权限。", "AdjComTplBatchImportPlugin_32", "fi-bcm-formplugin"), catalogNum));
				}
			}

			String bisType = ImportHelper.getImportBillProp(bill, "bussnesstype").toString();
			BusinessTypeEnum bisTypeEunm = BusinessTypeEnum.searchByName(bisType);
			if (bisTypeEunm == null) {
				return Optional.of(String.format(ResManager.loadKDString("没有找到编码为【%s】的业务类型。", "AdjComTplBatchImportPlugin_35", "fi-bcm-formplugin"), bisType));
			}

			// The process number of the business type decides whether multi-currency is allowed.
			// initTmplData also uses it to override the Process and Currency members.
			String processNumber = bisTypeEunm.getProcessNumber();
			// 多币别只有关联业务才支持
			Object multiplecurrency = ImportHelper.getImportBillProp(bill, "multiplecurrency");
			String cvtbeforecurrency = ImportHelper.getImportBillProp(bill, "cvtbeforecurrency").toString();
			// A multi-currency row must meet four conditions: its process is a related process,
			// the input currency is not blank, the currency is not a generic code such as EC, DC,
			// PC or OC, and the currency exists in the model.
			if ("1".equals(multiplecurrency)) {
				if (!OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
					return Optional.of(String.format(ResManager.loadKDString("业务类型【%s】不支持多币别。", "AdjComTplBatchImportPlugin_30", "fi-bcm-formplugin"), bisTypeEunm.getText()));
				}
				if (StringUtils.isBlank(cvtbeforecurrency)) {
					return Optional.of(ResManager.loadKDString("多币别的分录，“输入币”不能空。", "AdjComTplBatchImportPlugin_19", "fi-bcm-formplugin"));
				}
				if ("EC".equalsIgnoreCase(cvtbeforecurrency)
						|| "DC".equalsIgnoreCase(cvtbeforecurrency)
						|| "PC".equalsIgnoreCase(cvtbeforecurrency)
						|| "OC".equalsIgnoreCase(cvtbeforecurrency)) {
					return Optional.of(ResManager.loadKDString("“输入币”请填写具体的币别。", "AdjComTplBatchImportPlugin_20", "fi-bcm-formplugin"));
				}
				IDNumberTreeNode currency = MemberReader.findCurrencyMemberByNum(modelNumber, cvtbeforecurrency);
				if (IDNumberTreeNode.NotFoundTreeNode == currency) {
					return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为[%s]的币别。", "AdjComTplBatchImportPlugin_10", "fi-bcm-formplugin"), cvtbeforecurrency));
				}
			}

			// 适用情景 - 检查成员是否存在
			JSONArray sceneArray = bill.getData().getJSONArray("tmplscenario");
			List<Map<String, Object>> sceneList = new ArrayList<>(16);
			if (sceneArray != null && !sceneArray.isEmpty()) {
				for (int i = 0; i < sceneArray.size(); i++) {
					JSONObject scene = sceneArray.getJSONObject(i);
					String sceneNum = scene.getJSONObject("scenario").getString("number");
					IDNumberTreeNode sceneNode = MemberReader.findMemberByNumber(modelNumber, PresetConstant.SCENE_DIM, sceneNum);
					if (IDNumberTreeNode.NotFoundTreeNode == sceneNode) {
						return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为[%s]的情景。", "AdjComTplBatchImportPlugin_5", "fi-bcm-formplugin"), sceneNum));
					}
					Map<String, Object> item = new HashMap<>(16);
					item.put("id", sceneNode.getId());
					item.put("number", sceneNode.getNumber());
					item.put("scope", scene.getString("scope"));
					item.put("isleaf", sceneNode.isLeaf());
					item.put("isexcept", scene.getString("isexcept"));
					sceneList.add(item);
				}
				if (!PaperTemplateHelper.checkEffectiveScenario(modelId, sceneList)) {
					return Optional.of(ResManager.loadKDString("适用情景解析后为空，请检查配置。", "AdjComTplBatchImportPlugin_28", "fi-bcm-formplugin"));
				}
			}

			// 分录通用维
			Multimap<String, String> dimMembers = HashMultimap.create();
			// requestDimMap starts with every model dimension except IGNORE_DIM. Each dimension
			// found in the common or grid entries is removed, so any dimension left over is
			// missing from the template. allDimCountMap counts how often each dimension appears
			// across both lists in order to detect duplicates.
			Map<String, String> requestDimMap = getRequestDim(modelId);
			Map<String, Integer> allDimCountMap = new HashMap<>(16);
			JSONArray commembentry = bill.getData().getJSONArray("commembentry");
			boolean isExistProcess = false;
			if (commembentry != null && !commembentry.isEmpty()) {
				for (int i = 0; i < commembentry.size(); i++) {
					JSONObject item = commembentry.getJSONObject(i);
					String dimNum = item.getJSONObject("comdimension").getString("number");
					// Entity, Scenario, Year and Period are neither validated nor counted here.
					// initTmplData writes Scenario, Year and Period itself as fixed rows 1 to 3,
					// and Entity as the first grid column.
					if (IGNORE_DIM.contains(dimNum)) {
						continue;
					}
					// Account must be a grid dimension; it is rejected as a common dimension.
					if ("Account".equalsIgnoreCase(dimNum)) {
						return Optional.of(ResManager.loadKDString("“科目”不允许填写在通用维。", "AdjComTplBatchImportPlugin_22", "fi-bcm-formplugin"));

					}
					// A Process common dimension is required. Its imported member is replaced with
					// the process number of the business type in initTmplData.
					if ("Process".equalsIgnoreCase(dimNum)) {
						isExistProcess = true;
					}
					String memberNum = item.getString("commembnumber");
					// 成员不填写，也不校验是否存在
					if (!StringUtils.isBlank(memberNum)) {
						Optional<String> msg = checkExistMember(modelNumber, dimNum, memberNum);
						if (msg.isPresent()) {
							return msg;
						}
						dimMembers.put(dimNum, memberNum);
					}
					allDimCountMap.put(dimNum, allDimCountMap.getOrDefault(dimNum, 0) + 1);
					requestDimMap.remove(dimNum);
				}
			}
			if (!isExistProcess) {
				return Optional.of(ResManager.loadKDString("通用维必须要有“过程”维度。", "AdjComTplBatchImportPlugin_23", "fi-bcm-formplugin"));
			}

			// 表格内维度
			List<Dimension> spreadDimList = new ArrayList<>(16);
			JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
			if (spreadmembentry != null && spreadmembentry.size() > 0) {
				for (int i = 0; i < spreadmembentry.size(); i++) {
					// Each grid dimension must exist in the model. Entity is counted, but it is
					// kept out of spreadDimList because the grid always has a fixed Entity column.
					String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
					Dimension dim = getDimension(modelId, dimNum);
					if (dim == null) {
						return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为[%s]的维度。", "AdjComTplBatchImportPlugin_6", "fi-bcm-formplugin"), dimNum));
					}
					allDimCountMap.put(dimNum, allDimCountMap.getOrDefault(dimNum, 0) + 1);
					if (!"Entity".equalsIgnoreCase(dimNum)) {
						spreadDimList.add(dim);
					}
					requestDimMap.remove(dimNum);
				}
			}
			// 通用维+表格内维 必须包含体系的所有维度
			if (!CollectionUtils.isEmpty(requestDimMap)) {
				return Optional.of(String.format(
						ResManager.loadKDString("通用维或者表格内维度都没有包含%s维度，请检查数据。", "AdjComTplBatchImportPlugin_27", "fi-bcm-formplugin"),
						requestDimMap.values()));
			}

			// 通用维 与 行列维不能同时存在相同的维度
			Set<String> duplicateDim = allDimCountMap.entrySet().stream().filter(kv -> kv.getValue() > 1).map(Map.Entry::getKey).collect(Collectors.toSet());
			if (!CollectionUtils.isEmpty(duplicateDim)) {
				return Optional.of(String.format(
						ResManager.loadKDString("同一维度%s不能同时存在于通用维与行列维。", "AdjComTplBatchImportPlugin_29", "fi-bcm-formplugin"),
						duplicateDim));
			}

			// 表格数据 1. 模板体系对应的维度和成员 2. 分组号：格式； 3. 借贷方应该是一个有值
			JSONArray dataArray = bill.getData().getJSONArray("data");
			// Each grid data row is checked in turn: the group number format, the member of each
			// grid dimension, and exactly one filled debit or credit.
			if (dataArray != null && !dataArray.isEmpty()) {
				for (int i = 0; i < dataArray.size(); i++) {
					JSONObject item = dataArray.getJSONObject(i);
					// 分组号格式
					String groupNum = item.getString("groupnum");
					// A group number must be at most six digits. "12" passes, while "1234567" and
					// "1a" fail; a blank value is accepted.
					if (!StringUtils.isBlank(groupNum) && !groupNum.matches("^[0-9]{0,6}$")) {
						return Optional.of(String.format(
								ResManager.loadKDString(
										"“分组号”【%s】不符合要求，请按照正确格式；长度不超过6位的数值；如：1,2,3,4,5..。",
										"AdjComTplBatchImportPlugin_36", "fi-bcm-formplugin"),
								groupNum));
					}
					// 多份模板主表的key就是镜像字段的小写
					for (Dimension dim : spreadDimList) {
						// The JSON key for a grid dimension is its fieldmapped value, or its
						// number when fieldmapped is blank, lower-cased with the ENGLISH locale.
						// For example, Currency with no fieldmapped is read from "currency".
						// createSpreadManager uses the same key.
						String fieldKey = (StringUtils.isBlank(dim.getFieldmapped()) ? dim.getNumber() : dim.getFieldmapped()).toLowerCase(Locale.ENGLISH);
						JSONObject dimObj = item.getJSONObject(fieldKey);
						if (dimObj == null) {
							continue;
						}
						if (IGNORE_DIM.contains(dim.getNumber())) {
							continue;
						}
						String memberNum = dimObj.getString("number");
						// The MyCompany dimension may not use the preset members for none,
						// current, investing unit or subsidiary unit in a grid row.
						if (PresetConstant.MYCOMPANY_DIM.equalsIgnoreCase(dim.getNumber()) && MY_COMPANY_IGNORE_MEMBER.contains(memberNum)) {
							return Optional.of(String
									.format(ResManager.loadKDString("我方组织填的成员【%s】不符合分录的要求。", "AdjComTplBatchImportPlugin_31", "fi-bcm-formplugin"),
											memberNum));
						}
						// A member that exists is collected per dimension, so the permission check
						// after the loop covers both common and grid members.
						Optional<String> msg = checkExistMember(modelNumber, dim.getNumber(), memberNum);
						if (msg.isPresent()) {
							return msg;
						}
						if (!StringUtils.isBlank(memberNum)) {
							dimMembers.put(dim.getNumber(), memberNum);
						}
					}

					// 借贷
					if ("1".equals(multiplecurrency)) {
						// 多币别分录
						String cvtCredit = item.getString("cvtbeforecredit");
						String cvtDebit = item.getString("cvtbeforedebit");
						// This condition is an exclusive-or. Debit "100" with a blank credit
						// passes, but both blank or both filled fail. Multi-currency rows apply
						// the same rule to the pre-conversion columns instead.
						if ((StringUtils.isBlank(cvtCredit) && StringUtils.isBlank(cvtDebit)) || (!StringUtils.isBlank(cvtCredit) && !StringUtils.isBlank(cvtDebit))) {
							return Optional.of(ResManager.loadKDString("多币别分录，“折算前借方”和“折算前贷方”必须有且只能有一个有值。", "AdjComTplBatchImportPlugin_24", "fi-bcm-formplugin"));
						}
					} else {
						// 非多币别分录
						String credit = item.getString("credit");
						String debit = item.getString("debit");
						if ((StringUtils.isBlank(credit) && StringUtils.isBlank(debit)) || (!StringUtils.isBlank(credit) && !StringUtils.isBlank(debit))) {
							return Optional.of(ResManager.loadKDString("非多币别分录，“借方”和“贷方”必须有且只能有一个有值。", "AdjComTplBatchImportPlugin_25", "fi-bcm-formplugin"));
						}
					}
				}
			}
			// Each dimension is checked once for all its collected members; HashMultimap has
			// already merged duplicates. Members without read-write permission are listed in the
			// message.
			if (!dimMembers.isEmpty()) {
				PermissionService permService = PermissionServiceImpl.getInstance(modelId);
				for (String dimNum : dimMembers.keySet()) {
					Dimension dim = getDimension(modelId, dimNum);
					if (dim == null) {
						continue;
					}
					Set<String> errorMembers = permService.matchNoOrReadPermMembersByNum(dim.getId(), dim.getMemberEntityNumber(), dimMembers.get(dimNum));
					if (!CollectionUtils.isEmpty(errorMembers)) {
						return Optional.of(String.format(ResManager.loadKDString("无权使用“%1$s”维度的%2$s成员，请检查数据。", "AdjComTplBatchImportPlugin_31", "fi-bcm-formplugin"),
								dim.getName(), errorMembers));

					}
				}
			}

			// 适用期间 - 是否有冲突
			JSONArray effective = bill.getData().getJSONArray("effective");
			// Every effective row needs an apply type and a year scope. Scope "1" requires no
			// year, and any other scope requires a year. Rows are then grouped by apply type, year
			// and scope, with their periods collected under each group.
			if (effective != null && !effective.isEmpty()) {
				Multimap<Tuple<String, String, String>, String> allData = HashMultimap.create();
				for (int i = 0; i < effective.size(); i++) {
					JSONObject item = effective.getJSONObject(i);
					if (StringUtils.isBlank(item.getString("applytype"))) {
						return Optional.of(ResManager.loadKDString("适用类型不能为空。", "AdjComTplBatchImportPlugin_11", "fi-bcm-formplugin"));
					}
					String yearscope = item.getString("yearscope");
					if (StringUtils.isBlank(yearscope)) {
						return Optional.of(ResManager.loadKDString("财年范围不能为空。", "AdjComTplBatchImportPlugin_12", "fi-bcm-formplugin"));
					}
					JSONObject yearObj = item.getJSONObject("effectiveyear");
					if (yearObj == null && !"1".equals(yearscope)) {
						return Optional
								.of(ResManager.loadKDString("财年为空时，财年范围必须是“所有财年”。", "AdjComTplBatchImportPlugin_33", "fi-bcm-formplugin"));
					}
					if (yearObj != null && "1".equals(yearscope)) {
						return Optional
								.of(ResManager.loadKDString("财年不为空时，财年范围不能是“所有财年”。", "AdjComTplBatchImportPlugin_34", "fi-bcm-formplugin"));
					}

					String yearNum = yearObj == null ? "" : yearObj.getString("number");
					if (!StringUtils.isBlank(yearNum) && "1".equals(yearscope)) {
						return Optional
								.of(ResManager.loadKDString("财年范围是所有财年时，有效财年必须为空。", "AdjComTplBatchImportPlugin_13", "fi-bcm-formplugin"));
					}
					// When several rows share the same apply type, year and scope, their period
					// numbers are merged under one key, so buildDoc produces one entry row per
					// key.
					Tuple<String, String, String> rowKey = Tuple.create(item.getString("applytype"), yearNum, yearscope);
					JSONObject periodObj = item.getJSONObject("effectiveperiod");
					String periodNum = periodObj == null ? "" : periodObj.getString("number");
					allData.put(rowKey, periodNum);
				}

				// Turns the grouped rows into entry objects and passes them to
				// EffectiveYearPeriodUtil.getEffectiveInfo.
				EffectiveYearPeriodUtil.getEffectiveInfo(buildDoc(modelId, modelNumber, allData));
			}
			return Optional.empty();
		} else {
			return Optional.of(String.format(ResManager.loadKDString("系统中不存在编码为【%s】的模板分类。", "AdjComTplBatchImportPlugin_4", "fi-bcm-formplugin"), catalogNum));
		}
	}

	/**
	 * The map is copied into a new HashMap, so the removals made during validation do not touch
	 * the map returned by MemberReader.
	 */
	private Map<String, String> getRequestDim(Long modelId) {
		Map<String, String> allDimMap = new HashMap<>(MemberReader.getDimNumberMapNameById(modelId));
		IGNORE_DIM.forEach(allDimMap::remove);
		return allDimMap;
	}

	/**
	 * The supported business types of a model are computed once per thread under a model-specific
	 * key. The p2 value of each tuple is compared with the imported name.
	 */
	private boolean checkBisType(Long modelId, String bussnesstype) {
		Set<String> bisTypes = ThreadCache.get(String.format("adjtmpl_import_%s", modelId), () -> {
			return AdjustModelUtil.getBussinessType(modelId, false).stream().map(e -> e.p2).collect(Collectors.toSet());
		});
		return bisTypes.contains(bussnesstype);
	}

	/**
	 * A null value counts as within the limit; otherwise the value passes only when its length is
	 * less than or equal to maxLength.
	 */
	private boolean checkMaxLength(String str, int maxLength) {
		if (str == null) {
			return true;
		}

		if (str.length() > maxLength) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a transient bcm_expire_date_f7 object that is never saved. All referenced fiscal
	 * years are loaded in one query, keyed by number, and the last one wins on a duplicate number.
	 * A blank year number finds no entry, so yearcol stays null. Blank period numbers are skipped,
	 * and each other period becomes a sub-row holding its member id.
	 */
	private DynamicObjectCollection buildDoc(Long modelId, String modelNumber, Multimap<Tuple<String, String, String>, String> allData) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_expire_date_f7");
		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		Set<String> yearNumSet = allData.keySet().stream().map(e -> e.p2).collect(Collectors.toSet());
		Map<String, DynamicObject> yearMap = BusinessDataServiceHelper
				.loadFromCache("bcm_fymembertree", new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "in", yearNumSet)})
				.values().stream()
				.collect(Collectors.toMap(k -> k.getString("number"), v -> v, (e1, e2) -> e2));

		for (Tuple<String, String, String> rowKey : allData.keySet()) {
			DynamicObject row = entryentity.addNew();
			row.set("applytypecol", rowKey.p1);
			row.set("yearcol", yearMap.get(rowKey.p2));
			row.set("yearscopecol", rowKey.p3);

			DynamicObjectCollection periods = row.getDynamicObjectCollection("periodcol");
			for (String periodNum : allData.get(rowKey)) {
				if (StringUtils.isBlank(periodNum)) {
					continue;
				}
				IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNum);
				DynamicObject periodDyn = periods.addNew();
				periodDyn.set("pkid", periodNode.getId());
			}
		}

		return entryentity;
	}

	/**
	 * Returns a message only for a non-blank member that does not exist in the given dimension; a
	 * blank or found member yields an empty Optional.
	 */
	private Optional<String> checkExistMember(String modelNumber, String dimNum, String memberNum) {
		if (StringUtils.isBlank(memberNum)) {
			// 成员不填写，也不校验是否存在
			return Optional.empty();
		}

		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNum, memberNum);
		if (IDNumberTreeNode.NotFoundTreeNode == node) {
			return Optional.of(String.format(ResManager.loadKDString("系统维度[%1$s]中不存在编码为[%2$s]的成员。", "AdjComTplBatchImportPlugin_7", "fi-bcm-formplugin"), dimNum, memberNum));
		} else {
			return Optional.empty();
		}
	}

	/**
	 * Queries only id and longnumber. The thread cache key combines the catalog number and the
	 * model id, so validateBillData and initTmplData share a single query per catalog.
	 */
	private DynamicObject getCatalogDyn(Long modelId, String catalogNum) {
		return ThreadCache.get("PaperTemplateCatalogCache-" + catalogNum + modelId, () -> {
			return QueryServiceHelper.queryOne("bcm_papertemplatecatalog", "id,longnumber",
					new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", catalogNum) });
		});
	}

	/**
	 * 体系+编码 确定唯一一条数据
	 */
	@Override
	protected Optional<DynamicObject> getDbOld(ImportBillData rowData) {
		// Model plus number plus adjustment template type identify at most one template here.
		// Without a match the result is empty, and the row counts as new.
		Long modelId = getModelId(rowData);
		String number = ImportHelper.getImportBillProp(rowData, "number").toString();

		DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_papertemplate",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number),
						new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype()) });
		if (dyn != null) {
			return Optional.of(dyn);
		}

		return Optional.empty();
	}

	/**
	 * Resolves the model id from the show number again without error handling. This relies on
	 * validateBillData having confirmed that the model exists.
	 */
	private Long getModelId(ImportBillData rowData) {
		String modelShowNumber = ImportHelper.getImportBillProp(rowData, "model.shownumber").toString();
		String modelNumber = MemberReader.findModelNumberByShowNum(modelShowNumber);
		return MemberReader.findModelIdByNum(modelNumber);
	}

	/**
	 * Each new template gets a fresh global group id before createTmplScenario runs, because that
	 * method links the scenario rows through this id. Scenario rows are saved here, while the
	 * templates are returned to the caller.
	 */
	@Override
	protected DynamicObject[] buildInsertDynamicObject(List<ImportBillData> billDataList) {
		List<DynamicObject> tmplList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneList = new ArrayList<>(16);
		for (ImportBillData bill : billDataList) {
			DynamicObject tmplDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
			tmplDyn.set("group", GlobalIdUtil.genGlobalLongId());
			tmplDyn.set("creator", RequestContext.get().getCurrUserId());
			tmplDyn.set("createtime", new Date());
			initTmplData(tmplDyn, bill);
			tmplList.add(tmplDyn);

			tmplSceneList.addAll(createTmplScenario(bill, tmplDyn.getLong("group")));
		}

		if (!CollectionUtils.isEmpty(tmplSceneList)) {
			SaveServiceHelper.save(tmplSceneList.toArray(new DynamicObject[0]));
		}
		return tmplList.toArray(new DynamicObject[0]);
	}

	/**
	 * Existing records come from the "existingRecordDy" entry of each bill. Old scenario rows for
	 * all affected model and group pairs are deleted in one call before the new ones are saved, so
	 * the rows just built are not removed.
	 */
	@Override
	protected DynamicObject[] buildUpdateDynamicObject(List<ImportBillData> billDataList) {
		Set<Long> groupIds = new HashSet<>(16);
		Set<Long> modelIds = new HashSet<>(16);
		List<DynamicObject> tmplList = new ArrayList<>(16);
		List<DynamicObject> tmplSceneList = new ArrayList<>(16);
		for (ImportBillData bill : billDataList) {
			DynamicObject tmplDyn = (DynamicObject) bill.getData().get("existingRecordDy");
			// spreadjson is cleared, so the record keeps only the grid data that initTmplData
			// serializes into "data".
			tmplDyn.set("spreadjson", null);
			groupIds.add(tmplDyn.getLong("group"));
			modelIds.add(getModelId(bill));
			initTmplData(tmplDyn, bill);
			tmplList.add(tmplDyn);
			tmplSceneList.addAll(createTmplScenario(bill, tmplDyn.getLong("group")));
		}

		// 删除原有适用情景
		DeleteServiceHelper.delete("bcm_tmplscenario", new QFilter[] { new QFilter("model", "in", modelIds), // 体系
				new QFilter("groupid", "in", groupIds), // 组
				new QFilter("type", "=", PaperTemplateTypeEnum.PRTADJUST.getCode()) // 调整
		});

		if (!CollectionUtils.isEmpty(tmplSceneList)) {
			SaveServiceHelper.save(tmplSceneList.toArray(new DynamicObject[0]));
		}
		return tmplList.toArray(new DynamicObject[0]);
	}

	/**
	 * Fills the template header, rebuilds the common and grid dimension entries, appends the
	 * effective periods and stores the grid as bytes. The unchecked cast is for the locale-to-text
	 * map under "name".
	 */
	@SuppressWarnings("unchecked")
	private void initTmplData(DynamicObject tmplDyn, ImportBillData bill) {
		Long modelId = getModelId(bill);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		tmplDyn.set("model", modelId);
		tmplDyn.set("number", ImportHelper.getImportBillProp(bill, "number").toString());
		tmplDyn.set("name", LocaleString.fromMap((Map<String, String>) ImportHelper.getImportBillProp(bill, "name")));
		// The catalog is used without a null check. validateBillData has already rejected rows
		// whose catalog does not resolve.
		tmplDyn.set("templatecatalog",
				getCatalogDyn(modelId, ImportHelper.getImportBillProp(bill, "templatecatalog.number").toString()).getLong("id"));

		DynamicObject adjustCatalogDyn = AdjustCatalogUtil.getAdjustCatalogDyn(modelId,
				ImportHelper.getImportBillProp(bill, "adjustcatalog.number").toString());
		if (adjustCatalogDyn != null) {
			tmplDyn.set("adjustcatalog", adjustCatalogDyn.getLong("id"));
		}
		// The template type is always PRTADJUST, which keeps the record visible to getDbOld and to
		// the duplicate check.
		tmplDyn.set("templatetype", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
		String executeorder = ImportHelper.getImportBillProp(bill, "executeorder").toString();
		if (!StringUtils.isBlank(executeorder)) {
			tmplDyn.set("executeorder", new BigDecimal(executeorder));
		}
		tmplDyn.set("description", ImportHelper.getImportBillProp(bill, "desc").toString());

		String bisType = ImportHelper.getImportBillProp(bill, "bussnesstype").toString();
		tmplDyn.set("bussnesstype", bisType);

		tmplDyn.set("linkcreatetype", ImportHelper.getImportBillProp(bill, "linkcreatetype").toString());
		tmplDyn.set("balancetype", ImportHelper.getImportBillProp(bill, "balancetype").toString());
		tmplDyn.set("journaltype", ImportHelper.getImportBillProp(bill, "journaltype").toString());
		String multiplecurrency = ImportHelper.getImportBillProp(bill, "multiplecurrency").toString();
		tmplDyn.set("multiplecurrency", multiplecurrency);
		// For multi-currency templates the input currency is stored as its member id, resolved
		// from the imported number.
		if ("1".equals(multiplecurrency)) {
			tmplDyn.set("cvtbeforecurrency", MemberReader
					.findCurrencyMemberByNum(modelNumber, ImportHelper.getImportBillProp(bill, "cvtbeforecurrency").toString())
					.getId());
		}
		tmplDyn.set("modifytime", new Date());
		tmplDyn.set("modifier", RequestContext.get().getCurrUserId());
		// Every imported template, whether inserted or updated, is saved as disabled.
		tmplDyn.set("status", PaperTemplateStatusEnum.DISABLE.getStatusValue());

		// 通用维 分录默认的场景(1)/年(2)/期间(3)
		JSONArray commembentry = bill.getData().getJSONArray("commembentry");
		DynamicObjectCollection comDoc = tmplDyn.getDynamicObjectCollection("commembentry");
		// Rows 1 to 3 are reserved for Scenario, Year and Period and have no member. This is why
		// IGNORE_DIM entries are skipped in the imported list.
		comDoc.clear();
		createComDim(modelId, modelNumber, 1, comDoc.addNew(), DimEntityNumEnum.SCENARIO.getNumber(), null);
		createComDim(modelId, modelNumber, 2, comDoc.addNew(), DimEntityNumEnum.YEAR.getNumber(), null);
		createComDim(modelId, modelNumber, 3, comDoc.addNew(), DimEntityNumEnum.PERIOD.getNumber(), null);

		String processNumber = BusinessTypeEnum.searchByName(bisType).getProcessNumber();
		for (int i = 0; i < commembentry.size(); i++) {
			JSONObject item = commembentry.getJSONObject(i);
			String dimNum = item.getJSONObject("comdimension").getString("number");
			String memberNum = item.getString("commembnumber");
			if (IGNORE_DIM.contains(dimNum)) {
				continue;
			}
			// 序号(1,2,3)已经被占用
			DynamicObject comDyn = comDoc.addNew();
			// The Process member always comes from the business type, whatever value was imported.
			if ("Process".equalsIgnoreCase(dimNum)) {
				memberNum = processNumber;
			}
			// Unless the process is RAdj, the Currency common dimension is forced to EC; RAdj
			// keeps the imported currency.
			if (!"RAdj".equalsIgnoreCase(processNumber)) {
				if ("Currency".equalsIgnoreCase(dimNum)) {
					memberNum = "EC";
				}
			}
			createComDim(modelId, modelNumber, i + 4, comDyn, dimNum, memberNum);
		}

		// 分录行列维
		DynamicObjectCollection spreadDoc = tmplDyn.getDynamicObjectCollection("spreadmembentry");
		spreadDoc.clear();
		JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
		// Entity is always the first grid dimension (seq 1). The other dimensions use i + 2, so an
		// entry that is skipped or unresolved leaves a gap in the sequence.
		DynamicObject entityDyn = spreadDoc.addNew();
		Dimension entityDim = getDimension(modelId, "Entity");
		entityDyn.set("seq", 1);
		if (entityDim != null) {
			entityDyn.set("spreaddimension", entityDim.getId());
			entityDyn.set("spreadentitysign", entityDim.getMemberEntityNumber());
		}
		for (int i = 0; i < spreadmembentry.size(); i++) {
			String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
			Dimension dim = getDimension(modelId, dimNum);
			if (dim != null) {
				if (IGNORE_DIM.contains(dimNum)) {
					continue;
				}
				DynamicObject spreadDyn = spreadDoc.addNew();
				spreadDyn.set("seq", i + 2);
				spreadDyn.set("spreaddimension", dim.getId());
				spreadDyn.set("spreadentitysign",  dim.getMemberEntityNumber());
			}
		}

		// 适用期间
		DynamicObjectCollection effectiveDoc = tmplDyn.getDynamicObjectCollection("effective");
		JSONArray effective = bill.getData().getJSONArray("effective");
		// initEffectiveData appends one row per imported effective entry, with no grouping.
		if (effective != null && !effective.isEmpty()) {
			initEffectiveData(modelNumber, effectiveDoc, effective);
		}

		// 表格数据
		SpreadManager sm = createSpreadManager(bill, modelId, modelNumber, processNumber);
		tmplDyn.set("data", ObjectSerialUtil.toByteSerialized(sm));
	}

	/**
	 * Year and period numbers are resolved to member ids. A blank or unknown number leaves that
	 * field unset instead of failing.
	 */
	private void initEffectiveData(String modelNumber, DynamicObjectCollection effectiveDoc, JSONArray effective) {
		for (int i = 0; i < effective.size(); i++) {
			JSONObject item = effective.getJSONObject(i);
			JSONObject yearObj = item.getJSONObject("effectiveyear");
			String yearNum = yearObj == null ? "" : yearObj.getString("number");
			JSONObject periodObj = item.getJSONObject("effectiveperiod");
			String periodNum = periodObj == null ? "" : periodObj.getString("number");

			DynamicObject row = effectiveDoc.addNew();
			row.set("applytype", item.getString("applytype"));
			IDNumberTreeNode fyNode = MemberReader.findFyMemberByNum(modelNumber, yearNum);
			if (IDNumberTreeNode.NotFoundTreeNode != fyNode) {
				row.set("effectiveyear", fyNode.getId());
			}
			row.set("yearscope", item.getString("yearscope"));
			IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, periodNum);
			if (IDNumberTreeNode.NotFoundTreeNode != periodNode) {
				row.set("effectiveperiod", periodNode.getId());
			}
		}
	}

	/**
	 * When the dimension does not resolve, nothing is written to the row the caller has already
	 * added. A member id is set only when a non-blank member is given.
	 */
	private void createComDim(Long modelId, String modelNumber, int seq, DynamicObject comDyn, String dimNum, String memberNum) {
		Dimension dimension = getDimension(modelId, dimNum);
		if (dimension != null) {
			comDyn.set("seq", seq);
			comDyn.set("comdimension", dimension.getId());
			comDyn.set("comentitysign", dimension.getMemberEntityNumber());
			// 维成员为空只得过去
			if (!StringUtils.isBlank(memberNum)) {
				comDyn.set("commembid", MemberReader.findMemberByNumber(modelNumber, dimNum, memberNum).getId());
			}
		}
	}


	/**
	 * Columns are added in this order: group number, description, Entity, each non-ignored grid
	 * dimension, debit, credit and remark. In multi-currency mode the debit and credit labels get
	 * the pre-conversion prefix. Cells are then located by column sign through AreaPositionManger.
	 */
	private SpreadManager createSpreadManager(ImportBillData bill, Long modelId, String modelNumber, String processNumber) {
		SpreadManager sm = new SpreadManager("sheet", null);
		AdjustModel adjust = new AdjustModel();
		adjust.setModelId(modelId);
		AdjustSpreadActionHandlerProxy handler = new AdjustSpreadActionHandlerProxy(null, adjust, sm, null, null);
		handler.addColumnAutoCalColNum("groupnum", ResManager.loadKDString("分组号", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin"), false, null);
		handler.addColumnAutoCalColNum("description", ResManager.loadKDString("摘要", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin"), false, null);
		// 组织一定有
		handler.addColumnAutoCalColNum("bcm_entitymembertree", ResManager.loadKDString("组织", "AdjComTplBatchImportPlugin_14", "fi-bcm-formplugin"), false, getDimension(modelId, "Entity"));

		JSONArray spreadmembentry = bill.getData().getJSONArray("spreadmembentry");
		List<Dimension> dimList = new ArrayList<>(16);
		if (spreadmembentry != null && !spreadmembentry.isEmpty()) {
			for (int i = 0; i < spreadmembentry.size(); i++) {
				String dimNum = spreadmembentry.getJSONObject(i).getJSONObject("spreaddimension").getString("number");
				Dimension dim = getDimension(modelId, dimNum);
				if (dim != null) {
					if (IGNORE_DIM.contains(dimNum)) {
						continue;
					}
					handler.addColumnAutoCalColNum(dim.getMemberEntityNumber(), dim.getName(), false, dim);
					dimList.add(dim);
				}
			}
		}

		boolean isMultipleCurrency = "1".equals(ImportHelper.getImportBillProp(bill, "multiplecurrency").toString());
		handler.addColumnAutoCalColNum("debit", (isMultipleCurrency ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("借方", "RptAdjustTemplateEditPlugin_13", "fi-bcm-formplugin")), false, null);
		handler.addColumnAutoCalColNum("credit", (isMultipleCurrency ? ResManager.loadKDString("折算前", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin") : "").concat(ResManager.loadKDString("贷方", "RptAdjustTemplateEditPlugin_14", "fi-bcm-formplugin")), false, null);
		handler.addColumnAutoCalColNum("calculatecontent",  ResManager.loadKDString("备注", "RptAdjustTemplateEditPlugin_47", "fi-bcm-formplugin"), false, null);

		AreaPositionManger areaPos = handler.getAreaPositionManger();
		JSONArray dataArray = bill.getData().getJSONArray("data");

		if (dataArray != null && !dataArray.isEmpty()) {
			for (int i = 0; i < dataArray.size(); i++) {
				// Data row i is written to sheet row i + 1.
				int rowIndex = i + 1;
				JSONObject item = dataArray.getJSONObject(i);

				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("groupnum"), item.getString("groupnum"));
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("description"), item.getString("description"));
				// 表格组织
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("Entity"), "");

				for (Dimension dim : dimList) {
					String fieldKey = (StringUtils.isBlank(dim.getFieldmapped()) ? dim.getNumber() : dim.getFieldmapped()).toLowerCase(Locale.ENGLISH);
					JSONObject fieldObj = item.getJSONObject(fieldKey);
					// Dimensions missing from the row, or with a blank number, leave their cell
					// empty.
					if (fieldObj == null || StringUtils.isBlank(fieldObj.getString("number"))) {
						continue;
					}
					String memberNum = fieldObj.getString("number");
					// Same rule as for the common dimensions: outside the RAdj process, grid
					// Currency members are forced to EC.
					if (!"RAdj".equalsIgnoreCase(processNumber)
							&& "Currency".equalsIgnoreCase(dim.getNumber())) {
						memberNum = "EC";
					}

					IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim.getNumber(), memberNum);

					// A member that does not resolve is written as id 0 instead of failing the
					// import.
					handler.setDimensionCellValue(rowIndex, areaPos.getColIndexBySign(dim.getNumber()), dim,
							(IDNumberTreeNode.NotFoundTreeNode == node ? 0L : node.getId()), null);
				}

				String debit = isMultipleCurrency ? item.getString("cvtbeforedebit") : item.getString("debit");
				Integer debitIndex = areaPos.getColIndexBySign("debit");
				// A numeric text such as "100.5" is stored as a cell value, and any other text is
				// stored as a formula. The credit column below works the same way.
				if (NumberUtil.isNumeric(debit)) {
					handler.setCellValue(rowIndex, debitIndex, debit);
				} else {
					handler.setFormula(rowIndex, debitIndex, debit);
				}

				String credit = isMultipleCurrency ? item.getString("cvtbeforecredit") : item.getString("credit");
				Integer creditIndex = areaPos.getColIndexBySign("credit");
				if (NumberUtil.isNumeric(credit)) {
					handler.setCellValue(rowIndex, creditIndex, credit);
				} else {
					handler.setFormula(rowIndex, creditIndex, credit);
				}
				handler.setCellValue(rowIndex, areaPos.getColIndexBySign("calculatecontent"), item.getString("calculatecontent"));
			}
		}
		return sm;
	}

	/**
	 * Builds a Dimension from the cached dimension object, taking the member entity number from
	 * "membermodel". Returns null when the model has no dimension with this number, and callers
	 * treat that as an unknown dimension.
	 */
	private Dimension getDimension(Long modelId, String dimNum) {
		Dimension dim = new Dimension();
		Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNum);
		DynamicObject dimDyn = MemberReader.getDimensionDynById(dimensionId);
		if (dimDyn == null) {
			return null;
		}
		dim.setId(dimDyn.getLong("id"));
		dim.setNumber(dimNum);
		dim.setName(dimDyn.getString("name"));
		dim.setShortNumber(dimDyn.getString("shortnumber"));
		dim.setMemberEntityNumber(dimDyn.getString("membermodel"));
		dim.setFieldmapped(dimDyn.getString("fieldmapped"));
		return dim;
	}

	/**
	 * Creates one unsaved bcm_tmplscenario row for each imported scenario, tied to the template by
	 * groupId and the adjustment type code. Callers save the rows after any old ones are deleted.
	 */
	private List<DynamicObject> createTmplScenario(ImportBillData bill, Long groupId) {
		List<DynamicObject> result = new ArrayList<>(16);
		Long modelId = getModelId(bill);
		String modelNumber = MemberReader.findModelNumberById(modelId);
		JSONArray sceneArray = bill.getData().getJSONArray("tmplscenario");
		if (sceneArray != null && sceneArray.size() > 0) {
			for (int i = 0; i < sceneArray.size(); i++) {
				JSONObject item = sceneArray.getJSONObject(i);
				DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_tmplscenario");
				dyn.set("model",  modelId);
				dyn.set("scenario", MemberReader.findScenaMemberByNum(modelNumber, item.getJSONObject("scenario").getString("number")).getId());
				dyn.set("scope", item.getString("scope"));
				dyn.set("isexcept", item.getString("isexcept"));
				dyn.set("groupid", groupId);
				dyn.set("type", PaperTemplateTypeEnum.PRTADJUST.getCode());
				result.add(dyn);
			}
		}
		return result;
	}

}
