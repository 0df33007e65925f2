/*
 * Validates terminal report requests in two request shapes and throws IngenicoBusinessException
 * with a message at the first rule that fails, so a caller sees one problem per call. Both public
 * methods check rules in the same order: the period is present, sales are present, terminals are
 * present, the period's format is checked unless the request is a self-declaration, order
 * identifiers are present, and then every terminal's five serial numbers. Both methods share
 * isDateValid for the period format. The V2 method reads terminals from the postSap entries of the
 * first sale and requires salesDoc on its own.
 */
package org.cyberix.api.validator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.dto.terminalreport.ReportRequestDTO;
import org.cyberix.dto.terminalreport.ReportRequestDTO_V2;
import org.cyberix.exception.IngenicoBusinessException;

public class TerminalReportValidator{
   /**
    * Accepts only the whole string as MM/YYYY with a month from 01 to 12: "03/2024" matches, while
    * "3/2024", "13/2024" and "03/24" do not.
    */
   private static final String DATE_REGEX = "^(0[1-9]|1[0-2])/([0-9]{4})$";

   /**
    * selfDeclaration must be non-null, because it is unboxed when the period format is checked.
    */
   public static void validateReportRequestDTO(ReportRequestDTO reportRequestDTO, Boolean selfDeclaration) throws IngenicoBusinessException {
       if (StringUtils.isBlank(reportRequestDTO.getMonth()))
           throw new IngenicoBusinessException("Period field is missing or empty");
       // A null list and an empty list are both rejected with the same message, so the later
       // stream calls on getSales() never see null.
       if ((reportRequestDTO.getSales() == null) || (reportRequestDTO.getSales().size() == 0))
           throw new IngenicoBusinessException("sales is missing or empty");
       else {
           // This check runs before the serial number scans, which stream each sale's terminals
           // without a null check; removing it would let a sale with null terminals reach those
           // scans.
           boolean foundUndefinedSalesTerminal =
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> (sale.getTerminals() == null || sale.getTerminals().size() == 0));
           if (foundUndefinedSalesTerminal)
               throw new IngenicoBusinessException("sales terminal is missing or empty");
           // Self-declared reports skip the format check, so any non-blank period passes for them.
           if (!selfDeclaration && reportRequestDTO.getMonth() != null) {
               boolean dateValid = isDateValid(reportRequestDTO.getMonth());
               if (!dateValid)
                throw new IngenicoBusinessException("Period / Month field is not well formatted");
           }
           // A sale is accepted when either salesDoc or externalReference is non-blank, and it
           // fails only when both are blank.
           boolean foundUndefinedOrder =
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> StringUtils.isBlank(sale.getSalesDoc()) && StringUtils.isBlank(sale.getExternalReference()));
           if (foundUndefinedOrder)
               throw new IngenicoBusinessException("SalesDoc or externalReference field is missing or empty");
           // Each of the five scans looks at every terminal of every sale for one serial field.
           // Every terminal needs all of sn1 to sn5 filled, so one blank field on any terminal
           // fails the request.
           boolean foundUndefinedTerminal =
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn1()))
                           );
           // The short-circuit || skips the remaining scans once a blank serial has been found.
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn2()))
                           );
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn3()))
                           );
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn4()))
                           );
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn5()))
                           );
           // All five serial fields share one message, so the caller is not told which field or
           // which terminal was blank.
           if (foundUndefinedTerminal)
               throw new IngenicoBusinessException("Serial Number field is missing or empty");
       }
   }

    /**
     * Pattern.matches compiles DATE_REGEX again on every call and must match the full string.
     */
    private static boolean isDateValid(String date) {
        return Pattern.matches(DATE_REGEX, date);
    }

    /**
     * Same rule order as validateReportRequestDTO, but terminals are taken from postSap entries
     * instead of from the sale itself.
     */
    public static void validateReportRequestDTO_V2(ReportRequestDTO_V2 reportRequestDTO, Boolean selfDeclaration) throws IngenicoBusinessException {
       if (StringUtils.isBlank(reportRequestDTO.getMonth()))
           throw new IngenicoBusinessException("Period field is missing or empty");
       // Checking for an empty list here keeps the get(0) calls below from failing on an empty
       // sales list.
       if ((reportRequestDTO.getSales() == null) || (reportRequestDTO.getSales().size() == 0))
           throw new IngenicoBusinessException("sales is missing or empty");
       else {
           // terminals are only checked on the postSap entries of the first sale
           boolean foundUndefinedSalesTerminal = reportRequestDTO.getSales().get(0).getPostSap() == null ||
                   reportRequestDTO.getSales().get(0).getPostSap().stream()
                           .anyMatch(sale -> (sale.getTerminals() == null || sale.getTerminals().size() == 0));
           // A null postSap list on the first sale is reported with the same message as missing
           // terminals.
           if (foundUndefinedSalesTerminal)
               throw new IngenicoBusinessException("sales terminal is missing or empty");
           if (!selfDeclaration && reportRequestDTO.getMonth() != null) {
               boolean dateValid = isDateValid(reportRequestDTO.getMonth());
               if (!dateValid)
                   throw new IngenicoBusinessException("Period / Month field is not well formatted");
           }
           // Unlike the first version, there is no externalReference fallback, so every sale, not
           // just the first, needs a non-blank salesDoc.
           boolean foundUndefinedOrder =
                   reportRequestDTO.getSales()
                           .stream()
                           .anyMatch(sale -> StringUtils.isBlank(sale.getSalesDoc()));
           if (foundUndefinedOrder)
               throw new IngenicoBusinessException("SalesDoc field is missing or empty");
           // Streaming postSap and each entry's terminals without null checks depends on the check
           // at 289 having passed.
           boolean foundUndefinedTerminal =
                   reportRequestDTO.getSales().get(0).getPostSap()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn1()))
                           );
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales().get(0).getPostSap()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn2()))
                           );
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales().get(0).getPostSap()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn3()))
                           );
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales().get(0).getPostSap()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn4()))
                           );
           foundUndefinedTerminal = foundUndefinedTerminal ||
                   reportRequestDTO.getSales().get(0).getPostSap()
                           .stream()
                           .anyMatch(sale -> sale.getTerminals()
                                   .stream()
                                   .anyMatch(terminal -> StringUtils.isBlank(terminal.getSn5()))
                           );
           // Sales after the first are never scanned for serial numbers, so their terminals are
           // not checked here.
           if (foundUndefinedTerminal)
               throw new IngenicoBusinessException("Serial Number field is missing or empty");
       }
   }
}
