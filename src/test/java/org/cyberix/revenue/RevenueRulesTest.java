/*
 * Checks the revenue rules that need no job: the period dates of DateUtils, RecognizeRevenue's
 * closing and add methods, the event validator's messages and the amount sum, then the event job
 * in two ordered tests. load() runs rules.sql and posts rules-events.json once, keeping the answer
 * in processed, so the ordered tests read that answer and the rows it made. The directory and the
 * rr reader come from RevenueJobsTest.
 */
package org.cyberix.revenue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;

import org.cyberix.api.validator.RecognizeRevenueEventValidator;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventAmountRequestDTO;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventRequestDTO;
import org.cyberix.exception.IngenicoBusinessApiException;
import org.cyberix.host.ExampleHost;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.service.recognizerevenue.RecognizeRevenueEventService;
import org.cyberix.service.utils.DateUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RevenueRulesTest {

    /**
     * Set once in load(); it holds the JSON answer for every event posted.
     */
    static String processed;

    @BeforeAll
    static void load() {
        // Unlike the other loads, the statement count is not checked.
        ExampleHost.execute("sql", RevenueJobsTest.DIR + "rules.sql");
        processed = ExampleHost.execute("call", "RecognizeRevenueEventAPI", "processEvents", RevenueJobsTest.DIR + "rules-events.json");
    }

    /**
     * Every date is taken at 10:00, so the results at midnight show that the time is dropped.
     */
    static LocalDateTime at(String date) {
        return LocalDateTime.parse(date + "T10:00");
    }

    @Test
    void periodsEndOnThe25th() {
        // A date on the 25th is its own period end; the 26th moves to the next period, across a
        // year as well: 2024-12-26 gives 2025-01-25.
        assertEquals(at("2024-03-25").toLocalDate().atStartOfDay(), DateUtils.getEndDateOfPeriod(at("2024-03-25")));
        assertEquals(LocalDateTime.parse("2025-01-25T00:00"), DateUtils.getEndDateOfPeriod(at("2024-12-26")));
        assertEquals(LocalDateTime.parse("2024-02-25T00:00"), DateUtils.getStartDateOfPeriod(at("2024-03-10")));
        // The start of the period and the end of the last period are the same date: 2024-03-10
        // gives 2024-02-25 for both.
        assertEquals(DateUtils.getStartDateOfPeriod(at("2024-03-10")), DateUtils.getDateOfLastPeriodEnd(at("2024-03-10")));
        assertEquals(LocalDateTime.parse("2024-04-26T00:00"), DateUtils.getDateOfNextPeriodStart(at("2024-03-26")));
        // The SLM month is the calendar month: 2024-03-26 gives 03/2024, although it falls in the
        // period ending 2024-04-25.
        assertEquals("03/2024", DateUtils.formatDateForSLM(DateUtils.toDate(at("2024-03-26"))));
        assertEquals("2024-03-25", DateUtils.toDate(at("2024-03-25")).toString());
        // Month 13 throws instead of rolling over into the next year.
        assertThrows(IllegalArgumentException.class, () -> DateUtils.stringToDate("2024-13-01", DateUtils.DATE_PATTERN));
    }

    @Test
    void closingAndAddMethods() {
        // With no opening, setClosing gives 0.0 whatever the other values, and the 99.0 passed in
        // is replaced.
        RecognizeRevenue noOpening = new RecognizeRevenue(null, "RRT", null, 40.0, 10.0, null, null, 99.0, null);
        noOpening.setClosing();
        assertEquals(0.0, noOpening.getClosing());
        noOpening.addBilled(30.0);
        noOpening.addBilled(2.0);
        noOpening.addDecommissioned(5.0);
        noOpening.addNewOrder(1.0);
        // The add methods sum: billed 30 + 2 = 32, decommissioned 5, newOrder 40 + 1 = 41.
        assertEquals(List.of(32.0, 5.0, 41.0), List.of(noOpening.getBilled(), noOpening.getDecommissioned(), noOpening.getNewOrder()));
        noOpening.setOpening(100.0);
        noOpening.setClosing();
        // Once an opening is set: 100 + 41 + 10 - 32 - 5 = 114.
        assertEquals(100 + 41 + 10 - 32 - 5, noOpening.getClosing());
    }

    @Test
    void validatorMessagesAndAmount() {
        RecognizeRevenueEventRequestDTO dto = new RecognizeRevenueEventRequestDTO();
        dto.setEvent("cancelOrder");
        dto.setEventDate("2023-01-01");
        RecognizeRevenueEventAmountRequestDTO noPrice = new RecognizeRevenueEventAmountRequestDTO();
        noPrice.setQuantity(2L);
        dto.setAmounts(List.of(noPrice));
        // Every missing field is listed in one message in a fixed order, and an amount line
        // without a price adds unitPrice.
        Exception e = assertThrows(IngenicoBusinessApiException.class, () -> RecognizeRevenueEventValidator.validateRequestDTO(dto));
        assertTrue(e.getMessage().endsWith(" : Missing or invalid ( eventKey, salesOrg, billTo, unitPrice )"), e.getMessage());
        dto.setAmounts(null);
        // With no amount list, amounts is named instead of unitPrice.
        e = assertThrows(IngenicoBusinessApiException.class, () -> RecognizeRevenueEventValidator.validateRequestDTO(dto));
        assertTrue(e.getMessage().endsWith("( eventKey, salesOrg, billTo, amounts )"), e.getMessage());

        RecognizeRevenueEventAmountRequestDTO line = new RecognizeRevenueEventAmountRequestDTO();
        line.setUnitPrice(2.5);
        line.setQuantity(4L);
        // Each priced line gives 2.5 x 4 = 10, so two give 20, the line without a price adds
        // nothing, and a null list gives null, not zero.
        assertEquals(20.0, RecognizeRevenueEventService.calculateAmountFromAmounts(List.of(line, line, noPrice)));
        assertNull(RecognizeRevenueEventService.calculateAmountFromAmounts(null));
    }

    @Test
    @Order(1)
    void cancelNeedsAnEarlierEventAndAChainAmountingToNothingIsAWarning() {
        // The first answer is the cancelOrder for RRT-X, failed because no earlier event exists
        // for that key and bill-to; four other events succeed.
        assertTrue(processed.startsWith("[{\"id\":null,\"event\":\"cancelOrder\",\"eventKey\":\"RRT-X\""), processed);
        assertTrue(processed.contains("\"status\":\"FAIL\",\"messageList\":[\"No event found to cancel for eventKey RRT-X and billTo RRC\"]"), processed);
        assertEquals(4, processed.split("\"status\":\"SUCCESS\"").length - 1, processed);
        // The job's whole output: one item, ending with a warning, and no row is written for RRC.
        assertEquals("nbItemsToProcess=1\nnbItemsCorrectlyProcessed=0\nnbItemsProcessedWithError=0\nnbItemsProcessedWithWarning=1",
                ExampleHost.execute("job", "RecognizeRevenueEventJob", "CF_PERIOD=2023-09-20"));
        assertNull(RevenueJobsTest.rr("RRC", "2023-09-25"));
    }

    @Test
    @Order(2)
    void aPeriodBefore2001ProcessesEveryPeriod() {
        // 2023-05-20 processes only the period ending 2023-05-25, leaving July unwritten.
        assertTrue(ExampleHost.execute("job", "RecognizeRevenueEventJob", "CF_PERIOD=2023-05-20").startsWith("nbItemsToProcess=1\n"));
        assertEquals(50.0, RevenueJobsTest.rr("RRA", "2023-05-25").getNewOrderEvent());
        assertNull(RevenueJobsTest.rr("RRA", "2023-07-25"));
        // A date this early processes every period; July's opening 50 is May's closing, and 50 +
        // 70 = 120.
        ExampleHost.execute("job", "RecognizeRevenueEventJob", "CF_PERIOD=1900-01-01");
        RecognizeRevenue july = RevenueJobsTest.rr("RRA", "2023-07-25");
        assertEquals(List.of(50.0, 70.0, 120.0), List.of(july.getOpening(), july.getNewOrderEvent(), july.getClosing()));
    }
}
