/*
 * Both public methods go through one private step. That step checks the terminal, then stamps the
 * end date and a reason text into the comment field, and saves the terminal.
 */
package org.cyberix.service.decommissioning;

import java.util.Date;

import javax.ejb.Stateless;

import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.Terminal;
import org.cyberix.service.base.PersistenceService;

/**
 * Ends a terminal at a date: decommissioned, or lost. The serial number is the one the terminal
 * was asked by.
 */
@Stateless
public class DecommissioningService extends PersistenceService<Terminal> {

    public void decommissionTerminal(Terminal terminal, Date endDate, String serialNumber) throws IngenicoBusinessException {
        end(terminal, endDate, serialNumber, "DECOMMISSIONED");
    }

    public void lostTerminal(Terminal terminal, Date endDate, String serialNumber) throws IngenicoBusinessException {
        end(terminal, endDate, serialNumber, "LOST");
    }

    /**
     * Fails when no terminal was found or it already has an end date, so a terminal can only be
     * ended once. The serial number only fills the error message. For example, a terminal marked
     * lost and then reported decommissioned throws the already-decommissioned error, and its
     * comment stays LOST.
     */
    private void end(Terminal terminal, Date endDate, String serialNumber, String reason) {
        if (terminal == null) {
            throw new IngenicoBusinessException("Terminal {} not found", new String[]{serialNumber});
        }
        if (terminal.getDecommissioningDate() != null) {
            throw new IngenicoBusinessException("Terminal {} is already decommissioned", new String[]{serialNumber});
        }
        terminal.setDecommissioningDate(endDate);
        terminal.setCommentText(reason);
        update(terminal);
    }
}
