/*
 * Handles one SOAP-over-HTTP call: run dispatches on the HTTP method, and doPost parses the body
 * into a federation request, picks a handler from the SOAPAction header and writes the handler's
 * answer back as XML. getSoapRequest fills the shared fedRequest field and returns the action
 * name. Each handler reads fedRequest and stores its result in fedResponse, which doOutput then
 * serializes. So fedRequest must be set before a handler runs, and fedResponse before doOutput. An
 * exception that reaches run is turned into a SOAP fault response and written instead.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFData;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFParam;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovfederationserver.SoapRequest;
import com.lanvebex.enovfederationserver.SoapResponse;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Stack;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.utils.Base64;
import org.xml.sax.SAXException;

/**
 * Holds state for a single HTTP call (request, response and parsed federation objects), so
 * FederationServlet builds a new instance for each call.
 */
public class FederatedRequest implements Runnable {
    private final static String ID = "$Id: FederatedRequest.java,v 1.24 2003/06/13 20:13:45 devuser Exp $";

    HttpServlet httpServlet = null;
    HttpServletRequest httpRequest = null;
    HttpServletResponse httpResponse = null;
    
    FFRequest fedRequest = null;
    FFResponse fedResponse = null;
    
    /**
     * Messages recorded by logError, most recent on top.
     */
    Stack fedErrors = new Stack();
    /**
     * Item count returned by the last handler; set to -1 when doPost fails.
     */
    int cnt = -1;
    
    boolean DEBUG = false;
    boolean VERBOSE = false;
    

    public FederatedRequest(HttpServlet httpServlet, 
            HttpServletRequest httpRequest, 
            HttpServletResponse httpResponse) {

        this.httpServlet = httpServlet;
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
    } // constructor
    
    
    protected void setDebug(boolean value) {
        DEBUG = value;
    } // setDebug
    
    
    protected void setVerbose(boolean value) {
        VERBOSE = value;
    } // setVerbose


    /**
     * Runnable method
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Only POST is served; any other method goes to doGet, which always throws, so it ends in
        // the catch below and yields a fault response.
        try {
            if (httpRequest.getMethod().equals("POST")) {
                doPost(httpRequest, httpResponse);
            } // if
            else {
                doGet(httpRequest, httpResponse);
           } // else
        } // try
        catch (Exception e) {
            e.printStackTrace(System.err);
            logError(e.getMessage());
        
            // Replaces any earlier response so the client receives the error as a SOAP fault; if
            // writing that also fails, the error is only printed and nothing more is sent.
            fedResponse = new SoapResponse(e);
            try {
                doOutput(httpResponse);
            } // try
            catch (Exception ex) {
                System.err.println(ex.getMessage());
            } // catch
        } // catch
    } // run


    public void doPost(
            HttpServletRequest request,
            HttpServletResponse response)
        throws ServletException, IOException, SAXException {

        String action = "";
        
        try {
            // Parses the body and sets fedRequest as a side effect; the returned action chooses
            // the handler.
            action = getSoapRequest(request);
            
            if (DEBUG) {
                System.out.println(">>> FF request >>>");
                System.out.println(fedRequest.toText());
                System.out.println("<<< FF request <<<");
            } // if
        
            // Unknown or empty actions fall through to doProcess; an empty action has already
            // become doTask if the request names a target.
            if (action.equals("doTask")) {
                cnt = doTask();
            } // if
            else if (action.equals("doSchema")) {
                cnt = doSchema();
            } // if
            else if (action.equals("doService")) {
                cnt = doService();
            } // if
            else {
                cnt = doProcess();
            } // else
            
            if (DEBUG) {
                System.out.println(">>> FF response >>>");
                System.out.println(fedResponse.toText());
                System.out.println("<<< FF response <<<");
            } // if
            
            // Wraps the handler's response for SOAP output; this is skipped when a handler throws.
            fedResponse = SoapResponse.newInstance(fedResponse);
        } // try   
        catch (Exception e) {
            cnt = -1;
            
            e.printStackTrace();
        
            // A response that a handler set before the failure is kept and written as it is; a
            // fault is built from the exception only when no response exists.
            if (fedResponse == null) {
                fedResponse = new SoapResponse(e);
            } // if
        } // catch
        
        doOutput(response);
    } // doPost
    

    public void doGet(
            HttpServletRequest request,
            HttpServletResponse response)
        throws ServletException, IOException {
            
        // Thrown to run, which reports it as a SOAP fault rather than as an HTTP error status.
        throw new ServletException("This service handles only SOAP requests!");
    } // doGet
    

    private boolean hasUserAuth(HttpServletRequest request) throws ServletException, IOException {
        String authValue = request.getHeader("Authorization");
        String authUser = null;
        String authPass = null;
        
        if (authValue == null) {
            return false;
        } // if
        
        if (authValue.substring(0,6).equals("Basic ")) {
        	byte [] userpassword = 
				Base64.decode(authValue.substring(6).getBytes());
			authValue = (userpassword.length > 0) ?
				new String(userpassword) : null;
			
            if (authValue == null) {
                 throw new ServletException("401 Authorization Decoding error!");
            } // if
            
            int colon = 0;
            
            if ((colon = authValue.indexOf(":")) > 0) {
                
                String principal = null;
                String password  = null;
               
                password  = authValue.substring(colon + 1);
                principal = authValue.substring(0, colon);
                
                authUser = principal;
                authPass = password;
            } // if
            
            if (authUser != null && authPass != null) {
                return true;
            } // if
            else {
                return false;
            } // else
        } // if
        else {
            throw new ServletException("403 Unrecognized authorization type: " + authValue);
        } // else
    } // hasUserAuth

       
    /**
     * Reads the SOAPAction header and the body, builds fedRequest and returns the action name. For
     * multipart bodies the first part is the SOAP envelope, and later parts that carry a file name
     * become an input data group. Returns "" without setting fedRequest when a multipart content
     * type lacks a boundary.
     */
    private String getSoapRequest(HttpServletRequest request)
            throws IOException, SAXException {

        SoapRequest soapRequest = null;
        String action = "";
        FFGroup fedGroup = null;
        FFParam fedParam = null;
                
        String ctype = request.getContentType();
        
        if (DEBUG)
            System.out.println("request ctype = '" + ctype + "'");
        
        action = request.getHeader("SOAPAction");
        if (action == null)
            action = "";
        // A quoted header value is unwrapped, e.g. "doTask" in quotes gives doTask.
        if (action.startsWith("\"") && action.endsWith("\""))
            action = action.substring(1, action.length() - 1);
            
            if (DEBUG)
                System.out.println("SOAP Action = '" + action + "'");
            
            InputStream is = request.getInputStream();
            
            if (ctype != null && ctype.startsWith("multipart/")) {
                
                int idx = -1;
                
                // Boundary extraction, e.g. multipart/related; boundary="xyz"; type=text/xml is
                // cut after boundary= and at the next ';', unquoted to xyz, and the body delimiter
                // becomes --xyz.
                if ((idx = ctype.indexOf("boundary=")) > 0) {
                    String boundary = ctype.substring(idx + 9);
                    if ((idx = boundary.indexOf(";")) > 0)
                        boundary = boundary.substring(0, idx);
                    if (boundary.startsWith("\"") && boundary.endsWith("\""))
                        boundary = boundary.substring(1,boundary.length() - 1);
                    
                    boundary = "--" + boundary;
                    
                    ByteArrayOutputStream xmlbuf = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];
                    int size;
                    
                    // The whole body is buffered in memory and decoded as UTF-8 so that parts can
                    // be located by string search.
                    while ((size = is.read(buf)) >= 0) {
                        xmlbuf.write(buf, 0, size);
                    } // while
                    
                    if (VERBOSE)
                        System.out.println("mpdata->\n" + xmlbuf + "<-\n");
                    
                    String xml = xmlbuf.toString("UTF-8");
                    
                    int startidx = 0;
                    int endidx = 0;
                    
                    String line;
                    
                    Hashtable formdata = new Hashtable();
                    String filename = null;
                    String filetype = "Huh?!?";
                    
                    char[] charbuf;
                    
                    startidx = xml.indexOf(boundary);
                    endidx = xml.indexOf(boundary, startidx);
                    if (DEBUG)
                        System.out.println("startidx = " + startidx + ", endidx = " + endidx);
                        
                    // Each pass takes the text between this delimiter and the next one; the loop
                    // stops when no further delimiter follows, so the closing --xyz-- produces no
                    // part.
                    while (startidx >= 0 && (endidx = xml.indexOf(boundary, startidx + boundary.length())) > startidx) {
                        // Skips the delimiter and its two-character line break and drops the two
                        // characters before the next delimiter, e.g.
                        // "--xyz\r\nH\r\n\r\nB\r\n--xyz" gives "H\r\n\r\nB".
                        String multipart = xml.substring(startidx + boundary.length() + 2, 
                                endidx - 2);

                        BufferedReader br = new BufferedReader(new StringReader(multipart));
                        String fieldName = null;
                        String fieldValue = null;
                        
                        filename = null;
                        String fieldHeader = null;
                        
                        size = 0;
                        
                        if (DEBUG)
                            System.out.println("boundary:\t" + boundary);
                        
                        // Header lines are read up to the empty line that separates them from the
                        // body, which leaves br positioned at the start of the body.
                        while ((line = br.readLine()).length() > 0) {
                            fieldHeader = line;
                            
                            if (DEBUG)
                                System.out.println("multi-part header: " + fieldHeader);
                            
                            idx = -1;
                            
                            // The file name is taken first and the header is cut before it, so the
                            // "; name=" search below sees only the name part. For example,
                            // form-data; name="att"; filename="a.xml" gives filename a.xml and
                            // fieldName att. Without a name, fieldName stays "filename".
                            if (fieldHeader.startsWith("Content-Disposition: ")) {
                                if ((idx = fieldHeader.indexOf("; filename=")) > 0) {
                                    fieldName = "filename";
                                    filename = fieldHeader.substring(idx + 11);
                                    
                                    if (filename.startsWith("\"") && filename.endsWith("\""))
                                        filename = filename.substring(1, filename.length() - 1);
                                    
                                    if (DEBUG)
                                        System.out.println("filename = " + filename);
                                    
                                    fieldHeader = fieldHeader.substring(0, idx);        // just the name
                                } // if
                                if ((idx = fieldHeader.indexOf("; name=")) > 0) {
                                    fieldName = fieldHeader.substring(idx + 7);
                                    
                                    if (DEBUG)
                                        System.out.println("key = " + fieldName);
                                    
                                    if (fieldName.startsWith("\"") && fieldName.endsWith("\""))
                                        fieldName = fieldName.substring(1, fieldName.length() - 1);
                                } // if                
                            } // if
                            
                            // Case-insensitive match on the 14-character prefix; the type is only
                            // used for debug output.
                            if (fieldHeader.regionMatches(true, 0, "Content-Type: ", 0, 14)) {
                                filetype = fieldHeader.substring(14);
                                
                                if (DEBUG)
                                    System.out.println("filetype = " + filetype);
                            } // if
                        } // while (get name, type and data)
                        
                        // The first part, whatever its headers, is parsed as the SOAP envelope
                        // from the reader positioned after those headers.
                        if (soapRequest == null) {
                            if (VERBOSE) {
                                System.out.println("Parsing multipart message");
                                System.out.println(">>>");
                                System.out.println(multipart);
                                System.out.println("<<<");
                            } // if
                            soapRequest = new SoapRequest(br);
                        } // if    
                        else if (fieldName != null && filename != null) {                
                            charbuf = new char[1024];
                            int count = 0;
                            size = 0;
                            while ((size = br.read(charbuf)) >= 0) {
                                // count ends up as the length of the part body after the headers
                                count += size;
                            } // while
                            
                            fieldValue = multipart.substring(
                                multipart.length() - count);
                                
                            formdata.put(fieldName, filename);
                            
                            if (DEBUG) {
                                System.out.println("multi-part filedata: " + fieldName + "='" + filename + "'");
                                System.out.println("content-type: " + filetype);
                                System.out.println("content-length: " + fieldValue.length());
                            } // if
                            
                            if (soapRequest != null && fieldValue != null) {
                                // Each file part replaces fedGroup, so only the last file reaches
                                // the request, as a data group named after the file with status 0
                                // and its body re-encoded as UTF-8.
                                fedGroup = new FFGroup(FFGroup.Type_Data, filename);
                                fedGroup.setData(new FFData(fieldValue.getBytes("UTF-8")));
                                fedGroup.setStatusCode(0);
                            } // if        
                        } // if
                        else if (fieldName != null) {
                            fieldValue = br.readLine();
                            
                            if (DEBUG)
                                System.out.println("multi-part formdata: " + fieldName + "='" + fieldValue + "'");
                            
                            formdata.put(fieldName, fieldValue);
                        } // if
                        
                        br.close();
                        
                        // The next search starts at the delimiter just found, which opens the
                        // following part.
                        startidx = endidx;
                        
                    } // while
                    
                    
                    if (DEBUG)
                        System.out.println("boundary:\t" + boundary + "--");
                
                    
                } // if
                else {
                    if (DEBUG)
                        System.out.println("Content-type:\t" + ctype + "  Missing boundary!");
                    
                    // Returning here leaves fedRequest null and skips parsing.
                    return "";
                }
            } // if
            else if (VERBOSE) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte [] buf = new byte[80];
                int size = 0;
                while ((size = is.read(buf)) > 0) {
                    baos.write(buf, 0, size);
                } // while
                String xml = baos.toString("UTF-8");
                System.out.println(xml);
                soapRequest = new SoapRequest(new StringReader(xml));
            } // else if
            else {
                soapRequest = new SoapRequest(is);
            } // else
        
        if (soapRequest != null) {
             
            if (DEBUG) {
                System.out.println(">>> SOAP request >>>");
                System.out.println(soapRequest.toText());
                System.out.println("<<< SOAP request <<<");
            } // if
            
            // Schema and service lookups use the federation form of the request and receive the
            // request URI as url_root; all other actions use the application form.
            if (!action.equals("doSchema") && !action.equals("doService")) {
                fedRequest = soapRequest.toApplication();
            } // if
            else {
                fedRequest = soapRequest.toFederation();

                fedParam = new FFParam("url_root", request.getRequestURI());
                fedRequest.addInputParam(fedParam);                
            } // else
            
            // A request without a SOAPAction that names a target is treated as a task.
            if (action.length() == 0 && fedRequest.getTarget().length() > 0) {
                action = "doTask";
            } // if
            
            if (fedGroup != null) {
                fedRequest.setInputGroup(fedGroup);
            } // if
        } // if
    
        return action;
    } // getSoapRequest


    /**
     * Runs a FederatedProcess on the current thread and returns the number of items in its outcome
     * group.
     */
    private int doProcess() throws IOException {

        FederatedProcess fedProcess = new FederatedProcess(fedRequest);
        
        fedProcess.setDebug(DEBUG);
        fedProcess.setVerbose(VERBOSE);
        fedProcess.run();
        
        fedResponse = fedProcess.getOutcome();

        return fedResponse.getGroup().getSize();
    } // doProcess        


    /**
     * Maps the Schema input parameter to the global object schema, returns it as the response
     * group and counts its entries.
     */
    private int doSchema() throws IOException, SAXException {
        SchemaMapper mapper = new SchemaMapper();
        
        FFGroup objectSchema = mapper.getGlobalObjects(fedRequest.getInputParamValue("Schema"));

        int size = objectSchema.getSize();
        
        fedResponse = new FFResponse();
        fedResponse.setGroup(objectSchema);
        
        return size;
    } // doSchema


    /**
     * Returns the descriptor for the Service parameter as a data group named after the service
     * plus .wsdl. The result and the Size metadata are both the descriptor's length in characters,
     * e.g. a 1200-character descriptor gives 1200 and Size "1200".
     */
    private int doService() throws IOException, SAXException {
        
        String serviceName = fedRequest.getInputParamValue("Service");

        FederatedProcess fedProcess = new FederatedProcess(fedRequest);
        String descriptor = fedProcess.getDescriptor(serviceName);

        int size = descriptor.length();

        FFGroup fedGroup = new FFGroup(FFGroup.Type_Data, serviceName + ".wsdl");
        fedGroup.setStatusCode(0);
        fedGroup.setData(new FFValue(descriptor));
        fedGroup.setMeta("Size", "" + size);
        
        fedResponse = new FFResponse();
        fedResponse.setGroup(fedGroup);
        
        return size;
    } // doService


    /**
     * Delegates the whole request to a new FederatedTask and returns the size of the response
     * group.
     */
    private int doTask() throws IOException {

        FederatedTask fedTask = new FederatedTask();
        fedResponse = fedTask.execute(fedRequest);

        return fedResponse.getGroup().getSize();
    } // doTask


    /**
     * Needs fedResponse to be set; writes it as text/xml through the response writer.
     */
    private void doOutput(HttpServletResponse response) throws IOException, SAXException {
        String xml = fedResponse.toRichXML();
        
        response.setContentType("text/xml");
        PrintWriter writer = response.getWriter();
        writer.print(xml);
        
        if (DEBUG) {
            System.out.println(">>> XML output >>>");
            System.out.println(xml);
            System.out.println("<<< XML output <<<");
        } // if
    } // doOutput


    private static String ident() {
        return ID;
    } // ident


    /**
     * Prints the message to standard error and keeps it in fedErrors.
     */
    private void logError(String message) {
        System.err.println(message);
        
        fedErrors.push(message);
    } //  logError
    
    
    /**
     * Prints the revision identifier.
     */
    public static void main(String[] arg) {
        System.out.println(ident());
    } // main
} // class FederatedRequest
