/*
 * Drives a dialog where the user builds an export file naming rule by moving naming options
 * between a candidate grid and a selected grid, choosing a joiner and optionally typing a fixed
 * text. afterCreateNewData first builds the option catalogue in rihtSelects, grouped by category
 * character, then fills both grids, placing options from the caller's default list into the
 * selected grid at their list positions. The btngo and btnback clicks move rows between the grids
 * and then recompute whether the fixed-value field is editable. On confirm, checkData validates
 * the selection against the caller's filestyle and its sheet-or-folder mode, and the chosen
 * numbers, display names and joiner text are returned to the parent view.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.integration.ExportFileRuleEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 导出文件命名规则选择插件
 */
public class MultiExportFileRulePlugin extends AbstractBaseFormPlugin {
	/**
	 * Naming options keyed by category character: '0' report, '1' organisation, '2' fiscal year
	 * and period, '3' other items including the fixed value, and '4' only when isRpaSchemeType is
	 * passed. It is filled by initMap, and checkData rebuilds it when it is empty.
	 */
	private Map<Character, List<FileNameStyle>> rihtSelects = Maps.newHashMap();
	/**
	 * Resource project passed to every loadKDString lookup in this class.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/**
	 * Field keys of the form: fixvalue is the fixed text editor, joiner the joiner dropdown, the
	 * two entry entities are the candidate and selected grids, the obj and number fields hold each
	 * row's display name and code, and isselect marks candidate rows already moved.
	 */
	private static final String FIX_VALUE = "fixvalue";
	private static final String SELECTED_OBJ = "selectedobj";
	private static final String TO_SELECT_ENTRY_ENTITY = "toselectentryentity";
	private static final String SELECT_ENTRY_ENTITY = "selectentryentity";
	private static final String JOINER_STR = "joiner";
	private static final String TOBE_SELECT_OBJ="tobeselectobj";
	private static final String TOBE_SELECT_NUMBER="tobeselectnumber";
	private static final String SELECTED_NUMBER="selectednumber";
	private static final String IS_SELECT = "isselect";

	private static final String TYPE_FILE = "1";
	private static final String TYPE_SHEET = "2";

	/**
	 * Builds the option catalogue from the form's custom parameters, so it reads the view and must
	 * run once the show parameters are available. Display names come from the resource bundle,
	 * while numbers are the codes stored in the grids and sent back to the parent.
	 */
	private void initMap(){
		List<FileNameStyle> ls0 = Lists.newArrayList();
		FileNameStyle fns01 = new FileNameStyle('0', "reportnumber", ResManager.loadKDString("报表编码", "MultiExportFileRulePlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns02 = new FileNameStyle('0', "reportname", ResManager.loadKDString("报表名称", "MultiExportFileRulePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
		ls0.add(fns01);
		ls0.add(fns02);
		List<FileNameStyle> ls1 = Lists.newArrayList();
		FileNameStyle fns11 = new FileNameStyle('1', "orgnumber", ResManager.loadKDString("组织编码", "MultiExportFileRulePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns12 = new FileNameStyle('1', "orgname", ResManager.loadKDString("组织名称", "MultiExportFileRulePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns13 = new FileNameStyle('1', "orgsimplename", ResManager.loadKDString("组织简称", "MultiExportFileRulePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns14 = new FileNameStyle('1', "orgcode", ResManager.loadKDString("组织机构代码", "MultiExportFileRulePlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
		ls1.add(fns11);
		ls1.add(fns12);
		ls1.add(fns13);
		ls1.add(fns14);
		List<FileNameStyle> ls2 = Lists.newArrayList();
		FileNameStyle fns21 = new FileNameStyle('2', "yearnumber", ResManager.loadKDString("财年编码", "MultiExportFileRulePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns22 = new FileNameStyle('2', "yearname", ResManager.loadKDString("财年名称", "MultiExportFileRulePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns23 = new FileNameStyle('2', "periodnumber", ResManager.loadKDString("期间编码", "MultiExportFileRulePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns24 = new FileNameStyle('2', "periodname", ResManager.loadKDString("期间名称", "MultiExportFileRulePlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
		ls2.add(fns21);
		ls2.add(fns22);
		ls2.add(fns23);
		ls2.add(fns24);
		List<FileNameStyle> ls3 = Lists.newArrayList();
		// The fixed-value option is added first to category '3'; afterCreateNewData relies on
		// get(0) of this list being this option when it fills the txt row.
		FileNameStyle fns31 = new FileNameStyle('3', "txt", ResManager.loadKDString("固定值", "MultiExportFileRulePlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns37 = new FileNameStyle('3', "schemename", ResManager.loadKDString("方案名称", "MultiExportFileRulePlugin_29", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns32 = new FileNameStyle('3', "currencynumber", ResManager.loadKDString("币别编码", "MultiExportFileRulePlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns33 = new FileNameStyle('3', "currencyname", ResManager.loadKDString("币别名称", "MultiExportFileRulePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns36 = new FileNameStyle('3', "filterdim", ResManager.loadKDString("联动页面维成员", "MultiExportFileRulePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns34 = new FileNameStyle('3', "systemtime", ResManager.loadKDString("系统时间", "MultiExportFileRulePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
		FileNameStyle fns35 = new FileNameStyle('3', "tempcatalog", ResManager.loadKDString("模板分类", "MultiExportFileRulePlugin_24", FI_BCM_FORMPLUGIN, new Object[0]));

		String isRpaSchemeType = (String) getView().getFormShowParameter().getCustomParam("isRpaSchemeType");//是否是方案类型
		ls3.add(fns31);
		// Scheme name is offered only when no RPA scheme type is given; when one is given,
		// category '4' is added further down instead.
		if(StringUtils.isEmpty(isRpaSchemeType)){
			ls3.add(fns37);
		}
		ls3.add(fns32);
		ls3.add(fns33);
		String isIntrType = (String) getView().getFormShowParameter().getCustomParam("isIntrType");
		// The linked-page dimension option is offered only when isFromWorkPaper is false (its
		// default here) and isIntrType is empty.
		if(!getFormCustomParam("isFromWorkPaper", Boolean.valueOf(false)) && StringUtils.isEmpty(isIntrType)) {
			ls3.add(fns36);
		}
		ls3.add(fns34);
		ls3.add(fns35);
		rihtSelects.put('0', ls0);
		rihtSelects.put('1', ls1);
		rihtSelects.put('2', ls2);
		rihtSelects.put('3', ls3);

		// Category '4' holds the enterprise code, report type code, company name and report data
		// type options, taken from the codes and names of ExportFileRuleEnum.
		if(StringUtils.isNotEmpty(isRpaSchemeType)){
			List<FileNameStyle> ls4 = Lists.newArrayList();
			ls4.add(new FileNameStyle('4',ExportFileRuleEnum.ENTERPRISECODE.getCode(), ExportFileRuleEnum.ENTERPRISECODE.getName()));
			ls4.add(new FileNameStyle('4',ExportFileRuleEnum.REPORTTYPECODE.getCode(), ExportFileRuleEnum.REPORTTYPECODE.getName()));
			ls4.add(new FileNameStyle('4',ExportFileRuleEnum.COMPANY_NAME.getCode(), ExportFileRuleEnum.COMPANY_NAME.getName()));
			ls4.add(new FileNameStyle('4',ExportFileRuleEnum.REPORTDATATYPE.getCode(), ExportFileRuleEnum.REPORTDATATYPE.getName()));
			rihtSelects.put('4', ls4);
		}
	}


	/**
	 * One naming option: the category character it belongs to, the number code stored in the grids
	 * and returned to the parent, and the display name shown to the user. The plugin reads the
	 * fields directly as well as through the getters.
	 */
	public static class FileNameStyle {
		private char fileStyle;
		private String number;
		private String name;

		public FileNameStyle(char fileStyle, String number, String name) {
			this.fileStyle = fileStyle;
			this.number = number;
			this.name = name;
		}

		public char getFileStyle() {
			return this.fileStyle;
		}

		public String getNumber() {
			return this.number;
		}

		public String getName() {
			return this.name;
		}
	}

	/**
	 * 连接符下拉项与连接字符的对应关系
	 */
	public enum Joiner {
		nullStr('0', ""),
		underlineStr('1', "_"),
		minusStr('2', "-"),
		pointStr('3', ".");
		/**
		 * index is the dropdown value stored in the joiner field; joiner is the literal text
		 * placed between the name parts.
		 */
		private char index;
		private String joiner;

		Joiner(char index, String joiner) {
			this.index = index;
			this.joiner = joiner;
		}

		/**
		 * An unknown index yields an empty string, the same as nullStr. Example: '2' returns a
		 * minus sign.
		 */
		public static String getJoiner(char index) {
			for (Joiner value : Joiner.values()) {
				if (value.index == index)
					return value.joiner;
			}
			return "";
		}

		/**
		 * Reverse lookup; a null or unmatched joiner string falls back to '0', because equals
		 * against null returns false. Example: a dot gives '3'.
		 */
		public static char getIndex(String joiner) {
			for (Joiner value : Joiner.values()) {
				if (value.joiner.equals(joiner))
					return value.index;
			}
			return '0';
		}
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both move buttons and the confirm toolbar item are routed to click.
		addClickListeners("btngo","btnback","bar_confirm");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// initMap has to run before the grids are filled, because the loop below reads
		// rihtSelects.
		initMap();
		super.afterCreateNewData(e);

		// Both grids are cleared, so the rows are always rebuilt from scratch.
		getModel().deleteEntryData(TO_SELECT_ENTRY_ENTITY);
		getModel().deleteEntryData(SELECT_ENTRY_ENTITY);
		// filestyle names the grouping category. Only the first character of the parameter is
		// used, and '0' is the default. RPA scheme mode forces '9', which matches no category key,
		// so in folder mode no category is skipped.
		String filestyleStr = (String) this.getView().getFormShowParameter().getCustomParam("filestyle");
		char filestyle = '0';
		if(StringUtils.isNotEmpty(filestyleStr))
			filestyle = filestyleStr.charAt(0);
		String isRpaSchemeType = (String) this.getView().getFormShowParameter().getCustomParam("isRpaSchemeType");//是否是方案类型
		if(StringUtils.isNotEmpty(isRpaSchemeType)){
			filestyle = '9';
		}
		// A missing issheetclick parameter means merge-sheet mode; a present value is cast to
		// boolean.
		boolean isSheetClick = true;//是否是合并sheet
		if (getView().getFormShowParameter().getCustomParam("issheetclick") != null) {
			isSheetClick = (boolean) getView().getFormShowParameter().getCustomParam("issheetclick");
		}

		// list holds the default selected numbers in display order; each one gets the
		// selected-grid row at its own index.
		List<String> list = null;
		if(getView().getFormShowParameter().getCustomParam("defaultruleselect") != null){
			list = (List<String> ) deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("defaultruleselect"));
		}else{
			list = Lists.newArrayList();
		}
		int fsize = 0;
		int fssize = 0;
		// The fixed value starts disabled and is enabled further down only if txt is among the
		// defaults.
		getView().setEnable(Boolean.FALSE, new String[]{FIX_VALUE});
		getModel().beginInit();
		//为合并时设置连接符号，非合并则先看有没有连接符
		if (!isSheetClick) {
			// In both modes the dropdown ends up holding Joiner.getIndex of connectstr, so a null
			// or unknown connectstr selects '0', the empty joiner.
			char connerChar = Joiner.getIndex((String) getView().getFormShowParameter().getCustomParam("connectstr"));
			if (connerChar == '0') {
				getModel().setValue(JOINER_STR, Joiner.getIndex(""));
			}else{
				getModel().setValue(JOINER_STR, connerChar);
			}
		} else {
			getModel().setValue(JOINER_STR, Joiner.getIndex((String) getView().getFormShowParameter().getCustomParam("connectstr")));
		}
		// For each category, ls.size() blank candidate rows are appended. Options not in the
		// default list fill them from offset fsize. Each option in the default list goes to its
		// selected row, and one surplus blank candidate row is deleted. The category therefore
		// leaves exactly j filled candidate rows. fsize then becomes the candidate row count, and
		// fssize the number of defaults placed so far.
		for (Map.Entry<Character, List<FileNameStyle>> entry : rihtSelects.entrySet()) {

			// Merge-sheet mode offers every category, except for the scheme-name option.
			if (isSheetClick) {//合并sheet
				List<FileNameStyle> ls = entry.getValue();
				ls = ls.stream().filter(f -> {
					if (!ExportFileRuleEnum.SCHEMENAME.getCode().equals(f.getNumber())) {
						return true;
					}
					return false;
				}).collect(Collectors.toList());
				getModel().batchCreateNewEntryRow(TO_SELECT_ENTRY_ENTITY, ls.size());
				// Selected rows are created once, on the first category, and sized to the default
				// list so that list.indexOf can address them directly.
				if (fsize == 0 && fssize == 0) {
					getModel().batchCreateNewEntryRow(SELECT_ENTRY_ENTITY, list.size());
				}
				int k = 0;
				int j = 0;
				for (int i = 0; i < ls.size(); i++) {
					// Example: with category '0' processed first, list = [reportname] and fsize 0,
					// two blank rows are made. reportnumber fills row 0 (j becomes 1), reportname
					// goes to selected row 0, and blank row 1 is deleted, leaving one candidate
					// row.
					if (!list.contains(ls.get(i).number)) {
						getModel().setValue(TOBE_SELECT_OBJ, ls.get(i).name, fsize + j);
						getModel().setValue(TOBE_SELECT_NUMBER,ls.get(i).number, fsize+j);
						j++;
					} else {
						getModel().setValue(SELECTED_OBJ, ls.get(i).name, list.indexOf(ls.get(i).number));
						getModel().setValue(SELECTED_NUMBER,ls.get(i).number, list.indexOf(ls.get(i).number));
						getModel().deleteEntryRow(TO_SELECT_ENTRY_ENTITY, fsize + j);
						k++;
					}
				}
				fssize += k;
				// The count is read back from the grid rather than computed, so it reflects the
				// deletions above.
				fsize = getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY).size();
				continue;
			}
            // Folder mode skips the category that matches filestyle, so the options of the
            // grouping category are not offered.
            if (isSheetClick || entry.getKey().equals(filestyle)) {
				continue;
			}
			List<FileNameStyle> ls = entry.getValue();
			// Folder mode never offers the linked-page dimension option.
			List<FileNameStyle> filterls = ls.stream().filter(f->{
				if("filterdim".equals(f.getNumber())){
					return false;
				}
				return true;
			}).collect(Collectors.toList());
			getModel().batchCreateNewEntryRow(TO_SELECT_ENTRY_ENTITY, filterls.size());
			// The isEmpty check also prevents a second batch of selected rows when they already
			// exist.
			if (fsize == 0 && fssize == 0 && getModel().getEntryEntity(SELECT_ENTRY_ENTITY).isEmpty())
				getModel().batchCreateNewEntryRow(SELECT_ENTRY_ENTITY, list.size());
			int k = 0;
			int j = 0;
			for (int i = 0; i < filterls.size(); i++) {
				if("filterdim".equals(filterls.get(i).number)){
					continue;
				}
				if (!list.contains(filterls.get(i).number)) {
					getModel().setValue(TOBE_SELECT_OBJ, filterls.get(i).name, fsize + j);
					getModel().setValue(TOBE_SELECT_NUMBER, filterls.get(i).number, fsize + j);
					j++;
				} else {
					getModel().setValue(SELECTED_OBJ, filterls.get(i).name, list.indexOf(filterls.get(i).number));
					getModel().setValue(SELECTED_NUMBER, filterls.get(i).number, list.indexOf(filterls.get(i).number));
					getModel().deleteEntryRow(TO_SELECT_ENTRY_ENTITY, fsize + j);
					k++;
				}
			}
			fssize += k;
			fsize = getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY).size();
		}
		 // The fixed-value row is written explicitly from the first option of category '3'. This
		 // also covers folder mode with filestyle '3', where that category is skipped and the txt
		 // row would otherwise stay blank. The text comes from the txt parameter, and the field is
		 // unlocked for editing.
		 if (list.contains("txt")) {
			 getModel().setValue(SELECTED_OBJ, rihtSelects.get(Character.valueOf('3')).get(0).name, list.indexOf("txt"));
			 getModel().setValue(SELECTED_NUMBER, rihtSelects.get(Character.valueOf('3')).get(0).number, list.indexOf("txt"));
			 getModel().setValue(FIX_VALUE, getView().getFormShowParameter().getCustomParam("txt"));
		 	 getView().setEnable(Boolean.TRUE, new String[]{FIX_VALUE});
		 }
		getModel().endInit();
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch(key) {
		case "btngo"://选择
			EntryGrid toEntryGrid = (EntryGrid) getView().getControl(TO_SELECT_ENTRY_ENTITY);
			// New selected rows are appended after the existing ones, at selectSize + r.
			int selectSize = getModel().getEntryEntity(SELECT_ENTRY_ENTITY).size();
			int[] selectRows = toEntryGrid.getSelectRows();
			int r = 0;
			// movedRows records only the rows actually moved; Arrays.copyOf trims it to r entries
			// before the batch delete.
			int[] movedRows = new int[selectRows.length];
			getModel().beginInit();
			for(int i = 0 ; i < selectRows.length ;i++) {
				DynamicObject toSelectEntryobj = getModel().getEntryRowEntity(TO_SELECT_ENTRY_ENTITY,selectRows[i]);
				// The isselect flag keeps a row from being moved twice. The moved rows are
				// deleted together after the loop, so the indices in selectRows stay valid while
				// they are read.
				if (!toSelectEntryobj.getBoolean(IS_SELECT)) {
					getModel().createNewEntryRow(SELECT_ENTRY_ENTITY);
					getModel().setValue(SELECTED_OBJ, toSelectEntryobj.get(TOBE_SELECT_OBJ), selectSize + r);
					getModel().setValue(SELECTED_NUMBER, toSelectEntryobj.get(TOBE_SELECT_NUMBER), selectSize + r);
					getModel().setValue(IS_SELECT, Boolean.TRUE, selectRows[i]);
					movedRows[r] = selectRows[i];
					r++;
				}
			}
			getModel().deleteEntryRows(TO_SELECT_ENTRY_ENTITY, Arrays.copyOf(movedRows, r));
			getModel().endInit();
			// The fixed-value state is recomputed from the selected grid; the later
			// SELECT_ENTRY_ENTITY call decides the final state.
			getModel().updateCache();
			setFixValueEnable(TO_SELECT_ENTRY_ENTITY);
			setFixValueEnable(SELECT_ENTRY_ENTITY);

			this.getView().updateView(TO_SELECT_ENTRY_ENTITY);
			this.getView().updateView(SELECT_ENTRY_ENTITY);
			break;

		case "btnback"://返回
			EntryGrid sEntryGrid = (EntryGrid) getView().getControl(SELECT_ENTRY_ENTITY);
			// sDoc is read at the original indices before deleteEntryRows runs, so selects still
			// points at the right rows while they are copied.
			DynamicObjectCollection toSDoc = getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY);
			DynamicObjectCollection sDoc = getModel().getEntryEntity(SELECT_ENTRY_ENTITY);
			// Returned rows are appended after the current candidates at size + i. isselect is
			// reset so that btngo can move them again.
			int size = toSDoc.size();
			int[] selects = sEntryGrid.getSelectRows();
			getModel().beginInit();
			for(int i = 0 ; i < selects.length ;i++) {
				getModel().createNewEntryRow(TO_SELECT_ENTRY_ENTITY);
				getModel().setValue(TOBE_SELECT_OBJ,sDoc.get(selects[i]).get(SELECTED_OBJ),size+i);
				getModel().setValue(TOBE_SELECT_NUMBER,sDoc.get(selects[i]).get(SELECTED_NUMBER), size + i);
				getModel().setValue(IS_SELECT,Boolean.FALSE, size + i);
			}
			getModel().deleteEntryRows(SELECT_ENTRY_ENTITY,selects);
			getModel().endInit();
			getModel().updateCache();
			setFixValueEnable(TO_SELECT_ENTRY_ENTITY);
			setFixValueEnable(SELECT_ENTRY_ENTITY);

			this.getView().updateView(TO_SELECT_ENTRY_ENTITY);
			this.getView().updateView(SELECT_ENTRY_ENTITY);
			break;
		case "bar_confirm":
			// When validation fails nothing is returned and the dialog stays open; checkData has
			// already shown the message.
			if(!checkData())return;
			DynamicObjectCollection doc = getModel().getEntryEntity(SELECT_ENTRY_ENTITY);
			List<String> ruleNumbers = Lists.newArrayListWithExpectedSize(doc.size());
			List<String> ruleNames = Lists.newArrayListWithExpectedSize(doc.size());
			Map<String,Object> returnData = Maps.newHashMap();
			// Numbers and names are collected in selected-grid order, so index i of ruleNumbers
			// matches index i of ruleNames.
			for(int i = 0 ; i < doc.size(); i ++) {
				String selectednumber = doc.get(i).getString(SELECTED_NUMBER);
				ruleNumbers.add(selectednumber);
				// For txt, the name sent back is the typed fixed text, which is also returned
				// under the txt key.
				if("txt".equals(selectednumber)){
					String fixvalue = (String) getModel().getValue(FIX_VALUE);
					ruleNames.add(fixvalue);
					returnData.put("txt", fixvalue);
				}else{
					ruleNames.add(doc.get(i).getString(SELECTED_OBJ));
				}
			}
			// The first character of the dropdown value is mapped back to the joiner text, so '1'
			// becomes an underscore.
			char joinerIndex = ((String)getModel().getValue(JOINER_STR)).charAt(0);
			String joiner = Joiner.getJoiner(joinerIndex);
			returnData.put("joiner", joiner);
			returnData.put("ruleNumbers", ruleNumbers);
			returnData.put("ruleNames", ruleNames);

			getView().returnDataToParent(returnData);
			getView().close();
			break;
        default:
        	break;
		}
	}

	/**
	 * Returns false after showing an error notification when the selected grid breaks a rule. The
	 * rules differ between merge-sheet mode (at most 3 options) and folder mode (at most 10), and
	 * also by filestyle. Most branches set result and carry on, so more than one message can
	 * appear; only the empty fixed value check returns at once.
	 */
	private boolean checkData() {
		// rihtSelects is filled only by initMap, so it is rebuilt here when empty, before the
		// category lists are derived from it.
		if(rihtSelects.isEmpty()){
			initMap();
		}
       boolean result = true;
       IDataModel model = getModel();
       DynamicObjectCollection selectEntryEntity = model.getEntryEntity(SELECT_ENTRY_ENTITY);
       int size = selectEntryEntity.size();
       // filestyle is read the same way as in afterCreateNewData, except that the RPA override to
       // '9' is not applied here.
       String filestyleStr = (String) this.getView().getFormShowParameter().getCustomParam("filestyle");
       char filestyle = '0';
       if(StringUtils.isNotEmpty(filestyleStr))
           filestyle = filestyleStr.charAt(0);
       boolean isSheetClick = true;//是否是合并sheet
       if (getView().getFormShowParameter().getCustomParam("issheetclick") != null) {
           isSheetClick = (boolean) getView().getFormShowParameter().getCustomParam("issheetclick");
       }

       //合并sheet
       if (isSheetClick) {
           if(size==0){
               this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空", "MultiExportFileRulePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
               result = false;
           }else if(size<=3){
               List<String> selectNumbers = new ArrayList<>(10);
               for (int i = 0; i < selectEntryEntity.size(); i++) {
                   selectNumbers.add(selectEntryEntity.get(i).getString(SELECTED_NUMBER));
                   if("txt".equals(selectEntryEntity.get(i).getString(SELECTED_NUMBER)) && (model.getValue("fixvalue") == null || "".equals(model.getValue("fixvalue")))){
                       this.getView().showErrorNotification((ResManager.loadKDString("固定值不可为空", "MultiExportFileRulePlugin_16", FI_BCM_FORMPLUGIN, new Object[0])));
                       return false;
                   }
               }
               // Only the category equal to filestyle is examined, and only filestyle '0', '1' and
               // '2' carry a rule in the switch below.
               for (Map.Entry<Character, List<FileNameStyle>> entry : rihtSelects.entrySet()) {
                   if(!entry.getKey().equals(filestyle)){
                       continue;
                   }
                   List<FileNameStyle> ls = entry.getValue();
                   List<String> compareNumbers = new ArrayList<>(10);
                   List<String> yearNumbers = new ArrayList<>(10);
                   List<String> peroidNumbers = new ArrayList<>(10);
                   for(FileNameStyle fileNameStyle : ls){
                       // For the year and period category, options are split into year and period
                       // groups instead of filling compareNumbers.
                       if(filestyle == '2'){
                           if("yearnumber".equals(fileNameStyle.getNumber()) ||"yearname".equals(fileNameStyle.getNumber())){
                               yearNumbers.add(fileNameStyle.getNumber());
                               continue;
                           }
                           peroidNumbers.add(fileNameStyle.getNumber());
                           continue;
                       }
                       compareNumbers.add(fileNameStyle.getNumber());
                   }
                   List<String> intersection = selectNumbers.stream().filter(item -> compareNumbers.contains(item)).collect(Collectors.toList());
                   int interSize = intersection.size();
                   switch (filestyle) {
                       case '0':
                           if (interSize == 0) {
                               result = false;
                               this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有报表类中的一个", "MultiExportFileRulePlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
                           }
                           break;
                       case '1':
                           if (interSize == 0) {
                               result = false;
                               this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有组织类中的一个", "MultiExportFileRulePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
                           }
                           break;
                       case '2':
                           List<String> yearsection = selectNumbers.stream().filter(item -> yearNumbers.contains(item)).collect(Collectors.toList());
                           int yearSize = yearsection.size();
                           List<String> periodsection = selectNumbers.stream().filter(item -> peroidNumbers.contains(item)).collect(Collectors.toList());
                           int peroidSize = periodsection.size();
                           // Example: [yearname, periodnumber] passes, while [yearname,
                           // yearnumber] fails because no period option is present.
                           if (yearSize == 0 || peroidSize == 0) {
                               result = false;
                               this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有财年、期间类各一个", "MultiExportFileRulePlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
                           }
                           break;
                       default:
                           break;
                   }
               }
           }else{
               this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可超过3个", "MultiExportFileRulePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
               result = false;
           }
       //文件夹
       }else{
           if(size==0){
               this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空", "MultiExportFileRulePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
               result = false;
           }else if(size>10){
               this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可超过10个", "MultiExportFileRulePlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
               result = false;
           }else{
               List<String> selectNumbers = new ArrayList<>(10);
               for (int i = 0; i < selectEntryEntity.size(); i++) {
                   selectNumbers.add(selectEntryEntity.get(i).getString(SELECTED_NUMBER));
                   if("txt".equals(selectEntryEntity.get(i).getString(SELECTED_NUMBER)) && (model.getValue("fixvalue") == null || "".equals(model.getValue("fixvalue")))){
                       this.getView().showErrorNotification(ResManager.loadKDString("固定值不可为空", "MultiExportFileRulePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
                       return false;
                   }
               }
               List<String> reportNumbers = new ArrayList<>(10);
               List<String> yearNumbers = new ArrayList<>(10);
               List<String> periodNumbers = new ArrayList<>(10);
               List<String> orgNumbers = new ArrayList<>(10);
               // Folder mode builds the report, organisation, year and period groups from all
               // categories, regardless of filestyle; categories '3' and '4' add to none of them.
               for (Map.Entry<Character, List<FileNameStyle>> entry : rihtSelects.entrySet()) {
                   List<FileNameStyle> ls = entry.getValue();
                   switch(entry.getKey()){
                       case '0':
                           for(FileNameStyle fileNameStyle : ls){
                               reportNumbers.add(fileNameStyle.getNumber());
                           }
                           break;
                       case '1':
                           for(FileNameStyle fileNameStyle : ls){
                               orgNumbers.add(fileNameStyle.getNumber());
                           }
                           break;
                       case '2':
                           for(FileNameStyle fileNameStyle : ls){
                               if ("yearnumber".equals(fileNameStyle.getNumber()) || "yearname".equals(fileNameStyle.getNumber())) {
                                   yearNumbers.add(fileNameStyle.getNumber());
                                   continue;
                               }
                               periodNumbers.add(fileNameStyle.getNumber());
                           }
                           break;
                       default:
                           break;
                   }
               }
               List<String> reportsection = selectNumbers.stream().filter(item -> reportNumbers.contains(item)).collect(Collectors.toList());
               int reportSize = reportsection.size();
               List<String> orgsection = selectNumbers.stream().filter(item -> orgNumbers.contains(item)).collect(Collectors.toList());
               int orgSize = orgsection.size();
               List<String> yearsection = selectNumbers.stream().filter(item -> yearNumbers.contains(item)).collect(Collectors.toList());
               int yearSize = yearsection.size();
               List<String> periodsection = selectNumbers.stream().filter(item -> periodNumbers.contains(item)).collect(Collectors.toList());
               int periodSize = periodsection.size();
               // Each filestyle requires options from other categories; for example, filestyle '1'
               // needs at least one period, one report and one year option.
               switch (filestyle) {
                   case '0':
                       if(periodSize == 0 || orgSize == 0){
                           result = false;
                           this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要财年期间、组织各一个", "MultiExportFileRulePlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
                       }
                       break;
                   case '1':
                       if (periodSize == 0 || reportSize == 0 || yearSize == 0) {
                           result = false;
                           this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有财年、期间、报表各一个", "MultiExportFileRulePlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
                       }
                       break;
                   case '2':
                       if (reportSize == 0||orgSize==0) {
                           result = false;
                           this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有报表、组织各一个", "MultiExportFileRulePlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
                       }
                       break;
				   // '3' and 'C' share these rules, which apply only when isRpaSchemeType is
				   // non-empty; otherwise both fall through with no extra requirement.
				   case '3':
				   case 'C':
					   String isRpaSchemeType = (String) this.getView().getFormShowParameter().getCustomParam("isRpaSchemeType");//是否是方案类型
					   if(StringUtils.isNotEmpty(isRpaSchemeType)){
						   // Scheme type 1 needs one organisation or company identifier plus the
						   // report data type option. Any other non-empty type needs a report
						   // number or report name, and at most 3 options.
						   if("1".equals(isRpaSchemeType)){
						   		List<String> mustHaveList = new ArrayList<>();
								   mustHaveList.add(ExportFileRuleEnum.ORG_NUMBER.getCode());
								   mustHaveList.add(ExportFileRuleEnum.ORG_NAME.getCode());
								   mustHaveList.add(ExportFileRuleEnum.ENTERPRISECODE.getCode());
								   mustHaveList.add(ExportFileRuleEnum.COMPANY_NAME.getCode());
								   List<String> mustList = selectNumbers.stream().filter(mustHaveList::contains).collect(Collectors.toList());
								   if(CollectionUtils.isEmpty(mustList)){
									   result = false;
									   this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有组织名称、组织编码、本企业代码、企业名称中的一个。",
											   "MultiExportFileRulePlugin_26", FI_BCM_FORMPLUGIN, new Object[0]));
								   }
						   		if(!selectNumbers.contains(ExportFileRuleEnum.REPORTDATATYPE.getCode())){
									result = false;
									this.getView().showErrorNotification(ResManager.loadKDString("右侧选项必须包含报表数据。",
											   "MultiExportFileRulePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
								}
						   }else{
						   		List<String> mustHaveList = new ArrayList<>();
								   mustHaveList.add(ExportFileRuleEnum.REPORT_NUMBER.getCode());
								   mustHaveList.add(ExportFileRuleEnum.REPORT_NAME.getCode());
								   List<String> mustList = selectNumbers.stream().filter(mustHaveList::contains).collect(Collectors.toList());
								   if(CollectionUtils.isEmpty(mustList)){
									   result = false;
									   this.getView().showErrorNotification(ResManager.loadKDString("右侧选项至少要有报表名称、报表编码中的一个。",
											   "MultiExportFileRulePlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
								   }
								   if(selectNumbers.size()>3){
									   this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可超过3个", "MultiExportFileRulePlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
									   result = false;
								   }
						   }
					   }
                   default:
                       break;
               }
           }
       }
       return result;
   }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}


	/**
	 * Both branches look only at the selected grid. For SELECT_ENTRY_ENTITY the field is enabled
	 * exactly when a txt row is selected, and disabled when the grid is empty; for
	 * TO_SELECT_ENTRY_ENTITY the result is the opposite. The click handler calls the candidate key
	 * first and the selected key second, so the field ends up enabled only while txt is in the
	 * selected grid.
	 */
	public void setFixValueEnable(String key){
		DynamicObjectCollection doc = getModel().getEntryEntity(SELECT_ENTRY_ENTITY);
		if(SELECT_ENTRY_ENTITY.equals(key)){
			if (doc != null  && !doc.isEmpty()) {
				boolean hasTxt = doc.stream().anyMatch(d -> "txt".equals(d.getString(SELECTED_NUMBER)));
				getView().setEnable(hasTxt, new String[]{FIX_VALUE});
			}
			else
				getView().setEnable(false, new String[]{FIX_VALUE});
		 }
		 if(TO_SELECT_ENTRY_ENTITY.equals(key)){
		 	if (doc != null  && !doc.isEmpty()) {
				boolean hasTxt = doc.stream().anyMatch(d -> "txt".equals(d.getString(SELECTED_NUMBER)));
				getView().setEnable(!hasTxt, new String[]{FIX_VALUE});
			}
		 	else
            	getView().setEnable(true, new String[]{FIX_VALUE});
		 }
	}


}
