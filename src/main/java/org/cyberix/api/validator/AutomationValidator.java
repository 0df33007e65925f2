package org.cyberix.api.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.api.exception.ActionForbiddenException;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.dto.Constantes;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.exception.IngenicoBusinessApiException;

/**
 * Validates an account creation request, collecting missing mandatory fields into one message
 * while unknown offers, unknown products, duplicates and bad price conditions abort at once with
 * their own exception.
 */
public class AutomationValidator {

    /**
     * Blank strings count as missing, so a field holding only spaces is reported the same as a
     * null one.
     */
    public static void validateRequestDTO(AccountDTO accountRequestDTO) throws IngenicoBusinessApiException {

        List<String> errors = new ArrayList<>();

        // check if all mandatory attributes for accountDto are filled
        if (StringUtils.isBlank((accountRequestDTO.getSalesOrg())))
            errors.add("salesOrg");
        if (StringUtils.isBlank((accountRequestDTO.getCompanyCode())))
            errors.add("companyCode");
        if (StringUtils.isBlank((accountRequestDTO.getPayer())))
            errors.add("payer");
        if (StringUtils.isBlank((accountRequestDTO.getDescriptionPayer())))
            errors.add("descriptionPayer");
        if (StringUtils.isBlank((accountRequestDTO.getBillTo())))
            errors.add("billTo");
        if (StringUtils.isBlank((accountRequestDTO.getDescriptionBillTo())))
            errors.add("descriptionBillTo");
        if (StringUtils.isBlank((accountRequestDTO.getSoldTo())))
            errors.add("soldTo");
        if (StringUtils.isBlank((accountRequestDTO.getDescriptionSoldTo())))
            errors.add("descriptionSoldTo");
        if (StringUtils.isBlank((accountRequestDTO.getCurrency())))
            errors.add("currency");
        if (CollectionUtils.isEmpty((accountRequestDTO.getSubscriptions())))
            errors.add("subscriptions");
        // Subscriptions are inspected only when the list is present, so their nested errors are
        // appended after the account level names.
        if (!errors.contains("subscriptions")) validateSubscriptions(accountRequestDTO, errors);
        if (!errors.isEmpty()) {
            // A single error gives "field X is missing"; several are joined with ", ", e.g.
            // salesOrg and currency give "fields salesOrg, currency are missing".
            if (errors.size() == 1)
                throw new IngenicoBusinessApiException("field " + errors.get(0) + " is missing");
            else {
                StringBuilder errorsPropre = new StringBuilder();
                errors.forEach(s -> errorsPropre.append(s).append(", "));
                // Removes the trailing ", " left by the last append; at least two entries exist
                // here, so the length is never below two.
                errorsPropre.delete(errorsPropre.length()-2, errorsPropre.length());
                throw new IngenicoBusinessApiException("fields " + errorsPropre + " are missing");
            } 
        }
    }

    /**
     * Checks if all mandatory attributes for subscription List are filled and if no subscription is duplicated
     * @param accountRequestDTO
     * @param errors
     */
    private static void validateSubscriptions(AccountDTO accountRequestDTO, List<String> errors) {
        // Duplicate detection relies on SubscriptionDTO equality and hashing; two entries equal to
        // each other collapse into one set element.
        Set<SubscriptionDTO> verifSouscriptions = new HashSet<>();
        // Size is taken before the loop so it can be compared with the set size after every
        // subscription has been added.
        int nbSubscriptions = accountRequestDTO.getSubscriptions().size();
        for (SubscriptionDTO subscriptionDTO : accountRequestDTO.getSubscriptions()) {
            verifSouscriptions.add(subscriptionDTO);
            // check if subscription offer is well filled and exists in the offers mapping
            if (StringUtils.isBlank((subscriptionDTO.getOffer()))) 
                errors.add("offer for subscription " +subscriptionDTO.getSalesDoc());
            else if (!Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.containsKey(subscriptionDTO.getOffer())) {
                // An unknown offer is not collected as a missing field but stops validation with
                // EntityDoesNotExistsException, discarding errors gathered so far.
                String errOfferDoesNotExistMsg = "The offer " + subscriptionDTO.getOffer() + " for subscription "+subscriptionDTO.getSalesDoc()+ " does not exist";
                throw new EntityDoesNotExistsException(errOfferDoesNotExistMsg);
            }
            // check if subscription mandatory attributes are well filled
            if (StringUtils.isBlank((subscriptionDTO.getSalesDoc())))
                errors.add("salesDoc");
            if (StringUtils.isBlank((subscriptionDTO.getBillingCycle())))
                errors.add("billingCycle for subscription " +subscriptionDTO.getSalesDoc());
            // Services are validated only when present, because validateServices iterates the list
            // and looks up the offer in the mapping.
            boolean servicesEmptyErreur = false;
            //check if services is empty
            if (CollectionUtils.isEmpty((subscriptionDTO.getServices()))) {
                errors.add("services for subscription " +subscriptionDTO.getSalesDoc());
                servicesEmptyErreur = true;
            }
            // if services is not empty, check if all subscription services are filled
            if (!servicesEmptyErreur) validateServices(subscriptionDTO, errors);
            //externalReference is required when trackerName is filled and is not 'SLM'
            if (StringUtils.isBlank((subscriptionDTO.getExternalReference())) && StringUtils.isNotBlank((subscriptionDTO.getTrackerName())) && !(subscriptionDTO.getTrackerName().equals("SLM")))
                errors.add("externalReference for subscription " +subscriptionDTO.getSalesDoc());
            //trackerName is required when externalReference is filled
            if (StringUtils.isNotBlank((subscriptionDTO.getExternalReference())) && StringUtils.isBlank((subscriptionDTO.getTrackerName())) && !("SLM".equals(subscriptionDTO.getTrackerName())))
                errors.add("trackerName for subscription " +subscriptionDTO.getSalesDoc());
            // contractCode and poNumber are always required, regardless of tracker settings.
            if (StringUtils.isBlank((subscriptionDTO.getContractCode())))
                errors.add("contractCode for subscription " +subscriptionDTO.getSalesDoc());
            if (StringUtils.isBlank((subscriptionDTO.getPoNumber())))
                errors.add("PONumber for subscription " +subscriptionDTO.getSalesDoc());
        }
        //check if a subscription exist two times in subscription List
        if (verifSouscriptions.size() != nbSubscriptions) throw new ActionForbiddenException("A subscription is duplicated");

    }

    /**
     * Reaching here with a non-blank offer means the offer was found in the mapping; a blank offer
     * is already reported missing, and its products are then not checked against it.
     */
    private static void validateServices(SubscriptionDTO subscriptionDTO, List<String> errors) {
        // Remembers every product and command post pair seen, so a pair repeated anywhere in the
        // list is detected.
        Set<List<String>> commandPostList = new HashSet<>();
        for (ServiceDTO serviceDTO : subscriptionDTO.getServices()) {
            //check if product and command post are not duplicated
            if (serviceDTO.getProduct() != null && serviceDTO.getCommandPost() != null && commandPostList.contains(Arrays.asList(serviceDTO.getProduct(), serviceDTO.getCommandPost()))) {
                // A repeated product and command post pair aborts validation instead of being
                // collected.
                throw new ActionForbiddenException("Service with code " +serviceDTO.getProduct() +" and command_post "+ serviceDTO.getCommandPost()+ " is duplicated");
            }
            // Stored before the blank checks, so a null product or command post is also recorded
            // in a pair.
            commandPostList.add(Arrays.asList(serviceDTO.getProduct(), serviceDTO.getCommandPost()));
            // check if commandPost is well filled
            if (StringUtils.isBlank((serviceDTO.getCommandPost())))
                errors.add("commandPost for subscription " +subscriptionDTO.getSalesDoc());
            //check if HWCode is well filled
            if (StringUtils.isBlank((serviceDTO.getHwCode()))) 
                errors.add("HWCode for subscription " +subscriptionDTO.getSalesDoc());
            //check if product is well filled
            if (StringUtils.isBlank((serviceDTO.getProduct()))) errors.add("product for subscription " +subscriptionDTO.getSalesDoc());
            else if (StringUtils.isNotBlank(subscriptionDTO.getOffer())) {
                // Looks up the offer's product map, which must exist for the product check below
                // to work.
                Map<String, String[]> selectedOffer = Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.get(subscriptionDTO.getOffer());
                // A product not listed for the offer aborts with EntityDoesNotExistsException.
                if (!selectedOffer.containsKey(serviceDTO.getProduct())) {
                    String errProductDoesNotExistMsg = "The product " + serviceDTO.getProduct() + " for subscription " + subscriptionDTO.getSalesDoc() + " is not associated with the offer " + subscriptionDTO.getOffer();
                    throw new EntityDoesNotExistsException(errProductDoesNotExistMsg);
                }
            }
            //check if isSelfdeclaration is well filled
            if (serviceDTO.getIsSelfdeclaration() == null)
                errors.add("isSelfDeclaration for subscription " +subscriptionDTO.getSalesDoc());
            //check if salesPriceHW is well filled
            if (serviceDTO.getSalesPriceHW() == null)
                errors.add("salesPriceHW for subscription " +subscriptionDTO.getSalesDoc());
            //check if currencySalesPriceHW is well filled
            if (StringUtils.isBlank((serviceDTO.getCurrencySalesPriceHW())))
                errors.add("currencySalesPriceHW for subscription " +subscriptionDTO.getSalesDoc());
            //check if refuseStatus is well filled
            if (serviceDTO.getRefuseStatus() != null && serviceDTO.getRefuseStatus().equals(""))
                errors.add("refuseStatus for subscription " +subscriptionDTO.getSalesDoc());
            //check if quantity is well filled
            if (serviceDTO.getQuantity() == null)
                errors.add("quantity for subscription " +subscriptionDTO.getSalesDoc());
            //check if priceCondList is empty
            if (CollectionUtils.isEmpty(serviceDTO.getPriceCond()))
                errors.add("priceCond for subscription " +subscriptionDTO.getSalesDoc());
            else
                validatePriceCond(serviceDTO, errors, subscriptionDTO.getSalesDoc(), subscriptionDTO.getOffer());
        }
    }

    /**
     * Checks each price condition's fields, then requires the set of names to match exactly the
     * price attributes configured for the offer and product.
     */
    private static void validatePriceCond(ServiceDTO serviceDTO,
                                          List<String> errors, String salesDoc, String offer) {
        // A set of names so that duplicates shrink its size relative to the price condition count.
        Set<String> verifPriceAttributesInPriceCondDto = new HashSet<>();
        // Relies on validateServices having confirmed the product belongs to the offer before this
        // call; a blank offer or product, already reported missing, has no price attributes.
        String[] priceAttributesByOfferAndProduct = StringUtils.isBlank(offer) || StringUtils.isBlank(serviceDTO.getProduct()) ? new String[0]
                : Constantes.OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING.get(offer).get(serviceDTO.getProduct());

        for (PriceCondDTO priceCondDTO : serviceDTO.getPriceCond()) {
            //check if priceCond name is well filled
            if (StringUtils.isBlank(priceCondDTO.getName()))
                errors.add("name for one priceCond object of subscription " +salesDoc);
            else {
                // Blank names are left out of the set, so they also make the count comparison
                // below fail.
                verifPriceAttributesInPriceCondDto.add(priceCondDTO.getName());
            }
            //check if price is well filled
            if (priceCondDTO.getPrice() == null) errors.add("price for one priceCond object of subscription " +salesDoc);
            //check if currencyServices is well filled
            if (StringUtils.isBlank(priceCondDTO.getCurrencyServices()))
                errors.add("currencyServices for one priceCond object of subscription " +salesDoc);
        }

        int priceAttributesByOfferAndProductSize = priceAttributesByOfferAndProduct.length;
        int priceCondNumber = serviceDTO.getPriceCond().size();

        // All required attributes present and the count equal to the required count together mean
        // no duplicates and no extra names, e.g. required {A,B} with names A, A, B fails on count
        // 3 versus 2.
        if (!(verifPriceAttributesInPriceCondDto.containsAll(List.of(priceAttributesByOfferAndProduct)) && priceCondNumber == priceAttributesByOfferAndProductSize)
                && errors.isEmpty()) {
            String errPriceAttributes = "There is an error with the name field of one of your PriceCond object for the subscription "+ salesDoc +". This may be due " +
                    "to one of the following problems: "+
                    "[[1]] The name field for one of the PriceCond object is not associated with the offer and the product selected. "+
                    "[[2]] All price attributes are mandatory for a selected offer and product. There may be a missing PriceCond object whose name field is one of the " +
                    "required price attributes. "+
                    "[[3]] A name field is duplicated on several PriceCond objects.";
            throw new ActionForbiddenException(errPriceAttributes);
        }
    }
}
