/*
 * Checks GenerationStore in a fresh temporary directory per test instance. readOrExplore runs the
 * exploration once per generation key and stores whatever comes out, failures included.
 * readExisting returns that stored result, and a damaged file reads as "corrupt". beginExternal
 * and finishExternal let only the holder of a claim's token write a result.
 */
package net.renvezo.galaxyservicepanel.compat

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class GenerationStoreTest {
    private val directory = Files.createTempDirectory("bindings").toFile()
    private val store = GenerationStore(directory)

    @Test
    fun aDiscoveryRunsOncePerGenerationEvenWhenItFails() {
        var runs = 0
        assertNull(store.readExisting("v1"))
        // A binding may map to null, and the null survives the round trip below.
        assertEquals("ready", store.readOrExplore("v1") { runs++; mapOf("C:a" to "b", "M:a#c()" to null) }.state)
        assertEquals(mapOf("C:a" to "b", "M:a#c()" to null), store.readExisting("v1")!!.bindings)
        assertEquals("failed", store.readOrExplore("v2") { runs++; error("no dex") }.state)
        // An UnsatisfiedLinkError is stored as "native-unavailable", apart from other failures.
        assertEquals("native-unavailable", store.readOrExplore("v3") { runs++; throw UnsatisfiedLinkError() }.state)
        // v2 already holds "failed", so this block does not run.
        assertEquals("failed", store.readOrExplore("v2") { runs++; emptyMap() }.state)
        // A binding of 5000 characters ends as "failed". That outcome is stored too, so the v4
        // call below does not run. Runs: v1, v2, v3 and v4 once each, giving 4.
        assertEquals("failed", store.readOrExplore("v4") { runs++; mapOf("C:a" to "b".repeat(5000)) }.state)
        assertEquals("failed", store.readOrExplore("v4") { runs++; emptyMap() }.state)
        assertEquals(4, runs)
    }

    @Test
    fun aDamagedFileReadsAsCorruptAndIsNotExploredAgain() {
        store.readOrExplore("v1") { mapOf("C:a" to "b") }
        // Overwrites the stored file, named by the key's digest plus ".bin", with three arbitrary
        // bytes.
        File(directory, "${GenerationStore.digest("v1")}.bin").writeBytes(byteArrayOf(1, 2, 3))
        assertEquals("corrupt", store.readExisting("v1")!!.state)
        assertEquals("corrupt", store.readOrExplore("v1") { error("explored again") }.state)
    }

    @Test
    fun onlyTheClaimantFinishesAnExternalResult() {
        val claim = store.beginExternal("f1")
        // A claimed but unfinished result reads as "interrupted". A second claim on the same key
        // gets no token.
        assertEquals("interrupted", claim.result.state)
        assertNull(store.beginExternal("f1").token)
        val ready = GenerationStore.Result("ready", mapOf("M:a#b()" to "c"))
        // A wrong token is refused. The right token succeeds only once, and the stored result is
        // the one it wrote.
        assertEquals(false, store.finishExternal("f1", "other", ready))
        assertEquals(true, store.finishExternal("f1", claim.token!!, ready))
        assertEquals(false, store.finishExternal("f1", claim.token!!, ready))
        assertEquals(ready, store.readExisting("f1"))
    }
}
