package kd.fi.bcm.business.integration.mapping;

import kd.bos.orm.query.QFilter;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class MappingService {

    private MappingContext context;

    /** A service for the scheme of the mapping context. */
    public MappingService(MappingContext context) {
        this.context = context;
    }

    private long schemeId() {
        if (scheme != null) {
            return scheme.getLong("id");
        }
        return context == null ? 0L : context.getSchemeId();
    }

    public MappingService() {
    }

    private DynamicObject scheme;
    private boolean insertPreset;

    /** A service for the scheme. */
    public MappingService(DynamicObject scheme) {
        this(scheme, false);
    }

    /** A service for the scheme; insertPreset marks that preset mappings may be inserted for it. */
    public MappingService(DynamicObject scheme, boolean insertPreset) {
        this.scheme = scheme;
        this.insertPreset = insertPreset;
    }

    /**
     * The member-mapping view of a dimension mapping: its source and target dimensions (with the member
     * entity of each, read on the scheme's side they belong to) and its kind: M one to one, C1 several
     * source dimensions, C2 several target dimensions, C3 several of both. Null when the mapping is gone.
     */
    public static MemAndComVO generateMemAndComVO(Long dimMappingId) {
        DynamicObject dimMapping = dimMappingId == null ? null
                : kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(dimMappingId, "bcm_isdimmap");
        if (dimMapping == null) {
            return null;
        }
        DynamicObject scheme = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(dimMapping.getDynamicObject("scheme").getPkValue(), "bcm_isscheme");
        MappingContext context = new MappingContext(scheme);
        kd.bos.dataentity.entity.DynamicObjectCollection sources = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        kd.bos.dataentity.entity.DynamicObjectCollection targets = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        MemAndComVO.VOEnum type = sources.size() > 1 && targets.size() > 1 ? MemAndComVO.VOEnum.C3
                : sources.size() > 1 ? MemAndComVO.VOEnum.C1 : targets.size() > 1 ? MemAndComVO.VOEnum.C2 : MemAndComVO.VOEnum.M;
        MemAndComVO vo = new MemAndComVO(sources.size(), targets.size(), type);
        for (DynamicObject row : sources) {
            DynamicObject dim = row.getDynamicObject("srcdimension");
            if (dim != null) {
                vo.addSource(dim.getString("number"), dim.getString("name"), context.getSource().getDimEntityName(dim.getLong("id")), dim.getLong("id"));
            }
        }
        for (DynamicObject row : targets) {
            DynamicObject dim = row.getDynamicObject("tagdimension");
            if (dim != null) {
                vo.addTarget(dim.getString("number"), dim.getString("name"), context.getTarget().getDimEntityName(dim.getLong("id")), dim.getLong("id"));
            }
        }
        vo.setDimMapId(dimMapping.getLong("id"));
        return vo;
    }

    /** The dimensions of the model whose member every collection takes from its own context (organisation, scenario, year, period, currency). */
    private static final List<String> CONTEXT_DIMENSIONS = java.util.Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency");

    private DynamicObject loadScheme() {
        return kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(schemeId(), "bcm_isscheme");
    }

    /** The model's dimensions (id, number, name), in their order. */
    private static kd.bos.dataentity.entity.DynamicObjectCollection modelDimensions(long modelId) {
        return kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "id,number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
    }

    /** Entry, dimension field, type and from fields of the scheme's side that maps on the model's own dimensions. */
    private static String[] ownSide(MappingContext context) {
        return context.isSrcNg() ? new String[]{"isdimmapsrcentry", "srcdimension", "srcdimtype", "srcbyfrom"}
                : new String[]{"isdimmaptargentry", "tagdimension", "tagdimtype", "tagbyfrom"};
    }

    /** Ids of the model's own dimensions that the scheme's mappings already map. */
    private static java.util.Set<Long> mappedOwnDimensions(DynamicObject[] dimmappings, String[] side) {
        java.util.Set<Long> mapped = new java.util.HashSet<>();
        for (DynamicObject dimmapping : dimmappings) {
            for (DynamicObject row : dimmapping.getDynamicObjectCollection(side[0])) {
                DynamicObject dim = row.getDynamicObject(side[1]);
                if (dim != null) {
                    mapped.add(dim.getLong("id"));
                }
            }
        }
        return mapped;
    }

    /**
     * Adds a mapping for each context dimension of the model (organisation, scenario, year, period,
     * currency) that the scheme does not map yet: its members come from the collection's own context.
     */
    private DynamicObject[] addContextMappings(DynamicObject scheme, DynamicObject[] existing) {
        MappingContext context = new MappingContext(scheme);
        String[] side = ownSide(context);
        java.util.Set<Long> mapped = mappedOwnDimensions(existing, side);
        List<DynamicObject> added = new java.util.ArrayList<>();
        int sequence = existing.length;
        for (DynamicObject dim : modelDimensions(scheme.getLong("model.id"))) {
            if (!CONTEXT_DIMENSIONS.contains(dim.getString("number")) || mapped.contains(dim.getLong("id"))) {
                continue;
            }
            DynamicObject dimmapping = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
            dimmapping.set("scheme", scheme.getPkValue());
            dimmapping.set("number", dim.getString("number"));
            dimmapping.set("name", dim.getString("name"));
            dimmapping.set("mappedtype", "1");
            dimmapping.set("sequence", sequence++);
            DynamicObject row = dimmapping.getDynamicObjectCollection(side[0]).addNew();
            row.set(side[1], dim.getLong("id"));
            row.set(side[2], "bcm_dimension");
            row.set(side[3], "1");
            added.add(dimmapping);
        }
        DynamicObject[] result = added.toArray(new DynamicObject[0]);
        if (result.length > 0) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(result);
        }
        return result;
    }

    /** The dimension mappings (bcm_isdimmap) of the scheme, by number. */
    public DynamicObject[] querySimpleDimmapping() {
        return queryDimmapping(new QFilter[]{new QFilter("scheme", "=", schemeId())});
    }

    /**
     * What keeps the scheme's dimension mappings from being confirmed: each dimension of the model that
     * no mapping maps, and each mapping of another dimension that has neither a source dimension nor a
     * default member (the context dimensions take their member from the collection). Empty when complete.
     */
    public List<String> checkDim() {
        DynamicObject scheme = loadScheme();
        MappingContext context = new MappingContext(scheme);
        String[] side = ownSide(context);
        DynamicObject[] dimmappings = querySimpleDimmapping();
        List<String> errors = new java.util.ArrayList<>();
        java.util.Set<Long> mapped = mappedOwnDimensions(dimmappings, side);
        for (DynamicObject dim : modelDimensions(scheme.getLong("model.id"))) {
            if (!mapped.contains(dim.getLong("id"))) {
                errors.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("维度“%s”没有维度映射。",
                        "MappingService_0", "fi-bcm-business"), dim.getString("name")));
            }
        }
        String otherEntry = context.isSrcNg() ? "isdimmaptargentry" : "isdimmapsrcentry";
        for (DynamicObject dimmapping : dimmappings) {
            boolean hasOther = !dimmapping.getDynamicObjectCollection(otherEntry).isEmpty();
            boolean hasDefault = !joinDefaults(dimmapping.getDynamicObjectCollection("isdimmaptargentry"), "isdimmaptargdefval", "targetmemnum").isEmpty()
                    || !joinDefaults(dimmapping.getDynamicObjectCollection("isdimmapsrcentry"), "isdimmapsrcdefval", "soucememnum").isEmpty();
            if (!hasOther && !hasDefault && !CONTEXT_DIMENSIONS.contains(dimmapping.getString("number"))) {
                errors.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("维度映射“%s”既没有映射维度也没有缺省值。",
                        "MappingService_1", "fi-bcm-business"), dimmapping.getString("name")));
            }
        }
        return errors;
    }

    /** Adds to a confirmed scheme the mappings of context dimensions that the model gained since (see addContextMappings). */
    public void checkEnableDimAndAdd() {
        addContextMappings(loadScheme(), querySimpleDimmapping());
    }

    /** The preset mappings of a scheme that has none yet: one for each context dimension of the model; null when not asked to insert. */
    public DynamicObject[] insertDimPreData() {
        if (!insertPreset) {
            return null;
        }
        return addContextMappings(loadScheme(), querySimpleDimmapping());
    }

    /** The name of the scheme's dimension mapping with the number; the number when it has none. */
    public String getDimMappingName(String number) {
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_isdimmap", "name",
                new QFilter[]{new QFilter("scheme", "=", schemeId()), new QFilter("number", "=", number)});
        String name = row == null ? null : row.getString("name");
        return name == null || name.isEmpty() ? number : name;
    }

    /**
     * The dimension mappings of an extension-table scheme matching the filters: the same rows
     * (bcm_isdimmap, all fields, with their inheritance scheme and filter settings), by number.
     */
    public static DynamicObject[] queryDimMappingExtendsTable(QFilter[] filters) {
        return queryDimmapping(filters);
    }

    /** The dimension mappings (bcm_isdimmap, all fields) matching the filters, by number. */
    public static DynamicObject[] queryDimmapping(QFilter[] filters) {
        return kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_isdimmap",
                String.join(",", kd.bos.entity.EntityMetadataCache.getDataEntityType("bcm_isdimmap").getAllFields().keySet()),
                filters, "number");
    }

    public static boolean isDimNotEmpty(DynamicObject[] dimmappings) {
        return dimmappings != null && dimmappings.length > 0;
    }

    /**
     * The grid rows of a dimension mapping: one row for the mapping (target and source dimension
     * names, their default members), or, for an extension table, one row per target entry with the
     * mapping's inheritance, filter and reserved settings (a target row with a default is keyed by
     * its own entry id). dimType (the mapping type) is not needed for the rows.
     */
    public List<DefaultMappingVO> generateVO(DynamicObject dimmapping, String dimType, boolean isExtendsTable) {
        List<DefaultMappingVO> result = new java.util.ArrayList<>();
        if (dimmapping == null) {
            return result;
        }
        kd.bos.dataentity.entity.DynamicObjectCollection targets = dimmapping.getDynamicObjectCollection("isdimmaptargentry");
        kd.bos.dataentity.entity.DynamicObjectCollection sources = dimmapping.getDynamicObjectCollection("isdimmapsrcentry");
        String srcName = joinNames(sources, "srcdimension");
        String srcDef = joinDefaults(sources, "isdimmapsrcdefval", "soucememnum");
        Object mappingId = dimmapping.getPkValue() != null ? dimmapping.getPkValue() : dimmapping.get("id");
        if (!isExtendsTable) {
            DefaultMappingVO vo = new DefaultMappingVO();
            vo.fill(joinNames(targets, "tagdimension"), joinDefaults(targets, "isdimmaptargdefval", "targetmemnum"), srcName, srcDef, mappingId);
            result.add(vo);
            return result;
        }
        for (DynamicObject targ : targets) {
            kd.bos.dataentity.entity.DynamicObjectCollection one = new kd.bos.dataentity.entity.DynamicObjectCollection();
            one.add(targ);
            String targDef = joinDefaults(one, "isdimmaptargdefval", "targetmemnum");
            DefaultMappingVO vo = new DefaultMappingVO();
            vo.fill(joinNames(one, "tagdimension"), targDef, srcName, srcDef,
                    targDef.isEmpty() ? mappingId : (targ.getPkValue() != null ? targ.getPkValue() : targ.get("id")));
            vo.fillExtends(refId(dimmapping.get("inheritancescheme")), refId(dimmapping.get("datafiltercondition")),
                    dimmapping.get("filtervalue"), dimmapping.get("reservedfield"), targ.get("datatype"));
            result.add(vo);
        }
        return result;
    }

    private static Long refId(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.valueOf(v.toString().trim());
    }

    private static String joinNames(kd.bos.dataentity.entity.DynamicObjectCollection rows, String dimField) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            Object dim = row.get(dimField);
            String name = dim instanceof DynamicObject ? ((DynamicObject) dim).getString("name") : null;
            if (name != null && !name.isEmpty()) {
                sb.append(sb.length() > 0 ? "," : "").append(name);
            }
        }
        return sb.toString();
    }

    private static String joinDefaults(kd.bos.dataentity.entity.DynamicObjectCollection rows, String defEntry, String numberField) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : rows) {
            if (row.getDataEntityType().getProperties().containsKey(defEntry)) {
                for (DynamicObject def : row.getDynamicObjectCollection(defEntry)) {
                    String num = def.getString(numberField);
                    if (num != null && !num.isEmpty()) {
                        sb.append(sb.length() > 0 ? "," : "").append(num);
                    }
                }
            }
        }
        return sb.toString();
    }

}
