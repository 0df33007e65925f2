/*
 * Static helpers shared by the jobs. One blocks on tasks run in parallel and writes their failures
 * into a job execution result. The other parses a Biztalk response body into its DTO. The private
 * constructor keeps the class from being instantiated.
 */
package org.cyberix.admin.job;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.cyberix.dto.biztalk.response.BiztalkResponseDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JobUtils {

    private static final Logger log = LoggerFactory.getLogger(JobUtils.class);

    private JobUtils() {
    }

    /**
     * Waits for every task; a task that failed counts one error with its cause in the report.
     */
    public static void waitForFuturesToComplete(List<Future<String>> futures, JobExecutionResultImpl result, String jobName) {
        // Futures are awaited in list order, and get blocks until each one ends, so the loop
        // returns only when every task has finished or the thread is interrupted.
        for (Future<String> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it. The return leaves
                // the remaining futures unawaited and uncounted.
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                log.error("{}: a task failed", jobName, e.getCause());
                result.addNbItemsProcessedWithError(1);
                // The report keeps only the cause's message, while the full stack trace goes to
                // the log line above.
                result.addReport(jobName + ": " + e.getCause().getMessage());
            }
        }
    }

    public static BiztalkResponseDTO createBiztalkResponseDto(String body) {
        try {
            // Unknown JSON properties are ignored, so extra fields in the body do not make the
            // parse fail.
            return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(body, BiztalkResponseDTO.class);
        } catch (IOException e) {
            // Jackson's parse and mapping errors are IOExceptions, so a malformed body ends up
            // here as a business exception.
            throw new IngenicoBusinessException("Unreadable Biztalk response: {}", new String[]{e.getMessage()});
        }
    }
}
