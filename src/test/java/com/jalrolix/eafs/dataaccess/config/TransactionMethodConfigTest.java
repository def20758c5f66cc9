/*
 * Checks that setExceptionsNotToRollback splits a comma-separated list so that lookups ignore the
 * spaces around names and letter case, and that a new config lists no exception.
 */
package com.jalrolix.eafs.dataaccess.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TransactionMethodConfigTest {

    @Test
    public void listsEachCommaSeparatedNameWhateverItsCaseAndSpacing() {
	TransactionMethodConfig config = new TransactionMethodConfig();
	assertFalse(config.isInExceptionNotToRollbackList("IllegalStateException"));

	config.setExceptionsNotToRollback(" IllegalStateException , KeptException,Other ");
	assertTrue(config.isInExceptionNotToRollbackList("IllegalStateException"));
	assertTrue(config.isInExceptionNotToRollbackList("keptexception"));
	assertTrue(config.isInExceptionNotToRollbackList("Other"));
	// RuntimeException is a supertype of a listed exception and is still refused, so matching is
	// by name, not by class hierarchy.
	assertFalse(config.isInExceptionNotToRollbackList("RuntimeException"));
    }
}
