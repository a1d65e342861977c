/*
 * Servlet entry point for the federation framework. init merges the servlet's init parameters into
 * the JVM system properties, reads the debug flags from them and checks that a SchemaMapper can be
 * built. Each GET or POST is handed to a new FederatedRequest, which runs on the calling thread
 * and writes the response itself, so non-POST calls end as SOAP faults there.
 */
package com.lanvebex.enovfederation.services;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class FederationServlet extends HttpServlet {
    private final static String ID = "$Id: FederationServlet.java,v 1.9 2002/12/03 13:04:48 devuser Exp $";
    
    private final static String FF_DEBUG_PROP = "ff.debug";
    private final static String FF_VERBOSE_PROP = "ff.debug.verbose";
    
    protected boolean DEBUG = false;
    protected boolean VERBOSE = false;
    
    
    public void init() throws ServletException {
        try {
            // The current system properties become defaults, so an init parameter overrides a
            // property of the same key while all others stay visible. Installing the result makes
            // the parameters readable through System.getProperty, as FederatedTask does for its
            // flags.
            Properties runtimeProps = new Properties(System.getProperties());

			Enumeration names = getInitParameterNames();
            while (names.hasMoreElements()) {
            	String key = (String) names.nextElement();
                String val = getInitParameter(key);
                
                System.out.println("init:\t" + key + " = '" + val + "'");
                
                runtimeProps.put(key, val);
            } // while
            
            System.setProperties(runtimeProps);
            
            VERBOSE = System.getProperty(FF_VERBOSE_PROP, "FALSE").equalsIgnoreCase("TRUE");
        
            DEBUG = VERBOSE
                || System.getProperty(FF_DEBUG_PROP, "FALSE").equalsIgnoreCase("TRUE"); 
                
            // Built only to check that the schema map loads: IOException or SAXException makes the
            // servlet unavailable, while other errors are only printed and init still succeeds.
            SchemaMapper checkSchemaMapper = new SchemaMapper();
            
            System.out.println(getServletName() + " OK.");
        } // try
        catch (Exception e) {
            System.err.println("ERROR during init(): " + e.toString());
            if (e instanceof IOException || e instanceof SAXException)
                throw new UnavailableException("Schema map not loaded: " + e.toString());
        } // catch
    } // init
    
    
    
    public void destroy() {
        System.out.println(getServletName() + " KO.");
    } // destroy
    
    
    public void doPost( 
                HttpServletRequest  request, HttpServletResponse response)
            throws ServletException, IOException {
               
        // A new FederatedRequest per call keeps per-request state out of the shared servlet
        // instance.
        FederatedRequest fedRequest = new FederatedRequest(this, request, response);
        fedRequest.setDebug(DEBUG);
        fedRequest.run();
        fedRequest = null;
    } // doPost
    
    
    public void doGet ( 
                HttpServletRequest  request, HttpServletResponse response)
            throws ServletException, IOException {
        
        FederatedRequest fedRequest = new FederatedRequest(this, request, response);
        fedRequest.setDebug(DEBUG);
        fedRequest.run();
        fedRequest = null;
    } // doGet


    /**
     * Drops any package prefix, e.g. com.example.FederationServlet gives FederationServlet; a name
     * without a dot is returned unchanged.
     */
    public String getServletName() {
        String name = super.getServletName();
        name = name.substring(name.lastIndexOf(".") + 1);

        return name;
    } // getServletName
    

    public String getServletInfo() {
        return "Servlet gateway to the Federation Framework";
    } // getServletInfo

    
    private static String ident() {
        return ID;
    } // ident
    
    
    /**
     * Creates the servlet and calls init and destroy directly, printing each step.
     */
    public static void main(String[] arg) {
        System.out.println(ident());
        
        FederationServlet servlet = new FederationServlet();
        System.out.println("Test servlet created.");
        
        try {
            servlet.init();
            System.out.println("init() called on servlet.");
            
            servlet.destroy();
            System.out.println("destroy() called on servlet.");
        } // try
        catch (Exception e) {
            e.printStackTrace();
        } // catch
    } // main
} // FederationServlet
