/*
 * Builds the ordered list of folders to search for a program. Fixed Homebrew folders come first,
 * then folders under the home directory, folders named by environment variables, installed nvm
 * Node versions newest first, OpenJDK keg folders and system folders. Only the nvm step reads the
 * disk, and `distinct` keeps the first copy of a repeated path.
 */
package com.altatix.process

import java.nio.file.Files
import java.nio.file.Path

/**
 * The folders to search for a program.
 */
object ProgramFolders {
    private val FIRST = listOf("/opt/homebrew/bin", "/usr/local/bin")

    private val KEGS = listOf("/opt/homebrew/opt/openjdk/bin", "/usr/local/opt/openjdk/bin")

    private val HOME =
        listOf(
            ".cargo/bin",
            "go/bin",
            ".local/bin",
            ".npm-global/bin",
            "Library/pnpm",
            ".local/share/pnpm",
            ".bun/bin",
            ".volta/bin",
            ".sdkman/candidates/gradle/current/bin",
            ".sdkman/candidates/maven/current/bin",
            ".sdkman/candidates/java/current/bin",
        )

    /**
     * Each pair is a variable and a subfolder under its value. An empty subfolder means the value
     * itself is used, and unset or blank variables are skipped.
     */
    private val MOVED = listOf("GOPATH" to "bin", "CARGO_HOME" to "bin", "PNPM_HOME" to "")

    private val LAST = listOf("/usr/local/go/bin", "/home/linuxbrew/.linuxbrew/bin", "/usr/bin", "/bin")

    /** Newest version first, by the numbers in the folder name. */
    private val NEWEST_FIRST = Comparator<Path> { a, b -> numbers(b).compare(numbers(a)) }

    /** The folders worth searching, each once, where it could exist, whether or not it does. */
    fun installed(
        home: Path,
        environment: Map<String, String>,
    ): List<Path> {
        val moved = MOVED.mapNotNull { (variable, bin) -> environment[variable]?.takeIf { it.isNotBlank() }?.let { Path.of(it, bin) } }
        val folders = FIRST.map(Path::of) + HOME.map(home::resolve) + moved + nvm(home) + KEGS.map(Path::of) + LAST.map(Path::of)
        return folders.distinct()
    }

    private fun nvm(home: Path): List<Path> {
        val versions = home.resolve(".nvm/versions/node")
        if (!Files.isDirectory(versions)) return emptyList()
        // Every entry is given a `bin` child, whether it is a folder or not. `use` closes the
        // listing stream.
        return Files.list(versions).use { it.toList() }.sortedWith(NEWEST_FIRST).map { it.resolve("bin") }
    }

    /**
     * Turns `v18.2.0` into [18, 2, 0]; a part that is not a number counts as 0.
     */
    private fun numbers(dir: Path): List<Int> =
        dir.fileName.toString().removePrefix("v").split('.').map { it.toIntOrNull() ?: 0 }

    /**
     * Compares numbers left to right. If one list is a prefix of the other, the longer list is
     * greater, so [20, 1, 0] sorts before [20, 1].
     */
    private fun List<Int>.compare(other: List<Int>): Int {
        for (i in 0 until minOf(size, other.size)) {
            if (this[i] != other[i]) return this[i].compareTo(other[i])
        }
        return size.compareTo(other.size)
    }
}
