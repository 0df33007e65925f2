/*
 * Accepts terminal sales reports and terminal-addition requests. A report is validated, serialized
 * to JSON with Jackson and written under the current provider's chroot directory as
 * SLM/<customerId>/<prefix>_<timestamp>. It is then recorded as a RECEIVED row in the SLM_FILE
 * custom table together with its self-declaration flag. The V1 and V2 request types follow this
 * same path through parallel methods. Writing and reading both keep paths inside the customer
 * folder by comparing canonical paths. Terminal additions are checked for required fields, passed
 * to the terminal service, and written to history unless the request is a simulation.
 */
package org.cyberix.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.validator.TerminalReportValidator;
import org.cyberix.commons.utils.ParamBean;
import org.cyberix.dto.terminal.action.TerminalActionRequestDTO;
import org.cyberix.dto.terminal.action.TerminalActionResponseDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;
import org.cyberix.type.terminal.action.impl.Creation;

@Stateless
public class TerminalReportApi extends BaseApi {

    private static final Logger logger = Logger.getLogger(TerminalReportApi.class.getName());

    @Inject
    private CustomTableApi customTableApi;

    @Inject
    private TerminalService terminalService;

    @Inject
    private HistoryApi historyApi;
    @Inject
    private SubscriptionServiceIngenico subscriptionServiceIngenico;

    /**
     * Validation runs first, so an invalid request is rejected before anything is written. If
     * Jackson cannot serialize the request, generateString returns null, the blank check skips
     * both steps, and the call returns without error. The file is written before the table row, so
     * a failed write (rethrown as IngenicoBusinessException) leaves no SLM_FILE row.
     */
    public void integrateSLMReport(ReportRequestDTO reportRequestDTO, Boolean selfDeclaration) throws IngenicoBusinessException {

        TerminalReportValidator.validateReportRequestDTO(reportRequestDTO, selfDeclaration);
        String reportRequestDTOString = generateString(reportRequestDTO);

        if (!StringUtils.isBlank(reportRequestDTOString)) {

            // The name prefix is the customer id, or the sales org when the id is blank. For
            // example, customerId "C1" gives "C1_" followed by the current time in
            // DATE_TIME_PATTERN.
            String filename = (StringUtils.isBlank(reportRequestDTO.getCustomerId()) ? reportRequestDTO.getSalesOrg() : reportRequestDTO.getCustomerId()) + "_" + DateUtils.formatDateWithPattern(new Date(), DateUtils.DATE_TIME_PATTERN);
            saveDataToFile(reportRequestDTOString, reportRequestDTO.getCustomerId(), filename);

            createSLMFile(reportRequestDTO, filename, selfDeclaration);
        }
    }

    /**
     * Same flow as integrateSLMReport, but for the V2 request, with its own validator, serializer
     * and table-row method.
     */
    public void integrateSLMReportV2(ReportRequestDTO_V2 reportRequestDTO , Boolean selfDeclaration) throws IngenicoBusinessException {
        TerminalReportValidator.validateReportRequestDTO_V2(reportRequestDTO, selfDeclaration);
        String reportRequestDTOString = generateStringV2(reportRequestDTO);
        if (!StringUtils.isBlank(reportRequestDTOString)) {
            String filename = (!StringUtils.isBlank(reportRequestDTO.getCustomerId()) && reportRequestDTO.getCustomerId() != null ? reportRequestDTO.getCustomerId() : reportRequestDTO.getSalesOrg()) + "_" + DateUtils.formatDateWithPattern(new Date(), DateUtils.DATE_TIME_PATTERN);
            saveDataToFile(reportRequestDTOString, reportRequestDTO.getCustomerId(), filename);
            createSLMFileV2(reportRequestDTO, filename, selfDeclaration);
        }
    }



    /**
     * Builds one SLM_FILE custom-table record that points at the stored file; the LinkedHashMap
     * keeps the column values in insertion order. CREATED is taken from a separate new Date, not
     * from the timestamp inside filename.
     */
    public void createSLMFile(ReportRequestDTO reportRequestDTO, String filename, boolean selfDeclation) {

        UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();

        Date createdDate = new Date();
        CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("FILENAME", filename);
        properties.put("STATUS", "RECEIVED");
        properties.put("CREATED", createdDate);
        properties.put("SELF_DECLARATION", selfDeclation);
        properties.put("billing_account_code", reportRequestDTO.getCustomerId());
        customTableRecordDto.setValues(properties);

        unitaryCustomTableDataDto.setValue(customTableRecordDto);
        unitaryCustomTableDataDto.setCustomTableCode("SLM_FILE");

        customTableApi.create(unitaryCustomTableDataDto);

    }

    /**
     * Writes the same five columns as createSLMFile, taking the billing account code from the V2
     * request.
     */
    public void createSLMFileV2(ReportRequestDTO_V2 reportRequestDTO, String filename, boolean isSelfDeclation) {
        UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();

        Date createdDate = new Date();
        CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("FILENAME", filename);
        properties.put("STATUS", "RECEIVED");
        properties.put("CREATED", createdDate);
        properties.put("SELF_DECLARATION", isSelfDeclation);
        properties.put("billing_account_code", reportRequestDTO.getCustomerId());
        customTableRecordDto.setValues(properties);

        unitaryCustomTableDataDto.setValue(customTableRecordDto);
        unitaryCustomTableDataDto.setCustomTableCode("SLM_FILE");

        customTableApi.create(unitaryCustomTableDataDto);
    }
    /**
     * Resolves SLM under the current user's provider chroot. It creates SLM and then the customer
     * folder with mkdir, one level each, so the provider root must already exist. The customer
     * folder and the target file are both checked with isInsideDirectory before the customer
     * folder is created. A customer id or filename that resolves outside that tree is therefore
     * rejected as an IOException. Any IOException is logged and rethrown as
     * IngenicoBusinessException.
     */
    private void saveDataToFile(String data, String customerId, String filename) {

        try {
            ParamBean parambean = paramBeanFactory.getInstance();
            String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());
            String dir = providerRoot + "/SLM";
            File directory = new File(dir);
            if (!directory.exists()) {
                directory.mkdir();
            }

            String dirCust = dir + "/" + customerId;
            File directoryCustomer = new File(dirCust);
            if (!isInsideDirectory(directory, directoryCustomer) || !isInsideDirectory(directoryCustomer, new File(dirCust + "/" + filename))) {
                throw new IOException("Invalid path for Billing Account : " + customerId);
            }
            if (!directoryCustomer.exists()) {
                directoryCustomer.mkdir();
            }
            // From here on, filename holds the full path, so the warning in the catch block logs
            // the full path only if the write itself fails. Either way the caller gets the error
            // and adds no SLM_FILE row.
            filename = dirCust + "/" + filename;
            // Create a new BufferedWriter object using a FileWriter
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
                // FileWriter creates the file or truncates an existing one, so a second report
                // with the same name in the same folder replaces the first.
                writer.write(data);
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to create file based on Billing Account : {0}", filename);
            e.printStackTrace();
            throw new IngenicoBusinessException("Unable to create file based on Billing Account : " + customerId);
        }
    }

    /**
     * Returns true only when target lies strictly below base; because a separator is appended to
     * base, base itself fails the test. Example: base /p/SLM and target /p/SLM/../x resolve to
     * /p/SLM/ and /p/x, so the result is false.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Serializes the whole request with a fresh ObjectMapper. On JsonProcessingException it logs
     * and returns null, which callers treat as nothing to store.
     */
    private String generateString(ReportRequestDTO reportRequestDTO) {

        ObjectMapper mapper = new ObjectMapper();
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(reportRequestDTO);
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, "Unable to convert ReportRequestDTO with Billing Account : {0} to string", reportRequestDTO.getCustomerId());
            e.printStackTrace();

        }
        return jsonString;
    }

    /**
     * V2 counterpart of generateString, with the same null-on-failure contract.
     */
    private String generateStringV2(ReportRequestDTO_V2 reportRequestDTO){
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(reportRequestDTO);
        } catch (JsonProcessingException e) {
            logger.log(Level.SEVERE, "Unable to convert ReportRequestDTO with Billing Account : {0} to string", reportRequestDTO.getCustomerId());
            e.printStackTrace();

        }
        return jsonString;
    }
    /**
     * All four fields are required. Only null is rejected here, so an empty serial list passes
     * these checks.
     */
    public List<TerminalActionResponseDTO> addTerminals(TerminalActionRequestDTO terminalCreationRequestDTO) throws IngenicoBusinessException {
            if (terminalCreationRequestDTO.getTerminalSerialNumberList() == null) {
                throw new IngenicoBusinessException("The terminal list is empty");
            }
            if (terminalCreationRequestDTO.getBillingSubscriptionCode() == null) {
                throw new IngenicoBusinessException("The subscription code is empty");
            }
            if (terminalCreationRequestDTO.getBillingAccountCode() == null) {
                throw new IngenicoBusinessException("The account code is empty");
            }
            if (terminalCreationRequestDTO.getIsSimulation() == null) {
                throw new IngenicoBusinessException("The simulation variable is empty");
            }

            List<TerminalActionResponseDTO> list = terminalService.addTerminals(terminalCreationRequestDTO);

            String billingAccountCode = terminalCreationRequestDTO.getBillingAccountCode();
            // The comparison ignores case, so "TRUE" marks a simulation while "yes" or any other
            // value counts as a real run. Only real runs create a history entry with a Creation
            // action.
            boolean isSimulation = terminalCreationRequestDTO.getIsSimulation().toLowerCase(Locale.ROOT).equals("true");
            if (!isSimulation)
                historyApi.create(list, billingAccountCode, new Creation());
            return list;
    }

    /**
     * Stamps every sales line with the tracker name and the request's commandPost, then runs the
     * standard integration with the self-declaration flag set to false.
     */
    public void integrateSLMReportWithTrackerName(String trackerName, ReportRequestDTO postData) throws IngenicoBusinessException {
        postData.getSales().stream().forEach(reportSalesRequestDTO -> {
            reportSalesRequestDTO.setTracker(trackerName);
            reportSalesRequestDTO.setCommandPost(postData.getCommandPost());
        });

        integrateSLMReport(postData, false);
    }
    /**
     * Rebuilds the same SLM/<customerId>/<filename> path that saveDataToFile uses and applies the
     * same containment checks. Lines are rejoined with "\n", so CRLF files come back with LF, and
     * the final trim also strips leading whitespace. Returns null when the path is rejected, the
     * file is missing or reading fails.
     */
    public String  readDataFromFile(String customerId,String filename) {
        ParamBean parambean = paramBeanFactory.getInstance();
        String providerRoot = parambean.getChrootDir(currentUser.getProviderCode());
        String filePath = providerRoot + "/SLM/" + customerId + "/" + filename;
        try {
            File slmDirectory = new File(providerRoot + "/SLM");
            File customerDirectory = new File(providerRoot + "/SLM/" + customerId);
            if (!isInsideDirectory(slmDirectory, customerDirectory) || !isInsideDirectory(customerDirectory, new File(filePath))) {
                throw new IOException("Invalid file path : " + filePath);
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
                StringBuilder data = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    data.append(line).append("\n");
                }
                return data.toString().trim(); // Trim any trailing newline from the end of the string
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Unable to read file based on filePath : {0}", filePath);
            e.printStackTrace();
            return null;
        }
    }
}
