// Stand-in for kotlinx-support-jdk7's `use`, which no registry serves: it hands on to Kotlin's own
// `use` for AutoCloseable.
package kotlinx.support.jdk7

import kotlin.use as closeAfter

inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R = closeAfter(block)
