package com.jalrolix.eafs.util;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * This class exposes several simple methods for evaluating expressions using
 * Spring SpEL. However for more complex evaluation be sure to use the "raw"
 * interfaces of SpEL in org.springframework.expression.* and in
 * org.springframework.expression.spel.*
 */
public class SpELUtil {
    private static ExpressionParser parser = new SpelExpressionParser();
    /**
     * Shared by every eval overload. They are synchronized so one call's parse and evaluation
     * never interleave with another call writing this field.
     */
    private static Expression exp;

    /**
     * Only static methods; not instantiated.
     */
    private SpELUtil() {
    }

    /*
     * Run a given expression without a root object or context
     */
    public synchronized static Object eval(String expression) {
        // Parsed again on every call, with no caching. Syntax errors throw Spring's unchecked
        // ParseException.
        exp = parser.parseExpression(expression);
        // Failures during evaluation throw Spring's unchecked EvaluationException.
        return exp.getValue();
    }

    /*
     * Run a given expression against the given root object
     */
    public synchronized static Object eval(String expression, Object target) {
        exp = parser.parseExpression(expression);
        return exp.getValue(target);
    }

    /*
     * Run an expression against a given context (if you need the return to be a
     * String just use .toString() on this return object)
     */
    public synchronized static Object eval(String expression, EvaluationContext evalCtx) {
        exp = parser.parseExpression(expression);
        return exp.getValue(evalCtx);
    }

    /*
     * Run an expression against a given context with a root object (if you
     * need the return to be a String just use .toString() on this return
     * object)
     */
    public synchronized static Object eval(String expression, EvaluationContext evalCtx, Object target) {
        exp = parser.parseExpression(expression);
        return exp.getValue(evalCtx, target);
    }

    /**
     * Get a new context that allows you to add variables
     */
    public static EvaluationContext getNewContext() {
        // A fresh context on each call, so variables set by one caller are not seen by another. It
        // touches no shared state, hence no synchronization.
        return new StandardEvaluationContext();
    }

    /**
     * Get a new context that allows you to add variables and a root object
     */
    public static EvaluationContext getNewContext(Object root) {
        return new StandardEvaluationContext(root);
    }
}
