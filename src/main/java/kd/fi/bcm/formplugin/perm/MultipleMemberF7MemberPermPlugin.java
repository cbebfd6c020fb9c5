/*
 * Removes duplicate members from the picker's selected entry after the add-one or add-all buttons
 * run. Rows are deduplicated by member number, and the first row with each number is kept.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.database.MultipleMemberF7BasePlugin;

/**
 * @Description 查询用户组织成员F7选择界面动态表单插件
 */
public class MultipleMemberF7MemberPermPlugin extends MultipleMemberF7BasePlugin {

    private static final String ADDONEB = "addoneb";
    private static final String ADDALLB = "addallb";
    private static final String ENTRYENTITY = "entryentity1";

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 处理员工用户重复问题
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Other buttons are left to the base class. Only the two add actions can append rows that
        // repeat existing ones.
        if (key.equals(ADDONEB) || key.equals(ADDALLB)) {
            // 按成员编码去重，删除重复的分录行
            int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
            // Holds the member numbers already seen in rows above the current index.
            Set<String> numberList = new HashSet();
            for (int index = 0; index < rowCount; index++) {
                DynamicObject[] member = this.getModel().getEntryEntity(ENTRYENTITY, index, index + 1);
                if (member != null) {
                    // The property at position 2 of the row object is used as the duplicate key.
                    String memberNumber = member[0].getString(2);
                    if (numberList.contains(memberNumber)) {
                        this.getModel().deleteEntryRow(ENTRYENTITY, index);
                        // Deleting shifts later rows up by one, so both the index and the bound
                        // drop to recheck the same slot. With rows A, B, A, C, row 2 is deleted
                        // and C moves to index 2, which the next pass checks.
                        --index;
                        --rowCount;
                    } else {
                        numberList.add(memberNumber);

                    }
                }
            }
        }
    }


}
