package com.jalrolix.eafs.util;

import javax.servlet.ServletContext;

/**
 * Holds the web application's ServletContext, set by ServletUtilListener at start-up, for the rest
 * of the application to read.
 */
public class ServletUtil {
    private static ServletContext servletContext;

    private ServletUtil() {
    }

    public static ServletContext getServletContext() {
	return servletContext;
    }

    public static void setServletContext(ServletContext servletContext) {
	ServletUtil.servletContext = servletContext;
    }
}
