/*
 * Decides for each method how a call relates to the thread's transaction, then runs it. It either
 * begins a fresh transaction, joins the current one, or commits the current one and begins
 * another. Propagation comes from method configs keyed by regex, with a default of "append".
 * Exception names listed in a matching config make a failed method commit instead of rolling back.
 * Subclasses supply the begin, commit, rollback, execution, injection and final cleanup steps that
 * this flow calls in order.
 */
package com.jalrolix.eafs.dataaccess.transaction;

import com.jalrolix.eafs.dataaccess.config.TransactionMethodConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractTransactionManager {
	/**
	 * Per-thread marker: any non-null value means a transaction is open on this thread, so even
	 * false counts as open.
	 */
	private final ThreadLocal<Boolean> transactionManagerSessionExistence = new ThreadLocal<>();

	/**
	 * Used when no config pattern matches the method name.
	 */
	private String propagation = "append";

	/**
	 * Keys are regular expressions matched against the whole method name.
	 */
	private Map<String, TransactionMethodConfig> transMethodConfigMap = new HashMap<>();

	private static Logger logger = Logger
			.getLogger(AbstractTransactionManager.class);

	protected abstract void beginTransaction() throws Throwable;

	protected abstract void commitTransaction() throws Throwable;

	protected abstract void rollbackTransaction() throws Throwable;

	protected abstract void finalizeTransaction(boolean forceFinalize)
			throws Throwable;

	protected abstract void injectHelper() throws Throwable;

	protected abstract Object executeMethod() throws Throwable;

	protected abstract void doAfterExecMethod() throws Throwable;

	/**
	 * Codes are TransactionManagerSession's: BEGIN begins, USE_CURRENT joins the current
	 * transaction, CREATE_NEW commits it and begins another. Any propagation other than "append"
	 * (case-insensitive) still gets BEGIN when nothing is open on this thread.
	 */
	public final Object processTransactionManagerPropagation(String methodName)
			throws Throwable {
		Object returnedValue = null;
		Throwable tha = null;
		boolean isExceptionThrown = false;
		boolean isCommittedOK = false;
		// Example: "append" with nothing open stays BEGIN, and with a transaction open becomes
		// USE_CURRENT. "create" with one open becomes CREATE_NEW.
		int propagationCode = TransactionManagerSession.BEGIN;

		String propa = getTransactionPropagationByMethod(methodName);
		// Runs before any begin, so subclasses that read the join point need setJoinPoint to have
		// run first. A failure here, or in a begin or commit below, pops this call's join point as
		// executeMethod would have done.
		try {
			injectHelper();
		} catch (Throwable ta) {
			doAfterExecMethod();
			finalizeTransaction(false);
			throw ta;
		}
		if ("append".equalsIgnoreCase(propa)) {
			if (checkIsTransactionManagerInited()) {
				propagationCode = TransactionManagerSession.USE_CURRENT;
			}
		} else if (checkIsTransactionManagerInited()) {
			propagationCode = TransactionManagerSession.CREATE_NEW;
		}

		logger.info("TM propagation: " + methodName + " = " + propagationCode);
		switch (propagationCode) {
		case TransactionManagerSession.BEGIN:
			try {
				beginTransaction();
			} catch (Throwable ta) {
				doAfterExecMethod();
				finalizeTransaction(false);
				throw ta;
			}
			// Set only after begin succeeds, so a failed begin leaves the thread seen as having no
			// transaction.
			markTransactionManagerInited();
			break;
		case TransactionManagerSession.CREATE_NEW:
			try {
				isExceptionThrown = false;
				isCommittedOK = false;
				tha = null;

				commitTransaction();

				isCommittedOK = true;
				beginTransaction();
				// Leaves the switch so the method runs in the new transaction below, which then
				// commits or rolls back and finalizes as after BEGIN.
				break;
			} catch (Throwable ta) {
				isExceptionThrown = true;
				tha = ta;
				doAfterExecMethod();

				// isCommittedOK tells which step failed: a failed commit rolls the old transaction
				// back, while a failed begin is only logged.
				if (!isCommittedOK) {
					rollbackTransaction();
					logger.error(
							"Loi khi commit transaction trong CREATE_NEW", ta);
				} else {
					logger.error(
							"Loi khi begin transaction trong CREATE_NEW", ta);
				}

				throw ta;
			}
		// USE_CURRENT: runs inside the caller's transaction and neither commits nor finalizes. The
		// call that began the transaction does both.
		default:
			try {
				returnedValue = executeMethod();
				return returnedValue;
			} catch (Throwable ta) {
				logger.error("Loi khi execute method trong USE_CURRENT", ta);
				throw ta;
			}
		}

		try {
			isExceptionThrown = false;
			tha = null;

			returnedValue = executeMethod();
		} catch (Throwable ta) {
			isExceptionThrown = true;
			tha = ta;
			logger.error("Loi khi execute method", ta);

			// The base doWhenExceptionThrown always rethrows, and a throw from the finally block
			// replaces this return.
			return returnedValue;
		} finally {
			try {
				if (isExceptionThrown)
					processWhenExceptionThrown(methodName, tha);
				else
					doWhenNoExceptionThrown();
			} catch (Throwable ta) {
				logger.error("Loi khi xu ly ket thuc method hien tai", ta);

				throw ta;
			} finally {
				// Runs even when the commit or rollback throws.
				finalizeTransaction(false);
			}
		}

		return returnedValue;
	}

	private void processWhenExceptionThrown(String methodName, Throwable tha)
			throws Throwable {
		Class clazz = tha.getClass();

		String thrownSimpleClassName = clazz.getSimpleName();
		boolean isInExceptionList = isInExceptionNotToRollbackList(methodName,
				thrownSimpleClassName);
		doWhenExceptionThrown(isInExceptionList, tha);
	}

	protected void doWhenExceptionThrown(
			boolean isInExceptionNotToRollbackList, Throwable tha)
			throws Throwable {
		boolean isCommittedOK = false;
		try {
			logger.info("Vao method doWhenExceptionThrown, isInExcpNotToRollbackList = "
					+ isInExceptionNotToRollbackList);
			if (isInExceptionNotToRollbackList) {
				commitTransaction();

				isCommittedOK = true;
			} else {
				// Set before the rollback so a rollback failure is not followed by a second
				// rollback in the catch below.
				isCommittedOK = true;
				rollbackTransaction();
			}

			// Rethrown so the caller still sees the method's own exception after the commit or
			// rollback. The catch below logs it and throws it again.
			throw tha;
		} catch (Throwable ta) {
			// True only when the commit for a listed exception failed. In that case the
			// transaction is rolled back before the commit failure propagates.
			if (!isCommittedOK) {
				logger.error("Loi khi commit trong doWhenExceptionThrown");
				rollbackTransaction();
			}

			logger.error("Loi khi xu ly co exception nem ra", ta);
			throw ta;
		}
	}

	protected void doWhenNoExceptionThrown() throws Throwable {
		try {
			logger.info("Vao method doWhenNoExceptionThrown");
			commitTransaction();
		} catch (Throwable ta) {
			logger.error("Loi khi commit transaction", ta);
			// The commit error, not any rollback error, is what propagates when the rollback
			// succeeds.
			rollbackTransaction();
			throw ta;
		}
	}

	protected final String getTransactionPropagationByMethod(String methodName) {
		String propa = this.propagation;

		// The first matching pattern wins, in the iteration order of the supplied map, so
		// overlapping patterns in a HashMap give no fixed choice. Example: with key "save.*" set
		// to "create", "saveUser" gets "create" while "findUser" keeps the default.
		for (String namePattern : this.transMethodConfigMap.keySet()) {
			if (methodName.matches(namePattern)) {
				TransactionMethodConfig tmc = this.transMethodConfigMap.get(namePattern);
				propa = tmc.getPropagation();
				break;
			}
		}

		return propa;
	}

	/**
	 * Only the configs whose pattern matches the whole method name count. Matching is by simple
	 * class name, so a subclass needs its own entry, and a class with the same simple name in
	 * another package also matches.
	 */
	protected final boolean isInExceptionNotToRollbackList(String methodName,
			String exceptionName) {
		boolean found = false;

		// Unlike the propagation lookup, this checks every matching pattern, not only the first.
		for (String namePattern : this.transMethodConfigMap.keySet()) {
			TransactionMethodConfig tmc = this.transMethodConfigMap.get(namePattern);

			if (methodName.matches(namePattern)
					&& tmc.isInExceptionNotToRollbackList(exceptionName)) {
				found = true;
				break;
			}
		}

		return found;
	}

	protected void markTransactionManagerInited() {
		transactionManagerSessionExistence.set(true);
	}

	protected boolean checkIsTransactionManagerInited() {
		return transactionManagerSessionExistence.get() != null;
	}

	protected void resetTransactionManagerInitFlag() {
		transactionManagerSessionExistence.remove();
	}

	public Map<String, TransactionMethodConfig> getTransMethodConfigMap() {
		return this.transMethodConfigMap;
	}

	public void setTransMethodConfigMap(
			Map<String, TransactionMethodConfig> transMethodConfigMap) {
		// Keeps the given map reference, so later changes made through the caller's map are seen
		// here.
		this.transMethodConfigMap = transMethodConfigMap;
	}

	public String getPropagation() {
		return this.propagation;
	}

	public void setPropagation(String propagation) {
		this.propagation = propagation;
	}
}
