/*
 * Quartz job listener that only logs, by job key name, when a job is about to run, is vetoed, or
 * has run. jobWasExecuted logs the same message whether or not the job threw, and the exception is
 * not recorded here.
 */
package com.valsaria.common.flowcal.cfx.file.transfer;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfxFileTransferJobListener implements JobListener
{
    private static Logger logger = LoggerFactory.getLogger(CfxFileTransferJobListener.class.getName());

    /**
     * Returned by getName. Quartz identifies registered listeners by this name.
     */
    private static final String LISTENER_NAME = "CfxFileTransferJobListener";

    @Override
    public String getName()
    {
        return LISTENER_NAME;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext context)
    {
        logger.info("The '{}' is about to be executed", context.getJobDetail().getKey().getName());
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext context)
    {
        logger.info("The '{}' is vetoed", context.getJobDetail().getKey().getName());
    }

    @Override
    public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException)
    {
        logger.info("The '{}' was executed", context.getJobDetail().getKey().getName());
    }
}
