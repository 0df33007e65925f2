/*
 * Converts automation account and subscription input into the billing API's account-hierarchy and
 * subscription DTOs, and turns order-attribute DTOs into model entities. The account code built by
 * buildAccountCode serves as the customer code and email local part, and callers can reuse it to
 * derive the user account passed to toSubscriptionsDtoCore. Each subscription becomes a
 * SubscriptionAndProductsToInstantiateDto whose products carry order attributes built by
 * instantiateAttributeInstance. All methods are static and keep no shared state.
 */
package org.cyberix.mapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.api.dto.account.AccountHierarchyDto;
import org.cyberix.api.dto.billing.SubscriptionAndProductsToInstantiateDto;
import org.cyberix.api.dto.billing.SubscriptionDto;
import org.cyberix.api.dto.cpq.OrderAttributeDto;
import org.cyberix.api.dto.cpq.ProductToInstantiateDto;
import org.cyberix.api.exception.EntityDoesNotExistsException;
import org.cyberix.dto.automation.AccountDTO;
import org.cyberix.dto.automation.PriceCondDTO;
import org.cyberix.dto.automation.ServiceDTO;
import org.cyberix.dto.automation.SubscriptionDTO;
import org.cyberix.model.cpq.Attribute;
import org.cyberix.model.cpq.commercial.OrderAttribute;

public class AutomationMapper {

	
	/**
	 * Most fields are fixed values; only the customer code, seller, currency, email and billing
	 * cycle vary with the input.
	 */
	public static AccountHierarchyDto accountDtoToHierarchyDto(AccountDTO accountDto) {
		AccountHierarchyDto accountHierarchyDto = new AccountHierarchyDto();
		
		String identifier = buildAccountCode(accountDto);
		
		accountHierarchyDto.setCustomerCode(identifier);
		accountHierarchyDto.setCustomerCategoryCode("CLIENT");
		accountHierarchyDto.setSellerCode(accountDto.getSalesOrg());
		accountHierarchyDto.setCurrencyCode(accountDto.getCurrency());
		accountHierarchyDto.setTitleCode("CIE");
		accountHierarchyDto.setLastName("Automation account");
		// If any subscription's offer is in this list, the whole account gets the TAAS billing
		// cycle; with no subscriptions, anyMatch is false and the plain monthly cycle applies.
		List<String> taasOffers = List.of("TAAS_002", "TAAS_005");
		boolean hasTaasOffer = accountDto.getSubscriptions().stream()
				.anyMatch(subscriptionDTO -> taasOffers.contains(subscriptionDTO.getOffer()));
		if(hasTaasOffer) {
			accountHierarchyDto.setBillingCycleCode("BC_ANDROID_MONTHLY_25TH_TAAS");
		}else {
			accountHierarchyDto.setBillingCycleCode("BC_ANDROID_MONTHLY_25TH");
		}
		accountHierarchyDto.setLanguageCode("ENG");
		accountHierarchyDto.setEmail(identifier+"@existepas.com");
		accountHierarchyDto.setUsePrefix(false);

		accountHierarchyDto.setTaxCategoryCode("EXEMPTED");
		return accountHierarchyDto;
	}

	/**
	 * Joins four account parts with underscores, e.g. salesOrg "S1", payer "P", billTo "B", soldTo
	 * "T" give "S1_P_B_T"; String.concat throws NullPointerException if any part is null.
	 */
	public static String buildAccountCode(AccountDTO accountDto) {
		return accountDto.getSalesOrg().concat("_").concat(accountDto.getPayer())
				.concat("_").concat(accountDto.getBillTo()).concat("_").concat(accountDto.getSoldTo());
	}

	public static List<SubscriptionDto> toSubscriptionsDtoCore(List<SubscriptionDTO> subscriptionDTOList, String userAccountCode){
		List<SubscriptionDto> subscriptions=new ArrayList<>();
		for(SubscriptionDTO subscriptionPostDataDTO:subscriptionDTOList){
			SubscriptionAndProductsToInstantiateDto subscriptionDto=new SubscriptionAndProductsToInstantiateDto();
			subscriptionDto.setOfferTemplate(subscriptionPostDataDTO.getOffer());
			subscriptionDto.setCode(subscriptionPostDataDTO.getSalesDoc());
			// The billing cycle must be non-null, as switching on a null String throws
			// NullPointerException; the three listed cycles map to their BC_ANDROID_ counterparts
			// and any other code passes through unchanged.
			switch(subscriptionPostDataDTO.getBillingCycle()){
				case "BC_MONTHLY_25TH":
					subscriptionDto.setBillingCycle("BC_ANDROID_MONTHLY_25TH");
					break;
				case "BC_QUATERLY_25TH":
					subscriptionDto.setBillingCycle("BC_ANDROID_QUATERLY_25TH");
					break;
				case "BC_YEARLY_25TH":
					subscriptionDto.setBillingCycle("BC_ANDROID_YEARLY_25TH");
					break;
				default:
					subscriptionDto.setBillingCycle(subscriptionPostDataDTO.getBillingCycle());
			}
			subscriptionDto.setUserAccount(userAccountCode);
			List<ProductToInstantiateDto> productInstancesDto=new ArrayList<>();
			for(ServiceDTO serviceDTO:subscriptionPostDataDTO.getServices()){
				ProductToInstantiateDto productToInstantiateDto=new ProductToInstantiateDto();
				List<OrderAttributeDto> orderAttributeDtos=new ArrayList<>();
				// Each price condition becomes an attribute named after the condition, followed by
				// three fixed attributes taken from the service itself.
				for(PriceCondDTO priceCondDTO:serviceDTO.getPriceCond()){
					orderAttributeDtos.add(instantiateAttributeInstance(priceCondDTO.getName(), priceCondDTO.getPrice()));
				}
				orderAttributeDtos.add(instantiateAttributeInstance("HWCODE", serviceDTO.getHwCode()));
				orderAttributeDtos.add(instantiateAttributeInstance("COMMAND_POST", serviceDTO.getCommandPost()));
				orderAttributeDtos.add(instantiateAttributeInstance("REFUSE_STATUS", serviceDTO.getRefuseStatus()));
				productToInstantiateDto.setAttributeInstances(orderAttributeDtos);
				// The quantity goes through intValue, so any fractional part is dropped before
				// building the BigDecimal, e.g. 2.7 becomes 2.
				productToInstantiateDto.setQuantity(BigDecimal.valueOf(serviceDTO.getQuantity().intValue()));
				productToInstantiateDto.setProductCode(serviceDTO.getProduct());
				productInstancesDto.add(productToInstantiateDto);
			}
			subscriptionDto.setProductToInstantiateDto(productInstancesDto);
			subscriptions.add(subscriptionDto);
		}

		return subscriptions;
	}

	/**
	 * Only String and Double values are stored; any other type, or null, leaves both value fields
	 * unset and records just the code.
	 */
	private static OrderAttributeDto instantiateAttributeInstance(String code, Object value) {
		OrderAttributeDto orderAttributeDto = new OrderAttributeDto();
		orderAttributeDto.setOrderAttributeCode(code);
		if (value instanceof String)
			orderAttributeDto.setStringValue((String) value);
		if (value instanceof Double)
			orderAttributeDto.setDoubleValue((Double) value);
		return orderAttributeDto;
	}

	/**
	 * An attribute DTO with a null code yields an empty OrderAttribute without checking the
	 * attribute; otherwise a null attribute raises EntityDoesNotExistsException.
	 */
	public static OrderAttribute instantiateOrderAttribute(OrderAttributeDto orderAttributeDto, Attribute attribute) {
		OrderAttribute orderAttribute = new OrderAttribute();
		if (orderAttributeDto.getOrderAttributeCode() != null) {
			if (attribute == null) {
				throw new EntityDoesNotExistsException(Attribute.class, orderAttributeDto.getOrderAttributeCode());
			}
			// All four value fields are copied as they are, so whichever ones the DTO left null
			// stay null.
			orderAttribute.setAttribute(attribute);
			orderAttribute.setDateValue(orderAttributeDto.getDateValue());
			orderAttribute.setStringValue(orderAttributeDto.getStringValue());
			orderAttribute.setDoubleValue(orderAttributeDto.getDoubleValue());
			orderAttribute.setBooleanValue(orderAttributeDto.getBooleanValue());
		}
		return orderAttribute;
	}
	

}
