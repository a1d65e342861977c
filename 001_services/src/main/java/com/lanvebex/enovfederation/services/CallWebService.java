/*
 * Calls a SOAP RPC service through Apache SOAP and turns the outcome into an FFResponse whose
 * group carries groupName. invoke builds a Call, adds one string parameter for each value listed
 * under each name in ht, and sends it to the URL. A bad URL, a failed send or a SOAP fault each
 * become a status group with code 1 instead of an exception. Success yields an object group with
 * status 0 that holds the return value as text.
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

/**
 * Invokes a SOAP RPC service and wraps the result in an FFResponse.
 */

public class CallWebService
{
    
    /**
     * Everything is static, so callers use invoke without an instance.
     */
    protected CallWebService()
    {
    }

    public static FFResponse invoke(String url,
                                    String namespace,
                                    String methodName,
                                    String encodingStyle,
                                    Hashtable ht,
                                    String groupName )
    {
        // 'ht' maps each parameter name to a Vector of values

        System.err.println("In Web Service Invoke");
        System.err.println("URL: " + url);
        System.err.println("Group: " + groupName);
        System.err.println("URI: " + namespace);
        System.err.println("Method: " + methodName);
        System.err.println("Encoding: " + encodingStyle);


        // An empty style falls back to standard SOAP encoding; encodingStyle must not be null,
        // since length() is called on it.
        if ( encodingStyle.length() < 1 )
            encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";

        Call call = new Call();
        call.setTargetObjectURI(namespace);
        call.setMethodName( methodName );
        call.setEncodingStyleURI(encodingStyle);

        URL urlObj = null;
        try
        {
            // A malformed URL returns a status response naming the URL, and nothing is sent.
            urlObj = new URL( url );
        }
        catch (Exception e )
        {
            FFResponse response = new FFResponse();
            FFGroup status = new FFGroup( FFGroup.Type_Status );
            status.setName( groupName );
            status.setStatusCode( 1 );
            status.setStatusMsg( "Invalid URL: " + url );
            response.setGroup( status );

            return response;
        }

        //
        // Build the parameter list for call.
        //

        Vector params = new Vector();

        // Hashtable key order is not insertion order, so parameters may be sent in any name order;
        // a name with three values yields three parameters of that same name, each declared as
        // String.
        for ( Enumeration k = ht.keys(); k.hasMoreElements(); )
        {
            String name = (String) k.nextElement();
            Vector values = ((Vector)ht.get(name));

            for ( int i = 0; i < values.size(); i++ )
            {
                params.addElement(new Parameter(name, String.class,
                                                values.elementAt(i), null ) );
            }
        }

        call.setParams(params);

        //
        // Perform the call.
        //

        Response soapResp = null;
        try
        {
            // The empty second argument sends no SOAPAction value. Any exception here gives a
            // status with a fixed message, and the exception's own text is not kept.
            soapResp = call.invoke(urlObj, "");
        }
        catch (Exception e)
        {
            FFResponse response = new FFResponse();
            FFGroup status = new FFGroup( FFGroup.Type_Status );
            status.setName( groupName );
            status.setStatusCode( 1 );
            status.setStatusMsg( "Error Invoking SOAP Service" );
            response.setGroup( status );
            return response;
        }

        FFResponse response = new FFResponse();
        // The fault's details go only to stderr; the response holds just a fixed message.
        if (soapResp.generatedFault())
        {
            Fault fault = soapResp.getFault();
            FFGroup status = new FFGroup( FFGroup.Type_Status );
            status.setName( groupName );
            status.setStatusCode( 1 );
            status.setStatusMsg( "Fault generated from SOAP service" );
            response.setGroup( status );

            System.err.println("Generated fault: " + fault);
        }
        else
        {
            // The return value is turned into one string, stored as the single value of one
            // attribute on one object in the group. A void method or a null return value leaves
            // the attribute without a value.
            Object result = soapResp.getReturnValue() == null ? null : soapResp.getReturnValue().getValue();
            FFGroup group = new FFGroup( FFGroup.Type_Object );
            group.setName( groupName );
            group.setStatusCode( 0 );
            // These names are fixed, so readers of the response find the value under them whatever
            // method was called.
            FFObject object = new FFObject("SomeObjectName");
            FFAtt att = new FFAtt("SomeAttributeName");
            if ( result != null )
                att.addValue( new FFValue( result.toString() ) );
            object.addAtt( att );
            group.addObject( object );
            response.setGroup( group );
        }

        return response;
    }

}
