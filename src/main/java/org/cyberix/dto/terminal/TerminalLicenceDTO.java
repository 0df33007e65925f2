/*
 * Licence attached to a terminal: a licence name and a quantity, both strings, set through chained
 * setters that return this.
 */
package org.cyberix.dto.terminal;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@Data
@FieldDefaults( level = AccessLevel.PRIVATE )
public class TerminalLicenceDTO {

    private String license;
    /**
     * Held as text rather than a number.
     */
    private String quantity;

    public TerminalLicenceDTO setLicense(String license) {
        this.license = license;
        return this;
    }

    public TerminalLicenceDTO setQuantity(String quantity) {
        this.quantity = quantity;
        return this;
    }
}
