/*
 * Checks SpELUtil evaluation with no context, a root object, context variables, or both.
 */
package com.jalrolix.eafs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.expression.EvaluationContext;

public class SpELUtilTest {

    @Test
    public void evaluatesAgainstTheRootObjectAndTheContextVariables() {
	String root = "eafs";
	assertEquals(7, SpELUtil.eval("3 + 4"));
	// length() is called on the root "eafs", so 4 * 3 = 12.
	assertEquals(12, SpELUtil.eval("length() * 3", root));

	EvaluationContext context = SpELUtil.getNewContext();
	context.setVariable("factor", 10);
	assertEquals(70, SpELUtil.eval("#factor * 7", context));
	// The variable and the root combine here: 10 * length() of "eafs" gives 40.
	assertEquals(40, SpELUtil.eval("#factor * length()", context, root));
	assertEquals("EAFS", SpELUtil.eval("toUpperCase()", SpELUtil.getNewContext(root)));
    }
}
