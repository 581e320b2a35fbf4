/*
 * Caches one Result per generation string in a gzip-compressed binary file named by the SHA-256
 * hex of that string. Every read-modify-write runs under both an in-process monitor and an OS file
 * lock. Work runs either in-process through readOrExplore, or through a claim from beginExternal
 * that finishExternal later commits with the returned token. An "interrupted" record is written
 * before work starts, so an abandoned run leaves that state rather than no file. Unreadable files
 * come back as "corrupt" instead of throwing.
 */
package net.renvezo.galaxyservicepanel.compat

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class GenerationStore(private val directory: File) {
    data class Result(val state: String, val bindings: Map<String, String?> = emptyMap())
    data class ExternalClaim(val result: Result, val token: String?)

    fun readExisting(generation: String): Result? {
        /**
         * Reads without taking the lock, so it sees whatever file the last atomic move installed.
         */
        val file = File(directory, "${digest(generation)}.bin")
        return if (file.exists()) read(file) else null
    }

    // Serialises access per generation within the process and across processes via a file lock.
    private fun <T> locked(generation: String, block: (File) -> T): T {
        // The second isDirectory check covers mkdirs returning false because another thread or
        // process created the directory first.
        check(directory.isDirectory || directory.mkdirs() || directory.isDirectory) { "Cache directory unavailable" }
        val digest = digest(generation)
        val path = File(directory, "$digest.bin").absolutePath
        // The monitor is keyed by absolute path, so stores sharing a directory also share it. A
        // JVM may not hold overlapping FileChannel locks on one file, so threads must queue here
        // before reaching the file lock.
        val monitor = locks.computeIfAbsent(path) { Any() }
        return synchronized(monitor) {
            // The lock is held on a separate .lock file, so the .bin file can be replaced by a
            // move while the lock stays valid.
            FileChannel.open(File(directory, "$digest.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE).use {
                it.lock().use {
                    block(File(directory, "$digest.bin"))
                }
            }
        }
    }

    fun readOrExplore(generation: String, explore: () -> Map<String, String?>): Result {
        return locked(generation) { file ->
            if (file.exists()) {
                read(file)
            } else {
                // Persisted before explore runs, so a crash midway leaves "interrupted" rather
                // than a missing file that would trigger a fresh run.
                write(file, Result("interrupted"))
                val result = try {
                    // Encoded inside the try, so a result too large to store is kept as "failed".
                    Result("ready", explore()).also { encode(it) }
                } catch (_: Exception) {
                    Result("failed")
                } catch (_: LinkageError) {
                    Result("native-unavailable")
                }
                write(file, result)
                result
            }
        }
    }

    fun beginExternal(generation: String): ExternalClaim = locked(generation) { file ->
        if (file.exists()) {
            val existing = read(file)
            // The claim token is dropped, so a second caller sees "interrupted" with a null token
            // and cannot commit over the first claimant.
            ExternalClaim(if (existing.state == "interrupted") Result("interrupted") else existing, null)
        } else {
            val token = UUID.randomUUID().toString()
            write(file, Result("interrupted", mapOf("claim" to token)))
            ExternalClaim(Result("interrupted"), token)
        }
    }

    fun finishExternal(generation: String, token: String, result: Result): Boolean = locked(generation) { file ->
        require(result.state in setOf("ready", "failed", "native-unavailable"))
        if (!file.exists()) return@locked false
        val current = read(file)
        // A state other than "interrupted" or a different token means another claim or result has
        // already replaced this record.
        if (current.state != "interrupted" || current.bindings["claim"] != token) return@locked false
        write(file, result)
        true
    }

    private fun read(file: File): Result {
        return try {
            // The length check comes before readBytes to bound memory.
            check(file.length() <= MAX_BYTES)
            decode(file.readBytes())
        } catch (_: Exception) {
            Result("corrupt")
        }
    }

    private fun write(file: File, result: Result) {
        val encoded = encode(result)
        val temporary = File(file.parentFile, "${file.name}.tmp")
        FileOutputStream(temporary).use { stream ->
            stream.write(encoded)
            // Syncing before the move ensures the bytes are on disk before the new name points at
            // them.
            stream.fd.sync()
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    companion object {
        const val MAX_BYTES = 16 * 1024 * 1024
        private const val MAGIC = 0x4F554431
        private val locks = ConcurrentHashMap<String, Any>()

        /**
         * Yields 64 lowercase hex characters; a byte of -1 formats as "ff".
         */
        fun digest(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
                .joinToString("") { "%02x".format(it) }

        fun encode(result: Result): ByteArray {
            // These limits match the checks in decode, so anything written can be read back.
            require(result.bindings.size <= 40_000)
            val output = ByteArrayOutputStream()
            GZIPOutputStream(output).use { zip ->
                DataOutputStream(zip).use { data ->
                    data.writeInt(MAGIC)
                    data.writeUTF(result.state)
                    data.writeInt(result.bindings.size)
                    // Sorting makes equal bindings always encode to identical bytes.
                    result.bindings.toSortedMap().forEach { (key, value) ->
                        require(key.length <= 4096 && (value?.length ?: 0) <= 4096)
                        data.writeUTF(key)
                        data.writeBoolean(value != null)
                        if (value != null) data.writeUTF(value)
                    }
                }
            }
            return output.toByteArray()
        }

        fun decode(bytes: ByteArray): Result {
            require(bytes.size <= MAX_BYTES)
            val plain = ByteArrayOutputStream()
            GZIPInputStream(ByteArrayInputStream(bytes)).use { zip ->
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val count = zip.read(buffer)
                    if (count < 0) break
                    // Caps decompressed output as well as input, so a small compressed file cannot
                    // expand without bound.
                    require(plain.size() + count <= MAX_BYTES)
                    plain.write(buffer, 0, count)
                }
            }
            return DataInputStream(ByteArrayInputStream(plain.toByteArray())).use { data ->
                require(data.readInt() == MAGIC)
                val state = data.readUTF()
                require(state in setOf("ready", "failed", "interrupted", "native-unavailable"))
                val count = data.readInt()
                require(count in 0..40_000)
                val bindings = linkedMapOf<String, String?>()
                repeat(count) {
                    val key = data.readUTF()
                    require(key.length <= 4096 && key !in bindings)
                    val value = if (data.readBoolean()) data.readUTF() else null
                    require((value?.length ?: 0) <= 4096)
                    bindings[key] = value
                }
                // Trailing bytes after the last binding make the file invalid.
                require(data.available() == 0)
                Result(state, bindings)
            }
        }
    }
}
