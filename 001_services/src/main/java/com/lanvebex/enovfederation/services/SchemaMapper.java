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

/**
 * Java implementation of FFSchemaMapper server object.
 */
public class SchemaMapper {
	/** Contains the revision and date. */
	private static final String ID = "$Id: SchemaMapper.java,v 1.23 2003/05/13 15:01:06 jdoe Exp $";

	/** System property used to set DEBUG. */
	private static final String FF_DEBUG_PROP = "ff.debug";

	/** System property used to set VERBOSE. */
	private static final String FF_VERBOSE_PROP = "ff.debug.verbose";

	/** Cached map of schema from XML file. */
	private static SchemaMap schemaMap = null;

	/** System property used to specify XML schema map filename. */
	private static String MAP_PROPERTY = "ff.schema.map";

	/** The default XML schema map filename. */
	private static String MAP_FILENAME = "maps/schema.xml";

	/** The XML schema map filename specified by the caller, if any. */
	private static String mapFilename = null;

	/** Whether combined responses are filtered by the global condition; false for outer joins. */
	protected boolean FILTER = true;

	/** Enables debugging output to standard out. */
	protected boolean DEBUG = false;

	/** Enables verbose output to standard out. */
	protected boolean VERBOSE = false;

	/** Contains the global FFRequest. */
	private FFRequest globalRequest = null;

	/** Contains the vector of mapped local FFRequests. */
	private Vector localRequests = null;

	/** Contains the vector of local FFResponses. */
	private Vector localResponses = null;

	/** Contains the recombined global FFResponse. */
	private FFResponse globalResponse = null;

	/**
	 * Creates a schema mapper using the default schema map.
	 * 
	 * @throws java.io.IOException
	 * @throws org.xml.sax.SAXException
	 */
	public SchemaMapper() throws IOException, SAXException {
		this((String) null);
	}

	/**
	 * Creates a new {@link #SchemaMapper schema mapper} using the specified
	 * path/filename for the schema, or null if none.
	 * 
	 * @param filename
	 * @throws java.io.IOException
	 * @throws org.xml.sax.SAXException
	 */
	public SchemaMapper(String filename) throws IOException, SAXException {
		// Reset global cached schema if specified by caller.
		mapFilename = filename;
		// The map is static and shared by all instances, so a non-blank filename discards the
		// cached map for every mapper, and a null or blank one keeps whatever map was loaded
		// earlier.
		if (filename != null && filename.trim().length() > 0) {
			schemaMap = null;
		}

		// Check for debug and verbose; verbose implies debug.
		VERBOSE = (System.getProperty(FF_VERBOSE_PROP, "FALSE").equalsIgnoreCase("TRUE"));
		// Read on every construction, so each instance picks up the current property values even
		// when the cached map is reused.
		DEBUG = VERBOSE || (System.getProperty(FF_DEBUG_PROP, "FALSE").equalsIgnoreCase("TRUE"));

		// Load map
		if (schemaMap == null) {
			final String path = "/";
			// Built aside and kept only once loaded, so a load that throws leaves the map to reload.
			SchemaMap loaded = new SchemaMap();
			if (mapFilename == null) {
				try {
					// getProperty can throw SecurityException under a security manager; the
					// default name is used in that case.
					mapFilename = System.getProperty(MAP_PROPERTY, MAP_FILENAME);
				} catch (SecurityException e) {
					System.err.println("SchemaMapper: Cannot get property '" + MAP_PROPERTY + "'.");
					mapFilename = MAP_FILENAME;
				}
			}
			// A leading "/" loads from the file system, and any other name is looked up as a
			// class-path resource relative to the SchemaMap class.
			if (mapFilename.startsWith(path)) {
				// load from absolute path
				loaded = new SchemaMap(new File(mapFilename));
			} else {
				// load from resource
				Class schemaMapClass = loaded.getClass();
				URL url = schemaMapClass.getResource(mapFilename);
				if (DEBUG)
					System.out.println(mapFilename + " = " + url);
				// If the name is not found as given and is not already under maps/, retry with
				// only its last path segment under maps/; for example "conf/x/schema.xml" becomes
				// "maps/schema.xml".
				if (url == null && !mapFilename.startsWith(("maps") + path)) {
					// special case, favor using maps/ directory
					int i = mapFilename.lastIndexOf(path);
					if (i >= 0)
						mapFilename = mapFilename.substring(i + 1);
					url = schemaMapClass.getResource(("maps") + path + mapFilename);
					if (DEBUG)
						System.out.println(("maps") + path + mapFilename + " = " + url);
				}
				// When no resource is found this only reports it; schemaMap stays the empty
				// SchemaMap created above, so later mapping runs against an empty map rather than
				// failing here.
				if (url == null) {
					System.err.println("SchemaMapper: Cannot find resource '" + mapFilename + "'.");
				} else {
					InputStream stream = url.openStream();
					loaded = new SchemaMap(stream);
				}
			}
			schemaMap = loaded;
			if (VERBOSE) {
				System.out.println("Map ==>");
				System.out.println(schemaMap.toText());
				System.out.println("<==");
			}
		}
	}

	/**
	 * Creates a schema mapper with an initial global request.
	 * 
	 * @param globalRequest
	 * @throws java.io.IOException
	 * @throws org.xml.sax.SAXException
	 */
	public SchemaMapper(FFRequest globalRequest) throws IOException, SAXException {
		// Uses the cached or default map; the request must be non-null because setGlobalRequest
		// reads its parameters.
		this();
		setGlobalRequest(globalRequest);
	}

	/**
	 * Map the global request.
	 * 
	 * @param globalRequest
	 * @return a vector of local requests.
	 */
	public Vector map(FFRequest globalRequest) {
		// Make sure output list includes output conditions' attributes.
		globalRequest.addCondToOutputAtts();

		// Map the attribute names to local schema names.
		return schemaMap.toLocals(globalRequest);
	}

	/**
	 * Unmap the local responses.
	 * 
	 * @param localResponses
	 * @param globalFilter
	 *            the global filter condition, or null.
	 * @return the unmapped global response.
	 */
	public FFResponse unmap(Vector localResponses, FFCond globalFilter) {
		return schemaMap.toComposite(localResponses, globalFilter);
	}

	/**
	 * Set the global filter flag.
	 * 
	 * @param filter
	 */
	public void setGlobalFilter(boolean filter) {
		// Read only in getGlobalResponse, and setGlobalRequest overwrites it, so call this after
		// setting the request.
		FILTER = filter;
	}

	/**
	 * Set the global request.
	 * 
	 * @param globalRequest
	 */
	public void setGlobalRequest(FFRequest globalRequest) {
		// Save the global request for later use.
		this.globalRequest = globalRequest;
		// Clear the local mapped requests, the local responses and the combined response.
		localRequests = null;
		localResponses = null;
		globalResponse = null;

		// Set the FILTER flag for outer join support.
		if (globalRequest.getInputParamValue("JOIN_TYPE", "INNER").equalsIgnoreCase("OUTER"))
			setGlobalFilter(false);
		else
			setGlobalFilter(true); // default
	}

	/**
	 * Return a list of mapped local requests.
	 * 
	 * @return a list of local requests
	 */
	public Vector getLocalRequests() {
		// Map only once per global request.
		if (localRequests == null) {

			// A global target may or may not map to a local target.

			// Check if target globally unique: i.e. does not map to multiple local targets.
			String localApp = schemaMap.getLocalApp(globalRequest.getTarget());
			// A non-null local app means the target maps to a single local target, so the request
			// is copied as is with only its app changed.
			if (localApp != null) {

				// The global target maps to only one local target, no need to map attributes.
				FFRequest localRequest = new FFRequest(globalRequest);
				localRequest.setApp(localApp);
				localRequests = new Vector();
				localRequests.addElement(localRequest);
			} else {
				// The global target maps to multiple local targets, so we must map the attributes.
				localRequests = map(globalRequest);
			}
		}
		// Cached until setGlobalRequest clears it, so changes made to the global request after
		// this call are not remapped.
		return localRequests;
	}

	/**
	 * Add a local response to the list being saved until unmapping the global response.
	 * The responses are stored so that they can be unmapped (and un-duplicated) into the
	 * global response.
	 *
	 * @param localResponse
	 */
	public void addLocalResponse(FFResponse localResponse) {
		// Make sure the local responses have been initialized.
		if (localResponses == null)
			localResponses = new Vector();

		// Adding a response does not clear a cached globalResponse; add every response before
		// calling getGlobalResponse, or call setLocalResponses to reset it.
		localResponses.addElement(localResponse);
	}

	/**
	 * Set the local responses as an alternative to adding each response one at a time with addLocalResponse().
	 * 
	 * @param localResponses
	 */
	public void setLocalResponses(Vector localResponses) {
		this.localResponses = localResponses;
		// Clearing the cached result makes the next getGlobalResponse recombine the new list.
		globalResponse = null;
	}

	/**
	 * Unmaps the local responses to the global response once all of them
	 * have been added.
	 *
	 * @return a mapped global response.
	 */
	public FFResponse getGlobalResponse() {
		// Unmap only once.
		if (globalResponse == null) {
			// A global target may or may not map to a local target.

			// Check if target globally unique, i.e. does not map to multiple local targets.
			// AND only one app is returned.
			if (schemaMap.getLocalApp(globalRequest.getTarget()) != null && localResponses.size() == 1) {
				// The global target maps to only one local target, no need to map attributes.
				globalResponse = (FFResponse) localResponses.elementAt(0);
			} else {

				// The global target maps to multiple local targets, so we must map the attributes.
				FFCond filter = null;
				// The global condition is only applied when more than one response is combined,
				// and never when FILTER was cleared for an outer join.
				if (FILTER && localResponses.size() > 1) {
					filter = globalRequest.getCondition();
				}
				globalResponse = unmap(localResponses, filter);
			}
		}
		return globalResponse;
	}

	/** Get the cached collection of objects.&nbsp;&nbsp;For example, the DB objects of the specified DB. */
	public FFGroup getGlobalObjects(String objList) {
		return schemaMap.getObjects(objList);
	}

	/**
	 * Get the revision and date as a string.
	 */
	private static String ident() {
		return ID;
	}

	/**
	 * Main method.
	 * 
	 * @param argv argv[0]: path/filename of request XML <br>
	 * 			      argv[1]: path/filename of map XML
	 */
	public static void main(String[] argv) {
		String reqFilename = "test/ffrequest.xml";
		String mapFilename = MAP_FILENAME;
		if (argv.length > 0) {
			reqFilename = argv[0];
		}
		if (argv.length > 1) {
			mapFilename = argv[1];
		}
		try {
			FFRequest gReq = new FFRequest(new File(reqFilename));
			System.out.println("\nGlobal Request:");
			System.out.println(gReq.toText());
			System.out.println("==========");

			// Uses the map file argument, else the map named by the ff.schema.map property or the
			// default.
			SchemaMapper schemaMapper = new SchemaMapper(argv.length > 1 ? mapFilename : null);

			// Always debug when testing from command line.
			schemaMapper.DEBUG = true;

			System.out.println("\nLocal Requests:");
			Vector lReqList = schemaMapper.map(gReq);

			FFRequest lReq = null;
			Enumeration lRequests = lReqList.elements();
			while (lRequests.hasMoreElements()) {
				lReq = (FFRequest) lRequests.nextElement();
				System.out.println(lReq.toText());
				System.out.println("==========");
			}
			// Only the last local request is printed as SQL.
			if (lReq != null)
				System.out.println(lReq.toSQL());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
