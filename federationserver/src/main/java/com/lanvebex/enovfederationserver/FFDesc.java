/*
 * Loads an XML descriptor into a DOM document once and then works on that tree. For a WSDL,
 * getProcesses() lists the portType operation names and getProcessWSDL() returns a pruned copy for
 * one operation. For a schema, the add, set and delete methods edit top-level element declarations
 * in place through find(), put() and remove(). New declarations are created in the root's
 * namespace with the root's prefix, so they match the existing markup. toElement() copies the
 * whole edited tree into another document.
 */
package com.lanvebex.enovfederationserver;

import com.lanvebex.enovfederationserver.util.DOM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A descriptor file: the service WSDL 1.1 (type 0) or an XSD (types 2 to 5). The object pool
 * (type 3) and attribute pool (type 4) entries are the schema's top-level elements.
 */
public class FFDesc extends FFBase {

    Document doc;

    /**
     * The stream is closed in finally, so a parse failure does not leave the file open.
     */
    public FFDesc(File file, int type) throws IOException, SAXException {
        InputStream in = new FileInputStream(file);
        try {
            doc = DOM.parse(in);
        } finally {
            in.close();
        }
    }

    /** The names of the portType operations. */
    public Vector getProcesses() {
        Vector v = new Vector();
        Vector ports = DOM.getElementsByTag(doc.getDocumentElement(), "portType");
        for (int i = 0; i < ports.size(); i++) {
            Vector ops = DOM.getElementsByTag((Element) ports.elementAt(i), "operation");
            for (int j = 0; j < ops.size(); j++) v.addElement(((Element) ops.elementAt(j)).getAttribute("name"));
        }
        return v;
    }

    /** The WSDL narrowed to one operation: other operations and their messages removed. */
    public String getProcessWSDL(String name) {
        // Works on a deep clone, so the loaded document keeps every operation for the next call
        // with another name.
        Element root = (Element) doc.getDocumentElement().cloneNode(true);
        Vector used = new Vector();
        Vector parents = DOM.getElementsByTag(root, "portType");
        parents.addAll(DOM.getElementsByTag(root, "binding"));
        for (int i = 0; i < parents.size(); i++) {
            Vector ops = DOM.getElementsByTag((Element) parents.elementAt(i), "operation");
            for (int j = 0; j < ops.size(); j++) {
                Element op = (Element) ops.elementAt(j);
                // Operations of any other name are removed from both portType and binding, matched
                // on their name attribute.
                if (!name.equals(op.getAttribute("name"))) {
                    op.getParentNode().removeChild(op);
                    continue;
                }
                for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeType() == Node.ELEMENT_NODE && ((Element) n).hasAttribute("message")) {
                        String m = ((Element) n).getAttribute("message");
                        // Keeps only the local part of a qualified reference, so tns:GetIn gives
                        // GetIn, which is then compared with the unprefixed name attribute of
                        // message elements. Without a colon, indexOf gives -1 and the whole string
                        // is kept.
                        used.addElement(m.substring(m.indexOf(':') + 1));
                    }
                }
            }
        }
        Vector msgs = DOM.getElementsByTag(root, "message");
        for (int i = 0; i < msgs.size(); i++) {
            Element m = (Element) msgs.elementAt(i);
            // A message is dropped when no child of a kept operation refers to its name.
            if (!used.contains(m.getAttribute("name"))) root.removeChild(m);
        }
        return DOM.toString(root, false);
    }

    public boolean addObject(FFObject obj) {
        // Adds only when no declaration of that name exists and returns false on a duplicate,
        // whereas setObject replaces or adds unconditionally.
        return find(obj.type) == null && put(objectElement(obj));
    }

    public boolean setObject(FFObject obj) {
        return put(objectElement(obj));
    }

    public boolean deleteObject(FFObject obj) {
        // Returns false when no declaration carries the object's type name.
        return remove(obj.type);
    }

    public boolean addAttPool(FFAtt att) {
        return find(att.name) == null && put(attElement(att));
    }

    public boolean setAttPool(FFAtt att) {
        return put(attElement(att));
    }

    public boolean deleteAtt(FFAtt att) {
        return remove(att.name);
    }

    /** The top-level schema element of that name. */
    private Element find(String name) {
        Vector v = DOM.getElementsByTag(doc.getDocumentElement(), "element");
        for (int i = 0; i < v.size(); i++)
            if (name.equals(((Element) v.elementAt(i)).getAttribute("name"))) return (Element) v.elementAt(i);
        return null;
    }

    /** Replaces the entry of the same name, or adds it. */
    private boolean put(Element e) {
        Element old = find(e.getAttribute("name"));
        // Replacing in place keeps the declaration's position among the root's children.
        if (old != null) doc.getDocumentElement().replaceChild(e, old);
        else doc.getDocumentElement().appendChild(e);
        return true;
    }

    private boolean remove(String name) {
        Element old = find(name);
        if (old == null) return false;
        doc.getDocumentElement().removeChild(old);
        return true;
    }

    /** A name of the schema's namespace, with the schema root's prefix. */
    private String xsd(String local) {
        String p = doc.getDocumentElement().getPrefix();
        // A root of xs:schema gives xs:element here; an unprefixed root gives element.
        return p == null ? local : p + ":" + local;
    }

    private Element xsdElement(String local) {
        return doc.createElementNS(doc.getDocumentElement().getNamespaceURI(), xsd(local));
    }

    private Element attElement(FFAtt att) {
        Element e = xsdElement("element");
        e.setAttribute("name", att.name);
        // Type NUM becomes decimal; every other type, including null, becomes string.
        e.setAttribute("type", xsd("NUM".equals(att.type) ? "decimal" : "string"));
        return e;
    }

    private Element objectElement(FFObject obj) {
        Element e = xsdElement("element");
        e.setAttribute("name", obj.type);
        // appendChild returns the node it appended, so the chain nests a sequence inside a
        // complexType inside the element, and seq is the sequence.
        Element seq = (Element) e.appendChild(xsdElement("complexType")).appendChild(xsdElement("sequence"));
        for (int i = 0; i < obj.atts.size(); i++) {
            Element ref = (Element) seq.appendChild(xsdElement("element"));
            // Each attribute becomes a ref to the attribute-pool declaration of the same name
            // rather than an inline type.
            ref.setAttribute("ref", ((FFAtt) obj.atts.elementAt(i)).name);
        }
        return e;
    }

    Element toElement(Document d) {
        // importNode with deep set to true copies the tree into d, because a node can only be
        // appended to the document that created it.
        return (Element) d.importNode(doc.getDocumentElement(), true);
    }
}
