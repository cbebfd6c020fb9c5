/*
 * List data provider that carries a model id, a year number and a period id, with getters and
 * setters. getData returns the base provider's page unchanged, so these values are stored but do
 * not change the rows loaded here.
 */
package kd.fi.bcm.formplugin.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

public class ReportListDataProvider extends ListDataProvider {

    private static final String BILL_COUNT = "billCount";

    private static final String REAL_COUNT = "realCount";

    private String modelId;
    
    private String yearNum;
    
    private String periodId;

    /**
     * All three values are passed as strings.
     */
    public ReportListDataProvider(String modelId,String yearNum,String periodId) {
        this.modelId = modelId;
        this.yearNum = yearNum;
        this.periodId = periodId;
    }

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String modelId) {
		this.modelId = modelId;
	}

	public String getYearNum() {
		return yearNum;
	}

	public void setYearNum(String yearNum) {
		this.yearNum = yearNum;
	}

	public String getPeriodId() {
		return periodId;
	}

	public void setPeriodId(String periodId) {
		this.periodId = periodId;
	}


    @Override
    public DynamicObjectCollection getData(int start, int limit) {
    	DynamicObjectCollection collection = super.getData(start, limit);
		return collection;
	}
}
