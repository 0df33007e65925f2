/*
 * Imports one subscription record per call. init reads a mapping of column names from a provider
 * custom field. execute uses that mapping to pull values out of the record map and build one
 * account, subscription, service and price condition tree. It then validates the tree and passes
 * it, with a creation date and a rounded remaining duration, to AutomationAPI. init must run
 * before execute, because every record lookup goes through the enum values that init fills.
 * Failures become a BusinessException, unless the record is null, empty or has a recordType key;
 * such a record is skipped without error.
 */
package org.cyberix.service.script;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.AutomationAPI;
import org.cyberix.api.validator.AutomationValidator;
import org.cyberix.commons.utils.StringUtils;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.model.crm.Provider;
import org.cyberix.service.crm.impl.ProviderService;
import org.cyberix.service.utils.DateUtils;

/**
 * Object in charge of executing the subscription import over the bellow fields:
 *
 * @see org.cyberix.service.script.MassSubscriptionImportScript#init(java.util.Map) (ID corresponds to the key in the custome filed config map, referred to all over the
 * content of this script)
 *
 * @see org.cyberix.dto.automation.AccountDTO
 * @see org.cyberix.dto.automation.SubscriptionDTO
 * @see org.cyberix.dto.automation.ServiceDTO
 * @see org.cyberix.dto.automation.PriceCondDTO
 * @see org.cyberix.api.AutomationAPI
 */
public class MassSubscriptionImportScript extends Script {

    /**
     * Resolved when the script instance is created; provider is read only by init.
     */
    private final Provider provider = ((ProviderService) getServiceInterface(ProviderService.class.getSimpleName())).getProvider();
    private final AutomationAPI automationAPI = (AutomationAPI) getServiceInterface(AutomationAPI.class.getSimpleName());
    /**
     * Context key under which execute expects the record map.
     */
    private static final String FIELD_RECORD_NAME = "record";

    /**
     * Each constant's name is the key looked up in the config map, and its value is the name of
     * the record column that holds that field. Enum constants are single JVM-wide instances, so
     * these values are shared by every instance of this script and are overwritten by each init.
     */
    enum Fields {

        FIELD_SALES_ORG,

        FIELD_PAYER_CODE,

        FIELD_PAYER_DESCRIPTION,

        FIELD_BILL_TO,

        FIELD_BILL_TO_DESCRIPTION,

        FIELD_SOLD_TO,

        FIELD_SOLD_TO_DESCRIPTION,

        FIELD_CURRENCY,

        FIELD_SALES_DOC,

        FIELD_BILLING_CYCLE,

        FIELD_COMMAND_POST,

        FIELD_HW_CODE,

        FIELD_PRODUCT,

        FIELD_QUANTITY,

        FIELD_PRICE,

        FIELD_EXTERNAL_REFERENCE,

        FIELD_TRACKER_NAME,

        FIELD_CONTRACT_CODE,

        // Read into the fields the validator requires and the other columns do not give.
        FIELD_COMPANY_CODE, FIELD_PO_NUMBER, FIELD_IS_SELF_DECLARATION, FIELD_SALES_PRICE_HW, FIELD_CURRENCY_SALES_PRICE_HW,

        FIELD_CREATED_ON,

        FIELD_REMAINING_DURATION;

        private String value;

        void setValue(String value) {
            this.value = value;
        }

        String getValue() {
            return value;
        }
    }


    @Override
    public void init(Map<String, Object> context) {
        // Every constant needs an entry. The first missing one stops init with a BusinessException
        // naming it, and the constants before it keep their new values.
        Map<String, String> config = (Map<String, String>) provider.getCfValue("CF_MASS_SUB_IMPORT_CONFIG");
        for (Fields field : Fields.values()) {
            if (!config.containsKey(field.name()))
                throw new BusinessException("A required parameter of the Job was not found: " + field.name());
            field.setValue(config.get(field.name()));
        }
    }

    @Override
    public void execute(Map<String, Object> methodContext) throws BusinessException {

        log.info("Start creating of account hierarchy for context={}", methodContext);

        Map<String, Object> record = null;
        try {
            record = (Map<String, Object>) methodContext.get(FIELD_RECORD_NAME);
            // Map the values in the config file(custom field config map) with the corresponding one in the map
            AccountDTO accountDTO = readAccountDtoRecord(record);
            String subscriptionDateCreatedOnString = (String) record.get(Fields.FIELD_CREATED_ON.getValue());
            Date subscriptionDateCreatedOn = DateUtils.stringToDate(subscriptionDateCreatedOnString, "dd/MM/yyyy");
            // The duration may hold a decimal and is rounded half up, e.g. "11.5" gives 12 and
            // "11.4" gives 11; a blank value gives null. A non-numeric value throws
            // NumberFormatException, which the catch below handles.
            Double remainingDurationDouble = StringUtils.isBlank(record.get(Fields.FIELD_REMAINING_DURATION.getValue())) ? null : Double.parseDouble((String) record.get(Fields.FIELD_REMAINING_DURATION.getValue()));
            Integer remainingDuration = remainingDurationDouble == null ? null : (int) Math.round(remainingDurationDouble);
            // Validate the exhaustive of the fields
            AutomationValidator.validateRequestDTO(accountDTO);
            // And if no error happen create the hierarchy
            automationAPI.createOrUpdateAccountHierarchyAndSubscription(accountDTO, subscriptionDateCreatedOn, remainingDuration);

            log.info("Account hierarchy created successfully");
        } catch (Exception e) {
            // Rethrow the error unless the record is empty or carries a record type
            if (record != null && !record.isEmpty() && !record.containsKey("recordType")) {
                // Only the message is kept; the original exception type and stack trace are not
                // passed on.
                throw new BusinessException(e.getMessage());
            }
        }
    }

    /**
     * Map the values in the config file(custome filed config map) with the corresponding one in the map
     *
     * @param record the map passed in args
     * @return an AccountDTO which will be used to create the hierarchy
     */
    private AccountDTO readAccountDtoRecord(Map<String, Object> record) {
        // Builds exactly one subscription with one service and one price condition, so a record
        // describes only one line of each.
        AccountDTO accountDTO = new AccountDTO();
        accountDTO.setSalesOrg((String) record.get(Fields.FIELD_SALES_ORG.getValue()));
        accountDTO.setPayer((String) record.get(Fields.FIELD_PAYER_CODE.getValue()));
        accountDTO.setDescriptionPayer((String) record.get(Fields.FIELD_PAYER_DESCRIPTION.getValue()));
        accountDTO.setBillTo((String) record.get(Fields.FIELD_BILL_TO.getValue()));
        accountDTO.setDescriptionBillTo((String) record.get(Fields.FIELD_BILL_TO_DESCRIPTION.getValue()));
        accountDTO.setSoldTo((String) record.get(Fields.FIELD_SOLD_TO.getValue()));
        accountDTO.setDescriptionSoldTo((String) record.get(Fields.FIELD_SOLD_TO_DESCRIPTION.getValue()));
        accountDTO.setCurrency((String) record.get(Fields.FIELD_CURRENCY.getValue()));
        accountDTO.setCompanyCode((String) record.get(Fields.FIELD_COMPANY_CODE.getValue()));

        List<SubscriptionDTO> subscriptions = new ArrayList<>();
        SubscriptionDTO subscriptionDTO = new SubscriptionDTO();
        subscriptionDTO.setSalesDoc((String) record.get(Fields.FIELD_SALES_DOC.getValue()));
        // The offer code is fixed and does not come from the record.
        subscriptionDTO.setOffer("AXIUM OS");
        subscriptionDTO.setBillingCycle((String) record.get(Fields.FIELD_BILLING_CYCLE.getValue()));
        subscriptionDTO.setContractCode((String) record.get(Fields.FIELD_CONTRACT_CODE.getValue()));
        subscriptionDTO.setTrackerName((String) record.get(Fields.FIELD_TRACKER_NAME.getValue()));
        subscriptionDTO.setExternalReference((String) record.get(Fields.FIELD_EXTERNAL_REFERENCE.getValue()));
        subscriptionDTO.setPoNumber((String) record.get(Fields.FIELD_PO_NUMBER.getValue()));
        subscriptions.add(subscriptionDTO);

        List<ServiceDTO> services = new ArrayList<>();
        ServiceDTO serviceDTO = new ServiceDTO();
        serviceDTO.setProduct((String) record.get(Fields.FIELD_PRODUCT.getValue()));
        serviceDTO.setHwCode((String) record.get(Fields.FIELD_HW_CODE.getValue()));
        // Blank gives null. Otherwise Boolean.valueOf gives true only for "true" in any letter
        // case, so "yes" or "1" become false.
        serviceDTO.setIsSelfdeclaration(StringUtils.isBlank(record.get(Fields.FIELD_IS_SELF_DECLARATION.getValue())) ? null : Boolean.valueOf((String) record.get(Fields.FIELD_IS_SELF_DECLARATION.getValue())));
        // Blank gives null. A non-numeric value throws NumberFormatException, which execute turns
        // into a BusinessException.
        serviceDTO.setSalesPriceHW(StringUtils.isBlank(record.get(Fields.FIELD_SALES_PRICE_HW.getValue())) ? null : Double.valueOf((String) record.get(Fields.FIELD_SALES_PRICE_HW.getValue())));
        serviceDTO.setCurrencySalesPriceHW((String) record.get(Fields.FIELD_CURRENCY_SALES_PRICE_HW.getValue()));

        List<PriceCondDTO> priceConds = new ArrayList<>();
        PriceCondDTO priceCondDTO = new PriceCondDTO();
        priceCondDTO.setName("ZA01");
        priceCondDTO.setPrice(StringUtils.isBlank(record.get(Fields.FIELD_PRICE.getValue())) ? null : Double.parseDouble((String) record.get(Fields.FIELD_PRICE.getValue())));
        // Reads the same currency column as the account, so the price condition always carries the
        // account's currency.
        priceCondDTO.setCurrencyServices((String) record.get(Fields.FIELD_CURRENCY.getValue()));
        priceConds.add(priceCondDTO);
        serviceDTO.setPriceCond(priceConds);

        // Must be a whole number: "3" parses, but "3.0" throws NumberFormatException, unlike the
        // price and duration columns, which accept decimals.
        serviceDTO.setQuantity(StringUtils.isBlank(record.get(Fields.FIELD_QUANTITY.getValue())) ? null : Integer.parseInt((String) record.get(Fields.FIELD_QUANTITY.getValue())));
        serviceDTO.setCommandPost((String) record.get(Fields.FIELD_COMMAND_POST.getValue()));
        services.add(serviceDTO);
        subscriptionDTO.setServices(services);
        accountDTO.setSubscriptions(subscriptions);

        return accountDTO;
    }

}
