/*
 * Backs a member-picking dialog. It fills an entry grid with id, number and name rows queried from
 * an entity chosen by the caller's custom parameters. It mirrors the grid selection into an F7
 * selected-list control and reloads the rows when the search box is submitted. On confirm it
 * checks the selection count against the parent class name, the "ismulti" flag and the cached
 * relation, then returns SrcDimCommonModel objects to the parent. afterCreateNewData loads the
 * rows and caches the relation, afterBindData preselects rows from "selectNumber", and click reads
 * the cached relation back.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 维度映射 -- 成员选择页面
 */
@Deprecated
public class DimMemberMulSelectF7 extends AbstractBaseFormPlugin implements RowClickEventListener, SearchEnterListener {
    /**
     * Control keys for the two buttons, the member grid and the selected-list panel that shows the
     * chosen members.
     */
    private static final String btn_confirm = "btn_confirm";
    private static final String btn_cancel = "btn_cancel";
    private static final String ctl_entryentity = "entryentity";
    private static final String ctl_f7selectedlistap = "f7selectedlistap";

    /**
     * Field keys of each grid row; the number field is the value that matches grid rows to
     * selected-list items.
     */
    private static final String ctl_id = "id";
    private static final String ctl_name = "name";
    private static final String ctl_number = "number";

    /**
     * Page-cache key for the relation code that afterCreateNewData stores and the confirm branch
     * of click reads.
     */
    private static final String CACHE_RELATION = "relation";
    /**
     * Custom parameter that names the caller's plugin class; it selects both the loading path and
     * the count checks on confirm.
     */
    private static final String PARENT_CLASS_NAME = "parentClassName";
    private static final String DIM_WELKIN_CLASS = "kd.fi.bcm.formplugin.intergration.scheme.DimMappingWelkinPlugin";
    private static final String DIM_COMB_WELKIN_CLASS = "kd.fi.bcm.formplugin.intergration.scheme.DimCombMappingWelkinPlugin";
    private static final String DIM_MEMB_WELKIN_CLASS = "kd.fi.bcm.formplugin.intergration.scheme.DimMemberMappingWelkinPlugin";
    public static final String DEFAULT_CLASS = "default_class";
    /**
     * Row limit passed to every query, so a load or search brings in at most 1000 members.
     */
    private static final int MAX_VALUE = 1000;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(btn_confirm, btn_cancel);
        addClickListeners(ctl_entryentity);
        EntryGrid entry = this.getView().getControl(ctl_entryentity);
        entry.addRowClickListener(this);
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(ctl_entryentity);
        F7SelectedList fs = this.getControl(ctl_f7selectedlistap);
        // When one item is removed from the selected list, the event parameter is its number;
        // every selected row with that number is dropped and the rest are reselected.
        fs.addF7SelectedListRemoveListener(event -> {
            String number = event.getParam().toString();
            // The array is sized for the current selection and trimmed to the rows kept, so any
            // number of matching rows, including none, is handled.
            int[] newRows = new int[entry.getSelectRows().length];
            int i = 0;
            for(int select : entry.getSelectRows()) {
                if (!dyc.get(select).getString(ctl_number).equals(number)) {
                    newRows[i] = select;
                    i++;
                }
            }
             entry.selectRows(Arrays.copyOf(newRows, i), -1);
         });
        // Removing every item from the selected list also clears the grid's selection state,
        // keeping the two controls in step.
        fs.addF7SelectedListRemoveAllListener(event -> {
            entry.clearEntryState();
        });

        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        // The key of the clicked control chooses the branch; unknown keys do nothing.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case btn_confirm:
                // 校验是否已选择成员，然后根据parentClassName的类型进行不同的处理
                EntryGrid entry = this.getControl(ctl_entryentity);
                // Indices of the selected grid rows; with none selected, a notification is shown
                // and the dialog stays open.
                int[] rows = entry.getSelectRows();
                if (rows.length <= 0) {
                    // 提示还没有选中成员，请先选中. 再继续往下走
                    this.getView().showTipNotification(ResManager.loadKDString("没有选择成员，请选择成员后重试。", "DimMemberMulSelectF7_7", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // 获取到了父页面的加载本对象的类名
                String parentClass = (String) formShowParameter.getCustomParam(PARENT_CLASS_NAME);
                // One model per selected row, in the order the grid reports the selected indices.
                List<SrcDimCommonModel> selectdimList = new ArrayList<>(rows.length);
                SrcDimCommonModel srcdim;
                for (int i = 0; i < rows.length; i++) {
                    srcdim = new SrcDimCommonModel();
                    srcdim.setId(this.getModel().getValue(ctl_id, rows[i]).toString());
                    srcdim.setNumber(this.getModel().getValue(ctl_number, rows[i]).toString());
                    srcdim.setName(this.getModel().getValue(ctl_name, rows[i]).toString());
                    selectdimList.add(srcdim);
                }
                // Boolean.parseBoolean treats null and any text other than "true" (in any case) as
                // false, so a missing "ismulti" means single-select here.
                String isMulti = (String) formShowParameter.getCustomParam("ismulti");
                // For member, combination or default parents in single-select mode, exactly one
                // row is required; for example, "ismulti" absent with two rows selected shows the
                // notification and returns.
                if ((parentClass.equals(DIM_MEMB_WELKIN_CLASS) || parentClass.equals(DIM_COMB_WELKIN_CLASS) || parentClass.equals(DEFAULT_CLASS)) && !Boolean.parseBoolean(isMulti) && selectdimList.size() != 1) {
                    // 如果不是多选，而且选择的数量不止 1 条，提示
                    this.getView().showTipNotification(ResManager.loadKDString("只允许选择 1 条记录。", "DimMemberMulSelectF7_1", "fi-bcm-formplugin", new Object[]{}));
                    return;
                }
                // The dimension-mapping parent needs exactly one row whatever "ismulti" says.
                if (parentClass.equals(DIM_WELKIN_CLASS)) {
                    if (selectdimList.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("只允许选择 1 条记录。", "DimMemberMulSelectF7_1", "fi-bcm-formplugin", new Object[]{}));
                        return;
                    }
                }
                // 如果是多选，而且有关系要校验的话
                if ((StringUtils.isEmpty(isMulti) && !(parentClass.equals(DIM_MEMB_WELKIN_CLASS) || parentClass.equals(DIM_COMB_WELKIN_CLASS) || parentClass.equals(DEFAULT_CLASS))) || Boolean.parseBoolean(isMulti)) {
                    // A cached relation of "1" or "3" requires one row and "2" requires two; any
                    // other value passes without a check.
                    if (this.getPageCache().get(CACHE_RELATION) != null) {
                        // 判断关系
                        String relation = this.getPageCache().get(CACHE_RELATION);
                        if (relation.equals("1") && selectdimList.size() != 1) {
                            // 关系为等于，选择的数据不是1条，提示
                            this.getView().showTipNotification(ResManager.loadKDString("关系为“等于”，请选择 1 条记录。", "DimMemberMulSelectF7_2", "fi-bcm-formplugin", new Object[]{}));
                            return;
                        } else if (relation.equals("2") && selectdimList.size() != 2) {
                            // 关系为区间，选择的数据个数不是2，提示
                            this.getView().showTipNotification(ResManager.loadKDString("关系为“区间”，请选择 2 条记录。", "DimMemberMulSelectF7_3", "fi-bcm-formplugin", new Object[]{}));
                            return;
                        } else if (relation.equals("3") && selectdimList.size() != 1) {
                            // 关系为相似，选择的数据个数不是1，提示
                            this.getView().showTipNotification(ResManager.loadKDString("关系为“相似”，请选择 1 条记录。", "DimMemberMulSelectF7_4", "fi-bcm-formplugin", new Object[]{}));
                            return;
                        }
                    }
                }
                // Member and combination parents get a map that carries the "ismulti" flag with
                // the list under "selectdata"; every other parent gets the bare list.
                if (parentClass.equals(DIM_MEMB_WELKIN_CLASS) || parentClass.equals(DIM_COMB_WELKIN_CLASS)) {
                    // 附带上多选的值一起回调过去
                    Map<String, Object> returndata = new HashMap<>();
                    returndata.put("ismulti", isMulti);
                    returndata.put("selectdata", selectdimList);
                    this.getView().returnDataToParent(returndata);
                } else {
                    this.getView().returnDataToParent(selectdimList);
                }
                // The dialog closes only after the data has been returned, and only once every
                // count check above has passed.
                this.getView().close();
                break;
            case btn_cancel:
                // 直接取消
                this.getView().close();
                break;
            case ctl_entryentity:
                // Clicking the grid itself only shows a notification.
                this.getView().showTipNotification(ResManager.loadKDString("点击了单据体", "DimMemberMulSelectF7_5", "fi-bcm-formplugin", new Object[]{}));
                break;
            default:
                break;
        }
    }



    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 获取到了父页面的加载本对象的类名
        String parentClass = (String) formShowParameter.getCustomParam(PARENT_CLASS_NAME);
        // With no parent class, no rows are loaded and no relation is cached, so confirm runs no
        // relation check.
        if (!StringUtils.isEmpty(parentClass)) {
            if (parentClass.equals(DIM_MEMB_WELKIN_CLASS) || parentClass.equals(DIM_COMB_WELKIN_CLASS) || parentClass.equals(DEFAULT_CLASS)) {
                // 获取传递过来的参数 entitynumber，之后再加载数据
                String srcdimEntityNumber = (String) formShowParameter.getCustomParam("entitynumber");
                // Existing rows are removed first so a reload never appends to stale data.
                getModel().deleteEntryData("entryentity");
                if (!StringUtils.isEmpty(srcdimEntityNumber)) {
                    // 需要时先在第一行插入传入的特殊成员（编码以 # 分隔：id#number#name）
                    Boolean includeGolbleMember = (Boolean) formShowParameter.getCustomParams().get("globle_mapping_member");
                    int index = 0;
                    // When the flag is true, "specialMem" is split on '#' into id, number and name
                    // at positions 0 to 2, inserted as row 0 and locked; index becomes 1 so the
                    // queried rows follow it.
                    if (includeGolbleMember != null && includeGolbleMember) {
                        String specialMem = (String) formShowParameter.getCustomParams().get("specialMem");
                        String[] split = specialMem.split("#");
                        getModel().insertEntryRow("entryentity", 0);
                        getModel().setValue("id", split[0], 0);
                        getModel().setValue("number", split[1], 0);
                        getModel().setValue("name", split[2], 0);

                        FieldEdit fieldname = (FieldEdit) this.getView().getControl("name");
                        fieldname.setEnable("name", false, 0);
                        FieldEdit fieldnumber = (FieldEdit) this.getView().getControl("number");
                        fieldnumber.setEnable("number", false, 0);
                        index = 1;
                    }
                    // On this path "filters" is a serialized QFilter array that is read without a
                    // null check.
                    QFilter[] qfilter = ObjectSerialUtil.deSerializedBytes(formShowParameter.getCustomParams().get("filters").toString());
                    // 重新加载数据
                    DynamicObjectCollection srcobjs = QueryServiceHelper.query(this.getClass().getName(), srcdimEntityNumber, "id, number, name", qfilter, "number ASC", MAX_VALUE);
                    if (srcobjs != null) {
                        for (int i = 0; i < srcobjs.size(); i++) {
                            // 先插入行，然后再设置id number name 值
                            getModel().insertEntryRow("entryentity", index);
                            getModel().setValue("id", srcobjs.get(i).get("id"), index);
                            getModel().setValue("number", srcobjs.get(i).get("number"), index);
                            getModel().setValue("name", srcobjs.get(i).get("name"), index);
                            // The name and number cells are disabled row by row so the loaded
                            // values cannot be edited in the grid.
                            FieldEdit fieldname = (FieldEdit) this.getView().getControl("name");
                            fieldname.setEnable("name", false, index);
                            FieldEdit fieldnumber = (FieldEdit) this.getView().getControl("number");
                            fieldnumber.setEnable("number", false, index);
                            index++;
                        }
                    }
                }
            } else if (parentClass.equals(DIM_WELKIN_CLASS)) {
                // 获取传递过来的参数 srcdim，之后再加载数据
                String srcdimEntityNumber = (String) formShowParameter.getCustomParam("srcdim");
                getModel().deleteEntryData("entryentity");
                if (!StringUtils.isEmpty(srcdimEntityNumber)) {
                    DynamicObjectCollection srcobjs = null;

                    // 设置实体的加载条件：传入的过滤条件，加上体系和维度
                    QFilter[] qfilters = new QFilter[]{};
                    // Here "filters" is optional; without it, only the model and dimension filter
                    // applies.
                    if(formShowParameter.getCustomParams().get("filters")!=null) {
                        qfilters = ObjectSerialUtil.deSerializedBytes(formShowParameter.getCustomParams().get("filters").toString());
                    }
                    List<QFilter> qFilterList = new ArrayList<>(Arrays.asList(qfilters));
                    // The model and dimension conditions are combined with AND into one filter and
                    // appended to the caller's filters; "dimensionid" must already be a Long for
                    // the cast.
                    QFilter qfilter = new QFilter("model", "=", LongUtil.toLong(formShowParameter.getCustomParam("KEY_MODEL_ID")));
                    qfilter.and(new QFilter("dimension", "=", (Long) formShowParameter.getCustomParam("dimensionid")));
                    qFilterList.add(qfilter);
                    // 重新加载数据
                    srcobjs = QueryServiceHelper.query(this.getClass().getName(), srcdimEntityNumber, "id, number, name",qFilterList.toArray(new QFilter[0]), "number", MAX_VALUE);
                    if (srcobjs != null) {
                        // On this path rows are appended through updateEntryRow instead of
                        // inserted one by one, so their cells are not disabled.
                        updateEntryRow(srcobjs);
                    }
                }
            }
            // The relation is cached for every non-empty parent class, whichever loading branch
            // ran.
            String relation = (String) formShowParameter.getCustomParam("relation");
            this.getPageCache().put(CACHE_RELATION, relation);
        }
    }

    /**
     * Preselects rows whose number is in the serialized "selectNumber" list and adds them to the
     * selected list. For example, with selectNumber [A, B, C] and only A and C present at rows 0
     * and 4, the array starts as length 3 and is trimmed to [0, 4].
     */
    private void initSelectStatus() {
        if (this.getView().getFormShowParameter().getCustomParams().get("selectNumber") != null) {
            List<String> selectNumber = ObjectSerialUtil.deSerializedBytes(this.getView().getFormShowParameter().getCustomParams().get("selectNumber").toString());
            DynamicObjectCollection dyc = this.getModel().getEntryEntity(ctl_entryentity);
            int[] select = new int[selectNumber.size()];
            List<ValueTextItem> listValue = new ArrayList<>(selectNumber.size());
            int index = 0;
            for(int i = 0; i < dyc.size(); i++) {
                if (selectNumber.contains(dyc.get(i).getString(ctl_number))) {
                    select[index] = i;
                    index++;
                    listValue.add(new ValueTextItem(dyc.get(i).getString(ctl_number), dyc.get(i).getString(ctl_name)));
                }
            }
            EntryGrid entry = this.getControl(ctl_entryentity);
            // 只选中实际匹配到的行
            entry.selectRows(Arrays.copyOf(select, index), -1);
            F7SelectedList fs = this.getControl(ctl_f7selectedlistap);
            fs.addItems(listValue);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeArg) {
        super.beforeDoOperation(beforeArg);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Preselection runs after binding so the grid rows loaded in afterCreateNewData already
        // exist.
        initSelectStatus();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Gives the form a clone of the original main entity type; a clone failure is rethrown
            // unchecked.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        F7SelectedList fs = this.getControl(ctl_f7selectedlistap);
        EntryGrid entryGrid = this.getControl(ctl_entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(ctl_entryentity);
        List<ValueTextItem> listValue = new ArrayList<>(selectRows.length);
        for(int i : selectRows) {
            listValue.add(new ValueTextItem(dyc.get(i).getString(ctl_number), dyc.get(i).getString(ctl_name)));
        }
        fs.addItems(listValue);
    }

    @Override
    public void search(SearchEnterEvent paramSearchEnterEvent) {
        String searchText = paramSearchEnterEvent.getText();
        QFilter searchQFilter = null;
        // 没有查询条件时不加过滤，显示全部
        if (searchText != null && searchText.trim().length() != 0) {
            searchText = searchText.trim();
            // For example, "100" matches members whose number or name contains "100".
            searchQFilter = new QFilter(ctl_number, "like", "%" + searchText + "%").or(ctl_name, "like", "%" + searchText + "%");
        }

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentClass = getView().getFormShowParameter().getCustomParam(PARENT_CLASS_NAME);
        if (!StringUtils.isEmpty(parentClass)) {
            if (parentClass.equals(DIM_MEMB_WELKIN_CLASS) || parentClass.equals(DIM_COMB_WELKIN_CLASS) || parentClass.equals(DEFAULT_CLASS)) {
                // 获取传递过来的参数 entitynumber，之后再加载数据
                String srcdimEntityNumber = (String) formShowParameter.getCustomParam("entitynumber");
                // Clears both the grid and the selected list, so earlier selections are dropped on
                // every search.
                getModel().deleteEntryData("entryentity");
                F7SelectedList fs = this.getControl(ctl_f7selectedlistap);
                fs.removeAllItems();
                if (!StringUtils.isEmpty(srcdimEntityNumber)) {
                    DynamicObjectCollection srcobjs = null;
                    Boolean includeGolbleMember = (Boolean) formShowParameter.getCustomParams().get("globle_mapping_member");
                    // The special member is re-inserted at row 0 as on first load; updateEntryRow
                    // then appends the queried rows after it.
                    if (includeGolbleMember != null && includeGolbleMember) {
                        String[] split = ((String) formShowParameter.getCustomParams().get("specialMem")).split("#");
                        getModel().insertEntryRow("entryentity", 0);
                        getModel().setValue("id", split[0], 0);
                        getModel().setValue("number", split[1], 0);
                        getModel().setValue("name", split[2], 0);
                        FieldEdit fieldname = (FieldEdit) this.getView().getControl("name");
                        fieldname.setEnable("name", false, 0);
                        FieldEdit fieldnumber = (FieldEdit) this.getView().getControl("number");
                        fieldnumber.setEnable("number", false, 0);
                    }
                    QFilter[] qfilter = null;
                    qfilter = ObjectSerialUtil.deSerializedBytes(formShowParameter.getCustomParams().get("filters").toString());
                    // The caller's filters and the search filter are gathered into one builder
                    // whose array is passed to the query.
                    QFBuilder qfBuilder = new QFBuilder();

                    for (int i = 0; i < qfilter.length; i++) {
                        qfBuilder.add(qfilter[i]);
                    }
                    qfBuilder.add(searchQFilter);
                    // 重新加载数据
                    srcobjs = QueryServiceHelper.query(this.getClass().getName(), srcdimEntityNumber, "id, number, name", qfBuilder.toArray(), "number", MAX_VALUE);
                    updateEntryRow(srcobjs);
                }
            } else if (parentClass.equals(DIM_WELKIN_CLASS)) {
                // 获取传递过来的参数 srcdim，之后再加载数据
                String srcdimEntityNumber = (String) formShowParameter.getCustomParam("srcdim");
                getModel().deleteEntryData("entryentity");
                if (!StringUtils.isEmpty(srcdimEntityNumber)) {
                    DynamicObjectCollection srcobjs = null;

                    // 设置实体的加载条件：传入的过滤条件、体系和维度，加上查询条件
                    QFilter[] qfilters = new QFilter[]{};
                    // As on first load, "filters" is optional for the dimension-mapping parent.
                    if(formShowParameter.getCustomParams().get("filters")!=null) {
                        qfilters = ObjectSerialUtil.deSerializedBytes(formShowParameter.getCustomParams().get("filters").toString());
                    }
                    List<QFilter> qFilterList = new ArrayList<>(Arrays.asList(qfilters));
                    QFilter qfilter = new QFilter("model", "=", LongUtil.toLong(formShowParameter.getCustomParam("KEY_MODEL_ID")));
                    qfilter.and(new QFilter("dimension", "=", (Long) formShowParameter.getCustomParam("dimensionid")));
                    // 重新加载数据
                    qFilterList.add(qfilter);
                    // The search filter goes after the model and dimension filter in the array
                    // passed to the query.
                    qFilterList.add(searchQFilter);
                    srcobjs = QueryServiceHelper.query(this.getClass().getName(), srcdimEntityNumber, "id, number, name", qFilterList.toArray(new QFilter[0]), "number", MAX_VALUE);
                    if (srcobjs != null) {
                        updateEntryRow(srcobjs);
                    }
                }
            }
        }
    }

    /**
     * Appends the queried rows directly to the data entity's entry collection, then refreshes the
     * model cache and the grid view so the new rows appear; null input changes nothing.
     */
    private void updateEntryRow(DynamicObjectCollection srcobjs) {
        if (srcobjs != null) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // 直接addNew 添加行实体数据
            for (int i = 0; i < srcobjs.size(); i++) {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set("id", srcobjs.get(i).get("id"));
                addNew.set("number", srcobjs.get(i).get("number"));
                addNew.set("name", srcobjs.get(i).get("name"));
            }
            // Without the cache update and the view refresh, rows added through addNew would not
            // show in the grid.
            this.getModel().updateCache();
            this.getView().updateView("entryentity");
        }
    }
}
