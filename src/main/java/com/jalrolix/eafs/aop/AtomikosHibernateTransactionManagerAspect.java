/*
 * Around advice that sends join points in DAO types whose target implements AtomikosHibernateAware
 * through the shared handle, after a marker log line.
 */
package com.jalrolix.eafs.aop;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class AtomikosHibernateTransactionManagerAspect extends AbstractTransactionManagerAspect {

    private static Logger logger = Logger.getLogger(AtomikosHibernateTransactionManagerAspect.class);

    /**
     * within(*..*DAO.*) matches types directly in a package whose last segment ends in DAO, not in
     * its subpackages; target() tests the runtime object's type.
     */
    @Pointcut("(within(DAO.*) || within(*..*DAO.*)) && target(com.jalrolix.eafs.dataaccess.aware.AtomikosHibernateAware)")
    public void pcd_MethodOfAtomikosHibernateAware() {
    }

    @Around("pcd_MethodOfAtomikosHibernateAware()")
    public Object handleAtomikosHibernateAwareBean(ProceedingJoinPoint jp) throws Throwable {
	logger.info("---------handleAtomikosHibernateAwareBean");
	return handle(jp);
    }
}
