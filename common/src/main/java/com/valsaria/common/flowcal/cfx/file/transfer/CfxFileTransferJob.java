/*
 * Runs one scheduled CFX transfer pass over every configured meter, with parameters set by
 * CfxFileTransferJobFactory before Quartz calls execute. For each meter it locks the meter's CFX
 * file path and requires both the file and its .md5 companion. It then asks the listener whether
 * to transfer, rewrites the checksum file if it does not match, and publishes both files under a
 * timestamped name in the destination folder. A cutoff run, recognised from the job description,
 * moves the files, while a regular run copies them and leaves the originals. The listener is told
 * when the pass is over.
 */
package com.valsaria.common.flowcal.cfx.file.transfer;

import com.valsaria.common.flowcal.cfx.CfxFileLock;
import com.valsaria.common.flowcal.cfx.CfxUtil;
import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.FilePublishUtil;
import com.valsaria.mqtt.common.util.FileValidationUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfxFileTransferJob implements Job
{
    private static Logger logger = LoggerFactory.getLogger(CfxFileTransferJob.class.getName());

    private static final String DATE_FORMAT = "yyyyMMddHHmmss";
    private String sourceFolder;
    private List<String> meterIds;
    private String destinationFolder;
    private CfxFileTransferListener cfxFileTransferListener;


    /**
     * Must be called before execute. The job factory does this for every instance Quartz creates.
     */
    public void setParameters(String sourceFolder, List<String> meterIds, String destinationFolder, CfxFileTransferListener cfxFileTransferListener)
    {
        this.sourceFolder = sourceFolder;
        this.meterIds = meterIds;
        this.destinationFolder = destinationFolder;
        this.cfxFileTransferListener = cfxFileTransferListener;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // CfxFileTransfer.schedule sets the description to the job name, so only the cutoff job's
        // description ends with "_cutoff".
        boolean cutoff = context.getJobDetail().getDescription().endsWith(CfxFileTransfer.CUTOFF_SUFFIX);
        for (String meterId : meterIds)
        {
            // The path is built from the source folder plus the subpath CfxUtil.meterNameToPath
            // gives for the meter, then passed to formCfxFilePath together with the meter ID.
            String sourceFilePath = CfxUtil.formCfxFilePath(meterId, StringUtils.join(sourceFolder, File.separator, CfxUtil.meterNameToPath(meterId)));
            // Holds the monitor of the object CfxFileLock returns for this path for the whole
            // check, repair and publish sequence of this meter.
            synchronized (CfxFileLock.get(sourceFilePath))
            {
                String md5SumFilePath = StringUtils.join(sourceFilePath, ".md5");
                // A meter missing either the CFX file or its .md5 file is skipped without logging,
                // as is one the listener declines.
                if (Files.exists(Paths.get(sourceFilePath)) && Files.exists(Paths.get(md5SumFilePath)))
                {
                    if (cfxFileTransferListener.onCfxFileTransfer(meterId, sourceFilePath))
                    {
                        boolean status = true;

                        // rewrite the MD5 sum file if it does not match the CFX file
                        if (!validateMd5Sum(sourceFilePath, md5SumFilePath))
                        {
                            String md5Sum = FileValidationUtils.calculateMd5Sum(sourceFilePath);
                            // The rewritten file holds the computed sum followed by a newline, the
                            // first-line format validateMd5Sum parses back.
                            try (FileWriter fw = new FileWriter(md5SumFilePath); BufferedWriter bw = new BufferedWriter(fw))
                            {
                                bw.write(md5Sum);
                                bw.newLine();
                            }
                            catch (Exception e)
                            {
                                logger.error("Failed to create the {} file", md5SumFilePath, e);
                                status = false;
                            }
                        }

                        // validate the MD5 sum before moving/copying to the Publisher's folder
                        if (status && validateMd5Sum(sourceFilePath, md5SumFilePath))
                        {
                            // a time stamp is added to each published file name
                            String timestamp = FilePublishUtil.fileTimeToTimestamp(sourceFilePath, DATE_FORMAT);
                            if (fileToPublish(sourceFilePath,
                                    CfxUtil.formCfxFilePath(StringUtils.join(meterId, "_", timestamp), destinationFolder), cutoff))
                            {
                                // attempt to move/copy the MD5 sum file only when the CFX file transfer has succeeded
                                fileToPublish(md5SumFilePath, StringUtils.join(
                                        CfxUtil.formCfxFilePath(StringUtils.join(meterId, "_", timestamp), destinationFolder), ".md5"), cutoff);
                            }
                        }
                        else
                        {
                            logger.error("Failed to move/copy the '{}' file to the '{}' folder; MD5 sum validation failed.", sourceFilePath,
                                    destinationFolder);
                        }
                    }
                }
            }
        }

        logger.info("The '{}' CFX File Transfer job is complete. The next one is scheduled at: {}", context.getJobDetail().getDescription(),
                context.getTrigger().getFireTimeAfter(new Date()));
        // Called after every pass, even when no meter was transferred, with this run's cutoff
        // flag.
        cfxFileTransferListener.onCfxFileTransferComplete(cutoff);
    }

    private boolean validateMd5Sum(String filePath, String md5SumFilePath)
    {
        boolean ret = false;

        try
        {
            String calculatedMd5Sum = FileValidationUtils.calculateMd5Sum(filePath);
            // Takes the text before the first newline, then before the first space, and trims it,
            // so a line such as "abc123  meter.cfx" yields "abc123". The comparison below is exact
            // and case-sensitive.
            String md5SumExpected =
                    org.apache.commons.lang3.StringUtils.substringBefore(org.apache.commons.lang3.StringUtils.substringBefore(FileUtils.readFileToString(new File(md5SumFilePath)), "\n"), " ").trim();

            if (calculatedMd5Sum.equals(md5SumExpected))
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
            // Any failure, such as an unreadable checksum file, leaves the result false.
            logger.error("Failed to validate MD5 sum of the '{}' file", filePath, e);
        }

        return ret;
    }

    /*
     * src - a file path of the file that is to be moved/copied
     * dst - a file path denoting a target file
     * cutoff - if true, then a cutoff CFX file transfer is in progress and src should be moved to dst.
     *
     * Returns true if the file was successfully moved/copied.
     */
    private boolean fileToPublish(String src, String dst, boolean cutoff)
    {
        boolean status = false;

        try
        {
            Path dstPath = Paths.get(dst);
            // With NOFOLLOW_LINKS, a symbolic link at the target counts as existing even when it
            // points nowhere. An existing target leaves the source untouched and returns false.
            if (!Files.exists(dstPath, LinkOption.NOFOLLOW_LINKS)) // do not complete transfer if a target file already exists
            {
                if (cutoff)
                {
                    logger.info("Moving the '{}' file to the '{}' folder to be published", src, destinationFolder);
                    // ATOMIC_MOVE fails when source and target are on different file stores. The
                    // exception is caught below and the source stays in place.
                    Files.move(Paths.get(src), Paths.get(dst), StandardCopyOption.ATOMIC_MOVE);
                }
                else
                {
                    logger.info("Copying the '{}' file to the '{}' folder to be published", src, destinationFolder);
                    // Without REPLACE_EXISTING, the copy fails if the target appeared after the
                    // existence check, and that also returns false.
                    Files.copy(Paths.get(src), Paths.get(dst));
                }
                status = true;
            }
            else
            {
                logger.warn("Failed to move the '{}' file to the '{}' folder since it already contains specified file.", src, dst);
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to move/copy the '{}' file to the '{}' folder", src, dst, e);
        }

        return status;
    }
}
