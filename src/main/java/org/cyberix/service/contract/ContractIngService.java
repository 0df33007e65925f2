/*
 * Persists a contract only when the named query finds no row with the same code and command post,
 * so a second call with the same values stores nothing.
 */
package org.cyberix.service.contract;

import javax.ejb.Stateless;

import org.cyberix.dto.contractIng.ContractIngDTO;
import org.cyberix.model.ContractIng;
import org.cyberix.service.base.PersistenceService;

@Stateless
public class ContractIngService extends PersistenceService<ContractIng> {

    /** Stores the contract unless one with the same code and command post exists already. */
    public void createIfNotExist(ContractIngDTO contractIngDTO) {
        // Fetches at most one row, which is enough to tell whether a match exists.
        boolean exists = !getEntityManager().createNamedQuery("ContractIng.findByCodeAndCommandPost", ContractIng.class)
                .setParameter("code", contractIngDTO.getCode())
                .setParameter("commandPost", contractIngDTO.getCommandPost())
                .setMaxResults(1).getResultList().isEmpty();
        if (!exists) {
            ContractIng contractIng = new ContractIng();
            contractIng.setCode(contractIngDTO.getCode());
            contractIng.setCommandPost(contractIngDTO.getCommandPost());
            create(contractIng);
        }
    }
}
