package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFBase;
import com.lanvebex.enovfederationserver.FFDesc;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovfederationserver.SoapRequest;
import com.lanvebex.enovfederationserver.SoapResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

/**
 * DescriptorServlet is a servlet for producing dynamic Descriptors
 * (WSDL and XSD documents) describing Federation Framework services.
 * 
 * <p>The list of services is taken from a local "FFService.wsdl" file,
 * and the XSD documents are read from "FFSchema.xsd", "RichOutcome.xsd",
 * "RichObject.xsd", "RichAtt.xsd" and "TaskList.xsd" files.
 * The location of each file may be specified through initialisation
 * parameters of the servlet (ff.service.wsdl, ff.schema.xsd,
 * ff.outcome.xsd, ff.object.xsd, ff.attribute.xsd, ff.tasklist.xsd),
 * which are copied into the system properties.
 * 
 * <p>Requests on "/wsdl" return the full service WSDL, or the WSDL of
 * a single process when its name is given as path info.
 * Requests on "/schema" return the XSD document named in the path info,
 * or "FFSchema.xsd" when none is given.
 **/

public class DescriptorServlet extends HttpServlet
{
  private static final String        ID = "$Id: DescriptorServlet.java,v 1.11 2002/12/03 13:04:48 devuser Exp $";

  private static final String        FF_DEBUG_PROP = "ff.debug";            // System Property for the DEBUG flag
  protected boolean DEBUG = false;
  private static final String        FF_SERVICE_PROP = "ff.service.wsdl";   // System Property for the Service Descriptor
  private static final String        FF_SERVICE_FILE = "FFService.wsdl";
  private Vector                     ServiceList = null;                    // List of Processes exposed as Services
  private File                       ServiceFile = null;
  private FFDesc                     ServiceDesc = null;

  private static final String        FF_SCHEMA_PROP = "ff.schema.xsd";      // System Property for the Schema Descriptor
  private static final String        FF_SCHEMA_FILE = "FFSchema.xsd";
  private File                       FedMetaFile = null;
  private FFDesc                     FedMetaDesc = null;

  private static final String        FF_OUTCOME_PROP = "ff.outcome.xsd";    // System Property for the Outcome Descriptor
  private static final String        FF_OUTCOME_FILE = "RichOutcome.xsd";   // Default Outcome descriptor file
  private File                       OutcomeFile = null;                    // Object for the Outcome Descriptor File
  private FFDesc                     OutcomeDesc = null;                    // Outcome Descriptor object

  private static final String        FF_OBJECT_PROP = "ff.object.xsd";      // System Property for the ObjectPool Descriptor
  private static final String        FF_OBJECT_FILE = "RichObject.xsd";     // Default Object descriptor file
  private File                       ObjPoolFile = null;                    // Object for the ObjectPool Descriptor File
  private FFDesc                     ObjPoolDesc = null;                    // ObjectPool Descriptor object

  private static final String        FF_ATT_PROP = "ff.attribute.xsd";      // System Property for the AttPool Descriptor
  private static final String        FF_ATT_FILE = "RichAtt.xsd";           // Default Attribute descriptor file
  private File                       AttPoolFile = null;                    // Object for the AttPool Descriptor File
  private FFDesc                     AttPoolDesc = null;                    // AttPool Descriptor object

  private static final String        FF_TASKLIST_PROP = "ff.tasklist.xsd";  // System Property for the TaskList Descriptor
  private static final String        FF_TASKLIST_FILE = "TaskList.xsd";     // Default TaskList descriptor file
  private File                       TaskListFile = null;                   // Object for the TaskList Descriptor File
  private FFDesc                     TaskListDesc = null;                   // TaskList Descriptor object

// Request values used for updating the attribute and object descriptor files:
  private static final String        INSERT_ACTION = "Insert";
  private static final String        UPDATE_ACTION = "Update";
  private static final String        DELETE_ACTION = "Delete";
  private static final String        ATTRIB_TARGET = "Attribute";            // Target class for attribute services
  private static final String        INPUT_ATTNAME = "attName";
  private static final String        INPUT_ATTTYPE = "attType";
  private static final String        INPUT_NEWNAME = "newName";

  private static final String        OBJECT_TARGET = "Object";               // Target class for object services
  private static final String        INPUT_OBJNAME = "objName";
  private static final String        INPUT_OBJTYPE = "objType";

  
  public void init() throws ServletException
  {
    ServletConfig CONFIG = getServletConfig();
    if (CONFIG != null)
    {
      // The new Properties keeps the current system properties as defaults, so init parameters
      // override them and every other key still resolves to its old value.
      Properties props = new Properties(System.getProperties()); // private copy to overwrite local properties
      Enumeration params = getInitParameterNames();
      while (params.hasMoreElements())
      {
        String name = (String) params.nextElement();
        String value = getInitParameter(name);
        System.out.println("init:\t"+name+" = '"+value+"'");
        props.put(name, value);
      }
      // This replaces the system properties of the whole JVM, so the init parameters become
      // visible to all other code in the same process, not just this servlet.
      System.setProperties(props); // use our private copy as global properties
 
      // DEBUG is only read when a config exists, and only the value "TRUE" (in any case) turns it
      // on; anything else leaves it false.
      DEBUG = System.getProperty(FF_DEBUG_PROP, "FALSE").equalsIgnoreCase("TRUE");
    }

    initDesc();
  }

  public void initDesc() throws ServletException
  {
    try
    {
      // Descriptors load in order 0 to 5. An exception in one skips all later ones, and the
      // servlet is marked unavailable rather than started with partial data.
      initDesc(0);
      initDesc(1);
      initDesc(2);
      initDesc(3);
      initDesc(4);
      initDesc(5);
      System.out.println(getServletName()+" OK.");
    }
    catch (Exception err)
    {
      System.err.println("ERROR during init(): "+err.toString());
      throw new UnavailableException("Descriptor not loaded: "+err.toString());
    }
  }

  public void initDesc(int type) throws IOException, SAXException
  {
    if (type == 0) // service descriptor
    {
      // A relative default name is resolved against the process working directory, not the web
      // application.
      this.ServiceFile = new File(System.getProperty(FF_SERVICE_PROP, FF_SERVICE_FILE));
      this.ServiceDesc = new FFDesc(ServiceFile, type);
      // This list decides which process names doGet accepts under "/wsdl".
      this.ServiceList = ServiceDesc.getProcesses();

      System.out.println("Enabling service methods:");
      for (int index = 0; index < ServiceList.size(); index++)
        System.out.println(index+".  "+ServiceList.elementAt(index));
    }
    else if (type == 1) // federation schema, served as a plain file
    {
      // No FFDesc is built for the schema; doGet streams this file as it is.
      this.FedMetaFile = new File(System.getProperty(FF_SCHEMA_PROP, FF_SCHEMA_FILE));
    }
    else if (type == 2)
    {
      this.OutcomeFile = new File(System.getProperty(FF_OUTCOME_PROP, FF_OUTCOME_FILE));
      this.OutcomeDesc = new FFDesc(OutcomeFile, type);
    }
    else if (type == 3)
    {
      this.ObjPoolFile = new File(System.getProperty(FF_OBJECT_PROP, FF_OBJECT_FILE));
      this.ObjPoolDesc = new FFDesc(ObjPoolFile, type);
    }
    else if (type == 4)
    {
      this.AttPoolFile = new File(System.getProperty(FF_ATT_PROP, FF_ATT_FILE));
      this.AttPoolDesc = new FFDesc(AttPoolFile, type);
    }
    else if (type == 5)
    {
      this.TaskListFile = new File(System.getProperty(FF_TASKLIST_PROP, FF_TASKLIST_FILE));
      this.TaskListDesc = new FFDesc(TaskListFile, type);
    }
    else
      System.err.println("Unrecognized Descriptor type: "+type);
  }

  public void destroy()
  {
    System.out.println(getServletName()+" KO.");
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException
  {
    String location = request.getServletPath(); // get rid of servlet context...
    String pathInfo = request.getPathInfo(); // get parameters
    String text = null;
    File file = null;
    String suffix = null, filename = null;
    // A missing path info is treated as an empty path, so both "/wsdl" and "/wsdl/" give the full
    // descriptor.
    String path = (pathInfo == null) ? "" : pathInfo;

    if (location.equals("/wsdl"))
    {
      suffix = "wsdl";
      // Drops the leading slash, e.g. "/orders.wsdl" becomes "orders.wsdl".
      filename = (path.equals("/") || path.equals("")) ? "" : path.substring(1);

      // The five characters of ".wsdl" are removed, e.g. "orders.wsdl" becomes "orders". A name
      // that is neither empty nor in ServiceList leaves text null and ends in a 404.
      if (filename.endsWith(".wsdl"))
// strip the '.wsdl' extension to get the process name:
        filename = filename.substring(0, filename.length() - 5);

      if (filename.equals(""))
      {
        text = ServiceDesc.toXML();
      }
      else if (ServiceList.contains(filename))
      {
        text = ServiceDesc.getProcessWSDL(filename);
      }
    }
    else if (location.equals("/schema"))
    {
      suffix = "xsd";
      filename = (path.equals("/") || path.equals("")) ? "" : path.substring(1);
// provide global extension if none was requested:
      if (!filename.equals("") && !filename.endsWith("."+suffix))
      {
        // Any other extension is replaced from the first dot, e.g. "RichAtt.xml" or "RichAtt.a.b"
        // becomes "RichAtt.xsd". A name starting with a dot (index 0) keeps it, so ".x" becomes
        // ".x.xsd".
        int index = filename.indexOf(".");
        if (index > 0)
          filename = filename.substring(0, index)+"."+suffix;
        else
          filename += "."+suffix;
      }

      // Only the five default file names are matched, even when a system property points the
      // descriptor at a file with another name. Any other name leaves file null and gives a 404.
      if (filename.equals("") || filename.equals(FF_SCHEMA_FILE))
        file = this.FedMetaFile;
      else if (filename.equals(FF_OUTCOME_FILE))
        file = this.OutcomeFile;
      else if (filename.equals(FF_OBJECT_FILE))
        file = this.ObjPoolFile;
      else if (filename.equals(FF_ATT_FILE))
        file = this.AttPoolFile;
      else if (filename.equals(FF_TASKLIST_FILE))
        file = this.TaskListFile;
    }

    // An empty text counts as no result, so the request falls through to the file check.
    if (text != null && text.length() > 0)
      sendXmlData(response, text);
    else if (file != null && file.exists() && file.isFile() && file.canRead())
      sendXmlFile(response, file);
    else
    {
      // Only a known schema name whose file cannot be read is logged; unknown names just get the
      // 404.
      if (file != null) System.err.println("XSD File missing: "+file.getAbsolutePath());
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid Descriptor: "+location+path);
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
         throws ServletException, IOException
  {
    // Because this constant is false, every POST is refused here and the update code below never
    // runs.
    final boolean modifs = false; // set to 'false' to forbid service creation and/or deletion
    if (!modifs)
    {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "To add new services, please edit the "+ServiceFile+" file and restart the servlet.");
      return;
    }

    FFBase reply = null;
    FFResponse msg = new FFResponse();

    try
    {
      ServletInputStream in = request.getInputStream();
      SoapRequest soap = new SoapRequest(in);
      FFRequest req = soap.toFederation();

      if (DEBUG)
      {
        System.out.println(">>> WPS Request >>>");
        System.out.println(req.toText());
        System.out.println("<<< WPS Request <<<");
      }

      String action = req.getAction();
      String target = req.getTarget();
      // The group is labelled "<action>-<target>", e.g. "Insert-Attribute". Its code and message
      // are filled in only after the branches below.
      FFGroup status = new FFGroup(FFGroup.Type_Status, action+"-"+target);
      int code = 0;
      String statusMsg = "OK.";
      FFAtt inAtt;
      FFValue inVal;
      Vector inAtts;

      // The group returned by setGroup replaces the local one, so the final status is written to
      // the group held by the response.
      status = msg.setGroup(status);

      if (target.equals(ATTRIB_TARGET))
      {
        inAtt = req.getInputAtt(INPUT_ATTNAME);
        FFValue attName = (inAtt == null) ? null : inAtt.getValue();
        inAtt = req.getInputAtt(INPUT_NEWNAME);
        FFValue newName = (inAtt == null) ? null : inAtt.getValue();
        inAtt = req.getInputAtt(INPUT_ATTTYPE);
        FFValue attType = (inAtt == null) ? null : inAtt.getValue();

        // Status codes are 1 for an unknown target, 10 to 16 for attribute actions and 20 to 26
        // for object actions. 0 means success.
        if (attName == null)
        {
          code = 11;
          statusMsg = "Input ATTRIBUTE name missing!";
        }
        else if (action.equals(INSERT_ACTION))
        { // Create new attribute:
          String type = (attType == null) ? null : attType.getValue();
          // A missing attType gives a null type, which goes to FFAtt unchanged.
          FFAtt att = new FFAtt(attName.getValue(), null, type);
          if (AttPoolDesc.addAttPool(att))
          {
            AttPoolDesc.save(AttPoolFile);
            statusMsg = "Attribute "+att.getName()+" added.";
          }
          else
          {
            code = 12;
            statusMsg = "Attribute "+att.getName()+" already exists!";
          }
        }
        else if (action.equals(UPDATE_ACTION))
        { // Update attribute specs:
          String type = (attType == null) ? null : attType.getValue();
          FFAtt att = new FFAtt(attName.getValue(), null, type);
          FFAtt att2;
        
          // Without newName the request is an in-place update under the same name.
          if (newName == null)
            newName = attName;

          if (newName.getValue().equals(attName.getValue()))
          {
            if (AttPoolDesc.setAttPool(att))
            {
              AttPoolDesc.save(AttPoolFile);
              statusMsg = "Attribute "+att.getName()+" updated.";
            }
            else
            {
              code = 13;
              statusMsg = "Attribute "+att.getName()+" not updated!";
            }
          }
          else if (AttPoolDesc.deleteAtt(att))
          { // renamed attribute: create new definition
            att2 = new FFAtt(newName.getValue(), null, type);
            if (AttPoolDesc.setAttPool(att2))
            {
              AttPoolDesc.save(AttPoolFile);
              statusMsg = "Attribute "+att2.getName()+" replaced.";
            }
            else
            {
              code = 16;
              statusMsg = "Attribute "+att2.getName()+" not replaced!";
            }
          }
          else
          {
            code = 15;
            statusMsg = "Attribute "+att.getName()+" not found!";
          }
        }
        else if (action.equals(DELETE_ACTION))
        { // Delete attribute specs:
          // Deletion needs only the name; type and newName are ignored.
          FFAtt att = new FFAtt(attName.getValue());
          if (AttPoolDesc.deleteAtt(att))
          {
            AttPoolDesc.save(AttPoolFile);
            statusMsg = "Attribute "+att.getName()+" deleted.";
          }
          else
          {
            code = 14;
            statusMsg = "Attribute "+att.getName()+" not found!";
          }
        }
        else
        {
          code = 10; // invalid request
          statusMsg = "Invalid request: "+action+"-"+target;
        }
      }
      else if (target.equals(OBJECT_TARGET))
      {
        inAtt = req.getInputAtt(INPUT_OBJNAME);
        FFValue objName = (inAtt == null) ? null : inAtt.getValue();
        inAtt = req.getInputAtt(INPUT_NEWNAME);
        FFValue newName = (inAtt == null) ? null : inAtt.getValue();
        inAtts = req.getInputAtts();

        if (objName == null)
        {
          code = 21;
          statusMsg = "Input OBJECT name missing!";
        }
        else
        {
          FFObject obj = new FFObject(objName.getValue());

          // Only inputs named attName become attributes of the object. Any other input, including
          // objName and newName, is skipped.
          for (int index = 0; index < inAtts.size(); index++)
          {
            inAtt = (FFAtt) inAtts.elementAt(index);
            inVal = (inAtt == null) ? null : inAtt.getValue();

            if (inAtt.getName().equals(INPUT_ATTNAME))
              obj.addAtt(new FFAtt(inVal.getValue()));
          }

          if (action.equals(INSERT_ACTION))
          {
            if (ObjPoolDesc.addObject(obj))
            {
              ObjPoolDesc.save(ObjPoolFile);
              statusMsg = "Object "+obj.getType()+" added.";
            }
            else
            {
              code = 22;
              statusMsg = "Object "+obj.getType()+" already exists!";
            }
          }
          else if (action.equals(UPDATE_ACTION))
          { // Update object specs:
            if (newName == null)
              newName = objName;

            if (newName.getValue().equals(objName.getValue()))
            {
              if (ObjPoolDesc.setObject(obj))
              {
                ObjPoolDesc.save(ObjPoolFile);
                statusMsg = "Object "+obj.getType()+" updated.";
              }
              else
              {
                code = 23;
                statusMsg = "Object "+obj.getType()+" not updated!";
              }
            }
            else if (ObjPoolDesc.deleteObject(obj))
            { // renamed object: store the definition again under the new name
              FFObject renamed = new FFObject(newName.getValue());
              for (int index = 0; index < obj.getAtts().size(); index++)
                renamed.addAtt((FFAtt) obj.getAtts().elementAt(index));
              obj = renamed;
              if (ObjPoolDesc.setObject(obj))
              {
                ObjPoolDesc.save(ObjPoolFile);
                statusMsg = "Object "+obj.getType()+" replaced.";
              }
              else
              {
                code = 26;
                statusMsg = "Object "+obj.getType()+" not replaced!";
              }
            }
            else
            {
              code = 25;
              statusMsg = "Object "+obj.getType()+" not found!";
            }
          }
          else if (action.equals(DELETE_ACTION))
          { // Delete object specs:
            if (ObjPoolDesc.deleteObject(obj))
            {
              ObjPoolDesc.save(ObjPoolFile);
              statusMsg = "Object "+obj.getType()+" deleted.";
            }
            else
            {
              code = 24;
              statusMsg = "Object "+obj.getType()+" not found!";
            }
          }
          else
          {
            code = 20; // invalid request
            statusMsg = "Unhandled request: "+action+"-"+target;
          }

        }
      }
      else
      {
        code = 1; // Service not found
        statusMsg = "Invalid request: "+action+"-"+target;
      }

      status.setStatusCode(code);
      status.setStatusMsg(statusMsg);
      reply = SoapResponse.newInstance(msg);
    }
    catch (Exception err)
    {
      err.printStackTrace();
      reply = new SoapResponse(err);
    }

    if (DEBUG)
    {
      System.out.println(">>> SOAP Response >>>");
      System.out.println(reply.toText());
      System.out.println("<<< SOAP Response <<<");
    }

    // The reply is always sent as XML, whether it holds a status or a fault.
    String data = reply.toXML();

    sendXmlData(response, data);
  }

  public String getServletName()
  {
    String name = (getServletConfig() == null) ? getClass().getName() : super.getServletName();
    // Keeps the text after the last dot, e.g. "a.b.DescriptorServlet" gives "DescriptorServlet". A
    // name without a dot is returned whole, since lastIndexOf gives -1. Without a config (the
    // test harness) the class name stands in.
    return name.substring(name.lastIndexOf(".")+1);
  }
  
  public String getServletInfo()
  {
    return "Dynamic Descriptors for Federation Framework services";
  }

// Private operations

  private void sendXmlFile(HttpServletResponse response, File file)
               throws IOException
  {
    String text = "";
    try
    {
      FileInputStream in = new FileInputStream(file);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int count;
        // read returns -1 only at end of file, so the loop copies the whole file into memory.
        while ((count = in.read(buf)) >= 0)
        {
          out.write(buf, 0, count);
        }
        // The bytes are always decoded as UTF-8, whatever encoding the XML declaration names.
        text = out.toString("UTF-8");
        in.close();
        out.close();
    }
    catch (Exception err)
    {
      // A read error is reported as a 404 carrying the exception message, and nothing else is
      // written.
      response.sendError(HttpServletResponse.SC_NOT_FOUND, err.getMessage());
      return;
    }
    sendXmlData(response, text);
  }

  private void sendXmlData(HttpServletResponse response, String data)
               throws IOException
  {
    response.setContentType("text/xml");
    PrintWriter out = response.getWriter();
    out.print(data);
  }

// Test harness

  private static String ident() { return ID; }
  /**
   * Runs init outside a container. With no ServletConfig the init parameters are skipped, and the
   * descriptor files fall back to the current system properties or the default names.
   */
  public static void main(String[] args)
  {
    // Prints the ID string returned by ident().
    System.out.println(ident()); // returns CVS header
    DescriptorServlet demo = new DescriptorServlet();
    System.out.println("Test servlet created.");
    try
    {
System.out.println("calling init() on servlet.");
      demo.init();
System.out.println("calling destroy() on servlet.");
      demo.destroy();
    }
    catch (Exception err)
    {
      err.printStackTrace();
    }
  }
}
