/*
 * Interface fields are implicitly static final, so every implementor shares this one helper
 * instance.
 */
package com.jalrolix.eafs.dataaccess.aware;

import com.jalrolix.eafs.dataaccess.helper.HibernateHelper;

public interface HibernateAware {
	HibernateHelper hh = new HibernateHelper();
}
