package com.obbebex.ite.reqif.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.rmf.reqif10.ReqIF;
import org.eclipse.rmf.reqif10.serialization.ReqIF10ResourceFactoryImpl;
import org.eclipse.rmf.serialization.XMLPersistenceMappingResourceImpl;
import org.eclipse.rmf.serialization.XMLPersistenceMappingResourceSetImpl;

/**
 * Utility class to load or save ReqIF objects from or to file.
 */
public class LoadUtil
{

    /** The Constant DEFAULT_CONNECT_TIMEOUT. */
    private static final String DEFAULT_CONNECT_TIMEOUT = "sun.net.client.defaultConnectTimeout";

    /** The Constant DEFAULT_READ_TIMEOUT. */
    private static final String DEFAULT_READ_TIMEOUT = "sun.net.client.defaultReadTimeout";

    /**
     * Load the {@link ReqIF} model object from a file
     * 
     * @param file the file
     * @return the req if
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static ReqIF loadReqIFFile(File file) throws IOException
    {
        return loadReqIFFile(file, false, getXMLPersistenceMappingResourceSet(file));
    }

    /**
     * Save the {@link ReqIF} to a file
     * 
     * @param file the file
     * @param reqIF the re QI f
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void saveReqIFFile(File file, ReqIF reqIF) throws IOException
    {
        saveFile(reqIF, file, false, getXMLPersistenceMappingResourceSet(file));
    }

    /**
     * Gets the XML persistence mapping resource set.
     * 
     * @param file the file
     * @return the XML persistence mapping resource set
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected static XMLPersistenceMappingResourceSetImpl getXMLPersistenceMappingResourceSet(final File file) throws IOException
    {
        String extension = getExtension(file);
        // Only .reqif, .xml and .rif are accepted, compared without regard to case. The factory is
        // registered under the extension exactly as written, so "REQIF" is registered as-is.
        if (!(extension.equalsIgnoreCase("reqif") || extension.equalsIgnoreCase("xml") || extension.equalsIgnoreCase("rif")))
        {
            throw new IOException("Unsupported file extension: " + extension);
        }

        XMLPersistenceMappingResourceSetImpl xmlPersistenceMappingResourceSet = new XMLPersistenceMappingResourceSetImpl();
        ReqIF10ResourceFactoryImpl factory = new ReqIF10ResourceFactoryImpl();
        xmlPersistenceMappingResourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(extension, factory);
        return xmlPersistenceMappingResourceSet;
    }

    /**
     * Gets the extension.
     * 
     * @param file the file
     * @return the extension
     */
    private static String getExtension(File file)
    {
        if (file == null)
        {
            throw new IllegalArgumentException("File is null.");
        }

        String name = file.getName();
        // When there is no dot, lastIndexOf returns -1 and the whole name is returned. For
        // example, "spec" yields "spec" and is rejected.
        int dotIndex = name.lastIndexOf('.');

        return name.substring(dotIndex + 1);
    }

    /**
     * Load req if file.
     * 
     * @param file the file
     * @param validateOnLoad the validate on load
     * @param resourceSet the resource set
     * @return the req if
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected static ReqIF loadReqIFFile(final File file, final boolean validateOnLoad, final ResourceSet resourceSet) throws IOException
    {
        EObject eObject = loadFile(file, validateOnLoad, resourceSet);
        if (eObject instanceof ReqIF)
        {
            return (ReqIF) eObject;
        }
        throw new IOException("Unsupported ReqIF file: " + file.getAbsolutePath());
    }

    /**
     * Load some kind of ecore model from a file.
     * 
     * @param file the file
     * @param validateOnLoad the validate on load
     * @param resourceSet the resource set
     * @return the e object
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected static EObject loadFile(final File file, final boolean validateOnLoad, final ResourceSet resourceSet) throws IOException
    {
        if (file == null)
        {
            throw new IllegalArgumentException("File is null.");
        }

        // use default timeout of 300ms
        String oldRead = System.getProperty(DEFAULT_READ_TIMEOUT);
        String oldConnect = System.getProperty(DEFAULT_CONNECT_TIMEOUT);
        try
        {
            System.setProperty(DEFAULT_READ_TIMEOUT, "300");
            System.setProperty(DEFAULT_CONNECT_TIMEOUT, "300");

            URI emfURI = createEMFURI(file);
            Resource resource = resourceSet.createResource(emfURI);
            if (!(resource instanceof XMLPersistenceMappingResourceImpl))
            {
                throw new IOException("Unsupported ReqIF file: " + file.getAbsolutePath());
            }

            XMLPersistenceMappingResourceImpl mappingResource = (XMLPersistenceMappingResourceImpl) resource;

            if (validateOnLoad)
            {
                // The flag is only needed while initDefaultOptions builds the options, so it is
                // reset right after.
                mappingResource.enableSchemaValidation = true;
                mappingResource.initDefaultOptions();
                mappingResource.enableSchemaValidation = false;
            }

            // Returns null for an empty resource, and only the first root object is used when
            // there are several.
            mappingResource.load(null);
            EList<EObject> rootObjects = mappingResource.getContents();
            if (rootObjects.isEmpty())
            {
                return null;
            }

            return rootObjects.get(0);
        }
        finally
        {
            // The finally block restores each property exactly, clearing it when it was unset
            // before, so the global state is left as it was found even when loading fails.
            if (oldRead == null)
            {
                System.clearProperty(DEFAULT_READ_TIMEOUT);
            }
            else
            {
                System.setProperty(DEFAULT_READ_TIMEOUT, oldRead);
            }

            if (oldConnect == null)
            {
                System.clearProperty(DEFAULT_CONNECT_TIMEOUT);
            }
            else
            {
                System.setProperty(DEFAULT_CONNECT_TIMEOUT, oldConnect);
            }
        }
    }

    /**
     * Save file.
     * 
     * @param eObject the e object
     * @param file the file
     * @param validateOnLoad the validate on load
     * @param resourceSet the resource set
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected static void saveFile(final EObject eObject, final File file, final boolean validateOnLoad, final ResourceSet resourceSet) throws IOException
    {
        if (file == null)
        {
            throw new IllegalArgumentException("File is null.");
        }

        // use default timeout of 300ms
        String oldRead = System.getProperty(DEFAULT_READ_TIMEOUT);
        String oldConnect = System.getProperty(DEFAULT_CONNECT_TIMEOUT);
        try
        {
            System.setProperty(DEFAULT_READ_TIMEOUT, "300");
            System.setProperty(DEFAULT_CONNECT_TIMEOUT, "300");

            URI emfURI = createEMFURI(file);
            Resource resource = resourceSet.createResource(emfURI);
            if (!(resource instanceof XMLPersistenceMappingResourceImpl))
            {
                throw new IOException("Unsupported ReqIF file: " + file.getAbsolutePath());
            }

            XMLPersistenceMappingResourceImpl mappingResource = (XMLPersistenceMappingResourceImpl) resource;

            if (validateOnLoad)
            {
                mappingResource.enableSchemaValidation = true;
                mappingResource.initDefaultOptions();
                mappingResource.enableSchemaValidation = false;
            }

            EList<EObject> rootObjects = mappingResource.getContents();
            // The object is added to the new resource's contents. Under EMF containment, this
            // moves it out of any resource it belonged to before.
            rootObjects.add(eObject);

            // The stream is opened only after the checks above pass, so a rejected file is not
            // truncated.
            try (OutputStream outputStream = new FileOutputStream(file))
            {
                mappingResource.save(outputStream, null);
            }
        }
        finally
        {
            if (oldRead == null)
            {
                System.clearProperty(DEFAULT_READ_TIMEOUT);
            }
            else
            {
                System.setProperty(DEFAULT_READ_TIMEOUT, oldRead);
            }

            if (oldConnect == null)
            {
                System.clearProperty(DEFAULT_CONNECT_TIMEOUT);
            }
            else
            {
                System.setProperty(DEFAULT_CONNECT_TIMEOUT, oldConnect);
            }
        }
    }

    /**
     * Creates a new {@link URI} object from a {@link File}.
     * 
     * @param file the file
     * @return URI
     */
    private static URI createEMFURI(File file)
    {
        return URI.createFileURI(file.getAbsolutePath());
    }

}
