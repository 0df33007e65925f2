package org.cyberix.api.custom;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.api.dto.custom.CustomTableDataResponseDto;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.api.dto.response.PagingAndFiltering;
import org.cyberix.host.Platform;
import org.cyberix.model.custom.CustomTableRow;

/**
 * Stands in for the platform: custom tables kept as CustomTableRow entities. Like a database table:
 * field names are stored in lower case, dates come back as java.sql.Timestamp, filters match by
 * value ignoring the field name's case, and each row gets an id.
 */
public class CustomTableApi {

    public void create(UnitaryCustomTableDataDto dto) {
        CustomTableRow row = new CustomTableRow();
        row.setTableCode(dto.getCustomTableCode());
        row.setValues(merge(new HashMap<>(), dto.getValue().getValues()));
        em().persist(row);
    }

    public void update(UnitaryCustomTableDataDto dto) {
        CustomTableRow row = em().find(CustomTableRow.class, dto.getValue().getId());
        if (row == null || !row.getTableCode().equalsIgnoreCase(dto.getCustomTableCode())) {
            throw new BusinessException("No record " + dto.getValue().getId() + " in custom table " + dto.getCustomTableCode());
        }
        row.setValues(merge(new HashMap<>(row.getValues()), dto.getValue().getValues()));
    }

    public CustomTableDataResponseDto list(String customTableCode, PagingAndFiltering pagingAndFiltering) {
        Map<String, Object> filters = pagingAndFiltering == null || pagingAndFiltering.getFilters() == null
                ? new HashMap<>() : pagingAndFiltering.getFilters();
        List<CustomTableRecordDto> records = em()
                .createQuery("from CustomTableRow where lower(tableCode) = lower(:code) order by id", CustomTableRow.class)
                .setParameter("code", customTableCode).getResultList().stream()
                .filter(row -> filters.entrySet().stream().allMatch(f -> Objects.equals(
                        String.valueOf(row.getValues().get(f.getKey().toLowerCase())), String.valueOf(f.getValue()))))
                .map(row -> {
                    CustomTableRecordDto record = new CustomTableRecordDto();
                    record.setId(row.getId());
                    record.setTableName(row.getTableCode());
                    record.setValues(new LinkedHashMap<>(row.getValues()));
                    record.getValues().put("id", row.getId());
                    return record;
                }).collect(Collectors.toList());
        CustomTableDataResponseDto response = new CustomTableDataResponseDto();
        response.getCustomTableData().setCustomTableCode(customTableCode);
        response.getCustomTableData().setValues(records);
        return response;
    }

    private static HashMap<String, Object> merge(HashMap<String, Object> target, Map<String, Object> values) {
        if (values != null) {
            values.forEach((key, value) -> target.put(key.toLowerCase(),
                    value instanceof Date && !(value instanceof Timestamp) ? new Timestamp(((Date) value).getTime()) : value));
        }
        target.remove("id");
        return target;
    }

    private static EntityManager em() {
        return Platform.entityManager();
    }
}
