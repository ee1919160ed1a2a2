/*
 * Handles uploaded definition files as gateway resources, following the CSV handler's flow but for
 * binary content. Config maps are read under the Definition* keys, which include an explicit
 * content type. A web upload must declare octet-stream, carry Base64 contents whose decoded bytes
 * match the supplied MD5 sum, and have a file extension of zip, csv, xls, xlsx or ini. The decoded
 * bytes are then stored under a content type derived from that extension and the resource is
 * validated; any other outcome deletes the new resource. All add handling runs one second later on
 * a scheduler owned by the handler.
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

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

public abstract class EfmDefinitionResourceHandler<R> extends EfmConfigFileResourceHandler<R> {
    /**
     * Runs the delayed add callbacks. Because of the policy set in the constructor, cancelled
     * tasks leave its queue immediately.
     */
    private ScheduledExecutorService scheduler;

    protected EfmDefinitionResourceHandler(GatewayContext gatewayContext, ResourceTypeMeta<R> meta) {
        super(gatewayContext, meta);
        ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = ThreadUtils.getScheduledThreadPoolExecutor(1);
        scheduledThreadPoolExecutor.setRemoveOnCancelPolicy(true);
        this.scheduler = scheduledThreadPoolExecutor;
    }

    /**
     * A resource that arrives already decoded is only validated, one second later. Any exception
     * thrown there stays in the scheduled task's future and never reaches the caller.
     */
    protected void onResourceAdded(DecodedResource<R> newResource) {
        scheduler.schedule(
                () -> {
                    EfmConfigurationFileStatus status = validateAndUpdateStatus(newResource);
                    logger.info("New '{}' resource was added (source=RPC, status={})", newResource.name(), status);
                }, 1, TimeUnit.SECONDS);
    }

    protected void onResourceAdded(EfmConfigFileResourceProperties resourceProperties) {
        scheduler.schedule(
                () -> {
                    boolean deleteNewResource = false;
                    Gson gson = new Gson();
                    String jsonFileInfo = gson.toJson(resourceProperties.getData());
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonNode;
                    try {
                        jsonNode = mapper.readTree(jsonFileInfo);
                        // A payload without a data field yields null here. The
                        // NullPointerException on the next line is caught below, and the resource
                        // is deleted.
                        JsonNode jsonDataNode = jsonNode.get("data");
                        // Each lookup searches the whole data subtree for fields of that name and
                        // uses only the first hit, so all three must appear somewhere under data.
                        List<String> lContentType = jsonDataNode.findValuesAsText("contentType");
                        List<String> lFileContents = jsonDataNode.findValuesAsText("contents");
                        List<String> lMd5Sum = jsonDataNode.findValuesAsText("md5");
                        if (!lContentType.isEmpty() && !lFileContents.isEmpty() && !lMd5Sum.isEmpty()) {
                            ContentType contentType = ContentType.getIntsance(lContentType.get(0));
                            // The submitted type must be octet-stream even for zip, csv or Excel
                            // files; the stored type is chosen later from the file name.
                            if (null != contentType && contentType == ContentType.OCTET_STREAM) {
                                // The contents arrive as Base64 text, and the MD5 is computed over
                                // the decoded bytes, so the supplied sum must be of the raw file,
                                // not of its encoded form.
                                byte[] fileContent = Base64.decodeBase64(lFileContents.get(0));
                                String calculatedMd5Sum = FileValidationUtils.calculateMd5Sum(fileContent);
                                if (null != calculatedMd5Sum && calculatedMd5Sum.equals(lMd5Sum.get(0))) {
                                    // The stored content type comes from the file extension; only .ini stays octet-stream
                                    String fileExtension = resourceProperties.getFileName().substring(resourceProperties.getFileName().lastIndexOf('.') + 1).toLowerCase();
                                    // fileExtension is everything after the last dot, lower-cased.
                                    // With no dot, lastIndexOf gives -1 and the whole name is
                                    // used. For example, "Model.XLSX" gives "xlsx" and "defs.ini"
                                    // gives "ini". A null file name throws there and ends in a
                                    // delete.
                                    ContentType type;
                                    // Both "xls" and "xlsx" map to the Excel type, while any
                                    // unlisted extension, including "ini" and "txt", falls to
                                    // octet-stream.
                                    switch (fileExtension) {
                                        case "zip":
                                            type = ContentType.ZIP;
                                            break;
                                        case "csv":
                                            type = ContentType.CSV;
                                            break;
                                        case "xls":
                                        case "xlsx":
                                            type = ContentType.VND_MS_EXCEL;
                                            break;
                                        default:
                                            type = ContentType.OCTET_STREAM;
                                    }
                                    ContentType realContentType = type;
                                    // Octet-stream at this point means the extension was not
                                    // recognised, and it is accepted only for "ini". So "defs.ini"
                                    // is stored as octet-stream, while "notes.txt" is rejected and
                                    // deleted even though its MD5 matched.
                                    if (ContentType.OCTET_STREAM == realContentType && !"ini".equals(fileExtension)) {
                                        logger.error("Failed to update the '{}' resource. " +
                                                        "Invalid content type. Unsupported file extension {}",
                                                resourceProperties.getResourceName(),
                                                resourceProperties.getFileName());
                                        deleteNewResource = true;
                                    } else {
                                        // Stores the decoded bytes, not the Base64 text, under the
                                        // type derived from the extension rather than the
                                        // submitted one. The resource is then looked up again so
                                        // validation sees what was stored.
                                        updateResource(resourceProperties.getResourceName(), resourceProperties.getFileName(),
                                                fileContent, realContentType);
                                        Optional<DecodedResource<R>> optional = findResource(resourceProperties.getResourceName());
                                        if (optional.isPresent()) {
                                            DecodedResource<R> decodedResource = optional.get();
                                            EfmConfigurationFileStatus status = validateAndUpdateStatus(decodedResource);
                                            logger.info("New '{}' resource was added (source=Web, status={})",
                                                    decodedResource.name(), status);
                                        }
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

                    // Reached from every rejection branch and from any exception, including
                    // failures inside updateResource or validation. A delete that fails is only
                    // logged.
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
     * Reads the Name, DefinitionFile, DefinitionFileContent and DefinitionFileContentType keys;
     * other keys are ignored, and a missing one leaves its value null, including the content type.
     * A non-string value throws ClassCastException.
     */
    @Override
    protected EfmConfigFileResourceProperties getEfmConfigFileResourceProperties(Map<String, Object> config) {
        String resourceName = null;
        String definitionFileName = null;
        byte[] definitionFileContent = null;
        ContentType definitionFileContentType = null;
        for (Map.Entry<String, Object> entry : config.entrySet()) {
            if ("Name".equals(entry.getKey())) {
                resourceName = (String) entry.getValue();
            } else if ("DefinitionFile".equals(entry.getKey())) {
                definitionFileName = ((String) entry.getValue()).trim();
            } else if ("DefinitionFileContent".equals(entry.getKey())) {
                // The content string's bytes are kept as they are, with no Base64 decoding, unlike
                // on the web add path.
                definitionFileContent = ((String) entry.getValue()).getBytes();
            } else if ("DefinitionFileContentType".equals(entry.getKey())) {
                // The string is trimmed before the getIntsance lookup. A null value for this key
                // throws NullPointerException.
                definitionFileContentType = ContentType.getIntsance(((String) entry.getValue()).trim());
            }
        }
        return new EfmConfigFileResourceProperties(resourceName, definitionFileName, definitionFileContent, definitionFileContentType);
    }
}
