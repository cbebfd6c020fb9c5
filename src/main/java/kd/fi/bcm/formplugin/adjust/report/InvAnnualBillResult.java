/*
 * Package-private subclass of BillResult that adds nothing of its own.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.formplugin.impexport.BillResult;

class InvAnnualBillResult extends BillResult {


}
