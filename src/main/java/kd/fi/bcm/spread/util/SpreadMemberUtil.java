package kd.fi.bcm.spread.util;

// AUTO-SKELETON
import java.io.Serializable;

public class SpreadMemberUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void dealCellOrgDimMemMap(java.util.Map<String,String> p0) {
        
    }

    public static String fillPageDimMembers(long p0, kd.fi.bcm.spread.domain.view.SpreadManager p1, java.util.Map<String,String> p2) {
        return null;
    }

    public static java.util.Map<String, Object> getExtCellInfo(kd.fi.bcm.spread.domain.view.SpreadManager p0, kd.fi.bcm.spread.domain.view.builder.PositionInfo p1, java.util.Map<kd.fi.bcm.common.enums.DimTypesEnum,Object> p2, kd.fi.bcm.spread.domain.Cell p3, long p4, boolean p5) {
        return null;
    }

    public static java.util.Map<String, Object> getCellInfo(kd.fi.bcm.spread.domain.view.SpreadManager p0, java.util.Map<kd.fi.bcm.common.enums.DimTypesEnum,Object> p1, kd.fi.bcm.spread.domain.Cell p2, long p3, boolean p4) {
        return null;
    }

    public static String getDimNumberBySm(kd.fi.bcm.spread.domain.view.SpreadManager p0, kd.fi.bcm.common.enums.DimTypesEnum p1) {
        return null;
    }

    public static java.util.Map<String, String> getCellDimMemberMap(kd.fi.bcm.spread.domain.view.SpreadManager p0, java.util.Map<kd.fi.bcm.common.enums.DimTypesEnum,Object> p1, kd.fi.bcm.spread.domain.Cell p2, long p3, boolean p4) {
        return null;
    }

    public static java.util.Map<String, String> getCellDimMemberMap(java.util.Map<String,String> p0, String p1, java.util.Map<kd.fi.bcm.common.enums.DimTypesEnum,Object> p2, kd.fi.bcm.spread.domain.Cell p3, long p4, boolean p5) {
        return null;
    }

    public static java.util.Map<String, String> getCellDimMemberMap(java.util.Map<String,String> p0, String p1, java.util.Map<kd.fi.bcm.common.enums.DimTypesEnum,Object> p2, Object p3, long p4, boolean p5) {
        return null;
    }
}
