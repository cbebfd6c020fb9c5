/*
 * Holds a period member's start and end as separate month and day numbers, plus its id, model id
 * and modify time. Every field is a boxed type or a Date, so each is null until set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

public class PeriodMemberEx {
    private Long id;
    /**
     * Values are stored as given with no range check, so a pair such as month 2, day 30 is
     * accepted, and unboxing any unset field into an int throws NullPointerException.
     */
    private Integer effmonth;//开始月份
    private Integer effday;//开始日期
    private Integer expmonth;//结束月份
    private Integer expday;//结束日期
    private Long modelId;
    private Date modifytime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(Integer effmonth) {
        this.effmonth = effmonth;
    }

    public Integer getEffday() {
        return effday;
    }

    public void setEffday(Integer effday) {
        this.effday = effday;
    }

    public Integer getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(Integer expmonth) {
        this.expmonth = expmonth;
    }

    public Integer getExpday() {
        return expday;
    }

    public void setExpday(Integer expday) {
        this.expday = expday;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
