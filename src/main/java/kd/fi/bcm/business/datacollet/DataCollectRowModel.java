/*
 * Row model built from an organisation id, a template id and a number; it has no fields.
 */
package kd.fi.bcm.business.datacollet;

public class DataCollectRowModel {

    public DataCollectRowModel(Long orgId, Long templateId, String orgNum) {
    }
}
