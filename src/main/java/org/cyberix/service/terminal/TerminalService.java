/*
 * Stores Terminal entities and carries out the checks and bookkeeping for two kinds of input:
 * monthly terminal report files tracked in the SLM_FILE custom table, and daily swap files tracked
 * in GEMS_FILE. Rows with status REJECTED or RECEIVED are listed into an iterator, and each file
 * is read from JSON into a report DTO. checkDataCoherence then checks every sale against its
 * subscription, the month's wallet operations and the terminals already stored, and turns the
 * valid ones into TerminalDTOs. create and updateTerminal store terminals with one history entry
 * per month, and the service-quantity methods raise the matching service instance.
 * updateSlmFileStatus or updateGemsFileStatus writes the final status back. The bean keeps no
 * state of its own, so callers pass the completed list, the errorHistory builder and the OK/KO
 * maps from one call to the next.
 */
package org.cyberix.service.terminal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.cyberix.admin.async.SynchronizedIterator;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.ActionStatusEnum;
import org.cyberix.api.dto.custom.CustomTableDataResponseDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.dto.response.PagingAndFiltering;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.dto.terminal.TerminalDTO;
import org.cyberix.dto.terminal.TerminalLicenceDTO;
import org.cyberix.dto.terminal.action.TerminalActionRequestDTO;
import org.cyberix.dto.terminal.action.TerminalActionResponseDTO;
import org.cyberix.dto.terminal.action.declostswap.TerminalDecLostSwapRequestDTO;
import org.cyberix.dto.terminalreport.ReportLicensesRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.dto.terminalreport.ReportSalesRequestDTO;
import org.cyberix.dto.terminalreport.ReportTerminalRequestDTO;
import org.cyberix.enumeration.Offer;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.Terminal;
import org.cyberix.model.TerminalHistory;
import org.cyberix.model.billing.BillingAccount;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.WalletOperation;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.billing.impl.BillingAccountService;
import org.cyberix.service.billing.impl.ServiceInstanceService;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.utils.DateUtils;
import org.cyberix.service.walletoperation.WalletOperationServiceIngenico;

@Stateless
public class TerminalService extends PersistenceService<Terminal> {

    /**
     * A java.util.logging logger, used only by generateJson and generateJsonV2; its messages take
     * {0} placeholders, while the other methods write through log, whose messages use {}.
     */
    private static final Logger logger = Logger.getLogger(TerminalService.class.getName());
    /**
     * Code of the custom table whose rows track the report files and their processing status.
     */
    private static final String SLM_FILE = "SLM_FILE";
    private static final String STATUS = "STATUS";
    private static final String REJECTED = "REJECTED";
    private static final String RECEIVED = "RECEIVED";
    private static final String PROCESSED = "PROCESSED";
    private static final String FILENAME = "filename";
    private static final String UNDERSCORE = "_";
    private static final String SELF_DECLARATION = "SELF_DECLARATION";
    private static final String UPDATED = "UPDATED";
    /**
     * Written in upper case, but updateCustomTable reads the stored count back under the
     * lower-case key execution_count.
     */
    private static final String EXECUTION_COUNT = "EXECUTION_COUNT";
    private static final String ERROR_HISTORY = "ERROR_HISTORY";
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String RC_CH_SLM_SERVER = "RC_CH_SLM_SERVER";
    @Inject
    private SubscriptionService subscriptionService;
    @Inject
    private CustomTableApi customTableApi;
    @Inject
    private WalletOperationServiceIngenico walletOperationServiceIngenico;
    @Inject
    private ServiceInstanceService serviceInstanceService;
    @Inject
    private BillingAccountService billingAccountService;
    /**
     * Native SQL giving the ids of a subscription's terminals that have no decommissioning date;
     * the database returns those ids as BigInteger.
     */
    private static final String FIND_ACTIVE_TERMINALS_BY_SUBSCRIPTION = "SELECT t.id FROM ing_terminal t" +
            " WHERE t.subscription_id = :subscriptionId AND t.decommissioning_date is null";

    /**
     * Returns the single terminal matched by the named query, or null when none matches;
     * addTerminals relies on that null to tell a new serial number from a known one.
     */
    public Terminal findTerminalBySerialNumber(String serialNumber) {
        try {
            return (Terminal) getEntityManager()
                    .createNamedQuery("Terminal.getTerminalBySerialNumber")
                    .setParameter("serialNumber", serialNumber).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * Find terminals by serial number list.
     *
     * @param serialNumberList the serial number list
     * @return the list
     */
    public List<Terminal> findTerminalsBySerialNumberList(List<String> serialNumberList) {
        try {
            return getEntityManager()
                    .createNamedQuery("Terminal.getTerminalsBySerialNumberList")
                    .setParameter("serialNumberList", serialNumberList)
                    .getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Find terminals by serial number list exclude this subscription.
     *
     * @param subscriptionCode the subscription code
     * @param serialNumberList the serial number list
     * @return the list of terminals in error
     */
    public List<Terminal> findTerminalsBySerialNumberAndNotThisSubscription(String subscriptionCode, List<String> serialNumberList) {
        try {
            return getEntityManager()
                    .createNamedQuery("Terminal.getTerminalsBySerialNumberAndNotThisSubscription")
                    .setParameter("subscriptionCode", subscriptionCode)
                    .setParameter("serialNumberList", serialNumberList)
                    .getResultList();
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Runs the native query once per subscription id and appends the ids in input order; an empty
     * input list gives an empty list without querying.
     */
    public List<Long> findActiveTerminalsBySubscription(List<Long> subscriptionIdList) {
        try {
            List<Long> terminalsId = new ArrayList<>();
            for (Long subscriptionId : subscriptionIdList) {
                // Each id comes back as a BigInteger and is narrowed to long before it is added.
                terminalsId.addAll(((List<BigInteger>) getEntityManager().createNativeQuery(FIND_ACTIVE_TERMINALS_BY_SUBSCRIPTION)
                        .setParameter("subscriptionId", BigInteger.valueOf(subscriptionId))
                        .getResultList()).stream().map(BigInteger::longValue).collect(Collectors.toList()));
            }
            return terminalsId;
        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Single-subscription form of the query above, returning the active terminal ids as longs.
     */
    public List<Long> findActiveTerminalsBySubscription(Long subscriptionId) {
        try {
            return ((List<BigInteger>) getEntityManager().createNativeQuery(FIND_ACTIVE_TERMINALS_BY_SUBSCRIPTION)
                    .setParameter("subscriptionId", BigInteger.valueOf(subscriptionId))
                    .getResultList()).stream().map(BigInteger::longValue).collect(Collectors.toList());

        } catch (NoResultException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Creates a new terminal and adds it to the database.
     *
     * @param billingAccount the billing account of the terminal
     * @param subscription the subscription of the terminal
     * @param terminalDTO object which characterize a terminal based on external methods
     * @param month current month
     */
    public void create(BillingAccount billingAccount, Subscription subscription, TerminalDTO terminalDTO, String month, String type) {
        // Passes a null GI date, so the terminal is created without one.
        create(billingAccount, subscription, terminalDTO, month, type, null);
    }

    /** Same, with the GI date of the terminal (null when unknown). */
    public void create(BillingAccount billingAccount, Subscription subscription, TerminalDTO terminalDTO, String month, String type, Date giDate) {
        // create terminal
        Terminal terminal = new Terminal();
        // Builds the new terminal from the DTO; the billing account and subscription are set by
        // reference from the caller.
        terminal.setBillingAccount(billingAccount);
        terminal.setSerialNumber(terminalDTO.getSerialNumber());
        terminal.setSerialNumber1(terminalDTO.getSerialNumber1());
        terminal.setSerialNumber2(terminalDTO.getSerialNumber2());
        terminal.setSerialNumber3(terminalDTO.getSerialNumber3());
        terminal.setSerialNumber4(terminalDTO.getSerialNumber4());
        terminal.setSerialNumber5(terminalDTO.getSerialNumber5());
        terminal.setGiDate(giDate);
        // A new terminal starts with activation counter 1, and updateTerminal adds 1 for each
        // later month, so after two monthly updates the counter reads 3.
        terminal.setVersion(1);
        terminal.setCounterActivation(1L);
        // The reference counter is fixed at 36, the same figure getDecommissionedTerminalsNumber
        // subtracts elapsed months from.
        terminal.setCounterReference(36L);
        // A self-declaration terminal starts with its last active period set to the end date of
        // the subscription's last wallet operation, so such a subscription must already have one;
        // other types leave the period unset here.
        if (type.equals(Offer.SELF_DECLARATION.getValue())) {
            WalletOperation lastWo = walletOperationServiceIngenico.findLastWalletOperationBySubscription(subscription);
            log.info("lastWo.getEndDate() : {}", lastWo.getEndDate());
            terminal.setLastActivePeriod(lastWo.getEndDate());
        }
        terminal.setType(type);
        terminal.setCommentText(terminalDTO.getCommentText());
        terminal.setSubscription(subscription);
        // The first history entry records the month and the last connection; updateTerminal checks
        // these months to refuse a second rating in the same month.
        TerminalHistory terminalHistory = new TerminalHistory(terminal, terminalDTO.getLastConnection(), month);
        List<TerminalHistory> terminalHistoryList = new ArrayList<>();
        terminalHistoryList.add(terminalHistory);
        terminal.setTerminalHistoryList(terminalHistoryList);
        super.create(terminal);
    }

    /**
     * Updates a terminal and adds it to the database.
     * 
     * @param terminalDTO Object which characterlizes a terminal with external elements
     * @param month current period
     * 
     */
    public void updateTerminal(Terminal terminal, TerminalDTO terminalDTO, String month) throws IngenicoBusinessException {
        // Passes a null GI date, which leaves the stored GI date unchanged.
        updateTerminal(terminal, terminalDTO, month, null);
    }

    /** Same, also recording the GI date when the report gives one. */
    public void updateTerminal(Terminal terminal, TerminalDTO terminalDTO, String month, Date giDate) throws IngenicoBusinessException {
        // A terminal is rated at most once per month: the update runs only when no history entry
        // already has this month, otherwise the else branch throws.
        if (!terminal.getTerminalHistoryList().stream().anyMatch(th -> th.getMonth().equals(month))) {
            try {
                // The last active period moves to the report's last connection, the activation
                // counter rises by one, and a history entry for the month is added before the
                // update is saved.
                terminal.setLastActivePeriod(terminalDTO.getLastConnection());
                terminal.setCounterActivation(terminal.getCounterActivation() + 1);
                terminal.setCommentText("//TODO:");
                // A null GI date keeps the one already stored.
                if (giDate != null) {
                    terminal.setGiDate(giDate);
                }
                terminal.getTerminalHistoryList().add(new TerminalHistory(terminal, terminalDTO.getLastConnection(), month));
                super.update(terminal);
            } catch (NoResultException e) {
                e.printStackTrace();
            }
        } else {
            // The {} in the message is filled with the terminal's serial number.
            throw new IngenicoBusinessException("The terminal {} has already been rated this month", new String[]{terminal.getSerialNumber()});
        }
    }

    /**
     * Creates one terminal per serial number on the given subscription and billing account (only
     * checked when isSimulation is "true"); a serial number already known fails.
     */
    public List<TerminalActionResponseDTO> addTerminals(TerminalActionRequestDTO terminalActionRequestDTO) throws IngenicoBusinessException {
        // Both the subscription and the billing account are resolved before any terminal is
        // touched, so an unknown code aborts the whole request with nothing created.
        Subscription subscription = subscriptionService.findByCode(terminalActionRequestDTO.getBillingSubscriptionCode());
        if (null == subscription) {
            throw new IngenicoBusinessException("Subscription is unknown for code {}", new String[]{terminalActionRequestDTO.getBillingSubscriptionCode()});
        }
        BillingAccount billingAccount = billingAccountService.findByCode(terminalActionRequestDTO.getBillingAccountCode());
        if (null == billingAccount) {
            throw new IngenicoBusinessException("Billing account is unknown for code {}", new String[]{terminalActionRequestDTO.getBillingAccountCode()});
        }
        // Only the text "true", in any case, turns on simulation; null or any other value leads to
        // real creation.
        boolean isSimulation = "true".equalsIgnoreCase(terminalActionRequestDTO.getIsSimulation());
        // The terminal type is SELF_DECLARATION when any service instance code equals that offer's
        // value, and SLM_SERVER otherwise; this choice decides whether create reads the last
        // wallet operation.
        String type = subscription.getServiceInstances().stream().anyMatch(si -> si.getCode().equals(Offer.SELF_DECLARATION.getValue()))
                ? Offer.SELF_DECLARATION.getValue() : Offer.SLM_SERVER.getValue();
        List<TerminalActionResponseDTO> responses = new ArrayList<>();
        // Produces one response per input serial number, in input order.
        for (String serialNumber : terminalActionRequestDTO.getTerminalSerialNumberList()) {
            TerminalActionResponseDTO response = new TerminalActionResponseDTO().setSerialNumber(serialNumber).setSubscriptionCode(subscription.getCode());
            // A serial number that is already stored gives a FAIL response, and the loop moves on
            // to the next one.
            if (findTerminalBySerialNumber(serialNumber) != null) {
                responses.add(response.setStatus(ActionStatusEnum.FAIL).setMessage("The terminal " + serialNumber + " already exists"));
                continue;
            }
            if (!isSimulation) {
                // The new terminal's last connection is the current time, serialNumber1 repeats
                // the serial number, and the history month comes from the current date through
                // formatDateForSLM.
                TerminalDTO terminalDTO = new TerminalDTO().setSerialNumber(serialNumber).setLastConnection(new Date());
                terminalDTO.setSerialNumber1(serialNumber);
                create(billingAccount, subscription, terminalDTO, DateUtils.formatDateForSLM(new Date()), type);
            }
            // In simulation nothing is written; the response only says the terminal can be
            // created.
            responses.add(response.setStatus(ActionStatusEnum.SUCCESS).setMessage("The terminal " + serialNumber + (isSimulation ? " can be created" : " has been created")));
        }
        return responses;
    }

    public Long getDecommissionedTerminalsNumber(Subscription subscription, Date start, Date end) {
        try {
            // Sums, over the terminals the named query returns for the subscription and period, 36
            // minus the months between two period boundaries computed by DateUtils.
            final List<Terminal> terminalList = getEntityManager().createNamedQuery("Terminal.countDecomissionedBySubscriptionAndPeriod")
                    .setParameter("subscription", subscription)
                    .setParameter("start", start)
                    .setParameter("end", end)
                    .getResultList();

            log.info("Nb terminaux getDecommissionedTerminalsNumber : {}", terminalList.size());

            long deco = 0L;
            for (final Terminal terminal : terminalList) {
                log.info("Terminal : {}", terminal.getSerialNumber());
                // A missing recognizing date is set to the period start and saved before it is
                // used, so later calls read the same value.
                if (terminal.getRecognizingDate() == null) {
                    terminal.setRecognizingDate(start);
                    update(terminal);
                }
                final Date dateDeco = terminal.getRecognizingDate();
                final Date subscriptionDate = subscription.getSubscriptionDate();

                // Both dates are converted in the system default zone before the month difference
                // is taken.
                LocalDateTime dateTimeDeco = dateDeco.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                LocalDateTime dateTimeSubscription = subscriptionDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                log.info("dateTimeDeco : {}", dateTimeDeco);
                log.info("dateTimeSubscription : {}", dateTimeSubscription);

                // For example, a duration of 10 months adds 26; two terminals with durations of 10
                // and 30 give 26 + 6 = 32.
                final long duration = DateUtils.getDateOfLastPeriodEnd(dateTimeSubscription).until(DateUtils.getDateOfNextPeriodStart(dateTimeDeco), ChronoUnit.MONTHS);
                log.info("duration : {}", duration);
                deco += 36 - duration;
                log.info("deco : {}", deco);
            }
            return deco;

        } catch (NoResultException e) {
            // On NoResultException the count is 0.
            return 0L;
        }
    }

    /**
     * Lists the rejected rows first, so they are tried again, and then the received ones; the
     * Optional is always present, even when the iterator is empty.
     */
    public Optional<Iterator<CustomTableRecordDto>> initJobAndGetDataToProcess(boolean isSelfDeclarationJob) {
        final List<CustomTableRecordDto> rejectedCustomEntityInstances = getCustomTableRecordsByStatus(SLM_FILE, REJECTED, isSelfDeclarationJob);
        final List<CustomTableRecordDto> receivedCustomEntityInstances = getCustomTableRecordsByStatus(SLM_FILE, RECEIVED, isSelfDeclarationJob);

        final List<CustomTableRecordDto> customEntityInstances = Stream.concat(rejectedCustomEntityInstances.stream(), receivedCustomEntityInstances.stream()).collect(Collectors.toList());

        return Optional.of(new SynchronizedIterator(customEntityInstances));
    }

    /**
     * Filters on status and, when isSelfDeclarationJob is not null, on SELF_DECLARATION; the GEMS
     * listing passes null so that filter is left out.
     */
    private List<CustomTableRecordDto> getCustomTableRecordsByStatus(String customTableCode, String status, Boolean isSelfDeclarationJob) {

        final PagingAndFiltering pagingAndFiltering = new PagingAndFiltering();
        final Map<String, Object> filters = new HashMap<>();
        filters.put(STATUS, status);
        if (isSelfDeclarationJob != null) {
            filters.put(SELF_DECLARATION, isSelfDeclarationJob);
        }
        pagingAndFiltering.setFilters(filters);

        // Each call reads one listing of the custom table filtered by status and job type. The values list
        // is replaced by an empty list when absent.
        List<CustomTableRecordDto> customTable = customTableApi.list(customTableCode, pagingAndFiltering).getCustomTableData().getValues();

        // A listing without values gives an empty list instead of null.
        if (customTable != null) {
            return customTable;
        } else {
            return Collections.emptyList();
        }

    }

    /**
     * Reads the file as JSON; on a read or parse failure it logs the part of the file name before
     * the first underscore and returns null, which checkDataCoherence treats as a report with no
     * sales.
     */
    public ReportRequestDTO generateJson(String filename) {
        final ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(Paths.get(filename).toFile(), ReportRequestDTO.class);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to get ReportRequestDTO with Billing Account : {0}", filename.split(UNDERSCORE)[0]);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as generateJson for the V2 layout; a null return becomes an empty terminal list in
     * checkDataCoherenceV2.
     */
    public ReportRequestDTO_V2 generateJsonV2(String filename) {
        try {
            return new ObjectMapper().readValue(Paths.get(filename).toFile(), ReportRequestDTO_V2.class);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to get ReportRequestDTO_V2 from file " + filename, e);
        }
        return null;
    }

    /**
     * The checks run sale by sale in a fixed order, and the first failure throws, so the terminals
     * collected for earlier sales never reach the caller.
     */
    public List<TerminalDTO> checkDataCoherence(ReportRequestDTO reportRequestDTO, boolean isSelfDeclarationJob) throws IngenicoBusinessException {
        List<TerminalDTO> terminalDTOList = new ArrayList<>();
        if (null != reportRequestDTO) {
            for (ReportSalesRequestDTO reportSalesRequestDTO : reportRequestDTO.getSales()) {
                // Get subscription and billing account objects
                Subscription subscription = subscriptionService.findByCode(reportSalesRequestDTO.getSalesDoc());
                if (null == subscription) {
                    throw new IngenicoBusinessException("Subscription is unknown for code {}", new String[]{reportSalesRequestDTO.getSalesDoc()});
                }
                // The billing account is taken through the subscription's user account, not from
                // the report.
                BillingAccount billingAccount = subscription.getUserAccount().getBillingAccount();
                // Check if there is any Wallet Operation with the query month and the SLM server service
                WalletOperation walletOperation = walletOperationServiceIngenico.findBySubscriptionAndPeriodAndCode(
                        subscription, reportRequestDTO.getMonth(), RC_CH_SLM_SERVER);
                // A wallet operation with code RC_CH_SLM_SERVER for the report month means the
                // month is already rated, so the sale is refused.
                if (walletOperation != null) {
                    throw new IngenicoBusinessException("Wallet Operation with code {} already exist", new String[]{RC_CH_SLM_SERVER});
                } else {
                    // Check if there isn't any duplicated terminal in the file.
                    List<String> serialNumberList = reportSalesRequestDTO.getTerminals().stream().map(ReportTerminalRequestDTO::getSn).collect(Collectors.toList());
                    // Duplicates inside the file are checked before the database lookup for
                    // terminals on other subscriptions.
                    checkForDuplicatedTerminals(serialNumberList);
                    // Check if there is any terminal already bound to another subscription
                    checkTerminalsInError(serialNumberList, isSelfDeclarationJob, subscription.getCode());
                    // Create the terminalDTO object based on the report object
                    terminalDTOList.addAll(reportSalesRequestDTO.getTerminals().stream()
                            .map(t -> getTerminalDTO(billingAccount, subscription, t, isSelfDeclarationJob))
                            .collect(Collectors.toList()));
                }
            }
        }
        return terminalDTOList;
    }

    /**
     * Checks each sale on its own (as the two-argument form does for a whole report): a coherent
     * sale adds true to completed and gives its terminals; a failing one adds false, its reason to
     * errorHistory and the report, and its terminals to the KO count of its subscription.
     */
    public List<TerminalDTO> checkDataCoherence(ReportRequestDTO reportRequestDTO, boolean isSelfDeclarationJob, List<Boolean> completed,
            JobExecutionResultImpl result, StringBuilder errorHistory, Map<String, Integer> subscriptionKoMap) {
        // Each sale is checked on its own inside a one-sale report with the same month, so
        // completed gets one entry per sale in order; for example, sales S1 passing and S2 failing
        // give completed [true, false].
        List<TerminalDTO> terminalDTOList = new ArrayList<>();
        if (null != reportRequestDTO) {
            for (ReportSalesRequestDTO sale : reportRequestDTO.getSales()) {
                try {
                    terminalDTOList.addAll(checkDataCoherence(new ReportRequestDTO().setMonth(reportRequestDTO.getMonth())
                            .setSales(Collections.singletonList(sale)), isSelfDeclarationJob));
                    completed.add(true);
                } catch (RuntimeException e) {
                    completed.add(false);
                    errorHistory.append("\n").append(e.getMessage());
                    result.addReport(e.getMessage());
                    // The KO count is keyed by the sale's document code and merged by addition, so
                    // a code that fails twice with 2 and 3 terminals ends at 5.
                    subscriptionKoMap.merge(String.valueOf(sale.getSalesDoc()), sale.getTerminals().size(), Integer::sum);
                }
            }
        }
        return terminalDTOList;
    }

    /** A V2 report checked as a V1 report whose sales hold the terminals of all their command posts. */
    public List<TerminalDTO> checkDataCoherenceV2(ReportRequestDTO_V2 reportRequestDTO, Boolean isSelfDeclarationJob, List<Boolean> completed,
            JobExecutionResultImpl result, StringBuilder errorHistory, Map<String, Integer> subscriptionKoMap) {
        // A null V2 report stays null and ends as an empty list in the call below.
        ReportRequestDTO report = null;
        if (null != reportRequestDTO) {
            // Each sale's terminal list is the concatenation of the terminals of all its posts, in
            // post order.
            report = new ReportRequestDTO().setMonth(reportRequestDTO.getMonth()).setSales(reportRequestDTO.getSales().stream()
                    .map(sale -> new ReportSalesRequestDTO().setSalesDoc(sale.getSalesDoc()).setTerminals(sale.getPostSap().stream()
                            .flatMap(post -> post.getTerminals().stream()).collect(Collectors.toList())))
                    .collect(Collectors.toList()));
        }
        return checkDataCoherence(report, isSelfDeclarationJob, completed, result, errorHistory, subscriptionKoMap);
    }

    /**
     * For example, [A, B, A] has 2 distinct serial numbers against 3 entries, so it throws.
     */
    public void checkForDuplicatedTerminals(List<String> serialNumberList) throws IngenicoBusinessException {
        // A size difference from the input means at least one serial number repeats.
        List<String> distinctSerialNumbers = serialNumberList.stream().distinct()
                .collect(Collectors.toList());
        if (serialNumberList.size() != distinctSerialNumbers.size()) {
            throw new IngenicoBusinessException("There is duplicated terminals in the file", new String[0]);
        }
    }

    /**
     * Update the quantity service from a subscription
     * @param reportRequestDTO
     */
    public void updateServiceQuantity(ReportRequestDTO reportRequestDTO) {
        // For each sale, it takes the first service instance whose code contains "SLM" and adds
        // the number of terminals stored for the subscription and month at the moment of the call.
        for (ReportSalesRequestDTO reportSalesRequestDTO : reportRequestDTO.getSales()) {
            Subscription subscription = subscriptionService.findByCode(reportSalesRequestDTO.getSalesDoc());
            Optional<ServiceInstance> serviceInstanceOptional = subscription.getServiceInstances().stream()
                    .filter(si -> si.getCode().contains("SLM")).findFirst();
            if (serviceInstanceOptional.isPresent()) {
                ServiceInstance serviceInstance = serviceInstanceOptional.get();

                // For example, a quantity of 5 plus a count of 3 gives 8.
                serviceInstance.setQuantity(BigDecimal.valueOf(countBySubscriptionAndPeriod(subscription, reportRequestDTO.getMonth()))
                    .add(serviceInstance.getQuantity()));
                serviceInstanceService.update(serviceInstance);
            }
        }
    }

    /** Raises the SLM service quantity of each subscription by its number of terminals in the list. */
    public void updateServiceQuantity(List<TerminalDTO> terminalDTOList, JobExecutionResultImpl result) {
        // A missing SLM service is added to the job result as a report line.
        raiseServiceQuantity(terminalDTOList, "SLM", result::addReport);
    }

    /** The same for the self-declaration service (SELF) or the SLM one; a missing service goes to errorHistory. */
    public void updateServiceQuantityV2(Boolean isSelfDeclaration, StringBuilder errorHistory, List<TerminalDTO> terminalDTOList) {
        // A null isSelfDeclaration selects SLM.
        raiseServiceQuantity(terminalDTOList, Boolean.TRUE.equals(isSelfDeclaration) ? "SELF" : "SLM",
                message -> errorHistory.append("\n").append(message));
    }

    /**
     * Groups the DTOs by subscription code in order of first appearance, so [S1, S2, S1] gives
     * S1=2 then S2=1, and raises the first service whose code contains serviceCodePart by that
     * count.
     */
    private void raiseServiceQuantity(List<TerminalDTO> terminalDTOList, String serviceCodePart, Consumer<String> report) {
        terminalDTOList.stream().collect(Collectors.groupingBy(TerminalDTO::getSubscriptionCode, LinkedHashMap::new, Collectors.counting()))
                .forEach((subscriptionCode, count) -> {
                    Subscription subscription = subscriptionService.findByCode(subscriptionCode);
                    Optional<ServiceInstance> serviceInstance = subscription.getServiceInstances().stream()
                            .filter(si -> si.getCode().contains(serviceCodePart)).findFirst();
                    if (serviceInstance.isPresent()) {
                        serviceInstance.get().setQuantity(serviceInstance.get().getQuantity().add(BigDecimal.valueOf(count)));
                        serviceInstanceService.update(serviceInstance.get());
                    } else {
                        // For example, "No SLM service on subscription S1"; the other
                        // subscriptions are still processed.
                        report.accept(String.format("No %s service on subscription %s", serviceCodePart, subscriptionCode));
                    }
                });
    }

    /**
     * For self-declaration, any stored terminal with one of these serial numbers is an error;
     * otherwise only those bound to another subscription are.
     */
    public void checkTerminalsInError(List<String> serialNumberList,
            boolean isSelfDeclarationJob, String subscriptionCode) throws IngenicoBusinessException {
        List<Terminal> terminalInErrorList;
        if (isSelfDeclarationJob) {
            terminalInErrorList = findTerminalsBySerialNumberList(serialNumberList);
        } else {
            terminalInErrorList = findTerminalsBySerialNumberAndNotThisSubscription(subscriptionCode, serialNumberList);
        }

        if (!terminalInErrorList.isEmpty()) {
            // The {} is filled with the List's text form, such as "[A, B]".
            throw new IngenicoBusinessException("Terminals are already bound to another subscription {}",
                    new String[]{(terminalInErrorList.stream().map(Terminal::getSerialNumber)
                            .collect(Collectors.toList())).toString()});
        }
    }

    /**
     * Copies the billing account code, the six serial numbers and the subscription code from the
     * report into a new DTO.
     */
    public TerminalDTO getTerminalDTO(BillingAccount billingAccount, Subscription subscription,
            ReportTerminalRequestDTO reportTerminalRequestDTO, boolean isSelfDeclarationJob) {
        TerminalDTO terminalDTO = new TerminalDTO();
        terminalDTO.setBillingAccountCode(billingAccount.getCode());
        terminalDTO.setSerialNumber(reportTerminalRequestDTO.getSn());
        terminalDTO.setSerialNumber1(reportTerminalRequestDTO.getSn1());
        terminalDTO.setSerialNumber2(reportTerminalRequestDTO.getSn2());
        terminalDTO.setSerialNumber3(reportTerminalRequestDTO.getSn3());
        terminalDTO.setSerialNumber4(reportTerminalRequestDTO.getSn4());
        terminalDTO.setSerialNumber5(reportTerminalRequestDTO.getSn5());
        terminalDTO.setSubscriptionCode(subscription.getCode());
        // Self-declaration ignores the report dates: today is formatted and parsed back, which
        // drops the time of day.
        if (isSelfDeclarationJob) {
            // Today's date, truncated to the day
            String today = new SimpleDateFormat(DATE_PATTERN).format(new Date());
            terminalDTO.setLastConnection(getDate(today));
            terminalDTO.setFirstConnection(getDate(today));
        } else {
            // The report's connection dates are parsed as yyyy-MM-dd, and an unparseable value
            // becomes null.
            terminalDTO.setLastConnection(getDate(reportTerminalRequestDTO.getLastConnection()));
            terminalDTO.setFirstConnection(getDate(reportTerminalRequestDTO.getFirstConnection()));
            // A single TerminalLicenceDTO receives each license in turn, so the last entry's
            // license and quantity remain; with no license it stays as constructed.
            final TerminalLicenceDTO terminalLicenceDTO = new TerminalLicenceDTO();
            for (final ReportLicensesRequestDTO reportLicenseRequestDTO : reportTerminalRequestDTO.getLicenses()) {
                terminalLicenceDTO.setLicense(reportLicenseRequestDTO.getLicense());
                terminalLicenceDTO.setQuantity(reportLicenseRequestDTO.getQuantity());
            }
            terminalDTO.setLicenceDTO(terminalLicenceDTO);
        }
        return terminalDTO;
    }

    /**
     * A fresh formatter is made on each call, since SimpleDateFormat instances are not
     * thread-safe; a parse failure is printed and gives null.
     */
    private Date getDate(String date) {
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
            return sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Update customTable
     *
     * @param customEntityInstance DTO of custom table
     * @param status               status
     * @param errorHistory         error history
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateCustomTable(CustomTableRecordDto customEntityInstance, String status, String errorHistory) {
        // REQUIRES_NEW commits the status change in its own transaction, so it stays even when the
        // caller's transaction rolls back.
        try {
            UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();
            CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();

            final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

            properties.put(STATUS, status);
            properties.put(UPDATED, new Date());

            // The count read back is raised by one, or set to 1 when absent, so a stored 2 becomes
            // 3.
            int executionCount = customEntityInstance.getValues().get(EXECUTION_COUNT.toLowerCase()) != null ?
                    Integer.parseInt(customEntityInstance.getValues().get(EXECUTION_COUNT.toLowerCase()).toString()) + 1 : 1;

            properties.put(EXECUTION_COUNT, executionCount);
            properties.put(ERROR_HISTORY, errorHistory);
            customTableRecordDto.setValues(properties);
            unitaryCustomTableDataDto.setValue(customTableRecordDto);
            unitaryCustomTableDataDto.setCustomTableCode(SLM_FILE);

            // The listing is read only to get the custom table code that the update is sent with.
            final PagingAndFiltering pagingAndFiltering = new PagingAndFiltering();
            final Map<String, Object> filters = new HashMap<>();
            filters.put(SELF_DECLARATION, false);
            pagingAndFiltering.setFilters(filters);
            CustomTableDataResponseDto customTableDataResponseDto = customTableApi.list(customEntityInstance.getTableName(), pagingAndFiltering);

            // The id and table name of the original row pick which record the update replaces.
            customTableRecordDto.setId(customEntityInstance.getId());
            customTableRecordDto.setTableName(customEntityInstance.getTableName());

            unitaryCustomTableDataDto.setValue(customTableRecordDto);
            unitaryCustomTableDataDto.setCustomTableCode(customTableDataResponseDto.getCustomTableData().getCustomTableCode());

            customTableApi.update(unitaryCustomTableDataDto);

        } catch (Exception e) {
            // Any failure is logged and not rethrown, so the caller goes on to the next row.
            log.error("Failed to update SLM_FILE record for file {}", customEntityInstance.getValues().get(FILENAME), e);
        }

    }

    /**
     * Ends a SLM_FILE row: REJECTED when nothing could be processed (no coherent sale or no
     * terminal OK), PROCESSED otherwise; the error history starts with the OK/KO counts.
     */
    public void updateSlmFileStatus(List<Boolean> completed, CustomTableRecordDto customEntityInstance, String errorHistory,
            Map<String, Integer> subscriptionKoMap, Map<String, Integer> subscriptionOkMap) {
        // A row is REJECTED when no sale passed or no subscription has an OK count; for example,
        // completed [true, false] with an OK map {S1=2} gives PROCESSED.
        String status = !completed.contains(true) || subscriptionOkMap.isEmpty() ? REJECTED : PROCESSED;
        // The OK/KO summary comes first; the messages appended to errorHistory each start with a
        // newline, so they follow it on their own lines.
        updateCustomTable(customEntityInstance, status, buildSubscriptionMap(subscriptionKoMap, subscriptionOkMap) + errorHistory);
    }

    /** The OK/KO terminal counts per subscription, e.g. "S1 OK=2 KO=0, S2 OK=0 KO=2". */
    public static String buildSubscriptionMap(Map<String, Integer> subscriptionKoMap, Map<String, Integer> subscriptionOkMap) {
        // A sorted union of both key sets; for example, KO {B=1} and OK {A=3, B=1} give "A OK=3
        // KO=0, B OK=1 KO=1", and two empty maps give an empty string.
        TreeSet<String> codes = new TreeSet<>(subscriptionKoMap.keySet());
        codes.addAll(subscriptionOkMap.keySet());
        return codes.stream().map(code -> code + " OK=" + subscriptionOkMap.getOrDefault(code, 0) + " KO=" + subscriptionKoMap.getOrDefault(code, 0))
                .collect(Collectors.joining(", "));
    }

    public String getPathForSLMFile(String fileName, String customerCode) {
        ParamBean parambean = paramBeanFactory.getInstance();

        // The path is the current provider's chroot directory, then /SLM, the customer code and
        // the file name.
        String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());
        String dir = providerRoot + "/SLM";
        return dir + "/" + customerCode + "/" + fileName;
    }

    /**
     * The date is reduced to the month key by formatDateForSLM before counting.
     */
    public Long countBySubscriptionAndPeriod(Subscription subscription, Date date) {
        return countBySubscriptionAndPeriod(subscription, DateUtils.formatDateForSLM(date));
    }

    public Long countBySubscriptionAndPeriod(Subscription subscription, String month) {
        try {
            // Any failure of the count query is logged and counts as 0.
            return (Long) getEntityManager().createNamedQuery("Terminal.getCountTerminalsBySubscriptionAndPeriod")
                    .setParameter("subscription", subscription)
                    .setParameter("month", month).getSingleResult();
        } catch (Exception e) {
            log.error("Failed to count terminals for subscription {} and month {}", subscription.getCode(), month);
            return 0L;
        }
    }

    public Terminal findFirstActiveBySubscription(Subscription subscription) {
        try {
            // Only one row is fetched, so "first" follows the named query's ordering; an empty
            // result gives null.
            List<Terminal> terminalList = getEntityManager().createNamedQuery("Terminal.getFirstActiveTerminalBySubscription")
                    .setParameter("subscription", subscription)
                    .setMaxResults(1).getResultList();
            if (terminalList.isEmpty()) {
                return null;
            }
            return terminalList.get(0);

        } catch (NoResultException e) {
            return null;
        }
    }

    // GEMS daily reports: actOnTerminals leaves a file and a GEMS_FILE row, GemsDailyReportJob applies them.
    private static final String GEMS_FILE = "GEMS_FILE";

    /** The GEMS_FILE rows to apply: the rejected ones again, then the received ones. */
    public Optional<Iterator<CustomTableRecordDto>> initGemsDailyReportJobsAndGetDataToProcess() {
        // The null filter lists rows of either job type; the rejected rows come before the
        // received ones.
        List<CustomTableRecordDto> customEntityInstances = new ArrayList<>(getCustomTableRecordsByStatus(GEMS_FILE, REJECTED, null));
        customEntityInstances.addAll(getCustomTableRecordsByStatus(GEMS_FILE, RECEIVED, null));
        return Optional.of(new SynchronizedIterator(customEntityInstances));
    }

    public String getPathForGEMSFile(String fileName, String eventDate) {
        // The path is the provider's chroot directory, then /GEMS, the event date and the file
        // name.
        return paramBeanFactory.getInstance().getChrootDir(currentUser.getProviderCode()) + "/GEMS/" + eventDate + "/" + fileName;
    }

    public TerminalDecLostSwapRequestDTO generateGEMSDailyReportJson(String filename) {
        try {
            // Unlike the report readers, a read failure here is thrown as an
            // IngenicoBusinessException instead of returning null.
            return new ObjectMapper().readValue(Paths.get(filename).toFile(), TerminalDecLostSwapRequestDTO.class);
        } catch (IOException e) {
            throw new IngenicoBusinessException("Unable to read the GEMS file {}", new String[]{filename});
        }
    }

    /** Ends an applied GEMS_FILE row; the messages of the terminals that failed go to its error history. */
    public void updateGemsFileStatus(CustomTableRecordDto customEntityInstance, String reportMessages) {
        // An applied row is always marked PROCESSED, even when reportMessages holds failures.
        updateCustomTableGEMS(customEntityInstance, PROCESSED, reportMessages);
    }

    /** updateCustomTable works on the row's own table, GEMS_FILE here. */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateCustomTableGEMS(CustomTableRecordDto customEntityInstance, String status, String errorHistory) {
        // A call inside the same bean does not pass through the container, so the new transaction
        // comes from this method's own attribute.
        updateCustomTable(customEntityInstance, status, errorHistory);
    }

    /** The terminal known by oldSN takes newSN in its place, in whichever of its serial numbers held oldSN. */
    public void swapTerminal(Terminal terminal, String oldSN, String newSN, Date eventDate) throws IngenicoBusinessException {
        // A lookup that found nothing fails with the old serial number in the message.
        if (terminal == null) {
            throw new IngenicoBusinessException("Terminal {} not found", new String[]{oldSN});
        }
        // Each field is compared on its own, so when serialNumber and serialNumber1 both hold
        // oldSN, both take newSN.
        if (oldSN.equals(terminal.getSerialNumber())) terminal.setSerialNumber(newSN);
        if (oldSN.equals(terminal.getSerialNumber1())) terminal.setSerialNumber1(newSN);
        if (oldSN.equals(terminal.getSerialNumber2())) terminal.setSerialNumber2(newSN);
        if (oldSN.equals(terminal.getSerialNumber3())) terminal.setSerialNumber3(newSN);
        if (oldSN.equals(terminal.getSerialNumber4())) terminal.setSerialNumber4(newSN);
        if (oldSN.equals(terminal.getSerialNumber5())) terminal.setSerialNumber5(newSN);
        // The comment records the old serial number and the event day in yyyy-MM-dd form.
        terminal.setCommentText("SWAPPED from " + oldSN + " on " + new SimpleDateFormat(DATE_PATTERN).format(eventDate));
        update(terminal);
    }
}
