/*
 * Loads a flat key/value property-list XML document, from app assets or from a file, into a string
 * map and offers typed lookups on it. Both factories open a stream, fill the map through
 * mapFromKVPlistXml and close the stream in a finally block, even when parsing throws. Only direct
 * children of the top-level dict are read, and nested containers are rejected.
 */
package com.belrozo.android;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PlistDictionary {
    /**
     * Set only by the factories; every value is a string, with booleans stored as "true" or
     * "false".
     */
    private Map<String, String> map;

    private PlistDictionary() {

    }

    public static PlistDictionary mapFromAssetsFile(Context context,
                                                    String fileName) throws Exception {
        AssetManager manager = context.getAssets();

        InputStream in = manager.open(fileName);
        PlistDictionary dictionary = new PlistDictionary();
        try {
            dictionary.map = PlistDictionary.mapFromKVPlistXml(in);
        } finally {
            in.close();
        }

        return dictionary;
    }

    public static PlistDictionary mapFromFile(File file) throws Exception {
        PlistDictionary dictionary = new PlistDictionary();

        InputStream in = new FileInputStream(file);
        try {
            dictionary.map = PlistDictionary.mapFromKVPlistXml(in);
        } finally {
            in.close();
        }

        return dictionary;
    }

    public static Map mapFromKVPlistXml(InputStream in) throws Exception {
        DocumentBuilderFactory documentBuilderFactory;
        Document document;
        DocumentBuilder documentBuilder;
        XPathFactory xPathFactory;
        XPath xPath;
        String exp;
        Object result;
        NodeList list;

        documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilder = documentBuilderFactory.newDocumentBuilder();

        document = documentBuilder.parse(in);

        xPathFactory = XPathFactory.newInstance();
        xPath = xPathFactory.newXPath();

        exp = "/plist/dict/*";
        result = xPath.evaluate(exp, document, XPathConstants.NODESET);
        list = (NodeList) result;

        // The capacity is half the node count because the children come in key/value pairs.
        Map dict = new HashMap(list.getLength() / 2);

        String k = null;
        for (int i = 0; i < list.getLength(); ++i) {
            Node node = list.item(i);

            if (node.getNodeName().equals("key")) {
                k = node.getTextContent();
            } else if (node.getNodeName().equals("true")
                    || node.getNodeName().equals("false")) {
                dict.put(k, node.getNodeName());
            } else if (node.getNodeName().equals("string")
                    || node.getNodeName().equals("integer")) {
                dict.put(k, node.getTextContent());
            } else {
                throw new Exception("Unkown tag " + node.getNodeName());
            }
        }

        return dict;
    }

    public boolean getBool(String k) {
        // Returns false when the key is missing or holds anything other than "true" in any case.
        return Boolean.parseBoolean(map.get(k));
    }

    public int getInt(String k) {
        // Throws NumberFormatException when the key is missing or its text is not a decimal int.
        return Integer.parseInt(map.get(k));
    }

    public String getString(String k) {
        return map.get(k);
    }
}
