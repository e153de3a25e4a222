/*
 * Tests SideloadVersions.isNewer against a local 1.2.1 with code 29. Names are compared part by
 * part as numbers, and equal names leave the remote code to decide. A name that cannot be read
 * also leaves the code to decide, and with no code the answer is false.
 */
package net.norvezo.photos.core.update

import org.junit.Assert.assertEquals
import org.junit.Test

class SideloadVersionsTest {
    private fun newer(remote: String, code: Long?, expected: Boolean, local: String = "1.2.1") =
        assertEquals("$remote($code) vs $local(29)", expected, SideloadVersions.isNewer(remote, code, local, 29))

    @Test
    fun namesDecideBeforeCodes() {
        // 10 beats 9 as numbers, even though "1.10.0" sorts before "1.9.9" as text.
        newer("1.10.0", null, true, local = "1.9.9")
        newer("1.3", 1, true)
        newer("1.2.0", 99, false)
    }

    @Test
    fun equalNamesFallBackToTheRemoteCode() {
        newer("1.2.1", 30, true)
        newer("1.2.1", 29, false)
        newer("1.2.1", null, false)
        // "1.2" counts as equal to "1.2.0", so code 30 decides.
        newer("1.2", 30, true, local = "1.2.0")
    }

    @Test
    fun oddVersionStrings() {
        newer(" 1.2.2 ", null, true)
        newer("1.3.0-beta.2", null, true)
        newer("1.2.1+build.7", 30, true)
        newer("1.2.2b", null, true)
        newer("1.x.5", null, false)
        // An unparseable name on either side leaves only the code to decide.
        newer("", 30, true)
        newer("1.2.2", 28, false, local = "-")
    }
}
