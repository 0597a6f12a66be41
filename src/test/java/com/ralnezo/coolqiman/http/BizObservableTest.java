/*
 * Subscribes to ad-config requests against TestBackend and waits on the main looper for the
 * result. One case asks for the app's config file and reads its three flags. The other asks for a
 * config name the backend does not know and expects a ServerException.
 */
package com.ralnezo.coolqiman.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnezo.coolqiman.TestBackend;
import com.ralnezo.coolqiman.http.exception.ServerException;
import com.ralnezo.coolqiman.http.vo.AdConfigInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BizObservableTest {

    /**
     * Both the success callback and the error callback write to this field, so any non-null value
     * means the stream has ended. It may hold an AdConfigInfo or a Throwable.
     */
    private final AtomicReference<Object> outcome = new AtomicReference<>();

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void loadAdConfigDeliversTheConfigFile() throws Exception {
        // Both tests apply the two transformers in the same order, so the only difference between
        // them is where the request comes from.
        BizObservable.loadAdConfig("yingyongbao", "1.0.0")
                .compose(RxUtils.getTtObservableTransformer())
                .compose(RxUtils.getBaseResponseTObservableTransformer())
                .subscribe(outcome::set, outcome::set);
        // Keeps running the looper until a callback has set outcome. The cast below depends on the
        // success path having run.
        TestBackend.idleUntil(() -> outcome.get() != null);

        AdConfigInfo info = (AdConfigInfo) outcome.get();
        assertEquals("true", info.getLoadAdSwitch());
        assertEquals("true", info.getLoadSplashNum());
        assertEquals("false", info.getLoadInsertNum());
    }

    @Test
    public void unknownConfigNameEndsInServerException() throws Exception {
        // This calls the API directly so the config file name can be chosen. An unknown name comes
        // back as a ServerException whose code is the string "404".
        HttpService.getInstance().API().loadAdConfig("yingyongbao", "1.0.0", "adConfig_unknown.json")
                .compose(RxUtils.getTtObservableTransformer())
                .compose(RxUtils.getBaseResponseTObservableTransformer())
                .subscribe(outcome::set, outcome::set);
        TestBackend.idleUntil(() -> outcome.get() != null);

        assertTrue(outcome.get() instanceof ServerException);
        assertEquals("404", ((ServerException) outcome.get()).getCode());
    }
}
