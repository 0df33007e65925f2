/*
 * Calls TerminalService directly on the terminal reference data, without the jobs:
 * checkDataCoherence sorting a report's sales into accepted and refused, updateTerminal's
 * once-a-month rating and its counts, and updateSlmFileStatus writing an SLM_FILE row's outcome.
 * Before each test a terminal TRM-X-1 rated for 05/2024 and a RC_CH_SLM_SERVER wallet operation
 * are written, and after each test Platform.end(false) ends the transaction. The service beans are
 * fetched once in load().
 */
package org.cyberix.service.terminal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.dto.response.PagingAndFiltering;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportLicensesRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO;
import org.cyberix.dto.terminalreport.ReportTerminalRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.host.ExampleHost;
import org.cyberix.host.Platform;
import org.cyberix.model.Terminal;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the terminal jobs rest on; each test runs in a transaction rolled back after it. */
class TerminalServiceTest {

    static TerminalService service;
    static SubscriptionService subscriptions;

    @BeforeAll
    static void load() {
        assertEquals("29 statements executed", ExampleHost.execute("sql", "stubs/example/terminals/reference.sql"));
        service = (TerminalService) ExampleHost.bean("TerminalService");
        subscriptions = (SubscriptionService) ExampleHost.bean("SubscriptionService");
    }

    /** TRM_SLM_2 already has terminal TRM-X rated for 05/2024; TRM_SLM_V2 was charged for 05/2024. */
    @BeforeEach
    void terminalAndCharge() throws Exception {
        Subscription slm2 = subscriptions.findByCode("TRM_SLM_2");
        // The terminal carries serial numbers 1 and 3; the tests find it by TRM-X-3, its third.
        TerminalDTO dto = new TerminalDTO().setSerialNumber("TRM-X-1");
        dto.setSerialNumber1("TRM-X-1");
        dto.setSerialNumber3("TRM-X-3");
        service.create(slm2.getUserAccount().getBillingAccount(), slm2, dto, "05/2024", "PR_SLM_SERVER");
        // The charge ends on 2024-05-25, the end of the 05/2024 period, so a report for that month
        // is refused on TRM_SLM_V2.
        WalletOperation charge = new WalletOperation();
        charge.setCode("RC_CH_SLM_SERVER");
        charge.setSubscription(subscriptions.findByCode("TRM_SLM_V2"));
        charge.setEndDate(day("2024-05-25"));
        // Persisted through the service's entity manager, inside the transaction ended after the
        // test.
        service.getEntityManager().persist(charge);
    }

    @AfterEach
    void rollback() {
        Platform.end(false);
    }

    /**
     * Midnight in the local time zone.
     */
    static Date day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(date);
    }

    /**
     * Each serial number is derived from sn: TRM-Y2 gives TRM-Y2 to TRM-Y2-5, with two licence
     * lines, L1 quantity 1 and L2 quantity 2.
     */
    static ReportTerminalRequestDTO terminal(String sn) {
        return new ReportTerminalRequestDTO().setSn1(sn).setSn2(sn + "-2").setSn3(sn + "-3").setSn4(sn + "-4").setSn5(sn + "-5")
                .setFirstConnection("2024-05-01").setLastConnection("2024-05-20").setLicenses(Arrays.asList(
                        new ReportLicensesRequestDTO().setLicense("L1").setQuantity("1"), new ReportLicensesRequestDTO().setLicense("L2").setQuantity("2")));
    }

    /**
     * The sales document carries the subscription code.
     */
    static ReportSalesRequestDTO sale(String subscription, ReportTerminalRequestDTO... terminals) {
        return new ReportSalesRequestDTO().setSalesDoc(subscription).setTerminals(Arrays.asList(terminals));
    }

    @Test
    void checkDataCoherenceRejectsEachFaultySaleOnItsOwn() {
        // The sales: two new terminals (accepted), TRM-X-1 on another subscription, TRM-X-1 on its
        // own (accepted), an already-charged subscription, an unknown one, and one serial number
        // twice.
        ReportRequestDTO report = new ReportRequestDTO().setMonth("05/2024").setSales(Arrays.asList(
                sale("TRM_SLM_1", terminal("TRM-Y1"), terminal("TRM-Y2")),
                sale("TRM_SLM_1", terminal("TRM-X-1")),
                sale("TRM_SLM_2", terminal("TRM-X-1")),
                sale("TRM_SLM_V2", terminal("TRM-Y5")),
                sale("TRM_NOPE", terminal("TRM-Y6")),
                sale("TRM_SELF_1", terminal("TRM-Y7"), terminal("TRM-Y7"))));
        // completed gets one flag per sale in report order, ko counts refused terminals per
        // subscription code, and errors and the result's reports collect the reasons.
        List<Boolean> completed = new ArrayList<>();
        StringBuilder errors = new StringBuilder();
        Map<String, Integer> ko = new HashMap<>();
        JobExecutionResultImpl result = new JobExecutionResultImpl();

        // false means not a self-declaration; compare the call with true below.
        List<TerminalDTO> dtos = service.checkDataCoherence(report, false, completed, result, errors, ko);

        // TRM-X-1 is taken on its own subscription though rated this month: that is refused per terminal, later
        assertEquals(Arrays.asList(true, false, true, false, false, false), completed);
        // Each refused terminal counts, so the duplicate pair gives TRM_SELF_1 a count of 2;
        // TRM_SLM_2 is absent, as its sale was accepted.
        assertEquals(Map.of("TRM_SLM_1", 1, "TRM_SLM_V2", 1, "TRM_NOPE", 1, "TRM_SELF_1", 2), ko);
        for (String reason : new String[] { "Terminals are already bound to another subscription [TRM-X-1]",
                "Wallet Operation with code RC_CH_SLM_SERVER already exist",
                "Subscription is unknown for code TRM_NOPE", "There is duplicated terminals in the file" }) {
            assertTrue(errors.toString().contains(reason) && result.getReports().contains(reason), reason);
        }
        // Two DTOs come from the first sale and one from the third; refused sales give none, so
        // index 1 is TRM-Y2.
        assertEquals(3, dtos.size());
        TerminalDTO dto = dtos.get(1);
        // The serial number is taken from sn1, and the licence is L2, the second of the two lines.
        assertEquals(Arrays.asList("TRM-Y2", "TRM-Y2", "TRM-Y2-5", "TRM_SLM_1", "TRM_BA", "L2"), Arrays.asList(dto.getSerialNumber(),
                dto.getSerialNumber1(), dto.getSerialNumber5(), dto.getSubscriptionCode(), dto.getBillingAccountCode(), dto.getLicenceDTO().getLicense()));

        // a self-declaration takes a serial number only once, whatever the subscription, and in any month
        completed.clear();
        // With true, TRM-X-3, the setup terminal's third serial number, is refused even on its own
        // subscription.
        service.checkDataCoherence(new ReportRequestDTO().setMonth("05/2024").setSales(Arrays.asList(sale("TRM_SLM_2", terminal("TRM-X-3")))),
                true, completed, result, errors, ko);
        assertEquals(Arrays.asList(false), completed);
        Subscription slm2 = subscriptions.findByCode("TRM_SLM_2");
        // For a self-declaration the last connection is today instead of the reported 2024-05-20,
        // and no licence is kept; the dates are compared as yyyy-MM-dd so the time of day does not
        // matter.
        TerminalDTO self = service.getTerminalDTO(slm2.getUserAccount().getBillingAccount(), slm2, terminal("TRM-Y8"), true);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), new SimpleDateFormat("yyyy-MM-dd").format(self.getLastConnection()));
        assertNull(self.getLicenceDTO());
    }

    @Test
    void terminalIsRatedOnceAMonthAndCountedForItsMonths() throws Exception {
        Subscription slm2 = subscriptions.findByCode("TRM_SLM_2");
        Terminal terminal = service.findTerminalBySerialNumber("TRM-X-3");
        TerminalDTO dto = new TerminalDTO().setLastConnection(day("2024-06-20"));
        // The message names the terminal's serial number, TRM-X-1, though it was found by TRM-X-3.
        assertEquals("The terminal TRM-X-1 has already been rated this month", assertThrows(IngenicoBusinessException.class,
                () -> service.updateTerminal(terminal, dto, "05/2024", day("2024-05-02"))).getMessage());

        // The next month goes through, with the GI date passed in.
        service.updateTerminal(terminal, dto, "06/2024", day("2024-05-02"));

        // After the setup's create and this update, the counter and the history both read 2.
        assertEquals(Arrays.asList(2L, 2, day("2024-05-02")),
                Arrays.asList(terminal.getCounterActivation(), terminal.getTerminalHistoryList().size(), terminal.getGiDate()));
        // A period counts the same whether given as an SLM month or as a date inside it; 07/2024
        // has none.
        assertEquals(Arrays.asList(1L, 1L, 0L), Arrays.asList(service.countBySubscriptionAndPeriod(slm2, "06/2024"),
                service.countBySubscriptionAndPeriod(slm2, day("2024-06-10")), service.countBySubscriptionAndPeriod(slm2, "07/2024")));
    }

    @Test
    void slmFileStatusIsRejectedWhenNoTerminalWentThrough() {
        CustomTableApi table = (CustomTableApi) ExampleHost.bean("CustomTableApi");
        // setValues gets a LinkedHashMap built from the immutable Map.of.
        LinkedHashMap<String, Object> values = new LinkedHashMap<>(Map.of("FILENAME", "TSST_FILE", "STATUS", "RECEIVED"));
        CustomTableRecordDto record = new CustomTableRecordDto();
        record.setValues(values);
        UnitaryCustomTableDataDto row = new UnitaryCustomTableDataDto();
        row.setCustomTableCode("SLM_FILE");
        row.setValue(record);
        table.create(row);
        // The filter by file name reads the same row back after each update.
        PagingAndFiltering byName = new PagingAndFiltering();
        byName.setFilters(Map.of("FILENAME", "TSST_FILE"));

        // The row is read fresh for each call; the fourth map gives the KO counts and the fifth
        // the OK counts, and with no OK count the status is REJECTED although the flag says true.
        service.updateSlmFileStatus(Arrays.asList(true), table.list("SLM_FILE", byName).getCustomTableData().getValues().get(0),
                "\n*The terminal T1 has already been rated this month", Map.of("S1", 1), Map.of());
        Map<String, Object> rejected = table.list("SLM_FILE", byName).getCustomTableData().getValues().get(0).getValues();
        assertEquals(Arrays.asList("REJECTED", "S1 OK=0 KO=1\n*The terminal T1 has already been rated this month", 1),
                Arrays.asList(rejected.get("status"), rejected.get("error_history"), rejected.get("execution_count")));

        // a file partly integrated is not taken again
        service.updateSlmFileStatus(Arrays.asList(true, false), table.list("SLM_FILE", byName).getCustomTableData().getValues().get(0),
                "", Map.of("S1", 1), Map.of("S2", 2));
        Map<String, Object> processed = table.list("SLM_FILE", byName).getCustomTableData().getValues().get(0).getValues();
        assertEquals(Arrays.asList("PROCESSED", "S1 OK=0 KO=1, S2 OK=2 KO=0", 2),
                Arrays.asList(processed.get("status"), processed.get("error_history"), processed.get("execution_count")));
    }
}
