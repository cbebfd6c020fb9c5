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

    public static MemAndComVO generateMemAndComVO(Long selectId) {
        // Missing: the member-and-combination setting layout (MemAndComVO) is not in this repo.
        return null;
    }

    /** The dimension mappings (bcm_isdimmap) of the scheme, by number. */
    public DynamicObject[] querySimpleDimmapping() {
        return queryDimmapping(new QFilter[]{new QFilter("scheme", "=", schemeId())});
    }

    public List<String> checkDim() {
        // Missing: the completeness rules for a scheme's dimension mappings are not in this repo.
        return new java.util.ArrayList<>(0);
    }

    public void checkEnableDimAndAdd() {
        // Missing: the automatic mapping rules to add on enabling are not in this repo.
    }

    public DynamicObject[] insertDimPreData() {
        // Missing: the preset dimension mappings of a scheme are not in this repo.
        return null;
    }

    /** The name of the scheme's dimension mapping with the number; the number when it has none. */
    public String getDimMappingName(String text) {
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_isdimmap", "name",
                new QFilter[]{new QFilter("scheme", "=", schemeId()), new QFilter("number", "=", text)});
        String name = row == null ? null : row.getString("name");
        return name == null || name.isEmpty() ? text : name;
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
