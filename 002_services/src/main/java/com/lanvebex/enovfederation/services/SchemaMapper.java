/*
 * Converts one global FFRequest into local requests through a SchemaMap, and merges the local
 * responses back into one FFResponse. The map is loaded by the first constructor call into a
 * static field that every instance shares. A new name given to a later constructor makes it load
 * again. The order of use is: setGlobalRequest, then getLocalRequests, then addLocalResponse or
 * setLocalResponses, then getGlobalResponse. Each instance caches the current request's local
 * requests, local responses and merged response, and setGlobalRequest clears all three.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.SchemaMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import org.xml.sax.SAXException;

public class SchemaMapper
{
    private final static String ID = "$Id: SchemaMapper.java,v 1.23 2003/05/13 15:01:06 devuser Exp $";

    private final static String FF_DEBUG_PROP = "ff.debug";
    private final static String FF_VERBOSE_PROP = "ff.debug.verbose";

    /**
     * Shared by every instance, so a reload caused by one constructor changes the map that all
     * other instances see.
     */
    private static SchemaMap schemaMap = null;

    private static String MAP_PROPERTY = "ff.schema.map";
    private static String MAP_FILENAME = "maps/schema.xml";
    /**
     * Static, and it holds the resolved name, which may be cut down to its last path part during
     * the resource lookup.
     */
    private static String mapFilename = null;

    private FFRequest globalRequest = null;

    private Vector localRequests = null;
    private Vector localResponses = null;
    private FFResponse globalResponse = null;

    /**
     * When true, and there is more than one local response, the global request's condition is
     * passed to unmap.
     */
    protected boolean FILTER = true;
    protected boolean DEBUG = false;
    protected boolean VERBOSE = false;

    public SchemaMapper()
	throws IOException, SAXException
    {
	this((String)null);
    }

    public SchemaMapper(String map)
	throws IOException, SAXException
    {
	mapFilename = map;

	// A null or blank name keeps any map that is already loaded; any other name forces a reload.
	if (mapFilename!=null && mapFilename.trim().length()>0) schemaMap=null;

	VERBOSE = (System.getProperty(FF_VERBOSE_PROP,"FALSE")).equalsIgnoreCase("TRUE");
	// Verbose mode turns on debug output as well.
	DEBUG = VERBOSE || (System.getProperty(FF_DEBUG_PROP,"FALSE")).equalsIgnoreCase("TRUE");

	if (schemaMap==null) {
	    String separator = "/";
	    InputStream iStream = null;
	    // Built aside and kept only once loaded, so a load that throws leaves the map to reload.
	    SchemaMap loaded = new SchemaMap();

	    if (mapFilename == null)
		try {
		    mapFilename = System.getProperty(MAP_PROPERTY, MAP_FILENAME);
		} catch (SecurityException se) {
		    System.err.println("SchemaMapper: Cannot get property '"+MAP_PROPERTY+"'.");
		    mapFilename = MAP_FILENAME;
		}

	    // A name that starts with "/" is read as a file path; any other name is a classpath
	    // resource relative to the SchemaMap class.
	    if (mapFilename.startsWith(separator)) {

		loaded = new SchemaMap(new File(mapFilename));

	    } else {

		Class schemaClass = loaded.getClass();
		URL url = schemaClass.getResource(mapFilename);

		if (DEBUG) System.out.println(mapFilename+" = "+url);

		// For example, "conf/x.xml" is looked up first, then "maps/x.xml"; a name that already
		// starts with "maps/" gets no second try.
		if (url==null && !mapFilename.startsWith("maps"+separator)) {
		    int idx = mapFilename.lastIndexOf(separator);
		    if (idx >= 0) mapFilename = mapFilename.substring(idx+1);

		    url = schemaClass.getResource("maps"+separator+mapFilename);

		    if (DEBUG) System.out.println("maps"+separator+mapFilename+" = "+url);

		}

		// If the resource is still not found, the empty map created above is stored as the map.
		if (url==null) {

		    System.err.println("SchemaMapper: Cannot find resource '"+mapFilename+"'.");

		} else {

		    iStream = url.openStream();
		    loaded = new SchemaMap(iStream);

		}

	    }
	    schemaMap = loaded;

	    if (VERBOSE) {
		System.out.println("Map ==>");
		System.out.println(schemaMap.toText());
		System.out.println("<==");
	    };

	}
    }

    public SchemaMapper(FFRequest req)
	throws IOException, SAXException
    {
	this();

	setGlobalRequest(req);
    }

    /**
     * Calls addCondToOutputAtts on the caller's own request before toLocals splits it.
     */
    public Vector map(FFRequest req)
    {
	req.addCondToOutputAtts();

	return schemaMap.toLocals(req);
    }

    public FFResponse unmap(Vector responses, FFCond conditions)
    {
	return schemaMap.toComposite(responses, conditions);
    }

    public void setGlobalFilter(boolean filter)
    {
	FILTER = filter;
    }

    public void setGlobalRequest(FFRequest req)
    {
	globalRequest = req;
	// Clears the cached local requests so the next getLocalRequests call rebuilds them for the new
	// request, and the local and combined responses of the previous one.
	localRequests = null;
	localResponses = null;
	globalResponse = null;

	// Only "OUTER", in any case, turns filtering off; a missing JOIN_TYPE defaults to INNER.
	String s = req.getInputParamValue("JOIN_TYPE", "INNER");
	if (s.equalsIgnoreCase("OUTER")) setGlobalFilter(false);
	else setGlobalFilter(true);

    }

    /**
     * Needs setGlobalRequest first; the result is cached until the next setGlobalRequest call.
     */
    public Vector getLocalRequests()
    {
	if (localRequests==null) {
	    
	    String app = schemaMap.getLocalApp(globalRequest.getTarget());
	    // A target that maps directly to one local app becomes a single copy of the request, with
	    // that app set.
	    if (app!=null) {
		FFRequest req = new FFRequest(globalRequest);
		req.setApp(app);
		localRequests = new Vector();
		localRequests.addElement(req);
	    } else {
		localRequests = map(globalRequest);
	    }

	}

	return localRequests;
    }

    /**
     * Appends in arrival order and creates the vector on the first call.
     */
    public void addLocalResponse(FFResponse res)
    {
	if (localResponses==null) localResponses = new Vector();
	localResponses.addElement(res);
    }

    public void setLocalResponses(Vector ress)
    {
	localResponses = ress;
	globalResponse = null;
    }

    /**
     * Needs the request and at least one local response, since the size check fails on a null
     * vector.
     */
    public FFResponse getGlobalResponse()
    {
	if (globalResponse==null) {
	    
	    // With a direct-app target and exactly one response, that response is returned unchanged.
	    if ((schemaMap.getLocalApp(globalRequest.getTarget())!=null) && (localResponses.size()==1)) {
		globalResponse = (FFResponse)localResponses.elementAt(0);
	    } else {
		FFCond conditions = null;
		// For an OUTER join, or when there is only one response, conditions stay null.
		if (FILTER && localResponses.size()>1) conditions = globalRequest.getCondition();
		globalResponse = unmap(localResponses, conditions);
	    }

	}

	return globalResponse;
    }

    public FFGroup getGlobalObjects(String dest)
    {
	return schemaMap.getObjects(dest);
    }


    //
    // For testing
    //

    private static String ident() { return ID; }

    /**
     * Test driver: argv[0] names the request file and argv[1] names the map; it prints the local
     * requests and the SQL for the last one.
     */
    public static void main(String[] argv)
    {
	String reqFilename = "test/ffrequest.xml";
	// Passed on when given; otherwise the map is resolved from the ff.schema.map property or the
	// default.
	String mapFilename = MAP_FILENAME;

	if (argv.length > 0) reqFilename = argv[0];
	if (argv.length > 1) mapFilename = argv[1];

	try {
	    FFRequest req = new FFRequest(new File(reqFilename));
	    
	    System.out.println("\nGlobal Request:");
	    System.out.println(req.toText());
	    System.out.println("==========");
	    
	    SchemaMapper sm = new SchemaMapper(argv.length > 1 ? mapFilename : null);
	    
	    // DEBUG is only read inside the constructor, so setting it here changes no output.
	    sm.DEBUG = true;	
	    
	    System.out.println("\nLocal Requests:");
	    
	    FFRequest lReq = null;
	    Enumeration reqs = sm.map(req).elements();
	    while (reqs.hasMoreElements()) {
		lReq = (FFRequest)reqs.nextElement();
		System.out.println(lReq.toText());
		System.out.println("==========");
	    }
	    
	    if (lReq!=null) System.out.println(lReq.toSQL());
	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

}
