/*
 * Starts the Spring context, takes the three DAO beans and runs seven labelled scenarios, each
 * printing the exception caught, if any, and then the rows read through that DAO's own findAll. No
 * scenario deletes rows, so each printout also holds the rows committed by the earlier scenarios.
 */
package com.jalrolix.eafs.example;

import com.jalrolix.eafs.example.DAO.JournalDAO;
import com.jalrolix.eafs.example.DAO.NoteDAO;
import com.jalrolix.eafs.example.DAO.PaymentDAO;

import java.util.List;
import java.util.function.Supplier;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The application's part: the Spring context creates the connectors, the transaction managers,
 * the aspects and the DAOs; each DAO call below runs in the transaction the aspects give it.
 */
public class ExampleApplication {

    public static void main(String[] args) {
	ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
	NoteDAO notes = context.getBean(NoteDAO.class);
	JournalDAO journal = context.getBean(JournalDAO.class);
	PaymentDAO payments = context.getBean(PaymentDAO.class);

	// The lambda delays the DAO call so that run can catch its exception. The rows are read
	// afterwards by a separate call, after the first call has already committed or rolled back.
	run("save returns, committed", () -> notes.save("saved"), notes::findAll);
	run("save throws, rolled back", () -> notes.saveThenFail("rolled back"), notes::findAll);
	run("listed exception, committed", () -> notes.saveThenFailKept("kept"), notes::findAll);
	run("nested save, rolled back with its caller", () -> journal.saveNestedThenFail("nested"), notes::findAll);
	run("nested create commits the work before it",
		() -> journal.saveAroundCreateThenFail("before create", "created", "after create"), notes::findAll);
	run("XA save returns, committed", () -> payments.save("paid"), payments::findAll);
	run("XA save throws, rolled back", () -> payments.saveThenFail("refused"), payments::findAll);
	context.close();
    }

    /**
     * Only a RuntimeException is caught, so an Error from the call ends main. The rows are printed
     * after the catch, so they appear whether or not the call threw.
     */
    private static void run(String label, Runnable call, Supplier<List<String>> rows) {
	try {
	    call.run();
	} catch (RuntimeException e) {
	    System.out.println("  caught: " + e);
	}
	System.out.println(label + " -> rows: " + rows.get());
    }
}
