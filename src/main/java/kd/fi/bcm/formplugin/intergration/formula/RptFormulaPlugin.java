/*
 * Runs a formula-picker dialog: a catalog combo box filters a flat tree of report formulas, and a
 * search box jumps between matching nodes. Clicking a node shows its description, and
 * double-clicking it or confirming with empty text opens that formula's wizard. The text area can
 * be built from wizard results and operator buttons, or edited by opening a list form that picks
 * one function expression to rewrite through its wizard and splices the result back in. On confirm
 * the text is parsed and, if valid, returned to the caller and the dialog closes. Localized names
 * and the built node list are kept in the page cache so later events can reuse them.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.invest.sheet.formula.InvestFormulaRegisterHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class RptFormulaPlugin extends AbstractBaseFormPlugin {

	/**
	 * Maps operator button keys to the text they insert; it is filled in initialize and read by
	 * click for any key without its own case.
	 */
	private static final Map<String, String> OPERATION_CHARACTER = new HashMap<String, String>();
	/**
	 * Trailing characters after which an appended wizard result is joined directly instead of with
	 * " + ".
	 */
	private static final String[] OPERATORS = {"+","-", "*", "/", "<>"};
	/**
	 * Page-cache key for the Base64-serialized node list that setFormulaTree writes and
	 * searchAndFocusNode reads.
	 */
	private static final String CATALOG_LIST = "CATALOG_LIST";
	/**
	 * Both text fields are written together, but every read of the current formula text uses the
	 * tag field.
	 */
	private static final String TEXT_AREA = "txtadvance";
	private static final String TEXT_AREA_TAG = "txtadvance_tag";
	private static final String RPTMODEL_EDIT = "bcm_rptformulaedit";
	/**
	 * Close-callback action id of the formula list form; RPT_UPDATE_FORMULA is the action id of
	 * the wizard opened from that list.
	 */
	private static final String RPT_CALLBACK = "formulaedit";
	private static final String RPT_UPDATE_FORMULA = "updateFormula";

	// 多语言
	private Map<String, String> paramMultilingual = new HashMap<>(16);
	private static final String ZHCN = "zh_CN";
	/**
	 * True when the request language tag is zh_CN; refreshFormulaDescriptionAndContent then reads
	 * descriptions from resources instead of the multilingual table.
	 */
	private boolean ISZH = true;

	/**
	 * 获取公式目录
	 *
	 * @return
	 */
	private List<Map<String, String>> getCatalogList() {
		return FormulaConfig.getInstance().getCatalogList();
	}

	/**
	 * 获取公式列表
	 */
	protected List<Map<String, String>> getFormulaList() {
		// The entry list comes from InvestFormulaRegisterHelper on every call, and each caller
		// edits its own copy, such as appending bn here.
		List<Map<String, String>> formulaList = InvestFormulaRegisterHelper.getRptShowFxPlanelFormulaList();
		// Any non-null containsbn custom parameter adds the bn entry under the all catalog, so it
		// shows only in the all view.
		if (getFormCustomParam("containsbn") != null)
			formulaList.add(MapInitHelper.ofMap("number", "bn", "catalog", "all", "name", ResManager.loadKDString("平衡数", "RptFormulaPlugin_bn", "fi-bcm-formplugin"), "description", ""));
		return formulaList;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		List<Map<String, String>> formulaList = getFormulaList();
		// 不允许用户使用excel函数
		formulaList.removeIf(map -> "excel".equals(map.get("catalog")));
		formulaList.sort((o1,o2)->o1.get("number").compareToIgnoreCase(o2.get("number")));

		// 公式类型
		ComboEdit comboEdit = (ComboEdit) getControl("cmbtype");
		List<ComboItem> items = new ArrayList<>(10);
		List<String> cats = getCatalogFilter();
		List<Map<String, String>> catalogList = getCatalogList();

		// 多语言
		Set<String> paramNums = new HashSet<>(16);
		// The multilingual query keys are each registered formula number plus ".name", together
		// with every allowed catalog number.
		Set<String> formulaNumberSet = FormulaConfig.getInstance().getFormulaNumberSet();
		formulaNumberSet.forEach(formulaNumber -> {
			paramNums.add(formulaNumber + ".name");
		});
		paramNums.addAll(cats);
		QFilter qFilter = new QFilter("paramnumber", "in", paramNums);
		DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_formulamultilingual", "paramnumber,name", qFilter.toArray());
		// Each row maps to its localized name, falling back to the zh_CN value and then to the key
		// itself; if two rows share a key, the first one is kept.
		paramMultilingual = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getString("paramnumber"), dy ->
				Optional.ofNullable(dy.getLocaleString("name").getLocaleValue() != null ? dy.getLocaleString("name").getLocaleValue() : dy.getLocaleString("name").getLocaleValue_zh_CN()).orElseGet(() -> dy.getString("paramnumber")), (v1, v2) -> v1));
		// The map is stored in the page cache so setFormulaTree can restore it when the field is
		// empty.
		getPageCache().put("paramMultilingual", JSON.toJSONString(paramMultilingual));

		// Only catalogs that contain an allowed formula, plus all, become combo items. A catalog
		// like a-b uses resource key RptFormulaPlugin_a_b when it has no multilingual name.
		for (Map<String, String> catalog : catalogList) {
			if (cats.contains(catalog.get("number"))) {
				String number = catalog.get("number");
				if (number.contains("-")) {
					number = catalog.get("number").replace("-", "_");
				}
				String name = paramMultilingual.containsKey(catalog.get("number")) ? paramMultilingual.get(catalog.get("number")) : ResManager.loadKDString(catalog.get("name"), "RptFormulaPlugin_" + number, "fi-bcm-formplugin");
				items.add(new ComboItem(new LocaleString(name), catalog.get("number")));
			}
		}

		// 更新下拉控件的项，不影响它的默认值
		comboEdit.setComboItems(items);
		// 默认在显示所有公式
		getModel().setValue("cmbtype", "all");
		// Builds the tree for all, which also focuses the first node and fills its description.
		setFormulaTree("all");
		// An optional txtadvance custom parameter pre-fills the editable text.
		Object txtadvance = getFormCustomParam(TEXT_AREA);
		//初始化文本域文本
		if(txtadvance != null)
			getModel().setValue(TEXT_AREA_TAG,txtadvance);
	}

	/**
	 * 根据传参，获取公式参数
	 * @return
	 */
	private List<String> getFormulaFilter() {
		// A filter like "a,b" allows exactly a and b. Without one, every listed formula except
		// rptdate and rptinfo is allowed.
		String filter = (String) getFormCustomParam("filter");
		List<String> filters = new ArrayList<>();
		if (StringUtils.isNotEmpty(filter)) {
			filters = Arrays.asList(filter.split(","));
		} else {// 默认过滤掉rptdate和rptinfo
			List<Map<String, String>> formulaList = getFormulaList();
			for (Map<String, String> formula : formulaList) {
				String formulaNum = formula.get("number");
				if (formulaNum.equals("rptdate") || formulaNum.equals("rptinfo")) {
					continue;
				}
				filters.add(formulaNum);
			}
		}
		return filters;
	}

	/**
	 * 根据传参，获取可选分组
	 * @return
	 */
	private List<String> getCatalogFilter() {
		List<String> formulas = getFormulaFilter();
		List<String> filters = new ArrayList<>();
		// all is always offered. A catalog is added once per allowed formula, so duplicates can
		// occur, which the contains checks tolerate.
		filters.add("all");
		List<Map<String, String>> formulaList = getFormulaList();
		for (Map<String, String> formula : formulaList) {
			if (formulas.contains(formula.get("number"))) {
				filters.add(formula.get("catalog"));
			}
		}
		return  filters;
	}

	/**
	 * 根据所选公式分组，更改公式树内容
	 *
	 * @param type
	 */
	private void setFormulaTree(String type) {
		//清空公式树
		TreeView tree = (TreeView) getControl("formulatree");
		// Every node is a root (empty parent id), so the tree is a flat list rebuilt from scratch
		// on each catalog change.
		tree.deleteAllNodes();
		ArrayList<TreeNode> catalogList = new ArrayList<>();
		List<String> fors = getFormulaFilter();
		List<Map<String, String>> formulaList = getFormulaList();
		String cachedMultilingual = getPageCache().get("paramMultilingual");
		// Restores the names cached by afterCreateNewData when the field holds nothing, so nodes
		// still get localized labels.
		if (paramMultilingual.isEmpty() && cachedMultilingual != null) {
			paramMultilingual = JSON.parseObject(cachedMultilingual, Map.class);
		}
		if ("all".equals(type)) {
			for (Map<String, String> formula : formulaList) {
				// Formulas in IGNORFORMULAS and those outside the filter never get a node.
				if (FormulaConstant.IGNORFORMULAS.contains(formula.get("number"))) {
					continue;
				}
				if (!fors.contains(formula.get("number"))) {
					continue;
				}
				TreeNode node = new TreeNode();
				node.setId(formula.get("number"));
				String number = formula.get("number");
				if (number.contains("-")){
					number = formula.get("number").replace("-","_");
				}
				// Keys are lower-cased with '-' as '_', so A-B looks up "a_b.name". The node text
				// is the raw number, a space, then the name.
				String name = paramMultilingual.containsKey(number.toLowerCase(Locale.ENGLISH) + ".name") ? paramMultilingual.get(number.toLowerCase(Locale.ENGLISH) + ".name") : ResManager.loadKDString(formula.get("name"), "RptFormulaPlugin_" + number, "fi-bcm-formplugin");
				node.setText(formula.get("number") + " " + name);
				node.setParentid("");
				tree.addNode(node);
				catalogList.add(node);
			}
		} else {
			for (Map<String, String> formula : formulaList) {
				if (FormulaConstant.IGNORFORMULAS.contains(formula.get("number"))) {
					continue;
				}
				// Outside all, only formulas of the chosen catalog are shown.
				if (!formula.get("catalog").equals(type)) {
					continue;
				}
				if (!fors.contains(formula.get("number"))) {
					continue;
				}
				TreeNode node = new TreeNode();
				node.setId(formula.get("number"));
				String number = formula.get("number");
				if (number.contains("-")) {
					number = formula.get("number").replace("-", "_");
				}
				String name = paramMultilingual.containsKey(number.toLowerCase(Locale.ENGLISH) + ".name") ? paramMultilingual.get(number.toLowerCase(Locale.ENGLISH) + ".name") : ResManager.loadKDString(formula.get("name"), "RptFormulaPlugin_" + number, "fi-bcm-formplugin");
				node.setText(formula.get("number") + " " + name);
				node.setParentid("");
				tree.addNode(node);
				catalogList.add(node);
			}
		}
		// The node list is cached in display order; search indexes refer to positions in this
		// list.
		getPageCache().put(CATALOG_LIST, SerializationUtils.serializeToBase64(catalogList));
		focusFirstNode(catalogList);
	}

	private void focusFirstNode(List<TreeNode> catalogList) {
		TreeView tree = (TreeView) getControl("formulatree");
		if (!catalogList.isEmpty()) {
			TreeNode node = catalogList.get(0);
			// Raising a click on the focused node makes the tree listener refresh the description
			// for it.
			tree.focusNode(node);
			tree.treeNodeClick(node.getParentid(), node.getId());
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		//获取文本域文本
		String formula=getModel().getValue(TEXT_AREA_TAG).toString();
		// Buttons are told apart by control key. Unmatched keys fall to the default case and are
		// treated as operator buttons.
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			// Text already present is validated and returned; empty text instead opens the wizard
			// for the selected tree node.
			case "btnconfirm":
				if (StringUtils.isNotEmpty(formula))
					returnFormulaToParent(formula);
				else
					openFormulaEdit();
				break;
			case "btnremove": {
				// Clears both text fields so neither keeps the old formula.
				getModel().setValue(TEXT_AREA, "");
				getModel().setValue(TEXT_AREA_TAG, "");
				break;
			}
			case "btnformula": {
				//解析没有错误的情况下，返回公式列表
				List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formula);
				// The list form opens only when the text parses into at least one function
				// expression; otherwise the error stops the action.
				if(lstFormula == null || lstFormula.size() == 0)
					throw new KDBizException(ResManager.loadKDString("公式解析错误,请检查右侧输入公式","RptFormulaPlugin_2","fi-bcm-formplugin"));
				//显示修改列表框
				showListByFormula(formula);
				break;
			}
			default: {
				String character = OPERATION_CHARACTER.get(key);
				// Inserts the operator mapped to this button key into the tag field.
				FormulaEditHelper.insertExpression(getView(), key, TEXT_AREA_TAG, character);
				break;
			}
		}
	}

	private void returnFormulaToParent(String formula) {
		// Strips Unicode control and format characters (\p{C}) that pasted text may carry, before
		// parsing.
		formula = formula.replaceAll("\\p{C}", "");
		// Any parse failure only shows a tip and leaves the dialog open with its text unchanged.
		try {
            ExcelFormulaPaserHelper.parse(formula);
        } catch (Exception e) {
            getView().showTipNotification(
                    ResManager.loadKDString("请检查公式。", "RptFormulaPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        // The cleaned text is what the caller receives.
        getView().returnDataToParent(formula);
		getView().close();
	}

	/**
	 * 显示设置公式的列表框
	 * @param formula
	 */
	private void showListByFormula(String formula) {
		// Opens the list form modally with the model id and the full text; its result comes back
		// under RPT_CALLBACK.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(RPTMODEL_EDIT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCustomParam("formulas",formula);
		CloseCallBack closeCallBack = new CloseCallBack(this, RPT_CALLBACK);
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	/**
	 * 打开公式编辑器
	 */
	private void openFormulaEdit() {
		TreeView tree = (TreeView) getControl("formulatree");
		// The first selected node id is the formula number, since setFormulaTree uses numbers as
		// node ids.
		String selectedNodeNumber = tree.getTreeState().getSelectedNodeId().get(0);
		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
		FormShowParameter parameter = new FormShowParameter();
		// selectGuidePage decides which wizard form to open for this formula.
		selectGuidePage(formula, parameter);
		parameter.setCaption(String.format(ResManager.loadKDString("%s公式向导", "RptFormulaPlugin_4",
				"fi-bcm-formplugin"), formula.getNumber()));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("accttype", selectedNodeNumber);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// The wizard's result comes back under setFormula and is appended to the text.
		CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	/**
	 * 设置引导页
	 * @param formula
	 * @param parameter
	 */
	private void selectGuidePage(Formula formula, FormShowParameter parameter) {
		//传递vticketer参数
		String ti = (String) getFormCustomParam("vticketer");
		// vticketer is forwarded to the wizard only when the caller supplied a non-empty one.
		if (StringUtils.isNotEmpty(ti))
			parameter.setCustomParam("vticketer", ti);
		ShowFormulaUtil.selectGuidePage(formula, parameter, getModelId());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name=e.getProperty().getName();
		// Only a cmbtype change reacts, by rebuilding the tree for the chosen catalog.
		switch (name) {
			case "cmbtype": // 公式类型切换的时候
				changeType();
				break;
			default:
				break;
		}
	}

	/**
	 * 更改类型时，公式树内容要更新
	 */
	private void changeType() {
		String type = (String) getModel().getValue("cmbtype");
		setFormulaTree(type);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
			case "setFormula":
				// A null result means the wizard closed without a formula, so nothing changes.
				if (closedCallBackEvent.getReturnData() != null) {
					String formula=closedCallBackEvent.getReturnData().toString();
					String oldtxt=getModel().getValue(TEXT_AREA_TAG).toString().trim();
					if(StringUtils.isNotBlank(oldtxt)) {
						// Old "a(1)" and new "b(2)" give "a(1) + b(2)"; old "a(1) -" gives "a(1)
						// -b(2)". The joined text is then validated and returned at once, closing
						// the dialog.
						String lastChar=oldtxt.substring(oldtxt.length()-1);
						//如果原先是非空且末尾不是加减乘除等符号，中间默认用+连接
						if(!Arrays.asList(OPERATORS).contains(lastChar))
							oldtxt+=" + ";
					}
					String newformula=oldtxt+formula;
					returnFormulaToParent(newformula);
				}
				break;
			case RPT_CALLBACK:
				if (closedCallBackEvent.getReturnData() != null) {
					//获取列表框的返回值
					Map<String, Object> formulaMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
					// The map holds the chosen expression under formula and, optionally, its
					// position under rowSelect.
					if(formulaMap != null) {
						String formula = (String) formulaMap.get("formula");
						//用于行间更新编辑行
						if(formulaMap.get("rowSelect") != null) {
							// The position is cached for update2Formula, which reads it after the
							// wizard closes.
							getPageCache().put("rowSelect", formulaMap.get("rowSelect").toString());
						}
						//找到公式名称,并转化小写
						String selectedNodeNumber = formula.substring(0, formula.indexOf('(')).toLowerCase(Locale.ENGLISH);
						if (FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
							getView().showTipNotification(
									ResManager.loadKDString("该公式不存在公式向导。", "RptFormulaPlugin_7", "fi-bcm-formplugin"));
							break;
						}
						// Opens that function's wizard pre-filled with the chosen expression; its
						// result returns under RPT_UPDATE_FORMULA.
						showFormulaEdit(selectedNodeNumber, RPT_UPDATE_FORMULA,formula);
					}
				}
				break;
			case RPT_UPDATE_FORMULA:
					// A result is spliced into the text in place of the chosen expression.
					if (closedCallBackEvent.getReturnData() != null) {
					String formula = closedCallBackEvent.getReturnData().toString();
					update2Formula(getModel(), formula);
				} else {
					//弹出选择列表框
					String formula=getModel().getValue(TEXT_AREA_TAG).toString();
					// A closed wizard without a result reopens the list form so another expression
					// can be picked.
					showListByFormula(formula);
				}
				break;
		}
	}

	@Override
	public void initialize() {
		super.initialize();
		// Registers the action buttons and each operator button; the operator keys match
		// OPERATION_CHARACTER.
		addClickListeners("btnformula","btnconfirm", "btnremove", "btnadd", "btnsubtract", "btnmultiply", "btndivide", "btnnotequal");
		OPERATION_CHARACTER.put("btnadd", "+");
		OPERATION_CHARACTER.put("btnsubtract", "-");
		OPERATION_CHARACTER.put("btnmultiply", "*");
		OPERATION_CHARACTER.put("btndivide", "/");
		OPERATION_CHARACTER.put("btnnotequal", "<>");
		TreeView tree = (TreeView) this.getControl("formulatree");
		// A single click shows the node's description, and a double click opens that formula's
		// wizard.
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				refreshFormulaDescriptionAndContent();
			}

			public void treeNodeDoubleClick(TreeNodeEvent evt) {
				openFormulaEdit();
			}
		});
		// The language flag is set for this page from the current request. This
		// flag decides whether descriptions come from resources or from the multilingual table.
		ISZH = ZHCN.equals(RequestContext.get().getLang().getLangTag());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Search search = (Search) getControl("searchap");
		// Each Enter in the search box moves focus to the next node whose text contains the search
		// text.
		search.addEnterListener(searchEnterEvent -> {
			String text = searchEnterEvent.getText();
			//定位到匹配的公式
			searchAndFocusNode(text);
		});
	}

	private void searchAndFocusNode(String text) {
		// Matching is a case-sensitive substring test on node text, which is the formula number
		// followed by its name.
		String catalogListStr = getPageCache().get(CATALOG_LIST);
		List<TreeNode> catalogList = (List<TreeNode>) SerializationUtils.deSerializeFromBase64(catalogListStr);
		TreeView tree = (TreeView) getControl("formulatree");
		//获取所有包含关键字的公式索引
		List<Integer> formulaIndexs = new ArrayList<>(5);
		for (int i = 0; i < catalogList.size(); i++) {
			if(catalogList.get(i).getText().contains(text)){
				formulaIndexs.add(i);
			}
		}
		//获取当前关键字的焦点索引
		String searchCacheStr = getPageCache().get("searchCache");
		// The cache holds only the last search text and the list index of the node it focused.
		Map<String,String> searchMap = JSON.parseObject(searchCacheStr, Map.class);
		String focusIndex = searchMap != null ?searchMap.get(text):null;
		//如果大于一个,焦点放到下一个,尝试从缓存取数
		if (formulaIndexs.size() > 1){
			//缓存不为空,找到索引后面为止
			if(focusIndex != null) {
				// With matches at list indexes [2,5,9] and cached "5", the position is 1, so 9 is
				// focused next; with cached "9" it wraps to 2. A cached index no longer among the
				// matches gives -1, so the first match is focused.
				int index = formulaIndexs.indexOf(Integer.parseInt(focusIndex));
				//最后一个索引
				if (formulaIndexs.size() == index + 1){
					focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
				}else{
					int focus = index +1;
					focusIndex = nextFocus(catalogList, tree, formulaIndexs, focus);
				}
			}else {
				//缓存为空,开启索引0
				focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
			}
		}else if (formulaIndexs.size() == 1){
			//只有一个,直接定位到
			focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
		}
		//缓存修改
		Map<String,String> searchCache = new HashMap<>(1);
		// The cache is replaced, not merged, so searching a different text starts again from its
		// first match. With no matches, the previous index for the same text is written back.
		if(focusIndex != null) {
			searchCache.put(text, focusIndex);
		}
		getPageCache().put("searchCache",JSON.toJSONString(searchCache));
	}

	/**
	 * Focuses and clicks the match at position focus in the index list, then returns its list
	 * index as a string for the search cache.
	 */
	private String nextFocus(List<TreeNode> catalogList, TreeView tree, List<Integer> formulaIndexs, int focus) {
		//定位到下一个焦点
		TreeNode treeNode = catalogList.get(formulaIndexs.get(focus));
		tree.focusNode(treeNode);
		tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
		return String.valueOf(formulaIndexs.get(focus));
	}

	private void refreshFormulaDescriptionAndContent() {
		TreeView tree = (TreeView) getControl("formulatree");
		// Descriptions are looked up by the selected node's number, lower-cased for the resource
		// and table keys.
		String selectedNodeNumber = tree.getTreeState().getSelectedNodeId().get(0);
		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
		String number = formula.getNumber().toLowerCase(Locale.ENGLISH);
		String des_trans = " ";
		if (ISZH) {
			des_trans = ResManager.loadKDString(formula.getDescription(), "RptFormulaPlugin_des_" + number, "fi-bcm-formplugin");
		} else {
			// Other languages read the row keyed "<number>.description" and prefer its
			// current-language value over zh_CN, falling back to the resource text when no row
			// exists.
			QFilter qFilter = new QFilter("paramnumber", "=", String.join(".", number, "description"));
			DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_formulamultilingual", "paramnumber,name", qFilter.toArray());
			des_trans = dy == null ? ResManager.loadKDString(formula.getDescription(), "RptFormulaPlugin_des_" + number, "fi-bcm-formplugin") : dy.getLocaleString("name").getLocaleValue() == null ? dy.getLocaleString("name").getLocaleValue_zh_CN() : dy.getLocaleString("name").getLocaleValue();
		}
		if (des_trans != null) {
			// Every '?' in the description becomes a line break.
			getModel().setValue("txtdesc", des_trans.replace("?", "\n"));
		} else {
			getModel().setValue("txtdesc", "");
		}
	}

	/**
	 * 打开指定公式的向导页
	 *
	 * @param selectedNodeNumber
	 */
	protected void showFormulaEdit(String selectedNodeNumber,String actionId,String formula) {
		FormShowParameter parameter = new FormShowParameter();
		// If the formula cannot be found or no guide page is chosen for it, a tip is shown and the
		// list form reopens with the current text.
		try {
			selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter);
		} catch (Exception e) {
			getView().showTipNotification(
					ResManager.loadKDString("该公式不存在公式向导。", "RptFormulaPlugin_7", "fi-bcm-formplugin"));
			String textFormula=getModel().getValue(TEXT_AREA_TAG).toString();
			showListByFormula(textFormula);
			return;
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("accttype", selectedNodeNumber);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		// A given formula is passed through ShowFormulaUtil.formula2LowerCase before the wizard
		// receives it.
		if (formula != null) {
			formula = formula2LowerCase(formula);
			parameter.setCustomParam("formula",formula);
		}
		// actionId picks which closedCallBack case handles the wizard's result.
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	/**
	 *  公式中的描述转小写
	 * @param formula
	 * @return
	 */
	private String formula2LowerCase(String formula) {
		// Shared by showFormulaEdit and update2Formula so the wizard input and the spliced search
		// strings match.
		return ShowFormulaUtil.formula2LowerCase(formula);
	}

	/**
	 * 修改公式向导
	 *
	 * @param model
	 * @param formula
	 */
	private void update2Formula(IDataModel model, String formula) {
		//修改传递的的描述为小写
		formula = formula2LowerCase(formula);
		String oldtxt = model.getValue(TEXT_AREA_TAG).toString().trim();
		// Function expressions are counted in the order FormulaAnalyze returns them; rowSelect,
		// default 0, selects which one is replaced.
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(oldtxt);
		int row = 0;
		if(getPageCache().get("rowSelect") != null) {
			row = Integer.parseInt(getPageCache().get("rowSelect"));
		}
		StringBuilder subtxt = new StringBuilder();
		// Each expression above the chosen one is located in turn in the remaining text, and
		// everything through its end moves into the unchanged prefix, so an earlier duplicate of
		// the target is not matched.
		if(row > 0) {//如果选择的不是第一行，添加选择行之上的公式
			for(int i = 0 ; i < row ; i ++) {
				String formulaStr = lstFormula.get(i).toString().replaceAll(" ","");
				formulaStr = formula2LowerCase(formulaStr);
				int indexOf = oldtxt.indexOf(formulaStr);
				subtxt.append(oldtxt, 0, indexOf + formulaStr.length());
				oldtxt = oldtxt.substring(indexOf+formulaStr.length());
			}
		}

		// The target is matched without spaces and case-insensitively, and the remaining text is
		// stripped of spaces as well.
		String expr = lstFormula.get(row).toString().replaceAll(" ","");
		expr = formula2LowerCase(expr);
		//公式去空格
		oldtxt = StringUtils.isEmpty(oldtxt) ? oldtxt : oldtxt.replaceAll(" ", "");
		int indexOf = oldtxt.toLowerCase(Locale.ENGLISH).indexOf(expr.toLowerCase(Locale.ENGLISH));
		subtxt.append(oldtxt, 0, indexOf);
		oldtxt = oldtxt.substring(indexOf + expr.length());
		// If the expressions print as a(1) and b(2), text "a(1)+b(2)" with row 1 and new "b(3)"
		// yields prefix "a(1)+", empty remainder, and "a(1)+b(3)". Both text fields receive the
		// result.
		getModel().setValue(TEXT_AREA_TAG,subtxt +  formula + oldtxt);
		getModel().setValue(TEXT_AREA,subtxt +  formula + oldtxt);
	}
}
