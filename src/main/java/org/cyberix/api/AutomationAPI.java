/*
 * Takes one AccountDTO and, in a new transaction, creates or updates the customer's account
 * hierarchy, then its subscriptions and their service instances, then the contracts, and finally
 * the descriptions. The hierarchy step must run first because the billing account it produces
 * receives custom fields right away, and the subscriptions are attached to the user account code
 * derived from the same DTO. Existing service instances are matched to requested products by
 * product code plus the COMMAND_POST attribute; matched ones are updated in place and unmatched
 * products are instantiated. Custom fields are read and written through the
 * customFieldInstanceService inherited from BaseApi.
 */
package org.cyberix.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.apache.commons.lang3.ObjectUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.account.AccountHierarchyApi;
import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.ActionForbiddenException;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.api.exception.CyberixApiException;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.dto.contractIng.ContractIngDTO;
import org.cyberix.exception.IngenicoBusinessApiException;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.mapper.AutomationMapper;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.InstanceStatusEnum;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.automation.AutomationService;
import org.cyberix.service.billing.impl.AttributeInstanceService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.billing.impl.UserAccountService;
import org.cyberix.service.contract.ContractIngService;
import org.cyberix.service.cpq.AttributeService;
import org.cyberix.service.cpq.order.CommercialOrderService;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;

@Stateless
public class AutomationAPI extends BaseApi {

	private static final Logger logger = Logger.getLogger(AutomationAPI.class.getName());

	@Inject
	private SubscriptionApi subscriptionApi;

	@Inject
	private AutomationService automationService;

	@Inject
	private AccountHierarchyApi accountHierarchyApi;

	@Inject
	private UserAccountService userAccountService;

	@Inject
	private SubscriptionService subscriptionService;

	@Inject
	private SellerService sellerService;

	@Inject
	private BillingAccountService billingAccountService;

	@Inject
	private ServiceInstanceService serviceInstanceService;

	@Inject
	private AttributeInstanceService attributeInstanceService;

	@Inject
	private RecognizeRevenueService recognizeRevenueService;

	@Inject
	private ContractIngService contractIngService;

	@Inject
	private AttributeService attributeService;

	@Inject
	private CommercialOrderService commercialOrderService;

	/**
	 * Delegates with no subscription date and no remaining duration, so newly created
	 * subscriptions get a null subscription date and first-time initialized subscriptions store
	 * null in CF_REMAINING_DURATION.
	 */
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void createOrUpdateAccountHierarchyAndSubscription(AccountDTO postData) throws IngenicoBusinessApiException {
		createOrUpdateAccountHierarchyAndSubscription(postData, null, null);
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public void createOrUpdateAccountHierarchyAndSubscription(AccountDTO postData, Date subscriptionDate, Integer remainingDuration) throws IngenicoBusinessApiException {
		// Any IngenicoBusinessException raised by the steps below is rethrown as
		// IngenicoBusinessApiException carrying only its message, so the original cause and stack
		// trace are lost.
		try {
			createOrUpdateAccountHierarchy(postData);

			createOrUpdateSubscriptions(postData, subscriptionDate, remainingDuration);

			// Contracts are created after the subscriptions so a failure in the earlier steps
			// stops processing before any contract is added.
			createContractsIfNotExists(postData);

			automationService.setDescriptions(postData);

		} catch (IngenicoBusinessException e) {
			throw new IngenicoBusinessApiException(e.getMessage());
		}
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	private void createContractsIfNotExists(AccountDTO postData) {
		// Calls createIfNotExist once per service of every subscription, keyed by the
		// subscription's contract code and the service's command post; two services with the same
		// pair pass the same contract again, and createIfNotExist decides what happens to it.
		postData.getSubscriptions().forEach(subscriptionDTO ->
				subscriptionDTO.getServices().forEach(serviceDTO -> {
					ContractIngDTO contractIng = new ContractIngDTO();
					contractIng.setCode(subscriptionDTO.getContractCode());
					contractIng.setCommandPost(serviceDTO.getCommandPost());
					contractIngService.createIfNotExist(contractIng);
				}));
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	private void createOrUpdateAccountHierarchy(AccountDTO postData) throws IngenicoBusinessException {
		// The customer code of the mapped hierarchy is also used below as the billing account
		// code, so the mapper must produce matching codes for setBillingAccountCustomFields to
		// find the account.
		AccountHierarchyDto accountHierarchyDto = AutomationMapper.accountDtoToHierarchyDto(postData);

		// The country code sent with the hierarchy always comes from the seller's trading country
		// rather than from the incoming DTO.
		String sellerCountryCode = getSellerCountryCode(accountHierarchyDto.getSellerCode());

		accountHierarchyDto.setCountryCode(sellerCountryCode);

		accountHierarchyApi.createOrUpdate(accountHierarchyDto);

		String billingAccountCode = accountHierarchyDto.getCustomerCode();
		setBillingAccountCustomFields(billingAccountCode, postData);

		// Runs once the hierarchy and the billing account custom fields are written and before any
		// subscription is looked up.
		userAccountService.commit();
	}

	/**
	 * Creates the subscription from the DTO and then instantiates the DTO's products on it;
	 * activation is left to the caller.
	 */
	private Subscription subscribeAndInstantiateProducts(SubscriptionAndProductsToInstantiateDto postData) throws CyberixApiException, BusinessException {
		Subscription subscription = subscriptionApi.create(postData);
		automationService.instantiateProducts(subscription, postData);
		return subscription;
	}

	@TransactionAttribute(TransactionAttributeType.REQUIRED)
	private void createOrUpdateSubscriptions(AccountDTO postData, Date subscriptionDate, Integer remainingDuration) throws IngenicoBusinessException {
		String userAccountCode = AutomationMapper.buildAccountCode(postData);

		// Get all subscription dto
		List<SubscriptionDTO> subscriptionDTOS = postData.getSubscriptions();
		// Each core DTO is later cast to SubscriptionAndProductsToInstantiateDto, so the mapper
		// must return that subtype or the cast throws ClassCastException.
		List<SubscriptionDto> subscriptionDtoCoreList = AutomationMapper.toSubscriptionsDtoCore(postData.getSubscriptions(), userAccountCode);

		for (SubscriptionDto subscriptionDtoCore : subscriptionDtoCoreList) {
			// Loads serviceInstances, offer and billingCycle with the subscription because
			// checkImpossibleUpdates reads the offer and billing cycle codes.
			Subscription subscription = subscriptionService.findByCode(subscriptionDtoCore.getCode(), Arrays.asList("serviceInstances", "offer", "billingCycle"));

			// If subscription doesn't exist, we create it and activate it
			if (subscription == null) {
				// A new subscription takes the caller's date, which is null when the short
				// overload is used, and is activated with the current time.
				subscriptionDtoCore.setSubscriptionDate(subscriptionDate);
				subscription = subscribeAndInstantiateProducts((SubscriptionAndProductsToInstantiateDto) subscriptionDtoCore);

				subscriptionApi.activateSubscription(subscription.getCode(), new Date());
			} else {
				// Check impossible updates
				checkImpossibleUpdates(subscription, subscriptionDtoCore);

				// If service instances aren't instantiated, we instantiate them
				var productsToInstantiate = new ArrayList<ProductToInstantiateDto>();
				// Service instances are reloaded through a named query that fetches their
				// attributes, since checkIfSame and updateIfNeeded read COMMAND_POST, HWCODE and
				// REFUSE_STATUS from them.
				var services = serviceInstanceService.getEntityManager()
						.createNamedQuery("ServiceInstance.findBySubscriptionIdLoadAttributes", ServiceInstance.class)
						.setParameter("subscriptionId", subscription.getId())
						.getResultList();

				// Example: an existing instance P1 with COMMAND_POST "A" and a requested P1 with
				// COMMAND_POST "B" do not match, so the request is queued as a new product and the
				// old instance is left untouched.
				for (ProductToInstantiateDto productInstanceDto : ((SubscriptionAndProductsToInstantiateDto)subscriptionDtoCore).getProductToInstantiateDto()) {
					boolean found = false;
					for (ServiceInstance serviceInstance : services) {
						if (checkIfSame(serviceInstance, productInstanceDto)) {

							found = true;
							updateIfNeeded(serviceInstance, productInstanceDto);
							break;
						}
					}
					if (!found) {
						productsToInstantiate.add(productInstanceDto);
					}
				}

				// The subscription is re-activated only when at least one new product was
				// instantiated; updates to matched instances alone do not trigger activation.
				if (!productsToInstantiate.isEmpty()) {
					subscriptionApi.instanciateProduct(subscription.getCode(), productsToInstantiate);
					subscriptionApi.activateSubscription(subscription.getCode(), new Date());
				}
			}
		}

		// Runs after every subscription has been created or updated, because the custom field step
		// fails when a subscription or service instance is missing.
		setSubscriptionCustomFields(subscriptionDTOS, remainingDuration);
	}

	/**
	 * Offer, billing cycle and owning user account cannot change on an existing subscription; any
	 * difference aborts the whole request with an IngenicoBusinessException.
	 */
	private void checkImpossibleUpdates(Subscription subscription, SubscriptionDto subscriptionDtoCore) throws IngenicoBusinessException {
		if (!subscription.getOffer().getCode().equals(subscriptionDtoCore.getOfferTemplate())) {
			throw new IngenicoBusinessException("Offer " + subscriptionDtoCore.getOfferTemplate() + " is different " +
					"from subscription " + subscription.getOffer().getCode());
		}

		if (!subscription.getBillingCycle().getCode().equals(subscriptionDtoCore.getBillingCycle())) {
			throw new IngenicoBusinessException("BillingCycle " + subscriptionDtoCore.getBillingCycle() + " is different " +
					"from subscription " + subscription.getBillingCycle().getCode());
		}
		if(!subscription.getUserAccount().getCode().equals(subscriptionDtoCore.getUserAccount())){
			throw new IngenicoBusinessException("Subscription "+subscriptionDtoCore.getCode()+" is already attached to customer with code "+subscription.getUserAccount().getCode());
		}
	}

	/**
	 * Two instances count as the same only when the codes are equal and both sides carry a
	 * COMMAND_POST attribute with equal string values; a missing COMMAND_POST on either side makes
	 * the product look new.
	 */
	private boolean checkIfSame(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto) {
		if (!serviceInstance.getCode().equals(productInstanceDto.getProductCode())) {
			return false;
		}
		Optional<AttributeInstance> serviceAttributeInstance = serviceInstance.getAttributeInstances().stream()
				.filter(ai -> ai.getAttribute().getCode().equals("COMMAND_POST"))
				.findFirst();

		Optional<OrderAttributeDto> productAttributeInstance = productInstanceDto.getAttributeInstances().stream()
				.filter(ai -> ai.getOrderAttributeCode().equals("COMMAND_POST"))
				.findFirst();

		return serviceAttributeInstance.isPresent() && productAttributeInstance.isPresent() &&
				serviceAttributeInstance.get().getStringValue().equals(productAttributeInstance.get().getStringValue());
	}

	/**
	 * Both the DTO and the instance must carry HWCODE and REFUSE_STATUS attributes, since each
	 * lookup ends in Optional.get() and throws NoSuchElementException when the attribute is
	 * absent.
	 */
	private void updateIfNeeded(ServiceInstance serviceInstance, ProductToInstantiateDto productInstanceDto) {

		String attributeCode="HWCODE";
		OrderAttributeDto orderAttributeDto = productInstanceDto.getAttributeInstances().stream()
						.filter(code -> code.getOrderAttributeCode().equals(attributeCode)).findFirst().get();
		AttributeInstance attributeInstance = serviceInstance.getAttributeInstances().stream()
						.filter(qt -> qt.getAttribute().getCode().equals(attributeCode)).findFirst().get();
		// The code comparison repeats what checkIfSame already ensured, so the decision rests on
		// the HWCODE values: for example, "HW2" requested against a stored "HW1" triggers an
		// update, while equal values skip it.
		boolean update = serviceInstance.getCode().equals(productInstanceDto.getProductCode()) &&
				!orderAttributeDto.getStringValue().equals(attributeInstance.getStringValue());

		if (update) {
			// The attribute instance is reloaded with its attribute so the value is changed on a
			// managed entity rather than on the copy loaded by the named query.
			attributeInstance = attributeInstanceService.findById(attributeInstance.getId(),List.of("attribute"));
			attributeInstance.setStringValue(orderAttributeDto.getStringValue());
			// The same attribute is loaded twice with different fetch lists, and the offer
			// template attribute from the second load is copied onto the first, so the entity
			// passed to update carries both associations.
			Attribute attribute= attributeService.findById(attributeInstance.getAttribute().getId(),List.of("productVersionAttributes"));
			Attribute attribute2= attributeService.findById(attributeInstance.getAttribute().getId(),List.of("offerTemplateAttribute"));
			attribute.setOfferTemplateAttribute(attribute2.getOfferTemplateAttribute());
			attributeInstance.setAttribute(attribute);
			attributeInstanceService.update(attributeInstance);
		}
		//update INITIALQUANTITY CF if modified
		if (!customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY").equals(productInstanceDto.getQuantity().longValue())){
			var longCFInitialQuantity = (Long) customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY");
			recognizeRevenueService.updateRevenueRecognition(serviceInstance,productInstanceDto, longCFInitialQuantity);
			customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_INITIAL_QUANTITY", productInstanceDto.getQuantity().longValue());
			serviceInstanceService.updateNoCheck(serviceInstance);
		}
        String attributeCode1="REFUSE_STATUS";
        OrderAttributeDto orderAttributeDto1 = productInstanceDto.getAttributeInstances().stream()
                .filter(code -> code.getOrderAttributeCode().equals(attributeCode1)).findFirst().get();
        AttributeInstance attributeInstance1 = serviceInstance.getAttributeInstances().stream()
                .filter(qt -> qt.getAttribute().getCode().equals(attributeCode1)).findFirst().get();
        // A non-empty REFUSE_STATUS on an ACTIVE instance stores the refusal value and suspends
        // the instance as of now; an empty or null value, or any other status, leaves it
        // unchanged.
        if(InstanceStatusEnum.ACTIVE.equals(serviceInstance.getStatus()) && orderAttributeDto1.getStringValue() != null && ! orderAttributeDto1.getStringValue().isEmpty()){
            attributeInstance1.setStringValue(orderAttributeDto1.getStringValue());
            // The instance is reloaded with its charge instances, subscription and user account
            // before serviceSuspension is called.
            serviceInstance = serviceInstanceService.findById(serviceInstance.getId(),Arrays.asList("chargeInstances", "subscription", "subscription.userAccount"));
            serviceInstanceService.serviceSuspension(serviceInstance,new Date());
        }
	}



	/**
	 * The trading country is fetched with the seller so its country code can be read; an unknown
	 * seller code raises EntityDoesNotExistsException.
	 */
	public String getSellerCountryCode(String sellerCode) throws IngenicoBusinessException {
		var seller = sellerService.findByCode(sellerCode, List.of("tradingCountry"));
		if (seller == null) {
			throw new EntityDoesNotExistsException(Seller.class, sellerCode);
		}
		return seller.getTradingCountry().getCountryCode();
	}

	/**
	 * Each subscription is looked up by its sales document code, and its payment method chain is
	 * loaded with it.
	 */
	public void setSubscriptionCustomFields(List<SubscriptionDTO> subscriptionDTOList, Integer remainingDuration) throws IngenicoBusinessException {
		for (SubscriptionDTO subscriptionDTO : subscriptionDTOList) {
			String code = subscriptionDTO.getSalesDoc();
			logger.log(Level.INFO, "Find Subscription by code: " + code);
			Subscription subscription = subscriptionService.findByCode(code, Arrays.asList("userAccount", "userAccount.billingAccount", "userAccount.billingAccount.customerAccount", "userAccount" +
					".billingAccount.customerAccount.paymentMethods"));
			// With a single argument this is a plain null check on the subscription.
			if (ObjectUtils.allNotNull(subscription)) {
				// A missing or null CF_SUB_INITIALIZED counts as not yet initialized, so external
				// reference, tracker name, contract duration, remaining duration and contract code
				// are written only on the first pass and then frozen.
				if (!(Boolean.TRUE.equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_INITIALIZED")))) {
					customFieldInstanceService.setCFValue(subscription, "CF_SUB_INITIALIZED", Boolean.TRUE);
					customFieldInstanceService.setCFValue(subscription, "CF_SUB_EXTERNAL_REFERENCE", subscriptionDTO.getExternalReference());
					customFieldInstanceService.setCFValue(subscription, "CF_SUB_TRACKER_NAME", subscriptionDTO.getTrackerName());
					customFieldInstanceService.setCFValue(subscription, "CF_CONTRACT_DURATION", subscriptionDTO.getContractDuration());
					customFieldInstanceService.setCFValue(subscription, "CF_REMAINING_DURATION", remainingDuration);
					customFieldInstanceService.setCFValue(subscription, "CF_SUB_CONTRACT_CODE", subscriptionDTO.getContractCode());
				} else {
					// On later passes a null value in the DTO keeps the stored field; only a
					// non-null value that differs from it raises ActionForbiddenException.
					if (subscriptionDTO.getExternalReference() != null && !subscriptionDTO.getExternalReference().equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_EXTERNAL_REFERENCE"))) {
						logger.log(Level.SEVERE, "Field externalReference can't be updated");
						throw new ActionForbiddenException("Field externalReference can't be updated");
					}
					if (subscriptionDTO.getTrackerName() != null && !subscriptionDTO.getTrackerName().equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_TRACKER_NAME"))) {
						logger.log(Level.SEVERE, "Field trackerName can't be updated");
						throw new ActionForbiddenException("Field trackerName can't be updated");
					}
					if (subscriptionDTO.getContractCode() != null && !subscriptionDTO.getContractCode().equals(customFieldInstanceService.getCFValue(subscription, "CF_SUB_CONTRACT_CODE"))) {
						logger.log(Level.SEVERE, "Field contractCode can't be updated");
						throw new ActionForbiddenException("Field contractCode can't be updated");
					}
				}
				// The PO number is overwritten on every call, even with null, whereas invoice
				// split and annual rate are written only when supplied.
				customFieldInstanceService.setCFValue(subscription, "CF_SUB_PONUMBER", subscriptionDTO.getPoNumber());
				//Check if exist and not null
				if (subscriptionDTO.getInvoiceSplit() != null) {
					customFieldInstanceService.setCFValue(subscription, "CF_SUB_INVOICE_SPLIT", subscriptionDTO.getInvoiceSplit());
				}
				if (subscriptionDTO.getAnnualRate() != null) {
					customFieldInstanceService.setCFValue(subscription, "CF_SUB_ANNUAL_RATE", subscriptionDTO.getAnnualRate());
				}
				subscriptionService.updateNoCheck(subscription);
			} else {
				logger.log(Level.SEVERE, "Subscription not found with code: " + code);
				throw new IngenicoBusinessException("Subscription not found with code: " + code);
			}
			// Runs only after the subscription was found and updated, since the not-found branch
			// throws before reaching it.
			setServiceInstanceCustomFields(subscriptionDTO, subscription);
		}
	}

	/**
	 * Each service DTO must match an existing instance by product code and COMMAND_POST value; the
	 * first one with no match throws EntityDoesNotExistsException and stops the remaining
	 * services.
	 */
	private void setServiceInstanceCustomFields(SubscriptionDTO subscriptionDTO, Subscription subscription) {
		for (ServiceDTO serviceInstanceDTO : subscriptionDTO.getServices()) {
			String productType = serviceInstanceDTO.getProduct();
			String commandPostValue = serviceInstanceDTO.getCommandPost();

			ServiceInstance serviceInstance = subscription.getServiceInstances().stream().filter(si -> si.getCode().equals(productType))
					.filter(si -> si.getAttributeInstances().stream().anyMatch(attr -> attr.getAttribute().getCode().equals("COMMAND_POST") && attr.getStringValue().equals(commandPostValue)))
					.findFirst()
					.orElse(null);

			if (serviceInstance != null) {
				customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_IS_SELF_DECLARATION",
						serviceInstanceDTO.getIsSelfdeclaration());
				customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_SALES_PRICE_HW", serviceInstanceDTO.getSalesPriceHW());
				customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_CURRENCY_SALES_PRICE_HW", serviceInstanceDTO.getCurrencySalesPriceHW());
				setPriceCondCustomFieldsOnServiceInstance(serviceInstanceDTO, serviceInstance);
				serviceInstanceService.updateNoCheck(serviceInstance);
			} else {
				String errorMessage = "ServiceInstance not found with product type = " + productType + " and COMMAND_POST = " + commandPostValue;
				logger.log(Level.SEVERE, errorMessage);
				throw new EntityDoesNotExistsException(errorMessage);
			}
		}
	}

	private void setPriceCondCustomFieldsOnServiceInstance(ServiceDTO serviceInstanceDTO, ServiceInstance serviceInstance) {
		// The price matrix is written only when the field is still empty, so later requests never
		// change stored prices.
		if (customFieldInstanceService.getCFValue(serviceInstance, "CF_SI_PRICE_COND_MATRIX") == null) {
			Map<String, String> priceCondMap = new HashMap<>();
			for (PriceCondDTO priceCondDTO : serviceInstanceDTO.getPriceCond()) {
				StringBuilder priceStringBuilder = new StringBuilder();
				priceStringBuilder.append(priceCondDTO.getPrice());
				priceStringBuilder.append("|");
				priceStringBuilder.append(priceCondDTO.getCurrencyServices());
				String priceString = priceStringBuilder.toString();
				// Each entry maps the condition name to "price|currency", for example price 10 and
				// currency EUR give "10|EUR"; when two conditions share a name, the later one
				// replaces the earlier.
				priceCondMap.put(priceCondDTO.getName(), priceString);
			}
			customFieldInstanceService.setCFValue(serviceInstance, "CF_SI_PRICE_COND_MATRIX", priceCondMap);
		}

	}

	/**
	 * Payer, bill-to, sold-to and company code are always overwritten, even with null, while
	 * vendor and vendor description are written only when supplied; an unknown code raises
	 * EntityDoesNotExistsException.
	 */
	public void setBillingAccountCustomFields(String code, AccountDTO accountDTO) throws IngenicoBusinessException {
		logger.log(Level.INFO, "Find billing account by code: " + code);
		BillingAccount billingAccount = billingAccountService.findByCode(code);

		if (ObjectUtils.allNotNull(billingAccount)) {
			customFieldInstanceService.setCFValue(billingAccount, "CF_BA_PAYER", accountDTO.getPayer());
			customFieldInstanceService.setCFValue(billingAccount, "CF_BA_BILL_TO", accountDTO.getBillTo());
			customFieldInstanceService.setCFValue(billingAccount, "CF_BA_SOLD_TO", accountDTO.getSoldTo());
			customFieldInstanceService.setCFValue(billingAccount, "CF_BA_COMPANY_CODE", accountDTO.getCompanyCode());
			if (accountDTO.getVendor() != null) {
				customFieldInstanceService.setCFValue(billingAccount, "CF_BA_VENDOR", accountDTO.getVendor());
			}
			if (accountDTO.getDescriptionVendor() != null) {
				customFieldInstanceService.setCFValue(billingAccount, "CF_BA_DESCRIPTION_VENDOR", accountDTO.getDescriptionVendor());
			}

			billingAccountService.update(billingAccount);
		} else {
			logger.log(Level.SEVERE, "Billing account not found with code: " + code);
			throw new EntityDoesNotExistsException(BillingAccount.class, code);
		}
	}

	
}
