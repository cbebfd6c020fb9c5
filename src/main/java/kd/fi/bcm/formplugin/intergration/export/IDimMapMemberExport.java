package kd.fi.bcm.formplugin.intergration.export;

// AUTO-SKELETON

public interface IDimMapMemberExport {

    default String getSheetName(kd.bos.dataentity.entity.DynamicObject p0) {
        return null;
    }

    default void buildSheetHead(org.apache.poi.xssf.usermodel.XSSFWorkbook p0, org.apache.poi.xssf.usermodel.XSSFSheet p1, kd.bos.dataentity.entity.DynamicObject p2) {
        
    }

    default void writeData(Long p0, Long p1, org.apache.poi.xssf.usermodel.XSSFSheet p2) {
        
    }

    default void setAutoSizeColumn(org.apache.poi.xssf.usermodel.XSSFSheet p0) {
        
    }

    default void export(org.apache.poi.xssf.usermodel.XSSFWorkbook p0, Object p1) {
        
    }
}
