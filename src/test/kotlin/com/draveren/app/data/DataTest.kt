package com.draveren.app.data

import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.stub.device.DeviceNetwork
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The property search and the directory, and their offline caches, through AppGraph against the stub. */
class DataTest : AppTest() {
    /** "Pine Row" with flat B-12/4, its head signed in: the community's id. */
    private fun pineRow(): Long {
        val email = Stub.email("head")
        val cid = stub.seedCommunity("Pine Row", stub.seedUser(email, "secret1", "Hana Head"))
        stub.seedFlat(cid, "B-12/4")
        signIn(email, "secret1")
        return cid
    }

    @Test
    fun propertySearchFallsBackToTheCacheOffline() = runBlocking {
        val cid = pineRow()
        AppGraph.community.refreshBootstrap(cid)
        stub.seedFlat(cid, "C-7")   // added on the server after the cache was filled

        DeviceNetwork.set(false)
        assertEquals(listOf("B-12/4"), AppGraph.community.searchProperties(cid, "B124").map { it.name })
        assertEquals(emptyList<String>(), AppGraph.community.searchProperties(cid, "C-7").map { it.name })
        DeviceNetwork.set(true)
        assertEquals(listOf("C-7"), AppGraph.community.searchProperties(cid, "C-7").map { it.name })
    }

    @Test
    fun directoryWithAMalformedPropertyLeavesTheCachedOne() = runBlocking {
        val cid = pineRow()
        DirectoryStore.load(cid)
        // A server whose directory holds a property that is not an object.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = """{"directory":{"properties":[7]}}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        AppGraph.settings.baseUrl = "http://127.0.0.1:${server.address.port}/api/v1"
        try {
            assertEquals(listOf("B-12/4"), DirectoryStore.load(cid)?.properties?.map { it.name })
        } finally { server.stop(0) }
    }
}
