/*
 * On web application startup, hands the servlet context to ServletUtil and logs whether that step
 * succeeded. Shutdown does nothing.
 */
package com.jalrolix.eafs.web.listener;

import com.jalrolix.eafs.util.ServletUtil;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class ServletUtilListener extends HttpServlet implements ServletContextListener {
    private static Logger logger = Logger.getLogger(ServletUtilListener.class);

    public void contextInitialized(ServletContextEvent event) {
        try {
            ServletUtil.setServletContext(event.getServletContext());
            logger.info("Thiet lap cac gia tri cho ServletUtil OK");
        } catch (Throwable ta) {
            logger.info("Thiet lap cac gia tri cho ServletUtil NOT OK", ta);
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
        
    }
}
