/*
 * Lets the user pick users and user groups through two picker fields, collects the picks as rows
 * of the "userentry" grid, and hands the selected rows back to the calling form. The toolbar items
 * simulate a click on a picker; beforeF7Select attaches a close callback keyed by the field name;
 * closedCallBack then appends the returned records, tagged "bos_user" or "bos_usergroup" in
 * "etype", skipping records already in the grid, and keeps them selected. On "btnok" the selected
 * rows are grouped by "etype" into an id map and a localized-name map, returned to the parent as a
 * Pair, and the view closes.
 */
package kd.fi.bcm.formplugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.perm.AbstractMemberPermEditPlugin;

public class DocumentUserPlugin extends AbstractMemberPermEditPlugin implements BeforeF7SelectListener {
    /**
     * Key of the entry grid that every grid read, write and selection in this plugin goes through.
     */
    public static final String USERENTRY_ID = "userentry";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListener();
    }
    private void addListener(){
        this.addClickListeners("btnok");
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit user=(BasedataEdit)getControl("baseuser");
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup=(BasedataEdit)getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);
        EntryGrid usereg=(EntryGrid)getControl(USERENTRY_ID);
        usereg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
            }
        });
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Only the two picker fields get a callback; the field name becomes the action id so
        // closedCallBack can tell which picker closed.
        if ("baseuser".equals(evt.getProperty().getName())|| "baseusergroup".equals(evt.getProperty().getName())){
            CloseCallBack callBack = new CloseCallBack(this, evt.getProperty().getName());
            evt.getFormShowParameter().setCloseCallBack(callBack);
            evt.getFormShowParameter().setHasRight(true);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Action ids other than the two picker keys fall through untouched and are left to the
        // superclass handling.
        switch (actionId){
            case "baseuser":
                // The second argument is written into each new row's "etype" and later becomes the
                // grouping key of the maps returned by "btnok".
                setData2UserEntry((ListSelectedRowCollection)evt.getReturnData(),"bos_user");        ;
                break;
            case "baseusergroup":
                setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(),"bos_usergroup");
                break;
        }
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Only rows currently selected in the grid are returned, not every row in the entry.
            List<DynamicObject> userList=getEntrySelectedAndResultList(USERENTRY_ID);
            // Example: selected rows (bos_user,1), (bos_usergroup,5), (bos_user,2) give
            // {bos_user=[1,2], bos_usergroup=[5]}; the name map below walks the same list, so its
            // lists line up with these id lists.
            Map<String, List<Long>> type2ids = userList.stream().collect(
                    Collectors.groupingBy(e -> e.getString("etype"), Collectors.mapping(e -> e.getLong("eusers_id"), Collectors.toList()))
            );
            // Each selected row needs a non-null "eusers" reference here, otherwise reading its
            // name throws a NullPointerException.
            Map<String, List<String>> type2Names = userList.stream().collect(
                    Collectors.groupingBy(e -> e.getString("etype"), Collectors.mapping(e -> e.getDynamicObject("eusers").getLocaleString("name").getLocaleValue(), Collectors.toList()))
            );
            // The parent receives the id map as the first element and the name map as the second.
            Pair<Map<String, List<Long>>, Map<String, List<String>>> pair=new Pair<>(type2ids,type2Names);
            getView().returnDataToParent(pair);
            getView().close();
        }
    }
    private List<DynamicObject> getEntrySelectedAndResultList(String entityid){
        int[] rows = getEnterySelectRows(entityid);
        List<DynamicObject> list=new ArrayList<>();
        for (int row : rows) {
            DynamicObject dd = getModel().getEntryRowEntity(entityid, row);
            // Rows the model cannot resolve are skipped rather than added as null.
            if (dd==null){
                continue;
            }
            list.add(dd);
        }
        return list;
    }
    private void setData2UserEntry(ListSelectedRowCollection returnData,String baseType){
        // A null result, such as a picker closed without a choice, leaves the grid unchanged.
        if (returnData==null){
            return;
        }
        EntryGrid eg=(EntryGrid)getControl("userentry");
        // The selection is captured before rows are added so it can be merged with the new rows
        // afterwards.
        int[] rowsIndex=eg.getSelectRows();
        Set<Integer> listRows=new HashSet<>();
        // Keys of records already in the grid; a returned record whose key is in this list gets no
        // new row, so picking it again adds no duplicate.
        ArrayList<Object> oids=getOldDisIds();
        returnData.forEach(p -> {
            if (!oids.contains(p.getPrimaryKeyValue()) ){
                // Each new row gets the type, the base-data reference and the number field, the
                // last two from the same primary key.
                int rowIndex=getModel().createNewEntryRow(USERENTRY_ID);
                getModel().setValue("etype",baseType,rowIndex);
                getModel().setValue("eusers", p.getPrimaryKeyValue(),rowIndex);
                getModel().setValue("eusersnumber", p.getPrimaryKeyValue(),rowIndex);
                listRows.add(rowIndex);
            }
        });
        setDefaultSelectRows(eg,listRows,rowsIndex);
    }
    /**
     * Merges the newly added rows with the previously selected ones; the Set drops overlaps, e.g.
     * old selection {0,2} plus new rows {2,3} selects 0, 2 and 3.
     */
    private void setDefaultSelectRows(EntryGrid eg,Set<Integer> listRows,int[] rows){
        for (int row : rows) {
            listRows.add(row);
        }
        // Nothing selected before and nothing added means the grid selection is left as it is.
        if (listRows.size() == 0) {
            return;
        }
        rows = new int[listRows.size()];
        int index = 0;
        for (Integer row : listRows) {
            rows[index++] = row;
        }
        // The first element in the set's iteration order becomes the focused row.
        eg.selectRows( rows, rows[0]);
    }
    private  ArrayList<Object> getOldDisIds(){
        ArrayList<Object> ids = new ArrayList<>();
        getModel().getEntryEntity(USERENTRY_ID).forEach(p->{
            // Rows without a user or group reference contribute no key.
            if (p.getDynamicObject("eusers")!=null){
                ids.add(p.getDynamicObject("eusers").getPkValue());
            }
        });
        return ids;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String key = evt.getItemKey();
        switch (key) {
            // Both add items open the pickers by simulated click, so the result flows back through
            // beforeF7Select and closedCallBack.
            case "addusergroup":
                final MulBasedataEdit userGroup = (MulBasedataEdit) this.getControl("baseusergroup");
                userGroup.click();;
                break;
            case "adduser":
                final MulBasedataEdit user = (MulBasedataEdit) this.getControl("baseuser");
                user.click();
                break;
            case "deluser":
                deleteEntryRow(USERENTRY_ID);
                break;
        }
    }
    private void deleteEntryRow(String entryId) {
        int[] rows = getEnterySelectRows(entryId);
        // With no selected rows nothing is deleted and a tip is shown instead.
        if (rows.length > 0) {
            this.getModel().deleteEntryRows(entryId, rows);
        } else {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择操作数据行。", "MemberPermEditPlugin_2", "fi-bcm-formplugin",
                                    new Object[0]));
        }
    }
    private int[] getEnterySelectRows(String entityid){
        EntryGrid eg = (EntryGrid) getControl(entityid);
        return eg.getSelectRows();
    }
}
