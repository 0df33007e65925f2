/*
 * Turns the recognize revenue records of one seller and period into rows, then writes them with a
 * header as a semicolon-separated file. The rows come from
 * RecognizeRevenueService.initJobAndGetDataToProcess. generateCsvFile relies on each row keeping
 * the column order of the header.
 */
package org.cyberix.service.exportrecognizerevenue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ejb.Stateless;
import javax.inject.Inject;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.model.RecognizeRevenue;
import org.cyberix.service.base.PersistenceService;
import org.cyberix.service.recognizerevenue.RecognizeRevenueService;
import org.cyberix.service.utils.DateUtils;

@Stateless
public class ExportRecognizeRevenueService extends PersistenceService<RecognizeRevenue> {

    /**
     * The column order must match the array built for each record in
     * selectRecognizeRevenueExportList.
     */
    private static final String HEADER = "billTo;period;opening;newOrder;newOrderEvent;decommissioned;billed;closing";

    @Inject
    private RecognizeRevenueService recognizeRevenueService;

    /** One row per RecognizeRevenue of the seller's bill-tos in the date's period, in the CSV's columns. */
    public List<Object[]> selectRecognizeRevenueExportList(Date period, Long sellerId) {
        List<Object[]> rows = new ArrayList<>();
        for (RecognizeRevenue rr : recognizeRevenueService.initJobAndGetDataToProcess(period, sellerId)) {
            // The period is written as yyyy-MM-dd here. The other values stay objects and only
            // become text when the file is written.
            rows.add(new Object[] { rr.getBillTo(), DateUtils.formatDateWithPattern(rr.getPeriod(), DateUtils.DATE_PATTERN), rr.getOpening(),
                    rr.getNewOrder(), rr.getNewOrderEvent(), rr.getDecommissioned(), rr.getBilled(), rr.getClosing() });
        }
        return rows;
    }

    /** Writes <provider folder>/exports/recognizeRevenue/RecognizeRevenue_<seller>_<period end>.csv: a header, then the rows. */
    public void generateCsvFile(List<Object[]> rows, Date period, String sellerCode) {
        String dir = paramBeanFactory.getInstance().getChrootDir(currentUser.getProviderCode()) + "/exports/recognizeRevenue";
        // The name uses getPeriod of the date rather than the date itself. Files.write replaces an
        // existing file of the same name, so a later export for the same seller and period
        // overwrites the earlier one.
        Path file = Paths.get(dir, "RecognizeRevenue_" + sellerCode + "_"
                + DateUtils.formatDateWithPattern(RecognizeRevenueService.getPeriod(period), DateUtils.DATE_PATTERN) + ".csv");
        List<String> lines = new ArrayList<>();
        lines.add(HEADER);
        // String.valueOf turns a null cell into the text null.
        rows.forEach(row -> lines.add(Stream.of(row).map(String::valueOf).collect(Collectors.joining(";"))));
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
            log.info("Recognize revenue export written to {}", file);
        } catch (IOException e) {
            throw new BusinessException("Cannot write " + file + " : " + e.getMessage());
        }
    }
}
