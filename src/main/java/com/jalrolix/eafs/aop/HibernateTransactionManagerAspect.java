/*
 * Around advice that sends join points in DAO types whose target implements HibernateAware through
 * the shared handle, after a marker log line.
 */
package com.jalrolix.eafs.aop;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class HibernateTransactionManagerAspect extends AbstractTransactionManagerAspect {

    private static Logger logger = Logger.getLogger(HibernateTransactionManagerAspect.class);

    /**
     * Unlike the Atomikos pointcut, within(*..*DAO..*) also takes types in subpackages of a
     * package ending in DAO.
     */
    @Pointcut("(within(DAO.*) || within(*..*DAO..*)) && target(com.jalrolix.eafs.dataaccess.aware.HibernateAware)")
    public void pcd_MethodOfHibernateAware() {
    }

    @Around("pcd_MethodOfHibernateAware()")
    public Object handleHibernateAwareBean(ProceedingJoinPoint jp) throws Throwable {
	logger.info("---------handleHibernateAwareBean");
	return handle(jp);
    }
}
