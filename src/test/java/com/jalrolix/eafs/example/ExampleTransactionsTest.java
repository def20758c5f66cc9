/*
 * Loads the example's Spring context once for both tests and checks, through the DAOs, each
 * outcome the example application prints. A returning call commits, and a thrown exception rolls
 * back unless it is listed. A nested save rolls back with its caller, while a nested create
 * commits the work before it. The XA DAO commits and rolls back the same way. Each check reads
 * through findAll in a later, separate call.
 */
package com.jalrolix.eafs.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.jalrolix.eafs.example.DAO.JournalDAO;
import com.jalrolix.eafs.example.DAO.NoteDAO;
import com.jalrolix.eafs.example.DAO.PaymentDAO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs through the example's own application context.
 */
public class ExampleTransactionsTest {
    private static ClassPathXmlApplicationContext context;
    private static NoteDAO notes;

    @BeforeClass
    public static void startContext() {
	context = new ClassPathXmlApplicationContext("example-context.xml");
	notes = context.getBean(NoteDAO.class);
    }

    @AfterClass
    public static void closeContext() {
	context.close();
    }

    @Test
    public void hibernateTransactionsCommitRollBackAndNestByPropagation() {
	notes.save("returned");
	assertTrue(notes.findAll().contains("returned"));

	// The caller receives the DAO's own exception type after the rollback.
	assertThrows(IllegalArgumentException.class, () -> notes.saveThenFail("thrown"));
	assertFalse(notes.findAll().contains("thrown"));

	assertThrows(IllegalStateException.class, () -> notes.saveThenFailKept("listed"));
	assertTrue(notes.findAll().contains("listed"));

	JournalDAO journal = context.getBean(JournalDAO.class);
	// The nested save joined the journal's transaction, so the journal's exception rolls the note
	// back as well.
	assertThrows(IllegalArgumentException.class, () -> journal.saveNestedThenFail("appended"));
	assertFalse(notes.findAll().contains("appended"));

	assertThrows(IllegalArgumentException.class,
		() -> journal.saveAroundCreateThenFail("before create", "created", "after create"));
	// before create is committed by createNote; created is committed in createNote's own
	// transaction. after create joins the journal's transaction and is rolled back with it.
	assertTrue(notes.findAll().contains("before create"));
	assertTrue(notes.findAll().contains("created"));
	assertFalse(notes.findAll().contains("after create"));
    }

    @Test
    public void xaTransactionsCommitOnReturnAndRollBackOnException() {
	PaymentDAO payments = context.getBean(PaymentDAO.class);
	payments.save("paid");
	assertTrue(payments.findAll().contains("paid"));

	// The XA aspect also lets the DAO's exception type reach the caller after rolling back.
	assertThrows(IllegalArgumentException.class, () -> payments.saveThenFail("refused"));
	assertFalse(payments.findAll().contains("refused"));
    }
}
