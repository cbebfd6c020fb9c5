/*
 * Backs the dialog that adds or edits one column of a working paper and hands the finished column
 * back to the parent form. Custom parameters from the parent pick the mode: sign, column, collist,
 * type, KEY_MODEL_ID, isAddCol, insertComponent, InsertFormulaCol and cloumn_elements. When the
 * form opens, it sets which fields may be edited, fills the preset-column combo and, when editing,
 * loads the existing column's values. As the user edits, propertyChanged keeps the formula, preset
 * and member fields consistent with each other. On confirm, the name and required fields are
 * checked and a Pair of sign and Column4Cache is returned before the dialog closes; formula text
 * is edited in a separate modal form whose result returns through closedCallBack.
 */
package kd.fi.bcm.formplugin.workingpaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.util.WpFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;

/**
 *
 * 底稿新增（编辑）列插件
 */
public class ColMemberEditPlugin extends AbstractBaseFormPlugin {

    private static final String COLPREFIX = "col_";
    private static final String DEFINED = "defined_";
    private static final String PRE = "pre_";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    // 系统组件枚举编码
    private static final String PROCESS = "process";
    private static final String AUDIT_TRAIL = "audittrail";
    private static final String CURRENCY = "currency";
    private static final String DISPLAY_CHILD = "displaychild";
    private static final String LOAN_SHOW = "loanshow";

    private static final String IS_FORMULA = "isformula";
    private static final String CHINESE_FORMULA = "chineseformula";
    private static final String COL_NAME = "colname";
    private static final String USE_DEFAULT = "usedefault";
    private static final String DEFAULT_COL = "defaultcol";
    private static final String FORMULA = "formula";
    private static final String COL_LIST = "collist";

    private static final String NUMBER = "number";
    private static final String INSERT_COMPONENT = "insertComponent";
    private static final String INSERT_FORMULA_COL = "InsertFormulaCol";
    private static final String BREAK_PROCESS = "breakprocess";
    /**
     * Page-cache key for the edited column's header name, stored when the existing column is
     * loaded, so the name checks can let an unchanged name pass.
     */
    private static final String ORIGINAL_HEADNAME = "originalHeadName";
    /**
     * The three member fields: initialize gives each a ROOT single-member picker, registerListener
     * attaches the model filter to each, and a custom member column must have each filled.
     */
    private static final List<String> colnumbers = Arrays.asList(PROCESS, AUDIT_TRAIL, CURRENCY);
    /**
     * Fields that must be filled when a preset column is used; process is left out because a
     * preset with no process number clears the process field.
     */
    private static final List<String> defaultcolnumbers = Arrays.asList(AUDIT_TRAIL,CURRENCY);

    /**
     * Header names of the existing columns, filled lazily from the column list on first use; if
     * that list is empty the set stays empty and is rebuilt on every call.
     */
    private Set<String> headNames = new HashSet<>(16);

    /**
     * Column list deserialized from the collist parameter on first use and reused afterwards; an
     * empty list makes the next call read the parameter again.
     */
    private List<Column4Cache> columnList = new ArrayList<>(16);

    /**
     * Maps each member field to the ROOT picker type and passes the map to the base class before
     * any data is bound.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> parammap = new HashMap<>(16);
        this.asMapF7toType(colnumbers, SingleF7TypeEnum.ROOT, parammap);
        this.initSingleMemberF7(parammap);
    }

    /**
     * Listens for clicks on the confirm button and on the Chinese formula field, and registers
     * this plugin as the F7 listener on each member field present on the form, so beforeF7Select
     * can filter their pickers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("confirm", CHINESE_FORMULA);
        colnumbers.forEach(m ->{
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(m);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        });
    }

    /**
     * The order matters: setCanEdit first fixes the layout for the dialog mode, setBox fills the
     * preset combo, and only then setDefaultValue loads the edited column, which can override the
     * locks and visibility set earlier.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setCanEdit();
        setBox();
        setDefaultValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        setCSLSchemeF7Visiable(e);

        // The audit trail and change type trees are hidden or shown only when a model id is known;
        // the audit trail flag also depends on whether the edited column is a formula column.
        if (getModelId()!=0){
            hideATAndCT(this.getView(), "bcm_audittrialmembertree", getAuditTrailFormulaFlag());
            hideATAndCT(this.getView(), "bcm_changetypemembertree", isExistChangeTypeDimension());
        }

        // The loan-show field is visible only when the chosen process member has datasource "2";
        // the PROCESS and DEFAULT_COL branches of propertyChanged apply the same rule.
        DynamicObject process = (DynamicObject) this.getValue(PROCESS);
        if (process != null) {
            String datasource = process.getString("datasource");
            if ("2".equals(datasource)) {
                this.getView().setVisible(true,LOAN_SHOW);
            } else {
                this.getView().setVisible(false,LOAN_SHOW);
            }
        }else {
            this.getView().setVisible(false,LOAN_SHOW);
        }
    }

    /**
     * 审计分录维度显示标志
     */
    private Boolean getAuditTrailFormulaFlag() {
        // Returns false when the model has the audit trail dimension but the column being edited
        // carries a formula, and otherwise returns whether that dimension exists. For example,
        // with the dimension present, a new column gives true and an edited formula column gives
        // false; without the dimension the result is false either way.
        if (isExistAuditTrailDimension()) {
            Column4Cache column = getOrignCol();
            if (column!=null && StringUtils.isNotEmpty(column.getFormula()))
                return false;
        }
        return isExistAuditTrailDimension();
    }
    /**
     * 设置是否可编辑
     */
    private void setCanEdit() {
        // Four exclusive modes are tested in this order: component insertion, sign containing
        // "pre_", formula-column insertion (matched case-insensitively), and an ordinary custom
        // column. Since sign is read through contains, it is expected whenever insertComponent is
        // not given.
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        String insertComponent = (String) this.getView().getFormShowParameter().getCustomParam(INSERT_COMPONENT);
        String insertFormulaCol = (String) this.getView().getFormShowParameter().getCustomParam(INSERT_FORMULA_COL);

        // Component insertion: member fields are locked, the name and formula fields are hidden,
        // and use-default is forced on so the column comes from the preset combo.
        if (INSERT_COMPONENT.equals(insertComponent)){
            this.getView().setEnable(false, PROCESS, DISPLAY_CHILD, AUDIT_TRAIL, CURRENCY);
            this.getView().setVisible(false,IS_FORMULA,COL_NAME,CHINESE_FORMULA);
            this.getModel().setValue(USE_DEFAULT,true);
        } else if (sign.contains(PRE)) {
            this.getView().setEnable(false, PROCESS, AUDIT_TRAIL, CURRENCY);
            this.getView().setVisible(false,USE_DEFAULT,DEFAULT_COL,IS_FORMULA,CHINESE_FORMULA);
        } else if (INSERT_FORMULA_COL.equalsIgnoreCase(insertFormulaCol)){
            this.getView().setEnable(false, IS_FORMULA);
            this.getModel().setValue(IS_FORMULA,true);
            this.getView().setVisible(false,USE_DEFAULT,DEFAULT_COL,PROCESS,DISPLAY_CHILD,AUDIT_TRAIL,CURRENCY);
        }else{
            // Display child starts disabled for an ordinary column; the PROCESS change handler
            // enables it when a related process is chosen.
            this.getView().setVisible(false, CHINESE_FORMULA, DEFAULT_COL);
            this.getView().setEnable(false, DISPLAY_CHILD);
        }
    }

    /**
     * 设置默认值
     */
    private void setDefaultValue() {
        // Adding a column needs no defaults. Editing deserializes the original column, saves its
        // header name in the page cache, and fills either the member fields or the formula fields,
        // depending on whether the column has a formula.
        Boolean isAddCol = (Boolean) this.getView().getFormShowParameter().getCustomParam("isAddCol");
        if (isAddCol!=null && isAddCol){
            //添加列，直接返回不需要默认值
            return;
        }else{
            // 编辑列
            Column4Cache column = getOrignCol();
            if (column!=null) {
                String headerName = column.getHeaderName();
                this.getPageCache().put(ORIGINAL_HEADNAME, headerName);
                if (StringUtils.isEmpty(column.getFormula())) {

                    String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
                    // The model id arrives as a string parameter and is parsed to long to look up
                    // the model number used for the member lookups below.
                    long modelid = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                    // A non-null type means the column matches a preset type; the form then turns
                    // use-default on and locks the member fields, and for a user-defined paper
                    // type it also hides use-default and the formula flag.
                    WorkPaperTypeEnum typeEnum = WorkPaperUtil.getWorkPaperTypeEnum(column);
                    this.getModel().setValue(COL_NAME, headerName);
                    if (typeEnum == null) {
                        this.getModel().setValue(USE_DEFAULT, false);
                    } else {
                        this.getModel().setValue(USE_DEFAULT, true);
                        if (type.equals(WorkPaperEnum.USERDEFINED.getNumber())) {
                            this.getView().setVisible(false, USE_DEFAULT, IS_FORMULA);
                        }
                        this.getView().setEnable(false, PROCESS, AUDIT_TRAIL, CURRENCY, DISPLAY_CHILD);
                    }
                    // 设置默认值
                    String processNum = column.getProcess();
                    String modelNumber = MemberReader.findModelNumberById(modelid);
                    if (!StringUtils.isEmpty(processNum)) {
                        // The process number is resolved to its member id in this model's process
                        // dimension; display child becomes editable only for a related process on
                        // a column that matches no preset.
                        IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(modelNumber, DimEntityNumEnum.PROCESS.getNumber(), processNum);
                        this.getModel().setValue(PROCESS, treeNode.getId());
                        if (OrgRelaProcessMembPool.isRelaProcess(processNum)&&typeEnum==null){
                            this.getView().setEnable(true,DISPLAY_CHILD);
                        }
                    }
                    this.getModel().setValue(DISPLAY_CHILD, column.getDisplayChild());
                    //贷款分类
                    this.getModel().setValue(LOAN_SHOW, column.getLoanShow());
                    // Audit trail and currency numbers stored on the column are resolved to member
                    // ids in this model's dimensions.
                    IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(modelNumber, DimEntityNumEnum.AUDITTRIAL.getNumber(), column.getAuditTrial());
                    this.getModel().setValue(AUDIT_TRAIL, treeNode.getId());

                    treeNode = MemberReader.findMemberByNumber(modelNumber, DimEntityNumEnum.CURRENCY.getNumber(), column.getCurrency());
                    this.getModel().setValue(CURRENCY, treeNode.getId());
                } else {
                    // A formula column shows its stored formula and the Chinese text that
                    // WpFormulaUtil derives from it against the full column list; the member and
                    // preset fields are hidden.
                    this.getModel().setValue(IS_FORMULA, true);
                    this.getModel().setValue(COL_NAME, headerName);
                    this.getModel().setValue(FORMULA, column.getFormula());
                    List<Column4Cache> columnList = getColumnList();

                    this.getModel().setValue(CHINESE_FORMULA, WpFormulaUtil.transFormula2Chinese(column.getFormula(), columnList));

                    this.getView().setVisible(false, USE_DEFAULT, DEFAULT_COL, PROCESS, DISPLAY_CHILD, AUDIT_TRAIL, CURRENCY);
                    this.getView().setVisible(true,CHINESE_FORMULA);

                }
              }
        }
    }

    /**
     * 设置下拉可选项
     */
    private void setBox() {
        // Fills the preset combo from one of three sources: for formula-column insertion, every
        // existing column (header name, column number); for component insertion, the type list
        // deserialized from cloumn_elements; otherwise, the preset types WorkPaperUtil returns for
        // the current column list. Each item's value is what the DEFAULT_COL change handler reads
        // back.
        ComboEdit defaultCols = (ComboEdit) getControl(DEFAULT_COL);
        boolean isInsertComponent = INSERT_COMPONENT.equals(this.getView().getFormShowParameter().getCustomParam("insertComponent"));
        boolean isInsertFormulaCol = INSERT_FORMULA_COL.equals(this.getView().getFormShowParameter().getCustomParam("InsertFormulaCol"));

        List<ComboItem> cols;
        if (isInsertFormulaCol) {
            // 过滤插入公式列
            List<Column4Cache> columnList = getColumnList();
            cols = new ArrayList<>(columnList.size());
            columnList.forEach(col -> cols.add(new ComboItem(new LocaleString(col.getHeaderName()), col.getNumber())));
        } else {
            List<WorkPaperTypeEnum> elements = new ArrayList<>(16);
            if (isInsertComponent) {
                elements = (List<WorkPaperTypeEnum>) ObjectSerialUtil.deSerializedBytes((String)this.getView().getFormShowParameter().getCustomParam("cloumn_elements"));
            } else {
                elements = WorkPaperUtil.filterPreWorkEnum(getColumnList());
            }
            cols = new ArrayList<>(elements.size());
            for (WorkPaperTypeEnum element : elements) {
                cols.add(new ComboItem(new LocaleString(element.getHeaderName()), element.getNumber()));
            }
        }
        // 添加下拉
        defaultCols.setComboItems(cols);

    }

    /**
     * The value is read back from the model under the lowercased property name. A null value
     * returns at once, so when setNull clears fields here and raises change events, the branches
     * below do not run again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
        Object newValue = this.getModel().getValue(key);
        IFormView view = this.getView();
        if (newValue == null) {
            return;
        }
        switch (key) {
            // Switching between formula and member layout always turns use-default off and clears
            // the members, name and preset choice, so no value from the other layout is carried
            // over. Audit trail is shown again only when the model has that dimension.
            case IS_FORMULA:
                if (newValue.equals(true)) {
                    // 为计算列
                    view.setVisible(false, USE_DEFAULT, DEFAULT_COL, PROCESS, DISPLAY_CHILD, AUDIT_TRAIL, CURRENCY);
                    view.setVisible(true, CHINESE_FORMULA, COL_NAME);
                } else {
                    view.setVisible(true, USE_DEFAULT, PROCESS, DISPLAY_CHILD, CURRENCY);
                    if (isExistAuditTrailDimension()){
                        view.setVisible(true,AUDIT_TRAIL);
                    }
                    view.setVisible(false,CHINESE_FORMULA,DEFAULT_COL);
                }
                this.getModel().setValue(USE_DEFAULT, false);
                setNull(Arrays.asList(PROCESS, AUDIT_TRAIL, CURRENCY, COL_NAME, DEFAULT_COL));
                break;
            // With a preset chosen, the name is taken from the preset and the members are locked
            // because the preset fills them; without one, the user enters them. Either way the
            // fields are cleared and display child is reset to false.
            case USE_DEFAULT:
                if (newValue.equals(true)) {
                    view.setVisible(true, DEFAULT_COL);
                    view.setVisible(false, COL_NAME);
                    view.setEnable(false, PROCESS, AUDIT_TRAIL, CURRENCY, DISPLAY_CHILD);
                } else {
                    view.setVisible(false, DEFAULT_COL);
                    view.setVisible(true, COL_NAME);
                    view.setEnable(true, PROCESS, AUDIT_TRAIL, CURRENCY, DISPLAY_CHILD);
                }
                setNull(Arrays.asList(PROCESS, AUDIT_TRAIL, CURRENCY, COL_NAME, DEFAULT_COL));
                this.getModel().setValue(DISPLAY_CHILD,false);
                break;
            case PROCESS:

                // When DEFAULT_COL has set the break flag, this branch leaves display child and
                // loan show alone, because that handler sets them itself. The flag is removed each
                // time, so it skips at most one change.
                Object breakprocess = this.getPageCache().get(BREAK_PROCESS);
                if (breakprocess==null) {
                    String processNum = ((DynamicObject) newValue).getString(NUMBER);
                    // A related process enables and checks display child; any other process
                    // disables and unchecks it.
                    if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {
                        view.setEnable(true, DISPLAY_CHILD);
                        this.getModel().setValue(DISPLAY_CHILD, true);
                    } else {
                        view.setEnable(false, DISPLAY_CHILD);
                        this.getModel().setValue(DISPLAY_CHILD, false);
                    }
                    String datasource = ((DynamicObject) newValue).getString("datasource");
                    if ("2".equals(datasource)) {
                        this.getView().setVisible(true,LOAN_SHOW);
                    } else {
                        this.getView().setVisible(false,LOAN_SHOW);
                    }
                }
                this.getPageCache().remove(BREAK_PROCESS);
                break;
            case DEFAULT_COL:
                // The combo value is a preset type number. The name comes from that type, and its
                // process number is looked up in the bcm_processmembertree rows of this model,
                // excluding shared-storage rows. A type with no process number clears the process.
                WorkPaperTypeEnum typeEnum = WorkPaperTypeEnum.getEnumByNumber((String) newValue);
                long modelid = Long.parseLong((String) view.getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                this.getModel().setValue(COL_NAME, typeEnum.getHeaderName());
                String modelNumber = MemberReader.findModelNumberById(modelid);
                String processNum = typeEnum.getProcessNum();
                if (!StringUtils.isEmpty(processNum)) {
                    QFilter qFilter = new QFilter("model","=",modelid);
                    qFilter.and(NUMBER,"=",processNum);
                    qFilter.and("storagetype","!=", StorageTypeEnum.SHARE.index);
                    DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,datasource", qFilter.toArray());
                    //设置跳转TAG，防止多次查询process
                    this.getPageCache().put(BREAK_PROCESS,"true");
                    this.getModel().setValue(PROCESS, process.getLong("id"));
                    this.getPageCache().remove(BREAK_PROCESS);

                    String datasource = process.getString("datasource");
                    if ("2".equals(datasource)) {
                        this.getView().setVisible(true, LOAN_SHOW);
                    } else {
                        this.getView().setVisible(false, LOAN_SHOW);
                    }
                }else {
                    this.getModel().setValue(PROCESS, null);
                }

                // Display child follows the preset type rather than the process rule. For example,
                // a related process with a type whose flag is false still ends up unchecked.
                this.getModel().setValue(DISPLAY_CHILD, WorkPaperTypeEnum.isDisplayChild(typeEnum));

                // Audit trail is filled only when the model has that dimension, while currency is
                // always resolved from the type's currency number.
                if (isExistAuditTrailDimension()) {
                    IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(modelNumber, DimEntityNumEnum.AUDITTRIAL.getNumber(), typeEnum.getAuditTrailNum());
                    this.getModel().setValue(AUDIT_TRAIL, treeNode.getId());
                }
                IDNumberTreeNode treeNode = MemberReader.findMemberByNumber(modelNumber, DimEntityNumEnum.CURRENCY.getNumber(), typeEnum.getCurrencyNum());
                this.getModel().setValue(CURRENCY, treeNode.getId());
                break;
            default:break;
        }
    }

    /**
     * Collects the header names of the preset types that WorkPaperUtil returns for an empty column
     * list. When the edited column already matches one preset type, that type's own name is
     * skipped, so keeping the preset's own name does not count as a clash.
     */
    private Set<String> getPreHeadNname() {

        Set<String> exitHeaderNames = new HashSet<>(16);

        Column4Cache sourceColumn = getOrignCol();
        WorkPaperTypeEnum typeEnum = null;
        // 说明不是新增的列
        if (sourceColumn != null) {
            //获得其原来的列是不是预置列
            typeEnum = WorkPaperUtil.getWorkPaperTypeEnum(sourceColumn);
        }
        // 说明是首次新增的预置列
        for (WorkPaperTypeEnum workPaperTypeEnum : WorkPaperUtil.filterPreWorkEnum(new ArrayList<>(16))) {
            // 如果是修改，
            if (typeEnum != null && typeEnum == workPaperTypeEnum) {
                continue;
            }
            exitHeaderNames.add(workPaperTypeEnum.getHeaderName());
        }
        return exitHeaderNames;
    }

    /**
     * Lazily fills headNames from the column list and returns that same set on later calls.
     */
    private Set<String> getExitHeadName() {
        if (headNames.isEmpty()) {
            List<Column4Cache> columnList = this.getColumnList();
            columnList.forEach(column4Cache -> headNames.add(column4Cache.getHeaderName()));
        }
        return headNames;
    }

    /**
     * Deserializes the collist parameter only while the cached list is empty.
     */
    private List<Column4Cache> getColumnList() {
        if (columnList.isEmpty()) {
            String colList = (String) this.getView().getFormShowParameter().getCustomParam(COL_LIST);
            columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(colList);
        }
        return columnList;
    }

    /**
     * Sets each listed field to null; if this raises change events, propertyChanged ends them at
     * its null check.
     */
    private void setNull(List<String> keys) {
        IDataModel model = this.getModel();
        keys.forEach(e -> model.setValue(e, null));
    }

    /**
     * Returns false for an empty name so the caller can show the required-field tip, and true for
     * an unchanged name. It throws KDBizException when the name matches an existing column, or a
     * preset name other than the edited column's own type. The unchanged-name test has to come
     * first, because the edited column's own name is also in the column list.
     */
    private boolean checkHeadNameForSysAssembly(String headerName) {
        Set<String> exitHeadNname = getExitHeadName();
        String originalName = this.getPageCache().get(ORIGINAL_HEADNAME);
        //不能为空
        if (StringUtils.isEmpty(headerName)) {
            return false;
        }
        //和原来列的名字一样可以通过
        if (originalName != null && headerName.equals(originalName)) {
            return true;
        }
        //补充非修改判断，与已有列名称不能重复
        if (exitHeadNname.contains(headerName)) {
            throw new KDBizException(ResManager.loadKDString("当前组件名称与已添加组件列名称重复。", "ColMemberEditPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        } else {
            Set<String> preHeadNames = this.getPreHeadNname();
            //首次新增&&修改时修改成新的名字不能与其他预置列名称重复
            if (preHeadNames.contains(headerName)) {
                throw new KDBizException(ResManager.loadKDString("当前组件名称与预置组件名称重复。", "ColMemberEditPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));

            }
        }
        return true;
    }

    /**
     * 获取打开页面时的列
     */
    private Column4Cache getOrignCol(){
        // Deserializes the column passed in the "column" parameter on each call, and returns null
        // when that parameter is missing or empty, which marks a new column.
        Object customParam = this.getFormCustomParam("column");
        return customParam != null && StringUtils.isNotEmpty(customParam.toString()) ?
                ((Column4Cache) ObjectSerialUtil.deSerializedBytes(customParam.toString())) : null;
    }

    /**
     * Confirm builds and returns the column; a click on the Chinese formula field opens the
     * formula editor. LOAN_SHOW and the other flags are cast to boolean, so they must have values
     * by the time the user confirms.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
            boolean loanShow = (boolean) this.getModel().getValue(LOAN_SHOW);
            Column4Cache sourceColumn = getOrignCol();

            // A preset column only gets a new name, display child, use-default and loan show; it
            // is returned and the dialog closed only when an original column was passed in.
            if (sign.contains(PRE)) {
                //新增&修改 系统预置组件
                String headerName = (String) this.getModel().getValue(COL_NAME);
                // 检查列名称是否存在
                if (checkHeadNameForSysAssembly(headerName)) {
                    boolean displayChild = (boolean) this.getModel().getValue(DISPLAY_CHILD);
                    if (sourceColumn != null) {
                        sourceColumn.setHeaderName(headerName);
                        sourceColumn.setDisplayChild(displayChild);
                        sourceColumn.setUseDefault(true);
                        sourceColumn.setLoanShow(loanShow);
                        this.returnDataToParent(Pair.onePair(sign, sourceColumn));
                        this.getView().close();
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("存在必录项未填写。", "ColMemberEditPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                }

            } else {
                //新增&修改 自定义列
                String headerName = (String) this.getModel().getValue(COL_NAME);
                boolean isFormula = (boolean) this.getModel().getValue(IS_FORMULA);
                boolean isSys = (boolean) this.getModel().getValue(USE_DEFAULT);
                Integer colIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("colIndex");
                // A new column takes its index from colIndex and its number from sign, while an
                // edited column keeps its own index and number.
                if (checkCanComfirm(headerName, isFormula, isSys)) {
                    // 当前号
                    String colNumber = sign;
                    if (sourceColumn != null) {
                        colIndex = sourceColumn.getColIndex();
                        colNumber = sourceColumn.getNumber();
                    }
                    Column4Cache column;

                    if (isFormula) {
                        String formula = (String) this.getModel().getValue(FORMULA);
                        // A formula column carries no member numbers, only the formula string,
                        // with display child and loan show false.
                        column = new Column4Cache(colNumber, headerName, colIndex, false, "", "", "", "", formula, false);
                        column.setUseDefault(false);
                    } else {
                        boolean displayChild = (boolean) this.getModel().getValue(DISPLAY_CHILD);
                        String process;
                        // With no process chosen, the process number is an empty string; with no
                        // audit trail dimension, the audit trail number is null.
                        if (this.getModel().getValue(PROCESS) == null) {
                            process = "";
                        } else {
                            process = ((DynamicObject) this.getModel().getValue(PROCESS)).getString(NUMBER);
                        }
                        String auditTrail = null;
                        if (isExistAuditTrailDimension()){
                            auditTrail = ((DynamicObject) this.getModel().getValue(AUDIT_TRAIL)).getString(NUMBER);
                        }
                        String currency = ((DynamicObject) this.getModel().getValue(CURRENCY)).getString(NUMBER);
                        column = new Column4Cache(colNumber, headerName, colIndex, displayChild, "", process, auditTrail, currency, "",loanShow);
                        column.setUseDefault(isSys);
                    }
                    // The pair is keyed by sign so the parent can match the returned column to the
                    // request it made.
                    this.returnDataToParent(Pair.onePair(sign, column));
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("存在必录项未填写。", "ColMemberEditPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                }
            }

        } else if (CHINESE_FORMULA.equals(key)) {
            String type = (String) this.getView().getFormShowParameter().getCustomParam("type");
            String colList = (String) this.getView().getFormShowParameter().getCustomParam(COL_LIST);
            // The editor receives the paper type, the serialized column list and the current
            // formula, and replies under the "formulaedit" callback id.
            openFormPage("bcm_paper_formulaedit", "formulaedit", type, colList);
        }
    }

    /**
     * Opens the form modally under this page; the close callback is attached only when a callback
     * id is given.
     */
    private void openFormPage(String formId, String callBackId, String type, String colList) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("type", type);
        formShowParameter.setCustomParam(COL_LIST, colList);
        formShowParameter.setCustomParam(FORMULA, this.getModel().getValue(FORMULA));
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Formula editor data comes back as a serialized Pair: p1 goes to the formula field and p2 to
     * the Chinese formula field. When no data is returned, both fields keep their values.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("formulaedit")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                Pair<String, String> result = (Pair<String, String>) ObjectSerialUtil.deSerializedBytes((String) returnData);
                this.getModel().setValue(FORMULA, result.p1);
                this.getModel().setValue(CHINESE_FORMULA, result.p2);
            }
        }
    }

    /**
     * Every member picker is limited to members whose model equals the current model id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.addCustomQFilter(new QFilter("model", "=", getModelId()));
    }

    /**
     * 检查是否能点击确定
     */
    private boolean checkCanComfirm(String headerName, boolean isFormula, boolean isSys) {
        // isAddCol defaults to false when the parameter is missing. A preset with a name passes at
        // once for a new column or an edited non-preset column, and otherwise goes through the
        // system name check. Any other path needs a non-empty name that no other existing column
        // uses.
        boolean isAddCol = false;
        if (this.getView().getFormShowParameter().getCustomParam("isAddCol") != null) {
            isAddCol = (Boolean) this.getView().getFormShowParameter().getCustomParam("isAddCol");
        }
        if (isSys && StringUtils.isNotEmpty(headerName)) {

            //新增直接return true
            if (isAddCol) {
                return true;
            }else{
                //原列不是预置列不需要校验名字
                Column4Cache orignCol = getOrignCol();
                if (orignCol!=null && !orignCol.isUseDefault()){
                    return true;
                }else{
                    return checkHeadNameForSysAssembly(headerName);
                }
            }
        } else {
            if (StringUtils.isEmpty(headerName)) {

                return false;
            } else {
                List<Column4Cache> columnList = this.getColumnList();
                String originalName = this.getPageCache().get(ORIGINAL_HEADNAME);
                if (columnList != null && !columnList.isEmpty()) {
                    for (int i = 0; i < columnList.size(); i++) {
                        String name = columnList.get(i).getHeaderName();
                        // A duplicate name throws unless this is an edit that keeps the original
                        // name. For example, editing "A" and keeping "A" passes, while renaming it
                        // to an existing "B" throws.
                        if (headerName.equals(name)) {
                            //新增||点的列与修改不同名称的列名称不可重复
                            if (isAddCol || !headerName.equals(originalName))
                                throw new KDBizException(ResManager.loadKDString("当前组件名称与已添加组件列名称重复。", "ColMemberEditPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
                        }
                    }
                }
                IDataModel model = this.getModel();
                Object usedefault = model.getValue(USE_DEFAULT);
                if ((boolean) usedefault) {
                    for(String number: defaultcolnumbers) {
                        Object data = model.getValue(number);
                        if (data == null) {
                            return false;
                        }
                    }
                } else {
                    // A custom column may not take a preset type's name; a formula column also
                    // needs non-empty Chinese formula text.
                    if (WorkPaperTypeEnum.getEnumByName(headerName)!= null){
                        throw new  KDBizException(ResManager.loadKDString("当前组件名称与预置组件名称重复。", "ColMemberEditPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                    }
                    if (isFormula) {
                        Object param = model.getValue(CHINESE_FORMULA);
                        return !StringUtils.isEmpty((String) param);
                    } else {
                        // A custom member column needs process, audit trail (when the model has
                        // that dimension) and currency all filled.
                        for(String number: colnumbers) {
                            Object data = getModel().getValue(number);
                            if (data == null && (!AUDIT_TRAIL.equals(number) || isExistAuditTrailDimension())) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        }

    }
}
