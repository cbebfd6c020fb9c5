package kd.fi.bcm.business.invest.taskjob;

public class InvElimSpreadGenerateJobHandler {
}
