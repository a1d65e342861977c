/*
 * Serves data-transformation requests over HTTP. At startup it copies its servlet init parameters
 * into the JVM-wide system properties, reads the debug and verbose flags from them, and fetches
 * the default JSP factory. Each GET or POST then goes to a fresh TransformRequest that carries
 * those flags. The flags are set only in init, so requests served before init see both as false.
 */
package com.lanvebex.enovfederation.services;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

public class TransformationServlet extends HttpServlet {
   private static final String ID = "$Id: TransformationServlet.java,v 1.8 2002/12/03 13:04:48 jdoe Exp $";
   private static final String FF_DEBUG_PROP = "ff.debug";
   private static final String FF_VERBOSE_PROP = "ff.debug.verbose";

   //Initialize global variables
   protected boolean     DEBUG = false;
   protected boolean     VERBOSE = false;
   protected JspFactory jspFactory = null;

   //Initialize servlet.
   public void init() throws ServletException {
	   String	prop;
      try {
		  	// Current system properties serve as defaults, so init parameters override them on
		  	// lookup. setProperties then replaces the properties seen by all code in the JVM.
		  	Properties sysprops = new Properties(System.getProperties());

			// Get all servlet init parameters here and set them as system properties:
			for (Enumeration e = getInitParameterNames(); e.hasMoreElements();) {
				prop 		  = (String)e.nextElement();
				String value  = getInitParameter(prop);
				System.out.println("init:\t" + prop + " = '" + value + "'");
				sysprops.put(prop,value);
			}
			System.setProperties(sysprops);

			// Set debug flag
			VERBOSE = (null!=(prop=System.getProperty(FF_VERBOSE_PROP,"FALSE")) && prop.equalsIgnoreCase("TRUE"));
			DEBUG = (null!=(prop=System.getProperty(FF_DEBUG_PROP,"FALSE")) && prop.equalsIgnoreCase("TRUE")) || (VERBOSE);

			if (DEBUG) System.out.println("about to getDefaultFactory()...");

			// Obtain the default JSP factory implementation.
			jspFactory = JspFactory.getDefaultFactory();

			if (DEBUG) System.out.println("jspFactory = " + jspFactory);

			System.out.println(getServletName() + " OK.");
      } catch (Exception exc) {
		System.err.println("ERROR during init(): " + exc.toString());
      }
   }

   //Clean up resources
   public void destroy() {
		System.out.println(getServletName() + " KO.");
		jspFactory = null;
   }

   //Process the HTTP Post request
   public void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {

		TransformRequest	tr;
		// A new TransformRequest per call keeps per-request state apart. The flags are handed over
		// before run starts.
		tr = new TransformRequest(this,req,resp);
		tr.setDebug(DEBUG);
		tr.setVerbose(VERBOSE);
		tr.run();
		tr = null;
   }

   //Process the HTTP Get request
   public void doGet(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {

		TransformRequest	tr;
		// Same path as doPost, so GET and POST are handled alike.
		tr = new TransformRequest(this,req,resp);
		tr.setDebug(DEBUG);
		tr.setVerbose(VERBOSE);
		tr.run();
		tr = null;
   }

   // Workaround to avoid getting the servlet package in the servlet name...
   public String getServletName() {
	   	// Keeps the text after the last dot, so "a.b.Name" gives "Name". With no dot, lastIndexOf
	   	// is -1 and the whole name is kept.
	   	String name = super.getServletName();
	   	return name.substring(name.lastIndexOf(".") + 1);
   }

   //Get Servlet information
   public String getServletInfo() {
     return "Data Transformation front-end for the Federation Framework";
   }

   private static String ident() {
	   	return ID;
   }

   static public void main(String args[]) {

	   	// Runs a startup and shutdown cycle from the command line by calling init and then
	   	// destroy.
	   	System.out.println(ident());

		TransformationServlet s = new TransformationServlet();

		System.out.println("Test servlet created.");

		try {
			s.init();
			System.out.println("init() called on servlet.");
			s.destroy();
			System.out.println("destroy() called on servlet.");
		} catch (Exception e) {
			e.printStackTrace();
		}
   }

}
