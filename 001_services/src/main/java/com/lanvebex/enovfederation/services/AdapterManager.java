/*
 * Sends federation requests to adapter EJBs found through JNDI and gathers their responses,
 * running correlated sub-queries in later rounds. process splits a round's requests into plain
 * ones, which processAdapterRequests groups by app name and sends in one toAdapter call per
 * adapter, and correlated ones. The correlated requests get condition values that addMetaCond
 * pulls from that round's responses by XPath, through getValuesFromResponses, and they form the
 * next round. The static JNDI context is shared by all instances and is created by the first
 * constructor call, so toAdapter needs an instance built first. main sends request files straight
 * to one adapter and prints the raw replies.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovffadapterejb.FFAdapter;
import com.lanvebex.enovffadapterejb.FFAdapterHome;

import java.io.File;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

public class AdapterManager
{
    /**
     * Returned by ident(), which main prints first.
     */
    private static final String ID = "$Id: AdapterManager.java,v 1.18 2003/06/19 14:45:02 jdoe Exp $";

    /**
     * Shared by every instance and set only by the constructor; toAdapter looks adapters up
     * through it.
     */
    private static InitialContext jndiContext = null;
    private Vector FFRequestList = null;
    private Vector FFResponseList = null;

    /**
     * Both are off by default; DEBUG traces routing and XPath building, VERBOSE prints each raw
     * adapter response before it is parsed.
     */
    protected boolean DEBUG = false;
    protected boolean VERBOSE = false;

    
    public AdapterManager() throws NamingException
    {
        if (jndiContext == null) 
            jndiContext = new InitialContext();
    }

    /**
     * Responses come out round by round, and within a round grouped by adapter in the order each
     * app name first appears. An empty input list skips the loop and returns an empty Vector. For
     * requests A (plain) and B (correlated on A's results), round one runs A and fills B's
     * conditions from A's responses, then the filled requests form the next round's list.
     */
    public Vector process(Vector FFRequestList) {
        Vector vResponse = new Vector();

        if (DEBUG) System.out.println("in AdapterManager " + FFRequestList.size());

        Vector list = FFRequestList;
        while (list.size() != 0) {
            Vector Local = new Vector();
            Vector Corelated = new Vector();
            Vector tempV = new Vector();

            for (int i = 0; i < list.size(); i++) {
                FFRequest req = (FFRequest) list.elementAt(i);

                if (req.isCorrelatedQuery()) {
                    if (DEBUG) System.out.println("is CorelatedQuery =" + req.toText());
                    Corelated.addElement(req);
                } else {
                    if (DEBUG) System.out.println("not CorelatedQuery =" + req.toText());
                    Local.addElement(req);
                }
            }
            // No request in this round can run without values from another, so one status response
            // is added under the first request's output name and all rounds stop.
            if(Local.size()==0){
              FFRequest req = (FFRequest)list.elementAt(0);
              FFResponse response = new FFResponse();
              FFGroup fGroup = new FFGroup(FFGroup.Type_Object, req.getOutputName());
              fGroup.setStatusCode("0");
              fGroup.setStatusMsg("The sub-query cannot be performed since there is no query condition.");
              response.setGroup(fGroup);
              vResponse.addElement(response);
              break;  
            }
                        
            // Only the plain requests run now; the correlated ones wait for these results.
            tempV = processAdapterRequests(Local);            
            
            for (int i = 0; i < tempV.size(); i++) {
              vResponse.addElement(tempV.elementAt(i));
            }
            
            // Nothing depends on these results, so no further round is needed.
            if(Corelated.size() == 0) {
              break;
            }
            if (DEBUG) System.out.println("handle subQuery");
            // Fill the correlated requests with values from these responses and run them next
            list = addMetaCond(Corelated, tempV);
        }

        return vResponse;
    }
    
    /**
     * Changes the given requests in place and returns them in their input order. For each
     * condition attribute, every "Correlated" target such as "Part.id" is resolved against the
     * responses, and each value found is added to that attribute; values "1" and "2" become two
     * added FFValues.
     */
    private Vector addMetaCond(Vector FFReqsWithMeta, Vector vResResult) {
        Vector vReturnObject = new Vector();
        
        for(int i=0; i<FFReqsWithMeta.size(); i++) {
            FFRequest req = (FFRequest)FFReqsWithMeta.elementAt(i);//get the corelated quaries
            Vector atts = req.getCondition().getAtts();
            for(int j=0;  j<atts.size(); j++) {
                FFAtt att = (FFAtt)atts.elementAt(j); 
                Vector vUserDefinedMeta = att.getMetaValues("Correlated");//vUserDefinedMeta hold the target 
                for(int k=0; k<vUserDefinedMeta.size(); k++) {
                    String strTargetInfo = (String)vUserDefinedMeta.elementAt(k);//here we get the target correlated string like Type.attribute 
                    Vector vResult = getValuesFromResponses(strTargetInfo, vResResult);
                    for(int l=0; l<vResult.size(); l++) {
                        // This sits inside the value loop, so the metadata is cleared only when at
                        // least one value was found; with no values it stays on the attribute.
                        att.clearMeta("Correlated");
                        att.addValue(new FFValue((String)vResult.elementAt(l)));
                    }
                }
            }
            vReturnObject.addElement(req);
        }
        return vReturnObject;
    }//addMetaCond
    
    /**
     * Collects the distinct text of every matching FFValue element across all responses, in the
     * order first met.
     */
    private Vector getValuesFromResponses(String strTargetInfo, Vector vResResult) {
        //vNodes holds the nodes matching Type.attribute
        Vector vNodes = new Vector();
        
        //Get Meta information
        int index = strTargetInfo.indexOf('.');
        // The text before the first dot is the type and the rest is the attribute, so "A.b.c"
        // gives type "A" and attribute "b.c". A target without a dot finds no values.
        if (index < 0) return new Vector();
        String typeName = strTargetInfo.substring(0,index);
        String attName = strTargetInfo.substring(index+1, strTargetInfo.length());
        
        //Generate xPath expression
        String xp = "/FFResponse/FFGroup/FFObject[@TYPE='" + typeName + "']/FFAtt[@NAME='" + attName + "']/FFValue";
        // For "Part.id" the path selects FFValue elements under FFAtt[@NAME='id'] of
        // FFObject[@TYPE='Part'] in each response's group.
        if (DEBUG) System.out.println("xp for getvalues="+xp);
        
        for (int i=0; i<vResResult.size(); i++) {
            FFResponse resp = (FFResponse)vResResult.elementAt(i);
            
            Vector vElements = null;
            // Each response is serialized and reparsed so XPath can run on it; if one fails, its
            // stack trace is printed, it adds no nodes, and the other responses are still
            // searched.
            try{
                String responseStr = resp.toXML();
                Element top = DOM.toDOM(responseStr).getDocumentElement();
                vElements = DOM.getElementsByXPath(top, xp);
            }catch(Exception e) {
                e.printStackTrace();
            } 
            
            if(vElements != null && vElements.size() != 0) {
                for(int j=0; j<vElements.size();j++) {
                    vNodes.addElement(vElements.elementAt(j));
                }
            }                
        }
        
        Vector vValues = new Vector();
        for(int i=0; i<vNodes.size(); i++) {
            Node node = (Node)vNodes.elementAt(i);
            if(node.getNodeType() == Node.ELEMENT_NODE) {
                Element ele = (Element)node;
                if(ele.getTagName().equals("FFValue")) {
                    // An empty value element has no text node: its value is the empty string.
                    String strValue = ele.getFirstChild() == null ? "" : ele.getFirstChild().getNodeValue();
                    // Repeated values are dropped, so "1", "1", "2" give "1", "2".
                    if(!vValues.contains(strValue)) {
                        vValues.addElement(strValue);
                    }
                }
            }//Node.ELEMENT_NODE
        }//for
        
        return vValues;
        
    }//End getValuesFromResponses()
    
    
    /**
     * Request XML is grouped by getApp() in a Hashtable, while adapterTypes keeps the order each
     * app first appears, so results come out in a stable order.
     */
    private Vector processAdapterRequests(Vector FFRequestList) {
        Hashtable requestsByAdapterType = new Hashtable();
        Vector adapterTypes = new Vector();
        
        Vector vOut = new Vector();
        
        // prepare list of requests
        for (int i = 0; i < FFRequestList.size(); i++) {
            FFRequest req = (FFRequest) FFRequestList.elementAt(i);
            
            String adapterType = req.getApp();
            Vector requests = (Vector) requestsByAdapterType.get(adapterType);
            if (requests == null) {
                requests = new Vector();
                requestsByAdapterType.put(adapterType, requests);
                adapterTypes.addElement(adapterType);
            }
            requests.addElement(req.toXML());
        }
        
        // perform all requests for each adapter
        for (int i = 0; i < adapterTypes.size(); i++) {
            String adapterType = (String) adapterTypes.elementAt(i);
            Vector localResponseXMLList = toAdapter(adapterType,
            (Vector) requestsByAdapterType.get(adapterType));
            
            // Construct a FFResponse for each
            // request and add to list of responses.
            for (int j = 1; j < localResponseXMLList.size(); j++) {
                // The loop starts at 1 because element 0 of the adapter's reply is its transaction
                // message, not a response. When toAdapter failed, element 1 is the error response
                // it built, so the failure reaches the caller as a response.
                String localResponseXML = (String) localResponseXMLList.elementAt(j);
                FFResponse response = null;
                
                try {
                    if (VERBOSE) {
                        System.out.println(">>> Local Response #" + j + " for appname=" + adapterType + " <<<");
                        System.out.println(localResponseXML);
                        System.out.println("==========");
                    }
                    response = new FFResponse(new StringReader(localResponseXML));
                } catch (Exception e) {
                    // Create a response with the exception
                    response = new FFResponse(e);
                    if (e instanceof SAXParseException) {
                        // For unparsable reply XML the status code is the reply's position j, and
                        // the message holds the parser error followed by the raw XML so the bad
                        // reply can be seen; other exceptions only print their trace.
                        response.getGroup().setStatusCode(j);
                        response.getGroup().setStatusMsg(e.getMessage()+"\n" + localResponseXML);
                    } else {
                        e.printStackTrace();
                    }
                }
                
                vOut.addElement(response);
            }
        }
        
        return vOut;
    }
    
    /**
     * The JNDI name is "ejb/" plus the app name, so app "Orders" looks up "ejb/Orders". A bean is
     * created, given all messages in one processRequests call, and removed in the finally block.
     * Any exception from lookup, narrow, create, processing or remove yields a two-element Vector
     * instead: a description at index 0 and error response XML at index 1.
     */
    private Vector toAdapter(String adapterType, Vector msgs) {
        Vector responses = null;
        
        // Add proper pre- or post-fix (with JNDI reference name) for the adapter.
        String jndiName = "ejb/"+adapterType;
        
        if(DEBUG) System.out.println("jndiName = " + jndiName);
        
        try {
            // Lookup the EJBHomeObject and create the Adapter instance
            Object homeObject = jndiContext.lookup(jndiName);
            FFAdapterHome home
            = (FFAdapterHome) PortableRemoteObject.narrow
            (homeObject, FFAdapterHome.class);
            FFAdapter adapter = home.create();
            
            try {
                // Pump the messages through the adapter instance.
                responses = adapter.processRequests(msgs);
            } finally {
                // Free up the adapter instance, even when processing failed.
                adapter.remove();
            }
        } catch (Exception e) {
            // Keeps the reply shape callers expect, with the message at index 0 and one response
            // after it; main then reports Rollback because the message is not empty.
            responses = new Vector();
            responses.addElement(e.getClass() + ": " +e.getMessage());
            responses.addElement(new FFResponse(e).toXML());
            e.printStackTrace(System.err);
        }
        
        return responses;
    }
    
    private static String ident() {
        return ID;
    }
    
    
    /**
     * Command-line entry point: sends the given request files to the
     * adapter of the first request and prints the responses.
     **/
    public static void main(String[] args)
    {
        System.out.println( ident() );
        
        Vector msgs = new Vector();
        
        try
        {
            String appName = "";
            
            for( int i = 0; i < args.length; i++ )
            {
                FFRequest request = new FFRequest(new File(args[i]));
                msgs.addElement(request.toXML());
                
                // Only the first file's app name picks the adapter, so every file goes to that
                // adapter; with no arguments the name stays empty and the lookup is "ejb/".
                if (i==0)
                    appName = request.getApp();
            }
            
            //
            // Perform the requests.
            //
            
            AdapterManager client = new AdapterManager();
            Vector responses = client.toAdapter(appName, msgs);
            
            // extract Commit/Rollback status code (save as '0.' item)
            String desc = (String) responses.firstElement();
            
            System.out.println( "0." );
            // An empty or null message means the adapter committed; anything else is reported as
            // Rollback.
            System.out.println( "Transaction:\t" + ((desc == null || desc.equals(""))?"Commit":"Rollback") );
            System.out.println( "Messages:\t" + desc );
            
            // print query count and query responses
            for( int i = 1; i < responses.size(); i++ )
            {
                String response = (String) responses.elementAt(i);
                // The count printed before each block matches the reply's position, starting at 1
                // as in processAdapterRequests.
                FFResponse ffr = new FFResponse( new StringReader(response) );
                
                FFGroup group = ffr.getGroup();
                if (group != null)
                {
                    System.out.println( i + "." );
                    System.out.println( "    Group:\t" + group.getName() );
                    System.out.println( "    Size:\t" + group.getSize() );
                    System.out.println( "    Type:\t" + group.getType() );
                    System.out.println( "    Status:\t" + group.getStatusCode() );
                    System.out.println( "    Message:\t" + group.getStatusMsg() );
                }
                System.out.println( "-->" );
                System.out.println( ffr.toText() );
                System.out.println( "<--" );
            }
        }
        catch( Exception e )
        {
            // Something went wrong.
            e.printStackTrace();
        }
    }
}
