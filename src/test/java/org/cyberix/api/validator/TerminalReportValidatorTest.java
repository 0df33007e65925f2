/*
 * Checks the refusals of TerminalReportValidator for the V1 and V2 report shapes. Each case
 * re-reads a sample JSON report and breaks one field through a Consumer. It then asserts the exact
 * IngenicoBusinessException message, or that nothing is thrown. Because the file is parsed again
 * per call, no change leaks into the next case.
 */
package org.cyberix.api.validator;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.exception.IngenicoBusinessException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.fasterxml.jackson.databind.ObjectMapper;

class TerminalReportValidatorTest {

    /**
     * Shared only for reading the sample files.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The path resolves against the working directory. The change runs after parsing, so each case
     * starts from the unaltered sample.
     */
    static ReportRequestDTO v1(Consumer<ReportRequestDTO> change) throws IOException {
        ReportRequestDTO report = MAPPER.readValue(new File("stubs/example/terminals/report.json"), ReportRequestDTO.class);
        change.accept(report);
        return report;
    }

    static ReportRequestDTO_V2 v2(Consumer<ReportRequestDTO_V2> change) throws IOException {
        ReportRequestDTO_V2 report = MAPPER.readValue(new File("stubs/example/terminals/reportV2.json"), ReportRequestDTO_V2.class);
        change.accept(report);
        return report;
    }

    /**
     * assertThrows returns the exception, whose message must match exactly. Any other exception
     * type also fails the check.
     */
    static void refused(String message, Executable validation) {
        assertEquals(message, assertThrows(IngenicoBusinessException.class, validation).getMessage());
    }

    @Test
    void v1Rules() throws IOException {
        // A blank month of one space is refused like an empty one.
        refused("Period field is missing or empty", () -> TerminalReportValidator.validateReportRequestDTO(v1(r -> r.setMonth(" ")), false));
        refused("sales is missing or empty", () -> TerminalReportValidator.validateReportRequestDTO(v1(r -> r.setSales(new ArrayList<>())), false));
        // This breaks the second sale, so the sample needs at least two, and a sale other than the
        // first is also checked.
        refused("sales terminal is missing or empty",
                () -> TerminalReportValidator.validateReportRequestDTO(v1(r -> r.getSales().get(1).setTerminals(null)), false));
        // the month format is only checked for SLM reports
        refused("Period / Month field is not well formatted", () -> TerminalReportValidator.validateReportRequestDTO(v1(r -> r.setMonth("3/2024")), false));
        // With the flag true, the same "3/2024" month passes, so that flag governs the format
        // check.
        assertDoesNotThrow(() -> TerminalReportValidator.validateReportRequestDTO(v1(r -> r.setMonth("3/2024")), true));
        // an external reference stands for a missing sales document
        refused("SalesDoc or externalReference field is missing or empty",
                () -> TerminalReportValidator.validateReportRequestDTO(v1(r -> r.getSales().get(0).setSalesDoc(null)), false));
        // setSalesDoc returns the DTO, which lets the reference be set in the same chain; with it,
        // the null sales document is accepted.
        assertDoesNotThrow(() -> TerminalReportValidator.validateReportRequestDTO(
                v1(r -> r.getSales().get(0).setSalesDoc(null).setExternalReference("PO-1")), false));
        // An empty string serial on sn5 counts as missing, not only null.
        refused("Serial Number field is missing or empty",
                () -> TerminalReportValidator.validateReportRequestDTO(v1(r -> r.getSales().get(1).getTerminals().get(1).setSn5("")), false));
    }

    @Test
    void v2Rules() throws IOException {
        // In V2, terminals sit under postSap, and a null postSap list gives the same terminal
        // message.
        refused("sales terminal is missing or empty", () -> TerminalReportValidator.validateReportRequestDTO_V2(
                v2(r -> r.getSales().get(0).setPostSap(null)), false));
        // An empty terminals list in the second postSap entry is refused too.
        refused("sales terminal is missing or empty", () -> TerminalReportValidator.validateReportRequestDTO_V2(
                v2(r -> r.getSales().get(0).getPostSap().get(1).setTerminals(new ArrayList<>())), false));
        // The flag is false here, and "2024-03" is refused.
        refused("Period / Month field is not well formatted",
                () -> TerminalReportValidator.validateReportRequestDTO_V2(v2(r -> r.setMonth("2024-03")), false));
        // no external reference in V2
        refused("SalesDoc field is missing or empty", () -> TerminalReportValidator.validateReportRequestDTO_V2(
                v2(r -> r.getSales().get(0).setSalesDoc("").setExternalReference("PO-1")), false));
        // Every serial slot is checked; here sn2 of a nested terminal.
        refused("Serial Number field is missing or empty", () -> TerminalReportValidator.validateReportRequestDTO_V2(
                v2(r -> r.getSales().get(0).getPostSap().get(1).getTerminals().get(0).setSn2(null)), false));
    }
}
