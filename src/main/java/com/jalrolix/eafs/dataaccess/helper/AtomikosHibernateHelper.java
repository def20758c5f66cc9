package com.jalrolix.eafs.dataaccess.helper;

/**
 * The helper of AtomikosHibernateAware beans. Sessions, sequences and the standalone begin/end all
 * come from HibernateHelper; this type only keeps the Atomikos beans' helper, and the connector the
 * Atomikos transaction manager sets on it, apart from the one of HibernateAware beans.
 */
public class AtomikosHibernateHelper extends HibernateHelper {
}
