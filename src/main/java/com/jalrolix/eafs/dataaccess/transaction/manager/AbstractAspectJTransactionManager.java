/*
 * Keeps, per thread, the current AspectJ join point and a stack of the join points of intercepted
 * calls that have not finished yet. setJoinPoint makes a join point current and pushes it.
 * executeMethod proceeds the current one, and in its finally block doAfterExecMethod pops one
 * entry. finalizeTransaction uses the stack size to decide whether the outermost call has ended;
 * only then does it clear all per-thread state and call the subclass hook.
 */
package com.jalrolix.eafs.dataaccess.transaction.manager;

import java.util.Stack;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;

/**
 * Cac doi tuong transaction manager thong thuong se ke thua tu class nay
 * 
 *
 */
public abstract class AbstractAspectJTransactionManager extends AbstractTransactionManager {
    private final ThreadLocal<ProceedingJoinPoint> joinPointWrapper = new ThreadLocal<>();
    /**
     * Holds one entry per unfinished intercepted call on this thread, so its size tells
     * finalizeTransaction whether this is the outermost call.
     */
    private final ThreadLocal<Stack<ProceedingJoinPoint>> joinPointStackWrapper = new ThreadLocal<>();
    private static Logger logger = Logger.getLogger(AbstractAspectJTransactionManager.class);
    
    /**
     * Ham dung de xu ly them khi thuc hien lenh finalize transaction 
     * @throws Throwable
     */
    abstract protected void doWhenShouldFinalize() throws Throwable;
    
    /**
     * doAfterExecMethod runs in finally even when proceed throws, so every executed call pops one
     * entry.
     */
    protected final Object executeMethod() throws Throwable {
        try {
            doBeforeExecMethod();
            ProceedingJoinPoint jp = getJoinPoint();
            return jp.proceed();
        } finally {
            doAfterExecMethod();
        }
    }
    
    protected void doBeforeExecMethod() throws Throwable {
        
    }
    
    protected void doAfterExecMethod() throws Throwable {
        // Needs an earlier setJoinPoint push, because Stack.pop throws EmptyStackException on an
        // empty stack; the popped entry becomes the current join point.
        joinPointWrapper.set(getJoinPointStack().pop());
        
    }
    
    protected void finalizeTransaction(boolean forceFinalize) throws Throwable {
        // Example: two nested calls push two entries; the inner pop leaves size 1, so the inner
        // call skips; the outer pop leaves 0, so the outer call finalizes.
        boolean shouldFinalize = forceFinalize || getJoinPointStack().size() < 1;
        logger.info("Vao method finalizeTransaction, shouldFinalize = " + shouldFinalize);
        if(shouldFinalize){
            this.resetTransactionManagerInitFlag();
            this.joinPointWrapper.remove();
            this.joinPointStackWrapper.remove();
            // The thread-locals are already cleared here, so the reset holds even if the subclass
            // hook throws.
            doWhenShouldFinalize();
        } 
    }
    
    public ProceedingJoinPoint getJoinPoint() {
        return this.joinPointWrapper.get();
    }
    
    public void setJoinPoint(ProceedingJoinPoint joinPoint) {
        this.joinPointWrapper.set(joinPoint);
        this.getJoinPointStack().push(joinPoint);
    }

    public Stack<ProceedingJoinPoint> getJoinPointStack() {
        Stack<ProceedingJoinPoint> jps = this.joinPointStackWrapper.get();
        // Created lazily, so after finalizeTransaction removes the stack, the next call on this
        // thread starts with a fresh empty one.
        if(jps == null) {
            jps = new Stack<ProceedingJoinPoint>();
            this.joinPointStackWrapper.set(jps);
        }
        return jps;
    }
}
