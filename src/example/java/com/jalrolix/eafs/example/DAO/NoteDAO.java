package com.jalrolix.eafs.example.DAO;

import com.jalrolix.eafs.dataaccess.aware.HibernateAware;

import java.util.List;

/**
 * Writes notes through the default session; each public method runs in the transaction that
 * HibernateTransactionManagerAspect gives it.
 */
public class NoteDAO implements HibernateAware {

    public void save(String text) {
	insert(text);
    }

    /**
     * The exception is not listed, so the note is rolled back.
     */
    public void saveThenFail(String text) {
	insert(text);
	throw new IllegalArgumentException("not saved: " + text);
    }

    /**
     * IllegalStateException is listed in exceptionsNotToRollback, so the note is committed.
     */
    public void saveThenFailKept(String text) {
	insert(text);
	throw new IllegalStateException("kept: " + text);
    }

    /**
     * Propagation create: the caller's work is committed before this note is written.
     */
    public void createNote(String text) {
	insert(text);
    }

    public List<String> findAll() {
	return hh.getSession().createSQLQuery("SELECT TEXT FROM NOTE ORDER BY TEXT").list();
    }

    private void insert(String text) {
	hh.getSession().createSQLQuery("INSERT INTO NOTE (TEXT) VALUES (?)").setString(0, text).executeUpdate();
    }
}
