/*
 * Stores a decommission, lost or swap request for later processing. The request is written as JSON
 * to a file named after the event time plus a random UUID, in a folder for the event day. A
 * GEMS_FILE custom table row is then created with status RECEIVED, pointing at that file.
 */
package org.cyberix.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.api.custom.CustomTableApi;
import org.cyberix.api.dto.custom.CustomTableRecordDto;
import org.cyberix.api.dto.custom.UnitaryCustomTableDataDto;
import org.cyberix.dto.terminal.action.declostswap.TerminalDecLostSwapRequestDTO;
import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.service.terminal.TerminalService;
import org.cyberix.service.utils.DateUtils;

/**
 * Hands a decommission / lost / swap request on to GemsDailyReportJob: the request is written as a
 * file under GEMS/<event day>/ and a GEMS_FILE row (RECEIVED) names it with its event date.
 */
@Stateless
public class DecSwapLostAPI extends BaseApi {

    @Inject
    private CustomTableApi customTableApi;

    @Inject
    private TerminalService terminalService;

    public void actPrelude(TerminalDecLostSwapRequestDTO request) throws IngenicoBusinessException {
        // One instant feeds the file name, the day folder, CREATED and event_date, so all four
        // agree.
        Date eventDate = new Date();
        // The random UUID keeps two requests stamped with the same time from sharing a file name.
        String filename = "GEMS_" + DateUtils.formatDateWithPattern(eventDate, DateUtils.DATE_TIME_PATTERN) + "_" + UUID.randomUUID();
        File file = new File(terminalService.getPathForGEMSFile(filename, new SimpleDateFormat(DateUtils.DATE_PATTERN).format(eventDate)));
        try {
            // The result of mkdirs is not checked; if the folder still does not exist, the write
            // below fails with an IOException.
            file.getParentFile().mkdirs();
            new ObjectMapper().writeValue(file, request);
        } catch (IOException e) {
            // A failed write throws before any row is created, so no GEMS_FILE row is left
            // pointing at a file that was not written.
            throw new IngenicoBusinessException("Unable to save the request in file {}", new String[]{file.getPath()});
        }

        // A LinkedHashMap keeps the columns in the order they are put.
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("FILENAME", filename);
        properties.put("STATUS", "RECEIVED");
        properties.put("CREATED", eventDate);
        properties.put("event_date", eventDate);
        CustomTableRecordDto customTableRecordDto = new CustomTableRecordDto();
        customTableRecordDto.setValues(properties);
        UnitaryCustomTableDataDto unitaryCustomTableDataDto = new UnitaryCustomTableDataDto();
        unitaryCustomTableDataDto.setValue(customTableRecordDto);
        unitaryCustomTableDataDto.setCustomTableCode("GEMS_FILE");
        // The row is created only after the file has been written.
        customTableApi.create(unitaryCustomTableDataDto);
    }
}
