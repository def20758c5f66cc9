package com.jalrolix.eafs.example.DAO;

import com.jalrolix.eafs.dataaccess.aware.AtomikosHibernateAware;

import java.util.List;

/**
 * Writes through the session over the Atomikos data source; each public method runs in the JTA
 * transaction that AtomikosHibernateTransactionManagerAspect gives it.
 */
public class PaymentDAO implements AtomikosHibernateAware {
    private static final String SESSION_NAME = "xa";

    public void save(String text) {
	ahh.getSession(SESSION_NAME).createSQLQuery("INSERT INTO NOTE (TEXT) VALUES (?)").setString(0, text)
		.executeUpdate();
    }

    public void saveThenFail(String text) {
	save(text);
	throw new IllegalArgumentException("not saved: " + text);
    }

    public List<String> findAll() {
	return ahh.getSession(SESSION_NAME).createSQLQuery("SELECT TEXT FROM NOTE ORDER BY TEXT").list();
    }
}
