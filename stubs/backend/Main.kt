/*
 * Local stand-in for the DraveRen app's backend (not part of the app): its start command.
 * Options: --port N, --staff email:password:name:role (repeatable), --release versionName:versionCode:url.
 */
package com.draveren.stub

/** Starts the backend stand-in, prints its base URL and every mail it would send, and keeps running. */
fun main(args: Array<String>) {
    fun opt(name: String) = args.indices.filter { args[it] == name && it + 1 < args.size }.map { args[it + 1] }
    val stub = StubBackend(opt("--release").lastOrNull())
    stub.onMail = { println("--- mail to ${it.to}: ${it.subject}\n${it.body}\n---") }
    opt("--staff").forEach {
        val p = it.split(':', limit = 4)
        require(p.size == 4) { "--staff needs email:password:name:role" }
        stub.seedStaff(p[0], p[1], p[2], p[3])
    }
    stub.start(opt("--port").lastOrNull()?.toInt() ?: 0)
    println("DraveRen backend stand-in at ${stub.baseUrl}")
    Thread.currentThread().join()
}
