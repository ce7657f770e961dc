package com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser;

/**
 * Interface exposing abstraction layer
 * to the Scratch File versions.
 *
 */
public interface ICubeScratchFileParser {
    /* File extension of the IOC file into the scratch file */
    public static final String IOC_FILE_EXTENSION = ".ioc" ;



    /**
     * Get the workspace path from the Scratch file
     * @return The workspace path (as a file system path)
     */

    public String getWorkspacePath();

    /**
     * Get the project name of the project for which the Scratch file
     * was initially generated at import.
     * @return The project name of the project
     */
    public String getRootProjectName();


    /**
     * Get the ioc file name of project for which the Scratch file
     * was initially generated at import.
     * @return The ioc file name
     */
    public String getIocFileName();

}
