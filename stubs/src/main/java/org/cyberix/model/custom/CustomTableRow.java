package org.cyberix.model.custom;

import java.io.Serializable;
import java.util.HashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/** Stands in for the platform: a row of a custom table, its values kept serialized in one column. */
@Entity
@Table(name = "custom_table_row")
@Getter
@Setter
public class CustomTableRow implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "table_code")
    private String tableCode;

    @Column(name = "row_values", columnDefinition = "bytea")
    private HashMap<String, Object> values = new HashMap<>();
}
