/*
 * Receives Jira issue events and workflow post-function tasks and runs them either on a shared
 * scheduled pool after a 30-second delay, or at once on the calling thread. The pool, the
 * synchronous flag, the mail queue and the stats are static, so every listener instance shares
 * them. The pool is built lazily from the stored worker count and can be resized or switched off
 * through setMaxWorkerThread. Registration with the event publisher happens in afterPropertiesSet
 * and is undone in destroy, which also shuts the pool down.
 */
package com.evbeno.jira.plugin.emailissue.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.evbeno.jira.plugin.emailissue.config.ConfigurationManager;
import com.evbeno.jira.plugin.emailissue.entity.Configuration;
import com.evbeno.jira.plugin.emailissue.events.EventProcessor;
import com.evbeno.jira.plugin.emailissue.queue.MailQueue;
import com.evbeno.jira.plugin.emailissue.util.Authorizer;
import com.evbeno.jira.plugin.emailissue.workflow.AsyncPostFunctionExecutor;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class IssueEventListener implements InitializingBean, DisposableBean {
	private Logger logger = Logger.getLogger(getClass());
    private final EventPublisher eventPublisher;
    private final Authorizer authorizer;
    private final EventProcessor eventProcessor;
    private final ConfigurationManager configurationManager;
    private static MailQueue mailQueue; 
    private static boolean synchronousEventProcessing;
    private static ScheduledThreadPoolExecutor eventExecutor;
    private final static EventQueueStats eventQueueStats = new EventQueueStats();
    public final static int DELAY_SECONDS = 30;
    private final static int MAX_WORKER_THREADS = 64;

    public IssueEventListener(EventProcessor eventProcessor, EventPublisher eventPublisher, Authorizer authorizer, ConfigurationManager configurationManager) {
        this.eventPublisher = eventPublisher;
        this.eventProcessor = eventProcessor;
        this.authorizer = authorizer;
        this.configurationManager = configurationManager;

        // Double-checked creation: only the first constructed instance builds the static mail
        // queue, and later instances reuse it.
        if(mailQueue==null){
        	synchronized(IssueEventListener.class){
        		if(mailQueue==null){
        			mailQueue = new MailQueue(this.configurationManager);
        		}
        	}
        }
    }

    /**
     * Called when the plugin has been enabled.
     */
    @Override    
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    /**
     * Called when the plugin is being disabled or removed.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        // Locks on the same object as getEventExecutor, so a pool cannot be created and shut down
        // at the same time. With the library's default policy, tasks already scheduled with a
        // delay still run after shutdown.
        synchronized (eventQueueStats) {
            if(eventExecutor!=null) {
                eventExecutor.shutdown();
                eventExecutor = null;
            }
        }
    }

    @EventListener
    public void onIssueEvent(IssueEvent issueEvent) {
    	try {
    		// Events not flagged to send mail are dropped before any license check or scheduling,
    		// and any failure below is logged rather than thrown back to the publisher.
    		if (!issueEvent.isSendMail())
    			return;
    		
	    	if(!this.authorizer.authorize().isValid()){
	    		logger.warn("Email This Issue license is invalid. Please contact info@vendor.example ");
	    		return;
	    	}
	        ScheduledThreadPoolExecutor executor = getEventExecutor();
	        if(executor!=null) {
		        // The event's user is captured now because the task runs later on a pool thread
		        // that has no request user.
		        AsyncEventProcessor asyncEventProcessor = new AsyncEventProcessor(this.eventProcessor, issueEvent, issueEvent.getUser(), ComponentAccessor.getJiraAuthenticationContext(), eventQueueStats);
		        executor.schedule(asyncEventProcessor, DELAY_SECONDS, TimeUnit.SECONDS);
	        } else {
	        	eventProcessor.processIssueEventSynchronously(issueEvent);
	        }
	    } catch(Exception e){
	        logger.error(e.getMessage(), e);
	    } 
    	
    }
    
    
    public void onPostFunction(AsyncPostFunctionExecutor asyncPostFunctionExecutor) {
    	ScheduledThreadPoolExecutor executor = getEventExecutor();
    	
    	if(executor!=null) {
    		executor.schedule(asyncPostFunctionExecutor, DELAY_SECONDS, TimeUnit.SECONDS);
    	} else {
    		asyncPostFunctionExecutor.executeSynchronously();
    	}
    }
    
    public void setMaxWorkerThread(int maxThreads){
    	// Values outside 1..64 switch to synchronous processing. They are still stored in the
    	// configuration, so getEventExecutor on a fresh start also chooses synchronous mode.
    	if(maxThreads<=0 || maxThreads>MAX_WORKER_THREADS){
    		synchronousEventProcessing = true;
    	} else {
    		if(eventExecutor!=null) {
    			// The new size is never below the number of busy workers: asking for 2 while 6 are
    			// active applies and stores 6.
    			maxThreads = Math.max(maxThreads, eventExecutor.getActiveCount());
    			// Maximum is raised first so core never exceeds maximum during the change. Going
    			// from core 8 to 2 sets max 8, then core 2, then max 2. Going from core 4 to 8
    			// sets max 8, then core 8, then max 8.
    			eventExecutor.setMaximumPoolSize(Math.max(maxThreads, eventExecutor.getCorePoolSize()));
    			eventExecutor.setCorePoolSize(maxThreads);
    			eventExecutor.setMaximumPoolSize(maxThreads);
    		}
    		synchronousEventProcessing = false;
    	}
    	Configuration configuration = this.configurationManager.getGlobalConfiguration();
		configuration.setMaxWorkerThreads(maxThreads);
		this.configurationManager.updateConfiguration(configuration);
    }
    
    private ScheduledThreadPoolExecutor getEventExecutor() {
    	if(synchronousEventProcessing) {
    		return null;
    	}
    	if(eventExecutor==null) {
    		synchronized (eventQueueStats) {
    			if(eventExecutor==null) {
    				Integer maxPoolSize = this.configurationManager.getGlobalConfiguration().getMaxWorkerThreads();
    				// An unset count defaults to 4 workers. A stored out-of-range value sets the
    				// synchronous flag instead of building a pool, so this method then returns
    				// null.
    				maxPoolSize = (maxPoolSize==null)?4:maxPoolSize;
    				if(maxPoolSize<=0 || maxPoolSize>MAX_WORKER_THREADS){
    					synchronousEventProcessing = true;
    				} else {
    					eventExecutor = new ScheduledThreadPoolExecutor(maxPoolSize);
    					eventExecutor.setMaximumPoolSize(maxPoolSize);
    				}
    			}	
    		}
    	}
		return eventExecutor;
    }

    public EventQueueStats getEventQueueStats() {
    	if(eventExecutor!=null) {
	    	// Pool counters are copied in only while a pool exists; otherwise the last snapshot is
	    	// returned unchanged. In synchronous mode maxWorkers is reported as 0.
	    	eventQueueStats.update(
	    			eventExecutor.getCompletedTaskCount(),  
	    			eventExecutor.getTaskCount(), 
	    			eventExecutor.getQueue().size(),
	    			eventExecutor.getActiveCount(),
	    			(synchronousEventProcessing?0:eventExecutor.getMaximumPoolSize()));
    	}
    	return eventQueueStats;
    }
}
