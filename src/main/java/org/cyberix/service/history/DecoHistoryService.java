/*
 * Records the outcome of terminal decommissioning batches for each billing account and
 * subscription, and reads the most recent records back as DTOs. The batch form of create first
 * groups the response DTOs by subscription code with findDifferentSubscriptionCode. It then counts
 * successes and failures per group in addDecommissioningHistory and persists one row per group. In
 * the two-argument variant it also lowers the subscription's PR_SELF_DECLARATION quantity by the
 * processed count. The single-DTO create stores only the billing account and the counts. Reads go
 * through a named query and keep at most the last five rows it returns.
 */
package org.cyberix.service.history;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.dto.history.HistoryItemResponseDTO;
import org.cyberix.dto.terminalDecommissioning.TerminalDecommissioningResponseDTO;
import org.cyberix.model.DecomissioningHistory;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;

/**
 * A container-managed stateless bean, so by default each public method runs inside a container
 * transaction. The rows persisted and the quantities updated in one call therefore commit
 * together.
 */
@Stateless
public class DecoHistoryService extends PersistenceService<DecomissioningHistory> {

    /**
     * Turns billing account codes into entities for every new history row.
     */
    @Inject
    private BillingAccountService billingAccountService;

    /**
     * Turns the subscription codes of the response DTOs into entities.
     */
    @Inject
    private SubscriptionService subscriptionService;

    /**
     * Used only to write back the reduced PR_SELF_DECLARATION quantity.
     */
    @Inject
    private ServiceInstanceService serviceInstanceService;

    // Recuperation de la liste des histories
    public List<HistoryItemResponseDTO> findDecommissioningHistoryByBillingAccount(String billingAccountCode){
        // find HistoryList by BillingAccount
        List<DecomissioningHistory> decommissioningHistoryList = getEntityManager()
                .createNamedQuery("DecomissioningHistory.getDecomissioningHistory")
                .setParameter("billingAccountCode", billingAccountCode).getResultList();

        // Limiting Result to 5 elements retrieve last 5 elements
        if(decommissioningHistoryList.size() < 6){
            // Five or fewer rows are returned whole; because the check is < 6, exactly five rows
            // also take this path.
            return toDtoList(decommissioningHistoryList);
        }
        // Keeps the tail of the query's order. With 8 rows, subList(3, 8) returns rows 3 to 7, the
        // last five. Which rows count as latest depends on the ordering of the named query.
        return toDtoList(decommissioningHistoryList.subList(decommissioningHistoryList.size() - 5, decommissioningHistoryList.size()));
    }

    private List<HistoryItemResponseDTO> toDtoList(List<DecomissioningHistory> decommissioningHistoryList) {
        // Maps each entity to one DTO and keeps the order.
        return decommissioningHistoryList.stream().map(this::toDto).collect(Collectors.toList());
    }

    /**
     * Every history row must have a billing account. Rows saved through
     * create(HistoryItemResponseDTO) have no subscription and get no subscription code.
     */
    private HistoryItemResponseDTO toDto(DecomissioningHistory decomissioningHistory) {
        HistoryItemResponseDTO historyItemResponseDTO = new HistoryItemResponseDTO();
        // The status date is the row's updated timestamp, not its created one. The setters are
        // chained, so each returns the DTO.
        historyItemResponseDTO.setStatusDate(decomissioningHistory.getUpdated())
                .setNbrItemProcessed(decomissioningHistory.getNbrItemProcessed())
                .setNbrItemRejected(decomissioningHistory.getNbrItemRejected())
                .setBillingAccountCode(decomissioningHistory.getBillingAccount().getCode())
                .setSubscriptionCode(decomissioningHistory.getSubscription() == null ? null : decomissioningHistory.getSubscription().getCode())
                .setType(decomissioningHistory.getType());
        return historyItemResponseDTO;
    }

    /**
     * Stores a row with no subscription and no type. The billing account is looked up from the
     * DTO's code.
     */
    public void create(HistoryItemResponseDTO historyItemResponseDTO){
        DecomissioningHistory decomissioningHistory = new DecomissioningHistory();
        decomissioningHistory.setBillingAccount(billingAccountService.findByCode(historyItemResponseDTO.getBillingAccountCode()));
        // Created and updated come from two separate new Date() calls, so they can differ by a few
        // milliseconds.
        decomissioningHistory.setCreated(new Date());
        decomissioningHistory.setUpdated(new Date());
        decomissioningHistory.setNbrItemProcessed(historyItemResponseDTO.getNbrItemProcessed());
        decomissioningHistory.setNbrItemRejected(historyItemResponseDTO.getNbrItemRejected());
        // Resolves to the inherited create(entity), not to this overload, because the argument is
        // the entity type.
        create(decomissioningHistory);
    }

    public void create(List<TerminalDecommissioningResponseDTO> terminalDecommissioningResponseDTOList, String billingAccountCode){

        // Gives one history row per distinct subscription code, in the order the codes first
        // appear.
        List<String> distinctSubscriptionCodeList = findDifferentSubscriptionCode(terminalDecommissioningResponseDTOList);
        List<DecomissioningHistory> decommissioningHistoryList = new ArrayList<>();

        for(String distinctSubscriptionCode : distinctSubscriptionCodeList){
            // Create an history item for each subscription
            decommissioningHistoryList.add(addDecommissioningHistory(terminalDecommissioningResponseDTOList, billingAccountCode, distinctSubscriptionCode));
        }

        // Every row is built, with all its lookups, before any row is persisted.
        for (DecomissioningHistory decomissioningHistory : decommissioningHistoryList){
            // Saving the decommissioningHistoryList in the database
            create(decomissioningHistory);
            // Only service instances whose code is PR_SELF_DECLARATION are adjusted; the
            // subscription's other instances keep their quantity.
            decomissioningHistory.getSubscription().getServiceInstances().stream().filter(t -> t.getCode().equals("PR_SELF_DECLARATION"))
                    .forEach(t ->{
                        // Example: a quantity of 20 with 3 items processed becomes 17. longValue
                        // drops any fractional part of the stored quantity before the subtraction.
                        t.setQuantity(new BigDecimal(t.getQuantity().longValue() - decomissioningHistory.getNbrItemProcessed().longValue()));
                        // Mise à jour de la ligne
                        serviceInstanceService.update(t);
                    });
        }
    }

    /** One history row of the given action type per subscription of the responses. */
    public void create(List<TerminalDecommissioningResponseDTO> terminalDecommissioningResponseDTOList, String billingAccountCode, String type) {
        // Unlike the two-argument overload, this leaves service instance quantities untouched and
        // stamps every row with the given type.
        for (String subscriptionCode : findDifferentSubscriptionCode(terminalDecommissioningResponseDTOList)) {
            DecomissioningHistory decomissioningHistory = addDecommissioningHistory(terminalDecommissioningResponseDTOList, billingAccountCode, subscriptionCode);
            // Replaces the default SELF_DECOMISSIONING type set by addDecommissioningHistory.
            decomissioningHistory.setType(type);
            create(decomissioningHistory);
        }
    }

    public List<String> findDifferentSubscriptionCode(List<TerminalDecommissioningResponseDTO> terminalDecommissioningResponseDTOList){
        List<String> subscriptionCodeList = new ArrayList<>();
        for(TerminalDecommissioningResponseDTO terminalDecommissioningResponseDTO : terminalDecommissioningResponseDTOList){
            // Null codes are kept as well; distinct() then collapses duplicate codes, and nulls
            // with them.
            subscriptionCodeList.add(terminalDecommissioningResponseDTO.getSubscriptionCode());
        }
        // Implementing distinct method in Java8
        return subscriptionCodeList.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Builds the row but does not persist it; callers call create. The whole response list is
     * scanned once per subscription code.
     */
    public DecomissioningHistory addDecommissioningHistory(List<TerminalDecommissioningResponseDTO> terminalDecommissioningResponseDTOList, String billingAccountCode, String distinctSubscriptionCode){
        DecomissioningHistory decomissioningHistory = new DecomissioningHistory();
        decomissioningHistory.setBillingAccount(billingAccountService.findByCode(billingAccountCode)); // Setting BillingAccount
        decomissioningHistory.setSubscription(subscriptionService.findByCode(distinctSubscriptionCode)); // Setting Subscription
        decomissioningHistory.setCreated(new Date());
        decomissioningHistory.setUpdated(new Date());
        // Default type, which the three-argument create overwrites.
        decomissioningHistory.setType("SELF_DECOMISSIONING");
        // Counting processed and rejected items of this subscription
        Long nbrItemProcessed = 0L;
        Long nbrItemRejected = 0L;
        for (TerminalDecommissioningResponseDTO terminalDecommissioningResponseDTO : terminalDecommissioningResponseDTOList){
            // Counts only the responses that belong to this subscription.
            if (terminalDecommissioningResponseDTO.getSubscriptionCode().equals(distinctSubscriptionCode)){
                // Only the first message of each response decides. SUCCESS counts as processed and
                // any other status as rejected; for example, SUCCESS, another status, SUCCESS
                // gives 2 processed and 1 rejected.
                if(terminalDecommissioningResponseDTO.getMessageList().get(0).getStatus().equals(ActionStatusEnum.SUCCESS)){
                    nbrItemProcessed++;
                }
                else{
                    nbrItemRejected++;
                }

            }
        }
        // The counts are stored on the row that the caller persists.
        decomissioningHistory.setNbrItemProcessed(nbrItemProcessed);
        decomissioningHistory.setNbrItemRejected(nbrItemRejected);
        return decomissioningHistory;
    }
}
