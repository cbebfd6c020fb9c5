/*
 * Drives the filter panel of a permission-grant report: it limits what the model and
 * permission-class pickers offer, shows or hides filter fields by query mode, and gathers
 * dimension members for the query. The chosen model feeds loadDimension, which fills the
 * member-type combo from that model's dimensions and caches a number-to-"id:name" map in the page
 * cache. The member button opens a multi-select member form for the chosen member type.
 * closedCallBack writes the picked names into the member field and their numbers, as a JSON list,
 * into the page cache under member_num. beforeQuery then passes that cached list to the report
 * query, so member type must be picked before members, and a new member type or model wipes the
 * cached numbers.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.Permission.EntitySelectEnum;
import kd.fi.bcm.common.enums.Permission.UserSelectEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class is its own BeforeF7SelectListener so that one beforeF7Select method can filter both
 * the model and the permission-class pickers; the user picker gets a separate anonymous listener.
 */
public class PermGrantAuthReportFormPlugin extends AbstractReportFormPlugin implements BCMBaseFunction, BeforeF7SelectListener {
	// 常量
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String NUMBER = "number";
	private static final String USER = "user";
	private static final String GROUP = "group";
	private static final String MEMBER = "member";
	private static final String DSEQ = "dseq";
	private static final String MODEL_ID = "model.id";
	private static final String MEMBER_TYPE = "membertype";
	/**
	 * Unlike the other keys, member_num names no model field but a page-cache entry; clearValue
	 * and beforeQuery treat it that way.
	 */
	private static final String MEMBER_NUM = "member_num";
	private static final String PERM_CLASS = "perm_class";
	/**
	 * Page-cache key under which loadDimension stores a JSON object mapping each dimension number
	 * to "id:name".
	 */
	private static final String DIMENSIONMAP = "dimensionMap";
	// 查询模式
	private static final String QUERYSELECT = "queryselect";
	private static final String ENTITY_QUERY_SELECT = "entity_query_select";
	// 成员选择回调ActionID
	private static final String GRANT_RPT_SELECT_MEMBER_CLOSE = "grant_rpt_select_member_close";
	/**
	 * Permission item handed to getFuncAuthModel when collecting the models the current user may
	 * query in this report.
	 */
	private static final String BCM_GRANT_REPORT_QUERY_PERM_ITEM = "3IQ=59ABL7XC";


	/**
	 * 插件事件注册
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// model字段过滤监听
		BasedataEdit basedataEdit = this.getControl("model");
		// The same plugin instance also listens on perm_class below, and beforeF7Select tells the
		// two apart by property name.
		basedataEdit.addBeforeF7SelectListener(this);
		// 授权范围字段过滤监听
		BasedataEdit basedataEditPermClass = this.getControl(PERM_CLASS);
		basedataEditPermClass.addBeforeF7SelectListener(this);
		// 成员选择按钮点击监听
		addClickListeners(MEMBER);
		// 对用户控件添加F7过滤事件，管控组织基础管理员的启用状态 -P006
		BasedataEdit user = this.getControl("user");
		// The user picker gets no list filter here; only the global P006 flag is passed to the
		// opened form as the custom parameter isOrgBaseAdmin.
		user.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", ConfigServiceHelper.getGlobalBoolParam("P006"));
			}
 		});
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * 页面初始化时，模型和维度信息的初始加载
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Group, member type and member start hidden; the query-mode handlers show them later.
		getView().setVisible(false, GROUP, MEMBER_TYPE, MEMBER);
		// A model passed in by the caller is applied at once and its dimensions loaded; without a
		// valid long id, only a tip is shown and the member-type combo keeps no items.
		Object model = getView().getFormShowParameter().getCustomParam("model");
		if (LongUtil.isvalidLong(model)) {
			this.getModel().setValue("model", model);
			loadDimension(LongUtil.toLong(model));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "PermGrantAuthReportFormPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 重写父类loadOtherEntryFilter方法
	 * 适配存储报表过滤类型
	 */
	@Override
	public void loadOtherEntryFilter(DynamicObject scheme) {
		super.loadOtherEntryFilter(scheme);

		// Re-applies the same show, hide and clear rules as the QUERYSELECT and
		// ENTITY_QUERY_SELECT cases of propertyChanged, but reads the mode values from the loaded
		// scheme. If a mode value matches neither option, both of its fields are hidden and
		// nothing is cleared.
		clearValue(MEMBER_TYPE);
		/**
		 * 查询模式切换事件
		 */
		// 按人员进行查询 / 按组织添加查询
		String querySelectValue = scheme.getString(QUERYSELECT);
		getView().setVisible(StringUtil.equals(UserSelectEnum.GROUP.getValue(), querySelectValue), GROUP);
		getView().setVisible(StringUtil.equals(UserSelectEnum.USER.getValue(), querySelectValue), USER);
		if (StringUtil.equals(UserSelectEnum.GROUP.getValue(), querySelectValue)) {
			clearValue(USER);
		} else if (StringUtil.equals(UserSelectEnum.USER.getValue(), querySelectValue)) {
			clearValue(GROUP);
		}
		// 按成员进行查询 / 按权限类进行查询
		String entityQuerySelectValue = scheme.getString(ENTITY_QUERY_SELECT);
		getView().setVisible(StringUtil.equals(EntitySelectEnum.MEMBER.getValue(), entityQuerySelectValue), MEMBER, MEMBER_TYPE);
		getView().setVisible(StringUtil.equals(EntitySelectEnum.CLASS.getValue(), entityQuerySelectValue), PERM_CLASS);
		if (StringUtil.equals(EntitySelectEnum.MEMBER.getValue(), entityQuerySelectValue)) {
			clearValue(PERM_CLASS);
		} else if (StringUtil.equals(EntitySelectEnum.CLASS.getValue(), entityQuerySelectValue)) {
			clearValue(MEMBER, MEMBER_TYPE, MEMBER_NUM);
			// In class mode the member-type combo is rebuilt from the scheme's own model id.
			loadDimension(scheme.getLong(MODEL_ID));
		}

	}


	/**
	 * BeforeF7Select 体系及权限类字段过滤
	 *
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only the model and perm_class properties are filtered; any other property passes through
		// unchanged.
		String name = beforeF7SelectEvent.getProperty().getName();
		// 1. 模型字段过滤
		if (Objects.equals("model", name)) {
			// Filters already on the control are kept, and the new ones are appended to them; a
			// null list is replaced by an empty one.
			List<QFilter> qFilterList = this.<BasedataEdit>getControl("model").getQFilters();
			if (Objects.isNull(qFilterList)) {
				qFilterList = Lists.newArrayListWithExpectedSize(16);
			}
			List<QFilter> modelQFilters = Lists.newArrayListWithExpectedSize(3);
			// 1.1 在本应用的体系
			modelQFilters.add(ModelUtil.getModelQfilterByApp(this.getView()));
			// Limits the picker to models whose ids UpgradeStatusUtil reports.
			modelQFilters.add(new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds()));
			// 2-1.3 赋予权限的模型
			Set<Long> models = MemberPermHelper.getLimitedModelListByUser();
			models.addAll(
					BcmFunPermissionHelper.getFuncAuthModel(
							RequestContext.get().getCurrUserId(),
							"bcm_model",
							ModelUtil.queryApp(getView()),
							"bcm_grant",
							BCM_GRANT_REPORT_QUERY_PERM_ITEM,
							Boolean.FALSE,
							Boolean.TRUE));
			modelQFilters.add(new QFilter("id", "in", models));

			qFilterList.addAll(modelQFilters);
			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, null));
		} else if (Objects.equals(PERM_CLASS, name)) {
			// 授权范围过滤
			List<QFilter> qFilterList = this.<BasedataEdit>getControl(PERM_CLASS).getQFilters();
			if (Objects.isNull(qFilterList)) {
				qFilterList = Lists.newArrayListWithExpectedSize(16);
			}
			// Permission classes are limited to the model currently selected on the form.
			qFilterList.add(new QFilter("model", "=", Long.valueOf(this.getModelId())));
			((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (Objects.equals(key, MEMBER)) {
			// 选择成员数据时，维度成员类型不能为空
			Object dimNum = this.getModel().getValue(MEMBER_TYPE);
			if (Objects.isNull(dimNum)) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择成员类型。", "PermGrantAuthReportFormPlugin_2", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			// 唤起多选基础资料--根据维度编码查询
			DynamicObject dimDy = MemberReader.getDimensionDynById(MemberReader.getDimensionIdByNum(getModelId(), dimNum.toString()));
			String dimName = dimDy.getString(NAME);
			// 成员选择弹窗参数
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_multiplememberf7b_per");
			formShowParameter.setCustomParam("dimension", dimDy.getString(DSEQ));
			formShowParameter.setCustomParam("IS_VISIBLE_RANGE", true);
			formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
			formShowParameter.setCustomParam("IS_VISIBLE_CUSTOM_PROPERTY", true);
			formShowParameter.setCustomParam("dimensionIden", dimDy.getString("membermodel"));
			formShowParameter.setCustomParam("isNotPermFilterF7", Boolean.TRUE);
			// 实现组件回显--pageCache数据
			String memIdsStr = this.getPageCache().get(MEMBER_NUM);
			if (!StringUtils.isEmpty(memIdsStr) && Objects.nonNull(SerializationUtils.fromJsonStringToList(memIdsStr, String.class))) {
				formShowParameter.setCustomParam("SELECTED_MEMBER_NUMBER", memIdsStr);
			}
			// 弹窗标题
			formShowParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "PermGrantAuthReportFormPlugin_3", "fi-bcm-formplugin", new Object[0]), dimName));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// 回调操作
			CloseCallBack closeCallBack = new CloseCallBack(this, GRANT_RPT_SELECT_MEMBER_CLOSE);
			formShowParameter.setCloseCallBack(closeCallBack);
			// 页面打开
			getView().showForm(formShowParameter);
		}
	}


	/**
	 * 属性值改变监听，能触发该监听即为值发生了改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
			// Both branches clear user, group, member type, member, permission class and the
			// cached member numbers. Only a non-empty model also rebuilds the combo and calls
			// saveUserSelectWhenModelChange, while an empty model leaves the combo with no items.
			case "model": {
				Object model = getModel().getValue("model");
				if (Objects.isNull(model) || Objects.equals(model, "")) {
					loadDimension(null);
					clearValue(USER, GROUP, MEMBER_TYPE, MEMBER_NUM, MEMBER, PERM_CLASS);
				} else {
					Long modelid = ((DynamicObject) model).getLong(ID);
					loadDimension(modelid);
					UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), String.valueOf(this.getModelId()));
					clearValue(USER, GROUP, MEMBER_TYPE, MEMBER_NUM, MEMBER, PERM_CLASS);
				}
				break;
			}
			case QUERYSELECT: {
				// 按人员进行查询 / 按组织添加查询
				String querySelectValue = getModel().getValue(QUERYSELECT).toString();
				getView().setVisible(StringUtil.equals(UserSelectEnum.GROUP.getValue(), querySelectValue), GROUP);
				getView().setVisible(StringUtil.equals(UserSelectEnum.USER.getValue(), querySelectValue), USER);
				if (StringUtil.equals(UserSelectEnum.GROUP.getValue(), querySelectValue)) {
					clearValue(USER);
				} else if (StringUtil.equals(UserSelectEnum.USER.getValue(), querySelectValue)) {
					clearValue(GROUP);
				}
				break;
			}
			case ENTITY_QUERY_SELECT: {
				// 按成员进行查询 / 按权限类进行查询
				String entityQuerySelectValue = getModel().getValue(ENTITY_QUERY_SELECT).toString();
				getView().setVisible(StringUtil.equals(EntitySelectEnum.MEMBER.getValue(), entityQuerySelectValue), MEMBER, MEMBER_TYPE);
				getView().setVisible(StringUtil.equals(EntitySelectEnum.CLASS.getValue(), entityQuerySelectValue), PERM_CLASS);
				if (StringUtil.equals(EntitySelectEnum.MEMBER.getValue(), entityQuerySelectValue)) {
					clearValue(PERM_CLASS);
				} else if (StringUtil.equals(EntitySelectEnum.CLASS.getValue(), entityQuerySelectValue)) {
					// Switching to class mode drops the member selection and rebuilds the
					// member-type combo for the current model.
					clearValue(MEMBER, MEMBER_TYPE, MEMBER_NUM);
					loadDimension(getModelId());
				}
				break;
			}
			case MEMBER_TYPE: {
				// Members belong to one dimension, so a new member type makes the shown names and
				// cached numbers stale.
				clearValue(MEMBER, MEMBER_NUM);
				break;
			}
			case MEMBER: {
				// An empty member field drops the cached numbers, so the next query runs with no
				// member filter.
				String memberName = Objects.toString(getModel().getValue(MEMBER), null);
				String membernum = "";
				if (StringUtils.isEmpty(memberName)) {
					getPageCache().remove(MEMBER_NUM);
					break;
				}
				// With no cache entry, membernum stays "", which becomes the number passed to
				// checkMember.
				Object obmemberid = getPageCache().get(MEMBER_NUM);
				if (Objects.nonNull(obmemberid)) {
					String obmemberidStr = String.valueOf(obmemberid);
					if (!StringUtil.isEmptyString(obmemberidStr)) {
						membernum = obmemberidStr;
					}
				}
				String memberType = getModel().getValue(MEMBER_TYPE).toString();
				// 编码名称不匹配时，默认为清空编码
				if (!checkMember(memberType, membernum, memberName)) {
					getPageCache().remove(MEMBER_NUM);
				}
				break;
			}
		}

	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// A query needs a model and, in member mode, a member type; only then is the decision left
		// to the parent class.
		FilterInfo filterInfo = queryParam.getFilter();
		if (Objects.isNull(filterInfo.getString("model"))) {
			this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "PermGrantAuthReportFormPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (Objects.equals(filterInfo.getString(ENTITY_QUERY_SELECT), EntitySelectEnum.MEMBER.getValue())) {
			if (Objects.isNull(filterInfo.getString(MEMBER_TYPE))) {
				this.getView().showTipNotification(ResManager.loadKDString("维度成员类型不能为空。", "PermGrantAuthReportFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return super.verifyQuery(queryParam);
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		// Sets the query's custom parameters to a one-entry map holding the cached member numbers,
		// or "" when nothing is cached.
		Map<String, Object> customParam = Maps.newHashMapWithExpectedSize(1);
		String memNumsStr = this.getPageCache().get(MEMBER_NUM);
		customParam.put(MEMBER_NUM, StringUtils.isEmpty(memNumsStr) ? "" : memNumsStr);
		queryParam.setCustomParam(customParam);
	}

	/**
	 * 多选控件回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (GRANT_RPT_SELECT_MEMBER_CLOSE.equals(actionId)) {
			// Each returned row gives a name at index 3 and a number at index 2; a null or empty
			// result clears the member field and its cache.
			DynamicObjectCollection dyObjC = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			if (CollectionUtils.isNotEmpty(dyObjC)) {
				// 定义存储编码和名称的集合
				List<String> names = Lists.newArrayListWithExpectedSize(dyObjC.size());
				List<String> ids = Lists.newArrayListWithExpectedSize(dyObjC.size());
				dyObjC.forEach(t -> {
					names.add(t.getString(3));
					ids.add(t.getString(2));
				});
				// Example: two rows named "A" and "B" with numbers "a1" and "b1" give the field
				// "A,B" and the cache ["a1","b1"].
				this.getModel().setValue(MEMBER, String.join(",", names));
				// id实际存储number
				this.getPageCache().put(MEMBER_NUM, SerializationUtils.toJsonString(ids));
			} else {
				clearValue(MEMBER, MEMBER_NUM);
			}
		}
	}

	/**
	 * 返回当前插件
	 */
	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	/**
	 * 功能方法部分
	 * 清空tags内容
	 *
	 * @param tags
	 */
	private void clearValue(String... tags) {
		// Each tag is cleared in the store that holds it: the page cache for member_num, the data
		// model for every other tag.
		for (String tag : tags) {
			// 成员编码存于页面缓存，其余为模型字段
			if (Objects.equals(tag, MEMBER_NUM)) {
				getPageCache().remove(MEMBER_NUM);
			} else {
				getModel().setValue(tag, null);
			}
		}
	}

	/**
	 * 维度下拉框数据绑定
	 *
	 * @param modelID
	 */
	private void loadDimension(Long modelID) {
		// 维度类型下拉框
		ComboEdit comboEdit = this.getControl(MEMBER_TYPE);
		// 维度下拉框初始数据，默认为空
		List<ComboItem> data = Lists.newArrayListWithExpectedSize(16);

		// A null id leaves the combo with no items and leaves any dimensionMap entry already in
		// the page cache unchanged.
		if (!Objects.isNull(modelID)) {
			// 按体系过滤维度
			QFBuilder fdimenId = new QFBuilder(MODEL_ID, "=", modelID);
			// The query is sorted by dseq, so the combo lists dimensions in that order.
			DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "number,name,id,ishide", fdimenId.toArray(), DSEQ);

			// key-number,value-id:name
			Map<String, String> dimensionMapNow = Maps.newHashMapWithExpectedSize(dimensionCollection.size());
			for (DynamicObject dimension : dimensionCollection) {
				// 排除我的公司
				if (Objects.equals(dimension.getString(NUMBER), DimEntityNumEnum.MYCOMPANY.getNumber())) {
					continue;
				}
				// Example: a dimension with id 100 and name "Entity" is stored under its number as
				// "100:Entity".
				dimensionMapNow.put(dimension.getString(NUMBER), new StringJoiner(":").add(dimension.getString(ID)).add(dimension.getString(NAME)).toString());
				data.add(new ComboItem(new LocaleString(dimension.getString(NAME)), dimension.getString(NUMBER)));
			}
			// 缓存维度信息（key-编码 value-id:name）
			this.getView().getPageCache().put(DIMENSIONMAP, JSON.toJSONString(dimensionMapNow));
		}
		comboEdit.setComboItems(data);
	}


	/**
	 * 检查选择的模型中，成员类型对应的是不是一个成员
	 *
	 * @param memberType 成员类型(number)
	 * @param memberNum  成员number
	 * @param memberName 成员名称
	 * @return 成员存在且名称一致时为true
	 */
	private boolean checkMember(String memberType, String memberNum, String memberName) {
		// Finds the member by model number, dimension number and member number. A null result, the
		// NotFoundTreeNode marker or an id of -1 all count as not found, so checkMember returns
		// false.
		IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), memberType, memberNum);
		if (Objects.isNull(member) || Objects.equals(member, IDNumberTreeNode.NotFoundTreeNode) || Objects.equals(member.getId(), -1l)) {
			return false;
		}
		// A member that is found still fails the check unless its name equals the text in the
		// member field.
		if (Objects.equals(member.getName(), memberName)) {
			return true;
		} else {
			return false;
		}
	}
}
