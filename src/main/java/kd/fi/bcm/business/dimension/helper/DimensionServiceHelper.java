/*
 * Static helpers over a consolidation model's dimensions and members, reading and writing through
 * the platform's query, load and save service helpers, with the model id as the common filter.
 * When a dimension or currency is added, the helpers spread its default member into check
 * formulas, report template view points and stored report adjustments. They also build currency,
 * process and intercompany members with their tree rows, and the currency and process ones are
 * also created in the cube through OlapServiceHelper. The scenario-period checks all go through
 * scenePeriodIds, which reads the scenario's sceneperiod rows via getScenePeriod. New rows get
 * their creator, modifier and time fields from initDimensionDyObject, which sets only the
 * properties an entity declares.
 */
package kd.fi.bcm.business.dimension.helper;

import com.google.common.collect.LinkedHashMultimap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

public class DimensionServiceHelper {
    /**
     * An immutable empty list: callers can read it, but any attempt to add to it throws
     * UnsupportedOperationException.
     */
    public static final List<String> sortDims = java.util.Collections.emptyList();

    public static void addChkFormula(Long modelId, String shortnumber, String defaultMemberNumber) {
        // The model's check formulas take the new dimension at its default member, as a check import writes a value
        // dimension: the value dimensions text (vfixdimtxt, "short number:[member];") names it and a member range row
        // (dimension, memberid, membbound 10, a dimension member in bound) holds it.
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
                new QFilter("model", "=", modelId).and(new QFilter("shortnumber", "=", shortnumber)).toArray());
        // With no dimension of that short number in the model, no formula is touched.
        if (dimension == null) {
            return;
        }
        DynamicObject member = QueryServiceHelper.queryOne(dimension.getString("membermodel"), "id", new QFilter("model", "=", modelId)
                .and(new QFilter("dimension", "=", dimension.getLong("id"))).and(new QFilter("number", "=", defaultMemberNumber)).toArray());
        DynamicObject[] formulas = BusinessDataServiceHelper.load("bcm_chkformulasetting", "id,vfixdimtxt,memberrange",
                new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> changed = new ArrayList<>(formulas.length);
        for (DynamicObject formula : formulas) {
            // A null text counts as empty, so both the test below and the append work on it.
            String text = formula.getString("vfixdimtxt") == null ? "" : formula.getString("vfixdimtxt");
            // A formula that already names the dimension is skipped. The match is anchored at the
            // start or after a ';', so short number C does not match "EC:[E1];". Example: text
            // "EC:[E1];" with short number MC and default None becomes "EC:[E1];MC:[None];".
            if (text.startsWith(shortnumber + ":") || text.contains(";" + shortnumber + ":")) {
                continue;
            }
            formula.set("vfixdimtxt", text + shortnumber + ":[" + defaultMemberNumber + "];");
            DynamicObjectCollection ranges = formula.getDynamicObjectCollection("memberrange");
            DynamicObject range = ranges.addNew();
            range.set("dimension", dimension.getLong("id"));
            range.set("memberid", member == null ? 0L : member.getLong("id"));
            range.set("membbound", 10);
            range.set("membboundtype", kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum.DIMENSION.getMemberType());
            range.set("limittype", kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType());
            // seq is read after addNew, so it is the new row's 1-based position; with two rows
            // already present it is 3.
            range.set("seq", ranges.size());
            changed.add(formula);
        }
        // Only the formulas changed here are saved, in one call; when every formula already had
        // the dimension, nothing is written.
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    public static void afterCreateDim(Long modelId, long dimensionId, long noneId, boolean presetDimension) {
        // A preset dimension goes onto the view point of each of the model's report templates (bcm_templateentity,
        // viewpointmembentry: viewdimension, viewmembid, seq) at its default member noneId; the user places a dimension
        // that he makes himself.
        if (!presetDimension) {
            return;
        }
        DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "id,viewpointmembentry",
                new QFilter("model", "=", modelId).toArray());
        List<DynamicObject> changed = new ArrayList<>(templates.length);
        for (DynamicObject template : templates) {
            DynamicObjectCollection viewPoint = template.getDynamicObjectCollection("viewpointmembentry");
            boolean placed = false;
            // placed accumulates over every row, so a match anywhere in the view point keeps the
            // template unchanged. viewdimension may be a loaded object, a raw id or null, and null
            // counts as 0.
            for (DynamicObject row : viewPoint) {
                Object dim = row.get("viewdimension");
                placed |= dimensionId == (dim instanceof DynamicObject ? ((DynamicObject) dim).getLong("id") : dim == null ? 0L : Long.parseLong(dim.toString()));
            }
            if (placed) {
                continue;
            }
            DynamicObject row = viewPoint.addNew();
            row.set("viewdimension", dimensionId);
            row.set("viewmembid", noneId);
            // The new row's seq is its 1-based position after addNew, e.g. 4 when three rows were
            // there.
            row.set("seq", viewPoint.size());
            changed.add(template);
        }
        // Only templates that received a row are saved, in one call.
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Stamps the current user as modifier and the current time as modifytime, each only when the
     * catalog's entity has that property (see setIfPresent).
     */
    public static void assemModifyField(DynamicObject catalog) {
        setIfPresent(catalog, "modifier", kd.bos.context.RequestContext.get().getCurrUserId());
        setIfPresent(catalog, "modifytime", new java.util.Date());
    }

    public static List<Long> buildCslschemeFilter(long modelId, long sceId) {
        // The consolidation schemes the scenario is set up for (scenecslscheme); all schemes of the model when it names none.
        List<Long> ids = new ArrayList<>();
        // Scenario id 0 skips the load, and the result falls through to all of the model's
        // schemes.
        DynamicObject scene = sceId == 0L ? null : BusinessDataServiceHelper.loadSingle(sceId, "bcm_scenemembertree");
        if (scene != null && scene.containsProperty("scenecslscheme") && scene.getDynamicObjectCollection("scenecslscheme") != null) {
            for (DynamicObject row : scene.getDynamicObjectCollection("scenecslscheme")) {
                // fbasedataid can arrive as a loaded scheme or as a bare id; null entries are
                // dropped.
                Object csl = row.get("fbasedataid");
                if (csl instanceof DynamicObject) {
                    ids.add(((DynamicObject) csl).getLong("id"));
                } else if (csl != null) {
                    ids.add(Long.valueOf(csl.toString()));
                }
            }
        }
        // The fallback also applies when every scheme row of the scenario was null. The list is
        // empty only when the model itself has no schemes.
        if (ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter("model", "=", modelId).toArray())) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    public static void buildPeriodFilter(long modelId, long scenarioId, FormShowParameter formShowParameter) {
        // The period picker lists only the scenario's periods (when the scenario names any).
        QFilter filter = getFilter(modelId, scenarioId);
        // Only a list form is filtered. A null filter, meaning the scenario has no periods or id
        // 0, leaves the picker unrestricted.
        if (filter != null && formShowParameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) formShowParameter;
            // The filter parameter is created first so that getQFilters below has an object to add
            // to.
            if (list.getListFilterParameter() == null) {
                list.setListFilterParameter(new ListFilterParameter());
            }
            list.getListFilterParameter().getQFilters().add(filter);
        }
    }

    public static boolean checkSPConfig(boolean periodChanged, DynamicObject scenarioDy, long modelId, IDataModel model, String periodLogo) {
        // Whether the period chosen in field periodLogo is one of the scenario's periods; on a scenario change (periodChanged false)
        // a period outside them is cleared. A period picked before its scenario is refused.
        if (scenarioDy == null && periodChanged) {
            throw new KDBizException(ResManager.loadKDString("请先选择情景。", "DimensionServiceHelper_0", "fi-bcm-business", new Object[0]));
        }
        // A cleared scenario, or no data model to read from, imposes no restriction.
        if (scenarioDy == null || model == null) {
            return true;
        }
        Set<Long> periods = scenePeriodIds(scenarioDy.getLong("id"));
        Object period = model.getValue(periodLogo);
        // A scenario without periods accepts any period. An empty period field, or one not holding
        // a loaded object, also passes.
        if (periods.isEmpty() || !(period instanceof DynamicObject)) {
            return true;
        }
        boolean fits = periods.contains(((DynamicObject) period).getLong("id"));
        // When the period itself changed, the field keeps the value and the caller sees false. On
        // a scenario change the field is cleared instead. Example: scenario periods {M1, M2},
        // field M3, scenario changed gives field null and false.
        if (!fits && !periodChanged) {
            model.setValue(periodLogo, null);
        }
        return fits;
    }

    public static DynamicObject createCurrencyMember(long modelId, String number, String cyNumber, String name, String className) {
        // A new currency member (number cyNumber, name name) under the model's Currency root, also created in the cube
        // number; null when the model has it already or has no Currency root. className names the caller.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        // A currency number already in the model's currency tree stops here, before anything is
        // loaded or created.
        if (QueryServiceHelper.exists("bcm_currencymembertree", new QFilter[]{modelFilter, new QFilter("number", "=", cyNumber)})) {
            return null;
        }
        // The new member hangs under the member numbered Currency; a model without it gets
        // nothing.
        DynamicObject root = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,longnumber,level,isleaf,dimension",
                new QFilter[]{modelFilter, new QFilter("number", "=", "Currency")});
        if (root == null) {
            return null;
        }
        // maxSeq is the highest dseq among the root's children, 0 when it has none. Children at 1,
        // 2 and 5 give the new member dseq 6.
        int maxSeq = 0;
        for (DynamicObject row : QueryServiceHelper.query("bcm_currencymembertree", "dseq", new QFilter[]{modelFilter, new QFilter("parent", "=", root.getLong("id"))})) {
            maxSeq = Math.max(maxSeq, row.getInt("dseq"));
        }
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_currencymembertree");
        member.set("id", kd.bos.servicehelper.DBServiceHelper.genGlobalLongId());
        member.set("model", modelId);
        member.set("dimension", root.get("dimension"));
        member.set("number", cyNumber);
        member.set("name", name);
        member.set("parent", root.getLong("id"));
        // The long number extends the root's with "!", e.g. root "Currency" and number CNY give
        // "Currency!CNY". The level is one below the root.
        member.set("longnumber", root.getString("longnumber") + "!" + cyNumber);
        member.set("level", root.getInt("level") + 1);
        member.set("isleaf", true);
        member.set("dseq", maxSeq + 1);
        member.set("storagetype", kd.fi.bcm.common.enums.StorageTypeEnum.STORAGE.index);
        member.set("aggoprt", 1);
        initDimensionDyObject(member);
        // The root stops being a leaf and is saved in the same call as its new child.
        root.set("isleaf", false);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{member, root});
        // The cube member is created only after the relational save. Its fourth argument is the
        // same value as the aggoprt written above.
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.createMember(number, "Currency", cyNumber, 1, "Currency");
        return member;
    }

    public static void createICMember(List<DynamicObject> memberList, List<DynamicObject> memberTreeList, Long modelId, long dimId, long parentId, String number, String name, String sign, String description, int dseq, int level, String longNumber) {
        // An intercompany member (bcm_icmember) and its tree row (bcm_icmembertree) under parent
        // parentId, added to the lists for the caller to save: number number, name name, aggregation
        // sign, description description, dseq dseq, level level, long number longNumber; a leaf, not a system member.
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("bcm_icmember");
        // Only the member row gets the creating and using organisation; the tree row below gets
        // just the bookkeeping fields.
        initDimensionDyObjectWithOrg(member);
        member.set("id", kd.bos.orm.EntityStore.genLongId());
        member.set("number", number);
        member.set("name", name);
        member.set("model", modelId);
        member.set("dimension", dimId);
        // Nothing is saved here; both lists collect rows for the caller to save.
        memberList.add(member);
        DynamicObject tree = BusinessDataServiceHelper.newDynamicObject("bcm_icmembertree");
        initDimensionDyObject(tree);
        tree.set("id", kd.bos.orm.EntityStore.genLongId());
        // The tree row holds the member object itself rather than its id, so member and tree row
        // belong in the same save.
        tree.set("member", member);
        tree.set("number", number);
        tree.set("name", name);
        tree.set("longnumber", longNumber);
        // Intercompany tree rows are stored as unshared members, with aggoprt taken from the sign
        // string as given.
        tree.set("storagetype", kd.fi.bcm.common.enums.StorageTypeEnum.UNSHARE.index);
        tree.set("aggoprt", sign);
        tree.set("description", description);
        tree.set("model", modelId);
        tree.set("dimension", dimId);
        tree.set("issysmember", 0);
        tree.set("isleaf", true);
        tree.set("level", level);
        tree.set("parent", parentId);
        tree.set("dseq", dseq);
        memberTreeList.add(tree);
    }

    public static void createProcessMember(long modelId, DynamicObject currencyTree, String modelNumber, String callerName) {
        // A new currency brings a process member of the same number and name under TCF (Process!TCF!<number>),
        // a leaf on level 3 that shares the currency member's id; a process member of that number already there
        // is left as it is.
        QFilter ofModel = new QFilter("model", "=", modelId);
        String number = currencyTree.getString("number");
        // The check is by number only, so a process member of that number anywhere in the model
        // stops the creation.
        if (QueryServiceHelper.exists("bcm_processmembertree", new QFilter[]{ofModel, new QFilter("number", "=", number)})) {
            return;
        }
        // TCF is the parent. A model without a TCF member gets neither a process member nor a cube
        // member.
        DynamicObject tcf = QueryServiceHelper.queryOne("bcm_processmembertree", "id,dimension,longnumber",
                new QFilter[]{ofModel, new QFilter("number", "=", "TCF")});
        if (tcf == null) {
            return;
        }
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject("bcm_processmember");
        initDimensionDyObjectWithOrg(process);
        process.set("model", modelId);
        process.set("dimension", tcf.get("dimension"));
        process.set("number", number);
        process.set("name", currencyTree.get("name"));
        // The process member is saved before its tree row is built, so the tree row below refers
        // to a stored member.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{process});

        // The number of TCF's current children sets the new dseq: two children give dseq 3.
        int children = QueryServiceHelper.query("bcm_processmembertree", "id", new QFilter[]{ofModel, new QFilter("parent", "=", tcf.getLong("id"))}).size();
        DynamicObject processTree = BusinessDataServiceHelper.newDynamicObject("bcm_processmembertree");
        initDimensionDyObject(processTree);
        processTree.set("id", currencyTree.getLong("id"));
        processTree.set("model", modelId);
        processTree.set("dimension", tcf.get("dimension"));
        processTree.set("member", process);
        processTree.set("number", number);
        processTree.set("name", currencyTree.get("name"));
        processTree.set("storagetype", kd.fi.bcm.common.enums.StorageTypeEnum.UNSHARE.index);
        processTree.set("aggoprt", 5);
        processTree.set("isleaf", true);
        processTree.set("level", 3);
        processTree.set("parent", tcf.getLong("id"));
        // The long number extends TCF's with "!" and the currency number.
        processTree.set("longnumber", tcf.getString("longnumber") + "!" + number);
        processTree.set("dseq", children + 1);
        processTree.set("issysmember", 9);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{processTree});
        kd.fi.bcm.business.serviceHelper.OlapServiceHelper.createMember(modelNumber, "Process", number, 5, "TCF");
    }

    public static List<String> getAdjATMember(long modelId) {
        // Numbers of the model's audit-trail members whose data source includes table adjustment.
        List<String> numbers = new ArrayList<>();
        // A member is kept when its datasource text contains this index anywhere in it. A null
        // datasource is skipped.
        String adj = kd.fi.bcm.common.enums.DataSourceEnum.TABLEADJUSTMENT.getOIndex();
        for (DynamicObject at : QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter("model", "=", modelId).toArray())) {
            String source = at.getString("datasource");
            if (source != null && source.contains(adj)) {
                numbers.add(at.getString("number"));
            }
        }
        return numbers;
    }

    public static String getAllUseYear(long modelId) {
        // The model's fiscal year numbers (not the Year root, its AllYear nor the CurrentYear/LastYear variables), joined by commas.
        List<String> years = new ArrayList<>();
        // Rows come sorted by number, so the joined string follows number order. Years A and B
        // give "A,B", and no years give "".
        for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "number", new QFilter("model", "=", modelId).toArray(), "number")) {
            String number = fy.getString("number");
            if (number != null && !"Year".equals(number) && !"AllYear".equals(number) && !"CurrentYear".equals(number) && !"LastYear".equals(number)) {
                years.add(number);
            }
        }
        return String.join(",", years);
    }

    public static Map<Long,Map<Long,String>> getCusValuesOfMems(long modelId, Set<Long> memIds) {
        // Member id -> (custom property id -> value) from bcm_dimcustompro_value.
        Map<Long, Map<Long, String>> result = new HashMap<>(16);
        // A null or empty id set returns an empty, modifiable map without a query.
        if (memIds == null || memIds.isEmpty()) {
            return result;
        }
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("member", "in", new ArrayList<>(memIds)));
        for (DynamicObject row : QueryServiceHelper.query("bcm_dimcustompro_value", "member,custompro,value", qf.toArray())) {
            // Members with no stored values are absent from the map. For a repeated member and
            // property pair, the later row overwrites the earlier one.
            result.computeIfAbsent(row.getLong("member"), k -> new HashMap<>(8)).put(row.getLong("custompro"), row.getString("value"));
        }
        return result;
    }

    public static String getDefaultScenarioNumber(long givenModelId, long templateId) {
        // The model's report scenario (MRpt), else Actual; the model comes from the template when givenModelId is 0.
        long modelId = givenModelId;
        // The template is consulted only when no model was given. A missing template leaves model
        // id 0 for the existence check below.
        if (modelId == 0L && templateId != 0L) {
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "model", new QFilter("id", "=", templateId).toArray());
            modelId = template == null ? 0L : template.getLong("model");
        }
        String rpt = kd.fi.bcm.common.enums.template.DefaultDimSettingEnum.RPT_SCENARIO.getNumber();
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("number", "=", rpt));
        if (QueryServiceHelper.exists("bcm_scenemembertree", qf.toArray())) {
            return rpt;
        }
        return "Actual";
    }

    public static List<String> getExitUserDefinedDim(Object modelid) {
        // The mapped fields (list columns) of the model's user-defined dimensions.
        List<String> fields = new ArrayList<>();
        // A null model returns an empty list. Otherwise the id is parsed from its string form, so
        // a Long or a numeric string both work.
        if (modelid == null) {
            return fields;
        }
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "fieldmapped,issysdimension",
                new QFilter("model", "=", Long.valueOf(modelid.toString())).toArray())) {
            String field = dim.getString("fieldmapped");
            // System dimensions and those with a blank mapped field are left out.
            if (!dim.getBoolean("issysdimension") && field != null && !field.isEmpty()) {
                fields.add(field);
            }
        }
        return fields;
    }

    public static QFilter getFilter(long modelId, long sceneId) {
        // Periods of the model the scenario is set up for; null when the scenario names none.
        Set<Long> periods = scenePeriodIds(sceneId);
        if (periods.isEmpty()) {
            return null;
        }
        return new QFilter("model", "=", modelId).and(new QFilter("id", "in", new ArrayList<>(periods)));
    }

    public static LinkedHashMultimap<String,Map<String,String>> getNotSyncDimensionMember(long modelId) {
        // Dimension number -> the members that differ between the relational member tree and the
        // model's cube: {"num", "name"} for members missing in the cube, {"onum"} for cube members
        // with no relational member.
        LinkedHashMultimap<String, Map<String, String>> result = LinkedHashMultimap.create();
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
        if (model == null) {
            return result;
        }
        // The cube is addressed by the model's number.
        String cube = model.getString("number");
        for (DynamicObject dim : QueryServiceHelper.query(DIMENSION, "id,number,membermodel", new QFilter[]{modelFilter(modelId)}, "dseq")) {
            String dimNumber = dim.getString("number");
            String entity = dim.getString("membermodel");
            // A dimension without a member entity has no relational members to compare and is
            // skipped.
            if (entity == null || entity.isEmpty()) {
                continue;
            }
            Set<String> olap = new java.util.HashSet<>(kd.fi.bcm.business.serviceHelper.OlapServiceHelper.getMembersOfDimFromOlap(cube, dimNumber));
            Set<String> relational = new java.util.HashSet<>();
            for (DynamicObject m : QueryServiceHelper.query(entity, "number,name",
                    new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dim.getLong("id"))).toArray(), "level,dseq")) {
                String number = m.getString("number");
                // A number seen earlier in the same dimension, such as a shared copy of a member,
                // is compared only once.
                if (number == null || !relational.add(number)) {
                    continue;
                }
                if (!olap.contains(number)) {
                    Map<String, String> record = new HashMap<>(4);
                    record.put("num", number);
                    record.put("name", m.getString("name"));
                    result.put(dimNumber, record);
                }
            }
            for (String number : olap) {
                // an organisation's parent_child member (P_C), which the model's save and the org sync add to the cube, is kept
                int cut = number.indexOf('_');
                boolean parentChild = "Entity".equals(dimNumber) && cut > 0 && relational.contains(number.substring(0, cut))
                        && relational.contains(number.substring(cut + 1));
                // Example: in Entity, cube member "A_B" with A and B both relational is kept. If B
                // has no relational member, {"onum": "A_B"} is reported.
                if (!relational.contains(number) && !parentChild) {
                    Map<String, String> record = new HashMap<>(2);
                    record.put("onum", number);
                    result.put(dimNumber, record);
                }
            }
        }
        return result;
    }

    public static DynamicObjectCollection getScenePeriod(long modelId, long sceneId) {
        // The scenario's period rows (each with its period under fbasedataid).
        DynamicObject scene = BusinessDataServiceHelper.loadSingle(sceneId, "bcm_scenemembertree");
        if (scene == null || !scene.containsProperty("sceneperiod") || scene.getDynamicObjectCollection("sceneperiod") == null) {
            return new DynamicObjectCollection();
        }
        return scene.getDynamicObjectCollection("sceneperiod");
    }

    public static Map<String,List<String>> getScenePeriodMap(Long modelid) {
        // Scenario number -> numbers of the periods it is set up for (scenarios with periods only).
        Map<String, List<String>> result = new HashMap<>(16);
        for (DynamicObject scene : BusinessDataServiceHelper.load("bcm_scenemembertree", "id,number,sceneperiod", new QFilter("model", "=", modelid).toArray())) {
            // Scenarios without the property or without period rows get no entry at all.
            DynamicObjectCollection periods = scene.containsProperty("sceneperiod") ? scene.getDynamicObjectCollection("sceneperiod") : null;
            if (periods == null || periods.isEmpty()) {
                continue;
            }
            List<String> numbers = new ArrayList<>(periods.size());
            for (DynamicObject row : periods) {
                DynamicObject period = row.getDynamicObject("fbasedataid");
                // Rows with no period are skipped. A scenario whose rows all lack one maps to an
                // empty list.
                if (period != null) {
                    numbers.add(period.getString("number"));
                }
            }
            // Two scenarios with the same number leave the later one in the map.
            result.put(scene.getString("number"), numbers);
        }
        return result;
    }

    public static void hazySearch(long modelId, long scenarioId, BasedataEditSingleMemberF7 periodF7) {
        // The periods found for text typed into the period field are, like its pick list (buildPeriodFilter), those
        // the scenario is set up for; each found row is a list whose first value is the member id.
        periodF7.addBasedataFuzzySearchListener(event -> {
            Set<Long> periods = scenePeriodIds(scenarioId);
            if (!periods.isEmpty() && event.getQueryData() != null) {
                // Rows that are not lists, or are empty, are removed. The first value is parsed as
                // a Long, so a row [123, ...] stays only when 123 is one of the scenario's
                // periods. With no periods, nothing is removed.
                event.getQueryData().removeIf(row -> !(row instanceof List) || ((List<?>) row).isEmpty()
                        || !periods.contains(Long.valueOf(String.valueOf(((List<?>) row).get(0)))));
            }
        });
    }

    public static void initObject4BaseInfo(DynamicObject document) {
        // Fills the same bookkeeping fields as initDimensionDyObject, and nothing more.
        initDimensionDyObject(document);
    }

    public static boolean isCM02Model(long modelId) {
        // Reads the model-level boolean parameter CM02 through ConfigServiceHelper.
        return ConfigServiceHelper.getBoolParam(modelId, "CM02");
    }

    public static Map<String,Map<String,DynamicObject>> queryDimShortNumbers(List<String> selectdims, Long modelId) {
        // Short number of each named dimension (numbers compared case-blind) -> its members by number.
        Map<String, Map<String, DynamicObject>> result = new LinkedHashMap<>(16);
        java.util.Set<String> wanted = new java.util.HashSet<>();
        for (String number : selectdims) {
            // Both the requested numbers and the dimension numbers are lowercased with the English
            // locale, so "entity" matches "Entity". Names that match no dimension produce no
            // entry.
            wanted.add(number.toLowerCase(java.util.Locale.ENGLISH));
        }
        // Dimensions are read in dseq order, and the LinkedHashMap keeps that order rather than
        // the order of selectdims.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "id,number,shortnumber,membermodel", new QFilter("model", "=", modelId).toArray(), "dseq")) {
            if (!wanted.contains(dim.getString("number").toLowerCase(java.util.Locale.ENGLISH))) {
                continue;
            }
            Map<String, DynamicObject> members = new HashMap<>(64);
            for (DynamicObject m : QueryServiceHelper.query(dim.getString("membermodel"), "id,number,name",
                    new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dim.getLong("id"))).toArray())) {
                // Members sharing a number within a dimension, such as shared copies, leave only
                // the last one read under that number.
                members.put(m.getString("number"), m);
            }
            result.put(dim.getString("shortnumber"), members);
        }
        return result;
    }

    public static void saveDefaultData4RptAdjust(Long modelId, long dimensionId, long noneId, String dimensionSign) {
        // The rows of the model's stored report adjustments (bcm_rptadjustdata of its bcm_rptadjust) take the new
        // dimension's default member noneId in the field named by its sign (e.g. mycompany), where they hold none.
        List<Object> adjustIds = new ArrayList<>();
        for (DynamicObject adjust : QueryServiceHelper.query("bcm_rptadjust", "id", new QFilter("model", "=", modelId).toArray())) {
            adjustIds.add(adjust.get("id"));
        }
        // A model with no report adjustments returns before any data rows are loaded.
        if (adjustIds.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bcm_rptadjustdata", "*", new QFilter("adjust", "in", adjustIds).toArray())) {
            Object member = row.get(dimensionSign);
            // The field may hold a loaded member, a raw id, null or an empty string; the last two
            // count as 0, meaning no member.
            long memberId = member instanceof DynamicObject ? ((DynamicObject) member).getLong("id")
                    : member == null || member.toString().isEmpty() ? 0L : Long.parseLong(member.toString());
            // Only rows without a member get noneId; rows that already name a member keep it.
            if (memberId == 0L) {
                row.set(dimensionSign, noneId);
                changed.add(row);
            }
        }
        // Changed rows are saved in one call, and nothing is written when none changed.
        if (!changed.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    public static void syncCustomValuesOfMembers(long modelId, long dimensionId, String entityName, List<DynamicObject> listobj) {
        // New shared members (copyfrom = source member) take the custom property values of their source.
        if (listobj == null || listobj.isEmpty()) {
            return;
        }
        Map<Long, List<Long>> copiesBySource = new HashMap<>(16);
        for (DynamicObject member : listobj) {
            Object from = member.get("copyfrom");
            // copyfrom may be a loaded member or a number; any other type counts as 0, meaning no
            // source.
            long sourceId = from instanceof DynamicObject ? ((DynamicObject) from).getLong("id") : from instanceof Number ? ((Number) from).longValue() : 0L;
            // A member naming itself as its source is not a copy and is skipped.
            if (sourceId != 0L && sourceId != member.getLong("id")) {
                copiesBySource.computeIfAbsent(sourceId, k -> new ArrayList<>()).add(member.getLong("id"));
            }
        }
        if (copiesBySource.isEmpty()) {
            return;
        }
        // One query fetches the values of all source members within this dimension.
        QFilter qf = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dimensionId))
                .and(new QFilter("member", "in", new ArrayList<>(copiesBySource.keySet())));
        List<DynamicObject> toSave = new ArrayList<>();
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        java.util.Date now = new java.util.Date();
        for (DynamicObject value : QueryServiceHelper.query("bcm_dimcustompro_value", "member,custompro,value", qf.toArray())) {
            // Each source value is written once per copy. A source with two values and three
            // copies gives six new rows.
            for (Long copyId : copiesBySource.getOrDefault(value.getLong("member"), java.util.Collections.emptyList())) {
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimcustompro_value");
                dy.set("model", modelId);
                dy.set("dimension", dimensionId);
                dy.set("member", copyId);
                dy.set("dimtype", entityName);
                dy.set("custompro", value.getLong("custompro"));
                dy.set("value", value.getString("value"));
                dy.set("creator", userId);
                dy.set("modifier", userId);
                dy.set("createtime", now);
                dy.set("modifytime", now);
                // New value rows are written with status C and enable 1, and creator and modifier
                // both set to the current user.
                dy.set("status", "C");
                dy.set("enable", "1");
                toSave.add(dy);
            }
        }
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    private static final String DIMENSION = "bcm_dimension";
    private static final String USER_DEFINED_MEMBER = "bcm_userdefinedmembertree";

    /**
     * The id is parsed from its string form, so a Long or a numeric string works. A null becomes
     * "null" and fails to parse with NumberFormatException.
     */
    private static QFilter modelFilter(Object modelId) {
        return new QFilter("model", "=", Long.valueOf(String.valueOf(modelId)));
    }

    private static DynamicObjectCollection dimensions(Object modelId, String fields) {
        // All dimension lookups built on this helper return rows in dseq order.
        return QueryServiceHelper.query(DIMENSION, fields, new QFilter[]{modelFilter(modelId)}, "dseq");
    }

    /** The member entity of a dimension number; user-defined dimensions share one entity. */
    public static String getDimMembEntityNumByDimNum(String dimNumber) {
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        // A null or empty mapping also falls back to the shared user-defined member entity.
        return entity == null || entity.isEmpty() ? USER_DEFINED_MEMBER : entity;
    }

    /** The member (id, number, name) of the given member entity with that number in the model. */
    public static DynamicObject queryMemberIdByNumber(String entity, long modelId, String number) {
        // Only the model and the number filter the query, so in the shared user-defined entity the
        // same number in two dimensions can match either row.
        return QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "=", number)});
    }

    public static DynamicObject queryMemberNameByNumber(String entity, long modelId, String number) {
        // Runs the same query as queryMemberIdByNumber and returns id, number and name.
        return queryMemberIdByNumber(entity, modelId, number);
    }

    /** A member by the short number of its dimension (fields id, number, name). */
    public static DynamicObject getMemberDy(String dimShortNumber, long modelId, Object memberNumber) {
        DynamicObject dim = QueryServiceHelper.queryOne(DIMENSION, "number,membermodel",
                new QFilter[]{modelFilter(modelId), new QFilter("shortnumber", "=", dimShortNumber)});
        // An unknown short number gives null before any member query.
        if (dim == null) {
            return null;
        }
        String entity = dim.getString("membermodel");
        if (entity == null || entity.isEmpty()) {
            // A dimension row without a member entity falls back on the entity mapped from its
            // number.
            entity = getDimMembEntityNumByDimNum(dim.getString("number"));
        }
        QFilter filter = new QFilter("number", "=", String.valueOf(memberNumber));
        // Members of all user-defined dimensions share one entity, so the number is narrowed to
        // this dimension there.
        if (USER_DEFINED_MEMBER.equals(entity)) {
            filter.and(new QFilter("dimension.number", "=", dim.getString("number")));
        }
        return QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[]{modelFilter(modelId), filter});
    }

    /** The id of the row of the entity with that number in the model, or null. */
    public static Long getIdByNum(String entity, long modelId, Object number) {
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "=", String.valueOf(number))});
        // Null when no row of that number exists in the model.
        return row == null ? null : row.getLong("id");
    }

    /** The dimension row of the model whose members live in the given entity. */
    public static DynamicObject getDimensionMessage(long modelId, String memberEntity, String fields, String orderBy) {
        return QueryServiceHelper.queryOne(DIMENSION, fields,
                new QFilter[]{modelFilter(modelId), new QFilter("membermodel", "=", memberEntity)});
    }

    /** dimension number -> its mapped field (fieldmapped) in the model; a system dimension, which keeps none, its field (sign). */
    public static Map<String, String> getDimensionNumMapped(Object modelId) {
        Map<String, String> mapped = new LinkedHashMap<>(16);
        for (DynamicObject dim : dimensions(modelId, "number,fieldmapped")) {
            SysDimensionEnum system = SysDimensionEnum.getEnumByNumber(dim.getString("number"));
            String field = dim.getString("fieldmapped");
            // A blank mapped field is replaced by the system dimension's sign only when the number
            // is a system dimension. A user dimension with a blank field keeps the blank value.
            mapped.put(dim.getString("number"), (field == null || field.isEmpty()) && system != null ? system.getSign() : field);
        }
        return mapped;
    }

    public static List<String> getDimensionNumListByModel(long modelId) {
        List<String> numbers = new ArrayList<>(16);
        // Dimension numbers come in dseq order.
        for (DynamicObject dim : dimensions(modelId, "number")) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    public static List<String> getAllDim(long modelId) {
        // Returns the same list as getDimensionNumListByModel.
        return getDimensionNumListByModel(modelId);
    }

    public static List<Long> getDimensionIdListByModel(long modelId) {
        List<Long> ids = new ArrayList<>(16);
        // Dimension ids come in dseq order.
        for (DynamicObject dim : dimensions(modelId, "id")) {
            ids.add(dim.getLong("id"));
        }
        return ids;
    }

    private static DynamicObjectCollection userDefinedDims(long modelId) {
        QFilter filter = modelFilter(modelId);
        filter.and(new QFilter("membermodel", "=", USER_DEFINED_MEMBER));
        DynamicObjectCollection dims = QueryServiceHelper.query(DIMENSION, "number,name,issysdimension", new QFilter[]{filter}, "dseq");
        dims.removeIf(dim -> dim.getBoolean("issysdimension")); // a preset dimension of such members (MultiGAAP) is a system one
        return dims;
    }

    public static List<String> getUserDefineDimensionNumListByModel(long modelId) {
        List<String> numbers = new ArrayList<>(8);
        // Numbers come in dseq order, without system dimensions (see userDefinedDims).
        for (DynamicObject dim : userDefinedDims(modelId)) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    /** number -> name of the user-defined dimensions (name -> number when byName). */
    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean byName) {
        Map<String, String> map = new LinkedHashMap<>(8);
        for (DynamicObject dim : userDefinedDims(modelId)) {
            // With byName set, the map is keyed by name, and two dimensions of the same name leave
            // only the later one.
            if (byName) {
                map.put(dim.getString("name"), dim.getString("number"));
            } else {
                map.put(dim.getString("number"), dim.getString("name"));
            }
        }
        return map;
    }

    public static Map<String, String> getUserDefineDimensionNameAndMapByModel(long modelId, boolean byName) {
        // The flag is inverted: byName true gives number to name, and false gives name to number.
        return getUserDefineDimensionNumAndNameByModel(modelId, !byName);
    }

    public static DynamicObject queryMyCompanyDim(long modelId) {
        // The dimension is found by the fixed number MyCompany.
        return QueryServiceHelper.queryOne(DIMENSION, "id,number,name,shortnumber",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "=", "MyCompany")});
    }

    public static boolean existsMyCompanyDim(long modelId) {
        // True when the model has a dimension numbered MyCompany.
        return queryMyCompanyDim(modelId) != null;
    }

    public static Boolean existsMGMultiGAAPDim(long modelId) {
        // True when the model has a dimension numbered MultiGAAP.
        return QueryServiceHelper.exists(DIMENSION, new QFilter[]{modelFilter(modelId), new QFilter("number", "=", "MultiGAAP")});
    }

    /** Ids of the fiscal-year members of the model ("FY..." numbers), in dimension order. */
    public static List<Long> getYearIdsByModel(long modelId) {
        List<Long> ids = new ArrayList<>(8);
        // The "FY%" pattern leaves out Year, AllYear, CurrentYear and LastYear.
        for (DynamicObject fy : QueryServiceHelper.query("bcm_fymembertree", "id",
                new QFilter[]{modelFilter(modelId), new QFilter("number", "like", "FY%")}, "dseq")) {
            ids.add(fy.getLong("id"));
        }
        return ids;
    }

    /** The largest dseq of the rows of the entity in the model (0 when none). */
    public static int getDSeq(long modelId, String entity, String dimNumber) {
        // The query takes the single top row by descending dseq over all of the entity's rows in
        // the model, not per parent or dimension.
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "dseq", new QFilter[]{modelFilter(modelId)}, "dseq desc", 1);
        return rows.isEmpty() ? 0 : rows.get(0).getInt("dseq");
    }

    private static void setIfPresent(DynamicObject dy, String field, Object value) {
        // Properties the entity type does not declare are skipped without error, so one helper
        // serves entities with different field sets.
        if (dy.getDataEntityType().getProperties().containsKey(field)) {
            dy.set(field, value);
        }
    }

    /** Fills the bookkeeping fields of a new member or tree row (creator, modifier and times). */
    public static void initDimensionDyObject(DynamicObject dy) {
        long userId = kd.bos.context.RequestContext.get().getCurrUserId();
        // The create and modify times share one timestamp, and so do creator and modifier.
        java.util.Date now = new java.util.Date();
        setIfPresent(dy, "creator", userId);
        setIfPresent(dy, "modifier", userId);
        setIfPresent(dy, "createtime", now);
        setIfPresent(dy, "modifytime", now);
    }

    /** As initDimensionDyObject, and the creating/using organisation is the current one. */
    public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
        initDimensionDyObject(dy);
        long orgId = kd.bos.context.RequestContext.get().getOrgId();
        setIfPresent(dy, "createorg", orgId);
        setIfPresent(dy, "useorg", orgId);
    }

    public static void initCommonDyObject(DynamicObject dy) {
        // Fills the same bookkeeping fields as initDimensionDyObject.
        initDimensionDyObject(dy);
    }

    /** The number of a member given by id or as a loaded object (null when none). */
    public static String getMemberNumber(String entity, Object member) {
        if (member == null) {
            return null;
        }
        // A loaded member is read directly without a query. Otherwise the value is parsed as an id
        // and looked up by id alone, with no model filter.
        if (member instanceof DynamicObject) {
            return ((DynamicObject) member).getString("number");
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "number",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(member)))});
        return row == null ? null : row.getString("number");
    }

    /** The numbers among the given ones that the entity already has in the model (and dimension). */
    public static List<String> existsNumber(String entity, long modelId, long dimensionId, java.util.Set<String> numbers) {
        QFilter filter = modelFilter(modelId);
        filter.and(new QFilter("number", "in", numbers));
        // The shared user-defined entity holds several dimensions' members, so the check is also
        // narrowed to this dimension.
        if (USER_DEFINED_MEMBER.equals(entity)) {
            filter.and(new QFilter("dimension", "=", dimensionId));
        }
        List<String> exist = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter[]{filter})) {
            exist.add(row.getString("number"));
        }
        return exist;
    }

    /** org id -> (currency id, currency number) of the given organisations. */
    public static Map<Long, kd.fi.bcm.common.Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, List<Long> orgIds) {
        // Organisations not found in the model's entity tree are absent from the map.
        Map<Long, kd.fi.bcm.common.Pair<Long, String>> result = new HashMap<>(orgIds.size() * 2);
        for (DynamicObject row : QueryServiceHelper.query("bcm_entitymembertree", "id,currency,currency.number",
                new QFilter[]{modelFilter(modelId), new QFilter("id", "in", orgIds)})) {
            result.put(row.getLong("id"), kd.fi.bcm.common.Pair.onePair(row.getLong("currency"), row.getString("currency.number")));
        }
        return result;
    }

    public static Map<Long, kd.fi.bcm.common.Pair<Long, String>> getCurrencyDynaByOrgIds(long modelId, Long[] orgIds) {
        // Wraps the array as a list and delegates.
        return getCurrencyDynaByOrgIds(modelId, java.util.Arrays.asList(orgIds));
    }

    /** Ids of the periods the scenario is set up for (sceneperiod). */
    private static Set<Long> scenePeriodIds(long sceneId) {
        Set<Long> ids = new java.util.HashSet<>();
        // Scenario id 0 returns an empty set without loading anything.
        if (sceneId == 0L) {
            return ids;
        }
        // getScenePeriod reads only the scenario id, so model id 0 is passed. Periods may come as
        // loaded objects or raw ids, and nulls are skipped.
        for (DynamicObject row : getScenePeriod(0L, sceneId)) {
            Object period = row.get("fbasedataid");
            if (period instanceof DynamicObject) {
                ids.add(((DynamicObject) period).getLong("id"));
            } else if (period != null) {
                ids.add(Long.valueOf(period.toString()));
            }
        }
        return ids;
    }
}
