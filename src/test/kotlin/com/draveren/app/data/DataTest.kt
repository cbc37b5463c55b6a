package com.draveren.app.data

import com.draveren.app.AppTest
import com.draveren.app.Stub
import com.draveren.stub.device.DeviceNetwork
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The property search and its offline cache, through AppGraph against the stub. */
class DataTest : AppTest() {
    @Test
    fun propertySearchFallsBackToTheCacheOffline() = runBlocking {
        val email = Stub.email("guard")
        val cid = stub.seedCommunity("Pine Row", stub.seedUser(email, "secret1", "Gia Guard"))
        stub.seedFlat(cid, "B-12/4")
        signIn(email, "secret1")
        AppGraph.community.refreshBootstrap(cid)
        stub.seedFlat(cid, "C-7")   // added on the server after the cache was filled

        DeviceNetwork.set(false)
        assertEquals(listOf("B-12/4"), AppGraph.community.searchProperties(cid, "B124").map { it.name })
        assertEquals(emptyList<String>(), AppGraph.community.searchProperties(cid, "C-7").map { it.name })
        DeviceNetwork.set(true)
        assertEquals(listOf("C-7"), AppGraph.community.searchProperties(cid, "C-7").map { it.name })
    }
}
