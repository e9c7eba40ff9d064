package com.norbevia.rap.utility;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.VisitorSupport;

/**
 * This class visits elements and completely replaces the namespace URIs of the
 * current document with the one provided by namespace.
 */
public class NameSpaceSetter extends VisitorSupport
{
    private Namespace namespace;

    public NameSpaceSetter(Namespace namespace){
        this.namespace = namespace;
    }

    /**
     * A null namespace leaves elements untouched. Otherwise the old namespace is removed before
     * the element is renamed into the new one, keeping its local name.
     */
    public void visit(Element node){
        if (namespace != null){
            node.remove(node.getNamespace());
            node.setQName(QName.get(node.getName(), namespace));
        }
    }

}
