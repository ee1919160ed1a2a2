/*
 * Schedules periodic CFX file transfers for one device on its own single-threaded Quartz
 * scheduler. setupScheduler must run first. It creates or reuses the scheduler named after the
 * device, installs a job factory that gives every CfxFileTransferJob the folders, meter list and
 * listener, and adds logging listeners. schedule then registers a cron-triggered job, either the
 * regular publish job or a cutoff job marked by a name suffix, and keeps its trigger so isRunning
 * can check whether it is still registered. stop shuts the whole scheduler down once either
 * trigger exists in it.
 */
package com.valsaria.common.flowcal.cfx.file.transfer;

import com.valsaria.common.util.StringUtils;

import java.util.List;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfxFileTransfer
{
    private static Logger logger = LoggerFactory.getLogger(CfxFileTransfer.class.getName());


    /**
     * Appended to the job and trigger names of cutoff runs. CfxFileTransferJob checks its job
     * description for this suffix to decide whether to move or copy files.
     */
    protected static final String CUTOFF_SUFFIX = "_cutoff";

    private static final String CRON_JOB_GROP = "CfxFileTransferGroup";
    private static final String CRON_JOB_NAME = "CfxFileTransferJob";
    private static final String TRIGGER_NAME = "CfxFileTransferTrigger";


    private final String deviceName;

    private final String sourceFolder;
    private final String destinationFolder;
    private final CfxFileTransferListener cfxFileTransferListener;

    private List<String> meterIds;
    /**
     * Null until setupScheduler succeeds. While it is null, schedule logs an error and does
     * nothing.
     */
    private Scheduler scheduler;
    private Trigger publishTrigger;
    private Trigger cutoffTrigger;

    public CfxFileTransfer(String deviceName, String sourceFolder, String destinationFolder, CfxFileTransferListener cfxFileTransferListener)
    {
        this.deviceName = deviceName;
        this.sourceFolder = sourceFolder;
        this.destinationFolder = destinationFolder;
        this.cfxFileTransferListener = cfxFileTransferListener;
    }

    public void setupScheduler(List<String> meterIds) throws SchedulerException
    {
        this.meterIds = meterIds;

        Properties props = new Properties();
        props.setProperty("org.quartz.scheduler.instanceName", deviceName);
        // With one worker thread, the publish and cutoff jobs of a device never run at the same
        // time on this scheduler.
        props.setProperty("org.quartz.threadPool.threadCount", "1");

        SchedulerFactory sf = new StdSchedulerFactory(props); // each device should have a separate Quartz scheduler
        try
        {
            scheduler = sf.getScheduler();
            // If a scheduler is already registered under the device name, that instance is used
            // instead of the one just obtained.
            Scheduler sched = sf.getScheduler(deviceName);
            if (sched != null)
            {
                scheduler = sched;
            }

            // need to pass parameters to the Job
            scheduler.setJobFactory(new CfxFileTransferJobFactory(sourceFolder, meterIds, destinationFolder, cfxFileTransferListener));

            scheduler.getListenerManager().addTriggerListener(new CfxFileTransferTriggerListener());
            scheduler.getListenerManager().addJobListener(new CfxFileTransferJobListener());

            logger.info("The CFX File Transfer scheduler is set for the '{}' device", deviceName);
        }
        catch (SchedulerException e)
        {
            logger.error("Failed to setup the CFX File Transfer scheduler for the '{}' device", deviceName, e);
            throw new SchedulerException(StringUtils.join("Failed to schedule CFX File Transfer event for the ", deviceName, " device"));
        }
    }

    /*
     * cutoff - indicates that the "_cutoff" suffix is to be appended to
     * the 'job name' and 'trigger name'
     *
     * cronSchedule - a CRON schedule in a string format, e.g. "0 30 8 15 * ?" will
     *                cause the job to run at 8:30 am, on the 15th day of each month.
     */
    public void schedule(String cronSchedule, boolean cutoff)
    {
        // For device "dev1", a cutoff run gets job "CfxFileTransferJob_dev1_cutoff" and trigger
        // "CfxFileTransferTrigger_dev1_cutoff". The regular run has the same names without the
        // suffix.
        String jobName = StringUtils.join(CRON_JOB_NAME, "_", deviceName);
        String triggerName = StringUtils.join(TRIGGER_NAME, "_", deviceName);
        if (cutoff)
        {
            jobName = StringUtils.join(jobName, CUTOFF_SUFFIX);
            triggerName = StringUtils.join(triggerName, CUTOFF_SUFFIX);
        }

        try
        {
            if (scheduler != null)
            {
                // Skips scheduling while this kind's stored trigger is still registered, so
                // calling schedule twice does not add a second job under the same name.
                if (!isRunning(cutoff))
                {
                    // defining the job
                    JobDetail cfxFileTransferJob = JobBuilder.newJob(CfxFileTransferJob.class).withIdentity(jobName, CRON_JOB_GROP)
                            .withDescription(jobName) // a way to tell Cutoff apart from regular schedule
                            .build();

                    // CRON-based trigger
                    int priority = 5;
                    // Cutoff gets priority 6 against 5 for publish, so when both triggers fire at
                    // the same moment Quartz runs the cutoff job first.
                    if (cutoff)
                    {
                        priority += 1;
                    }

                    // An invalid cron expression throws here, before any trigger field changes.
                    // The exception is caught below and only logged, so schedule never throws.
                    Trigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, CRON_JOB_GROP).withPriority(priority)
                            .withSchedule(CronScheduleBuilder.cronSchedule(cronSchedule)).build();
                    if (cutoff)
                    {
                        cutoffTrigger = trigger;
                    }
                    else
                    {
                        // add an entry for the given trigger
                        CfxFileTransferTriggerMap.getInstance().addEntry(new CfxFileTransferTrigger(trigger));
                        publishTrigger = trigger;
                    }

                    // schedule the job
                    scheduler.scheduleJob(cfxFileTransferJob, trigger);
                    // start is called after every scheduling. Calling it on a scheduler that is
                    // already started has no further effect.
                    scheduler.start();
                    logger.info("CFX file transfer for the '{}' job is scheduled at: {}", jobName, trigger.getNextFireTime());
                }
            }
            else
            {
                logger.error("Scheduler is null - failed to schedule CFX file transfer for the '{}' job", jobName);
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to schedule CFX file transfer for the '{}' job", jobName, e);
        }
    }

    public void stop()
    {
        try
        {
            // shutdown() does not wait for a running job to finish. After it, isRunning reports
            // false because isShutdown is checked.
            if ((scheduler != null) && isRunning())
            {
                scheduler.shutdown();
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to shutdown the CFX File Transfer for the '{}' device", deviceName, e);
        }
    }

    public boolean isRunning(boolean cutoff)
    {
        boolean ret = false;

        Trigger trigger = cutoff ? cutoffTrigger : publishTrigger;
        try
        {

            // The conditions short-circuit, so a null scheduler or a kind that was never scheduled
            // gives false without querying Quartz. A failed query also yields false.
            ret = (scheduler != null) && (trigger != null) && !scheduler.isShutdown() && scheduler.checkExists(trigger.getKey());
        }
        catch (SchedulerException e)
        {
            logger.warn("Failed to check if CFX File Transfer scheduler for the '{}' device is running", deviceName, e);
        }
        return ret;
    }

    public boolean isRunning()
    {
        return isRunning(false) || isRunning(true);
    }

    public String getSourceFolder()
    {
        return sourceFolder;
    }

    public String getDestinationFolder()
    {
        return destinationFolder;
    }

    public List<String> getMeterIds()
    {
        // Null until setupScheduler is called.
        return meterIds;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CfxFileTransfer: [");
        sb.append("deviceName: ").append(deviceName);
        sb.append(", sourceFolder: ").append(sourceFolder);
        sb.append(", destinationFolder: ").append(destinationFolder);
        sb.append(']');

        return sb.toString();
    }

}
