/*
 * Shared around-advice body for the transaction aspects. It logs a start line, passes the join
 * point to the injected transaction manager, and has the manager process the intercepted method by
 * name. It then logs an end line and returns the manager's result. setTransactionManager must run
 * before any advice, or handle throws NullPointerException.
 */
package com.jalrolix.eafs.aop;

import com.jalrolix.eafs.dataaccess.transaction.manager.AbstractAspectJTransactionManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;

public abstract class AbstractTransactionManagerAspect {

    private AbstractAspectJTransactionManager transactionManager;
    /**
     * Static, so numbering runs across every subclass instance; the first call gets 0.
     */
    private static final AtomicInteger counter = new AtomicInteger();
    private static Logger logger = Logger.getLogger(AbstractTransactionManagerAspect.class);
    /**
     * Creation time in milliseconds of this aspect instance; it tags log lines so output from
     * separate instances can be told apart.
     */
    private long dob = System.currentTimeMillis();

    public Object handle(ProceedingJoinPoint jp) throws Throwable {
	String methodName = jp.getSignature().getName();
	String targetName = jp.getTarget().toString();
	String prefixLog = new StringBuilder()
		.append("[").append(dob).append("] ")
	        .append("[").append(counter.getAndIncrement()).append("] ")
	        .append("[").append(targetName).append("] ")
	        .append("[").append(methodName).append("] ").toString();
	logger.info(prefixLog + "START handle transaction");
	// The join point is stored on the manager before the propagation call, which receives only the
	// method name; an exception from either call skips the END log line and propagates.
	this.getTransactionManager().setJoinPoint(jp);
	Object returnedValue = this.getTransactionManager().processTransactionManagerPropagation(methodName);
	logger.info(prefixLog + "END handle transaction");
	return returnedValue;
    }

    public AbstractAspectJTransactionManager getTransactionManager() {
	return transactionManager;
    }

    public void setTransactionManager(AbstractAspectJTransactionManager transactionManager) {
	this.transactionManager = transactionManager;
    }
}
