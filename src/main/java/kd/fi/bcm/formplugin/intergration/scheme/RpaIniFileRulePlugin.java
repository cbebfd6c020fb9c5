/*
 * Runs a two-list picker for the parts of an RPA ini file name: the left entry holds parts not yet
 * chosen and the right entry holds chosen parts in output order. New data splits the parts built
 * by initMap between the two lists using the opener's defaultruleselect numbers. The btngo and
 * btnback buttons move grid-selected rows to the end of the other list. The bar_confirm button
 * runs checkData, then returns the right-hand numbers in row order to the parent and closes the
 * form.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * RPA ini文件名规则选择
 */
public class RpaIniFileRulePlugin extends AbstractBaseFormPlugin {

    /**
     * The map is static, so one map is shared by every plugin instance; only initMap writes it,
     * always under key '1', so it holds one group whose list is replaced on each new data.
     */
    private static Map<Character, List<FileNameStyle>> rihtSelects = Maps.newHashMap();
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String SELECTED_OBJ = "selectedobj";
    private static final String TO_SELECT_ENTRY_ENTITY = "toselectentryentity";
    private static final String SELECT_ENTRY_ENTITY = "selectentryentity";
    private static final String TOBE_SELECT_OBJ = "tobeselectobj";
    private static final String TOBE_SELECT_NUMBER = "tobeselectnumber";

    private static final String SELECTED_NUMBER = "selectednumber";
    /**
     * btngo sets this flag on a left row when it copies the row to the right, and flagged rows are
     * not copied again.
     */
    private static final String IS_SELECT = "isselect";

    /**
     * Builds the four parts in a fixed order (enterprise code, year, period, report type code),
     * and that order sets the left list's order.
     */
    private void initMap() {
        List<FileNameStyle> ls1 = Lists.newArrayList();
        FileNameStyle fns01 = new FileNameStyle('1', RpaIniFileEnum.ENTERPRISECODE.getCode(),RpaIniFileEnum.ENTERPRISECODE.getName());
        FileNameStyle fns02 = new FileNameStyle('1', RpaIniFileEnum.YEAR.getCode(),RpaIniFileEnum.YEAR.getName());
        FileNameStyle fns03 = new FileNameStyle('1', RpaIniFileEnum.PERIOD.getCode(),RpaIniFileEnum.PERIOD.getName());
        FileNameStyle fns04 = new FileNameStyle('1', RpaIniFileEnum.REPORTTYPECODE.getCode(),RpaIniFileEnum.REPORTTYPECODE.getName());
        ls1.add(fns01);
        ls1.add(fns02);
        ls1.add(fns03);
        ls1.add(fns04);
        rihtSelects.put('1', ls1);
    }

    /**
     * Holds one file-name part: fileStyle is its map key, number is what goes into the
     * selected-number column and back to the parent, and name is the text shown in the grids.
     */
    public static class FileNameStyle {
        private char fileStyle;
        private String number;
        private String name;
        public FileNameStyle(char fileStyle, String number,String name) {
            this.fileStyle = fileStyle;
            this.number=number;
            this.name=name;
        }
        public char getFileStyle() {
            return fileStyle;
        }
        public String getNumber() {
            return number;
        }
        public String getName() {
            return name;
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btngo", "btnback", "bar_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // This must run first, since the loop below reads rihtSelects.
        initMap();
        super.afterCreateNewData(e);
        this.getModel().deleteEntryData(TO_SELECT_ENTRY_ENTITY);
        this.getModel().deleteEntryData(SELECT_ENTRY_ENTITY);
        // Holds the default chosen numbers in right-list order; the list must be non-null, since
        // its size and contents are read without a check.
        List<String> list = (List<String>) getView().getFormShowParameter().getCustomParam("defaultruleselect");
        int fsize = 0;
        this.getModel().beginInit();
        for (Map.Entry<Character, List<FileNameStyle>> entry : rihtSelects.entrySet()) {
            List<FileNameStyle> ls = entry.getValue();
            //左边的实体行,先创所有
            this.getModel().batchCreateNewEntryRow(TO_SELECT_ENTRY_ENTITY, ls.size());
            // Right rows are created only once, one blank row per default number, so each default
            // lands at its own index. A default that matches no part, or a repeat that indexOf
            // maps to its first copy, leaves a blank row.
            if (fsize == 0) {
                this.getModel().batchCreateNewEntryRow(SELECT_ENTRY_ENTITY, list.size());
            }
            //有偏移量，下标从0开始
            for (int i = 0, j = 0; i < ls.size(); i++) {
                if (!list.contains(ls.get(i).number)) {
                    this.getModel().setValue(TOBE_SELECT_OBJ, ls.get(i).name, fsize + j);
                    this.getModel().setValue(TOBE_SELECT_NUMBER,ls.get(i).number, fsize + j);
                    j++;
                } else {
                    this.getModel().setValue(SELECTED_OBJ, ls.get(i).name,list.indexOf(ls.get(i).number));
                    this.getModel().setValue(SELECTED_NUMBER, ls.get(i).number,list.indexOf(ls.get(i).number));
                    // Deleting the row at fsize + j shifts the later blank rows up, so the next
                    // unchosen part reuses that index and no blank left rows remain.
                    this.getModel().deleteEntryRow(TO_SELECT_ENTRY_ENTITY, fsize + j);
                }
            }
            // The left row count becomes the offset where the next group's rows start.
            fsize = this.getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY).size();
        }
        this.getModel().endInit();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btngo":
                EntryGrid toEntryGrid = (EntryGrid) getView().getControl(TO_SELECT_ENTRY_ENTITY);
                // Copies are appended after the existing right rows at selectSize + r, where r
                // counts only the rows actually copied.
                int selectSize = this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY).size();
                // Example: with two right rows and left rows 0 and 2 selected, the copies go to
                // right rows 2 and 3, and both left rows are removed afterwards.
                int[] selectRows = toEntryGrid.getSelectRows();
                List<Integer> movedRows = Lists.newArrayList();
                for (int i = 0, r = 0; i < selectRows.length; i++) {
                    DynamicObject toSelectEntryobj = this.getModel().getEntryRowEntity(TO_SELECT_ENTRY_ENTITY, selectRows[i]);
                    //将当前的行的状态变为选中状态,则其他行的选中状态的isselect不受影响
                    if (!toSelectEntryobj.getBoolean(IS_SELECT)) {
                        this.getModel().createNewEntryRow(SELECT_ENTRY_ENTITY);

                        this.getModel().setValue(SELECTED_OBJ, toSelectEntryobj.get(TOBE_SELECT_OBJ), selectSize + r);
                        this.getModel().setValue(SELECTED_NUMBER, toSelectEntryobj.get(TOBE_SELECT_NUMBER), selectSize + r);
                        this.getModel().setValue(IS_SELECT, Boolean.TRUE, selectRows[i]);
                        movedRows.add(selectRows[i]);
                        r++;
                    }
                }
                //循环结束后统一删除，避免删行后下标错位
                if (!movedRows.isEmpty()) {
                    this.getModel().deleteEntryRows(TO_SELECT_ENTRY_ENTITY, movedRows.stream().mapToInt(Integer::intValue).toArray());
                }
                break;
            case "btnback":
                EntryGrid sEntryGrid = (EntryGrid) getView().getControl(SELECT_ENTRY_ENTITY);
                DynamicObjectCollection toSDoc = this.getModel().getEntryEntity(TO_SELECT_ENTRY_ENTITY);
                DynamicObjectCollection sDoc = this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY);
                // Returned rows are appended at size + i, in the order the grid reports the
                // selection, not at their original positions.
                int size = toSDoc.size();
                int[] selects = sEntryGrid.getSelectRows();
                for (int i = 0; i < selects.length; i++) {
                    this.getModel().createNewEntryRow(TO_SELECT_ENTRY_ENTITY);
                    this.getModel().setValue(TOBE_SELECT_OBJ, sDoc.get(selects[i]).get(SELECTED_OBJ), size + i);
                    this.getModel().setValue(TOBE_SELECT_NUMBER, sDoc.get(selects[i]).get(SELECTED_NUMBER), size + i);
                    this.getModel().setValue(IS_SELECT, Boolean.FALSE, size + i);
                }
                // The rows are removed only after the loop, because sDoc is read by these indexes
                // inside it and would shift otherwise.
                this.getModel().deleteEntryRows(SELECT_ENTRY_ENTITY, selects);
                break;

            case "bar_confirm":
                // checkData shows its own message, and returning here keeps the form open with
                // both lists unchanged.
                if(!checkData()){
                    return;
                }
                DynamicObjectCollection doc = this.getModel().getEntryEntity(SELECT_ENTRY_ENTITY);
                // Numbers are gathered in right-grid row order, so the parent receives the parts
                // in the order shown on the right.
                List<String> ruleNumbers = Lists.newArrayListWithExpectedSize(doc.size());
                for (int i = 0; i < doc.size(); i++) {
                    String selectednumber = doc.get(i).getString(SELECTED_NUMBER);
                    ruleNumbers.add(selectednumber);
                }
                this.getView().returnDataToParent(ruleNumbers);
                this.getView().close();
                break;
            case "bar_cancel":
                break;
            default:
                break;
        }

    }

    /**
     * 校验是否选中
     *
     * */
    private boolean checkData() {
        // Fails with a notification when the right list is empty or lacks either the
        // enterpriseCode or the reportTypeCode number. Other parts are optional, and repeated
        // numbers collapse in the set.
        IDataModel model = this.getModel();
        DynamicObjectCollection selectEntryEntity = model.getEntryEntity(SELECT_ENTRY_ENTITY);
        int size = selectEntryEntity.size();
        if(size== 0){
            this.getView().showErrorNotification(ResManager.loadKDString("右侧选项不可为空","MultiExportFileRulePlugin_14",FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
        Set<String> selectNumbers = new HashSet<>(10);
        for (int i = 0; i < selectEntryEntity.size(); i++) {
            selectNumbers.add(selectEntryEntity.get(i).getString(SELECTED_NUMBER));
        }
        if(selectNumbers.contains("enterpriseCode") && selectNumbers.contains("reportTypeCode")){
            return true;
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("本企业代码和报表类型码必选","RpaIniFileRulePlugin_0",FI_BCM_FORMPLUGIN, new Object[0]));
            return false;
        }
    }

}
