package com.jalrolix.eafs.dataaccess.transaction;

/**
 * Same values as the literal codes in processTransactionManagerPropagation, which does not
 * reference these constants.
 */
public class TransactionManagerSession {
	public static final int BEGIN = 1;

	public static final int USE_CURRENT = 2;

	public static final int CREATE_NEW = 3;

	private TransactionManagerSession() {
	}
}
