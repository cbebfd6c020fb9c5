/*
 * Defines how a postman names its tabs, reports its sort mode and pulls entity and template keys
 * out of a pair. SortEnum ties each sort mode to a form entity number.
 */
package kd.fi.bcm.formplugin.report.postman;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.fi.bcm.common.Pair;

public interface ITabSort extends Serializable {

    String getTabKey(Pair<Object, Object> curPair);

    SortEnum getTabSort();

    Object getEntityPK(Pair<Object, Object> p);

    Object getTemplatePK(Pair<Object, Object> p);

    enum SortEnum {
        /**
         * Each constant carries the form entity number that
         * AbstractReportPostman.getFormEntityNumber hands out.
         */
        SORT_ENT("bcm_entitymembertree"), SORT_TEMPLATE("bcm_templateentity");

        @JsonProperty
        private String entityNumber;

        public String getEntityNumber() {
            return entityNumber;
        }

        SortEnum(String entityNumber) {
            this.entityNumber = entityNumber;
        }
    }
}
