/*
 * Mutable tally shared by the task plugins and the tree utilities: a caller creates one, passes it
 * into a counting walk, then reads the getters. Counts are kept separately for report rows and for
 * task rows, split into done, overdue, coming overdue and not overdue. It computes nothing itself,
 * so totals such as all tasks are summed by the caller.
 */
package kd.fi.bcm.formplugin.task;

/**
 * Description:我的主页任务树计数服务
 *
 */
public class Counter {

	private int num;
	/**
	 * Row index of the first task in the filled grid. -1 means none was recorded, and callers
	 * check for a non-negative value before expanding.
	 */
	private int firstTaskRow = -1;

	private int reportDone=0;
	private int reportHasOverdue=0;
	private int reportComingOverdue=0;
	private int reportUnOverdue=0;

	private int taskDone=0;
	private int taskUndone=0;
	private int taskHasOverdue=0;
	private int taskComingOverdue=0;
	private int taskUnOverdue=0;


	/**
	 * @return the num
	 */
	public int getNum() {
		return num;
	}

	/**
	 * @param num the num to set
	 */
	public void setNum(int num) {
		this.num = num;
	}

	public int getFirstTaskRow() {
		return firstTaskRow;
	}

	public void setFirstTaskRow(int firstTaskRow) {
		this.firstTaskRow = firstTaskRow;
	}

	public int getReportDone() {
		return reportDone;
	}

	public void setReportDone(int reportDone) {
		this.reportDone = reportDone;
	}

	public int getReportHasOverdue() {
		return reportHasOverdue;
	}

	public void setReportHasOverdue(int reportHasOverdue) {
		this.reportHasOverdue = reportHasOverdue;
	}

	public int getReportComingOverdue() {
		return reportComingOverdue;
	}

	public void setReportComingOverdue(int reportComingOverdue) {
		this.reportComingOverdue = reportComingOverdue;
	}

	public int getReportUnOverdue() {
		return reportUnOverdue;
	}

	public void setReportUnOverdue(int reportUnOverdue) {
		this.reportUnOverdue = reportUnOverdue;
	}

	public int getTaskDone() {
		return taskDone;
	}

	public void setTaskDone(int taskDone) {
		this.taskDone = taskDone;
	}

	public int getTaskUndone() {
		return taskUndone;
	}

	public void setTaskUndone(int taskUndone) {
		this.taskUndone = taskUndone;
	}

	public int getTaskHasOverdue() {
		return taskHasOverdue;
	}

	public void setTaskHasOverdue(int taskHasOverdue) {
		this.taskHasOverdue = taskHasOverdue;
	}

	public int getTaskComingOverdue() {
		return taskComingOverdue;
	}

	public void setTaskComingOverdue(int taskComingOverdue) {
		this.taskComingOverdue = taskComingOverdue;
	}

	public int getTaskUnOverdue() {
		return taskUnOverdue;
	}

	public void setTaskUnOverdue(int taskUnOverdue) {
		this.taskUnOverdue = taskUnOverdue;
	}
}
