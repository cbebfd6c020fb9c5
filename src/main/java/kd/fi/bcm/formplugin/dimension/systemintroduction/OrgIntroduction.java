/*
 * Keeps the names and short names of entity dimension members in step with the platform's
 * organisation data, matching the two solely by member number. Members are loaded from
 * bcm_entitymembertree. getSystemBasisInfo builds a number-keyed map of the platform's name and
 * simplename for them. compareAndUpdate compares that map with each member, rewrites the changed
 * members and their name history, saves them and copies the new name to intercompany and
 * my-company members of the same model. compareAndUpdate looks up every member's number in the
 * map, so it expects the map that getSystemBasisInfo produced for the same members.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;

/**
 * 维度成员信息同步
 *
 */
public  class OrgIntroduction extends AbstractIntroduction {

    /**
     * Besides the member's own fields, this also loads the namechangerds history entries, which
     * compareAndUpdate edits and saves back together with the member.
     */
    protected String syncField = "id,name,number,simplename,storagetype,namechangerds.seq,namechangerds.namerds,namechangerds.simplenamerds,namechangerds.nameeffdate,namechangerds.nameexpdate,namechangerds.namemodifier,namechangerds.namemodifytime";

    public OrgIntroduction(long modelId, long dimId) {
        super(modelId, dimId);
    }

    @Override
    DynamicObject[] getNeedDimensionMembers() {
        // The load is restricted by the filters from getSystemTypeOfBcmTreeMember, and the result
        // is the member array later passed to getSystemBasisInfo and compareAndUpdate.
        String entityName = "bcm_entitymembertree";
        return BusinessDataServiceHelper.load(entityName, syncField, getSystemTypeOfBcmTreeMember().toArray());
    }


    /**
     * 集团通过number和平台的number做关联
     * @param dys
     * @return
     */
    @Override
    public Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys){
        //获取到需要同步的bcm维度的主基础信息的number
        Set<String> bcmNumber = Arrays.stream(dys).map(x -> x.getString("number")).collect(Collectors.toSet());
        //调用基础平台的接口拿到number和 其对应的 名称，简称
        QFilter orgNumber = new QFilter("org.number", "in", bcmNumber);
        // Names come from the organisation view, filtered on the nested org.number, while short
        // names come from a separate organisation query filtered on number, so the two lookups can
        // find different subsets of the members.
        QFilter orgSimpleFilter = new QFilter("number", "in", bcmNumber);
        List<Map<String, String>> orgName = OrgViewServiceHelper.getOrgViewByFilter(orgNumber.toArray());
        List<Map<String, String>> orgSimpleName = QueryDimensionServiceHelper.getOrgByFilter(orgSimpleFilter.toArray());
        //创建对应的number和在list中索引
        Map<String, Integer> number2NameInfoIndex = getNumberIndex(orgName);
        Map<String, Integer> number2SimpleNameInfoIndex = getNumberIndex(orgSimpleName);
        //把结果存在编号和基础信息的map
        Map<String, Map<String, String>> routeNumber = new HashMap<>(16);
        //遍历成员
        for (String number : bcmNumber) {
            //获取名称的信息
            String nameFromPlatForm = "";
            // A number that the platform does not return keeps an empty string, and
            // propertyIsChanged treats an empty name as no change, so such a member is left alone.
            Integer nameIndex = number2NameInfoIndex.get(number);
            if (nameIndex != null) {
                nameFromPlatForm = orgName.get(nameIndex).get("name");
            }
            //获取简称的信息
            String sNameFromPlatForm = "";
            Integer sNameIndex = number2SimpleNameInfoIndex.get(number);
            if (sNameIndex != null) {
                sNameFromPlatForm = orgSimpleName.get(sNameIndex).get("simplename");
            }
            //添加到总的map中
            Map<String,String> infoOfSingleMem = new HashMap<>(8);
            infoOfSingleMem.put("name",nameFromPlatForm);
            infoOfSingleMem.put("simplename",sNameFromPlatForm);
            // Every distinct member number gets an entry even when neither lookup found it; for
            // example, numbers {A, B} with only A known give A with the platform values and B with
            // two empty strings.
            routeNumber.put(number,infoOfSingleMem);
        }
        return routeNumber;
    }

    /**
     * 从集团的list中获取到number和对应的索引
     * @param orgInfoList
     * @return
     */
    private Map<String, Integer> getNumberIndex(List<Map<String, String>> orgInfoList) {
        Map<String, Integer> ans = new HashMap<>(16);
        int i = 0;
        for (Map<String, String> orgInfo : orgInfoList) {
            // If the same number appears more than once, the later position overwrites the earlier
            // one, so for [A, B, A] the map holds A → 2 and B → 1.
            String number = orgInfo.get("number");
            ans.put(number, i);
            i ++;
        }
        return ans;
    }

    /**
     * 同步更新
     * @param dys
     * @param routeNumber
     * @return
     */
    @Override
    public int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber) {

        // now serves as the effective date of a new history record and as the cutoff for the skip
        // check below.
        Date now = TimeServiceHelper.now();
        //前一天，作为旧记录的失效日期
        Calendar calendar = Calendar.getInstance();
        // Yesterday's date by the local calendar becomes the expiry date of the superseded history
        // record, so the old and new records do not overlap.
        calendar.add(Calendar.DAY_OF_MONTH,-1);
        //用于更新的成员列表
        List<DynamicObject> toUpdate = new ArrayList<>(dys.length);
        //需要记录日志的成员信息
        Map<Long,String> nameMap = new HashMap<>(16);

        //遍历成员
        for (DynamicObject dynamicObject : dys) {

            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            // Only a differing, non-empty platform name triggers an update; a change to the short
            // name alone does not.
            if(!propertyIsChanged(routeNumber, number, name)) continue;

            DynamicObjectCollection namechangerds = dynamicObject.getDynamicObjectCollection("namechangerds");
            //最后一条记录的生效日期
            Date nameexpDate = namechangerds.get(namechangerds.size() - 1).getDate("nameeffdate");
            String newName = routeNumber.get(number).get("name");
            String newSName = routeNumber.get(number).get("simplename");

            // Members whose latest name record takes effect after now are skipped entirely: they
            // are not changed, logged or saved.
            if (nameexpDate.compareTo(now) <= 0){
                // The log text is the old and new name joined by an underscore, e.g. North and
                // North Region give North_North Region.
                nameMap.put(dynamicObject.getLong("id"),name + "_" +newName);
                //更新属性
                dynamicObject.set("name",newName);
                dynamicObject.set("simplename",newSName);

                SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
                String stringNowDate = df.format(now);
                String stringNameexpDate = df.format(nameexpDate);
                // Dates are compared as yyyy-MM-dd text, so two changes on the same calendar day
                // edit one record instead of adding a second record for that day.
                if(stringNameexpDate.equals(stringNowDate)){
                    //生效时间和当前是同一天
                    DynamicObject lastNameRecord = namechangerds.get(namechangerds.size() - 1);
                    lastNameRecord.set("namerds",newName);
                    lastNameRecord.set("simplenamerds",newSName);
                    lastNameRecord.set("namemodifier",RequestContext.get().getCurrUserId());
                    lastNameRecord.set("namemodifytime",now);
                }else{
                    //添加历史记录
                    DynamicObject newNameRecord = namechangerds.addNew();
                    newNameRecord.set("namerds",newName);
                    newNameRecord.set("simplenamerds",newSName);
                    newNameRecord.set("nameeffdate",now);
                    newNameRecord.set("namemodifier",RequestContext.get().getCurrUserId());
                    newNameRecord.set("namemodifytime",now);
                    // seq is read after addNew, so with 3 existing records the new one gets 4, one
                    // past the previous last.
                    newNameRecord.set("seq",namechangerds.size());
                    //修改原来的记录
                    DynamicObject previousNameRecord = namechangerds.get(namechangerds.size() - 2);
                    previousNameRecord.set("nameexpdate",calendar.getTime());
                    previousNameRecord.set("namemodifier",RequestContext.get().getCurrUserId());
                    previousNameRecord.set("namemodifytime",now);
                }

                toUpdate.add(dynamicObject);
            }
        }

        if(toUpdate.size() > 0){
            SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]));

            //生成日志更新日志
            List<DynamicObject> logs = SaveDimMemberHelper.generateDimIntroduceSynchroLog("bcm_entitymembertree", nameMap.keySet(), nameMap, Long.parseLong(RequestContext.get().getUserId()));
            SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);

            //同步更新内部交易组织和我的公司中成员信息
            List<DynamicObject> icUpdate = new ArrayList<>(toUpdate.size());
            List<DynamicObject> myOrgUpdate = new ArrayList<>(toUpdate.size());
            // Copies only the new name, not the short name, to members with the same number in
            // this model's intercompany and my-company trees, using two single-row loads per
            // updated member.
            QFilter filter1 = new QFilter("model.id","=", modelId);
            for (DynamicObject entity : toUpdate) {
                QFilter filter2 = new QFilter("number","=",entity.getString("number"));
                DynamicObject icEntity = BusinessDataServiceHelper.loadSingle("bcm_icmembertree","id,name,number,modifier,modifytime",new QFilter[]{filter1, filter2});
                if(icEntity != null){
                    icEntity.set("name",entity.getString("name"));
                    icEntity.set("modifier", RequestContext.get().getCurrUserId());
                    icEntity.set("modifytime",TimeServiceHelper.now());
                    icUpdate.add(icEntity);
                }
                DynamicObject myOrgEntity = BusinessDataServiceHelper.loadSingle("bcm_mycompanymembertree","id,name,number,modifier,modifytime",new QFilter[]{filter1, filter2});
                if(myOrgEntity != null){
                    myOrgEntity.set("name",entity.getString("name"));
                    myOrgEntity.set("modifier", RequestContext.get().getCurrUserId());
                    myOrgEntity.set("modifytime",TimeServiceHelper.now());
                    myOrgUpdate.add(myOrgEntity);
                }
            }
            if (icUpdate.size() > 0){
                SaveServiceHelper.save(icUpdate.toArray(new DynamicObject[0]));
            }

            if (myOrgUpdate.size() > 0){
                SaveServiceHelper.save(myOrgUpdate.toArray(new DynamicObject[0]));
            }
            //同步共享节点
            syncShareNode("bcm_entitymembertree",toUpdate);
        }
        // Returns the number of members actually changed, which is zero when none were.
        return toUpdate.size();
    }

    /**
     * 判断成员属性有无更改
     * @param routeNumber
     * @param number
     * @param name
     * @return
     */
    private boolean propertyIsChanged(Map<String, Map<String, String>> routeNumber, String number, String name) {
        // Relies on routeNumber holding an entry for number, as getSystemBasisInfo provides for
        // every loaded member.
        Map<String, String> infos = routeNumber.get(number);
        String sourceName = infos.get("name");
        // Example: current name North with platform name North Region gives true, while a platform
        // name that is empty or equal to North gives false.
        if(StringUtils.isNotEmpty(sourceName) && !sourceName.equals(name)){
            return true;
        }
        return false;
    }

}
