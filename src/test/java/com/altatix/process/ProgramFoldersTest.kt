/*
 * Checks the order of the folders ProgramFolders.installed offers for finding programs, using a
 * temporary home and a fixed environment.
 */
package com.altatix.process

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class ProgramFoldersTest {

    @Test
    fun `folders come in search order, with variable overrides and nvm versions newest first, each once`() {
        val home = createTempDirectory()
        for (version in listOf("v9.1.0", "v18.2", "v18.10.0", "v18.2.0")) Files.createDirectories(home.resolve(".nvm/versions/node/$version"))
        // GOPATH names the default go folder, so that folder appears once; a blank CARGO_HOME
        // leaves the default in place; PNPM_HOME adds a folder after the home tools.
        val environment = mapOf("GOPATH" to "$home/go", "CARGO_HOME" to " ", "PNPM_HOME" to "/pnpm")

        val tools = listOf(
            ".cargo/bin", "go/bin", ".local/bin", ".npm-global/bin", "Library/pnpm", ".local/share/pnpm", ".bun/bin", ".volta/bin",
            ".sdkman/candidates/gradle/current/bin", ".sdkman/candidates/maven/current/bin", ".sdkman/candidates/java/current/bin",
        ).map(home::resolve)
        // Versions sort by number, newest first: 18.10.0 comes before 18.2.0, which comes before
        // the shorter 18.2, and 9.1.0 is last.
        val nvm = listOf("v18.10.0", "v18.2.0", "v18.2", "v9.1.0").map { home.resolve(".nvm/versions/node/$it/bin") }
        val expected = listOf(Path.of("/opt/homebrew/bin"), Path.of("/usr/local/bin")) + tools + listOf(Path.of("/pnpm")) + nvm +
            listOf("/opt/homebrew/opt/openjdk/bin", "/usr/local/opt/openjdk/bin", "/usr/local/go/bin", "/home/linuxbrew/.linuxbrew/bin", "/usr/bin", "/bin").map(Path::of)
        assertEquals(expected, ProgramFolders.installed(home, environment))
    }
}
