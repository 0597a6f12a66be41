/*
 * Sets up process-wide services at app start. MultiDex is installed in attachBaseContext, before
 * onCreate, and onCreate then initializes MMKV storage, pre-initializes Umeng and publishes the
 * Application through a static reference.
 */
package com.ralnezo.coolqiman.camera

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.tencent.mmkv.MMKV
import com.umeng.commonsdk.UMConfigure

class MyApplication : Application()
{
    override fun onCreate()
    {
        super.onCreate()
        instance = this
        val rootDir = MMKV.initialize(this)
        println("mmkv root: $rootDir")

        UMConfigure.preInit(this, "","");
    }

    override fun attachBaseContext(base: Context)
    {
        super.attachBaseContext(base)
        MultiDex.install(this);
    }

    companion object
    {
        // Assigned at the start of onCreate; reading it before then throws
        // UninitializedPropertyAccessException.
        lateinit var instance: MyApplication
    }
}
