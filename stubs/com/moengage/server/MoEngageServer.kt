// Stand-in for the MoEngage server (not to be had here): a small HTTP server on 127.0.0.1 (ephemeral
// port) holding push-amp campaigns per app id. GET /v1/pushamp/{appId}?last_updated=<millis> answers
// {"campaigns":[payload, ...]} with the campaigns updated after last_updated.
// Point the SDK at it with the system property moengage.server.url = baseUrl.
package com.moengage.server

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class MoEngageServer : Closeable {

    private class Campaign(val appId: String, val updatedAt: Long, val payload: Map<String, String>)

    private val campaigns = CopyOnWriteArrayList<Campaign>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String
        get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/v1/pushamp/") { exchange ->
            val appId = exchange.requestURI.path.substringAfterLast('/')
            val lastUpdated = exchange.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("last_updated=") }?.substringAfter('=')?.toLongOrNull() ?: 0
            val found = campaigns.filter { it.appId == appId && it.updatedAt > lastUpdated }
            val body = JSONObject().put("campaigns", JSONArray(found.map { JSONObject(it.payload) }))
                .toString().toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun addCampaign(appId: String, updatedAt: Long, payload: Map<String, String>) {
        campaigns.add(Campaign(appId, updatedAt, payload))
    }

    override fun close() = server.stop(0)
}
