/*
 * Checks how RxUtils.getBaseObservable turns parsed backend answers into a payload or an error.
 * The helper parse reads JSON the way Retrofit does, through HttpJsonConverterFactory, and
 * outcome() records whatever is emitted. Two response shapes are accepted: code/data and
 * ErrorCode/Result.
 */
package com.ralnezo.coolqiman.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.reflect.TypeToken;
import com.ralnezo.coolqiman.http.exception.OtherException;
import com.ralnezo.coolqiman.http.exception.ServerException;
import com.ralnezo.coolqiman.http.vo.AdConfigInfo;
import com.ralnezo.coolqiman.http.vo.BaseResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class RxUtilsTest {

    /** Reads a backend answer the way retrofit does, through HttpJsonConverterFactory. */
    @SuppressWarnings("unchecked")
    private static BaseResponse<AdConfigInfo> parse(String json) throws IOException {
        return (BaseResponse<AdConfigInfo>) HttpJsonConverterFactory.create()
                .responseBodyConverter(new TypeToken<BaseResponse<AdConfigInfo>>() { }.getType(), null, null)
                .convert(ResponseBody.create(MediaType.get("application/json"), json));
    }

    private static Object outcome(String json) throws IOException {
        // The result is read straight after subscribe. This assumes the observable emits while
        // subscribe is still running, and if it did not, out[0] would be null.
        Object[] out = new Object[1];
        RxUtils.getBaseObservable(parse(json)).subscribe(v -> out[0] = v, e -> out[0] = e);
        return out[0];
    }

    @Test
    public void dataAndResultShapesDeliverTheirPayload() throws IOException {
        // The two shapes use different success markers: an integer code 0 in one, and the string
        // ErrorCode "0" in the other.
        assertEquals("true", ((AdConfigInfo) outcome("{\"code\":0,\"data\":{\"loadAdSwitch\":\"true\"}}")).getLoadAdSwitch());
        assertEquals("false", ((AdConfigInfo) outcome("{\"ErrorCode\":\"0\",\"Result\":{\"loadAdSwitch\":\"false\"}}")).getLoadAdSwitch());
    }

    @Test
    public void errorCodesEndInServerException() throws IOException {
        // A nonzero numeric code becomes the string "7" in the exception, and msg becomes its
        // message.
        Object byCode = outcome("{\"code\":7,\"msg\":\"bad app\"}");
        assertTrue(byCode instanceof ServerException);
        assertEquals("7", ((ServerException) byCode).getCode());
        assertEquals("bad app", ((ServerException) byCode).getMessage());

        // ErrorCode "E2" with a null Result gives a ServerException and not an OtherException, so
        // the error code is checked before the missing payload.
        Object byErrorCode = outcome("{\"ErrorCode\":\"E2\",\"Result\":null}");
        assertTrue(byErrorCode instanceof ServerException);
        assertEquals("E2", ((ServerException) byErrorCode).getCode());
    }

    @Test
    public void successWithoutPayloadEndsInOtherException() throws IOException {
        // Code 0 with no data field counts as success, but with nothing to deliver it ends in an
        // OtherException.
        assertTrue(outcome("{\"code\":0}") instanceof OtherException);
    }
}
