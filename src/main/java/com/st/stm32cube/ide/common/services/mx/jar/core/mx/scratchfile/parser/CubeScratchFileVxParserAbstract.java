package com.st.stm32cube.ide.common.services.mx.jar.core.mx.scratchfile.parser;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXParseException;

/**
 * STM32CubeMX Scratch File Abstract Parser
 *
 */
public abstract class CubeScratchFileVxParserAbstract extends CubeScratchFileBaseParser implements ICubeScratchFileParser {

    protected static final String XMLKEY__PROJECT           = "Project";
    protected static final String XMLKEY__PROJECT_NAME      = "ProjectName";

    /**
     * Constructor.
     * @param cubeScratchFile  the cube scratch file to be parsed.
     * @throws SAXParseException
     * @throws FileNotFoundException
     */
    public CubeScratchFileVxParserAbstract(File cubeScratchFile) throws SAXParseException, FileNotFoundException {
        super(cubeScratchFile);
    }


    protected String getStringItemFromRoot(String itemXPathExpressionSuffix) {
        try {
            // The item is joined below the version-specific root, e.g. "ScratchFile/Workspace" and
            // "IocFile" give "ScratchFile/Workspace/IocFile".
            String expression =  String.join("/", getRoot(), itemXPathExpressionSuffix) ;
            // A STRING result yields the text of the first matching node.
            return (String) this.xpath.evaluate(expression,this.root,XPathConstants.STRING);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        // Null means the expression could not be evaluated, so callers can tell this apart from a
        // real value.
        return null;  // Explicitly report we don't know
    }


    /**
     * Return the root XPath expression to the root node of
     * the node tree holding useful information.
     * @return The root XPath expression.
     */
    abstract protected String getRoot();

    @Override
    public String getIocFileName() {
        // The name is the project name plus ".ioc", e.g. "Foo" gives "Foo.ioc".
        return getRootProjectName()+ICubeScratchFileParser.IOC_FILE_EXTENSION;
    }
}
