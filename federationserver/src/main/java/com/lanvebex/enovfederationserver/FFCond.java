/*
 * Holds a tree of attribute tests and nested conditions, and reads it from or writes it to an
 * FFCond XML element. The tree is used in two ways: matches() evaluates it in memory against an
 * object's attributes, and toSQL() renders it as a WHERE clause with one placeholder per value.
 * Both walk the same ordered children Vector. getAllAtts() flattens the tree for callers that need
 * every attribute at any depth.
 */
package com.lanvebex.enovfederationserver;

import java.util.Vector;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A condition: attributes and nested conditions joined by ALL or ANY. An attribute matches an
 * object when one of the object's values equals (EQ) or is like (LK, with * and ?) one of its own.
 */
public class FFCond extends FFBase {

    /**
     * Compared case-insensitively with ANY; any other value, including null, acts as ALL in both
     * matches() and toSQL().
     */
    String connector;
    /**
     * Mixes FFAtt and FFCond entries in insertion order; matches() and toSQL() cast every
     * non-FFCond entry to FFAtt.
     */
    Vector children = new Vector();

    public FFCond(String connector) {
        this.connector = connector;
    }

    FFCond(Element e) {
        this(att(e, "CONNECTOR"));
        // Only direct child elements are read here; deeper ones are reached through each nested
        // FFCond's own constructor, and other nodes such as whitespace text are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("FFAtt")) children.addElement(new FFAtt((Element) n));
            else if (n.getNodeName().equals("FFCond")) children.addElement(new FFCond((Element) n));
        }
    }

    public void addAtt(FFAtt att) {
        children.addElement(att);
    }

    public FFCond addCondition(FFCond cond) {
        children.addElement(cond);
        return cond;
    }

    public Vector getAtts() {
        Vector v = new Vector();
        for (int i = 0; i < children.size(); i++)
            if (children.elementAt(i) instanceof FFAtt) v.addElement(children.elementAt(i));
        return v;
    }

    public Vector getChildren() {
        return children;
    }

    /** The attributes of this condition and of all nested ones. */
    Vector getAllAtts() {
        Vector v = new Vector();
        for (int i = 0; i < children.size(); i++) {
            Object c = children.elementAt(i);
            if (c instanceof FFCond) v.addAll(((FFCond) c).getAllAtts());
            else v.addElement(c);
        }
        return v;
    }

    public boolean matches(FFObject obj) {
        // Returns on the first child whose result equals the deciding value: true for ANY, false
        // for ALL. With ANY and children [no, yes], the loop returns true at the second child.
        // When no child decides, ALL or an empty ANY gives true, and a non-empty ANY gives false.
        boolean any = "ANY".equalsIgnoreCase(connector);
        for (int i = 0; i < children.size(); i++) {
            Object c = children.elementAt(i);
            boolean m = (c instanceof FFCond) ? ((FFCond) c).matches(obj) : matches((FFAtt) c, obj);
            if (m == any) return any;
        }
        return !any || children.isEmpty();
    }

    private static boolean matches(FFAtt cond, FFObject obj) {
        FFAtt a = obj.getAtt(cond.getName());
        // An object lacking the named attribute never matches, whatever the operator.
        if (a == null) return false;
        boolean like = "LK".equalsIgnoreCase(cond.operator);
        for (int i = 0; i < cond.values.size(); i++) {
            String want = ((FFValue) cond.values.elementAt(i)).getValue();
            // Quotes the literal text and opens each wildcard between quotes, so a*b? becomes
            // \Qa\E.*\Qb\E.\Q\E. Pattern.matches needs the whole value to fit, so ab fails and
            // axbz matches.
            String regex = like ? ("\\Q" + want.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E") : null;
            for (int j = 0; j < a.values.size(); j++) {
                String have = ((FFValue) a.values.elementAt(j)).getValue();
                if (like ? Pattern.matches(regex, have) : want.equals(have)) return true;
            }
        }
        return false;
    }

    /** The condition as SQL, with a ? for every value. */
    String toSQL() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) sb.append("ANY".equalsIgnoreCase(connector) ? " OR " : " AND ");
            Object c = children.elementAt(i);
            if (c instanceof FFCond) {
                sb.append("(").append(((FFCond) c).toSQL()).append(")");
                continue;
            }
            FFAtt a = (FFAtt) c;
            String test = a.getName() + ("LK".equalsIgnoreCase(a.operator) ? " LIKE ?" : " = ?");
            // An attribute with no values still yields one placeholder. Three values yield (NAME =
            // ? OR NAME = ? OR NAME = ?), parenthesised so the ORs bind before the connector.
            int n = Math.max(1, a.values.size());
            if (n > 1) sb.append("(");
            for (int j = 0; j < n; j++) sb.append(j > 0 ? " OR " : "").append(test);
            if (n > 1) sb.append(")");
        }
        return sb.toString();
    }

    Element toElement(Document doc) {
        Element e = start(doc, "FFCond");
        setAtt(e, "CONNECTOR", connector);
        for (int i = 0; i < children.size(); i++)
            e.appendChild(((FFBase) children.elementAt(i)).toElement(doc));
        return e;
    }
}
