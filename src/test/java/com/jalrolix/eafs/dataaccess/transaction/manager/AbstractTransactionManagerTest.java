/*
 * Tests AbstractAspectJTransactionManager through a subclass that records each call the manager
 * makes to its subclass hooks. The subclass can throw from one chosen hook. A dynamic proxy
 * implements ProceedingJoinPoint, so proceeding runs a lambda instead of a real method. The tests
 * check that exceptionsNotToRollback decides commit or rollback per method-name pattern. They also
 * check that a failure in the manager's own steps leaves the join point stack empty and the
 * manager not inited.
 */
package com.jalrolix.eafs.dataaccess.transaction.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrolix.eafs.dataaccess.config.TransactionMethodConfig;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class AbstractTransactionManagerTest {

    /**
     * Records the manager's calls to its subclass, and fails the one named in failing.
     */
    private static class RecordingManager extends AbstractAspectJTransactionManager {
	final List<String> calls = new ArrayList<>();
	/**
	 * The empty string equals no recorded call name, so by default no hook fails.
	 */
	String failing = "";

	private void record(String call) {
	    calls.add(call);
	    if (call.equals(failing)) {
		throw new IllegalStateException(call + " failed");
	    }
	}

	protected void beginTransaction() {
	    record("begin");
	}

	protected void commitTransaction() {
	    record("commit");
	}

	protected void rollbackTransaction() {
	    record("rollback");
	}

	protected void doWhenShouldFinalize() {
	    record("finalize");
	}

	protected void injectHelper() {
	    record("inject");
	}
    }

    private final RecordingManager manager = new RecordingManager();

    @Test
    public void anExceptionCommitsOnlyForTheMethodsWhoseConfigListsIt() throws Throwable {
	// The key is a pattern: save.* matches saveNote, while deleteNote matches no key.
	manager.setTransMethodConfigMap(Map.of("save.*", config("append", "IllegalStateException")));
	assertThrows(IllegalStateException.class, () -> call("saveNote", () -> {
	    throw new IllegalStateException("listed for save.*");
	}));
	assertThrows(IllegalStateException.class, () -> call("deleteNote", () -> {
	    throw new IllegalStateException("not listed for deleteNote");
	}));
	// saveNote throws a listed exception, giving inject, begin, commit, finalize. deleteNote
	// throws an unlisted one, giving the same steps with rollback in place of commit. Both
	// exceptions are rethrown.
	assertEquals(List.of("inject", "begin", "commit", "finalize", "inject", "begin", "rollback", "finalize"),
		manager.calls);
    }

    @Test
    public void aFailureBeforeTheMethodRunsLeavesNoCallOnTheThread() throws Throwable {
	manager.setTransMethodConfigMap(Map.of("create.*", config("create", "")));
	for (String failing : List.of("inject", "begin", "commit")) {
	    manager.failing = failing;
	    // the commit fails as the nested createNote commits the work of save
	    assertThrows(IllegalStateException.class, () -> call("save", () -> call("createNote", () -> {
	    })));
	    // Whichever step failed, the join point pushed for the call has been removed and the
	    // manager is not marked inited, so a later call on this thread starts from nothing.
	    assertTrue(failing, manager.getJoinPointStack().isEmpty());
	    assertFalse(failing, manager.checkIsTransactionManagerInited());
	}
    }

    private Object call(String methodName, ThrowingRunnable method) throws Throwable {
	// Each call installs a new proxy before processing. The nested call made inside proceed
	// replaces it while the outer call is still running.
	manager.setJoinPoint((ProceedingJoinPoint) Proxy.newProxyInstance(getClass().getClassLoader(),
		new Class<?>[] { ProceedingJoinPoint.class }, (proxy, proceed, args) -> {
		    method.run();
		    return null;
		}));
	return manager.processTransactionManagerPropagation(methodName);
    }

    /**
     * An empty exceptionsNotToRollback lists no exception, so any exception rolls back.
     */
    private static TransactionMethodConfig config(String propagation, String exceptionsNotToRollback) {
	TransactionMethodConfig config = new TransactionMethodConfig();
	config.setPropagation(propagation);
	config.setExceptionsNotToRollback(exceptionsNotToRollback);
	return config;
    }
}
