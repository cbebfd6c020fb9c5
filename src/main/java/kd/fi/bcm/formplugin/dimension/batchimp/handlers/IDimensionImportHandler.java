/*
 * Follow-up hooks a dimension import calls with its inserted rows (postInsert) and its overwritten
 * rows (postOverride).
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.List;

import kd.fi.bcm.formplugin.dimension.batchimp.helper.OverrideResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

public interface IDimensionImportHandler {

    public void postInsert(List<PersistEntry> persistEntries);
    
    public void postOverride(List<OverrideResultEntry> overrideEntries);
   
}
