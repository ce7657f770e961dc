package com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser;

import java.io.File;
import java.io.FileNotFoundException;

import org.xml.sax.SAXParseException;

/**
 * STM32CubeMX v3 Scratch File Parser
 *
 */
public class CubeScratchFileV3Parser extends CubeScratchFileV2Parser {

    private static final String XMLKEY__SCRATCHFILE         = "ScratchFile";
    private static final String XMLKEY__WORKSPACE           = "Workspace";
    private static final String XMLKEY__WORKSPACE_PATH      = "WorkspacePath";
    private static final String XMLKEY__IOCFILENAME         = "IocFile";

    /**
     * Constructor.
     * @param cubeScratchFile  the cube scratch file to be parsed.
     * @throws SAXParseException
     * @throws FileNotFoundException
     */
    public CubeScratchFileV3Parser(File cubeScratchFile) throws SAXParseException, FileNotFoundException {
        super(cubeScratchFile);
    }

    /**
     * Get the project path of the project for which the Scratch file
     * was initially generated at import.
     * @return The project path of the project (as a file system path).
     */
    private String getProjectPath() {
        return getStringItemFromRoot(XMLKEY__WORKSPACE_PATH);
    }


    @Override
    public String getWorkspacePath() {
        String projectPath = getProjectPath();
        // Null comes only from a failed XPath evaluation and is passed on unchanged.
        if (projectPath == null) {
            return null;
        }
        File projectFile = new File(projectPath);

        // A relative stored path is resolved against the process working directory.
        return projectFile.getAbsolutePath();
    }


    @Override
    protected String getRoot() {
        // Items are read beneath ScratchFile/Workspace, so WorkspacePath resolves to
        // ScratchFile/Workspace/WorkspacePath.
        return String.join("/", XMLKEY__SCRATCHFILE, XMLKEY__WORKSPACE);
    }
    @Override
    public String getIocFileName() {
        // V3 files store the IOC file name directly, so it is not derived from the project name.
        return getStringItemFromRoot(XMLKEY__IOCFILENAME);
    }
}
