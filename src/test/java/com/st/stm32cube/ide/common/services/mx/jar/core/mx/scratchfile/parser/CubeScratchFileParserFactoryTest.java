/*
 * Checks that the factory picks the parser class from the root element's version attribute. It
 * also checks that each version reads the workspace, project and ioc names from its own layout.
 */
package com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CubeScratchFileParserFactoryTest {

    /**
     * Writes the content to scratch.xml in the temporary folder and hands that file to the
     * factory.
     */
    private static ICubeScratchFileParser parse(final Path dir, final String content) throws Exception {
        return CubeScratchFileParserFactory.createCubeScratchFileParser(Files.write(dir.resolve("scratch.xml"), content.getBytes()).toFile());
    }

    @Test
    void readsVersion2(@TempDir final Path dir) throws Exception {
        final ICubeScratchFileParser parser = parse(dir, "<ScratchFile version=\"2\"><WorkspacePath>ws</WorkspacePath>"
                + "<Project><ProjectName>Blinky</ProjectName></Project></ScratchFile>");
        assertEquals(CubeScratchFileV2Parser.class, parser.getClass());
        assertEquals("ws", parser.getWorkspacePath());
        assertEquals("Blinky", parser.getRootProjectName());
        // Version 2 has no ioc element, so the expected name is the project name plus .ioc.
        assertEquals("Blinky.ioc", parser.getIocFileName());
    }

    @Test
    void readsVersion3(@TempDir final Path dir) throws Exception {
        final ICubeScratchFileParser parser = parse(dir, "<ScratchFile version=\"3\"><Workspace><WorkspacePath>ws</WorkspacePath>"
                + "<IocFile>Board.ioc</IocFile><Project><ProjectName>Blinky</ProjectName></Project></Workspace></ScratchFile>");
        assertEquals(CubeScratchFileV3Parser.class, parser.getClass());
        // Version 3 returns the relative path made absolute against the working directory, while
        // version 2 returns it as stored.
        assertEquals(new File("ws").getAbsolutePath(), parser.getWorkspacePath());
        assertEquals("Blinky", parser.getRootProjectName());
        assertEquals("Board.ioc", parser.getIocFileName());
    }
}
