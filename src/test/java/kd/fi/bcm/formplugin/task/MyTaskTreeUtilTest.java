/*
 * Tests MyTaskTreeUtil on trees of TreeNode built by node(), where each node's type comes from
 * TaskTypeEnum and its data map may hold taskstatus ("1" done, "0" not done, as the tests use
 * them). setTreeNodeStatus recomputes parents from their children. countAllTask records report and
 * unit totals per subtree. selectDisplay prunes units not listed and the parents they leave empty.
 * countNumber tallies done, overdue and soon-overdue nodes into a Counter.
 */
package kd.fi.bcm.formplugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.tree.TreeNode;

public class MyTaskTreeUtilTest {

    /**
     * The enum values are turned into strings because node types are set as strings.
     */
    private static final String VIRTUAL = String.valueOf(kd.fi.bcm.common.enums.TaskTypeEnum.VIRTUAL.getValue());
    private static final String REPORT = String.valueOf(kd.fi.bcm.common.enums.TaskTypeEnum.REPORT.getValue());
    private static final String TASK = String.valueOf(kd.fi.bcm.common.enums.TaskTypeEnum.UNFITASK.getValue());
    private static final String PARAM = String.valueOf(kd.fi.bcm.common.enums.TaskTypeEnum.PARAM.getValue());
    private static final String UNIT = String.valueOf(kd.fi.bcm.common.enums.TaskTypeEnum.REPORT_UNIT.getValue());
    /**
     * One day in milliseconds, used to shift end and warning times.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static TreeNode node(TreeNode parent, String id, String type, String status) {
        Map<String, Object> data = new HashMap<>();
        // Nodes made with a null status get no taskstatus entry at all.
        if (status != null) {
            data.put("taskstatus", status);
        }
        // The parent id is stored in the node, and the node is also added to the parent's child
        // list, so both links exist.
        TreeNode n = new TreeNode(parent == null ? null : parent.getId(), id, id, data);
        n.setType(type);
        if (parent != null) {
            parent.addChild(n);
        }
        return n;
    }

    @SuppressWarnings("unchecked")
    private static Object data(TreeNode n, String key) {
        return ((Map<String, Object>) n.getData()).get(key);
    }

    // ---- setTreeNodeStatus: a parent is complete only when every child is

    @Test
    public void oneUndoneUnitLeavesItsAncestorsUndone() {
        TreeNode root = node(null, "root", VIRTUAL, null);
        TreeNode task = node(root, "t1", TASK, "1");
        TreeNode report = node(task, "r1", REPORT, "1");
        node(report, "u1", UNIT, "1");
        node(report, "u2", UNIT, "0");
        node(task, "p1", PARAM, null);
        TreeNode done = node(root, "t2", TASK, "0");
        TreeNode doneReport = node(done, "r2", REPORT, "0");
        node(doneReport, "u3", UNIT, "1");
        node(done, "p2", PARAM, null);

        // u2 is not done, so r1 and then t1 turn "0", although both started as "1". Under t2 the
        // only unit is done, so r2 and t2 turn "1"; the param nodes carry no status and do not
        // hold t2 back.
        MyTaskTreeUtil.setTreeNodeStatus(root);

        assertEquals("0", data(report, "taskstatus"));
        assertEquals("0", data(task, "taskstatus"));
        assertEquals("1", data(doneReport, "taskstatus"));
        assertEquals("1", data(done, "taskstatus"));
    }

    // ---- countAllTask: reports and report units per subtree

    @Test
    public void reportsAndUnitsAreCountedPerSubtree() {
        TreeNode root = node(null, "root", VIRTUAL, null);
        TreeNode task = node(root, "t1", TASK, null);
        TreeNode r1 = node(task, "r1", REPORT, null);
        node(r1, "u1", UNIT, null);
        node(r1, "u2", UNIT, null);
        node(r1, "u3", UNIT, null);
        TreeNode r2 = node(task, "r2", REPORT, null);
        node(r2, "u4", UNIT, null);
        node(root, "t2", TASK, null);

        Counter counter = new Counter();
        // total[0] counts reports and total[1] counts report units; r1 and t1 each get a "count"
        // entry "reports,units" for their own subtree, so r1 gets "1,3" and t1 gets "2,4".
        int[] total = MyTaskTreeUtil.countAllTask(root, counter);

        assertEquals(2, total[0]);
        assertEquals(4, total[1]);
        assertEquals("1,3", data(r1, "count"));
        assertEquals("2,4", data(task, "count"));
        // The tree holds eight nodes under the root, and the counter is expected to reach 8.
        assertEquals(8, counter.getNum());
    }

    // ---- selectDisplay: hidden units go, and so do parents they leave empty

    @Test
    public void hiddenUnitsAndTheParentsTheyEmptyAreRemoved() {
        TreeNode root = node(null, "root", VIRTUAL, null);
        TreeNode t1 = node(root, "t1", TASK, null);
        TreeNode r1 = node(t1, "r1", REPORT, null);
        node(r1, "u1", UNIT, null);
        node(r1, "u2", UNIT, null);
        TreeNode t2 = node(root, "t2", TASK, null);
        TreeNode r2 = node(t2, "r2", REPORT, null);
        node(r2, "u3", UNIT, null);
        node(t2, "p2", PARAM, null);

        // The list names the units to keep, and the returned ids are those removed: u1 and u3,
        // then r2 once it has no units left. t2 survives because its param node p2 stays.
        List<String> deleted = MyTaskTreeUtil.selectDisplay(null, root, Arrays.asList("u2"));

        assertEquals(new HashSet<>(Arrays.asList("u1", "u3", "r2")), new HashSet<>(deleted));
        assertNotNull(root.getTreeNode("u2"));
        assertNotNull(root.getTreeNode("t2"));
        assertNotNull(root.getTreeNode("p2"));
        assertNull(root.getTreeNode("r2"));
    }

    @Test
    public void rootStaysWhenNothingIsShown() {
        TreeNode root = node(null, "root", VIRTUAL, null);
        TreeNode r1 = node(root, "r1", REPORT, null);
        node(r1, "u1", UNIT, null);
        MyTaskTreeUtil.selectDisplay(null, root, Arrays.<String>asList());
        // With nothing listed, every unit and report is removed, but the root itself is kept, now
        // without children.
        assertEquals(0, root.getChildren().size());
    }

    // ---- countNumber: done, overdue and coming overdue by calendar day

    @Test
    @SuppressWarnings("unchecked")
    public void overdueAndWarningAreCountedByDay() {
        Date now = new Date();
        // The unit end time is given as today's "yyyy-MM-dd" text, so countNumber is fed a date
        // string here as well as Date values.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(now);
        TreeNode root = node(null, "root", VIRTUAL, null);
        TreeNode late = node(root, "r1", REPORT, "0");
        ((Map<String, Object>) late.getData()).put("endtime", new Date(now.getTime() - 2 * DAY));
        TreeNode ok = node(late, "u1", UNIT, "0");
        ((Map<String, Object>) ok.getData()).put("endtime", today);
        ((Map<String, Object>) ok.getData()).put("warningbegintime", new Date(now.getTime() - DAY));
        TreeNode future = node(late, "u2", UNIT, "0");
        ((Map<String, Object>) future.getData()).put("endtime", new Date(now.getTime() + 5 * DAY));
        ((Map<String, Object>) future.getData()).put("warningbegintime", new Date(now.getTime() + 2 * DAY));
        node(late, "u3", UNIT, "1");
        node(root, "r2", REPORT, "1");

        Counter c = new Counter();
        // REPORT nodes feed the task counts and UNIT nodes feed the report counts. r1 ended two
        // days ago and is not done, so it is the one overdue task, and r2 is the done one. Among
        // units, u3 is done, and u1 and u2 are not overdue; u1 ends today but is not overdue
        // because only the calendar day is compared. Only u1, whose warning time has passed, is
        // coming overdue.
        MyTaskTreeUtil.countNumber(root, c);

        assertEquals(1, c.getTaskDone());
        assertEquals(1, c.getTaskUndone());
        assertEquals(1, c.getTaskHasOverdue());
        assertEquals(0, c.getTaskUnOverdue());
        assertEquals(1, c.getReportDone());
        assertEquals(0, c.getReportHasOverdue());
        assertEquals(2, c.getReportUnOverdue());
        assertEquals(1, c.getReportComingOverdue());
    }

    // ---- keys

    @Test
    public void keysJoinPartsWithCommas() {
        assertEquals("a,b,c", MyTaskTreeUtil.genUniqueKey("a", "b", "c"));
        // A single long is simply turned into text.
        assertEquals("7", MyTaskTreeUtil.genUniqueLongKey(7L));
    }
}
