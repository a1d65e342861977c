// Stands in for an application's adapter EJB: answers requests from the application's data
// file data/<application>.xml (an FFGroup XML) on the class path.
package stubs;

import com.lanvebex.enovffadapterejb.FFAdapter;
import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFObject;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.util.DOM;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;

import org.w3c.dom.Element;

/** The adapter of one application: queries over its objects, always committed. */
public class StubAdapter implements FFAdapter {

    String app;

    public StubAdapter(String app) {
        this.app = app;
    }

    static String dataFile(String app) {
        return "data/" + app + ".xml";
    }

    /** Element 0 is "" (commit), then one response XML per request XML. */
    public Vector processRequests(Vector requests) {
        Vector res = new Vector();
        res.addElement("");
        for (int i = 0; i < requests.size(); i++) {
            FFResponse r;
            try {
                r = answer((String) requests.elementAt(i));
            } catch (Exception e) {
                r = new FFResponse(e);
            }
            res.addElement(r.toXML());
        }
        return res;
    }

    /** The objects of the target type matching the condition, with the requested attributes only. */
    FFResponse answer(String xml) throws Exception {
        Element e = DOM.toDOM(xml).getDocumentElement();
        FFRequest rq = new FFRequest(e);
        Vector names = new Vector();
        Element out = DOM.getElementByTag(e, "OUTPUT");
        Vector v = out == null ? new Vector() : DOM.getElementsByTag(out, "FFAtt");
        for (int i = 0; i < v.size(); i++) names.addElement(((Element) v.elementAt(i)).getAttribute("NAME"));
        FFGroup group = new FFGroup(FFGroup.Type_Object, rq.getOutputName());
        Vector objs = readData().getObjects();
        for (int i = 0; i < objs.size(); i++) {
            FFObject o = (FFObject) objs.elementAt(i);
            if (!o.getType().equals(rq.getTarget())) continue;
            if (rq.getCondition() != null && !rq.getCondition().matches(o)) continue;
            Vector atts = o.getAtts();
            for (int j = 0; j < atts.size(); j++)
                if (!names.isEmpty() && !names.contains(((FFAtt) atts.elementAt(j)).getName()))
                    o.deleteAtt((FFAtt) atts.elementAt(j));
            group.addObject(o);
        }
        FFResponse r = new FFResponse();
        r.setGroup(group);
        return r;
    }

    FFGroup readData() throws Exception {
        Reader in = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(dataFile(app)), "UTF-8");
        try {
            return new FFResponse(in).getGroup();
        } finally {
            in.close();
        }
    }

    public EJBHome getEJBHome() {
        return new StubAdapterHome(app);
    }

    public Object getPrimaryKey() {
        return null;
    }

    /**
     * Does nothing in this stub, unlike a container's EJB object, where remove() ends the bean so
     * that later calls on that reference fail.
     */
    public void remove() {
    }

    /**
     * Gives null in this stub, unlike a container's EJB object, which returns a Handle that can be
     * serialized and later used to get the reference back.
     */
    public Handle getHandle() {
        return null;
    }

    public boolean isIdentical(EJBObject obj) {
        return obj == this;
    }
}
