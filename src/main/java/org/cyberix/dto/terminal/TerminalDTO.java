/*
 * Describes a terminal: its id, a main serial number plus five extra serial slots, billing account
 * and subscription codes, a comment, first and last connection dates, and a nested licence. The
 * hand-written setters return this for chaining.
 */
package org.cyberix.dto.terminal;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Data
@FieldDefaults( level = AccessLevel.PRIVATE )
public class TerminalDTO {

    private Long id;
    private String serialNumber;
    private String serialNumber1;
    private String serialNumber2;
    private String serialNumber3;
    private String serialNumber4;
    private String serialNumber5;
    private String billingAccountCode;
    private String subscriptionCode;
    private String commentText;
    private Date firstConnection;
    private Date lastConnection;
    private TerminalLicenceDTO licenceDTO;

    /**
     * Lombok generates no setter of its own for any field that has one of these hand-written
     * methods.
     */
    public TerminalDTO setId(Long id) {
        this.id = id;
        return this;
    }

    public TerminalDTO setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public TerminalDTO setBillingAccountCode(String billingAccountCode) {
        this.billingAccountCode = billingAccountCode;
        return this;
    }

    public TerminalDTO setSubscriptionCode(String subscriptionCode) {
        this.subscriptionCode = subscriptionCode;
        return this;
    }

    public TerminalDTO setCommentText(String commentText) {
        this.commentText = commentText;
        return this;
    }

    public TerminalDTO setFirstConnection(Date firstConnection) {
        this.firstConnection = firstConnection;
        return this;
    }

    public TerminalDTO setLastConnection(Date lastConnection) {
        this.lastConnection = lastConnection;
        return this;
    }

    public TerminalDTO setLicenceDTO(TerminalLicenceDTO licenceDTO) {
        this.licenceDTO = licenceDTO;
        return this;
    }
}
