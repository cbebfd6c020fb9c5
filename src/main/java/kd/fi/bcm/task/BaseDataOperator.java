/*
 * Runs a base-data import through BaseDataImportHelper whenever the operator executes, ignoring
 * both arguments and always reporting success.
 */
package kd.fi.bcm.task;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;

public class BaseDataOperator extends Operator{

    @Override
    public boolean doOperation(DynamicObject param, Map<String, Object> paramMap) {

        new BaseDataImportHelper().importBaseData();
        return true;
    }
}
