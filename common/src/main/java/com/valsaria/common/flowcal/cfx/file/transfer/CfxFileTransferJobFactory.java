/*
 * Quartz job factory that builds each job through SimpleJobFactory and then gives it the source
 * folder, meter list, destination folder and listener received from
 * CfxFileTransfer.setupScheduler. The cast assumes every job run by this scheduler is a
 * CfxFileTransferJob, and any other job class fails with a ClassCastException. Every instance
 * created receives the same list and listener references.
 */
package com.valsaria.common.flowcal.cfx.file.transfer;

import java.util.List;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.simpl.SimpleJobFactory;
import org.quartz.spi.TriggerFiredBundle;

public class CfxFileTransferJobFactory extends SimpleJobFactory
{
    private final String sourceFolder;
    private final List<String> meterIds;
    private final String destinationFolder;
    private final CfxFileTransferListener cfxFileTransferListener;

    public CfxFileTransferJobFactory(String sourceFolder, List<String> meterIds, String destinationFolder,
            CfxFileTransferListener cfxFileTransferListener)
    {
        this.sourceFolder = sourceFolder;
        this.meterIds = meterIds;
        this.destinationFolder = destinationFolder;
        this.cfxFileTransferListener = cfxFileTransferListener;
    }

    @Override
    public Job newJob(TriggerFiredBundle bundle, Scheduler scheduler) throws SchedulerException
    {
        CfxFileTransferJob job = (CfxFileTransferJob) super.newJob(bundle, scheduler);
        job.setParameters(sourceFolder, meterIds, destinationFolder, cfxFileTransferListener);
        return job;
    }
}
