/*
 * Registers with Glide through its annotation and swaps Glide's network fetching for an OkHttp
 * client.
 */
package com.mirilor.wallpaper.hd.walls4u.custom

import android.content.Context

import com.bumptech.glide.Registry

import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

@com.bumptech.glide.annotation.GlideModule
class MyGlideModule : com.bumptech.glide.module.AppGlideModule() {
    override fun registerComponents(context: Context, glide: com.bumptech.glide.Glide, registry: Registry) {
        val builder = OkHttpClient.Builder()
        builder.readTimeout(30, TimeUnit.SECONDS)
        builder.connectTimeout(30, TimeUnit.SECONDS)
        val client: OkHttpClient = builder.build()
        val factory = com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader.Factory(client)
        // replace drops Glide's default GlideUrl-to-InputStream loaders, so URL loads go through
        // this client with 30 s connect and read timeouts.
        registry.replace(com.bumptech.glide.load.model.GlideUrl::class.java, InputStream::class.java, factory)
    }
}
