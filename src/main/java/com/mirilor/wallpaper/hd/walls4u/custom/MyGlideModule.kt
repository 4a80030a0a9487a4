package com.mirilor.wallpaper.hd.walls4u.custom

import android.content.Context

import com.bumptech.glide.Registry

import java.io.InputStream
import java.util.concurrent.TimeUnit

import okhttp3.y

class MyGlideModule : com.bumptech.glide.n.a() {
    /**
     * Builds one OkHttp client here and registers it through Glide's okhttp3 integration factory;
     * both builder calls take 30 seconds.
     */
    override fun a(context: Context, glide: com.bumptech.glide.c, registry: Registry) {
        val builder = y.a()
        builder.G(30, TimeUnit.SECONDS)
        builder.b(30, TimeUnit.SECONDS)
        val client: y = builder.a()
        val factory = com.bumptech.glide.integration.okhttp3.c.a(client)
        glide.j().r(com.bumptech.glide.load.i.g_2::class.java, InputStream::class.java, factory)
    }
}
