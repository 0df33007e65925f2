/*
 * Runs end-to-end checks that share one database. The setup loads reference data, stores the
 * mass-import field map on the provider, and creates the account through the API once. The @Order
 * values fix the sequence, and later tests rely on state left by earlier ones: notifications in
 * test 3 zero the quantities that test 5 then sees. read gives each lookup its own unit of work.
 * describe flattens a subscription into one string that is compared whole.
 */
package org.cyberix.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.host.ExampleHost;
import org.cyberix.host.Platform;
import org.cyberix.model.BaseEntity;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.service.crm.impl.ProviderService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.fasterxml.jackson.databind.ObjectMapper;

/** The automation API and the four scripts through the example host, on reference.sql and account.json. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AutomationJobsTest {

    static final String DIR = "src/test/resources/automation/";
    static final ObjectMapper JSON = new ObjectMapper();

    @BeforeAll
    static void load() {
        // The count must track reference.sql; adding a statement there means changing this text.
        assertEquals("11 statements executed", ExampleHost.execute("sql", DIR + "reference.sql"));
        // Each of the 25 names maps from its "FIELD_" form to itself, for example FIELD_SALES_ORG
        // to SALES_ORG.
        Map<String, String> config = Stream.of("SALES_ORG", "PAYER_CODE", "PAYER_DESCRIPTION", "BILL_TO", "BILL_TO_DESCRIPTION",
                "SOLD_TO", "SOLD_TO_DESCRIPTION", "CURRENCY", "SALES_DOC", "BILLING_CYCLE", "COMMAND_POST", "HW_CODE", "PRODUCT",
                "QUANTITY", "PRICE", "EXTERNAL_REFERENCE", "TRACKER_NAME", "CONTRACT_CODE", "COMPANY_CODE", "PO_NUMBER",
                "IS_SELF_DECLARATION", "SALES_PRICE_HW", "CURRENCY_SALES_PRICE_HW", "CREATED_ON", "REMAINING_DURATION")
                .collect(Collectors.toMap(k -> "FIELD_" + k, k -> k));
        ((ProviderService) ExampleHost.bean("ProviderService")).getProvider().setCfValue("CF_MASS_SUB_IMPORT_CONFIG", config);
        // Ends the current platform work with true after the provider change, before the API runs;
        // read ends its work with false instead.
        Platform.end(true);
        // A successful call renders its null result as the text "null". Refusals come back as
        // "ERROR: ..." text, as test 4 shows.
        assertEquals("null", ExampleHost.execute("call", "AutomationAPI", "createOrUpdateAccountHierarchyAndSubscription", DIR + "account.json"));
    }

    /**
     * Any lazily loaded data must be read inside work. The finally block ends the unit of work
     * with false even when work throws, so one failed lookup does not leave it open for the next.
     */
    static <T> T read(Function<EntityManager, T> work) {
        try {
            return work.apply(Platform.entityManager());
        } finally {
            Platform.end(false);
        }
    }

    /**
     * getSingleResult throws when no row or several rows carry the code, so codes must be unique
     * per entity type.
     */
    static <T extends BaseEntity> T find(EntityManager em, Class<T> type, String code) {
        return em.createQuery("from " + type.getSimpleName() + " where code = :code", type).setParameter("code", code).getSingleResult();
    }

    /**
     * Only the first service instance is used.
     */
    static ServiceInstance si(EntityManager em, String subscription) {
        return find(em, Subscription.class, subscription).getServiceInstances().get(0);
    }

    /** The subscription, its hierarchy's descriptions, some custom fields, its service instances and contracts. */
    static String describe(String code) {
        return read(em -> {
            Subscription s = find(em, Subscription.class, code);
            var ba = s.getUserAccount().getBillingAccount();
            // For AJT_SD1 after creation, the string reads as follows: status ACTIVE, user account
            // AJT_P1_B1_T1, descriptions Sold-to 1/Bill-to 1/Payer 1, bill-to B1, PO number PO1,
            // remaining duration null. Then comes each service as code, quantity/initial quantity,
            // and attributes; the attributes are sorted, so their stored order does not matter.
            // Last is the count of ContractIng rows sharing the contract code.
            return s.getStatus() + " " + s.getUserAccount().getCode() + " " + s.getUserAccount().getDescription() + "/"
                    + ba.getDescription() + "/" + ba.getCustomerAccount().getDescription() + " " + ba.getCfValue("CF_BA_BILL_TO")
                    + " " + s.getCfValue("CF_SUB_PONUMBER") + " " + s.getCfValue("CF_REMAINING_DURATION") + " "
                    + s.getServiceInstances().stream().map(si -> si.getCode() + " " + si.getQuantity().intValue() + "/" + si.getCfValue("CF_SI_INITIAL_QUANTITY") + " "
                            + si.getAttributeInstances().stream().map(a -> a.getAttribute().getCode() + "="
                                    + (a.getStringValue() != null ? a.getStringValue() : a.getDoubleValue())).sorted().collect(Collectors.toList()))
                            .collect(Collectors.toList())
                    + " contracts=" + em.createQuery("select count(c) from ContractIng c where c.code = :code")
                            .setParameter("code", s.getCfValue("CF_SUB_CONTRACT_CODE")).getSingleResult();
        });
    }

    /** What the platform's notification does when a service instance is created; the host fires none. */
    static void notifyServices(String subscription) {
        // The ids are collected inside read first. The script then runs once per instance with a
        // ServiceInstance context, and each run must return "null".
        for (long id : read(em -> find(em, Subscription.class, subscription).getServiceInstances().stream().map(ServiceInstance::getId).collect(Collectors.toList())))
            assertEquals("null", ExampleHost.execute("script", "ScriptNotifServiceInstanceIngenico", "CONTEXT_ENTITY=ServiceInstance:" + id));
    }

    static String callApi(AccountDTO account) throws Exception {
        // The API takes a file path, so each call overwrites this one file under target.
        File file = new File("target/ajt-account.json");
        JSON.writeValue(file, account);
        return ExampleHost.execute("call", "AutomationAPI", "createOrUpdateAccountHierarchyAndSubscription", file.getPath());
    }

    static AccountDTO account() throws Exception {
        // A fresh parse per call keeps one case's edits out of the next.
        return JSON.readValue(new File(DIR + "account.json"), AccountDTO.class);
    }

    @Test
    @Order(1)
    void importScriptCreatesAnActiveSubscriptionAndARepeatedRecordChangesNothing() {
        String record = "record=" + DIR + "record.json";
        // Creates AJT_SD3 from record.json.
        assertEquals("null", ExampleHost.execute("script", "MassSubscriptionImportScript", record));
        notifyServices("AJT_SD3");
        String notified = describe("AJT_SD3");
        // After notification, the quantity shows 0/3: it is zeroed, and the 3 is kept as the
        // initial quantity.
        assertEquals("ACTIVE AJT_P2_B2_T2 Sold-to 2/Bill-to 2/Payer 2 B2 PO3 12 [PR_SLM_SERVER 0/3 "
                + "[COMMAND_POST=CP1, HWCODE=HW-A920, REFUSE_STATUS=null, ZA01=12.5]] contracts=1", notified);
        // Re-importing the same record must leave the whole description identical. That covers the
        // zeroed quantity and the single contract, so a second contract or a restored quantity
        // would fail the check.
        assertEquals("null", ExampleHost.execute("script", "MassSubscriptionImportScript", record));
        assertEquals(notified, describe("AJT_SD3"));
    }

    @Test
    @Order(2)
    void apiCreatesTheHierarchyAndBothSubscriptions() {
        // No notification has run yet, so the quantities are still as sent (2 and 4) and the
        // initial quantity is null.
        assertEquals("ACTIVE AJT_P1_B1_T1 Sold-to 1/Bill-to 1/Payer 1 B1 PO1 null [PR_SLM_SERVER 2/null "
                + "[COMMAND_POST=CP1, HWCODE=HW-A920, REFUSE_STATUS=null, ZA01=10.0]] contracts=2", describe("AJT_SD1"));
        assertEquals("ACTIVE AJT_P1_B1_T1 Sold-to 1/Bill-to 1/Payer 1 B1 PO2 null [PR_SELF_DECLARATION 4/null "
                + "[COMMAND_POST=CP2, HWCODE=HW-M70, REFUSE_STATUS=null, ZA01=5.0]] contracts=2", describe("AJT_SD2"));
    }

    @Test
    @Order(3)
    void serviceInstanceNotificationRecordsInitialQuantityAndRemainingOpening() {
        // Both subscriptions are notified here, so test 5 sees both quantities zeroed.
        notifyServices("AJT_SD1");
        notifyServices("AJT_SD2");
        // For AJT_SD2, the values are: initial quantity 4, remaining opening 720.0, quantity 0,
        // and the billing account flagged self-declaring.
        assertEquals("4 720.0 0 true", read(em -> {
            ServiceInstance si = si(em, "AJT_SD2");
            return si.getCfValue("CF_SI_INITIAL_QUANTITY") + " " + si.getSubscription().getCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD")
                    + " " + si.getQuantity().intValue() + " " + si.getSubscription().getUserAccount().getBillingAccount().getCfValue("CF_BA_IS_SELF");
        }));
    }

    @Test
    @Order(4)
    void impossibleUpdatesAreRefused() throws Exception {
        AccountDTO account = account();
        account.getSubscriptions().get(0).setExternalReference("EXT9");
        // The external reference set at creation cannot be changed.
        assertEquals("ERROR: Field externalReference can't be updated", callApi(account));
        account = account(); // AJT_SD2 was created without an external reference
        account.getSubscriptions().get(1).setExternalReference("EXT2");
        // A reference cannot be added later either, even with a tracker name.
        account.getSubscriptions().get(1).setTrackerName("GEMS");
        assertEquals("ERROR: Field externalReference can't be updated", callApi(account));
        account = account();
        account.getSubscriptions().get(1).setOffer("AXIUM OS");
        // The message names the subscription's existing offer.
        assertEquals("ERROR: Offer AXIUM OS is different from subscription TAAS_002", callApi(account));
        account = account();
        account.getSubscriptions().get(1).setBillingCycle("BC_MONTHLY_25TH");
        // The request cycle is first mapped to its BC_ANDROID_ form, and the message shows that
        // mapped code.
        assertEquals("ERROR: BillingCycle BC_ANDROID_MONTHLY_25TH is different from subscription BC_ANDROID_YEARLY_25TH", callApi(account));
        account = account();
        // A new payer yields a different account code, and moving AJT_SD1 to another customer is
        // refused.
        account.setPayer("P9");
        assertEquals("ERROR: Subscription AJT_SD1 is already attached to customer with code AJT_P1_B1_T1", callApi(account));
    }

    @Test
    @Order(5)
    void aResentProductUpdatesItsHwCodeButNotThePriceConditionMatrix() throws Exception {
        AccountDTO account = account();
        account.getSubscriptions().get(0).getServices().get(0).setHwCode("HW-A77");
        account.getSubscriptions().get(0).getServices().get(0).getPriceCond().get(0).setPrice(99.0);
        // The resend changes the HW code and tries a price of 99.0.
        assertEquals("null", callApi(account));
        // The HW code becomes HW-A77, but ZA01 stays 10.0. The 0/2 comes from test 3's
        // notification; the resend does not restore the quantity.
        assertEquals("ACTIVE AJT_P1_B1_T1 Sold-to 1/Bill-to 1/Payer 1 B1 PO1 null [PR_SLM_SERVER 0/2 "
                + "[COMMAND_POST=CP1, HWCODE=HW-A77, REFUSE_STATUS=null, ZA01=10.0]] contracts=2", describe("AJT_SD1"));
        assertEquals("ACTIVE AJT_P1_B1_T1 Sold-to 1/Bill-to 1/Payer 1 B1 PO2 null [PR_SELF_DECLARATION 0/4 "
                + "[COMMAND_POST=CP2, HWCODE=HW-M70, REFUSE_STATUS=null, ZA01=5.0]] contracts=2", describe("AJT_SD2"));
        // The stored price matrix keeps its first value, 10.0 in EUR, so the resent 99.0 is
        // ignored.
        assertEquals(Map.of("ZA01", "10.0|EUR"), read(em -> si(em, "AJT_SD1").getCfValue("CF_SI_PRICE_COND_MATRIX")));
    }

    @Test
    @Order(6)
    void subscriptionNotificationRecordsInitialQuantityAndRemainingOpening() throws Exception {
        AccountDTO account = account(); // a fresh subscription: AJT_SD1's quantity was already recorded and zeroed
        // Payer P4 gives a new customer, and only the first subscription is kept, renamed AJT_SD4.
        account.setPayer("P4");
        account.getSubscriptions().get(0).setSalesDoc("AJT_SD4");
        account.setSubscriptions(account.getSubscriptions().subList(0, 1));
        assertEquals("null", callApi(account));
        long id = read(em -> find(em, Subscription.class, "AJT_SD4").getId());
        // The subscription-level script runs here, and its return value is not checked.
        ExampleHost.execute("script", "ScriptNotifInitialQuantitySubscriptionIngenico", "CONTEXT_ENTITY=Subscription:" + id);
        // Here the initial quantity 2 is stored on the subscription itself, and its service
        // quantity is zeroed.
        assertEquals("2 720.0 0", read(em -> {
            Subscription s = em.find(Subscription.class, id);
            return s.getCfValue("CF_SI_INITIAL_QUANTITY") + " " + s.getCfValue("CF_SUB_REMAINING_OPENING_OF_THE_PERIOD") + " "
                    + s.getServiceInstances().get(0).getQuantity().intValue();
        }));
    }

    @Test
    @Order(7)
    void invoiceSplittingGivesAHardwareAndASoftwareGroup() throws Exception {
        // Adds the two invoice lines that the split works on.
        assertEquals("2 statements executed", ExampleHost.execute("sql", DIR + "invoice-lines.sql"));
        long id = read(em -> find(em, Subscription.class, "AJT_SD1").getUserAccount().getBillingAccount().getId());
        // The script groups the billing account's invoice lines and returns JSON: a list of
        // groups, each with an invoiceKey and its invoiceLines.
        List<Map<String, Object>> groups = JSON.readValue(ExampleHost.execute("script", "InvoiceSplittingScript",
                "invoiceLinesGroup=BillingAccount:" + id), List.class);
        // Each key maps to its line codes, so the account code with a _HARDWARE and a _SOFTWARE
        // suffix must each hold exactly one line.
        assertEquals(Map.of("AJT_P1_B1_T1_HARDWARE", "[AJT_IL0]", "AJT_P1_B1_T1_SOFTWARE", "[AJT_IL1]"), groups.stream().collect(Collectors.toMap(
                g -> (String) g.get("invoiceKey"), g -> ((List<Map<String, Object>>) g.get("invoiceLines")).stream().map(l -> l.get("code")).collect(Collectors.toList()).toString())));
    }
}
