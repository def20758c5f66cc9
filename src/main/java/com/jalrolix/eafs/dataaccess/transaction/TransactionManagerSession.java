/*
 * Integer codes that choose how a call joins its thread's transaction; the private constructor
 * prevents instances.
 */
package com.jalrolix.eafs.dataaccess.transaction;

/**
 * The propagation codes of AbstractTransactionManager.processTransactionManagerPropagation.
 */
public class TransactionManagerSession {
	public static final int BEGIN = 1;

	public static final int USE_CURRENT = 2;

	public static final int CREATE_NEW = 3;

	private TransactionManagerSession() {
	}
}
