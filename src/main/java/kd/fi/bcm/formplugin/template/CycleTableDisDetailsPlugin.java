/*
 * Fills two views of cycle-table distributions: entryentity1 lists, for each distinct cycle table,
 * every organisation it reaches, and entryentity2 lists, for each organisation, every cycle table
 * that reaches it. The distribution record ids arrive as a JSON array in custom parameter "ids".
 * Each record's entity and range are expanded to organisation members, which are then queried by
 * id and ordered by longnumber. The temororgcombo value decides which of the two entries is
 * visible.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;

public class CycleTableDisDetailsPlugin extends AbstractFormPlugin{

    private final static String CYCLETABLE = "cycletable";
    private final static String COMBO = "temororgcombo";
    private final static String ENTRYENTITY_1 = "entryentity1";
    private final static String ENTRYENTITY_2 = "entryentity2";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object[] ids = SerializationUtils.fromJsonString(
                (String) this.getView().getFormShowParameter().getCustomParam("ids"), Object[].class);
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("modelid");
        String selectFields = "id, entity, range, cycletable, cycletable.number, cycletable.name, cycletable.belongtask";
        DynamicObjectCollection doc = querCollectionByParams("bcm_cycletabledisentity", ids, selectFields, "cycletable.number");

        // ctList keeps the distinct cycle table ids in first-seen order, which follows
        // cycletable.number, and ctIdStrList holds a one-entry map at the same index with the
        // number, name and task name; both are later read by index.
        List<Map<Long, String[]>> ctIdStrList = new ArrayList<>(16);
        List<Long> ctList = new ArrayList<>(16);
        Set<Long> set = new HashSet<>(16);
        for(DynamicObject d: doc){
            Long ctId = d.getLong(CYCLETABLE);
            if(set.add(ctId)){
                ctList.add(ctId);
                Map<Long, String[]> ctMap = new HashMap<>(16);
                ctMap.put(ctId, new String[]{d.getString("cycletable.number"), d.getString("cycletable.name"),
                                CycleTableTaskEnum.getName(d.getString("cycletable.belongtask"))});
                ctIdStrList.add(ctMap);
            }
        }
        Set<Long> allOrgSet = new HashSet<>(16);
        Map<Long, DynamicObjectCollection> dmap = new HashMap<>(ctList.size());
        for(int i = 0; i < ctList.size(); i++){
            Set<Long> orgSet = new HashSet<>(16);
            Long id = ctList.get(i);
            // Each cycle table scans all records, so its organisation set unites the ranges of
            // every record that distributes it, and the set drops duplicates between overlapping
            // ranges.
            for(DynamicObject dd : doc){
                if(id == dd.getLong(CYCLETABLE)){
                    orgSet.addAll(
                            QueryMemberDetailsHelper.queryMemberIdsByRange(
                                    "bcm_entitymembertree", dd.getLong("entity"), dd.getInt("range"), modelid, DetailTypeEnum.TEMPLATEDIS));
                }
            }
            selectFields = "id,number,name";
            QueryMemberDetailsHelper.change2BaseMember(orgSet);
            DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", orgSet.toArray(), selectFields, "longnumber");
            // dmap keeps each cycle table's queried organisations so that
            // setDetailsCollectionForOrg can match them without querying again.
            dmap.put(id, orgdoc);
            setEntryForCycleTable(ctIdStrList.get(i).get(id), orgdoc, "entryentity1", new String[]{"cycletablenumber1", "cycletablename1", "belongtask1"}, "entity1");
            allOrgSet.addAll(orgSet);
        }
        setDetailsCollectionForOrg(allOrgSet.toArray(), ctList, ctIdStrList, dmap);
        setEntityVisibleByCombo();
    }

    private DynamicObjectCollection querCollectionByParams(String entitytype, Object[] ids, String selectFields, String orderBys){
        QFilter filter;
        filter = new QFilter("id", "in", ids);
        // Only member-tree queries get the isexchangerate condition; distribution-record queries
        // filter by id alone.
        if("bcm_entitymembertree".equals(entitytype)){
            filter.and("isexchangerate", "=", '0');
        }
        return QueryServiceHelper.query(entitytype, selectFields, new QFilter[]{filter}, orderBys);

    }

    private void setDetailsCollectionForOrg(Object[] ids, List<Long> tlist, List<Map<Long, String[]>> ctIdStrList ,Map<Long, DynamicObjectCollection> dmap) {
        String selectFields = "id,number,name";
        String orderBys = "longnumber";
        // Example: if cycle table T1 reaches organisations A and B and T2 reaches only B, A gets
        // one entryentity2 row for T1 and B gets two rows, T1 then T2; rows follow organisation
        // longnumber first, then ctList order.
        DynamicObjectCollection orgdoc = querCollectionByParams("bcm_entitymembertree", ids, selectFields, orderBys);
        List<String[]> temlist = new ArrayList<>(16);
        for(DynamicObject all : orgdoc){
            for(int i = 0; i < tlist.size(); i++){
                Long tid = tlist.get(i);
                for(DynamicObject dd : dmap.get(tid)){
                    if(all.getLong("id") == dd.getLong("id")){
                        temlist.add(ctIdStrList.get(i).get(tid));
                        // A match stops the scan of that cycle table's organisations, so each
                        // cycle table adds at most one row per organisation.
                        break;
                    }
                }
            }
            for(String[] ss : temlist){
                setEntryForOrg(all.getString("name"), ss);
            }
            // temlist is reused for every organisation and must be cleared so rows are not carried
            // over to the next one.
            temlist.clear();
        }
    }

    private void setEntryForCycleTable(String[] ctInfo, DynamicObjectCollection doc, String entry, String[] ctcol, String orgcol){
        IDataModel model = this.getModel();
        for(DynamicObject dd: doc){
            int index = model.createNewEntryRow(entry);
            // ctcol and ctInfo are paired by index as number, name, then task name, so both must
            // hold at least three items.
            for(int i = 0; i < 3; i++){
                model.setValue(ctcol[i], ctInfo[i], index);
                model.setValue(orgcol, dd.get("name"), index);
            }
        }
    }

    private void setEntryForOrg(String oname, String[] temp){
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow(ENTRYENTITY_2);
        model.setValue("cycletablenumber2", temp[0], index);
        model.setValue("cycletablename2", temp[1], index);
        model.setValue("belongtask2", temp[2], index);
        model.setValue("entity2", oname, index);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch(key) {
            case COMBO:
                setEntityVisibleByCombo();
                break;
            default:
                break;
        }
    }

    private void setEntityVisibleByCombo(){
        String value = String.valueOf(this.getModel().getValue(COMBO));
        // Only "1" shows entryentity1; any other value, including an unset combo that
        // String.valueOf turns into "null", shows entryentity2.
        if("1".equals(value)){
            this.getView().setVisible(false, new String[]{ENTRYENTITY_2});
            this.getView().setVisible(true, new String[]{ENTRYENTITY_1});
        }else {
            this.getView().setVisible(false, new String[]{ENTRYENTITY_1});
            this.getView().setVisible(true, new String[]{ENTRYENTITY_2});
        }
    }

}
