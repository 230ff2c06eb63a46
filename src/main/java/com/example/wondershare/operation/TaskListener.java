/*
 * Callback through which TaskCore delivers each parsed BasicAnalytic result to the requester.
 */
package com.example.wondershare.operation;

public interface TaskListener {

	/**
	 * 任务执行完后，该方法负责回调。
	 * @param bisicanalytic		该任务的解析对象，无论任务执行是否成功均不会为空。以父类BasicAnalytic来区分
	 */
	public void onFinish_Task(BasicAnalytic bisicanalytic);
	
}
