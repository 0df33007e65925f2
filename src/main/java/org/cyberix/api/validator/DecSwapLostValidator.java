package org.cyberix.api.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.dto.terminal.action.declostswap.DecListSwapDTO;
import org.cyberix.dto.terminal.action.declostswap.TerminalDecLostSwapRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.service.billing.impl.SubscriptionService;
import org.cyberix.service.subscription.SubscriptionServiceIngenico;
import org.cyberix.service.terminal.TerminalService;

/**
 * Checks a decommission / lost / swap request: its form when it is received (CT), then, when the
 * job applies it, that it fits the terminals known (CF). The first broken rule throws.
 */
public class DecSwapLostValidator {

    public static void validateDecSwapLostCT(TerminalDecLostSwapRequestDTO request) throws IngenicoBusinessException {
        if (request == null || (isEmpty(request.getDecomission()) && isEmpty(request.getLost()) && isEmpty(request.getSwap())))
            throw new IngenicoBusinessException("decomission, lost and swap are missing or empty");
        // Only decommission and lost groups need a non-empty serial list here. Swap serials are
        // checked one by one in the loop below.
        if (Stream.concat(list(request.getDecomission()).stream(), list(request.getLost()).stream()).anyMatch(group -> isEmpty(group.getSerialNumbers())))
            throw new IngenicoBusinessException("Serial Number list is missing or empty");
        // Every serial number, old and new ones of the swaps included, appears once and only once.
        List<String> serialNumbers = serialNumbersActedOn(request);
        // New serials are appended after the acted-on ones, so a new serial equal to an old, lost
        // or decommissioned one fails as a repeat. For example, a swap with old A and new A fails.
        list(request.getSwap()).forEach(swap -> serialNumbers.add(swap.getNewSN()));
        Set<String> seen = new HashSet<>();
        for (String serialNumber : serialNumbers) {
            // Blank is checked before repetition, so two blank serials are reported as a missing
            // field rather than a duplicate.
            if (StringUtils.isBlank(serialNumber))
                throw new IngenicoBusinessException("Serial Number field is missing or empty");
            if (!seen.add(serialNumber))
                throw new IngenicoBusinessException("Serial Number {} appears more than once", new String[]{serialNumber});
        }
    }

    /**
     * Every terminal acted on exists, and no terminal already has a swap's new serial number.
     */
    public static void validateDecSwapLostCF(TerminalDecLostSwapRequestDTO request, Date eventDate, SubscriptionServiceIngenico subscriptionServiceIngenico,
            SubscriptionService subscriptionService, TerminalService terminalService) throws IngenicoBusinessException {
        for (String serialNumber : serialNumbersActedOn(request)) {
            if (terminalService.findTerminalBySerialNumber(serialNumber) == null)
                throw new IngenicoBusinessException("Terminal {} not found", new String[]{serialNumber});
        }
        // Runs only after every acted-on terminal was found, so a missing terminal is reported
        // ahead of a new serial already in use.
        for (DecListSwapDTO swap : list(request.getSwap())) {
            if (terminalService.findTerminalBySerialNumber(swap.getNewSN()) != null)
                throw new IngenicoBusinessException("Serial Number {} is already used by a terminal", new String[]{swap.getNewSN()});
        }
    }

    /** The serial numbers to decommission, the lost ones, then the old ones of the swaps. */
    private static List<String> serialNumbersActedOn(TerminalDecLostSwapRequestDTO request) {
        // A fresh list, so validateDecSwapLostCT can append the new serials without changing the
        // request.
        List<String> serialNumbers = new ArrayList<>();
        Stream.concat(list(request.getDecomission()).stream(), list(request.getLost()).stream())
                .forEach(group -> serialNumbers.addAll(list(group.getSerialNumbers())));
        list(request.getSwap()).forEach(swap -> serialNumbers.add(swap.getOldSN()));
        return serialNumbers;
    }

    private static boolean isEmpty(List<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Only null is replaced by a new empty list. A non-null argument comes back as the same list
     * object.
     */
    private static <T> List<T> list(List<T> values) {
        return values == null ? new ArrayList<>() : values;
    }
}
