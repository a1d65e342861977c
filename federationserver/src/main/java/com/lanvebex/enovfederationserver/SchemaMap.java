/*
 * Parses the mapping document once, keeps its CLASS elements, and answers three kinds of question
 * from them. toLocals() splits a request on a global class into one request per LOCAL target,
 * renaming attributes through MAP and correlating targets that lack condition attributes.
 * toComposite() takes the local responses back, renames their attributes to global names and
 * merges objects on the class key. getObjects() describes the global classes themselves. names()
 * builds the rename table in either direction, and keyName() picks the key attribute that both
 * halves join on.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The map of global classes onto local targets. Each CLASS names its attributes (ATT: NAME, TYPE,
 * KEY) and one or more LOCAL targets (APP, TYPE) with the local name of each global attribute the
 * target holds (MAP: NAME, LOCAL).
 */
public class SchemaMap {

    private Document doc = null;
    /**
     * Stays empty unless the stream constructor fills it, so a map built with no arguments knows
     * no class.
     */
    private Vector classes = new Vector();

    public SchemaMap() {
    }

    public SchemaMap(File file) throws IOException, SAXException {
        this(new FileInputStream(file));
    }

    public SchemaMap(InputStream in) throws IOException, SAXException {
        doc = DOM.parse(in);
        // The stream is closed here, including the one that the File constructor opens.
        in.close();
        classes = DOM.getElementsByTag(doc.getDocumentElement(), "CLASS");
    }

    private Element getClassElement(String name) {
        for (int i = 0; i < classes.size(); i++)
            if (((Element) classes.elementAt(i)).getAttribute("NAME").equals(name)) return (Element) classes.elementAt(i);
        return null;
    }

    /** The application of a class mapped to one local target, else null. */
    public String getLocalApp(String target) {
        Element cls = getClassElement(target);
        Vector locals = cls == null ? new Vector() : DOM.getElementsByTag(cls, "LOCAL");
        // Zero targets or several give null, as no single application then owns the class.
        return locals.size() == 1 ? ((Element) locals.firstElement()).getAttribute("APP") : null;
    }

    private static String keyName(Element cls) {
        Vector atts = DOM.getElementsByTag(cls, "ATT");
        for (int i = 0; i < atts.size(); i++)
            if ("true".equals(((Element) atts.elementAt(i)).getAttribute("KEY"))) return ((Element) atts.elementAt(i)).getAttribute("NAME");
        return null;
    }

    /** Global name to local name (toLocal) or back, for one local target. */
    private static Hashtable names(Element local, boolean toLocal) {
        Hashtable h = new Hashtable();
        Vector maps = DOM.getElementsByTag(local, "MAP");
        for (int i = 0; i < maps.size(); i++) {
            Element m = (Element) maps.elementAt(i);
            // When two MAP entries share the key used here, the later one wins.
            if (toLocal) h.put(m.getAttribute("NAME"), m.getAttribute("LOCAL"));
            else h.put(m.getAttribute("LOCAL"), m.getAttribute("NAME"));
        }
        return h;
    }

    /** The condition restricted to the attributes one target holds, renamed; null when none. */
    private static FFCond localize(FFCond cond, Hashtable names) {
        FFCond c = new FFCond(cond.connector);
        for (int i = 0; i < cond.children.size(); i++) {
            Object o = cond.children.elementAt(i);
            if (o instanceof FFCond) {
                FFCond sub = localize((FFCond) o, names);
                if (sub != null) c.addCondition(sub);
            } else if (names.get(((FFAtt) o).getName()) != null) {
                c.addAtt(((FFAtt) o).copy((String) names.get(((FFAtt) o).getName())));
            }
        }
        return c.children.isEmpty() ? null : c;
    }

    /**
     * One request per local target of the request's class. A target that holds none of the
     * condition's attributes gets its key correlated to the key of a target that does.
     */
    public Vector toLocals(FFRequest request) {
        Vector locals = new Vector();
        Element cls = getClassElement(request.getTarget());
        if (cls == null) return locals;
        String key = keyName(cls);
        Vector targets = DOM.getElementsByTag(cls, "LOCAL");
        Element source = null;
        for (int i = 0; i < targets.size(); i++) {
            Element target = (Element) targets.elementAt(i);
            Hashtable names = names(target, true);
            FFRequest local = new FFRequest(request.getAction(), target.getAttribute("TYPE"));
            local.setApp(target.getAttribute("APP"));
            local.setOutputName(request.getOutputName());
            for (int j = 0; j < request.outputAtts.size(); j++) {
                FFAtt a = (FFAtt) request.outputAtts.elementAt(j);
                if (names.get(a.getName()) != null) local.addOutputAtt(a.copy((String) names.get(a.getName())));
            }
            // When the request names its outputs, each local request also asks for its own name
            // for the class key, which toComposite() needs to join the pieces.
            if (!request.outputAtts.isEmpty() && local.getOutputAtt((String) names.get(key)) == null)
                local.addOutputAtt(new FFAtt((String) names.get(key)));
            if (request.getCondition() != null) {
                local.setCondition(localize(request.getCondition(), names));
                // The first target, in map order, whose localized condition is not null becomes
                // the source that the others correlate to.
                if (local.getCondition() != null && source == null) source = target;
            }
            locals.addElement(local);
        }
        // Runs only when some target received a condition. locals and targets were filled in the
        // same order, so index i names the same target in both.
        for (int i = 0; source != null && i < locals.size(); i++) {
            FFRequest local = (FFRequest) locals.elementAt(i);
            if (local.getCondition() != null) continue;
            FFAtt k = new FFAtt((String) names((Element) targets.elementAt(i), true).get(key), null, null, "EQ");
            // Class Part has key id; target A maps id to pid and gets a condition, while target B
            // maps id to bid and gets none. B then receives ALL(bid EQ) with Correlated set to A's
            // TYPE, a dot, and pid.
            k.setMeta("Correlated", source.getAttribute("TYPE") + "." + names(source, true).get(key));
            local.setCondition(new FFCond("ALL"));
            local.getCondition().addAtt(k);
        }
        return locals;
    }

    /**
     * Local responses back to one group of global objects, joined on the class key; objects that
     * fail the filter are dropped. The first non-zero status of a local response is kept.
     */
    public FFResponse toComposite(Vector responses, FFCond filter) {
        FFResponse composite = new FFResponse();
        FFGroup group = composite.setGroup(new FFGroup(FFGroup.Type_Object));
        // With no responses, the result is a status-only failure with code 1.
        if (responses.isEmpty()) {
            group.setStatusCode(1);
            group.setStatusMsg("No local responses");
            return composite;
        }
        Hashtable joined = new Hashtable();
        for (int i = 0; i < responses.size(); i++) {
            FFGroup local = ((FFResponse) responses.elementAt(i)).getGroup();
            if (local == null) continue;
            if (group.getName() == null) group.setName(local.getName());
            // Only the first non-zero status is copied; later failures do not overwrite it.
            if (local.getStatusCode() != 0 && group.getStatusCode() == 0) {
                group.setStatusCode(local.getStatusCode());
                group.setStatusMsg(local.getStatusMsg());
            }
            for (int j = 0; j < local.getObjects().size(); j++) {
                FFObject obj = (FFObject) local.getObjects().elementAt(j);
                // Objects whose type no LOCAL in any class names pass through unchanged and never
                // join.
                Element target = findLocal(obj.getType());
                if (target == null) {
                    group.addObject(obj);
                    continue;
                }
                Element cls = (Element) target.getParentNode();
                FFObject global = toGlobal(obj, cls, names(target, false));
                FFAtt key = global.getAtt(keyName(cls));
                // The join id is the class name, a newline and the key value. When the key or its
                // value is missing, the position j in the object's own response is used instead,
                // so keyless objects at the same position in different responses merge.
                String id = cls.getAttribute("NAME") + "\n" + (key == null || key.getValue() == null ? "" + j : key.getValue().getValue());
                FFObject known = (FFObject) joined.get(id);
                if (known == null) {
                    joined.put(id, global);
                    group.addObject(global);
                } else {
                    for (int k = 0; k < global.atts.size(); k++) {
                        FFAtt a = (FFAtt) global.atts.elementAt(k);
                        // Attributes the first object already has are not overwritten, so the
                        // earliest response wins on shared names.
                        if (known.getAtt(a.getName()) == null) known.addAtt(a);
                    }
                }
            }
        }
        // Filtering runs after joining, on global names, and walks backwards so that a removal
        // does not skip the next object.
        for (int i = group.objects.size() - 1; filter != null && i >= 0; i--)
            if (!filter.matches((FFObject) group.objects.elementAt(i))) group.objects.removeElementAt(i);
        return composite;
    }

    private Element findLocal(String type) {
        for (int i = 0; i < classes.size(); i++) {
            Vector targets = DOM.getElementsByTag((Element) classes.elementAt(i), "LOCAL");
            for (int j = 0; j < targets.size(); j++)
                if (((Element) targets.elementAt(j)).getAttribute("TYPE").equals(type)) return (Element) targets.elementAt(j);
        }
        return null;
    }

    private static FFObject toGlobal(FFObject obj, Element cls, Hashtable names) {
        FFObject global = new FFObject(cls.getAttribute("NAME"));
        Vector defs = DOM.getElementsByTag(cls, "ATT");
        for (int i = 0; i < obj.atts.size(); i++) {
            FFAtt a = (FFAtt) obj.atts.elementAt(i);
            String name = (String) names.get(a.getName());
            // Local attributes with no MAP entry are left out of the global object.
            if (name == null) continue;
            FFAtt g = a.copy(name);
            for (int j = 0; j < defs.size(); j++) {
                Element def = (Element) defs.elementAt(j);
                if (!def.getAttribute("NAME").equals(name)) continue;
                // Type and key come from the class's ATT of the same global name; when no such ATT
                // exists, they are not set here.
                g.type = def.getAttribute("TYPE");
                g.key = "true".equals(def.getAttribute("KEY"));
            }
            global.addAtt(g);
        }
        return global;
    }

    /** Every global class ("" or null), one class, or null for an unknown name. */
    public FFGroup getObjects(String name) {
        FFGroup group = new FFGroup(FFGroup.Type_Object, (name == null || name.length() == 0) ? "Schema" : name);
        for (int i = 0; i < classes.size(); i++) {
            Element cls = (Element) classes.elementAt(i);
            if (name != null && name.length() > 0 && !cls.getAttribute("NAME").equals(name)) continue;
            FFObject obj = new FFObject(cls.getAttribute("NAME"));
            Vector defs = DOM.getElementsByTag(cls, "ATT");
            for (int j = 0; j < defs.size(); j++) {
                Element def = (Element) defs.elementAt(j);
                FFAtt a = new FFAtt(def.getAttribute("NAME"), null, def.getAttribute("TYPE"));
                a.key = "true".equals(def.getAttribute("KEY"));
                obj.addAtt(a);
            }
            group.addObject(obj);
        }
        // An unknown class name gives null, while a request for all classes on an empty map gives
        // an empty group named Schema.
        return (group.getSize() == 0 && name != null && name.length() > 0) ? null : group;
    }

    public String toText() {
        // A map built without a document gives an empty string.
        return doc == null ? "" : DOM.toString(doc.getDocumentElement(), true);
    }
}
