/*
 * Edits a reconciliation template: header settings, grid rows pairing check-side and
 * elimination-side member selections, validity periods, scenarios and an optional custom
 * difference formula. Each row's multi-member selection lives in three places kept in step: a
 * display-text field, detail rows in detailscope or elimdetailscope, and a JSON list in the page
 * cache under keys like row0company, which the row add, move, delete and copy handlers shift.
 * initDim caches the model's dimension layout once, and column visibility, options and validation
 * read it. btn_confirm syncs fields, then validates and saves in a transaction; in custom-formula
 * mode both wait until customEvent receives the formula text.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.util.CheckedFormulaUtil;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.papertemplate.PaperTemplateScenarioSettingConstant;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.AdjustCatalogUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Form plugin for bcm_checktmpl records. The platform calls initialize and registerListener first,
 * then afterCreateNewData for a new record or afterBindData for a loaded one. User actions then
 * arrive through propertyChanged, click, itemClick, the operation hooks, closedCallBack and
 * customEvent, which share state mostly through the page cache.
 */
public class CheckTmplEditPlugin extends AbstractBaseFormPlugin {

    private static final String btn_save = "save";
    private static final String btn_copy = "copy";

    /**
     * Operation keys that afterDoOperation switches on, so they must match the operation keys
     * configured on the form's toolbar.
     */
    private static final String btn_addline = "newentry";
    private static final String ctl__moveup = "moveentryup";
    private static final String ctl_movedomn = "moveentrydown";
    private static final String ctl_deleteentry = "deleteentry";
    private static final String ctl_account = "account";
    private static final String ctl_accounttree = "accounttree";
    private static final String ctl_changetype = "changetype";
    private static final String ctl_datasort = "datasort";
    private static final String ctl_multigaap = "multigaap";
    private static final String ctl_elim_changetype = "elim_changetype";
    private static final String ctl_elim_datasort = "elim_datasort";
    private static final String ctl_elim_multigaap = "elim_multigaap";
    private static final String ctl_company = "company";
    private static final String ctl_elim_company = "elimcompany";
    private static final String ctl_entryentity = "entryentity";
    private static final String ctl_elim_account = "elim_account";
    private static final String ctl_elim_accounttree = "elimaccounttree";
    /**
     * When issingledc is false, beforeDoSave overwrites elimdc with dc on every row, so the
     * elimination debit/credit setting then simply mirrors the check one.
     */
    private static final String ctl_dc = "dc";
    private static final String ctL_elimdc = "elimdc";
    private static final String ctl_diffitem = "diffitem";
    private static final String ctl_mycompany = "mycompany";
    private static final String ctl_audittrail = "audittrail";
    private static final String ctl_elim_audittrail = "elimaudittrail";

    /**
     * Page cache keys written once by initDim. define_dim holds a JSON list of maps with id, name,
     * number and ctl_number, one per non-system dimension in dseq order. The three isspptXXX keys
     * hold the strings "true" or "false" that refreshPageByDim compares against.
     */
    private static final String pagecache_definedim = "define_dim";
    private static final String pagecache_isspptdatasort = "isspptdatasort";
    private static final String pagecache_isspptmultrule = "isspptmultrule";
 	private static final String pagecache_isspptmycompany = "isspptmycompany";
 	/**
 	 * The key of the permission-class field, also reused as a page-cache key that carries the
 	 * class id across a copy operation.
 	 */
 	private static final String prmcalss = "permclass";
 	private static final String diffmode = "diffmode";

 	/**
 	 * Field holding the parsed custom formula. validateCheckTmpl requires it whenever diffmode is
 	 * 4, and afterBindData renders it back into the formula control.
 	 */
 	private static final String diffmodeformula = "diffmodeformula"; // 自定义公式;
 	/**
 	 * Key of the custom formula editor control. The plugin sends it JSON commands through setData,
 	 * such as text updates and text requests, and it answers text requests with a getText custom
 	 * event.
 	 */
 	private static final String FORMULA_SETTING_TXT = "cvtformulasettingtext";
 	/**
 	 * Prefix for the random factor signs made by getComboSign. Each sign is a page-cache key that
 	 * maps a display token back to its CVT expression.
 	 */
 	private static final String DIFFFORMULACV = "cvtdiffformulacv";
 	private static final String elim_accounttree = "elim";

 	/**
 	 * Page cache flag that tells customEvent the next getText event answers a parse request from
 	 * handelFormulasave and is not a plain display refresh.
 	 */
 	private static final String handleformularesolve = "handleformularesolve";


	/**
 	 * 初始时显示生效期间;
 	 */
	private static final String ctr_effectivetext = "effectivetext";
	/**
	 * Entry entity behind effectivetext. Each row has seq, effectiveyear, applytype, yearscope and
	 * an optional effectiveperiod. The ExpiredDate callback rebuilds these rows and
	 * initShowEffective reads them back.
	 */
	private static final String ctr_entryentity_effective = "effective";

	/**
	 * 初始显示适用情景;
	 */
	private static final String ctr_mulscenariotext = "mulscenariotext";
	/**
	 * Entry entity behind mulscenariotext, with rows of seq, isexcept, scenariomeb and
	 * scenarioscope. validateCheckTmpl rejects a template with no rows here.
	 */
	private static final String ctr_entryentity_scenarios = "scenarios";

	/**
	 * Operation and status labels for writeOperationLog. The save paths choose the 'new save'
	 * label when the isNew form parameter is present and the plain save label otherwise.
	 */
	private static String getOperationSaveNew() {
		return ResManager.loadKDString("新增保存", "CheckTmplEditPlugin_0", "fi-bcm-formplugin", new Object[] {});
	}

	private static String getOperationSave() {
		return ResManager.loadKDString("保存", "CheckTmplEditPlugin_1", "fi-bcm-formplugin", new Object[] {});
	}

	private static String getOperationCopy() {
		return ResManager.loadKDString("复制", "CheckTmplEditPlugin_2", "fi-bcm-formplugin", new Object[] {});
	}

	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "CheckTmplEditPlugin_3", "fi-bcm-formplugin", new Object[] {});
	}

	private static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "CheckTmplEditPlugin_4", "fi-bcm-formplugin", new Object[] {});
	}

	/**
	 * The six multi-select fields whose row-keyed page cache entries the move and delete handlers
	 * swap. User-dimension columns are swapped separately by listDimDomn.
	 */
	private static final List<String> PRESET_DIMFIELDS = Collections
			.unmodifiableList(Arrays.asList(ctl_accounttree, ctl_elim_accounttree, ctl_audittrail, ctl_elim_audittrail, ctl_company, ctl_elim_company ));
	/**
	 * Fields that are mapped to SingleF7TypeEnum.LEAF before initSingleMemberF7, so their pickers
	 * are configured for leaf members.
	 */
	private final List<String> SINGLE_CTL_KEY = Arrays.asList(ctl_datasort, ctl_multigaap, ctl_mycompany);

	@Override
	public void initialize() {
		super.initialize();
		// Builds the field-to-F7-type map that initSingleMemberF7 consumes. The initial size of 16
		// is only a capacity hint.
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(SINGLE_CTL_KEY, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		// Both initF7Filters and initDim return early when no model id can be resolved, so a form
		// opened without KEY_MODEL_ID gets no filters and no cached dimension layout.
		initF7Filters();
        // Runs before the data is bound, so afterBindData, refreshPageByDim, initCheckConfig and
        // click can rely on the define_dim and support-flag cache entries.
        initDim();

        // When BlackListUtils reports the CMLink feature, the islinkage field is hidden.
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"islinkage"});
        }
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap", "advcontoolbarap");

		// Clicks on the preset dimension columns on both sides are routed to click, which opens
		// the multi-member F7 for the dimension mapped to that column.
		addClickListeners(CheckConstant.PRESET_DIMFIELDS.toArray(new String[] {}));
		addClickListeners(CheckConstant.PRESET_ELIM_DIMFIELDS.toArray(new String[] {}));

		// These text fields are not edited directly. A click opens a dialog, and the dialog's
		// result comes back through closedCallBack.
		addClickListeners(ctl_company, ctl_elim_company,ctr_effectivetext, ctr_mulscenariotext);
		addClickListeners(ctl_audittrail, ctl_elim_audittrail);
		addClickListeners(ctl_accounttree, ctl_elim_accounttree);


		// Limits the permission-class and adjust-catalog pickers to the model passed in the
		// KEY_MODEL_ID form parameter.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(prmcalss), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		AdjustCatalogUtil.setAdjustCatalogFilter((BasedataEdit) this.getControl("adjustcatalog"),
				this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Properties without a name are ignored before the change set is read.
		String key = e.getProperty().getName();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		// Only the first change in the set is used. Its row index addresses entry fields, and
		// header fields ignore it.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		// For data sort, company and multi-GAAP, the check-side value is mirrored into the
		// matching elimination field on the same row.
		if (ctl_datasort.equals(key)){
			updateElimWhenPropertyChange(e, ctl_datasort, ctl_elim_datasort);
		} else if(ctl_company.equals(key)) {
			updateElimWhenPropertyChange(e, ctl_company, ctl_elim_company);
		} else if(ctl_multigaap.equals(key)) {
			updateElimWhenPropertyChange(e, ctl_multigaap, ctl_elim_multigaap);
		} else if(ctl_changetype.equals(key)) {
			// The change type object is copied as is, because both change-type pickers share the
			// same leaf-member filter from initF7Filters.
			getModel().setValue(ctl_elim_changetype, getModel().getValue(ctl_changetype, rowIndex), rowIndex);
		} else if (diffmode.equalsIgnoreCase(key)) {
				// diffmode 4 is the custom-formula mode. The formula panel is shown only then, and
				// the checkconfig options are rebuilt because the account-order option depends on
				// the diff mode.
				getView().setVisible(Integer.parseInt((String) getModel().getValue(diffmode)) == 4, "flexpanelap2");
				initCheckConfig();
				getView().updateView("flexpanelap2");
		} else if("checkconfig".equals(key)) {
		    updateCheckConfigWhenPropertyChange(e);
		} else if("diffitem".equals(key)) {
		    updateEntryDetailConfig(changeData);
		} else if("effectivetext".equals(key)) {
		    // When the validity text is emptied, its backing entry rows are deleted too. The
		    // writes run between beginInit and endInit, and the dirty flag is reset, so the form
		    // does not treat this cleanup as a user edit.
		    if(null == changeData.getNewValue() || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                getModel().beginInit();
                getModel().setDataChanged(false);
                getModel().setValue("effectivetext", null);
                getModel().deleteEntryData(ctr_entryentity_effective);
                getModel().endInit();
            }
        } else if("mulscenariotext".equals(key)) {
            // Same cleanup for the scenario text and its scenarios entry rows.
            if(null == changeData.getNewValue() || StringUtils.isEmpty(changeData.getNewValue().toString())) {
                getModel().beginInit();
                getModel().setDataChanged(false);
                getModel().setValue("mulscenariotext", null);
                getModel().deleteEntryData(ctr_entryentity_scenarios);
                getModel().endInit();
            }
        }
		
		// When a dimension column (key starting with dim or elimdim) is cleared, its page cache
		// entry and detail rows go with it. A check-side clear also clears the mirrored
		// elimination column: clearing dim2 on row 0 removes the cache entries row0dim2 and
		// row0elimdim2 and empties elimdim2.
		if ((null == changeData.getNewValue() || StringUtils.isEmpty(changeData.getNewValue().toString())) && (key.startsWith("dim") || key.startsWith("elimdim"))) {
			int selRowIndex = changeData.getRowIndex();
			getPageCache().remove(getMulF7Sign(selRowIndex, key));
			getModel().setValue(key, null, selRowIndex);
			DynamicObject entry = getModel().getEntryRowEntity(ctl_entryentity, selRowIndex);
			if (!key.startsWith("elim")) {
				DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
				clearSignData(key, details);
				String elimKey = "elim" + key; 
				getModel().setValue(elimKey, null, selRowIndex);
				getPageCache().remove(getMulF7Sign(selRowIndex, elimKey));
			} else {
				DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
				clearSignData(key, elimdetails);
			}
		}

		// check, diffmodetype and formulatmpl are palette pickers for the formula editor. A pick
		// inserts a factor or template into the editor, and the picker is then emptied on the data
		// entity so the same value can be picked again.
		if (key.equals("check") || key.equals("diffmodetype") || key.equals("formulatmpl")) {
			String newValue = (String) getModel().getValue(key);
			if (StringUtils.isEmpty(newValue)) {
				return;
			}
			String name = "";
			// Maps each check value to its display label. A value not listed here leaves the label
			// empty but is still inserted as a factor.
			if (key.equals("check")) {
				if ("diff".equals(newValue)) {
					name = ResManager.loadKDString("对账差异", "CheckTmplEditPlugin_34", "fi-bcm-formplugin",
							new Object[] {});
				} else if ("myoc".equals(newValue)) {
					name = ResManager.loadKDString("本方原币", "CheckTmplEditPlugin_35", "fi-bcm-formplugin",
							new Object[] {});
				} else if ("opoc".equals(newValue)) {
					name = ResManager.loadKDString("对方原币", "CheckTmplEditPlugin_36", "fi-bcm-formplugin",
							new Object[] {});

				} else if ("diffitem1".equals(newValue)) {
					name = ResManager.loadKDString("差额项一", "CheckTmplEditPlugin_25", "fi-bcm-formplugin",
							new Object[] {});

				} else if ("diffitem2".equals(newValue)) {
					name = ResManager.loadKDString("差额项二", "CheckTmplEditPlugin_26", "fi-bcm-formplugin",
							new Object[] {});
				} else if ("absum".equals(newValue)) {
					name = ResManager.loadKDString("本方对账金额", "CheckTmplEditPlugin_81", "fi-bcm-formplugin",
							new Object[] {});
				} else if ("basum".equals(newValue)) {
					name = ResManager.loadKDString("对方对账金额", "CheckTmplEditPlugin_82", "fi-bcm-formplugin",
							new Object[] {});
				}
				addFactor(key, name, newValue);
				getModel().getDataEntity().set(key, null);
			} else if (key.equals("diffmodetype")) {
				// dc0 and dc1 pass the value as both key and number, which yields the factor
				// CVT("dc0@dc0"), the same token default_formula_2 uses. Any other value is parsed
				// as an int for DiffModeEnum's name and yields CVT("diffmodetype@<value>").
				if ("dc0".equals(newValue) || "dc1".equals(newValue)) {
					name = "dc0".equals(newValue)
							? ResManager.loadKDString("差异处理：抵销金额放科目贷方", "CheckTmplEditPlugin_28",
									"fi-bcm-formplugin", new Object[] {})
							: ResManager.loadKDString("差异处理：抵销金额放科目借方", "CheckTmplEditPlugin_29",
									"fi-bcm-formplugin", new Object[] {});

					addFactor(newValue, name, newValue);
				} else {
					name = DiffModeEnum.getEnumName(Integer.parseInt(newValue));
					addFactor(key, String.format(
							ResManager.loadKDString("差异处理：%s", "CheckTmplEditPlugin_27", "fi-bcm-formplugin", new Object[] {}), name),
							newValue);
				}
				getModel().getDataEntity().set(key, null);
			} else if (key.equals("formulatmpl")) {

				// formulatmpl "1" loads default_formula_1, and any other value loads
				// default_formula_2. packFormula rewrites the CVT calls into display tokens before
				// the control receives them.
				CustomControl custom = (CustomControl) getView().getControl(FORMULA_SETTING_TXT);
				custom.setData(packFormula("1".equals(newValue) ? default_formula_1 : default_formula_2));
				getModel().getDataEntity().set(key, null);

			}

		}

	}

	/**
	 * In the account-order diff modes, options 0, 8 and 9 of checkconfig exclude each other, and
	 * the most recently added one wins. Trace: old "0,", new "0,8," gives addAccount {8} and
	 * accounts {0,8}. Dropping 8 leaves {0}, so "0," is removed and the stored value becomes "8,".
	 */
	private void updateCheckConfigWhenPropertyChange(PropertyChangedArgs e) {
		// A missing diffmode is treated as 3 in this check.
		int diffmode = getModel().getValue("diffmode") == null ? 3
				: Integer.parseInt((String) getModel().getValue("diffmode"));
		if(DiffModeEnum.accountOrderDiffTypes().contains(diffmode)) {
			List<String> accountGroup = Arrays.asList("0", "8", "9");
			ChangeData changeData = e.getChangeSet()[0];
			String newValue = null == changeData.getNewValue() ? "" : changeData.getNewValue().toString();
			String oldValue = null == changeData.getOldValue() ? "" : changeData.getOldValue().toString();
			List<String> newList = Arrays.asList(newValue.split(","));
			List<String> oldList = Arrays.asList(oldValue.split(","));
			Set<String> addAccount = newList.stream().filter(v -> !oldList.contains(v) && accountGroup.contains(v)).collect(Collectors.toSet());
			Set<String> accounts = newList.stream().filter(v -> accountGroup.contains(v)).collect(Collectors.toSet());
			// The rewrite happens only when this change added one of the grouped options and more
			// than one of them is now selected.
			if(addAccount.size() > 0 && accounts.size() > 1) {
				String selctAccount = addAccount.stream().findAny().get();
				accounts.removeIf(v -> v.equals(selctAccount));
				for (String ac : accounts) {
					newValue = newValue.replace(ac + ",", "");
				}
				// The rewritten value is set inside beginInit/endInit so that it does not re-enter
				// propertyChanged.
				getModel().beginInit();
				getModel().setValue("checkconfig", newValue);
				getModel().endInit();
			}
		}
 	}

    /**
     * Replaces the diffmode combo with a fixed list of ten DiffModeEnum items. Each item's value
     * is the enum's numeric value as a string, which other code reads back with Integer.parseInt.
     */
    private void updateDiffModeView() {
        ComboEdit comboEdit = (ComboEdit) getControl(diffmode);
        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.BIG.getName()), DiffModeEnum.BIG.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.SMALL.getName()), DiffModeEnum.SMALL.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.ABSBIG.getName()), DiffModeEnum.ABSBIG.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.ABSSMALL.getName()), DiffModeEnum.ABSSMALL.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.DEBIT.getName()), DiffModeEnum.DEBIT.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.CREDIT.getName()), DiffModeEnum.CREDIT.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.DIRECT.getName()), DiffModeEnum.DIRECT.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.ZERO.getName()), DiffModeEnum.ZERO.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.MANUAL.getName()), DiffModeEnum.MANUAL.getValue() + ""));
        comboItems.add(new ComboItem(new LocaleString(DiffModeEnum.CUSTOM.getName()), DiffModeEnum.CUSTOM.getValue() + ""));
        comboEdit.setComboItems(comboItems);
        getView().updateView(diffmode);
    }

	/**
	 * 对账字段变更时，同步抵销对应字段的值；基础资料类字段同步后抵销字段不可编辑;
	 */
	private void updateElimWhenPropertyChange(PropertyChangedArgs e, String ctlCheck, String ctlElim) {
		// The row comes from the change set, and the value is read back from the model for that
		// row.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object value = getModel().getValue(ctlCheck, rowIndex);
		// Among plain string values only company is copied across. Other string-typed check fields
		// are not mirrored.
		if (value instanceof String) {
			if (ctl_company.equals(ctlCheck)) {
				if(value != null) {
					String valueStr = value.toString();
					getModel().setValue(ctlElim, valueStr, rowIndex);
				}
			}
		} else {
			// A basedata value is shown on the elimination side by its name, and that elimination
			// cell is then disabled for this row. A cleared value clears the elimination cell but
			// does not re-enable it.
			DynamicObject obj = (DynamicObject) value;
			if (obj != null) {
				String valueStr = obj.getString("name");
				getModel().setValue(ctlElim, valueStr, rowIndex);
				FieldEdit elimCtl = this.getView().getControl(ctlElim);
				elimCtl.setEnable(ctlElim, false, rowIndex);
			} else {
				getModel().setValue(ctlElim, null, rowIndex);
			}
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// The formula save button only parses the formula. It does not set isSaveItemClick, so
		// customEvent stores diffmodeformula without validating or saving the template.
		if ("btn_formulasave".equals(evt.getItemKey())) {
			// 自定义公式保存
			handelFormulasave();
			return;
		} else if ("btn_confirm".equals(evt.getItemKey())) {
			// 自定义公式控件取表达式是异步的，需先获取表达式，再在回调中校验并保存
			doSaveCheckTmpl();
		}
	}

	/**
	 * Entry point for the confirm button. beforeDoSave runs first so that elimdc is synced before
	 * either path validates. In formula mode, validation and saving are left to customEvent once
	 * the control returns the formula text; otherwise they run here.
	 */
	private void doSaveCheckTmpl() {
		// 保存前数据设置
		beforeDoSave();
		// 是否自定义公式;
		if (Integer.parseInt((String) getModel().getValue(diffmode)) == 4) {
			// 需要保存自定义公式，首先要生成公式表达式
			getPageCache().put("isSaveItemClick", "true");

			// 解析公式表达式，拿到异步结果之后再校验和保存
			handelFormulasave();
			// Returns without validating. validateCheckTmpl and doSaveCheckTmplData run later from
			// customEvent, because isSaveItemClick was set.
			return;
		}
		// 校验不通过直接退出
		if (!validateCheckTmpl()) {
			// validateCheckTmpl has already shown the reason for failure.
			return;
		}
		// 校验通过，调用正式的保存动作
		doSaveCheckTmplData();
	}

	/**
	 * 正式的保存逻辑
	 */
	private void doSaveCheckTmplData() {
		// The presence of the isNew form parameter, not its value, decides the new-record path:
		// sequence numbering and the 'new save' log label.
		Object isNew = getFormCustomParam("isNew");
		DynamicObject dynamicObject = this.getModel().getDataEntity(true);
		// TX.required joins or opens a transaction. Any exception inside is caught: the message is
		// shown, the transaction is marked for rollback and a failure log entry is written, and
		// nothing is rethrown to the caller.
		try (TXHandle tx = TX.required()) {
			try {
				dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
				dynamicObject.set("modifytime", TimeServiceHelper.now());
				if (null != isNew) {
					// A new template is numbered after the existing ones in the model. With 7
					// templates already stored, the count returns 7 and sequence becomes 8.
					dynamicObject.set("sequence", getTmplCount(getModelId()) + 1);
				}
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "CheckTmplEditPlugin_37", "fi-bcm-formplugin", new Object[] {}));
				// Permission classes are saved after the record, inside the same transaction
				// block, so a failure there also rolls back the save.
				PermClassEntityHelper.savePermClassAndLog(getModel().getDataEntity(), getModelId(), getBizAppId(),
						DataPermLogMultiLangEnum.DistributeObject_CHECK_TEMPLATE);
				if (null != isNew) {
					this.writeOperationLog(getOperationSaveNew(), dynamicObject.getString("number"), dynamicObject.getString("name"),
							getOperationStstusSuccess());
				} else {
					this.writeOperationLog(getOperationSave(), dynamicObject.getString("number"), dynamicObject.getString("name"),
							getOperationStstusSuccess());
				}

			} catch (Exception e1) {
				this.getView().showErrorNotification(e1.getMessage());
				tx.markRollback();
				if (null != isNew) {
					this.writeOperationLog(getOperationSaveNew(), dynamicObject.getString("number"), dynamicObject.getString("name"),
							getOperationStstusFail());
				} else {
					this.writeOperationLog(getOperationSave(), dynamicObject.getString("number"), dynamicObject.getString("name"),
							getOperationStstusFail());
				}

			}

		}
		// Clears the cached data entities for bcm_checktmpl after the transaction block closes, on
		// both success and failure.
		SaveServiceHelper.clearDataEntityCache(getEntityKey());

	}

	/**
	 * 获取当前体系下对账模版数量;
	 */
	private Integer getTmplCount(long modelId) {
		// A count(*) aggregate for the model, read back as the num alias. The new record is not
		// yet saved when this runs, so it is not counted.
		DynamicObject count = QueryServiceHelper.queryOne(getEntityKey(), "count(*) as num",
				new QFilter[] { new QFilter("model", QCP.equals, modelId) });
		return count.getInt("num");

	}

	private void beforeDoSave() {
		// The inherited permission check for the confirm button runs before any field is changed.
		checkPerm("btn_confirm");
		
		// 不区分借贷方时，抵销放贷方字段使用和抵销放借方一样的设置;
		if(!isissingledc()) {
		    DynamicObjectCollection dcs = getModel().getEntryEntity(ctl_entryentity);
		    dcs.forEach(dc -> dc.set(ctL_elimdc, dc.get(ctl_dc))); 
		}
	}

    /**
     * Validates the whole template in a fixed order and stops at the first failure, after showing
     * one notification. The order is: header code and name, uniqueness in the model, formula,
     * scenarios, required row fields, grouping rules, duplicate row combinations, difference-item
     * rules and finally CheckHelper.checkAssign, whose result is returned.
     */
    private boolean validateCheckTmpl() {
        DynamicObject dyObj = this.getModel().getDataEntity(true);
        // 编码校验
           String number =  dyObj.get("number").toString();
          if(kd.bos.dataentity.utils.StringUtils.isEmpty(number)){
                getView().showErrorNotification(ResManager.loadKDString("“编码”不能为空。",
                        "CheckTmplEditPlugin_66", "fi-bcm-formplugin", new Object[]{}));
               return false;
           }
           // The code must be at most 30 characters, and CheckHelper.isLetterDigit must accept it.
           if(number.length() > 30) {
               getView().showErrorNotification(ResManager.loadKDString("“编码”长度不能超过30个字符。", "CheckTmplEditPlugin_67", "fi-bcm-formplugin", new Object[]{}));
               return false;
           }
            boolean isNumber = CheckHelper.isLetterDigit(number);
            if (!isNumber) {
                getView().showErrorNotification(ResManager.loadKDString("“编码”只能输入字母跟数字。",
                        "CheckTmplEditPlugin_68", "fi-bcm-formplugin", new Object[]{}));

                return false;

            }

        // 校验名称
        String name = dyObj.get("name").toString();
        if (StringUtils.isEmpty(name)) {
            getView().showErrorNotification(ResManager.loadKDString("“名称”不能为空。",
                    "CheckTmplEditPlugin_69", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }

        // number跟name的唯一性校验 -- 模型 + number + 名称
        long id = dyObj.getLong("id"); // 编辑界面
        // id is 0 for an unsaved record. exists tells whether a record with this id is stored. A
        // non-zero id with no stored record means the template was deleted elsewhere since the
        // form opened.
        long modelId = dyObj.getDynamicObject("model").getLong("id");
        QFilter filter1 = new QFilter("number", QCP.equals, number);
        QFilter filter2 = new QFilter("name", QCP.equals, name);
        QFilter filter3 = new QFilter("model", QCP.equals, modelId);
        QFilter filter4 = new QFilter("id", QCP.not_equals, id);
        boolean isEdit = QueryServiceHelper.exists(getEntityKey(), id);
        //如果是编辑状态，但是却不存在了，要提示并且不允许保存
        if (id != 0 && !isEdit) {
            getView().showTipNotification(ResManager.loadKDString("模板已被删除，请先刷新数据后再操作。", "CheckTmplListPlugin_42", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }

        // A new record is a duplicate if any template in the model has the same code. An edited
        // record is a duplicate only if another id in the model has it.
        if (!isEdit) {

            QFilter[] qFilters1 = new QFilter[]{filter1, filter3};
            boolean numberFlag = QueryServiceHelper.exists(getEntityKey(), qFilters1);
            if (numberFlag) {
                getView().showErrorNotification(ResManager.loadKDString("“编码”重复。",
                        "CheckTmplEditPlugin_70", "fi-bcm-formplugin", new Object[]{}));
                return false;
            }
        } else {
            QFilter[] qFiltersEdit = new QFilter[]{filter1, filter3, filter4};
            DynamicObjectCollection collection = QueryServiceHelper.query(getEntityKey(), "id", qFiltersEdit);
            if (collection.size() > 0) {
                getView().showErrorNotification(ResManager.loadKDString("“编码”重复。",
                        "CheckTmplEditPlugin_70", "fi-bcm-formplugin", new Object[]{}));
                return false;
            }
        }

        // 名称
        QFilter[] qFilters2 = new QFilter[]{filter2, filter3, filter4};
        boolean nameFlag = QueryServiceHelper.exists(getEntityKey(), qFilters2);
        if (nameFlag) {
            getView().showErrorNotification(ResManager.loadKDString("“名称”重复。",
                    "CheckTmplEditPlugin_71", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }

        // 校验自定义公式是否为空
        if (dyObj.getInt(diffmode) == 4
                && kd.bos.dataentity.utils.StringUtils.isEmpty(dyObj.getString(diffmodeformula))) {
            getView().showErrorNotification(ResManager.loadKDString("“自定义公式”未填写。",
                    "CheckTmplEditPlugin_72", "fi-bcm-formplugin", new Object[]{}));

            return false;
        }

        // 校验适用情景
        boolean isEnableDatasort = false;
        boolean isEnableMultRule = false;
        // At least one scenario row is required. On a new record, initShowScenarios seeds one from
        // the parent page's scenario.
        if (dyObj.getDynamicObjectCollection(ctr_entryentity_scenarios).size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("“适用情景”不能为空。",
                    "CheckTmplEditPlugin_88", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }

        DynamicObjectCollection col = (DynamicObjectCollection) dyObj.get(ctl_entryentity);

        // A template without grid rows is rejected before the per-row checks.
        if (col.size() == 0) {

            getView().showErrorNotification(
                    ResManager.loadKDString("请填充分录数据。", "CheckTmplEditPlugin_73", "fi-bcm-formplugin", new Object[]{}));
            return false;
        }

        // 是否存在审计线索、变动类型维度;
        boolean existAT = MemberReader.isExistAuditTrailDimension(modelId);
        boolean existCT = MemberReader.isExistChangeTypeDimension(modelId);

        // The account text must be non-empty and must split into at least one part. A value of
        // only commas, such as ",", splits to length 0 and is rejected.
        for (int row = 0; row < col.size(); row++) {
            if (!(!kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(row).getString(ctl_accounttree))
                    && col.get(row).getString(ctl_accounttree).split(",").length != 0)) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入对账“科目”。",
                                        "CheckTmplEditPlugin_41", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }
            if (existCT && kd.bos.dataentity.utils.StringUtils
                    .isEmpty(col.get(row).getString("changetype"))) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入对账“变动类型”。",
                                        "CheckTmplEditPlugin_42", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }

            if (!(!kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(row).getString("elimaccounttree"))
                    && col.get(row).getString("elimaccounttree").split(",").length != 0)) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入抵销“科目”。",
                                        "CheckTmplEditPlugin_43", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }
            if (existCT && kd.bos.dataentity.utils.StringUtils.isEmpty(
                    col.get(row).getString("elim_changetype"))) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入抵销“变动类型”。",
                                        "CheckTmplEditPlugin_44", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }

            if (existAT && kd.bos.dataentity.utils.StringUtils
                    .isEmpty(col.get(row).getString("audittrail"))) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入对账“审计线索”。",
                                        "CheckTmplEditPlugin_45", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }
            if (existAT && kd.bos.dataentity.utils.StringUtils
                    .isEmpty(col.get(row).getString("elimaudittrail"))) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入抵销“审计线索”。",
                                        "CheckTmplEditPlugin_46", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }
            // The elimination company is checked through its display text here. The detail rows
            // are checked further down.
            if (null == col.get(row).get(ctl_elim_company)
                    || "".equals(col.get(row).get(ctl_elim_company))) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入抵销“往来组织”。",
                                        "CheckTmplEditPlugin_47", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }

        }
        
        
        // Non-difference rows may not use group "0". All offending rows are reported at once,
        // joined with 、, for example rows 2 and 5 give "2、5".
        List<String> num = new ArrayList<>(16);
        for (int rowIdx = 0; rowIdx < col.size(); rowIdx++) {
        	DynamicObject dy = col.get(rowIdx);
        	if(!dy.getBoolean(ctl_diffitem) && "0".equals(dy.get("entrygroup"))) {
        		num.add((rowIdx + 1) + "");
            }
        }
        if(num.size() > 0) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行非差额项“分组”不可选择“不区分”。", "CheckTmplEditPlugin_76", "fi-bcm-formplugin", new Object[] {}), String.join("、", num)));
            return false;
        }
        
		// Among non-difference rows, entrymyop "0" cannot be mixed with the other values. Either
		// every such row is "0" or none is.
		List<DynamicObject> bothSideRows = col.stream().filter(e -> !e.getBoolean(ctl_diffitem)).filter(e -> "0".equals(e.getString("entrymyop"))).collect(Collectors.toList());//本方&对方行；
		List<DynamicObject> oneSideRows = col.stream().filter(e -> !e.getBoolean(ctl_diffitem)).filter(e -> !"0".equals(e.getString("entrymyop"))).collect(Collectors.toList());//本方或对方行；
		if(bothSideRows.size() > 0 && oneSideRows.size() > 0) {
		    getView().showErrorNotification(ResManager.loadKDString("模板设置为“本方”或“对方”后，其他非差额行不可再设置为“本方&对方”。", "CheckTmplEditPlugin_77", "fi-bcm-formplugin", new Object[] {}));
		    return false;
		}

        // 数据分类和准则开关
        QFilter modelFilter = new QFilter("id", QCP.equals, modelId);
        // The model's data-sort and multi-GAAP switches decide whether those two row fields are
        // mandatory.
        DynamicObject model1 = QueryServiceHelper.queryOne("bcm_model",
                "isspptdatasort, isspptmultrule", new QFilter[]{modelFilter});
        isEnableDatasort = model1.getBoolean("isspptdatasort");
        isEnableMultRule = model1.getBoolean("isspptmultrule");

        for (int rowIdx = 0; rowIdx < col.size(); rowIdx++) {

            if (isEnableDatasort
                    && col.get(rowIdx).get(ctl_datasort) == null) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入“数据分类”。",
                                        "CheckTmplEditPlugin_48", "fi-bcm-formplugin", new Object[]{}),
                        rowIdx + 1));

                return false;

            }
            if (isEnableMultRule
                    && col.get(rowIdx).get(ctl_multigaap) == null) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("第 %s 行请录入“准则”。",
                                        "CheckTmplEditPlugin_49", "fi-bcm-formplugin", new Object[]{}),
                        rowIdx + 1));

                return false;

            }

        }


        // 校验对账和抵销往来组织是否已录入
        for (int row = 0; row < col.size(); row++) {
            // Both detail collections must have rows, and the check side must contain a detail
            // whose sign is company.
            DynamicObjectCollection details = col.get(row)
                    .getDynamicObjectCollection("detailscope");
            if (null == details || details.size() == 0) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("第 %s 行请录入对账“往来组织”。", "CheckTmplEditPlugin_50", "fi-bcm-formplugin", new Object[]{}),
                        row + 1));
                return false;
            }

            DynamicObjectCollection elimDetails = col.get(row)
                    .getDynamicObjectCollection("elimdetailscope");
            if (null == elimDetails || elimDetails.size() == 0) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("第 %s 行请录入抵销“往来组织”。","CheckTmplEditPlugin_51", "fi-bcm-formplugin", new Object[]{}), row + 1));
                return false;
            } else {
                // 判断是否有往来组织
                boolean hasData = false;
                for (DynamicObject dy : details) {
                    String sign = dy.getString("sign");
                    if ("company".equals(sign)) {
                        hasData = true;
                        break;
                    }
                }
                if (!hasData) {
                    getView().showErrorNotification(String.format(ResManager
                                    .loadKDString("第 %s 行请录入对账“往来组织”。", "CheckTmplEditPlugin_52", "fi-bcm-formplugin", new Object[]{}),
                            row + 1));
                    return false;
                }
            }
        }

        // 查询模型下非系统维度
        QFilter mFilter = new QFilter("model", QCP.equals, modelId);
        QFilter isSys = new QFilter("issysdimension", QCP.equals, false);
        QFilter[] filters = new QFilter[] { mFilter, isSys };
        DynamicObjectCollection allUserDefines = QueryServiceHelper.query("bcm_dimension",
                "id,name,shortnumber", filters, "dseq");

        int size = 0;
        HashMap<String, String> dimNameCache = new HashMap<>(16);
        if (null != allUserDefines && allUserDefines.size() > 0) {
            size = allUserDefines.size();
            for (int i = 0; i < allUserDefines.size(); i++) {
                DynamicObject dy = allUserDefines.get(i);
                String key = "dim" + (i + 1);
                dimNameCache.put(key, dy.getString("name"));
                dimNameCache.put(key + "sNum", dy.getString("shortnumber"));
            }
        }

        // 自定义维度分录校验
        if (size > 0) {
            // 自定义维度
            for (int detailRow = 0; detailRow < col.size(); detailRow++) {
                DynamicObjectCollection userDefines = col.get(detailRow)
                        .getDynamicObjectCollection("detailscope");
                if (null == userDefines || userDefines.size() == 0) {
                    getView().showErrorNotification(String.format(ResManager
                                    .loadKDString("第 %1$s 行请录入对账“%2$s”。",
                                            "CheckTmplEditPlugin_53", "fi-bcm-formplugin", new Object[]{}),
                            detailRow + 1, dimNameCache.get("dim1")));
                    return false;
                } else {
                    DynamicObjectCollection elimUserDefine = (col
                            .get(detailRow))
                            .getDynamicObjectCollection("elimdetailscope");
                    if (null == elimUserDefine || elimUserDefine.size() == 0) {
                        getView().showErrorNotification(String.format(ResManager
                                        .loadKDString("第 %1$s 行请录入抵销“%2$s”。",
                                                "CheckTmplEditPlugin_54", "fi-bcm-formplugin", new Object[]{}),
                                detailRow + 1, dimNameCache.get("dim1")));

                        return false;
                    } else {

                        // 获取对账下自定义维度的
                        HashMap<String, List<Pair<Long, Integer>>> mapCache = getStringListHashMap(size,
                                userDefines, "");

                        // 获取抵销下自定义维度的
                        HashMap<String, List<Pair<Long, Integer>>> elimMapCache = getStringListHashMap(size,
                                elimUserDefine, "elim");
                        for (int index = 1; index <= size; index++) {
                            String currentDimKey = ("dim" + index);
                            String currentDimName = dimNameCache.get(currentDimKey);
                            List<Pair<Long, Integer>> ids = mapCache.get(currentDimKey);
                            if (ids == null || ids.size() == 0) {
                                getView().showErrorNotification(String.format(ResManager
                                                .loadKDString("第 %1$s 行请录入对账“%2$s”。",
                                                        "CheckTmplEditPlugin_53", "fi-bcm-formplugin", new Object[]{}),
                                        detailRow + 1, currentDimName));
                                return false;
                            }
                            List<Pair<Long, Integer>> elimIds = elimMapCache.get("elim" + currentDimKey);
                            if (elimIds == null || elimIds.size() == 0) {
                                getView().showErrorNotification(String.format(ResManager
                                                .loadKDString("第 %1$s 行请录入抵销“%2$s”。",
                                                        "CheckTmplEditPlugin_54", "fi-bcm-formplugin", new Object[]{}),
                                        detailRow + 1, currentDimName));

                                return false;
                            }
                        }

                    }
                }
            }
        }
        // 自定义维度防重校验
        List<String> combIds = new ArrayList<>(10);
        // Builds one key per non-difference row that has account and change type set: change type
        // id, then getRowDimIds, then data sort and GAAP ids when those switches are on. Two equal
        // keys mean two rows configure the same combination.
        if (col.size() != 0) {

            // 先合并doc中对账维度成员;
            for (DynamicObject obj : col) {
                if (obj.get(ctl_account) != null && obj.get(ctl_changetype) != null) {
                	if(Boolean.parseBoolean(obj.get(ctl_diffitem).toString())) {
                		continue;
                	}
                    StringBuilder idComb = new StringBuilder();
                    idComb.append(((DynamicObject) obj.get(ctl_changetype)).getLong("id"));
                    idComb.append(getRowDimIds(obj));
                    // 数据分类;
                    if (isEnableDatasort && obj.get(ctl_datasort) != null) {
                        idComb.append(((DynamicObject) obj.get(ctl_datasort)).getLong("id"));
                    }
                    // 准则;
                    if (isEnableMultRule && obj.get(ctl_multigaap) != null) {
                        idComb.append(((DynamicObject) obj.get(ctl_multigaap)).getLong("id"));
                    }
                    combIds.add(idComb.toString());
                }
            }
        }
        // isRepeat returns true when all keys are distinct, so false here means a duplicate.
        if (!isRepeat(combIds)) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "科目与变动类型（与自定义维度）组合数据重复。",
                    "CheckTmplEditPlugin_57", "fi-bcm-formplugin", new Object[]{}));

            return false;
        } else if(col.stream().filter(e-> e.getBoolean(ctl_diffitem)).count() == col.size()){
        	 getView().showErrorNotification(ResManager.loadKDString(
 					"至少存在一行为非“差额项”行。",
 					"CheckTmplEditPlugin_58", "fi-bcm-formplugin", new Object[] {}));

 			return false;
        }
        

        // 差额项校验;
        Set<String> entryGroup = new HashSet<>(16);
        // diffEntryGroup maps each group to the first elimination account of every difference row
        // in it. entryGroup collects the groups used by non-difference rows. A missing group
        // counts as "1".
        Multimap<String, Long> diffEntryGroup = HashMultimap.create();
        for (int row = 0; row < col.size(); row++) {
            DynamicObject dynamicObject = col.get(row);
            // Account member ids of the accounttree details on each side of this row.
            List<Long> elimAccountList = getAccount(dynamicObject, false);  // 抵销科目
            List<Long> accountList = getAccount(dynamicObject, true);   // 对账科目
            // 校验如果勾选了差额项那么可供选择的项只有一个，审计线索、科目只能选择一个末级
            if (dynamicObject.getBoolean(ctl_diffitem)) {
                // On a difference row, a comma in the elimination audit-trail or account text
                // means more than one member was picked.
                if (dynamicObject.getString(ctl_elim_audittrail).contains(",")) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "“差额项”抵销“审计线索”只能为一个明细。",
                            "CheckTmplEditPlugin_59", "fi-bcm-formplugin", new Object[]{}));

                    return false;
                }
                if (dynamicObject.getString(ctl_elim_accounttree).contains(",")) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "“差额项”“科目”只能为一个明细。",
                            "CheckTmplEditPlugin_60", "fi-bcm-formplugin", new Object[]{}));
                    return false;
                }
                diffEntryGroup.put(dynamicObject.getString("entrygroup") == null ? "1"
                        : dynamicObject.getString("entrygroup"), elimAccountList.get(0));

                // 差额项科目不能为自定义属性
                elimAccountList.addAll(accountList);
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_definedpropertyvalue", "id", new QFilter("id", QCP.in, elimAccountList).toArray());
                if(null != query && query.size() != 0) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "“差额项”“科目”不能是自定义属性。",
                            "CheckTmplEditPlugin_61", "fi-bcm-formplugin", new Object[]{}));
                    return false;
                }
                // The first elimination account must be a leaf in the model's account tree.
                IDNumberTreeNode acct = MemberReader.findMemberById(dyObj.getLong("model_id"), "bcm_accountmembertree", elimAccountList.get(0));
                if (!acct.isLeaf()){
                    getView().showErrorNotification(ResManager
                            .loadKDString("“差额项”抵销“科目”只能为一个明细。", "CheckTmplEditPlugin_62", "fi-bcm-formplugin", new Object[] {}));
                    return false;
                }
            } else {
                // 校验: 非差额项时，抵销科目为多选时须与对账科目配置一致
            	if(elimAccountList.size() > 1) {
            		 if(!(elimAccountList.containsAll(accountList) && accountList.containsAll(elimAccountList))){
                         getView().showErrorNotification(String.format(
                                 ResManager.loadKDString("第%s行抵销科目配置应为单选或与对账科目配置范围一致。", "CheckTmplEditPlugin_83", "fi-bcm-formplugin", new Object[] {}),
                                 row + 1));
                         return false;
                     }
            	}
               
                entryGroup.add(dynamicObject.getString("entrygroup") == null ? "1" : dynamicObject.getString("entrygroup"));
            }
        }
        
        // Each group used by non-difference rows needs difference items of its own, or else group
        // "0" must have some.
        for(String group : entryGroup) {
            Collection<Long> accounts = diffEntryGroup.get(group);
            if (accounts != null && accounts.size() > 0) {//分组下有差额项的情况
                String groupName = "0".equals(group) ? ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[] {}) : group;
                if (accounts.size() > 2) {
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65", "fi-bcm-formplugin", new Object[] {}), groupName));
                    return false;
                } else if (accounts.size() == 2 && dyObj.getInt(diffmode) != 4 && accounts.stream().anyMatch(p -> isDc(modelId, p)) != accounts.stream().anyMatch(p -> !isDc(modelId, p))) {
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。", "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[] {}), groupName));
                    return false;
                } 
            } else {//分组下没有差额项时，需配置不区分分组的差额项
                if(!diffEntryGroup.containsKey("0")) {
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("分组%s未配置差额项。", "CheckTmplEditPlugin_86", "fi-bcm-formplugin", new Object[] {}), group));
                    return false;
                }
            }
        }
        //差额项分组中不属于非差额项分组的部分
        Set<String> diffGroupKeys = new HashSet<>(diffEntryGroup.keySet());
        boolean containAllEntryGroup = diffGroupKeys.containsAll(entryGroup);
        diffGroupKeys.removeAll(entryGroup);
        
        if(diffGroupKeys.size() > 0) {
            // When every used group already has its own difference items, a group "0" item is
            // reported as unnecessary, and any other leftover group is reported as missing its
            // non-difference rows.
            if(containAllEntryGroup) {
                if(diffGroupKeys.contains("0")) {
                    getView().showErrorNotification(ResManager.loadKDString("所有分组都已配置差额项，无需配置不区分分组差额项。",
                            "CheckTmplEditPlugin_87", "fi-bcm-formplugin", new Object[] {}));
                    return false;
                }
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。", "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[] {}),
                        String.join("、", diffGroupKeys)));
                return false;
            } else {
                diffGroupKeys.remove("0");
                if(diffGroupKeys.size() > 0) {
                    getView().showErrorNotification(String.format(
                            ResManager.loadKDString("差额项配置的分组%s不存在对应分组的非差额项行。", "CheckTmplEditPlugin_89", "fi-bcm-formplugin", new Object[] {}),
                            String.join("、", diffGroupKeys)));
                    return false;
                }
            }
        }
        
        // A HashMultimap returns an empty collection for a missing key, so this block runs with
        // zero items when group "0" is unused, and that passes.
        if(null != diffEntryGroup.get("0")) {
            Collection<Long> accounts = diffEntryGroup.get("0");
            if(accounts.size() > 2) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("分组%s的“差额项”最多设置2项。", "CheckTmplEditPlugin_65", "fi-bcm-formplugin", new Object[] {}), ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[] {})));
                return false;
            } else if (accounts.size() == 2 && dyObj.getInt(diffmode) != 4 && accounts.stream().anyMatch(p -> isDc(modelId, p)) != accounts.stream().anyMatch(p -> !isDc(modelId, p))) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("分组%s的“差额项”勾选2项时，必须是一借一贷。", "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[] {}), ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[] {})));
                return false;
            } 
        }
        // The assignment check's message is shown only when it fails with text. Its boolean is the
        // final validation result.
        Pair<Boolean, String> checkAssignRes = CheckHelper.checkAssign(modelId, dyObj);
        if (!checkAssignRes.p1 && StringUtils.isNotEmpty(checkAssignRes.p2)) {
            getView().showTipNotification(checkAssignRes.p2);
        }

        return checkAssignRes.p1;
    }

	/**
	 * Every close of this form returns "success" to the parent page, whether or not anything was
	 * saved.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		getView().returnDataToParent("success");

	}

	public String getEntityKey() {
		return "bcm_checktmpl";
	}

	/**
	 * The prefix is "" for the check side and "elim" for the elimination side. On the elimination
	 * side this reads elimdetailscope rows whose elimsign is elimaccounttree and collects their
	 * elimmemberid.
	 */
	private List<Long> getAccount(DynamicObject obj, boolean accountBolean) {
		String account = accountBolean ? "" : "elim";
		List<Long> dpropertyid = new ArrayList<>(10);
		DynamicObjectCollection dn = obj.getDynamicObjectCollection(account + "detailscope");
		dn.stream().filter(p -> (account + "accounttree").equals(p.getString(account + "sign")))
				.forEach(p -> dpropertyid.add(p.getLong((account + "memberid"))));
		return dpropertyid;
	}

	/**
	 * Reads the account's drcrdirect property from MemberReader and tests whether it equals the
	 * index of BORROW_PLUS_lOAN_MINUS.
	 */
	private static boolean isDc(Long modelId, Long accountId) {
		return DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex()
				.equals(MemberReader.findMemberById(modelId.longValue(), "bcm_accountmembertree", accountId)
						.getProperty("drcrdirect"));
	}

	/**
	 * 
	 * @param size 自定义维度数量
	 * @param userDefines 明细集合
	 * @param preKey 字段前缀，抵销为elim
	 * @return 维度标识 -> 成员id与范围列表
	 */
	private HashMap<String, List<Pair<Long, Integer>>> getStringListHashMap(int size,DynamicObjectCollection userDefines, String preKey) {
		// Groups detail rows by their sign, such as dim1 or elimdim1, into lists of distinct
		// (member id, scope) pairs. Rows with member id 0 still create an empty list for their
		// sign, which the caller treats as missing.
		HashMap<String, List<Pair<Long, Integer>>> mapCache = new HashMap<>(16);
		for (DynamicObject userDefine : userDefines) {
		    String sign = userDefine.getString(preKey + "sign");
			for (int index = 1; index <= size; index ++){
				List<Pair<Long, Integer>> list = mapCache.get(sign);
				if (list == null){
					list = new ArrayList<>(10);
				}
				long memberId =  userDefine.getLong(preKey + "memberid");
				int scope =  userDefine.getInt(preKey + "scope");
				if(memberId != 0) {
                    Pair<Long, Integer> p = Pair.onePair(memberId, scope);
                    if(!list.contains(p)) {
                        list.add(p);
                    }
                }
                mapCache.put(sign, list);
			}

		}
		return mapCache;
	}

	/***
	 * 获取行中明细维度成员与范围的组合值
	 */
	private String getRowDimIds(DynamicObject dyObj) {
		// Concatenates member id and scope of every detail row, sorted by sign, with no
		// separators. Rows (sign company, 101, 10) and (sign accounttree, 55, 10) sort accounttree
		// first and give "551010110".
		StringBuilder rowDimIds = new StringBuilder();
		DynamicObjectCollection dynamicObjects = dyObj.getDynamicObjectCollection("detailscope");
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			List<DynamicObject> sortecDymic = dynamicObjects.stream().sorted(Comparator.comparing(e -> e.getString("sign"))).collect(Collectors.toList());
			for (DynamicObject detail : sortecDymic) {
				if (detail != null) {
					Object memberId = detail.get("memberid");
					if(memberId != null) {
						rowDimIds.append(memberId).append(detail.get("scope"));
					}
				}
			}
		}
		return rowDimIds.toString();
	}

	/**
	 * Returns true when the list has no duplicates, by comparing its size with the size of a
	 * HashSet of it. A null list returns false. ["a","b","a"] gives 3 against 2, so false.
	 */
	private static boolean isRepeat(List<? extends Object> list) {
		if (null == list) {
			return false;
		}
		return list.size() == new HashSet<>(list).size();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Defaults are applied only when a model id can be resolved.
		super.afterCreateNewData(e);
		if (getModelId() == 0) {
			return;
		}
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();

		if (OperationStatus.ADDNEW.equals(status)) {
			getModel().setValue("model", map.get("KEY_MODEL_ID"));
			getModel().setValue("scenario", map.get("KEY_SCENARIO_ID"));
			// The catalog parameter is a JSON object, and only its id is written to
			// templatecatalog.
			JSONObject obj = JSONObjectUtil.parseObjectOrder(map.get("catalog").toString());
			String catalogId = obj.getString("id");
			getModel().setValue("templatecatalog", catalogId);
			getModel().setValue("createtime", TimeServiceHelper.now());
			getModel().setValue("elimtype", Integer.valueOf(ElimTypeEnum.EICA.getValue()));

			// Copy is disabled while the record is new, and the header panel is expanded.
			this.getView().setEnable(Boolean.FALSE, btn_copy);
			Container container = this.getControl("flexpanelap1");
			container.setCollapse(false);
		}
		//校验权限
		else if(OperationStatus.EDIT.equals(status) && PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(map.get("checkTmplPerm"))) {
			this.getView().showTipNotification(ResManager.loadKDString("当前模板为只读状态，修改后不可保存。", "CheckTmplEditPlugin_9", "fi-bcm-formplugin", new Object[] {}));
			this.getView().setEnable(Boolean.FALSE,"btn_confirm");
		}
		// The scope panel is hidden on both new and loaded forms; afterBindData hides it as well.
		this.getView().setVisible(Boolean.FALSE, "flexpanelscope");
		
		initShowEffective(true);
		
		initShowScenarios(true);
		
		// Clears the dirty flag so the defaults written above do not count as unsaved user
		// changes.
		getModel().setDataChanged(false);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeArg) {
		super.beforeDoOperation(beforeArg);
		// The operation source's string form is split at '@', and the first part is compared with
		// the class names of the platform Save and Copy operations.
		String key = beforeArg.getSource().toString();
		if (StringUtils.isEmpty(key)) {
			return;
		}
		String[] split = key.split(String.valueOf('@'));
		if (split.length > 0) {
			// 如果是保存
			if ("kd.bos.entity.operate.Save".equals(split[0])) {
				// A toolbar save runs the same preparation as the confirm button, including the
				// elimdc sync.
				beforeDoSave();
			}
			// 如果是复制
			if ("kd.bos.form.operate.Copy".equals(split[0])) {
				checkPerm("btn_copy");
				// The permission-class id is kept in the page cache because afterDoOperation
				// restores it onto the copied record.
				String tmplNum = this.getModel().getValue("number").toString();
				getPageCache().put("copy_tmplnumber", tmplNum);
				if(null != getModel().getValue(prmcalss)) {
					String value = ((DynamicObject) getModel().getValue(prmcalss)).getString("id");
					getPageCache().put(prmcalss, value);
				}
				
			}
		}

	}

	/**
	 * Only acts in custom-formula mode. It sets the resolve flag and sends the control
	 * packGetText, asking it to report its current text, which arrives later as a getText custom
	 * event.
	 */
	private void handelFormulasave() {
	    if (Integer.parseInt((String) getModel().getValue(diffmode)) == 4) {
            getPageCache().put(handleformularesolve, "true");
            CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
            custom.setData(CheckedFormulaUtil.packGetText());
        }
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Number and name are read once for the log entries of every operation branch below.
		String number =this.getModel().getValue("number").toString();
		String name =this.getModel().getValue("name").toString();
		switch (e.getOperateKey()) {
			case "save":
                // A save counts as successful only when both validation and the operation itself
                // succeeded. On failure each error or validation message is shown.
                boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess()
                        && e.getOperationResult().isSuccess();
				Object isNew = getFormCustomParam("isNew");
				if (!isSuccess) {
					List<IOperateInfo> error = e.getOperationResult().getAllErrorOrValidateInfo();
					for (IOperateInfo iOperateInfo : error) {
						this.getView().showErrorNotification(iOperateInfo.getMessage());
					}
					if (null != isNew) {
						this.writeOperationLog(getOperationSaveNew(), number, name,getOperationStstusFail());
					} else {
						this.writeOperationLog(getOperationSave(), number, name,getOperationStstusFail());
					}
				} else {
					// 保存行权限
					PermClassEntityHelper.savePermClassAndLog(getModel().getDataEntity(), getModelId(), getBizAppId(),
							DataPermLogMultiLangEnum.DistributeObject_CHECK_TEMPLATE);
					if (null != isNew) {
						this.writeOperationLog(getOperationSaveNew(), number, name,getOperationStstusSuccess());
					} else {
						this.writeOperationLog(getOperationSave(), number, name,getOperationStstusSuccess());
					}
				}
				break;
			case "copy":
				// Copies every row, appended at the end, then deletes row 0 as many times as there
				// were originals, leaving only the copies in the original order. With 3 rows: copy
				// to 6, then three deletes of row 0 leave the 3 copies.
				DynamicObjectCollection entryColl = getModel().getEntryEntity(ctl_entryentity);
				int[] rows = new int[entryColl.size()];
				for (int i = 0; i < entryColl.size(); i++) {
					rows[i] = i;
				}
				getModel().copyEntryRow(ctl_entryentity, rows, true);
				for (int j = 0; j < rows.length; j++) {
					getModel().deleteEntryRow(ctl_entryentity, 0);

				}
				// Restores the permission class cached in beforeDoOperation, then resets the
				// dimension columns and the audit fields. isenable "0" starts the copy disabled.
				getModel().setValue(prmcalss, getPageCache().get(prmcalss));
				// 界面刷新
				refreshPageByDim();
				Date nowDate = TimeServiceHelper.now();
				getModel().setValue("createtime", nowDate);
				getModel().setValue("modifytime", nowDate);
				getModel().setValue("modifier", Long.valueOf(RequestContext.get().getUserId()));
				getModel().setValue("isenable", "0");
				// 显示文本保存
				// 往来组织和审计线索、 自定义维度，需要新生成缓存
				StringBuilder tmpSb = new StringBuilder();
				// Rebuilds each row's display text from its page-cache entry. The rows kept their
				// order, so the row-keyed caches still match. tmpSb is reused and is emptied
				// inside loadUserDefineShowText.
				for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
					loadUserDefineShowText(ctl_company, rowIndex, tmpSb);
					loadUserDefineShowText(ctl_elim_company, rowIndex, tmpSb);
					if (isExistAuditTrailDimension()) {
						loadUserDefineShowText(ctl_audittrail, rowIndex, tmpSb);
						loadUserDefineShowText(ctl_elim_audittrail, rowIndex, tmpSb);
					}
					loadUserDefineShowText(ctl_accounttree, rowIndex, tmpSb);
					loadUserDefineShowText(ctl_elim_accounttree, rowIndex, tmpSb);
				}
				EntryGrid entryGrid = (EntryGrid) getView().getControl(ctl_entryentity);
				List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils
						.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
				// User dimension columns are taken by position from the preset field lists, one
				// per cached dimension, and are made visible.
				if (list != null && list.size() > 0) {
					for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
						for (int dimIndex = 1; dimIndex <= list.size(); dimIndex++) {
							String key = CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1);
							loadUserDefineShowText(key, rowIndex, tmpSb);
							entryGrid.setColumnProperty(key, "visible", true);
							String elimKey = CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1);
							loadUserDefineShowText(elimKey, rowIndex, tmpSb);
							entryGrid.setColumnProperty(elimKey, "visible", true);
						}
					}

				}
				this.writeOperationLog(getOperationCopy(), number, name,getOperationStstusSuccess());
				break;
			// The platform has appended a blank row. The code deletes it and copies the row that
			// was last before it, so the new row starts as a copy of the previous one. With 3 rows
			// before the add: size 4, delete to 3, copy row 2, and the new row is index 3.
			case btn_addline:
				DynamicObjectCollection dyObjColl = getModel().getEntryEntity(ctl_entryentity);
				if (dyObjColl.size() <= 1) {
					return;
				}
				getModel().deleteEntryRow(ctl_entryentity, dyObjColl.size() - 1);
				getModel().copyEntryRow(ctl_entryentity, new int[] {dyObjColl.size() - 1}, true);
                int row = dyObjColl.size() - 1;
				//清空科目数据
				getModel().setValue("accounttree",null,row);
				getModel().setValue("elimaccounttree",null,row);
				getPageCache().remove(getMulF7Sign(row, "accounttree"));
				getPageCache().remove(getMulF7Sign(row, "elimaccounttree"));
				// 把选择的缓存转移到行
				String preCompanyKey = getMulF7Sign(row - 1, "company");
				String companyKey = getMulF7Sign(row, "company");
				String companyCache = getPageCache().get(preCompanyKey);
				if (companyCache != null) {
                    getPageCache().put(companyKey, companyCache);
				}
				String preElimCompanyKey = getMulF7Sign(row - 1, "elimcompany");
				String elimCompanyKey = getMulF7Sign(row, "elimcompany");
				String elimCompanyCache = getPageCache().get(preElimCompanyKey);
				if (elimCompanyCache != null) {
                    getPageCache().put(elimCompanyKey, elimCompanyCache);
				}
				String preAudittrailKey = getMulF7Sign(row - 1, "audittrail");
				String audittrailKey = getMulF7Sign(row, "audittrail");
				String audittrailCache = getPageCache().get(preAudittrailKey);
				if (audittrailCache != null) {
                    getPageCache().put(audittrailKey, audittrailCache);
				}
				String preElimAudittrailKey = getMulF7Sign(row - 1, "elimaudittrail");
				String elimAudittrailKey = getMulF7Sign(row, "elimaudittrail");
				String elimAudittrailCache = getPageCache().get(preElimAudittrailKey);
				if (elimAudittrailCache != null) {
                    getPageCache().put(elimAudittrailKey, elimAudittrailCache);
				}

				// 自定义维度
				List<Map<String, Object>> listDimInfo = (List<Map<String, Object>>) SerializationUtils.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
				if (listDimInfo != null && listDimInfo.size() > 0) {
					for (int dimIndex = 1; dimIndex <= listDimInfo.size(); dimIndex++) {
						String preKey = getMulF7Sign(row - 1, CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1));
						String key = getMulF7Sign(row, CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1));
						String cache = getPageCache().get(preKey);
						if (cache != null) {
                            getPageCache().put(key, cache);
						}
						String elimPreKey = getMulF7Sign(row - 1, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1));
						String elimkey = getMulF7Sign(row, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1));
						String elimCache = getPageCache().get(elimPreKey);
						// This guard tests elimCache before putting the elim value.
						if (elimCache != null) {
                            getPageCache().put(elimkey, elimCache);
						}
					}
				}
				// A copied difference row gets entrymyop "0" locked, the same rule
				// initEntryDetailConfig and updateEntryDetailConfig apply.
				DynamicObjectCollection dyObjCollNew = getModel().getEntryEntity(ctl_entryentity);
				DynamicObject dy = dyObjCollNew.get(dyObjCollNew.size() - 1);
                if(dy != null && dy.getBoolean(ctl_diffitem)) {
                	getModel().setValue("entrymyop", "0", dyObjCollNew.size() - 1);
                    this.getView().setEnable(Boolean.valueOf(false), dyObjCollNew.size() - 1, "entrymyop");
                }
				break;
			// Selected rows are handled in ascending order. Each one's caches for the six preset
			// fields and the user dimensions are swapped with those of the row below it.
			case ctl__moveup:
				int[] selectRows = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows();
				Arrays.sort(selectRows);
				Arrays.stream(selectRows).forEach(moveup -> {
					PRESET_DIMFIELDS.stream().forEach(dim -> {
						setDimMulF7(moveup, moveup + 1, dim);
					});
					listDimDomn(moveup, moveup + 1);

				});
				break;
			// Sorted and then reversed, so the lowest selected row is handled last. Each selected
			// row's caches are swapped with the row above it.
			case ctl_movedomn:
				int[] selectDomnRows = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows();
				Arrays.sort(selectDomnRows);
				ArrayUtils.reverse(selectDomnRows);
				Arrays.stream(selectDomnRows).forEach(domn -> {
					PRESET_DIMFIELDS.forEach(dim -> {
						setDimMulF7(domn, domn - 1, dim);
					});
					listDimDomn(domn, domn - 1);

				});
				break;
			// Walks from the row after the first selected index to the end of the grid, swapping
			// each row's caches with the next row's, so later caches move toward the front.
			case ctl_deleteentry:
				// 删除行之后的行需要前移缓存，取删除行的下一行作为起始行;
				int[] deleteRows = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows();
				int deleteRow = deleteRows.length > 0 ? deleteRows[0] + 1 : 0;
				DynamicObjectCollection dyColl = getModel().getEntryEntity(ctl_entryentity);
				// Nothing is left to realign when the grid is empty.
				if (dyColl.size() <= 0) {
					return;
				}
				// 把后面行的数据放到前面
				for (int i = deleteRow; dyColl.size() > i; i++) {
					for (String account : PRESET_DIMFIELDS) {
						setDimMulF7(i, i + 1, account);
					}
					listDimDomn(i, i + 1);
				}
				break;
			default:
				break;
		}

	}

	/**
	 * 显示行明细存储文本属性、科目、往来组织、审计线索和自定义维度等;
	 */
	private void loadUserDefineShowText(String key, int rowIndex, StringBuilder sb) {

		// Turns the row's cached JSON selection into display text and writes it to the field.
		// Scope 10 shows only the name; other scopes append the range name: [{A,10},{B,other}]
		// gives "A,B,<range name>".
		List<Map<String, Object>> userDefines = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(getPageCache().get(getMulF7Sign(rowIndex, key)), List.class);
		for (Map<String, Object> map : userDefines) {
			Object name = map.get("name");
			Object scope = map.get("scope");
			if (name == null || scope == null) {
				continue;
			}
			if (RangeEnum.getRangeByVal(Integer.parseInt(scope.toString())) == RangeEnum.VALUE_10) {
				sb.append(name).append(',');
			} else {
				sb.append(name).append(',').append(RangeEnum.getRangeByVal(Integer.parseInt(scope.toString())).getName())
						.append(',');
			}
		}
		// Drops the trailing comma, then empties the shared builder for the next call.
		String showText = sb.substring(0, sb.length() - 1);
		sb.setLength(0);
		getModel().setValue(key, showText, rowIndex);

	}
	
	/**
	 * Header flag read by beforeDoSave; false makes elimdc follow dc.
	 */
	private boolean isissingledc() {
	    return getModel().getDataEntity().getBoolean("issingledc");
	}

	@Override
	public void afterBindData(EventObject e) {
		// Restores the derived view state after data binding: elimination mirrors, column
		// visibility, the row caches for edit or copy, combo options, permission class, formula
		// display, row defaults, and the validity and scenario texts.
		super.afterBindData(e);
		if (getModelId() == 0) {
			return;
		}
		DynamicObjectCollection col = getModel().getEntryEntity(ctl_entryentity);
		for (int row = 0; row < col.size(); row++) {
			// 加载数据后，显示反面数据分类和准则、对应真实数据;
			presetValueWhenLoadData(row, ctl_datasort, ctl_elim_datasort);
			presetValueWhenLoadData(row, ctl_multigaap, ctl_elim_multigaap);
		}

		// 行映射维度值获取
		List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
				.fromJsonString(getPageCache().get(pagecache_definedim), List.class);

		// 界面对应维度显示
		refreshPageByDim();

		// 复制界面特殊处理
		boolean iscopy = getFormCustomParam("iscopy") != null && (boolean) getFormCustomParam("iscopy");
		// A copied template gets a new creation time and starts disabled.
		if (iscopy) {
			getModel().setValue("createtime", TimeServiceHelper.now());
			getModel().setValue("isenable", "0");
		}
		// For an edit or a copy, the row caches are rebuilt from the stored detail rows.
		// list.size() is the number of user dimensions, which decides how many preset dimension
		// fields are read.
		if (isEditStatus() || iscopy) {
			initUserDefinedScopeForMulF7(list.size());
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			//情景为空时取参数中的情景
			if(getModel().getValue("scenario") == null || "".equals(getModel().getValue("scenario").toString())) {
                getModel().setValue("scenario", map.get("KEY_SCENARIO_ID"));
            }
		}
		this.getView().setVisible(Boolean.FALSE, "flexpanelscope");
		
		updateDiffModeView();
		
		updateEntryGroupView();

		initCheckConfig();

		// When a pageId parameter is present, it stands in as the record id while permission
		// classes load, and the id is then set to null.
		Long pageId = (Long) getFormCustomParam("pageId");
		// 存在pageId时临时以其作为id加载行权限，加载后再置空
		getModel().getDataEntity().set("id", pageId != null?pageId : getModel().getDataEntity().get("id"));
		//行权限赋值
		PermClassEntityHelper.loadPermClass(getModel(), getModelId(), false);
		if(pageId != null) {
			getModel().getDataEntity().set("id", null);
		}


		// The formula panel is visible only in mode 4, and in that mode the advanced container is
		// expanded.
		this.getView().setVisible(
				Integer.parseInt((String) getModel().getValue(diffmode)) == 4,
				"flexpanelap2");
		if (4 == Integer.parseInt((String) getModel().getValue(diffmode))) {
			Container container = this.getControl("advconap");
			container.setCollapse(false);
		}
		
		//校验权限
		if(!iscopy && PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(getFormCustomParam("checkTmplPerm"))) {
			this.getView().showTipNotification(ResManager.loadKDString("当前模板为只读状态，修改后不可保存。", "CheckTmplEditPlugin_9", "fi-bcm-formplugin", new Object[] {}));
			this.getView().setEnable(Boolean.FALSE,"btn_confirm");
		} else {
			this.getView().setEnable(Boolean.TRUE,"btn_confirm");
		}
		// 自定义公式设置
		String formula = (String) getModel().getValue(diffmodeformula);
		if (StringUtils.isNotEmpty(formula)) {
			CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
			custom.setData(packFormula(formula));
		}

		// 初始化分录明细配置
		initEntryDetailConfig();
		
		initShowEffective(true);
		
		initShowScenarios(true);
		// Clears the dirty flag set by the view-state writes above.
		getModel().setDataChanged(false);
	}

	/**
	 * Builds the group combo: "0" for no distinction, then groups 1..N. N is 5 unless the model
	 * parameter checkTmplEntryGroupSize is a number from 5 to 20, and it grows to the largest
	 * group already used. Parameter "8" with rows up to 12 gives groups 1..12; parameter "30" is
	 * ignored and gives 5.
	 */
	private void updateEntryGroupView() {
	    int entryGroupSize = 5;
	    try {
	        String batchSizStr = ConfigServiceHelper.getStringParam(getModelId(), "checkTmplEntryGroupSize");
	        if(StringUtils.isNotEmpty(batchSizStr) && NumberUtils.isNumber(batchSizStr)) {
	            int i = new BigDecimal(batchSizStr).intValue();
	            if(i >= 5 && i <= 20) {
	                entryGroupSize = i;
	            }
	        }
	    } catch (Exception e) {
	        // A failed parameter read is logged and the default of 5 is kept.
	        log.error("init config checkTmplEntryGroupSize  error" + e.getCause());
	    }
	    DynamicObjectCollection doc = getModel().getEntryEntity(ctl_entryentity);
	    if(doc != null && doc.size() > 0) {
	        Optional<Integer> max = doc.stream().map(e -> e.getInt("entrygroup")).max(Integer::compareTo);
	        if(max.isPresent() && max.get() > entryGroupSize) {
	            entryGroupSize = max.get();
	        }
	    }
	    ComboEdit entrygroup = (ComboEdit) getView().getControl("entrygroup");
	    List<ComboItem> items = new ArrayList<>(10);
	    items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不区分", "CheckTmplEditPlugin_85", "fi-bcm-formplugin", new Object[] {})), "0"));
	    for (int i = 1; i <= entryGroupSize; i ++) {
	        ComboItem item = new ComboItem(new LocaleString(String.format(ResManager.loadKDString("分组%s", "CheckTmplEditPlugin_84", "fi-bcm-formplugin", new Object[] {}), i)), i + "");
	        items.add(item);
	    }
	    entrygroup.setComboItems(items);
    }

    /**
     * Groups the validity rows by applytype, year number and yearscope, in TreeMap order. It
     * builds the display text and a JSON map of groupKey@yearId@applytype@yearscope to period ids,
     * the format the ExpiredDate callback parses. Returns "" when there are no rows.
     */
    private String initShowEffective(boolean isUpdateValue) {
		
		DynamicObjectCollection effectives = getModel().getEntryEntity(ctr_entryentity_effective);
		if(effectives.size() > 0) {
			//按分组键排序
			Map<String, List<DynamicObject>> eMap = effectives.stream().collect(Collectors.groupingBy(this :: groupBySeq));
			TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
			
			Map<String, Set<Long>> effectivedata = new TreeMap<>();
			
			StringBuilder str = new StringBuilder();
			for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
				
				List<DynamicObject> es = effectiveEntry.getValue();
				
				// Period ids of the group, skipping rows with no period or period id 0. An empty
				// set means the group covers all periods.
				Set<Long> periodIds = es.stream().filter(ef -> !(null == ef.getDynamicObject("effectiveperiod") || 0L == ef.getDynamicObject("effectiveperiod").getLong("id"))).map(e -> e.getDynamicObject("effectiveperiod").getLong("id")).collect(Collectors.toSet());
				
				//分组键@年度@适用类型@年度范围;
				DynamicObject effective = es.get(0);
				//effectiveyear 可以为空;
				effectivedata.put(effectiveEntry.getKey() + "@" + Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("id")).orElse("null") 
				        + "@" + effective.getString("applytype") + "@" + effective.getString("yearscope"), periodIds);
				
				// Per group the text is the apply label, the year name, the year-scope name, then
				// each period name with no separator, or the all-periods label, followed by ';'.
				str.append("1".equals(effective.getString("applytype")) ? ResManager.loadKDString("适用", "CheckTmplEditPlugin_78", "fi-bcm-formplugin", new Object[] {}) : ResManager.loadKDString("例外", "CheckTmplEditPlugin_79", "fi-bcm-formplugin", new Object[] {}));
				str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear")).map(year -> year.getString("name")).orElse(""));
				str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());  
				if(!periodIds.isEmpty()) {
					for (DynamicObject esp : es) {
						DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
						str.append(effectiveperiod.getString("name"));
					}
				} else {
					str.append(ResManager.loadKDString("所有期间", "CheckTmplEditPlugin_80", "fi-bcm-formplugin", new Object[] {}));
				}
				str.append(';');
			}
			
			// openExpiredDateF7 passes false, so only the JSON is built and the text field is left
			// alone.
			if(isUpdateValue) {
			    getModel().setValue(ctr_effectivetext , str.toString());
			}
		
			return JSON.toJSONString(effectivedata);
		}
		return "";
	}

	
	/**
	 * Returns the serialized scenario items for the scenario dialog and can refresh
	 * mulscenariotext. With no rows on a new record, it seeds one from the parent page's scenario,
	 * with scope "10" and isexcept "0".
	 */
	private String initShowScenarios(boolean isUpdateText) {
		
		String name = "";
		List<Map<String, Object>> items = new ArrayList<>(16);
		DynamicObjectCollection scenarios = getModel().getEntryEntity(ctr_entryentity_scenarios);
		if (null != scenarios && scenarios.size() > 0) {
			Pair<String, List<Map<String, Object>>> p = PaperTemplateSceneSettingHelper.getItemAndNameByDyn(scenarios);
			name = p.p1;
			items = p.p2;
		} else if(isAddNewStatus()) {
			// 新增的时候，拿父页面上的情景成员作为默认值;
			Long sceneId = LongUtil.toLong(getFormCustomParam("KEY_SCENARIO_ID"));
			IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(getModelId(), sceneId);
			// A scenario id that is not found leaves the name empty and adds no row.
			if(sceneNode != IDNumberTreeNode.NotFoundTreeNode) {
				name = PaperTemplateSceneSettingHelper.formateDisplay(sceneNode.getNumber(), sceneNode.getName(), RangeEnum.VALUE_10.getValue() + "", PaperTemplateScenarioSettingConstant.ExceptEnum.APPLICABLE.getCode());
				items.add(MapInitHelper.ofMap("id", sceneNode.getId(), "scope", "10", "isexcept", "0"));
				// Besides the display text, a real scenarios row is added, so a new template saved
				// without opening the dialog still passes the scenario check in validation.
				if (null != scenarios) {
					DynamicObject addNew = scenarios.addNew();
					addNew.set("seq", 1);
					addNew.set("isexcept", "0");
					DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
					member.set("id", sceneNode.getId());
					addNew.set("scenariomeb", member);
					addNew.set("scenarioscope", "10");
				}
			}
		}

		if(isUpdateText) {
		    this.getView().getModel().setValue(ctr_mulscenariotext, name);
		}
		
		// The inherited toByteSerialized encodes the items for the selecteditems dialog parameter.
		return toByteSerialized(items);
	}
	
	/**
	 * Grouping key applytype#year number#yearscope. String.join writes a missing year number as
	 * "null".
	 */
	private String groupBySeq(DynamicObject o) {
		return String.join("#", o.getString("applytype"), o.getString("effectiveyear.number"), o.getString("yearscope"));
	}
	
	/*
	 *  -- 初始化行明细配置；
	 * 	1. 没有分组，默认为1
	 * 	2. 没有本方/对方，默认为不区分
	 */
	private void initEntryDetailConfig() {
		
		// row counts in step with the collection so that setValue and setEnable address the same
		// row as dy.
		DynamicObjectCollection doc = getModel().getEntryEntity(ctl_entryentity);
		int row = 0;
		
		for (DynamicObject dy : doc) {
		    if (dy.getBoolean(ctl_diffitem)) {//差额项
		        getModel().setValue("entrymyop", "0", row);
		        this.getView().setEnable(Boolean.valueOf(false), row, "entrymyop");
		    } else {
		        //默认值赋值
		        if(dy.get("entrygroup") == null || StringUtils.isEmpty(dy.getString("entrygroup"))) {
		            getModel().setValue("entrygroup", "1", row);
		        }
		        if(dy.get("entrymyop") == null || StringUtils.isEmpty(dy.getString("entrymyop"))) {
		            getModel().setValue("entrymyop", "0", row);
		        }
		    }
			row ++;
		}
	}
	
	/**
	 * Both branches reset entrymyop to "0". Ticking the difference flag locks the field, and
	 * unticking unlocks it.
	 */
	private void updateEntryDetailConfig(ChangeData changeData) {
		if((boolean)changeData.getNewValue()) {//若把非差额项改成差额项：本方&对方为0，不可编辑；
			getModel().setValue("entrymyop", "0", changeData.getRowIndex());
			this.getView().setEnable(Boolean.valueOf(false), changeData.getRowIndex(), "entrymyop");
		} else {
			getModel().setValue("entrymyop", "0", changeData.getRowIndex()); //若把差额项改成非差额项：本方&对方默认不区分，可以编辑；
			this.getView().setEnable(Boolean.valueOf(true), changeData.getRowIndex(), "entrymyop");
		}
		
	}

	/**
	 * 打开界面，自定义维度赋值;
	 */
	private void initUserDefinedScopeForMulF7(int size) {
		// 获取界面上所有值
		DynamicObjectCollection doc = getModel().getEntryEntity(ctl_entryentity);
		// Member ids from both sides of every row are gathered once and shared by the four lookups
		// below. Each lookup filters by its own entity, so ids from other dimensions just find no
		// match.
		Set<Long> ids = new HashSet<>(16);
		for (DynamicObject entry : doc) {
			// 1、对账
			DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
			if (null != details) {
				for (DynamicObject dy : details) {
					Long id = dy.getLong("memberid");
					if (null != id && id != 0) {
						ids.add(id);
					}
				}
			}
			// 2. 抵销
			DynamicObjectCollection elimdetails = entry
					.getDynamicObjectCollection("elimdetailscope");
			if (null != elimdetails) {
				for (DynamicObject dy : elimdetails) {
					Long id = dy.getLong("elimmemberid");
					if (null != id && id != 0) {
						ids.add(id);
					}
				}
			}
		}
		// 批量创建对账和抵销数据, 自定义维度;
		initUserDefinedScopeForMulF7(doc, ids, CheckConstant.PRESET_DIMFIELDS, size, "bcm_userdefinedmembertree");

		// 批量创建对账和抵销数据 往来组织
		// 多对多
		initUserDefinedScopeForMulF7(doc, ids, ctl_company, "bcm_icmembertree");

		// 审计线索
		// 多对多
		initUserDefinedScopeForMulF7(doc, ids, ctl_audittrail, "bcm_audittrialmembertree");

		// 科目
		// 多对多
		initUserDefinedScopeForMulF7(doc, ids, ctl_accounttree, "bcm_accountmembertree");

	}

	/**
	 * 抵销和对账配置多对多;
	 */
	private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids, List<String> signs, int signSize,
			String signEntity) {

		// 获取成员
		Map<Long, Tuple<String, String, Boolean>> maps = fillIdToInfoMap(signEntity, ids);
		// Overload for user dimensions. It uses the first signSize entries of the preset list as
		// signs and their "elim"-prefixed forms on the elimination side. With signSize 2 only the
		// first two preset dimension fields are rebuilt.
		DynamicObject entry;
		DynamicObjectCollection details;
		DynamicObjectCollection elimdetails;
		for (int i = 0; i < doc.size(); i++) {
			entry = doc.get(i);
			if (null != entry) {
				// 1、对账
				details = entry.getDynamicObjectCollection("detailscope");
				if (null != details) {
					for (int j = 0; j < signSize; j++) {
						String sign = signs.get(j);
						DynamicObjectCollection result = getSignCollection(sign, details);
						cacheScopeString(i, sign, result, false, maps);

					}
				}
				// 2. 抵销
				elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
				if (null != elimdetails) {
					for (int j = 0; j < signSize; j++) {
						String elimSign = "elim" + signs.get(j); 
						DynamicObjectCollection result = getSignCollection(elimSign, elimdetails);
						cacheScopeString(i, elimSign, result, true, maps);
					}
				}
			}
		}

	}

	/**
	 * Overload for a single sign, used for company, audit trail and account, each with its "elim"
	 * counterpart.
	 */
	private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids, String sign, String signEntity) {
		// 获取成员
		Map<Long, Tuple<String, String, Boolean>> maps = fillIdToInfoMap(signEntity, ids);
		DynamicObject entry;
		DynamicObjectCollection details;
		DynamicObjectCollection result;
		DynamicObjectCollection elimdetails;
		for (int i = 0; i < doc.size(); i++) {
			entry = doc.get(i);
			if (null != entry) {
				// 1、对账
				details = entry.getDynamicObjectCollection("detailscope");
				if (null != details) {
					result = getSignCollection(sign, details);
					cacheScopeString(i, sign, result, false, maps);
				}
				// 2. 抵销
				elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
				if (null != elimdetails) {
					String elimSign = "elim" + sign;
					result = getSignCollection(elimSign, elimdetails);
					cacheScopeString(i, elimSign, result, true, maps);

				}
			}
		}

	}

	/**
	 * 从缓存中获取成员和自定义属性数据;
	 */
	private Map<Long, Tuple<String, String, Boolean>> fillIdToInfoMap(String entity, Set<Long> ids) {

		// Maps member id to (number, name, isProperty) from two cached loads. A custom property
		// value with the same id overwrites the member entry and shows as
		// propertyNumber:valueNumber and propertyName:valueName.
		Map<Long, Tuple<String, String, Boolean>> maps = new HashMap<>(16);
		String selectFields = "id,name,number";
		QFilter f1 = new QFilter("model", QCP.equals, getModelId());
		QFilter f2 = new QFilter("id", QCP.in, ids);
		QFilter[] filters = new QFilter[] { f1, f2 };
		// 成员
		BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters)
				.forEach((k, po) -> maps.put(po.getLong("id"),
						Tuple.create(po.getString("number"), po.getString("name"), Boolean.FALSE)));

		// 自定义属性
		BusinessDataServiceHelper
				.loadFromCache("bcm_definedpropertyvalue", selectFields + ",propertyid.number, propertyid.name", filters)
				.forEach((k, po) -> maps.put(po.getLong("id"),
						Tuple.create(po.getString("propertyid.number") + ":" + po.getString("number"),
								po.getString("propertyid.name") + ":" + po.getString("name"), Boolean.TRUE)));
		return maps;
	}

	/**
	 * 从对账和抵销维度集合中获取对应维度数据
	 */
	private DynamicObjectCollection getSignCollection(String sign, DynamicObjectCollection collection) {
		// Selects detail rows for one sign, case-insensitively. Elimination signs are matched
		// against elimsign and check signs against sign.
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject dy : collection) {
			if (sign.startsWith("elim")) {
				if (dy.getString("elimsign").equalsIgnoreCase(sign)) {
					result.add(dy);
				}
			} else {
				if (dy.getString("sign").equalsIgnoreCase(sign)) {
					result.add(dy);
				}
			}
		}
		return result;
	}

	/**
	 * Scratch buffer shared by calls to cacheScopeString and emptied at the end of each call.
	 */
	private StringBuilder scopeTextSb = new StringBuilder();
	/**
	 * Templates loaded by the formulatmpl picker. The first nests if calls on the absolute
	 * check@diff factor to pick a diffmodetype factor. The second compares myoc with opoc to pick
	 * diffitem1 or diffitem2, and after && appends the dc0 factor, which customEvent parses as a
	 * second formula.
	 */
	public final static String default_formula_1 = "if(abs(CVT(\"check@diff\"))>100,CVT(\"diffmodetype@2\"),if(abs(CVT(\"check@diff\"))>50,CVT(\"diffmodetype@1\"),if(abs(CVT(\"check@diff\"))>10,CVT(\"diffmodetype@2\"),CVT(\"diffmodetype@5\"))))";
	public final static String default_formula_2 = "if(CVT(\"check@myoc\")=CVT(\"check@opoc\"),CVT(\"check@diffitem1\"),CVT(\"check@diffitem2\"))&&(CVT(\"dc0@dc0\"))";

	/**
	 * Rebuilds one row and sign from stored detail rows. Members are resolved through maps, each
	 * one's id, number, name and scope are cached, and the display text is written like
	 * loadUserDefineShowText's.
	 */
	private void cacheScopeString(int row, String sign, DynamicObjectCollection dynamicObjects, boolean isElim,
			Map<Long, Tuple<String, String, Boolean>> maps) {
		List<Map<String, String>> list = new ArrayList<>(10);
		for (DynamicObject dy : dynamicObjects) {
			Map<String, String> map = new HashMap<>(16);
			if (isElim) {
				long id = dy.getLong("elimmemberid");
				Tuple<String, String, Boolean> tuple = maps.get(id);
				// Ids of 0 or below, and ids not found in maps, are skipped.
				if (id <= 0 || tuple == null) {
					continue;
				}
				String number = tuple.p1;
				String name = tuple.p2;
				map.put("id", Long.toString(id));
				map.put("number", number);
				map.put("name", name);
				int scope = dy.getInt("elimscope");
				map.put("scope", Integer.toString(scope));
				if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
					scopeTextSb.append(name).append(',');
				} else {
					scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
				}
			} else {
				long id = dy.getLong("memberid");
				Tuple<String, String, Boolean> tuple = maps.get(id);
				if (id <= 0 || tuple == null) {
					continue;
				}
				String number = tuple.p1;
				String name = tuple.p2;
				map.put("id", Long.toString(id));
				map.put("number", number);
				map.put("name", name);
				int scope = dy.getInt("scope");
				map.put("scope", Integer.toString(scope));
				if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
					scopeTextSb.append(name).append(',');
				} else {
					scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
				}
			}

			if (map.size() > 0) {
				list.add(map);
			}

		}
		// The field and cache are written only when at least one member resolved. Otherwise both
		// keep their current values.
		if (list.size() > 0) {
			String result = scopeTextSb.toString();
			// 存储区显示名字;
			getModel().setValue(sign, result.substring(0, result.length() - 1), row);
			String scope = SerializationUtils.toJsonString(list);
			getPageCache().put(getMulF7Sign(row, sign), scope);
		}
		scopeTextSb.setLength(0);
	}

	/**
	 * 加载数据后，显示反面数据分类和准则、对应真实数据;
	 */
	private void presetValueWhenLoadData(int rowIndex, String ctlCheck, String ctlElim) {
		// Shows a bound data sort or GAAP value's name in the elimination text field. An empty
		// value leaves that field untouched.
		DynamicObject obj = (DynamicObject) getModel().getValue(ctlCheck, rowIndex);
		if (null != obj) {
			// 设置抵销的维度数据等于行录入数据;
			String name = obj.getString("name");
			getModel().setValue(ctlElim, name, rowIndex);
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		try {
			// Hands the form a clone of the original entity type. The checked clone exception is
			// rethrown unchecked.
			e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void initF7Filters() {
		// Both change-type pickers are limited to leaf members of the current model.
		long modelid = getModelId();
		if (modelid == 0) {
			return;
		}
		QFBuilder qf2 = new QFBuilder();
		qf2.add("model", QCP.equals, modelid);
		qf2.add("isleaf", QCP.equals, true);
		((BasedataEdit) getControl(ctl_changetype)).setQFilters(qf2.toList());
		((BasedataEdit) getControl(ctl_elim_changetype)).setQFilters(qf2.toList());

	}

	/**
	 * 初始化自定义维度;
	 */
	private void initDim() {

		// Runs once per page. It stores the non-system dimensions as a JSON list and three flags
		// that tell whether the model has the my-company, data-sort and rule dimensions.
		if (getPageCache().get(pagecache_definedim) != null) {
			return;
		}
		long modelId = getModelId();
		if (modelId == 0) {
			return;
		}
		// 获取自定义维度id,name,number;
		String selectFields = "id,name,number,issysdimension,fieldmapped";
		QFilter[] qfilter = new QFilter[] { new QFilter("model", QCP.equals, modelId) };
		DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", selectFields, qfilter, "dseq");
		List<Map<String, String>> list = new ArrayList<>(10);
		Map<String, String> dimdMap;
		boolean isSpptMyCompany = false;
		boolean isSpptDataSort = false;
		boolean isSpptMultRule = false;
		for (DynamicObject dim : userDefines) {
			// Non-system dimensions become list entries whose ctl_number is the grid column they
			// are mapped to. System dimensions only set the flags.
			if (!dim.getBoolean("issysdimension")) {
			    dimdMap = new HashMap<>(16);
				dimdMap.put("id", dim.getString("id"));
				dimdMap.put("name", dim.getString("name"));
				dimdMap.put("number", dim.getString("number"));
				dimdMap.put("ctl_number", dim.getString("fieldmapped"));
				list.add(dimdMap);
			} else {
				if (PresetConstant.MYCOMPANY_DIM.equals(dim.getString("number"))) {
					isSpptMyCompany = true;
				}
				else if (PresetConstant.DATASORT_DIM.equals(dim.getString("number"))) {
					isSpptDataSort = true;
				} 
				else if (PresetConstant.RULE_DIM.equals(dim.getString("number"))) {
					isSpptMultRule = true;
				}
			}
		}
		// 系统维度存储，自定义维度
		getPageCache().put(pagecache_isspptmycompany, String.valueOf(isSpptMyCompany));
		getPageCache().put(pagecache_isspptdatasort, String.valueOf(isSpptDataSort));
		getPageCache().put(pagecache_isspptmultrule, String.valueOf(isSpptMultRule));
		getPageCache().put(pagecache_definedim, SerializationUtils.toJsonString(list));

	}

	/**
	 * 按体系下的维度刷新分录列的显示和标题;
	 */
	private void refreshPageByDim() {
		// Shows data sort, GAAP and my-company columns according to the cached flags. Preset
		// dimension columns that no dimension maps to are hidden on both sides, and mapped ones
		// are shown with the dimension name as header.
		this.getView().setVisible("true".equals(getPageCache().get(pagecache_isspptdatasort)), ctl_datasort);
		this.getView().setVisible("true".equals(getPageCache().get(pagecache_isspptdatasort)), ctl_elim_datasort);
		this.getView().setVisible("true".equals(getPageCache().get(pagecache_isspptmultrule)), ctl_multigaap);
		this.getView().setVisible("true".equals(getPageCache().get(pagecache_isspptmultrule)), ctl_elim_multigaap);
		this.getView().setVisible("true".equals(getPageCache().get(pagecache_isspptmycompany)), ctl_mycompany);
		List<Map<String, String>> dims = (List<Map<String, String>>) SerializationUtils
				.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
		Set<String> debar = dims.stream().map(dim -> dim.get("ctl_number")).collect(Collectors.toSet());
		// 体系下未使用的预置维度列隐藏
		CheckConstant.PRESET_DIMFIELDS.forEach(field -> {
			if (!debar.contains(field)) {
				this.getView().setVisible(Boolean.FALSE, field);
				this.getView().setVisible(Boolean.FALSE, "elim" + field);
			}
		});
		for (Map<String, String> dim : dims) {
			String number = dim.get("ctl_number");
			this.getView().setVisible(Boolean.TRUE, number);
			this.getView().setVisible(Boolean.TRUE, "elim" + number);
			((EntryGrid) this.getControl(ctl_entryentity))
					.setColumnProperty(number, "header", new LocaleString(dim.get("name")));
			((EntryGrid) this.getControl(ctl_entryentity))
					.setColumnProperty("elim" + number, "header", new LocaleString(dim.get("name")));
		}
	}

	@Override
	public long getModelId() {
		// The page cache, filled by showMulTiF7, is tried before the form parameter. When neither
		// has a model id, a notice is shown and 0 is returned, which most callers treat as 'do
		// nothing'.
		String modelId = getPageCache().get("KEY_MODEL_ID");
		if (StringUtils.isEmpty(modelId)) {
			modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
		}
		if (StringUtils.isEmpty(modelId)) {
			this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return 0L;
		}
		return Long.parseLong(modelId);
	}

	@Override
	public void click(EventObject evt) {
		// Routes clicks on text fields to the matching dialog.
		String key = ((Control) evt.getSource()).getKey();
		if (isUserDefinedColumn(key)) {
			if (getPageCache().get(pagecache_definedim) == null) {
				return;
			}
			List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
					.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
			if (list != null && list.size() != 0) {
				for (Map<String, String> map : list) {
					String dim = map.get("ctl_number");
					// replaceFirst maps an elimination column to its check column, so elimdim2
					// matches the dimension mapped to dim2.
					if (key.equals(dim) || key.replaceFirst("elim", "").equals(dim)) {
						showMulTiF7(key, map.get("number"), ResManager.loadKDString("自定义维度",
								"CheckTmplEditPlugin_10", "fi-bcm-formplugin", new Object[] {}));
						return;
					}
				}
			}
		} else if (ctl_company.equals(key) || ctl_elim_company.equals(key)) {
			showMulTiF7(key, "InternalCompany", ResManager.loadKDString("往来组织",
					"CheckTmplEditPlugin_11", "fi-bcm-formplugin", new Object[] {}));
		} else if (ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)) {
			showMulTiF7(key, "AuditTrail", ResManager.loadKDString("审计线索",
					"CheckTmplEditPlugin_12", "fi-bcm-formplugin", new Object[] {}));
		} else if (ctl_accounttree.equals(key) || ctl_elim_accounttree.equals(key)) {
			showAccountMulTiF7(key);
		} else if (ctr_effectivetext.equals(key)) {
			openExpiredDateF7(ctr_effectivetext);
		} else if (ctr_mulscenariotext.equals(key)) {
			openMulSecenarioPage();
		}
	}

	private void openMulSecenarioPage() {
		// Opens the scenario dialog modally with the current items. Its result returns under the
		// mulscenariotext action id.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_templatemutiscenceset");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("selecteditems", initShowScenarios(false));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, ctr_mulscenariotext));
		this.getView().showForm(formShowParameter);
	}

	private void openExpiredDateF7(String key) {
		// Passes the current validity JSON from initShowEffective so the dialog opens with the
		// existing setting. The result returns under ExpiredDate.
		long modelIdl = getModelId();
		if (0L == modelIdl) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9",
					"fi-bcm-formplugin", new Object[] {}));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_expire_date_f7");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28",
				"fi-bcm-formplugin", new Object[] {}));
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
		formShowParameter.setCustomParam("entryId", key);
		// 已有的生效期间带入F7
		String data = initShowEffective(false);
		if (!org.apache.commons.lang3.StringUtils.isEmpty(data)) {
			formShowParameter.setCustomParam("effective", data);
		}
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "ExpiredDate"));
		this.getView().showForm(formShowParameter);
	}

	private void showAccountMulTiF7(String key) {
		// The account dialog works on the first selected grid row. The callback id
		// "dimensionId,key" tells closedCallBack which dimension and field the result belongs to.
		DynamicObject account = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), "Account");
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_checktmpl_accountf7");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(account.getString("name"));
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCustomParam("dimensionId", account.getLong("id"));
		int selRowIndex = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows()[0];
		parameter.setCustomParam("sign", getMulF7Sign(selRowIndex, key));
		// 回调标识: 维度id,字段标识
		parameter.setCloseCallBack(new CloseCallBack(this, account.getString("id") + ',' + key));
		this.getView().showForm(parameter);
	}

	private void showMulTiF7(String key, String number, String title) {
		// Opens the multi-member picker for the dimension with this number and does nothing if the
		// model has none. The intercompany dimension uses its own picker form.
		DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
		if (dim == null) {
			return;
		}
		FormShowParameter para = new FormShowParameter();
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))) {
			para.setFormId("bcm_mulmemberf7_tem_ic");
		} else {
			para.setFormId("bcm_mulmemberf7base_tem");
		}
		para.getOpenStyle().setShowType(ShowType.Modal);
		// Stores the model id in the page cache, where getModelId looks first.
		getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
		int selRowIndex = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows()[0];
		Map<String, Object> params = new HashMap<>(16);
		params.put("dimension", dim.getInt("dseq") + "");
		params.put("sign", getMulF7Sign(selRowIndex, key));
		params.put("resourceKey", key);
		QFilter customFilter = getCustomFilter(key, number);
		if (customFilter != null) {
			params.put("customFilter", customFilter.toSerializedString());
		}
		// 审计线索可选范围
		if (ctl_audittrail.equals(key)) {
			params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] { 10, 90 }));
		} else if (ctl_elim_audittrail.equals(key)) {
			params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[] { 10 }));
		}
		para.setCustomParams(params);
		para.setCaption(dim.getString("name"));
		// 回调标识: 维度id,字段标识
		para.setCloseCallBack(new CloseCallBack(this, dim.getString("id") + ',' + key));
		this.getView().showForm(para);
	}

	/**
	 * 审计线索只显示分录调整来源的成员和非末级成员;
	 */
	private QFilter getCustomFilter(String key, String number) {
		// Only audit-trail fields get a filter: members whose data source is ENTRYADJUSTMENT, or
		// non-leaf members.
		if (!ctl_audittrail.equals(key) && !ctl_elim_audittrail.equals(key)) {
			return null;
		}
		return new QFilter("datasource", QCP.equals, DataSourceEnum.ENTRYADJUSTMENT.getOIndex())
				.or("isleaf", QCP.equals, Boolean.FALSE);
	}

	/**
	 * Page-cache key for a row's selection, for example row 2 and company give "row2company".
	 */
	private String getMulF7Sign(int row, String key) {
		return String.format("row%d%s", row, key);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		String actionId = closedCallBackEvent.getActionId();
		if (actionId != null && actionId.indexOf(',') > 0) {
			// 维度多选F7返回
			String dimId = actionId.split(",")[0];
			String key = actionId.split(",")[1];
			// Results are applied to the first selected row, the row the dialog was opened from.
			int selRowIndex = ((EntryGrid) this.getControl(ctl_entryentity)).getSelectRows()[0];
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
			DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
			if (doc != null && doc.size() > 0) {
				// 返回列: 2-编码, 3-名称, 4-成员id, 5-范围, 6-属性id
				String scope = doc.get(0).get(5).toString();
				DynamicObjectCollection datas = null;
				if (ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)) {
					String number = doc.get(0).get(2).toString();
					// Looks up audit-trail members whose long number contains the picked number
					// between '!' marks. No match with a scope other than 10 is rejected, and on
					// the elimination side a match with scope 10 is rejected.
					QFilter qf = new QFilter("longnumber", "like", "%!" + number + "!%");
					qf.and("model", QCP.equals, getModelId());
					datas = QueryServiceHelper.query("bcm_audittrialmembertree", "id", new QFilter[] { qf });
					if (datas.isEmpty() && !"10".equals(scope)) {
						throw new KDBizException(ResManager.loadKDString("明细请选择仅自己。",
								"CheckTmplEditPlugin_14", "fi-bcm-formplugin", new Object[] {}));
					}
					if (ctl_elim_audittrail.equals(key) && "10".equals(scope) && !datas.isEmpty()) {
						throw new KDBizException(ResManager.loadKDString("仅自己，只能选择明细。",
								"CheckTmplEditPlugin_15", "fi-bcm-formplugin", new Object[] {}));
					}
				}
				// An elimination company selection is checked against the row's check company
				// selection before anything is stored.
				if (ctl_elim_company.equals(key)) {
					checkEilmIC(selRowIndex, doc);
				}
				StringBuilder sb = new StringBuilder();
				List<Map<String, String>> list = new ArrayList<>(doc.size());
				Object[] ids = new Object[doc.size()];
				// Builds the cache list (id, scope, number, name, pid) and the display text in one
				// pass.
				for (int i = 0; i < doc.size(); i++) {
					DynamicObject selected = doc.get(i);
					ids[i] = selected.get(4);
					Map<String, String> map = new HashMap<>(16);
					map.put("id", selected.get(4).toString());
					map.put("scope", selected.get(5).toString());
					map.put("number", selected.get(2).toString());
					map.put("name", selected.get(3).toString());
					map.put("pid", selected.getString(6));
					if (RangeEnum.getRangeByVal(selected.getInt(5)) == RangeEnum.VALUE_10) {
						sb.append(selected.get(3)).append(',');
					} else {
						sb.append(selected.get(3)).append(',')
								.append(RangeEnum.getRangeByVal(selected.getInt(5)).getName()).append(',');
					}
					list.add(map);
				}
				String scopeValue = SerializationUtils.toJsonString(list);
				// A non-10 elimination audit trail must serialize to exactly the same JSON as the
				// check-side audit-trail cache of this row.
				if (ctl_elim_audittrail.equals(key) && !"10".equals(scope)) {
					String audittrailValue = getPageCache().get(getMulF7Sign(selRowIndex, ctl_audittrail));
					if (!scopeValue.equals(audittrailValue)) {
						throw new KDBizException(ResManager.loadKDString("选择非明细时，必须与对账审计线索相同。",
								"CheckTmplEditPlugin_16", "fi-bcm-formplugin", new Object[] {}));
					}
				}
				getPageCache().put(getMulF7Sign(selRowIndex, key), scopeValue);
				String sbStr = "";
				if (sb.length() > 0) {
					sbStr = sb.substring(0, sb.length() - 1);
				}
				getModel().setValue(key, sbStr, selRowIndex);
				DynamicObjectCollection entities = getModel().getEntryEntity(ctl_entryentity);
				DynamicObject entry = entities.get(selRowIndex);
				// Check-side keys rebuild detailscope. Dimensions and company are also copied to
				// the elimination side: detail rows, text and cache. Audit trail and account are
				// not copied.
				if (key.startsWith("dim") || ctl_company.equals(key) || ctl_audittrail.equals(key)
						|| ctl_accounttree.equals(key)) {
					setDetailScope("detailscope", key, entry, dimObj, doc);
					// 自定义维度和往来组织同步到抵销
					if (!ctl_audittrail.equals(key) && !ctl_accounttree.equals(key)) {
						String elimKey = "elim" + key;
						setDetailScope("elimdetailscope", elimKey, entry, dimObj, doc);
						getModel().setValue(elimKey, sbStr, selRowIndex);
						getPageCache().put(getMulF7Sign(selRowIndex, elimKey), scopeValue);
					}
				} else if (key.startsWith("elim")) {
					setDetailScope("elimdetailscope", key, entry, dimObj, doc);
				}
			}
			// 未选择任何成员时清空
			if (doc != null && doc.size() == 0 && (key.startsWith("dim") || key.startsWith("elimdim")
					|| ctl_company.equals(key) || ctl_audittrail.equals(key) || ctl_accounttree.equals(key))) {
				getPageCache().remove(getMulF7Sign(selRowIndex, key));
				getModel().setValue(key, null, selRowIndex);
				DynamicObject entry = getModel().getEntryRowEntity(ctl_entryentity, selRowIndex);
				if (!key.startsWith("elim")) {
					DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
					clearSignData(key, details);
					String elimKey = "elim" + key;
					getModel().setValue(elimKey, null, selRowIndex);
					getPageCache().remove(getMulF7Sign(selRowIndex, elimKey));
				} else {
					DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
					clearSignData(key, elimdetails);
				}
			}
		} else if ("ExpiredDate".equals(actionId)) {
			// The dialog returns serialized JSON with a text for display and an effective map
			// whose keys are groupKey@yearId@applytype@yearscope. The rows are deleted and rebuilt
			// from that map.
			String data = (String) deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData()));
			JSONObject obj = JSON.parseObject(data);
			getModel().setDataChanged(false);
			getModel().setValue(ctr_effectivetext, obj.get("text"));
			getModel().deleteEntryData(ctr_entryentity_effective);
			if (StringUtils.isNotEmpty(obj.getString("effective"))) {
				Map<String, Set<Long>> effective = JSON.parseObject(obj.getString("effective"),
						new TypeReference<Map<String, Set<Long>>>() {});
				if (effective == null || effective.size() == 0) {
					return;
				}
				Map<String, Set<Long>> effectiveMap = new TreeMap<>();
				// One row per period, and one row for a group without periods. {"A@y@1@0":
				// [p1,p2], "B@null@2@0": []} needs 3 rows.
				AtomicInteger lineCount = new AtomicInteger();
				effective.forEach((groupKey, periods) -> {
					effectiveMap.put(groupKey, new HashSet<>(periods));
					// 没有期间时也占一行
					lineCount.addAndGet(periods.size() == 0 ? 1 : periods.size());
				});
				Set<String> yearIds = new HashSet<>();
				// Year ids come from the second key part. The literal "null" is removed before the
				// years are loaded.
				effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
				Map<Object, DynamicObject> years = new HashMap<>();
				yearIds.remove("null");
				if (yearIds.size() > 0) {
					years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number",
							new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
				}
				// Rows are created in one batch and then filled by index, so row must advance
				// exactly once per created row.
				getModel().batchCreateNewEntryRow(ctr_entryentity_effective, lineCount.get());
				int row = 0;
				for (Map.Entry<String, Set<Long>> entry : effectiveMap.entrySet()) {
					// 分组键@年度@适用类型@年度范围
					String[] split = entry.getKey().split("@");
					Set<Long> periodIds = entry.getValue();
					if (periodIds.size() > 0) {
						// Periods are loaded with number as the order argument, and each fills the
						// next row with the group's seq, year, applytype and yearscope.
						Collection<DynamicObject> periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
								"id, name, number", new QFBuilder("id", "in", periodIds).toArray(), "number").values();
						for (DynamicObject period : periodDys) {
							DynamicObject rowObj = getModel().getEntryRowEntity(ctr_entryentity_effective, row);
							rowObj.set("seq", split[0]);
							rowObj.set("effectiveyear", "null".equals(split[1]) ? null : years.get(Long.valueOf(split[1])));
							rowObj.set("applytype", split[2]);
							rowObj.set("yearscope", split[3]);
							rowObj.set("effectiveperiod", period);
							row++;
						}
						periodDys.clear();
						continue;
					}
					DynamicObject rowObj = getModel().getEntryRowEntity(ctr_entryentity_effective, row);
					rowObj.set("seq", split[0]);
					rowObj.set("effectiveyear", "null".equals(split[1]) ? null : years.get(Long.valueOf(split[1])));
					rowObj.set("applytype", split[2]);
					rowObj.set("yearscope", split[3]);
					row++;
				}
			}
		} else if (ctr_mulscenariotext.equals(actionId)) {
			// The dialog returns a serialized map with name and items. The scenario rows are
			// replaced by the items, numbered from 0, each with a bcm_scenemembertree object
			// carrying only the id.
			Map<String, Object> tmplScene = (Map<String, Object>) deSerializedBytes(
					String.valueOf(closedCallBackEvent.getReturnData()));
			getModel().setDataChanged(false);
			getModel().setValue(ctr_mulscenariotext, tmplScene.get("name"));
			Object items = tmplScene.get("items");
			getModel().deleteEntryData(ctr_entryentity_scenarios);
			if (items instanceof List) {
				List<Map<String, Object>> datas = (List<Map<String, Object>>) items;
				if (datas.size() > 0) {
					getModel().batchCreateNewEntryRow(ctr_entryentity_scenarios, datas.size());
					int row = 0;
					for (Map<String, Object> m : datas) {
						DynamicObject rowObj = getModel().getEntryRowEntity(ctr_entryentity_scenarios, row);
						rowObj.set("seq", row);
						rowObj.set("isexcept", m.get("isexcept"));
						DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
						member.set("id", m.get("id"));
						rowObj.set("scenariomeb", member);
						rowObj.set("scenarioscope", m.get("scope"));
						row++;
					}
				}
			}
		}
	}

	/**
	 * 校验抵销往来组织与对账往来组织的配置;
	 */
	private void checkEilmIC(int selRowIndex, DynamicObjectCollection doc) {
		// A check company cache that is missing or empty skips this check. The elimination
		// selection passes as is when it has the same members with the same scopes as the check
		// side.
		String checkIcCache = getPageCache().get(getMulF7Sign(selRowIndex, ctl_company));
		if (StringUtils.isEmpty(checkIcCache)) {
			return;
		}
		List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(checkIcCache, List.class);
		Map<String, String> id2ScopeMap = list.stream()
				.collect(Collectors.toMap(map -> map.get("id"), map -> map.get("scope")));
		// 与对账往来组织的成员和范围完全一致
		boolean isLike = false;
		if (id2ScopeMap.size() == doc.size()) {
			isLike = true;
			for (DynamicObject selected : doc) {
				if (!selected.getString(5).equals(id2ScopeMap.get(selected.getString(4)))) {
					isLike = false;
					break;
				}
			}
		}
		if (!isLike) {
			String docNumber = doc.get(0).getString(2);
			int range = doc.get(0).getInt(5);
			// Otherwise it must be one member with scope 10 that is not in
			// CheckConstant.noLeafNodeList, and it must not be a custom property. The message
			// depends on whether the check side used a property.
			if (doc.size() != 1 || RangeEnum.getRangeByVal(range) != RangeEnum.VALUE_10
					|| CheckConstant.noLeafNodeList.contains(docNumber)) {
				throw new KDBizException(ResManager.loadKDString("自定义抵销“往来组织”时，只能选择一个范围仅自己的明细成员。",
						"CheckTmplEditPlugin_19", "fi-bcm-formplugin", new Object[] {}));
			}
			boolean isElimICCustomProperty = doc.stream().anyMatch(dy -> !dy.getString(6).isEmpty());
			if (isElimICCustomProperty) {
				boolean isCheckICCustomProperty = list.stream().anyMatch(map -> StringUtils.isNotEmpty(map.get("pid")));
				if (isCheckICCustomProperty) {
					throw new KDBizException(ResManager.loadKDString("对账“往来组织”为自定义属性时，抵销“往来组织”的自定义属性需要和对账“往来组织”保持一致。",
							"CheckTmplEditPlugin_23", "fi-bcm-formplugin", new Object[] {}));
				}
				throw new KDBizException(ResManager.loadKDString("对账“往来组织”不为自定义属性时，抵销“往来组织”不能选择自定义属性。",
						"CheckTmplEditPlugin_24", "fi-bcm-formplugin", new Object[] {}));
			}
			// Any number other than ICNone must also be a leaf, storage-type entity member of this
			// model.
			if (!"ICNone".equals(docNumber)) {
				QFilter qf = new QFilter("number", QCP.equals, docNumber);
				qf.and("isleaf", QCP.equals, Boolean.TRUE);
				qf.and("model", QCP.equals, getModelId());
				qf.and("storagetype", QCP.equals, StorageTypeEnum.STORAGE.getOIndex());
				boolean isLeafNode = QueryServiceHelper.exists("bcm_entitymembertree", qf.toArray());
				if (!isLeafNode) {
					throw new KDBizException(ResManager.loadKDString("自定义抵销“往来组织”时，只能选择一个范围仅自己的明细成员。",
							"CheckTmplEditPlugin_19", "fi-bcm-formplugin", new Object[] {}));
				}
			}
		}
	}

	/**
	 * 用F7选择结果重建分录明细中对应标识的数据;
	 */
	private void setDetailScope(String key, String sign, DynamicObject entry, DynamicObject dimObj,
			DynamicObjectCollection doc) {
		// Replaces all detail rows for one sign with one row per selected member. Elimination
		// collections fill the elim-prefixed fields, and check collections fill dimension,
		// memberid, scope and sign.
		DynamicObjectCollection details = entry.getDynamicObjectCollection(key);
		if (details != null) {
			clearSignData(sign, details);
			int size = details.size();
			for (int i = 0; i < doc.size(); i++) {
				DynamicObject detail = details.addNew();
				DynamicObject selected = doc.get(i);
				if (key.startsWith("elim")) {
					detail.set("elimdimension", dimObj);
					detail.set("elimmemberid", selected.get(4));
					detail.set("elimscope", selected.get(5));
					detail.set("elimsign", sign);
				} else {
					detail.set("dimension", dimObj);
					detail.set("memberid", selected.get(4));
					detail.set("seq", details.size());
					detail.set("scope", selected.get(5));
					detail.set("sign", sign);
				}
				detail.set("seq", details.size());
				details.set(size + i, detail);
			}
		}
	}

	/**
	 * 删除明细中指定标识的数据;
	 */
	private void clearSignData(String sign, DynamicObjectCollection details) {
		// Removes detail rows for one sign. After a removal the index is stepped back so the row
		// that moved into that slot is also checked.
		for (int i = 0; i < details.size(); i++) {
			DynamicObject dy = details.get(i);
			if (sign.startsWith("elim")) {
				if (dy.getString("elimsign").equalsIgnoreCase(sign)) {
					details.remove(i);
					i--;
				}
			} else if (dy.getString("sign").equalsIgnoreCase(sign)) {
				details.remove(i);
				i--;
			}
		}
	}

	/**
	 * Rebuilds the checkconfig options: account "0", account order "8" only in account-order diff
	 * modes, audit trail "7" when the model has it, and each user dimension mapped to a dim
	 * column, valued by its 1-based position in the cached list.
	 */
	private void initCheckConfig() {
		if (getPageCache().get(pagecache_definedim) == null) {
			return;
		}
		int diffmode = getModel().getValue("diffmode") == null ? 3
				: Integer.parseInt((String)getModel().getValue("diffmode"));
		List<Map<String, Object>> userDefinedDims = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
		ComboEdit checkConfig = (ComboEdit) getControl("checkconfig");
		List<ComboItem> items = new ArrayList<>(10);
		ComboItem accountItem = new ComboItem(
				new LocaleString(
						ResManager.loadKDString("科目", "CheckTmplEditPlugin_17", "fi-bcm-formplugin", new Object[] {})),
				"0");
		items.add(accountItem);
		if(DiffModeEnum.accountOrderDiffTypes().contains(diffmode)) {
			ComboItem accountItem2 = new ComboItem(
					new LocaleString(
					ResManager.loadKDString("科目顺序", "CheckTmplEditPlugin_74", "fi-bcm-formplugin", new Object[] {})),
			"8");
			items.add(accountItem2);
		} else {
			// Outside the account-order modes, "8," and "9," are stripped from the current value,
			// and a lone comma becomes empty: ",8," gives "," and then "". The value is set inside
			// beginInit/endInit so that it does not re-enter propertyChanged.
			String cfVal = getModel().getValue("checkconfig") == null ? "" : (String) getModel().getValue("checkconfig");
			cfVal = cfVal.replace("8,", "");
			cfVal = cfVal.replace("9,", "");
			if(",".equals(cfVal)){
				cfVal="";
			}
			getModel().beginInit();
			getModel().setValue("checkconfig", cfVal);
			getModel().endInit();
		}
		if (isExistAuditTrailDimension()) {
			ComboItem audittrailItem = new ComboItem(new LocaleString(ResManager.loadKDString("审计线索",
					"CheckTmplEditPlugin_12", "fi-bcm-formplugin", new Object[] {})), "7");
			items.add(audittrailItem);
		}
		if (userDefinedDims != null) {
			for (int i = 0; i < userDefinedDims.size(); i++) {
				Map<String, Object> map = userDefinedDims.get(i);
				if (map.get("ctl_number") != null && map.get("ctl_number").toString().startsWith("dim")) {
					ComboItem userDefinedDimItem = new ComboItem(new LocaleString(map.get("name").toString()),
							(i + 1) + "");
					items.add(userDefinedDimItem);
				}
			}
		}
		checkConfig.setComboItems(items);
		getView().updateView("checkconfig");

	}

	/**
	 * 查询多个科目的借贷方向
	 *
	 * @param ids 科目id
	 * @return Map<Long, String>
	 */
	private Map<Long, String> queryDc(Set<Long> ids) {
		Map<Long, String> dcMap = new HashMap<>(16);
		try (DataSet obj = QueryServiceHelper.queryDataSet("", "bcm_accountmembertree", "id, drcrdirect",
				new QFilter[] { new QFilter("id", QCP.in, ids) }, null)) {
			obj.forEachRemaining(row -> dcMap.put(row.getLong("id"), row.getString("drcrdirect")));
		}
		return dcMap;
	}

	/**
	 * 查询单个科目的借贷方向
	 */
	private Map<Long, String> getDc(Long id) {
		Set<Long> ids = new HashSet<>(16);
		ids.add(id);
		return queryDc(ids);
	}

	/**
	 * 该Key值是否选定是自定义维度;
	 */
	private boolean isUserDefinedColumn(String key) {
		// True for any column in the preset dimension lists on either side. The null check keeps
		// click from failing on a control without a key.
		return key != null
				&& (CheckConstant.PRESET_DIMFIELDS.contains(key)
				|| CheckConstant.PRESET_ELIM_DIMFIELDS.contains(key));
	}

	// ======================
	// 界面数据转移动态赋值;
	// ======================

	// 缓存中的自定义维度字段赋值;
	private void setDimMulF7(int selectRows, int selectIndex, String dim) {
		// 1、移动行的维度字段;
		String moveDownDim = getMulF7Sign(selectRows, dim);
		// Swaps the cache entries of two rows for one field. Rows 2 and 3 with company exchange
		// the values of row2company and row3company.
		String moveDownCache = getPageCache().get(moveDownDim);
		// 2、移动后的维度字段;
		String preaDim = getMulF7Sign(selectIndex, dim);
		String dimKey = getMulF7Sign(selectRows, dim);
		String dimCache = getPageCache().get(preaDim);
		getPageCache().put(dimKey, dimCache);
		// 3、移动前的维度字段赋之前的的值;
		String moveDownDimKey = getMulF7Sign(selectIndex, dim);
		getPageCache().put(moveDownDimKey, moveDownCache);

	}

	/**
	 * 两行之间交换所有自定义维度的缓存
	 *
	 * @param selectRow
	 * @param selectDomnRow
	 */
	private void listDimDomn(int selectRow, int selectDomnRow) {
		// Applies setDimMulF7 to the check and elimination columns of each cached user dimension,
		// taking them by position from the preset lists.
		List<Map<String, Object>> listDimDomnInfos = (List<Map<String, Object>>) SerializationUtils
				.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
		if (listDimDomnInfos != null && listDimDomnInfos.size() > 0) {
			for (int dimIndex = 1; dimIndex <= listDimDomnInfos.size(); dimIndex++) {
				setDimMulF7(selectRow, selectDomnRow, CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1));
				setDimMulF7(selectRow, selectDomnRow, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1));

			}

		}

	}

	/**
	 * Stores the factor expression under a fresh random sign and inserts a non-editable token
	 * showing the label. Key check and number diff cache CVT("check@diff").
	 */
	private void addFactor(String key, String value, String number) {
		CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
		String sign = getComboSign(DIFFFORMULACV);
		// 需要在界面缓存要素缓存;
		number = "CVT(\"" + key + "@" + number + "\")";
		getPageCache().put(sign, number);
		// @param name 显示的名字;
		custom.setData(CheckedFormulaUtil.packAddTextNoEdit(sign, value));
	}

	// ======================
	// 后台自定义公式校验; 
	// ================================

	private static String getComboSign(String type) {
		// Five random lowercase letters or digits after the prefix keep repeated picks of the same
		// factor on separate keys.
		return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Wraps the tokenized display text in an updateText command for the formula control.
	 */
	private Object packFormula(String formula) {
		JSONObject data = new JSONObject();
		data.put("data", buildDatabyFormulaJudge(formula, getPageCache(), getModelId()));
		data.put("operate", "updateText");
		return data;
	}

	/**
	 * Feeds the remaining text back through buildJudgeFormulaDisplay until nothing is left,
	 * collecting the output in sb.
	 */
	private String buildDatabyFormulaJudge(String formula, IPageCache pageCache, long modelid) {
		StringBuffer sb = new StringBuffer();
		String tempData = buildJudgeFormulaDisplay(formula, sb, pageCache, modelid);
		while (tempData.length() > 0) {
			tempData = buildJudgeFormulaDisplay(tempData, sb, pageCache, modelid);
		}
		return sb.toString();
	}

	/**
	 * One step over the text. Plain text before a CVT( call is copied, a CVT call up to its first
	 * ')' is converted by analyFullFormula, and the rest is returned. For
	 * if(abs(CVT("check@diff"))>100..., the first step copies if(abs(, the next converts
	 * CVT("check@diff") and returns )>100....
	 */
	private String buildJudgeFormulaDisplay(String data, StringBuffer sb, IPageCache pageCache, long modelid) {
		int beginPosition = data.indexOf("CVT(");
		if (beginPosition > 0) {
			sb.append(data.substring(0, beginPosition));
			return data.substring(beginPosition);
		} else if (beginPosition == -1) {
			sb.append(data);
			return "";
		} else {
			try {
				String item = data.substring(beginPosition, data.indexOf(')') + 1);
				sb.append(analyFullFormula(item, pageCache, modelid));

				return data.substring(data.indexOf(')') + 1);
			} catch (Exception e) {
				getView().showTipNotification(ResManager.loadKDString("公式解析失败，请检查公式。",
						"CheckTmplEditPlugin_32", "fi-bcm-formplugin", new Object[] {}));
				sb.append(data);
				return "";
			}
		}
	}

	// 公式结果返回
	@Override
	public void customEvent(CustomEventArgs eventArgs) {
		// 获取公式表达式;
		switch (eventArgs.getEventName()) {
			// Handles the formula control's text reply. With the resolve flag set, the text is
			// parsed, checked and stored in diffmodeformula, and saving continues if confirm
			// started it. Without the flag, the text is only re-rendered.
			case "getText":
				String text = eventArgs.getEventArgs();
				CheckedFormulaUtil.FormulaBuilder formulas = null;
				CheckedFormulaUtil.FormulaBuilder formulas2 = null;
				// 判断是否为解析公式触发的getText事件
				if (getPageCache().get(handleformularesolve) != null) {
					// The resolve and save flags are cleared first, so a failed parse does not leave them set.
					getPageCache().remove(handleformularesolve);
					// Read before removal so the save step further down still knows whether
					// confirm started this parse.
					boolean isSaveItemClick = getPageCache().get("isSaveItemClick") != null;
					getPageCache().remove("isSaveItemClick");
					// 保存公式表达式
                    text = text.replaceAll("\n", "");
                    text = text.replaceAll("\\p{C}", "");
					if (StringUtils.isEmpty(text) || text == null) {
						getView().showTipNotification(ResManager.loadKDString("请填写公式。", "CheckTmplEditPlugin_30", "fi-bcm-formplugin", new Object[] {}));
						return;
					}
					// 进行表达式解析
					String text2 = "";
					String formula2 = "";
					if (StringUtils.isNotEmpty(text)) {
						// Text before the first && is the main formula, and the segment after it
						// is a second formula, such as the dc0 factor in default_formula_2.
						if (text.contains("&&")) {
							String[] split = text.split("&&");
							text = split[0];
							text2 = split[1];
						}
						// 去掉公式开头的等号
						if(text.startsWith("=")) {
						    text = text.replaceFirst("=", ""); 
						}
						
						// 检查公式中是否包含中文
						if (ChkCheckServiceHelper.isChinese(text)) {
							throw new KDBizException(ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。",
									"CheckTmplEditPlugin_31",
									"fi-bcm-formplugin", new Object[] {}));
						}

						// 转换公式中的因子并校验公式能否解析
						Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, getPageCache());
						String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
						// The expression must yield at least one formula in the pool. Otherwise
						// the parse is rejected with an exception.
						FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
						if (!poolMng.iterator().hasNext()) {
							throw new KDBizException(ResManager.loadKDString("公式解析失败，请检查公式。",
									"CheckTmplEditPlugin_32", "fi-bcm-formplugin", new Object[] {}));
						}
						//格式化公式结果-返回第1个公式解析对象
						formulas = (CheckedFormulaUtil.FormulaBuilder)resultList[0];

						// 校验能否计算对账核查
						CheckedFormulaUtil.checkCanExcecuteDiff((String) resultList[1], formulas.getCompsb().toString(), true);
					}

					// The second segment is converted but goes through no pool or executability
					// check.
					if (StringUtils.isNotEmpty(text2)) {
						Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text2, getPageCache());
						formulas2 = (CheckedFormulaUtil.FormulaBuilder)resultList[0];
					}

					String result = getFormula(formulas, formulas2);
					getModel().setValue(diffmodeformula, result);

					// 表达式保存完毕后,如果触发了模板保存,则继续走保存逻辑;
					if (isSaveItemClick) {
						// 校验不通过直接退出
						if (validateCheckTmpl()) {
							// 校验通过，调用正式的保存动作
							doSaveCheckTmplData();
						}
					}
				} else {
					// 展示公式表达式
					CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
					// Display refresh: FormulaServiceHelper.rebuildFormula rewrites the text using
					// the page-cache signs, and the result is sent back as an updateText command.
					String newtext = FormulaServiceHelper.rebuildFormula(text, getPageCache());
					JSONObject data = new JSONObject();
					data.put("operate", "updateText");
					data.put("data", newtext);
					custom.setData(data);
				}
				break;
		}
	}

	/**
	 * Joins left, comparison and right parts of the first formula, and appends "&&" with the
	 * second formula's parts when there is one. Returns null without a first formula.
	 */
	private String getFormula(CheckedFormulaUtil.FormulaBuilder formulas, CheckedFormulaUtil.FormulaBuilder formulas2) {
		if (formulas == null) {
			return null;
		}
		String formula = formulas.getLeftsb().toString() + formulas.getCompsb().toString()
				+ formulas.getRigntsb().toString();
		if (formulas2 != null) {
			formula += "&&" + formulas2.getLeftsb().toString() + formulas2.getCompsb().toString()
					+ formulas2.getRigntsb().toString();
		}

		return formula;
	}

	/***
	 * 获取公式的显示
	 *
	 * @param formula  不能是包含运算符的的公式
	 * @param pageCache
	 * @param modelId
	 */
	public static String analyFullFormula(String formula, IPageCache pageCache, long modelId) {
		// Parses one CVT call into an encoded string in which uppercase letters mark factors, plus
		// the parsed formulas in order. Each complete factor becomes a {"sign","label "} token
		// whose sign is stored in the page cache; other characters are copied as operators.
		ExpressParser parser = new ExpressParser();
		EncoderService encoder = new EncoderService();
		StringBuilder sb = new StringBuilder();
		Map<String, String> cache = Maps.newHashMap();
		try {
			Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
			int flag = 0;
			for (int i = 0; i < pair.p1.length(); i++) {
				if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
					if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
						// flag counts completed factors, so the n-th complete factor takes the
						// n-th parsed formula.
						IFormula iFormula = pair.p2.get(flag);
						sb.append("{\"");
						StringBuffer chinaName = new StringBuffer();
						String sign = "";
						// Only CVT factors get a sign and label. Any other factor produces a token
						// with an empty sign.
						if ("CVT".equals(iFormula.getName())) {
							sign = getComboSign(DIFFFORMULACV);
							sb.append(sign);
							// The first parameter splits at '@' into kind and value, for example
							// check and diff.
							String [] number = iFormula.getParamList().get(0).toString().split("@");
							if (number[0].equals("check")) {
								if ("diff".equals(number[1])) {
									chinaName.append(ResManager.loadKDString("对账差异", "CheckTmplEditPlugin_34", "fi-bcm-formplugin",
											new Object[] {}));
								} else if ("myoc".equals(number[1])) {
									chinaName.append(ResManager.loadKDString("本方原币", "CheckTmplEditPlugin_35", "fi-bcm-formplugin",
											new Object[] {}));
								} else if ("opoc".equals(number[1])) {
									chinaName.append(ResManager.loadKDString("对方原币", "CheckTmplEditPlugin_36", "fi-bcm-formplugin",
											new Object[] {}));
								} else if ("diffitem1".equals(number[1])) {
									chinaName.append(ResManager.loadKDString("差额项一", "CheckTmplEditPlugin_25", "fi-bcm-formplugin",
											new Object[] {}));
								} else if ("diffitem2".equals(number[1])) {
									chinaName.append(ResManager.loadKDString("差额项二", "CheckTmplEditPlugin_26", "fi-bcm-formplugin",
											new Object[] {}));
								} else if ("absum".equals(number[1])) {
									chinaName.append(ResManager.loadKDString("本方对账金额", "CheckTmplEditPlugin_81", "fi-bcm-formplugin",
											new Object[] {}));
								} else if ("basum".equals(number[1])) {
									chinaName.append(ResManager.loadKDString("对方对账金额", "CheckTmplEditPlugin_82", "fi-bcm-formplugin",
											new Object[] {}));
								}
							} else if (number[0].equals("diffmodetype")) {
								chinaName.append(
										String.format(ResManager.loadKDString("差异处理：%s", "CheckTmplEditPlugin_27", "fi-bcm-formplugin",
												new Object[] {}), DiffModeEnum.getEnumName(Integer.parseInt(number[1]))));
							} else if (number[0].equals("dc0")) {
								chinaName.append(
										ResManager.loadKDString("差异处理：抵销金额放科目贷方", "CheckTmplEditPlugin_28", "fi-bcm-formplugin", new Object[] {}));

							} else if (number[0].equals("dc1")) {
								chinaName.append(
										ResManager.loadKDString("差异处理：抵销金额放科目借方", "CheckTmplEditPlugin_29", "fi-bcm-formplugin", new Object[] {}));

							}
                        }
						// Each sign maps to the factor's text, and sign plus name to its label.
						// They go into the page cache that customEvent later passes to
						// changeVFuntionToNumber.
						cache.put(sign, iFormula.toString());
						cache.put(sign + "name", chinaName.toString());
						sb.append("\",\"");
						sb.append(chinaName);
						sb.append(" \"}");
						flag += 1;
					}
				} else {
					// 拼接运算符;
					String oper = String.valueOf(pair.p1.charAt(i));
					sb.append(oper);
				}

			}
			if (!cache.isEmpty()) {
				pageCache.put(cache);
			}
		} catch (Exception e1) {
			// Any parse failure is rethrown as a KDBizException carrying the full exception text.
			throw new KDBizException(ThrowableHelper.toString(e1));
		}
		return sb.toString();
	}

}
