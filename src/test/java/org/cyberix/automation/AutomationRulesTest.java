/*
 * Exercises AutomationValidator.validateRequestDTO and the AutomationMapper builders on edited
 * copies of one sample account. Each test re-parses the file, changes a field or two, and then
 * compares an exception's exact message or the mapped DTO values. message ties each refusal to its
 * exception type, so a right message from the wrong type still fails.
 */
package org.cyberix.automation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.exception.ActionForbiddenException;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.api.validator.AutomationValidator;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.exception.IngenicoBusinessApiException;
import org.cyberix.mapper.AutomationMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.fasterxml.jackson.databind.ObjectMapper;

/** AutomationValidator's and AutomationMapper's rules on variants of account.json. */
class AutomationRulesTest {

    static AccountDTO account() throws Exception {
        return new ObjectMapper().readValue(new File("src/test/resources/automation/account.json"), AccountDTO.class);
    }

    /**
     * The first service of the first subscription, AJT_SD1.
     */
    static ServiceDTO service(AccountDTO account) {
        return account.getSubscriptions().get(0).getServices().get(0);
    }

    /**
     * Fails unless exactly the given exception type, or a subclass, is thrown.
     */
    static String message(Class<? extends Exception> type, AccountDTO account) {
        Executable validate = () -> AutomationValidator.validateRequestDTO(account);
        return assertThrows(type, validate).getMessage();
    }

    @Test
    void missingFieldsGiveTheOneFieldOrTheManyFieldsMessage() throws Exception {
        // The unedited sample must pass, so each later failure comes from its own edit alone.
        assertDoesNotThrow(() -> AutomationValidator.validateRequestDTO(account()));
        AccountDTO account = account();
        // A blank payer counts as missing, and one missing field uses the singular wording.
        account.setPayer(" ");
        assertEquals("field payer is missing", message(IngenicoBusinessApiException.class, account));
        account = account();
        account.setSalesOrg(null);
        account.setCurrency("");
        account.getSubscriptions().get(0).setPoNumber(null);
        service(account).setQuantity(null);
        // With four gaps, the fields are joined by commas under "fields ... are missing". The
        // account fields come first, then the subscription's, and the service quantity is reported
        // against its subscription.
        assertEquals("fields salesOrg, currency, quantity for subscription AJT_SD1, PONumber for subscription AJT_SD1 are missing",
                message(IngenicoBusinessApiException.class, account));
    }

    @Test
    void aBlankOfferOrProductIsReportedMissingBeforeItsProductsOrPriceConditionsAreChecked() throws Exception {
        AccountDTO account = account();
        account.getSubscriptions().get(0).setOffer(" ");
        // A blank offer is reported as missing, not as an unknown offer.
        assertEquals("field offer for subscription AJT_SD1 is missing", message(IngenicoBusinessApiException.class, account));
        account = account();
        service(account).setProduct("");
        assertEquals("field product for subscription AJT_SD1 is missing", message(IngenicoBusinessApiException.class, account));
    }

    @Test
    void unknownOfferOrProductIsRefused() throws Exception {
        AccountDTO account = account();
        account.getSubscriptions().get(1).setOffer("OF_NONE");
        // The refusal names the second subscription, so all subscriptions are checked, not only
        // the first.
        assertEquals("The offer OF_NONE for subscription AJT_SD2 does not exist", message(EntityDoesNotExistsException.class, account));
        account = account();
        service(account).setProduct("PR_NONE");
        // The message names the subscription's offer, AXIUM OS.
        assertEquals("The product PR_NONE for subscription AJT_SD1 is not associated with the offer AXIUM OS",
                message(EntityDoesNotExistsException.class, account));
    }

    @Test
    void duplicatedSubscriptionOrServiceIsRefused() throws Exception {
        AccountDTO account = account();
        account.getSubscriptions().get(1).setSalesDoc("AJT_SD1");
        // Two subscriptions with the same sales document are refused.
        assertEquals("A subscription is duplicated", message(ActionForbiddenException.class, account));
        account = account();
        account.getSubscriptions().get(0).setServices(List.of(service(account), service(account)));
        // A service repeated with the same product and command post is refused, and both values
        // are named.
        assertEquals("Service with code PR_SLM_SERVER and command_post CP1 is duplicated", message(ActionForbiddenException.class, account));
    }

    @Test
    void priceConditionNamesMustBeExactlyTheProductsPriceAttributes() throws Exception {
        AccountDTO account = account();
        service(account).getPriceCond().get(0).setName("ZA02");
        // Only the start of the message is compared.
        assertTrue(message(ActionForbiddenException.class, account).startsWith("There is an error with the name field of one of your "
                + "PriceCond object for the subscription AJT_SD1."));
        account = account();
        PriceCondDTO za01 = service(account).getPriceCond().get(0);
        service(account).setPriceCond(List.of(za01, za01));
        // A repeated ZA01 is refused too; only the exception type is checked here.
        message(ActionForbiddenException.class, account);
    }

    @Test
    void hierarchyGetsTheAccountCodeAndTheTaasCycleWhenATaasOfferIsSubscribed() throws Exception {
        AccountDTO account = account();
        assertEquals("AJT_P1_B1_T1", AutomationMapper.buildAccountCode(account));
        // With both subscriptions, one of them on a TAAS offer, the hierarchy cycle takes the
        // _TAAS suffix.
        assertEquals("BC_ANDROID_MONTHLY_25TH_TAAS", AutomationMapper.accountDtoToHierarchyDto(account).getBillingCycleCode());
        account.setSubscriptions(account.getSubscriptions().subList(0, 1));
        assertEquals("AJT_P1_B1_T1", AutomationMapper.accountDtoToHierarchyDto(account).getCustomerCode());
        // With the first subscription alone, the suffix is dropped.
        assertEquals("BC_ANDROID_MONTHLY_25TH", AutomationMapper.accountDtoToHierarchyDto(account).getBillingCycleCode());
    }

    @Test
    void subscriptionsGetTheMappedCycleAndThePriceConditionsThenTheFixedAttributes() throws Exception {
        AccountDTO account = account();
        account.getSubscriptions().get(0).setBillingCycle("BC_QUATERLY_25TH");
        account.getSubscriptions().get(1).setBillingCycle("BC_OTHER");
        List<SubscriptionDto> subscriptions = AutomationMapper.toSubscriptionsDtoCore(account.getSubscriptions(), "UA1");
        // BC_QUATERLY_25TH maps to BC_ANDROID_QUATERLY_25TH, while an unknown cycle like BC_OTHER
        // passes unchanged.
        assertEquals("[BC_ANDROID_QUATERLY_25TH, BC_OTHER]", subscriptions.stream().map(SubscriptionDto::getBillingCycle).collect(Collectors.toList()).toString());
        var product = ((SubscriptionAndProductsToInstantiateDto) subscriptions.get(0)).getProductToInstantiateDto().get(0);
        // Attributes come in a set order: the price conditions as double values (ZA01=10.0), then
        // HWCODE, COMMAND_POST and REFUSE_STATUS as strings, the last one null.
        assertEquals("UA1 PR_SLM_SERVER 2 [ZA01=null/10.0, HWCODE=HW-A920/null, COMMAND_POST=CP1/null, REFUSE_STATUS=null/null]",
                subscriptions.get(0).getUserAccount() + " " + product.getProductCode() + " " + product.getQuantity() + " "
                        + product.getAttributeInstances().stream().map(a -> a.getOrderAttributeCode() + "=" + a.getStringValue() + "/"
                                + a.getDoubleValue()).collect(Collectors.toList()));
        account.getSubscriptions().get(0).setBillingCycle("BC_MONTHLY_25TH");
        assertEquals("BC_ANDROID_MONTHLY_25TH", AutomationMapper.toSubscriptionsDtoCore(account.getSubscriptions(), "UA1").get(0).getBillingCycle());
    }
}
