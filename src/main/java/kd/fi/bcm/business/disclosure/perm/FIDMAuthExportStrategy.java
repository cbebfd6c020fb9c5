/*
 * An export strategy that adds no members of its own to AbstractExportStrategy and has an empty
 * public constructor.
 */
package kd.fi.bcm.business.disclosure.perm;

import kd.fi.bcm.business.export.strategy.AbstractExportStrategy;

public class FIDMAuthExportStrategy extends AbstractExportStrategy {

    public FIDMAuthExportStrategy() {
    }
}
