/*
 * Runs no checks of its own: beforeValidate only calls getEffectRows, so the effective-row list is
 * obtained against this validator's sheet and held in the context.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

/**
 * 调整单预制一些处理信息，用于后续处理
 * <p>
 * 校验中获取单元格内容约定使用：
 * getCell(row,col)/getCell(row, colKey)
 * setCellError也要使用公共方法，不允许直接
 * iterator提供统一的迭代器
 * </p>
 */
public class AdjustAfterSpreadValidator extends AbstractSpreadValidator {
    @Override
    protected void beforeValidate() {
        getEffectRows();
    }

    @Override
    protected void dealValidate() {
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustAfterSpreadValidator";
    }
}
