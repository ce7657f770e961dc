package com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser;

import java.io.File;
import java.io.IOException;

import org.xml.sax.SAXParseException;

/**
 * Creates the parser matching the version of a Scratch File
 *
 */
public class CubeScratchFileParserFactory {

    private static final String XMLKEY__VERSION             = "version";

    /**
     * Create the parser of a scratch file from the version attribute of its root element.
     * @param cubeScratchFile  the cube scratch file to be parsed.
     * @return The parser, or null when the version is not supported.
     * @throws SAXParseException when the file is not well-formed XML
     * @throws IOException when the file is missing or cannot be read
     */
    public static ICubeScratchFileParser createCubeScratchFileParser(File cubeScratchFile) throws SAXParseException, IOException {
        switch (new CubeScratchFileBaseParser(cubeScratchFile).root.getDocumentElement().getAttribute(XMLKEY__VERSION)) {
        case "2":
            return new CubeScratchFileV2Parser(cubeScratchFile);
        case "3":
            return new CubeScratchFileV3Parser(cubeScratchFile);
        default:
            return null;
        }
    }
}
