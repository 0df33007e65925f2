/*
 * Prepares invoice data and sends it over HTTP. The methods read a seller's material map,
 * serialise the invoice's id, its seller code and that map to JSON, and POST the JSON to the
 * configured URL. They keep no state between calls; problems are noted on the job result or raised
 * as IngenicoBusinessException.
 */
package org.cyberix.service.biztalk;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.Stateless;

import org.cyberix.exception.IngenicoBusinessException;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.billing.Invoice;
import org.cyberix.model.jobs.JobExecutionResultImpl;

/**
 * Sends invoices to Biztalk, at the URL of the setting biztalk.url.
 */
@Stateless
public class BiztalkService {

    private static final String CF_SELLER_MATERIALS = "CF_SELLER_MATERIALS";

    /**
     * The seller's materials by charge code, kept in its map custom field CF_SELLER_MATERIALS.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> getAllMaterialsFromSeller(Seller seller, JobExecutionResultImpl result) {
        Map<String, String> materials = (Map<String, String>) seller.getCfValue(CF_SELLER_MATERIALS);
        if (materials == null) {
            result.addReport("No material found for seller " + seller.getCode());
            // An empty map instead of null lets the payload still be built, with an empty
            // Materials object.
            return new HashMap<>();
        }
        return materials;
    }

    public String createBiztalkPayload(Invoice invoice, Map<String, String> materialMap, JobExecutionResultImpl result) {
        // LinkedHashMap keeps insertion order, so the JSON fields appear as InvoiceId, Seller,
        // then Materials.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("InvoiceId", invoice.getId());
        payload.put("Seller", invoice.getSeller().getCode());
        payload.put("Materials", materialMap);
        try {
            return new ObjectMapper().writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            result.addReport("Unable to build the Biztalk payload of invoice " + invoice.getId());
            throw new IngenicoBusinessException(e.getMessage());
        }
    }

    public HttpResponse<String> sendPayloadToBiztalk(String payload) {
        // Read from JVM system properties, not the environment, so a missing value fails before
        // any request is built.
        String url = System.getProperty("biztalk.url");
        if (url == null) {
            throw new IngenicoBusinessException("The setting biztalk.url is not set");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload)).build();
        try {
            // A new HttpClient is made per call. The response is returned whatever its status
            // code, so callers must check the status themselves.
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | InterruptedException e) {
            throw new IngenicoBusinessException("Biztalk call failed: {}", new String[]{e.getMessage()});
        }
    }
}
