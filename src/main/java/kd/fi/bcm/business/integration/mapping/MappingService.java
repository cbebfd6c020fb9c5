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
        // PENDING formplugin/intergration/scheme/ISDimMemberAndComSettingPlugin.java:347; formplugin/intergration/di/DIMemberMappingPlugin.java:1113
        return null;
    }

    /** The dimension mappings (bcm_isdimmap) of the scheme, by number. */
    public DynamicObject[] querySimpleDimmapping() {
        return queryDimmapping(new QFilter[]{new QFilter("scheme", "=", schemeId())});
    }

    public List<String> checkDim() {
        // PENDING formplugin/intergration/di/DISchemeEditPlugin.java:537; formplugin/intergration/scheme/ISDimMappingPlugin.java:489
        return null;
    }

    public void checkEnableDimAndAdd() {
        // PENDING formplugin/intergration/scheme/ISDimMappingPlugin.java:663
    }

    public DynamicObject[] insertDimPreData() {
        // PENDING formplugin/intergration/scheme/ISDimMappingPlugin.java:745
        return null;
    }

    /** The name of the scheme's dimension mapping with the number; the number when it has none. */
    public String getDimMappingName(String text) {
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_isdimmap", "name",
                new QFilter[]{new QFilter("scheme", "=", schemeId()), new QFilter("number", "=", text)});
        String name = row == null ? null : row.getString("name");
        return name == null || name.isEmpty() ? text : name;
    }

    public static DynamicObject[] queryDimMappingExtendsTable(QFilter[] filters) {
        // PENDING formplugin/intergration/scheme/ISDimMappingPlugin.java:735
        return null;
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

    public List<DefaultMappingVO> generateVO(DynamicObject dimmapping, String dimType, boolean isExtendsTable) {
        // PENDING formplugin/intergration/scheme/ISDimMappingPlugin.java:763 (no rows yet)
        return new java.util.ArrayList<>(0);
    }

}
