/*
 * Pins down how ResultCodeMapper turns a request's transport state, HTTP status and body into a
 * result code. The map helper fills a bare OurRequest with just those three fields and returns the
 * resultCode of what mapResponse gives back. The last test instead reads the code that
 * mapResponseFixed writes onto the request itself.
 */
package com.obsalin.watch2.Iflytek.Model.result;

import static org.junit.Assert.assertEquals;

import ZallaTix.OurRequestManager.OurRequest;

import org.junit.Test;

public class ResultCodeMapperTest {
    private static int map(OurRequest.ResRequestState state, int status, String body) {
        OurRequest request = new OurRequest();
        request.state = state;
        request.statusCode = status;
        request.responseBody = body;
        return new ResultCodeMapper().mapResponse(request).resultCode;
    }

    @Test
    public void successReadsTheBodysResult() {
        assertEquals(10000, map(OurRequest.ResRequestState.Success, 200, "{\"result\":10000}"));
        assertEquals(10011, map(OurRequest.ResRequestState.Success, 200, "{\"result\":10011}"));
        // Traced by these cases: a 200 body yields its result field when it has one, 15 for an
        // object without it, 13 for text that is not JSON, and 10000 for a JSON array.
        assertEquals(15, map(OurRequest.ResRequestState.Success, 200, "{\"list\":[]}"));
        assertEquals(13, map(OurRequest.ResRequestState.Success, 200, "not json"));
        assertEquals(10000, map(OurRequest.ResRequestState.Success, 200, "[1,2]"));
    }

    @Test
    public void transportOutcomesGetFixedCodes() {
        // A non-success status outranks the body: 503 gives 20 with an empty body, and 404 gives
        // 21 even though the body carries a result.
        assertEquals(20, map(OurRequest.ResRequestState.Success, 503, ""));
        assertEquals(21, map(OurRequest.ResRequestState.Success, 404, "{\"result\":404}"));
        // Fail, Timeout and Cancelled each get their own code, with no status and a null body.
        assertEquals(12, map(OurRequest.ResRequestState.Fail, 0, null));
        assertEquals(14, map(OurRequest.ResRequestState.Timeout, 0, null));
        assertEquals(22, map(OurRequest.ResRequestState.Cancelled, 0, null));
    }

    @Test
    public void fixedMappingGivesTenForAnyOkStatus() {
        OurRequest request = new OurRequest();
        request.state = OurRequest.ResRequestState.Success;
        request.statusCode = 200;
        request.responseBody = "{\"result\":18}";
        // mapResponseFixed is asserted through request.resultCode rather than a return value; here
        // 200 with result 18 still yields 10.
        new ResultCodeMapper().mapResponseFixed(request);
        assertEquals(10, request.resultCode);
    }
}
