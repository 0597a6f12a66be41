/*
 * Collects RxJava subscriptions and disposes of all of them on destroy, before the framework's own
 * teardown.
 */
package com.ralnezo.coolqiman.base

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class BaseParentActivity : AppCompatActivity() {

    private val compositeDisposable = CompositeDisposable()

    /**
     * After onDestroy the container is disposed, so anything added then is disposed at once.
     */
    fun addDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
