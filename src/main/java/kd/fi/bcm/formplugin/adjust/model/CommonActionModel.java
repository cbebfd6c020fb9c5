/*
 * Action model that emits the base ActionModel instruction unchanged, under its given sign.
 */
package kd.fi.bcm.formplugin.adjust.model;

class CommonActionModel extends ActionModel {

    public CommonActionModel(String actionSign) {
        super(actionSign);
    }

    @Override
    public Object createInstruction() {
        return super.createInstruction();
    }
}
