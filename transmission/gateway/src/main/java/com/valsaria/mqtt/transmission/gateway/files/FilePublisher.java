/*
 * Publishes one file as Sparkplug B data on a node or device topic, using the clients manager held
 * by the transmission settings, and reports progress and outcome through the resource's metrics
 * tag manager. run checks the primary-host connection first. publishFile() then splits the file by
 * the resource's message size and takes either a single-message path or a multipart path. Each
 * message gets a configured number of retries. After each publish the thread polls
 * lastSeqNumberAcked, which setLastSeqNumberAcked updates, until the expected sequence number
 * appears or the ack timeout passes. terminatePublishing sets a volatile flag that each wait and
 * retry loop checks, so a publish can be stopped while it runs.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.common.util.FileValidationUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.eclipse.tahu.SparkplugInvalidTypeException;
import org.eclipse.tahu.SparkplugParsingException;
import org.eclipse.tahu.message.model.MetaData;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.PropertyDataType;
import org.eclipse.tahu.message.model.PropertySet;
import org.eclipse.tahu.message.model.PropertyValue;
import org.eclipse.tahu.message.model.Topic;
import org.eclipse.tahu.util.TopicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to run on its own thread: run does one complete publish of the file, and callers then read
 * the outcome through isPublishSuccessful and getOperationStatus.
 */
public class FilePublisher implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(FilePublisher.class.getName());
    private static final String FAILED_TO_PUBLISH_MSG = "Failed to publish";
    private static final String NOT_PUBLISHING_MSG = "Not publishing";
    private static final String TRANSMISSION_CLIENT_NOT_CONNECTED_MSG = "Transmission Client is not connected to the Primary Host";
    /**
     * Used only to cut the bare file name out of an absolute path string given to the String
     * constructor.
     */
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    /**
     * Every metric this class builds declares its payload as raw bytes, whether it is a
     * single-part or a multipart metric.
     */
    private static final String CONTENT_TYPE = "application/octet-stream";

    private TransmissionSettings settings;
    private FilesResource filesResource;
    /**
     * Cached from the resource at construction; every progress, status, retry-count and file-count
     * tag written here goes through this one manager.
     */
    private FilesResource.MetricsTagManager metricsTagManager;

    // File to be published
    private String absoluteFilename;
    private String filename;
    private File fileToPublish;
    /**
     * Null unless passed to the four-argument constructor. The multipart path fills it with the
     * whole-file digest before streaming; the single-part path computes a digest from the bytes
     * when it is null.
     */
    private String md5Sum;
    /**
     * Stays null when the file is missing, when the resource does not submit attributes, or when
     * reading them fails; the metric builders check for null before adding time properties.
     */
    private BasicFileAttributes basicFileAttributes;

    /**
     * Written by terminatePublishing and read inside the publish, wait and ack loops; volatile
     * makes a change visible to the publishing thread without locking.
     */
    private volatile boolean terminatePublish;
    /**
     * True only between the start of a publishFile(topic) or publishFileMultipart call and its
     * finally block, including when an exception ends the publish.
     */
    private volatile boolean publishingInProgress;
    /**
     * Set to true in run only when the final status is SUCCESS; all constructors leave it false.
     */
    private volatile boolean publishSuccessful;
    /**
     * Set to IN_PROGRESS when a publish path starts and overwritten by run with the final status;
     * it stays null if the client was not connected when run began.
     */
    private FilePublishStatus operationStatus;
    /**
     * Highest acknowledged sequence number, written through setLastSeqNumberAcked and polled by
     * waitForAck. publishFile() resets it to 0 before each file, so acks left over from an earlier
     * file cannot satisfy the new wait.
     */
    private AtomicLong lastSeqNumberAcked;
    /**
     * Assigned at the start of run, so log lines written before then show null as the thread name.
     */
    private String threadName;

    /**
     * Shared setup for the public constructors; they still have to set the file fields themselves.
     */
    private FilePublisher(TransmissionSettings settings, FilesResource filesResource) {
        this.settings = settings;
        this.filesResource = filesResource;
        this.metricsTagManager = filesResource.getMetricsTagManager();
        lastSeqNumberAcked = new AtomicLong();
        publishSuccessful = false;
    }

    public FilePublisher(TransmissionSettings settings, FilesResource filesResource, String absoluteFilename) {
        this(settings, filesResource);
        this.absoluteFilename = absoluteFilename;
        // Strips the directory part. For "/data/in/a.bin" with "/" as separator the index is 8 and
        // filename becomes "a.bin". If there is no separator, or it sits only at index 0, the
        // whole string is kept.
        int filenameInd = absoluteFilename.lastIndexOf(FILE_SEPARATOR);
        this.filename = filenameInd > 0 ? absoluteFilename.substring(filenameInd + 1) : absoluteFilename;
        this.fileToPublish = new File(absoluteFilename);
        // A missing file only produces a log entry; the object is still built, and the failure
        // shows up later when the publish tries to read the file.
        if (this.fileToPublish.exists()) {
            if (filesResource.isSubmitBasicFileAttributes()) {
                try {
                    basicFileAttributes = Files.readAttributes(Paths.get(absoluteFilename), BasicFileAttributes.class);
                } catch (Exception e) {
                    logger.error("Failed to obtain basic file attributes for {}", absoluteFilename, e);
                }
            }
        } else {
            logger.error("{} the {} file. It doesn't exist.", FAILED_TO_PUBLISH_MSG, absoluteFilename);
        }
        this.publishSuccessful = false;
    }

    public FilePublisher(TransmissionSettings settings, FilesResource filesResource, File fileToPublish) {
        this(settings, filesResource);
        this.fileToPublish = fileToPublish;
        // The File constructor takes the name from the File itself, so no separator parsing is
        // needed here.
        this.filename = fileToPublish.getName();
        this.absoluteFilename = fileToPublish.getAbsolutePath();
        if (this.fileToPublish.exists()) {
            if (filesResource.isSubmitBasicFileAttributes()) {
                try {
                    basicFileAttributes = Files.readAttributes(Paths.get(absoluteFilename), BasicFileAttributes.class);
                } catch (Exception e) {
                    logger.error("Failed to obtain basic file attributes for {}", absoluteFilename, e);
                }
            }
        } else {
            logger.error("{} the {} file. It doesn't exist.", FAILED_TO_PUBLISH_MSG, absoluteFilename);
        }
        this.publishSuccessful = false;
    }

    public FilePublisher(TransmissionSettings settings, FilesResource filesResource, String absoluteFilename,
                         String md5Sum) {
        // Reuses the path-based constructor and keeps a precomputed digest, so the publish paths
        // do not recompute it.
        this(settings, filesResource, absoluteFilename);
        this.md5Sum = md5Sum;
        this.publishSuccessful = false;
    }

    @Override
    public void run() {
        // Names the thread from the class simple name, a hyphen and the resource name, so log
        // lines from concurrent publishers for different resources can be told apart.
        threadName = StringUtils.join(new String[]{this.getClass().getSimpleName(), "-", filesResource.getName()});
        Thread.currentThread().setName(threadName);
        logger.debug("{}: The thread has been launched to publish the {} file ...", threadName, fileToPublish);
        // Checks the connection once before anything is read. If it fails, neither publish path
        // runs and no retries are attempted.
        if (settings != null && settings.getClientsManager() != null && settings.getClientsManager().isConnectedToPrimaryHost(filesResource.getGroupID(), filesResource.getEdgeNodeID())) {
            FilePublishStatus filePublishStatus = publishFile();
            logger.debug("{}: The thread for the {} file completed with the status: {}", threadName, fileToPublish, filePublishStatus);
            operationStatus = filePublishStatus;
            if (operationStatus == FilePublishStatus.SUCCESS) {
                publishSuccessful = true;
            }
            // Sends the final status with forceInProgress true, so even a CONTINUE or IN_PROGRESS
            // result is written to the status-code tag.
            setStatusCodeTags(filePublishStatus);
        } else {
            logger.error("{}: {} the {} file. " + TRANSMISSION_CLIENT_NOT_CONNECTED_MSG + ".", threadName, NOT_PUBLISHING_MSG, fileToPublish);
            setStatusCodeTags(FilePublishStatus.TCLIENT_NOT_CONNECTED);
            // Resets progress and clears the publish-file trigger, but only when that metric
            // exists, so the tags do not show a publish that never started.
            metricsTagManager.setPercentCompleted((byte) 0);
            if (metricsTagManager.metricExists(FilePublishMetric.PUBLISH_FILE)) {
                metricsTagManager.setPublishFile(false);
            }
        }
    }

    /**
     * Default overload: always writes the status code, including for in-progress statuses.
     */
    public void setStatusCodeTags(FilePublishStatus filePublishStatus) {
        setStatusCodeTags(filePublishStatus, true);
    }

    /**
     * SUCCESS records the file as the last one published and clears the in-transit tag. CONTINUE
     * and IN_PROGRESS mark the file as in transit and, when forceInProgress is false, leave the
     * status code untouched. Every other status clears the in-transit tag. The multipart loop
     * passes false so that per-part acks do not overwrite the code.
     */
    public void setStatusCodeTags(FilePublishStatus filePublishStatus, boolean forceInProgress) {
        logger.trace("{}: Setting the {} tag to: {}", threadName, FilePublishMetric.PUBLISH_FILE_STATUS_CODE.getName(), filePublishStatus);
        boolean setStatusCode = true;
        if (FilePublishStatus.SUCCESS.equals(filePublishStatus)) {
            metricsTagManager.setLastPublishedFile(filename);
            metricsTagManager.setPublishFileInTransit("N/A");
        } else if (FilePublishStatus.CONTINUE.equals(filePublishStatus) || FilePublishStatus.IN_PROGRESS.equals(filePublishStatus)) {
            metricsTagManager.setPublishFileInTransit(filename);
            if (!forceInProgress) {
                setStatusCode = false;
            }
        } else {
            metricsTagManager.setPublishFileInTransit("N/A");
        }
        if (setStatusCode) {
            metricsTagManager.setPublishOperationStatusCode(filePublishStatus.getCode());
        }
    }

    private FilePublishStatus publishFile() {
        // The ack counter must start at 0 for each file, because waitForAck treats any larger
        // value as an ack that has already arrived.
        lastSeqNumberAcked.set(0L);
        FilePublishStatus filePublishStatus = FilePublishStatus.IN_PROGRESS;
        Topic topic = null;
        try {
            topic = formTopic();
        } catch (SparkplugParsingException e) {
            logger.error("{}: Failed to form {} topic", threadName, "spBv1.0");
            return FilePublishStatus.SPARKPLUG_PARSING_ERR;
        }
        // Ceiling division of the file length by the message size. For example, 2500 bytes with a
        // 1000-byte size gives 2, then the remainder of 500 adds one for 3 parts. The message size
        // must be positive; zero makes the long division throw ArithmeticException out of run.
        long totalNumMsgParts = fileToPublish.length() / filesResource.getMessageSize();
        if (fileToPublish.length() % filesResource.getMessageSize() > 0L) {
            totalNumMsgParts++;
        }
        // Reset the publishing metrics when starting to publish a new file
        metricsTagManager.resetMetrics(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED, FilePublishMetric.PUBLISH_FILE_PROGRESS,
                FilePublishMetric.PUBLISH_FILE_IN_TRANSIT, FilePublishMetric.PUBLISH_FILE_STATUS,
                FilePublishMetric.PUBLISH_FILE_STATUS_CODE);
        // One part goes through the single-message path. An empty file gives 0 parts and also goes
        // through that path, carrying an empty byte array.
        if (totalNumMsgParts == 1L) {
            logger.debug("{}: Publishing non-multipart file: {}", threadName, fileToPublish.getName());
            filePublishStatus = publishFile(topic);
        } else if (totalNumMsgParts > 1L) {
            logger.debug("{}: Publishing multipart file: {}", threadName, fileToPublish.getName());
            filePublishStatus = publishFileMultipart(topic, totalNumMsgParts);
        } else if (totalNumMsgParts == 0L && fileToPublish.length() == 0L) {
            logger.debug("{}: Publishing zero length file: {}", threadName, fileToPublish.getName());
            filePublishStatus = publishFile(topic);
        }
        return filePublishStatus;
    }

    public boolean isPublishingInProgress() {
        return publishingInProgress;
    }

    public void terminatePublishing() {
        terminatePublish = true;
    }

    public boolean isPublishSuccessful() {
        return publishSuccessful;
    }

    public File getFileToPublish() {
        return fileToPublish;
    }

    public FilePublishStatus getOperationStatus() {
        return operationStatus;
    }

    public TransmissionSettings getSettings() {
        return settings;
    }

    public FilesResource getFilesResource() {
        return filesResource;
    }

    public long getLastSeqNumberAcked() {
        return lastSeqNumberAcked.get();
    }

    public void setLastSeqNumberAcked(long lastSeqNumberAcked) {
        this.lastSeqNumberAcked.set(lastSeqNumberAcked);
    }

    /**
     * Reads the whole file into memory and sends it as one metric with sequence number 1, allowing
     * the configured number of retries plus one attempt in total. For example, 2 retries allow 3
     * attempts. Any exception ends the publish with PUBLISH_FAILED, and the finally block always
     * clears publishingInProgress.
     */
    private FilePublishStatus publishFile(Topic topic) {
        publishingInProgress = true;
        FilePublishStatus filePublishStatus = FilePublishStatus.IN_PROGRESS;
        operationStatus = filePublishStatus;
        setStatusCodeTags(filePublishStatus);
        try {
            metricsTagManager.setPercentCompleted((byte) 0);
            long readFileStartTime = System.nanoTime();
            // The full file content is held in memory for all retries, so the file is read only
            // once per publish.
            org.eclipse.tahu.message.model.File fileValue = new org.eclipse.tahu.message.model.File(filename, FileUtils.readFileToByteArray(fileToPublish));
            long readFileEndTime = System.nanoTime();
            long readFileTime = readFileEndTime - readFileStartTime;
            logger.debug("Time to read file {} was {} ns", fileToPublish, readFileTime);
            metricsTagManager.setRemainingRetries(filesResource.getNumberRetries());
            // One initial attempt plus the configured retries; the remaining-retries tag shows
            // only the retries, which is one less.
            int numRetries = filesResource.getNumberRetries() + 1;
            while (numRetries > 0 && !terminatePublish) {
                // Blocks for up to the ack timeout while the client is disconnected. It does not
                // say which way it ended, so the connection is checked again on the next line.
                waitForPrimaryHost(topic.getGroupId(), topic.getEdgeNodeId());
                if (settings != null && settings.getClientsManager() != null && settings.getClientsManager().isConnectedToPrimaryHost(topic.getGroupId(), topic.getEdgeNodeId())) {
                    List<Metric> fileMetrics = new ArrayList<Metric>();
                    fileMetrics.add(formMetric(fileValue));
                    filePublishStatus = settings.getClientsManager().publishFile(topic, fileMetrics, 1L, fileToPublish);
                    if (filePublishStatus == FilePublishStatus.SUCCESS) {
                        // The single message is sequence 1 of 1. An ack of 1 then maps to SUCCESS
                        // in getFilePublishStatus.
                        filePublishStatus = waitForAck(1L, 1L);
                        logger.debug("{}: The {} file publish status: {}", threadName, fileToPublish, filePublishStatus);
                        if (filePublishStatus == FilePublishStatus.SUCCESS) {
                            // A retry happened if numRetries fell below its starting value. With 2
                            // retries and numRetries at 2 on success, this logs recovery at retry
                            // #1.
                            if (numRetries < filesResource.getNumberRetries() + 1) {
                                logger.info("{}: The {} file publish status: {}. Recovered at retry #{}", threadName, fileToPublish, filePublishStatus, filesResource.getNumberRetries() + 1 - numRetries);
                            }
                            numRetries = 0;
                        } else if (filePublishStatus == FilePublishStatus.REQUEST_TOUT) {
                            --numRetries;
                            metricsTagManager.setRemainingRetries(numRetries);
                            logger.error("{}: {} the {} file. Status: {}. Retries left: {}", threadName,
                                    FAILED_TO_PUBLISH_MSG, filename, filePublishStatus, numRetries);
                        } else {
                            logger.error("{}: {} the {} file. Status: {}.", threadName, FAILED_TO_PUBLISH_MSG, filename, filePublishStatus);
                            numRetries = 0;
                            metricsTagManager.setRemainingRetries(numRetries);
                        }
                    } else {
                        logger.error("{}: TransmissionClient failed to publish the {} file. Connected to Primary Host? {}", threadName, filename, settings.getClientsManager().isConnectedToPrimaryHost(topic.getGroupId(), topic.getEdgeNodeId()));
                        --numRetries;
                        metricsTagManager.setRemainingRetries(numRetries);
                        // A failed send waits one ack timeout before the next attempt, but not
                        // after the last attempt.
                        if (numRetries > 0) {
                            sleep(filesResource.getMessageAckTimeout() * 1000L);
                        }
                    }
                    setStatusCodeTags(filePublishStatus);
                } else {
                    // Reached after waitForPrimaryHost has timed out without a connection; that
                    // wait counts as one used attempt.
                    --numRetries;
                    filePublishStatus = FilePublishStatus.TCLIENT_NOT_CONNECTED;
                    metricsTagManager.setRemainingRetries(numRetries);
                    setStatusCodeTags(filePublishStatus);
                    logger.warn("{}: {} the {} file. Status: {}. Retries left: {}", threadName, NOT_PUBLISHING_MSG,
                            filename, filePublishStatus, numRetries);
                }
            }
            if (filePublishStatus == FilePublishStatus.SUCCESS) {
                // Only a successful single publish sets progress to 100 and adds one to the
                // published-file count; any other end resets progress to 0.
                metricsTagManager.setPercentCompleted((byte) 100);
                metricsTagManager.setPublishFileCount(metricsTagManager.getPublishFileCount() + 1L);
            } else {
                metricsTagManager.setPercentCompleted((byte) 0);
            }
            if (metricsTagManager.metricExists(FilePublishMetric.PUBLISH_FILE)) {
                metricsTagManager.setPublishFile(false);
            }
        } catch (Exception e) {
            logger.error("{}: Error publishing the {} file.", threadName, absoluteFilename, e);
            filePublishStatus = FilePublishStatus.PUBLISH_FAILED;
        } finally {
            publishingInProgress = false;
        }
        return filePublishStatus;
    }

    /**
     * Streams the file in message-size chunks, retrying each chunk separately. Parts are paced by
     * the resource's pacing period. The first message carries a header metric with sequence 0 and
     * the first chunk as sequence 1; later chunks use sequence numbers 2, 3 and so on. Setting
     * bytesLeft to 0 is how the inner loop stops the whole transfer on a failure it will not
     * retry.
     */
    private FilePublishStatus publishFileMultipart(Topic topic, long totalNumMsgParts) {
        publishingInProgress = true;
        FilePublishStatus filePublishStatus = FilePublishStatus.IN_PROGRESS;
        setStatusCodeTags(filePublishStatus);
        operationStatus = filePublishStatus;
        // The whole-file digest must exist before the first message, because the sequence-0 header
        // metric carries it.
        if (md5Sum == null) {
            md5Sum = FileValidationUtils.calculateMd5Sum(absoluteFilename);
        }
        try {
            try (FileInputStream fis = new FileInputStream(fileToPublish);) {
                long bytesLeft = fileToPublish.length();
                byte percentCpmplete = 0;
                // The first chunk is the smaller of the file length and the message size; for 2500
                // bytes and size 1000 it is 1000.
                int bytesToRead = bytesLeft > filesResource.getMessageSize() ? filesResource.getMessageSize() : (int) bytesLeft;
                long seqNo = 0L;
                while (bytesLeft > 0L && !terminatePublish) {
                    byte[] buffer = new byte[bytesToRead];
                    int bytesRead = fis.read(buffer);
                    // A chunk is sent only when a full read filled the buffer; otherwise no
                    // message is sent for this pass of the outer loop.
                    if (bytesRead == bytesToRead) {
                        org.eclipse.tahu.message.model.File fileValue = new org.eclipse.tahu.message.model.File(filename, buffer);
                        metricsTagManager.setRemainingRetries(filesResource.getNumberRetries());
                        int numRetries = filesResource.getNumberRetries() + 1;
                        while (numRetries > 0 && !terminatePublish) {
                            waitForPrimaryHost(topic.getGroupId(), topic.getEdgeNodeId());
                            if (settings != null && settings.getClientsManager() != null && settings.getClientsManager().isConnectedToPrimaryHost(topic.getGroupId(), topic.getEdgeNodeId())) {
                                // The list holds either the header plus the first chunk when seqNo
                                // is 0, or a single chunk metric otherwise.
                                List<Metric> fileMetrics = formMetrics(fileValue, md5Sum, bytesRead, totalNumMsgParts, seqNo);
                                filePublishStatus = settings.getClientsManager().publishFile(topic, fileMetrics, seqNo, fileToPublish);
                                if (filePublishStatus == FilePublishStatus.SUCCESS) {
                                    // The first message ends with the chunk at sequence 1, so its
                                    // ack is expected as 1 rather than 0.
                                    filePublishStatus = waitForAck(seqNo > 0L ? seqNo : 1L, totalNumMsgParts);
                                    logger.debug("{}: The {} file publish status: {}, SeqNo: {}", threadName, fileToPublish, filePublishStatus, seqNo);
                                    // CONTINUE and IN_PROGRESS count as a good ack for a part that
                                    // is not the last one; SUCCESS means the ack for the final
                                    // part has arrived.
                                    if (filePublishStatus != FilePublishStatus.SUCCESS && filePublishStatus != FilePublishStatus.CONTINUE && filePublishStatus != FilePublishStatus.IN_PROGRESS) {
                                        if (filePublishStatus == FilePublishStatus.REQUEST_TOUT) {
                                            --numRetries;
                                            metricsTagManager.setRemainingRetries(numRetries);
                                            logger.error("{}: {} the {} file. Sequence Number: {}. Status: {}. Retries left: {}", threadName, FAILED_TO_PUBLISH_MSG, filename, seqNo, filePublishStatus, numRetries);
                                            // Once the last retry of a timed-out part is used,
                                            // zeroing bytesLeft ends the outer loop, and the
                                            // REQUEST_TOUT status is returned.
                                            if (numRetries == 0) {
                                                bytesLeft = 0L;
                                            }
                                        } else {
                                            logger.error("{}: {} the {} file. Sequence Number: {}. Status: {}", threadName, FAILED_TO_PUBLISH_MSG, filename, seqNo, filePublishStatus);
                                            numRetries = 0;
                                            bytesLeft = 0L;
                                            metricsTagManager.setRemainingRetries(numRetries);
                                        }
                                    } else {
                                        if (numRetries < filesResource.getNumberRetries() + 1) {
                                            logger.info("{}: The {} file publish status: {}, , SeqNo: {}. Recovered at retry #{}", threadName, fileToPublish, filePublishStatus, seqNo, filesResource.getNumberRetries() + 1 - numRetries);
                                        }
                                        // From 0 the sequence jumps to 2, because sequence 1 was
                                        // already used by the chunk sent with the header. After
                                        // that it counts up by one. A 3-part file uses sequence
                                        // numbers 0, 2 and 3, with expected acks 1, 2 and 3.
                                        seqNo = seqNo > 0L ? ++seqNo : (seqNo += 2L);
                                        bytesLeft -= bytesRead;
                                        // The next chunk shrinks to whatever is left. For a
                                        // 2500-byte file the sizes are 1000, 1000, then 500.
                                        bytesToRead = bytesLeft > filesResource.getMessageSize() ? filesResource.getMessageSize() : (int) bytesLeft;
                                        // Progress is the share of bytes already acknowledged. For
                                        // 2500 bytes it goes 40, 80, then 100 after the last part.
                                        percentCpmplete = (byte) ((fileToPublish.length() - bytesLeft) * 100L / fileToPublish.length());
                                        metricsTagManager.setPercentCompleted(percentCpmplete);
                                        // Zeroing the retry counter ends the inner loop so the
                                        // outer loop moves on to the next chunk.
                                        numRetries = 0;
                                    }
                                } else {
                                    logger.error("{}: TransmissionClient failed to publish the {} file. Sequence Number: {}. Connected to Primary Host? {}", threadName, filename, seqNo, settings.getClientsManager().isConnectedToPrimaryHost(topic.getGroupId(), topic.getEdgeNodeId()));
                                    --numRetries;
                                    metricsTagManager.setRemainingRetries(numRetries);
                                    if (numRetries > 0) {
                                        sleep(filesResource.getMessageAckTimeout() * 1000L);
                                    } else {
                                        bytesLeft = 0L;
                                    }
                                }
                                // Passing false keeps per-part CONTINUE and IN_PROGRESS results
                                // out of the status-code tag, while the in-transit tag still names
                                // the file.
                                setStatusCodeTags(filePublishStatus, false);
                            } else {
                                // Decrements first and stops the transfer when no attempts remain
                                // after a failed wait for the primary host.
                                if (--numRetries == 0) {
                                    bytesLeft = 0L;
                                }
                                filePublishStatus = FilePublishStatus.TCLIENT_NOT_CONNECTED;
                                metricsTagManager.setRemainingRetries(numRetries);
                                setStatusCodeTags(filePublishStatus);
                                logger.warn("{}: {} the {} file. Sequence Number: {}. Status: {}. Retries left: {}", threadName, NOT_PUBLISHING_MSG, filename, seqNo, filePublishStatus, numRetries);
                            }
                        }
                    }
                    // The pacing pause is skipped after the final part, so a finished transfer
                    // returns without an extra delay.
                    if (bytesLeft > 0L) {
                        sleep(filesResource.getMessagePacingPeriod());
                    }
                }
                // Termination replaces whatever the last part returned, and records whether the
                // client was still connected to the primary host at that moment.
                if (terminatePublish) {
                    filePublishStatus = settings.getClientsManager().isConnectedToPrimaryHost(topic.getGroupId(), topic.getEdgeNodeId()) ? FilePublishStatus.TERMINATED : FilePublishStatus.TERMINATED_NOT_CONNECTED_TO_PRIMARY_HOST;
                }
                if (filePublishStatus == FilePublishStatus.SUCCESS) {
                    metricsTagManager.setPublishFileCount(metricsTagManager.getPublishFileCount() + 1L);
                }
                if (metricsTagManager.metricExists(FilePublishMetric.PUBLISH_FILE)) {
                    metricsTagManager.setPublishFile(false);
                }
            }
        } catch (Exception e) {
            logger.error("{}: {} the {} file", threadName, FAILED_TO_PUBLISH_MSG, absoluteFilename, e);
            filePublishStatus = FilePublishStatus.PUBLISH_FAILED;
        } finally {
            publishingInProgress = false;
        }
        return filePublishStatus;
    }

    /**
     * Polls every 500 ms for up to the ack timeout, given in seconds, and returns early on
     * connection or termination. A missing settings object or clients manager counts as not
     * connected.
     */
    private void waitForPrimaryHost(String groupId, String edgeNodeId) {
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < filesResource.getMessageAckTimeout() * 1000L && !terminatePublish && (settings == null || settings.getClientsManager() == null || !settings.getClientsManager().isConnectedToPrimaryHost(groupId, edgeNodeId))) {
            logger.trace("{}: {}, waiting ...", threadName, TRANSMISSION_CLIENT_NOT_CONNECTED_MSG);
            sleep(500L);
        }
    }

    /**
     * Polls the acked sequence number every 500 ms for up to the ack timeout. Below the expected
     * value it keeps waiting. Equal to it, the value is mapped through getFilePublishStatus. Above
     * it, the result is a sequence error. If nothing matches in time the result stays
     * REQUEST_TOUT, and termination overrides any result with TERMINATED.
     */
    private FilePublishStatus waitForAck(long seqNo, long totalNumMsgParts) {
        FilePublishStatus filePublishStatus = FilePublishStatus.REQUEST_TOUT;
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < filesResource.getMessageAckTimeout() * 1000L
                && !terminatePublish) {
            long lastSeqNumber = getLastSeqNumberAcked();
            logger.trace("{}: waitForAck() :: lastSeqNumberAcked={}, expectedlastSeqNumber={}", threadName, lastSeqNumber, seqNo);
            if (lastSeqNumber < seqNo) {
                sleep(500L);
            } else if (lastSeqNumber == seqNo) {
                filePublishStatus = getFilePublishStatus(lastSeqNumber, totalNumMsgParts);
                break;
            } else {
                filePublishStatus = FilePublishStatus.SEQ_NUM_ERR_TRANSMISSION;
                break;
            }
        }
        if (terminatePublish) {
            filePublishStatus = FilePublishStatus.TERMINATED;
        }
        return filePublishStatus;
    }

    /**
     * Compares the acked number with the part count. For 3 parts, acks 1 and 2 give IN_PROGRESS, 3
     * gives SUCCESS, and anything above 3 is a sequence error.
     */
    private FilePublishStatus getFilePublishStatus(long lastAckedSeqNumber, long totalNumMsgParts) {
        if (lastAckedSeqNumber < totalNumMsgParts) {
            return FilePublishStatus.IN_PROGRESS;
        }
        if (lastAckedSeqNumber == totalNumMsgParts) {
            return FilePublishStatus.SUCCESS;
        }
        return FilePublishStatus.SEQ_NUM_ERR_TRANSMISSION;
    }

    /**
     * An interrupt is logged and the thread's interrupt flag is set again, so code further up the
     * stack can still see it.
     */
    private void sleep(long sleepTime) {
        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            logger.debug("{}: Failed to sleep {} milliseconds", threadName, sleepTime, e);
            Thread.currentThread().interrupt();
        }
    }

    private Topic formTopic() throws SparkplugParsingException {
        // A null, empty or blank device ID selects a node topic, "spBv1.0/<group>/NDATA/<edge>".
        // Otherwise a device topic is built, for example "spBv1.0/G1/DDATA/E1/D1" for group G1,
        // edge node E1 and device D1. A parse failure is thrown to publishFile(), which returns
        // SPARKPLUG_PARSING_ERR.
        String topicString = filesResource.getDeviceID() == null || filesResource.getDeviceID().isEmpty() ||
                filesResource.getDeviceID().isBlank() ? StringUtils.join(new String[]{"spBv1.0", "/", filesResource.getGroupID(), "/NDATA/", filesResource.getEdgeNodeID()}) : StringUtils.join(new String[]{"spBv1.0", "/", filesResource.getGroupID(), "/DDATA/", filesResource.getEdgeNodeID(), "/", filesResource.getDeviceID()});

        return TopicUtil.parseTopic(topicString);
    }

    /**
     * Builds the single-part metric. Its sequence number is 1 and its size is the full file length
     * in bytes; it is marked as not multipart. The file time attributes are added only when they
     * were enabled and read successfully.
     */
    private Metric formMetric(org.eclipse.tahu.message.model.File metricValue) throws SparkplugInvalidTypeException {
        // Define metric meta data
        MetaData meta = new MetaData.MetaDataBuilder()
                .fileName(filename)
                .seq(1L)
                .size(fileToPublish.length())
                .contentType(CONTENT_TYPE)
                .multiPart(false)
                .md5(md5Sum != null ? md5Sum : FileValidationUtils.calculateMd5Sum(metricValue.getBytes()))
                .createMetaData();
        // Define metric
        Metric metric = new Metric.MetricBuilder(filename, MetricDataType.File, metricValue).metaData(meta).createMetric();
        // Set metric properties
        metric.setProperties(formMetricProperties(true, (filesResource.isSubmitBasicFileAttributes() && basicFileAttributes != null), false));
        return metric;
    }

    /**
     * Builds the metrics for one multipart message. For seqNo above 0 it returns one chunk metric
     * with the chunk's own digest. For seqNo 0 it returns two metrics: a header with no value,
     * then the first chunk at sequence 1.
     */
    private List<Metric> formMetrics(org.eclipse.tahu.message.model.File metricValue, String fullMd5Sum, long payloadSize, long totalNumMsgParts, long seqNo) throws SparkplugInvalidTypeException {
        List<Metric> metrics = new ArrayList<Metric>();
        Metric metric;
        if (seqNo > 0L) {
            // 1. Define metric meta data
            MetaData meta = new MetaData.MetaDataBuilder()
                    .fileName(filename)
                    .seq(seqNo)
                    .size(payloadSize)
                    .contentType(CONTENT_TYPE)
                    .multiPart(true)
                    .md5(FileValidationUtils.calculateMd5Sum(metricValue.getBytes()))
                    .createMetaData();
            // 2. Define metric
            metric = new Metric.MetricBuilder(filename, MetricDataType.File, metricValue).metaData(meta).createMetric();
            // 3. Set metric properties
            metric.setProperties(formMetricProperties(true, false, false));
            // 4. Add metric to list of metrics
            metrics.add(metric);
        } else {
            // 1. Define metric meta data for the 1st part of the multi-part metric
            MetaData meta0 = new MetaData.MetaDataBuilder()
                    .fileName(filename)
                    .seq(0L)
                    .size(totalNumMsgParts)
                    .contentType(CONTENT_TYPE)
                    .multiPart(true)
                    .md5(fullMd5Sum)
                    .createMetaData();
            // 2. Define the 1st part metric
            Metric metric0 = new Metric.MetricBuilder(filename, MetricDataType.File, null).metaData(meta0).createMetric();
            // 3. Set metric properties
            metric0.setProperties(formMetricProperties(false, (filesResource.isSubmitBasicFileAttributes() && basicFileAttributes != null), true));
            // 4. Define metric meta data for the 2nd part of the multi-part metric
            MetaData meta1 = new MetaData.MetaDataBuilder()
                    .fileName(filename).seq(1L).size(payloadSize)
                    .contentType(CONTENT_TYPE)
                    .multiPart(true).md5(FileValidationUtils.calculateMd5Sum(metricValue.getBytes()))
                    .createMetaData();
            // 5. Define the 2nd part metric
            Metric metric1 = new Metric.MetricBuilder(filename, MetricDataType.File, metricValue).metaData(meta1).createMetric();
            // 6. Set metric properties
            metric1.setProperties(formMetricProperties(true, false, false));
            // 7. Add metrics to list of metrics
            metrics.add(metric0);
            metrics.add(metric1);
        }
        return metrics;
    }

    /**
     * Each flag adds one group of properties, and a call with all flags false returns an empty
     * set. Callers must pass addBasicFileAttributes as true only when basicFileAttributes is not
     * null, because its times are read here without a null check.
     */
    private PropertySet formMetricProperties(boolean addTagProperties, boolean addBasicFileAttributes, boolean addNumberRetries) throws SparkplugInvalidTypeException {
        PropertySet propertySet = new PropertySet();
        // 1. Add file tag properties
        if (addTagProperties) {
            // 1.1 filePublishingTagProvider
            propertySet.put("filePublishingTagProvider", new PropertyValue(PropertyDataType.String, filesResource.getTagProviderName()));
            // 1.2 filePublishingTagFolderPath
            propertySet.put("filePublishingTagFolderPath", new PropertyValue(PropertyDataType.String, filesResource.getTagFolderPath()));
        }
        // 2. Add file attributes
        if (addBasicFileAttributes) {
            // yyyyMMddHHmmss.SSS
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
            // 2.1 fileCreationTime
            propertySet.put("fileCreationTime", new PropertyValue(PropertyDataType.String, dateFormat.format(new Date(basicFileAttributes.creationTime().toMillis()))));
            // 2.2 fileLastAccessTime
            propertySet.put("fileLastAccessTime", new PropertyValue(PropertyDataType.String, dateFormat.format(new Date(basicFileAttributes.lastAccessTime().toMillis()))));
            // 2.3 fileLastModifiedTime
            propertySet.put("fileLastModifiedTime", new PropertyValue(PropertyDataType.String, dateFormat.format(new Date(basicFileAttributes.lastModifiedTime().toMillis()))));
        }
        // 3. Add number retries
        if (addNumberRetries) {
            // 3.1 numberRetries
            propertySet.put("numberRetries", new PropertyValue(PropertyDataType.Int32, filesResource.getNumberRetries()));
        }
        return propertySet;
    }
}
