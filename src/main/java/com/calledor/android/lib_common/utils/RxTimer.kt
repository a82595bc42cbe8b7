/*
 * Runs an RxAction on the Android main thread, either once after a delay in milliseconds or
 * repeatedly at a fixed period. The timing runs on a new thread. Both schedulers store their
 * subscription in one shared field, which cancel disposes and clears. Starting a second schedule
 * on the same instance replaces that reference, so cancel then stops only the newest one.
 */
package com.calledor.android.lib_common.utils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RxTimer {
    /**
     * Holds the latest subscription; it is null before any schedule and after cancel.
     */
    private var mDisposable: Disposable? = null

    fun timer(time: Long, rxAction: RxAction) {
        Observable.timer(time, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(disposable: Disposable) {
                    mDisposable = disposable
                }

                override fun onNext(t: Long) {
                    rxAction.action()
                }

                override fun onError(e: Throwable) {
                    cancel()
                }

                override fun onComplete() {}
            })
    }

    fun interval(time: Long, rxAction: RxAction) {
        // An initial delay of 0 makes the first action run right away, then every time ms; with
        // time 1000 the action runs at about 0, 1000 and 2000 ms until cancel.
        Observable.interval(0, time, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(disposable: Disposable) {
                    mDisposable = disposable
                }

                override fun onNext(t: Long) {
                    rxAction.action()
                }

                override fun onError(e: Throwable) {
                    cancel()
                }

                override fun onComplete() {}
            })
    }

    fun cancel() {
        // The guard makes repeated calls harmless, because a second cancel finds the field null
        // and does nothing.
        if (mDisposable != null && !mDisposable!!.isDisposed) {
            mDisposable!!.dispose()
            mDisposable = null
        }
    }
}
