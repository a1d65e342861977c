/*
 * Executes one federated request: a SchemaMapper splits the global request into local requests, a
 * shared AdapterManager processes them, and the mapper merges the local responses back into one
 * global response. Debug flags come from the ff.debug and ff.debug.verbose system properties, and
 * verbose implies debug. When the request asks only for a count, the objects are trimmed to their
 * key attributes. Failures are returned as a response built from the exception rather than thrown.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFBase;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;

import java.io.File;
import java.util.Vector;

public class FederatedTask {
    private final static String ID = "$Id: FederatedTask.java,v 1.7 2002/12/16 22:30:28 devuser Exp $";
    
    private final static String FF_DEBUG_PROP = "ff.debug";
    private final static String FF_VERBOSE_PROP = "ff.debug.verbose";
    
    SchemaMapper schemaMapper = null; // one per task: it holds the request being executed
    /**
     * Shared by all tasks; the first execute call creates it with that task's debug flags, and
     * later tasks reuse it without changing them.
     */
    static AdapterManager adapterMgr = null;
    
    protected boolean DEBUG = false;
    protected boolean VERBOSE = false;

    public FederatedTask() {
        VERBOSE = System.getProperty(FF_VERBOSE_PROP, "FALSE").equalsIgnoreCase("TRUE");
        
        DEBUG = VERBOSE
            || System.getProperty(FF_DEBUG_PROP, "FALSE").equalsIgnoreCase("TRUE"); 
    } // constructor
    

    public FFResponse execute(FFRequest fedRequest) {
        FFResponse fedResponse = null;
        
        try {
            if (adapterMgr == null) {
                adapterMgr = new AdapterManager();
                adapterMgr.DEBUG = DEBUG;
                adapterMgr.VERBOSE = VERBOSE;
            } // if
            if (schemaMapper == null) {
                schemaMapper = new SchemaMapper();
                schemaMapper.DEBUG = DEBUG;
                schemaMapper.VERBOSE = VERBOSE;
            } // if
            
            // The mapper keeps the global request between these calls, which is why each task has
            // its own mapper.
            schemaMapper.setGlobalRequest(fedRequest);
            Vector fedRequests = schemaMapper.getLocalRequests();
            
            Vector fedResponses = adapterMgr.process(fedRequests);
            
            schemaMapper.setLocalResponses(fedResponses);
            fedResponse = schemaMapper.getGlobalResponse();
            
            // The full response is returned unless Count is present with a value other than FALSE
            // (in any case) and the group status is 0. For example, Count=TRUE with status 0 goes
            // on to the trimming below.
            if (fedRequest.getInputParamValue("Count", "FALSE").equalsIgnoreCase("FALSE")
                || fedResponse.getGroup().getStatusCode() != 0) {
                    
                return fedResponse;
            } // if
            
            // we basically retain only the key attributes and remove everything else
            // since we are only interested in the count (= size of objects vector)
            
            Vector fedObjects = fedResponse.getGroup().getObjects();
            
            for (int i = 0; i < fedObjects.size(); i++) {
                FFObject fedObject = (FFObject) fedObjects.elementAt(i);
                
                Vector fedAtts = fedObject.getAtts();
                
                for (int a =0; a < fedAtts.size(); a++) {
                    FFAtt fedAtt = (FFAtt) fedAtts.elementAt(a);
                    
                    if (!fedAtt.isKey()) {
                        fedObject.deleteAtt(fedAtt);
                    } // if
                } // for (atts)
            } // for (objects)
                
        } // try
        catch (Exception e) {
            // Any failure, whether in mapping or in the adapters, is turned into an error response
            // for the caller.
            fedResponse = new FFResponse(e);
            
            logError(e.getMessage());
            e.printStackTrace();
        } // catch
        
        return fedResponse;
    } // execute


    private static String ident() {
        return ID;
    } // ident


    private void logError(String message) {
        System.err.println(message);
    } //  logError
    
    
    /**
     * Loads a request from the file named by the first argument, or from test/ffrequest.xml, runs
     * it with debug output and prints the result.
     */
    public static void main (String[] arg) {
        System.out.println(ident());
        
        String filename = "test/ffrequest.xml";
        
        if (arg.length > 0) {
            filename = arg[0];
        } // if
        
        try {
            FFRequest fedRequest = new FFRequest(new File(filename));
            
            System.out.println(fedRequest.toXML());
            
            System.out.println("==========");
            
            FederatedTask fedTask = new FederatedTask();
            fedTask.DEBUG = true;
            
            FFBase fedResponse = fedTask.execute(fedRequest);
            
            System.out.println("==========");
            
            System.out.println(fedResponse.toText());
        } // try
        catch (Exception e) {
            e.printStackTrace();
        } // catch
    } // main
} // FederatedTask
