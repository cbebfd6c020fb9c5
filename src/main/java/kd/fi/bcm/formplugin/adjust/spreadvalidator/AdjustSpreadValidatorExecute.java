/*
 * Runs an ordered set of spread validators against one adjustment model and sheet. addValidator
 * wires the shared error catcher and context into each validator. excute then runs the validators
 * in insertion order and starts none once the shared catcher reports failure. It keeps the
 * affected rows from the first validator that returns a non-null list.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.LinkedHashMap;
import java.util.List;

import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 规则执行器
 */
public class AdjustSpreadValidatorExecute {

	private AdjustOperationContext ctx;
	private AdjustModel adjustModel;
	private Sheet sheet;
	private List<Integer> effectRowList;

	// 规则的有序集合
	private final LinkedHashMap<Class<? extends AbstractSpreadValidator>, AbstractSpreadValidator> validators = new LinkedHashMap<>(
			16);
	protected AdjustErrorCatcher errorCatcher;

	/**
	 * Leaves every field null; a subclass using it must override the getters that would read them.
	 */
	AdjustSpreadValidatorExecute() {
	}

	public AdjustSpreadValidatorExecute(AdjustErrorCatcher errorCatcher, AdjustOperationContext ctx, AdjustModel adjustModel, Sheet sheet) {
		this.adjustModel = adjustModel;
		this.sheet = sheet;
		this.ctx = ctx;
		this.errorCatcher = errorCatcher;
	}

	public AdjustErrorCatcher getErrorCatcher() {
		return errorCatcher;
	}

	/**
	 * Keyed by class, so adding a second validator of the same class replaces the first but keeps
	 * its original position in the LinkedHashMap order.
	 */
	public void addValidator(AbstractSpreadValidator validator) {
		// Wiring goes through the getters rather than the fields, so a subclass's overridden
		// catcher and context reach every validator.
		validator.setErrorCatcher(getErrorCatcher());
		validator.setCtx(getCtx());
		validators.put(validator.getClass(), validator);
	}

	/**
	 * 执行器执行
	 */
	public void excute() {
		validators.forEach((type, validator) -> {
			// The check comes before each validator, so after the first failure every later
			// validator is skipped.
			if (this.isSuccess()) {
				validator.setCheckData(this.getAdjustModel(), this.getSheet());
				validator.validate();
				// 记录校验器返回的影响行
				if (this.effectRowList == null) {
					this.effectRowList = validator.getEffectRows();
				}
			}
		});
	}

	/**
	 * 当前执行过程调整单的业务模型
	 */
	public AdjustModel getAdjustModel() {
		return adjustModel;
	}

	/**
	 * 当前执行过程调整单的数据模型
	 */
	public Sheet getSheet() {
		return sheet;
	}
	/**
	 * 设置sheet
	 */
	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}

	/**
	 * 执行结果
	 */
	public boolean isSuccess() {
		return getErrorCatcher().isSuccess();
	}

	/**
	 * 获取当前操作
	 */
	public String getOperationKey() {
		return (String) getCtx().getProperty("OperationKey");
	}

	/**
	 * 设置当前操作
	 */
	public void setOperationKey(String operationKey) {
		// Removing first leaves exactly one OperationKey entry in the context's user objects.
		getCtx().getUserObject().removeAll("OperationKey");
		getCtx().addUserObject("OperationKey", operationKey);
	}

	public List<Integer> getEffectRows() {
		return effectRowList;
	}

	public AdjustOperationContext getCtx() {
		return ctx;
	}

}
