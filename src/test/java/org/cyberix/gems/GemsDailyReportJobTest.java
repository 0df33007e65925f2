/*
 * Drives terminal decommission, loss and swap requests through the host and the daily job, all on
 * data loaded once from gems.sql. actOnTerminals stores each request as a GEMS_FILE row with
 * status RECEIVED. GemsDailyReportJob then applies it to the terminals and marks the row PROCESSED
 * or REJECTED, with any message in error_history. The tests share that data, and validatorRules
 * checks DecSwapLostValidator alone.
 */
package org.cyberix.gems;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.cyberix.api.validator.DecSwapLostValidator;
import org.cyberix.dto.terminal.action.declostswap.DecListSwapDTO;
import org.cyberix.dto.terminal.action.declostswap.DecomissionListSwapDTO;
import org.cyberix.dto.terminal.action.declostswap.TerminalDecLostSwapRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.host.ExampleHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GemsDailyReportJobTest {

    static final String DIR = "src/test/resources/gems/";
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void load() {
        assertEquals("11 statements executed", ExampleHost.execute("sql", DIR + "gems.sql"));
    }

    /**
     * Prefixes "call" and parses the host's text output as JSON.
     */
    static JsonNode call(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("call"));
        command.addAll(Arrays.asList(args));
        return JSON.readTree(ExampleHost.execute(command.toArray(new String[0])));
    }

    /**
     * An unknown serial gives a JSON null node.
     */
    static JsonNode terminal(String serialNumber) throws Exception {
        return call("TerminalService", "findTerminalBySerialNumber", serialNumber);
    }

    /** The values of the first GEMS_FILE row that matches. */
    static JsonNode row(Predicate<JsonNode> match) throws Exception {
        // Each entry under /customTableData/values carries its own "values" object, and that
        // object is what is matched and returned.
        for (JsonNode row : call("CustomTableApi", "list", "GEMS_FILE", DIR + "all.json").at("/customTableData/values")) {
            if (match.test(row.get("values"))) {
                return row.get("values");
            }
        }
        throw new AssertionError("no such GEMS_FILE row");
    }

    static void actThenRunJob(String request) throws Exception {
        assertEquals("SUCCESS", call("TerminalReportRsImpl", "actOnTerminals", DIR + request).get("status").asText());
        // Only checks that the job ran, not what it reported.
        assertTrue(ExampleHost.execute("job", "GemsDailyReportJob").contains("nbItemsToProcess="));
    }

    @Test
    void jobDecommissionsLosesAndSwaps() throws Exception {
        assertEquals("SUCCESS", call("TerminalReportRsImpl", "actOnTerminals", DIR + "request.json").get("status").asText());
        JsonNode received = row(values -> "RECEIVED".equals(values.get("status").asText()));
        // The stored request row carries an event date from the start.
        assertTrue(received.has("event_date"));

        // The job output names the processed file.
        assertTrue(ExampleHost.execute("job", "GemsDailyReportJob").contains("report: OK: " + received.get("filename").asText()));

        JsonNode decommissioned = terminal("GDRJ-DEC-2");
        assertEquals("DECOMMISSIONED", decommissioned.get("commentText").asText());
        assertTrue(decommissioned.hasNonNull("decommissioningDate"));
        JsonNode lost = terminal("GDRJ-LOST-1");
        assertEquals("LOST", lost.get("commentText").asText());
        assertTrue(lost.hasNonNull("decommissioningDate"));
        JsonNode swapped = terminal("GDRJ-NEW-2");
        // After the swap, the lookup by GDRJ-NEW-2 returns the row with id 4512, whose
        // serialNumber1 is GDRJ-SWAP-1, and GDRJ-SWAP-2 is no longer found.
        assertEquals(4512, swapped.get("id").asInt());
        assertEquals("GDRJ-SWAP-1", swapped.get("serialNumber1").asText());
        assertTrue(terminal("GDRJ-SWAP-2").isNull());
        // A decommissioned terminal takes one off each service of its subscription.
        assertEquals(3, call("ServiceInstanceService", "findById", "4504").get("quantity").asInt());
        // The same row, found by filename, is now PROCESSED.
        assertEquals("PROCESSED", row(values -> values.get("filename").equals(received.get("filename"))).get("status").asText());
    }

    @Test
    void validatorRules() {
        // A request with none of the three lists is refused first.
        assertRefused("decomission, lost and swap are missing or empty", new TerminalDecLostSwapRequestDTO());
        // A decommission group with an empty serial list is refused.
        assertRefused("Serial Number list is missing or empty", request(group(), null));
        // A swap without a new serial is refused.
        assertRefused("Serial Number field is missing or empty", request(null, swap("A", null)));
        // Duplicates are caught across groups: B is both decommissioned and a swap target.
        assertRefused("Serial Number B appears more than once", request(group("B"), swap("A", "B")));
        // Four distinct serials pass; a throw here fails the test.
        DecSwapLostValidator.validateDecSwapLostCT(request(group("A", "B"), swap("C", "D")));
    }

    @Test
    void failureIsWrittenOnTheRow() throws Exception {
        // A terminal not found rejects the whole request: nothing is applied.
        actThenRunJob("unknown.json");
        // path gives an empty text when error_history is absent, so rows without it are skipped
        // rather than throwing.
        JsonNode rejected = row(values -> values.path("error_history").asText().contains("GDRJ-UNKNOWN"));
        assertEquals("REJECTED", rejected.get("status").asText());
        assertEquals("Terminal GDRJ-UNKNOWN not found", rejected.get("error_history").asText());
        // GDRJ-SWAP-1 still has no decommissioning date after the rejected run.
        assertTrue(terminal("GDRJ-SWAP-1").get("decommissioningDate").isNull());

        // A terminal that fails on its own leaves its message on the processed row.
        actThenRunJob("decommissioned.json");
        // Unlike a rejection, a single terminal failing leaves the row PROCESSED, with its message
        // kept.
        JsonNode processed = row(values -> values.path("error_history").asText().contains("GDRJ-OLD-1"));
        assertEquals("PROCESSED", processed.get("status").asText());
        assertEquals("Terminal GDRJ-OLD-1 is already decommissioned", processed.get("error_history").asText());
    }

    static void assertRefused(String message, TerminalDecLostSwapRequestDTO request) {
        assertEquals(message, assertThrows(IngenicoBusinessException.class, () -> DecSwapLostValidator.validateDecSwapLostCT(request)).getMessage());
    }

    /**
     * A null argument leaves that list null, not empty, which is what the first refusals rely on.
     */
    static TerminalDecLostSwapRequestDTO request(DecomissionListSwapDTO decomission, DecListSwapDTO swap) {
        TerminalDecLostSwapRequestDTO request = new TerminalDecLostSwapRequestDTO();
        request.setDecomission(decomission == null ? null : List.of(decomission));
        request.setSwap(swap == null ? null : List.of(swap));
        return request;
    }

    /**
     * With no arguments, the serial list is empty, not null.
     */
    static DecomissionListSwapDTO group(String... serialNumbers) {
        DecomissionListSwapDTO group = new DecomissionListSwapDTO();
        group.setSerialNumbers(Arrays.asList(serialNumbers));
        return group;
    }

    static DecListSwapDTO swap(String oldSN, String newSN) {
        DecListSwapDTO swap = new DecListSwapDTO();
        swap.setOldSN(oldSN);
        swap.setNewSN(newSN);
        return swap;
    }
}
