/*
 * Parses a provider definition from a Reader into a DOM once, then answers XPath queries against
 * it. String lookups fall back to the default when the node is missing or its text is empty, and
 * the boolean and integer lookups reuse that path by passing their default as text. A malformed
 * XPath expression surfaces as an IllegalArgumentException whose message is the expression.
 */
package com.ca.brightstor.arcserve.management.xml;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A provider's XML definition, read with XPath. A missing node or an empty value gives the default.
 */
public class XMLDocument
{
    private Document doc;

    public XMLDocument(Reader reader) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // no external entities in provider metadata
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        doc = factory.newDocumentBuilder().parse(new InputSource(reader));
    }

    public String valueOf(String xpath, String defaultValue)
    {
        return valueOf(doc, xpath, defaultValue);
    }

    public String valueOf(Node node, String xpath, String defaultValue)
    {
        Node found = (Node) evaluate(node, xpath, XPathConstants.NODE);
        // DOM getTextContent returns null for some node kinds, such as a document node, so null is
        // treated like empty text and both give the default.
        if (found == null || found.getTextContent() == null || found.getTextContent().length() == 0) {
            return defaultValue;
        }
        return found.getTextContent();
    }

    public NodeList selectNodeIterator(String xpath)
    {
        return selectNodeIterator(doc, xpath);
    }

    public NodeList selectNodeIterator(Node node, String xpath)
    {
        return (NodeList) evaluate(node, xpath, XPathConstants.NODESET);
    }

    public Boolean booleanValueOf(Node node, String xpath, boolean defaultValue)
    {
        // Boolean.valueOf yields true only for "true" in any case, so a stored "yes" or "1" reads
        // as false rather than as the default.
        return Boolean.valueOf(valueOf(node, xpath, String.valueOf(defaultValue)));
    }

    public Integer intValueOf(Node node, String xpath, int defaultValue)
    {
        // Integer.decode honours prefixes: "0x10" gives 16 and "010" gives 8; text that is not a
        // number throws NumberFormatException instead of returning the default.
        return Integer.decode(valueOf(node, xpath, String.valueOf(defaultValue)));
    }

    private Object evaluate(Node node, String xpath, javax.xml.namespace.QName type)
    {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(xpath, node, type);
        } catch (XPathExpressionException ex) {
            throw new IllegalArgumentException(xpath, ex);
        }
    }
}
