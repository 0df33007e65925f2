/*
 * Runs the revenue recognition flow through the example host on the data of revenue.sql. Events
 * are posted and validated, the event job turns them into RecognizeRevenue rows per bill-to and
 * period, the revenue job adds billed amounts from invoices, the financial report fills opening,
 * decommissioned and closing, and the export writes one seller's rows to a CSV file. The ordered
 * tests build on each other's rows, and each amount asserted follows closing = opening + newOrder
 * + newOrderEvent - billed - decommissioned. inTx runs work in a platform transaction, and rr
 * reads one row back.
 */
package org.cyberix.revenue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import javax.persistence.EntityManager;

import org.cyberix.admin.job.recognizerevenue.RecognizeRevenueJobBean;
import org.cyberix.admin.job.recognizerevenueevent.RecognizeRevenueEventJobBean;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.host.ExampleHost;
import org.cyberix.host.Platform;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;
import org.cyberix.service.utils.DateUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The revenue jobs one after the other through the example host, on the data of revenue.sql. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RevenueJobsTest {

    /**
     * Also used by RevenueRulesTest for its own files.
     */
    static final String DIR = "src/test/resources/revenue/";

    @BeforeAll
    static void load() {
        // Exact equality, so revenue.sql must keep this statement count.
        assertEquals("26 statements executed", ExampleHost.execute("sql", DIR + "revenue.sql"));
        // The bill-to codes are set as a custom field on three billing accounts and committed by
        // inTx; the rows read by rr are keyed by these codes.
        inTx(em -> {
            em.find(BillingAccount.class, 6101L).setCfValue("CF_BA_BILL_TO", "RJB1");
            em.find(BillingAccount.class, 6102L).setCfValue("CF_BA_BILL_TO", "RJB2");
            em.find(BillingAccount.class, 6103L).setCfValue("CF_BA_BILL_TO", "RJB4");
        });
    }

    /**
     * Platform.end receives true only when the work returns normally; an exception still reaches
     * the caller after the end call.
     */
    static void inTx(Consumer<EntityManager> work) {
        boolean ok = false;
        try {
            work.accept(Platform.entityManager());
            ok = true;
        } finally {
            Platform.end(ok);
        }
    }

    /**
     * Returns the first row for the bill-to and period, or null when none exists; the period is
     * parsed with DATE_PATTERN, e.g. "2022-03-25".
     */
    static RecognizeRevenue rr(String billTo, String period) {
        try {
            return Platform.entityManager().createNamedQuery("RecognizeRevenue.getRecognizeRevenueByBillToAndPeriod", RecognizeRevenue.class)
                    .setParameter("billTo", billTo).setParameter("period", DateUtils.stringToDate(period, DateUtils.DATE_PATTERN))
                    .getResultList().stream().findFirst().orElse(null);
        } finally {
            // Ends with false, as this only reads.
            Platform.end(false);
        }
    }

    @Test
    @Order(1)
    void processEventsAnswersSuccessOrTheValidatorsFailure() {
        // Three events succeed and one fails validation for a missing billTo; the failure message
        // embeds the request's text form.
        String out = ExampleHost.execute("call", "RecognizeRevenueEventAPI", "processEvents", DIR + "events.json");
        // Counts the SUCCESS statuses: the number of pieces minus one.
        assertEquals(3, out.split("\"status\":\"SUCCESS\"").length - 1, out);
        // Some event answer carries the amount 730.0, which reappears as RJB2's closing in the
        // next test.
        assertTrue(out.contains("\"amount\":730.0"), out);
        assertTrue(out.contains("soldTo=T3, eventDate=2022-02-15, amounts=[RecognizeRevenueEventAmountRequestDTO(unitPrice=1.0, quantity=1)], "
                + "duration=null, offerType=null) : Missing or invalid ( billTo )\"]"), out);
    }

    @Test
    @Order(2)
    void eventJobAddsEachChainAsNewOrderEvent() {
        // a job instance with no nbRuns value runs on one; no event is of today's period
        JobExecutionResultImpl bare = new JobExecutionResultImpl();
        // The bean is called directly inside a transaction with an empty job instance.
        inTx(em -> ((RecognizeRevenueEventJobBean) ExampleHost.bean("RecognizeRevenueEventJobBean")).execute(bare, new JobInstance()));
        assertEquals(0, bare.getNbItemsToProcess());
        // The date 2022-02-20 falls in the period ending 2022-02-25, the period rr reads below.
        String out = ExampleHost.execute("job", "RecognizeRevenueEventJob", "CF_PERIOD=2022-02-20");
        assertTrue(out.startsWith("nbItemsToProcess=2\nnbItemsCorrectlyProcessed=2\n"), out);
        assertEquals(720.0, rr("RJB1", "2022-02-25").getNewOrderEvent());
        assertEquals(730.0, rr("RJB2", "2022-02-25").getClosing());
    }

    @Test
    @Order(3)
    void revenueJobBillsSentInvoicesOnce() {
        String out = ExampleHost.execute("job", "RecognizeRevenueJob");
        assertTrue(out.contains("report:  invoiceId 6101 processed.") && out.contains("invoiceId 6102 processed."), out);
        assertFalse(out.contains("invoiceId 6103"), out);
        // Opening 720 is the February row's 720, and closing is 720 - 100 billed = 620.
        RecognizeRevenue march = rr("RJB1", "2022-03-25");
        assertEquals(100.0, march.getBilled());
        assertEquals(720.0, march.getOpening());
        assertEquals(620.0, march.getClosing());
        // A second run, by command or by calling the bean, processes none of these invoices, and
        // billed stays 100.
        assertFalse(ExampleHost.execute("job", "RecognizeRevenueJob").contains("invoiceId 61"));
        inTx(em -> ((RecognizeRevenueJobBean) ExampleHost.bean("RecognizeRevenueJobBean")).execute(new JobExecutionResultImpl(), new JobInstance()));
        assertEquals(100.0, rr("RJB1", "2022-03-25").getBilled());
    }

    @Test
    @Order(4)
    void financialReportFillsOpeningDecommissionedAndClosing() {
        // CF_OFFERS limits the report to that offer; 2022-03-20 falls in the period ending
        // 2022-03-25.
        String out = ExampleHost.execute("job", "FinancialReportJob", "CF_OFFERS=RJT_OFFER", "CF_PERIOD=2022-03-20");
        assertTrue(out.startsWith("nbItemsToProcess=2\nnbItemsCorrectlyProcessed=2\n"), out);
        RecognizeRevenue b1 = rr("RJB1", "2022-03-25");
        // RJT-SN-1: subscribed 2021-12-10, out on 2022-03-05: 36 - 4 months left x ZA01 10.0
        assertEquals(List.of(720.0, 320.0, 300.0), List.of(b1.getOpening(), b1.getDecommissioned(), b1.getClosing()));
        assertEquals(List.of(730.0, 0.0, 680.0), List.of(rr("RJB2", "2022-03-25").getOpening(), rr("RJB2", "2022-03-25").getDecommissioned(),
                rr("RJB2", "2022-03-25").getClosing()));
    }

    @Test
    @Order(5)
    void exportWritesTheSellersRowsOrFailsOnAnUnknownSeller() throws Exception {
        // RJB4 has no invoice: its row comes only from its event, joined to its billing account by code
        ExampleHost.execute("job", "RecognizeRevenueEventJob", "CF_PERIOD=2022-03-20");
        // One item is processed, for seller RJT_S.
        String out = ExampleHost.execute("job", "ExportRecognizeRevenueJob", "ExportRecognizeRevenueJob_seller=RJT_S",
                "ExportRecognizeRevenueJob_lastTransactionDate=2022-03-20");
        assertTrue(out.contains("nbItemsCorrectlyProcessed=1"), out);
        // A header, then one row per bill-to; RJB4's closing is its 200 newOrderEvent alone. The
        // file sits under the provider's export folder, named after the seller and the period end.
        assertEquals(List.of("billTo;period;opening;newOrder;newOrderEvent;decommissioned;billed;closing",
                "RJB1;2022-03-25;720.0;0.0;0.0;320.0;100.0;300.0", "RJB2;2022-03-25;730.0;0.0;0.0;0.0;50.0;680.0",
                "RJB4;2022-03-25;0.0;0.0;200.0;0.0;0.0;200.0"),
                Files.readAllLines(Paths.get(Platform.dataDir(), "providers", Platform.providerCode(), "exports/recognizeRevenue/RecognizeRevenue_RJT_S_2022-03-25.csv")));
        // An unknown seller code ends the export with one error and the message shown.
        assertTrue(ExampleHost.execute("job", "ExportRecognizeRevenueJob", "ExportRecognizeRevenueJob_seller=RJT_NONE")
                .endsWith("nbItemsProcessedWithError=1\nnbItemsProcessedWithWarning=0\nERROR: No seller found for seller code : RJT_NONE"));
    }

    @Test
    void anInvoiceWithSeveralRatedTransactionsOfItsSubscriptionGivesThatSubscription() {
        assertEquals("6101", ExampleHost.execute("call", "SubscriptionServiceIngenico", "findByInvoice", "Invoice:6101"));
    }

    @Test
    @Order(6)
    void changedInitialQuantityIsANewOrderOf36Months() {
        // The product carries the new quantity of 3.
        RecognizeRevenueService service = (RecognizeRevenueService) ExampleHost.bean("RecognizeRevenueService");
        ProductToInstantiateDto product = new ProductToInstantiateDto();
        product.setQuantity(BigDecimal.valueOf(3));
        inTx(em -> service.updateRevenueRecognition(em.find(ServiceInstance.class, 6101L), product, 1L));
        // Today's period is derived the same way the service does, so rr reads the row written
        // now.
        String today = DateUtils.formatDateWithPattern(RecognizeRevenueService.getPeriod(new Date()), DateUtils.DATE_PATTERN);
        // 2 x 36 x 10.0 = 720, with the 36 months and the 10.0 monthly amount of test 4.
        assertEquals(2 * 36 * 10.0, rr("RJB1", today).getNewOrder());
    }
}
