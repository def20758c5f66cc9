package com.jalrolix.eafs.example.DAO;

import com.jalrolix.eafs.dataaccess.aware.HibernateAware;

/**
 * Calls NoteDAO through its proxy, so that its transactions nest in this one.
 */
public class JournalDAO implements HibernateAware {
    private NoteDAO noteDAO;

    /**
     * The note joins this transaction, so this method's exception rolls it back too.
     */
    public void saveNestedThenFail(String text) {
	noteDAO.save(text);
	throw new IllegalArgumentException("not saved: " + text);
    }

    /**
     * createNote commits the note saved before it; the note saved after it is rolled back.
     */
    public void saveAroundCreateThenFail(String before, String created, String after) {
	noteDAO.save(before);
	noteDAO.createNote(created);
	noteDAO.save(after);
	throw new IllegalArgumentException("not saved: " + after);
    }

    public void setNoteDAO(NoteDAO noteDAO) {
	this.noteDAO = noteDAO;
    }
}
