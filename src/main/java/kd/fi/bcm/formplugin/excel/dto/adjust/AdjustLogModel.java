package kd.fi.bcm.formplugin.excel.dto.adjust;

// AUTO-SKELETON
import java.io.Serializable;

public class AdjustLogModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String modelName;
    private String modelNumber;
    private String operateUser;
    private int adjustOperationStatus;
    private int operationType;
    private kd.fi.bcm.formplugin.excel.dto.DimMember scenario;
    private kd.fi.bcm.formplugin.excel.dto.DimMember year;
    private kd.fi.bcm.formplugin.excel.dto.DimMember period;
    private java.util.Date startTime;
    private java.util.Date endTime;
    private String errorLog;
    private int count;
    private int successCount;
    private int errorCount;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setModelName(String p0) {
        this.modelName = p0;
    }

    public void setModelNumber(String p0) {
        this.modelNumber = p0;
    }

    public void setOperateUser(String p0) {
        this.operateUser = p0;
    }

    public void setAdjustOperationStatus(int p0) {
        this.adjustOperationStatus = p0;
    }

    public void setOperationType(int p0) {
        this.operationType = p0;
    }

    public void setScenario(kd.fi.bcm.formplugin.excel.dto.DimMember p0) {
        this.scenario = p0;
    }

    public void setYear(kd.fi.bcm.formplugin.excel.dto.DimMember p0) {
        this.year = p0;
    }

    public void setPeriod(kd.fi.bcm.formplugin.excel.dto.DimMember p0) {
        this.period = p0;
    }

    public void setStartTime(java.util.Date p0) {
        this.startTime = p0;
    }

    public void setEndTime(java.util.Date p0) {
        this.endTime = p0;
    }

    public void setErrorLog(String p0) {
        this.errorLog = p0;
    }

    public void setCount(int p0) {
        this.count = p0;
    }

    public void setSuccessCount(int p0) {
        this.successCount = p0;
    }

    public void setErrorCount(int p0) {
        this.errorCount = p0;
    }
}
