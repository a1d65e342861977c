/*
 * Routes federated FFRequests to adapter EJBs found through JNDI and gathers their FFResponses in
 * rounds. process splits the requests into plain and correlated ones and sends the plain ones
 * through processAdapterRequests, which groups them by application and calls toAdapter once per
 * application. It then fills the correlated ones with values that getValuesFromResponses and
 * addMetaCond pull from those responses, and repeats with them. The JNDI context is static, so all
 * instances share the one the first constructor makes. main sends request files straight to one
 * adapter and prints each returned group.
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;

/* *
 * Dispatcher pour les différents Adapters
 * Requetes => Réponses
 */

public class AdapterManager {
	private static final String ID
		= "$Id: AdapterManager.java,v 1.18 2003/06/19 14:45:02 jdoe Exp $";

	/**
	 * Created by the first constructor call and reused by every later instance and by toAdapter.
	 */
	private static InitialContext jndiContext = null;
	private Vector FFRequestList = null;
    private Vector FFResponseList = null;

    protected boolean DEBUG = false;
    protected boolean VERBOSE = false;

	public AdapterManager() throws NamingException {
		if(jndiContext == null){
			jndiContext = new InitialContext();
		}
    }


    /**
     * Returns all responses in round order; an empty input list returns an empty vector without
     * contacting any adapter.
     */
    public Vector process(Vector queryList) {
    	Vector resultList = new Vector();
    	if(DEBUG) System.out.println("in AdapterManager " + queryList.size());
		Vector tmpSubRequests = queryList;

		// Each round sends the requests that no longer depend on others; correlated ones wait
		// until the responses they draw values from exist.
		while(tmpSubRequests.size() != 0){
			Vector mainRequest = new Vector();
	    	Vector subRequest = new Vector();
   	    	Vector tmpResponseList;

			for(int i=0;i< tmpSubRequests.size();i++){
				FFRequest rq = (FFRequest)tmpSubRequests.elementAt(i);
				if(rq.isCorrelatedQuery()){
					if(DEBUG)System.out.println("is CorelatedQuery ="+ rq.toText());
					subRequest.addElement(rq);
				}else{
					if(DEBUG)System.out.println("not CorelatedQuery =" + rq.toText());
					mainRequest.addElement(rq);
				}
			}
			// Reached when every remaining request is still correlated, either from the start or
			// because addMetaCond found no values for them. Responses gathered in earlier rounds
			// stay in the result, followed by one status-0 response named after the first waiting
			// request's output name, and no further rounds run.
			if(mainRequest.size()==0){
				FFRequest rq = (FFRequest)tmpSubRequests.elementAt(0);
				FFResponse resEmpty =  new FFResponse();
				FFGroup gr = new FFGroup(FFGroup.Type_Object,rq.getOutputName());
				gr.setStatusCode("0");
				gr.setStatusMsg("The sub-query cannot be performed since there is no query condition.");
				resEmpty.setGroup(gr);
				resultList.addElement(resEmpty);
				return resultList;
			}

			tmpResponseList = processAdapterRequests(mainRequest);
			for(int i=0;i<tmpResponseList.size();i++){
				resultList.addElement(tmpResponseList.elementAt(i));
			}
			// With no correlated requests left there is nothing to fill, so the loop ends after
			// this round.
			if(subRequest.size()==0){
				break;
			}
			if(DEBUG)System.out.println("handle subQuery");

			// correlated sub-queries get their values from the responses just received
			tmpSubRequests = addMetaCond(subRequest, tmpResponseList);
		}
		return resultList;
    }

    /**
     * Only responses from the round just finished are searched, so a correlated name resolves only
     * against those.
     */
    private Vector addMetaCond(Vector subReq, Vector responseList){
    	Vector newSubReq = new Vector();
    	for (int i = 0; i < subReq.size(); i++){
			FFRequest subRq = (FFRequest) subReq.elementAt(i);
			Vector atts = subRq.getCondition().getAtts();
			for (int j=0; j< atts.size(); j++){
				FFAtt att = (FFAtt) atts.elementAt(j);
    			Vector correlated = att.getMetaValues("Correlated");
    			// Each Correlated meta value names a source as Type.Attribute. Every distinct
    			// value found is added to the attribute as a condition value, and clearMeta is
    			// called only when at least one value is found, so with no match the request stays
    			// as it was.
    			for (int k=0; k< correlated.size(); k++){
    				String metaName = (String)correlated.elementAt(k);
    				Vector vals = getValuesFromResponses(metaName, responseList);
    				for (int m=0; m<vals.size(); m++){
    					att.clearMeta("Correlated");
    					att.addValue(new FFValue((String)vals.elementAt(m)));
    				}
    			}
			}
			newSubReq.addElement(subRq);
		}
		return newSubReq;
    }

    /**
     * The name is split at the first dot, so "Part.Id" searches FFObject TYPE 'Part' and FFAtt
     * NAME 'Id'; a name without a dot finds no values.
     */
    private Vector getValuesFromResponses(String metaName, Vector responseList){
    	Vector resNodes = new Vector();
    	int pos = metaName.indexOf(".");
    	if (pos < 0) return new Vector();
    	String typeName = metaName.substring(0,pos);
    	String attName = metaName.substring(pos+1, metaName.length());
    	String xp="/FFResponse/FFGroup/FFObject[@TYPE=\'"+typeName+"\']/FFAtt[@NAME=\'"+attName+"\']/FFValue";
    	if(DEBUG)System.out.println("xp for getvalues=" + xp);

    	for(int i=0; i < responseList.size(); i++){
            FFResponse aResponse = (FFResponse)responseList.elementAt(i);
            Vector resNL = null;
            try {
        		// Each response is serialised and reparsed so XPath can run over it; a response
        		// that fails here is printed and contributes nothing.
        		Document doc = DOM.toDOM(aResponse.toXML());
            	Element elt = doc.getDocumentElement();
            	resNL = DOM.getElementsByXPath(elt, xp);
        	} catch (Exception ex){
	  			ex.printStackTrace();
           	}
           	if (resNL != null && resNL.size() !=0) {
            	for (int j=0; j < resNL.size(); j++){
    		  		resNodes.addElement(resNL.elementAt(j));
     		  	}
           	}
        }
        Vector values = new Vector();
         for (int i=0; i< resNodes.size();i++){
			Node n = (Node) resNodes.elementAt(i);
			if(n.getNodeType()== Node.ELEMENT_NODE){
				Element elt = (Element) n;
			    if (elt.getTagName().equals("FFValue")){
			    	Node txtNode = elt.getFirstChild();
			    	// An empty value element has no text node: its value is the empty string.
			    	String v = txtNode == null ? "" : txtNode.getNodeValue();
			    	// Keeps the first occurrence of each value across all responses, so two
			    	// responses both holding "42" yield one "42".
			    	if (!values.contains(v)){
			    		values.addElement(v);
			    	}

			    }
			}
    	}
    	return values;

   	}

    /**
     * Sends each application's requests as XML in one batch and returns the parsed responses, with
     * applications in the order they first appear.
     */
    private Vector processAdapterRequests(Vector requestList){
		Hashtable nameRequesthash = new Hashtable();
    	Vector appNamelist = new Vector();
    	Vector resultList = new Vector();

    	for(int i=0; i < requestList.size(); i++) {
            FFRequest aRequest = (FFRequest)requestList.elementAt(i);

            String appName = aRequest.getApp();
            // Requests for the same application share one vector, e.g. apps A, B, A give the
            // batches A: [1st, 3rd] and B: [2nd].
            Vector requests = (Vector)nameRequesthash.get(appName);

            if(requests == null){
                requests = new Vector();
		        nameRequesthash.put(appName, requests);
                appNamelist.addElement(appName);
			}
         	requests.addElement(aRequest.toXML());
       	}

       	for(int i=0; i < appNamelist.size(); i++) {
			String aAppName = (String)appNamelist.elementAt(i);
			Vector sXml = toAdapter (aAppName,
                    (Vector) nameRequesthash.get (aAppName));

			// Element 0 of an adapter's result is a message string rather than a response, so
			// parsing starts at index 1.
			for (int k=1; k < sXml.size(); k++){
				String oneResponse = (String) sXml.elementAt(k);
				FFResponse aResponse = null;

				try {
                    if (VERBOSE) {
                        System.out.println (">>> Local Response #" + k
                            + " for appname=" + aAppName + " <<<");
                        System.out.println (oneResponse);
                        System.out.println ("==========");
                    }
					aResponse = new FFResponse(new StringReader(oneResponse));
				} catch (Exception ex) {
					// A response that cannot be parsed becomes an error response in its place, so
					// the count of results still matches what the adapter returned. For an XML
					// parse error the status code is the element's index and the message carries
					// the raw text.
					aResponse = new FFResponse(ex);

					if (ex instanceof SAXParseException) {
						aResponse.getGroup().setStatusCode (k);
						aResponse.getGroup().setStatusMsg (ex.getMessage()
							+ "\n"
							+ oneResponse);
					} else {
						ex.printStackTrace();
					}
				}

				resultList.addElement(aResponse);
			}
		}
		return resultList;
	}

	/**
	 * Looks up the home under "ejb/" plus the application name, e.g. "Parts" gives "ejb/Parts",
	 * creates an instance and hands it the batch.
	 */
	private Vector toAdapter(String appName, Vector sXml){
		Vector res = null;
		FFAdapter ffAdapter = null;
		String jndiName = "ejb/" + appName;
		if(DEBUG){
			System.out.println ("jndiName = " + jndiName);
		}
		try {
			Object objRef = jndiContext.lookup(jndiName);
			ffAdapter = ((FFAdapterHome) PortableRemoteObject.narrow(objRef,
				FFAdapterHome.class)).create();

			try {
				res = ffAdapter.processRequests(sXml);
			} finally {
				// The instance is released even when processing throws.
				ffAdapter.remove();
			}
		} catch (Exception ex) {
			// On any failure the result has the same shape as an adapter's: a message at index 0
			// and one error response's XML at index 1.
			res = new Vector();
			res.addElement(ex.getClass()+": "+ex.getMessage());
			res.addElement(new FFResponse(ex).toXML());
			ex.printStackTrace( System.err );
		}

		return res;
	}

	private static String ident(){
		return(ID);
	}

	/**
	 * Every request file goes to the application named in the first file; with no arguments the
	 * name is empty and the lookup is "ejb/".
	 */
	public static void
	main(String[] args){
		System.out.println(ident());

		Vector XMLrequests = new Vector();
		try {
			String appName = "";
			for(int i=0; i<args.length; i++){
				FFRequest aRequest = new FFRequest(new File(args[i]));
				XMLrequests.addElement(aRequest.toXML());
				if(i==0){
					appName = aRequest.getApp();
				}
			}
			Vector v = (new AdapterManager()).toAdapter(appName, XMLrequests);

			String first = (String)v.firstElement();
			System.out.println("0.");
			// An empty or null message at index 0 is reported as a commit, anything else as a
			// rollback.
			System.out.println("Transaction:\t"+((first == null || first.equals("")) ?  "Commit" : "Rollback"));
			System.out.println("Messages:\t"+first);
			for(int i=1; i<v.size(); i++){
				String oneV = (String)v.elementAt(i);
				FFResponse response = new FFResponse(new StringReader(oneV));
				FFGroup gp = response.getGroup();
				if(gp != null){
					System.out.println(i + ".");
					System.out.println("    Group:\t"+gp.getName());
					System.out.println("    Size:\t"+gp.getSize());
					System.out.println("    Type:\t"+gp.getType());
					System.out.println("    Status:\t"+gp.getStatusCode());
					System.out.println("    Message:\t"+gp.getStatusMsg());
				}
				System.out.println("-->");
				System.out.println(response.toText());
				System.out.println("<--");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


}
