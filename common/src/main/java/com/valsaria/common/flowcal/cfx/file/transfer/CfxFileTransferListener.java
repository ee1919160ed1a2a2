package com.valsaria.common.flowcal.cfx.file.transfer;

public interface CfxFileTransferListener
{
    /**
     *
     * @param meterId
     *      - the meter ID
     * @param cfxFilePath
     *      - the file path where CFX File Transfer happens
     * @return
     *      - true if a CFX file is to be transferred (and published)
     */
    boolean onCfxFileTransfer(String meterId, String cfxFilePath);
    /**
     * Called at the end of every job run; cutoff is true for the run that moves files rather than
     * copying them.
     */
    void onCfxFileTransferComplete(boolean cutoff);
}
