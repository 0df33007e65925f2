/*
 * Runs three kinds of terminal batch work (decommission, lost and swap) as asynchronous EJB calls,
 * each walking its input and handing every serial number or serial pair to
 * UnitGemsDailyReportJobBean. The caller's JobExecutionResultImpl and report list are changed from
 * inside these calls. Each returned Future carries only a fixed text, so outcomes must be read
 * from those two objects.
 */
package org.cyberix.admin.job.gemsdailyreport.async;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import javax.ejb.AsyncResult;
import javax.ejb.Asynchronous;
import javax.ejb.Stateless;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.dto.terminal.action.declostswap.DecListSwapDTO;
import org.cyberix.dto.terminal.action.declostswap.DecomissionListSwapDTO;
import org.cyberix.jpa.JpaAmpNewTx;
import org.cyberix.model.jobs.JobExecutionResultImpl;

@Stateless
public class AsyncGemsDailyReportJobBean {

    /**
     * Calls go through the injected bean, so the container applies the callee's own transaction
     * annotations to each per-serial call.
     */
    @Inject
    private UnitGemsDailyReportJobBean unitGemsDailyReportJobBean;

    @Asynchronous
    @JpaAmpNewTx
    public Future<String> decomission(List<DecomissionListSwapDTO> decomissionsLists, JobExecutionResultImpl result, List<String> reportMessages, Date eventDate) {
        // One try wraps the whole nested walk, so the first exception ends it and later serials
        // are not processed. Serials handled before it keep their own transactions.
        try{
            decomissionsLists.stream().forEach(decomissionListSwapDTO ->
                decomissionListSwapDTO.getSerialNumbers().stream().forEach(serial ->
                        unitGemsDailyReportJobBean.decomission(serial, result, eventDate)));
        }catch(Exception e){
            Log.error(e.getMessage());
            // Adds one error per failed batch. For example, a failure on the third of five serials
            // records two successes and one error.
            result.addNbItemsProcessedWithError(1L);
            result.addReport(e.getMessage());
            reportMessages.add(e.getMessage());
        }
        // This text is returned even after a caught failure, so it never signals an error.
        return new AsyncResult<>("DECOMMISSION OK");
    }

    @Asynchronous
    @JpaAmpNewTx
    public Future<String> lost(List<DecomissionListSwapDTO> lostLists, JobExecutionResultImpl result, List<String> reportMessages, Date eventDate){
        try{
            lostLists.stream().forEach(decomissionListSwapDTO ->
                    decomissionListSwapDTO.getSerialNumbers().stream().forEach(serial ->
                            unitGemsDailyReportJobBean.lost(serial, result, eventDate)));
        }catch(Exception e){
            Log.error(e.getMessage());
            result.addNbItemsProcessedWithError(1L);
            result.addReport(e.getMessage());
            reportMessages.add(e.getMessage());
        }
        return new AsyncResult<>("LOST OK");
    }

    @Asynchronous
    @JpaAmpNewTx
    public Future<String> swap(List<DecListSwapDTO> swapDTOList, JobExecutionResultImpl result, List<String> reportMessages, Date eventDate){
        try{
            // The old serial is used for the lookup; the new one is passed through to the swap.
            swapDTOList.stream().forEach(decListSwapDTO -> unitGemsDailyReportJobBean.swap(decListSwapDTO.getOldSN(), decListSwapDTO.getNewSN(), result, eventDate));
        }catch(Exception e){
            Log.error(e.getMessage());
            result.addNbItemsProcessedWithError(1L);
            result.addReport(e.getMessage());
            reportMessages.add(e.getMessage());
        }
        return new AsyncResult<>("SWAP OK");
    }
}
