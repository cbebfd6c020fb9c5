/*
 * Backs a pop-up that lists members of an entity named by the calling form and lets the user pick
 * one or more of them, returning the picks as SrcDimCommonModel objects. afterCreateNewData fills
 * the grid from a query, and afterBindData then restores any earlier picks from the selectNumber
 * parameter. Row clicks copy the selected rows into the side F7SelectedList, and removing an item
 * there deselects the matching grid row. A search replaces the grid rows and clears that list.
 * Loading, searching and the single-pick rule apply only when parentClassName equals
 * DEFAULT_CLASS.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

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
import kd.bos.form.field.FieldEdit;
import kd.bos.list.F7SelectedList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description : 添加成员f7 选择界面，可以选择多个
 */
public class DIDimMemberMulSelectF7 extends AbstractBaseFormPlugin implements RowClickEventListener,
        SearchEnterListener {

    private static final String btn_confirm = "btn_confirm";
    private static final String btn_cancel = "btn_cancel";
    private static final String ctl_entryentity = "entryentity";
    private static final String ctl_f7selectedlistap = "f7selectedlistap";
    private static final String ctl_id = "id";
    private static final String ctl_name = "name";
    private static final String ctl_number = "number";
    /**
     * Custom-parameter key for the caller's class marker; afterCreateNewData, search and the
     * confirm check all compare its value with DEFAULT_CLASS.
     */
    private static final String PARENT_CLASS_NAME = "parentClassName";
    /**
     * Public so that callers can pass this exact value under parentClassName to turn on loading,
     * searching and the single-pick rule.
     */
    public final static String DEFAULT_CLASS = "default_class";


    /**
     * Row cap for both the initial load and every search query, so the grid never shows more than
     * 1000 members at a time.
     */
    private static final int MAX_VALUE = 1000;


    @Override
    public void initialize() {
        super.initialize();
    }


    /**
     * Wires the buttons, grid row clicks, the selected-list remove and remove-all events, and the
     * search box's Enter key; the remove listener below reads dyc, which is fetched here when the
     * listeners are registered.
     */
    @Override
    public void registerListener(EventObject eventObj) {
        super.registerListener(eventObj);

        addClickListeners(btn_confirm, btn_cancel);
        addClickListeners(ctl_entryentity);
        //绑定行点击事件
        EntryGrid entry = this.getView().getControl(ctl_entryentity);
        entry.addRowClickListener(this);
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(ctl_entryentity);
        F7SelectedList fs = (F7SelectedList) this.getControl(ctl_f7selectedlistap);
        //注册移除值事件
        fs.addF7SelectedListRemoveListener(event -> {
            String number = event.getParam().toString();
            int[] newRows = new int[entry.getSelectRows().length];
            int i = 0;
            for (int select : entry.getSelectRows()) {
                if (!dyc.get(select).getString("number").equals(number)) {
                    newRows[i] = select;
                    i++;
                }
            }
            // Trimming with copyOf keeps the unfilled zero slots at the end of newRows from
            // selecting row 0.
            entry.selectRows(Arrays.copyOf(newRows, i), -1);
        });
        //注册清除所有值事件
        fs.addF7SelectedListRemoveAllListener(event -> {
            // Removing every item from the list clears the grid's selection state, which keeps the
            // two controls matched.
            entry.clearEntryState();
        });
        //搜索框注册事件
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case btn_confirm:
                //返回所选成员集合
                EntryGrid entry = (EntryGrid) this.getControl(ctl_entryentity);
                int[] rows = entry.getSelectRows();
                if (rows.length > 0) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    String parentClass = (String) formShowParameter.getCustomParam(PARENT_CLASS_NAME);
                    List<SrcDimCommonModel> selectdimList = new ArrayList<>(rows.length);
                    String isMulti=(String) formShowParameter.getCustomParam("ismulti");
                    // Single-pick rule: when the caller is DEFAULT_CLASS and ismulti is missing or
                    // is anything other than "true" (Boolean.parseBoolean gives false for null),
                    // exactly one row must be selected.
                    if(parentClass.equals(DEFAULT_CLASS)&&!Boolean.parseBoolean(isMulti)){
                        if(rows.length!=1){
                            this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u5141\u8bb8\u9009\u62e9 1 \u6761\u8bb0\u5f55\u3002",
                                    "DimMemberMulSelectF7_1",
                                    "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                    }

                    // Builds one model per selected row, in the order of getSelectRows, from that
                    // row's id, number and name values converted with toString.
                    for (int i = 0; i < rows.length; i++) {
                        SrcDimCommonModel srcdim = new SrcDimCommonModel();
                        srcdim.setId(this.getModel().getValue(ctl_id, rows[i]).toString());
                        srcdim.setNumber(this.getModel().getValue(ctl_number, rows[i]).toString());
                        srcdim.setName(this.getModel().getValue(ctl_name, rows[i]).toString());
                        selectdimList.add(srcdim);
                    }
                    // Hands the list to the parent form and then closes; the break is reached only
                    // on this path, because the branch for no rows returns after showing its tip.
                    this.getView().returnDataToParent(selectdimList);
                    this.getView().close();
                    break;
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u9009\u62e9\u6210\u5458\uff0c\u8bf7\u9009\u62e9\u6210\u5458\u540e\u91cd\u8bd5\u3002",
                            "DimMemberMulSelectF7_7",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            case btn_cancel:
                this.getView().close();
                break;
            default:
                break;
        }
    }

    //加载数据
    @Override
    public void afterCreateNewData(EventObject eventObj) {
        super.afterCreateNewData(eventObj);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentClass = (String) formShowParameter.getCustomParam(PARENT_CLASS_NAME);
        if (StringUtils.isEmpty(parentClass)) {
            return;
        }
        if (parentClass.equals(DEFAULT_CLASS)) {
            String srcdimEntityNumber = (String) formShowParameter.getCustomParam("entitynumber");
            //先删除原有分录
            this.getModel().deleteEntryData(ctl_entryentity);
            if (StringUtils.isEmpty(srcdimEntityNumber)) {
                return;
            }
            int index = 0;
            QFilter[] qfilter = null;
            // The filters custom parameter must be present here: its string form is deserialized
            // into the QFilter array used as the query condition.
            qfilter = (QFilter[]) ObjectSerialUtil.deSerializedBytes(formShowParameter.getCustomParams().get("filters").toString());
            DynamicObjectCollection srcobjs = QueryServiceHelper.query(this.getClass().getName(), srcdimEntityNumber,
                    "id, number, name", qfilter, "number ASC", MAX_VALUE);
            if (srcobjs != null) {
                for (int i = 0; i < srcobjs.size(); i++) {
                    // Each result is inserted at the running index, so the rows keep the query's
                    // ascending number order.
                    this.getModel().insertEntryRow(ctl_entryentity, index);
                    this.getModel().setValue(ctl_id, srcobjs.get(i).get(ctl_id), index);
                    this.getModel().setValue(ctl_number, srcobjs.get(i).get(ctl_number), index);
                    this.getModel().setValue(ctl_name, srcobjs.get(i).get(ctl_name), index);
                    // Name and number cells are disabled row by row, so members can be selected
                    // but not edited.
                    FieldEdit fieldname = this.getView().getControl("name");
                    fieldname.setEnable(ctl_name, false, index);
                    FieldEdit fieldnumber = this.getView().getControl("number");
                    fieldnumber.setEnable("number", false, index);
                    index++;
                }
            }
        }
    }

    /**
     * 初始化已经选择的数据
     */
    private void initSelectStatus(){
        if(this.getView().getFormShowParameter().getCustomParams().get("selectNumber")!=null){
            List<String> selectNumber =(List<String>)ObjectSerialUtil.deSerializedBytes(this.getView().getFormShowParameter().getCustomParams().get("selectNumber").toString());
            DynamicObjectCollection dyc=this.getModel().getEntryEntity(ctl_entryentity);
            int[] select = new int[selectNumber.size()];
            List<ValueTextItem> listValue=new ArrayList<>(selectNumber.size());
            int index=0;
            for (int i=0;i<dyc.size();i++){
                if(selectNumber.contains(dyc.get(i).getString("number"))){
                    select[index] = i;
                    index++;
                    listValue.add(new ValueTextItem(dyc.get(i).getString("number"), dyc.get(i).getString("name")));
                }
            }
            EntryGrid entry = (EntryGrid) this.getView().getControl(ctl_entryentity);
            entry.selectRows(Arrays.copyOf(select, index),-1);
            F7SelectedList fs=(F7SelectedList)this.getControl(ctl_f7selectedlistap);
            fs.addItems(listValue);
        }
    }



    /**
     * 设置数据包之后，将之前选中情况设置成选中状态
     * @param eventObj
     */
    @Override
    public void afterBindData(EventObject eventObj){
        super.afterBindData(eventObj);
        // This runs after binding so that the rows inserted in afterCreateNewData exist before
        // their selection is restored.
        initSelectStatus();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        try {
            args.setNewEntityType((MainEntityType) args.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        F7SelectedList fs=(F7SelectedList)this.getControl(ctl_f7selectedlistap);
        EntryGrid entryGrid = (EntryGrid) this.getControl(ctl_entryentity);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection dyc = this.getModel().getEntryEntity(ctl_entryentity);
        List<ValueTextItem> listValue = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            listValue.add(new ValueTextItem(dyc.get(selectRows[i]).getString("number"), dyc.get(selectRows[i]).getString("name")));
        }
        fs.addItems(listValue);
    }

    /**
     * 根据输入值匹配
     * @param searchEvent
     */
    @Override
    public void search(SearchEnterEvent searchEvent) {
        String searchText = searchEvent.getText();
        QFilter searchQFilter = null;
        if (searchText == null || searchText.trim().length() == 0) {
            searchQFilter = null;
        } else {
            searchText = searchText.trim();
            searchQFilter =  new QFilter("number", "like", "%" + searchText + "%").
                    or("name", "like", "%" + searchText + "%");
        }
        //从父页面中获取维度值，并过滤条件加上
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentClass = (String) this.getView().getFormShowParameter().getCustomParam(PARENT_CLASS_NAME);
        if(StringUtils.isEmpty(parentClass)){
            return;
        }
        if(parentClass.equals(DEFAULT_CLASS)){
            String srcdimEntityNumber = (String) formShowParameter.getCustomParam("entitynumber");
            QFilter[] qfilter = null;
            //先删除原有分录
            this.getModel().deleteEntryData(ctl_entryentity);
            //清空f7列表
            F7SelectedList fs = (F7SelectedList) this.getControl(ctl_f7selectedlistap);
            // The side list is emptied together with the rows, because earlier picks referred to
            // rows that are now gone.
            fs.removeAllItems();
            if(StringUtils.isEmpty(srcdimEntityNumber)){
                return;
            }
            DynamicObjectCollection srcobjs = null;
            // As in afterCreateNewData, the filters parameter must be present; each of its
            // QFilters is added to the builder before the search condition.
            qfilter = (QFilter[]) ObjectSerialUtil.deSerializedBytes(formShowParameter.getCustomParams().get("filters").toString());
            QFBuilder qfBuilder=new QFBuilder();
            for(int i=0;i<qfilter.length;i++){
                qfBuilder.add(qfilter[i]);
            }
            qfBuilder.add(searchQFilter);
            srcobjs = QueryServiceHelper.query(this.getClass().getName(), srcdimEntityNumber,
                    "id, number, name", qfBuilder.toArray(), "number", MAX_VALUE);
            updateEntryRow(srcobjs);
        }

    }

    /***
     * 根据查询更新分录
     * @param srcobjs
     */
    private void updateEntryRow(DynamicObjectCollection srcobjs){
        if (srcobjs != null) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(ctl_entryentity);
            for (int i = 0; i < srcobjs.size(); i++) {
                DynamicObject addNew = dynamicObjectCollection.addNew();
                addNew.set(ctl_id, srcobjs.get(i).get(ctl_id));
                addNew.set(ctl_number, srcobjs.get(i).get(ctl_number));
                addNew.set(ctl_name, srcobjs.get(i).get(ctl_name));
            }
            this.getModel().updateCache();
            this.getView().updateView(ctl_entryentity);
        }
    }
}
