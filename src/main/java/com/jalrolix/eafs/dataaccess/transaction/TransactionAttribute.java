/*
 * Holds propagation names and a static, mutable timeout; "append" is the value
 * processTransactionManagerPropagation tests for.
 */
package com.jalrolix.eafs.dataaccess.transaction;

public class TransactionAttribute {
	public static final String PROPAGATION_APPEND = "append";
	public static final String PROPAGATION_CREATE = "create";
	public static int timeout = 60;

	private TransactionAttribute() {
	}
}
