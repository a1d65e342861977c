/*
 * Runs a federated process named by the request's action, either by walking a VERSION 2 task list
 * step by step or by passing a VERSION 1 process file through a stylesheet, and can also turn that
 * file into a descriptor string. A caller sets a request, optionally adds inputs, calls run, then
 * reads getOutcome. During a task list run, curStep, startStep and responses are shared between
 * processTaskList and processReturn. Each TASK, DECISION and TRANSFORM step reads earlier results
 * from responses by group name. Step values may be literals, {Context:...} lookups into the
 * request, or {Group:...} XPath lookups into earlier results.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFParam;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovfederationserver.XSLTransform;
import com.lanvebex.enovfederationserver.util.DOM;
import com.lanvebex.enovfederationserver.util.ReplicaUtils;
import com.lanvebex.pprgenericws.ReplicaHolder;
import com.lanvebex.pprgenericws.pprreplica.Replica;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Implements Runnable so run can execute on its own thread; run stores its result in fedResponse,
 * so getOutcome is only meaningful after run has returned.
 */
public class FederatedProcess implements Runnable {

  /**
   * Returned by ident() and printed by main before anything else.
   */
  private static final String ID = "$Id: FederatedProcess.java,v 1.21 2003/08/21 20:00:29 jsmith Exp $";
  
  /**
   * The request driving this process: its action picks the process file, and its input attributes
   * satisfy START inputs and {Context:...} lookups.
   */
  FFRequest      fedRequest     = null;
  /**
   * Stays null until run or a task list step assigns it.
   */
  FFResponse  fedResponse    = null;

  //Task List specific variabled
  Document taskDoc = null;
  /**
   * Step being executed; processReturn sets it to the sibling before a GOTO target so the loop's
   * next advance lands on that target.
   */
  Element curStep = null;
  /**
   * START element, kept so GOTO searches always begin just after it.
   */
  Element startStep = null;
  Element taskRoot = null;
  /**
   * Results of earlier steps keyed by GROUPOUT name; GROUPIN, {Group:...} and GROUP returns read
   * from it, and a later step reusing a name replaces the earlier entry.
   */
  Hashtable responses = new Hashtable();
  
  /**
   * DEBUG prints whole requests and responses; VERBOSE traces each step and the values it
   * resolves.
   */
  boolean DEBUG = false;
  boolean VERBOSE = false;

  public FederatedProcess() { }
  /**
   * main passes the process name through this constructor, with an empty string as the request's
   * second argument.
   */
  public FederatedProcess( String xmlRequest ) { this(); setProcess( new FFRequest( xmlRequest , "" ) ); }
  public FederatedProcess( FFRequest request ) { this(); setProcess( request ); }

  public void setProcess( FFRequest pRequest ) { this.fedRequest = pRequest; }
  /**
   * A request must already be set, since the attribute is added straight to fedRequest.
   */
  public void addInput( String name , String value ) { fedRequest.addInputAtt( new FFAtt( name , value ) ); }
   
  public FFResponse getOutcome() { return fedResponse; }

  /**
   * Uses the current request's action, so a request must be set first.
   */
  public String getDescriptor() { return getDescriptor( fedRequest.getAction() ); }

  /**
  ** Transforms the file describing process behavior into a descriptor and returns it as a string.
  ** @param action Name of process file to use for search string (.xml suffix added).
  **/
  public String getDescriptor( String action ) {

      XSLTransform x = new XSLTransform();

      // Check out parameters
      String descriptor = null;
      // Only parameters with both a name and a value reach the stylesheet; a null in either is
      // skipped rather than failing.
      Vector inputParams = fedRequest.getInputParams();
      Hashtable parameters = new Hashtable();
      for( int i=0 ; i<inputParams.size() ; i++ ) {
        FFParam p = (FFParam) inputParams.elementAt(i);
        String name = p.getName();
        String val = p.getValue();
        if( name!=null && val!=null )
          parameters.put( name , val );
      }

      try {

           // processPath rejects names that climb out of proc/ before any file is loaded.
           String pPath = processPath( action );
           String taskDescriptor = XSLTransform.loadXSLCode( "xslt/TaskList2WSDL.xsl" );
           String process = XSLTransform.loadXSLCode( pPath );

           if( VERBOSE ) System.out.println( "\nProcess:\n" + process );
           // A missing descriptor stylesheet is reported with the process path as well.
           if( process==null || taskDescriptor==null ) 
              throw new IOException( "Process file not found: " + pPath );

           x.setXMLInput( process );
           x.setXSLInput( taskDescriptor );
           x.setXSLParams( parameters );
           descriptor = x.doXSLT();
           if( VERBOSE ) System.out.println( "\nDescription:\n" + descriptor );

      } catch( Exception e ) {
           // Failures come back inside the returned string as error response XML, not as an
           // exception.
           descriptor = (new FFResponse( e )).toXML();
           logError( e.getMessage() );
           e.printStackTrace();
      }

      return descriptor;
  }

  protected void setDebug( boolean val ) { DEBUG = val; }
  protected void setVerbose( boolean val ) { VERBOSE = val; }

  public void run() {

    // Any exception in the body below is caught and turned into an error response, so run leaves
    // fedResponse set on failure.
    if( DEBUG ) System.out.println( "\nRequest:\n" + fedRequest.toText() );

    XSLTransform x = new XSLTransform();

    String outcome = "";
    try {

         String pPath = processPath( fedRequest.getAction() );
         String process = XSLTransform.loadXSLCode( pPath );
         if( process==null ) throw new IOException( "Process file not found: " + pPath );
         
         taskDoc = DOM.toDOM( process );
         if (taskDoc==null) throw new IOException( "Process file wrong format: " + pPath );
         // A missing or empty VERSION attribute is treated as version 1.
         String version = taskDoc.getDocumentElement().getAttribute("VERSION");
         if (version==null || version.length()<1)
           version="1";
         // Version 2 is interpreted here in Java; version 1 runs the whole process file through
         // the ProcTaskList stylesheet.
         if (version.equals("2")) {
            taskRoot = taskDoc.getDocumentElement();
            processTaskList();
         } else if (version.equals("1")) {  
           String taskList = XSLTransform.loadXSLCode( "xslt/ProcTaskList.xsl" );
           if( VERBOSE ) System.out.println( "\nProcess:\n" + process );
           if( taskList==null  ) throw new IOException( "Process file not found: " + pPath );
           x.setXMLInput( process );
           x.setXSLInput( taskList );
           // The request's XML element supplies the stylesheet parameters.
           x.setXSLParams( this.fedRequest.getElement() );
                      
           outcome = x.doXSLT();
           if( VERBOSE ) System.out.println( "\nOutcome:\n" + outcome );
           
           // The stylesheet output is parsed back into the response object.
           this.fedResponse = FFResponse.fromRichXML( outcome );
           if( DEBUG ) System.out.println( "\nResponse:\n" + fedResponse.toText() );

         } else {
            throw new IOException( "Process file has bad version: " + pPath );
         }
      } catch( Exception e ) {
         this.fedResponse = new FFResponse( e );
         logError( e.getMessage() );
         e.printStackTrace();
      }
  }

  /**
   * Validates the START step, then visits each following sibling element in document order. TASK,
   * DECISION and TRANSFORM steps store results in responses, and an END step or a matching RETURN
   * branch sets fedResponse and returns. If the siblings run out first, fedResponse holds the last
   * TASK's response.
   */
  private void processTaskList() throws IOException  {
  
     Element e = DOM.getElementByTag(taskRoot, "START");
     if (e==null)
       throw new IOException( "No START section in tasklist" );
     if (VERBOSE) System.out.println("Task List Step: START");
     
     curStep = e;
     startStep = e;

     // Each INPUT NAME under START must be present among the request's input attributes, otherwise
     // the run fails before any step executes.
     Vector v2 = DOM.getElementsByTag(e, "INPUT");
     for( int i=0 ; i<v2.size() ; i++ ) {
         String name = ((Element)v2.get(i)).getAttribute("NAME");
         if (VERBOSE) System.out.println("  START -> INPUT: "+name);
         FFAtt a = fedRequest.getInputAtt(name);
         if (a==null)
           throw new IOException( "Input not passed into task list: " + name );
     }

     // findNextStep skips whitespace and other non-element nodes; the loop ends when no element
     // sibling remains.
     while ((curStep=findNextStep(curStep))!=null) {

        String stepTag = curStep.getTagName();
        if (VERBOSE) System.out.println("Task List Step: "+stepTag);
        
        if (stepTag.equals("TASK")) {
           
           // Retrieve various TASK parameters from the XML
           
           Node aNode = DOM.getElementByTag(curStep, "ACTION");
           if (aNode==null)
             throw new IOException( "ACTION not provided for TASK" );
           // The element's first child is read as its text, and subValue must resolve it to
           // exactly one value.
           Vector action = subValue(aNode.getFirstChild().getNodeValue());
           if (action.size()!=1)
             throw new IOException( "ACTION has no value" );
           String aVal = (String)action.get(0);
           if (VERBOSE) System.out.println("  TASK -> ACTION: "+aVal);
             
           Node tNode = DOM.getElementByTag(curStep, "TARGET");
           if (tNode==null)
             throw new IOException( "TARGET not provided for TASK" );
           Vector target = subValue(tNode.getFirstChild().getNodeValue());
           if (target.size()!=1)
             throw new IOException( "TARGET has no value" );
           String tVal = (String)target.get(0);
           if (VERBOSE) System.out.println("  TASK -> TARGET: "+tVal);
             
           // This local shadows the field inside the TASK branch; subValue still resolves
           // {Context:...} against the field, which is this process's own request.
           FFRequest fedRequest = new FFRequest(aVal, tVal);

           Node oNode = DOM.getElementByTag(curStep, "GROUPOUT");
           if (oNode==null)
             throw new IOException( "GROUPOUT not provided for TASK" );
           Vector output = subValue(oNode.getFirstChild().getNodeValue());
           if (output.size()!=1)
             throw new IOException( "GROUPOUT has no value" );
           String oVal = (String)output.get(0);
           if (VERBOSE) System.out.println("  TASK -> GROUPOUT: "+oVal);
           fedRequest.setOutputName(oVal);

           // COND is optional; when present it is turned into an FFCond tree by buildCondition.
           e = DOM.getElementByTag(curStep, "COND");
           if (e!=null) {
             FFCond c = buildCondition(e);
             fedRequest.setCondition(c);
           }

           // GROUPIN, when given, must name a result already stored by an earlier step.
           Node iNode = DOM.getElementByTag(curStep, "GROUPIN");
           if (iNode!=null) {
             Vector input = subValue(iNode.getFirstChild().getNodeValue());
             if (input.size()!=1)
               throw new IOException( "GROUPIN has no value" );
             String iVal = (String)input.get(0);
             FFResponse r = (FFResponse)responses.get(iVal);
             if (r==null)
               throw new IOException( "GROUPIN not found for TASK step: " + iVal);
             fedRequest.setInputGroup(r.getGroup());
           }

           // A PARAM value can expand to several values, each added as its own parameter under the
           // same name; one that resolves to nothing adds no parameter.
           Vector params = DOM.getElementsByTag(curStep, "PARAM");
           for( int i=0 ; i<params.size() ; i++ ) {
              Element elem = (Element)params.get(i);
              String eValue = elem.getFirstChild().getNodeValue();
              String nValue = elem.getAttribute("NAME");
              if (VERBOSE) System.out.println("  TASK -> PARAM: "+nValue + " = " + eValue);
              Vector values = subValue(eValue);
              for (int j=0; j<values.size(); j++) {
                String vValue = (String)values.get(j);
                FFParam p = new FFParam(nValue, vValue);
                fedRequest.addInputParam(p);
              }
           }

           // OUTPUT names go through subValue too, so one OUTPUT can request several attributes or
           // none.
           Vector outputs = DOM.getElementsByTag(curStep, "OUTPUT");
           for( int i=0 ; i<outputs.size() ; i++ ) {
               Vector values = subValue(((Element)outputs.get(i)).getAttribute("NAME"));
               for (int j=0; j<values.size(); j++) { 
                  String value = (String)values.get(j);
                  if (value!=null) {
                    FFAtt att = new FFAtt(value);
                    fedRequest.addOutputAtt(att);
                  }
               }
           }
           
           
           if (DEBUG) {
              System.out.println("  TASK Request");
              System.out.println(fedRequest.toText());
              System.out.println("----------------\n");
           }
           
           FederatedTask task = new FederatedTask();
           // The result is stored under the GROUPOUT name and also becomes the current outcome, so
           // a later step that ends the loop without END returns it.
           FFResponse rValue = task.execute(fedRequest);
           responses.put(oVal, rValue);
           fedResponse = rValue;
           
           e = DOM.getElementByTag(curStep, "RETURN");
           if (e!=null) {
             // The group's status code acts as the mask: zero selects SUCCESS and anything else
             // selects FAILURE.
             FFResponse rV2 = processReturn(e, rValue.getGroup().getStatusCode());
             // A null means continue: either no branch applied or a GOTO repositioned curStep.
             if (rV2!=null) {
               fedResponse = rV2;
               return;
             }
           }
           
           if (DEBUG) {
              System.out.println("  TASK Response");
              System.out.println(rValue.toText());
              System.out.println("----------------\n");
           }                      
                    
        } else if (stepTag.equals("END")) {
        
           // GROUP takes precedence over MESSAGE when both are present.
           Element groupE = DOM.getElementByTag(curStep, "GROUP");
           Element msgE = DOM.getElementByTag(curStep, "MESSAGE");
           if (groupE!=null) {
             String gName = groupE.getAttribute("NAME");
             FFResponse r = (FFResponse)responses.get(gName);
             if (r==null)
               throw new IOException( "Group Not Found For END Return: " + gName );
             fedResponse = r;
             return;
           } else if (msgE!=null) {
             fedResponse = buildStatusResponse(
                msgE.getAttribute("STATUS"), msgE.getFirstChild().getNodeValue());
             return;
           } else
             throw new IOException( "No GROUP or MESSAGE entry in END step" );

        } else if (stepTag.equals("DECISION")) {

           // Replicas are built from each GROUPIN result in document order and passed together to
           // the decision method.
           Vector input = new Vector();

           Vector v = DOM.getElementsByTag(curStep, "GROUPIN");
           for( int i=0 ; i<v.size() ; i++ ) {
              Vector groupIn = subValue(((Element)v.get(i)).getFirstChild().getNodeValue());
              if (groupIn.size()!=1)
                throw new IOException( "GROUPIN has more than one value" );
              String iVal = (String)groupIn.get(0);
              FFResponse r = (FFResponse)responses.get(iVal);
              if (r==null)
                throw new IOException( "GROUPIN not found for DECISION step: " + iVal);
              ReplicaHolder replica = new ReplicaHolder();
              ReplicaUtils.FFGroup2Replica(r.getGroup(), replica);
              input.add(replica.getValue());
           }

           Node nNode = DOM.getElementByTag(curStep, "CLASS");
           if (nNode==null)
             throw new IOException( "CLASS not provided for DECISION" );
           Vector className = subValue(nNode.getFirstChild().getNodeValue());
           if (className.size()!=1)
             throw new IOException( "CLASS has no value" );
           String cVal = (String)className.get(0);
           if (VERBOSE) System.out.println("  DECISION -> CLASS: "+cVal);

           Node mNode = DOM.getElementByTag(curStep, "METHOD");
           if (mNode==null)
             throw new IOException( "METHOD not provided for DECISION" );
           Vector methodName = subValue(mNode.getFirstChild().getNodeValue());
           if (methodName.size()!=1)
             throw new IOException( "METHOD has no value" );
           String mVal = (String)methodName.get(0);
           if (VERBOSE) System.out.println("  DECISION -> METHOD: "+mVal);

           // PARAM values are merged per name, so two PARAM elements named A with values x and y
           // give A -> [x, y]; a name whose values all resolve to nothing is left out.
           Hashtable param = new Hashtable();
           v = DOM.getElementsByTag(curStep, "PARAM");
           for( int i=0 ; i<v.size() ; i++ ) {
              Element elem = (Element)v.get(i);
              String eValue = elem.getFirstChild().getNodeValue();
              String nValue = elem.getAttribute("NAME");
              Vector vv = null;
              if ((vv=(Vector)param.get(nValue))==null)
                vv = new Vector();
              Vector values = subValue(eValue);
              for (int j=0; j<values.size(); j++) {
                vv.add(values.get(j));
              }
              if (vv.size()>0)
                param.put(nValue, vv);
           }

           // The class must have a public method taking (Vector, Hashtable) that returns an
           // Integer. The target passed to invoke is the method name string, so in practice the
           // method is static.
           try {
              Class cClass = Class.forName(cVal);
              Class types[] = {Vector.class, Hashtable.class};

              Method m = cClass.getMethod(mVal, types);
              Object args[] = {input, param};
              Integer ret = (Integer)m.invoke(mVal, args);
      
              // The Integer returned by the decision is the mask for its RETURN branches.
              e = DOM.getElementByTag(curStep, "RETURN");
              if (e!=null) {
                FFResponse rV2 = processReturn(e, ret);
                if (rV2!=null) {
                  fedResponse = rV2;
                  return;
                }
              }
              
           } catch (Exception excp) {
              excp.printStackTrace();
              throw new IOException( "Unable to invoke DECISION: " + cVal + "." +
                 mVal);
           }

        } else if (stepTag.equals("TRANSFORM")) {

           Node oNode = DOM.getElementByTag(curStep, "GROUPOUT");
           if (oNode==null)
             throw new IOException( "GROUPOUT not provided for TRANSFORM" );
           Vector output = subValue(oNode.getFirstChild().getNodeValue());
           if (output.size()!=1)
             throw new IOException( "GROUPOUT has no value" );
           String oVal = (String)output.get(0);
           if (VERBOSE) System.out.println("  TRANSFORM -> GROUPOUT: "+oVal);

           // As in DECISION, each GROUPIN must resolve to one stored result, which is converted to
           // a replica.
           Vector input = new Vector();
           Vector v = DOM.getElementsByTag(curStep, "GROUPIN");
           for( int i=0 ; i<v.size() ; i++ ) {
              Vector groupIn = subValue(((Element)v.get(i)).getFirstChild().getNodeValue());
              if (groupIn.size()!=1)
                throw new IOException( "GROUPIN has more than one value" );
              String iVal = (String)groupIn.get(0);
              FFResponse r = (FFResponse)responses.get(iVal);
              if (r==null)
                throw new IOException( "GROUPIN not found for TRANSFORM step: " + iVal);
              ReplicaHolder replica = new ReplicaHolder();
              ReplicaUtils.FFGroup2Replica(r.getGroup(), replica);
              input.add(replica.getValue());
           }

           Node nNode = DOM.getElementByTag(curStep, "CLASS");
           if (nNode==null)
             throw new IOException( "CLASS not provided for TRANSFORM" );
           Vector className = subValue(nNode.getFirstChild().getNodeValue());
           if (className.size()!=1)
             throw new IOException( "CLASS has no value" );
           String cVal = (String)className.get(0);
           if (VERBOSE) System.out.println("  TRANSFORM -> CLASS: "+cVal);

           Node mNode = DOM.getElementByTag(curStep, "METHOD");
           if (mNode==null)
             throw new IOException( "METHOD not provided for TRANSFORM" );
           Vector methodName = subValue(mNode.getFirstChild().getNodeValue());
           if (methodName.size()!=1)
             throw new IOException( "METHOD has no value" );
           String mVal = (String)methodName.get(0);
           if (VERBOSE) System.out.println("  TRANSFORM -> METHOD: "+mVal);

           Hashtable param = new Hashtable();
           v = DOM.getElementsByTag(curStep, "PARAM");
           for( int i=0 ; i<v.size() ; i++ ) {
              Element elem = (Element)v.get(i);
              String eValue = elem.getFirstChild().getNodeValue();
              String nValue = elem.getAttribute("NAME");
              Vector vv = null;
              if ((vv=(Vector)param.get(nValue))==null)
                vv = new Vector();
              Vector values = subValue(eValue);
              for (int j=0; j<values.size(); j++) {
                vv.add(values.get(j));
              }
              if (vv.size()>0)
                param.put(nValue, vv);
           }

           try {
              Class cClass = Class.forName(cVal);
              // The transform method also receives the GROUPOUT name and must return a Replica.
              Class types[] = {Vector.class, String.class, Hashtable.class};

              Method m = cClass.getMethod(mVal, types);
              Object args[] = {input, oVal, param};
              Replica replica = (Replica)m.invoke(mVal, args);

              // The replica's XML is converted back to a group and stored under GROUPOUT;
              // fedResponse is left unchanged, so a TRANSFORM alone never becomes the outcome.
              FFGroup g = ReplicaUtils.convertReplica2FFGroup(replica.getXml(true));
              FFResponse rValue = new FFResponse();
              rValue.setGroup(g);
              responses.put(oVal, rValue);
           } catch (Exception excp) {
              excp.printStackTrace();
              throw new IOException( "Unable to invoke TRANSFORM: " + cVal + "." +
                 mVal);
           }

        } else
           throw new IOException( "Unknown task list step: " + stepTag );
     }

  }

  /**
   * Chooses a RETURN branch from the mask: SUCCESS when it is zero, FAILURE otherwise. Within a
   * branch, GROUP is checked first, then MESSAGE, then GOTO. It returns a response to finish with,
   * or null to continue.
   */
  private FFResponse processReturn(Element curStep, int mask) throws IOException {
     Element fE = DOM.getElementByTag(curStep, "FAILURE");
     Element sE = DOM.getElementByTag(curStep, "SUCCESS");
     if (mask==0 && sE!=null) {
        Element groupE = DOM.getElementByTag(sE, "GROUP");
        Element msgE = DOM.getElementByTag(sE, "MESSAGE");
        Element gotoE = DOM.getElementByTag(sE, "GOTO");
        if (groupE!=null) {
        
           String gName = groupE.getAttribute("NAME");
           FFResponse r = (FFResponse)responses.get(gName);
           if (r==null)
             throw new IOException( "Group Not Found For Return: " + gName);
           return r;

        } else if (msgE!=null) {
        
           return buildStatusResponse(
              msgE.getAttribute("STATUS"), msgE.getFirstChild().getNodeValue());

        } else if (gotoE!=null) {
        
           String nName = gotoE.getAttribute("NAME");
           if (nName==null)
             throw new IOException( "No NAME on the GOTO result in SUCCESS" );
           // Example: with START, A, B(NAME="next"), a GOTO to "next" checks A, then B; it matches
           // B and sets curStep to A, so the loop's findNextStep(A) runs B next. Names match
           // case-insensitively, and START itself can never be a target.
           Element sStep = startStep;
           Node tNode;
           while ((tNode=findNextStep(sStep))!=null) {
              String tName = ((Element)tNode).getAttribute("NAME");
              if (tName!=null && tName.equalsIgnoreCase(nName)) {
                this.curStep=sStep;
                return null;
              } else
                sStep = (Element)tNode;
           }
           throw new IOException( "Task List step not found: " +nName);

        } else
          throw new IOException( "No GOTO, GROUP or MESSAGE entry in SUCCESS" );

     } else if (mask!=0 && fE!=null) {
        Element groupE = DOM.getElementByTag(fE, "GROUP");
        Element msgE = DOM.getElementByTag(fE, "MESSAGE");
        Element gotoE = DOM.getElementByTag(fE, "GOTO");
        if (groupE!=null) {
        
           String gName = groupE.getAttribute("NAME");
           FFResponse r = (FFResponse)responses.get(gName);
           if (r==null)
             throw new IOException( "Group Not Found For Return: " + gName);
           return r;

        } else if (msgE!=null) {
        
           return buildStatusResponse(
              msgE.getAttribute("STATUS"), msgE.getFirstChild().getNodeValue());

        } else if (gotoE!=null) {
        
           String nName = gotoE.getAttribute("NAME");
           if (nName==null)
             throw new IOException( "No NAME on the GOTO result in FAILURE" );
           Element sStep = startStep;
           Node tNode;
           while ((tNode=findNextStep(sStep))!=null) {
              String tName = ((Element)tNode).getAttribute("NAME");
              if (tName!=null && tName.equalsIgnoreCase(nName)) {
                 this.curStep=sStep;
                 return null;
              } else
                sStep = (Element)tNode;
           }
           throw new IOException( "Task List step not found: " +nName);

        } else
          throw new IOException( "No GOTO, GROUP or MESSAGE entry in FAILURE" );

     }

     return null;
  }

   /**
    * Builds a status-type group named TaskResult that carries the given status code and message
    * text.
    */
   private FFResponse buildStatusResponse(String status, String value) {
     FFResponse returnF = new FFResponse();  
     FFGroup g = new FFGroup( FFGroup.Type_Status, "TaskResult");
     g.setStatusCode(status);
     g.setStatusMsg(value);
     returnF.setGroup(g);
     return returnF;
   }

  /**
   * Returns the next element sibling of cNode, or null when there is none; it never descends into
   * children.
   */
  private Element findNextStep(Element cNode) {
    Node a=cNode;
    while ((a=a.getNextSibling())!=null) {
       if (a.getNodeType()==Node.ELEMENT_NODE)
         return (Element)a;
    }
    return null;
  }

  /**
   * Resolves one step value into a list of strings. A literal yields itself, {Context:NAME} yields
   * the request attribute's value, and {Group:NAME/xpath} yields XPath matches from a stored
   * result. An unresolved lookup gives an empty list, which callers needing exactly one value
   * reject.
   */
  private Vector subValue(String val) throws IOException {
      Vector returnV = new Vector();
      if (val.startsWith("{Context:") && val.endsWith("}")) {
         // The prefix "{Context:" is 9 characters long, so "{Context:USER}" selects "USER".
         String select = val.substring(9, val.length()-1);
         FFAtt a = fedRequest.getInputAtt(select);
         if (a==null)
            return returnV;
         FFValue v = a.getValue();
         if (v==null)
            return returnV;
         if (v.getValue()==null)
            return returnV;
         returnV.add(v.getValue());
         return returnV;
         
      } else if (val.startsWith("{Group:") && val.endsWith("}")) {
         // The prefix "{Group:" is 7 characters long, and the text splits at its first '/':
         // "{Group:res1/ROW/@ID}" gives group "res1" and XPath "ROW/@ID". A selector with no '/'
         // makes substring throw, and run turns that into an error response.
         String select = val.substring(7, val.length()-1);
         int cNum  = select.indexOf("/");
         String groupExp = select.substring(0,cNum);
         String xpath = select.substring(cNum+1, select.length());
         
         FFResponse rValue = (FFResponse)responses.get(groupExp);
         if (rValue==null)
           return returnV;
           
         try {
            ReplicaHolder replica = new ReplicaHolder();
            ReplicaUtils.FFGroup2Replica(rValue.getGroup(), replica);
            Document rDoc = DOM.toDOM(replica.getValue().getXml(false));
            // Normalizing merges adjacent text nodes, so each text value below is read as a single
            // node.
            rDoc.normalize();
            
            XObject x = XPathAPI.eval(rDoc.getDocumentElement(), xpath);
            if (x.getType()==XObject.CLASS_NODESET) {
               NodeIterator iterator = x.nodeset();
               Node node;
               while ((node=iterator.nextNode())!=null) {
                  // Attributes and text nodes give their own value, and an element gives only its
                  // first text child; other node types add nothing.
                  if (node.getNodeType()==Node.ATTRIBUTE_NODE)
                    returnV.add(((Attr)node).getValue());
                  else if (node.getNodeType()==Node.TEXT_NODE)
                    returnV.add(((Text)node).getNodeValue());
                  else if (node.getNodeType()==Node.ELEMENT_NODE) {
                     NodeList nNode = node.getChildNodes();
                     for (int i=0; i<nNode.getLength(); i++) {
                        Node cNode = nNode.item(i);
                        if (cNode.getNodeType()==Node.TEXT_NODE) {
                           returnV.add(((Text)cNode).getNodeValue());
                           break;
                        }
                     }
                  }
               }
            } else if (x.getType()==XObject.CLASS_BOOLEAN)
              returnV.add(""+x.bool());
            else if (x.getType()==XObject.CLASS_NUMBER)
              returnV.add(""+x.num());
            else if (x.getType()==XObject.CLASS_STRING)
              returnV.add(x.str());
         } catch (Exception e) {
           e.printStackTrace();
           throw new IOException( "Unable to evaluate " + val + ": " + e );
         }
         return returnV;
         
      } else {
         // Any other string, including a brace form with the wrong prefix, is used literally as a
         // single value.
         returnV.add(val);
         return returnV;
      }
  }


  /**
   * Builds a condition joined by the CONNECTOR attribute from INPUT comparisons plus nested COND
   * elements, handled by recursion.
   */
  private FFCond buildCondition(Element e) throws IOException {

    String val = e.getAttribute("CONNECTOR");
    if (val==null)
        throw new IOException( "  TASK -> No CONNECTOR on Cond" );
    
    FFCond cond = new FFCond( val );

    Vector v2 = DOM.getElementsByTag(e, "INPUT");
    for (int i = 0; i < v2.size(); i++) {
      Element eInput = (Element)v2.get(i);
      String nName = eInput.getAttribute("NAME");
      String nOper = eInput.getAttribute("OPERATOR");
      Vector v3 = subValue(eInput.getFirstChild().getNodeValue());
      // A single resolved value becomes one comparison using the INPUT's OPERATOR.
      if (v3.size()==1) {
        String nVal = (String)(v3.get(0));
        cond.addAtt(new FFAtt(nName, nVal, "STR", nOper));
      } else if (v3.size()>1) {
        FFCond cV = new FFCond("ANY");
          for (int j=0; j<v3.size(); j++) {
            String nVal = (String)(v3.get(j));
            cV.addAtt(new FFAtt(nName, nVal, "STR", "EQ"));
          }
        if (cV.getChildren().size()>0)
          cond.addCondition(cV);
      }
    }

    v2 = DOM.getElementsByTag(e, "COND");
    for (int i = 0; i < v2.size(); i++) {
      FFCond sCond = buildCondition((Element)v2.get(i));
      cond.addCondition(sCond);
    }

    return cond;
  }
  
  /**
   * Counts path depth to keep the file under proc/, treating backslashes as separators. Example:
   * "orders/new" gives depths 1, 2, 3 and is accepted, while "../x" goes from 1 to 0 at ".." and
   * is rejected. Likewise "a/../../x" reaches 0 at the second "..".
   */
  private static String processPath( String action ) throws IOException {
      String path = "proc/" + action + ".xml";
      String[] parts = path.replace( '\\', '/' ).split( "/" );
      int depth = 0;
      for( int i=0 ; i<parts.length ; i++ ) {
          if( parts[i].equals( ".." ) ) {
              depth--;
              if( depth<1 )
                  throw new IOException( "Invalid process name: " + action );
          } else if( parts[i].length()>0 && !parts[i].equals( "." ) )
              depth++;
      }
      return path;
  }

  private static String ident() { return ID; }

  /**
   * Error messages go only to standard error.
   */
  private void logError( String msg ) { 
      System.err.println( msg );
  }  

  /**
   * "-Describe <name>" prints the descriptor; otherwise the first argument is the process name and
   * the rest are name=value inputs, run with debug and verbose output on.
   */
  public static void main( String[] args ) {

    System.out.println( ident() );

    String outcome = null;

    if( args.length>1 && args[0].equalsIgnoreCase("-Describe") ) 
      outcome = new FederatedProcess( args[1] ).getDescriptor();
    else if( args.length>0 ) {
      FederatedProcess process = new FederatedProcess( args[0] );
      try {
    
          for( int i=1 ; i<args.length ; i++ ) {
              // An argument without '=' makes substring throw; the catch below leaves outcome
              // null, so the usage text is printed.
              int pos = args[i].indexOf("=");
              process.addInput( args[i].substring(0,pos) ,args[i].substring(pos+1) );
          }
          process.setDebug( true );  // Debugging
          process.setVerbose( true );  // Debugging
          process.run();
          
          outcome = process.getOutcome().toText();

      } catch( Exception e ) {
          e.printStackTrace();
      }
    }
      
    if( outcome==null ) 
        System.err.println( "usage: java FederatedProcess [ -Describe ] <ProcessName> [ param=value ]+" );
    else
        System.out.println( outcome );
    
   }
}
