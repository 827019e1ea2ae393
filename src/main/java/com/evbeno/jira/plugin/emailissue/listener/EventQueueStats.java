/*
 * Holds queue timing and a snapshot of executor counters for the issue event pool, exposed through
 * getters and as JSON. Worker tasks feed timing through update(processor) after each run. The
 * listener copies pool counters in through the five-argument update. Both updates lock on this
 * object.
 */
package com.evbeno.jira.plugin.emailissue.listener;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import org.apache.log4j.Logger;

public class EventQueueStats {
	private static Logger logger = Logger
            .getLogger(EventQueueStats.class);
	private long timeInQueue;
	private long avgTimeInQueue;
	private int updateCount = 0;
	private long completedTaskCount;
	private long taskCount;
	private int queueSize;
	private int activeCount;
	private int maximumPoolSize;

	void update(AsyncEventProcessor processor) {
		// the time has to be adjusted by the 30 seconds the issue event listener is waiting before processing
		// timeInQueue = now - timeEnqueued - 30 seconds
		synchronized (this) {
			// Measured from enqueue to the end of run, minus the fixed scheduling delay. A task
			// enqueued at T that finishes at T+31200 ms gives 31200 - 30000 = 1200 ms.
			timeInQueue = System.currentTimeMillis() - processor.getTimeEnqueued() - IssueEventListener.DELAY_SECONDS*1000L;
			// For the first 100 samples this is a plain cumulative mean: avg 500 and a 300 ms
			// sample give (500*1+300)/2 = 400, with the count now 2. After that the count stays at
			// 100 and each new sample gets weight 1/100, e.g. (400*99+1400)/100 = 410. Integer
			// division truncates.
			if(updateCount<100){
				avgTimeInQueue = (avgTimeInQueue*updateCount+timeInQueue)/(++updateCount);
			} else {
				avgTimeInQueue = (avgTimeInQueue*(updateCount-1)+timeInQueue)/(updateCount);
			}
		}
	}

	public String toString () {
		return String.format("Executor stats: "+toJson().toString());
	}
	
	public JSONObject toJson () {
		JSONObject result = new JSONObject();
		try {
			result.put("timeInQueue", timeInQueue);
			result.put("totalCompleted", completedTaskCount);
			result.put("totalQueued", taskCount);
			result.put("queueSize", queueSize);
			result.put("activeWorkers", activeCount);
			result.put("maxWorkers", maximumPoolSize);
			result.put("avgTimeInQueue", avgTimeInQueue);
		} catch (JSONException e) {
			logger.error(e.getMessage(), e);
		} 
			
		return result;
	}

	public long getTimeInQueue() {
		return timeInQueue;
	}

	public long getAvgTimeInQueue() {
		return avgTimeInQueue;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public long getCompletedTaskCount() {
		return completedTaskCount;
	}

	public long getTaskCount() {
		return taskCount;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public int getMaximumPoolSize() {
		return maximumPoolSize;
	}

	public void update(long completedTaskCount, long taskCount, int queueSize, int activeCount, int maximumPoolSize) {
		synchronized (this) {
			this.completedTaskCount = completedTaskCount;
			this.taskCount = taskCount;
			this.queueSize = queueSize;
			this.activeCount = activeCount;
			this.maximumPoolSize = maximumPoolSize;
		}
	}
}
