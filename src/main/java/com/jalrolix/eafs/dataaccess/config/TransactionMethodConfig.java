/*
 * Per-method transaction settings: a method name, a propagation string and a comma-separated
 * string of exception names, which the setter splits into a list for case-insensitive lookup.
 */
package com.jalrolix.eafs.dataaccess.config;

import java.util.Arrays;
import java.util.List;

public class TransactionMethodConfig {
    private String methodName;
    private String propagation;
    private String exceptionsNotToRollback;
    private List<String> exceptionsNotToRollbackList;
    /**
     * Regex matching a comma plus any whitespace around it.
     */
    private final String separator = "\\s*,\\s*";

    /**
     * Linear, case-insensitive scan; false when no list was set or when exceptionName is null.
     */
    public boolean isInExceptionNotToRollbackList(String exceptionName) {
	boolean found = false;
	if (exceptionsNotToRollbackList != null) {
	    for (int i = 0; i < exceptionsNotToRollbackList.size(); i++) {
		if (exceptionsNotToRollbackList.get(i).equalsIgnoreCase(exceptionName)) {
		    found = true;
		    break;
		}
	    }
	}
	return found;
    }

    public String getExceptionsNotToRollback() {
	return exceptionsNotToRollback;
    }

    public void setExceptionsNotToRollback(String exceptionsNotToRollback) {
	this.exceptionsNotToRollback = exceptionsNotToRollback.trim();
	// Example: " IOException , SQLException " trims to "IOException , SQLException" and splits
	// into [IOException, SQLException]; an empty string gives one empty entry, and null input
	// throws at trim().
	String[] strArg = this.exceptionsNotToRollback.split(separator);
	// Arrays.asList gives a fixed-size list, so add or remove on it throws.
	setExceptionsNotToRollbackList(Arrays.asList(strArg));
    }

    public List<String> getExceptionsNotToRollbackList() {
	return exceptionsNotToRollbackList;
    }

    public void setExceptionsNotToRollbackList(List<String> exceptionsNotToRollbackList) {
	this.exceptionsNotToRollbackList = exceptionsNotToRollbackList;
    }

    public String getMethodName() {
	return methodName;
    }

    public void setMethodName(String methodName) {
	this.methodName = methodName;
    }

    public String getPropagation() {
	return propagation;
    }

    public void setPropagation(String transactionPropagation) {
	this.propagation = transactionPropagation;
    }
}
