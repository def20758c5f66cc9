package com.jalrolix.eafs.dataaccess.exception;

import java.util.HashMap;

import org.hibernate.Session;

/**
 * Checked exception that carries the sessions, keyed by name, that are still to be rolled back.
 * The message is Exception's message too.
 */
public class HibernateTransactionNotCommittedProperlyException extends Exception {
    private HashMap<String, Session> sessionsToRollBack;
    private String message;

    public HibernateTransactionNotCommittedProperlyException(HashMap<String, Session> sessionsToRollBack, String message) {
        super(message);
        this.sessionsToRollBack = sessionsToRollBack;
        this.message = message;
    }

    public HashMap<String, Session> getSessionsToRollBack() {
        return sessionsToRollBack;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSessionsToRollBack(HashMap<String, Session> sessionsToRollBack) {
        this.sessionsToRollBack = sessionsToRollBack;
    }
}
