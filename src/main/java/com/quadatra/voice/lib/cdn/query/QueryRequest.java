/*
 * Request body that the query client serialises to JSON; of fills all three fields and stores the
 * given services list reference as passed.
 */
package com.quadatra.voice.lib.cdn.query;

import java.util.List;

public class QueryRequest {
    private String cpid;
    private String key;
    private List<String> services;

    public static QueryRequest of(String cpid, String key, List<String> services) {
        QueryRequest request = new QueryRequest();
        request.cpid = cpid;
        request.key = key;
        request.services = services;
        return request;
    }
}
