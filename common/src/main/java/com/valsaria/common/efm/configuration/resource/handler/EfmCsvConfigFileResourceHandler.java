/*
 * Specialises the config-file handler for CSV files. It maps the CSV config keys to file
 * properties with a fixed CSV content type, and it handles each added resource on a scheduled
 * thread one second later. A resource that arrives already decoded is only validated and its
 * status logged. A web upload arrives as raw data instead: it is parsed and checked for a CSV
 * content type and a matching MD5 sum, then written through updateResource and validated. If any
 * check fails, the resource is deleted.
 */
package com.valsaria.common.efm.configuration.resource.handler;

import com.valsaria.common.efm.EfmConfigurationFileStatus;
import com.valsaria.common.efm.protocol.model.ContentType;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.util.FileValidationUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.inductiveautomation.ignition.common.gson.Gson;
import com.inductiveautomation.ignition.gateway.config.DecodedResource;
import com.inductiveautomation.ignition.gateway.config.ResourceTypeMeta;
import com.inductiveautomation.ignition.gateway.model.GatewayContext;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class EfmCsvConfigFileResourceHandler<R> extends EfmConfigFileResourceHandler<R> {
    /**
     * Runs the delayed add callbacks. The remove-on-cancel policy set in the constructor makes a
     * cancelled task leave the executor's queue at once instead of staying there until its delay
     * expires.
     */
    private ScheduledExecutorService scheduler;

    protected EfmCsvConfigFileResourceHandler(GatewayContext gatewayContext, ResourceTypeMeta<R> meta) {
        super(gatewayContext, meta);
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = ThreadUtils.getScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        this.scheduler = scheduledThreadPoolExecutor;
    }

    /**
     * Returns immediately; the work runs one second later on the scheduler thread. Any exception
     * from validateAndUpdateStatus is kept in the scheduled task's future and never reaches the
     * caller.
     */
    protected void onResourceAdded(DecodedResource<R> newResource) {
        scheduler.schedule(
                () -> {
                    EfmConfigurationFileStatus status = validateAndUpdateStatus(newResource);
                    logger.info("New '{}' resource was added (source=RPC, status={})", newResource.name(), status);
                }, 1, TimeUnit.SECONDS
        );
    }

    protected void onResourceAdded(EfmConfigFileResourceProperties resourceProperties) {
        scheduler.schedule(
                () -> {
                    boolean deleteNewResource = false;
                    Gson gson = new Gson();
                    // Gson turns the data object into JSON, and Jackson reads it back as a tree so
                    // nested fields can be searched by name.
                    String jsonFileInfo = gson.toJson(resourceProperties.getData());
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode;
                    try {
                        jsonNode = mapper.readTree(jsonFileInfo);
                        // If the payload has no data field, this is null and the next line throws;
                        // the catch below turns that into a delete.
                        JsonNode jsonDataNode = jsonNode.get("data");
                        // findValuesAsText collects every field with that name at any depth under
                        // data, and only the first match of each is used. For example, a payload
                        // whose data has contentType and contents but no md5 leaves lMd5Sum empty,
                        // so it takes the missing-info branch and the resource is deleted.
                        List<String> lContentType = jsonDataNode.findValuesAsText("contentType");
                        List<String> lFileContents = jsonDataNode.findValuesAsText("contents");
                        List<String> lMd5Sum = jsonDataNode.findValuesAsText("md5");
                        if (!lContentType.isEmpty() && !lFileContents.isEmpty() && !lMd5Sum.isEmpty()) {
                            ContentType contentType = ContentType.getIntsance(lContentType.get(0));
                            if (null != contentType && contentType == ContentType.CSV) {
                                // The hash is taken over the contents text encoded with the
                                // platform default charset. It is compared to the supplied md5 by
                                // exact string equality, so a checksum that differs only in letter
                                // case is rejected.
                                String calculatedMd5Sum = FileValidationUtils.calculateMd5Sum(lFileContents.get(0).getBytes());
                                if (null != calculatedMd5Sum && calculatedMd5Sum.equals(lMd5Sum.get(0))) {
                                    // The bytes are written first, and the resource is then looked
                                    // up again so validation sees the stored version. If the
                                    // lookup finds nothing, no validation or log happens.
                                    updateResource(resourceProperties.getResourceName(), resourceProperties.getFileName(),
                                            lFileContents.get(0).getBytes(), contentType);

                                    Optional<DecodedResource<R>> optional = findResource(resourceProperties.getResourceName());
                                    if (optional.isPresent()) {
                                        DecodedResource<R> decodedResource = optional.get();
                                        EfmConfigurationFileStatus status = validateAndUpdateStatus(decodedResource);
                                        logger.info("New '{}' resource was added (source=Web, status={})", decodedResource.name(), status);
                                    }
                                } else {
                                    logger.error("Failed to update the '{}' resource. " +
                                                    "Calculated md5 sum: {} doesn't match supplied one: {}",
                                            resourceProperties.getResourceName(),
                                            calculatedMd5Sum,
                                            lMd5Sum.get(0));
                                    deleteNewResource = true;
                                }
                            } else {
                                logger.error("Failed to update the '{}' resource. Invalid content type: {}",
                                        resourceProperties.getResourceName(),
                                        lContentType.get(0));
                                deleteNewResource = true;
                            }
                        } else {
                            logger.error("Failed to update the '{}' resource. " +
                                            "Either ContentType, File Contents, and/or MD5 sum info isn't submitted.",
                                    resourceProperties.getResourceName());
                            deleteNewResource = true;
                        }
                    } catch (Exception e) {
                        logger.error("Failed to update the '{}' resource. Resource will be deleted.",
                                resourceProperties.getResourceName(),
                                e);
                        deleteNewResource = true;
                    }

                    // Every rejection branch and any exception above lead here. A failed delete is
                    // only logged, and the resource stays in place.
                    if (deleteNewResource) {
                        try {
                            logger.warn("Deleting invalid '{}' resource", resourceProperties.getResourceName());
                            deleteResource(resourceProperties.getResourceName());
                        } catch (Exception e) {
                            logger.error("Failed to delete invalid '{}' resource", resourceProperties.getResourceName(), e);
                        }
                    }
                }, 1, TimeUnit.SECONDS
        );

    }

    /**
     * Reads only the Name, CsvFile and CsvFileContent keys; other keys are ignored and absent ones
     * stay null. Values are cast to String, so a non-string value throws ClassCastException, and a
     * null CsvFile or CsvFileContent throws NullPointerException. For example, Name=m1, CsvFile="
     * map.csv " and CsvFileContent="a,b" give resource m1, file "map.csv", the bytes of "a,b" and
     * type CSV.
     */
    @Override
    protected EfmConfigFileResourceProperties getEfmConfigFileResourceProperties(Map<String, Object> config) {
        String resourceName = null;
        String csvFileName = null;
        byte[] csvFileContent = null;

        for (Map.Entry<String, Object> entry : config.entrySet()) {
            if ("Name".equals(entry.getKey())) {
                resourceName = (String) entry.getValue();
            } else if ("CsvFile".equals(entry.getKey())) {
                csvFileName = ((String) entry.getValue()).trim();
            } else if ("CsvFileContent".equals(entry.getKey())) {
                csvFileContent = ((String) entry.getValue()).getBytes();
            }
        }
        // The content type is CSV whatever the map holds.
        return new EfmConfigFileResourceProperties(resourceName, csvFileName, csvFileContent, ContentType.CSV);
    }

    /**
     * Subclasses resolve a resource name to a File.
     */
    public abstract File getResourceFile(String resourceName);
}
