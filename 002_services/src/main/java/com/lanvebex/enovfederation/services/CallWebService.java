/*
 * Calls one SOAP RPC method through Apache SOAP and turns the outcome into an FFResponse with a
 * single group named groupName. A bad URL, a failed call and a SOAP fault each give a status group
 * with code 1 and a short message. A successful call gives an object group with code 0 that holds
 * the return value.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.FFValue;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.soap.Fault;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;

public class CallWebService {

	/**
	 * Protected, since invoke is static and needs no instance.
	 */
	protected CallWebService(){
	}


	public static FFResponse invoke(String url, String uri, String method, String encodingStyle, Hashtable paramlist, String groupName){
		System.err.println("In Web Service Invoke");
		System.err.println("URL: "+ url);
		System.err.println("Group: "+ groupName);
		System.err.println("URI: "+ uri);
		System.err.println("Method: "+ method);
		System.err.println("Encoding: "+ encodingStyle);
		// An empty encoding style falls back to the standard SOAP encoding URI.
		if (encodingStyle.length() < 1){
			encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
		}

		Call call = new Call();
		call.setTargetObjectURI(uri);
		call.setMethodName(method);
		call.setEncodingStyleURI(encodingStyle);

		URL urlob = null;
		try {
			urlob = new URL(url);
		}
		catch (Exception ex) {
			FFResponse resp = new FFResponse();
			FFGroup grp = new FFGroup(FFGroup.Type_Status);
			grp.setName(groupName);
			grp.setStatusCode(1);
			grp.setStatusMsg("Invalid URL: "+ url);
			resp.setGroup(grp);
			return resp;
		}

		Vector params = new Vector();
		Enumeration plist = paramlist.keys();

		// Each value becomes its own String parameter under the shared name, so {id: ["1", "2"]}
		// sends two parameters named id; the order across names follows the Hashtable's
		// enumeration.
		while(plist.hasMoreElements()){
			String name = (String)plist.nextElement();
			Vector paramValues = (Vector)paramlist.get(name);
			for(int i =0; i < paramValues.size(); i++ ){
				params.addElement(new Parameter(name, String.class,
						paramValues.elementAt(i), null));
			}
		}
		call.setParams(params);

		Response r = null;

	    try {
			// The empty second argument is the SOAPAction; any exception from the call is reduced
			// to a fixed message and its detail is dropped.
			r = call.invoke(urlob, "");
	    }
		catch (Exception ex) {
			FFResponse resp = new FFResponse();
			FFGroup grp = new FFGroup(FFGroup.Type_Status);
			grp.setName(groupName);
			grp.setStatusCode(1);
			grp.setStatusMsg("Error Invoking SOAP Service");
			resp.setGroup(grp);
			return resp;
		}
		FFResponse resp = new FFResponse(); 

		if (r.generatedFault()) {
			// The fault detail goes only to standard error; the response carries just the fixed
			// message.
			Fault f = r.getFault();
			FFGroup grp = new FFGroup(FFGroup.Type_Status);
			grp.setName(groupName);
			grp.setStatusCode(1);
			grp.setStatusMsg("Fault generated from SOAP service");
			resp.setGroup(grp);
			System.err.println("Generated fault: "+f);
		} 
		else{
			// Only the single return value is kept, as its string form, stored under fixed object
			// and attribute names; a void method or a null return value leaves the attribute without
			// a value.
			final Object result = r.getReturnValue() == null ? null : r.getReturnValue().getValue();
			FFGroup grp = new FFGroup(FFGroup.Type_Object);
			grp.setName(groupName);
			grp.setStatusCode(0);

			FFObject o = new FFObject("SomeObjectName");
			FFAtt a = new FFAtt("SomeAttributeName");
			if (result != null) a.addValue(new FFValue(result.toString()));
			o.addAtt(a);
			grp.addObject(o);
			resp.setGroup(grp);
		}
		return resp;
    }

}
