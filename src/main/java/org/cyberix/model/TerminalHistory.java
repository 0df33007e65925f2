/*
 * Maps one history entry of a terminal. There are no setters, so the entry's fields are only set
 * by the constructor or when JPA loads it. The terminal link holds the foreign key, so the
 * terminal given to the constructor decides which terminal the entry belongs to.
 */
package org.cyberix.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One month (MM/yyyy) a terminal was rated for, with its last connection then.
 */
@Getter
@NoArgsConstructor
@Entity
@Table(name = "ing_terminal_history")
public class TerminalHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "terminal_id")
    private Terminal terminal;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_connection")
    private Date lastConnection;

    /**
     * Compared as plain text by Terminal's count query, so a month must be written exactly as that
     * query's parameter is.
     */
    @Column(name = "history_month")
    private String month;

    public TerminalHistory(Terminal terminal, Date lastConnection, String month) {
        this.terminal = terminal;
        this.lastConnection = lastConnection;
        this.month = month;
    }
}
