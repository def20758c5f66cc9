package com.jalrolix.eafs.dataaccess.transaction.manager;

import com.jalrolix.eafs.dataaccess.config.TransactionMethodConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Lop truu tuong dai dien cho cac doi tuong transaction manager.
 * 
 * 
 */
public abstract class AbstractTransactionManager {
    private final ThreadLocal<Boolean> transactionManagerSessionExistence = new ThreadLocal<>();
    private String propagation = "append";
    private Map<String, TransactionMethodConfig> transMethodConfigMap = new HashMap<String, TransactionMethodConfig>();
    private static Logger logger = Logger.getLogger(AbstractTransactionManager.class);
    
    /**
     *  Dung de xu ly logic lien quan den mo transaction
     * @throws Throwable
     */
	abstract protected void beginTransaction() throws Throwable;
	/**
     *  Dung de xu ly logic lien quan den xac nhan transaction
     * @throws Throwable
     */
	abstract protected void commitTransaction() throws Throwable;
	 /**
     * Dung de xu ly logic lien quan den huy bo thuc hien transaction
     * @throws Throwable
     */
	abstract protected void rollbackTransaction() throws Throwable;
	/**
	 * Dung de xu ly logic lien quan den cac thao tac sau khi ket thuc transaction. 
	 * Vi du close session,...
	 * @param forceFinalize co buoc can phai finanlize transaction hay khong
	 * @throws Throwable
	 */
	abstract protected void finalizeTransaction(boolean forceFinalize) throws Throwable;
	abstract protected void injectHelper() throws Throwable;
	abstract protected Object executeMethod() throws Throwable;
	abstract protected void doAfterExecMethod() throws Throwable;

	/**
	 * Xu ly transaction theo propagation cau hinh cho method roi thuc thi method.
	 * @param methodName
	 * ten method trong truong hop dung aspectJ
	 * @throws Throwable  
	 */
	public final Object processTransactionManagerPropagation(String methodName) throws Throwable {
	    Object returnedValue = null;
	    Throwable tha = null;
	    boolean isExceptionThrown = false;
	    boolean isCommittedOK = false;
	    final int BEGIN_NEW = 1;
	    final int USE_CURRENT = 2;
	    final int CREATE_NEW = 3;
	    int propagationCode = BEGIN_NEW;
	    String propa = getTransactionPropagationByMethod(methodName);
	    // Runs on every call before any transaction work. Subclasses read the join point target
	    // here, so setJoinPoint must already have been called. A failure here, or in a begin or
	    // commit below, pops this call's join point as executeMethod would have done.
	    try {
	        injectHelper();
	    } catch(Throwable e) {
	        doAfterExecMethod();
	        finalizeTransaction(false);
	        throw e;
	    }
	    
	    if("append".equalsIgnoreCase(propa)) {
	        if(checkIsTransactionManagerInited()) {
	            propagationCode = USE_CURRENT;
	        } 
	    } else {
	        if(checkIsTransactionManagerInited()) {
	            propagationCode = CREATE_NEW;
            }
	    }
	    
        logger.info("TM propagation: " + methodName + " = " + propagationCode);
	    switch(propagationCode){
	        case BEGIN_NEW: 
                try {
                    beginTransaction();
                } catch(Throwable e) {
                    doAfterExecMethod();
                    finalizeTransaction(false);
                    throw e;
                }
                // Setting the per-thread flag makes nested calls on this thread see an active
                // transaction.
                markTransactionManagerInited();
                break;
	        case USE_CURRENT: 
                // Dung transaction hien tai, khong commit/rollback/finalize o day
                try{
                    returnedValue = executeMethod();
                    return returnedValue;
                } catch(Throwable e) {
                    logger.error("Loi khi execute method trong USE_CURRENT", e);
                    throw e;
                }
	        case CREATE_NEW: 
                try{
                    isExceptionThrown = false;
                    isCommittedOK = false;
                    tha = null;
                    // The outer work is committed before the new transaction begins. If the commit
                    // fails, it is rolled back and the method is not run. If only begin fails, the
                    // committed work stays committed.
                    commitTransaction();
                    isCommittedOK = true;
                    beginTransaction();
                } catch(Throwable e) {
                    isExceptionThrown = true;
                    tha = e;
                    doAfterExecMethod();
                    
                    if(!isCommittedOK) {
                        rollbackTransaction();
                        logger.error("Loi khi commit transaction trong CREATE_NEW", e);
                    } else {
                        logger.error("Loi khi begin transaction trong CREATE_NEW", e);
                    }
                    throw e;
                }
                break;
	    }
	    
        // Reached only for BEGIN_NEW and CREATE_NEW. A failure in the method goes to
        // processWhenExceptionThrown, which always rethrows, and success commits.
        // finalizeTransaction runs in either case, even if commit or rollback throws.
        try{
            isExceptionThrown = false;
            tha = null;
            returnedValue = executeMethod();
        } catch(Throwable e) {
            isExceptionThrown = true;
            tha = e;
            logger.error("Loi khi execute method", e);
        } finally {
            try{
                if(isExceptionThrown) {
                    processWhenExceptionThrown(methodName, tha);
                } else {
                    doWhenNoExceptionThrown();
                }
            } catch(Throwable e) {
                logger.error("Loi khi xu ly ket thuc method hien tai", e);
                throw e;
            }  finally {
                finalizeTransaction(false);
            }
        }
	    
	    return returnedValue;
	}
	
	/**
	 * Matching uses the simple class name, so exceptions with the same name in different packages
	 * are handled alike.
	 */
	private void processWhenExceptionThrown(String methodName, Throwable tha) throws Throwable {
	    Class clazz = tha.getClass();
        String thrownSimpleClassName = clazz.getSimpleName();
        boolean isInExceptionList =  isInExceptionNotToRollbackList(methodName, thrownSimpleClassName);
        doWhenExceptionThrown(isInExceptionList, tha);
	}
	
	/**
	 * Always ends by throwing: either the original exception after commit or rollback, or the
	 * error raised while committing. Exceptions in the list keep the work done before the failure.
	 */
	protected void doWhenExceptionThrown(boolean isInExceptionNotToRollbackList, Throwable tha) throws Throwable {
	    boolean isCommittedOK = false;
	    try{
	        logger.info("Vao method doWhenExceptionThrown, isInExcpNotToRollbackList = " + isInExceptionNotToRollbackList);
            if(isInExceptionNotToRollbackList) {
                commitTransaction();
                isCommittedOK = true;
            } else {
                isCommittedOK = true;
                rollbackTransaction();
            }
            throw tha;
	    } catch(Throwable e) {
            if(!isCommittedOK) {
                logger.error("Loi khi commit trong doWhenExceptionThrown");
                rollbackTransaction();
            }
            logger.error("Loi khi xu ly co exception nem ra", e);
            throw e;
	    }
	}
	
	protected void doWhenNoExceptionThrown() throws Throwable {
	    try{
	        logger.info("Vao method doWhenNoExceptionThrown");
            commitTransaction();
        } catch(Throwable e) {
            logger.error("Loi khi commit transaction", e);
            rollbackTransaction();
            throw e;
        }
	}
	
	/**
	 * Keys are regular expressions that must match the whole method name. The first hit in HashMap
	 * iteration order wins, so the choice among overlapping patterns is not fixed. With no hit,
	 * the default propagation, initially "append", is used.
	 */
	protected final String getTransactionPropagationByMethod(String methodName) {
		String propa = propagation;
		for (String namePattern: transMethodConfigMap.keySet()) {
			if (methodName.matches(namePattern)) {
				TransactionMethodConfig tmc =
						transMethodConfigMap.get(namePattern);
				propa = tmc.getPropagation();
				break;
			}
		}
		return propa;
	}
	protected final boolean isInExceptionNotToRollbackList(String methodName, String exceptionName) {
        boolean found = false;
        for (String namePattern: transMethodConfigMap.keySet()) {
            TransactionMethodConfig tmc =
                    transMethodConfigMap.get(namePattern);
            if(methodName.matches(namePattern) && tmc.isInExceptionNotToRollbackList(exceptionName)){
                found = true;
                break;
            }
        }
        return found;
    }
	
	protected void markTransactionManagerInited() {
	    transactionManagerSessionExistence.set(true);
	}
	
	protected boolean checkIsTransactionManagerInited() {
	    // The flag is per thread, and any non-null value means a transaction was begun here.
	    return transactionManagerSessionExistence.get() != null;
	}
	
	protected void resetTransactionManagerInitFlag() {
	    transactionManagerSessionExistence.remove();
	}
	
    public Map<String, TransactionMethodConfig> getTransMethodConfigMap() {
        return transMethodConfigMap;
    }
    public void setTransMethodConfigMap(
    		Map<String, TransactionMethodConfig> transMethodConfigMap) {
        this.transMethodConfigMap = transMethodConfigMap;
    }
    
    public String getPropagation() {
        return propagation;
    }
    public void setPropagation(String propagation) {
        this.propagation = propagation;
    }
}
