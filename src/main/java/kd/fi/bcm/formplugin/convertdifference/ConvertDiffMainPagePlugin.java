/*
 * Edits one record of the entity bcm_convertdiffentity from a main page that embeds a range form,
 * a report panel form and a formula form. The toolbar's save does not build the record here; it
 * sends a message to the range child, and that child's reply arrives in dealMsg with the dimension
 * range and formulas, which are merged with the cached basic-info JSON, checked for unique name
 * and number and for template permission, then saved. Closing and adding a new level are
 * multi-step exchanges: beforeClosed cancels the close and asks the children, confirm dialogs
 * decide between saving first or discarding, and page-cache flags carry the state between these
 * asynchronous steps, so the page closes only once "closeingOK" is set.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Main page for editing one convert-difference rule. It hosts three child forms (range, report
 * panel, formula) and coordinates them through sendMsg/dealMsg. State is kept in the page cache:
 * "pkid" (empty means a new record), "baseinfo" (JSON of the basic-info dialog),
 * "baseinfo_confirm", "ismodifer", "closeingOK", "saveAndClose", and the old and current formula strings.
 */
public class ConvertDiffMainPagePlugin extends AbstractBaseFormPlugin implements MainPage {

	/**
	 * Cache key for the "left=right" temp formula written whenever a record is built for saving;
	 * closingCheck compares it with the CURFORMULA entry to detect unsaved formula edits.
	 */
	private static final String OLDFORMULA = "oldformula";
	private static final String CURFORMULA = "curformula";
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ConvertDiffMainPagePlugin.class);
	/**
	 * Key used both for the record's scenario collection and for the scenario items in the
	 * basic-info JSON; SCENARIONAMES holds their display names in the same JSON.
	 */
	public static final String SCENARIOS = "scenarios";
	public static final String SCENARIONAMES = "scenarionames";
	

	/**
	 * Label written to the operation log when an existing record is saved.
	 */
	private String getOperationUpdate() {
    	return ResManager.loadKDString("更新保存", "ConvertDiffMainPagePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }
	
	/**
	 * Label written to the operation log when a record is saved for the first time.
	 */
	private String getOperationSave() {
    	return ResManager.loadKDString("新增保存", "ConvertDiffMainPagePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }
    
    @Override
	public void registerListener(EventObject e) {
    	super.registerListener(e);
    	// Routes toolbar clicks (bar_save, bar_base, bar_itemaddlevel) to itemClick.
    	addItemClickListeners("toolbarap");
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeds the cache from the caller's parameter; in edit mode initData replaces it with JSON
        // rebuilt from the stored record.
        getPageCache().put("baseinfo", (String) this.getView().getFormShowParameter().getCustomParams().get("baseinfo"));
        // Runs before the child forms are shown, so "pkid" and "baseinfo" are already cached when
        // the children open.
        initData();
        showFromView("base", "bcm_convertdiffrange");
        showFromView("spreadpanel", "bcm_chksettingrpt");
        showFromView("formula", "bcm_convertdiffformula");
    }
    
	/**
	 * In edit mode, loads the record by pkid and rebuilds the basic-info JSON with the same keys
	 * creatCondiffData reads back. In any other mode, caches an empty pkid, which marks the page
	 * as a new record.
	 */
	private void initData() {
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		String type = (String) map.get("type");
		String pkid = (String) map.get("pkid");
		if (!StringUtil.isEmptyString(type) && "edit".equals(type)) {
			getPageCache().put("pkid", pkid);
			DynamicObject condiff = BusinessDataServiceHelper.loadSingle(pkid, "bcm_convertdiffentity");
			String name = condiff.getString("name");
			String number = condiff.getString("number");
			String priority = condiff.getString("priority");
            boolean unbizrule = condiff.getBoolean("unbizrule");
			String periodtxt = condiff.getString("periodtxt");
			String description = condiff.getString("description");
			DynamicObjectCollection dc = condiff.getDynamicObjectCollection("multitemplate");
			JSONObject js = new JSONObject();
			js.put("name", name);
			js.put("number", number);
			js.put("priority", priority);
			js.put("unbizrule", unbizrule);
			js.put("periodtxt", periodtxt);
			js.put("description", description);
			JSONArray ja = new JSONArray();
			for (DynamicObject d : dc) {
				// Each multi-select row contributes its referenced template id as a long, so the
				// JSON array lists template ids only.
				ja.add(d.getLong("fbasedataid_id"));
			}
			DynamicObjectCollection scenes=condiff.getDynamicObjectCollection(SCENARIOS);
			Pair<String, List<Map<String,Object>>> p = PaperTemplateSceneSettingHelper.getItemAndNameByDyn(scenes);
			js.put("multitemplate",ja);
			// The helper's pair is split: p2, the scenario items, goes under SCENARIOS and p1, the
			// names, under SCENARIONAMES.
			js.put(SCENARIOS, p.p2);
			js.put(SCENARIONAMES, p.p1);
			getPageCache().put("baseinfo", js.toJSONString());
			// Save stays disabled while any linked template is in a no-access or read-only
			// permission class.
			if (isNoPerm(condiff)) {
                this.getView().setEnable(false, new String[] { "bar_save" });
            }
		} else {
			getPageCache().put("pkid", "");
			// Adding a level needs a saved record first; the button is re-enabled after a plain
			// save in dealMsg.
			this.getView().setEnable(Boolean.FALSE, new String[] { "bar_itemaddlevel" });
		}
	}

    @Override
    public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
        String key = evt.getItemKey();
        // A save needs basic info. The flag removal stops a "saveAndClose" left over from an
        // earlier close prompt from closing the page after this save. The empty JSON is sent to
        // the range child, whose answer returns through dealMsg.
        if ("bar_save".equals(key)) {
        	if (StringUtil.isEmptyString(getPageCache().get("baseinfo"))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先填写基本信息。", "ConvertDiffMainPagePlugin_3", "fi-bcm-formplugin", new Object[0]));
        		return;
        	}
        	getPageCache().remove("saveAndClose");
            CommandParam commandParam = new CommandParam("bcm_convertdiffmainpage", "bcm_convertdiffrange", "saveModel", new JSONObject());
            sendMsg(this.getView(), commandParam);
        } else if ("bar_base".equals(key)) {
        	showBaseInfo(true);
        } else if ("bar_itemaddlevel".equals(key)) {
        	// Basic info confirmed in the dialog but not yet saved triggers a save prompt first;
        	// otherwise the range child is asked whether its own data needs saving.
        	if (this.getPageCache().get("baseinfo_confirm") != null) {
        		this.getView().showConfirm(
        				ResManager.loadKDString("基本信息执行了确定，是否需要保存？", "ConvertDiffMainPagePlugin_9",
        						"fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("addLevel", this));
        	} else {
        		CommandParam commandParam = new CommandParam("bcm_convertdiffmainpage", "bcm_convertdiffrange", "addLevel");
        		sendMsg(this.getView(), commandParam);
        	}
        }
    }

    /**
     * 关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the basic-info dialog opened by showBaseInfo uses this action id.
        if ("bcm_convertdiffinfo".equals(closedCallBackEvent.getActionId())) {
            Object o = closedCallBackEvent.getReturnData();
            if (o != null) {
            	// Marks confirmed but unsaved basic info; itemClick and beforeClosed check this
            	// flag, and a successful save removes it.
            	getPageCache().put("baseinfo_confirm", "true");
                // The dialog returns serialized bytes as a string; they decode to the basic-info
                // JSON text that creatCondiffData later parses.
                String jstr = (String) deSerializedBytes((String) o);
                getPageCache().put("baseinfo", jstr);
                if (!StringUtil.isEmptyString(jstr)) {
	                JSONObject obj = JSON.parseObject(jstr);
	                // When the dialog names a source record, the same load command goes first to
	                // the range child and then, with only the receiver changed, to the formula
	                // child.
	                if (obj.get("fromchkupid") != null) {
	                	long fromchkupid = obj.getLong("fromchkupid");
	                	CommandParam commandParam = new CommandParam("bcm_convertdiffmainpage","bcm_convertdiffrange","loadformchkup",fromchkupid);
	                	sendMsg(this.getView(), commandParam);
	                	commandParam.setReceiver("bcm_convertdiffformula");
	                	sendMsg(this.getView(), commandParam);
	                }
                }
            }
        }
    }

    private boolean isNoPerm(DynamicObject dy) {
        // Collects template ids whose permission class is NO or READ. With an empty set the result
        // is false without scanning rows; otherwise any one matching multitemplate row is enough.
        Set<Long> noPerms = PermClassCache.getPermClassIds(getModelId(), "bcm_templateentity", DataTypeEnum.NO,DataTypeEnum.READ);
        if (CollectionUtils.isNotEmpty(noPerms))
            return dy.getDynamicObjectCollection("multitemplate").stream().anyMatch(e->noPerms.contains(DynUtils.getBaseId(e, "fbasedataid")));
        return false;
    }

	@Override
    public void dealMsg(CommandParam commandParam) {
        String operation = commandParam.getOperation();
        // Save replies carry either an error string from the child or a JSON object with dimrange,
        // dimrangetxt, the four formula fields, comparetype and isatreplaced.
        if ("saveModel".equals(operation) || "saveModelAndAddLevel".equals(operation)) {
        	// A String parameter means the child rejected the data; its text is shown and nothing
        	// is saved.
        	if (commandParam.getParam().get(0) instanceof String) {
        		this.getView().showErrorNotification(commandParam.getParam().get(0).toString());
				return;
        	}
        	JSONObject j = (JSONObject) commandParam.getParam().get(0);
        	// Building the record can throw KDBizException for pasted formulas, which stops the
        	// save before any check or write.
        	DynamicObject condiff = creatCondiffData(j);
        	if (!checkNameNum(condiff.getString("name"), condiff.getString("number"))) {
				return;
			}
			if (isNoPerm(condiff)) {//no permission
				this.getView().showTipNotification(
						ResManager.loadKDString("关联的模板无权限或只读，不可保存。", "ConvertDiffMainPagePlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Object[] saved = SaveServiceHelper.save(new DynamicObject[] { condiff });
			// Caching the saved id makes later saves update this record and lets checkNameNum
			// exclude it from duplicate checks.
			getPageCache().put("pkid", ((DynamicObject) saved[0]).getString("id"));
			if (j.getBooleanValue("isatreplaced")) {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功，等式左边审计线索成员已自动修改为折算标准设置指定的审计线索成员。", "ConvertDiffMainPagePlugin_4",
								"fi-bcm-formplugin", new Object[0]), 2000);
			} else {
				this.getView().showSuccessNotification(
						ResManager.loadKDString("保存成功。", "ConvertDiffMainPagePlugin_5", "fi-bcm-formplugin", new Object[0]));
			}
			getPageCache().remove("baseinfo_confirm");
			// The log label depends on condiff's id: 0 logs as a new save, any other id as an
			// update.
			if (condiff.getLong("id")==0){
                writeOperationLog(getOperationSave(),condiff.getString("number"),condiff.getString("name"), ResultStatusEnum.SUCCESS.getName());
            }else{
                writeOperationLog(getOperationUpdate(),condiff.getString("number"),condiff.getString("name"), ResultStatusEnum.SUCCESS.getName());
            }
			// "saveModelAndAddLevel" goes straight on to clearing the page for a new record; a
			// plain save only enables the add-level button.
			if ("saveModelAndAddLevel".equals(operation)) {
				addLevel();
			} else {
				this.getView().setEnable(Boolean.TRUE, new String[] { "bar_itemaddlevel" });
			}
			// After this, closingCheck reports changes only when the cached formula strings
			// differ.
			getPageCache().remove("ismodifer");
			// A save started from the close confirmation sets saveAndClose before it runs, so the
			// page closes only after the save has succeeded.
			if ("saveModel".equals(operation) && getPageCache().get("saveAndClose") != null) {
				getPageCache().put("closeingOK", "true");
				this.getView().close();
			}
        } else if ("addLevel".equals(operation) || "closing".equals(operation)) {
        	// The child sends a prompt text. A non-empty text asks the user, using the operation
        	// as the callback id that confirmCallBack switches on; an empty text means there is
        	// nothing to save.
        	String msg = commandParam.getParam().get(0).toString();
        	if (!StringUtil.isEmptyString(msg)) {
        		this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(operation, this));
        	} else if ("addLevel".equals(operation)) {
				addLevel();
				this.getView().setEnable(Boolean.FALSE, new String[] { "bar_itemaddlevel" });
        	} else if ("closing".equals(operation)) {
				// Set before close so beforeClosed lets the close through instead of cancelling it
				// again.
				getPageCache().put("closeingOK", "true");
        		this.getView().close();
			}
        } else if ("closingCheck".equals(operation) || "addCheck".equals(operation)) {
        	String msg = "";
        	// Objects.equals treats two missing formula entries as equal, so only a real
        	// difference or the "ismodifer" flag produces a prompt.
        	if (!Objects.equals(getPageCache().get(CURFORMULA), getPageCache().get(OLDFORMULA)) || getPageCache().get("ismodifer") != null) {
        		msg = ResManager.loadKDString("折算差公式有修改，是否需要保存？", "ConvertDiffFormulaPlugin_9", "fi-bcm-formplugin", new Object[0]);
        	}
        	if("closingCheck".equals(operation)) {
        		operation = "closing";
        	} else {
        		operation = "addLevel";
        	}
        	// The reply is addressed to this page as if sent by the formula child, so it returns
        	// to the "closing" or "addLevel" branch above.
        	commandParam = new CommandParam("bcm_convertdiffformula","bcm_convertdiffmainpage",operation,msg);
        	sendMsg(this.getView(), commandParam);
        }
    }

	/**
	 * Number is checked before name, and both must be non-empty. Duplicates are searched within
	 * the current model, excluding the record being edited. For example, editing record 100 and
	 * keeping its own number passes because id != 100 filters it out. Number and name duplicates
	 * share one message, filled with the conflicting value.
	 */
	private boolean checkNameNum(String name, String number) {
		if (StringUtil.isEmptyString(number)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写编码", "ConvertDiffMainPagePlugin_6", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		if (StringUtil.isEmptyString(name)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写名称", "ConvertDiffMainPagePlugin_7", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		QFilter mq = new QFilter("model", "=", getModelId());
    	String pkid = getPageCache().get("pkid");
    	if (!StringUtil.isEmptyString(pkid)) {
    		// The cached pkid is the id string from a load or a save, so it parses as a long.
    		mq = mq.and(new QFilter("id", "!=", Long.parseLong(pkid)));
    	}
		QFilter nq = new QFilter("name", "=", name);
		QFilter nuq = new QFilter("number", "=", number);
		if (QueryServiceHelper.exists("bcm_convertdiffentity", new QFilter[] { mq, nuq })) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("体系下已经存在%s", "ConvertDiffMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]),
					number));
			return false;
		}
		if (QueryServiceHelper.exists("bcm_convertdiffentity", new QFilter[] { mq, nq })) {
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("体系下已经存在%s", "ConvertDiffMainPagePlugin_8", "fi-bcm-formplugin", new Object[0]),
					name));
			return false;
		}
		return true;
	}

	/**
	 * Clearing "baseinfo" and "pkid" makes the next save create a new record. The basic-info
	 * dialog opens without edit mode, and "sureAddLevel" is sent with no specific receiver.
	 */
	private void addLevel() {
		getPageCache().put("baseinfo", "");
		getPageCache().put("pkid", "");
		showBaseInfo(false);
		CommandParam commandParam = new CommandParam("bcm_convertdiffmainpage", null, "sureAddLevel");
		sendMsg(this.getView(), commandParam);
	}

	/**
	 * Merges the cached basic-info JSON and the child's reply j into either the loaded record or a
	 * new one. Creator, create time and status "1" are set only for a new record; modifier and
	 * modify time are set on every save.
	 */
	private DynamicObject creatCondiffData(JSONObject j) {
		DynamicObject dy = null;
		String pkid = getPkid();
		if (!StringUtil.isEmptyString(pkid)) {
			dy = BusinessDataServiceHelper.loadSingle(pkid, "bcm_convertdiffentity");
		} else {
			dy = BusinessDataServiceHelper.newDynamicObject("bcm_convertdiffentity");
			dy.set("creator", getUserId());
	        dy.set("createtime", new Date());
	        dy.set("status", "1");
	    }
		dy.set("modifier", getUserId());
        dy.set("modifytime", new Date());

		JSONObject obj = JSON.parseObject(getPageCache().get("baseinfo"));
		dy.set("name", obj.getString("name"));
		dy.set("number", obj.getString("number"));
		// Priority is stored as a string in the JSON and must parse as an integer here.
		dy.set("priority", Integer.valueOf(obj.getString("priority")));
		dy.set("unbizrule", obj.getBoolean("unbizrule"));
		dy.set("description", obj.getString("description"));
		DynamicObjectCollection mult = dy.getDynamicObjectCollection("multitemplate");
		// Cleared and rebuilt, so templates removed in the dialog also disappear from the record.
		mult.clear();
		for (Object o : (JSONArray) obj.get("multitemplate")) {
			mult.addNew().set("fbasedataid", o);
		}
		Long modelId = getModelId();
        JSONArray sa=(JSONArray) obj.get(SCENARIOS);
        DynamicObjectCollection scenes = dy.getDynamicObjectCollection(SCENARIOS);
        scenes.clear();
        // Scenario rows are renumbered from 1 in JSON order, e.g. three entries get seq 1, 2, 3.
        int seq=1;
        for (Object entryJson : sa) {
        	Object isexcept = ((JSONObject)entryJson).get("isexcept");
        	Object scenarioId= ((JSONObject)entryJson).get("id");
        	Object scope= ((JSONObject)entryJson).get("scope");
        	DynamicObject rowObj = scenes.addNew();
        	rowObj.set("seq", seq);
        	rowObj.set("isexcept", isexcept);
        	// The scenario member is referenced through a new object carrying only its id.
        	DynamicObject member=BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        	member.set("id", scenarioId);
        	rowObj.set("scenariomeb",member );
        	rowObj.set("scenarioscope", scope);
        	seq++;
        }
        EffectiveYearPeriodUtil.saveEffectiveInfo(dy, obj.getObject("effective", Map.class));
		
		dy.set("model", modelId);
		dy.set("scenario", this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
		
		JSONArray ja = (JSONArray) j.get("dimrange");
		DynamicObjectCollection dc = dy.getDynamicObjectCollection("entryentity");
		dc.clear();
		// dimrange is an array of arrays; every inner object becomes one flat entryentity row, and
		// propertyid is set only when present.
		for (Object o : ja) {
			JSONArray jarray = (JSONArray) o;
			for (Object object : jarray) {
				JSONObject jo = (JSONObject) object;
				DynamicObject d = dc.addNew();
				d.set("dimension", jo.get("dimension"));
				d.set("memberid", jo.get("memberid"));
				d.set("membbound", jo.get("membbound"));
				if (jo.get("propertyid") != null) {
					d.set("propertyid", jo.get("propertyid"));
				}
			}
		}
		String rangetxt = j.getString("dimrangetxt");
		// Texts of 255 or more characters keep their first 252 and gain "...", e.g. a
		// 300-character range is stored as 255 characters; rangetxt below keeps the full text.
		if (rangetxt!=null && rangetxt.length() >= 255) {
			dy.set("scopetxt", rangetxt.substring(0, 252) + "...");
		} else {
			dy.set("scopetxt", rangetxt);
		}
		dy.set("rangetxt", rangetxt);
		dy.set("periodtxt", obj.getString("periodtxt"));
		
		String l = j.getString("leftformula");
		String r = j.getString("rightformula");
		String ltmp = j.getString("leftformulatmp");
		String rtmp = j.getString("rightformulatmp");
		// The temp formulas are lower-cased with a fixed locale, so "null", "NULL" and "Null" are
		// all rejected as pasted formulas.
		if (ltmp.toLowerCase(Locale.ENGLISH).contains("null") || rtmp.toLowerCase(Locale.ENGLISH).contains("null")) {
			throw new KDBizException(ResManager.loadKDString("不支持粘贴(ctrl+v)生成的公式，请检查。", "ConvertDiffMainPagePlugin_10",
					"fi-bcm-formplugin", new Object[0]));
		}
		String ct = j.getString("comparetype");
		dy.set("leftformula", l);
		dy.set("lformulatemp", ltmp);
		dy.set("rightformula", r);
		dy.set("rformulatemp", rtmp);
		// The "left=right" value is stored, and the temp form is cached as OLDFORMULA, the
		// baseline closingCheck compares against.
		dy.set("vformula", l + "=" + r);
		getPageCache().put(OLDFORMULA, ltmp + "=" + rtmp);
		String chf = translate(ltmp, rtmp, ct);
		// Same 252 + "..." truncation as the scope text; chineseformula below keeps the full
		// translation.
		if (chf != null && chf.length() >= 255) {
			dy.set("chformula", chf.substring(0, 252) + "...");
		} else {
			dy.set("chformula", chf);
		}
		dy.set("chineseformula", chf);
		return dy;
	}

	/**
	 * Builds an unsaved display setting (dims "account;changetype", type "1") and loads the
	 * model's fixed, dynamic and dynamic-report templates. The result is the translated left side,
	 * the symbol for comparetype, then the translated right side.
	 */
	private String translate(String ltmp, String rtmp, String comparetype) {
		long modelid = getModelId();
		QFilter qFilter = new QFilter("model", "=", modelid);
		DynamicObject  chineseSettring = BusinessDataServiceHelper.newDynamicObject("bcm_chkdisplaysetting");
		chineseSettring.set("selectdims", "account;changetype");
		chineseSettring.set("type", "1");
		chineseSettring.set("model", modelid);
		DynamicObjectCollection  templates =QueryServiceHelper.query("bcm_templateentity", "number,name", new QFilter[] {qFilter.and("templatetype", "in", new String[]{String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType()), String.valueOf(TemplateTypeEnum.DYNAMICREPORT.getType())})});
		String chineseFormula=ChkFormulaServiceHelper.tranFormulasQuick(ltmp, modelid, 1, chineseSettring, templates) + ChkFormulaServiceHelper.changeNum2Symbol(comparetype) +
				ChkFormulaServiceHelper.tranFormulasQuick(rtmp, modelid, 1, chineseSettring, templates);
		return chineseFormula;
	}
	
	/**
	 * Opens the basic-info dialog modally with the current JSON. Only an edit adds type "edit";
	 * the callback id matches the check in closedCallBack.
	 */
	private void showBaseInfo(boolean isEdit) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("bcm_convertdiffinfo");
        formShowParameter.setCustomParam("baseinfo", getPageCache().get("baseinfo"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("KEY_SCENARIO_ID", getFormCustomParam("KEY_SCENARIO_ID"));
        if (isEdit) {
        	formShowParameter.setCustomParam("type", "edit");
        }
        formShowParameter.setCustomParam("pkid",getPkid());
        formShowParameter.setCustomParam("template_id", getFormCustomParam("template_id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_convertdiffinfo"));
        this.getView().showForm(formShowParameter);
    }   
    
    
    private String getPkid() {
    	return getPageCache().get("pkid");
    } 
    
    /**
     * Embeds a child form in the given container, passing on every custom parameter of this page;
     * in edit mode pkid, type and template_id are set explicitly as well.
     */
    private void showFromView(String tab, String form) {
    	FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), form));
        formShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
		String type = (String) map.get("type");
		String pkid = (String) map.get("pkid");
		if (!StringUtil.isEmptyString(type) && "edit".equals(type)) {
			formShowParameter.setCustomParam("pkid",pkid);
			formShowParameter.setCustomParam("type",type);
			formShowParameter.setCustomParam("template_id", map.get("template_id"));
		}
        this.getView().showForm(formShowParameter);
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    	super.beforeClosed(e);
    	if (Objects.equals(getPageCache().get("closeingOK"), "true")) {
    		return;
    	}
    	e.setCancel(true);
    	if (this.getPageCache().get("baseinfo_confirm") != null) {
    		this.getView().showConfirm(
    				ResManager.loadKDString("基本信息执行了确定，是否需要保存？", "ConvertDiffMainPagePlugin_9",
    						"fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("closing", this));
    	} else {
    		CommandParam commandParam = new CommandParam("bcm_convertdiffmainpage", "bcm_convertdiffrange", "closing");
    		sendMsg(this.getView(), commandParam);
    	}
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
        case "addLevel":
        	if (MessageBoxResult.Yes.equals(evt.getResult())) {
        		CommandParam commandParam = new CommandParam("bcm_convertdiffmainpage", "bcm_convertdiffrange", "saveModelAndAddLevel",
                        new JSONObject());
                sendMsg(this.getView(), commandParam);
        	} else {
        		addLevel();
        	}
        	this.getView().setEnable(Boolean.FALSE, new String[] { "bar_itemaddlevel" });
            break;
        case "closing":
        	if (MessageBoxResult.Yes.equals(evt.getResult())) {
        		// Checks the save permission before the save is sent.
        		checkPerm("bar_save");
        		getPageCache().put("saveAndClose", "true");
	        	CommandParam commandParam = new CommandParam("bcm_convertdiffmainpage", "bcm_convertdiffrange", "saveModel", new JSONObject());
	            sendMsg(this.getView(), commandParam);
	            break;
        	} else {
        		getPageCache().put("closeingOK", "true");
        		this.getView().close();
        	}
        	break;
        default:
            break;
        }
    }
}
