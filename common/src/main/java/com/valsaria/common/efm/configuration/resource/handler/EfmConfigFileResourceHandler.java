/*
 * Provides the shared base for gateway resource handlers that store uploaded configuration files,
 * built on the gateway's NamedResourceHandler. Subclasses supply how a config map becomes file
 * properties and how resources are created, updated, validated and read. The public map-based
 * create and update methods convert the map through getEfmConfigFileResourceProperties and then
 * call the matching abstract four-argument method. The protected name-and-resource helpers block
 * until the underlying create, modify or delete has finished, or until the waiting thread is
 * interrupted.
 */
package com.valsaria.common.efm.configuration.resource.handler;

import com.valsaria.common.efm.EfmConfigurationFileStatus;
import com.valsaria.common.efm.protocol.model.ContentType;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.NamedResourceHandler;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.util.List;
import java.util.Map;

public abstract class EfmConfigFileResourceHandler<R> extends NamedResourceHandler<R> {
    /**
     * The same context is also passed to the superclass; it is kept here so subclasses can reach
     * gateway services through getGatewayContext.
     */
    private final GatewayContext gatewayContext;

    protected EfmConfigFileResourceHandler(GatewayContext gatewayContext, ResourceTypeMeta<R> meta) {
        super(gatewayContext, meta);
        this.gatewayContext = gatewayContext;
    }

    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    /**
     * Receives the name, file name, raw bytes and content type that were already pulled out of a
     * config map; the map-based createResource below calls this.
     */
    protected abstract void createResource(String resourceName, String fileName, byte[] fileContent, ContentType contentType) throws Exception;

    protected abstract void updateResource(String resourceName, String fileName, byte[] fileContent, ContentType contentType) throws Exception;

    protected abstract void updateResource(String resourceName, EfmConfigurationFileStatus status) throws Exception;

    protected abstract EfmConfigurationFileStatus validate(DecodedResource<R> resource);

    /**
     * The subclasses call this after a resource has been added and log the status it returns.
     */
    protected abstract EfmConfigurationFileStatus validateAndUpdateStatus(DecodedResource<R> resource);

    /**
     * The CSV and definition subclasses read the name, file name and content under their own keys
     * and leave any absent key null.
     */
    protected abstract EfmConfigFileResourceProperties getEfmConfigFileResourceProperties(Map<String, Object> config);

    protected abstract List<Map<String, Object>> readResourceConigs();

    /**
     * The content type comes from the properties. For the CSV subclass it is always CSV; for the
     * definition subclass it is whatever the map's content-type key parsed to, and it may be null.
     */
    public void createResource(Map<String, Object> config) throws Exception {
        EfmConfigFileResourceProperties resourceConfig = getEfmConfigFileResourceProperties(config);
        createResource(resourceConfig.getResourceName(), resourceConfig.getFileName(),
                resourceConfig.getFileContent(), resourceConfig.getContentType());
    }

    public void updateResource(Map<String, Object> config) throws Exception {
        EfmConfigFileResourceProperties resourceConfig = getEfmConfigFileResourceProperties(config);
        updateResource(resourceConfig.getResourceName(), resourceConfig.getFileName(),
                resourceConfig.getFileContent(), resourceConfig.getContentType());
    }

    /**
     * Waits on the result of create, so the call returns only after the operation finishes. If the
     * wait is interrupted, the interrupt flag is restored and the method returns normally. Other
     * failures from get propagate as the declared Exception.
     */
    protected void createResource(String name, R resource) throws Exception {
        try {
            this.create(name, resource).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses the same blocking and interrupt handling as createResource, but calls modify.
     */
    protected void updateResource(String name, R resource) throws Exception {
        try {
            this.modify(name, resource).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The subclasses use this to remove a resource that failed checks on the web add path; it
     * blocks on delete the same way.
     */
    protected void deleteResource(String name) throws Exception {
        try {
            this.delete(name).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A mutable holder passed from getEfmConfigFileResourceProperties to the create and update
     * methods. Only resourceName is final. Fields that the chosen constructor does not set stay
     * null, and no constructor sets md5Sum, so it is null until setMd5Sum is called.
     */
    protected class EfmConfigFileResourceProperties {
        private final String resourceName;
        private String fileName;
        private byte[] fileContent;
        private ContentType contentType;
        private String md5Sum;
        private Object data;

        protected EfmConfigFileResourceProperties(String resourceName, String fileName, byte[] fileContent) {
            this.resourceName = resourceName;
            this.fileName = fileName;
            this.fileContent = fileContent;
        }

        protected EfmConfigFileResourceProperties(String resourceName, String fileName, byte[] fileContent, ContentType contentType) {
            this(resourceName, fileName, fileContent);
            this.contentType = contentType;
        }

        /**
         * Keeps the raw payload in data and leaves the file bytes and content type null. The
         * subclasses' onResourceAdded reads data back and parses the content type, contents and
         * MD5 out of it.
         */
        public EfmConfigFileResourceProperties(String resourceName, String fileName, Object data) {
            this.resourceName = resourceName;
            this.fileName = fileName;
            this.data = data;
        }

        public String getResourceName() {
            return resourceName;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        /**
         * Returns the stored array itself, so a caller's changes to it show in this holder.
         */
        public byte[] getFileContent() {
            return fileContent;
        }

        public void setFileContent(byte[] fileContent) {
            this.fileContent = fileContent;
        }

        public ContentType getContentType() {
            return contentType;
        }

        public void setContentType(ContentType contentType) {
            this.contentType = contentType;
        }

        public String getMd5Sum() {
            return md5Sum;
        }

        public void setMd5Sum(String md5Sum) {
            this.md5Sum = md5Sum;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }

}
