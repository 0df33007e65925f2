/*
 * Runs self-declaration processing for records supplied by the terminal service. Each record names
 * an SLM file and a billing account. The file is parsed into a report request, and its terminals
 * are checked and then processed in parallel batches. The subscription is then billed for the
 * added terminals. execute hands initJobAndGetDataToProcess and createOrUpdateTerminalsForCustomer
 * to the iterator-based parent, so nbRuns is set during init before any record is processed, and
 * it later sizes the batches. Per-record lists and maps are shared by the coherence check, the
 * async batches and the slm_file status update, and every failure path writes that status before
 * rethrowing.
 */
package org.cyberix.admin.job.selfdeclaration;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;

import org.jfree.util.Log;
import org.cyberix.admin.async.SubListCreator;
import org.cyberix.admin.job.IteratorBasedJobBean;
import org.cyberix.admin.job.JobUtils;
import org.cyberix.admin.job.selfdeclaration.async.AsyncSelfDeclarationJobBean;
import org.cyberix.api.billing.SubscriptionApi;
import org.cyberix.api.dto.account.ApplyOneShotChargeInstanceRequestDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.dto.biztalk.response.BiztalkResponseDTO;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.billing.AttributeInstance;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.model.jobs.JobInstance;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.biztalk.BiztalkService;
import org.cyberix.service.invoice.InvoiceServiceIngenico;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;

/**
 * The Class SelfDeclarationJobBean.
 *
 */
@Stateless
public class SelfDeclarationJobBean extends IteratorBasedJobBean<CustomTableRecordDto> {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -1117556720357725851L;

    /** The async self declaration job bean. */
    @Inject
    private AsyncSelfDeclarationJobBean asyncSelfDeclarationJobBean;

    /** The terminal service. */
    @Inject
    private TerminalService terminalService;

    /** The subscription service. */
    @Inject
    private SubscriptionService subscriptionService;

    /** The subscription api. */
    @Inject
    private SubscriptionApi subscriptionApi;

    /** The invoice service. */
    @Inject
    private InvoiceServiceIngenico invoiceServiceIngenico;

    /** The biztalk service. */
    @Inject
    private BiztalkService biztalkService;

    /** The service instance service. */
    @Inject
    private ServiceInstanceService serviceInstanceService;

    /** The number of run. */
    private Long nbRuns;

    /**
     * Execute.
     *
     * @param jobExecutionResult the job execution result
     * @param jobInstance the job instance
     */
    @TransactionAttribute(TransactionAttributeType.NEVER)
    public void execute(JobExecutionResultImpl jobExecutionResult, JobInstance jobInstance) {
        // Only the init and per-item callbacks are supplied; the three remaining hook arguments
        // are left null.
        super.execute(jobExecutionResult, jobInstance, this::initJobAndGetDataToProcess, this::createOrUpdateTerminalsForCustomer,
                null, null, null);
    }

    /**
     * Inits the job and get data to process.
     *
     * @param jobExecutionResult the job execution result
     * @return the optional
     */
    private Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(JobExecutionResultImpl jobExecutionResult) {

        // nbRuns comes from the job parameter or custom field of that name and defaults to 1.
        nbRuns = (Long) this.getParamOrCFValue(jobExecutionResult.getJobInstance(), "nbRuns", 1L);
        // -1 means one run per available processor, e.g. 8 on an eight-core host.
        if (nbRuns == -1) {
            nbRuns = (long) Runtime.getRuntime().availableProcessors();
        }
        return terminalService.initJobAndGetDataToProcess(true);
    }

    /**
     * Create or update terminals for customer.
     *
     * @param customEntityInstance the custom entity instance
     * @param jobExecutionResult the job execution result
     */
    private void createOrUpdateTerminalsForCustomer(CustomTableRecordDto customEntityInstance, JobExecutionResultImpl jobExecutionResult) {

        // Per-record state: completed collects outcome flags and errorHistory accumulates error
        // text. The Ko and Ok maps are filled by the coherence check and the async batches. All
        // four are later written to the slm_file status and used in the report line.
        List<Boolean> completed = new ArrayList<>();
        StringBuilder errorHistory = new StringBuilder();
        Map<String, Integer> subscriptionKoMap = new HashMap<>();
        Map<String, Integer> subscriptionOkMap = new HashMap<>();
        ReportRequestDTO reportRequestDTO = null;
        // A missing column becomes the literal text "null" rather than a null reference, so both
        // strings are non-null when building the file path and messages.
        String billingAccountCode = Objects.toString(customEntityInstance.getValues().get("billing_account_code"), "null");
        String filenameLower = Objects.toString(customEntityInstance.getValues().get("filename"), "null");
        try {
            // read the SLM file into the report request model
            reportRequestDTO = terminalService.generateJson(terminalService.getPathForSLMFile(filenameLower, billingAccountCode));
        } catch (Exception e) {
            // A file that cannot be read or parsed is recorded as failed on the slm_file record
            // before the exception ends this item. None of the terminal, subscription or charge
            // steps run in that case.
            completed.add(false);
            Log.error(e.getMessage());
            String message = String.format("error to generate json from file %s %s", filenameLower, billingAccountCode);
            jobExecutionResult.addReport(message);
            // update slm_file
            terminalService.updateSlmFileStatus(completed, customEntityInstance, message + "\n" + errorHistory, subscriptionKoMap,
                    subscriptionOkMap);
            throw new IngenicoBusinessException(message);
        }
        try {
            // validate data in each terminal
            List<TerminalDTO> terminalDTOList = terminalService.checkDataCoherence(reportRequestDTO, true, completed, jobExecutionResult,
                    errorHistory, subscriptionKoMap);
            // process terminals asynchronously
            List<Future<String>> futures = new ArrayList<>();
            // The checked terminals are split using nbRuns.intValue(); each work set drawn from
            // the creator becomes one asynchronous call below.
            SubListCreator<TerminalDTO> subListCreator = new SubListCreator(terminalDTOList, nbRuns.intValue());
            // submit each work set
            while (subListCreator.isHasNext()) {
                // Every batch shares the same result, error buffer and maps, and receives the
                // month and gidate taken from the parsed file.
                futures.add(asyncSelfDeclarationJobBean
                        .launchAndForget(subListCreator.getNextWorkSet(), jobExecutionResult, errorHistory, subscriptionKoMap, subscriptionOkMap,
                                reportRequestDTO.getMonth(), reportRequestDTO.getGidate()));
            }
            // Blocks until all submitted batches have finished, so the subscription update, charge
            // and status below see the batches' final results.
            JobUtils.waitForFuturesToComplete(futures, jobExecutionResult, this.getClass().getName());

            // The subscription is taken from the first checked terminal's subscription code, and
            // the whole file is billed against it.
            Subscription subscription = subscriptionService.findByCode(terminalDTOList.get(0).getSubscriptionCode());

            List<ServiceInstance> serviceInstanceList = subscription.getServiceInstances();
            // The quantity update targets the first service instance whose code contains SELF.
            Optional<ServiceInstance> serviceInstance = serviceInstanceList.stream().filter(qt -> qt.getCode().contains("SELF")).findFirst();

            // Adds the number of terminals in the file to that quantity; e.g. quantity 10 and 3
            // terminals gives 13.
            serviceInstance.get().setQuantity(serviceInstance.get().getQuantity().add(new BigDecimal(terminalDTOList.size())));
            serviceInstanceService.update(serviceInstance.get());

            // The one-shot charge is computed from the subscription's unit amount, initial
            // quantity and the months left to the next invoice, then applied through the
            // subscription API.
            ApplyOneShotChargeInstanceRequestDto oneShotChargeInstanceRequestDto = getShotChargeInstanceRequestDto(subscription);

            subscriptionApi.applyOneShotChargeInstance(oneShotChargeInstanceRequestDto);

            // The report line lists both maps as formatted by
            // TerminalService.buildSubscriptionMap.
            String messageReport = String.format("Processing file [%s] subscriptions: [%s]", filenameLower == null ? "" : filenameLower,
                    TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap));
            jobExecutionResult.addReport(messageReport);

            // update slm_file
            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap,
                    subscriptionOkMap);

        } catch (Exception e) {
            // update slm_file
            if (completed.isEmpty()) {
                // Guarantees completed is not empty when passed to the status update, adding a
                // false when no outcome had been recorded before the error.
                completed.add(false);
            }
            Log.error(e.getMessage());
            Log.error(e.getStackTrace());
            String messageReport = String
                    .format("Error Processing file [%s] subscriptions: [%s]", filenameLower == null ? "" : filenameLower,
                            TerminalService.buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap));
            jobExecutionResult.addReport(messageReport);
            // The exception message is appended to the error history so it is persisted with the
            // status below.
            errorHistory.append("\n").append(e.getMessage());
            terminalService.updateSlmFileStatus(completed, customEntityInstance, String.valueOf(errorHistory), subscriptionKoMap,
                    subscriptionOkMap);
            // Rethrown only after the status has been written, so the failure still propagates to
            // the caller.
            throw new IngenicoBusinessException(e.getMessage());
        }
    }

    /**
     * Gets the shot charge instance request dto.
     *
     * @param subscription the subscription
     * @return the shot charge instance request dto
     */
    private static ApplyOneShotChargeInstanceRequestDto getShotChargeInstanceRequestDto(Subscription subscription) {

        // Builds a charge of quantity one whose with-tax and without-tax amounts both equal the
        // computed exceptional charge, dated now.
        double billedAmount = calculateExceptionalCharge(subscription);

        ApplyOneShotChargeInstanceRequestDto oneShotChargeInstanceRequestDto = new ApplyOneShotChargeInstanceRequestDto();
        oneShotChargeInstanceRequestDto.setQuantity(BigDecimal.ONE);
        oneShotChargeInstanceRequestDto.setCreateWallet(true);
        oneShotChargeInstanceRequestDto.setOneShotCharge("OS_CH_SELF_DECLARATION");
        oneShotChargeInstanceRequestDto.setSubscription(subscription.getCode());

        oneShotChargeInstanceRequestDto.setAmountWithoutTax(BigDecimal.valueOf(billedAmount));
        oneShotChargeInstanceRequestDto.setAmountWithTax(BigDecimal.valueOf(billedAmount));
        oneShotChargeInstanceRequestDto.setOperationDate(new Date());
        return oneShotChargeInstanceRequestDto;
    }

    /**
     * Send invoice to biztalk.
     *
     * @param invoice the invoice
     * @param jobExecutionResult the job execution result
     */
    private void sendInvoiceToBiztalk(Invoice invoice, JobExecutionResultImpl jobExecutionResult) {
        // Create the payload for biztalk
        Map<String, String> materialMap = biztalkService.getAllMaterialsFromSeller(invoice.getSeller(), jobExecutionResult);
        // The payload is built from the invoice and the seller's materials, then sent. The
        // response body is parsed into a response DTO.
        String biztalkPayload = biztalkService.createBiztalkPayload(invoice, materialMap, jobExecutionResult);
        // Send the payload to Biztalk
        HttpResponse<String> httpResponse = biztalkService.sendPayloadToBiztalk(biztalkPayload);
        BiztalkResponseDTO biztalkResponseDTO = JobUtils.createBiztalkResponseDto(httpResponse.body());

        // A global status of "S" marks the invoice as sent, with the first feedback's internal
        // reference. Any other value marks it in error with the first detail message of that
        // feedback.
        if (biztalkResponseDTO.getGlobalStatus().equals("S")) {
            log.info("OK - The invoice {} has been sent to Biztalk. Biztalk Internal Reference is : {}", invoice.getId(),
                    biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getInternalReference());
            invoiceServiceIngenico.updateInvoiceSentStatus(invoice, biztalkPayload,
                    biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getInternalReference());
        } else {
            log.info("KO - The invoice {} has not been sent to Biztalk. Biztalk Internal Reference is : {}", invoice.getId(),
                    biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getInternalReference());
            invoiceServiceIngenico.updateInvoiceErrorStatus(invoice, biztalkPayload,
                    biztalkResponseDTO.getBusinessFeedbacks().getBusinessFeedback().get(0).getDetails()
                            .getDetail().get(0).getMessage());
        }
    }

    /**
     * Calculate exceptional charge.
     *
     * @param subscription the subscription
     * @return the double
     */
    private static double calculateExceptionalCharge(Subscription subscription) {
        // Charge = initial quantity × unit amount × months from now to the billing account's next
        // invoice date, as counted by DateUtils.getMonthBetween; e.g. 5 × 2.0 × 3 gives 30.0.
        Double unitAmount = getUnitAmount(subscription);
        Date nextInvoiceDate = subscription.getUserAccount().getBillingAccount().getNextInvoiceDate();

        LocalDateTime billingDate = LocalDateTime.now();
        LocalDateTime nextInvoiceLocalDate = DateUtils.toLocalDateTime(nextInvoiceDate);
        int monthBetween = DateUtils.getMonthBetween(billingDate, nextInvoiceLocalDate);
        // The initial quantity comes from the CF_SI_INITIAL_QUANTITY custom field of the service
        // instance whose code is exactly PR_SELF_DECLARATION. This differs from the contains-SELF
        // match used for the quantity update.
        ServiceInstance serviceInstance = subscription.getServiceInstances().stream().filter(qt -> qt.getCode().equals("PR_SELF_DECLARATION"))
                .findFirst().get();
        long initialQuantity = (Long) serviceInstance.getCfValues().getValue("CF_SI_INITIAL_QUANTITY");

        // The long × Double × int product is computed in double; a unit amount of 0.0 from
        // getUnitAmount makes the charge 0.0.
        return initialQuantity * unitAmount * monthBetween;
    }

    /**
     * Gets the unit amount.
     *
     * @param subscription the subscription
     * @return the unit amount
     */
    private static Double getUnitAmount(Subscription subscription) {
        // The unit amount is the double value of attribute ZA01 on the subscription's first
        // service instance, or 0.0 when that attribute is absent.
        List<ServiceInstance> serviceInstanceList = subscription.getServiceInstances();
        Optional<AttributeInstance> attributeInstance = serviceInstanceList.get(0).getAttributeInstances().stream()
                .filter(qt -> qt.getAttribute().getCode().equals("ZA01")).findFirst();
        return attributeInstance.isPresent() ? attributeInstance.get().getDoubleValue() : 0.0;
    }

    /**
     * Checks if is process item in new tx.
     *
     * @return true, if is process item in new tx
     */
    @Override
    protected boolean isProcessItemInNewTx() {
        // Returns true so the parent is asked to process each record in a new transaction.
        return true;
    }

}
