package com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Scratch File Base Parser: the parsed XML document
 *
 */
public class CubeScratchFileBaseParser {

    protected XPath xpath;

    protected Document root;

    /**
     * Constructor.
     * @param cubeScratchFile  the cube scratch file to be parsed.
     * @throws SAXParseException when the file is not well-formed XML
     * @throws FileNotFoundException when the file is missing or cannot be read
     */
    public CubeScratchFileBaseParser(File cubeScratchFile) throws SAXParseException, FileNotFoundException {
        try {
            this.root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(cubeScratchFile);
        } catch (SAXParseException | FileNotFoundException e) {
            throw e;
        } catch (SAXException e) {
            throw new SAXParseException(e.getMessage(), null, e);
        } catch (IOException | ParserConfigurationException e) {
            throw (FileNotFoundException) new FileNotFoundException(cubeScratchFile.getPath()).initCause(e);
        }
        this.xpath = XPathFactory.newInstance().newXPath();
    }
}
