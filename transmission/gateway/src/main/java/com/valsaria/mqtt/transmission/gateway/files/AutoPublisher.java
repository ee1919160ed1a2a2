/*
 * Publishes each file in a source folder that has a matching ".md5" sidecar, one file at a time,
 * and deletes the file and its sidecar once it is published successfully. A background parser
 * thread lists the sidecars, checks each data file against its expected checksum and appends the
 * matches to a shared concurrent queue, while run() works through the queue from its head. For the
 * head entry, run() builds a FilePublisher and hands it to the FilePublishTaskManager singleton
 * under the resource's name. It then polls that task's descriptor about once a second until
 * publishing ends. Failed files are checked again and queued at the tail until the resource's
 * retry limit is reached; losing the primary host connection or calling terminateAutoPublishing()
 * ends the loop.
 */
package com.valsaria.mqtt.transmission.gateway.files;

import com.valsaria.common.util.StringUtils;
import com.valsaria.common.util.ThreadUtils;
import com.valsaria.mqtt.common.model.FilePublishMetric;
import com.valsaria.mqtt.common.model.FilePublishStatus;
import com.valsaria.mqtt.common.util.FileValidationUtils;
import com.valsaria.mqtt.transmission.gateway.TransmissionSettings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoPublisher implements Runnable {

	private static Logger logger = LoggerFactory.getLogger(AutoPublisher.class.getName());

	/**
	 * Marks checksum sidecar files; the data file's name is the sidecar's name with this suffix
	 * removed, so "a.bin.md5" pairs with "a.bin".
	 */
	private static final String MDS_SUM_FILE_EXT = ".md5";

	private TransmissionSettings settings;

	private FilesResource filesResource;

	private FilesResource.MetricsTagManager metricsTagManager;

	private File sourceFolder;

	/**
	 * Set by terminateAutoPublishing() from another thread; being volatile, it is seen by the
	 * run() loop on its next check.
	 */
	private volatile boolean terminateAutoPublish;

	/**
	 * Read by the parser before each sidecar; run() clears it before starting the parser and sets
	 * it when its loop ends, so a parser that is still listing stops early.
	 */
	private volatile boolean terminateFolderParser;

	/**
	 * Captured when run() starts, so getThreadId() returns 0 until the first run.
	 */
	private long threadId;

	private String threadName;

	private AutoPublishFolderParser autoPublishFolderParser;

	private ThreadPoolExecutor autoPublishFolderParserExecutor;

	private Future<?> autoPublishFolderParserFuture;

	/**
	 * Shared between threads: the parser appends and run() reads. The head is the file currently
	 * being published, and it is removed only after its outcome has been handled.
	 */
	private ConcurrentLinkedQueue<FileToPublish> filesToPublish;

	/**
	 * Shared setup for both public constructors; each AutoPublisher creates its own single-thread
	 * executor for the parser, named after the resource.
	 */
	private AutoPublisher(TransmissionSettings settings, FilesResource filesResource) {
		this.settings = settings;
		this.filesResource = filesResource;
		this.autoPublishFolderParserExecutor = 
				ThreadUtils.getNamedSingleThreadExecutor(StringUtils.join(new String[] {"AutoPublishFolderParser", "-", filesResource.getName()}), 5L);
		this.metricsTagManager = filesResource.getMetricsTagManager();
		filesToPublish = new ConcurrentLinkedQueue<FileToPublish>();
	}
	
	public AutoPublisher(TransmissionSettings settings, FilesResource filesResource, String sourceFolderName) {
		this(settings, filesResource);
		this.sourceFolder = new File(sourceFolderName);
		autoPublishFolderParser = new AutoPublishFolderParser(this.sourceFolder);
	}
	
	public AutoPublisher(TransmissionSettings settings, FilesResource filesResource, File sourceFolder) {
		this(settings, filesResource);
		this.sourceFolder = sourceFolder;
		autoPublishFolderParser = new AutoPublishFolderParser(this.sourceFolder);
	}

	@Override
	public void run() {
		threadId = Thread.currentThread().getId();
		threadName = Thread.currentThread().getName();
		logger.trace("{}: Entering the run() method (threadId={})..", threadName, threadId);
		if (sourceFolder.exists() && sourceFolder.isDirectory()) {
			metricsTagManager.resetMetrics(FilePublishMetric.LAST_SEQ_NUM_PUBLISHED, 
					FilePublishMetric.PUBLISH_FILE_PROGRESS, 
					FilePublishMetric.PUBLISH_FILE_IN_TRANSIT);
			metricsTagManager.setNumberOfFilesToAutoPublish(0);
			// Cleared again on each pass, so a flag left set when the previous pass ended does not
			// stop the newly submitted parser.
			terminateFolderParser = false;
			// Start the autoPublishFolderParser - this will parse the source folder and queue files to be published
			autoPublishFolderParserFuture = autoPublishFolderParserExecutor.submit(autoPublishFolderParser);
			// Does any file publishing needs to be done ...
			FilePublishTaskManager filePublishTaskManager = FilePublishTaskManager.getInstance();
			// Picks up a task already registered under this resource name, so a publish left
			// running earlier is waited on and its result handled before any new file is launched.
			FilePublisherTaskDescriptor filePublisherTask = filePublishTaskManager.getTaskDescriptor(filesResource.getName());
			// Clear the list of the files to be auto-published
			filesToPublish.clear();
			// Holds the last size reported to the metrics, so the metric is updated only when the
			// queue size changes.
			int numFilesToAutoPublish = filesToPublish.size();
			boolean stopPublishing = false;
			// An empty queue alone does not end the pass while the parser is still running; the
			// loop exits once both are finished, or on termination, or once stopPublishing is set.
			while ((!filesToPublish.isEmpty() || (!autoPublishFolderParserFuture.isDone())) && !terminateAutoPublish && !stopPublishing) {
				if (numFilesToAutoPublish != filesToPublish.size()) {
					// The numberOfFilesToAutoPublish needs to be updated
					metricsTagManager.setNumberOfFilesToAutoPublish(filesToPublish.size());
					numFilesToAutoPublish = filesToPublish.size();
				}
				if (filePublisherTask != null) {
					// While the publisher is busy, the loop waits 1 s and skips launching;
					// continue goes back to the loop condition, so termination is still noticed.
					if (filePublisherTask.getFilePublisher().isPublishingInProgress()) {
						logger.trace("{}: Publishing of the {} file is in progress ...", 
								threadName,	filePublisherTask.getFilePublisher().getFileToPublish());
						sleep(1000);
						continue;
					} else {
						logger.debug("{}: Publishing of the {} has been completed with the status: {}",
								threadName,
								filePublisherTask.getFilePublisher().getFileToPublish(), 
								filePublisherTask.getFilePublisher().getOperationStatus());
						// On success the data file and its sidecar are deleted; a failed delete is
						// only logged, and the head entry is dropped in either case.
						if (FilePublishStatus.SUCCESS == filePublisherTask.getFilePublisher().getOperationStatus()) {
							File fileToRemove = filePublisherTask.getFilePublisher().getFileToPublish();
							try {
								FileUtils.forceDelete(fileToRemove);
								logger.debug("{}: The {} file has been removed from the {} folder.", 
										threadName,
										fileToRemove, sourceFolder);
							} catch (Exception e) {
								logger.warn("{}: The {} file has failed to be removed from the {} folder.",
										threadName,
										fileToRemove, sourceFolder, e);
							}
							File md5SumFile =
									new File(StringUtils.join(new String[] {fileToRemove.getAbsolutePath(), MDS_SUM_FILE_EXT}));
							try {
								FileUtils.forceDelete(md5SumFile);
								logger.debug("{}: The {} file has been removed from the {} folder.",
										threadName, 
										md5SumFile,
										sourceFolder);
							} catch (Exception e) {
								logger.warn("{}: The {} file has failed to be removed from the {} folder.",
										threadName,
										md5SumFile, sourceFolder, e);
							}
							// Removes the head, which is the entry that was peeked and launched.
							filesToPublish.poll();
						} else {
							logger.debug("{}: The FilePublisher task for the {} file terminated with the status: {}.",
									threadName,
									filePublisherTask.getFilePublisher().getFileToPublish(), 
									filePublisherTask.getFilePublisher().getOperationStatus());
							// Failure path: the head is removed and its retry count is compared
							// with the limit. With getNumberRetries() = 3, entries with counts 0,
							// 1 and 2 are queued again with count + 1, and an entry with count 3
							// is dropped, so a file is tried at most four times.
							FileToPublish fileToRetry = filesToPublish.poll();
							int retryCount = fileToRetry.getRetryCount();
							if (retryCount < filesResource.getNumberRetries()) {
								File file = new File(fileToRetry.getFilename());
								File md5SumFile =
										new File(StringUtils.join(new String[] {fileToRetry.getFilename(), MDS_SUM_FILE_EXT}));
								// The retry goes through full validation again, so a file whose
								// checksum no longer matches its sidecar is not queued again.
								if (file.exists() && md5SumFile.exists()) {
									autoPublishFolderParser.validateAndEnqueue(file.getAbsolutePath(), md5SumFile, retryCount + 1);									
								} else {
									logger.warn("{}: The file {} cannot be retried - the file or the md5sum file has been removed", 
											threadName, fileToRetry.getFilename());
								}
							} else {
								logger.error("{}: Failed to send the file {} - bailing", threadName, fileToRetry.getFilename());
							}
						}
						// The outcome has been handled by now, so the task is deregistered and the
						// local reference cleared, which lets the code below launch the next head.
						// Passing the publisher's own final status, such as SUCCESS, leaves its
						// status tags untouched.
						filePublishTaskManager.cancelTask(filesResource.getName(), 
								filePublisherTask.getFilePublisher().getOperationStatus());
						filePublisherTask = null;
					}
				}
				if (!filesToPublish.isEmpty() && !terminateAutoPublish) {
					// peek, not poll: the entry stays at the head until its publish outcome has
					// been handled above.
					FileToPublish fileToPublish = filesToPublish.peek();
					if (Files.exists(Paths.get(fileToPublish.getFilename()), LinkOption.NOFOLLOW_LINKS)) {
						//Only publish the file if it exists
						logger.debug("{}: Launching the {} task to publish the {} file.", 
								threadName, filesResource.getName(), fileToPublish);
						FilePublisher filePublisher = new FilePublisher(settings, filesResource, fileToPublish.getFilename(),
								fileToPublish.getCalculatedMd5Sum());
						// A new publish starts only while the client is connected to the primary
						// host for this resource's group and edge node; otherwise the whole pass
						// stops and the remaining entries are left in the queue.
						if (settings != null && settings.getClientsManager() != null && 
							settings.getClientsManager().isConnectedToPrimaryHost(filesResource.getGroupID(), 
									filesResource.getEdgeNodeID())) {
							filePublishTaskManager.launchTask(filesResource.getName(), filePublisher);
							// If the manager is disabled, launchTask registers nothing, so the
							// descriptor read here is null and the next iteration tries the same
							// head again.
							sleep(1000);
							filePublisherTask = filePublishTaskManager.getTaskDescriptor(filesResource.getName());
						} else {
							logger.warn("{}: Transmission Client is not connected to the Primary Host, stopping the {} task.", 
									threadName, filesResource.getName());
							// Transmission Client is no longer conneced to the primary host, so stop auto-publishing
							stopPublishing = true;
						}
					} else {
						logger.debug("{}: The {} file no longer exists; removing it from the list of files to publish.",
								threadName, fileToPublish.getFilename());
						filesToPublish.poll();
					}
				}
			}
			// Stops a parser that may still be listing, for example after termination or a lost
			// connection, and reports how many entries were left.
			terminateFolderParser = true;			
			metricsTagManager.setNumberOfFilesToAutoPublish(filesToPublish.size());
		} else {
			logger.error("{}: The 'source folder': {} doesn't exist or isn't a directory.", threadName, sourceFolder);
		}
	}

	/**
	 * Meant to be called from another thread. It sets both flags, interrupts the parser thread
	 * through cancel(true), and cancels the current publish with TERMINATED so that its status
	 * tags get set; run() exits at its next loop check.
	 */
	public void terminateAutoPublishing() {
		this.terminateAutoPublish = true;
		this.terminateFolderParser = true;
		if (autoPublishFolderParserFuture != null && !autoPublishFolderParserFuture.isDone()) {
			autoPublishFolderParserFuture.cancel(true);
		}
		FilePublishTaskManager.getInstance().cancelTask(filesResource.getName(), FilePublishStatus.TERMINATED);
	}

	public FilesResource getFilesResource() {
		return filesResource;
	}

	public long getThreadId() {
		return threadId;
	}

	public TransmissionSettings getSettings() {
		return settings;
	}

	/**
	 * An interrupt ends the pause early and restores the thread's interrupt flag; the loop still
	 * stops only through its flags or its queue.
	 */
	private void sleep(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
			logger.debug("{}: Failed to sleep {} milliseconds", threadName, sleepTime, e);
			//Restore the interrupted status
            Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Inner class so it can fill the outer queue and read terminateFolderParser; one instance is
	 * reused for every pass.
	 */
	private class AutoPublishFolderParser implements Runnable {

		//Max time to wait for new file to be queued for publishing
		private static final long MAX_IDLE_TIME = 5L;

		private File autoPublishFolder;

		private String threadName;

		private AutoPublishFolderParser(File autoPublishFolder) {
			super();
			this.autoPublishFolder = autoPublishFolder;
		}

		@Override
		public void run() {
			threadName = Thread.currentThread().getName();
			try {
				long listFilesStartTime = System.nanoTime();
				// Only sidecars are listed, so a data file without a ".md5" companion is never
				// published; listFiles returns null if the folder cannot be read as a directory.
				File md5SumFiles[] = autoPublishFolder.listFiles((dir, name) -> (name.endsWith(MDS_SUM_FILE_EXT)));
				long listFilesEndTime = System.nanoTime();
				long listFilesTime = (listFilesEndTime - listFilesStartTime);
				logger.debug("Time to list files for {} was {} ns", autoPublishFolder.getAbsolutePath(), listFilesTime);
				if (md5SumFiles == null) {
					logger.error("{}: Auto-publish folder '{}' parser error", 
							threadName, autoPublishFolder.getAbsolutePath());
				} else {
					long validateAndEnqueueStartTime = System.nanoTime();
					for (File md5SumFile : md5SumFiles) {
						if (terminateFolderParser) {
							break;
						}
						String filename = md5SumFile.getAbsolutePath();
						// Strips the suffix, e.g. "/data/a.bin.md5" becomes "/data/a.bin"; a
						// sidecar whose data file is missing is skipped.
						filename = filename.substring(0, filename.length() - MDS_SUM_FILE_EXT.length());
						if (Files.exists(Paths.get(filename), LinkOption.NOFOLLOW_LINKS)) {
							validateAndEnqueue(filename, md5SumFile, 0);
						}
					}
					long validateAndEnqueueEndTime = System.nanoTime();
					long validateAndEnqueueTime = (validateAndEnqueueEndTime - validateAndEnqueueStartTime);
					logger.debug("Time to validate and enqueue all files in folder {} was {} ns", 
							autoPublishFolder.getAbsolutePath(), validateAndEnqueueTime);
				}
			} catch (Exception e) {
				logger.error("{}: Auto-publish folder '{}' parser error", threadName, autoPublishFolder.getAbsolutePath(), e);
			}
		}

		/**
		 * Called by the parser thread and, for retries, by run(). The expected sum is the first
		 * token of the sidecar's first line; for "abc123  a.bin", that is "abc123". It is compared
		 * with the computed sum ignoring case, and only a match is queued. A mismatch is dropped
		 * without a log line, and an unreadable sidecar is logged and dropped.
		 */
		private void validateAndEnqueue(String absoluteFilename, File md5SumFile, int retryCount) {
			String md5SumExpected = null;
			try {
				md5SumExpected = org.apache.commons.lang3.StringUtils.substringBefore(
						org.apache.commons.lang3.StringUtils.substringBefore(FileUtils.readFileToString(md5SumFile), "\n"), 
						" ").trim();
			} catch (Exception e) {
				logger.error("{}: Failed to calculate MD5 sum of the {} file", 
						threadName, md5SumFile.getName(), e);
			}
			if (md5SumExpected != null) {
				long calculateMd5StartTime = System.nanoTime();
				String calculatedMd5Sum = FileValidationUtils.calculateMd5Sum(absoluteFilename);
				long calculateMd5EndTime = System.nanoTime();
				long calculateMd5Time = (calculateMd5EndTime - calculateMd5StartTime);
				logger.debug("Time to calculate MD5 sum for file {} was {} ns", 
						absoluteFilename, calculateMd5Time);
				if (md5SumExpected.equalsIgnoreCase(calculatedMd5Sum)) {
					filesToPublish.add(new FileToPublish(absoluteFilename, calculatedMd5Sum, retryCount));
				}
			}
		}

	}

	/**
	 * Immutable queue entry; retryCount counts earlier failed attempts, and the computed checksum
	 * is passed on to FilePublisher.
	 */
	private class FileToPublish {

		private final String filename;

		private final String calculatedMd5Sum;

		private final int retryCount;

		private FileToPublish(String filename, String calculatedMd5Sum, int retryCount) {
			super();
			this.filename = filename;
			this.calculatedMd5Sum = calculatedMd5Sum;
			this.retryCount = retryCount;
		}

		private String getFilename() {
			return filename;
		}

		private String getCalculatedMd5Sum() {
			return calculatedMd5Sum;
		}

		private int getRetryCount() {
			return retryCount;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("FileToPublish [filename=");
			builder.append(filename);
			builder.append(", calculatedMd5Sum=");
			builder.append(calculatedMd5Sum);
			builder.append(", retryCount=");
			builder.append(retryCount);
			builder.append("]");
			return builder.toString();
		}

	}

}
