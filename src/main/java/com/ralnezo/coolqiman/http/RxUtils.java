/*
 * Provides RxJava transformers that set the thread for subscription and, optionally, move results
 * to the Android main thread. It also unwraps a BaseResponse envelope into its payload or into an
 * error. Apply getBaseResponseTObservableTransformer before a thread transformer so that the
 * unwrapping stays on the background thread.
 */
package com.ralnezo.coolqiman.http;

import com.blankj.utilcode.util.LogUtils;
import com.ralnezo.coolqiman.http.exception.OtherException;
import com.ralnezo.coolqiman.http.exception.ServerException;
import com.ralnezo.coolqiman.http.vo.BaseResponse;

import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxUtils {

    public static <T> FlowableTransformer<T, T> getTtFlowableTransformer() {
        // Each subscription starts work on a fresh thread and delivers results on the main thread.
        return upstream -> upstream.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<T, T> getTtObservableTransformer() {
        return upstream -> upstream.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    public static <T> ObservableTransformer<T, T> getNewThreadTransformer() {
        // Only the subscription thread is moved, so results arrive on that new thread.
        return upstream -> upstream.subscribeOn(Schedulers.newThread());
    }

    public static <T> ObservableTransformer<BaseResponse<T>, T> getBaseResponseTObservableTransformer() {
        // flatMap replaces each envelope with the one-item or error Observable built by
        // getBaseObservable.
        return upstream -> upstream.flatMap(RxUtils::getBaseObservable);
    }

    public static <T> Observable<T> getBaseObservable(BaseResponse<T> baseResponse) {
        // The branch order matters. With code 7, errorCode "0" and a non-null result, the result
        // is still emitted, because the second check ignores code. With code 0, a null data field
        // and errorCode "5", the fourth branch emits a ServerException carrying "5".
        if (baseResponse.getCode() == 0 && baseResponse.getData() != null) {
            return objToObservable(baseResponse.getData());
        } else if (baseResponse.getErrorCode().equals("0") && baseResponse.getResult() != null) {
            LogUtils.w("rxdebug","baseResponse123 = "+baseResponse.getResult());
            return objToObservable(baseResponse.getResult());
        }else if (baseResponse.getCode() != 0) {
            return Observable.error(new ServerException(baseResponse.getMsg(), baseResponse.getCode()));
        } else if (!baseResponse.getErrorCode().equals("0")) {
            return Observable.error(new ServerException(baseResponse.getMsg(), baseResponse.getErrorCode()));
        } else {
            // This is reached only when code is 0, errorCode is "0", and both data and result are
            // null.
            return Observable.error(new OtherException());
        }
    }

    public static <T> Observable<T> objToObservable(T data) {
        return Observable.create(emitter -> RxUtils.setObservableEmitter(data, emitter));
    }

    public static <T> void setObservableEmitter(T data, ObservableEmitter<T> emitter) {
        // A subscriber exception thrown from onNext is passed to onError instead of propagating
        // out of create.
        try {
            emitter.onNext(data);
            emitter.onComplete();
        } catch (Exception e) {
            emitter.onError(e);
        }
    }
}
