/*
 * Keeps each thread's AspectJ join points so transaction calls can nest. setJoinPoint pushes a
 * call's join point and makes it current. executeMethod proceeds it and pops the stack on every
 * exit through doAfterExecMethod. finalizeTransaction tears down the thread's state once the stack
 * is empty or when forced, and subclasses add their resource cleanup in doWhenShouldFinalize.
 */
package com.jalrolix.eafs.dataaccess.transaction;

import java.util.Stack;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;

public abstract class AbstractAspectJTransactionManager extends AbstractTransactionManager {
	/**
	 * The join point executeMethod proceeds. It is held per thread, so concurrent calls on one
	 * shared manager do not mix.
	 */
	private final ThreadLocal<ProceedingJoinPoint> joinPointWrapper = new ThreadLocal<>();

	/**
	 * Holds one entry per call that has run setJoinPoint and has not yet been popped.
	 */
	private final ThreadLocal<Stack<ProceedingJoinPoint>> joinPointStackWrapper = new ThreadLocal<>();

	private static Logger logger = Logger
			.getLogger(AbstractAspectJTransactionManager.class);

	protected abstract void doWhenShouldFinalize() throws Throwable;

	protected final Object executeMethod() throws Throwable {
		try {
			doBeforeExecMethod();
			ProceedingJoinPoint jp = getJoinPoint();
			return jp.proceed();
		} finally {
			// Runs even when proceed throws, so the stack shrinks on every exit.
			doAfterExecMethod();
		}
	}

	protected void doBeforeExecMethod() throws Throwable {
		return;
	}

	protected void doAfterExecMethod() throws Throwable {
		// Removes the top entry, which is the one this call's setJoinPoint pushed, and stores it
		// as the current join point.
		joinPointWrapper.set(getJoinPointStack().pop());
	}

	protected void finalizeTransaction(boolean forceFinalize) throws Throwable {
		// Example: after the outer call pops its entry the size is 0, so it finalizes. A nested
		// call still sees the outer entry (size 1) and skips.
		boolean shouldFinalize = forceFinalize || getJoinPointStack().size() < 1;
		logger.info("Vao method finalizeTransaction, shouldFinalize = "
				+ shouldFinalize);
		if (shouldFinalize) {
			resetTransactionManagerInitFlag();
			joinPointWrapper.remove();
			joinPointStackWrapper.remove();

			doWhenShouldFinalize();
		}
	}

	public ProceedingJoinPoint getJoinPoint() {
		return joinPointWrapper.get();
	}

	public void setJoinPoint(ProceedingJoinPoint joinPoint) {
		joinPointWrapper.set(joinPoint);
		getJoinPointStack().push(joinPoint);
	}

	public Stack<ProceedingJoinPoint> getJoinPointStack() {
		Stack<ProceedingJoinPoint> jps = joinPointStackWrapper.get();
		if (jps == null) {
			jps = new Stack<>();
			joinPointStackWrapper.set(jps);
		}
		return jps;
	}
}
