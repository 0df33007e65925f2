/*
 * Drives the example host through its command interface to check the terminal report flow from end
 * to end. A report is posted through the REST resource's methods, the matching job integrates it,
 * and the subscription's service quantity and the stored terminals are then read back. The tests
 * share the database that load() fills once and run in @Order sequence, each relying on rows the
 * earlier ones left; test 3, for example, sends again the report that test 1 integrated. copy()
 * derives variants of the example files by text replacement, and runBean calls a job bean directly
 * with a hand-built JobInstance and ends the platform transaction itself.
 */
package org.cyberix.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BiConsumer;

import org.cyberix.admin.job.selfdeclaration.SelfDeclarationJobBean;
import org.cyberix.admin.job.terminalReport.TerminalReportJobBeanV2;
import org.cyberix.host.ExampleHost;
import org.cyberix.host.Platform;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The terminal reports as a user sends them (REST resource), then the jobs that integrate them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TerminalJobsTest {

    /**
     * Relative to the working directory; the trailing slash is needed because host arguments
     * append file names to it by plain concatenation, while copy() joins the parts with Paths.get.
     */
    static final String DIR = "stubs/example/terminals/";

    /**
     * Each host command answers with its whole output as one string, which the tests check by
     * exact value or by substring.
     */
    static String run(String... args) {
        return ExampleHost.execute(args);
    }

    /**
     * Each part is checked on its own, so a failure names the first missing part together with the
     * whole text; the message supplier runs only when the check fails.
     */
    static void assertHas(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "missing [" + part + "] in " + text);
        }
    }

    /** A copy of an example file under target/, each text of the pairs given replaced by the next. */
    static String copy(String file, String... replacements) throws Exception {
        String text = Files.readString(Paths.get(DIR, file));
        // The arguments are read as (from, to) pairs and applied in order to the text already
        // replaced, so an odd count throws at i + 1; copy("reportV2.json", "TRM-V", "TRM-W", ...)
        // turns TRM-V2-1 into TRM-W2-1.
        for (int i = 0; i < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        // The copy goes under target/ with a tjt- prefix so the example under DIR stays untouched,
        // and a second copy of the same file overwrites the first; Files.writeString fails if
        // target/ does not exist.
        Path copy = Paths.get("target", "tjt-" + file);
        Files.writeString(copy, text);
        return copy.toString();
    }

    /** Runs a job bean on a job instance as the platform may hand it in, which the host's job command does not make. */
    static JobExecutionResultImpl runBean(BiConsumer<JobExecutionResultImpl, JobInstance> jobBean, JobInstance jobInstance) {
        JobExecutionResultImpl result = new JobExecutionResultImpl();
        // ok turns true only after the bean returns, so Platform.end receives false when the bean
        // throws, and the exception still reaches the test after the end call.
        boolean ok = false;
        try {
            jobBean.accept(result, jobInstance);
            ok = true;
        } finally {
            Platform.end(ok);
        }
        return result;
    }

    @BeforeAll
    static void load() {
        // Exact equality, so the reference script must keep this statement count; every later test
        // builds on these rows.
        assertEquals("29 statements executed", run("sql", DIR + "reference.sql"));
    }

    @Test
    @Order(1)
    void slmReportJobCreatesTerminalsAndRaisesQuantity() throws Exception {
        // A report without a serial number is refused with the message shown.
        assertHas(run("call", "TerminalReportRsImpl", "integrateSLMReport", DIR + "reportMissingSerial.json"),
                "{\"status\":\"FAIL\",\"message\":\"Serial Number field is missing or empty\"}");
        // no folder for an empty customer id: no file, so no SLM_FILE row either
        assertHas(run("call", "TerminalReportRsImpl", "integrateSLMReport", copy("report.json", "\"TRM_BA\"", "\"\"")),
                "{\"status\":\"FAIL\",\"message\":\"Unable to create file based on Billing Account : \"}");
        // The valid report is stored for the job, which then counts one item and takes two
        // terminals on each of two subscriptions.
        assertHas(run("call", "TerminalReportRsImpl", "integrateSLMReport", DIR + "report.json"), "SUCCESS");
        assertHas(run("job", "TerminalReportJob"), "nbItemsToProcess=1\nnbItemsCorrectlyProcessed=1",
                "subscriptions: [TRM_SLM_1 OK=2 KO=0, TRM_SLM_2 OK=2 KO=0]");
        // The quantity reads 2.00 here and 4.00 once the same report has been integrated again in
        // test 3.
        assertHas(run("call", "ServiceInstanceService", "findById", "3031"), "\"quantity\":2.00");
        // found by its fourth serial number, with all five, its GI date and its type
        assertHas(run("call", "TerminalService", "findTerminalBySerialNumber", "TRM-B2-4"), "\"serialNumber1\":\"TRM-B2-1\"",
                "\"serialNumber5\":\"TRM-B2-5\"", "\"giDate\":\"2024-03-05\"", "\"type\":\"PR_SLM_SERVER\"", "\"code\":\"TRM_SLM_2\"");
    }

    @Test
    @Order(2)
    void v2ReportJobTakesTheTerminalsOfEveryCommandPost() {
        // The V2 endpoint takes the product type as its first argument: SLM_SERVER here,
        // SELF_DECLARATION in test 6.
        assertHas(run("call", "TerminalReportRsImpl", "integrateSelfReportV2", "SLM_SERVER", DIR + "reportV2.json"), "SUCCESS");
        assertHas(run("job", "TerminalReportJobV2"), "subscriptions: [TRM_SLM_V2 OK=2 KO=0]");
        assertHas(run("call", "ServiceInstanceService", "findById", "3032"), "\"quantity\":2.00");
        // The GI date of this report differs from test 1's, showing it comes from the V2 file.
        assertHas(run("call", "TerminalService", "findTerminalBySerialNumber", "TRM-V2-3"), "\"giDate\":\"2024-03-06\"");
    }

    @Test
    @Order(3)
    void secondSlmReportOfTheMonthIsRejectedWithItsReason() {
        // The answer is not checked; this only queues report.json a second time for the job.
        run("call", "TerminalReportRsImpl", "integrateSLMReport", DIR + "report.json");
        // every terminal has already been rated for 03/2024, so none goes through
        assertHas(run("job", "TerminalReportJob"), "subscriptions: [TRM_SLM_1 OK=0 KO=2, TRM_SLM_2 OK=0 KO=2]");
        // The listing holds both rows, the processed first file and the rejected second.
        String rows = run("call", "CustomTableApi", "list", "SLM_FILE", DIR + "slmFiles.json");
        assertHas(rows, "\"status\":\"PROCESSED\"");
        // Splitting on each row's opening {"id": leaves one row per piece; the piece whose history
        // shows no terminal going through is the second file, and orElseThrow reports the whole
        // listing if none matches.
        String second = Arrays.stream(rows.split("\\{\"id\":")).filter(row -> row.contains("OK=0 KO=2")).findFirst().orElseThrow(() -> new AssertionError(rows));
        // The history starts with each subscription's OK and KO counts, then a newline (escaped in
        // the JSON) and the reasons, each after a '*'.
        assertHas(second, "\"status\":\"REJECTED\"", "\"error_history\":\"TRM_SLM_1 OK=0 KO=2, TRM_SLM_2 OK=0 KO=2\\n*The terminal ",
                "The terminal TRM-A1-1 has already been rated this month", "The terminal TRM-B2-1 has already been rated this month");
        // the quantity is raised by the report's terminals again, as a second run of the same report counts them again
        assertHas(run("call", "ServiceInstanceService", "findById", "3031"), "\"quantity\":4.00");
    }

    @Test
    @Order(4)
    void selfDeclarationJobCreatesTerminalsRaisesQuantityAndCharges() {
        assertHas(run("call", "TerminalReportRsImpl", "integrateSelfReport", DIR + "selfreport.json"), "SUCCESS");
        // Both terminals go through on TRM_SELF_1.
        assertHas(run("job", "SelfDeclarationJob"), "subscriptions: [TRM_SELF_1 OK=2 KO=0]");
        assertHas(run("call", "ServiceInstanceService", "findById", "3033"), "\"quantity\":2.00");
        // initial quantity 10 x unit amount 2.5 x 3 months to the next invoice
        assertHas(run("call", "WalletOperationServiceIngenico", "findByCode", "OS_CH_SELF_DECLARATION"),
                "\"code\":\"TRM_SELF_1\"", "\"amountWithoutTax\":75.00");
        // TRM-S2-1, a terminal of that report, is stored with the self-declaration type and its
        // last active period.
        assertHas(run("call", "TerminalService", "findTerminalBySerialNumber", "TRM-S2-1"),
                "\"type\":\"PR_SELF_DECLARATION\"", "\"lastActivePeriod\":\"2024-03-25\"");
    }

    @Test
    @Order(5)
    void addTerminalsCleansSerialNumbersAndCreatesOnlyForReal() throws Exception {
        // A simulation answers which terminals could be created but creates none, as the lookup
        // below shows.
        String simulation = run("call", "TerminalReportRsImpl", "addTerminals", DIR + "addTerminalsSimulation.json");
        assertHas(simulation, "The terminal TRM-N1 can be created", "The terminal TRM-N2 can be created");
        // The key count is the number of pieces minus one; the key can never end the JSON text, so
        // split drops no empty piece, and two terminals are answered.
        assertEquals(2, simulation.split("\"serialNumber\"").length - 1, simulation);
        // The host prints "null" when the lookup finds nothing.
        assertEquals("null", run("call", "TerminalService", "findTerminalBySerialNumber", "TRM-N1"));
        assertHas(run("call", "TerminalReportRsImpl", "addTerminals", DIR + "addTerminals.json"), "The terminal TRM-N1 has been created");
        assertHas(run("call", "TerminalService", "findTerminalBySerialNumber", "TRM-N1"), "\"code\":\"TRM_SELF_ADD\"", "\"code\":\"TRM_BA\"");
        // The same file sent again now fails because TRM-N1 exists.
        assertHas(run("call", "TerminalReportRsImpl", "addTerminals", DIR + "addTerminals.json"),
                "\"status\":\"FAIL\",\"message\":\"The terminal TRM-N1 already exists\"");
        // a row saved for the billing account alone is listed with the creation's, without a subscription
        Files.writeString(Paths.get("target", "tjt-history.json"), "{\"billingAccountCode\": \"TRM_BA\", \"nbrItemProcessed\": 7, \"nbrItemRejected\": 1}");
        // create answers nothing, printed as "null".
        assertEquals("null", run("call", "DecoHistoryService", "create", "target/tjt-history.json"));
        // The lookup returns the history row written by the creation, with subscription
        // TRM_SELF_ADD, and the row just saved, whose subscription code is null.
        assertHas(run("call", "DecoHistoryService", "findDecommissioningHistoryByBillingAccount", "TRM_BA"), "\"subscriptionCode\":\"TRM_SELF_ADD\"",
                "\"nbrItemProcessed\":7,\"nbrItemRejected\":1,\"billingAccountCode\":\"TRM_BA\",\"subscriptionCode\":null");
    }

    @Test
    @Order(6)
    void v2ReportJobLaunchedWithTheSelfDeclarationParameterCreatesSelfDeclarationTerminals() throws Exception {
        // without an nbRuns value the self-declaration job runs on one; no self-declaration report is waiting
        assertEquals(0, runBean(((SelfDeclarationJobBean) ExampleHost.bean("SelfDeclarationJobBean"))::execute, new JobInstance()).getNbItemsToProcess());
        // The copy renames the serial numbers from TRM-V to TRM-W and the subscription from
        // TRM_SLM_V2 to TRM_SELF_ADD, so the terminals are new and go to the subscription test 5
        // created terminals on.
        assertHas(run("call", "TerminalReportRsImpl", "integrateSelfReportV2", "SELF_DECLARATION",
                copy("reportV2.json", "TRM-V", "TRM-W", "TRM_SLM_V2", "TRM_SELF_ADD")), "SUCCESS");
        // The custom field says false and the parameter says true under the same key; the expected
        // PR_SELF_DECLARATION type shows the bean follows the parameter.
        JobInstance jobInstance = new JobInstance();
        jobInstance.setCfValue("nbRuns", 1L);
        jobInstance.setCfValue("TerminalReportJobV2_isSelfDeclaration", false);
        jobInstance.setParamValue("TerminalReportJobV2_isSelfDeclaration", true);
        // The reports are read from the result, as runBean does not go through the host's printed
        // output.
        assertHas(runBean(((TerminalReportJobBeanV2) ExampleHost.bean("TerminalReportJobBeanV2"))::execute, jobInstance).getReports().toString(),
                "subscriptions: [TRM_SELF_ADD OK=2 KO=0]");
        assertHas(run("call", "TerminalService", "findTerminalBySerialNumber", "TRM-W2-1"), "\"type\":\"PR_SELF_DECLARATION\"");
    }
}
