/*
 * Replacement for ksoap2's SoapSerializationEnvelope: writes the request body with each property
 * typed after its Java type (xsi:type d:string, d:int, d:long, d:boolean, d:double; i:null for
 * null), and reads the answer's body into SoapObject, SoapPrimitive and String values, or a
 * SoapFault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services take untyped properties in the method's namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The request as SOAP 1.1 XML. */
    public String write() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header /><v:Body>");
        SoapObject body = (SoapObject) bodyOut;
        xml.append("<n0:").append(body.name).append(" id=\"o0\" c:root=\"1\" xmlns:n0=\"")
                .append(escape(body.namespace)).append("\">");
        for (int i = 0; i < body.names.size(); i++) {
            String name = (dotNet ? "n0:" : "") + body.names.get(i);
            Object value = body.values.get(i);
            xml.append('<').append(name);
            if (value == null) {
                xml.append(" i:null=\"true\" />");
                continue;
            }
            if (!dotNet) {
                xml.append(" i:type=\"d:").append(typeOf(value)).append('"');
            }
            xml.append('>').append(escape(value.toString())).append("</").append(name).append('>');
        }
        xml.append("</n0:").append(body.name).append("></v:Body></v:Envelope>");
        return xml.toString();
    }

    private static String typeOf(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        return "string";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads the answer: bodyIn becomes the Body's first element, or the Fault it holds. */
    public void parse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Not a SOAP answer: " + e.getMessage(), e);
        }
        Element body = null;
        for (Element child : elements(envelope)) {
            if ("Body".equals(child.getLocalName())) body = child;
        }
        List<Element> content = body == null ? new ArrayList<>() : elements(body);
        if (content.isEmpty()) {
            throw new IOException("The SOAP answer has no body");
        }
        Element first = content.get(0);
        if ("Fault".equals(first.getLocalName()) && ENV.equals(first.getNamespaceURI())) {
            // Only faultcode and faultstring are kept here, while ksoap2's SoapFault also carries
            // faultactor and the fault's detail element.
            bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
        } else {
            bodyIn = read(first);
        }
    }

    private static Object read(Element element) {
        List<Element> children = elements(element);
        if (children.isEmpty() && element.getAttributeNS(XSI, "type").isEmpty() && !element.getTextContent().isEmpty()) {
            return new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        }
        // Text with an xsi:type always comes back as a String here, whatever the type. ksoap2
        // gives an Integer, Long or Boolean for xsd:int, xsd:long and xsd:boolean.
        if (children.isEmpty() && !element.getTextContent().isEmpty()) {
            return element.getTextContent();
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child : children) {
            object.addProperty(child.getLocalName(), read(child));
        }
        return object;
    }

    private static String childText(Element element, String name) {
        for (Element child : elements(element)) {
            if (name.equals(child.getLocalName())) return child.getTextContent();
        }
        return null;
    }

    private static List<Element> elements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) list.add((Element) node);
        }
        return list;
    }
}
