/*
 * Gives a schedule sub-page a way to hand back its config string and scene id, both of which may
 * be null. It can also read a config passed in through the form's show parameters, keyed by this
 * interface's class name.
 */
package kd.fi.bcm.task.common;

import javax.annotation.Nullable;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public interface IScheduleSubPage {

    /**
     * get config
     *
     * @return config
     */
    @Nullable
    String sendConfig();

    @Nullable
    Long sendScene();

    /**
     * get config from {@link FormShowParameter}
     *
     * @return config
     */
    default String getConfigFromFormShowParameter() {
        // Only form plugins have a view to read parameters from; any other implementer gets null.
        if (this instanceof AbstractFormPlugin) {
            FormShowParameter parameter = ((AbstractFormPlugin) this).getView().getFormShowParameter();
            return (String) parameter.getCustomParam(IScheduleSubPage.class.getName());
        }
        return null;
    }


}
