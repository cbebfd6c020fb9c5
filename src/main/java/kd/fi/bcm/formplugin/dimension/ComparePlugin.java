/*
 * Form plugin that keeps all of ImportDiffPlugin's behaviour; its only override passes the
 * new-data event straight to the parent.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.EventObject;

import kd.fi.bcm.formplugin.dimension.batchimp.plugins.ImportDiffPlugin;

public class ComparePlugin extends ImportDiffPlugin{



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

}
