/*
 * Stores incoming revenue events and groups the pending ones for processing. create resolves the
 * seller from the sales org code, parses the event date and sums the amount lines before
 * persisting. checkValidCancelOrder looks for a stored event with the same key and bill-to.
 * getCumulatedEventsByBillToAndPeriod gathers unprocessed events into comma-joined id lists, one
 * for each bill-to and period.
 */
package org.cyberix.service.recognizerevenue;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventAmountRequestDTO;
import org.cyberix.dto.recognizerevenue.RecognizeRevenueEventRequestDTO;
import org.cyberix.exception.IngenicoBusinessApiException;
import org.cyberix.model.RecognizeRevenueEvent;
import org.cyberix.model.admin.Seller;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class RecognizeRevenueEventService extends PersistenceService<RecognizeRevenueEvent> {

    @Inject
    private SellerService sellerService;

    /** A cancelOrder must name the eventKey of an earlier event of the same bill-to. */
    public void checkValidCancelOrder(String eventKey, String billTo) throws IngenicoBusinessApiException {
        // Counts every stored event with that key and bill-to, processed or not; a single match
        // lets the cancel pass.
        Long count = getEntityManager()
                .createQuery("select count(e) from RecognizeRevenueEvent e where e.eventKey = :eventKey and e.billTo = :billTo", Long.class)
                .setParameter("eventKey", eventKey).setParameter("billTo", billTo).getSingleResult();
        if (count == 0) {
            throw new IngenicoBusinessApiException("No event found to cancel for eventKey " + eventKey + " and billTo " + billTo);
        }
    }

    /** Stores the event; null when its salesOrg names no seller. */
    public RecognizeRevenueEvent create(RecognizeRevenueEventRequestDTO dto) throws IngenicoBusinessApiException {
        // The seller lookup comes first, so an unknown sales org returns null before the date is
        // parsed or anything is stored.
        Seller seller = sellerService.findByCode(dto.getSalesOrg());
        if (seller == null) {
            return null;
        }
        RecognizeRevenueEvent event = new RecognizeRevenueEvent();
        try {
            // The date is parsed strictly as yyyy-MM-dd. A bad or missing date becomes an API
            // exception, and nothing is saved.
            event.setEventDate(DateUtils.stringToDate(dto.getEventDate(), DateUtils.DATE_PATTERN));
        } catch (IllegalArgumentException e) {
            throw new IngenicoBusinessApiException(e.getMessage());
        }
        event.setEvent(dto.getEvent());
        event.setEventKey(dto.getEventKey());
        event.setSalesOrg(seller);
        event.setPayer(dto.getPayer());
        event.setBillTo(dto.getBillTo());
        event.setSoldTo(dto.getSoldTo());
        event.setAmount(calculateAmountFromAmounts(dto.getAmounts()));
        event.setDuration(dto.getDuration());
        event.setOfferType(dto.getOfferType());
        create(event);
        return event;
    }

    /** Sum of unit price x quantity; lines missing either are left out, a null list gives null. */
    public static Double calculateAmountFromAmounts(List<RecognizeRevenueEventAmountRequestDTO> amounts) {
        if (amounts == null) {
            return null;
        }
        double total = 0;
        for (RecognizeRevenueEventAmountRequestDTO amount : amounts) {
            // Example: the lines (10.0 x 3), (null x 2) and (4.5 x 2) give 30.0 + 9.0 = 39.0.
            if (amount.getUnitPrice() != null && amount.getQuantity() != null) {
                total += amount.getUnitPrice() * amount.getQuantity();
            }
        }
        return total;
    }

    /**
     * The ids, joined by commas, of the events not yet processed, one chain per bill-to and
     * period: those of the period of the date, or of every period.
     */
    public List<String> getCumulatedEventsByBillToAndPeriod(Date period, boolean processAllPeriods) {
        // Both the requested date and each event date go through getPeriod, so an event joins only
        // when both give the same date.
        Date periodEnd = RecognizeRevenueService.getPeriod(period);
        Map<String, List<String>> chains = new LinkedHashMap<>();
        // Ordered by id, so each chain lists its ids in ascending order. The LinkedHashMap keeps
        // the chains in the order of their first event.
        for (RecognizeRevenueEvent event : getEntityManager()
                .createQuery("from RecognizeRevenueEvent e where e.processed = false order by e.id", RecognizeRevenueEvent.class)
                .getResultList()) {
            Date eventPeriod = RecognizeRevenueService.getPeriod(event.getEventDate());
            if (processAllPeriods || eventPeriod.equals(periodEnd)) {
                // The key joins the bill-to with the period in milliseconds. For example, events 1
                // and 2 of one bill-to in one period and event 3 in the next give the chains 1,2
                // and 3.
                chains.computeIfAbsent(event.getBillTo() + "|" + eventPeriod.getTime(), k -> new ArrayList<>()).add(String.valueOf(event.getId()));
            }
        }
        List<String> result = new ArrayList<>();
        chains.values().forEach(ids -> result.add(String.join(",", ids)));
        return result;
    }
}
