/*
 * Base for merge confirm dialogs. Each click on a registered button builds a MergeCondition. The
 * subclass fills it for the three confirm keys, and the other keys mark it unconfirmed. The
 * condition is then always returned to the parent and the view closed.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.mergecontrol.MergeCondition;

public abstract class MergeConfirmBasePlugin extends AbstractFormPlugin{

	@Override
	public void initialize(){
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btncalok","btncalunok","btncancel","btn_close","btn_ok");

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key is lowercased so it matches the lowercase case labels.
		String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);
		MergeCondition condition = new MergeCondition();
		switch(key){
			case "btncalok":
			case "btn_ok":
				fillConfirmData(condition);
				break;
			case "btncalunok":
				fillConfirmData(condition);
				break;
			case "btncancel":
			case "btn_close":
				condition.setConfirmed(false);
				break;
			default:
				condition.setConfirmed(false);
				break;
		}

		getView().returnDataToParent(condition);
		getView().close();
	}

	/**
	 * Called only for btncalok, btn_ok and btncalunok. The subclass copies the user's choices into
	 * the condition.
	 */
	protected abstract void fillConfirmData(MergeCondition condition);
}
