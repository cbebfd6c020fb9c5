/*
 * Model list variant whose setFilter adds no conditions, even inherited ones.
 */
package kd.fi.bcm.formplugin.model;

import kd.bos.form.events.SetFilterEvent;

public class ModelListForAI extends ModelList{

    @Override
    public void setFilter(SetFilterEvent e) {
        //不添加任何过滤条件
    }
}
