/*
 * Helpers for model documents and attachments: they read the form's scenario, year, period and
 * entity selections, decide whether a document's recorded dimension members match them, and look
 * up permission ids for the current user. getPageDimMemMap builds the page side of the match and
 * calls getSelectOrgs, which caches the expanded entity selection in the page cache. The Set it
 * puts under the entity key is what isMatchDimMems later casts back, so both must keep that shape.
 * getCellAttachmentSource rewrites cell dimension strings into short-number form using a lookup
 * cached per thread and model.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class DocumentUtils {
    /**
     * Page cache keys: ENTITYS holds the raw entity selection as JSON, and SELECT_ENTITYS holds
     * the expanded member numbers as serialized bytes.
     */
    public static final String ENTITYS = "entitys";
    public static final String SELECT_ENTITYS = "selectentitys";
    /**
     * Values of a document's attachmenttype field; isMatchDimMems uses them to choose where
     * dimension members are read from.
     */
    public static final String FROM_CELL = "1";
    public static final String FROM_REPORT = "2";

    /**
     * Fetches the user's permission map for bcm_docmodel in this model, keyed by index strings,
     * and maps each key through DataTypeEnum. Only ids whose type is among permType are kept, so
     * an empty permission map or no permType gives an empty list.
     */
    public static Collection<Long> getPermIds(Long modelId, DataTypeEnum... permType) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_docmodel", String.valueOf(modelId), RequestContext.get().getUserId());
        if (map.size() == 0) {
            return new ArrayList<>();
        } else {
            Collection<Long> list = new ArrayList<>(12);
            Map<String, Collection<Long>> permMap = map.asMap();
            for (Map.Entry<String, Collection<Long>> entry : permMap.entrySet()) {
                String index = entry.getKey();
                DataTypeEnum permEnum = DataTypeEnum.getDataTypeEnumByIndex(index);
                if (Arrays.asList(permType).contains(permEnum)) {
                    list.addAll(entry.getValue());
                }
            }
            return list;
        }
    }

    /**
     * Writes "dim|number" pairs, each followed by a comma except the entity pair. If entity is
     * unset, the text ends with a comma.
     */
    public static StringBuffer getDimFilterBuffer(IDataModel dataModel) {
        StringBuffer dimFilterBuffer = new StringBuffer();
        if (dataModel.getValue("scenario") != null) {
            dimFilterBuffer.append(DimTypesEnum.SCENARIO.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("scenario")).getString("number")).append(",");
        }
        if (dataModel.getValue("year") != null) {
            dimFilterBuffer.append(DimTypesEnum.YEAR.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("year")).getString("number")).append(",");
        }
        if (dataModel.getValue("period") != null) {
            dimFilterBuffer.append(DimTypesEnum.PERIOD.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("period")).getString("number")).append(",");
        }
        if (dataModel.getValue("entity") != null) {
            dimFilterBuffer.append(DimTypesEnum.ENTITY.getNumber()).append("|").append(((DynamicObject) dataModel.getValue("entity")).getString("number"));
        }
        return dimFilterBuffer;
    }

    /**
     * Gathers the document's dimension members from one of three sources, then hands them to the
     * map-based overload.
     */
    public static boolean isMatchDimMems(DynamicObject e, Map<String, Object> pageDimMemMap, boolean flag) {
        Map<String, String> dimMemMap = new HashMap<>(16);
        // entities that carry their own "dims" field
        if (e.getDataEntityType().getProperties().containsKey("dims")) {
            String dims = e.getString("dims");
            // A document with an empty dims value matches every page selection.
            if (StringUtils.isEmpty(dims)) {
                return true;
            }
            for (String dimMem : dims.split("\\,")) {
                String[] dimAndMem = dimMem.split("\\|");
                // Pieces that do not split into exactly two parts are dropped.
                if (dimAndMem.length == 2) {
                    dimMemMap.put(dimAndMem[0], dimAndMem[1]);
                }
            }
        } else {
            String attachmenttype = e.getString("attachmenttype");
            if (FROM_CELL.equals(attachmenttype)) {
                // Cell attachments key their pairs by DimEntityNumEnum numbers, compared ignoring
                // case, and are re-keyed to DimTypesEnum numbers. Any other dimension in the
                // string is ignored.
                String dimensionstr = e.getString("dimensionstr");
                String[] split = dimensionstr.split(",");
                for (String s : split) {
                    String[] dimension = s.split("\\|");
                    if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())) {
                        dimMemMap.put(DimTypesEnum.SCENARIO.getNumber(), dimension[1]);
                    } else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.YEAR.getNumber())) {
                        dimMemMap.put(DimTypesEnum.YEAR.getNumber(), dimension[1]);
                    } else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.PERIOD.getNumber())) {
                        dimMemMap.put(DimTypesEnum.PERIOD.getNumber(), dimension[1]);
                    } else if (dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())) {
                        dimMemMap.put(DimTypesEnum.ENTITY.getNumber(), dimension[1]);
                    }
                }
            } else if (FROM_REPORT.equals(attachmenttype)) {
                // Report attachments take their members from the referenced entity, scene, year
                // and period records.
                dimMemMap.put(DimTypesEnum.ENTITY.getNumber(), e.getString("entity.number"));
                dimMemMap.put(DimTypesEnum.SCENARIO.getNumber(), e.getString("scene.number"));
                dimMemMap.put(DimTypesEnum.YEAR.getNumber(), e.getString("year.number"));
                dimMemMap.put(DimTypesEnum.PERIOD.getNumber(), e.getString("period.number"));
            } else {
                // Any other attachment type never matches.
                return false;
            }
        }
        return isMatchDimMems(dimMemMap, pageDimMemMap, flag);
    }

    /**
     * A dimension is compared only when the page has it and the document holds a non-empty value
     * for it. Either map being empty counts as a match. For example, document {period: P1} against
     * page {period: P2} returns false.
     */
    public static boolean isMatchDimMems(Map<String, String> dimMemMap, Map<String, Object> pageDimMemMap, boolean flag) {
        if (dimMemMap.isEmpty() || pageDimMemMap.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, Object> entry : pageDimMemMap.entrySet()) {
            String dimNum = entry.getKey();
            if (!dimMemMap.containsKey(dimNum)) {
                continue;
            }
            String s = dimMemMap.get(dimNum);
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
                // the entity dimension holds the set of selected orgs
                Set<String> selectOrgs = (Set<String>) entry.getValue();
                // When flag is false, a document entity matches if no orgs are selected or the
                // selection contains it.
                if (!flag) {
                    if (selectOrgs.isEmpty() || selectOrgs.contains(s)) {
                        continue;
                    } else {
                        return false;
                    }
                }
                // When flag is true, any document that names an entity fails to match, whatever
                // the selection.
                return false;
            } else {
                String memNum = (String) entry.getValue();
                // An empty page value places no restriction on that dimension.
                if (StringUtils.isNotEmpty(memNum) && !memNum.equals(s)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Scenario, year and period are stored as String numbers. The entity key is added only when
     * the selection is non-empty, and its value is a Set of member numbers.
     */
    public static Map<String, Object> getPageDimMemMap(IPageCache pageCache, long modelId, IDataModel dataModel) {
        Map<String, Object> dimMemMap = new HashMap<>(16);
        if (dataModel.getValue("scenario") != null) {
            dimMemMap.put(DimTypesEnum.SCENARIO.getNumber(), ((DynamicObject) dataModel.getValue("scenario")).getString("number"));
        }
        if (dataModel.getValue("year") != null) {
            dimMemMap.put(DimTypesEnum.YEAR.getNumber(), ((DynamicObject) dataModel.getValue("year")).getString("number"));
        }
        if (dataModel.getValue("period") != null) {
            dimMemMap.put(DimTypesEnum.PERIOD.getNumber(), ((DynamicObject) dataModel.getValue("period")).getString("number"));
        }
        Set<String> selectOrgs = getSelectOrgs(pageCache, modelId);
        if (!selectOrgs.isEmpty()) {
            dimMemMap.put(DimTypesEnum.ENTITY.getNumber(), selectOrgs);
        }
        return dimMemMap;
    }

    /**
     * Returns the cached expansion if present. Otherwise it expands the JSON selection and caches
     * the result, so later calls only deserialize. With neither key present, it returns an empty
     * set and caches nothing.
     */
    public static Set<String> getSelectOrgs(IPageCache pageCache, long modelId) {
        Set<String> orgs = new HashSet<>(16);
        if (pageCache.get(SELECT_ENTITYS) != null) {
            return (Set<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(SELECT_ENTITYS));
        } else if (pageCache.get(ENTITYS) != null) {
            // Each entry supplies number, pid, id and scope. MembRangeItem expands the member by
            // scope and adds every matched member number to orgs.
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(pageCache.get(ENTITYS), List.class);
            membColl.forEach(result -> {
                boolean isCustom = false;
                String number = result.get("number");
                // A non-empty pid marks a custom member. Its number "A:B" is reduced to "B", while
                // a number with any other count of parts is kept as it is.
                if (result.get("pid") != null && StringUtils.isNotEmpty(result.get("pid"))) {
                    isCustom = true;
                    String[] split = number.split(":");
                    if (split.length == 2) {
                        number = split[1];
                    }
                }
                new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(result.get("id"))), number, Integer.parseInt(result.get("scope")),
                        isCustom, Long.valueOf(modelId)).matchItems(c -> orgs.add(c.getNumber()));
            });
            pageCache.put(SELECT_ENTITYS, ObjectSerialUtil.toByteSerialized(orgs));
        }
        return orgs;
    }

    /**
     * Input that is empty, or lacks either "," or "|", is returned unchanged, so a single pair is
     * not rewritten.
     */
    public static String getCellAttachmentSource(String dimensionstr, long modelId) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(dimensionstr) || !dimensionstr.contains(",") || !dimensionstr.contains("|")) {
            return dimensionstr;
        }
        String[] split = dimensionstr.split(",");
        List<String> dims = Arrays.asList(split);
        Map<String, String> number2shortNum = getNumber2shortNum(modelId);
        List<String> transformDim2Num = new ArrayList<>(dims.size());
        dims.forEach(p -> {
            // Splits at the first "|", so the member part may itself contain "|".
            int first = p.indexOf("|");
            String dim = p.substring(0, first);
            String member = p.substring(first + 1);
            String shortNum = number2shortNum.get(dim);
            // Dimensions missing from the lookup are dropped from the output. For example,
            // "X|a,Y|none,Z|b" with X→x and Y→y gives "x.a,y.yNone".
            if (shortNum != null) {
                if ("none".equals(member)) {
                    member = shortNum + "None";
                }
                transformDim2Num.add(String.join(".", shortNum, member));
            }
        });
        return String.join(",", transformDim2Num);
    }

    /**
     * Results are memoized in ThreadCache under a key per model, so repeated calls on the same
     * thread query bcm_dimension once.
     */
    private static Map<String, String> getNumber2shortNum(long modelId) {
        return ThreadCache.get("getNumber2shortNum_" + modelId, () -> {
            QFilter filter = new QFilter("model", "=", Long.valueOf(modelId));
            Map<String, String> number2shortNum = new HashMap<>(16);
            QueryServiceHelper.query("bcm_dimension", "number,dseq,fieldmapped,shortnumber", new QFilter[]{filter}, "dseq")
                    .forEach(e -> {
                        String number = e.getString("number");
                        // When fieldmapped is non-empty it replaces number as the key. Rows are
                        // read in dseq order, so a later duplicate key overwrites an earlier one.
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(e.getString("fieldmapped"))) {
                            number = e.getString("fieldmapped");
                        }
                        number2shortNum.put(number, e.getString("shortnumber"));
                    });
            return number2shortNum;
        });
    }

    /**
     * Maps a dimension type number to the field name on report records, the same prefixes that
     * isMatchDimMems reads for report attachments.
     */
    public static final Map<String, String> NEED_CHECKDIM = new HashMap<>(8);

    static {
        NEED_CHECKDIM.put(DimTypesEnum.ENTITY.getNumber(), "entity");
        NEED_CHECKDIM.put(DimTypesEnum.SCENARIO.getNumber(), "scene");
        NEED_CHECKDIM.put(DimTypesEnum.YEAR.getNumber(), "year");
        NEED_CHECKDIM.put(DimTypesEnum.PERIOD.getNumber(), "period");
    }

    /**
     * Parses "dim|mem,dim|mem" text the same way as the dims branch of isMatchDimMems. Pairs
     * without exactly two parts are skipped, a repeated dimension keeps its last member, and empty
     * input gives an empty map.
     */
    public static HashMap<String, String> parseDocDimension(String dims) {
        HashMap<String, String> dimMem = new HashMap<>();
        if (StringUtils.isNotEmpty(dims)) {
            String[] dim2mems = dims.split(",");
            for (String dim2mem : dim2mems) {
                String[] dimAndMem = dim2mem.split("\\|");
                if (dimAndMem.length == 2) {
                    dimMem.put(dimAndMem[0], dimAndMem[1]);
                }
            }
        }
        return dimMem;
    }

    /**
     * Collects the template ids that the current user's permission map for this model lists under
     * the NOPERM class.
     */
    public static Set<Long> getNoPermTemplateIds(Long modelId) {
        Set<Long> noPermids = new HashSet<>(16);
        ArrayListMultimap<String, Long> tmplPermMap = PermClassEntityHelper.getPermissionMapBatch("bcm_templateentity", String.valueOf(modelId), RequestContext.get().getUserId());
        noPermids.addAll(tmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
        return noPermids;
    }
}
