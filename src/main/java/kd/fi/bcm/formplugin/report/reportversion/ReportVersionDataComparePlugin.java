/*
 * Shows how one selected cell's value compares across the saved versions of a report. On creation
 * it reads the row, column, current value and dimension text from the form parameters and fills
 * the cell address and current value. It then adds one entry row per version from
 * ReportVersionDataHandle.getRptReportVersions, each holding that version's value for the same
 * cell. Strings recognised as OA dates are converted before display. Two buttons show and hide the
 * dimension-info panel, and every click refreshes the panel's text.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ReportVersionDataComparePlugin extends AbstractBaseListPlugin{
	/**
	 * Keys of the dimension-info code editor, its container and the show and hide buttons.
	 */
	private static final String DIMINFO = "diminfo";
	private static final String DIMINFOCONTAINER = "diminfocontainer";
	private static final String OPENDIMINFO = "opendiminfo";
	private static final String HIDEDIMINFO = "hidediminfo";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(OPENDIMINFO,HIDEDIMINFO);
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Integer row = (Integer) this.getView().getFormShowParameter().getCustomParam("selrow");
		Integer col = (Integer) this.getView().getFormShowParameter().getCustomParam("selcol");
		Object value = this.getView().getFormShowParameter().getCustomParam("value");
		String showMessage = (String) this.getView().getFormShowParameter().getCustomParam("showMessage");
		// xy2Pos takes the column first and the row second.
		this.getModel().setValue("cellrange", ExcelUtils.xy2Pos(col, row));
		if(value instanceof String) {
			// A string recognised as an OA date is formatted to UTC and parsed. Other strings and
			// non-string values are stored unchanged.
			if(DateTimeUtils.isOADate((String)value)) {
				this.getModel().setValue("cellvalue", DateTimeUtils.parseUTC(DateTimeUtils.formatDateToUTC((String)value)));
			}else {
				this.getModel().setValue("cellvalue", value);
			}
		}else {
			this.getModel().setValue("cellvalue", value);
		}
		CodeEdit edit = (CodeEdit)this.getControl(DIMINFO);
		edit.setText(showMessage);
		// The dimension panel and the hide button start hidden, so only the open button shows.
		this.getView().setVisible(false, DIMINFO);
		this.getView().setVisible(false, DIMINFOCONTAINER);
		this.getView().setVisible(false, HIDEDIMINFO);
		DynamicObjectCollection verDoc = ReportVersionDataHandle.getRptReportVersions(this.getView().getFormShowParameter());
		// The entry key is taken from the parent of the versionnumber property instead of a fixed
		// name.
		String entryKey = this.getModel().getProperty("versionnumber").getParent().getName();
		// All rows are created in one batch, and index then addresses the row matching each
		// version in verDoc order.
		this.getModel().batchCreateNewEntryRow(entryKey, verDoc.size());
		int index = 0;
		for(DynamicObject verRpt : verDoc) {
			this.getModel().setValue("versionnumber", verRpt.getString("versionnumber"),index);
			this.getModel().setValue("versionname", verRpt.getString("versionname"),index);
			String dataStr = verRpt.getString("data");
			// Each version's stored data JSON is deserialized into a SpreadManager before its cell
			// is read.
			SpreadManager sm = JsonSerializerUtil.toSpreadManager(dataStr);
			// The cell is read from the first sheet at the same row and column as the selection.
			Cell cell = sm.getBook().getSheet(0).getCell(row, col);
			if(cell.getValue() instanceof String) {
				if(DateTimeUtils.isOADate((String)cell.getValue())) {
					this.getModel().setValue("vervalue", DateTimeUtils.parseUTC(DateTimeUtils.formatDateToUTC((String)cell.getValue())), index);
				}else {
					this.getModel().setValue("vervalue", cell.getValue(), index);
				}
			}else {
				this.getModel().setValue("vervalue", cell.getValue(), index);
			}

			index++;
		}
	}
	
	@Override
    public void click(EventObject evt) {
       super.click(evt);
       String key = ((Control)evt.getSource()).getKey();
       // Open shows the container, the editor and the hide button and hides the open button; hide
       // reverses each of these, so only one of the two buttons is visible at a time.
       switch(key) {
       	case OPENDIMINFO:
       		this.getView().setVisible(true, DIMINFOCONTAINER);
       		this.getView().setVisible(true, DIMINFO);
       		this.getView().setVisible(false, OPENDIMINFO);
       		this.getView().setVisible(true, HIDEDIMINFO);
       		break;
       	case HIDEDIMINFO:
       		this.getView().setVisible(false, DIMINFO);
       		this.getView().setVisible(false, DIMINFOCONTAINER);
       		this.getView().setVisible(true, OPENDIMINFO);
       		this.getView().setVisible(false, HIDEDIMINFO);
       		break;
       	default:
       		break;
		}
       // The editor text is reset and all four controls are refreshed after every click, including
       // clicks that match neither case.
       String showMessage = (String) this.getView().getFormShowParameter().getCustomParam("showMessage");
       CodeEdit edit = (CodeEdit)this.getControl(DIMINFO);
		edit.setText(showMessage);
		this.getView().updateView(DIMINFOCONTAINER);
		this.getView().updateView(DIMINFO);
		this.getView().updateView(OPENDIMINFO);
		this.getView().updateView(HIDEDIMINFO);
	}
	
}
