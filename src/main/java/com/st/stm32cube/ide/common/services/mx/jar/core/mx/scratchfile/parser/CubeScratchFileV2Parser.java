package com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser;

import java.io.File;
import java.io.FileNotFoundException;

import org.xml.sax.SAXParseException;

/**
 * Scratch File v2 Parser
 *
 */
public class CubeScratchFileV2Parser extends CubeScratchFileVxParserAbstract {

    private static final String XMLKEY__SCRATCHFILE         = "ScratchFile";
    private static final String XMLKEY__WORKSPACE_PATH      = "WorkspacePath";

    /**
     * Constructor.
     * @param cubeScratchFile  the cube scratch file to be parsed.
     * @throws SAXParseException
     * @throws FileNotFoundException
     */
    public CubeScratchFileV2Parser(File cubeScratchFile) throws SAXParseException, FileNotFoundException {
        super(cubeScratchFile);
    }

    @Override
    public String getWorkspacePath() {
        // Returned as stored in the file.
        return getStringItemFromRoot(XMLKEY__WORKSPACE_PATH);
    }

    @Override
    public String getRootProjectName() {
        return getStringItemFromRoot(String.join("/", XMLKEY__PROJECT, XMLKEY__PROJECT_NAME));
    }

    @Override
    protected String getRoot() {
        return XMLKEY__SCRATCHFILE;
    }
}
