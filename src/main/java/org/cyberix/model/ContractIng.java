/*
 * Maps one contract row with a database-generated id. The named query looks a row up by code and
 * command post, the same pair the unique constraint covers. The code column may not be null, while
 * the command post column has no such rule.
 */
package org.cyberix.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

/** A contract of a subscription: one row per contract code and command post. */
@Entity
@Table(name = "ing_contract", uniqueConstraints = @UniqueConstraint(columnNames = {"code", "command_post"}))
@NamedQuery(name = "ContractIng.findByCodeAndCommandPost",
        query = "select c from ContractIng c where c.code = :code and c.commandPost = :commandPost")
@Getter
@Setter
public class ContractIng extends AuditableEntity implements IEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "code", nullable = false)
    private String code;

    @Column(name = "command_post")
    private String commandPost;

    @Override
    public boolean isTransient() {
        // An entity counts as new until the database has assigned its IDENTITY id on insert.
        return id == null;
    }
}
