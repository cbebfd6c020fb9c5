/*
 * Turns flat lists of member records, each usually carrying an id, a parent id and a dseq order,
 * into the rows of the tree entry grid "treeentryentity" on a form model. Most fill methods first
 * index members by parent id into ordered child containers (a TreeSet sorted by getSeqComparator,
 * or a TreeMap keyed by a de-duplicated dseq). They then create a block of entry rows and walk
 * depth-first from the root or roots, writing each member into the next row with id and pid
 * linking it to its parent row. Rows are addressed by index, so the row count has to exist before
 * the recursive writers run. The insert methods add rows below an existing row and may push them
 * to the client view, and focus computes the ancestor rows of a given row.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.SearchHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;

/**
 * Holds only static helpers; the only non-constant static field is noIntroduceInvType, which
 * isContainsNumber reads when the change-type variant of fillTreeEntryEntityUserSeq filters change
 * types.
 */
public class TreeEntryEntityUtil {

    /**
     * Entry key of the tree grid; every row these helpers create, read or insert belongs to this
     * entry.
     */
    public static final String treeentryentity = "treeentryentity";
    public static final String NAME = "name";
    /**
     * Refers to the same list object as the plugin's field, so numbers added to that list are also
     * seen by isContainsNumber.
     */
    public static List<String> noIntroduceInvType = InvrelationSearchSetPlugin.noIntroduceInvType;

    /**
     * Passes 0 as the root's parent id, so the root becomes the first member whose parent is 0.
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,
                                                  List<String> propertyList, boolean checkIsLeaf) {
        fillTreeEntryEntityUserSeq(model,memberColls,propertyList,checkIsLeaf,0L);
    }


    /**
     * The root is the first member whose parent equals parentid. Every other member is grouped
     * under its parent id in dseq/id order, and a member whose parent is not in the collection is
     * hung under the root. The root fills row 0 with pid 0, and expandNextLevel writes its
     * descendants from row 1 on in depth-first order. parentid is unboxed in the comparisons, so
     * it must not be null.
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,
                                                  List<String> propertyList, boolean checkIsLeaf,Long parentid) {
        // Called only for its side effect; the returned entity is discarded.
        model.getDataEntity(true);
        DynamicObject root = null;
        List<Long> allMembIds = new ArrayList<>();

        if (memberColls != null && memberColls.size() > 0) {
            // One row per member is created up front because the recursive writers address rows by
            // index; rows the walk never reaches keep their default values.
            model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
            String parentKey = "parent";
            // The last member decides how the parent is read: a Long value means a plain id
            // column, and anything else, such as a referenced object, is read through "parent.id".
            // One form is expected for every member of the collection.
            if(!(memberColls.get(memberColls.size()-1).get("parent") instanceof  Long )){
                parentKey="parent.id";
            }
            for (DynamicObject memb : memberColls) {
                if (root == null && memb.getLong(parentKey) == parentid) {
                    root = memb;
                }
                allMembIds.add(memb.getLong("id"));
            }
            // Each child set is sorted by getSeqComparator, so siblings are written by dseq and
            // then by id.
            Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<Long, TreeSet<DynamicObject>>();
            if (root != null) {
                Comparator<DynamicObject> comparator = getSeqComparator();
                for (int i = 0; i < memberColls.size(); i++) {
                    DynamicObject memberObject = memberColls.get(i);
                    long parent = memberObject.getLong(parentKey);
                    // Members whose parent is parentid itself are left out of the child map, so
                    // only the chosen root among them is shown. Example: root 1 is loaded but
                    // member 5 has parent 99, which is not in the collection, so member 5 is filed
                    // under 1.
                    if (parent != parentid) {
                        if (!allMembIds.contains(parent)) {
                            parent = root.getLong("id");
                        }
                        TreeSet<DynamicObject> treeSet = searchChild.get(parent);
                        if (treeSet != null) {
                            treeSet.add(memberObject);
                        } else {
                            TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
                            children.add(memberObject);
                            searchChild.put(parent, children);
                        }
                    }
                }
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    // Joins up to ten dppanameN:dpnameN pairs, each ended by ';', and skips a pair
                    // when either part is empty; dppaname1 "Region" with dpname1 "East" and
                    // nothing else gives "Region:East;".
                    if ("showdproperty".equals(property)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 10; i++) {
                            String dpname = root.getString("dpname" + i);
                            String dppaname = root.getString("dppaname" + i);
                            if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                                sb.append(dppaname).append(':').append(dpname).append(';');
                            }
                        }
                        rowObj.set(property, sb.toString());
                    } else if ("cycle".equals(property)) {
                        rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
                        rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
                    } else if ("drcrdirect1".equals(property)) {
                        rowObj.set("drcrdirect1", "");
                    }else if ("memberid".equals(property)) {
                        rowObj.set(property, root.getLong("id"));
                    } else {
                        rowObj.set(property, root.get(property));
                    }
                }
                rowObj.set("id", root.getLong("id"));
                // pid 0 marks the top row whatever parentid was passed in.
                rowObj.set("pid", 0);

                // searchChild.size() counts distinct parents; when every member hangs directly
                // under the root it is 1, so the root is not flagged as a group even if it is not
                // a leaf.
                if (checkIsLeaf && !root.getBoolean("isleaf")&&searchChild.size()>1) {
                    rowObj.set("isgroupnode", true);
                }
                // Starting from row 0 puts the first child in row 1, because expandNextLevel
                // increments the row before writing.
                expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
            }
        }
    }
    /**
     * Builds the same tree as the five-argument overload, except that each member's bizchangetype
     * code is first replaced by a display name taken from the change types of modelId.
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls,
                                                  List<String> propertyList, boolean checkIsLeaf,Long parentid,Long modelId) {
        model.getDataEntity(true);
        DynamicObject root = null;
        List<Long> allMembIds = new ArrayList<>();

        if (memberColls != null && memberColls.size() > 0) {
            model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
            String parentKey = "parent";
            if(!(memberColls.get(memberColls.size()-1).get("parent") instanceof  Long )){
                parentKey="parent.id";
            }
            for (DynamicObject memb : memberColls) {
                if (root == null && memb.getLong(parentKey) == parentid) {
                    root = memb;
                }
                allMembIds.add(memb.getLong("id"));
            }
            Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<Long, TreeSet<DynamicObject>>();
            if (root != null) {
                Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper.getInvChangetypeModel(modelId);
                // Keeps change types whose number is not in noIntroduceInvType and that are either
                // marked default or have a change value other than "0".
                List<ChangeTypeModel> dcs = invChangetypeModel.values().stream().filter(x -> (!isContainsNumber(x.number()))&&(x.GetIsdefault()|| !"0".equals(x.change()))).collect(Collectors.toList());
                // Maps number to name; when two change types share a number, the first one met
                // wins.
                Map<String, String> result = dcs.stream().collect(Collectors.toMap(x -> x.number(), y -> y.name(), (v1, v2) -> v1));
                // Adds a fixed display name for the BD000 code on top of the filtered set,
                // replacing any entry the model supplied for it.
                result.put("BD000", ResManager.loadKDString( "禁用", "OpItemEnum_26", "fi-bcm-formplugin", new Object[0]));
                Comparator<DynamicObject> comparator = getSeqComparator();
                for (int i = 0; i < memberColls.size(); i++) {
                    DynamicObject memberObject = memberColls.get(i);
                    long parent = memberObject.getLong(parentKey);
                    // Rewrites the caller's member in place, root included; a code with no entry
                    // in the map becomes null.
                    memberObject.set("bizchangetype", result.get(memberObject.getString("bizchangetype")));
                    if (parent != parentid) {
                        if (!allMembIds.contains(parent)) {
                            parent = root.getLong("id");
                        }
                        TreeSet<DynamicObject> treeSet = searchChild.get(parent);
                        if (treeSet != null) {
                            treeSet.add(memberObject);
                        } else {
                            TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
                            children.add(memberObject);
                            searchChild.put(parent, children);
                        }
                    }
                }
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    if ("showdproperty".equals(property)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 10; i++) {
                            String dpname = root.getString("dpname" + i);
                            String dppaname = root.getString("dppaname" + i);
                            if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                                sb.append(dppaname).append(':').append(dpname).append(';');
                            }
                        }
                        rowObj.set(property, sb.toString());
                    } else if ("cycle".equals(property)) {
                        rowObj.set("daterangefield_startdate", root.get("daterangefield_startdate1"));
                        rowObj.set("daterangefield_enddate", root.get("daterangefield_enddate1"));
                    } else if ("drcrdirect1".equals(property)) {
                        rowObj.set("drcrdirect1", "");
                    }else if ("memberid".equals(property)) {
                        rowObj.set(property, root.getLong("id"));
                    } else {
                        rowObj.set(property, root.get(property));
                    }
                }
                rowObj.set("id", root.getLong("id"));
                rowObj.set("pid", 0);

                if (checkIsLeaf && !root.getBoolean("isleaf")&&searchChild.size()>1) {
                    rowObj.set("isgroupnode", true);
                }
                expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);
            }
        }
    }

    /**
     * Shows only members whose id is in memberIds (memberCanShow with no permission map is a plain
     * membership test) and removes the rest from allMember itself. Survivors are grouped by parent
     * into TreeMaps keyed by a unique dseq, and roots are the parent ids that never occur as a
     * member id. Rows are counted with the per-level cap from getMaxCount, then created and filled
     * inside beginInit/endInit. With noRoot the top level is dropped and one row fewer is created.
     */
    public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember, Set<Long> memberIds,  List<String> propertyList, List<String> dynamicObjecPpropertyList,Boolean noRoot) {
        Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap<>(16);
        // Maps parent id to child ids in insertion order; it is used first for the visibility test
        // and then, rebuilt, for finding roots.
        SetMultimap<Long, Long> multimap = LinkedHashMultimap.create();
        for (DynamicObject member : allMember) {
            Long parent = member.getLong("parent");
            multimap.put(parent, member.getLong("id"));
        }
        // The loop walks a copy so that members can be removed from allMember while it runs.
        DynamicObjectCollection allMemberCopy = new DynamicObjectCollection();
        allMemberCopy.addAll(allMember);
        for (DynamicObject member : allMemberCopy) {
            if(!memberCanShow(member.getLong("id"), memberIds, multimap, null))
                allMember.remove(member);
        }
        // Rebuilt from the surviving members only, so a parent whose own member was removed shows
        // up as a root.
        multimap.clear();
        for (DynamicObject memberObject : allMember) {
            Long parent = memberObject.getLong("parent");
            int dseq = memberObject.getInt("dseq");
            if (searchChild.containsKey(parent)) {
                // A repeated dseq is moved to the next free key so no sibling is lost; siblings
                // with dseq 3, 3, 4 in that order get keys 3, 4 and 5.
                dseq = getNewSeq(dseq,searchChild.get(parent));
                searchChild.get(parent).put(dseq, memberObject);
            } else {
                TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
                children.put(dseq, memberObject);
                searchChild.put(parent, children);
            }
            multimap.put(parent, memberObject.getLong("id"));
        }
        Set<Long> rootIdSets = getAllRootIds(multimap);
        List<Long> rootIds = new ArrayList<>(16);
        int realRows = 0;
        for (Long rootId : rootIdSets) {
            // getMaxCount(0L) takes the model id from the thread cache; a positive result limits
            // each child list to that many counted rows.
            realRows += countRows(searchChild, rootId, 0, getMaxCount(0L));
        }
        // Orders the roots by the order in which their keys were first inserted into searchChild.
        for (Map.Entry<Long, TreeMap<Integer, DynamicObject>> entry : searchChild.entrySet()){
            if (rootIdSets.contains(entry.getKey())){
                rootIds.add(entry.getKey());
            }
        }
        // One row fewer is made for the top member that expandNextLevelNoRoot does not write.
        if(noRoot)
            realRows--;
        if (realRows > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow(treeentryentity, realRows);
            int row = 0;
            // With several roots and noRoot, the key 0 holding top-level members is skipped, and
            // each other root key has its children written as top rows with that key as pid;
            // otherwise expandNextLevelNoRoot skips only the first level under each root.
            if(noRoot && rootIds.size() > 1){
                for (Long rootId : rootIds) {
                    if(rootId != 0)
                        row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
                }
            }else{
                for (Long rootId : rootIds) {
                    if(noRoot){
                        row= expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
                    }else{
                        row= expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
                    }
                }
            }
            model.endInit();
        }
    }

    /**
     * Returns the model's dimMaxCount setting, falling back to the model id stored under
     * "getModelId" in the thread cache when 0 is passed. It returns 0 when no model id is found,
     * when the setting does not parse as an int, or on any exception, and countRows treats 0 as no
     * limit.
     */
    public static int getMaxCount(long modelId) {
        int maxCount = 0;
        try {
            if (modelId == 0) {
                modelId = LongUtil.toLong(ThreadCache.get("getModelId"));
            }
            if (modelId == 0) {
                return maxCount;
            }
            return Integer.parseInt(ConfigServiceHelper.getStringParam(modelId, "dimMaxCount"));
        } catch (Exception ex) {
            maxCount = 0;
            return maxCount;
        }
    }

    /**
     * A member is shown only when its id is in memberIds. It then passes if there is no permission
     * map, no entry for it, or an entry other than NOPERM. With NOPERM it still passes when any
     * descendant reached through relationMap passes, so a parent without permission stays visible
     * above a permitted child.
     */
    private static boolean memberCanShow(Long memberId, Set<Long> memberIds, SetMultimap<Long, Long> relationMap, Map<Long, Integer> permMap) {
        if (memberIds.contains(memberId)){
            if(permMap != null && permMap.get(memberId) != null && permMap.get(memberId) != PermEnum.NOPERM.getValue()){
                return true;
            }else if(permMap == null || permMap.get(memberId) == null){
                return true;
            }
            if(relationMap.get(memberId) != null){
                for (long id : relationMap.get(memberId)){
                    if(memberCanShow(id, memberIds, relationMap, permMap))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Works like the other Dm overload, but visibility also depends on permission. The parent
     * multimap is not rebuilt after filtering, so roots come from the full member list.
     * filterPermission trims the caller's permission map to the surviving members, and its size
     * becomes the row count, so every shown member is expected to have a permission entry. No
     * per-level cap is applied to this count.
     */
    public static void fillTreeEntryEntityUserSeqDm(IDataModel model, DynamicObjectCollection allMember, Set<Long> memberIds, Map<Long, Integer> permission, List<String> propertyList, List<String> dynamicObjecPpropertyList, Boolean noRoot) {
        Map<Long, TreeMap<Integer, DynamicObject>> searchChild = new LinkedHashMap<>(16);
        SetMultimap<Long, Long> multimap = LinkedHashMultimap.create();
        for (DynamicObject member : allMember) {
            Long parent = member.getLong("parent");
            multimap.put(parent, member.getLong("id"));
        }
        DynamicObjectCollection allMemberCopy = new DynamicObjectCollection();
        allMemberCopy.addAll(allMember);
        for (DynamicObject member : allMemberCopy) {
            if(!memberCanShow(member.getLong("id"), memberIds, multimap, permission))
                allMember.remove(member);
        }
        for (DynamicObject memberObject : allMember) {
            Long parent = memberObject.getLong("parent");
            int dseq = memberObject.getInt("dseq");
            if (searchChild.containsKey(parent)) {
                dseq = getNewSeq(dseq,searchChild.get(parent));
                searchChild.get(parent).put(dseq, memberObject);
            } else {
                TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
                children.put(dseq, memberObject);
                searchChild.put(parent, children);
            }
        }
        filterPermission(permission,allMember);
        if (permission.size() > 0) {
            // With noRoot one row less is needed, and nothing is created when that leaves zero or
            // fewer rows.
            int rows = permission.size() - (noRoot ? 1: 0);
            if(rows <= 0)
                return;
            model.beginInit();
            model.batchCreateNewEntryRow(treeentryentity, rows);
            Set<Long> rootIds = getAllRootIds(multimap);
            int row = 0;
            if(noRoot && rootIds.size() > 1){
                for (Long rootId : rootIds) {
                    if(rootId != 0)
                        row = expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
                }
            }else{
                for (Long rootId : rootIds) {
                    if(noRoot){
                        row= expandNextLevelNoRoot(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
                    }else{
                        row= expandNextLevel(model, propertyList, row, rootId, searchChild, dynamicObjecPpropertyList);
                    }
                }
            }
            model.endInit();
        }
    }

    /**
     * Every member with parent 0 is a root, and the roots are written one after another, each
     * followed by its subtree. Root rows copy propertyList verbatim, while child rows go through
     * the special cases of expandNextLevel with checkIsLeaf off. Members whose parent is neither 0
     * nor reachable from a root are never written.
     */
    public static void fillMultiRootProperties(IDataModel model, DynamicObjectCollection memberColls,
                                               List<String> propertyList) {
        model.getDataEntity(true);
        List<DynamicObject> roots = new ArrayList<DynamicObject>();

        if (memberColls != null && memberColls.size() > 0) {
            model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
            for (DynamicObject memb : memberColls) {
                if (memb.getLong("parent") == 0) {
                    roots.add(memb);
                }
            }

            Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<Long, TreeSet<DynamicObject>>();
            if (roots.size() > 0) {
                Comparator<DynamicObject> comparator = getSeqComparator();
                for (int i = 0; i < memberColls.size(); i++) {
                    DynamicObject memberObject = memberColls.get(i);
                    long parent = memberObject.getLong("parent");
                    if (parent != 0) {
                        TreeSet<DynamicObject> treeSet = searchChild.get(parent);
                        if (treeSet != null) {
                            treeSet.add(memberObject);
                        } else {
                            TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
                            children.add(memberObject);
                            searchChild.put(parent, children);
                        }
                    }
                }
                int index = 0;
                for (DynamicObject root : roots) {
                    DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, index);
                    for (int k = 0; k < propertyList.size(); k++) {
                        String property = propertyList.get(k);
                        rowObj.set(property, root.get(property));
                    }

                    rowObj.set("id", root.getLong("id"));
                    rowObj.set("pid", 0);

                    if (searchChild.get(root.getLong("id")) != null) {
                        // expandNextLevel returns the last row it wrote, so adding 1 gives the
                        // next root's row; a root at row 0 with two leaf children returns 2, and
                        // the next root goes to row 3.
                        index = expandNextLevel(model, propertyList, index, root, searchChild, false) + 1;
                    } else {
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Within each sibling group from SearchHelper.fillParentMapChild, a member whose dseq repeats
     * an earlier sibling's dseq gets one more than the running maximum, which starts at the last
     * member's dseq. Example: dseq 1, 2, 2, 5 in iteration order turns the second 2 into 6. Only
     * changed members are saved, in one batch call, and nothing is saved when there are no
     * repeats.
     */
    public static void updateMemberSeq(DynamicObjectCollection members) {
        Map<Long, TreeSet<DynamicObject>> searchChild = SearchHelper.fillParentMapChild(members);
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        Collection<TreeSet<DynamicObject>> collection = searchChild.values();
        for (TreeSet<DynamicObject> treeSet : collection) {
            List<Long> seqs = new ArrayList<>(16);
            long dseqMax = treeSet.last().getLong("dseq");
            for (DynamicObject dy : treeSet) {
                long dseq = dy.getLong("dseq");
                if (seqs.contains(dseq)) {
                    dy.set("dseq", (dseqMax += 1));
                    dynamicObjects.add(dy);
                } else {
                    seqs.add(dseq);
                }
            }
        }
        if (dynamicObjects.size() > 0) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }

    /**
     * Orders by dseq and then by id, so two members with the same dseq are both kept in a TreeSet
     * instead of the second being treated as a duplicate.
     */
    public static Comparator<DynamicObject> getSeqComparator() {
        Comparator<DynamicObject> comparator = (o1, o2) -> {
            int seq = o1.getInt("dseq") - o2.getInt("dseq");
            if (seq == 0) {
                Long id1 = o1.getLong("id");
                Long id2 = o2.getLong("id");
                return id1.compareTo(id2);
            }
            return seq;
        };
        return comparator;
    }

    /**
     * Writes each child of parent into the next row and recurses into it before moving to the next
     * sibling, giving pre-order rows, and returns the last row written. Example: parent at row 0
     * with children A and B, where A has child C, puts A in row 1, C in row 2 and B in row 3, and
     * returns 3. Only the parent's id is read, so a row entity can serve as parent.
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent,
                                       Map<Long, TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf) {

        if (searchChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
            for (DynamicObject child : childrenMap) {
                row++;
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    if ("showdproperty".equals(property)) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 10; i++) {
                            String dpname = child.getString("dpname" + i);
                            String dppaname = child.getString("dppaname" + i);
                            if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                                sb.append(dppaname).append(':').append(dpname).append(';');
                            }
                        }
                        rowObj.set(property, sb.toString());
                    } else if ("cycle".equals(property)) {
                        rowObj.set("daterangefield_startdate", child.get("daterangefield_startdate1"));
                        rowObj.set("daterangefield_enddate", child.get("daterangefield_enddate1"));
                    } else if ("drcrdirect1".equals(property)) {
                        // Unlike the root row, child rows copy the member's drcrdirect into
                        // drcrdirect1.
                        rowObj.set("drcrdirect1", child.get("drcrdirect"));
                    }else if ("memberid".equals(property)) {
                        rowObj.set(property, child.getLong("id"));
                    } else {
                        rowObj.set(property, child.get(property));
                    }
                }
                rowObj.set("id", child.getLong("id"));
                rowObj.set("pid", parent.getLong("id"));

                // There is no child-count condition here: with checkIsLeaf, any non-leaf child is
                // flagged as a group node.
                if (checkIsLeaf && !child.getBoolean("isleaf")) {
                    rowObj.set("isgroupnode", true);
                }
                row = expandNextLevel(model, propertyList, row, child, searchChild, checkIsLeaf);
            }
        }
        return row;
    }

    /**
     * Runs the same walk over plain maps. parent may be an Integer or a Long, kseq must be a
     * numeric String, and a member with parent 0 becomes the root; when several have parent 0, the
     * last one wins. The root is written to row 0 with pid 0, and its descendants follow in kseq
     * order.
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, List<Map<String, Object>> memberColls,
                                                  List<String> propertyList) {

        Map<String, Object> root = null;
        Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild = new LinkedHashMap<Long, TreeMap<Integer, Map<String, Object>>>(16);
        if (memberColls != null && memberColls.size() > 0) {
            model.batchCreateNewEntryRow("treeentryentity", memberColls.size());
            for (Map<String, Object> dd : memberColls) {
                Object data = dd.get("parent");
                // Any other type fails the cast, and a missing parent fails on unboxing.
                long parent = data instanceof Integer ? (int) data : (long) data;
                int dseq = Integer.parseInt((String) dd.get("kseq"));
                if (parent == 0) {
                    root = dd;
                } else {
                    if (searchChild.containsKey(parent)) {
                        TreeMap<Integer, Map<String, Object>> treeMap = searchChild.get(parent);
                        // A repeated kseq is bumped to the next free key, so no sibling is
                        // overwritten in the TreeMap.
                        while (treeMap.containsKey(dseq)) {
                            dseq += 1;
                        }
                        treeMap.put(dseq, dd);
                    } else {
                        TreeMap<Integer, Map<String, Object>> children = new TreeMap<Integer, Map<String, Object>>();
                        children.put(dseq, dd);
                        searchChild.put(parent, children);
                    }
                }
            }
        }
        DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, 0);
        for (int k = 0; k < propertyList.size(); k++) {
            String property = propertyList.get(k);
            if (root != null) {
                rowObj.set(property, root.get(property));
            }
        }
        rowObj.set("pid", 0);
        if (root != null) {
            expandNextLevel(model, propertyList, 0, root, searchChild);
        }
    }

    /**
     * The lookup uses the raw "id" value as a key of a Long-keyed map, so children are found only
     * when ids are stored as Long; an Integer id never equals a Long key. Rows get only the
     * propertyList values and pid, and the last row written is returned.
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Map<String, Object> parent,
                                       Map<Long, TreeMap<Integer, Map<String, Object>>> searchChild) {

        if (searchChild.containsKey(parent.get("id"))) {
            TreeMap<Integer, Map<String, Object>> childrenMap = searchChild.get(parent.get("id"));
            Collection<Map<String, Object>> children = childrenMap.values();

            for (Map<String, Object> child : children) {
                row++;

                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    rowObj.set(property, child.get(property));
                }

                rowObj.set("pid", parent.get("id"));
                row = expandNextLevel(model, propertyList, row, child, searchChild);
            }
        }
        return row;
    }

    /**
     * Adds one row per member, either as new rows when insertIdx is -1 or 0 or inserted at
     * insertIdx, and fills them in list order. propertyList and dynamicObjecPpropertyList are
     * parallel lists: column propertyList[k] takes the member field dynamicObjecPpropertyList[k].
     * Each row also gets id and pid from the member's id and parent.
     */
    public static void fillTreeEntryEntity4Virture(IFormView view, IDataModel model, DynamicObjectCollection memberColls,
                                                   List<String> propertyList,
                                                   List<String> dynamicObjecPpropertyList, int insertIdx) {

        int insertFrom = insertIdx == -1 ? 0 : insertIdx;
        int insertSize = memberColls.size();
        if (insertSize == 0) {
            return;
        }

        model.getDataEntity(true);
        model.beginInit();
        if (insertFrom == 0) {
            model.batchCreateNewEntryRow(treeentryentity, insertSize);
        } else {
            model.batchInsertEntryRow(treeentryentity, insertFrom, insertSize);
        }
        model.endInit();

        DataEntityPropertyCollection props = null;
        // When inserting, writing begins at insertIdx + 1; with insertIdx 4 and three members, the
        // rows are inserted at 4 and filled at 5, 6 and 7.
        int row = insertFrom == 0 ? 0 : insertIdx + 1;

        EntryProp entryProp = (EntryProp) model.getProperty(treeentryentity);
        DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();
        DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");
        for (DynamicObject child : memberColls) {

            DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row++);
            if (props == null) {
                props = rowObj.getDataEntityType().getProperties();
            }

            rowObj.set("id", child.getLong("id"));
            rowObj.set("pid", child.getLong("parent"));

            for (int k = 0; k < propertyList.size(); k++) {
                String property = propertyList.get(k);
                // storagetype stores the name of the StorageTypeEnum found by the member's index
                // value rather than the raw value.
                if ("storagetype".equals(property)) {

                    rowObj.set(props.get(property), StorageTypeEnum.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
                } else if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
                    int idx = k;
                    // The dimension object is built once under this thread-cache key, from the
                    // first member that reaches this branch; every later row in the same cache
                    // scope gets that same object, whatever its own value.
                    DynamicObject dimension = ThreadCache.get("dimesnion-dy", () -> {
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
                        DynamicObject dynaObj = new DynamicObject(entityType, null);
                        dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
                        return dynaObj;
                    });
                    rowObj.set(props.get(property), dimension);

                } else if ("isleaf".equals(property)) {
                    // The leaf flag is stored as 1 or 0, and a non-leaf also sets isgroupnode; a
                    // null flag fails on unboxing.
                    rowObj.set(props.get(property), (Boolean) child.get(dynamicObjecPpropertyList.get(k)) ? 1 : 0);
                    if (!(boolean) child.get(dynamicObjecPpropertyList.get(k))) {
                        isgroupnodeProp.setValueFast(rowObj, true);
                    }
                } else {
                    rowObj.set(props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
                }
            }
        }
    }

    /**
     * Probes upward from dseq to the first unused key; with keys 3 and 4 taken, 3 becomes 5.
     */
    private static int getNewSeq(int dseq,TreeMap<Integer, DynamicObject> map){
        while (map.keySet().contains(dseq)){
            dseq++;
        }
        return dseq;
    }


    /**
     * Counts the descendants of rootId, not rootId itself, in the same pre-order the writers use.
     * When maxCount is positive, it stops a child list once more than maxCount children have been
     * seen. Example: a root with children A and B, where A has child C, gives 3 with no cap; with
     * maxCount 1 it counts A and C, stops before B and gives 2.
     */
    private static int countRows(Map<Long, TreeMap<Integer, DynamicObject>> searchChild, long rootId, int rows, int maxCount) {

        TreeMap<Integer, DynamicObject> children = searchChild.get(rootId);
        if (children != null && !children.isEmpty()) {
            int i = 0;
            for (DynamicObject child : children.values()) {
                if (maxCount > 0 && ++i > maxCount) {
                    return rows;
                }
                rows++;
                rows = countRows(searchChild, child.getLong("id"), rows, maxCount);
            }
        }
        return rows;
    }

    /**
     * Delegates with no merge list, so no member is excluded by merging.
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members,
                                                  List<String> propertyList, List<String> dPropertyList, boolean noRoot) {
        fillTreeEntryEntityUserSeq(model, members, propertyList, dPropertyList, noRoot, null);
    }

    /**
     * Members other than the first whose (parent number, number) pair is in mergeList are left
     * out, together with any member whose parent was left out earlier. Exclusion therefore reaches
     * descendants only when they come after their parent in the collection. The remaining members
     * are grouped by parent with unique dseq keys, counted with the BCMTreeUtils cap, and written
     * inside beginInit/endInit like the Dm overloads.
     */
    public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members,
                                                  List<String> propertyList, List<String> dPropertyList, boolean noRoot, PairList<String, String> mergeList) {
        Map<Long, TreeMap<Integer, DynamicObject>> searchRelation = new LinkedHashMap<>(128);
    	Set<Long> noMerges = new HashSet<Long>(16);
        for (DynamicObject member : members) {
            long id = member.getLong("id");
            long parent = member.getLong("parent");
            if (mergeList != null && id != members.get(0).getLong("id") && (mergeList.contains(Pair.onePair(member.getString("parent.number"), member.getString("number"))) || noMerges.contains(parent)) ) {
            	noMerges.add(id);
                continue;
            }
            int seq = member.getInt("dseq");
            if (searchRelation.containsKey(parent)) {
                seq = getNewSeq(seq,searchRelation.get(parent));
                searchRelation.get(parent).put(seq, member);
            } else {
                TreeMap<Integer, DynamicObject> children = new TreeMap<Integer, DynamicObject>();
                children.put(seq, member);
                searchRelation.put(parent, children);
            }
        }
        if (members.size() > 0) {
            // A lone member with noRoot would leave nothing to show, so the method returns before
            // touching the model.
            if(noRoot && members.size() == 1)
                return;
            model.beginInit();
            // Roots are the parent ids that are not the id of any grouped member.
            Set<Long> rootIds = getAllRoots(searchRelation);
            int row = 0;
            int realRows = 0;
            for (Long rootId : rootIds) {
                realRows += countRows(searchRelation, rootId, 0, BCMTreeUtils.getMaxCount(0L));
            }
            if(noRoot)
                realRows--;
            model.batchCreateNewEntryRow(treeentryentity, realRows);
            if(noRoot && rootIds.size() > 1){
                for (Long rootId : rootIds) {
                    if(rootId != 0)
                        row = expandNextLevel(model, propertyList, row, rootId, searchRelation, dPropertyList);
                }
            }else{
                for (Long rootId : rootIds) {
                    if(noRoot){
                        row= expandNextLevelNoRoot(model, propertyList, row, rootId, searchRelation, dPropertyList);
                    }else{
                        row= expandNextLevel(model, propertyList, row, rootId, searchRelation, dPropertyList);
                    }
                }
            }
            model.endInit();
        }
    }

    /**
     * Keeps the parent keys that never occur as a child id, in the multimap's key order; each key
     * is checked against all values.
     */
    private static Set<Long> getAllRootIds(SetMultimap<Long, Long> relationMap){
        Set<Long> set = new LinkedHashSet<>(16);
        relationMap.keySet().forEach(key -> {
            Collection<Long> values = relationMap.values();
            if(!values.contains(key))
                set.add(key);
        });
        return set;
    }

    /**
     * Gathers every grouped member id first, then keeps the parent keys not among them, in
     * searchRelation's key order.
     */
    private static Set<Long> getAllRoots(Map<Long, TreeMap<Integer, DynamicObject>> searchRelation){
        Set<Long> roots = new LinkedHashSet<>(16);
        Set<Long> ids = new HashSet<>(16);
        searchRelation.values().forEach(r -> ids.addAll(r.values().stream().map(m -> m.getLong("id")).collect(Collectors.toSet())));
        searchRelation.keySet().forEach(key -> {
            if(!ids.contains(key))
                roots.add(key);
        });
        return roots;
    }

    /**
     * Unlike the DynamicObject overload, row here is the next free row: the child is written at
     * row and row is then advanced, so the value returned is one past the last row used. Example:
     * starting at 0, a parent with A and B, where A has C, puts A in row 0, C in row 1 and B in
     * row 2, and returns 3. Siblings past the positive cap from BCMTreeUtils.getMaxCount are
     * skipped, and a null child or row still uses up its row index.
     */
    private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, Long parentid,
                                       Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {
        if (searchChild.containsKey(parentid)) {
            TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
            Collection<DynamicObject> children = childrenMap.values();
            DataEntityPropertyCollection props = null;
            long maxCount = BCMTreeUtils.getMaxCount(0L);
            int index = 0;
            for (DynamicObject child : children) {
                if(maxCount > 0 && ++index > maxCount)
                    return row;
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row++);
                if (child == null || rowObj == null)
                    continue;
                if (props == null) {
                    props = rowObj.getDataEntityType().getProperties();
                }
                rowObj.set("id", child.getLong("id"));
                // pid is the parent key itself, so children of the root key 0 get pid 0.
                rowObj.set("pid", parentid);
                for (int k = 0; k < propertyList.size(); k++) {
                    String property = propertyList.get(k);
                    if ("storagetype".equals(property)) {
                        rowObj.set(props.get(property), StorageTypeEnum.getStorageTypeEnumByIndex(child.getString(dynamicObjecPpropertyList.get(k))).getName());
                    } else if ("dimension".equals(property) && props.get(property) instanceof BasedataProp) {
                        int idx = k;
                        DynamicObject dimension = ThreadCache.get("dimesnion-dy", () -> {
                            MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_dimension");
                            DynamicObject dynaObj = new DynamicObject(entityType, null);
                            dynaObj.set("id", child.get(dynamicObjecPpropertyList.get(idx)));
                            return dynaObj;
                        });
                        rowObj.set(props.get(property), dimension);

                    } else if ("isleaf".equals(property)) {
                        // Stored as 1 or 0; unlike fillTreeEntryEntity4Virture, this method does
                        // not set isgroupnode.
                        rowObj.set(props.get(property), (Boolean) child.get(dynamicObjecPpropertyList.get(k)) ? 1 : 0);
                    } else {
                        rowObj.set(props.get(property), child.get(dynamicObjecPpropertyList.get(k)));
                    }
                }
                row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
            }
        }
        return row;
    }
    /**
     * Writes nothing for parentid's direct children and expands each of them instead, so their
     * children become top rows whose pid is the skipped child's id. Example: root key 0 with
     * member R, whose children are X and Y, writes X and Y with pid R and leaves R out.
     */
    private static int expandNextLevelNoRoot(IDataModel model, List<String> propertyList, int row, Long parentid,
                                       Map<Long, TreeMap<Integer, DynamicObject>> searchChild, List<String> dynamicObjecPpropertyList) {
        if (searchChild.containsKey(parentid)) {
            TreeMap<Integer, DynamicObject> childrenMap = searchChild.get(parentid);
            Collection<DynamicObject> children = childrenMap.values();
            for (DynamicObject child : children) {
                row = expandNextLevel(model, propertyList, row, child.getLong("id"), searchChild, dynamicObjecPpropertyList);
            }
        }
        return row;
    }

    /**
     * The root is the first member whose level string equals level, and a KDBizException is thrown
     * when none matches. The root is added as row 0 with pid 0 and removed from the caller's
     * memberColls. The remaining members are then appended under it by insertTreeEntry, whose row
     * indexes are returned.
     */
    public static int[] createTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList,
                                        String level, boolean updateView) {

        DynamicObject root = null;
        for (DynamicObject obj : memberColls) {
            if (level.equals(obj.getString("level"))) {
                root = obj;
                break;
            }
        }
        if (root == null) {
            throw new KDBizException("root is null");
        }
        MainEntityType maintype = view.getModel().getDataEntityType();
        EntryType entityType = (EntryType) maintype.getAllEntities().get(treeentryentity);
        DynamicObject rowObj = new DynamicObject(entityType);
        for (String property : propertyList) {
            if ("showdproperty".equals(property)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= 10; i++) {
                    String dpname = root.getString("dpname" + i);
                    String dppaname = root.getString("dppaname" + i);
                    if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                        sb.append(dppaname).append(':').append(dpname).append(';');
                    }
                }
                rowObj.set(property, sb.toString());
            } else {
                rowObj.set(property, root.get(property));
            }
        }

        rowObj.set("id", root.getLong("id"));
        rowObj.set("pid", 0);
        view.getModel().beginInit();

        // ecdataid and pcdataid are read from the built row object and written again through the
        // model on row 0 after the row is created.
        Long ecdataid = rowObj.getLong("ecdataid");
        Long pcdataid = rowObj.getLong("pcdataid");
        view.getModel().createNewEntryRow(treeentryentity, 0, rowObj);
        view.getModel().setValue("ecdataid", ecdataid, 0);
        view.getModel().setValue("pcdataid", pcdataid, 0);
        view.getModel().endInit();

        memberColls.remove(root);

        return insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
    }
    /**
     * Same as createTreeEntry, but every property is copied verbatim and ecdataid and pcdataid are
     * not written again.
     */
    public static int[] createTreeEntryFp(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList,
                                        String level, boolean updateView) {

        DynamicObject root = null;
        for (DynamicObject obj : memberColls) {
            if (level.equals(obj.getString("level"))) {
                root = obj;
                break;
            }
        }
        if (root == null) {
            throw new KDBizException("root is null");
        }
        MainEntityType maintype = view.getModel().getDataEntityType();
        EntryType entityType = (EntryType) maintype.getAllEntities().get(treeentryentity);
        DynamicObject rowObj = new DynamicObject(entityType);
        for (String property : propertyList) {
            rowObj.set(property, root.get(property));
        }
        rowObj.set("id", root.getLong("id"));
        rowObj.set("pid", 0);
        view.getModel().beginInit();
        view.getModel().createNewEntryRow(treeentryentity, 0, rowObj);
        view.getModel().endInit();
        memberColls.remove(root);
        return insertTreeEntry(view, memberColls, propertyList, 0, root.getLong("id"), false, updateView);
    }

    /**
     * Returns the row indexes of every ancestor of row, sorted ascending. Ancestors are found by
     * matching each pid string to a row id, until no row matches or pid is empty; -1 gives an
     * empty array. Example: rows (id 1, pid 0), (2, 1), (3, 2) with row 2 give [0, 1], since pid
     * "0" matches no row.
     */
    public static int[] focus(IDataModel model, int row) {
        if (row == -1) {
            return new int[]{};
        }

        List<Integer> pids = new ArrayList<Integer>();
        DynamicObjectCollection objs = model.getEntryEntity(treeentryentity);
        List<String> ids = new ArrayList<String>(10);
        for (int i = 0; i < objs.size(); i++) {
            DynamicObject s = objs.get(i);
            ids.add(s.getString("id"));
        }

        DynamicObject oo = objs.get(row);
        String pid = oo.getString("pid");
        while (StringUtils.isNotEmpty(pid)) {
            int i = -1;
            if (ids.contains(pid)) {
                i = ids.indexOf(pid);
                pids.add(i);
            }

            if (i != -1) {
                pid = objs.get(i).getString("pid");
            } else {
                pid = "";
            }
        }

        Collections.sort(pids);

        int[] exids = new int[pids.size()];

        for (int i = 0; i < exids.length; i++) {
            exids[i] = pids.get(i);
        }
        return exids;
    }

    /**
     * Always sends the new rows to the client view.
     */
    public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList,
                                        int row, long pid, boolean isDel) {
        return insertTreeEntry(view, memberColls, propertyList, row, pid, isDel, true);
    }

    /**
     * When isDel is set and row is not 0, row itself is deleted first. Then one blank row per
     * member is inserted at row, and the members are grouped by parent through SearchHelper. The
     * entity now at row serves as the parent: its id picks the group that expandNextLevel writes
     * from row + 1 on.
     */
    public static void insertTreeEntryRows(IFormView view, DynamicObjectCollection memberColls,
                                           List<String> propertyList, int row, long pid, boolean isDel, boolean checkIsLeaf) {

        IDataModel model = view.getModel();
        if (memberColls.size() == 0) {
            return;
        }

        if (isDel && row != 0) {
            model.beginInit();
            model.deleteEntryRow(treeentryentity, row);
            model.endInit();
        }

        model.getDataEntity(true);
        model.beginInit();
        model.batchInsertEntryRow(treeentryentity, row, memberColls.size());
        model.endInit();
        Map<Long, TreeSet<DynamicObject>> rowObjs = SearchHelper.fillParentMapChild(memberColls);
        DynamicObject pRow = model.getEntryRowEntity(treeentryentity, row);
        expandNextLevel(model, propertyList, row, pRow, rowObjs, checkIsLeaf);
    }

    /**
     * Deletes the row after row when isDel is set and row is not 0, appends every member as a
     * child of row through doInsertTreeEntry, and returns the new row indexes; an empty collection
     * returns null. When the model reports isInitialized(), the indexes are only collected;
     * otherwise, with updateView, each new row is also sent to the client with its bound values.
     * The indexes follow the returned map's iteration order.
     */
    public static int[] insertTreeEntry(IFormView view, DynamicObjectCollection memberColls, List<String> propertyList,
                                        int row, long pid, boolean isDel, boolean updateView) {
        IDataModel model = view.getModel();
        if (memberColls.size() == 0) {
            return null;
        }

        int index = row + 1;
        if (isDel && row != 0) {
            model.beginInit();
            model.deleteEntryRow(treeentryentity, index);
            model.endInit();
        }
        TreeEntryGrid treeEntry = view.getControl(treeentryentity);

        Map<Integer, DynamicObject> returnMap = doInsertTreeEntry(model, memberColls, propertyList, row);
        int[] list = new int[returnMap.size()];
        int i = 0;
        if (model.isInitialized()) {
            for (Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()) {
                list[i++] = entry.getKey();
            }
        } else {
            ClientViewProxy client = (ClientViewProxy) view.getService(IClientViewProxy.class);
            for (Map.Entry<Integer, DynamicObject> entry : returnMap.entrySet()) {
                if (updateView) {
                    BindingContext bindCtx = new BindingContext(entry.getValue().getDataEntityType(), entry.getValue(),
                            entry.getKey());
                    List<Object> rowValues = treeEntry.getRowBindValue(bindCtx);
                    client.insertRow(treeentryentity, entry.getKey(), rowValues);
                }
                list[i++] = entry.getKey();
            }
        }
        return list;
    }

    /**
     * Appends one row per member to the end of the entry collection. Each row gets pid set to the
     * primary key of row, a freshly generated string or long primary key depending on the key
     * property's type, and seq equal to its index. The anchor row is flagged as a group node, and
     * every new row is a direct child of it, whatever parents the members have. Returns the new
     * rows keyed by index.
     */
    private static Map<Integer, DynamicObject> doInsertTreeEntry(IDataModel model, DynamicObjectCollection memberColls,
                                                                 List<String> propertyList, int row) {

        DynamicObjectCollection treeEntryRows = (DynamicObjectCollection) model.getDataEntity(true)
                .get(treeentryentity);

        EntryProp entryProp = (EntryProp) model.getProperty(treeentryentity);
        DynamicObjectType dt = entryProp.getDynamicCollectionItemPropertyType();

        DynamicObject activeRow = treeEntryRows.get(row);
        activeRow.set("isGroupNode", true);

        Object pkVal = activeRow.getPkValue();

        // Property handles come from the first member's type and are reused for every member, so
        // all members must share that type.
        DynamicObjectType objEntityType = memberColls.get(0).getDynamicObjectType();

        DataEntityPropertyCollection objAllProps = objEntityType.getProperties();

        Map<String, DynamicProperty> objnotShowdpProps = new HashMap<String, DynamicProperty>();
        List<DynamicProperty> treeEntryProperties = new ArrayList<DynamicProperty>(10);

        DynamicProperty isgroupnodeProp = dt.getProperty("isgroupnode");

        for (int k = 0; k < propertyList.size(); k++) {
            String propertyName = propertyList.get(k);
            treeEntryProperties.add(dt.getProperty(propertyName));
            // The other columns are read through the member's property of the same name, which
            // must exist on the member type; drcrdirect1 and memberid are read by getter instead.
            if (!"showdproperty".equals(propertyName)) {
                objnotShowdpProps.put(propertyName, (DynamicProperty) objAllProps.get(propertyName));
            }
        }
        Map<String, DynamicProperty> objDPProps = new HashMap<String, DynamicProperty>(16);
        Map<String, DynamicProperty> objDPPAProps = new HashMap<String, DynamicProperty>(16);
        // showdproperty reads dpname1 to dpname10 and dppaname1 to dppaname10 directly, so these
        // twenty properties must exist on the member type.
        for (int i = 1; i <= 10; i++) {
            String propName = "dpname" + i;
            String dppaname = "dppaname" + i;
            objDPProps.put(propName, (DynamicProperty) objAllProps.get(propName));
            objDPPAProps.put(dppaname, (DynamicProperty) objAllProps.get(dppaname));
        }
        Map<Integer, DynamicObject> returnMap = new HashMap<>();
        // New rows start right after the existing ones: with five rows already present, the first
        // new row gets index and seq 5.
        int curindex = treeEntryRows.size() - 1;
        for (DynamicObject obj : memberColls) {
            // 记录对象
            DynamicObject newInsertObj = new DynamicObject(dt);
            newInsertObj.beginInit();
            newInsertObj.set("pid", pkVal);
            IDataEntityProperty entryIdProp = dt.getPrimaryKey();
            if (entryIdProp instanceof VarcharProp) {
                newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genStringId(""));
            } else if (entryIdProp instanceof LongProp) {
                newInsertObj.getDataEntityType().getPrimaryKey().setValueFast(newInsertObj, DB.genGlobalLongId());
            }
            IDataEntityProperty dpSeq = dt.getProperty("seq");
            curindex++;
            dpSeq.setValueFast(newInsertObj, curindex);
            treeEntryRows.add(newInsertObj);
            for (DynamicProperty property : treeEntryProperties) {
                if ("showdproperty".equals(property.getName())) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= 10; i++) {
                        String dpname = (String) objDPProps.get("dpname" + i).getValueFast(obj);
                        String dppaname = (String) objDPPAProps.get("dppaname" + i).getValueFast(obj);
                        if (StringUtils.isNotEmpty(dpname) && StringUtils.isNotEmpty(dppaname)) {
                            sb.append(dppaname).append(':').append(dpname).append(';');
                        }
                    }
                    property.setValueFast(newInsertObj, sb.toString());
                } else if ("drcrdirect1".equals(property.getName())) {
                    property.setValueFast(newInsertObj, obj.getString("drcrdirect"));
                }  else if ("memberid".equals(property.getName())) {
                    property.setValueFast(newInsertObj, obj.getString("id"));
                } else {
                    property.setValueFast(newInsertObj, objnotShowdpProps.get(property.getName()).getValueFast(obj));
                }
            }

            // Non-leaf members are flagged as group nodes, and leaves keep the default.
            if (!obj.getBoolean("isleaf")) {
                isgroupnodeProp.setValueFast(newInsertObj, true);
            }
            newInsertObj.endInit();
            returnMap.put(curindex, newInsertObj);
        }
        return returnMap;
    }


    /**
     * Removes in place every permission entry whose id is not among the members, so the map's size
     * becomes the number of members that have an entry.
     */
    private static void filterPermission(Map<Long, Integer> permission, DynamicObjectCollection memberColls) {
        Set<Long> ids = new HashSet<Long>();
        memberColls.forEach(member -> {
            ids.add(member.getLong("id"));
        });
        permission.keySet().retainAll(ids);
    }

    /**
     * True when number is one of the change-type numbers in noIntroduceInvType.
     */
    public static boolean isContainsNumber(String number) {
        return noIntroduceInvType.contains(number);
    }

    /**
     * Builds an enum-value tree with a placeholder row 0 whose id -1 parents every top-level
     * member. Top-level members (parent 0) have their parent rewritten to -1 on the caller's
     * objects, and the other members are grouped by parent in dseq/id order. expandNextEnum fills
     * rows 1 onward, and the placeholder is removed afterwards, which is why members.size() + 1
     * rows are created. Members whose parent is not a member id are never written.
     */
    public static  void fillEnumValueEntity(IDataModel model, DynamicObjectCollection members) {
        model.getDataEntity(true);
        model.batchCreateNewEntryRow(treeentryentity, members.size()+1);
        Map<Long, TreeSet<DynamicObject>> parentChild = new LinkedHashMap<>(16);
        Comparator<DynamicObject> comparator = getSeqComparator();
        TreeSet<DynamicObject> roots = new TreeSet<>(comparator);
        parentChild.put(-1L, roots);
        members.forEach(m -> {
            long parent = m.getLong("parent");
            if (parent == 0L) {
                roots.add(m);
                m.set("parent", -1L);
            } else {
                // Both branches add the member to its parent's sorted set, creating the set on
                // first use.
                TreeSet<DynamicObject> treeSet = parentChild.get(parent);
                if (treeSet != null) {
                    treeSet.add(m);
                } else {
                    parentChild.computeIfAbsent(parent, k -> new TreeSet<>(comparator)).add(m);
                }
            }
        });
        // The placeholder's id -1 matches the key under which the top-level members were filed.
        DynamicObject root = model.getEntryRowEntity(treeentryentity, 0);
        root.set("id",-1L);
        expandNextEnum(model, root, 0, parentChild);
        // Removes the placeholder at index 0 from the entry collection the model returns.
        model.getEntryEntity(treeentryentity).remove(0);
    }

    /**
     * Walks in pre-order like expandNextLevel: each child goes to the next row with its id, its
     * parent's id as pid and a fixed set of enum columns, and its own children follow it; returns
     * the last row written.
     */
    public static int  expandNextEnum (IDataModel model, DynamicObject parent, int row, Map<Long, TreeSet<DynamicObject>> parentChild )  {
        if (parentChild.containsKey(parent.getLong("id"))) {
            TreeSet<DynamicObject> childrenMap = parentChild.get(parent.getLong("id"));
            for (DynamicObject child : childrenMap) {
                row++;
                DynamicObject rowObj = model.getEntryRowEntity(treeentryentity, row);
                rowObj.set("id",child.getLong("id"));
                rowObj.set("pid", parent.getLong("id"));
                rowObj.set("number", child.getString("number"));
                rowObj.set(NAME, child.getString("name"));
                // The parent column holds the parent's number from pnumber, not its id, and
                // entryid repeats the member id.
                rowObj.set("parent", child.getString("pnumber"));
                rowObj.set("enumvalue", child.getString("enumvalue"));
                rowObj.set("datatypes",  child.getString("datatype"));
                rowObj.set("isgroupnode", !(child.getBoolean("isleaf")));
                rowObj.set("dseq", child.getInt("dseq"));
                rowObj.set("entryid", child.getLong("id"));
                row = expandNextEnum(model, child, row, parentChild);
            }
        }
        return row;
    }

}
